/*
 * Tracks playback of one sequence of a SpriteSheet: the sequence, the current frame, and the
 * milliseconds that frame has shown. play picks the sequence and start frame. advance adds time
 * and steps one frame forward or back once the frame's tag value is passed. draw hands the
 * sequence and frame to the owning sheet. Nothing advances until play or setRunning sets running.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator
{
    private int sequence;
    private int frame;
    private int elapsed;
    private boolean started;
    private boolean running;
    private boolean looping;
    private boolean reverse;
    /**
     * Sheet that supplies frame counts, tags and drawing; when it is null, advance and draw do
     * nothing.
     */
    private SpriteSheet owner;

    public Animator(SpriteSheet sheet)
    {
        this.sequence = -1;
        this.frame = 0;
        this.elapsed = 0;
        this.started = false;
        this.running = false;
        this.looping = false;
        this.reverse = false;
        this.owner = sheet;
    }

    /**
     * Steps at most one frame per call, and the step resets elapsed to 0, so extra time is
     * dropped. Example: tag 100, elapsed 90 and dt 30 give 120, which is above 100, so the frame
     * steps and elapsed becomes 0, not 20. Elapsed equal to the tag does not step.
     */
    public static final void advance(Animator a, long dt)
    {
        if (a.running && a.owner != null)
        {
            a.elapsed += (int)dt;
            if (a.elapsed > SpriteSheet.getSequenceTag(a.owner, a.sequence, a.frame))
            {
                if (a.reverse)
                {
                    previousFrame(a);
                }
                else
                {
                    nextFrame(a);
                }
            }
        }
    }

    /**
     * Past the last frame, a looping animator wraps to 0; otherwise it holds the last frame and
     * stops.
     */
    public static void nextFrame(Animator m)
    {
        m.frame++;
        if (m.frame >= m.owner.getSequenceLength(m.sequence))
        {
            if (m.looping)
            {
                m.frame = 0;
            }
            else
            {
                m.frame = m.owner.getSequenceLength(m.sequence) - 1;
                m.running = false;
            }
        }
        m.elapsed = 0;
    }

    /**
     * Stepping back past frame 0 counts as the end. A looping animator jumps to the last frame;
     * otherwise it holds frame 0 and stops.
     */
    public static void previousFrame(Animator m)
    {
        m.frame--;
        if (m.frame < 0)
        {
            if (m.looping)
            {
                m.frame = m.owner.getSequenceLength(m.sequence) - 1;
            }
            else
            {
                m.frame = 0;
                m.running = false;
            }
        }
        m.elapsed = 0;
    }

    /**
     * When resume is true or seq differs, playback restarts at frame 0, or at the last frame if
     * reverse is already set. Otherwise the frame is kept and only pulled back into range. So
     * replaying a finished non-looping sequence with resume false stays on its last frame.
     */
    public static void play(Animator a, int seq, boolean resume, boolean loop)
    {
        if (resume || a.sequence != seq)
        {
            a.sequence = seq;
            if (a.reverse)
            {
                a.frame = a.owner.getSequenceLength(a.sequence) - 1;
            }
            else
            {
                a.frame = 0;
            }
            a.elapsed = 0;
        }
        else if (a.frame >= a.owner.getSequenceLength(a.sequence))
        {
            a.frame = 0;
        }
        else if (a.frame < 0)
        {
            a.frame = a.owner.getSequenceLength(a.sequence) - 1;
        }
        a.started = true;
        a.running = true;
        a.looping = loop;
    }

    public static void draw(Animator a, Graphics g, int x, int y)
    {
        draw(a, g, x, y, true);
    }

    /**
     * clipToCaller is passed to SpriteSheet.draw as umaskFlag.
     */
    public static void draw(Animator a, Graphics g, int x, int y, boolean clipToCaller)
    {
        if (a.owner == null)
        {
            return;
        }
        a.owner.draw(g, a.sequence, a.frame, x, y, clipToCaller);
    }

    public static void setReverse(Animator a, boolean rev)
    {
        a.reverse = rev;
    }

    public static int getSequence(Animator a)
    {
        return a.sequence;
    }

    public static boolean isRunning(Animator a)
    {
        return a.running;
    }

    public static void setRunning(Animator a, boolean running)
    {
        a.running = running;
    }
}
