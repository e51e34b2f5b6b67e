/*
 * Builds animated NPC models from animation banks read from classpath resources rather than from
 * the client's own definitions. owns() and handles() pick the NPC ids, sequence() turns a clip's
 * length into a one-frame definition so the client times the animation, and model() samples the
 * bank for the current animation and time, blends from the previous pose, lights the faces and
 * applies per-NPC scaling. Banks load on first use and stay in static fields. Per-NPC blend state
 * sits in a weak map, so an entry can be dropped once its NPC is no longer referenced elsewhere.
 */
package mapped;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public final class AuthoredNpcRuntime {
    public static final int MINIPHIX = 16215, MINIPHIX_FLYING = 16216;
    public static final int DORMANT_SERAPHIX = 16320;
    private static ConstructorNpcAnimationBank seraphix;
    /**
     * Indexed by form 0..8, in the same order as FORMS; filled on demand by goku().
     */
    private static final GokuAnimationBank[] GOKU = new GokuAnimationBank[9];
    private static final String[] FORMS = {"base", "ssj1", "ssj2", "ssj3", "ssj4", "god", "blue", "ui-sign", "ultra-instinct"};
    private static final Map<NPC, State> STATES = new WeakHashMap<>();

    /**
     * Per-NPC record of the last built model, plus the vertex positions captured when the
     * animation switched (x, y, z) and the nanoTime of that switch.
     */
    private static final class State {
        int form = -1, sequence = -1, time = -1;
        long changed;
        Model model;
        int[] x, y, z;
    }

    /**
     * A failed read becomes IllegalStateException and leaves the field null, so the next call
     * tries loading again.
     */
    static ConstructorNpcAnimationBank seraphix() {
        if (seraphix == null) {
            try {
                seraphix = new ConstructorNpcAnimationBank(AuthoredNpcRuntime.class.getResourceAsStream("/custom-builder/seraphix.cbnpc.gz"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return seraphix;
    }

    /**
     * form must be 0..8; for example id 16313 gives form 3, which reads "ssj3.goku.gz".
     */
    static GokuAnimationBank goku(int form) {
        if (GOKU[form] == null) {
            try {
                GOKU[form] = new GokuAnimationBank(AuthoredNpcRuntime.class.getResourceAsStream("/custom-builder/goku/" + FORMS[form] + ".goku.gz"), form);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return GOKU[form];
    }

        public static boolean owns(int id) {
		return id == 15000 || id == 15001 || id == DORMANT_SERAPHIX || id == MINIPHIX
				|| id == MINIPHIX_FLYING || (id >= 16300 && id <= 16308) || (id >= 16310 && id <= 16318);
    }

    public static boolean handles(NPC npc) {
        return npc.definition != null && owns(npc.definition.id) && npc.getModelOverrides() == null;
    }

        /**
         * Returns milliseconds, or 0 for ids not handled here. Three ids have fixed lengths,
         * 32000..32012 use the serpent bank's clip with 32011 forced to 4800, and form ids run in
         * blocks of 20 with slots 0..14 used: 32145 is form 2, slot 5, while 32117 (slot 17) gives
         * 0.
         */
        static int duration(int animation) {
				if (animation == 32014)
						return 2400;
				if (animation == 32015)
						return 4800;
				if (animation == 32016)
						return 2400;
				if (animation >= 32000 && animation <= 32012) {
						var clip = seraphix().clips.get(animation);
						return animation == 32011 ? 4800 : clip.durationMs;
				}
				if (animation < 32100 || animation > 32274 || (animation - 32100) % 20 >= 15)
						return 0;
				var clip = goku((animation - 32100) / 20).clips.get(animation);
				return clip == null ? 0 : clip.durationMs;
		}

    public static SequenceDefinition sequence(SequenceDefinition made, int animation) {
        int duration = duration(animation);
        // Zero means the client's own definition is returned untouched.
        if (duration <= 0) return made;
        made.frameIds = new int[] {0};
        // One frame lasting duration / 20 ticks, at least 1; 2400 ms gives 120.
        made.frameLengths = new int[] {Math.max(1, duration / 20)};
        made.frameCount = 1;
        made.field2211 = 1;
        made.restartMode = 1;
        made.SequenceDefinition_cachedModelId = -1;
        return made;
    }

    /**
     * Uses the NPC's current animation when its bank has that clip, timed by the action frame
     * cycle. Otherwise it uses the pose animation, or a default idle, timed by a wall clock that
     * wraps every 2,000,000 ms.
     */
    public static Model model(NPC npc) {
        int id = npc.definition.id;
        boolean serpent = id == 15000 || id == 15001 || id == DORMANT_SERAPHIX || id == MINIPHIX || id == MINIPHIX_FLYING;
        // Serpents use form -1; 16312 gives form 2 and 16305 gives form 5.
        int form = serpent ? -1 : id >= 16310 ? id - 16310 : id - 16300;
        int animation = npc.getRSAnimation();
        int time = npc.getActionFrameCycle() * 20;
        boolean combat = serpent ? seraphix().clips.containsKey(animation)
                        || (animation >= 32014 && animation <= 32016)
                : goku(form).clips.containsKey(animation);
        if (!combat) {
            animation = npc.getPoseAnimation();
            boolean pose = serpent ? seraphix().clips.containsKey(animation)
                            || (animation >= 32014 && animation <= 32016)
                    : goku(form).clips.containsKey(animation);
            // Default idles are 32015 for the dormant id, 32003 for 15001 and the flying id, and
            // 32000 for other serpents; forms use slot 0 of their block, or slot 2 for the 16310
            // range, so 16312 gives 32100 + 40 + 2 = 32142.
            if (!pose) animation = serpent ? id == DORMANT_SERAPHIX ? 32015
                    : id == 15001 || id == MINIPHIX_FLYING ? 32003 : 32000
                    : 32100 + form * 20 + (id >= 16310 ? 2 : 0);
            time = (int) ((System.nanoTime() / 1_000_000L) % 2_000_000L);
        }
        State state = STATES.computeIfAbsent(npc, unused -> new State());
        // A form change swaps banks and vertex counts, so the old model and any capture are
        // dropped.
        if (state.form != form) {
            state.model = null;
            state.x = state.y = state.z = null;
            state.form = form;
        }
        // A new animation, or time going backwards (a restarted clip or a wrapped clock), captures
        // the last model's vertices as the blend start and restarts the blend timer.
        if (state.model != null && (state.sequence != animation || time < state.time)) {
            state.x = state.model.verticesX.clone();
            state.y = state.model.verticesY.clone();
            state.z = state.model.verticesZ.clone();
            state.changed = System.nanoTime();
        }
        ModelData data = sample(serpent, form, animation, time);
        // The length check skips blending whenever the captured and sampled vertex counts differ.
        if (state.x != null && state.x.length == data.verticesCount) {
            // Progress runs over 180 ms for serpents and 360 ms for forms, clamped to 0..1, then
            // eased with smoothstep: 90 ms into a serpent blend gives 0.5, which easing leaves at
            // 0.5. The capture is cleared once progress reaches 1.
            double amount = Math.max(0, Math.min(1, (System.nanoTime() - state.changed) / (serpent ? 180_000_000D : 360_000_000D)));
            amount = amount * amount * (3 - 2 * amount);
            for (int i = 0; i < data.verticesCount; i++) {
                data.verticesX[i] = (int) Math.round(state.x[i] + (data.verticesX[i] - state.x[i]) * amount);
                data.verticesY[i] = (int) Math.round(state.y[i] + (data.verticesY[i] - state.y[i]) * amount);
                data.verticesZ[i] = (int) Math.round(state.z[i] + (data.verticesZ[i] - state.z[i]) * amount);
            }
            if (amount >= 1) state.x = state.y = state.z = null;
        }
        Model built = light(data, serpent ? seraphix().luminous : goku(form).luminous);
        // The model is stored before the flying-form scaling, so the next capture blends unscaled
        // vertices.
        state.model = built;
        state.sequence = animation;
        state.time = time;
        // The two miniphix ids are wrapped in a parent model, scaled by scale_base(30, 30, 30) and
        // given fresh bounds.
        if (id == MINIPHIX || id == MINIPHIX_FLYING) {
            Model parent = new Model(new Model[] {built}, 1);
            parent.scale_base(30, 30, 30);
            parent.resetBounds();
            parent.calculateBoundsCylinder();
            built = parent;
        }
        // defaultHeight comes from the model before method2469 is applied.
        npc.defaultHeight = built.getModelHeight();
        built = npc.method2469(built);
        built.isSingleTile = npc.definition.size == 1;
        return built;
    }

    /**
     * Copies the bank's face indices and colours so that lighting can change them without altering
     * the bank, then lets the bank write vertex positions and face alphas. Three serpent ids are
     * remapped: 32014 plays 32007 from 600 ms, capped at 2999; 32015 holds 32011 at 2200 ms; 32016
     * runs 32011 back from 2200 to 0 over 1800 ms with smoothstep, so time 900 gives 1100.
     */
    static ModelData sample(boolean serpent, int form, int animation, int time) {
        ModelData data = new ModelData();
        if (serpent) {
            ConstructorNpcAnimationBank bank = seraphix();
            data.verticesCount = bank.vertices;
            data.faceCount = bank.faces;
            data.indices1 = bank.triangleFirst.clone();
            data.indices2 = bank.triangleSecond.clone();
            data.indices3 = bank.triangleThird.clone();
            data.faceColors = bank.colours.clone();
            data.verticesX = new int[bank.vertices];
            data.verticesY = new int[bank.vertices];
            data.verticesZ = new int[bank.vertices];
            data.faceAlphas = new byte[bank.faces];
            if (animation == 32014) {
                animation = 32007;
                time = Math.min(2_999, 600 + Math.max(0, time));
            } else if (animation == 32015) {
                animation = 32011;
                time = 2_200;
            } else if (animation == 32016) {
                animation = 32011;
                double progress = Math.max(0, Math.min(1, time / 1_800D));
                time = (int) Math.round(2_200 * (1 - progress * progress * (3 - 2 * progress)));
            }
            bank.sample(animation, time, data.verticesX, data.verticesY, data.verticesZ, data.faceAlphas);
        } else {
            GokuAnimationBank bank = goku(form);
            data.verticesCount = bank.vertices;
            data.faceCount = bank.faces;
            data.indices1 = bank.vertexA.clone();
            data.indices2 = bank.vertexB.clone();
            data.indices3 = bank.vertexC.clone();
            data.faceColors = bank.colours.clone();
            data.verticesX = new int[bank.vertices];
            data.verticesY = new int[bank.vertices];
            data.verticesZ = new int[bank.vertices];
            data.faceAlphas = new byte[bank.faces];
            bank.sample(animation, time, data.verticesX, data.verticesY, data.verticesZ, data.faceAlphas);
        }
        return data;
    }

    /**
     * Faces with alpha 255 get render type 2, and alpha 254 becomes -3 before conversion.
     * Afterwards, luminous faces whose third colour is not -2 get one flat colour that keeps the
     * bits above the low 7 and raises the low 7 bits to at least 90: a low value of 40 becomes 90,
     * while 100 stays.
     */
    static Model light(ModelData data, boolean[] luminous) {
        data.faceRenderTypes = new byte[data.faceCount];
        for (int i = 0; i < data.faceCount; i++) {
            int alpha = data.faceAlphas[i] & 255;
            if (alpha == 255) {
                data.faceRenderTypes[i] = 2;
            } else if (alpha == 254) {
                data.faceAlphas[i] = -3;
            }
        }
        Model model = data.copy$toModel(72, 850, -30, -50, -30);
        for (int i = 0; i < data.faceCount; i++) {
            if (!luminous[i] || model.faceColors3[i] == -2) continue;
            int grey = Math.max(90, data.faceColors[i] & 127);
            int colour = (data.faceColors[i] & 65408) | grey;
            model.faceColors1[i] = model.faceColors2[i] = model.faceColors3[i] = colour;
        }
        model.vertexNormals();
        model.resetBounds();
        model.calculateBoundsCylinder();
        return model;
    }
}
