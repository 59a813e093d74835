/*
 * Resolves numeric resource ids to asset file names by subtracting 1000 and indexing the name
 * table, then prefixes the base path given at construction and opens the named resource as an
 * Image, a raw InputStream or an array of M3G objects. Each loader method builds the same
 * base-path-plus-name string, so the path must be set before any load. The static helpers are
 * shared with other classes: AnimationLoader reads whole streams through readAll and takes
 * clip-group labels from labelTable.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

/*
 * ResourceLoader - resolves resource ids (starting at 1000) to asset file
 * names and loads them relative to a base path.
 */
public final class ResourceLoader {   
    private static final long[] fileSizes = new long[] { 
        989, 1192, 768, 1040, 768, 768, 654, 492, 772, 1248, 159991, 962, 2184, 768, 4780, 1649, 772, 518, 768, 768, 928, 768, 1374, 687, 474, 768, 968, 1710, 768, 768, 4004, 852, 474, 19011, 1046, 768, 654, 772, 3796, 1048,
        768, 305, 772, 768, 1195, 1079, 768, 1648, 582, 1924, 2112, 1035, 768, 768, 923, 1666, 768, 16820, 492, 706, 402, 672, 8555, 456, 474, 1091, 1209, 768, 768, 395, 1709, 768, 14078,
        1158, 1500, 4902, 1670, 3236, 1634, 1825, 1856, 1147, 1286, 9708, 3007, 2815, 3870, 2083, 2041, 1464, 1401, 1046, 680, 1286, 6174, 7377, 7407, 7709, 7538, 2032, 13, 13, 13, 393, 561, 561 
    };

    private static final int[] imageSizes = new int[] { 
        32, 32, 80, 24, 0, 0, 32, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 104,
        52, 0, 0, 82, 54, 64, 16, 0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 0, 0, 0, 0, 32, 32, 0, 0, 0, 0, 32, 32, 23, 23, 0,
        0, 0, 0, 184, 11, 0, 0, 0, 0, 0, 0, 32, 32, 0, 0, 0, 0, 0, 0, 40, 24, 32, 32, 0, 0, 48, 20, 0, 0, 0, 0, 80,
        24, 32, 32, 0, 0, 36, 39, 0, 0, 60, 28, 0, 0, 32, 32, 0, 0, 0, 0, 32, 32, 64, 16, 0, 0, 128, 128, 0, 0, 32,
        32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 64, 64, 0, 0, 0, 0, 32, 32, 32, 32, 0, 0, 240, 302, 30, 5, 65, 68,
        120, 120, 170, 32, 227, 50, 232, 46, 240, 275, 240, 35, 16, 4, 68, 35, 92, 287, 421, 30, 80, 103, 240, 53,
        218, 26, 240, 18, 88, 19, 30, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0 
    };

    /* Asset file names, indexed by resource id - 1000. */
    private static final String[] fileNames = new String[] { "count06.png", "font.png", "BootsOrange.act", "punchimpact01.png", "Skin03.act", "ShortsBlack.act", "RefOut.amr", "RefFive.amr", "ShortsBlue.act",
        "TEN.amr", "CareerGuy.m3g", "count05.png", "font_gunplay.png", "BootsGreen.act", "ShortsBase.bmp", "preknockoutedging.png", "ShortsGreen.act", "PNCHM.amr", "GlovesBlack.act", "Skin02.act", "count10.png",
        "BootsWhite.act", "BELL.amr", "count04.png", "RefFour.amr", "ShortsWhite.act", "count09.png", "icon.bmp", "Skin01.act", "GlovesGreen.act", "font_gunplay_ext.png", "HITMATH.amr", "RefTwo.amr", "Background01.m3g",
        "punchimpact04.png", "Skin06.act", "RefSeven.amr", "BootsRed.act", "font_ext.png", "count03.png", "BootsBlue.act", "smallfont.png", "GlovesBlue.act", "ShortsRed.act", "fontblack.png", "count08.png", "GlovesWhite.act",
        "BootsBase.bmp", "RefNine.amr", "GlovesBase.bmp", "easports.amr", "punchimpact03.png", "GlovesRed.act", "Skin05.act", "count02.png", "preknockoutedgingB.png", "ShortsOrange.act", "SkinBase.bmp", "Refthree.amr",
        "count07.png", "RefEight.amr", "RefSix.amr", "Ring01.m3g", "RefOne.amr", "RefTen.amr", "punchimpact02.png", "icon.png", "Skin04.act", "GlovesOrange.act", "count01.png", "cameraflash.png", "BootsBlack.act",
        "bg_generic.png", "career_cursors.png", "createchamp_option_slider.png", "ealogo_ring.png", "ealogo_text.png", "fg_fightnight.png", "fg_fightstats.png", "fight.png", "hud.png", "hud_corners.png", "hudtop_training.png", 
        "splash.png", "tencount.png", "ui_bg_careercentral.png", "ui_bg_createchamp.png", "ui_buttons.png", "ui_softkey.png", "ui_softkey_ingame.png", "vs.png",
        "boxerstats.stats", "animdata.mks", "animdata.mky", "strings_en.bin", "strings_fr.bin", "strings_it.bin", "strings_de.bin", "strings_es.bin", "modelanims.3da", "font.mxf", "smallfont.mxf", "fontblack.mxf",
        "font_gunplay.mxf", "font_ext.mxf", "font_gunplay_ext.mxf"
    };

    /**
     * Each id here goes through getFileName like any other, so the 19 entries 1072 through 1090
     * resolve to bg_generic.png through vs.png.
     */
    public static final int[] sheetImageIds = new int[] {
        1072, 1073, 1074, 1075, 1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085, 1086, 1087, 1088, 1089, 1090
    };

    public static final String[] stringTable = new String[] { 
        "奥斯卡", "罗伊", "曼尼", "马克", "伯纳德", "詹姆斯", "阿图罗", "米奇", "文奇", "里奇", "亨特", "斯温",
        "艾萨克", "阿基拉", "詹姆", "斯科特", "罗森多", "纳尔逊", "内森", "安德鲁", "拳击家"
    };

    /**
     * AnimationLoader.load sets group i's name to labelTable[i] whenever that group's stored label
     * length is positive, so findIndex matches these strings by group position, not by the file's
     * own label text.
     */
    public static final String[] labelTable = new String[] {
        "奥斯卡", "伯纳德", "文奇", "詹姆斯", "米奇", "罗伊", "曼尼", "马克", "阿图罗", "里奇", "职业", "titlebelt"
    };

    /**
     * Joined to file names with no separator added, so a directory prefix must carry its own
     * trailing slash.
     */
    private String basePath;

    /* Select correct file name for the resource id. */
    public static final String getFileName( int resourceId ) {
        // Valid ids run from 1000 to 1105, one per table entry, so 1062 gives Ring01.m3g; ids
        // outside that range throw ArrayIndexOutOfBoundsException.
        return fileNames[ resourceId - 1000 ];
    }

    public ResourceLoader() {
        // With an empty base path, names are looked up bare.
        this( "" );
    }

    /*
     * Set up resource loader with base path.
     */
    public ResourceLoader(String path) {
        basePath = path;
    }

    /* Loads image from resources, using assetId. */
    public Image loadImage(int resourceId) {
        try {
            // Only IOException is caught below, so an out-of-range id still throws out of this
            // method.
            return Image.createImage(new StringBuffer().append(basePath).append(getFileName(resourceId)).toString() );
        } catch (IOException e) {
            return null;
        }
    }

    /* Returns an input stream for the given asset ID. */
    public java.io.InputStream openStream(int resourceId) {
        // Since this class sits in the default package, a relative name resolves from the resource
        // root; getResourceAsStream gives null, not an exception, when nothing is found.
        return getClass().getResourceAsStream(
            new StringBuffer().append(basePath).append(getFileName(resourceId)).toString());
    }

    /*
     * Reads the stream to its end, however few bytes each read gives. The buffer is at least size
     * bytes long, zero past the data, and doubles whenever the data fills it.
     */
    public static byte[] readAll(InputStream in, int size) throws IOException {
        byte[] buf = new byte[size];
        int count = 0;
        // The requested length is never zero after the first pass, because the buffer doubles as
        // soon as it is full; the loop ends when read returns -1 at end of stream. With size 0 the
        // first read asks for zero bytes and gets 0, so an empty array comes back.
        for (int n; (n = in.read(buf, count, buf.length - count)) > 0; ) {
            count += n;
            if (count == buf.length) {
                // For example, size 4096 and a 5000-byte stream: the first 4096 bytes fill the
                // buffer, which grows to 8192, then 904 more arrive and end of stream returns an
                // 8192-byte array.
                byte[] grown = new byte[count << 1];
                System.arraycopy(buf, 0, grown, 0, count);
                buf = grown;
            }
        }
        // The array is not trimmed to count, so callers must rely on counts inside the data, as
        // AnimationLoader does, rather than on its length.
        return buf;
    }

    /* Loads a model file from resources via javax.microedition.m3g.Loader. */
    public Object3D[] loadModels(int resourceId) {
        try {
            // Loader.load returns every root object in the file; a failed read yields null instead
            // of an exception.
            return Loader.load(new StringBuffer().append(basePath).append(getFileName(resourceId)).toString());
        } catch (IOException e) {
            return null;
        }
    }
}
