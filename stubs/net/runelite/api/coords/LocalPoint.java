package net.runelite.api.coords;

/** Stand-in for the client API's scene-local point. */
public class LocalPoint {
	private final int x, y;

	public LocalPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int distanceTo(LocalPoint other) {
		return (int) Math.hypot(x - other.x, y - other.y);
	}
}
