/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float[] translation = { 0, 0, 0 };
    float[] orientation = { 0, 0, 0, 1 };
    float[] scale = { 1, 1, 1 };
    Transform transform = new Transform();

    void copied() {
        translation = (float[]) translation.clone();
        orientation = (float[]) orientation.clone();
        scale = (float[]) scale.clone();
        Transform t = new Transform();
        t.set(transform);
        transform = t;
    }

    public void setTranslation(float x, float y, float z) {
        translation = new float[] { x, y, z };
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = new float[] { angle, ax, ay, az };
    }

    public void setScale(float x, float y, float z) {
        scale = new float[] { x, y, z };
    }

    public void setTransform(Transform transform) {
        this.transform.set(transform);
    }
}
