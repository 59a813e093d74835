/*
 * Checks that a roll angle turns the camera, whether it is set at once or reached part way through
 * a timed tween, while the position stays fixed. The matrix is read by reflection from the
 * camera's private transform and cloned, so later updates leave the saved level view as it was.
 */
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

import org.junit.Test;

public class CameraRigTest {
    @Test
    public void aRollTurnsTheCameraAlsoWhileItsPositionStandsStill() {
        CameraRig rig = new CameraRig();
        Camera camera = new Camera();
        rig.setCamera(camera);
        rig.setPosition(0, 0, 0, 0, 0, -655360);
        float[] level = matrix(camera);
        rig.setAngle(90 << 16);
        assertFalse("a roll of 90 degrees turns the view", Arrays.equals(level, matrix(camera)));

        rig.setAngle(0);
        // The tween runs over 100 ms, so update(50L) leaves it half way to 90 degrees.
        rig.startAngleTween(90 << 16, 100L);
        rig.update(50L);
        assertFalse("half way through the tween the view has turned", Arrays.equals(level, matrix(camera)));
    }

    private static float[] matrix(Camera camera) {
        Object transform = Emulator.field(camera, Transformable.class, "transform");
        return ((float[]) Emulator.field(transform, Transform.class, "m")).clone();
    }
}
