/*
 * Adds a rising shard aura around a player model when active() finds the full checked equipment
 * set. It also holds the vector helpers that move a model's head vertices rigidly to follow a
 * RaptureRuntime bank pose. aura() builds 16 shards with ConstructorNpcEffects.Builder, lights
 * every face and merges the shards with the base unless a size limit would be passed. head() picks
 * three skin-1 anchor vertices once per bank, caches them in ANCHORS, and maps each skin-1 vertex
 * of source from the rest frame into the posed frame.
 */
package mapped;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

final class BleachMaskRuntime {
	/**
	 * Needs the mask in slot 0 and all four pieces, so equipment must have at least 11 entries.
	 */
	static boolean active(int[] equipment) { return equipment != null
			&& equipment.length > 10
			&& equipment[0] == MASK + 512
			&& equipment[3] == 63116
			&& equipment[4] == 63117
			&& equipment[7] == 63118
			&& equipment[10] == 63119; }

	static Model aura(Model base, int[] equipment) {
		// Time is wall-clock seconds, so the aura moves without any frame counter.
		return aura(base, equipment, System.nanoTime() / 1_000_000_000D);
	}

	static Model aura(Model base, int[] equipment, double time) {
		if (!active(equipment)) return base;
		var build = new ConstructorNpcEffects.Builder();
		for (int i = 0; i < 16; i++) {
			// Each shard's age cycles from 0 to 1 at 0.65 per second, offset by i / 16 so the
			// shards are staggered; the angle steps 2.399963 radians per shard.
			double age = (time * .65 + i / 16D) % 1;
			double angle = i * 2.399963 + time * .65;
			double radius = 28 + Math.sin(angle) * 7;
			// Older shards sit higher (y from -8 down to -193), grow smaller, and get a last
			// argument rising from 135 to 245; every third shard uses SCARLET.
			build.shard(Math.cos(angle) * radius, -8 - age * 185,
					Math.sin(angle) * radius, 2 + 2 * (1 - age), 5 + 10 * (1 - age),
					i % 3 == 0 ? EquipmentWeaponEffects.SCARLET : EquipmentWeaponEffects.SOUL_EMBER,
					(int) (135 + age * 110));
		}
		ModelData aura = build.build();
		boolean[] lighted = new boolean[aura.faceCount];
		Arrays.fill(lighted, true);
		Model spirit = AuthoredNpcRuntime.light(aura, lighted);
		// Returns base unchanged if the merged model would exceed 19,500 vertices or indices.
		if (base.verticesCount + spirit.verticesCount > 19_500
				|| base.indicesCount + spirit.indicesCount > 19_500) return base;
		Model rendered = new Model(new Model[] {base, spirit}, 2);
		rendered.isSingleTile = base.isSingleTile;
		rendered.resetBounds();
		rendered.calculateBoundsCylinder();
		return rendered;
	}

	/**
	 * Keyed by identity, with one anchor triple per bank, filled by head() on first use.
	 */
	static final Map<RaptureRuntime.Bank, int[]> ANCHORS = new IdentityHashMap<>();

	/**
	 * Rest position plus, when sequence is non-negative, the bank's delta for that frame; sequence
	 * -1 gives the pure rest pose.
	 */
	static double[] point(RaptureRuntime.Bank bank, int vertex, int sequence, int frame) {
		return new double[] {
				bank.rest[vertex * 3] + (sequence < 0 ? 0 : bank.delta(sequence, frame, vertex, 0)),
				bank.rest[vertex * 3 + 1] + (sequence < 0 ? 0 : bank.delta(sequence, frame, vertex, 1)),
				bank.rest[vertex * 3 + 2] + (sequence < 0 ? 0 : bank.delta(sequence, frame, vertex, 2))
		};
	}

	static double[] sub(double[] a, double[] b) {
		return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static double[] cross(double[] a, double[] b) {
		return new double[] {
				a[1] * b[2] - a[2] * b[1],
				a[2] * b[0] - a[0] * b[2],
				a[0] * b[1] - a[1] * b[0]
		};
	}

	static double[] unit(double[] a) {
		double length = Math.sqrt(dot(a, a));
		// Throws on near-zero vectors instead of dividing, so a collapsed anchor triangle stops
		// with an error.
		if (length < .001) throw new IllegalStateException("Degenerate head rig");
		return new double[] {a[0] / length, a[1] / length, a[2] / length};
	}

	/**
	 * x points from p0 to p1, z is normal to the plane of the three points, and y = z × x. Points
	 * (0,0,0), (2,0,0), (0,3,0) give x = (1,0,0), z = (0,0,1), y = (0,1,0).
	 */
	static double[][] basis(double[][] p) {
		double[] x = unit(sub(p[1], p[0]));
		double[] z = unit(cross(x, sub(p[2], p[0])));
		return new double[][] {x, cross(z, x), z};
	}

	static void head(Model source, Model target, RaptureRuntime.Bank bank, int sequence,
			int frame) {
		int[] rig = ANCHORS.get(bank);
		// Anchor a is the first skin-1 vertex, b is the skin-1 vertex farthest from a at rest, and
		// c gives the largest squared cross product with line a→b. No skin-1 vertex, or a best
		// value under 1, throws.
		if (rig == null) {
			int a = -1, b = -1, c = -1;
			double best = -1;
			for (int i = 0; i < bank.count; i++) {
				if (bank.skin[i] != 1) continue;
				if (a < 0) a = i;
				double[] d = sub(point(bank, i, -1, 0), point(bank, a, -1, 0));
				double distance = dot(d, d);
				if (distance > best) {
					best = distance;
					b = i;
				}
			}
			if (a < 0 || b < 0)
				throw new IllegalStateException("Missing head anchors");
			double[] line = sub(point(bank, b, -1, 0), point(bank, a, -1, 0));
			best = -1;
			for (int i = 0; i < bank.count; i++) {
				if (bank.skin[i] != 1) continue;
				double[] n = cross(line, sub(point(bank, i, -1, 0),
						point(bank, a, -1, 0)));
				double area = dot(n, n);
				if (area > best) {
					best = area;
					c = i;
				}
			}
			if (best < 1) throw new IllegalStateException("No rigid head plane");
			rig = new int[] {a, b, c};
			ANCHORS.put(bank, rig);
		}
		double[][] rest = new double[3][], pose = new double[3][];
		for (int i = 0; i < 3; i++) {
			rest[i] = point(bank, rig[i], -1, 0);
			pose[i] = point(bank, rig[i], sequence, frame);
		}
		double[][] bind = basis(rest), now = basis(pose);
		int[] skins = RaptureRuntime.skins(source);
		// Each skin-1 vertex is taken into the rest frame relative to anchor a, then placed into
		// the posed frame. This moves the head rigidly, and the result is written into target.
		for (int vertex = 0; vertex < source.verticesCount; vertex++) {
			// Vertices whose skin is not 1 are left as target already holds them.
			if (skins[vertex] != 1) continue;
			double[] local = {
					source.verticesX[vertex] - rest[0][0],
					source.verticesY[vertex] - rest[0][1],
					source.verticesZ[vertex] - rest[0][2]
			};
			double[] point = pose[0].clone();
			for (int axis = 0; axis < 3; axis++) {
				double amount = dot(local, bind[axis]);
				for (int coordinate = 0; coordinate < 3; coordinate++)
					point[coordinate] += now[axis][coordinate] * amount;
			}
			target.verticesX[vertex] = (int) Math.round(point[0]);
			target.verticesY[vertex] = (int) Math.round(point[1]);
			target.verticesZ[vertex] = (int) Math.round(point[2]);
		}
	}

	/**
	 * active() expects slot 0 to hold MASK + 512.
	 */
	static final int MASK = 62608;
}
