package mapped;

/** Stand-in for the game client's spot anim lookup. */
public class Canvas {
	public static SpotAnimationDefinition method324(int id) {
		SpotAnimationDefinition definition = new SpotAnimationDefinition();
		definition.id = id;
		return definition;
	}
}
