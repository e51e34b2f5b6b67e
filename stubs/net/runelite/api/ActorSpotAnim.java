package net.runelite.api;

/** Stand-in for the client API's spot anim on an actor: its id, frame and height. */
public class ActorSpotAnim {
	private final int id, frame, height;

	public ActorSpotAnim(int id, int frame, int height) {
		this.id = id;
		this.frame = frame;
		this.height = height;
	}

	public int getId() {
		return id;
	}

	public int getFrame() {
		return frame;
	}

	public int getHeight() {
		return height;
	}
}
