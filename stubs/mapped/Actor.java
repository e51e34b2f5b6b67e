package mapped;

import java.util.ArrayList;
import java.util.List;
import net.runelite.api.ActorSpotAnim;
import net.runelite.api.coords.LocalPoint;

/** Stand-in for the game client's actor: the state the hooks read. */
public class Actor {
	public int x, y, rotation;
	public int graphicsCount;
	public final List<ActorSpotAnim> spotAnims = new ArrayList<>();
	public int sequence = -1, movementSequence = -1, sequenceFrameCycle;
	public Actor interacting;

	public List<ActorSpotAnim> getSpotAnims() {
		return spotAnims;
	}

	public int getRSAnimation() {
		return sequence;
	}

	public int getPoseAnimation() {
		return movementSequence;
	}

	public int getActionFrameCycle() {
		return sequenceFrameCycle;
	}

	public Actor getInteracting() {
		return interacting;
	}

	public LocalPoint getLocalLocation() {
		return new LocalPoint(x, y);
	}

	/** The client lays its overlays on the model here; the stand-in has none. */
	public Model method2469(Model model) {
		return model;
	}
}
