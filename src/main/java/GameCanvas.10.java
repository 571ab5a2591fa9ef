import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] ID_RANGE_FULL = {30, 31, 32, 33, 34};
    static final int[] ID_RANGE_SHORT = {31, 32, 33, 34};
    static Graphics graphics;
    static boolean optionFlag;
    static int stateCounter;
    static int phase;
    static int subPhase;
    static boolean fastTiming;
    static int loopCounter;
    static int menuIndex;
    static int menuOffset;
    static int menuCount;
    static int selectedItem;
    static int focalLength;
    static int cameraHeight;
    static int scrollPosition;
    static int cameraAngle2;
    static int cameraSide;
    static int cameraRoll;
    static int cameraSegment;
    static int cameraSegmentOffset;
    static int cameraLateral;
    static int cooldownTimer;
    static int horizonY;
    static int colorB;
    static int fogNear;
    static int fogEnd;
    static Image[][] levelImages;
    static int cellWidth;
    static byte bodyFlag;
    static short[] mapData;
    static byte[] segmentCounts;
    static short[] segmentOffsets;
    static byte[] colFlags;
    static byte[] heightData;
    static byte[] segmentFlags;
    static int bestScore2;
    static int[] cameraRadius;
    static int projZ;
    static boolean sideView;
    static int cameraPosition;
    static int splitSegment;
    static int trackIndex;
    static int[] actorDir;
    static int stageIndex;
    static long elapsedMillis;
    static int bonusTier;
    static int distanceRank;
    static int[] bandLeft;
    static int[][] hitboxXA;
    static int[][] colorIndexA;
    static int[][] hitboxXB;
    static int[][] colorIndexB;
    static byte[][] columnKinds;
    static byte[][] groupFlags;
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
    static short[] backSpriteCounts;
    static int groundBottom;
    static int[] menuSpanA;
    static int[] menuSpanB;
    static int[] shapeSizes;
    static Actor player;
    static boolean crashed;
    static boolean wrapEnabled;
    static int viewLeft;

    static void updateBonus() {
        bonusTier = actorDir[stageIndex] > 0 && elapsedMillis >= 60000L ? 2
                : actorDir[stageIndex] > 0 && elapsedMillis >= 30000L ? 1 : -1;
    }

    private static void projectTrack() throws Exception {
        int endX = 0;
        int endDepth = 0;
        int endZ = 0;
        int rowCount = 10;
        int segment;
        int heightSegment;
        if (bestScore2 >= 0) {
            segment = cameraSegment - 2;
            heightSegment = player.segment - 2;
            rowCount += 2;
        } else {
            segment = cameraSegment;
            heightSegment = player.segment;
        }
        int angle = GameCanvas.cameraRoll;
        byte pitch = segment >= 0 && segment < segmentCounts[player.track]
                ? heightData[segmentOffsets[player.track] + segment] : (byte) 0;
        int worldX = -cameraLateral;
        int worldDepth = -cameraSegmentOffset;
        int worldHeight = -cameraHeight;
        int heightOffset = heightSegment >= 0 && heightSegment < segmentCounts[player.track]
                ? player.progress * MathUtil.sinTable[512 - heightData[segmentOffsets[player.track] + heightSegment] & 0x7ff] >> 12
                : 0;
        if (heightSegment != segment && segment >= 0 && segment < segmentCounts[player.track]) {
            heightOffset += MathUtil.sinTable[512 - heightData[segmentOffsets[player.track] + segment] & 0x7ff] << 10 >> 12;
        }
        int worldZ = worldHeight - (heightOffset + cooldownTimer);
        int roadWidth = cellWidth << 1;
        short stepDepth = 0;
        int row;
        for (row = 0; row < rowCount; row++) {
            frontSpriteCounts[row] = 0;
            backSpriteCounts[row] = 0;
            int stepX = -MathUtil.sinTable[512 - angle & 0x7ff];
            stepDepth = MathUtil.sinTable[pitch & 0x7ff];
            short stepZ = MathUtil.sinTable[512 - pitch & 0x7ff];
            cameraOffsets[row] = segment;
            menuStateA[row] = worldX;
            menuStateB[row] = worldDepth;
            menuStateC[row] = worldZ;
            menuStateD[row] = stepX;
            menuStateE[row] = stepDepth;
            menuStateF[row] = stepZ;
            int startX = worldX - cellWidth;
            int startDepth = worldDepth;
            int startZ = worldZ;
            worldX += stepX >> 2;
            worldDepth += stepDepth >> 2;
            worldZ += stepZ >> 2;
            endX = worldX - cellWidth;
            endDepth = worldDepth;
            endZ = worldZ;
            shapeSizes[row] = 0;
            menuStateG[row] = 0;
            if (endDepth >= 500) {
                // clip the segment against the near plane
                if (startDepth < 500) {
                    startX = (endX - startX) * (500 - startDepth) / (endDepth - startDepth) + startX;
                    startZ = (endZ - startZ) * (500 - startDepth) / (endDepth - startDepth) + startZ;
                    startDepth = 500;
                }
                int projScale = (focalLength << 12) / startDepth;
                int screenY = horizonY - (startZ * projScale >> 12);
                int screenX = 120 + (startX * projScale >> 12);
                int screenW = roadWidth * projScale >> 12;
                if (screenW < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                } else if (screenW > 518) {
                    int overflow = screenW - 518;
                    screenX += (overflow >> 1) + overflow * cameraLateral / (cellWidth << 1);
                    screenW = 518;
                }
                menuSpanA[row] = screenX;
                menuSpanB[row] = screenY;
                shapeSizes[row] = screenW;
                menuStateG[row] = projScale;
            }
            byte nextPitch;
            if (++segment >= 0 && segment < segmentCounts[player.track]) {
                if (bestScore2 < 0) {
                    angle += colFlags[segmentOffsets[player.track] + segment];
                }
                nextPitch = heightData[segmentOffsets[player.track] + segment];
            } else {
                nextPitch = 0;
            }
            pitch = nextPitch;
        }
        shapeSizes[row] = 0;
        menuStateG[row] = 0;
        if (endDepth >= 500 && stepDepth > 0) {
            int projScale = (focalLength << 12) / endDepth;
            int screenY = horizonY - (endZ * projScale >> 12);
            int screenX = 120 + (endX * projScale >> 12);
            int screenW = roadWidth * projScale >> 12;
            menuStateA[row] = worldX;
            menuStateB[row] = worldDepth;
            menuStateC[row] = worldZ;
            if (screenW < 22) {
                screenX += screenW - 22 >> 1;
                screenW = 22;
            }
            menuSpanA[row] = screenX;
            menuSpanB[row] = screenY;
            shapeSizes[row] = screenW;
            menuStateG[row] = projScale;
        }
    }

    private static void drawRoadFlat() {
        int segment = GameCanvas.cameraSegment;
        groundBottom = 320;
        int topY = 320;
        int left = 0 - viewLeft;
        resetClip();
        graphics.setColor(16711680);
        int rowCount = 10;
        if (bestScore2 >= 0) {
            rowCount += 2;
        }
        for (int row = 0; row < rowCount; row++) {
            if (bestScore2 < 0 && (cameraOffsets[row] == segmentCounts[player.track] || cameraOffsets[row] == 0)) {
                projZ = -menuStateC[row];
            }
            if (shapeSizes[row] != 0 && shapeSizes[row + 1] != 0) {
                menuStateH[row] = topY;
                menuStateI[row] = left;
                menuStateJ[row] = 240;
                int nearX = menuSpanA[row];
                int nearY = menuSpanB[row];
                int nearW = shapeSizes[row];
                int farX = menuSpanA[row + 1];
                int farY = menuSpanB[row + 1];
                int farW = shapeSizes[row + 1];
                int useScenery = segment >= 0 && segment < segmentCounts[player.track] && bestScore2 < 0 ? 0 : 1;
                int newBottom;
                if (bestScore2 < 0) {
                    if (nearY < farY) {
                        topY = Math.min(nearY, topY);
                        menuStateH[row] = topY;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= groundBottom) {
                            y = groundBottom - 1;
                        } else if (y >= 320) {
                            y = 319;
                        }
                        farY = Math.max(farY, 32);
                        if (y >= farY && menuStateJ[row] > 0) {
                            if (useScenery == 0) {
                                // interpolate position and width line by line in 16.16 fixed point
                                int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                                int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                                int xFixed = (nearX << 16) + (y - nearY) * stepX;
                                int wFixed = (nearW << 16) + (y - nearY) * stepW;
                                if (0 < bodyFlag) {
                                    Image[] images = levelImages[0];
                                    while (y >= farY) {
                                        int width = wFixed >> 16;
                                        int level = width - 22 >> 2;
                                        if (level >= images.length - 1) {
                                            level = images.length - 1;
                                        }
                                        int imageWidth = images[level].getWidth();
                                        int drawX = (xFixed >> 16) - (imageWidth - width >> 1);
                                        int srcX = mapData[level] * 0;
                                        int destX = drawX + srcX;
                                        int srcWidth = imageWidth - (srcX + mapData[level] * 0);
                                        int overLeft = destX - menuStateI[row];
                                        if (overLeft < 0) {
                                            srcWidth += overLeft;
                                            srcX -= overLeft;
                                            destX = menuStateI[row];
                                        }
                                        int overRight = menuStateI[row] + menuStateJ[row] - (destX + srcWidth);
                                        if (overRight < 0) {
                                            srcWidth += overRight;
                                        }
                                        if (srcWidth > 0) {
                                            drawRegionClipped(graphics, images[level], srcX, 0, srcWidth, 1, 0, destX, y, 20);
                                        }
                                        y--;
                                        xFixed -= stepX;
                                        wFixed -= stepW;
                                    }
                                    newBottom = y + 1;
                                } else {
                                    newBottom = farY;
                                }
                            } else {
                                projectSegment(row);
                                newBottom = farY;
                            }
                            groundBottom = newBottom;
                        }
                    }
                } else {
                    projectSegment(row);
                    newBottom = farY;
                    groundBottom = newBottom;
                }
            }
            segment++;
        }
        menuStateI[rowCount] = left;
        menuStateJ[rowCount] = 240;
    }

    private static void drawRoadTextured() {
        int leftLanes = 0;
        int rightLanes = 0;
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int edgesStarted = 0;
        int drawLeftEdge = 0;
        int drawRightEdge = 0;
        int segment = GameCanvas.cameraSegment;
        groundBottom = 320;
        int topY = 320;
        int left = 0 - viewLeft;
        int wrapIndex = 0;
        int splitView = bestScore2 < 0 && sideView || bestScore2 >= 0 && (cameraSide == 1 || cameraSide == 3) ? 1 : 0;
        int swapColors = cameraSide != 0 && cameraSide != 3 ? 0 : 1;
        resetClip();
        int rowCount = 10;
        if (bestScore2 >= 0) {
            rowCount += 2;
        }
        for (int row = 0; row < rowCount; row++) {
            byte flags;
            int outside;
            if (segment >= 0 && segment < segmentCounts[player.track]) {
                flags = columnKinds[player.track][segment];
                outside = 0;
            } else {
                outside = 1;
                if ((wrapIndex = segment < 0 ? cameraPosition + segment : segment - segmentCounts[player.track]) > cameraPosition - 1) {
                    wrapIndex = cameraPosition - 1;
                }
                flags = groupFlags[trackIndex][wrapIndex];
            }
            if (shapeSizes[row] != 0 && shapeSizes[row + 1] != 0) {
                menuStateH[row] = topY;
                menuStateI[row] = left;
                menuStateJ[row] = 240;
                int nearX = menuSpanA[row];
                int nearY = menuSpanB[row];
                int nearW = shapeSizes[row];
                int farX = menuSpanA[row + 1];
                int farY = menuSpanB[row + 1];
                int farW = shapeSizes[row + 1];
                if (outside == 0) {
                    leftLanes = segmentFlags[segmentOffsets[player.track] + segment] >> 2 & 3;
                    rightLanes = segmentFlags[segmentOffsets[player.track] + segment] >> 4 & 3;
                }
                // narrow the road by the closed lanes on each side
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                } else if (leftLanes + rightLanes >= bodyFlag) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    int nearLaneW = nearW / bodyFlag;
                    int farLaneW = farW / bodyFlag;
                    int nearShift = nearLaneW * leftLanes;
                    int farShift = farLaneW * leftLanes;
                    roadNearX = nearX + nearShift;
                    roadNearW = nearW - (nearShift + nearLaneW * rightLanes);
                    roadFarX = farX + farShift;
                    roadFarW = farW - (farShift + farLaneW * rightLanes);
                }
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    edgesStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                if (nearY >= 32 && farY <= 320) {
                    int depth = menuStateB[row];
                    int fog = depth > fogNear ? (depth - fogNear << 8) / (fogEnd - fogNear) : 0;
                    int right = left + 240;
                    if (nearY < farY) {
                        topY = Math.min(nearY, topY);
                        menuStateH[row] = topY;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= groundBottom) {
                            y = groundBottom - 1;
                        } else if (y >= 320) {
                            y = 319;
                        }
                        int top = Math.max(farY, 32);
                        if (y >= top && menuStateJ[row] > 0) {
                            if ((flags & 0xc0) == 64 || (flags & 0xc0) == 192) {
                                int style = (flags & 0xc0) == 192 ? 0 : flags & 0xf;
                                int parity = (swapColors != 0 ? segment : segment + 1) & 1;
                                int leftColor = blend(colorB, (swapColors != 0 ? hitboxXB : hitboxXA)[style][parity], fog);
                                int leftEdgeColor = blend(colorB, (swapColors != 0 ? colorIndexB : colorIndexA)[style][parity], fog);
                                int rightColor = blend(colorB, (swapColors != 0 ? hitboxXA : hitboxXB)[style][parity], fog);
                                int rightEdgeColor = blend(colorB, (swapColors != 0 ? colorIndexA : colorIndexB)[style][parity], fog);
                                int edgeWidth = bandLeft[style];
                                int farScale = menuStateG[row + 1];
                                if (outside == 0 && bestScore2 < 0) {
                                    if (edgesStarted == 0) {
                                        int nearEdge = edgeWidth * menuStateG[row] >> 12;
                                        leftEdge = roadNearX - nearEdge;
                                        drawLeftEdge = 1;
                                        rightEdge = roadNearX + roadNearW + nearEdge;
                                        drawRightEdge = 1;
                                        edgesStarted = 1;
                                    }
                                    int farEdge = edgeWidth * farScale >> 12;
                                    int leftLimit = 0;
                                    if (drawLeftEdge != 0) {
                                        int fromX = leftEdge;
                                        int toX;
                                        leftEdge = toX = roadFarX - farEdge;
                                        fillSpan(fromX, toX, roadNearX + 2, roadFarX + 2, nearY, top, left, leftEdgeColor, leftColor);
                                        leftLimit = Math.max(roadNearX, roadFarX);
                                    }
                                    if (drawRightEdge != 0) {
                                        int fromX = rightEdge;
                                        int toX;
                                        rightEdge = toX = roadFarX + roadFarW + farEdge;
                                        fillSpanMirrored(fromX, toX, roadNearX + roadNearW - 2, roadFarX + roadFarW - 2, nearY, top, leftLimit, right, rightEdgeColor, rightColor);
                                    }
                                } else if (splitView != 0) {
                                    int middle = menuSpanA[row] + (shapeSizes[row] >> 1);
                                    GameCanvas.graphics.setColor(leftColor);
                                    GameCanvas.graphics.fillRect(left, top, middle, nearY - top);
                                    GameCanvas.graphics.setColor(rightColor);
                                    GameCanvas.graphics.fillRect(left + middle, top, right - (left + middle), nearY - top);
                                } else {
                                    Graphics target;
                                    int color;
                                    if (wrapIndex < splitSegment) {
                                        target = GameCanvas.graphics;
                                        color = leftColor;
                                    } else {
                                        target = GameCanvas.graphics;
                                        color = rightColor;
                                    }
                                    target.setColor(color);
                                    GameCanvas.graphics.fillRect(left, top, right - left, nearY - top);
                                }
                            }
                            groundBottom = top;
                        }
                    }
                }
                segment++;
                if ((flags & 0x20) != 0) {
                    edgesStarted = 0;
                }
            } else {
                segment++;
            }
        }
    }

    private static void fillSpan(int nearX, int farX, int nearInnerX, int farInnerX, int bottom, int top, int clipLeft, int edgeColor, int fillColor) {
        int cutY = bottom;
        int cornerX;
        int cornerY;
        int tipX;
        if (farX > nearX) {
            if (nearX < clipLeft) {
                cutY = top + (bottom - top) * (clipLeft - farX) / (nearX - farX) + 1;
                nearX = clipLeft;
            }
            cornerX = nearX;
            cornerY = top;
            tipX = farX;
        } else {
            if (farX < clipLeft) {
                farX = clipLeft;
            }
            cornerX = farX;
            cornerY = bottom;
            tipX = nearX;
        }
        int innerX;
        if ((innerX = Math.max(nearInnerX, farInnerX)) > clipLeft) {
            if (innerX > tipX) {
                graphics.setColor(edgeColor);
                graphics.fillRect(cornerX, top, innerX - cornerX, bottom - top);
            }
            graphics.setColor(fillColor);
            if (tipX > clipLeft) {
                graphics.fillTriangle(nearX, cutY, farX, top, cornerX, cornerY);
            }
            if (cornerX > clipLeft) {
                graphics.fillRect(clipLeft, top, cornerX - clipLeft, bottom - top);
            }
        }
    }

    private static void fillSpanMirrored(int nearX, int farX, int nearInnerX, int farInnerX, int bottom, int top, int clipLeft, int clipRight, int edgeColor, int fillColor) {
        int cutY = bottom;
        int cornerX;
        int tipX;
        int cornerY;
        if (farX < nearX) {
            if (nearX > clipRight) {
                cutY = top + (bottom - top) * (clipRight - farX) / (nearX - farX) + 1;
                nearX = clipRight;
            }
            cornerX = nearX;
            tipX = farX;
            cornerY = top;
        } else {
            if (farX > clipRight) {
                farX = clipRight;
            }
            cornerX = farX;
            tipX = nearX;
            cornerY = bottom;
        }
        int innerX;
        if ((innerX = Math.min(nearInnerX, farInnerX)) < clipRight) {
            if (innerX < tipX) {
                graphics.setColor(edgeColor);
                if (innerX < clipLeft) {
                    innerX = clipLeft;
                }
                graphics.fillRect(innerX, top, cornerX - innerX, bottom - top);
            }
            graphics.setColor(fillColor);
            if (tipX < clipRight) {
                graphics.fillTriangle(nearX, cutY, farX, top, cornerX, cornerY);
            }
            if (cornerX < clipRight) {
                graphics.fillRect(cornerX, top, clipRight - cornerX, bottom - top);
            }
        }
    }

    private static void projectSegment(int row) {
        groundBottom = menuSpanB[row];
        menuStateH[row] = 320;
        int loopLength = cameraRadius[trackIndex];
        int segment = cameraOffsets[row];
        int target;
        boolean first;
        boolean second;
        if (cameraOffsets[row] >= 0 && cameraOffsets[row] < segmentCounts[player.track]) {
            target = segment;
            first = true;
            second = true;
        } else {
            // outside the track: mirror the index back onto the loop
            if ((cameraAngle2 > 256 && cameraAngle2 < 1280 || cameraAngle2 < -768 && cameraAngle2 > -1792) && bestScore2 < 0
                    || wrapEnabled && bestScore2 >= 0 && !crashed) {
                if (cameraOffsets[row] >= segmentCounts[player.track]) {
                    segment = segmentCounts[player.track] + (loopLength - (segment - segmentCounts[player.track]));
                } else if (cameraOffsets[row] < 0) {
                    segment = -loopLength - segment - 1;
                }
            }
            target = segment;
            first = true;
            second = sideView;
        }
        drawSpan(target, first, second, false);
    }
}
