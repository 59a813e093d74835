import org.junit.Test;

public class SoundTest {
    @Test
    public void theJingleTheBellAndAPunchGoToTheirPlayers() throws Exception {
        BoxingGame game = Emulator.startAtTitle(false);
        handed("easports.amr");
        Emulator.fighterSelect(game);
        QuickFightTest.fightersPickedAndRoundStarts(game);
        handed("BELL.amr");
        Emulator.tap('2');
        handed("PNCHM.amr");
    }

    /** MicroEmulator has no AMR player, so the game logs each sound that reached createPlayer. */
    private static void handed(String file) {
        Emulator.waitFor(file, 5000, () -> Emulator.printed().contains("sound " + file + " (audio/amr) not played"));
    }
}
