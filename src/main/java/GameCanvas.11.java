import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.media.PlayerListener;

/**
 * All shown methods are static and keep their state in static fields, which every instance shares.
 */
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    private static int[][] numberKeyMap = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101},
            {8, 104}, {9, 105}};
    private static int[][] actionKeyMap = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
    private static int animTimer;
    private static int comboCount;
    private static int[][][] spriteFrames;
    private static int frameCounter;
    private static int tickCount;
    private static int[] layerOffsets;
    private static int scrollX;
    private static int scrollY;
    /**
     * Rows are indexed by player level 0 to 3 in initPlayers, and the four values of each row are
     * added into income slots 7 to 10.
     */
    private static byte[][] rotationTable = {{3, 0, 0, 0}, {1, 2, 0, 0}, {1, 3, 2, 0}, {0, 0, 3, 3}};
    private static short[][] spriteIndex;
    /**
     * Parallel to cacheLoaded: an entry is touched only where its flag is set. advancePlayer walks
     * indices 0 through entryCount inclusive, so entryCount must stay below 190.
     */
    private static short[][][] entryTable = new short[190][][];
    private static boolean[] cacheLoaded = new boolean[190];
    private static int entryCount;
    public static int cursorX2;
    public static int cursorY2;
    private static int messageId;
    private static short selectedTile;
    private static int timerValue;
    private static int turnLimit;
    private static int unitCount;
    public static short[][][] tileGrid;
    private static int viewWidth;
    private static int viewHeight;
    private static int zoomLevel = 0;
    private static final byte[] levelSteps2 = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int dialogLineIndex;
    private static int bulletY;
    private static int bulletX;
    private static int bulletSpeed;
    private static int bulletTimer;
    private static int bulletMax;
    private static int bulletLimit;
    private static int[][] damageDelta = new int[4][2];
    private static int keyState;
    private static boolean canScrollDown = false;
    private static boolean isPaused2;
    private static int activeLevel = -1;
    private static int headerValue;
    private static int menuScroll;
    private static int battleStatus;
    private static int musicLoop;
    private static int defaultSpeed;
    private static int lastSelection = -1;
    private static boolean aiEnabled2;
    private static int chosenAction = -1;
    private static int chapterIndex;
    private static int forcedMode = -1;
    private static int forcedTarget = -1;
    private static int lastCommand = -2;
    private static int commandLimit = 7;
    private static boolean isDirty;
    private static byte[] activeRules;
    private static int historyIndex = -1;
    private static boolean animatingMove;
    private static int[][] nextStep = (int[][]) null;
    private static int bossX;
    private static int bossY;
    private static boolean commandsIdle;
    private static int actionCount2;
    private static int actionSlot;
    private static int bossPhase;
    private static boolean attackPending = false;
    private static int menuSelection = -1;
    private static int actionResult;
    private static boolean isDialogOpen;
    private static int dialogTimer2 = -5;
    private static int dialogX;
    private static int dialogY;
    private static int[] dialogLines;
    private static int menuIndex = -1;
    private static int[][] dialogTable;
    private static int buildSelectFlag = -1;
    private static int bonusCount2;
    private static int fxY;
    private static byte[] ruleTableA = {11, 0, 6, 0, 1, 0, 4, 0, 1, 0, 9, 0, 1, 0, 2, 0, 1, 0, 7, 0, 1, 0, 11, 0, 11, 0, 11, 0,
            11, 0};
    private static byte[] ruleTableB = {11, 0, 6, 0, 1, 0, 16, 0, 11, 0, 14, 0, 14, 0, 7, 0, 11, 0, 1, 0, 16, 0, 15, 0, 16, 0,
            13, 1, 0, 5, 0, 1, 0, 11, 0, 11, 0};
    private static byte[] ruleTableC = {11, 0, 6, 0, 1, 0, 15, 0, 16, 0, 11, 0, 14, 0, 15, 0, 11, 0, 16, 0, 11, 0, 14, 0, 15,
            0, 11, 0, 16, 0, 11, 0, 16, 0, 11, 0};
    private static byte[] ruleTableD = {11, 0, 13, 0, 0, 13, 0, 0, 13, 0, 0, 6, 0, 1, 0, 4, 0, 1, 0, 10, 0, 1, 0, 3, 0, 1, 0,
            7, 0, 1, 0, 11, 0, 11, 0, 11, 0, 11, 0, 11, 0};
    private static int cursorMode;
    private static int activePlayer;
    private static int playerCount;
    private static int[][] playerStats;
    private static byte[][] playerFlags;
    private static boolean battleReady;
    private static short[] aiThresholds2 = new short[2];
    private static boolean aiDisabled;
    private static short[] aiRanges = new short[2];
    private static int aiMode;
    private static byte[] aiMinGain = new byte[2];
    private static boolean[] aiDone = new boolean[2];
    private static int aiParamA;
    private static int aiParamB;
    private static boolean hasSound;
    private static boolean canUndo;
    private static boolean canSave;
    private static short[][] bonusTable;
    private static short[][] itemTable;
    private static boolean screenChanged;
    private static boolean isKeyHeld;
    private static int actionType;
    private static int inputMask;
    private static int killCount;
    private static int actionCount;
    private static int mapOffset;
    private static int[][] mapLayers;
    private static int statusValue;
    private static int inputY;
    private static int bonusStep;
    private static int hudWidth;
    private static int aiLevel;
    private static int aiStrength;
    private static int campaignIndex;
    private static int gameMode;
    private static boolean isFinished;
    /**
     * Only the first commandCount slots count; checkExitCommand sets commandCount back to zero
     * every time it runs.
     */
    public static int[] actionQueue = new int[6];
    public static int commandCount;
    private static int exitCode;

    /**
     * Applies the select action at the cursor for the current cursorMode. tileGrid is indexed
     * [row][column]; slot 5 holds the sprite id on a tile, 0 meaning empty, and bit 8 of slot 3
     * marks the tiles that modes 2 to 5 accept. The camera is recentred unless a case returns
     * early.
     */
    private static void handleState() {
        switch (cursorMode) {
            case 0: {
                int column = cursorX2 / 1;
                int row = cursorY2 / 1;
                short unitId;
                if ((unitId = tileGrid[row][column][5]) == 0) {
                    return;
                }
                short unit[][];
                if (!isOwnedByPlayer(unit = getSprite(unitId))) {
                    return;
                }
                // Units of type 0, 1 or 2 get their selection tiles shown and cursorMode is not
                // set here; any other type opens the wheel in mode 1.
                if (isValidType(unit)) {
                    bossX = column;
                    bossY = row;
                    setSelectionTiles(unit);
                    return;
                }
                bossX = column;
                bossY = row;
                initWheel(unit);
                cursorMode = 1;
                setTileTimer(column, row, 800L);
                break;
            }

            case 1: {
                int action = actionType;
                short unit[][] = getCursorTile();
                // Actions 4 and 5 return before the shared resetWheel below, so neither recentres
                // the camera, and action 4 leaves the wheel as it is.
                switch (action) {
                    case 0:
                        startUpgrade(unit);
                        break;
                    case 1:
                        startPlacement(unit);
                        break;
                    case 2:
                        startDemolition(unit);
                        break;
                    case 3:
                        finishUnitTurn(unit);
                        cursorMode = 0;
                        break;
                    case 4:
                        processState();
                        return;
                    case 5:
                        finishUnitTurn(unit);
                        showDefeatPanel();
                        resetWheel();
                        return;
                    default:
                        break;
                }
                resetWheel();
                break;
            }

            case 2: {
                int column = cursorX2 / 1;
                int row = cursorY2 / 1;
                // Picking the unit's own tile does nothing; a move needs a different, marked tile.
                if ((bossX != column || row != bossY) && (tileGrid[row][column][3] & 8) != 0) {
                    short unit[][] = getSprite(tileGrid[bossY][bossX][5]);
                    bonusTable = unit;
                    itemTable = (short[][]) null;
                    buildPath(bossX, bossY, column, row, unit);
                    clearAllTileFlags();
                    changeMode(0);
                    canUndo = true;
                    // The start tile and bossPhase are saved before bossX and bossY move, so
                    // processState can put the unit back while canUndo is set.
                    actionCount2 = bossX;
                    actionSlot = bossY;
                    bossPhase = unit[1][8];
                    // The delay grows with path length and unit[0][3]. A path of 4 with unit[0][3]
                    // = 5 gives 4 * 50 = 200.
                    setTileTimer(column, row, (long) (getPathLength(unit) * (unit[0][3] * 10)));
                    bossX = column;
                    bossY = row;
                    canSave = false;
                    initWheel(unit);
                    cursorMode = 1;
                }
                break;
            }

            case 3: {
                int column = cursorX2 / 1;
                int row = cursorY2 / 1;
                // Only an occupied marked tile holding a unit of another owner is taken. Own units
                // and empty tiles are ignored, and the mode stays 3.
                if ((tileGrid[row][column][3] & 8) != 0) {
                    if (tileGrid[row][column][5] == 0) {
                        return;
                    }
                    short target[][] = getSprite(tileGrid[row][column][5]);
                    if (!isOwnedByPlayer(target)) {
                        short unit[][] = getSprite(tileGrid[bossY][bossX][5]);
                        clearAllTileFlags();
                        startMoveTo(unit, target);
                        finishUnitTurn(unit);
                        cursorMode = 0;
                    }
                }
                break;
            }

            case 4: {
                int column = cursorX2 / 1;
                int row = cursorY2 / 1;
                if ((tileGrid[row][column][3] & 8) != 0) {
                    if (tileGrid[row][column][5] == 0) {
                        return;
                    }
                    short target[][] = getSprite(tileGrid[row][column][5]);
                    // Same as mode 3, but the target must also be of type 0, 1 or 2.
                    if (!isOwnedByPlayer(target) && isValidType(target)) {
                        short unit[][] = getSprite(tileGrid[bossY][bossX][5]);
                        clearAllTileFlags();
                        startRetreatTo(unit, target);
                        finishUnitTurn(unit);
                        cursorMode = 0;
                    }
                }
                break;
            }

            case 5: {
                int column = cursorX2 / 1;
                int row = cursorY2 / 1;
                // Spawning needs a marked tile with no sprite on it.
                if ((tileGrid[row][column][3] & 8) != 0 && tileGrid[row][column][5] == 0) {
                    short unit[][] = getSprite(spawnUnit(activePlayer, bulletTimer, column, row));
                    clearAllTileFlags();
                    bossX = column;
                    bossY = row;
                    // attackPending lets an undo in processState set canSave back to true for the
                    // unit just spawned.
                    canSave = true;
                    attackPending = true;
                    initWheel(unit);
                    setTileTimer(column, row, 800L);
                    cursorMode = 1;
                    // pay the unit's cost out of the player's resources
                    for (int resource = 0; resource < 4; ++resource) {
                        playerStats[activePlayer][3 + resource] -= damageDelta[resource][0];
                    }
                    // Slot 15 grows by one per spawn; applyRuleA scores each player as slot 15
                    // minus slot 17.
                    ++playerStats[activePlayer][15];
                    ++actionCount;
                    if (playerStats[1][0] == 1 && (gameMode == 2 || gameMode == 0)) {
                        addSlotOfType(3);
                    }
                    // runAiTurn returns at once unless gameMode is 2 and activePlayer is 0.
                    runAiTurn();
                }
                break;
            }

            default:
                break;
        }
        centerCameraOnCursor();
    }

    /**
     * Handles the back action for the current cursorMode.
     */
    private static void processState() {
        switch (cursorMode) {
            case 0:
                loadMap(27);
                gotoState2();
                screenChanged = true;
                return;

            case 1:
                // In mode 1 nothing happens unless bit 16 of inputMask is set.
                if ((inputMask & 16) != 0) {
                    if (canUndo) {
                        resetWheel();
                        canUndo = false;
                        if (attackPending) {
                            canSave = true;
                        }
                        // The unit is looked up at the cursor tile, so the cursor must still be
                        // where the move ended. It is then put back on the tile and group that
                        // handleState mode 2 saved.
                        short unit[][] = getSprite(tileGrid[cursorY2 / 1][cursorX2 / 1][5]);
                        placeSprite(unit, actionCount2, actionSlot);
                        setSpriteGroup(unit, bossPhase);
                        setCursorPosition(actionCount2, actionSlot);
                        setTileTimer(actionCount2, actionSlot, 0L);
                        initWheel(unit);
                        cursorMode = 1;
                        bossX = actionCount2;
                        bossY = actionSlot;
                    } else {
                        cursorMode = 0;
                        resetWheel();
                    }
                }
                break;

            case 2:
            case 3:
            // Leaving target selection clears the marks and reopens the wheel for the unit at
            // bossX, bossY.
            case 4: {
                clearAllTileFlags();
                short unit[][] = getSprite(tileGrid[bossY][bossX][5]);
                initWheel(unit);
                cursorMode = 1;
                setCursorPosition(bossX / 1, bossY / 1);
                setTileTimer(bossX / 1, bossY / 1, 0L);
                break;
            }

            case 5: {
                cursorMode = 0;
                setCursorPosition(bossX / 1, bossY / 1);
                setTileTimer(bossX / 1, bossY / 1, 0L);
                short unit[][] = getSprite(tileGrid[bossY][bossX][5]);
                // bulletTimer is read before setSelectionTiles and written back after it, so
                // whatever that call leaves there is replaced. A value of 10 becomes 7.
                int restoredTimer = bulletTimer - 3;
                setSelectionTiles(unit);
                bulletTimer = restoredTimer;
                loadMap(24);
                return;
            }

            default:
                break;
        }
        centerCameraOnCursor();
    }

    /**
     * The scripted sequence starts at step 1 + campaignIndex, so campaignIndex 1 gives step 2.
     * dialogTimer2 = -5 means no map load is pending.
     */
    private static void beginPlay() {
        isFinished = true;
        aiEnabled2 = true;
        menuSelection = 2 + campaignIndex - 1;
        animatingMove = true;
        dialogTimer2 = -5;
    }

    private static void endPlay() {
        endLevel();
        menuSelection = -1;
        isFinished = false;
        aiEnabled2 = false;
        animatingMove = false;
        dialogTimer2 = -5;
    }

    /**
     * Returns true when command 7 is queued. Both paths empty the queue, so a command is never
     * handled twice.
     */
    private static boolean checkExitCommand() {
        if (commandCount != 0) {
            commandsIdle = false;
        }
        for (int index = 0; index < commandCount; ++index) {
            if (actionQueue[index] == 7) {
                commandCount = 0;
                // With exitCode 2, battleStatus becomes the map that updateMenu loads next;
                // otherwise nothing is pending.
                if (exitCode == 2) {
                    dialogTimer2 = battleStatus;
                } else {
                    dialogTimer2 = -5;
                }
                int previous = historyIndex - 1;
                // historyIndex steps back one only when the entry before it exists and is 0. The
                // checks keep a null table or index 0 from being read.
                if (activeRules != null && previous >= 0 && previous < activeRules.length && activeRules[previous] == 0) {
                    --historyIndex;
                }
                loadMap(28);
                gotoState2();
                screenChanged = true;
                return true;
            }
        }
        commandCount = 0;
        return false;
    }

    /**
     * Order matters: an open dialog takes the frame first, then a pending map load, then the exit
     * command, then the script, and only then the next scripted step.
     */
    private static void updateMenu() {
        if (!isDialogOpen) {
            screenChanged = false;
            isKeyHeld = true;
        }
        if (isDialogOpen) {
            processActions();
            return;
        }
        // -5 is the "nothing pending" mark; a pending value is used once and then reset.
        if (dialogTimer2 != -5) {
            if (actionResult == 16) {
                endLevel();
                menuSelection = 16;
                setupScene();
            } else {
                loadMap(dialogTimer2);
                gotoState2();
            }
            dialogTimer2 = -5;
            return;
        }
        if (checkExitCommand()) {
            isDialogOpen = true;
            return;
        }
        if (isDirty) {
            runScript();
            return;
        }
        setupScene();
    }

    /**
     * Runs one step of the scripted sequence and sets menuSelection to the next one: 2→1→12→17→0,
     * 3→15→0, 4→16→0 and 5→7→8→6→11→0. actionResult keeps the step just run, which updateMenu
     * checks for 16.
     */
    private static void setupScene() {
        actionResult = menuSelection;
        switch (menuSelection) {
            case 0:
                isFinished = false;
                aiEnabled2 = false;
                animatingMove = false;
                resetAndGotoState2();
                return;

            case 1: {
                activeRules = new byte[ruleTableA.length];
                // activeRules ends up referring to the shared table itself, so writes through
                // activeRules change ruleTableA for later runs. The same holds for the other rule
                // tables.
                activeRules = ruleTableA;
                menuIndex = 0;
                int ids[];
                dialogLines = new int[(ids = new int[]{3, 4, 5, 6, 7}).length];
                // dialogLines gets its own copy of the ids.
                System.arraycopy(ids, 0, dialogLines, 0, ids.length);
                queueSequence(dialogX, 5, dialogY, false);
                menuSelection = 12;
                return;
            }

            case 2:
                dialogX = spawnUnit(0, 3, 3, 7);
                dialogY = spawnUnit(1, 4, 3, 3);
                setSpriteGroup(getSprite(dialogY), 3);
                setTileTimer(3, 5, 0L);
                setCursorPosition(3, 5);
                menuSelection = 1;
                return;

            case 3: {
                playerStats[activePlayer][3] = 9;
                int entry;
                short sprite[][];
                setTileTimer((sprite = getSprite(entry = findEntryIndex(0)))[1][1], sprite[1][2], 0L);
                setCursorPosition(sprite[1][1] - 2, sprite[1][2] - 1);
                menuSelection = 15;
                return;
            }

            case 4: {
                dialogX = findEntryIndex(0);
                short sprite[][] = getSprite(dialogX);
                setTileTimer(sprite[1][1], sprite[1][2], 0L);
                short spawned[][];
                setCursorPosition((spawned = getSprite(spawnUnit(0, 3, sprite[1][1] - 1, sprite[1][2] + 2)))[1][1], spawned[1][2]);
                menuSelection = 16;
                return;
            }

            case 5: {
                int entry;
                short sprite[][];
                setTileTimer((sprite = getSprite(entry = findEntryIndex(0)))[1][1], sprite[1][2], 0L);
                dialogX = spawnUnit(0, 3, sprite[1][1] - 1, sprite[1][2] + 2);
                bonusCount2 = spawnUnit(1, 0, sprite[1][1], sprite[1][2] + 2);
                fxY = spawnUnit(-1, 0, sprite[1][1] - 2, sprite[1][2] - 2);
                short bonusSprite[][];
                (bonusSprite = getSprite(bonusCount2))[0][12] = 15;
                short dialogSprite[][];
                (dialogSprite = getSprite(dialogX))[0][15] = 100;
                setSpriteGroup(dialogSprite, 3);
                setCursorPosition(dialogSprite[1][1], dialogSprite[1][2]);
                menuSelection = 7;
                return;
            }

            case 6:
                advancePlayer(true);
                advancePlayer(true);
                queueSequence(dialogX, 2, bonusCount2, false);
                menuSelection = 11;
                // break has the same effect as return here, since nothing follows the switch.
                break;

            case 7: {
                activeRules = new byte[ruleTableD.length];
                activeRules = ruleTableD;
                menuIndex = 0;
                int ids[];
                dialogLines = new int[(ids = new int[]{21, 22, 23, 24, 25, 26}).length];
                System.arraycopy(ids, 0, dialogLines, 0, ids.length);
                buildSelectFlag = 0;
                dialogTable = new int[3][2];
                int sprites[] = findSpritesByType(4);
                // Rows of dialogTable with no matching sprite stay at 0, 0. dialogY is -1 from
                // here on in this step.
                dialogY = -1;
                for (int index = 0; index < sprites.length; ++index) {
                    short sprite[][];
                    if ((sprite = getSprite(sprites[index]))[0][8] == -1) {
                        if (sprite[0][9] == 0) {
                            dialogTable[1][0] = getUnitX(sprite[0][0]);
                            dialogTable[1][1] = getUnitY(sprite[0][0]);
                        } else if (sprite[0][9] == 2) {
                            dialogTable[0][0] = getUnitX(sprite[0][0]);
                            dialogTable[0][1] = getUnitY(sprite[0][0]);
                        }
                    }
                }
                short entrySprite[][] = getSprite(findEntryIndex(0));
                dialogTable[2][0] = getUnitX(entrySprite[0][0]);
                dialogTable[2][1] = getUnitY(entrySprite[0][0]);
                queueSequence(dialogX, 5, fxY, false);
                menuSelection = 8;
                return;
            }

            case 8:
                advancePlayer(true);
                advancePlayer(true);
                queueSequence(dialogX, 0, bonusCount2, false);
                menuSelection = 6;
                return;

            case 11:
                setDelay(2000);
                menuSelection = 0;
                return;

            case 12:
                advancePlayer(true);
                nextStep = new int[1][2];
                nextStep[0][0] = getUnitX(dialogY);
                nextStep[0][1] = getUnitY(dialogY) - 1;
                animatingMove = false;
                queueSequence(dialogY, 0, dialogX, false);
                menuSelection = 17;
                return;

            case 15: {
                activeRules = new byte[ruleTableB.length];
                activeRules = ruleTableB;
                menuIndex = 0;
                int ids[];
                dialogLines = new int[(ids = new int[]{9, 10, 11, 12, 13}).length];
                System.arraycopy(ids, 0, dialogLines, 0, ids.length);
                buildSelectFlag = 0;
                dialogTable = new int[1][2];
                dialogX = findEntryIndex(0);
                int sprites[] = findSpritesByType(4);
                // Only the first type-4 sprite with owner 0 and type 0 is used. If none matches,
                // dialogY keeps its earlier value and dialogTable[0] stays 0, 0.
                for (int index = 0; index < sprites.length; ++index) {
                    short sprite[][];
                    if ((sprite = getSprite(sprites[index]))[0][8] == 0 && sprite[0][9] == 0) {
                        dialogY = sprite[0][0];
                        dialogTable[0][0] = getUnitX(sprite[0][0]) - 1;
                        dialogTable[0][1] = getUnitY(sprite[0][0]);
                        break;
                    }
                }
                queueSequence(dialogX, 5, dialogY, false);
                menuSelection = 0;
                return;
            }

            case 16: {
                activeRules = new byte[ruleTableC.length];
                activeRules = ruleTableC;
                menuIndex = 0;
                int ids[];
                dialogLines = new int[(ids = new int[]{14, 15, 16, 17, 18, 19, 20}).length];
                System.arraycopy(ids, 0, dialogLines, 0, ids.length);
                queueSequence(dialogX, 5, -1, false);
                menuSelection = 0;
                return;
            }

            case 17:
                openPanel(8);
                menuSelection = 0;
                return;

            default:
                break;
        }
    }

    /**
     * Each setup row supplies slots 0 to 2. Slot 2, the level, must be 0 to 3 because it indexes
     * rotationTable. Income slots 7 to 10 are the column sums of rows 0 to level: level 1 gives
     * 3+1, 0+2, 0, 0, that is 4, 2, 0, 0.
     */
    private static void initPlayers(int count, int[][] setup) {
        playerStats = new int[count][26];
        for (int player = 0; player < count; ++player) {
            playerStats[player][0] = setup[player][0];
            playerStats[player][1] = setup[player][1];
            playerStats[player][2] = setup[player][2];
            playerStats[player][7] = 0;
            playerStats[player][8] = 0;
            playerStats[player][9] = 0;
            playerStats[player][10] = 0;
            for (int level = 0; level <= playerStats[player][2]; ++level) {
                playerStats[player][7] += rotationTable[level][0];
                playerStats[player][8] += rotationTable[level][1];
                playerStats[player][9] += rotationTable[level][2];
                playerStats[player][10] += rotationTable[level][3];
            }
            loadSpriteAt(playerStats[player][1], playerStats[player][2]);
        }
        activePlayer = 0;
        playerCount = count;
        playerFlags = new byte[count][32];
        // mapLayers is cleared and neighbours are rebuilt only after every player's stats and
        // playerCount are in place.
        mapLayers = (int[][]) null;
        for (int player = 0; player < count; ++player) {
            rebuildNeighbors(player);
        }
    }

    private static void releasePlayers() {
        playerStats = (int[][]) null;
        playerFlags = (byte[][]) null;
    }

    /**
     * Slot 0 of the active player decides the turn. With 0, the AI turn runs once after a round
     * wraps, and commands are processed otherwise. With 1, updateState runs and queued commands
     * are dropped. Any other value does nothing.
     */
    private static void updateTurn() {
        int[] stats;
        if ((stats = playerStats[activePlayer])[0] == 0) {
            if (battleReady) {
                runAiTurn();
                battleReady = false;
                return;
            }
            processCommands();
            return;
        }
        if (stats[0] == 1) {
            updateState();
            commandCount = 0;
        }
    }

    private static void nextTurn() {
        advancePlayer(false);
    }

    /**
     * activePlayer wraps modulo playerCount. Each wrap to 0 counts a round in inputY and arms
     * battleReady. Income uses a percentage: slot 24 = 3 with bonusStep 10 gives 120, and slot 25
     * = 2 raises it to 140. An income of 5 then adds 5 * 140 / 100 = 7, with integer division
     * truncating. Slot 24 = 0 keeps the base at 100.
     */
    private static void advancePlayer(boolean skipControl) {
        ++activePlayer;
        activePlayer %= playerCount;
        cursorMode = 0;
        if (activePlayer == 0) {
            ++inputY;
            battleReady = true;
        }
        int bonusPercent = 100;
        if (playerStats[activePlayer][24] != 0) {
            bonusPercent = 100 + (playerStats[activePlayer][24] - 1) * bonusStep;
        }
        int totalPercent = bonusPercent + playerStats[activePlayer][25] * bonusStep;
        // add the per-turn income, scaled by the bonus percentage
        for (int resource = 0; resource < 4; ++resource) {
            // The same amount is added to slots 3 to 6 and to slots 11 to 14.
            playerStats[activePlayer][3 + resource] += playerStats[activePlayer][7 + resource] * totalPercent / 100;
            playerStats[activePlayer][11 + resource] += playerStats[activePlayer][7 + resource] * totalPercent / 100;
        }
        for (int entry = 0; entry <= entryCount; ++entry) {
            if (cacheLoaded[entry]) {
                // -2 clears only bit 0, leaving the other bits of slot 11.
                entryTable[entry][0][11] &= -2;
            }
        }
        killCount = 0;
        actionCount = 0;
        hudWidth = 1 + playerStats[activePlayer][23];
        // With skipControl true, as in the scripted steps, resetGame is never reached.
        if (!skipControl) {
            int[] stats;
            if ((stats = playerStats[activePlayer])[0] == 0) {
                return;
            }
            if (stats[0] == 1) {
                resetGame();
            }
        }
    }

    private static final boolean isOwnedByPlayer(short[][] sprite) {
        short owner;
        // activePlayer is never negative after the modulo, so an owner of -1 never matches.
        if ((owner = sprite[0][8]) == activePlayer) {
            return true;
        }
        return false;
    }

    private static boolean isValidType(short[][] sprite) {
        short type;
        if ((type = sprite[0][9]) != 0 && type != 1 && type != 2) {
            return false;
        }
        return true;
    }

    // reads the AI settings of a map from the resource /m<n>s
    private static void loadConfig(int mapNumber) {
        // hasSound is cleared in every mode, but the file is read only in gameMode 2. Map 3 reads
        // "/m3s".
        hasSound = false;
        if (gameMode != 2) {
            return;
        }
        String path = new StringBuffer().append("/m").append(mapNumber).append("s").toString();
        try {
            DataInputStream stream;
            (stream = new DataInputStream(Class.forName("M").getResourceAsStream(path))).readByte();
            aiLevel = stream.readByte();
            aiStrength = stream.readByte();
            // aiDisabled stays true only if both thresholds are -1.
            aiDisabled = true;
            for (int index = 0; index < 2; ++index) {
                aiThresholds2[index] = stream.readShort();
                if (aiThresholds2[index] != -1) {
                    aiDisabled = false;
                }
            }
            bulletSpeed = aiThresholds2[1];
            for (int index = 0; index < 2; ++index) {
                aiRanges[index] = stream.readShort();
            }
            aiMode = stream.readByte();
            for (int index = 0; index < 2; ++index) {
                aiMinGain[index] = stream.readByte();
                aiDone[index] = false;
            }
            aiParamA = stream.readByte();
            aiParamB = stream.readByte();
            stream.close();
            return;
        } catch (ClassNotFoundException ignored) {
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    /**
     * Victory is checked before any AI step. Only in gameMode 2 on player 0's turn: any threshold
     * set queues the first command; otherwise aiMode 0 picks rule A, 1 picks rule B, and other
     * modes do nothing.
     */
    private static void runAiTurn() {
        if (isFinished) {
            return;
        }
        if (checkVictory()) {
            queueEndTurnCommand();
            return;
        }
        if (gameMode == 2 && activePlayer == 0) {
            if (!aiDisabled) {
                queueFirstCommand();
                return;
            }
            switch (aiMode) {
                case 0:
                    applyRuleA();
                    return;

                case 1:
                    applyRuleB();
                    break;

                default:
                    break;
            }
        }
    }

    private static void applyRuleA() {
        // Rule 0 fires when player 1 leads by at least aiMinGain[0], and rule 1 when player 0
        // leads by at least aiMinGain[1]. Scores 4 and 7 give a gain of 3 for rule 0 and -3 for
        // rule 1. At most one rule fires per call, and rules already done or with range -1 are
        // skipped.
        int firstScore = playerStats[0][15] - playerStats[0][17];
        int secondScore = playerStats[1][15] - playerStats[1][17];
        int triggered = 0;
        for (int rule = 0; rule < 2 && triggered == 0; ++rule) {
            if (!aiDone[rule] && aiRanges[rule] != -1) {
                int gain = secondScore - firstScore;
                if (rule == 1) {
                    gain = -gain;
                }
                if (gain >= aiMinGain[rule]) {
                    queueUnitCommand(rule);
                    triggered = 1;
                }
            }
        }
    }

    private static void applyRuleB() {
        int triggered = 0;
        for (int rule = 0; rule < 2 && triggered == 0; ++rule) {
            if (!aiDone[rule] && aiRanges[rule] != -1) {
                // Rule r checks the other player, 1 - r, so players 0 and 1 must both exist. Slots
                // 24, 23 and 25 of 1, 2 and 0 sum to 3, which meets a minimum of 3.
                int opponent = 1 - rule;
                int level;
                if ((level = playerStats[opponent][24] + playerStats[opponent][23] + playerStats[opponent][25]) >= aiMinGain[rule]) {
                    queueUnitCommand(rule);
                    triggered = 1;
                }
            }
        }
    }

}
