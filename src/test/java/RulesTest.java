import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules under the board (issue 4) and under a turn (issue 8), run by the game's own loaders while
 * it waits in the main menu. Both players are human, in age 0; /m3 has water at 0,3 and 2,4.
 */
public class RulesTest {
    /**
     * Game data and players are set once; each test loads its own map with load().
     */
    @BeforeClass
    public static void load() throws Exception {
        BoardPlay.boot();
        Host.call("loadGameData");
        Host.set("gameMode", 2);
        Host.call("initPlayers", 2, new int[][] {{0, 0, 0}, {0, 1, 0}});
    }

    @AfterClass
    public static void stop() throws Exception {
        Host.stop();
    }

    private static short[][][] grid() {
        return (short[][][]) Host.get("tileGrid");
    }

    /** Units and buildings in the table. */
    private static int placed() {
        int[] ids = (int[]) Host.call("findSpritesByType", 4);
        return ids == null ? 0 : ids.length;
    }

    private static void load(int map, int step) {
        // Empties the sprite table so the pieces of the last load do not count in placed().
        Host.call("resetSprites");
        Host.call("loadLevel", map, step);
        assertEquals("10x10", grid().length + "x" + grid()[0].length);
        // The grid is [y][x]: grid()[3][0] is x 0, y 3, and index 1 holds the terrain.
        assertEquals("forest (water in /m3) at x 0, y 3", map == 3 ? 2 : 1, grid()[3][0][1]);
        assertEquals(0x101820, Host.get("backgroundColor"));
    }

    /** Step 0 loads buildings and units, 1 buildings only, 2 and 5 none (2 skips the entity records). */
    @Test
    public void mapReaderSteps() {
        load(1, 0);
        // 12 pieces with units, 8 with buildings only, so /m1 has 4 units.
        assertEquals(12, placed());
        assertEquals("0:3", BoardPlay.who(4, 6));
        load(1, 1);
        assertEquals(8, placed());
        assertEquals("-", BoardPlay.who(4, 6));
        load(1, 2);
        assertEquals(0, placed());
        load(1, 5);
        assertEquals(0, placed());
        assertEquals("forest bonus from /m1t", 2, Host.call("getTileStrength", (Object) grid()[3][0]));
    }

    private static DataInputStream bytes(int... b) {
        // Values above 127 wrap to negative bytes through the cast.
        byte[] a = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            a[i] = (byte) b[i];
        }
        return new DataInputStream(new ByteArrayInputStream(a));
    }

    /** Height steps to both neighbours keep their own byte; the tile set's table covers each top image. */
    @Test
    public void heightStepsAndTileSetTable() {
        // 2x2, x-major {terrain, height}: (0,1) stands 2 above (0,0), the rest is level.
        Host.call("readMap", bytes(2, 2, 9, 9, 9, 0, 0, 0, 2, 0, 0, 0, 0));
        // Low byte: the step to (0,1), -2 as 0xFE; high byte: the step to (1,0), which is 0.
        assertEquals("-2 to (0,1) low, 0 to (1,0) high", 0x00FE, grid()[0][0][2]);
        // Image 2 is a column of tile 0, then the top of tile 1; its entry gives defence 3, blocked.
        Host.call("loadTileSet", bytes(2, 1, 1, 0, 2, 2, 0, 0, 1, 2, 3, 1), true);
        assertArrayEquals(new byte[] {3, 1}, ((byte[][]) Host.get("terrainProps"))[2]);
        // Restores a 10x10 map for the tests that run after this one.
        load(0, 5);
    }

    /** A sprite sits on one tile, moves between tiles, is found by kind and is gone once freed. */
    @Test
    public void placeAndFindSprites() {
        load(0, 5);
        // spawnUnit(owner, type, x, y) returns the table id, which the tile keeps in index 5.
        int unit = (Integer) Host.call("spawnUnit", 0, 3, 2, 2);
        short[][] s = (short[][]) Host.call("getSprite", unit);
        assertEquals(unit, grid()[2][2][5]);
        Host.call("placeSprite", s, 5, 1);
        // 0 in index 5 means no sprite on the tile.
        assertEquals(0, grid()[2][2][5]);
        assertEquals(unit, grid()[1][5][5]);
        // s[1][1] and s[1][2] hold the sprite's x and y.
        assertEquals("5,1", s[1][1] + "," + s[1][2]);
        int building = (Integer) Host.call("spawnUnit", 1, 1, 7, 7);
        assertArrayEquals(new int[] {unit, building}, (int[]) Host.call("findSpritesByType", 4));
        Host.call("freeSprite", unit);
        assertNull(Host.call("getSprite", unit));
        assertArrayEquals(new int[] {building}, (int[]) Host.call("findSpritesByType", 4));
        // Ids here run up to 190, so 191 never has a sprite.
        assertNull(Host.call("getSprite", 191));
        int last = 0;
        // The building holds one slot, so 189 more fill the table, and the last id handed out is
        // 190.
        for (int i = 0; i < 189; i++) {
            last = (Integer) Host.call("allocateSprite", -1);
        }
        assertEquals(190, last);
        assertEquals("table full", -1, Host.call("allocateSprite", -1));
    }

    private static void moveCursor(int dx, int dy, int x, int y) {
        Host.call("moveCursor", dx, dy);
        assertArrayEquals(new int[] {x, y}, BoardPlay.cursor());
        // Bit 0 of tile index 3 marks the cursor.
        assertEquals("the cursor's tile is marked", 1, grid()[y][x][3] & 1);
    }

    /** The cursor stops at the map's edges and steps over tiles it cannot stand on. */
    @Test
    public void cursorLimits() {
        load(0, 5);
        Host.call("setCursorPosition", 0, 0);
        moveCursor(-1, 0, 0, 0);
        moveCursor(0, -1, 0, 0);
        Host.call("setCursorPosition", 9, 9);
        moveCursor(1, 0, 9, 9);
        moveCursor(0, 1, 9, 9);
        moveCursor(-1, 0, 8, 9);
        // The tile left behind loses its mark.
        assertEquals(0, grid()[9][9][3] & 1);
        // -2 in index 0 makes (7,9) a tile the cursor skips, so LEFT from x 8 lands on x 6.
        grid()[9][7][0] = -2;
        moveCursor(-1, 0, 6, 9);
    }

    /** scrollToTile scrolls a tile's middle to the view's centre in its time, without overshoot. */
    @Test
    public void viewScroll() {
        load(0, 5);
        Graphics g = Image.createImage(176, 188).getGraphics();
        Host.call("scrollToTile", 8, 1, 800L);
        // 88 and 94 are half the 176 x 188 view; the tile's middle lies at 168 across and 110
        // down, giving endX -80 and endY -16.
        int endX = 88 - (21 * 8 - 21 + 21);
        int endY = 94 - (11 * 9 + 11);
        int lastX = (Integer) Host.get("mapOffsetX");
        int frames = 0;
        // -2 in scrollTimeLeft marks the scroll as finished.
        for (; (Long) Host.get("scrollTimeLeft") != -2L; frames++) {
            Host.call("updateScroll", 20L);
            Host.call("flushDirtyRects", g);
            // lastX is compared before it is updated, so the offset never rises and never passes
            // endX.
            assertTrue(lastX >= (lastX = (Integer) Host.get("mapOffsetX")) && lastX >= endX);
            assertTrue((Integer) Host.get("mapOffsetY") >= endY);
        }
        // 800 / 20 = 40 frames plus the one that ends the scroll; a difference of 1 is allowed.
        assertEquals("800 ms of 20 ms frames", 41, frames, 1);
        assertEquals(endX, Host.get("mapOffsetX"));
        assertEquals(endY, Host.get("mapOffsetY"));
    }

    private static short[][] spawn(int owner, int type, int x, int y) {
        return (short[][]) Host.call("getSprite", Host.call("spawnUnit", owner, type, x, y));
    }

    private static int damage(short[][] a, short[][] d) {
        return (Integer) Host.call("computeDamage", a, d, false);
    }

    /** 10 * attack / (defence + terrain), times a roll from hit % to 99 and the type matrix, over 10000. */
    @Test
    public void computeDamage() {
        load(3, 5);
        short[][] infantry = spawn(0, 3, 5, 8);
        short[][] archer = spawn(1, 4, 5, 7);
        short[][] barracks = spawn(1, 0, 6, 8);
        infantry[0][15] = 100;
        // With [0][15] at 100 the result is exact: 50 / 3 = 16.
        assertEquals(50 / 3, damage(infantry, archer));
        assertEquals("building column", 50 / 4, damage(infantry, barracks));
        infantry[0][9] = 5;
        assertEquals("cavalry row against archers: 120 %", 16 * 120 / 100, damage(infantry, archer));
        infantry[0][9] = 3;
        // Forest under the archer raises the divisor from 3 to 5: 50 / 5 = 10.
        grid()[7][5][1] = 1;
        assertEquals("on forest", 50 / 5, damage(infantry, archer));
        grid()[7][5][1] = 0;
        // At 70 %, 16 scaled by 70 to 99 % gives 11 (11.2) to 15 (15.84); 300 draws are expected
        // to hit each value.
        infantry[0][15] = 70;
        java.util.Set<Integer> seen = new java.util.TreeSet<>();
        for (int i = 0; i < 300; i++) {
            seen.add(damage(infantry, archer));
        }
        assertEquals("16 from 70 % to 99 %", "[11, 12, 13, 14, 15]", seen.toString());
    }

    /** Two steps from (1, 4): not into water, an occupied tile or a climb of 2; the path walks round the water. */
    @Test
    public void moveRangeAndPath() {
        load(3, 5);
        short[][] infantry = spawn(0, 3, 1, 4);
        spawn(1, 3, 1, 2);
        // 2 in index 0 of (1,6) must keep that tile out of range (row 6 below has no mark); it is
        // undone before the path is built.
        grid()[6][1][0] = 2;
        Host.call("clearAllHighlights");
        Host.call("highlightRange", 1, 4, 2, 1, infantry);
        // One line per row, x from left to right, '*' for a reachable tile; the first 7 rows are 7
        // * 11 = 77 chars.
        assertEquals("..........\n..........\n..........\n.**.......\n*.........\n***.......\n..........\n",
                BoardPlay.marks().substring(0, 77));
        grid()[6][1][0] = 0;
        Host.call("buildPath", 1, 4, 3, 4, infantry);
        short[] path = infantry[2];
        // From index 2 on, each entry is one step: 0 up, 1 left, 2 right, 3 down.
        assertEquals(4, path[1]);
        int x = 1;
        int y = 4;
        for (int i = 2; i < path.length; i++) {
            x += path[i] == 2 ? 1 : path[i] == 1 ? -1 : 0;
            y += path[i] == 3 ? 1 : path[i] == 0 ? -1 : 0;
            assertEquals("a free plain tile", "0/0", grid()[y][x][1] + "/" + grid()[y][x][5]);
        }
        assertEquals("3,4", x + "," + y);
    }

    /** A capture hits for half (12 / 2 here), taking the building at a third of its strength (30 / 3) or less. */
    @Test
    public void captureThreshold() {
        load(3, 5);
        short[][] infantry = spawn(0, 3, 7, 1);
        infantry[0][15] = 100;
        // The hit here is 6: strength 17 keeps the building (17 - 6 = 11, over 10), 16 loses it
        // (10).
        for (int strength = 17; strength >= 16; strength--) {
            short[][] barracks = spawn(1, 0, 8, 1);
            barracks[0][12] = (short) strength;
            Host.set("currentMode", 0);
            Host.set("actionReturnMode", 0);
            Host.call("startCapture", infantry, barracks);
            Host.call("processActionState");
            assertEquals(strength - 6 > 10 ? "1:0" : "0:0", BoardPlay.who(8, 1));
        }
        // The captured building starts again at strength 30.
        assertEquals("captured at full strength", 30, BoardPlay.at(8, 1)[0][12]);
    }

    /** Whether the recruit or research list lets Fire buy. */
    private static boolean offered(String loader, int index) {
        Host.call(loader, index);
        return (Boolean) Host.get("leftSoftKeyEnabled");
    }

    /** A recruit needs its cost, a recruit left of the turn's (recruitLimit) and fewer than 15 units. */
    @Test
    public void recruitLimits() {
        int[] stats = BoardPlay.stats()[0];
        // 3 in stats[3] is one short of an archer's cost of 4.
        stats[3] = 3;
        Host.set("recruitsThisTurn", 0);
        assertTrue(offered("loadSlotData", 0));
        assertFalse("an archer costs 4", offered("loadSlotData", 1));
        Host.set("recruitsThisTurn", Host.get("recruitLimit"));
        assertFalse(offered("loadSlotData", 0));
        Host.set("recruitsThisTurn", 0);
        stats[15] = 16;
        stats[17] = 1;
        assertFalse(offered("loadSlotData", 0));
        stats[17] = 2;
        assertTrue(offered("loadSlotData", 0));
        short[] item = {6, 1};
        Host.call("shiftItem", item, 1, 0);
        assertEquals("age 0 offers two unit types", 0, item[1]);
    }

    /** Research needs its cost, one buy a turn (researchLimit), the buys its template asks for, its prerequisite. */
    @Test
    public void researchLimits() {
        int[] stats = BoardPlay.stats()[0];
        stats[3] = 8;
        Host.set("researchThisTurn", 0);
        assertTrue(offered("loadMenuItem", 0));
        Host.set("researchThisTurn", Host.get("researchLimit"));
        assertFalse(offered("loadMenuItem", 0));
        Host.set("researchThisTurn", 0);
        stats[22] = 0;
        assertFalse("the next age needs a purchase first", offered("loadMenuItem", 4));
        stats[22] = 1;
        assertTrue(offered("loadMenuItem", 4));
        stats[3] = 7;
        assertFalse("it costs 8", offered("loadMenuItem", 4));
        short[] income = {5, 0, 127};
        Host.call("activateItem", income);
        assertEquals("only template 0: 3 needs it", false, Host.get("showSlotArrows"));
        Host.call("markTemplateAcquired", 0, 0);
        Host.call("activateItem", income);
        assertEquals(true, Host.get("showSlotArrows"));
        Host.set("levelCap", 0);
        Host.call("rebuildTemplateList", 0);
        assertEquals("no next age at the mission's last age: 4 of 5", 4, ((byte[][]) Host.get("availableTemplates"))[0][0]);
    }
}
