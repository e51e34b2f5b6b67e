package mapped;

/** Stand-in for the game client's NPC. */
public class NPC extends Actor {
	public NPCComposition definition;
	public int defaultHeight;
	public int[] modelOverrides;

	public int[] getModelOverrides() {
		return modelOverrides;
	}
}
