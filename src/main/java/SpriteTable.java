/*
 * Loads boxer records from a binary stream and serves copies of them. Beside the records it keeps
 * four static palette arrays of six codes each, for skin, gloves, shorts and boots. The
 * constructor fills those static arrays, so each new SpriteTable writes the same values into them
 * again. load must run before any getter, because entries stays null until then. getEntry and
 * getLastEntry hand out copies, so callers can change what they get without changing the table.
 */
import java.io.IOException;
import java.io.InputStream;

public final class SpriteTable {
    private SpriteRecord[] entries;
    public static short[] skinPalettes = new short[6];
    public static short[] glovesPalettes = new short[6];
    public static short[] shortsPalettes = new short[6];
    public static short[] bootsPalettes = new short[6];


    public SpriteTable() {
        skinPalettes[0] = 1028;
        skinPalettes[1] = 1019;
        skinPalettes[2] = 1004;
        skinPalettes[3] = 1067;
        skinPalettes[4] = 1053;
        skinPalettes[5] = 1035;
        glovesPalettes[0] = 1018;
        glovesPalettes[1] = 1042;
        glovesPalettes[2] = 1029;
        glovesPalettes[3] = 1068;
        glovesPalettes[4] = 1052;
        glovesPalettes[5] = 1046;
        shortsPalettes[0] = 1005;
        shortsPalettes[1] = 1008;
        shortsPalettes[2] = 1016;
        shortsPalettes[3] = 1056;
        shortsPalettes[4] = 1043;
        shortsPalettes[5] = 1025;
        bootsPalettes[0] = 1071;
        bootsPalettes[1] = 1040;
        bootsPalettes[2] = 1013;
        bootsPalettes[3] = 1002;
        bootsPalettes[4] = 1037;
        bootsPalettes[5] = 1021;
    }

    /**
     * The whole stream is read first. Returns false only on IOException.
     */
    public boolean load(InputStream stream) {
        try {
            byte[] bytes = ResourceLoader.readAll(stream, 4096);
            int pos = 0;
            // Values are little-endian shorts; raw tenths are scaled to 16.16 fixed point by 6554.
            short count = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
            pos += 2;
            // A count with its high bit set is negative and makes the array allocation throw. Data
            // shorter than the counts imply runs past the byte array and throws as well; neither
            // is caught.
            this.entries = new SpriteRecord[count];

            for(int index = 0; index < this.entries.length; ++index) {
                this.entries[index] = new SpriteRecord();
                // Each string is a two-byte length followed by one byte per character; the length
                // is read as a signed short.
                short nameLength = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                StringBuffer nameBuffer = new StringBuffer(nameLength);

                int k;
                for(k = 0; k < nameLength; ++k) {
                    nameBuffer.append((char) (bytes[pos] & 255));
                    ++pos;
                }

                // The name bytes above only move pos forward. The stored name comes from
                // ResourceLoader.stringTable at the same index as the record.
                this.entries[index].setName(ResourceLoader.stringTable[index]);
                short labelLength = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                StringBuffer labelBuffer = new StringBuffer(labelLength);

                for(k = 0; k < labelLength; ++k) {
                    labelBuffer.append((char) (bytes[pos] & 255));
                    ++pos;
                }

                // The label is always set to the empty string; the label bytes read above only
                // move pos forward.
                this.entries[index].setLabel("");
                // After the two strings each record has 15 little-endian shorts (30 bytes) and
                // then 4 colour bytes, 34 bytes in all. Any change to this order shifts every
                // later field.
                this.entries[index].health = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].power = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                // The short cast sign-extends, so 0xFFFF in the data gives stamina -1.
                this.entries[index].stamina = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].speed = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                short rateRaw = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                // A raw value of 25 becomes 25 × 6554 = 163850, which is 2.5 in 16.16. A negative
                // raw value stays negative.
                this.entries[index].rate = rateRaw * 6554;
                short scaleRaw = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].scale = scaleRaw * 6554;
                this.entries[index].defense = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].attackWeight = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].counterWeight = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].sluggerWeight = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].startFrame = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].guardDelay = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].reactionDelay = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                short timeScaleRaw = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].timeScale = timeScaleRaw * 6554;
                short weightRaw = (short) (bytes[pos] & 255 | (bytes[pos + 1] & 255) << 8);
                pos += 2;
                this.entries[index].weight = weightRaw * 6554;
                // Masking and then casting back to byte keeps the bit pattern, so 255 in the data
                // stores -1, the same value as the SpriteRecord default.
                this.entries[index].skinTone = (byte) (bytes[pos] & 255);
                ++pos;
                this.entries[index].glovesColor = (byte) (bytes[pos] & 255);
                ++pos;
                this.entries[index].shortsColor = (byte) (bytes[pos] & 255);
                ++pos;
                this.entries[index].bootsColor = (byte) (bytes[pos] & 255);
                ++pos;
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns -1 for an empty table.
     */
    public short getLastIndex() {
        return (short) (this.entries.length - 1);
    }

    /**
     * Returns a copy, so caller edits never reach the table; index must lie in 0..getLastIndex().
     */
    public SpriteRecord getEntry(int index) {
        return this.entries[index].copy();
    }

    /**
     * An empty table makes this throw ArrayIndexOutOfBoundsException.
     */
    public SpriteRecord getLastEntry() {
        return this.entries[this.entries.length - 1].copy();
    }
}
