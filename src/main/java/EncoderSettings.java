public final class EncoderSettings {
    private byte mode;
    private int speed;
    private int offset;
    private int maxSize;
    private boolean alternate;
    private boolean dirty;
    private byte index;
    private int reciprocal;
    private boolean enabled;
    private boolean locked;

    public EncoderSettings() {
    }

    public void configure(byte mode, short index) {
        // Set for every mode, including 3 and unknown modes that change nothing else; callers
        // reset it with clearDirty.
        this.dirty = true;
        this.mode = mode;
        switch(this.mode) {
            // Each group sets maxSize, speed, offset and alternate together; mode groups must stay
            // in step with getReciprocal.
            case 0:
                this.maxSize = 524288;
                this.speed = 12;
                this.offset = 0;
                this.alternate = true;
                break;
            case 1:
                this.maxSize = 524288;
                this.speed = 12;
                this.offset = 0;
                this.alternate = false;
                break;
            case 2:
            case 7:
            case 9:
            case 10:
            case 11:
                this.maxSize = 3932160;
                this.speed = 100;
                this.offset = 5;
                this.alternate = true;
                // 9 and 11 share the group's sizes but take the primary flag.
                if (this.mode == 9 || this.mode == 11) {
                    this.alternate = false;
                }
                break;
            case 3:
            // Mode 3 and unrecognised modes keep the previous maxSize, speed, offset and
            // alternate; only reciprocal resets to 0.
            default:
                break;
            case 4:
            case 6:
            case 12:
                this.maxSize = 1966080;
                this.speed = 40;
                this.offset = 0;
                this.alternate = true;
                break;
            case 5:
            case 8:
            case 13:
                this.maxSize = 1966080;
                this.speed = 40;
                this.offset = 0;
                this.alternate = false;
        }

        this.reciprocal = getReciprocal(this.mode);
    }

    public final byte getMode() {
        return this.mode;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final void setSpeed(int speed) {
        // Speed is clamped to at least 8; setSpeed(3) stores 8.
        this.speed = speed;
        if (this.speed <= 8) {
            this.speed = 8;
        }

    }

    public final int getMaxSize() {
        return this.maxSize;
    }

    public final void setIndex(byte index) {
        this.index = index;
    }

    public final int getIndex() {
        // The stored byte is sign-extended, so an index set as (byte) 200 reads back as -56.
        return this.index;
    }

    /**
     * Groups modes exactly as configure does; modes 0, 1, 3 and any unknown mode give 0.
     */
    public static final int getReciprocal(int mode) {
        int reciprocal;
        switch(mode) {
            case 0:
            case 1:
                reciprocal = 0;
                break;
            case 2:
            case 7:
            case 9:
            case 10:
            case 11:
                reciprocal = 52429;
                break;
            case 3:
            default:
                reciprocal = 0;
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 12:
            case 13:
                reciprocal = 26214;
        }

        return reciprocal;
    }

    public final boolean isAlternate() {
        return this.alternate;
    }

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
