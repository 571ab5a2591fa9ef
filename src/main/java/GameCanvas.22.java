import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    static final int[] comboSteps = {5, 13, 12};
    static final int[] optionIds = {30, 31, 32, 33, 34};
    static final int[] slotIds;
    static final int[] rowIds;
    static final int[] bonusCodes;
    static final int[] idList85;
    static final int[] bonusIds;
    static final int[][] actionTable;
    static final int[][] colorTable;
    static final int[] idList12;
    static long frameTimer;
    static boolean paused;
    static long elapsedTime;
    static int frameDelta;
    private static long lastFrameTime;
    static long frameClock;
    static long elapsedTicks;
    static int screenMode;
    static int pendingMode;
    static int phaseIndex;
    static boolean needsRedraw;
    static boolean dirtyFlag;
    static int hasMoved;
    static int[] cellOffsets;
    static int[] cellFlags;
    static boolean bonusShown;
    static boolean needsRedraw2;
    static int countdown2;
    static int hudTop;
    static int levelIndex;
    static int facing;
    static Sprite[] sprites;
    static int bonusTime;
    static int bannerTimer;
    static int abValue;
    static boolean flagX2;
    static int cameraPhase;
    static int cameraAngle;
    static int cameraAngle2;
    static boolean isFinished;
    static int heldFrames;
    static int hpBase;
    static int maxY;
    static int bonusLevel;
    static int moveCount;
    static int attackPower;
    static int entityCount;
    static int[] columnHeights;
    static boolean hasRival;
    static boolean isHighlighted;
    static boolean flagG2;
    static long[] crossBuf;
    static int[] rowSpans;
    static int[] colSpans;
    static int[] rowCounts;
    static int[][] cellIds;
    static int[] actorDirs;
    static int[] actorDir;
    static int[] actorKinds;
    static int[] actorTimers;
    static int[] actorStates;
    static int[] actorSpeeds;
    static int[] actorFrames;
    static int[] actorLayers;
    static int[] actorHeights;
    static int[] actorBounds;
    static int[] actorAnchors;
    static int[] actorFlagCounts;
    static int[][] actorFlags;
    static int[][] actorAnimSeq;
    static int[][] actorAnimTimes;
    static byte[] actorPriorities;
    static byte[] activeCount;
    static boolean[][] actorTileFlags;
    static int[][] actorTileG;
    static byte[][] actorTileI;
    static boolean[] actorVisible;
    static int[] effectTypes;
    static int[] effectY3;
    static int[] effectTimers;
    static int[] effectAlphas;
    static int[] effectScales;
    static int[] effectFlagsA;
    static int[] effectFlagsB;
    static int[] effectFlagsC;
    static boolean[] effectLooping;
    static int[] dropTimes;
    static boolean hasTarget;
    static int cpValue;
    static int cqValue;
    static int cameraBias;
    static long fireTimer;
    static int currentStage;
    static int currentLevel;
    static int gameState;
    static int cvValue;
    static int cwValue;
    static int stageIndex;
    static long elapsedMillis;
    static int bonusTier;
    static int[] bufferI2;
    static int extraHudOffset;
    static int bestLevelA;
    static int bestLevelB;
    static int bestLevelC;
    static int activeEntityIndex;
    static Actor player;
    static Actor[] enemies;
    static Actor[] enemies2;
    static Actor boss;
    static int[] actorCounters;
    static int[] actorModes;
    static int[][] effectPartsA;
    static int[][] effectPartsB;
    static boolean boardDone;
    static boolean boardWon;
    static int pathIndex;
    static int pathSteps;
    static int[][] levelStats;
    static int maxDepth;
    static int comboLevel;
    static int pendingSteps;
    static int[][] effectX;
    static int[][] effectY;
    static byte[][] effectState;
    static byte[][] ammo;
    static int[][] effectTimer;
    static int[] cooldownTable;
    static byte[][] effectVariant;
    static int[][] effectX2;
    static int[][] effectY2;
    static int[][] effectZ;
    static int activeEffects;
    static boolean effectsActive;
    static int animTimerA;
    static int animTimerB;
    static int animTimerC;
    static int animTimerD;
    static int animTimerE;
    static int animTimerF;
    static int animTimerG;
    static int eiValue;
    static int ejValue;
    static boolean flagAi3;
    static boolean hasLock;
    static boolean flagAp3;
    static int eaCount;
    static int currentValue;
    static int attackCount;
    static int defenseCount;
    static boolean flagAs3;
    static boolean canAttack;
    static long stampK8;
    static long stampL8;

    /** Runs the setup step selected by phaseIndex (0..3) for the given stage cell. */
    private static void enterCell(int stage, int level) {
        switch (phaseIndex) {
            case 0:
                player.finished = false;
                player.moving = false;
                player.stepCount = 0;
                dirtyFlag = true;
                needsRedraw = true;
                flagX2 = false;
                abValue = 0;
                bannerTimer = 0;
                currentStage = stage;
                currentLevel = level;
                stageIndex = cellIds[currentStage][currentLevel];
                if (!bonusShown) {
                    gameState = actorKinds[cellIds[currentStage][currentLevel]];
                }
                cvValue = currentLevel + 1 < rowCounts[currentStage]
                        ? actorKinds[cellIds[currentStage][currentLevel + 1]]
                        : -1;
                cwValue = currentLevel - 1 >= 0 ? actorKinds[cellIds[currentStage][currentLevel - 1]] : -1;
                eaCount = 0;
                if (bonusShown) {
                    if (gameState == 3) {
                        isHighlighted = true;
                        actorFlagCounts[cellIds[currentStage][currentLevel]] = 0;
                    } else {
                        isHighlighted = false;
                    }
                    cpValue = 255;
                    cqValue = 255;
                } else {
                    int[] timers;
                    int[] indices;
                    int idx;
                    if (actorFlagCounts[cellIds[currentStage][currentLevel]] <= 0
                            || (gameState != 2 && gameState != 1)) {
                        cpValue = actorBounds[cellIds[currentStage][currentLevel]];
                        timers = actorAnchors;
                        indices = cellIds[currentStage];
                        idx = currentLevel;
                    } else {
                        cpValue = effectY3[actorFlags[cellIds[currentStage][currentLevel]][0]];
                        timers = effectTimers;
                        indices = actorFlags[cellIds[currentStage][currentLevel]];
                        idx = 0;
                    }
                    cqValue = timers[indices[idx]];
                    cameraBias = 0;
                    isHighlighted = actorVisible[cellIds[currentStage][currentLevel]];
                }
                pathIndex = 0;
                flagG2 = false;
                boardDone = false;
                extraHudOffset = -1;
                Actor.selected = false;
                return;
            case 1:
                int timer;
                setScore(bonusShown && gameState == 3 && isHighlighted ? 75 : (timer = actorTimers[cellIds[currentStage][currentLevel]]) < 255 ? timer : 0);
                int speed;
                if ((speed = actorSpeeds[cellIds[currentStage][currentLevel]]) < 255) {
                    player.setHealth(speed * 200 / 100);
                }

                int[] counters;
                int tileId;
                int fill;
                if (gameState != 4 && gameState != 6 && gameState != 7) {
                    if (gameState == 1) {
                        canAttack = false;
                        counters = actorCounters;
                        tileId = cellIds[currentStage][currentLevel];
                        fill = actorModes[cellIds[currentStage][currentLevel]] / 2;
                    } else {
                        if (gameState == 2) {
                            canAttack = false;
                        }

                        counters = actorCounters;
                        tileId = cellIds[currentStage][currentLevel];
                        fill = 0;
                    }
                } else {
                    counters = actorCounters;
                    tileId = cellIds[currentStage][currentLevel];
                    fill = actorModes[cellIds[currentStage][currentLevel]];
                }

                counters[tileId] = fill;
                if (gameState == 3) {
                    renderView(true);
                    boss.setPosition(player.tileX, player.tileY, player.dir);
                    int[] route;
                    if (!bonusShown) {
                        int[] pathTiles = mirrorDirections(
                                route = boss.findRoute(player.tileX, player.tileY,
                                (player.dir + 2) % 4));
                        boss.pathTiles = new int[pathTiles.length + 1];
                        System.arraycopy(pathTiles, 0, boss.pathTiles, 0, pathTiles.length);
                        boss.pathTiles[pathTiles.length] = 5;
                        boss.moves = 0;
                        boss.animStep = 9;
                        flagAs3 = false;
                    } else {
                        flagAs3 = true;
                        boss.animStep = 0;
                    }

                    currentValue = 0;
                    pendingSteps = 0;
                    boardWon = false;
                    return;
                }
                break;
            case 2:
                for (int idx = 0; idx < (screenMode == 85 ? 2 : 4); idx++) {
                    if (enemies[idx] != null) {
                        enemies[idx].hidden = false;
                    }
                }

                boolean hasEffects;
                if (gameState != 9 && gameState != 10 && gameState != 4) {
                    effectX = (int[][]) null;
                    effectState = (byte[][]) null;
                    effectTimer = (int[][]) null;
                    ammo = (byte[][]) null;
                    effectX2 = (int[][]) null;
                    effectY2 = (int[][]) null;
                    effectZ = (int[][]) null;
                    hasEffects = false;
                } else {
                    if (gameState == 4) {
                        activeCount[cellIds[currentStage][currentLevel]] = 1;
                        actorTileI[cellIds[currentStage][currentLevel]][0] = 1;
                    }

                    effectX = new int[activeCount[cellIds[currentStage][currentLevel]]][];
                    effectY = new int[activeCount[cellIds[currentStage][currentLevel]]][];
                    effectState = new byte[activeCount[cellIds[currentStage][currentLevel]]][];
                    effectTimer = new int[activeCount[cellIds[currentStage][currentLevel]]][];
                    ammo = new byte[activeCount[cellIds[currentStage][currentLevel]]][];
                    effectX2 = new int[activeCount[cellIds[currentStage][currentLevel]]][];
                    effectY2 = new int[activeCount[cellIds[currentStage][currentLevel]]][];
                    effectZ = new int[activeCount[cellIds[currentStage][currentLevel]]][];
                    cooldownTable = new int[activeCount[cellIds[currentStage][currentLevel]]];
                    effectVariant = new byte[activeCount[cellIds[currentStage][currentLevel]]][];
                    activeEffects = 0;

                    for (int idx = 0; idx < activeCount[cellIds[currentStage][currentLevel]]; idx++) {
                        effectX[idx] = new int[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        effectY[idx] = new int[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        effectState[idx] = new byte[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        effectTimer[idx] = new int[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        ammo[idx] = new byte[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        effectX2[idx] = new int[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        effectY2[idx] = new int[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        effectZ[idx] = new int[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        cooldownTable[idx] = actorTileG[cellIds[currentStage][currentLevel]][idx];
                        effectVariant[idx] = new byte[actorTileI[cellIds[currentStage][currentLevel]][idx]];
                        activeEffects += actorTileI[cellIds[currentStage][currentLevel]][idx];
                    }

                    hasEffects = true;
                }

                effectsActive = hasEffects;
                if (gameState == 5) {
                    bonusTime = 0;
                    player.frameIndex = 0;
                    flagAp3 = false;
                    cpValue = actorAnimSeq[cellIds[currentStage][currentLevel]][player.frameIndex];
                    cqValue = actorAnimTimes[cellIds[currentStage][currentLevel]][player.frameIndex];
                    actorBounds[cellIds[currentStage][currentLevel]] = cpValue;
                    actorAnchors[cellIds[currentStage][currentLevel]] = cqValue;
                    cameraBias = 0;
                }

                updatePathTarget();
                fireTimer = frameClock;
                updateRank();
                int height;
                if ((height = actorHeights[cellIds[currentStage][currentLevel]]) < 255) {
                    player.hpMax = height;
                    hasLock = true;
                    int range;
                    if ((range = actorLayers[cellIds[currentStage][currentLevel]]) < 255) {
                        maxDepth = range;
                    }

                    if (maxDepth > levelStats[player.hpMax][5]) {
                        maxDepth = levelStats[player.hpMax][5];
                    }
                } else {
                    hasLock = false;
                }

                maxDepth = 99;
                int limit;
                if ((limit = actorFrames[cellIds[currentStage][currentLevel]]) < 255
                        && (comboLevel < limit || limit == 0)) {
                    comboLevel = limit;
                }

                if (comboLevel > 5) {
                    comboLevel = 5;
                }

                actorFrames[cellIds[currentStage][currentLevel]] = comboLevel;
                player.setState(0);
                clearEffectSlots();
                if (gameState == 9 || gameState == 10) {
                    try {
                        int prevId = -1;
                        if (currentLevel > 0) {
                            int prevCell = cellIds[currentStage][currentLevel - 1];
                            int prevSlot;
                            prevId = loadInstrument(prevSlot = actorDirs[prevCell] & 127, player);
                        }

                        if (actorDirs[cellIds[currentStage][currentLevel]] != 255) {
                            activeEntityIndex = loadInstrument(getDirection(), player);
                        }

                        loadInstrument(5, player);
                        MathUtil.trace("/6");
                        if (actorDirs[cellIds[currentStage][currentLevel]] != 255) {
                            sprites[activeEntityIndex] = loadSprite(activeEntityIndex, true, 2, 2);
                            fillRowSegment(21, activeEntityIndex, 6, 0);
                        }

                        if (currentLevel > 0) {
                            if (activeEntityIndex != prevId) {
                                if (activeEntityIndex != -1) {
                                    unloadSprite(activeEntityIndex);
                                }

                                activeEntityIndex = prevId;
                                sprites[activeEntityIndex] = loadSprite(activeEntityIndex, true, 2, 2);
                            }

                            Actor.sprite = sprites[activeEntityIndex];
                        } else {
                            unloadSprite(activeEntityIndex);
                        }

                        sprites[46] = loadSprite(46, true, 0, player.hpMax);
                        Actor.shadowSprite = sprites[46];
                        MathUtil.flush();
                    } catch (Exception ignored) {
                    }

                    return;
                }

                player.hasShield = (actorDirs[cellIds[currentStage][currentLevel]] & 128) != 0;
                if (bonusShown || activeEntityIndex != actorDirs[cellIds[currentStage][currentLevel]]) {
                    try {
                        if (activeEntityIndex > 0) {
                            sprites[activeEntityIndex] = null;
                        }

                        int id;
                        activeEntityIndex = loadInstrument(id = !bonusShown
                                ? actorDirs[cellIds[currentStage][currentLevel]] : countdown2, player);
                        MathUtil.trace("/6");
                    } catch (Exception ignored) {
                    }
                    return;
                }
                break;
            case 3:
                player.hitFlag = false;
                player.dead = false;
                player.comboCount = 0;
                animTimerG = 0;
                animTimerF = 0;
                animTimerE = 0;
                animTimerD = 0;
                animTimerC = 0;
                animTimerB = 0;
                animTimerA = 0;
                if (!flagAi3) {
                    eiValue = 0;
                } else {
                    flagAi3 = false;
                }

                stampK8 = 0L;
                if (currentLevel == 0) {
                    stampL8 = 0L;
                    ejValue = 0;
                }

                if (gameState == 9 || gameState == 10) {
                    for (int idx = 0; idx < enemies.length; idx++) {
                        enemies[idx].hidden = false;
                    }
                }

                if (gameState != 9 && gameState != 10
                        && (bonusShown || activeEntityIndex != (actorDirs[cellIds[currentStage][currentLevel]] & 127))) {
                    try {
                        loadSpriteSlot(activeEntityIndex, false);
                        Actor.sprite = sprites[activeEntityIndex];
                        sprites[activeEntityIndex].configure(0, 0, -1, -1);
                        sprites[activeEntityIndex].build();
                        MathUtil.flush();
                    } catch (Exception ignored) {
                    }
                }

                defenseCount = 0;
                attackCount = 0;
                pathSteps = 0;
                if (bonusShown && gameState != 5 || actorDir[cellIds[currentStage][currentLevel]] == '\uffff') {
                    elapsedMillis = 0L;
                } else {
                    elapsedMillis = actorDir[cellIds[currentStage][currentLevel]] * 1000;
                    bonusTier = 2;
                }

                if (gameState == 2 || gameState == 1 || gameState == 5 || gameState == 3 && !bonusShown
                        || gameState == 9 || gameState == 10) {
                    for (int idx = 0; idx < actorFlagCounts[cellIds[currentStage][currentLevel]]; idx++) {
                        int y;
                        int x;
                        if (gameState == 3) {
                            y = player.tileY;
                            x = player.tileX;
                        } else {
                            y = effectTimers[actorFlags[cellIds[currentStage][currentLevel]][idx]];
                            x = effectY3[actorFlags[cellIds[currentStage][currentLevel]][idx]];
                        }

                        int cellX = x;
                        if (gameState != 5 && player.tileX == cellX) {
                            if (!player.mirrored && player.tileY > y
                                    || player.mirrored && player.tileY < y) {
                                y = player.tileY + player.tileY - y;
                            } else if (player.tileY == y) {
                                if (gameState == 3) {
                                    if (!player.mirrored) {
                                        y--;
                                    } else {
                                        y++;
                                    }
                                } else if (player.mirrored) {
                                    y--;
                                } else {
                                    y++;
                                }
                            }
                        }

                        Actor spawned;
                        int sx;
                        int sy;
                        int zero;
                        int lane;
                        if (cellX == player.tileX) {
                            enemies2[idx].spawn(cellX, y, player.lane, 0, player.dir);
                            spawned = enemies2[idx];
                            sx = cellX;
                            sy = y;
                            zero = 0;
                            lane = player.lane;
                        } else {
                            enemies2[idx].spawn(cellX, y, player.lane, 0,
                                    effectTypes[actorFlags[cellIds[currentStage][currentLevel]][idx]]);
                            spawned = enemies2[idx];
                            sx = cellX;
                            sy = y;
                            zero = 0;
                            lane = y;
                        }

                        spawned.configure(sx, sy, zero, lane, actorFlags[cellIds[currentStage][currentLevel]][idx]);
                        enemies2[idx].index = idx;
                        enemies2[idx].setAlpha(
                                effectAlphas[actorFlags[cellIds[currentStage][currentLevel]][idx]]);
                        enemies2[idx].speed = (effectScales[actorFlags[cellIds[currentStage][currentLevel]][idx]] << 12)
                                * 10 / 36;
                        enemies2[idx].kind = effectFlagsA[actorFlags[cellIds[currentStage][currentLevel]][idx]];
                        enemies2[idx].flagsB = effectFlagsB[actorFlags[cellIds[currentStage][currentLevel]][idx]];
                        enemies2[idx].layer = effectFlagsC[actorFlags[cellIds[currentStage][currentLevel]][idx]];
                        Actor target;
                        boolean isBoss;
                        if (enemies2[idx].layer == 99) {
                            target = enemies2[idx];
                            isBoss = true;
                        } else {
                            target = enemies2[idx];
                            isBoss = false;
                        }

                        target.isBoss = isBoss;
                        enemies2[idx].looping = effectLooping[actorFlags[cellIds[currentStage][currentLevel]][idx]];
                        enemies2[idx].timer = dropTimes[actorFlags[cellIds[currentStage][currentLevel]][idx]];
                        Actor pathOwner;
                        int[][] pathSet;
                        if (player.mirrored) {
                            pathOwner = enemies2[idx];
                            pathSet = effectPartsB;
                        } else {
                            pathOwner = enemies2[idx];
                            pathSet = effectPartsA;
                        }

                        pathOwner.pathTiles = pathSet[actorFlags[cellIds[currentStage][currentLevel]][idx]];
                        Actor owner;
                        int order;
                        if (idx == 0) {
                            owner = enemies2[idx];
                            order = 3;
                        } else {
                            owner = enemies2[idx];
                            order = 2;
                        }

                        owner.priority = order;
                        if (gameState == 3) {
                            enemies2[idx].animStep = 10;
                        }
                    }
                }

                if ((gameState == 9 || gameState == 10) && actorDirs[cellIds[currentStage][currentLevel]] != 255
                        && actorFlagCounts[cellIds[currentStage][currentLevel]] < 3) {
                    enemies2[2].spawn(cpValue, cqValue, 0, 768, player.dir);
                    enemies2[2].configure(cpValue, cqValue, 768, 512, 255);
                    enemies2[2].hidden2 = true;
                    enemies2[2].timer = 0;
                }

                if (gameState == 4) {
                    actorFlagCounts[cellIds[currentStage][currentLevel]] = 1;
                    extraHudOffset = 1;

                    for (int idx = 0; idx < entityCount; idx++) {
                        if (columnHeights[idx] == actorStates[cellIds[currentStage][currentLevel]]) {
                            bufferI2[extraHudOffset] = idx;
                            extraHudOffset++;
                        }
                    }

                    extraHudOffset++;
                    return;
                }
        }
    }

    private static void prepareCell(int stage) {
        if (!hasTarget && !bonusShown) {
            resetRace(0, 10, 1);
        } else {
            int bx;
            int by;
            int priority;
            if (actorPriorities[cellIds[stage][currentLevel]] == -1
                    || actorPriorities[cellIds[stage][currentLevel]] == bestLevelA) {
                bx = bestLevelC;
                by = bestLevelB;
                priority = bestLevelA;
            } else if (currentLevel - 1 >= 0) {
                bx = actorBounds[cellIds[stage][currentLevel - 1]];
                by = actorAnchors[cellIds[stage][currentLevel - 1]];
                priority = actorPriorities[cellIds[stage][currentLevel]];
            } else {
                bx = rowSpans[stage];
                by = colSpans[stage];
                priority = actorPriorities[cellIds[stage][currentLevel]];
            }

            resetRace(bx, by, priority);

            for (phaseIndex = 0; phaseIndex <= 3; phaseIndex++) {
                enterCell(stage, currentLevel);
            }

            phaseIndex = 0;
        }
    }

}
