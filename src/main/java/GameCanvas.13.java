import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
    static final int[][] colorTable;

    static int     frameCounter;

    static int     screenMode;

    static int     phase;

    static int     score;
    static int     levelIndex;
    static int     currentHealth;
    static int     angle;
    static int     trackSide;
    static int     abValue;
    static int     actionIndex;

    static int     baseY;

    static int     colorBack;
    static int     colorFront;

    static int     cellWidth;
    static int     cameraOffset;

    static byte[]  entityStates;
    static byte[]  entityFlags;
    static byte[]  segmentCounts;
    static short[] segmentOffsets;
    static byte[]  colFlags;
    static int     bodyRow;
    static int     baseOffset;
    static byte[]  heightData;
    static byte[]  colMasks;
    static int[]   cameraRadius;
    /** Adyacencia de pistas [pieza][4 conexiones]                             */
    static int[][] neighbourTable;
    static short[][] edgeBuffer;
    static short[][] detailTable;
    static boolean drawSides;
    static int[]   columnBuffer;
    static int     lineColor;
    static int     fillColor;
    static int     cameraPosition;
    static int     centerRow;    // fila central de la pista
    static int     cameraHeight2;  // centerRow * cellWidth (half-height)
    static int     spanSum;
    static int     trackIndex;

    static int     drawCursor;
    static int     cpValue;
    static boolean dirty;

    static int[]   bandLeft;
    static int[]   bandRight;
    static int[][] colorIndexA;
    static int[][] colorIndexB;
    static byte[][] groupFlags;
    static Actor player;
    static Actor[] enemies;
    static Actor[] enemies2;
    static Actor boss;

    static void prepareTrack(int track, boolean flag)
    {
        int halfLeft  = -cellWidth;
        int halfRight =  cellWidth;
        int halfLeft2 =  cellWidth;
        int halfRight2 = -cellWidth;
        trackIndex = track;
        player.track = track;
        cameraPosition   = cameraRadius[trackIndex];
        centerRow  = cameraPosition >> 1;
        cameraHeight2 = cellWidth * centerRow;
        drawCursor  = 0;
        dirty = false;
        if (flag)
        {
            bodyRow = 0;
            for (int i = 0; i < segmentCounts[player.segment]; i++)
                bodyRow += colFlags[segmentOffsets[player.segment] + i];
        }
        if (flag)
        {
            byte bandSet = (player.reversed ? entityFlags : entityStates)[player.segment];
            if (bandSet != -1)
            {
                // Desplaza también a los actores que están en el mismo segmento
                int bandShift = 0 - 64 * 8 + bandSet * 64 * 8;
                baseOffset += bandShift;
                player.side = 1 - bandSet;
                for (int j = 0; j < (screenMode == 85 ? 2 : 4); j++)
                    if (enemies[j] != null && enemies[j].segment == player.segment)
                    {
                        enemies[j].abValue  += bandShift;
                        enemies[j].posY -= bandShift;
                    }
                for (int j = 0; j < 3; j++)
                    if (enemies2[j] != null && enemies2[j].segment == player.segment)
                    {
                        enemies2[j].abValue  += bandShift;
                        enemies2[j].posY -= bandShift;
                    }
                if (boss != null && boss.segment == player.segment)
                {
                    boss.abValue  += bandShift;
                    boss.posY -= bandShift;
                }
            }
            else
                player.side = 0;
        }
        if (neighbourTable[track][3] != 255 && neighbourTable[track][1] != 255)
        {
            int neighbour;
            int side;
            if (neighbourTable[track][3] != 255)
            {
                neighbour = neighbourTable[track][3];
                if (neighbour > 128)
                    neighbour = 254 - neighbour;
                side = segmentCounts[neighbour] - 1;
            }
            else
            {
                neighbour = neighbourTable[track][1];
                if (neighbour > 128)
                    neighbour = 254 - neighbour;
                side = 0;
            }
            if (((colMasks[segmentOffsets[neighbour] + side] >> 2) & 3) > 0)
                halfLeft >>= 1;
            if (((colMasks[segmentOffsets[neighbour] + side] >> 4) & 3) > 0)
                halfRight >>= 1;
        }
        if (neighbourTable[track][0] != 255 && neighbourTable[track][2] != 255)
        {
            int neighbour;
            int side;
            if (neighbourTable[track][0] != 255)
            {
                neighbour = neighbourTable[track][0];
                if (neighbour > 128)
                    neighbour = 254 - neighbour;
                side = segmentCounts[neighbour] - 1;
            }
            else
            {
                neighbour = neighbourTable[track][2];
                if (neighbour > 128)
                    neighbour = 254 - neighbour;
                side = 0;
            }
            if (((colMasks[segmentOffsets[neighbour] + side] >> 2) & 3) > 0)
                halfLeft2 >>= 1;
            if (((colMasks[segmentOffsets[neighbour] + side] >> 4) & 3) > 0)
                halfRight2 >>= 1;
        }
        if (cpValue != -1)
            updatePathTarget();
        spanSum = 0;
        if (flag)
            baseY = 0;
        for (int i = 0; i < segmentCounts[player.segment]; i++)
            spanSum += heightData[segmentOffsets[player.segment] + i];
        int trackShift = player.speed < 0 ? 0 - (cameraPosition + segmentCounts[player.segment]) * 1024 : 0;
        int orientation = ((Actor.getFacing(trackIndex, player.segment) + 4) % 4);
        int nextTrack = neighbourTable[track][orientation];
        if ((player.reversed ? true : (nextTrack > 128 && nextTrack != 255)))
            trackShift = -trackShift;
        int yShift = drawSides ? trackShift : 0;
        int xShift = drawSides ? 0 : trackShift;
        int currentY = 0;
        for (int row = 0; row < cameraPosition * 2; row++)
        {
            boolean road = row < cameraPosition;
            columnBuffer[(row + segmentCounts[player.segment]) << 1] = fillColor;
            int rowColor = (player.reversed ? row + 1 : row) % 2 == 0 ? colorBack : colorFront;
            int groupId   = groupFlags[trackIndex][row] & 0xF;
            int sideIdx  = (player.reversed ? row : row + 1) & 1;
            int spriteLeft  = colorIndexA[groupId][sideIdx];
            int spriteRight = colorIndexB[groupId][sideIdx];
            int stroke       = bandLeft[groupId];
            int depth       = bandRight[groupId];
            if (road)
            {
                // Filas verticales de la pista
                int curveY = -cameraHeight2 + row * cameraOffset + yShift;
                int totalStep  = curveY + cameraOffset;
                if ((neighbourTable[trackIndex][3] != 255 || row >= centerRow - 1)
                        && (neighbourTable[trackIndex][1] != 255 || row <= centerRow))
                {
                    addRecord(halfLeft + xShift, curveY, lineColor,
                              halfRight + xShift, totalStep, lineColor,
                              halfLeft + xShift, totalStep, lineColor, rowColor, 514);
                    addRecord(halfLeft + xShift, curveY, lineColor,
                              halfRight + xShift, curveY, lineColor,
                              halfRight + xShift, totalStep, lineColor, rowColor, 513);
                    if (row != centerRow - 1 && row != centerRow)
                    {
                        addRecord(halfLeft - stroke + xShift, curveY, lineColor,
                                  halfLeft + xShift, totalStep, lineColor,
                                  halfLeft - stroke + xShift, totalStep, lineColor, spriteLeft, 514);
                        addRecord(halfLeft - stroke + xShift, curveY, lineColor,
                                  halfLeft + xShift, curveY, lineColor,
                                  halfLeft + xShift, totalStep, lineColor, spriteLeft, 514);
                        addRecord(halfRight + depth + xShift, curveY, lineColor,
                                  halfRight + depth + xShift, totalStep, lineColor,
                                  halfRight + xShift, totalStep, lineColor, spriteRight, 514);
                        addRecord(halfRight + depth + xShift, curveY, lineColor,
                                  halfRight + xShift, totalStep, lineColor,
                                  halfRight + xShift, curveY, lineColor, spriteRight, 514);
                    }
                    else
                    {
                        if (neighbourTable[trackIndex][0] == 255)
                        {
                            addRecord(halfLeft - stroke + xShift,
                                      curveY - (neighbourTable[trackIndex][3] == 255 && row == centerRow - 1 ? stroke : 0), lineColor,
                                      halfLeft + xShift,
                                      totalStep + (neighbourTable[trackIndex][1] == 255 && row == centerRow ? stroke : 0), lineColor,
                                      halfLeft - stroke + xShift,
                                      totalStep + (neighbourTable[trackIndex][1] == 255 && row == centerRow ? stroke : 0), lineColor,
                                      spriteLeft, 514);
                            addRecord(halfLeft - stroke + xShift,
                                      curveY - (neighbourTable[trackIndex][3] == 255 && row == centerRow - 1 ? stroke : 0), lineColor,
                                      halfLeft + xShift,
                                      curveY - (neighbourTable[trackIndex][3] == 255 && row == centerRow - 1 ? stroke : 0), lineColor,
                                      halfLeft + xShift,
                                      totalStep + (neighbourTable[trackIndex][1] == 255 && row == centerRow ? stroke : 0), lineColor,
                                      spriteLeft, 514);
                        }
                        if (neighbourTable[trackIndex][2] == 255)
                        {
                            addRecord(halfRight + depth + xShift,
                                      curveY - (neighbourTable[trackIndex][3] == 255 && row == centerRow - 1 ? depth : 0), lineColor,
                                      halfRight + depth + xShift,
                                      totalStep + (neighbourTable[trackIndex][1] == 255 && row == centerRow ? depth : 0), lineColor,
                                      halfRight + xShift,
                                      totalStep + (neighbourTable[trackIndex][1] == 255 && row == centerRow ? depth : 0), lineColor,
                                      spriteRight, 514);
                            addRecord(halfRight + depth + xShift,
                                      curveY - (neighbourTable[trackIndex][3] == 255 && row == centerRow - 1 ? depth : 0), lineColor,
                                      halfRight + xShift,
                                      totalStep + (neighbourTable[trackIndex][1] == 255 && row == centerRow ? depth : 0), lineColor,
                                      halfRight + xShift,
                                      curveY - (neighbourTable[trackIndex][3] == 255 && row == centerRow - 1 ? depth : 0), lineColor,
                                      spriteRight, 514);
                        }
                    }
                    addRowDetail(detailTable[trackIndex][row], -1, row, road, 128, xShift, -cameraHeight2 + yShift, lineColor, 0, false, false);
                }
                columnBuffer[((row + segmentCounts[player.segment]) << 1) + 1] = fillColor;
                addRowDetail(edgeBuffer[trackIndex][row], -1, row, road, 256, 0, -cameraHeight2 + trackShift, lineColor, 0, false, false);
            }
            else
            {
                // Filas horizontales de la pista
                int col = row - cameraPosition;
                int curveY;
                int totalStep;
                if (col == centerRow - 2)
                {
                    curveY = -cameraHeight2 + col * cameraOffset + xShift;
                    totalStep = curveY + cameraOffset + (cameraOffset + halfLeft);
                }
                else if (col == centerRow + 1)
                {
                    curveY = -cameraHeight2 + col * cameraOffset - (cameraOffset - halfRight) + xShift;
                    totalStep = curveY + cameraOffset + (cameraOffset - halfRight);
                }
                else
                {
                    curveY = -cameraHeight2 + col * cameraOffset + xShift;
                    totalStep = curveY + cameraOffset;
                }
                if ((neighbourTable[trackIndex][0] != 255 || col >= centerRow - 1)
                        && (neighbourTable[trackIndex][2] != 255 || col <= centerRow))
                {
                    if (col != centerRow - 1 && col != centerRow)
                    {
                        addRecord(curveY, halfLeft2 + yShift, lineColor,
                                  curveY, halfRight2 + yShift, lineColor,
                                  totalStep, halfRight2 + yShift, lineColor, rowColor, 514);
                        addRecord(curveY, halfLeft2 + yShift, lineColor,
                                  totalStep, halfRight2 + yShift, lineColor,
                                  totalStep, halfLeft2 + yShift, lineColor, rowColor, 514);
                        addRecord(curveY, halfLeft2 + stroke + yShift, lineColor,
                                  curveY, halfLeft2 + yShift, lineColor,
                                  totalStep, halfLeft2 + yShift, lineColor, spriteLeft, 514);
                        addRecord(curveY, halfLeft2 + stroke + yShift, lineColor,
                                  totalStep, halfLeft2 + yShift, lineColor,
                                  totalStep, halfLeft2 + stroke + yShift, lineColor, spriteLeft, 514);
                        addRecord(curveY, halfRight2 - depth + yShift, lineColor,
                                  totalStep, halfRight2 + yShift, lineColor,
                                  curveY, halfRight2 + yShift, lineColor, spriteRight, 514);
                        addRecord(curveY, halfRight2 - depth + yShift, lineColor,
                                  totalStep, halfRight2 - depth + yShift, lineColor,
                                  totalStep, halfRight2 + yShift, lineColor, spriteRight, 514);
                        addRowDetail(detailTable[trackIndex][row], -1, col, road, 128, yShift, -cameraHeight2 + xShift, lineColor, 0, false, false);
                    }
                    else
                    {
                        if (neighbourTable[trackIndex][1] == 255)
                        {
                            addRecord(curveY, halfLeft2 + stroke + yShift, lineColor,
                                      curveY, halfLeft2 + yShift, lineColor,
                                      totalStep, halfLeft2 + yShift, lineColor, spriteLeft, 514);
                            addRecord(curveY, halfLeft2 + stroke + yShift, lineColor,
                                      totalStep, halfLeft2 + yShift, lineColor,
                                      totalStep, halfLeft2 + stroke + yShift, lineColor, spriteLeft, 514);
                        }
                        if (neighbourTable[trackIndex][3] == 255)
                        {
                            addRecord(curveY, halfRight2 - depth + yShift, lineColor,
                                      totalStep, halfRight2 + yShift, lineColor,
                                      curveY, halfRight2 + yShift, lineColor, spriteRight, 514);
                            addRecord(curveY, halfRight2 - depth + yShift, lineColor,
                                      totalStep, halfRight2 - depth + yShift, lineColor,
                                      totalStep, halfRight2 + yShift, lineColor, spriteRight, 514);
                        }
                    }
                }
                columnBuffer[((row + segmentCounts[player.segment]) << 1) + 1] = fillColor;
                addRowDetail(edgeBuffer[trackIndex][row], -1, col, road, 256, yShift, -cameraHeight2 + xShift, lineColor, 0, false, false);
            }
        }
    }
}
