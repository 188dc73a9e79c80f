import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
   private static int keyCodeMap[][] = new int[][]{{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101}, {8, 104}, {9, 105}};
   private static int actionKeyCodes[][] = new int[][]{{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
   private static int keyCodeMap2[][] = new int[][]{{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {42, 123}, {35, 124}, {-6, 108}, {-7, 107}, {51, 115}, {49, 113}, {50, 114}, {56, 120}, {52, 116}, {54, 118}, {53, 117}, {-5, 125}};
   private static Image[] images;
   private static byte[] cursorBuf = new byte[1];
   private static int cameraX3;
   private static int cameraX;
   private static int cameraY;
   private static int cameraX2;
   private static int cameraY2;
   private static Image backBuffer = null;
   private static final byte[][] sizeTable = new byte[][]{{2, 3, 4, 4}, {2, 3, 4, 4}};
   private static short[][][][] animTable;
   private static byte[][] byteTable;
   private static int entryCount;
   private static int activeCount;
   private static int elapsedTicks;
   private static short[] menuState;
   private static int menuIndex;
   private static int cursorRow;
   private static int cursorCol;
   private static int animTimer;
   private static int cellX;
   private static int cellY;
   private static int pendingAction;
   private static int viewX = 0;
   private static int viewWidth = 176;
   private static int viewHeight = 208;
   private static int viewY = 0;
   private static short[] detailRecord;
   private static int bulletCount;
   private static int bulletY;
   private static int bulletSpeed;
   private static int hudWidth;
   private static int detailSprite;
   private static int bulletMax;
   private static int firstVisibleRow;
   private static int[][] damageDelta = new int[4][2];
   private static int[] hitPoints = new int[3];
   private static boolean isGameOver;
   private static boolean isVictory;
   private static int headerValue;
   private static short[][] buildingGrid;
   private static boolean canScrollUp = false;
   private static boolean canScrollDown = false;
   private static boolean isPaused2;
   private static int activeLevel = -1;
   private static int[] bestMoves;
   private static int summaryValue;
   private static int[][] highScores;
   private static int[][] enemyStats;
   private static int[][] comboTable;
   private static short[] playerSprites;
   private static int commandSource;
   private static final short[][] menuItemIds = new short[][]{
      {142, 144, 145, 146}, {141, 147, 148, 149, 150, 151}
   };
   private static short[][][] levelFlags;
   private static short[][] currentMap;
   private static int battleStatus;
   private static int frameIndex;
   private static int actionSlot;
   private static int buildSelectFlag = -1;
   private static int fxY;
   private static int activePlayer;
   private static int playerCount;
   private static int[][] playerStats2;
   private static byte[][] playerFlags;
   private static int stageIndex;
   private static boolean hasSound;
   private static short[][] bonusTable;
   private static boolean isFirstEntry;
   private static boolean isKeyHeld;
   private static short[][] barIcons;
   private static short[][] arrowIcons;
   private static short[][] effectSprites;
   private static int killCount;
   private static int actionCount;
   private static short[][] itemTable2;
   private static int currentMode;
   private static int inputY;
   private static int bonusStep;
   private static int maxKills;
   private static int maxActions;
   private static int currentTurn;
   private static int gameMode;
   private static int bestTurn = 0;

   /**
    * currentTurn becomes entry[1] + 1. If the frame's target equals battleStatus, edit mode is
    * entered instead of loading that map.
    */
   private static void advanceTurn(short[] entry) {
      int turn = entry[1];
      turn++;
      currentTurn = turn;
      if (currentMap[frameIndex][2] == battleStatus) {
         enterEditMode();
      } else {
         loadMap(currentMap[frameIndex][2]);
      }
   }

   private static void drawSlotPanel(Graphics g, short[] entry) {
      canScrollUp = true;
      canScrollDown = true;
      if (bulletCount == 0) {
         canScrollUp = false;
      }

      if (bulletCount == bulletY) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      // Panel viewport is x 13..163 and y 71..186 (71 + 115). The scroll arrows sit at x 163 and
      // 186 is the bottom limit.
      g.setClip(13, 71, 150, 115);
      drawWrappedText(g, entry[2], 13, 71, 150, 115, bulletCount, 20);
   }

   private static void drawVersionPanel(Graphics g) {
      String version = null;
      g.setClip(13, 71, 150, 115);
      canScrollUp = true;
      canScrollDown = true;
      if (bulletCount == 0) {
         canScrollUp = false;
      }

      // Nothing to scroll when bulletY is 0.
      if (bulletY == 0 || bulletCount == bulletY) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      // Content is shifted up by bulletCount pixels.
      int y = 71 - bulletCount;
      int lineHeight = cursorBuf[cameraX3] + 2;
      g.setClip(13, 71, 150, 115);
      drawSprite(g, 231, 88, y, 17);
      y += lineHeight;
      // The height limit is what remains of the viewport below y.
      drawWrappedText(g, 230, 13, y, 150, 186 - y, 0, 17);
      y += lineHeight * (countLines(230, 150) + 1);
      drawSprite(g, 228, 88, y, 17);
      y += lineHeight;
      version = ((MIDlet)GameMidlet.midlet).getAppProperty("MIDlet-Version");
      // Drawn only when the application descriptor defines MIDlet-Version.
      if (version != null) {
         g.setClip(13, 71, 150, 115);
         g.setColor(3342336);
         g.drawString("V" + version, 88, y, 17);
      }
   }

   /**
    * Pixel-based limit: content height (lines of text 230, plus 3 extra lines, plus 40 px) minus
    * the 115 px viewport, floored at 0. Example: line height 14 and 10 lines give 14 * 13 + 40 -
    * 115 = 107.
    */
   private static void initScrollLayout() {
      int lineHeight = cursorBuf[cameraX3] + 2;
      isFirstEntry = false;
      isKeyHeld = true;
      bulletY = lineHeight * (countLines(230, 150) + 3);
      bulletY += 40;
      bulletY -= 115;
      if (bulletY < 0) {
         bulletY = 0;
      }

      bulletCount = 0;
   }

   /**
    * Moves 18 px per key and clamps to the range 0 to bulletY.
    */
   private static void scrollBy18(int keys) {
      if (keys != 0) {
         bulletCount += 18 * keys;
         if (bulletCount < 0) {
            bulletCount = 0;
         }

         if (bulletCount > bulletY) {
            bulletCount = bulletY;
         }
      }
   }

   /**
    * Here bulletY counts text lines, not pixels. It is the total lines minus the lines that fit in
    * 115 px. Example: line height 14 fits 115 / 14 = 8 lines, so 20 lines give a maximum of 12.
    * scrollBy therefore moves one line per key.
    */
   private static void initScrollPanel(short[] entry) {
      bulletY = countLines(entry[2], 150) - 115 / (cursorBuf[cameraX3] + 2);
      if (bulletY < 0) {
         bulletY = 0;
      }

      bulletCount = 0;
      isFirstEntry = false;
      isKeyHeld = true;
   }

   private static void scrollBy(int keys) {
      if (keys != 0) {
         bulletCount += keys;
         if (bulletCount < 0) {
            bulletCount = 0;
         }

         if (bulletCount > bulletY) {
            bulletCount = bulletY;
         }
      }
   }

   /**
    * entry[2] is then read by initScrollPanel as the text id to measure.
    */
   private static void saveValueAndInit(short[] entry) {
      entry[2] = (short)bulletSpeed;
      initScrollPanel(entry);
   }

   /**
    * Reads row frame + 3 of the unit table. Columns 0..2 are shown as hitPoints and 6..9 as costs;
    * column 11 is passed to setMenuState and column 12 is the detail text. headerValue totals the
    * content height in pixels for the scroll limit.
    */
   private static void loadSlotData(int frame) {
      int unit = playerStats2[activePlayer][2];
      int race = playerStats2[activePlayer][1];
      int rowHeight = effectSprites[0][13] + 2;
      headerValue = 18;

      for (int i = 0; i < 4; i++) {
         damageDelta[i][0] = animTable[race][unit][frame + 3][6 + i];
         if (damageDelta[i][0] != 0) {
            headerValue += rowHeight;
         }

         damageDelta[i][1] = playerStats2[activePlayer][3 + i];
      }

      isGameOver = true;
      isVictory = false;
      hitPoints[0] = animTable[race][unit][frame + 3][0];
      hitPoints[1] = animTable[race][unit][frame + 3][1];
      hitPoints[2] = animTable[race][unit][frame + 3][2];
      short cost = animTable[race][unit][frame + 3][11];
      detailSprite = animTable[race][unit][frame + 3][12];
      // isFirstEntry starts true and each failed check clears it. Any check placed before this
      // line would be overwritten.
      if (gameMode != 3) {
         isFirstEntry = true;
      }

      if (actionCount >= maxActions) {
         isFirstEntry = false;
      }

      int left = playerStats2[activePlayer][15] - playerStats2[activePlayer][17];
      if (left >= 15) {
         isFirstEntry = false;
      }

      for (int i = 0; i < 4; i++) {
         if (damageDelta[i][0] > playerStats2[activePlayer][3 + i]) {
            isFirstEntry = false;
         }
      }

      isKeyHeld = true;
      headerValue += 10;
      headerValue += 34;
      headerValue += 3 * rowHeight;
      headerValue += (getSpriteHeight() + 2) * countLines(animTable[race][unit][frame + 3][12], 150);
      firstVisibleRow = 0;
      setMenuState(cost, -1, levelLayouts[race][unit][frame + 3]);
      isPaused2 = true;
   }

   /**
    * The down arrow is raised by its height (index 13) so its bottom touches y 186.
    */
   private static void drawScrollArrows(Graphics g) {
      if (canScrollUp) {
         drawSpriteAt(g, arrowIcons[0], 163, 71);
      }

      if (canScrollDown) {
         drawSpriteAt(g, arrowIcons[1], 163, 186 - arrowIcons[1][13]);
      }
   }

   private static void drawSlotList(Graphics g) {
      int y = 71 + firstVisibleRow;
      if (detailRecord != null && isPaused2) {
         drawSpriteAt(g, arrowIcons[2], 13 + arrowIcons[0][12], 56);
         drawSpriteAt(g, arrowIcons[3], 59 - 2 * arrowIcons[0][12], 56);
      }

      canScrollUp = true;
      canScrollDown = true;
      if (firstVisibleRow == 0) {
         canScrollUp = false;
      }

      // Scrolling down is offered only while content extends past the 115 px viewport.
      if (headerValue + firstVisibleRow <= 115) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      g.setClip(13, 71, 150, 115);
      if (isVictory) {
         drawSprite(g, 131, 63, y, 20);
         drawSprite(g, 154, 113, y, 20);
      } else {
         drawSprite(g, 130, 63, y, 20);
         drawSprite(g, 131, 113, y, 20);
      }

      y += 18;

      for (int i = 0; i < 4; i++) {
         if (damageDelta[i][0] != 0 || isVictory && damageDelta[i][1] != 0) {
            drawSpriteClipped(g, effectSprites[i], 13, y, 13, 71, 150, 115);
            g.setClip(13, 71, 150, 115);
            y += effectSprites[0][13];
            drawNumber(g, damageDelta[i][0], 63, y, 36);
            drawNumber(g, damageDelta[i][1], 113, y, 36);
            y += 2;
         }
      }

      // Each section is skipped once y has passed the viewport bottom at 186.
      if (y > 186) {
         return;
      }

      if (isGameOver) {
         y += 16;
         drawSprite(g, 155, 63, y, 20);
         y += 6;
         y += effectSprites[0][13];
         drawSpriteClipped(
            g,
            barIcons[2],
            13 + effectSprites[0][12] - barIcons[2][12],
            y - barIcons[3][13],
            13,
            71,
            150,
            115
         );
         g.setClip(13, 71, 150, 115);
         drawNumber(g, hitPoints[0], 63, y, 36);
         y += 2;
         y += effectSprites[0][13];
         drawSpriteClipped(
            g,
            barIcons[4],
            13 + effectSprites[0][12] - barIcons[4][12],
            y - barIcons[3][13],
            13,
            71,
            150,
            115
         );
         g.setClip(13, 71, 150, 115);
         drawNumber(g, hitPoints[1], 63, y, 36);
         y += 2;
         y += effectSprites[0][13];
         drawSpriteClipped(
            g,
            barIcons[3],
            13 + effectSprites[0][12] - barIcons[3][12],
            y - barIcons[3][13],
            13,
            71,
            150,
            115
         );
         g.setClip(13, 71, 150, 115);
         drawNumber(g, hitPoints[2], 63, y, 36);
         y += 2;
      }

      if (y > 186) {
         return;
      } else {
         if (isVictory) {
            y += 16;
            drawSprite(g, 156, 63, y, 20);
            y += 6;

            for (int i = 0; i < 3; i++) {
               drawSpriteClipped(
                  g,
                  buildingGrid[i],
                  13 + buildingGrid[0][12] / 2,
                  y + buildingGrid[0][13],
                  13,
                  71,
                  150,
                  115
               );
               y += buildingGrid[i][13];
               g.setClip(13, 71, 150, 115);
               drawNumber(g, hitPoints[i], 63, y, 36);
               y += 18;
            }
         }

         if (y > 186) {
            return;
         } else {
            if (detailSprite != -1) {
               y += 22;
               int trim = 186 - y;
               if (trim < 0) {
                  trim = 0;
               }

               drawWrappedText(g, detailSprite, 13, y, 150, trim, 0, 20);
            }
         }
      }
   }

   /**
    * Java's % keeps the sign of the dividend, so a negative result is shifted back into range.
    * Example: item[1] 0, keys -1 and ns 3 give -1 % 3 = -1, then 2.
    */
   private static void shiftItem(short[] item, int keys, int scroll) {
      if (keys != 0) {
         item[1] += keys;
         int unit = playerStats2[activePlayer][2];
         int race = playerStats2[activePlayer][1];
         int ns = sizeTable[race][unit];
         item[1] = (short)(item[1] % ns);
         if (item[1] < 0) {
            item[1] = (short)(item[1] + ns);
         }

         loadSlotData(item[1]);
      }

      clampScroll(scroll);
   }

   private static void shiftItemAndClamp(short[] item, int keys, int scroll) {
      if (keys != 0) {
         stepMenuCursor(item, keys);
      }

      clampScroll(scroll);
   }

   /**
    * firstVisibleRow is zero or negative: content is drawn at 71 + firstVisibleRow. Each step is
    * 15 px, and the lower bound keeps the content bottom from rising above the viewport. Example:
    * headerValue 160 gives a minimum of 115 - 160 = -45.
    */
   private static void clampScroll(int scroll) {
      if (scroll < 0 && firstVisibleRow != 0) {
         firstVisibleRow += 15;
         if (firstVisibleRow >= 0) {
            firstVisibleRow = 0;
         }
      } else if (scroll > 0 && headerValue > 115) {
         firstVisibleRow -= 15;
         canScrollUp = true;
         canScrollDown = true;
         if (headerValue + firstVisibleRow < 115) {
            firstVisibleRow = 115 - headerValue;
         }
      }
   }

   private static void enterSubMenu(short[] item) {
      hudWidth = item[1] + 3;
      clearArea(0, 0, 176, 188);
      resetLevelState();
      currentMode = 0;
      showUnitActions(bonusTable);
      centerCameraOnCursor();
   }

   /**
    * A playerFlags row keeps its entry count at index 0, so entry ids start at index 1.
    */
   private static void selectMenuItem(short[] item) {
      short id = item[1];
      applyUnitMove(activePlayer, playerFlags[activePlayer][id + 1]);
      resetLevelState();
   }

   // Moves the cursor to the next item the current filter accepts; resets to the empty entry when none does
   private static void stepMenuCursor(short[] item, int dir) {
      if (playerFlags[activePlayer][0] == 0) {
         item[1] = 0;
         loadMenuItem(-1);
         activeLevel = -1;
      } else {
         if (activeLevel == -1) {
            activeLevel = item[1];
         }

         int ns = item[1];
         int idx = ns + dir;
         ns = idx % playerFlags[activePlayer][0];
         if (ns < 0) {
            ns += playerFlags[activePlayer][0];
         }

         item[1] = (short)ns;
         if (activeLevel == ns) {
            if (dir == 0) {
               item[1] = 0;
               loadMenuItem(-1);
               activeLevel = -1;
               return;
            }

            dir = 0;
         }

         // Filter by bulletMax: 127 accepts only column 3 equal to -1, 128 only a positive column
         // 3, and 129 only -2. Any other value accepts every entry. Accepted entries must also
         // have column 4 equal to -1, or isVisited must hold for it.
         int flag = playerFlags[activePlayer][1 + ns];
         if (bulletMax == 127 && itemTable2[flag][3] != -1) {
            stepMenuCursor(item, dir);
         } else if (bulletMax == 128 && itemTable2[flag][3] <= 0) {
            stepMenuCursor(item, dir);
         } else if (bulletMax != 129 || itemTable2[flag][3] == -2) {
            if (itemTable2[flag][4] == -1 || isVisited(activePlayer, itemTable2[flag][4])) {
               activeLevel = -1;
               loadMenuItem(flag);
            } else {
               stepMenuCursor(item, dir);
            }
         } else {
            stepMenuCursor(item, dir);
         }
      }
   }

   /**
    * -1 shows the empty entry: all costs zeroed and only text 133 measured for height.
    */
   private static void loadMenuItem(int itemId) {
      if (itemId == -1) {
         for (int i = 0; i < 4; i++) {
            damageDelta[i][0] = 0;
            damageDelta[i][1] = 0;
         }

         isVictory = false;
         isGameOver = false;
         isFirstEntry = false;
         isKeyHeld = true;
         detailSprite = 133;
         setMenuState(132, -1, -1);
         headerValue = (getSpriteHeight() + 2) * countLines(detailSprite, 150);
         firstVisibleRow = 0;
         return;
      }

      short[] item = itemTable2[itemId];
      int obj = -1;
      byte act = -1;
      headerValue = 18;

      for (int i = 0; i < 4; i++) {
         damageDelta[i][0] = item[5 + i];
         if (damageDelta[i][0] != 0) {
            headerValue += effectSprites[0][13] + 2;
         }

         damageDelta[i][1] = playerStats2[activePlayer][3 + i];
      }

      isGameOver = false;
      isVictory = false;
      detailSprite = item[1];
      if (bulletMax == 127) {
         obj = 22 + 2 * playerStats2[activePlayer][2];
      } else if (bulletMax == 128) {
         int data = item[3];
         int unit = playerStats2[activePlayer][2];
         int race = playerStats2[activePlayer][1];
         act = levelLayouts[race][unit][data];
      } else if (bulletMax == 129) {
         obj = 7 + playerStats2[activePlayer][2];
      }

      setMenuState(item[0], obj, act);
      if (gameMode != 3) {
         isFirstEntry = true;
      }

      if (killCount >= maxKills) {
         isFirstEntry = false;
      }

      for (int i = 0; i < 4; i++) {
         if (damageDelta[i][0] > playerStats2[activePlayer][3 + i]) {
            isFirstEntry = false;
         }
      }

      // Column 9 of the item is compared against the player's column 22, after the cost and
      // kill-count checks.
      if (playerStats2[activePlayer][22] < item[9]) {
         isFirstEntry = false;
      }

      headerValue += 22;
      headerValue += (getSpriteHeight() + 2) * countLines(detailSprite, 150);
      firstVisibleRow = 0;
      isKeyHeld = true;
   }

   /**
    * Starting from -1 makes the first step land on the first accepted index. A second step that
    * stays put means only one entry passes the filter, so isPaused2 is cleared and drawSlotList
    * hides the left/right arrows. Otherwise the cursor steps back to the first entry.
    */
   private static void activateItem(short[] item) {
      bulletMax = item[2];
      item[1] = -1;
      stepMenuCursor(item, 1);
      isPaused2 = true;
      short state = item[1];
      stepMenuCursor(item, 1);
      if (state == item[1]) {
         isPaused2 = false;
      } else {
         stepMenuCursor(item, -1);
      }
   }

   private static void confirmItem(short[] item) {
      clearAllTileFlags();
      item[1] = (short)hudWidth;
      loadSlotData(hudWidth);
   }

   /**
    * maxValue is a percentage. Example: column 24 = 2, column 25 = 1 and bonusStep 10 give 100 +
    * 10 + 10 = 120, so a base of 50 shows as 60. Integer division truncates.
    */
   private static void prepareLevelList() {
      headerValue = 96;
      int maxValue = 100;
      if (playerStats2[activePlayer][24] != 0) {
         maxValue = 100 + (playerStats2[activePlayer][24] - 1) * bonusStep;
      }

      maxValue += playerStats2[activePlayer][25] * bonusStep;

      for (int i = 0; i < 4; i++) {
         damageDelta[i][0] = playerStats2[activePlayer][3 + i];
         damageDelta[i][1] = playerStats2[activePlayer][7 + i] * maxValue / 100;
         if (damageDelta[i][0] != 0 || damageDelta[i][1] != 0) {
            headerValue += effectSprites[0][13] + 2;
         }
      }

      isFirstEntry = false;
      isKeyHeld = true;
      isGameOver = false;
      isVictory = true;
      detailSprite = -1;
      hitPoints[0] = playerStats2[activePlayer][24];
      hitPoints[1] = playerStats2[activePlayer][25];
      hitPoints[2] = playerStats2[activePlayer][23];
      // Allocated once and reused. The three rows are refilled on every call.
      if (buildingGrid == null) {
         buildingGrid = new short[3][];
      }

      int unit = playerStats2[activePlayer][2];
      int race = playerStats2[activePlayer][1];
      buildingGrid[0] = createUnitState(levelLayouts[race][unit][1]);
      buildingGrid[1] = createUnitState(levelLayouts[race][unit][2]);
      buildingGrid[2] = createUnitState(levelLayouts[race][unit][0]);

      for (int i = 0; i < 3; i++) {
         headerValue += buildingGrid[i][13];
      }

      firstVisibleRow = 0;
   }

   /**
    * bulletY covers the 10 rows drawStatsRows lays out at line height + 6, minus the 115 px
    * viewport, floored at 0.
    */
   private static void prepareStatsPanel() {
      isFirstEntry = false;
      isKeyHeld = true;
      damageDelta[0][0] = maxActions - actionCount;
      damageDelta[0][1] = maxActions;
      int left = playerStats2[activePlayer][15] - playerStats2[activePlayer][17];
      damageDelta[1][0] = left;
      damageDelta[1][1] = 15;
      bulletY = 10 * (cursorBuf[cameraX3] + 6);
      bulletY -= 115;
      if (bulletY < 0) {
         bulletY = 0;
      }

      firstVisibleRow = 0;
   }

   private static void drawStatsRows(Graphics g) {
      canScrollUp = true;
      canScrollDown = true;
      if (bulletCount == 0) {
         canScrollUp = false;
      }

      if (bulletY == 0 || bulletY == bulletCount) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      g.setClip(13, 71, 150, 115);
      int y = 71 - bulletCount;
      int lineHeight = cursorBuf[cameraX3] + 6;
      drawSprite(g, 143, 13, y, 20);
      drawNumber(g, inputY, 93, y, 20);
      y += lineHeight;
      y += lineHeight;
      drawSprite(g, 135, 13, y, 20);
      y += lineHeight;
      y += lineHeight;
      drawSprite(g, 138, 103, y, 36);
      drawNumber(g, damageDelta[0][0], 93, y, 40);
      drawNumber(g, damageDelta[0][1], 113, y, 36);
      y += lineHeight;
      drawSprite(g, 136, 13, y, 20);
      y += lineHeight;
      y += lineHeight;
      drawSprite(g, 138, 103, y, 36);
      drawNumber(g, damageDelta[1][0], 93, y, 40);
      drawNumber(g, damageDelta[1][1], 113, y, 36);
      y += lineHeight;
      drawSprite(g, 148, 13, y, 20);
      drawNumber(g, playerStats2[activePlayer][16], 93, y + lineHeight, 20);
   }

   private static void drawTabPanel(Graphics g) {
      canScrollUp = true;
      canScrollDown = true;
      if (firstVisibleRow == 0) {
         canScrollUp = false;
      }

      if (bulletY <= bulletCount || firstVisibleRow == bulletY) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      drawSpriteAt(g, arrowIcons[2], 88 - 3 * arrowIcons[0][12] / 2, 56);
      drawSpriteAt(g, arrowIcons[3], 88 + arrowIcons[0][12] / 2, 56);
      // This panel clips 117 px high, not 115, matching the 117 subtracted in changeTab.
      g.setClip(13, 71, 150, 117);
      int y = 71 - firstVisibleRow;
      drawSprite(g, 143, 13, y, 20);
      drawNumber(g, summaryValue, 127, y, 20);
      y += 18;
      drawSprite(g, 140, 13, y, 20);
      if (bestMoves[1] == 132) {
         drawSprite(g, bestMoves[0], 127, y, 20);
         y += 34;
      } else {
         y += 18;
         drawSprite(g, 152, 13, y, 20);
         drawSprite(g, bestMoves[0], 127, y, 20);
         y += 18;
         drawSprite(g, 153, 13, y, 20);
         drawSprite(g, bestMoves[1], 127, y, 20);
         y += 34;
      }

      drawSprite(g, playerSprites[0], 13, y, 20);
      drawSprite(g, 152, 127, y, 20);
      drawSprite(g, 153, 145, y, 20);
      y += 18;
      int length = comboTable[0].length;

      for (int i = 0; i < length; i++) {
         drawSprite(g, playerSprites[i + 1], 13, y, 20);
         drawNumber(g, comboTable[0][i], 127, y, 20);
         drawNumber(g, comboTable[1][i], 145, y, 20);
         y += 18;
      }
   }

   /**
    * Row 0 sums columns 11..14, then row 1 becomes that sum minus the sum of columns 3..6. 211 is
    * the default rating icon. 132 in bestMoves[1] marks the single-rating layout, which
    * drawTabPanel checks.
    */
   private static void initTabs(short[] tab) {
      summaryValue = inputY;
      highScores = new int[2][3];
      bestMoves = new int[2];

      for (int side = 0; side < 2; side++) {
         for (int i = 0; i < 4; i++) {
            highScores[side][0] += playerStats2[side][11 + i];
            highScores[side][1] += playerStats2[side][3 + i];
         }

         highScores[side][1] = highScores[side][0] - highScores[side][1];
         highScores[side][2] = playerStats2[side][21];
      }

      enemyStats = new int[2][5];

      for (int side = 0; side < 2; side++) {
         enemyStats[side][0] = playerStats2[side][15];
         enemyStats[side][1] = playerStats2[side][16];
         enemyStats[side][2] = playerStats2[side][17];
         enemyStats[side][3] = playerStats2[side][18];
         enemyStats[side][4] = playerStats2[side][20];
      }

      bestMoves[0] = 211;
      if (hasSound) {
         if (gameMode != 1 || activePlayer == 0) {
            bestMoves[0] = computeRatingIcon(0);
         }
      }

      if (gameMode == 1) {
         bestMoves[1] = 211;
         if (hasSound && activePlayer == 1) {
            bestMoves[1] = computeRatingIcon(1);
         }
      } else {
         bestMoves[1] = 132;
      }

      commandSource = -1;
      changeTab(1, 0);
      isKeyHeld = false;
      isFirstEntry = true;
   }

   /**
    * diff is column 15 minus column 16 and total is column 21. Results: diff below -10 gives 212,
    * and any other negative diff gives 213. A total below 6 gives 214 when diff is under 8, else
    * 215. A total of 6 to 10 gives 217, and 11 or more gives 216. Example: diff 5 and total 3 give
    * 214.
    */
   private static int computeRatingIcon(int side) {
      int diff = enemyStats[side][0] - enemyStats[side][1];
      int total = highScores[side][2];
      if (diff < -10) {
         return 212;
      } else if (diff < 0) {
         return 213;
      } else if (total < 6) {
         return diff < 8 ? 214 : 215;
      } else {
         return total < 11 ? 217 : 216;
      }
   }

   /**
    * commandSource toggles between 0 and 1. initTabs starts it at -1, so the first call selects
    * highScores. The limit counts 5 fixed rows plus one per column at 18 px each, minus the 117 px
    * clip. Example: enemyStats gives 18 * 10 - 117 = 63. The second rating adds two more rows,
    * hence +36.
    */
   private static void changeTab(int keys, int scroll) {
      if (keys != 0) {
         commandSource += keys;
         commandSource %= 2;
         if (commandSource < 0) {
            commandSource += 2;
         }

         if (commandSource == 0) {
            comboTable = highScores;
         } else {
            comboTable = enemyStats;
         }

         // Each menuItemIds row holds one heading plus one label per comboTable column (4 = 1 + 3,
         // 6 = 1 + 5). drawTabPanel reads playerSprites[i + 1] up to that length.
         playerSprites = menuItemIds[commandSource];
         firstVisibleRow = 0;
         bulletY = 18 * (5 + comboTable[0].length);
         bulletY -= 117;
         if (bestMoves[1] != 132) {
            bulletY += 36;
         }
      }

      if (scroll != 0 && bulletY > bulletCount) {
         firstVisibleRow += 18 * scroll;
         if (firstVisibleRow < 0) {
            firstVisibleRow = 0;
         }

         if (firstVisibleRow > bulletY) {
            firstVisibleRow = bulletY;
         }
      }
   }

   /**
    * In mode 2 with sound on, the turn advances and the game is saved only when it beats bestTurn.
    * After turn 8 play returns to map 0.
    */
   private static void onTurnEnd() {
      unloadLevel();
      if (gameMode != 2 || !hasSound) {
         loadMap(0);
      } else {
         currentTurn++;
         if (bestTurn < currentTurn) {
            bestTurn = currentTurn;
            saveGame();
         }

         if (currentTurn <= 8) {
            enterEditMode();
         } else {
            loadMap(0);
         }
      }
   }

}
