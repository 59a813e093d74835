/*
 * Plays a quick fight from the title to its end screen, takes the rematch, plays that out too,
 * returns to the fighter select and checks that the chosen boxers survive a restart. Its static
 * helpers are shared with other tests: set writes private fight fields, lastRoundEnds jumps a
 * running fight to its final half second and taps through the result screens, and roundStarts taps
 * through state 2 into round play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class QuickFightTest {
    static void set(Object owner, String name, Object value) throws Exception {
        // The field is always looked up on KoMiniGame, so owner must be a fight scene of that
        // class.
        Field f = KoMiniGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Jumps the fight to the end of its last round, whose result and stats it then passes. */
    static void lastRoundEnds(BoxingGame game, GameThread fight) throws Exception {
        set(fight, "roundIndex", (byte) (game.session.getRounds() - 1));
        set(fight, "timeLeft", 500L);
        // With 500 ms left in the last round the fight reaches state 15 on its own; the pauses
        // give each screen time before FIRE is tapped.
        Emulator.waitForState(game, KoMiniGame.class, 15, 15000);
        Emulator.pause(1500);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(game, KoMiniGame.class, 16, 5000);
        Emulator.pause(1200);
        Emulator.tap(Emulator.FIRE);
    }

    /** On the fighter select: takes the boxer shown, then the opponent shown, and waits for round one. */
    static GameThread fightersPickedAndRoundStarts(BoxingGame game) {
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(game, CardBattleScene.class, 9, 3000);
        Emulator.pause(800);
        Emulator.tap(Emulator.FIRE);
        return roundStarts(game);
    }

    static GameThread roundStarts(BoxingGame game) {
        Emulator.waitForState(game, KoMiniGame.class, 2, 20000);
        Emulator.pause(500);
        Emulator.tap(Emulator.FIRE);
        return Emulator.waitForState(game, KoMiniGame.class, 3, 15000);
    }

    @Test
    public void aQuickFightRunsFromTheTitleToItsEndAndBack() throws Exception {
        BoxingGame game = Emulator.startAtTitle(false);
        Emulator.fighterSelect(game);
        Emulator.tap(Emulator.RIGHT);
        Emulator.pause(800);
        GameThread fight = fightersPickedAndRoundStarts(game);
        assertEquals("a quick fight has six rounds", 6, game.session.getRounds());
        // The HUD the fight loaded in init is still there once the rounds run.
        SpriteSheet sheet = BoxingGame.spriteCache;
        Object[] images = (Object[]) Emulator.field(sheet, SpriteSheet.class, "images");
        assertNotNull(images[sheet.getImageIndex(SpriteSheet.getPartRef(sheet, 23, 0, 0))]);
        assertNotNull(images[sheet.getImageIndex(SpriteSheet.getPartRef(sheet, 39, 0, 0))]);

        lastRoundEnds(game, fight);
        Emulator.waitForState(game, KoMiniGame.class, 28, 5000);
        Emulator.tap(Emulator.LEFT_SOFT);
        fight = roundStarts(game);
        // The field holds a byte, so the expected 0 is cast to byte for the boxed values to
        // compare equal.
        assertEquals("the rematch starts in round one", (byte) 0, Emulator.field(fight, KoMiniGame.class, "roundIndex"));

        lastRoundEnds(game, fight);
        Emulator.waitForState(game, KoMiniGame.class, 28, 5000);
        Emulator.tap(Emulator.RIGHT_SOFT);
        Emulator.waitForState(game, CardBattleScene.class, 7, 10000);
        int mine = game.settings.quickFightPlayer;
        // Both saved indices are set and differ from each other.
        assertTrue(mine >= 0 && game.settings.quickFightOpponent >= 0 && mine != game.settings.quickFightOpponent);

        game = Emulator.startAtTitle(true);
        assertEquals(mine, game.settings.quickFightPlayer);
        // With a saved pair, FIRE on the title leads straight into the fight's state 2, without
        // the fighter select.
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(game, KoMiniGame.class, 2, 20000);
    }
}
