import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/** Test helpers: boot to the main menu, start and leave games through the menus, read the board. */
final class BoardPlay {
    static int menu() {
        return (Integer) Host.get("currentMenu");
    }

    static int state() {
        return (Integer) Host.get("appState");
    }

    static int cursorMode() {
        return (Integer) Host.get("cursorMode");
    }

    static int[] cursor() {
        return new int[] {(Integer) Host.get("boardCursorX"), (Integer) Host.get("boardCursorY")};
    }

    static int[][] stats() {
        return (int[][]) Host.get("playerStats");
    }

    /** What keys change. */
    static String look() {
        short[][] items = (short[][]) Host.get("menuItems");
        int item = (Integer) Host.get("menuItemIndex");
        String[] f = {"boardCursorX", "boardCursorY", "cursorMode", "wheelSelection", "appState", "currentMenu", "currentMode",
            "activePlayer", "showUnitStrength", "carouselIndex"};
        // With no menu, or a negative index, the prefix is empty so look() still works on the
        // board. items[item][1] is the entry number that pick() compares.
        String v = items == null || item < 0 ? "" : "" + items[item][1];
        for (String name : f) {
            v += " " + Host.get(name);
        }
        return v;
    }

    /**
     * Presses keys. The game empties its key queue after each pass without a lock, so a key that
     * lands just then is lost: a key that changed nothing is pressed again, up to twice.
     */
    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            String before = look();
            tap(c);
            // A key is tapped at most three times, with 300 ms between checks. A key that rightly
            // changes nothing would be tapped three times, so such keys go through tap() instead.
            for (int i = 0; i < 2 && look().equals(before); i++) {
                Thread.sleep(300);
                if (look().equals(before)) {
                    tap(c);
                }
            }
        }
    }

    /** Presses a key that may leave everything as it is. */
    static void tap(int code) throws Exception {
        Host.key(code);
        // Waits up to 5 s for the game's command queue to drain, then 100 ms more before the next
        // read.
        Host.waitFor(() -> (Integer) Host.get("commandCount") == 0, 5000);
        Thread.sleep(100);
    }

    /** Starts the game and goes to the main menu 0, choosing the language and sound off. */
    static void boot() throws Exception {
        Host.clearSaves();
        Host.start();
        // The first key waits for state 2 with input unblocked, up to 20 s.
        Host.waitFor(() -> state() == 2 && !(Boolean) Host.get("inputBlocked"), 20000);
        keys(-5);
        Host.waitFor(() -> menu() == 34, 5000);
        keys(-2, -5);
        Host.waitFor(() -> menu() == 0, 5000);
    }

    /** Boots, then starts campaign mission 1 (main menu -> campaign -> mission 1 -> start). */
    static void startMission1() throws Exception {
        boot();
        pick(2);
        pick(0);
        pick(0);
        waitBoard();
    }

    /** Moves the current menu's list cursor to entry n and presses Fire. */
    static void pick(int n) throws Exception {
        Host.waitFor(() -> !(Boolean) Host.get("inputBlocked"), 5000);
        short[] item = ((short[][]) Host.get("menuItems"))[(Integer) Host.get("menuItemIndex")];
        // At most 12 steps. -2 moves to a higher entry number, -1 to a lower one.
        for (int i = 0; i < 12 && item[1] != n; i++) {
            keys(item[1] < n ? -2 : -1);
        }
        if (item[1] != n) {
            throw new AssertionError("menu " + menu() + " entry " + item[1]);
        }
        keys(-5);
    }

    private static boolean idle() {
        return state() == 4 && (Integer) Host.get("currentMode") == 0 && (Long) Host.get("delayTicks") == 0L
                && (Integer) Host.get("activePlayer") == 0 && cursorMode() == 0;
    }

    /** Waits until player 0 has the board (state 4, idle, twice 150 ms apart), closing text panels. */
    static void waitBoard() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // calm counts idle readings in a row, and any busy reading sets it back to 0. The wait
        // therefore ends only after two idle polls 150 ms apart, or fails after 30 s.
        for (int calm = 0; calm < 2; calm = idle() ? calm + 1 : 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no board: state " + state() + " menu " + menu());
            }
            // Only panels that return to the board (state 4) are closed here.
            if (state() == 12 && (Integer) Host.get("panelReturnState") == 4) {
                keys(-5);
            }
            Thread.sleep(150);
        }
    }

    /** Closes text panels over the board (a mission repeats its intro). */
    static void closePanels() throws Exception {
        Thread.sleep(100);
        // Up to 10 rounds of 100 ms while a panel is open or currentMode is 1.
        for (int i = 0; i < 10 && (state() == 12 || (Integer) Host.get("currentMode") == 1); i++) {
            if (state() == 12) {
                keys(-5);
            }
            Thread.sleep(100);
        }
    }

    /** Back opens menu 27: the board stays, the game thread idles. */
    static void openGameMenu() throws Exception {
        keys(-7);
        Host.waitFor(() -> state() == 2 && menu() == 27, 3000);
    }

    /** From menu 27: back to the board. */
    static void resume() throws Exception {
        keys(-7);
        waitBoard();
    }

    /** Leaves the game through menu 27's last entry ("quit", action 22) to the main menu. */
    static void quit() throws Exception {
        openGameMenu();
        pick(6);
        Host.waitFor(() -> state() == 2 && menu() == 0, 5000);
    }

    /** The sprite record (kind 4) at tile x, y, or null. */
    static short[][] at(int x, int y) {
        short[][][] grid = (short[][][]) Host.get("tileGrid");
        int id = grid[y][x][5];
        // Field 5 of a tile holds a 1-based id into actorTable, and 0 means nothing stands there.
        return id == 0 ? null : ((short[][][]) Host.get("actorTable"))[id - 1];
    }

    /** "owner:type" of what stands at x, y, or "-". */
    static String who(int x, int y) {
        short[][] s = at(x, y);
        return s == null ? "-" : s[0][8] + ":" + s[0][9];
    }

    /** Rows of the board: '*' a marked tile, else '.'. */
    static String marks() {
        short[][][] grid = (short[][][]) Host.get("tileGrid");
        StringBuilder b = new StringBuilder();
        for (short[][] row : grid) {
            for (short[] tile : row) {
                // Bit value 8 of tile field 3 is the mark.
                b.append((tile[3] & 8) != 0 ? '*' : '.');
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** Paints the whole screen as the game paints it, on the event thread, and returns its pixels. */
    static int[] screen() throws Exception {
        Image image = Image.createImage(176, 208);
        Display.getDisplay(Host.midlet()).callSerially(() -> {
            // dirtyScreen is set first so that paint draws the whole screen into the image.
            Host.set("dirtyScreen", true);
            Host.call("paint", image.getGraphics());
        });
        // Waits for the serial call to have run before the pixels are read.
        Host.sync();
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    /** How many pixels of the colour lie in rows y0 until y1. */
    static int count(int[] rgb, int colour, int y0, int y1) {
        int n = 0;
        // Rows are 176 pixels long and y1 is exclusive. Rows 188 until 208 are 20 rows, 3520
        // pixels.
        for (int i = y0 * 176; i < y1 * 176; i++) {
            // Alpha is masked off, so colours are given as plain 0xRRGGBB.
            if ((rgb[i] & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }
}
