package mapped;

/** Stand-in for the game client's main class: its cycle and player list. */
public class Client {
	public static int cycle;
	public static int localPlayerIndex;
	public static Player[] players = new Player[2048];

	public Player getLocalPlayer() {
		return class229.localPlayer;
	}

	public int getGameCycle() {
		return cycle;
	}
}
