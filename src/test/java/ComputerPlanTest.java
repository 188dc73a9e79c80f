/*
 * Tests the computer opponent's planning by calling its methods directly on one paused game
 * against the computer. It covers the plan choice, target search, move order, recruiting, and the
 * upkeep of the score table. stats refers to the game's playerStats array and start holds player
 * 1's opening row. After each test, clear() takes every unit (kind 4, type above 2) off the board,
 * rebuilds the score table and resets the fields the tests set, so each test starts from the
 * opening position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5 rules: the computer's plan, its targets, the order it moves in and what it recruits. */
public class ComputerPlanTest {
    /**
     * The tests write into this array and expect the game to see the change, so it has to be the
     * game's own array rather than a copy.
     */
    static int[][] stats;
    static int[] start;

    @BeforeClass
    public static void game() throws Exception {
        FlowKeys.pausedGameVsComputer();
        stats = FlowKeys.get("playerStats");
        // A clone, so that later writes to stats[1] leave the saved opening row intact.
        start = stats[1].clone();
    }

    @AfterClass
    public static void end() throws Exception {
        Host.stop();
    }

    /** Clears the units a test placed and puts the computer's stats back. */
    @After
    public void clear() {
        // Ids are 1-based: the tile grid's index 5 holds id k + 1 and 0 means an empty tile, so
        // slot k is removed as k + 1.
        short[][][] table = FlowKeys.get("actorTable");
        boolean[] used = FlowKeys.get("actorUsed");
        for (int k = 0; k < table.length; k++) {
            if (used[k] && table[k][0][1] == 4 && table[k][0][9] > 2) {
                remove(k + 1);
            }
        }
        // The score table is rebuilt only after the units are gone. stats[1] then gets a fresh
        // copy of start, so a test's gold or building counts do not carry over.
        Host.call("initScoreTable");
        stats[1] = start.clone();
        Host.set("playerStats", stats);
        Host.set("activePlayer", 0);
        Host.set("gameMode", 0);
        Host.set("currentMission", 0);
        Host.set("leadFlag", false);
    }

    /** Places a unit and rebuilds the computer's score table, as a game start does. */
    static int spawn(int owner, int type, int x, int y) {
        int id = (Integer) Host.call("spawnUnit", owner, type, x, y);
        Host.call("initScoreTable");
        return id;
    }

    /**
     * chooseAction returns nothing used here; its choice is read back from chosenAction.
     */
    static int plan() {
        Host.call("chooseAction");
        return FlowKeys.i("chosenAction");
    }

    @Test
    public void planFromTheBoardTheLeadAndTheMission() {
        // Every used kind-4 record owned by -1 is handed to player 1 to get plan 1. The neutral
        // marks let the next loop return exactly those records to -1.
        assertEquals("even opening: plan 2", 2, plan());
        short[][][] table = FlowKeys.get("actorTable");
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
        Host.set("leadFlag", true);
        assertEquals("the lead flag: plan 5", 5, plan());
        Host.set("leadFlag", false);
        // In gameMode 2 the plan is fixed per mission: each pair is {mission, expected plan}, so
        // mission 5 must give plan 2 whatever the board holds.
        Host.set("gameMode", 2);
        int[][] fixed = {{3, 0}, {5, 2}, {8, 5}, {4, 2}};
        for (int[] f : fixed) {
            Host.set("currentMission", f[0]);
            assertEquals("mission " + f[0], f[1], plan());
        }
    }

    @Test
    public void unitsMoveInOrderOfDistanceToTheGoal() {
        // Two player-1 infantry (type 3) at (7, 3) and (2, 7); plan 2 must list the one at (2, 7)
        // first and plan 4 the one at (7, 3).
        int nearOwn = spawn(1, 3, 7, 3);
        int nearEnemy = spawn(1, 3, 2, 7);
        Host.set("chosenAction", 2);
        assertArrayEquals("attacking plans start nearest the human capital",
                new int[] {nearEnemy, nearOwn}, (int[]) Host.call("sortUnitsByEntryDistance", 1));
        Host.set("chosenAction", 4);
        assertArrayEquals("defending plans start nearest the own capital",
                new int[] {nearOwn, nearEnemy}, (int[]) Host.call("sortUnitsByEntryDistance", 1));
    }

    @Test
    public void infantryGoesForTheNearestNeutralBuilding() {
        // The grid is indexed [y][x], so this is the id standing on tile x 4, y 4, which the test
        // expects as the infantry's target.
        short[][][] grid = FlowKeys.get("tileGrid");
        int farm = grid[4][4][5];
        int infantry = spawn(1, 3, 4, 2);
        int archer = spawn(1, 4, 5, 4);
        int far = spawn(1, 3, 9, 9);
        assertEquals(farm, Host.call("findPriorityTarget", infantry));
        // -1 means no target: an archer is refused, and so is infantry at (9, 9) with no neutral
        // building in its reach.
        assertEquals("only infantry captures", -1, Host.call("findPriorityTarget", archer));
        assertEquals("nothing in reach", -1, Host.call("findPriorityTarget", far));

        // As player 1 with forcedMode 1, planMove must start the capture script with this infantry
        // as scriptUnit and the farm as scriptTarget.
        Host.set("activePlayer", 1);
        Host.set("forcedMode", 1);
        Host.call("planMove", infantry, 0, false);
        assertSame("the capture sequence", Host.get("captureScript"), Host.get("activeScript"));
        assertEquals(infantry, FlowKeys.i("scriptUnit"));
        assertEquals(farm, FlowKeys.i("scriptTarget"));
        Host.call("queueSequence", -1, -1, -1, false);
    }

    @Test
    public void recruitsWhatItCanPayNextToItsBarracks() {
        Host.set("activePlayer", 1);
        Host.set("recruitsThisTurn", 0);
        Host.set("recruitLimit", 2);
        // Index 3 is player 1's gold. At 3 only recruit type 0 (infantry) is affordable; at 9 both
        // are, listed dearest first as {1, 0}.
        stats[1][3] = 3;
        assertArrayEquals("3 pays for infantry only", new int[] {0}, (int[]) Host.call("listAffordableRecruits", 1));
        stats[1][3] = 9;
        assertArrayEquals("dearest first", new int[] {1, 0}, (int[]) Host.call("listAffordableRecruits", 1));
        assertArrayEquals("type 0 asks for infantry", new int[] {0}, (int[]) Host.call("listAffordableRecruits", 0));
        // Reaching recruitLimit (2 recruits this turn) gives null, and so does a barracks count of
        // 0 at index 23; both are put back afterwards.
        Host.set("recruitsThisTurn", 2);
        assertNull("no recruits left this turn", Host.call("listAffordableRecruits", 1));
        Host.set("recruitsThisTurn", 0);
        stats[1][23] = 0;
        assertNull("no barracks", Host.call("listAffordableRecruits", 1));
        stats[1][23] = 1;

        short[][][] grid = FlowKeys.get("tileGrid");
        // barracks is the id on tile x 4, y 2. recruitUnit for player 1 is aimed at the human
        // capital's entry and must yield an archer (type 4) whose tile holds its id. It must stand
        // within 3 steps of (4, 2), and gold must drop from 9 to 5, a cost of 4.
        int barracks = grid[2][4][5];
        int enemyCapital = (Integer) Host.call("findEntryIndex", 0);
        int id = (Integer) Host.call("recruitUnit", 1, barracks, enemyCapital);
        short[][] unit = ((short[][][]) Host.get("actorTable"))[id - 1];
        assertEquals(1, unit[0][8]);
        assertEquals("an archer", 4, unit[0][9]);
        assertEquals(id, grid[unit[1][2]][unit[1][1]][5]);
        assertTrue("next to the barracks", Math.abs(unit[1][1] - 4) + Math.abs(unit[1][2] - 2) <= 3);
        assertEquals("paid", 5, stats[1][3]);
        assertEquals(1, FlowKeys.i("recruitsThisTurn"));
        Host.set("cursorMode", 0);
    }

    /** An empty tile, searched from the bottom-right corner. */
    static int[] emptyTile() {
        // Scans from the last row and last column and returns the first tile with no sprite and a
        // non-negative index 0, so repeated placements fill the board from the bottom-right corner
        // backwards.
        short[][][] grid = FlowKeys.get("tileGrid");
        for (int y = grid.length - 1; y >= 0; y--) {
            for (int x = grid[y].length - 1; x >= 0; x--) {
                if (grid[y][x][5] == 0 && grid[y][x][0] >= 0) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("the board is full");
    }

    /** Places a unit on an empty tile without rebuilding the score table. */
    static int place(int owner, int type) {
        int[] at = emptyTile();
        return (Integer) Host.call("spawnUnit", owner, type, at[0], at[1]);
    }

    /** Takes a sprite off the board, as a death or a capture does. */
    static void remove(int id) {
        // The record is fetched first so its tile, x at s[1][1] and y at s[1][2], is known for
        // clearing grid[y][x][5].
        short[][] s = (short[][]) Host.call("getSprite", id);
        Host.call("freeSprite", id);
        ((short[][][]) FlowKeys.get("tileGrid"))[s[1][2]][s[1][1]][5] = 0;
    }

    /** The counts per target category and the rows of the computer's score table. */
    static String table() {
        // counts[4] is the number of target columns in use, so each row is cut to that width;
        // counts[0..3] are the per-category counts that add up to it.
        byte[] counts = FlowKeys.get("targetSlotCounts");
        byte[][] rows = FlowKeys.get("scoreTable");
        String s = Arrays.toString(counts);
        for (int i = 0; i < FlowKeys.i("scoreRowCount"); i++) {
            s += "\n" + Arrays.toString(Arrays.copyOf(rows[i], counts[4]));
        }
        return s;
    }

    /** Deaths, recruits and captures leave the score table as a new count of the board gives it. */
    @Test
    public void scoreTableFollowsDeathsRecruitsAndCaptures() {
        // After five placements and a rebuild, one player-1 unit dies: it is marked dead and
        // rescored, then freed. A new archer follows and gets a row through addScoreRow; the
        // updated table must equal a fresh initScoreTable.
        place(0, 3);
        place(0, 4);
        place(1, 3);
        place(1, 4);
        place(1, 3);
        Host.call("initScoreTable");
        int dead = ((int[]) Host.call("listOwnedUnits", 1))[0];
        Host.call("updateUnitSlot", dead, true);
        Host.call("rescoreAllSlots");
        remove(dead);
        place(1, 4);
        Host.call("addScoreRow");
        String kept = table();
        Host.call("initScoreTable");
        assertEquals("a recruit after a death", table(), kept);

        // Finds the first used neutral building, removes it and respawns it for player 1 with the
        // same type and tile, then updates through addSlotOfType(1). The last two lines of the
        // test hand the building back to owner -1.
        short[][][] t = FlowKeys.get("actorTable");
        boolean[] used = FlowKeys.get("actorUsed");
        int k = 0;
        while (!(used[k] && t[k][0][1] == 4 && t[k][0][8] == -1)) {
            k++;
        }
        int type = t[k][0][9];
        int x = t[k][1][1];
        int y = t[k][1][2];
        Host.call("updateUnitSlot", k + 1, true);
        remove(k + 1);
        int taken = (Integer) Host.call("spawnUnit", 1, type, x, y);
        Host.call("addSlotOfType", 1);
        kept = table();
        Host.call("initScoreTable");
        assertEquals("a neutral building taken", table(), kept);
        remove(taken);
        Host.call("spawnUnit", -1, type, x, y);
    }

    /** Past 15 own units and 27 targets the table keeps its size, and rescoring stays inside it. */
    @Test
    public void scoreTableCapsRowsAndColumns() {
        // 16 own units and 28 targets are one more than the 15 rows and 27 columns the table
        // holds.
        for (int i = 0; i < 16; i++) {
            place(1, 3);
        }
        for (int i = 0; i < 28; i++) {
            place(0, 3);
        }
        Host.call("initScoreTable");
        int target = ((int[]) Host.call("listCategoryUnits", 3))[0];
        byte[] counts = FlowKeys.get("targetSlotCounts");
        assertEquals(15, FlowKeys.i("scoreRowCount"));
        assertEquals(27, counts[4]);
        assertEquals(27, counts[0] + counts[1] + counts[2] + counts[3]);
        // Marking one target dead must shrink the columns from 27 to 26. The unit at index 15 got
        // no row, so findBestUnit for row 15 returns null.
        Host.call("updateUnitSlot", target, false);
        Host.call("updateUnitSlot", ((int[]) Host.call("listOwnedUnits", 1))[15], false);
        assertNull("the 16th unit has no row to plan from", Host.call("findBestUnit", 15, 3, -1));
        Host.call("updateUnitSlot", target, true);
        assertEquals(26, counts[4]);
    }

    /** A territory score between a band's start and its peak at 0 counts by its distance to 0. */
    @Test
    public void bandMembershipRisesToAPeakAtZero() {
        // At -1 the expected weights follow straight slopes: -1 is 1 of 4 steps from band 2's
        // middle 0, giving 75, and 3 of 4 steps from band 1's middle -4, giving 25. At 1 the
        // mirror image gives bands 2 and 3.
        int[][] territory = {{-4}, {-8, 0}, {-4, 4}, {0, 8}, {4}};
        assertArrayEquals(new int[][] {{1, 25}, {2, 75}}, (int[][]) Host.call("interpolateSegments", territory, -1));
        assertArrayEquals(new int[][] {{2, 75}, {3, 25}}, (int[][]) Host.call("interpolateSegments", territory, 1));
    }
}
