import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas
        implements Runnable, PlayerListener
{
    /**
     * Each row pairs a key index with a code. Rows start at index 0 and must stay in index order.
     */
    private static int[][] keyCodeMap =
    {
        {0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101},
        {8, 104}, {9, 105},
    };

    /**
     * Each row lists every key code that triggers the same action, so one action can have one, two
     * or three keys.
     */
    private static int[][] actionKeyCodes =
    {
        {-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49},
    };

    private static int[][] keyCodeMap2 =
    {
        {-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {42, 123}, {35, 124}, {-6, 108}, {-7, 107},
        {51, 115}, {49, 113}, {50, 114}, {56, 120}, {52, 116}, {54, 118}, {53, 117}, {-5, 125},
    };

    private static int cameraX3;
    private static int frameCounter;
    private static int[][][] rowData;
    private static int frameCounter2;
    private static int bitMask;
    private static Image backBuffer = null;
    private static short[][][][] animTable;
    private static Random random = new Random();
    /**
     * Row n holds the stat gains added on reaching level n. upgradeUnit only reads rows 1 to 3,
     * because the level is raised before the lookup.
     */
    private static byte[][] rotationTable = new byte[][] {
        { 3 , 0 ,0 ,0 }, { 1 , 2 ,0 ,0 }, { 1 , 3 ,2 ,0 }, { 0 , 0 ,3 ,3 }, };
    /**
     * Fixed pool of 190 unit slots. cacheLoaded[i] says whether entryTable[i] is in use.
     */
    private static short[][][] entryTable = new short[190][][];
    private static boolean[] cacheLoaded = new boolean[190];
    private static int entryCount;
    public static int cursorX2;
    public static int cursorY2;
    private static int menuIndex;
    private static int cellX;
    private static int cellY;
    private static int pendingAction;
    public static short[][][] tileGrid;
    public static byte boardCols;
    public static byte boardRows;
    private static int animStep;
    private static int animPhase;
    private static int panX = 0;
    private static int elapsedTicks2 = 0;
    private static int viewWidth = 176;
    private static int viewHeight = 208;
    private static short[] enemyTimes;
    private static short[][][] levelFlags;
    private static short[] frameSequence;
    private static boolean blocked;
    private static boolean fired;
    private static int bossPhase;
    private static int menuSelection = -1;
    private static int actionResult;
    private static int activePlayer;
    private static int playerCount;
    private static int[][] playerStats;
    private static byte[][] playerFlags;
    private static boolean canUndo;
    private static boolean canSave;
    private static boolean isInputLocked;
    private static int[] angleTable;
    private static Image cursorImage;
    private static Image buttonImage;
    private static short[][] mapTiles;
    private static short[][] barIcons;
    private static short[][] arrowIcons;
    private static int actionType;
    private static int inputMask;
    private static int itemIndex;
    private static int killCount;
    private static short[][] itemTable2;
    private static int mapOffset;
    /**
     * Lazily created per player: 3 ints give 96 bits, so template indices must stay below 96.
     */
    private static int[][] mapLayers;
    private static short[][] animSlots = new short[2][];
    /**
     * Two dial slots, each with 8 ints of state. Slots 6 and 7 are set by spinDial and startDial.
     */
    private static int[][] animSlotState = new int[2][8];
    private static int bonusTimer2;
    private static int bonusCount;
    private static int bonusTotal;
    private static int cursorHeight;
    private static boolean isCursorVisible;
    private static boolean isCursorMoving;
    private static int inputY;
    private static int inputDelay;
    private static int aiStrength;
    private static void drawBottomBar(Graphics g)
    {
        // The bar fills the bottom 20 pixels of the 176x208 screen, from y 188 to 208.
        int buttonY = 188;
        int selectionPanelHeight = 20;
        // Tile the button image over the bar
        for(int x = 0; x < 176; x += 44)
        {
            // With the bar 20 pixels high and a 44 step, this inner loop runs once, at y 188.
            for(int y = 188; y < 208; y += 44)
            {
                // clipRect only narrows the clip, so the bar clip is restored before each tile is
                // cut out.
                g.setClip(0, buttonY, 176, selectionPanelHeight);
                g.clipRect(x, y, 44, 44);
                // The button image is drawn 22 pixels up, so the bar shows a band from its middle.
                g.drawImage(buttonImage, x, y - 22, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, buttonY, 176, selectionPanelHeight);

        // Show divider line
        g.setColor(0x000000);
        g.drawLine(0, buttonY, 176, buttonY);

        if(angleTable != null)
        {
            // Width left after the icons, the 4-pixel margin and 63 fixed pixels is split into
            // four equal gaps. For example, icon widths summing to 90 give (176 - 94 - 63) / 4 =
            // 4, using integer division.
            drawSpriteAt(g, barIcons[2], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                63) / 4, buttonY + (selectionPanelHeight - barIcons[3][13]) / 2);
            drawSpriteAt(g, barIcons[3], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                63) / 4 + barIcons[2][12] + 18 +
                (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4, buttonY +
                (selectionPanelHeight - barIcons[3][13]) / 2);

            int i2 = 0;
            if(angleTable[3] != 0)
            {
                // A value below 10 has one digit fewer, so icon 5 and the number after it move 9
                // pixels left to close the gap.
                if(angleTable[2] < 10)
                {
                    i2 = 9;
                }
                drawSpriteAt(g, barIcons[5], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                        63) / 4 + barIcons[2][12] + 18 +
                        (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                        (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + (2 - i2), buttonY +
                        (selectionPanelHeight - barIcons[3][13]) / 2);
            }

            if(angleTable[1] != 0)
            {
                drawSpriteAt(g, barIcons[4], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                        63) / 4 + barIcons[2][12] + 18 +
                        (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4, buttonY +
                        (selectionPanelHeight - barIcons[3][13]) / 2);
            }

            // Reset the clip to the bar in case drawing the sprites narrowed it, so the numbers
            // stay inside the bar.
            g.setClip(0, buttonY, 176, selectionPanelHeight);
            g.setColor(0xffffff);
            drawAnchoredNumber(g, angleTable[0], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                63) / 4 + barIcons[2][12] + 2, buttonY + (selectionPanelHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);
            drawAnchoredNumber(g, angleTable[2], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                63) / 4 + barIcons[2][12] + 18 +
                (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 2,
                buttonY + (selectionPanelHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);

            if(angleTable[3] != 0)
            {
                drawAnchoredNumber(g, angleTable[3], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + (2 + barIcons[5][12] + (2 - i2)),
                    buttonY + (selectionPanelHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);
            }

            if(angleTable[1] != 0)
            {
                drawAnchoredNumber(g, angleTable[1], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 2,
                    buttonY + (selectionPanelHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        else
        {
            // Paint bottom bar contextually
            int crtMenuIndex = getUnitStrength(tileGrid[cursorY2][cursorX2]);

            // Without angleTable, the bar shows the strength of the unit under the cursor. A
            // strength of zero draws nothing.
            if(crtMenuIndex != 0)
            {
                drawSpriteAt(g, barIcons[3], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4, buttonY +
                    (selectionPanelHeight - barIcons[3][13]) / 2);
                drawSpriteAt(g, barIcons[5], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + (2 - 9),
                    buttonY + (selectionPanelHeight - barIcons[3][13]) / 2);
                g.setClip(0, buttonY, 176, selectionPanelHeight);
                drawAnchoredNumber(g, crtMenuIndex, 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + (2 + barIcons[5][12] + (2 - 9)),
                    buttonY + (selectionPanelHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        paintPanel(g);
    }

    private static void drawWheel(Graphics g)
    {
        // The wheel is confined to the 176x188 area above the bottom bar.
        g.setClip(0, 0, 176, 188);

        // Spread the enabled actions evenly around the circle
        int i = 360 / itemIndex;
        int angle = 270;
        int x2 = 0;
        int y = 0;
        for(int action = 0, iOption = actionType; action < itemIndex; action++, angle += i)
        {
            // 88 and 94 are the centres of that area and the radius is 50. At 270 degrees the sine
            // is -1000 and the cosine 0, so the first item sits at (38, 94), left of centre.
            int x = 88 + 50 * sinDegrees(angle) / 1000;
            int y2 = 94 + 50 * cosDegrees(angle) / 1000;

            if(action == 0)
            {
                // Only the first drawn item, the current actionType, gets the highlight flag.
                mapTiles[iOption][8] = 1;
            }
            else
            {
                mapTiles[iOption][8] = 0;
            }
            drawSpriteAt(g, mapTiles[iOption], x, y2);

            // Step to the next enabled action
            do
            {
                // Bit 5 is always set by initWheel, so this search always ends.
                iOption++;
                iOption %= 6;
            }
            while((((inputMask >> iOption) & 1) == 0));
        }
        // Draw arrows
        int x = 88 + 50 * sinDegrees(270) / 1000;
        int y2 = 94 + 50 * cosDegrees(270) / 1000;

        // The two arrows sit 18 pixels either side of the highlighted slot, centred on it.
        drawSpriteAt(g, arrowIcons[2], x - 18 - arrowIcons[0][12] / 2, y2
            - arrowIcons[0][13] / 2);
        drawSpriteAt(g, arrowIcons[3], x + 18 - arrowIcons[0][12] / 2, y2
            - arrowIcons[0][13] / 2);
    }

    private static void rotateWheel(int angle)
    {
        // Callers step by one. A step of -1 from 0 wraps to 5, and % 6 wraps 6 back to 0.
        actionType += angle;
        if(actionType < 0)
        {
            actionType = 5;
        }
        actionType %= 6;
        if(((inputMask >> actionType) & 1) == 0)
        {
            // Recursion ends because bit 5 of inputMask is always enabled.
            rotateWheel(angle);
        }
    }

    private static void initWheel(short[][] data)
    {
        // Each set bit in inputMask is one wheel option, and itemIndex must equal the number of
        // set bits. drawWheel spaces items by 360 / itemIndex and needs it to be at least 1.
        isInputLocked = true;
        inputMask = 1 << 5;
        itemIndex = 1;
        if(!canSave)
        {
            inputMask |= (1 << 4);
            itemIndex++;
        }
        if((data[0][11] & 1) == 0)
        {
            inputMask |= (1 << 1) | (1 << 3);
            itemIndex += 2;
            if(!canUndo)
            {
                inputMask |= 1;
                itemIndex++;
            }
            if(data[0][9] == 3)
            {
                inputMask |= (1 << 2);
                itemIndex++;
            }
        }

        // Starting from -1 and stepping forward selects the lowest enabled option.
        actionType = -1;
        rotateWheel(1);
    }

    private static void resetWheel()
    {
        isInputLocked = false;
        clearArea(0, 0, 176, 188);
        actionType = 0;
    }

    private static void drawNumber(Graphics g, int x, int y, int anchor, boolean right)
    {
        int i = 0;
        // Counts decimal digits. Zero still takes one digit.
        for(int crtMenuIndex = anchor; crtMenuIndex != 0; crtMenuIndex /= 10)
        {
            i++;
        }
        if(i == 0)
        {
            i = 1;
        }

        if(right)
        {
            // Shifts left by half the width, so x becomes the centre. For example, 123 is 3
            // digits, 15 pixels wide, so x moves 7 left.
            x -= i * 5 / 2;
        }
        g.setClip(x, y, 5 * i, 7);
        g.setColor(0x000000);
        g.fillRect(x, y, 5 * i, 7);

        for(int crtMenuIndex = anchor; i != 0; crtMenuIndex /= 10)
        {
            i--;
            int j = crtMenuIndex % 10;
            // cursorImage is a strip of 5-pixel digits, 0 to 9, side by side. Clipping to one cell
            // and shifting the strip left by 5 * j shows digit j. Digits are drawn from the
            // rightmost one.
            g.setClip(x + i * 5, y, 5, 7);
            g.drawImage(cursorImage, x + i * 5 - 5 * j, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void upgradeUnit(int index)
    {
        // Upgrade target.
        int lvl = playerStats[index][2];

        // Levels run 0 to 3, so a unit at level 3 is left unchanged.
        if(++lvl == 4)
        {
            // Already highest
            return;
        }
        beginProgress(4 + 4 + 210, 4);
        // Set new level
        playerStats[index][2] = lvl;

        // Promote the stats also.
        for(int i = 0; i < 4; ++i)
        {
            playerStats[index][7 + i] += rotationTable[lvl][i];
        }

        // applyUnitMove adds 1 after an upgrade, leaving this at 0.
        playerStats[index][22] = -1;

        // Clear and reload animation set (all units).
        int iType = playerStats[index][1];

        // Free old animation data.
        unloadSpriteAt(iType, lvl - 1);

        // Call garbage collector to free mem
        System.gc();
        try
        {
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {
        }

        stepProgress();
        // Load new animation
        loadSpriteAt(iType, lvl);
        // Reload all units influenced.
        for(int i = 0; i <= entryCount; i++)
        {
            if(cacheLoaded[i] && isUnitActive(entryTable[i]) && isOwnedByPlayer(entryTable[i]))
            {
                // Record coordinates.
                short iX = entryTable[i][1][1];
                short iY = entryTable[i][1][2];
                // Record type.
                short iSubType = entryTable[i][0][9];
                // Record state.
                short iDisabled = entryTable[i][0][11];
                // Record flight height.
                short iFlightHeight = entryTable[i][0][7];
                // Record land state.
                short iLanded = entryTable[i][1][8];
                // Record HP as a percentage of the old maximum.
                short iHP = (short)(entryTable[i][0][12]
                    * 100 / animTable[iType][lvl - 1][iSubType][0]);

                freeSprite(1 + i);

                // spawnUnit returns a 1-based slot, so 1 is subtracted.
                short iNew = (short)(spawnUnit(index, iSubType, iX, iY) - 1);

                // Put back saved state.
                entryTable[iNew][0][11] = iDisabled;
                // Put flight state.
                entryTable[iNew][0][7] = iFlightHeight;
                // Put old HP percentage.
                entryTable[iNew][0][12] = (short)
                    ((entryTable[iNew][0][12] * iHP) / 100);
                // Put land state.
                setSpriteGroup(entryTable[iNew], iLanded);

                if(iNew != i)
                {
                    // Recheck index
                    i--;
                }
            }
        }

        stepProgress();

        endProgress();

        refreshAfterUpgrade();

        // Rebuild upgrade list
        rebuildNeighbors(index);
    }

    private static void readTemplates(DataInputStream data)
    {
        try
        {
            // Record layout: short X, short Y, byte level, byte effect, then six bytes. A negative
            // effect adds 4 bonus bytes and any other adds 10, so records are 14 or 20 shorts
            // long.
            mapOffset = data.readByte();
            itemTable2 = new short[mapOffset][];
            for(short i = 0, j; i < mapOffset; i++)
            {
                int dwEffectSize = 0;
                j = i;
                short iX = data.readShort();
                short iY = data.readShort();
                short iShopItem = (short)data.readByte();
                short iTargetEffect = (short)data.readByte();
                if(iTargetEffect < 0)
                {
                    dwEffectSize = 4;
                }
                else
                {
                    dwEffectSize = 6 + 4;
                }
                itemTable2[j] = new short[6 + 4 + dwEffectSize];

                itemTable2[j][0] = iX;
                itemTable2[j][1] = iY;
                itemTable2[j][2] = iShopItem;
                itemTable2[j][3] = iTargetEffect;
                itemTable2[j][4] = (short)data.readByte();
                itemTable2[j][5] = (short)data.readByte();
                itemTable2[j][6] = (short)data.readByte();
                itemTable2[j][7] = (short)data.readByte();
                itemTable2[j][8] = (short)data.readByte();
                itemTable2[j][9] = (short)data.readByte();

                for(int k = 0; k < dwEffectSize; k++)
                {
                    itemTable2[j][6 + 4 + k]
                        = (short)data.readByte();
                }
            }
        }
        catch(IOException e)
        {
        }
    }

    private static void rebuildNeighbors(int index)
    {
        // Rebuild upgrade list
        int iTotalTemplates = 0;
        int iTemp = playerStats[index][2];

        // Lists templates whose level matches the unit's level. Upgraders are left out when
        // aiStrength is set and equals that level.
        for(int i = 0; i < mapOffset; i++)
        {
            if(itemTable2[i][2] == iTemp)
            {
                boolean bCanUpgrade = true;
                if(aiStrength != -1
                    && itemTable2[i][3] == -2
                    && aiStrength == playerStats[index][2])
                {
                    bCanUpgrade = false;
                }
                if(bCanUpgrade)
                {
                    // Entries are stored as bytes from slot 1, so template indices must fit in a
                    // byte.
                    playerFlags[index][++iTotalTemplates] = (byte)i;
                }
            }
        }
        // Slot 0 holds the number of entries.
        playerFlags[index][0] = (byte)iTotalTemplates;
    }

    private static boolean isVisited(int player, int templateIndex)
    {
        // The first call creates the table, and a fresh table has nothing visited. playerCount
        // must already be set.
        if(mapLayers == null)
        {
            mapLayers = new int[playerCount][3];
            return false;
        }
        int iIndex = templateIndex / 32;
        int iMask = 1 << (templateIndex % 32);
        if((mapLayers[player][iIndex] & iMask) != 0)
        {
            return true;
        }
        return false;
    }

    private static void markVisited(int player, int templateIndex)
    {
        if(mapLayers == null)
        {
            mapLayers = new int[playerCount][3];
        }
        int iIndex = templateIndex / 32;
        int iMask = 1 << (templateIndex % 32);
        mapLayers[player][iIndex] |= iMask;
    }

    private static void applyUnitMove(int index, int templateIndex)
    {
        short[] iTemp;
        // Apply template to unit
        if((iTemp = itemTable2[templateIndex])[3] == -1)
        {
            for(int i = 0; i < 4; i++)
            {
                playerStats[index][7 + i] += iTemp[6 + 4 + i];
            }
        }
        else if(iTemp[3] == -2)
        {
            // Unit upgrader, only apply effect to the operated unit.
            upgradeUnit(index);
        }
        else
        {
            // Enhancer, apply effect to the type's base stats and to the matching units.
            int iCurrentLevel = playerStats[index][2];
            int iOriginalType = playerStats[index][1];

            // Get the unit type for apply
            short iTemplateType = iTemp[3];

            for(int i = 0; i < 10; i++)
            {
                // This changes the type's base stats, so units created later get the bonus as
                // well.
                animTable[iOriginalType][iCurrentLevel][iTemplateType][0 + i]
                     += iTemp[10 + i];
            }

            int[] dwTarget = listUnitsByOwner(activePlayer, false);
            if(dwTarget != null)
            {
                for(int i = 0, iSubType, iTableIndex, iTemp2; i < dwTarget.length; i++)
                {
                    // Get the unit index from player's units.
                    iTableIndex = dwTarget[i] - 1;
                    iTemp2 = iTemplateType;
                    // Only apply to this type of units.
                    if((iSubType = entryTable[iTableIndex][0][9]) == iTemp2)
                    {
                        // Record the stats changes
                        entryTable[iTableIndex][0][12] += iTemp[10];
                        entryTable[iTableIndex][0][13] += iTemp[10 + 1];
                        entryTable[iTableIndex][0][14] += iTemp[10 + 2];
                        entryTable[iTableIndex][0][15] += iTemp[10 + 3];
                        entryTable[iTableIndex][0][6] += iTemp[10 + 4];
                        entryTable[iTableIndex][0][10] += iTemp[10 + 5];
                    }
                }
            }
        }

        // Player pays
        for(int i = 0; i < 4; i++)
        {
            // Template fields 5 to 8 are the cost. It is always charged to activePlayer, not to
            // the unit's owner.
            playerStats[activePlayer][3 + i]
                -= iTemp[5 + i];
        }

        // Mark this as owned
        markVisited(index, templateIndex);

        // Remove from the list by moving the last entry into its slot.
        int iMax = playerFlags[index][0];

        for(int i = 1; i <= iMax; i++)
        {
            // Removal does not keep list order. Setting i past the new count stops the loop after
            // the first match.
            if(playerFlags[index][i] == templateIndex)
            {
                // Swap
                playerFlags[index][i] = playerFlags[index][iMax];
                // Decrease total
                playerFlags[index][0]--;
                // Jump out!
                i = 1 + playerFlags[index][0];
            }
        }

        // Count the positive actions
        playerStats[index][21]++;
        playerStats[index][22]++;
        killCount++;
    }

    private static void initDial()
    {
        // Bounds grow 21 pixels per column or row, plus half the view. For example, a 10x10 board
        // gives left -298, right 298, top -104 and bottom 324.
        bonusTimer2 = -boardCols * 21 - viewWidth / 2;
        bonusCount = -(viewHeight / 2);
        bonusTotal = boardRows * 21 + viewWidth / 2;
        cursorHeight = (boardRows + boardCols) * 11 + viewHeight / 2;
        // Masking off the sign bit keeps % non-negative. This gives a coin flip.
        isCursorVisible = ((0 + (random.nextInt() & Integer.MAX_VALUE) % 2) == 0);
        isCursorMoving = false;
        for(int i = 0; i < 2; i++)
        {
            animSlots[i] = createUnitState(105);
            startDial(animSlots[i], animSlotState[i]);
        }
    }

    private static void drawDial(int eventID)
    {
        if(eventID < 0)
        {
            spinDial(animSlots[eventID], animSlotState[eventID], isCursorMoving, isCursorVisible);
        }
        else if(eventID < 0)
        {
            spinDial(animSlots[eventID], animSlotState[eventID], isCursorMoving, !isCursorVisible);
        }
        else if(eventID < 2)
        {
            startDial(animSlots[eventID], animSlotState[eventID]);
        }
    }

    private static void spinDial(short[] s, int[] frameInfo, boolean twice, boolean safe)
    {
        // t falls in 825678 to 1376130 and w in 72050 to 115280. Starting from the right negates
        // t.
        int t = 825678 + (random.nextInt() & Integer.MAX_VALUE) % 550453;
        int w = 72050 + (random.nextInt() & Integer.MAX_VALUE) % 43231;
        // Start from the left or the right edge
        int startX;
        if(twice)
        {
            startX = bonusTimer2;
        }
        else
        {
            startX = bonusTotal;
            t = -t;
        }

        // Randomize speeds and positions
        int dy = cursorHeight - bonusCount;
        int y;
        // With safe set, y lands in the upper band, from dy/8 to 7dy/16 below the top. Otherwise
        // it lands from dy/2 to 3dy/4. For example, dy 428 gives 53 to 186, or 214 to 321.
        if(safe)
        {
            y = bonusCount + dy / 8 + (0 + (random.nextInt() & Integer.MAX_VALUE) % (5 * dy / 16
                - 0 + 1));
        }
        else
        {
            y = bonusCount + dy / 2 + (0 + (random.nextInt() & Integer.MAX_VALUE) % (dy / 4
                - 0 + 1));
        }

        fillSpriteBounds(startX, y, t, w, s, frameInfo);
        frameInfo[6] = 0;
        // Range 1000 to 5000.
        frameInfo[7] = 1000 + (random.nextInt() & Integer.MAX_VALUE) % 4001;
    }

    private static boolean isValidIndex(int event)
    {
        if(event >= 0 && event < 0)
        {
            return true;
        }
        return false;
    }

    private static boolean canProceed()
    {
        return true;
    }

    private static void toggleSpin()
    {
        isCursorVisible = !isCursorVisible;
    }

    private static void startDial(short[] s, int[] frameInfo)
    {
        int dy = bonusTotal - bonusTimer2;
        int x = bonusTimer2 + dy / 2 + (-dy / 4 + (random.nextInt() & Integer.MAX_VALUE) % (3 * dy / 4
                - -dy / 4 + 1));

        // Starts on the bottom bound with both values negative.
        fillSpriteBounds(x, cursorHeight
            , -(825678 + (random.nextInt() & Integer.MAX_VALUE) % 1376131)
            , -(1441660 + (random.nextInt() & Integer.MAX_VALUE) % 2162491), s, frameInfo);
        frameInfo[6] = 0;
        // Range 5000 to 15000.
        frameInfo[7] = 5000 + (random.nextInt() & Integer.MAX_VALUE) % 10001;

        resetSprite(s);
    }
}
