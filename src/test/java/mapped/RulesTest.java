/*
 * Checks the rules the job tests rely on, mostly below the hook level. The JSON effect and item
 * loaders are tested through Isolated, which loads the project's classes afresh and serves a
 * test-built resource, so each install or item file starts from fresh static state. Other tests
 * call effect timing, Dragon Warrior set and colour detection, rig skins and the rig mapping cache
 * directly. Built inputs differ from a working one in a single value, so each refusal message is
 * tied to one rule.
 */
package mapped;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: JSON loaders, effect timing, set detection, item data, rig mapping. */
class RulesTest {
	static String cause(Isolated isolated, String type) {
		// install must fail with IllegalStateException; the message compared is its cause's, which
		// carries the loader's own wording.
		IllegalStateException failure = assertThrows(IllegalStateException.class, () -> isolated.call(type, "install"));
		return failure.getCause().getMessage();
	}

	static String seraphixEffects(int version, String beam) {
		return "{\"version\":" + version + ",\"sockets\":{\"beam\":" + beam + ",\"bident\":[0,0,0]},"
				+ "\"bident\":{\"tipDistance\":50,\"vertices\":[[0,0,0],[1,0,0],[0,1,0]],\"faces\":[{\"indices\":[0,1,2],\"colour\":1}]}}";
	}

	/** 63 one-triangle effects with the given source id in place of 5606, and a ki-ball socket. */
	static String gokuEffects(int version, int lastOfFirstGroup, String kiBall) {
		// Ids run in groups of seven, 5600 + i / 7 * 10 + i % 7; for example i = 9 gives 5612.
		// Entry 6, normally 5606, takes the given id instead.
		String effects = IntStream.range(0, 63).map(i -> i == 6 ? lastOfFirstGroup : 5600 + i / 7 * 10 + i % 7)
				.mapToObj(id -> "{\"id\":" + id + ",\"kind\":\"ki-ball\",\"mesh\":{\"vertices\":[[0,0,0],[1,0,0],[0,1,0]],"
						+ "\"faces\":[{\"indices\":[0,1,2],\"colour\":1}]}}")
				.collect(joining(","));
		return "{\"version\":" + version + ",\"sockets\":{\"ki-ball\":" + kiBall + ",\"spirit-ball\":[0,0,0],"
				+ "\"kamehameha-segment\":[0,0,0]},\"effects\":[" + effects + "]}";
	}

	@Test
	void effectLoadersRejectWrongVersionsSocketsAndIds() throws Throwable {
		String seraphix = "custom-builder/seraphix-effects.json", goku = "custom-builder/goku/goku-effects.json";
		// Version 1 with in-range sockets installs, and each call below changes only the version,
		// one socket coordinate, or one id.
		new Isolated(seraphix, seraphixEffects(1, "[0,0,0]")).call("ConstructorNpcEffects", "install");
		assertEquals("Unsupported Seraphix effects", cause(new Isolated(seraphix, seraphixEffects(2, "[0,0,0]")), "ConstructorNpcEffects"));
		assertEquals("Invalid effect socket", cause(new Isolated(seraphix, seraphixEffects(1, "[0,0,601]")), "ConstructorNpcEffects"));
		new Isolated(goku, gokuEffects(1, 5606, "[0,0,0]")).call("GokuEffects", "install");
		assertEquals("Invalid Goku effects version", cause(new Isolated(goku, gokuEffects(2, 5606, "[0,0,0]")), "GokuEffects"));
		assertEquals("Invalid socket", cause(new Isolated(goku, gokuEffects(1, 5606, "[0,0,401]")), "GokuEffects"));
		// Putting 5617 in place of 5606 is refused with the duplicate-or-invalid id message.
		assertEquals("Duplicate/invalid Goku effect ID", cause(new Isolated(goku, gokuEffects(1, 5617, "[0,0,0]")), "GokuEffects"));
	}

	@Test
	void spotAgeAndProjectileSpeed() {
		assertEquals(0, AuthoredEffectsRuntime.spotAge(-1));
		assertEquals(60, AuthoredEffectsRuntime.spotAge(3));
		// 3 gives 60 and -2 gives 1,310,680, which is 65534 × 20, while -1 gives 0.
		assertEquals(1_310_680, AuthoredEffectsRuntime.spotAge(-2));
		Projectile beam = JobsTest.projectile(32022);
		beam.cycleStart = 10;
		beam.cycleEnd = 19;
		// The same beam is 50 long with cycles 10 to 19 and 8 long once cycleEnd is 0.
		assertEquals(-50, AuthoredEffectsRuntime.projectileModel(beam).verticesZ[2]);
		beam.cycleEnd = 0;
		assertEquals(-8, AuthoredEffectsRuntime.projectileModel(beam).verticesZ[2]);
	}

	static int[] wearing(int set, int... slots) {
		int[] equipment = new int[12];
		for (int i = 0; i < 5; i++)
			equipment[slots[i]] = DragonWarriorVisuals.FIRST + set * 5 + i + 512;
		return equipment;
	}

	@Test
	void dragonWarriorSetAndColour() {
		assertEquals(DragonWarriorVisuals.GOLD, DragonWarriorVisuals.color(wearing(0, 0, 4, 7, 10, 9)));
		assertEquals(DragonWarriorVisuals.BLUE, DragonWarriorVisuals.color(wearing(1, 0, 4, 7, 10, 9)));
		// Set 2 with its last piece in slot 1 instead of 9 gives GREEN; with slot 9 set reports -1
		// but the colour is PURPLE.
		assertEquals(DragonWarriorVisuals.GREEN, DragonWarriorVisuals.color(wearing(2, 0, 4, 7, 10, 1)));
		assertEquals(-1, DragonWarriorVisuals.set(wearing(2, 0, 4, 7, 10, 9)));
		assertEquals(DragonWarriorVisuals.PURPLE, DragonWarriorVisuals.color(wearing(2, 0, 4, 7, 10, 9)));
		// An array of only 11 slots gives -1.
		assertEquals(-1, DragonWarriorVisuals.set(new int[11]));
	}

	@Test
	void itemHexColoursAndEasing() throws Throwable {
		StringBuilder items = new StringBuilder("{\"schemaVersion\":1,\"items\":{"
				+ "\"1\":{\"effects\":{\"stages\":[{\"trigger\":\"ambient\",\"components\":[{\"primaryColour\":\"#ff0000\"}]}]}},"
				+ "\"2\":{\"effects\":{\"stages\":[{\"trigger\":\"ambient\",\"components\":[{\"primaryColour\":\"red\"}]}]}}");
		// Items 3 to 6 each use one easing on a 0 to 2000 ms key pair reaching offsetY -100, cut
		// off at durationMs 1000, which is halfway.
		String[] easings = {"easeIn", "easeOut", "step", "bounce"};
		for (int i = 0; i < easings.length; i++)
			items.append(",\"").append(3 + i).append("\":{\"animation\":{\"attachmentAnchor\":\"root\",\"durationMs\":1000,\"playbackSpeed\":1e9,")
					.append("\"keyframes\":[{\"timeMs\":0,\"easing\":\"").append(easings[i])
					.append("\"},{\"timeMs\":2000,\"transform\":{\"offsetY\":-100}}]}}");
		Isolated isolated = new Isolated("rsps-item-constructor/runtime-items.json", items.append("}}").toString());
		Object body = isolated.call("Example", "body");
		int faces = (int) Isolated.field(body, "indicesCount");
		// Equipment 513 and 514 are items 1 and 2 offset by 512; their aura faces start at the
		// body's face count, and the faces checked are 0 and 4 past it.
		int[] colours = (int[]) Isolated.field(isolated.call("EquipmentMaterials", "aura", body, new int[] {513, 514}), "faceColors1");
		assertArrayEquals(new int[] {0x3bf, 0x0fc9}, new int[] {colours[faces], colours[faces + 4]});
		int headY = ((int[]) Isolated.field(body, "verticesY"))[((int[][]) Isolated.field(body, "vertexLabels"))[1][0]];
		// Halfway values: easeIn gives 0.5² × -100 = -25, easeOut gives (1 - 0.5²) × -100 = -75,
		// step gives 0 and bounce gives -50.
		int[] expected = {-25, -75, 0, -50};
		for (int i = 0; i < easings.length; i++) {
			// The first pose starts the item's clock at frame 0; the next, a moment later at this
			// speed, holds at durationMs.
			for (int expectedY : new int[] {headY, headY + expected[i]}) {
				Object posed = isolated.call("Example", "body");
				isolated.call("EquipmentMaterials", "applyPose", posed, 3 + i, 0);
				assertEquals(expectedY, ((int[]) Isolated.field(posed, "verticesY"))[((int[][]) Isolated.field(body, "vertexLabels"))[1][0]], easings[i]);
			}
		}
	}

	@Test
	void rigSkinsAndMappingCache() {
		Model labelled = RaptureRuntime.allocate(3, 0);
		labelled.vertexLabels = new int[][] {null, {0, 5, -1}, {0, 1}};
		// A vertex listed in two groups takes the later one, so vertices 0 and 1 get 2 and
		// unlisted vertex 2 gets -1; entries 5 and -1 lie outside the three vertices and change
		// nothing.
		assertArrayEquals(new int[] {2, 2, -1}, RaptureRuntime.skins(labelled));
		RaptureRuntime.Bank bank = RaptureRuntime.BANKS[0];
		Model probe = RaptureRuntime.allocate(3, 0);
		for (int vertex = 0; vertex < 3; vertex++) {
			// All three probe vertices sit on the bank's first rest vertex, so only their labels
			// set them apart.
			probe.verticesX[vertex] = bank.rest[0];
			probe.verticesY[vertex] = bank.rest[1];
			probe.verticesZ[vertex] = bank.rest[2];
		}
		probe.vertexLabels = new int[28][];
		probe.vertexLabels[1] = new int[] {0};
		probe.vertexLabels[27] = new int[] {1};
		int[] mapped = RaptureRuntime.mappingFor(probe, bank);
		// Vertex 0, in group 1, maps to a bank vertex of skin 1, while the other two map to bank
		// vertex 0.
		assertEquals(1, bank.skin[mapped[0]]);
		assertArrayEquals(new int[] {0, 0}, new int[] {mapped[1], mapped[2]});
		// The same unchanged model gets the same array back, and moving one coordinate gives a new
		// one.
		assertSame(mapped, RaptureRuntime.mappingFor(probe, bank));
		probe.verticesX[2]++;
		int[] moved = RaptureRuntime.mappingFor(probe, bank);
		assertNotSame(mapped, moved);
		for (int other = 0; other < 16; other++) {
			Model filler = RaptureRuntime.allocate(1, 0);
			filler.verticesX[0] = 5000 + other;
			RaptureRuntime.mappingFor(filler, bank);
		}
		// After sixteen other models are mapped, the probe gets a new array again, so the cache
		// did not keep its earlier entry.
		assertNotSame(moved, RaptureRuntime.mappingFor(probe, bank));
	}
}
