/*
 * Follows the midlet from its start command through splash states and loading to the language
 * menu, then checks how the menus respond to keys, how help and about text scroll, the music
 * switch, the settings written on exit, and the text-wrapping and cursor rules the menus use.
 * Fields are read and set and methods are called through Host, and keys are sent with MenuSteps,
 * which waits until a given condition holds. Drawing is checked on a 176x208 image: pixels() reads
 * it row by row and count() counts pixels of one colour in a range of rows. rows() draws wrapped
 * text and finds the top of each line from glyph pixels, checking the result against countLines so
 * that drawing and counting break text alike.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue 3: from the start command to the menus, and the rules the menus rest on. */
public class StartMenusTest {
    /**
     * Colours are compared with the alpha byte masked off, as count() does.
     */
    private static final int GLYPH = 0x101010; // the colour of /f.png
    private static final int ICON = 0xe0c830;  // the colour of /s0.png

    @Before
    public void freshPhone() {
        Host.clearSaves();
        MenuSteps.forgetSettings();
    }

    @After
    public void stop() throws Exception {
        if (Host.midlet() instanceof GameMidlet) {
            Host.stop();
        }
    }

    @Test
    public void startShowsTheSplashesAndTheLoadingBarThenTheLanguageMenu() throws Exception {
        // Host.start is used instead of MenuSteps.start so that the splash and loading states can
        // be seen while they last.
        Host.start();
        List<Integer> states = new ArrayList<>();
        boolean[] bar = new boolean[1];
        Host.waitFor(() -> {
            int s = MenuSteps.state();
            // A state is added only when it differs from the last one recorded, so the list holds
            // the sequence of distinct states.
            if (states.isEmpty() || states.get(states.size() - 1) != s) {
                states.add(s);
            }
            // The bar counts as filled if progressStep was above 0 at any poll.
            bar[0] |= MenuSteps.intField("progressStep") > 0;
            return s == 2;
        }, 20000);
        assertEquals(java.util.Arrays.asList(7, 6, 14), states.subList(0, 3));
        assertTrue("the loading bar filled while the data loaded", bar[0]);
        // After loading, progressStep is back at -1.
        assertEquals(-1, MenuSteps.intField("progressStep"));
        assertEquals(35, MenuSteps.menu());
        int[] px = pixels(MenuSteps.screen(null));
        assertTrue("menu texts are drawn", count(px, 0, 208, GLYPH) > 0);
        // Row 197, column 5 is index 197 * 176 + 5 = 34677 in the row-major pixel array.
        assertEquals("the select soft key", ICON, px[197 * 176 + 5] & 0xffffff);
    }

    @Test
    public void theLanguageChosenOnTheFirstStartIsRememberedByTheNextStart() throws Exception {
        MenuSteps.start();
        assertEquals(35, MenuSteps.menu());
        Object text = Host.get("textEntries");
        // Choosing entry 0 of the language menu loads that language's texts again, so textEntries
        // must be a new object.
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.menu() == 34);
        assertEquals(0, MenuSteps.intField("languageIndex"));
        assertNotSame("/t0 is read again", text, Host.get("textEntries"));
        Host.stop();
        MenuSteps.forgetSettings();
        MenuSteps.start();
        // Even after forgetSettings, the second start opens menu 34 with language 0, so the choice
        // outlived the stop.
        assertEquals(34, MenuSteps.menu());
        assertEquals(0, MenuSteps.intField("languageIndex"));
    }

    @Test
    public void keysMoveOverTheMenusRunTheEntriesAndGoBack() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu();
        // Moving the cursor up from entry 0 wraps to entry 6, the last of the main menu, and
        // moving it down wraps back to 0.
        MenuSteps.press(MenuSteps.UP, () -> MenuSteps.entry() == 6);
        MenuSteps.press(MenuSteps.DOWN, () -> MenuSteps.entry() == 0);
        // RIGHT and Back leave the main menu and its cursor unchanged.
        MenuSteps.press(MenuSteps.RIGHT, () -> true);
        MenuSteps.press(MenuSteps.BACK, () -> true);
        assertEquals("no Back from the main menu", 0, MenuSteps.menu());
        assertEquals(0, MenuSteps.entry());
        MenuSteps.open(5, 13);
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.menu() == 0);
        // Back returns to the main menu with the cursor on the entry that opened menu 13.
        assertEquals(5, MenuSteps.entry());
        MenuSteps.open(5, 13);
        MenuSteps.open(0, 14);
        // Menu 14 has parent -1, so Back returns to the menu shown before it, here 13.
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.menu() == 13);

        // A building's menu in a game: a carousel after a header that the cursor skips.
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.menu() == 0);
        MenuSteps.newGameVsComputer();
        int x = MenuSteps.intField("boardCursorX");
        // Key code 49 is checked only by its effect: it moves the board cursor along x.
        MenuSteps.press(49, () -> MenuSteps.intField("boardCursorX") != x);
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.state() == 2 && MenuSteps.menu() == 23);
        assertEquals(3, MenuSteps.item()[0]);
        assertEquals(0, MenuSteps.intField("carouselIndex"));
        // LEFT from carousel index 0 wraps to 5, so the carousel has six positions.
        MenuSteps.press(MenuSteps.LEFT, () -> MenuSteps.intField("carouselIndex") == 5);
        MenuSteps.press(MenuSteps.RIGHT, () -> MenuSteps.intField("carouselIndex") == 0);
        MenuSteps.press(MenuSteps.RIGHT, () -> MenuSteps.intField("carouselIndex") == 1);
        // UP cannot move the cursor onto the header above the carousel, so it stays on the same
        // item.
        MenuSteps.press(MenuSteps.UP, () -> true);
        assertEquals(3, MenuSteps.item()[0]);
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.menu() == 22);
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.menu() == 23);
        // Opening menu 22 and going back keeps the carousel position.
        assertEquals(1, MenuSteps.intField("carouselIndex"));
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.state() == 4);
    }

    @Test
    public void helpTextAndKeyListScroll() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu();
        MenuSteps.open(5, 13);
        MenuSteps.open(0, 14);
        assertEquals(2, MenuSteps.item()[0]);
        // countLines gives the number of wrapped lines of text 57 at width 150.
        int lines = (Integer) Host.call("countLines", 57, 150);
        // 115 / 10 gives 11 visible lines, so maxScroll is the line count minus 11; with 20 lines
        // it would be 9.
        int last = lines - 115 / 10; // a line is the font height 8 plus 2
        assertEquals(last, MenuSteps.intField("maxScroll"));
        assertTrue(last > 1);
        MenuSteps.press(MenuSteps.DOWN, () -> MenuSteps.intField("listScrollY") == 1);
        // This presses DOWN more times than needed, to check that scrolling stops at the last
        // line.
        for (int i = 1; i < last + 2; i++) {
            MenuSteps.press(MenuSteps.DOWN, () -> true);
        }
        assertEquals("stops at the last line", last, MenuSteps.intField("listScrollY"));
        MenuSteps.screen(null);
        // After a redraw at the end, only the up marker is set.
        assertTrue(Host.get("canScrollUp") == Boolean.TRUE && Host.get("canScrollDown") == Boolean.FALSE);
        MenuSteps.press(MenuSteps.UP, () -> MenuSteps.intField("listScrollY") == last - 1);
        MenuSteps.press(MenuSteps.BACK, () -> MenuSteps.menu() == 13);

        MenuSteps.open(1, 15);
        assertEquals(11, MenuSteps.item()[0]);
        int end = MenuSteps.intField("maxScroll");
        assertTrue(end > 0);
        int[] top = pixels(MenuSteps.screen(null));
        // In the key list, one DOWN scrolls by 10 pixels rather than one line.
        MenuSteps.press(MenuSteps.DOWN, () -> MenuSteps.intField("listScrollY") == 10);
        int[] scrolled = pixels(MenuSteps.screen(null));
        // Rows 81 to 185 at the top hold as many glyph pixels as rows 71 to 175 after the scroll,
        // so the same content moved up by 10 pixels.
        assertEquals("the list moves up by 10 pixels", count(top, 81, 186, GLYPH), count(scrolled, 71, 176, GLYPH));
        // Each press waits for its own step before the next one, until the end is reached.
        while (MenuSteps.intField("listScrollY") < end) {
            int before = MenuSteps.intField("listScrollY");
            MenuSteps.press(MenuSteps.DOWN, () -> MenuSteps.intField("listScrollY") > before);
        }
        // One more DOWN at the end must not scroll past maxScroll.
        MenuSteps.press(MenuSteps.DOWN, () -> true);
        assertEquals(end, MenuSteps.intField("listScrollY"));
    }

    @Test
    public void aboutScrollsToTheVersionFromTheDescriptor() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu();
        MenuSteps.open(5, 13);
        MenuSteps.open(2, 16);
        assertEquals(12, MenuSteps.item()[0]);
        int end = MenuSteps.intField("maxScroll");
        // The about text must scroll by more than one 18-pixel step.
        assertTrue(end > 18);
        // The version's colour 0x330000 is absent from the first screen, so the version is below
        // the visible area.
        assertEquals(0, count(pixels(MenuSteps.screen(null)), 0, 208, 0x330000));
        List<String> texts = new ArrayList<>();
        int[] y = new int[1];
        Image image = Image.createImage(176, 208);
        Graphics real = image.getGraphics();
        // The spy records each drawString text and its y and forwards drawing to the real image.
        // Only the methods overridden here forward; the screen code is expected to use only these.
        Graphics spy = new Graphics() {
            public void drawString(String s, int x, int yy, int anchor) {
                texts.add(s);
                y[0] = yy;
                real.drawString(s, x, yy, anchor);
            }
            public void setClip(int x, int yy, int w, int h) { real.setClip(x, yy, w, h); }
            public void clipRect(int x, int yy, int w, int h) { real.clipRect(x, yy, w, h); }
            public int getClipX() { return real.getClipX(); }
            public int getClipY() { return real.getClipY(); }
            public int getClipWidth() { return real.getClipWidth(); }
            public int getClipHeight() { return real.getClipHeight(); }
            public void setColor(int c) { real.setColor(c); }
            public void drawImage(Image i, int x, int yy, int a) { real.drawImage(i, x, yy, a); }
            public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int yy, int a) {
                real.drawRegion(i, sx, sy, w, h, t, x, yy, a);
            }
        };
        MenuSteps.screen(spy);
        // The expected text is "V" followed by the midlet.version system property, or "V1.0.0"
        // when it is unset.
        String version = "V" + System.getProperty("midlet.version", "1.0.0");
        // The version is the only text drawn with drawString on this screen.
        assertEquals(java.util.Collections.singletonList(version), texts);
        int y0 = y[0];
        // Presses go on while i * 18 < end + 18; with end 40 that is 4 presses, more than enough
        // to reach the end.
        for (int i = 0; i * 18 < end + 18; i++) {
            MenuSteps.press(MenuSteps.DOWN, () -> true);
        }
        assertEquals(end, MenuSteps.intField("listScrollY"));
        MenuSteps.screen(spy);
        // At the end, the version is drawn exactly maxScroll pixels higher than at the start.
        assertEquals(y0 - end, y[0]);
        assertTrue("the version shows at the end", count(pixels(image), 71, 186, 0x330000) > 0);
        // UP from the end scrolls back by one 18-pixel step.
        MenuSteps.press(MenuSteps.UP, () -> MenuSteps.intField("listScrollY") == end - 18);
    }

    @Test
    public void soundGoesOnAndOffAndTheGameGoesOnWithoutASoundDevice() throws Exception {
        MenuSteps.start();
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.menu() == 34);
        MenuSteps.press(MenuSteps.FIRE, () -> MenuSteps.menu() == 0);
        Object[] players = (Object[]) Host.get("musicPlayers");
        // The player must come from the host's javax.microedition.media API and be set to loop.
        assertNotNull("/0.mid has a player of the host", players[0]);
        assertTrue(players[0].getClass().getName().startsWith("javax.microedition.media."));
        assertTrue("looped", ((boolean[]) Host.get("musicLoops"))[0]);
        assertEquals(Boolean.TRUE, Host.get("musicEnabled"));
        MenuSteps.open(5, 13);
        // In menu 13, entry 4 turns the sound off, releasing the player and setting the volume to
        // 0, and entry 3 turns it on again.
        MenuSteps.select(4);
        MenuSteps.press(MenuSteps.FIRE, () -> ((Object[]) Host.get("musicPlayers"))[0] == null);
        assertEquals(Boolean.FALSE, Host.get("musicEnabled"));
        assertEquals(0, MenuSteps.intField("musicVolume"));
        MenuSteps.select(3);
        MenuSteps.press(MenuSteps.FIRE, () -> ((Object[]) Host.get("musicPlayers"))[0] != null);
        MenuSteps.open(0, 14);
        // Going on into the help menu after the switch shows the game thread survived it.
        assertTrue(((Thread) Host.get("GameMidlet.gameThread")).isAlive());
        // A device too busy to prefetch the music: starting it gives up instead of waiting.
        players = (Object[]) Host.get("musicPlayers");
        Object real = players[0];
        // The proxy reports REALIZED and throws MediaException from prefetch, as a device that
        // cannot prefetch would.
        players[0] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (p, m, a) -> {
                    if (m.getName().equals("prefetch")) {
                        throw new MediaException("busy");
                    }
                    return m.getName().equals("getState") ? Player.REALIZED : null;
                });
        Host.set("currentMusicSlot", -1);
        // startPlayback runs on its own daemon thread and is joined for at most 3 s, so a call
        // that never returns fails the assert without hanging the run.
        Thread start = new Thread(() -> Host.call("startPlayback", 0));
        start.setDaemon(true);
        start.start();
        start.join(3000);
        // The real player is put back before the assert so that the teardown stop works with it.
        players[0] = real;
        assertFalse(start.isAlive());
    }

    @Test
    public void exitWritesTheSettingsAndEndsTheMidlet() throws Exception {
        MenuSteps.start();
        MenuSteps.toMainMenu();
        // Nothing writes record 1 before exit.
        assertNull(MenuSteps.record(1));
        MenuSteps.exit();
        assertFalse(((Thread) Host.get("GameMidlet.gameThread")).isAlive());
        // After exit the host no longer holds the GameMidlet, so the After step has nothing to
        // stop.
        assertFalse(Host.midlet() instanceof GameMidlet);
        // language 0, campaign progress 0, no saves, sound off, unit labels on
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1}, MenuSteps.record(1));
    }

    @Test
    public void lineCountAndWrappedTextBreakAlike() throws Exception {
        MenuSteps.start();
        int[][][] text = (int[][][]) Host.get("textEntries");
        int[] word = text[57][0]; // "T57": 15 pixels wide, 18 with the spacing
        int[] brk = word.clone();
        brk[0] |= Integer.MIN_VALUE; // a forced line break after the word
        int id = 70;
        // Text 70 is swapped for test words and restored at the end, since textEntries is live
        // midlet data.
        int[][] saved = text[id];
        text[id] = new int[][] {word, word, word, word, word, word, word, word};
        // Eight words take 8 * 18 = 144 pixels, which fits in width 145 but not in 144.
        assertEquals(1, lines(id, 145));
        assertEquals("a line must stay narrower than the width", 2, lines(id, 144));
        text[id] = new int[][] {word, word, word, word, word, word, word, word, word};
        // Nine words take 162 pixels, more than 150, so the ninth wraps.
        assertEquals(2, lines(id, 150));
        text[id] = new int[][] {word, brk, word, word, brk, brk, word};
        // Lines: word and brk; then word, word and brk; then brk alone; then the last word, 4 in
        // all.
        assertEquals(4, lines(id, 150));
        text[id] = new int[][] {word};
        // A single 15-pixel word fits in a width of 20.
        assertEquals(1, lines(id, 20));
        text[id] = new int[20][];
        java.util.Arrays.fill(text[id], word);
        // Four words take 72 pixels and five take 90, so at width 80 the 20 words fill 5 lines.
        assertEquals(5, lines(id, 80)); // 4 words a line
        // Height 15 allows (15 + 9) / 10 = 2 rows.
        assertEquals("rows below the height are left out", 2, rows(id, 80, 15, 0).length);
        // Starting at row 2 with height 100 leaves min(5 - 2, 10) = 3 rows, drawn at y 0, 10 and
        // 20.
        assertArrayEquals("rows above startRow are left out", new int[] {0, 10, 20}, rows(id, 80, 100, 2));
        text[id] = saved;
    }

    @Test
    public void theMenuCursorSkipsWhatCannotBeSelected() throws Exception {
        MenuSteps.start();
        MenuSteps.onEventThread(() -> {
            // Items whose first value is 0 cannot be selected; here only indices 1 and 4 can.
            Host.set("menuItems", new short[][] {{0}, {1, 0}, {0}, {0}, {3, 0}, {0}});
            // From -1 the moves go 1, 4, wrap to 1, then back to 4.
            Host.set("menuItemIndex", -1);
            int[] expected = {1, 4, 1, 4};
            int[] dirs = {1, 1, 1, -1};
            for (int i = 0; i < dirs.length; i++) {
                Host.call("moveMenuCursor", dirs[i]);
                assertEquals(expected[i], MenuSteps.intField("menuItemIndex"));
            }
            // Direction 0 leaves the cursor on a selectable item.
            Host.call("moveMenuCursor", 0);
            assertEquals(4, MenuSteps.intField("menuItemIndex"));
            Host.set("menuItems", new short[][] {{0}, {0}, {0}});
            Host.set("menuItemIndex", 1);
            Host.call("moveMenuCursor", -1);
            // With nothing selectable, one full lap returns the cursor to where it began.
            assertEquals("a lap without a selectable item stops where it began", 1,
                    MenuSteps.intField("menuItemIndex"));
            assertEquals(-1, MenuSteps.intField("selectionStart"));
            // Opening menu 35 at the end returns the midlet to a real menu after the made-up item
            // tables.
            Host.call("openMenu", 35);
        });
    }

    @Test
    public void backGoesToTheParentTheMenuBeforeOrNowhere() throws Exception {
        MenuSteps.start();
        MenuSteps.onEventThread(() -> {
            short[] parents = (short[]) Host.get("menuParents");
            assertEquals(0, parents[13]);
            assertEquals(-1, parents[14]);
            int[][] cases = {
                {0, 13, 0},   // parent 0
                {12, 14, 12}, // parent -1: the menu shown before
                {13, 14, 13},
                {13, 16, 13},
                {34, 0, 0},   // a list whose parent is itself has no Back
                {0, 34, 34},
            };
            // Each case opens c[0], then c[1], presses Back and expects menu c[2].
            for (int[] c : cases) {
                Host.call("openMenu", c[0]);
                Host.call("openMenu", c[1]);
                Host.call("menuBack");
                assertEquals("Back from " + c[1] + " after " + c[0], c[2], MenuSteps.menu());
            }
            Host.call("openMenu", 35);
        });
    }

    private static int lines(int id, int width) {
        return (Integer) Host.call("countLines", id, width);
    }

    /** The top row of each line that drawWrappedText draws at (0, 0). */
    private static int[] rows(int id, int width, int height, int startRow) throws Exception {
        Image image = Image.createImage(176, 208);
        // The text is drawn on the event thread onto a blank image at x 0, y 0.
        MenuSteps.onEventThread(() -> Host.call("drawWrappedText", image.getGraphics(), id, 0, 0, width, height,
                startRow, 20));
        int[] px = pixels(image);
        List<Integer> tops = new ArrayList<>();
        for (int y = 0; y < 208; y++) {
            // A row is the top of a line when it has glyph pixels and the row above has none, or
            // when it is row 0.
            if (count(px, y, y + 1, GLYPH) > 0 && (y == 0 || count(px, y - 1, y, GLYPH) == 0)) {
                tops.add(y);
            }
        }
        assertEquals("drawn as counted", tops.size(),
                Math.min(lines(id, width) - startRow, (height + 9) / 10));
        return tops.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int[] pixels(Image image) {
        int[] px = new int[176 * 208];
        // Reads the whole screen in row-major order with a scan length of 176.
        image.getRGB(px, 0, 176, 0, 0, 176, 208);
        return px;
    }

    /** How many pixels of rows from..to-1 have the colour. */
    private static int count(int[] px, int from, int to, int rgb) {
        int n = 0;
        // Row r covers indices r * 176 to r * 176 + 175.
        for (int i = from * 176; i < to * 176; i++) {
            if ((px[i] & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }
}
