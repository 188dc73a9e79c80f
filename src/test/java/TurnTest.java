import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: a player's turn in campaign mission 1 (infantry at 4,6, archer at 3,7), then two players. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {
    /**
     * All tests share this one mission and run by name (NAME_ASCENDING), each on the board the one
     * before left. So bb_ runs after b_ and before c_, and later tests use the infantry that
     * c_capture moved to (2, 8).
     */
    @BeforeClass
    public static void startMission() throws Exception {
        BoardPlay.startMission1();
    }

    @AfterClass
    public static void stop() throws Exception {
        Host.stop();
    }

    private static void to(int x, int y) throws Exception {
        // There are at most 20 presses per axis, so a cursor that stops short fails the assert
        // below instead of looping forever.
        for (int i = 0; i < 20 && BoardPlay.cursor()[0] != x; i++) {
            BoardPlay.keys(BoardPlay.cursor()[0] < x ? -4 : -3);
        }
        for (int i = 0; i < 20 && BoardPlay.cursor()[1] != y; i++) {
            BoardPlay.keys(BoardPlay.cursor()[1] < y ? -2 : -1);
        }
        assertArrayEquals(new int[] {x, y}, BoardPlay.cursor());
    }

    /** Turns the open wheel to entry n with the right key. */
    private static void wheelTo(int n) throws Exception {
        // Turning wraps: a_wheel goes from 1 to 5 with two presses of -3. So with six entries, six
        // presses of -4 reach any one.
        for (int i = 0; i < 6 && (Integer) Host.get("wheelSelection") != n; i++) {
            BoardPlay.keys(-4);
        }
        assertEquals(n, Host.get("wheelSelection"));
    }

    /** The tiles a unit stands on until the game is back in its input mode. */
    private static String walk(short[][] unit) throws Exception {
        String steps = "";
        String last = "";
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // The mode is read before the position, so the tile the unit stands on when the game
            // goes idle is still recorded.
            boolean idle = (Integer) Host.get("currentMode") == 0;
            String step = unit[1][1] + "," + unit[1][2];
            // A tile is added only when it differs from the last sample, so a tile visited again
            // later appears again. A tile held for less than the 2 ms sleep can be missed.
            steps += step.equals(last) ? "" : " " + step;
            last = step;
            if (idle) {
                return steps.trim();
            }
            // Fails once the walk takes more than 5 s.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    /** Job 1: Fire on an own unit opens the wheel, left and right turn it, Back closes it. */
    @Test
    public void a_wheel() throws Exception {
        to(4, 6);
        // The open wheel must raise this count of 0xF0D030 pixels by more than 100.
        int closed = BoardPlay.count(BoardPlay.screen(), 0xF0D030, 0, 188);
        BoardPlay.keys(-5);
        assertEquals("move, attack, capture, done, back, end turn", 6, Host.get("wheelOptionCount"));
        assertEquals(0, Host.get("wheelSelection"));
        assertTrue(BoardPlay.count(BoardPlay.screen(), 0xF0D030, 0, 188) > closed + 100);
        BoardPlay.keys(-4);
        assertEquals(1, Host.get("wheelSelection"));
        // From entry 1, two turns back wrap round to 5.
        BoardPlay.keys(-3, -3);
        assertEquals(5, Host.get("wheelSelection"));
        BoardPlay.keys(-7);
        assertFalse("closed", (Boolean) Host.get("isWheelOpen"));
    }

    /** Job 2: the reachable tiles are marked, Fire walks the unit tile by tile, Undo puts it back. */
    @Test
    public void b_moveAndUndo() throws Exception {
        short[][] infantry = BoardPlay.at(4, 6);
        // The first Fire opens the wheel, and the second picks entry 0, move.
        BoardPlay.keys(-5, -5);
        // Four steps around the capital (3, 6), the archer (3, 7), the barracks (5, 7) and the farms.
        assertEquals("..........\n..........\n..........\n...*......\n..**..*...\n"
                + ".****.**..\n..*.*****.\n....*.**..\n..*****...\n...***....\n", BoardPlay.marks());
        to(4, 8);
        BoardPlay.keys(-5);
        assertEquals("4,6 4,7 4,8", walk(infantry));
        assertEquals("the wheel is back, with Undo", 1, BoardPlay.cursorMode());
        // The first Back undoes the walk, and the second closes the wheel.
        BoardPlay.keys(-7);
        assertEquals("0:3 -", BoardPlay.who(4, 6) + " " + BoardPlay.who(4, 8));
        assertArrayEquals(new int[] {4, 6}, BoardPlay.cursor());
        BoardPlay.keys(-7);
        assertEquals(0, BoardPlay.cursorMode());
    }

    /** Job 4: the infantry walks to (2, 8) and captures the neutral barracks (1, 8), which turns to side 0. */
    @Test
    public void c_capture() throws Exception {
        to(4, 6);
        short[][] infantry = BoardPlay.at(4, 6);
        BoardPlay.keys(-5, -5);
        to(2, 8);
        BoardPlay.keys(-5);
        assertEquals("4,6 4,7 4,8 3,8 2,8", walk(infantry));
        wheelTo(2);
        BoardPlay.keys(-5);
        assertEquals(4, BoardPlay.cursorMode());
        // tileGrid is indexed [y][x], so this is tile (1, 8), and bit 8 of its field 3 is the
        // in-reach mark.
        assertEquals("the neutral barracks is in reach", 8, ((short[][][]) Host.get("tileGrid"))[8][1][3] & 8);
        BoardPlay.keys(-3, -5);
        BoardPlay.waitBoard();
        assertEquals("0:0", BoardPlay.who(1, 8));
        assertEquals(30, BoardPlay.at(1, 8)[0][12]);
        assertEquals("neutral captures, barracks", "1 2", BoardPlay.stats()[0][19] + " " + BoardPlay.stats()[0][23]);
        assertEquals("one recruit more per turn", 3, Host.get("recruitLimit"));
    }

    /** Job 3: the archer shoots the infantry on the forest; the hit is computeDamage's, shown, and kills it. */
    @Test
    public void d_attackAndDeath() throws Exception {
        BoardPlay.openGameMenu();
        short[][] archer = BoardPlay.at(3, 7);
        short[][] enemy = BoardPlay.at(5, 3);
        Host.call("placeSprite", archer, 2, 6);
        Host.call("placeSprite", enemy, 2, 4);
        archer[0][15] = 100;
        // Strength 6 equals the expected damage of 6, so the one hit leaves exactly 0.
        enemy[0][12] = 6;
        BoardPlay.resume();
        to(2, 6);
        BoardPlay.keys(-5);
        wheelTo(1);
        BoardPlay.keys(-5);
        to(2, 4);
        BoardPlay.keys(-5);
        // 10 * attack 4 / (defence 4 + forest 2) = 6, at a sure hit, archer against infantry 100 %.
        assertEquals(6, Host.get("damageAmount"));
        Host.waitFor(() -> (enemy[1][11] & 64) != 0, 3000);
        assertEquals("strength at zero", 0, enemy[0][12]);
        BoardPlay.waitBoard();
        assertEquals("-", BoardPlay.who(2, 4));
        assertNull("freed", Host.call("getSprite", (int) enemy[0][0]));
        assertEquals("kills, losses", "1 1", BoardPlay.stats()[0][16] + " " + BoardPlay.stats()[1][17]);
    }

    /** Job 10: Fire on a tile out of reach, and on a recruit the player cannot pay, do nothing. */
    @Test
    public void bb_harmlessMistakes() throws Exception {
        to(4, 6);
        BoardPlay.keys(-5, -5);
        to(9, 6);
        BoardPlay.tap(-5);
        assertEquals(2, BoardPlay.cursorMode());
        assertEquals("0:3", BoardPlay.who(4, 6));
        BoardPlay.keys(-7, -7);
        assertEquals(0, BoardPlay.cursorMode());
        to(5, 7);
        BoardPlay.keys(-5, -5);
        assertEquals(24, BoardPlay.menu());
        BoardPlay.keys(-4);
        assertEquals("an archer costs 4 of 3", false, Host.get("leftSoftKeyEnabled"));
        BoardPlay.tap(-5);
        assertEquals("still menu 24, money 3", "24 3", BoardPlay.menu() + " " + BoardPlay.stats()[0][3]);
        BoardPlay.keys(-7, -7);
        BoardPlay.waitBoard();
    }

    /** Job 5: the barracks' menu 23 recruits an archer onto a free marked tile beside it, paid for. */
    @Test
    public void e_recruit() throws Exception {
        BoardPlay.openGameMenu();
        // Set to exactly the archer's cost of 4, so 0 is left after the recruit.
        // bb_harmlessMistakes showed that 3 is too little.
        BoardPlay.stats()[0][3] = 4;
        BoardPlay.resume();
        to(5, 7);
        BoardPlay.keys(-5);
        assertEquals(23, BoardPlay.menu());
        BoardPlay.keys(-5, -4);
        assertEquals(24, BoardPlay.menu());
        assertTrue("an archer costs 4 of 4", (Boolean) Host.get("leftSoftKeyEnabled"));
        BoardPlay.keys(-5);
        // In the marks below, each row is 10 tiles plus a newline, so substring(55) keeps rows 5
        // to 9.
        assertEquals(5, BoardPlay.cursorMode());
        // Free tiles up to two steps from the barracks (5, 7); the farm (5, 5) is taken.
        assertEquals("..........\n....***...\n...**.**..\n....***...\n.....*....\n", BoardPlay.marks().substring(55));
        BoardPlay.keys(-7);
        short[] chooser = ((short[][]) Host.get("menuItems"))[(Integer) Host.get("menuItemIndex")];
        assertEquals("Back returns to the chooser on the archer", "24 1", BoardPlay.menu() + " " + chooser[1]);
        // Fire picks the archer again, -3 moves one tile left to (4, 7), and Fire places it there.
        BoardPlay.keys(-5, -3, -5);
        BoardPlay.closePanels();
        assertEquals("0:4", BoardPlay.who(4, 7));
        assertEquals("money, recruits", "0 1", BoardPlay.stats()[0][3] + " " + Host.get("recruitsThisTurn"));
        // Entry 3 is done, in a_wheel's order: move, attack, capture, done, back, end turn.
        wheelTo(3);
        BoardPlay.keys(-5);
        assertEquals(0, BoardPlay.cursorMode());
    }

    /** Buys the shown template of research menu 19, 20 or 21, reached from the capital's menu 18. */
    private static void buy(int carouselSteps, int menu) throws Exception {
        BoardPlay.openGameMenu();
        // f_research buys three times in one turn, so the count is zeroed before each purchase.
        Host.set("researchThisTurn", 0);
        BoardPlay.resume();
        to(3, 6);
        BoardPlay.keys(-5);
        assertEquals(18, BoardPlay.menu());
        for (int i = 0; i < carouselSteps; i++) {
            BoardPlay.keys(-4);
        }
        BoardPlay.keys(-5);
        assertEquals(menu, BoardPlay.menu());
        assertTrue((Boolean) Host.get("leftSoftKeyEnabled"));
        BoardPlay.keys(-5);
        BoardPlay.waitBoard();
    }

    /** Job 6: research buys income, then the infantry upgrade, then the next age with its sprite bank. */
    @Test
    public void f_research() throws Exception {
        BoardPlay.openGameMenu();
        BoardPlay.stats()[0][3] = 40;
        BoardPlay.resume();
        // Three carousel steps lead to menu 19. The buy costs 4 of the 40 and raises income to 5.
        buy(3, 19);
        assertEquals("income, money", "5 36", BoardPlay.stats()[0][7] + " " + BoardPlay.stats()[0][3]);
        buy(1, 20);
        short[] infantry = ((short[][][][]) Host.get("unitTypeStats"))[0][0][3];
        assertEquals("[24, 6, 5]", "[" + infantry[0] + ", " + infantry[1] + ", " + infantry[2] + "]");
        assertEquals("the infantry's strength, attack", "24 6", BoardPlay.at(2, 8)[0][12] + " " + BoardPlay.at(2, 8)[0][13]);
        // The three buys together cost 17 of the 40, leaving 23.
        buy(2, 21);
        int[] s = BoardPlay.stats()[0];
        assertEquals("money, age, income", "23 1 6 2", s[3] + " " + s[2] + " " + s[7] + " " + s[8]);
        short[][][][] banks = (short[][][][]) Host.get("spriteSequences");
        assertTrue("/s3 loaded", banks[54] != null);
        assertNull("/s2 unloaded", banks[49]);
        assertEquals("the capital of age 1", 54, BoardPlay.at(3, 6)[1][0]);
        assertEquals(45, BoardPlay.at(3, 6)[0][12]);
        assertEquals("the infantry of age 1", 59, BoardPlay.at(2, 8)[1][0]);
    }

    private static String row(int i) {
        int[][] d = (int[][]) Host.get("resourceRows");
        return d[i][0] + "/" + d[i][1];
    }

    /** Job 7: the treasury (type 7) and the statistics (type 9) of the capital's menu 18. */
    @Test
    public void g_treasuryAndStatistics() throws Exception {
        to(3, 6);
        BoardPlay.keys(-5, -5);
        assertEquals(22, BoardPlay.menu());
        // Resources and income of age 1 plus the bought +2; one capital, no farm: 100 %.
        assertEquals("23/6", row(0));
        assertEquals("0/2", row(1));
        assertArrayEquals(new int[] {1, 0, 2}, (int[]) Host.get("statValues"));
        // Back returns to menu 18, then four turns of the carousel reach the statistics.
        BoardPlay.keys(-7, -4, -4, -4, -4, -5);
        assertEquals(25, BoardPlay.menu());
        // The limit of 3 comes from c_capture, and e_recruit used one.
        assertEquals("recruits left of the turn's 3", "2/3", row(0));
        // These are the infantry and archer the mission starts with, plus e_recruit's archer.
        assertEquals("units of the 15 allowed", "3/15", row(1));
        BoardPlay.keys(-7, -7);
        BoardPlay.waitBoard();
    }

    /** Job 9: Back with nothing selected opens the in-game menu 27; its "resume" returns to the board. */
    @Test
    public void h_inGameMenu() throws Exception {
        int[] cursor = BoardPlay.cursor();
        BoardPlay.openGameMenu();
        // Entry 0 resumes, and the cursor must be where it was.
        BoardPlay.pick(0);
        assertEquals(4, BoardPlay.state());
        assertArrayEquals(cursor, BoardPlay.cursor());
    }

    /** Job 8: # ends the turn; the computer plays and player 0 gets its income and the "player 1" panel 208. */
    @Test
    public void j_endTurn() throws Exception {
        int money = BoardPlay.stats()[0][3];
        // 35 is the # key.
        BoardPlay.keys(35);
        assertEquals(1, Host.get("activePlayer"));
        List<Object> panels = new ArrayList<>();
        // Polls up to 600 times, 50 ms apart (about 30 s), until both panels are seen, closing
        // each with Fire.
        for (int i = 0; i < 600 && panels.size() < 2; i++) {
            if (BoardPlay.state() == 12) {
                panels.add(Host.get("panelTextId"));
                BoardPlay.keys(-5);
            }
            Thread.sleep(50);
        }
        assertEquals("the computer's turn, then player 1's", "[210, 208]", panels.toString());
        BoardPlay.waitBoard();
        // 6 is the income reached in f_research.
        assertEquals(money + 6, BoardPlay.stats()[0][3]);
    }

    /** Job 8 in a two-player game: both sides recruit by hand; the wheel and # hand the turn over. */
    @Test
    public void k_twoPlayers() throws Exception {
        // Leaves the mission and starts a new game with two players.
        BoardPlay.quit();
        BoardPlay.pick(1);
        BoardPlay.pick(0);
        BoardPlay.waitBoard();
        to(5, 7);
        // Without -4, the chooser's first type is taken, which who shows as type 3. -3 places it
        // left of the barracks.
        BoardPlay.keys(-5, -5, -5, -3, -5);
        assertEquals("0:3", BoardPlay.who(4, 7));
        wheelTo(5);
        BoardPlay.keys(-5);
        assertEquals(1, Host.get("activePlayer"));
        assertEquals("player 2's panel", 209, Host.get("panelTextId"));
        BoardPlay.keys(-5);
        // Keys are pressed only once the board is back and no delay is pending.
        Host.waitFor(() -> BoardPlay.state() == 4 && (Long) Host.get("delayTicks") == 0L, 3000);
        assertEquals("income of player 2", 3, BoardPlay.stats()[1][3]);
        to(4, 2);
        // -2 raises the cursor's y by one, so the recruit lands at (4, 3).
        BoardPlay.keys(-5, -5, -5, -2, -5);
        assertEquals("1:3", BoardPlay.who(4, 3));
        // The recruit cost all 3.
        assertEquals(0, BoardPlay.stats()[1][3]);
        wheelTo(3);
        // Fire picks done, then # ends the turn.
        BoardPlay.keys(-5, 35);
        assertEquals(0, Host.get("activePlayer"));
        assertEquals(208, Host.get("panelTextId"));
        BoardPlay.waitBoard();
        assertEquals(3, BoardPlay.stats()[0][3]);
    }
}
