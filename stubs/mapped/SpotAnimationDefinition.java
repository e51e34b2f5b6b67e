package mapped;

/** Stand-in for the game client's spot anim definition. */
public class SpotAnimationDefinition {
	public int id;

	/** Authored ids come from the hook, as in the patched client; others get a blank model. */
	public Model method3762(int frame) {
		return AuthoredEffectsRuntime.owns(id) ? AuthoredEffectsRuntime.spot(this, frame) : new Model(new Model[0], 0);
	}
}
