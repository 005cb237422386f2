import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The MIDlet boots through the logo, the menu loading and the sound prompt to the main menu. */
public class StartTest {
    @After public void tearDown() { Emulator.stop(); }

    @Test public void bootsToMainMenu() {
        Emulator.start();
        Flow.toMainMenu();
        int[][] rows = (int[][]) Emulator.field("GameCanvas", "menuItems");
        assertArrayEquals(new int[] {6, 7, 12, 11, 8}, Flow.column(rows, 0));
        assertArrayEquals(new int[] {13, 14, 23, 24, 15}, Flow.column(rows, 1));
        // The sound prompt's first row switched the sound off: the players exist but none plays.
        assertEquals(4, Emulator.playersCreated().size());
        for (javax.microedition.media.Player p : Emulator.playersCreated()) {
            assertNotEquals(javax.microedition.media.Player.STARTED, p.getState());
        }
    }
}
