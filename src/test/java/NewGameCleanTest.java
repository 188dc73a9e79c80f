/*
 * Plays on until the computer owns a unit, quits through Back, menu 27 and its entry 6 to main
 * menu 0, then starts a new game against the computer and expects no units, two buildings each
 * side and four neutral ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 6, job 4: a game left from the in-game menu leaves nothing behind for the next one. */
public class NewGameCleanTest {
    /**
     * Also used by FlowKeys.pausedGameVsComputer; expects the main menu and returns once the human
     * is idle.
     */
    static void startVsComputer() throws Exception {
        FlowKeys.pick(0);
        Host.waitFor(() -> FlowKeys.i("currentMenu") == 1, 5000);
        Thread.sleep(200);
        FlowKeys.pick(0);
        FlowKeys.waitGame();
        Host.waitFor(FlowKeys::humanIdle, 10000);
    }

    @Test
    public void quitThenNewGameHasOnlyTheMapsBuildings() throws Exception {
        FlowKeys.boot();
        startVsComputer();
        ComputerTurnTest.endTurnAndWait(2);
        assertTrue("the computer recruited", FlowKeys.count(1, false) > 0);

        FlowKeys.press(-7, 27);
        FlowKeys.pick(6);
        Host.waitFor(() -> FlowKeys.i("appState") == 2 && FlowKeys.i("currentMenu") == 0, 5000);
        Thread.sleep(200);
        startVsComputer();
        assertEquals("no units", 0, FlowKeys.count(99, false));
        assertEquals(2, FlowKeys.count(0, true));
        assertEquals(2, FlowKeys.count(1, true));
        assertEquals(4, FlowKeys.count(-1, true));
        Host.stop();
    }
}
