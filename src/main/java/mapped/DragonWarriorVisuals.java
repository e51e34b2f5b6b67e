/*
 * Recolours player models that wear items in the 30920–30936 id range and builds models for
 * projectile ids 32500–32520. player() checks owns(), then decorate() copies the source geometry
 * and colours and repaints faces authored in BLUE or CORE. When set() finds a complete set and the
 * player is targeting, decorate() also merges in a ring of rising luminous shards. capturePose()
 * stores the averaged label-27 vertex position for each player in the weak HANDS map, and launch()
 * later reads it to move a projectile's source to that hand in world space, so capturePose must
 * have run for a player before launch can move its projectiles.
 */
package mapped;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class DragonWarriorVisuals {
	static final int FIRST = 30408;
	static final int ORBS = 30423;
	static final int BLADE = 30424;
	static final int BLUE = 36812;
	static final int GOLD = 8150;
	static final int GREEN = 17718;
	static final int PURPLE = 49110;
	static final int CORE = 34808;
	/**
	 * Index order matches defaultColor's name list and effectModel's colour choice; index 4
	 * repeats BLUE, so "electric-blue" and ids 32512–32515 both resolve to it.
	 */
	static final int[] PALETTE = new int[] {BLUE, GOLD, GREEN, PURPLE, BLUE};
	/**
	 * Computed once at class load; a missing resource yields BLUE, but a read failure throws from
	 * the static initializer.
	 */
	static final int DEFAULT_COLOR = defaultColor();

	static int defaultColor() {
		try (InputStream data = DragonWarriorVisuals.class.getResourceAsStream("/dragon-warriors/defaults.json")) {
			if (data == null) return BLUE;
			String name = new JsonParser().parse(new InputStreamReader(data, StandardCharsets.UTF_8))
				.getAsJsonObject().get("defaultColor").getAsString();
			// An unlisted name gives indexOf -1, which also falls back to BLUE.
			int found = Arrays.asList("blue", "gold", "green", "purple", "electric-blue").indexOf(name);
			return found < 0 ? BLUE : PALETTE[found];
		} catch (IOException e) {throw new IllegalStateException("Cannot load Dragon Warrior visual defaults", e);}
	}

	/**
	 * True whenever the player flag is set; otherwise true only when the actor's equipment slot 3
	 * holds 30936, with any null link or an array of four or fewer entries giving false.
	 */
	static boolean interpolate(boolean player, Player actor) {
		return player || actor != null && actor.appearance != null && actor.appearance.equipment != null
			&& actor.appearance.equipment.length > 3 && actor.appearance.equipment[3] == 30936;
	}

	static boolean owns(int[] equipment) {
		if (equipment == null) return false;
		for (int item : equipment) if (item >= 30920 && item <= 30936) return true;
		return false;
	}

	/**
	 * Returns the index 0–2 of the first set whose five items all sit in their slots, or -1.
	 * Arrays shorter than 12 return -1 because slot 10 is read. Sets 0 and 1 check the same slots;
	 * set 2 checks slot 1 in place of slot 9.
	 */
	static int set(int[] equipment) {
		if (equipment == null || equipment.length < 12) return -1;
		int[][] slots = {{0, 4, 7, 10, 9}, {0, 4, 7, 10, 9}, {0, 4, 7, 10, 1}};
		for (int set = 0; set < 3; set++) {
			boolean complete = true;
			// The expected id is FIRST + set*5 + i + 0x200; for example, set 1 with i 2 needs
			// 30408+5+2+512 = 30927 in slot 7.
			for (int i = 0; i < 5; i++) if (equipment[slots[set][i]] != FIRST + set * 5 + i + 0x200) complete = false;
			if (complete) return set;
		}
		return -1;
	}

	static int color(int[] equipment) {
		int set = set(equipment);
		return set == 0 ? GOLD : set == 1 ? BLUE : set == 2 ? GREEN : DEFAULT_COLOR;
	}

	static Model player(Model source, Player player) {
		// Returns the same source instance untouched when no listed item is worn; a running
		// animation (not -1) counts as attacking, and time comes from nanoTime in seconds.
		if (!owns(player.appearance.equipment)) return source;
		return decorate(source, player.appearance.equipment, player.getInteracting() != null,
			player.getRSAnimation() != -1, System.nanoTime() / 1_000_000_000.0);
	}

	/**
	 * visibleEquipment needs at least four entries because slot 3 is read directly. The vertex,
	 * colour and alpha arrays are cloned, so the source model's arrays stay unchanged.
	 */
	static Model decorate(Model source, int[] visibleEquipment, boolean targeting, boolean fyrrekAttacking, double seconds) {
		Model output = new Model(new Model[] {source}, 1);
		output.vertexLabels = source.vertexLabels;
		output.isSingleTile = source.isSingleTile;
		output.verticesX = source.verticesX.clone();
		output.verticesY = source.verticesY.clone();
		output.verticesZ = source.verticesZ.clone();
		output.faceColors1 = source.faceColors1.clone();
		output.faceColors2 = source.faceColors2.clone();
		output.faceColors3 = source.faceColors3.clone();
		output.faceAlphas = source.faceAlphas == null ? null : source.faceAlphas.clone();
		short[] original = ModelMaterials.colours(source);
		int rune = color(visibleEquipment);
		// Recoloured faces take the set colour only when slot 3 holds 30935; otherwise they stay
		// BLUE.
		int runeMarker = visibleEquipment[3] == 30935 ? rune : BLUE;
		// The bound is the smaller of the authored colour count and the output's index count, so
		// neither array is overrun.
		if (original != null) for (int face = 0; face < Math.min(original.length, output.indicesCount); face++) {
			int authored = original[face] & 0xFFFF;
			if (authored != BLUE && authored != CORE) continue;
			int color = authored == CORE ? CORE : runeMarker;
			if (visibleEquipment[3] == 30935 && targeting && fyrrekAttacking) {
				// Keeps the bits above the low seven and raises the low seven by 10 to 18, capped
				// at 126. For example, low bits of 100 with a full pulse become 118, and 120
				// becomes 126. Face alpha drops by 15, floored at 0.
				color = color & ~127 | Math.min(126, (color & 127) + (10 + (int)(8.0 * (0.5 + 0.5 * Math.sin(seconds * 9.0)))));
				if (output.faceAlphas != null) output.faceAlphas[face] = (byte)Math.max(0, (output.faceAlphas[face] & 0xFF) - 15);
			}
			output.faceColors1[face] = color;
			output.faceColors2[face] = color;
			output.faceColors3[face] = -1;
		}
		int set = set(visibleEquipment);
		// Shards need a complete set and a target; set 0 shows them whenever targeting, while sets
		// 1 and 2 show them only while attacking.
		if (set >= 0 && targeting && (set == 0 || fyrrekAttacking)) {
			ConstructorNpcEffects.Builder effect = new ConstructorNpcEffects.Builder();
			int count = fyrrekAttacking ? 10 : 6;
			for (int i = 0; i < count; i++) {
				// rise cycles from 0 to 1 and is offset by i/count so the shards are staggered.
				// This moves y from -12 to -187 and alpha from 160 to 245, while the 2.399963 rad
				// angle step spreads the shards around a 30-unit ring.
				double rise = (seconds * 0.8 + (double)i / count) % 1.0;
				double angle = i * 2.399963 + seconds * 0.7;
				effect.shard(Math.cos(angle) * 30, -12 - rise * 175, Math.sin(angle) * 30,
					1.2, fyrrekAttacking ? 7 : 4, rune, (int)(160 + rise * 85));
			}
			ModelData data = effect.build();
			boolean[] luminous = new boolean[data.faceCount];
			Arrays.fill(luminous, true);
			// The merged model is a new instance, so the source's labels and single-tile flag are
			// set on it again.
			output = new Model(new Model[] {output, AuthoredNpcRuntime.light(data, luminous)}, 2);
			output.vertexLabels = source.vertexLabels;
			output.isSingleTile = source.isSingleTile;
		}
		// Bounds are recomputed because the geometry or colours differ from the source.
		output.resetBounds();
		output.calculateBoundsCylinder();
		return output;
	}

	/**
	 * Weakly keyed by player; each value is the model-space hand position recorded by capturePose.
	 */
	static final Map<Player, double[]> HANDS = Collections.synchronizedMap(new WeakHashMap<>());

	public static void capturePose(Model model, Player player) {
		// Drops the entry when appearance is null, the player is transformed (npcTransformId not
		// -1) or slot 3 is not 30935, so a stale hand is never reused.
		if (player.appearance == null || player.appearance.npcTransformId != -1 || player.appearance.equipment[3] != 30935) {HANDS.remove(player); return;}
		double[] hand = model == null ? null : hand(model, 27);
		if (hand == null) HANDS.remove(player); else HANDS.put(player, hand);
	}

	static void launch(Projectile projectile) {
		// Only effect ids other than 32515 qualify, and only before the projectile moves, when
		// field950 is negative and its start cycle has been reached.
		if (!effect(projectile.id) || projectile.id == 32515 || projectile.isMoving || projectile.field950 >= 0 || Client.cycle < projectile.cycleStart) return;
		// field950 stores -(index+1); for example, -5 gives player index 4.
		int index = -projectile.field950 - 1;
		Player player = index == Client.localPlayerIndex ? class229.localPlayer
			: index >= 0 && index < Client.players.length ? Client.players[index] : null;
		if (player == null || player.appearance == null || player.appearance.equipment[3] != 30935) return;
		player.vmethod5504();
		// Without a captured hand, the projectile keeps its original source.
		double[] hand = HANDS.get(player); if (hand == null) return;
		double[] world = worldHand(player.x, player.y,
			WorldMapDecorationType.getTileHeight_base(player.x, player.y, projectile.plane), player.rotation, hand);
		projectile.sourceX = (int)Math.round(world[0]);
		projectile.sourceY = (int)Math.round(world[1]);
		projectile.sourceZ = (int)Math.round(world[2]);
		// The hand's height is already folded into sourceZ, so the start height offset is cleared.
		projectile.startHeight = 0;
	}

	static double[] hand(Model model, int knucklesLabel) {
		// Returns null when the labels are missing, the label index is out of range, or the label
		// lists no vertices.
		if (model.vertexLabels == null || knucklesLabel >= model.vertexLabels.length || model.vertexLabels[knucklesLabel] == null || model.vertexLabels[knucklesLabel].length == 0) return null;
		double[] sum = new double[3]; int count = 0;
		// Average position of all vertices carrying the label.
		for (int vertex : model.vertexLabels[knucklesLabel]) if (vertex < model.verticesCount) {
			sum[0] += model.verticesX[vertex]; sum[1] += model.verticesY[vertex]; sum[2] += model.verticesZ[vertex]; count++;
		}
		// count stays 0 when every listed vertex is at or past verticesCount.
		if (count == 0) return null;
		for (int i = 0; i < 3; i++) sum[i] /= count;
		return sum;
	}
	static double[] worldHand(int x, int y, int z, int rotation, double[] hand) {
		// Rotation uses 2048 units per turn. For example, 512 gives PI/2 with s=1 and c=0, so the
		// result is x+hand[2], y-hand[0]; the model's Y offset is added to height.
		double radians = rotation * Math.PI / 1024.0, s = Math.sin(radians), c = Math.cos(radians);
		return new double[] {x + hand[0] * c + hand[2] * s, y + hand[2] * c - hand[0] * s, z + hand[1]};
	}

	static boolean effect(int id) {return id >= 32500 && id <= 32520;}

	static Model effectModel(int id, int elapsedMs, int pitch) {
		ConstructorNpcEffects.Builder effect = new ConstructorNpcEffects.Builder();
		// Ids 32516+ are kind 4, 32515 is kind 3, and the rest cycle through kinds 0–2. For
		// example, 32507 is kind 1 with colour PALETTE[min(4,2)] = GREEN.
		int kind = id >= 32516 ? 4 : id == 32515 ? 3 : (id - 32500) % 3;
		int color = PALETTE[id >= 32516 ? id - 32516 : Math.min(4, (id - 32500) / 3)];
		double time = Math.max(0, elapsedMs) / 1_000.0;
		if (kind == 0 || kind == 4) {
			sphere(effect, 0, 0, 0, kind == 4 ? 12 : 7, color, 25);
			sphere(effect, 0, 0, 0, kind == 4 ? 5 : 3, CORE, 0);
			for (int i = 0; i < 5; i++) effect.shard(Math.sin(i * 2.4 + time * 9) * 3,
				Math.cos(i * 2.4 + time * 9) * 3, 10 + i * 5, 2, 4, color, 65 + i * 30);
		} else if (kind == 1) {
			// Kind 1 is a burst: shards spread from radius 5 to 37 over the first 0.4 s, alpha
			// climbs from 0 to 253 over 0.8 s, and the core shrinks from 12 to a floor of 2.
			double out = 5 + Math.min(1, time / 0.4) * 32;
			int alpha = (int)Math.min(253, time / 0.8 * 253);
			for (int i = 0; i < 10; i++) {
				double a = i * Math.PI / 5;
				effect.shard(Math.cos(a) * out, Math.sin(a) * out, Math.sin(a * 2) * out / 2, 2, 6, color, alpha);
			}
			sphere(effect, 0, 0, 0, Math.max(2, 12 - time * 12), CORE, alpha);
		} else if (kind == 2) {
			sphere(effect, 0, 0, 0, 8 + Math.sin(time * 10), color, 100);
			sphere(effect, 0, 0, 0, 3, CORE, 15);
		} else {
			// Kind 3 draws 12 double-sided quads between radius 46 and 55, starting at -1.4 rad
			// and spanning 3 rad, turning at 5 rad/s and fading in over 0.8 s.
			double spin = time * 5;
			for (int i = 0; i < 12; i++) {
				double a = -1.4 + i * .25 + spin, b = a + .25;
				int o1 = effect.vertex(Math.sin(a) * 55, -Math.cos(a) * 55, 0), o2 = effect.vertex(Math.sin(b) * 55, -Math.cos(b) * 55, 0);
				int i2 = effect.vertex(Math.sin(b) * 46, -Math.cos(b) * 46, 0), i1 = effect.vertex(Math.sin(a) * 46, -Math.cos(a) * 46, 0);
				both(effect, o1, o2, i2, BLUE, (int)Math.min(253, time / .8 * 253)); both(effect, o1, i2, i1, BLUE, (int)Math.min(253, time / .8 * 253));
			}
		}
		ModelData data = effect.build(); boolean[] luminous = new boolean[data.faceCount]; Arrays.fill(luminous, true);
		return EquipmentWeaponEffects.orient(AuthoredNpcRuntime.light(data, luminous), pitch);
	}

	/**
	 * Adds the triangle in both windings so it is visible from either side.
	 */
	static void both(ConstructorNpcEffects.Builder effect, int a, int b, int c, int color, int alpha) {
		effect.face(a, b, c, color, alpha); effect.face(a, c, b, color, alpha);
	}
	/**
	 * Approximates a sphere with two ten-sided cones that meet at a ring in the XZ plane at height
	 * y: 12 vertices and 20 faces.
	 */
	static void sphere(ConstructorNpcEffects.Builder effect, double x, double y, double z, double radius, int color, int alpha) {
		int top = effect.vertex(x, y - radius, z), bottom = effect.vertex(x, y + radius, z);
		int[] ring = new int[10];
		for (int i = 0; i < 10; i++) {
			double a = i * Math.PI / 5; ring[i] = effect.vertex(x + Math.cos(a) * radius, y, z + Math.sin(a) * radius);
		}
		for (int i = 0; i < 10; i++) {
			effect.face(top, ring[(i + 1) % 10], ring[i], color, alpha);
			effect.face(bottom, ring[i], ring[(i + 1) % 10], color, alpha);
		}
	}
}
