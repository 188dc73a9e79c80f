import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// This file is an excerpt of the GameCanvas class (part 12 of 15). Other parts of the class
// hold the remaining members, so some members used below may be declared elsewhere.
// Members used here but declared in other parts:
//   private static final short[] speedTable
//   private static void openPanel(int commandIndex)
//   private static void openPanelCentered(int index)
//   private static void fillRemainingSlots()
//   private static void gotoMenuState()
//   private static int[] listOwnedUnits(int index)
//   private static boolean isValidType(short[][] unit)
//   private static void updateUnitSlot(int slot, boolean flag)
//   private static void freeSprite(int index)
//   private static void runAiTurn()
//   private static void addSlotOfType(int type)
//   private static void activateSprite(short[][] sprite)
//   private static void showCursor()
//   private static void hideCursor()
//   private static void startPlayback(int index)
//   private static void startSpriteEntry(short[][] sprite, boolean flag)
//   private static void spawnUnit(int x, int y, int type, int owner)
//   private static void restartSprite(short[][] sprite, int state)
//   private static void setTileFlag(int x, int y)
//   private static void setCursorPosition(int x, int y)
//   private static void markVisible(int x, int y, boolean flag)
//   private static void clearHighlightArea(int x, int y, int w, int h)
//   private static void paintTerrainArea(int x, int y, int w, int h, short[][] units)
//   private static boolean isOwnedByPlayer(short[][] unit)
//   private static int getUnitStrength(short[] unit)
//   private static short[] createUnitState(int index)
//   private static short[][] getSprite(int index)
//   private static void drawBottomBar(Graphics graphics)
//   private static void drawWheel(Graphics graphics)
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
  private static int[][] keyCodeMap = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101}, {8, 104}, {9, 105}};
  private static int[][] keyCodeMap2 = {{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {42, 123}, {35, 124}, {-6, 108}, {-7, 107}, {51, 115}, {49, 113}, {50, 114}, {56, 120}, {52, 116}, {54, 118}, {53, 117}, {-5, 125}};
  public static short[][][] tileGrid;
  private static short[] menuState;
  private static int cellX;
  private static int cellY;
  private static int animTimer;
  private static short[][][][] animTable;
  private static short[][][] activeSprites;
  private static int[][] damageDelta = new int[4][2];
  private static int[][] highScores;
  private static int commandIndex;
  private static byte[] cursorBuf = new byte[1];
  private static int activePlayer;
  private static int[] angleTable;
  private static short[] iconData;
  private static int menuItem;
  private static short[][] selectedUnits;
  private static short[][] barIcons;
  private static short[][] arrowIcons;
  private static short[][] effectSprites;
  private static int inputY;
  private static int inputDelay;
  private static int action;
  private static int[] bitStream;
  private static int hudWidth;
  private static int fire;
  private static boolean isKeyHeld;
  private static boolean isFirstEntry;
  private static int currentMode;
  private static boolean canSave;
  private static boolean canUndo;
  private static Image cursorImage;
  private static Image buttonImage;
  public static int commandCount;
  private static int defaultSpeed = 7;
  private static int inputDelay2;
  private static int bossY;
  private static int bossX;
  private static short[] aiThresholds = new short[2];
  private static short[] aiRanges = new short[2];
  private static boolean[] aiDone = new boolean[2];
  private static int bonusCount = -1;
  private static int actionCount = -1;
  private static int actionSlot = -1;
  private static boolean attackPending = false;
  private static int commandId;
  private static int currentSlot2;
  private static int hoverUnit;
  private static boolean hasSound;
  private static boolean clearAttack;
  private static boolean fired3;
  private static short[][] itemTable;
  private static int itemX;
  private static int cursorFrame;
  private static boolean isInputLocked;
  private static int aiParamA;
  private static int aiParamB;
  private static int commandSource;
  private static int currentSlot;
  private static int lastCommand;
  private static int chapterIndex;
  private static int attackerBonus;
  private static int defenderBonus;
  private static boolean commandReady;
  private static int gameMode;
  private static int bonusTimer;
  private static long timerMillis;
  private static int[][] actionKeyCodes = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
  private static final byte[] levelSteps = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  private static int[][] playerStats;
  private static int playerCount;
  private static final short[][] menuItemIds = {{142, 144, 145, 146}, {141, 147, 148, 149, 150, 151}};
  private static Image backBuffer = null;
  private static int lastCommand2 = -2;
  private static int historyIndex;
  private static int nextSong;
  private static int cameraX;
  private static boolean aiEnabled2;
  private static boolean cursorActionAvailable;
  private static int elapsedTicks;
  private static int activeCount;
  private static boolean attackMade;
  public static int cursorY;
  public static int cursorX;
  private static int cursorMode;

  private static boolean checkVictory() {
    for (int player = 0; player < playerCount; player++) {
      // A player is out when field 24 reaches zero, or when field 23 is zero and listOwnedUnits
      // finds nothing.
      if (playerStats[player][24] == 0 || playerStats[player][23] == 0 && listOwnedUnits(player) == null) {
        // In mode 1 any elimination sets hasSound. Otherwise it is set only when player 1 is the
        // one out. queueEndTurnCommand uses it to choose 219 or 220.
        hasSound = gameMode == 1 || player == 1;
        return true;
      }
    }
    if (gameMode == 2) {
      // In mode 2, aiParamA picks the win condition and aiParamB gives its limit.
      switch (aiParamA) {
        case 1: {
          if (playerStats[0][16] >= aiParamB) {
            hasSound = true;
            return true;
          }
          break;
        }
        case 2: {
          if (inputY > aiParamB) {
            hasSound = true;
            return true;
          }
          break;
        }
        case 3:
          int total = playerStats[0][19] + playerStats[1][20];
          if (total >= aiParamB) {
            hasSound = true;
            return true;
          }
          break;
        case 4:
          if (inputY > aiParamB) {
            hasSound = false;
            return true;
          }
        default:
          break;
      }
    }
    return false;
  }

  private static void queueFirstCommand() {
    isFirstEntry = true;
    // Saves the input delay and mode so restorePreviousMode can put them back once the queue
    // finishes.
    defenderBonus = inputDelay;
    attackerBonus = currentMode;
    commandId = aiThresholds[0];
    commandReady = true;
    currentMode = 1;
    commandSource = 0;
    // -1 marks an empty entry, so the second entry is used directly and marked as source 1. This
    // keeps processCommandQueue from opening it twice.
    if (commandId == -1) {
      commandId = aiThresholds[1];
      commandSource = 1;
    }
  }

  private static void queueUnitCommand(int index) {
    aiDone[index] = true;
    defenderBonus = inputDelay;
    attackerBonus = currentMode;
    commandId = aiRanges[index];
    commandReady = true;
    currentMode = 1;
    commandSource = 2;
  }

  private static void queueEndTurnCommand() {
    defenderBonus = inputDelay;
    attackerBonus = currentMode;
    if (hasSound) {
      commandId = 219;
    } else {
      commandId = 220;
    }
    commandReady = true;
    currentMode = 1;
    commandSource = 3;
  }

  private static void processCommandQueue() {
    // The first call opens the queued panel. Later calls advance the queue according to
    // commandSource.
    if (commandReady) {
      if (commandSource == 3) {
        openPanelCentered(commandId);
      } else {
        openPanel(commandId);
      }
      commandReady = false;
    } else {
      switch (commandSource) {
        case 0:
          // After the first entry, the second is opened only if it is set.
          if (aiThresholds[1] != -1) {
            openPanel(aiThresholds[1]);
            commandSource = 1;
          } else {
            restorePreviousMode();
          }
          break;
        case 1:
          restorePreviousMode();
          break;
        case 2:
          restorePreviousMode();
          break;
        case 3:
          // The end-of-turn command leaves to the menu instead of restoring the saved mode.
          gotoMenuState();
          break;
      }
    }
  }

  private static void restorePreviousMode() {
    inputDelay = defenderBonus;
    currentMode = attackerBonus;
    centerCameraOnCursor();
  }

  private static int noSelection() {
    return -1;
  }

  private static void changeMode(int pendingAction) {
    // A mode is already saved in inputDelay. Overwriting it with 2 would stop processActionState
    // from returning to the mode that was active before.
    if (inputDelay == 2) {
      return;
    }
    hideCursor();
    // The current mode is kept in inputDelay and restored by processActionState when this pending
    // action runs.
    inputDelay = currentMode;
    currentMode = 2;
    itemX = pendingAction;
    if (selectedUnits != null) {
      startPlayback(noSelection());
    }
  }

  /**
   * Only lengthens the timer and never shortens it: with 300 ms left, extendTimer(1000) sets 1000,
   * but extendTimer(200) does nothing.
   */
  private static void extendTimer(long duration) {
    if (timerMillis < duration) {
      // The busy count rises only when the timer starts from zero, so the timer holds at most one
      // count however often it is extended.
      if (timerMillis == 0L) {
        incrementBusy();
      }
      timerMillis = duration;
    }
  }

  private static void tickTimer(final long elapsed) {
    if (timerMillis != 0L) {
      timerMillis -= elapsed;
      // Clamps an overshoot to zero and releases the timer's single busy count exactly once.
      if (timerMillis <= 0L) {
        timerMillis = 0L;
        decrementBusy();
      }
    }
  }

  private static final void incrementBusy() {
    bonusTimer++;
  }

  private static final void decrementBusy() {
    bonusTimer--;
  }

  private static void processActionState() {
    // Restores the mode saved by changeMode. The pending action in itemX runs only if that mode is
    // 0.
    currentMode = inputDelay;
    if (currentMode == 0)
      switch (itemX) {
        case 0:
          showCursor();
          commandCount = 0;
          centerCameraOnCursor();
          break;
        case 1:
          // Field 12 is the unit's strength. It is clamped to zero so case 2 can detect removal
          // with an exact == 0 test.
          selectedUnits[0][12] -= cursorFrame;
          if (selectedUnits[0][12] <= 0) {
            selectedUnits[0][12] = 0;
            restartSprite(selectedUnits, 4);
            startSpriteEntry(selectedUnits, true);
          } else {
            restartSprite(selectedUnits, 0);
            activateSprite(selectedUnits);
          }
          restartSprite(itemTable, 0);
          activateSprite(itemTable);
          // Bit 64 stays set on the target while the hit is shown; case 2 clears it with &= -65,
          // which is ~64.
          selectedUnits[1][11] |= 64;
          extendTimer(1000L);
          // Queues case 2 for the next pass through this method, after the 1000 ms timer.
          changeMode(2);
          break;
        case 2:
          {
            int removed = 0;
            if (selectedUnits[0][12] == 0) {
              short x = selectedUnits[1][1];
              short y = selectedUnits[1][2];
              short unitId = tileGrid[y][x][5];
              short owner = selectedUnits[0][8];
              if (playerStats[1][0] == 1 && (gameMode == 2 || gameMode == 0)) {
                updateUnitSlot(unitId, true);
                fillRemainingSlots();
              }
              playerStats[activePlayer][16]++;
              // An owner of -1 marks an unowned unit, which updates no owner statistics.
              if (owner != -1) {
                if (isValidType(selectedUnits)) {
                  playerStats[owner][20]++;
                  short unitType = selectedUnits[0][9];
                  playerStats[owner][23 + unitType]--;
                } else {
                  playerStats[owner][17]++;
                }
              }
              selectedUnits = (short[][]) null;
              freeSprite(unitId);
              // Zero in tile field 5 means an empty tile, as loadTerrainInfo treats it.
              tileGrid[y][x][5] = 0;
              removed = 1;
            } else {
              if (gameMode == 2 || gameMode == 0) {
                attackMade = true;
                short x = selectedUnits[1][1];
                short y = selectedUnits[1][2];
                short unitId;
                updateUnitSlot(unitId = tileGrid[y][x][5], false);
              }
              selectedUnits[1][11] &= -65;
            }
            // While anything still holds the busy count, the return to cursor mode is left for
            // later. Otherwise it runs at once by re-entering with itemX = 0.
            if (bonusTimer == 0) {
              itemX = 0;
              processActionState();
            }
            if (removed != 0) {
              runAiTurn();
            }
          }
          break;
        case 3:
          restartSprite(itemTable, 0);
          activateSprite(itemTable);
          selectedUnits[0][12] -= cursorFrame;
          short unitType = selectedUnits[0][9];
          short owner;
          int tableRow;
          int tableColumn;
          // Unowned units take their base values from table row 2, column 0.
          if ((owner = selectedUnits[0][8]) == -1) {
            tableRow = 2;
            tableColumn = 0;
          } else {
            tableRow = playerStats[owner][1];
            tableColumn = playerStats[owner][2];
          }
          // A unit is captured once its strength falls to a third of its base value
          int threshold = animTable[tableRow][tableColumn][unitType][0] / 3;
          // Integer division: a base of 10 gives a threshold of 3, so the capture happens at
          // strength 3 or less.
          if (selectedUnits[0][12] <= threshold) {
            short capturer = itemTable[0][8];
            short previousOwner = selectedUnits[0][8];
            short x = selectedUnits[1][1];
            short y = selectedUnits[1][2];
            short unitId = tileGrid[y][x][5];
            if (playerStats[1][0] == 1 && (gameMode == 2 || gameMode == 0))
              updateUnitSlot(unitId, true);
            playerStats[activePlayer][18]++;
            // Indices from 23 onward count owned units per type, and the type is used as the
            // offset.
            playerStats[activePlayer][23 + unitType]++;
            if (previousOwner != -1) {
              playerStats[previousOwner][20]++;
              playerStats[previousOwner][23 + unitType]--;
            } else
              playerStats[activePlayer][19]++;
            // Derived from the active player's count of type-0 units: three such units give 4.
            hudWidth = 1 + playerStats[activePlayer][23];
            selectedUnits = (short[][]) null;
            freeSprite(unitId);
            spawnUnit(capturer, unitType, x, y);
            if (playerStats[1][0] == 1 && (gameMode == 2 || gameMode == 0)) {
              if (activePlayer == 1)
                addSlotOfType(1);
              else if (activePlayer == 0)
                addSlotOfType(2);
            }
            if (bonusTimer == 0) {
              itemX = 0;
              processActionState();
            }
            runAiTurn();
          } else {
            restartSprite(selectedUnits, 0);
            activateSprite(selectedUnits);
            selectedUnits[1][11] |= 64;
            extendTimer(1000L);
            changeMode(2);
          }
          break;
      }
  }

  private static void showMoveRange(short[][] unit, int x, int y) {
    menuState[5] = 0;
    menuState[6] = 0;
    menuState[7] = 0;
    // Removes the previous highlight rectangle and marker, stored in menuState, before painting
    // the new range.
    clearHighlightArea(menuState[9], menuState[10], menuState[12], menuState[13]);
    markVisible(menuState[1], menuState[2], false);
    // Movement range comes from unit field 6, and menuState[5] = 0 marks a move. The attack
    // version uses field 10 and marks 1.
    paintTerrainArea(x, y, unit[0][6], 1, unit);
    setTileFlag(x, y);
  }

  private static void showAttackRange(short[][] unit, int x, int y) {
    menuState[5] = 1;
    menuState[6] = 0;
    menuState[7] = 0;
    clearHighlightArea(menuState[9], menuState[10], menuState[12], menuState[13]);
    markVisible(menuState[1], menuState[2], false);
    paintTerrainArea(x, y, unit[0][10], 0, unit);
  }

  private static void finishUnitTurn(short[][] unit) {
    if (playerStats[1][0] == 1 && (gameMode == 2 || gameMode == 0)) {
      if (canUndo) {
        updateUnitSlot(unit[0][0], false);
      }
      if (canUndo || attackMade) {
        fillRemainingSlots();
      }
      attackMade = false;
    }
    // Per-turn flags are cleared so the next unit does not inherit them.
    canUndo = false;
    canSave = false;
    attackPending = false;
    // Bit 1 of field 11 marks that the unit has finished its turn.
    unit[0][11] |= 1;
  }

  private static void showUnitActions(short[][] unit) {
    short x = unit[1][1];
    short y = unit[1][2];
    menuState[5] = 0;
    menuState[6] = 0;
    menuState[7] = 0;
    clearHighlightArea(menuState[9], menuState[10], menuState[12], menuState[13]);
    markVisible(menuState[1], menuState[2], false);
    paintTerrainArea(x, y, 2, 3, unit);
    setCursorPosition(x, y);
    cursorMode = 5;
  }

  private static final int cosDegrees(final int degrees) {
    // Uses the identity cos(d) = sin(90 - d), so any whole degree value is accepted.
    return sinDegrees(90 - degrees);
  }

  // Sine lookup; the table covers the first quadrant in 2-degree steps
  private static int sinDegrees(int degrees) {
    // Java's % keeps the dividend's sign, so -30 % 360 is -30 and needs the +360 to land in
    // 0..359; cosDegrees relies on this because 90 - degrees goes negative above 90.
    int angle;
    if ((angle = degrees % 360) < 0)
      angle += 360;
    // The indices used below range from 0 to 45, so speedTable must hold at least 46 entries. For
    // example, -30 becomes 330, falls to the last branch as 60, and reads speedTable[15].
    if (angle < 90) {
      return speedTable[angle / 2];
    }
    if (angle < 180) {
      angle -= 90;
      return -speedTable[(90 - angle) / 2];
    }
    if (angle < 270) {
      angle -= 180;
      return -speedTable[angle / 2];
    }
    angle -= 270;
    return speedTable[(90 - angle) / 2];
  }

  private static void loadSprites() {
    try {
      cursorImage = Image.createImage("/c.png");
      buttonImage = Image.createImage("/p.png");
    } catch (IOException ignored) {
    }
    angleTable = null;
    cursorActionAvailable = true;
    barIcons = new short[6][];
    barIcons[0] = createUnitState(19);
    barIcons[1] = createUnitState(18);
    barIcons[2] = createUnitState(20);
    barIcons[3] = createUnitState(15);
    barIcons[4] = createUnitState(14);
    barIcons[5] = createUnitState(17);
    arrowIcons = new short[4][];
    arrowIcons[0] = createUnitState(13);
    arrowIcons[1] = createUnitState(10);
    arrowIcons[2] = createUnitState(12);
    arrowIcons[3] = createUnitState(11);
    effectSprites = new short[4][];
    effectSprites[0] = createUnitState(21);
    effectSprites[1] = createUnitState(23);
    effectSprites[2] = createUnitState(25);
    effectSprites[3] = createUnitState(27);
    iconData = createUnitState(16);
  }

  private static void paintScreen(Graphics graphics) {
    // Clip spans the whole 176x208 screen before the bars are drawn.
    graphics.setClip(0, 0, 176, 208);
    drawBottomBar(graphics);
    if (currentMode == 0 && isInputLocked
            && (playerStats[activePlayer][0] != 1 || aiEnabled2)) {
      drawWheel(graphics);
    }
  }

  private static void centerCameraOnCursor() {
    // Cursor coordinates are already in tiles. The grid is indexed by row (y) first, then column
    // (x).
    int column = cursorX / 1;
    int row = cursorY / 1;
    loadTerrainInfo(tileGrid[row][column]);
  }

  private static void loadTerrainInfo(short[] tile) {
    short unitId = tile[5];
    short[][] unit = (short[][]) null;
    if (unitId == 0) {
      // angleTable is null when the tile is empty. Otherwise it holds three unit fields and the
      // tile strength.
      angleTable = null;
    } else {
      unit = getSprite(unitId);
      angleTable = new int[4];
      angleTable[0] = unit[0][12];
      angleTable[1] = unit[0][13];
      angleTable[2] = unit[0][14];
      angleTable[3] = getUnitStrength(tile);
    }
    cursorActionAvailable = false;
    boolean available = false;
    isKeyHeld = false;
    // Outside mode 0 both cursor flags stay false.
    if (currentMode != 0) {
      return;
    }
    switch (cursorMode) {
      case 0:
        if (unit != null && isOwnedByPlayer(unit)) {
          available = true;
        }
        break;
      case 1:
        available = true;
        break;
      case 2:
        // Empty tiles count only when bit 8 of tile field 3 is set.
        if (unit == null && (tile[3] & 8) != 0) {
          available = true;
        }
        break;
      case 3:
        if (unit != null && !isOwnedByPlayer(unit) && (tile[3] & 8) != 0) {
          available = true;
        }
        break;
      case 4:
        if (unit != null && !isOwnedByPlayer(unit) && isValidType(unit)) {
          if ((tile[3] & 8) != 0) {
            available = true;
          }
        }
        break;
      case 5:
        if (unit == null && (tile[3] & 8) != 0) {
          available = true;
        }
        break;
    }
    // Cursor actions are offered only to players of type 0, and never in game mode 3.
    if (playerStats[activePlayer][0] == 0 && gameMode != 3) {
      cursorActionAvailable = available;
    }
    if (playerStats[activePlayer][0] == 0) {
      isKeyHeld = true;
      if (isInputLocked && canSave) {
        isKeyHeld = false;
      }
    }
  }
}
