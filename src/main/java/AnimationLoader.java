import java.io.InputStream;

import javax.microedition.m3g.Node;

/*
 * AnimationLoader - reads little-endian animation data from an InputStream.
 */
public final class AnimationLoader {
    private SpriteSheetData[] clips;
    private short[][] groups;
    private String[] names;

    /*
     * Read animation data from an input stream.
     * The data holds, back-to-back:
     *   Animations             <- per-animation clips with their keyframe ranges
     *   Clip groups            <- animation index, a label and two values per group
    */
    public void load(InputStream inputStream) {
        // Any exception, including reading past the buffer, is swallowed here, leaving the fields
        // partly filled or null.
        try {
            // Everything parsed below comes from the whole stream, read to its end.
            byte[] buf = ResourceLoader.readAll(inputStream, 4096);
            int pos = 0;

            // Animations
            short animCount = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
            pos += 2;
            clips = new SpriteSheetData[animCount];

            for (int i = 0; i < animCount; i++) {
                short clipCount = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                clips[i] = new SpriteSheetData(clipCount);
                pos += 2;

                clips[i].names = new String[clipCount];
                clips[i].startFrames = new short[clipCount];
                clips[i].endFrames = new short[clipCount];
                clips[i].offsets = new short[clipCount];
                clips[i].segmentStarts = new short[clipCount][];
                clips[i].segmentEnds = new short[clipCount][];

                for (int j = 0; j < clipCount; j++) {
                    // Animations: name
                    short nameLen = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                    pos += 2;
                    // A zero length leaves the name null. Each byte becomes one char with no
                    // charset decoding.
                    if (nameLen > 0) {
                        char[] nameArr = new char[nameLen];
                        for (int k = 0; k < nameLen; k++) {
                            nameArr[k] = (char)(buf[pos++] & 0xFF);
                        }
                        clips[i].names[j] = new String(nameArr);
                        nameArr = null;
                    }
                    // Animations: properties
                    clips[i].startFrames[j] = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                    pos += 2;
                    clips[i].endFrames[j] = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                    pos += 2;
                    clips[i].offsets[j] = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                    pos += 2;
                    
                    // Animations: keyframes
                    short entryCount = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                    pos += 2;

                    // A zero count leaves both arrays null, which AnimationPlayer checks before
                    // reading keyframes.
                    if (entryCount > 0) {
                        clips[i].segmentStarts[j] = new short[entryCount];
                        clips[i].segmentEnds[j] = new short[entryCount];

                        for (int k = 0; k < entryCount; k++) {
                            // Entries are interleaved as start then end, matching how
                            // AnimationPlayer pairs segmentStarts with segmentEnds.
                            clips[i].segmentStarts[j][k] = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                            pos += 2;
                            
                            clips[i].segmentEnds[j][k] = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                            pos += 2;
                        }
                    }
                }
            }

            // Clip groups
            short groupCount = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
            pos += 2;
            groups = new short[groupCount][3];
            names = new String[groupCount];

            for (int i = 0; i < groupCount; i++) {
                groups[i][0] = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                pos += 2;
                // Group labels: the stored text is skipped, the built-in label table is used instead
                short labelLen = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                pos += 2;
                // A zero length leaves names[i] null, which findIndex passes over.
                if (labelLen > 0) {
                    char[] labelArr = new char[labelLen];
                    for (int j = 0; j < labelLen; j++) {
                        labelArr[j] = (char)(buf[pos++] & 0xFF);
                    }
                    // labelTable has 12 entries; group 12 or later throws here and ends loading.
                    names[i] = ResourceLoader.labelTable[i];
                    labelArr = null;
                }
                
                // groups[i][0] is the animation index; [1] and [2] follow the label
                groups[i][1] = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                pos += 2;
                groups[i][2] = (short)(buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
                pos += 2;
            }
        } catch (Exception e) {
        }
    }

    // Create a new player for the animation of the given clip group
    public AnimationPlayer createPlayer(int index, Node node) {
        // index is a clip group; its first value selects which clip the player gets.
        short animIndex = groups[index][0];
        return new AnimationPlayer(clips[animIndex], node);
    }

    // Find a clip index by its label name
    public int findIndex(String name) {
        for (int i = 0; i < names.length; i++) {
            // Returns the first match, and -1 when no group has this label.
            if (name.equals(names[i])) return i;
        }
        return -1;
    }

    // Returns groups[index][1]
    public short getStart(int index) {
        return groups[index][1];
    }

    // Returns groups[index][2]
    public short getEnd(int index) {
        return groups[index][2];
    }
}
