/*
 * Verifies that each table loader reads the same data whether a stream fills a whole read request
 * or hands back one byte per call. Each loader reads the same resource id twice, once plain and
 * once through trickle. The results are compared as strings built from the loader's getters or,
 * for the sprite sheet, from its private tables read by reflection.
 */
import static org.junit.Assert.assertEquals;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class DataFilesTest {
    private static final ResourceLoader resources = new ResourceLoader("/");

    @Test
    public void theTablesReadAlikeFromAStreamThatGivesOneByteAtATime() throws Exception {
        AnimationLoader anims = new AnimationLoader(), trickledAnims = new AnimationLoader();
        anims.load(resources.openStream(1099));
        trickledAnims.load(trickle(1099));
        assertEquals(groups(anims), groups(trickledAnims));

        SpriteTable boxers = new SpriteTable(), trickledBoxers = new SpriteTable();
        boxers.load(resources.openStream(1091));
        trickledBoxers.load(trickle(1091));
        assertEquals(boxers(boxers), boxers(trickledBoxers));

        SpriteSheet sprites = new SpriteSheet(), trickledSprites = new SpriteSheet();
        sprites.loadFrameRects(resources.openStream(1092));
        sprites.loadSequences(resources.openStream(1093));
        trickledSprites.loadFrameRects(trickle(1092));
        trickledSprites.loadSequences(trickle(1093));
        for (String table : new String[] {"frameRects", "sequenceOffsets", "sequenceData"}) {
            assertEquals(table, deep(sprites, table), deep(trickledSprites, table));
        }
    }

    private static InputStream trickle(int id) {
        return new FilterInputStream(resources.openStream(id)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping len at 1 makes every bulk read return at most one byte, so a loader only
                // matches if it keeps reading until it has all it asked for.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    private static String groups(AnimationLoader anims) {
        StringBuilder s = new StringBuilder();
        for (String label : ResourceLoader.labelTable) {
            // A label the loader lacks shows as "-", so both strings stay aligned label by label.
            int i = anims.findIndex(label);
            s.append(i < 0 ? "-" : i + ":" + anims.getStart(i) + "-" + anims.getEnd(i)).append(' ');
        }
        return s.toString();
    }

    private static String boxers(SpriteTable table) {
        // getLastIndex is taken as the entry count, so entries 0 up to one below it are read.
        SpriteRecord[] boxers = new SpriteRecord[table.getLastIndex()];
        for (int i = 0; i < boxers.length; i++) {
            boxers[i] = table.getEntry(i);
        }
        return boxers(boxers);
    }

    static String boxers(SpriteRecord[] boxers) {
        StringBuilder s = new StringBuilder();
        for (SpriteRecord r : boxers) {
            s.append(r.getName()).append(r.health).append(r.power).append(r.stamina).append(r.speed).append(r.defense)
                    .append(r.glovesColor).append(r.shortsColor).append(' ');
        }
        return s.toString();
    }

    private static String deep(SpriteSheet sheet, String table) {
        // Wrapping the field in an Object array lets deepToString print nested arrays of any
        // element type by their contents.
        return java.util.Arrays.deepToString(new Object[] {Emulator.field(sheet, SpriteSheet.class, table)});
    }
}
