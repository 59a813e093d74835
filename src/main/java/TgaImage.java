import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Image2D;

/**
 * 8-bit palettized image with a packed R, G, B palette. Pixels hold `height` rows of `width` bytes
 * each.
 */
public final class TgaImage
{
    private int width;
    private int height;
    private byte[] pixels;
    private int paletteSize;
    private byte[] palette;

    public TgaImage(InputStream is)
    {
        this.load(is);
    }

    /**
     * Returns the row count, which is kept in the height field.
     */
    public final int getHeight()
    {
        return this.height;
    }

    /**
     * Returns the row length, which is kept in the width field.
     */
    public final int getWidth()
    {
        return this.width;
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
            // The first size read becomes the row length (width) and the second becomes the row
            // count (height).
            int imgW = readInt32(dataInput);
            int imgH = readInt32(dataInput);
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
                this.width = imgW;
                this.height = imgH;
                this.pixels = new byte[this.width * this.height];
                int i;
                // Rows are padded to a multiple of 4 bytes. A row length of 13 gives 3 pad bytes,
                // and 16 gives 0.
                int padding = 4 - (this.width & 3) & 3;
                if (padding > 0)
                {
                    // Rows arrive last-first, so filling from the end leaves pixels top-down.
                    for (i = imgH - 1; i >= 0; i--)
                    {
                        dataInput.readFully(this.pixels, i * this.width, this.width);
                        dataInput.skip(padding);
                    }
                }
                else
                {
                    for (i = imgH - 1; i >= 0; i--)
                    {
                        dataInput.readFully(this.pixels, i * this.width, this.width);
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Copies a sizeW by sizeH block of source into this image at (startX, offsetY). source's colors are
     * remapped into this palette, and colors not already present are appended. Pixels that remap
     * to the first entry equal to R 0xFF, G 0, B 0xFF are not written.
     */
    public final void drawInto(TgaImage source, int startX, int offsetY, int sizeW, int sizeH)
    {
        int[] paletteMap = new int[source.paletteSize];
        // Leaves room for every color of source being new.
        byte[] newPal = new byte[(source.paletteSize + this.paletteSize) * 3];
        System.arraycopy(this.palette, 0, newPal, 0, this.paletteSize * 3);
        this.palette = newPal;
        for (int entry = 0; entry < source.paletteSize; entry++)
        {
            byte r = source.palette[entry * 3 + 0];
            byte g = source.palette[entry * 3 + 1];
            byte b = source.palette[entry * 3 + 2];
            int index = 0;
            index = this.paletteSize;
            index--;
            while (index >= 0 && (r != this.palette[index * 3 + 0] || g != this.palette[index * 3 + 1] || b != this.palette[index * 3 + 2]))
            {
                index--;
            }
            if (index < 0)
            {
                index = this.paletteSize;
                this.palette[index * 3 + 0] = source.palette[entry * 3 + 0];
                this.palette[index * 3 + 1] = source.palette[entry * 3 + 1];
                this.palette[index * 3 + 2] = source.palette[entry * 3 + 2];
                this.paletteSize++;
            }
            paletteMap[entry] = index;
        }
        // Stays -1 when no entry matches.
        int transparentIdx = -1;
        for (int index = 0; index < this.paletteSize; index++)
        {
            if (this.palette[(0 + index * 3) + 0] == -1 && this.palette[(0 + index * 3) + 1] == 0 && this.palette[(0 + index * 3) + 2] == -1)
            {
                transparentIdx = index;
                break;
            }
        }
        // The palette grows regardless. Pixels are copied only while the palette has at most 256
        // entries.
        if (this.paletteSize <= 256)
        {
            // The block is clamped to this image's bounds. Source rows step by source.width.
            int srcRows = offsetY + sizeH < this.height ? sizeH : this.height - offsetY;
            int srcCols = startX + sizeW < this.width ? sizeW : this.width - startX;
            for (int row = 0; row < srcRows; row++)
            {
                int srcOffset = row * source.width;
                int dstOffset = (row + offsetY) * this.width + startX;
                for (int col = srcCols - 1; col >= 0; col--)
                {
                    int colorIndex = paletteMap[source.pixels[srcOffset + col] & 0xff];
                    if (colorIndex != transparentIdx)
                    {
                        this.pixels[dstOffset + col] = (byte)colorIndex;
                    }
                }
            }
        }
    }

    public final Image2D toImage2D()
    {
        return new Image2D(99, this.width, this.height, this.pixels, this.palette);
    }

    /**
     * Swaps row k with row (count - 1 - k). With an odd row count, the middle row stays put.
     */
    public final void flipVertical()
    {
        byte[] rowBuffer = new byte[this.width];
        for (int top = 0; top < this.height >> 1; top++)
        {
            System.arraycopy(this.pixels, top * this.width, rowBuffer, 0, this.width);
            System.arraycopy(this.pixels, (this.height - top - 1) * this.width, this.pixels, top * this.width, this.width);
            System.arraycopy(rowBuffer, 0, this.pixels, (this.height - top - 1) * this.width, this.width);
        }
    }
}
