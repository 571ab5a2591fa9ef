import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static final int[] labelTextIds = new int[] { 31, 32, 33, 34 };

	static final int[] firstTable;

	static final int[] secondTable;

	static final int[] thirdTable;

	static final int[] fourthTable;

	static Graphics graphics;

	static byte[] textBytes;

	static boolean loaded;

	static int score;

	static long frameClock;

	static int lives2;

	static Image bufferImage;

	static int cameraX2;

	static int cameraY2;

	static int stage;

	static byte itemCount;

	static boolean fastTiming;

	static int pendingCount;

	static int pendingFlag;

	static Sprite[] bannerSprites;

	static int sceneState;

	static int bannerColor2;

	static int[] rowCounts;

	static int[][] cellIds;

	static int[] actorTypes;

	static int[] actorDir;

	static int[] actorGroups;

	static int[][] actorAnimSeq;

	static int currentStage;

	static int currentLevel;

	static int gameState;

	static int stageIndex;

	static long elapsedMillis;

	static boolean barVisible;

	static int pathSteps;

	static boolean blinkOn;

	static int animTimerA;

	static int animTimerB;

	static int animTimerC;

	static int animTimerD;

	static int animTimerE;

	static int animTimerG;

	static int penaltyC;

	static int rankTier;

	static long grandTotal;

	static long resultAmount;

	static int penaltyA;

	static int[] bannerPixels;

	private static void drawResultsPanel(int y, int rowHeight) {
		int i = y;
		try {
			renderScene();
		} catch (Exception exception) {
		}

		setClipRect(0, 0, 240, 320);
		graphics.setColor(bannerColor2);
		graphics.fillRect(0, 0, 240, 74);
		i += rowHeight;
		// translucent overlay, built once per size
		if (bannerPixels == null || bannerPixels.length != 240 * 320) {
			bannerPixels = new int[240 * 320];
			for (int p = 0; p < 240 * 320; p++) {
				bannerPixels[p] = 0xc4403c47;
			}
		}

		graphics.drawRGB(bannerPixels, 0, 240, 0, 0, 240, 320, true);
		fillGradient(graphics, 0, 0, 240, 21, 0xff9861, 0xffef61, true);
		graphics.setColor(0x202020);
		graphics.drawLine(0, 22, 240, 22);
		graphics.setColor(0xfcb244);
		graphics.drawLine(0, 0, 240, 0);
		graphics.drawLine(0, 21, 240, 21);
		graphics.drawLine(0, 320, 240, 320);
		drawTextId(actorTypes[cellIds[currentStage][currentLevel - 1]], 0, 5, 6, 20);
		for (int slot = 0; slot < rowCounts[currentStage]; slot++) {
			Actor.sprite.draw(graphics, 59 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 2, 0);
		}

		i += rowHeight << 1;
		drawRankPanel();
		i += rowHeight << 2;
		i += rowHeight * 3 / 4;
		try {
			if (pathSteps > 1500) {
				int rankIcon = 0;
				if (rankTier == 0) {
					rankIcon = 0;
				} else if (rankTier < 3) {
					rankIcon = 1;
				} else {
					rankIcon = 2;
				}
				Actor.sprite.draw(graphics, 0x45 - rankIcon, 120, i, 0);
				i += rowHeight << 1;
				i += rowHeight * 1 / 4;
				drawTextBytes(MathUtil.getText(513 - rankIcon), 0, 120, i, 17);
				i += rowHeight << 1;
			}
			if (pathSteps > 2000) {
				drawTextBytes(concat("\f0".getBytes(), MathUtil.getText(514)), 0, 5, i, 20);
				drawString("\f1$".concat(String.valueOf(String.valueOf(formatNumber((int) resultAmount)))), 1, 235, i, 24);
			}
		} catch (Exception exception1) {
		}
		if (pathSteps > 3000 && (frameClock & 0x1ff) <= 255L && lives2 > 2) {
			drawTextId(92, 0, 120, 320 - (rowHeight << 1), 17);
		}
		drawBanner(27, false);
	}

	private static void drawLevelSelectPanel(int y, int rowHeight) {
		int i = y;
		try {
			renderScene();
		} catch (Exception exception) {
		}
		setClipRect(0, 0, 240, 320);
		graphics.setColor(bannerColor2);
		graphics.fillRect(0, 0, 240, 74);
		i += rowHeight;
		if (bannerPixels == null || bannerPixels.length != 240 * 320) {
			bannerPixels = new int[240 * 320];
			for (int p = 0; p < 240 * 320; p++) {
				bannerPixels[p] = 0xc4403c47;
			}
		}

		graphics.drawRGB(bannerPixels, 0, 240, 0, 0, 240, 320, true);
		fillGradient(graphics, 0, 0, 240, 21, 0xff9861, 0xffef61, true);
		graphics.setColor(0x202020);
		graphics.drawLine(0, 22, 240, 22);
		graphics.setColor(0xfcb244);
		graphics.drawLine(0, 0, 240, 0);
		graphics.drawLine(0, 21, 240, 21);
		graphics.drawLine(0, 320, 240, 320);
		drawTextId(actorTypes[cellIds[currentStage][currentLevel - 1]], 0, 5, 6, 20);

		for (int slot = 0; slot < rowCounts[currentStage]; slot++) {
			if (slot < currentLevel) {
				Actor.sprite.draw(graphics, 59 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 2, 0);
			} else if (slot == currentLevel && (stage <= 0 && pathSteps >= 1500 || stage > 0 && pathSteps >= 3500)) {
				if (stage <= 0 && pathSteps >= 1500 && pathSteps < 8000 || stage > 0 && pathSteps >= 3500 && pathSteps < 16000) {
					blinkOn = !blinkOn;
				} else {
					blinkOn = true;
				}
				if (blinkOn) {
					Actor.sprite.draw(graphics, 59 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 2, 0);
				} else {
					Actor.sprite.draw(graphics, 55 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 2, 0);
				}
			} else {
				Actor.sprite.draw(graphics, 55 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 2, 0);
			}
		}

		i += rowHeight << 1;
		drawRankPanel();
		i += rowHeight << 2;
		i += rowHeight * 3 / 4;
		if (pathSteps > 3900) {
			int rankIcon = 0;
			if (rankTier == 0) {
				rankIcon = 0;
			} else if (rankTier < 3) {
				rankIcon = 1;
			} else {
				rankIcon = 2;
			}
			Actor.sprite.draw(graphics, 0x45 - rankIcon, 120, i, 0);
			i += rowHeight << 1;
			i += rowHeight * 1 / 4;
			drawTextId(513 - rankIcon, 0, 120, i, 17);
		}
		if (pathSteps > 4400 && (frameClock & 0x1ff) <= 255L && lives2 > 2) {
			drawTextId(92, 0, 120, 320 - (rowHeight << 1), 17);
		}
		drawBanner(27, false);
	}

	private static void drawTimePanel(int y) {
		int time2,time = 0;
		
		if (gameState == 5) {
			time = actorDir[cellIds[currentStage][currentLevel]] * 1000 - (int) elapsedMillis;
			for (int i = 0; i < actorAnimSeq[cellIds[currentStage][currentLevel]].length - 1; i++) {
				time += actorGroups[cellIds[currentStage][currentLevel]] * 1000;
			}

		} else {
			time = (int) elapsedMillis;
		}
		time2=time/1000;
		String formatTime = formatTime(time2);
		drawMenuBackground(graphics);
		drawTitlePanel();
		if (pathSteps > 500) {
			drawTextId(105, 1, 5, 200, 20);
			drawString(formatTime, 1, 235, 200, 24);
		}
		drawBanner(27, false);
	}

	private static void drawBonusPanel(int y, int rowHeight) {
		int i = y;

		graphics.setColor(bannerColor2);
		graphics.fillRect(0, 0, 240, 74);
		if (bannerPixels == null || bannerPixels.length != 240 * (rowHeight << 4)) {
			bannerPixels = new int[240 * (rowHeight << 4)];
			for (int p = 0; p < 240 * (rowHeight << 4); p++) {
				bannerPixels[p] = 0xc4403c47;
			}
		}

		graphics.drawRGB(bannerPixels, 0, 240, 0, 29, 240, rowHeight << 4, true);
		fillGradient(graphics, 0, 29, 240, 21, 0xff9861, 0xffef61, true);
		graphics.setColor(0x202020);
		graphics.drawLine(0, 51, 240, 51);
		graphics.setColor(0xfcb244);
		graphics.drawLine(0, 29, 240, 29);
		graphics.drawLine(0, 50, 240, 50);
		graphics.drawLine(0, 29 + (rowHeight << 4), 240, 29 + (rowHeight << 4));

		drawTextId(actorTypes[cellIds[currentStage][currentLevel - 1]], 0, 5, 39, 6);
		if (pathSteps / 20 < 80) {
			graphics.setColor(0xffffff);
			graphics.fillRect(pathSteps / 20, 2 + i, 80, 3);
			barVisible = true;
		} else if (barVisible) {
			graphics.setColor(0xffffff);
			graphics.fillRect(80, i + 1, 80, 5);
			barVisible = false;
		} else {
			drawTitlePanel();
		}

		i += rowHeight << 1;
		try {
			if (pathSteps > 1000) {
				drawTextBytes(concat("\f0".getBytes(), MathUtil.getText(504)), 1, 5, i, 20);
				drawString("\f1$"
						.concat(String.valueOf(String.valueOf(formatNumber(animTimerA)))), 1, 235, i,
						24);
				i += rowHeight;
			}
			if (pathSteps > 1500) {
				drawTextBytes(concat("\f0".getBytes(), MathUtil.getText(505)), 1, 5, i, 20);
				drawString("\f1$"
						.concat(String.valueOf(String.valueOf(formatNumber(animTimerB)))), 1, 235, i,
						24);
				i += rowHeight;
			}
			if (pathSteps > 2000) {
				drawTextBytes(
						concat(
								concat("\f0".getBytes(), MathUtil.getText(506)),

								concat(" \f1".concat(
										String.valueOf(!fastTiming ? (animTimerC * 3937) / 1200
												: animTimerC)).concat(" ").getBytes(),

								MathUtil
										.getText(fastTiming ? 32 : 34))),
						1, 5, i, 20);
				drawString("$"
						.concat(String.valueOf(String.valueOf(formatNumber(animTimerC)))), 1, 235, i,
						24);
				i += rowHeight;
			}
			if (pathSteps > 2500) {
				if (actorDir[stageIndex - 1] > 0) {
					drawTextBytes(
							concat(concat("\f0".getBytes(), MathUtil.getText(507)), " \f1"
									.getBytes()), 1, 5, i, 20);
					drawString("$"
							.concat(String.valueOf(String.valueOf(formatNumber(animTimerD)))), 1, 235,
							i,
							24);
					i += rowHeight;
				} else {
					pathSteps += 500;
				}
			}
			if (pathSteps > 3000) {
				drawTextBytes(
						concat(concat("\f0".getBytes(), MathUtil.getText(508)), " \f1".getBytes()),
						1, 5, i, 20);
				drawString("$"
						.concat(String.valueOf(String.valueOf(formatNumber(animTimerE)))), 1, 235, i,
						24);
				i += rowHeight << 1;
			}
			String s = "$0";
			if (pathSteps > 3500) {
				if (penaltyA > 0) {
					s = "-$"
							.concat(String.valueOf(String.valueOf(formatNumber(penaltyA))));
				}
				drawTextBytes(
						concat(concat("\f0".getBytes(), MathUtil.getText(509)), " \f1".getBytes()),
						1, 5, i, 20);
				drawString(s, 1, 235, i, 24);
				i += rowHeight;
			}
			s = "$0";
			if (pathSteps > 4000) {
				if (animTimerG > 0) {
					s = "-$"
							.concat(String.valueOf(String.valueOf(formatNumber(animTimerG))));
				}
				drawTextBytes(
						concat(concat("\f0".getBytes(), MathUtil.getText(510)), " \f1".getBytes()),
						1, 5, i, 20);
				drawString(s, 1, 235, i, 24);
				i += rowHeight;
			}
			s = "$0";
			if (pathSteps > 4500) {
				if (penaltyC > 0) {
					s = "- $"
							.concat(String.valueOf(String.valueOf(formatNumber(penaltyC))));
				}
				drawTextBytes(
						concat(concat("\f0".getBytes(), MathUtil.getText(107)), " \f1".getBytes()),
						1, 5, i, 20);
				drawString(s, 1, 235, i, 24);
				i += rowHeight;
			}
		} catch (Exception exception) {
		}
		if (pathSteps > 4500) {
			graphics.setColor(0xffffff);
			graphics.drawLine(180, i, 235, i);
			i += rowHeight >> 1;
		}
		if (pathSteps > 6000) {
			drawTextId(102, 1, 5, i, 20);
			drawString("\f1$"
					.concat(String.valueOf(String.valueOf(formatNumber((int) grandTotal)))).concat(
							"\f0"), 1, 235, i, 24);
		}
		if ((frameClock & 0x1ff) <= 255L && lives2 > 2) {
			drawTextId(92, 0, 120, y + (rowHeight << 3) + (rowHeight << 2)
					+ (rowHeight >> 1), 17);
		}
		for (int slot = 0; slot < rowCounts[currentStage]; slot++) {
			if (slot < currentLevel - 1) {
				Actor.sprite.draw(graphics, 59 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 34, 0);
			} else if (slot == currentLevel - 1) {
				if (pathSteps < 8000) {
					blinkOn = !blinkOn;
				} else {
					blinkOn = true;
				}
				if (blinkOn) {
					Actor.sprite.draw(graphics, 59 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 34, 0);
				} else {
					Actor.sprite.draw(graphics, 55 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 34, 0);
				}
			} else {
				Actor.sprite.draw(graphics, 55 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 34, 0);
			}
		}

		bannerSprites[1].palette = 0;
		bannerSprites[0].palette = 0;
		drawBanner(27, false);
	}

	private static void drawRowsPanel(int y, int rowHeight) {
		int i = y + rowHeight;
		if (bannerPixels == null || bannerPixels.length != 240 * (rowHeight * 10)) {
			bannerPixels = new int[240 * (rowHeight * 10)];
			for (int p = 0; p < 240 * (rowHeight * 10); p++) {
				bannerPixels[p] = 0xc4403c47;
			}
		}

		graphics.drawRGB(bannerPixels, 0, 240, 0, 87, 240, rowHeight * 10, true);
		fillGradient(graphics, 0, 87, 240, 21, 0xff9861, 0xffef61, true);
		graphics.setColor(0x202020);
		graphics.drawLine(0, 109, 240, 109);
		graphics.setColor(0xfcb244);
		graphics.drawLine(0, 87, 240, 87);
		graphics.drawLine(0, 108, 240, 108);
		graphics.drawLine(0, 87 + rowHeight * 10, 240, 87 + rowHeight * 10);

		drawTextId(actorTypes[cellIds[currentStage][currentLevel - 1]], 0, 5, 93, 20);

		for (int slot = 0; slot < rowCounts[currentStage]; slot++) {
			if (slot < currentLevel - 1) {
				Actor.sprite.draw(graphics, 59 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 92, 0);
			} else if (slot == currentLevel - 1 && pathSteps >= 1000) {
				if (pathSteps >= 1000 && pathSteps < 6000) {
					blinkOn = !blinkOn;
				} else {
					blinkOn = true;
				}
				if (blinkOn) {
					Actor.sprite.draw(graphics, 59 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 92, 0);
				} else {
					Actor.sprite.draw(graphics, 55 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 92, 0);
				}
			} else {
				Actor.sprite.draw(graphics, 55 + slot, 239 - (rowCounts[currentStage] - slot) * 15, 92, 0);
			}
		}

		i += rowHeight + (rowHeight << 1);
		drawTitlePanel();
		if ((frameClock & 0x1ff) <= 255L && lives2 > 2) {
			drawTextId(92, 0, 120, i, 17);
		}
		drawBanner(27, false);
	}
}
