/*
 * Builds time-animated projectile models from ids. effect() picks a shape per id (a skull with
 * orbiting embers, bone chips, an expanding burst of chips, a ring lifted over time, or a default
 * spiral) using the panel, box, shellChip and both helpers, then marks faces luminous only when
 * their colour is a glow colour. projectile() converts elapsed cycles to milliseconds. Ids 32090
 * and 32092 get an oriented effect model on its own, and every other id overlays effect(32000) on
 * the projectile's frame model through daemon().
 */
package mapped;

final class EquipmentWeaponEffects {
	static final int RED = 4041, GOLD = 7117, SOCKET = 0, BONE = 694,
		SOUL_EMBER = 836, SCARLET = 978;

	static Model effect(int id, int elapsedMs) {
		ConstructorNpcEffects.Builder effect = new ConstructorNpcEffects.Builder();
		double time = Math.max(0, elapsedMs) / 1_000.0;
		// Ids 32090–32093 use SOUL_EMBER and SCARLET, and all others use RED and GOLD; daemon
		// passes 32000, so it gets the RED/GOLD default spiral.
		boolean soulshard = id >= 32090 && id <= 32093;
		int ember = soulshard ? SOUL_EMBER : RED, glow = soulshard ? SCARLET : GOLD;
		if (id == 32090) {
			skull(effect);
			for (int i = 0; i < 9; i++) {
				// The 2.399963 rad step spreads nine shards around the skull, and z and alpha rise
				// with the index (alpha from 95 to 207).
				double a = i * 2.399963 + time * 5;
				effect.shard(Math.cos(a) * 10, -5 + Math.sin(a) * 12, 17 + i * 4,
					2, 5, i % 2 == 0 ? ember : glow, 95 + i * 14);
			}
		} else if (id == 32092) {
			shellChip(effect, 0, -2, 0, 7, 10, 0);
			shellChip(effect, -6, 4, 7, 4, 6, 0);
			box(effect, 4, 1, -5, 3, 8, 3, BONE, 0);
			for (int i = 0; i < 3; i++) effect.shard(Math.sin(i * 2.4 + time * 9) * 4,
				Math.cos(i * 2.4 + time * 9) * 4, 13 + i * 5, 1.5, 3,
				i % 2 == 0 ? ember : glow, 140 + i * 25);
		} else if (id == 32091) {
			// out goes from 0 to 1 over 0.5 s, widening the chip radius from 8 to 76; fade starts
			// after 0.12 s and reaches 253 at 0.92 s.
			double out = Math.min(1, time / .5);
			int fade = (int)Math.min(253, Math.max(0, time - .12) / .8 * 253);
			for (int i = 0; i < 20; i++) {
				double a = i * Math.PI / 10, radius = 8 + out * 68;
				shellChip(effect, Math.cos(a) * radius, -20 - Math.sin(i * 2.3) * out * 36,
					Math.sin(a) * radius, 3 + i % 3, 6 + i % 4, fade);
			}
			for (int i = 0; i < 6; i++) {
				double a = i * Math.PI / 3, radius = 12 + out * 58;
				effect.shard(Math.cos(a) * radius, -20, Math.sin(a) * radius,
					2, 5, i % 2 == 0 ? glow : ember, Math.min(253, fade + 95));
			}
		} else if (id == 32093) {
			// launch goes from 0 to 1 over 0.7 s, raising shard alpha from 100 to 253 around a
			// ring centred at (-30, -102).
			double launch = Math.min(1, time / .7);
			for (int i = 0; i < 10; i++) {
				double a = i * Math.PI / 5 + time * 8;
				effect.shard(-30 + Math.cos(a) * 8, -102 + Math.sin(a) * 8, 0,
					2, 5, i % 2 == 0 ? ember : glow, (int)(100 + launch * 153));
			}
		} else {
			for (int i = 0; i < 10; i++) {
				double a = i * 2.399963 + time * 8;
				effect.shard(Math.cos(a) * 4, Math.sin(a) * 4, 8 + i * 5,
					1.5, 3, i % 2 == 0 ? ember : glow, 50 + i * 18);
			}
		}
		ModelData data = effect.build(); boolean[] luminous = new boolean[data.faceCount];
		// Only RED, GOLD, SOUL_EMBER and SCARLET faces are luminous, so BONE and SOCKET faces are
		// not.
		for (int i = 0; i < luminous.length; i++) luminous[i] = data.faceColors[i] == RED
			|| data.faceColors[i] == GOLD || data.faceColors[i] == SOUL_EMBER
			|| data.faceColors[i] == SCARLET;
		return AuthoredNpcRuntime.light(data, luminous);
	}

	static void skull(ConstructorNpcEffects.Builder effect) {
		// A 7-row by 16-column grid forms an ellipsoid with radii 15, 16 and 12, centred at y =
		// -5; start offsets indices past any vertices already added.
		int start = effect.vertices.size(), rows = 7, columns = 16;
		for (int row = 0; row < rows; row++) {
			double latitude = -Math.PI / 2 + row * Math.PI / (rows - 1);
			for (int column = 0; column < columns; column++) {
				double longitude = column * Math.PI * 2 / columns;
				effect.vertex(Math.cos(longitude) * 15 * Math.cos(latitude),
					-5 + Math.sin(latitude) * 16,
					Math.sin(longitude) * 12 * Math.cos(latitude));
			}
		}
		for (int row = 0; row < rows - 1; row++) for (int column = 0; column < columns; column++) {
			int a = start + row * columns + column, b = a + columns;
			// Wrapping the column with % columns joins the last column to the first, closing the
			// seam; b is the same column one row down.
			int c = start + (row + 1) * columns + (column + 1) % columns;
			int d = start + row * columns + (column + 1) % columns;
			effect.face(a, b, c, BONE, 0); effect.face(a, c, d, BONE, 0);
		}
		// Eye sockets and cheek boxes are mirrored on either side of x = 0.
		for (int side : new int[] {-1, 1}) {
			panel(effect, side * 6, -6, -13, 4.5, 5, SOCKET);
			box(effect, side * 12, 4, -8, 5, 5, 7, BONE, 0);
		}
		both(effect, effect.vertex(-2, 1, -14), effect.vertex(2, 1, -14),
			effect.vertex(0, 6, -14), SOCKET, 0);
		box(effect, 0, 11, -8, 21, 3, 7, SOCKET, 0);
		for (int tooth = 0; tooth < 6; tooth++) box(effect, -9 + tooth * 3.6, 12, -12,
			2.6, 7, 3, BONE, 0);
		box(effect, 0, 18, -8, 20, 3, 7, BONE, 0);
	}

	// Double-sided flat rectangle in the XY plane.
	static void panel(ConstructorNpcEffects.Builder effect, double x, double y, double z,
		double halfX, double halfY, int colour) {
		int a = effect.vertex(x - halfX, y - halfY, z), b = effect.vertex(x + halfX, y - halfY, z),
			c = effect.vertex(x + halfX, y + halfY, z), d = effect.vertex(x - halfX, y + halfY, z);
		both(effect, a, b, c, colour, 0); both(effect, a, c, d, colour, 0);
	}

	static void box(ConstructorNpcEffects.Builder effect, double x, double y, double z,
		double width, double height, double depth, int colour, int alpha) {
		// Corners are added with x varying fastest, then y, then z, so bit 0 of a corner's offset
		// picks x, bit 1 picks y and bit 2 picks z; each listed quad is split into two
		// double-sided triangles.
		int base = effect.vertices.size();
		for (int zPart : new int[] {-1, 1}) for (int yPart : new int[] {-1, 1})
			for (int xPart : new int[] {-1, 1}) effect.vertex(
				x + xPart * width / 2, y + yPart * height / 2, z + zPart * depth / 2);
		for (int[] face : new int[][] {{0,1,3,2},{4,6,7,5},{0,4,5,1},{2,3,7,6},{0,2,6,4},{1,5,7,3}}) {
			both(effect, base + face[0], base + face[1], base + face[2], colour, alpha);
			both(effect, base + face[0], base + face[2], base + face[3], colour, alpha);
		}
	}

	// Irregular four-sided bone chip around an apex pushed back along Z.
	static void shellChip(ConstructorNpcEffects.Builder effect, double x, double y, double z,
		double width, double height, int alpha) {
		int a = effect.vertex(x - width, y - height, z), b = effect.vertex(x + width, y - height * .4, z + 1),
			c = effect.vertex(x + width * .4, y + height, z), d = effect.vertex(x - width * .7, y + height * .4, z + 1),
			e = effect.vertex(x, y, z - 3);
		both(effect, a, b, e, BONE, alpha); both(effect, b, c, e, BONE, alpha);
		both(effect, c, d, e, BONE, alpha); both(effect, d, a, e, BONE, alpha);
	}

	static void both(ConstructorNpcEffects.Builder effect, int a, int b, int c, int colour, int alpha) {
		effect.face(a, b, c, colour, alpha); effect.face(a, c, b, colour, alpha);
	}

	// Rotates the model by the projectile pitch, then recomputes its bounds.
	static Model orient(Model model, int pitch) {
		if (pitch != 0) model.rotateZ_base(pitch);
		model.resetBounds(); model.calculateBoundsCylinder();
		return model;
	}

	static Model daemon(Model projectile, int elapsedMs, int pitch) {
		// Merges the projectile with the default effect and orients the result, so pitch applies
		// to both parts.
		return orient(new Model(new Model[] {projectile, effect(32000, elapsedMs)}, 2), pitch);
	}

	static Model projectile(Projectile projectile) {
		// Each game cycle counts as 20 ms, and negative differences clamp to 0; for example, 15
		// cycles gives 300 ms.
		int elapsedMs = Math.max(0, SpriteMask.client.getGameCycle() - projectile.cycleStart) * 20;
		if (projectile.id == 32090 || projectile.id == 32092) return orient(effect(projectile.id, elapsedMs), projectile.pitch);
		Model model = Canvas.method324(projectile.id).method3762(projectile.frame);
		// Returns null when the frame model is missing.
		return model == null ? null : daemon(model, elapsedMs, projectile.pitch);
	}
}
