import javax.microedition.m3g.World;

/**
 * One render pass pairing a setup for player A (index, material) with one for player B
 * (targetIndex, alternateMaterial).
 */
public final class RenderPass {
    /**
     * -1 marks a field the default constructor leaves unset.
     */
    private int kind = -1;
    private int index = -1;
    private SpriteRecord material;
    private int targetIndex = -1;
    private SpriteRecord alternateMaterial;
    private int count = -1;
    private int mode = -1;
    private int depth = -1;
    private int level = -1;
    private boolean active;
    private int sortKey = -1;

    public RenderPass() {
    }

    public RenderPass(int kind, int index, Combatant combatant, SpriteRecord material, int targetIndex, Combatant alternateCombatant, SpriteRecord alternateMaterial, int count, int mode, int depth, boolean active, int sortKey, int option, int level) {
        this.kind = kind;
        this.index = index;
        this.material = material;
        this.targetIndex = targetIndex;
        this.alternateMaterial = alternateMaterial;
        this.count = count;
        this.mode = mode;
        this.depth = depth;
        this.active = active;
        this.sortKey = sortKey;
        this.level = level;
    }

    public final int getKind() {
        return this.kind;
    }

    public final World getWorld() {
        // The world is global, shared by all passes rather than held per pass.
        return BoxingGame.getWorld();
    }

    public Combatant apply(GameThread thread) {
        // The HUD is bound to the thread before the setup is applied; both calls go to the same
        // global player.
        BoxingGame.getPlayerA().setHud(thread);
        BoxingGame.getPlayerA().applyFighterSetup(this.index, this.material);
        return BoxingGame.getPlayerA();
    }

    public SpriteRecord getMaterial() {
        return this.material;
    }

    public Combatant applyAlternate(GameThread thread) {
        // Mirror of apply for player B, using targetIndex and alternateMaterial.
        BoxingGame.getPlayerB().setHud(thread);
        BoxingGame.getPlayerB().applyFighterSetup(this.targetIndex, this.alternateMaterial);
        return BoxingGame.getPlayerB();
    }

    public SpriteRecord getAlternateMaterial() {
        return this.alternateMaterial;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getMode() {
        return this.mode;
    }

    public final int getLevel() {
        return this.level;
    }

    public final boolean isActive() {
        // An active flag counts only for supported kinds, so setActive(true) on kind 3 still reads
        // false.
        return this.active && this.isSupported();
    }

    public final boolean isSupported() {
        // Only kinds 1, 2 and 4 are supported.
        return this.kind == 1 || this.kind == 2 || this.kind == 4;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void setMaterial(SpriteRecord material) {
        this.material = material;
    }

    public void setAlternateMaterial(SpriteRecord alternateMaterial) {
        this.alternateMaterial = alternateMaterial;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
