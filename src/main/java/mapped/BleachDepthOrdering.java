package mapped;

final class BleachDepthOrdering {

	/**
	 * When any of the checked Bleach pieces is worn, face priorities are
	 * cleared so the triangle list is drawn in its existing order.
	 */
	static boolean active(int[] heads) { return heads != null
			&& heads.length > 7
			&& (heads[3] == 63116
			|| heads[4] == 63117
			|| heads[7] == 63118); }

	static void apply(Model model, int[] heads) {
		// active() checks the length first, so heads needs at least 8 entries before any index is
		// read.
		if (!active(heads)) return;
		model.faceRenderPriorities = null;
		model.field2951 = 0;
	}
}
