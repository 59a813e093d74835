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
     * The center values are passed to applyLookAt as the look-at point, not as angles.
     */
    private int targetCenterX, targetCenterY, targetCenterZ;
    private int currentX, currentY, currentZ;
    private int currentCenterX, currentCenterY, currentCenterZ;
    private int startX, startY, startZ;
    private int startCenterX, startCenterY, startCenterZ;
    /**
     * Offsets are added only when applied and never stored into current, so clearing them restores
     * the tweened view.
     */
    private int offsetX, offsetY, offsetZ;
    private int offsetCenterX, offsetCenterY, offsetCenterZ;

    private int startAngle, angle, targetAngle;
    private long angleDuration, angleElapsed;
    private boolean angleSettled = true;

    private long eyeTweenDuration, tweenDuration, tweenElapsed;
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
    public void setOffsets(int x, int y, int z, int centerX, int centerY, int centerZ) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        offsetCenterX = centerX;
        offsetCenterY = centerY;
        offsetCenterZ = centerZ;
    }

    // Remove any additive offsets
    public void clearOffsets() {
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;
        offsetCenterX = 0;
        offsetCenterY = 0;
        offsetCenterZ = 0;
    }

    public void setAngle(int cameraAngle) {
        startAngle = cameraAngle;
        angle = cameraAngle;
        targetAngle = cameraAngle;
        angleSettled = true;

        if (camera != null) {
            // This applies at once, while startAngleTween only takes effect on the next nonzero
            // update.
            applyLookAt(currentX + offsetX, currentY + offsetY, currentZ + offsetZ, currentCenterX + offsetCenterX, currentCenterY + offsetCenterY, currentCenterZ + offsetCenterZ, angle);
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
                && currentCenterX == targetCenterX && currentCenterY == targetCenterY && currentCenterZ == targetCenterZ) {
            atRest = true;
            if (!turning) return;
        }

        if(!atRest) {
            // Interpolates 3D positions
            tweenElapsed += elapsedTime;
            
            // The eye blends over eyeTweenDuration ms and the look-at point over tweenDuration ms, so
            // the two can arrive at different times.
            int blend = MathUtils.smoothstepFixed(0, (int)eyeTweenDuration, (int)tweenElapsed);
            
            currentX = MathUtils.mulFixed(startX, 65536 - blend) + MathUtils.mulFixed(targetX, blend);
            currentY = MathUtils.mulFixed(startY, 65536 - blend) + MathUtils.mulFixed(targetY, blend);
            currentZ = MathUtils.mulFixed(startZ, 65536 - blend) + MathUtils.mulFixed(targetZ, blend);
            
            // Interpolate look-at point
            blend = MathUtils.smoothstepFixed(0, (int)tweenDuration, (int)tweenElapsed);

            currentCenterX = MathUtils.mulFixed(startCenterX, 65536 - blend) + MathUtils.mulFixed(targetCenterX, blend);
            currentCenterY = MathUtils.mulFixed(startCenterY, 65536 - blend) + MathUtils.mulFixed(targetCenterY, blend);
            currentCenterZ = MathUtils.mulFixed(startCenterZ, 65536 - blend) + MathUtils.mulFixed(targetCenterZ, blend);
        }

        // Apply the transform to camera if it hasn't completed
        if (camera != null && (!atRest || turning)) {
            applyLookAt(currentX + offsetX, currentY + offsetY, currentZ + offsetZ, currentCenterX + offsetCenterX, currentCenterY + offsetCenterY, currentCenterZ + offsetCenterZ, angle );
        }
    }

    /*
     * This teleports the camera directly to the target position with no interpolation.
     */
    public void setPosition(int x, int y, int z, int centerX, int centerY, int centerZ) {
        targetX = x;
        targetY = y;
        targetZ = z;

        targetCenterX = centerX;
        targetCenterY = centerY;
        targetCenterZ = centerZ;

        currentX = x;
        currentY = y;
        currentZ = z;

        currentCenterX = centerX;
        currentCenterY = centerY;
        currentCenterZ = centerZ;

        startX = x;
        startY = y;
        startZ = z;
        startCenterX = centerX;
        startCenterY = centerY;
        startCenterZ = centerZ;

        eyeTweenDuration = 0;
        tweenDuration = 0;
        tweenElapsed = 0;

        // current now equals target, so the next nonzero update confirms rest without
        // interpolating.
        atRest = true;

        // Applied with a roll of 0, whatever the current angle is.
        if (camera != null) applyLevelLookAt(currentX + offsetX, currentY + offsetY, currentZ + offsetZ, currentCenterX + offsetCenterX,
                    currentCenterY + offsetCenterY, currentCenterZ + offsetCenterZ);
    }

    /*
     * Reads the current interpolated position and look-at point into an array.
     * Expects a 6-int array: [x, y, z, centerX, centerY, centerZ].
     */
	public void getValues(int[] outputArr) {
		// Arrays of any other length are left untouched without error.
		if (outputArr.length == 6) {
			outputArr[0] = currentX;
			outputArr[1] = currentY;
			outputArr[2] = currentZ;

			outputArr[3] = currentCenterX;
			outputArr[4] = currentCenterY;
			outputArr[5] = currentCenterZ;
		}
	}
	
    /*
     * Position is the current interpolated state.
     * Target is the fixed destination of the current tween segment.
     */
    public void startTween(int x, int y, int z, int centerX, int centerY, int centerZ,
    long eyeDuration, long duration) {
        // Start interpolating from the current position/look-at point
        startX = currentX;
        startY = currentY;
        startZ = currentZ;

        startCenterX = currentCenterX;
        startCenterY = currentCenterY;
        startCenterZ = currentCenterZ;
        
        targetX = x;
        targetY = y;
        targetZ = z;

        targetCenterX = centerX;
        targetCenterY = centerY;
        targetCenterZ = centerZ;

        tweenElapsed = 0;
        // update uses this as the span of the eye-position blend, not as a start offset.
        eyeTweenDuration = eyeDuration;
        tweenDuration = duration;

        // Interpolation begins on the next nonzero update.
        atRest = false;
    }

    // Points the camera from eye towards center, rolled by tiltAngle
    public void applyLookAt(int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ, int tiltAngle) {
        if (camera == null) return;

        // Degrees to radians (fixed-point)
        int tiltRad = MathUtils.mulFixed(tiltAngle, 1144);

        // Forward: f = (center - eye) / |center - eye|
        int dirX = centerX - eyeX;
        int dirY = centerY - eyeY;
        int dirZ = centerZ - eyeZ;
        // Eye and center must differ: a zero length makes the division below throw
        // ArithmeticException.
        int dirLenSq = MathUtils.mulFixed(dirX, dirX) + MathUtils.mulFixed(dirY, dirY) + MathUtils.mulFixed(dirZ, dirZ);
        int dirLen = MathUtils.sqrtFixed(dirLenSq);
        // This is 1/|d| in 16.16: a length of 2.0 (131072) gives 32768, or 0.5.
        int invDirLen = (int)((long)65536 * 65536 / dirLen);
        int fwdX = MathUtils.mulFixed(dirX, invDirLen);
        int fwdY = MathUtils.mulFixed(dirY, invDirLen);
        int fwdZ = MathUtils.mulFixed(dirZ, invDirLen);
        
        // Right: cross(fwd, (0, 1, 0)), normalized
        int crossX = -fwdZ;
        int crossY = 0;
        int crossZ = fwdX;
        
        int crossLenSq = MathUtils.mulFixed(crossX, crossX) + MathUtils.mulFixed(crossY, crossY) + MathUtils.mulFixed(crossZ, crossZ);
        // A straight up or down view makes crossX and crossZ zero, and this division then throws.
        int invCrossLen = (int)((long)65536 * 65536 / MathUtils.sqrtFixed(crossLenSq));
        int rightX = MathUtils.mulFixed(crossX, invCrossLen);
        int rightY = MathUtils.mulFixed(crossY, invCrossLen);
        int rightZ = MathUtils.mulFixed(crossZ, invCrossLen);

        // Up: cross(right, forward)
        int upX = MathUtils.mulFixed(rightY, fwdZ) - MathUtils.mulFixed(rightZ, fwdY);
        int upY = MathUtils.mulFixed(rightZ, fwdX) - MathUtils.mulFixed(rightX, fwdZ);
        int upZ = MathUtils.mulFixed(rightX, fwdY) - MathUtils.mulFixed(rightY, fwdX);

        // Build 16-entry float matrix from the fixed-point basis vectors
        float fixedToFloat = 1.0f / 65536.0f;
        // M3G reads this row-major, so the columns are right, up and negated forward, because the
        // camera looks down its -Z axis.
        float[] values = new float[] {
            rightX * fixedToFloat,  upX * fixedToFloat,  -fwdX * fixedToFloat, 0,
            rightY * fixedToFloat,  upY * fixedToFloat, -fwdY * fixedToFloat, 0,
            rightZ * fixedToFloat,  upZ * fixedToFloat,  -fwdZ * fixedToFloat, 0,
            0,                0,              0,              1
        };

        transform.set(values);

        // Quaternion for the roll angle (half-angle rotation around Z)
        float halfRad = -tiltRad * fixedToFloat / 2.0f;
        float quatZ = (float)Math.sin(halfRad);
        float quatW = (float)Math.cos(halfRad);

        if (quatZ != 0 || quatW != 0) transform.postRotateQuat(0, 0, quatZ, quatW);
        camera.setTransform(transform);
            
        // M3G composes translation, orientation, scale and this matrix separately. The eye
        // therefore goes into the translation, and orientation and scale are reset so they don't
        // compound with the matrix.
        camera.setTranslation(eyeX * fixedToFloat, eyeY * fixedToFloat, eyeZ * fixedToFloat);
        camera.setScale(1.0f, 1.0f, 1.0f);
        camera.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public void applyLevelLookAt(int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ) {
        applyLookAt(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, 0);
    }
}
