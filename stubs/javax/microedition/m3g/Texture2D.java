/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

/**
 * Keeps a texture's image and settings without checks: a null or non-power-of-two image is
 * accepted, unlike M3G, which throws.
 */
public class Texture2D extends Transformable {
    private Image2D image;
    private int blendColor;
    private int blending = 228;
    private int wrappingS = 241;
    private int wrappingT = 241;
    private int levelFilter = 208;
    private int imageFilter = 210;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public int getBlendColor() {
        return blendColor;
    }

    public void setBlendColor(int rgb) {
        blendColor = rgb;
    }

    public int getBlending() {
        return blending;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public int getWrappingS() {
        return wrappingS;
    }

    public int getWrappingT() {
        return wrappingT;
    }

    public void setWrapping(int wrapS, int wrapT) {
        wrappingS = wrapS;
        wrappingT = wrapT;
    }
}
