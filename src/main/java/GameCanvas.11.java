import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	
	static final int[] comboSteps = {5, 13, 12};
	static final int[] optionIds = {30, 31, 32, 33, 34};
	static final int[] subOptionIds = {31, 32, 33, 34};
	static final int[] slotIds;
	static final int[] rowIds;
	static final int[] bonusCodes;
	static final int[] idList3;
	static final int[] idList85;
	static final int[][] actionTable;
	static long frameTimer;
	static boolean paused;
	private static long lastFrameTime;
	static long elapsedTicks;
	static int screenMode;
	static int g2d;
	static int frameStep;
	static int fixedStep;
	static int hasMoved;
	static Image backgroundImage;
	static int imageWidth;
	static int cursorX;
	static int cursorY;
	static int score;
	static int[] menuCursor;
	static int[] cellFlags;
	static int stage;
	static int countdown2;
	static boolean touchActive;
	static int cameraY;
	static int cursorY2;
	static int levelIndex;
	static int facing;
	static Sprite[] sprites;
	static Image[][] tileImages;
	static int bannerPriority;
	static int actionIndex;
	static int bestScore2;
	static int cursorY_56;
	static int offsetX;
	static int viewTop;
	static int viewWidth;
	static int cameraDistance;
	static int cameraHeading;
	static int defaultAngle;
	static int cameraAngle;
	static int heightOffset;
	static int cameraRoll;
	static int cameraSegment;
	static int cameraSegmentOffset;
	static int cameraLateral;
	static int lateralShift;
	static int baseY;
	static int horizonY;
	static int bannerHeight;
	static int bonusLevel;
	static int skyScroll;
	static int skyBaseX;
	static int skyBaseY;
	static int skyTop;
	static int sceneryScroll;
	static int sceneryRestScroll;
	static int sceneryBaseY;
	static int sceneryTop;
	static int panelWidth;
	static int panelHeight;
	static int nearLinePos;
	static int cellWidth;
	static int attackPower;
	static byte bodyFlag;
	static int activeLaneCount;
	static int laneMask;
	static int[] columnHeights;
	static byte[] segmentCounts;
	static short[] segmentOffsets;
	static byte[] colFlags;
	static int baseOffset;
	static byte[] heightData;
	static int bestScore2;
	static int[][] cellIds;
	static int[] actorStates;
	static int[] actorFlagCounts;
	static byte[] activeCount;
	static byte[][] actorTileA;
	static byte[][] actorTileB;
	static int[][] actorTileC;
	static byte[][] actorTileD;
	static byte[][] actorTileE;
	static byte[][] actorTileF;
	static boolean[][] actorTileFlags;
	static int[][] actorTileH;
	static byte[][] actorTileI;
	static int currentStage;
	static int currentLevel;
	static int gameState;
	static int stageIndex;
	static Actor player;
	static Actor[] enemies;
	static Actor[] enemies2;
	static Actor boss;
	static Actor[] enemies3;
	static int[] actorCounters;
	static int animFrame2;
	static int[][] levelStats;
	static int eventFlags;
	static int hitCooldown;
	static int fuelTimer;
	static boolean obstaclesActive;
	static int objectCount;
	static int[][] effectX;
	static int[][] effectY;
	static byte[][] effectState;
	static byte[][] ammo;
	static int[][] effectTimer;
	static int[] cooldownTable;
	static byte[][] effectVariant;
	static int[][] effectX2;
	static int[][] effectY2;
	static int[][] effectZ;
	static int activeEffects;
	static boolean effectsActive;
	static Actor lockedTarget;
	static boolean isAiming;
	static int hitIndex;
	static int retreatMode;
	static boolean effectMirrorArmed;
	
	// the rest of updateWorld: after player.move(dt)
		if (gameState == 4 && (enemies2[0] == null || enemies2[0].track != player.track) && player.segment == -7
				&& columnHeights[player.track] == actorStates[stageIndex] && segmentCounts[player.track] > 7) {
			final int first = Math.abs(MathUtil.randomInt()) % (segmentCounts[player.track] - 7) + 7;
			int second = Math.abs(MathUtil.randomInt()) % (segmentCounts[player.track] - 7) + 7;
			if (second == first) {
				++second;
			}
			clearTile(player.track, player.node, first);
			clearTile(player.track, player.node, second);
			final int fromLeft = (Math.abs(MathUtil.randomInt()) % 2 == 0) ? 1 : 0;
			activeCount[cellIds[currentStage][currentLevel]] = 1;
			actorTileI[cellIds[currentStage][currentLevel]][0] = 1;
			actorTileB[cellIds[currentStage][currentLevel]][0] = (byte)second;
			actorTileA[cellIds[currentStage][currentLevel]][0] = (byte)player.track;
			activeEffects += actorTileI[cellIds[currentStage][currentLevel]][0];
			if (fromLeft != 0) {
				effectX[0][0] = -860;
			}
			else {
				effectX[0][0] = 860;
			}
			effectY[0][0] = MathUtil.randomRange(0, 1024);
			ammo[0][0] = 1;
			effectVariant[0][0] = (byte)MathUtil.randomRange(0, 3);
			effectState[0][0] = 2;
			effectsActive = true;
			int offset;
			int direction;
			if (fromLeft == 0) {
				offset = -760;
				direction = (player.direction + 2) % 4;
			}
			else {
				offset = 760;
				direction = player.direction;
			}
			final Actor spawned = enemies2[0];
			spawned.place(player.track, first, 1023, offset, direction);
			spawned.setDestination(player.track, first, offset, 1023, 0);
			spawned.setState(3);
			spawned.speed = 0;
			spawned.acceleration = 0;
			spawned.chasing = false;
			spawned.dodging = false;
			spawned.type = 3;
			spawned.frame = 0;
			spawned.behavior = 4;
		}
		if (gameState == 4) {
			if (effectMirrorArmed && bestScore2 == 3) {
				effectMirrorArmed = false;
				effectX[0][0] = -effectX[0][0];
			} else if (!effectMirrorArmed && bestScore2 != 3) {
				effectMirrorArmed = true;
			}
		}
		for (int n = 0; n < actorFlagCounts[cellIds[currentStage][currentLevel]]; n++) {
			if (enemies2[n] != null) {
				if (gameState == 4) {
					if (enemies2[n].mirrorArmed && bestScore2 == 3) {
						enemies2[n].mirrorArmed = false;
						enemies2[n].lateral = -enemies2[n].lateral;
					}
					else if (!enemies2[n].mirrorArmed && bestScore2 != 3) {
						enemies2[n].mirrorArmed = true;
					}
				}
				enemies2[n].move(dt);
				enemies2[n].animate(dt);
				if (enemies2[n].segment >= 0 && enemies2[n].segment <= segmentCounts[enemies2[n].track] && enemies2[n].track == player.track
						&& enemies2[n].segment < player.segment + 6 && enemies2[n].segment > player.segment - 6) {
					enemies2[n].project();
				}
				if ((enemies2[n].segment == 0 || bestScore2 == 3) && enemies2[n].routePending) {
					int range;
					int side;
					if (enemies2[n].reversed != player.reversed) {
						range = bodyFlag - activeLaneCount;
						side = ~laneMask;
					}
					else {
						range = activeLaneCount;
						side = laneMask;
					}
					final int pick = MathUtil.randomRange(1, range + 1);
					enemies2[n].route = enemies2[n].chooseRoute(side, pick, enemies2[n].segment);
					enemies2[n].routePending = false;
				}
				else if (!enemies2[n].routePending && (enemies2[n].segment == 1 || bestScore2 != 3)) {
					enemies2[n].routePending = true;
				}
			}
		}
		if (gameState == 5) {
			retreatMode = 1;
			for (int n = 0; n < actorFlagCounts[cellIds[currentStage][currentLevel]]; n++) {
				if (enemies2[n] != null) {
					enemies2[n].retreat();
				}
			}
		}
		if (gameState == 4 && effectsActive && player.segment > segmentCounts[player.track]) {
			activeEffects = 0;
			activeCount[cellIds[currentStage][currentLevel]] = 0;
			effectsActive = false;
		}
		if (boss.active) {
			boss.move(dt);
		}
		boss.advance(dt);
		if (boss.reversed != player.reversed || (boss.track == player.track && boss.segment >= player.segment)) {
			boss.project();
		}
		eventFlags = 0;
		if ((boss.segment == 0 || bestScore2 == 3) && boss.routePending) {
			int range;
			int side;
			if (boss.reversed != player.reversed) {
				range = bodyFlag - activeLaneCount;
				side = ~laneMask;
			}
			else {
				range = activeLaneCount;
				side = laneMask;
			}
			final int pick = MathUtil.randomRange(1, range + 1);
			boss.route = boss.chooseRoute(side, pick, boss.segment);
			boss.routePending = false;
		}
		else if (!boss.routePending && (boss.segment == 1 || bestScore2 != 3)) {
			boss.routePending = true;
		}
		updateEffects();
		if (obstaclesActive) {
			if (player.segment != player.lastSegment) {
				expireHazard();
				if (player.segment > 0 && player.segment < segmentCounts[player.track]) {
					spawnHazard();
				}
			}
			moveObjects(dt);
		}
		final short lift = player.stats[11];
		if (checkObjectHits(player.lastSegment, player.lastPosX, player.posY + lift, player.segment, player.lateral, player.posY + lift)) {
			eventFlags |= 0x8;
		}
		if (screenMode != 76 && screenMode != 77) {
			player.project();
			if (gameState == 4 && effectsActive && actorTileA != null && actorTileA[cellIds[currentStage][currentLevel]][0] == player.track
					&& actorTileB[cellIds[currentStage][currentLevel]][0] == player.segment && ammo[0][0] > 0
					&& ((effectX[0][0] < 0 && player.lateral < 900) || (effectX[0][0] > 0 && player.lateral > 820))) {
				actorCounters[cellIds[currentStage][currentLevel]] -= 3;
				ammo[0][0] = 0;
				if (player.hurtTimer == 0) {
					player.hurtTimer = 30;
					player.knockback = 409600;
				}
			}
		}
		for (int n = 0; n < 2; n++) {
			enemies3[n].update();
		}
		if (!player.invulnerable && boss.active) {
			boss.project();
			boss.collide(player, false);
		}
	// and after advanceEffects(dt)
		if (!Actor.targetLocked && (!Actor.targeting || hitCooldown == 0)) {
			chooseTarget();
		}
	
	private static void handleEvent(final int n) {
		switch (n) {
			case 0: {
				if (lockedTarget != null) {
					if (gameState == 1) {
						actorCounters[stageIndex] -= 100;
					}
					else {
						lockedTarget.damage(levelStats[player.weapon][2]);
					}
					eventFlags |= 64;
				}
				return;
			}
			case 1: {
				actorCounters[cellIds[currentStage][currentLevel]] -= 3;
				ammo[0][0] -= levelStats[player.weapon][2];
				return;
			}
			case 3: {
				clearTile(player.track, player.node, hitIndex);
				checkThreat();
				return;
			}
			case 100: {
				if (lockedTarget != null) {
					lockedTarget.damage(levelStats[player.weapon][2]);
					eventFlags |= 32;
				}
				return;
			}
			case 2: {
				if (lockedTarget != null) {
					lockedTarget.stunned = true;
					eventFlags |= 64;
				}
				return;
			}
			case 4: {
				objectCount = 0;
				eventFlags |= 64;
				return;
			}
			default: {
				return;
			}
		}
	}
	
	private static void updateEffects() { // update each projectile
		if (!effectsActive) {
			return;
		}
		for (int slot = 0; slot < activeCount[cellIds[currentStage][currentLevel]]; slot++) {
			for (int hit = 0; hit < actorTileI[cellIds[currentStage][currentLevel]][slot]; hit++) {
				if (player.track == actorTileA[cellIds[currentStage][currentLevel]][slot]) {
					if (effectState[slot][hit] == 0 && cooldownTable[slot] == 0) { // spawn this projectile
						effectX[slot][hit] = actorTileC[cellIds[currentStage][currentLevel]][slot];
						effectY[slot][hit] = MathUtil.randomRange(0, 1024);
						ammo[slot][hit] = actorTileD[cellIds[currentStage][currentLevel]][slot];
						if (stage > 0) {
							effectVariant[slot][hit] = (byte)MathUtil.randomRange(0, 3);
						} else {
							effectVariant[slot][hit] = 0;
						}
						effectState[slot][hit] = actorTileE[cellIds[currentStage][currentLevel]][slot];
						effectTimer[slot][hit] = actorTileF[cellIds[currentStage][currentLevel]][slot];
						cooldownTable[slot] = actorTileH[cellIds[currentStage][currentLevel]][slot];
						// reorder the projectiles of this slot by their Y position
						for (int i = 0; i < actorTileI[cellIds[currentStage][currentLevel]][slot]; ++i) {
							for (int j = 0; j < actorTileI[cellIds[currentStage][currentLevel]][slot]; ++j) {
								if (i != j && effectY[slot][i] > effectY[slot][j]) {
									int tmpF = effectX[slot][i];
									effectX[slot][i] = effectX[slot][j];
									effectX[slot][j] = tmpF;
									int tmpG = effectY[slot][i];
									effectY[slot][i] = effectY[slot][j];
									effectY[slot][j] = tmpG;
									byte tmpN = effectState[slot][i];
									effectState[slot][i] = effectState[slot][j];
									effectState[slot][j] = tmpN;
									byte tmpO = ammo[slot][i];
									ammo[slot][i] = ammo[slot][j];
									ammo[slot][j] = tmpO;
									int tmpH = effectTimer[slot][i];
									effectTimer[slot][i] = effectTimer[slot][j];
									effectTimer[slot][j] = tmpH;
									byte tmpP = effectVariant[slot][i];
									effectVariant[slot][i] = effectVariant[slot][j];
									effectVariant[slot][j] = tmpP;
									int tmpI = effectX2[slot][i];
									effectX2[slot][i] = effectX2[slot][j];
									effectX2[slot][j] = tmpI;
									int tmpJ = effectY2[slot][i];
									effectY2[slot][i] = effectY2[slot][j];
									effectY2[slot][j] = tmpJ;
									int tmpK = effectZ[slot][i];
									effectZ[slot][i] = effectZ[slot][j];
									effectZ[slot][j] = tmpK;
								}
							}
						}
					}
					if (effectState[slot][hit] != 1) { // 1 - expired
						if (effectState[slot][hit] == 5) { // 5 - moving left
							effectX[slot][hit] -= 30 * fixedStep >> 12;
							if (effectX[slot][hit] < -cellWidth) {
								effectState[slot][hit] = 6;
							}
						} else if (effectState[slot][hit] == 6) { // 6 - moving right
							effectX[slot][hit] += 30 * fixedStep >> 12;
							if (effectX[slot][hit] > cellWidth) {
								effectState[slot][hit] = 5;
							}
						} else if (effectState[slot][hit] == 2) { // 2 - standing still
							
						} else if (effectState[slot][hit] == 4 && stage > 0 && Actor.hitDelay == 0) { // 4 - hitting
							int column;
							if (player.reversed) { // mirrored track
								column = segmentCounts[player.track] - 1 - actorTileB[cellIds[currentStage][currentLevel]][slot];
							}
							else {
								column = actorTileB[cellIds[currentStage][currentLevel]][slot];
							}
							if (column - player.segment <= levelStats[2][3] && column >= player.segment) {
								Actor.hitDelay = 6;
								if (0 > Actor.compareDepth(column, effectY[slot][hit], player.segment, player.progress)) {
									player.damage(levelStats[2][2] * 7);
								}
								else if (!Actor.shielded) {
									player.damage(levelStats[2][2]);
									effectTimer[slot][hit] = 5;
								}
							}
						}
						int column;
						if (player.reversed) {
							column = segmentCounts[player.track] - 1 - actorTileB[cellIds[currentStage][currentLevel]][slot];
						}
						else {
							column = actorTileB[cellIds[currentStage][currentLevel]][slot];
						}
						
						if (0 > Actor.compareDepth(column, effectY[slot][hit], player.segment, player.progress)) {
							effectState[slot][hit] = 4;
						}
						else if (effectTimer[slot][hit] == 0) { // randomize the next state and its duration
							effectTimer[slot][hit] = MathUtil.randomRange(10, 21);
							if (stage > 0) {
								if (actorTileFlags[cellIds[currentStage][currentLevel]][slot]) {
									effectState[slot][hit] = (byte)MathUtil.randomRange(2, 7);
								}
								else {
									effectState[slot][hit] = (byte)MathUtil.randomRange(2, 5);
								}
							}
							else if (MathUtil.randomRange(0, 4) == 0) {
								effectState[slot][hit] = 2;
							}
							else {
								effectState[slot][hit] = (byte)MathUtil.randomRange(5, 7);
							}
						}
						if (effectTimer[slot][hit] > 0) {
							--effectTimer[slot][hit];
						}
						if (ammo[slot][hit] <= 0) {
							effectState[slot][hit] = 1;
							--activeEffects;
						}
					}
				}
			}
			if (cooldownTable[slot] > 0) {
				--cooldownTable[slot];
			}
		}
	}
}
