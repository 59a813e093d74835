/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    private float[] projection = new float[4];
    private boolean perspective;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        projection = new float[] { fovy, aspectRatio, near, far };
        perspective = true;
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        projection = new float[] { fovy, aspectRatio, near, far };
        perspective = false;
    }
}
