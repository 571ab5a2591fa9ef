import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RenderCanvas extends Canvas implements Runnable {
    static Graphics graphics;
    static int tickCount;
    static long frameClock;
    static int viewMode;
    static int focalLength;
    static int horizonY;
    static int colorB;
    static int colorA;
    static int fogStart;
    static int fogEnd;
    static byte[] segmentCounts;
    static int bestScore2;
    static int[] mapCells;
    static int[] columnBuffer;
    static int[] polygon;
    static int[] buffer;
    static int color;
    static int fog;
    static int clipDeltaX1;
    static int clipDeltaX2;
    static int clipDeltaZ1;
    static int clipDeltaZ2;
    static int clipDeltaY1;
    static int clipDeltaY2;
    static int clipDistance;
    static int screenX0;
    static int screenX1;
    static int screenX2;
    static int screenY0;
    static int screenY1;
    static int screenY2;

    // This can also be used for storing the last drawn position for objects.
    static int[] lastVertices;
    static int fillColor;
    static int cameraPosition;
    static int centerRow;
    static int fogColorBlend;
    static int darkBlend;
    static int snowBlend;
    static int highlightBlend;
    static Actor player;

    private static void drawTriangle(int[] vertices, boolean firstRun) {
        int x0 = vertices[0];
        int x1 = vertices[3];
        int x2 = vertices[6];
        int z0 = vertices[1];
        int z1 = vertices[4];
        int z2 = vertices[7];
        int y0 = vertices[2];
        int y1 = vertices[5];
        int y2 = vertices[8];

        if (firstRun) {
            // Skip triangles that lie entirely beyond the draw distance or in front of the near plane.
            if (z0 > 10240 && z1 > 10240 && z2 > 10240 || z0 <= 256 && z1 <= 256 && z2 <= 256 ||
                    (polygon[10] & 0x80) != 0 && z0 > 5120 && z1 > 5120 && z2 > 5120 ||
                    (polygon[10] & 0x100) != 0 && z0 > 7680 && z1 > 7680 && z2 > 7680) {

                return;
            }

            // Clip against the near plane at depth 256.
            if (z0 < 256 && z1 < 256) {
                clipDeltaX1 = x0 - x2;
                clipDeltaX2 = x1 - x2;
                clipDeltaZ1 = z0 - z2;
                clipDeltaZ2 = z1 - z2;
                clipDeltaY1 = y0 - y2;
                clipDeltaY2 = y1 - y2;
                clipDistance = 256 - z2;
                x0 = x2 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                x1 = x2 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                y0 = y2 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                y1 = y2 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                z0 = 256;
                z1 = 256;
            } else if (z1 < 256 && z2 < 256) {
                clipDeltaX1 = x1 - x0;
                clipDeltaX2 = x2 - x0;
                clipDeltaZ1 = z1 - z0;
                clipDeltaZ2 = z2 - z0;
                clipDeltaY1 = y1 - y0;
                clipDeltaY2 = y2 - y0;
                clipDistance = 256 - z0;
                x1 = x0 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                x2 = x0 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                y1 = y0 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                y2 = y0 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                z1 = 256;
                z2 = 256;
            } else if (z0 < 256 && z2 < 256) {
                clipDeltaX1 = x0 - x1;
                clipDeltaX2 = x2 - x1;
                clipDeltaZ1 = z0 - z1;
                clipDeltaZ2 = z2 - z1;
                clipDeltaY1 = y0 - y1;
                clipDeltaY2 = y2 - y1;
                clipDistance = 256 - z1;
                x0 = x1 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                x2 = x1 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                y0 = y1 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                y2 = y1 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                z0 = 256;
                z2 = 256;
            } else if (z0 < 256) {
                clipDeltaX1 = x1 - x0;
                clipDeltaX2 = x2 - x0;
                clipDeltaZ1 = z1 - z0;
                clipDeltaZ2 = z2 - z0;
                clipDeltaY1 = y1 - y0;
                clipDeltaY2 = y2 - y0;
                clipDistance = 256 - z0;
                buffer[0] = x0 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12); // x0
                buffer[3] = x0 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12); // x1
                buffer[6] = x2; // x2
                buffer[2] = y0 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12); // y0
                buffer[5] = y0 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12); // y1
                buffer[8] = y2; // y2
                // The clipped part is drawn as a separate triangle.
                buffer[1] = 256; // z0
                buffer[4] = 256; // z1
                buffer[7] = z2; // z2
                buffer[9] = vertices[9]; // color
                x0 = buffer[0];
                z0 = buffer[1];
                y0 = buffer[2];
                drawTriangle(buffer, false);
            } else if (z1 < 256) {
                clipDeltaX1 = x0 - x1;
                clipDeltaX2 = x2 - x1;
                clipDeltaZ1 = z0 - z1;
                clipDeltaZ2 = z2 - z1;
                clipDeltaY1 = y0 - y1;
                clipDeltaY2 = y2 - y1;
                clipDistance = 256 - z1;
                buffer[0] = x1 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                buffer[3] = x1 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                buffer[6] = x2;
                buffer[2] = y1 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                buffer[5] = y1 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                buffer[8] = y2;
                buffer[1] = 256;
                buffer[4] = 256;
                buffer[7] = z2;
                buffer[9] = vertices[9];
                x1 = buffer[0];
                z1 = buffer[1];
                y1 = buffer[2];
                drawTriangle(buffer, false);
            } else if (z2 < 256) {
                clipDeltaX1 = x0 - x2;
                clipDeltaX2 = x1 - x2;
                clipDeltaZ1 = z0 - z2;
                clipDeltaZ2 = z1 - z2;
                clipDeltaY1 = y0 - y2;
                clipDeltaY2 = y1 - y2;
                clipDistance = 256 - z2;
                buffer[0] = x2 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                buffer[3] = x2 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                buffer[6] = x1;
                buffer[2] = y2 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                buffer[5] = y2 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                buffer[8] = y1;
                buffer[1] = 256;
                buffer[4] = 256;
                buffer[7] = z1;
                buffer[9] = vertices[9];
                x2 = buffer[0];
                z2 = buffer[1];
                y2 = buffer[2];
                drawTriangle(buffer, false);
            }
        }
        // Calculate fog amount:
        if (z0 != lastVertices[1]) {
            fog = z0 > fogStart ? (z0 - fogStart << 8) / (fogEnd - fogStart) : 0;
        }

        if (polygon[9] != lastVertices[9] || fog != 0 || (polygon[10] & 8) != 0) {
            if ((polygon[10] & 8) != 0) {
                // Black
                if ((polygon[10] & 64) != 0) {
                    color = blend(polygon[9], 0x000000, fogColorBlend);
                }
                // Snow
                else if ((polygon[10] & 32) != 0) {
                    color = blend(polygon[9], 0xffffff, snowBlend);
                } else if ((polygon[10] & 16) != 0) {
                    color = blend(polygon[9], 0x000000, darkBlend);
                }
            } else {
                color = polygon[9];
            }

            if (fog != 0) {
                if ((polygon[10] & 512) == 0 && (polygon[10] & 128) == 0) {
                    color = blend(colorA, color, fog);
                } else {
                    color = blend(colorB, color, fog);
                }
            }

            graphics.setColor(color);
        }
        // Project to screen coordinates:
        if (x0 != lastVertices[0] || z0 != lastVertices[1]) {
            screenX0 = 120 + x0 * focalLength / z0;
        }
        if (y0 != lastVertices[2] || z0 != lastVertices[1]) {
            screenY0 = horizonY - y0 * focalLength / z0;
        }
        if (x1 != lastVertices[3] || z1 != lastVertices[4]) {
            screenX1 = 120 + x1 * focalLength / z1;
        }
        if (y1 != lastVertices[5] || z1 != lastVertices[4]) {
            screenY1 = horizonY - y1 * focalLength / z1;
        }
        // The third vertex is only needed when drawing a triangle rather than a line.
        if ((polygon[10] & 4) == 0) {
            if (x2 != lastVertices[6] || z2 != lastVertices[7]) {
                screenX2 = 120 + x2 * focalLength / z2;
            }
            if (y2 != lastVertices[8] || z2 != lastVertices[7]) {
                screenY2 = horizonY - y2 * focalLength / z2;
            }
        }

        // Ray color:
        if ((polygon[10] & 0x1000) != 0) {
            if (frameClock % 10000L <= 4000L) {
                graphics.setColor(0x05FF26);
            } else {
                graphics.setColor(0x02540D);
            }
        }
        // Bleed
        else if ((polygon[10] & 0x2000) != 0) {
            if (frameClock % 10000L > 4000L && frameClock % 10000L <= 5000L) {
                graphics.setColor(0xFFE900);
            } else {
                graphics.setColor(0x5E5600);
            }
        } else if ((polygon[10] & 0x4000) != 0) {

            // Set acid color:
            if (frameClock % 10000L > 5000L) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0x5E0000);
            }

        }
        // Draw a line or triangle of the current color:
        if ((polygon[10] & 4) != 0) {
            graphics.drawLine(screenX0, screenY0, screenX1, screenY1);
        } else {
            graphics.fillTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
        }
        // Store the drawn vertices for the next call:
        copyInts(vertices, lastVertices, 0, 0, 10);
        if ((polygon[10] & 8) == 0) {
            return;
        }
        // Highlight color:
        color = blend(0xffffff, polygon[9], highlightBlend);
        if (fog != 0) {
            color = blend(colorA, color, fog);
        }

        graphics.setColor(color);
        // Draw a highlight along a vertical edge:
        if (screenX0 == screenX1) {
            graphics.drawLine(screenX0, screenY0, screenX0, screenY1);
        } else if (screenX1 == screenX2) {
            graphics.drawLine(screenX1, screenY1, screenX1, screenY2);
        } else if (screenX0 == screenX2) {
            graphics.drawLine(screenX0, screenY0, screenX0, screenY2);
        }
    }

    private static void drawSpan(int bleedCol, boolean leftSide, boolean topBottom, boolean forceEightEven) {
        if (bleedCol < 0) {
            bleedCol = cameraPosition + segmentCounts[player.track] + bleedCol;
        }

        int col = bleedCol + (topBottom ? 0 : cameraPosition);
        int offsetLeft;

        if (leftSide) {
            offsetLeft = col << 1;
        } else {
            offsetLeft = (col << 1) + 1;
        }

        int left;
        int right;

        if (offsetLeft < 0 || offsetLeft >= ((cameraPosition << 1) + segmentCounts[player.track]) << 1) {
            return;
        }
        left = columnBuffer[offsetLeft];
        if (col == ((cameraPosition << 1) + segmentCounts[player.track] - 1) && !leftSide) {
            right = fillColor;
        } else {
            right = columnBuffer[offsetLeft + 1];
        }

        if (left == -1 || right == -1) {
            return;
        }

        // Swap the range if it's the wrong way.
        int track;
        if (right < left) {
            track = left;
            left = right;
            right = track;
        }

        for (track = left; track < right; track++) {
            copyInts(mapCells, polygon, track * 11 + 0, 0, 11);
            if ((polygon[10] & 1024) == 0 || !isTriBackFace(polygon)) {
                transformVertices();
            }
        }

        // Reset the vertex flags, since they may have changed:
        polygon[10] &= ~0x8000;
        polygon[10] &= ~0x10000;
        polygon[10] &= ~0x20000;

        track = bestScore2 >= 0 ? centerRow : 4;
        if (topBottom) {
            if (!forceEightEven && bleedCol == centerRow + segmentCounts[player.track] - (player.reversed ? 1 : 0)) {
                for (int f = segmentCounts[player.track] + centerRow - track; f < segmentCounts[player.track] + centerRow; f++) {
                    drawSpan(f, leftSide, false, true);
                }
                for (offsetLeft = segmentCounts[player.track] + centerRow + track - 1; offsetLeft >= segmentCounts[player.track] + centerRow; offsetLeft--) {
                    drawSpan(offsetLeft, leftSide, false, true);
                }
            }
        } else if (!forceEightEven && bleedCol == centerRow + segmentCounts[player.track] - (player.reversed ? 1 : 0)) {
            for (left = segmentCounts[player.track] + centerRow - track; left < segmentCounts[player.track] + centerRow; left++) {
                drawSpan(left, leftSide, true, true);
            }
            for (right = segmentCounts[player.track] + centerRow + track - 1; right >= segmentCounts[player.track] + centerRow; right--) {
                drawSpan(right, leftSide, true, true);
            }
        }
    }

}
