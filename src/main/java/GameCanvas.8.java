import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] idList3 = {30, 31, 32, 33, 34};
    static final int[] idList12 = {31, 32, 33, 34};
    static final int[] rowIds;
    static final int[] valueTable;
    static final int[] offsetTable;
    static Graphics graphics;
    static byte[] keyStates;
    static byte[] auxData;
    static boolean paused;
    static int animFrame;
    static int frameDelta;
    static long frameClock;
    static long animTick;
    static int screenMode;
    static boolean needsRedraw;
    static boolean dirtyFlag;
    static int frameStep;
    static Image backdrop;
    static Image overlay;
    static int score;
    static int scoreShown;
    static int[] menuCursor;
    static boolean[] flags;
    static boolean bonusShown;
    static int stage;
    static int cursorIndex;
    static byte itemCount;
    static int cameraY;
    static int menuCount;
    static int cursorBaseY;
    static boolean fastTiming;
    static int lives;
    static int livesShown;
    static int menuCount2;
    static int dirtyFlags;
    static int fadeStep;
    static int levelIndex;
    static int cursorRow;
    static int facing;
    static int displayPos;
    static int currentHealth;
    static int angle;
    static int prevAngle;
    static Sprite[] bannerSprites;
    static Sprite activeItem;
    static Sprite bottomLayer;
    static boolean showResults;
    static int bannerHeight;
    static boolean lost;
    static int heldFrames;
    static int bonusLevel;
    static int bannerColor;
    static int pickupTimer;
    static int[] columnHeights;
    static int selectedSlot;
    static int drawCursor;
    static int[] stageLevelCounts;
    static int[][] cellIds;
    static int[] actorX;
    static int[] actorDir;
    static int[] actorStates;
    static int[] actorGroups;
    static int[] actorFlagCounts;
    static boolean hasTarget;
    static int guideState;
    static long fireTimer;
    static int currentStage;
    static int currentLevel;
    static int gameState;
    static int stageIndex;
    static long elapsedMillis;
    static int bonusTier;
    static long pausedAtMillis;
    static boolean timerVisible;
    static long lastTickMillis;
    static boolean dirty;
    static Actor player;
    static Actor[] enemies2;
    static int[] actorCounters;
    static int[] actorModes;
    static int animFrame2;
    static int comboLevel;
    static int difficultyFactor;
    static int fuelTimer;
    static int activeEffects;
    static int rowFrame;
    static int cooldown;
    static int bonusTotal;
    static int bonusTimer;
    static int bonusStep;
    static int cashTextX;
    static int cashTextY;
    static int bonusX;
    static int bonusY;
    static int bonusRollTimer;
    static boolean endShown;
    static int cashValue;
    static boolean lowBannerActive;
    static boolean highBannerActive;
    static boolean canAttack;
    static boolean hudEnabled;
    static boolean actionDone;
    static int[] bannerPixels;

    /* Draws the remaining time as m:ss in the top right box. */
    private static void drawElapsedTimer() {
        /* Below 30 s the clock blinks once a second, below 10 s twice a second. */
        if (timerVisible && (elapsedMillis < 30000L && lastTickMillis - elapsedMillis >= 1000L
                || elapsedMillis < 10000L && lastTickMillis - elapsedMillis >= 500L)) {
            lastTickMillis = elapsedMillis;
            setClip(176, 32, 64, 18);
            Actor.hudSprite.draw(graphics, 27, 118, 0, 0);
            timerVisible = false;
        } else {
            if (!timerVisible)
                timerVisible = true;
            if (!dirtyFlag) {
                pausedAtMillis = elapsedMillis;
            }
            setClip(176, 32, 64, 18);
            drawStatusBar();
            if (elapsedMillis != 65535L && actorDir[stageIndex] != 0) {
                Actor.hudSprite.draw(graphics, 63, 118, 0, 0);
            }
            if (elapsedMillis != 65535L && actorDir[stageIndex] != 0) {
                int seconds = (int) (elapsedMillis % 60000L / 1000L);
                int minutes = (int) (elapsedMillis / 60000L);
                drawString(new StringBuffer()
                        .append("")
                        .append(minutes).append(":")
                        .append(seconds < 10 ? "0" : "")
                        .append(seconds).toString(),
                        2, 222, 36, 24);
            }
        }
    }

    /* Redraws the in-game screen: status bars, banners, HUD numbers, timer, compass and, when shown, the results text. */
    private static void drawGameFrame() throws Exception {
        setTranslation(0, 0);
        if (bannerHeight > 0) {
            setClip(0, 0, 240, 320);
            graphics.setColor(GameCanvas.bannerColor);
            fillClippedRect(0, 0, 240, 32);
            graphics.setColor(0);
            // Black bars at the top and bottom of the screen.
            graphics.fillRect(0, 0, 240, bannerHeight);
            graphics.fillRect(0, 320 - bannerHeight, 240, bannerHeight);
            if (hudEnabled && actionDone) {
                drawTopBar();
                drawBottomBar();
            }
            dirtyFlag = false;
            needsRedraw = false;
        } else {
            setClip(0, 0, 240, 320);
            if (needsRedraw) {
                dirtyFlag = true;
                graphics.setColor(GameCanvas.bannerColor);
                fillClippedRect(0, 0, 240, 32);
                dirtyFlags |= 0x1f0f8;
                drawStatusBar();
            }
            if ((dirtyFlags & 4096) != 0) {
                drawBar(118, 0, 6, (animTick & 511L) > 255L || fuelTimer <= 0 ? difficultyFactor : 0);
                if (fuelTimer <= 0)
                    dirtyFlags &= -4097;
            }
            if ((dirtyFlags & 16384) != 0) {
                clipToBounds(Actor.hudSprite, 3, 118, 0, 0);
                drawStatusBar();
                if (comboLevel > 0 && comboLevel <= 5 && gameState != 9 && gameState != 10)
                    Actor.hudSprite.draw(graphics, 34 + comboLevel - 1, 118, 0, 0);
                dirtyFlags &= -16385;
            }
            if (Actor.comboTimer > 0 && gameState != 9 && gameState != 10) {
                clipToBounds(Actor.hudSprite, 38, 118, 0, 0);
                Actor.drawAnimated(Actor.hudSprite, comboLevel + 1, 118, 0, (int) animTick / 100 % 6, 6);
            } else if (Actor.comboTimer < 0) {
                Actor.comboTimer = 0;
                dirtyFlags |= 16384;
            }
            setClip(0, 0, 240, 320);
            if (hudEnabled && actionDone) {
                if (gameState != 9 && gameState != 10) {
                    if (player.phase >= 3) {
                        Sprite sprite;
                        Graphics target;
                        int frame;
                        int loop;
                        if (menuCount2 > 10) {
                            sprite = GameCanvas.activeItem;
                            target = GameCanvas.graphics;
                            frame = 1;
                            loop = menuCount2 % 2;
                        } else {
                            sprite = GameCanvas.activeItem;
                            target = GameCanvas.graphics;
                            frame = 0;
                            loop = menuCount2;
                        }
                        sprite.drawAnimationFrame(target, frame, loop, 0, 318, 0);
                        menuCount2++;
                    } else {
                        GameCanvas.activeItem.draw(GameCanvas.graphics, 0, 0, 318, 0);
                    }
                    GameCanvas.activeItem.draw(GameCanvas.graphics, fastTiming ? 3 : 2, 0, 318, 0);
                }
                drawTopBar();
            }
            /* Warning banner while the counter is below 20% or above 80% of its limit. */
            if (gameState == 1 && enemies2[0] != null) {
                if (actorCounters[stageIndex] >= 2 * actorModes[stageIndex] / 10 && !lowBannerActive) {
                    if (actorCounters[stageIndex] > 8 * actorModes[stageIndex] / 10 || highBannerActive) {
                        if (cashValue > 3000 || highBannerActive) {
                            cashValue -= frameStep;
                            highBannerActive = true;
                            setClip(0, 0, 240, 320);
                            Actor.hudSprite.draw(graphics, 32, 25, 198, 0);
                            drawTextId(43, 0, 120, 198, 3);
                            Actor.hudSprite.draw(graphics, 32, 215, 198, 0);
                        } else
                            cashValue += frameStep;
                    }
                } else if (cashValue > 3000 || lowBannerActive) {
                    cashValue -= frameStep;
                    lowBannerActive = true;
                    setClip(0, 0, 240, 320);
                    Actor.hudSprite.draw(graphics, 32, 25, 198, 0);
                    drawTextId(42, 0, 120, 198, 3);
                    Actor.hudSprite.draw(graphics, 32, 215, 198, 0);
                } else
                    cashValue += frameStep;
                if (cashValue < 0) {
                    cashValue = 0;
                    highBannerActive = false;
                    lowBannerActive = false;
                }
            }
            if (player.hitTimer > 0 && screenMode != 65) {
                setClip(0, 0, 240, 320);
                clearBanner();
                if ((currentLevel != stageLevelCounts[currentStage] - 1 || screenMode != 85) && screenMode != 70)
                    drawTitlePanel();
                else
                    drawRankPanel();
            }
            if (dirtyFlags != 0) {
                if (screenMode == 85 && (gameState != 1 || !canAttack) && (gameState != 2 || !canAttack) && gameState != 7 && (gameState != 4 || columnHeights[player.track] != actorStates[stageIndex]) && guideState != 255 && guideState >= 0 && (dirtyFlags & 0x800) != 0) {
                    if ((drawCursor & 1) != 0) {
                        int frameIndex;
                        int messageId;
                        int messageFlags;
                        int messageColor;
                        int messageType;
                        if (dirty) {
                            frameIndex = 0;
                            if (isFirstLevel()) {
                                messageId = 61;
                                messageFlags = 16384;
                                messageColor = 16267312;
                                messageType = 2;
                                queueBanner(messageId, messageFlags, messageColor, messageType, null);
                            }
                        } else {
                            frameIndex = 3;
                            if (isFirstLevel()) {
                                messageId = 59;
                                messageFlags = 16384;
                                messageColor = 16560708;
                                messageType = 3;
                                queueBanner(messageId, messageFlags, messageColor, messageType, null);
                            }
                        }
                        Actor.markerSprite.drawAnimationFrame(GameCanvas.graphics, frameIndex, animFrame2 % 7, 120, 290, 0);
                    }
                    if ((drawCursor & 4) != 0) {
                        int frameIndex;
                        int messageId;
                        int messageFlags;
                        int messageColor;
                        int messageType;
                        if (dirty) {
                            frameIndex = 2;
                            if (isFirstLevel()) {
                                messageId = 62;
                                messageFlags = 16384;
                                messageColor = 16267312;
                                messageType = 2;
                                queueBanner(messageId, messageFlags, messageColor, messageType, null);
                            }
                        } else {
                            frameIndex = 5;
                            if (isFirstLevel()) {
                                messageId = 60;
                                messageFlags = 16384;
                                messageColor = 16560708;
                                messageType = 3;
                                queueBanner(messageId, messageFlags, messageColor, messageType, null);
                            }
                        }
                        Actor.markerSprite.drawAnimationFrame(GameCanvas.graphics, frameIndex, animFrame % 7, 120, 290, 0);
                    }
                    if ((drawCursor & 2) != 0)
                        Actor.markerSprite.drawAnimationFrame(GameCanvas.graphics, 1, animFrame2 % 7, 120, 265, 0);
                }
                if (gameState != 9 && gameState != 10) {
                    int savedVisible = bannerSprites[0].palette;
                    if (Actor.comboTimer <= 0 || (Actor.comboTimer & 0x3ff) > 511)
                        ;
                    else
                        bannerSprites[0].palette = 1;
                    if (hudEnabled && actionDone)
                        drawNumber(Math.abs(scaleSpeed(player.speed)), -1, 0, 0, 55, 293, 24);
                    bannerSprites[0].palette = savedVisible;
                    dirtyFlags &= -65537;
                }
            }
            int highlight;
            int clipX;
            int clipY;
            int clipW;
            int clipH;
            if ((highlight = !hasTarget && cursorIndex == 4 + 7 || screenMode != 85 || elapsedMillis == 65535L || actorDir[stageIndex] == 0 ? 0 : 1) != 0) {
                clipX = 70;
                clipY = 30;
                clipW = 106;
                clipH = 25;
            } else {
                clipX = 70;
                clipY = 32;
                clipW = 170;
                clipH = 23;
            }
            setClip(clipX, clipY, clipW, clipH);
            drawStatusBar();
            if (highlight != 0 && !showResults)
                drawElapsedTimer();
            setClip(0, 0, 240, 320);
            drawHud();
            if ((stage == 1 && (currentStage > 1 || currentStage == 1 && currentLevel >= 1) || stage > 1) && !bonusShown || player.hitTimer > 0 && gameState == 5) {
                if (bonusStep >= 4000 && bonusStep < 6000) {
                    if (bonusTimer != 0) {
                        bonusTotal += bonusTimer;
                        bonusTimer = 0;
                    }
                    bonusStep += frameStep;
                } else {
                    bannerSprites[0].palette = 1;
                }
                bannerSprites[0].palette = 0;
            }
            drawMiniMap(true);
            if (guideState != -1) {
                // Repeat the cell's hint message every 15 seconds.
                if (frameClock - fireTimer >= 15000L && actorX[cellIds[currentStage][currentLevel]] != 0) {
                    queueMessage(actorX[cellIds[currentStage][currentLevel]]);
                    fireTimer = frameClock;
                }
                if (actorDir[stageIndex] <= 0 || elapsedMillis > 60000L || elapsedMillis < 30000L) {
                } else if (bonusTier == 2) {
                    bonusTier = 1;
                }
                if (elapsedMillis > 30000L || bonusTier != 1) {
                } else {
                    queueMessage(55);
                    bonusTier = -1;
                }
            }
            if (screenMode == 85) {
                if (gameState == 4) {
                    drawCompletionBar();
                } else if (gameState == 1) {
                    drawCenteredGauge();
                } else if (gameState == 7) {
                    drawPowerBar();
                } else if (gameState == 3) {
                    if (actorFlagCounts[stageIndex] == 0) {
                        drawTimeGauge();
                    } else if (!enemies2[0].done && enemies2[0].rank >= 0) {
                        try {
                            byte[] label = enemies2[0].rank == 1 ? MathUtil.getText(570) : MathUtil.getText(569);
                            byte[] labelBytes = concat(label, new StringBuffer()
                                    .append(" ")
                                    .append(enemies2[0].rank)
                                    .toString().getBytes());
                            setClip(86, 35, getLineWidth(labelBytes, 1, 0) + 20, 15);
                            drawTextBytes(labelBytes, 1, 86, 35, 20);
                            setClip(0, 0, 240, 320);
                        } catch (Exception e) {
                        }
                    }
                } else if (gameState == 6) {
                    if (actorModes[cellIds[currentStage][currentLevel]] == 0)
                        drawHealthBar(0);
                    else
                        drawHealthBar(Math.max(1, actorCounters[cellIds[currentStage][currentLevel]] * 100 / actorModes[cellIds[currentStage][currentLevel]]));
                } else if (gameState == 9 || gameState == 10) {
                    if (activeEffects > 0)
                        try {
                            byte[] rankEffects = activeEffects == 1 ? MathUtil.getText(570) : MathUtil.getText(569);
                            byte[] rankLine = concat(rankEffects, new StringBuffer()
                                    .append(" ")
                                    .append(activeEffects)
                                    .toString().getBytes());
                            setClip(86, 35, getLineWidth(rankLine, 1, 0) + 20, 15);
                            drawTextBytes(rankLine, 1, 86, 35, 20);
                        } catch (Exception e) {
                        }
                }
                dirtyFlag = false;
            }
            setClip(0, 0, 240, 320);
            // Compass needle end point, 13 pixels from its centre.
            int endX = 16 + (MathUtil.sinTable[angle & 2047] * 13 >> 12);
            int endY = 301 + (MathUtil.sinTable[512 - angle & 2047] * 13 >> 12);
            if (hudEnabled && actionDone && gameState != 9 && gameState != 10) {
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawLine(16, 301, endX, endY);
                GameCanvas.graphics.drawLine(16, 302, endX, endY);
                GameCanvas.graphics.drawLine(17, 301, endX, endY);
                GameCanvas.graphics.drawLine(17, 302, endX, endY);
            }
            prevAngle = angle;
        }
        if (showResults) {
            setClip(0, 0, 240, 320);
            byte[] text;
            int index;
            int position;
            int page;
            if (lost) {
                text = concat(concat("\f0".getBytes(), MathUtil.getText(41)), concat(new StringBuffer()
                        .append(": \f1")
                        .append(heldFrames * (fastTiming ? 5 : 16) / 1024).append(".")
                        .append(heldFrames * (fastTiming ? 5 : 16) % 1024 / 100)
                        .append("\f0 ").toString().getBytes(), MathUtil.getText(fastTiming ? 32 : 34)));
                index = 0;
                position = 160;
                page = 56;
                drawTextBytes(text, index, position, page, 17);
            } else if (endShown) {
                bannerSprites[0].palette = 0;
                drawTextId(31, 0, 160, 36, 17);
                text = concat(concat("\f0".getBytes(), MathUtil.getText(41)), concat(new StringBuffer()
                        .append(": \f1")
                        .append(heldFrames * (fastTiming ? 5 : 16) / 1024)
                        .append(".")
                        .append(heldFrames * (fastTiming ? 5 : 16) % 1024 / 100)
                        .append("\f0 ").toString().getBytes(), MathUtil.getText(fastTiming ? 32 : 34)));
                index = 0;
                position = 160;
                page = 59;
                drawTextBytes(text, index, position, page, 17);
            }
            bannerSprites[0].palette = 0;
            return;
        }
        endShown = false;
    }

    /* Draws a bar frame clipped to the given percentage of its width; a non-zero percentage shows at least one pixel. */
    private static void drawBar(int x, int y, int frame, int percent) {
        int[] bounds = new int[4];
        Actor.hudSprite.getBounds(bounds, frame, x, y, 0);
        int fillWidth = (bounds[2] - bounds[0]) * percent / 100;
        if (percent > 0 && fillWidth == 0) {
            fillWidth = 1;
        }
        graphics.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        redrawBackground(true);
        graphics.setClip(bounds[0], bounds[1], fillWidth, bounds[3] - bounds[1]);
        Actor.hudSprite.draw(graphics, frame, x, y, 0);
    }

    /* Moves the compass angle toward the player's progress between checkpoints, smoothed by speed, with a small wobble. */
    private static void updateCamera(int speed) {
        angle = 1024;
        int panelIndex;
        /* Keep the checkpoint index at least 1 so that the previous checkpoint exists. */
        if ((panelIndex = Actor.panelWidth) < 1)
            panelIndex = 1;
        int start = player.shiftPoints[panelIndex - 1];
        int end = player.shiftPoints[panelIndex];
        int limit;
        int ratio;
        if (player.phase >= 3) {
            limit = 1280;
            ratio = limit;
        } else if ((ratio = (player.speed - start) * 1024 / (end - start)) > 1024) {
            limit = 1024;
            ratio = limit;
        }
        if (ratio < 0)
            ratio = 0;
        angle += ratio;
        angle = prevAngle + (Math.min(Math.max(speed * 5, 0), 4096) * (angle - prevAngle) >> 12);
        angle = player.phase >= 3 ? angle + (animFrame2 << 5) % 128 : angle - (animFrame2 << 3) % 64;
    }

    /* Draws each of the bottom layer's rows at (x, y), animated by rowFrame. */
    static void drawRows(int x, int y) {
        for (int row = 0; row < cooldown; row++)
            bottomLayer.drawAnimationFrame(graphics, row, rowFrame % bottomLayer.frameCounts[row], x, y, 0);
    }

    /* Draws the rising "$" amount text and advances its timer. */
    static void showPoints() {
        cashTextY -= 2;
        bannerSprites[0].palette = 1;
        drawString(new StringBuffer().append("$").append(formatNumber(bonusTimer)).toString(), 0, cashTextX, cashTextY, 20);
        bannerSprites[0].palette = 0;
        bonusStep += frameStep;
    }

    /* Draws the rising "+N" bonus text for the current stage, if it has one. */
    static void showBonus() {
        if (actorGroups[stageIndex] > 0) {
            bonusY -= 2;
            bannerSprites[0].palette = 1;
            try {
                drawTextBytes(concat(new StringBuffer()
                        .append("+")
                        .append(actorGroups[stageIndex])
                        .append(" ")
                        .toString().getBytes(), MathUtil.getText(36 + 49)), 0, bonusX, bonusY, 20);
            } catch (Exception e) {
            }
            bannerSprites[0].palette = 0;
            bonusRollTimer += frameStep;
        }
    }

    /* Draws text id at the bottom right corner when top is set, else at the bottom left; id 10 is skipped. */
    private static void drawBanner(int id, boolean top) {
        int l = 0, k = 0;
        if (id == 10)
            return;
        int x, size;
        if (top) {
            x = 238;
            size = 40;
        } else {
            x = 1;
            size = 36;
        }
        int bandHeight = size;
        bannerSprites[0].palette = 0;
        drawTextId(id, 0, x, 318, bandHeight);
    }

    /* Draws a translucent band for the given number of rows with optional corner texts; returns the band's top. */
    private static int drawMenuBand(int rows, int color, int topIcon, int bottomIcon) {
        int bandHeight = 21 * rows + 2;
        int bandTop = (320 - bandHeight) / 2 + 7;
        if (bannerPixels == null || bannerPixels.length != 240 * bandHeight) {
            bannerPixels = new int[240 * bandHeight];
            for (int k = 0; k < 240 * bandHeight; k++)
                bannerPixels[k] = 0xC4000000 | color & 0xFFFFFF;
        }
        graphics.drawRGB(bannerPixels, 0, 240, 0, bandTop, 240, bandHeight, true);
        graphics.setColor(16777215);
        graphics.drawLine(0, bandTop + 1, 240, bandTop + 1);
        graphics.setColor(16777215);
        graphics.drawLine(0, bandTop + bandHeight - 2, 240, bandTop + bandHeight - 2);
        int topId = topIcon, bottomId = bottomIcon;
        int iconA = topId;
        if (topId >= 0)
            drawTextId(iconA, 0, 70 + 168, 311, 10);
        if (bottomId >= 0)
            drawTextId(bottomId, 0, 2, 311, 6);
        return bandTop;
    }

    /* Fills one menu row in the given color and draws its separator line. */
    private static void fillRow(int top, int row, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, top + 21 * row + 2, 240, 18);
        graphics.setColor(3156528);
        graphics.drawLine(0, top + 21 * (row + 1) - 1, 240, top + 21 * (row + 1) - 1);
    }

    /* Draws frame 4 of the item sprite, then the bottom bar. */
    private static void drawTopBar() {
        activeItem.draw(graphics, 4, 1, 320 - 2, 0);
        drawBottomBar();
    }

}
