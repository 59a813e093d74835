import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/*
 * CameraRig - drives an M3G camera.
 *
 * Tweens the eye position, the look-at point and the roll angle, and
 * applies the result to the camera.
 */
public final class CameraRig {
    private Camera camera = null;

    /**
     * Target is where the current tween ends, current is the last computed value, and start is
     * where the tween began.
     */
    private int targetX, targetY, targetZ;
    /**
     * The rot values are passed to applyLookAt as the look-at point, not as angles.
     */
    private int targetRotX, targetRotY, targetRotZ;
    private int currentX, currentY, currentZ;
    private int currentRotX, currentRotY, currentRotZ;
    private int startX, startY, startZ;
    private int startRotX, startRotY, startRotZ;
    /**
     * Offsets are added only when applied and never stored into current, so clearing them restores
     * the tweened view.
     */
    private int offsetX, offsetY, offsetZ;
    private int offsetRotX, offsetRotY, offsetRotZ;

    private int startAngle, angle, targetAngle;
    private long angleDuration, angleElapsed;
    private boolean angleSettled = true;

    private long tweenStart, tweenDuration, tweenElapsed;
    private boolean atRest = true;
    private Transform transform = new Transform();

    public void setCamera(Camera cam) {
        camera = cam;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isAtRest() {
        return atRest;
    }

    /*
     * Set per-component offsets. These get added on top of the current
     * values whenever the camera is applied, rather than baked into them.
     */
    public void setOffsets(int x, int y, int z, int rotX, int rotY, int rotZ) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        offsetRotX = rotX;
        offsetRotY = rotY;
        offsetRotZ = rotZ;
    }

    // Remove any additive offsets
    public void clearOffsets() {
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;
        offsetRotX = 0;
        offsetRotY = 0;
        offsetRotZ = 0;
    }

    public void setAngle(int cameraAngle) {
        startAngle = cameraAngle;
        angle = cameraAngle;
        targetAngle = cameraAngle;
        angleSettled = true;

        if (camera != null) {
            // This applies at once, while startAngleTween only takes effect on the next nonzero
            // update.
            applyLookAt(currentX + offsetX, currentY + offsetY, currentZ + offsetZ, currentRotX + offsetRotX, currentRotY + offsetRotY, currentRotZ + offsetRotZ, angle);
        }
    }

    public void startAngleTween(int newTarget, long duration) {
        startAngle = angle;
        targetAngle = newTarget;
        angleElapsed = 0;
        angleDuration = duration;
        angleSettled = false;
    }

    // Advances the angle tween (fixed-point blend)
    private void updateAngle(long elapsedTime) {
        angleElapsed += elapsedTime;
        
        // The tween only settles when blend reaches exactly 65536, which is 1.0 in 16.16.
        int blend = MathUtils.smoothstepFixed(0, (int)angleDuration, (int)angleElapsed);
        
        if (blend == 65536) {
            angle = targetAngle;
            angleSettled = true;
        } else {
            // Weighted blend of start and target; at a blend of 32768 the angle lies midway.
            angle = MathUtils.mulFixed(startAngle, 65536 - blend) + MathUtils.mulFixed(targetAngle, blend);
        }
    }

    public void setTime(long elapsedTime) {
        tweenElapsed = elapsedTime;
        angleElapsed = elapsedTime;
        // update(0) returns at once, so the new elapsed values are used from the next nonzero
        // update.
        update(0);
    }

    public void update(long elapsedTime) {
        // A zero step does nothing, not even reapplying the camera.
        if (elapsedTime == 0) return;

        // Check to see if need to update angle
        boolean turning = !angleSettled;
        if (turning) {
            updateAngle(elapsedTime);
        }

        // Return if done updating all; a turning camera is still applied below.
        if (currentX == targetX && currentY == targetY && currentZ == targetZ 
                && currentRotX == targetRotX && currentRotY == targetRotY && currentRotZ == targetRotZ) {
            atRest = true;
            if (!turning) return;
        }

        if(!atRest) {
            // Interpolates 3D positions
            tweenElapsed += elapsedTime;
            
            // The eye blends over tweenStart ms and the look-at point over tweenDuration ms, so
            // the two can arrive at different times.
            int blend = MathUtils.smoothstepFixed(0, (int)tweenStart, (int)tweenElapsed);
            
            currentX = MathUtils.mulFixed(startX, 65536 - blend) + MathUtils.mulFixed(targetX, blend);
            currentY = MathUtils.mulFixed(startY, 65536 - blend) + MathUtils.mulFixed(targetY, blend);
            currentZ = MathUtils.mulFixed(startZ, 65536 - blend) + MathUtils.mulFixed(targetZ, blend);
            
            // Interpolate rotation
            blend = MathUtils.smoothstepFixed(0, (int)tweenDuration, (int)tweenElapsed);

            currentRotX = MathUtils.mulFixed(startRotX, 65536 - blend) + MathUtils.mulFixed(targetRotX, blend);
            currentRotY = MathUtils.mulFixed(startRotY, 65536 - blend) + MathUtils.mulFixed(targetRotY, blend);
            currentRotZ = MathUtils.mulFixed(startRotZ, 65536 - blend) + MathUtils.mulFixed(targetRotZ, blend);
        }

        // Apply the transform to camera if it hasn't completed
        if (camera != null && (!atRest || turning)) {
            applyLookAt(currentX + offsetX, currentY + offsetY, currentZ + offsetZ, currentRotX + offsetRotX, currentRotY + offsetRotY, currentRotZ + offsetRotZ, angle );
        }
    }

    /*
     * This teleports the camera directly to the target position with no interpolation.
     */
    public void setPosition(int x, int y, int z, int rotX, int rotY, int rotZ) {
        targetX = x;
        targetY = y;
        targetZ = z;

        targetRotX = rotX;
        targetRotY = rotY;
        targetRotZ = rotZ;

        currentX = x;
        currentY = y;
        currentZ = z;

        currentRotX = rotX;
        currentRotY = rotY;
        currentRotZ = rotZ;

        startX = x;
        startY = y;
        startZ = z;
        startRotX = rotX;
        startRotY = rotY;
        startRotZ = rotZ;

        tweenStart = 0;
        tweenDuration = 0;
        tweenElapsed = 0;

        // current now equals target, so the next nonzero update confirms rest without
        // interpolating.
        atRest = true;

        // Applied with a roll of 0, whatever the current angle is.
        if (camera != null) setTransform2(currentX + offsetX, currentY + offsetY, currentZ + offsetZ, currentRotX + offsetRotX,
                    currentRotY + offsetRotY, currentRotZ + offsetRotZ);
    }

    /*
     * Reads the current interpolated position and rotation into an array.
     * Expects a 6-int array: [x, y, z, rotX, rotY, rotZ].
     */
	public void getValues(int[] outputArr) {
		// Arrays of any other length are left untouched without error.
		if (outputArr.length == 6) {
			outputArr[0] = currentX;
			outputArr[1] = currentY;
			outputArr[2] = currentZ;

			outputArr[3] = currentRotX;
			outputArr[4] = currentRotY;
			outputArr[5] = currentRotZ;
		}
	}
	
    /*
     * Position is the current interpolated state.
     * Target is the fixed destination of the current tween segment.
     */
    public void startTween(int targetX2, int targetY2, int targetZ2, int targetRotX2, int targetRotY2, int targetRotZ2,
    long startTime, long duration) {
        // Start interpolating from the current position/rotation
        startX = currentX;
        startY = currentY;
        startZ = currentZ;

        startRotX = currentRotX;
        startRotY = currentRotY;
        startRotZ = currentRotZ;
        
        targetX = targetX2;
        targetY = targetY2;
        targetZ = targetZ2;

        targetRotX = targetRotX2;
        targetRotY = targetRotY2;
        targetRotZ = targetRotZ2;

        tweenElapsed = 0;
        // update uses this as the span of the eye-position blend, not as a start offset.
        tweenStart = startTime;
        tweenDuration = duration;

        // Interpolation begins on the next nonzero update.
        atRest = false;
    }

    // Points the camera from eye towards center, rolled by tiltAngle
    public void applyLookAt(int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ, int tiltAngle) {
        if (camera == null) return;

        // Degrees to radians (fixed-point)
        int halfAngle = MathUtils.mulFixed(tiltAngle, 1144);

        // Forward: f = (center - eye) / |center - eye|
        int dirX = centerX - eyeX;
        int dirY = centerY - eyeY;
        int dirZ = centerZ - eyeZ;
        // Eye and center must differ: a zero length makes the division below throw
        // ArithmeticException.
        int len = MathUtils.mulFixed(dirX, dirX) + MathUtils.mulFixed(dirY, dirY) + MathUtils.mulFixed(dirZ, dirZ);
        int sqrtLen = MathUtils.sqrtFixed(len);
        // This is 1/|d| in 16.16: a length of 2.0 (131072) gives 32768, or 0.5.
        int scale = (int)((long)65536 * (long)65536 / (long)sqrtLen);
        int fwdX = MathUtils.mulFixed(dirX, scale);
        int fwdY = MathUtils.mulFixed(dirY, scale);
        int fwdZ = MathUtils.mulFixed(dirZ, scale);
        
        // Right: cross(fwd, (0, 1, 0)), normalized
        int crossX = -fwdZ;
        int crossY = 0;
        int crossZ = fwdX;
        
        int len2 = MathUtils.mulFixed(crossX, crossX) + MathUtils.mulFixed(crossY, crossY) + MathUtils.mulFixed(crossZ, crossZ);
        // A straight up or down view makes crossX and crossZ zero, and this division then throws.
        int scale2 = (int)((long)65536 * (long)65536 / (long)MathUtils.sqrtFixed(len2));
        int rightX = MathUtils.mulFixed(crossX, scale2);
        int rightY = MathUtils.mulFixed(crossY, scale2);
        int rightZ = MathUtils.mulFixed(crossZ, scale2);

        // Up: cross(right, forward)
        int upX = MathUtils.mulFixed(rightY, fwdZ) - MathUtils.mulFixed(rightZ, fwdY);
        int upY2 = MathUtils.mulFixed(rightZ, fwdX) - MathUtils.mulFixed(rightX, fwdZ);
        int upZ = MathUtils.mulFixed(rightX, fwdY) - MathUtils.mulFixed(rightY, fwdX);

        // Build 16-entry float matrix from the fixed-point basis vectors
        float scale3 = 1.0f / 65536.0f;
        // M3G reads this row-major, so the columns are right, up and negated forward, because the
        // camera looks down its -Z axis.
        float[] values = new float[] {
            rightX * scale3,  upX * scale3,  -fwdX * scale3, 0,
            rightY * scale3,  upY2 * scale3, -fwdY * scale3, 0,
            rightZ * scale3,  upZ * scale3,  -fwdZ * scale3, 0,
            0,                0,              0,              1
        };

        transform.set(values);

        // Quaternion for the roll angle (half-angle rotation around Z)
        float halfRad = -halfAngle * scale3 / 2.0f;
        float quatX = (float)Math.sin(halfRad);
        float quatW = (float)Math.cos(halfRad);

        if (quatX != 0 || quatW != 0) transform.postRotateQuat(0, 0, quatX, quatW);
        camera.setTransform(transform);
            
        // M3G composes translation, orientation, scale and this matrix separately. The eye
        // therefore goes into the translation, and orientation and scale are reset so they don't
        // compound with the matrix.
        camera.setTranslation(eyeX * scale3, eyeY * scale3, eyeZ * scale3);
        camera.setScale(1.0f, 1.0f, 1.0f);
        camera.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public void setTransform2(int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ) {
        applyLookAt(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, 0);
    }
}
