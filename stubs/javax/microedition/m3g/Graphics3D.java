/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

/** Binds, sets the viewport, renders and releases without drawing: a renderer is not rebuilt. */
public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private int[] viewport = new int[4];

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport = new int[] { x, y, width, height };
    }

    public void clear(Background background) {
    }

    public void render(World world) {
    }
}
