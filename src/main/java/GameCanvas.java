import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance shares one set of game data.
 */
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    private static Image[] fontImages;
    private static Image[] digitImages;
    private static byte[][][] fontParts;
    private static byte[] frameSpacing;
    private static byte[] lineHeights;
    private static byte[] baselineOffsets;
    private static int fontIndex;
    private static int fontPartCount;
    private static int[][][] textEntries;
    private static int packedBitWidth;
    private static int bitMask;
    private static int[] bitStream;
    private static int bitStreamPos;
    private static int bitShift;
    private static long elapsedMillis;
    private static Image backBuffer;
    private static final byte[][][] unitKinds;
    /**
     * Row counts for unitTypeStats are these values plus 3.
     */
    private static final byte[][] recruitCounts;
    private static short[][][][] unitTypeStats;
    private static byte[][] damageMatrix;
    private static Random random;
    /**
     * Rows are indexed by player level 0 to 3 in initPlayers, and the four values of each row are
     * added into income slots 7 to 10.
     */
    private static byte[][] levelIncomeBonus;
    private static short[][][][] spriteSequences;
    private static short[][] bankSpriteIds;
    private static Image[] bankImages;
    private static final byte[][] spriteIdRemap;
    /**
     * Parallel to actorUsed: an entry is touched only where its flag is set. advancePlayer walks
     * indices 0 through maxActorIndex inclusive, so maxActorIndex must stay below 190.
     */
    private static short[][][] actorTable;
    private static short[][][] activeSprites;
    private static int activeCount;
    private static short[][][] enemyGroups;
    private static int elapsedTicks;
    public static int boardCursorX;
    public static int boardCursorY;
    private static boolean cursorActive;
    private static short[][] cursorSprite;
    private static short[] overlaySprite;
    public static byte[][] tileRecords;
    public static byte[][] terrainProps;
    private static int tileRecordCount;
    private static Image[] tileImages;
    private static byte[][] kindStrengthBonus;
    private static Image bannerImage;
    private static Graphics backBufferGraphics;
    /**
     * Queued dirty rectangles {x, y, w, h} in back-buffer coordinates. dirtyRectCount counts the used
     * entries.
     */
    private static short[][] dirtyRects;
    private static byte dirtyRectCount;
    private static short playerX;
    private static short lastKey;
    private static short wrapOriginX;
    private static short wrapOriginY;
    private static boolean fullRedrawPending;
    private static DirectGraphics backBufferDirectGraphics;
    private static int cursorCol;
    private static int animTimer;
    /**
     * Scroll timer: -2 idle, -1 just finished, and zero or more is milliseconds left.
     */
    private static long scrollTimeLeft;
    private static int scrollDestX;
    private static int scrollDestY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollMillisX;
    private static int scrollMillisY;
    public static short[][][] tileGrid;
    public static byte boardCols;
    public static byte boardRows;
    private static boolean dirty;
    private static int animX;
    private static int animStep;
    private static int backgroundColor;
    private static int panX;
    private static int panY;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapFirstRow;
    private static boolean isometricView;
    private static DirectGraphics targetDirectGraphics;
    private static final byte[] stepTable;
    private static short[] dialogUnitSprite;
    private static int dialogTextId;
    private static int dialogSpriteX;
    private static int dialogSpriteY;
    private static int carouselIndex;
    private static int carouselCount;
    private static int carouselPrevIndex;
    private static int carouselTextId;
    private static short[] carouselSprite;
    private static int listItemCount;
    private static int listItemSpacing;
    private static int listContentHeight;
    private static int listScrollY;
    private static int[] listItemIds;
    private static int maxScroll;
    private static int missionTextId;
    private static int selectedUnitType;
    private static int bulletWait;
    private static int itemFilter;
    private static int bulletLimit;
    private static int[][] resourceRows;
    private static int[] statValues;
    private static boolean showUnitStats;
    private static boolean isLevelList;
    private static int keyState;
    private static short[][] levelListSprites;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static boolean showSlotArrows;
    private static int cursorStartIndex;
    private static int[] ratingIcons;
    private static int contentHeight;
    private static int[][] resourceTotals;
    private static int[][] battleTotals;
    private static int[][] tabValues;
    private static short[] tabLabelIds;
    private static int tabIndex;
    private static final short[][] menuItemIds;
    private static short[][][] levelFlags;
    private static short[] menuParents;
    private static short[][] menuItems;
    private static int currentMenu;
    private static int musicLoop;
    private static int menuItemIndex;
    private static int lastSelection;
    private static boolean isContinuing;
    private static boolean isScriptedPlay;
    // Movement range for each range class.
    private static byte[] moveRanges;
    /**
     * Stays -1 until chooseAction runs. assignActions indexes six-row tables with it, so it must
     * be 0 to 5 there.
     */
    private static int chosenAction;
    /**
     * For each action, the round-robin order in which assignActions fills groups 1 to 3.
     */
    private static final byte[][] permutations;
    /**
     * For each action, the percent of side-1 units in groups 1 to 3. Every row sums to 100.
     */
    private static byte[][] actionWeights;
    // Move scores: one row per owned unit, one column per target slot.
    private static byte[][] scoreTable;
    // Number of rows in scoreTable.
    private static int scoreRowCount;
    // Slot counts of the four target categories, then the total.
    private static byte[] targetSlotCounts;
    /**
     * -1 means no forced move. chooseMove sets 1, 2 or 3 for plans 0, 5 and -2.
     */
    private static int forcedMode;
    private static int forcedTarget;
    private static boolean movePending;
    private static boolean downHeld;
    private static boolean actionPending;
    private static int lastCommand;
    private static int aiStage;
    private static boolean scriptRunning;
    // Opcode sequences stepped through by runScript()
    private static final byte[] attackScript;
    /**
     * Opcodes occupy the even slots, each followed by a 0 delay step. Every sequence opens with 6
     * (cursor to unit) and 4 (repath check). A movement opcode follows at index 8. attackScript and
     * captureScript then have an action and 7 (cursor to target).
     */
    private static final byte[] captureScript;
    /**
     * Ends with 17, which puts the unit back into MOVE_PLAN and selects it again.
     */
    private static final byte[] moveScript;
    private static final byte[] doneScript;
    private static byte[] activeScript;
    /**
     * -1 means no sequence is active.
     */
    private static int scriptIndex;
    private static int scriptUnit;
    private static int scriptTarget;
    private static boolean animatingMove;
    private static boolean planToggle;
    private static boolean gameOver;
    private static int[] aiUnitOrder;
    private static int[][] scriptMoveCells;
    private static boolean scriptUnitMoved;
    private static int selectedX;
    private static int selectedY;
    private static boolean cyclingUnits;
    private static int moveStartX;
    private static int moveStartY;
    private static int moveStartDirection;
    private static boolean wasJustPlaced;
    private static int lessonStep;
    private static int lastLessonStep;
    private static boolean isDialogOpen;
    private static int pendingMapIndex;
    private static int lessonUnit;
    private static int lessonTarget;
    private static int[] lessonPanelIds;
    private static int lessonPanelIndex;
    private static int[][] lessonCells;
    private static int buildSelectFlag;
    private static int lessonEnemy;
    private static int lessonNeutral;
    private static byte[] lesson1Script;
    private static byte[] lesson2Script;
    private static byte[] lesson3Script;
    private static byte[] lesson4Script;
    private static int cursorMode;
    private static int activePlayer;
    private static int playerCount;
    private static int[][] playerStats;
    private static byte[][] availableTemplates;
    private static boolean newRoundPending;
    private static short[] introPanels;
    private static boolean introPanelsShown;
    private static short[] eventPanels;
    private static int eventRuleType;
    private static byte[] eventThresholds;
    private static boolean[] eventsShown;
    private static int winCondition;
    private static int winLimit;
    private static int panelReturnMode;
    private static int panelReturnActionMode;
    private static int panelQueueSource;
    private static boolean panelPending;
    private static int queuedPanelId;
    private static boolean playerWon;
    private static int busyCount;
    private static boolean canUndo;
    private static boolean attackMade;
    private static boolean backDisabled;
    private static short[][] bonusTable;
    private static short[][] attackingUnit;
    private static int queuedAction;
    private static int damageAmount;
    private static long timerMillis;
    private static final short[] cosineTable;
    private static boolean isWheelOpen;
    private static boolean leftSoftKeyEnabled;
    private static boolean rightSoftKeyEnabled;
    private static int[] cursorUnitStats;
    private static Image digitStripImage;
    private static Image buttonImage;
    private static short[][] wheelIcons;
    private static short[][] barIcons;
    private static short[][] arrowIcons;
    private static short[][] resourceIcons;
    private static short[] turnDoneIcon;
    private static int wheelSelection;
    private static int wheelOptions;
    private static int wheelOptionCount;
    private static int researchThisTurn;
    private static int recruitsThisTurn;
    private static short[][] templateTable;
    private static int templateCount;
    /**
     * Lazily created per player: 3 ints give 96 bits, so template indices must stay below 96.
     */
    private static int[][] ownedTemplateBits;
    private static short[][] animSlots;
    /**
     * Two dial slots, each with 8 ints of state. Slots 6 and 7 are set by launchAnimSlotSideways and launchAnimSlot.
     */
    private static int[][] animSlotState;
    private static int animBoundLeft;
    private static int animBoundTop;
    private static int animBoundRight;
    private static int animBoundBottom;
    private static boolean spinUpperBand;
    private static boolean spinFromLeft;
    private static int currentMode;
    private static int roundCount;
    private static int actionReturnMode;
    private static boolean showUnitStrength;
    private static int bonusStep;
    private static int researchLimit;
    private static int recruitLimit;
    private static int startLevel;
    private static int levelCap;
    private static int lessonNumber;
    private static int currentMission;
    private static int gameMode;
    private static boolean gameLoopRunning;
    private static long delayTicks;
    private static boolean lessonActive;
    private static int cycleIndex;
    /**
     * Holds at most six queued actions; commandCount must not exceed the array length.
     */
    public static int[] actionQueue;
    public static int commandCount;
    public static boolean inputBlocked;
    // 声音
    private static int currentTrack;
    private static int queuedTrack = -1;
    private static Player[] musicPlayers = null;
    private static boolean[] musicLoops = null;
    private static byte[] musicRefCounts = null;
    private static int currentMusicSlot = -1;
    public static PlayerListener playerListener;
    public static boolean musicEnabled;
    private static int musicPauseState;
    private static boolean isMusicOn;
    private static Image backgroundImage;
    private static boolean backgroundReady;
    private static int appState;
    private static long frameTimestamp;
    private static boolean isAnimating2x;
    private static boolean hidden;
    private static boolean visibilityChanged;
    private static int unlockedMissions;
    private static int languageIndex;
    private static int savedSlotMask;
    private static int musicVolume;
    private static boolean dirtyScreen;
    private static int panelTextOffset;
    private static int panelTextId;
    private static int panelMode;
    private static int panelScroll;
    private static int panelScrollMax;
    private static int panelReturnState;
    private static int progressTextId;
    private static int progressStep;
    private static int progressMax;
    private static int progressReturnState;

    /**
     * Draws a non-negative decimal value from the digit strip of font set fontIndex, one 6-pixel
     * cell per digit.
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y, int flags) {
        byte width = 6;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        // Flags reuse the Graphics anchor bits. BASELINE (64) lifts y by the baseline offset,
        // BOTTOM (32) by the full height and VCENTER (2) by half of it. HCENTER (1) and RIGHT (8)
        // shift x by the drawn width.
        if ((flags & 64) != 0) {
            y -= baselineOffsets[fontIndex];
        } else if ((flags & 32) != 0) {
            y -= lineHeights[fontIndex];
        } else if ((flags & 2) != 0) {
            y -= lineHeights[fontIndex] / 2;
        }
        int digitCount = 0;
        // Counts decimal digits. A value of 0 yields none, so one digit is forced below. Example:
        // 305 gives 3 digits, 18 pixels wide, so centring moves x left by 9.
        for (int i = value; i > 0; i /= 10) {
            digitCount++;
        }
        if (digitCount == 0) {
            digitCount = 1;
        }
        if ((flags & 1) != 0) {
            x -= (width * digitCount) / 2;
        } else if ((flags & 8) != 0) {
            x -= width * digitCount;
        }
        if (x > clipX + clipWidth || x + width * digitCount < clipX || y > clipY + clipHeight || y + lineHeights[fontIndex] < clipY) {
            return;
        }
        byte digitHeight = lineHeights[fontIndex];
        int digitX = x + ((digitCount - 1) * width);
        for (int j = 0; j < digitCount; j++) {
            int digit = value % 10;
            value /= 10;
            // The clip is reset before each digit because clipRect only narrows the current clip.
            // Without the reset, every digit after the first would be clipped away.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(digitX, y, width, digitHeight);
            // Glyphs sit 6 pixels apart in order 0 to 9, so shifting the strip left by digit times
            // 6 puts that glyph under the clip window. Digits are drawn right to left, starting at
            // x plus (count - 1) times 6.
            graphics.drawImage(digitImages[fontIndex], digitX - (digit * width), y, 20);
            digitX -= width;
        }
        // Restores the caller's clip, which the loop left narrowed to one digit.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawText(Graphics graphics, int index, int x, int y, int flags) {
        drawTextRange(graphics, index, x, y, 0, textEntries[index].length, flags);
    }

    /**
     * Draws frames from (inclusive) to to (exclusive) of entry index with font set fontIndex. Each
     * part is cut from the shared sheet by clipping to its width and the font height, then drawing
     * the sheet offset by the part's source position.
     */
    private static void drawTextRange(Graphics graphics, int index, int x, int y, int from, int to, int flags) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        byte[][] partTable = fontParts[fontIndex];
        if ((flags & 64) != 0) {
            y -= baselineOffsets[fontIndex];
        } else if ((flags & 32) != 0) {
            y -= lineHeights[fontIndex];
        } else if ((flags & 2) != 0) {
            y -= lineHeights[fontIndex] / 2;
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
        if (x > clipX + clipWidth || x + totalWidth < clipX || y > clipY + clipHeight || y + lineHeights[fontIndex] < clipY) {
            return;
        }
        byte partHeight = lineHeights[fontIndex];
        int[][] frameTable = textEntries[index];
        for (int i = from; i < to; i++) {
            setBitSource(frameTable[i]);
            int nParts = readPartCount();
            for (int j = 0; j < nParts; j++) {
                int partIndex = readBitValue();
                // Part rows hold width, source x and source y, in the order readFontParts reads
                // them.
                byte srcX = partTable[partIndex][1];
                byte srcY = partTable[partIndex][2];
                byte partWidth = partTable[partIndex][0];
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(x, y, partWidth, partHeight);
                graphics.drawImage(fontImages[fontIndex], x - srcX, y - srcY, 20);
                x += partWidth;
            }
            // Spacing follows every frame, including the last; it only advances x.
            x += frameSpacing[fontIndex];
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void setBitSource(int[] data) {
        bitStream = data;
        // Word 0 is the header, so values start at word 1.
        bitStreamPos = 1;
        bitShift = 32 - packedBitWidth;
    }

    private static int readPartCount() {
        return (bitStream[0] >> 16) & 255;
    }

    /**
     * Values are read high bits first. After the lowest slot of a word the shift goes negative and
     * reading moves to the next word. With 16-bit values the shifts run 16, 0, then wrap.
     */
    private static int readBitValue() {
        int value = (bitStream[bitStreamPos] >> bitShift) & bitMask;
        bitShift -= packedBitWidth;
        if (bitShift < 0) {
            bitStreamPos++;
            bitShift = 32 - packedBitWidth;
        }
        return value;
    }

    private static int getTextWidth(int index) {
        return sumFrameWidths(index, 0, textEntries[index].length);
    }

    /**
     * The low 16 bits of a header hold the width. Masking drops the part count and the break flag.
     */
    private static int sumFrameWidths(int index, int from, int to) {
        int[][] frames = textEntries[index];
        int totalWidth = 0;
        for (int i = from; i < to; i++) {
            totalWidth += frames[i][0] & 65535;
        }
        return totalWidth;
    }

    // Draws an entry wrapped to maxWidth, skipping the first startRow lines and stopping below visibleHeight.
    private static void drawWrappedText(Graphics graphics, int index, int x, int y, int maxWidth, int visibleHeight, int startRow, int flags) {
        // When centring, x moves to the middle of the box and drawTextRange centres each line on
        // it.
        if ((flags & 1) != 0) {
            x += maxWidth / 2;
        }
        int rowH = lineHeights[fontIndex] + 2;
        int dy = (-startRow) * rowH;
        int i = 0;
        byte spacing = frameSpacing[fontIndex];
        int start = 0;
        int[][] frames = textEntries[index];
        int frameTotal = frames.length;
        int lineWidth = (frames[0][0] & 65535) + spacing;
        while (i + 1 < frameTotal && dy < visibleHeight) {
            lineWidth += (frames[i + 1][0] & 65535) + spacing;
            i++;
            // A frame joins the line while the running width stays below maxWidth and the previous
            // frame's header is not negative. Otherwise the line so far is drawn and this frame
            // starts the next one.
            if (lineWidth < maxWidth && frames[i - 1][0] >= 0) {
                continue;
            }
            // Lines above startRow are measured but not drawn while dy is still negative.
            if (dy >= 0) {
                drawTextRange(graphics, index, x, y + dy, start, i, flags);
            }
            start = i;
            lineWidth = (frames[i][0] & 65535) + spacing;
            dy += rowH;
        }
        // The last line takes all remaining frames and is drawn outside the loop.
        if (dy < visibleHeight) {
            drawTextRange(graphics, index, x, y + dy, start, frameTotal, flags);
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
        int[][] frames = textEntries[index];
        int frameTotal = frames.length;
        int lineWidth = (frames[0][0] & 65535) + spacing;
        while (i + 1 < frameTotal) {
            i++;
            lineWidth += (frames[i][0] & 65535) + spacing;
            if (lineWidth < maxWidth && frames[i - 1][0] >= 0) {
                continue;
            }
            lineCount++;
            lineWidth = (frames[i][0] & 65535) + spacing;
        }
        return lineCount;
    }

    /**
     * The arrays have one slot, so set must be 0. Load failures are swallowed, leaving fontImages null
     * or the part table incomplete.
     */
    private static void loadFont(int set) {
        if (fontImages == null) {
            fontImages = new Image[1];
            digitImages = new Image[1];
        }
        if (fontParts == null) {
            fontParts = new byte[1][][];
        }
        try {
            fontImages[set] = Image.createImage("/f.png");
            digitImages[set] = Image.createImage("/fn.png");
        } catch (IOException e) {
        }
        DataInputStream inputStream = null;
        try {
            // The stream is opened through GameMidlet. A failed lookup or read leaves the
            // part table as far as it got.
            inputStream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/f"));
            readFontParts(inputStream, set);
            inputStream.close();
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {
        }
        // Set after readFontParts because the width depends on the fontPartCount just read.
        // setBitSource and readBitValue rely on this pair matching the packing used by
        // readPackedBits.
        packedBitWidth = 8;
        bitMask = 255;
        if (fontPartCount > 254) {
            packedBitWidth = 16;
            bitMask = 65535;
        }
    }

    /**
     * Layout: a short part count; bytes for line height, baseline offset and frame spacing; then
     * width, source x and source y for each part. A short read leaves the remaining parts null.
     */
    private static void readFontParts(DataInputStream input, int set) {
        try {
            fontPartCount = input.readShort();
            int n = fontPartCount;
            fontParts[set] = new byte[n][];
            byte[][] parts = fontParts[set];
            lineHeights[set] = input.readByte();
            baselineOffsets[set] = input.readByte();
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
     * fontPartCount must already hold the part count read by readFontParts, because both the
     * packing width and the array sizes depend on it. Entries refer to shared frame arrays by
     * index, so one int[] may appear in several entries.
     */
    private static void readTextEntries(DataInputStream input) {
        // Cleared first so a failed read leaves textEntries null or partly filled with null entries,
        // never the previous table.
        textEntries = null;
        try {
            short frameTotal = input.readShort();
            int[][] table = new int[frameTotal][];
            for (int i = 0; i < frameTotal; i++) {
                byte partCount = input.readByte();
                int wordCount = countPackedInts(partCount);
                table[i] = new int[wordCount];
                readPackedBits(table[i], partCount, input);
            }
            short n = input.readShort();
            textEntries = new int[n][][];
            for (int i = 0; i < n; i++) {
                short size = input.readShort();
                textEntries[i] = new int[size][];
                for (int j = 0; j < size; j++) {
                    textEntries[i][j] = table[input.readShort()];
                }
            }
        } catch (IOException ioe) {
        }
    }

    private static int countPackedInts(int valueCount) {
        int valuesPerWord = 4;
        // This must agree with readPackedBits and loadFont. More than 254 parts means 16-bit
        // indices packed two per int; otherwise four 8-bit indices per int. The extra 1 is the
        // header word. Example: 5 parts at 8 bits need 2 data words plus the header, so 3.
        if (fontPartCount > 254) {
            valuesPerWord = 2;
        }
        int wordCount = valueCount / valuesPerWord;
        if (valueCount % valuesPerWord != 0) {
            wordCount++;
        }
        return wordCount + 1;
    }

    // Header word: part count in bits 16-23, width in the low 16 bits, sign bit marks a forced line break.
    private static void readPackedBits(int[] dest, int count, DataInputStream input) {
        try {
            int elementSize = 8;
            int mask = 255;
            if (fontPartCount > 254) {
                elementSize = 16;
                mask = 65535;
            }
            int j = 1;
            int shift = 32 - elementSize;
            for (int i = 0; i < count; i++) {
                short partIndex;
                if (elementSize == 8) {
                    partIndex = input.readByte();
                } else {
                    partIndex = input.readShort();
                }
                // Destination words start at zero, so OR places each value in its own 8- or 16-bit
                // slot, filled from the high end. With 8-bit values the first four land at shifts
                // 24, 16, 8 and 0 of dest[1]. readByte sign-extends, so the mask is what keeps a
                // byte of 255 as index 255 instead of -1.
                dest[j] |= ((mask & partIndex) << shift);
                shift -= elementSize;
                if (shift < 0) {
                    shift = 32 - elementSize;
                    j++;
                }
            }
            byte forcedBreak = input.readByte();
            int width = input.readShort() & 65535;
            if (forcedBreak == 1) {
                width |= Integer.MIN_VALUE;
            }
            // Only 8 bits of the count are kept, so a frame holds at most 255 parts; a count of
            // 256 would read back as 0.
            int countBits = (count << 16) & 16711680;
            dest[0] = width | countBits;
        } catch (IOException ioe) {
        }
    }

    private static final int getLineHeight() {
        return lineHeights[fontIndex];
    }

    /**
     * Once more than 2000 ms have accumulated, this stores code as the exit code and drops the
     * cached splash so the next drawSplash loads again. The cast keeps only the low 8 bits, so
     * codes above 127 turn negative.
     */
    private static void advanceTimer(long delta, int code) {
        elapsedMillis += delta;
        if (elapsedMillis > 2000) {
            appState = (byte) code;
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
    private static void readDamageMatrix(DataInputStream input) {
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
        // One slot each, matching the single font set loadFont supports.
        frameSpacing = new byte[1];
        lineHeights = new byte[1];
        baselineOffsets = new byte[1];
        elapsedMillis = 0L;
        backBuffer = null;
        unitKinds = new byte[][][]{new byte[][]{new byte[]{50, 49, 51, 53, 52}, new byte[]{55, 54, 56, 59, 58, 57}, new byte[]{61, 60, 62, 66, 65, 64, 63}, new byte[]{68, 67, 69, 72, 71, 73, 70}}, new byte[][]{new byte[]{75, 74, 76, 78, 77}, new byte[]{80, 79, 81, 84, 83, 82}, new byte[]{86, 85, 87, 91, 90, 89, 88}, new byte[]{93, 92, 94, 97, 96, 98, 95}}, new byte[][]{new byte[]{37, 38, 38}}};
        recruitCounts = new byte[][]{new byte[]{2, 3, 4, 4}, new byte[]{2, 3, 4, 4}};
        random = new Random();
        levelIncomeBonus = new byte[][]{new byte[]{3, 0, 0, 0}, new byte[]{1, 2, 0, 0}, new byte[]{1, 3, 2, 0}, new byte[]{0, 0, 3, 3}};
        spriteIdRemap = new byte[][]{new byte[]{50, 49, 51, 53, 52, 55, 54, 56, 59, 58, 57, 61, 60, 62, 66, 65, 64, 63, 68, 67, 69, 71, 72, 73, 70}, new byte[]{75, 74, 76, 78, 77, 80, 79, 81, 84, 83, 82, 86, 85, 87, 91, 90, 89, 88, 93, 92, 94, 96, 97, 98, 95}};
        // actorTable and actorUsed are parallel and must keep the same length.
        actorTable = new short[190][][];
        actorUsed = new boolean[190];
        dirtyRects = new short[50][4];
        dirtyRectCount = 0;
        panX = 0;
        panY = 0;
        viewWidth = 176;
        viewHeight = 208;
        mapFirstRow = 0;
        stepTable = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        resourceRows = new int[4][2];
        statValues = new int[3];
        canScrollUp = false;
        canScrollDown = false;
        cursorStartIndex = -1;
        menuItemIds = new short[][]{new short[]{142, 144, 145, 146}, new short[]{141, 147, 148, 149, 150, 151}};
        lastSelection = -1;
        moveRanges = new byte[]{5, 5, 6, 8};
        chosenAction = -1;
        // Holds all six orderings of 1, 2 and 3. actionWeights below also has six rows, each
        // summing to 100.
        permutations = new byte[][]{new byte[]{1, 3, 2}, new byte[]{1, 2, 3}, new byte[]{3, 1, 2}, new byte[]{3, 2, 1}, new byte[]{2, 1, 3}, new byte[]{2, 3, 1}};
        actionWeights = new byte[][]{new byte[]{70, 0, 30}, new byte[]{60, 20, 20}, new byte[]{60, 0, 40}, new byte[]{30, 20, 50}, new byte[]{60, 30, 10}, new byte[]{40, 40, 20}};
        forcedMode = -1;
        forcedTarget = -1;
        lastCommand = -2;
        aiStage = 7;
        attackScript = new byte[]{6, 0, 1, 0, 4, 0, 1, 0, 9, 0, 1, 0, 2, 0, 1, 0, 7, 0, 1, 0};
        captureScript = new byte[]{6, 0, 1, 0, 4, 0, 1, 0, 10, 0, 1, 0, 3, 0, 1, 0, 7, 0, 1, 0};
        moveScript = new byte[]{6, 0, 1, 0, 4, 0, 1, 0, 8, 0, 1, 0, 17};
        doneScript = new byte[]{6, 0, 1, 0, 5, 0, 1, 0};
        scriptIndex = -1;
        scriptUnit = -1;
        scriptTarget = -1;
        gameOver = false;
        scriptMoveCells = null;
        wasJustPlaced = false;
        lessonStep = -1;
        pendingMapIndex = -5;
        lessonPanelIndex = -1;
        buildSelectFlag = -1;
        lesson1Script = new byte[]{11, 0, 6, 0, 1, 0, 4, 0, 1, 0, 9, 0, 1, 0, 2, 0, 1, 0, 7, 0, 1, 0, 11, 0, 11, 0, 11, 0, 11, 0};
        lesson2Script = new byte[]{11, 0, 6, 0, 1, 0, 16, 0, 11, 0, 14, 0, 14, 0, 7, 0, 11, 0, 1, 0, 16, 0, 15, 0, 16, 0, 13, 1, 0, 5, 0, 1, 0, 11, 0, 11, 0};
        lesson3Script = new byte[]{11, 0, 6, 0, 1, 0, 15, 0, 16, 0, 11, 0, 14, 0, 15, 0, 11, 0, 16, 0, 11, 0, 14, 0, 15, 0, 11, 0, 16, 0, 11, 0, 16, 0, 11, 0};
        lesson4Script = new byte[]{11, 0, 13, 0, 0, 13, 0, 0, 13, 0, 0, 6, 0, 1, 0, 4, 0, 1, 0, 10, 0, 1, 0, 3, 0, 1, 0, 7, 0, 1, 0, 11, 0, 11, 0, 11, 0, 11, 0, 11, 0};
        introPanels = new short[2];
        eventPanels = new short[2];
        eventThresholds = new byte[2];
        eventsShown = new boolean[2];
        // Falls from 1000 to 0 over 46 entries.
        cosineTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
        animSlots = new short[2][];
        animSlotState = new int[2][8];
        showUnitStrength = true;
        delayTicks = 0L;
        actionQueue = new int[6];
        currentTrack = -1;
        playerListener = null;
        musicEnabled = false;
        musicPauseState = 0;
        isMusicOn = false;
        backgroundImage = null;
        backgroundReady = false;
        isAnimating2x = true;
        hidden = false;
        unlockedMissions = 0;
        languageIndex = -1;
        savedSlotMask = 0;
        musicVolume = 100;
        panelTextId = -1;
        progressTextId = -1;
        progressStep = -1;
        progressMax = 1;
    }

	private static int layoutFontIndex;





	private static void loadUnitTypeStats(DataInputStream stream) {
        try {
            // Groups 0 and 1 hold 5, 6, 7 and 7 entries per row (recruitCounts+3). Only group 0 is
            // read: 25 entries of 2 shorts plus 11 bytes each, 375 bytes in all. On IOException
            // the table stays partly filled.
            unitTypeStats = new short[3][][][];
            for (int group = 0; group < 2; group++) {
                unitTypeStats[group] = new short[4][][];
                for (int row = 0; row < 4; row++) {
                    unitTypeStats[group][row] = new short[recruitCounts[group][row] + 3][];
                    for (int col = 0; col < recruitCounts[group][row] + 3; col++) {
                        unitTypeStats[group][row][col] = new short[13];
                        if (group == 0) {
                            unitTypeStats[group][row][col][11] = stream.readShort();
                            unitTypeStats[group][row][col][12] = stream.readShort();
                            for (int k = 0; k < 11; k++) {
                                unitTypeStats[group][row][col][k] = (short) stream.readByte();
                            }
                        } else {
                            // the second group shares the first group's values
                            System.arraycopy(unitTypeStats[group - 1][row][col], 0, unitTypeStats[group][row][col], 0, 13);
                        }
                    }
                }
            }
            // Group 2 is fixed and is never read from the stream.
            unitTypeStats[2] = new short[1][][];
            unitTypeStats[2][0] = new short[3][];
            for (int col = 0; col < 3; col++) {
                unitTypeStats[2][0][col] = new short[13];
                unitTypeStats[2][0][col][0] = 1;
                unitTypeStats[2][0][col][2] = 1;
            }
        } catch (IOException ex) {
        
        }
    }


    private static void clearUnitTypeStats() {
        unitTypeStats = null;
    }

    private static void clearDamageTable() {
        damageMatrix = null;
    }

    /**
     * spawnUnit sets header slot 1 to 4.
     */
    private static final boolean isUnitActive(short[][] unit) {
        if (unit[0][1] == 4) {
            return true;
        }
        return false;
    }
      
    /**
     * Header slot 8 holds the owner from spawnUnit, so this is true for units spawned with owner
     * -1.
     */
    private static final boolean isUnowned(short[][] unit) {
        if (unit[0][8] == -1) {
            return true;
        }
        return false;
    }
  
    private static int spawnUnit(int owner, int type, int x, int y) {
        int slot, group;
        if (owner == -1) {
            slot = 0;
            group = 2;
        } else {
            slot = playerStats[owner][2];
            group = playerStats[owner][1];
        }
        // Owner -1 uses group 2, which has only 3 entries, so type must be 0..2 there.
        byte kind = unitKinds[group][slot][type];
        int spriteIndex;
        short[][] sprite;
        (sprite = getSprite(spriteIndex = allocateSprite(kind)))[0][9] = (short) type;
        sprite[0][8] = (short) owner;
        sprite[0][1] = 4;
        sprite[0][12] = unitTypeStats[group][slot][type][0];
        sprite[0][13] = unitTypeStats[group][slot][type][1];
        sprite[0][14] = unitTypeStats[group][slot][type][2];
        sprite[0][15] = unitTypeStats[group][slot][type][3];
        sprite[0][6] = unitTypeStats[group][slot][type][4];
        sprite[0][10] = unitTypeStats[group][slot][type][5];
        sprite[0][5] = unitTypeStats[group][slot][type][10];
        // Kinds other than 0, 1 and 2 get body slot 8 set to 3.
        if (kind != 0 && kind != 1 && kind != 2) {
            sprite[1][8] = 3;
        }
        restartSprite(getSprite(spriteIndex), 0);
        activateSprite(getSprite(spriteIndex));
        placeSprite(getSprite(spriteIndex), x, y);
        int other;
        // face the new unit towards the opposing side's unit, along the dominant axis
        if ((other = findEntryIndex((owner + 1) % 2)) != -1) {
            short[][] otherSprite = getSprite(other);
            int dx = sprite[1][1] - otherSprite[1][1];
            int dy = sprite[1][2] - otherSprite[1][2];
            // The larger axis wins, and a tie keeps dx. Example: dx=-3, dy=5 zeroes dx, giving
            // direction 0.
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
            // Direction 3 covers dy<0 and the case where both units share a cell.
            int dir = 3;
            if (dx < 0) {
                dir = 2;
            } else if (dx > 0) {
                dir = 1;
            } else if (dy > 0) {
                dir = 0;
            }
            setActorDirection(sprite, dir);
        }
        return spriteIndex;
    }

    
    private static void drawUnit(Graphics graphics, short[][] sprite, int offsetX) {
        short[] body = sprite[1];
        if (sprite[0][1] != 4) {
            return;
        }
        if ((body[11] & 1) == 0) {
            return;
        }      
        int x = 0;
        short y = 0;
        int drawn = 0;
        if ((sprite[0][11] & 1) != 0) {
            // isometricView is cleared only for this draw, then restored.
            boolean savedIsometricView = isometricView;
            isometricView = false;
            drawSpriteAt(graphics, turnDoneIcon, body[9], body[10]);
            isometricView = savedIsometricView;
        }
        if ((body[11] & 64) != 0) {
            short posX = body[3];
            short posY = body[4];
            // Isometric screen x. Each term is truncated separately, so posX=5, posY=3 gives
            // offsetX+21+10-6.
            x = offsetX + 21 + 21 * posX / 10 - 21 * posY / 10;
            y = body[10];
            drawn = 1;
            drawNumber(graphics, x, y + body[13] / 2, damageAmount, true);
        }
        // Draws header[12] at the unit's point. x and y are computed here if the bit-64 branch did
        // not already set them.
        if (showUnitStrength) {
            short strength = sprite[0][12];
            if (drawn == 0) {
                short posX = body[3];
                short posY = body[4];
                x = offsetX + 21 + 21 * posX / 10 - 21 * posY / 10;
                y = body[10];
            }
            drawNumber(graphics, x, y, strength, true);
        }
    }
       

    private static int computeDamage(short[][] attacker, short[][] defender, boolean critical) {  
        short defX = defender[1][1];
        short defY = defender[1][2];
        int strength = getTileStrength(tileGrid[defY][defX]);
        // Worked example: attacker[0][13]=30, defender[0][14]=4, terrain strength 2 gives base
        // 10*30/6 = 50. With chance 100 and a matrix value of 80, damage is 50*100*80/10000 = 40.
        // The divisor must not be zero.
        int base = 10 * attacker[0][13] / (defender[0][14] + strength);
        int roll;
        // Java's % keeps the dividend's sign, so the roll is folded back to 0..roll-1. When
        // attacker[0][15] is 100 the modulo is skipped to avoid dividing by zero, and chance is
        // 100. Otherwise chance ranges from attacker[0][15] to 99.
        if ((roll = 100 - attacker[0][15]) != 0 && (roll = random.nextInt() % roll) < 0) {
            roll = -roll;
        }
        int chance = roll + attacker[0][15];
        if (critical) {
            chance = 100;
        }
        int product = base * chance;
        int row;
        // Types 0..2 all use row and column 4, so damageMatrix needs at least 5 rows and columns.
        // clearDamageTable leaves it null, and this method then fails.
        if ((row = attacker[0][9] - 3) < 0) {
            row = 4;
        }
        int col;
        if ((col = defender[0][9] - 3) < 0) {
            col = 4;
        }
        return product * damageMatrix[row][col] / 10000;
    }

  
    private static int[] getTargetsInRange(short[][] unit) {
        short range = unit[0][6];
        // While canUndo or scriptUnitMoved is set, only unit[0][10] counts toward the reach.
        if (canUndo || scriptUnitMoved) {
            range = 0;
        }
        int radius;
        // The grid covers the reach plus a one-cell border on each side. Its centre index radius+1
        // maps back to the unit's own cell. Rows map to x and columns map to y.
        byte[][] grid = new byte[(radius = range + unit[0][10]) * 2 + 2][radius * 2 + 2];
        short cx = unit[1][1];
        short cy = unit[1][2];
        int startX = cx - radius - 1;
        int startY = cy - radius - 1;
        floodFill(radius + 1, radius + 1, radius + 1, grid, 2, startX, startY, unit, radius + 1, radius + 1);
        int count = 0;
        for (int row = 0; row < radius * 2 + 2; row++) {
            for (int col = 0; col < radius * 2 + 2; col++) {
                if (grid[row][col] != 0) {
                    int x = startX + row;
                    int y = startY + col;
                    // tileGrid is indexed [y][x], with x bounded by boardRows and y by boardCols.
                    // Slot 5 of a tile holds the occupant's sprite index, where 0 means empty.
                    if (x >= 0 && y >= 0 && x < boardRows && y < boardCols && tileGrid[y][x][5] != 0) {
                        count++;
                    }
                }
            }
        }
        int index = 0;
        // The first pass counts matches so the result array has exactly that size. The second pass
        // fills it and stops once count reaches 0.
        int[] targets = new int[count];
        for (int row = 0; row < radius * 2 + 2 && count > 0; row++) {
            for (int col = 0; col < radius * 2 + 2 && count > 0; col++) {
                if (grid[row][col] != 0) {
                    int x = startX + row;
                    int y = startY + col;
                    if (x >= 0 && y >= 0 && x < boardRows && y < boardCols && tileGrid[y][x][5] != 0) {
                        targets[index] = tileGrid[y][x][5];
                        index++;
                        count--;
                    }
                }
            }
        }
        return targets;
    }

   
    /**
     * Steps forward, skipping units whose header[11] bit 0 is set.
     */
    private static void selectNextUnit(int player) {
        selectUnitIndex(player, true, true);
    }
    
    private static void selectUnitIndex(int player, boolean forward, boolean filterIdle) {
        int[] units;
        if ((units = listOwnedUnits(player)) != null && units.length != 0) {
            if (filterIdle) {
                units = filterIdleUnits(units);
            }
            sortUnitsByPos(units);
            int index;
            // When the cursor is on a unit, step to the next or previous one with wraparound.
            // Otherwise jump to the nearest unit. If filtering left no units, nothing changes.
            if ((index = indexOfUnitAt(units, boardCursorX, boardCursorY)) == -1) {
                if ((index = nearestUnitIndex(units, boardCursorX, boardCursorY)) == -1) {
                    return;
                }
            } else if (forward) {
                index++;
                if (index >= units.length) {
                    index = 0;
                }
            } else if (--index < 0) {
                index = units.length - 1;
            }
            short[][] unit;
            short unitX = (unit = getSprite(units[index]))[1][1];
            short unitY = unit[1][2];
            setCursorPosition(unitX, unitY);
            scrollToTile(unitX, unitY, 800L);
            loadTerrainInfo(tileGrid[unitY][unitX]);
        }
    }
    
    // bubble sort by x + y, ties broken by x - y
    private static void sortUnitsByPos(int[] units) {
        if (units.length <= 1) {
            return;
        }
        int length;
        byte[] diffs = new byte[(length = units.length)];
        byte[] sums = new byte[length];
        for (int i = 0; i < length; i++) {
            short[][] unit;
            // Coordinates are truncated to bytes, so x+y must stay within -128..127 for the order
            // to hold.
            byte x = (byte) (unit = getSprite(units[i]))[1][1];
            byte y = (byte) unit[1][2];
            diffs[i] = (byte) (x - y);
            sums[i] = (byte) (x + y);
        }
        // The three arrays are swapped together to stay aligned. Equal keys are never swapped, so
        // the sort is stable.
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length - i - 1; j++) {
                int swap;
                if (sums[j] == sums[j + 1]) {
                    swap = (diffs[j] > diffs[j + 1] ? 1 : 0);
                } else {
                    swap = (sums[j] > sums[j + 1] ? 1 : 0);
                }
                if (swap != 0) {
                    byte swapDiff = diffs[j];
                    diffs[j] = diffs[j + 1];
                    diffs[j + 1] = swapDiff;
                    byte swapSum = sums[j];
                    sums[j] = sums[j + 1];
                    sums[j + 1] = swapSum;
                    int temp = units[j];
                    units[j] = units[j + 1];
                    units[j + 1] = temp;
                }
            }
        }
    }
  
    private static int indexOfUnitAt(int[] units, int x, int y) {
        for (int i = 0; i < units.length; i++) {
            short[][] unit;
            short unitX = (unit = getSprite(units[i]))[1][1];
            short unitY = unit[1][2];
            if (unitX == x && unitY == y) {
                return i;
            }
        }
        return -1;
    }
   
    private static int nearestUnitIndex(int[] units, int x, int y) {
        if (units.length == 0) {
            return -1;
        }
        if (units.length == 1) {
            return 0;
        }
        short[][] first;
        short firstX = (first = getSprite(units[0]))[1][1];
        short firstY = first[1][2];
        int best = 0;
        // Squared distance avoids a square root. On ties the earlier unit in sorted order is kept.
        int bestDist = (x - firstX) * (x - firstX) + (y - firstY) * (y - firstY);
        for (int i = 1; i < units.length; i++) {
            short[][] other;
            short otherX = (other = getSprite(units[i]))[1][1];
            short otherY = other[1][2];
            int dist;
            if ((dist = (x - otherX) * (x - otherX) + (y - otherY) * (y - otherY)) < bestDist) {
                best = i;
                bestDist = dist;
            }
        }
        return best;
    }
   
    /**
     * Keeps units with header[11] bit 0 clear. Null passes through unchanged.
     */
    private static int[] filterIdleUnits(int[] units) {
        if (units == null) {
            return null;
        }
        int count = 0;
        int[] buffer = new int[units.length];
        for (int i = 0; i < units.length; i++) {
            short[][] unit;
            short flags;
            if (((flags = (unit = getSprite(units[i]))[0][11]) & 1) == 0) {
                buffer[count++] = units[i];
            }
        }
        int[] kept = new int[count];
        System.arraycopy(buffer, 0, kept, 0, count);
        return kept;
    }
    
    private static void readUnitState(DataInputStream stream, int index) {
        try {
            short[][] unit;
            short[] header;
            (header = (unit = getSprite(index))[0])[12] = stream.readShort();
            // Byte fields keep only values in -128..127 across a save.
            header[13] = (short) stream.readByte();
            header[14] = (short) stream.readByte();
            header[15] = (short) stream.readByte();
            header[6] = (short) stream.readByte();
            header[10] = (short) stream.readByte();
            header[5] = (short) stream.readByte();
            header[11] = stream.readShort();
            header[7] = (short) stream.readByte();
            header[2] = (short) stream.readByte();
            // The field order must match writeUnitState exactly. header[6] appears twice in the
            // record, and both sides must keep it to stay aligned. The record is 23 bytes.
            header[3] = stream.readShort();
            header[4] = stream.readShort();
            header[6] = (short) stream.readByte();
            short[] body;
           (body = unit[1])[3] = (short) stream.readByte();
            body[4] = (short) stream.readByte();
            body[5] = (short) stream.readByte();
            body[8] = (short) stream.readByte();
            body[11] = stream.readShort();
        } catch (IOException ex) {
        }
    }
    
   
    /**
     * The field order mirrors readUnitState. IOException is swallowed, which can leave a partial
     * record.
     */
    private static void writeUnitState(DataOutputStream stream, int index) {
        try {
            short[][] unit;
            short[] header = (unit = getSprite(index))[0];
            stream.writeShort(header[12]);
            stream.writeByte((byte) header[13]);
            stream.writeByte((byte) header[14]);
            stream.writeByte((byte) header[15]);
            stream.writeByte((byte) header[6]);
            stream.writeByte((byte) header[10]);
            stream.writeByte((byte) header[5]);
            stream.writeShort(header[11]);
            stream.writeByte((byte) header[7]);
            stream.writeByte((byte) header[2]);
            stream.writeShort(header[3]);
            stream.writeShort(header[4]);
            stream.writeByte((byte) header[6]);
            short[] body = unit[1];
            stream.writeByte((byte) body[3]);
            stream.writeByte((byte) body[4]);
            stream.writeByte((byte) body[5]);
            stream.writeByte((byte) body[8]);
            stream.writeShort(body[11]);
        } catch (IOException ex) {
        }
    }

    private static void loadUnitSprites(int group, int index) {
        // Banks 0 and 1 are never reached here. Example: group 1, index 3 gives slot 9, and the
        // slot must stay below 11.
        int slot = group * 4 + index;
        slot += 2;
        // Music is stopped for the load and restarted afterwards.
        stopBackgroundMusic();
        loadSpriteBank(slot);
        ensureBackgroundMusic();
    }

    private static void unloadUnitSprites(int group, int index) {
        int slot = group * 4 + index;
        slot += 2;
        unloadSpriteBank(slot);
    }

    private static void initTables() {
        if (spriteSequences == null) {
            spriteSequences = new short[110][][][];
        }
        if (bankSpriteIds == null) {
            bankSpriteIds = new short[11][];
        }
        if (bankImages == null) {
            bankImages = new Image[11];
        }
    }

    private static void loadSpriteBank(int index) {
        if (spriteSequences == null) {
            spriteSequences = new short[110][][][];
        }
        if (bankSpriteIds == null) {
            bankSpriteIds = new short[11][];
        }
        if (bankImages == null) {
            bankImages = new Image[11];
        }
        if (bankSpriteIds[index] != null) {
            advanceProgress(2);
            return;
        }
        try {
            int fileIndex = index;
            int remap = 0;
            // banks 6..9 reuse the data files of banks 2..5 with remapped ids
            if (fileIndex > 5 && fileIndex < 10) {
                fileIndex -= 4;
                remap = 1;
            }
            String path = new StringBuffer().append("/s").append(fileIndex).toString();
            DataInputStream stream;
            byte marker;
            if ((marker = (stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(path))).readByte()) != 1) {
                stream.close();
                return;
            }
            if (bankImages[index] == null) {
                while (bankImages[index] == null) {
                    bankImages[index] = Image.createImage(new StringBuffer().append("/s").append(index).append(".png").toString());
                }
            }
            int width = bankImages[index].getWidth();
            int height = bankImages[index].getHeight();
            byte spriteCount = stream.readByte();
            bankSpriteIds[index] = new short[spriteCount];
            short[] buffer = new short[5];
            for (int i = 0; i < spriteCount; i++) {
                short id = (short) stream.readByte();
                if (remap != 0) {
                    for (int j = 0; j < spriteIdRemap[0].length; j++) {
                        if (spriteIdRemap[0][j] == id) {
                            id = (short) spriteIdRemap[1][j];
                            j = spriteIdRemap.length;
                        }
                    }
                }
                short frames = (short) stream.readByte();
                spriteSequences[id] = new short[frames + 1][][];
                spriteSequences[id][0] = new short[1][];
                spriteSequences[id][0][0] = new short[1];
                // Frame slot 0 only records the owning bank, and real frames start at index 1.
                spriteSequences[id][0][0][0] = (short) index;
                for (int j = 1; j < frames + 1; j++) {
                    short[] header;
                    (header = new short[6])[0] = (short) stream.readByte();
                    header[1] = (short) stream.readByte();
                    // Width and height are stored as unsigned bytes, 0..255.
                    header[2] = (short) (stream.readByte() & 255);
                    header[3] = (short) (stream.readByte() & 255);
                    short subCount = (short) stream.readByte();
                    header[4] = subCount;
                    short[][] parts;
                    (parts = new short[subCount + 1][])[0] = header;
                    for (int k = 0; k < subCount; k++) {
                        for (int m = 0; m < 1; m++) {
                            buffer[m] = stream.readShort();
                        }
                        short boxCount = (short) stream.readByte();
                        short[] entry;
                        (entry = new short[2 + 7 * boxCount])[0] = buffer[0];
                        entry[1] = boxCount;
                        for (int m = 0; m < boxCount; m++) {
                            for (int n = 0; n < 2; n++) {
                                entry[2 + 7 * m + n] = (short) stream.readByte();
                            }
                            for (int n = 2; n < 4; n++) {
                                entry[2 + 7 * m + n] = stream.readShort();
                            }
                            for (int n = 4; n < 6; n++) {
                                entry[2 + 7 * m + n] = (short) (stream.readByte() & 255);
                            }
                            entry[8 + 7 * m] = toFlagBits(stream.readByte());
                            short flags;
                            // mirrored or rotated regions are taken from the opposite side of the image
                            if ((flags = entry[8 + 7 * m]) != 0) {
                                if ((flags & 8192) != 0) {
                                    // Mirror the region within the sheet. For an image 64 wide,
                                    // x=10 and w=16 become 64-10-16 = 38.
                                    entry[4 + 7 * m] = (short) (width - entry[4 + 7 * m] - entry[6 + 7 * m]);
                                }
                                if ((flags & 16384) != 0) {
                                    entry[5 + 7 * m] = (short) (height - entry[5 + 7 * m] - entry[7 + 7 * m]);
                                }
                                // 90 and 270 share bits with 180, so any rotation value from
                                // toFlagBits passes this test and flips both axes.
                                if ((flags & 180) != 0) {
                                    entry[5 + 7 * m] = (short) (height - entry[5 + 7 * m] - entry[7 + 7 * m]);
                                    entry[4 + 7 * m] = (short) (width - entry[4 + 7 * m] - entry[6 + 7 * m]);
                                }
                            }
                        }
                        parts[k + 1] = entry;
                    }
                    spriteSequences[id][j] = parts;
                }
                bankSpriteIds[index][i] = id;
                if (i == spriteCount >> 1) {
                    advanceProgress(1);
                }
            }
            stream.close();
            if (spriteCount == 0) {
                advanceProgress(1);
            }
            // Every successful load advances progress by exactly 2: once at the middle sprite (or
            // via the empty-bank branch) and once here. An already loaded bank also advances by 2
            // above. A bad marker or an exception advances nothing.
            advanceProgress(1);
         } catch (Exception ex) {
        }
    }

    private static void unloadSpriteBank(int index) {
        // bankSpriteIds and spriteSequences must be allocated first. releaseTables leaves them null.
        if (bankSpriteIds[index] == null) {
            return;
        }
        int length = bankSpriteIds[index].length;
        for (int i = 0; i < length; i++) {
            short id = bankSpriteIds[index][i];
            spriteSequences[id] = null;
        }
        bankImages[index] = null;
        bankSpriteIds[index] = null;
    }
  

    private static void releaseTables() {
        spriteSequences = null;
        bankSpriteIds = null;
        bankImages = null;
    }

    // converts the stored transform bits into the flag values used when drawing
    private static short toFlagBits(int bits) {
        short flags = 0;
        if ((bits & 1) != 0) {
            flags = 8192;
        }
        if ((bits & 2) != 0) {
            flags |= 16384;
        }
        if ((bits & 4) != 0) {
            // Values are ORed, not added, so combined bits overlap. For example, bits 4|8 give
            // 90|180 = 254.
            flags |= 90;
        }
        if ((bits & 8) != 0) {
            flags |= 180;
        }
        if ((bits & 16) != 0) {
            flags |= 270;
        }
        return flags;
    }
 
    private static short[] createSpriteState(int type) {
        if (type == -1) {  
            return null;
        }
        short[] state;
       (state = new short[14])[0] = (short) type;  
        state[3] = 5;
        state[4] = 5;
        // The type's bank must be loaded. State slots 12 and 13 take the first frame's unsigned
        // width and height.
        short[] frame = spriteSequences[type][1][0];
        state[12] = frame[2];
        state[13] = frame[3];
        state[1] = -1;
        state[2] = -1;
        return state;
    }

    private static int[][] digitKeyMap = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101}, {8, 104}, {9, 105}};
    /**
     * Rows group key codes handled alike. The arrow codes -1 to -4 share rows with the digits 2,
     * 8, 4 and 6.
     */
    private static int[][] keyGroups = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
    private static int[][] keyActionMap = {{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {42, 123}, {35, 124}, {-6, 108}, {-7, 107}, {51, 115}, {49, 113}, {50, 114}, {56, 120}, {52, 116}, {54, 118}, {53, 117}, {-5, 125}};
    private static byte[] byteBuffer = new byte[1];
    private static int counter;
    private static int timer;
    private static int mode;
    private static int phase;
    private static int[] values;
    private static int total;
    private static int index;
    private static Image cachedImage = null;
    private static short[][][][] spriteSets;
    private static short[][] frameTable;
    private static boolean[] actorUsed = new boolean[190];
    private static int maxActorIndex;
    private static short[][][] collisionCandidates;
    private static int candidateCount;
    private static short[][][] hitActors;
    private static int hitCount;
    private static boolean cursorVisible;
    private static int value;
    private static int delta;
    private static int offset;
    private static int flags;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int markerIndex = -1;
    private static int markerCount;

    // Sprite layout: [0] sprite set, [1]/[2] tile column/row, [3]/[4] offset inside the tile,
    // [5] animation, [6] frame, [7] time in frame, [8] direction, [9]/[10] screen position,
    // [11] flags, [12]/[13] size on screen.
    private static long advanceAnimation(long elapsed, short[] sprite) {
        short spriteSet = sprite[0];
        // Index 0 of a sprite set is a header whose [0][0][0] is the image index, so sequences
        // start at 1 with four directions per animation. Animation 1, direction 2 is sequence 7.
        int sequence = 4 * sprite[5] + sprite[8];
        sequence++;
        // flag 4: animation running
        if ((sprite[11] & 4) == 0) {
            return 0L;
        }
        short[][] frames = spriteSequences[spriteSet][sequence];
        // Row 0 of a sequence holds anchor x/y, width, height and frame count. Frame rows start at
        // 1, with [0] the frame time and [1] the part count.
        short frameCount = frames[0][4];
        sprite[7] = (short) (sprite[7] + elapsed);
        // Time accumulates above, but frames advance only for a sprite drawn on screen last frame
        // (flag 1) or one holding the busy count (0x20). A blocking animation therefore finishes
        // even off screen and releases its count.
        if ((sprite[11] & 1) == 0 && (sprite[11] & 0x20) == 0) {
            return 0L;
        }
        // A negative elapsed value can push the time below zero, so it is clamped here.
        if (sprite[7] < 0) {
            sprite[7] = 0;
        }
        short frameTime = frames[1 + sprite[6]][0];
        int changed = 0;
        short oldWidth = sprite[12];
        short oldHeight = sprite[13];
        // A long elapsed time can pass several frames in one call. With frame times of 100 and
        // 100, 250 elapsed from frame 0 ends on frame 2 with 50 left over.
        for (; sprite[7] > frameTime; frameTime = frames[1 + sprite[6]][0]) {
            changed = 1;
            sprite[6]++;
            sprite[7] -= frameTime;
            sprite[12] = frames[0][2];
            sprite[13] = frames[0][3];
            // A looping animation wraps to frame 0. A play-once animation stops on frame 0 with
            // running cleared.
            if (sprite[6] == frameCount) {
                // flag 8: play once, flag 0x20: release the busy count when done
                if ((sprite[11] & 8) == 0) {
                    sprite[6] = 0;
                } else {
                    sprite[11] &= ~8;
                    sprite[11] &= ~4;
                    sprite[6] = 0;
                    sprite[7] = 0;
                    if ((sprite[11] & 0x20) != 0) {
                        decrementBusy();
                    }
                }
            }
        }
        if (changed != 0 && (sprite[11] & 0x10) == 0) {
            // The rectangle uses the size read before the loop, so the area the previous frame
            // covered is redrawn.
            addDirtyRect(sprite[9], sprite[10], oldWidth, oldHeight);
            markTileDirty(sprite[1], sprite[2], false);
        }
        return 0L;
    }

    private static void markSpriteDirty(short[] sprite) {
        short width = sprite[12];
        short height = sprite[13];
        addDirtyRect(sprite[9], sprite[10], width, height);
        markTileDirty(sprite[1], sprite[2], false);
    }

    private static int processCollision(short[] sprite, int x, int y, int width, int height, int col, int row) {
        byte result = 0;
        // In isometric view, a sprite whose column or row is below the given tile's gives 0
        // without an overlap test.
        if (isometricView && (col > sprite[1] || row > sprite[2])) {
            return result;
        } else if ((sprite[11] & 2) != 0) {
            return result + 2;
        } else if ((sprite[11] & 1) == 0) {
            return result + 2;
        } else {
            int spriteX = sprite[9];
            int spriteY = sprite[10];
            int spriteWidth = sprite[12];
            int spriteHeight = sprite[13];
            // Comparisons are inclusive, so touching edges count as overlap. A hit sets flag 2, so
            // the sprite is recorded once until its next draw.
            if (spriteX <= x + width && spriteX + spriteWidth >= x && spriteY <= y + height && spriteY + spriteHeight >= y) {
                markTileDirty(sprite[1], sprite[2], false);
                sprite[11] = (short) (sprite[11] | 2);
                ++result;
            }

            return result;
        }
    }

    private static void setSpriteActive(short[] sprite) {
        sprite[11] = (short) (sprite[11] | 4);
    }

    private static void startSpriteLoop(short[] sprite) {
        // Keeps the animation running but clears play-once (8), so it loops from frame 0.
        sprite[11] = (short) (sprite[11] | 4);
        sprite[11] = (short) (sprite[11] & -9);
        sprite[6] = 0;
        sprite[7] = 0;
    }

    private static void startSpriteAnimation(short[] sprite, boolean blocking) {
        sprite[11] = (short) (sprite[11] | 4);
        // Plays once. When blocking, the busy count taken here is released by advanceAnimation
        // after the last frame.
        sprite[11] = (short) (sprite[11] | 8);
        if (blocking) {
            sprite[11] = (short) (sprite[11] | 32);
            incrementBusy();
        }

        sprite[6] = 0;
        sprite[7] = 0;
    }

    private static void drawSprite(Graphics graphics, short[] sprite) {
        short col = sprite[1];
        short row = sprite[2];
        int x;
        int y;
        if (isometricView) {
            // For col 2, row 1 on a tile whose layer 0 is 1, this gives x = mapOffsetX + 21 and y
            // = mapOffsetY + 33 - 6. Outside isometric view, col and row are used directly as
            // pixels.
            x = mapOffsetX + 21 * col - 21 * row;
            y = mapOffsetY + 11 * row + 11 * col - tileGrid[row][col][0] * 6;
        } else {
            x = col;
            y = row;
        }
        drawSpriteAt(graphics, sprite, x, y);
    }

    private static void drawSpriteAt(Graphics graphics, short[] sprite, int x, int y) {
        int clipX = panX;
        int clipY = panY;
        int clipWidth = viewWidth;
        int clipHeight = viewHeight;
        if (!isometricView) {
            clipX = 0;
            clipY = 0;
            clipWidth = 176;
            // Outside isometric view the clip is the full 176 by 208 screen.
            clipHeight = 208;
        }
        drawSpriteClipped(graphics, sprite, x, y, clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawSpriteClipped(Graphics graphics, short[] sprite, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        short spriteSet = sprite[0];
        int sequence = 4 * sprite[5] + sprite[8];
        sequence++;
        short[][] frames = spriteSequences[spriteSet][sequence];
        short[] frame = frames[1 + sprite[6]];
        short partCount = frame[1];
        if (partCount == 0) {
            return;
        }
        // Flags 1 and 2 are cleared on every draw attempt. Flag 1 comes back only when the sprite
        // is actually drawn in isometric view, which is what lets it animate and collide.
        sprite[11] &= ~1;
        sprite[11] &= ~2;
        short width = frames[0][2];
        short height = frames[0][3];
        if (isometricView) {
            short offsetX = sprite[3];
            short offsetY = sprite[4];
            // Offsets are scaled by 21/10 and 11/10, each term truncated separately. Offsets of 5
            // and 5 give isoX = x + 21 + 10 - 10 = x + 21 and isoY = y + 10.
            int isoX = x + (21 + 21 * offsetX / 10 - 21 * offsetY / 10);
            int isoY = y + (11 * offsetX / 10 + 11 * offsetY / 10);
            x = isoX + panX;
            y = isoY + panY;
        }
        short anchorX = frames[0][0];
        short anchorY = frames[0][1];
        int left = x + anchorX;
        int top = y + anchorY;
        if (left + width > clipX && top + height > clipY && left < clipX + clipWidth && top < clipY + clipHeight) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            sprite[9] = (short) left;
            sprite[10] = (short) top;
            int originX = left - anchorX;
            int originY = top - anchorY;
            short imageIndex = spriteSequences[spriteSet][0][0][0];
            // each part: destination x/y, source x/y, width, height, transform
            for (int part = 0; part < partCount; part++) {
                short destX = frame[2 + part * 7];
                short destY = frame[3 + part * 7];
                short srcX = frame[4 + part * 7];
                short srcY = frame[5 + part * 7];
                short partWidth = frame[6 + part * 7];
                short partHeight = frame[7 + part * 7];
                short transform = frame[8 + part * 7];
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(originX + destX, originY + destY, partWidth, partHeight);
                // Anchor 20 is TOP | LEFT. The sheet is shifted by the source position and clipped
                // to the part's rectangle, so only that region shows.
                targetDirectGraphics.drawImage(bankImages[imageIndex], originX + destX - srcX, originY + destY - srcY, 20, transform);
            }
            if (isometricView) {
                sprite[11] |= 1;
            }
        }
    }

    private static short[][] newActor(int type) {
        short[][] actor = new short[3][];
        actor[0] = new short[16];
        actor[1] = createSpriteState(type);
        // actor[0] holds [0] id, [1] type, [2] movement state, [3] time per step and [4] carried
        // time. [6] is the range buildPath uses.
        actor[0][6] = 5;
        actor[0][5] = 2;
        actor[0][3] = 80;
        return actor;
    }

    private static void drawSpriteEntry(Graphics graphics, short[][] actor, int x, int y) {
        if (actor[1] != null) {
            drawSpriteAt(graphics, actor[1], x, y);
            drawUnit(graphics, actor, x);
        }
    }

    private static void updateActor(short[][] actor, long elapsed) {
        short[] sprite = actor[1];
        if (sprite != null) {
            advanceAnimation(elapsed, sprite);
        }
        if (actor[0][2] == 0) {
            return;
        }
        if (actor[0][2] == 1) {
            short[] state = actor[0];
            // Leftover time carries between calls. 30 carried plus 200 elapsed at 80 per step
            // gives 2 steps and 70 carried. state[3] must not be zero.
            int time = (int) (elapsed + state[4]);
            int steps = time / state[3];
            state[4] = (short) (time - steps * state[3]);
            tickUnit(actor, steps);
            if (sprite != null) {
                markSpriteDirty(sprite);
            }
        }
    }

    private static void setActorState(short[][] actor, int state) {
        // The busy count changes only on transitions between 0 and non-zero, so repeated calls
        // with the same kind of state keep it balanced.
        if (actor[0][2] != 0) {
            if (state == 0) {
                decrementBusy();
            }
        } else if (state != 0) {
            incrementBusy();
        }
        actor[0][2] = (short) state;
    }

    private static void placeSprite(short[][] actor, int col, int row) {
        int layer = 0;
        // Type 1 uses tile layer 4, type 4 uses layer 5, and all others use layer 0.
        switch (actor[0][1]) {
            case 1:
                layer = 4;
                break;
            case 4:
                layer = 5;
                break;
            default:
                break;
        }
        if (actor[1] != null) {
            // A column of -1 means there is no previous tile to clear.
            if (actor[1][1] != -1) {
                short oldCol = actor[1][1];
                short oldRow = actor[1][2];
                tileGrid[oldRow][oldCol][layer] = 0;
            }
            actor[1][1] = (short) col;
            actor[1][2] = (short) row;
        }
        tileGrid[row][col][layer] = actor[0][0];
        markTileDirty(col, row, false);
    }

    private static void setActorDirection(short[][] actor, int direction) {
        if (actor[1] != null) {
            actor[1][8] = (short) direction;
        }
    }

    private static void restartSprite(short[][] actor, int animation) {
        if (actor[1] != null) {
            actor[1][5] = (short) animation;
        }
        actor[1][6] = 0;
        actor[1][7] = 0;
        addDirtyRect(actor[1][9], actor[1][10], actor[1][12], actor[1][13]);
        markTileDirty(actor[1][1], actor[1][2], false);
    }

    private static final void refreshActor(short[][] actor) {
        if (actor[1] != null) {
            markSpriteDirty(actor[1]);
        }

    }

    private static final void activateSprite(short[][] actor) {
        if (actor[1] != null) {
            setSpriteActive(actor[1]);
        }

    }

    private static final void startSpriteEntry(short[][] actor, boolean blocking) {
        if (actor[1] != null) {
            startSpriteAnimation(actor[1], blocking);
        }

    }

    // Takes the first free slot and returns its id (slot + 1), or -1 when all are used.
    private static int allocateSprite(int type) {
        int slot = -1;
        int candidate = -1;
        while (slot == -1) {
            if (++candidate == 190) {
                return -1;
            }
            if (!actorUsed[candidate]) {
                slot = candidate;
            }
        }
        actorUsed[slot] = true;
        actorTable[slot] = newActor(type);
        if (slot > maxActorIndex) {
            maxActorIndex = slot;
        }
        // The 1-based id is stored in the actor and in tileGrid, leaving 0 for an empty slot.
        actorTable[slot][0][0] = (short) (slot + 1);
        return slot + 1;
    }

    private static void freeSprite(int id) {
        // id must be 1 to 190 and in use.
        actorUsed[id - 1] = false;
        if (actorTable[id - 1][1] != null) {
            markSpriteDirty(actorTable[id - 1][1]);
        }
        actorTable[id - 1] = null;
        if (maxActorIndex == id - 1) {
            // The high-water mark shrinks only when the top slot is freed and stops at 0, so loops
            // up to maxActorIndex still test actorUsed.
            while (maxActorIndex > 0 && !actorUsed[maxActorIndex]) {
                maxActorIndex--;
            }
        }
    }

    private static void updateAllSprites(long elapsed) {
        for (int slot = 0; slot <= maxActorIndex; slot++) {
            if (actorUsed[slot]) {
                updateActor(actorTable[slot], elapsed);
            }
        }
    }

    private static void refreshAllSprites() {
        for (int slot = 0; slot <= maxActorIndex; slot++) {
            if (actorUsed[slot]) {
                refreshActor(actorTable[slot]);
            }
        }
    }

    private static final void checkCollisions(int x, int y, int width, int height, int col, int row) {
        checkCollisions(x, y, width, height, col, row, true);
    }

    private static void checkCollisions(int x, int y, int width, int height, int col, int row, boolean reset) {
        if (collisionCandidates == null) {
            // The list is built only when null, from the slots in use at that moment. Later calls
            // reuse and shrink it.
            collisionCandidates = new short[maxActorIndex + 1][][];
            candidateCount = 0;
            for (int slot = 0; slot <= maxActorIndex; slot++) {
                if (actorUsed[slot]) {
                    collisionCandidates[candidateCount] = actorTable[slot];
                    candidateCount++;
                }
            }
        }
        if (reset) {
            // Sized to the candidates left, which is enough because each one is removed once
            // recorded.
            hitActors = new short[candidateCount][][];
            hitCount = 0;
        }
        for (int i = 0; i < candidateCount; i++) {
            if (collisionCandidates[i][1] != null) {
                int result = processCollision(collisionCandidates[i][1], x, y, width, height, col, row);
                if (result != 0) {
                    if (result == 1) {
                        recordHit(collisionCandidates[i]);
                    }
                    // Removal swaps in the last candidate and re-checks index i. Order is not
                    // kept, and each candidate is handled at most once.
                    collisionCandidates[i] = collisionCandidates[candidateCount - 1];
                    candidateCount--;
                    i--;
                }
            } else {
                collisionCandidates[i] = collisionCandidates[candidateCount - 1];
                candidateCount--;
                i--;
            }
        }
        if (reset) {
            redrawHits(col, row);
        }
    }

    private static void recordHit(short[][] actor) {
        hitActors[hitCount] = actor;
        hitCount++;
    }

    private static void redrawHits(int col, int row) {
        // hitCount grows during this loop because the nested call records further hits, so sprites
        // overlapping a hit sprite are found too. The loop ends because every hit leaves the
        // candidates.
        for (int i = 0; i < hitCount; i++) {
            short[] sprite = hitActors[i][1];
            short x = sprite[9];
            short y = sprite[10];
            short width = sprite[12];
            short height = sprite[13];
            checkCursorCollision(x, y, width, height, col, row);
            checkCollisions(x, y, width, height, col, row, false);
        }
    }

    private static final short[][] getSprite(int id) {
        // Gives null for ids out of range and for freed slots.
        return id >= 1 && id <= 190 ? actorTable[id - 1] : null;
    }

    private static void resetSprites() {
        actorTable = new short[190][][];
        actorUsed = new boolean[190];
        maxActorIndex = 0;
    }

    private static int[] findSpritesByType(int type) {
        int[] found = new int[maxActorIndex + 1];
        int count = 0;
        for (int slot = 0; slot <= maxActorIndex; slot++) {
            if (actorUsed[slot] && actorTable[slot][0][1] == type) {
                found[count] = slot + 1;
                count++;
            }
        }
        // No match gives null rather than an empty array.
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = found[i];
        }
        return result;
    }

    private static final void initCursor() {
        if (cursorSprite == null) {
            cursorSprite = new short[2][];
            // The cursor sprite is made once and reused. Each call still resets the position to 0,
            // 0 and hides it.
            cursorSprite[0] = createSpriteState(35);
            startSpriteLoop(cursorSprite[0]);
        }

        boardCursorX = 0;
        boardCursorY = 0;
        cursorVisible = false;
    }

    private static final void releaseCursor() {
        cursorSprite = null;
    }

    private static void moveCursor(int dx, int dy) {
        int newX = boardCursorX + dx;
        int newY = boardCursorY + dy;
        if (newX / 1 != boardCursorX / 1 || newY / 1 != boardCursorY / 1) {
            if (newX < 0) {
                newX = 0;
            }
            if (newX / 1 == boardRows) {
                newX = boardRows * 1 - 1;
            }
            if (newY < 0) {
                newY = 0;
            }
            if (newY / 1 == boardCols) {
                newY = boardCols * 1 - 1;
            }
            // skip tileGrid that cannot hold the cursor
            while (tileGrid[newY / 1][newX / 1][0] < 0) {
                dx %= 2;
                dy %= 2;
                newX += dx;
                newY += dy;
                if (newX < 0) {
                    return;
                }
                if (newX / 1 == boardRows) {
                    return;
                }
                if (newY < 0) {
                    return;
                }
                if (newY / 1 == boardCols) {
                    return;
                }
            }
            // Bit 1 of tile layer 3 marks the cursor's tile.
            tileGrid[boardCursorY / 1][boardCursorX / 1][3] &= ~1;
            tileGrid[newY / 1][newX / 1][3] |= 1;
        }
        boardCursorX = newX;
        boardCursorY = newY;
        // While hidden, only the position and tile bit change. The sprite keeps its old tile.
        if (!cursorVisible) {
            return;
        }
        markSpriteDirty(cursorSprite[0]);
        cursorSprite[0][1] = (short) (boardCursorX / 1);
        cursorSprite[0][2] = (short) (boardCursorY / 1);
        cursorSprite[0][3] = (short) (boardCursorX % 1 + 5);
        cursorSprite[0][4] = (short) (boardCursorY % 1 + 5);
        markTileDirty(boardCursorX / 1, boardCursorY / 1, false);
    }

    private static void setCursorPosition(int x, int y) {
        // There is no clamping or blocked-tile check here, so x and y must lie on the map.
        tileGrid[boardCursorY / 1][boardCursorX / 1][3] &= ~1;
        boardCursorX = x;
        boardCursorY = y;
        tileGrid[boardCursorY / 1][boardCursorX / 1][3] |= 1;
        cursorSprite[0][1] = (short) (boardCursorX / 1);
        cursorSprite[0][2] = (short) (boardCursorY / 1);
        cursorSprite[0][3] = (short) (boardCursorX % 1 + 5);
        cursorSprite[0][4] = (short) (boardCursorY % 1 + 5);
        if (!cursorVisible) {
            return;
        }
        markSpriteDirty(cursorSprite[0]);
        markTileDirty(boardCursorX / 1, boardCursorY / 1, false);
    }

    private static void updateCursor(long elapsed) {
        if (!cursorVisible) {
            return;
        }
        advanceAnimation(elapsed, cursorSprite[0]);
    }

    private static void drawCursor(Graphics graphics) {
        if (!cursorVisible) {
            return;
        }
        drawSprite(graphics, cursorSprite[0]);
    }

    private static void checkCursorCollision(int x, int y, int width, int height, int col, int row) {
        if (!cursorVisible) {
            return;
        }
        if (cursorSprite == null) {
            return;
        }
        if (processCollision(cursorSprite[0], x, y, width, height, col, row) == 1) {
            markTileDirty(boardCursorX / 1, boardCursorY / 1, false);
        }
    }

    private static final void showCursor() {
        cursorVisible = true;
        markTileDirty(boardCursorX / 1, boardCursorY / 1, false);
    }

    private static final void hideCursor() {
        cursorVisible = false;
        // Marks the last drawn rectangle so the cursor is erased. initCursor must have run first.
        markSpriteDirty(cursorSprite[0]);
    }

    private static final void loadOverlay() {
        overlaySprite = createSpriteState(39);
    }

    private static final void unloadOverlay() {
        overlaySprite = null;
    }

    private static void drawOverlay(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        drawSpriteClipped(graphics, overlaySprite, x, y, clipX, clipY, clipWidth, clipHeight);
    }

    private static final void highlightTile(int col, int row) {
        // Bit 8 of tile layer 3 marks a highlighted tile.
        tileGrid[row][col][3] = (short) (tileGrid[row][col][3] | 8);
        scheduleFullRedraw();
    }

    private static final void unhighlightTile(int col, int row) {
        tileGrid[row][col][3] = (short) (tileGrid[row][col][3] & -9);
        scheduleFullRedraw();
    }

    private static final void clearAllHighlights() {
        for (int row = 0; row < boardCols; ++row) {
            for (int col = 0; col < boardRows; ++col) {
                if ((tileGrid[row][col][3] & 8) != 0) {
                    unhighlightTile(col, row);
                }
            }
        }

        scheduleFullRedraw();
    }

    private static void highlightRange(int col, int row, int range, int fillMode, short[][] actor) {
        // The grid is 2 * range + 2 wide with the start at index range + 1. With range 5 it is 12
        // by 12, and cell (6, 6) is (col, row). Cells off the map are skipped.
        byte[][] reach = new byte[range * 2 + 2][range * 2 + 2];
        int left = col - range - 1;
        int top = row - range - 1;
        floodFill(range + 1, range + 1, range + 1, reach, fillMode, left, top, actor, range + 1, range + 1);
        for (int i = 0; i < range * 2 + 2; i++) {
            for (int k = 0; k < range * 2 + 2; k++) {
                if (reach[i][k] != 0) {
                    int tileX = left + i;
                    int tileY = top + k;
                    if (tileX >= 0 && tileY >= 0 && tileX < boardRows && tileY < boardCols) {
                        highlightTile(tileX, tileY);
                    }
                }
            }
        }
        scheduleFullRedraw();
    }

    // Walks back from the target through decreasing reach values and stores the directions as the actor's path.
    private static void buildPath(int fromCol, int fromRow, int toCol, int toRow, short[][] actor) {
        short range = actor[0][6];
        byte[][] reach = new byte[range * 2 + 2][range * 2 + 2];
        floodFill(range + 1, range + 1, range + 1, reach, 1, fromCol - range - 1, fromRow - range - 1, actor, range + 1, range + 1);
        // The walk back expects values to fall by one per tile from range + 1 at the start cell,
        // so the centre is set after the fill.
        reach[range + 1][range + 1] = (byte) (range + 1);
        int px = toCol - fromCol + range + 1;
        int py = toRow - fromRow + range + 1;
        // With range 5 the centre holds 6. A target holding 3 gives step 2, and the path stores 3
        // moves.
        int step = range - reach[px][py];
        // Layout is [0] index of the current move, [1] move count, [2...] directions. The target
        // must lie inside the grid and have been reached by the fill.
        short[] path = new short[step + 3];
        path[0] = 0;
        path[1] = (short) (step + 1);
        for (; step >= 0; step--) {
            byte current = reach[px][py];
            // A neighbour one higher is one step nearer the start, so the move came from it. 2
            // means column +1, 1 column -1, 3 row +1, 0 row -1. Moves fill from the end backwards.
            if (current == reach[px - 1][py] - 1) {
                path[step + 2] = 2;
                px--;
            } else if (current == reach[px + 1][py] - 1) {
                path[step + 2] = 1;
                px++;
            } else if (current == reach[px][py - 1] - 1) {
                path[step + 2] = 3;
                py--;
            } else if (current == reach[px][py + 1] - 1) {
                path[step + 2] = 0;
                py++;
            }
        }
        actor[2] = path;
        setActorDirection(actor, path[2]);
        // Entering state 1 takes a busy count, which advancePath releases after the last move.
        setActorState(actor, 1);
        restartSprite(actor, 1);
    }

    private static int getPathLength(short[][] actor) {
        return actor[2].length - 1;
    }

    private static boolean advancePath(short[][] actor) {
        short[] sprite = actor[1];
        short position = actor[2][0];
        short length = actor[2][1];
        short next = (short) (position + 1);
        // After the last move the path is dropped and the actor returns to state 0 and animation
        // 0.
        if (length == next) {
            actor[2] = null;
            setActorState(actor, 0);
            restartSprite(actor, 0);
            return false;
        }
        sprite[8] = actor[2][next + 2];
        actor[2][0] = next;
        return true;
    }

	private static int[][] keyCodeToId = {{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {42, 123}, {35, 124}, {-6, 108}, {-7, 107}, {51, 115}, {49, 113}, {50, 114}, {56, 120}, {52, 116}, {54, 118}, {53, 117}, {-5, 125}};


    
	/**
	 * Progress across a tile runs 0..10 in unit[3] or unit[4], and 5 is the tile centre where the
	 * path advances. Example: decreasing progress 7 with 4 steps uses 2 steps to reach 5, then
	 * runs advancePath. The other 2 steps are spent only if it returns true; otherwise they are
	 * dropped.
	 */
	private static void tickUnit(short[][] actor, int steps) {
		if (steps == 0)
			return;
		short[] unit = actor[1];
		switch (unit[8]) {
  case 0:
   short rowProgressDown;
   if ((rowProgressDown = unit[4]) > 5) {
    if (rowProgressDown - steps <= 5) {
     steps -= (rowProgressDown - 5);
     unit[4] = 5;
     if (advancePath(actor)) {
      tickUnit(actor, steps);
      return;
     }
    } else
     unit[4] -= steps;
   } else if (rowProgressDown - steps < 0) {
    steps -= rowProgressDown;
    unit[4] = 10;
    moveUnit(actor, 0, -1, steps);
    return;
   } else
    unit[4] -= steps;
   break;
  case 1:
   short colProgressDown;
   if ((colProgressDown = unit[3]) > 5) {
    if (colProgressDown - steps <= 5) {
     steps -= (colProgressDown - 5);
     unit[3] = 5;
     if (advancePath(actor)) {
      tickUnit(actor, steps);
      return;
     }
    } else
     unit[3] -= steps;
   } else if (colProgressDown - steps < 0) {
    steps -= colProgressDown;
    unit[3] = 10;
    moveUnit(actor, -1, 0, steps);
    return;
   } else
    unit[3] -= steps;
   break;
  case 2:
   short colProgressUp;
   if ((colProgressUp = unit[3]) < 5) {
    if (colProgressUp + steps >= 5) {
     steps -= (5 - colProgressUp);
     unit[3] = 5;
     if (advancePath(actor)) {
      tickUnit(actor, steps);
      return;
     }
    } else
     unit[3] += steps;
   } else if (colProgressUp + steps >= 10) {
    steps -= (10 - colProgressUp);
    unit[3] = 0;
    moveUnit(actor, 1, 0, steps);
    return;
   } else
    unit[3] += steps;
   break;
  case 3:
   short rowProgressUp;
   if ((rowProgressUp = unit[4]) < 5) {
    if (rowProgressUp + steps >= 5) {
     steps -= (5 - rowProgressUp);
     unit[4] = 5;
     if (advancePath(actor)) {
      tickUnit(actor, steps);
      return;
     }
    } else
     unit[4] += steps;
   } else if (rowProgressUp + steps >= 10) {
    steps -= (10 - rowProgressUp);
    unit[4] = 0;
    moveUnit(actor, 0, 1, steps);
    return;
   } else
    unit[4] += steps;
		}
	}

	/**
	 * Moves the occupant id in slot 5 to the new tile. The target must lie inside tileGrid,
	 * because no bounds check is made here.
	 */
	private static void moveUnit(short[][] actor, int dx, int dy, int steps) {
		short[] unit = actor[1];
		short x = unit[1];
		short y = unit[2];
		short occupantId = tileGrid[y][x][5];
		tileGrid[y][x][5] = 0;
		unit[1] += dx;
		unit[2] += dy;
		tileGrid[unit[2]][unit[1]][5] = occupantId;
		tickUnit(actor, steps);
	}
	
	/**
	 * Spreads a budget over costMap, which is indexed [x][y] while tileGrid is indexed [y][x] and
	 * shifted by (dx, dy). A cell keeps the highest remaining cost that reached it, so a cheaper
	 * route never overwrites it, and the spread ends when cost reaches 0. Costs must fit in a
	 * byte.
	 */
	private static void floodFill(int x, int y, int cost, byte[][] costMap, int mode, int dx, int dy, short[][] actor, int prevX, int prevY) {
		if (x < 0 || y < 0 || x >= costMap.length || y >= costMap[0].length)
			return;
		if (cost == 0)
			return;
		if (x + dx < 0 || y + dy < 0 || x + dx >= tileGrid[0].length || y + dy >= tileGrid.length)
			return;
		if (cost <= costMap[x][y])
			return;

		if (tileGrid[y + dy][x + dx][0] < 0) // skipped tiles
			return;
		
		// 0 blocks the cell, 1 records it and spreads on, 2 spreads without recording, and 3
		// records without spreading. Later checks override earlier ones, so in mode 2 an occupied
		// tile that is too steep still ends as 0.
		byte cellAction = 1;
		switch (mode) {
		case 1:
		case 2:
			if (x == prevX && y == prevY) {
				cellAction = 2;
				break;
			}
			if (tileGrid[y + dy][x + dx][5] != 0) {
				if (mode == 2)
					cellAction = 3;
				else
					cellAction = 0;
			}
			if (tileGrid[y + dy][x + dx][4] != 0
					&& (getSprite(tileGrid[y + dy][x + dx][4])[0][6] & 2) != 0)
				cellAction = 0;
			short maxHeightDifference = actor[0][5];
			// prevX/prevY is the cell the step came from, so the limit in actor[0][5] applies
			// to each single step, not to the distance from the start.
			int heightDifference = tileGrid[y + dy][x + dx][0] - tileGrid[prevY + dy][prevX + dx][0];
			if (heightDifference < 0)
				heightDifference = -heightDifference;
			if (heightDifference > maxHeightDifference)
				cellAction = 0;
			short terrainIndex = tileGrid[y + dy][x + dx][1]; // terrain sprite index
			byte imageIndex = tileRecords[terrainIndex][0];
			byte blockFlag;
			if ((blockFlag = terrainProps[imageIndex][1]) != 0)
				cellAction = 0;
			break;
		// In mode 3 obstacles do not stop the spread; such tiles are only left unrecorded.
		case 3:
			if (x == prevX && y == prevY) {
				cellAction = 2;
				break;
			}
			if (tileGrid[y + dy][x + dx][5] != 0)
				cellAction = 2;
			if (tileGrid[y + dy][x + dx][4] != 0
					&& (getSprite(tileGrid[y + dy][x + dx][4])[0][6] & 2) != 0)
				cellAction = 2;
			short spreadTerrainIndex = tileGrid[y + dy][x + dx][1]; // terrain sprite index
			byte spreadImageIndex = tileRecords[spreadTerrainIndex][0];
			byte spreadBlockFlag;
			if ((spreadBlockFlag = terrainProps[spreadImageIndex][1]) != 0)
				cellAction = 2;
			break;
		}
		if (cellAction > 0) {
			if (cellAction != 2)
				costMap[x][y] = (byte) cost;
			if (cellAction != 3) {
				floodFill(x - 1, y, cost - 1, costMap, mode, dx, dy, actor, x, y);
				floodFill(x + 1, y, cost - 1, costMap, mode, dx, dy, actor, x, y);
				floodFill(x, y - 1, cost - 1, costMap, mode, dx, dy, actor, x, y);
				floodFill(x, y + 1, cost - 1, costMap, mode, dx, dy, actor, x, y);
			}
		}
	}
	
	/**
	 * Each record holds a top image index, left and right column counts, then one image index per
	 * column. Each "/<n>.png" image is loaded once, and indices must be below 59.
	 */
	private static void loadTileSet(DataInputStream inputStream, boolean populateAnimationTable2) {
		try {
			byte recordCount;
			tileRecordCount = recordCount = inputStream.readByte();
			tileRecords = new byte[tileRecordCount][];
			tileImages = new Image[59];
			int maxImageIdx = 0; // highest top image index
			for (int index = 0; index < recordCount; index++) {
				byte imgIdx;
				if (tileImages[imgIdx = inputStream.readByte()] == null) {
					while (tileImages[imgIdx] == null) {
						tileImages[imgIdx] = Image.createImage(
							new StringBuffer().append("/").append(imgIdx).append(".png").toString());
					}
				}
				if (maxImageIdx < imgIdx)
					maxImageIdx = imgIdx;
				
				byte leftCount = inputStream.readByte();
				byte rightCount = inputStream.readByte();
				tileRecords[index] = new byte[3 + leftCount + rightCount];
				tileRecords[index][0] = imgIdx;
				tileRecords[index][1] = leftCount;
				tileRecords[index][2] = rightCount;
				for (int k = 0, imageCount = (int) (leftCount + rightCount); k < imageCount; k++) {
					tileRecords[index][3 + k] = inputStream.readByte(); // column image index
					if (tileImages[tileRecords[index][3 + k]] == null) {
						while (tileImages[tileRecords[index][3 + k]] == null) {
							tileImages[tileRecords[index][3 + k]] = Image.createImage(
								new StringBuffer().append("/").append(tileRecords[index][3 + k]).append(".png").toString());
						}
					}
				}
			}
			// terrainProps is sized by top image indices only, which are the indices floodFill looks
			// up through tileRecords[..][0].
			maxImageIdx++; // table size is the highest index + 1
			terrainProps = new byte[maxImageIdx][2];
			if (!populateAnimationTable2)
				return;
			byte entryCount = inputStream.readByte();
			int index = 0;
			while (index < entryCount) {
				byte entryIdx;
				terrainProps[entryIdx = inputStream.readByte()][0] = inputStream.readByte();
				terrainProps[entryIdx][1] = inputStream.readByte();
				index++;
			}
		} catch (IOException e) {
		}
	}
	private static void unloadTileSet() {
		tileRecordCount = 0;
		tileRecords = null;
		tileImages = null;
	}

	private static void drawTerrainTile(int x, int y, int terrainIndex, Graphics graphics) {
		drawTerrainTileClipped(x, y, terrainIndex, panX, panY, viewWidth, viewHeight, graphics);
	}
	
	/**
	 * The top image is clipped to its 42x22 cell within the view. Column images hang 12 pixels
	 * below it, 6 pixels apart, with the left column at x and the right column at x + 21. Anchor
	 * 20 is TOP | LEFT.
	 */
	private static void drawTerrainTileClipped(int x, int y, int terrainIndex, int clipX, int clipY, int clipWidth, int clipHeight, Graphics graphics) {
		byte[] record = tileRecords[terrainIndex];
		graphics.setClip(x, y, 42, 22);
		graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(tileImages[record[0]], x, y, 20); // top
		y += 12;
		byte leftCount = record[1];
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		for (int index1 = 0; index1 < leftCount; index1++)
			graphics.drawImage(tileImages[record[3 + index1]], x, y + index1 * 6, 20);

		byte rightCount = record[2];
		int rightStart = 3 + record[1];
		for (int index2 = 0; index2 < rightCount; index2++) {
			graphics.drawImage(tileImages[record[rightStart + index2]], x + 21, y + index2 * 6, 20);
		}
	}

	/**
	 * Bit 2 in tileData[3] redraws terrain and bit 4 redraws sprites only. A tile that already has
	 * bit 2 stops the recursion. A nonzero height difference means the tile covers part of the
	 * neighbours in front, so those neighbours are forced to redraw.
	 */
	private static void markTileDirty(int col, int row, boolean forcePass) {
		if (col < 0 || col >= boardRows || row < 0 || row >= boardCols)
			return;
		short[] tileData;
		if ((tileData = tileGrid[row][col])[0] < 0)
			return;
		if ((tileData[3] & 2) != 0)
			return;
		if (forcePass) {
			tileData[3] |= 2;
			// -5 clears bit 4.
			tileData[3] &= -5;
		} else
			tileData[3] |= 4;
				
		// low byte and high byte of the packed height differences
		byte lowDiff = (byte)(tileGrid[row][col][2] >> 0 & 0xff);
		byte highDiff;
		if ((highDiff = (byte)(tileGrid[row][col][2] >> 8 & 0xff)) != 0) {
			markTileDirty(col + 1, row, true);
			markTileDirty(col + 1, row + 1, true);
		}
		if (lowDiff != 0) {
			markTileDirty(col, row + 1, true);
			markTileDirty(col + 1, row + 1, true);
		}
		if (col != boardRows - 1 && row != boardCols - 1 && tileGrid[row][col][0] != tileGrid[row + 1][col + 1][0])
			markTileDirty(col + 1, row + 1, true);
	}
	
	private static void setViewport(int left, int top, int width, int height) {
		panX = left;
		panY = top;
		viewWidth = width;
		viewHeight = height;
		createBuffers(viewWidth, viewHeight);
	}

	/**
	 * The map file is read section by section in file order, so a skipped section is still
	 * consumed. loadMode 5 reads the map only; 3 adds units; 2 skips entities; 1 keeps only entities
	 * with unitType 0..2 and reads no spawns; 4 reads no spawns. Every path advances progress by
	 * 4 before the tile set and by 5 in total.
	 */
	private static void loadLevel(int index, int loadMode) {
		String filename = new StringBuffer().append("/m").append(index).append("").toString();
		DataInputStream inputStream;
		try {
			byte levelFormat = (inputStream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(filename))).readByte();

			readMap(inputStream);
			advanceProgress(1);
			if (loadMode == 5)
				advanceProgress(3);
			else {
				readMapObjects(inputStream, levelFormat);
				advanceProgress(1);
				if (loadMode == 3)
					advanceProgress(2);
				else {
					if (loadMode == 2)
						skipRecords(inputStream);
					else
						readEntities(inputStream, false, loadMode == 1);
					advanceProgress(1);
					if (loadMode != 4 && loadMode != 1)
						readSpawns(inputStream);
					advanceProgress(1);
				}
			}
			inputStream.close();
			System.gc();

			filename = new StringBuffer().append("/m").append(index).append("t").toString();
			byte tileSetFormat;
			boolean populateAnimationTable2;
			// A first byte of 1 means the tile set also carries terrainProps entries.
			if ((tileSetFormat = (inputStream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(filename))).readByte()) == 1)
				populateAnimationTable2 = true;
			else
				populateAnimationTable2 = false;
			loadTileSet(inputStream, populateAnimationTable2);
			advanceProgress(1);
			inputStream.close();
			System.gc();
			
			dirty = true;
			scheduleFullRedraw();
			return;
		} catch (ClassNotFoundException e) {
		} catch (IOException e) {
		}
		// On a read error scheduleFullRedraw is not called and the partly read level is left in place.
		return;
	}

	private static void readMapObjects(DataInputStream inputStream, int levelFormat) {
		try {
			byte objectCount;
			int index;
			byte count;
			
			for (index = 0, objectCount = inputStream.readByte(); index < objectCount; index++) {
				byte type = inputStream.readByte();
				byte objectFlags = inputStream.readByte();
				byte x = inputStream.readByte();
				byte y = inputStream.readByte();
				int spriteId;
				short[][] actor;
				(actor = getSprite(spriteId = allocateSprite(type)))[0][1] = 1;
				actor[0][6] = (short) objectFlags;
				placeSprite(actor, x, y);
				activateSprite(actor);
			}
			if (levelFormat == 1) {
				 kindStrengthBonus = new byte[count = inputStream.readByte()][2];
				 for (index = 0; index < count; index++) {
					kindStrengthBonus[index][0] = inputStream.readByte();
					kindStrengthBonus[index][1] = inputStream.readByte();
				 }
			}
		} catch (IOException e) {
		}
	}

	private static void readEntities(DataInputStream inputStream, boolean readState, boolean lowTypesOnly) {
		try {
			byte entityCount = inputStream.readByte();
			int index = 0;
			while (index < entityCount) {
				byte owner = inputStream.readByte();
				byte unitType = inputStream.readByte();
				byte x = inputStream.readByte();
				byte y = inputStream.readByte();
				int unitId = -1;
				if (!lowTypesOnly) {
					unitId = spawnUnit(owner, unitType, x, y);
				} else {
					if (unitType == 0 || unitType == 1 || unitType == 2)
						unitId = spawnUnit(owner, unitType, x, y);
				}
				if (readState) {
					if (unitId != -1)
						readUnitState(inputStream, unitId);
				}
				index++;
			}
		} catch (IOException e) {
		}
	}
	
	private static void skipRecords(DataInputStream inputStream) {
		try {
			byte count;
			// Entity records without state take 4 bytes, the same as readEntities reads.
			int byteCount = (count = inputStream.readByte()) * 4;
			for (int i = 0; i < byteCount; i++) {
				inputStream.readByte();
			}
		} catch (IOException e) {
		}
	}

	private static void readSpawns(DataInputStream inputStream) {
		try {
			byte spawnCount;
			int index;
			for (index = 0, spawnCount = inputStream.readByte(); index < spawnCount; index++) {
				int spriteId;
				byte x = inputStream.readByte();
				byte y = inputStream.readByte();
				byte attrib = inputStream.readByte();
				
				// The fourth byte of a spawn record is not used.
				inputStream.readByte();
				byte type = inputStream.readByte();
				short[][] actor;
				(actor = getSprite(
						spriteId = allocateSprite(-1)
						))[0][1] = 2;
				actor[0][6] = (short) attrib;
				actor[0][2] = (short) type;
				placeSprite(actor, x, y);
			}
		} catch (IOException e) {
		}
	}

	private static void readMap(DataInputStream inputStream) {
		try {
			boardRows = inputStream.readByte();
			boardCols = inputStream.readByte();
	
			backgroundColor = 0;
			for (int index = 0; index < 3; index++) {
				// Three bytes, most significant first, form the 24-bit background colour that
				// paintMap fills with.
				backgroundColor <<= 8;
				backgroundColor += inputStream.readByte() & 255; // Big endian read
			}
			
			// Slots per tile: 0 height, 1 terrain sprite index, 2 packed height differences, 3
			// redraw flags, 4 and 5 sprite ids.
			tileGrid = new short[boardCols][boardRows][7];
			
			for (int index2 = 0; index2 < boardRows; index2++) {
				for (int index1 = 0; index1 < boardCols; index1++) {
					tileGrid[index1][index2][1] = (short) inputStream.readByte(); // terrain sprite index
					tileGrid[index1][index2][0] = (short) inputStream.readByte(); // height
				}
			}
			for (int index2 = 0; index2 < boardRows; index2++) {
				for (int index1 = 0; index1 < boardCols; index1++) {
					// Every negative height becomes -2, so a void tile gives 0 in the edge bytes
					// below.
					if (tileGrid[index1][index2][0] < 0)
						tileGrid[index1][index2][0] = -2;
				}
			}
			// height differences to the neighbours, packed as two bytes
			for (int index2 = 0; index2 < boardRows - 1; index2++) {
				for (int index = 0; index < boardCols - 1; index++) {
					byte lowDiff, highDiff;
					// The low byte holds the height minus the next tile along the first index, and
					// the high byte the height minus the next tile along the second index. Both
					// wrap to a byte: heights 1 and 3 store -2 as 0xFE, and reading back through
					// (byte) restores the sign.
					lowDiff = (byte)
						(tileGrid[index][index2][0] - tileGrid[index + 1][index2][0]);
					highDiff = (byte)
						(tileGrid[index][index2][0] - tileGrid[index][index2 + 1][0]);
					// Each byte is written on its own while the other byte is kept.
					tileGrid[index][index2][2] = (short)	(
							(((byte)(tileGrid[index][index2][2] >> 8 & 255)) << 8) |
							(((lowDiff & 255)) << 0)
						);
					tileGrid[index][index2][2] = (short)	(
							(((highDiff & 255)) << 8) |
							((tileGrid[index][index2][2] >> 0 & 255) << 0)
						);
				}
			}
			// Tiles on the last second index have no neighbour there, so the high byte becomes
			// height + 2, which is 0 only for a void tile. A tile of height 3 stores 5, and
			// paintMap then reserves 5 * 6 + 22 = 52 pixels for it.
			for (int index = 0; index < boardCols; index++) {
				byte edgeValue;
				edgeValue = (byte) (tileGrid[index][boardRows - 1][0] + 2);
				tileGrid[index][boardRows - 1][2] = (short) (
					(((edgeValue & 255)) << 8) |
					((tileGrid[index][boardRows - 1][2] >> 0 & 255) << 0)
				);
				if (index != boardCols - 1) {
					edgeValue = (byte) (tileGrid[index][boardRows - 1][0] - tileGrid[index+1][boardRows - 1][0]);
					tileGrid[index][boardRows - 1][2] = (short) (
						(((byte)(tileGrid[index][boardRows - 1][2] >> 8 & 255)) << 8) |
						(((edgeValue & 255)) << 0)
					);
				}
			}
			// The same applies along the last first index, using the low byte. The corner tile
			// gets height + 2 in both bytes.
			for (int index2 = 0; index2 < boardRows; index2++) {
				byte edgeValue;
				edgeValue = (byte) (tileGrid[boardCols - 1][index2][0] + 2);
				tileGrid[boardCols - 1][index2][2] = (short) (
					(((byte)(tileGrid[boardCols - 1][index2][2] >> 8 & 255)) << 8) |
					((edgeValue & 255) << 0)
				);
				if (index2 != boardRows - 1) {
					edgeValue = (byte) (tileGrid[boardCols - 1][index2][0] - tileGrid[boardCols - 1][index2+1][0]);
					tileGrid[boardCols - 1][index2][2] = (short)	(
						(((byte)(edgeValue & 255)) << 8) |
						((tileGrid[boardCols - 1][index2][2] >> 0 & 255) << 0)
				);
				}
			}
		} catch (IOException e) {}
	}

	private static void clearLevel() {
		boardCols = 0;
		boardRows = 0;
		backgroundColor = 0;
		unloadTileSet();
		tileGrid = null;
	}

	/**
	 * Tile (c, r) sits at x = 21 * (r - c) + mapOffsetX and y = 11 * (r + c) + mapOffsetY - 6 * height,
	 * relative to (panX, panY). Example: r 2, c 1 and height 1 give 21 and 27. Later
	 * tiles are drawn over earlier ones.
	 */
	private static void paintMap(Graphics graphics, boolean noSpritePass) {
		int drawOccupantLast = 0;
		if (dirty) {
			graphics.setColor(backgroundColor);
			graphics.setClip(panX, panY, viewWidth, viewHeight);
			graphics.fillRect(panX, panY, viewWidth, viewHeight);
		}
		isometricView = true;
		boolean firstRowFound = false;
		for (int index2 = mapFirstRow; index2 < boardRows; index2 += 1) {
			// render rows
			boolean rowVisible = false;
			int px = 21 * index2;
			int py = 11 * index2;
			px += mapOffsetX;
			px += 21;
			py += mapOffsetY;
			for (int index1 = 0; index1 < boardCols; index1 += 1) {
				// render cols
				short[] tileData = tileGrid[index1][index2];
				px -= 21;
				int yy = py;
				if (tileData[0] >= 0) {
					yy -= tileData[0] * 6;
				}
				py += 11;
				byte maxHeight;
				byte lh = (byte)(tileData[2] >> 0 & 0xff);
				byte rh = (byte)(tileData[2] >> 8 & 0xff);
				if (lh > rh)
					maxHeight = lh;
				else
					maxHeight = rh;
				if (maxHeight < 0)
					maxHeight = 0;

				int extent = maxHeight * 6;
				extent += 44 / 2;
				if (px < viewWidth && yy < viewHeight
						&& (px + 42 > 0)	&& (yy + extent > 0)) {
					if ((tileData[3] & 2) == 2 || dirty) {
						if (tileData[0] >= 0) {
							short terrainIndex;
							terrainIndex = tileData[1];
							drawTerrainTile(panX + px, panY + yy, terrainIndex, graphics); // terrain
							if ((tileData[3] & 8) == 8)
								drawOverlay(graphics, px, yy, panX, panY, viewWidth, viewHeight);
							if (!dirty && !noSpritePass)
								checkAllCollisions(px, yy, 42, extent, index2, index1);
						}
					}
					if (!rowVisible)
						rowVisible = true;
				} else if (px > viewWidth + 42) {
					// Past the right edge, each later column lies 21 pixels further left, so
					// columns that stay off-screen are jumped over while px and py are kept in
					// step.
					int skip = (px - viewWidth) / 21 - 1;
					index1 += skip;
					py += 11 * skip;
					px -= 21 * skip;
				} else if (px < -42)
					index1 = boardCols;
				if (!noSpritePass && index1 < boardCols) {
					// draw sprites and targets
					if ((tileData[3] & 4) == 4 || (tileData[3] & 2) == 2 || dirty) {
						short[][] occupant = null;
						if ((occupant = getSprite(tileData[4])) != null) {
							// An occupant without bit 1 is drawn after the slot 5 sprite, so it
							// ends up on top.
							if ((occupant[0][6] & 1) != 1) {
								drawOccupantLast = 1;
							} else {
								drawSpriteEntry(graphics, occupant, px, yy);
							}
						}
						if (tileData[5] != 0)
							drawSpriteEntry(graphics, getSprite(tileData[5]), px, yy);
						if (drawOccupantLast == 1) {
							drawSpriteEntry(graphics, occupant, px, yy);
							drawOccupantLast = 0;
						}
						if ((tileData[3] & 1) == 1) {
							drawCursor(graphics);
						}
						// -7 clears bits 2 and 4 and keeps bits 1 and 8.
						tileData[3] = (short) (tileData[3] & -7);
					}
				}
			}
			// Later calls start at the first row that had a visible tile and never visit the rows
			// above it.
			if (!firstRowFound && rowVisible) {
				mapFirstRow = index2;
				firstRowFound = true;
			}
		}
		dirty = false;
		isometricView = false;
	}

    private static int animAccum;
    private static int pointerId;
    private static int currentAnim;
    private static short[] colorIndices;
    private static short bufferWidth;
    private static short bufferHeight;
    private static int pendingDx;
    private static int pendingDy;
    private static int aiParamC;
    private static int movFlags;

    // Clears the clip area and draws the isometric tiles that overlap it.
    private static void drawTileGrid(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int originX, int originY) {
        graphics.setColor(backgroundColor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        boolean anyDrawn = false;
        isometricView = true;

        for(int row = 0; row < boardRows; ++row) {
            boolean rowReached = false;
            int tileX = originX + mapOffsetX + 21 * row + 21;
            int baseY = originY + mapOffsetY + 11 * row;

            for(int col = 0; col < boardCols; ++col) {
                short[] tile = tileGrid[col][row];
                tileX -= 21;
                short level;
                // A negative level marks a hole. It is positioned as level 0 and is not drawn.
                if((level = tile[0]) < 0) {
                    level = 0;
                }

                int tileY = baseY - level * 6;
                baseY += 11;
                // tile[2] packs two signed byte extents. The larger one, floored at 0, adds 6 px
                // each to the 22 px base height used for the overlap test.
                byte lowExtent = (byte)(tile[2] >> 0 & 255);
                byte highExtent = (byte)(tile[2] >> 8 & 255);
                byte extent = lowExtent;
                if(highExtent > extent) {
                    extent = highExtent;
                }

                if(extent < 0) {
                    extent = 0;
                }

                int tileHeight = extent * 6;
                tileHeight += 22;
                if(tileX <= clipRight && tileY <= clipBottom && tileX >= clipX - 42 && tileY + tileHeight >= clipY) {
                    if(tile[0] >= 0) {
                        drawTerrainTileClipped(tileX, tileY, tile[1], clipX, clipY, clipWidth, clipHeight, graphics);
                        if((tile[3] & 8) != 0) {
                            drawOverlay(graphics, tileX, tileY, clipX, clipY, clipWidth, clipHeight);
                        }

                        if(!anyDrawn) {
                            anyDrawn = true;
                        }

                        if(!rowReached) {
                            rowReached = true;
                        }
                    } else {
                        rowReached = true;
                    }
                } else if(tileX > clipRight + 42) {
                    // skip the columns that still lie right of the clip area
                    int skipped = (tileX - clipRight) / 21 - 1;
                    col += skipped;
                    tileX -= 21 * skipped;
                    baseY += 11 * skipped;
                } else if(tileX < clipX - 42) {
                    // Columns only move further left from here, so the rest of the row cannot
                    // overlap the area.
                    col = boardCols;
                }

                if(tile[0] < 0) {
                    rowReached = true;
                }
            }

            // A row with no drawn tile and no hole, after something was already drawn, means the
            // remaining rows lie below the area, so the whole loop stops. A hole anywhere in the
            // row, even off-area, keeps the loop going.
            if(anyDrawn && !rowReached) {
                row = boardRows;
            }
        }

        isometricView = false;
    }

    private static void createBuffers(int width, int height) {
        backBuffer = null;

        // Retries until creation succeeds. Exceptions are discarded, so this returns only with a
        // buffer.
        while(backBuffer == null) {
            try {
                backBuffer = Image.createImage(width, height);
            } catch (Exception ignored) {
            }
        }

        backBufferGraphics = backBuffer.getGraphics();
        backBufferDirectGraphics = DirectUtils.getDirectGraphics(backBufferGraphics);
        bufferWidth = (short)width;
        bufferHeight = (short)height;
    }

    private static void releaseBuffers() {
        backBufferGraphics = null;
        backBuffer = null;
        bufferWidth = 0;
        bufferHeight = 0;
    }

    // Copies the queued dirty rectangles of the wrap-around back buffer to the screen.
    private static void flushDirtyRects(Graphics graphics) {
        if(pendingDx != 0 || pendingDy != 0) {
            // The pending scroll is drawn into the back buffer, so targetDirectGraphics points at it
            // during the call and is then set back to the screen.
            targetDirectGraphics = backBufferDirectGraphics;
            shiftView(pendingDx, pendingDy);
            targetDirectGraphics = DirectUtils.getDirectGraphics(graphics);
            pendingDx = 0;
            pendingDy = 0;
        }

        if(fullRedrawPending) {
            targetDirectGraphics = backBufferDirectGraphics;
            renderFullFrame();
            targetDirectGraphics = DirectUtils.getDirectGraphics(graphics);
        }

        for(int i = 0; i < dirtyRectCount; ++i) {
            short[] rect = dirtyRects[i];
            int bufX = rect[0] + wrapOriginX;
            int bufY = rect[1] + wrapOriginY;
            short rectW = rect[2];
            short rectH = rect[3];
            // Each rectangle is copied through a clip. The buffer is drawn with its origin at
            // wrapOriginX, wrapOriginY moved to the pan position. When the rectangle crosses the wrap
            // point, further copies to the right, below and diagonally fill the wrapped part.
            // Anchor 20 is TOP | LEFT.
            graphics.setClip(rect[0] + panX, rect[1] + panY, rect[2], rect[3]);
            graphics.drawImage(backBuffer, panX - wrapOriginX, panY - wrapOriginY, 20);
            if(wrapOriginX != 0 || wrapOriginY != 0) {
                if(bufX + rectW > bufferWidth) {
                    graphics.drawImage(backBuffer, panX + bufferWidth - wrapOriginX, panY - wrapOriginY, 20);
                }

                if(bufY + rectH > bufferHeight) {
                    graphics.drawImage(backBuffer, panX - wrapOriginX, panY + bufferHeight - wrapOriginY, 20);
                    if(bufX + rectW > bufferWidth) {
                        graphics.drawImage(backBuffer, panX + bufferWidth - wrapOriginX, panY + bufferHeight - wrapOriginY, 20);
                    }
                }
            }
        }

        // The queue is emptied after every flush.
        dirtyRectCount = 0;
    }

    private static void scheduleFullRedraw() {
        fullRedrawPending = true;
    }

    private static void renderFullFrame() {
        backBufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        dirty = true;
        int savedPanX = panX;
        int savedPanY = panY;
        // Pan and wrap origin are zeroed so the map paints unwrapped from the buffer's top-left.
        // The pan is restored afterwards.
        panX = 0;
        panY = 0;
        wrapOriginX = 0;
        wrapOriginY = 0;
        paintMap(backBufferGraphics, true);
        addDirtyRect(0, 0, bufferWidth, bufferHeight);
        refreshView();
        panX = savedPanX;
        panY = savedPanY;
        fullRedrawPending = false;
    }

    private static void addDirtyRect(int rectX, int rectY, int rectW, int rectH) {
        // Once the 50 slots are used, further rectangles are dropped.
        if(dirtyRectCount != dirtyRects.length) {
            if(dirtyRects[0][0] != 0 || dirtyRects[0][1] != 0 || dirtyRects[0][0] != bufferWidth || dirtyRects[0][1] != bufferHeight) {
                if(rectX + rectW < 0 || rectY + rectH < 0 || rectX > bufferWidth || rectY > bufferHeight) {
                    return;
                }

                // A full-buffer rectangle covers everything queued so far, so it replaces the
                // earlier entries.
                if(rectX == 0 && rectY == 0 && rectW == bufferWidth && rectH == bufferHeight) {
                    dirtyRectCount = 0;
                }

                if(rectX < 0) {
                    rectW += rectX;
                    rectX = 0;
                }

                if(rectY < 0) {
                    rectH += rectY;
                    rectY = 0;
                }

                if(rectX + rectW > bufferWidth) {
                    rectW = bufferWidth - rectX;
                }

                if(rectY + rectH > bufferHeight) {
                    rectH = bufferHeight - rectY;
                }

                dirtyRects[dirtyRectCount][0] = (short)rectX;
                dirtyRects[dirtyRectCount][1] = (short)rectY;
                dirtyRects[dirtyRectCount][2] = (short)rectW;
                dirtyRects[dirtyRectCount][3] = (short)rectH;
                ++dirtyRectCount;
                checkAllCollisions(rectX, rectY, rectW, rectH, -1, -1);
            }
        }
    }

    private static void scrollToTile(int row, int col, long duration) {
        // Centre of the tile's 42 by 22 diamond, using the same placement as drawTileGrid. Row 2,
        // column 0 at level 0 gives (63, 33). In a 176 by 208 view the target offset is then (25,
        // 71).
        int screenX = 21 * row - 21 * col + 21;
        int screenY = 11 * col + 11 * row - tileGrid[col][row][0] * 6 + 11;
        startScroll(-(screenX - viewWidth / 2), -(screenY - viewHeight / 2), duration);
    }

    private static void startScroll(int offsetX, int offsetY, long duration) {
        scrollDestX = offsetX;
        scrollDestY = offsetY;
        scrollTimeLeft = duration;
        if(duration != 0L) {
            // The speed is in pixels per second, with duration in milliseconds. A distance of 100
            // over 500 ms gives 200. A positive speed lowers mapOffsetX toward scrollDestX, because
            // shiftView subtracts it. With duration 0 nothing is computed, and the next update
            // snaps.
            int distanceX = mapOffsetX - scrollDestX;
            int distanceY = mapOffsetY - scrollDestY;
            scrollSpeedX = (int)(distanceX * 1000 / duration);
            scrollSpeedY = (int)(distanceY * 1000 / duration);
        }

    }

    private static void updateScroll(long elapsed) {
        // Once the time is up, check whether the offset really arrived. If not, restart with
        // duration 0, which snaps to the destination on the same call.
        if(scrollTimeLeft == -1L) {
            if(scrollDestX == mapOffsetX && scrollDestY == mapOffsetY) {
                scrollTimeLeft = -2L;
            } else {
                startScroll(scrollDestX, scrollDestY, 0L);
            }
        }

        if(scrollTimeLeft >= 0L) {
            scrollTimeLeft -= elapsed;
            if(scrollTimeLeft <= 0L) {
                // Assigned rather than added: mapOffsetX has not moved yet, because the pending
                // amount is only applied in flushDirtyRects.
                pendingDx = mapOffsetX - scrollDestX;
                pendingDy = mapOffsetY - scrollDestY;
                scrollMillisX = 0;
                scrollMillisY = 0;
                scrollTimeLeft = -1L;
            } else {
                scrollMillisX = (int)(scrollMillisX + elapsed);
                scrollMillisY = (int)(scrollMillisY + elapsed);
                int stepX;
                // stepX is whole pixels covered by the accumulated milliseconds. The time they
                // account for is removed and the remainder kept. At 200 px/s over 16 ms, stepX = 3
                // and 15 ms are removed, leaving 1 ms. stepX is non-zero only when scrollSpeedX
                // is, so the division below is defined.
                if((stepX = scrollSpeedX * scrollMillisX / 1000) != 0) {
                    scrollMillisX -= stepX * 1000 / scrollSpeedX;
                    pendingDx += stepX;
                    if(scrollDestX == mapOffsetX) {
                        pendingDx = 0;
                        scrollSpeedX = 0;
                    }

                    // The destination lies between the current and the post-move position, so the
                    // move is cut to end exactly on it and the speed is zeroed.
                    if(scrollDestX < mapOffsetX - pendingDx && scrollDestX > mapOffsetX) {
                        pendingDx = mapOffsetX - scrollDestX;
                        scrollSpeedX = 0;
                    }

                    if(scrollDestX > mapOffsetX - pendingDx && scrollDestX < mapOffsetX) {
                        pendingDx = mapOffsetX - scrollDestX;
                        scrollSpeedX = 0;
                    }
                }

                int stepY;
                if((stepY = scrollSpeedY * scrollMillisY / 1000) != 0) {
                    scrollMillisY -= stepY * 1000 / scrollSpeedY;
                    pendingDy += stepY;
                    if(scrollDestY == mapOffsetY) {
                        pendingDy = 0;
                        scrollSpeedY = 0;
                    }

                    if(scrollDestY < mapOffsetY - pendingDy && scrollDestY > mapOffsetY) {
                        pendingDy = mapOffsetY - scrollDestY;
                        scrollSpeedY = 0;
                    }

                    if(scrollDestY > mapOffsetY - pendingDy && scrollDestY < mapOffsetY) {
                        pendingDy = mapOffsetY - scrollDestY;
                        scrollSpeedY = 0;
                    }
                }
            }
        }
    }

    // Scrolls the wrap-around back buffer and redraws only the newly exposed strips.
    private static void shiftView(int dx, int dy) {
        mapFirstRow = 0;
        // A full redraw is already pending and will paint everything at the new offset.
        if(fullRedrawPending) {
            mapOffsetX -= dx;
            mapOffsetY -= dy;
        } else {
            if(Math.abs(dx) < bufferWidth && Math.abs(dy) < bufferHeight) {
                int stripStart;
                int stripSize;
                int stripOrigin;
                if(dx != 0) {
                    // A move past the buffer edge is split: first to the edge exactly, then the
                    // remainder. With width 176, origin 150 and dx 40, the inner call moves 26 to
                    // origin 0 and this call moves 14. This keeps each exposed strip inside one
                    // buffer span, so drawTileGrid never has to wrap horizontally.
                    if(wrapOriginX + dx > bufferWidth) {
                        dx = (wrapOriginX + dx) % bufferWidth;
                        shiftView(bufferWidth - wrapOriginX, 0);
                    } else if(wrapOriginX + dx < 0) {
                        dx += wrapOriginX;
                        shiftView(-wrapOriginX, 0);
                    }

                    wrapOriginX += dx;
                    // mapOffsetX must change before the strip is drawn, since drawTileGrid places
                    // tiles relative to it.
                    mapOffsetX -= dx;
                    if(wrapOriginX < 0) {
                        wrapOriginX += bufferWidth;
                    }

                    wrapOriginX %= bufferWidth;
                    if(dx < 0) {
                        stripStart = wrapOriginX;
                        stripSize = -dx;
                        stripOrigin = wrapOriginX;
                    } else {
                        stripStart = wrapOriginX - dx;
                        if(stripStart < 0) {
                            stripStart += bufferWidth;
                        }

                        stripSize = dx;
                        // A rightward move exposes the dx columns just before the new origin.
                        // These are the right edge of the screen, so screen x 0 maps to buffer x
                        // wrapOriginX - bufferWidth.
                        stripOrigin = -((bufferWidth - wrapOriginX) % bufferWidth);
                    }

                    // The buffer's rows also wrap at wrapOriginY, so the strip is drawn in two
                    // pieces, each with its own origin.
                    drawTileGrid(backBufferGraphics, stripStart, wrapOriginY, stripSize, bufferHeight - wrapOriginY, stripOrigin, wrapOriginY);
                    if(wrapOriginY != 0) {
                        drawTileGrid(backBufferGraphics, stripStart, 0, stripSize, wrapOriginY, stripOrigin, wrapOriginY - bufferHeight);
                    }
                }

                if(dy != 0) {
                    if(wrapOriginY + dy > bufferHeight) {
                        dy = (wrapOriginY + dy) % bufferHeight;
                        shiftView(0, bufferHeight - wrapOriginY);
                    } else if(wrapOriginY + dy < 0) {
                        dy += wrapOriginY;
                        shiftView(0, -wrapOriginY);
                    }

                    wrapOriginY += dy;
                    mapOffsetY -= dy;
                    if(wrapOriginY < 0) {
                        wrapOriginY += bufferHeight;
                    }

                    wrapOriginY %= bufferHeight;
                    if(dy < 0) {
                        stripStart = wrapOriginY;
                        stripSize = -dy;
                        stripOrigin = wrapOriginY;
                    } else {
                        stripStart = wrapOriginY - dy;
                        if(stripStart < 0) {
                            stripStart += bufferHeight;
                        }

                        stripSize = dy;
                        stripOrigin = -((bufferHeight - wrapOriginY) % bufferHeight);
                    }

                    drawTileGrid(backBufferGraphics, wrapOriginX, stripStart, bufferWidth - wrapOriginX, stripSize, wrapOriginX, stripOrigin);
                    if(wrapOriginX != 0) {
                        drawTileGrid(backBufferGraphics, 0, stripStart, wrapOriginX, stripSize, wrapOriginX - bufferWidth, stripOrigin);
                    }
                }

                addDirtyRect(0, 0, bufferWidth, bufferHeight);
                refreshView();
            } else {
                scheduleFullRedraw();
                mapOffsetX -= dx;
                mapOffsetY -= dy;
            }

        }
    }

    private static void resetView() {
        createBuffers(viewWidth, viewHeight);
        initTables();
        scrollTimeLeft = -2L;
        loadOverlay();
        initCursor();
    }

    private static void refreshView() {
        moveCursor(0, 0);
        refreshAllSprites();
    }

    private static void checkAllCollisions(int rectX, int rectY, int rectW, int rectH, int offsetX, int offsetY) {
        checkCursorCollision(rectX, rectY, rectW, rectH, offsetX, offsetY);
        checkCollisions(rectX, rectY, rectW, rectH, offsetX, offsetY);
    }

    private static void drawBoard(Graphics graphics) {
        graphics.setClip(panX, panY, viewWidth, viewHeight);
        flushDirtyRects(graphics);
        paintMap(graphics, false);
        collisionCandidates = null;
    }

    private static void updateBoard(long elapsed) {
        updateCursor(elapsed);
        updateAllSprites(elapsed);
        updateScroll(elapsed);
    }

    private static void invalidateView() {
        addDirtyRect(0, 0, viewWidth, viewHeight);
    }

    private static void resetAll() {
        releaseBuffers();
        clearLevel();
        resetSprites();
        unloadOverlay();
        releaseCursor();
        releaseTables();
    }

    private static void drawCommand(Graphics graphics, short[] command) {
        // command[0] selects the handler. Several kinds share one, and kinds not listed do
        // nothing.
        switch(command[0]) {
            case 0:
                drawDialogPanel(graphics);
                break;
            case 1:
                drawListItems(graphics, command);
                break;
            case 2:
                drawSlotPanel(graphics, command);
                break;
            case 3:
                drawCarousel(graphics);
                break;
            case 4:
                drawTabPanel(graphics);
                break;
            case 5:
                drawSlotList(graphics);
                break;
            case 6:
                drawSlotList(graphics);
                break;
            case 7:
                drawSlotList(graphics);
                break;
            case 8:
                drawListItems(graphics, command);
                break;
            case 9:
                drawStatsRows(graphics);
                break;
            case 10:
                drawSlotPanel(graphics, command);
                break;
            case 11:
                drawHelpPanel(graphics);
                break;
            case 12:
                drawVersionPanel(graphics);
        }

    }

    private static void initCommand(short[] command) {
        switch(command[0]) {
            case 0:
                openDialog(command);
                break;
            case 1:
                initList(command);
                break;
            case 2:
                initScrollPanel(command);
                break;
            case 3:
                initCarousel(command);
                break;
            case 4:
                initTabs(command);
                break;
            case 5:
                activateItem(command);
                break;
            case 6:
                confirmItem(command);
                break;
            case 7:
                prepareLevelList();
                break;
            case 8:
                initMissionList(command);
                break;
            case 9:
                prepareStatsPanel();
                break;
            case 10:
                saveValueAndInit(command);
                break;
            case 11:
                computeMaxScroll();
                break;
            case 12:
                initScrollLayout();
        }

    }

    private static void confirmCommand(short[] command) {
        switch(command[0]) {
            case 0:
                break;
            case 1:
                selectItem(command);
                break;
            case 2:
                break;
            case 3:
                loadCarouselMap();
                break;
            case 4:
                continueAfterGame();
                break;
            case 5:
                selectMenuItem(command);
                break;
            case 6:
                startRecruitPlacement(command);
                break;
            case 7:
                break;
            case 8:
                startMission(command);
                break;
            default:
        }

    }

    private static void navigateCommand(short[] command, int deltaX, int deltaY) {
        switch(command[0]) {
            case 0:
                break;
            case 1:
                scrollList(command, deltaY);
                break;
            case 2:
                scrollBy(deltaY);
                break;
            case 3:
                advanceCarousel(deltaX, deltaY);
                break;
            case 4:
                changeTab(deltaX, deltaY);
                break;
            case 5:
                shiftItemAndClamp(command, deltaX, deltaY);
                break;
            case 6:
                shiftItem(command, deltaX, deltaY);
                break;
            case 7:
                clampScroll(deltaY);
                break;
            case 8:
                scrollList(command, deltaY);
                break;
            case 9:
                scrollBy10(command, deltaX, deltaY);
                break;
            case 10:
                scrollBy(deltaY);
                break;
            case 11:
                scrollBy10(command, deltaX, deltaY);
                break;
            case 12:
                scrollBy18(deltaY);
        }

    }

    private static void runMenuAction(int action) {
        switch(action) {
            case 0:
                GameMidlet.exit();
                break;
            case 1:
                setSoundOn(true);
                break;
            case 2:
                setSoundOn(false);
                break;
            case 3:
                selectLanguage(menuItems[menuItemIndex][1]);
                break;
            case 4:
                enterLoadingState();
                break;
            case 5:
                startCampaignGame();
                break;
            case 6:
                continueCampaignGame();
                break;
            case 7:
                selectStartLevel(menuItems[menuItemIndex][1]);
                break;
            case 8:
                startVsComputerGame();
                break;
            case 9:
                continueVsComputerGame();
                break;
            case 10:
                continueTwoPlayerGame();
                break;
            case 11:
                restartGame();
                break;
            case 12:
                setHelpMenuParent(0);
                break;
            case 13:
                setHelpMenuParent(1);
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                saveAndUnload();
                break;
            case 17:
                startLesson(1);
                break;
            case 18:
                startLesson(2);
                break;
            case 19:
                startLesson(3);
                break;
            case 20:
                startLesson(4);
                break;
            case 21:
                quitToLessonMenu();
                break;
            case 22:
                unloadLevel();
        }

    }

    private static void drawDialogPanel(Graphics graphics) {
        // -1 hides the panel. With a detail sprite, the text area narrows to leave room for it.
        if(dialogTextId != -1) {
            graphics.setClip(0, 0, 176, 208);
            if(dialogUnitSprite != null) {
                drawWrappedText(graphics, dialogTextId, 64, 45, 99, 50, 0, 36);
                drawSpriteAt(graphics, dialogUnitSprite, 13 + dialogSpriteX, 15 + dialogSpriteY);
            } else {
                drawWrappedText(graphics, dialogTextId, 13, 45, 150, 50, 0, 33);
            }

        }
    }

    private static void openDialog(short[] command) {
        setDialogContent(command[2], command[3], -1);
    }

    private static void setDialogContent(int textIndex, int spriteId, int animatedSpriteId) {
        dialogTextId = textIndex;
        if(dialogUnitSprite != null) {
            dialogUnitSprite = null;
        }

        if(spriteId >= 0) {
            dialogUnitSprite = createSpriteState(spriteId);
            // [12] and [13] are used as width and height. This centres the sprite in a 46 by 41
            // box: a width of 30 gives an offset of 8.
            dialogSpriteX = (46 - dialogUnitSprite[12]) / 2;
            dialogSpriteY = (41 - dialogUnitSprite[13]) / 2;
        }

        // When both ids are given, this record replaces the one made from spriteId.
        if(animatedSpriteId >= 0) {
            dialogUnitSprite = createSpriteState(animatedSpriteId);
            dialogUnitSprite[8] = 2;
            dialogUnitSprite[5] = 1;
            dialogUnitSprite[6] = 0;
            dialogUnitSprite[7] = 0;
            addDirtyRect(dialogUnitSprite[9], dialogUnitSprite[10], dialogUnitSprite[12], dialogUnitSprite[13]);
            markTileDirty(dialogUnitSprite[1], dialogUnitSprite[2], false);
            startSpriteLoop(dialogUnitSprite);
            dialogSpriteX = 23;
            dialogSpriteY = 31;
        }

    }

    private static void drawCarousel(Graphics graphics) {
        drawSpriteAt(graphics, arrowIcons[2], 65 - (arrowIcons[0][12] + 3), 83 - arrowIcons[0][13] / 2);
        drawSpriteAt(graphics, arrowIcons[3], 114, 83 - arrowIcons[0][13] / 2);
        if(carouselSprite != null) {
            int iconX = (176 - carouselSprite[12]) / 2;
            int iconY = 63 + (41 - carouselSprite[13]) / 2;
            drawSpriteAt(graphics, carouselSprite, iconX, iconY);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        drawWrappedText(graphics, carouselTextId, 26, 109, 124, 50, 0, 17);
    }

    private static void initCarousel(short[] command) {
        // Each carousel entry has four values from index 2, so a length of 2 + 4n gives n entries.
        carouselCount = menuItems[menuItemIndex].length - 1;
        carouselCount /= 4;
        // Stepping back one and then forward one re-selects the same entry, which loads its data.
        --carouselIndex;
        advanceCarousel(1, 0);
        leftSoftKeyEnabled = true;
        rightSoftKeyEnabled = true;
    }

    private static void advanceCarousel(int step, int cursorDelta) {
        if(step != 0) {
            carouselIndex += step;
            // Java's % keeps the sign, so a negative result is wrapped. With 3 entries, 0 - 1
            // gives 2.
            carouselIndex %= carouselCount;
            if(carouselIndex < 0) {
                carouselIndex += carouselCount;
            }

            // each carousel entry takes four values, starting at index 2
            int entry = carouselIndex * 4 + 2;
            carouselTextId = menuItems[menuItemIndex][entry];
            // A zero fourth value means the entry has no unit sprite.
            if(menuItems[menuItemIndex][entry + 3] != 0) {
                carouselSprite = createSpriteState(menuItems[menuItemIndex][entry + 3]);
            } else {
                carouselSprite = null;
            }

            carouselPrevIndex = carouselIndex - 1;
            if(carouselPrevIndex < 0) {
                carouselPrevIndex = 0;
            }
        }

        if(cursorDelta != 0) {
            moveMenuCursor(cursorDelta);
        }

    }

    private static void loadCarouselMap() {
        int entry = carouselIndex * 4 + 2 + 1;
        openMenu(menuItems[menuItemIndex][entry]);
    }

    private static void drawListItems(Graphics graphics, short[] command) {
        byte top = 71;
        graphics.setClip(0, 71, 176, 115);
        short selected = command[1];
        int itemY = 71 + listScrollY;

        for(int i = 0; i < listItemCount; ++i) {
            if(listItemIds[i] == 0) {
                drawWrappedText(graphics, 0, 10, itemY, 156, 50, 0, 17);
            } else {
                drawText(graphics, listItemIds[i], 88, itemY, 17);
                if(i == selected) {
                    int iconX = (176 - getTextWidth(listItemIds[i])) / 2;
                    // The marker sits left of the selected item's centred image, with a 4 px gap.
                    iconX -= barIcons[4][12] + 2 + 2;
                    drawSpriteAt(graphics, barIcons[4], iconX, itemY);
                    graphics.setClip(0, top, 176, 115);
                }
            }

            itemY += listItemSpacing;
        }

        // The up arrow shows once the list is scrolled. The down arrow shows whenever the content
        // is taller than the 115 px area.
        if(listScrollY != 0) {
            drawSpriteAt(graphics, arrowIcons[0], 163, top);
        }

        if(listContentHeight > 115) {
            drawSpriteAt(graphics, arrowIcons[1], 163, top + 115 - arrowIcons[1][13]);
        }
    }

    private static void initList(short[] command) {
        carouselIndex = 0;
        // List entries take three values from index 2: the first is the image, the second a map
        // id, the third a menu action.
        listItemCount = menuItems[menuItemIndex].length - 2;
        listItemCount /= 3;
        listItemIds = new int[listItemCount];
        int source = 2;
        int target = 0;

        for(int i = 0; i < listItemCount; ++i) {
            listItemIds[target] = menuItems[menuItemIndex][source];
            ++target;
            source += 3;
        }

        layoutList(command);
    }

    private static void layoutList(short[] command) {
        // Spacing fills the 115 px list height, clamped to 18 to 40. Four items give 28; ten give
        // 11, raised to 18.
        listItemSpacing = 115 / listItemCount;
        if(listItemSpacing < 18) {
            listItemSpacing = 18;
        }

        if(listItemSpacing > 40) {
            listItemSpacing = 40;
        }

        listContentHeight = listItemSpacing * (listItemCount - 1) + lineHeights[0];
        listScrollY = 0;
        leftSoftKeyEnabled = true;
        rightSoftKeyEnabled = true;
        if(currentMenu == menuParents[currentMenu]) {
            rightSoftKeyEnabled = false;
        }

        // Moving back and then forward leaves the index unchanged but recomputes the scroll offset
        // and leftSoftKeyEnabled.
        scrollList(command, -1);
        scrollList(command, 1);
    }

    private static void scrollList(short[] command, int delta) {
        if(delta != 0) {
            short oldIndex = command[1];
            short moved = (short)(oldIndex + delta);
            short newIndex = (short)(moved % listItemCount);
            if(newIndex < 0) {
                newIndex += listItemCount;
            }

            command[1] = newIndex;
            // Scrolling only applies when the content is taller than the list. An item above the
            // top shifts the list down. An item past the bottom shifts it up so it ends at the
            // bottom: top 120 at spacing 28 moves the list by -33.
            if(listContentHeight > 115) {
                int itemTop;
                if((itemTop = newIndex * listItemSpacing + listScrollY) < 0) {
                    listScrollY -= itemTop;
                } else if(itemTop >= 115 - getLineHeight()) {
                    listScrollY += 115 - itemTop - listItemSpacing;
                }
            }

            leftSoftKeyEnabled = true;
            // Entries set to 227 clear leftSoftKeyEnabled.
            if(listItemIds[newIndex] == 227) {
                leftSoftKeyEnabled = false;
            }
        }

    }

    private static void selectItem(short[] command) {
        int entry = command[1] * 3 + 2;
        // A negative action runs nothing, but the map is loaded either way.
        if(command[entry + 2] >= 0) {
            runMenuAction(command[entry + 2]);
        }

        openMenu(command[entry + 1]);
    }

    private static void initMissionList(short[] command) {
        listItemCount = unlockedMissions;
        if(listItemCount < 1) {
            listItemCount = 1;
        }

        listItemIds = new int[8];

        for(int i = 0; i < 8; ++i) {
            listItemIds[i] = 71 + i;
        }

        // From index unlockedMissions on, at least 1, entries become 227, so the first entry always keeps
        // its image.
        for(int i = listItemCount; i < 8; ++i) {
            listItemIds[i] = 227;
        }

        listItemCount = 8;
        layoutList(command);
    }

   private static byte[][] byteTable;
   private static int entryCount;
   private static int cursorRow;
   private static int viewX = 0;
   private static int viewY = 0;
   private static int detailTextId;
   private static int panelScrollY;
   private static int resultRoundCount;
   private static int stageIndex;
   private static short[][] selectedUnits;

   /**
    * currentMission becomes entry[1] + 1. If the frame's target equals currentMenu, edit mode is
    * entered instead of loading that map.
    */
   private static void startMission(short[] entry) {
      currentMission = entry[1] + 1;
      if (menuItems[menuItemIndex][2] == currentMenu) {
         startCampaignGame();
      } else {
         openMenu(menuItems[menuItemIndex][2]);
      }
   }

   private static void drawSlotPanel(Graphics g, short[] entry) {
      canScrollUp = true;
      canScrollDown = true;
      if (listScrollY == 0) {
         canScrollUp = false;
      }

      if (listScrollY == maxScroll) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      // Panel viewport is x 13..163 and y 71..186 (71 + 115). The scroll arrows sit at x 163 and
      // 186 is the bottom limit.
      g.setClip(13, 71, 150, 115);
      drawWrappedText(g, entry[2], 13, 71, 150, 115, listScrollY, 20);
   }

   private static void drawVersionPanel(Graphics g) {
      String version = null;
      g.setClip(13, 71, 150, 115);
      canScrollUp = true;
      canScrollDown = true;
      if (listScrollY == 0) {
         canScrollUp = false;
      }

      // Nothing to scroll when maxScroll is 0.
      if (maxScroll == 0 || listScrollY == maxScroll) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      // Content is shifted up by listScrollY pixels.
      int y = 71 - listScrollY;
      int lineHeight = lineHeights[layoutFontIndex] + 2;
      g.setClip(13, 71, 150, 115);
      drawText(g, 231, 88, y, 17);
      y += lineHeight;
      // The height limit is what remains of the viewport below y.
      drawWrappedText(g, 230, 13, y, 150, 186 - y, 0, 17);
      y += lineHeight * (countLines(230, 150) + 1);
      drawText(g, 228, 88, y, 17);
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
      int lineHeight = lineHeights[layoutFontIndex] + 2;
      leftSoftKeyEnabled = false;
      rightSoftKeyEnabled = true;
      maxScroll = lineHeight * (countLines(230, 150) + 3);
      maxScroll += 40;
      maxScroll -= 115;
      if (maxScroll < 0) {
         maxScroll = 0;
      }

      listScrollY = 0;
   }

   /**
    * Moves 18 px per key and clamps to the range 0 to maxScroll.
    */
   private static void scrollBy18(int keys) {
      if (keys != 0) {
         listScrollY += 18 * keys;
         if (listScrollY < 0) {
            listScrollY = 0;
         }

         if (listScrollY > maxScroll) {
            listScrollY = maxScroll;
         }
      }
   }

   /**
    * Here maxScroll counts text lines, not pixels. It is the total lines minus the lines that fit in
    * 115 px. Example: line height 14 fits 115 / 14 = 8 lines, so 20 lines give a maximum of 12.
    * scrollBy therefore moves one line per key.
    */
   private static void initScrollPanel(short[] entry) {
      maxScroll = countLines(entry[2], 150) - 115 / (lineHeights[layoutFontIndex] + 2);
      if (maxScroll < 0) {
         maxScroll = 0;
      }

      listScrollY = 0;
      leftSoftKeyEnabled = false;
      rightSoftKeyEnabled = true;
   }

   private static void scrollBy(int keys) {
      if (keys != 0) {
         listScrollY += keys;
         if (listScrollY < 0) {
            listScrollY = 0;
         }

         if (listScrollY > maxScroll) {
            listScrollY = maxScroll;
         }
      }
   }

   /**
    * entry[2] is then read by initScrollPanel as the text id to measure.
    */
   private static void saveValueAndInit(short[] entry) {
      entry[2] = (short)missionTextId;
      initScrollPanel(entry);
   }

   /**
    * Reads row recruitOption + 3 of the unit table. Columns 0..2 are shown as statValues and 6..9 as costs;
    * column 11 is passed to setDialogContent and column 12 is the detail text. contentHeight totals the
    * content height in pixels for the scroll limit.
    */
   private static void loadSlotData(int recruitOption) {
      int playerLevel = playerStats[activePlayer][2];
      int race = playerStats[activePlayer][1];
      int rowHeight = resourceIcons[0][13] + 2;
      contentHeight = 18;

      for (int i = 0; i < 4; i++) {
         resourceRows[i][0] = unitTypeStats[race][playerLevel][recruitOption + 3][6 + i];
         if (resourceRows[i][0] != 0) {
            contentHeight += rowHeight;
         }

         resourceRows[i][1] = playerStats[activePlayer][3 + i];
      }

      showUnitStats = true;
      isLevelList = false;
      statValues[0] = unitTypeStats[race][playerLevel][recruitOption + 3][0];
      statValues[1] = unitTypeStats[race][playerLevel][recruitOption + 3][1];
      statValues[2] = unitTypeStats[race][playerLevel][recruitOption + 3][2];
      short titleId = unitTypeStats[race][playerLevel][recruitOption + 3][11];
      detailTextId = unitTypeStats[race][playerLevel][recruitOption + 3][12];
      // leftSoftKeyEnabled starts true and each failed check clears it. Any check placed before this
      // line would be overwritten.
      if (gameMode != 3) {
         leftSoftKeyEnabled = true;
      }

      if (recruitsThisTurn >= recruitLimit) {
         leftSoftKeyEnabled = false;
      }

      int left = playerStats[activePlayer][15] - playerStats[activePlayer][17];
      if (left >= 15) {
         leftSoftKeyEnabled = false;
      }

      for (int i = 0; i < 4; i++) {
         if (resourceRows[i][0] > playerStats[activePlayer][3 + i]) {
            leftSoftKeyEnabled = false;
         }
      }

      rightSoftKeyEnabled = true;
      contentHeight += 10;
      contentHeight += 34;
      contentHeight += 3 * rowHeight;
      contentHeight += (getLineHeight() + 2) * countLines(unitTypeStats[race][playerLevel][recruitOption + 3][12], 150);
      panelScrollY = 0;
      setDialogContent(titleId, -1, unitKinds[race][playerLevel][recruitOption + 3]);
      showSlotArrows = true;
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
      int y = 71 + panelScrollY;
      if (dialogUnitSprite != null && showSlotArrows) {
         drawSpriteAt(g, arrowIcons[2], 13 + arrowIcons[0][12], 56);
         drawSpriteAt(g, arrowIcons[3], 59 - 2 * arrowIcons[0][12], 56);
      }

      canScrollUp = true;
      canScrollDown = true;
      if (panelScrollY == 0) {
         canScrollUp = false;
      }

      // Scrolling down is offered only while content extends past the 115 px viewport.
      if (contentHeight + panelScrollY <= 115) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      g.setClip(13, 71, 150, 115);
      if (isLevelList) {
         drawText(g, 131, 63, y, 20);
         drawText(g, 154, 113, y, 20);
      } else {
         drawText(g, 130, 63, y, 20);
         drawText(g, 131, 113, y, 20);
      }

      y += 18;

      for (int i = 0; i < 4; i++) {
         if (resourceRows[i][0] != 0 || isLevelList && resourceRows[i][1] != 0) {
            drawSpriteClipped(g, resourceIcons[i], 13, y, 13, 71, 150, 115);
            g.setClip(13, 71, 150, 115);
            y += resourceIcons[0][13];
            drawNumber(g, resourceRows[i][0], 63, y, 36);
            drawNumber(g, resourceRows[i][1], 113, y, 36);
            y += 2;
         }
      }

      // Each section is skipped once y has passed the viewport bottom at 186.
      if (y > 186) {
         return;
      }

      if (showUnitStats) {
         y += 16;
         drawText(g, 155, 63, y, 20);
         y += 6;
         y += resourceIcons[0][13];
         drawSpriteClipped(
            g,
            barIcons[2],
            13 + resourceIcons[0][12] - barIcons[2][12],
            y - barIcons[3][13],
            13,
            71,
            150,
            115
         );
         g.setClip(13, 71, 150, 115);
         drawNumber(g, statValues[0], 63, y, 36);
         y += 2;
         y += resourceIcons[0][13];
         drawSpriteClipped(
            g,
            barIcons[4],
            13 + resourceIcons[0][12] - barIcons[4][12],
            y - barIcons[3][13],
            13,
            71,
            150,
            115
         );
         g.setClip(13, 71, 150, 115);
         drawNumber(g, statValues[1], 63, y, 36);
         y += 2;
         y += resourceIcons[0][13];
         drawSpriteClipped(
            g,
            barIcons[3],
            13 + resourceIcons[0][12] - barIcons[3][12],
            y - barIcons[3][13],
            13,
            71,
            150,
            115
         );
         g.setClip(13, 71, 150, 115);
         drawNumber(g, statValues[2], 63, y, 36);
         y += 2;
      }

      if (y > 186) {
         return;
      } else {
         if (isLevelList) {
            y += 16;
            drawText(g, 156, 63, y, 20);
            y += 6;

            for (int i = 0; i < 3; i++) {
               drawSpriteClipped(
                  g,
                  levelListSprites[i],
                  13 + levelListSprites[0][12] / 2,
                  y + levelListSprites[0][13],
                  13,
                  71,
                  150,
                  115
               );
               y += levelListSprites[i][13];
               g.setClip(13, 71, 150, 115);
               drawNumber(g, statValues[i], 63, y, 36);
               y += 18;
            }
         }

         if (y > 186) {
            return;
         } else {
            if (detailTextId != -1) {
               y += 22;
               int trim = 186 - y;
               if (trim < 0) {
                  trim = 0;
               }

               drawWrappedText(g, detailTextId, 13, y, 150, trim, 0, 20);
            }
         }
      }
   }

   /**
    * Java's % keeps the sign of the dividend, so a negative result is shifted back into range.
    * Example: item[1] 0, keys -1 and optionCount 3 give -1 % 3 = -1, then 2.
    */
   private static void shiftItem(short[] item, int keys, int scroll) {
      if (keys != 0) {
         item[1] += keys;
         int playerLevel = playerStats[activePlayer][2];
         int race = playerStats[activePlayer][1];
         int optionCount = recruitCounts[race][playerLevel];
         item[1] = (short)(item[1] % optionCount);
         if (item[1] < 0) {
            item[1] = (short)(item[1] + optionCount);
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
    * panelScrollY is zero or negative: content is drawn at 71 + panelScrollY. Each step is
    * 15 px, and the lower bound keeps the content bottom from rising above the viewport. Example:
    * contentHeight 160 gives a minimum of 115 - 160 = -45.
    */
   private static void clampScroll(int scroll) {
      if (scroll < 0 && panelScrollY != 0) {
         panelScrollY += 15;
         if (panelScrollY >= 0) {
            panelScrollY = 0;
         }
      } else if (scroll > 0 && contentHeight > 115) {
         panelScrollY -= 15;
         canScrollUp = true;
         canScrollDown = true;
         if (contentHeight + panelScrollY < 115) {
            panelScrollY = 115 - contentHeight;
         }
      }
   }

   private static void startRecruitPlacement(short[] item) {
      selectedUnitType = item[1] + 3;
      addDirtyRect(0, 0, 176, 188);
      returnToBoard();
      currentMode = 0;
      showUnitActions(selectedUnits);
      updateCursorTileInfo();
   }

   /**
    * A availableTemplates row keeps its entry count at index 0, so entry ids start at index 1.
    */
   private static void selectMenuItem(short[] item) {
      short id = item[1];
      applyTemplate(activePlayer, availableTemplates[activePlayer][id + 1]);
      returnToBoard();
   }

   // Moves the cursor to the next item the current filter accepts; resets to the empty entry when none does
   private static void stepMenuCursor(short[] item, int dir) {
      if (availableTemplates[activePlayer][0] == 0) {
         item[1] = 0;
         loadMenuItem(-1);
         cursorStartIndex = -1;
      } else {
         if (cursorStartIndex == -1) {
            cursorStartIndex = item[1];
         }

         int itemSlot = item[1];
         int idx = itemSlot + dir;
         itemSlot = idx % availableTemplates[activePlayer][0];
         if (itemSlot < 0) {
            itemSlot += availableTemplates[activePlayer][0];
         }

         item[1] = (short)itemSlot;
         if (cursorStartIndex == itemSlot) {
            if (dir == 0) {
               item[1] = 0;
               loadMenuItem(-1);
               cursorStartIndex = -1;
               return;
            }

            dir = 0;
         }

         // Filter by itemFilter: 127 accepts only column 3 equal to -1, 128 only a positive column
         // 3, and 129 only -2. Any other value accepts every entry. Accepted entries must also
         // have column 4 equal to -1, or isTemplateAcquired must hold for it.
         int candidateItem = availableTemplates[activePlayer][1 + itemSlot];
         if (itemFilter == 127 && templateTable[candidateItem][3] != -1) {
            stepMenuCursor(item, dir);
         } else if (itemFilter == 128 && templateTable[candidateItem][3] <= 0) {
            stepMenuCursor(item, dir);
         } else if (itemFilter != 129 || templateTable[candidateItem][3] == -2) {
            if (templateTable[candidateItem][4] == -1 || isTemplateAcquired(activePlayer, templateTable[candidateItem][4])) {
               cursorStartIndex = -1;
               loadMenuItem(candidateItem);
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
            resourceRows[i][0] = 0;
            resourceRows[i][1] = 0;
         }

         isLevelList = false;
         showUnitStats = false;
         leftSoftKeyEnabled = false;
         rightSoftKeyEnabled = true;
         detailTextId = 133;
         setDialogContent(132, -1, -1);
         contentHeight = (getLineHeight() + 2) * countLines(detailTextId, 150);
         panelScrollY = 0;
         return;
      }

      short[] item = templateTable[itemId];
      int iconId = -1;
      byte unitSpriteId = -1;
      contentHeight = 18;

      for (int i = 0; i < 4; i++) {
         resourceRows[i][0] = item[5 + i];
         if (resourceRows[i][0] != 0) {
            contentHeight += resourceIcons[0][13] + 2;
         }

         resourceRows[i][1] = playerStats[activePlayer][3 + i];
      }

      showUnitStats = false;
      isLevelList = false;
      detailTextId = item[1];
      if (itemFilter == 127) {
         iconId = 22 + 2 * playerStats[activePlayer][2];
      } else if (itemFilter == 128) {
         int unitRow = item[3];
         int playerLevel = playerStats[activePlayer][2];
         int race = playerStats[activePlayer][1];
         unitSpriteId = unitKinds[race][playerLevel][unitRow];
      } else if (itemFilter == 129) {
         iconId = 7 + playerStats[activePlayer][2];
      }

      setDialogContent(item[0], iconId, unitSpriteId);
      if (gameMode != 3) {
         leftSoftKeyEnabled = true;
      }

      if (researchThisTurn >= researchLimit) {
         leftSoftKeyEnabled = false;
      }

      for (int i = 0; i < 4; i++) {
         if (resourceRows[i][0] > playerStats[activePlayer][3 + i]) {
            leftSoftKeyEnabled = false;
         }
      }

      // Column 9 of the item is compared against the player's column 22, after the cost and
      // kill-count checks.
      if (playerStats[activePlayer][22] < item[9]) {
         leftSoftKeyEnabled = false;
      }

      contentHeight += 22;
      contentHeight += (getLineHeight() + 2) * countLines(detailTextId, 150);
      panelScrollY = 0;
      rightSoftKeyEnabled = true;
   }

   /**
    * Starting from -1 makes the first step land on the first accepted index. A second step that
    * stays put means only one entry passes the filter, so showSlotArrows is cleared and drawSlotList
    * hides the left/right arrows. Otherwise the cursor steps back to the first entry.
    */
   private static void activateItem(short[] item) {
      itemFilter = item[2];
      item[1] = -1;
      stepMenuCursor(item, 1);
      showSlotArrows = true;
      short firstMatch = item[1];
      stepMenuCursor(item, 1);
      if (firstMatch == item[1]) {
         showSlotArrows = false;
      } else {
         stepMenuCursor(item, -1);
      }
   }

   private static void confirmItem(short[] item) {
      clearAllHighlights();
      item[1] = (short)selectedUnitType;
      loadSlotData(selectedUnitType);
   }

   /**
    * incomePercent is a percentage. Example: column 24 = 2, column 25 = 1 and bonusStep 10 give 100 +
    * 10 + 10 = 120, so a base of 50 shows as 60. Integer division truncates.
    */
   private static void prepareLevelList() {
      contentHeight = 96;
      int incomePercent = 100;
      if (playerStats[activePlayer][24] != 0) {
         incomePercent = 100 + (playerStats[activePlayer][24] - 1) * bonusStep;
      }

      incomePercent += playerStats[activePlayer][25] * bonusStep;

      for (int i = 0; i < 4; i++) {
         resourceRows[i][0] = playerStats[activePlayer][3 + i];
         resourceRows[i][1] = playerStats[activePlayer][7 + i] * incomePercent / 100;
         if (resourceRows[i][0] != 0 || resourceRows[i][1] != 0) {
            contentHeight += resourceIcons[0][13] + 2;
         }
      }

      leftSoftKeyEnabled = false;
      rightSoftKeyEnabled = true;
      showUnitStats = false;
      isLevelList = true;
      detailTextId = -1;
      statValues[0] = playerStats[activePlayer][24];
      statValues[1] = playerStats[activePlayer][25];
      statValues[2] = playerStats[activePlayer][23];
      // Allocated once and reused. The three rows are refilled on every call.
      if (levelListSprites == null) {
         levelListSprites = new short[3][];
      }

      int playerLevel = playerStats[activePlayer][2];
      int race = playerStats[activePlayer][1];
      levelListSprites[0] = createSpriteState(unitKinds[race][playerLevel][1]);
      levelListSprites[1] = createSpriteState(unitKinds[race][playerLevel][2]);
      levelListSprites[2] = createSpriteState(unitKinds[race][playerLevel][0]);

      for (int i = 0; i < 3; i++) {
         contentHeight += levelListSprites[i][13];
      }

      panelScrollY = 0;
   }

   /**
    * maxScroll covers the 10 rows drawStatsRows lays out at line height + 6, minus the 115 px
    * viewport, floored at 0.
    */
   private static void prepareStatsPanel() {
      leftSoftKeyEnabled = false;
      rightSoftKeyEnabled = true;
      resourceRows[0][0] = recruitLimit - recruitsThisTurn;
      resourceRows[0][1] = recruitLimit;
      int left = playerStats[activePlayer][15] - playerStats[activePlayer][17];
      resourceRows[1][0] = left;
      resourceRows[1][1] = 15;
      maxScroll = 10 * (lineHeights[layoutFontIndex] + 6);
      maxScroll -= 115;
      if (maxScroll < 0) {
         maxScroll = 0;
      }

      listScrollY = 0;
      panelScrollY = 0;
   }

   private static void drawStatsRows(Graphics g) {
      canScrollUp = true;
      canScrollDown = true;
      if (listScrollY == 0) {
         canScrollUp = false;
      }

      if (maxScroll == 0 || maxScroll == listScrollY) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      g.setClip(13, 71, 150, 115);
      int y = 71 - listScrollY;
      int lineHeight = lineHeights[layoutFontIndex] + 6;
      drawText(g, 143, 13, y, 20);
      drawNumber(g, roundCount, 93, y, 20);
      y += lineHeight;
      y += lineHeight;
      drawText(g, 135, 13, y, 20);
      y += lineHeight;
      y += lineHeight;
      drawText(g, 138, 103, y, 36);
      drawNumber(g, resourceRows[0][0], 93, y, 40);
      drawNumber(g, resourceRows[0][1], 113, y, 36);
      y += lineHeight;
      drawText(g, 136, 13, y, 20);
      y += lineHeight;
      y += lineHeight;
      drawText(g, 138, 103, y, 36);
      drawNumber(g, resourceRows[1][0], 93, y, 40);
      drawNumber(g, resourceRows[1][1], 113, y, 36);
      y += lineHeight;
      drawText(g, 148, 13, y, 20);
      drawNumber(g, playerStats[activePlayer][16], 93, y + lineHeight, 20);
   }

   private static void drawTabPanel(Graphics g) {
      canScrollUp = true;
      canScrollDown = true;
      if (panelScrollY == 0) {
         canScrollUp = false;
      }

      if (maxScroll <= listScrollY || panelScrollY == maxScroll) {
         canScrollDown = false;
      }

      drawScrollArrows(g);
      drawSpriteAt(g, arrowIcons[2], 88 - 3 * arrowIcons[0][12] / 2, 56);
      drawSpriteAt(g, arrowIcons[3], 88 + arrowIcons[0][12] / 2, 56);
      // This panel clips 117 px high, not 115, matching the 117 subtracted in changeTab.
      g.setClip(13, 71, 150, 117);
      int y = 71 - panelScrollY;
      drawText(g, 143, 13, y, 20);
      drawNumber(g, resultRoundCount, 127, y, 20);
      y += 18;
      drawText(g, 140, 13, y, 20);
      if (ratingIcons[1] == 132) {
         drawText(g, ratingIcons[0], 127, y, 20);
         y += 34;
      } else {
         y += 18;
         drawText(g, 152, 13, y, 20);
         drawText(g, ratingIcons[0], 127, y, 20);
         y += 18;
         drawText(g, 153, 13, y, 20);
         drawText(g, ratingIcons[1], 127, y, 20);
         y += 34;
      }

      drawText(g, tabLabelIds[0], 13, y, 20);
      drawText(g, 152, 127, y, 20);
      drawText(g, 153, 145, y, 20);
      y += 18;
      int length = tabValues[0].length;

      for (int i = 0; i < length; i++) {
         drawText(g, tabLabelIds[i + 1], 13, y, 20);
         drawNumber(g, tabValues[0][i], 127, y, 20);
         drawNumber(g, tabValues[1][i], 145, y, 20);
         y += 18;
      }
   }

   /**
    * Row 0 sums columns 11..14, then row 1 becomes that sum minus the sum of columns 3..6. 211 is
    * the default rating icon. 132 in ratingIcons[1] marks the single-rating layout, which
    * drawTabPanel checks.
    */
   private static void initTabs(short[] tab) {
      resultRoundCount = roundCount;
      resourceTotals = new int[2][3];
      ratingIcons = new int[2];

      for (int side = 0; side < 2; side++) {
         for (int i = 0; i < 4; i++) {
            resourceTotals[side][0] += playerStats[side][11 + i];
            resourceTotals[side][1] += playerStats[side][3 + i];
         }

         resourceTotals[side][1] = resourceTotals[side][0] - resourceTotals[side][1];
         resourceTotals[side][2] = playerStats[side][21];
      }

      battleTotals = new int[2][5];

      for (int side = 0; side < 2; side++) {
         battleTotals[side][0] = playerStats[side][15];
         battleTotals[side][1] = playerStats[side][16];
         battleTotals[side][2] = playerStats[side][17];
         battleTotals[side][3] = playerStats[side][18];
         battleTotals[side][4] = playerStats[side][20];
      }

      ratingIcons[0] = 211;
      if (playerWon) {
         if (gameMode != 1 || activePlayer == 0) {
            ratingIcons[0] = computeRatingIcon(0);
         }
      }

      if (gameMode == 1) {
         ratingIcons[1] = 211;
         if (playerWon && activePlayer == 1) {
            ratingIcons[1] = computeRatingIcon(1);
         }
      } else {
         ratingIcons[1] = 132;
      }

      tabIndex = -1;
      changeTab(1, 0);
      rightSoftKeyEnabled = false;
      leftSoftKeyEnabled = true;
   }

   /**
    * diff is column 15 minus column 16 and total is column 21. Results: diff below -10 gives 212,
    * and any other negative diff gives 213. A total below 6 gives 214 when diff is under 8, else
    * 215. A total of 6 to 10 gives 217, and 11 or more gives 216. Example: diff 5 and total 3 give
    * 214.
    */
   private static int computeRatingIcon(int side) {
      int diff = battleTotals[side][0] - battleTotals[side][1];
      int total = resourceTotals[side][2];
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
    * tabIndex toggles between 0 and 1. initTabs starts it at -1, so the first call selects
    * resourceTotals. The limit counts 5 fixed rows plus one per column at 18 px each, minus the 117 px
    * clip. Example: battleTotals gives 18 * 10 - 117 = 63. The second rating adds two more rows,
    * hence +36.
    */
   private static void changeTab(int keys, int scroll) {
      if (keys != 0) {
         tabIndex += keys;
         tabIndex %= 2;
         if (tabIndex < 0) {
            tabIndex += 2;
         }

         if (tabIndex == 0) {
            tabValues = resourceTotals;
         } else {
            tabValues = battleTotals;
         }

         // Each menuItemIds row holds one heading plus one label per tabValues column (4 = 1 + 3,
         // 6 = 1 + 5). drawTabPanel reads tabLabelIds[i + 1] up to that length.
         tabLabelIds = menuItemIds[tabIndex];
         panelScrollY = 0;
         maxScroll = 18 * (5 + tabValues[0].length);
         maxScroll -= 117;
         if (ratingIcons[1] != 132) {
            maxScroll += 36;
         }
      }

      if (scroll != 0 && maxScroll > listScrollY) {
         panelScrollY += 18 * scroll;
         if (panelScrollY < 0) {
            panelScrollY = 0;
         }

         if (panelScrollY > maxScroll) {
            panelScrollY = maxScroll;
         }
      }
   }

   /**
    * In mode 2 with sound on, the turn advances and the game is saved only when it beats unlockedMissions.
    * After turn 8 play returns to map 0.
    */
   private static void continueAfterGame() {
      unloadLevel();
      if (gameMode != 2 || !playerWon) {
         openMenu(0);
      } else {
         currentMission++;
         if (unlockedMissions < currentMission) {
            unlockedMissions = currentMission;
            saveGame();
         }

         if (currentMission <= 8) {
            startCampaignGame();
         } else {
            openMenu(0);
         }
      }
   }


    private static int[][] helpSections = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101}, {8, 104}, {9, 105}};
    private static int[][] helpSectionKeys = {{-1, KEY_NUM2}, {-2, KEY_NUM8}, {-3, KEY_NUM4}, {-4, KEY_NUM6}, {KEY_STAR}, {KEY_POUND}, {-6, KEY_NUM5, -5}, {-7}, {KEY_NUM3}, {KEY_NUM1}};
    private static int[][] keyLabels = {{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {KEY_STAR, 123}, {KEY_POUND, 124}, {-6, 108}, {-7, 107}, {KEY_NUM3, 115}, {KEY_NUM1, 113}, {KEY_NUM2, 114}, {KEY_NUM8, 120}, {KEY_NUM4, 116}, {KEY_NUM6, 118}, {KEY_NUM5, 117}, {-5, 125}};
    private static byte[][][] spriteFrames;
    private static int screenState;
    private static int nextScreenState;
    private static int frameCount;
    private static int[] rgbBuffer;
    private static int loadProgress;
    private static final byte[][] recruitOptionCounts = {{2, 3, 4, 4}, {2, 3, 4, 4}};
    private static byte[][] matchupTable = {{3, 0, 0, 0}, {1, 2, 0, 0}, {1, 3, 2, 0}, {0, 0, 3, 3}};
    private static short[][][][] unitAnimations;
    private static short[][] tileLayer;
    private static int effectCount;
    private static short[][][] entries;
    private static boolean entriesLoaded;
    public static byte[][] recordData;
    private static int pageIndex;
    private static int timeCounter;
    private static final byte[] itemSelectable = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int scrollX;
    private static int scrollY;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean redrawNeeded;
    private static boolean soundEnabled;
    private static int[] unitCounts;
    private static short[][][] menus;
    private static int previousMenu;
    private static int selectionStart = -1;
    private static int animationFrame;
    private static int battleTimer;
    private static int levelIndex;
    private static int loadingStep;

    private static void computeMaxScroll() {
        maxScroll = 0;
        int step = lineHeights[fontIndex] + 2;
        for (int group = 0; group < helpSections.length; group++) {
            maxScroll += 2 * step;
            for (int key = 0; key < helpSectionKeys[group].length; key++) {
                int keyCode = helpSectionKeys[group][key];
                for (int j = 0; j < keyLabels.length; j++) {
                    // Counts every match, while drawHelpPanel draws only the first one. The totals
                    // agree only while key codes in keyLabels stay unique.
                    if (keyLabels[j][0] == keyCode) maxScroll += step;
                }
            }
        }
        // 115 is the height of the help clip set in drawHelpPanel, so the result is how far the text
        // overflows that window. With step 12 there are 20 heading and blank lines plus 16 key
        // lines (36 × 12 = 432), giving 317.
        maxScroll -= 115;
        if (maxScroll < 0) maxScroll = 0;
        leftSoftKeyEnabled = false;
        rightSoftKeyEnabled = true;
    }

    private static void scrollBy10(short[] array, int index, int count) {
        // Scrolls 10 pixels per count; the array and index arguments are not read.
        scrollBy(10 * count);
    }

    private static void drawHelpPanel(Graphics g) {
        canScrollUp = true;
        canScrollDown = true;
        if (listScrollY == 0) canScrollUp = false;
        // Exact equality with maxScroll, so the scroll value must be clamped to
        // 0..maxScroll for the arrows to hide.
        if (listScrollY == maxScroll) canScrollDown = false;
        drawScrollArrows(g);
        g.setClip(13, 71, 150, 115);
        int y = 71 - listScrollY;
        int step = lineHeights[fontIndex] + 2;
        // 186 is the bottom of the clip (71 + 115); sections starting below it are not drawn.
        for (int group = 0; group < helpSections.length && y < 186; group++) {
            // Anchor 20 is Graphics.TOP | LEFT.
            drawText(g, helpSections[group][1], 13, y, 20);
            y += step;
            for (int key = 0; key < helpSectionKeys[group].length; key++) {
                int keyCode = helpSectionKeys[group][key];
                int labelIndex = -1;
                for (int j = 0; labelIndex == -1 && j < keyLabels.length; j++) {
                    if (keyLabels[j][0] == keyCode) labelIndex = j;
                }
                if (labelIndex != -1) {
                    drawText(g, keyLabels[labelIndex][1], 33, y, 20);
                    y += step;
                }
            }
            // blank line between sections
            y += step;
        }
    }

    private static void loadMenus() {
        try {
            // Format (big-endian shorts): menu count, then per menu its parent and item count,
            // then per item its type, value count and values. Slot 1 of each item is reserved and
            // starts at 0.
            DataInputStream in = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/m"));
            short count = in.readShort();
            menus = new short[count][][];
            menuParents = new short[count];
            for (int i = 0; i < count; i++) {
                menuParents[i] = in.readShort();
                short itemCount = in.readShort();
                menus[i] = new short[itemCount][];
                for (int j = 0; j < itemCount; j++) {
                    short itemType = in.readShort();
                    short valueCount = in.readShort();
                    menus[i][j] = new short[valueCount + 2];
                    menus[i][j][0] = itemType;
                    menus[i][j][1] = 0;
                    for (int k = 2; k < valueCount + 2; k++) {
                        menus[i][j][k] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (Exception e) {}
    }

    private static void updateTimer(long dt) {
        // A zero delay means not waiting. The delay clamps at 0 so it never goes negative.
        if (delayTicks != 0) {
            delayTicks -= dt;
            if (delayTicks < 0) delayTicks = 0;
        }
        // Animation advances every tick, even while a delay is pending.
        if (dialogUnitSprite != null) {
            advanceAnimation(dt, dialogUnitSprite);
        }
        if (delayTicks == 0) {
            if (lessonActive) {
                updateTutorial();
            } else {
                processActions();
            }
        }
    }

    private static void paintMenuScreen(Graphics g) {
        paintHud(g);
        for (int i = 0; i < menuItems.length; i++) {
            drawCommand(g, menuItems[i]);
        }
        paintSoftKeys(g);
    }

    private static void moveMenuCursor(int dir) {
        // selectionStart must be -1 between calls. It marks where the search began, so a full lap
        // over unselectable items can be detected.
        if (selectionStart == -1) selectionStart = menuItemIndex;
        menuItemIndex += dir;
        menuItemIndex %= menuItems.length;
        // Java % keeps the sign, so a negative index is wrapped by hand: with 5 items, 0 - 1 gives
        // -1, which becomes 4.
        if (menuItemIndex < 0) menuItemIndex += menuItems.length;
        // skip items that cannot be selected, stopping once the cursor wrapped around
        if (itemSelectable[menuItems[menuItemIndex][0]] == 0) {
            if (selectionStart == menuItemIndex) {
                if (dir == 0) {
                    selectionStart = -1;
                    return;
                }
                // A full lap found nothing. Recursing with dir 0 then stops on the same item,
                // leaving the cursor on an unselectable entry. Recursion depth can reach the item
                // count.
                dir = 0;
            }
            moveMenuCursor(dir);
        }
        selectionStart = -1;
    }

    private static void openMenu(int index) {
        if (index < 0) {
            // -1 means go back. Any other negative value leaves the menus, clears the 176×188 area
            // and switches appState to 4.
            if (index != -1) {
                addDirtyRect(0, 0, 176, 188);
                currentMode = 0;
                updateCursorTileInfo();
                appState = 4;
                return;
            }
            // previousMenu is overwritten just below, so two backs in a row toggle between the
            // same two menus.
            index = previousMenu;
        }
        menuItems = menus[index];
        previousMenu = currentMenu;
        currentMenu = index;
        for (int i = 0; i < menuItems.length; i++) {
            // menuItemIndex is kept in step with the item being processed, so initCommand sees
            // a valid index.
            menuItemIndex = i;
            initCommand(menuItems[i]);
        }
        // Starting from -1, moving by 1 selects the first selectable item.
        menuItemIndex = -1;
        moveMenuCursor(1);
    }

    private static void processActions() {
        for (int i = 0; i < commandCount; i++) {
            int action;
            // Actions 0-3 move by (0,-1), (0,1), (-1,0), (1,0). Other codes besides 6 and 7 are
            // ignored.
            if ((action = actionQueue[i]) == 0) applyMenuDirection(0, -1);
            if (action == 1) applyMenuDirection(0, 1);
            if (action == 2) applyMenuDirection(-1, 0);
            if (action == 3) applyMenuDirection(1, 0);
            if (action == 6) {
                activateSelectedItem();
                // Setting the count to 0 also ends this loop, so actions queued after an inspect
                // or confirm are dropped.
                commandCount = 0;
            }
            if (action == 7) {
                menuBack();
                commandCount = 0;
            }
        }
        commandCount = 0;
    }

    private static void applyMenuDirection(int x, int y) {
        navigateCommand(menuItems[menuItemIndex], x, y);
        System.gc();
    }

    private static void activateSelectedItem() {
        if (leftSoftKeyEnabled) confirmCommand(menuItems[menuItemIndex]);
        System.gc();
    }

    private static void menuBack() {
        if (!rightSoftKeyEnabled) return;
        // Parent >= 0 is a menu index and -1 means the menu shown before. Any other negative value
        // resets the level and skips System.gc().
        if (menuParents[currentMenu] >= 0) openMenu(menuParents[currentMenu]);
        else {
            if (menuParents[currentMenu] == -1) openMenu(previousMenu);
            else {
                returnToBoard();
                return;
            }
        }
        System.gc();
    }

    private static void paintSoftKeys(Graphics g) {
        // Centres the sprite in the 20-pixel strip below y = 188, using index 13 of sprite 3 as
        // the height for both soft keys.
        if (leftSoftKeyEnabled) drawSpriteAt(g, barIcons[0], 2, 188 + (20 - barIcons[3][13]) / 2);
        if (rightSoftKeyEnabled) {
            // Lays six soft-key sprites (index 12 of each read as a width) in one row inside 176
            // pixels: a 2-pixel margin, 63 pixels of fixed spacing (18+18+18+9) and four equal
            // gaps of (176 - 4 - widths - 63) / 4. With every width 10 the gap is 12 and this
            // sprite starts at x = 165, ending at 175.
            int x = 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[2][12] + 18 + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + 2 + barIcons[5][12] + 9 + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4;
            drawSpriteAt(g, barIcons[1], x, 188 + (20 - barIcons[3][13]) / 2);
        }
    }

    private static void paintHud(Graphics g) {
        drawBackground(g);
    }

    private static void loadStageText(int mapNumber) {
        // -1 loads stage text 0, for example "/t0".
        if (mapNumber == -1) mapNumber = 0;
        // stepProgress is called once per loading stage. An exception skips the remaining stages.
        stepProgress();
        loadFont(0);
        stepProgress();
        try {
            String name = new StringBuffer().append("/t").append(mapNumber).toString();
            DataInputStream in = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(name));
            stepProgress();
            readTextEntries(in);
            stepProgress();
            in.close();
            stepProgress();
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {}
    }

    private static int[] filterUnits(int spriteId, int mode) {
        short[][] sprite = getSprite(spriteId);
        int[] units = getTargetsInRange(sprite);
        int length = units.length;
        for (int i = 0; i < length; i++) {
            short[][] other = getSprite(units[i]);
            boolean remove = false;
            switch (mode) {
                case 0:
                    if (!isUnowned(other) || !isValidType(other)) remove = true;
                    break;
                case 1:
                    if (!isOwnedByPlayer(other) || !isValidType(other)) remove = true;
                    break;
                case 2:
                    if (isUnowned(other) || isOwnedByPlayer(other) || !isValidType(other)) remove = true;
                    break;
                case 3:
                    if (isUnowned(other) || isOwnedByPlayer(other) || isValidType(other)) remove = true;
                    break;
                // Unknown modes remove everything, so the result is null.
                default:
                    remove = true;
                    break;
            }
            if (remove) {
                // Swap-remove: the last kept entry fills the slot and i is stepped back so it is
                // tested too. This reorders and overwrites the array from getTargetsInRange.
                length--;
                units[i] = units[length];
                i--;
            }
        }
        // Callers must handle null when no unit passes the filter.
        if (length == 0) return null;
        int[] kept = new int[length];
        for (int i = 0; i < length; i++) {
            kept[i] = units[i];
        }
        return sortUnitsByValue(kept, true);
    }

    private static int[] sortUnitsByValue(int[] units, boolean ascending) {
        int[] values = new int[units.length];
        for (int i = 0; i < values.length; i++) {
            short[][] sprite = getSprite(units[i]);
            values[i] = sprite[0][13];
            values[i] += sprite[0][14];
        }
        return sortByKeys(units, values, ascending);
    }

    private static int findPriorityTarget(int spriteId) {
        if (!isSpecialUnit(spriteId)) return -1;
        int[] filtered = filterUnits(spriteId, 0);
        if (filtered == null) return -1;
        return sortByDistance(filtered, spriteId, true)[0];
    }

    private static int[] sortByDistance(int[] units, int spriteId, boolean ascending) {
        int[] distances = new int[units.length];
        for (int i = 0; i < distances.length; i++) {
            distances[i] = getDistance(units[i], spriteId);
        }
        return sortByKeys(units, distances, ascending);
    }

    private static boolean isSpecialUnit(int spriteId) {
        if (spriteId == -1) return false;
        short[][] sprite = getSprite(spriteId);
        if (sprite[0][9] == 3) return true;
        return false;
    }

    private static int findEntryIndex(int parentId) {
        for (int i = 0; i <= maxActorIndex; i++) {
            if (actorUsed[i]) {
                short[] entry = actorTable[i][0];
                if (entry[1] == 4 && entry[8] == parentId && entry[9] == 1) {
                    // Returns the index plus one, so a match is never 0 and -1 means none. The
                    // scan includes maxActorIndex.
                    return i + 1;
                }
            }
        }
        return -1;
    }

    private static int[] listAffordableRecruits(int type) {
        if (recruitsThisTurn == recruitLimit) return null;
        if (playerStats[activePlayer][23] == 0) return null;
        boolean[] legal = new boolean[4];
        int num = 0;
        int playerLevel = playerStats[activePlayer][2];
        int playerRace = playerStats[activePlayer][1];
        // legal has four slots, so recruitOptionCounts entries must stay at or below 4.
        byte optionCount = recruitOptionCounts[playerRace][playerLevel];
        for (int i = 0; i < optionCount; i++) {
            legal[i] = true;
            for (int j = 0; j < 4; j++) {
                if (unitTypeStats[playerRace][playerLevel][i + 3][6 + j] > playerStats[activePlayer][3 + j]) {
                    legal[i] = false;
                }
            }
            if (type == 0 && i != 0) {
                legal[i] = false;
            }
            if (legal[i]) num++;
        }
        if (num == 0) return null;
        int[] moves = new int[num];
        int next = 0;
        // Moves are returned from the highest option down: legal {T,F,T,F} gives {2,0}.
        for (int i = 3; i >= 0; i--) {
            if (legal[i]) {
                moves[next] = i;
                next++;
            }
        }
        return moves;
    }

    private static int[] listOwnedUnits(int player) {
        return listUnitsByOwner(player, false);
    }

    private static int[] listAllUnits() {
        return listUnitsByOwner(-1, true);
    }

    private static int[] listFreeUnits(int player) {
        return listUnitsByOwner(player, true);
    }

    private static int pickNearestUnit(int player, int spriteId) {
        int[] free = listFreeUnits(player);
        int length = free == null ? 0 : free.length;
        if (spriteId == -1) return -1;
        short[][] sprite;
        // A free unit of the player at spriteId is returned without searching.
        if ((sprite = getSprite(spriteId))[0][8] == player && sprite[0][9] == 0) return spriteId;
        for (int i = 0; i < length; i++) {
            if (getSprite(free[i])[0][9] != 0) {
                length--;
                free[i] = free[length];
                i--;
            }
        }
        if (length == 0) return -1;
        int[] candidates = new int[length];
        for (int i = 0; i < length; i++) {
            candidates[i] = free[i];
        }
        // A single candidate needs no distance sort.
        if (candidates.length == 1) return candidates[0];
        return sortByDistance(candidates, spriteId, true)[0];
    }

    private static int[] sortByKeys(int[] units, int[] keys, boolean ascending) {
        // selection sort that swaps units together with their keys
        for (int i = 0; i < keys.length; i++) {
            int best = i;
            for (int j = i + 1; j < keys.length; j++) {
                if (ascending) {
                    if (keys[j] < keys[best]) best = j;
                } else if (keys[j] > keys[best]) {
                    best = j;
                }
            }
            int key = keys[best];
            keys[best] = keys[i];
            keys[i] = key;
            int unit = units[best];
            units[best] = units[i];
            units[i] = unit;
        }
        return units;
    }

    private static int[] listUnitsByOwner(int player, boolean validTypeWanted) {
        int[] units = findSpritesByType(4);
        int length = units.length;
        for (int i = 0; i < length; i++) {
            short[][] sprite;
            // Keeps units whose field 8 equals player and whose isValidType result equals
            // validTypeWanted. listAllUnits passes -1, so it keeps only units with field 8 equal to
            // -1.
            if ((sprite = getSprite(units[i]))[0][8] != player || (!isValidType(sprite) == validTypeWanted)) {
                length--;
                units[i] = units[length];
                i--;
            }
        }
        // Returns null rather than an empty array when nothing matches.
        if (length == 0) return null;
        int[] matching = new int[length];
        for (int i = 0; i < length; i++) {
            matching[i] = units[i];
        }
        return sortUnitsByValue(matching, false);
    }

    private static int estimateDamage(int fromId, int toId) {
        return computeDamage(getSprite(fromId), getSprite(toId), true);
    }

    private static int recruitUnit(int recruitOption, int barracksId, int toIndex) {
        short[][] barracks = getSprite(barracksId);
        int startX = barracks[1][1];
        int startY = barracks[1][2];
        byte[][] board = new byte[6][6];
        // Shifts the origin by 3 so board cell (3,3) is the unit's own tile. A unit at (10,7)
        // gives origin (7,4).
        startX -= 2;
        startY -= 2;
        startX--;
        startY--;
        floodFill(3, 3, 3, board, 1, startX, startY, barracks, 3, 3);
        int playerLevel = playerStats[activePlayer][2];
        int playerRace = playerStats[activePlayer][1];
        int bestScore = -1;
        int bestX = 0;
        int bestY = 0;
        int targetX = 0;
        int targetY = 0;
        boolean foundMove = false;
        if (toIndex != -1) {
            targetX = getUnitX(toIndex);
            targetY = getUnitY(toIndex);
        }
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                if (board[x][y] != 0) {
                    foundMove = true;
                    if (toIndex == -1) {
                        bestX = startX + x;
                        bestY = startY + y;
                        // Setting both loop counters to 6 ends the scan at the first reachable
                        // cell when there is no target.
                        y = 6;
                        x = 6;
                    } else {
                        // Picks the reachable cell with the smallest Manhattan distance to the
                        // target; ties keep the first found in x-major order.
                        if (bestScore == -1 || Math.abs(startX + x - targetX) + Math.abs(startY + y - targetY) < bestScore) {
                            bestX = startX + x;
                            bestY = startY + y;
                            bestScore = Math.abs(bestX - targetX) + Math.abs(bestY - targetY);
                        }
                    }
                }
            }
        }
        if (foundMove) {
            startX = bestX;
            startY = bestY;
            // recruitOption + 3 is the same unitTypeStats row whose costs are deducted below.
            int spawnedId = spawnUnit(activePlayer, recruitOption + 3, startX, startY);
            short[][] spawnedUnit = getSprite(spawnedId);
            clearAllHighlights();
            selectedX = startX;
            selectedY = startY;
            backDisabled = true;
            setCursorPosition(startX, startY);
            initWheel(spawnedUnit);
            scrollToTile(startX, startY, 800L);
            cursorMode = 1;
            for (int j = 0; j < 4; j++) {
                playerStats[activePlayer][3 + j] -= unitTypeStats[playerRace][playerLevel][recruitOption + 3][6 + j];
            }
            playerStats[activePlayer][15]++;
            recruitsThisTurn++;
            addScoreRow();
            setUnitGroup(spawnedId, 0);
            return spawnedId;
        }
        return -1;
    }

    private static void setDelay(int dt) {
        delayTicks = dt;
    }

    private static int turnsUntilAffordable(int costIndex) {
        int max = 0;
        short[] cost = templateTable[costIndex];
        for (int j = 0; j < 4; j++) {
            int turnsNeeded = 0;
            // Shortfall per resource, rounded up to whole units of resourceIncome: shortfall 7 at resourceIncome 3
            // gives 3. A shortfall smaller than one resourceIncome counts as 0.
            int resourceShortfall = cost[5 + j] - playerStats[activePlayer][3 + j];
            int resourceIncome = playerStats[activePlayer][7 + j];
            if (resourceShortfall >= resourceIncome) {
                if (resourceShortfall == resourceIncome * 1) turnsNeeded = 1; else if (resourceShortfall == resourceIncome * 2) turnsNeeded = 2;
                else if (resourceShortfall == resourceIncome * 3) turnsNeeded = 3; else if (resourceShortfall == resourceIncome * 4) turnsNeeded = 4;
                else turnsNeeded = resourceShortfall / resourceIncome + 1;
                if (turnsNeeded > max) max = turnsNeeded;
            }
        }
        return max;
    }

    private static int countPurchasable(int costIndex) {
        if (costIndex < 0 || templateTable == null) return 0;
        if (templateTable != null && costIndex >= templateTable.length) return 0;
        int[] leftoverResources = new int[4];
        short[] cost = templateTable[costIndex];
        int playerLevel = playerStats[activePlayer][2];
        int playerRace = playerStats[activePlayer][1];
        for (int j = 0; j < 4; j++) {
            leftoverResources[j] = playerStats[activePlayer][3 + j];
            leftoverResources[j] -= cost[5 + j];
            if (leftoverResources[j] < 0) return 0;
        }
        int count = 0;
        boolean stillAffordable = true;
        // Counts how many base units (row 3) the leftover resources cover after paying for the
        // building. A unit counts only once all four costs fit. Leftover {10,10,10,10} at cost
        // {3,0,0,0} gives 3. The loop stops at 30 so a zero-cost unit cannot spin forever.
        while (stillAffordable) {
            for (int j = 0; j < 4; j++) {
                leftoverResources[j] -= unitTypeStats[playerRace][playerLevel][3][6 + j];
                if (leftoverResources[j] < 0) {
                    stillAffordable = false;
                    break;
                } else {
                    if (j == 3) count++;
                }
            }
            if (count >= 30) stillAffordable = false;
        }
        return count;
    }

    private static int[] listAvailableItems(int type, boolean affordableOnly) {
        if (researchThisTurn == researchLimit) return null;
        if (playerStats[activePlayer][24] + playerStats[activePlayer][25] == 0) return null;
        // availableTemplates[player][0] holds the entry count; the building type indices follow from slot
        // 1 on.
        int[] itemIds = new int[availableTemplates[activePlayer][0]];
        int num = 0;
        for (int i = 0; i < itemIds.length; i++) {
            boolean valid = true;
            short[] itemRow = templateTable[availableTemplates[activePlayer][i + 1]];
            // itemRow[3] selects the category: -2 for type 0, -1 for type 1, 0 or more for type 2.
            if (type == 0 && itemRow[3] != -2) valid = false;
            if (type == 1 && itemRow[3] != -1) valid = false;
            if (type == 2 && itemRow[3] < 0) valid = false;
            if (affordableOnly) {
                for (int j = 0; j < 4; j++) {
                    if (itemRow[5 + j] > playerStats[activePlayer][3 + j]) valid = false;
                }
                // With affordableOnly set, the building must also be affordable, its prerequisite itemRow[4]
                // visited (unless -1), and itemRow[9] must not exceed player field 22.
                if (itemRow[4] != -1 && !isTemplateAcquired(activePlayer, itemRow[4])) {
                    valid = false;
                }
                if (itemRow[9] > playerStats[activePlayer][22]) valid = false;
            }
            if (valid) {
                itemIds[num] = availableTemplates[activePlayer][i + 1];
                num++;
            }
        }
        if (num == 0) return null;
        int[] avail = new int[num];
        for (int i = 0; i < avail.length; i++) {
            avail[i] = itemIds[i];
        }
        return avail;
    }

    private static int getUnitStatus(int unitIndex) {
        if (unitIndex == -1) return -1;
        short[] unit = templateTable[unitIndex];
        // Status codes: 5 already visited, 4 locked and too expensive, 2 locked but affordable, 3
        // unlocked but too expensive, 1 available, -1 no unit.
        if (isTemplateAcquired(activePlayer, unitIndex)) return 5;
        boolean tooExpensive = false;
        for (int j = 0; j < 4; j++) {
            if (unit[5 + j] > playerStats[activePlayer][3 + j]) tooExpensive = true;
        }
        if (unit[4] != -1 && !isTemplateAcquired(activePlayer, unit[4])) {
            if (tooExpensive) return 4; else return 2;
        }
        if (unit[9] > playerStats[activePlayer][22]) {
            if (tooExpensive) return 4; else return 2;
        }
        if (tooExpensive) return 3; else return 1;
    }

    private static int[] valueBuffer;
    private static short[][] objectTable;
    private static short[][][] spriteData = new short[190][][];
    private static short[][][] layerData;
    private static short[][][] animationData;
    private static boolean loaded;
    private static Graphics bufferGraphics;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int tickCount;
    private static boolean paused;
    private static int itemId;
    private static int menuTop;
    private static boolean musicPaused = false;
    private static boolean inputLocked;

    // Returns the cells in the first unit's move area that lie within its range of the second unit, or null if none.
    private static int[][] findCommonCells(int moverId, int targetId)
    {
        short moverSprite[][] = getSprite(moverId);
        int l = moverSprite[0][6];
        // The grid is (2l+2) square, and the unit sits at index l+1. Index 0 maps to board x - l -
        // 1. Example: l=2 at x=10 gives a 6x6 grid with its origin at board x 7.
        byte moveGrid[][] = new byte[l * 2 + 2][l * 2 + 2];
        int moverPosX = moverSprite[1][1];
        int moverPosY = moverSprite[1][2];
        int moveOriginX = moverPosX - l - 1;
        int moveOriginY = moverPosY - l - 1;
        floodFill(l + 1, l + 1, l + 1, moveGrid, 1, moveOriginX, moveOriginY, moverSprite, l + 1, l + 1);
        // The unit's own cell is marked as well, so staying put counts as a usable cell.
        moveGrid[l + 1][l + 1] = 1;
        // This radius comes from the first unit's [0][10], but the grid built from it is centred
        // on the second unit.
        int reachRange = moverSprite[0][10];
        byte reachGrid[][] = new byte[reachRange * 2 + 2][reachRange * 2 + 2];
        short targetSprite[][] = getSprite(targetId);
        int targetPosX = targetSprite[1][1];
        int targetPosY = targetSprite[1][2];
        int reachOriginX = targetPosX - reachRange - 1;
        int reachOriginY = targetPosY - reachRange - 1;
        floodFill(reachRange + 1, reachRange + 1, reachRange + 1, reachGrid, 0, reachOriginX, reachOriginY, targetSprite, reachRange + 1, reachRange + 1);
        // Adding this offset to an index in the second grid gives the matching index in the first
        // grid. Cells that fall outside the first grid are skipped.
        int gridOffsetX = reachOriginX - moveOriginX;
        int gridOffsetY = reachOriginY - moveOriginY;
        int matchCount = 0;
        // The first pass only counts matches so the result array can be sized exactly. The second
        // pass must use the same tests in the same order.
        for (int reachCol = 0; reachCol < reachRange * 2 + 2; reachCol++)
        {
            for (int reachRow = 0; reachRow < reachRange * 2 + 2; reachRow++)
            {
                if (reachGrid[reachCol][reachRow] != 0)
                {
                    int moveCol = gridOffsetX + reachCol;
                    int moveRow = gridOffsetY + reachRow;
                    if (moveCol >= 0 && moveCol < moveGrid.length && moveRow >= 0 && moveRow < moveGrid.length && moveGrid[moveCol][moveRow] != 0)
                        matchCount++;
                }
            }

        }
        if (matchCount == 0)
        {
            return null;
        }
        else
        {
            int cellList[][] = new int[matchCount][2];
            int cellIndex = 0;
            for (int reachCol = 0; reachCol < reachRange * 2 + 2; reachCol++)
            {
                for (int reachRow = 0; reachRow < reachRange * 2 + 2; reachRow++)
                {
                    if (reachGrid[reachCol][reachRow] != 0)
                    {
                        int moveCol = gridOffsetX + reachCol;
                        int moveRow = gridOffsetY + reachRow;
                        if (moveCol >= 0 && moveCol < moveGrid.length && moveRow >= 0 && moveRow < moveGrid.length && moveGrid[moveCol][moveRow] != 0)
                        {
                            cellList[cellIndex][0] = moveOriginX + moveCol;
                            cellList[cellIndex][1] = moveOriginY + moveRow;
                            cellIndex++;
                        }
                    }
                }
            }

            return cellList;
        }
    }

    // Returns the board x position of a sprite.
    private static int getUnitX(int nodeId)
    {
        short unitSprite[][] = getSprite(nodeId);
        return unitSprite[1][1];
    }

    // Returns the board y position of a sprite.
    private static int getUnitY(int nodeId)
    {
        short unitSprite[][] = getSprite(nodeId);
        return unitSprite[1][2];
    }

    // Returns true if the tile under a sprite appears in a 2D coordinate list.
    private static boolean isInList(int itemId, int[][] cellList)
    {
        // A null list matches nothing, and null entries inside the list are skipped.
        if (cellList == null)
            return false;
        int unitPosX = getUnitX(itemId);
        int unitPosY = getUnitY(itemId);
        for (int i = 0; i < cellList.length; i++)
            if (cellList[i] != null && cellList[i][0] == unitPosX && cellList[i][1] == unitPosY)
                return true;

        return false;
    }

    // Finds the reachable cell of the first unit that is closest to the second unit, or null if none.
    private static int[] findNearestCell(int moverId, int targetId)
    {
        int nearestCell[] = new int[2];
        int targetX = getUnitX(targetId);
        int targetY = getUnitY(targetId);
        int moverX = getUnitX(moverId);
        int moverY = getUnitY(moverId);
        // When the units are adjacent, the mover's current cell is returned without any search.
        if (getDistance(moverId, targetId) == 1)
        {
            nearestCell[0] = moverX;
            nearestCell[1] = moverY;
            return nearestCell;
        }
        short moverSprite[][] = getSprite(moverId);
        int l = moverSprite[0][6];
        byte moveGrid[][] = new byte[l * 2 + 2][l * 2 + 2];
        int moverPosX = moverSprite[1][1];
        int moverPosY = moverSprite[1][2];
        int moveOriginX = moverPosX - l - 1;
        int moveOriginY = moverPosY - l - 1;
        floodFill(l + 1, l + 1, l + 1, moveGrid, 1, moveOriginX, moveOriginY, moverSprite, l + 1, l + 1);
        moveGrid[l + 1][l + 1] = 1;
        // 0x1869f is a sentinel larger than any Manhattan distance inside the grid. While it is
        // still set, no marked cell has been seen.
        int bestCellDistance = 0x1869f;
        for (int k = 0; k < l * 2 + 2; k++)
        {
            for (int j2 = 0; j2 < l * 2 + 2; j2++)
                if (moveGrid[k][j2] != 0)
                {
                    int distX = (moveOriginX + k) - targetX;
                    if (distX < 0)
                        distX = -distX;
                    int distY = (moveOriginY + j2) - targetY;
                    if (distY < 0)
                        distY = -distY;
                    // Ties keep the first cell found in row-major order.
                    if (distY + distX < bestCellDistance)
                    {
                        bestCellDistance = distY + distX;
                        nearestCell[0] = moveOriginX + k;
                        nearestCell[1] = moveOriginY + j2;
                    }
                }

        }

        if (bestCellDistance == 0x1869f)
            return null;
        else
            return nearestCell;
    }

    // Stores a unit's group in the high byte of its flags.
    private static void setUnitGroup(int itemId, int group)
    {
        if (itemId == -1)
            return;
        short unitSprite[][] = getSprite(itemId);
        int unitFlags = unitSprite[0][11];
        // The flags are read as a sign-extended short, so this mask clears only bits 8 to 15 and
        // the low byte is kept. The next line keeps only the low 8 bits of group. Example: flags
        // 0x0012 with group 3 become 0x0312.
        unitFlags &= 0xffff00ff;
        unitFlags |= group << 8 & 0xff00;
        unitSprite[0][11] = (short)unitFlags;
    }

    // Reads a unit's group.
    private static int getUnitGroup(int itemId)
    {
        if (itemId == -1)
            return -1;
        short unitSprite[][] = getSprite(itemId);
        int unitFlags = unitSprite[0][11];
        // The shift is arithmetic, so the mask strips the sign bits copied down from bit 15. The
        // result is always 0 to 255.
        unitFlags >>= 8;
        unitFlags &= 0xff;
        return unitFlags;
    }

    // Returns the unit list for one of the four target categories.
    private static int[] listCategoryUnits(int targetCategory)
    {
        switch(targetCategory) {
        case 0: // '\0'
            return listUnitsByOwner(-1, true);

        case 1: // '\001'
            return listUnitsByOwner(1, true);

        case 2: // '\002'
            return listUnitsByOwner(0, true);

        case 3: // '\003'
            return listUnitsByOwner(0, false);
        }
        return null;
    }

    private static void initScoreTable()
    {
        if(scoreTable != null){
            scoreTable = null;
        }
        if(targetSlotCounts != null){
            targetSlotCounts = null;
        }
        // The score table is capped at 15 rows (owner-1 units) and 27 columns (target slots).
        scoreTable = new byte[15][27];
        targetSlotCounts = new byte[6];
        int ownedUnits[] = listOwnedUnits(1);
        if(ownedUnits != null)
            scoreRowCount = ownedUnits.length;
        else
            scoreRowCount = 0;
        for(int targetCategory = 0; targetCategory < 4; targetCategory++)
        {
            ownedUnits = listCategoryUnits(targetCategory);
            if(ownedUnits != null)
            {
                targetSlotCounts[targetCategory] = (byte)ownedUnits.length;
                targetSlotCounts[4] += (byte)ownedUnits.length;
            } else
            {
                targetSlotCounts[targetCategory] = 0;
            }
        }

        if(scoreRowCount > 15)
            scoreRowCount = 15;
        // When the targets exceed 27, category 3 is cut so that categories 0 to 3 fit in the 27
        // columns.
        if(targetSlotCounts[4] > 27)
        {
            targetSlotCounts[3] = (byte)(27 - targetSlotCounts[0] - targetSlotCounts[1] - targetSlotCounts[2]);
            targetSlotCounts[4] = 27;
        }
        for(int i = 0; i < scoreRowCount; i++)
            fillUnitRow(i);

    }

    private static void fillUnitRow(int row)
    {
        int ownedUnits[] = listOwnedUnits(1);
        int columnEnd = 0;
        if(ownedUnits == null || ownedUnits.length <= row || row >= scoreTable.length)
            return;
        int rowUnit = ownedUnits[row];
        for(int targetCategory = 0; targetCategory < 4; targetCategory++)
        {
            int columnStart = columnEnd;
            // Columns are grouped by category in order 0 to 3. Example: counts {2,3,1,4} put
            // category 2 at column 5 and category 3 at columns 6 to 9.
            columnEnd += targetSlotCounts[targetCategory];
            int categoryUnits[] = listCategoryUnits(targetCategory);
            if(categoryUnits == null)
                continue;
            for(int slotColumn = columnStart; slotColumn < columnEnd; slotColumn++)
                scoreTable[row][slotColumn] = evaluateMove(targetCategory, rowUnit, categoryUnits[slotColumn - columnStart]);

        }

    }

    /**
     * With true, the unit's row or column is deleted. With false, it is rescored. Owned units are
     * looked up as rows first, then in each category as columns.
     */
    private static void updateUnitSlot(int itemId, boolean deleteSlot)
    {
        int ownedUnits[] = listOwnedUnits(1);
        if(ownedUnits != null){
            for(int i = 0; i < ownedUnits.length; i++) {
                if(ownedUnits[i] == itemId)
                {
                    if(deleteSlot)
                        removeScoreRow(i);
                    else
                        fillUnitRow(i);
                    return;
                }
            }
        }
        int slotbase = 0;
        for(int targetCategory = 0; targetCategory < 4; targetCategory++)
        {
            if(targetCategory > 0)
                slotbase += targetSlotCounts[targetCategory - 1];
            ownedUnits = listCategoryUnits(targetCategory);
            if(ownedUnits == null)
                continue;
            for(int i = 0; i < ownedUnits.length; i++)
                if(ownedUnits[i] == itemId)
                {
                    if(deleteSlot)
                        removeSlot(i + slotbase);
                    else
                        fillSlotColumn(i + slotbase);
                    return;
                }
        }

    }

    private static void rescoreAllSlots()
    {
        // Rescores every column, because the counts (and so the column starts) may have shifted.
        for(int i = 0; i < targetSlotCounts[4]; i++)
            fillSlotColumn(i);

    }

    private static void fillSlotColumn(int col)
    {
        // A column equal to the total matches no category, so nothing is written for it.
        if(col > targetSlotCounts[4])
            return;
        int ownedUnits[] = listOwnedUnits(1);
        if(ownedUnits == null)
            return;
        // Units past the table's 15 rows have no row.
        for(int i = 0; i < ownedUnits.length && i < scoreTable.length; i++)
        {
            int columnEnd = 0;
            for(int j = 0; j < 4; j++)
            {
                int categoryUnits[] = listCategoryUnits(j);
                int columnStart = columnEnd;
                columnEnd += targetSlotCounts[j];
                if(categoryUnits != null && col >= columnStart && col < columnEnd)
                    scoreTable[i][col] = evaluateMove(j, ownedUnits[i], categoryUnits[col - columnStart]);
            }

        }
    }

    private static void removeScoreRow(int idx)
    {
        if(scoreRowCount == 0 || idx >= scoreRowCount || idx < 0)
            return;
        // Row references are shifted, and the removed row's array goes to the end for reuse.
        byte[] removed = scoreTable[idx];
        System.arraycopy(scoreTable, idx + 1, scoreTable, idx, scoreRowCount - 1 - idx);
        scoreTable[scoreRowCount - 1] = removed;
        scoreRowCount--;
    }

    private static void removeSlot(int slotColumn)
    {
        if(slotColumn >= targetSlotCounts[4] || slotColumn < 0)
            return;
        for(int i = 0; i < scoreRowCount; i++)
            System.arraycopy(scoreTable[i], slotColumn + 1, scoreTable[i], slotColumn, targetSlotCounts[4] - 1 - slotColumn);

        int slot = 0;
        for(int targetCategory = 0; targetCategory < 4; targetCategory++)
        {
            int slotbase = slot;
            slot += targetSlotCounts[targetCategory];
            if(slotColumn >= slotbase && slotColumn < slot && targetSlotCounts[targetCategory] != 0)
            {
                targetSlotCounts[targetCategory]--;
                targetSlotCounts[4]--;
            }
        }

    }

    private static void addScoreRow()
    {
        if(scoreRowCount >= 15)
            return;
        scoreRowCount++;
        fillUnitRow(scoreRowCount - 1);
        rescoreAllSlots();
    }

    private static void addSlotOfType(int targetCategory)
    {
        if(targetSlotCounts[4] >= 27)
            return;
        targetSlotCounts[4]++;
        switch(targetCategory)
        {
        case 0: // '\0'
            targetSlotCounts[0]++;
            // The new column is the last one of its category. Its index is the sum of the earlier
            // counts plus the new count minus one.
            fillSlotColumn(targetSlotCounts[0] - 1);
            break;

        case 1: // '\001'
            targetSlotCounts[1]++;
            fillSlotColumn((targetSlotCounts[1] - 1) + targetSlotCounts[0]);
            break;

        case 2: // '\002'
            targetSlotCounts[2]++;
            fillSlotColumn((targetSlotCounts[2] - 1) + targetSlotCounts[0] + targetSlotCounts[1]);
            break;

        case 3: // '\003'
            targetSlotCounts[3]++;
            fillSlotColumn((targetSlotCounts[3] - 1) + targetSlotCounts[0] + targetSlotCounts[1] + targetSlotCounts[2]);
            break;
        }
        // Moving a category boundary changes the columns after it, so every column is rescored.
        rescoreAllSlots();
    }

    // Returns [best score, target unit] within one category, or null if none qualifies.
    private static int[] findBestUnit(int row, int targetCategory, int rangeFrom)
    {
        int columnEnd = 0;
        int bestPair[] = new int[2];
        for(int l = 0; l <= targetCategory; l++)
            columnEnd += targetSlotCounts[l];

        int columnStart = columnEnd - targetSlotCounts[targetCategory];
        bestPair[0] = 0;
        bestPair[1] = -1;
        // The flag makes the first qualifying slot win even when its score is not above the
        // initial 0. Later slots must score strictly higher, so ties keep the earliest.
        boolean noneYet = true;
        int categoryUnits[] = listCategoryUnits(targetCategory);
        // Units past the table's 15 rows have no scores.
        if(categoryUnits == null || row >= scoreTable.length)
            return null;
        for(int i = columnStart; i < columnEnd; i++)
            if((noneYet || scoreTable[row][i] > bestPair[0]) && (rangeFrom == -1 || isInRange(rangeFrom, categoryUnits[i - columnStart])))
            {
                bestPair[0] = scoreTable[row][i];
                bestPair[1] = i - columnStart;
                noneYet = false;
            }

        if(bestPair[1] == -1)
            return null;
        // The slot index within the category is turned into the target's unit id.
        bestPair[1] = categoryUnits[bestPair[1]];
        return bestPair;
    }

    // Picks the ungrouped unit with the highest summed score over the slots chosen by mode.
    private static int pickUnitFromList(int mode, int rowUnits[])
    {
        if(rowUnits == null)
            return -1;
        int topScore = 0;
        boolean noneYet = true;
        int best = -1;
        int columnStart = 0;
        int columnEnd = 0;
        switch(mode)
        {
        // Mode 1 sums categories 2 and 3, mode 2 sums category 1, and mode 3 sums category 0,
        // falling back to category 2 when category 0 is empty.
        case 1: // '\001'
            columnStart = targetSlotCounts[0] + targetSlotCounts[1];
            columnEnd = targetSlotCounts[4];
            break;

        case 2: // '\002'
            columnStart = targetSlotCounts[0];
            columnEnd = targetSlotCounts[0] + targetSlotCounts[1];
            break;

        case 3: // '\003'
            columnStart = 0;
            columnEnd = targetSlotCounts[0];
            if(columnEnd == 0)
            {
                columnStart = targetSlotCounts[0] + targetSlotCounts[1];
                columnEnd = columnStart + targetSlotCounts[2];
            }
            break;
        }
        // Entry j of the list is treated as the unit of table row j, so the list must be aligned
        // with the rows and hold at least scoreRowCount entries.
        for(int j = 0; j < scoreRowCount; j++)
        {
            if(getUnitGroup(rowUnits[j]) != MOVE_PLAN)
                continue;
            int rowScore = 0;
            for(int i1 = columnStart; i1 < columnEnd; i1++)
                rowScore += scoreTable[j][i1];

            // Because the test uses >=, a tie goes to the later row.
            if(noneYet || rowScore >= topScore)
            {
                topScore = rowScore;
                best = j;
                noneYet = false;
            }
        }

        if(best == -1)
            return -1;
        else
            return rowUnits[best];
    }

    // Scores a candidate move for a player/enemy using the shared evaluation heuristic.
    private static byte evaluateMove(int targetCategory, int moverId, int targetId)
    {
        int side0Kind0 = 0;
        int side1Kind0 = 0;
        int side0Kind2 = 0;
        int side1Kind2 = 0;
        // Type-4 sprites are tallied by owner [0][8] and kind [0][9]. side0Kind0 and side0Kind2 count owner 0
        // with kind 0 and kind 2. side1Kind0 and side1Kind2 count owner 1 with kind 0 and kind 2.
        int typeUnits[] = findSpritesByType(4);
        for(int i1 = 0; i1 < typeUnits.length; i1++)
        {
            short unitSprite[][] = getSprite(typeUnits[i1]);
            if(unitSprite[0][8] == 0)
            {
                if(unitSprite[0][9] == 0)
                    side0Kind0++;
                else
                if(unitSprite[0][9] == 2)
                    side0Kind2++;
            } else
            if(unitSprite[0][8] == 1)
                if(unitSprite[0][9] == 0)
                    side1Kind0++;
                else
                if(unitSprite[0][9] == 2)
                    side1Kind2++;
        }

        switch(targetCategory)
        {
        case 0: // '\0'
            // Only a missing mover or a special unit scores here. Any other mover gets a flat
            // -100.
            return (byte)(moverId == -1 || isSpecialUnit(moverId) ? -2 * getMovesNeeded(moverId, targetId, true) - countInRange(0, targetId) : -100);

        case 1: // '\001'
            short as3[][] = getSprite(targetId);
            int rangeBalance = countInRange(0, targetId) - countInRange(1, targetId);
            int score = -2 * getMovesNeeded(moverId, targetId, false);
            score -= as3[0][12];
            score -= as3[0][14];
            if(moverId != -1)
            {
                score += rangeBalance;
                short moverSprite[][] = getSprite(moverId);
                score += moverSprite[0][12] + moverSprite[0][14];
            } else
            {
                score += 2 * rangeBalance;
            }
            switch(as3[0][9])
            {
            case 0: // '\0'
                if(side1Kind0 == 1)
                    score += 5;
                break;

            case 2: // '\002'
                score += 2;
                break;

            case 1: // '\001'
                score += 5;
                break;

            default:
                break;
            }
            // The cast to byte wraps any score outside -128 to 127.
            return (byte)score;

        case 2: // '\002'
            short as4[][] = getSprite(targetId);
            score = countInRange(1, targetId) - countInRange(0, targetId);
            score -= as4[0][12];
            score -= 2 * getMovesNeeded(moverId, targetId, true);
            switch(as4[0][9])
            {
            case 0: // '\0'
                if(side0Kind0 == 1)
                {
                    score += 7;
                    break;
                }
                if(side0Kind0 > side1Kind0)
                    score += 5;
                break;

            case 1: // '\001'
                score += 10;
                break;

            case 2: // '\002'
                if(side0Kind2 > side1Kind2)
                    score += 5;
                else
                    score += 2;
                break;

            default:
                break;
            }
            return (byte)score;

        case 3: // '\003'
            short as5[][] = getSprite(targetId);
            score = estimateDamage(moverId, targetId);
            score -= as5[0][12];
            score -= getMovesNeeded(moverId, targetId, true);
            typeUnits = listFreeUnits(1);
            if(typeUnits != null)
            {
                for(int j = 0; j < typeUnits.length; j++)
                {
                    short side1Sprite[][] = getSprite(typeUnits[j]);
                    if(!isInRange(targetId, typeUnits[j]))
                        continue;
                    if(side1Sprite[0][9] == 1)
                        score += 5;
                    else
                        score += 2;
                }

            }
            typeUnits = listFreeUnits(0);
            if(typeUnits != null)
            {
                for(int k1 = 0; k1 < typeUnits.length; k1++)
                {
                    short side0Sprite[][] = getSprite(typeUnits[k1]);
                    if(!isInRange(targetId, typeUnits[k1]))
                        continue;
                    if(side0Sprite[0][9] == 1)
                        score += 2;
                    else
                        score++;
                }

            }
            return (byte)score;
        }
        return 0;
    }

    private static int pickBestTarget(int targetCategory)
    {
        int bestUnit = -1;
        int topScore = 0;
        int categoryUnits[] = null;
        switch(targetCategory)
        {
        case 0: // '\0'
        {
            int foundUnits[] = listUnitsByOwner(-1, true);
            if(foundUnits != null)
            {
                categoryUnits = new int[foundUnits.length];
                System.arraycopy(foundUnits, 0, categoryUnits, 0, foundUnits.length);
            }
            break;
        }
        case 2: // '\002'
        {
            int foundUnits[] = listUnitsByOwner(0, true);
            if(foundUnits != null)
            {
               categoryUnits = new int[foundUnits.length];
               System.arraycopy(foundUnits, 0, categoryUnits, 0, foundUnits.length);
            }
            break;
        }
        case 1: // '\001'
        {
            int foundUnits[] = listUnitsByOwner(1, true);
            if(foundUnits != null)
             {
                categoryUnits = new int[foundUnits.length];
                System.arraycopy(foundUnits, 0, categoryUnits, 0, foundUnits.length);
            }
            break;
        }
        default:
            break;
        }
        if(categoryUnits != null)
        {
            boolean noneYet = true;
            for(int j = 0; j < categoryUnits.length; j++)
            {
                int nearDistance = 0;
                int nearestUnit;
                if((nearestUnit = pickNearestUnit(1, categoryUnits[j])) != -1)
                    nearDistance = getDistance(nearestUnit, categoryUnits[j]);
                // The combined score is the category score minus the distance to the unit from
                // pickNearestUnit, or minus 0 when none is returned. Category 3 and unknown
                // categories give -1.
                int moveScore = -nearDistance + evaluateMove(targetCategory, -1, categoryUnits[j]);
                if(noneYet || moveScore > topScore)
                {
                    topScore = moveScore;
                    bestUnit = categoryUnits[j];
                    noneYet = false;
                }
            }

        }
        return bestUnit;
    }

    // Returns the base movement range for a player group.
    private static int getMoveRange(int group)
    {
        // The stat at index 2 selects a range class, so it must be 0 to 3.
        int i = playerStats[group][2];
        return moveRanges[i];
    }

    // Returns true if a target is within the movement range of a player group.
    private static boolean isInRange(int itemId, int target)
    {
        short unitSprite[][] = getSprite(itemId);
        // The range comes from the mover's own group, not the target's.
        int unitOwner = unitSprite[0][8];
        if(getDistance(itemId, target) <= getMoveRange(unitOwner))
            return true;
        else
            return false;
    }

    // Returns the group's units that are not within range of the target, or null if none.
    private static int[] filterOutOfRange(int group, int target)
    {
        int[] list = listOwnedUnits(group);
        if(list == null)
            return null;
        int keptCount = list.length;
        // Swap-remove: an in-range entry is replaced by the last one and i is stepped back so the
        // moved entry is tested too. This overwrites the array returned by listOwnedUnits.
        for(int i = 0; i < keptCount; i++)
            if(isInRange(list[i], target))
            {
                keptCount--;
                list[i] = list[keptCount];
                i--;
            }
        if(keptCount <= 0)
            return null;
        int[] outOfRange = new int[keptCount];
        for(int k = 0; k < keptCount; k++)
            outOfRange[k] = list[k];
        return outOfRange;
    }

    // Counts the group's units within the group's movement range of the target.
    private static int countInRange(int group, int target)
    {
        int[] list = listOwnedUnits(group);
        int i = 0;
        if(list != null)
            for(int j = 0; j < list.length; j++)
                if(getDistance(list[j], target) <= getMoveRange(group))
                    i++;
        return i;
    }

    // Returns Manhattan distance between two map objects.
    private static int getDistance(int unitA, int unitB)
    {
        int unitAX = getUnitX(unitA);
        int unitAY = getUnitY(unitA);
        int unitBX = getUnitX(unitB);
        int unitBY = getUnitY(unitB);
        return Math.abs(unitAX - unitBX) + Math.abs(unitAY - unitBY);
    }

    // Returns the number of turns a unit needs to reach a target.
    private static int getMovesNeeded(int moverId, int targetId, boolean subtractReach)
    {
        // A missing mover (-1) needs no turns.
        if(moverId == -1)
            return 0;
        short moverSprite[][] = getSprite(moverId);
        int moveRange = moverSprite[0][6];
        int unitDistance = getDistance(moverId, targetId);
        if(subtractReach)
            unitDistance -= moverSprite[0][10];
        int turnsNeeded;
        // Java division truncates toward zero. Example: range 3, distance 7 and [0][10]=1 give
        // 6/3+1 = 3 turns. A remainder of -2 gives 0/3+1 = 1. [0][6] must not be 0.
        if((turnsNeeded = (unitDistance / moveRange) + 1) < 0)
            turnsNeeded = 0;
        return turnsNeeded;
    }

    // Returns the allowed type most common among the first list but not the second, or -1.
    private static int pickDominantType(int[] countedUnits, int[] subtractedUnits, int allowedTypes[])
    {
        if(countedUnits == null)
            return -1;
        if(allowedTypes == null)
            return -1;
        int typeCounts[] = new int[4];
        for(int i = 0; i < countedUnits.length; i++)
        {
            short unitSprite[][] = getSprite(countedUnits[i]);
            // Types 3 to 6 are stored at indexes 0 to 3. Any other [0][9] value throws
            // ArrayIndexOutOfBoundsException.
            typeCounts[unitSprite[0][9] - 3]++;
        }

        int subtractedCounts[] = new int[4];
        if(subtractedUnits != null)
        {
            for(int j = 0; j < subtractedUnits.length; j++)
            {
                short unitSprite[][] = getSprite(subtractedUnits[j]);
                subtractedCounts[unitSprite[0][9] - 3]++;
            }

        }
        for(int k = 0; k < typeCounts.length; k++)
            typeCounts[k] -= subtractedCounts[k];

        int best = -1;
        int besttotal = -1;
        for(int l = 0; l < typeCounts.length; l++)
        {
            // Only types listed in the third array are considered. The first allowed type is
            // taken, and later ones must be strictly larger. Example: counts {2,0,1,0} minus
            // {1,0,0,0}, allowing 3 and 5, gives a tie that returns type 3.
            if(best == -1 || typeCounts[l] > besttotal)
            {
                for(int i1 = 0; i1 < allowedTypes.length; i1++)
                {
                    if(l + 3 != allowedTypes[i1])
                        continue;
                    besttotal = typeCounts[l];
                    best = l + 3;
                    break;
                }

            }
        }

        // When the best surplus is zero or negative, the result is -1.
        if(besttotal <= 0)
            return -1;
        else
            return best;
    }

    // Returns the most common unit type in a group.
    private static int getMostCommonType(int group)
    {
        int[] list = listOwnedUnits(group);
        if(list == null)
            return -1;
        int[] counts = new int[4];
        for(int i = 0; i < list.length; i++)
        {
            short s[][] = getSprite(list[i]);
            counts[s[0][9] - 3]++;
        }
        int best = -1;
        int besttotal = -1;
        // The strict > means a tie keeps the lowest type.
        for(int i = 0; i < counts.length; i++)
        {
            if(counts[i] > besttotal) {
                besttotal = counts[i];
                best = i;
            }
        }
        return best + 3;
    }

    // Returns the first table row whose type matches the given kind, or -1.
    private static int findUnitOfType(int type)
    {
        // Only the first templateCount rows are searched. Kinds 3, 4, 5 and 6 match the column-3
        // values 5, 3, 6 and 4.
        for(int i = 0; i < templateCount; i++) {
            switch(type) {
                case 3:
                    if(templateTable[i][3] == 5)
                        return i;
                    break;
                case 4:
                    if(templateTable[i][3] == 3)
                        return i;
                    break;
                case 5:
                    if (templateTable[i][3] == 6)
                        return i;
                    break;
                case 6:
                    if (templateTable[i][3] == 4)
                        return i;
                    break;
                default:
                    break;
            }

        }
        return -1;
    }

    // Pairs of [digit, code].
    /**
     * Each row pairs a key index with a code. Rows start at index 0 and must stay in index order.
     */
    private static int[][] keyCodeMap = new int[][] {
            {0, 109}, {1, 110}, {2, 111}, {3, 112},
            {4, 103}, {5, 106}, {6, 100},
            {7, 101}, {8, 104}, {9, 105}
    };
    /**
     * One row per action; any key code in a row triggers it. Negative values are FullCanvas arrow
     * and soft-key codes. Positive values are character codes: 50, 56, 52 and 54 are '2', '8', '4'
     * and '6', so those digits double as arrows.
     */
    // each row lists the raw key codes that trigger the action with the row's index
    private static int[][] actionKeyCodes = new int[][] {
            {-1, 50}, {-2, 56}, {-3, 52}, {-4, 54},
            {42},
            {35},
            {-6, 53, -5},
            {-7},
            {51},
            {49}
    };

    /**
     * Number of distinct actions, 0 to 5. It sizes the per-action table in findPeak.
     */
    private static final int ACTION_COUNT = 6;
    /**
     * updateLeadFlag needs at least this many counted units before it sets leadFlag.
     */
    private static final int MIN_UNITS_FOR_LEAD = 3;
    private static int keyHeldMask;
    public static byte[][] animationTable2;
    private static int walkFrame;
    private static boolean canPaintBack;
    private static boolean leadFlag;
    private static boolean highpanel;
    private static boolean scaleY;
    private static boolean dirtyMenu;
    private static boolean aiAction;
    private static boolean lowpanel = false;

    /**
     * Maps codes 3 to 6 among themselves: 3 to 5, 4 to 3, 5 to 6, 6 to 4. Any other value gives
     * -1.
     */
    private static int mirrorCode(int i) {
        final int code;
        switch (i) {
            case 3:
                code = 5;
                break;
            case 4:
                code = 3;
                break;
            case 5:
                code = 6;
                break;
            case 6:
                code = 4;
                break;
            default:
                code = -1;
                break;
        }
        return code;
    }

    /**
     * False when side sideId owns nothing. Otherwise true when one of its units has a [0][9] equal to
     * column 3 of templateTable row rowIndex.
     */
    private static boolean hasUnitOfType(int sideId, int rowIndex) {
        int[] ownedUnits;

        if ((ownedUnits = listOwnedUnits(sideId)) == null) {
            return false;
        }
        final short wantedType = templateTable[rowIndex][3];

        for (int i3 = 0; i3 < ownedUnits.length; i3++) {
            short[][] unitSprite;
            if ((unitSprite = getSprite(ownedUnits[i3]))[0][9] == wantedType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first row below templateCount whose column 3 equals wantedKind. Only 3 to 6 are searched;
     * other values always give -1.
     */
    private static int findUnitIndex(int wantedKind) {
        for (int index = 0; index < templateCount; index++) {
            switch (wantedKind) {
                case 3:
                    if (templateTable[index][3] == 3) {
                        return index;
                    }
                    break;
                case 4:
                    if (templateTable[index][3] == 4) {
                        return index;
                    }
                    break;
                case 5:
                    if (templateTable[index][3] == 5) {
                        return index;
                    }
                    break;
                case 6:
                    if (templateTable[index][3] == 6) {
                        return index;
                    }
                    break;
            }
        }
        return -1;
    }

    private static boolean hasUnit(int i) {
        short[][] unitSprite;

        if ((unitSprite = getSprite(i)) == null) {
            return false;
        }

        return true;
    }

    /**
     * Moves one cursor step per call along the axis with the larger distance, with ties going
     * vertical. Returns true only once both distances are zero, and then it neither moves nor
     * delays.
     */
    private static boolean moveTowardTarget(int goalX, int goalY) {
        final int cursorStartX = boardCursorX;
        final int cursorStartY = boardCursorY;
        if (Math.abs(goalX - cursorStartX) > Math.abs(goalY - cursorStartY)) {
            if (goalX > cursorStartX) {
                moveCursor(1, 0);
            } else {
                moveCursor(-1, 0);
            }
        } else {
            if (Math.abs(goalY - cursorStartY) <= 0) {
                return true;
            }
            if (goalY > cursorStartY) {
                moveCursor(0, 1);
            } else {
                moveCursor(0, -1);
            }
        }

        if (isScriptedPlay) {
            setDelay(750);
        }
        return false;
    }

    /**
     * Only a first argument of type 3 qualifies. The third divides in integers, so a maximum of
     * 100 gives 33. An owner of -1 reads table slot [2][0].
     */
    private static boolean leavesTargetWeak(int attackerId, int defenderId) {
        short[][] attackerUnit;

        short[][] defenderUnit = getSprite(defenderId);

        if ((attackerUnit = getSprite(attackerId))[0][9] != 3) {
            return false;
        }

        int dealtDamage = computeDamage(attackerUnit, defenderUnit, true);
        int remainingHp = defenderUnit[0][12] - dealtDamage;
        int outcome = -1;
        short defenderType = defenderUnit[0][9];
        short side;
        int defenderRace;
        int defenderLevel;
        if ((side = defenderUnit[0][8]) == -1) {
            defenderRace = 2;
            defenderLevel = 0;
        } else {
            defenderRace = playerStats[side][1];
            defenderLevel = playerStats[side][2];
        }
        // True when the remaining value drops to a third of the table maximum or less
        if (remainingHp <= unitTypeStats[defenderRace][defenderLevel][defenderType][0] / 3) {
            outcome = 1;
        }
        return outcome != -1;
    }

    private static void updateLeadFlag() {
        int enemyIdx = findEntryIndex(1);
        int threatCount = countInRange(0, enemyIdx);
        int threatLead = threatCount - countInRange(1, enemyIdx);

        // This method only ever sets leadFlag, never clears it. Both checks need at least
        // MIN_UNITS_FOR_LEAD counted on side 0 and more on side 0 than on side 1.
        if (threatCount >= MIN_UNITS_FOR_LEAD && threatLead > 0) {
            leadFlag = true;
        }

        // The second check runs only when exactly one side-1 unit has type 0.
        int[] enemyUnits = listFreeUnits(1);
        int unitCount = 0;
        int unitIndex = -1;
        for (int i = 0; enemyUnits != null && i < enemyUnits.length; i++) {
            short[][] unit = getSprite(enemyUnits[i]);
            if (unit[0][9] == 0) {
                unitCount++;
                unitIndex = enemyUnits[i];
            }
        }

        if (unitCount == 1) {
            threatCount = countInRange(0, unitIndex);
            threatLead = threatCount - countInRange(1, unitIndex);
            if (threatCount >= MIN_UNITS_FOR_LEAD && threatLead > 0) {
                leadFlag = true;
            }
        }
    }

    private static void chooseAction() {
        // The lead flag overrides everything. In mode 2, currentMission values 3, 5 and 8 fix the
        // action before any scoring happens.
        if (leadFlag) {
            chosenAction = 5;
            return;
        }
        if (gameMode == 2) {
            boolean actionFixed = false;
            if (currentMission == 3) {
                chosenAction = 0;
                actionFixed = true;
            } else {
                if (currentMission == 5) {
                    chosenAction = 2;
                    actionFixed = true;
                } else {
                    if (currentMission == 8) {
                        chosenAction = 5;
                        actionFixed = true;
                    }
                }
            }
            if (actionFixed) {
                return;
            }
        }

        int sideScore = scoreSide(1);
        int strengthScore = evaluateStrength(1);

        // Both inputs are sorted into five bands. Each map has a shoulder below its first value, a
        // shoulder above its last value, and triangles peaking at their midpoints. The second map
        // is the first scaled by 4. An integer score against the first map always lands on a peak
        // or a shoulder, so exactly one band gets 100.
        int[][] scoreBands = new int[][]{{-1}, {-2, 0}, {-1, 1}, {0, 2}, {1}};
        int[][] strengthBands = new int[][]{{-4}, {-8, 0}, {-4, 4}, {0, 8}, {4}};
        int[][] scoreMembership = interpolateSegments(scoreBands, sideScore);
        int[][] strengthMembership = interpolateSegments(strengthBands, strengthScore);

        // Action per (unit score band, strength band)
        int[][] resultMatrix = new int[][]{{3, 3, 2, 2, 2}, {3, 3, 2, 2, 4}, {5, 5, 1, 1, 1}, {5, 4, 1, 0, 0}, {4, 4, 1, 0, 0}};

        int matrixRows = resultMatrix.length;
        int matrixCols = resultMatrix[0].length;

        int[][] actionSlots = new int[matrixRows * matrixCols * 4][2];
        for (int i7 = 0; i7 < actionSlots.length; i7++) {
            actionSlots[i7][0] = -1;
            actionSlots[i7][1] = -1;
        }
        for (int i7 = 0; i7 < resultMatrix.length; i7++) {
            for (int i8 = 0; i8 < resultMatrix[i7].length; i8++) {
                for (int i9 = 0; i9 < 2; i9++) {
                    for (int i10 = 0; i10 < 2; i10++) {
                        int[][] membershipPair = new int[][]{scoreMembership[i9], strengthMembership[i10]};
                        // Four slots per matrix cell, one per pairing of the two band memberships.
                        // The index is 20*row + 4*col + 2*i9 + i10, which stays within 5*5*4 =
                        // 100, so no two slots collide. Slots that do not match keep action -1,
                        // and findPeak skips them.
                        int slotIndex = matrixCols * 4 * i7 + 4 * i8 + 2 * i9 + i10;

                        actionSlots[slotIndex][1] = findMatchingValue(membershipPair, new int[]{i7, i8});
                        actionSlots[slotIndex][0] = -1;
                        if (actionSlots[slotIndex][1] != -1) {
                            actionSlots[slotIndex][0] = resultMatrix[i7][i8];
                        }
                    }
                }
            }
        }
        // ACTION_COUNT covers actions 0 to 5, which are all the values in resultMatrix.
        int[] peakAction = findPeak(actionSlots, ACTION_COUNT);
        chosenAction = peakAction[0];
    }

    /**
     * Counts valid kind-4 units: each owned by side adds one, and each owned by the other side or
     * unowned (-1) subtracts one. Three owned, one opposing and one unowned give 1.
     */
    private static int scoreSide(int side) {
        int ownedCount = 0;
        int opposingCount = 0;
        int neutralCount = 0;
        int[] kind4Units = findSpritesByType(4);
        for (int n2 = 0; n2 < kind4Units.length; n2++) {
            final short[][] unitSprite;
            if (!isValidType(unitSprite = getSprite(kind4Units[n2]))) {
                continue;
            }
            short unitOwner;
            if ((unitOwner = unitSprite[0][8]) == -1) {
                neutralCount++;
            } else if (unitOwner == side) {
                ownedCount++;
            } else {
                opposingCount++;
            }
        }
        return ownedCount - opposingCount - neutralCount;
    }

    /**
     * Returns this side's [0][13] total minus the opposing total, with two adjustments. A bonus of
     * levelBonus[opposingLevel] applies when the other side has exactly one more unit, and twice that when it
     * has more. Example: 40 against 50, with two extra opposing units and opposingLevel = 1, gives 40 + 20 -
     * 50 = 10.
     */
    private static int evaluateStrength(int side) {
        int activeUnits = 0;
        int ownAttack = 0;
        int opposingAttack = 0;
        int nearLeaderFlag = 0;
        short leaderX = -1;
        short leaderY = -1;
        int n6 = 0;
        int n7 = 0;
        int[] ownUnits;
        if ((ownUnits = listOwnedUnits(side)) != null) {
            for (int i8 = 0; i8 < ownUnits.length; i8++) {
                ownAttack += getSprite(ownUnits[i8])[0][13];
            }
        }
        int leaderId;
        if ((leaderId = findEntryIndex(side)) != -1) {
            final short[][] leaderSprite = getSprite(leaderId);
            leaderX = leaderSprite[1][1];
            leaderY = leaderSprite[1][2];
        }
        int[] opposingUnits;
        if ((opposingUnits = listOwnedUnits(side == 1 ? 0 : 1)) != null) {
            for (int i8 = 0; i8 < opposingUnits.length; i8++) {
                final short[][] opposingSprite = getSprite(opposingUnits[i8]);
                opposingAttack += opposingSprite[0][13];

                // Flag an opposing unit within five cells past the leader on both axes
                if (nearLeaderFlag == 0 && leaderId != -1) {
                    final short opposingX = opposingSprite[1][1];
                    final short opposingY = opposingSprite[1][2];
                    for (int i10 = 1; i10 <= 5 && nearLeaderFlag == 0; i10++) {
                        for (int i11 = 1; i11 <= 5 && nearLeaderFlag == 0; i11++) {
                            if (opposingX == leaderX + i10 && opposingY == leaderY + i11) {
                                nearLeaderFlag = 1;
                            }
                        }
                    }
                }
            }
        }
        // This stat must stay within 0..3 to index levelBonus.
        int opposingLevel = playerStats[side == 1 ? 0 : 1][2];
        int[] levelBonus = new int[]{5, 10, 16, 33};
        int ownCount;
        if (ownUnits == null) {
            ownCount = 0;
        } else {
            ownCount = ownUnits.length;
        }
        int opposingCount;
        if (opposingUnits == null) {
            opposingCount = 0;
        } else {
            opposingCount = opposingUnits.length;
        }
        int adjustedAttack;
        if (opposingCount == ownCount + 1) {
            adjustedAttack = ownAttack + levelBonus[opposingLevel];
        } else if (opposingCount > ownCount + 1) {
            adjustedAttack = ownAttack + 2 * levelBonus[opposingLevel];
        } else {
            adjustedAttack = ownAttack;
        }
        int balance = adjustedAttack - opposingAttack;
        // A flagged opposing unit costs 10. Without a leader it is never flagged.
        if (nearLeaderFlag != 0) {
            balance -= 10;
        }
        return balance;
    }

    // Returns up to two (segment index, membership percent) pairs for the value
    private static int[][] interpolateSegments(final int[][] bandMap, final int value) {
        int interp = -1;
        // Rows that match nothing leave their pair at {-1, -1}. Only the first two matching rows
        // are kept.
        final int[][] result = new int[][]{{interp, interp}, {interp, interp}};
        int pairCount = 0;
        // Single-value rows are open shoulders and count only at the ends: below the first row or
        // above the last. Two-value rows are triangles. For {-8, 0} the peak is -4, and both -6
        // and -2 give 50. A value exactly on a triangle's edge gets nothing from that row.
        for (int bandIndex = 0; bandIndex < bandMap.length; bandIndex++) {
            if (bandMap[bandIndex].length == 1) {
                if (bandIndex == 0 && value < bandMap[bandIndex][0]) {
                    result[pairCount][0] = bandIndex;
                    result[pairCount][1] = 100;

                    ++pairCount;
                    if (pairCount == 2) {
                        return result;
                    }
                } else if (bandIndex == bandMap.length - 1 && value > bandMap[bandIndex][0]) {
                    result[pairCount][0] = bandIndex;
                    result[pairCount][1] = 100;
                    ++pairCount;
                    if (pairCount == 2) {
                        return result;
                    }
                }
            } else {
                final int bandLow = bandMap[bandIndex][0];
                final int bandHigh = bandMap[bandIndex][1];
                final int bandPeak = (bandHigh - bandLow) / 2 + bandLow;
                if (value == bandPeak) {
                    result[pairCount][0] = bandIndex;
                    result[pairCount][1] = 100;
                    ++pairCount;
                    if (pairCount == 2) {
                        return result;
                    }
                } else if (value > bandLow && value < bandPeak) {
                    if (bandPeak != 0) {
                        final int intercept = 100 * bandLow / (bandLow - bandPeak);
                        interp = (100 - intercept) / bandPeak * value + intercept;
                    } else {
                        interp = -100 / bandLow * value + 100;
                    }

                    result[pairCount][0] = bandIndex;
                    result[pairCount][1] = interp;
                    ++pairCount;
                    if (pairCount == 2) {
                        return result;
                    }
                } else if (value > bandPeak && value < bandHigh) {
                    int intercept;
                    int slope;
                    if (bandPeak == 0) {
                        intercept = 100;
                        slope = -100 / bandHigh;
                    } else {
                        intercept = 100 * bandHigh / (bandHigh - bandPeak);
                        slope = (100 - intercept) / bandPeak;
                    }
                    interp = slope * value + intercept;
                    result[pairCount][0] = bandIndex;
                    result[pairCount][1] = interp;
                    ++pairCount;
                    if (pairCount == 2) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fuzzy AND. When both pairs name the wanted (row, column) bands, this returns the smaller of
     * the two memberships, otherwise -1. A pair left at {-1, -1} never matches.
     */
    private static int findMatchingValue(final int[][] bandPairs, final int[] wantedBands) {
        if (bandPairs[0][0] == wantedBands[0] && bandPairs[1][0] == wantedBands[1]) {
            if (bandPairs[0][1] >= bandPairs[1][1]) {
                return bandPairs[1][1];
            }
            return bandPairs[0][1];
        }
        return -1;
    }

    /**
     * Keeps the strongest membership for each action, then picks one action by weighted centre.
     * Each action index must be below n. Returns {action, membership}, or {-1, -1} when nothing
     * matched.
     */
    private static int[] findPeak(final int[][] matrix, final int n) {
        final int[] actionStrength = new int[n];
        for (int i = 0; i < actionStrength.length; i++) {
            actionStrength[i] = -1;
        }
        final int[] result = new int[]{-1, -1};
        for(int i6 = 0; i6 < matrix.length; ++i6) {
            if(matrix[i6][0] != -1) {
                if(actionStrength[matrix[i6][0]] == -1) {
                    actionStrength[matrix[i6][0]] = matrix[i6][1];
                } else if(actionStrength[matrix[i6][0]] < matrix[i6][1]) {
                    actionStrength[matrix[i6][0]] = matrix[i6][1];
                }
            }
        }

        result[0] = weightedCenterIndex(actionStrength);
        if (result[0] != -1) {
            result[1] = actionStrength[result[0]];
        }
        return result;
    }

    // Weighted mean index of the filled entries
    private static int weightedCenterIndex(final int[] array) {
        int weightedSum = 0;
        int totalWeight = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != -1) {
                weightedSum += array[i] * i;
                totalWeight += array[i];
            }
        }
        if (totalWeight == 0) {
            return -1;
        }
        int center;
        if ((center = weightedSum / totalWeight) >= 0 && center < array.length) {
            if (array[center] == -1) {
                // The mean fell on an empty slot: take the closest filled neighbour
                for (int offsetStep = 0; offsetStep < array.length && (center - offsetStep - 1 >= 0 || center + offsetStep + 1 < array.length); offsetStep++) {
                    if (center - offsetStep - 1 >= 0 && array[center - offsetStep - 1] != -1) {
                        if (center + offsetStep + 1 < array.length && array[center - offsetStep - 1] <= array[center + offsetStep + 1]) {
                            return center + offsetStep + 1;
                        }
                        return center - offsetStep - 1;
                    }
                    if (center + offsetStep + 1 < array.length && array[center + offsetStep + 1] != -1) {
                        if (center - offsetStep - 1 >= 0 && array[center + offsetStep + 1] <= array[center - offsetStep - 1]) {
                            return center - offsetStep - 1;
                        }
                        return center + offsetStep + 1;
                    }
                }
                return -1;
            }

            return center;
        }
        return -1;
    }

    /**
     * Returns true only from the first branch; every other path returns false, whether or not a
     * move was applied.
     */
    private static boolean planTurn() {

        int buildRow = -1;
        int[] kind0All = listAvailableItems(0, false);
        int n8 = 0;
        if (kind0All != null) {
            n8 = getUnitStatus(kind0All[0]);
        }
        int[] kind0Ready = listAvailableItems(0, true);
        int[] kind1Ready = listAvailableItems(1, true);
        int[] kind2Ready = listAvailableItems(2, true);
        // n8 can be 3 only when kind0All was non-null, so kind0All[0] is read only then.
        if (n8 == 3 && turnsUntilAffordable(kind0All[0]) <= 2 && !leadFlag) {
            return true;
        }
        if (kind0Ready == null && kind1Ready == null && kind2Ready == null) {
            return false;
        }
        if (n8 == 1 && kind0Ready != null) {
            applyTemplate(activePlayer, kind0Ready[0]);
            return false;
        }

        int side0CommonRow;
        // Candidate order is: side 0's most common type if its unit has status 1; then the first
        // kind-1 unit; then side 1's most common type through findUnitIndex; then the first kind-2
        // unit, if kind0All exists or side 1 already owns that type.
        if (getUnitStatus(side0CommonRow = findUnitOfType(n8 = getMostCommonType(0))) == 1) {
            buildRow = side0CommonRow;
        } else if (kind1Ready != null) {
            buildRow = kind1Ready[0];
        } else {
            int side1CommonRow = findUnitIndex(n8 = getMostCommonType(1));
            if (getUnitStatus(side1CommonRow) == 1) {
                buildRow = side1CommonRow;
            } else if (kind2Ready != null) {
                if (kind0All != null || hasUnitOfType(1, kind2Ready[0])) {
                    buildRow = kind2Ready[0];
                }
            }
        }
        int[] side1Units = listOwnedUnits(1);
        int[] side0Units = listOwnedUnits(0);
        if (buildRow == -1) {
            return false;
        }

        int purchasableCount = countPurchasable(buildRow);
        int n13;
        // When side 0's stat is not above side 1's, this holds back if nothing is purchasable and
        // side 1 owns nothing or fewer units than side 0.
        if (playerStats[0][2] <= (n13 = playerStats[1][2])) {
            if (side0Units != null && side1Units == null && purchasableCount == 0) {
                return false;
            }
            if (side1Units != null && side0Units != null && side1Units.length < side0Units.length && purchasableCount == 0) {
                return false;
            }
        }
        // While the lead flag is set, this holds back until at least recruitLimit units are
        // purchasable.
        if (leadFlag
                && purchasableCount < recruitLimit) {
            return false;
        }
        applyTemplate(activePlayer, buildRow);
        return false;
    }

    private static int chooseMove() {
        int[] side1Moves = listAffordableRecruits(1);
        int[] side0Moves = listAffordableRecruits(0);
        int[] side1Units = listOwnedUnits(1);
        if (side1Moves == null && side0Moves == null) {
            // Side 1 stops issuing moves once it owns 15 units.
            return -1;
        } else if (side1Units != null && side1Units.length == 15) {
            return -1;
        }
        // planToggle flips on every call, so actions 1 to 4 alternate between two plans. Action 1
        // gives 0 then 5, 2 gives -2 then 0, 3 gives -2 then 5, and 4 gives 5 then 0. The first
        // value applies when the flag was set. Actions 0 and 5 pass through unchanged.
        final boolean flagWasSet = planToggle;
        planToggle = !planToggle;
        int command = -1;
        int foundSix = 0;
        int planChoice = chosenAction;
        switch (planChoice) {
            case 1: {
                if (flagWasSet) {
                    planChoice = 0;
                    break;
                }
                planChoice = 5;
                break;
            }
            case 2: {
                if (flagWasSet) {
                    planChoice = -2;
                    break;
                }
                planChoice = 0;
                break;
            }
            case 3: {
                if (flagWasSet) {
                    planChoice = -2;
                    break;
                }
                planChoice = 5;
                break;
            }
            case 4: {
                if (flagWasSet) {
                    planChoice = 5;
                    break;
                }
                planChoice = 0;
                break;
            }
            default:
                break;
        }

        // Plan -2 needs listAllUnits to return something; otherwise it falls back to plan 0.
        if (planChoice == -2) {
            if (listAllUnits() == null) {
                planChoice = 0;
            }
        }
        int bestTarget = 0;
        int nearestUnit = 0;
        if (planChoice == 0) {
            forcedMode = 1;
            bestTarget = pickBestTarget(2);
            nearestUnit = pickNearestUnit(1, bestTarget);
            if (side1Moves != null) {
                for (int i8 = 0; i8 < side1Moves.length; i8++) {
                    // Code 6 wins outright. Next comes the mirror of side 0's most common type,
                    // then the first legal move.
                    if (side1Moves[i8] == 6) {
                        command = side1Moves[i8];
                        foundSix = 1;
                        break;
                    }
                }
                if (foundSix == 0) {
                    int common = getMostCommonType(0);
                    int mirroredType = mirrorCode(common);
                    for (int i12 = 0; i12 < side1Moves.length; i12++) {
                        if (side1Moves[i12] == mirroredType) {
                            command = side1Moves[i12];
                            break;
                        }
                    }
                }
                if (command == -1) {
                    command = side1Moves[0];
                }
            }
        } else if (planChoice == 5) {
            forcedMode = 2;
            bestTarget = pickBestTarget(1);
            nearestUnit = pickNearestUnit(1, bestTarget);
            command = pickDominantType(filterOutOfRange(0, nearestUnit), filterOutOfRange(1, nearestUnit), side1Moves);

            // The fallback takes code 5 as soon as it appears. Otherwise it takes the legal code
            // with the largest third column in unitTypeStats for the active player's stats.
            if (command == -1) {
                int physAttack = -1;
                for (int i14 = 0; i14 < side1Moves.length; i14++) {
                    final int playerLevel = playerStats[activePlayer][2];
                    final int playerRace = playerStats[activePlayer][1];
                    if (side1Moves[i14] == 5) {
                        command = side1Moves[i14];
                        break;
                    }
                    if (i14 == 0 || unitTypeStats[playerRace][playerLevel][side1Moves[i14]][2] > physAttack) {
                        physAttack = unitTypeStats[playerRace][playerLevel][side1Moves[i14]][2];
                        command = side1Moves[i14];
                    }
                }
            }
        } else {
            // Any other plan, including chosenAction -1, issues nothing.
            if (planChoice != -2) {
                return -1;
            }
            forcedMode = 3;
            bestTarget = pickBestTarget(0);
            nearestUnit = pickNearestUnit(1, bestTarget);

            if (side0Moves != null) {
                command = side0Moves[0];
            }
        }

        if (command == -1 || nearestUnit == -1) {
            forcedTarget = -1;
            forcedMode = -1;
            return -1;
        }
        // forcedTarget is set before the result is checked, and both forced fields reset to -1 on
        // failure.
        final int moveResult = recruitUnit(command, nearestUnit, bestTarget);
        forcedTarget = bestTarget;
        if (moveResult == -1) {
            forcedTarget = -1;
            forcedMode = -1;
        }
        return moveResult;
    }

    private static void assignActions() {
        int[] ownedUnits;
        if ((ownedUnits = listOwnedUnits(1)) == null) {
            return;
        }
        for (int i = 0; i < ownedUnits.length; i++) {
            setUnitGroup(ownedUnits[i], MOVE_PLAN);
        }
        final byte[] groupOrder = permutations[chosenAction];
        int n = ownedUnits.length;
        final byte rangedShare = actionWeights[chosenAction][0];
        final byte meleeShare = actionWeights[chosenAction][1];
        final byte endShare = actionWeights[chosenAction][2];
        // Shares truncate: 7 units under action 0 give 4, 0 and 2, so one unit stays in group 0.
        int rangedQuota = n * rangedShare / 100;
        int meleeQuota = n * meleeShare / 100;
        int endQuota = n * endShare / 100;

        boolean assigning = true;
        int orderIndex = 0;
        int ungroupedCount = 0;
        // After the reset every unit is in group 0, so this returns early only for an empty list.
        for (int i6 = 0; i6 < ownedUnits.length; i6++) {
            if (getUnitGroup(ownedUnits[i6]) == MOVE_PLAN) {
                ++ungroupedCount;
            }
        }
        if (ungroupedCount == 0) {
            return;
        }
        while (assigning) {
            switch (groupOrder[orderIndex]) {
                case 1: {
                    if (rangedQuota > 0) {
                        int pickedUnit;
                        if ((pickedUnit = pickUnitFromList(1, ownedUnits)) != -1) {
                            setUnitGroup(pickedUnit, RANGED_PLAN);
                        }
                        // The quota drops even when no unit was picked, so the loop still ends.
                        --rangedQuota;
                        --ungroupedCount;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (meleeQuota > 0) {
                        int pickedUnit;
                        if ((pickedUnit = pickUnitFromList(2, ownedUnits)) != -1) {
                            setUnitGroup(pickedUnit, MELEE_PLAN);
                        }
                        --meleeQuota;
                        --ungroupedCount;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (endQuota > 0) {
                        int pickedUnit;
                        if ((pickedUnit = pickUnitFromList(3, ownedUnits)) != -1) {
                            setUnitGroup(pickedUnit, END_PLAN);
                        }
                        --endQuota;
                        --ungroupedCount;
                        break;
                    }
                    break;
                }
            }
            if (++orderIndex >= groupOrder.length) {
                orderIndex = 0;
            }
            // A zero quota only skips its turn in the cycle. The loop stops when all quotas are
            // spent or no group-0 units remain.
            if (ungroupedCount <= 0 || (rangedQuota <= 0 && endQuota <= 0 && meleeQuota <= 0)) {
                assigning = false;
            }
        }
    }

    /**
     * Passes n's position in side 1's list to planMove, and does nothing when side 1 does not own
     * n. The list is read without a null check.
     */
    private static void planOwnedUnit(final int n, final boolean useFastDelay) {
        final int[] sideOneUnits = listOwnedUnits(1);
        for (int listPosition = 0; listPosition < sideOneUnits.length; listPosition++) {
            if (sideOneUnits[listPosition] == n) {
                planMove(n, listPosition, useFastDelay);
                return;
            }
        }
    }

	private static int[][] actionCodes = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101},
			{8, 104}, {9, 105}};
	private static int[][] actionKeys = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
	private static byte[][] patternTable = {{3, 0, 0, 0}, {1, 2, 0, 0}, {1, 3, 2, 0}, {0, 0, 3, 3}};
	private static int loopCounter;
	private static byte renderState = 0;
	private static int animCounter;
	private static int loopMax;
	private static boolean isRunning;
	private static int bulletStep;
	private static int cursorNextMove;
	private static int cameraTargetX;
	private static int cameraLockTimer;
	private static boolean isDead = false;
	private static boolean cameraLocked;
	private static int[] workList;
	/**
	 * -2 means no aiUnitOrder is being walked. -1 means a walk is about to start at aiUnitOrder[0].
	 */
	private static int unitOrderIndex = -2;

	private static final int STAGE_CHOOSE_MOVES = 5;
	private static final int STAGE_IDLE = 7;
	private static boolean endTurnEarly = false;
	private static int lessonCellIndex = -1;
	private static int animDelay;

	private static final int MOVE_PLAN = 0;
	private static final int RANGED_PLAN = 1;
	private static final int MELEE_PLAN = 2;
	private static final int END_PLAN = 3;

	/**
	 * Chooses one sequence for the unit from its group's plan. forcedMode and forcedTarget are
	 * one-shot overrides: each is reset to -1 as soon as it is read. The RANGED, MELEE and END
	 * plans fall back by moving the unit into MOVE_PLAN for good and recursing. MOVE_PLAN never
	 * recurses, so the recursion is at most one level deep.
	 */
	private static void planMove(int unitIndex, int planId, boolean fastDelay) {
		int planMode = getUnitGroup(unitIndex);
		if (forcedMode != -1) {
			planMode = forcedMode;
			forcedMode = -1;
		}

		switch (planMode) {
			case MOVE_PLAN: {
					int[] nearGroupThree = filterUnits(unitIndex, 3);
					int[] nearGroupTwo = filterUnits(unitIndex, 2);
					int sideZeroEntry = findEntryIndex(0);

					// MOVE_PLAN checks in a fixed order: the group-2 candidate that is entry 0,
					// the best group-3 candidate, any group-2 candidate, plain units for a special
					// unit, then the undo/scriptUnitMoved fallback. After those come entries chosen by
					// chosenAction, and last the nearest unit.
					if (nearGroupTwo != null && sideZeroEntry != -1) {
						for (int k = 0; k < nearGroupTwo.length; k++) {
							if (nearGroupTwo[k] == sideZeroEntry) {
								queueSequence(unitIndex, 0, sideZeroEntry, fastDelay);
								return;
							}
						}
					}

					if (nearGroupThree != null) {
						int targetUnit = nearGroupThree[0];
						int bestPriority = -1;
						for (int k = 0; k < nearGroupThree.length; k++) {
							int priority;
							if ((priority = estimateDamage(unitIndex, nearGroupThree[k])) > bestPriority) {
								bestPriority = priority;
								targetUnit = nearGroupThree[k];
							}
						}
						queueSequence(unitIndex, 0, targetUnit, fastDelay);
						return;
					}
					if (nearGroupTwo != null) {
						queueSequence(unitIndex, 0, nearGroupTwo[0], fastDelay);
						return;
					}

					int[] nearGroupZero;
					if ((nearGroupZero = filterUnits(unitIndex, 0)) != null && isSpecialUnit(unitIndex)) {
						queueSequence(unitIndex, 2, nearGroupZero[0], fastDelay);
						return;
					}

					if (canUndo || scriptUnitMoved) {
						queueSequence(unitIndex, 4, -1, fastDelay);
						return;
					}

					if (chosenAction == 0 || chosenAction == 1) {
						if (sideZeroEntry != -1) {
							queueSequence(unitIndex, 3, sideZeroEntry, fastDelay);
						}
						return;
					}
					if (chosenAction == 5 || chosenAction == 4) {
						int sideOneEntry;
						if ((sideOneEntry = findEntryIndex(1)) != -1) {
							queueSequence(unitIndex, 3, sideOneEntry, fastDelay);
						}
						return;
					}

					int[] moveList;
					int[] targetPool = null;
					if ((moveList = listAllUnits()) != null) {
						targetPool = new int[moveList.length];
						System.arraycopy(moveList, 0, targetPool, 0, moveList.length);
					} else if (chosenAction == 3 && (moveList = listFreeUnits(1)) != null) {
						targetPool = new int[moveList.length];
						System.arraycopy(moveList, 0, targetPool, 0, moveList.length);
					} else if (chosenAction == 2 && (moveList = listFreeUnits(0)) != null) {
						targetPool = new int[moveList.length];
						System.arraycopy(moveList, 0, targetPool, 0, moveList.length);
					}

					if (targetPool == null) {
						return;
					}

					int targetUnit = -1;
					int bestDist = -1;
					for (int k = 0; k < targetPool.length; k++) {
						int dist = getDistance(targetPool[k], unitIndex);
						if (bestDist == -1 || dist < bestDist) {
							targetUnit = targetPool[k];
							bestDist = dist;
						}
					}
					queueSequence(unitIndex, 3, targetUnit, fastDelay);
					return;
				}
			case RANGED_PLAN: {
					int urgent;
					if ((urgent = findPriorityTarget(unitIndex)) != -1) {
						queueSequence(unitIndex, 2, urgent, fastDelay);
						return;
					}

					int[] bestGroupThree = findBestUnit(planId, 3, -1);
					int[] bestGroupTwo = findBestUnit(planId, 2, -1);
					int targetUnit;
					int targetGroup;

					// findBestUnit results are read as score at index 0 and unit at index 1. On a
					// tie in score, the group-3 candidate is preferred.
					if (bestGroupThree != null && (bestGroupTwo == null || bestGroupThree[0] >= bestGroupTwo[0])) {
						targetUnit = bestGroupThree[1];
						targetGroup = 3;
					} else if (bestGroupTwo != null) {
						targetUnit = bestGroupTwo[1];
						targetGroup = 2;
					} else {
						setUnitGroup(unitIndex, MOVE_PLAN);
						planMove(unitIndex, planId, fastDelay);
						return;
					}

					if (forcedTarget != -1) {
						targetUnit = forcedTarget;
						targetGroup = 2;
						forcedTarget = -1;
					}

					// The action stays 3 unless the target is among the unit's filtered
					// candidates, in which case it becomes action 0.
					int[] nearTargetGroup = filterUnits(unitIndex, targetGroup);
					int bestAction = 3;

					if (nearTargetGroup != null) {
						for (int k2 = 0; k2 < nearTargetGroup.length; k2++) {
							if (nearTargetGroup[k2] == targetUnit) {
								bestAction = 0;
								break;
							}
						}
					}

					queueSequence(unitIndex, bestAction, targetUnit, fastDelay);
					return;
				}
			case MELEE_PLAN: {
					int urgent;
					if ((urgent = findPriorityTarget(unitIndex)) != -1) {
						queueSequence(unitIndex, 2, urgent, fastDelay);
						return;
					}

					int[] bestGroupOne;
					if ((bestGroupOne = findBestUnit(planId, 1, -1)) != null) {
						int targetUnit = bestGroupOne[1];
						if (forcedTarget != -1) {
							targetUnit = forcedTarget;
							forcedTarget = -1;
						}

						int bestAction = 3;

						if (isInRange(targetUnit, unitIndex)) {
							int[] bestNearTarget;
							if ((bestNearTarget = findBestUnit(planId, 3, targetUnit)) != null) {
								targetUnit = bestNearTarget[1];
								int[] nearGroupThree;
								if ((nearGroupThree = filterUnits(unitIndex, 3)) != null) {
									for (int k3 = 0; k3 < nearGroupThree.length; k3++) {
										if (nearGroupThree[k3] == targetUnit) {
											bestAction = 0;
											break;
										}
									}
								}
							} else {
								targetUnit = -1;
								bestAction = 4;
							}
						}

						queueSequence(unitIndex, bestAction, targetUnit, fastDelay);
						return;
					}
					setUnitGroup(unitIndex, MOVE_PLAN);
					planMove(unitIndex, planId, fastDelay);
					return;
				}
			case END_PLAN: {
					int[] bestInGroup;
					int targetUnit;
					int targetGroup;
					if ((bestInGroup = findBestUnit(planId, 0, -1)) != null) {
						targetUnit = bestInGroup[1];
						targetGroup = 0;
					} else if ((bestInGroup = findBestUnit(planId, 2, -1)) != null) {
						targetUnit = bestInGroup[1];
						targetGroup = 2;
					} else {
						setUnitGroup(unitIndex, MOVE_PLAN);
						planMove(unitIndex, planId, fastDelay);
						return;
					}

					if (forcedTarget != -1) {
						targetUnit = forcedTarget;
						targetGroup = 0;
						forcedTarget = -1;
					}

					int[] nearTargetGroup = filterUnits(unitIndex, targetGroup);
					int bestAction = 3;

					if (nearTargetGroup != null) {
						for (int k4 = 0; k4 < nearTargetGroup.length; k4++) {
							if (nearTargetGroup[k4] == targetUnit) {
								// An in-list group-2 target that fails leavesTargetWeak gives action 0.
								// Otherwise a special unit gets action 2, and any other unit keeps
								// action 3.
								if (targetGroup == 2 && !leavesTargetWeak(unitIndex, targetUnit)) {
									bestAction = 0;
									break;
								}

								if (isSpecialUnit(unitIndex)) {
									bestAction = 2;
								}
								break;
							}
						}
					}

					queueSequence(unitIndex, bestAction, targetUnit, fastDelay);
					return;
				}
			default:
				break;
		}
	}

	/**
	 * Setting aiStage to 1 starts the turn pipeline that runStateStep advances.
	 */
	private static void startPlanning() {
		updateLeadFlag();

		aiStage = 1;
		planToggle = true;
		animatingMove = false;
		leadFlag = false;
	}

	private static void stopAutoPlay() {
		resetWheel();
		if (activeScript != null) {
			// Placing the index on the last opcode makes runScript execute that opcode once. The
			// end-of-sequence cleanup only runs on a later call.
			scriptIndex = activeScript.length - 1;
			runScript();
		}
		aiStage = STAGE_IDLE;
		aiUnitOrder = null;
		animatingMove = false;
	}

	/**
	 * Returns the side's units sorted by distance from entry 0 (actions 0–2) or entry 1 (actions
	 * 3–5), or unsorted otherwise. Returns null when the side owns none.
	 */
	private static int[] sortUnitsByEntryDistance(int side) {
		int[] all;
		if ((all = listOwnedUnits(side)) == null) {
			return null;
		}

		switch (chosenAction) {
			case 0:
			case 1:
			case 2:
				return sortByDistance(all, findEntryIndex(0), true);

			case 3:
			case 4:
			case 5:
				return sortByDistance(all, findEntryIndex(1), true);

			default:
				return all;
		}
	}

	/**
	 * Priority order: a running sequence first, then walking the aiUnitOrder, then the next pipeline
	 * stage. A value of STAGE_IDLE (7) means idle.
	 */
	private static void updateComputerTurn() {
		leftSoftKeyEnabled = false;
		rightSoftKeyEnabled = false;

		if (scriptRunning) {
			runScript();
		} else if (unitOrderIndex != -2) {
			// unitOrderIndex starts at -1. For an aiUnitOrder of length 3, three calls select
			// aiUnitOrder[0], aiUnitOrder[1] and aiUnitOrder[2]. The fourth call clears aiUnitOrder and
			// moves to stage 5.
			if (aiUnitOrder != null && aiUnitOrder.length > unitOrderIndex + 1) {
				unitOrderIndex++;
				planOwnedUnit(aiUnitOrder[unitOrderIndex], false);
			} else {
				unitOrderIndex = -2;
				aiUnitOrder = null;
				aiStage = STAGE_CHOOSE_MOVES;
			}
		} else if (aiStage != STAGE_IDLE) {
			runStateStep();
		}
	}

	/**
	 * aiStage holds the pipeline stage here, not a speed. Stages 1→2→3→4 run once each. Stage
	 * 4 builds the path, and updateComputerTurn then walks it. Stage 5 repeats until chooseMove returns
	 * -1 or endTurnEarly is set. Stage 6 shows the panel and goes idle.
	 */
	private static void runStateStep() {
		switch (aiStage) {
			case 1:
				chooseAction();
				aiStage = 2;
				return;

			case 2:
				endTurnEarly = planTurn();
				aiStage = 3;
				return;

			case 3:
				assignActions();
				aiStage = 4;
				return;

			case 4: {
					unitOrderIndex = -1;
					int[] mine;

					// When sortUnitsByEntryDistance returns null, the path stays null, so the next updateComputerTurn
					// skips straight to stage 5.
					if ((mine = sortUnitsByEntryDistance(1)) != null) {
						aiUnitOrder = null;
						aiUnitOrder = new int[mine.length];
						System.arraycopy(mine, 0, aiUnitOrder, 0, mine.length);
					}
					return;
				}

			case STAGE_CHOOSE_MOVES: {
					if (endTurnEarly) {
						endTurnEarly = false;
						aiStage = 6;
						return;
					}

					int next;
					if ((next = chooseMove()) != -1) {
						planOwnedUnit(next, true);
					} else {
						aiStage = 6;
					}
					return;
				}

			case 6:
				aiStage = STAGE_IDLE;
				endTurn();
				return;

			default:
				aiStage = STAGE_IDLE;
				return;
		}
	}

	/**
	 * The fast variant starts at index 4, skipping the opening 6,0,1,0 cursor-to-unit steps, and
	 * adds a 900 delay. Otherwise the sequence starts at index 0.
	 */
	private static void queueSequence(int unit, int action, int targetId, boolean fastDelay) {
		scriptRunning = true;

		if (fastDelay) {
			scriptIndex = 4;
			setDelay(900);
		} else {
			scriptIndex = 0;
		}

		// Actions 0–2 need a target. With -1, only scriptRunning and scriptIndex are set here.
		if (targetId == -1 && (action == 0 || action == 2 || action == 1)) {
			return;
		}

		scriptUnit = unit;
		scriptTarget = targetId;

		switch (action) {
			case 0:
				// activeScript refers to the shared constant array itself, so runScript must only
				// read it.
				activeScript = new byte[attackScript.length];
				activeScript = attackScript;
				return;

			case 1:
			case 3:
				activeScript = new byte[moveScript.length];
				activeScript = moveScript;
				return;

			case 2:
				activeScript = new byte[captureScript.length];
				activeScript = captureScript;
				return;

			case 4:
				activeScript = new byte[doneScript.length];
				activeScript = doneScript;
				return;

			// Action 5 keeps whatever sequence is already active. When none is active it clears
			// the pending state.
			case 5:
				if (activeScript == null) {
					scriptRunning = false;
					scriptUnit = -1;
					scriptTarget = -1;
					return;
				}
				break;

			default:
				lessonCellIndex = -1;
				lessonCells = null;
				lessonPanelIndex = -1;
				lessonPanelIds = null;
				activeScript = null;
				scriptIndex = -1;
				scriptUnit = -1;
				scriptTarget = -1;
				scriptRunning = false;
				break;
		}
	}

	/**
	 * Returns false when the unit already stands on the cell it would move to. runScript then
	 * skips the movement part of the sequence.
	 */
	private static boolean needsRepath() {
		if (scriptMoveCells != null) {
			if (scriptMoveCells[0][0] == getUnitX(scriptUnit) && scriptMoveCells[0][1] == getUnitY(scriptUnit)) {
				return false;
			}
			return true;
		} else {
			// Called while scriptIndex is on opcode 4. The movement opcode sits four slots later,
			// for example index 8 when starting from 4. For doneScript, 4 + 4 equals its length,
			// so the result is true.
			int moveOpcodeIndex = scriptIndex + 4;
			if (moveOpcodeIndex >= activeScript.length) {
				return true;
			}

			switch (activeScript[moveOpcodeIndex]) {
				case 8:
					int[] step;

					if ((step = findNearestCell(scriptUnit, scriptTarget)) != null) {
						scriptMoveCells = new int[1][2];
						scriptMoveCells[0][0] = step[0];
						scriptMoveCells[0][1] = step[1];

						if (step[0] == getUnitX(scriptUnit) && step[1] == getUnitY(scriptUnit)) {
							return false;
						}
					}
					return true;

				case 9:
				case 10: {
						int[][] commonCells = null;
						// The cells found are cached in scriptMoveCells, so opcodes 8–10 reuse them
						// instead of searching again.
						if ((commonCells = findCommonCells(scriptUnit, scriptTarget)) != null && commonCells[0] != null) {
							scriptMoveCells = new int[commonCells.length][2];
							for (int k = 0; k < commonCells.length; k++) {
								scriptMoveCells[k][0] = commonCells[k][0];
								scriptMoveCells[k][1] = commonCells[k][1];
							}

							if (isInList(scriptUnit, commonCells)) {
								return false;
							}
						}
						return true;
					}

				default:
					return true;
			}
		}
	}

	// Executes one opcode of the active sequence per call and resets all sequence state when it runs out.
	private static void runScript() {
		// Runs once scriptIndex has passed the last opcode, for example index 20 for attackScript.
		if (activeScript.length < scriptIndex + 1) {

			if (gameMode == 2 || gameMode == 0) {
				boolean hasTarget = hasUnit(scriptTarget);
				if (movePending) {
					updateUnitSlot(scriptUnit, false);
				}
				if (downHeld && !hasTarget) {
					updateUnitSlot(scriptTarget, false);
				}
				if (movePending || downHeld && !hasTarget) {
					rescoreAllSlots();
				}
			}

			scriptUnit = -1;
			downHeld = false;
			actionPending = false;
			movePending = false;

			lessonCellIndex = -1;
			lessonCells = null;
			lessonPanelIndex = -1;
			lessonPanelIds = null;
			activeScript = null;
			scriptIndex = -1;
			scriptTarget = -1;
			scriptRunning = false;

			scriptMoveCells = null;
			scriptUnitMoved = false;

			forcedMode = -1;
			forcedTarget = -1;
			animatingMove = false;

			return;
		}

		switch (activeScript[scriptIndex]) {
			case 0:
				// This is the 0 that directly follows the opening 6,0,1 steps, at index 3. It gets
				// the longer 900 delay. Other 0 steps only get 750, and only when isScriptedPlay is
				// set.
				if (scriptIndex >= 3 && activeScript[scriptIndex - 1] == 1 && activeScript[scriptIndex - 3] == 6) {
					setDelay(900);
				} else if (isScriptedPlay) {
					setDelay(750);
				}

				scriptIndex++;
				return;

			case 1:
				selectAtCursor();
				scriptIndex++;
				return;

			case 2:
				wheelSelection = 1;
				scriptIndex++;
				actionPending = true;
				return;

			case 3:
				wheelSelection = 2;
				scriptIndex++;
				actionPending = true;
				return;

			case 4:
				if (!needsRepath()) {
					scriptUnitMoved = true;
					// Skips the move steps. From index 4 this lands on index 12, which is the
					// action opcode 2 in A, 3 in B, or 17 in C.
					scriptIndex += 8;
					return;
				}

				wheelSelection = 0;
				scriptIndex++;
				movePending = true;
				return;

			case 5:
				wheelSelection = 3;
				scriptIndex++;
				return;

			case 6:
				if (scriptUnit != -1) {
					if (animatingMove) {
						// While animatingMove is set, the index only advances once
						// moveTowardTarget reports arrival. Otherwise the cursor jumps in a single
						// call.
						if (moveTowardTarget(getUnitX(scriptUnit), getUnitY(scriptUnit))) {
							scriptIndex++;
						}
					} else {
						setCursorPosition(getUnitX(scriptUnit), getUnitY(scriptUnit));
						scriptIndex++;
					}
				} else {
					scriptIndex = activeScript.length;
				}
				return;

			case 7:
				if (scriptTarget != -1) {
					if (animatingMove) {
						if (moveTowardTarget(getUnitX(scriptTarget), getUnitY(scriptTarget))) {
							scriptIndex++;
						}
					} else {
						setCursorPosition(getUnitX(scriptTarget), getUnitY(scriptTarget));
						scriptIndex++;
					}
				} else {
					// Without a target the sequence ends at once. A pending action (actionPending) is
					// confirmed twice before the flag is dropped.
					scriptIndex = activeScript.length;
					if (actionPending) {
						menuBack();
						menuBack();
						actionPending = false;
					}
					downHeld = false;
				}
				return;

			case 8:
				if (scriptMoveCells != null) {
					if (animatingMove) {
						if (moveTowardTarget(scriptMoveCells[0][0], scriptMoveCells[0][1])) {
							scriptIndex++;
							scriptMoveCells = null;
						}
					} else {
						setCursorPosition(scriptMoveCells[0][0], scriptMoveCells[0][1]);
						scriptIndex++;
						scriptMoveCells = null;
					}
				} else {
					int[] target;
					if ((target = findNearestCell(scriptUnit, scriptTarget)) != null) {
						if (animatingMove) {
							if (moveTowardTarget(target[0], target[1])) {
								scriptIndex++;
							}
						} else {
							setCursorPosition(target[0], target[1]);
							scriptIndex++;
						}
					} else {
						scriptIndex = activeScript.length;

						if (movePending) {
							menuBack();
							menuBack();
							movePending = false;
						}
					}
				}
				return;

			case 9:
				// Falls through to case 10 on purpose. Opcode 9 differs only in setting downHeld
				// first.
				downHeld = true;

			case 10:
				if (scriptMoveCells != null) {
					if (!animatingMove) {
						setCursorPosition(scriptMoveCells[0][0], scriptMoveCells[0][1]);
						scriptIndex++;
						scriptMoveCells = null;
					} else if (moveTowardTarget(scriptMoveCells[0][0], scriptMoveCells[0][1])) {
						scriptIndex++;
						scriptMoveCells = null;
					}
				} else {
					int[][] reachableCells;
					if ((reachableCells = findCommonCells(scriptUnit, scriptTarget)) != null && reachableCells[0] != null) {
						if (!animatingMove) {
							setCursorPosition(reachableCells[0][0], reachableCells[0][1]);
							scriptIndex++;
						} else if (moveTowardTarget(reachableCells[0][0], reachableCells[0][1])) {
							scriptIndex++;
						}
					} else {
						// No reachable cell ends the sequence. Waiting and held flags are
						// confirmed or cleared so the cleanup branch sees a consistent state.
						scriptIndex = activeScript.length;

						if (movePending) {
							menuBack();
							menuBack();
							movePending = false;
						}
						downHeld = false;
						actionPending = false;
					}
				}
				return;

			case 11:
				if (lessonPanelIndex != -1 && lessonPanelIds != null && lessonPanelIndex < lessonPanelIds.length) {
					openPanel(lessonPanelIds[lessonPanelIndex]);
					lessonPanelIndex++;
				}
				scriptIndex++;
				return;

			case 13:
				if (lessonCellIndex != -1 && lessonCells != null && lessonCellIndex < lessonCells.length) {
					int x = lessonCells[lessonCellIndex][0];
					int y = lessonCells[lessonCellIndex][1];

					setCursorPosition(x, y);
					scrollToTile(x, y, 800L);
					lessonCellIndex++;
				}

				scriptIndex++;
				return;

			case 14:
				menuBack();
				scriptIndex++;
				return;

			case 15:
				applyMenuDirection(1, 0);
				scriptIndex++;
				return;

			case 16:
				confirmCommand(menuItems[menuItemIndex]);
				scriptIndex++;
				return;

			case 17:
				// The sequence is cleared without the cleanup branch. scriptRunning stays true, and the
				// unit is selected again as a MOVE_PLAN unit.
				setUnitGroup(scriptUnit, MOVE_PLAN);
				activeScript = null;
				scriptIndex = -1;
				scriptUnitMoved = true;

				planOwnedUnit(scriptUnit, true);
				return;

			default:
				break;
		}
	}

	private static final int ACTION_UP = 0;
	private static final int ACTION_DOWN = 1;
	private static final int ACTION_LEFT = 2;
	private static final int ACTION_RIGHT = 3;
	private static final int ACTION_TOGGLE = 4;
	private static final int ACTION_END_TURN = 5;
	private static final int ACTION_SELECT = 6;

	private static void processCommands() {
		// The previous value is captured before cyclingUnits is cleared, so command 9 can tell whether
		// the prior batch already fired.
		boolean prevFired = cyclingUnits;

		if (commandCount != 0) {
			cyclingUnits = false;
		}

		for (int i = 0; i < commandCount; i++) {
			switch (actionQueue[i]) {
				case ACTION_UP:
					tryMove(0, -1);
					break;
				case ACTION_DOWN:
					tryMove(0, 1);
					break;
				case ACTION_LEFT:
					tryMove(-1, 0);
					break;
				case ACTION_RIGHT:
					tryMove(1, 0);
					break;
				case ACTION_TOGGLE:
					showUnitStrength = !showUnitStrength;
					refreshAllSprites();
					break;
				case ACTION_END_TURN:
					if (cursorMode == 0) {
						resetWheel();
						endTurn();
						// Zeroing commandCount also stops this loop, so later commands in the
						// batch are dropped.
						commandCount = 0;
					}
					break;
				case ACTION_SELECT:
					selectAtCursor();
					commandCount = 0;
					break;
				case 7:
					handleBackAction();
					commandCount = 0;
					break;
				case 8:
					if (cursorMode == 0) {
						selectNextUnit(activePlayer);
					}
					break;
				case 9:
					if (cursorMode == 0) {
						selectNextFreeUnit(prevFired, false);
						cyclingUnits = true;
					}
					break;
				default:
					break;
			}
		}

		commandCount = 0;
	}

	/**
	 * Modes 0 and 2–5 move the cursor by (x, y). Mode 1 turns the wheel instead: up or left gives
	 * -1, and down or right gives +1.
	 */
	private static void tryMove(int x, int y) {
		switch (cursorMode) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5: {
					moveCursor(x, y);
					updateCursorTileInfo();

					// cursorSprite[0] holds the column at index 1 and the row at index 2, matching
					// tileGrid[row][col].
					short c = cursorSprite[0][1];
					short r = cursorSprite[0][2];
					// Isometric projection: each column step moves 21 right and 11 down, each row
					// step moves 21 left and 11 down, and each height level lifts the point by 6.
					// For example, c=2, r=1 at height 0 gives mapOffsetX+21, mapOffsetY+33.
					int px = mapOffsetX + 21 * c - 21 * r;
					int py = mapOffsetY + 11 * r + 11 * c - tileGrid[r][c][0] * 6;
					int needsScroll = 0;

					if (px < 17) {
						needsScroll = 1;
					}
					if (px > 142) {
						needsScroll = 1;
					}
					if (py < 20) {
						needsScroll = 1;
					}
					// 166 lies as far below the view's centre row (93) as 20 lies above it, and keeps
					// the 22-pixel tile above the bar at 188.
					if (py > 166) {
						needsScroll = 1;
					}
					if ((cursorSprite[0][11] & 1) == 0) {
						needsScroll = 1;
					}

					// Points outside the checked bounds, or an actor whose bit 0 of field 11 is
					// clear, scroll the view over 800 ms to centre the cursor's tile.
					if (needsScroll != 0) {
						scrollToTile(boardCursorX, boardCursorY, 800L);
						return;
					}
					return;
				}

			case 1:
				if (x < 0 || y < 0) {
					rotateWheel(-1);
					return;
				}

				rotateWheel(1);
				return;

			default:
				break;
		}
	}


    private static int[][] numberKeyMap = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101},
            {8, 104}, {9, 105}};
    private static int[][] actionKeyMap = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
    private static int[] layerOffsets;
    private static short[][] spriteIndex;
    private static int messageId;
    private static short selectedTile;
    private static int timerValue;
    private static int turnLimit;
    private static int unitCount;
    private static int zoomLevel = 0;
    private static final byte[] levelSteps2 = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int commandLimit = 7;
    private static int statusValue;

    /**
     * Applies the select action at the cursor for the current cursorMode. tileGrid is indexed
     * [row][column]; slot 5 holds the sprite id on a tile, 0 meaning empty, and bit 8 of slot 3
     * marks the tiles that modes 2 to 5 accept. The camera is recentred unless a case returns
     * early.
     */
    private static void selectAtCursor() {
        switch (cursorMode) {
            case 0: {
                int column = boardCursorX;
                int row = boardCursorY;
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
                    selectedX = column;
                    selectedY = row;
                    openBuildingMenu(unit);
                    return;
                }
                selectedX = column;
                selectedY = row;
                initWheel(unit);
                cursorMode = 1;
                scrollToTile(column, row, 800L);
                break;
            }

            case 1: {
                int action = wheelSelection;
                short unit[][] = getUnitAtCursor();
                // Actions 4 and 5 return before the shared resetWheel below, so neither recentres
                // the camera, and action 4 leaves the wheel as it is.
                switch (action) {
                    case 0:
                        startMoveSelection(unit);
                        break;
                    case 1:
                        startAttackSelection(unit);
                        break;
                    case 2:
                        startCaptureSelection(unit);
                        break;
                    case 3:
                        finishUnitTurn(unit);
                        cursorMode = 0;
                        break;
                    case 4:
                        handleBackAction();
                        return;
                    case 5:
                        finishUnitTurn(unit);
                        endTurn();
                        resetWheel();
                        return;
                    default:
                        break;
                }
                resetWheel();
                break;
            }

            case 2: {
                int column = boardCursorX;
                int row = boardCursorY;
                // Picking the unit's own tile does nothing; a move needs a different, marked tile.
                if ((selectedX != column || row != selectedY) && (tileGrid[row][column][3] & 8) != 0) {
                    short unit[][] = getSprite(tileGrid[selectedY][selectedX][5]);
                    selectedUnits = unit;
                    attackingUnit = null;
                    buildPath(selectedX, selectedY, column, row, unit);
                    clearAllHighlights();
                    changeMode(0);
                    canUndo = true;
                    // The start tile and moveStartDirection are saved before selectedX and selectedY move, so
                    // handleBackAction can put the unit back while canUndo is set.
                    moveStartX = selectedX;
                    moveStartY = selectedY;
                    moveStartDirection = unit[1][8];
                    // The delay grows with path length and unit[0][3]. A path of 4 with unit[0][3]
                    // = 5 gives 4 * 50 = 200.
                    scrollToTile(column, row, (long) (getPathLength(unit) * (unit[0][3] * 10)));
                    selectedX = column;
                    selectedY = row;
                    backDisabled = false;
                    initWheel(unit);
                    cursorMode = 1;
                }
                break;
            }

            case 3: {
                int column = boardCursorX;
                int row = boardCursorY;
                // Only an occupied marked tile holding a unit of another owner is taken. Own units
                // and empty tiles are ignored, and the mode stays 3.
                if ((tileGrid[row][column][3] & 8) != 0) {
                    if (tileGrid[row][column][5] == 0) {
                        return;
                    }
                    short target[][] = getSprite(tileGrid[row][column][5]);
                    if (!isOwnedByPlayer(target)) {
                        short unit[][] = getSprite(tileGrid[selectedY][selectedX][5]);
                        clearAllHighlights();
                        startAttack(unit, target);
                        finishUnitTurn(unit);
                        cursorMode = 0;
                    }
                }
                break;
            }

            case 4: {
                int column = boardCursorX;
                int row = boardCursorY;
                if ((tileGrid[row][column][3] & 8) != 0) {
                    if (tileGrid[row][column][5] == 0) {
                        return;
                    }
                    short target[][] = getSprite(tileGrid[row][column][5]);
                    // Same as mode 3, but the target must also be of type 0, 1 or 2.
                    if (!isOwnedByPlayer(target) && isValidType(target)) {
                        short unit[][] = getSprite(tileGrid[selectedY][selectedX][5]);
                        clearAllHighlights();
                        startCapture(unit, target);
                        finishUnitTurn(unit);
                        cursorMode = 0;
                    }
                }
                break;
            }

            case 5: {
                int column = boardCursorX;
                int row = boardCursorY;
                // Spawning needs a marked tile with no sprite on it.
                if ((tileGrid[row][column][3] & 8) != 0 && tileGrid[row][column][5] == 0) {
                    short unit[][] = getSprite(spawnUnit(activePlayer, selectedUnitType, column, row));
                    clearAllHighlights();
                    selectedX = column;
                    selectedY = row;
                    // wasJustPlaced lets an undo in handleBackAction set backDisabled back to true for the
                    // unit just spawned.
                    backDisabled = true;
                    wasJustPlaced = true;
                    initWheel(unit);
                    scrollToTile(column, row, 800L);
                    cursorMode = 1;
                    // pay the unit's cost out of the player's resources
                    for (int resource = 0; resource < 4; ++resource) {
                        playerStats[activePlayer][3 + resource] -= resourceRows[resource][0];
                    }
                    // Slot 15 grows by one per spawn; checkScoreLeadTriggers scores each player as slot 15
                    // minus slot 17.
                    ++playerStats[activePlayer][15];
                    ++recruitsThisTurn;
                    if (playerStats[1][0] == 1 && (gameMode == 2 || gameMode == 0)) {
                        addSlotOfType(3);
                    }
                    // checkMapEvents returns at once unless gameMode is 2 and activePlayer is 0.
                    checkMapEvents();
                }
                break;
            }

            default:
                break;
        }
        updateCursorTileInfo();
    }

    /**
     * Handles the back action for the current cursorMode.
     */
    private static void handleBackAction() {
        switch (cursorMode) {
            case 0:
                openMenu(27);
                enterMenuState();
                leftSoftKeyEnabled = true;
                return;

            case 1:
                // In mode 1 nothing happens unless bit 16 of wheelOptions is set.
                if ((wheelOptions & 16) != 0) {
                    if (canUndo) {
                        resetWheel();
                        canUndo = false;
                        if (wasJustPlaced) {
                            backDisabled = true;
                        }
                        // The unit is looked up at the cursor tile, so the cursor must still be
                        // where the move ended. It is then put back on the tile and group that
                        // selectAtCursor mode 2 saved.
                        short unit[][] = getSprite(tileGrid[boardCursorY][boardCursorX][5]);
                        placeSprite(unit, moveStartX, moveStartY);
                        setActorDirection(unit, moveStartDirection);
                        setCursorPosition(moveStartX, moveStartY);
                        scrollToTile(moveStartX, moveStartY, 0L);
                        initWheel(unit);
                        cursorMode = 1;
                        selectedX = moveStartX;
                        selectedY = moveStartY;
                    } else {
                        cursorMode = 0;
                        resetWheel();
                    }
                }
                break;

            case 2:
            case 3:
            // Leaving target selection clears the marks and reopens the wheel for the unit at
            // selectedX, selectedY.
            case 4: {
                clearAllHighlights();
                short unit[][] = getSprite(tileGrid[selectedY][selectedX][5]);
                initWheel(unit);
                cursorMode = 1;
                setCursorPosition(selectedX, selectedY);
                scrollToTile(selectedX, selectedY, 0L);
                break;
            }

            case 5: {
                cursorMode = 0;
                setCursorPosition(selectedX, selectedY);
                scrollToTile(selectedX, selectedY, 0L);
                short unit[][] = getSprite(tileGrid[selectedY][selectedX][5]);
                // selectedUnitType is read before openBuildingMenu and written back after it, so
                // whatever that call leaves there is replaced. A value of 10 becomes 7.
                int restoredTimer = selectedUnitType - 3;
                openBuildingMenu(unit);
                selectedUnitType = restoredTimer;
                openMenu(24);
                return;
            }

            default:
                break;
        }
        updateCursorTileInfo();
    }

    /**
     * The scripted sequence starts at step 1 + lessonNumber, so lessonNumber 1 gives step 2.
     * pendingMapIndex = -5 means no map load is pending.
     */
    private static void beginPlay() {
        lessonActive = true;
        isScriptedPlay = true;
        lessonStep = 2 + lessonNumber - 1;
        animatingMove = true;
        pendingMapIndex = -5;
    }

    private static void endPlay() {
        stopAutoPlay();
        lessonStep = -1;
        lessonActive = false;
        isScriptedPlay = false;
        animatingMove = false;
        pendingMapIndex = -5;
    }

    /**
     * Returns true when command 7 is queued. Both paths empty the queue, so a command is never
     * handled twice.
     */
    private static boolean checkExitCommand() {
        if (commandCount != 0) {
            cyclingUnits = false;
        }
        for (int index = 0; index < commandCount; ++index) {
            if (actionQueue[index] == 7) {
                commandCount = 0;
                // With appState 2, currentMenu becomes the map that updateLesson loads next;
                // otherwise nothing is pending.
                if (appState == 2) {
                    pendingMapIndex = currentMenu;
                } else {
                    pendingMapIndex = -5;
                }
                int previous = scriptIndex - 1;
                // scriptIndex steps back one only when the entry before it exists and is 0. The
                // checks keep a null table or index 0 from being read.
                if (activeScript != null && previous >= 0 && previous < activeScript.length && activeScript[previous] == 0) {
                    --scriptIndex;
                }
                openMenu(28);
                enterMenuState();
                leftSoftKeyEnabled = true;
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
    private static void updateLesson() {
        if (!isDialogOpen) {
            leftSoftKeyEnabled = false;
            rightSoftKeyEnabled = true;
        }
        if (isDialogOpen) {
            processActions();
            return;
        }
        // -5 is the "nothing pending" mark; a pending value is used once and then reset.
        if (pendingMapIndex != -5) {
            if (lastLessonStep == 16) {
                stopAutoPlay();
                lessonStep = 16;
                runLessonStep();
            } else {
                openMenu(pendingMapIndex);
                enterMenuState();
            }
            pendingMapIndex = -5;
            return;
        }
        if (checkExitCommand()) {
            isDialogOpen = true;
            return;
        }
        if (scriptRunning) {
            runScript();
            return;
        }
        runLessonStep();
    }

    /**
     * Runs one step of the scripted sequence and sets lessonStep to the next one: 2→1→12→17→0,
     * 3→15→0, 4→16→0 and 5→7→8→6→11→0. lastLessonStep keeps the step just run, which updateLesson
     * checks for 16.
     */
    private static void runLessonStep() {
        lastLessonStep = lessonStep;
        switch (lessonStep) {
            case 0:
                lessonActive = false;
                isScriptedPlay = false;
                animatingMove = false;
                quitToLessonMenu();
                return;

            case 1: {
                activeScript = new byte[lesson1Script.length];
                // activeScript ends up referring to the shared table itself, so writes through
                // activeScript change lesson1Script for later runs. The same holds for the other rule
                // tables.
                activeScript = lesson1Script;
                lessonPanelIndex = 0;
                int ids[];
                lessonPanelIds = new int[(ids = new int[]{3, 4, 5, 6, 7}).length];
                // lessonPanelIds gets its own copy of the ids.
                System.arraycopy(ids, 0, lessonPanelIds, 0, ids.length);
                queueSequence(lessonUnit, 5, lessonTarget, false);
                lessonStep = 12;
                return;
            }

            case 2:
                lessonUnit = spawnUnit(0, 3, 3, 7);
                lessonTarget = spawnUnit(1, 4, 3, 3);
                setActorDirection(getSprite(lessonTarget), 3);
                scrollToTile(3, 5, 0L);
                setCursorPosition(3, 5);
                lessonStep = 1;
                return;

            case 3: {
                playerStats[activePlayer][3] = 9;
                int entry;
                short sprite[][];
                scrollToTile((sprite = getSprite(entry = findEntryIndex(0)))[1][1], sprite[1][2], 0L);
                setCursorPosition(sprite[1][1] - 2, sprite[1][2] - 1);
                lessonStep = 15;
                return;
            }

            case 4: {
                lessonUnit = findEntryIndex(0);
                short sprite[][] = getSprite(lessonUnit);
                scrollToTile(sprite[1][1], sprite[1][2], 0L);
                short spawned[][];
                setCursorPosition((spawned = getSprite(spawnUnit(0, 3, sprite[1][1] - 1, sprite[1][2] + 2)))[1][1], spawned[1][2]);
                lessonStep = 16;
                return;
            }

            case 5: {
                int entry;
                short sprite[][];
                scrollToTile((sprite = getSprite(entry = findEntryIndex(0)))[1][1], sprite[1][2], 0L);
                lessonUnit = spawnUnit(0, 3, sprite[1][1] - 1, sprite[1][2] + 2);
                lessonEnemy = spawnUnit(1, 0, sprite[1][1], sprite[1][2] + 2);
                lessonNeutral = spawnUnit(-1, 0, sprite[1][1] - 2, sprite[1][2] - 2);
                short bonusSprite[][];
                (bonusSprite = getSprite(lessonEnemy))[0][12] = 15;
                short dialogSprite[][];
                (dialogSprite = getSprite(lessonUnit))[0][15] = 100;
                setActorDirection(dialogSprite, 3);
                setCursorPosition(dialogSprite[1][1], dialogSprite[1][2]);
                lessonStep = 7;
                return;
            }

            case 6:
                advancePlayer(true);
                advancePlayer(true);
                queueSequence(lessonUnit, 2, lessonEnemy, false);
                lessonStep = 11;
                // break has the same effect as return here, since nothing follows the switch.
                break;

            case 7: {
                activeScript = new byte[lesson4Script.length];
                activeScript = lesson4Script;
                lessonPanelIndex = 0;
                int ids[];
                lessonPanelIds = new int[(ids = new int[]{21, 22, 23, 24, 25, 26}).length];
                System.arraycopy(ids, 0, lessonPanelIds, 0, ids.length);
                lessonCellIndex = 0;
                lessonCells = new int[3][2];
                int sprites[] = findSpritesByType(4);
                // Rows of lessonCells with no matching sprite stay at 0, 0. lessonTarget is -1 from
                // here on in this step.
                lessonTarget = -1;
                for (int index = 0; index < sprites.length; ++index) {
                    short sprite[][];
                    if ((sprite = getSprite(sprites[index]))[0][8] == -1) {
                        if (sprite[0][9] == 0) {
                            lessonCells[1][0] = getUnitX(sprite[0][0]);
                            lessonCells[1][1] = getUnitY(sprite[0][0]);
                        } else if (sprite[0][9] == 2) {
                            lessonCells[0][0] = getUnitX(sprite[0][0]);
                            lessonCells[0][1] = getUnitY(sprite[0][0]);
                        }
                    }
                }
                short entrySprite[][] = getSprite(findEntryIndex(0));
                lessonCells[2][0] = getUnitX(entrySprite[0][0]);
                lessonCells[2][1] = getUnitY(entrySprite[0][0]);
                queueSequence(lessonUnit, 5, lessonNeutral, false);
                lessonStep = 8;
                return;
            }

            case 8:
                advancePlayer(true);
                advancePlayer(true);
                queueSequence(lessonUnit, 0, lessonEnemy, false);
                lessonStep = 6;
                return;

            case 11:
                setDelay(2000);
                lessonStep = 0;
                return;

            case 12:
                advancePlayer(true);
                scriptMoveCells = new int[1][2];
                scriptMoveCells[0][0] = getUnitX(lessonTarget);
                scriptMoveCells[0][1] = getUnitY(lessonTarget) - 1;
                animatingMove = false;
                queueSequence(lessonTarget, 0, lessonUnit, false);
                lessonStep = 17;
                return;

            case 15: {
                activeScript = new byte[lesson2Script.length];
                activeScript = lesson2Script;
                lessonPanelIndex = 0;
                int ids[];
                lessonPanelIds = new int[(ids = new int[]{9, 10, 11, 12, 13}).length];
                System.arraycopy(ids, 0, lessonPanelIds, 0, ids.length);
                lessonCellIndex = 0;
                lessonCells = new int[1][2];
                lessonUnit = findEntryIndex(0);
                int sprites[] = findSpritesByType(4);
                // Only the first type-4 sprite with owner 0 and type 0 is used. If none matches,
                // lessonTarget keeps its earlier value and lessonCells[0] stays 0, 0.
                for (int index = 0; index < sprites.length; ++index) {
                    short sprite[][];
                    if ((sprite = getSprite(sprites[index]))[0][8] == 0 && sprite[0][9] == 0) {
                        lessonTarget = sprite[0][0];
                        lessonCells[0][0] = getUnitX(sprite[0][0]) - 1;
                        lessonCells[0][1] = getUnitY(sprite[0][0]);
                        break;
                    }
                }
                queueSequence(lessonUnit, 5, lessonTarget, false);
                lessonStep = 0;
                return;
            }

            case 16: {
                activeScript = new byte[lesson3Script.length];
                activeScript = lesson3Script;
                lessonPanelIndex = 0;
                int ids[];
                lessonPanelIds = new int[(ids = new int[]{14, 15, 16, 17, 18, 19, 20}).length];
                System.arraycopy(ids, 0, lessonPanelIds, 0, ids.length);
                queueSequence(lessonUnit, 5, -1, false);
                lessonStep = 0;
                return;
            }

            case 17:
                openPanel(8);
                lessonStep = 0;
                return;

            default:
                break;
        }
    }

    /**
     * Each setup row supplies slots 0 to 2. Slot 2, the level, must be 0 to 3 because it indexes
     * levelIncomeBonus. Income slots 7 to 10 are the column sums of rows 0 to level: level 1 gives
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
                playerStats[player][7] += levelIncomeBonus[level][0];
                playerStats[player][8] += levelIncomeBonus[level][1];
                playerStats[player][9] += levelIncomeBonus[level][2];
                playerStats[player][10] += levelIncomeBonus[level][3];
            }
            loadUnitSprites(playerStats[player][1], playerStats[player][2]);
        }
        activePlayer = 0;
        playerCount = count;
        availableTemplates = new byte[count][32];
        // ownedTemplateBits is cleared and neighbours are rebuilt only after every player's stats and
        // playerCount are in place.
        ownedTemplateBits = null;
        for (int player = 0; player < count; ++player) {
            rebuildTemplateList(player);
        }
    }

    private static void releasePlayers() {
        playerStats = null;
        availableTemplates = null;
    }

    /**
     * Slot 0 of the active player decides the turn. With 0, the AI turn runs once after a round
     * wraps, and commands are processed otherwise. With 1, updateComputerTurn runs and queued commands
     * are dropped. Any other value does nothing.
     */
    private static void updateTurn() {
        int[] stats;
        if ((stats = playerStats[activePlayer])[0] == 0) {
            if (newRoundPending) {
                checkMapEvents();
                newRoundPending = false;
                return;
            }
            processCommands();
            return;
        }
        if (stats[0] == 1) {
            updateComputerTurn();
            commandCount = 0;
        }
    }

    private static void nextTurn() {
        advancePlayer(false);
    }

    /**
     * activePlayer wraps modulo playerCount. Each wrap to 0 counts a round in roundCount and arms
     * newRoundPending. Income uses a percentage: slot 24 = 3 with bonusStep 10 gives 120, and slot 25
     * = 2 raises it to 140. An income of 5 then adds 5 * 140 / 100 = 7, with integer division
     * truncating. Slot 24 = 0 keeps the base at 100.
     */
    private static void advancePlayer(boolean skipControl) {
        ++activePlayer;
        activePlayer %= playerCount;
        cursorMode = 0;
        if (activePlayer == 0) {
            ++roundCount;
            newRoundPending = true;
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
        for (int entry = 0; entry <= maxActorIndex; ++entry) {
            if (actorUsed[entry]) {
                // -2 clears only bit 0, leaving the other bits of slot 11.
                actorTable[entry][0][11] &= -2;
            }
        }
        researchThisTurn = 0;
        recruitsThisTurn = 0;
        recruitLimit = 1 + playerStats[activePlayer][23];
        // With skipControl true, as in the scripted steps, startPlanning is never reached.
        if (!skipControl) {
            int[] stats;
            if ((stats = playerStats[activePlayer])[0] == 0) {
                return;
            }
            if (stats[0] == 1) {
                startPlanning();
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
        // playerWon is cleared in every mode, but the file is read only in gameMode 2. Map 3 reads
        // "/m3s".
        playerWon = false;
        if (gameMode != 2) {
            return;
        }
        String path = new StringBuffer().append("/m").append(mapNumber).append("s").toString();
        try {
            DataInputStream stream;
            (stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(path))).readByte();
            startLevel = stream.readByte();
            levelCap = stream.readByte();
            // introPanelsShown stays true only if both thresholds are -1.
            introPanelsShown = true;
            for (int index = 0; index < 2; ++index) {
                introPanels[index] = stream.readShort();
                if (introPanels[index] != -1) {
                    introPanelsShown = false;
                }
            }
            missionTextId = introPanels[1];
            for (int index = 0; index < 2; ++index) {
                eventPanels[index] = stream.readShort();
            }
            eventRuleType = stream.readByte();
            for (int index = 0; index < 2; ++index) {
                eventThresholds[index] = stream.readByte();
                eventsShown[index] = false;
            }
            winCondition = stream.readByte();
            winLimit = stream.readByte();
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
     * set queues the first command; otherwise eventRuleType 0 picks checkScoreLeadTriggers, 1 picks
     * checkUnitCountTriggers, and other modes do nothing.
     */
    private static void checkMapEvents() {
        if (lessonActive) {
            return;
        }
        if (checkVictory()) {
            queueGameOverPanel();
            return;
        }
        if (gameMode == 2 && activePlayer == 0) {
            if (!introPanelsShown) {
                queueOpeningPanels();
                return;
            }
            switch (eventRuleType) {
                case 0:
                    checkScoreLeadTriggers();
                    return;

                case 1:
                    checkUnitCountTriggers();
                    break;

                default:
                    break;
            }
        }
    }

    private static void checkScoreLeadTriggers() {
        // Rule 0 fires when player 1 leads by at least eventThresholds[0], and rule 1 when player 0
        // leads by at least eventThresholds[1]. Scores 4 and 7 give a gain of 3 for rule 0 and -3 for
        // rule 1. At most one rule fires per call, and rules already done or with range -1 are
        // skipped.
        int firstScore = playerStats[0][15] - playerStats[0][17];
        int secondScore = playerStats[1][15] - playerStats[1][17];
        int triggered = 0;
        for (int rule = 0; rule < 2 && triggered == 0; ++rule) {
            if (!eventsShown[rule] && eventPanels[rule] != -1) {
                int gain = secondScore - firstScore;
                if (rule == 1) {
                    gain = -gain;
                }
                if (gain >= eventThresholds[rule]) {
                    queueTriggerPanel(rule);
                    triggered = 1;
                }
            }
        }
    }

    private static void checkUnitCountTriggers() {
        int triggered = 0;
        for (int rule = 0; rule < 2 && triggered == 0; ++rule) {
            if (!eventsShown[rule] && eventPanels[rule] != -1) {
                // Rule r checks the other player, 1 - r, so players 0 and 1 must both exist. Slots
                // 24, 23 and 25 of 1, 2 and 0 sum to 3, which meets a minimum of 3.
                int opponent = 1 - rule;
                int opponentUnits;
                if ((opponentUnits = playerStats[opponent][24] + playerStats[opponent][23] + playerStats[opponent][25]) >= eventThresholds[rule]) {
                    queueTriggerPanel(rule);
                    triggered = 1;
                }
            }
        }
    }

  private static int menuItem;
  private static int action;
  private static int fire;
  private static int inputDelay2;
  private static int currentSlot2;
  private static boolean clearAttack;
  private static boolean fired3;
  private static int currentSlot;
  private static final byte[] levelSteps = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  private static int lastCommand2 = -2;

  private static boolean checkVictory() {
    for (int player = 0; player < playerCount; player++) {
      // A player is out when field 24 reaches zero, or when field 23 is zero and listOwnedUnits
      // finds nothing.
      if (playerStats[player][24] == 0 || playerStats[player][23] == 0 && listOwnedUnits(player) == null) {
        // In mode 1 any elimination sets playerWon. Otherwise it is set only when player 1 is the
        // one out. queueGameOverPanel uses it to choose 219 or 220.
        playerWon = gameMode == 1 || player == 1;
        return true;
      }
    }
    if (gameMode == 2) {
      // In mode 2, winCondition picks the win condition and winLimit gives its limit.
      switch (winCondition) {
        case 1: {
          if (playerStats[0][16] >= winLimit) {
            playerWon = true;
            return true;
          }
          break;
        }
        case 2: {
          if (roundCount > winLimit) {
            playerWon = true;
            return true;
          }
          break;
        }
        case 3:
          int total = playerStats[0][19] + playerStats[1][20];
          if (total >= winLimit) {
            playerWon = true;
            return true;
          }
          break;
        case 4:
          if (roundCount > winLimit) {
            playerWon = false;
            return true;
          }
        default:
          break;
      }
    }
    return false;
  }

  private static void queueOpeningPanels() {
    introPanelsShown = true;
    // Saves the input delay and mode so restorePreviousMode can put them back once the queue
    // finishes.
    panelReturnActionMode = actionReturnMode;
    panelReturnMode = currentMode;
    queuedPanelId = introPanels[0];
    panelPending = true;
    currentMode = 1;
    panelQueueSource = 0;
    // -1 marks an empty entry, so the second entry is used directly and marked as source 1. This
    // keeps processCommandQueue from opening it twice.
    if (queuedPanelId == -1) {
      queuedPanelId = introPanels[1];
      panelQueueSource = 1;
    }
  }

  private static void queueTriggerPanel(int index) {
    eventsShown[index] = true;
    panelReturnActionMode = actionReturnMode;
    panelReturnMode = currentMode;
    queuedPanelId = eventPanels[index];
    panelPending = true;
    currentMode = 1;
    panelQueueSource = 2;
  }

  private static void queueGameOverPanel() {
    panelReturnActionMode = actionReturnMode;
    panelReturnMode = currentMode;
    if (playerWon) {
      queuedPanelId = 219;
    } else {
      queuedPanelId = 220;
    }
    panelPending = true;
    currentMode = 1;
    panelQueueSource = 3;
  }

  private static void processCommandQueue() {
    // The first call opens the queued panel. Later calls advance the queue according to
    // panelQueueSource.
    if (panelPending) {
      if (panelQueueSource == 3) {
        openPanelCentered(queuedPanelId);
      } else {
        openPanel(queuedPanelId);
      }
      panelPending = false;
    } else {
      switch (panelQueueSource) {
        case 0:
          // After the first entry, the second is opened only if it is set.
          if (introPanels[1] != -1) {
            openPanel(introPanels[1]);
            panelQueueSource = 1;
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
    actionReturnMode = panelReturnActionMode;
    currentMode = panelReturnMode;
    updateCursorTileInfo();
  }

  private static int noSelection() {
    return -1;
  }

  private static void changeMode(int pendingAction) {
    // A mode is already saved in actionReturnMode. Overwriting it with 2 would stop processActionState
    // from returning to the mode that was active before.
    if (actionReturnMode == 2) {
      return;
    }
    hideCursor();
    // The current mode is kept in actionReturnMode and restored by processActionState when this pending
    // action runs.
    actionReturnMode = currentMode;
    currentMode = 2;
    queuedAction = pendingAction;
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
    busyCount++;
  }

  private static final void decrementBusy() {
    busyCount--;
  }

  private static void processActionState() {
    // Restores the mode saved by changeMode. The pending action in queuedAction runs only if that mode is
    // 0.
    currentMode = actionReturnMode;
    if (currentMode == 0)
      switch (queuedAction) {
        case 0:
          showCursor();
          commandCount = 0;
          updateCursorTileInfo();
          break;
        case 1:
          // Field 12 is the unit's strength. It is clamped to zero so case 2 can detect removal
          // with an exact == 0 test.
          selectedUnits[0][12] -= damageAmount;
          if (selectedUnits[0][12] <= 0) {
            selectedUnits[0][12] = 0;
            restartSprite(selectedUnits, 4);
            startSpriteEntry(selectedUnits, true);
          } else {
            restartSprite(selectedUnits, 0);
            activateSprite(selectedUnits);
          }
          restartSprite(attackingUnit, 0);
          activateSprite(attackingUnit);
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
                rescoreAllSlots();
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
              selectedUnits = null;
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
            // later. Otherwise it runs at once by re-entering with queuedAction = 0.
            if (busyCount == 0) {
              queuedAction = 0;
              processActionState();
            }
            if (removed != 0) {
              checkMapEvents();
            }
          }
          break;
        case 3:
          restartSprite(attackingUnit, 0);
          activateSprite(attackingUnit);
          selectedUnits[0][12] -= damageAmount;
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
          int threshold = unitTypeStats[tableRow][tableColumn][unitType][0] / 3;
          // Integer division: a base of 10 gives a threshold of 3, so the capture happens at
          // strength 3 or less.
          if (selectedUnits[0][12] <= threshold) {
            short capturer = attackingUnit[0][8];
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
            recruitLimit = 1 + playerStats[activePlayer][23];
            selectedUnits = null;
            freeSprite(unitId);
            spawnUnit(capturer, unitType, x, y);
            if (playerStats[1][0] == 1 && (gameMode == 2 || gameMode == 0)) {
              if (activePlayer == 1)
                addSlotOfType(1);
              else if (activePlayer == 0)
                addSlotOfType(2);
            }
            if (busyCount == 0) {
              queuedAction = 0;
              processActionState();
            }
            checkMapEvents();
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
    overlaySprite[5] = 0;
    overlaySprite[6] = 0;
    overlaySprite[7] = 0;
    // Removes the previous highlight rectangle and marker, stored in overlaySprite, before painting
    // the new range.
    addDirtyRect(overlaySprite[9], overlaySprite[10], overlaySprite[12], overlaySprite[13]);
    markTileDirty(overlaySprite[1], overlaySprite[2], false);
    // Movement range comes from unit field 6, and overlaySprite[5] = 0 marks a move. The attack
    // version uses field 10 and marks 1.
    highlightRange(x, y, unit[0][6], 1, unit);
    highlightTile(x, y);
  }

  private static void showAttackRange(short[][] unit, int x, int y) {
    overlaySprite[5] = 1;
    overlaySprite[6] = 0;
    overlaySprite[7] = 0;
    addDirtyRect(overlaySprite[9], overlaySprite[10], overlaySprite[12], overlaySprite[13]);
    markTileDirty(overlaySprite[1], overlaySprite[2], false);
    highlightRange(x, y, unit[0][10], 0, unit);
  }

  private static void finishUnitTurn(short[][] unit) {
    if (playerStats[1][0] == 1 && (gameMode == 2 || gameMode == 0)) {
      if (canUndo) {
        updateUnitSlot(unit[0][0], false);
      }
      if (canUndo || attackMade) {
        rescoreAllSlots();
      }
      attackMade = false;
    }
    // Per-turn flags are cleared so the next unit does not inherit them.
    canUndo = false;
    backDisabled = false;
    wasJustPlaced = false;
    // Bit 1 of field 11 marks that the unit has finished its turn.
    unit[0][11] |= 1;
  }

  private static void showUnitActions(short[][] unit) {
    short x = unit[1][1];
    short y = unit[1][2];
    overlaySprite[5] = 0;
    overlaySprite[6] = 0;
    overlaySprite[7] = 0;
    addDirtyRect(overlaySprite[9], overlaySprite[10], overlaySprite[12], overlaySprite[13]);
    markTileDirty(overlaySprite[1], overlaySprite[2], false);
    highlightRange(x, y, 2, 3, unit);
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
    // The indices used below range from 0 to 45, so cosineTable must hold at least 46 entries. For
    // example, -30 becomes 330, falls to the last branch as 60, and reads cosineTable[15].
    if (angle < 90) {
      return cosineTable[angle / 2];
    }
    if (angle < 180) {
      angle -= 90;
      return -cosineTable[(90 - angle) / 2];
    }
    if (angle < 270) {
      angle -= 180;
      return -cosineTable[angle / 2];
    }
    angle -= 270;
    return cosineTable[(90 - angle) / 2];
  }

  private static void loadSprites() {
    try {
      digitStripImage = Image.createImage("/c.png");
      buttonImage = Image.createImage("/p.png");
    } catch (IOException ignored) {
    }
    cursorUnitStats = null;
    leftSoftKeyEnabled = true;
    barIcons = new short[6][];
    barIcons[0] = createSpriteState(19);
    barIcons[1] = createSpriteState(18);
    barIcons[2] = createSpriteState(20);
    barIcons[3] = createSpriteState(15);
    barIcons[4] = createSpriteState(14);
    barIcons[5] = createSpriteState(17);
    arrowIcons = new short[4][];
    arrowIcons[0] = createSpriteState(13);
    arrowIcons[1] = createSpriteState(10);
    arrowIcons[2] = createSpriteState(12);
    arrowIcons[3] = createSpriteState(11);
    resourceIcons = new short[4][];
    resourceIcons[0] = createSpriteState(21);
    resourceIcons[1] = createSpriteState(23);
    resourceIcons[2] = createSpriteState(25);
    resourceIcons[3] = createSpriteState(27);
    turnDoneIcon = createSpriteState(16);
  }

  private static void paintScreen(Graphics graphics) {
    // Clip spans the whole 176x208 screen before the bars are drawn.
    graphics.setClip(0, 0, 176, 208);
    drawBottomBar(graphics);
    if (currentMode == 0 && isWheelOpen
            && (playerStats[activePlayer][0] != 1 || isScriptedPlay)) {
      drawWheel(graphics);
    }
  }

  private static void updateCursorTileInfo() {
    // Cursor coordinates are already in tiles. The grid is indexed by row (y) first, then column
    // (x).
    int column = boardCursorX / 1;
    int row = boardCursorY / 1;
    loadTerrainInfo(tileGrid[row][column]);
  }

  private static void loadTerrainInfo(short[] tile) {
    short unitId = tile[5];
    short[][] unit = null;
    if (unitId == 0) {
      // cursorUnitStats is null when the tile is empty. Otherwise it holds three unit fields and the
      // tile strength.
      cursorUnitStats = null;
    } else {
      unit = getSprite(unitId);
      cursorUnitStats = new int[4];
      cursorUnitStats[0] = unit[0][12];
      cursorUnitStats[1] = unit[0][13];
      cursorUnitStats[2] = unit[0][14];
      cursorUnitStats[3] = getTileStrength(tile);
    }
    leftSoftKeyEnabled = false;
    boolean available = false;
    rightSoftKeyEnabled = false;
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
      leftSoftKeyEnabled = available;
    }
    if (playerStats[activePlayer][0] == 0) {
      rightSoftKeyEnabled = true;
      if (isWheelOpen && backDisabled) {
        rightSoftKeyEnabled = false;
      }
    }
  }

    private static void drawBottomBar(Graphics g)
    {
        // The bar fills the bottom 20 pixels of the 176x208 screen, from y 188 to 208.
        int barTop = 188;
        int barHeight = 20;
        // Tile the button image over the bar
        for(int x = 0; x < 176; x += 44)
        {
            // With the bar 20 pixels high and a 44 step, this inner loop runs once, at y 188.
            for(int y = 188; y < 208; y += 44)
            {
                // clipRect only narrows the clip, so the bar clip is restored before each tile is
                // cut out.
                g.setClip(0, barTop, 176, barHeight);
                g.clipRect(x, y, 44, 44);
                // The button image is drawn 22 pixels up, so the bar shows a band from its middle.
                g.drawImage(buttonImage, x, y - 22, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, barTop, 176, barHeight);

        // Show divider line
        g.setColor(0x000000);
        g.drawLine(0, barTop, 176, barTop);

        if(cursorUnitStats != null)
        {
            // Width left after the icons, the 4-pixel margin and 63 fixed pixels is split into
            // four equal gaps. For example, icon widths summing to 90 give (176 - 94 - 63) / 4 =
            // 4, using integer division.
            drawSpriteAt(g, barIcons[2], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                63) / 4, barTop + (barHeight - barIcons[3][13]) / 2);
            drawSpriteAt(g, barIcons[3], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                63) / 4 + barIcons[2][12] + 18 +
                (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4, barTop +
                (barHeight - barIcons[3][13]) / 2);

            int strengthShift = 0;
            if(cursorUnitStats[3] != 0)
            {
                // A value below 10 has one digit fewer, so icon 5 and the number after it move 9
                // pixels left to close the gap.
                if(cursorUnitStats[2] < 10)
                {
                    strengthShift = 9;
                }
                drawSpriteAt(g, barIcons[5], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                        63) / 4 + barIcons[2][12] + 18 +
                        (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                        (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + (2 - strengthShift), barTop +
                        (barHeight - barIcons[3][13]) / 2);
            }

            if(cursorUnitStats[1] != 0)
            {
                drawSpriteAt(g, barIcons[4], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                        63) / 4 + barIcons[2][12] + 18 +
                        (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4, barTop +
                        (barHeight - barIcons[3][13]) / 2);
            }

            // Reset the clip to the bar in case drawing the sprites narrowed it, so the numbers
            // stay inside the bar.
            g.setClip(0, barTop, 176, barHeight);
            g.setColor(0xffffff);
            drawNumber(g, cursorUnitStats[0], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                63) / 4 + barIcons[2][12] + 2, barTop + (barHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);
            drawNumber(g, cursorUnitStats[2], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                63) / 4 + barIcons[2][12] + 18 +
                (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 2,
                barTop + (barHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);

            if(cursorUnitStats[3] != 0)
            {
                drawNumber(g, cursorUnitStats[3], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + (2 + barIcons[5][12] + (2 - strengthShift)),
                    barTop + (barHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);
            }

            if(cursorUnitStats[1] != 0)
            {
                drawNumber(g, cursorUnitStats[1], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 2,
                    barTop + (barHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        else
        {
            // Paint bottom bar contextually
            int tileStrength = getTileStrength(tileGrid[boardCursorY][boardCursorX]);

            // Without cursorUnitStats, the bar shows the strength of the unit under the cursor. A
            // strength of zero draws nothing.
            if(tileStrength != 0)
            {
                drawSpriteAt(g, barIcons[3], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4, barTop +
                    (barHeight - barIcons[3][13]) / 2);
                drawSpriteAt(g, barIcons[5], 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + (2 - 9),
                    barTop + (barHeight - barIcons[3][13]) / 2);
                g.setClip(0, barTop, 176, barHeight);
                drawNumber(g, tileStrength, 2 + barIcons[0][12] + (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) -
                    63) / 4 + barIcons[2][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[4][12] + 18 +
                    (176 - (4 + barIcons[0][12] + barIcons[2][12] + barIcons[3][12] + barIcons[4][12] + barIcons[1][12] + barIcons[5][12]) - 63) / 4 + barIcons[3][12] + 18 + (2 + barIcons[5][12] + (2 - 9)),
                    barTop + (barHeight - barIcons[3][13]) / 2 + barIcons[3][13], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        paintSoftKeys(g);
    }

    private static void drawWheel(Graphics g)
    {
        // The wheel is confined to the 176x188 area above the bottom bar.
        g.setClip(0, 0, 176, 188);

        // Spread the enabled actions evenly around the circle
        int angleStep = 360 / wheelOptionCount;
        int angle = 270;
        for(int wheelPosition = 0, iOption = wheelSelection; wheelPosition < wheelOptionCount; wheelPosition++, angle += angleStep)
        {
            // 88 and 94 are the centres of that area and the radius is 50. At 270 degrees the sine
            // is -1000 and the cosine 0, so the first item sits at (38, 94), left of centre.
            int optionX = 88 + 50 * sinDegrees(angle) / 1000;
            int optionY = 94 + 50 * cosDegrees(angle) / 1000;

            if(wheelPosition == 0)
            {
                // Only the first drawn item, the current wheelSelection, gets the highlight flag.
                wheelIcons[iOption][8] = 1;
            }
            else
            {
                wheelIcons[iOption][8] = 0;
            }
            drawSpriteAt(g, wheelIcons[iOption], optionX, optionY);

            // Step to the next enabled action
            do
            {
                // Bit 5 is always set by initWheel, so this search always ends.
                iOption++;
                iOption %= 6;
            }
            while((((wheelOptions >> iOption) & 1) == 0));
        }
        // Draw arrows
        int optionX = 88 + 50 * sinDegrees(270) / 1000;
        int optionY = 94 + 50 * cosDegrees(270) / 1000;

        // The two arrows sit 18 pixels either side of the highlighted slot, centred on it.
        drawSpriteAt(g, arrowIcons[2], optionX - 18 - arrowIcons[0][12] / 2, optionY
            - arrowIcons[0][13] / 2);
        drawSpriteAt(g, arrowIcons[3], optionX + 18 - arrowIcons[0][12] / 2, optionY
            - arrowIcons[0][13] / 2);
    }

    private static void rotateWheel(int stepDirection)
    {
        // Callers step by one. A step of -1 from 0 wraps to 5, and % 6 wraps 6 back to 0.
        wheelSelection += stepDirection;
        if(wheelSelection < 0)
        {
            wheelSelection = 5;
        }
        wheelSelection %= 6;
        if(((wheelOptions >> wheelSelection) & 1) == 0)
        {
            // Recursion ends because bit 5 of wheelOptions is always enabled.
            rotateWheel(stepDirection);
        }
    }

    private static void initWheel(short[][] unitData)
    {
        // Each set bit in wheelOptions is one wheel option, and wheelOptionCount must equal the number of
        // set bits. drawWheel spaces items by 360 / wheelOptionCount and needs it to be at least 1.
        isWheelOpen = true;
        wheelOptions = 1 << 5;
        wheelOptionCount = 1;
        if(!backDisabled)
        {
            wheelOptions |= (1 << 4);
            wheelOptionCount++;
        }
        if((unitData[0][11] & 1) == 0)
        {
            wheelOptions |= (1 << 1) | (1 << 3);
            wheelOptionCount += 2;
            if(!canUndo)
            {
                wheelOptions |= 1;
                wheelOptionCount++;
            }
            if(unitData[0][9] == 3)
            {
                wheelOptions |= (1 << 2);
                wheelOptionCount++;
            }
        }

        // Starting from -1 and stepping forward selects the lowest enabled option.
        wheelSelection = -1;
        rotateWheel(1);
    }

    private static void resetWheel()
    {
        isWheelOpen = false;
        addDirtyRect(0, 0, 176, 188);
        wheelSelection = 0;
    }

    private static void drawNumber(Graphics g, int x, int y, int numberValue, boolean centered)
    {
        int i = 0;
        // Counts decimal digits. Zero still takes one digit.
        for(int remainingValue = numberValue; remainingValue != 0; remainingValue /= 10)
        {
            i++;
        }
        if(i == 0)
        {
            i = 1;
        }

        if(centered)
        {
            // Shifts left by half the width, so x becomes the centre. For example, 123 is 3
            // digits, 15 pixels wide, so x moves 7 left.
            x -= i * 5 / 2;
        }
        g.setClip(x, y, 5 * i, 7);
        g.setColor(0x000000);
        g.fillRect(x, y, 5 * i, 7);

        for(int remainingValue = numberValue; i != 0; remainingValue /= 10)
        {
            i--;
            int j = remainingValue % 10;
            // digitStripImage is a strip of 5-pixel digits, 0 to 9, side by side. Clipping to one cell
            // and shifting the strip left by 5 * j shows digit j. Digits are drawn from the
            // rightmost one.
            g.setClip(x + i * 5, y, 5, 7);
            g.drawImage(digitStripImage, x + i * 5 - 5 * j, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void upgradePlayerLevel(int playerIndex)
    {
        // Upgrade target.
        int lvl = playerStats[playerIndex][2];

        // Levels run 0 to 3, so a unit at level 3 is left unchanged.
        if(++lvl == 4)
        {
            // Already highest
            return;
        }
        beginProgress(4 + 4 + 210, 4);
        // Set new level
        playerStats[playerIndex][2] = lvl;

        // Promote the stats also.
        for(int i = 0; i < 4; ++i)
        {
            playerStats[playerIndex][7 + i] += levelIncomeBonus[lvl][i];
        }

        // applyTemplate adds 1 after an upgrade, leaving this at 0.
        playerStats[playerIndex][22] = -1;

        // Clear and reload animation set (all units).
        int iType = playerStats[playerIndex][1];

        // Free old animation data.
        unloadUnitSprites(iType, lvl - 1);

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
        loadUnitSprites(iType, lvl);
        // Reload all units influenced.
        for(int i = 0; i <= maxActorIndex; i++)
        {
            if(actorUsed[i] && isUnitActive(actorTable[i]) && isOwnedByPlayer(actorTable[i]))
            {
                // Record coordinates.
                short iX = actorTable[i][1][1];
                short iY = actorTable[i][1][2];
                // Record type.
                short iSubType = actorTable[i][0][9];
                // Record state.
                short iDisabled = actorTable[i][0][11];
                // Record flight height.
                short iFlightHeight = actorTable[i][0][7];
                // Record land state.
                short iLanded = actorTable[i][1][8];
                // Record HP as a percentage of the old maximum.
                short iHP = (short)(actorTable[i][0][12]
                    * 100 / unitTypeStats[iType][lvl - 1][iSubType][0]);

                freeSprite(1 + i);

                // spawnUnit returns a 1-based slot, so 1 is subtracted.
                short iNew = (short)(spawnUnit(playerIndex, iSubType, iX, iY) - 1);

                // Put back saved state.
                actorTable[iNew][0][11] = iDisabled;
                // Put flight state.
                actorTable[iNew][0][7] = iFlightHeight;
                // Put old HP percentage.
                actorTable[iNew][0][12] = (short)
                    ((actorTable[iNew][0][12] * iHP) / 100);
                // Put land state.
                setActorDirection(actorTable[iNew], iLanded);

                if(iNew != i)
                {
                    // Recheck index
                    i--;
                }
            }
        }

        stepProgress();

        endProgress();

        scheduleFullRedraw();

        // Rebuild upgrade list
        rebuildTemplateList(playerIndex);
    }

    private static void readTemplates(DataInputStream data)
    {
        try
        {
            // Record layout: short X, short Y, byte level, byte effect, then six bytes. A negative
            // effect adds 4 bonus bytes and any other adds 10, so records are 14 or 20 shorts
            // long.
            templateCount = data.readByte();
            templateTable = new short[templateCount][];
            for(short i = 0, j; i < templateCount; i++)
            {
                int dwEffectSize = 0;
                j = i;
                short iX = data.readShort();
                short iY = data.readShort();
                short templateLevel = (short)data.readByte();
                short iTargetEffect = (short)data.readByte();
                if(iTargetEffect < 0)
                {
                    dwEffectSize = 4;
                }
                else
                {
                    dwEffectSize = 6 + 4;
                }
                templateTable[j] = new short[6 + 4 + dwEffectSize];

                templateTable[j][0] = iX;
                templateTable[j][1] = iY;
                templateTable[j][2] = templateLevel;
                templateTable[j][3] = iTargetEffect;
                templateTable[j][4] = (short)data.readByte();
                templateTable[j][5] = (short)data.readByte();
                templateTable[j][6] = (short)data.readByte();
                templateTable[j][7] = (short)data.readByte();
                templateTable[j][8] = (short)data.readByte();
                templateTable[j][9] = (short)data.readByte();

                for(int k = 0; k < dwEffectSize; k++)
                {
                    templateTable[j][6 + 4 + k]
                        = (short)data.readByte();
                }
            }
        }
        catch(IOException e)
        {
        }
    }

    private static void rebuildTemplateList(int playerIndex)
    {
        // Rebuild upgrade list
        int iTotalTemplates = 0;
        int playerLevel = playerStats[playerIndex][2];

        // Lists templates whose level matches the unit's level. Upgraders are left out when
        // levelCap is set and equals that level.
        for(int i = 0; i < templateCount; i++)
        {
            if(templateTable[i][2] == playerLevel)
            {
                boolean bCanUpgrade = true;
                if(levelCap != -1
                    && templateTable[i][3] == -2
                    && levelCap == playerStats[playerIndex][2])
                {
                    bCanUpgrade = false;
                }
                if(bCanUpgrade)
                {
                    // Entries are stored as bytes from slot 1, so template indices must fit in a
                    // byte.
                    availableTemplates[playerIndex][++iTotalTemplates] = (byte)i;
                }
            }
        }
        // Slot 0 holds the number of entries.
        availableTemplates[playerIndex][0] = (byte)iTotalTemplates;
    }

    private static boolean isTemplateAcquired(int player, int templateIndex)
    {
        // The first call creates the table, and a fresh table has nothing visited. playerCount
        // must already be set.
        if(ownedTemplateBits == null)
        {
            ownedTemplateBits = new int[playerCount][3];
            return false;
        }
        int wordIndex = templateIndex / 32;
        int iMask = 1 << (templateIndex % 32);
        if((ownedTemplateBits[player][wordIndex] & iMask) != 0)
        {
            return true;
        }
        return false;
    }

    private static void markTemplateAcquired(int player, int templateIndex)
    {
        if(ownedTemplateBits == null)
        {
            ownedTemplateBits = new int[playerCount][3];
        }
        int wordIndex = templateIndex / 32;
        int iMask = 1 << (templateIndex % 32);
        ownedTemplateBits[player][wordIndex] |= iMask;
    }

    private static void applyTemplate(int playerIndex, int templateIndex)
    {
        short[] templateData;
        // Apply template to unit
        if((templateData = templateTable[templateIndex])[3] == -1)
        {
            for(int i = 0; i < 4; i++)
            {
                playerStats[playerIndex][7 + i] += templateData[6 + 4 + i];
            }
        }
        else if(templateData[3] == -2)
        {
            // Unit upgrader, only apply effect to the operated unit.
            upgradePlayerLevel(playerIndex);
        }
        else
        {
            // Enhancer, apply effect to the type's base stats and to the matching units.
            int iCurrentLevel = playerStats[playerIndex][2];
            int iOriginalType = playerStats[playerIndex][1];

            // Get the unit type for apply
            short iTemplateType = templateData[3];

            for(int i = 0; i < 10; i++)
            {
                // This changes the type's base stats, so units created later get the bonus as
                // well.
                unitTypeStats[iOriginalType][iCurrentLevel][iTemplateType][0 + i]
                     += templateData[10 + i];
            }

            int[] ownedUnitIds = listUnitsByOwner(activePlayer, false);
            if(ownedUnitIds != null)
            {
                for(int i = 0, iTableIndex; i < ownedUnitIds.length; i++)
                {
                    // Get the unit index from player's units.
                    iTableIndex = ownedUnitIds[i] - 1;
                    // Only apply to this type of units.
                    if(actorTable[iTableIndex][0][9] == iTemplateType)
                    {
                        // Record the stats changes
                        actorTable[iTableIndex][0][12] += templateData[10];
                        actorTable[iTableIndex][0][13] += templateData[10 + 1];
                        actorTable[iTableIndex][0][14] += templateData[10 + 2];
                        actorTable[iTableIndex][0][15] += templateData[10 + 3];
                        actorTable[iTableIndex][0][6] += templateData[10 + 4];
                        actorTable[iTableIndex][0][10] += templateData[10 + 5];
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
                -= templateData[5 + i];
        }

        // Mark this as owned
        markTemplateAcquired(playerIndex, templateIndex);

        // Remove from the list by moving the last entry into its slot.
        int iMax = availableTemplates[playerIndex][0];

        for(int i = 1; i <= iMax; i++)
        {
            // Removal does not keep list order. Setting i past the new count stops the loop after
            // the first match.
            if(availableTemplates[playerIndex][i] == templateIndex)
            {
                // Swap
                availableTemplates[playerIndex][i] = availableTemplates[playerIndex][iMax];
                // Decrease total
                availableTemplates[playerIndex][0]--;
                // Jump out!
                i = 1 + availableTemplates[playerIndex][0];
            }
        }

        // Count the positive actions
        playerStats[playerIndex][21]++;
        playerStats[playerIndex][22]++;
        researchThisTurn++;
    }

    private static void initAnimSlots()
    {
        // Bounds grow 21 pixels per column or row, plus half the view. For example, a 10x10 board
        // gives left -298, right 298, top -104 and bottom 324.
        animBoundLeft = -boardCols * 21 - viewWidth / 2;
        animBoundTop = -(viewHeight / 2);
        animBoundRight = boardRows * 21 + viewWidth / 2;
        animBoundBottom = (boardRows + boardCols) * 11 + viewHeight / 2;
        // Masking off the sign bit keeps % non-negative. This gives a coin flip.
        spinUpperBand = ((0 + (random.nextInt() & Integer.MAX_VALUE) % 2) == 0);
        spinFromLeft = false;
        for(int i = 0; i < 2; i++)
        {
            animSlots[i] = createSpriteState(105);
            launchAnimSlot(animSlots[i], animSlotState[i]);
        }
    }

    private static void restartAnimSlot(int slotIndex)
    {
        if(slotIndex < 0)
        {
            launchAnimSlotSideways(animSlots[slotIndex], animSlotState[slotIndex], spinFromLeft, spinUpperBand);
        }
        else if(slotIndex < 0)
        {
            launchAnimSlotSideways(animSlots[slotIndex], animSlotState[slotIndex], spinFromLeft, !spinUpperBand);
        }
        else if(slotIndex < 2)
        {
            launchAnimSlot(animSlots[slotIndex], animSlotState[slotIndex]);
        }
    }

    private static void launchAnimSlotSideways(short[] s, int[] frameInfo, boolean fromLeft, boolean upperBand)
    {
        // speedX falls in 825678 to 1376130 and speedY in 72050 to 115280. Starting from the right negates
        // speedX.
        int speedX = 825678 + (random.nextInt() & Integer.MAX_VALUE) % 550453;
        int speedY = 72050 + (random.nextInt() & Integer.MAX_VALUE) % 43231;
        // Start from the left or the right edge
        int startX;
        if(fromLeft)
        {
            startX = animBoundLeft;
        }
        else
        {
            startX = animBoundRight;
            speedX = -speedX;
        }

        // Randomize speeds and positions
        int dy = animBoundBottom - animBoundTop;
        int y;
        // With upperBand set, y lands in the upper band, from dy/8 to 7dy/16 below the top. Otherwise
        // it lands from dy/2 to 3dy/4. For example, dy 428 gives 53 to 186, or 214 to 321.
        if(upperBand)
        {
            y = animBoundTop + dy / 8 + (0 + (random.nextInt() & Integer.MAX_VALUE) % (5 * dy / 16
                - 0 + 1));
        }
        else
        {
            y = animBoundTop + dy / 2 + (0 + (random.nextInt() & Integer.MAX_VALUE) % (dy / 4
                - 0 + 1));
        }

        fillSpriteBounds(startX, y, speedX, speedY, s, frameInfo);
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
        spinUpperBand = !spinUpperBand;
    }

    private static void launchAnimSlot(short[] s, int[] frameInfo)
    {
        int boundsWidth = animBoundRight - animBoundLeft;
        int x = animBoundLeft + boundsWidth / 2 + (-boundsWidth / 4 + (random.nextInt() & Integer.MAX_VALUE) % (3 * boundsWidth / 4
                - -boundsWidth / 4 + 1));

        // Starts on the bottom bound with both values negative.
        fillSpriteBounds(x, animBoundBottom
            , -(825678 + (random.nextInt() & Integer.MAX_VALUE) % 1376131)
            , -(1441660 + (random.nextInt() & Integer.MAX_VALUE) % 2162491), s, frameInfo);
        frameInfo[6] = 0;
        // Range 5000 to 15000.
        frameInfo[7] = 5000 + (random.nextInt() & Integer.MAX_VALUE) % 10001;

        startSpriteLoop(s);
    }

    private static int[][] keyCodeMap2 = {{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112},
            {KEY_STAR, 123}, {KEY_POUND, 124}, {-6, 108}, {-7, 107}, {KEY_NUM3, 115}, {KEY_NUM1, 113},
            {KEY_NUM2, 114}, {KEY_NUM8, 120}, {KEY_NUM4, 116}, {KEY_NUM6, 118}, {KEY_NUM5, 117}, {-5, 125}};

    /**
     * Fills an animSlotState row: [0],[1] start position, [2],[3] velocity, [4],[5] end position.
     * Only [0] to [5] are written, so the phase in [6] and the timer in [7] must be set
     * separately.
     */
    private static void fillSpriteBounds(int x, int y, int dirX, int dirY, short[] rec, int[] out) {
        short type = rec[0];
        short[] box = spriteSequences[type][1][0];
        short boxX = box[0];
        short boxY = box[1];
        short boxWidth = box[2];
        short boxHeight = box[3];
        int startX;
        int endX;
        // A positive direction starts the sprite before x, with its bounding box fully on the low
        // side. For example, x = 100, boxX = 4 and boxWidth = 20 give a start of 76, stored as 76 << 16 =
        // 4980736.
        if (dirX > 0) {
            startX = x - (boxX + boxWidth);
            endX = animBoundRight - boxX;
        } else {
            startX = x - boxX;
            endX = animBoundLeft - (boxX + boxWidth);
        }
        int startY;
        int endY;
        if (dirY > 0) {
            startY = y - (boxY + boxHeight);
            endY = animBoundBottom - boxY;
        } else {
            startY = y - boxY;
            endY = animBoundTop - (boxY + boxHeight);
        }
        // positions are stored as 16.16 fixed point
        out[0] = startX << 16;
        out[1] = startY << 16;
        out[2] = dirX;
        out[3] = dirY;
        out[4] = endX << 16;
        out[5] = endY << 16;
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
                        advanceAnimation(elapsed, animSlots[slot]);
                        markSpriteDirty(animSlots[slot]);
                        break;
                    case 2:
                        restartAnimSlot(slot);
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
            // mapOffsetX/mapOffsetY add the view offset.
            if (animSlots[slot] != null && (state = animSlotState[slot])[6] == 1) {
                int x = mapOffsetX + (state[0] >> 16);
                int y = mapOffsetY + (state[1] >> 16);
                drawSpriteAt(g, animSlots[slot], x, y);
            }
        }
    }

    private static void updateTutorial() {
        if (gameMode == 3) {
            updateLesson();
        }
    }

    /**
     * The resource parts must be read in this order. Any failure is swallowed and setup continues
     * with whatever was loaded.
     */
    private static void loadGameData() {
        try {
            DataInputStream stream;
            loadUnitTypeStats(stream =
                                  new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/s")));
            readDamageMatrix(stream);
            readTemplates(stream);
            stream.close();
        } catch (Exception e) {
        }
        loadSpriteBank(0);
        loadSpriteBank(1);
        loadSpriteBank(10);
        resetView();
        setViewport(0, 0, 176, 188);
        showCursor();
        loadSprites();
        wheelIcons = new short[6][];
        wheelIcons[0] = createSpriteState(2);
        wheelIcons[1] = createSpriteState(1);
        wheelIcons[2] = createSpriteState(0);
        wheelIcons[3] = createSpriteState(3);
        wheelIcons[5] = createSpriteState(5);
        wheelIcons[4] = createSpriteState(4);
        bonusStep = 50;
        recruitLimit = 2;
        researchLimit = 1;
    }

    private static void startNewGame() {
        System.gc();
        levelCap = -1;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        stepProgress();
        missionTextId = 2;
        loadConfig(currentMission);
        stepProgress();
        int[][] players;
        (players = new int[2][3])[0][0] = 0;
        players[0][1] = 0;
        players[0][2] = startLevel;
        players[1][1] = 1;
        players[1][2] = startLevel;
        // The second player gets 1 in column 0 only outside modes 1 and 3.
        if (gameMode != 1 && gameMode != 3) {
            players[1][0] = 1;
        } else {
            players[1][0] = 0;
        }
        initPlayers(2, players);
        bonusStep = 50;
        recruitLimit = 2;
        researchLimit = 1;
        // Mode 2 loads with 0, campaign 1 of mode 3 with 5, and everything else with 1.
        int mode = 1;
        if (gameMode == 2) {
            mode = 0;
        } else if (gameMode == 3 && lessonNumber == 1) {
            mode = 5;
        }
        loadLevel(currentMission, mode);
        roundCount = 0;
        newRoundPending = true;
        busyCount = 0;
        // The bound is inclusive, so maxActorIndex must stay below 190, the size of actorTable and
        // actorUsed.
        for (int i = 0; i <= maxActorIndex; i++) {
            if (actorUsed[i]) {
                short[] rec;
                short owner = (rec = actorTable[i][0])[8];
                // Only records of kind 4 with an owner are counted; flags 0, 1 and 2 go to stats
                // 23, 24 and 25, and any other flag goes to stat 15.
                if (rec[1] == 4 && owner != -1) {
                    short flag;
                    if ((flag = rec[9]) == 0) {
                        playerStats[owner][23]++;
                    } else if (flag == 1) {
                        playerStats[owner][24]++;
                    } else if (flag == 2) {
                        playerStats[owner][25]++;
                    } else {
                        playerStats[owner][15]++;
                    }
                }
            }
        }
        initAnimSlots();
        currentMode = 0;
        activePlayer = -1;
        if (gameMode == 3) {
            advancePlayer(true);
            beginPlay();
        } else {
            nextTurn();
        }
        if (!lessonActive) {
            selectNextFreeUnit(false, true);
        }
        cyclingUnits = true;
        System.gc();
        if (gameMode == 2 || gameMode == 0) {
            initScoreTable();
        }
    }

    private static void unloadLevel() {
        if (gameMode != 2 && gameMode != 0) {
            if (gameMode == 3) {
                endPlay();
            }
        } else {
            stopAutoPlay();
        }
        releasePlayers();
        templateTable = null;
        clearUnitTypeStats();
        clearDamageTable();
        // The rows are cleared before the array is dropped, ahead of the System.gc() below.
        if (wheelIcons != null) {
            for (int i = 0; i < 6; i++) {
                wheelIcons[i] = null;
            }
            wheelIcons = null;
        }
        // The units, the map, the back buffer, the overlay and the cursor go too, so the next
        // game (new or continued) starts from an empty entity table.
        resetAll();
        releaseTables();
        loadSpriteBank(0);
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
        updateBoard(elapsed);
        updateAnimSlots(elapsed);
        if (gameMode == 3 && isDialogOpen) {
            isDialogOpen = false;
        }
        switch (currentMode) {
        case 0:
            if (delayTicks == 0L) {
                if (lessonActive) {
                    updateTutorial();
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
            if (busyCount == 0) {
                processActionState();
            }
            break;
        default:
            break;
        }
    }

    private static void paintGame(Graphics g) {
        if (dirtyScreen) {
            invalidateView();
        }
        drawBoard(g);
        paintAnimSlots(g);
        paintScreen(g);
    }

    private static void startAttack(short[][] attacker, short[][] defender) {
        damageAmount = computeDamage(attacker, defender, false);
        prepareCombat(attacker, defender);
        changeMode(1);
    }

    private static void startCapture(short[][] attacker, short[][] defender) {
        // Integer division truncates, so a damage of 7 becomes 3.
        damageAmount = computeDamage(attacker, defender, false) / 2;
        prepareCombat(attacker, defender);
        changeMode(3);
    }

    private static void prepareCombat(short[][] attacker, short[][] defender) {
        selectedUnits = defender;
        attackingUnit = attacker;
        int dx = attacker[1][1] - defender[1][1];
        int dy = attacker[1][2] - defender[1][2];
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
        int attackerFacing = 0;
        int defenderFacing = 3;
        if (dx < 0) {
            attackerFacing = 2;
            defenderFacing = 1;
        } else if (dx > 0) {
            attackerFacing = 1;
            defenderFacing = 2;
        } else if (dy < 0) {
            attackerFacing = 3;
            defenderFacing = 0;
        }
        setActorDirection(attacker, attackerFacing);
        setActorDirection(defender, defenderFacing);
        restartSprite(attacker, 2);
        restartSprite(defender, 3);
        startSpriteEntry(attacker, true);
        startSpriteEntry(defender, true);
    }

    private static void endTurn() {
        wasJustPlaced = false;
        nextTurn();
        selectNextFreeUnit(false, false);
        // Panel 208 + activePlayer is shown when the new active player's stat 0 is zero; otherwise
        // panel 210 is shown. The 800 delay holds off the next turn while it is displayed.
        int panel = 210;
        if (playerStats[activePlayer][0] == 0) {
            panel = 208 + activePlayer;
        }
        openPanelCentered(panel);
        delayTicks = 800L;
    }

    private static void selectNextFreeUnit(boolean advance, boolean immediate) {
        int[] list;
        // A null list means the active player has no free units, and the cursor stays where it is.
        if ((list = listFreeUnits(activePlayer)) == null) {
            return;
        }
        if (!advance) {
            // Without advance, the search starts at the first unit whose flag [0][9] is 1, or else
            // at the first unit. It moves one further, wrapping around, if that unit is already
            // under the cursor.
            cycleIndex = -1;
            for (int i = 0; i < list.length && cycleIndex == -1; i++) {
                short[][] unit;
                if ((unit = getSprite(list[i]))[0][9] == 1) {
                    cycleIndex = i;
                }
            }
            if (cycleIndex == -1) {
                cycleIndex = 0;
            }
            int x = boardCursorX / 1;
            int y = boardCursorY / 1;
            if (tileGrid[y][x][5] == list[cycleIndex]) {
                cycleIndex++;
                cycleIndex %= list.length;
            }
        } else {
            cycleIndex++;
            cycleIndex %= list.length;
        }
        short[][] unit;
        short tileX = (unit = getSprite(list[cycleIndex]))[1][1];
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

    private static void returnToBoard() {
        if (gameMode == 3 && isDialogOpen) {
            isDialogOpen = false;
        }
        if (dialogUnitSprite != null) {
            dialogUnitSprite = null;
        }
        if (levelListSprites != null) {
            levelListSprites = null;
        }
        addDirtyRect(0, 0, 176, 188);
        currentMode = 0;
        updateCursorTileInfo();
        appState = 4;
    }

    private static void openBuildingMenu(short[][] building) {
        selectedUnits = building;
        if (building[0][9] == 0) {
            selectedUnitType = 0;
            carouselIndex = 0;
            openMenu(23);
        } else {
            carouselIndex = 0;
            openMenu(18);
        }
        enterMenuState();
    }

    /**
     * Only the first kindStrengthBonus row whose key matches is added; setting i to the length ends
     * the loop. rec[4] == 0 means no bonus lookup is done.
     */
    private static int getTileStrength(short[] rec) {
        short type = rec[1];
        byte index = tileRecords[type][0];
        int strength = terrainProps[index][0];
        if (kindStrengthBonus != null && rec[4] != 0) {
            short[][] occupant;
            short key = (occupant = getSprite(rec[4]))[1][0];
            for (int i = 0; i < kindStrengthBonus.length; i++) {
                if (kindStrengthBonus[i][0] == key) {
                    strength += kindStrengthBonus[i][1];
                    i = kindStrengthBonus.length;
                }
            }
        }
        return strength;
    }

    private static short[][] getUnitAtCursor() {
        int x = boardCursorX / 1;
        int y = boardCursorY / 1;
        short unitId;
        return getSprite(unitId = tileGrid[y][x][5]);
    }

    private static void startAttackSelection(short[][] unit) {
        showAttackRange(unit, boardCursorX / 1, boardCursorY / 1);
        cursorMode = 3;
    }

    private static void startCaptureSelection(short[][] unit) {
        showAttackRange(unit, boardCursorX / 1, boardCursorY / 1);
        cursorMode = 4;
    }

    private static void startMoveSelection(short[][] unit) {
        showMoveRange(unit, boardCursorX / 1, boardCursorY / 1);
        cursorMode = 2;
    }

    private static void setSoundOn(boolean on) {
        if (on) {
            musicVolume = 100;
            musicEnabled = true;
            ensureBackgroundMusic();
        } else {
            musicVolume = 0;
            stopBackgroundMusic();
            musicEnabled = false;
        }
    }

    private static void selectStartLevel(int level) {
        startLevel = level;
        // A currentMenu of 10 sends the choice to the build menu instead of the main menu.
        if (currentMenu == 10) {
            startTwoPlayerGame();
        } else {
            startVsComputerGame();
        }
    }

    private static void selectLanguage(int language) {
        languageIndex = language;
        beginProgress(218, 5);
        loadStageText(languageIndex);
        endProgress();
    }

    private static void setHelpMenuParent(int on) {
        // Any nonzero value selects frame 27.
        if (on == 0) {
            menuParents[12] = 28;
        } else {
            menuParents[12] = 27;
        }
    }

    private static void startVsComputerGame() {
        gameMode = 0;
        isContinuing = false;
        enterLoadingState();
    }

    private static void startTwoPlayerGame() {
        gameMode = 1;
        isContinuing = false;
        enterLoadingState();
    }

    private static void startCampaignGame() {
        startLevel = 0;
        gameMode = 2;
        isContinuing = false;
        enterLoadingState();
    }

    private static void startLesson(int lesson) {
        startLevel = 0;
        lessonNumber = lesson;
        gameMode = 3;
        isContinuing = false;
        currentMission = 0;
        enterLoadingState();
    }

    private static void continueVsComputerGame() {
        // Only reachable once slot 0 has been saved, since saveSlot(0) sets bit 1.
        if ((savedSlotMask & 1) == 0) {
            return;
        }
        gameMode = 0;
        isContinuing = true;
        enterLoadingState();
    }

    private static void continueTwoPlayerGame() {
        // Requires bit 2, set by saveSlot(1).
        if ((savedSlotMask & 2) == 0) {
            return;
        }
        gameMode = 1;
        isContinuing = true;
        enterLoadingState();
    }

    private static void continueCampaignGame() {
        // Requires bit 4, set by saveSlot(2).
        if ((savedSlotMask & 4) == 0) {
            return;
        }
        gameMode = 2;
        isContinuing = true;
        enterLoadingState();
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
     * Input is ignored while inputBlocked is set. A mapped key is queued as its action index, the row
     * of actionKeyCodes that lists it; an unmapped key is queued as its raw code.
     */
    public final void keyPressed(int keyCode) {
        if (hidden) {
            hidden = false;
        }
        if (inputBlocked) {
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
            // persists savedSlotMask in record 1.
            savedSlotMask |= flag;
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
            languageIndex = stream.readByte();
            unlockedMissions = stream.readByte();
            savedSlotMask = stream.readByte();
            musicVolume = stream.readByte();
            showUnitStrength = stream.readBoolean();
        } catch (IOException e) {
        }
    }

    /**
     * Each value is written as one byte, so it must fit in -128 to 127. musicVolume of 100 and the
     * savedSlotMask bits 1 to 4 do.
     */
    private static void writeSettings(DataOutputStream stream) {
        try {
            stream.writeByte((byte) languageIndex);
            stream.writeByte((byte) unlockedMissions);
            stream.writeByte((byte) savedSlotMask);
            stream.writeByte((byte) musicVolume);
            stream.writeBoolean(showUnitStrength);
        } catch (IOException e) {
        }
    }
    //状态值

    /**
     * The read order must match saveState field by field: header bytes, the anim table, the player
     * count, 26 ints per player, 32 flag bytes per player, 3 map ints per player, then the
     * entities. An IOException stops the load partway and leaves the fields read so far in place.
     */
    private static void loadState(DataInputStream stream) {
        try {
            currentMission = stream.readByte();
            roundCount = stream.readInt();
            activePlayer = stream.readByte();
            levelCap = stream.readByte();
            showUnitStrength = stream.readBoolean();
            byte posX = stream.readByte();
            byte posY = stream.readByte();
            playerCount = 2;
            researchThisTurn = stream.readByte();
            recruitsThisTurn = stream.readByte();
            recruitLimit = stream.readByte();
            missionTextId = 2;
            loadConfig(currentMission);
            introPanelsShown = true;
            loadUnitTypeStats(stream);
            stepProgress();
            byte count;
            // The row count comes from the stream, not from playerCount, which is set to 2 above.
            playerStats = new int[count = stream.readByte()][26];
            for (int row = 0; row < count; ++row) {
                for (int col = 0; col < 26; ++col)
                    playerStats[row][col] = stream.readInt();
                loadUnitSprites(playerStats[row][1], playerStats[row][2]);
            }
            availableTemplates = new byte[count][32];
            for (int row = 0; row < count; ++row) {
                for (int col = 0; col < 32; ++col)
                    availableTemplates[row][col] = stream.readByte();
            }
            ownedTemplateBits = new int[count][3];
            for (int row = 0; row < count; ++row) {
                for (int col = 0; col < 3; ++col)
                    ownedTemplateBits[row][col] = stream.readInt();
            }
            loadLevel(currentMission, 2);
            readEntities(stream, true, false);
            stepProgress();
            if (gameMode == 2 || gameMode == 0) {
                initScoreTable();
            }
            setCursorPosition(posX, posY);
            scrollToTile(posX, posY, 0L);
            currentMode = 0;
            return;
        } catch (IOException ex) {
            return;
        }
    }

    private static void saveState(DataOutputStream stream) {
        try {
            stream.writeByte((byte)currentMission);
            stream.writeInt(roundCount);
            stream.writeByte((byte)activePlayer);
            stream.writeByte((byte)levelCap);
            stream.writeBoolean(showUnitStrength);
            // Cursor positions are stored as single bytes, so only values from -128 to 127 survive
            // a save and load.
            stream.writeByte((byte)(boardCursorX / 1));
            stream.writeByte((byte)(boardCursorY / 1));
            stream.writeByte((byte)researchThisTurn);
            stream.writeByte((byte)recruitsThisTurn);
            stream.writeByte((byte)recruitLimit);
            // Only row 0 of the anim table is saved. Column c holds recruitCounts[0][c] + 3 entries
            // (5, 6, 7 and 7, so 25 in all). Each entry is 15 bytes: fields 11 and 12 as shorts,
            // then fields 0 to 10 narrowed to bytes.
            for (int row = 0; row < 1; ++row) {
                for (int col = 0; col < 4; ++col) {
                    for (int index = 0; index < recruitCounts[row][col] + 3; ++index) {
                        stream.writeShort(unitTypeStats[row][col][index][11]);
                        stream.writeShort(unitTypeStats[row][col][index][12]);
                        for (int field = 0; field < 11; ++field)
                            stream.writeByte((byte)unitTypeStats[row][col][index][field]);
                    }
                }
            }
            stream.writeByte((byte)playerCount);
            for (int row = 0; row < playerCount; ++row) {
                for (int col = 0; col < 26; ++col)
                    stream.writeInt(playerStats[row][col]);
            }
            // Missing tables are created as zeros so the save still writes a complete record that
            // loadState can read back.
            if (ownedTemplateBits == null) ownedTemplateBits = new int[playerCount][3];
            if (availableTemplates == null) availableTemplates = new byte[playerCount][32];
            for (int row = 0; row < playerCount; ++row) {
                for (int col = 0; col < 32; ++col)
                    stream.writeByte((byte)availableTemplates[row][col]);
            }
            for (int row = 0; row < playerCount; ++row) {
                for (int col = 0; col < 3; ++col)
                    stream.writeInt(ownedTemplateBits[row][col]);
            }
            int[] entityIds;
            int entityCount;
            entityIds = findSpritesByType(4);
            entityCount = 0;
            if (entityIds != null) entityCount = entityIds.length;
            // The entity count is one byte; each entity writes four bytes and then its unit state.
            stream.writeByte((byte)entityCount);
            for (int i = 0; i < entityCount; ++i) {                
                short[][] entity;
                entity = getSprite(entityIds[i]);
                short[] header = entity[0];
                stream.writeByte((byte)header[8]);
                stream.writeByte((byte)header[9]);
                stream.writeByte((byte)getUnitX(entityIds[i]));
                stream.writeByte((byte)getUnitY(entityIds[i]));
                writeUnitState(stream, entityIds[i]);
            }
            return;
        } catch (IOException ex) {
            return;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        onPlayerEvent(player, event);
    }

    private static void initMusicPlayers() {
        if (musicPlayers != null) {
            releaseAllPlayers();
        }
        musicPlayers = new Player[2];
        musicLoops = new boolean[2];
        musicRefCounts = new byte[2];
        for (int index = 0; index < 2; ++index) {
            musicRefCounts[index] = 0;
        }
    }

    private static void startPlayer(int index, String resource, String type, boolean loop) {
        try {
            // Each slot is reference counted, and the player is created and realized only on the
            // first request. If creation throws, the count is not raised.
            if (musicRefCounts[index] == 0) {
                musicLoops[index] = loop;
                InputStream resourceAsStream = Class.forName("GameCanvas").getResourceAsStream(resource);
                musicPlayers[index] = Manager.createPlayer(resourceAsStream, type);
                musicPlayers[index].realize();                
                while (musicPlayers[index].getState() != Player.REALIZED) {
                    Thread.currentThread().yield();
                }                
                // playerListener must already be set (the constructor does this) or the player
                // gets no listener.
                musicPlayers[index].addPlayerListener(playerListener);
            }
            musicRefCounts[index]++;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void prefetchPlayer(int index) {
        if (musicPlayers[index].getState() != Player.PREFETCHED) {
            try {
                musicPlayers[index].prefetch();
            } catch (Exception ex) {
                return;
            }
            while (musicPlayers[index].getState() != Player.PREFETCHED) {
                Thread.currentThread().yield();
            }
        }
    }

    /**
     * The first slot requested becomes the current track (currentTrack). The next one is queued in
     * queuedTrack and started by onPlayerEvent when the current track ends.
     */
    private static void playMusic(int slot, String name) {
        startPlayer(slot,  "/" + name + ".mid", "audio/midi", true);
        if (currentTrack == -1) {
            currentTrack = slot;
            return;
        }
        if (queuedTrack == -1) {
            queuedTrack = slot;
        }
    }

    private static void releasePlayer(int index) {
        if (musicRefCounts[index] > 0) {
            musicRefCounts[index]--;
            if (musicRefCounts[index] == 0) {
                try {
                    musicPlayers[index].close();
                    musicPlayers[index] = null;
                } catch (Exception ex) {
                }
                musicLoops[index] = false;
            }
            // Clearing the slot id happens on every release, even when other references keep the
            // player open.
            if (index == currentTrack) {
                currentTrack = -1;
            } else if (queuedTrack == index) {
                queuedTrack = -1;
            }
        }
    }

    private static void releaseAllPlayers() {
        for (int index = 0; index < musicPlayers.length; ++index) {
            if (musicPlayers[index] != null) {
                // The count is forced to 1 so the following releasePlayer closes the player
                // whatever its real count was.
                musicRefCounts[index] = 1;
                stopPlayback(index);
                releasePlayer(index);
                musicPlayers[index] = null;
            }
        }
        currentTrack = -1;
        queuedTrack = -1;
    }

    private static void startPlayback(int index) {
        // A slot that is already started, or equal to currentMusicSlot, is left alone. When
        // musicEnabled is false the player is only prefetched, not started.
        if (index != -1 && index != currentMusicSlot && musicPlayers[index] != null && musicPlayers[index].getState() != Player.STARTED) {
            prefetchPlayer(index);
            if (musicLoops[index]) {
                musicPlayers[index].setLoopCount(-1);
            }
            try {
                if (musicEnabled) {
                    musicPlayers[index].start();
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    private static void stopPlayback(int index) {
        try {
            if (musicPlayers[index] != null) {
                musicPlayers[index].stop();
            }
        } catch (Exception ex) {
        }
        currentMusicSlot = -1;
    }

    private static void onPlayerEvent(Player player, String event) {
        try {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                // This advances to the queued track only when the current track is the one that
                // ended. With currentTrack at -1 the array access throws, and the catch discards
                // the event.
                if (player.equals(musicPlayers[currentTrack]) && queuedTrack != -1) {
                    releasePlayer(currentTrack);
                    currentTrack = queuedTrack;
                    queuedTrack = -1;
                    startPlayback(currentTrack);
                }
            } else if (event.equals("recordStopped") || event.equals(PlayerListener.STOPPED)) {
                // A stopped player gives up its prefetched resources here, and startPlayback
                // prefetches it again before the next start.
                player.deallocate();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    private static void ensureBackgroundMusic() {
        if (musicRefCounts != null  && !isMusicOn) {
            if (musicRefCounts[0] == 0) {
                playMusic(0, "0");
            }
            if (musicEnabled) {
                startPlayback(0);
            }
        }
    }

    private static void stopBackgroundMusic() {
        stopPlayback(0);
        releasePlayer(0);
    }

    private static void pauseMusic() {
        // Music pausing is a three-step cycle: hideNotify moves 0 to 1, showNotify moves 1 to 2,
        // and the game loop moves 2 back to 0 and turns sound on. Resuming therefore happens on
        // the game thread, not in the notify callback.
        if (musicPauseState == 0 && musicEnabled) {
            setSoundOn(false);
            ++musicPauseState;
        }
    }

    private static void resumeMusicState() {
        if (musicPauseState == 1) {
            ++musicPauseState;
        }
    }

    private static void applyPendingMusic() {
        if (musicPauseState == 2) {
            musicPauseState = 0;
            setSoundOn(true);
        }
    }

    private static void buildBackgroundImage() {
        // The screen is 176x208. The interior is tiled with 44x44 cells cut from buttonImage at y
        // offset 22. The borders are drawn afterwards so they cover any cell that runs past the
        // 28-pixel side columns or the 22-pixel top and bottom strips.
        backgroundImage = Image.createImage(176, 208);
        Graphics graphics = backgroundImage.getGraphics();
        for (int x = 28; x < 148; x += 44) {
            for (int y = 22; y < 186; y += 44) {
                graphics.setClip(x, y, 44, 44);
                graphics.drawImage(buttonImage, x - 0, y - 22, 20);
            }
        }
        int toggle = 0;
	// Here x steps horizontally, to 52 and 112. The bottom strip reuses
	// the top artwork rotated 180 degrees (transform 3).
	for (int x = 52; x < 124; x += 60) {
            graphics.setClip(x, 0, 60, 22);
            graphics.drawImage(buttonImage, x - 44, -22, 20);
            graphics.setClip(x, 186, 60, 22);
            graphics.drawRegion(buttonImage, 44, 22, 60, 22, 3,  x, 186, 20);
        }
        // toggle alternates between two 28-pixel-wide side pieces, so the side columns alternate
        // every 30 pixels.
        for (int y = 22; y < 186; y += 30) {
            graphics.setClip(0, y, 28, 30);
            graphics.drawImage(buttonImage, -44 - 28 * toggle, y - 44, 20);
            graphics.setClip(148, y, 28, 30);
            graphics.drawRegion(buttonImage, 44 + 28 * toggle, 44, 28, 30, 3, 148, y, 20);
            ++toggle;
            toggle %= 2;
        }
        graphics.setClip(0, 0, 52, 22);
        graphics.drawImage(buttonImage, 0, 0, 20);
        graphics.setClip(124, 186, 52, 22);
        graphics.drawRegion(buttonImage, 0, 0, 52, 22, 3, 124, 186, 20);
        graphics.setClip(124, 0, 52, 22);
        graphics.drawImage(buttonImage, 72, 0, 20);
        graphics.setClip(0, 186, 52, 22);
        graphics.drawRegion(buttonImage, 52, 0, 52, 22, 3, 0, 186, 20);
        backgroundReady = true;
    }

    private static void drawBackground(Graphics graphics) {
        // The background is built once, and only after buttonImage has loaded. If the image failed
        // to load, nothing is drawn.
        if (!backgroundReady && buttonImage != null) {
            buildBackgroundImage();
        }
        if (backgroundImage != null) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
    }
    
    public GameCanvas(Display display) {
        // The first state shows the /v.png splash through paint.
        appState = 7;
        playerListener = this;        
        try {
            buttonImage = Image.createImage("/p.png");
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The timestamp is reset so the next frame's elapsed time does not include time spent outside
     * the loop.
     */
    public static void resetFrameTimer() {
        frameTimestamp = System.currentTimeMillis();
        dirtyScreen = true;
    }

    public final void run() {
        gameLoopRunning = true;
        hidden = false;
        int firstMenu = 34;
        while (gameLoopRunning) {
            long now;
            long elapsed = (now = System.currentTimeMillis()) - frameTimestamp;
            frameTimestamp = now;
            // A gap of one second or more, or a backwards clock jump, counts as a single
            // millisecond with a full redraw, so timers do not jump after a stall.
            if (elapsed >= 1000L || elapsed < 0L) {
                elapsed = 1L;
                dirtyScreen = true;
            }
            if (hidden) {
                // This busy-waits on the game thread until keyPressed clears hidden. The frame
                // after that is treated as 1 ms and redrawn in full.
                while (hidden) {
                    Thread.yield();
                }
                dirtyScreen = true;
                elapsed = 1L;
            } else {
                inputBlocked = false;
            }
            applyPendingMusic();
            switch (appState) {
                // Cases 0, 1 and 2 have no break on purpose: a fresh start loads the saved game,
                // then the shared resources, then runs the first timer update in the same pass.
                case 0: {
                    inputBlocked = true;
                    beginProgress(-1, 11);
                    gameLoopRunning = true;
                    backBuffer = null;
                    loadSavedGame();
                    stepProgress();
                    loadStageText(languageIndex);
                    stepProgress();
                    if (languageIndex == -1)  firstMenu = 35;
                    appState = 1;                    
                }
                case 1: {
                    visibilityChanged = false;
                    inputBlocked = true;
                    stepProgress();
                    initMusicPlayers();
                    loadSpriteBank(0);
                    stepProgress();
                    loadSprites();
                    loadMenus();
                    stepProgress();
                    openMenu(firstMenu);
                    System.gc();
                    stepProgress();
                    endProgress();
                    // visibilityChanged is cleared at the start of this case and set by showNotify or
                    // hideNotify. If the canvas was hidden or shown during loading, appState stays
                    // 1 and the whole load runs again on the next pass.
                    if (!visibilityChanged) {
                        appState = 2;
                    }
                }
                case 2: {
                    updateTimer(elapsed);
                    break;
                }
                case 3: {                    
                    if (isContinuing) {
                        openMenu(menuParents[currentMenu]);
                    }
                    inputBlocked = true;
                    visibilityChanged = false;
                    beginProgress(218, 17);
                    loadGameData();
                    if (isContinuing) {
                        loadSlot(gameMode);                        
                    } else {
                        startNewGame();
                    }
                    endProgress();
                    appState = 4;
                    break;
                }
                case 4: {
                    updateGame(elapsed);
                    break;
                }
                case 6: {
                    inputBlocked = true;
                    advanceTimer(elapsed, 14);
                    break;
                }
                case 7: {
                    inputBlocked = true;
                    advanceTimer(elapsed, 6);
                    break;
                }	
                case 12: {  //菜单窗口
                    processPanelKeys();
                    updateAnimSlots(0L);
                    break;
                }
                case 14: {
                    inputBlocked = true;
                    advanceTimer(elapsed, 0);
                    break;
                }
                default:
                    break;
            }
            if (gameLoopRunning) {                
                repaint();
                serviceRepaints();
            }
        }
    }

    public static void shutdown() {
        // Players are released before saving. Clearing gameLoopRunning ends the run loop after its
        // current pass and also stops paint from drawing.
        releaseAllPlayers();
        saveGame();
        gameLoopRunning = false;        
    }

    public final void showNotify() {
        dirtyScreen = true;
        visibilityChanged = true;
        resumeMusicState();
    }

    public final void hideNotify() {
        dirtyScreen = true;
        visibilityChanged = true;
        hidden = true;
        pauseMusic();
    }

    public final void paint(Graphics graphics) {
        targetDirectGraphics = DirectUtils.getDirectGraphics(graphics);
        if (!gameLoopRunning) {
            return;
        }
        if (appState == 6) {            
            drawSplash(graphics, "/w.png");
        }
        if (appState == 7) {            
            drawSplash(graphics, "/v.png");
        }
        if (appState == 14) {            
            drawSplash(graphics, "/s.png");
        }
        if (appState == 2) {
            paintMenuScreen(graphics);
        }
        if (appState == 4) {
            paintGame(graphics);
        }
        if (appState == 12) {   //菜单事件
            if (panelReturnState == 2) {
                paintMenuScreen(graphics);
            } else if (panelReturnState == 4) {
                paintGame(graphics);
            }
            drawTextPanel(graphics);
        }
        // State 13 redraws whatever progressReturnState was showing before the progress panel took over. The
        // drawing under the panel is redone only when dirtyScreen is set; the panel itself is
        // drawn every time.
        if (appState == 13) {
            if (dirtyScreen) {
                if (progressReturnState != 14 && progressReturnState != 0 && progressReturnState != 1) {
                    if (progressReturnState == 4) {
                        try {
                            // A NullPointerException from paintGame is dropped so the progress bar
                            // is still drawn.
                            paintGame(graphics);
                        } catch (NullPointerException ex) {}
                    } else {
                        paintMenuScreen(graphics);
                    }
                } else {
                    drawSplash(graphics, "/s.png");
                }
            }
            drawProgress(graphics);
        }
        dirtyScreen = false;
    }

    private static void enterLoadingState() {
        inputBlocked = true;
        appState = 3;
    }

    private static void enterMenuState() {
        inputBlocked = true;
        appState = 2;
    }

    private static void restartGame() {
        inputBlocked = true;
        unloadLevel();
        System.gc();
        beginProgress(218, 17);
        loadGameData();
        startNewGame();
        endProgress();
        appState = 4;
    }

    private static void gotoMenuState() {
        inputBlocked = true;
        if (gameMode == 3) {            
            openMenu(2);
        } else {
            openMenu(31);
        }
        // A pending switch to state 3 is kept rather than replaced by state 2.
        if (appState != 3) {
            enterMenuState();
        }
    }

    private static void quitToLessonMenu() {
        inputBlocked = true;
        unloadLevel();
        openMenu(2);
        enterMenuState();
    }

    private static void processPanelKeys() {
        if (panelTextId != -1) {
            // Action 0 scrolls up and action 1 scrolls down, clamped to 0..panelScrollMax; action
            // 6 closes the panel. The queue is emptied afterwards so each action is handled once.
            for (int k = 0; k < commandCount; ++k) {
                int action;
                if ((action = actionQueue[k]) == 0) {                    
                    --panelScroll;
                    if (panelScroll < 0) {
                        panelScroll = 0;
                    }
                }
                if (action == 1) {                    
                    ++panelScroll;
                    if (panelScroll > panelScrollMax) {
                        panelScroll = panelScrollMax;
                    }
                }
                if (action == 6) {
                    closePanel();
                }
            }
            commandCount = 0;
        }
    }

    private static void drawTextPanel(Graphics graphics) {
        if (panelTextId != -1) {
            if (panelMode == 0) {
                drawPanelFrame(graphics, 5, 147, 166, 41, panelTextId, 20);
                return;
            }
            drawPanelFrame(graphics, 29, 78, 117, 52, panelTextId, 17);
        }
    }

    private static void drawPanelFrame(Graphics graphics,int x,int y,int width,int height,int textId,int anchor) {
        for (int px = x; px < x + width; px += 44) {
            for (int py = y; py < y + height; py += 44) {
                graphics.setClip(x, y, width, height);
                graphics.clipRect(px, py, 44, 44);
                graphics.drawImage(buttonImage, px - 0, py - 22, 20);
            }
        }
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, height - 1);
        drawWrappedText(graphics, textId, x + 2,y + 2 + panelTextOffset,width - arrowIcons[0][12] - 2,height - 4,panelScroll,anchor);
        if (panelScroll != 0) {
            drawSpriteAt(graphics, arrowIcons[0], x + width - arrowIcons[0][12], y);
        }
        if (panelScroll != panelScrollMax) {
            drawSpriteAt(graphics, arrowIcons[1], x + width - arrowIcons[0][12], y + height - arrowIcons[0][13]);
        }
        drawSpriteAt(graphics, barIcons[0], 2, 188 + (20 - barIcons[3][13]) / 2);    
    }

    private static void openPanel(int id) {
        panelTextId = id;
        panelMode = 0;
        panelScroll = 0;
        // panelScrollMax is the number of wrapped lines minus the lines that fit in 37 pixels. For
        // example, with a sprite height of 10 each line takes 12 pixels, so 3 lines fit, and 5
        // lines give a maximum scroll of 2.
        panelScrollMax = countLines(id, 166 - arrowIcons[0][12] - 2);
        panelScrollMax -= 37 / (getLineHeight() + 2);
        if (panelScrollMax < 0) {
            panelScrollMax = 0;
        }
        // The current state is saved so closePanel can return to it. State 12 then draws that
        // state beneath the panel.
        panelReturnState = appState;
        appState = 12;
        leftSoftKeyEnabled = true;
        rightSoftKeyEnabled = false;
        panelTextOffset = 0;
    }

    private static void openPanelCentered(int id) {
        openPanel(id);
        panelMode = 1;
        // panelTextOffset becomes a vertical offset that centres the text. For example, 2 lines of 12
        // pixels give (41 - 24) / 2 = 8, which drawPanelFrame adds to the text y.
        panelTextOffset = countLines(id, 166);
        panelTextOffset *= getLineHeight() + 2;
        panelTextOffset = (41 - panelTextOffset) / 2;
    }

    private static void closePanel() {
        panelTextId = -1;
        if (panelMode == 0) {
            addDirtyRect(5, 147, 166, 41);
        } else {
            addDirtyRect(29, 78, 117, 52);
        }
        panelMode = -1;
        updateCursorTileInfo();
        appState = panelReturnState;
    }
    
    /**
     * progressStep set to -1 marks progress as inactive, and stepProgress and advanceProgress do
     * nothing until beginProgress runs. textId is passed to drawWrappedText as the panel's text,
     * and -1 draws the bar alone.
     */
    private static void beginProgress(int textId, int max) {
        progressTextId = textId;
	progressMax = max;
	progressStep = 0;
	repaintProgress();
    }

    private static void endProgress() {
	// The bar is filled to progressMax and drawn once more before progress is marked inactive.
	if (progressStep == -1)  return;
	progressStep = progressMax;
	repaintProgress();
	progressTextId = -1;
	progressStep = -1;
    }

    private static void stepProgress() {
	if (progressStep == -1)  return;
	progressStep++;
	repaintProgress();
    }

    private static void advanceProgress(int amount) {
	if (progressStep == -1)  return;
	progressStep += amount;
	repaintProgress();
    }

    // Temporarily switches to the progress state to repaint the progress panel, then restores the state
    private static void repaintProgress() {
	// The progress panel is drawn by switching appState to 13 for one synchronous repaint and then
	// restoring it. The state being left is kept in progressReturnState, and is saved only when appState is
	// not already 13, so nested calls cannot overwrite it with 13. While the canvas is hidden
	// nothing is drawn and appState is not touched.
	if (hidden) return;
        if (appState != 13)  progressReturnState = appState;
	appState = 13;
	((Canvas) GameMidlet.canvas).repaint();
	((Canvas) GameMidlet.canvas).serviceRepaints();
	appState = progressReturnState;
    }

    private static void drawProgress(Graphics graphics) {
        if (progressStep != -1) {
            drawProgressBar(graphics, 29, 78, 117, 52, progressTextId, 17);
	}
    }

    private static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int textId, int anchor) {
	for (int px = x; px < x + width; px += 44) {
		for (int py = y; py < y + height; py += 44) {
                    graphics.setClip(x, y, width, height);
                    graphics.clipRect(px, py, 44, 44);
                    graphics.drawImage(buttonImage, px - 0, py - 22, 20);
                }
	}
	graphics.setClip(x, y, width, height);
	graphics.setColor(0);
	graphics.drawRect(x, y, width - 1, height - 1);
	if (textId != -1) {
            drawWrappedText(graphics, textId, x + 2, y + 2, width - 4, height - 4, 0, anchor);
	}
	int barX = x + 5;
	int barY = y + height - 5 - 10;
	int barWidth = width - 10;
	int fillWidth;
	// progressMax must not be zero. For example, a 117-wide panel gives a 107-pixel bar, and 5 of
	// 11 steps fill 5 * 107 / 11 = 48 pixels.
	if ((fillWidth = progressStep * barWidth / progressMax) < 0) {
            fillWidth = 0;
	} else if (fillWidth > barWidth) {
            fillWidth = barWidth;
	}
	graphics.setClip(barX, barY, barWidth, 10);
	graphics.setColor(0);
	graphics.drawRect(barX, barY, barWidth - 1, 9);
	graphics.setColor(16711680);
	// The fill sits one pixel inside the outline. A fill width of 0 gives a negative width, so
	// nothing is drawn.
	graphics.fillRect(barX + 1, barY + 1, fillWidth - 2, 8);
    }
}
