import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so every instance shares one set of game data.
 */
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    private static int[][] actionKeyCodes;
    private static int[][] gameKeyCodes;
    private static int[][] keyCodeActions;
    private static Image[] images;
    private static Image[] spriteSheetsAlt;
    private static byte[][][] mapData;
    private static byte[] frameSpacing;
    private static byte[] cursorBuf;
    private static byte[] frameOffsets;
    private static int fontIndex;
    private static int frameCounter;
    private static int[][][] rowData;
    private static int frameCounter2;
    private static int bitMask;
    private static int[] bitStream;
    private static int bitStreamPos;
    private static int bitShift;
    private static long elapsedMillis;
    private static Image backBuffer;
    private static final byte[][][] levelLayouts;
    private static final byte[][] sizeTable;
    private static short[][][][] animTable;
    private static byte[][] damageMatrix;
    private static Random random;
    private static byte[][] rotationTable;
    private static short[][][][] animTable3;
    private static short[][] bankItems;
    private static Image[] effectImages;
    private static final byte[][] colorCodes;
    private static short[][][] entryTable;
    private static boolean[] cacheLoaded;
    private static int entryCount;
    private static short[][][] activeSprites;
    private static int activeCount;
    private static short[][][] enemyGroups;
    private static int elapsedTicks;
    public static int cursorX2;
    public static int cursorY2;
    private static boolean cursorActive;
    private static short[][] actors;
    private static short[] menuState;
    public static byte[][] saveData;
    public static byte[][] animTable2;
    private static int menuIndex;
    private static Image[] images2;
    private static byte[][] animationTable;
    private static Image bannerImage;
    private static Graphics screenGraphics;
    private static short[][] enemyTable;
    private static byte gameState;
    private static short playerX;
    private static short lastKey;
    private static short cameraX2;
    private static short cameraY2;
    private static boolean isPaused;
    private static DirectGraphics directGraphics;
    private static int cursorCol;
    private static int animTimer;
    private static long startTime;
    private static int cellX;
    private static int cellY;
    private static int pendingAction;
    private static int animFrame2;
    private static int animFrame3;
    private static int comboCount;
    public static short[][][] tileGrid;
    public static byte boardCols;
    public static byte boardRows;
    private static boolean dirty;
    private static int animX;
    private static int animStep;
    private static int animPhase;
    private static int panX;
    private static int elapsedTicks2;
    private static int viewWidth;
    private static int viewHeight;
    private static int firstVisibleRow;
    private static boolean busy;
    private static DirectGraphics directGraphics2;
    private static final byte[] stepTable;
    private static short[] detailRecord;
    private static int dialogTimer;
    private static int dialogState;
    private static int dialogLineIndex;
    private static int dialogLineCount;
    private static int cursorX;
    private static int cursorY;
    private static int cameraX;
    private static short[] enemyTimes;
    private static int cameraY;
    private static int commandIndex;
    private static int maxSpawns;
    private static int bulletCount;
    private static int[] bulletX;
    private static int bulletY;
    private static int bulletSpeed;
    private static int bulletTimer;
    private static int bulletWait;
    private static int bulletMax;
    private static int bulletLimit;
    private static int[][] damageDelta;
    private static int[] hitPoints;
    private static boolean isGameOver;
    private static boolean isVictory;
    private static int keyState;
    private static short[][] buildingGrid;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static boolean isPaused2;
    private static int activeLevel;
    private static int[] bestMoves;
    private static int headerValue;
    private static int[][] highScores;
    private static int[][] enemyStats;
    private static int[][] comboTable;
    private static short[] playerSprites;
    private static int menuScroll;
    private static final short[][] menuItemIds;
    private static short[][][] levelFlags;
    private static short[] frameSequence;
    private static short[][] currentMap;
    private static int battleStatus;
    private static int musicLoop;
    private static int frameIndex;
    private static int lastSelection;
    private static boolean isAnimating;
    private static boolean aiEnabled2;
    private static byte[] difficultyLevels;
    private static int chosenAction;
    private static final byte[][] permutations;
    private static byte[][] actionWeights;
    private static byte[][] dropTable;
    private static int chapterIndex;
    private static byte[] dropTypes;
    private static int forcedMode;
    private static int forcedTarget;
    private static boolean isWaiting;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static int lastCommand;
    private static int defaultSpeed;
    private static boolean isDirty;
    private static final byte[] commandSeqA;
    private static final byte[] commandSeqB;
    private static final byte[] commandSeqC;
    private static final byte[] commandSeqD;
    private static byte[] activeRules;
    private static int historyIndex;
    private static int hoverUnit;
    private static int nextSong;
    private static boolean animatingMove;
    private static boolean hasPlayer;
    private static boolean gameOver;
    private static int[] path;
    private static int[][] nextStep;
    private static boolean blocked;
    private static int bossX;
    private static int bossY;
    private static boolean fired;
    private static int actionCount2;
    private static int actionSlot;
    private static int bossPhase;
    private static boolean attackPending;
    private static int menuSelection;
    private static int actionResult;
    private static boolean isDialogOpen;
    private static int dialogTimer2;
    private static int dialogX;
    private static int dialogY;
    private static int[] dialogLines;
    private static int animFrame;
    private static int[][] dialogTable;
    private static int buildSelectFlag;
    private static int bonusCount2;
    private static int fxY;
    private static byte[] ruleTableA;
    private static byte[] ruleTableB;
    private static byte[] ruleTableC;
    private static byte[] ruleTableD;
    private static int cursorMode;
    private static int activePlayer;
    private static int playerCount;
    private static int[][] playerStats;
    private static byte[][] playerFlags;
    private static boolean battleReady;
    private static short[] aiThresholds;
    private static boolean aiDisabled;
    private static short[] aiRanges;
    private static int aiMode;
    private static byte[] aiMinGain;
    private static boolean[] aiDone;
    private static int aiParamA;
    private static int aiParamB;
    private static int attackerBonus;
    private static int defenderBonus;
    private static int commandSource;
    private static boolean commandReady;
    private static int commandId;
    private static boolean hasSound;
    private static int bonusTimer;
    private static boolean canUndo;
    private static boolean attackMade;
    private static boolean canSave;
    private static short[][] bonusTable;
    private static short[][] itemTable;
    private static int itemX;
    private static int cursorFrame;
    private static long timerMillis;
    private static final short[] speedTable;
    private static boolean isInputLocked;
    private static boolean isFirstEntry;
    private static boolean isKeyHeld;
    private static int[] angleTable;
    private static Image cursorImage;
    private static Image buttonImage;
    private static short[][] mapTiles;
    private static short[][] barIcons;
    private static short[][] arrowIcons;
    private static short[][] effectSprites;
    private static short[] iconData;
    private static int actionType;
    private static int inputMask;
    private static int itemIndex;
    private static int killCount;
    private static int actionCount;
    private static short[][] itemTable2;
    private static int mapOffset;
    private static int[][] mapLayers;
    private static short[][] animSlots;
    private static int[][] animSlotState;
    private static int bonusTimer2;
    private static int bonusCount;
    private static int bonusTotal;
    private static int cursorHeight;
    private static boolean isCursorVisible;
    private static boolean isCursorMoving;
    private static int currentMode;
    private static int inputY;
    private static int inputDelay;
    private static boolean soundOn;
    private static int bonusStep;
    private static int hudY;
    private static int hudWidth;
    private static int aiLevel;
    private static int aiStrength;
    private static int campaignIndex;
    private static int hudOffset;
    private static int gameMode;
    private static boolean isAnimating2;
    private static long delayTicks;
    private static boolean isFinished;
    private static int gameTick;
    public static int[] actionQueue;
    public static int commandCount;
    public static boolean aiEnabled;
    private static int lastSoundId;
    private static int musicSlotB = -1;
    private static Player[] musicPlayers = null;
    private static boolean[] musicLoops = null;
    private static byte[] musicRefCounts = null;
    private static int currentMusicSlot = -1;
    public static PlayerListener playerListener;
    public static boolean isPlayerLooping;
    private static int musicPauseState;
    private static boolean isMusicOn;
    private static Image backBuffer2;
    private static boolean backgroundReady;
    private static int exitCode;
    private static long frameTimestamp;
    private static boolean isAnimating2x;
    private static boolean hidden;
    private static boolean isGameActive;
    private static int bestTurn;
    private static int pauseIndex;
    private static int pauseDelay;
    private static int musicVolume;
    private static boolean dirtyScreen;
    private static int fadeTimer;
    private static int fadeStep;
    private static int panelMode;
    private static int panelScroll;
    private static int panelScrollMax;
    private static int panelReturnState;
    private static int progressValue;
    private static int colIndex;
    private static int progressMax;
    private static int colCount;

    /**
     * Draws a non-negative decimal value from the digit strip of font set fontIndex, one 6-pixel
     * cell per digit.
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y, int flags) {
        byte width = 6;
        int x_start = graphics.getClipX();
        int y_start = graphics.getClipY();
        int cliph = graphics.getClipHeight();
        int clipw = graphics.getClipWidth();
        // Flags reuse the Graphics anchor bits. BASELINE (64) lifts y by the baseline offset,
        // BOTTOM (32) by the full height and VCENTER (2) by half of it. HCENTER (1) and RIGHT (8)
        // shift x by the drawn width.
        if ((flags & 64) != 0) {
            y -= frameOffsets[fontIndex];
        } else if ((flags & 32) != 0) {
            y -= cursorBuf[fontIndex];
        } else if ((flags & 2) != 0) {
            y -= cursorBuf[fontIndex] / 2;
        }
        int tempdg = 0;
        // Counts decimal digits. A value of 0 yields none, so one digit is forced below. Example:
        // 305 gives 3 digits, 18 pixels wide, so centring moves x left by 9.
        for (int i = value; i > 0; i /= 10) {
            tempdg++;
        }
        if (tempdg == 0) {
            tempdg = 1;
        }
        if ((flags & 1) != 0) {
            x -= (width * tempdg) / 2;
        } else if ((flags & 8) != 0) {
            x -= width * tempdg;
        }
        if (x > x_start + clipw || x + tempdg < x_start || y > y_start + cliph || y + cursorBuf[fontIndex] < y_start) {
            return;
        }
        byte height2 = cursorBuf[fontIndex];
        int tmpX = x + ((tempdg - 1) * width);
        for (int j = 0; j < tempdg; j++) {
            int tempv = value % 10;
            value /= 10;
            // The clip is reset before each digit because clipRect only narrows the current clip.
            // Without the reset, every digit after the first would be clipped away.
            graphics.setClip(x_start, y_start, clipw, cliph);
            graphics.clipRect(tmpX, y, width, height2);
            // Glyphs sit 6 pixels apart in order 0 to 9, so shifting the strip left by digit times
            // 6 puts that glyph under the clip window. Digits are drawn right to left, starting at
            // x plus (count - 1) times 6.
            graphics.drawImage(spriteSheetsAlt[fontIndex], tmpX - (tempv * width), y, 20);
            tmpX -= width;
        }
        // Restores the caller's clip, which the loop left narrowed to one digit.
        graphics.setClip(x_start, y_start, clipw, cliph);
    }

    private static void drawSprite(Graphics graphics, int index, int x, int y, int flags) {
        drawSpriteRange(graphics, index, x, y, 0, rowData[index].length, flags);
    }

    /**
     * Draws frames from (inclusive) to to (exclusive) of entry index with font set fontIndex. Each
     * part is cut from the shared sheet by clipping to its width and the font height, then drawing
     * the sheet offset by the part's source position.
     */
    private static void drawSpriteRange(Graphics graphics, int index, int x, int y, int from, int to, int flags) {
        int x_start = graphics.getClipX();
        int y_start = graphics.getClipY();
        int clip_h = graphics.getClipHeight();
        int clip_w = graphics.getClipWidth();
        byte[][] partTable = mapData[fontIndex];
        if ((flags & 64) != 0) {
            y -= frameOffsets[fontIndex];
        } else if ((flags & 32) != 0) {
            y -= cursorBuf[fontIndex];
        } else if ((flags & 2) != 0) {
            y -= cursorBuf[fontIndex] / 2;
        }
        // Frame spacing is not included, so with several frames the span actually drawn is wider
        // than totalWidth.
        int totalWidth = sumFrameWidths(index, from, to);
        if ((flags & 1) != 0) {
            x -= totalWidth / 2;
        } else if ((flags & 8) != 0) {
            x -= totalWidth;
        }
        // Returns without drawing when the range lies wholly outside the current clip.
        if (x > x_start + clip_w || x + totalWidth < x_start || y > y_start + clip_h || y + cursorBuf[fontIndex] < y_start) {
            return;
        }
        byte partHeight = cursorBuf[fontIndex];
        int[][] frameTable = rowData[index];
        for (int i = from; i < to; i++) {
            setBitSource(frameTable[i]);
            int nParts = readBitCount();
            for (int j = 0; j < nParts; j++) {
                int tile = readBitValue();
                // Part rows hold width, source x and source y, in the order readSpriteData reads
                // them.
                byte tx = partTable[tile][1];
                byte ty = partTable[tile][2];
                byte tw = partTable[tile][0];
                graphics.setClip(x_start, y_start, clip_w, clip_h);
                graphics.clipRect(x, y, tw, partHeight);
                graphics.drawImage(images[fontIndex], x - tx, y - ty, 20);
                x += tw;
            }
            // Spacing follows every frame, including the last; it only advances x.
            x += frameSpacing[fontIndex];
        }
        graphics.setClip(x_start, y_start, clip_w, clip_h);
    }

    private static void setBitSource(int[] data) {
        bitStream = data;
        // Word 0 is the header, so values start at word 1.
        bitStreamPos = 1;
        bitShift = 32 - frameCounter2;
    }

    private static int readBitCount() {
        return (bitStream[0] >> 16) & 255;
    }

    /**
     * Values are read high bits first. After the lowest slot of a word the shift goes negative and
     * reading moves to the next word. With 16-bit values the shifts run 16, 0, then wrap.
     */
    private static int readBitValue() {
        int value = (bitStream[bitStreamPos] >> bitShift) & bitMask;
        bitShift -= frameCounter2;
        if (bitShift < 0) {
            bitStreamPos++;
            bitShift = 32 - frameCounter2;
        }
        return value;
    }

    private static int getFrameWidth(int index) {
        return sumFrameWidths(index, 0, rowData[index].length);
    }

    /**
     * The low 16 bits of a header hold the width. Masking drops the part count and the break flag.
     */
    private static int sumFrameWidths(int index, int from, int to) {
        int[][] tmpDg = rowData[index];
        int totalWidth = 0;
        for (int i = from; i < to; i++) {
            totalWidth += tmpDg[i][0] & 65535;
        }
        return totalWidth;
    }

    // Draws an entry wrapped to maxWidth, skipping the first startRow lines and stopping below visibleHeight.
    private static void drawWrappedText(Graphics graphics, int index, int x, int y, int maxWidth, int visibleHeight, int startRow, int flags) {
        // When centring, x moves to the middle of the box and drawSpriteRange centres each line on
        // it.
        if ((flags & 1) != 0) {
            x += maxWidth / 2;
        }
        int rowH = cursorBuf[fontIndex] + 2;
        int dy = (-startRow) * rowH;
        int i = 0;
        byte spacing = frameSpacing[fontIndex];
        int start = 0;
        int[][] tmpdg = rowData[index];
        int partCount = tmpdg.length;
        int lineWidth = (tmpdg[0][0] & 65535) + spacing;
        while (i + 1 < partCount && dy < visibleHeight) {
            lineWidth += (tmpdg[i + 1][0] & 65535) + spacing;
            i++;
            // A frame joins the line while the running width stays below maxWidth and the previous
            // frame's header is not negative. Otherwise the line so far is drawn and this frame
            // starts the next one.
            if (lineWidth < maxWidth && tmpdg[i - 1][0] >= 0) {
                continue;
            }
            // Lines above startRow are measured but not drawn while dy is still negative.
            if (dy >= 0) {
                drawSpriteRange(graphics, index, x, y + dy, start, i, flags);
            }
            start = i;
            lineWidth = (tmpdg[i][0] & 65535) + spacing;
            dy += rowH;
        }
        // The last line takes all remaining frames and is drawn outside the loop.
        if (dy < visibleHeight) {
            drawSpriteRange(graphics, index, x, y + dy, start, partCount, flags);
        }
    }

    /**
     * Uses the same break rule as drawWrappedText; change both together or the count will not
     * match the lines drawn. It always returns at least 1.
     */
    private static int countLines(int index, int maxWidth) {
        int lineCount = 1;
        int i = 0;
        byte spacing = frameSpacing[fontIndex];
        int[][] tmpdg = rowData[index];
        int partCount = tmpdg.length;
        int lineWidth = (tmpdg[0][0] & 65535) + spacing;
        while (i + 1 < partCount) {
            i++;
            lineWidth += (tmpdg[i][0] & 65535) + spacing;
            if (lineWidth < maxWidth && tmpdg[i - 1][0] >= 0) {
                continue;
            }
            lineCount++;
            lineWidth = (tmpdg[i][0] & 65535) + spacing;
        }
        return lineCount;
    }

    /**
     * The arrays have one slot, so set must be 0. Load failures are swallowed, leaving images null
     * or the part table incomplete.
     */
    private static void loadResources(int set) {
        if (images == null) {
            images = new Image[1];
            spriteSheetsAlt = new Image[1];
        }
        if (mapData == null) {
            mapData = new byte[1][][];
        }
        try {
            images[set] = Image.createImage("/f.png");
            spriteSheetsAlt[set] = Image.createImage("/fn.png");
        } catch (IOException e) {
        }
        DataInputStream inputStream = null;
        try {
            // The stream is opened through the class named M. A failed lookup or read leaves the
            // part table as far as it got.
            inputStream = new DataInputStream(Class.forName("M").getResourceAsStream("/f"));
            readSpriteData(inputStream, set);
            inputStream.close();
        } catch (ClassNotFoundException localClassNotFoundException) {
        } catch (IOException localIOException) {
        }
        // Set after readSpriteData because the width depends on the frameCounter just read.
        // setBitSource and readBitValue rely on this pair matching the packing used by
        // readPackedBits.
        frameCounter2 = 8;
        bitMask = 255;
        if (frameCounter > 254) {
            frameCounter2 = 16;
            bitMask = 65535;
        }
    }

    /**
     * Layout: a short part count; bytes for line height, baseline offset and frame spacing; then
     * width, source x and source y for each part. A short read leaves the remaining parts null.
     */
    private static void readSpriteData(DataInputStream input, int set) {
        try {
            frameCounter = input.readShort();
            int n = frameCounter;
            mapData[set] = new byte[n][];
            byte[][] parts = mapData[set];
            cursorBuf[set] = input.readByte();
            frameOffsets[set] = input.readByte();
            frameSpacing[set] = input.readByte();
            for (int i = 0; i < n; i++) {
                parts[i] = new byte[3];
                parts[i][0] = input.readByte();
                parts[i][1] = input.readByte();
                parts[i][2] = input.readByte();
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * frameCounter must already hold the part count read by readSpriteData, because both the
     * packing width and the array sizes depend on it. Entries refer to shared frame arrays by
     * index, so one int[] may appear in several entries.
     */
    private static void readFrameTable(DataInputStream input) {
        // Cleared first so a failed read leaves rowData null or partly filled with null entries,
        // never the previous table.
        rowData = (int[][][]) null;
        try {
            short entryTotal = input.readShort();
            int[][] table = new int[entryTotal][];
            for (int i = 0; i < entryTotal; i++) {
                byte k = input.readByte();
                int tempint1 = countPackedInts(k);
                table[i] = new int[tempint1];
                readPackedBits(table[i], k, input);
            }
            short n = input.readShort();
            rowData = new int[n][][];
            for (int i = 0; i < n; i++) {
                short size = input.readShort();
                rowData[i] = new int[size][];
                for (int j = 0; j < size; j++) {
                    rowData[i][j] = table[input.readShort()];
                }
            }
        } catch (IOException ioe) {
        }
    }

    private static int countPackedInts(int v) {
        int i = 4;
        // This must agree with readPackedBits and loadResources. More than 254 parts means 16-bit
        // indices packed two per int; otherwise four 8-bit indices per int. The extra 1 is the
        // header word. Example: 5 parts at 8 bits need 2 data words plus the header, so 3.
        if (frameCounter > 254) {
            i = 2;
        }
        int x = v;
        int v2 = v / i;
        if (x % i != 0) {
            v2++;
        }
        return v2 + 1;
    }

    // Header word: part count in bits 16-23, width in the low 16 bits, sign bit marks a forced line break.
    private static void readPackedBits(int[] dest, int count, DataInputStream input) {
        try {
            int elementSize = 8;
            int value = 255;
            if (frameCounter > 254) {
                elementSize = 16;
                value = 65535;
            }
            int j = 1;
            int pos = 32 - elementSize;
            for (int i = 0; i < count; i++) {
                short tempshort;
                if (elementSize == 8) {
                    tempshort = input.readByte();
                } else {
                    tempshort = input.readShort();
                }
                // Destination words start at zero, so OR places each value in its own 8- or 16-bit
                // slot, filled from the high end. With 8-bit values the first four land at shifts
                // 24, 16, 8 and 0 of dest[1]. readByte sign-extends, so the mask is what keeps a
                // byte of 255 as index 255 instead of -1.
                dest[j] |= ((value & tempshort) << pos);
                pos -= elementSize;
                if (pos < 0) {
                    pos = 32 - elementSize;
                    j++;
                }
            }
            byte allSame = input.readByte();
            int len = input.readShort() & 65535;
            if (allSame == 1) {
                len |= Integer.MIN_VALUE;
            }
            // Only 8 bits of the count are kept, so a frame holds at most 255 parts; a count of
            // 256 would read back as 0.
            int part2 = (count << 16) & 16711680;
            dest[0] = len | part2;
        } catch (IOException ioe) {
        }
    }

    private static final int getSpriteHeight() {
        return cursorBuf[fontIndex];
    }

    /**
     * Once more than 2000 ms have accumulated, this stores code as the exit code and drops the
     * cached splash so the next drawSplash loads again. The cast keeps only the low 8 bits, so
     * codes above 127 turn negative.
     */
    private static void advanceTimer(long delta, int code) {
        elapsedMillis += delta;
        if (elapsedMillis > 2000) {
            exitCode = (byte) code;
            backBuffer = null;
            elapsedMillis = 0;
        }
    }

    /**
     * The image loads only when none is cached, so a call with a different name shows the old
     * image until advanceTimer clears it.
     */
    private static void drawSplash(Graphics graphics, String imageName) {
        if (backBuffer == null) {
            try {
                backBuffer = Image.createImage(imageName);
            } catch (Exception e) {
            }
        }
        // Only "/s.png" draws over paintHud's output; other names get a white background first.
        if (imageName.compareTo("/s.png") == 0) {
            paintHud(graphics);
            graphics.setClip(0, 0, 176, 208);
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
        }
        // Anchor 3 is HCENTER|VCENTER, placing the image at the centre of the 176x208 screen.
        graphics.drawImage(backBuffer, 88, 104, 3);
    }

    /**
     * Reads 20 bytes row by row into a 4 by 5 table.
     */
    private static void readDigitTable(DataInputStream input) {
        try {
            damageMatrix = new byte[4][5];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 5; j++) {
                    damageMatrix[i][j] = input.readByte();
                }
            }
        } catch (IOException ioe) {
        }
    }

    static {
        actionKeyCodes = new int[][]{new int[]{0, 109}, new int[]{1, 110}, new int[]{2, 111}, new int[]{3, 112}, new int[]{4, 103}, new int[]{5, 106}, new int[]{6, 100}, new int[]{7, 101}, new int[]{8, 104}, new int[]{9, 105}};
        // Each row lists the key codes that share one input. Negative values are the FullCanvas
        // arrow and soft keys; the rest are character codes, such as 50 for '2', 42 for '*' and 35
        // for '#'.
        gameKeyCodes = new int[][]{new int[]{-1, 50}, new int[]{-2, 56}, new int[]{-3, 52}, new int[]{-4, 54}, new int[]{42}, new int[]{35}, new int[]{-6, 53, -5}, new int[]{-7}, new int[]{51}, new int[]{49}};
        // Each row is a key code followed by the id it maps to.
        keyCodeActions = new int[][]{new int[]{-1, 109}, new int[]{-2, 110}, new int[]{-3, 111}, new int[]{-4, 112}, new int[]{42, 123}, new int[]{35, 124}, new int[]{-6, 108}, new int[]{-7, 107}, new int[]{51, 115}, new int[]{49, 113}, new int[]{50, 114}, new int[]{56, 120}, new int[]{52, 116}, new int[]{54, 118}, new int[]{53, 117}, new int[]{-5, 125}};
        // One slot each, matching the single font set loadResources supports.
        frameSpacing = new byte[1];
        cursorBuf = new byte[1];
        frameOffsets = new byte[1];
        elapsedMillis = 0L;
        backBuffer = null;
        levelLayouts = new byte[][][]{new byte[][]{new byte[]{50, 49, 51, 53, 52}, new byte[]{55, 54, 56, 59, 58, 57}, new byte[]{61, 60, 62, 66, 65, 64, 63}, new byte[]{68, 67, 69, 72, 71, 73, 70}}, new byte[][]{new byte[]{75, 74, 76, 78, 77}, new byte[]{80, 79, 81, 84, 83, 82}, new byte[]{86, 85, 87, 91, 90, 89, 88}, new byte[]{93, 92, 94, 97, 96, 98, 95}}, new byte[][]{new byte[]{37, 38, 38}}};
        sizeTable = new byte[][]{new byte[]{2, 3, 4, 4}, new byte[]{2, 3, 4, 4}};
        random = new Random();
        rotationTable = new byte[][]{new byte[]{3, 0, 0, 0}, new byte[]{1, 2, 0, 0}, new byte[]{1, 3, 2, 0}, new byte[]{0, 0, 3, 3}};
        colorCodes = new byte[][]{new byte[]{50, 49, 51, 53, 52, 55, 54, 56, 59, 58, 57, 61, 60, 62, 66, 65, 64, 63, 68, 67, 69, 71, 72, 73, 70}, new byte[]{75, 74, 76, 78, 77, 80, 79, 81, 84, 83, 82, 86, 85, 87, 91, 90, 89, 88, 93, 92, 94, 96, 97, 98, 95}};
        // entryTable and cacheLoaded are parallel and must keep the same length.
        entryTable = new short[190][][];
        cacheLoaded = new boolean[190];
        enemyTable = new short[50][4];
        gameState = 0;
        panX = 0;
        elapsedTicks2 = 0;
        viewWidth = 176;
        viewHeight = 208;
        firstVisibleRow = 0;
        stepTable = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        damageDelta = new int[4][2];
        hitPoints = new int[3];
        canScrollUp = false;
        canScrollDown = false;
        activeLevel = -1;
        menuItemIds = new short[][]{new short[]{142, 144, 145, 146}, new short[]{141, 147, 148, 149, 150, 151}};
        lastSelection = -1;
        difficultyLevels = new byte[]{5, 5, 6, 8};
        chosenAction = -1;
        // Holds all six orderings of 1, 2 and 3. actionWeights below also has six rows, each
        // summing to 100.
        permutations = new byte[][]{new byte[]{1, 3, 2}, new byte[]{1, 2, 3}, new byte[]{3, 1, 2}, new byte[]{3, 2, 1}, new byte[]{2, 1, 3}, new byte[]{2, 3, 1}};
        actionWeights = new byte[][]{new byte[]{70, 0, 30}, new byte[]{60, 20, 20}, new byte[]{60, 0, 40}, new byte[]{30, 20, 50}, new byte[]{60, 30, 10}, new byte[]{40, 40, 20}};
        forcedMode = -1;
        forcedTarget = -1;
        lastCommand = -2;
        defaultSpeed = 7;
        commandSeqA = new byte[]{6, 0, 1, 0, 4, 0, 1, 0, 9, 0, 1, 0, 2, 0, 1, 0, 7, 0, 1, 0};
        commandSeqB = new byte[]{6, 0, 1, 0, 4, 0, 1, 0, 10, 0, 1, 0, 3, 0, 1, 0, 7, 0, 1, 0};
        commandSeqC = new byte[]{6, 0, 1, 0, 4, 0, 1, 0, 8, 0, 1, 0, 17};
        commandSeqD = new byte[]{6, 0, 1, 0, 5, 0, 1, 0};
        historyIndex = -1;
        hoverUnit = -1;
        nextSong = -1;
        gameOver = false;
        nextStep = (int[][]) null;
        attackPending = false;
        menuSelection = -1;
        dialogTimer2 = -5;
        animFrame = -1;
        buildSelectFlag = -1;
        ruleTableA = new byte[]{11, 0, 6, 0, 1, 0, 4, 0, 1, 0, 9, 0, 1, 0, 2, 0, 1, 0, 7, 0, 1, 0, 11, 0, 11, 0, 11, 0, 11, 0};
        ruleTableB = new byte[]{11, 0, 6, 0, 1, 0, 16, 0, 11, 0, 14, 0, 14, 0, 7, 0, 11, 0, 1, 0, 16, 0, 15, 0, 16, 0, 13, (byte) 1, 0, 5, 0, 1, 0, 11, 0, 11, 0};
        ruleTableC = new byte[]{11, 0, 6, 0, 1, 0, 15, 0, 16, 0, 11, 0, 14, 0, 15, 0, 11, 0, 16, 0, 11, 0, 14, 0, 15, 0, 11, 0, 16, 0, 11, 0, 16, 0, 11, 0};
        ruleTableD = new byte[]{11, 0, 13, 0, 0, 13, 0, 0, 13, 0, 0, 6, 0, 1, 0, 4, 0, 1, 0, 10, 0, 1, 0, 3, 0, 1, 0, 7, 0, 1, 0, 11, 0, 11, 0, 11, 0, 11, 0, 11, 0};
        aiThresholds = new short[2];
        aiRanges = new short[2];
        aiMinGain = new byte[2];
        aiDone = new boolean[2];
        // Falls from 1000 to 0 over 46 entries.
        speedTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
        animSlots = new short[2][];
        animSlotState = new int[2][8];
        soundOn = true;
        delayTicks = 0L;
        actionQueue = new int[6];
        lastSoundId = -1;
        playerListener = null;
        isPlayerLooping = false;
        musicPauseState = 0;
        isMusicOn = false;
        backBuffer2 = null;
        backgroundReady = false;
        isAnimating2x = true;
        hidden = false;
        bestTurn = 0;
        pauseIndex = -1;
        pauseDelay = 0;
        musicVolume = 100;
        fadeStep = -1;
        progressValue = -1;
        colIndex = -1;
        progressMax = 1;
    }
}
