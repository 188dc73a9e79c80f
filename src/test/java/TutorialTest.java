import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** Issue 6, job 3: the four lessons play their scripts to the end; Back opens menu 28. */
public class TutorialTest {
    static short[] at(int x, int y) {
        short[][][] grid = (short[][][]) Host.get("tileGrid");
        short[][][] table = (short[][][]) Host.get("actorTable");
        // Field 5 of a tile holds the actor id plus one, and 0 means an empty tile.
        int id = grid[y][x][5];
        return id == 0 ? null : table[id - 1][0];
    }

    static boolean panel(int id) {
        return FlowKeys.i("appState") == 12 && FlowKeys.i("panelTextId") == id;
    }

    /**
     * Plays lesson n (0-3) to its end, closing its text panels, and runs check once when done
     * holds, before the lesson unloads; returns the panels seen.
     */
    static List<Integer> play(int n, BooleanSupplier done, Runnable check) throws Exception {
        FlowKeys.pick(n);
        FlowKeys.waitGame();
        List<Integer> panels = new ArrayList<>();
        // Only lesson 1 (n = 0) gets the pause below.
        boolean paused = n != 0;
        long end = System.currentTimeMillis() + 120000;
        // The lesson has ended once the app is back in state 2 on menu 2.
        while (!(FlowKeys.i("appState") == 2 && FlowKeys.i("currentMenu") == 2)) {
            assertTrue("lesson " + (n + 1) + " did not end: " + panels, System.currentTimeMillis() < end);
            // check is cleared after it runs, so it runs only once. A check that never ran fails
            // the assert after the loop.
            if (check != null && done.getAsBoolean()) {
                check.run();
                check = null;
            }
            if (FlowKeys.i("appState") == 12) {
                panels.add(FlowKeys.i("panelTextId"));
                FlowKeys.closePanel();
            } else if (!paused && FlowKeys.i("appState") == 4 && FlowKeys.i("scriptIndex") >= 4) {
                // Pauses once, from script step 4: Back opens menu 28, and Back is pressed until
                // the board returns.
                paused = true;
                FlowKeys.press(-7, 28);
                FlowKeys.pressUntil(-7, () -> FlowKeys.i("appState") == 4);
            }
            Thread.sleep(50);
        }
        assertFalse(FlowKeys.<Boolean>get("lessonActive"));
        assertTrue("checked before the end", check == null);
        Thread.sleep(200);
        return panels;
    }

    @Test
    public void lessonsPlayTheirScriptsToTheEnd() throws Exception {
        FlowKeys.boot();
        FlowKeys.pick(3);
        Host.waitFor(() -> FlowKeys.i("currentMenu") == 2, 5000);
        Thread.sleep(200);

        // Lesson 1, with a pause (Back, menu 28, Back): the infantry walks and hits the archer,
        // which steps and shoots back.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8), play(0, () -> panel(8), () -> {
            assertEquals(0, at(3, 4)[8]);
            assertTrue(at(3, 4)[12] < 20);
            assertEquals(1, at(3, 2)[8]);
            assertTrue(at(3, 2)[12] < 18);
        }));
        // Lesson 2: treasury, then a recruit placed left of the barracks.
        assertEquals(Arrays.asList(9, 10, 11, 12, 13), play(1, () -> panel(13), () -> {
            assertEquals(0, at(4, 7)[8]);
            assertEquals("the second unit type", 4, at(4, 7)[9]);
        }));
        // Lesson 3: the research menus, ending with one purchase.
        assertEquals(Arrays.asList(14, 15, 16, 17, 18, 19, 20), play(2, () -> panel(20),
                () -> assertEquals(1, ((int[][]) Host.get("playerStats"))[0][21])));
        // Lesson 4: a neutral and an enemy barracks captured, checked during its closing pause.
        assertEquals(Arrays.asList(21, 22, 23, 24, 25, 26), play(3,
                () -> FlowKeys.i("lessonStep") == 0 && FlowKeys.<Long>get("delayTicks") > 0, () -> {
            assertEquals(0, at(1, 4)[8]);
            assertEquals(0, at(3, 8)[8]);
        }));
        Host.stop();
    }
}
