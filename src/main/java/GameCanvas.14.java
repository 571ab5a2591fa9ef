import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean drawEnabled;
    static int screenMode;
    static int viewMode;
    static int viewIndex;
    static int cellWidth;
    static byte[] segmentCounts;
    static int bestScore2;
    static int[][] cellIds;
    static int[][] actorAnimTimes;
    static int cpValue;
    static int cqValue;
    static int currentStage;
    static int currentLevel;
    static int gameState;
    static byte[] actionKinds;
    static short[][] actionFrames;
    static byte[] hitboxKinds;
    static byte[] edgeTexA;
    static byte[][] faceTextures;
    static byte[] edgeTexB;
    static int extraOffset;
    static int[] polyColors;
    static short[] shapeSides;
    static short[] shapeOffsets;
    static int colorLight;
    static int colorBottomAlt;
    static int colorDark;
    static int colorDarkAlt;
    static int colorEdge;
    static int iconWidth;
    static int iconY;
    static int iconX;
    static Actor player;
    static int activeEffects;
    static int markerShapeDefault;
    static int markerShapeAnimating;

    // Emits the triangles of one track cell: the block body, its edge trim and the shapes layered on it.
    private static void drawRoadSegment(int shapeCode, int trackDepth, int segmentIndex, boolean isFlipped, int colorState,
            int offsetX, int centerAdjust, int offsetY, int currentCurve, boolean isLeft,
            boolean isJunction) {
        int reversed = player.flipped && bestScore2 >= 0 && isLeft ? 1 : 0;
        short[] record = new short[11];
        short slope = MathUtil.sinTable[512 - currentCurve & 0x7ff];
        int baseDepth = centerAdjust + segmentIndex * 1024;
        int passCount = 1;
        // bit 1: main shape, bit 2: cursor marker, bits 4 and 8: edge shapes
        int pendingLayers = 1;
        int edgeIndex = 0;
        int tileCode = trackDepth;
        int cursorVisible = gameState != 6 && gameState != 0 && gameState != 5 && gameState != 3 && gameState != 8
                && (gameState != 10 || activeEffects != 0) ? 0 : 1;
        if (trackDepth != -1) {
            if (screenMode != 76 && screenMode != 77 && cursorVisible != 0 && trackDepth != 12288 && cpValue == player.lane
                    && segmentIndex == (player.flipped ? segmentCounts[player.lane] - 1 - cqValue : cqValue)) {
                pendingLayers = 3;
                passCount++;
            }
            if ((trackDepth & 0xc0) == 64) {
                edgeIndex = trackDepth & 0xf;
                if (hitboxKinds[edgeIndex] != -1) {
                    if ((hitboxKinds[edgeIndex] & (player.flipped ? 2 : 1)) != 0) {
                        pendingLayers |= 4;
                        passCount++;
                    }
                    if ((hitboxKinds[edgeIndex] & (player.flipped ? 1 : 2)) != 0) {
                        pendingLayers |= 8;
                        passCount++;
                    }
                }
            }
            if ((trackDepth & 0xc0) == 192) {
                int blockFlags = colorState;
                int left = -cellWidth + offsetX;
                int right = cellWidth + offsetX;
                int nearTop = offsetY + iconX + (reversed != 0 ? slope << 10 >> 12 : 0);
                int nearBottom = offsetY + (reversed != 0 ? slope << 10 >> 12 : 0);
                int farTop = offsetY + iconX + (reversed != 0 ? 0 : slope << 10 >> 12);
                int farBottom = offsetY + (reversed != 0 ? 0 : slope << 10 >> 12);
                int nearDepth = reversed != 0 ? baseDepth + 1024 : baseDepth;
                int farDepth = reversed != 0 ? nearDepth - 1024 : nearDepth + 1024;
                int sideColor;
                int topColor;
                // alternate rows use the dark palette
                if (player.flipped ? (segmentIndex + 1 & 1) == 0 : (segmentIndex & 1) == 0) {
                    sideColor = colorLight;
                    topColor = colorBottomAlt;
                } else {
                    sideColor = colorDark;
                    topColor = colorDarkAlt;
                }
                int capColor = topColor;
                addRecord(left, nearDepth, nearBottom, left, nearDepth, nearTop, left, farDepth, farTop, sideColor, blockFlags);
                addRecord(left, nearDepth, nearBottom, left, farDepth, farTop, left, farDepth, farBottom, sideColor, blockFlags);
                addRecord(left, nearDepth, nearTop, right, nearDepth, nearTop, left, farDepth, farTop, capColor, blockFlags);
                addRecord(left, farDepth, farTop, right, nearDepth, nearTop, right, farDepth, farTop, capColor, blockFlags);
                addRecord(right, nearDepth, nearBottom, right, farDepth, farBottom, right, farDepth, farTop, sideColor, blockFlags);
                addRecord(right, nearDepth, nearBottom, right, farDepth, farTop, right, nearDepth, nearTop, sideColor, blockFlags);
                if ((trackDepth & 0xff) == 208 && !player.flipped || player.flipped && (trackDepth & 0x20) != 0) {
                    int overhang = (right - left) * iconWidth >> 10;
                    int edgeTop = reversed != 0 ? farTop : nearTop;
                    int groundY = offsetY;
                    int extendedTop = edgeTop - (groundY - edgeTop) * iconY / iconX;
                    int edgeDepth = reversed != 0 ? farDepth : nearDepth;
                    int edgeColor = colorEdge;
                    addRecord(left - overhang, edgeDepth, extendedTop, left, edgeDepth, groundY, left - overhang, edgeDepth, groundY, edgeColor, blockFlags);
                    addRecord(left - overhang, edgeDepth, extendedTop, left, edgeDepth, extendedTop, left, edgeDepth, groundY, edgeColor, blockFlags);
                    addRecord(left, edgeDepth, extendedTop, right, edgeDepth, extendedTop, right, edgeDepth, nearTop, edgeColor, blockFlags);
                    addRecord(left, edgeDepth, extendedTop, right, edgeDepth, nearTop, left, edgeDepth, nearTop, edgeColor, blockFlags);
                    addRecord(right, edgeDepth, extendedTop, right + overhang, edgeDepth, groundY, right, edgeDepth, groundY, edgeColor, blockFlags);
                    addRecord(right, edgeDepth, extendedTop, right + overhang, edgeDepth, extendedTop, right + overhang, edgeDepth, groundY, edgeColor, blockFlags);
                }
            }
        }
        for (int pass = 0; pass < passCount; pass++) {
            int layerCode;
            int layerMask;
            int clearMask;
            if ((pendingLayers & 1) != 0) {
                layerCode = shapeCode;
                layerMask = pendingLayers;
                clearMask = -2;
                pendingLayers = layerMask & clearMask;
            } else if ((pendingLayers & 2) != 0) {
                int markerBase;
                int markerShape;
                if (gameState == 5 && player.frame < actorAnimTimes[cellIds[currentStage][currentLevel]].length - 1) {
                    markerBase = 12288;
                    markerShape = markerShapeAnimating;
                } else {
                    markerBase = 12288;
                    markerShape = markerShapeDefault;
                }
                layerCode = markerBase | markerShape;
                layerMask = pendingLayers;
                clearMask = -3;
                pendingLayers = layerMask & clearMask;
            } else {
                if ((pendingLayers & 4) == 0 && (pendingLayers & 8) == 0) {
                    continue;
                }
                byte[] edgeTable;
                int edgeSlot;
                if ((tileCode & 0x10) != 0) {
                    edgeTable = edgeTexA;
                    edgeSlot = edgeIndex;
                } else if ((tileCode & 0x20) != 0) {
                    edgeTable = edgeTexB;
                    edgeSlot = edgeIndex;
                } else {
                    edgeTable = faceTextures[edgeIndex];
                    edgeSlot = (player.flipped ? segmentIndex + 1 : segmentIndex) & 1;
                }
                layerCode = 0x3000 | edgeTable[edgeSlot];
                if ((pendingLayers & 4) != 0) {
                    layerCode |= 0x800;
                    layerMask = pendingLayers;
                    clearMask = -5;
                    pendingLayers = layerMask & clearMask;
                } else if ((pendingLayers & 8) != 0) {
                    layerMask = pendingLayers;
                    clearMask = -9;
                    pendingLayers = layerMask & clearMask;
                }
            }
            if (layerCode != 0) {
                if ((layerCode & 0xf000) == 8192) {
                    boolean mirror = (layerCode & 0x800) != 0 ^ isJunction;
                    int shapeIndex = layerCode & 0x7ff;
                    int minX = cellWidth + extraOffset + offsetX;
                    short width = shapeSides[shapeIndex];
                    if (mirror ^ !isFlipped) {
                        minX = -minX - width;
                    }
                    int maxX = minX + width;
                    int top = offsetY + shapeOffsets[shapeIndex];
                    int bottom = offsetY;
                    int farTop = offsetY + shapeOffsets[shapeIndex] + (slope << 10 >> 12);
                    int farBottom = offsetY + (slope << 10 >> 12);
                    int nearDepth = baseDepth;
                    int farDepth = baseDepth + 1024;
                    int color = polyColors[shapeIndex];
                    int flags = colorState;
                    int ax;
                    int ay;
                    int az;
                    int bx;
                    int by;
                    int bz;
                    int cx;
                    int cy;
                    if (isFlipped) {
                        addRecord(maxX, farDepth, top, maxX, farDepth, bottom, minX, farDepth, top, color, flags | 8 | 0x40 | 0x400);
                        addRecord(maxX, farDepth, bottom, minX, farDepth, bottom, minX, farDepth, top, color, flags | 8 | 0x40 | 0x400);
                        int wallAx;
                        int wallAy;
                        int wallAz;
                        int wallBx;
                        int wallBy;
                        int wallBz;
                        int wallCx;
                        int wallCy;
                        int wallCz;
                        int wallColor;
                        int wallFlags;
                        int wallFace;
                        if (mirror) {
                            addRecord(maxX, nearDepth, top, maxX, nearDepth, bottom, maxX, farDepth, farBottom, color, flags | 8 | 0x20 | 0x400);
                            addRecord(maxX, farDepth, farBottom, maxX, farDepth, farTop, maxX, nearDepth, top, color, flags | 8 | 0x20 | 0x400);
                            addRecord(minX, nearDepth, top, minX, farDepth, farBottom, minX, nearDepth, bottom, color, flags | 8 | 0x10 | 0x400);
                            wallAx = minX;
                            wallAy = farDepth;
                            wallAz = farBottom;
                            wallBx = minX;
                            wallBy = nearDepth;
                            wallBz = top;
                            wallCx = minX;
                            wallCy = farDepth;
                            wallCz = farTop;
                            wallColor = color;
                            wallFlags = flags | 8;
                            wallFace = 16;
                        } else {
                            addRecord(minX, nearDepth, top, minX, farDepth, farBottom, minX, nearDepth, bottom, color, flags | 8 | 0x10 | 0x400);
                            addRecord(minX, nearDepth, top, minX, farDepth, farTop, minX, farDepth, farBottom, color, flags | 8 | 0x10 | 0x400);
                            addRecord(maxX, nearDepth, top, maxX, nearDepth, bottom, maxX, farDepth, farBottom, color, flags | 8 | 0x20 | 0x400);
                            wallAx = maxX;
                            wallAy = farDepth;
                            wallAz = farBottom;
                            wallBx = maxX;
                            wallBy = farDepth;
                            wallBz = farTop;
                            wallCx = maxX;
                            wallCy = nearDepth;
                            wallCz = top;
                            wallColor = color;
                            wallFlags = flags | 8;
                            wallFace = 32;
                        }
                        addRecord(wallAx, wallAy, wallAz, wallBx, wallBy, wallBz, wallCx, wallCy, wallCz, wallColor, wallFlags | wallFace | 0x400);
                        addRecord(minX, nearDepth, top, maxX, nearDepth, bottom, maxX, nearDepth, top, color, flags | 8 | 0x40 | 0x400);
                        ax = minX;
                        ay = nearDepth;
                        az = top;
                        bx = minX;
                        by = nearDepth;
                        bz = bottom;
                        cx = maxX;
                        cy = nearDepth;
                    } else {
                        addRecord(farDepth, maxX, top, farDepth, maxX, bottom, nearDepth, maxX, top, color, flags | 8 | 0x40 | 0x400);
                        addRecord(farDepth, maxX, bottom, nearDepth, maxX, bottom, nearDepth, maxX, top, color, flags | 8 | 0x40 | 0x400);
                        int wallAx;
                        int wallAy;
                        int wallAz;
                        int wallBx;
                        int wallBy;
                        int wallBz;
                        int wallCx;
                        int wallCy;
                        int wallCz;
                        int wallColor;
                        int wallFlags;
                        int wallFace;
                        if (mirror) {
                            addRecord(farDepth, minX, top, farDepth, minX, bottom, farDepth, maxX, farBottom, color, flags | 8 | 0x20 | 0x400);
                            addRecord(farDepth, maxX, farBottom, farDepth, maxX, farTop, farDepth, minX, top, color, flags | 8 | 0x20 | 0x400);
                            addRecord(nearDepth, maxX, farBottom, nearDepth, minX, bottom, nearDepth, minX, top, color, flags | 8 | 0x10 | 0x400);
                            wallAx = nearDepth;
                            wallAy = maxX;
                            wallAz = farTop;
                            wallBx = nearDepth;
                            wallBy = maxX;
                            wallBz = farBottom;
                            wallCx = nearDepth;
                            wallCy = minX;
                            wallCz = top;
                            wallColor = color;
                            wallFlags = flags | 8;
                            wallFace = 16;
                        } else {
                            addRecord(nearDepth, minX, top, nearDepth, maxX, farBottom, nearDepth, minX, bottom, color, flags | 8 | 0x10 | 0x400);
                            addRecord(nearDepth, minX, top, nearDepth, maxX, farTop, nearDepth, maxX, farBottom, color, flags | 8 | 0x10 | 0x400);
                            addRecord(farDepth, minX, top, farDepth, minX, bottom, farDepth, maxX, farBottom, color, flags | 8 | 0x20 | 0x400);
                            wallAx = farDepth;
                            wallAy = maxX;
                            wallAz = farBottom;
                            wallBx = farDepth;
                            wallBy = maxX;
                            wallBz = farTop;
                            wallCx = farDepth;
                            wallCy = minX;
                            wallCz = top;
                            wallColor = color;
                            wallFlags = flags | 8;
                            wallFace = 32;
                        }
                        addRecord(wallAx, wallAy, wallAz, wallBx, wallBy, wallBz, wallCx, wallCy, wallCz, wallColor, wallFlags | wallFace | 0x400);
                        addRecord(nearDepth, minX, top, farDepth, minX, bottom, farDepth, minX, top, color, flags | 8 | 0x40 | 0x400);
                        ax = nearDepth;
                        ay = minX;
                        az = top;
                        bx = nearDepth;
                        by = minX;
                        bz = bottom;
                        cx = farDepth;
                        cy = minX;
                    }
                    addRecord(ax, ay, az, bx, by, bz, cx, cy, bottom, color, flags | 8 | 0x40 | 0x400);
                }
                if ((layerCode & 0xf000) == 12288) {
                    boolean mirror = (layerCode & 0x800) != 0 ^ isJunction;
                    int shapeIndex = layerCode & 0x7ff;
                    int partColor = 0;
                    // each part is an 11-short record: kind, flags, then coordinates
                    for (int part = 0; part < actionKinds[shapeIndex]; part++) {
                        int baseFlags = colorState;
                        copyShorts(actionFrames[shapeIndex], record, part * 11 + 0, 0, 11);
                        int partFlags = baseFlags | record[1];
                        if (record[0] == 0) {
                            partColor = record[4] + (record[3] << 8) + (record[2] << 16);
                        } else if (record[0] == 1) {
                            int depthOffset = reversed != 0 ? 1024 - (record[3] + record[6]) : (int) record[3];
                            short partY = record[4];
                            short partHeight = record[7];
                            int rightX;
                            int leftX;
                            if (mirror ^ !isFlipped) {
                                leftX = (rightX = -record[2] + offsetX) - record[5];
                            } else {
                                rightX = (leftX = record[2] + offsetX) + record[5];
                            }
                            int nearZ;
                            int farZ = (nearZ = baseDepth + depthOffset) + record[6];
                            int baseY;
                            int topY = (baseY = partY + offsetY + (slope * record[6] >> 12)) + partHeight - (slope * record[6] >> 12);
                            int edgeY = partY + offsetY + (slope * record[6] >> 12);
                            int ax;
                            int ay;
                            int az;
                            int bx;
                            int by;
                            int bz;
                            int cx;
                            int cy;
                            int cz;
                            if (isFlipped) {
                                if (reversed == 0) {
                                    addRecord(leftX, nearZ, topY, rightX, nearZ, topY, rightX, farZ, edgeY, partColor, partFlags | 2);
                                    ax = rightX;
                                    ay = farZ;
                                    az = edgeY;
                                    bx = leftX;
                                    by = farZ;
                                    bz = edgeY;
                                    cx = leftX;
                                    cy = nearZ;
                                    cz = topY;
                                } else {
                                    addRecord(rightX, farZ, edgeY, rightX, nearZ, topY, leftX, nearZ, topY, partColor, partFlags | 2);
                                    ax = leftX;
                                    ay = nearZ;
                                    az = topY;
                                    bx = leftX;
                                    by = farZ;
                                    bz = edgeY;
                                    cx = rightX;
                                    cy = farZ;
                                    cz = edgeY;
                                }
                            } else if (reversed != 0) {
                                addRecord(nearZ, leftX, topY, nearZ, rightX, topY, farZ, rightX, edgeY, partColor, partFlags | 2);
                                ax = farZ;
                                ay = rightX;
                                az = edgeY;
                                bx = farZ;
                                by = leftX;
                                bz = edgeY;
                                cx = nearZ;
                                cy = leftX;
                                cz = topY;
                            } else {
                                addRecord(farZ, rightX, edgeY, nearZ, rightX, topY, nearZ, leftX, topY, partColor, partFlags | 2);
                                ax = nearZ;
                                ay = leftX;
                                az = topY;
                                bx = farZ;
                                by = leftX;
                                bz = edgeY;
                                cx = farZ;
                                cy = rightX;
                                cz = edgeY;
                            }
                            addRecord(ax, ay, az, bx, by, bz, cx, cy, cz, partColor, partFlags | 1);
                        } else if (record[0] == 2) {
                            int offset1 = reversed != 0 ? 1024 - record[3] : (int) record[3];
                            int offset2 = reversed != 0 ? 1024 - record[6] : (int) record[6];
                            int offset3 = reversed != 0 ? 1024 - record[9] : (int) record[9];
                            int y1 = record[4] + offsetY + (slope * offset1 >> 12);
                            int y2 = record[7] + offsetY + (slope * offset2 >> 12);
                            int y3 = record[10] + offsetY + (slope * offset3 >> 12);
                            int x1;
                            int x2;
                            int x3Rel;
                            if (mirror ^ !isFlipped) {
                                x1 = -record[2] + offsetX;
                                x2 = -record[5] + offsetX;
                                x3Rel = -record[8];
                            } else {
                                x1 = record[2] + offsetX;
                                x2 = record[5] + offsetX;
                                x3Rel = record[8];
                            }
                            int x3 = x3Rel + offsetX;
                            int depth1 = baseDepth + offset1;
                            int depth2 = baseDepth + offset2;
                            int depth3 = baseDepth + offset3;
                            if (reversed != 0) {
                                int swapX = x1;
                                int swapDepth = depth1;
                                int swapY = y1;
                                x1 = x3;
                                depth1 = depth3;
                                y1 = y3;
                                x3 = swapX;
                                depth3 = swapDepth;
                                y3 = swapY;
                            }
                            int ax;
                            int ay;
                            int az;
                            int bx;
                            int by;
                            int bz;
                            int cx;
                            int cy;
                            int cz;
                            if (isFlipped) {
                                if (mirror) {
                                    ax = x3;
                                    ay = depth3;
                                    az = y3;
                                    bx = x2;
                                    by = depth2;
                                    bz = y2;
                                    cx = x1;
                                    cy = depth1;
                                    cz = y1;
                                } else {
                                    ax = x1;
                                    ay = depth1;
                                    az = y1;
                                    bx = x2;
                                    by = depth2;
                                    bz = y2;
                                    cx = x3;
                                    cy = depth3;
                                    cz = y3;
                                }
                            } else if (mirror) {
                                ax = depth3;
                                ay = x3;
                                az = y3;
                                bx = depth2;
                                by = x2;
                                bz = y2;
                                cx = depth1;
                                cy = x1;
                                cz = y1;
                            } else {
                                ax = depth1;
                                ay = x1;
                                az = y1;
                                bx = depth2;
                                by = x2;
                                bz = y2;
                                cx = depth3;
                                cy = x3;
                                cz = y3;
                            }
                            addRecord(ax, ay, az, bx, by, bz, cx, cy, cz, partColor, partFlags | 1);
                        } else if (record[0] == 3) {
                            int offset1 = reversed != 0 ? 1024 - record[3] : (int) record[3];
                            int offset2 = reversed != 0 ? 1024 - record[6] : (int) record[6];
                            int y1 = record[4] + offsetY + (slope * offset1 >> 12);
                            int y2 = record[7] + offsetY + (slope * offset2 >> 12);
                            int x1;
                            int x2Rel;
                            if (mirror ^ !isFlipped) {
                                x1 = -record[2] + offsetX;
                                x2Rel = -record[5];
                            } else {
                                x1 = record[2] + offsetX;
                                x2Rel = record[5];
                            }
                            int x2 = x2Rel + offsetX;
                            int depth1 = baseDepth + offset1;
                            int depth2 = baseDepth + offset2;
                            if (reversed != 0) {
                                int swapX = x1;
                                int swapDepth = depth1;
                                int swapY = y1;
                                x1 = x2;
                                depth1 = depth2;
                                y1 = y2;
                                x2 = swapX;
                                depth2 = swapDepth;
                                y2 = swapY;
                            }
                            int ax;
                            int ay;
                            int az;
                            int bx;
                            int by;
                            int bz;
                            int cx;
                            int cy;
                            if (isFlipped) {
                                ax = x1;
                                ay = depth1;
                                az = y1;
                                bx = x2;
                                by = depth2;
                                bz = y2;
                                cx = x2;
                                cy = depth2;
                            } else {
                                ax = depth1;
                                ay = x1;
                                az = y1;
                                bx = depth2;
                                by = x2;
                                bz = y2;
                                cx = depth2;
                                cy = x2;
                            }
                            addRecord(ax, ay, az, bx, by, bz, cx, cy, y2, partColor, partFlags | 4);
                        }
                    }
                }
            }
        }
    }
}
