import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    private static int[][] keyCodeMap = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106},
            {6, 100}, {7, 101}, {8, 104}, {9, 105}};
    // each row lists the raw key codes that trigger the action with the row's index
    private static int[][] actionKeyCodes = {{-1, KEY_NUM2}, {-2, KEY_NUM8}, {-3, KEY_NUM4}, {-4, KEY_NUM6},
            {KEY_STAR}, {KEY_POUND}, {-6, KEY_NUM5, -5}, {-7}, {KEY_NUM3}, {KEY_NUM1}};
    private static int[][] keyCodeMap2 = {{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112},
            {KEY_STAR, 123}, {KEY_POUND, 124}, {-6, 108}, {-7, 107}, {KEY_NUM3, 115}, {KEY_NUM1, 113},
            {KEY_NUM2, 114}, {KEY_NUM8, 120}, {KEY_NUM4, 116}, {KEY_NUM6, 118}, {KEY_NUM5, 117}, {-5, 125}};
    private static byte[] frameOffsets = new byte[1];
    private static int cameraX3;
    private static int frameCounter;
    private static int bitMask;
    private static int[] bitStream;
    private static int bitStreamPos;
    private static int bitShift;
    private static Image backBuffer = null;
    private static short[][][][] animTable3;
    private static short[][][] entryTable = new short[190][][];
    private static boolean[] cacheLoaded = new boolean[190];
    private static int entryCount;
    private static int activeCount;
    private static short[][][] enemyGroups;
    public static int cursorX2;
    public static int cursorY2;
    public static byte[][] saveData;
    public static byte[][] animTable2;
    private static int menuIndex;
    private static byte[][] animationTable;
    private static int cursorCol;
    private static int animTimer;
    private static int pendingAction;
    private static int animFrame2;
    private static int animFrame3;
    private static int comboCount;
    public static short[][][] tileGrid;
    private static int animX;
    private static int animStep;
    private static int animPhase;
    private static int viewWidth = 176;
    private static int viewHeight = 208;
    private static int firstVisibleRow = 0;
    private static short[] detailRecord;
    private static int dialogTimer;
    private static int dialogState;
    private static int dialogLineIndex;
    private static int dialogLineCount;
    private static int cursorY;
    private static short[] enemyTimes;
    private static int bulletSpeed;
    private static int bulletTimer;
    private static short[][] buildingGrid;
    private static int headerValue;
    private static int menuScroll;
    private static short[] frameSequence;
    private static int battleStatus;
    private static int frameIndex;
    private static int lastSelection = -1;
    private static int chosenAction = -1;
    private static int historyIndex = -1;
    private static int bossY;
    private static boolean fired;
    private static int actionCount2;
    private static int actionSlot;
    private static boolean attackPending = false;
    private static int menuSelection = -1;
    private static int actionResult;
    private static boolean isDialogOpen;
    private static int dialogTimer2 = -5;
    private static int dialogX;
    private static int dialogY;
    private static int animFrame = -1;
    private static int buildSelectFlag = -1;
    private static int bonusCount2;
    private static int fxY;
    private static int cursorMode;
    private static int activePlayer;
    private static int playerCount;
    private static int aiMode;
    private static int aiParamA;
    private static int aiParamB;
    private static int attackerBonus;
    private static int defenderBonus;
    private static int commandSource;
    private static int bonusTimer;
    private static int[][] playerStats;
    private static boolean battleReady;
    private static int itemX;
    private static int cursorFrame;
    private static short[][] bonusTable;
    private static short[][] itemTable;
    private static short[][] mapTiles;
    private static int actionCount;
    private static short[][] itemTable2;
    private static int mapOffset;
    private static short[][] animSlots = new short[2][];
    private static int[][] animSlotState = new int[2][8];
    private static int bonusTimer2;
    private static int bonusCount;
    private static int bonusTotal;
    private static int cursorHeight;
    private static int currentMode;
    private static int inputY;
    private static int inputDelay;
    private static boolean soundOn = true;
    private static int bonusStep;
    private static int hudY;
    private static int hudWidth;
    private static int aiLevel;
    private static int aiStrength;
    private static int campaignIndex;
    private static int hudOffset;
    private static int gameMode;
    private static boolean isAnimating;
    private static long delayTicks = 0L;
    private static boolean isFinished;
    private static int gameTick;
    public static int[] actionQueue = new int[6];
    public static int commandCount;
    public static boolean aiEnabled;
    public static boolean isPlayerLooping = false;
    private static boolean isMusicOn = false;
    private static int exitCode;
    private static boolean hidden = false;
    private static int bestTurn = 0;
    private static int pauseIndex = -1;
    private static int pauseDelay = 0;
    private static int musicVolume = 100;
    private static boolean dirtyScreen;

    /**
     * Fills an animSlotState row: [0],[1] start position, [2],[3] velocity, [4],[5] end position.
     * Only [0] to [5] are written, so the phase in [6] and the timer in [7] must be set
     * separately.
     */
    private static void fillSpriteBounds(int x, int y, int dirX, int dirY, short[] rec, int[] out) {
        short type = rec[0];
        short[] bb = animTable3[type][1][0];
        short ox = bb[0];
        short ix = bb[1];
        short ow = bb[2];
        short oh = bb[3];
        int x3;
        int x4;
        // A positive direction starts the sprite before x, with its bounding box fully on the low
        // side. For example, x = 100, ox = 4 and ow = 20 give a start of 76, stored as 76 << 16 =
        // 4980736.
        if (dirX > 0) {
            x3 = x - (ox + ow);
            x4 = bonusTotal - ox;
        } else {
            x3 = x - ox;
            x4 = bonusTimer2 - (ox + ow);
        }
        int y3;
        int y4;
        if (dirY > 0) {
            y3 = y - (ix + oh);
            y4 = cursorHeight - ix;
        } else {
            y3 = y - ix;
            y4 = bonusCount - (ix + oh);
        }
        // positions are stored as 16.16 fixed point
        out[0] = x3 << 16;
        out[1] = y3 << 16;
        out[2] = dirX;
        out[3] = dirY;
        out[4] = x4 << 16;
        out[5] = y4 << 16;
    }

    private static void clearAnimSlots() {
        for (int slot = 0; slot < 2; slot++) {
            animSlots[slot] = null;
        }
    }

    private static void updateAnimSlots(long elapsed) {
        for (int slot = 0; slot < 2; slot++) {
            short[] rec;
            if ((rec = animSlots[slot]) != null) {
                int[] state;
                // [6] is the phase: 0 waits, 1 moves, 2 has arrived. [7] is the wait in the same
                // units as elapsed.
                switch ((state = animSlotState[slot])[6]) {
                    case 0:
                        // The phase changes only once the timer drops below zero, so a wait of 0
                        // still lasts one more update.
                        state[7] = (int) ((long) state[7] - elapsed);
                        if (state[7] < 0) {
                            state[6] = 1;
                        }
                        break;
                    case 1:
                        int velX = state[2];
                        int velY = state[3];
                        // Velocities are per 1000 units of elapsed. The product is taken in long
                        // so a 16.16 velocity times a long frame time does not overflow int before
                        // the division.
                        state[0] = (int) ((long) state[0] + (long) velX * elapsed / 1000L);
                        state[1] = (int) ((long) state[1] + (long) velY * elapsed / 1000L);
                        int x = state[0];
                        int y = state[1];
                        int targetX = state[4];
                        int targetY = state[5];
                        // The slot stops as soon as any moving axis passes its end position; an
                        // axis with zero velocity never ends the move.
                        if (velX > 0 && x > targetX || velX < 0 && x < targetX || velY > 0 && y > targetY
                                || velY < 0 && y < targetY) {
                            state[6] = 2;
                        }
                        rec[11] |= 1;
                        stepAnimation(elapsed, animSlots[slot]);
                        markSpriteDirty(animSlots[slot]);
                        break;
                    case 2:
                        drawDial(slot);
                        if (isValidIndex(slot) && canProceed()) {
                            toggleSpin();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void paintAnimSlots(Graphics g) {
        for (int slot = 0; slot < 2; slot++) {
            int[] state;
            // Only moving slots are drawn. >> 16 drops the fraction of the 16.16 position, and
            // animX/animStep add the view offset.
            if (animSlots[slot] != null && (state = animSlotState[slot])[6] == 1) {
                int x = animX + (state[0] >> 16);
                int y = animStep + (state[1] >> 16);
                drawSpriteAt(g, animSlots[slot], x, y);
            }
        }
    }

    private static void checkBattleEnd() {
        if (gameMode == 3) {
            updateMenu();
        }
    }

    /**
     * The resource parts must be read in this order. Any failure is swallowed and setup continues
     * with whatever was loaded.
     */
    private static void loadGameData() {
        try {
            DataInputStream stream;
            loadAnimTable(stream =
                                  new DataInputStream(Class.forName("M").getResourceAsStream("/s")));
            readDigitTable(stream);
            readTemplates(stream);
            stream.close();
        } catch (Exception e) {
        }
        loadSprite(0);
        loadSprite(1);
        loadSprite(10);
        loadDefaults();
        setViewport(0, 0, 176, 188);
        showCursor();
        loadSprites();
        mapTiles = new short[6][];
        mapTiles[0] = createUnitState(2);
        mapTiles[1] = createUnitState(1);
        mapTiles[2] = createUnitState(0);
        mapTiles[3] = createUnitState(3);
        mapTiles[5] = createUnitState(5);
        mapTiles[4] = createUnitState(4);
        bonusStep = 50;
        hudWidth = 2;
        hudY = 1;
    }

    private static void startNewGame() {
        System.gc();
        aiStrength = -1;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        stepProgress();
        bulletSpeed = 2;
        loadConfig(hudOffset);
        stepProgress();
        int[][] players;
        (players = new int[2][3])[0][0] = 0;
        players[0][1] = 0;
        players[0][2] = aiLevel;
        players[1][1] = 1;
        players[1][2] = aiLevel;
        // The second player gets 1 in column 0 only outside modes 1 and 3.
        if (gameMode != 1 && gameMode != 3) {
            players[1][0] = 1;
        } else {
            players[1][0] = 0;
        }
        initPlayers(2, players);
        bonusStep = 50;
        hudWidth = 2;
        hudY = 1;
        // Mode 2 loads with 0, campaign 1 of mode 3 with 5, and everything else with 1.
        int mode = 1;
        if (gameMode == 2) {
            mode = 0;
        } else if (gameMode == 3 && campaignIndex == 1) {
            mode = 5;
        }
        loadLevel(hudOffset, mode);
        inputY = 0;
        battleReady = true;
        bonusTimer = 0;
        // The bound is inclusive, so entryCount must stay below 190, the size of entryTable and
        // cacheLoaded.
        for (int i = 0; i <= entryCount; i++) {
            if (cacheLoaded[i]) {
                short[] rec;
                short type = (rec = entryTable[i][0])[8];
                // Only records of kind 4 with an owner are counted; flags 0, 1 and 2 go to stats
                // 23, 24 and 25, and any other flag goes to stat 15.
                if (rec[1] == 4 && type != -1) {
                    short flag;
                    if ((flag = rec[9]) == 0) {
                        playerStats[type][23]++;
                    } else if (flag == 1) {
                        playerStats[type][24]++;
                    } else if (flag == 2) {
                        playerStats[type][25]++;
                    } else {
                        playerStats[type][15]++;
                    }
                }
            }
        }
        initDial();
        currentMode = 0;
        activePlayer = -1;
        if (gameMode == 3) {
            advancePlayer(true);
            beginPlay();
        } else {
            nextTurn();
        }
        if (!isFinished) {
            selectNextTarget(false, true);
        }
        fired = true;
        System.gc();
        if (gameMode == 2 || gameMode == 0) {
            initUnits();
        }
    }

    private static void unloadLevel() {
        if (gameMode != 2 && gameMode != 0) {
            if (gameMode == 3) {
                finishBattle();
            }
        } else {
            endLevel();
        }
        releasePlayers();
        itemTable2 = (short[][]) null;
        clearAnimTable();
        clearDamageTable();
        // The rows are cleared before the array is dropped, ahead of the System.gc() below.
        if (mapTiles != null) {
            for (int i = 0; i < 6; i++) {
                mapTiles[i] = null;
            }
            mapTiles = (short[][]) null;
        }
        releaseTables();
        loadSprite(0);
        clearAnimSlots();
        System.gc();
        isMusicOn = false;
    }

    private static void updateGame(long elapsed) {
        // Clamping at zero matters because mode 0 waits for delayTicks to be exactly 0 before
        // taking the next turn.
        if (delayTicks != 0L) {
            delayTicks -= elapsed;
            if (delayTicks < 0L) {
                delayTicks = 0L;
            }
        }
        updateCounters(elapsed);
        updateAnimSlots(elapsed);
        if (gameMode == 3 && isDialogOpen) {
            isDialogOpen = false;
        }
        switch (currentMode) {
        case 0:
            if (delayTicks == 0L) {
                if (isFinished) {
                    checkBattleEnd();
                    break;
                }
                updateTurn();
            }
            break;
        case 1:
            processCommandQueue();
            break;
        case 2:
            tickTimer(elapsed);
            if (bonusTimer == 0) {
                processActionState();
            }
            break;
        default:
            break;
        }
    }

    private static void paintGame(Graphics g) {
        if (dirtyScreen) {
            rebuildLayout();
        }
        drawBoard(g);
        paintAnimSlots(g);
        paintScreen(g);
    }

    private static void startMoveTo(short[][] itemSet, short[][] bonusSet) {
        cursorFrame = computeDamage(itemSet, bonusSet, false);
        setMoveTargets(itemSet, bonusSet);
        changeMode(1);
    }

    private static void startRetreatTo(short[][] itemSet, short[][] bonusSet) {
        // Integer division truncates, so a damage of 7 becomes 3.
        cursorFrame = computeDamage(itemSet, bonusSet, false) / 2;
        setMoveTargets(itemSet, bonusSet);
        changeMode(3);
    }

    private static void setMoveTargets(short[][] itemSet, short[][] bonusSet) {
        bonusTable = bonusSet;
        itemTable = itemSet;
        int dx = itemSet[1][1] - bonusSet[1][1];
        int dy = itemSet[1][2] - bonusSet[1][2];
        // on a diagonal keep only the dominant axis
        if (dx != 0 && dy != 0) {
            int absDx = dx;
            if (dx < 0) {
                absDx = -absDx;
            }
            int absDy = dy;
            if (dy < 0) {
                absDy = -absDy;
            }
            if (absDx < absDy) {
                dx = 0;
            } else {
                dy = 0;
            }
        }
        // Each pair is opposite, so the two sprites face each other: 0/3 and 1/2. No offset, or a
        // positive dy, keeps 0/3.
        int dirA = 0;
        int dirB = 3;
        if (dx < 0) {
            dirA = 2;
            dirB = 1;
        } else if (dx > 0) {
            dirA = 1;
            dirB = 2;
        } else if (dy < 0) {
            dirA = 3;
            dirB = 0;
        }
        setSpriteGroup(itemSet, dirA);
        setSpriteGroup(bonusSet, dirB);
        restartSprite(itemSet, 2);
        restartSprite(bonusSet, 3);
        startSpriteEntry(itemSet, true);
        startSpriteEntry(bonusSet, true);
    }

    private static void showDefeatPanel() {
        attackPending = false;
        nextTurn();
        selectNextTarget(false, false);
        // Panel 208 + activePlayer is shown when the new active player's stat 0 is zero; otherwise
        // panel 210 is shown. The 800 delay holds off the next turn while it is displayed.
        int panel = 210;
        if (playerStats[activePlayer][0] == 0) {
            panel = 208 + activePlayer;
        }
        openPanelCentered(panel);
        delayTicks = 800L;
    }

    private static void selectNextTarget(boolean advance, boolean immediate) {
        int[] list;
        // A null list means the active player has no free units, and the cursor stays where it is.
        if ((list = listFreeUnits(activePlayer)) == null) {
            return;
        }
        if (!advance) {
            // Without advance, the search starts at the first unit whose flag [0][9] is 1, or else
            // at the first unit. It moves one further, wrapping around, if that unit is already
            // under the cursor.
            gameTick = -1;
            for (int i = 0; i < list.length && gameTick == -1; i++) {
                short[][] unit;
                if ((unit = getSprite(list[i]))[0][9] == 1) {
                    gameTick = i;
                }
            }
            if (gameTick == -1) {
                gameTick = 0;
            }
            int x = cursorX2 / 1;
            int y = cursorY2 / 1;
            if (tileGrid[y][x][5] == list[gameTick]) {
                gameTick++;
                gameTick %= list.length;
            }
        } else {
            gameTick++;
            gameTick %= list.length;
        }
        short[][] unit;
        short tileX = (unit = getSprite(list[gameTick]))[1][1];
        short tileY = unit[1][2];
        setCursorPosition(tileX, tileY);
        // An immediate selection jumps the view; otherwise it scrolls over 800.
        if (immediate) {
            scrollToTile(tileX, tileY, 0L);
        } else {
            scrollToTile(tileX, tileY, 800L);
        }
        loadTerrainInfo(tileGrid[tileY][tileX]);
    }

    private static void resetLevelState() {
        if (gameMode == 3 && isDialogOpen) {
            isDialogOpen = false;
        }
        if (detailRecord != null) {
            detailRecord = null;
        }
        if (buildingGrid != null) {
            buildingGrid = (short[][]) null;
        }
        clearViewport(0, 0, 176, 188);
        currentMode = 0;
        centerCameraOnCursor();
        exitCode = 4;
    }

    private static void setSelectionTiles(short[][] tiles) {
        bonusTable = tiles;
        if (tiles[0][9] == 0) {
            bulletTimer = 0;
            dialogLineCount = 0;
            loadMap(23);
        } else {
            dialogLineCount = 0;
            loadMap(18);
        }
        gotoState2();
    }

    /**
     * Only the first animationTable row whose key matches is added; setting i to the length ends
     * the loop. rec[4] == 0 means no bonus lookup is done.
     */
    private static int getUnitStrength(short[] rec) {
        short type = rec[1];
        byte index = saveData[type][0];
        int strength = animTable2[index][0];
        if (animationTable != null && rec[4] != 0) {
            short[][] target;
            short key = (target = getSprite(rec[4]))[1][0];
            for (int i = 0; i < animationTable.length; i++) {
                if (animationTable[i][0] == key) {
                    strength += animationTable[i][1];
                    i = animationTable.length;
                }
            }
        }
        return strength;
    }

    private static short[][] getCursorTile() {
        int x = cursorX2 / 1;
        int y = cursorY2 / 1;
        short type;
        return getSprite(type = tileGrid[y][x][5]);
    }

    private static void startPlacement(short[][] spec) {
        showAttackRange(spec, cursorX2 / 1, cursorY2 / 1);
        cursorMode = 3;
    }

    private static void startDemolition(short[][] spec) {
        showAttackRange(spec, cursorX2 / 1, cursorY2 / 1);
        cursorMode = 4;
    }

    private static void startUpgrade(short[][] spec) {
        showMoveRange(spec, cursorX2 / 1, cursorY2 / 1);
        cursorMode = 2;
    }

    private static void setSoundOn(boolean on) {
        if (on) {
            musicVolume = 100;
            isPlayerLooping = true;
            ensureBackgroundMusic();
        } else {
            musicVolume = 0;
            stopBackgroundMusic();
            isPlayerLooping = false;
        }
    }

    private static void selectMode(int mode) {
        aiLevel = mode;
        // A battleStatus of 10 sends the choice to the build menu instead of the main menu.
        if (battleStatus == 10) {
            enterBuildMenu();
        } else {
            enterMainMenu();
        }
    }

    private static void setActiveSlot(int slot) {
        pauseIndex = slot;
        beginProgress(218, 5);
        loadStageText(pauseIndex);
        endProgress();
    }

    private static void setSoundIcon(int on) {
        // Any nonzero value selects frame 27.
        if (on == 0) {
            frameSequence[12] = 28;
        } else {
            frameSequence[12] = 27;
        }
    }

    private static void enterMainMenu() {
        gameMode = 0;
        isAnimating = false;
        gotoState3();
    }

    private static void enterBuildMenu() {
        gameMode = 1;
        isAnimating = false;
        gotoState3();
    }

    private static void enterEditMode() {
        aiLevel = 0;
        gameMode = 2;
        isAnimating = false;
        gotoState3();
    }

    private static void enterLevel(int levelIndex) {
        aiLevel = 0;
        campaignIndex = levelIndex;
        gameMode = 3;
        isAnimating = false;
        hudOffset = 0;
        gotoState3();
    }

    private static void resumeMainMenu() {
        // Only reachable once slot 0 has been saved, since saveSlot(0) sets bit 1.
        if ((pauseDelay & 1) == 0) {
            return;
        }
        gameMode = 0;
        isAnimating = true;
        gotoState3();
    }

    private static void resumeBuildMenu() {
        // Requires bit 2, set by saveSlot(1).
        if ((pauseDelay & 2) == 0) {
            return;
        }
        gameMode = 1;
        isAnimating = true;
        gotoState3();
    }

    private static void resumeEditMode() {
        // Requires bit 4, set by saveSlot(2).
        if ((pauseDelay & 4) == 0) {
            return;
        }
        gameMode = 2;
        isAnimating = true;
        gotoState3();
    }

    /**
     * The slot index is the current gameMode, so modes 0, 1 and 2 each have their own slot; mode 3
     * has none.
     */
    private static void saveAndUnload() {
        saveSlot(gameMode);
        unloadLevel();
    }

    /**
     * Input is ignored while aiEnabled is set. A mapped key is queued as its action index, the row
     * of actionKeyCodes that lists it; an unmapped key is queued as its raw code.
     */
    public final void keyPressed(int keyCode) {
        if (hidden) {
            hidden = false;
        }
        if (aiEnabled) {
            return;
        }

        // translate the raw key code into its action index when it is mapped
        boolean found = false;
        // The first matching row wins, so -6, KEY_NUM5 and -5 all become action 6. Breaking out of
        // both loops stops a translated index from being matched again as a raw code.
        for (int i = 0; i < actionKeyCodes.length; i++) {
            for (int j = 0; j < actionKeyCodes[i].length; j++) {
                if (keyCode == actionKeyCodes[i][j]) {
                    found = true;
                    keyCode = i;
                    break;
                }
            }
            if (found == true) {
                break;
            }
        }

        // At most six keys wait in the queue; presses beyond that are dropped until commandCount
        // is lowered elsewhere.
        if (commandCount < 6) {
            actionQueue[commandCount] = keyCode;
            ++commandCount;
        }

    }

    /**
     * A held key feeds the same queue as repeated presses.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Does nothing when there are no record stores or none named "EMPIREEARTH"; every field then
     * keeps its initial value.
     */
    private static void loadSavedGame() {
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
        }
        if (names == null) {
            return;
        }
        Object unusedA = null;
        Object unusedB = null;
        try {
            for (int i = 0; i < names.length; i++) {
                if (names[i].compareTo("EMPIREEARTH") == 0) {
                    RecordStore store;
                    byte[] record;
                    if ((record = (store = RecordStore.openRecordStore("EMPIREEARTH", false)).getRecord(1)) != null) {
                        DataInputStream stream;
                        readSettings(
                                stream = new DataInputStream(new ByteArrayInputStream(record)));
                        stream.close();
                    }
                    store.closeRecordStore();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    private static void saveGame() {
        Object unusedA = null;
        Object unusedB = null;
        Object unusedC = null;
        Object unusedD = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            writeSettings(out = new DataOutputStream(bytes));
            out.flush();
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            RecordStore store;
            // a new store gets the settings record followed by three empty slot records
            if ((store = RecordStore.openRecordStore("EMPIREEARTH", true)).getNextRecordID() == 1) {
                store.addRecord(data, 0, data.length);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Slot 0, 1 and 2 read record 2, 3 and 4. A slot never written still holds the empty record
     * added at creation, for which getRecord returns null, so loadState is skipped.
     */
    private static void loadSlot(int slot) {
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
        }
        int recordId = 0;
        if (slot == 0) {
            recordId = 2;
        } else if (slot == 1) {
            recordId = 3;
        } else if (slot == 2) {
            recordId = 4;
        }
        if (names == null) {
            return;
        }
        Object unusedA = null;
        Object unusedB = null;
        Object unusedC = null;
        try {
            for (int i = 0; i < names.length; i++) {
                if (names[i].compareTo("EMPIREEARTH") == 0) {
                    RecordStore store;
                    byte[] record;
                    if ((record = (store = RecordStore.openRecordStore("EMPIREEARTH", false))
                            .getRecord(recordId)) != null) {
                        DataInputStream stream;
                        loadState(stream = new DataInputStream(new ByteArrayInputStream(record)));
                        stream.close();
                    }
                    store.closeRecordStore();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Slot 0, 1 and 2 map to record 2, 3 and 4 and to the flag bits 1, 2 and 4. Any other slot
     * leaves record id 0, which is not a valid record id, so setRecord throws, the exception is
     * swallowed and no flag is set.
     */
    private static void saveSlot(int slot) {
        Object unusedA = null;
        Object unusedB = null;
        Object unusedC = null;
        Object unusedD = null;
        int recordId = 0;
        int flag = 0;
        if (slot == 0) {
            recordId = 2;
            flag = 1;
        } else if (slot == 1) {
            recordId = 3;
            flag = 2;
        } else if (slot == 2) {
            recordId = 4;
            flag = 4;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            saveState(out = new DataOutputStream(bytes));
            out.flush();
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            RecordStore store;
            // An empty store first gets four records, so setRecord below has record ids 1 to 4 to
            // write into. The blank settings record is filled by saveGame.
            if ((store = RecordStore.openRecordStore("EMPIREEARTH", true)).getNextRecordID() == 1) {
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
            }
            store.setRecord(recordId, data, 0, data.length);
            // The bit marks the slot as holding a save; the resume methods check it. saveGame then
            // persists pauseDelay in record 1.
            pauseDelay |= flag;
            store.closeRecordStore();
            saveGame();
        } catch (Exception e) {
        }
    }

    /**
     * The field order and widths must match writeSettings exactly. If the stream ends early, the
     * fields read so far keep their new values and the rest keep their old ones.
     */
    private static void readSettings(DataInputStream stream) {
        try {
            pauseIndex = stream.readByte();
            bestTurn = stream.readByte();
            pauseDelay = stream.readByte();
            musicVolume = stream.readByte();
            soundOn = stream.readBoolean();
        } catch (IOException e) {
        }
    }

    /**
     * Each value is written as one byte, so it must fit in -128 to 127. musicVolume of 100 and the
     * pauseDelay bits 1 to 4 do.
     */
    private static void writeSettings(DataOutputStream stream) {
        try {
            stream.writeByte((byte) pauseIndex);
            stream.writeByte((byte) bestTurn);
            stream.writeByte((byte) pauseDelay);
            stream.writeByte((byte) musicVolume);
            stream.writeBoolean(soundOn);
        } catch (IOException e) {
        }
    }
}
