import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] SEQUENCE_30 = {30, 31, 32, 33, 34};
    static final int[] SEQUENCE_2;
    static final int[] SEQUENCE_22;
    static final int[] SEQUENCE_25;
    static final int[] SEQUENCE_43;
    static final int[] INDEX_TABLE;
    static final int[] ORDER_TABLE;
    static final int[] IDS_LOW;
    static final int[] IDS_HIGH;
    static final int[][] LAYOUTS;
    static final int[][] LAYOUT_SETTINGS;
    static final int[] SPACING;
    static Graphics graphics;
    static long frameStart;
    static byte[] keyStates;
    static byte[] oldKeyStates;
    static int keyCount;
    static boolean isPaused;
    static long now;
    static boolean isActive;
    static int animFrame;
    static int elapsedTime;
    private static long lastFrameTime;
    static long frameTime;
    static long animTick;
    static int frameStep;
    static long endTime;
    static Player confirmSound;
    static int screenMode;
    static int screenOld;
    static int screenMenuReturn;
    static int screenGameOverReturn;
    static int stateFrame;
    static boolean screenInit;
    static boolean redrawAll;
    static boolean resumeFlag;
    static boolean enableGC;
    static boolean isSpecialMode;
    static boolean changed;
    static boolean igpEnabled;
    static int activeIndex;
    static int queuedValue;
    static boolean initialized;
    static int offsetX;
    static int offsetY;
    static int scrollPos;
    static int scrollLimit;
    static boolean inGame;
    static byte[] progressBytes;
    static boolean textShown;
    static boolean dialogOpen;
    static boolean soundOn;
    static int score;
    static int lapCount;
    static int lapTime;
    static int bestTime;
    static byte[] unlocked;
    static boolean demoMode;
    static boolean vibrationOn;
    static int[] animCycle;
    static int animCycleLength;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static int spriteCount;
    static Sprite[] bannerSprites;
    static int overlayCount;
    static boolean overlayVisible;
    static int bonusCount;
    static boolean levelLoaded;
    static int fadeLevel;
    static int introStep;
    static int bannerY;
    static int bannerX;
    static int bannerSpeed;
    static int bannerTimer;
    static int bannerFrame;
    static int bannerState;
    static int highlightIndex;
    static int highlightTimer;
    static boolean replayMode;
    static boolean replaySaved;
    static boolean replayPlaying;
    static int[] trackData;
    static int[] trackSegments;
    static int[] carX;
    static int[] carY;
    static int[] carZ;
    static int[] carSpeed;
    static int[] carAngle;
    static int[] carLap;
    static int[] carRank;
    static long[] carTimes;
    static int carCount;
    static int cameraX;
    static int cameraY;
    static int targetCar;
    static int followCar;
    static int cameraAngle;
    static long raceStartTime;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int playerSpeed;
    static int playerAngle;
    static int playerGear;
    static int playerRpm;
    static int playerDamage;
    static boolean playerCrashed;
    static long crashTime;
    static int checkpoint;
    static int nextCheckpoint;
    static long bestLapTime;
    static boolean firstLap;
    static long bestRaceTime;
    static int[] particleX;
    static int[] particleY;
    static boolean boostActive;
    static boolean boostReady;
    static boolean boostUsed;
    static int boostTimer;
    static boolean nitroActive;
    static boolean nitroReady;
    static byte[] minimap;
    static boolean minimapVisible;
    static int maxSpeed;
    static boolean autoGear;
    static int[][] positions;
    static int positionCount;
    static int currentPosition;
    static boolean finished;
    static boolean braking;
    static boolean accelerating;
    static boolean turningLeft;
    static boolean turningRight;
    static int steerSensitivity;
    static boolean showHud;
    static int[] upgradeLevels;
    static int[] cash;
    static boolean[] cashFlag;
    static int[] reward;
    static int[] rewardBonus;
    static boolean[] rewardFlag;
    static int[] rewardRank;
    static boolean rewardShown;
    static int selectedCar;
    static int carColor;
    static int trackIndex;
    static int cupIndex;
    static int raceIndex;
    static int difficulty;
    static long totalTime;
    static int totalScore;
    static int menuIndex;
    static int musicDelay;
    static int menuScroll;
    static int menuTop;
    static int menuCount;
    static int menuAnim;
    static int menuAnimTimer;
    static int popupIndex;
    static int popupTimer;
    static int popupAnim;
    static int popupType;
    static int popupValue;
    static int popupResult;
    static boolean popupOpen;
    static boolean musicOn;
    static boolean sfxOn;
    static int tutorialStep;
    static int tutorialTimer;
    static int tutorialDelay;
    static int hintIndex;
    static int[] controlMap;
    static int[] gearRatios;
    static int currentGear;
    static boolean shifting;
    static int shiftDelay;
    static boolean engineStalled;
    static boolean engineStarted;
    static int engineSound;
    static int engineVolume;
    static boolean skidding;
    static int skidX;
    static int skidY;
    static int skidTimer;
    static int skidCount;
    static boolean skidSound;
    static long pauseStart;
    static long pausedTotal;
    static byte optionDifficulty;
    static byte optionControls;
    static byte optionUnits;
    static byte optionCamera;
    static byte optionLaps;
    static byte[] trophies;
    static byte[][] saveData;
    static boolean saveEnabled;
    static final byte[] fixedBytes;
    static int loadProgress;
    static int loadStep;
    static boolean loading;
    static boolean[] unlockedTracks;
    static int messageIndex;
    static int messageTimer;
    static boolean showMap;
    static boolean showSpeed;
    static int[] ghostData;
    static boolean ghostEnabled;
    static int[] wheelOffsets;
    static int[][] segmentLinks;
    static Image splashImage;
    static Image logoImage;
    static boolean splashShown;
    static byte[] CharBuf;
    static int frameTotal;

    // per cached slot: width, height, x offset, y offset
    static byte[][] actorData;
    // per animation: first cached slot and number of frames
    static byte[] frameStarts;
    static byte[] frameCounts;

    // per cached slot: pixel indices
    static byte[][] chunkData;
    // per cached slot: indices into palList
    static byte[][] animData;
    // per sprite: indices into palList of its already copied palettes
    static byte[][] palList2;
    // next free entry in palList
    static byte directionIndex;
    static int[][] palList;
    // per cached slot: true when built from ARGB image data
    static boolean[] usesAlpha;
    static int bestScore2;

    // first cached slot used for animations
    static int slotOffset;

    static int numberStart;
    static int numberEnd;
    static byte[][][] decodeTables;
    static short[][] decodeCoeffs;
    static byte[][] byteRows;

    static {
        int[] extraFrames = {35, 36, 37, 38};
        SEQUENCE_2 = new int[]{2, 11, 6, 7, 8, 9, 10};
        SEQUENCE_22 = new int[]{22, 23, 24};
        SEQUENCE_25 = new int[]{25, 26, 27, 28, 29};
        SEQUENCE_43 = new int[]{43, 42, 44, 46};
        INDEX_TABLE = new int[]{0, 13, 5, 2, 582, 6, 18};
        ORDER_TABLE = new int[]{3, 7, 4};
        IDS_LOW = new int[]{85, 86, 87, 88, 89, 90, 91, 92, 93, 97, 98, 99};
        IDS_HIGH = new int[]{583, 584, 585, 586, 587, 588, 589, 590, 591, 595, 596, 597};
        LAYOUTS = new int[][]{{16, 10, 124, 1, 20, 4, 5, 6, 7}, {44}, {42}, {0}, {19, 126, 124}, {21, 126, 10},
                {22, 126, 10}, {17, 10, 124, -1, 3}, {18, 10, 124, 9, 14}, {35, 126, 124, 2, 13, 11, 12, 8},
                {36, 126, 124, 15, 15, 15, 15, 15, 15, 15}, {49, 126, 124}, {45}, {47}, {46},
                {32, 126, 124, 16, 16, 16, 16}, {33, 126, 124, 17, 17, 17, 17, 17}, {34},
                {16, 10, 124, 1, 20, 19, 4, 5, 6, 7}, {5}, {20, 126, 124, 10, 12, 11, 13, 21}, {48}};
        LAYOUT_SETTINGS = new int[][]{{1, 2, 3, 131, 54, 132, -80, 41}, {0, 0, 1, 131, 54, 132, -80, 41},
                {2, 4, 5, 131, 54, 132, -80, 41}, {3, 6, 7, 131, 54, 132, -80, 41}};
        int[][] emptyRows = {{0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}};
        SPACING = new int[]{12, 10, 12, 9, 12};
        graphics = null;
        isPaused = false;
        isActive = false;
        animFrame = 0;
        elapsedTime = 0;
        lastFrameTime = 0L;
        frameTime = 0L;
        animTick = 0L;
        endTime = 0L;
        scrollPos = 0;
        textShown = false;
        dialogOpen = false;
        soundOn = true;
        lapCount = 0;
        lapTime = 0;
        bestTime = 0;
        unlocked = new byte[]{1, 0, 0, 0};
        animCycle = new int[]{-1, 15, 16, 15, -1, 17, 18, 17};
        animCycleLength = 8;
        spriteCount = 0;
        bonusCount = 0;
        bannerY = -40;
        bannerX = 240;
        bannerSpeed = 0;
        bannerTimer = 0;
        bannerFrame = 0;
        bannerState = 0;
        highlightIndex = -1;
        highlightTimer = 0;
        replayMode = false;
        replaySaved = false;
        replayPlaying = false;
        trackData = new int[13860];
        trackSegments = new int[150];
        carX = new int[11];
        carY = new int[11];
        carZ = new int[11];
        carSpeed = new int[11];
        carAngle = new int[11];
        carLap = new int[11];
        carRank = new int[11];
        carTimes = new long[11];
        carCount = 0;
        cameraX = 0;
        cameraY = 0;
        targetCar = -1;
        followCar = -1;
        cameraAngle = 0;
        raceStartTime = 0L;
        playerX = 0;
        playerY = 0;
        playerZ = 0;
        playerSpeed = 0;
        playerAngle = 0;
        playerGear = 0;
        playerRpm = 0;
        playerDamage = 0;
        playerCrashed = false;
        crashTime = -1L;
        checkpoint = -1;
        nextCheckpoint = -1;
        bestLapTime = Long.MAX_VALUE;
        firstLap = true;
        bestRaceTime = Long.MAX_VALUE;
        particleX = new int[40];
        particleY = new int[40];
        boostActive = false;
        boostReady = false;
        boostUsed = false;
        boostTimer = 0;
        nitroActive = false;
        nitroReady = false;
        minimap = new byte[144];
        minimapVisible = false;
        maxSpeed = 12288;
        autoGear = true;
        positions = new int[5][2];
        positionCount = 0;
        braking = false;
        accelerating = false;
        turningLeft = false;
        turningRight = false;
        steerSensitivity = 50;
        showHud = true;
        upgradeLevels = new int[9];
        cash = new int[1];
        cashFlag = new boolean[1];
        reward = new int[1];
        rewardBonus = new int[1];
        rewardFlag = new boolean[1];
        rewardRank = new int[1];
        rewardShown = false;
        selectedCar = -1;
        carColor = 0;
        trackIndex = 0;
        cupIndex = 0;
        raceIndex = 0;
        difficulty = 0;
        totalTime = 0L;
        totalScore = 0;
        menuIndex = 0;
        musicDelay = 4001;
        menuScroll = 0;
        menuTop = 0;
        menuCount = 0;
        menuAnim = 0;
        menuAnimTimer = 0;
        popupIndex = 0;
        popupTimer = 0;
        popupAnim = 0;
        popupType = 0;
        popupValue = 0;
        popupResult = 0;
        popupOpen = false;
        musicOn = true;
        sfxOn = true;
        tutorialStep = 0;
        tutorialTimer = 0;
        tutorialDelay = 4000;
        hintIndex = 0;
        controlMap = new int[]{0, 1, 2, 3};
        gearRatios = new int[]{-1, 8192, 8192, 4096, 0};
        currentGear = 1;
        shifting = false;
        shiftDelay = 3000;
        engineStalled = false;
        engineStarted = false;
        engineSound = 0;
        engineVolume = 0;
        skidding = false;
        skidX = 0;
        skidY = 0;
        skidTimer = 0;
        skidCount = 0;
        skidSound = false;
        pauseStart = 0L;
        pausedTotal = 0L;
        optionDifficulty = 2;
        optionControls = 0;
        optionUnits = 0;
        optionCamera = 1;
        optionLaps = 3;
        trophies = new byte[5];
        saveData = new byte[1][];
        saveEnabled = true;
        fixedBytes = new byte[30];
        loadProgress = 0;
        loadStep = 0;
        loading = false;
        unlockedTracks = null;
        messageIndex = 0;
        messageTimer = 0;
        String[] compass = {"N", "E", "S", "W"};
        showMap = true;
        showSpeed = true;
        ghostData = null;
        ghostEnabled = false;
        wheelOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20,
                5, 14, -20, 15};
        segmentLinks = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        splashImage = null;
        logoImage = null;
        splashShown = false;
        int[] widths = {7, 6, 6, 12, 9};
        int[] heights = {9, 10, 9, 9, 9, 4, 4, 4};
    }

    // Clips the region to the 240x320 screen before drawing it.
    public static void drawRegionClipped(Graphics g, Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
        xDest += g.getTranslateX();
        yDest += g.getTranslateY();
        if (xDest >= 240 || yDest >= 320) {
            return;
        }
        if (xDest < 0) {
            xSrc -= xDest;
            width += xDest;
            xDest = 0;
        }
        if (yDest < 0) {
            ySrc -= yDest;
            height += yDest;
            yDest = 0;
        }
        if (yDest + height > 320) {
            height = 320 - yDest;
        }
        if (xDest + width > 240) {
            width = 240 - xDest;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        xDest -= g.getTranslateX();
        yDest -= g.getTranslateY();
        try {
            g.drawRegion(src, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
        } catch (Exception e) {
        }
    }

    // Clips the pixel block to the 240x320 screen before drawing it.
    public static void drawRgbClipped(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        x += g.getTranslateX();
        y += g.getTranslateY();
        if (x >= 240 || y >= 320) {
            return;
        }
        if (x < 0) {
            offset += -x;
            width += x;
            x = 0;
        }
        if (x + width > 240) {
            width = 240 - x;
        }
        if (y < 0) {
            offset += -y * scanlength;
            height += y;
            y = 0;
        }
        if (y + height > 320) {
            height = 320 - y;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        x -= g.getTranslateX();
        y -= g.getTranslateY();
        try {
            g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
        } catch (Exception e) {
        }
    }

    private static void vibrate(int duration) {
        if (!vibrationOn) {
            return;
        }
        try {
            Display.getDisplay(GloftDRIV.midlet).vibrate(duration);
        } catch (Exception e) {
        }
    }

    GameCanvas() {
        this.setFullScreenMode(true);
        keyStates = new byte[20];
        oldKeyStates = new byte[20];
        GameCanvas.setScreen(1);
        screenOld = -1;
        screenMenuReturn = -1;
        screenGameOverReturn = -1;
        stateFrame = 0;
        screenInit = true;
        try {
            InputStream stream = "".getClass().getResourceAsStream("/sfx_menu_confirm.mid");
            confirmSound = Manager.createPlayer(stream, "audio/midi");
            System.gc();
        } catch (Exception s) {
            System.out.println(String.valueOf(new StringBuffer("Error in Creating Player\n\n").append(s)));
        }
    }

    public final void hideNotify() {
        isPaused = true;
        GameCanvas.pauseGame();
    }

    public final void showNotify() {
        this.resumeGame();
    }

    private static void pauseGame() {
        isPaused = true;
        GameCanvas.clearKeys();
        try {
            SoundManager.stopAll();
            SoundManager.select(0);
        } catch (Exception e2) {
        }
    }

    private void resumeGame() {
        screenInit = true;
        redrawAll = true;
        resumeFlag = true;
        GameCanvas.clearKeys();
        lastFrameTime = System.currentTimeMillis();
        frameStart = lastFrameTime;
        this.repaint();
        if (screenMode == 5 || screenMode == 8) {
            try {
                SoundManager.stopAll();
                SoundManager.select(0);
                System.out.println("ttttttttttttttttttttttttttttttt");
            } catch (Exception s) {
            }
        }
        isPaused = false;
        if (screenMode == 50 && graphics != null) {
            try {
                graphics.setClip(0, 0, 240, 320);
                redrawScreen();
                Thread.sleep(5L);
            } catch (Exception s) {
            }
        }
    }

    static void resetState() {
        screenMode = -1;
        inGame = false;
    }

    public final void run() {
        try {
            this.setFullScreenMode(true);
            isActive = true;
            while (screenMode >= 0) {
                if (!isPaused) {
                    frameStart = System.currentTimeMillis();
                    this.repaint();
                    this.serviceRepaints();
                    while (System.currentTimeMillis() - frameStart < 50L) {
                        Thread.yield();
                    }
                    if (Igp.current != null) {
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        GloftDRIV.midlet.destroyApp(true);
    }

    public final void paint(Graphics g) {
        tick(g);
    }

    private static void tick(Graphics g) {
        if (!isActive) {
            return;
        }
        advanceKeys();
        if (isPaused) {
            return;
        }
        enableGC = resumeFlag;
        resumeFlag = false;
        now = System.currentTimeMillis();
        elapsedTime = (int)(now - lastFrameTime);
        lastFrameTime = now;
        if (elapsedTime > 204) {
            elapsedTime = 204;
        }
        frameTime += (long)elapsedTime;
        animFrame++;
        animTick += (long)elapsedTime;
        frameStep = elapsedTime;
        try {
            GameCanvas.graphics = g;
            updateFrame();
        }
        catch (Exception e2) {
        }
        System.currentTimeMillis();
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        isSpecialMode = changed;
        changed = false;
    }

    static boolean isKeyHeld(int bit) {
        int action = 1 << bit;
        return (keyCount & action) != 0;
    }

    protected final void keyPressed(int n2) {
        if (n2 == -10) {
            return;
        }
        KeyMap.pressedKey = KeyMap.mapKeyCode(n2);
        byte action = GameCanvas.mapKeyToAction(n2);
        keyCount |= 1 << action;
        if (oldKeyStates[action] > 0) {
            return;
        }
        for (int i2 = 0; i2 < 20; ++i2) {
            if (oldKeyStates[i2] <= 0 || action == i2) continue;
            oldKeyStates[i2] = (byte)(oldKeyStates[i2] * -1);
        }
        oldKeyStates[action] = 1;
    }

    protected final void keyRepeated(int n2) {
    }

    protected final void keyReleased(int n2) {
        if (n2 == -10) {
            return;
        }
        byte action = GameCanvas.mapKeyToAction(n2);
        keyCount &= ~(1 << action);
        if (oldKeyStates[action] > 0) {
            oldKeyStates[action] = (byte)(oldKeyStates[action] * -1);
        }
    }

    private static byte mapKeyToAction(int keyCode) {
        if (keyCode == 1) {
            return 1;
        }
        if (keyCode == 2) {
            return 3;
        }
        if (keyCode == 5) {
            return 4;
        }
        if (keyCode == 6) {
            return 2;
        }
        if (keyCode == 35) {
            return 17;
        }
        if (keyCode == 42) {
            return 16;
        }
        if (keyCode == 48) {
            return 6;
        }
        if (keyCode == 49) {
            return 7;
        }
        if (keyCode == 50) {
            return 8;
        }
        if (keyCode == 51) {
            return 9;
        }
        if (keyCode == 52) {
            return 10;
        }
        if (keyCode == 53) {
            return 11;
        }
        if (keyCode == 54) {
            return 12;
        }
        if (keyCode == 55) {
            return 13;
        }
        if (keyCode == 56) {
            return 14;
        }
        if (keyCode == 57) {
            return 15;
        }
        try {
            int action = GloftDRIV.canvas.getGameAction(keyCode);
            if (action == 1) {
                return 1;
            }
            if (action == 2) {
                return 3;
            }
            if (action == 5) {
                return 4;
            }
            if (action == 6) {
                return 2;
            }
            if (action == 8) {
                return 5;
            }
        }
        catch (Exception e2) {
        }
        if (keyCode == -6) {
            return 18;
        }
        if (keyCode == -7) {
            return 19;
        }
        return 0;
    }

    // Positive entries count frames a key has been held; negative ones mark a release
    // and are cleared on the next frame. Soft keys (18 and up) report a single press.
    private static void advanceKeys() {
        for (int i2 = 0; i2 < 20; ++i2) {
            GameCanvas.keyStates[i2] = GameCanvas.oldKeyStates[i2];
            if (GameCanvas.oldKeyStates[i2] == 0) continue;
            if (GameCanvas.oldKeyStates[i2] < 0) {
                GameCanvas.oldKeyStates[i2] = 0;
                continue;
            }
            if (GameCanvas.oldKeyStates[i2] >= 126) continue;
            GameCanvas.oldKeyStates[i2] = (byte)(GameCanvas.oldKeyStates[i2] + 1);
            if (i2 < 18) continue;
            byte[] arrby = GameCanvas.oldKeyStates;
            int n3 = i2;
            arrby[n3] = (byte)(arrby[n3] * -1);
        }
    }

    private static void clearKeys() {
        for (int i2 = 0; i2 < 20; ++i2) {
            GameCanvas.keyStates[i2] = 0;
            GameCanvas.oldKeyStates[i2] = 0;
        }
        GameCanvas.keyCount = 0;
    }

    private static boolean hasKeyLatch() {
        for (int i2 = 1; i2 < 20; ++i2) {
            if (GameCanvas.keyStates[i2] >= 0) continue;
            return true;
        }
        return false;
    }

    static void setScreen(int screen) {
        screenOld = screenMode;
        screenMode = screen;
        stateFrame = 0;
        screenInit = true;
        changed = true;
    }

    private static void setScreenWithReturn(int screen, int returnMenu) {
        GameCanvas.setScreen(screen);
        screenMenuReturn = returnMenu;
    }

    private static void goToSavedScreen() {
        GameCanvas.setScreen(screenMenuReturn);
    }

    private static void goToPreviousScreen() {
        GameCanvas.setScreen(screenOld);
    }

    // One frame of the current screen. screenInit is true on its first frame and after an interruption.
    private static void updateFrame() throws Exception {
        boolean firstFrame = screenInit;
        screenInit = false;
        switch (screenMode) {
        case 0:
            resetState();
            break;
        case 1:
            if (!initialized) {
                initGame();
            }
            if (firstFrame) {
                redrawScreen();
            }
            break;
        }
        if (!changed) {
            stateFrame++;
        }
    }

    // Paints the loading screen again, as it stands, after an interruption.
    private static void redrawScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    // Lets go of what a previous run may have left: the open pack, the text bank and the sound player.
    private static void clearResources() {
        MathUtil.closePack();
        MathUtil.freeBank(0);
        SoundManager.select(-1);
        System.gc();
    }

    // Makes the palette table of the sprite slot cache and reads the fonts' character tables from "/8".
    private static void initSprites() throws Exception {
        palList = new int[128][];
        byteRows = new byte[1][];
        MathUtil.openPack("/8");
        initDecodeTables();
        MathUtil.closePack();
    }

    private static void initGame() throws Exception {
        MapData.grid = null;
        levelLoaded = false;
        clearResources();
        overlayCount = 0;
        overlayVisible = false;
        sprites = new Sprite[51];
        bannerSprites = new Sprite[3];
        pixelBuffer = new int[15200];
        Sprite.sharedPixels = pixelBuffer;
        progressBytes = new byte[6];
        initSprites();
        activeIndex = -1;
        SoundManager.load(13);
        inGame = false;
        demoMode = false;
        vibrationOn = true;
        resetRaceState();
        initialized = true;
        Igp.init(GloftDRIV.midlet);
        igpEnabled = !Igp.disabled;
        System.out.println("IGP INITIALAZED");
    }

    private static void resetRaceState() {
        progressBytes[1] = 0;
        progressBytes[0] = 0;
        skidTimer = 0;
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = 0;
        }
        lapCount = 0;
        playerX = 0;
        score = 0;
        playerY = 0;
        trackIndex = 0;
        totalScore = 0;
        cupIndex = 0;
        raceIndex = 0;
        difficulty = 0;
        totalTime = 0L;
        optionDifficulty = 2;
        optionControls = 0;
        optionUnits = 0;
        optionCamera = 1;
        optionLaps = 3;
        trophies = new byte[5];
        currentPosition = 0;
        finished = false;
        upgradeLevels[0] = 16;
        upgradeLevels[7] = 16;
        upgradeLevels[1] = 4;
        upgradeLevels[2] = 4;
        upgradeLevels[3] = 8;
        upgradeLevels[6] = 12;
        upgradeLevels[4] = 12;
        upgradeLevels[5] = 12;
        upgradeLevels[8] = 12;
    }

    private static void fillRowSegment(int first, int second, int third, int value) {
        drawSpriteFrame(first, second, third, new int[]{value});
    }

    /**
     * Renders one frame of a sprite into a cached slot.
     *
     * @param slot   cache slot
     * @param pi     sprite index
     * @param frame  frame of the sprite
     * @param colors palettes to use, the first one is used while rendering
     */
    private static void drawSpriteFrame(int slot, int pi, int frame, int[] colors)
    {
        Sprite s = sprites[pi];
        if (colors[0] != s.palette)
            s.palette = colors[0];
        int[] rect = new int[4];
        s.getBounds(rect, frame, 0, 0, 0);
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        System.gc();
        int[] pixels = new int[width * height];
        byte moduleCount = s.frameModuleCounts[frame];
        int pos = s.frameModuleStart[frame] << 2;
        for (int m = 0; m < moduleCount; m++)
        {
            byte module = s.frameModuleData[pos++];
            int mx = s.frameModuleData[pos++] - left;
            int my = s.frameModuleData[pos++] - top;
            byte flip = s.frameModuleData[pos++];
            byte mw = s.moduleWidths[module];
            byte mh = s.moduleHeights[module];
            boolean flipX = (flip & 1) != 0;
            boolean flipY = (flip & 2) != 0;
            if (s.modulePixelData != null)
            {
                usesAlpha[slot] = false;
                s.decodeModule(module, 0);
            }
            else if (s.moduleImages != null && s.moduleImages[s.palette] != null && s.moduleImages[s.palette][module] != null)
            {
                shiftPixelRows(s.moduleImages[s.palette][module], pixelBuffer, 0, mw, 0, 0, mw, mh);
                usesAlpha[slot] = true;
            }
            int src = 0;
            int row;
            int rowEnd;
            int rowStep;
            if (flipY)
            {
                row = mh - 1;
                rowEnd = -1;
                rowStep = -1;
            }
            else
            {
                row = 0;
                rowEnd = mh;
                rowStep = 1;
            }
            for (; row != rowEnd; row += rowStep)
            {
                int color = (my + row) * width + mx;
                if (!flipX)
                {
                    for (int count = mw; count > 0; count--)
                    {
                        if (usesAlpha[slot] ? (pixelBuffer[src] & 0xFF000000) != 0 : (pixelBuffer[src] & 0x00FF00FF) != 0)
                            pixels[color] = pixelBuffer[src];
                        src++;
                        color++;
                    }
                }
                else
                {
                    src += mw - 1;
                    for (int count = 0; count < mw; count++)
                    {
                        if (usesAlpha[slot] ? (pixelBuffer[src - count] & 0xFF000000) != 0 : (pixelBuffer[src - count] & 0x00FF00FF) != 0)
                            pixels[color] = pixelBuffer[src - count];
                        color++;
                    }
                    src++;
                }
            }
        }
        if (usesAlpha[slot])
        {
            // build a palette from the ARGB pixels and store indices
            int[] colorMap = new int[256];
            byte[] newColorMap = new byte[width * height];
            int MAX_COLORS = 0;
            for (int i = 0; i < colorMap.length; i++)
            {
                colorMap[i] = -1;
            }
            for (int i = 0; i < pixels.length; i++)
            {
                int k;
                for (k = 0; k < MAX_COLORS && pixels[i] != colorMap[k]; k++)
                {
                }
                if (k == MAX_COLORS)
                {
                    colorMap[MAX_COLORS] = pixels[i];
                    newColorMap[i] = (byte) MAX_COLORS;
                    MAX_COLORS++;
                }
                else
                {
                    newColorMap[i] = (byte) k;
                }
            }
            palList[directionIndex] = new int[MAX_COLORS];
            System.arraycopy(colorMap, 0, palList[directionIndex], 0, MAX_COLORS);
            chunkData[slot] = newColorMap;
            if (animData[slot] == null)
            {
                animData[slot] = new byte[3];
            }
            animData[slot][0] = directionIndex;
            directionIndex++;
        }
        else
        {
            chunkData[slot] = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++)
            {
                chunkData[slot][i] = (byte) pixels[i];
            }
            for (int i = 0; i < colors.length; i++)
            {
                copyPalette(slot, pi, colors[i]);
            }
        }

        actorData[slot] = new byte[4];
        actorData[slot][0] = (byte) width;
        actorData[slot][1] = (byte) height;
        actorData[slot][2] = (byte) left;
        actorData[slot][3] = (byte) top;
    }

    private static void copyPalette(int slot, int pass_sprite, int ci)
    {

        Sprite s = sprites[pass_sprite];

        if (palList2[pass_sprite] == null)
        {
            palList2[pass_sprite] = new byte[s.paletteCount];
            animData[slot] = new byte[s.paletteCount];
            for (int i = 0; i < s.paletteCount; i++)
            {
                palList2[pass_sprite][i] = -1;
            }
        }

        if (palList2[pass_sprite][ci] == -1)
        {
            palList[directionIndex] = new int[s.palettes[ci].length];
            System.arraycopy(s.palettes[ci], 0, palList[directionIndex], 0, s.palettes[ci].length);
            palList2[pass_sprite][ci] = directionIndex;
            if (animData[slot] == null)
            {
                animData[slot] = new byte[s.paletteCount];
            }
            animData[slot][ci] = palList2[pass_sprite][ci];
            directionIndex++;
        }
        else
        {
            if (animData[slot] == null)
            {
                animData[slot] = new byte[s.paletteCount];
            }

            animData[slot][ci] = palList2[pass_sprite][ci];
        }
    }

    /**
     * Creates a copy of a slot palette with its alpha changed by a percentage.
     */
    private static void fadePalette(int slot, int ci2, int fadePerc, int ci)
    {
        int intPerc;
        int np_int;

        int len = palList[animData[slot][ci2]].length;
        palList[directionIndex] = new int[len];
        animData[slot][ci] = directionIndex;
        int[] rgbData = palList[animData[slot][ci2]];

        for (int i = 0; i < len; i++)
        {
            if ((rgbData[i] & 0xFF000000) != 0x00000000)
            {
                intPerc = ((rgbData[i] >>> 24) * fadePerc) / 100;
                np_int = (rgbData[i] >>> 24) + intPerc;

                if (np_int < 0)
                    np_int = 0;
                else if (np_int > 255)
                    np_int = 255;

                int col = (rgbData[i] & 0x00FFFFFF); // keep the RGB value
                col |= (np_int << 24); // shift in the new alpha
                palList[directionIndex][i] = col;

            }
        }
        directionIndex++;
    }

    /**
     * Draws a cached slot scaled by a 20.12 fixed point factor, anchored at its bottom.
     */
    static void drawScaledSlot(int slot, int scale, int x, int y, int flip, int palette)
    {
        int[] pal = palList[animData[slot][palette]];
        byte[] data = chunkData[slot];
        int w = actorData[slot][0];
        int h = actorData[slot][1];
        byte offX = actorData[slot][2];
        if (w < 0)
        {
            w += 256;
        }
        if (h < 0)
        {
            h += 256;
        }
        int sw = w * scale >> 12;
        int sh = h * scale >> 12;
        if (sw * sh >= 15200)
        {
            return;
        }
        int scaledOffX = offX * scale >> 12;
        int colStart;
        int colStep;
        int drawX;
        if ((flip & 1) == 0)
        {
            colStart = 0;
            colStep = 1;
            drawX = x + scaledOffX;
        }
        else
        {
            colStart = sw - 1;
            colStep = -1;
            drawX = x - (scaledOffX + sw);
        }
        int rowStart;
        int rowStep;
        if ((flip & 2) == 0)
        {
            rowStart = 0;
            rowStep = 1;
        }
        else
        {
            rowStart = sh - 1;
            rowStep = -1;
        }
        int drawY = y - sh;
        int row = rowStart;
        for (int ty = 0; ty < sh; ty++)
        {
            int col = colStart;
            for (int tx = 0; tx < sw; tx++)
            {
                int sx = (tx - (sw >> 1) << 12) / scale + (w >> 1);
                int sy = (ty - (sh >> 1) << 12) / scale + (h >> 1);
                if (sx < 0)
                {
                    sx = 0;
                }
                if (sx >= w)
                {
                    sx = w - 1;
                }
                if (sy < 0)
                {
                    sy = 0;
                }
                if (sy >= h)
                {
                    sy = h - 1;
                }
                pixelBuffer[col + row * sw] = pal[data[sx + sy * w] & 0xFF];
                col += colStep;
            }
            row += rowStep;
        }
        drawRgbClipped(graphics, pixelBuffer, 0, sw, drawX, drawY, sw, sh, true);
    }

    private static void addFrameCount(Sprite s, int anim)
    {
        frameTotal += s.getFrameCount(anim);
    }

    /**
     * Caches all frames of a sprite animation in consecutive slots.
     */
    private static void loadAnimation(int index, int pi, int anim, int palette)
    {
        Sprite s = sprites[pi];
        byte prevCount = 0;
        byte prevStart = (byte) (22 + slotOffset);
        if (index > 0)
        {
            prevCount = frameCounts[index - 1];
            prevStart = frameStarts[index - 1];
        }
        frameStarts[index] = (byte) (prevStart + prevCount);
        frameCounts[index] = (byte) s.getFrameCount(anim);
        for (int f = 0; f < s.getFrameCount(anim); f++)
        {
            fillRowSegment(frameStarts[index] + f, pi, s.getAnimFrame(anim, f), palette);
        }
    }

    /**
     * Draws the frame of a cached animation for the given time.
     *
     * @return true once the last frame is reached
     */
    static boolean drawAnimationFrame(int index, int scale, int x, int y, int flip, int time, int duration)
    {
        boolean finished = false;
        byte count = frameCounts[index];
        int frame;
        if ((frame = time * count / duration) > count - 1)
        {
            frame = count - 1;
            finished = true;
        }
        drawScaledSlot(frameStarts[index] + frame, scale, x, y, flip, 0);
        return finished;
    }

    private static void fillRectClipped(int x, int y, int w, int h)
    {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        if (x < clipRight && x + w >= clipX && y < clipBottom && y + h >= clipY)
        {
            if (x < clipX)
            {
                int d = clipX - x;
                x += d;
                w -= d;
            }
            if (x + w >= clipRight)
            {
                w -= x + w - clipRight;
            }
            if (y < clipY)
            {
                int d = clipY - y;
                y += d;
                h -= d;
            }
            if (y + h >= clipBottom)
            {
                h -= y + h - clipBottom;
            }
            graphics.fillRect(x, y, w, h);
        }
    }

    /**
     * Formats a number right aligned into fixedBytes; the text spans
     * numberStart to numberEnd.
     *
     * @param n      number to format
     * @param prefix string id prefix, negative for none
     * @param dec    decimal places
     */
    private static void formatNumber(int n, int prefix, int dec)
    {
        int cnt = 0;
        boolean neg = false;

        if (n < 0)
        {
            n = -n;
            neg = true;
        }

        int pos = fixedBytes.length - 1;

        if (prefix >= 0)
        {
            byte tmp[] = MathUtil.getText(prefix);
            System.arraycopy(tmp, 0, fixedBytes, pos - tmp.length + 1, tmp.length);
            pos -= tmp.length;
            fixedBytes[pos--] = 32;
        }

        do
        {
            cnt++;

            fixedBytes[pos--] = (byte) ((n % 10) + 48);
            n /= 10;

            if (dec == cnt)
            {
                fixedBytes[pos--] = '.';
            }

            if (n > 0 && (prefix == 71 || prefix == 88) && ((cnt % 3) == 0))
            {
                fixedBytes[pos--] = 32;
            }
        } while (pos >= 0 && n > 0);

        if (neg && pos >= 0)
        {
            fixedBytes[pos--] = '-';
        }

        numberStart = pos + 1;
        numberEnd = fixedBytes.length;
    }


    /**
     * Draws a formatted Number
     *
     * @param number number to format
     * @param prefix string id prefix
     * @param dec    decimal places
     * @param font   font to use
     * @param xPos   x position
     * @param yPos   y position
     * @param anchor anchor of the text
     */
    private static int drawNumber(int number, int prefix, int dec, int font, int xPos, int yPos, int anchor)
    {
        formatNumber(number, prefix, dec);

        // we have now the whole string
        Sprite.textStart = numberStart;
        Sprite.textEnd = numberEnd;

        drawTextBytes(fixedBytes, font, xPos, yPos, anchor);

        Sprite.textStart = -1;
        Sprite.textEnd = -1;


        // return width of the text just rendered
        return Sprite.lastWidth;
    }

    /**
     * Finds where the line starting at start has to be broken to fit maxWidth.
     */
    private static int findLineBreak(byte[] text, int font, int start, int maxWidth)
    {
        int pos = start;
        int length = text.length;
        boolean inWord = true;
        boolean hasBreak = false;
        int width = 0;
        int lastBreak = pos;
        int wordStart = pos;
        while (true)
        {
            if (width >= maxWidth && !hasBreak)
            {
                return lastBreak;
            }
            if (pos == length || text[pos] == 10)
            {
                break;
            }
            if (inWord)
            {
                if (text[pos] == 32)
                {
                    bannerSprites[font].measureText(text, wordStart, pos);
                    if ((width += Sprite.lastWidth) >= maxWidth)
                    {
                        if (hasBreak)
                        {
                            return lastBreak;
                        }
                        return pos;
                    }
                    lastBreak = pos;
                    inWord = false;
                    hasBreak = true;
                    continue;
                }
                pos++;
                continue;
            }
            if (text[pos] == 32)
            {
                width += bannerSprites[font].coefficients[3];
                pos++;
                continue;
            }
            wordStart = pos;
            inWord = true;
        }
        if (inWord)
        {
            bannerSprites[font].measureText(text, wordStart, pos);
            width += Sprite.lastWidth;
        }
        if (width < maxWidth)
        {
            return pos;
        }
        return lastBreak;
    }

    private static int countLines(byte[] text)
    {
        int lines = 1;
        for (int i = 0; i < text.length; i++)
        {
            if (text[i] == 10)
            {
                lines++;
            }
        }
        return lines;
    }

    private static byte[] getLine(byte[] text, int line)
    {
        int start = 0;
        int found = 0;
        if (line != 0)
        {
            while (found < line)
            {
                if (text[start] == 10)
                {
                    found++;
                }
                start++;
            }
        }
        int end;
        for (end = start; end < text.length && text[end] != 10; end++)
        {
        }
        byte[] result = new byte[end - start];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = text[i + start];
        }
        return result;
    }

    private static int getLineWidth(byte[] text, int font, int line)
    {
        int start = text.length;
        int found = 0;
        if (line > 0)
        {
            for (int i = 0; i < text.length; i++)
            {
                if (text[i] == 10 && ++found == line && i < text.length - 1)
                {
                    start = i + 1;
                    break;
                }
            }
        }
        else
        {
            start = 0;
        }
        for (int i = start; i < text.length && text[i] != 10; i++)
        {
            bannerSprites[font].measureText(text, start, i + 1);
        }
        return Sprite.lastWidth;
    }

    /**
     * Returns a copy of the text with line breaks inserted to fit maxWidth.
     */
    private static byte[] wrapText(byte[] text, int font, int maxWidth)
    {
        int pos = 0;
        int length;
        byte[] result = new byte[length = text.length];
        System.arraycopy(text, 0, result, 0, length);
        int lineBreak;
        for (; pos < length; pos = lineBreak + 1)
        {
            if ((lineBreak = findLineBreak(text, font, pos, maxWidth)) < length)
            {
                result[lineBreak] = 10;
            }
        }
        return result;
    }

    /**
     * Draws a text with a sprite frame on each side of it.
     */
    private static void drawTextBetweenFrames(int textId, int font, int x, int y, int anchor, Graphics g, Sprite s, int frame, int frameY)
    {
        int halfWidth = getLineWidth(MathUtil.getText(textId), font, 0) >> 1;
        s.draw(g, frame, x - halfWidth - 22, frameY, 0);
        s.draw(g, frame, x + halfWidth + 22, frameY, 0);
        drawTextBytes(MathUtil.getText(textId), font, x, y, anchor);
    }

    private static void drawTextId(int textId, int font, int x, int y, int anchor)
    {
        drawTextBytes(MathUtil.getText(textId), font, x, y, anchor);
    }

    private static void drawString(String s, int font, int x, int y, int anchor)
    {
        drawTextBytes(s.getBytes(), font, x, y, anchor);
    }

    private static void drawTextBytes(byte[] text, int font, int x, int y, int anchor)
    {
        bannerSprites[font].drawText(graphics, text, x, y, anchor);
    }

    private static void drawTextBytesAlt(byte[] text, int font, int x, int y, int anchor)
    {
        bannerSprites[font].drawTextAlt(graphics, text, x, y, anchor);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // Reads a region packed at the buffer start, then moves each row to its place in a buffer with the given scan length and offset
    static void shiftPixelRows(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(pixels, 0, width, x, y, width, height);
        int rowGap = scanLength - width;
        int shift = rowGap * height + offset;
        if (shift == 0) {
            return;
        }
        for (int row = height; --row >= 0;) {
            shift -= rowGap;
            int rowStart = row * width;
            for (int col = 0; col < width; col++) {
                pixels[rowStart + shift + col] = pixels[rowStart + col];
                pixels[rowStart + col] = 0;
            }
        }
    }

    private static void initDecodeTables() {
        decodeTables = new byte[3][1][];
        byte[][][] rawTables = new byte[3][1][];
        decodeCoeffs = new short[3][4];

        try {
            for (int set = 0; set < 3; ++set) {
                MathUtil.selectEntry(7 + set);
                MathUtil.readSignedByte();
                MathUtil.readSignedByte();

                for (int k = 0; k < 4; ++k) {
                    decodeCoeffs[set][k] = (short)MathUtil.readSignedByte();
                }

                for (int k = 0; k < 1; ++k) {
                    rawTables[set][k] = MathUtil.readChunk(k + 0);
                    decodeTables[set][k] = new byte[256];

                    // inverse lookup: byte value -> its position in the raw table
                    for (int pos = 0; pos < rawTables[set][k].length; ++pos) {
                        decodeTables[set][k][rawTables[set][k][pos] & 255] = (byte)pos;
                    }
                }
            }

            for (int row = 0; row < 1; ++row) {
                byteRows[row] = MathUtil.readChunk(row + 5);
            }

        } catch (Exception e) {
        }
    }

    private static void loadSample(int index, int slot) throws Exception {
        bannerSprites[slot] = new Sprite();
        bannerSprites[slot].load(MathUtil.getEntry(index), 0, 0, -1);
        bannerSprites[slot].lookupTables = decodeTables[slot];
        bannerSprites[slot].coefficients = decodeCoeffs[slot];
    }
}
