/*
 * Holds one bout's data: the two boxers' slot indices and records plus rank, purse, rounds and
 * flags. It is used to push those setups onto the two shared Combatant instances held by
 * BoxingGame. applyPlayer and applyOpponent each hand the GameThread to the combatant's HUD before
 * applying the setup. Both return the shared combatant from BoxingGame rather than one owned by
 * the pass.
 */
import javax.microedition.m3g.World;

/**
 * One render pass pairing a setup for player A (index, playerRecord) with one for player B
 * (targetIndex, opponentRecord).
 */
public final class RenderPass {
    /**
     * Every int field starts at -1 and stays so under the no-argument constructor; kind -1 reads
     * as unsupported.
     */
    private int kind = -1;
    private int index = -1;
    private SpriteRecord playerRecord;
    private int targetIndex = -1;
    private SpriteRecord opponentRecord;
    private int rank = -1;
    private int purse = -1;
    private int depth = -1;
    private int rounds = -1;
    private boolean titleFight;
    private int sortKey = -1;

    public RenderPass() {
    }

    /**
     * The arguments are not taken in field order; rounds comes last, after sortKey and option.
     */
    public RenderPass(int kind, int index, Combatant combatant, SpriteRecord playerRecord, int targetIndex, Combatant opponentCombatant, SpriteRecord opponentRecord, int rank, int purse, int depth, boolean titleFight, int sortKey, int option, int rounds) {
        this.kind = kind;
        this.index = index;
        this.playerRecord = playerRecord;
        this.targetIndex = targetIndex;
        this.opponentRecord = opponentRecord;
        this.rank = rank;
        this.purse = purse;
        this.depth = depth;
        this.titleFight = titleFight;
        this.sortKey = sortKey;
        this.rounds = rounds;
    }

    public final int getKind() {
        return this.kind;
    }

    /**
     * Returns the world held by BoxingGame, not one stored in this pass.
     */
    public final World getWorld() {
        return BoxingGame.getWorld();
    }

    /**
     * The HUD is set before the fighter setup is applied, and the shared player-A combatant is
     * returned to the caller.
     */
    public Combatant applyPlayer(GameThread thread) {
        BoxingGame.getPlayerA().setHud(thread);
        BoxingGame.getPlayerA().applyFighterSetup(this.index, this.playerRecord);
        return BoxingGame.getPlayerA();
    }

    public SpriteRecord getPlayerRecord() {
        return this.playerRecord;
    }

    public Combatant applyOpponent(GameThread thread) {
        // Mirror of applyPlayer for player B, using targetIndex and opponentRecord.
        BoxingGame.getPlayerB().setHud(thread);
        BoxingGame.getPlayerB().applyFighterSetup(this.targetIndex, this.opponentRecord);
        return BoxingGame.getPlayerB();
    }

    public SpriteRecord getOpponentRecord() {
        return this.opponentRecord;
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getPurse() {
        return this.purse;
    }

    public final int getRounds() {
        return this.rounds;
    }

    public final boolean isTitleFight() {
        // The title-fight flag counts only for supported kinds, so setTitleFight(true) on kind 3
        // still reads false.
        return this.titleFight && this.isSupported();
    }

    /**
     * Only kinds 1, 2 and 4 count. The default -1 and any other kind read as unsupported, which
     * also forces isTitleFight to false.
     */
    public final boolean isSupported() {
        return this.kind == 1 || this.kind == 2 || this.kind == 4;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void setPlayerRecord(SpriteRecord playerRecord) {
        this.playerRecord = playerRecord;
    }

    public void setOpponentRecord(SpriteRecord opponentRecord) {
        this.opponentRecord = opponentRecord;
    }

    public void setTitleFight(boolean titleFight) {
        this.titleFight = titleFight;
    }
}
