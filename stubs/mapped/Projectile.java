package mapped;

/** Stand-in for the game client's projectile: the fields the hooks read and write. */
public class Projectile {
	public int id, frame, pitch, plane;
	public int cycleStart, cycleEnd;
	public double speedX, speedY;
	public boolean isMoving;
	public int field950;
	public int sourceX, sourceY, sourceZ, startHeight;
}
