/*
 * Exercises the animator, sheet unloading and a variable-width bitmap font on small hand-built
 * inputs instead of the game's resources. The sheet helper fills the frame rectangles with zeros
 * and writes the sequence table as little-endian shorts, so every test gets the same two usable
 * sequences.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DrawingTest {
    @Test
    public void aReversedLoopShowsFrameZeroBeforeItWraps() {
        Animator animator = sheet().createAnimator();
        Animator.setReverse(animator, true);
        Animator.play(animator, 0, true, true);
        int[] frames = new int[3];
        for (int i = 0; i < frames.length; i++) {
            Animator.advance(animator, 150L);
            frames[i] = (Integer) Emulator.field(animator, Animator.class, "frame");
        }
        // The expected order shows the reversed loop reaching frame 0 before it wraps to the last
        // frame, 2.
        assertArrayEquals(new int[] {1, 0, 2}, frames);
    }

    @Test
    public void anAnimatorWithoutASheetStandsStill() {
        Animator.advance(new Animator(null), 150L);
    }

    @Test
    public void unloadingASequencePassesOverPartsOutsideTheFrameTable() {
        SpriteSheet sheet = sheet();
        sheet.loadImages(null, 1);
        assertTrue(sheet.unloadImages(1));
    }

    @Test
    public void theCharacterAfterAFontsLastGlyphHasNoWidth() {
        // Glyphs start at 'A' and three widths are given, so 'C' is the last glyph with width 7
        // and 'D' falls past the table.
        BitmapFont font = BitmapFont.ofVariable(null, 10, 0, 'A', 3, new int[][] {{0, 0, 5}, {0, 0, 6}, {0, 0, 7}}, false);
        assertEquals(7, font.getCharWidth('C'));
        assertEquals(0, font.getCharWidth('D'));
    }

    /** Sequence 0 has three frames of 100 ms; sequence 1 one frame whose part lies past the frame table. */
    private static SpriteSheet sheet() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadFrameRects(new ByteArrayInputStream(new byte[680]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shorts(out, 3, 100, 0, 100, 0, 100, 0);
        shorts(out, 1, 100, 1, 100, 0, 0);
        // Sequences 2 to 45 each get a frame count of zero, filling the table out to 46 sequences.
        for (int seq = 2; seq < 46; seq++) {
            shorts(out, 0);
        }
        sheet.loadSequences(new ByteArrayInputStream(out.toByteArray()));
        return sheet;
    }

    private static void shorts(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            out.write(v & 255);
            // Low byte first, then the next eight bits; bits above 16 are dropped.
            out.write(v >> 8 & 255);
        }
    }
}
