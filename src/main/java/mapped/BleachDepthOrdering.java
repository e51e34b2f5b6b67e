package mapped;

final class BleachDepthOrdering {

	/**
	 * When any of the checked Bleach pieces is worn, face priorities are
	 * cleared so the triangle list is drawn in its existing order.
	 */
	static boolean active(int[] equipment) { return equipment != null
			&& equipment.length > 7
			&& (equipment[3] == 63116
			|| equipment[4] == 63117
			|| equipment[7] == 63118); }

	static void apply(Model model, int[] equipment) {
		// active() checks the length first, so equipment needs at least 8 entries before any index
		// is read.
		if (!active(equipment)) return;
		model.faceRenderPriorities = null;
		model.field2951 = 0;
	}
}
