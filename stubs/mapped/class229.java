package mapped;

/** Stand-in for the game client class that holds the local player. */
public class class229 {
	public static Player localPlayer;
}
