/*
 * Runs one test per job from its entry method, on players, NPCs, bodies and projectiles built by
 * Example, and checks vertex and face counts, face colours and vertex positions of the models
 * returned. Several tests share static client state: class229.localPlayer decides who gets
 * local-only effects, Client.localPlayerIndex is set for launches, and projectile fixes
 * Client.cycle. Tests that depend on the local player set or clear class229.localPlayer first, so
 * their results do not depend on which test ran before. Models passed in are compared with the
 * results to show which parts changed and which stayed.
 */
package mapped;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.IntStream;
import net.runelite.api.ActorSpotAnim;
import org.junit.jupiter.api.Test;

/** One test per job of ../shared/JOBS.md, from its hook, on the stand-ins and shipped resources. */
class JobsTest {
	/**
	 * Face indices into the Example body: HEAD_FACE lies in the textured run 24 to 47 that j02
	 * animates, and BELT_FACE is the face j07 expects to recolour to CORE.
	 */
	static final int HEAD_FACE = 36, BELT_FACE = 12;

	/**
	 * Straight-line distance between two vertices of one model, used by j18 to check whether the
	 * head keeps its shape.
	 */
	static double distance(Model model, int a, int b) {
		return Math.sqrt(Math.pow(model.verticesX[a] - model.verticesX[b], 2)
				+ Math.pow(model.verticesY[a] - model.verticesY[b], 2) + Math.pow(model.verticesZ[a] - model.verticesZ[b], 2));
	}

	/**
	 * Sum of absolute coordinate differences over a's vertices, so b needs at least as many
	 * vertices as a.
	 */
	static int gap(Model a, Model b) {
		return IntStream.range(0, a.verticesCount).map(v -> Math.abs(a.verticesX[v] - b.verticesX[v])
				+ Math.abs(a.verticesY[v] - b.verticesY[v]) + Math.abs(a.verticesZ[v] - b.verticesZ[v])).sum();
	}

	static Projectile projectile(int id) {
		// Fixes the shared client clock before Example builds the projectile, so timing-dependent
		// sizes repeat from test to test.
		Client.cycle = 1000;
		return Example.projectile(id);
	}

	@Test
	void j01MaterialColoursFollowCaptureShareAndMerge() {
		Model body = Example.body();
		short[] colours = ModelMaterials.colours(body);
		assertEquals((short) DragonWarriorVisuals.BLUE, colours[0]);
		Model copy = ModelMaterials.share(new Model(), body);
		// share makes the copy return the very same colour array, not an equal one.
		assertSame(colours, ModelMaterials.colours(copy));
		Model plain = RaptureRuntime.allocate(3, 2);
		// The null part is skipped; the merged colours are plain's two faces, filled with 0,
		// followed by body's colours.
		Model merged = new Model(new Model[] {plain, null, body}, 3);
		short[] joined = ModelMaterials.colours(merged);
		assertEquals(2 + body.indicesCount, joined.length);
		assertEquals(0, joined[1]);
		assertEquals(colours[0], joined[2]);
		// Once plain, which has no captured colours, is shared onto the copy, and when a merge
		// holds only plain, colours gives null.
		assertNull(ModelMaterials.colours(ModelMaterials.share(copy, plain)));
		assertNull(ModelMaterials.colours(new Model(new Model[] {plain}, 1)));
	}

	@Test
	void j02InventoryIconAnimatesTextureMaterials() {
		Model body = Example.body();
		ItemComposition item = new ItemComposition();
		item.id = 62604;
		// Item 62604 has animated materials, so inventory returns a new model and leaves body's
		// own face colours untouched.
		Model icon = ModelMaterials.inventory(body, item);
		assertTrue(EquipmentMaterials.hasAnimatedMaterials(62604));
		assertNotSame(body, icon);
		assertEquals(Example.TEXTURE, body.faceColors1[HEAD_FACE]);
		assertEquals(body.faceColors1[0], icon.faceColors1[0]);
		boolean changed = false;
		for (int face = 24; face < 48; face++) {
			// Each face in 24 to 47 keeps the texture's upper bits (mask 0xff80) while its low
			// seven bits stay within 26 of 60, and at least one face must differ from the texture.
			assertEquals(Example.TEXTURE & 0xff80, icon.faceColors1[face] & 0xff80);
			assertTrue(Math.abs((icon.faceColors1[face] & 0x7f) - 60) <= 26);
			changed |= icon.faceColors1[face] != Example.TEXTURE;
		}
		assertTrue(changed);
		item.id = 62605;
		assertFalse(EquipmentMaterials.hasAnimatedMaterials(62605));
		// Without animated materials the same body object comes back.
		assertSame(body, ModelMaterials.inventory(body, item));
	}

	@Test
	void j03WornItemsBendTheirChainInWalkAndAttack() {
		class229.localPlayer = null;
		// Repeated idle (-1) and with sequence 390, so the chain must bend in both cases.
		for (int sequence : new int[] {-1, 390}) {
			Player player = Example.player(0, 3, 62604, 10, 62607);
			player.sequence = sequence;
			player.movementSequence = 819;
			Model body = player.appearance.body, worn = ModelMaterials.player(body, player);
			int[] sash = body.vertexLabels[3];
			// The two first and two last vertices of label group 3 stay put while at least one of
			// entries 2 to 7 moves in x or z.
			for (int end : new int[] {sash[0], sash[1], sash[8], sash[9]})
				assertEquals(body.verticesX[end], worn.verticesX[end]);
			assertTrue(IntStream.range(2, 8).anyMatch(i -> worn.verticesX[sash[i]] != body.verticesX[sash[i]]
					|| worn.verticesZ[sash[i]] != body.verticesZ[sash[i]]));
			assertEquals(Example.TEXTURE & 0xff80, worn.faceColors1[HEAD_FACE] & 0xff80);
			assertEquals(body.indicesCount, worn.indicesCount);
		}
	}

	@Test
	void j04AuraAndAmbientMotesOnlyForTheLocalPlayer() {
		Player local = Example.player(0, 4, 62605, 7, 62606), other = Example.player(0, 4, 62605, 7, 62606);
		class229.localPlayer = local;
		Model body = local.appearance.body, shown = ModelMaterials.player(body, local);
		// Only the local player gets 24 extra faces, the first coloured 836; the other player's
		// model keeps its face count.
		assertEquals(body.indicesCount + 24, shown.indicesCount);
		assertEquals(836, shown.faceColors1[body.indicesCount]);
		assertEquals(body.indicesCount, ModelMaterials.player(other.appearance.body, other).indicesCount);
	}

	@Test
	void j05KeyframePosePerGender() {
		assertTrue(EquipmentMaterials.hasAnimation(62604));
		assertFalse(EquipmentMaterials.hasAnimation(62605));
		Model body = Example.body(), male = Example.body(), female = Example.body();
		EquipmentMaterials.applyPose(male, 62604, 0);
		EquipmentMaterials.applyPose(female, 62604, 1);
		for (int vertex = 0; vertex < body.verticesCount; vertex++) {
			// Pose 0 lifts every vertex by 10 and pose 1 by 20.
			assertEquals(body.verticesY[vertex] - 10, male.verticesY[vertex]);
			assertEquals(body.verticesY[vertex] - 20, female.verticesY[vertex]);
		}
	}

	@Test
	void j06BleachClearsPrioritiesAndTheMaskAddsShards() {
		class229.localPlayer = null;
		Player masked = Example.player(0, 0, 62608, 3, 62604, 4, 62605, 7, 62606, 10, 62607);
		Player bare = Example.player(0, 3, 62604, 4, 62605, 7, 62606, 10, 62607);
		Model body = masked.appearance.body, withMask = ModelMaterials.player(body, masked);
		Model without = ModelMaterials.player(bare.appearance.body, bare);
		// The mask in slot 0 adds 64 vertices; without it the count stays the same, and in both
		// cases the render priorities are cleared.
		assertEquals(body.verticesCount + 64, withMask.verticesCount);
		assertEquals(body.verticesCount, without.verticesCount);
		assertNull(withMask.faceRenderPriorities);
		assertNull(without.faceRenderPriorities);
		// The first added shard face keeps the upper bits of 978 with lightness 90.
		assertEquals(978 & 0xff80 | 90, withMask.faceColors1[body.indicesCount]);
		Player chain = Example.player(0, 10, 62607);
		// With only the slot-10 item worn, the priorities survive, equal to the body's.
		assertArrayEquals(body.faceRenderPriorities, ModelMaterials.player(chain.appearance.body, chain).faceRenderPriorities);
	}

	@Test
	void j07DragonWarriorRecoloursPulsesAndShards() {
		Player warrior = Example.player(0, 0, 30408, 4, 30409, 7, 30410, 10, 30411, 9, 30412, 3, 30423);
		Model body = warrior.appearance.body, calm = ModelMaterials.player(body, warrior);
		// The full set recolours face 0 to GOLD, sets faceColors3 to -1, turns the belt face to
		// CORE and leaves the head texture alone.
		assertEquals(DragonWarriorVisuals.GOLD, calm.faceColors1[0]);
		assertEquals(-1, calm.faceColors3[0]);
		assertEquals(DragonWarriorVisuals.CORE, calm.faceColors1[BELT_FACE]);
		assertEquals(Example.TEXTURE, calm.faceColors1[HEAD_FACE]);
		assertEquals(body.verticesCount, calm.verticesCount);
		// The input body stays BLUE, so recolouring works on a separate model.
		assertEquals(DragonWarriorVisuals.BLUE, body.faceColors1[0]);
		warrior.interacting = Example.npc(15000);
		// Interacting with an NPC adds 24 vertices; attacking with sequence 390 raises that to 40
		// and lifts face 0's lightness by 10 to 18.
		assertEquals(body.verticesCount + 24, ModelMaterials.player(body, warrior).verticesCount);
		warrior.sequence = 390;
		Model fighting = ModelMaterials.player(body, warrior);
		assertEquals(body.verticesCount + 40, fighting.verticesCount);
		int lift = (fighting.faceColors1[0] & 0x7f) - (DragonWarriorVisuals.GOLD & 0x7f);
		assertTrue(lift >= 10 && lift <= 18);
		// Emptying slot 3 breaks the set, so face 0 falls back to BLUE.
		warrior.appearance.equipment[3] = 0;
		assertEquals(DragonWarriorVisuals.BLUE, ModelMaterials.player(body, warrior).faceColors1[0]);
	}

	@Test
	void j08ProjectileLaunchesFromTheCapturedHand() {
		Player warrior = Example.player(0, 3, 30423);
		warrior.x = 3200;
		warrior.y = 3100;
		warrior.rotation = 512;
		class229.localPlayer = warrior;
		Client.localPlayerIndex = 0;
		// The hand pose is captured from the worn model before launch, and launch reads it for the
		// bolt's start.
		DragonWarriorVisuals.capturePose(ModelMaterials.player(warrior.appearance.body, warrior), warrior);
		Projectile bolt = projectile(32501);
		bolt.field950 = -1;
		DragonWarriorVisuals.launch(bolt);
		// With the warrior at (3200, 3100) and rotation 512, the bolt starts 35 lower in y, at
		// height -72 and start height 0.
		assertArrayEquals(new int[] {3200, 3100 - 35, -72, 0}, new int[] {bolt.sourceX, bolt.sourceY, bolt.sourceZ, bolt.startHeight});
		assertFalse(DragonWarriorVisuals.interpolate(false, warrior));
		warrior.appearance.equipment[3] = 30936;
		assertTrue(DragonWarriorVisuals.interpolate(false, warrior));
		// The pose is captured again from the bare body while slot 3 holds 30936; after slot 3
		// changes to 30935, launch leaves the source at 0.
		DragonWarriorVisuals.capturePose(warrior.appearance.body, warrior);
		Projectile stale = projectile(32501);
		stale.field950 = -1;
		warrior.appearance.equipment[3] = 30935;
		DragonWarriorVisuals.launch(stale);
		assertEquals(0, stale.sourceX);
	}

	@Test
	void j09DragonWarriorEffectModels() {
		assertEquals(48, AuthoredEffectsRuntime.model(32515, 0, 128, 0).verticesCount);
		assertEquals(24, AuthoredEffectsRuntime.model(32502, 0, 128, 0).verticesCount);
		// Projectile 32507 uses the GREEN hue, checked on the upper colour bits only.
		Model green = AuthoredEffectsRuntime.projectileModel(projectile(32507));
		assertEquals(52, green.verticesCount);
		assertEquals(DragonWarriorVisuals.GREEN & 0xff80, green.faceColors1[0] & 0xff80);
		assertTrue(AuthoredEffectsRuntime.projectile(projectile(32520)));
		assertEquals(44, AuthoredEffectsRuntime.projectileModel(projectile(32520)).verticesCount);
	}

	@Test
	void j10SeraphixClipsFallbackBlendingLightAndMiniphix() {
		NPC first = Example.npc(15000);
		assertTrue(AuthoredNpcRuntime.handles(first));
		first.sequence = 32007;
		first.sequenceFrameCycle = 10;
		// The same sequence at cycles 10 and 20 must give different y positions, so the NPC is
		// animated rather than fixed.
		Model early = AuthoredNpcRuntime.model(first);
		first.sequenceFrameCycle = 20;
		Model later = AuthoredNpcRuntime.model(first);
		assertFalse(java.util.Arrays.equals(early.verticesY, later.verticesY));
		assertEquals(9050, later.faceColors1[0]);
		assertEquals(33124, later.faceColors1[4]);
		first.sequence = 32011;
		// Switching to 32011 with the cycle left at 20 blends from the old pose: the result lies
		// closer to the previous model than a fresh NPC on 32011 at the same cycle does.
		Model blended = AuthoredNpcRuntime.model(first);
		NPC fresh = Example.npc(15000);
		fresh.sequence = 32011;
		fresh.sequenceFrameCycle = 20;
		Model target = AuthoredNpcRuntime.model(fresh);
		assertTrue(gap(blended, later) < gap(target, later));
		NPC held = Example.npc(15000);
		held.sequence = 32011;
		// At cycle 110 the 32011 pose matches the dormant NPC's, so the clip ends on that pose.
		held.sequenceFrameCycle = 110;
		assertArrayEquals(AuthoredNpcRuntime.model(held).verticesY,
				AuthoredNpcRuntime.model(Example.npc(AuthoredNpcRuntime.DORMANT_SERAPHIX)).verticesY);
		NPC mini = Example.npc(AuthoredNpcRuntime.MINIPHIX);
		mini.sequence = 32005;
		NPC full = Example.npc(15000);
		full.sequence = 32005;
		Model small = AuthoredNpcRuntime.model(mini), large = AuthoredNpcRuntime.model(full);
		for (int vertex = 0; vertex < large.verticesCount; vertex++)
			assertEquals(large.verticesY[vertex] * 30 / 128, small.verticesY[vertex]);
		// The small NPC's default height is set to the height of the model built for it.
		assertEquals(small.getModelHeight(), mini.defaultHeight);
		NPC overridden = Example.npc(15000);
		overridden.modelOverrides = new int[] {1};
		// Any model override makes the runtime give up the NPC.
		assertFalse(AuthoredNpcRuntime.handles(overridden));
	}

	@Test
	void j11GokuFormsUseTheirOwnBanks() {
		for (int id : new int[] {16300, 16308, 16310, 16318})
			assertTrue(AuthoredNpcRuntime.handles(Example.npc(id)));
		// 16309 lies between owned ids but is not owned itself.
		assertFalse(AuthoredNpcRuntime.owns(16309));
		NPC base = Example.npc(16300), ssj4 = Example.npc(16314), ground = Example.npc(16304);
		base.sequence = 32103;
		ssj4.sequence = 32183;
		ground.sequence = 32183;
		int small = AuthoredNpcRuntime.model(base).getModelHeight(), large = AuthoredNpcRuntime.model(ssj4).getModelHeight();
		assertTrue(large > small);
		// 16304 on the same sequence as 16314 gets the same height, taller than the base form on
		// 32103.
		assertEquals(large, AuthoredNpcRuntime.model(ground).getModelHeight());
	}

	@Test
	void j12SequenceOverrides() {
		// Each override sets the first frame length to the value expected for that sequence id.
		assertEquals(45, RaptureRuntime.sequence(new SequenceDefinition(), 32400).frameLengths[0]);
		assertEquals(75, RaptureRuntime.sequence(new SequenceDefinition(), 32401).frameLengths[0]);
		assertEquals(40, RaptureRuntime.sequence(new SequenceDefinition(), 32005).frameLengths[0]);
		assertEquals(240, RaptureRuntime.sequence(new SequenceDefinition(), 32011).frameLengths[0]);
		assertEquals(120, RaptureRuntime.sequence(new SequenceDefinition(), 32016).frameLengths[0]);
		assertEquals(27, RaptureRuntime.sequence(new SequenceDefinition(), 32145).frameLengths[0]);
		SequenceDefinition ninety = RaptureRuntime.sequence(new SequenceDefinition(), 32300);
		assertEquals(90, ninety.frameCount);
		// 32300 becomes a 90-frame sequence whose last frame lasts 1.
		assertEquals(1, ninety.frameLengths[89]);
		// Ids 32115 and 32275 get a definition whose frame lengths stay null.
		assertNull(RaptureRuntime.sequence(new SequenceDefinition(), 32115).frameLengths);
		assertNull(RaptureRuntime.sequence(new SequenceDefinition(), 32275).frameLengths);
	}

	@Test
	void j13SeraphixWorldEffectsAndSockets() {
		for (int id = 32001; id <= 32008; id++)
			assertTrue(AuthoredEffectsRuntime.model(id, 100, 300, 0).indicesCount > 0);
		assertEquals(32, AuthoredEffectsRuntime.model(32002, 0, 128, 0).verticesCount);
		assertEquals(180, ConstructorNpcEffects.weaponTipDistance);
		assertArrayEquals(new double[] {24, -96, -10}, ConstructorNpcEffects.socket(32002));
		assertArrayEquals(new double[] {0, -110, -30}, ConstructorNpcEffects.socket(32001));
		// The model Canvas.method324 gives for 32006 is 140 wider in x from method3762(30) than
		// from method3762(0).
		assertEquals(140, width(Canvas.method324(32006).method3762(30)) - width(Canvas.method324(32006).method3762(0)));
	}

	static int width(Model model) {
		// Width is the spread between the largest and smallest x.
		return IntStream.of(model.verticesX).max().getAsInt() - IntStream.of(model.verticesX).min().getAsInt();
	}

	@Test
	void j14GokuEffectsPulseGrowStretchAndSockets() {
		// Effect 32037 widens with time, from -48 at 0 to -144 at 600.
		assertEquals(-48, AuthoredEffectsRuntime.model(32037, 0, 128, 0).verticesX[0]);
		assertEquals(-144, AuthoredEffectsRuntime.model(32037, 600, 128, 0).verticesX[0]);
		// 32022's far point follows the length argument, -640 for 640, but stops at -1800 for
		// 5000.
		assertEquals(-640, AuthoredEffectsRuntime.model(32022, 0, 640, 0).verticesZ[2]);
		assertEquals(-1800, AuthoredEffectsRuntime.model(32022, 0, 5000, 0).verticesZ[2]);
		assertEquals(-40, AuthoredEffectsRuntime.model(32020, 0, 128, 0).verticesX[0]);
		assertEquals(-41, AuthoredEffectsRuntime.model(32020, 120, 128, 0).verticesX[0]);
		assertTrue(GokuEffects.beam(32022) && !GokuEffects.beam(32023));
		assertArrayEquals(new double[] {0, -80, -60}, GokuEffects.socket(32022));
		assertArrayEquals(new double[] {0, -100, 0}, GokuEffects.socket(32021));
	}

	@Test
	void j15WeaponEffects() {
		Projectile daemon = projectile(32000);
		assertTrue(AuthoredEffectsRuntime.projectile(daemon));
		assertEquals(40, AuthoredEffectsRuntime.projectileModel(daemon).indicesCount);
		assertEquals(EquipmentWeaponEffects.BONE, AuthoredEffectsRuntime.projectileModel(projectile(32090)).faceColors1[0]);
		assertTrue(AuthoredEffectsRuntime.projectileModel(projectile(32092)).indicesCount > 0);
		// Effect 32091 is wider at time 500 than at 0.
		assertTrue(width(AuthoredEffectsRuntime.model(32091, 500, 128, 0)) > width(AuthoredEffectsRuntime.model(32091, 0, 128, 0)));
		assertEquals(40, AuthoredEffectsRuntime.model(32093, 0, 128, 0).indicesCount);
	}

	@Test
	void j16SpotAnimsAttachToTheActor() {
		NPC caster = Example.npc(15000);
		Model body = Example.body();
		// A spot whose second value is -1 counts as no authored spot, and attach returns the body
		// object unchanged.
		caster.spotAnims.add(new ActorSpotAnim(32003, -1, 0));
		assertFalse(AuthoredEffectsRuntime.hasAuthoredSpots(caster));
		assertSame(body, AuthoredEffectsRuntime.attach(caster, body));
		caster.spotAnims.add(new ActorSpotAnim(100, 0, 0));
		caster.graphicsCount = 2;
		assertTrue(AuthoredEffectsRuntime.hasAuthoredSpots(caster));
		// With a second spot and graphicsCount 2 the check passes, yet attach still adds no
		// vertices.
		assertEquals(body.verticesCount, AuthoredEffectsRuntime.attach(caster, body).verticesCount);
		caster.spotAnims.add(new ActorSpotAnim(32003, 0, 40));
		Model shown = AuthoredEffectsRuntime.attach(caster, body), impact = AuthoredEffectsRuntime.model(32003, 0, 128, 0);
		// The 32003 spot with value 40 appends the impact's vertices after the body's, each lifted
		// 40 in y.
		assertEquals(body.verticesCount + impact.verticesCount, shown.verticesCount);
		assertEquals(impact.verticesY[0] - 40, shown.verticesY[body.verticesCount]);
	}

	@Test
	void j17RaptureDeformsTheWearer() {
		Player reaper = Example.player(0, 3, 62604);
		assertTrue(RaptureRuntime.handles(reaper));
		reaper.sequence = 390;
		// An unrelated sequence turns the runtime off; ATTACK at cycle 15 turns it back on.
		assertFalse(RaptureRuntime.handles(reaper));
		reaper.sequence = RaptureRuntime.ATTACK;
		reaper.sequenceFrameCycle = 15;
		assertTrue(RaptureRuntime.handles(reaper));
		Model body = reaper.appearance.body, slashing = RaptureRuntime.model(reaper);
		// The slash adds 12 faces, moves some z values and sets the player's modelHeight to the
		// new model's height.
		assertEquals(body.indicesCount + 12, slashing.indicesCount);
		assertTrue(IntStream.range(0, body.verticesCount).anyMatch(v -> slashing.verticesZ[v] != body.verticesZ[v]));
		assertEquals(slashing.getModelHeight(), reaper.modelHeight);
		reaper.sequenceFrameCycle = 27;
		// By cycle 27 the extra faces are gone.
		assertEquals(body.indicesCount, RaptureRuntime.model(reaper).indicesCount);
		reaper.sequence = RaptureRuntime.SPECIAL;
		reaper.sequenceFrameCycle = 52;
		// At 1040 ms the crescent's last inner point sits at depth -225; a target 500 away moves it to -269.
		Model plain = RaptureRuntime.model(reaper);
		assertEquals(-225, plain.verticesZ[plain.verticesCount - 1]);
		reaper.interacting = Example.npc(15000);
		reaper.interacting.x = 500;
		Model aimed = RaptureRuntime.model(reaper);
		assertEquals(-269, aimed.verticesZ[aimed.verticesCount - 1]);
	}

	@Test
	void j18TheMaskKeepsTheHeadRigid() {
		for (boolean mask : new boolean[] {false, true}) {
			// The same attack frame is posed with and without the mask in slot 0.
			Player reaper = mask ? Example.player(1, 0, 62608, 3, 62604) : Example.player(1, 3, 62604);
			reaper.sequence = RaptureRuntime.ATTACK;
			reaper.sequenceFrameCycle = 22;
			Model body = reaper.appearance.body, posed = RaptureRuntime.model(reaper);
			int[] head = body.vertexLabels[1];
			double worst = 0;
			for (int i = 1; i < head.length; i++)
				worst = Math.max(worst, Math.abs(distance(posed, head[0], head[i]) - distance(body, head[0], head[i])));
			// Head vertices keep their distances to the first head vertex within 1.5 exactly when
			// the mask is worn.
			assertEquals(mask, worst < 1.5);
		}
	}
}
