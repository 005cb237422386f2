import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 2: the MIDlet boots through the logo, the menu loading and the sound prompt to the main menu. */
public class StartTest {
    @After public void tearDown() { Emulator.stop(); }

    @Test public void bootsToMainMenu() {
        Emulator.start();
        waitScreen(26, 30000);
        Emulator.press(-5);
        waitScreen(25, 5000);
        Emulator.press('1');
        waitScreen(11, 5000);
        int[][] rows = (int[][]) Emulator.field("GameCanvas", "menuItems");
        assertArrayEquals(new int[] {6, 7, 12, 11, 8}, column(rows, 0));
        assertArrayEquals(new int[] {13, 14, 23, 24, 15}, column(rows, 1));
    }

    static void waitScreen(int screen, long ms) {
        Emulator.waitFor("screen " + screen, () -> Emulator.intField("GameCanvas", "screen") == screen, ms);
    }

    static int[] column(int[][] rows, int c) {
        int[] out = new int[rows.length];
        for (int i = 0; i < rows.length; i++) out[i] = rows[i][c];
        return out;
    }
}
