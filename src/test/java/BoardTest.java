import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4, jobs 5 and 6: the board of campaign mission 1, its cursor, view, bottom bar and keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    private static final int PLAIN = 0x50A040;
    private static final int BLUE = 0x2040C0;
    private static final int RED = 0xC02020;
    private static final int BAR = 0x607090;
    private static final int WHITE = 0xFFFFFF;
    private static final int ICON = 0xE0C830;

    @BeforeClass
    public static void startMission() throws Exception {
        BoardPlay.startMission1();
    }

    @AfterClass
    public static void stop() throws Exception {
        Host.stop();
    }

    private static void move(int key, int x, int y) throws Exception {
        BoardPlay.keys(key);
        assertArrayEquals(new int[] {x, y}, BoardPlay.cursor());
    }

    /** The view has scrolled so that the cursor's tile centre is the view's centre (88, 94). */
    private static void assertViewOnCursor() throws Exception {
        int[] c = BoardPlay.cursor();
        // A scrollTimeLeft of -2 is taken as "not scrolling"; the offsets are read only then.
        Host.waitFor(() -> (Long) Host.get("scrollTimeLeft") == -2L, 3000);
        // Isometric layout: a tile's centre x is 21*(x-y)+21 plus mapOffsetX. For the cursor at
        // (4, 3) this is 42, so mapOffsetX must be 46.
        assertEquals(88, 21 * c[0] - 21 * c[1] + 21 + (Integer) Host.get("mapOffsetX"));
        // Centre y is 11*(x+y)+11 plus mapOffsetY. For (4, 3) this is 88, so mapOffsetY must be 6.
        assertEquals(94, 11 * (c[0] + c[1]) + 11 + (Integer) Host.get("mapOffsetY"));
    }

    /** The view's offset once it has stopped scrolling. */
    private static String view() throws Exception {
        Host.waitFor(() -> (Long) Host.get("scrollTimeLeft") == -2L, 3000);
        return Host.get("mapOffsetX") + "," + Host.get("mapOffsetY");
    }

    /** Job 5: map, both sides and the bar are drawn; the cursor moves by tiles, the view follows near its edges, the bar shows the tile. */
    @Test
    public void a_boardCursorViewAndBar() throws Exception {
        int[] rgb = BoardPlay.screen();
        assertTrue(BoardPlay.count(rgb, PLAIN, 0, 188) > 5000);
        assertTrue("side 0", BoardPlay.count(rgb, BLUE, 0, 188) > 100);
        assertTrue("bottom bar", BoardPlay.count(rgb, BAR, 188, 208) > 1000);
        assertArrayEquals(new int[] {3, 6}, BoardPlay.cursor());
        String start = view();
        move(-1, 3, 5);
        move(-1, 3, 4);
        move(-1, 3, 3);
        assertEquals("the cursor moves inside the view", start, view());
        // The step right after three steps up is the one that reaches the view's edge and
        // recentres it.
        move(-4, 4, 3);
        assertViewOnCursor();
        assertTrue("side 1", BoardPlay.count(BoardPlay.screen(), RED, 0, 188) > 100);
        move(-2, 4, 4);
        move(-2, 4, 5);
        move(-2, 4, 6);
        assertViewOnCursor();
        // Own infantry on plain: strength, attack, defence, terrain bonus 0.
        assertArrayEquals(new int[] {20, 5, 4, 0}, (int[]) Host.get("cursorUnitStats"));
        int plainBar = BoardPlay.count(BoardPlay.screen(), ICON, 188, 208);
        // The archer on the forest tile (2, 4) shows the forest's +2 and its icon.
        BoardPlay.openGameMenu();
        // The archer is moved while menu 27 is open and the game thread idles, so the move does
        // not race a board update.
        Host.call("placeSprite", BoardPlay.at(3, 7), 2, 4);
        BoardPlay.resume();
        move(-3, 3, 6);
        move(-3, 2, 6);
        move(-1, 2, 5);
        move(-1, 2, 4);
        // The archer's own values are 18, 4 and 3. The forest adds the 2 shown as the terrain
        // bonus.
        assertArrayEquals(new int[] {18, 4, 3, 2}, (int[]) Host.get("cursorUnitStats"));
        assertTrue(BoardPlay.count(BoardPlay.screen(), ICON, 188, 208) > plainBar);
        move(-3, 1, 4);
        assertNull("empty tile", Host.get("cursorUnitStats"));
    }

    /** Job 6: key 3 visits the units that have not acted, key 1 the own buildings, * hides and shows the labels. */
    @Test
    public void b_nextUnitNextBuildingLabels() throws Exception {
        // From the empty tile (1, 4): the archer on (2, 4), then the infantry on (4, 6).
        move(51, 2, 4);
        move(51, 4, 6);
        // The infantry is done (wheel entry 3); key 3 now keeps to the archer.
        BoardPlay.keys(-5, -4, -4, -4);
        assertEquals(3, Host.get("wheelSelection"));
        BoardPlay.keys(-5);
        assertEquals(0, BoardPlay.cursorMode());
        move(51, 2, 4);
        // With only the archer left, key 3 leaves the cursor where it is, so tap() avoids the
        // retries of keys().
        BoardPlay.tap(51);
        assertArrayEquals(new int[] {2, 4}, BoardPlay.cursor());
        move(49, 3, 6);
        move(49, 5, 7);
        move(49, 3, 6);
        assertViewOnCursor();
        // White pixels are the labels; * turns them off, then back on.
        assertTrue(BoardPlay.count(BoardPlay.screen(), WHITE, 0, 188) > 20);
        BoardPlay.keys(42);
        assertEquals(0, BoardPlay.count(BoardPlay.screen(), WHITE, 0, 188));
        BoardPlay.keys(42);
        assertTrue(BoardPlay.count(BoardPlay.screen(), WHITE, 0, 188) > 20);
    }
}
