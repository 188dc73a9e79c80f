import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 4, the rules the board rests on: the map reader's steps, placing and finding sprites,
 * the cursor at the map's edges and the view's scroll. The game waits in the main menu while
 * the board is built by the game's own loaders.
 */
public class BoardRulesTest {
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

    /** Sprites of kind 4 (units and buildings) in the table. */
    private static int placed() {
        short[][][] t = (short[][][]) Host.get("entryTable");
        boolean[] used = (boolean[]) Host.get("actorUsed");
        int n = 0;
        for (int i = 0; i < used.length; i++) {
            if (used[i] && t[i][0][1] == 4) {
                n++;
            }
        }
        return n;
    }

    private static void load(int map, int step) {
        Host.call("resetSprites");
        Host.call("loadLevel", map, step);
        assertEquals(10, grid().length);
        assertEquals(10, grid()[0].length);
        assertEquals("forest at x 0, y 3", 1, grid()[3][0][1]);
        assertEquals(0x101820, Host.get("animPhase"));
    }

    /** Step 0 loads buildings and units, 1 buildings only, 2 and 5 none (2 skips the entity records). */
    @Test
    public void mapReaderSteps() {
        load(1, 0);
        assertEquals(12, placed());
        assertEquals("0:3", BoardPlay.who(4, 6));
        assertEquals("-1:2", BoardPlay.who(4, 4));
        load(1, 1);
        assertEquals(8, placed());
        assertEquals("-", BoardPlay.who(4, 6));
        assertEquals("1:1", BoardPlay.who(6, 3));
        load(1, 2);
        assertEquals(0, placed());
        load(1, 5);
        assertEquals(0, placed());
        assertEquals("forest bonus from /m1t", 2, Host.call("getUnitStrength", (Object) grid()[3][0]));
        assertEquals(0, Host.call("getUnitStrength", (Object) grid()[0][0]));
    }

    /** A sprite sits on one tile, moves between tiles, is found by kind and is gone once freed. */
    @Test
    public void placeAndFindSprites() {
        load(0, 5);
        int unit = (Integer) Host.call("spawnUnit", 0, 3, 2, 2);
        short[][] s = (short[][]) Host.call("getSprite", unit);
        assertEquals(unit, grid()[2][2][5]);
        assertEquals(20, s[0][12]);
        Host.call("placeSprite", s, 5, 1);
        assertEquals(0, grid()[2][2][5]);
        assertEquals(unit, grid()[1][5][5]);
        assertEquals(5, s[1][1]);
        assertEquals(1, s[1][2]);
        int building = (Integer) Host.call("spawnUnit", 1, 1, 7, 7);
        assertArrayEquals(new int[] {unit, building}, (int[]) Host.call("findSpritesByType", 4));
        Host.call("freeSprite", unit);
        assertNull(Host.call("getSprite", unit));
        assertArrayEquals(new int[] {building}, (int[]) Host.call("findSpritesByType", 4));
        assertNull(Host.call("getSprite", 0));
        assertNull(Host.call("getSprite", 191));
        int last = 0;
        for (int i = 0; i < 189; i++) {
            last = (Integer) Host.call("allocateSprite", -1);
        }
        assertEquals(190, last);
        assertEquals("table full", -1, Host.call("allocateSprite", -1));
    }

    private static void moveCursor(int dx, int dy, int x, int y) {
        Host.call("moveCursor", dx, dy);
        assertArrayEquals(new int[] {x, y}, BoardPlay.cursor());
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
        assertEquals(0, grid()[9][9][3] & 1);
        grid()[9][7][0] = -2;
        moveCursor(-1, 0, 6, 9);
    }

    /** setTileTimer centres a tile's middle in the 176x188 view, at once or over its time without overshoot. */
    @Test
    public void viewScroll() {
        load(0, 5);
        Graphics g = Image.createImage(176, 188).getGraphics();
        Host.call("setTileTimer", 2, 7, 0L);
        Host.call("updateScroll", 1L);
        Host.call("flushDirtyRects", g);
        assertEquals(88, 21 * 2 - 21 * 7 + 21 + (Integer) Host.get("targetX"));
        assertEquals(94, 11 * 9 + 11 + (Integer) Host.get("targetY"));
        Host.call("setTileTimer", 8, 1, 800L);
        int endX = 88 - (21 * 8 - 21 + 21);
        int endY = 94 - (11 * 9 + 11);
        int lastX = (Integer) Host.get("targetX");
        int frames = 0;
        while ((Long) Host.get("startTime") != -2L) {
            Host.call("updateScroll", 20L);
            Host.call("flushDirtyRects", g);
            int x = (Integer) Host.get("targetX");
            assertTrue(x <= lastX && x >= endX);
            assertTrue((Integer) Host.get("targetY") >= endY);
            lastX = x;
            frames++;
        }
        assertTrue(frames >= 40 && frames <= 42);
        assertEquals(endX, Host.get("targetX"));
        assertEquals(endY, Host.get("targetY"));
    }
}
