/*
 * Keeps a side table from models to their face colours so later material passes can see the
 * colours a model was built with. Colours are captured from model data, handed on to derived
 * copies, and concatenated when models are merged; entries disappear once a model key is no longer
 * strongly reachable, as a weak map allows. player builds the player model and, when equipped
 * items carry materials, recolours, reorders and re-lights a copy before auras are added.
 */
package mapped;

import java.util.Map;
import java.util.WeakHashMap;

public final class ModelMaterials {
	private static final Map<Model, short[]> COLOURS = new WeakHashMap<>();

	public static short[] colours(Model model) {
		return COLOURS.get(model);
	}

	public static Model capture(Model model, ModelData data) {
		// The array is cloned so later edits to the model data leave the stored colours unchanged.
		if (model != null && data.faceColors != null)
			COLOURS.put(model, data.faceColors.clone());
		return model;
	}

	public static Model share(Model copy, Model source) {
		if (copy == null)
			return copy;
		// The copy shares the source's array rather than a clone, and a stale entry for the copy
		// is removed when the source has none.
		short[] colours = COLOURS.get(source);
		if (colours != null)
			COLOURS.put(copy, colours);
		else
			COLOURS.remove(copy);
		return copy;
	}

	public static void merge(Model merged, Model[] sources, int sourceCount) {
		boolean found = false;
		for (int index = 0; index < sourceCount; index++)
			if (sources[index] != null && COLOURS.containsKey(sources[index]))
				found = true;
		// Without any coloured source the merged model gets no entry.
		if (!found)
			return;
		// Colours are laid out in source order, each source taking a range as long as its
		// indicesCount; uncoloured sources leave zeros, so with sources of 10 and 6 faces where
		// only the second is coloured, indices 10 to 15 are filled.
		short[] combined = new short[merged.indicesCount];
		int destination = 0;
		for (int source = 0; source < sourceCount; source++) {
			if (sources[source] == null)
				continue;
			short[] colours = COLOURS.get(sources[source]);
			if (colours != null)
				System.arraycopy(colours, 0, combined, destination, Math.min(colours.length, sources[source].indicesCount));
			destination += sources[source].indicesCount;
		}
		COLOURS.put(merged, combined);
	}

	public static Model inventory(Model model, ItemComposition item) {
		return EquipmentMaterials.applyInventoryMaterials(model, item.id);
	}

	public static Model player(Model raw, Player player) {
		// Returned unchanged when there is no appearance, the player is transformed into an NPC,
		// or model0 is set.
		if (raw == null || player.appearance == null || player.appearance.npcTransformId != -1 || player.model0 != null)
			return raw;
		int[] equipment = player.appearance.equipment;
		Model model = DragonWarriorVisuals.player(raw, player);
		boolean materials = false;
		// Equipment values of 512 and above are checked as item ids after subtracting 512.
		for (int slot : equipment)
			if (slot >= 512 && EquipmentMaterials.owns(slot - 512))
				materials = true;
		if (!materials)
			return model;
		// Vertex arrays are cloned so material edits do not change the model passed in.
		Model mutable = new Model(new Model[] { model }, 1);
		mutable.isSingleTile = model.isSingleTile;
		mutable.vertexLabels = model.vertexLabels;
		mutable.verticesX = model.verticesX.clone();
		mutable.verticesY = model.verticesY.clone();
		mutable.verticesZ = model.verticesZ.clone();
		// The material animation state is attack while an animation plays, idle when the pose is
		// the idle sequence, otherwise walk.
		EquipmentMaterials.applyEquippedMaterials(mutable, equipment,
					player.getRSAnimation() != -1 ? "attack"
						: player.getPoseAnimation() == player.idleSequence ? "idle" : "walk");
		BleachDepthOrdering.apply(mutable, equipment);
		// Normals are cleared and recomputed and bounds reset, since the material and ordering
		// passes may have changed the vertex arrays.
		mutable.setVertexNormalsX(null);
		mutable.setVertexNormalsY(null);
		mutable.setVertexNormalsZ(null);
		mutable.vertexNormals();
		mutable.resetBounds();
		mutable.calculateBoundsCylinder();
		model = mutable;
		// The equipment aura is added only for the local player.
		if (player == SpriteMask.client.getLocalPlayer())
			model = EquipmentMaterials.aura(model, equipment);
		return BleachMaskRuntime.aura(model, equipment);
	}
}
