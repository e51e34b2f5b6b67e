package mapped;

import net.runelite.api.kit.KitType;

/** Stand-in for the game client's player appearance. Items are stored as their id + 512. */
public class PlayerComposition {
	public int[] equipment = new int[12];
	public int npcTransformId = -1;
	public int gender;
	public Model body;

	public int getGender() {
		return gender;
	}

	public int getEquipmentId(KitType slot) {
		int value = equipment[slot.getIndex()];
		return value < 512 ? -1 : value - 512;
	}

	/** The client builds the body from its kits here; the stand-in holds it ready. */
	public Model method6322(SequenceDefinition sequence, int frame, SequenceDefinition pose, int poseFrame) {
		return body;
	}
}
