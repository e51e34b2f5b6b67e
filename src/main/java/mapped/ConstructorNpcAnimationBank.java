/*
 * Loads a gzip-compressed binary bundle holding one NPC mesh and its animation clips, then samples
 * any clip at a given time into buffers the caller supplies. The constructor reads a fixed header,
 * then one record per triangle, then each clip's frames in order. It rejects any value outside
 * fixed ranges and any trailing bytes, so a constructed bank always holds 13 clips with ids 32000
 * to 32012. sample only reads this state and interpolates linearly between the two stored frames
 * around the requested time.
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

final class ConstructorNpcAnimationBank {
    /**
     * Header values. The constructor only accepts ground 15000, flight 15001, a 40 ms frame
     * interval and a coordinate scale of 16, with 3 to 12000 vertices and 1 to 20000 faces.
     */
    final int groundId, flightId, vertices, faces, intervalMs, coordinateScale;
    /**
     * Per-face vertex indices, each checked to be below vertices.
     */
    final int[] triangleFirst, triangleSecond, triangleThird;
    final short[] colours;
    /**
     * True where the face's flag byte was 1; a flag above 1 rejects the file.
     */
    final boolean[] luminous;
    /**
     * Keyed by clip id, in file order.
     */
    final Map<Integer, Clip> clips = new LinkedHashMap<>();

    /**
     * One clip's frames, both arrays indexed by frame: positions holds x, y, z per vertex as
     * absolute scaled coordinates, and alpha holds one unsigned byte per face.
     */
    static final class Clip {
        final int id, durationMs;
        final boolean loop;
        final short[][] positions;
        final byte[][] alpha;
        Clip(int id, int durationMs, boolean loop, int frames, int vertices, int faces) {
            this.id = id; this.durationMs = durationMs; this.loop = loop;
            positions = new short[frames][vertices * 3]; alpha = new byte[frames][faces];
        }
    }

    ConstructorNpcAnimationBank(InputStream input) throws IOException {
        if (input == null) throw new FileNotFoundException("Missing Seraphix runtime asset");
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            byte[] magic = new byte[8]; data.readFully(magic);
            // The first 8 bytes must be exactly this ASCII tag, otherwise the format is refused
            // before anything else is read.
            if (!"CBNPC002".equals(new String(magic, StandardCharsets.US_ASCII))) throw new IOException("Unsupported NPC runtime version");
            groundId = data.readUnsignedShort(); flightId = data.readUnsignedShort(); vertices = data.readUnsignedShort();
            faces = data.readUnsignedShort(); int count = data.readUnsignedShort(); intervalMs = data.readUnsignedShort();
            coordinateScale = data.readUnsignedShort();
            if (groundId != 15000 || flightId != 15001 || vertices < 3 || vertices > 12000 || faces < 1 || faces > 20000
                    || count != 13 || intervalMs != 40 || coordinateScale != 16) throw new IOException("Invalid Seraphix runtime header");
            triangleFirst = new int[faces]; triangleSecond = new int[faces]; triangleThird = new int[faces];
            colours = new short[faces]; luminous = new boolean[faces];
            for (int face = 0; face < faces; face++) {
                triangleFirst[face] = data.readUnsignedShort(); triangleSecond[face] = data.readUnsignedShort();
                triangleThird[face] = data.readUnsignedShort(); colours[face] = data.readShort();
                int flag = data.readUnsignedByte(); luminous[face] = flag == 1;
                if (triangleFirst[face] >= vertices || triangleSecond[face] >= vertices || triangleThird[face] >= vertices || flag > 1)
                    throw new IOException("Invalid NPC topology");
            }
            long budget = 0;
            for (int clip = 0; clip < count; clip++) {
                int id = data.readUnsignedShort(), duration = data.readUnsignedShort(), frames = data.readUnsignedShort(),
                        loop = data.readUnsignedByte();
                // The frame count must equal the duration in whole intervals plus one closing
                // frame, so a 400 ms clip at 40 ms has 400/40 + 1 = 11 frames.
                if (id != 32000 + clip || duration < 40 || duration > 12000 || duration % intervalMs != 0
                        || frames != duration / intervalMs + 1 || loop > 1) throw new IOException("Invalid NPC clip header");
                // Each frame costs 6 bytes per vertex (three shorts) plus 1 alpha byte per face.
                // The running total across clips is capped at 128 MiB before this clip's arrays
                // are allocated.
                budget += frames * ((long) vertices * 6 + faces);
                if (budget > 128L * 1024 * 1024) throw new IOException("NPC runtime exceeds memory budget");
                Clip value = new Clip(id, duration, loop == 1, frames, vertices, faces);
                for (int frame = 0; frame < frames; frame++) {
                    // Coordinates are stored as deltas from the previous frame.
                    for (int coordinate = 0; coordinate < vertices * 3; coordinate++) {
                        // Frame 0 is absolute, and later frames add the stored delta to the
                        // previous frame's value, so frames must be decoded in order. The sum is
                        // kept in an int so that a result outside the short range is caught
                        // instead of wrapping.
                        int absolute = data.readShort() + (frame == 0 ? 0 : value.positions[frame - 1][coordinate]);
                        if (absolute < Short.MIN_VALUE || absolute > Short.MAX_VALUE) throw new IOException("NPC coordinate delta overflow");
                        value.positions[frame][coordinate] = (short) absolute;
                    }
                    data.readFully(value.alpha[frame]);
                }
                clips.put(id, value);
            }
            // Any byte after the last clip makes the file invalid.
            if (data.read() != -1) throw new IOException("Unexpected trailing NPC animation data");
        }
    }

    /**
     * Fills x, y and z with vertex positions and alpha with face alphas for the clip at elapsed
     * milliseconds. The buffers must be exactly vertices and faces long.
     */
    void sample(int clipId, int elapsed, int[] x, int[] y, int[] z, byte[] alpha) {
        Clip clip = clips.get(clipId);
        if (clip == null) throw new IllegalArgumentException("Unknown runtime sequence " + clipId);
        if (elapsed < 0 || x.length != vertices || y.length != vertices || z.length != vertices || alpha.length != faces)
            throw new IllegalArgumentException("Invalid runtime sample buffers/time");
        // Looping clips wrap and others hold on the last frame. For a 400 ms looping clip, elapsed
        // 450 becomes 50. A non-looping clip at 450 stays at 400, giving first = 10 and second
        // clamped to 10.
        int clamped = clip.loop ? elapsed % clip.durationMs : Math.min(elapsed, clip.durationMs);
        int first = clamped / intervalMs, second = Math.min(first + 1, clip.positions.length - 1);
        // t is the fraction of the way between the two frames, so 50 ms gives 10/40 = 0.25.
        double t = (clamped % intervalMs) / (double) intervalMs;
        short[] a = clip.positions[first], b = clip.positions[second];
        for (int v = 0; v < vertices; v++) {
            // Interpolated stored values are divided by coordinateScale and rounded, so a stored
            // 160 yields 10.
            x[v] = (int) Math.round((a[v * 3] + (b[v * 3] - a[v * 3]) * t) / coordinateScale);
            y[v] = (int) Math.round((a[v * 3 + 1] + (b[v * 3 + 1] - a[v * 3 + 1]) * t) / coordinateScale);
            z[v] = (int) Math.round((a[v * 3 + 2] + (b[v * 3 + 2] - a[v * 3 + 2]) * t) / coordinateScale);
        }
        // Alpha bytes are read as unsigned via & 255 before blending.
        for (int f = 0; f < faces; f++) alpha[f] = (byte) Math.round((clip.alpha[first][f] & 255) * (1 - t) + (clip.alpha[second][f] & 255) * t);
    }
}
