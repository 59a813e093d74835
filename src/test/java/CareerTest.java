import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerTest {
    @Test
    public void aNewBoxerFightsACareerFightAndKeepsTheResultAfterARestart() throws Exception {
        BoxingGame game = Emulator.startAtTitle(false);
        Emulator.fighterSelect(game);
        Emulator.tap(Emulator.RIGHT_SOFT);
        Emulator.pause(500);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.pause(500);
        Emulator.tap(Emulator.LEFT_SOFT);
        at(game, GameScreen2.class, 15, 20000);

        // Name entry: A, B, a third letter taken back with the clear key, OK.
        Emulator.tap(Emulator.FIRE);
        Emulator.tap(Emulator.RIGHT);
        Emulator.tap(Emulator.FIRE);
        Emulator.tap(Emulator.FIRE);
        Emulator.tap(Emulator.CLEAR);
        Emulator.tap(Emulator.LEFT_SOFT);
        at(game, GameScreen2.class, 0, 5000);
        Emulator.tap(Emulator.LEFT_SOFT);
        at(game, GameScreen2.class, 1, 5000);
        // Held RIGHT fills each stat to its cap of 30; the fifth gets the last 15 of 135.
        for (int stat = 0; stat < 5; stat++) {
            Emulator.press(Emulator.RIGHT);
            Emulator.pause(1500);
            Emulator.release(Emulator.RIGHT);
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.waitFor("OK once the points are spent", 2000, () -> game.leftSoftKey == 2);
        Emulator.tap(Emulator.LEFT_SOFT);
        at(game, GameScreen2.class, 13, 5000);
        Emulator.tap(Emulator.LEFT_SOFT);
        at(game, GameScreen2.class, 2, 5000);
        GameProgress settings = game.settings;
        assertEquals("AB", settings.playerName);
        assertEquals("30 30 30 30 15 1000 0-0", stats(settings));

        // Find a fight, take the second opponent offered, start the fight and skip its intro.
        Emulator.tap(Emulator.FIRE);
        at(game, GameScreen2.class, 23, 5000);
        Emulator.tap(Emulator.RIGHT);
        Emulator.tap(Emulator.FIRE);
        at(game, GameScreen2.class, 2, 5000);
        Emulator.tap(Emulator.FIRE);
        GameThread fight = QuickFightTest.roundStarts(game);
        RenderPass session = game.session;
        assertEquals("the rounds the preview shows", 4, session.getRounds());
        // The fight is won on points: every round went to the player.
        QuickFightTest.set(fight, "roundsWon", (byte) session.getRounds());
        QuickFightTest.lastRoundEnds(game, fight);
        at(game, GameScreen2.class, 7, 20000);
        assertEquals("1-0", settings.wins + "-" + settings.losses);
        assertEquals(1000 + session.getPurse(), settings.money);
        assertEquals(session.getRank(), settings.rank);
        assertEquals("the level-up offers ten points", 10, GameScreen2.pointPool);
        String after = stats(settings);

        BoxingGame restarted = Emulator.startAtTitle(true);
        at(restarted, CardBattleScene.class, 0, 1000);
        Emulator.tap(Emulator.FIRE);
        at(restarted, GameScreen2.class, 2, 20000);
        assertEquals("AB", restarted.settings.playerName);
        assertEquals(after, stats(restarted.settings));

        // Challenge mode boosts copies: building its opponents twice leaves the boxers as they were.
        GameThread career = Emulator.scene(restarted);
        SpriteRecord[] deck = (SpriteRecord[]) Emulator.field(career, GameScreen2.class, "boxerRecords");
        String boxers = DataFilesTest.boxers(deck);
        restarted.settings.champion = true;
        synchronized (restarted) {
            ((GameScreen2) career).buildOpponents();
            ((GameScreen2) career).buildOpponents();
        }
        assertEquals(boxers, DataFilesTest.boxers(deck));
    }

    /** Waits for the state, then for its fade to end: a scene ignores keys while it fades. */
    private static void at(BoxingGame game, Class<?> kind, int state, long ms) {
        Emulator.waitForState(game, kind, state, ms);
        Emulator.waitFor("the fade", 5000, () -> !game.isFading());
    }

    private static String stats(GameProgress s) {
        return s.power + " " + s.stamina + " " + s.health + " " + s.defense + " " + s.speed + " " + s.money
                + " " + s.wins + "-" + s.losses;
    }
}
