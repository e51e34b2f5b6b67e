/*
 * Loads one gzip-packed animation bank for a variant of a character mesh and samples its clips
 * into caller buffers. The constructor reads a fixed header, then one triangle list shared by
 * every clip, then fifteen clips whose per-frame vertex positions are delta-coded against the
 * previous frame, and it rejects any value outside the expected ranges. After construction the
 * bank is only read: sample looks up a clip by id, picks the two frames around the requested time
 * and linearly blends positions and face alpha between them.
 */
package mapped;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Topology arrays are indexed by face; vertexA, vertexB and vertexC hold indices below vertices,
 * and colours and luminous come straight from the stream.
 */
final class GokuAnimationBank {
	/**
	 * Frame data for one clip: positions[frame] holds x, y, z per vertex in a flat array of
	 * vertices * 3, still in stored fixed-point units, and alpha[frame] holds one unsigned byte
	 * per face.
	 */
	static final class Clip {
		final int id, durationMs;
		final boolean loop;
		final short[][] positions;
		final byte[][] alpha;
		Clip(int id, int durationMs, boolean loop, int frameCount, int vertices, int faces) {
			this.id = id; this.durationMs = durationMs; this.loop = loop;
			positions = new short[frameCount][vertices * 3]; alpha = new byte[frameCount][faces];
		}
	}
	final int groundId, flightId, vertices, faces, intervalMs, coordinateScale;
	final int[] vertexA, vertexB, vertexC;
	final short[] colours;
	final boolean[] luminous;
	/**
	 * Keyed by clip id; iteration follows the order the clips appear in the stream.
	 */
	final Map<Integer, Clip> clips = new LinkedHashMap<>();

	/**
	 * The stream is closed by try-with-resources whether loading succeeds or throws; a null stream
	 * is reported as a missing file.
	 */
	GokuAnimationBank(InputStream raw, int variant) throws IOException {
		if (raw == null) throw new FileNotFoundException("Missing Goku runtime asset");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
			byte[] magic = new byte[8]; in.readFully(magic);
			if (!"GOKU0001".equals(new String(magic, StandardCharsets.US_ASCII))) throw new IOException("Unsupported NPC runtime version");
			groundId = in.readUnsignedShort(); flightId = in.readUnsignedShort(); vertices = in.readUnsignedShort(); faces = in.readUnsignedShort();
			int clipCount = in.readUnsignedShort(); intervalMs = in.readUnsignedShort(); coordinateScale = in.readUnsignedShort();
			// Header ids must match the variant, e.g. variant 2 requires ground id 15012 and
			// flight id 15022; the interval and scale are fixed at 60 ms and 16.
			if (groundId != 15010 + variant || flightId != 15020 + variant || vertices < 3 || vertices > 12000
					|| faces < 1 || faces > 20000 || clipCount != 15 || intervalMs != 60 || coordinateScale != 16)
				throw new IOException("Invalid Goku runtime header");
			vertexA = new int[faces]; vertexB = new int[faces]; vertexC = new int[faces];
			colours = new short[faces]; luminous = new boolean[faces];
			for (int i = 0; i < faces; i++) {
				vertexA[i] = in.readUnsignedShort(); vertexB[i] = in.readUnsignedShort(); vertexC[i] = in.readUnsignedShort();
				colours[i] = in.readShort(); int lum = in.readUnsignedByte(); luminous[i] = lum == 1;
				// Indices are read unsigned, so only the upper bound needs checking.
				if (vertexA[i] >= vertices || vertexB[i] >= vertices || vertexC[i] >= vertices || lum > 1) throw new IOException("Invalid NPC topology");
			}
			long used = 0;
			for (int c = 0; c < clipCount; c++) {
				int id = in.readUnsignedShort(), duration = in.readUnsignedShort(), frames = in.readUnsignedShort(), loop = in.readUnsignedByte();
				// Clip ids run in order from 32100 + variant * 20, and frames must cover both ends
				// of the clip: a 1200 ms clip at 60 ms per frame needs 21 frames.
				if (id != 32100 + variant * 20 + c || duration < intervalMs || duration > 12000 || duration % intervalMs != 0
						|| frames != duration / intervalMs + 1 || loop > 1) throw new IOException("Invalid NPC clip header");
				// Each frame costs six bytes per vertex plus one alpha byte per face; the running
				// total across clips is capped at 128 MiB before that clip's arrays are allocated.
				used += frames * (vertices * 6L + faces); if (used > 134_217_728L) throw new IOException("NPC runtime exceeds memory budget");
				Clip clip = new Clip(id, duration, loop == 1, frames, vertices, faces);
				for (int frame = 0; frame < frames; frame++) {
					for (int vertex = 0; vertex < vertices * 3; vertex++) {
						// coordinates are stored as deltas against the previous frame
						int value = in.readShort() + (frame == 0 ? 0 : clip.positions[frame - 1][vertex]);
						// The sum is formed in int, so an accumulated coordinate that no longer
						// fits a short is caught instead of wrapping.
						if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) throw new IOException("NPC coordinate delta overflow");
						clip.positions[frame][vertex] = (short) value;
					}
					in.readFully(clip.alpha[frame]);
				}
				clips.put(id, clip);
			}
			// A byte after the last clip means the stream does not match the header counts.
			if (in.read() != -1) throw new IOException("Unexpected trailing NPC animation data");
		}
	}

	/**
	 * Fills x, y, z with interpolated vertex positions converted to model units and alpha with
	 * interpolated face alpha; the arrays must be sized exactly to vertices and faces.
	 */
	void sample(int clipId, int elapsed, int[] x, int[] y, int[] z, byte[] alpha) {
		Clip clip = clips.get(clipId);
		if (clip == null) throw new IllegalArgumentException("Unknown runtime sequence " + clipId);
		if (elapsed < 0 || x.length != vertices || y.length != vertices || z.length != vertices || alpha.length != faces)
			throw new IllegalArgumentException("Invalid runtime sample buffers/time");
		// Looping clips wrap, so 1250 ms into a 1200 ms clip becomes 50 ms; non-looping clips hold
		// on the final frame once elapsed passes the duration.
		int timeMs = clip.loop ? elapsed % clip.durationMs : Math.min(elapsed, clip.durationMs);
		// At the end time of a non-looping clip, frame is already the last index and next is
		// clamped to it, so t is zero and no frame past the array is read.
		int frame = timeMs / intervalMs, next = Math.min(frame + 1, clip.positions.length - 1);
		// t is the fraction of the way to the next frame, e.g. 50 ms gives 50 / 60 ≈ 0.83.
		double t = (timeMs % intervalMs) / (double) intervalMs; short[] a = clip.positions[frame], b = clip.positions[next];
		for (int vertex = 0; vertex < vertices; vertex++) {
			// Dividing by coordinateScale turns the stored sixteenths into whole units after
			// blending, so rounding happens once.
			x[vertex] = (int) Math.round((a[vertex * 3] + (b[vertex * 3] - a[vertex * 3]) * t) / coordinateScale);
			y[vertex] = (int) Math.round((a[vertex * 3 + 1] + (b[vertex * 3 + 1] - a[vertex * 3 + 1]) * t) / coordinateScale);
			z[vertex] = (int) Math.round((a[vertex * 3 + 2] + (b[vertex * 3 + 2] - a[vertex * 3 + 2]) * t) / coordinateScale);
		}
		// Alpha is blended as unsigned 0 to 255 and rounded back into a byte.
		for (int face = 0; face < faces; face++)
			alpha[face] = (byte) Math.round((clip.alpha[frame][face] & 0xff) * (1 - t) + (clip.alpha[next][face] & 0xff) * t);
	}
}
