/*
 * Checks three edge cases of MathUtils: a three-byte value with the top bit set in each byte
 * round-trips, a large fixed-point square root converges, and hue 360 wraps to red.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilsTest {
    @Test
    public void readMediumGivesBackWhatWriteMediumWrote() {
        byte[] bytes = new byte[3];
        MathUtils.writeMedium(bytes, 0x80ff80);
        assertEquals(0x80ff80, MathUtils.readMedium(bytes));
    }

    @Test
    public void theSquareRootOfALargeValueConverges() {
        assertEquals(100 << 16, MathUtils.sqrtFixed(10000 << 16), 1 << 8);
    }

    @Test
    public void aHueOf360IsRedAgain() {
        char[] rgb = {1, 2, 3};
        MathUtils.hsvToRgb(new float[] {360f, 1f, 1f}, rgb);
        assertEquals("255 0 0", (int) rgb[0] + " " + (int) rgb[1] + " " + (int) rgb[2]);
    }
}
