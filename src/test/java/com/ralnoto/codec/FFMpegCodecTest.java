package com.ralnoto.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric, as the app loads it, so that one class loader holds the native libraries. */
@RunWith(RobolectricTestRunner.class)
public class FFMpegCodecTest {
	static final int H264 = 1001, WIDTH = 352, HEIGHT = 288;

	/** The clip's first access unit: its bytes up to the first non-IDR slice. */
	static byte[] firstFrame() throws Exception {
		byte[] clip = Files.readAllBytes(Paths.get("stubs/clip.h264"));
		for (int i = 4; i + 3 < clip.length; i++) {
			if (clip[i - 1] == 0 && clip[i] == 0 && clip[i + 1] == 1 && (clip[i + 2] & 0x1f) == 1) {
				byte[] unit = new byte[i - 2];
				System.arraycopy(clip, 0, unit, 0, unit.length);
				return unit;
			}
		}
		throw new AssertionError("no second frame");
	}

	@Test
	public void decodesTheClipsFirstFrameToRgb565() throws Exception {
		FFMpegCodec codec = FFMpegCodec.getFFmpegCodec();
		int id = codec.InitCodec(WIDTH, HEIGHT, H264);
		assertTrue(id > 0);
		byte[] frame = firstFrame();
		byte[] pixels = new byte[WIDTH * HEIGHT * 2];
		assertTrue(codec.DecoderNal(frame, frame.length, pixels) > 0);
		// points of the test pattern (x, y, r, g, b), as Debian's ffmpeg decodes the frame
		int[][] expected = { { 20, 20, 0, 0, 0 }, { 100, 60, 254, 0, 253 }, { 200, 100, 253, 253, 0 },
				{ 60, 250, 255, 238, 0 }, { 250, 270, 0, 255, 0 } };
		for (int[] point : expected) {
			int at = 2 * (point[1] * WIDTH + point[0]);
			int rgb565 = (pixels[at] & 0xff) | (pixels[at + 1] & 0xff) << 8;
			int[] rgb = { (rgb565 >> 11) << 3, ((rgb565 >> 5) & 0x3f) << 2, (rgb565 & 0x1f) << 3 };
			for (int c = 0; c < 3; c++) {
				assertEquals("pixel " + point[0] + "," + point[1], point[2 + c], rgb[c], 20);
			}
		}
		// an output buffer too small for the picture is refused, not overrun
		assertTrue(codec.DecoderNal(frame, frame.length, new byte[100]) < 0);
		assertTrue(codec.UninitCodec(id));
	}

	@Test
	public void unknownCodecFailsAndOnlyTheLatestSessionCloses() {
		FFMpegCodec codec = FFMpegCodec.getFFmpegCodec();
		assertEquals(-1, codec.InitCodec(WIDTH, HEIGHT, 999));
		int older = codec.InitCodec(WIDTH, HEIGHT, H264);
		int latest = codec.InitCodec(WIDTH, HEIGHT, 1002);
		assertTrue(older > 0 && latest > older);
		assertFalse(codec.UninitCodec(older));
		assertTrue(codec.UninitCodec(latest));
		assertFalse(codec.UninitCodec(latest));
	}
}
