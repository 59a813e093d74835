/**
 * Mutable per-boxer data record; fields are public and read and written directly. copy() must be
 * extended whenever a field is added.
 */
public final class SpriteRecord {
    /**
     * Stored already trimmed by the setters. getName and getLabel trim again and throw
     * NullPointerException while the value is still null.
     */
    private String name;
    private String label;
    public short health;
    public short power;
    public int stamina;
    public short speed;
    public int rate;
    public int scale;
    public short defense;
    public short attackWeight;
    public short counterWeight;
    public short sluggerWeight;
    public short startFrame;
    public short guardDelay;
    public short reactionDelay;
    public int timeScale;
    public int weight;
    public byte skinTone;
    public byte glovesColor;
    public byte shortsColor;
    public byte bootsColor;

    public SpriteRecord() {
        // The four colour bytes start at (byte) 255, which Java reads back as -1.
        skinTone = (byte) 255;
        glovesColor = (byte) 255;
        shortsColor = (byte) 255;
        bootsColor = (byte) 255;
    }

    /**
     * Copies field by field into a fresh record; the two strings are shared references, not
     * duplicated.
     */
    public SpriteRecord copy() {
        SpriteRecord copy = new SpriteRecord();
        copy.name = name;
        copy.label = label;
        copy.health = health;
        copy.power = power;
        copy.stamina = stamina;
        copy.speed = speed;
        copy.rate = rate;
        copy.scale = scale;
        copy.defense = defense;
        copy.attackWeight = attackWeight;
        copy.counterWeight = counterWeight;
        copy.sluggerWeight = sluggerWeight;
        copy.startFrame = startFrame;
        copy.guardDelay = guardDelay;
        copy.reactionDelay = reactionDelay;
        copy.timeScale = timeScale;
        copy.weight = weight;
        copy.skinTone = skinTone;
        copy.glovesColor = glovesColor;
        copy.shortsColor = shortsColor;
        copy.bootsColor = bootsColor;
        return copy;
    }

    public String getName() {
        return name.trim();
    }

    /**
     * Unlike getLabel, this accepts a null label and returns 0. Otherwise it counts the stored
     * text, which setLabel has already trimmed.
     */
    public int getLabelLength() {
        return label == null ? 0 : label.length();
    }

    public String getLabel() {
        return label.trim();
    }

    public void setName(String name) {
        // Trims on the way in, so a null argument throws NullPointerException and leaves the old
        // name in place.
        this.name = name.trim();
    }

    public void setLabel(String label) {
        this.label = label.trim();
    }
}
