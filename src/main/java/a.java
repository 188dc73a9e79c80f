import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class a extends FullCanvas implements Runnable, PlayerListener {   
    private static int[][] keyCodeMap = new int[][] { { 0, 109 }, { 1, 110 }, { 2, 111 }, { 3, 112 }, { 4, 103 }, { 5, 106 }, { 6, 100 }, { 7, 101 }, { 8, 104 }, { 9, 105 } };
    /**
     * The row index is the action number, and each row lists the raw key codes that trigger that
     * action. For example, row 0 pairs key code -1 with 50.
     */
    private static int[][] actionKeyCodes = new int[][] { { -1, 50 }, { -2, 56 }, { -3, 52 }, { -4, 54 }, { 42 }, { 35 }, { -6, 53, -5 }, { -7 }, { 51 }, { 49 } };
    private static int[][] keyCodeMap2 = new int[][] { { -1, 109 }, { -2, 110 }, { -3, 111 }, { -4, 112 }, { 42, 123 }, { 35, 124 }, { -6, 108 }, { -7, 107 }, { 51, 115 }, { 49, 113 }, { 50, 114 }, { 56, 120 }, { 52, 116 }, { 54, 118 }, { 53, 117 }, { -5, 125 } };

    private static int cameraX3;
    private static int frameCounter;    
    private static int[][][] rowData;
    private static int[] bitStream;
    private static int bitStreamPos;
    private static int bitShift;
    
    private static Image backBuffer = null;
    
    private static final byte[][] sizeTable = new byte[][] { { 2, 3, 4, 4 }, { 2, 3, 4, 4 } };   
    private static short[][][][] animTable;
    private static short[][] bankItems;
    private static int elapsedTicks;
    public static int cursorX2;
    public static int cursorY2;
    private static int menuIndex;
    private static short lastKey;
    private static int cursorCol;
    private static int pendingAction;
    private static int animFrame2;
    private static int animFrame3;
    private static int comboCount;
    private static int animX;
    private static DirectGraphics directGraphics2;
    private static int dialogState;
    private static int dialogLineIndex;
    private static int cursorX;
    private static int cursorY;
    private static int cameraX;
    private static int cameraY;
    private static int commandIndex;
    private static int bulletCount;
    private static int bulletSpeed;
    private static boolean canScrollDown = false;
    private static boolean isPaused2;
    private static short[] frameSequence;
    private static int battleStatus;
    private static int actionCount2;
    private static int actionSlot;
    private static int dialogY;
    private static int animFrame = -1;
    private static int buildSelectFlag = -1;
    private static int activePlayer;
    private static int playerCount;
    private static int[][] playerStats;
    private static byte[][] playerFlags;
    private static boolean aiDisabled;
    private static int defenderBonus;
    private static int commandSource;
    private static int commandId;
    private static int bonusTimer;
    private static int itemX;
    private static int cursorFrame;
    private static boolean isFirstEntry;
    private static boolean isKeyHeld;
    private static Image buttonImage;
    private static short[][] barIcons;
    private static short[][] arrowIcons;
    private static int actionType;
    private static int inputMask;
    private static int itemIndex;
    private static int killCount;
    private static int actionCount;
    private static int mapOffset;
    private static int[][] mapLayers;
    private static int bonusTimer2;
    private static int bonusCount;
    private static int bonusTotal;
    private static int cursorHeight;
    private static int currentMode;
    private static int inputY;
    private static int inputDelay;
    private static boolean soundOn = true;
    private static int bonusStep;
    private static int hudWidth;
    private static int aiStrength;
    private static int hudOffset;
    private static int gameMode;
    private static boolean isAnimating;
    public static int[] actionQueue = new int[6];
    public static int commandCount;
    public static boolean aiEnabled;
    

    // 声音
    private static int lastSoundId = -1;
    private static int musicSlotB = -1;
    private static Player[] musicPlayers = null;
    private static boolean[] musicLoops = null;
    private static byte[] musicRefCounts = null;
    private static int currentMusicSlot = -1;
    public static PlayerListener playerListener = null;
    public static boolean isPlayerLooping = false;
    private static int musicPauseState = 0;
    private static boolean isMusicOn = false;

    private static Image backBuffer2 = null;  //背景图片
    private static boolean backgroundReady = false;

    private static int exitCode;
    private static long frameTimestamp;
    private static boolean isAnimating2 = true;
    private static boolean hidden = false;
    private static boolean isGameActive;
    private static int pauseIndex = -1;
    private static boolean dirtyScreen;
    private static int fadeTimer;
    private static int fadeStep = -1;
    private static int panelMode;   //菜单显示模式
    private static int panelScroll;
    private static int panelScrollMax;
    private static int panelReturnState;
    private static int progressValue = -1;	
    private static int colIndex = -1;   //进度值
    private static int progressMax = 1;	
    private static int colCount;    //状态值

    /**
     * The read order must match saveState field by field: header bytes, the anim table, the player
     * count, 26 ints per player, 32 flag bytes per player, 3 map ints per player, then the
     * entities. An IOException stops the load partway and leaves the fields read so far in place.
     */
    private static void loadState(DataInputStream stream) {
        try {
            hudOffset = stream.readByte();
            inputY = stream.readInt();
            activePlayer = stream.readByte();
            aiStrength = stream.readByte();
            soundOn = stream.readBoolean();
            byte posX = stream.readByte();
            byte posY = stream.readByte();
            playerCount = 2;
            killCount = stream.readByte();
            actionCount = stream.readByte();
            hudWidth = stream.readByte();
            bulletSpeed = 2;
            loadConfig(hudOffset);
            aiDisabled = true;
            loadAnimTable(stream);
            stepProgress();
            byte count;
            // The row count comes from the stream, not from playerCount, which is set to 2 above.
            playerStats = new int[count = stream.readByte()][26];
            for (int row = 0; row < count; ++row) {
                for (int col = 0; col < 26; ++col)
                    playerStats[row][col] = stream.readInt();
                loadSpriteAt(playerStats[row][1], playerStats[row][2]);
            }
            playerFlags = new byte[count][32];
            for (int row = 0; row < count; ++row) {
                for (int col = 0; col < 32; ++col)
                    playerFlags[row][col] = stream.readByte();
            }
            mapLayers = new int[count][3];
            for (int row = 0; row < count; ++row) {
                for (int col = 0; col < 3; ++col)
                    mapLayers[row][col] = stream.readInt();
            }
            loadLevel(hudOffset, 2);
            readEntities(stream, true, false);
            stepProgress();
            if (gameMode == 2 || gameMode == 0) {
                initUnits();
            }
            setCursorPosition(posX, posY);
            startLevelAt(posX, posY, 0L);
            currentMode = 0;
            return;
        } catch (IOException ex) {
            return;
        }
    }

    private static void saveState(DataOutputStream stream) {
        try {
            stream.writeByte((byte)hudOffset);
            stream.writeInt(inputY);
            stream.writeByte((byte)activePlayer);
            stream.writeByte((byte)aiStrength);
            stream.writeBoolean(soundOn);
            // Cursor positions are stored as single bytes, so only values from -128 to 127 survive
            // a save and load.
            stream.writeByte((byte)(cursorX2 / 1));
            stream.writeByte((byte)(cursorY2 / 1));
            stream.writeByte((byte)killCount);
            stream.writeByte((byte)actionCount);
            stream.writeByte((byte)hudWidth);
            // Only row 0 of the anim table is saved. Column c holds sizeTable[0][c] + 3 entries
            // (5, 6, 7 and 7, so 25 in all). Each entry is 15 bytes: fields 11 and 12 as shorts,
            // then fields 0 to 10 narrowed to bytes.
            for (int row = 0; row < 1; ++row) {
                for (int col = 0; col < 4; ++col) {
                    for (int index = 0; index < sizeTable[row][col] + 3; ++index) {
                        stream.writeShort(animTable[row][col][index][11]);
                        stream.writeShort(animTable[row][col][index][12]);
                        for (int field = 0; field < 11; ++field)
                            stream.writeByte((byte)animTable[row][col][index][field]);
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
            if (mapLayers == null) mapLayers = new int[playerCount][3];
            if (playerFlags == null) playerFlags = new byte[playerCount][32];
            for (int row = 0; row < playerCount; ++row) {
                for (int col = 0; col < 32; ++col)
                    stream.writeByte((byte)playerFlags[row][col]);
            }
            for (int row = 0; row < playerCount; ++row) {
                for (int col = 0; col < 3; ++col)
                    stream.writeInt(mapLayers[row][col]);
            }
            int[] items;
            int itemCount;
            items = findSpritesByType(4);
            itemCount = 0;
            if (items != null) itemCount = items.length;
            // The entity count is one byte; each entity writes four bytes and then its unit state.
            stream.writeByte((byte)itemCount);
            for (int i = 0; i < itemCount; ++i) {                
                short[][] sprite;
                sprite = getSprite(items[i]);
                short[] sprite0 = sprite[0];
                stream.writeByte((byte)sprite0[8]);
                stream.writeByte((byte)sprite0[9]);
                stream.writeByte((byte)getUnitX(items[i]));
                stream.writeByte((byte)getUnitY(items[i]));
                writeUnitState(stream, items[i]);
            }
            return;
        } catch (IOException ex) {
            return;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        onPlayerEvent(player, event);
    }

    private static void initPlayers() {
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
                InputStream resourceAsStream = Class.forName("a").getClass().getResourceAsStream(resource);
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
            }
            while (musicPlayers[index].getState() != Player.PREFETCHED) {
                Thread.currentThread().yield();
            }
        }
    }

    /**
     * The first slot requested becomes the current track (lastSoundId). The next one is queued in
     * musicSlotB and started by onPlayerEvent when the current track ends.
     */
    private static void playMusic(int slot, String name) {
        startPlayer(slot,  "/" + name + ".mid", "audio/midi", true);
        if (lastSoundId == -1) {
            lastSoundId = slot;
            return;
        }
        if (musicSlotB == -1) {
            musicSlotB = slot;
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
            if (index == lastSoundId) {
                lastSoundId = -1;
            } else if (musicSlotB == index) {
                musicSlotB = -1;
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
        lastSoundId = -1;
        musicSlotB = -1;
    }

    private static void startPlayback(int index) {
        // A slot that is already started, or equal to currentMusicSlot, is left alone. When
        // isPlayerLooping is false the player is only prefetched, not started.
        if (index != -1 && index != currentMusicSlot && musicPlayers[index] != null && musicPlayers[index].getState() != Player.STARTED) {
            prefetchPlayer(index);
            if (musicLoops[index]) {
                musicPlayers[index].setLoopCount(-1);
            }
            try {
                if (isPlayerLooping) {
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
                // ended. With lastSoundId at -1 the array access throws, and the catch discards
                // the event.
                if (player.equals(musicPlayers[lastSoundId]) && musicSlotB != -1) {
                    releasePlayer(lastSoundId);
                    lastSoundId = musicSlotB;
                    musicSlotB = -1;
                    startPlayback(lastSoundId);
                }
            } else if (event.equals(PlayerListener.RECORD_STOPPED) || event.equals(PlayerListener.STOPPED)) {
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
            if (isPlayerLooping) {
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
        if (musicPauseState == 0 && isPlayerLooping) {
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
        backBuffer2 = Image.createImage(176, 208);
        Graphics graphics = backBuffer2.getGraphics();
        for (int x = 28; x < 148; x += 44) {
            for (int y = 22; y < 186; y += 44) {
                graphics.setClip(x, y, 44, 44);
                graphics.drawImage(buttonImage, x - 0, y - 22, 20);
            }
        }
        int toggle = 0;
	// Despite its name, y here steps horizontally, to x = 52 and x = 112. The bottom strip reuses
	// the top artwork rotated 180 degrees (transform 3).
	for (int y = 52; y < 124; y += 60) {
            graphics.setClip(y, 0, 60, 22);
            graphics.drawImage(buttonImage, y - 44, -22, 20);
            graphics.setClip(y, 186, 60, 22);
            graphics.drawRegion(buttonImage, 44, 22, 60, 22, 3,  y, 186, 20);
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
        if (backBuffer2 != null) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(backBuffer2, 0, 0, 20);
        }
    }
    
    public a(Display display) {
        // The first state shows the /v.png splash through paint.
        exitCode = 7;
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
        isAnimating2 = true;
        hidden = false;
        int startMap = 34;
        while (isAnimating2) {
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
                // This busy-waits on the game thread until showNotify clears hidden. The frame
                // after that is treated as 1 ms and redrawn in full.
                while (hidden) {
                    Thread.yield();
                }
                dirtyScreen = true;
                elapsed = 1L;
            } else {
                aiEnabled = false;
            }
            applyPendingMusic();
            switch (exitCode) {
                // Cases 0, 1 and 2 have no break on purpose: a fresh start loads the saved game,
                // then the shared resources, then runs the first timer update in the same pass.
                case 0: {
                    aiEnabled = true;
                    beginProgress(-1, 11);
                    isAnimating2 = true;
                    backBuffer = null;
                    loadSavedGame();
                    stepProgress();
                    loadStageText(pauseIndex);
                    stepProgress();
                    if (pauseIndex == -1)  startMap = 35;
                    exitCode = 1;                    
                }
                case 1: {
                    isGameActive = false;
                    aiEnabled = true;
                    stepProgress();
                    initPlayers();
                    loadSprite(0);
                    stepProgress();
                    loadSprites();
                    loadMapData();
                    stepProgress();
                    loadMap(startMap);
                    System.gc();
                    stepProgress();
                    endProgress();
                    // isGameActive is cleared at the start of this case and set by showNotify or
                    // hideNotify. If the canvas was hidden or shown during loading, exitCode stays
                    // 1 and the whole load runs again on the next pass.
                    if (!isGameActive) {
                        exitCode = 2;
                    }
                }
                case 2: {
                    updateTimer(elapsed);
                    break;
                }
                case 3: {                    
                    if (isAnimating) {
                        loadMap(frameSequence[battleStatus]);
                    }
                    aiEnabled = true;
                    isGameActive = false;
                    beginProgress(218, 17);
                    loadGameData();
                    if (isAnimating) {
                        loadSlot(gameMode);                        
                    } else {
                        startNewGame();
                    }
                    endProgress();
                    exitCode = 4;
                    break;
                }
                case 4: {
                    updateGame(elapsed);
                    break;
                }
                case 6: {
                    aiEnabled = true;
                    advanceTimer(elapsed, 14);
                    break;
                }
                case 7: {
                    aiEnabled = true;
                    advanceTimer(elapsed, 6);
                    break;
                }	
                case 12: {  //菜单窗口
                    processEventQueue();
                    updateAnimSlots(0L);
                    break;
                }
                case 14: {
                    aiEnabled = true;
                    advanceTimer(elapsed, 0);
                    break;
                }
                default:
                    break;
            }
            if (isAnimating2) {                
                repaint();
                serviceRepaints();
            }
        }
    }

    public static void shutdown() {
        // Players are released before saving. Clearing isAnimating2 ends the run loop after its
        // current pass and also stops paint from drawing.
        releaseAllPlayers();
        saveGame();
        isAnimating2 = false;        
    }

    public final void showNotify() {
        dirtyScreen = true;
        isGameActive = true;
        resumeMusicState();
    }

    public final void hideNotify() {
        dirtyScreen = true;
        isGameActive = true;
        hidden = true;
        pauseMusic();
    }

    public final void paint(Graphics graphics) {
        directGraphics2 = DirectUtils.getDirectGraphics(graphics);
        if (!isAnimating2) {
            return;
        }
        if (exitCode == 6) {            
            drawSplash(graphics, "/w.png");
        }
        if (exitCode == 7) {            
            drawSplash(graphics, "/v.png");
        }
        if (exitCode == 14) {            
            drawSplash(graphics, "/s.png");
        }
        if (exitCode == 2) {
            paintMapTiles(graphics);
        }
        if (exitCode == 4) {
            paintGame(graphics);
        }
        if (exitCode == 12) {   //菜单事件
            if (panelReturnState == 2) {
                paintMapTiles(graphics);
            } else if (panelReturnState == 4) {
                paintGame(graphics);
            }
            drawSelectionPanel(graphics);
        }
        // State 13 redraws whatever colCount was showing before the progress panel took over. The
        // drawing under the panel is redone only when dirtyScreen is set; the panel itself is
        // drawn every time.
        if (exitCode == 13) {
            if (dirtyScreen) {
                if (colCount != 14 && colCount != 0 && colCount != 1) {
                    if (colCount == 4) {
                        try {
                            // A NullPointerException from paintGame is dropped so the progress bar
                            // is still drawn.
                            paintGame(graphics);
                        } catch (NullPointerException ex) {}
                    } else {
                        paintMapTiles(graphics);
                    }
                } else {
                    drawSplash(graphics, "/s.png");
                }
            }
            drawProgress(graphics);
        }
        dirtyScreen = false;
    }

    private static void gotoState3() {
        aiEnabled = true;
        exitCode = 3;
    }

    private static void gotoState2() {
        aiEnabled = true;
        exitCode = 2;
    }

    private static void startGameSequence() {
        aiEnabled = true;
        unloadLevel();
        System.gc();
        beginProgress(218, 17);
        loadGameData();
        startNewGame();
        endProgress();
        exitCode = 4;
    }

    private static void gotoMenuState() {
        aiEnabled = true;
        if (gameMode == 3) {            
            loadMap(2);
        } else {
            loadMap(31);
        }
        // A pending switch to state 3 is kept rather than replaced by state 2.
        if (exitCode != 3) {
            gotoState2();
        }
    }

    private static void resetAndGotoState2() {
        aiEnabled = true;
        unloadLevel();
        loadMap(2);
        gotoState2();
    }

    private static void processEventQueue() {
        if (fadeStep != -1) {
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

    private static void drawSelectionPanel(Graphics graphics) {
        if (fadeStep != -1) {
            if (panelMode == 0) {
                drawPanelFrame(graphics, 5, 147, 166, 41, fadeStep, 20);
                return;
            }
            drawPanelFrame(graphics, 29, 78, 117, 52, fadeStep, 17);
        }
    }

    private static void drawPanelFrame(Graphics graphics,int x,int y,int width,int height,int sprite,int frame) {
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
        drawWrappedText(graphics, sprite, x + 2,y + 2 + fadeTimer,width - arrowIcons[0][12] - 2,height - 4,panelScroll,frame);
        if (panelScroll != 0) {
            drawSpriteAt(graphics, arrowIcons[0], x + width - arrowIcons[0][12], y);
        }
        if (panelScroll != panelScrollMax) {
            drawSpriteAt(graphics, arrowIcons[1], x + width - arrowIcons[0][12], y + height - arrowIcons[0][13]);
        }
        drawSpriteAt(graphics, barIcons[0], 2, 188 + (20 - barIcons[3][13]) / 2);    
    }

    private static void openPanel(int id) {
        fadeStep = id;
        panelMode = 0;
        panelScroll = 0;
        // panelScrollMax is the number of wrapped lines minus the lines that fit in 37 pixels. For
        // example, with a sprite height of 10 each line takes 12 pixels, so 3 lines fit, and 5
        // lines give a maximum scroll of 2.
        panelScrollMax = countLines(id, 166 - arrowIcons[0][12] - 2);
        panelScrollMax -= 37 / (getSpriteHeight() + 2);
        if (panelScrollMax < 0) {
            panelScrollMax = 0;
        }
        // The current state is saved so closePanel can return to it. State 12 then draws that
        // state beneath the panel.
        panelReturnState = exitCode;
        exitCode = 12;
        isFirstEntry = true;
        isKeyHeld = false;
        fadeTimer = 0;
    }

    private static void openPanelCentered(int id) {
        openPanel(id);
        panelMode = 1;
        // fadeTimer becomes a vertical offset that centres the text. For example, 2 lines of 12
        // pixels give (41 - 24) / 2 = 8, which drawPanelFrame adds to the text y.
        fadeTimer = countLines(id, 166);
        fadeTimer *= getSpriteHeight() + 2;
        fadeTimer = (41 - fadeTimer) / 2;
    }

    private static void closePanel() {
        fadeStep = -1;
        if (panelMode == 0) {
            clearArea(5, 147, 166, 41);
        } else {
            clearArea(29, 78, 117, 52);
        }
        panelMode = -1;
        centerCameraOnCursor();
        exitCode = panelReturnState;
    }
    
    /**
     * colIndex set to -1 marks progress as inactive, and stepProgress and advanceProgress do
     * nothing until beginProgress runs. value is passed to drawWrappedText as the panel's text,
     * and -1 draws the bar alone.
     */
    private static void beginProgress(int value, int max) {
        progressValue = value;
	progressMax = max;
	colIndex = 0;
	repaintProgress();
    }

    private static void endProgress() {
	// The bar is filled to progressMax and drawn once more before progress is marked inactive.
	if (colIndex == -1)  return;
	colIndex = progressMax;
	repaintProgress();
	progressValue = -1;
	colIndex = -1;
    }

    private static void stepProgress() {
	if (colIndex == -1)  return;
	colIndex++;
	repaintProgress();
    }

    private static void advanceProgress(int amount) {
	if (colIndex == -1)  return;
	colIndex += amount;
	repaintProgress();
    }

    // Temporarily switches to the progress state to repaint the progress panel, then restores the state
    private static void repaintProgress() {
	// The progress panel is drawn by switching exitCode to 13 for one synchronous repaint and then
	// restoring it. The state being left is kept in colCount, and is saved only when exitCode is
	// not already 13, so nested calls cannot overwrite it with 13. While the canvas is hidden
	// nothing is drawn and exitCode is not touched.
	if (hidden) return;
        if (exitCode != 13)  colCount = exitCode;
	exitCode = 13;
	((Canvas) GameMidlet.canvas).repaint();
	((Canvas) GameMidlet.canvas).serviceRepaints();
	exitCode = colCount;
    }

    private static void drawProgress(Graphics graphics) {
        if (colIndex != -1) {
            drawProgressBar(graphics, 29, 78, 117, 52, progressValue, 17);
	}
    }

    private static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int sprite, int frame) {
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
	if (sprite != -1) {
            drawWrappedText(graphics, sprite, x + 2, y + 2, width - 4, height - 4, 0, frame);
	}
	int barX = x + 5;
	int barY = y + height - 5 - 10;
	int barWidth = width - 10;
	int fillWidth;
	// progressMax must not be zero. For example, a 117-wide panel gives a 107-pixel bar, and 5 of
	// 11 steps fill 5 * 107 / 11 = 48 pixels.
	if ((fillWidth = colIndex * barWidth / progressMax) < 0) {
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
