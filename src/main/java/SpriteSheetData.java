/**
 * Plain holder. code is fixed at construction and the arrays start null.
 */
public final class SpriteSheetData
{
    public final short code;
    public String[] names;
    public short[] widths;
    public short[] sizes;
    public short[] offsets;
    public short[][] frames;
    public short[][] frameTable;

    public SpriteSheetData(short code)
    {
        this.code = code;
    }
}
