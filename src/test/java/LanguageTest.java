/*
 * Starts the game with Force-Locale added to the descriptor and checks that text 150 and the
 * career's locale index follow French.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void forceLocaleInTheDescriptorPicksTheFrenchTextsAndMoneyFormat() throws Exception {
        BoxingGame game = Emulator.startAtTitle(false, "Force-Locale: fr-FR");
        assertEquals("Appuie sur 5 pour jouer", game.getString(150));
        assertEquals("the career writes money the French way", 3, game.settings.localeIndex);
    }
}
