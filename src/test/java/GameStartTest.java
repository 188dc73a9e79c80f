import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4, jobs 1-4: each game mode starts from the menus on the map it loads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {
    /**
     * One boot serves the whole class: NAME_ASCENDING runs a_ to d_ in order, each starting from
     * the main menu the one before returned to.
     */
    @BeforeClass
    public static void boot() throws Exception {
        BoardPlay.boot();
    }

    @AfterClass
    public static void stop() throws Exception {
        Host.stop();
    }

    /**
     * The same five map buildings must stand after every start mode.
     */
    private static void assertBuildings() {
        assertEquals("0:1", BoardPlay.who(3, 6));
        assertEquals("0:0", BoardPlay.who(5, 7));
        assertEquals("1:1", BoardPlay.who(6, 3));
        assertEquals("1:0", BoardPlay.who(4, 2));
        assertEquals("-1:0", BoardPlay.who(1, 8));
    }

    /** Main menu -> vs computer -> third start level (action 7): mode 0 on /m0, both sides in age 2. */
    @Test
    public void a_vsComputerAtStartLevel() throws Exception {
        BoardPlay.pick(0);
        assertEquals(1, BoardPlay.menu());
        BoardPlay.pick(2);
        BoardPlay.waitBoard();
        assertEquals(0, Host.get("gameMode"));
        assertEquals(0, Host.get("currentMission"));
        int[][] stats = BoardPlay.stats();
        assertEquals(2, stats[0][2]);
        assertEquals(2, stats[1][2]);
        assertEquals("player 1 is the computer", 1, stats[1][0]);
        assertBuildings();
        assertEquals("step 1 loads no units", "-", BoardPlay.who(4, 6));
        short[][][][] sprites = (short[][][][]) Host.get("spriteSequences");
        // Slot 60 must be filled, and the building at 3,6 must use it.
        assertNotNull("age-2 bank /s4 loaded", sprites[60]);
        assertEquals(60, BoardPlay.at(3, 6)[1][0]);
        BoardPlay.quit();
    }

    /** Main menu -> two players (menu 10) -> a start level: mode 1, both sides human. */
    @Test
    public void b_twoPlayers() throws Exception {
        BoardPlay.pick(1);
        assertEquals(10, BoardPlay.menu());
        BoardPlay.pick(0);
        BoardPlay.waitBoard();
        assertEquals(1, Host.get("gameMode"));
        int[][] stats = BoardPlay.stats();
        assertEquals(0, stats[0][0]);
        assertEquals(0, stats[1][0]);
        assertEquals(0, stats[0][2]);
        assertBuildings();
        BoardPlay.quit();
    }

    /** Main menu -> campaign list (type 8) -> mission 4 -> start (action 5): /m4 with /m4s. */
    @Test
    public void c_campaignMission() throws Exception {
        // Set before the list opens, so the fourth mission can be picked.
        Host.set("unlockedMissions", 4);
        BoardPlay.pick(2);
        assertEquals(3, BoardPlay.menu());
        BoardPlay.pick(3);
        assertEquals(5, BoardPlay.menu());
        BoardPlay.pick(0);
        // The intro panel (state 12) is checked before waitBoard goes on.
        Host.waitFor(() -> BoardPlay.state() == 12, 10000);
        assertEquals("intro text of /m4s", 97, Host.get("panelTextId"));
        BoardPlay.waitBoard();
        assertEquals(2, Host.get("gameMode"));
        assertEquals(4, Host.get("currentMission"));
        assertEquals("start age of /m4s", 1, BoardPlay.stats()[0][2]);
        assertEquals("max age of /m4s", 2, Host.get("levelCap"));
        assertBuildings();
        assertEquals("0:3", BoardPlay.who(4, 6));
        assertEquals("0:5", BoardPlay.who(2, 7));
        assertEquals("1:5", BoardPlay.who(7, 2));
        BoardPlay.quit();
    }

    /** Main menu -> tutorial (menu 2) -> lessons 1-4 (actions 17-20): each starts on /m0 in mode 3. */
    @Test
    public void d_lessons() throws Exception {
        BoardPlay.pick(3);
        for (int lesson = 1; lesson <= 4; lesson++) {
            assertEquals(2, BoardPlay.menu());
            BoardPlay.pick(lesson - 1);
            // A final copy of the loop variable for the lambdas below.
            final int n = lesson;
            // Either the board runs or a lesson text is already up.
            Host.waitFor(() -> BoardPlay.state() == 4 || BoardPlay.state() == 12, 10000);
            assertEquals(3, Host.get("gameMode"));
            assertEquals(n, Host.get("lessonNumber"));
            // 10 rows, as every lesson loads /m0.
            assertEquals(10, ((short[][][]) Host.get("tileGrid")).length);
            // The first step's pieces: lesson 1 on bare terrain (step 5), the others by the buildings.
            Host.waitFor(() -> n == 1 ? BoardPlay.who(3, 7).equals("0:3") && BoardPlay.who(3, 3).equals("1:4")
                    : n == 2 ? BoardPlay.stats()[0][3] == 9
                    : n == 3 ? BoardPlay.who(2, 8).equals("0:3")
                    : BoardPlay.who(3, 8).equals("1:0"), 10000);
            assertEquals(n == 1 ? "-" : "0:1", BoardPlay.who(3, 6));
            // Back opens menu 28 (Fire closes a text); its last entry returns to the lessons.
            for (int i = 0; i < 30 && !(BoardPlay.state() == 2 && BoardPlay.menu() == 28); i++) {
                BoardPlay.keys(BoardPlay.state() == 12 ? -5 : -7);
                Thread.sleep(200);
            }
            BoardPlay.pick(4);
            Host.waitFor(() -> BoardPlay.state() == 2 && BoardPlay.menu() == 2, 5000);
        }
    }
}
