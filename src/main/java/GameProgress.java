import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Container for the persisted game state.
 *
 * Serves as both the mutable runtime “player model” and the on-device save file.
 * The persisted fields are written/read in the same order by save() ↔ load().
 */
public final class GameProgress {

    //===========================
    // Settings
    //===========================

    /** Global toggles persisted between sessions. */
    public boolean soundEnabled   = true;
    public boolean vibrationEnabled = true;

    public boolean tutorialDone;

    /** Not part of the save record. */
    public int stage;

    /** Set by save() when it had to create the first record. */
    public boolean isNewSave;


    //===========================
    // Equipment
    //===========================

    /** Equipped item IDs; -1 by default. */
    public int weaponId;
    public int armorId;
    public int itemId;


    //===========================
    // Stats & counters
    //===========================

    /** 6×3 counters. */
    public int[][] counters;

    public int coins;
    public int kills;
    public int deaths;
    public int retries;
    public int hints;

    /** 32 boolean flags. */
    public boolean[] flags;

    /** Score, capped at 999999999 by addScore. */
    public int score;

    // Core attributes (capped at 100 by addStats)
    public int hp;
    public int attack;
    public int defense;
    public int speed;
    public int magic;

    public int combo;
    public int streak;

    public int level;

    public int maxLives;

    /** Player name. */
    public String playerName;


    //===========================
    // UX state
    //===========================

    /** Copied as bytes into the layer/channel/group/priority of a SpriteRecord. */
    public int keyA = -1;
    public int keyB = -1;
    public int keyC = -1;
    public int keyD = -1;

    public int pendingEvent;
    public boolean hasPendingAction;
    public boolean paused;
    public int targetId;

    public int difficulty;

    public boolean unlockedA;
    public boolean unlockedB;
    public boolean unlockedC;
    public boolean unlockedD;

    /** Set by startLevel; selects the branch used by exportTo/toPlayer. */
    public boolean hasSavedState;

    public boolean autoSave;


    //===========================
    // Construction / serialization format
    //===========================

    /** Create with defaults and allocated arrays. */
    public GameProgress() {
        isNewSave = false;
        soundEnabled = true;
        vibrationEnabled = true;
        stage = 1;

        weaponId = -1;
        armorId = -1;
        itemId = -1;

        playerName = "";
        counters = new int[6][3];
        maxLives = 10;
        flags = new boolean[32];
        autoSave = true;

        pendingEvent = -1;
        targetId = -1;

        initDefaults();
    }

    /** Copies state into {@code out} when hasSavedState is set; returns whether it did. */
    public boolean exportTo(SpriteRecord out) {
        if (!hasSavedState) return false;

        out.setName(playerName);
        out.setLabel("");

        // Core sprite/stat mapping (ints interpreted as byte/short where required)
        out.originY = (short) hp;
        out.flags   = attack;
        out.width   = (short) defense;
        out.originX = (short) speed;
        out.height  = (short) magic;

        out.scale    = 0x38000;
        out.rate     = 0x28000;
        out.pitch    = 50;
        out.frameCount = 50;
        out.frameIndex = 50;
        out.startFrame = 250;
        out.delay       = 50;
        out.timeScale  = 0x28000;
        out.weight     = 0x50000;

        // Layer/channel/group/priority, one byte each.
        out.layer    = (byte) keyA;
        out.channel  = (byte) keyB;
        out.group    = (byte) keyC;
        out.priority = (byte) keyD;
        return true;
    }

    /** Builds a SpriteRecord from the current state, or from fixed defaults when none is set. */
    public SpriteRecord toPlayer() {
        final SpriteRecord spr = new SpriteRecord();
        if (hasSavedState) {
            spr.setName(playerName);
            spr.setLabel("");

            spr.originY = (short) hp;
            spr.flags   = attack;
            spr.width   = (short) defense;
            spr.originX = (short) speed;
            spr.height  = (short) magic;

            spr.scale    = 0x38000;
            spr.rate     = 0x28000;
            spr.pitch    = 50;
            spr.frameCount = 50;
            spr.frameIndex = 50;
            spr.startFrame = 250;
            spr.delay       = 50;
            spr.timeScale  = 0x28000;
            spr.weight     = 0x50000;

            spr.layer    = (byte) keyA;
            spr.channel  = (byte) keyB;
            spr.group    = (byte) keyC;
            spr.priority = (byte) keyD;
        } else {
            // Default values when no state has been set.
            spr.setName(playerName);
            spr.setLabel("");

            spr.originY = 30;
            spr.flags   = 0x1E;
            spr.width   = 30;
            spr.originX = 30;
            spr.height  = 30;

            spr.scale    = 0x30000;
            spr.rate     = 0x24CCD;
            spr.pitch    = 50;
            spr.frameCount = 50;
            spr.frameIndex = 50;
            spr.startFrame = 250;
            spr.delay       = 50;
            spr.timeScale  = 0x28000;
            spr.weight     = 0x50000;

            spr.layer    = 3;
            spr.channel  = 5;
            spr.group    = 0;
            spr.priority = 3;
        }
        return spr;
    }

    //===========================
    // Domain helpers
    //===========================

    /** Sets core stats, key bytes and level, and resets counters and flags. */
    public void startLevel(int hp, int attack, int speed, int magic, int defense,
                           int keyA, int keyB, int keyC, int keyD, int level) {

        this.hp      = hp;
        this.attack  = attack;
        this.speed   = speed;
        this.magic   = magic;
        this.defense = defense;

        combo = 0;
        streak = 0;

        this.level = level;

        score = 1000;

        this.keyA = keyA;
        this.keyB = keyB;
        this.keyC = keyC;
        this.keyD = keyD;

        hasPendingAction = false;
        paused = false;
        pendingEvent = -1;

        for (int i = 0; i < counters.length; i++)
            for (int j = 0; j < counters[i].length; j++)
                counters[i][j] = 0;

        coins  = 0;
        kills  = 0;
        deaths = 0;
        retries  = 0;
        hints = 0;

        hasSavedState = true;
        autoSave = true;

        difficulty = 2;

        unlockedA = false;
        unlockedB = false;
        unlockedC = false;
        unlockedD = false;

        targetId = -1;

        for (int i = 0; i < flags.length; i++) flags[i] = false;
    }

    /** Applies stat deltas, capping each stat at 100. */
    public void addStats(int dhp, int dattack, int dspeed, int dmagic, int ddefense) {
        hp += dhp;      if (hp > 100)      hp = 100;
        attack += dattack;  if (attack > 100)  attack = 100;
        defense += ddefense; if (defense > 100) defense = 100;
        speed += dspeed;   if (speed > 100)   speed = 100;
        magic += dmagic;   if (magic > 100)   magic = 100;
    }

    /** Adds per-category counter deltas (full 6×3 matrix). */
    public void addCounters(int[][] deltas) {
        for (int i = 0; i < counters.length; i++)
            for (int j = 0; j < counters[i].length; j++)
                counters[i][j] += deltas[i][j];
    }

    /** Resets to a fresh profile. */
    public void resetAll() {
        soundEnabled = true;
        vibrationEnabled = true;

        tutorialDone = false;
        stage = 1;

        weaponId = -1;
        armorId  = -1;
        itemId   = -1;

        for (int i = 0; i < counters.length; i++)
            for (int j = 0; j < counters[i].length; j++)
                counters[i][j] = 0;

        coins  = 0;
        kills  = 0;

        startLevel(27,27,27,27,27,  0,0,0,0, 999);

        playerName = "";
    }

    /** Adds to score (clamped to a sane maximum). */
    public void addScore(int s) {
        score += s;
        if (score > 999999999) score = 999999999;
    }

    //===========================
    // Persistence (RMS)
    //===========================

    /** Serializes all fields in a strict order; creates record 1 if missing. */
    public void save() {
        isNewSave = false;

        RecordStore rs = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Settings & equipment
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrationEnabled);
            dos.writeBoolean(tutorialDone);

            dos.writeInt(weaponId);
            dos.writeInt(armorId);
            dos.writeInt(itemId);

            // Stats & counters
            for (int i = 0; i < counters.length; i++)
                for (int j = 0; j < counters[i].length; j++)
                    dos.writeInt(counters[i][j]);

            dos.writeInt(coins);
            dos.writeInt(kills);
            dos.writeInt(deaths);
            dos.writeInt(retries);
            dos.writeInt(hints);

            for (int i = 0; i < flags.length; i++) dos.writeBoolean(flags[i]);

            dos.writeInt(score);
            dos.writeInt(hp);
            dos.writeInt(attack);
            dos.writeInt(defense);
            dos.writeInt(speed);
            dos.writeInt(magic);
            dos.writeInt(combo);
            dos.writeInt(streak);
            dos.writeInt(level);
            dos.writeInt(maxLives);

            // UX
            dos.writeInt(keyA);
            dos.writeInt(keyB);
            dos.writeInt(keyC);
            dos.writeInt(keyD);
            dos.writeInt(pendingEvent);
            dos.writeBoolean(hasPendingAction);
            dos.writeBoolean(paused);
            dos.writeInt(difficulty);
            dos.writeBoolean(unlockedA);
            dos.writeBoolean(unlockedB);
            dos.writeBoolean(unlockedC);
            dos.writeBoolean(unlockedD);

            dos.writeInt(targetId);
            dos.writeBoolean(hasSavedState);
            dos.writeBoolean(autoSave);
            dos.writeUTF(playerName);

            final byte[] data = bos.toByteArray();
            rs = RecordStore.openRecordStore("gamedata", true);

            if (rs.getNumRecords() == 0) {
                isNewSave = true;
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {}

        try { dos.close(); } catch (Exception ignored) {}
        try { bos.close(); } catch (Exception ignored) {}
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception ignored) {} }
    }

    /** Loads all fields in exact write order; resets and saves if the record store is missing. */
    public void load() {
        isNewSave = false;

        RecordStore rs = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("gamedata", true);
            final byte[] data = rs.getRecord(1);
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);

            soundEnabled = dis.readBoolean();
            vibrationEnabled = dis.readBoolean();
            tutorialDone = dis.readBoolean();

            weaponId = dis.readInt();
            armorId  = dis.readInt();
            itemId   = dis.readInt();

            for (int i = 0; i < counters.length; i++)
                for (int j = 0; j < counters[i].length; j++)
                    counters[i][j] = dis.readInt();

            coins  = dis.readInt();
            kills  = dis.readInt();
            deaths = dis.readInt();
            retries  = dis.readInt();
            hints = dis.readInt();

            for (int i = 0; i < flags.length; i++) flags[i] = dis.readBoolean();

            score = dis.readInt();
            hp    = dis.readInt();
            attack = dis.readInt();
            defense = dis.readInt();
            speed = dis.readInt();
            magic   = dis.readInt();
            combo = dis.readInt();
            streak = dis.readInt();
            level = dis.readInt();
            maxLives = dis.readInt();

            keyA = dis.readInt();
            keyB = dis.readInt();
            keyC = dis.readInt();
            keyD = dis.readInt();
            pendingEvent = dis.readInt();
            hasPendingAction  = dis.readBoolean();
            paused    = dis.readBoolean();
            difficulty = dis.readInt();

            unlockedA = dis.readBoolean();
            unlockedB = dis.readBoolean();
            unlockedC = dis.readBoolean();
            unlockedD = dis.readBoolean();

            targetId = dis.readInt();
            hasSavedState = dis.readBoolean();
            autoSave  = dis.readBoolean();
            playerName = dis.readUTF();

        } catch (RecordStoreNotFoundException e) {
            // Seed and persist defaults.
            resetAll();
            save();
        } catch (Exception ignored) {}

        try { dis.close(); } catch (Exception ignored) {}
        try { bis.close(); } catch (Exception ignored) {}
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception ignored) {} }
    }

    //===========================
    // Flags API
    //===========================

    public void clearFlags() { for (int i = 0; i < flags.length; i++) flags[i] = false; }
    public void setFlag(int i)    { flags[i] = true; }
    public boolean getFlag(int i) { return flags[i]; }

    //===========================
    // Misc helpers
    //===========================

    public void clearPending() {
        hasPendingAction = false;
        paused = false;
        targetId = -1;
        pendingEvent = -1;
    }

    //===========================
    // Internal defaults
    //===========================

    private void initDefaults() {
        coins  = 0;
        kills  = 0;
        deaths = 0;
        retries  = 0;
        hints = 0;

        score = 0;
        hp = 0;
        attack = 0;
        defense = 0;
        speed = 0;
        magic = 0;
        combo = 0;
        streak = 0;
        level = 0;
        maxLives = 10;

        keyA = -1;
        keyB = -1;
        keyC = -1;
        keyD = -1;

        hasSavedState = false;
        autoSave = true;

        pendingEvent = -1;
        hasPendingAction = false;
        paused    = false;
        difficulty = 2;

        unlockedA = false;
        unlockedB = false;
        unlockedC = false;
        unlockedD = false;

        stage = 1;
        targetId = -1;

        for (int i = 0; i < counters.length; i++)
            for (int j = 0; j < counters[i].length; j++)
                counters[i][j] = 0;

        playerName = "";
        for (int i = 0; i < flags.length; i++) flags[i] = false;
    }
}
