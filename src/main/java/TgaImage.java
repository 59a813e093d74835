import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Image2D;

/**
 * 8-bit palettized image with a packed R, G, B palette. Pixels hold `width` rows of `height` bytes
 * each.
 */
public final class TgaImage
{
    private int height;
    private int width;
    private byte[] pixels;
    private int paletteSize;
    private byte[] palette;

    public TgaImage(InputStream is)
    {
        this.load(is);
    }

    /**
     * Returns the row count, which is kept in the width field.
     */
    public final int getHeight()
    {
        return this.width;
    }

    /**
     * Returns the row length, which is kept in the height field.
     */
    public final int getWidth()
    {
        return this.height;
    }

    /**
     * Overwrites the palette in place. load must have run first so that palette is allocated.
     */
    public final void readPalette(InputStream is)
    {
        try
        {
            new DataInputStream(is).readFully(this.palette, 0, this.paletteSize * 3);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Little-endian: the first byte is the lowest.
     */
    private static final int readInt32(DataInputStream dis) throws Exception
    {
        return dis.readUnsignedByte() | (dis.readUnsignedByte()) << 8 | (dis.readUnsignedByte()) << 16 | (dis.readUnsignedByte()) << 24;
    }

    private static final short readShort(DataInputStream dis) throws Exception
    {
        return (short)(dis.readUnsignedByte() | (dis.readUnsignedByte()) << 8);
    }

    // Reads an 8-bit palettized bitmap; rows are stored bottom-up and padded to 4 bytes.
    public final void load(InputStream is)
    {
        DataInputStream dataInput = new DataInputStream(is);
        try
        {
            // Header fields read only to advance the stream.
            dataInput.readByte();
            dataInput.readByte();
            readInt32(dataInput);
            readShort(dataInput);
            readShort(dataInput);
            readInt32(dataInput);
            readInt32(dataInput);
            // The first size read becomes the row length (height) and the second becomes the row
            // count (width).
            int imgH = readInt32(dataInput);
            int imgW = readInt32(dataInput);
            readShort(dataInput);
            short bpp = readShort(dataInput);
            readInt32(dataInput);
            readInt32(dataInput);
            readInt32(dataInput);
            readInt32(dataInput);
            int paletteCount = readInt32(dataInput);
            readInt32(dataInput);
            // Other depths leave pixels and palette unset.
            if (bpp == 8)
            {
                this.paletteSize = paletteCount;
                this.palette = new byte[this.paletteSize * 3];
                for (int k = 0; k < this.paletteSize; k++)
                {
                    // File entries are four bytes in B, G, R order plus one skipped byte. They are
                    // stored as R, G, B.
                    this.palette[k * 3 + 2] = (byte)dataInput.readUnsignedByte();
                    this.palette[k * 3 + 1] = (byte)dataInput.readUnsignedByte();
                    this.palette[k * 3 + 0] = (byte)dataInput.readUnsignedByte();
                    dataInput.skip(1L);
                }
                this.height = imgH;
                this.width = imgW;
                this.pixels = new byte[this.height * this.width];
                int i;
                // Rows are padded to a multiple of 4 bytes. A row length of 13 gives 3 pad bytes,
                // and 16 gives 0.
                int m = 4 - (this.height & 3) & 3;
                if (m > 0)
                {
                    // Rows arrive last-first, so filling from the end leaves pixels top-down.
                    for (i = imgW - 1; i >= 0; i--)
                    {
                        dataInput.readFully(this.pixels, i * this.height, this.height);
                        dataInput.skip(m);
                    }
                }
                else
                {
                    for (i = imgW - 1; i >= 0; i--)
                    {
                        dataInput.readFully(this.pixels, i * this.height, this.height);
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Copies a sizeW by sizeH block of g into this image at (startX, offsetY). g's colors are
     * remapped into this palette, and colors not already present are appended. Pixels that remap
     * to the first entry equal to R 0xFF, G 0, B 0xFF are not written.
     */
    public final void drawInto(TgaImage g, int startX, int offsetY, int sizeW, int sizeH)
    {
        int[] paletteMask = new int[g.paletteSize];
        // Leaves room for every color of g being new.
        byte[] newPal = new byte[(g.paletteSize + this.paletteSize) * 3];
        System.arraycopy(this.palette, 0, newPal, 0, this.paletteSize * 3);
        this.palette = newPal;
        for (int i4 = 0; i4 < g.paletteSize; i4++)
        {
            byte r = g.palette[i4 * 3 + 0];
            byte gb = g.palette[i4 * 3 + 1];
            byte b = g.palette[i4 * 3 + 2];
            int i5 = 0;
            i5 = this.paletteSize;
            i5--;
            while (i5 >= 0 && (r != this.palette[i5 * 3 + 0] || gb != this.palette[i5 * 3 + 1] || b != this.palette[i5 * 3 + 2]))
            {
                i5--;
            }
            if (i5 < 0)
            {
                i5 = this.paletteSize;
                this.palette[i5 * 3 + 0] = g.palette[i4 * 3 + 0];
                this.palette[i5 * 3 + 1] = g.palette[i4 * 3 + 1];
                this.palette[i5 * 3 + 2] = g.palette[i4 * 3 + 2];
                this.paletteSize++;
            }
            paletteMask[i4] = i5;
        }
        // Stays -1 when no entry matches.
        int transparentIdx = -1;
        for (int i5 = 0; i5 < this.paletteSize; i5++)
        {
            if (this.palette[(0 + i5 * 3) + 0] == -1 && this.palette[(0 + i5 * 3) + 1] == 0 && this.palette[(0 + i5 * 3) + 2] == -1)
            {
                transparentIdx = i5;
                break;
            }
        }
        // The palette grows regardless. Pixels are copied only while the palette has at most 256
        // entries.
        if (this.paletteSize <= 256)
        {
            // The block is clamped to this image's bounds. Source rows step by g.height.
            int srcRows = offsetY + sizeH < this.width ? sizeH : this.width - offsetY;
            int srcCols = startX + sizeW < this.height ? sizeW : this.height - startX;
            for (int i6 = 0; i6 < srcRows; i6++)
            {
                int i7 = i6 * g.height;
                int i8 = (i6 + offsetY) * this.height + startX;
                for (int i9 = srcCols - 1; i9 >= 0; i9--)
                {
                    int spc = paletteMask[g.pixels[i7 + i9] & 0xff];
                    if (spc != transparentIdx)
                    {
                        this.pixels[i8 + i9] = (byte)spc;
                    }
                }
            }
        }
    }

    public final Image2D toImage2D()
    {
        return new Image2D(99, this.height, this.width, this.pixels, this.palette);
    }

    /**
     * Swaps row k with row (count - 1 - k). With an odd row count, the middle row stays put.
     */
    public final void flipVertical()
    {
        byte[] rowBuffer = new byte[this.height];
        for (int top = 0; top < this.width >> 1; top++)
        {
            System.arraycopy(this.pixels, top * this.height, rowBuffer, 0, this.height);
            System.arraycopy(this.pixels, (this.width - top - 1) * this.height, this.pixels, top * this.height, this.height);
            System.arraycopy(rowBuffer, 0, this.pixels, (this.width - top - 1) * this.height, this.height);
        }
    }
}
