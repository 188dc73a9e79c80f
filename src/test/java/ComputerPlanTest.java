import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5 rules: the computer's plan, its targets, the order it moves in and what it recruits. */
public class ComputerPlanTest {
    static int[][] stats;
    static int[] start;

    @BeforeClass
    public static void game() throws Exception {
        FlowKeys.pausedGameVsComputer();
        stats = FlowKeys.get("playerStats");
        start = stats[1].clone();
    }

    @AfterClass
    public static void end() throws Exception {
        Host.stop();
    }

    /** Clears the units a test placed and puts the computer's stats back. */
    @After
    public void clear() {
        short[][][] table = FlowKeys.get("entryTable");
        boolean[] used = FlowKeys.get("actorUsed");
        short[][][] grid = FlowKeys.get("tileGrid");
        for (int k = 0; k < table.length; k++) {
            if (used[k] && table[k][0][1] == 4 && table[k][0][9] > 2) {
                grid[table[k][1][2]][table[k][1][1]][5] = 0;
                Host.call("freeSprite", k + 1);
            }
        }
        Host.call("initUnits");
        stats[1] = start.clone();
        Host.set("playerStats", stats);
        Host.set("activePlayer", 0);
        Host.set("gameMode", 0);
        Host.set("hudOffset", 0);
        Host.set("animating", false);
    }

    /** Places a unit and rebuilds the computer's score table, as a game start does. */
    static int spawn(int owner, int type, int x, int y) {
        int id = (Integer) Host.call("spawnUnit", owner, type, x, y);
        Host.call("initUnits");
        return id;
    }

    static int plan() {
        Host.call("chooseAction");
        return FlowKeys.i("chosenAction");
    }

    @Test
    public void planFromTheBoardTheLeadAndTheMission() {
        assertEquals("even opening: plan 2", 2, plan());
        short[][][] table = FlowKeys.get("entryTable");
        boolean[] used = FlowKeys.get("actorUsed");
        boolean[] neutral = new boolean[table.length];
        for (int k = 0; k < table.length; k++) {
            neutral[k] = used[k] && table[k][0][1] == 4 && table[k][0][8] == -1;
            if (neutral[k]) {
                table[k][0][8] = 1;
            }
        }
        assertEquals("owning every neutral building: plan 1", 1, plan());
        for (int k = 0; k < table.length; k++) {
            if (neutral[k]) {
                table[k][0][8] = -1;
            }
        }
        Host.set("animating", true);
        assertEquals("the lead flag: plan 5", 5, plan());
        Host.set("animating", false);
        Host.set("gameMode", 2);
        int[][] fixed = {{3, 0}, {5, 2}, {8, 5}, {4, 2}};
        for (int[] f : fixed) {
            Host.set("hudOffset", f[0]);
            assertEquals("mission " + f[0], f[1], plan());
        }
    }

    @Test
    public void unitsMoveInOrderOfDistanceToTheGoal() {
        int nearOwn = spawn(1, 3, 7, 3);
        int nearEnemy = spawn(1, 3, 2, 7);
        Host.set("chosenAction", 2);
        assertArrayEquals("attacking plans start nearest the human capital",
                new int[] {nearEnemy, nearOwn}, (int[]) Host.call("findPath", 1));
        Host.set("chosenAction", 4);
        assertArrayEquals("defending plans start nearest the own capital",
                new int[] {nearOwn, nearEnemy}, (int[]) Host.call("findPath", 1));
    }

    @Test
    public void infantryGoesForTheNearestNeutralBuilding() {
        short[][][] grid = FlowKeys.get("tileGrid");
        int farm = grid[4][4][5];
        int infantry = spawn(1, 3, 4, 2);
        int archer = spawn(1, 4, 5, 4);
        int far = spawn(1, 3, 9, 9);
        assertEquals(farm, Host.call("findPriorityTarget", infantry));
        assertEquals("only infantry captures", -1, Host.call("findPriorityTarget", archer));
        assertEquals("nothing in reach", -1, Host.call("findPriorityTarget", far));

        Host.set("activePlayer", 1);
        Host.set("forcedMode", 1);
        Host.call("planMove", infantry, 0, false);
        assertSame("the capture sequence", Host.get("commandSeqB"), Host.get("activeRules"));
        assertEquals(infantry, FlowKeys.i("hoverUnit"));
        assertEquals(farm, FlowKeys.i("nextSong"));
        Host.call("queueSequence", -1, -1, -1, false);
    }

    @Test
    public void recruitsWhatItCanPayNextToItsBarracks() {
        Host.set("activePlayer", 1);
        Host.set("actionCount", 0);
        Host.set("hudWidth", 2);
        stats[1][3] = 3;
        assertArrayEquals("3 pays for infantry only", new int[] {0}, (int[]) Host.call("listLegalMoves", 1));
        stats[1][3] = 9;
        assertArrayEquals("dearest first", new int[] {1, 0}, (int[]) Host.call("listLegalMoves", 1));
        assertArrayEquals("type 0 asks for infantry", new int[] {0}, (int[]) Host.call("listLegalMoves", 0));
        Host.set("actionCount", 2);
        assertNull("no recruits left this turn", Host.call("listLegalMoves", 1));
        Host.set("actionCount", 0);
        stats[1][23] = 0;
        assertNull("no barracks", Host.call("listLegalMoves", 1));
        stats[1][23] = 1;

        short[][][] grid = FlowKeys.get("tileGrid");
        int barracks = grid[2][4][5];
        int enemyCapital = (Integer) Host.call("findEntryIndex", 0);
        int id = (Integer) Host.call("issueMove", 1, barracks, enemyCapital);
        short[][] unit = ((short[][][]) Host.get("entryTable"))[id - 1];
        assertEquals(1, unit[0][8]);
        assertEquals("an archer", 4, unit[0][9]);
        assertEquals(id, grid[unit[1][2]][unit[1][1]][5]);
        assertTrue("next to the barracks", Math.abs(unit[1][1] - 4) + Math.abs(unit[1][2] - 2) <= 3);
        assertEquals("paid", 5, stats[1][3]);
        assertEquals(1, FlowKeys.i("actionCount"));
        Host.set("cursorMode", 0);
    }
}
