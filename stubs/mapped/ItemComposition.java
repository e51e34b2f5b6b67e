package mapped;

/** Stand-in for the game client's item definition. */
public class ItemComposition {
	public int id;
}
