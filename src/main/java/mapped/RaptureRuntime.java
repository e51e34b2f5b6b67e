/*
 * Deforms the model of a player wielding weapon ITEM by adding per-vertex offsets read from two
 * gzip rig banks, one per gender, which are loaded when the class initialises. handles tells
 * callers whether a player qualifies, model builds the deformed model, and sequence reduces the
 * attack and special sequences to a single frame. Each model vertex is paired with the nearest
 * bank vertex that shares its label, and these pairings are kept in a shared 16-entry
 * recently-used cache. Per-player State lets the special's voice play once per run, and slash and
 * crescent meshes are merged onto the body during fixed time windows.
 */
package mapped;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import net.runelite.api.kit.KitType;

/** Rapture animation runtime: deforms the player model from the baked rig banks. */
public final class RaptureRuntime {
	/**
	 * Weapon id compared with the equipped weapon in handles; ATTACK and SPECIAL are the animation
	 * ids that select clips 2 and 3.
	 */
	static final int ITEM = 62604;
	static final int ATTACK = 32400;
	static final int SPECIAL = 32401;
	/**
	 * Index 0 holds the male bank and index 1 the female one; deform and effects send gender 1 to
	 * index 1 and every other value to index 0.
	 */
	static final Bank[] BANKS = new Bank[2];

	/**
	 * Cached result of mapping for one model and bank, with copies of the vertex coordinates so
	 * that a hit is confirmed exactly rather than trusted to the fingerprint alone.
	 */
	static final class Mapping {
		final Bank bank;
		final long fingerprint;
		final int[] x, y, z, skin, vertices;

		Mapping(Model model, Bank bank, long fingerprint, int[] skin, int[] vertices) {
			this.bank = bank;
			this.fingerprint = fingerprint;
			this.skin = skin;
			this.vertices = vertices;
			this.x = Arrays.copyOf(model.verticesX, model.verticesCount);
			this.y = Arrays.copyOf(model.verticesY, model.verticesCount);
			this.z = Arrays.copyOf(model.verticesZ, model.verticesCount);
		}

		/**
		 * Cheap checks run first (bank identity, fingerprint, vertex count, labels), then every
		 * coordinate is compared, so two models whose hashes collide still never share a pairing.
		 */
		boolean matches(Model model, Bank bank, long fingerprint, int[] skin) {
			if (this.bank != bank || this.fingerprint != fingerprint || x.length != model.verticesCount
					|| !Arrays.equals(this.skin, skin))
				return false;
			for (int i = 0; i < x.length; i++)
				if (x[i] != model.verticesX[i] || y[i] != model.verticesY[i] || z[i] != model.verticesZ[i])
					return false;
			return true;
		}
	}

	/**
	 * The most recently used entries sit at the front; the list is only touched inside the
	 * synchronized mappingFor.
	 */
	private static final LinkedList<Mapping> MAPS = new LinkedList<>();

	/**
	 * sequence is -1 for the looping poses; time is the last clip time seen and is used to notice
	 * a replay when it goes backwards.
	 */
	static final class State {
		int sequence = -1;
		int time = -1;
		int tick = -1;
		boolean shouted;
	}

	/**
	 * Weak keys let a player's State disappear once nothing else references that player; the
	 * synchronized wrapper guards computeIfAbsent across threads.
	 */
	private static final Map<Player, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Holds the rest position and label of each rig vertex plus four clips of per-frame offsets;
	 * clips 0 and 1 loop, while clips 2 and 3 play once.
	 */
	static final class Bank {
		final int count, interval, scale;
		final short[] rest;
		final int[] skin;
		final short[][][] clips = new short[4][][];
		final int[] durations = new int[4];

		/**
		 * Reads the format strictly: a fixed 8-byte tag, a header whose interval, scale and clip
		 * count must be 20, 16 and 4, then the vertices and clips. Any mismatch or extra byte
		 * throws IOException, so a loaded bank always has consistent array sizes.
		 */
		Bank(InputStream input) throws IOException {
			if (input == null)
				throw new FileNotFoundException("Rapture rig bank missing");
			try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
				byte[] magic = new byte[8];
				data.readFully(magic);
				if (!"RAPRIG01".equals(new String(magic, StandardCharsets.US_ASCII)))
					throw new IOException("Rapture format");
				count = data.readUnsignedShort();
				interval = data.readUnsignedShort();
				scale = data.readUnsignedShort();
				int clipCount = data.readUnsignedShort();
				if (count < 100 || count > 10_000 || interval != 20 || scale != 16 || clipCount != 4)
					throw new IOException("Rapture rig header");
				// Rest positions are flat x,y,z triples, so axis a of vertex v is at index v*3+a;
				// frames use the same layout.
				rest = new short[count * 3];
				skin = new int[count];
				for (int vertex = 0; vertex < count; vertex++) {
					for (int axis = 0; axis < 3; axis++)
						rest[vertex * 3 + axis] = data.readShort();
					skin[vertex] = data.readUnsignedShort();
				}
				for (int clip = 0; clip < 4; clip++) {
					int duration = data.readUnsignedShort();
					int frames = data.readUnsignedShort();
					// The frame count must cover time 0 to the duration inclusive at the fixed
					// interval; for example, duration 100 needs 100/20+1 = 6 frames, so delta
					// never indexes past the last frame.
					if (duration < 100 || duration > 4000 || frames != duration / interval + 1)
						throw new IOException("Rapture clip header");
					durations[clip] = duration;
					clips[clip] = new short[frames][count * 3];
					for (short[] frame : clips[clip])
						for (int i = 0; i < frame.length; i++)
							frame[i] = data.readShort();
				}
				// Reading past the clips must reach end of stream; a longer file means the header
				// does not describe it.
				if (data.read() != -1)
					throw new IOException("Rapture trailing data");
			}
		}

		/**
		 * Returns the offset for one axis of one bank vertex at a clip time, in model units after
		 * division by scale.
		 */
		double delta(int clip, int time, int vertex, int axis) {
			// Looping clips wrap negative or large times with floorMod; one-shot clips clamp, so
			// any time past the end holds the last frame.
			time = clip < 2 ? Math.floorMod(time, durations[clip]) : Math.max(0, Math.min(time, durations[clip]));
			// Linear blend between neighbouring frames: with interval 20 and time 45, frames 2 and
			// 3 are mixed 0.75 to 0.25 and the sum is divided by 16. When time equals the
			// duration, next is clamped to the last frame.
			int frame = time / interval;
			int next = Math.min(frame + 1, clips[clip].length - 1);
			double alpha = time % interval / (double) interval;
			return (clips[clip][frame][vertex * 3 + axis] * (1 - alpha)
					+ clips[clip][next][vertex * 3 + axis] * alpha) / scale;
		}
	}

	static {
		// Runs at class initialisation; if either bank fails, the IllegalStateException makes
		// initialisation of this class fail, so no method runs without both banks.
		install();
	}

	static void install() {
		try {
			for (int gender = 0; gender < 2; gender++)
				BANKS[gender] = new Bank(RaptureRuntime.class.getResourceAsStream(
						"/custom-builder/rapture/" + (gender == 0 ? "male" : "female") + ".rapture.gz"));
		} catch (IOException e) {
			throw new IllegalStateException("Rapture runtime could not load", e);
		}
	}

	/**
	 * True only with no animation or one of the two sequences, no model0, a composition with
	 * npcTransformId -1, and weapon ITEM equipped.
	 */
	public static boolean handles(Player player) {
		return (player.getRSAnimation() == -1 || player.getRSAnimation() == ATTACK
				|| player.getRSAnimation() == SPECIAL) && player.model0 == null
				&& player.getPlayerComposition() != null
				&& ((PlayerComposition) player.getPlayerComposition()).npcTransformId == -1
				&& player.getPlayerComposition().getEquipmentId(KitType.WEAPON) == ITEM;
	}

	public static Model model(Player player) {
		PlayerComposition composition = (PlayerComposition) player.getPlayerComposition();
		// A missing base model makes this return null, so callers must handle null.
		Model base = composition.method6322(null, 0, null, 0);
		if (base == null)
			return null;
		Model model = model(base, player, composition.getGender());
		if (!player.isUnanimated)
			model = player.method2469(model);
		model.isSingleTile = true;
		// The model height is taken from the deformed model, so it follows the animated pose.
		player.setModelHeight(model.getModelHeight());
		return model;
	}

	/**
	 * ATTACK and SPECIAL become one frame lasting 45 or 75 with restartMode 1; the motion itself
	 * comes from clip time in model. Every id then passes through AuthoredEffectsRuntime, and ids
	 * 32000 to 32274 pass first through AuthoredNpcRuntime.
	 */
	public static SequenceDefinition sequence(SequenceDefinition definition, int animation) {
		if (animation == ATTACK || animation == SPECIAL) {
			definition.frameIds = new int[] { 0 };
			definition.frameLengths = new int[] { animation == ATTACK ? 45 : 75 };
			definition.frameCount = 1;
			definition.field2211 = 1;
			definition.restartMode = 1;
			definition.SequenceDefinition_cachedModelId = -1;
		}
		return AuthoredEffectsRuntime.sequence(
				animation >= 32_000 && animation <= 32_274
						? AuthoredNpcRuntime.sequence(definition, animation)
						: definition, animation);
	}

	/**
	 * Turns the label groups into one label per vertex: unlabelled vertices get -1, indices
	 * outside the model are skipped, and a vertex listed in several groups keeps the highest label
	 * index.
	 */
	static int[] skins(Model model) {
		int[] result = new int[model.verticesCount];
		Arrays.fill(result, -1);
		if (model.vertexLabels != null)
			for (int label = 0; label < model.vertexLabels.length; label++)
				if (model.vertexLabels[label] != null)
					for (int vertex : model.vertexLabels[label])
						if (vertex >= 0 && vertex < result.length)
							result[vertex] = label;
		return result;
	}

	/**
	 * Synchronized because MAPS is a shared LinkedList; the fingerprint folds the vertex count,
	 * coordinates and labels with factor 31, so most non-matching entries fail on a single
	 * comparison.
	 */
	static synchronized int[] mappingFor(Model model, Bank bank) {
		int[] skin = skins(model);
		long fingerprint = model.verticesCount;
		for (int vertex = 0; vertex < model.verticesCount; vertex++)
			fingerprint = (((fingerprint * 31 + model.verticesX[vertex]) * 31
					+ model.verticesY[vertex]) * 31 + model.verticesZ[vertex]) * 31 + skin[vertex];
		// Hits move to the front, which keeps the list ordered by recent use.
		for (Iterator<Mapping> iterator = MAPS.iterator(); iterator.hasNext();) {
			Mapping mapping = iterator.next();
			if (mapping.matches(model, bank, fingerprint, skin)) {
				iterator.remove();
				MAPS.addFirst(mapping);
				return mapping.vertices;
			}
		}
		int[] vertices = mapping(model, bank, skin);
		MAPS.addFirst(new Mapping(model, bank, fingerprint, skin, vertices));
		// Holds at most 16 pairings; the least recently used one is dropped.
		if (MAPS.size() > 16)
			MAPS.removeLast();
		return vertices;
	}

	static int[] mapping(Model model, Bank bank) {
		return mapping(model, bank, skins(model));
	}

	/**
	 * Brute-force nearest neighbour costing model vertices times bank vertices; squared distances
	 * are computed in long so they cannot overflow int.
	 */
	static int[] mapping(Model model, Bank bank, int[] skin) {
		int[] result = new int[model.verticesCount];
		for (int vertex = 0; vertex < result.length; vertex++) {
			long best = Long.MAX_VALUE;
			int answer = -1;
			for (int candidate = 0; candidate < bank.count; candidate++) {
				// A labelled vertex considers only bank vertices with the same label; an
				// unlabelled one (-1) considers them all.
				if (skin[vertex] >= 0 && bank.skin[candidate] != skin[vertex])
					continue;
				long dx = model.verticesX[vertex] - bank.rest[candidate * 3];
				long dy = model.verticesY[vertex] - bank.rest[candidate * 3 + 1];
				long dz = model.verticesZ[vertex] - bank.rest[candidate * 3 + 2];
				long distance = dx * dx + dy * dy + dz * dz;
				// Strict less-than keeps the earliest candidate on ties.
				if (distance < best) {
					best = distance;
					answer = candidate;
				}
			}
			// If no bank vertex shares the label, best is still Long.MAX_VALUE and the search
			// repeats over every candidate; since count is at least 100, each result is a valid
			// bank index.
			if (answer < 0)
				for (int candidate = 0; candidate < bank.count; candidate++) {
					long dx = model.verticesX[vertex] - bank.rest[candidate * 3];
					long dy = model.verticesY[vertex] - bank.rest[candidate * 3 + 1];
					long dz = model.verticesZ[vertex] - bank.rest[candidate * 3 + 2];
					long distance = dx * dx + dy * dy + dz * dz;
					if (distance < best) {
						best = distance;
						answer = candidate;
					}
				}
			result[vertex] = answer;
		}
		return result;
	}

	static Model deform(Model source, int gender, int clip, int time) {
		return deform(source, gender, clip, time, false);
	}

	/**
	 * Source coordinates are never changed: the copy receives cloned vertex arrays before the
	 * offsets are added.
	 */
	static Model deform(Model source, int gender, int clip, int time, boolean blackAndWhiteMask) {
		Bank bank = BANKS[gender == 1 ? 1 : 0];
		int[] matches = mappingFor(source, bank);
		Model model = new Model(new Model[] { source }, 1);
		model.verticesX = source.verticesX.clone();
		model.verticesY = source.verticesY.clone();
		model.verticesZ = source.verticesZ.clone();
		for (int vertex = 0; vertex < model.verticesCount; vertex++) {
			// Each offset is rounded to the nearest integer before it is added.
			model.verticesX[vertex] += (int) Math.round(bank.delta(clip, time, matches[vertex], 0));
			model.verticesY[vertex] += (int) Math.round(bank.delta(clip, time, matches[vertex], 1));
			model.verticesZ[vertex] += (int) Math.round(bank.delta(clip, time, matches[vertex], 2));
		}
		if (blackAndWhiteMask)
			BleachMaskRuntime.head(source, model, bank, clip, time);
		// Normals are cleared and rebuilt and the bounds recomputed, because the vertices have
		// moved.
		model.setVertexNormalsX(null);
		model.setVertexNormalsY(null);
		model.setVertexNormalsZ(null);
		model.vertexNormals();
		model.resetBounds();
		model.calculateBoundsCylinder();
		return model;
	}

	static Model model(Model model, Player player, int gender) {
		int sequence = player.getRSAnimation();
		int clip;
		int time;
		if (sequence == ATTACK || sequence == SPECIAL) {
			// Attack plays clip 2 and special plays clip 3, with time equal to actionFrameCycle
			// times 20, the same step as the bank's frame interval.
			clip = sequence == SPECIAL ? 3 : 2;
			time = player.getActionFrameCycle() * 20;
		} else {
			// Otherwise clip 1 runs when a non-idle pose is active and clip 0 runs if not; both
			// are driven by wall-clock milliseconds modulo 2,000,000, so the looping clips animate
			// continuously.
			clip = player.getPoseAnimation() >= 0 && player.getPoseAnimation() != player.getIdlePoseAnimation()
					? 1 : 0;
			sequence = -1;
			time = (int) (System.nanoTime() / 1_000_000 % 2_000_000);
		}
		State state = STATES.computeIfAbsent(player, ignored -> new State());
		// A new sequence, or a time that went backwards, means a fresh run, so the voice may play
		// again.
		if (sequence != state.sequence || time < state.time)
			state.shouted = false;
		// The voice fires once the special reaches time 80, and only for the local player.
		if (clip == 3 && !state.shouted && time >= 80) {
			state.shouted = true;
			if (player == SpriteMask.client.getLocalPlayer())
				playVoice();
		}
		state.sequence = sequence;
		state.time = time;
		state.tick = 0;
		Model result = deform(model, gender, clip, time,
				player.appearance.getEquipmentId(KitType.HEAD) == BleachMaskRuntime.MASK);
		// The attack window runs from 210 to 560 and the special window from 260 to 1400. effects
		// can still return null; for example, an attack at 520 is past its trail window and draws
		// nothing.
		if (clip == 2 && time >= 210 && time <= 560 || clip == 3 && time >= 260 && time <= 1_400) {
			Model slashes = effects(gender, clip, time);
			if (slashes != null) {
				// The crescent exists only from time 900, and it is aimed only while the player is
				// interacting with something.
				if (clip == 3 && time >= 900 && player.getInteracting() != null)
					aimCrescent(slashes, time, player.getLocalLocation()
							.distanceTo(player.getInteracting().getLocalLocation()));
				slashes.vertexNormals();
				result = mergeEffects(result, slashes);
			}
		}
		return result;
	}

	/**
	 * Moves the crescent, which effects always appends as the final 26 vertices, from its default
	 * depth to a depth set by the target distance.
	 */
	static void aimCrescent(Model model, int time, int distance) {
		if (time < 900 || model.verticesCount < 26)
			return;
		// Example: time 1200 and distance 1000 give emergence 1 and a clamped distance of 768, so
		// target is -768; base is -(75 + 0.6*550) = -405, and the crescent shifts by -363.
		double emergence = Math.max(0, Math.min(1, (time - 900) / 300d));
		int base = -(int) (75 + Math.min(1, (time - 900) / 500d) * 550);
		int target = -(int) Math.round(75 + emergence
				* (Math.max(96, Math.min(768, distance)) - 75));
		for (int vertex = model.verticesCount - 26; vertex < model.verticesCount; vertex++)
			model.verticesZ[vertex] += target - base;
		model.resetBounds();
		model.calculateBoundsCylinder();
	}

	/**
	 * Combines the body and the effect into a new two-part model and recomputes its bounds.
	 */
	static Model mergeEffects(Model source, Model slashes) {
		Model result = new Model(new Model[] { source, slashes }, 2);
		result.resetBounds();
		result.calculateBoundsCylinder();
		return result;
	}

	/**
	 * Builds an effect mesh from a four-echo ribbon traced by bank vertices 0 and 48 and, from
	 * time 900 of the special, a crescent; it is null when neither window applies.
	 */
	static Model effects(int gender, int clip, int time) {
		Bank bank = BANKS[gender == 1 ? 1 : 0];
		List<int[]> points = new ArrayList<>();
		List<int[]> triangles = new ArrayList<>();
		List<Short> colours = new ArrayList<>();
		if (clip == 2 && time < 500 || clip == 3 && time < 1_000) {
			for (int echo = 0; echo < 4; echo++) {
				// Each echo samples 35 time units earlier, clamped at 0; points are stored per
				// echo as pairs, so echo e uses indices 2e and 2e+1.
				int echoed = Math.max(0, time - echo * 35);
				for (int vertex : new int[] { 0, 48 })
					points.add(new int[] {
							(int) Math.round(bank.rest[vertex * 3]
									+ bank.delta(clip, echoed, vertex, 0)),
							(int) Math.round(bank.rest[vertex * 3 + 1]
									+ bank.delta(clip, echoed, vertex, 1)),
							(int) Math.round(bank.rest[vertex * 3 + 2]
									+ bank.delta(clip, echoed, vertex, 2)) });
			}
			// Three quads join neighbouring echoes, and the quad nearest the current time uses the
			// first colour.
			for (int side = 0; side < 3; side++) {
				int base = side * 2;
				addFace(triangles, colours, base, base + 1, base + 3,
						(short) (side == 0 ? 0x3B3 : 0x278));
				addFace(triangles, colours, base, base + 3, base + 2,
						(short) (side == 0 ? 0x3B3 : 0x278));
			}
		}
		if (clip == 3 && time >= 900) {
			// Depth runs from -75 to -625 over the 500 time units after 900.
			int depth = (int) (-75 - Math.min(1, (time - 900) / 500d) * 550);
			// The arc spans 270 degrees in 12 segments, giving 13 outer and 13 inner points (26 in
			// all), which aimCrescent relies on.
			int segments = 12;
			int begin = points.size();
			for (int step = 0; step <= segments; step++) {
				double angle = -Math.PI * 0.75 + (double) step / segments * Math.PI * 1.5;
				points.add(new int[] {
						(int) (Math.cos(angle) * 22),
						-115 + (int) (Math.sin(angle) * 72),
						depth });
				// The inner edge uses smaller radii and sits 4 units deeper than the outer edge.
				points.add(new int[] {
						(int) (Math.cos(angle) * 9),
						-115 + (int) (Math.sin(angle) * 62),
						depth + 4 });
			}
			for (int step = 0; step < segments; step++) {
				int base = begin + step * 2;
				addFace(triangles, colours, base, base + 1, base + 3, (short) 0x278);
				addFace(triangles, colours, base, base + 3, base + 2, (short) 0x3B3);
			}
		}
		if (points.isEmpty())
			return null;
		Model result = allocate(points.size(), triangles.size());
		for (int i = 0; i < points.size(); i++) {
			result.verticesX[i] = points.get(i)[0];
			result.verticesY[i] = points.get(i)[1];
			result.verticesZ[i] = points.get(i)[2];
		}
		for (int i = 0; i < triangles.size(); i++) {
			int[] triangle = triangles.get(i);
			result.indices1[i] = triangle[0];
			result.indices2[i] = triangle[1];
			result.indices3[i] = triangle[2];
			// Colours are widened to int without sign extension, and every face uses alpha 80.
			result.faceColors1[i] = result.faceColors2[i] = result.faceColors3[i]
					= colours.get(i) & 0xFFFF;
			result.faceAlphas[i] = 80;
		}
		result.resetBounds();
		result.calculateBoundsCylinder();
		return result;
	}

	/**
	 * Creates a bare model with zero-filled arrays sized to the given counts; callers fill in the
	 * coordinates, indices and colours.
	 */
	static Model allocate(int vertices, int faces) {
		Model model = new Model();
		model.isSingleTile = false;
		model.verticesCount = vertices;
		model.indicesCount = faces;
		model.verticesX = new int[vertices];
		model.verticesY = new int[vertices];
		model.verticesZ = new int[vertices];
		model.indices1 = new int[faces];
		model.indices2 = new int[faces];
		model.indices3 = new int[faces];
		model.faceColors1 = new int[faces];
		model.faceColors2 = new int[faces];
		model.faceColors3 = new int[faces];
		model.faceAlphas = new byte[faces];
		return model;
	}

	/**
	 * Adds the triangle in both windings with the same colour so it shows from either side; each
	 * call therefore adds two faces.
	 */
	static void addFace(List<int[]> indices, List<Short> colours, int a, int b, int c, short colour) {
		indices.add(new int[] { a, b, c });
		colours.add(colour);
		indices.add(new int[] { a, c, b });
		colours.add(colour);
	}

	/**
	 * Skips playback when the headless property is set; otherwise the clip is loaded and started
	 * on a daemon thread, so the caller returns without waiting for audio.
	 */
	static void playVoice() {
		if (Boolean.getBoolean("java.awt.headless"))
			return;
		Thread thread = new Thread(() -> {
			try (AudioInputStream stream = AudioSystem.getAudioInputStream(
					RaptureRuntime.class.getResource("/custom-builder/rapture/getsuga.wav"))) {
				Clip clip = AudioSystem.getClip();
				clip.open(stream);
				// The clip is closed when playback stops, which releases its line.
				clip.addLineListener(event -> {
					if (event.getType() == LineEvent.Type.STOP)
						clip.close();
				});
				clip.start();
			} catch (Exception e) {
				System.err.println("Rapture voice unavailable: " + e.getMessage());
			}
		}, "Rapture voice");
		thread.setDaemon(true);
		thread.start();
	}
}
