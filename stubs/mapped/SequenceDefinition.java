package mapped;

/** Stand-in for the game client's animation sequence definition. */
public class SequenceDefinition {
	public int[] frameIds, frameLengths;
	public int frameCount;
	public int field2211;
	public int restartMode;
	public int SequenceDefinition_cachedModelId;
}
