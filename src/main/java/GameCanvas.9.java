import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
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
    private static final int MAX_TERMS = 6;
    /**
     * updateLeadFlag needs at least this many counted units before it sets animating.
     */
    private static final int MIN_UNITS_FOR_LEAD = 3;

    private static int frameCounter;
    private static int keyHeldMask;
    private static int[] bitStream;
    private static short[][][][] animTable;
    private static short[][][][] animTable3;
    private static short[][] bankItems;
    private static short[][][] activeSprites;
    private static short[][][] enemyGroups;
    public static int cursorX2;
    public static int cursorY2;
    private static short[][] itemTable;
    public static byte[][] animationTable2;
    private static Image[] images2;
    private static byte[][] animationTable;
    private static short[][] enemyTable = new short[50][4];
    private static byte gameState = 0;
    private static short playerX;
    private static short cameraY2;
    private static boolean isVictory;
    private static int frameCounter2;
    private static int animFrame;
    private static int walkFrame;
    private static int commandIndex;
    private static int bulletCount;
    private static boolean canPaintBack;
    private static boolean canScrollUp = false;
    private static boolean animating;
    private static boolean aiEnabled2;
    /**
     * Stays -1 until chooseAction runs. assignActions indexes six-row tables with it, so it must
     * be 0 to 5 there.
     */
    private static int chosenAction = -1;
    /**
     * For each action, the round-robin order in which assignActions fills groups 1 to 3.
     */
    private static final byte[][] permutations = new byte[][] {
            {1, 3, 2}, {1, 2, 3}, {3, 1, 2}, {3, 2, 1}, {2, 1, 3}, {2, 3, 1}
    };
    /**
     * For each action, the percent of side-1 units in groups 1 to 3. Every row sums to 100.
     */
    private static byte[][] actionWeights = new byte[][] {
            {70, 0, 30}, {60, 20, 20}, {60, 0, 40}, {30, 20, 50}, {60, 30, 10}, {40, 40, 20}
    };
    /**
     * -1 means no forced move. chooseMove sets 1, 2 or 3 for plans 0, 5 and -2.
     */
    private static int forcedMode = -1;
    private static int forcedTarget = -1;
    private static boolean highpanel;
    private static boolean scaleY;
    private static boolean dirtyMenu;
    private static boolean aiAction;
    private static boolean hasPlayer;
    private static boolean lowpanel = false;
    private static int activePlayer;
    private static int[][] playerStats;
    private static short[][] itemTable2;
    private static int mapOffset;
    private static int hudWidth;
    private static int hudOffset;
    private static int gameMode;
    public static PlayerListener playerListener = null;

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
     * False when side i owns nothing. Otherwise true when one of its units has a [0][9] equal to
     * column 3 of itemTable2 row i2.
     */
    private static boolean hasUnitOfType(int i, int i2) {
        int[] n5;

        if ((n5 = listOwnedUnits(i)) == null) {
            return false;
        }
        final short n6 = itemTable2[i2][3];

        for (int i3 = 0; i3 < n5.length; i3++) {
            short[][] array;
            if ((array = getSprite(n5[i3]))[0][9] == n6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first row below mapOffset whose column 3 equals i. Only 3 to 6 are searched;
     * other values always give -1.
     */
    private static int findUnitIndex(int i) {
        for (int index = 0; index < mapOffset; index++) {
            switch (i) {
                case 3:
                    if (itemTable2[index][3] == 3) {
                        return index;
                    }
                    break;
                case 4:
                    if (itemTable2[index][3] == 4) {
                        return index;
                    }
                    break;
                case 5:
                    if (itemTable2[index][3] == 5) {
                        return index;
                    }
                    break;
                case 6:
                    if (itemTable2[index][3] == 6) {
                        return index;
                    }
                    break;
            }
        }
        return -1;
    }

    private static boolean hasUnit(int i) {
        short[][] spriteTable2Copy;

        if ((spriteTable2Copy = getSprite(i)) == null) {
            return false;
        }

        return true;
    }

    /**
     * Moves one cursor step per call along the axis with the larger distance, with ties going
     * vertical. Returns true only once both distances are zero, and then it neither moves nor
     * delays.
     */
    private static boolean moveTowardTarget(int i, int i2) {
        final int cursorX2Copy = cursorX2;
        final int cursorY2Copy = cursorY2;
        if (Math.abs(i - cursorX2Copy) > Math.abs(i2 - cursorY2Copy)) {
            if (i > cursorX2Copy) {
                moveCursor(1, 0);
            } else {
                moveCursor(-1, 0);
            }
        } else {
            if (Math.abs(i2 - cursorY2Copy) <= 0) {
                return true;
            }
            if (i2 > cursorY2Copy) {
                moveCursor(0, 1);
            } else {
                moveCursor(0, -1);
            }
        }

        if (aiEnabled2) {
            setDelay(750);
        }
        return false;
    }

    /**
     * Only a first argument of type 3 qualifies. The third divides in integers, so a maximum of
     * 100 gives 33. An owner of -1 reads table slot [2][0].
     */
    private static boolean isInRange2(int spriteRow, int spriteColumn) {
        short[][] array;

        short[][] attackerSprite = getSprite(spriteColumn);

        if ((array = getSprite(spriteRow))[0][9] != 3) {
            return false;
        }

        int n5 = computeDamage(array, attackerSprite, true);
        int n6 = attackerSprite[0][12] - n5;
        int n7 = -1;
        short n8 = attackerSprite[0][9];
        short side;
        int n9;
        int n10;
        if ((side = attackerSprite[0][8]) == -1) {
            n9 = 2;
            n10 = 0;
        } else {
            n9 = playerStats[side][1];
            n10 = playerStats[side][2];
        }
        // True when the remaining value drops to a third of the table maximum or less
        if (n6 <= animTable[n9][n10][n8][0] / 3) {
            n7 = 1;
        }
        return n7 != -1;
    }

    private static void updateLeadFlag() {
        int enemyIdx = findLeaderUnit(1);
        int totalAttack = countInRange(0, enemyIdx);
        int attackThreshold = totalAttack - countInRange(1, enemyIdx);

        // This method only ever sets animating, never clears it. Both checks need at least
        // MIN_UNITS_FOR_LEAD counted on side 0 and more on side 0 than on side 1.
        if (totalAttack >= MIN_UNITS_FOR_LEAD && attackThreshold > 0) {
            animating = true;
        }

        // listSideUnits(1) is read without a null check. The second check runs only when exactly
        // one side-1 unit has type 0.
        int[] enemyUnits = listSideUnits(1);
        int unitCount = 0;
        int unitIndex = -1;
        for (int i = 0; i < enemyUnits.length; i++) {
            short[][] unit = getSprite(enemyUnits[i]);
            if (unit[0][9] == 0) {
                unitCount++;
                unitIndex = enemyUnits[i];
            }
        }

        if (unitCount == 1) {
            totalAttack = countInRange(0, unitIndex);
            attackThreshold = totalAttack - countInRange(1, unitIndex);
            if (totalAttack >= MIN_UNITS_FOR_LEAD && attackThreshold > 0) {
                animating = true;
            }
        }
    }

    private static void chooseAction() {
        // The lead flag overrides everything. In mode 2, hudOffset values 3, 5 and 8 fix the
        // action before any scoring happens.
        if (animating) {
            chosenAction = 5;
            return;
        }
        if (gameMode == 2) {
            boolean forEquation = false;
            if (hudOffset == 3) {
                chosenAction = 0;
                forEquation = true;
            } else {
                if (hudOffset == 5) {
                    chosenAction = 2;
                    forEquation = true;
                } else {
                    if (hudOffset == 8) {
                        chosenAction = 5;
                        forEquation = true;
                    }
                }
            }
            if (forEquation) {
                return;
            }
        }

        int rawPlayerGroupScore = scoreSide(1);
        int rawEnemyScore = evaluateTerritory(1);

        // Both inputs are sorted into five bands. Each map has a shoulder below its first value, a
        // shoulder above its last value, and triangles peaking at their midpoints. The second map
        // is the first scaled by 4. An integer score against the first map always lands on a peak
        // or a shoulder, so exactly one band gets 100.
        int[][] reflectionMap = new int[][]{{-1}, {-2, 0}, {-1, 1}, {0, 2}, {1}};
        int[][] harmonicMap = new int[][]{{-4}, {-8, 0}, {-4, 4}, {0, 8}, {4}};
        int[][] rmap = interpolateSegments(reflectionMap, rawPlayerGroupScore);
        int[][] spyMap = interpolateSegments(harmonicMap, rawEnemyScore);

        // Action per (unit score band, strength band)
        int[][] resultMatrix = new int[][]{{3, 3, 2, 2, 2}, {3, 3, 2, 2, 4}, {5, 5, 1, 1, 1}, {5, 4, 1, 0, 0}, {4, 4, 1, 0, 0}};

        int highestX = resultMatrix.length;
        int highestY = resultMatrix[0].length;

        int[][] compositeArray = new int[highestX * highestY * 4][2];
        for (int i7 = 0; i7 < compositeArray.length; i7++) {
            compositeArray[i7][0] = -1;
            compositeArray[i7][1] = -1;
        }
        for (int i7 = 0; i7 < resultMatrix.length; i7++) {
            for (int i8 = 0; i8 < resultMatrix[i7].length; i8++) {
                for (int i9 = 0; i9 < 2; i9++) {
                    for (int i10 = 0; i10 < 2; i10++) {
                        int[][] array2 = new int[][]{rmap[i9], spyMap[i10]};
                        // Four slots per matrix cell, one per pairing of the two band memberships.
                        // The index is 20*row + 4*col + 2*i9 + i10, which stays within 5*5*4 =
                        // 100, so no two slots collide. Slots that do not match keep action -1,
                        // and findPeak skips them.
                        int lctType = highestY * 4 * i7 + 4 * i8 + 2 * i9 + i10;

                        compositeArray[lctType][1] = findMatchingValue(array2, new int[]{i7, i8});
                        compositeArray[lctType][0] = -1;
                        if (compositeArray[lctType][1] != -1) {
                            compositeArray[lctType][0] = resultMatrix[i7][i8];
                        }
                    }
                }
            }
        }
        // MAX_TERMS covers actions 0 to 5, which are all the values in resultMatrix.
        int[] maxValuePair = findPeak(compositeArray, MAX_TERMS);
        chosenAction = maxValuePair[0];
    }

    /**
     * Counts valid kind-4 units: each owned by side adds one, and each owned by the other side or
     * unowned (-1) subtracts one. Three owned, one opposing and one unowned give 1.
     */
    private static int scoreSide(int side) {
        int score = 0;
        int enemyCount = 0;
        int alliedCount = 0;
        int neutralCount = 0;
        int[] itemIndexes3 = listUnitsOfKind(4);
        for (int n2 = 0; n2 < itemIndexes3.length; n2++) {
            final short[][] sprite2;
            if (!isValidType(sprite2 = getSprite(itemIndexes3[n2]))) {
                continue;
            }
            short n3;
            if ((n3 = sprite2[0][8]) == -1) {
                neutralCount++;
            } else if (n3 == side) {
                enemyCount++;
            } else {
                alliedCount++;
            }
        }
        return score = enemyCount - alliedCount - neutralCount;
    }

    /**
     * Returns this side's [0][13] total minus the opposing total, with two adjustments. A bonus of
     * array2[n13] applies when the other side has exactly one more unit, and twice that when it
     * has more. Example: 40 against 50, with two extra opposing units and n13 = 1, gives 40 + 20 -
     * 50 = 10.
     */
    private static int evaluateTerritory(int side) {
        int activeUnits = 0;
        int activeHp = 0;
        int noneHp = 0;
        int img = 0;
        short hr = -1;
        short vr = -1;
        int n6 = 0;
        int n7 = 0;
        int[] playerGroup;
        if ((playerGroup = listOwnedUnits(side)) != null) {
            for (int i8 = 0; i8 < playerGroup.length; i8++) {
                activeHp += getSprite(playerGroup[i8])[0][13];
            }
        }
        int playerRaw;
        if ((playerRaw = findLeaderUnit(side)) != -1) {
            final short[][] playerSprite = getSprite(playerRaw);
            hr = playerSprite[1][1];
            vr = playerSprite[1][2];
        }
        int[] enemyGroup;
        if ((enemyGroup = listOwnedUnits(side == 1 ? 0 : 1)) != null) {
            for (int i8 = 0; i8 < enemyGroup.length; i8++) {
                final short[][] enemyGraw = getSprite(enemyGroup[i8]);
                noneHp += enemyGraw[0][13];

                // Flag an opposing unit within five cells past the leader on both axes
                if (img == 0 && playerRaw != -1) {
                    final short enemyHr = enemyGraw[1][1];
                    final short n9 = enemyGraw[1][2];
                    for (int i10 = 1; i10 <= 5 && img == 0; i10++) {
                        for (int i11 = 1; i11 <= 5 && img == 0; i11++) {
                            if (enemyHr == hr + i10 && n9 == vr + i11) {
                                img = 1;
                            }
                        }
                    }
                }
            }
        }
        // This stat must stay within 0..3 to index array2.
        int n13 = playerStats[side == 1 ? 0 : 1][2];
        int[] array2 = new int[]{5, 10, 16, 33};
        int n14;
        if (playerGroup == null) {
            n14 = 0;
        } else {
            n14 = playerGroup.length;
        }
        int n15;
        if (enemyGroup == null) {
            n15 = 0;
        } else {
            n15 = enemyGroup.length;
        }
        int n16;
        if (n15 == n14 + 1) {
            n16 = activeHp + array2[n13];
        } else if (n15 > n14 + 1) {
            n16 = activeHp + 2 * array2[n13];
        } else {
            n16 = activeHp;
        }
        int n17 = n16 - noneHp;
        // A flagged opposing unit costs 10. Without a leader it is never flagged.
        if (img != 0) {
            n17 -= 10;
        }
        return n17;
    }

    // Returns up to two (segment index, membership percent) pairs for the value
    private static int[][] interpolateSegments(final int[][] mirrorMap, final int value) {
        int interp = -1;
        // Rows that match nothing leave their pair at {-1, -1}. Only the first two matching rows
        // are kept.
        final int[][] result = new int[][]{{interp, interp}, {interp, interp}};
        int z = 0;
        // Single-value rows are open shoulders and count only at the ends: below the first row or
        // above the last. Two-value rows are triangles. For {-8, 0} the peak is -4, and both -6
        // and -2 give 50. A value exactly on a triangle's edge gets nothing from that row.
        for (int n5 = 0; n5 < mirrorMap.length; n5++) {
            if (mirrorMap[n5].length == 1) {
                if (n5 == 0 && value < mirrorMap[n5][0]) {
                    result[z][0] = n5;
                    result[z][1] = 100;

                    ++z;
                    if (z == 2) {
                        return result;
                    }
                } else if (n5 == mirrorMap.length - 1 && value > mirrorMap[n5][0]) {
                    result[z][0] = n5;
                    result[z][1] = 100;
                    ++z;
                    if (z == 2) {
                        return result;
                    }
                }
            } else {
                final int n6 = mirrorMap[n5][0];
                final int n7 = mirrorMap[n5][1];
                final int n8 = (n7 - n6) / 2 + n6;
                if (value == n8) {
                    result[z][0] = n5;
                    result[z][1] = 100;
                    ++z;
                    if (z == 2) {
                        return result;
                    }
                } else if (value > n6 && value < n8) {
                    if (n8 != 0) {
                        final int n11 = 100 * n6 / (n6 - n8);
                        interp = (100 - n11) / n8 * value + n11;
                    }

                    result[z][0] = n5;
                    result[z][1] = interp;
                    ++z;
                    if (z == 2) {
                        return result;
                    }
                } else if (value > n8 && value < n7) {
                    int n9;
                    int n10;
                    if (n8 == 0) {
                        n9 = 100;
                        n10 = -100 / n7;
                    } else {
                        n9 = 100 * n7 / (n7 - n8);
                        n10 = (100 - n9) / n8;
                    }
                    interp = n10 * value + n9;
                    result[z][0] = n5;
                    result[z][1] = interp;
                    ++z;
                    if (z == 2) {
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
    private static int findMatchingValue(final int[][] gmatrix, final int[] array) {
        if (gmatrix[0][0] == array[0] && gmatrix[1][0] == array[1]) {
            if (gmatrix[0][1] >= gmatrix[1][1]) {
                return gmatrix[1][1];
            }
            return gmatrix[0][1];
        }
        return -1;
    }

    /**
     * Keeps the strongest membership for each action, then picks one action by weighted centre.
     * Each action index must be below n. Returns {action, membership}, or {-1, -1} when nothing
     * matched.
     */
    private static int[] findPeak(final int[][] matrix, final int n) {
        final int[] array = new int[n];
        for (int i = 0; i < array.length; i++) {
            array[i] = -1;
        }
        final int[] result = new int[]{-1, -1};
        for(int i6 = 0; i6 < matrix.length; ++i6) {
            if(matrix[i6][0] != -1) {
                if(array[matrix[i6][0]] == -1) {
                    array[matrix[i6][0]] = matrix[i6][1];
                } else if(array[matrix[i6][0]] < matrix[i6][1]) {
                    array[matrix[i6][0]] = matrix[i6][1];
                }
            }
        }

        result[0] = weightedCenterIndex(array);
        if (result[0] != -1) {
            result[1] = array[result[0]];
        }
        return result;
    }

    // Weighted mean index of the filled entries
    private static int weightedCenterIndex(final int[] array) {
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != -1) {
                n += array[i] * i;
                n2 += array[i];
            }
        }
        if (n2 == 0) {
            return -1;
        }
        int n3;
        if ((n3 = n / n2) >= 0 && n3 < array.length) {
            if (array[n3] == -1) {
                // The mean fell on an empty slot: take the closest filled neighbour
                for (int i2 = 0; i2 < array.length && (n3 - i2 - 1 >= 0 || n3 + i2 + 1 < array.length); i2++) {
                    if (n3 - i2 - 1 >= 0 && array[n3 - i2 - 1] != -1) {
                        if (n3 + i2 + 1 < array.length && array[n3 - i2 - 1] <= array[n3 + i2 + 1]) {
                            return n3 + i2 + 1;
                        }
                        return n3 - i2 - 1;
                    }
                    if (n3 + i2 + 1 < array.length && array[n3 + i2 + 1] != -1) {
                        if (n3 - i2 - 1 >= 0 && array[n3 + i2 + 1] <= array[n3 - i2 - 1]) {
                            return n3 - i2 - 1;
                        }
                        return n3 + i2 + 1;
                    }
                }
                return -1;
            }

            return n3;
        }
        return -1;
    }

    /**
     * Returns true only from the first branch; every other path returns false, whether or not a
     * move was applied.
     */
    private static boolean planTurn() {

        int n7 = -1;
        int[] array7 = listAvailableUnits(0, false);
        int n8 = 0;
        if (array7 != null) {
            n8 = getUnitStatus(array7[0]);
        }
        int[] array8 = listAvailableUnits(0, true);
        int[] array9 = listAvailableUnits(1, true);
        int[] array12 = listAvailableUnits(2, true);
        // n8 can be 3 only when array7 was non-null, so array7[0] is read only then.
        if (n8 == 3 && countAffordable(array7[0]) <= 2 && !animating) {
            return true;
        }
        if (array8 == null && array9 == null && array12 == null) {
            return false;
        }
        if (n8 == 1 && array8 != null) {
            applyUnitMove(activePlayer, array8[0]);
            return false;
        }

        int n9;
        // Candidate order is: side 0's most common type if its unit has status 1; then the first
        // kind-1 unit; then side 1's most common type through findUnitIndex; then the first kind-2
        // unit, if array7 exists or side 1 already owns that type.
        if (getUnitStatus(n9 = findUnitOfType(n8 = getMostCommonType(0))) == 1) {
            n7 = n9;
        } else if (array9 != null) {
            n7 = array9[0];
        } else {
            int n10 = findUnitIndex(n8 = getMostCommonType(1));
            if (getUnitStatus(n10) == 1) {
                n7 = n10;
            } else if (array12 != null) {
                if (array7 != null || hasUnitOfType(1, array12[0])) {
                    n7 = array12[0];
                }
            }
        }
        int[] array10 = listOwnedUnits(1);
        int[] array11 = listOwnedUnits(0);
        if (n7 == -1) {
            return false;
        }

        int n12 = countPurchasable(n7);
        int n13;
        // When side 0's stat is not above side 1's, this holds back if nothing is purchasable and
        // side 1 owns nothing or fewer units than side 0.
        if (playerStats[0][2] <= (n13 = playerStats[1][2])) {
            if (array11 != null && array10 == null && n12 == 0) {
                return false;
            }
            if (array10 != null && array11 != null && array10.length < array11.length && n12 == 0) {
                return false;
            }
        }
        // While the lead flag is set, this holds back until at least hudWidth units are
        // purchasable.
        if (animating
                && n12 < hudWidth) {
            return false;
        }
        applyUnitMove(activePlayer, n7);
        return false;
    }

    private static int chooseMove() {
        int[] array2 = listLegalMoves(1);
        int[] array3 = listLegalMoves(0);
        int[] array4 = listOwnedUnits(1);
        if (array2 == null && array3 == null) {
            // Side 1 stops issuing moves once it owns 15 units.
            return -1;
        } else if (array4 != null && array4.length == 15) {
            return -1;
        }
        // hasPlayer flips on every call, so actions 1 to 4 alternate between two plans. Action 1
        // gives 0 then 5, 2 gives -2 then 0, 3 gives -2 then 5, and 4 gives 5 then 0. The first
        // value applies when the flag was set. Actions 0 and 5 pass through unchanged.
        final boolean b = hasPlayer;
        hasPlayer = !hasPlayer;
        int command = -1;
        int n5 = 0;
        int test = chosenAction;
        switch (test) {
            case 1: {
                if (b) {
                    test = 0;
                    break;
                }
                test = 5;
                break;
            }
            case 2: {
                if (b) {
                    test = -2;
                    break;
                }
                test = 0;
                break;
            }
            case 3: {
                if (b) {
                    test = -2;
                    break;
                }
                test = 5;
                break;
            }
            case 4: {
                if (b) {
                    test = 5;
                    break;
                }
                test = 0;
                break;
            }
            default:
                break;
        }

        // Plan -2 needs listAllUnits to return something; otherwise it falls back to plan 0.
        if (test == -2) {
            if (listAllUnits() == null) {
                test = 0;
            }
        }
        int stopped = 0;
        int n7 = 0;
        if (test == 0) {
            forcedMode = 1;
            stopped = pickBestMove(2);
            n7 = pickNearestUnit(1, stopped);
            if (array2 != null) {
                for (int i8 = 0; i8 < array2.length; i8++) {
                    // Code 6 wins outright. Next comes the mirror of side 0's most common type,
                    // then the first legal move.
                    if (array2[i8] == 6) {
                        command = array2[i8];
                        n5 = 1;
                        break;
                    }
                }
                if (n5 == 0) {
                    int common = getMostCommonType(0);
                    int som = mirrorCode(common);
                    for (int i12 = 0; i12 < array2.length; i12++) {
                        if (array2[i12] == som) {
                            command = array2[i12];
                            break;
                        }
                    }
                }
                if (command == -1) {
                    command = array2[0];
                }
            }
        } else if (test == 5) {
            forcedMode = 2;
            stopped = pickBestMove(1);
            n7 = pickNearestUnit(1, stopped);
            command = pickDominantType(filterOutOfRange(0, n7), filterOutOfRange(1, n7), array2);

            // The fallback takes code 5 as soon as it appears. Otherwise it takes the legal code
            // with the largest third column in animTable for the active player's stats.
            if (command == -1) {
                int physAttack = -1;
                for (int i14 = 0; i14 < array2.length; i14++) {
                    final int ecode1 = playerStats[activePlayer][2];
                    final int ecode2 = playerStats[activePlayer][1];
                    if (array2[i14] == 5) {
                        command = array2[i14];
                        break;
                    }
                    if (i14 == 0 || animTable[ecode2][ecode1][array2[i14]][2] > physAttack) {
                        physAttack = animTable[ecode2][ecode1][array2[i14]][2];
                        command = array2[i14];
                    }
                }
            }
        } else {
            // Any other plan, including chosenAction -1, issues nothing.
            if (test != -2) {
                return -1;
            }
            forcedMode = 3;
            stopped = pickBestMove(0);
            n7 = pickNearestUnit(1, stopped);

            if (array3 != null) {
                command = array3[0];
            }
        }

        if (command == -1 || n7 == -1) {
            forcedTarget = -1;
            forcedMode = -1;
            return -1;
        }
        // forcedTarget is set before the result is checked, and both forced fields reset to -1 on
        // failure.
        final int moveResult = issueMove(command, n7, stopped);
        forcedTarget = stopped;
        if (moveResult == -1) {
            forcedTarget = -1;
            forcedMode = -1;
        }
        return moveResult;
    }

    private static void assignActions() {
        int[] array2;
        if ((array2 = listOwnedUnits(1)) == null) {
            return;
        }
        for (int i = 0; i < array2.length; i++) {
            setUnitGroup(array2[i], 0);
        }
        final byte[] array3 = permutations[chosenAction];
        int n = array2.length;
        final byte b = actionWeights[chosenAction][0];
        final byte b2 = actionWeights[chosenAction][1];
        final byte b3 = actionWeights[chosenAction][2];
        // Shares truncate: 7 units under action 0 give 4, 0 and 2, so one unit stays in group 0.
        int n2 = n * b / 100;
        int n3 = n * b2 / 100;
        int n4 = n * b3 / 100;

        boolean b4 = true;
        int n5 = 0;
        int n6 = 0;
        // After the reset every unit is in group 0, so this returns early only for an empty list.
        for (int i6 = 0; i6 < array2.length; i6++) {
            if (getUnitGroup(array2[i6]) == 0) {
                ++n6;
            }
        }
        if (n6 == 0) {
            return;
        }
        while (b4) {
            switch (array3[n5]) {
                case 1: {
                    if (n2 > 0) {
                        int pickUnitFromList;
                        if ((pickUnitFromList = pickUnitFromList(1, array2)) != -1) {
                            setUnitGroup(pickUnitFromList, 1);
                        }
                        // The quota drops even when no unit was picked, so the loop still ends.
                        --n2;
                        --n6;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (n3 > 0) {
                        int n7;
                        if ((n7 = pickUnitFromList(2, array2)) != -1) {
                            setUnitGroup(n7, 2);
                        }
                        --n3;
                        --n6;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (n4 > 0) {
                        int n8;
                        if ((n8 = pickUnitFromList(3, array2)) != -1) {
                            setUnitGroup(n8, 3);
                        }
                        --n4;
                        --n6;
                        break;
                    }
                    break;
                }
            }
            if (++n5 >= array3.length) {
                n5 = 0;
            }
            // A zero quota only skips its turn in the cycle. The loop stops when all quotas are
            // spent or no group-0 units remain.
            if (n6 <= 0 || (n2 <= 0 && n4 <= 0 && n3 <= 0)) {
                b4 = false;
            }
        }
    }

    /**
     * Passes n's position in side 1's list to planMove, and does nothing when side 1 does not own
     * n. The list is read without a null check.
     */
    private static void selectUnit(final int n, final boolean b) {
        final int[] listOwnedUnits = listOwnedUnits(1);
        for (int i2 = 0; i2 < listOwnedUnits.length; i2++) {
            if (listOwnedUnits[i2] == n) {
                planMove(n, i2, b);
                return;
            }
        }
    }

}
