import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Choosing, loading, playing and ending a level, with keys, and the key codes that win or lose one. */
public class LevelTest {
    @After public void tearDown() { Emulator.stop(); }

    private static int gold() { return Emulator.intField("GameCanvas", "gold"); }

    private static int region() { return Emulator.intField("GameCanvas", "currentRegion"); }

    private static int cameraX() { return Emulator.intField("GameCanvas", "cameraX"); }

    private static int stars(int chapter, int level) { return ((byte[][]) Emulator.field("GameCanvas", "levelStars"))[chapter][level]; }

    @Test public void servingTheGroupWinsTheLevel() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.startLevel();
        assertEquals(20, Emulator.intField("GameCanvas", "goal"));
        Flow.walk(-3, () -> Flow.heroX() <= 20);          // to the queue
        Flow.act(10, 10000, () -> Emulator.intField("GameCanvas", "activeIndex") >= 0);  // take the group
        Flow.walk(-4, () -> Flow.heroX() >= 60);
        Flow.walk(-1, () -> Flow.heroY() <= 25);          // to the table
        Flow.act(0, 3000);                                // seat it
        Flow.act(1, 10000);                               // take its order
        assertEquals(1, Emulator.intField("Unit", "carryCount"));
        Flow.walk(-2, () -> Flow.heroY() >= 60);
        Flow.walk(-4, () -> Flow.heroX() >= 110);         // to the kitchen
        Flow.act(2, 3000);                                // hand the order in
        int stock = Emulator.intField("GameCanvas", "glassCount");
        Flow.walk(-3, () -> Flow.heroX() <= 66);
        Flow.walk(-2, () -> Flow.heroY() >= 95);          // to the counter
        Flow.act(3, 10000);                               // pick the dishes up
        assertEquals(stock - 2, Emulator.intField("GameCanvas", "glassCount"));
        Flow.walk(-1, () -> Flow.heroY() <= 25);          // back to the table
        Flow.act(4, 3000);                                // serve
        Flow.act(5, 10000);                               // take the bill
        Emulator.waitFor("the payment", () -> gold() == 20, 5000);
        Flow.act(6, 5000);                                // clear the plates
        Emulator.sleep(4000);                             // the level's end waits for empty hands
        assertEquals(3, Flow.screen());
        Flow.walk(-3, () -> Flow.heroX() <= 20);          // to the sink
        Flow.act(7, 3000);                                // drop them: with empty hands the level ends

        Flow.waitScreen(32, 10000);
        Emulator.press(-5);
        Flow.waitScreen(5, 5000);
        assertEquals(3, stars(0, 0));                     // exactly the goal: 3 stars
        while (Flow.screen() == 5) Emulator.press(-5);    // the results lines, then go on
        Flow.waitScreen(13, 30000);
        assertEquals(1, Emulator.intField("GameCanvas", "currentLevel"));
        byte[] saved = Emulator.records("rms_pubdash").get(1);
        assertEquals(1, saved[2]);                        // level in chapter
        assertEquals(3, saved[212]);                      // stars of chapter 0, level 0
    }

    @Test public void anUnservedGroupLosesTheLevelAndRetryStartsItAgain() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.startLevel();
        Flow.waitScreen(32, 90000);                       // the group waits, leaves, and the level ends
        Emulator.press(-5);
        Flow.waitScreen(5, 5000);
        assertEquals(0, gold());
        assertEquals(0, stars(0, 0));
        Flow.waitResultLines();
        Emulator.press(-5);                               // retry is the choice after a loss
        Flow.waitScreen(4, 5000);
        assertEquals(0, gold());
        Emulator.press(-5);
        Flow.waitScreen(3, 5000);
    }

    @Test public void codesWinAndLoseALevel() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.startLevel();
        assertEquals(1, Emulator.intField("GameCanvas", "staticActorCount"));  // the last entry, a table, is off
        Flow.endByCode('1');                                   // # 5 1 7 9: gold = goal
        assertEquals(Emulator.intField("GameCanvas", "goal"), gold());
        Emulator.press(-5);
        Flow.waitScreen(13, 30000);
        Flow.startLevelFromChapters();                    // the next level
        assertEquals(1, Emulator.intField("GameCanvas", "currentLevel"));
        assertEquals(2, Emulator.intField("GameCanvas", "staticActorCount"));  // its flag enables the second table
        Flow.endByCode('3');                                   // # 5 3 7 9: gold = 0
        assertEquals(0, gold());
        Emulator.press(-3);                               // from retry to menu
        Emulator.press(-5);
        Flow.waitScreen(11, 30000);
    }

    @Test public void pauseMenuResumesRestartsLeavesAndQuits() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.startLevel();
        Emulator.press(-6);
        Flow.waitScreen(6, 5000);
        Emulator.press(-5);                               // resume
        Flow.waitScreen(3, 5000);
        Emulator.press(-6);
        Flow.waitScreen(6, 5000);
        Flow.type(-2, -2, -5);                            // restart ...
        Flow.waitScreen(31, 5000);
        Flow.type(-2, -5);                                // ... yes
        Flow.waitScreen(4, 5000);
        Emulator.press(-5);
        Flow.waitScreen(3, 5000);
        Emulator.press(-6);
        Flow.waitScreen(6, 5000);
        Flow.type(-2, -5);                                // main menu ...
        Flow.waitScreen(31, 5000);
        Emulator.press(-5);                               // ... no
        Flow.waitScreen(6, 5000);
        Flow.type(-2, -5, -2, -5);                        // main menu, yes
        Flow.waitScreen(11, 30000);
        Flow.startLevel();
        Emulator.press(-6);
        Flow.waitScreen(6, 5000);
        Flow.type(-1, -5);                                // quit ...
        Flow.waitScreen(31, 5000);
        Flow.type(-2, -5);                                // ... yes
        Emulator.waitFor("the MIDlet to end", Emulator::ended, 10000);
    }

    @Test public void levelSelectSkipsLockedLevels() {
        Emulator.start();
        Flow.toMainMenu();
        Emulator.press(-5);
        Flow.waitScreen(13, 5000);
        // before the game is finished, the chapter menu has one row
        Emulator.waitFor("one chapter row", () -> Emulator.intField("GameCanvas", "menuCount") == 1, 2000);
        Emulator.press(-5);
        Flow.waitScreen(19, 5000);
        int[][] rows = (int[][]) Emulator.field("GameCanvas", "menuItems");
        assertArrayEquals(new int[] {51, -1, -1, -1, -1, -1}, Flow.column(rows, 0));  // six levels, rows of five
        Emulator.press(-2);                               // the locked rows are skipped
        assertEquals(0, Emulator.intField("GameCanvas", "menuIndex"));
        Emulator.press(-7);
        Flow.waitScreen(13, 5000);
        Emulator.press(-7);
        Flow.waitScreen(11, 5000);
    }

    /** The rating from gold against goal: a bonus star above a third over the goal, 4 just above it. */
    @Test public void starsFollowGoldAgainstGoal() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.startLevel();
        Flow.type('#', '5', '1', '7', '9');
        Flow.waitScreen(32, 10000);
        Emulator.setField("GameCanvas", "gold", 27);     // goal 20: more than a third over
        Emulator.press(-5);
        Flow.waitScreen(5, 5000);
        assertEquals(5, stars(0, 0));
        Flow.waitResultLines();
        Emulator.press(-5);
        Flow.waitScreen(13, 30000);
        Flow.startLevelFromChapters();
        Flow.type('#', '5', '1', '7', '9');
        Flow.waitScreen(32, 10000);
        Emulator.setField("GameCanvas", "gold", 45);     // goal 40: above it, less than a third over
        Emulator.press(-5);
        Flow.waitScreen(5, 5000);
        assertEquals(4, stars(0, 1));
    }

    /** The second chapter's rooms: the queue is behind a door, so a group is led through it to be served. */
    @Test public void aLedGroupGoesThroughTheDoorAndIsServed() {
        Emulator.start();
        Flow.toMainMenu();
        byte[] save = new byte[313];                      // a saved game in the second chapter
        save[0] = 16;
        save[1] = 1;
        Emulator.saveRecord("rms_pubdash", save);
        Emulator.restart();
        Flow.toMainMenu();
        Flow.startLevel();                                // the second chapter's first level, in room B
        Emulator.waitFor("the camera on room B", () -> region() == 1 && cameraX() == 56 * 512, 3000);
        Flow.walk(-3, () -> Flow.offered() == 12);        // to door B
        Flow.act(12, 3000, () -> region() == 0);          // through it, to below door A
        assertEquals(28, Flow.heroX());
        assertEquals(48, Flow.heroY());
        Emulator.waitFor("the camera on room A", () -> cameraX() == 0, 3000);
        Flow.walk(-2, () -> Flow.heroY() >= 80);          // to the queue
        Flow.act(10, 10000, () -> Emulator.intField("GameCanvas", "activeIndex") >= 0);
        Flow.walk(-1, () -> Flow.offered() == 12);        // back to door A, the group behind
        Flow.act(12, 3000, () -> region() == 1);
        Object hero = Emulator.field("GameCanvas", "player");
        Object group = ((Object[]) Emulator.field("GameCanvas", "groups"))[
                ((int[]) Emulator.field("GameCanvas", "queue"))[Emulator.intField("GameCanvas", "activeIndex")]];
        assertEquals(Flow.intOf(hero, "posX"), Flow.intOf(group, "posX"));
        assertEquals(Flow.intOf(hero, "posY"), Flow.intOf(group, "posY"));
        Emulator.waitFor("the camera on room B", () -> cameraX() == 56 * 512, 3000);
        Flow.walk(-1, () -> Flow.heroY() <= 25);          // to the table
        Flow.act(0, 3000);                                // seat it
        Flow.act(1, 10000);                               // take its order
        Flow.walk(-2, () -> Flow.heroY() >= 60);
        Flow.walk(-4, () -> Flow.heroX() >= 166);         // to the kitchen
        Emulator.waitFor("the camera at room B's right edge", () -> cameraX() == 64 * 512, 3000);
        Flow.act(2, 3000);
        Flow.walk(-3, () -> Flow.heroX() <= 122);
        Flow.walk(-2, () -> Flow.heroY() >= 95);          // to the counter
        Flow.act(3, 10000);
        Flow.walk(-1, () -> Flow.heroY() <= 25);          // back to the table
        Flow.act(4, 3000);                                // serve
        assertEquals(6, Flow.intOf(group, "kind"));       // eating
    }

    /** Walking with the digit diagonals and the arrows: the hero slides along the walls into each corner;
     *  the table's legs, two outlines of its template, stop him too. */
    @Test public void walkingSlidesAlongTheWalls() {
        Emulator.start();
        Flow.toMainMenu();
        Flow.startLevel();
        int[][] moves = {{'9', 115, 99}, {'3', 115, 20}, {'1', 12, 20}, {-2, 12, 99}};
        for (int[] m : moves) {
            Flow.walk(m[0], () -> Math.abs(Flow.heroX() - m[1]) <= 1 && Math.abs(Flow.heroY() - m[2]) <= 1);
        }
        Flow.walk(-4, () -> Flow.heroX() >= 60);          // and the game still runs
        Flow.walk(-3, () -> Flow.heroX() <= 54);          // below the left leg, (52,32)-(56,36)
        Emulator.hold(-1);
        Emulator.sleep(2000);
        Emulator.release(-1);
        assertTrue("stopped below the leg at " + Flow.heroY(), Math.abs(Flow.heroY() - 39) <= 1);
    }
}
