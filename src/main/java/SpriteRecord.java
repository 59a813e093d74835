/**
 * Mutable per-sprite data record; fields are public and read and written directly. copy() must be
 * extended whenever a field is added.
 */
public final class SpriteRecord {
    private String name;
    private String label;
    public short originX;
    public short originY;
    public int flags;
    public short width;
    public int rate;
    public int scale;
    public short height;
    public short pitch;
    public short frameCount;
    public short frameIndex;
    public short startFrame;
    public short endFrame;
    public short delay;
    public int timeScale;
    public int weight;
    public byte layer;
    public byte channel;
    public byte group;
    public byte priority;

    public SpriteRecord() {
        // Bytes default to 255, which a Java byte holds as -1.
        layer = (byte) 255;
        channel = (byte) 255;
        group = (byte) 255;
        priority = (byte) 255;
    }

    public SpriteRecord copy() {
        SpriteRecord copy = new SpriteRecord();
        // Copies field by field; the two strings are shared, which is harmless because String is
        // immutable.
        copy.name = name;
        copy.label = label;
        copy.originX = originX;
        copy.originY = originY;
        copy.flags = flags;
        copy.width = width;
        copy.rate = rate;
        copy.scale = scale;
        copy.height = height;
        copy.pitch = pitch;
        copy.frameCount = frameCount;
        copy.frameIndex = frameIndex;
        copy.startFrame = startFrame;
        copy.endFrame = endFrame;
        copy.delay = delay;
        copy.timeScale = timeScale;
        copy.weight = weight;
        copy.layer = layer;
        copy.channel = channel;
        copy.group = group;
        copy.priority = priority;
        return copy;
    }

    public String getName() {
        // Requires setName to have been called; the stored value is already trimmed.
        return name.trim();
    }

    public int getLabelLength() {
        // Null-safe, unlike getLabel, which needs setLabel to have run first.
        return label == null ? 0 : label.length();
    }

    public String getLabel() {
        return label.trim();
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    public void setLabel(String label) {
        this.label = label.trim();
    }
}
