package mapped;

/** Stand-in for the game client's tile height lookup: the ground here is flat. */
public class WorldMapDecorationType {
	public static int getTileHeight_base(int x, int y, int plane) {
		return 0;
	}
}
