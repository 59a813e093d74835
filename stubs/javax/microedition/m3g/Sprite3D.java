/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node {
    private Image2D image;
    private Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.image = image;
        this.appearance = appearance;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }
}
