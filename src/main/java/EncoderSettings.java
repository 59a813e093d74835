/**
 * Keeps one set of encoder parameters chosen by mode. configure picks impulse, strength, offset
 * and the alternate flag from a fixed table of mode groups, derives reach through the static
 * getReach table, and marks the settings dirty. Callers read the values through the getters and
 * call clearDirty once they have taken up a change. setStrength can adjust strength afterwards,
 * never below 8, and leaves the dirty flag as it was.
 */
public final class EncoderSettings {
    private byte mode;
    private int strength;
    private int offset;
    private int impulse;
    private boolean alternate;
    /**
     * Set by every configure call and cleared only by clearDirty; setStrength does not touch it.
     */
    private boolean dirty;
    private byte index;
    private int reach;
    private boolean enabled;
    private boolean locked;

    public EncoderSettings() {
    }

    public void configure(byte mode, short index) {
        // Dirty is set before the switch, so even a mode that changes nothing still reports a
        // change.
        this.dirty = true;
        this.mode = mode;
        switch(this.mode) {
            // Each group sets impulse, strength, offset and alternate together; mode groups must stay
            // in step with getReach.
            case 0:
                this.impulse = 524288;
                this.strength = 12;
                this.offset = 0;
                this.alternate = true;
                break;
            case 1:
                this.impulse = 524288;
                this.strength = 12;
                this.offset = 0;
                this.alternate = false;
                break;
            case 2:
            case 7:
            case 9:
            case 10:
            case 11:
                this.impulse = 3932160;
                this.strength = 100;
                this.offset = 5;
                this.alternate = true;
                // Modes 9 and 11 take the same numbers as their group but end up with alternate
                // false, so isPrimary is true for them.
                if (this.mode == 9 || this.mode == 11) {
                    this.alternate = false;
                }
                break;
            case 3:
            // Mode 3 and unrecognised modes keep the previous impulse, strength, offset and
            // alternate; only reach resets to 0.
            default:
                break;
            case 4:
            case 6:
            case 12:
                this.impulse = 1966080;
                this.strength = 40;
                this.offset = 0;
                this.alternate = true;
                break;
            case 5:
            case 8:
            case 13:
                this.impulse = 1966080;
                this.strength = 40;
                this.offset = 0;
                this.alternate = false;
        }

        // Reach is recomputed from the stored byte on every call, so a negative byte mode falls to
        // getReach's default and gives 0.
        this.reach = getReach(this.mode);
    }

    public final byte getMode() {
        return this.mode;
    }

    public final int getStrength() {
        return this.strength;
    }

    /**
     * Unlike configure, this leaves the dirty flag unchanged, so a strength change alone is not
     * reported by isDirty.
     */
    public final void setStrength(int strength) {
        // Strength is clamped to at least 8; setStrength(3) stores 8.
        this.strength = strength;
        if (this.strength <= 8) {
            this.strength = 8;
        }

    }

    public final int getImpulse() {
        return this.impulse;
    }

    public final void setIndex(byte index) {
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * Static, so reach can be looked up for any mode without an instance. Modes 0, 1 and 3 and any
     * unlisted value give 0, the impulse-3932160 group gives 52429, and the impulse-1966080 group
     * gives 26214; for example getReach(12) returns 26214.
     */
    public static final int getReach(int mode) {
        int reach;
        switch(mode) {
            case 0:
            case 1:
                reach = 0;
                break;
            case 2:
            case 7:
            case 9:
            case 10:
            case 11:
                reach = 52429;
                break;
            case 3:
            default:
                reach = 0;
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 12:
            case 13:
                reach = 26214;
        }

        return reach;
    }

    public final boolean isAlternate() {
        return this.alternate;
    }

    /**
     * Always the opposite of isAlternate; both read the one alternate field.
     */
    public final boolean isPrimary() {
        return !this.alternate;
    }

    public final void clearDirty() {
        this.dirty = false;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }
}
