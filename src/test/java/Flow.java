import java.util.function.BooleanSupplier;

/** The ways a player moves through the game, on top of Emulator: boot to the menu, start a level, walk, act. */
final class Flow {
    private Flow() {}

    static int screen() { return Emulator.intField("GameCanvas", "screen"); }

    static void waitScreen(int screen, long ms) {
        Emulator.waitFor("screen " + screen + " (now " + screen() + ")", () -> screen() == screen, ms);
    }

    /** From the start of the MIDlet through the sound prompt (its first row: sound off) and the title to the main menu. */
    static void toMainMenu() {
        toMainMenu(false);
    }

    /** The same, with the sound prompt's second row (sound on) when asked. */
    static void toMainMenu(boolean sound) {
        waitScreen(26, 30000);
        if (sound) Emulator.press(-2);
        Emulator.press(-5);
        waitScreen(25, 5000);
        Emulator.press('1');
        waitScreen(11, 5000);
    }

    /** From the main menu: play, the current chapter, the current level, its briefing, then play it. */
    static void startLevel() {
        Emulator.press(-5);
        waitScreen(13, 5000);
        startLevelFromChapters();
    }

    /** From the chapter menu: the current chapter, the current level, its briefing, then play it. */
    static void startLevelFromChapters() {
        Emulator.press(-5);
        waitScreen(19, 5000);
        Emulator.press(-5);
        waitScreen(4, 60000);
        Emulator.press(-5);
        waitScreen(3, 5000);
    }

    static void waitResultLines() {
        Emulator.waitFor("the result lines", () -> Emulator.intField("GameCanvas", "resultStep") >= 7, 20000);
    }

    /** In a level: types a code (# 5 third 7 9), waits for the level's end and the results lines. */
    static void endByCode(int third) {
        type('#', '5', third, '7', '9');
        waitScreen(32, 10000);
        Emulator.press(-5);
        waitScreen(5, 5000);
        waitResultLines();
    }

    /** From the main menu: plays the first level, wins it by its code and comes back to the main menu. */
    static void winFirstLevel() {
        startLevel();
        endByCode('1');
        Emulator.press(-5);
        waitScreen(13, 30000);
        Emulator.press(-7);
        waitScreen(11, 5000);
    }

    /** In a menu whose cursor is on its first row: moves down to a row and chooses it. */
    static void choose(int row) {
        for (int i = 0; i < row; i++) Emulator.press(-2);
        Emulator.press(-5);
    }

    static int[] column(int[][] rows, int c) {
        int[] out = new int[rows.length];
        for (int i = 0; i < rows.length; i++) out[i] = rows[i][c];
        return out;
    }

    static int intOf(Object o, String field) { return ((Number) Emulator.get(o, field)).intValue(); }

    /** The hero's position in pixels. */
    static int heroX() { return intOf(Emulator.field("GameCanvas", "player"), "posX") / 512; }
    static int heroY() { return intOf(Emulator.field("GameCanvas", "player"), "posY") / 512; }

    /** The context action the game offers (Unit.actionType): 10 queue, 0 seat, 1 order, 2 kitchen, 3 counter, 4 serve, 5 bill, 6 plates, 7 sink. */
    static int offered() { return Emulator.intField("Unit", "actionType"); }

    /** Holds a direction key until the condition holds (or 5 s), then lets go. */
    static void walk(int key, BooleanSupplier until) {
        Emulator.hold(key);
        try {
            Emulator.waitFor("walking with key " + key + " from " + heroX() + "," + heroY(), until, 5000);
        } finally {
            Emulator.release(key);
            Emulator.sleep(200);
        }
    }

    /** Waits until the game offers the action, then presses fire and waits until it is taken. */
    static void act(int action, long ms) {
        act(action, ms, () -> offered() != action);
    }

    static void act(int action, long ms, BooleanSupplier taken) {
        Emulator.waitFor("action " + action + " offered (now " + offered() + ")", () -> offered() == action, ms);
        Emulator.press(-5);
        Emulator.waitFor("action " + action + " taken", taken, 3000);
    }

    /** Presses keys one after another. */
    static void type(int... keys) {
        for (int k : keys) Emulator.press(k);
    }
}
