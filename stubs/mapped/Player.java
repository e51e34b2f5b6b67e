package mapped;

/** Stand-in for the game client's player. */
public class Player extends Actor {
	public PlayerComposition appearance;
	public Model model0;
	public int idleSequence = -1;
	public boolean isUnanimated;
	public int modelHeight;

	public int getIdlePoseAnimation() {
		return idleSequence;
	}

	public PlayerComposition getPlayerComposition() {
		return appearance;
	}

	public void setModelHeight(int height) {
		modelHeight = height;
	}

	public void vmethod5504() {
	}
}
