/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Opens the resource from the classpath. A PNG comes back as an Image2D of its pixels; a model
 * file, which only a real loader could read, comes back as a blank placeholder World shaped as the
 * game reads it: child 0 a Group whose child 0 is a Mesh with an Appearance holding a Texture2D,
 * and inside it a Group with user ID 16 holding a Mesh with user ID 21.
 */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        // Resources live in the MIDlet suite, which the MIDlet's own class loader reads.
        InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            if (name.toLowerCase().endsWith(".png")) {
                return new Object3D[] { toImage2D(Image.createImage(in)) };
            }
            return new Object3D[] { placeholderWorld() };
        } finally {
            in.close();
        }
    }

    private static Image2D toImage2D(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return new Image2D(100, w, h, rgba);
    }

    private static World placeholderWorld() {
        Appearance appearance = new Appearance();
        appearance.setTexture(0, new Texture2D(new Image2D(99, 1, 1)));
        Mesh part = new Mesh(appearance);
        part.setUserID(21);
        Group parts = new Group();
        parts.setUserID(16);
        parts.addChild(part);
        Group model = new Group();
        model.addChild(new Mesh(appearance));
        model.addChild(parts);
        World world = new World();
        world.addChild(model);
        return world;
    }
}
