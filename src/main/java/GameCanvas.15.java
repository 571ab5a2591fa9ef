import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    static final int[] colorMap;

    static int cameraSide;
    static int colorBack;
    static int colorFront;
    static int cellWidth;

    static int cameraOffset;

    static byte[] segmentCounts;
    static short[] segmentOffsets;
    static byte[] heightData;

    static int bestScore2;
    static short[][] edgeBuffer;
    static short[][] detailTable;

    static int[] columnBuffer;

    static int fillColor;
    static int cameraPosition;
    static int cameraHeight2;

    static int trackIndex;

    static int[] bandRight;
    static int[] bandLeft;
    static int[][] colorIndexA;
    static int[][] colorIndexB;
    static short[][] curveData;
    static byte[][] columnKinds;
    static byte[][] groupFlags;

    static Actor player;

    static int firstSlotHeight;

    static void renderRoad() {
        int sliceOffset = 0;
        int startIdx = player.segment - 2;

        int endIdx = player.segment + 10;

        // Lower the starting height by the slopes of the segments drawn behind the player
        for (int j = startIdx; j < player.segment; j++) {
            if (j >= 0 && j < segmentCounts[player.track]) {
                sliceOffset -= MathUtil.sinTable[512 - heightData[segmentOffsets[player.track] + j] & 0x000007FF] << 10 >> 12;
            }
        }

        boolean f11 = ((cameraSide == 1) || (cameraSide == 3));
        for (int j = startIdx; j < endIdx; j++) {

            int index1;
            int index1b;
            if (j < 0) {
                index1 = player.reversed ? -j - 1 : cameraPosition + j;
                index1b = cameraPosition + j + segmentCounts[player.track];
            } else {
                index1 = player.reversed ? cameraPosition - (j - segmentCounts[player.track]) - 1 : j - segmentCounts[player.track];
                index1b = j;
            }
            int index2 = index1b;

            if (!f11) {
                index1 += cameraPosition;
            }

            int color = (((player.reversed || j < 0) ? j + 1 : j) % 2) == 0 ? colorBack : colorFront;

            byte[] data;
            int index;
            if ((j >= 0) && (j < segmentCounts[player.track])) {
                data = columnKinds[player.track];
                index = j;
            } else {
                data = groupFlags[trackIndex];
                index = index1;
            }

            int group = data[index] & 15;

            int k = ((player.reversed || j < 0) ? j : j + 1) & 1;
            int rightColor = player.reversed ? colorIndexA[group][k] : colorIndexB[group][k];
            int leftColor = !player.reversed ? colorIndexA[group][k] : colorIndexB[group][k];
            int width1 = !player.reversed ? bandRight[group] : bandLeft[group];
            int width2 = !player.reversed ? bandLeft[group] : bandRight[group];

            int roadY = -cameraHeight2 - (segmentCounts[player.track] << 10) + (j << 10);
            int segY = roadY + cameraOffset;

            int offset = 0;
            if ((j >= 0) && (j < segmentCounts[player.track])) {
                offset = MathUtil.sinTable[512 - heightData[segmentOffsets[player.track] + j] & 0x000007FF] << 10 >> 12;
            }

            {
                columnBuffer[index2 << 1] = fillColor;
                addRecord(-cellWidth, roadY, sliceOffset, cellWidth, segY, sliceOffset + offset, -cellWidth, segY, sliceOffset + offset, color, 0x0002 | 0x0200);
                addRecord(-cellWidth, roadY, sliceOffset, cellWidth, roadY, sliceOffset, cellWidth, segY, sliceOffset + offset, color, 0x0002 | 0x0200);
                addRecord(-cellWidth - width1, roadY, sliceOffset, -cellWidth, segY, sliceOffset + offset, -cellWidth - width1, segY, sliceOffset + offset, leftColor, 0x0002 | 0x0200);
                addRecord(-cellWidth - width1, roadY, sliceOffset, -cellWidth, roadY, sliceOffset, -cellWidth, segY, sliceOffset + offset, leftColor, 0x0002 | 0x0200);
                addRecord(cellWidth + width2, roadY, sliceOffset, cellWidth + width2, segY, sliceOffset + offset, cellWidth, segY, sliceOffset + offset, rightColor, 0x0002 | 0x0200);
                addRecord(cellWidth + width2, roadY, sliceOffset, cellWidth, segY, sliceOffset + offset, cellWidth, roadY, sliceOffset, rightColor, 0x0002 | 0x0200);
            }

            if ((j >= 0) && (j < segmentCounts[player.track])) {
                drawRoadSegment(firstSlotHeight, -1, j, true, 128, 0, -cameraHeight2 - (segmentCounts[player.track] << 10), sliceOffset, heightData[segmentOffsets[player.track] + j], true, player.reversed);

                columnBuffer[(index2 << 1) + 1] = fillColor;
                drawRoadSegment(curveData[player.track][j], columnKinds[player.track][j], j, true, 256, 0, -cameraHeight2 - (segmentCounts[player.track] << 10), sliceOffset, heightData[segmentOffsets[player.track] + j], true, false);
                sliceOffset += offset;
            } else {
                drawRoadSegment(detailTable[trackIndex][index1], -1, j, true, 128, 0, -cameraHeight2 - (segmentCounts[player.track] << 10), sliceOffset, 0, true, player.reversed);

                columnBuffer[(index2 << 1) + 1] = fillColor;
                drawRoadSegment(edgeBuffer[trackIndex][index1], -1, j, true, 256, 0, -cameraHeight2 - (segmentCounts[player.track] << 10), sliceOffset, 0, true, player.reversed);
            }
        }
    }
}
