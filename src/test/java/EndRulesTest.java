/*
 * Calls the end-of-game and campaign rule methods directly on a paused game against the computer.
 * It covers the victory check for each win condition, the rating icon bands and the mission list
 * lock, then the once-only intro and rule panels and the lesson script opcodes. stats is the
 * game's playerStats array; the helpers save both rows and put them back around each call, so
 * every check starts from the opening values. Each test resets the mode and turn fields it changes
 * before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6 rules: checkVictory's win types, the rating, the mission lock, the campaign texts, the script. */
public class EndRulesTest {
    static int[][] stats;

    @BeforeClass
    public static void game() throws Exception {
        FlowKeys.pausedGameVsComputer();
        stats = FlowKeys.get("playerStats");
    }

    @AfterClass
    public static void end() throws Exception {
        Host.stop();
    }

    /** Runs checkVictory from the opening position changed by one stat; returns -1 (on), 0 (lost) or 1 (won). */
    static int victory(int mode, int player, int stat, int value) {
        // A player of -1 changes no stat. For example, victory(0, 1, 24, 0) zeroes player 1's stat
        // 24 and must give 1, a win.
        int[][] saved = {stats[0].clone(), stats[1].clone()};
        Host.set("gameMode", mode);
        if (player >= 0) {
            stats[player][stat] = value;
        }
        boolean over = (Boolean) Host.call("checkVictory");
        stats[0] = saved[0];
        stats[1] = saved[1];
        Host.set("playerStats", stats);
        return over ? ((Boolean) Host.get("playerWon") ? 1 : 0) : -1;
    }

    @Test
    public void eliminationAndTheMissionWinTypes() {
        Host.set("roundCount", 1);
        Host.set("winCondition", 0);
        assertEquals(-1, victory(0, -1, 0, 0));
        assertEquals("own capital gone", 0, victory(0, 0, 24, 0));
        assertEquals("enemy capital gone", 1, victory(0, 1, 24, 0));
        assertEquals("no barracks and no units", 1, victory(0, 1, 23, 0));
        assertEquals("two players: always the win panel", 1, victory(1, 0, 24, 0));
        // A player-1 infantry at (8, 8) keeps the game running when stat 23 is 0; the unit is then
        // freed and its tile cleared by hand.
        int unit = (Integer) Host.call("spawnUnit", 1, 3, 8, 8);
        assertEquals("no barracks but a unit", -1, victory(0, 1, 23, 0));
        Host.call("freeSprite", unit);
        ((short[][][]) Host.get("tileGrid"))[8][8][5] = 0;

        // With winLimit 2, condition 1 compares player 0's stat 16: 1 keeps the game on and 2
        // wins, but only in gameMode 2.
        Host.set("winCondition", 1);
        Host.set("winLimit", 2);
        assertEquals("kills below the goal", -1, victory(2, 0, 16, 1));
        assertEquals("kills", 1, victory(2, 0, 16, 2));
        assertEquals("mode 0 ignores the mission rule", -1, victory(0, 0, 16, 2));
        // Condition 3 wins when player 0's stat 19 or player 1's stat 20 reaches 2; player 1's
        // stat 20 at 1 is not enough.
        Host.set("winCondition", 3);
        assertEquals("neutral captures", 1, victory(2, 0, 19, 2));
        assertEquals("enemy buildings lost", 1, victory(2, 1, 20, 2));
        assertEquals(-1, victory(2, 1, 20, 1));
        // Condition 2 with winLimit 2: round 2 keeps the game on and round 3 wins. Condition 4 at
        // round 3 loses instead.
        Host.set("winCondition", 2);
        Host.set("roundCount", 2);
        assertEquals("survived rounds not yet over", -1, victory(2, -1, 0, 0));
        Host.set("roundCount", 3);
        assertEquals("survived the rounds", 1, victory(2, -1, 0, 0));
        Host.set("winCondition", 4);
        assertEquals("round limit passed", 0, victory(2, -1, 0, 0));
        Host.set("winCondition", 0);
        assertEquals("elimination only", -1, victory(2, -1, 0, 0));
        Host.set("gameMode", 0);
        Host.set("roundCount", 1);
    }

    /**
     * Sets player 0's stats 15, 16 and 21 before initTabs fills ratingIcons, and restores the row
     * before the icons are returned.
     */
    static int[] rating(boolean won, int made, int lost, int researched) {
        int[][] saved = {stats[0].clone(), stats[1].clone()};
        stats[0][15] = made;
        stats[0][16] = lost;
        stats[0][21] = researched;
        Host.set("playerWon", won);
        Host.call("initTabs", (Object) new short[] {4, 0});
        stats[0] = saved[0];
        stats[1] = saved[1];
        return FlowKeys.get("ratingIcons");
    }

    @Test
    public void ratingBands() {
        Host.set("gameMode", 0);
        // The neighbouring cases mark band edges: 7 made gives 214 and 8 gives 215, 10 researched
        // gives 217 and 11 gives 216. A loss gives {211, 132}.
        assertArrayEquals(new int[] {211, 132}, rating(false, 20, 0, 20));
        assertEquals(212, rating(true, 0, 11, 0)[0]);
        assertEquals(213, rating(true, 0, 1, 0)[0]);
        assertEquals(214, rating(true, 7, 0, 5)[0]);
        assertEquals(215, rating(true, 8, 0, 5)[0]);
        assertEquals(217, rating(true, 0, 0, 6)[0]);
        assertEquals(217, rating(true, 0, 0, 10)[0]);
        assertEquals(216, rating(true, 0, 0, 11)[0]);
        Host.set("gameMode", 1);
        Host.set("activePlayer", 1);
        int[] two = rating(true, 0, 0, 6);
        assertEquals("two players: the loser keeps the plain icon", 211, two[0]);
        assertTrue(two[1] >= 212 && two[1] <= 217);
        Host.set("gameMode", 0);
        Host.set("activePlayer", 0);
    }

    @Test
    public void laterMissionsAreLocked() {
        // With unlockedMissions 0 only entry 0 is open, so scrolling to entry 1 turns the left
        // soft key off. With 8, ids 71 to 78 appear and entry 6 can be chosen.
        short[] list = {8, 0, 5};
        Host.set("unlockedMissions", 0);
        Host.call("initMissionList", (Object) list);
        assertArrayEquals(new int[] {71, 227, 227, 227, 227, 227, 227, 227}, (int[]) Host.get("listItemIds"));
        assertTrue(FlowKeys.<Boolean>get("leftSoftKeyEnabled"));
        Host.call("scrollList", list, 1);
        assertFalse("a locked mission cannot be chosen", FlowKeys.<Boolean>get("leftSoftKeyEnabled"));
        Host.set("unlockedMissions", 8);
        Host.call("initMissionList", (Object) list);
        assertArrayEquals(new int[] {71, 72, 73, 74, 75, 76, 77, 78}, (int[]) Host.get("listItemIds"));
        Host.call("scrollList", list, 6);
        assertTrue(FlowKeys.<Boolean>get("leftSoftKeyEnabled"));
    }

    @Test
    public void introOnceThenTheRuleTexts() {
        // The intro is {-1, 91}, with one event text 225 for rule type 1. Each checkMapEvents call
        // queues at most one id, so queuedPanelId is reset to 0 between calls to see whether a new
        // id arrived.
        Host.set("gameMode", 2);
        Host.set("winCondition", 0);
        Host.set("activePlayer", 0);
        Host.set("introPanelsShown", false);
        Host.set("introPanels", new short[] {-1, 91});
        Host.set("eventPanels", new short[] {225, -1});
        Host.set("eventRuleType", 1);
        Host.set("eventThresholds", new byte[] {3, 0});
        Host.set("eventsShown", new boolean[2]);
        Host.call("checkMapEvents");
        assertEquals("intro[1] when intro[0] is -1", 91, FlowKeys.i("queuedPanelId"));
        Host.set("queuedPanelId", 0);
        Host.call("checkMapEvents");
        assertEquals("the intro shows once", 0, FlowKeys.i("queuedPanelId"));
        // Raising player 1's stat 25 from 0 to 1 is what makes the rule text due here.
        stats[1][25] = 1;
        Host.call("checkMapEvents");
        assertEquals("rule 0: the computer owns 3 buildings", 225, FlowKeys.i("queuedPanelId"));
        Host.set("queuedPanelId", 0);
        Host.call("checkMapEvents");
        assertEquals("each rule text shows once", 0, FlowKeys.i("queuedPanelId"));
        stats[1][25] = 0;
        Host.set("currentMode", 0);
        Host.set("gameMode", 0);
    }

    @Test
    public void scriptOpcodes() {
        // Opcodes {6, 7, 13, 5, 11} run one per runScript call from index 0. The unit and target
        // are the entries found for players 0 and 1, whose x and y sit at [1][1] and [1][2] of
        // their records. The one lesson cell is x 1, y 8, and the one lesson panel is 9.
        short[][][] table = FlowKeys.get("actorTable");
        int own = (Integer) Host.call("findEntryIndex", 0);
        int enemy = (Integer) Host.call("findEntryIndex", 1);
        Host.set("scriptUnit", own);
        Host.set("scriptTarget", enemy);
        Host.set("animatingMove", false);
        Host.set("lessonCells", new int[][] {{1, 8}});
        Host.set("lessonCellIndex", 0);
        Host.set("lessonPanelIds", new int[] {9});
        Host.set("lessonPanelIndex", 0);
        Host.set("activeScript", new byte[] {6, 7, 13, 5, 11});
        Host.set("scriptIndex", 0);
        Host.set("scriptRunning", true);
        Host.call("runScript");
        assertArrayEquals("6: cursor to the unit", new int[] {table[own - 1][1][1], table[own - 1][1][2]}, cursor());
        Host.call("runScript");
        assertArrayEquals("7: cursor to the target", new int[] {table[enemy - 1][1][1], table[enemy - 1][1][2]}, cursor());
        Host.call("runScript");
        assertArrayEquals("13: cursor to the next listed cell", new int[] {1, 8}, cursor());
        Host.call("runScript");
        assertEquals("5: the Done action", 3, FlowKeys.i("wheelSelection"));
        Host.call("runScript");
        assertEquals("11: the next text panel", 9, FlowKeys.i("panelTextId"));
        assertEquals(12, FlowKeys.i("appState"));
        // The panel opened by opcode 11 is closed before the sixth call, which runs past the end
        // of the script.
        Host.call("closePanel");
        Host.call("runScript");
        assertNull("past the end the sequence is cleared", Host.get("activeScript"));
        assertFalse(FlowKeys.<Boolean>get("scriptRunning"));

        // The menu keys of lessons 2 and 3: right on the building carousel, Fire, then Back.
        Host.call("openMenu", 18);
        // On menu 18, opcode 15 moves the carousel right, 16 opens the entry and 14 goes back;
        // returnToBoard afterwards leaves the menus.
        Host.set("activeScript", new byte[] {15, 16, 14});
        Host.set("scriptIndex", 0);
        Host.call("runScript");
        Host.call("runScript");
        assertEquals("16 opens the second entry, unit upgrades", 20, FlowKeys.i("currentMenu"));
        Host.call("runScript");
        assertEquals("14 goes back", 18, FlowKeys.i("currentMenu"));
        Host.call("returnToBoard");
    }

    static int[] cursor() {
        return new int[] {FlowKeys.i("boardCursorX"), FlowKeys.i("boardCursorY")};
    }
}
