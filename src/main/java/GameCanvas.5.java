import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] hudSpriteIds = {31, 32, 33, 34};
    static final int[] levelOffsets;
    static final int[] levelSizes;
    static final int[][] stageLayouts;
    static final int[][] colorTable;
    static long lastFrameTime;
    static byte[] saveData;
    static Player musicPlayer;
    static int screenMode;
    static int subMode;
    static boolean isPaused;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean keysLocked;
    static boolean isRunning;
    static Image offscreenImage;
    static Image overlayImage;
    static boolean bonusShown;
    static boolean needsRedraw2;
    static int stage;
    static int cursorX3;
    static int countdown2;
    static boolean compact;
    static int cursorIndex;
    static SpriteSheet[] sprites;
    static Image loadingImage;
    static Image loadingImageAlt;
    static int bonusPoints;
    static byte[][] actorData;
    static int[][] tileFlags;
    static byte[] frameStarts;
    static byte[] frameCounts;
    static byte[][] chunkData;
    static byte[][] animData;
    static byte[][] levelData;
    static byte directionIndex;
    static int[][] heightMap;
    static boolean[] tileVisible;
    static SpriteSheet activeItem;
    static SpriteSheet helpSprite;
    static SpriteSheet bottomLayer;
    static int actionFrame;
    static int actionIndex;
    static int scrollX;
    static int scrollY;
    static int[] headerValues;
    static int[] decodeBuffer;
    static Image[] frameImages;
    static Image hudImage1;
    static Image buttonImage;
    static Image iconImage;
    static Image iconImageAlt;
    static Image[][] levelImages;
    static byte bodyFlag;
    static short[] mapData;
    static int nextState;
    static int groupCount;
    static int[] groupIds;
    static int[][] groupItems;
    static int[] groupSizes;
    static int[] colLinks;
    static int[] levelProgress;
    static int[] colGaps;
    static int[] rowSpans;
    static int[] colSpans;
    static int[] rowOffsets2;
    static int[] colOffsets;
    static int[] rowWeights;
    static int[] colWeights;
    static int[] rowCounts;
    static int[][] cellIds;
    static int[] levelEnemy;
    static int[][] enemyLayout;
    static int[] animFrameCount;
    static int[][] animFrames;
    static int[] openList;
    static int[] closedList;
    static int[] nodeScores;
    static int[] nodeHeights;
    static int actorCount;
    static int[] actorTypes;
    static int[] actorStepCounts;
    static int[][] actorPaths;
    static int[] actorX;
    static int[] actorY;
    static int[] actorDirs;
    static int[] actorDir;
    static int[] actorKinds;
    static int[] actorTimers;
    static int[] actorStates;
    static int[] actorGroups;
    static int[] actorSpeeds;
    static int[] actorFrames;
    static int[] actorLayers;
    static int[] actorHeights;
    static int[] actorWidths;
    static int[] actorBounds;
    static int[] actorAnchors;
    static int[] actorFrameCounts;
    static int[] actorFlagCounts;
    static int[][] actorFlags;
    static int[][] actorAnimSeq;
    static int[][] actorAnimTimes;
    static byte[] actorPriorities;
    static byte[] activeCount;
    static byte[][] actorTileA;
    static byte[][] actorTileB;
    static int[][] actorTileC;
    static byte[][] actorTileD;
    static byte[][] actorTileE;
    static byte[][] actorTileF;
    static boolean[][] actorTileFlags;
    static int[][] actorTileG;
    static int[][] actorTileH;
    static byte[][] actorTileI;
    static boolean[] actorVisible;
    static int[] actorTargets;
    static int[] actorPathLens;
    static int[][] actorRoutes;
    static int[] actorRepeats;
    static int effectCount;
    static int[] effectTypes;
    static int[] effectX3;
    static int[] effectY3;
    static int[] effectTimers;
    static int[] effectFrames;
    static int[] effectSpeeds;
    static int[] effectLifetimes;
    static int[] effectColors;
    static int[] effectAlphas;
    static int[] effectScales;
    static int[] effectFlagsA;
    static int[] effectFlagsB;
    static int[] effectFlagsC;
    static boolean[] effectLooping;
    static int[] dropTimes;
    static int[] dropKinds;
    static int[] dropCounts;
    static int spawnCount;
    static int[] spawnIds;
    static int[] spawnLengthsA;
    static int[] spawnCountsA;
    static int[] spawnTimesA;
    static int[] spawnDelays;
    static int[] spawnRates;
    static int[] extraCount;
    static int[][] fillSide;
    static int[][] spawnCountsB;
    static int[][] spawnTimesB;
    static int[][] spawnWeights;
    static int[][] frameIndex;
    static int[][] extraSprite;
    static byte trackCount;
    static byte[] soundData;
    static byte[] musicData;
    static int[] costs;
    static int soundCount;
    static int[] shotPower;
    static int[] shotRange;
    static int[] shotSpeed;
    static int[] shotDamageA;
    static int[] shotDamageB;
    static int[] shotAngleA;
    static int[] shotAngleB;
    static int[] shotSpread;
    static int[] shotOffsetA;
    static int[] shotOffsetB;
    static int[] shotOffsetC;
    static int[] shotFlagsA;
    static int[] shotFlagsB;
    static int[] shotFlagsC;
    static boolean hasTarget;
    static int currentStage;
    static int currentLevel;
    static int gameState;
    static int stageIndex;
    static int baseY2;
    static int[] cameraOffsets;
    static int[] menuStateA;
    static int[] menuStateB;
    static int[] menuStateC;
    static int[] menuStateD;
    static int[] menuStateE;
    static int[] menuStateF;
    static int[] menuStateG;
    static int[] menuStateH;
    static int[] menuStateI;
    static int[] menuStateJ;
    static short[] frontSpriteCounts;
    static Actor[][] entityGrid;
    static short[] backSpriteCounts;
    static Actor[][] backSprites;
    static int[] menuSpanA;
    static int[] menuSpanB;

    // Runs one step of the staged loading sequence selected by actionFrame; returns true once loading has finished.
    private static boolean loadStageImages() throws Exception {
        System.gc();
        switch (actionFrame) {
            case 2:
                loadLevel(colorTable[stage][0]);
                break;
            case 53:
                tileFlags = new int[22 + baseY2 + bonusPoints][];
                frameStarts = new byte[9];
                frameCounts = new byte[9];
                chunkData = new byte[22 + baseY2 + bonusPoints][];
                heightMap = new int[22 + baseY2 + bonusPoints][];
                animData = new byte[22 + baseY2 + bonusPoints][];
                tileVisible = new boolean[22 + baseY2 + bonusPoints];
                levelData = new byte[51][];
                directionIndex = 0;
                actorData = new byte[22 + baseY2 + bonusPoints][];
                break;
            case 4:
                if (!compact && needsRedraw2) {
                    saveGame(true);
                }
                needsRedraw2 = false;
                break;
            case 52:
                addFrameCount(sprites[31], 3);
                addFrameCount(sprites[31], 4);
                addFrameCount(sprites[31], 5);
                break;
            case 56:
                fillRowSegment(5, 22, 0, 0);
                fillRowSegment(6, 22, 1, 0);
                fillRowSegment(7, 22, 2, 0);
                fillRowSegment(8, 22, 3, 0);
                fillRowSegment(9, 22, 4, 0);
                fillRowSegment(14, 15, 7, 0);
                break;
            case 58:
                loadAnimation(0, 15, 23, 0);
                loadAnimation(1, 15, 24, 0);
                loadAnimation(2, 15, 25, 0);
                loadAnimation(3, 15, 26, 0);
                loadAnimation(4, 15, 27, 0);
                loadAnimation(5, 15, 29, 0);
                break;
            case 50:
                activeItem = sprites[36];
                helpSprite = sprites[43];
                Actor.sprite37 = sprites[37];
                Actor.sprite38 = sprites[38];
                if (gameState != 9 && gameState != 10) {
                    Actor.activeSprite = sprites[activeEntityIndex];
                }
                Actor.sprite28 = sprites[28];
                bottomLayer = sprites[42];
                Actor.sprite15 = sprites[15];
                Actor.sprite17 = sprites[17];
                Actor.sprite16 = sprites[16];
                break;
            case 55: {
                int[] frameOrder = {0, 1, 2, 3};
                drawSpriteFrame(0, 14, 0, frameOrder);
                drawSpriteFrame(1, 14, 1, frameOrder);
                drawSpriteFrame(2, 14, 2, frameOrder);
                drawSpriteFrame(3, 14, 3, frameOrder);
                drawSpriteFrame(4, 14, 4, frameOrder);
                break;
            }
            case 57: {
                int[] frameOrder;
                if (stage > 0) {
                    frameOrder = new int[3];
                    frameOrder[0] = 0;
                    frameOrder[1] = 1;
                    frameOrder[2] = 2;
                } else {
                    frameOrder = new int[1];
                    frameOrder[0] = 0;
                }
                drawSpriteFrame(15, stageSpriteIndex, 0, frameOrder);
                drawSpriteFrame(16, stageSpriteIndex, 1, frameOrder);
                drawSpriteFrame(17, stageSpriteIndex, 2, frameOrder);
                drawSpriteFrame(18, stageSpriteIndex, 3, frameOrder);
                drawSpriteFrame(19, stageSpriteIndex, 4, frameOrder);
                drawSpriteFrame(20, stageSpriteIndex, 5, frameOrder);
                break;
            }
            case 60:
                unloadSprite(14);
                unloadSprite(31);
                unloadSprite(44);
                System.gc();
                break;
            case 74:
                frameImages = new Image[1];
                frameImages[actionIndex] = MathUtil.loadImage(headerValues[2 + actionIndex]);
                actionIndex = 0;
                break;
            case 73:
                MathUtil.openResource("/5");
                hudImage1 = MathUtil.loadImage(headerValues[0]);
                buttonImage = MathUtil.loadImage(headerValues[1]);
                if (headerValues[1] == 7) {
                    iconImage = MathUtil.loadImage(8);
                    iconImageAlt = MathUtil.loadImage(9);
                }
                levelImages = new Image[1][98];
                actionIndex = 0;
                break;
            case 75:
            case 76:
                loadingImage = MathUtil.loadImage(17);
                loadingImageAlt = MathUtil.loadImage(19);
                break;
            case 78:
                loadingImage = MathUtil.loadImage(18);
                sprites[19].setImage(loadingImage);
                loadingImage = null;
                System.gc();
                sprites[20].setImage(loadingImageAlt);
                loadingImageAlt = null;
                System.gc();
                MathUtil.closeResource();
                break;
            case 77:
                sprites[18].setImage(loadingImage);
                loadingImage = null;
                System.gc();
                break;
            case 81:
                fillRowSegment(10, 18, 0, 0);
                fadePalette(10, 0, -40, 1);
                fadePalette(10, 1, -50, 2);
                unloadSprite(18);
                fillRowSegment(11, 19, 0, 0);
                fadePalette(11, 0, -40, 1);
                fadePalette(11, 1, -50, 2);
                unloadSprite(19);
                break;
            case 59:
                loadAnimation(6, 31, 3, 0);
                loadAnimation(7, 31, 4, 0);
                loadAnimation(8, 31, 5, 0);
                fillRowSegment(12, 44, 0, 0);
                fillRowSegment(13, 44, 2, 0);
                break;
            case 79:
                decodeBuffer = new int[1914];
                rebuildLevelImage(0);
                headerValues = null;
                decodeBuffer = null;
                break;
            case 80:
                mapData = new short[98];
                for (int i = 0; i < 98; i++) {
                    if (levelImages[0][i] == null) continue;
                    mapData[i] = (short)(levelImages[0][i].getWidth() / bodyFlag);
                }
                System.gc();
                break;
            case 61:
                bonusPoints = 0;
                // every pixel that is not fully transparent becomes a translucent dark one
                for (int i = 0; i < sprites[16].palettes[0].length; ++i) {
                    if ((sprites[16].palettes[0][i] & ~0xFFFFFF) == 0) continue;
                    sprites[16].palettes[0][i] = 0x66000000;
                }
                if (gameState != 9 && gameState != 10) {
                    sprites[activeEntityIndex].configure(0, 0, -1, -1);
                    sprites[activeEntityIndex].build();
                }
                break;
            case 66:
                sprites[15].configure(0, 0, -1, -1);
                sprites[15].build();
                sprites[17].configure(0, 0, -1, -1);
                sprites[17].build();
                break;
            case 69:
                sprites[38].configure(0, 0, -1, -1);
                sprites[38].build();
                Actor.sprite32 = sprites[32];
                break;
            case 64:
                sprites[32].configure(0, 0, -1, -1);
                sprites[32].build();
                break;
            case 65:
                sprites[42].configure(0, 0, -1, -1);
                sprites[42].build();
                break;
            case 70:
                sprites[36].configure(0, 0, -1, -1);
                sprites[36].build();
                sprites[43].configure(0, 0, -1, -1);
                sprites[43].build();
                break;
            case 68:
                sprites[37].configure(0, 0, -1, -1);
                sprites[37].build();
                break;
            case 67:
                sprites[16].configure(0, 0, -1, -1);
                sprites[16].build();
                break;
            case 72:
                flagArray11b = null;
                initEffectTable();
                break;
            case 51:
                addFrameCount(sprites[15], 23);
                addFrameCount(sprites[15], 24);
                addFrameCount(sprites[15], 25);
                addFrameCount(sprites[15], 26);
                addFrameCount(sprites[15], 27);
                addFrameCount(sprites[15], 29);
                break;
            case 71:
                releaseLinks(true);
                break;
            case 11:
                markTileDone(activeEntityIndex);
                markTileDone(28);
                stageSpriteIndex = stage > 0 ? 30 : 29;
                markTileDone(stageSpriteIndex);
                markTileDone(32);
                markTileDone(31);
                markTileDone(42);
                markTileDone(14);
                markTileDone(22);
                markTileDone(44);
                markTileDone(2);
                actionIndex = 0;
                MathUtil.openResource("/6");
                break;
            case 82:
                if (bonusShown) {
                    gameState = cursorX3;
                    nextState = 61;
                    break;
                }
                if (hasTarget) {
                    nextState = currentLevel == 0 && openList[currentStage] < 255 && !compact ? 66 : 61;
                }
                break;
            case 7: {
                Actor instrument;
                player = new Actor(0);
                int instrumentId = bonusShown ? countdown2 : (gameState = actorKinds[cellIds[currentStage][currentLevel]]) == 9 || gameState == 10 ? 5 : actorDirs[stageIndex];
                activeEntityIndex = loadInstrument(instrumentId, instrument = player);
                enemies3 = new Actor[2];
                for (int i = 0; i < 2; ++i) {
                    enemies3[i] = new Actor(6);
                    enemies3[i].stats = new short[31];
                    enemies3[i].stats[7] = 250;
                    enemies3[i].stats[11] = 200;
                }
                int enemyCount = screenMode == 85 ? 2 : 4;
                enemies = new Actor[4];
                for (int i = 0; i < enemyCount; ++i) {
                    enemies[i] = new Actor(2);
                    enemies[i].stats = new short[31];
                    enemies[i].stats[7] = 120;
                    enemies[i].stats[11] = 200;
                }
                enemies2 = new Actor[3];
                for (int i = 0; i < 3; ++i) {
                    enemies2[i] = new Actor(1);
                    enemies2[i].copyFrom(instrument);
                    enemies2[i].stats[7] = 120;
                    enemies2[i].stats[11] = 200;
                }
                boss = new Actor(3);
                loadInstrument(6, boss);
                boss.stats[11] = (short)(boss.stats[11] / 2);
                System.gc();
                break;
            }
            case 1:
                flagArray11b = new boolean[51];
                cameraOffsets = new int[12];
                menuStateA = new int[13];
                menuStateB = new int[13];
                menuStateC = new int[13];
                menuStateD = new int[12];
                menuStateE = new int[12];
                menuStateF = new int[12];
                menuStateG = new int[13];
                menuStateH = new int[12];
                menuStateI = new int[13];
                menuStateJ = new int[13];
                frontSpriteCounts = new short[12];
                entityGrid = new Actor[12][10];
                backSpriteCounts = new short[12];
                backSprites = new Actor[12][10];
                menuSpanA = new int[13];
                menuSpanB = new int[13];
                shapeSizes = new int[13];
                break;
            case 9:
                markTileDone(15);
                markTileDone(17);
                markTileDone(16);
                markTileDone(18);
                markTileDone(19);
                markTileDone(20);
                break;
            case 62:
                MathUtil.openResource("/6");
                loadSpriteSlot(7, false);
                MathUtil.closeResource();
                System.gc();
                break;
            case 6: {
                int pack;
                MathUtil.openResource("/1");
                if (bonusShown) {
                    prepareBonusStage();
                    pack = 5;
                } else {
                    pack = stage == 0 ? 1 : (stage == 1 ? 2 : (stage == 2 ? 3 : 4));
                }
                MathUtil.selectEntry(pack);
                groupCount = MathUtil.readByte();
                groupIds = new int[groupCount];
                groupSizes = new int[groupCount];
                groupItems = new int[groupCount][];
                colLinks = new int[groupCount];
                levelProgress = new int[groupCount];
                colGaps = new int[groupCount];
                rowSpans = new int[groupCount];
                colSpans = new int[groupCount];
                rowOffsets2 = new int[groupCount];
                colOffsets = new int[groupCount];
                rowWeights = new int[groupCount];
                colWeights = new int[groupCount];
                rowCounts = new int[groupCount];
                cellIds = new int[groupCount][];
                levelEnemy = new int[groupCount];
                enemyLayout = new int[groupCount][];
                animFrameCount = new int[groupCount];
                animFrames = new int[groupCount][];
                openList = new int[groupCount];
                closedList = new int[groupCount];
                nodeScores = new int[groupCount];
                nodeHeights = new int[groupCount];
                for (int i = 0; i < groupCount; ++i) {
                    groupIds[i] = MathUtil.readShort();
                    groupSizes[i] = MathUtil.readByte();
                    groupItems[i] = new int[groupSizes[i]];
                    for (int j = 0; j < groupSizes[i]; ++j) {
                        groupItems[i][j] = MathUtil.readShort();
                    }
                    colLinks[i] = MathUtil.readByte();
                    levelProgress[i] = MathUtil.readShort();
                    colGaps[i] = MathUtil.readByte();
                    rowSpans[i] = MathUtil.readByte();
                    colSpans[i] = MathUtil.readByte();
                    rowOffsets2[i] = MathUtil.readByte();
                    colWeights[i] = MathUtil.readByte();
                    colOffsets[i] = MathUtil.readByte();
                    rowWeights[i] = MathUtil.readByte();
                    rowCounts[i] = MathUtil.readByte();
                    cellIds[i] = new int[rowCounts[i]];
                    for (int j = 0; j < rowCounts[i]; ++j) {
                        cellIds[i][j] = MathUtil.readByte();
                    }
                    levelEnemy[i] = MathUtil.readByte();
                    enemyLayout[i] = new int[levelEnemy[i]];
                    for (int j = 0; j < levelEnemy[i]; ++j) {
                        enemyLayout[i][j] = MathUtil.readByte();
                    }
                    animFrameCount[i] = MathUtil.readByte();
                    animFrames[i] = new int[animFrameCount[i]];
                    for (int j = 0; j < animFrameCount[i]; ++j) {
                        animFrames[i][j] = MathUtil.readByte();
                    }
                    openList[i] = MathUtil.readByte();
                    closedList[i] = MathUtil.readByte();
                    nodeScores[i] = MathUtil.readByte();
                    nodeHeights[i] = MathUtil.readByte();
                }
                if (!bonusShown) {
                    stageIndex = cellIds[currentStage][currentLevel];
                }
                actorCount = MathUtil.readByte();
                actorTypes = new int[actorCount];
                actorStepCounts = new int[actorCount];
                actorPaths = new int[actorCount][];
                actorX = new int[actorCount];
                actorY = new int[actorCount];
                actorDir = new int[actorCount];
                actorKinds = new int[actorCount];
                actorStates = new int[actorCount];
                actorTimers = new int[actorCount];
                actorGroups = new int[actorCount];
                actorSpeeds = new int[actorCount];
                actorFrames = new int[actorCount];
                actorLayers = new int[actorCount];
                actorHeights = new int[actorCount];
                actorWidths = new int[actorCount];
                actorBounds = new int[actorCount];
                actorAnchors = new int[actorCount];
                actorFlagCounts = new int[actorCount];
                actorFlags = new int[actorCount][];
                GameCanvas.actorVisible = new boolean[actorCount];
                actorTargets = new int[actorCount];
                actorPathLens = new int[actorCount];
                actorRoutes = new int[actorCount][];
                actorCounters = new int[actorCount];
                actorModes = new int[actorCount];
                actorFrameCounts = new int[actorCount];
                actorAnimSeq = new int[actorCount][];
                actorAnimTimes = new int[actorCount][];
                actorPriorities = new byte[actorCount];
                activeCount = new byte[actorCount];
                actorTileA = new byte[actorCount][];
                actorTileB = new byte[actorCount][];
                actorTileC = new int[actorCount][];
                actorTileD = new byte[actorCount][];
                actorTileE = new byte[actorCount][];
                actorTileF = new byte[actorCount][];
                actorTileFlags = new boolean[actorCount][];
                actorTileG = new int[actorCount][];
                actorTileH = new int[actorCount][];
                actorTileI = new byte[actorCount][];
                actorDirs = new int[actorCount];
                actorRepeats = new int[actorCount];
                for (int i = 0; i < actorCount; ++i) {
                    actorTypes[i] = MathUtil.readShort();
                    actorStepCounts[i] = MathUtil.readByte();
                    actorPaths[i] = new int[actorStepCounts[i]];
                    for (int j = 0; j < actorStepCounts[i]; ++j) {
                        actorPaths[i][j] = MathUtil.readShort();
                    }
                    actorX[i] = MathUtil.readShort();
                    actorY[i] = MathUtil.readShort();
                    actorDirs[i] = MathUtil.readByte();
                    actorDir[i] = MathUtil.readShort();
                    actorKinds[i] = MathUtil.readByte();
                    actorStates[i] = MathUtil.readShort();
                    actorModes[i] = MathUtil.readShort();
                    actorFrameCounts[i] = MathUtil.readByte();
                    actorAnimSeq[i] = new int[actorFrameCounts[i] + 1];
                    for (int j = 0; j < actorFrameCounts[i]; ++j) {
                        actorAnimSeq[i][j] = MathUtil.readByte();
                    }
                    actorFrameCounts[i] = MathUtil.readByte();
                    actorAnimTimes[i] = new int[actorFrameCounts[i] + 1];
                    for (int j = 0; j < actorFrameCounts[i]; ++j) {
                        actorAnimTimes[i][j] = MathUtil.readByte();
                    }
                    actorGroups[i] = MathUtil.readByte();
                    actorPriorities[i] = (byte)MathUtil.readByte();
                    activeCount[i] = (byte)MathUtil.readByte();
                    actorTileA[i] = new byte[activeCount[i] + 1];
                    actorTileB[i] = new byte[activeCount[i] + 1];
                    actorTileC[i] = new int[activeCount[i] + 1];
                    actorTileD[i] = new byte[activeCount[i] + 1];
                    actorTileE[i] = new byte[activeCount[i] + 1];
                    actorTileF[i] = new byte[activeCount[i] + 1];
                    actorTileFlags[i] = new boolean[activeCount[i] + 1];
                    actorTileG[i] = new int[activeCount[i] + 1];
                    actorTileH[i] = new int[activeCount[i] + 1];
                    actorTileI[i] = new byte[activeCount[i] + 1];
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileA[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileB[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileC[i][j] = MathUtil.readShort();
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileD[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileE[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileF[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileFlags[i][j] = MathUtil.readByte() == 1;
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileG[i][j] = MathUtil.readShort();
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileH[i][j] = MathUtil.readShort();
                    }
                    for (int j = 0; j < activeCount[i]; ++j) {
                        actorTileI[i][j] = (byte)MathUtil.readByte();
                    }
                    actorTimers[i] = MathUtil.readByte();
                    actorSpeeds[i] = MathUtil.readByte();
                    actorFrames[i] = MathUtil.readByte();
                    actorLayers[i] = MathUtil.readByte();
                    actorHeights[i] = MathUtil.readByte();
                    actorWidths[i] = MathUtil.readByte();
                    actorBounds[i] = MathUtil.readByte();
                    actorAnimSeq[i][actorAnimSeq[i].length - 1] = actorBounds[i];
                    actorAnchors[i] = MathUtil.readByte();
                    actorAnimTimes[i][actorAnimTimes[i].length - 1] = actorAnchors[i];
                    GameCanvas.actorVisible[i] = (MathUtil.readByte() & 1) == 1;
                    actorTargets[i] = MathUtil.readShort();
                    actorPathLens[i] = MathUtil.readByte();
                    actorRoutes[i] = new int[actorPathLens[i]];
                    for (int j = 0; j < actorPathLens[i]; ++j) {
                        actorRoutes[i][j] = MathUtil.readByte();
                    }
                    actorFlagCounts[i] = MathUtil.readByte();
                    actorFlags[i] = new int[actorFlagCounts[i]];
                    for (int j = 0; j < actorFlagCounts[i]; ++j) {
                        actorFlags[i][j] = MathUtil.readByte();
                    }
                    actorRepeats[i] = MathUtil.readByte();
                }
                effectCount = MathUtil.readByte();
                effectTypes = new int[effectCount];
                effectX3 = new int[effectCount];
                effectY3 = new int[effectCount];
                effectTimers = new int[effectCount];
                effectFrames = new int[effectCount];
                effectPartCounts = new int[effectCount];
                effectEndCounts = new int[effectCount];
                effectSpeeds = new int[effectCount];
                effectLifetimes = new int[effectCount];
                effectPartsA = new int[actorCount][];
                effectPartsB = new int[actorCount][];
                effectColors = new int[effectCount];
                effectAlphas = new int[effectCount];
                effectScales = new int[effectCount];
                effectFlagsA = new int[effectCount];
                effectFlagsB = new int[effectCount];
                effectFlagsC = new int[effectCount];
                GameCanvas.effectLooping = new boolean[effectCount];
                dropTimes = new int[effectCount];
                dropKinds = new int[effectCount];
                dropCounts = new int[effectCount];
                for (int i = 0; i < effectCount; ++i) {
                    effectTypes[i] = MathUtil.readByte();
                    effectX3[i] = MathUtil.readByte();
                    effectY3[i] = MathUtil.readByte();
                    effectTimers[i] = MathUtil.readByte();
                    effectFrames[i] = MathUtil.readByte();
                    effectSpeeds[i] = MathUtil.readByte();
                    effectLifetimes[i] = MathUtil.readByte();
                    effectPartCounts[i] = MathUtil.readByte();
                    effectPartsA[i] = new int[effectPartCounts[i]];
                    for (int j = 0; j < effectPartCounts[i]; ++j) {
                        effectPartsA[i][j] = MathUtil.readByte();
                    }
                    effectEndCounts[i] = MathUtil.readByte();
                    effectPartsB[i] = new int[effectEndCounts[i]];
                    for (int j = 0; j < effectEndCounts[i]; ++j) {
                        effectPartsB[i][j] = MathUtil.readByte();
                    }
                    effectColors[i] = MathUtil.readByte();
                    effectAlphas[i] = MathUtil.readShort();
                    effectScales[i] = MathUtil.readShort();
                    effectFlagsA[i] = MathUtil.readByte();
                    effectFlagsB[i] = MathUtil.readByte();
                    effectFlagsC[i] = MathUtil.readByte();
                    GameCanvas.effectLooping[i] = MathUtil.readByte() == 1;
                    dropTimes[i] = MathUtil.readByte();
                    dropKinds[i] = MathUtil.readByte();
                    dropCounts[i] = MathUtil.readByte();
                }
                spawnCount = MathUtil.readByte();
                spawnIds = new int[spawnCount];
                spawnLengthsA = new int[spawnCount];
                spawnCountsA = new int[spawnCount];
                spawnTimesA = new int[spawnCount];
                spawnDelays = new int[spawnCount];
                spawnRates = new int[spawnCount];
                extraCount = new int[spawnCount];
                fillSide = new int[spawnCount][];
                spawnCountsB = new int[spawnCount][];
                spawnTimesB = new int[spawnCount][];
                spawnWeights = new int[spawnCount][];
                frameIndex = new int[spawnCount][];
                extraSprite = new int[spawnCount][];
                for (int i = 0; i < spawnCount; ++i) {
                    spawnIds[i] = MathUtil.readByte();
                    if (spawnIds[i] == 0) {
                        spawnIds[i] = -1;
                    }
                    spawnLengthsA[i] = MathUtil.readByte();
                    fillSide[i] = new int[spawnLengthsA[i]];
                    for (int j = 0; j < spawnLengthsA[i]; ++j) {
                        fillSide[i][j] = MathUtil.readByte();
                    }
                    spawnCountsA[i] = MathUtil.readByte();
                    spawnCountsB[i] = new int[spawnCountsA[i]];
                    for (int j = 0; j < spawnCountsA[i]; ++j) {
                        spawnCountsB[i][j] = MathUtil.readByte();
                    }
                    spawnTimesA[i] = MathUtil.readByte();
                    spawnTimesB[i] = new int[spawnTimesA[i]];
                    for (int j = 0; j < spawnTimesA[i]; ++j) {
                        spawnTimesB[i][j] = MathUtil.readByte();
                    }
                    spawnDelays[i] = MathUtil.readByte();
                    spawnWeights[i] = new int[spawnDelays[i]];
                    for (int j = 0; j < spawnDelays[i]; ++j) {
                        spawnWeights[i][j] = MathUtil.readShort();
                    }
                    spawnRates[i] = MathUtil.readByte();
                    frameIndex[i] = new int[spawnRates[i]];
                    for (int j = 0; j < spawnRates[i]; ++j) {
                        frameIndex[i][j] = MathUtil.readByte();
                    }
                    extraCount[i] = MathUtil.readByte();
                    extraSprite[i] = new int[extraCount[i]];
                    for (int j = 0; j < extraCount[i]; ++j) {
                        extraSprite[i][j] = MathUtil.readByte();
                    }
                }
                trackCount = (byte)MathUtil.readByte();
                soundData = new byte[trackCount];
                musicData = new byte[trackCount];
                costs = new int[trackCount];
                for (int i = 0; i < trackCount; ++i) {
                    byte by = (byte)MathUtil.readByte();
                    soundData[i] = (byte)(by & 15);
                    musicData[i] = (byte)((by & 240) >> 4);
                    costs[i] = MathUtil.readShort();
                }
                soundCount = MathUtil.readByte();
                shotPower = new int[soundCount];
                shotRange = new int[soundCount];
                shotSpeed = new int[soundCount];
                shotDamageA = new int[soundCount];
                shotDamageB = new int[soundCount];
                shotAngleA = new int[soundCount];
                shotAngleB = new int[soundCount];
                shotSpread = new int[soundCount];
                shotOffsetA = new int[soundCount];
                shotOffsetB = new int[soundCount];
                shotOffsetC = new int[soundCount];
                shotFlagsA = new int[soundCount];
                shotFlagsB = new int[soundCount];
                shotFlagsC = new int[soundCount];
                for (int i = 0; i < soundCount; ++i) {
                    shotPower[i] = MathUtil.readByte();
                    shotRange[i] = MathUtil.readShort();
                    shotSpeed[i] = MathUtil.readShort();
                    shotDamageA[i] = MathUtil.readByte();
                    shotDamageB[i] = MathUtil.readByte();
                    shotAngleA[i] = MathUtil.readByte();
                    shotAngleB[i] = MathUtil.readByte();
                    shotSpread[i] = MathUtil.readByte();
                    shotOffsetA[i] = MathUtil.readByte() * 10;
                    shotOffsetB[i] = MathUtil.readByte() * 10;
                    shotOffsetC[i] = MathUtil.readByte() * 10;
                    shotFlagsA[i] = (short)MathUtil.readShort();
                    shotFlagsB[i] = (short)MathUtil.readShort();
                    shotFlagsC[i] = MathUtil.readByte() * 1000;
                }
                MathUtil.closeResource();
                allocEffectBuffers();
                break;
            }
            case 10:
                markTileDone(36);
                markTileDone(37);
                markTileDone(43);
                markTileDone(38);
                break;
            case 63:
                break;
            case 3:
                prepareStage();
                break;
            case 5: {
                MathUtil.openResource("/7");
                MathUtil.loadEntry(11);
                MathUtil.loadEntry(12);
                MathUtil.closeResource();
                restartStage();
                break;
            }
            case 0:
                break;
            case 8:
                doneCount = 0;
                releaseLinks(false);
                break;
            case 83:
                System.gc();
                if (overlayImage != null) {
                    return true;
                }
                if (nextState != 70 && !bonusShown) {
                    break;
                }
                MathUtil.openResource("/5");
                overlayImage = MathUtil.loadImage(13);
                if (fadeBuffer == null || fadeBuffer.length != 2500) {
                    fadeBuffer = new int[2500];
                    for (int i = 0; i < 2500; i++) {
                        fadeBuffer[i] = -1002423225;
                    }
                }
                MathUtil.closeResource();
                System.gc();
                break;
            case 84:
                if (bonusShown) {
                    return true;
                }
                MathUtil.openResource("/6");
                if (stage <= 0) {
                    currentStage = 0;
                }
                loadSpriteSlot(colLinks[currentStage], false);
                break;
            case 85:
                MathUtil.closeResource();
                return true;
            case 54:
                break;
            default:
                if (doneCount > 0) {
                    while (actionIndex < 51 && !flagArray11b[actionIndex]) {
                        ++actionIndex;
                    }
                    if (actionIndex >= 51) {
                        actionIndex = 0;
                        doneCount = 0;
                        MathUtil.closeResource();
                        break;
                    }
                    loadSpriteSlot(actionIndex, false);
                    System.gc();
                    ++actionIndex;
                }
                break;
        }
        ++actionFrame;
        return false;
    }
}
