import java.util.function.BooleanSupplier;

/** Key-driven helpers shared by the end-of-game, campaign, tutorial and computer-turn tests. */
final class FlowKeys {
    /**
     * The cast is unchecked, so a wrong type fails where the caller uses the result, not here.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String field) {
        return (T) Host.get(field);
    }

    static int i(String field) {
        // Goes through Number so the field may be of any numeric type.
        return ((Number) Host.get(field)).intValue();
    }

    /** Starts the game and waits on the first menu; on a first start picks the language. */
    static void boot() throws Exception {
        Host.start();
        Host.waitFor(() -> i("appState") == 2, 40000);
        // Menu 35 shows only on a first start; Fire there leads to menu 34, and Fire again to the
        // main menu 0.
        if (i("currentMenu") == 35) {
            press(-5, 34);
        }
        press(-5, 0);
    }

    /** Presses a key until the menu shown is the given one. */
    static void press(int key, int menu) throws Exception {
        // The pauses on both sides keep the key clear of the game loop's busy moments, since a key
        // sent then can be dropped.
        Thread.sleep(200);
        pressUntil(key, () -> i("appState") == 2 && i("currentMenu") == menu);
        Thread.sleep(200);
    }

    /** Presses a key and gives the game loop time to take it (keys are dropped while it loads). */
    static void key(int code) throws Exception {
        Host.key(code);
        Thread.sleep(150);
    }

    /**
     * Presses a key, again each 2 s while done does not hold: keyPressed and the game thread
     * share the key queue unlocked, so now and then a key is lost.
     */
    static void pressUntil(int code, BooleanSupplier done) throws Exception {
        // The condition is checked first, so nothing is pressed when it already holds; at most 5
        // presses, 2 s apart, then 10 s more before failing.
        for (int k = 0; k < 5 && !done.getAsBoolean(); k++) {
            key(code);
            long end = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        Host.waitFor(done, 10000);
    }

    /** Closes the text panel shown with Fire and waits until it is gone. */
    static void closePanel() throws Exception {
        int id = i("panelTextId");
        pressUntil(-5, () -> i("appState") != 12 || i("panelTextId") != id);
    }

    /** Moves the cursor of the menu's selected list to entry n, then presses Fire. */
    static void pick(int n) throws Exception {
        // The loop reads item[1] after each press, so it relies on the game moving the cursor in
        // this same array.
        short[] item = ((short[][]) Host.get("menuItems"))[i("menuItemIndex")];
        for (int k = 0; item[1] != n; k++) {
            // Ten moves without reaching n means the list has no such entry.
            if (k == 10) {
                throw new AssertionError("menu " + i("currentMenu") + " has no entry " + n);
            }
            int from = item[1];
            // DOWN while the entry is below n, UP otherwise; each press only has to change the
            // entry by one.
            pressUntil(from < n ? -2 : -1, () -> item[1] != from);
        }
        // Fire counts as taken once either the state or the menu differs from these.
        int state = i("appState");
        int menu = i("currentMenu");
        pressUntil(-5, () -> i("appState") != state || i("currentMenu") != menu);
    }

    /**
     * Boots, starts a game vs the computer and pauses the MIDlet once the human's turn has
     * begun, so the rule tests can call the game's methods while its loop waits.
     */
    static void pausedGameVsComputer() throws Exception {
        boot();
        NewGameCleanTest.startVsComputer();
        Host.pause();
        Thread.sleep(300);
    }

    /** Waits until a started game runs (state 4) or shows its first panel (state 12). */
    static void waitGame() throws Exception {
        Host.waitFor(() -> i("appState") == 4 || i("appState") == 12, 40000);
    }

    /** Units and buildings of one owner (-1 neutral), or of all owners with owner 99. */
    static int count(int owner, boolean buildings) {
        short[][][] t = (short[][][]) Host.get("actorTable");
        boolean[] used = (boolean[]) Host.get("actorUsed");
        int n = 0;
        for (int k = 0; k < t.length; k++) {
            // Only rows in use whose [0][1] is 4; a value of 2 or less in [0][9] counts as a
            // building, anything higher as a unit.
            if (used[k] && t[k][0][1] == 4 && (owner == 99 || t[k][0][8] == owner)
                    && (t[k][0][9] <= 2) == buildings) {
                n++;
            }
        }
        return n;
    }

    static boolean humanIdle() {
        // The human's turn with no mode, no cursor action and delayTicks at 0.
        return i("appState") == 4 && i("activePlayer") == 0 && i("currentMode") == 0 && i("cursorMode") == 0
                && ((Long) Host.get("delayTicks")) == 0L;
    }
}
