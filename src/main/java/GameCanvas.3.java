import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so there is only ever one game at a time.
 */
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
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
    private static final byte[][] sizeTable = {{2, 3, 4, 4}, {2, 3, 4, 4}};
    private static short[][][][] spriteSets;
    private static Random random = new Random();
    private static short[][][][] animations;
    private static short[][] frameTable;
    private static Image[] spriteImages;
    private static short[][][] actors = new short[190][][];
    private static boolean[] actorUsed = new boolean[190];
    private static int maxActorIndex;
    private static short[][][] collisionCandidates;
    private static int candidateCount;
    private static short[][][] hitActors;
    private static int hitCount;
    public static int cursorX2;
    public static int cursorY2;
    private static boolean cursorVisible;
    private static short[][] cursorSprite;
    private static short[] overlaySprite;
    private static int value;
    private static int delta;
    private static int offset;
    private static int flags;
    public static short[][][] tiles;
    public static byte mapHeight;
    public static byte mapWidth;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int viewWidth = 176;
    private static int viewHeight = 208;
    private static boolean isometricView;
    private static DirectGraphics directGraphics;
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
        short[][] frames = animations[spriteSet][sequence];
        // Row 0 of a sequence holds anchor x/y, width, height and frame count. Frame rows start at
        // 1, with [0] the frame time and [1] the part count.
        short frameCount = frames[0][4];
        sprite[7] = (short) (int) (sprite[7] + elapsed);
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
            markRectDirty(sprite[9], sprite[10], oldWidth, oldHeight);
            markVisible(sprite[1], sprite[2], false);
        }
        return 0L;
    }

    private static void markSpriteDirty(short[] sprite) {
        short width = sprite[12];
        short height = sprite[13];
        markRectDirty(sprite[9], sprite[10], width, height);
        markVisible(sprite[1], sprite[2], false);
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
                markVisible(sprite[1], sprite[2], false);
                sprite[11] = (short) (sprite[11] | 2);
                ++result;
            }

            return result;
        }
    }

    private static void setSpriteActive(short[] sprite) {
        sprite[11] = (short) (sprite[11] | 4);
    }

    private static void setSpriteIdle(short[] sprite) {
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
            // For col 2, row 1 on a tile whose layer 0 is 1, this gives x = mapOriginX + 21 and y
            // = mapOriginY + 33 - 6. Outside isometric view, col and row are used directly as
            // pixels.
            x = mapOriginX + 21 * col - 21 * row;
            y = mapOriginY + 11 * row + 11 * col - tiles[row][col][0] * 6;
        } else {
            x = col;
            y = row;
        }
        drawSpriteAt(graphics, sprite, x, y);
    }

    private static void drawSpriteAt(Graphics graphics, short[] sprite, int x, int y) {
        int clipX = viewX;
        int clipY = viewY;
        int clipWidth = viewWidth;
        int clipHeight = viewHeight;
        if (!isometricView) {
            clipX = 0;
            clipY = 0;
            clipWidth = 176;
            // Outside isometric view the clip is the full 176 by 208 screen.
            clipHeight = 208;
        }
        drawSpriteInClip(graphics, sprite, x, y, clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawSpriteInClip(Graphics graphics, short[] sprite, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        short spriteSet = sprite[0];
        int sequence = 4 * sprite[5] + sprite[8];
        sequence++;
        short[][] frames = animations[spriteSet][sequence];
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
            x = isoX + viewX;
            y = isoY + viewY;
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
            short imageIndex = animations[spriteSet][0][0][0];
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
                directGraphics.drawImage(spriteImages[imageIndex], originX + destX - srcX, originY + destY - srcY, 20, transform);
            }
            if (isometricView) {
                sprite[11] |= 1;
            }
        }
    }

    private static short[][] newActor(int type) {
        short[][] actor = new short[3][];
        actor[0] = new short[16];
        actor[1] = createUnitState(type);
        // actor[0] holds [0] id, [1] type, [2] movement state, [3] time per step and [4] carried
        // time. [6] is the range buildPath uses.
        actor[0][6] = 5;
        actor[0][5] = 2;
        actor[0][3] = 80;
        return actor;
    }

    private static void drawActor(Graphics graphics, short[][] actor, int x, int y) {
        if (actor[1] != null) {
            drawSpriteAt(graphics, actor[1], x, y);
            drawActorOverlay(graphics, actor, x);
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
            stepActor(actor, steps);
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

    private static void placeActor(short[][] actor, int col, int row) {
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
                tiles[oldRow][oldCol][layer] = 0;
            }
            actor[1][1] = (short) col;
            actor[1][2] = (short) row;
        }
        tiles[row][col][layer] = actor[0][0];
        markVisible(col, row, false);
    }

    private static void setActorDirection(short[][] actor, int direction) {
        if (actor[1] != null) {
            actor[1][8] = (short) direction;
        }
    }

    private static void setActorAnimation(short[][] actor, int animation) {
        if (actor[1] != null) {
            actor[1][5] = (short) animation;
        }
        actor[1][6] = 0;
        actor[1][7] = 0;
        markRectDirty(actor[1][9], actor[1][10], actor[1][12], actor[1][13]);
        markVisible(actor[1][1], actor[1][2], false);
    }

    private static final void refreshActor(short[][] actor) {
        if (actor[1] != null) {
            markSpriteDirty(actor[1]);
        }

    }

    private static final void setActorActive(short[][] actor) {
        if (actor[1] != null) {
            setSpriteActive(actor[1]);
        }

    }

    private static final void startActorAnimation(short[][] actor, boolean blocking) {
        if (actor[1] != null) {
            startSpriteAnimation(actor[1], blocking);
        }

    }

    // Takes the first free slot and returns its id (slot + 1), or -1 when all are used.
    private static int createActor(int type) {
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
        actors[slot] = newActor(type);
        if (slot > maxActorIndex) {
            maxActorIndex = slot;
        }
        // The 1-based id is stored in the actor and in tiles, leaving 0 for an empty slot.
        actors[slot][0][0] = (short) (slot + 1);
        return slot + 1;
    }

    private static void removeActor(int id) {
        // id must be 1 to 190 and in use.
        actorUsed[id - 1] = false;
        if (actors[id - 1][1] != null) {
            markSpriteDirty(actors[id - 1][1]);
        }
        actors[id - 1] = (short[][]) null;
        if (maxActorIndex == id - 1) {
            // The high-water mark shrinks only when the top slot is freed and stops at 0, so loops
            // up to maxActorIndex still test actorUsed.
            while (maxActorIndex > 0 && !actorUsed[maxActorIndex]) {
                maxActorIndex--;
            }
        }
    }

    private static void updateActors(long elapsed) {
        for (int slot = 0; slot <= maxActorIndex; slot++) {
            if (actorUsed[slot]) {
                updateActor(actors[slot], elapsed);
            }
        }
    }

    private static void refreshActors() {
        for (int slot = 0; slot <= maxActorIndex; slot++) {
            if (actorUsed[slot]) {
                refreshActor(actors[slot]);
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
                    collisionCandidates[candidateCount] = actors[slot];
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

    private static final short[][] getActor(int id) {
        // Gives null for ids out of range and for freed slots.
        return id >= 1 && id <= 190 ? actors[id - 1] : null;
    }

    private static void resetActors() {
        actors = new short[190][][];
        actorUsed = new boolean[190];
        maxActorIndex = 0;
    }

    private static int[] findActorsOfType(int type) {
        int[] found = new int[maxActorIndex + 1];
        int count = 0;
        for (int slot = 0; slot <= maxActorIndex; slot++) {
            if (actorUsed[slot] && actors[slot][0][1] == type) {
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
            cursorSprite[0] = createUnitState(35);
            setSpriteIdle(cursorSprite[0]);
        }

        cursorX2 = 0;
        cursorY2 = 0;
        cursorVisible = false;
    }

    private static final void releaseCursor() {
        cursorSprite = null;
    }

    private static void moveCursor(int dx, int dy) {
        int newX = cursorX2 + dx;
        int newY = cursorY2 + dy;
        if (newX / 1 != cursorX2 / 1 || newY / 1 != cursorY2 / 1) {
            if (newX < 0) {
                newX = 0;
            }
            if (newX / 1 == mapWidth) {
                newX = mapWidth * 1 - 1;
            }
            if (newY < 0) {
                newY = 0;
            }
            if (newY / 1 == mapHeight) {
                newY = mapHeight * 1 - 1;
            }
            // skip tiles that cannot hold the cursor
            while (tiles[newY / 1][newX / 1][0] < 0) {
                dx %= 2;
                dy %= 2;
                newX += dx;
                newY += dy;
                if (newX < 0) {
                    return;
                }
                if (newX / 1 == mapWidth) {
                    return;
                }
                if (newY < 0) {
                    return;
                }
                if (newY / 1 == mapHeight) {
                    return;
                }
            }
            // Bit 1 of tile layer 3 marks the cursor's tile.
            tiles[cursorY2 / 1][cursorX2 / 1][3] &= ~1;
            tiles[newY / 1][newX / 1][3] |= 1;
        }
        cursorX2 = newX;
        cursorY2 = newY;
        // While hidden, only the position and tile bit change. The sprite keeps its old tile.
        if (!cursorVisible) {
            return;
        }
        markSpriteDirty(cursorSprite[0]);
        cursorSprite[0][1] = (short) (cursorX2 / 1);
        cursorSprite[0][2] = (short) (cursorY2 / 1);
        cursorSprite[0][3] = (short) (cursorX2 % 1 + 5);
        cursorSprite[0][4] = (short) (cursorY2 % 1 + 5);
        markVisible(cursorX2 / 1, cursorY2 / 1, false);
    }

    private static void setCursor(int x, int y) {
        // There is no clamping or blocked-tile check here, so x and y must lie on the map.
        tiles[cursorY2 / 1][cursorX2 / 1][3] &= ~1;
        cursorX2 = x;
        cursorY2 = y;
        tiles[cursorY2 / 1][cursorX2 / 1][3] |= 1;
        cursorSprite[0][1] = (short) (cursorX2 / 1);
        cursorSprite[0][2] = (short) (cursorY2 / 1);
        cursorSprite[0][3] = (short) (cursorX2 % 1 + 5);
        cursorSprite[0][4] = (short) (cursorY2 % 1 + 5);
        if (!cursorVisible) {
            return;
        }
        markSpriteDirty(cursorSprite[0]);
        markVisible(cursorX2 / 1, cursorY2 / 1, false);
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
            markVisible(cursorX2 / 1, cursorY2 / 1, false);
        }
    }

    private static final void showCursor() {
        cursorVisible = true;
        markVisible(cursorX2 / 1, cursorY2 / 1, false);
    }

    private static final void hideCursor() {
        cursorVisible = false;
        // Marks the last drawn rectangle so the cursor is erased. initCursor must have run first.
        markSpriteDirty(cursorSprite[0]);
    }

    private static final void loadOverlay() {
        overlaySprite = createUnitState(39);
    }

    private static final void unloadOverlay() {
        overlaySprite = null;
    }

    private static void drawOverlay(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        drawSpriteInClip(graphics, overlaySprite, x, y, clipX, clipY, clipWidth, clipHeight);
    }

    private static final void loadOverlayTile(int col, int row) {
        // Bit 8 of tile layer 3 marks a highlighted tile.
        tiles[row][col][3] = (short) (tiles[row][col][3] | 8);
        refreshTileFlags();
    }

    private static final void removeOverlayTile(int col, int row) {
        tiles[row][col][3] = (short) (tiles[row][col][3] & -9);
        refreshTileFlags();
    }

    private static final void clearOverlayTiles() {
        for (int row = 0; row < mapHeight; ++row) {
            for (int col = 0; col < mapWidth; ++col) {
                if ((tiles[row][col][3] & 8) != 0) {
                    removeOverlayTile(col, row);
                }
            }
        }

        refreshTileFlags();
    }

    private static void markReachableTiles(int col, int row, int range, int fillMode, short[][] actor) {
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
                    if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
                        loadOverlayTile(tileX, tileY);
                    }
                }
            }
        }
        refreshTileFlags();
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
        setActorAnimation(actor, 1);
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
            setActorAnimation(actor, 0);
            return false;
        }
        sprite[8] = actor[2][next + 2];
        actor[2][0] = next;
        return true;
    }
}
