import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] LAYOUT_SETTINGS;
    static final int[] offsetTable;
    static final int[] sizeTable;
    static final int[] valueTable;
    static Graphics graphics;
    static byte[] textBytes;
    static boolean paused;
    static long elapsedTicks;
    static int screenMode;
    static int selectedIndex;
    static int pendingCount;
    static int stateTimer;
    static boolean redrawFlag;
    static Image bgImageA;
    static int menuIndex;
    static int menuOffset;
    static boolean continuing;
    static int cameraMode;
    static int levelIndex;
    static int lapCount;
    static int raceTime;
    static byte difficulty;
    static int bonusTimer;
    static int startAngle;
    static int turnRate;
    static int speedLimit;
    static int speedStep;
    static int targetAngle;
    static int smoothAngle;
    static int displayAngle;
    static int scrollX;
    static int steerAngle;
    static int scrollY;
    static byte direction;
    static Actor level;
    static int shakeAmount;
    static boolean shaking;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int horizonOffset;
    static int focalLength;
    static int steerInput;
    static int viewAngle;
    static int timerTicks;
    static int offsetX;
    static int offsetY;
    static int startBoost;
    static int skidTimer;
    static int horizonY;
    static boolean crashed;
    static Image skyImage;
    static Image sceneryImage;
    static Image sceneryRightCap;
    static Image sceneryLeftCap;
    static int skyScroll;
    static int skyBaseY;
    static int skyTop;
    static int sceneryScroll;
    static int sceneryRestScroll;
    static int sceneryBaseY;
    static int sceneryTop;
    static int speedLineOffset;
    static int skyColor;
    static int groundColor;
    static int lineColorA;
    static int lineColorB;
    static int bottomColor;
    static byte[] entityKinds;
    static byte[] entityFrames;
    static byte[] segmentCounts;
    static int pickupCount;
    static boolean[] segmentReversed;
    static boolean inputLocked;
    static int bestScore2;
    static boolean goalReached;
    static int[] cameraRadius;
    static int[][] neighbourTable;
    static int projX;
    static int projY;
    static int projZ;
    static int cosHeading;
    static int sinHeading;
    static int cameraHeight2;
    static int trackIndex;
    static int targetNode;
    static int targetLane;
    static int attemptCount;
    static int[] menuStateA;
    static int[] menuStateB;
    static int[] menuStateC;
    static int[] menuStateD;
    static int[] menuStateE;
    static int[] menuStateF;
    static int[] menuStateI;
    static int[] menuStateJ;
    static short[] frontSpriteCounts;
    static Actor[][] entityGrid;
    static short[] backSpriteCounts;
    static Actor[][] backSprites;
    static int groundBottom;
    static int[] menuSpanA;
    static int[] shapeSizes;
    static Actor player;
    static Actor[] enemies;
    static boolean hudVisible;
    static int bonusDistance;
    static Actor[] enemies2;
    static Actor boss;
    static Actor[] enemies3;
    static int[][] gridPairs;
    static int speedLineShift;
    static int frameCounter;
    static int comboCount;
    static int comboTimer;
    static int comboLimit;
    static boolean comboActive;
    static boolean introDone;
    static int[] hazardRow;
    static boolean[] hazardSide;
    static int[] hazardAngle;
    static int[] hazardTimer;
    static boolean[] hazardHit;
    static int[] hazardType;
    static int objectCount;
    static int hazardSlot;
    static boolean showIntro;
    static int lightsStage;
    static boolean raceOver;
    static boolean replayMode;
    static int[] scrollHistory;
    static int historyIndex;
    static boolean scrollRising;
    static int smoothedScroll;
    static boolean mirrorView;
    static int shakeX;
    static int shakeY;
    static int[] streakPoints;
    static int[][] streakFrames;

    // Projects a point of the given row onto the screen; out receives x, top y, scale and base y.
    private static boolean project(int[] out, int row, int lateral, int depth, int height, boolean flat) {
        int projRow;
        int extra;
        if (!flat && Math.abs(lateral) > 2048) {
            if ((projRow = row + Math.abs(lateral) / 1024 - 2) > 9) {
                projRow = 9;
            }
            extra = Math.abs(lateral) - (projRow - row + 2) * 1024;
        } else {
            projRow = row;
            extra = 0;
        }
        int extraDepth = extra;
        int depthZ;
        if ((depthZ = (menuStateE[projRow] * depth >> 12) + menuStateB[projRow]
                + (menuStateE[projRow] * extraDepth >> 12)) <= 0) {
            return false;
        }
        int screenX;
        int topY;
        int scale;
        int baseY;
        if (!flat && player.segment >= segmentCounts[player.track] && bestScore2 < 0) {
            int shiftIndex = bestScore2 >= 0 ? 1 : 0;
            int rowNumber = row + rowIndex[shiftIndex] - segmentCounts[player.track];
            int worldDepth = -cameraHeight2 + rowNumber * 1024;
            int cos = 0;
            int sin = 0;
            int angle = viewAngle;
            int dir;
            short[] table;
            int tableIndex;
            int value;
            int angleBase;
            int angleStep;
            switch (dir = currentQuadrant()) {
                case 0:
                    cos = MathUtil.sinTable[512 - (angle - 512) & 0x7ff];
                    table = MathUtil.sinTable;
                    tableIndex = angle - 512;
                    value = table[tableIndex & 0x7ff];
                    sin = value;
                    break;
                case 1:
                    cos = cosHeading;
                    value = sinHeading;
                    sin = value;
                    break;
                case 2:
                    cos = MathUtil.sinTable[512 - (angle + 512) & 0x7ff];
                    table = MathUtil.sinTable;
                    angleBase = angle;
                    angleStep = 512;
                    tableIndex = angleBase + angleStep;
                    value = table[tableIndex & 0x7ff];
                    sin = value;
                    break;
                case 3:
                    cos = MathUtil.sinTable[512 - (angle + 1024) & 0x7ff];
                    table = MathUtil.sinTable;
                    angleBase = angle;
                    angleStep = 1024;
                    tableIndex = angleBase + angleStep;
                    value = table[tableIndex & 0x7ff];
                    sin = value;
                    break;
                default:
                    break;
            }
            int localX = lateral;
            int localDepth = depth + worldDepth;
            int localHeight = height;
            int rotX = localDepth * cos + localX * sin >> 12;
            int rotDepth = localDepth * sin - localX * cos >> 12;
            int relX = rotX - projX;
            int relDepth = rotDepth - projY;
            int relHeight = localHeight - projZ;
            if (relDepth == 0) {
                relDepth = 1;
            }
            screenX = 120 + relX * focalLength / relDepth;
            topY = horizonY - relHeight * focalLength / relDepth;
            scale = 2949120 / depthZ;
            baseY = topY;
        } else {
            int worldX = (menuStateD[row] * depth >> 12) + lateral + menuStateA[row];
            int worldY = (menuStateF[row] * depth >> 12) + menuStateC[row];
            screenX = 120 + worldX * focalLength / depthZ;
            baseY = horizonY - worldY * focalLength / depthZ;
            topY = height == 0 ? baseY : horizonY - (worldY + height) * focalLength / depthZ;
            scale = 2949120 / depthZ;
        }
        out[0] = screenX;
        out[1] = topY;
        out[2] = scale;
        out[3] = baseY;
        return true;
    }

    private static void drawScene() throws Exception {
        prepareFrame();
        resetClip();
        mirrorView = player.reversed;
        if (mirrorView) {
            if (Actor.isLinked(entityFrames[player.track], player.track)) {
                mirrorView = !mirrorView;
            } else if (Actor.isLinked(entityKinds[player.track], player.track)) {
                mirrorView = !mirrorView;
            }
        }
        updateScenery();
        updateSky();
        resetClip();
        int height = GameCanvas.sceneryImage.getHeight();
        int groundTop;
        if ((groundTop = skyTop + skyImage.getHeight() + (sceneryTop - skyTop) + height - skyImage.getHeight()) > groundBottom) {
            height = Math.min(height, groundBottom - sceneryTop);
            groundTop = groundBottom;
        }
        if (menuStateJ[10] > 0) {
            resetClip();
            Graphics g;
            int fillX;
            int fillY;
            int fillW;
            int fillH;
            if (GameCanvas.shakeY > 0) {
                GameCanvas.graphics.setColor(skyColor);
                g = GameCanvas.graphics;
                fillX = 0 - shakeX;
                fillY = 32 - GameCanvas.shakeY;
                fillW = 240;
                fillH = GameCanvas.shakeY;
                g.fillRect(fillX, fillY, fillW, fillH);
            } else if (GameCanvas.shakeY < 0) {
                GameCanvas.graphics.setColor(bottomColor);
                g = GameCanvas.graphics;
                fillX = 0 - shakeX;
                fillY = 320;
                fillW = 240;
                fillH = -GameCanvas.shakeY;
                g.fillRect(fillX, fillY, fillW, fillH);
            }
            GameCanvas.graphics.clipRect(menuStateI[10], 32, menuStateJ[10], 288);
            int skyHeight = skyImage.getHeight();
            int skyBottom;
            if ((skyBottom = skyTop + skyHeight) > groundBottom) {
                skyHeight = groundBottom - skyTop;
            }
            if (skyTop > 32) {
                GameCanvas.graphics.setColor(skyColor);
                GameCanvas.graphics.fillRect(0 - shakeX, 32, 240, (skyTop + skyHeight) * 220 / 220 - skyHeight - 32);
            }
            if (skyHeight > 0) {
                drawRegionClipped(GameCanvas.graphics, skyImage, 0, 0, 240 - skyScroll, skyHeight, 0, skyScroll - shakeX,
                        (skyTop + skyHeight) * 220 / 220 - skyHeight, 0);
                drawRegionClipped(GameCanvas.graphics, skyImage, 240 - skyScroll, 0, skyScroll, skyHeight, 0, -shakeX,
                        (skyTop + skyHeight) * 220 / 220 - skyHeight, 0);
            }
            if (height > 0 && (viewAngle <= 192 || viewAngle >= 832 || cameraMode != 1)) {
                int segment = player.track;
                int edgeX = menuSpanA[10];
                Graphics target;
                Image image;
                int srcX;
                int srcY;
                int srcW;
                int srcH;
                int transform;
                int destX;
                int destY;
                if (cameraMode == 1 && (segment == 0 || segment == 1 || segment == 8 || segment == 9 || segment == 10
                        || segment == 11 || segment == 7 || segment == 4 || segment == 2 || segment == 12
                        || segment == 13 || segment == 14 || segment == 15)
                        && (viewAngle < 256 && viewAngle > -256 || viewAngle > -1280 && viewAngle < -768
                        || viewAngle < 1280 && viewAngle > 768) && edgeX >= 0
                        && edgeX <= 240) {
                    if (viewAngle < 512 && viewAngle > -512) {
                        sceneryScroll = smoothScroll(edgeX);
                        if (viewAngle == 0) {
                            sceneryRestScroll = sceneryScroll;
                        }
                        int capX = sceneryScroll - shakeX;
                        int capY = (skyTop + skyHeight) * 220 / 220 + (sceneryTop - skyTop) - skyHeight;
                        drawRegionClipped(GameCanvas.graphics, sceneryLeftCap, 0, 0, sceneryLeftCap.getWidth(),
                                GameCanvas.sceneryImage.getHeight() > height
                                ? sceneryLeftCap.getHeight() - (GameCanvas.sceneryImage.getHeight() - height)
                                : sceneryLeftCap.getHeight(), 0, capX,
                                capY + (height > GameCanvas.sceneryImage.getHeight() ? GameCanvas.sceneryImage.getHeight() : height), 40);
                        target = GameCanvas.graphics;
                        image = GameCanvas.sceneryImage;
                        srcX = 0;
                        srcY = 0;
                        srcW = 240 - sceneryScroll > GameCanvas.sceneryImage.getWidth() ? GameCanvas.sceneryImage.getWidth() : 240 - sceneryScroll;
                        srcH = height > GameCanvas.sceneryImage.getHeight() ? GameCanvas.sceneryImage.getHeight() : height;
                        transform = 0;
                        destX = capX;
                        destY = capY;
                    } else {
                        sceneryScroll = smoothScroll(edgeX + shapeSizes[10]);
                        if (viewAngle == 1024 || viewAngle == -1024) {
                            sceneryRestScroll = sceneryScroll;
                        }
                        int capX = sceneryScroll - shakeX;
                        int capY = (skyTop + skyHeight) * 220 / 220 + (sceneryTop - skyTop) - skyHeight;
                        drawRegionClipped(GameCanvas.graphics, sceneryRightCap, 0, 0, sceneryRightCap.getWidth(),
                                GameCanvas.sceneryImage.getHeight() > height
                                ? sceneryRightCap.getHeight() - (GameCanvas.sceneryImage.getHeight() - height)
                                : sceneryRightCap.getHeight(), 0, capX,
                                capY + (height > GameCanvas.sceneryImage.getHeight() ? GameCanvas.sceneryImage.getHeight() : height), 36);
                        target = GameCanvas.graphics;
                        image = GameCanvas.sceneryImage;
                        srcX = 240 - sceneryScroll < 0 ? 0 : 240 - sceneryScroll;
                        srcY = 0;
                        srcW = sceneryScroll > GameCanvas.sceneryImage.getWidth() ? GameCanvas.sceneryImage.getWidth() : sceneryScroll;
                        srcH = height > GameCanvas.sceneryImage.getHeight() ? GameCanvas.sceneryImage.getHeight() : height;
                        transform = 0;
                        destX = -shakeX + (240 - sceneryScroll < 0 ? sceneryScroll - 240 : 0);
                        destY = capY;
                    }
                } else {
                    drawRegionClipped(GameCanvas.graphics, GameCanvas.sceneryImage, 0, 0, 240 - sceneryScroll, height, 0, sceneryScroll - shakeX,
                            (skyTop + skyHeight) * 220 / 220 + (sceneryTop - skyTop) - skyHeight, 0);
                    target = GameCanvas.graphics;
                    image = GameCanvas.sceneryImage;
                    srcX = 240 - sceneryScroll;
                    srcY = 0;
                    srcW = sceneryScroll;
                    srcH = height;
                    transform = 0;
                    destX = -shakeX;
                    destY = (skyTop + skyHeight) * 220 / 220 + (sceneryTop - skyTop) - skyHeight;
                }
                drawRegionClipped(target, image, srcX, srcY, srcW, srcH, transform, destX, destY, 0);
            }
            if (groundTop < groundBottom) {
                GameCanvas.graphics.setColor(groundColor);
                GameCanvas.graphics.fillRect(0 - shakeX, groundTop, 240, groundBottom - groundTop);
            }
        }
        for (int index = 0; index < 2; index++) {
            queueActor(enemies3[index]);
        }
        for (int index = 0; index < (screenMode == 85 ? 2 : 4); index++) {
            queueActor(enemies[index]);
        }
        for (int index = 0; index < 3; index++) {
            if (enemies2[index] != null) {
                queueActor(enemies2[index]);
            }
        }
        queueActor(boss);
        if (screenMode != 76 && screenMode != 77 && screenMode != 74) {
            queueActor(player);
        }
        drawOverlay();
        if (player.effectLevel > 2) {
            resetClip();
            setClip(1, 33, 238, 286);
            for (int line = 0; line < 5; line++) {
                int dirX = MathUtil.sinTable[512 - gridPairs[line][0] & 0x7ff] << 4;
                int dirY = MathUtil.sinTable[gridPairs[line][0] & 0x7ff] << 4;
                int length = (60 - speedLineOffset + gridPairs[line][1]) / 10;
                Graphics g;
                int color;
                if (gridPairs[line][0] >= 624 && gridPairs[line][0] <= 1416) {
                    g = GameCanvas.graphics;
                    color = GameCanvas.lineColorA;
                } else {
                    g = GameCanvas.graphics;
                    color = lineColorB;
                }
                g.setColor(color);
                GameCanvas.graphics.drawLine(120 + (dirX * 20 >> 12), 170 + speedLineOffset + (dirY * 20 >> 12),
                        120 + speedLineShift + (dirX * length >> 12), 170 + speedLineOffset + (dirY * length >> 12));
            }
            if (player.effectLevel > 3) {
                int frame = frameCounter >> 1 & 7;
                int[] points = streakFrames[frame];
                for (int p = 0; p < points.length; p++) {
                    int base = points[p] * 3;
                    int x1 = streakPoints[base] + player.screenX - player.tilt * 15;
                    int y1 = streakPoints[base + 1] + player.screenY;
                    int y2 = 320 - streakPoints[base + 2];
                    // The streak points away from the vanishing point at (120, 125).
                    int x2 = y1 == 125 ? x1 : 120 - ((120 - x1 << 12) / (125 - y1) * (125 - y2) >> 12);
                    GameCanvas.graphics.setColor(14600869);
                    GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    // Averages the last two scroll targets and eases toward them.
    private static int smoothScroll(int target) {
        int sum = 0;
        if (historyIndex == -1) {
            for (int index = 0; index < 2; index++) {
                scrollHistory[index] = target;
            }
            GameCanvas.smoothedScroll = target;
            historyIndex = 0;
        } else {
            scrollHistory[historyIndex] = target;
            historyIndex++;
            historyIndex %= 2;
            for (int index = 0; index < 2; index++) {
                sum += scrollHistory[index];
            }
            int average = sum / 2;
            if (GameCanvas.smoothedScroll > average && !scrollRising) {
                GameCanvas.smoothedScroll = average;
            } else if (GameCanvas.smoothedScroll < average && scrollRising) {
                GameCanvas.smoothedScroll = average;
            } else {
                boolean rising;
                if (GameCanvas.smoothedScroll > average && GameCanvas.smoothedScroll - average > 1) {
                    GameCanvas.smoothedScroll--;
                    rising = false;
                    scrollRising = rising;
                } else if (GameCanvas.smoothedScroll < average && average - GameCanvas.smoothedScroll > 1) {
                    GameCanvas.smoothedScroll++;
                    rising = true;
                    scrollRising = rising;
                }
            }
        }
        return GameCanvas.smoothedScroll;
    }

    private static int linkBefore(int node, int dir) {
        int prevDir = dir == 0 ? 3 : dir - 1;
        int link = neighbourTable[node][prevDir];
        if (neighbourTable[node][prevDir] != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    private static int linkAfter(int node, int dir) {
        int nextDir = (dir + 1) % 4;
        int link;
        if ((link = neighbourTable[node][nextDir]) != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    private static int linkAhead(int node, int dir) {
        int link;
        if ((link = neighbourTable[node][dir]) != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    // Projects an actor and inserts it into its row's draw list, sorted by depth.
    private static void queueActor(Actor actor) {
        if (!actor.active) {
            return;
        }
        int shiftIndex = bestScore2 >= 0 ? 2 : 0;
        int dir = currentQuadrant();
        int row;
        int depth;
        if (actor.reversed != player.reversed && player.track == actor.track) {
            row = segmentCounts[actor.track] - 1 - actor.segment - rowIndex[shiftIndex];
            depth = 1024 - actor.progress;
        } else {
            row = actor.segment - rowIndex[shiftIndex];
            depth = actor.progress;
        }
        int actorDepth = depth;
        int lateral = actor.lateral;
        if (2 == actor.type || 3 == actor.type || 1 == actor.type) {
            int distance = actor.distanceTo(player);
            if (player.track != actor.track && distance >= 0 && distance <= 10240) {
                int facing = (player.direction + player.turn + 4) % 4;
                int onLeft = 0;
                int onRight = 0;
                int ahead = 0;
                if (linkBefore(player.node, facing) == actor.track) {
                    onLeft = 1;
                } else if (linkAfter(player.node, facing) == actor.track) {
                    onRight = 1;
                } else if (linkAhead(player.node, facing) == actor.track) {
                    ahead = 1;
                }
                if (dir != actor.direction && dir != (actor.direction + 2) % 4) {
                    int width = cameraRadius[player.node];
                    int playerEnd = segmentCounts[player.track] + width / 2;
                    int actorEnd = segmentCounts[actor.track] + width / 2;
                    int actorStart = -(width / 2);
                    int turnedDepth;
                    if (onLeft != 0) {
                        if (actor.lateral > 0) {
                            row = playerEnd - rowIndex[shiftIndex];
                            turnedDepth = actor.lateral;
                        } else {
                            row = playerEnd - 1 - rowIndex[shiftIndex];
                            turnedDepth = actor.lateral + 1024;
                        }
                        actorDepth = turnedDepth;
                    } else if (onRight != 0) {
                        if (actor.lateral > 0) {
                            row = playerEnd - 1 - rowIndex[shiftIndex];
                            turnedDepth = 1024 - actor.lateral;
                        } else {
                            row = playerEnd - rowIndex[shiftIndex];
                            turnedDepth = -actor.lateral;
                        }
                        actorDepth = turnedDepth;
                    }
                    lateral = (actor.segment - (actor.segment < 0 ? actorStart : actorEnd)) * 1024 + actor.progress;
                    if (Actor.isLeftTurn(dir, actor.direction)) {
                        lateral = -lateral;
                    }
                } else {
                    if ((!Actor.isLeftTurn(facing, dir) || onLeft == 0) && (!Actor.isRightTurn(facing, dir) || onRight == 0)
                            && (facing != dir || ahead == 0)) {
                        return;
                    }
                    row += segmentCounts[player.track] + cameraRadius[trackIndex];
                }
            } else if (player.track != actor.track) {
                return;
            }
        }
        int[] out;
        if (row < 9 && row >= 0 && project(out = new int[4], row, lateral, actorDepth, actor.height, actor.type == 0)) {
            actor.screenX = out[0];
            actor.screenY = out[1];
            actor.scale = out[2];
            actor.baseY = out[3];
            short count = frontSpriteCounts[row];
            Actor[] actors = entityGrid[row];
            int slot = 0;
            if (count < actors.length) {
                for (; slot < count && actors[slot].progress >= actorDepth; slot++) {}
                for (int index = count; index > slot; index--) {
                    actors[index] = actors[index - 1];
                }
                actors[slot] = actor;
                frontSpriteCounts[row]++;
            }
            if (actor.type == 0 || actor.type == 4) {
                backSprites[row][backSpriteCounts[row]] = actor;
                backSpriteCounts[row]++;
            }
        }
    }

    private static void expireHazard() {
        if (objectCount > 0) {
            for (int index = 0; index < 9; index++) {
                if (hazardRow[hazardSlot] == rowIndex[index]) {
                    return;
                }
            }
            objectCount--;
        }
    }

    private static void spawnHazard() {
        boolean side = MathUtil.randomRange(0, 2) == 0;
        if (!canEnterSegment(rowIndex[9], side)) {
            return;
        }
        if (objectCount < 1) {
            hazardRow[hazardSlot] = rowIndex[9];
            hazardSide[hazardSlot] = side;
            hazardAngle[hazardSlot] = MathUtil.randomRange(0, 2) == 0 ? 0 : 180;
            hazardTimer[hazardSlot] = 0;
            hazardHit[hazardSlot] = false;
            hazardType[hazardSlot] = MathUtil.randomRange(0, 2) == 0 ? 12 : 13;
            hazardSlot++;
            hazardSlot %= 1;
            objectCount++;
        }
    }

}
