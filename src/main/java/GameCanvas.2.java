import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
	

	private static int[][] keyCodeMap = { { 0, 109 }, { 1, 110 }, { 2, 111 }, { 3, 112 }, { 4, 103 }, { 5, 106 }, { 6, 100 }, { 7, 101 }, { 8, 104 }, { 9, 105 } };

	private static int[][] actionKeyCodes = { { -1, 50 }, { -2, 56 }, { -3, 52 }, { -4, 54 }, { 42 }, { 35 }, { -6, 53, -5 }, { -7 }, { 51 }, { 49 } };

	private static int[][] keyCodeMap2 = { { -1, 109 }, { -2, 110 }, { -3, 111 }, { -4, 112 }, { 42, 123 }, { 35, 124 }, { -6, 108 }, { -7, 107 }, { 51, 115 }, { 49, 113 }, { 50, 114 }, { 56, 120 }, { 52, 116 }, { 54, 118 }, { 53, 117 }, { -5, 125 } };

	private static Image[] spriteSheetsAlt;
	private static byte[][][] mapData;
	private static byte[] frameSpacing = new byte[1];
	private static byte[] cursorBuf = new byte[1];
	private static byte[] frameOffsets = new byte[1];
	private static int cameraX3;
	private static int frameCounter = 0;
	private static int[][][] rowData;
	private static int frameCounter2 = 0;
	private static int[] bitStream;
	private static long elapsedMillis = 0L;
	private static Image backBuffer = null;  
	/**
	 * Row counts for animTable are these values plus 3.
	 */
	private static final byte[][] sizeTable = { { 2, 3, 4, 4 }, { 2, 3, 4, 4 } };
	private static short[][][][] animTable;
	private static byte[][] damageMatrix;
	private static Random random = new Random();
	private static short[][][][] animTable3;   
	private static short[][] bankItems;
	private static Image[] effectImages;

	private static short[][][] activeSprites;
	public static int cursorX2;
	public static int cursorY2;
	private static int animFrame3 = 0;
	public static short[][][] tileGrid;
	public static byte boardCols;
	public static byte boardRows;

	private static boolean busy = false;
	private static int bulletCount;
	private static boolean blocked = false;
	private static int[][] playerStats;
	private static boolean canUndo = false;

	private static int itemX;
	private static int cursorFrame;
	private static short[] iconData;
	private static boolean soundOn = true;





	private static void loadAnimTable(DataInputStream stream) {
        try {
            // Groups 0 and 1 hold 5, 6, 7 and 7 entries per row (sizeTable+3). Only group 0 is
            // read: 25 entries of 2 shorts plus 11 bytes each, 375 bytes in all. On IOException
            // the table stays partly filled.
            animTable = new short[3][][][];
            for (int group = 0; group < 2; group++) {
                animTable[group] = new short[4][][];
                for (int row = 0; row < 4; row++) {
                    animTable[group][row] = new short[sizeTable[group][row] + 3][];
                    for (int col = 0; col < sizeTable[group][row] + 3; col++) {
                        animTable[group][row][col] = new short[13];
                        if (group == 0) {
                            animTable[group][row][col][11] = stream.readShort();
                            animTable[group][row][col][12] = stream.readShort();
                            for (int k = 0; k < 11; k++) {
                                animTable[group][row][col][k] = (short) stream.readByte();
                            }
                        } else {
                            // the second group shares the first group's values
                            System.arraycopy(animTable[group - 1][row][col], 0, animTable[group][row][col], 0, 13);
                        }
                    }
                }
            }
            // Group 2 is fixed and is never read from the stream.
            animTable[2] = new short[1][][];
            animTable[2][0] = new short[3][];
            for (int col = 0; col < 3; col++) {
                animTable[2][0][col] = new short[13];
                animTable[2][0][col][0] = 1;
                animTable[2][0][col][2] = 1;
            }
        } catch (IOException ex) {
        
        }
    }


    private static void clearAnimTable() {
        animTable = (short[][][][]) null;
    }

    private static void clearDamageTable() {
        damageMatrix = (byte[][]) null;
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
    private static final boolean hasNoParent(short[][] unit) {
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
        byte kind = levelLayouts[group][slot][type];
        int count = 0;  
        int spriteIndex;
        short[][] sprite;
        (sprite = getSprite(spriteIndex = allocateSprite(kind)))[0][9] = (short) type;
        sprite[0][8] = (short) owner;
        sprite[0][1] = 4;
        sprite[0][12] = animTable[group][slot][type][0];
        sprite[0][13] = animTable[group][slot][type][1];
        sprite[0][14] = animTable[group][slot][type][2];
        sprite[0][15] = animTable[group][slot][type][3];
        sprite[0][6] = animTable[group][slot][type][4];
        sprite[0][10] = animTable[group][slot][type][5];
        sprite[0][5] = animTable[group][slot][type][10];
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
            setSpriteGroup(sprite, dir);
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
        int unused = 0;
        int x = 0;
        short y = 0;
        int drawn = 0;
        if ((sprite[0][11] & 1) != 0) {
            // busy is cleared only for this draw, then restored.
            boolean savedBusy = busy;
            busy = false;
            drawSpriteAt(graphics, iconData, body[9], body[10]);
            busy = savedBusy;
        }
        if ((body[11] & 64) != 0) {
            short posX = body[3];
            short posY = body[4];
            // Isometric screen x. Each term is truncated separately, so posX=5, posY=3 gives
            // offsetX+21+10-6.
            x = offsetX + 21 + 21 * posX / 10 - 21 * posY / 10;
            y = body[10];
            drawn = 1;
            drawNumber(graphics, x, y + body[13] / 2, cursorFrame, true);
        }
        // Draws header[12] at the unit's point. x and y are computed here if the bit-64 branch did
        // not already set them.
        if (soundOn) {
            short spriteId = sprite[0][12];
            if (drawn == 0) {
                short posX = body[3];
                short posY = body[4];
                x = offsetX + 21 + 21 * posX / 10 - 21 * posY / 10;
                y = body[10];
            }
            drawNumber(graphics, x, y, spriteId, true);
        }
    }
       

    private static int computeDamage(short[][] attacker, short[][] defender, boolean critical) {  
        short defX = defender[1][1];
        short defY = defender[1][2];
        int strength = getUnitStrength(tileGrid[defY][defX]);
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
        int result;
        return (result = product * damageMatrix[row][col] / 10000);
    }

  
    private static int[] getTargetsInRange(short[][] unit) {
        short range = unit[0][6];
        // While canUndo or blocked is set, only unit[0][10] counts toward the reach.
        if (canUndo || blocked) {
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
            if ((index = indexOfUnitAt(units, cursorX2, cursorY2)) == -1) {
                if ((index = nearestUnitIndex(units, cursorX2, cursorY2)) == -1) {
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
            short s1 = (unit = getSprite(units[index]))[1][1];
            short s2 = unit[1][2];
            setCursorPosition(s1, s2);
            showSelection(s1, s2, 800L);
            loadTerrainInfo(tileGrid[s2][s1]);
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

    private static void loadSpriteAt(int group, int index) {
        // Banks 0 and 1 are never reached here. Example: group 1, index 3 gives slot 9, and the
        // slot must stay below 11.
        int slot = group * 4 + index;
        slot += 2;
        // Music is stopped for the load and restarted afterwards.
        stopBackgroundMusic();
        loadSprite(slot);
        ensureBackgroundMusic();
    }

    private static void unloadSpriteAt(int group, int index) {
        int slot = group * 4 + index;
        slot += 2;
        unloadSprite(slot);
    }

    private static void initTables() {
        if (animTable3 == null) {
            animTable3 = new short[110][][][];
        }
        if (bankItems == null) {
            bankItems = new short[11][];
        }
        if (effectImages == null) {
            effectImages = new Image[11];
        }
    }

    private static void loadSprite(int index) {
        if (animTable3 == null) {
            animTable3 = new short[110][][][];
        }
        if (bankItems == null) {
            bankItems = new short[11][];
        }
        if (effectImages == null) {
            effectImages = new Image[11];
        }
        if (bankItems[index] != null) {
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
            if ((marker = (stream = new DataInputStream(Class.forName("M").getResourceAsStream(path))).readByte()) != 1) {
                stream.close();
                return;
            }
            if (effectImages[index] == null) {
                while (effectImages[index] == null) {
                    effectImages[index] = Image.createImage(new StringBuffer().append("/s").append(index).append(".png").toString());
                }
            }
            int width = effectImages[index].getWidth();
            int height = effectImages[index].getHeight();
            byte spriteCount = stream.readByte();
            bankItems[index] = new short[spriteCount];
            short[] buffer = new short[5];
            for (int i = 0; i < spriteCount; i++) {
                short id = (short) stream.readByte();
                if (remap != 0) {
                    for (int j = 0; j < colorCodes[0].length; j++) {
                        if (colorCodes[0][j] == id) {
                            id = (short) colorCodes[1][j];
                            j = colorCodes.length;
                        }
                    }
                }
                short frames = (short) stream.readByte();
                animTable3[id] = new short[frames + 1][][];
                animTable3[id][0] = new short[1][];
                animTable3[id][0][0] = new short[1];
                // Frame slot 0 only records the owning bank, and real frames start at index 1.
                animTable3[id][0][0][0] = (short) index;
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
                    animTable3[id][j] = parts;
                }
                bankItems[index][i] = id;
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

    private static void unloadSprite(int index) {
        // bankItems and animTable3 must be allocated first. releaseTables leaves them null.
        if (bankItems[index] == null) {
            return;
        }
        int length = bankItems[index].length;
        for (int i = 0; i < length; i++) {
            short id = bankItems[index][i];
            animTable3[id] = (short[][][]) null;
        }
        effectImages[index] = null;
        bankItems[index] = null;
    }
  

    private static void releaseTables() {
        animTable3 = (short[][][][]) null;
        bankItems = (short[][]) null;
        effectImages = null;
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
 
    private static short[] createUnitState(int type) {
        if (type == -1) {  
            return null;
        }
        short[] state;
       (state = new short[14])[0] = (short) type;  
        state[3] = 5;
        state[4] = 5;
        short[][] anim;
        // The type's bank must be loaded. State slots 12 and 13 take the first frame's unsigned
        // width and height.
        short[] frame = (anim = animTable3[type][1])[0];
        state[12] = frame[2];
        state[13] = frame[3];
        state[1] = -1;
        state[2] = -1;
        return state;
    }

   
}
