/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;
    private boolean colorClear = true;
    private boolean depthClear = true;
    private Image2D image;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }
}
