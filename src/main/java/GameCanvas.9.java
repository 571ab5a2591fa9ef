import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final int[] optionIds = new int[] { 30, 31, 32, 33, 34 };
	static final int[] subOptionIds = new int[] { 31, 32, 33, 34 };
	static final int[] rowIds;
	static final int[] columnIds;
	static final int[] bonusIds;
	static final int[] levelIds;
	static Graphics graphics;
	static int frameCounter;
	static long elapsedTime;
	static long frameClock;
	static int screenMode;
	static int phase;
	static boolean needsRedraw;
	static boolean drawOverlay;
	static boolean dirtyFlag;
	static Image backgroundImage;
	static boolean bonusShown;
	static int stage;
	static byte itemCount;
	static int focalLength;
	static int menuCount;
	static int dirtyFlags;
	static int fadeStep;
	static int levelIndex;
	static int cursorRow;
	static int facing;
	static int displayPos;
	static int currentHealth;
	static Sprite activeItem;
	static int actionIndex;
	static int attackPower;
	static byte[] segmentCounts;
	static int bestScore;
	static int trackIndex;
	static int[] rowCounts;
	static int[][] cellIds;
	static int[] actorY;
	static int[][] actorAnimSeq;
	static int[][] actorAnimTimes;
	static int cpValue;
	static int cqValue;
	static int currentStage;
	static int currentLevel;
	static int gameState;
	static int previousGameState;
	static int stageIndex;
	static int hintStep;
	static int[] route;
	static int hudOffset;
	static int[] routePath;
	static int extraHudOffset;
	static int lineX;
	static int lineY;
	static Image logoImage;
	static Image targetImage;
	static byte[] bigBuffer;
	static int mapWidth;
	static int mapHeight;
	static short[] columnXOffsets;
	static short[] columnYOffsets;
	static short[][] cellValues;
	static short[][] cellRows;
	static byte[] cellCounts;
	static byte[] segmentDirections;
	static Actor player;
	static Actor boss;
	static int[] actorCounters;
	static int[] actorModes;
	static int pathSteps;
	static int comboLevel;
	static int hitCooldown;
	static int tier;
	static int difficultyFactor;
	static int fuelTimer;
	static int currentValue;
	static boolean canAttack;
	static int lastAngleCode;
	static int[] bannerPixels;

	private static void paintScreen() {
		drawOverlay = false;
		dirtyFlag = true;
		graphics.setColor(4868682);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(2500134);
		graphics.fillRect(5, 265, 230, 37);
		graphics.setColor(16752128);
		graphics.fillRect(0, 304, 240, 16);
		int logoX = (240 - logoImage.getWidth()) / 2;
		int logoY = (265 - (logoImage.getHeight() + 4)) / 2;
		if (logoY < 15) {
			logoY = 15;
		}

		drawTextId(stage + 574, 0, 120, logoY - 4, 33);
		int iconWidth = Actor.hudSprite.getFrameWidth(9);
		Actor.hudSprite.draw(graphics, 9, 14, 274, 0);
		drawTextId(13, 0, 13 + iconWidth, 269, 20);
		Actor.hudSprite.draw(graphics, 30, 14, 292, 0);
		drawTextId(14, 0, 13 + iconWidth, 286, 20);
		Actor.hudSprite.draw(graphics, 29, 124, 275, 0);
		drawTextId(15, 0, 123 + iconWidth, 269, 20);
		graphics.drawImage(logoImage, logoX, logoY, 0);
		graphics.setColor(2105376);
		graphics.drawRect(logoX - 1, logoY - 1, logoImage.getWidth() + 1, logoImage.getHeight() + 1);
		graphics.setColor(16777215);
		graphics.drawRect(logoX - 2, logoY - 2, logoImage.getWidth() + 3, logoImage.getHeight() + 3);
		if (!bonusShown) {
			graphics.setClip(logoX, logoY, mapWidth, mapHeight);

			for (int col = 0; col < 6; ++col) {
				for (int row = 0; row < 6; ++row) {
					if (bigBuffer[stage * 36 + row * 6 + col] == 0) {
						graphics.drawImage(targetImage, logoX - 25 + col * 30, logoY - 25 + row * 30, 0);
					}
				}
			}

			graphics.setClip(0, 0, 240, 320);
		}

		if (gameState == 4) {
			drawPath(routePath, extraHudOffset, logoX, logoY);
		}

		if ((gameState != 2 && gameState != 1 || !canAttack) && gameState != 7 && cpValue != 255
				&& cpValue >= 0 && screenMode != 73 && screenMode != 72) {
			drawPath(route, hudOffset, logoX, logoY);
		}

		if (gameState != 4 && cpValue != -1 && cpValue != 255 && cpValue >= 0) {
			if (gameState == 5) {
				for (int marker = 0; marker < actorAnimTimes[cellIds[currentStage][currentLevel]].length; ++marker) {
					int rawPos = pointIndexAt(cpValue, trackIndex,
							actorAnimTimes[cellIds[currentStage][currentLevel]][marker]);
					int pos;
					if (segmentDirections[actorAnimSeq[cellIds[currentStage][currentLevel]][marker]] != 3
							&& segmentDirections[actorAnimSeq[cellIds[currentStage][currentLevel]][marker]] != 0) {
						pos = rawPos;
					} else {
						pos = cellCounts[actorAnimSeq[cellIds[currentStage][currentLevel]][marker]] - rawPos;
					}

					short[] yOffsets;
					int yIndex;
					if (pos >= 0 && pos <= cellCounts[actorAnimSeq[cellIds[currentStage][currentLevel]][marker]] - 1) {
						lineX = cellValues[actorAnimSeq[cellIds[currentStage][currentLevel]][marker]][pos];
						yOffsets = cellRows[actorAnimSeq[cellIds[currentStage][currentLevel]][marker]];
						yIndex = pos;
					} else {
						lineX = columnXOffsets[trackIndex];
						yOffsets = columnYOffsets;
						yIndex = trackIndex;
					}

					lineY = yOffsets[yIndex];
					int frame = marker;
					if (marker < player.frame) {
						frame = marker + 6;
					}

					if (marker < actorAnimTimes[cellIds[currentStage][currentLevel]].length - 1) {
						Actor.hudSprite.draw(graphics, 77 + frame, lineX + logoX, lineY + logoY, 0);
					} else {
						Actor.hudSprite.draw(graphics, 82, lineX + logoX, lineY + logoY, 0);
					}
				}
			} else {
				int rawPos = pointIndexAt(cpValue, trackIndex, cqValue);
				int pos;
				if (segmentDirections[cpValue] != 3 && segmentDirections[cpValue] != 0) {
					pos = rawPos;
				} else {
					pos = cellCounts[cpValue] - rawPos;
				}

				short[] yOffsets;
				int yIndex;
				if (pos >= 0 && pos <= cellCounts[cpValue] - 1) {
					lineX = cellValues[cpValue][pos];
					yOffsets = cellRows[cpValue];
					yIndex = pos;
				} else {
					lineX = columnXOffsets[trackIndex];
					yOffsets = columnYOffsets;
					yIndex = trackIndex;
				}

				lineY = yOffsets[yIndex];
				Actor.hudSprite.draw(graphics, 9, lineX + logoX, lineY + logoY, 0);
			}
		}

		int rawPos = pointIndexAt(player.track, trackIndex, player.segment);
		int pos;
		if (player.direction != segmentDirections[player.track]) {
			pos = cellCounts[player.track] - rawPos;
		} else {
			pos = rawPos;
		}

		short[] yOffsets;
		int yIndex;
		if (pos >= 0 && pos <= cellCounts[player.track] - 1) {
			lineX = cellValues[player.track][pos];
			yOffsets = cellRows[player.track];
			yIndex = pos;
		} else {
			lineX = columnXOffsets[trackIndex];
			yOffsets = columnYOffsets;
			yIndex = trackIndex;
		}

		lineY = yOffsets[yIndex];
		Actor.hudSprite.draw(graphics, getPointerAngle(), lineX + logoX, lineY + logoY, 0);
		logoImage.getHeight();
		activeItem.draw(graphics, 4, 1, 318, 0);
		drawTextId(12, 0, 238, 317, 40);
	}

	static void addScore(int amount) {
		hitCooldown += amount;
		setScore(hitCooldown);
	}

	static void setTimer(int factor) {
		dirtyFlags |= 4096;
		difficultyFactor = factor;
		fuelTimer = 6144;
	}

	private static String formatNumber(int value) {
		String text = "";
		if (value >= 1000000) {
			text = new StringBuffer().append(text).append(value / 1000000).append(" ").toString();
		}

		if (value >= 1000) {
			int thousands = value % 1000000 / 1000;
			if (value >= 1000000) {
				if (thousands < 10) {
					text = (new StringBuffer()).append(text).append("00").toString();
				} else if (thousands < 100 && thousands >= 10) {
					text = (new StringBuffer()).append(text).append("0").toString();
				}
			}

			text = new StringBuffer().append(text).append(thousands).append(" ").toString();
		}

		int units = value % 1000;
		if (value >= 1000) {
			if (units < 10) {
				text = (new StringBuffer()).append(text).append("00").toString();
			} else if (units < 100 && units >= 10) {
				text = (new StringBuffer()).append(text).append("0").toString();
			}
		}

		String result = new StringBuffer().append(text).append(units).toString();
		return result;
	}

	private static void drawHealthBar(int percent) {
		int labelWidth = 0;
		if (actorY[stageIndex] > 0) {
			byte[] label = MathUtil.getText(actorY[stageIndex]);
			int textWidth = getLineWidth(label, 1, 0);
			labelWidth = textWidth + 10;
			setClip(76, 44, 49 + textWidth + 10 + 12, 14);
			drawTextBytes(label, 1, 76, 49, 20);
		} else {
			setClip(74, 47, 61, 11);
		}

		graphics.setColor(0);
		graphics.fillRect(77 + labelWidth, 49, 49, 7);
		graphics.setColor(16777215);
		graphics.drawRect(76 + labelWidth, 49, 50, 7);
		int redWidth;
		int yellowWidth;
		int greenWidth;
		if (percent > 75) {
			redWidth = 12;
			yellowWidth = 24;
			greenWidth = percent * 49 / 100 - yellowWidth - redWidth;
		} else if (percent > 25) {
			redWidth = 12;
			yellowWidth = percent * 49 / 100 - redWidth;
			greenWidth = 0;
		} else {
			redWidth = Math.max(2, percent * 49 / 100);
			yellowWidth = 0;
			greenWidth = 0;
		}

		if (greenWidth > 0) {
			graphics.setColor(56576);
			graphics.fillRect(76 + redWidth + yellowWidth + 1 + labelWidth, 50, greenWidth, 6);
			graphics.setColor(11202048);
			graphics.fillRect(76 + redWidth + yellowWidth + labelWidth, 50, 2, 6);
		}

		if (yellowWidth > 0) {
			graphics.setColor(15658496);
			graphics.fillRect(76 + redWidth + 1 + labelWidth, 50, yellowWidth - 1, 6);
			graphics.setColor(15636736);
			graphics.fillRect(76 + redWidth + labelWidth, 50, 2, 6);
		}

		if (redWidth > 0) {
			graphics.setColor(15597568);
			graphics.fillRect(77 + labelWidth, 50, redWidth, 6);
		}

	}

	private static void drawCompletionBar() {
		int percent = 0;
		if (actorModes[cellIds[currentStage][currentLevel]] != 0) {
			percent = (actorModes[cellIds[currentStage][currentLevel]]
					- actorCounters[cellIds[currentStage][currentLevel]]) * 100
					/ actorModes[cellIds[currentStage][currentLevel]];
		}

		if (percent > 100) {
			percent = 100;
		}

		setClip(95, 54, 147, 63);
		graphics.setColor(0);
		graphics.drawLine(96, 54, 144, 54);
		graphics.drawLine(96, 61, 144, 61);
		graphics.drawLine(95, 55, 95, 60);
		graphics.drawLine(145, 55, 145, 60);
		graphics.setColor(3947580);
		graphics.fillRect(96, 55, 49, 6);
		graphics.setColor(51560);
		graphics.fillRect(96, 55, 49 * percent / 100, 6);
	}

	private static void drawCenteredGauge() {
		int percent = 0;
		if (actorModes[cellIds[currentStage][currentLevel]] != 0) {
			percent = (actorModes[cellIds[currentStage][currentLevel]]
					- actorCounters[cellIds[currentStage][currentLevel]]) * 100
					/ actorModes[cellIds[currentStage][currentLevel]];
		}

		if (percent > 100) {
			percent = 100;
		}

		setClip(95, 53, 149, 65);
		GameCanvas.graphics.setColor(3947580);
		GameCanvas.graphics.fillRect(96, 55, 49, 6);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.drawLine(96, 54, 144, 54);
		GameCanvas.graphics.drawLine(96, 61, 144, 61);
		GameCanvas.graphics.drawLine(95, 55, 95, 60);
		GameCanvas.graphics.drawLine(145, 55, 145, 60);
		if (percent == 50) {
			GameCanvas.graphics.drawLine(120, 54, 120, 60);
		}

		if (percent > 40 && percent < 60) {
			GameCanvas.graphics.setColor(15658496);
		} else {
			int high;
			if (percent > 10 && percent < 90) {
				high = Math.max(percent <= 50 ? 50 : percent, percent > 50 ? 50 : percent);
				int color = 16763904
						- (high - Math.min(percent <= 50 ? 50 : percent, percent > 50 ? 50 : percent)) / 10 * 8704;
				GameCanvas.graphics.setColor(color);
			} else {
				GameCanvas.graphics.setColor(15597568);
			}
		}

		if (percent > 50) {
			GameCanvas.graphics.fillRect(120, 55, 49 * (percent - 50) / 100, 6);
		} else if (percent < 50) {
			int left = 120 - 49 * (50 - percent) / 100;
			GameCanvas.graphics.fillRect(left, 55, 49 * (50 - percent) / 100, 6);
		}

		Actor.hudSprite.draw(GameCanvas.graphics, 64, 149, 58, 0);
	}

	private static void drawTimeGauge() {
		int percent = 0;
		if (actorModes[stageIndex] != 0) {
			percent = 100 * (actorModes[stageIndex] * 1000 - currentValue) / (actorModes[stageIndex] * 1000);
		}

		if (percent > 100) {
			percent = 100;
		}

		setClip(0, 53, 149, 65);
		graphics.setColor(3947580);
		graphics.fillRect(96, 55, 49, 6);
		graphics.setColor(0);
		graphics.drawLine(96, 54, 144, 54);
		graphics.drawLine(96, 61, 144, 61);
		graphics.drawLine(95, 55, 95, 60);
		graphics.drawLine(145, 55, 145, 60);
		graphics.setColor(1327359);
		graphics.fillRect(96, 55, 49 * percent / 100, 6);
		Actor.hudSprite.draw(graphics, 65, 86, 57, 0);
	}

	private static void drawPowerBar() {
		int percent = 100 * computeDistance(player) / actorCounters[stageIndex];
		if (percent > 100) {
			percent = 100;
		}

		setClip(0, 53, 149, 65);
		graphics.setColor(3947580);
		graphics.fillRect(96, 55, 49, 6);
		graphics.setColor(0);
		graphics.drawLine(96, 54, 144, 54);
		graphics.drawLine(96, 61, 144, 61);
		graphics.drawLine(95, 55, 95, 60);
		graphics.drawLine(145, 55, 145, 60);
		graphics.setColor(16765210);
		graphics.fillRect(96, 55, 49 * percent / 100, 6);
	}

	private static void drawRankPanel() {
		drawCenteredText(94, 0, 120, 95, 17, graphics, Actor.hudSprite, 73, 100);
	}

	private static void drawTitlePanel() {
		int panelY;
		if (screenMode == 85) {
			panelY = 77;
		} else if (screenMode == 72) {
			int candidateY;
			if (pathSteps < 500) {
				candidateY = 77;
			} else if ((stage != 1 || currentStage <= 1 && (currentStage != 1 || currentLevel < 1)) && stage <= 1
					|| bonusShown) {
				candidateY = 132;
			} else {
				candidateY = 74;
			}

			panelY = candidateY;
		} else if ((stage != 1 || currentStage <= 1 && (currentStage != 1 || currentLevel < 1)) && stage <= 1
				|| bonusShown) {
			panelY = 132;
		} else {
			panelY = 74;
		}

		drawCenteredText(95, 0, 120, panelY, 17, graphics, Actor.hudSprite, 73, panelY + 5);
	}

	private static void drawStatusBar() {
		drawSideIcons(false);
	}

	private static void drawSideIcons(boolean hideActions) {
		boolean highlighted = (gameState == 9 || gameState == 10) && screenMode != 72
				&& screenMode != 73 || (previousGameState == 9 || previousGameState == 10)
						&& (screenMode == 72 || screenMode == 73);
		Actor.hudSprite.draw(graphics, 1, 118, 0, 0);
		if (highlighted) {
			Actor.hudSprite.draw(graphics, 2, 118, 0, 0);
		}

		Actor.hudSprite.draw(graphics, 5, 118, 0, 0);
		if (!hideActions) {
			if (highlighted) {
				Actor.hudSprite.draw(graphics, 4, 118, 0, 0);
				if (Actor.iconSheet == null) {
					return;
				}

				Actor.iconSheet.draw(graphics, 3 + player.iconFrame, 240, 0, 0);
			} else {
				int frame;
				if (comboLevel == 0) {
					Actor.hudSprite.draw(graphics, 3, 118, 0, 0);
					frame = 66;
				} else {
					frame = 3;
				}

				Actor.hudSprite.draw(graphics, frame, 118, 0, 0);
			}
		}

	}
}
