/*
 * Loads per-item material, aura, effect, physics-chain and keyframe data from a bundled JSON
 * resource once, when the class is initialised, and applies it to models. Item ids map to
 * RuntimeItem records in ITEMS, and slot values passed in are item id plus 512. aura builds a
 * separate overlay of small particle meshes and merges it with the body. applyEquippedMaterials
 * recolours matching faces and then bends physics-chain faces in place, and applyPose moves
 * vertex-label groups by a keyframed pose. Every call reads System.nanoTime, so calling again on a
 * new model advances the animation.
 */
package mapped;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state apart from ITEMS and the start time cached in each AnimationProject; every member
 * is static and the constructor is private.
 */
public final class EquipmentMaterials {
    /**
     * Classpath location of the JSON data; load reads it once from the ITEMS initialiser.
     */
    private static final String RESOURCE = "/rsps-item-constructor/runtime-items.json";
    /**
     * Order in which applyPose transforms parts: root first, then torso, arms and hands, then legs
     * and feet. Because GroupMap.descendants includes child parts, a hand label is moved by root,
     * torso, its arm and then its own transform, in that order.
     */
    private static final String[] PART_ORDER = {
        "root", "torso", "head", "leftArm", "rightArm", "leftHand", "rightHand", "leftLeg", "rightLeg", "leftFoot", "rightFoot"
    };
    /**
     * Keyed by item id, not slot value. When loading fails it is empty, so every lookup returns
     * null and each public method takes its no-op path.
     */
    private static final Map<Integer, RuntimeItem> ITEMS = load();

    private EquipmentMaterials() {
    }

    /**
     * Takes a raw item id, whereas aura and applyEquippedMaterials take slot values offset by 512.
     */
    public static boolean owns(int itemId) {
        return ITEMS.containsKey(itemId);
    }

    /**
     * Collects motes from every aura layer and ambient effect stage of the equipped items into
     * shared vertex and face lists, then builds one overlay model and merges it with body. Returns
     * body itself when nothing was generated or the merge would be too large, so callers must use
     * the return value.
     */
    public static Model aura(Model body, int[] occupiedSlots) {
        List<int[]> vertices = new ArrayList<>();
        List<int[]> faces = new ArrayList<>();
        // Seeds of aura components already drawn; a later component with the same seed, on this or
        // another item, is skipped.
        Set<Integer> seen = new HashSet<>();
        // Seconds from System.nanoTime, whose origin is arbitrary; only its steady growth between
        // calls drives the motion.
        double timeSeconds = System.nanoTime() / 1_000_000_000.0;
        for (int slot : occupiedSlots) {
            // Equipped item slots are stored as item id + 512.
            RuntimeItem item = ITEMS.get(slot - 512);
            // Slots with no runtime entry contribute nothing.
            if (item == null) {
                continue;
            }
            if (item.appearance != null && item.appearance.layers != null) {
                for (Layer layer : item.appearance.layers) {
                    // Only visible layers of kind "aura" that have components are drawn here;
                    // texture layers are handled by applyAnimatedMaterials.
                    if (layer == null || !layer.visible || !"aura".equals(layer.kind) || layer.aura == null || layer.aura.components == null) {
                        continue;
                    }
                    for (AuraComponent component : layer.aura.components) {
                        if (component == null || !component.enabled || !seen.add(component.seed)) {
                            continue;
                        }
                        // Particle count is count / 3 clamped to 1..12: the default count of 12
                        // gives 4, a count of 2 gives 1 and 40 gives 12.
                        int particles = Math.max(1, Math.min(12, component.count / 3));
                        // Rising motes move by up to 40 units along the negated Y axis as
                        // phaseOffset grows, through the y term below; other motes keep a fixed
                        // height.
                        boolean ascending = "rise".equals(component.motion) || "flame".equals(component.primitive);
                        for (int particle = 0; particle < particles; particle++) {
                            // Each particle's progress through its cycle: time scaled by speed
                            // (floored at 0.05), plus an equal share per particle so particles are
                            // staggered, plus a seed offset, wrapped with % 1.0. It drives both
                            // the rise and the fade below.
                            double phaseOffset = (timeSeconds * Math.max(0.05, component.speed) * 0.55 + particle / (double) particles + component.seed * 0.001) % 1.0;
                            // The orbit angle grows with time and speed. phase adds a fraction of
                            // a turn (0.25 adds a quarter turn), and each particle gets a further
                            // fixed angular step so the particles spread around the orbit.
                            double angle = timeSeconds * Math.max(0.05, component.speed) * 4.0 + component.phase * Math.PI * 2.0 + particle * 2.399963 + component.seed;
                            // Pulse motion scales the radius between 0.64 and 1.0; every other
                            // motion keeps 1.0.
                            double pulse = "pulse".equals(component.motion) ? 0.82 + Math.sin(timeSeconds * component.speed * 4.0) * 0.18 : 1.0;
                            // Circular orbit of radius 34 * radiusX around the Y axis in the X-Z
                            // plane, shifted along X by offsetX * 28.
                            double x = Math.cos(angle) * 34.0 * component.radiusX * pulse + component.offsetX * 28.0;
                            double z = Math.sin(angle) * 34.0 * component.radiusX * pulse;
                            // Height is half the model height (capped at 240, so at most 120),
                            // plus a sine bob scaled by radiusY, offsetY * 45 and the rise term,
                            // floored at 8 and then negated. For example a height of 200 with no
                            // offsets and a sine of 0 gives y = -100.
                            double y = -Math.max(8.0, Math.min(240, body.getModelHeight()) / 2 + Math.sin(angle) * 34.0 * component.radiusY + component.offsetY * 45.0 + (ascending ? phaseOffset * 40.0 : 0.0));
                            // Mote size is size * (0.7 + intensity), floored at 0.35 and doubled,
                            // so defaults give 3.4. The alpha value is 255 * (1 - strength * (1 -
                            // phaseOffset)), with strength = opacity * intensity clamped to
                            // 0.04..0.92. With defaults it is 20 at phaseOffset 0 and 137 at 0.5,
                            // rising as the cycle completes. Here primaryColour is already a
                            // packed value.
                            mote(vertices, faces, x, y, z, Math.max(0.35, component.size * (0.7 + component.intensity)) * 2.0, component.primaryColour,
                                (int) (255.0 * (1.0 - Math.max(0.04, Math.min(0.92, layer.opacity * component.intensity)) * (1.0 - phaseOffset))));
                        }
                    }
                }
            }
            if (item.effects != null && item.effects.stages != null) {
                for (EffectStage stage : item.effects.stages) {
                    // Only stages with the "ambient" trigger are shown; no other trigger is read
                    // anywhere in this class.
                    if (stage == null || !"ambient".equals(stage.trigger) || stage.components == null) {
                        continue;
                    }
                    for (EffectComponent component : stage.components) {
                        if (component == null || !component.enabled) {
                            continue;
                        }
                        // spawnRate / 4 clamped to 1..12: the default rate of 1 gives a single
                        // particle, and rates of 48 and above give 12.
                        int particles = Math.max(1, Math.min(12, component.spawnRate / 4));
                        for (int particle = 0; particle < particles; particle++) {
                            // The cycle position advances once per lifetimeMs (floored at 160 ms),
                            // is staggered by particle and seed, and is wrapped with % 1.0.
                            double phaseOffset = (timeSeconds * 1000.0 / Math.max(160, component.lifetimeMs) + particle / (double) particles + component.seed * 0.001) % 1.0;
                            // Fixed angular speed of 0.70 radians per second, independent of the
                            // component; seed and particle index spread the particles around the
                            // ring.
                            double angle = timeSeconds * 0.70 + component.seed * 0.017 + particle * 2.399963;
                            // Ring of radius 26 * spread (spread floored at 0.05), centred on the
                            // component offset scaled by 30.
                            double x = component.offset.x * 30.0 + Math.cos(angle) * 26.0 * Math.max(0.05, component.spread);
                            double z = component.offset.z * 30.0 + Math.sin(angle) * 26.0 * Math.max(0.05, component.spread);
                            // Same height base as auras, with offset.y scaled by 48; only
                            // "particleEmitter" components rise with phaseOffset, by up to 36
                            // units.
                            double y = -Math.max(8.0, Math.min(240, body.getModelHeight()) / 2 + component.offset.y * 48.0
                                + ("particleEmitter".equals(component.kind) ? phaseOffset * 36.0 : 0.0));
                            // The hex colour string goes through hexHsl to reach the packed
                            // format. Opacity is clamped to 0.04..0.95 and fades with phaseOffset
                            // by the same formula as auras.
                            mote(vertices, faces, x, y, z, Math.max(0.35, component.scale) * 2.0, hexHsl(component.primaryColour),
                                (int) (255.0 * (1.0 - Math.max(0.04, Math.min(0.95, component.opacity)) * (1.0 - phaseOffset))));
                        }
                    }
                }
            }
        }
        // With no motes, the body comes back untouched and nothing is allocated.
        if (faces.isEmpty()) {
            return body;
        }
        // Fresh model sized exactly for the collected vertices and faces; the loops below copy
        // them in by index.
        Model overlay = RaptureRuntime.allocate(vertices.size(), faces.size());
        for (int i = 0; i < vertices.size(); i++) {
            int[] vertex = vertices.get(i);
            overlay.verticesX[i] = vertex[0];
            overlay.verticesY[i] = vertex[1];
            overlay.verticesZ[i] = vertex[2];
        }
        for (int i = 0; i < faces.size(); i++) {
            int[] face = faces.get(i);
            overlay.indices1[i] = face[0];
            overlay.indices2[i] = face[1];
            overlay.indices3[i] = face[2];
            // All three corner colours get the same value, so each mote face has a single colour;
            // the alpha fits a byte because mote clamps it to 0..253.
            overlay.faceColors1[i] = overlay.faceColors2[i] = overlay.faceColors3[i] = face[3];
            overlay.faceAlphas[i] = (byte) face[4];
        }
        // Skip merging when the combined model would exceed the vertex/face budget.
        if (body.verticesCount + overlay.verticesCount > 19_500 || body.indicesCount + overlay.indicesCount > 19_500) {
            return body;
        }
        Model merged = new Model(new Model[] {body, overlay}, 2);
        // isSingleTile is copied explicitly from body onto the combined model.
        merged.isSingleTile = body.isSingleTile;
        merged.resetBounds();
        merged.calculateBoundsCylinder();
        return merged;
    }

    // Adds a small four-vertex, four-face particle at the given position.
    private static void mote(List<int[]> vertices, List<int[]> faces, double x, double y, double z, double size, int hsl, int alpha) {
        // Face indices are stored as offsets from start, the first of the four new vertices, so
        // motes from earlier calls keep their own index ranges. Coordinates are truncated to ints.
        int start = vertices.size();
        vertices.add(new int[] {(int) (x - size), (int) y, (int) z});
        vertices.add(new int[] {(int) (x + size), (int) y, (int) z});
        vertices.add(new int[] {(int) x, (int) (y - size * 2.0), (int) (z + size)});
        vertices.add(new int[] {(int) x, (int) (y + size * 2.0), (int) (z - size)});
        // Four triangles over the four vertices close the shape; the colour keeps its low 16 bits
        // and alpha is clamped to 0..253.
        for (int[] face : new int[][] {{0, 1, 2}, {0, 3, 1}, {1, 3, 2}, {2, 3, 0}}) {
            faces.add(new int[] {start + face[0], start + face[1], start + face[2], hsl & 0xffff, Math.min(253, Math.max(0, alpha))});
        }
    }

    /**
     * Converts a "#rrggbb" string to packed HSL: hue in 6 bits from bit 10, saturation in 3 bits
     * from bit 7 and lightness in 7 bits clamped to 2..126. For "#ff0000" the lightness is 0.5,
     * the saturation 1 and the hue 0, giving (7 << 7) | 63 = 959. A null or unparsable string
     * throws inside the try and yields the fixed fallback value.
     */
    private static int hexHsl(String hex) {
        try {
            int rgb = Integer.parseInt(hex.replace("#", ""), 16);
            double r = ((rgb >> 16) & 0xff) / 255.0, g = ((rgb >> 8) & 0xff) / 255.0, b = (rgb & 0xff) / 255.0;
            double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            double lightness = (max + min) / 2.0, saturation = 0.0, hue = 0.0;
            if (max != min) {
                double delta = max - min;
                saturation = lightness > 0.5 ? delta / (2.0 - max - min) : delta / (max + min);
                // The channel holding the maximum picks the base sector (0, 2 or 4), and 6 is
                // added when g < b so a red-sector hue stays non-negative; dividing by 6 maps the
                // hue to 0..1.
                hue = max == r ? (g - b) / delta + (g < b ? 6 : 0) : max == g ? (b - r) / delta + 2 : (r - g) / delta + 4;
                hue /= 6.0;
            }
            return ((int) (hue * 63.0) << 10) | ((int) (saturation * 7.0) << 7) | Math.max(2, Math.min(126, (int) (lightness * 127.0)));
        } catch (Exception exception) {
            return 0x0fc9;
        }
    }

    /**
     * True only for items with keyframes and no native sequence id above zero, the same conditions
     * applyPose checks apart from durationMs.
     */
    public static boolean hasAnimation(int itemId) {
        RuntimeItem item = ITEMS.get(itemId);
        return item != null && item.animation != null && item.animation.keyframes != null && !item.animation.keyframes.isEmpty()
            && item.animation.nativeSequenceItemId <= 0;
    }

    /**
     * True when animatedLayers finds at least one visible, animated texture layer with a material
     * list.
     */
    public static boolean hasAnimatedMaterials(int itemId) {
        RuntimeItem item = ITEMS.get(itemId);
        return item != null && !animatedLayers(item).isEmpty();
    }

    /**
     * Returns base unchanged when there is nothing to animate. Otherwise returns a new model built
     * from base, with its own cloned face colour arrays, so recolouring writes into those copies
     * and not into base's arrays.
     */
    public static Model applyInventoryMaterials(Model base, int itemId) {
        RuntimeItem item = ITEMS.get(itemId);
        if (base == null || item == null || animatedLayers(item).isEmpty()) {
            return base;
        }
        Model animated = new Model(new Model[] {base}, 1);
        animated.isSingleTile = base.isSingleTile;
        animated.faceColors1 = base.faceColors1 == null ? null : base.faceColors1.clone();
        animated.faceColors2 = base.faceColors2 == null ? null : base.faceColors2.clone();
        animated.faceColors3 = base.faceColors3 == null ? null : base.faceColors3.clone();
        applyAnimatedMaterials(animated, Collections.singletonList(item));
        return animated;
    }

    public static void applyEquippedMaterials(Model model, int[] occupiedSlots) {
        // Uses the "idle" state, which has the smallest physics amplitude and frequency.
        applyEquippedMaterials(model, occupiedSlots, "idle");
    }

    /**
     * Recolours first and then deforms chain geometry, both in place on model; does nothing when
     * model or slots are null.
     */
    public static void applyEquippedMaterials(Model model, int[] occupiedSlots, String animationState) {
        if (model == null || occupiedSlots == null) {
            return;
        }
        List<RuntimeItem> items = new ArrayList<>();
        for (int slot : occupiedSlots) {
            // Values below 512 are body kits rather than items.
            if (slot < 512) {
                continue;
            }
            RuntimeItem item = ITEMS.get(slot - 512);
            if (item != null) {
                items.add(item);
            }
        }
        applyAnimatedMaterials(model, items);
        applyPhysicsChains(model, items, animationState);
    }

    /**
     * Applies each visible chain once per item id and chain id. A chain's span is every vertex of
     * the faces whose material equals the chain colour, limited to faces touching an anchor's
     * label when an anchor names one. Spans under 4 or over 4096 vertices are skipped, and bounds
     * are reset only if some span actually moved.
     */
    private static void applyPhysicsChains(Model model, List<RuntimeItem> items, String animationState) {
        // Matching needs the material table and anchor lookups need vertex labels; without either
        // nothing is deformed.
        if (ModelMaterials.colours(model) == null || model.vertexLabels == null || items.isEmpty()) {
            return;
        }
        Set<String> appliedChains = new HashSet<>();
        boolean deformed = false;
        for (RuntimeItem item : items) {
            if (item.physics == null || item.physics.chains == null) {
                continue;
            }
            for (PhysicsChain chain : item.physics.chains) {
                if (chain == null || !chain.visible || !appliedChains.add(item.itemId + "|" + chain.id)) {
                    continue;
                }
                // null means no anchor names a label, so every face with the chain material
                // qualifies.
                boolean[] permitted = permittedChainVertices(model, chain);
                Set<Integer> span = new HashSet<>();
                int chainMaterial = chain.colour & 0xffff;
                for (int face = 0; face < model.indicesCount; face++) {
                    if ((ModelMaterials.colours(model)[face] & 0xffff) != chainMaterial) {
                        continue;
                    }
                    int first = model.indices1[face];
                    int second = model.indices2[face];
                    int third = model.indices3[face];
                    // A face joins the span when any one of its corners lies in an anchor's label,
                    // so the span can include vertices outside that label.
                    if (permitted == null || permitted[first] || permitted[second] || permitted[third]) {
                        span.add(first);
                        span.add(second);
                        span.add(third);
                    }
                }
                if (span.size() < 4 || span.size() > 4096) {
                    continue;
                }
                deformed |= deformFlexibleSpan(model, span, chain, animationState);
            }
        }
        if (deformed) {
            model.resetBounds();
        }
    }

    /**
     * Marks the vertices listed under the anchors' label indices. Returns null when neither anchor
     * gives a label. When labels are given but are all out of range or empty, every entry stays
     * false and no face qualifies.
     */
    private static boolean[] permittedChainVertices(Model model, PhysicsChain chain) {
        Set<Integer> skins = new HashSet<>();
        if (chain.anchorA != null && chain.anchorA.skin != null) {
            skins.add(chain.anchorA.skin);
        }
        if (chain.anchorB != null && chain.anchorB.skin != null) {
            skins.add(chain.anchorB.skin);
        }
        if (skins.isEmpty()) {
            return null;
        }
        boolean[] permitted = new boolean[model.verticesCount];
        for (Integer skin : skins) {
            if (skin == null || skin < 0 || skin >= model.vertexLabels.length) {
                continue;
            }
            int[] labels = model.vertexLabels[skin];
            if (labels == null) {
                continue;
            }
            for (int vertex : labels) {
                if (vertex >= 0 && vertex < permitted.length) {
                    permitted[vertex] = true;
                }
            }
        }
        return permitted;
    }

    /**
     * Bends the span along its longest axis with a time-based wave that is zero at both ends and
     * largest in the middle, adding offsets to the current coordinates. Returns false without
     * changes when the span is under 2 units long.
     */
    private static boolean deformFlexibleSpan(Model model, Set<Integer> span, PhysicsChain chain, String animationState) {
        int[] minimum = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] maximum = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int vertex : span) {
            int[] value = {model.verticesX[vertex], model.verticesY[vertex], model.verticesZ[vertex]};
            for (int axis = 0; axis < 3; axis++) {
                minimum[axis] = Math.min(minimum[axis], value[axis]);
                maximum[axis] = Math.max(maximum[axis], value[axis]);
            }
        }
        // The longest axis wins. Because the comparisons are strict, ties keep the earlier axis, X
        // before Y before Z.
        int primaryAxis = 0;
        if (maximum[1] - minimum[1] > maximum[primaryAxis] - minimum[primaryAxis]) {
            primaryAxis = 1;
        }
        if (maximum[2] - minimum[2] > maximum[primaryAxis] - minimum[primaryAxis]) {
            primaryAxis = 2;
        }
        double extent = maximum[primaryAxis] - minimum[primaryAxis];
        if (extent < 2.0) {
            return false;
        }
        // Any state other than "attack" or "walk", null included, uses the idle values.
        double amplitude = "attack".equals(animationState) ? 1.7 : "walk".equals(animationState) ? 1.0 : 0.32;
        double frequency = "attack".equals(animationState) ? 8.5 : "walk".equals(animationState) ? 4.2 : 1.65;
        // Damping and stiffness, clamped to 0..1, only ever reduce the force. At 1 they scale it
        // by 0.28 and 0.62, so a fully damped, fully stiff attack chain has force 1.7 * 0.28 *
        // 0.62 ≈ 0.30.
        double dampingScale = 1.0 - clamp01(chain.damping) * 0.72;
        double stiffnessScale = 1.0 - clamp01(chain.stiffness) * 0.38;
        double force = amplitude * dampingScale * stiffnessScale;
        double timeSeconds = System.nanoTime() / 1_000_000_000.0;
        // Gravity is clamped to 0..3 and pulls the lift term down by 0.2 per unit.
        double gravity = Math.max(0.0, Math.min(3.0, chain.gravity));
        for (int vertex : span) {
            double coordinate = primaryAxis == 0 ? model.verticesX[vertex] : primaryAxis == 1 ? model.verticesY[vertex] : model.verticesZ[vertex];
            // t is the vertex's 0..1 position along the primary axis; sin(pi * t) keeps both ends
            // (t = 0 and t = 1) in place.
            double t = Math.max(0.0, Math.min(1.0, (coordinate - minimum[primaryAxis]) / extent));
            double tipInfluence = Math.sin(Math.PI * t);
            double wave = Math.sin(timeSeconds * frequency + t * Math.PI * 3.4);
            double attackSnap = "attack".equals(animationState) ? Math.sin(timeSeconds * 13.5) * tipInfluence : 0.0;
            // For example, with extent = 100, idle state, zero damping and stiffness, t = 0.5 and
            // wave = 1, this is round(1 * 1 * 100 * 0.045 * 0.32) = round(1.44) = 1 unit.
            int sideways = (int) Math.round(tipInfluence * (wave + attackSnap) * extent * 0.045 * force);
            int depth = (int) Math.round(tipInfluence * (wave * 0.7 + attackSnap) * extent * 0.035 * force);
            int lift = (int) Math.round(tipInfluence * (Math.cos(timeSeconds * frequency + t * Math.PI * 2.0) - gravity * 0.2) * extent * 0.012 * force);
            // Offsets go only to the two axes perpendicular to the primary one, so the span sways
            // without stretching along its length.
            if (primaryAxis == 0) {
                model.verticesY[vertex] += lift;
                model.verticesZ[vertex] += sideways;
            } else if (primaryAxis == 1) {
                model.verticesX[vertex] += sideways;
                model.verticesZ[vertex] += depth;
            } else {
                model.verticesX[vertex] += sideways;
                model.verticesY[vertex] += lift;
            }
        }
        return true;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Keeps one copy of each distinct layer (by name, material list and flow settings) across all
     * items. For each face it then takes the first kept layer that lists the face's material and
     * shifts the lightness of every corner colour by that layer's flow value.
     */
    private static void applyAnimatedMaterials(Model model, List<RuntimeItem> items) {
        if (ModelMaterials.colours(model) == null || model.faceColors1 == null || items.isEmpty()) {
            return;
        }
        List<Layer> layers = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (RuntimeItem item : items) {
            for (Layer layer : animatedLayers(item)) {
                String signature = layer.name + '|' + layer.textureMaterials + '|' + layer.texture.animation.speed + '|' + layer.texture.animation.directionX + '|' + layer.texture.animation.directionY;
                if (seen.add(signature)) {
                    layers.add(layer);
                }
            }
        }
        if (layers.isEmpty()) {
            return;
        }
        // Fresh arrays are installed before any write, so the arrays the model held before this
        // call keep their values.
        model.faceColors1 = model.faceColors1.clone();
        model.faceColors2 = model.faceColors2 == null ? null : model.faceColors2.clone();
        model.faceColors3 = model.faceColors3 == null ? null : model.faceColors3.clone();
        for (int face = 0; face < model.indicesCount; face++) {
            int material = ModelMaterials.colours(model)[face] & 0xffff;
            for (Layer layer : layers) {
                if (!layer.textureMaterials.contains(material)) {
                    continue;
                }
                int x = faceCentre(model.verticesX, model.indices1[face], model.indices2[face], model.indices3[face]);
                int y = faceCentre(model.verticesY, model.indices1[face], model.indices2[face], model.indices3[face]);
                int luminanceDelta = flowDelta(layer, x, y, face);
                model.faceColors1[face] = animatedColour(material, model.faceColors1[face], luminanceDelta);
                if (model.faceColors2 != null) {
                    model.faceColors2[face] = animatedColour(material, model.faceColors2[face], luminanceDelta);
                }
                if (model.faceColors3 != null) {
                    model.faceColors3[face] = animatedColour(material, model.faceColors3[face], luminanceDelta);
                }
                // Only the first matching layer applies to a face; any later layer listing the
                // same material is ignored for it.
                break;
            }
        }
    }

    /**
     * Selects visible layers of kind "texture" that have an animation and a non-empty material
     * list; for null or layerless input it returns an empty list rather than null.
     */
    private static List<Layer> animatedLayers(RuntimeItem item) {
        if (item == null || item.appearance == null || item.appearance.layers == null) {
            return Collections.emptyList();
        }
        List<Layer> layers = new ArrayList<>();
        for (Layer layer : item.appearance.layers) {
            if (layer == null || !layer.visible || !"texture".equals(layer.kind) || layer.texture == null || layer.texture.animation == null || layer.textureMaterials == null || layer.textureMaterials.isEmpty()) {
                continue;
            }
            layers.add(layer);
        }
        return layers;
    }

    private static int faceCentre(int[] values, int first, int second, int third) {
        // Integer mean of one coordinate over the face's three corners, truncated.
        return (values[first] + values[second] + values[third]) / 3;
    }

    /**
     * Lightness shift for one face: two sine waves travelling along (directionX, directionY)
     * across the face centre, with a slow pulse, scaled by 15 and by the layer opacity. With
     * opacity 1 and pulse 0 the result stays within round(1.42 * 15) = ±21; a pulse of 0.5 can
     * widen that by half.
     */
    private static int flowDelta(Layer layer, int x, int y, int face) {
        TextureAnimation animation = layer.texture.animation;
        // The phase advances by speed full cycles per second, with speed floored at 0.01.
        double time = System.nanoTime() / 1_000_000_000.0 * Math.max(0.01, animation.speed) * Math.PI * 2.0;
        double direction = (x * animation.directionX + y * animation.directionY) * 0.075;
        // face * 0.017 gives neighbouring faces slightly different phases.
        double macroWave = Math.sin(direction - time + face * 0.017);
        double microWave = Math.sin(direction * 0.47 - time * 1.31) * 0.42;
        double pulse = 1.0 + Math.sin(time * 0.55) * Math.max(0.0, animation.pulse);
        return (int) Math.round((macroWave + microWave) * 15.0 * Math.max(0.0, Math.min(1.0, layer.opacity)) * pulse);
    }

    // Keeps the material's hue and saturation and shifts only the lightness bits.
    private static int animatedColour(int material, int current, int delta) {
        if (current < 0) {
            return current;
        }
        // For example a current lightness of 60 with a delta of 15 gives 75, and 120 + 15 is
        // capped at 126. The result takes its upper bits from material, not from current.
        int luminance = Math.max(2, Math.min(126, (current & 0x7f) + delta));
        return (material & 0xff80) | luminance;
    }

    /**
     * Resolves the item's keyframed pose at the present time and adds the item transform to the
     * attachment part. It then groups the model's vertex labels into body parts by position and
     * applies each part's transform to that part and its child parts, following PART_ORDER. gender
     * 1 selects female transforms; any other value selects male.
     */
    public static void applyPose(Model model, int itemId, int gender) {
        RuntimeItem item = ITEMS.get(itemId);
        if (item == null || item.animation == null || model.vertexLabels == null) {
            return;
        }
        AnimationProject project = item.animation;
        // Items driven by a native sequence, or with no keyframes or a non-positive duration, are
        // not posed here; sample also takes the time modulo durationMs.
        if (project.nativeSequenceItemId > 0 || project.keyframes == null || project.keyframes.isEmpty() || project.durationMs <= 0) {
            return;
        }
        Sample sample = sample(project, gender == 1 ? "female" : "male");
        // Copied so the attachment entry can be replaced without changing the sampled map.
        Map<String, Transform> pose = new HashMap<>(sample.pose);
        String attachment = project.attachmentAnchor == null ? "rightHand" : project.attachmentAnchor;
        // The item transform is layered onto the attachment part, so it also receives everything
        // that part inherits from its parents.
        pose.put(attachment, combine(pose.get(attachment), sample.item));

        GroupMap groups = classifyGroups(model);
        for (String part : PART_ORDER) {
            Transform transform = pose.get(part);
            if (transform == null || transform.isIdentity()) {
                continue;
            }
            int[] descendants = groups.descendants(part);
            if (descendants.length == 0) {
                continue;
            }
            // For each part a zero-argument type-0 call comes first, followed by rotation, scale
            // and translation in that order, all on the same label list.
            model.transform_base(0, descendants, 0, 0, 0);
            if (transform.rotationX != 0 || transform.rotationY != 0 || transform.rotationZ != 0) {
                model.transform_base(2, descendants, angle(transform.rotationX), angle(transform.rotationY), angle(transform.rotationZ));
            }
            if (Math.abs(transform.scale - 1.0) > 0.0001) {
                // Scale is expressed with 128 as 1.0 and clamped to 13..512: 1.5 becomes 192 and
                // 0.05 becomes 13.
                int scale = Math.max(13, Math.min(512, (int) Math.round(transform.scale * 128.0)));
                model.transform_base(3, descendants, scale, scale, scale);
            }
            if (transform.offsetX != 0 || transform.offsetY != 0 || transform.offsetZ != 0) {
                model.transform_base(1, descendants, (int) Math.round(transform.offsetX), (int) Math.round(transform.offsetY), (int) Math.round(transform.offsetZ));
            }
        }
        model.resetBounds();
    }

    /**
     * Samples a sorted copy so the stored keyframe order is never changed. Time counts from the
     * item's first pose. A looping animation wraps at durationMs; a non-looping one holds at
     * durationMs.
     */
    private static Sample sample(AnimationProject project, String gender) {
        List<Keyframe> frames = new ArrayList<>(project.keyframes);
        frames.sort(Comparator.comparingInt(frame -> frame.timeMs));
        double sequenceSpeed = project.playbackSpeed <= 0.0 ? 1.0 : project.playbackSpeed;
        long now = System.nanoTime();
        // The transient field is skipped by Gson, so it starts null and is set here once per
        // loaded item; from then on every model of that item shares this clock.
        if (project.startedNanos == null) {
            project.startedNanos = now;
        }
        // Milliseconds since start, scaled by playbackSpeed, with non-positive speeds counting as
        // 1. For example 1500 ms at speed 2 gives 3000; with durationMs 1000, a loop then gives
        // time 0 and a non-loop holds at 1000.
        double elapsed = ((now - project.startedNanos) / 1_000_000.0) * sequenceSpeed;
        double time = project.loop ? elapsed % project.durationMs : Math.min(elapsed, project.durationMs);
        // from ends as the last frame at or before time, and to as the first frame at or after it.
        // Before the first frame both are the first frame, and past the last both are the last, so
        // the pose holds. With frames at 0, 100 and 200 and time 150, from is 100 and to is 200.
        Keyframe from = frames.get(0), to = frames.get(frames.size() - 1);
        for (Keyframe frame : frames) {
            if (frame.timeMs <= time) {
                from = frame;
            }
            if (frame.timeMs >= time) {
                to = frame;
                break;
            }
        }
        // The from frame's easing shapes the blend; in the example above linear easing gives 0.5
        // and easeIn gives 0.25.
        double factor = from == to || to.timeMs == from.timeMs ? 0.0 : ease((time - from.timeMs) / (to.timeMs - from.timeMs), from.easing);
        Map<String, Transform> pose = new HashMap<>();
        Set<String> names = new HashSet<>();
        if (from.pose != null) {
            names.addAll(from.pose.keySet());
        }
        if (to.pose != null) {
            names.addAll(to.pose.keySet());
        }
        // A part present in only one of the two frames is blended against the identity transform.
        for (String name : names) {
            pose.put(name, interpolate(from.pose == null ? null : from.pose.get(name), to.pose == null ? null : to.pose.get(name), factor));
        }
        Transform fromItem = genderTransform(from, gender), toItem = genderTransform(to, gender);
        return new Sample(interpolate(fromItem, toItem, factor), pose);
    }

    /**
     * Prefers the frame's per-gender transform, then its shared transform, then identity.
     */
    private static Transform genderTransform(Keyframe frame, String gender) {
        if (frame.genderTransforms != null && frame.genderTransforms.get(gender) != null) {
            return frame.genderTransforms.get(gender);
        }
        return frame.transform == null ? new Transform() : frame.transform;
    }

    /**
     * Copies pivot so the sampled transform is not changed; offsets and rotations add, while
     * scales multiply (1.5 and 2 give 3).
     */
    private static Transform combine(Transform pivot, Transform local) {
        Transform result = pivot == null ? new Transform() : pivot.copy();
        if (local == null) {
            return result;
        }
        result.offsetX += local.offsetX;
        result.offsetY += local.offsetY;
        result.offsetZ += local.offsetZ;
        result.rotationX += local.rotationX;
        result.rotationY += local.rotationY;
        result.rotationZ += local.rotationZ;
        result.scale *= local.scale;
        return result;
    }

    /**
     * A missing transform counts as identity, whose scale is 1, so a part missing from one frame
     * blends towards scale 1 rather than 0.
     */
    private static Transform interpolate(Transform a, Transform b, double t) {
        Transform source = a == null ? new Transform() : a, target = b == null ? new Transform() : b, result = new Transform();
        result.offsetX = lerp(source.offsetX, target.offsetX, t);
        result.offsetY = lerp(source.offsetY, target.offsetY, t);
        result.offsetZ = lerp(source.offsetZ, target.offsetZ, t);
        result.rotationX = lerp(source.rotationX, target.rotationX, t);
        result.rotationY = lerp(source.rotationY, target.rotationY, t);
        result.rotationZ = lerp(source.rotationZ, target.rotationZ, t);
        result.scale = lerp(source.scale, target.scale, t);
        return result;
    }

    /**
     * t is clamped to 0..1 first. "step" always returns 0, holding the from pose until the next
     * frame is reached, and unknown or null names are linear. easeInOut at 0.75 gives 1 - 0.5^2 /
     * 2 = 0.875.
     */
    private static double ease(double t, String easing) {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        if ("step".equals(easing)) {
            return 0.0;
        }
        if ("easeIn".equals(easing)) {
            return clamped * clamped;
        }
        if ("easeOut".equals(easing)) {
            return 1.0 - (1.0 - clamped) * (1.0 - clamped);
        }
        if ("easeInOut".equals(easing)) {
            return clamped < 0.5
                ? 2.0 * clamped * clamped
                : 1.0 - Math.pow(-2.0 * clamped + 2.0, 2.0) / 2.0;
        }
        return clamped;
    }

    // Assigns each vertex label to a body part from its position relative to the model's bounds.
    private static GroupMap classifyGroups(Model model) {
        // Bounds cover every vertex in X and Y only; Z plays no part in the grouping.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int vertex = 0; vertex < model.verticesCount; vertex++) {
            minX = Math.min(minX, model.verticesX[vertex]);
            maxX = Math.max(maxX, model.verticesX[vertex]);
            minY = Math.min(minY, model.verticesY[vertex]);
            maxY = Math.max(maxY, model.verticesY[vertex]);
        }
        GroupMap groups = new GroupMap();
        // Width and height are at least 1 so the divisions below never divide by zero. horizontal
        // is measured from the X centre as a fraction of the full width, so it spans -0.5..0.5.
        double width = Math.max(1, maxX - minX), height = Math.max(1, maxY - minY), centreX = (minX + maxX) / 2.0;
        for (int label = 0; label < model.vertexLabels.length; label++) {
            int[] vertices = model.vertexLabels[label];
            if (vertices == null || vertices.length == 0) {
                continue;
            }
            double x = 0.0, y = 0.0;
            for (int vertex : vertices) {
                x += model.verticesX[vertex];
                y += model.verticesY[vertex];
            }
            x /= vertices.length;
            y /= vertices.length;
            // vertical is 0 at minY, where labels count as head, and 1 at maxY, where they count
            // as feet.
            double vertical = (y - minY) / height;
            double horizontal = (x - centreX) / width;
            boolean right = horizontal >= 0.0;
            String part;
            // The bands are checked in order and the first match wins. For example vertical 0.4
            // with horizontal 0.45 is too wide for torso and becomes rightHand, vertical 0.5 with
            // horizontal -0.3 becomes leftArm, and vertical 0.95 becomes a foot. A centroid
            // exactly on the centre line counts as right.
            if (vertical < 0.20) {
                part = "head";
            } else if (vertical < 0.53 && Math.abs(horizontal) < 0.26) {
                part = "torso";
            } else if (vertical < 0.46 && Math.abs(horizontal) >= 0.38) {
                part = right ? "rightHand" : "leftHand";
            } else if (vertical < 0.58) {
                part = right ? "rightArm" : "leftArm";
            } else if (vertical > 0.88) {
                part = right ? "rightFoot" : "leftFoot";
            } else {
                part = right ? "rightLeg" : "leftLeg";
            }
            groups.add(part, label);
        }
        return groups;
    }

    /**
     * Maps part names to label indices; descendants expands a part to itself plus its child parts,
     * with root covering every group.
     */
    private static final class GroupMap {
        private final Map<String, List<Integer>> groups = new HashMap<>();

        void add(String group, int label) {
            groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(label);
        }

        int[] descendants(String part) {
            List<Integer> labels = new ArrayList<>();
            for (Map.Entry<String, List<Integer>> entry : groups.entrySet()) {
                if (isDescendant(part, entry.getKey())) {
                    labels.addAll(entry.getValue());
                }
            }
            return labels.stream().mapToInt(Integer::intValue).toArray();
        }

        /**
         * Hierarchy: root holds everything, torso holds head, arms and hands, each arm holds its
         * hand and each leg its foot. Legs and feet are not under torso.
         */
        private boolean isDescendant(String parent, String child) {
            if (parent.equals("root")) {
                return true;
            }
            if (parent.equals(child)) {
                return true;
            }
            if (parent.equals("torso")) {
                return child.equals("head") || child.endsWith("Arm") || child.endsWith("Hand");
            }
            if (parent.equals("leftArm")) {
                return child.equals("leftHand");
            }
            if (parent.equals("rightArm")) {
                return child.equals("rightHand");
            }
            if (parent.equals("leftLeg")) {
                return child.equals("leftFoot");
            }
            return parent.equals("rightLeg") && child.equals("rightFoot");
        }
    }

    private static int angle(double degrees) {
        // Converts degrees to 0..255, where 256 is a full turn: 90 gives 64, -90 gives 192 after
        // masking, and 360 wraps to 0.
        return (int) Math.round(degrees * 256.0 / 360.0) & 255;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static int jagexHslToRgb(int hsl) {
        double hue = ((hsl >> 10) & 63) / 64.0, saturation = ((hsl >> 7) & 7) / 8.0, luminance = (hsl & 127) / 128.0;
        double red, green, blue;
        if (saturation == 0.0) {
            red = green = blue = luminance;
        } else {
            double q = luminance < 0.5 ? luminance * (1.0 + saturation) : luminance + saturation - luminance * saturation;
            double p = 2.0 * luminance - q;
            red = hue(p, q, hue + 1.0 / 3.0);
            green = hue(p, q, hue);
            blue = hue(p, q, hue - 1.0 / 3.0);
        }
        return ((int) Math.round(red * 255.0) << 16) | ((int) Math.round(green * 255.0) << 8) | (int) Math.round(blue * 255.0);
    }

    private static double hue(double p, double q, double t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        return t < 1.0 / 6.0 ? p + (q - p) * 6.0 * t : t < 0.5 ? q : t < 2.0 / 3.0 ? p + (q - p) * (2.0 / 3.0 - t) * 6.0 : p;
    }

    /**
     * Runs once, from the ITEMS initialiser. Any exception, including one from a missing resource,
     * bad JSON or a non-numeric item key, prints its message to standard error and leaves the
     * whole map empty; a schemaVersion other than 1 also yields an empty map.
     */
    private static Map<Integer, RuntimeItem> load() {
        try (Reader reader = new InputStreamReader(EquipmentMaterials.class.getResourceAsStream(RESOURCE), StandardCharsets.UTF_8)) {
            RuntimeDocument document = new Gson().fromJson(reader, RuntimeDocument.class);
            if (document == null || document.schemaVersion != 1 || document.items == null) {
                return Collections.emptyMap();
            }
            Map<Integer, RuntimeItem> items = new HashMap<>();
            for (Map.Entry<String, RuntimeItem> entry : document.items.entrySet()) {
                // JSON object keys are strings, so they are parsed to int ids here; the item's own
                // itemId field is not used as the key.
                items.put(Integer.parseInt(entry.getKey()), entry.getValue());
            }
            return items;
        } catch (Exception exception) {
            System.err.println("RSPS Item Constructor runtime disabled: " + exception.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Root of the JSON: a schema version and the items keyed by decimal id strings.
     */
    private static final class RuntimeDocument { int schemaVersion; Map<String, RuntimeItem> items; }
    private static final class RuntimeItem { int itemId; Appearance appearance; AnimationProject animation; EffectProject effects; ProjectileProject projectile; PhysicsProject physics; }
    private static final class PhysicsProject { List<PhysicsChain> chains; }
    private static final class PhysicsChain {
        /**
         * colour is matched against face materials on its low 16 bits; the field initialisers give
         * visible true and gravity 1.
         */
        String id; boolean visible = true; String material; ChainAnchor anchorA; ChainAnchor anchorB; int segments; double radius;
        double slack; double gravity = 1.0; double stiffness; double damping; int colour;
    }
    /**
     * skin is a nullable index into the model's vertexLabels, used to limit which faces a chain
     * takes.
     */
    private static final class ChainAnchor { double x; double y; double z; Integer skin; }
    private static final class Appearance { List<Layer> layers; }
    /**
     * kind selects aura or texture handling; textureMaterials lists the packed face materials a
     * texture layer animates.
     */
    private static final class Layer { String name; String kind; boolean visible = true; double opacity = 1.0; Aura aura; Texture texture; List<Integer> textureMaterials; }
    private static final class Texture { TextureAnimation animation; }
    /**
     * directionY starts at 1, so the flow runs along Y unless another direction is set.
     */
    private static final class TextureAnimation { double directionX; double directionY = 1.0; double pulse; double speed = 1.0; }
    private static final class Aura { List<AuraComponent> components; }
    /**
     * Here primaryColour is a packed value used directly, and seed also serves in aura to drop
     * duplicate components.
     */
    private static final class AuraComponent { boolean enabled = true; String primitive; String motion; int primaryColour; double radiusX = 1.0; double radiusY = 1.0; double offsetX; double offsetY; double intensity = 1.0; double speed = 1.0; int count = 12; double size = 1.0; double phase; int seed; }
    private static final class EffectProject { List<EffectStage> stages; }
    private static final class EffectStage { String trigger; List<EffectComponent> components; }
    /**
     * Here primaryColour is a hex string that aura converts with hexHsl.
     */
    private static final class EffectComponent { boolean enabled = true; String kind; String primaryColour; double opacity = 1.0; double scale = 1.0; int spawnRate = 1; int lifetimeMs; double gravity; double spread; int seed; EffectVector offset = new EffectVector(); }
    private static final class ProjectileProject { int projectileModelId; ProjectileTrail trail; ProjectileEmitter emitter; }
    private static final class ProjectileTrail { boolean enabled; String primaryColour; double width = 1.0; int lifetimeMs; double opacity = 1.0; }
    private static final class ProjectileEmitter { boolean enabled; String colour; int spawnRate; double spread; double particleSize = 1.0; int lifetimeMs; }
    private static final class EffectVector { double x; double y; double z; }
    /**
     * startedNanos is transient, so Gson neither reads nor writes it; sample sets it on first use.
     */
    private static final class AnimationProject { String attachmentAnchor; int durationMs; boolean loop; double playbackSpeed = 1.0; int nativeSequenceItemId; List<Keyframe> keyframes; transient Long startedNanos; }
    /**
     * genderTransforms is looked up with "male" or "female"; pose maps part names to transforms.
     */
    private static final class Keyframe { int timeMs; String easing; Transform transform; Map<String, Transform> genderTransforms; Map<String, Transform> pose; }
    /**
     * Rotations are in degrees, converted by angle, and scale 1 means unchanged.
     */
    private static final class Transform {
        double offsetX; double offsetY; double offsetZ; double rotationX; double rotationY; double rotationZ; double scale = 1.0;
        Transform copy() { Transform value = new Transform(); value.offsetX = offsetX; value.offsetY = offsetY; value.offsetZ = offsetZ;
            value.rotationX = rotationX; value.rotationY = rotationY; value.rotationZ = rotationZ; value.scale = scale; return value; }
        /**
         * Scale counts as 1 within 0.0001, the same tolerance applyPose uses to skip scaling.
         */
        boolean isIdentity() { return offsetX == 0 && offsetY == 0 && offsetZ == 0 && rotationX == 0 && rotationY == 0 && rotationZ == 0 && Math.abs(scale - 1.0) < 0.0001; }
    }
    /**
     * The blended item transform and the blended per-part pose from one call to sample.
     */
    private static final class Sample { final Transform item; final Map<String, Transform> pose; Sample(Transform item, Map<String, Transform> pose) { this.item = item; this.pose = pose; } }
}
