package mapped;

import java.util.stream.IntStream;
import net.runelite.api.ActorSpotAnim;

/**
 * Plays the game client's part: builds a body, players, NPCs, spot anims, projectiles and an item,
 * calls each job's hook the way the client would, and prints one line per job.
 */
public class Example {
	/** Face colours the shipped runtime-items.json names: a texture material and a chain. */
	static final int TEXTURE = 10940, CHAIN = 41542;

	/**
	 * A labelled body: label 0 torso, belt and legs, 1 head, 2 arm, 3 sash, 27 the left hand, with
	 * Dragon Warrior BLUE and CORE faces and face priorities.
	 */
	public static Model body() {
		ConstructorNpcEffects.Builder builder = new ConstructorNpcEffects.Builder();
		int[][] labels = new int[28][];
		labels[0] = IntStream.concat(IntStream.concat(
				box(builder, 0, -110, 0, 20, 40, 10, DragonWarriorVisuals.BLUE),
				box(builder, 0, -65, 0, 21, 5, 11, DragonWarriorVisuals.CORE)),
				box(builder, 0, -30, 0, 15, 30, 8, TEXTURE)).toArray();
		labels[1] = box(builder, 0, -170, 0, 12, 14, 12, TEXTURE).toArray();
		labels[2] = box(builder, 35, -110, 0, 6, 30, 6, DragonWarriorVisuals.BLUE).toArray();
		int sash = builder.vertices.size();
		for (int row = 0; row < 5; row++) {
			builder.vertex(-8, -130 + row * 20, 14);
			builder.vertex(8, -130 + row * 20, 14);
		}
		for (int row = sash; row < sash + 8; row += 2) {
			builder.face(row, row + 1, row + 3, CHAIN, 0);
			builder.face(row, row + 3, row + 2, CHAIN, 0);
		}
		labels[3] = IntStream.range(sash, sash + 10).toArray();
		labels[27] = box(builder, 35, -72, 0, 5, 5, 5, DragonWarriorVisuals.CORE).toArray();
		Model body = builder.build().copy$toModel(64, 768, -50, -10, -50);
		body.vertexLabels = labels;
		body.faceRenderPriorities = new byte[body.indicesCount];
		for (int face = 0; face < body.indicesCount; face++)
			body.faceRenderPriorities[face] = (byte) (face % 4);
		return body;
	}

	static IntStream box(ConstructorNpcEffects.Builder builder, int x, int y, int z, int w, int h, int d, int colour) {
		int base = builder.vertices.size();
		for (int corner = 0; corner < 8; corner++)
			builder.vertex(x + ((corner & 1) == 0 ? -w : w), y + ((corner & 2) == 0 ? -h : h), z + ((corner & 4) == 0 ? -d : d));
		for (int[] quad : new int[][] {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}}) {
			builder.face(base + quad[0], base + quad[1], base + quad[2], colour, 0);
			builder.face(base + quad[0], base + quad[2], base + quad[3], colour, 0);
		}
		return IntStream.range(base, base + 8);
	}

	/** A player with the body and the given items, as slot, item id pairs (stored as id + 512). */
	public static Player player(int gender, int... slotItems) {
		Player player = new Player();
		player.appearance = new PlayerComposition();
		player.appearance.gender = gender;
		player.appearance.body = body();
		for (int i = 0; i < slotItems.length; i += 2)
			player.appearance.equipment[slotItems[i]] = slotItems[i + 1] + 512;
		player.idleSequence = 808;
		player.movementSequence = 808;
		return player;
	}

	public static NPC npc(int id) {
		NPC npc = new NPC();
		npc.definition = new NPCComposition();
		npc.definition.id = id;
		return npc;
	}

	static Projectile projectile(int id) {
		Projectile projectile = new Projectile();
		projectile.id = id;
		projectile.cycleStart = Client.cycle - 10;
		projectile.cycleEnd = Client.cycle + 20;
		projectile.speedX = 3;
		projectile.speedY = 4;
		return projectile;
	}

	static String size(Model model) {
		return model == null ? "none" : model.verticesCount + " vertices, " + model.indicesCount + " faces, height " + model.getModelHeight();
	}

	public static void main(String[] args) {
		Client.cycle = 1000;
		Model body = body();
		Model copy = ModelMaterials.share(new Model(new Model[] {body}, 1), body);
		Model joined = new Model(new Model[] {body, null, copy}, 3);
		System.out.println("J1 materials: captured " + ModelMaterials.colours(body).length + ", shared " + ModelMaterials.colours(copy).length
				+ ", merged " + ModelMaterials.colours(joined).length + " face colours");

		ItemComposition item = new ItemComposition();
		item.id = 62604;
		Model icon = ModelMaterials.inventory(body, item);
		System.out.println("J2 inventory: animated " + EquipmentMaterials.hasAnimatedMaterials(62604) + ", head face colour "
				+ body.faceColors1[36] + " -> " + icon.faceColors1[36]);

		Player local = player(0, 3, 62604, 4, 62605, 7, 62606, 10, 62607);
		class229.localPlayer = local;
		Player other = player(0, 3, 62604, 4, 62605, 7, 62606, 10, 62607);
		other.sequence = 390;
		Model worn = ModelMaterials.player(other.appearance.body, other);
		System.out.println("J3 worn (attack): " + size(worn) + ", sash vertex 4 x " + body.verticesX[body.vertexLabels[3][4]] + " -> "
				+ worn.verticesX[body.vertexLabels[3][4]]);
		System.out.println("J4 aura (local player): " + size(ModelMaterials.player(local.appearance.body, local)));

		Model sword = body();
		EquipmentMaterials.applyPose(sword, 62604, 1);
		System.out.println("J5 pose: animated " + EquipmentMaterials.hasAnimation(62604) + ", female head y " + body.verticesY[body.vertexLabels[1][0]]
				+ " -> " + sword.verticesY[body.vertexLabels[1][0]]);

		Player bleach = player(0, 0, 62608, 3, 62604, 4, 62605, 7, 62606, 10, 62607);
		Model shards = ModelMaterials.player(bleach.appearance.body, bleach);
		System.out.println("J6 Bleach with mask: " + size(shards) + ", priorities " + (shards.faceRenderPriorities == null ? "cleared" : "kept"));

		Player warrior = player(0, 0, 30408, 4, 30409, 7, 30410, 10, 30411, 9, 30412, 3, 30423);
		warrior.sequence = 390;
		warrior.interacting = npc(15000);
		Model dragon = ModelMaterials.player(warrior.appearance.body, warrior);
		System.out.println("J7 Dragon Warrior set " + DragonWarriorVisuals.set(warrior.appearance.equipment) + ": " + size(dragon)
				+ ", torso colour " + dragon.faceColors1[0]);

		Client.localPlayerIndex = 0;
		class229.localPlayer = warrior;
		warrior.x = 3200;
		warrior.y = 3200;
		DragonWarriorVisuals.capturePose(dragon, warrior);
		Projectile bolt = projectile(32501);
		bolt.field950 = -1;
		DragonWarriorVisuals.launch(bolt);
		System.out.println("J8 launch from hand: " + bolt.sourceX + ", " + bolt.sourceY + ", " + bolt.sourceZ + "; interpolated "
				+ DragonWarriorVisuals.interpolate(false, warrior));

		System.out.println("J9 Dragon Warrior projectile 32515: " + size(AuthoredEffectsRuntime.projectileModel(projectile(32515))));

		NPC seraphix = npc(15000);
		seraphix.sequence = 32007;
		seraphix.sequenceFrameCycle = 10;
		Model serpent = AuthoredNpcRuntime.model(seraphix);
		NPC miniphix = npc(AuthoredNpcRuntime.MINIPHIX);
		System.out.println("J10 Seraphix: " + size(serpent) + "; Miniphix " + size(AuthoredNpcRuntime.model(miniphix)));

		NPC goku = npc(16312);
		System.out.println("J11 Goku form 2: handled " + AuthoredNpcRuntime.handles(goku) + ", " + size(AuthoredNpcRuntime.model(goku)));

		System.out.println("J12 sequences: attack " + RaptureRuntime.sequence(new SequenceDefinition(), 32400).frameLengths[0]
				+ " ticks, 32011 " + RaptureRuntime.sequence(new SequenceDefinition(), 32011).frameLengths[0]
				+ " ticks, 32300 " + RaptureRuntime.sequence(new SequenceDefinition(), 32300).frameCount + " frames");

		System.out.println("J13 Seraphix bident: " + size(AuthoredEffectsRuntime.model(32002, 0, 128, 0)) + ", tip "
				+ ConstructorNpcEffects.weaponTipDistance + ", socket z " + ConstructorNpcEffects.socket(32002)[2]);

		System.out.println("J14 Goku beam 32022 at 640: " + size(AuthoredEffectsRuntime.model(32022, 0, 640, 0)) + ", socket y "
				+ GokuEffects.socket(32022)[1]);

		Projectile skull = projectile(32090);
		System.out.println("J15 weapon effects: skull " + size(AuthoredEffectsRuntime.projectileModel(skull)) + "; burst "
				+ size(AuthoredEffectsRuntime.model(32091, 300, 128, 0)));

		NPC caster = npc(15000);
		caster.spotAnims.add(new ActorSpotAnim(32003, 5, 40));
		caster.graphicsCount = 1;
		System.out.println("J16 spots: authored " + AuthoredEffectsRuntime.hasAuthoredSpots(caster) + ", body with spot "
				+ size(AuthoredEffectsRuntime.attach(caster, body)));

		Player reaper = player(0, 3, 62604);
		class229.localPlayer = reaper;
		reaper.sequence = RaptureRuntime.SPECIAL;
		reaper.sequenceFrameCycle = 50;
		reaper.interacting = npc(15000);
		reaper.interacting.x = 500;
		System.out.println("J17 Rapture special: handled " + RaptureRuntime.handles(reaper) + ", " + size(RaptureRuntime.model(reaper)));

		Player masked = player(1, 0, 62608, 3, 62604);
		masked.sequence = RaptureRuntime.ATTACK;
		masked.sequenceFrameCycle = 20;
		Model head = RaptureRuntime.model(masked);
		int[] anchor = body.vertexLabels[1];
		System.out.println("J18 masked head: edge " + (body.verticesX[anchor[1]] - body.verticesX[anchor[0]]) + " -> "
				+ Math.round(Math.hypot(Math.hypot(head.verticesX[anchor[1]] - head.verticesX[anchor[0]],
						head.verticesY[anchor[1]] - head.verticesY[anchor[0]]), head.verticesZ[anchor[1]] - head.verticesZ[anchor[0]])));
	}
}
