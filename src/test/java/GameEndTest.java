/*
 * Starts a game against the computer, zeroes the computer's stats entry 24, then loops until the
 * win panel (text 219) shows, closing other panels, failing on the lose panel (220) and pressing
 * key 35 while the human is idle. Fire then opens results menu 31, whose ratings and tabs are
 * checked before Fire returns to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 6, job 1: a lost side brings the win panel, then the results menu 31; Fire goes on. */
public class GameEndTest {
    @Test
    public void winPanelThenResultsWithTabsAndRating() throws Exception {
        FlowKeys.boot();
        FlowKeys.pick(0);
        Thread.sleep(300);
        FlowKeys.pick(0);
        FlowKeys.waitGame();
        Host.waitFor(FlowKeys::humanIdle, 10000);
        // The computer's capital is gone, as after its capture.
        ((int[][]) Host.get("playerStats"))[1][24] = 0;
        long end = System.currentTimeMillis() + 60000;
        long pressed = 0;
        while (!(FlowKeys.i("appState") == 12 && FlowKeys.i("panelTextId") == 219)) {
            assertTrue("no win panel", System.currentTimeMillis() < end);
            assertNotEquals("lose panel", 220, FlowKeys.i("panelTextId"));
            if (FlowKeys.i("appState") == 12 && FlowKeys.i("panelTextId") != 219) {
                FlowKeys.closePanel();
            } else if (FlowKeys.humanIdle() && System.currentTimeMillis() - pressed > 2000) {
                FlowKeys.key(35);
                pressed = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        FlowKeys.press(-5, 31);
        int[] ratings = (int[]) Host.get("ratingIcons");
        assertTrue("rating icon of the winner", ratings[0] >= 212 && ratings[0] <= 217);
        assertEquals("one rating in a game against the computer", 132, ratings[1]);
        assertEquals(0, FlowKeys.i("tabIndex"));
        // Right (-4) and left (-3) switch between tab 0 and tab 1.
        FlowKeys.key(-4);
        assertEquals("right shows the other tab", 1, FlowKeys.i("tabIndex"));
        FlowKeys.key(-3);
        assertEquals(0, FlowKeys.i("tabIndex"));
        FlowKeys.press(-5, 0);
        Host.stop();
    }
}
