/*
 * Builds gzip-compressed NPC and rig banks byte by byte, feeds them to the three bank loaders, and
 * checks each refusal message and then the sampled values. npc and rig write a correct bank by
 * default, and each of their arguments can be moved off that value to break one part. npcRules
 * runs the shared NPC refusals for any loader passed as a Loader and returns the bank that does
 * load. The tests then sample it, so a loader must pass every check in npcRules before any
 * sampling assertion runs.
 */
package mapped;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

/** The three bank loaders, on streams built here: what each rejects, and how clips are sampled. */
class BanksTest {
	/**
	 * Lets a constructor reference or lambda stand for any of the loaders, so the same refusal
	 * checks serve all of them.
	 */
	interface Loader {
		Object load(InputStream input) throws IOException;
	}

	static InputStream gzip(ByteArrayOutputStream raw) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// The stream is closed before toByteArray runs, because closing writes the gzip trailer;
		// reading earlier would give a truncated stream.
		try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
			raw.writeTo(out);
		}
		return new ByteArrayInputStream(packed.toByteArray());
	}

	/**
	 * An NPC bank of one triangle and clips of three frames (x, y and z step 0, 10, 20; alpha 0,
	 * 100, 200); the first clip loops. Each argument can break one part.
	 */
	static InputStream npc(String tag, int ground, int flight, int interval, int clips, int firstClip, int corner, int trailing)
			throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(raw);
		out.write(tag.getBytes(StandardCharsets.US_ASCII));
		// Header shorts in order: ground, flight, three fixed values, clip count, frame interval,
		// two fixed values, the corner value that npcRules varies to break topology, and 900.
		for (int value : new int[] {ground, flight, 3, 1, clips, interval, 16, 0, 1, corner, 900})
			out.writeShort(value);
		out.writeByte(1);
		for (int clip = 0; clip < clips; clip++) {
			out.writeShort(firstClip + clip);
			// Each clip lasts two intervals over three frames, so with interval 40 the frames sit
			// at 0, 40 and 80 ms.
			out.writeShort(interval * 2);
			out.writeShort(3);
			// Only clip 0 gets loop flag 1, so the first clip wraps and every later clip holds its
			// last frame.
			out.writeByte(clip == 0 ? 1 : 0);
			for (int frame = 0; frame < 3; frame++) {
				for (int coordinate = 0; coordinate < 9; coordinate++)
					out.writeShort(frame == 0 ? 0 : 160);
				// Alpha is written as one byte, so 200 is stored with its high bit set and must be
				// read back unsigned.
				out.writeByte(frame * 100);
			}
		}
		for (int i = 0; i < trailing; i++)
			out.writeByte(0);
		return gzip(raw);
	}

	/**
	 * Requires an IOException and compares its message exactly, so a loader that fails for another
	 * reason still fails the test.
	 */
	static void rejects(String message, Loader loader, InputStream input) {
		assertEquals(message, assertThrows(IOException.class, () -> loader.load(input)).getMessage());
	}

	/** Every broken part of an NPC bank is refused with its own message; the whole one loads. */
	static Object npcRules(Loader loader, String tag, int ground, int flight, int interval, int clips, int firstClip, String header)
			throws IOException {
		// Each call below changes one argument from the working bank, so each message is tied to
		// exactly one broken part.
		rejects("Unsupported NPC runtime version", loader, npc("CBNPC000", ground, flight, interval, clips, firstClip, 2, 0));
		// The loader refuses a ground value two off, and below one clip too many, both with the
		// loader-specific header message passed in.
		rejects(header, loader, npc(tag, ground + 2, flight, interval, clips, firstClip, 2, 0));
		rejects(header, loader, npc(tag, ground, flight, interval, clips + 1, firstClip, 2, 0));
		rejects("Invalid NPC topology", loader, npc(tag, ground, flight, interval, clips, firstClip, 3, 0));
		rejects("Invalid NPC clip header", loader, npc(tag, ground, flight, interval, clips, firstClip + 1, 2, 0));
		rejects("Unexpected trailing NPC animation data", loader, npc(tag, ground, flight, interval, clips, firstClip, 2, 1));
		// A null stream must also end in an IOException rather than any other exception.
		assertThrows(IOException.class, () -> loader.load(null));
		return loader.load(npc(tag, ground, flight, interval, clips, firstClip, 2, 0));
	}

	/** Expected x of the sample and the alpha of its face. */
	static void sampled(int x, int alpha, int[] xs, byte[] alphas) {
		assertArrayEquals(new int[] {x, x, x}, xs);
		// The byte is masked with 255 because alphas above 127 come back negative from a signed
		// byte.
		assertEquals(alpha, alphas[0] & 255);
	}

	@Test
	void seraphixBankRejectsBrokenPartsAndLoopsOrHolds() throws IOException {
		ConstructorNpcAnimationBank bank = (ConstructorNpcAnimationBank) npcRules(ConstructorNpcAnimationBank::new, "CBNPC002",
				15000, 15001, 40, 13, 32000, "Invalid Seraphix runtime header");
		int[] x = new int[3], y = new int[3], z = new int[3];
		byte[] alpha = new byte[1];
		// 80 + 20 is one full 80 ms loop plus 20 ms, so looping clip 32000 sits halfway from frame
		// 0 to frame 1 at 40 ms: x halfway from 0 to 10 is 5 and alpha halfway from 0 to 100 is
		// 50.
		bank.sample(32000, 80 + 20, x, y, z, alpha);
		sampled(5, 50, x, alpha);
		// Clip 32001 does not loop, so 800 ms, far past its 80 ms end, holds the last frame: x 20,
		// alpha 200.
		bank.sample(32001, 800, x, y, z, alpha);
		sampled(20, 200, x, alpha);
		// Thirteen clips start at 32000, so 32013 is one past the last and must be refused, as
		// must output arrays shorter than the triangle's three corners.
		assertThrows(IllegalArgumentException.class, () -> bank.sample(32013, 0, x, y, z, alpha));
		assertThrows(IllegalArgumentException.class, () -> bank.sample(32000, 0, new int[2], y, z, alpha));
	}

	@Test
	void gokuBankRejectsBrokenPartsAndLoopsOrHolds() throws IOException {
		GokuAnimationBank bank = (GokuAnimationBank) npcRules(input -> new GokuAnimationBank(input, 2), "GOKU0001", 15012, 15022, 60, 15, 32140,
				"Invalid Goku runtime header");
		int[] x = new int[3], y = new int[3], z = new int[3];
		byte[] alpha = new byte[1];
		// Interval 60 makes a 120 ms loop, so 210 wraps to 90 ms: halfway between frames at 60 and
		// 120, giving x 15 and alpha 150.
		bank.sample(32140, 120 + 90, x, y, z, alpha);
		sampled(15, 150, x, alpha);
		bank.sample(32141, 1000, x, y, z, alpha);
		sampled(20, 200, x, alpha);
		// A negative time is refused rather than wrapped.
		assertThrows(IllegalArgumentException.class, () -> bank.sample(32140, -1, x, y, z, alpha));
	}

	/** A rig of 100 vertices and four clips of 100 ms whose frame f offsets every coordinate by f. */
	static InputStream rig(String tag, int interval, int extraFrames, int trailing) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(raw);
		out.write(tag.getBytes(StandardCharsets.US_ASCII));
		for (int value : new int[] {100, interval, 16, 4})
			out.writeShort(value);
		for (int vertex = 0; vertex < 100; vertex++)
			for (int value : new int[] {vertex, 0, 0, vertex % 3})
				out.writeShort(value);
		for (int clip = 0; clip < 4; clip++) {
			// With interval 20 this is 100 / 20 + 1 = 6 frames covering 0 to 100 ms; extraFrames
			// adds frames the clip header must refuse.
			int frames = 100 / interval + 1 + extraFrames;
			out.writeShort(100);
			out.writeShort(frames);
			for (int frame = 0; frame < frames; frame++)
				for (int i = 0; i < 300; i++)
					out.writeShort(frame * 16);
		}
		for (int i = 0; i < trailing; i++)
			out.writeByte(0);
		return gzip(raw);
	}

	@Test
	void raptureBankRejectsBrokenPartsAndLoopsOrHolds() throws IOException {
		Loader loader = RaptureRuntime.Bank::new;
		rejects("Rapture format", loader, rig("RAPRIG02", 20, 0, 0));
		rejects("Rapture rig header", loader, rig("RAPRIG01", 25, 0, 0));
		// One frame more than 100 / interval + 1 is refused by the clip header check.
		rejects("Rapture clip header", loader, rig("RAPRIG01", 20, 1, 0));
		rejects("Rapture trailing data", loader, rig("RAPRIG01", 20, 0, 1));
		RaptureRuntime.Bank bank = new RaptureRuntime.Bank(rig("RAPRIG01", 20, 0, 0));
		// With frame f worth f and frames every 20 ms, 0.5 means clip 0 at 110 ms wrapped to 10
		// ms, and 4.5 means clip 1 read -10 ms as 90 ms.
		assertEquals(0.5, bank.delta(0, 110, 7, 0));
		assertEquals(4.5, bank.delta(1, -10, 7, 1));
		// Clip 2 at 500 ms holds its last frame, 5, while clip 3 gives 0 at -10 ms instead of
		// wrapping like clip 1.
		assertEquals(5.0, bank.delta(2, 500, 7, 2));
		assertEquals(0.0, bank.delta(3, -10, 7, 2));
	}
}
