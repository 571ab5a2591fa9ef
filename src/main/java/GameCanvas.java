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
    static long startTime;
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
    static Sprite[] overlaySprites;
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
    static final byte[] SLOT_DATA;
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
        startTime = 0L;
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
        SLOT_DATA = new byte[30];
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
        Input.lastKey = Input.translateKey(n2);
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

    private static void initGame() throws Exception {
        MapData.grid = null;
        levelLoaded = false;
        clearResources();
        overlayCount = 0;
        overlayVisible = false;
        sprites = new Sprite[51];
        overlaySprites = new Sprite[3];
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

    private static void queueEvent(int first, int second, int third, int value) {
        queueEvents(first, second, third, new int[]{value});
    }
}
