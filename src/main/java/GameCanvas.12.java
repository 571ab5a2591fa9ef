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
    static int carSide;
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
    static int eyeX;
    static int eyeY;
    static int camX;
    static int camY;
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
    static int[] counterK2;
    static int[] counterM2;
    static int comboCount;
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
    static boolean flagAz;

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
                    for (int objIndex = 0; objIndex < comboCount; objIndex++) {
                        int dist = (((counterK2[objIndex] - player.segment) * 1024) + counterM2[objIndex]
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

    private static void drawTarget() {
        if (cameraMode != 7 && cameraMode != 5 || gameState == 9
                || gameState == 10) {
            if (isAiming) {
                Actor.cursorSprite.draw(graphics, 7, cursorX, cursorY - 3, 0);
            } else {
                Actor.cursorSprite.draw(graphics, 4, cursorX, cursorY - 3, 0);
            }
        }
        if (epValue <= 819) {
            Actor.drawScaledSprite(Actor.barSprite, 6, cursorX + 0, cursorY, epValue, 819);
            epValue += frameStep;
        }
    }

    private static void setTarget(int kind, int x, int y, boolean hasTarget) {
        if (gameState != 9 && gameState != 10 && cameraMode == 5) {
            cursorX = x;
            cursorY = y;
            player.hasTarget = hasTarget;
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

    private static void copyInts(int[] src, int[] dst, int srcPos, int dstPos, int length) {
        for (int k = 0; k < length; k++) {
            dst[dstPos + k] = src[srcPos + k];
        }
    }

    // true when the triangle's normal points away from the camera position
    private static boolean isBackFace(int x0, int y0, int z0, int x1,
            int y1, int z1, int x2,
            int y2, int z2) {
        crossBuf[0] = (long) (x2 - x0);
        crossBuf[1] = (long) (y2 - y0);
        crossBuf[2] = (long) (z2 - z0);
        crossBuf[3] = (long) (x2 - x1);
        crossBuf[4] = (long) (y2 - y1);
        crossBuf[5] = (long) (z2 - z1);
        crossBuf[6] = crossBuf[1] * crossBuf[5] - crossBuf[2] * crossBuf[4];
        crossBuf[7] = crossBuf[2] * crossBuf[3] - crossBuf[0] * crossBuf[5];
        long dx = (long) (-(x0 - camX));
        long dy = (long) (-(y0 - camY));
        if (crossBuf[6] * dx + crossBuf[7] * dy < 0L)
            return true;
        return false;
    }

    private static boolean isTriBackFace(int[] verts) {
        crossBuf[0] = (long) (verts[6] - verts[0]);
        crossBuf[1] = (long) (verts[7] - verts[1]);
        crossBuf[2] = (long) (verts[8] - verts[2]);
        crossBuf[3] = (long) (verts[6] - verts[3]);
        crossBuf[4] = (long) (verts[7] - verts[4]);
        crossBuf[5] = (long) (verts[8] - verts[5]);
        crossBuf[6] = crossBuf[1] * crossBuf[5] - crossBuf[2] * crossBuf[4];
        crossBuf[7] = crossBuf[2] * crossBuf[3] - crossBuf[0] * crossBuf[5];
        long dx = (long) (-(verts[0] - eyeX));
        long dy = (long) (-(verts[1] - eyeY));
        if (crossBuf[6] * dx + crossBuf[7] * dy < 0L)
            return true;
        return false;
    }

    private static void transformVertices() {
        triCount = (polygon[10] & 4) != 0 ? 6 : 9;
        for (int tri = 0; tri < triCount; tri += 3) {
            idxA = tri;
            idxB = tri + 1;
            idxC = tri + 2;
            boolean dirty = polygon[idxA] != rowTimers[idxA];
            dirty |= polygon[idxB] != rowTimers[idxB];
            dirty |= polygon[idxC] != rowTimers[idxC];
            if (dirty) {
                if (bestScore2 >= 0 && flagAz) {
                    rowStates[idxA] = (polygon[idxB] * MathUtil.sinTable[512 - rotationAngle & 2047]
                            + polygon[idxA] * MathUtil.sinTable[rotationAngle & 2047]) >> 12;
                    rowStates[idxB] = (polygon[idxB] * MathUtil.sinTable[rotationAngle & 2047]
                            - polygon[idxA] * MathUtil.sinTable[512 - rotationAngle & 2047]) >> 12;
                } else if (bestScore2 < 0 && player.segment < segmentCounts[player.track]) {
                    if (carSide == 0) {
                        rowStates[idxA] = -(polygon[idxA] * -sinHeading >> 12) + polygon[idxB];
                        rowStates[idxB] = -polygon[idxA];
                    } else if (carSide == 1) {
                        rowStates[idxA] = (polygon[idxB] * cosHeading >> 12) + polygon[idxA];
                        rowStates[idxB] = polygon[idxB];
                    } else if (carSide == 2) {
                        rowStates[idxA] = (polygon[idxA] * sinHeading >> 12) - polygon[idxB];
                        rowStates[idxB] = polygon[idxA];
                    } else if (carSide == 3) {
                        rowStates[idxA] = (-(polygon[idxB] * -cosHeading >> 12) - polygon[idxA]);
                        rowStates[idxB] = -polygon[idxB];
                    }
                } else {
                    if (bestScore2 >= 0) {
                        rowStates[idxA] = (polygon[idxB] * MathUtil.sinTable[512 - aiValue & 2047]
                                + polygon[idxA] * MathUtil.sinTable[aiValue & 2047]) >> 12;
                        rowStates[idxB] = (polygon[idxB] * MathUtil.sinTable[aiValue & 2047]
                                - polygon[idxA] * MathUtil.sinTable[512 - aiValue & 2047]) >> 12;
                    } else {
                        rowStates[idxA] = (polygon[idxB] * cosHeading + polygon[idxA] * sinHeading) >> 12;
                        rowStates[idxB] = (polygon[idxB] * sinHeading - polygon[idxA] * cosHeading) >> 12;
                    }
                }
                rowOffsets[idxA] = rowStates[idxA] - projX;
                rowOffsets[idxB] = rowStates[idxB] - projY;
                rowOffsets[idxC] = polygon[idxC] - projZ;
            }
        }

        copyInts(polygon, rowTimers, 0, 0, 9);
        if (triCount == 6) {
            rowOffsets[6] = rowOffsets[3];
            rowOffsets[7] = rowOffsets[4];
            rowOffsets[8] = rowOffsets[5];
        }
        copyInts(rowOffsets, rowLengths, 0, 0, 9);
        drawTriangle(rowLengths, true);
    }

    private static void setVertices(int x0, int y0, int z0, int x1,
            int y1, int z1, int x2,
            int y2, int z2, int extra,
            int flags, boolean cull) {
        rowLengths[0] = x0;
        rowLengths[1] = y0;
        rowLengths[2] = z0;
        rowLengths[3] = x1;
        rowLengths[4] = y1;
        rowLengths[5] = z1;
        rowLengths[6] = x2;
        rowLengths[7] = y2;
        rowLengths[8] = z2;
        polygon[9] = extra;
        polygon[10] = flags;
        drawTriangle(rowLengths, cull);
    }
}
