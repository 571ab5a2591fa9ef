import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Game canvas: menus, option toggles, loading screens and the movement of track objects.

public final class GameCanvas extends Canvas implements Runnable
{
    static final int[] menuEntriesFull = {30, 31, 32, 33, 34};
    static final int[] menuEntriesShort = {31, 32, 33, 34};
    static final int[] rowOffsets;
    static final int[] columnOffsets;
    static final int[][] menuTable;
    static Graphics graphics;
    static long lastTickTime;
    static byte[] keyStates;
    static byte[] keyBuffer;
    static int loadingStep;
    static long pauseTime;
    static int frameCounter;
    static long gameTime;
    static Player musicPlayer;
    static int scrollX;
    static int scrollY;
    static boolean fullRedraw;
    static Image offscreenImage;
    static Image loadingBackground;
    static Image menuBackground;
    static Image menuPanelImage;
    static Image menuFooterImage;
    static int menuSelection;
    static int[] menuCursor;
    static int previousCursor;
    static boolean menuReady;
    static boolean confirmSoundPending;
    static boolean[] menuDirty;
    static int[] menuHistory;
    static int menuDepth;
    static int currentMenu;
    static boolean inGameInterrupt;
    static int levelCount;
    static boolean skipLoadingArt;
    static byte[] levelProgress;
    static int cursorX;
    static int cursorY;
    static boolean tutorialEnabled;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static Sprite[] sprites;
    static Image[][] imageSets;
    static Sprite[] fonts;
    static Sprite playerSprite;
    static int menuTimer;
    static byte[][][] mapData;
    static short[][] mapIndex;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int minHitSpeed;
    static byte[] segmentCounts;
    static short[] segmentOffsets;
    static byte[] segmentFlags;
    static boolean[][] unlockedItems;
    static int bonusProgress;
    static Level currentLevel;
    static int[] objectSegments;
    static boolean[] objectSides;
    static int[] objectHeadings;
    static int[] objectOffsets;
    static boolean[] objectHit;
    static int objectCount;
    static Image splashImage;
    static Image bottomImage;
    static boolean firstMissionLoading;
    static int[] overlayPattern;

    // Moves each object along its segments; an object that reaches a blocked segment turns around.
    private static void moveObjects(int elapsed) {
        for (int index = objectCount - 1; index >= 0; index--) {
            if (objectHeadings[index] == 0) {
                objectOffsets[index] += (5688 * elapsed >> 12) / 40;
                if (objectOffsets[index] <= 1024) {
                    continue;
                }
                objectSegments[index] = nextSegment(objectSegments[index]);
                objectOffsets[index] = objectOffsets[index] % 1024;
                if (canEnterSegment(objectSegments[index], objectSides[index])) {
                    continue;
                }
                objectHeadings[index] = 180;
            } else {
                objectOffsets[index] -= (5688 * elapsed >> 12) / 40;
                if (objectOffsets[index] >= 0) {
                    continue;
                }
                objectSegments[index] = previousSegment(objectSegments[index]);
                objectOffsets[index] = objectOffsets[index] + 1024;
                if (canEnterSegment(objectSegments[index], objectSides[index])) {
                    continue;
                }
                objectHeadings[index] = 0;
            }
        }
    }

    private static boolean checkObjectHits(int fromSegment, int fromSpeed, int fromOffset, int toSegment, int toSpeed, int toOffset) {
        boolean hit = false;
        for (int index = objectCount - 1; index >= 0; index--) {
            if (!objectHit[index] && (fromSpeed >= minHitSpeed || fromSpeed <= -minHitSpeed || toSpeed >= minHitSpeed || toSpeed <= -minHitSpeed)) {
                int start = fromSegment * 1024 + fromOffset;
                int position = objectSegments[index] * 1024 + objectOffsets[index];
                if (start <= position && position <= toSegment * 1024 + toOffset) {
                    objectHit[index] = true;
                    hit = true;
                }
            }
        }
        return hit;
    }

    // The two low flag bits of a segment block it for one side each.
    private static boolean canEnterSegment(int segment, boolean side) {
        if (segment >= 0 && segment < segmentCounts[currentLevel.levelIndex]) {
            int flags;
            int blockedForSide = (flags = segmentFlags[segmentOffsets[currentLevel.levelIndex] + segment] & 3) != 3 && flags != 1 ? 0 : 1;
            int blockedForOtherSide = flags != 3 && flags != 2 ? 0 : 1;
            if (side && blockedForSide != 0) {
                return false;
            }
            if (!side && blockedForOtherSide != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Brings an angle into the range -1280..1280 by steps of 2048.
    static int normalizeAngle(int angle) {
        for (; angle > 1280 || angle < -1280; angle = angle > 1280 ? angle - 2048 : angle < -1280 ? angle + 2048 : angle) {}
        return angle;
    }

    private static void initMenu() {
        menuCursor = new int[10];
        menuDirty = new boolean[10];
        menuHistory = new int[10];
        menuReady = true;
    }

    private static void openMenu(int menu) {
        for (int index = 0; index < 10; index++) {
            menuDirty[index] = false;
        }
        menuDepth = 0;
        currentMenu = menu;
        menuReady = true;
    }

    private static void enterSubmenu(int item) {
        int nextMenu;
        if ((nextMenu = menuTable[currentMenu][item + 3]) == -1) {
            menuBack();
            return;
        }
        int screen = menuTable[nextMenu][0];
        menuHistory[menuDepth] = currentMenu;
        showMenuScreen(screen);
        currentMenu = nextMenu;
        menuDepth++;
        menuCursor[menuDepth] = 0;
    }

    private static void menuBack() {
        if (menuDepth > 0) {
            menuCursor[menuDepth] = 0;
            menuDepth--;
            currentMenu = menuHistory[menuDepth];
            menuReady = true;
            showMenuScreen(menuTable[currentMenu][0]);
        }
    }

    private static boolean updateMenuCursor(int level, int itemCount, int upKey, int altUpKey, int downKey, int altDownKey, boolean wrap) {
        if (menuReady && (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0)) {
            if (confirmSoundPending) {
                try {
                    Resources.playSound(0);
                } catch (Exception e) {}
            }
            return true;
        }
        previousCursor = menuCursor[level];
        if (keyStates[upKey] < 0 || keyStates[altUpKey] < 0) {
            menuCursor[level] = menuCursor[level] - 1;
            menuDirty[level] = true;
        }
        if (keyStates[downKey] < 0 || keyStates[altDownKey] < 0) {
            menuCursor[level] = menuCursor[level] + 1;
            menuDirty[level] = true;
        }
        if (menuCursor[level] < 0) {
            menuCursor[level] = wrap ? itemCount - 1 : 0;
        }
        if (menuCursor[level] > itemCount - 1) {
            menuCursor[level] = wrap ? 0 : itemCount - 1;
        }
        return false;
    }

    private static void drawSoftkeys(boolean drawRight, boolean drawLeft) {
        if (drawRight) {
            drawSoftkey(menuTable[currentMenu][1], true);
        }
        if (drawLeft) {
            drawSoftkey(menuTable[currentMenu][2], false);
        }
    }

    private static void drawSoftkey(int textId, boolean rightSide) {
        int offsetX = 0;
        int offsetY = 0;
        // Text id 10 stands for an empty softkey.
        if (textId == 10) {
            return;
        }
        int x;
        int anchor;
        if (rightSide) {
            x = 238;
            anchor = 40;
        } else {
            x = 1;
            anchor = 36;
        }
        fonts[1].palette = 0;
        drawText(textId, 1, x, 318, anchor);
    }

    private static void drawSplashAfterInterrupt() {
        System.out.println("Enter Menu_drawSplashAfterInterrupt()");
        try {
            splashImage = Image.createImage("/temp_splash.png");
            graphics.drawImage(splashImage, 0, 0, 0);
            splashImage = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("Exception In Drawinf Splash");
        }
        System.out.println("Exit Menu_drawSplashAfterInterrupt()");
    }

    private static void drawMenuBackground(boolean backgroundOnly) {
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, 0, 0, 0);
        }
        if (backgroundOnly) {
            return;
        }
        if (menuPanelImage != null) {
            drawPanel(graphics, menuPanelImage);
        }
        if (menuFooterImage != null) {
            graphics.drawImage(menuFooterImage, 120, 320, 33);
        }
    }

    private static void drawPanel(Graphics graphics, Image image) {
        graphics.drawImage(image, 0, 0, 0);
        for (int column = 0; column < 16; column++) {
            for (int row = 0; row < 10; row++) {
                graphics.drawRGB(overlayPattern, 0, 16, column * 16, 128 + row * 16, 16, 16, true);
            }
        }
        graphics.setColor(-85727);
        graphics.drawLine(0, 127, 240, 127);
        graphics.drawLine(0, 288, 240, 288);
    }

    private static void setCursorPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static void moveCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static boolean toggleOption(int option) throws Exception {
        boolean changed = false;
        if (option == 0) {
            if (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    try {
                        new Thread() {
                            public final void run() {
                                try {
                                    if (GameCanvas.musicPlayer != null) {
                                        GameCanvas.musicPlayer.stop();
                                    }
                                    if (GameCanvas.musicPlayer == null) {
                                        "".getClass().getResourceAsStream("/sfx_menu_confirm.mid");
                                        GameCanvas.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(Resources.soundData[11]), "audio/midi");
                                        System.gc();
                                    }
                                    GameCanvas.musicPlayer.start();
                                    return;
                                } catch (Exception e) {
                                    System.out.println(e);
                                    return;
                                }
                            }
                        }.start();
                        Thread.yield();
                    } catch (Exception e) {}
                }
                changed = true;
                System.out.println(new StringBuffer().append("Sound:").append(soundEnabled).toString());
            }
        } else {
            if (option == 1) {
                if (keyStates[5] >= 0 && keyStates[11] >= 0 && keyStates[18] >= 0) {
                    return changed;
                }
                vibrationEnabled = !vibrationEnabled;
                if (vibrationEnabled) {
                    vibrate(200);
                }
            } else {
                if (option != 2 || keyStates[5] >= 0 && keyStates[11] >= 0 && keyStates[18] >= 0) {
                    return changed;
                }
                tutorialEnabled = !tutorialEnabled;
            }
            changed = true;
            confirmSoundPending = false;
        }
        return changed;
    }

    private static void drawSpinner(int x, int y) {
        Level.drawRotatedFrame(sprites[47], 2, x, y, (int) (gameTime & 0x1ffL), 512);
    }

    private static void drawSelectionAnimation(int x, int y, boolean selected, int anchor) {
        int animation = selected ? 0 : 1;
        int frames = sprites[47].getFrameCount(animation);
        sprites[47].drawAnimationFrame(graphics, animation, frameCounter % frames, x, y, anchor);
    }

    private static void clearMenuRow(int y) {
        graphics.setClip(0, y - 9, 240, 18);
        drawMenuBackground(false);
    }

    private static void drawHighlightBar(int x, int y, boolean selected, int anchor) {
        int animation = selected ? 0 : 1;
        int frames = sprites[48].getFrameCount(animation);
        graphics.setColor(0);
        graphics.drawLine(0, y - 9, 240, y - 9);
        fillGradient(graphics, 0, y - 5 - 3, 240, 16, 16691750, 16677961, true);
        graphics.setColor(0);
        graphics.drawLine(0, y + 15 - 7, 240, y + 15 - 7);
        sprites[48].drawAnimationFrame(graphics, animation, frameCounter % frames, x, y - 1, anchor);
    }

    private static boolean updateConfirmMenu(int level, int titleTextId) {
        if (fullRedraw) {
            menuCursor[level] = 0;
            fullRedraw = false;
            flushArea(0, 0, 240, 320);
            setCursorPosition(68, 204 + menuCursor[level] * 19);
            drawMenuBackground(false);
            drawText(titleTextId, 0, 18, 145, 6);
            drawSoftkey(124, false);
            drawSoftkey(126, true);
            flushArea(0, 0, 240, 320);
        } else if (menuDirty[level]) {
            drawMenuBackground(false);
            drawText(titleTextId, 0, 18, 145, 6);
            drawSoftkey(124, false);
            drawSoftkey(126, true);
        }
        moveCursor(68, 204 + menuCursor[level] * 19);
        drawHighlightBar(cursorX, cursorY, true, 0);
        drawText(118, 0, 68, 204, 6);
        drawText(119, 0, 68, 223, 6);
        if (keyStates[19] < 0) {
            menuCursor[level] = 0;
            return true;
        }
        return updateMenuCursor(level, 2, 1, 8, 2, 14, true);
    }

    private static void drawDefaultLoadingIndicator() {
        drawLoadingIndicator(174, 286);
    }

    private static void fillPattern(Graphics graphics, int x, int y, int width, int height) {
        try {
            if (overlayPattern != null) {
                for (int column = 0; column < width / 50 + 1; column++) {
                    for (int row = 0; row < height / 50 + 1; row++) {
                        graphics.drawRGB(overlayPattern, 0, 50, x + column * 50, y + row * 50, 50, 50, true);
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawLoadingScreen(Graphics graphics) {
        if (sprites[11] == null) {
            try {
                Resources.openPack("/6");
                loadSprite(11, false);
                Resources.closePack();
            } catch (Exception e) {}
        }
        try {
            graphics.drawImage(loadingBackground, 0, 0, 0);
        } catch (Exception e) {}
        graphics.setClip(0, 0, 240, 109);
        fillPattern(graphics, 0, 0, 240, 109);
        graphics.setClip(0, 224, 240, 96);
        graphics.setColor(0);
        graphics.fillRect(0, 224, 240, 96);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(-85727);
        graphics.fillRect(0, 107, 240, 1);
        graphics.setColor(-85727);
        graphics.fillRect(0, 225, 240, 1);
        graphics.setColor(-85727);
        if (sprites[11] != null) {
            try {
                sprites[11].drawFrame(graphics, 0, 148, 120, 0);
                unloadSprite(11);
                System.gc();
            } catch (Exception e) {}
        }
        try {
            drawText(329, 0, 120, 3, 17);
            drawWrappedText(wrapText(Resources.getText(330), 1, 212), 1, 13, 29, 20);
            drawWrappedText(wrapText(Resources.getText(331), 1, 212), 1, 13, 244, 20);
        } catch (Exception e) {}
        drawLoadingIndicator(174, 288);
    }

    private static void drawInterruptLoadingScreen() {
        int progress = 0;
        firstMissionLoading = false;
        System.out.println("Enter Into Menu_drawInterruptLoadingScreen()");
        for (int level = 0; level < levelCount; level++) {
            progress += levelProgress[level];
        }
        int layout;
        if ((layout = progress + bonusProgress) == 0 && !inGameInterrupt) {
            firstMissionLoading = true;
            System.out.println("Enter Into Menu_drawInterruptLoadingScreen() for the First Misstion");
            drawSplashAfterInterrupt();
            try {
                try {
                    if (sprites[11] == null) {
                        Resources.openPack("/6");
                        loadSprite(11, false);
                        Resources.closePack();
                    }
                } catch (Exception e) {}
                graphics.setClip(0, 0, 240, 109);
                try {
                    fillPattern(graphics, 0, 0, 240, 109);
                } catch (Exception e) {}
                graphics.setClip(0, 224, 240, 96);
                graphics.setColor(0);
                graphics.fillRect(0, 224, 240, 96);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(-85727);
                graphics.fillRect(0, 107, 240, 1);
                graphics.setColor(-85727);
                graphics.fillRect(0, 225, 240, 1);
                graphics.setColor(-85727);
                if (sprites[11] == null) {
                    return;
                }
                try {
                    sprites[11].drawFrame(graphics, 0, 148, 120, 0);
                    unloadSprite(11);
                    System.gc();
                } catch (Exception e) {
                    return;
                }
            } catch (Exception e) {}
            return;
        }
        drawSplashAfterInterrupt();
        try {
            graphics.setClip(0, 39, 240, 254);
            int column = 0;
            try {
                for (; column < 5; column++) {
                    for (int row = 0; row < 6; row++) {
                        graphics.drawRGB(overlayPattern, 0, 50, column * 50, 39 + row * 50, 50, 50, true);
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            try {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(-85727);
                graphics.drawLine(0, 40, 240, 40);
                fillGradient(graphics, 0, 49, 240, 15, 16750689, 16772961, true);
                graphics.setColor(-85727);
                graphics.drawLine(0, 293, 240, 293);
            } catch (Exception e) {
                System.out.println(e);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        // Per layout: two text ids, bottom image, title frame (also the mission id), extra sprite offset, corner sprite.
        short[][] layouts = {{445, 446, -1, 1, -1, -1}, {455, 456, 7, -1, -1, 4}, {427, 428, -1, -1, -1, 4},
                {431, 432, -1, -1, -1, 4}, {447, 448, -1, 0, -1, -1}, {463, 464, -1, -1, 3, -1},
                {461, 462, -1, -1, 1, -1}, {435, 436, -1, -1, -1, 4}, {457, 458, 10, -1, -1, 5},
                {437, 438, -1, -1, -1, 5}, {449, 450, -1, 2, -1, -1}, {465, 466, -1, -1, 2, -1},
                {429, 430, -1, -1, -1, 5}, {433, 434, -1, -1, -1, 5}, {451, 452, -1, 4, -1, -1},
                {459, 460, 12, -1, -1, 6}, {467, 468, -1, -1, 0, -1}, {439, 440, -1, -1, -1, 6},
                {441, 442, -1, -1, -1, 6}, {469, 470, -1, -1, -1, 6}, {443, 444, -1, -1, -1, 6},
                {453, 454, -1, 3, -1, -1}};
        if (inGameInterrupt) {
            for (int index = 0; index < layouts.length; index++) {
                if (getCurrentMission() == layouts[index][3]) {
                    layout = index;
                    index = layouts.length;
                }
            }
        }
        if (!skipLoadingArt && layout < layouts.length) {
            if (sprites[50] == null && layouts[layout][3] != -1) {
                try {
                    Resources.openPack("/6");
                    loadSprite(50, true);
                    Resources.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][3] != -1 && sprites[50] != null) {
                try {
                    sprites[50].drawModule(graphics, layouts[layout][3], 120 - sprites[50].getFrameWidth(layouts[layout][3]) / 2, 74, 0);
                    unloadSprite(50);
                    System.gc();
                } catch (Exception e) {}
            }
            try {
                if (bottomImage == null && layouts[layout][2] != -1) {
                    try {
                        Resources.openPack("/5");
                        bottomImage = Resources.loadImage(layouts[layout][2]);
                        Resources.closePack();
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append(e).append(" in creatinf Bottom Image").toString());
                    }
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(e).append(" in if condition").toString());
            }
            if (bottomImage != null) {
                for (int x = 0; x < 240; x += 176) {
                    try {
                        graphics.drawImage(bottomImage, x, 293, 36);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append(e).append(" in drawing Botton Image").toString());
                    }
                }
                bottomImage = null;
                System.gc();
            }
            if (layouts[layout][4] != -1 && sprites[7 + layouts[layout][4]] == null) {
                try {
                    Resources.openPack("/6");
                    loadSprite(7 + layouts[layout][4], false);
                    sprites[7 + layouts[layout][4]].palette = 2;
                    Resources.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][4] != -1 && sprites[7 + layouts[layout][4]] != null) {
                try {
                    sprites[7 + layouts[layout][4]].drawFrame(graphics, 1, 0, 220, 0);
                    unloadSprite(7 + layouts[layout][4]);
                    System.gc();
                } catch (Exception e) {}
            }
            if (layouts[layout][5] != -1 && sprites[layouts[layout][5]] == null) {
                try {
                    Resources.openPack("/6");
                    loadSprite(layouts[layout][5], false);
                    Resources.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][5] != -1 && sprites[layouts[layout][5]] != null) {
                try {
                    sprites[layouts[layout][5]].drawFrame(graphics, 0, 6, 310, 0);
                    unloadSprite(layouts[layout][5]);
                    System.gc();
                } catch (Exception e) {}
            }
            System.out.println("Exit From Menu_drawInterruptLoadingScreen()");
            return;
        }
    }
}
