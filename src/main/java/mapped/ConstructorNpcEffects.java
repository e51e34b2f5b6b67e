/*
 * Builds small procedural models for effect ids 32001 to 32008: a weapon mesh read from a bundled
 * JSON resource, a beam, volley projectiles, warning and arrival rings, and an impact burst.
 * install fills the static mesh, socket and tip-distance fields once, and it must have run before
 * model builds the weapon or socket is read. model picks shapes by effect id and elapsed time and
 * emits them through Builder. It then converts the result to model data, passes per-face lighting
 * flags to AuthoredNpcRuntime.light and optionally rotates the result.
 */
package mapped;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ConstructorNpcEffects {
    /**
     * Effect ids; owns relies on them forming the contiguous range from BEAM to FIRE_VOLLEY.
     */
    static final int BEAM = 32001, BIDENT = 32002, IMPACT = 32003, HOLY_WARNING = 32004, FIRE_WARNING = 32005,
            ARRIVAL = 32006, HOLY_VOLLEY = 32007, FIRE_VOLLEY = 32008;
    /**
     * Weapon mesh from the resource. Each vertex is x, y, z, and each face is three vertex indices
     * followed by a colour.
     */
    private static int[][] weaponVertices, weaponFaces;
    /**
     * Three-element offsets, each component finite and at most 600 in magnitude.
     */
    private static double[] beamSocket, weaponSocket;
    /**
     * Read from the resource and checked to lie between 10 and 400.
     */
    static double weaponTipDistance;

    /**
     * The bident effect uses the weapon socket; every other id, including ids that owns rejects,
     * gets the beam socket.
     */
    static double[] socket(int effectId) { return effectId == BIDENT ? weaponSocket : beamSocket; }
    static boolean owns(int effectId) { return effectId >= BEAM && effectId <= FIRE_VOLLEY; }

    static void install() {
        // A non-null weapon mesh means a load already happened, so repeat calls return at once.
        if (weaponVertices != null) return;
        try (InputStream input = ConstructorNpcEffects.class.getResourceAsStream("/custom-builder/seraphix-effects.json")) {
            if (input == null) throw new IOException("Missing Seraphix world effects");
            JsonObject root = new JsonParser().parse(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("version").getAsInt() != 1) throw new IOException("Unsupported Seraphix effects");
            beamSocket = new Gson().fromJson(root.getAsJsonObject("sockets").get("beam"), double[].class);
            weaponSocket = new Gson().fromJson(root.getAsJsonObject("sockets").get("bident"), double[].class);
            // Both sockets go through the same length and range checks.
            for (double[] socket : new double[][]{beamSocket, weaponSocket}) {
                if (socket.length != 3) throw new IOException("Invalid effect socket");
                for (double value : socket) if (!Double.isFinite(value) || Math.abs(value) > 600) throw new IOException("Invalid effect socket");
            }
            JsonObject bident = root.getAsJsonObject("bident");
            JsonArray vertices = bident.getAsJsonArray("vertices"), faces = bident.getAsJsonArray("faces");
            weaponTipDistance = bident.get("tipDistance").getAsDouble();
            if (!Double.isFinite(weaponTipDistance) || weaponTipDistance < 10 || weaponTipDistance > 400)
                throw new IOException("Invalid weapon tip");
            // Caps the mesh at 5000 vertices and 10000 faces and requires at least 3 vertices.
            if (vertices.size() > 5000 || faces.size() > 10000 || vertices.size() < 3)
                throw new IOException("Invalid effect budget");
            weaponVertices = new int[vertices.size()][3]; weaponFaces = new int[faces.size()][4];
            for (int vertex = 0; vertex < vertices.size(); vertex++) {
                for (int axis = 0; axis < 3; axis++) {
                    double value = vertices.get(vertex).getAsJsonArray().get(axis).getAsDouble();
                    if (!Double.isFinite(value) || Math.abs(value) > 1000) throw new IOException("Invalid effect coordinate");
                    // Coordinates are rounded to whole units after the range check.
                    weaponVertices[vertex][axis] = (int) Math.round(value);
                }
            }
            for (int face = 0; face < faces.size(); face++) {
                JsonObject source = faces.get(face).getAsJsonObject();
                for (int corner = 0; corner < 3; corner++) {
                    int index = source.getAsJsonArray("indices").get(corner).getAsInt();
                    if (index < 0 || index >= vertices.size()) throw new IOException("Invalid effect triangle");
                    weaponFaces[face][corner] = index;
                }
                // The fourth slot holds the face colour, which model passes unchanged to
                // Builder.face.
                weaponFaces[face][3] = source.get("colour").getAsInt();
            }
        } catch (IOException | RuntimeException exception) {
            // I/O errors and parse errors, such as a missing key or a wrong JSON type, all surface
            // as one unchecked failure that wraps the cause.
            throw new IllegalStateException("Cannot load Seraphix world effects", exception);
        }
    }

    static Model model(int effectId, int elapsedMs, double beamLength, int drawAngle) {
        // Negative elapsed time is treated as zero, and t is in seconds.
        Builder builder = new Builder(); double t = Math.max(0, elapsedMs) / 1000.0;
        if (effectId == BIDENT) {
            for (int[] vertex : weaponVertices) builder.vertex(vertex[0], vertex[1], vertex[2]);
            for (int[] face : weaponFaces) builder.face(face[0], face[1], face[2], face[3], 0);
            // Six rune shards alternate between x = -19 and x = 19 and step 5 units further along
            // negative z from -151. Their length oscillates between 4 and 12 over time.
            for (int rune = 0; rune < 6; rune++) builder.shard(rune % 2 == 0 ? -19 : 19, -2, -151 - rune * 5,
                    3, 8 + 4 * Math.sin(t * 13 + rune), hsl(6, 7, 78), 45);
        } else if (effectId == BEAM) {
            // Beam length is clamped to 8..1800. The thin core gets alpha 0 and the wider sheath
            // alpha 160.
            double length = Math.max(8, Math.min(1800, beamLength));
            builder.tube(0, 0, 0, 0, 0, length, 3, hsl(32, 2, 115), 0);
            builder.tube(0, 0, 0, 0, 0, length, 8, hsl(34, 6, 87), 160);
        } else if (effectId == HOLY_VOLLEY || effectId == FIRE_VOLLEY) {
            // Fire volleys use hue 4 and holy volleys hue 32. Each volley is a large bright shard
            // plus a smaller one offset 18 along z.
            int hue = effectId == FIRE_VOLLEY ? 4 : 32; builder.shard(0, 0, 0, 9, 24, hsl(hue, 6, 95), 0);
            builder.shard(0, 0, 18, 5, 18, hsl(hue, 5, 80), 130);
        } else if (effectId == HOLY_WARNING || effectId == FIRE_WARNING || effectId == ARRIVAL) {
            int colour = effectId == FIRE_WARNING ? hsl(4, 7, 65) : hsl(33, 6, 98);
            // Arrival rings grow from radius 42 to 112 over the first 0.6 s and fade in to alpha
            // 255 by 1.2 s. Warning rings pulse between radius 46 and 52 at a fixed alpha of 60.
            double radius = effectId == ARRIVAL ? 42 + Math.min(1, t / 0.6) * 70 : 49 + 3 * Math.sin(t * 8);
            int alpha = effectId == ARRIVAL ? (int) Math.min(255, t / 1.2 * 255) : 60;
            // Ring of 20 tube segments.
            for (int i = 0; i < 20; i++) {
                // Steps of pi/10 close the full circle in 20 segments; segment i joins the points
                // at angles a and b at height -4.
                double a = i * Math.PI / 10, b = (i + 1) * Math.PI / 10;
                builder.tube(Math.cos(a) * radius, -4, Math.sin(a) * radius, Math.cos(b) * radius, -4,
                        Math.sin(b) * radius, 2, colour, alpha);
            }
            if (effectId != ARRIVAL) {
                // Warnings add four marker shards at radius 32, one per quarter turn.
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2;
                    builder.shard(Math.cos(a) * 32, -5, Math.sin(a) * 32, 4, 8, colour, 70);
                }
            }
        } else if (effectId == IMPACT) {
            // Shards move outward from radius 12 to 82 during the first 0.6 s. Their alpha rises
            // from 0 at 0.2 s to 255 at 0.9 s.
            double progress = Math.min(1, t / 0.6), fade = Math.max(0, (t - 0.2) / 0.7);
            // 18 shards at 20 degree steps alternate between hues 6 and 32.
            for (int i = 0; i < 18; i++) {
                double angle = i * Math.PI / 9;
                builder.shard(Math.cos(angle) * (12 + 70 * progress), -20 - Math.sin(i * 2.3) * 35 * progress,
                        Math.sin(angle) * (12 + 70 * progress), 3, 8, hsl(i % 2 == 0 ? 6 : 32, 6, 95), (int)
                        Math.min(255, fade * 255));
            }
        } else throw new IllegalArgumentException("Unknown NPC effect " + effectId);
        ModelData data = builder.build();
        boolean[] lit = new boolean[data.faceCount];
        // The flags passed to light are all true, except for the bident, whose flags all stay
        // false.
        if (effectId != BIDENT) Arrays.fill(lit, true);
        Model model = AuthoredNpcRuntime.light(data, lit);
        // A zero angle skips the rotation.
        if (drawAngle != 0) model.rotateZ_base(drawAngle);
        return model;
    }

    // Packs hue, saturation and lightness into a single colour value.
    private static int hsl(int hue, int saturation, int lightness) { return hue << 10 | saturation << 7 | lightness; }

    /**
     * Collects vertices and faces as int arrays in insertion order. vertex returns the new
     * vertex's index, and later face calls refer to it by that index.
     */
    static final class Builder {
        final List<int[]> vertices = new ArrayList<>(), faces = new ArrayList<>();
        int vertex(double x, double y, double z) {
            vertices.add(new int[]{(int) Math.round(x), (int) Math.round(y), (int) Math.round(z)});
            return vertices.size() - 1;
        }
        void face(int a, int b, int c, int colour, int alpha) { faces.add(new int[]{a, b, c, colour, alpha}); }
        // Four-faced crystal around the given centre.
        void shard(double x, double y, double z, double width, double length, int colour, int alpha) {
            // Left and right sit at plus and minus width on x. Back and front are offset by plus
            // and minus length on y and by opposite width on z, which gives a tetrahedron.
            int left = vertex(x - width, y, z), right = vertex(x + width, y, z), back = vertex(x, y - length, z + width),
                    front = vertex(x, y + length, z - width);
            face(left, right, back, colour, alpha); face(left, front, right, colour, alpha);
            face(right, front, back, colour, alpha); face(back, front, left, colour, alpha);
        }
        // Eight-sided open tube between two points.
        void tube(double x0, double y0, double z0, double x1, double y1, double z1, double radius, int colour, int alpha) {
            double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0, length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A segment shorter than 0.01 adds nothing.
            if (length < .01) return;
            dx /= length; dy /= length; dz /= length;
            // p is a horizontal vector perpendicular to the direction, falling back to the x axis
            // when the direction is nearly vertical. u is the cross product of the direction and
            // p, so p and u span the circle around the axis. For the beam (direction +z), p = (-1,
            // 0, 0) and u = (0, -1, 0).
            double px = -dz, py = 0, pz = dx, right = Math.hypot(px, pz); if (right < .01) { px = 1; pz = 0; right = 1; }
            px /= right; pz /= right; double ux = dy * pz - dz * py, uy = dz * px - dx * pz, uz = dx * py - dy * px;
            // Indices are offset by the current vertex count, so faces reference this tube's own
            // rings: 0..7 at the start point and 8..15 at the end point.
            int start = vertices.size();
            for (int ring = 0; ring < 2; ring++) for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4, sideways = Math.cos(angle) * radius, upward = Math.sin(angle) * radius;
                vertex((ring == 0 ? x0 : x1) + px * sideways + ux * upward,
                        (ring == 0 ? y0 : y1) + py * sideways + uy * upward,
                        (ring == 0 ? z0 : z1) + pz * sideways + uz * upward);
            }
            for (int i = 0; i < 8; i++) {
                int next = (i + 1) % 8;
                // Each side quad between the rings is split into two triangles, giving 16 faces.
                face(start + i, start + next, start + next + 8, colour, alpha);
                face(start + i, start + next + 8, start + i + 8, colour, alpha);
            }
        }
        ModelData build() {
            ModelData data = new ModelData(); data.verticesCount = vertices.size(); data.faceCount = faces.size();
            data.verticesX = new int[data.verticesCount]; data.verticesY = new int[data.verticesCount];
            data.verticesZ = new int[data.verticesCount]; data.indices1 = new int[data.faceCount];
            data.indices2 = new int[data.faceCount]; data.indices3 = new int[data.faceCount];
            data.faceColors = new short[data.faceCount]; data.faceAlphas = new byte[data.faceCount];
            data.faceRenderTypes = new byte[data.faceCount];
            for (int i = 0; i < data.verticesCount; i++) {
                int[] vertex = vertices.get(i); data.verticesX[i] = vertex[0]; data.verticesY[i] = vertex[1]; data.verticesZ[i] = vertex[2];
            }
            for (int i = 0; i < data.faceCount; i++) {
                int[] value = faces.get(i); data.indices1[i] = value[0]; data.indices2[i] = value[1]; data.indices3[i] = value[2];
                // Face colour is narrowed to a short. An alpha of 254 is stored as 253, and an
                // alpha of 255 also sets render type 2.
                data.faceColors[i] = (short) value[3]; data.faceAlphas[i] = (byte) (value[4] == 254 ? 253 : value[4]);
                if (value[4] == 255) data.faceRenderTypes[i] = 2;
            }
            return data;
        }
    }
}
