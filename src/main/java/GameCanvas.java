import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
    // text ids per LAYOUTS row: a menu's item labels, a confirm's title, a text page's title and body,
    // the options' labels (on, off) in pairs
    static final int[][] MENU_TEXTS;
    static final int[] SPACING;
    static Graphics graphics;
    static long frameStart;
    static byte[] keyStates;
    static byte[] oldKeyStates;
    static int keyCount;
    // volatile: the frame loop waits on it while the game is hidden
    static volatile boolean isPaused;
    static long now;
    static boolean isActive;
    static int animFrame;
    static int elapsedTime;
    private static long lastFrameTime;
    static long frameTime;
    static long animTick;
    static int frameStep;
    static long elapsedTicks;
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
    static boolean soundEnabled;
    static int score;
    static int lapCount;
    static int lapTime;
    static int bestTime;
    static byte[] counters;
    static boolean demoMode;
    static boolean vibrationEnabled;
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
    static byte[] bigBuffer;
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
    static byte[] carUpgrades;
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
    static int minHitSpeed;
    static byte[] segmentCounts;
    static short[] segmentOffsets;
    static byte[] segmentFlags;
    static int[] objectSegments;
    static boolean[] objectSides;
    static int[] objectHeadings;
    static int[] objectOffsets;
    static boolean[] objectHit;
    static int objectCount;
    static Actor player;
    static int[] rowIndex;
    static boolean fullRedraw;
    static Image loadingBackground;
    static int[] menuCursor;
    static int previousCursor;
    static boolean menuReady;
    static boolean confirmSoundPending;
    static boolean[] menuDirty;
    static int[] menuHistory;
    static int menuDepth;
    static int currentMenu;
    static int levelCount;
    static boolean skipLoadingArt;
    static int cursorX;
    static int cursorY;
    static boolean tutorialEnabled;
    static int bonusProgress;
    static Image bottomImage;
    static boolean firstMissionLoading;
    static int menuPhase;
    static int transitionValue;
    static boolean nonDefaultLanguage;
    static byte[][] loadingLabels;
    static int[][] cellIds;
    static int[] actorDirs;
    static Image menuBackground;
    static Image menuPanelImage;
    static Image menuFooterImage;
    static byte[] dataBuffer;
    static boolean bonusShown;
    static boolean flagQ3;
    static int cursorX3;
    static int countdown2;
    static boolean compact;
    static int[] rowWidths;
    static int actionFrame;
    static int actionIndex;
    static int currentNode;
    static int[] cacheTable;
    static boolean gameStarted;
    static int menuTab;
    static boolean careerActive;
    static int stage;
    static int bestScore;
    static boolean fastTiming;
    static int lives;
    static boolean hasTarget;
    static int currentStage;
    static int currentLevel;
    static int bestLevelA;
    static int bestLevelB;
    static int bestLevelC;
    static int comboLevel;
    static int bonusTotal;
    static int bestScore3;
    static int recordedTotal;
    static int collectedTotal;
    static long playTimeUnits;
    static int playSeconds;
    static boolean bonusUnlocked;
    static boolean extraUnlocked;
    static byte keyCodeA;
    static byte keyCodeB;
    static byte keyCodeC;
    static byte keyCodeD;
    static byte keyCodeE;
    static boolean storageBusy;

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
        MENU_TEXTS = new int[][]{{200, 201, 202, 203, 204, 205}, null, null, null, {216, 217, 218, 219, 220, 221}, {203, 222},
                {204, 223}, {214}, {215}, {212, 210, 209, 208, 213}, {230, 231, 232, 233, 234, 235, 236}, {209, 227}, {208, 224},
                {210, 225}, null, {574, 575, 576, 577}, {240, 241, 242, 243, 244}, null, {200, 201, 206, 202, 203, 204, 205}, null,
                {207, 208, 209, 210, 211}, {211, 226}};
        loadingLabels = new byte[][]{"LOADING".getBytes()};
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
        elapsedTicks = 0L;
        scrollPos = 0;
        textShown = false;
        dialogOpen = false;
        soundEnabled = true;
        lapCount = 0;
        lapTime = 0;
        bestTime = 0;
        counters = new byte[]{1, 0, 0, 0};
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
        bigBuffer = new byte[144];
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
        carUpgrades = new byte[5];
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

    // Clips the pixel block to the clip and to the 240x320 screen before drawing it: the host's drawRGB honours
    // neither.
    public static void drawRgbClipped(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (x < g.getClipX()) {
            offset += g.getClipX() - x;
            width -= g.getClipX() - x;
            x = g.getClipX();
        }
        if (y < g.getClipY()) {
            offset += (g.getClipY() - y) * scanlength;
            height -= g.getClipY() - y;
            y = g.getClipY();
        }
        width = Math.min(width, g.getClipX() + g.getClipWidth() - x);
        height = Math.min(height, g.getClipY() + g.getClipHeight() - y);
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
        if (!vibrationEnabled) {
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
        if (firstFrame) {
            fullRedraw = true;
        }
        switch (screenMode) {
        case 0:
            resetState();
            break;
        case 1:
            // the boot: one loading step a frame, then the main menu
            if (!initialized) {
                initGame();
                initMenu();
                // the save is read at step 3, not written
                compact = true;
            }
            // the loading screen loads its picture from "/6", which steps 7 to 14 keep open
            if (firstFrame && (actionFrame <= 7 || actionFrame >= 15) || actionFrame == 15) {
                drawLoadingScreen(graphics);
            }
            if (runStage()) {
                actionFrame = 0;
                openMenu(igpEnabled ? 18 : 0);
                setScreen(16);
            } else if (actionFrame > 9) {
                drawProgressBar(174, 288, actionFrame, 18);
            }
            break;
        case 5:
            // more games: the promotion's menu runs on its own canvas and hands the screen back when it ends
            if (stateFrame == 0) {
                KeyMap.running = 1;
                KeyMap.state = 0;
                new KeyMap();
            } else if (KeyMap.running == 0) {
                menuBack();
            }
            break;
        case 16:
        case 20:
            if (updateMenuCursor(menuDepth, MENU_TEXTS[currentMenu].length, 1, 8, 2, 14, true)) {
                enterSubmenu(menuCursor[menuDepth]);
            } else if (keyStates[19] < 0) {
                menuBack();
            } else {
                drawMenuItems(MENU_TEXTS[currentMenu]);
            }
            break;
        case 17:
            if (updateConfirmMenu(menuDepth, MENU_TEXTS[currentMenu][0])) {
                enterSubmenu(menuCursor[menuDepth]);
            }
            break;
        case 19:
            if (toggleOption(menuCursor[menuDepth])) {
                saveGame(true);
                fullRedraw = true;
            }
            updateMenuCursor(menuDepth, 3, 1, 8, 2, 14, true);
            if (keyStates[19] < 0) {
                menuBack();
            } else {
                int[] labels = MENU_TEXTS[currentMenu];
                drawMenuItems(new int[]{labels[soundEnabled ? 0 : 1], labels[vibrationEnabled ? 2 : 3], labels[tutorialEnabled ? 4 : 5]});
            }
            break;
        case 21:
        case 22:
        case 45:
        case 47:
        case 48:
        case 49:
            // a text page: its title and its body over the menu background
            if (fullRedraw) {
                fullRedraw = false;
                setClip(0, 0, 240, 320);
                drawMenuBackground(false);
                drawTextId(MENU_TEXTS[currentMenu][0], 0, 18, 110, 6);
                drawTextBytesAlt(wrapText(MathUtil.getText(MENU_TEXTS[currentMenu][1]), 1, 212), 1, 13, 136, 20);
                drawSoftkey(126, true);
            }
            if (keyStates[19] < 0) {
                menuBack();
            }
            break;
        }
        if (!changed) {
            stateFrame++;
        }
    }

    // Paints the mission loading screen again, as it stands, after an interruption.
    private static void redrawScreen() {
        drawInterruptLoadingScreen();
        drawProgressBar(174, 288, actionFrame, 85);
    }

    // Lets go of what a previous run may have left: the open pack, the text bank and the sound player.
    private static void clearResources() {
        MathUtil.closePack();
        MathUtil.freeBank(0);
        SoundManager.select(-1);
        System.gc();
    }

    // Makes the palette table of the sprite slot cache, reads the fonts' character tables from "/8" and loads the
    // menu highlight bar, the one sprite that stays loaded for the whole game.
    private static void initSprites() throws Exception {
        palList = new int[128][];
        byteRows = new byte[1][];
        MathUtil.openPack("/8");
        initDecodeTables();
        MathUtil.openPack("/6");
        loadSpriteSafely(48, true);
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
        vibrationEnabled = true;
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
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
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
        carUpgrades = new byte[5];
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

    static int countLines(byte[] text)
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

    private static Sprite loadSprite(int index, boolean setupParts, int action, int direction) throws Exception {
        Sprite sprite = new Sprite();
        sprite.load(MathUtil.getEntry(index), 0, action, direction);
        if (setupParts) {
            for (int i = 0; i < sprite.paletteCount; i++) {
                sprite.configure(i, action, direction, -1);
            }
            sprite.build();
        }
        return sprite;
    }

    private static void loadSpriteSafely(int i, boolean setupParts) throws Exception {
        try {
            sprites[i] = loadSprite(i, setupParts, 0, -1);
        } catch (Exception e) {
            // Sprite stays unloaded
        }
    }

    private static void unloadSprite(int i) {
        sprites[i] = null;
    }

    // Runs one loading step per call and advances to the next; returns true once every step is done.
    private static boolean runStage() throws Exception {
        System.gc();
        switch(actionFrame) {
        case 1:
            try {
                MathUtil.openPack("/4");
                MathUtil.loadBank(0 + menuIndex);
                MathUtil.closePack();
            } catch (Exception ignored) {
            }
            break;
        case 2:
            for(int i = 0; i < menuCursor.length; ++i) {
                menuCursor[i] = 0;
            }
            break;
        case 3:
            if (compact) {
                compact = false;
                saveGame(false);
            } else if (!bonusShown && flagQ3) {
                saveGame(true);
            } else {
                saveGame(true);
                saveGame(false);
            }

            bonusShown = false;
            cursorX3 = 10;
            countdown2 = 0;
            break;
        case 4:
            MathUtil.openPack("/5");
            break;
        default:
            break;
        case 5:
            if (menuBackground == null) {
                menuBackground = MathUtil.loadImage(13);
            }

            if (menuPanelImage == null) {
                menuPanelImage = menuBackground;
                if (cacheTable == null || cacheTable.length != 2500) {
                    cacheTable = new int[2500];

                    for(int i = 0; i < 2500; ++i) {
                        cacheTable[i] = -1004856539;
                    }
                }

                MathUtil.loadImage(14);
            }

            System.gc();
            break;
        case 6:
            menuFooterImage = MathUtil.loadImage(15);
            MathUtil.closePack();
            break;
        case 7:
            MathUtil.openPack("/6");
            break;
        case 8:
            bannerSprites[1] = null;
            System.gc();
            loadSample(0, 1);
            bannerSprites[1].configure(0, 0, -1, -1);
            bannerSprites[1].configure(1, 0, -1, -1);
            bannerSprites[1].build();
            break;
        case 9:
            bannerSprites[0] = null;
            System.gc();
            loadSample(1, 0);
            bannerSprites[0].configure(0, 0, -1, -1);
            bannerSprites[0].configure(1, 0, -1, -1);
            bannerSprites[0].build();
            break;
        case 10:
            bannerSprites[2] = null;
            System.gc();
            loadSample(2, 2);
            bannerSprites[2].configure(0, 0, -1, -1);
            bannerSprites[2].build();
            break;
        case 11:
            actionIndex = 0;
            break;
        case 12:
            loadSpriteSafely(47, true);
            break;
        case 13:
            loadSpriteSafely(3, true);
            break;
        case 14:
            MathUtil.closePack();
            break;
        case 15:
            rowWidths = new int[7];
            break;
        case 16:
            MathUtil.openPack("/7");
            MathUtil.loadEntry(0);
            MathUtil.loadEntry(11);
            MathUtil.loadEntry(12);
            MathUtil.closePack();
            break;
        case 17:
        }

        if (actionFrame == 18) {
            return true;
        } else {
            ++actionFrame;
            return false;
        }
    }

    private static void resetState2() throws Exception {
        for(int i = 0; i < 51; ++i) {
            if (i != 48) {
                unloadSprite(i);
            }
        }

        for(int i = 0; i < menuCursor.length; ++i) {
            menuCursor[i] = 0;
        }

        SoundManager.stopAll();
        MathUtil.freeBank(0);
        MathUtil.freeEntry(0);
        MathUtil.freeEntry(11);
        MathUtil.freeEntry(12);
        MathUtil.releaseAll();
        menuFooterImage = null;
        dataBuffer = null;
    }

    // Writes the save record when write is true, otherwise loads it.
    private static boolean saveGame(boolean write) {
        if (bonusShown && write) {
            return false;
        } else {
            byte[] prevHeader = null;
            if (write && (!hasTarget || compact || !careerActive)) {
                prevHeader = readSaveHeader();
            }

            RecordStore store = null;
            storageBusy = true;

            boolean result;
            try {
                byte[] data = new byte[199];
                store = RecordStore.openRecordStore("Driver", true);
                int playTimeScore;
                if (write) {
                    data[0] = 33;
                    data[1] = (byte)bestScore;
                    data[2] = (byte)menuIndex;
                    data[3] = (byte)(fastTiming ? 1 : 0);
                    data[6] = (byte)lives;
                    data[4] = (byte)(soundEnabled ? 1 : 0);
                    data[5] = (byte)(vibrationEnabled ? 1 : 0);
                    data[7] = (byte)(gameStarted ? 1 : 0);
                    playSeconds = (int)((long)playSeconds + (animTick / 1000L - elapsedTicks / 1000L));
                    elapsedTicks = animTick;
                    if (bonusTotal > 99999999) {
                        bonusTotal = 99999999;
                    }

                    if (collectedTotal > 99999999) {
                        collectedTotal = 99999999;
                    }

                    if (bestScore3 > 99999999) {
                        bestScore3 = 99999999;
                    }

                    if (recordedTotal > 99999999) {
                        recordedTotal = 99999999;
                    }

                    if ((playTimeScore = (int)(playTimeUnits * 5L / 1024L)) > 99999999) {
                        playTimeScore = 99999999;
                    }

                    if (playSeconds > 99999999) {
                        playSeconds = 99999999;
                    }

                    data[17] = (byte)(bonusTotal >> 24 & 255);
                    data[18] = (byte)(bonusTotal >> 16 & 255);
                    data[19] = (byte)(bonusTotal >> 8 & 255);
                    data[20] = (byte)(bonusTotal >> 0 & 255);
                    data[21] = (byte)(collectedTotal >> 24 & 255);
                    data[22] = (byte)(collectedTotal >> 16 & 255);
                    data[23] = (byte)(collectedTotal >> 8 & 255);
                    data[24] = (byte)(collectedTotal >> 0 & 255);
                    data[25] = (byte)(bestScore3 >> 24 & 255);
                    data[26] = (byte)(bestScore3 >> 16 & 255);
                    data[27] = (byte)(bestScore3 >> 8 & 255);
                    data[28] = (byte)(bestScore3 >> 0 & 255);
                    data[29] = (byte)(recordedTotal >> 24 & 255);
                    data[30] = (byte)(recordedTotal >> 16 & 255);
                    data[31] = (byte)(recordedTotal >> 8 & 255);
                    data[32] = (byte)(recordedTotal >> 0 & 255);
                    data[33] = (byte)(playTimeScore >> 24 & 255);
                    data[34] = (byte)(playTimeScore >> 16 & 255);
                    data[35] = (byte)(playTimeScore >> 8 & 255);
                    data[36] = (byte)(playTimeScore >> 0 & 255);
                    data[37] = (byte)(playSeconds >> 24 & 255);
                    data[38] = (byte)(playSeconds >> 16 & 255);
                    data[39] = (byte)(playSeconds >> 8 & 255);
                    data[40] = (byte)(playSeconds >> 0 & 255);
                    if (hasTarget && !compact && careerActive) {
                        data[8] = (byte)stage;
                        data[9] = (byte)currentStage;
                        data[10] = (byte)currentLevel;
                        data[11] = (byte)bestLevelA;
                        data[12] = (byte)bestLevelB;
                        data[13] = (byte)bestLevelC;
                    } else if (prevHeader != null) {
                        data[8] = prevHeader[0];
                        data[9] = prevHeader[1];
                        data[10] = prevHeader[2];
                        data[11] = prevHeader[3];
                        data[12] = prevHeader[4];
                        data[13] = prevHeader[5];
                    }

                    data[14] = (byte)comboLevel;
                    data[15] = (byte)(bonusUnlocked ? 1 : 0);
                    data[16] = (byte)(extraUnlocked ? 1 : 0);
                    if (counters[stage] < currentStage + 1) {
                        counters[stage] = (byte)(currentStage + 1);
                    }

                    System.arraycopy(counters, 0, data, 41, 4);
                    data[45] = keyCodeA;
                    data[46] = keyCodeB;
                    data[47] = keyCodeC;
                    data[48] = keyCodeD;
                    data[49] = keyCodeE;
                    System.arraycopy(carUpgrades, 0, data, 50, 5);
                    System.arraycopy(bigBuffer, 0, data, 55, 144);
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                        return true;
                    }

                    store.setRecord(1, data, 0, data.length);
                    return true;
                }

                try {
                    if (store.getNumRecords() == 0) {
                        store.closeRecordStore();
                        store = null;
                        System.gc();
                        return false;
                    }

                    byte[] record;
                    if ((record = store.getRecord(1))[0] == 33) {
                        bestScore = record[1];
                        menuIndex = record[2];
                        fastTiming = record[3] != 0;
                        soundEnabled = record[4] != 0;
                        vibrationEnabled = record[5] != 0;
                        lives = record[6];
                        gameStarted = record[7] != 0;
                        stage = record[8];
                        currentStage = record[9];
                        currentLevel = record[10];
                        bestLevelA = record[11];
                        bestLevelB = record[12];
                        bestLevelC = record[13];
                        comboLevel = record[14];
                        bonusUnlocked = record[15] == 1;
                        extraUnlocked = record[16] == 1;
                        bonusTotal = (record[17] & 255) << 24 | (record[18] & 255) << 16 | (record[19] & 255) << 8 | (record[20] & 255) << 0;
                        collectedTotal = (record[21] & 255) << 24 | (record[22] & 255) << 16 | (record[23] & 255) << 8 | (record[24] & 255) << 0;
                        bestScore3 = (record[25] & 255) << 24 | (record[26] & 255) << 16 | (record[27] & 255) << 8 | (record[28] & 255) << 0;
                        recordedTotal = (record[29] & 255) << 24 | (record[30] & 255) << 16 | (record[31] & 255) << 8 | (record[32] & 255) << 0;
                        playTimeScore = (record[33] & 255) << 24 | (record[34] & 255) << 16 | (record[35] & 255) << 8 | (record[36] & 255) << 0;
                        playTimeUnits = playTimeScore * 1024 / 5;
                        playSeconds = (record[37] & 255) << 24 | (record[38] & 255) << 16 | (record[39] & 255) << 8 | (record[40] & 255) << 0;
                        System.arraycopy(record, 41, counters, 0, 4);
                        keyCodeA = record[45];
                        keyCodeB = record[46];
                        keyCodeC = record[47];
                        keyCodeD = record[48];
                        keyCodeE = record[49];
                        System.arraycopy(record, 50, carUpgrades, 0, 5);
                        System.arraycopy(record, 55, bigBuffer, 0, 144);
                    }

                    result = true;
                    return result;
                } catch (InvalidRecordIDException e) {
                    result = false;
                    return result;
                }
            } catch (RecordStoreException e) {
                result = false;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }

                System.gc();
                storageBusy = false;
            }

            return result;
        }
    }

    private static byte[] readSaveHeader() {
        byte[] header = new byte[6];
        RecordEnumeration enumeration = null;
        RecordStore store = null;

        try {
            enumeration = (store = RecordStore.openRecordStore("Driver", true)).enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            byte[] record;
            if ((record = store.getRecord(recordId))[0] == 33) {
                header[0] = record[8];
                header[1] = record[9];
                header[2] = record[10];
                header[3] = record[11];
                header[4] = record[12];
                header[5] = record[13];
            }
        } catch (Exception e) {
            if (enumeration != null) {
                enumeration.reset();
            }

            return null;
        }

        if (enumeration != null) {
            enumeration.destroy();
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        System.gc();
        return header;
    }

    private static void initMenu() {
        menuCursor = new int[10];
        menuDirty = new boolean[10];
        menuHistory = new int[10];
        menuReady = true;
    }

    private static void openMenu(int menu) {
        for (int index = 0; index < 10; index++) {
            menuDirty[index] = false;
        }
        menuDepth = 0;
        currentMenu = menu;
        menuReady = true;
    }

    private static void enterSubmenu(int item) {
        int nextMenu;
        if ((nextMenu = LAYOUTS[currentMenu][item + 3]) == -1) {
            menuBack();
            return;
        }
        int screen = LAYOUTS[nextMenu][0];
        menuHistory[menuDepth] = currentMenu;
        setScreen(screen);
        currentMenu = nextMenu;
        menuDepth++;
        menuCursor[menuDepth] = 0;
    }

    private static void menuBack() {
        if (menuDepth > 0) {
            menuCursor[menuDepth] = 0;
            menuDepth--;
            currentMenu = menuHistory[menuDepth];
            menuReady = true;
            setScreen(LAYOUTS[currentMenu][0]);
        }
    }

    private static boolean updateMenuCursor(int level, int itemCount, int upKey, int altUpKey, int downKey, int altDownKey, boolean wrap) {
        if (menuReady && (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0)) {
            if (confirmSoundPending) {
                try {
                    SoundManager.playSound(0);
                } catch (Exception e) {}
            }
            return true;
        }
        previousCursor = menuCursor[level];
        if (keyStates[upKey] < 0 || keyStates[altUpKey] < 0) {
            menuCursor[level] = menuCursor[level] - 1;
            menuDirty[level] = true;
        }
        if (keyStates[downKey] < 0 || keyStates[altDownKey] < 0) {
            menuCursor[level] = menuCursor[level] + 1;
            menuDirty[level] = true;
        }
        if (menuCursor[level] < 0) {
            menuCursor[level] = wrap ? itemCount - 1 : 0;
        }
        if (menuCursor[level] > itemCount - 1) {
            menuCursor[level] = wrap ? 0 : itemCount - 1;
        }
        return false;
    }

    private static void drawSoftkeys(boolean drawRight, boolean drawLeft) {
        if (drawRight) {
            drawSoftkey(LAYOUTS[currentMenu][1], true);
        }
        if (drawLeft) {
            drawSoftkey(LAYOUTS[currentMenu][2], false);
        }
    }

    private static void drawSoftkey(int textId, boolean rightSide) {
        int offsetX = 0;
        int offsetY = 0;
        // Text id 10 stands for an empty softkey.
        if (textId == 10) {
            return;
        }
        int x;
        int anchor;
        if (rightSide) {
            x = 238;
            anchor = 40;
        } else {
            x = 1;
            anchor = 36;
        }
        bannerSprites[1].palette = 0;
        drawTextId(textId, 1, x, 318, anchor);
    }

    private static void drawSplashAfterInterrupt() {
        System.out.println("Enter Menu_drawSplashAfterInterrupt()");
        try {
            splashImage = Image.createImage("/temp_splash.png");
            graphics.drawImage(splashImage, 0, 0, 0);
            splashImage = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("Exception In Drawinf Splash");
        }
        System.out.println("Exit Menu_drawSplashAfterInterrupt()");
    }

    private static void drawMenuBackground(boolean backgroundOnly) {
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, 0, 0, 0);
        }
        if (backgroundOnly) {
            return;
        }
        if (menuPanelImage != null) {
            drawPanel(graphics, menuPanelImage);
        }
        if (menuFooterImage != null) {
            graphics.drawImage(menuFooterImage, 120, 320, 33);
        }
    }

    private static void drawPanel(Graphics graphics, Image image) {
        graphics.drawImage(image, 0, 0, 0);
        for (int column = 0; column < 16; column++) {
            for (int row = 0; row < 10; row++) {
                drawRgbClipped(graphics, cacheTable, 0, 16, column * 16, 128 + row * 16, 16, 16, true);
            }
        }
        graphics.setColor(-85727);
        graphics.drawLine(0, 127, 240, 127);
        graphics.drawLine(0, 288, 240, 288);
    }

    private static void setCursorPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static void moveCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static boolean toggleOption(int option) throws Exception {
        boolean changed = false;
        if (option == 0) {
            if (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    try {
                        new Thread() {
                            public final void run() {
                                try {
                                    if (GameCanvas.confirmSound != null) {
                                        GameCanvas.confirmSound.stop();
                                    }
                                    if (GameCanvas.confirmSound == null) {
                                        "".getClass().getResourceAsStream("/sfx_menu_confirm.mid");
                                        GameCanvas.confirmSound = Manager.createPlayer(new ByteArrayInputStream(MathUtil.soundData[11]), "audio/midi");
                                        System.gc();
                                    }
                                    GameCanvas.confirmSound.start();
                                    return;
                                } catch (Exception e) {
                                    System.out.println(e);
                                    return;
                                }
                            }
                        }.start();
                        Thread.yield();
                    } catch (Exception e) {}
                }
                changed = true;
                System.out.println(new StringBuffer().append("Sound:").append(soundEnabled).toString());
            }
        } else {
            if (option == 1) {
                if (keyStates[5] >= 0 && keyStates[11] >= 0 && keyStates[18] >= 0) {
                    return changed;
                }
                vibrationEnabled = !vibrationEnabled;
                if (vibrationEnabled) {
                    vibrate(200);
                }
            } else {
                if (option != 2 || keyStates[5] >= 0 && keyStates[11] >= 0 && keyStates[18] >= 0) {
                    return changed;
                }
                tutorialEnabled = !tutorialEnabled;
            }
            changed = true;
            confirmSoundPending = false;
        }
        return changed;
    }

    private static void drawSelectionAnimation(int x, int y, boolean selected, int anchor) {
        int animation = selected ? 0 : 1;
        int frames = sprites[47].getFrameCount(animation);
        sprites[47].drawAnimationFrame(graphics, animation, animFrame % frames, x, y, anchor);
    }

    private static void clearMenuRow(int y) {
        graphics.setClip(0, y - 9, 240, 18);
        drawMenuBackground(false);
    }

    private static void drawHighlightBar(int x, int y, boolean selected, int anchor) {
        int animation = selected ? 0 : 1;
        int frames = sprites[48].getFrameCount(animation);
        graphics.setColor(0);
        graphics.drawLine(0, y - 9, 240, y - 9);
        fillGradient(graphics, 0, y - 5 - 3, 240, 16, 16691750, 16677961, true);
        graphics.setColor(0);
        graphics.drawLine(0, y + 15 - 7, 240, y + 15 - 7);
        sprites[48].drawAnimationFrame(graphics, animation, animFrame % frames, x, y - 1, anchor);
    }

    private static boolean updateConfirmMenu(int level, int titleTextId) {
        if (fullRedraw) {
            menuCursor[level] = 0;
            fullRedraw = false;
            setClip(0, 0, 240, 320);
            setCursorPosition(68, 204 + menuCursor[level] * 19);
            drawMenuBackground(false);
            drawTextId(titleTextId, 0, 18, 145, 6);
            drawSoftkey(124, false);
            drawSoftkey(126, true);
            setClip(0, 0, 240, 320);
        } else if (menuDirty[level]) {
            drawMenuBackground(false);
            drawTextId(titleTextId, 0, 18, 145, 6);
            drawSoftkey(124, false);
            drawSoftkey(126, true);
        }
        moveCursor(68, 204 + menuCursor[level] * 19);
        drawHighlightBar(cursorX, cursorY, true, 0);
        drawTextId(118, 0, 68, 204, 6);
        drawTextId(119, 0, 68, 223, 6);
        if (keyStates[19] < 0) {
            menuCursor[level] = 0;
            return true;
        }
        return updateMenuCursor(level, 2, 1, 8, 2, 14, true);
    }

    private static void drawDefaultLoadingIndicator() {
        drawSpriteCentered(174, 286);
    }

    private static void fillPattern(Graphics graphics, int x, int y, int width, int height) {
        try {
            if (cacheTable != null) {
                for (int column = 0; column < width / 50 + 1; column++) {
                    for (int row = 0; row < height / 50 + 1; row++) {
                        drawRgbClipped(graphics, cacheTable, 0, 50, x + column * 50, y + row * 50, 50, 50, true);
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawLoadingScreen(Graphics graphics) {
        if (sprites[11] == null) {
            try {
                MathUtil.openPack("/6");
                loadSpriteSafely(11, false);
                MathUtil.closePack();
            } catch (Exception e) {}
        }
        try {
            graphics.drawImage(loadingBackground, 0, 0, 0);
        } catch (Exception e) {}
        graphics.setClip(0, 0, 240, 109);
        fillPattern(graphics, 0, 0, 240, 109);
        graphics.setClip(0, 224, 240, 96);
        graphics.setColor(0);
        graphics.fillRect(0, 224, 240, 96);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(-85727);
        graphics.fillRect(0, 107, 240, 1);
        graphics.setColor(-85727);
        graphics.fillRect(0, 225, 240, 1);
        graphics.setColor(-85727);
        if (sprites[11] != null) {
            try {
                sprites[11].draw(graphics, 0, 148, 120, 0);
                unloadSprite(11);
                System.gc();
            } catch (Exception e) {}
        }
        try {
            drawTextId(329, 0, 120, 3, 17);
            drawTextBytesAlt(wrapText(MathUtil.getText(330), 1, 212), 1, 13, 29, 20);
            drawTextBytesAlt(wrapText(MathUtil.getText(331), 1, 212), 1, 13, 244, 20);
        } catch (Exception e) {}
        drawSpriteCentered(174, 288);
    }

    private static void drawInterruptLoadingScreen() {
        int progress = 0;
        firstMissionLoading = false;
        System.out.println("Enter Into Menu_drawInterruptLoadingScreen()");
        for (int level = 0; level < levelCount; level++) {
            progress += counters[level];
        }
        int layout;
        if ((layout = progress + bonusProgress) == 0 && !inGame) {
            firstMissionLoading = true;
            System.out.println("Enter Into Menu_drawInterruptLoadingScreen() for the First Misstion");
            drawSplashAfterInterrupt();
            try {
                try {
                    if (sprites[11] == null) {
                        MathUtil.openPack("/6");
                        loadSpriteSafely(11, false);
                        MathUtil.closePack();
                    }
                } catch (Exception e) {}
                graphics.setClip(0, 0, 240, 109);
                try {
                    fillPattern(graphics, 0, 0, 240, 109);
                } catch (Exception e) {}
                graphics.setClip(0, 224, 240, 96);
                graphics.setColor(0);
                graphics.fillRect(0, 224, 240, 96);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(-85727);
                graphics.fillRect(0, 107, 240, 1);
                graphics.setColor(-85727);
                graphics.fillRect(0, 225, 240, 1);
                graphics.setColor(-85727);
                if (sprites[11] == null) {
                    return;
                }
                try {
                    sprites[11].draw(graphics, 0, 148, 120, 0);
                    unloadSprite(11);
                    System.gc();
                } catch (Exception e) {
                    return;
                }
            } catch (Exception e) {}
            return;
        }
        drawSplashAfterInterrupt();
        try {
            graphics.setClip(0, 39, 240, 254);
            int column = 0;
            try {
                for (; column < 5; column++) {
                    for (int row = 0; row < 6; row++) {
                        drawRgbClipped(graphics, cacheTable, 0, 50, column * 50, 39 + row * 50, 50, 50, true);
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            try {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(-85727);
                graphics.drawLine(0, 40, 240, 40);
                fillGradient(graphics, 0, 49, 240, 15, 16750689, 16772961, true);
                graphics.setColor(-85727);
                graphics.drawLine(0, 293, 240, 293);
            } catch (Exception e) {
                System.out.println(e);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        // Per layout: two text ids, bottom image, title frame (also the mission id), extra sprite offset, corner sprite.
        short[][] layouts = {{445, 446, -1, 1, -1, -1}, {455, 456, 7, -1, -1, 4}, {427, 428, -1, -1, -1, 4},
                {431, 432, -1, -1, -1, 4}, {447, 448, -1, 0, -1, -1}, {463, 464, -1, -1, 3, -1},
                {461, 462, -1, -1, 1, -1}, {435, 436, -1, -1, -1, 4}, {457, 458, 10, -1, -1, 5},
                {437, 438, -1, -1, -1, 5}, {449, 450, -1, 2, -1, -1}, {465, 466, -1, -1, 2, -1},
                {429, 430, -1, -1, -1, 5}, {433, 434, -1, -1, -1, 5}, {451, 452, -1, 4, -1, -1},
                {459, 460, 12, -1, -1, 6}, {467, 468, -1, -1, 0, -1}, {439, 440, -1, -1, -1, 6},
                {441, 442, -1, -1, -1, 6}, {469, 470, -1, -1, -1, 6}, {443, 444, -1, -1, -1, 6},
                {453, 454, -1, 3, -1, -1}};
        if (inGame) {
            for (int index = 0; index < layouts.length; index++) {
                if (getDirection() == layouts[index][3]) {
                    layout = index;
                    index = layouts.length;
                }
            }
        }
        if (!skipLoadingArt && layout < layouts.length) {
            if (sprites[50] == null && layouts[layout][3] != -1) {
                try {
                    MathUtil.openPack("/6");
                    loadSpriteSafely(50, true);
                    MathUtil.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][3] != -1 && sprites[50] != null) {
                try {
                    sprites[50].draw(graphics, layouts[layout][3], 120 - sprites[50].getFrameWidth(layouts[layout][3]) / 2, 74, 0);
                    unloadSprite(50);
                    System.gc();
                } catch (Exception e) {}
            }
            try {
                if (bottomImage == null && layouts[layout][2] != -1) {
                    try {
                        MathUtil.openPack("/5");
                        bottomImage = MathUtil.loadImage(layouts[layout][2]);
                        MathUtil.closePack();
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append(e).append(" in creatinf Bottom Image").toString());
                    }
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(e).append(" in if condition").toString());
            }
            if (bottomImage != null) {
                for (int x = 0; x < 240; x += 176) {
                    try {
                        graphics.drawImage(bottomImage, x, 293, 36);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append(e).append(" in drawing Botton Image").toString());
                    }
                }
                bottomImage = null;
                System.gc();
            }
            if (layouts[layout][4] != -1 && sprites[7 + layouts[layout][4]] == null) {
                try {
                    MathUtil.openPack("/6");
                    loadSpriteSafely(7 + layouts[layout][4], false);
                    sprites[7 + layouts[layout][4]].palette = 2;
                    MathUtil.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][4] != -1 && sprites[7 + layouts[layout][4]] != null) {
                try {
                    sprites[7 + layouts[layout][4]].draw(graphics, 1, 0, 220, 0);
                    unloadSprite(7 + layouts[layout][4]);
                    System.gc();
                } catch (Exception e) {}
            }
            if (layouts[layout][5] != -1 && sprites[layouts[layout][5]] == null) {
                try {
                    MathUtil.openPack("/6");
                    loadSpriteSafely(layouts[layout][5], false);
                    MathUtil.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][5] != -1 && sprites[layouts[layout][5]] != null) {
                try {
                    sprites[layouts[layout][5]].draw(graphics, 0, 6, 310, 0);
                    unloadSprite(layouts[layout][5]);
                    System.gc();
                } catch (Exception e) {}
            }
            System.out.println("Exit From Menu_drawInterruptLoadingScreen()");
            return;
        }
    }

    private static void drawLoading(boolean backgroundOnly) {
        int index = 0;
        firstMissionLoading = false;
        System.out.println("Game Loading.......");
        if(!backgroundOnly) {
            for(int item = 0; item < levelCount; ++item) {
                index += counters[item];
            }

            if((index += bonusProgress) == 0 && !inGame) {
                firstMissionLoading = true;
                drawLoadingScreen(graphics);
                return;
            }
        }

        setClip(0, 0, 240, 320);
        if(backgroundOnly) {
            drawMenuBackground(true);
        } else {
            try {
                drawMenuBackground(graphics);
            } catch (Exception e) {
            }

            int unusedIndex = 0;
            // Loading hints: title and body text ids, then stage, image and sprite indexes (-1 for none).
            short[][] hints = new short[][]{{(short)445, (short)446, (short)-1, (short)1, (short)-1, (short)-1}, {(short)455, (short)456, (short)7, (short)-1, (short)-1, (short)4}, {(short)427, (short)428, (short)-1, (short)-1, (short)-1, (short)4}, {(short)431, (short)432, (short)-1, (short)-1, (short)-1, (short)4}, {(short)447, (short)448, (short)-1, (short)0, (short)-1, (short)-1}, {(short)463, (short)464, (short)-1, (short)-1, (short)3, (short)-1}, {(short)461, (short)462, (short)-1, (short)-1, (short)1, (short)-1}, {(short)435, (short)436, (short)-1, (short)-1, (short)-1, (short)4}, {(short)457, (short)458, (short)10, (short)-1, (short)-1, (short)5}, {(short)437, (short)438, (short)-1, (short)-1, (short)-1, (short)5}, {(short)449, (short)450, (short)-1, (short)2, (short)-1, (short)-1}, {(short)465, (short)466, (short)-1, (short)-1, (short)2, (short)-1}, {(short)429, (short)430, (short)-1, (short)-1, (short)-1, (short)5}, {(short)433, (short)434, (short)-1, (short)-1, (short)-1, (short)5}, {(short)451, (short)452, (short)-1, (short)4, (short)-1, (short)-1}, {(short)459, (short)460, (short)12, (short)-1, (short)-1, (short)6}, {(short)467, (short)468, (short)-1, (short)-1, (short)0, (short)-1}, {(short)439, (short)440, (short)-1, (short)-1, (short)-1, (short)6}, {(short)441, (short)442, (short)-1, (short)-1, (short)-1, (short)6}, {(short)469, (short)470, (short)-1, (short)-1, (short)-1, (short)6}, {(short)443, (short)444, (short)-1, (short)-1, (short)-1, (short)6}, {(short)453, (short)454, (short)-1, (short)3, (short)-1, (short)-1}};
            if(inGame) {
                for(int row = 0; row < hints.length; ++row) {
                    if(getDirection() == hints[row][3]) {
                        index = row;
                        row = hints.length;
                    }
                }
            }

            if(!skipLoadingArt && index < hints.length) {
                try {
                    if(sprites[50] == null && hints[index][3] != -1) {
                        try {
                            MathUtil.openPack("/6");
                            loadSpriteSafely(50, true);
                            MathUtil.closePack();
                        } catch (Exception e) {
                        }
                    }

                    if(bottomImage == null && hints[index][2] != -1) {
                        try {
                            MathUtil.openPack("/5");
                            bottomImage = MathUtil.loadImage(hints[index][2]);
                            MathUtil.closePack();
                        } catch (Exception e) {
                        }
                    }

                    if(bottomImage != null) {
                        for(int x = 0; x < 240; x += 176) {
                            try {
                                graphics.drawImage(bottomImage, x, 293, 36);
                            } catch (Exception e) {
                            }
                        }

                        bottomImage = null;
                        System.gc();
                    }

                    if(hints[index][4] != -1 && sprites[7 + hints[index][4]] == null) {
                        try {
                            MathUtil.openPack("/6");
                            loadSpriteSafely(7 + hints[index][4], false);
                            sprites[7 + hints[index][4]].palette = 2;
                            MathUtil.closePack();
                        } catch (Exception e) {
                        }
                    }

                    if(hints[index][4] != -1 && sprites[7 + hints[index][4]] != null) {
                        try {
                            sprites[7 + hints[index][4]].draw(graphics, 1, 0, 220, 0);
                            unloadSprite(7 + hints[index][4]);
                            System.gc();
                        } catch (Exception e) {
                        }
                    }

                    if(hints[index][5] != -1 && sprites[hints[index][5]] == null) {
                        try {
                            MathUtil.openPack("/6");
                            loadSpriteSafely(hints[index][5], false);
                            MathUtil.closePack();
                        } catch (Exception e) {
                        }
                    }

                    if(hints[index][5] != -1 && sprites[hints[index][5]] != null) {
                        try {
                            sprites[hints[index][5]].draw(graphics, 0, 6, 310, 0);
                            unloadSprite(hints[index][5]);
                            System.gc();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    drawTextId(hints[index][0], 0, 13, 50, 20);
                    drawTextBytesAlt(wrapText(MathUtil.getText(hints[index][1]), 1, 220), 1, 13, 74, 20);
                } catch (Exception e) {
                }
            } else {
                try {
                    drawTextId(425, 0, 13, 52, 20);
                    drawTextBytesAlt(wrapText(MathUtil.getText(426), 1, 220), 1, 13, 160, 6);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }

        try {
            drawSpriteCentered(174, 288);
        } catch (Exception e) {
        }
    }

    private static void drawFullProgress() {
        drawProgressBar(174, 288, 1, 1);
    }

    private static void drawSpriteCentered(int centerX, int centerY) {
        if(sprites[49] == null) {
            try {
                String openArchive = MathUtil.getOpenArchive();
                boolean wasOpen = MathUtil.isArchiveOpen("/6");
                if(openArchive != null && openArchive != "/6") {
                    MathUtil.closePack();
                }

                if(!wasOpen) {
                    MathUtil.openPack("/6");
                }

                loadSpriteSafely(49, true);
                if(!wasOpen) {
                    MathUtil.closePack();
                }

                if(openArchive != null && openArchive != "/6") {
                    MathUtil.openPack(openArchive);
                }
            } catch (Exception e) {
                System.out.println("Error : e");
            }
        }

        try {
            int width = sprites[49].getFrameWidth(0);
            int height = sprites[49].getFrameHeight(0);
            int left = centerX - width / 2;
            int top = centerY - height / 2;
            graphics.setClip(left, top, width, height);
            sprites[49].draw(graphics, 0, left, top, 0);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void drawProgressBar(int centerX, int centerY, int done, int total) {
        try {
            int width = sprites[49].getFrameWidth(1);
            int height = sprites[49].getFrameHeight(1);
            int left = centerX - width / 2;
            int top = centerY - height / 2;
            graphics.setClip(0, 0, 240, 320);
            sprites[49].draw(graphics, 2, left, top, 0);
            drawTextBytes(concat(loadingLabels[menuIndex], new StringBuffer().append(" ").append(100 * done / total).append("%").toString().getBytes()), 1,
                    left + (width >> 1), top + height - 1, 17);
            graphics.setClip(left, top, width * done / total, height);
            sprites[49].draw(graphics, 1, left, top, 0);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void updateHasSelection() {
        nonDefaultLanguage = menuIndex != 0;
    }

    private static void drawMenuItems(int[] textIds) {
        if(fullRedraw) {
            setCursorPosition(0, 0 + menuCursor[menuDepth] * 19);
            fullRedraw = false;
            menuPhase = 0;
            setClip(0, 0, 240, 320);
            drawMenuBackground(false);
        }

        if(menuPhase == 0) {
            if(transitionValue < 4096) {
                setClip(0, 0, 240, 320);
                drawSoftkeys(true, true);
                ++menuPhase;
            }

            bannerSprites[0].palette = 0;

            for(int row = 0; row < textIds.length; ++row) {
                bannerSprites[0].palette = 0;
                drawTextId(textIds[row], 0, 18, 145 + row * 19, 6);
            }

            menuDirty[menuDepth] = true;
        }

        if(menuPhase == 1) {
            if(menuDirty[menuDepth]) {
                clearMenuRow(cursorY);
                drawTextId(textIds[previousCursor], 0, 18, 145 + previousCursor * 19, 6);
            }

            moveCursor(18, 145 + menuCursor[menuDepth] * 19);
            drawHighlightBar(cursorX, cursorY, true, 0);
            drawTextId(textIds[menuCursor[menuDepth]], 0, 18, 145 + menuCursor[menuDepth] * 19, 6);
        }

        menuDirty[menuDepth] = false;
    }

    static int getDirection()
    {
        if (bonusShown) {
            return countdown2;
        }

        return actorDirs[cellIds[currentStage][currentLevel]] & 0x7F;
    }

    private static void drawMenuBackground(Graphics g)
    {
        try {
            g.drawImage(menuBackground, 0, 0, 0);
        }
        catch (Exception ignored)
        {
        }
        g.setClip(0, 39, 240, 254);
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 6; j++)
                drawRgbClipped(g, cacheTable, 0, 50, i * 50, 39 + j * 50, 50, 50, true);
        g.setClip(0, 0, 240, 320);

        g.setColor(-85727);
        g.drawLine(0, 40, 240, 40);
        fillGradient(g, 0, 49, 240, 15, 
            16750689, 16772961, true);

        g.setColor(-85727);
        g.drawLine(0, 293, 240, 293);
    }

    private static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, boolean horizontal)
    {
        try
        {
            int m = 0;
            int j = x;
            int k = y;

            // channels are kept in 16.16 fixed point
            int n = (fromColor >> 16 & 0xFF) << 16;
            int i1 = (fromColor >> 8 & 0xFF) << 16;
            int i2 = (fromColor & 0xFF) << 16;

            int i3 = (toColor >> 16 & 0xFF) << 16;
            int i4 = (toColor >> 8 & 0xFF) << 16;
            int i5 = (toColor & 0xFF) << 16;

            int i6 = (i3 - n) / 32;
            int i7 = (i4 - i1) / 32;
            int i8 = (i5 - i2) / 32;
            for (int i = 0; i < 32; i++) {
                m = i;

                g.setColor(0xFF000000 | n + i6 * m >> 16 << 16 | i1 + i7 * m >> 16 << 8 | i2 + i8 * m >> 16 << 0);

                if (horizontal) {
                    g.fillRect(j, k, (i + 1) * width / 32 - j, height);
                    j = x + (i + 1) * width / 32;
                }
                else {
                    g.fillRect(j, k, width, (i + 1) * height / 32 - k);
                    k = y + (i + 1) * height / 32;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x - offsetX, y - offsetY, width, height);
    }

    // Moves each object along its segments; an object that reaches a blocked segment turns around.
    private static void moveObjects(int elapsed) {
        for (int index = objectCount - 1; index >= 0; index--) {
            if (objectHeadings[index] == 0) {
                objectOffsets[index] += (5688 * elapsed >> 12) / 40;
                if (objectOffsets[index] <= 1024) {
                    continue;
                }
                objectSegments[index] = nextRow(objectSegments[index]);
                objectOffsets[index] = objectOffsets[index] % 1024;
                if (canEnterSegment(objectSegments[index], objectSides[index])) {
                    continue;
                }
                objectHeadings[index] = 180;
            } else {
                objectOffsets[index] -= (5688 * elapsed >> 12) / 40;
                if (objectOffsets[index] >= 0) {
                    continue;
                }
                objectSegments[index] = previousRow(objectSegments[index]);
                objectOffsets[index] = objectOffsets[index] + 1024;
                if (canEnterSegment(objectSegments[index], objectSides[index])) {
                    continue;
                }
                objectHeadings[index] = 0;
            }
        }
    }

    private static boolean checkObjectHits(int fromSegment, int fromSpeed, int fromOffset, int toSegment, int toSpeed, int toOffset) {
        boolean hit = false;
        for (int index = objectCount - 1; index >= 0; index--) {
            if (!objectHit[index] && (fromSpeed >= minHitSpeed || fromSpeed <= -minHitSpeed || toSpeed >= minHitSpeed || toSpeed <= -minHitSpeed)) {
                int start = fromSegment * 1024 + fromOffset;
                int position = objectSegments[index] * 1024 + objectOffsets[index];
                if (start <= position && position <= toSegment * 1024 + toOffset) {
                    objectHit[index] = true;
                    hit = true;
                }
            }
        }
        return hit;
    }

    // The two low flag bits of a segment block it for one side each.
    private static boolean canEnterSegment(int segment, boolean side) {
        if (segment >= 0 && segment < segmentCounts[player.track]) {
            int flags;
            int blockedForSide = (flags = segmentFlags[segmentOffsets[player.track] + segment] & 3) != 3 && flags != 1 ? 0 : 1;
            int blockedForOtherSide = flags != 3 && flags != 2 ? 0 : 1;
            if (side && blockedForSide != 0) {
                return false;
            }
            if (!side && blockedForOtherSide != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Brings an angle into the range -1280..1280 by steps of 2048.
    static int wrapAngle(int angle) {
        for (; angle > 1280 || angle < -1280; angle = angle > 1280 ? angle - 2048 : angle < -1280 ? angle + 2048 : angle) {}
        return angle;
    }

    private static void drawSpinner(int x, int y) {
        Actor.drawAnimated(sprites[47], 2, x, y, (int) (frameTime & 0x1ffL), 512);
    }

    private static int nextRow(int row) {
        for (int index = 0; index < 9; index++) {
            if (rowIndex[index] == row) {
                return rowIndex[index + 1];
            }
        }
        return row;
    }

    private static int previousRow(int row) {
        for (int index = 9; index > 0; index--) {
            if (rowIndex[index] == row) {
                return rowIndex[index - 1];
            }
        }
        return row;
    }
}
