package mapped;

/** Stand-in for the game client's NPC definition. */
public class NPCComposition {
	public int id;
	public int size = 1;
}
