import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All fields and methods shown are static, so every instance shares one game state.
 */
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    private static int[][] helpSections = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101}, {8, 104}, {9, 105}};
    private static int[][] helpSectionKeys = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
    private static int[][] keyLabels = {{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {42, 123}, {35, 124}, {-6, 108}, {-7, 107}, {51, 115}, {49, 113}, {50, 114}, {56, 120}, {52, 116}, {54, 118}, {53, 117}, {-5, 125}};
    private static Image[] images;
    private static byte[][][] spriteFrames;
    private static byte[] fontHeights = new byte[1];
    private static int fontIndex;
    private static int screenState;
    private static int nextScreenState;
    private static int frameCount;
    private static int[] rgbBuffer;
    private static int loadProgress;
    private static final byte[][] recruitOptionCounts = {{2, 3, 4, 4}, {2, 3, 4, 4}};
    private static short[][][][] unitStats;
    private static byte[][] matchupTable = {{3, 0, 0, 0}, {1, 2, 0, 0}, {1, 3, 2, 0}, {0, 0, 3, 3}};
    private static short[][][][] unitAnimations;
    private static short[][] tileLayer;
    private static short[][][] objects = new short[190][][];
    private static boolean[] objectActive = new boolean[190];
    private static int lastObjectIndex;
    private static short[][][] effectSprites;
    private static int effectCount;
    private static short[][][] entries;
    private static int entryCount;
    private static boolean entriesLoaded;
    public static byte[][] recordData;
    private static int pageIndex;
    private static byte[][] animationTable;
    private static Graphics screenGraphics;
    private static short playerX;
    private static int viewX;
    private static int viewY;
    private static int timeCounter;
    private static final byte[] itemSelectable = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static short[] activeAnimation;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private static int mapWidth;
    private static int mapHeight;
    private static int helpScroll;
    private static int helpMaxScroll;
    private static boolean redrawNeeded;
    private static boolean showScrollUp = false;
    private static boolean showScrollDown = false;
    private static boolean soundEnabled;
    private static int[] unitCounts;
    private static short[][][] menus;
    private static short[] parentMenus;
    private static short[][] menuItems;
    private static int currentMenu;
    private static int previousMenu;
    private static int selectedItem;
    private static int selectionStart = -1;
    private static int placedX;
    private static int placedY;
    private static int animationFrame;
    private static int battleTimer;
    private static int levelIndex;
    private static int placementState;
    private static int currentPlayer;
    private static int[][] players;
    private static byte[][] buildLists;
    private static boolean placementPending;
    private static boolean selectEnabled;
    private static boolean backEnabled;
    private static short[][] softKeySprites;
    private static int buildsThisTurn;
    private static int recruitsThisTurn;
    private static short[][] buildingTypes;
    private static int menuFrame;
    private static int loadingStep;
    private static int maxBuildsPerTurn;
    private static int maxRecruitsPerTurn;
    private static long delayRemaining = 0;
    private static boolean battleRunning;
    /**
     * Holds at most six queued actions; pendingActionCount must not exceed the array length.
     */
    public static int[] pendingActions = new int[6];
    public static int pendingActionCount;
    private static int gameMode;

    private static void computeMaxScroll() {
        helpMaxScroll = 0;
        int step = fontHeights[fontIndex] + 2;
        for (int group = 0; group < helpSections.length; group++) {
            helpMaxScroll += 2 * step;
            for (int key = 0; key < helpSectionKeys[group].length; key++) {
                int keyCode = helpSectionKeys[group][key];
                for (int j = 0; j < keyLabels.length; j++) {
                    // Counts every match, while paintMenu draws only the first one. The totals
                    // agree only while key codes in keyLabels stay unique.
                    if (keyLabels[j][0] == keyCode) helpMaxScroll += step;
                }
            }
        }
        // 115 is the height of the help clip set in paintMenu, so the result is how far the text
        // overflows that window. With step 12 there are 20 heading and blank lines plus 16 key
        // lines (36 × 12 = 432), giving 317.
        helpMaxScroll -= 115;
        if (helpMaxScroll < 0) helpMaxScroll = 0;
        selectEnabled = false;
        backEnabled = true;
    }

    private static void scheduleTick(short[] array, int index, int count) {
        // Scrolls 10 pixels per count; the array and index arguments are not read.
        scrollBy(10 * count);
    }

    private static void paintMenu(Graphics g) {
        showScrollUp = true;
        showScrollDown = true;
        if (helpScroll == 0) showScrollUp = false;
        // Exact equality with helpMaxScroll, so the scroll value must be clamped to
        // 0..helpMaxScroll for the arrows to hide.
        if (helpScroll == helpMaxScroll) showScrollDown = false;
        drawScrollArrows(g);
        g.setClip(13, 71, 150, 115);
        int y = 71 - helpScroll;
        int step = fontHeights[fontIndex] + 2;
        // 186 is the bottom of the clip (71 + 115); sections starting below it are not drawn.
        for (int group = 0; group < helpSections.length && y < 186; group++) {
            // Anchor 20 is Graphics.TOP | LEFT.
            drawSprite(g, helpSections[group][1], 13, y, 20);
            y += step;
            for (int key = 0; key < helpSectionKeys[group].length; key++) {
                int keyCode = helpSectionKeys[group][key];
                int indexL = -1;
                for (int j = 0; indexL == -1 && j < keyLabels.length; j++) {
                    if (keyLabels[j][0] == keyCode) indexL = j;
                }
                if (indexL != -1) {
                    drawSprite(g, keyLabels[indexL][1], 33, y, 20);
                    y += step;
                }
            }
            // blank line between sections
            y += step;
        }
    }

    private static void loadMapData() {
        try {
            // Format (big-endian shorts): menu count, then per menu its parent and item count,
            // then per item its type, value count and values. Slot 1 of each item is reserved and
            // starts at 0.
            DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/m"));
            short count = in.readShort();
            menus = new short[count][][];
            parentMenus = new short[count];
            for (int i = 0; i < count; i++) {
                parentMenus[i] = in.readShort();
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
        if (delayRemaining != 0) {
            delayRemaining -= dt;
            if (delayRemaining < 0) delayRemaining = 0;
        }
        // Animation advances every tick, even while a delay is pending.
        if (activeAnimation != null) {
            stepAnimation(dt, activeAnimation);
        }
        if (delayRemaining == 0) {
            if (battleRunning) {
                checkBattleEnd();
            } else {
                processActions();
            }
        }
    }

    private static void paintMapTiles(Graphics g) {
        paintHud(g);
        for (int i = 0; i < menuItems.length; i++) {
            drawSpriteRow(g, menuItems[i]);
        }
        paintPanel(g);
    }

    private static void moveMapCursor(int dir) {
        // selectionStart must be -1 between calls. It marks where the search began, so a full lap
        // over unselectable items can be detected.
        if (selectionStart == -1) selectionStart = selectedItem;
        selectedItem += dir;
        selectedItem %= menuItems.length;
        // Java % keeps the sign, so a negative index is wrapped by hand: with 5 items, 0 - 1 gives
        // -1, which becomes 4.
        if (selectedItem < 0) selectedItem += menuItems.length;
        // skip items that cannot be selected, stopping once the cursor wrapped around
        if (itemSelectable[menuItems[selectedItem][0]] == 0) {
            if (selectionStart == selectedItem) {
                if (dir == 0) {
                    selectionStart = -1;
                    return;
                }
                // A full lap found nothing. Recursing with dir 0 then stops on the same item,
                // leaving the cursor on an unselectable entry. Recursion depth can reach the item
                // count.
                dir = 0;
            }
            moveMapCursor(dir);
        }
        selectionStart = -1;
    }

    private static void loadMap(int index) {
        if (index < 0) {
            // -1 means go back. Any other negative value leaves the menus, clears the 176×188 area
            // and switches gameMode to 4.
            if (index != -1) {
                clearArea(0, 0, 176, 188);
                menuFrame = 0;
                centerCameraOnCursor();
                gameMode = 4;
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
            // selectedItem is kept in step with the item being processed, so processMapEntry sees
            // a valid index.
            selectedItem = i;
            processMapEntry(menuItems[i]);
        }
        // Starting from -1, moving by 1 selects the first selectable item.
        selectedItem = -1;
        moveMapCursor(1);
    }

    private static void processActions() {
        for (int i = 0; i < pendingActionCount; i++) {
            int action;
            // Actions 0-3 move by (0,-1), (0,1), (-1,0), (1,0). Other codes besides 6 and 7 are
            // ignored.
            if ((action = pendingActions[i]) == 0) moveUnit(0, -1);
            if (action == 1) moveUnit(0, 1);
            if (action == 2) moveUnit(-1, 0);
            if (action == 3) moveUnit(1, 0);
            if (action == 6) {
                inspectUnit();
                // Setting the count to 0 also ends this loop, so actions queued after an inspect
                // or confirm are dropped.
                pendingActionCount = 0;
            }
            if (action == 7) {
                confirmSelection();
                pendingActionCount = 0;
            }
        }
        pendingActionCount = 0;
    }

    private static void moveUnit(int x, int y) {
        moveEntry(menuItems[selectedItem], x, y);
        System.gc();
    }

    private static void inspectUnit() {
        if (selectEnabled) inspectEntry(menuItems[selectedItem]);
        System.gc();
    }

    private static void confirmSelection() {
        if (!backEnabled) return;
        // Parent >= 0 is a menu index and -1 means the menu shown before. Any other negative value
        // resets the level and skips System.gc().
        if (parentMenus[currentMenu] >= 0) loadMap(parentMenus[currentMenu]);
        else {
            if (parentMenus[currentMenu] == -1) loadMap(previousMenu);
            else {
                resetLevelState();
                return;
            }
        }
        System.gc();
    }

    private static void paintPanel(Graphics g) {
        // Centres the sprite in the 20-pixel strip below y = 188, using index 13 of sprite 3 as
        // the height for both soft keys.
        if (selectEnabled) drawSpriteAt(g, softKeySprites[0], 2, 188 + (20 - softKeySprites[3][13]) / 2);
        if (backEnabled) {
            // Lays six soft-key sprites (index 12 of each read as a width) in one row inside 176
            // pixels: a 2-pixel margin, 63 pixels of fixed spacing (18+18+18+9) and four equal
            // gaps of (176 - 4 - widths - 63) / 4. With every width 10 the gap is 12 and this
            // sprite starts at x = 165, ending at 175.
            int x = 2 + softKeySprites[0][12] + (176 - (4 + softKeySprites[0][12] + softKeySprites[2][12] + softKeySprites[3][12] + softKeySprites[4][12] + softKeySprites[1][12] + softKeySprites[5][12]) - 63) / 4 + softKeySprites[2][12] + 18 + (176 - (4 + softKeySprites[0][12] + softKeySprites[2][12] + softKeySprites[3][12] + softKeySprites[4][12] + softKeySprites[1][12] + softKeySprites[5][12]) - 63) / 4 + softKeySprites[4][12] + 18 + (176 - (4 + softKeySprites[0][12] + softKeySprites[2][12] + softKeySprites[3][12] + softKeySprites[4][12] + softKeySprites[1][12] + softKeySprites[5][12]) - 63) / 4 + softKeySprites[3][12] + 18 + 2 + softKeySprites[5][12] + 9 + (176 - (4 + softKeySprites[0][12] + softKeySprites[2][12] + softKeySprites[3][12] + softKeySprites[4][12] + softKeySprites[1][12] + softKeySprites[5][12]) - 63) / 4;
            drawSpriteAt(g, softKeySprites[1], x, 188 + (20 - softKeySprites[3][13]) / 2);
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
        loadResources(0);
        stepProgress();
        try {
            String name = new StringBuffer().append("/t").append(mapNumber).toString();
            DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(name));
            stepProgress();
            readFrameTable(in);
            stepProgress();
            in.close();
            stepProgress();
        } catch (ClassNotFoundException e1) {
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
                    if (!hasNoParent(other) || !isValidType(other)) remove = true;
                    break;
                case 1:
                    if (!isOwnedByPlayer(other) || !isValidType(other)) remove = true;
                    break;
                case 2:
                    if (hasNoParent(other) || isOwnedByPlayer(other) || !isValidType(other)) remove = true;
                    break;
                case 3:
                    if (hasNoParent(other) || isOwnedByPlayer(other) || isValidType(other)) remove = true;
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

    private static int findBestUnit(int spriteId) {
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
        for (int i = 0; i <= lastObjectIndex; i++) {
            if (objectActive[i]) {
                short[] entry = objects[i][0];
                if (entry[1] == 4 && entry[8] == parentId && entry[9] == 1) {
                    // Returns the index plus one, so a match is never 0 and -1 means none. The
                    // scan includes lastObjectIndex.
                    return i + 1;
                }
            }
        }
        return -1;
    }

    private static int[] listLegalMoves(int type) {
        if (recruitsThisTurn == maxRecruitsPerTurn) return null;
        if (players[currentPlayer][23] == 0) return null;
        boolean[] legal = new boolean[4];
        int num = 0;
        int facing = players[currentPlayer][2];
        int spriteType = players[currentPlayer][1];
        // legal has four slots, so recruitOptionCounts entries must stay at or below 4.
        byte attackCount = recruitOptionCounts[spriteType][facing];
        for (int i = 0; i < attackCount; i++) {
            legal[i] = true;
            for (int j = 0; j < 4; j++) {
                short res;
                if ((res = unitStats[spriteType][facing][i + 3][6 + j]) > players[currentPlayer][3 + j]) {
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
        int length = free.length;
        if (spriteId == -1) return -1;
        short[][] sprite;
        // A free unit of the player at spriteId is returned without searching.
        if ((sprite = getSprite(spriteId))[0][8] == player && sprite[0][9] == 0) return spriteId;
        for (int i = 0; i < length; i++) {
            short[][] other;
            if ((other = getSprite(free[i]))[0][9] != 0) {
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

    private static int[] listUnitsByOwner(int player, boolean avoidUnmoved) {
        int[] units = findSpritesByType(4);
        int length = units.length;
        for (int i = 0; i < length; i++) {
            short[][] sprite;
            // Keeps units whose field 8 equals player and whose isValidType result equals
            // avoidUnmoved. listAllUnits passes -1, so it keeps only units with field 8 equal to
            // -1.
            if ((sprite = getSprite(units[i]))[0][8] != player || (!isValidType(sprite) == avoidUnmoved)) {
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

    private static int compareUnits(int fromId, int toId) {
        int attackModifier = computeDamage(getSprite(fromId), getSprite(toId), true);
        return attackModifier;
    }

    private static int moveTowardTarget(int sprIndex, int fromIndex, int toIndex) {
        short[][] from = getSprite(fromIndex);
        int startX = from[1][1];
        int startY = from[1][2];
        byte[][] board = new byte[6][6];
        // Shifts the origin by 3 so board cell (3,3) is the unit's own tile. A unit at (10,7)
        // gives origin (7,4).
        startX -= 2;
        startY -= 2;
        startX--;
        startY--;
        floodFill(3, 3, 3, board, 1, startX, startY, from, 3, 3);
        int facing = players[currentPlayer][2];
        int spriteType = players[currentPlayer][1];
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
            // sprIndex + 3 is the same unitStats row whose costs are deducted below.
            int destIndex = spawnUnit(currentPlayer, sprIndex + 3, startX, startY);
            short[][] dest = getSprite(destIndex);
            clearAllTileFlags();
            placedX = startX;
            placedY = startY;
            placementPending = true;
            setCursorPosition(startX, startY);
            initWheel(dest);
            setTimedEffect(startX, startY, 800L);
            placementState = 1;
            for (int j = 0; j < 4; j++) {
                players[currentPlayer][3 + j] -= unitStats[spriteType][facing][sprIndex + 3][6 + j];
            }
            players[currentPlayer][15]++;
            recruitsThisTurn++;
            addUnit();
            setUnitGroup(destIndex, 0);
            return destIndex;
        }
        return -1;
    }

    private static void setDelay(int dt) {
        delayRemaining = dt;
    }

    private static int countAffordable(int costIndex) {
        int max = 0;
        short[] cost = buildingTypes[costIndex];
        for (int j = 0; j < 4; j++) {
            int num = 0;
            // Shortfall per resource, rounded up to whole units of price: shortfall 7 at price 3
            // gives 3. A shortfall smaller than one price counts as 0.
            int loses = cost[5 + j] - players[currentPlayer][3 + j];
            int price = players[currentPlayer][7 + j];
            if (loses >= price) {
                if (loses == price * 1) num = 1; else if (loses == price * 2) num = 2;
                else if (loses == price * 3) num = 3; else if (loses == price * 4) num = 4;
                else num = loses / price + 1;
                if (num > max) max = num;
            }
        }
        return max;
    }

    private static int countPurchasable(int costIndex) {
        if (costIndex < 0 || buildingTypes == null) return 0;
        if (buildingTypes != null && costIndex >= buildingTypes.length) return 0;
        int[] toBeat = new int[4];
        short[] cost = buildingTypes[costIndex];
        int facing = players[currentPlayer][2];
        int spriteType = players[currentPlayer][1];
        for (int j = 0; j < 4; j++) {
            toBeat[j] = players[currentPlayer][3 + j];
            toBeat[j] -= cost[5 + j];
            if (toBeat[j] < 0) return 0;
        }
        int count = 0;
        boolean canLose = true;
        // Counts how many base units (row 3) the leftover resources cover after paying for the
        // building. A unit counts only once all four costs fit. Leftover {10,10,10,10} at cost
        // {3,0,0,0} gives 3. The loop stops at 30 so a zero-cost unit cannot spin forever.
        while (canLose) {
            for (int j = 0; j < 4; j++) {
                toBeat[j] -= unitStats[spriteType][facing][3][6 + j];
                if (toBeat[j] < 0) {
                    canLose = false;
                    break;
                } else {
                    if (j == 3) count++;
                }
            }
            if (count >= 30) canLose = false;
        }
        return count;
    }

    private static int[] listAvailableUnits(int type, boolean free) {
        if (buildsThisTurn == maxBuildsPerTurn) return null;
        if (players[currentPlayer][24] + players[currentPlayer][25] == 0) return null;
        // buildLists[player][0] holds the entry count; the building type indices follow from slot
        // 1 on.
        int[] units = new int[buildLists[currentPlayer][0]];
        int num = 0;
        for (int i = 0; i < units.length; i++) {
            boolean valid = true;
            short[] unit = buildingTypes[buildLists[currentPlayer][i + 1]];
            // unit[3] selects the category: -2 for type 0, -1 for type 1, 0 or more for type 2.
            if (type == 0 && unit[3] != -2) valid = false;
            if (type == 1 && unit[3] != -1) valid = false;
            if (type == 2 && unit[3] < 0) valid = false;
            if (free) {
                for (int j = 0; j < 4; j++) {
                    short res;
                    if ((res = unit[5 + j]) > players[currentPlayer][3 + j]) valid = false;
                }
                // With free set, the building must also be affordable, its prerequisite unit[4]
                // visited (unless -1), and unit[9] must not exceed player field 22.
                if (unit[4] != -1 && !isVisited(currentPlayer, unit[4])) {
                    valid = false;
                }
                if (unit[9] > players[currentPlayer][22]) valid = false;
            }
            if (valid) {
                units[num] = buildLists[currentPlayer][i + 1];
                num++;
            }
        }
        if (num == 0) return null;
        int[] avail = new int[num];
        for (int i = 0; i < avail.length; i++) {
            avail[i] = units[i];
        }
        return avail;
    }

    private static int getUnitStatus(int unitIndex) {
        if (unitIndex == -1) return -1;
        short[] unit = buildingTypes[unitIndex];
        // Status codes: 5 already visited, 4 locked and too expensive, 2 locked but affordable, 3
        // unlocked but too expensive, 1 available, -1 no unit.
        if (isVisited(currentPlayer, unitIndex)) return 5;
        boolean tooExpensive = false;
        for (int j = 0; j < 4; j++) {
            short cost;
            if ((cost = unit[5 + j]) > players[currentPlayer][3 + j]) tooExpensive = true;
        }
        if (unit[4] != -1 && !isVisited(currentPlayer, unit[4])) {
            if (tooExpensive) return 4; else return 2;
        }
        if (unit[9] > players[currentPlayer][22]) {
            if (tooExpensive) return 4; else return 2;
        }
        if (tooExpensive) return 3; else return 1;
    }

}
