/**
 * Plain holder. clipCount is fixed at construction and the arrays start null.
 */
public final class SpriteSheetData
{
    public final short clipCount;
    public String[] names;
    public short[] startFrames;
    public short[] endFrames;
    public short[] offsets;
    public short[][] segmentStarts;
    public short[][] segmentEnds;

    public SpriteSheetData(short clipCount)
    {
        this.clipCount = clipCount;
    }
}
