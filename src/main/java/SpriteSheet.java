/*
 * Plays animation sequences built from image parts, up to 10 at once. loadFrameRects and
 * loadSequences must run first, because every lookup and draw reads the tables they fill.
 * loadImages then loads the images a sequence's parts use, counting references so a shared image
 * is dropped only by the last matching unloadImages. play, update and drawAnimator drive a fixed
 * pool of Animator slots, which call back here for frame counts, tags and drawing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * For each of the 46 sequences, the offset of its record in sequenceData.
     */
    private short[] sequenceOffsets;
    /**
     * Packed table. sequenceData[sequenceOffsets[seq]] is the frame count; each frame then holds
     * its tag, its part count n, and n triples of ref, x and y. Example: a sequence at 10 whose
     * frame 0 has 2 parts has its count at 10, tag at 11, part count at 12, parts at 13 to 18, and
     * frame 1's tag at 19.
     */
    private short[] sequenceData;
    /**
     * One row per part ref: image index, then the values returned by getAnchorX, getAnchorY,
     * getWidth and getHeight.
     */
    private short[][] frameRects;
    private Image[] images;
    /**
     * Per image index, the number of part references from loaded sequences; the image is loaded
     * when this rises from 0 and dropped when it returns to 0.
     */
    private short[] imageRefCounts;
    private Animator[] animators = new Animator[10];
    /**
     * Per sequence, true when it was loaded without persistent and has not been unloaded since;
     * releaseAll unloads exactly these.
     */
    private boolean[] releasable;

    /**
     * These are static, so one cached lookup is shared by every SpriteSheet, keyed by seq and
     * frame alone.
     */
    private static int cachedSequence = -1;
    private static int cachedFrame = -1;
    private static int cachedOffset = -1;

    public SpriteSheet()
    {
        this.images = new Image[19];
        this.imageRefCounts = new short[19];
        this.releasable = new boolean[46];
        for (int i = 0; i < 10; i++)
        {
            this.animators[i] = new Animator(this);
        }
        int i = 19;
        while (true)
        {
            i--;
            if (i < 0)
            {
                break;
            }
            else
            {
                this.imageRefCounts[i] = 0;
            }
        }
        for (int seq = 45; seq >= 0; seq--)
        {
            this.releasable[seq] = false;
        }
    }

    /**
     * Reads 68 records of five little-endian 16-bit values (680 bytes) from the whole stream.
     * Returns false only on IOException.
     */
    public boolean loadFrameRects(InputStream stream)
    {
        try
        {
            byte[] buffer = ResourceLoader.readAll(stream, 4096);
            this.frameRects = new short[68][5];
            int pos = 0;
            int i = 0;
            while (i < 68)
            {
                // Each value is two bytes, low byte first, masked to unsigned and then cast back
                // to short, which restores the sign: bytes 0xFF 0xFF read as -1.
                this.frameRects[i][0] = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                pos += 2;
                this.frameRects[i][1] = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                pos += 2;
                this.frameRects[i][2] = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                pos += 2;
                this.frameRects[i][3] = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                pos += 2;
                this.frameRects[i][4] = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                pos += 2;
                i++;
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Builds sequenceOffsets and sequenceData from 46 variable-length sequence records of little-endian shorts.
     * The whole stream is read first.
     */
    public boolean loadSequences(InputStream stream)
    {
        try
        {
            byte[] buffer = ResourceLoader.readAll(stream, 4096);
            this.sequenceOffsets = new short[46];
            Vector table = new Vector(buffer.length);
            int pos = 0;
            int i = 0;
            while (i < 46)
            {
                // The offset is recorded before the frame count is appended, so sequenceData[sequenceOffsets[i]]
                // is that count.
                this.sequenceOffsets[i] = (short)table.size();
                short frameCount = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                table.addElement(new Short(frameCount));
                pos += 2;
                for (int k = 0; k < frameCount; k++)
                {
                    short tag = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                    table.addElement(new Short(tag));
                    pos += 2;
                    short partCount = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                    table.addElement(new Short(partCount));
                    pos += 2;
                    for (int l = 0; l < partCount; l++)
                    {
                        short ref = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                        table.addElement(new Short(ref));
                        pos += 2;
                        short partX = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                        table.addElement(new Short(partX));
                        pos += 2;
                        short partY = (short)((buffer[pos] & 255) | ((buffer[pos + 1] & 255) << 8));
                        table.addElement(new Short(partY));
                        pos += 2;
                    }
                }
                i++;
            }
            this.sequenceData = new short[table.size()];
            for (int m = 0; m < this.sequenceData.length; m++)
            {
                this.sequenceData[m] = ((Short)table.elementAt(m)).shortValue();
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public boolean loadImages(ResourceLoader loader, int seq)
    {
        return this.loadImages(loader, seq, false);
    }

    /**
     * Each part reference counts once, so an image used by three parts gains 3, and unloadImages
     * removes the same 3. Image indices in frameRects must be below 19, the length of images and
     * imageRefCounts.
     */
    public boolean loadImages(ResourceLoader loader, int seq, boolean persistent)
    {
        if (seq < 0 || seq >= this.sequenceOffsets.length)
        {
            return false;
        }
        short frameCount = this.sequenceData[this.sequenceOffsets[seq]];
        for (int i = 0; i < frameCount; i++)
        {
            int subCount = getSubCount(this, seq, i);
            for (int j = 0; j < subCount; j++)
            {
                int ref = getPartRef(this, seq, i, j);
                short imgIdx = this.getImageIndex(ref);
                // Refs outside frameRects give -1 and are skipped.
                if (imgIdx > -1)
                {
                    if (this.imageRefCounts[imgIdx] <= 0)
                    {
                        this.images[imgIdx] = loader.loadImage(ResourceLoader.sheetImageIds[imgIdx]);
                    }
                    this.imageRefCounts[imgIdx]++;
                }
            }
        }
        // Only unloadImages clears this flag. Example: a persistent load leaves it false, a normal
        // load sets it true, and a later persistent load keeps it true.
        if (!this.releasable[seq])
        {
            this.releasable[seq] = !persistent;
        }
        return true;
    }

    /**
     * Undoes one loadImages call. A sequence loaded twice keeps its images after one unload, yet
     * its releasable flag is cleared, so releaseAll will not reach the rest.
     */
    public boolean unloadImages(int seq)
    {
        if (seq < 0 || seq >= this.sequenceOffsets.length)
        {
            return false;
        }
        int i = 0;
        while (i < this.sequenceData[this.sequenceOffsets[seq]])
        {
            int j = 0;
            while (j < getSubCount(this, seq, i))
            {
                int ref = getPartRef(this, seq, i, j);
                short imgIdx = this.getImageIndex(ref);
                // Refs outside frameRects give -1; loadImages skipped them.
                if (imgIdx > -1 && this.imageRefCounts[imgIdx] > 0)
                {
                    this.imageRefCounts[imgIdx]--;
                    if (this.imageRefCounts[imgIdx] <= 0)
                    {
                        this.images[imgIdx] = null;
                    }
                }
                j++;
            }
            i++;
        }
        this.releasable[seq] = false;
        return true;
    }

    public void releaseAll()
    {
        int i = this.releasable.length;
        while (true)
        {
            i--;
            if (i < 0)
            {
                break;
            }
            else if (this.releasable[i])
            {
                this.unloadImages(i);
            }
        }
        BoxingGame.collectGarbage(false);
    }

    /**
     * The new Animator is outside the 10 slots, so update and drawAnimator never reach it; the
     * caller must advance and draw it.
     */
    public Animator createAnimator()
    {
        return new Animator(this);
    }

    public void draw(Graphics g, int seq, int frame, int x, int y)
    {
        this.draw(g, seq, frame, x, y, true);
    }

    /**
     * Each part is clipped to a width by height box at (x + part x, y + part y), and the whole
     * image is placed getAnchorX and getAnchorY further up and left. Example: x 100, part x 5,
     * getAnchorX 40 and width 16 clip to columns 105 to 120 and draw the image at 65, showing
     * image columns 40 to 55.
     */
    public void draw(Graphics g, int seq, int frame, int x, int y, boolean clipToCaller)
    {
        // Any exception ends drawing silently, including drawImage's NullPointerException for an
        // unloaded image; one thrown inside the loop skips the clip restore.
        try
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int subCount = getSubCount(this, seq, frame);
            for (int i = 0; i < subCount; i++)
            {
                int ref = getPartRef(this, seq, frame, i);
                int imgIdx = this.getImageIndex(ref);
                int drawX = x - this.getAnchorX(ref) + getPartX(this, seq, frame, i);
                int drawY = y - this.getAnchorY(ref) + getPartY(this, seq, frame, i);
                g.setClip(x + getPartX(this, seq, frame, i), y + getPartY(this, seq, frame, i), this.getWidth(ref), this.getHeight(ref));
                // With clipToCaller the part box is cut to the clip the caller had on entry;
                // without it a part may draw outside that clip.
                if (clipToCaller)
                {
                    g.clipRect(clipX, clipY, clipWidth, clipHeight);
                }
                g.drawImage(this.images[imgIdx], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        catch (Exception e)
        {

        }
    }

    public short getSequenceLength(int seq)
    {
        if (seq < 0 || seq >= this.sequenceOffsets.length)
        {
            return -1;
        }
        else
        {
            return this.sequenceData[this.sequenceOffsets[seq]];
        }
    }

    // Returns the index of the part count of the given frame; the last lookup is cached.
    private static int seekSequence(SpriteSheet sheet, int seq, int frame)
    {
        // The walk is linear in frame, so the repeated lookups that draw makes for each part of
        // one frame reuse cachedOffset.
        if (cachedSequence != seq || cachedFrame != frame)
        {
            int offset = sheet.sequenceOffsets[seq];
            offset++;
            offset++;
            int i = frame - 1;
            while (i >= 0)
            {
                // Skips a frame's n triples plus the next frame's tag to land on the next part
                // count. Example: with frame 0's part count at 12 and n 2, frame 1's part count is
                // at 12 + 6 + 2 = 20.
                offset += sheet.sequenceData[offset] * 3;
                offset += 2;
                i--;
            }
            cachedSequence = seq;
            cachedFrame = frame;
            cachedOffset = offset;
        }
        return cachedOffset;
    }

    /**
     * The tag sits just before the part count; Animator.advance compares it with elapsed
     * milliseconds.
     */
    public static short getSequenceTag(SpriteSheet sheet, int seq, int frame)
    {
        return sheet.sequenceData[seekSequence(sheet, seq, frame) - 1];
    }

    public static short getSubCount(SpriteSheet sheet, int seq, int frame)
    {
        return sheet.sequenceData[seekSequence(sheet, seq, frame)];
    }

    /**
     * Parts follow the part count as triples, so part i's ref is at +1+3i, x at +2+3i and y at
     * +3+3i; index is not checked against the count.
     */
    public static short getPartRef(SpriteSheet sheet, int seq, int frame, int index)
    {
        return sheet.sequenceData[seekSequence(sheet, seq, frame) + 1 + 3 * index];
    }

    public static short getPartX(SpriteSheet sheet, int seq, int frame, int index)
    {
        return sheet.sequenceData[seekSequence(sheet, seq, frame) + 2 + 3 * index];
    }

    public static short getPartY(SpriteSheet sheet, int seq, int frame, int index)
    {
        return sheet.sequenceData[seekSequence(sheet, seq, frame) + 3 + 3 * index];
    }

    /**
     * This getter and the four below return -1 for a ref outside frameRects; only loadImages and
     * unloadImages test for that.
     */
    public short getImageIndex(int ref)
    {
        if (ref < 0 || ref >= this.frameRects.length)
        {
            return -1;
        }
        else
        {
            return this.frameRects[ref][0];
        }
    }

    public short getAnchorX(int ref)
    {
        if (ref < 0 || ref >= this.frameRects.length)
        {
            return -1;
        }
        else
        {
            return this.frameRects[ref][1];
        }
    }

    public short getAnchorY(int ref)
    {
        if (ref < 0 || ref >= this.frameRects.length)
        {
            return -1;
        }
        else
        {
            return this.frameRects[ref][2];
        }
    }

    public short getWidth(int ref)
    {
        if (ref < 0 || ref >= this.frameRects.length)
        {
            return -1;
        }
        else
        {
            return this.frameRects[ref][3];
        }
    }

    public short getHeight(int ref)
    {
        if (ref < 0 || ref >= this.frameRects.length)
        {
            return -1;
        }
        else
        {
            return this.frameRects[ref][4];
        }
    }

    /**
     * Measures from the smallest part x to the largest part x plus width. Example: parts at x -4
     * width 10 and x 3 width 8 give 11 - (-4) = 15. A frame with no parts gives -19998.
     * getSequenceHeight does the same along y.
     */
    public int getSequenceWidth(int seq, int frame)
    {
        short minX = 9999;
        int maxX = -9999;
        int subCount = getSubCount(this, seq, frame);
        for (int i = 0; i < subCount; i++)
        {
            int ref = getPartRef(this, seq, frame, i);
            int partX = getPartX(this, seq, frame, i);
            int endX = partX + this.getWidth(ref);
            if (partX < minX)
            {
                minX = (short)partX;
            }
            if (endX > maxX)
            {
                maxX = endX;
            }
        }
        return maxX - minX;
    }

    public int getSequenceHeight(int seq, int frame)
    {
        short minY = 9999;
        int maxY = -9999;
        int subCount = getSubCount(this, seq, frame);
        for (int i = 0; i < subCount; i++)
        {
            int ref = getPartRef(this, seq, frame, i);
            int partY = getPartY(this, seq, frame, i);
            int endY = partY + this.getHeight(ref);
            if (partY < minY)
            {
                minY = (short)partY;
            }
            if (endY > maxY)
            {
                maxY = endY;
            }
        }
        return maxY - minY;
    }

    /**
     * Every slot is checked first. If a running slot already plays seq, nothing changes and the
     * result is true. Otherwise the lowest stopped slot takes seq, with restart passed as
     * Animator.play's resume. The result is false when all 10 slots are running.
     */
    public boolean play(int seq, boolean restart, boolean loop)
    {
        int freeSlot = -1;
        for (int i = 0; i < 10; i++)
        {
            if (Animator.isRunning(this.animators[i]))
            {
                if (Animator.getSequence(this.animators[i]) == seq)
                {
                    return true;
                }
            }
            else if (freeSlot < 0)
            {
                freeSlot = i;
            }
        }
        if (freeSlot < 0)
        {
            return false;
        }
        Animator.play(this.animators[freeSlot], seq, restart, loop);
        // Reverse is cleared only after Animator.play has picked the start frame, so that choice
        // used the slot's earlier reverse flag.
        Animator.setReverse(this.animators[freeSlot], false);
        return true;
    }

    public void update(long dt)
    {
        for (int i = 0; i < 10; i++)
        {
            if (this.animators[i] != null)
            {
                Animator.advance(this.animators[i], dt);
            }
        }
    }

    /**
     * Draws the lowest slot whose sequence is seq, running or not, so a finished non-looping
     * animation keeps showing its held frame.
     */
    public boolean drawAnimator(Graphics g, int seq, int x, int y)
    {
        for (int i = 0; i < 10; i++)
        {
            if (this.animators[i] != null && Animator.getSequence(this.animators[i]) == seq)
            {
                Animator.draw(this.animators[i], g, x, y);
                return true;
            }
        }
        return false;
    }

    /**
     * Stops all 10 slots but keeps their sequence and frame, so drawAnimator still draws them and
     * play can reuse them.
     */
    public void resetAnimators()
    {
        int i = 10;
        while (true)
        {
            i--;
            if (i < 0)
            {
                break;
            }
            else
            {
                Animator.setRunning(this.animators[i], false);
            }
        }
    }
}
