import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

/** The menus and what they reach: the main menu, options, help, new game, exit, progress, sound, the menu code, suspend. */
public class MenuTest {
    @After public void tearDown() { Emulator.stop(); }

    private static int menuIndex() { return Emulator.intField("GameCanvas", "menuIndex"); }

    private static boolean[] optionFlags() { return (boolean[]) Emulator.field("GameCanvas", "optionFlags"); }

    private static Player music() { return ((Player[]) Emulator.field("GameCanvas", "soundPlayers"))[0]; }

    private static int[] menuRows() { return Flow.column((int[][]) Emulator.field("GameCanvas", "menuItems"), 0); }

    @Test public void mainMenuRowsReachTheirScreensAndWrap() {
        Emulator.start();
        Flow.toMainMenu();
        int[] targets = {13, 14, 23, 24, 15};
        for (int row = 0; row < targets.length; row++) {
            assertEquals(0, menuIndex());
            Flow.choose(row);
            Flow.waitScreen(targets[row], 5000);
            Emulator.press(-7);                           // right soft: back
            Flow.waitScreen(11, 5000);
        }
        Emulator.press(-1);                               // up from the first row wraps to the last
        assertEquals(4, menuIndex());
        Emulator.press(-2);
        assertEquals(0, menuIndex());
    }

    @Test public void optionsSwitchEffectsAndMusic() {
        Emulator.start();
        Flow.toMainMenu(true);
        assertArrayEquals(new boolean[] {true, true}, optionFlags());
        Emulator.waitFor("the title music", () -> music().getState() == Player.STARTED, 5000);
        Flow.choose(1);
        Flow.waitScreen(14, 5000);
        Emulator.press(-5);                               // effects off, the menu stays
        assertArrayEquals(new boolean[] {false, true}, optionFlags());
        assertEquals(16, ((int[][]) Emulator.field("GameCanvas", "menuItems"))[0][0]);  // the "off" label
        Flow.type(-2, -5);                                // music off: the playing music stops
        assertArrayEquals(new boolean[] {false, false}, optionFlags());
        Emulator.waitFor("the music to stop", () -> music().getState() != Player.STARTED, 3000);
        Emulator.press(-5);
        assertArrayEquals(new boolean[] {false, true}, optionFlags());
        Flow.waitScreen(14, 1000);
        Emulator.press(-7);
        Flow.waitScreen(11, 5000);
    }

    @Test public void helpTurnsItsPages() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.choose(2);
        Flow.waitScreen(23, 5000);
        assertEquals(0, menuIndex());
        Emulator.press(-4);
        assertEquals(1, menuIndex());
        Emulator.press(-5);
        assertEquals(2, menuIndex());
        Emulator.press(-2);                               // the tips of a page
        assertEquals(1, Emulator.intField("GameCanvas", "creatureTip"));
        Emulator.press(-1);
        assertEquals(0, Emulator.intField("GameCanvas", "creatureTip"));
        Flow.type(-3, -3, -3);                            // back past the first page to the last
        assertEquals(4, menuIndex());
        Emulator.press(-5);
        assertEquals(0, menuIndex());
        Emulator.press(-7);
        Flow.waitScreen(11, 5000);
    }

    @Test public void exitEndsTheProgram() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.choose(4);
        Flow.waitScreen(15, 5000);
        Emulator.press(-6);
        Emulator.waitFor("the MIDlet to end", Emulator::ended, 10000);
    }

    @Test public void progressIsReadBackAtTheNextStart() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.winFirstLevel();
        assertArrayEquals(new int[] {10, 9, 7, 12, 11, 8}, menuRows());
        Emulator.restart();
        Flow.toMainMenu();
        assertArrayEquals(new int[] {10, 9, 7, 12, 11, 8}, menuRows());
        assertEquals(1, Emulator.intField("GameCanvas", "currentLevel"));
        assertEquals(3, ((byte[][]) Emulator.field("GameCanvas", "levelStars"))[0][0]);
    }

    @Test public void newGameResetsTheSavedProgress() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.winFirstLevel();
        Flow.choose(1);
        Flow.waitScreen(22, 5000);
        Emulator.press(-7);                               // right soft: no
        Flow.waitScreen(11, 5000);
        Flow.choose(1);
        Flow.waitScreen(22, 5000);
        Emulator.press(-6);                               // left soft: yes
        Flow.waitScreen(13, 5000);
        assertEquals(0, Emulator.intField("GameCanvas", "currentLevel"));
        byte[] saved = Emulator.records("rms_pubdash").get(1);
        assertEquals(16, saved[0]);
        assertEquals(0, saved[2]);
        assertEquals(0, saved[212]);
    }

    @Test public void menuCodeSetsTheLifetimeTotals() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.type('#', '9', '1', '3', '7');
        assertEquals(1000000, Emulator.intField("GameCanvas", "totalEarnings"));
        assertEquals(1000000, Emulator.intField("GameCanvas", "cash"));
        Flow.startLevel();                                // loading a level saves
        byte[] saved = Emulator.records("rms_pubdash").get(1);
        assertEquals(1000000, (saved[4] & 255) | (saved[5] & 255) << 8 | (saved[6] & 255) << 16 | (saved[7] & 255) << 24);
    }

    @Test public void suspendFreezesTheGameAndStopsTheMusic() {
        Emulator.start();
        Flow.toMainMenu(true);
        Emulator.waitFor("the title music", () -> music().getState() == Player.STARTED, 5000);
        Emulator.suspend();
        Emulator.waitFor("the music to stop", () -> music().getState() != Player.STARTED, 3000);
        Emulator.resume();
        Emulator.waitFor("the music again", () -> music().getState() == Player.STARTED, 3000);
        Flow.startLevel();
        Emulator.suspend();
        Emulator.waitFor("the pause", () -> Emulator.boolField("GameCanvas", "paused"), 3000);
        int spawnTimer = Emulator.intField("GameCanvas", "spawnTimer");
        Emulator.sleep(1000);
        assertEquals(spawnTimer, Emulator.intField("GameCanvas", "spawnTimer"));
        Emulator.resume();
        Flow.waitScreen(6, 3000);                         // a level comes back in its pause menu
    }
}
