import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Drives the game through its menus with the phone's keys, for the tests of issues 3 and 7. */
final class MenuSteps {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static int state() {
        return ((Number) Host.get("appState")).intValue();
    }

    /** The menu on screen. */
    static int menu() {
        return ((Number) Host.get("currentMenu")).intValue();
    }

    /** The selected item of the menu on screen. */
    static short[] item() {
        return ((short[][]) Host.get("menuItems"))[((Number) Host.get("menuItemIndex")).intValue()];
    }

    /** The highlighted entry of the selected list item. */
    static int entry() {
        return item()[1];
    }

    static int intField(String name) {
        return ((Number) Host.get(name)).intValue();
    }

    /** Starts the MIDlet; the splash screens are hurried on unless the test watches them. */
    static void start() throws Exception {
        Host.start();
        Host.waitFor(() -> {
            int s = state();
            // Each poll in state 7, 6 or 14 sets elapsedMillis to 5000, so that screen ends at its
            // next check.
            if (s == 7 || s == 6 || s == 14) {
                Host.set("elapsedMillis", 5000L);
            }
            return s == 2;
        }, 20000);
        settle();
    }

    /**
     * The settings and the entity table as a new VM on the phone would have them; in the tests
     * one JVM keeps them from the last start.
     */
    static void forgetSettings() {
        Host.call("resetSprites");
        Host.set("languageIndex", -1);
        Host.set("unlockedMissions", 0);
        Host.set("savedSlotMask", 0);
        Host.set("musicVolume", 100);
        Host.set("showUnitStrength", true);
    }

    /** Waits until the game thread has finished the pass it is in, so the next key is not lost. */
    static void settle() throws Exception {
        // Two timestamp changes: the first may only end the pass already under way, the second
        // ends a whole pass begun after this call.
        for (int i = 0; i < 2; i++) {
            long t = (Long) Host.get("frameTimestamp");
            Host.waitFor(() -> (Long) Host.get("frameTimestamp") != t, 5000);
        }
        Thread.sleep(50);
    }

    /**
     * Presses a key and waits for what it should do. A key the game loop drops (it empties its
     * queue without a lock) changes nothing, so it is pressed again, up to twice.
     */
    static void press(int key, BooleanSupplier done) throws Exception {
        // A retry happens only if the screen still looks the same, so a key taken late is not
        // pressed twice.
        String before = BoardPlay.look();
        Host.key(key);
        // At most three presses, 0.5 s apart, then up to 15 s more of waiting.
        for (int i = 0; i < 2 && !done.getAsBoolean(); i++) {
            Thread.sleep(500);
            if (!done.getAsBoolean() && BoardPlay.look().equals(before)) {
                Host.key(key);
            }
        }
        Host.waitFor(done, 15000);
        settle();
    }

    /**
     * Fire on the exit entry of the main menu: presses it as Host.key does, without waiting for
     * the display, which goes with the MIDlet; returns when the game thread has ended.
     */
    static void exit() throws Exception {
        // Entry 6 of the main menu is exit.
        select(6);
        // Taken before Fire so the thread can still be joined once the game ends.
        Thread game = (Thread) Host.get("GameMidlet.gameThread");
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getKeyCode() == FIRE) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
            }
        }
        // Returns after 10 s even if the thread still runs.
        game.join(10000);
    }

    /** Moves the cursor of the list on screen to the entry. */
    static void select(int index) throws Exception {
        // Moves only DOWN, one entry per press, until the index is highlighted.
        while (entry() != index) {
            int before = entry();
            press(DOWN, () -> entry() != before);
        }
    }

    /** Opens the entry of the list on screen and waits for the menu it leads to. */
    static void open(int index, int menu) throws Exception {
        select(index);
        press(FIRE, () -> menu() == menu);
    }

    /** From the first menu (35 or 34) to the main menu, with the sound off. */
    static void toMainMenu() throws Exception {
        if (menu() == 35) {
            press(FIRE, () -> menu() == 34);
        }
        // Entry 1 of menu 34 leads to the main menu 0 with the sound off.
        open(1, 0);
    }

    /** Main menu, vs computer, start level 1: waits until the player's turn has begun. */
    static void newGameVsComputer() throws Exception {
        open(0, 1);
        select(0);
        // Fire counts as taken only once the game runs, player 0 is active and delayTicks is 0.
        press(FIRE, () -> state() == 4 && intField("activePlayer") == 0 && intField("delayTicks") == 0);
    }

    /** The record of the game's store, or null when there is no such record or store. */
    static byte[] record(int id) throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet has no store; otherwise the first store
        // listed is read.
        if (names == null) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore(names[0], false);
        try {
            return store.getRecord(id);
        } finally {
            // Closed even when getRecord throws.
            store.closeRecordStore();
        }
    }

    /** Paints the screen as the canvas shows it now (into g if given). */
    static Image screen(Graphics g) throws Exception {
        // The image is always 176 x 208; when g is given the paint goes there and the returned
        // image stays blank.
        Image image = Image.createImage(176, 208);
        Graphics target = g != null ? g : image.getGraphics();
        onEventThread(() -> Host.call("paint", target));
        return image;
    }

    /** Runs r on the display's event thread, where paint runs, and passes on its failure. */
    static void onEventThread(Runnable r) throws Exception {
        // An array so the lambda can hand its failure back.
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(Host.midlet()).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // Waits for the task above, so failure[0] is set before it is read.
        Host.sync();
        // Errors such as AssertionError pass through unchanged; anything else is wrapped.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }
}
