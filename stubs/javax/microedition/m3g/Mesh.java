/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    private Appearance[] appearances;

    /** The vertex and index buffers are not kept: nothing is drawn. */
    Mesh(Appearance appearance) {
        appearances = new Appearance[] { appearance };
    }

    void copied() {
        super.copied();
        appearances = (Appearance[]) appearances.clone();
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
