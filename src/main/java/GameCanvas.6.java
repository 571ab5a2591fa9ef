import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] IDS_30_TO_34 = {30, 31, 32, 33, 34};
    static final int[] IDS_31_TO_34 = {31, 32, 33, 34};
    static final int[] LIMITS;
    static final int[] OFFSETS;
    static final int[] FACTORS;
    static final int[][] AREA_DATA;
    static final int[][] LAYOUT_SETTINGS;
    static Graphics graphics;
    static Actor musicPlayer;
    static int screenMode;
    static boolean suspended;
    static int frameStep;
    static Image bufferImage;
    static int slot;
    static int stage;
    static int level;
    static int subLevel;
    static int score;
    static int highScore;
    static int lives;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int miniMapFrame;
    static int frameCounter;
    static byte[][] layerData;
    static Image[][] layerImages;
    static int[][] layerOffsets;
    static byte[][] collisionMaps;
    static byte[][] heightMaps;
    static byte[][] objectMaps;
    static int[][] objectPositions;
    static Sprite mainSprite;
    static Sprite uiSprite;
    static Sprite fontSprite;
    static boolean frozen;
    static int timer;
    static int tick;
    static int[] tempBuffer;
    static Image backgroundImage;
    static Image overlayImage;
    static Image[][] tileImages;
    static short[] pathData;
    static int entityCount;
    static int[] columnHeights;
    static byte[] segmentCounts;
    static byte[] segmentStarts;
    static byte[] segmentEnds;
    static byte[] segmentTypes;
    static int nodeCount;
    static int[] cameraRadius;
    static int trackIndex;
    static int[] routeStart;
    static int[][] routeTable;
    static int[] routeEnd;
    static int[] routeLength;
    static int[] routeFlags;
    static int[] routeCost;
    static int[] routeTime;
    static int[] routeBonus;
    static int[] routePenalty;
    static int[] checkpointX;
    static int[] checkpointY;
    static int[] checkpointType;
    static int[] checkpointState;
    static int[][] cellIds;
    static int[] layoutFlags;
    static int[][] enemyPaths;
    static int[] enemyTypes;
    static int[][] enemyRoutes;
    static int[] enemySpeeds;
    static int[] enemyDelays;
    static int[] enemyStarts;
    static int[] enemyEnds;
    static int[] enemyStates;
    static int[] itemTypes;
    static int[][] itemPositions;
    static int[] itemValues;
    static int[] itemStates;
    static int[] itemTimers;
    static int[] goalSegments;
    static int[] goalTypes;
    static int[] actorStates;
    static int[] goalTimes;
    static int[] bonusTypes;
    static int[] bonusValues;
    static int[] bonusTimes;
    static int[] bonusStates;
    static int[] trapTypes;
    static int[] trapSegments;
    static int[] trapTimes;
    static int[] actorFlagCounts;
    static int[][] trapPositions;
    static int[] switchTypes;
    static int[] switchTargets;
    static int[][] switchLinks;
    static int[] gateTypes;
    static int[] gateSegments;
    static int[] gateStates;
    static int[] gateTimers;
    static int[] doorTypes;
    static int[] doorSegments;
    static int[] doorStates;
    static int[] doorKeys;
    static int[] doorTimers;
    static int[] platformTypes;
    static int[] platformSegments;
    static int[] platformSpeeds;
    static int[] platformStates;
    static boolean[] platformActive;
    static int[] platformTimers;
    static int[] hazardTypes;
    static int[] hazardSegments;
    static byte[] hazardStates;
    static byte[] hazardTimers;
    static int[] scoreTable;
    static int cpValue;
    static int cqValue;
    static int gameState;
    static int stageIndex;
    static int[] route;
    static Image logoImage;
    static Image targetImage;
    static int mapWidth;
    static int mapHeight;
    static int[] imagePixels;
    static short[] columnXOffsets;
    static short[] columnYOffsets;
    static short[][] cellValues;
    static short[][] cellRows;
    static byte[] cellCounts;
    static byte[] segmentDirections;
    static int lastColumn;
    static byte[] columnLefts;
    static byte[] columnRights;
    static byte[] nodeFlags;
    static short[][] neighbourTable;
    static short[][] nodeLinkSegments;
    static int[] cellX;
    static int[] cellY;
    static int[][] cellLinks;
    static int[][] cellCosts;
    static int[][] cellParents;
    static int[][] cellDistances;
    static short[][] nodePathsX;
    static short[][] nodePathsY;
    static int[] pathNodes;
    static int[] pathCosts;
    static int[] pathParents;
    static byte[] pathFlags;
    static short[] pathIndices;
    static short[][] pathTable;
    static byte[][] pathMasks;
    static int[] actorTypeIds;
    static int[] actorSpeeds;
    static int[] actorRanges;
    static int[] actorDelays;
    static int[] actorPowers;
    static int[] actorHealth;
    static int[] actorScores;
    static int[] actorSizes;
    static int[] actorColors;
    static int[] actorFrames;
    static int[] actorSounds;
    static short[] waveSizes;
    static Actor[][] waves;
    static short[] reserveSizes;
    static Actor[][] reserves;
    static int[] spawnSegments;
    static int[] spawnOffsets;
    static int[] spawnTimes;
    static int[] spawnTypes;
    static short[] markerX;
    static short[] markerY;
    static Actor player;
    static Actor[] enemies;
    static Actor[] enemies2;
    static Actor boss;
    static Actor[] enemies3;
    static Actor[] effects;
    static int[][] defaultSettings;
    static int[][] recordTimes;
    static int[][] recordScores;
    static byte[][] recordNames;
    static byte[][] rankNames;
    static int[][] rankTimes;
    static int[][] rankScores;
    static int[][] rankLevels;
    static boolean recordsLoaded;
    static int currentTrack;
    static int shakeDuration;
    static int shakeRemaining;
    static int shakeX;
    static int shakeY;
    static int shakeSign;
    static int shakeStrength;
    static int offsetX;
    static int offsetY;

    private static void unloadStage() throws Exception {
        tempBuffer = null;
        MathUtil.stopSound();
        MathUtil.freeEntry(currentTrack);
        MathUtil.freeEntry(12);
        routeStart = null;
        routeTable = null;
        routeEnd = null;
        routeLength = null;
        routeFlags = null;
        routeCost = null;
        routeTime = null;
        routeBonus = null;
        routePenalty = null;
        checkpointX = null;
        checkpointY = null;
        checkpointType = null;
        checkpointState = null;
        cellIds = null;
        layoutFlags = null;
        enemyPaths = null;
        enemyTypes = null;
        enemyRoutes = null;
        enemySpeeds = null;
        enemyDelays = null;
        enemyStarts = null;
        enemyEnds = null;
        enemyStates = null;
        itemPositions = null;
        itemTypes = null;
        itemValues = null;
        itemStates = null;
        itemTimers = null;
        goalSegments = null;
        goalTimes = null;
        actorStates = null;
        goalTypes = null;
        bonusTypes = null;
        bonusValues = null;
        bonusTimes = null;
        bonusStates = null;
        trapTypes = null;
        trapSegments = null;
        trapTimes = null;
        actorFlagCounts = null;
        trapPositions = null;
        switchTypes = null;
        switchTargets = null;
        switchLinks = null;
        gateTypes = null;
        gateSegments = null;
        gateStates = null;
        gateTimers = null;
        doorTypes = null;
        doorSegments = null;
        doorStates = null;
        doorKeys = null;
        platformTimers = null;
        platformSegments = null;
        platformSpeeds = null;
        platformStates = null;
        platformActive = null;
        doorTimers = null;
        platformTypes = null;
        hazardTypes = null;
        hazardSegments = null;
        hazardStates = null;
        hazardTimers = null;
        scoreTable = null;
        actorTypeIds = null;
        actorSpeeds = null;
        actorRanges = null;
        actorDelays = null;
        actorPowers = null;
        actorHealth = null;
        actorScores = null;
        actorSizes = null;
        actorColors = null;
        actorFrames = null;
        actorSounds = null;
        waveSizes = null;
        reserveSizes = null;
        if (waves != null) {
            for (int i = 0; i < waves.length; i++) {
                waves[i] = null;
            }
            waves = null;
        }
        if (reserves != null) {
            for (int i = 0; i < reserves.length; i++) {
                reserves[i] = null;
            }
            reserves = null;
        }
        spawnSegments = null;
        spawnOffsets = null;
        spawnTimes = null;
        backgroundImage = null;
        overlayImage = null;
        segmentStarts = null;
        segmentEnds = null;
        segmentTypes = null;
        spawnTypes = null;
        markerX = null;
        markerY = null;
        pathCosts = null;
        pathParents = null;
        pathData = null;
        if (nodePathsX != null) {
            for (int i = 0; i < nodePathsX.length; i++) {
                nodePathsX[i] = null;
            }
            nodePathsX = null;
        }
        if (nodePathsY != null) {
            for (int i = 0; i < nodePathsY.length; i++) {
                nodePathsY[i] = null;
            }
            nodePathsY = null;
        }
        pathNodes = null;
        pathFlags = null;
        pathIndices = null;
        pathTable = null;
        pathMasks = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    for (int j = 0; j < tileImages[i].length; j++) {
                        tileImages[i][j] = null;
                    }
                }
                tileImages[i] = null;
            }
            tileImages = null;
        }
        nodeFlags = null;
        nodeLinkSegments = null;
        neighbourTable = null;
        Actor.hudSprite = null;
        Actor.markerSprite = null;
        Actor.shadowSprite = null;
        Actor.effectSprite = null;
        Actor.itemSprite = null;
        Actor.arrowSprite = null;
        Actor.cursorSprite = null;
        Actor.iconSprite = null;
        mainSprite = null;
        uiSprite = null;
        fontSprite = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (enemies3 != null) {
            for (int i = 0; i < 2; i++) {
                if (enemies3[i] != null) {
                    enemies3[i].release();
                    enemies3[i] = null;
                }
            }
        }
        enemies3 = null;
        if (boss != null) {
            boss.release();
            boss = null;
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].release();
                    enemies[i] = null;
                }
            }
            enemies = null;
        }
        if (enemies2 != null) {
            for (int i = 0; i < 3; i++) {
                if (enemies2[i] != null) {
                    enemies2[i].release();
                    enemies2[i] = null;
                }
            }
            enemies2 = null;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].release();
                    effects[i] = null;
                }
            }
            effects = null;
        }
        if (Actor.frameTable != null) {
            for (int i = 0; i < Actor.frameTable.length; i++) {
                Actor.frameTable[i] = null;
            }
            Actor.frameTable = null;
        }
        if (layerData != null) {
            for (int i = 0; i < layerData.length; i++) {
                layerData[i] = null;
            }
            layerData = null;
        }
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i++) {
                layerImages[i] = null;
            }
            layerImages = null;
        }
        if (layerOffsets != null) {
            for (int i = 0; i < layerOffsets.length; i++) {
                layerOffsets[i] = null;
            }
            layerOffsets = null;
        }
        if (collisionMaps != null) {
            for (int i = 0; i < collisionMaps.length; i++) {
                collisionMaps[i] = null;
            }
            collisionMaps = null;
        }
        if (objectPositions != null) {
            for (int i = 0; i < objectPositions.length; i++) {
                objectPositions[i] = null;
            }
            objectPositions = null;
        }
        if (objectMaps != null) {
            for (int i = 0; i < objectMaps.length; i++) {
                objectMaps[i] = null;
            }
            objectMaps = null;
        }
        if (heightMaps != null) {
            for (int i = 0; i < heightMaps.length; i++) {
                heightMaps[i] = null;
            }
            heightMaps = null;
        }
        MathUtil.releaseAll();
        // every image slot except 48 is released
        for (int i = 0; i < 51; i++) {
            if (i != 48) {
                unloadSprite(i);
            }
        }
        cellX = null;
        cellY = null;
        cellLinks = null;
        cellCosts = null;
        cellParents = null;
        cellDistances = null;
        Actor.shapeData = null;
        recordTimes = null;
        recordScores = null;
        recordNames = null;
        rankTimes = null;
        rankScores = null;
        rankLevels = null;
        rankNames = null;
        recordsLoaded = false;
        logoImage = null;
        targetImage = null;
        Actor.sharedImage = null;
        clearCaches();
        System.gc();
    }

    private static void initDefaultSettings() {
        defaultSettings = new int[3][7];
        defaultSettings[0][0] = 0;
        defaultSettings[0][1] = 0;
        defaultSettings[0][2] = 2;
        defaultSettings[0][3] = 4;
        defaultSettings[0][4] = 20;
        defaultSettings[0][5] = 99;
        defaultSettings[0][6] = 59;
        defaultSettings[2][0] = 0;
        defaultSettings[2][1] = 0;
        defaultSettings[2][2] = 8;
        defaultSettings[2][3] = 3;
        defaultSettings[2][4] = 0;
        defaultSettings[2][5] = 0;
        defaultSettings[2][6] = 0;
    }

    private static void restartMusic() {
        if (!soundEnabled) {
            return;
        }
        try {
            if (screenMode == 85) {
                MathUtil.replaySound(currentTrack, 0);
                return;
            }
            MathUtil.replaySound(currentTrack, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // a running shake is only replaced by one at least as strong
    static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
        if (vibrationEnabled && (shakeRemaining <= 0 || shakeStrength <= strength)) {
            shakeDuration = duration;
            shakeX = amplitudeX;
            shakeY = amplitudeY;
            shakeStrength = strength;
            shakeSign = 1;
            shakeRemaining = duration;
            vibrate(duration);
        }
    }

    private static void stopShake() {
        shakeRemaining = 0;
        setTranslation(0, 0);
    }

    private static void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x - offsetX, y - offsetY, width, height);
    }

}
