import javax.microedition.m3g.Node;

/*
 * AnimationPlayer - plays back animation clips.
 *
 * Each instance is bound to a SpriteSheetData and an optional M3G node.
 * The playback position divided by frameScale gives the frame index;
 * the position itself drives the Node animation.
 */
public final class AnimationPlayer {

    /**
     * While false every static method below returns early or reports a default, so an instance
     * from the no-argument constructor, which has no clip, is never dereferenced.
     */
    private boolean active;                     // false = this slot is unused
    private SpriteSheetData clip = null;
    private Node node = null;
    private short currentIndex = -1;            // which of the clip's animations is playing

    /**
     * Position units per frame: frame 3 maps to position 120 at the default of 40.
     */
    private int frameScale = 40;
    private int position;                       // current playback position
    private int minPosition;
    private int maxPosition;
    /**
     * Fixed point with 7 fractional bits: 64 plays at half speed and 256 at double.
     */
    private int speed = 128;                    // playback speed (fixed-point, 1.0 = 128)
    private boolean playing;
    private boolean looping;
    private boolean reversed;

    public AnimationPlayer() {
        active = false;
    }

    public AnimationPlayer(SpriteSheetData data, Node n) {
        clip = data;
        node = n;
        active = true;
    }

    /**
     * Advances the playback position, then always pushes it to the node, even when paused, so a
     * seek or stop still reaches the model.
     */
    public static final void update(AnimationPlayer player, long deltaTime) {
        if (!player.active) return;

        /* Advance the playback position based on elapsed time and speed.
         * Handles looping and clamping. */
        if (player.playing) {
            if (player.reversed) {
                // The cast binds before the shift: deltaTime 50 at speed 64 gives 3200 >> 7 = 25.
                player.position -= (int)(deltaTime * player.speed) >> 7;
                if (player.position < player.minPosition) {
                    if (player.looping) {
                        // A reversed loop restarts at maxPosition and drops any overshoot below
                        // minPosition.
                        player.position = player.maxPosition;
                    } else {
                        player.position = player.minPosition;
                        // Clearing playing here is what lets isPlaying report the end of a
                        // one-shot clip.
                        player.playing = false;
                    }
                }
            } else {
                player.position += (int)(deltaTime * player.speed) >> 7;
                if (player.position > player.maxPosition) {
                    if (player.looping) {
                        // Forward loops carry the overshoot: with range 0..400, position 430
                        // becomes 30. Only one wrap is applied per update.
                        player.position = (player.position - player.maxPosition) + player.minPosition;
                    } else {
                        player.position = player.maxPosition;
                        player.playing = false;
                    }
                }
            }
        }

        if (player.node != null) {
            player.node.animate(player.position);
        }
    }

    /*
     * Start playing animation at index.
     * If forceRestart is false and the same animation is already playing,
     * it continues from the current position (clamped to bounds).
     * Position is derived from the clip's start/end frames and frameScale.
     */
    public static final void play(AnimationPlayer player, int animIndex, boolean forceRestart, boolean loop) {
        // clip.clipCount bounds the valid indices; out-of-range calls change nothing, not even the loop
        // flag.
        if (!player.active || animIndex >= player.clip.clipCount || animIndex < 0) return;

        // Calling play with the same index each tick keeps the current position instead of
        // restarting.
        if (forceRestart || player.currentIndex != animIndex) {
            player.currentIndex = (short)animIndex;

            /* Compute playback range from the clip's start/end frames. */
            short startFrame = player.clip.startFrames[animIndex];
            // startFrames supplies the start frame and endFrames the end frame: frames 5..15 at scale 40
            // give positions 200..600.
            short endFrame = player.clip.endFrames[animIndex];
            player.minPosition = startFrame * player.frameScale;
            player.maxPosition = endFrame * player.frameScale;

            /* Position depends on direction - forward starts at min, reversed at max. */
            if (player.reversed) {
                // The direction must be set before play for a reversed clip to start at its end.
                player.position = player.maxPosition;
            } else {
                player.position = player.minPosition;
            }
        } else {
            /* Already playing this animation - clamp to bounds. */
            if (player.position > player.maxPosition) {
                player.position = player.maxPosition;
            } else if (player.position < player.minPosition) {
                player.position = player.minPosition;
            }
        }

        if (player.node != null) {
            player.node.animate(player.position);
        }

        // The loop flag is replaced even when the same clip continues.
        player.looping = loop;
        player.playing = true;
    }

    public static final short getCurrentIndex(AnimationPlayer player) {
        // Stays -1 until the first accepted play call.
        return player.currentIndex;
    }

    public static final boolean isPlaying(AnimationPlayer player) {
        return player.playing;
    }

    public static final boolean isLooping(AnimationPlayer player) {
        return player.looping;
    }

    /* Returns elapsed time since the start of this animation segment. */
    public static final int getProgress(AnimationPlayer player) {
        if (!player.active) return 0;
        // Measured in position units, not frames.
        return player.position - player.minPosition;
    }

    /* Returns the total playback duration at the current speed. */
    public static final int getDuration(AnimationPlayer player) {
        if (!player.active) return 0;
        // Range 400 at speed 64 gives 800. A speed of 0 throws ArithmeticException.
        return (player.maxPosition - player.minPosition) * 128 / player.speed;
    }

    /* Check if the current frame falls within any keyframe window. */
    public static final boolean isInKeyframe(AnimationPlayer player) {
        if (!player.active) return false;

        // Whole frames, truncated: position 130 at scale 40 is frame 3.
        int frame = player.position / player.frameScale;
        int count = 0;

        // Requires a prior play; with currentIndex -1 this index throws.
        if (player.clip.segmentStarts[player.currentIndex] != null) {
            count = player.clip.segmentStarts[player.currentIndex].length;
        }

        for (int i = 0; i < count; i++) {
            short startFrame = player.clip.segmentStarts[player.currentIndex][i];
            // segmentStarts holds window starts and segmentEnds window ends; both ends are inclusive.
            short endFrame = player.clip.segmentEnds[player.currentIndex][i];

            /* If current frame is between this keyframe's start and end... */
            if (frame >= startFrame && frame <= endFrame) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isInSegment(AnimationPlayer player, int segment) {
        if (!player.active) return false;

        int count = 0;
        if (player.clip.segmentStarts[player.currentIndex] != null) {
            count = player.clip.segmentStarts[player.currentIndex].length;
        }

        // Out-of-range segments return false rather than throwing.
        if (segment < 0 || segment >= count) return false;

        int frame = player.position / player.frameScale;
        short startFrame = player.clip.segmentStarts[player.currentIndex][segment];
        short endFrame = player.clip.segmentEnds[player.currentIndex][segment];

        return frame >= startFrame && frame <= endFrame;
    }

    public static final boolean hasReachedSegment(AnimationPlayer player, int segment) {
        if (!player.active) return false;

        int count = 0;
        // AnimationLoader allocates segmentStarts and segmentEnds with the same length, so either gives
        // the count.
        if (player.clip.segmentEnds[player.currentIndex] != null) {
            count = player.clip.segmentEnds[player.currentIndex].length;
        }

        if (segment < 0 || segment >= count) return false;

        int frame = player.position / player.frameScale;
        // True once the segment's end frame is reached, and it stays true for the rest of forward
        // playback.
        if (frame >= player.clip.segmentEnds[player.currentIndex][segment]) {
            return true;
        }

        return false;
    }

    public static final void setReversed(AnimationPlayer player, boolean rev) {
        // Takes effect on the next update; the start point only moves on a restarting play.
        player.reversed = rev;
    }

    public static final void setPlaying(AnimationPlayer player, boolean play) {
        player.playing = play;
    }

    /* Seek to a time offset from the beginning of the current animation. */
    public static final void seek(AnimationPlayer player, long timeOffset) {
        // The offset is in position units and is not clamped to the clip range: 80 at scale 40
        // lands two frames in.
        player.position = (int)(player.minPosition + timeOffset);
        if (player.node != null) {
            player.node.animate(player.position);
        }
    }

    public static final void setFrameScale(AnimationPlayer player, int scale) {
        // min and max keep the old scale until the next restarting play.
        player.frameScale = scale;
    }

    public static final void setSpeed(AnimationPlayer player, int spd) {
        player.speed = spd;
    }

    public static final int getSpeed(AnimationPlayer player) {
        return player.speed;
    }

    /* Set playback speed so the animation takes durationMs in total. */
    public static final void setDuration(AnimationPlayer player, long durationMs) {
        // Range 400 over 800 ms gives speed 64. Results above 32767 wrap in the short cast, and a
        // durationMs of 0 throws ArithmeticException.
        player.speed = (short)((player.maxPosition - player.minPosition) * 128 / durationMs);
    }
}
