/**
 * Static numeric helpers that keep no state, many in 16.16 fixed point where 65536 stands for 1.0.
 * They cover smoothstep in float and fixed form, a three-byte big-endian pack and unpack pair, and
 * RGB/HSV conversion with 0..255 channels held in char arrays. The rest are fixed-point square
 * root, multiply, sine, cosine and arccosine. mulFixed is the shared multiply that smoothstepFixed
 * builds on. The trig helpers convert to float, call Math or the local series acos, and scale the
 * result back by 65536.
 */
public final class MathUtils {
    /**
     * Gives 0 below edge0 and 1 at or above edge1. Between them t = (x - edge0) / (edge1 - edge0)
     * feeds 3t² - 2t³, so x halfway gives 0.5. When edge0 equals edge1 one of the first two
     * branches always applies, so the division is never reached.
     */
    public static final float smoothstep(float edge0, float edge1, float x) {
        float result;
        if (x < edge0) {
            result = 0.0F;
        } else if (x >= edge1) {
            result = 1.0F;
        } else {
            float t = (x - edge0) / (edge1 - edge0);
            float t2 = t * t;
            result = -2.0F * t2 * t + 3.0F * t2;
        }

        return result;
    }

    /**
     * Same curve in 16.16. t is computed in long so the 16-bit shift cannot overflow before the
     * divide. Example: edges 0 and 131072 with x = 65536 give t 32768, t2 16384, mulFixed(t2, t)
     * 8192, and a result of -16384 + 49152 = 32768, which is 0.5.
     */
    public static final int smoothstepFixed(int edge0, int edge1, int x) {
        int result;
        if (x < edge0) {
            result = 0;
        } else if (x >= edge1) {
            result = 65536;
        } else {
            int t = (int) (((long) (x - edge0) << 16) / (edge1 - edge0));
            int t2 = mulFixed(t, t);
            result = -2 * mulFixed(t2, t) + 3 * t2;
        }

        return result;
    }

    /**
     * Stores the low 24 bits big-endian in bytes[0..2] and drops any higher bits; 0x123456 gives
     * 0x12, 0x34, 0x56.
     */
    public static void writeMedium(byte[] bytes, int value) {
        bytes[0] = (byte) ((value & 16711680) >> 16);
        bytes[1] = (byte) ((value & '\uff00') >> 8);
        bytes[2] = (byte) (value & 255);
    }

    /**
     * Inverse of writeMedium; the result always lies in 0..16777215, so writing -1 reads back as
     * 16777215.
     */
    public static int readMedium(byte[] bytes) {
        // Java bytes are signed, so each is masked to 0..255 to read back what writeMedium wrote.
        return ((bytes[0] & 255) << 16) + ((bytes[1] & 255) << 8) + (bytes[2] & 255);
    }

    /**
     * Channels are scaled by 1/256 rather than 1/255, so a channel of 255 gives v just under 1.
     * Hue is in degrees within 0..360 and s and v are in 0..1. Black (v 0) and grey (delta 0) keep
     * s and hue at 0, which skips the divide by delta.
     */
    public static void rgbToHsv(char[] rgb, float[] hsv) {
        float r = rgb[0] * 0.00390625F;
        float g = rgb[1] * 0.00390625F;
        float b = rgb[2] * 0.00390625F;
        float max = (float) Math.max((double) r, Math.max((double) g, (double) b));
        float delta = max - (float) Math.min((double) r, Math.min((double) g, (double) b));
        float v = max;
        float s = 0.0F;
        float h = 0.0F;
        if (v != 0.0F) {
            s = delta / max;
        }

        if (s != 0.0F) {
            // The sector is picked by which channel holds the maximum; on a tie red is tested
            // first, then green.
            if (r == max) {
                h = 60.0F * (g - b) / delta;
            } else if (g == max) {
                h = 120.0F + 60.0F * (b - r) / delta;
            } else {
                h = 240.0F + 60.0F * (r - g) / delta;
            }

            // The red branch goes negative when b exceeds g, so 360 is added to bring the hue back
            // into 0..360.
            if (h < 0.0F) {
                h += 360.0F;
            }
        }

        hsv[0] = h;
        hsv[1] = s;
        hsv[2] = v;
    }

    /**
     * Saturation and value are clamped to 0..1, but hue is not clamped. Each channel is the chosen
     * factor times 255, truncated, so v = 1 gives 255, unlike the 1/256 scale in rgbToHsv.
     */
    public static void hsvToRgb(float[] hsv, char[] rgb) {
        float s = (float) Math.min(Math.max(hsv[1], 0.0), 1.0);
        float v = (float) Math.min(Math.max(hsv[2], 0.0), 1.0);
        if (s == 0.0F) {
            rgb[0] = (char) ((int) (v * 255.0F));
            rgb[1] = (char) ((int) (v * 255.0F));
            rgb[2] = (char) ((int) (v * 255.0F));
        } else {
            // The cast truncates toward zero. fraction is the position inside the 60-degree
            // sector, so hue 90 gives sector 1 and fraction 0.5.
            int sector = (int) (hsv[0] / 60.0F);
            float fraction = (hsv[0] - sector * 60) / 60.0F;
            float p = v * (1.0F - s);
            float q = v * (1.0F - s * fraction);
            float t = v * (1.0F - s * (1.0F - fraction));
            // One subtraction or addition of 6 folds the sector, so hue 420 gives sector 7, which
            // becomes 1.
            if (sector >= 6) {
                sector -= 6;
            }

            if (sector < 0) {
                sector += 6;
            }

            switch (sector) {
                case 0:
                    rgb[0] = (char) ((int) (v * 255.0F));
                    rgb[1] = (char) ((int) (t * 255.0F));
                    rgb[2] = (char) ((int) (p * 255.0F));
                    break;
                case 1:
                    rgb[0] = (char) ((int) (q * 255.0F));
                    rgb[1] = (char) ((int) (v * 255.0F));
                    rgb[2] = (char) ((int) (p * 255.0F));
                    break;
                case 2:
                    rgb[0] = (char) ((int) (p * 255.0F));
                    rgb[1] = (char) ((int) (v * 255.0F));
                    rgb[2] = (char) ((int) (t * 255.0F));
                    break;
                case 3:
                    rgb[0] = (char) ((int) (p * 255.0F));
                    rgb[1] = (char) ((int) (q * 255.0F));
                    rgb[2] = (char) ((int) (v * 255.0F));
                    break;
                case 4:
                    rgb[0] = (char) ((int) (t * 255.0F));
                    rgb[1] = (char) ((int) (p * 255.0F));
                    rgb[2] = (char) ((int) (v * 255.0F));
                    break;
                case 5:
                    rgb[0] = (char) ((int) (v * 255.0F));
                    rgb[1] = (char) ((int) (p * 255.0F));
                    rgb[2] = (char) ((int) (q * 255.0F));
            }
        }

    }

    /**
     * Converts 16.16 to float, applies the series acos and scales back; input 0 gives 102943,
     * about π/2 × 65536.
     */
    public static final int acosFixed(int xFixed) {
        float x = xFixed / 65536.0F;
        return (int) (acos(x) * 65536.0F);
    }

    /**
     * Truncated series π/2 - x - x³/6 - 3x⁵/40 - … ending at the x¹¹ term. It is exact at 0 and
     * drifts further from the true value as |x| nears 1.
     */
    public static final float acos(float x) {
        float x2 = x * x;
        return (float) Math.PI / 2F - x - 0.16666667F * (x * x2) - 0.075F * (x * x2 * x2) - 0.04464286F * (x * x2 * x2 * x2) - 0.030381944F * (x * x2 * x2 * x2 * x2) - 0.022372158F * (x * x2 * x2 * x2 * x2 * x2);
    }

    /**
     * Square root in 16.16 by Newton steps from (val + 1.0) / 2, five of them and, from 1.0 up, more
     * while they still shrink the root; 262144 (4.0) converges to 131072 (2.0).
     */
    public static final int sqrtFixed(int xFixed) {
        long val = xFixed;
        // Inputs below 1.0 are shifted up 8 bits and the root is shifted down 4 at the end,
        // because √(2⁸) = 2⁴. For example 16384 (0.25) becomes 4194304, whose root comes out near
        // 524288 and shifts back to about 32768 (0.5).
        if (xFixed < 65536) {
            val = xFixed << 8;
        }

        long x1 = val + 65536L >> 1;
        x1 = x1 + (val << 16) / x1 >> 1;
        x1 = x1 + (val << 16) / x1 >> 1;
        x1 = x1 + (val << 16) / x1 >> 1;
        x1 = x1 + (val << 16) / x1 >> 1;
        x1 = x1 + (val << 16) / x1 >> 1;
        // Five steps settle inputs up to about 100.0 (10000.0 would stop at about 174.0), so from
        // 1.0 up the steps go on while they still shrink the root.
        for (long x2; xFixed >= 65536 && (x2 = x1 + (val << 16) / x1 >> 1) < x1; ) {
            x1 = x2;
        }
        if (xFixed < 65536) {
            x1 >>= 4;
        }

        return (int) x1;
    }

    /**
     * The product is taken in long so it cannot overflow before the shift: mulFixed(98304,
     * 131072), which is 1.5 × 2.0, gives 196608 (3.0). The result is truncated back to int.
     */
    public static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * The angle is in radians in 16.16, and the result is 16.16 as well; 102943 (about π/2) gives
     * close to 65536.
     */
    public static final int sinFixed(int xFixed) {
        float x = xFixed / 65536.0F;
        return (int) (Math.sin(x) * 65536.0);
    }

    public static final int cosFixed(int xFixed) {
        float x = xFixed / 65536.0F;
        return (int) (Math.cos(x) * 65536.0);
    }

}
