/*
 * Holds the player profile as public fields that game code reads and changes directly, turns it
 * into a SpriteRecord through exportTo or toPlayer, and stores it as record 1 of the RMS store
 * "gamedata". save() writes the fields into a byte buffer through a DataOutputStream and load()
 * reads them back in the same sequence, so a field added to one must be added to the other at the
 * same place. localeIndex and isNewSave are never written. hasCareer chooses between the profile's
 * values and fixed defaults when a SpriteRecord is built.
 */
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

    /**
     * Saved and reset by resetAll, but startCareer leaves it unchanged, so it is separate from
     * hasCareer.
     */
    public boolean inCareer;

    /** Not part of the save record. */
    public int localeIndex;

    /** Set by save() when it had to create the first record. */
    public boolean isNewSave;


    //===========================
    // Quick fight
    //===========================

    /** The quick fight's two fighters and mode; -1 by default. */
    public int quickFightPlayer;
    public int quickFightOpponent;
    public int quickFightMode;


    //===========================
    // Stats & counters
    //===========================

    /** 6×3 counters. */
    public int[][] counters;

    /**
     * startCareer zeroes all five results; resetAll zeroes wins and losses first and then its
     * startCareer call zeroes them again.
     */
    public int wins;
    public int losses;
    public int koWins;
    public int tkoWins;
    public int pointsWins;

    /** 32 boolean flags. */
    public boolean[] flags;

    /** Money, capped at 999999999 by addMoney. */
    public int money;

    // Core attributes (capped at 100 by addStats)
    public int power;
    /**
     * Only an upper bound applies: addStats lets a negative delta take a stat below zero.
     */
    public int stamina;
    public int speed;
    public int health;
    public int defense;

    /**
     * Both are reset to 0 by startCareer and saved between defense and rank.
     */
    public int purseTotal;
    public int streak;

    /**
     * Stored as given by startCareer; resetAll passes 999.
     */
    public int rank;

    /**
     * Defaults to 10 and is saved, but nothing in this class uses it when playerName is set.
     */
    public int nameLength;

    /** Player name. */
    public String playerName;


    //===========================
    // UX state
    //===========================

    /** Copied as bytes into the skinTone/glovesColor/shortsColor/bootsColor of a SpriteRecord. */
    public int skinTone = -1;
    public int glovesColor = -1;
    public int shortsColor = -1;
    public int bootsColor = -1;

    /**
     * These four are cleared together by clearPending and startCareer; -1 is the value they use
     * for none.
     */
    public int pendingEvent;
    public boolean fightFinished;
    public boolean opponentPicked;
    public int pickedOpponent;

    /**
     * Starts at 2 both here and in startCareer.
     */
    public int difficulty;

    public boolean unlockedA;
    public boolean pro;
    public boolean champion;
    public boolean freeMode;

    /** Set by startCareer; selects the branch used by exportTo/toPlayer. */
    public boolean hasCareer;

    public boolean lastFightWon;


    //===========================
    // Construction / serialization format
    //===========================

    /** Create with defaults and allocated arrays. */
    public GameProgress() {
        // counters and flags are allocated before initDefaults runs, because it loops over both
        // arrays; calling it first would throw NullPointerException.
        isNewSave = false;
        soundEnabled = true;
        vibrationEnabled = true;
        localeIndex = 1;

        quickFightPlayer = -1;
        quickFightOpponent = -1;
        quickFightMode = -1;

        playerName = "";
        counters = new int[6][3];
        nameLength = 10;
        flags = new boolean[32];
        lastFightWon = true;

        pendingEvent = -1;
        pickedOpponent = -1;

        initDefaults();
    }

    /** Copies state into {@code out} when hasCareer is set; returns whether it did. */
    public boolean exportTo(SpriteRecord out) {
        // On false, out is left untouched.
        if (!hasCareer) return false;

        out.setName(playerName);
        out.setLabel("");

        // Core sprite/stat mapping (ints interpreted as byte/short where required)
        out.power = (short) power;
        out.stamina   = stamina;
        out.speed   = (short) speed;
        out.health = (short) health;
        out.defense  = (short) defense;

        // toPlayer's career branch writes the same nine constants, so the two methods build
        // identical records from the same state.
        out.scale    = 0x38000;
        out.rate     = 0x28000;
        out.attackWeight    = 50;
        out.counterWeight = 50;
        out.sluggerWeight = 50;
        out.startFrame = 250;
        out.reactionDelay       = 50;
        out.timeScale  = 0x28000;
        out.weight     = 0x50000;

        // The four looks, one byte each.
        out.skinTone    = (byte) skinTone;
        // A byte cast keeps the default -1 as -1, but a value such as 200 would become -56.
        out.glovesColor  = (byte) glovesColor;
        out.shortsColor    = (byte) shortsColor;
        out.bootsColor = (byte) bootsColor;
        return true;
    }

    /** Builds a SpriteRecord from the current state, or from fixed defaults when none is set. */
    public SpriteRecord toPlayer() {
        // A new record is built on every call, whichever branch runs.
        final SpriteRecord spr = new SpriteRecord();
        if (hasCareer) {
            spr.setName(playerName);
            spr.setLabel("");

            spr.power = (short) power;
            spr.stamina   = stamina;
            spr.speed   = (short) speed;
            spr.health = (short) health;
            spr.defense  = (short) defense;

            spr.scale    = 0x38000;
            spr.rate     = 0x28000;
            spr.attackWeight    = 50;
            spr.counterWeight = 50;
            spr.sluggerWeight = 50;
            spr.startFrame = 250;
            spr.reactionDelay       = 50;
            spr.timeScale  = 0x28000;
            spr.weight     = 0x50000;

            spr.skinTone    = (byte) skinTone;
            spr.glovesColor  = (byte) glovesColor;
            spr.shortsColor    = (byte) shortsColor;
            spr.bootsColor = (byte) bootsColor;
        } else {
            // Default values when no state has been set.
            spr.setName(playerName);
            spr.setLabel("");

            spr.power = 30;
            spr.stamina   = 0x1E;
            spr.speed   = 30;
            spr.health = 30;
            spr.defense  = 30;

            spr.scale    = 0x30000;
            spr.rate     = 0x24CCD;
            spr.attackWeight    = 50;
            spr.counterWeight = 50;
            spr.sluggerWeight = 50;
            spr.startFrame = 250;
            spr.reactionDelay       = 50;
            spr.timeScale  = 0x28000;
            spr.weight     = 0x50000;

            spr.skinTone    = 3;
            spr.glovesColor  = 5;
            spr.shortsColor    = 0;
            spr.bootsColor = 3;
        }
        return spr;
    }

    //===========================
    // Domain helpers
    //===========================

    /** Sets core stats, looks and rank, and resets counters and flags. */
    public void startCareer(int power, int stamina, int health, int defense, int speed,
                           int skinTone, int glovesColor, int shortsColor, int bootsColor, int rank) {

        // Leaves the settings, inCareer, localeIndex, quick fight fields and playerName unchanged.
        this.power      = power;
        this.stamina  = stamina;
        this.health   = health;
        this.defense   = defense;
        this.speed = speed;

        purseTotal = 0;
        streak = 0;

        this.rank = rank;

        // Money restarts at 1000 whatever the previous balance was.
        money = 1000;

        this.skinTone = skinTone;
        this.glovesColor = glovesColor;
        this.shortsColor = shortsColor;
        this.bootsColor = bootsColor;

        fightFinished = false;
        opponentPicked = false;
        pendingEvent = -1;

        for (int i = 0; i < counters.length; i++)
            for (int j = 0; j < counters[i].length; j++)
                counters[i][j] = 0;

        wins  = 0;
        losses  = 0;
        koWins = 0;
        tkoWins  = 0;
        pointsWins = 0;

        // From here on exportTo returns true and toPlayer uses this profile.
        hasCareer = true;
        lastFightWon = true;

        difficulty = 2;

        unlockedA = false;
        pro = false;
        champion = false;
        freeMode = false;

        pickedOpponent = -1;

        for (int i = 0; i < flags.length; i++) flags[i] = false;
    }

    /** Applies stat deltas, capping each stat at 100. */
    public void addStats(int dpower, int dstamina, int dhealth, int ddefense, int dspeed) {
        // Each stat is added then capped: power 95 with dpower 10 gives 105 and is set to 100,
        // while power 5 with dpower -10 stays at -5.
        power += dpower;      if (power > 100)      power = 100;
        stamina += dstamina;  if (stamina > 100)  stamina = 100;
        speed += dspeed; if (speed > 100) speed = 100;
        health += dhealth;   if (health > 100)   health = 100;
        defense += ddefense;   if (defense > 100)   defense = 100;
    }

    /** Adds per-category counter deltas (full 6×3 matrix). */
    public void addCounters(int[][] deltas) {
        // Indexes deltas by the sizes of counters, so deltas needs at least 6 rows of 3 entries or
        // an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < counters.length; i++)
            for (int j = 0; j < counters[i].length; j++)
                counters[i][j] += deltas[i][j];
    }

    /** Resets to a fresh profile. */
    public void resetAll() {
        // Settings return to on and the quick fight fields to -1, then startCareer overwrites the
        // career fields, leaving hasCareer true.
        soundEnabled = true;
        vibrationEnabled = true;

        inCareer = false;
        localeIndex = 1;

        quickFightPlayer = -1;
        quickFightOpponent  = -1;
        quickFightMode   = -1;

        for (int i = 0; i < counters.length; i++)
            for (int j = 0; j < counters[i].length; j++)
                counters[i][j] = 0;

        wins  = 0;
        losses  = 0;

        // Every stat becomes 27, the four looks 0 and rank 999, and money 1000.
        startCareer(27,27,27,27,27,  0,0,0,0, 999);

        playerName = "";
    }

    /** Adds to money (clamped to a sane maximum). */
    public void addMoney(int s) {
        // Only the upper bound is enforced; a negative s lowers money with no floor.
        money += s;
        if (money > 999999999) money = 999999999;
    }

    //===========================
    // Persistence (RMS)
    //===========================

    /** Serializes all fields in a strict order; creates record 1 if missing. */
    public void save() {
        // Cleared first so it reports only whether this call created the record.
        isNewSave = false;

        RecordStore rs = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Each boolean takes one byte and each int four big-endian bytes: the 18 counters and 32
        // flags follow the quick fight fields, and writeUTF ends the record with a two-byte length
        // before the name's bytes.
        try {
            // Settings & equipment
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrationEnabled);
            dos.writeBoolean(inCareer);

            dos.writeInt(quickFightPlayer);
            dos.writeInt(quickFightOpponent);
            dos.writeInt(quickFightMode);

            // Stats & counters
            for (int i = 0; i < counters.length; i++)
                for (int j = 0; j < counters[i].length; j++)
                    dos.writeInt(counters[i][j]);

            dos.writeInt(wins);
            dos.writeInt(losses);
            dos.writeInt(koWins);
            dos.writeInt(tkoWins);
            dos.writeInt(pointsWins);

            for (int i = 0; i < flags.length; i++) dos.writeBoolean(flags[i]);

            dos.writeInt(money);
            dos.writeInt(power);
            dos.writeInt(stamina);
            dos.writeInt(speed);
            dos.writeInt(health);
            dos.writeInt(defense);
            dos.writeInt(purseTotal);
            dos.writeInt(streak);
            dos.writeInt(rank);
            dos.writeInt(nameLength);

            // UX
            dos.writeInt(skinTone);
            dos.writeInt(glovesColor);
            dos.writeInt(shortsColor);
            dos.writeInt(bootsColor);
            dos.writeInt(pendingEvent);
            dos.writeBoolean(fightFinished);
            dos.writeBoolean(opponentPicked);
            dos.writeInt(difficulty);
            dos.writeBoolean(unlockedA);
            dos.writeBoolean(pro);
            dos.writeBoolean(champion);
            dos.writeBoolean(freeMode);

            dos.writeInt(pickedOpponent);
            dos.writeBoolean(hasCareer);
            dos.writeBoolean(lastFightWon);
            dos.writeUTF(playerName);

            // The whole buffer is built before the store is opened, so an exception while writing
            // fields leaves the stored record as it was.
            final byte[] data = bos.toByteArray();
            rs = RecordStore.openRecordStore("gamedata", true);

            // In an empty store the first added record receives ID 1, which is the ID every later
            // save overwrites and load reads.
            if (rs.getNumRecords() == 0) {
                isNewSave = true;
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {}

        // Each close is guarded on its own, so a failure in one does not skip the rest; any
        // exception above has already been swallowed without a report to the caller.
        try { dos.close(); } catch (Exception ignored) {}
        try { bos.close(); } catch (Exception ignored) {}
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception ignored) {} }
    }

    /** Loads all fields in exact write order; resets and saves if the record store is missing. */
    public void load() {
        // Opening with create set to true makes an empty store when none exists.
        isNewSave = false;

        RecordStore rs = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("gamedata", true);
            final byte[] data = rs.getRecord(1);
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);

            // Reads mirror save() one for one; any change in type or order shifts every later
            // field.
            soundEnabled = dis.readBoolean();
            vibrationEnabled = dis.readBoolean();
            inCareer = dis.readBoolean();

            quickFightPlayer = dis.readInt();
            quickFightOpponent  = dis.readInt();
            quickFightMode   = dis.readInt();

            for (int i = 0; i < counters.length; i++)
                for (int j = 0; j < counters[i].length; j++)
                    counters[i][j] = dis.readInt();

            wins  = dis.readInt();
            losses  = dis.readInt();
            koWins = dis.readInt();
            tkoWins  = dis.readInt();
            pointsWins = dis.readInt();

            for (int i = 0; i < flags.length; i++) flags[i] = dis.readBoolean();

            money = dis.readInt();
            power    = dis.readInt();
            stamina = dis.readInt();
            speed = dis.readInt();
            health = dis.readInt();
            defense   = dis.readInt();
            purseTotal = dis.readInt();
            streak = dis.readInt();
            rank = dis.readInt();
            nameLength = dis.readInt();

            skinTone = dis.readInt();
            glovesColor = dis.readInt();
            shortsColor = dis.readInt();
            bootsColor = dis.readInt();
            pendingEvent = dis.readInt();
            fightFinished  = dis.readBoolean();
            opponentPicked    = dis.readBoolean();
            difficulty = dis.readInt();

            unlockedA = dis.readBoolean();
            pro = dis.readBoolean();
            champion = dis.readBoolean();
            freeMode = dis.readBoolean();

            pickedOpponent = dis.readInt();
            hasCareer = dis.readBoolean();
            lastFightWon  = dis.readBoolean();
            playerName = dis.readUTF();

        } catch (RecordStoreNotFoundException e) {
            // Seed and persist defaults.
            resetAll();
            // Persists the defaults just set by resetAll; in an empty store this adds record 1 and
            // sets isNewSave.
            save();
        } catch (Exception ignored) {}

        // When the record could not be read, dis and bis are still null and the resulting
        // exception is caught; fields read before a failure keep their new values.
        try { dis.close(); } catch (Exception ignored) {}
        try { bis.close(); } catch (Exception ignored) {}
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception ignored) {} }
    }

    //===========================
    // Flags API
    //===========================

    public void clearFlags() { for (int i = 0; i < flags.length; i++) flags[i] = false; }
    /**
     * Valid indices are 0 to 31, the size of flags; others throw ArrayIndexOutOfBoundsException.
     */
    public void setFlag(int i)    { flags[i] = true; }
    public boolean getFlag(int i) { return flags[i]; }

    //===========================
    // Misc helpers
    //===========================

    public void clearPending() {
        // Resets the pending fight state to the same values startCareer sets.
        fightFinished = false;
        opponentPicked = false;
        pickedOpponent = -1;
        pendingEvent = -1;
    }

    //===========================
    // Internal defaults
    //===========================

    private void initDefaults() {
        // Unlike startCareer, stats stay at 0, looks at -1 and hasCareer false, so toPlayer falls
        // back to its fixed defaults; settings and quick fight fields are not touched.
        wins  = 0;
        losses  = 0;
        koWins = 0;
        tkoWins  = 0;
        pointsWins = 0;

        money = 0;
        power = 0;
        stamina = 0;
        speed = 0;
        health = 0;
        defense = 0;
        purseTotal = 0;
        streak = 0;
        rank = 0;
        nameLength = 10;

        skinTone = -1;
        glovesColor = -1;
        shortsColor = -1;
        bootsColor = -1;

        hasCareer = false;
        lastFightWon = true;

        pendingEvent = -1;
        fightFinished = false;
        opponentPicked    = false;
        difficulty = 2;

        unlockedA = false;
        pro = false;
        champion = false;
        freeMode = false;

        // Also reset here, although the constructor has already set it to 1.
        localeIndex = 1;
        pickedOpponent = -1;

        for (int i = 0; i < counters.length; i++)
            for (int j = 0; j < counters[i].length; j++)
                counters[i][j] = 0;

        playerName = "";
        for (int i = 0; i < flags.length; i++) flags[i] = false;
    }
}
