import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    static final int[] fixedTable;
    static final int[] fixedValues;
    static final int[][] fixedGrid;
    static Graphics graphics;
    static boolean paused;
    static int screenMode;
    static boolean firstFrame;
    static boolean changed;
    static int frameStep;
    static int cursorY2;
    static boolean bonusShown;
    static int stage;
    static byte itemCount;
    static int levelIndex;
    static Sprite[] sprites;
    static byte[][] actorData;
    static int countdown;
    static int bannerState;
    static int bannerIcon;
    static int actionIndex;
    static int bufferLength;
    static int rotationAngle;
    static int aiValue;
    static int cameraAngle2;
    static int cameraSide;
    static int[] columnHeights;
    static byte[] segmentCounts;
    static int bestScore2;
    static short[][] edgeBuffer;
    static int projX;
    static int projY;
    static int projZ;
    static int[] mapCells;
    static int[] columnBuffer;
    static int[] polygon;
    static int[] rowOffsets;
    static int[] rowLengths;
    static int[] rowStates;
    static int idxA;
    static int idxB;
    static int idxC;
    static int triCount;
    static int[] rowTimers;
    static long[] crossBuf;
    static int fillColor;
    static int cosHeading;
    static int sinHeading;
    static int viewX;
    static int viewY;
    static int orbitX;
    static int orbitY;
    static int cameraPosition;
    static int[][] cellIds;
    static int[] actorStates;
    static byte[][] actorTileA;
    static byte[][] actorTileB;
    static int currentStage;
    static int currentLevel;
    static int gameState;
    static int stageIndex;
    static short[][] bottomTiles;
    static int[] linkKinds;
    static int freeSlot;
    static byte[] dataTable;
    static short[] labelOffsetX;
    static short[][] curveData;
    static Actor player;
    static Actor[] enemies;
    static Actor[] enemies2;
    static Actor boss;
    static int[] actorCounters;
    static int[][] levelStats;
    static int maxDepth;
    static int eventFlags;
    static int[] objectSegments;
    static int[] objectOffsets;
    static int objectCount;
    static byte[][] ammo;
    static int[][] effectX2;
    static int[][] effectY2;
    static boolean effectsActive;
    static int dqValue;
    static int cooldown;
    static int bonusTotal;
    static int bonusTimer;
    static int bonusStep;
    static int animTimerB;
    static Actor lockedTarget;
    static boolean isAiming;
    static boolean hasLock;
    static int cameraMode;
    static int hitIndex;
    static int epValue;
    static int cursorX;
    static int cursorY;
    static int[] PHASE_ORDER;
    static boolean fixedCamera;

    private static void chooseTarget() {
        if (!hasLock || maxDepth <= 0) {
            cameraMode = 7;
            return;
        } else if (player.hitTimer > 0 && isAiming) {
            handleEvent(cameraMode);
            if (gameState == 4 && columnHeights[player.track] == actorStates[stageIndex]) {
                int[] actorCounters2 = (cameraMode == 5 || cameraMode == 7) ? actorCounters : actorCounters;
                actorCounters2[cellIds[currentStage][currentLevel]]--;
            }
            return;
        }
        int targetObj = 0;
        Actor target = null;
        int i = 0, pos;
        int detX = levelStats[player.weapon][3];
        while (targetObj == 0 && i < PHASE_ORDER.length) {
            switch (PHASE_ORDER[i++]) {
                case 0:
                    target = player.findNearest(enemies2, 3, 0, (detX * 1024));
                    if (target != null) {
                        targetObj = 1;
                    }
                    break;

                case 1:
                    if (gameState == 4 && effectsActive
                            && actorTileA[(cellIds[currentStage][currentLevel])][0] == player.track && ammo[0][0] > 0 && (((actorTileB[(cellIds[currentStage][currentLevel])][0] - player.segment) * 1024) + 0 - player.lateral) < (detX * 1024) + 1) {
                        targetObj = 1;
                    }
                    break;

                case 2:
                    target = player.findNearest(enemies, (screenMode == 85 ? 2 : 4), 0, (detX * 1024));
                    if (target != null && target.hp <= 0) {
                        target = null;
                    }
                    if (target == null) {
                        break;
                    }
                    targetObj = 1;
                    break;

                case 3:
                    pos = player.scanStart;
                    while (pos != player.segment + detX) {
                        pos += 1;
                        int tile;
                        if (((tile = getTile(player.track, player.lane, pos))
                                & 0xF000) == 4096) {
                            int slot = dataTable[tile & 2047] & 255;
                            int kind = linkKinds[slot];
                            if (bottomTiles[slot] != null && kind == 0) {
                                targetObj = 1;
                                hitIndex = pos;
                                Actor.playerX = bottomTiles[slot][0];
                                Actor.playerXMemo = bottomTiles[slot][1];
                                break;
                            }
                        }
                    }
                    break;

                case 4:
                    int bestObj = -1;
                    int minDist = (detX * 1024) + 1;
                    for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                        int dist = (((objectSegments[objIndex] - player.segment) * 1024) + objectOffsets[objIndex]
                                - player.lateral);
                        if (dist < minDist) {
                            minDist = dist;
                            bestObj = objIndex;
                        }
                    }
                    if (bestObj > -1) {
                        targetObj = 1;
                        break;
                    }
                    break;

                case 100:
                    int dist;
                    if (boss != null && boss.ready && (dist = boss.distanceTo(player)) >= 0 && dist < (detX * 1024) && dist < Integer.MAX_VALUE) {
                        targetObj = 1;
                        target = boss;
                    }
                    break;
            }
        }
        if (targetObj == 0) {
            cameraMode = 7;
            return;
        }
        // the mode is the index of the matching entry in the phase order
        cameraMode = i - 1;
        if (gameState == 9 || gameState == 10) {
            return;
        }
        if (target != null || cameraMode == 1) {
            if (cameraMode == 1) {
                cursorX = effectX2[0][0];
                cursorY = effectY2[0][0];
            } else {
                cursorX = target.screenX;
                cursorY = target.screenY;
            }
            if (cameraMode != 1) {
                lockedTarget = target;
            }
        }
    }

    static void checkThreat() {
        if (stage > 0) {
            eventFlags |= 4;
            animTimerB += 20;
            if (!(stage != 1 || currentStage <= 1 && !(currentStage == 1 && currentLevel >= 1)) || stage > 1) {
                if (!bonusShown) {
                    if (bonusTimer != 0) {
                        bonusTotal += bonusTimer;
                    }
                    bonusTimer = 50;
                    bonusStep = 0;
                    dqValue = 0;
                    cooldown = 3;
                }
            }
            return;
        }
    }

    // positions outside the segment are read from the edge buffer, adjusted for mirroring and camera angle
    static int getTile(int segment, int lane, int pos) {
        int tile = 0;
        if (pos < segmentCounts[segment] && pos >= 0)
            return curveData[segment][pos];
        if (pos >= segmentCounts[segment])
            pos -= segmentCounts[segment];
        else if (pos < 0)
            pos += cameraPosition;
        if (player.reversed)
            pos = cameraPosition - pos - 1;
        if (cameraAngle2 <= -256 || cameraAngle2 > 256) {
            if (cameraAngle2 <= -1280 || cameraAngle2 > -768) {
                if (cameraAngle2 <= 768 || cameraAngle2 > 1280)
                    pos += cameraPosition;
            }
        }
        tile = edgeBuffer[lane][pos];
        if (!(cameraAngle2 <= 256 || cameraAngle2 >= 1280) || !(cameraAngle2 >= -768 || cameraAngle2 <= -1792))
            tile ^= 2048;
        return tile;
    }

    static void clearTile(int segment, int lane, int pos) {
        if (pos < segmentCounts[segment] && pos >= 0)
            curveData[segment][pos] = 0;
        else {
            if (pos >= segmentCounts[segment])
                pos -= segmentCounts[segment];
            else if (pos < 0)
                pos += cameraPosition;
            if (player.reversed)
                pos = cameraPosition - pos - 1;
            if (cameraAngle2 <= -256 || cameraAngle2 > 256) {
                if (cameraAngle2 <= -1280 || cameraAngle2 > -768) {
                    if (cameraAngle2 <= 768 || cameraAngle2 > 1280)
                        pos += cameraPosition;
                }
            }
            edgeBuffer[lane][pos] = 0;
        }
    }

    static void storeTile(int row, int column, short label, byte data) {
        int slot = freeSlot;
        dataTable[slot] = data;
        labelOffsetX[slot] = label;
        curveData[row][column] = (short) (0x1000 | slot & 0xff);
    }

}
