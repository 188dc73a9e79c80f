/*
 * Plays one real game against the computer, started from the main menu, and checks the computer's
 * turns. After the first end of turn the computer must have recruited and captured; after the
 * second it must have researched, each time handing the turn back. endTurnAndWait polls the game:
 * it closes panels and presses # while the human is idle in an earlier round. It fails on a 90 s
 * timeout or if the game thread has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 5: after the human ends the turn, the computer plays its side and hands the turn back. */
public class ComputerTurnTest {
    /**
     * Ends the human turn with # (again if the key was lost) and closes panels until the human's
     * next round has started.
     */
    static void endTurnAndWait(int round) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        // Time of the last #; a new # is sent only after 2 s without the round moving on, so a key
        // lost by the game is pressed again.
        long pressed = 0;
        while (!(FlowKeys.i("roundCount") == round && FlowKeys.humanIdle())) {
            assertTrue("the computer's turn never ended", System.currentTimeMillis() < end);
            assertTrue("the game thread died", ((Thread) Host.get("GameMidlet.gameThread")).isAlive());
            if (FlowKeys.i("appState") == 12) {
                FlowKeys.closePanel();
            } else if (FlowKeys.humanIdle() && FlowKeys.i("roundCount") < round
                    && System.currentTimeMillis() - pressed > 2000) {
                FlowKeys.key(35);
                pressed = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void computerRecruitsCapturesResearchesAndHandsBack() throws Exception {
        FlowKeys.boot();
        FlowKeys.pick(0);
        Thread.sleep(300);
        FlowKeys.pick(0);
        FlowKeys.waitGame();
        int[][] stats = (int[][]) Host.get("playerStats");
        // At the start player 1 has no units and two buildings; the count with true is compared
        // later to show captures.
        assertEquals(0, FlowKeys.count(1, false));
        assertEquals(2, FlowKeys.count(1, true));
        int gold = stats[0][3];

        endTurnAndWait(2);
        stats = (int[][]) Host.get("playerStats");
        assertEquals("the human plays again", 0, FlowKeys.i("activePlayer"));
        // Gold after round 2 must be the old gold plus stats[0][7], the income.
        assertEquals("with the next round's income", gold + stats[0][7], stats[0][3]);
        assertEquals("the computer's pipeline is idle", 7, FlowKeys.i("aiStage"));
        assertTrue("it recruited", stats[1][15] > 0 && FlowKeys.count(1, false) > 0);
        assertTrue("it captured", stats[1][18] > 0 && FlowKeys.count(1, true) > 2);
        short[][][] grid = (short[][][]) Host.get("tileGrid");
        short[][][] table = (short[][][]) Host.get("actorTable");
        boolean[] used = (boolean[]) Host.get("actorUsed");
        // Every player-1 unit (kind 4, type above 2) must stand on its own tile: grid[y][x][5] at
        // its position holds id k + 1.
        for (int k = 0; k < table.length; k++) {
            if (used[k] && table[k][0][1] == 4 && table[k][0][8] == 1 && table[k][0][9] > 2) {
                assertEquals("its unit stands on the board", k + 1, grid[table[k][1][2]][table[k][1][1]][5]);
            }
        }

        endTurnAndWait(3);
        stats = (int[][]) Host.get("playerStats");
        assertTrue("it researched with the next income", stats[1][21] > 0);
        Host.stop();
    }
}
