import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] DIFFICULTY_SUBMENUS = {31, 32, 33, 34};
    static final int[] baseTable;
    static final int[] extraTable;
    static int mode;
    static Player musicPlayer;
    static int stage;
    static Sprite[] sprites;
    static int[] rgb_buf;
    static int[] groundParams;
    static int[] wheelsGndAlpha2;
    static Image[] wheelsImageProc;
    static int animPanelRawX;
    static int animLayoutRawY;
    static int animPanelHeight;
    static int animGameTileX;
    static int skyColorTop;
    static int skyColorMid;
    static int skyColorBot;
    static int skyColorA;
    static int skyColorB;
    static int tileGroupCount;
    static int tileGroupData;
    static Image[][] wheelsImage;
    static int wheelsFoot;
    static int wheelsLeg;
    static int tileWidth;
    static int roadLength;
    static int roadLengthB;
    static int groundColorA;
    static int groundColorB;
    static int shadowColor;
    static int itemColor2;
    static byte laneCount;
    static int laneWidth;
    static int laneStartX;
    static int activeLaneCount;
    static int laneMask;
    static int resArrNum;
    static byte[] columnStyles;
    static byte[] columnColors;
    static byte[] columnShapes;
    static byte[] columnLayers;
    static int[] columnHeights;
    static byte[] columnSizes;
    static short[] columnStarts;
    static byte[] columnAngleX;
    static boolean[] columnVisible;
    static byte[] columnAngleY;
    static byte[] columnLengths;
    static int specialIndex;
    static boolean hasRival;
    static int maxSlots;
    static int[] slotSizes;
    static int[][] slotParams;
    static short[][] slotOffsets;
    static short[][] slotHeights;
    static int cloudCount;
    static int halfCloudCount;
    static int cloudSpan;
    static int resArrIndexLine_A;
    static int pathCount;
    static byte[] pathShapeCounts;
    static short[][] pathShapes;
    static short[][] pathPoints;
    static int[] pathTypes;
    static int zoneCount;
    static int[] zoneX;
    static int[] zoneY;
    static int[][] zoneFillColors;
    static int[][] zoneBorderColors;
    static int[][] zoneShadeColors;
    static int[][] zoneTextColors;
    static byte[] zoneWidths;
    static byte[] zoneHeights;
    static byte[][] zoneFlags;
    static byte[] zoneStyles;
    static int actorCount;
    static short[][] actorSprites;
    static short[][] attachedSprites;
    static int[] actorTypes;
    static int[] actorX;
    static int[] actorY;
    static int heartsLayoutTotal;
    static byte[] heartKinds;
    static short[] heartPositions;
    static boolean[][] columnFlags;
    static short[][] columnValues;
    static byte[][] columnKinds;
    static byte[][] slotKinds;
    static int globalXoffset;
    static int hudIconX;
    static int hudIconY;
    static int hudIconWidth;
    static int hudIconHeight;
    static int colorBandCount;
    static int[] bandColors;
    static short[] bandStarts;
    static short[] bandEnds;
    static int panelColor;
    static int panelBorderColor;
    static int textColor;
    static int highlightColor;
    static int labelColor;
    static int uiSpacing;
    static int uiOffsetY;
    static int uiOffsetX;
    static int uiRelRaw;
    static int uiRelPx;
    static int uiRelPw;
    static int uiRelStr;
    static int uiRelSpX;
    static int uiRelSpY;
    static int[] cursorPos;
    static int selectedIndex;
    static int firstSlotHeight;
    static boolean[] spriteNeeded;
    static int neededSpriteCount;

    private static void loadLevel(int level) {
        try {
            cursorPos = new int[2];
            selectedIndex = -1;
            LevelLoader.open("/2");
            LevelLoader.seek(level);
            groundParams = new int[7];
            groundParams[0] = LevelLoader.readByte();
            groundParams[1] = LevelLoader.readByte();
            animPanelRawX = LevelLoader.readByte();
            animLayoutRawY = LevelLoader.readByte();
            animPanelHeight = LevelLoader.readByte();
            animGameTileX = LevelLoader.readByte();
            skyColorTop = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            skyColorMid = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            skyColorBot = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            skyColorA = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            skyColorB = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            tileGroupCount = LevelLoader.readShort();
            tileGroupData = LevelLoader.readShort();
            groundParams[2] = LevelLoader.readByte();
            groundParams[3] = LevelLoader.readByte();
            groundParams[4] = LevelLoader.readShort();
            groundParams[5] = LevelLoader.readShort();
            groundParams[6] = LevelLoader.readShort();
            groundParams[5] = groundParams[5] > 32767 ? 65535 - groundParams[5] : groundParams[5];
            groundParams[6] = groundParams[6] > 32767 ? 65535 - groundParams[6] : groundParams[6];
            uiRelRaw = LevelLoader.readShort();
            uiRelPx = LevelLoader.readShort();
            uiRelPw = LevelLoader.readShort();
            uiRelStr = LevelLoader.readShort();
            uiRelSpX = LevelLoader.readShort();
            uiRelSpY = LevelLoader.readShort();
            wheelsFoot = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            wheelsLeg = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            LevelLoader.readByte();
            LevelLoader.readByte();
            LevelLoader.readByte();
            tileWidth = LevelLoader.readShort();
            roadLength = LevelLoader.readShort();
            roadLengthB = LevelLoader.readShort();
            groundColorA = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            groundColorB = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            // High nibble: lane count, low nibble: bit mask of active lanes
            byte laneInfo = (byte) LevelLoader.readByte();
            laneCount = (byte) ((laneInfo & 0x70) >> 4);
            laneMask = (byte) (laneInfo & 0xf);
            laneWidth = tileWidth * 2 / laneCount;
            laneStartX = -(laneWidth * laneCount) / 2 + laneWidth / 2;
            activeLaneCount = 0;
            for (int i = 0; i < laneCount; i++) {
                if ((laneMask >> i & 1) == 1)
                    activeLaneCount++;
            }
            shadowColor = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            shadowColor = -12303292;
            itemColor2 = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            specialIndex = LevelLoader.readByte();
            if (specialIndex == 255)
                specialIndex = -1;
            panelColor = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            panelBorderColor = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            textColor = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            highlightColor = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            labelColor = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
            uiOffsetX = LevelLoader.readShort();
            uiOffsetY = LevelLoader.readShort();
            uiSpacing = LevelLoader.readShort();
            LevelLoader.readByte();
            LevelLoader.readByte();
            LevelLoader.readByte();
            LevelLoader.readByte();
            LevelLoader.readByte();
            LevelLoader.readByte();
            globalXoffset = LevelLoader.readShort();
            hudIconX = LevelLoader.readByte();
            hudIconY = LevelLoader.readByte();
            hudIconWidth = LevelLoader.readByte();
            hudIconHeight = LevelLoader.readByte();
            colorBandCount = LevelLoader.readShort();
            if (colorBandCount != 0) {
                bandColors = new int[colorBandCount];
                bandStarts = new short[colorBandCount];
                bandEnds = new short[colorBandCount];
                for (int i = 0; i < colorBandCount; i++) {
                    bandColors[i] = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
                    bandStarts[i] = (short) LevelLoader.readShort();
                    bandEnds[i] = (short) LevelLoader.readShort();
                }
            } else {
                bandColors = null;
                bandStarts = null;
                bandEnds = null;
            }
            actorCount = LevelLoader.readShort();
            if (actorCount > 0) {
                actorX = new int[actorCount];
                actorY = new int[actorCount];
                actorSprites = new short[actorCount][];
                attachedSprites = new short[actorCount][];
                actorTypes = new int[actorCount];
                for (int i = 0; i < actorCount; i++) {
                    int spriteIndex = LevelLoader.readByte();
                    if (spriteIndex == 255)
                        spriteIndex = -1;
                    int spriteFrame = LevelLoader.readByte();
                    if (spriteFrame == 255)
                        spriteFrame = -1;
                    int typeLow = LevelLoader.readByte();
                    if (typeLow == 255)
                        typeLow = -1;
                    int typeHigh = LevelLoader.readShort();
                    int attachedIndex = LevelLoader.readByte();
                    if (attachedIndex == 255)
                        attachedIndex = -1;
                    int attachedFrame = LevelLoader.readByte();
                    if (attachedFrame == 255)
                        attachedFrame = -1;
                    actorTypes[i] = typeLow + (typeHigh * 10);
                    if (spriteIndex >= 0 && spriteFrame >= 0) {
                        actorSprites[i] = new short[2];
                        actorSprites[i][0] = (short) spriteIndex;
                        actorSprites[i][1] = (short) spriteFrame;
                    }
                    if (attachedIndex >= 0 && attachedFrame >= 0) {
                        attachedSprites[i] = new short[3];
                        attachedSprites[i][0] = (short) attachedIndex;
                        attachedSprites[i][1] = (short) attachedFrame;
                        attachedSprites[i][2] = 0;
                    }
                    actorX[i] = LevelLoader.readShort();
                    actorY[i] = LevelLoader.readShort();
                }
            }
            pathCount = LevelLoader.readShort();
            if (pathCount > 0) {
                pathShapeCounts = new byte[pathCount];
                pathShapes = new short[pathCount][];
                pathPoints = new short[pathCount][];
                pathTypes = new int[pathCount];
                for (int i = 0; i < pathCount; i++) {
                    int typeLow = LevelLoader.readByte();
                    int typeHigh = LevelLoader.readShort();
                    pathTypes[i] = typeHigh * 10 + typeLow;
                    int pointCount = LevelLoader.readByte();
                    if (pointCount > 0) {
                        pathPoints[i] = new short[pointCount * 2];
                        for (int j = 0; j < pathPoints[i].length; j++)
                            pathPoints[i][j] = (short) LevelLoader.readShort();
                    }
                    pathShapeCounts[i] = (byte) LevelLoader.readByte();
                    pathShapes[i] = new short[pathShapeCounts[i] * 11];
                    // Each shape takes 11 entries: kind, then kind-specific values
                    for (int j = 0; j < pathShapeCounts[i]; j++) {
                        int base = j * 11;
                        byte kind = (byte) LevelLoader.readByte();
                        if (kind == 0) {
                            pathShapes[i][base + 0] = (short) kind;
                            pathShapes[i][base + 2] = (short) LevelLoader.readByte();
                            pathShapes[i][base + 3] = (short) LevelLoader.readByte();
                            pathShapes[i][base + 4] = (short) LevelLoader.readByte();
                        } else if (kind == 2) {
                            pathShapes[i][base + 0] = (short) kind;
                            pathShapes[i][base + 2] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 4] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 3] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 5] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 7] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 6] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 8] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 10] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 9] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 1] = (short) LevelLoader.readShort();
                        } else if (kind == 1 || kind == 3) {
                            pathShapes[i][base + 0] = (short) kind;
                            pathShapes[i][base + 2] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 4] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 3] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 5] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 7] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 6] = (short) LevelLoader.readShort();
                            pathShapes[i][base + 1] = (short) LevelLoader.readShort();
                        }
                    }
                }
            }
            zoneCount = LevelLoader.readShort();
            if (zoneCount > 0) {
                zoneX = new int[zoneCount];
                zoneY = new int[zoneCount];
                zoneFillColors = new int[zoneCount][2];
                zoneBorderColors = new int[zoneCount][2];
                zoneShadeColors = new int[zoneCount][2];
                zoneTextColors = new int[zoneCount][2];
                zoneWidths = new byte[zoneCount];
                zoneHeights = new byte[zoneCount];
                zoneFlags = new byte[zoneCount][2];
                zoneStyles = new byte[zoneCount];
                for (int i = 0; i < zoneCount; i++) {
                    zoneX[i] = LevelLoader.readShort();
                    zoneY[i] = LevelLoader.readShort();
                    for (int j = 0; j < 2; j++)
                        zoneFillColors[i][j] = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
                    for (int j = 0; j < 2; j++)
                        zoneBorderColors[i][j] = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
                    for (int j = 0; j < 2; j++)
                        zoneShadeColors[i][j] = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
                    for (int j = 0; j < 2; j++)
                        zoneTextColors[i][j] = 0xFF000000 | (LevelLoader.readByte()) << 16 | (LevelLoader.readByte() & 0xff) << 8 | (LevelLoader.readByte() & 0xff);
                    zoneWidths[i] = (byte) LevelLoader.readByte();
                    zoneHeights[i] = (byte) LevelLoader.readByte();
                    zoneFlags[i][0] = (byte) LevelLoader.readByte();
                    zoneFlags[i][1] = (byte) LevelLoader.readByte();
                    zoneStyles[i] = (byte) LevelLoader.readByte();
                }
            }
            heartsLayoutTotal = LevelLoader.readShort();
            if (heartsLayoutTotal > 0) {
                heartKinds = new byte[heartsLayoutTotal + 2];
                heartPositions = new short[heartsLayoutTotal + 2];
                for (int i = 0; i < heartsLayoutTotal; i++) {
                    heartKinds[i] = (byte) LevelLoader.readByte();
                    heartPositions[i] = (short) LevelLoader.readShort();
                }
            }
            Actor.coords = new int[4][];
            for (int i = 0; i < 4; i++) {
                Actor.coords[i] = new int[2];
            }
            resArrNum = LevelLoader.readShort();
            columnHeights = new int[resArrNum];
            columnSizes = new byte[resArrNum];
            columnStarts = new short[resArrNum];
            columnVisible = new boolean[resArrNum];
            columnStyles = new byte[resArrNum];
            columnColors = new byte[resArrNum];
            columnShapes = new byte[resArrNum];
            columnLayers = new byte[resArrNum];
            columnValues = new short[resArrNum][];
            columnFlags = new boolean[resArrNum][];
            columnKinds = new byte[resArrNum][];
            int[][] columnBuffers = new int[resArrNum][];
            short resArrIndex = 0;
            for (int i = 0; i < resArrNum; i++) {
                columnStarts[i] = resArrIndex;
                resArrIndex += columnSizes[i] = (byte) LevelLoader.readByte();
                columnBuffers[i] = new int[columnSizes[i]];
            }
            columnAngleX = new byte[resArrIndex];
            columnAngleY = new byte[resArrIndex];
            columnLengths = new byte[resArrIndex];
            for (int i = 0; i < resArrNum; i++) {
                columnHeights[i] = LevelLoader.readShort();
                columnStyles[i] = (byte) LevelLoader.readByte();
                columnColors[i] = (byte) LevelLoader.readByte();
                columnShapes[i] = (byte) LevelLoader.readByte();
                columnLayers[i] = (byte) LevelLoader.readByte();
                for (int j = 0; j < columnSizes[i]; j++) {
                    // Two signed 5-bit angles (degrees) and a 6-bit length packed in one short
                    int temp = LevelLoader.readShort();
                    int angleX = (temp >> 11) & 0x1F;
                    if (angleX > 15)
                        angleX -= 32;
                    columnAngleX[columnStarts[i] + j] = (byte) ((angleX << 11) / 360);

                    int angleY = (temp >> 6) & 0x1F;
                    if (angleY > 15)
                        angleY -= 32;
                    columnAngleY[columnStarts[i] + j] = (byte) ((angleY << 11) / 360);

                    columnLengths[columnStarts[i] + j] = (byte) (temp & 0x3F);
                }

                columnValues[i] = new short[columnSizes[i]];
                columnFlags[i] = new boolean[columnSizes[i]];

                for (int j = 0; j < columnSizes[i]; j++) {
                    short addVal = (short) LevelLoader.readShort();
                    columnValues[i][j] = addVal;
                }
                for (int j = 0; j < columnSizes[i]; j++)
                    columnFlags[i][j] = LevelLoader.readByte() == 1;

                columnKinds[i] = new byte[columnSizes[i]];
                for (int j = 0; j < columnSizes[i]; j++)
                    columnKinds[i][j] = (byte) LevelLoader.readByte();
            }

            maxSlots = LevelLoader.readShort();
            slotSizes = new int[maxSlots];
            slotParams = new int[maxSlots][4];
            slotOffsets = new short[maxSlots][];
            slotHeights = new short[maxSlots][];
            slotKinds = new byte[maxSlots][];
            firstSlotHeight = 0;
            for (int i = 0; i < maxSlots; i++) {
                slotSizes[i] = LevelLoader.readShort();
                slotParams[i][0] = LevelLoader.readByte();
                slotParams[i][1] = LevelLoader.readByte();
                slotParams[i][2] = LevelLoader.readByte();
                slotParams[i][3] = LevelLoader.readByte();

                slotOffsets[i] = new short[slotSizes[i] * 2];
                slotHeights[i] = new short[slotSizes[i] * 2];
                slotKinds[i] = new byte[slotSizes[i] * 2];

                for (int j = 0; j < slotSizes[i] * 2; j++) {
                    short addVal = (short) LevelLoader.readShort();
                    slotOffsets[i][j] = addVal;
                }

                for (int j = 0; j < slotSizes[i] * 2; j++) {
                    short addVal = (short) LevelLoader.readShort();
                    slotHeights[i][j] = addVal;
                    if (i == 0 && firstSlotHeight == 0 && slotHeights[i][j] != 0)
                        firstSlotHeight = slotHeights[i][j];
                }

                for (int j = 0; j < slotSizes[i] * 2; j++)
                    slotKinds[i][j] = (byte) LevelLoader.readByte();
            }
            resArrIndexLine_A = 0;
            cloudCount = slotSizes[resArrIndexLine_A];
            halfCloudCount = cloudCount >> 1;
            cloudSpan = tileWidth * halfCloudCount;
            LevelLoader.close();
            hasRival = true;
        } catch (Exception e) {
            // A broken level leaves the remaining data unloaded
        }
    }

    private static void updateActorSprites(boolean reset) {
        if (actorSprites != null) {
            for (int i = 0; i < actorSprites.length; i++) {
                if (actorSprites[i] != null) {
                    short spriteIndex = actorSprites[i][0];
                    short spriteFrame = actorSprites[i][1];
                    if (reset)
                        spawnActor(22 + i, spriteIndex, spriteFrame, 0);
                    else
                        markSpriteNeeded(spriteIndex);
                    short attachedIndex;
                    if (attachedSprites[i] != null && (attachedIndex = attachedSprites[i][0]) >= 0 && !reset)
                        markSpriteNeeded(attachedIndex);
                }
            }
        }
        if (reset && actorSprites != null) {
            for (int i = 0; i < actorSprites.length; i++) {
                if (actorSprites[i] != null) {
                    unloadSprite(actorSprites[i][0]);
                }
                Sprite attached;
                if (attachedSprites[i] != null && (attached = sprites[attachedSprites[i][0]]).images != null) {
                    attached.configure(0, 0, -1, -1);
                    attached.build();
                }
            }
        }
        System.gc();
    }

    private static void buildGroundStrips(int index) throws Exception {
        wheelsImageProc[index].getRGB(wheelsGndAlpha2, 0, 87, 0, 0, 87, 22);
        wheelsImageProc[index] = null;
        System.gc();
        buildStrips(wheelsGndAlpha2, wheelsImage[index], 22, 410, skyColorA, groundParams[5], groundParams[6], groundParams[4]);
    }

    private static void buildStrips(int sortedImg[], Image[] output, int start, int end, int divColor, int fadeStart, int fadeEnd, int scale) {
        int index = 0;

        for (int y = start; y <= end; y += 4) {
            int percentage = 0;
            int col = 0;
            if (y < fadeEnd) {
                percentage = (fadeEnd - y << 8) / (fadeEnd - fadeStart);
                col = divColor;
            }

            // Map strip width into a texture row
            int rotY = 256000 / y;
            int texY = (rotY * 21) / scale;
            texY = texY % 22;

            // Render the strip into rgb_buf and create its image
            renderStrip(sortedImg, rgb_buf, y, texY, 1, col, percentage);
            output[index++] = Image.createRGBImage(rgb_buf, y, 1, false);
        }
    }

    private static void renderStrip(int src[], int dest[], int x, int startY, int tall, int divColor, int percentage) {
        int GndHigh = 87;
        int wDiv = 44544 / x;
        for (int y = 0; y < tall; y++) {
            int rgb1;
            int startYY = startY + y;
            while (startYY >= 22)
                startYY -= 22;
            int srcRowStart = (startYY * GndHigh) << 8;// <<8: fixed point with 8 fraction bits
            int destRowStart = y * x;
            int limit = x >> 1;
            for (int j = 0; j < limit; j++) {
                rgb1 = src[srcRowStart >> 8];
                int nextPix = (srcRowStart >> 8) + 1;
                // Prevent across scanline sampling
                if (nextPix % GndHigh != 0) {
                    int rgb2_temp = src[nextPix];
                    rgb1 = blend(rgb2_temp, rgb1, srcRowStart & 0xff);
                }

                rgb1 = blend(divColor, rgb1, percentage);

                // Strip is mirrored around its centre
                dest[j + destRowStart] = rgb1;
                dest[x - j - 1 + destRowStart] = rgb1;
                srcRowStart += wDiv;
            }
        }
    }

    /**
     * @param rgb1 Foreground RGB
     * @param rgb2 Background RGB
     * @param bias 0<=bias<=256, bias represents the weight of rgb1, and
     *             (256 - bias) represents the weight of rgb2
     */
    private static int blend(int rgb1, int rgb2, int bias) {
        int r1, g1, b1, r2, g2, b2, l, r, g, b, rgb;
        if (bias <= 0)
            return rgb2;// Foreground 0 weight, background all
        else if (bias >= 256)
            return rgb1;// Foreground full weight

        r1 = (rgb1 >> 16) & 0xff;
        g1 = (rgb1 >> 8) & 0xff;
        b1 = (rgb1) & 0xff;

        r2 = (rgb2 >> 16) & 0xff;
        g2 = (rgb2 >> 8) & 0xff;
        b2 = (rgb2) & 0xff;

        // Foreground Chance
        r1 *= bias;
        g1 *= bias;
        b1 *= bias;

        // background chance
        bias = 256 - bias;
        r2 *= bias;
        g2 *= bias;
        b2 *= bias;

        r = r1 + r2;
        g = g1 + g2;
        b = b1 + b2;

        r &= 0xff00;// No decimal digits
        g &= 0xff00;// No decimal digits
        b &= 0xff00;// No decimal digits

        r <<= 8;
        g <<= 0;
        b >>= 8;

        rgb = b | g | r;
        l = 0xff << 24;
        rgb |= l;

        return rgb;
    }

    private static void markSpriteNeeded(int i) {
        neededSpriteCount++;
        spriteNeeded[i] = true;
    }

}
