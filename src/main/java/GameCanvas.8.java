import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas that runs on its own thread and listens for player events.
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    // Pairs of [digit, code].
    private static int[][] keyCodeMap = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101},
            {8, 104}, {9, 105}};
    private static int[] valueBuffer;
    private static short[][][][] spriteFrames;
    private static short[][] objectTable;
    private static short[][][] spriteData = new short[190][][];
    private static short[][][] layerData;
    private static short[][][] animationData;
    private static boolean loaded;
    private static Image[] images;
    private static Graphics bufferGraphics;
    private static short[][] itemTable = new short[50][4];
    private static DirectGraphics directGraphics;
    private static int cursorCol;
    private static int cursorY;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int frameCounter;
    private static int tickCount;
    public static short[][][] mapLayers;
    public static byte boardCols;
    private static boolean paused;
    private static int itemId;
    private static int menuIndex;
    private static int menuTop;
    private static boolean musicPaused = false;
    private static boolean aiEnabled;
    private static int[] bestMoves;
    private static boolean cursorActive;
    private static boolean fireHeld;
    // Movement range for each range class.
    private static byte[] difficultyLevels = {5, 5, 6, 8};
    // Move scores: one row per owned unit, one column per target slot.
    private static byte[][] dropTable;
    // Number of rows in dropTable.
    private static int chapterIndex;
    // Slot counts of the four target categories, then the total.
    private static byte[] dropTypes;
    private static boolean downHeld;
    private static boolean redrawNeeded;
    private static boolean inputLocked;
    private static int[][] playerStats;
    private static short[][] bankItems;
    private static int mapOffset;
    public static int[] actionQueue = new int[6];
    public static boolean canScrollDown;
    private static Player[] musicPlayers = null;

    // Returns the cells in the first unit's move area that lie within its range of the second unit, or null if none.
    private static int[][] findCommonCells(int i, int j)
    {
        short as[][] = getSprite(i);
        int l = as[0][6];
        // The grid is (2l+2) square, and the unit sits at index l+1. Index 0 maps to board x - l -
        // 1. Example: l=2 at x=10 gives a 6x6 grid with its origin at board x 7.
        byte abyte0[][] = new byte[l * 2 + 2][l * 2 + 2];
        int l1 = as[1][1];
        int i2 = as[1][2];
        int k2 = l1 - l - 1;
        int l2 = i2 - l - 1;
        floodFill(l + 1, l + 1, l + 1, abyte0, 1, k2, l2, as, l + 1, l + 1);
        // The unit's own cell is marked as well, so staying put counts as a usable cell.
        abyte0[l + 1][l + 1] = 1;
        // This radius comes from the first unit's [0][10], but the grid built from it is centred
        // on the second unit.
        int i3 = as[0][10];
        byte abyte1[][] = new byte[i3 * 2 + 2][i3 * 2 + 2];
        short as1[][] = getSprite(j);
        int j3 = as1[1][1];
        int k3 = as1[1][2];
        int i1 = j3 - i3 - 1;
        int j1 = k3 - i3 - 1;
        floodFill(i3 + 1, i3 + 1, i3 + 1, abyte1, 0, i1, j1, as1, i3 + 1, i3 + 1);
        // Adding this offset to an index in the second grid gives the matching index in the first
        // grid. Cells that fall outside the first grid are skipped.
        int k1 = i1 - k2;
        int m1 = j1 - l2;
        int i_ = 0;
        // The first pass only counts matches so the result array can be sized exactly. The second
        // pass must use the same tests in the same order.
        for (int k = 0; k < i3 * 2 + 2; k++)
        {
            for (int j2 = 0; j2 < i3 * 2 + 2; j2++)
            {
                if (abyte1[k][j2] != 0)
                {
                    int j_ = k1 + k;
                    int n_ = m1 + j2;
                    if (j_ >= 0 && j_ < abyte0.length && n_ >= 0 && n_ < abyte0.length && abyte0[j_][n_] != 0)
                        i_++;
                }
            }

        }
        if (i_ == 0)
        {
            return (int[][])null;
        }
        else
        {
            int ai[][] = new int[i_][2];
            int k_ = 0;
            for (int l_ = 0; l_ < i3 * 2 + 2; l_++)
            {
                for (int i_1 = 0; i_1 < i3 * 2 + 2; i_1++)
                {
                    if (abyte1[l_][i_1] != 0)
                    {
                        int k_1 = k1 + l_;
                        int j_1 = m1 + i_1;
                        if (k_1 >= 0 && k_1 < abyte0.length && j_1 >= 0 && j_1 < abyte0.length && abyte0[k_1][j_1] != 0)
                        {
                            ai[k_][0] = k2 + k_1;
                            ai[k_][1] = l2 + j_1;
                            k_++;
                        }
                    }
                }
            }

            return ai;
        }
    }

    // Returns the board x position of a sprite.
    private static int getUnitX(int nodeId)
    {
        short as[][] = getSprite(nodeId);
        return as[1][1];
    }

    // Returns the board y position of a sprite.
    private static int getUnitY(int nodeId)
    {
        short as[][] = getSprite(nodeId);
        return as[1][2];
    }

    // Returns true if the tile under a sprite appears in a 2D coordinate list.
    private static boolean isInList(int itemId, int[][] ai)
    {
        // A null list matches nothing, and null entries inside the list are skipped.
        if (ai == null)
            return false;
        int j = getUnitX(itemId);
        int k = getUnitY(itemId);
        for (int i = 0; i < ai.length; i++)
            if (ai[i] != null && ai[i][0] == j && ai[i][1] == k)
                return true;

        return false;
    }

    // Finds the reachable cell of the first unit that is closest to the second unit, or null if none.
    private static int[] findNearestCell(int i, int j)
    {
        int ai[] = new int[2];
        int targetX = getUnitX(j);
        int targetY = getUnitY(j);
        int moverX = getUnitX(i);
        int moverY = getUnitY(i);
        // When the units are adjacent, the mover's current cell is returned without any search.
        if (getDistance(i, j) == 1)
        {
            ai[0] = moverX;
            ai[1] = moverY;
            return ai;
        }
        short as[][] = getSprite(i);
        int l = as[0][6];
        byte abyte0[][] = new byte[l * 2 + 2][l * 2 + 2];
        int l1 = as[1][1];
        int i2 = as[1][2];
        int i0 = l1 - l - 1;
        int j1 = i2 - l - 1;
        floodFill(l + 1, l + 1, l + 1, abyte0, 1, i0, j1, as, l + 1, l + 1);
        abyte0[l + 1][l + 1] = 1;
        // 0x1869f is a sentinel larger than any Manhattan distance inside the grid. While it is
        // still set, no marked cell has been seen.
        int k1 = 0x1869f;
        for (int k = 0; k < l * 2 + 2; k++)
        {
            for (int j2 = 0; j2 < l * 2 + 2; j2++)
                if (abyte0[k][j2] != 0)
                {
                    int j_ = (i0 + k) - targetX;
                    if (j_ < 0)
                        j_ = -j_;
                    int i_ = (j1 + j2) - targetY;
                    if (i_ < 0)
                        i_ = -i_;
                    // Ties keep the first cell found in row-major order.
                    if (i_ + j_ < k1)
                    {
                        k1 = i_ + j_;
                        ai[0] = i0 + k;
                        ai[1] = j1 + j2;
                    }
                }

        }

        if (k1 == 0x1869f)
            return null;
        else
            return ai;
    }

    // Stores a unit's group in the high byte of its flags.
    private static void setUnitGroup(int itemId, int group)
    {
        if (itemId == -1)
            return;
        short as[][] = getSprite(itemId);
        int i = as[0][11];
        // The flags are read as a sign-extended short, so this mask clears only bits 8 to 15 and
        // the low byte is kept. The next line keeps only the low 8 bits of group. Example: flags
        // 0x0012 with group 3 become 0x0312.
        i &= 0xffff00ff;
        i |= group << 8 & 0xff00;
        as[0][11] = (short)i;
    }

    // Reads a unit's group.
    private static int getUnitGroup(int itemId)
    {
        if (itemId == -1)
            return -1;
        short as[][] = getSprite(itemId);
        int i = as[0][11];
        // The shift is arithmetic, so the mask strips the sign bits copied down from bit 15. The
        // result is always 0 to 255.
        i >>= 8;
        i &= 0xff;
        return i;
    }

    // Returns the unit list for one of the four target categories.
    private static int[] getDirectionCells(int direction)
    {
        switch(direction) {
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

    private static void initUnits()
    {
        if(dropTable != null){
            dropTable = null;
        }
        if(dropTypes != null){
            dropTypes = null;
        }
        // The score table is capped at 15 rows (owner-1 units) and 27 columns (target slots).
        dropTable = new byte[15][27];
        dropTypes = new byte[6];
        int ai[] = listOwnedUnits(1);
        if(ai != null)
            chapterIndex = ai.length;
        else
            chapterIndex = 0;
        for(int dir = 0; dir < 4; dir++)
        {
            ai = getDirectionCells(dir);
            if(ai != null)
            {
                dropTypes[dir] = (byte)ai.length;
                dropTypes[4] += (byte)ai.length;
            } else
            {
                dropTypes[dir] = 0;
            }
        }

        if(chapterIndex > 15)
            chapterIndex = 15;
        // When the targets exceed 27, category 3 is cut so that categories 0 to 3 fit in the 27
        // columns.
        if(dropTypes[4] > 27)
            dropTypes[3] = (byte)(27 - dropTypes[0] - dropTypes[1] - dropTypes[2]);
        for(int i = 0; i < chapterIndex; i++)
            fillUnitRow(i);

    }

    private static void fillUnitRow(int row)
    {
        int ai[] = listOwnedUnits(1);
        int l = 0;
        if(ai == null || ai.length <= row)
            return;
        int i1 = ai[row];
        for(int j1 = 0; j1 < 4; j1++)
        {
            int k1 = l;
            // Columns are grouped by category in order 0 to 3. Example: counts {2,3,1,4} put
            // category 2 at column 5 and category 3 at columns 6 to 9.
            l += dropTypes[j1];
            int ai1[] = getDirectionCells(j1);
            if(ai1 == null)
                continue;
            for(int i2 = k1; i2 < l; i2++)
                dropTable[row][i2] = evaluateMove(j1, i1, ai1[i2 - k1]);

        }

    }

    /**
     * With true, the unit's row or column is deleted. With false, it is rescored. Owned units are
     * looked up as rows first, then in each category as columns.
     */
    private static void updateUnitSlot(int itemId, boolean unitOrBuilding)
    {
        int ai[] = listOwnedUnits(1);
        if(ai != null){
            for(int i = 0; i < ai.length; i++) {
                if(ai[i] == itemId)
                {
                    if(unitOrBuilding)
                        removeUnit(i);
                    else
                        fillUnitRow(i);
                    return;
                }
            }
        }
        int slotbase = 0;
        for(int dir = 0; dir < 4; dir++)
        {
            if(dir > 0)
                slotbase += dropTypes[dir - 1];
            ai = getDirectionCells(dir);
            if(ai == null)
                continue;
            for(int i = 0; i < ai.length; i++)
                if(ai[i] == itemId)
                {
                    if(unitOrBuilding)
                        removeSlot(i + slotbase);
                    else
                        fillSlotColumn(i + slotbase);
                    return;
                }
        }

    }

    private static void fillRemainingSlots()
    {
        // Rescores every column of categories 0 to 2, because the counts (and so the column
        // starts) may have shifted.
        for(int i = 0; i < dropTypes[4] - dropTypes[3]; i++)
            fillSlotColumn(i);

    }

    private static void fillSlotColumn(int col)
    {
        // A column equal to the total matches no category, so nothing is written for it.
        if(col > dropTypes[4])
            return;
        int ai[] = listOwnedUnits(1);
        if(ai == null)
            return;
        for(int i = 0; i < ai.length; i++)
        {
            int k = 0;
            for(int j = 0; j < 4; j++)
            {
                int ai1[] = getDirectionCells(j);
                int l = k;
                k += dropTypes[j];
                if(ai1 != null && col >= l && col < k)
                    dropTable[i][col] = evaluateMove(j, ai[i], ai1[col - l]);
            }

        }
    }

    private static void removeUnit(int idx)
    {
        if(chapterIndex == 0 || idx >= chapterIndex || idx < 0)
            return;
        // Only row references are shifted. The last active row ends up referenced twice until
        // chapterIndex is decremented.
        System.arraycopy(dropTable, idx + 1, dropTable, idx, chapterIndex - 1 - idx);
        chapterIndex--;
    }

    private static void removeSlot(int offset)
    {
        if(offset >= dropTypes[4] || offset < 0)
            return;
        for(int i = 0; i < chapterIndex; i++)
            System.arraycopy(dropTable[i], offset + 1, dropTable[i], offset, dropTypes[4] - 1 - offset);

        int slot = 0;
        for(int dir = 0; dir < 4; dir++)
        {
            int slotbase = slot;
            slot += dropTypes[dir];
            if(offset >= slotbase && offset < slot && dropTypes[dir] != 0)
            {
                dropTypes[dir]--;
                dropTypes[4]--;
            }
        }

    }

    private static void addUnit()
    {
        if(chapterIndex >= 15)
            return;
        chapterIndex++;
        fillUnitRow(chapterIndex - 1);
        fillRemainingSlots();
    }

    private static void addSlotOfType(int dir)
    {
        if(dropTypes[4] >= 27)
            return;
        dropTypes[4]++;
        switch(dir)
        {
        case 0: // '\0'
            dropTypes[0]++;
            // The new column is the last one of its category. Its index is the sum of the earlier
            // counts plus the new count minus one.
            fillSlotColumn(dropTypes[0] - 1);
            break;

        case 1: // '\001'
            dropTypes[1]++;
            fillSlotColumn((dropTypes[1] - 1) + dropTypes[0]);
            break;

        case 2: // '\002'
            dropTypes[2]++;
            fillSlotColumn((dropTypes[2] - 1) + dropTypes[0] + dropTypes[1]);
            break;

        case 3: // '\003'
            dropTypes[3]++;
            fillSlotColumn((dropTypes[3] - 1) + dropTypes[0] + dropTypes[1] + dropTypes[2]);
            break;
        }
        // Moving a category boundary changes the columns after it, so categories 0 to 2 are
        // rescored.
        fillRemainingSlots();
    }

    // Returns [best score, target unit] within one category, or null if none qualifies.
    private static int[] findBestUnit(int row, int dir, int idx)
    {
        int k = 0;
        int ai[] = new int[2];
        for(int l = 0; l <= dir; l++)
            k += dropTypes[l];

        int j1 = k - dropTypes[dir];
        ai[0] = 0;
        ai[1] = -1;
        // The flag makes the first qualifying slot win even when its score is not above the
        // initial 0. Later slots must score strictly higher, so ties keep the earliest.
        boolean flag = true;
        int ai1[] = getDirectionCells(dir);
        if(ai1 == null)
            return null;
        for(int i = j1; i < k; i++)
            if((flag || dropTable[row][i] > ai[0]) && (idx == -1 || isInRange(idx, ai1[i - j1])))
            {
                ai[0] = dropTable[row][i];
                ai[1] = i - j1;
                flag = false;
            }

        if(ai[1] == -1)
            return null;
        // The slot index within the category is turned into the target's unit id.
        ai[1] = ai1[ai[1]];
        return ai;
    }

    // Picks the ungrouped unit with the highest summed score over the slots chosen by mode.
    private static int pickUnitFromList(int mode, int ai[])
    {
        if(ai == null)
            return -1;
        int i = 0;
        boolean flag = true;
        int best = -1;
        int slot = 0;
        int k = 0;
        switch(mode)
        {
        // Mode 1 sums categories 2 and 3, mode 2 sums category 1, and mode 3 sums category 0,
        // falling back to category 2 when category 0 is empty.
        case 1: // '\001'
            slot = dropTypes[0] + dropTypes[1];
            k = dropTypes[4];
            break;

        case 2: // '\002'
            slot = dropTypes[0];
            k = dropTypes[0] + dropTypes[1];
            break;

        case 3: // '\003'
            slot = 0;
            k = dropTypes[0];
            if(k == 0)
            {
                slot = dropTypes[0] + dropTypes[1];
                k = slot + dropTypes[2];
            }
            break;
        }
        // Entry j of the list is treated as the unit of table row j, so the list must be aligned
        // with the rows and hold at least chapterIndex entries.
        for(int j = 0; j < chapterIndex; j++)
        {
            if(getUnitGroup(ai[j]) != 0)
                continue;
            int l = 0;
            for(int i1 = slot; i1 < k; i1++)
                l += dropTable[j][i1];

            // Because the test uses >=, a tie goes to the later row.
            if(flag || l >= i)
            {
                i = l;
                best = j;
                flag = false;
            }
        }

        if(best == -1)
            return -1;
        else
            return ai[best];
    }

    // Scores a candidate move for a player/enemy using the shared evaluation heuristic.
    private static byte evaluateMove(int dir, int idx, int itemId)
    {
        int player = 0;
        int i = 0;
        int k = 0;
        int l = 0;
        // Type-4 sprites are tallied by owner [0][8] and kind [0][9]. player and k count owner 0
        // with kind 0 and kind 2. i and l count owner 1 with kind 0 and kind 2.
        int ai[] = findSpritesByType(4);
        for(int i1 = 0; i1 < ai.length; i1++)
        {
            short as[][] = getSprite(ai[i1]);
            if(as[0][8] == 0)
            {
                if(as[0][9] == 0)
                    player++;
                else
                if(as[0][9] == 2)
                    k++;
            } else
            if(as[0][8] == 1)
                if(as[0][9] == 0)
                    i++;
                else
                if(as[0][9] == 2)
                    l++;
        }

        switch(dir)
        {
        case 0: // '\0'
            // Only a missing mover or a special unit scores here. Any other mover gets a flat
            // -100.
            return (byte)(idx == -1 || isSpecialUnit(idx) ? -2 * getMovesNeeded(idx, itemId, true) - countInRange(0, itemId) : -100);

        case 1: // '\001'
            short as3[][] = getSprite(itemId);
            int range = countInRange(0, itemId) - countInRange(1, itemId);
            int score = -2 * getMovesNeeded(idx, itemId, false);
            score -= as3[0][12];
            score -= as3[0][14];
            if(idx != -1)
            {
                score += range;
                short as1[][] = getSprite(idx);
                score += as1[0][12] + as1[0][14];
            } else
            {
                score += 2 * range;
            }
            switch(as3[0][9])
            {
            case 0: // '\0'
                if(i == 1)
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
            short as4[][] = getSprite(itemId);
            score = countInRange(1, itemId) - countInRange(0, itemId);
            score -= as4[0][12];
            score -= 2 * getMovesNeeded(idx, itemId, true);
            switch(as4[0][9])
            {
            case 0: // '\0'
                if(player == 1)
                {
                    score += 7;
                    break;
                }
                if(player > i)
                    score += 5;
                break;

            case 1: // '\001'
                score += 10;
                break;

            case 2: // '\002'
                if(k > l)
                    score += 5;
                else
                    score += 2;
                break;

            default:
                break;
            }
            return (byte)score;

        case 3: // '\003'
            short as5[][] = getSprite(itemId);
            score = compareUnits(idx, itemId);
            score -= as5[0][12];
            score -= getMovesNeeded(idx, itemId, true);
            ai = listFreeUnits(1);
            if(ai != null)
            {
                for(int j = 0; j < ai.length; j++)
                {
                    short as2[][] = getSprite(ai[j]);
                    if(!isInRange(itemId, ai[j]))
                        continue;
                    if(as2[0][9] == 1)
                        score += 5;
                    else
                        score += 2;
                }

            }
            ai = listFreeUnits(0);
            if(ai != null)
            {
                for(int k1 = 0; k1 < ai.length; k1++)
                {
                    short as6[][] = getSprite(ai[k1]);
                    if(!isInRange(itemId, ai[k1]))
                        continue;
                    if(as6[0][9] == 1)
                        score += 2;
                    else
                        score++;
                }

            }
            return (byte)score;
        }
        return 0;
    }

    private static int pickBestMove(int dir)
    {
        int idx = -1;
        int i = 0;
        int ai[] = null;
        switch(dir)
        {
        case 0: // '\0'
        {
            int ai1[] = listUnitsByOwner(-1, true);
            if(ai1 != null)
            {
                ai = new int[ai1.length];
                System.arraycopy(ai1, 0, ai, 0, ai1.length);
            }
            break;
        }
        case 2: // '\002'
        {
            int ai2[] = listUnitsByOwner(0, true);
            if(ai2 != null)
            {
               ai = new int[ai2.length];
               System.arraycopy(ai2, 0, ai, 0, ai2.length);
            }
            break;
        }
        case 1: // '\001'
        {
            int ai3[] = listUnitsByOwner(1, true);
            if(ai3 != null)
             {
                ai = new int[ai3.length];
                System.arraycopy(ai3, 0, ai, 0, ai3.length);
            }
            break;
        }
        default:
            break;
        }
        if(ai != null)
        {
            boolean flag = true;
            for(int j = 0; j < ai.length; j++)
            {
                int l = 0;
                int i1;
                if((i1 = pickNearestUnit(1, ai[j])) != -1)
                    l = getDistance(i1, ai[j]);
                // The combined score is the category score minus the distance to the unit from
                // pickNearestUnit, or minus 0 when none is returned. Category 3 and unknown
                // categories give -1.
                int j1 = -l + evaluateMove(dir, -1, ai[j]);
                if(flag || j1 > i)
                {
                    i = j1;
                    idx = ai[j];
                    flag = false;
                }
            }

        }
        return idx;
    }

    // Returns the base movement range for a player group.
    private static int getMoveRange(int group)
    {
        // The stat at index 2 selects a range class, so it must be 0 to 3.
        int i = playerStats[group][2];
        return difficultyLevels[i];
    }

    // Returns true if a target is within the movement range of a player group.
    private static boolean isInRange(int itemId, int target)
    {
        short as[][] = getSprite(itemId);
        // The range comes from the mover's own group, not the target's.
        int i = as[0][8];
        if(getDistance(itemId, target) <= getMoveRange(i))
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
        int j = list.length;
        // Swap-remove: an in-range entry is replaced by the last one and i is stepped back so the
        // moved entry is tested too. This overwrites the array returned by listOwnedUnits.
        for(int i = 0; i < j; i++)
            if(isInRange(list[i], target))
            {
                j--;
                list[i] = list[j];
                i--;
            }
        if(j <= 0)
            return null;
        int[] ai = new int[j];
        for(int k = 0; k < j; k++)
            ai[k] = list[k];
        return ai;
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
    private static int getDistance(int low, int itemId2)
    {
        int i = getUnitX(low);
        int k = getUnitY(low);
        int i1 = getUnitX(itemId2);
        int j1 = getUnitY(itemId2);
        return Math.abs(i - i1) + Math.abs(k - j1);
    }

    // Returns the number of turns a unit needs to reach a target.
    private static int getMovesNeeded(int low, int itemId2, boolean drawIt)
    {
        // A missing mover (-1) needs no turns.
        if(low == -1)
            return 0;
        short as[][] = getSprite(low);
        int i = as[0][6];
        int j = getDistance(low, itemId2);
        if(drawIt)
            j -= as[0][10];
        int k;
        // Java division truncates toward zero. Example: range 3, distance 7 and [0][10]=1 give
        // 6/3+1 = 3 turns. A remainder of -2 gives 0/3+1 = 1. [0][6] must not be 0.
        if((k = (j / i) + 1) < 0)
            k = 0;
        return k;
    }

    // Returns the allowed type most common among the first list but not the second, or -1.
    private static int pickDominantType(int[] ai, int[] ai1, int ai2[])
    {
        if(ai == null)
            return -1;
        if(ai2 == null)
            return -1;
        int ai3[] = new int[4];
        for(int i = 0; i < ai.length; i++)
        {
            short as[][] = getSprite(ai[i]);
            // Types 3 to 6 are stored at indexes 0 to 3. Any other [0][9] value throws
            // ArrayIndexOutOfBoundsException.
            ai3[as[0][9] - 3]++;
        }

        int ai4[] = new int[4];
        if(ai1 != null)
        {
            for(int j = 0; j < ai1.length; j++)
            {
                short as1[][] = getSprite(ai1[j]);
                ai4[as1[0][9] - 3]++;
            }

        }
        for(int k = 0; k < ai3.length; k++)
            ai3[k] -= ai4[k];

        int best = -1;
        int besttotal = -1;
        for(int l = 0; l < ai3.length; l++)
        {
            // Only types listed in the third array are considered. The first allowed type is
            // taken, and later ones must be strictly larger. Example: counts {2,0,1,0} minus
            // {1,0,0,0}, allowing 3 and 5, gives a tie that returns type 3.
            if(best == -1 || ai3[l] > besttotal)
            {
                for(int i1 = 0; i1 < ai2.length; i1++)
                {
                    if(l + 3 != ai2[i1])
                        continue;
                    besttotal = ai3[l];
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
        // Only the first mapOffset rows are searched. Kinds 3, 4, 5 and 6 match the column-3
        // values 5, 3, 6 and 4.
        for(int i = 0; i < mapOffset; i++) {
            switch(type) {
                case 3:
                    if(bankItems[i][3] == 5)
                        return i;
                    break;
                case 4:
                    if(bankItems[i][3] == 3)
                        return i;
                    break;
                case 5:
                    if (bankItems[i][3] == 6)
                        return i;
                    break;
                case 6:
                    if (bankItems[i][3] == 4)
                        return i;
                    break;
                default:
                    break;
            }

        }
        return -1;
    }

}
