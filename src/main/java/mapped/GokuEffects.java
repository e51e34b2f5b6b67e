/*
 * Loads a JSON set of effect meshes once into a static table keyed by object id, then builds lit
 * models and attachment points from it on demand. install validates the whole document and must
 * succeed before socket or model are called, since both read the table and the sockets object
 * without loading them. Object ids form a block of sixty-three in groups of seven, where the
 * position within a group selects behaviour: position 2 is a beam stretched along z, and positions
 * 3 and 5 grow and become opaque over time. model rebuilds vertex and face arrays from the JSON on
 * each call and passes them to the shared lighting step with every face luminous.
 */
package mapped;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class GokuEffects {
	/**
	 * Filled only by install; an empty table means effects are not loaded.
	 */
	private static final Map<Integer, JsonObject> assetsById = new HashMap<>();
	private static JsonObject sockets;

	static boolean owns(int objectId) {
		// Accepts ids 32020 to 32082, sixty-three ids, the count install requires.
		return objectId >= 32020 && objectId <= 32082 && (objectId - 32020) % 7 <= 6;
	}

	static boolean beam(int objectId) {
		// Position 2 within each group of seven, e.g. 32022 or 32029.
		return owns(objectId) && (objectId - 32020) % 7 == 2;
	}

	static void install() {
		// A non-empty table marks a completed load, so repeated calls do nothing.
		if (!assetsById.isEmpty()) return;
		try (Reader reader = new InputStreamReader(
				Objects.requireNonNull(GokuEffects.class.getResourceAsStream("/custom-builder/goku/goku-effects.json")),
				StandardCharsets.UTF_8)) {
			JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
			if (root.get("version").getAsInt() != 1) throw new IOException("Invalid Goku effects version");
			sockets = root.getAsJsonObject("sockets");
			for (JsonElement e : root.getAsJsonArray("effects")) {
				JsonObject effect = e.getAsJsonObject();
				int oldId = effect.get("id").getAsInt();
				// Source ids number groups in tens and are repacked into groups of seven: 5612 is
				// group 1, position 2, giving 32020 + 7 + 2 = 32029.
				int id = 32020 + ((oldId - 5600) / 10) * 7 + ((oldId - 5600) % 10);
				// put returns the earlier entry for a repeated id, which is how duplicates after
				// the mapping are rejected.
				if (!owns(id) || assetsById.put(id, effect) != null) throw new IOException("Duplicate/invalid Goku effect ID");
				JsonObject mesh = effect.getAsJsonObject("mesh");
				int vertices = mesh.getAsJsonArray("vertices").size();
				// Vertices must number between 3 and 5000 and faces at most 10000.
				if (vertices < 3 || vertices > 5000 || mesh.getAsJsonArray("faces").size() > 10000) throw new IOException("Effect budget");
				for (JsonElement v : mesh.getAsJsonArray("vertices")) {
					if (v.getAsJsonArray().size() != 3) throw new IOException("Effect coordinate");
					for (JsonElement c : v.getAsJsonArray()) if (!Double.isFinite(c.getAsDouble()) || Math.abs(c.getAsDouble()) > 1000) throw new IOException("Effect coordinate");
				}
				for (JsonElement f : mesh.getAsJsonArray("faces")) {
					JsonArray face = f.getAsJsonObject().getAsJsonArray("indices");
					if (face.size() != 3) throw new IOException("Effect triangle");
					// Each face must name three vertices of its own mesh.
					for (JsonElement i : face) if (i.getAsInt() < 0 || i.getAsInt() >= vertices) throw new IOException("Effect index");
				}
			}
			// Together with the range in owns, this requires every id in the block to have an
			// effect.
			if (assetsById.size() != 63) throw new IOException("Missing Goku effects");
			// Only these three socket kinds are checked, each a finite point within 400 units of
			// the origin on every axis.
			for (String kind : new String[] { "ki-ball", "spirit-ball", "kamehameha-segment" }) {
				JsonArray point = sockets.getAsJsonArray(kind);
				if (point.size() != 3) throw new IOException("Invalid socket");
				for (JsonElement component : point) {
					if (!Double.isFinite(component.getAsDouble()) || Math.abs(component.getAsDouble()) > 400)
						throw new IOException("Invalid socket");
				}
			}
		} catch (IOException | RuntimeException ex) {
			// Clearing the table on any failure, including malformed JSON or a missing resource,
			// lets a later install retry from scratch instead of treating a partial load as done.
			assetsById.clear();
			throw new IllegalStateException("Cannot load Goku effects", ex);
		}
	}

	static double[] socket(int objectId) {
		// The effect's kind names its socket; a kind with no socket entry falls back to a point
		// 100 units along negative y.
		String kind = assetsById.get(objectId).get("kind").getAsString();
		JsonArray point = sockets.getAsJsonArray(kind);
		return point == null ? new double[] { 0, -100, 0 } : new double[] {
			point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble()
		};
	}

	static Model model(int objectId, int elapsed, double beamLength, int rotation) {
		JsonObject mesh = assetsById.get(objectId).getAsJsonObject("mesh");
		JsonArray vertices = mesh.getAsJsonArray("vertices"), faces = mesh.getAsJsonArray("faces");
		ModelData model = new ModelData();
		model.verticesCount = vertices.size();
		model.faceCount = faces.size();
		model.verticesX = new int[model.verticesCount];
		model.verticesY = new int[model.verticesCount];
		model.verticesZ = new int[model.verticesCount];
		model.indices1 = new int[model.faceCount];
		model.indices2 = new int[model.faceCount];
		model.indices3 = new int[model.faceCount];
		model.faceColors = new short[model.faceCount];
		model.faceAlphas = new byte[model.faceCount];
		// The position within the group of seven decides how the mesh is scaled and faded.
		int state = (objectId - 32020) % 7;
		// Growing states scale from 1 to 3 over the first 600 ms, e.g. 300 ms gives 2; others
		// breathe by 3.5 percent with a period of about 503 ms.
		double pulse = state == 3 || state == 5 ? (1 + Math.min(1.0, elapsed / 600.0) * 2) : 1 + Math.sin(elapsed / 80.0) * .035;
		for (int i = 0; i < vertices.size(); i++) {
			JsonArray v = vertices.get(i).getAsJsonArray();
			model.verticesX[i] = (int) Math.round(v.get(0).getAsDouble() * pulse);
			model.verticesY[i] = (int) Math.round(v.get(1).getAsDouble() * pulse);
			// Beams scale z by the clamped length over 128 and flip its sign; a length of 640
			// gives a factor of -5, and lengths below 8 or above 1800 are clamped.
			model.verticesZ[i] = (int) Math.round(v.get(2).getAsDouble() * (state == 2 ? -Math.max(8, Math.min(1800, beamLength)) / 128 : pulse));
		}
		for (int i = 0; i < faces.size(); i++) {
			JsonObject face = faces.get(i).getAsJsonObject();
			JsonArray indices = face.getAsJsonArray("indices");
			model.indices1[i] = indices.get(0).getAsInt();
			model.indices2[i] = indices.get(1).getAsInt();
			model.indices3[i] = indices.get(2).getAsInt();
			model.faceColors[i] = (short) face.get("colour").getAsInt();
			// Faces without an alpha key default to 0.
			int alpha = face.has("alpha") ? face.get("alpha").getAsInt() : 0;
			// Growing states fade toward 255 between 300 ms and 1500 ms; an alpha of 0 at 900 ms
			// becomes 127 after the cast truncates 127.5.
			if (state == 3 || state == 5) alpha = (int) Math.min(255, alpha + (255 - alpha) * Math.max(0.0, (elapsed - 300) / 1200.0));
			model.faceAlphas[i] = (byte) alpha;
			if (state == 2) {
				// Negating z mirrors the beam, which reverses triangle winding, so the first and
				// third indices are swapped to restore it.
				int tmp = model.indices1[i]; model.indices1[i] = model.indices3[i]; model.indices3[i] = tmp;
			}
		}
		boolean[] luminous = new boolean[model.faceCount];
		Arrays.fill(luminous, true);
		Model out = AuthoredNpcRuntime.light(model, luminous);
		// Rotation is applied after lighting, and only when non-zero.
		if (rotation != 0) out.rotateZ_base(rotation);
		return out;
	}
}
