/*
 * Drives the campaign through the real menus, in one test that runs start to finish. It boots,
 * checks that with no progress only the first mission is listed by title and that a later entry
 * does not open, then sets the unlock count to 4 and plays mission 4 by ending turns until result
 * menu 31 appears. It then checks the texts shown, the unlock of mission 5, and that the unlock is
 * still there after the host is stopped and booted again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Issue 6, job 2: locked missions, a mission's texts and win rule, the unlock and its record. */
public class CampaignTest {
    /**
     * Picks main menu entry 2 and waits for menu 3, the mission list; the 200 ms pause comes
     * before any caller reads listItemIds.
     */
    static void openList() throws Exception {
        FlowKeys.pick(2);
        Host.waitFor(() -> FlowKeys.i("currentMenu") == 3, 5000);
        Thread.sleep(200);
    }

    @Test
    public void roundsMissionIsWonUnlocksTheNextAndIsKept() throws Exception {
        FlowKeys.boot();
        openList();
        // With no progress only entry 0 has its own title id, 71; every later entry shows the same
        // id, 227.
        assertArrayEquals(new int[] {71, 227, 227, 227, 227, 227, 227, 227}, (int[]) Host.get("listItemIds"));
        // Key -2 moves down until the highlighted entry's value is 1, the second mission, so the
        // Fire that follows is pressed on a locked entry.
        FlowKeys.pressUntil(-2, () -> ((short[][]) Host.get("menuItems"))[FlowKeys.i("menuItemIndex")][1] == 1);
        FlowKeys.key(-5);
        Thread.sleep(500);
        assertEquals("a locked mission does not open", 3, FlowKeys.i("currentMenu"));

        // As if missions 1-3 had been won: mission 4 (won when round 3 starts) is open.
        Host.set("unlockedMissions", 4);
        // Leaves the list so that reopening it below shows entries built with unlockedMissions at
        // 4.
        FlowKeys.press(-7, 0);
        openList();
        assertArrayEquals(new int[] {71, 72, 73, 74, 227, 227, 227, 227}, (int[]) Host.get("listItemIds"));
        // Entry 3 is mission 4; its menu 5 then starts the game from entry 0.
        FlowKeys.pick(3);
        Host.waitFor(() -> FlowKeys.i("currentMenu") == 5, 5000);
        Thread.sleep(200);
        FlowKeys.pick(0);
        FlowKeys.waitGame();

        // Records every text panel's id in the order shown and closes it. At the first idle moment
        // it checks the objectives page once; at each later idle moment it ends the turn with #
        // (key 35), until menu 31 appears or 120 s pass.
        List<Integer> panels = new ArrayList<>();
        boolean briefed = false;
        long end = System.currentTimeMillis() + 120000;
        while (FlowKeys.i("currentMenu") != 31) {
            assertTrue("mission 4 did not end: " + panels, System.currentTimeMillis() < end);
            if (FlowKeys.i("appState") == 12) {
                panels.add(FlowKeys.i("panelTextId"));
                FlowKeys.closePanel();
            } else if (FlowKeys.humanIdle() && !briefed) {
                // The objectives page of the in-game menu shows this mission's intro[1].
                briefed = true;
                FlowKeys.press(-7, 27);
                FlowKeys.pick(7);
                Host.waitFor(() -> FlowKeys.i("currentMenu") == 6, 5000);
                short[] page = ((short[][]) Host.get("menuItems"))[FlowKeys.i("menuItemIndex")];
                assertEquals(10, page[0]);
                assertEquals(91, page[2]);
                // Back from the objectives page returns to menu 27, and a second Back returns to
                // the board; state 4 must be reached before # is pressed again.
                FlowKeys.press(-7, 27);
                FlowKeys.key(-7);
                Host.waitFor(() -> FlowKeys.i("appState") == 4, 5000);
            } else if (FlowKeys.humanIdle()) {
                FlowKeys.key(35);
            }
            Thread.sleep(50);
        }
        // Intro texts 97 and 91 once at the start, the turn panels, then the win panel at round 3.
        assertEquals(Arrays.asList(97, 91, 210, 208, 210, 208, 219), panels);
        assertEquals(3, FlowKeys.i("roundCount"));

        // Fire is repeated until the app leaves state 2; the next mission's first panel, text 92,
        // is allowed up to 40 s.
        FlowKeys.pressUntil(-5, () -> FlowKeys.i("appState") != 2);
        Host.waitFor(() -> FlowKeys.i("appState") == 12 && FlowKeys.i("panelTextId") == 92, 40000);
        assertEquals("mission 5 follows", 5, FlowKeys.i("currentMission"));
        assertEquals(5, FlowKeys.i("unlockedMissions"));
        Host.stop();

        // Zeroing the field before booting means the 5 checked next must have been restored by
        // boot.
        Host.set("unlockedMissions", 0);
        FlowKeys.boot();
        assertEquals("progress read back from the settings record", 5, FlowKeys.i("unlockedMissions"));
        openList();
        assertArrayEquals(new int[] {71, 72, 73, 74, 75, 227, 227, 227}, (int[]) Host.get("listItemIds"));
        Host.stop();
    }
}
