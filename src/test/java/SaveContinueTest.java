/*
 * Drives a running GameMidlet through the Host and MenuSteps helpers to check saving a game to a
 * per-mode slot, continuing it after a restart, the five-byte settings record, and pausing and
 * resuming the game loop and its music. Before each test the saves are cleared and the settings
 * forgotten; afterwards a midlet still running is stopped. game() and units() capture the fields a
 * save should cover as one list, so a restore is checked by comparing two such lists.
 * playSomeRounds() and the direct saveState/loadState checks change or call game code inside
 * MenuSteps.onEventThread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue 7: save and continue, the settings record, pause and resume. */
public class SaveContinueTest {
    @Before
    public void freshPhone() {
        // Starting from no saves and no settings lets the tests assert that records 3 and 4 are
        // absent and that record 1 holds only what this test wrote.
        Host.clearSaves();
        MenuSteps.forgetSettings();
    }

    @After
    public void stop() throws Exception {
        // Only a midlet still in place is stopped; after MenuSteps.exit the host holds something
        // other than a GameMidlet.
        if (Host.midlet() instanceof GameMidlet) {
            Host.stop();
        }
    }

    @Test
    public void saveAndQuitWritesTheGameToItsSlotAndReturnsToTheMenus() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu();
        MenuSteps.newGameVsComputer();
        saveAndQuit();
        // Save & quit lands in state 2, the menus. Slot mask 1 is bit 0, the vs-computer mode, and
        // that game goes to record 2 while the other two records stay absent.
        assertEquals(2, MenuSteps.state());
        assertEquals(1, MenuSteps.intField("savedSlotMask"));
        assertTrue(MenuSteps.record(2).length > 0);
        assertNull(MenuSteps.record(3));
        assertNull(MenuSteps.record(4));
        // record(1) is the settings record; its third byte is savedSlotMask, the order that
        // theSettingsRecordKeepsItsOrder pins down.
        assertEquals("the slot bit is in the settings record", 1, MenuSteps.record(1)[2]);
        // No actor passes the units() filter once the level is unloaded.
        assertEquals("the game is unloaded", 0, units().size());
        // A redraw and opening entry 0 of the main menu show that the menus still work after the
        // unload.
        MenuSteps.screen(null);
        MenuSteps.open(0, 1);
    }

    @Test
    public void continueRestoresTheSavedGameAfterANewStart() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu();
        MenuSteps.newGameVsComputer();
        int x = MenuSteps.intField("boardCursorX");
        // Moving the cursor right before saving gives boardCursorX a value that a fresh game would
        // not have.
        MenuSteps.press(MenuSteps.RIGHT, () -> MenuSteps.intField("boardCursorX") != x);
        playSomeRounds();
        List<Object> game = game();
        saveAndQuit();
        Host.stop();
        // The settings are forgotten before the restart, so the slot mask that enables Continue
        // can only come back from record 1.
        MenuSteps.forgetSettings();
        MenuSteps.start();
        // What a new VM would hold instead of the game that was played.
        Host.set("roundCount", 0);
        Host.set("playerStats", null);
        Host.set("availableTemplates", null);
        Host.set("ownedTemplateBits", null);
        Host.set("boardCursorX", 0);
        MenuSteps.toMainMenu();
        MenuSteps.open(4, 4);
        MenuSteps.select(1); // the 2-player slot holds nothing
        MenuSteps.press(MenuSteps.FIRE, () -> true);
        // With bit 1 of the mask clear, FIRE on the empty slot changes nothing: state 2 and menu 4
        // remain.
        assertEquals(2, MenuSteps.state());
        assertEquals(4, MenuSteps.menu());
        MenuSteps.select(0);
        // Entry 0 continues the vs-computer slot. The test waits for state 4 before taking the
        // snapshot so that the load has finished.
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.state() == 4);
        assertEquals(0, MenuSteps.intField("gameMode"));
        // Every field reset above must equal its value at save time, so each one was read back
        // from record 2.
        assertEquals(game, game());
        int y = MenuSteps.intField("boardCursorY");
        // A DOWN key that moves the cursor shows that the restored game takes input.
        MenuSteps.press(MenuSteps.DOWN, () -> MenuSteps.intField("boardCursorY") != y);
    }

    @Test
    public void settingsAreReadAtStartFromTheRecordThatExitWrites() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu(); // language 0, sound off
        Host.set("unlockedMissions", 3); // as if three missions of the campaign were won
        MenuSteps.exit();
        // Exit must also end the game thread, not only write the settings.
        assertFalse(((Thread) Host.get("GameMidlet.gameThread")).isAlive());
        MenuSteps.forgetSettings();
        MenuSteps.start();
        // Because record 1 holds a language, the start skips the language list (menu 35) and opens
        // menu 34.
        assertEquals("the language is known", 34, MenuSteps.menu());
        assertEquals(0, MenuSteps.intField("languageIndex"));
        assertEquals(3, MenuSteps.intField("unlockedMissions"));
        assertEquals(0, MenuSteps.intField("musicVolume"));
        MenuSteps.toMainMenu();
        // Entry 2 of the main menu lists the campaign in menu 3. With unlockedMissions 3, the
        // first three ids are 71 to 73 and the other five entries hold 227.
        MenuSteps.open(2, 3);
        int[] missions = (int[]) Host.get("listItemIds");
        assertArrayEquals(new int[] {71, 72, 73, 227, 227, 227, 227, 227}, missions);
    }

    @Test
    public void pauseStopsTheGameAndItsMusicAndResumeBringsThemBack() throws Exception {
        MenuSteps.start();
        // Unlike toMainMenu, these presses pick the first entry of menu 34, which turns the sound
        // on, so music is playing when the game starts.
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.menu() == 34);
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.menu() == 0); // sound on
        MenuSteps.newGameVsComputer();
        List<Object> game = game();
        Host.pause();
        assertNull("the music stops", ((Object[]) Host.get("musicPlayers"))[0]);
        Thread.sleep(300); // the pass under way ends; the next one waits
        // A frameTimestamp that stays the same across a further 300 ms shows the game loop is not
        // running frames while paused.
        long t = (Long) Host.get("frameTimestamp");
        Thread.sleep(300);
        assertEquals("the game loop waits", t, Host.get("frameTimestamp"));
        Host.resume();
        // Redrawing after resume lets the state and game fields be checked on a live screen.
        MenuSteps.screen(null);
        assertEquals(4, MenuSteps.state());
        assertEquals(game, game());
        // The game comes back paused; the first key lets it go on, with its music.
        int x = MenuSteps.intField("boardCursorX");
        Host.key(MenuSteps.RIGHT);
        Host.waitFor(() -> MenuSteps.intField("boardCursorX") != x, 5000);
        Host.waitFor(() -> ((Object[]) Host.get("musicPlayers"))[0] != null, 5000);
        // The music comes back with musicEnabled still true, so pause did not turn the sound
        // setting off.
        assertEquals(Boolean.TRUE, Host.get("musicEnabled"));
        MenuSteps.settle();
    }

    @Test
    public void saveStateAndLoadStateReadBackTheSameGame() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu();
        MenuSteps.newGameVsComputer();
        playSomeRounds();
        // Back opens in-game menu 27 first; the final Back at the end of the test returns to state
        // 4.
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.menu() == 27);
        MenuSteps.onEventThread(() -> {
            byte[] saved = saveState();
            List<Object> game = game();
            // The game is unloaded and its base data reloaded before loadState reads the bytes.
            // The game must then match the snapshot, and saving again must give the same bytes,
            // which would fail if a field were written but not read, or read back in another
            // order.
            Host.call("unloadLevel");
            Host.call("loadGameData");
            Host.call("loadState", new DataInputStream(new ByteArrayInputStream(saved)));
            assertEquals(game, game());
            assertArrayEquals(saved, saveState());
        });
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.state() == 4);
    }

    @Test
    public void eachModeHasItsSlotAndItsBit() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu();
        MenuSteps.newGameVsComputer();
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.menu() == 27);
        MenuSteps.onEventThread(() -> {
            // Slot n sets bit n: slot 2 gives mask 4 (binary 100).
            Host.call("saveSlot", 2);
            assertEquals(4, MenuSteps.intField("savedSlotMask"));
            Host.call("saveSlot", 3); // the tutorial has no slot
            assertEquals(4, MenuSteps.intField("savedSlotMask"));
            // Only bit 2 is set, so continuing the vs-computer game (bit 0) or the two-player game
            // (bit 1) finds nothing and stays in state 2.
            Host.call("continueVsComputerGame");
            Host.call("continueTwoPlayerGame");
            assertEquals("nothing to continue in modes 0 and 1", 2, MenuSteps.state());
            // Saving slot 0 adds bit 0: 4 | 1 = 5.
            Host.call("saveSlot", 0);
            assertEquals(5, MenuSteps.intField("savedSlotMask"));
            Host.call("continueTwoPlayerGame");
            // Mask 3 clears bit 2 for a moment, so Continue for the campaign finds nothing. The
            // mask is then set back to 5, the value the two saves gave.
            Host.set("savedSlotMask", 3);
            Host.call("continueCampaignGame");
            assertEquals("nothing to continue in modes 1 and 2", 2, MenuSteps.state());
            Host.set("savedSlotMask", 5);
        });
        // Slot n is stored in record n + 2: slot 0 in record 2 and slot 2 in record 4. The same
        // game was saved in both, so the bytes match, and slot 1's record 3 stays absent.
        assertNotNull(MenuSteps.record(2));
        assertNull(MenuSteps.record(3));
        assertArrayEquals(MenuSteps.record(2), MenuSteps.record(4));
        assertEquals(5, MenuSteps.record(1)[2]);
        // Continuing the vs-computer game must set gameMode 0 even when another mode was current.
        Host.set("gameMode", 2);
        MenuSteps.onEventThread(() -> Host.call("continueVsComputerGame"));
        assertEquals(0, MenuSteps.intField("gameMode"));
        // Loading the saved game can take a while, so the wait allows up to 15 s to reach state 4.
        Host.waitFor(() -> MenuSteps.state() == 4, 15000);
    }

    @Test
    public void theSettingsRecordKeepsItsOrder() throws Exception {
        MenuSteps.start();
        MenuSteps.onEventThread(() -> {
            Host.set("languageIndex", 1);
            Host.set("unlockedMissions", 4);
            Host.set("savedSlotMask", 6);
            Host.set("musicVolume", 100);
            Host.set("showUnitStrength", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Host.call("writeSettings", new DataOutputStream(bytes));
            // One byte per field in this order: language, unlocked missions, slot mask, music
            // volume, and the unit-strength flag as 0 or 1.
            assertArrayEquals(new byte[] {1, 4, 6, 100, 0}, bytes.toByteArray());
            // readSettings reads the same order, and byte 1 becomes true for showUnitStrength.
            Host.call("readSettings", new DataInputStream(new ByteArrayInputStream(new byte[] {0, 7, 5, 0, 1})));
            assertEquals(Arrays.asList(0, 7, 5, 0, true), Arrays.asList(Host.get("languageIndex"),
                    Host.get("unlockedMissions"), Host.get("savedSlotMask"), Host.get("musicVolume"), Host.get("showUnitStrength")));
            // A two-byte record changes only the first two fields, keeps -1 as a signed value, and
            // leaves 5, 0 and true from the read before.
            Host.call("readSettings", new DataInputStream(new ByteArrayInputStream(new byte[] {-1, 2})));
            assertEquals("a short record sets what it holds", Arrays.asList(-1, 2, 5, 0, true),
                    Arrays.asList(Host.get("languageIndex"), Host.get("unlockedMissions"), Host.get("savedSlotMask"),
                            Host.get("musicVolume"), Host.get("showUnitStrength")));
        });
    }

    /** In game, Back opens menu 27, whose second entry is save & quit. */
    private static void saveAndQuit() throws Exception {
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.menu() == 27);
        MenuSteps.select(1);
        // The save is done once menu 0, the main menu, is open.
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.menu() == 0);
    }

    /** Gives the game what some rounds of play would: a later round, income, research, losses. */
    private static void playSomeRounds() throws Exception {
        // Each change moves a field away from a new game's value, so a save or load that drops any
        // of them makes the game() comparison fail.
        MenuSteps.onEventThread(() -> {
            Host.set("roundCount", 6);
            Host.set("researchThisTurn", 2);
            int[][] stats = (int[][]) Host.get("playerStats");
            stats[0][3] += 40;
            stats[1][7] = 9;
            ((byte[][]) Host.get("availableTemplates"))[0][5] = 1;
            Host.call("markTemplateAcquired", 0, 36); // research template 36 done
            ((short[][][][]) Host.get("unitTypeStats"))[0][1][2][4] += 2;
            // The first unit's first row is changed, so units are compared by content and not only
            // by count.
            short[][] unit = ((short[][][]) Host.get("actorTable"))[units().get(0)];
            unit[0][12] = 17;
            unit[0][7] = 1;
        });
    }

    /** The entity ids of the units and buildings on the map. */
    private static List<Integer> units() {
        short[][][] table = (short[][][]) Host.get("actorTable");
        boolean[] used = (boolean[]) Host.get("actorUsed");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < used.length; i++) {
            // An actor counts when its slot is in use and the second value of its first row is 4.
            if (used[i] && table[i][0][1] == 4) {
                ids.add(i);
            }
        }
        return ids;
    }

    /** What a save holds: map, round, players' stats and research, every unit, the cursor. */
    private static List<Object> game() {
        List<Object> game = new ArrayList<>();
        for (String f : new String[] {"currentMission", "boardRows", "boardCols", "roundCount", "activePlayer",
                "researchThisTurn", "recruitsThisTurn", "recruitLimit", "showUnitStrength", "boardCursorX", "boardCursorY"}) {
            // Each field is kept as "name=value", so a failed equality shows which field differs.
            game.add(f + "=" + Host.get(f));
        }
        game.add(Arrays.deepToString((int[][]) Host.get("playerStats")));
        game.add(Arrays.deepToString((byte[][]) Host.get("availableTemplates")));
        game.add(Arrays.deepToString((int[][]) Host.get("ownedTemplateBits")));
        // Only the first entry of unitTypeStats is compared.
        game.add(Arrays.deepToString(((short[][][][]) Host.get("unitTypeStats"))[0]));
        short[][][] table = (short[][][]) Host.get("actorTable");
        List<String> units = new ArrayList<>();
        for (int i : units()) {
            // h is the actor's first row and b its second. Masking b[11] with ~3 clears the values
            // 1 and 2, the drawn bits named in the trailing comment, so a redraw between snapshots
            // does not break equality.
            short[] h = table[i][0];
            short[] b = table[i][1];
            units.add(Arrays.toString(new int[] {h[8], h[9], b[1], b[2], h[2], h[3], h[4], h[5], h[6], h[7],
                h[10], h[11], h[12], h[13], h[14], h[15], b[3], b[4], b[5], b[8], b[11] & ~3})); // 1, 2: drawn
        }
        // Sorting makes two snapshots equal even when a restore puts the units in different actor
        // slots.
        Collections.sort(units);
        game.add(units);
        return game;
    }

    /**
     * Writing to memory rather than to a record lets the test compare two saves byte for byte.
     */
    private static byte[] saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Host.call("saveState", new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
