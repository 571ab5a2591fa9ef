import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static final int[] subOptionIds = { 31, 32, 33, 34 };
	static final int[] rowIds;
	static final int[] bonusIds;
	static Graphics graphics;
	static long timestamp;
	static byte[] keyStates;
	static boolean ready;
	static boolean visible;
	static int frameCount;
	static int tick;
	static boolean needsRedraw;
	static byte[] dataBuffer;
	static int mode;
	static int[] menuCursor;
	static boolean[] menuDirty;
	static boolean bonusShown;
	static int offsetX;
	static int offsetY;
	static int countdown2;
	static int areaIndex;
	static byte currentOption;
	static int counter;
	static Sprite[] bannerSprites;
	static int bannerState;
	static int bannerIcon;
	static int bannerTimer;
	static int bannerStartTime;
	static int bannerColor;
	static int bannerPriority;
	static Sprite bannerCallback;
	static short[] mapData;
	static byte[] segmentCounts;
	static int itemCount;
	static int groupCount;
	static int[] rowSpans;
	static int[] colSpans;
	static int[] rowOffsets2;
	static boolean[][] cellFlags;
	static int currentStage;
	static int currentLevel;
	static int zoneIndex;
	static int bestLevelA;
	static int bestLevelB;
	static int bestLevelC;
	static int activeEntityIndex;
	static Actor player;
	static Actor boss;
	static Actor[] enemies3;
	static int[] zoneBase;
	static boolean boardDone;
	static boolean missionSelectOpen;
	static boolean carUpgradeOpen;
	static int[][] levelStats;
	static int maxDepth;
	static int comboLevel;
	static int hitCooldown;
	static int difficultyFactor;
	static int bonusTotal;
	static int animTimerG;
	static int currentValue;
	static byte[] carUpgrades;
	static boolean actionDone;

	private static void handleMenuAction(int action) {
		byte[] bArr;
		int index;
		actionDone = false;
		if (needsRedraw) {
			MathUtil.prepare();
			try {
				loadMenuBackground();
				loadMenuAssets();
			} catch (Exception e) {
			}
			menuDirty[0] = true;
			needsRedraw = false;
		}
		switch (action) {
			case 80:
				int[] aint = { Math.min(GameCanvas.bonusTotal, 4 * GameCanvas.hitCooldown * 2) };
				try {
					drawPricedMenu(510, new int[] { 36, -1 }, aint);
				} catch (Exception exception) {
				}
				if (navigateCursor(0, 1, 1, 8, 2, 14, true)) {
					needsRedraw = true;
					if (GameCanvas.menuCursor[0] == 0) {
						bonusTotal -= aint[GameCanvas.menuCursor[0]];
						GameCanvas.animTimerG += aint[GameCanvas.menuCursor[0]];
						if (bonusTotal < 0) {
							bonusTotal = 0;
						}
						setScore(0);
						GameCanvas.boss.setMode(0);
						GameCanvas.boss.reset();
						GameCanvas.boss.state = 4;
						for (int k = 0; k < 2; k++) {
							GameCanvas.enemies3[k].active = false;
						}
						GameCanvas.player.pursued = false;
						GameCanvas.player.spotted = false;
						GameCanvas.player.pursuitTimer = 0;
						GameCanvas.menuCursor[0] = 0;
						setScreen(85);
						GameCanvas.boardDone = false;
						actionDone = true;
					}
				}
				break;
			case 81:
				int[] aint1 = { GameCanvas.levelStats[GameCanvas.player.weapon][6] };
				drawPricedMenu(69, new int[] { 70, 63 }, aint1);
				if (navigateCursor(0, 2, 1, 8, 2, 14, true)) {
					needsRedraw = true;
					if (GameCanvas.menuCursor[0] == 0) {
						if (aint1[GameCanvas.menuCursor[0]] <= GameCanvas.bonusTotal && GameCanvas.maxDepth < GameCanvas.levelStats[GameCanvas.player.weapon][5]) {
							bonusTotal -= aint1[GameCanvas.menuCursor[0]];
							GameCanvas.maxDepth += GameCanvas.levelStats[GameCanvas.player.weapon][4];
							if (maxDepth > levelStats[player.weapon][5]) {
								maxDepth = levelStats[player.weapon][5];
							}
						}
					} else {
						GameCanvas.actionDone = true;
						GameCanvas.menuCursor[0] = 0;
						setScreen(85);
					}
				}
				break;
			case 82:
				int[] aint2;
				if (GameCanvas.bonusShown) {
					aint2 = new int[] { 0, 0 };
					if (difficultyFactor <= 0) {
						aint2[0] = -1;
					}
					if (GameCanvas.comboLevel >= 5) {
						aint2[1] = -1;
					}
				} else {
					aint2 = new int[] { 4 * GameCanvas.difficultyFactor, 100 };
					if (difficultyFactor <= 0) {
						aint2[0] = -1;
					}
					if (GameCanvas.comboLevel >= 5) {
						aint2[1] = -1;
					}
				}
				drawPricedMenu(64, new int[] { 65, 66, 63 }, aint2);
				if (navigateCursor(0, 3, 1, 8, 2, 14, true)) {
					needsRedraw = true;
					if (GameCanvas.menuCursor[0] == 0) {
						if (aint2[GameCanvas.menuCursor[0]] != -1 && aint2[GameCanvas.menuCursor[0]] <= bonusTotal) {
							bonusTotal -= aint2[GameCanvas.menuCursor[0]];
							GameCanvas.player.addHealth(200);
						}
					} else if (GameCanvas.menuCursor[0] == 1) {
						if (aint2[GameCanvas.menuCursor[0]] != -1 && aint2[GameCanvas.menuCursor[0]] <= bonusTotal) {
							if (GameCanvas.comboLevel < 5) {
								bonusTotal -= aint2[GameCanvas.menuCursor[0]];
								GameCanvas.comboLevel++;
							}
						}
					} else {
						GameCanvas.actionDone = true;
						GameCanvas.menuCursor[0] = 0;
						setScreen(85);
					}
				}
				break;
			case 83:
				int[] aint3;
				if (GameCanvas.bonusShown) {
					aint3 = new int[] { -1 };
				} else {
					aint3 = new int[] { 4 * GameCanvas.hitCooldown };
				}
				if (hitCooldown <= 0) {
					aint3[0] = -1;
				}
				drawPricedMenu(67, new int[] { 68, 63 }, aint3);
				if (navigateCursor(0, 2, 1, 8, 2, 14, true)) {
					needsRedraw = true;
					if (GameCanvas.menuCursor[0] == 0) {
						if (aint3[0] != -1 && aint3[GameCanvas.menuCursor[0]] <= GameCanvas.bonusTotal) {
							GameCanvas.bonusTotal -= aint3[GameCanvas.menuCursor[0]];
							setScore(0);
							GameCanvas.currentValue = GameCanvas.zoneBase[GameCanvas.zoneIndex] * 1000 + 1;
						}
					} else {
						GameCanvas.actionDone = true;
						GameCanvas.menuCursor[0] = 0;
						setScreen(85);
					}
				}
				break;
			case 84:
				GameCanvas.actionDone = true;
				if (GameCanvas.missionSelectOpen) {
					String s = "SELECT MISSION";
					String as[] = new String[GameCanvas.groupCount + 1];
					for (int i1 = 0; i1 < GameCanvas.groupCount; i1++) {
						as[i1] = "" + (i1 + 1);
					}
					as[as.length - 1] = "BACK";
					drawTextMenu(s, as, new int[as.length - 1]);
					if (navigateCursor(0, as.length, 1, 8, 2, 14, true)) {
						needsRedraw = true;
						if (GameCanvas.menuCursor[0] < as.length - 1) {
							GameCanvas.currentLevel = 0;
							GameCanvas.currentStage = GameCanvas.menuCursor[0];
							setScreen(61);
							GameCanvas.menuCursor[0] = 0;
						} else {
							GameCanvas.missionSelectOpen = false;
						}
					}
				} else if (GameCanvas.carUpgradeOpen) {
					String s1 = "CAR UPGRADES, ID:" + getDirection();
					String as1[] = new String[8];
					int ai[] = new int[as1.length - 1];
					for (int j1 = 0; j1 < 7; j1++) {
						try {
							as1[j1] = MathUtil.getText(523 + j1);
						} catch (Exception exception1) {
						}
						if ((GameCanvas.carUpgrades[GameCanvas.getDirection()] & 1 << j1) == 0) {
							ai[j1] = 13;
						}
					}
					as1[as1.length - 1] = "APPLY";
					drawTextMenu(s1, as1, ai);
					if (navigateCursor(0, as1.length, 1, 8, 2, 14, true)) {
						needsRedraw = true;
						if (GameCanvas.menuCursor[0] < as1.length - 1) {
							// toggle the selected upgrade bit
							int k1 = GameCanvas.menuCursor[0];
							if ((GameCanvas.carUpgrades[GameCanvas.getDirection()] & 1 << k1) != 0) {
								bArr = GameCanvas.carUpgrades;
								index = GameCanvas.getDirection();
								bArr[index] = (byte) (bArr[index] & ~(1 << k1));
							} else {
								bArr = GameCanvas.carUpgrades;
								index = GameCanvas.getDirection();
								bArr[index] = (byte) (bArr[index] | 1 << k1);
							}
							GameCanvas.menuCursor[0]++;
						} else {
							GameCanvas.carUpgradeOpen = false;
							GameCanvas.activeEntityIndex = loadInstrument(GameCanvas.countdown2, GameCanvas.player);
							setScreen(85);
						}
					}
				} else {
					int[] aint4 = { 0, 0, 0, 0, 0, 0, 0 };
					drawTextMenu("CHEAT STATION", new String[] { "MAX HEALTH+NITRO", "-50% HEALTH", "MIN FELONY", "SKIP OBJECTIVE", "SKIP MISSION", "LEVEL WARP", "CAR UPGRADES", "BACK" }, aint4);
					if (navigateCursor(0, 8, 1, 8, 2, 14, true)) {
						needsRedraw = true;
						if (menuCursor[0] == 0) {
							player.addHealth(200);
							comboLevel = 5;
						} else if (GameCanvas.menuCursor[0] == 1) {
							player.setHealth(GameCanvas.player.getHealth() / 2);
						} else if (GameCanvas.menuCursor[0] == 2) {
							setScore(0);
						} else if (GameCanvas.menuCursor[0] == 3) {
							GameCanvas.skipObjective = true;
							setScreen(85);
						} else if (GameCanvas.menuCursor[0] == 4) {
							GameCanvas.skipObjective = true;
							GameCanvas.skipMission = true;
							setScreen(85);
						} else if (GameCanvas.menuCursor[0] == 5) {
							GameCanvas.menuCursor[0] = 0;
							GameCanvas.missionSelectOpen = true;
						} else if (GameCanvas.menuCursor[0] == 6) {
							GameCanvas.menuCursor[0] = 0;
							GameCanvas.carUpgradeOpen = true;
						} else {
							GameCanvas.menuCursor[0] = 0;
							setScreen(85);
						}
					}
				}
				if (GameCanvas.keyStates[16] < 0) {
					GameCanvas.menuCursor[0] = 0;
					setScreen(85);
				}
				break;
		}
	}

	private static void drawPricedMenu(int i, int[] ai, int[] ai1) {
		if (GameCanvas.menuDirty[0]) {
			setClip(0, 0, 240, 320);
			int j;
			j = drawMenuBand(ai.length + 2, 0x403c47, -1, 29);
			j += 10;
			drawTextId(i, 0, 120, j, 3);
			j += 21;
			for (int k = 0; k < ai.length; k++) {
				if (k == GameCanvas.menuCursor[0]) {
					fillRow(j - 10, k, 0xf7bc43);
				}
				drawTextId(ai[k], 0, 30, j + 21 * k, 6);
				if (k < ai.length - 1) {
					String s;
					if (ai1[k] == -1) {
						s = "-";
					} else if (ai1[k] == 0) {
						drawTextId(573, 0, 210, j + 21 * k, 10);
						continue;
					} else {
						s = "$" + formatNumber(ai1[k]);
					}
					drawString(s, 0, 210, j + 21 * k, 10);
				}
			}

			bannerSprites[0].palette = 1;
			drawString("$" + formatNumber(GameCanvas.bonusTotal), 0, 120, (j + 21 * ai.length) - 2, 20);
			bannerSprites[0].palette = 0;
		}
	}

	private static void drawTextMenu(String s, String[] as, int[] ai) {
		if (GameCanvas.menuDirty[0]) {
			setClip(0, 0, 240, 320);
			int i;
			i = drawMenuBand(as.length + 2, 0x403c47, -1, 29);
			i += 10;
			drawString(s, 0, 120, i, 3);
			i += 21;
			for (int j = 0; j < as.length; j++) {
				if (j == GameCanvas.menuCursor[0]) {
					fillRow(i - 10, j, 0xf7bc43);
				}
				drawString(as[j], 0, 30, i + 21 * j, 6);
				if (j < as.length - 1) {
					drawString("$" + formatNumber(ai[j]), 0, 210, i + 21 * j, 10);
				}
			}

			bannerSprites[0].palette = 1;
			drawString("$" + formatNumber(GameCanvas.bonusTotal), 0, 120, (i + 21 * as.length) - 2, 20);
			bannerSprites[0].palette = 0;
		}
	}

	static int getStepValue(int i, int j) {
		return GameCanvas.segmentCounts[i] - 1 - j;
	}

	static int reverseValue(int i) {
		return 1023 - i;
	}

	static int negate(int i) {
		return -i;
	}

}
