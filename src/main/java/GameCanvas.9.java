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

	static void setTimer(int factor) {
		dirtyFlags |= 4096;
		difficultyFactor = factor;
		fuelTimer = 6144;
	}

}
