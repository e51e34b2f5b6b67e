/*
 * Routes spot-animation and projectile ids to the classes that build their models. owns() and
 * projectile() decide whether an id is handled here, and model() sends it to DragonWarriorVisuals,
 * EquipmentWeaponEffects, GokuEffects or ConstructorNpcEffects. Ages passed to those builders are
 * frame or cycle counts times 20. model() calls load() before its later lookups, so
 * ConstructorNpcEffects and GokuEffects are installed once. attach() merges an actor's spot models
 * into its body, and sequence() rewrites one sequence id into a fixed 90-frame definition.
 */
package mapped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.runelite.api.ActorSpotAnim;

public final class AuthoredEffectsRuntime {

    /**
     * Set only after both install() calls return, so later model() calls skip installing again.
     */
    private static boolean loaded;

    private static void load() {
        if (!loaded) {
            ConstructorNpcEffects.install();
            GokuEffects.install();
            loaded = true;
        }
    }

        /**
         * Besides the delegated checks, ids 32091 and 32093 are claimed here; model() sends them
         * to EquipmentWeaponEffects.
         */
        public static boolean owns(int spot) {
				return DragonWarriorVisuals.effect(spot) || ConstructorNpcEffects.owns(spot)
						|| GokuEffects.owns(spot) || spot == 32091
						|| spot == 32093;
    }

	/**
	 * DragonWarriorVisuals ids return before load(), so they never trigger installation; any id
	 * GokuEffects does not own falls through to ConstructorNpcEffects.
	 */
	public static Model model(int id, int age, double beamLength, int orientation) {
		if (DragonWarriorVisuals.effect(id))
			return DragonWarriorVisuals.effectModel(id, age, orientation);
					load();
		if (id == 32091
				|| id == 32093)
			return EquipmentWeaponEffects.effect(id, age);
		return GokuEffects.owns(id) ? GokuEffects.model(id, age, beamLength, orientation) : ConstructorNpcEffects.model(id, age, beamLength, orientation);
    }

    public static Model spot(SpotAnimationDefinition spot, int frame) {
        // Spot models use a fixed beam length of 128 and orientation 0.
        return model(spot.id, spotAge(frame), 128, 0);
    }

    /**
     * Frame -1 maps to age 0, and other negative frames keep their low 16 bits before scaling:
     * frame 5 gives 100, frame -2 gives 65534 * 20 = 1310680.
     */
    static int spotAge(int frame) {
        return frame == -1 ? 0 : (frame < 0 ? frame & 0xffff : frame) * 20;
    }

	/**
	 * A graphicsCount of 0 returns without asking for the spot list.
	 */
	public static boolean hasAuthoredSpots(Actor actor) {
		if (actor.graphicsCount == 0)
			return false;
		for (ActorSpotAnim spot : actor.getSpotAnims())
			if (owns(spot.getId()))
				return true;
		return false;
	}

	public static Model attach(Actor actor, Model body) {
					List<Model> parts = new ArrayList<>();
		parts.add(body);
		// Spots at frame -1 or without a model are skipped; each kept model is wrapped and moved
		// up by the spot's height (negative y).
		for (ActorSpotAnim spot : actor.getSpotAnims()) {
			if (spot.getFrame() == -1) continue;
			Model spotModel = Canvas.method324(spot.getId()).method3762(spot.getFrame());
			if (spotModel == null) continue;
			Model part = new Model(new Model[]{spotModel}, 1);
			part.offsetBy_base(0, -spot.getHeight(), 0);
			parts.add(part);
		}
		// With no spot models the body itself is returned, not a one-part composite.
		if (parts.size() == 1)
			return body;
        Model composite = new Model(parts.toArray(new Model[0]), parts.size());
        composite.isSingleTile = body.isSingleTile;
					return composite;
    }

	/**
	 * Owned ids plus three projectile-only ids, which projectileModel sends to
	 * EquipmentWeaponEffects.
	 */
	public static boolean projectile(Projectile projectile) {
				return owns(projectile.id) || projectile.id == 32000 || projectile.id == 32090
				|| projectile.id == 32092;
    }

    public static Model projectileModel(Projectile projectile) {
        // Age is game cycles since cycleStart, clamped at 0, times 20; pitch serves as the
        // orientation.
        if (DragonWarriorVisuals.effect(projectile.id))
            return DragonWarriorVisuals.effectModel(projectile.id,
                    Math.max(0, SpriteMask.client.getGameCycle() - projectile.cycleStart) * 20, projectile.pitch);
        if (projectile.id == 32000 || projectile.id == 32090 || projectile.id == 32092)
            return EquipmentWeaponEffects.projectile(projectile);
				// The beam length is the horizontal speed times the flight length in cycles (at
				// least 1). For speed 3,4 over cycles 10..19 it is 5 * 10 = 50.
				return model(projectile.id, projectile.frame * 20,
				Math.hypot(projectile.speedX, projectile.speedY)
						* Math.max(1, projectile.cycleEnd - projectile.cycleStart + 1),
				projectile.pitch);
	}

    public static SequenceDefinition sequence(SequenceDefinition made, int id) {
		// Only id 32300 is rewritten: 90 frames each lasting 1, frame ids all 0, restart mode 1
		// and the cached model id reset to -1.
		if (id != 32300)
            return made;
        made.frameIds = new int[90];
        made.frameLengths = new int[90];
        Arrays.fill(made.frameLengths, 1);
        made.frameCount = 90;
        made.field2211 = 1;
        made.restartMode = 1;
        made.SequenceDefinition_cachedModelId = -1;
        return made;
    }
}
