/*
 * Checks the image filters of NativeLib on tiny generated images. Each call takes ARGB pixels as a
 * row-major int array, with the row and column counts, and returns the result array.
 * GetOutputRowSize and GetOutputColSize report the size of the last output, which assertSize
 * compares with the array. The painter is stepwise: PainterPreProcessing, then PainterProcessing
 * repeated until GetPaintState is 2, then GetPaintArray and finally PainterPostProcessing.
 */
package zenvara.PicArts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of libimage on small images; callers pass (pixels, rows, cols, ...). */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {
	private final NativeLib lib = new NativeLib();

	private static int[] flat(int n, int color) {
		int[] a = new int[n];
		Arrays.fill(a, color);
		return a;
	}

	/**
	 * Checks the dimensions the library reports for its last output as well as the array's length.
	 */
	private void assertSize(int rows, int cols, int[] out) {
		assertEquals(rows, lib.GetOutputRowSize());
		assertEquals(cols, lib.GetOutputColSize());
		assertEquals(rows * cols, out.length);
	}

	@Test
	public void neutralValuesGiveTheInputBack() {
		int rows = 12, cols = 20;
		int[] photo = new int[rows * cols];
		Random r = new Random(7);
		for (int i = 0; i < photo.length; i++)
			photo[i] = 0xFF000000 | r.nextInt(0x1000000);
		// The neutral settings: mixer shifts 0, hue 50 with saturation 0, brightness and contrast
		// 0. Each must give the photo back unchanged.
		int[][] outs = {lib.RGBMixer(photo, rows, cols, 0, 0, 0), lib.HueSaturation(photo, rows, cols, 50, 0),
				lib.BrightnessContrast(photo, rows, cols, 0, 0)};
		for (int[] out : outs)
			assertArrayEquals(photo, out);
		assertSize(rows, cols, outs[2]);
		// away from neutral they change: more red, half a turn of hue, brighter
		int grey = 0xFF808080;
		assertTrue(((lib.RGBMixer(new int[] {grey}, 1, 1, 50, 0, 0)[0] >> 16) & 255) > 0x80);
		// Hue 100 turns pure red into cyan, the opposite colour.
		assertEquals(0xFF00FFFF, lib.HueSaturation(new int[] {0xFFFF0000}, 1, 1, 100, 0)[0]);
		assertTrue((lib.BrightnessContrast(new int[] {grey}, 1, 1, 50, 0)[0] & 255) > 0x80);
	}

	@Test
	public void thresholdSplitsAtT() {
		int[] greys = new int[256];
		for (int v = 0; v < 256; v++)
			greys[v] = 0xFF000000 | v * 0x010101;
		int[] out = lib.Threshold(greys, 16, 16, 100);
		assertSize(16, 16, out);
		for (int v = 0; v < 256; v++)
			assertEquals("grey " + v, v >= 100 ? 0xFFFFFFFF : 0xFF000000, out[v]);
	}

	@Test
	public void flatImageEmbossesToOneMidGreyAndSharpenKeepsIt() {
		int[] photo = flat(8 * 10, 0xFF336699);
		for (int direction = 0; direction < 4; direction++)
			assertArrayEquals(flat(80, 0xFF808080), lib.Emboss(photo, 8, 10, direction));
		assertArrayEquals(photo, lib.Sharpen(photo, 8, 10));
	}

	@Test
	public void threeDOutputIsNarrowerByTheShiftAndSaysSo() {
		int rows = 10, cols = 200;
		int[] photo = new int[rows * cols];
		for (int i = 0; i < photo.length; i++)
			photo[i] = 0xFF000000 | (i % cols) * 0x010101;
		for (int mode = 0; mode < 3; mode++) {
			int[] out = lib.OneViewtoTwoView(photo, rows, cols, 50, mode);
			// The shift is the number of columns the 3D output lost.
			int w = lib.GetOutputColSize(), shift = cols - w;
			assertSize(rows, w, out);
			assertTrue(shift > 0 && shift < cols / 4);
			// the left copy gives one channel, shifted by the cut width; the right copy the others
			int mask = 0xFF0000 >> (8 * mode);
			// For example, with mode 0 and a shift of 10, red comes from photo[10] (10) and green
			// and blue from photo[0] (0), so out[0] is 0xFF0A0000.
			assertEquals((photo[shift] & mask) | (photo[0] & 0xFFFFFF & ~mask) | 0xFF000000, out[0]);
		}
	}

	@Test
	public void noiseAddsGrainButKeepsAFlatImagesMean() {
		int[] out = lib.AddNoise(flat(64 * 64, 0xFF808080), 64, 64, 100);
		assertSize(64, 64, out);
		double sum = 0;
		for (int p : out)
			sum += p & 255;
		// The blue channel's mean stays within 0.5 of 128, so the grain neither brightens nor
		// darkens the image on average.
		assertEquals(128, sum / out.length, 0.5);
		// Neighbouring pixels differ, which shows that grain was added.
		assertNotEquals(out[0], out[1]);
	}

	@Test
	public void painterStepsToTheEndAndResemblesThePhoto() {
		int rows = 48, cols = 64;
		int[] colors = {0xFFD02020, 0xFF20A040, 0xFF2040C0, 0xFFE0D040};
		int[] photo = new int[rows * cols];
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
				photo[y * cols + x] = colors[(y * 2 / rows) * 2 + x * 2 / cols];
		int[] first = null;
		for (int style = 1; style <= 4; style++) {
			lib.PainterPreProcessing(photo, rows, cols, style, 50, 50, 50, 50, 50);
			// State 0 after preprocessing; during the loop it is 1 while progress is under 100 and
			// 2 once progress reaches 100.
			assertEquals(0, lib.GetPaintState());
			int steps = 0, progress = 0;
			while (lib.GetPaintState() != 2) {
				lib.PainterProcessing();
				steps++;
				assertTrue(lib.GetProgress() >= progress);
				progress = lib.GetProgress();
				assertEquals(progress < 100 ? 1 : 2, lib.GetPaintState());
			}
			assertTrue("steps " + steps, steps >= 10 && steps < 100);
			// One more step after the end leaves the state at 2 and progress at 100.
			lib.PainterProcessing();
			assertEquals(2, lib.GetPaintState());
			assertEquals(100, lib.GetProgress());
			int[] canvas = lib.GetPaintArray();
			assertSize(rows, cols, canvas);
			lib.PainterPostProcessing();
			if (style == 1)
				first = canvas;
			// mean colour of each quadrant close to the photo's
			for (int q = 0; q < 4; q++)
				for (int shift = 0; shift <= 16; shift += 8) {
					double sum = 0;
					// Quadrant q covers row half q/2 and column half q%2; each channel's mean over
					// its rows*cols/4 pixels must lie within 30 of the colour's.
					for (int y = q / 2 * rows / 2; y < (q / 2 + 1) * rows / 2; y++)
						for (int x = q % 2 * cols / 2; x < (q % 2 + 1) * cols / 2; x++)
							sum += (canvas[y * cols + x] >> shift) & 255;
					assertEquals("style " + style + " quadrant " + q, (colors[q] >> shift) & 255, sum / (rows * cols / 4), 30);
				}
		}
		// seeded: the same style paints the same canvas again
		lib.PainterPreProcessing(photo, rows, cols, 1, 50, 50, 50, 50, 50);
		// PainterProcessing returns the paint state, so this loop runs the painting to the end.
		while (lib.PainterProcessing() != 2)
			;
		// A second style-1 run gives exactly the first canvas, so painting is repeatable.
		assertArrayEquals(first, lib.GetPaintArray());
		lib.PainterPostProcessing();
	}
}
