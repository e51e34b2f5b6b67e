package mapped;

/** Stand-in for the game client class that holds the client instance. */
public class SpriteMask {
	public static Client client = new Client();
}
