import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] extraSpriteIds = {30, 31, 32, 33, 34};
    static Graphics graphics;
    static boolean paused;
    static int frameCounter;
    static long animTick;
    static long lastFrameTime;
    static int screenMode;
    static int keyState;
    static Image backgroundImage;
    static int selectedItem;
    static int markerDelay;
    static int menuSelection;
    static int blinkTimer;
    static int dirtyFlags;
    static int loadProgress;
    static byte[][] levelData;
    static int viewMode;
    static int scrollOffset;
    static int depthOffset;
    static int focalLength;
    static int cameraHeight;
    static int cameraAngle;
    static int cameraAngle2;
    static int launchDelay;
    static int horizonY;
    static int colorB;
    static int fogNear;
    static int fogEnd;
    static int cellWidth;
    static int attackPower;
    static int bonusTimer;
    static int[] columnHeights;
    static byte[] segmentCounts;
    static short[] segmentOffsets;
    static byte[] colFlags;
    static int bestScore2;
    static int[] cameraRadius;
    static boolean sideView;
    static int centerRow;
    static int trackIndex;
    static int[][] cellIds;
    static int[] actorStates;
    static int[][] actorAnimTimes;
    static byte[] activeCount;
    static byte[][] actorTileB;
    static byte[][] actorTileI;
    static int cpValue;
    static int cqValue;
    static int currentStage;
    static int currentLevel;
    static int gameState;
    static int stageIndex;
    static byte[] shapePartCounts;
    static short[][] shapeData;
    static byte[] hitboxKinds;
    static byte[] edgeTexA;
    static byte[][] faceTextures;
    static byte[] edgeTexB;
    static int[] bottomOffsets;
    static byte[] dataTable;
    static short[] labelOffsetX;
    static short[][] curveData;
    static byte[][] columnKinds;
    static int[] cameraOffsets;
    static int[] menuStateA;
    static int[] menuStateB;
    static int[] menuStateC;
    static int[] menuStateG;
    static int[] menuStateH;
    static int[] menuStateI;
    static int[] menuStateJ;
    static short[] frontSpriteCounts;
    static Actor[][] entityGrid;
    static short[] backSpriteCounts;
    static Actor[][] backSprites;
    static int[] menuSpanA;
    static int extraOffset;
    static int colorBlend;
    static int darkColorB;
    static int lightColorA;
    static int highlightShade;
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
    static int carOffsetX;
    static int animFrame2;
    static int[][] levelStats;
    static boolean hasSound;
    static int[] counterK2;
    static boolean[] markerFlipped;
    static int[] counterM2;
    static int[] counterN2;
    static int comboCount;
    static int[][] effectX;
    static int[][] effectY;
    static byte[][] effectState;
    static byte[][] effectVariant;
    static int[][] effectX2;
    static int[][] effectY2;
    static int[][] effectZ;
    static int activeEffects;
    static boolean effectsActive;
    static int cameraMode;
    static int cursorX;
    static int cursorY;
    static int defaultColor;
    static int altColor;
    static boolean crashSettled;
    static boolean crashed;
    static boolean overlayShown;

    // Draws the track slices from the farthest to the nearest, with their shapes, walls and sprites.
    private static void renderTrack() throws Exception {
        short[] shapeWords = new short[11];
        carOffsetX = (menuStateA[3] - menuStateA[0]) / 10;
        int flagSum = 0;
        int sliceCount = 10;
        if (bestScore2 >= 0)
            sliceCount += 2;
        for (int slot = sliceCount - 2; slot >= 0; slot--) {
            int seg;
            if ((seg = cameraOffsets[slot]) >= 0
                    && seg < segmentCounts[player.track])
                flagSum += colFlags[segmentOffsets[player.track] + seg];
        }
        boolean showHighlight = ((gameState == 6 || gameState == 0 || gameState == 5
                || gameState == 3 || gameState == 8)
                || (gameState == 10 && activeEffects == 0));
        overlayShown = false;
        for (int slice = sliceCount; --slice >= 0;) {
            resetClip();
            if (bestScore2 < 0) {
                graphics.clipRect(menuStateI[slice], 32, menuStateJ[slice],
                        menuStateH[slice] - 32);
            }
            int segment = cameraOffsets[slice];
            int sliceX = menuStateA[slice];
            int sliceDepth = menuStateB[slice];
            int sliceY = menuStateC[slice];
            int sliceScale = menuStateG[slice];
            int fogAmount = (sliceDepth > fogNear
                    ? ((sliceDepth - fogNear << 8) / (fogEnd - fogNear))
                    : 0);
            if (segment >= 0 && segment < segmentCounts[player.track]
                    && bestScore2 < 0) {
                flagSum -= colFlags[segmentOffsets[player.track] + segment];
                byte partAnim;
                if ((partAnim = columnKinds[player.track][segment]) != 0
                        && (partAnim & 0xc0) == 192) {
                    int leftNear = menuStateA[slice] - cellWidth;
                    int rightNear = menuStateA[slice] + cellWidth;
                    int leftFar = menuStateA[slice + 1] - cellWidth;
                    int rightFar = menuStateA[slice + 1] + cellWidth;
                    int topNear = menuStateC[slice] + iconX;
                    int bottomNear = menuStateC[slice];
                    int topFar = menuStateC[slice + 1] + iconX;
                    int bottomFar = menuStateC[slice + 1];
                    int depthNear = menuStateB[slice];
                    int depthFar = menuStateB[slice + 1];
                    int sideColor;
                    int topShade;
                    if ((player.reversed ? (segment + 1 & 0x1) == 0 : (segment & 0x1) == 0)) {
                        sideColor = colorLight;
                        topShade = colorBottomAlt;
                    } else {
                        sideColor = colorDark;
                        topShade = colorDarkAlt;
                    }
                    int topColor = topShade;
                    setVertices(leftNear, depthNear, bottomNear, leftNear, depthNear, topNear,
                            leftFar, depthFar, topFar, sideColor, 0, true);
                    setVertices(leftNear, depthNear, bottomNear, leftFar, depthFar, topFar,
                            leftFar, depthFar, bottomFar, sideColor, 0, true);
                    setVertices(leftNear, depthNear, topNear, rightNear, depthNear, topNear,
                            leftFar, depthFar, topFar, topColor, 0, true);
                    setVertices(leftFar, depthFar, topFar, rightNear, depthNear, topNear,
                            rightFar, depthFar, topFar, topColor, 0, true);
                    setVertices(rightNear, depthNear, bottomNear, rightFar, depthFar, bottomFar,
                            rightFar, depthFar, topFar, sideColor, 0, true);
                    setVertices(rightNear, depthNear, bottomNear, rightFar, depthFar, topFar,
                            rightNear, depthNear, topNear, sideColor, 0, true);
                    if (((partAnim & 0xff) == 208 && !player.reversed)
                            || (player.reversed && (partAnim & 0x20) != 0)) {
                        int rampWidth = ((rightNear - leftNear) * iconWidth) >> 10;
                        int rampBase = menuStateC[slice];
                        int rampTop = topNear - ((rampBase - topNear) * iconY) / iconX;
                        int edgeColor = colorEdge;
                        setVertices(leftNear - rampWidth, depthNear, rampTop, leftNear, depthNear, rampBase,
                                leftNear - rampWidth, depthNear, rampBase, edgeColor, 0, true);
                        setVertices(leftNear - rampWidth, depthNear, rampTop, leftNear, depthNear, rampTop,
                                leftNear, depthNear, rampBase, edgeColor, 0, true);
                        setVertices(leftNear, depthNear, rampTop, rightNear, depthNear, rampTop,
                                rightNear, depthNear, topNear, edgeColor, 0, true);
                        setVertices(leftNear, depthNear, rampTop, rightNear, depthNear, topNear,
                                leftNear, depthNear, topNear, edgeColor, 0, true);
                        setVertices(rightNear, depthNear, rampTop, rightNear + rampWidth, depthNear, rampBase,
                                rightNear, depthNear, rampBase, edgeColor, 0, true);
                        setVertices(rightNear, depthNear, rampTop, rightNear + rampWidth, depthNear, rampTop,
                                rightNear + rampWidth, depthNear, rampBase, edgeColor, 0, true);
                    }
                }
                int passCount = 1;
                int passFlags = (((curveData[player.track][segment] & 0xf000)
                        == 4096) ? 16 : 1);
                if (screenMode != 76 && screenMode != 77) {
                    if (showHighlight && partAnim != 12288 && cpValue == player.track
                            && (segment == (player.reversed
                                    ? (segmentCounts[player.track] - 1
                                            - cqValue)
                                    : cqValue))) {
                        passFlags |= 0x2;
                        passCount++;
                    }
                }
                int textureIndex = 0;
                byte partFlags = partAnim;
                if ((partAnim & 0xc0) == 64) {
                    textureIndex = partAnim & 0xf;
                    if (hitboxKinds[textureIndex] != -1) {
                        if ((hitboxKinds[textureIndex]
                                & (player.reversed ? 2 : 1)) != 0) {
                            passFlags |= 0x4;
                            passCount++;
                        }
                        if ((hitboxKinds[textureIndex]
                                & (player.reversed ? 1 : 2)) != 0) {
                            passFlags |= 0x8;
                            passCount++;
                        }
                    }
                }
                int rowOffset = (((player.reversed
                        ? (segmentCounts[player.track] + centerRow
                                - (segment + 2))
                        : (-(segmentCounts[player.track] + centerRow)
                                + (segment + 1)))) << 10);
                for (int pass = 0; pass < passCount; pass++) {
                    int shape;
                    if (((passFlags & 0x1) == 0)) {
                        if (((passFlags & 0x2) != 0)) {
                            shape = (0x3000
                                    | ((gameState == 5
                                            && (player.frame < (actorAnimTimes[cellIds[currentStage][currentLevel]].length) - 1))
                                                    ? altColor
                                                    : defaultColor));
                            passFlags &= -3;
                        } else if (((passFlags & 0x4) != 0)
                                || ((passFlags & 0x8) != 0)) {
                            byte[] textures;
                            int textureSlot;
                            if (((partFlags & 0x10) != 0)) {
                                textures = edgeTexA;
                                textureSlot = textureIndex;
                            } else if (((partFlags & 0x20) != 0)) {
                                textures = edgeTexB;
                                textureSlot = textureIndex;
                            } else {
                                textures = faceTextures[textureIndex];
                                textureSlot = ((player.reversed ? segment + 1 : segment) & 0x1);
                            }
                            shape = 0x3000 | textures[textureSlot];
                            if (((passFlags & 0x4) != 0)) {
                                shape |= 0x800;
                                passFlags &= -5;
                            } else if (((passFlags & 0x8) != 0))
                                passFlags &= -9;
                        } else if (((passFlags & 0x10) != 0))
                            shape = curveData[player.track][segment];
                        else
                            continue;
                    } else {
                        shape = curveData[player.track][segment];
                        passFlags &= -2;
                    }
                    if (shape != 0) {
                        if (((shape & 0xf000) == 12288) && slice < 15) {
                            boolean mirrored = ((shape & 0x800) != 0);
                            int shapeIndex = shape & 0x7ff;
                            int color = 0;
                            for (int part = 0; part < shapePartCounts[shapeIndex]; part++) {
                                copyShorts(shapeData[shapeIndex], shapeWords, part * 11 + 0, 0, 11);
                                if (shapeWords[0] == 0) {
                                    color = (shapeWords[4] + (shapeWords[3] << 8)
                                            + (shapeWords[2] << 16));
                                } else if (shapeWords[0] == 1) {
                                    // A box side is drawn as two triangles.
                                    short width = shapeWords[5];
                                    short length = shapeWords[6];
                                    short height = shapeWords[7];
                                    short originX = shapeWords[2];
                                    short originRow = shapeWords[3];
                                    short originY = shapeWords[4];
                                    shapeWords[5] = shapeWords[2];
                                    shapeWords[6] = (short) (shapeWords[3] + length);
                                    shapeWords[7] = (short) (shapeWords[4] + height);
                                    shapeWords[8] = (short) (shapeWords[2] + width);
                                    shapeWords[9] = (short) (shapeWords[3] + length);
                                    shapeWords[10] = (short) (shapeWords[4] + height);
                                    int rowA = (player.reversed ? 1024 - shapeWords[3] : shapeWords[3]);
                                    int rowB = (player.reversed ? 1024 - shapeWords[6] : shapeWords[6]);
                                    int rowC = (player.reversed ? 1024 - shapeWords[9] : shapeWords[9]);
                                    if ((shapeWords[1] & 0x400) != 0
                                            && isBackFace(shapeWords[2] + menuStateA[slice], rowA + rowOffset,
                                                    shapeWords[4] + menuStateC[slice],
                                                    shapeWords[5] + menuStateA[slice], rowB + rowOffset,
                                                    shapeWords[7] + menuStateC[slice],
                                                    shapeWords[8] + menuStateA[slice], rowC + rowOffset,
                                                    shapeWords[10] + menuStateC[slice]))
                                        continue;
                                    if (player.reversed) {
                                        shapeWords[3] = (short) (1024 - shapeWords[3]);
                                        shapeWords[6] = (short) (1024 - shapeWords[6]);
                                        shapeWords[9] = (short) (1024 - shapeWords[9]);
                                    }
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored) {
                                        xA = -shapeWords[2]
                                                + (menuStateA[slice + 1] * shapeWords[3] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = -shapeWords[5]
                                                + (menuStateA[slice + 1] * shapeWords[6] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = -shapeWords[8];
                                    } else {
                                        xA = shapeWords[2]
                                                + (menuStateA[slice + 1] * shapeWords[3] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = shapeWords[5]
                                                + (menuStateA[slice + 1] * shapeWords[6] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = shapeWords[8];
                                    }
                                    xC += (menuStateA[slice + 1] * shapeWords[9] / 1024
                                            + menuStateA[slice] * (1024 - shapeWords[9]) / 1024);
                                    int depthA = menuStateB[slice + 1] * shapeWords[3] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[3]) / 1024;
                                    int depthB = menuStateB[slice + 1] * shapeWords[6] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[6]) / 1024;
                                    int depthC = menuStateB[slice + 1] * shapeWords[9] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[9]) / 1024;
                                    int yA = shapeWords[4]
                                            + (menuStateC[slice + 1] * shapeWords[3] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[3]) / 1024);
                                    int yB = shapeWords[7]
                                            + (menuStateC[slice + 1] * shapeWords[6] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[6]) / 1024);
                                    int yC = shapeWords[10]
                                            + (menuStateC[slice + 1] * shapeWords[9] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[9]) / 1024);
                                    setVertices(xA, depthA, yA, xB, depthB, yB, xC, depthC, yC, color, 0, true);
                                    shapeWords[2] = originX;
                                    shapeWords[3] = originRow;
                                    shapeWords[4] = originY;
                                    shapeWords[5] = (short) (shapeWords[2] + width);
                                    shapeWords[6] = shapeWords[3];
                                    shapeWords[7] = shapeWords[4];
                                    shapeWords[8] = (short) (shapeWords[2] + width);
                                    shapeWords[9] = (short) (shapeWords[3] + length);
                                    shapeWords[10] = (short) (shapeWords[4] + height);
                                    if (player.reversed) {
                                        shapeWords[3] = (short) (1024 - shapeWords[3]);
                                        shapeWords[6] = (short) (1024 - shapeWords[6]);
                                        shapeWords[9] = (short) (1024 - shapeWords[9]);
                                    }
                                    if (mirrored) {
                                        xA = -shapeWords[2]
                                                + (menuStateA[slice + 1] * shapeWords[3] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = -shapeWords[5]
                                                + (menuStateA[slice + 1] * shapeWords[6] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = -shapeWords[8];
                                    } else {
                                        xA = shapeWords[2]
                                                + (menuStateA[slice + 1] * shapeWords[3] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = shapeWords[5]
                                                + (menuStateA[slice + 1] * shapeWords[6] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = shapeWords[8];
                                    }
                                    xC += (menuStateA[slice + 1] * shapeWords[9] / 1024
                                            + menuStateA[slice] * (1024 - shapeWords[9]) / 1024);
                                    depthA = menuStateB[slice + 1] * shapeWords[3] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[3]) / 1024;
                                    depthB = menuStateB[slice + 1] * shapeWords[6] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[6]) / 1024;
                                    depthC = menuStateB[slice + 1] * shapeWords[9] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[9]) / 1024;
                                    yA = shapeWords[4]
                                            + (menuStateC[slice + 1] * shapeWords[3] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[3]) / 1024);
                                    yB = shapeWords[7]
                                            + (menuStateC[slice + 1] * shapeWords[6] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[6]) / 1024);
                                    yC = shapeWords[10]
                                            + (menuStateC[slice + 1] * shapeWords[9] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[9]) / 1024);
                                    setVertices(xA, depthA, yA, xB, depthB, yB, xC, depthC, yC, color, 0, true);
                                } else if (shapeWords[0] == 2) {
                                    int rowA = (player.reversed ? 1024 - shapeWords[3] : shapeWords[3]);
                                    int rowB = (player.reversed ? 1024 - shapeWords[6] : shapeWords[6]);
                                    int rowC = (player.reversed ? 1024 - shapeWords[9] : shapeWords[9]);
                                    if ((shapeWords[1] & 0x400) != 0
                                            && isBackFace(shapeWords[2] + menuStateA[slice], rowA + rowOffset,
                                                    shapeWords[4] + menuStateC[slice],
                                                    shapeWords[5] + menuStateA[slice], rowB + rowOffset,
                                                    shapeWords[7] + menuStateC[slice],
                                                    shapeWords[8] + menuStateA[slice], rowC + rowOffset,
                                                    shapeWords[10] + menuStateC[slice]))
                                        continue;
                                    if (player.reversed) {
                                        shapeWords[3] = (short) (1024 - shapeWords[3]);
                                        shapeWords[6] = (short) (1024 - shapeWords[6]);
                                        shapeWords[9] = (short) (1024 - shapeWords[9]);
                                    }
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored) {
                                        xA = -shapeWords[2]
                                                + (menuStateA[slice + 1] * shapeWords[3] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = -shapeWords[5]
                                                + (menuStateA[slice + 1] * shapeWords[6] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = -shapeWords[8];
                                    } else {
                                        xA = shapeWords[2]
                                                + (menuStateA[slice + 1] * shapeWords[3] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = shapeWords[5]
                                                + (menuStateA[slice + 1] * shapeWords[6] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = shapeWords[8];
                                    }
                                    xC += (menuStateA[slice + 1] * shapeWords[9] / 1024
                                            + menuStateA[slice] * (1024 - shapeWords[9]) / 1024);
                                    int depthA = menuStateB[slice + 1] * shapeWords[3] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[3]) / 1024;
                                    int depthB = menuStateB[slice + 1] * shapeWords[6] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[6]) / 1024;
                                    int depthC = menuStateB[slice + 1] * shapeWords[9] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[9]) / 1024;
                                    int yA = shapeWords[4]
                                            + (menuStateC[slice + 1] * shapeWords[3] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[3]) / 1024);
                                    int yB = shapeWords[7]
                                            + (menuStateC[slice + 1] * shapeWords[6] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[6]) / 1024);
                                    int yC = shapeWords[10]
                                            + (menuStateC[slice + 1] * shapeWords[9] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[9]) / 1024);
                                    setVertices(xA, depthA, yA, xB, depthB, yB, xC, depthC, yC, color, 0, true);
                                } else if (shapeWords[0] == 3) {
                                    int rowA = (player.reversed ? 1024 - shapeWords[3] : shapeWords[3]);
                                    int rowB = (player.reversed ? 1024 - shapeWords[6] : shapeWords[6]);
                                    if ((shapeWords[1] & 0x400) != 0
                                            && isBackFace(shapeWords[2] + menuStateA[slice], rowOffset + rowA,
                                                    shapeWords[4] + menuStateC[slice],
                                                    shapeWords[5] + menuStateA[slice], rowOffset + rowB,
                                                    shapeWords[7] + menuStateC[slice],
                                                    shapeWords[5] + menuStateA[slice], rowOffset + rowB,
                                                    shapeWords[7] + menuStateC[slice]))
                                        continue;
                                    if (player.reversed) {
                                        shapeWords[3] = (short) (1024 - shapeWords[3]);
                                        shapeWords[6] = (short) (1024 - shapeWords[6]);
                                    }
                                    int xA;
                                    int xB;
                                    if (mirrored) {
                                        xA = -shapeWords[2]
                                                + (menuStateA[slice + 1] * shapeWords[3] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = -shapeWords[5];
                                    } else {
                                        xA = shapeWords[2]
                                                + (menuStateA[slice + 1] * shapeWords[3] / 1024
                                                        + menuStateA[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = shapeWords[5];
                                    }
                                    xB += (menuStateA[slice + 1] * shapeWords[6] / 1024
                                            + menuStateA[slice] * (1024 - shapeWords[6]) / 1024);
                                    int depthA = menuStateB[slice + 1] * shapeWords[3] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[3]) / 1024;
                                    int depthB = menuStateB[slice + 1] * shapeWords[6] / 1024
                                            + menuStateB[slice] * (1024 - shapeWords[6]) / 1024;
                                    int yA = shapeWords[4]
                                            + (menuStateC[slice + 1] * shapeWords[3] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[3]) / 1024);
                                    int yB = shapeWords[7]
                                            + (menuStateC[slice + 1] * shapeWords[6] / 1024
                                                    + menuStateC[slice] * (1024 - shapeWords[6]) / 1024);
                                    setVertices(xA, depthA, yA, xB, depthB, yB, xB, depthB, yB, color, 4, true);
                                }
                            }
                        }
                        if (slice != 0 && ((shape & 0xf000) == 8192)) {
                            if (slice >= sliceCount - 1)
                                continue;
                            boolean mirrored = ((shape & 0x800) != 0);
                            int shapeIndex = shape & 0x7ff;
                            int left = cellWidth + extraOffset;
                            short side = shapeSides[shapeIndex];
                            if (mirrored)
                                left = -left - side;
                            int right = left + side;
                            int screenLeft = 120 + ((sliceX + left) * sliceScale >> 12);
                            int screenRight = 120 + ((sliceX + right) * sliceScale >> 12);
                            int screenTop = horizonY
                                    - ((sliceY + shapeOffsets[shapeIndex]) * sliceScale >> 12);
                            int screenBottom = horizonY - (sliceY * sliceScale >> 12);
                            int nextScale = menuStateG[slice + 1];
                            int nextY = menuStateC[slice + 1];
                            int nextTop = horizonY
                                    - ((nextY + shapeOffsets[shapeIndex]) * nextScale >> 12);
                            int nextBottom = horizonY - (nextY * nextScale >> 12);
                            int fill = blend(polyColors[shapeIndex], 0, colorBlend);
                            if (fogAmount != 0)
                                fill = blend(colorB, fill, fogAmount);
                            graphics.setColor(fill);
                            fillRectClipped(screenLeft, screenTop, screenRight - screenLeft,
                                    screenBottom - screenTop);
                            int nextRight = 120 + ((menuStateA[slice + 1] + right) * nextScale >> 12);
                            int nextLeft = 120 + ((menuStateA[slice + 1] + left) * nextScale >> 12);
                            if (nextRight > screenRight) {
                                fill = blend(polyColors[shapeIndex], 16777215, lightColorA);
                                if (fogAmount != 0)
                                    fill = blend(colorB, fill, fogAmount);
                                graphics.setColor(fill);
                                graphics.fillTriangle(screenRight, screenTop, nextRight, nextTop,
                                        screenRight, screenBottom);
                                graphics.fillTriangle(nextRight, nextTop, screenRight, screenBottom,
                                        nextRight, nextBottom);
                                setTarget(nextScale, nextRight, (screenTop + screenBottom) >> 1, true);
                                fill = blend(16777215, polyColors[shapeIndex], highlightShade);
                                if (fogAmount != 0)
                                    fill = blend(colorB, fill, fogAmount);
                                graphics.setColor(fill);
                                graphics.drawLine(nextRight, nextTop, nextRight, nextBottom);
                            } else {
                                fill = blend(polyColors[shapeIndex], 0, darkColorB);
                                if (fogAmount != 0)
                                    fill = blend(colorB, fill, fogAmount);
                                graphics.setColor(fill);
                                graphics.fillTriangle(nextLeft, nextTop, screenLeft, screenTop,
                                        nextLeft, nextBottom);
                                graphics.fillTriangle(screenLeft, screenTop, nextLeft, nextBottom,
                                        screenLeft, screenBottom);
                                setTarget(nextScale, screenLeft, (screenTop + screenBottom) >> 1, false);
                                fill = blend(16777215, polyColors[shapeIndex], highlightShade);
                                if (fogAmount != 0)
                                    fill = blend(colorB, fill, fogAmount);
                                graphics.setColor(fill);
                                graphics.drawLine(nextLeft, nextTop, nextLeft, nextBottom);
                            }
                            graphics.drawLine(screenLeft, screenTop, screenLeft, screenBottom);
                            graphics.drawLine(screenRight, screenTop, screenRight, screenBottom);
                        }
                        if (effectsActive) {
                            for (int group = 0;
                                 group < activeCount[cellIds[currentStage][currentLevel]];
                                 group++) {
                                for (int member = 0;
                                     member < actorTileI[cellIds[currentStage][currentLevel]][group];
                                     member++) {
                                    if ((player.reversed
                                            ? segmentCounts[player.track] - 1
                                                    - actorTileB[cellIds[currentStage][currentLevel]][group]
                                            : actorTileB[cellIds[currentStage][currentLevel]][group]) == segment
                                            && effectState[group][member] != 0
                                            && sliceDepth > 256) {
                                        int worldX = sliceX + effectX[group][member]
                                                - (effectY[group][member]
                                                        * -MathUtil.sinTable[512 - (cameraAngle - launchDelay - flagSum)
                                                                & 0x7ff] >> 12);
                                        int scale = Math.min(4096,
                                                (720 + cameraHeight << 12)
                                                        / (sliceDepth + effectY[group][member]));
                                        int worldY = sliceY;
                                        if (effectState[group][member] != 0
                                                && effectState[group][member] != 1
                                                && (player.reversed
                                                        ? segmentCounts[player.track] - 1
                                                                - actorTileB[cellIds[currentStage][currentLevel]][group]
                                                        : actorTileB[cellIds[currentStage][currentLevel]][group])
                                                        - player.segment <= levelStats[0][3]
                                                && (player.reversed
                                                        ? segmentCounts[player.track] - 1
                                                                - actorTileB[cellIds[currentStage][currentLevel]][group]
                                                        : actorTileB[cellIds[currentStage][currentLevel]][group])
                                                        >= player.segment)
                                            effectZ[group][member] = scale;
                                        int screenX = 120 + worldX * focalLength
                                                / (menuStateB[slice] + effectY[group][member]);
                                        int screenY = horizonY - worldY * focalLength
                                                / (menuStateB[slice] + effectY[group][member]);
                                        effectX2[group][member] = screenX;
                                        effectY2[group][member] = screenY;
                                        int spriteFrame;
                                        int spriteScale;
                                        int spriteX;
                                        int spriteY;
                                        int spriteFlip;
                                        if (effectState[group][member] == 4) {
                                            spriteFrame = 15 + animFrame2 % 2;
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = 0;
                                        } else if (effectState[group][member] == 2) {
                                            spriteFrame = 15;
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = 0;
                                        } else if (effectState[group][member] == 3) {
                                            spriteFrame = 19;
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = 0;
                                        } else if (effectState[group][member] == 1) {
                                            spriteFrame = 20;
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = 0;
                                        } else {
                                            spriteFrame = 17 + (animFrame2 % 4 >> 1);
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = (effectState[group][member] == 6 ? 1 : 0);
                                        }
                                        drawScaledSlot(spriteFrame, spriteScale, spriteX, spriteY, spriteFlip,
                                                effectVariant[group][member]);
                                        if (markerDelay <= 0 && effectState[group][member] != 1)
                                            Actor.drawEffectSprite(Actor.effectImage, 0, screenX - 1,
                                                    screenY - 10 - scale / 100,
                                                    (int) (animTick & 0x2ffL), 768);
                                        if (effectState[group][member] != 1) {
                                            // Arrow at the screen edge pointing to an off-screen effect.
                                            int bob = (5 * MathUtil.sinTable[512 - (animFrame2 << 8) & 0x7ff] >> 12) + 5;
                                            if (screenX < 0) {
                                                graphics.setColor(16568884);
                                                graphics.fillTriangle(bob, screenY, bob + 7, screenY - 7,
                                                        bob + 7, screenY + 7);
                                                graphics.setColor(5053194);
                                                graphics.drawLine(bob, screenY, bob + 7, screenY - 7);
                                                graphics.drawLine(bob, screenY, bob + 7, screenY + 7);
                                                graphics.drawLine(bob + 7, screenY - 7, bob + 7, screenY + 7);
                                            } else if (screenX > 240) {
                                                graphics.setColor(16568884);
                                                graphics.fillTriangle(240 - bob, screenY, 240 - bob - 7,
                                                        screenY - 7, 240 - bob - 7, screenY + 7);
                                                graphics.setColor(5053194);
                                                graphics.drawLine(240 - bob, screenY, 240 - bob - 7, screenY - 7);
                                                graphics.drawLine(240 - bob, screenY, 240 - bob - 7, screenY + 7);
                                                graphics.drawLine(240 - bob - 7, screenY - 7, 240 - bob - 7,
                                                        screenY + 7);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (sliceDepth > 256 && ((shape & 0xf000) == 4096)) {
                            boolean mirrored = ((shape & 0x800) != 0);
                            int labelIndex = shape & 0x7ff;
                            int offsetX = labelOffsetX[labelIndex];
                            if (mirrored)
                                offsetX = -offsetX;
                            int spriteType = dataTable[labelIndex] & 0xff;
                            int worldX = offsetX + sliceX;
                            int worldY = bottomOffsets[spriteType] + sliceY;
                            int scale = Math.min(4096, ((720 + cameraHeight) << 12) / sliceDepth);
                            int screenX = 120 + (worldX * sliceScale >> 12);
                            int screenY = horizonY - (worldY * sliceScale >> 12);
                            if (gameState != 9 && gameState != 10) {
                                if (cameraMode == 3
                                        && segment <= player.segment + levelStats[player.weapon][3]) {
                                    cursorX = screenX;
                                    cursorY = screenY;
                                }
                            }
                            drawScaledSlot(22 + spriteType, scale, screenX, screenY, 0, 0);
                        }
                    }
                }
            } else {
                boolean spanFlipped = false;
                boolean spanSides = true;
                int radius = cameraRadius[trackIndex];
                if (gameState != 4
                        || columnHeights[player.track] != actorStates[stageIndex]) {
                    if (cameraOffsets[slice] == segmentCounts[player.track] + 12)
                        dirtyFlags |= 0x800;
                    else if (cameraOffsets[slice] == -6) {
                        dirtyFlags &= -2049;
                        if (isFirstLevel())
                            clearBanner();
                    }
                }
                int spanSegment;
                if (cameraOffsets[slice] >= 0
                        && cameraOffsets[slice] < segmentCounts[player.track])
                    spanSegment = cameraOffsets[slice];
                else {
                    spanSegment = cameraOffsets[slice];
                    if ((((cameraAngle2 > 256 && cameraAngle2 < 1280)
                            || (cameraAngle2 < -768 && cameraAngle2 > -1792))
                            && bestScore2 < 0)
                            || (crashed && bestScore2 >= 0 && !crashSettled)) {
                        if (cameraOffsets[slice] >= segmentCounts[player.track])
                            spanSegment = segmentCounts[player.track]
                                    + (radius - (spanSegment - segmentCounts[player.track]));
                        else if (cameraOffsets[slice] < 0)
                            spanSegment = -radius - spanSegment - 1;
                    }
                    spanSides = sideView;
                }
                drawSpan(spanSegment, spanFlipped, spanSides, false);
            }
            if (hasSound && slice != 0 && slice < sliceCount - 1) {
                int markerIndex = -1;
                for (int k = 0; k < comboCount; k++) {
                    if (counterK2[k] == segment)
                        markerIndex = k;
                }
                if (markerIndex > -1) {
                    int markerDepth = menuStateB[slice + 1] * counterM2[markerIndex] / 1024
                            + menuStateB[slice] * (1024 - counterM2[markerIndex]) / 1024;
                    if (markerDepth > 0) {
                        int markerFlip;
                        int sideOffset;
                        if (markerFlipped[markerIndex]) {
                            markerFlip = 1;
                            sideOffset = -(cellWidth + (attackPower >> 1));
                        } else {
                            markerFlip = 0;
                            sideOffset = cellWidth + (attackPower >> 1);
                        }
                        int baseOffset = sideOffset;
                        int nextOffset = baseOffset + menuSpanA[slice + 1];
                        int nearX = baseOffset + sliceX;
                        int nearY = sliceY;
                        int scale = Math.min(4096, ((720 + cameraHeight) << 12) / markerDepth);
                        int nearScreenX = 120 + (nearX * sliceScale >> 12);
                        int nextScale = menuStateG[slice + 1];
                        int nextY = menuStateC[slice + 1];
                        int nextScreenY = horizonY - (nextY * nextScale >> 12);
                        int nextScreenX = 120 + ((menuStateA[slice + 1] + nextOffset) * nextScale >> 12);
                        int nearScreenY = horizonY - (nearY * sliceScale >> 12);
                        int markerX = nextScreenX * counterM2[markerIndex] / 1024
                                + nearScreenX * (1024 - counterM2[markerIndex]) / 1024;
                        int markerY = nextScreenY * counterM2[markerIndex] / 1024
                                + nearScreenY * (1024 - counterM2[markerIndex]) / 1024;
                        if (gameState != 9 && gameState != 10) {
                            if (cameraMode == 4) {
                                cursorX = markerX;
                                cursorY = markerY;
                            }
                        }
                        if (scale > 0 && scale < 4096)
                            drawScaledSlot(counterN2[markerIndex], scale, markerX, markerY, markerFlip, 0);
                    }
                }
            }
            if (slice <= 12) {
                Actor[] sprites = backSprites[slice];
                short spriteCount = backSpriteCounts[slice];
                for (int n = 0; n < spriteCount; n++)
                    sprites[n].tickPart();
                sprites = entityGrid[slice];
                spriteCount = frontSpriteCounts[slice];
                for (int n = 0; n < spriteCount; n++)
                    sprites[n].stepAnimation();
            }
        }
        resetClip();
        if (gameState != 9 && gameState != 10 && player.checkpoints > 0
                || (gameState == 9 || gameState == 10) && Actor.ended)
            drawTarget();
    }
}
