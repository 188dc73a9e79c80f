import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas whose state is all static. It paints an isometric map through a wrap-around
 * back buffer and copies changed areas from a dirty-rectangle queue.
 */
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    private static int[][] keyCodeMap = {
        {0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101}, {8, 104}, {9, 105}
    };
    private static int[][] actionKeyCodes = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
    private static int[][] keyCodeMap2 = {
        {-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {42, 123}, {35, 124}, {-6, 108}, {-7, 107}, {51, 115}, {49, 113}, {50, 114}, {56, 120}, {52, 116}, {54, 118}, {53, 117}, {-5, 125}
    };
    private static byte[] cursorBuf = new byte[1];
    private static int animAccum;
    private static int pointerId;
    private static int cameraX3;
    private static int frameCounter;
    private static int frameCounter2;
    private static int currentAnim;
    private static Image cachedImage = null;
    private static int bitMask;
    private static short[][][] activeSprites;
    private static int bitStreamPos;
    private static int bitShift;
    private static short[] colorIndices;
    private static int menuIndex;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    /**
     * Queued dirty rectangles {x, y, w, h} in back-buffer coordinates. gameState counts the used
     * entries.
     */
    private static short[][] enemyTable = new short[50][4];
    private static byte gameState = 0;
    private static short bufferWidth;
    private static short bufferHeight;
    private static short cameraX2;
    private static short cameraY2;
    private static boolean isPaused;
    private static DirectGraphics directGraphics;
    private static int pendingDx;
    private static int pendingDy;
    /**
     * Scroll timer: -2 idle, -1 just finished, and zero or more is milliseconds left.
     */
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
    private static int targetX;
    private static int targetY;
    private static int fillColor;
    private static int panX = 0;
    private static int elapsedTicks2 = 0;
    private static int viewWidth = 176;
    private static int viewHeight = 208;
    private static int firstVisibleRow = 0;
    private static boolean busy;
    private static DirectGraphics directGraphics2;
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
    private static short[] frameSequence;
    private static short[][] currentMap;
    private static int battleStatus;
    private static int frameIndex;
    private static int buildSelectFlag = -1;
    private static int cursorMode;
    private static int playerCount;
    private static int aiMode;
    private static int aiParamA;
    private static int aiParamB;
    private static int aiParamC;
    private static boolean isFirstEntry;
    private static boolean isKeyHeld;
    private static short[][] barIcons;
    private static short[][] arrowIcons;
    private static int actionCount;
    private static int movFlags;
    private static int bonusTimer;
    private static int bestTurn = 0;

    // Clears the clip area and draws the isometric tiles that overlap it.
    private static void drawTileGrid(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int originX, int originY) {
        graphics.setColor(fillColor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        boolean anyDrawn = false;
        busy = true;

        for(int row = 0; row < boardRows; ++row) {
            boolean rowReached = false;
            int tileX = originX + targetX + 21 * row + 21;
            int baseY = originY + targetY + 11 * row;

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
                        drawTile(tileX, tileY, tile[1], clipX, clipY, clipWidth, clipHeight, graphics);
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

        busy = false;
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

        screenGraphics = backBuffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        bufferWidth = (short)width;
        bufferHeight = (short)height;
    }

    private static void releaseBuffers() {
        screenGraphics = null;
        backBuffer = null;
        bufferWidth = 0;
        bufferHeight = 0;
    }

    // Copies the queued dirty rectangles of the wrap-around back buffer to the screen.
    private static void flushDirtyRects(Graphics graphics) {
        if(pendingDx != 0 || pendingDy != 0) {
            // The pending scroll is drawn into the back buffer, so directGraphics2 points at it
            // during the call and is then set back to the screen.
            directGraphics2 = directGraphics;
            shiftView(pendingDx * 1, pendingDy * 1);
            directGraphics2 = DirectUtils.getDirectGraphics(graphics);
            pendingDx = 0;
            pendingDy = 0;
        }

        if(isPaused) {
            directGraphics2 = directGraphics;
            renderFullFrame();
            directGraphics2 = DirectUtils.getDirectGraphics(graphics);
        }

        for(int i = 0; i < gameState; ++i) {
            short[] rect = enemyTable[i];
            int bufX = rect[0] + cameraX2;
            int bufY = rect[1] + cameraY2;
            short rectW = rect[2];
            short rectH = rect[3];
            // Each rectangle is copied through a clip. The buffer is drawn with its origin at
            // cameraX2, cameraY2 moved to the pan position. When the rectangle crosses the wrap
            // point, further copies to the right, below and diagonally fill the wrapped part.
            // Anchor 20 is TOP | LEFT.
            graphics.setClip(rect[0] + panX, rect[1] + elapsedTicks2, rect[2], rect[3]);
            graphics.drawImage(backBuffer, panX - cameraX2, elapsedTicks2 - cameraY2, 20);
            if(cameraX2 != 0 || cameraY2 != 0) {
                if(bufX + rectW > bufferWidth) {
                    graphics.drawImage(backBuffer, panX + bufferWidth - cameraX2, elapsedTicks2 - cameraY2, 20);
                }

                if(bufY + rectH > bufferHeight) {
                    graphics.drawImage(backBuffer, panX - cameraX2, elapsedTicks2 + bufferHeight - cameraY2, 20);
                    if(bufX + rectW > bufferWidth) {
                        graphics.drawImage(backBuffer, panX + bufferWidth - cameraX2, elapsedTicks2 + bufferHeight - cameraY2, 20);
                    }
                }
            }
        }

        // The queue is emptied after every flush.
        gameState = 0;
    }

    private static void pauseRendering() {
        isPaused = true;
    }

    private static void renderFullFrame() {
        screenGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        dirty = true;
        int savedPanX = panX;
        int savedPanY = elapsedTicks2;
        // Pan and wrap origin are zeroed so the map paints unwrapped from the buffer's top-left.
        // The pan is restored afterwards.
        panX = 0;
        elapsedTicks2 = 0;
        cameraX2 = 0;
        cameraY2 = 0;
        paintMap(screenGraphics, true);
        addDirtyRect(0, 0, bufferWidth, bufferHeight);
        refreshView();
        panX = savedPanX;
        elapsedTicks2 = savedPanY;
        isPaused = false;
    }

    private static void addDirtyRect(int rectX, int rectY, int rectW, int rectH) {
        // Once the 50 slots are used, further rectangles are dropped.
        if(gameState != enemyTable.length) {
            if(enemyTable[0][0] != 0 || enemyTable[0][1] != 0 || enemyTable[0][0] != bufferWidth || enemyTable[0][1] != bufferHeight) {
                if(rectX + rectW < 0 || rectY + rectH < 0 || rectX > bufferWidth || rectY > bufferHeight) {
                    return;
                }

                // A full-buffer rectangle covers everything queued so far, so it replaces the
                // earlier entries.
                if(rectX == 0 && rectY == 0 && rectW == bufferWidth && rectH == bufferHeight) {
                    gameState = 0;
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

                enemyTable[gameState][0] = (short)rectX;
                enemyTable[gameState][1] = (short)rectY;
                enemyTable[gameState][2] = (short)rectW;
                enemyTable[gameState][3] = (short)rectH;
                ++gameState;
                checkAllCollisions(rectX, rectY, rectW, rectH, -1, -1);
            }
        }
    }

    private static void scrollToCell(int row, int col, long duration) {
        // Centre of the tile's 42 by 22 diamond, using the same placement as drawTileGrid. Row 2,
        // column 0 at level 0 gives (63, 33). In a 176 by 208 view the target offset is then (25,
        // 71).
        int screenX = 21 * row - 21 * col + 21;
        int screenY = 11 * col + 11 * row - tileGrid[col][row][0] * 6 + 11;
        startScroll(-(screenX - viewWidth / 2), -(screenY - viewHeight / 2), duration);
    }

    private static void startScroll(int offsetX, int offsetY, long duration) {
        cellX = offsetX;
        cellY = offsetY;
        startTime = duration;
        if(duration != 0L) {
            // The speed is in pixels per second, with duration in milliseconds. A distance of 100
            // over 500 ms gives 200. A positive speed lowers targetX toward cellX, because
            // shiftView subtracts it. With duration 0 nothing is computed, and the next update
            // snaps.
            int distanceX = targetX - cellX;
            int distanceY = targetY - cellY;
            pendingAction = (int)(distanceX * 1000 / duration);
            animFrame2 = (int)(distanceY * 1000 / duration);
        }

    }

    private static void updateScroll(long elapsed) {
        // Once the time is up, check whether the offset really arrived. If not, restart with
        // duration 0, which snaps to the destination on the same call.
        if(startTime == -1L) {
            if(cellX == targetX && cellY == targetY) {
                startTime = -2L;
            } else {
                startScroll(cellX, cellY, 0L);
            }
        }

        if(startTime >= 0L) {
            startTime -= elapsed;
            if(startTime <= 0L) {
                // Assigned rather than added: targetX has not moved yet, because the pending
                // amount is only applied in flushDirtyRects.
                pendingDx = targetX - cellX;
                pendingDy = targetY - cellY;
                animFrame3 = 0;
                comboCount = 0;
                startTime = -1L;
            } else {
                animFrame3 = (int)(animFrame3 + elapsed);
                comboCount = (int)(comboCount + elapsed);
                int stepX;
                // stepX is whole pixels covered by the accumulated milliseconds. The time they
                // account for is removed and the remainder kept. At 200 px/s over 16 ms, stepX = 3
                // and 15 ms are removed, leaving 1 ms. stepX is non-zero only when pendingAction
                // is, so the division below is defined.
                if((stepX = pendingAction * animFrame3 / 1000) != 0) {
                    animFrame3 -= stepX * 1000 / pendingAction;
                    pendingDx += stepX;
                    if(cellX == targetX) {
                        pendingDx = 0;
                        pendingAction = 0;
                    }

                    // The destination lies between the current and the post-move position, so the
                    // move is cut to end exactly on it and the speed is zeroed.
                    if(cellX < targetX - pendingDx && cellX > targetX) {
                        pendingDx = targetX - cellX;
                        pendingAction = 0;
                    }

                    if(cellX > targetX - pendingDx && cellX < targetX) {
                        pendingDx = targetX - cellX;
                        pendingAction = 0;
                    }
                }

                int stepY;
                if((stepY = animFrame2 * comboCount / 1000) != 0) {
                    comboCount -= stepY * 1000 / animFrame2;
                    pendingDy += stepY;
                    if(cellY == targetY) {
                        pendingDy = 0;
                        animFrame2 = 0;
                    }

                    if(cellY < targetY - pendingDy && cellY > targetY) {
                        pendingDy = targetY - cellY;
                        animFrame2 = 0;
                    }

                    if(cellY > targetY - pendingDy && cellY < targetY) {
                        pendingDy = targetY - cellY;
                        animFrame2 = 0;
                    }
                }
            }
        }
    }

    // Scrolls the wrap-around back buffer and redraws only the newly exposed strips.
    private static void shiftView(int dx, int dy) {
        firstVisibleRow = 0;
        // A full redraw is already pending and will paint everything at the new offset.
        if(isPaused) {
            targetX -= dx;
            targetY -= dy;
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
                    if(cameraX2 + dx > bufferWidth) {
                        dx = (cameraX2 + dx) % bufferWidth;
                        shiftView(bufferWidth - cameraX2, 0);
                    } else if(cameraX2 + dx < 0) {
                        dx += cameraX2;
                        shiftView(-cameraX2, 0);
                    }

                    cameraX2 += dx;
                    // targetX must change before the strip is drawn, since drawTileGrid places
                    // tiles relative to it.
                    targetX -= dx;
                    if(cameraX2 < 0) {
                        cameraX2 += bufferWidth;
                    }

                    cameraX2 %= bufferWidth;
                    if(dx < 0) {
                        stripStart = cameraX2;
                        stripSize = -dx;
                        stripOrigin = cameraX2;
                    } else {
                        stripStart = cameraX2 - dx;
                        if(stripStart < 0) {
                            stripStart += bufferWidth;
                        }

                        stripSize = dx;
                        // A rightward move exposes the dx columns just before the new origin.
                        // These are the right edge of the screen, so screen x 0 maps to buffer x
                        // cameraX2 - bufferWidth.
                        stripOrigin = -((bufferWidth - cameraX2) % bufferWidth);
                    }

                    // The buffer's rows also wrap at cameraY2, so the strip is drawn in two
                    // pieces, each with its own origin.
                    drawTileGrid(screenGraphics, stripStart, cameraY2, stripSize, bufferHeight - cameraY2, stripOrigin, cameraY2);
                    if(cameraY2 != 0) {
                        drawTileGrid(screenGraphics, stripStart, 0, stripSize, cameraY2, stripOrigin, cameraY2 - bufferHeight);
                    }
                }

                if(dy != 0) {
                    if(cameraY2 + dy > bufferHeight) {
                        dy = (cameraY2 + dy) % bufferHeight;
                        shiftView(0, bufferHeight - cameraY2);
                    } else if(cameraY2 + dy < 0) {
                        dy += cameraY2;
                        shiftView(0, -cameraY2);
                    }

                    cameraY2 += dy;
                    targetY -= dy;
                    if(cameraY2 < 0) {
                        cameraY2 += bufferHeight;
                    }

                    cameraY2 %= bufferHeight;
                    if(dy < 0) {
                        stripStart = cameraY2;
                        stripSize = -dy;
                        stripOrigin = cameraY2;
                    } else {
                        stripStart = cameraY2 - dy;
                        if(stripStart < 0) {
                            stripStart += bufferHeight;
                        }

                        stripSize = dy;
                        stripOrigin = -((bufferHeight - cameraY2) % bufferHeight);
                    }

                    drawTileGrid(screenGraphics, cameraX2, stripStart, bufferWidth - cameraX2, stripSize, cameraX2, stripOrigin);
                    if(cameraX2 != 0) {
                        drawTileGrid(screenGraphics, 0, stripStart, cameraX2, stripSize, cameraX2 - bufferWidth, stripOrigin);
                    }
                }

                addDirtyRect(0, 0, bufferWidth, bufferHeight);
                refreshView();
            } else {
                pauseRendering();
                targetX -= dx;
                targetY -= dy;
            }

        }
    }

    private static void resetView() {
        createBuffers(viewWidth, viewHeight);
        initTables();
        startTime = -2L;
        loadOverlay();
        initCursor();
    }

    private static void refreshView() {
        moveCursor(0, 0);
        refreshAllSprites();
    }

    private static void checkAllCollisions(int rectX, int rectY, int rectW, int rectH, int offsetX, int offsetY) {
        checkCursorCollision(rectX, rectY, rectW, rectH, offsetX, offsetY);
        checkSpriteCollisions(rectX, rectY, rectW, rectH, offsetX, offsetY);
    }

    private static void paintFrame(Graphics graphics) {
        graphics.setClip(panX, elapsedTicks2, viewWidth, viewHeight);
        flushDirtyRects(graphics);
        paintMap(graphics, false);
        activeSprites = (short[][][])null;
    }

    private static void updateAll(long elapsed) {
        updateCursor(elapsed);
        updateAllSprites(elapsed);
        updateScroll(elapsed);
    }

    private static void clearView() {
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
                drawInfoPanel(graphics);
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
                paintMenu(graphics);
                break;
            case 12:
                drawVersionPanel(graphics);
        }

    }

    private static void executeCommand(short[] command) {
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
                initFallbackList(command);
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

    private static void executeLayoutCommand(short[] command) {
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
                onTurnEnd();
                break;
            case 5:
                selectMenuItem(command);
                break;
            case 6:
                enterSubMenu(command);
                break;
            case 7:
                break;
            case 8:
                advanceTurn(command);
                break;
            default:
        }

    }

    private static void applyCommand(short[] command, int valueA, int valueB) {
        switch(command[0]) {
            case 0:
                break;
            case 1:
                scrollList(command, valueB);
                break;
            case 2:
                scrollBy(valueB);
                break;
            case 3:
                advanceCarousel(valueA, valueB);
                break;
            case 4:
                changeTab(valueA, valueB);
                break;
            case 5:
                shiftItemAndClamp(command, valueA, valueB);
                break;
            case 6:
                shiftItem(command, valueA, valueB);
                break;
            case 7:
                clampScroll(valueB);
                break;
            case 8:
                scrollList(command, valueB);
                break;
            case 9:
                scheduleTick(command, valueA, valueB);
                break;
            case 10:
                scrollBy(valueB);
                break;
            case 11:
                scheduleTick(command, valueA, valueB);
                break;
            case 12:
                scrollBy18(valueB);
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
                setActiveSlot(currentMap[frameIndex][1]);
                break;
            case 4:
                gotoState3();
                break;
            case 5:
                enterEditMode();
                break;
            case 6:
                resumeEditMode();
                break;
            case 7:
                selectMode(currentMap[frameIndex][1]);
                break;
            case 8:
                enterMainMenu();
                break;
            case 9:
                resumeMainMenu();
                break;
            case 10:
                resumeBuildMenu();
                break;
            case 11:
                startGameSequence();
                break;
            case 12:
                setSoundIcon(0);
                break;
            case 13:
                setSoundIcon(1);
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                saveAndUnload();
                break;
            case 17:
                enterLevel(1);
                break;
            case 18:
                enterLevel(2);
                break;
            case 19:
                enterLevel(3);
                break;
            case 20:
                enterLevel(4);
                break;
            case 21:
                resetAndGotoState2();
                break;
            case 22:
                unloadLevel();
        }

    }

    private static void drawDialogPanel(Graphics graphics) {
        // -1 hides the panel. With a detail sprite, the text area narrows to leave room for it.
        if(dialogTimer != -1) {
            graphics.setClip(0, 0, 176, 208);
            if(detailRecord != null) {
                drawSpriteRange(graphics, dialogTimer, 64, 45, 99, 50, 0, 36);
                drawSpriteAt(graphics, detailRecord, 13 + dialogState, 15 + dialogLineIndex);
            } else {
                drawSpriteRange(graphics, dialogTimer, 13, 45, 150, 50, 0, 33);
            }

        }
    }

    private static void openDialog(short[] command) {
        setDialogSprites(command[2], command[3], -1);
    }

    private static void setDialogSprites(int timer, int spriteId, int overlayId) {
        dialogTimer = timer;
        if(detailRecord != null) {
            detailRecord = null;
        }

        if(spriteId >= 0) {
            detailRecord = createUnitState(spriteId);
            // [12] and [13] are used as width and height. This centres the sprite in a 46 by 41
            // box: a width of 30 gives an offset of 8.
            dialogState = (46 - detailRecord[12]) / 2;
            dialogLineIndex = (41 - detailRecord[13]) / 2;
        }

        // When both ids are given, this record replaces the one made from spriteId.
        if(overlayId >= 0) {
            detailRecord = createUnitState(overlayId);
            detailRecord[8] = 2;
            detailRecord[5] = 1;
            detailRecord[6] = 0;
            detailRecord[7] = 0;
            addDirtyRect(detailRecord[9], detailRecord[10], detailRecord[12], detailRecord[13]);
            markVisible(detailRecord[1], detailRecord[2], false);
            resetSprite(detailRecord);
            dialogState = 23;
            dialogLineIndex = 31;
        }

    }

    private static void drawInfoPanel(Graphics graphics) {
        drawSpriteAt(graphics, arrowIcons[2], 65 - (arrowIcons[0][12] + 3), 83 - arrowIcons[0][13] / 2);
        drawSpriteAt(graphics, arrowIcons[3], 114, 83 - arrowIcons[0][13] / 2);
        if(enemyTimes != null) {
            int iconX = (176 - enemyTimes[12]) / 2;
            int iconY = 63 + (41 - enemyTimes[13]) / 2;
            drawSpriteAt(graphics, enemyTimes, iconX, iconY);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        drawSpriteRange(graphics, cameraX, 26, 109, 124, 50, 0, 17);
    }

    private static void initCarousel(short[] command) {
        // Each carousel entry has four values from index 2, so a length of 2 + 4n gives n entries.
        cursorX = currentMap[frameIndex].length - 1;
        cursorX /= 4;
        // Stepping back one and then forward one re-selects the same entry, which loads its data.
        --dialogLineCount;
        advanceCarousel(1, 0);
        isFirstEntry = true;
        isKeyHeld = true;
    }

    private static void advanceCarousel(int step, int action) {
        if(step != 0) {
            dialogLineCount += step;
            // Java's % keeps the sign, so a negative result is wrapped. With 3 entries, 0 - 1
            // gives 2.
            dialogLineCount %= cursorX;
            if(dialogLineCount < 0) {
                dialogLineCount += cursorX;
            }

            // each carousel entry takes four values, starting at index 2
            int entry = dialogLineCount * 4 + 2;
            cameraX = currentMap[frameIndex][entry];
            // A zero fourth value means the entry has no unit sprite.
            if(currentMap[frameIndex][entry + 3] != 0) {
                enemyTimes = createUnitState(currentMap[frameIndex][entry + 3]);
            } else {
                enemyTimes = null;
            }

            cursorY = dialogLineCount - 1;
            if(cursorY < 0) {
                cursorY = 0;
            }
        }

        if(action != 0) {
            moveMapCursor(action);
        }

    }

    private static void loadCarouselMap() {
        int entry = dialogLineCount * 4 + 2 + 1;
        loadMap(currentMap[frameIndex][entry]);
    }

    private static void drawListItems(Graphics graphics, short[] command) {
        byte top = 71;
        graphics.setClip(0, 71, 176, 115);
        short selected = command[1];
        int itemY = 71 + bulletCount;

        for(int i = 0; i < cameraY; ++i) {
            if(bulletX[i] == 0) {
                drawSpriteRange(graphics, 0, 10, itemY, 156, 50, 0, 17);
            } else {
                drawSprite(graphics, bulletX[i], 88, itemY, 17);
                if(i == selected) {
                    int iconX = (176 - getFrameWidth(bulletX[i])) / 2;
                    // The marker sits left of the selected item's centred image, with a 4 px gap.
                    iconX -= barIcons[4][12] + 2 + 2;
                    drawSpriteAt(graphics, barIcons[4], iconX, itemY);
                    graphics.setClip(0, top, 176, 115);
                }
            }

            itemY += commandIndex;
        }

        // The up arrow shows once the list is scrolled. The down arrow shows whenever the content
        // is taller than the 115 px area.
        if(bulletCount != 0) {
            drawSpriteAt(graphics, arrowIcons[0], 163, top + 0);
        }

        if(maxSpawns > 115) {
            drawSpriteAt(graphics, arrowIcons[1], 163, top + 115 - arrowIcons[1][13]);
        }
    }

    private static void initList(short[] command) {
        dialogLineCount = 0;
        // List entries take three values from index 2: the first is the image, the second a map
        // id, the third a menu action.
        cameraY = currentMap[frameIndex].length - 2;
        cameraY /= 3;
        bulletX = new int[cameraY];
        int source = 2;
        int target = 0;

        for(int i = 0; i < cameraY; ++i) {
            bulletX[target] = currentMap[frameIndex][source];
            ++target;
            source += 3;
        }

        layoutList(command);
    }

    private static void layoutList(short[] command) {
        // Spacing fills the 115 px list height, clamped to 18 to 40. Four items give 28; ten give
        // 11, raised to 18.
        commandIndex = 115 / cameraY;
        if(commandIndex < 18) {
            commandIndex = 18;
        }

        if(commandIndex > 40) {
            commandIndex = 40;
        }

        maxSpawns = commandIndex * (cameraY - 1) + cursorBuf[0];
        bulletCount = 0;
        isFirstEntry = true;
        isKeyHeld = true;
        if(battleStatus == frameSequence[battleStatus]) {
            isKeyHeld = false;
        }

        // Moving back and then forward leaves the index unchanged but recomputes the scroll offset
        // and isFirstEntry.
        scrollList(command, -1);
        scrollList(command, 1);
    }

    private static void scrollList(short[] command, int delta) {
        if(delta != 0) {
            short oldIndex = command[1];
            short moved = (short)(oldIndex + delta);
            short newIndex = (short)(moved % cameraY);
            if(newIndex < 0) {
                newIndex += cameraY;
            }

            command[1] = newIndex;
            // Scrolling only applies when the content is taller than the list. An item above the
            // top shifts the list down. An item past the bottom shifts it up so it ends at the
            // bottom: top 120 at spacing 28 moves the list by -33.
            if(maxSpawns > 115) {
                int itemTop;
                if((itemTop = newIndex * commandIndex + bulletCount) < 0) {
                    bulletCount -= itemTop;
                } else if(itemTop >= 115 - getSpriteHeight()) {
                    bulletCount += 115 - itemTop - commandIndex;
                }
            }

            isFirstEntry = true;
            // Entries set to 227 clear isFirstEntry.
            if(bulletX[newIndex] == 227) {
                isFirstEntry = false;
            }
        }

    }

    private static void selectItem(short[] command) {
        int entry = command[1] * 3 + 2;
        // A negative action runs nothing, but the map is loaded either way.
        if(command[entry + 2] >= 0) {
            runMenuAction(command[entry + 2]);
        }

        loadMap(command[entry + 1]);
    }

    private static void initFallbackList(short[] command) {
        cameraY = bestTurn;
        if(cameraY < 1) {
            cameraY = 1;
        }

        bulletX = new int[8];

        for(int i = 0; i < 8; ++i) {
            bulletX[i] = 71 + i;
        }

        // From index bestTurn on, at least 1, entries become 227, so the first entry always keeps
        // its image.
        for(int i = cameraY; i < 8; ++i) {
            bulletX[i] = 227;
        }

        cameraY = 8;
        layoutList(command);
    }
}
