/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

/** Keeps its pixels, one byte per component, and the palette of a palettized image. */
public class Image2D extends Object3D {
    private final int format;
    private final int width;
    private final int height;
    private final byte[] pixels;
    private byte[] palette;

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height * components(format)];
    }

    /** pixels holds one palette index a pixel; palette holds the colours in this format. */
    public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = (byte[]) pixels.clone();
        this.palette = (byte[]) palette.clone();
    }

    public Image2D(int format, int width, int height, byte[] image) {
        this(format, width, height);
        System.arraycopy(image, 0, pixels, 0, pixels.length);
    }

    private static int components(int format) {
        // ALPHA 96, LUMINANCE 97, LUMINANCE_ALPHA 98, RGB 99, RGBA 100.
        return format == 100 ? 4 : format == 99 ? 3 : format == 98 ? 2 : 1;
    }

    public void set(int x, int y, int w, int h, byte[] image) {
        int n = components(format);
        for (int row = 0; row < h; row++) {
            System.arraycopy(image, row * w * n, pixels, ((y + row) * width + x) * n, w * n);
        }
    }
}
