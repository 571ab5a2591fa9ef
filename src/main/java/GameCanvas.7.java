import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas  implements Runnable {

    static final int[] optionIds = new int[] { 30, 31, 32, 33, 34 };
    
    static final int[] subOptionIds = new int[] { 31, 32, 33, 34 };
    
    static final int[] slotIds;
    
    static final int[] rowIds;
    
    static final int[][] actionTable;
    
    static final int[][] LAYOUT_SETTINGS;
    
    static Graphics graphics;
    
    static int frameCounter;
    
    static boolean paused;
    
    static long animTick;
    
    // Screen mode; 85 while the map view is shown
    static int screenMode;
    
    static int phase;
    
    // Amount the bonus timer drops per drawn frame
    static int frameStep;
    
    static Image backgroundImage;
    
    static int score;
    
    static boolean bonusShown;
    
    static int stage;
    
    static int countdown2;
    
    static int cameraY;
    
    // Selects the first of the two distance readouts and its cue thresholds
    static boolean fastTiming;
    
    static int levelIndex;
    
    static int cursorRow;
    
    static int facing;
    
    static int turnStep;
    
    static int bonusPoints;
    
    static int bonusTime;
    
    // Hides the counter icon and distance readout
    static boolean hudHidden;
    
    static int actionIndex;
    
    static int cameraPhase;
    
    static int cameraAngle;
    
    static int animX;
    
    // Number of cells in the current map
    static int entityCount;
    
    // Node at each end of a cell
    static byte[] entityKinds;
    static byte[] entityFrames;
    
    // Length of each cell in position units
    static byte[] segmentCounts;
    
    // Cells whose position runs the other way
    static boolean[] segmentOpen;
    
    static int bestScore2;
    
    // For each node, its 4 linked cells (255 = none, above 128 = reversed)
    static int[][] neighbourTable;
    
    static int centerRow;
    
    static int trackIndex;
    
    // Side of the next turn on the route: 1, 2 or 4
    static int drawCursor;
    
    static int[][] cellIds;
    
    static int[] actorFlagCounts;
    
    static int[][] actorAnimSeq;
    
    static int[][] actorAnimTimes;
    
    // Route target: cell and position in it
    static int cpValue;
    static int cqValue;
    
    static int cameraBias;
    
    static int currentStage;
    
    static int currentLevel;
    
    static int gameState;
    
    static int stageIndex;

    // Next distance cue still to be queued (4, 3, 2, or -1 when done)
    static int distanceCue;

    // Current route: start facing, then the cells along it
    static int[] route;
    
    // Number of entries used in route
    static int hudOffset;
    
    // Write index into the route during the search
    static int pathCursor;
    
    // Distances summed up by the route search
    static int pathDistA;
    static int pathDistB;
    
    static int pathOffset;
    
    // Whether the route enters the target cell from its far end
    static boolean reversedLeg;
    
    // Set when a turn cue may be queued for the next turn on the route
    static boolean turnCuePending;
    
    // Map point found by computeTileOffset
    static int lineX;
    static int lineY;
    
    // Row width of imagePixels
    static int mapWidth;
    
    // Map image pixels the cells are traced from
    static int[] imagePixels;
    
    // Start point of each cell's trace
    static short[] columnXOffsets;
    static short[] columnYOffsets;
    
    // Traced points of each cell
    static short[][] cellValues;
    static short[][] cellRows;

    // Number of traced points per cell
    static byte[] cellCounts;
    
    // Direction each cell was traced in
    static byte[] segmentDirections;
    
    // Number of start points recorded
    static int lastColumn;
    
    // Visited marks for traced cells and recorded start points
    static byte[] columnLefts;
    static byte[] columnRights;
    
    // Map point at the view's centre
    static int viewOffsetX;
    static int viewOffsetY;
    
    static Actor player;
    
    static int animFrame2;
    
    static int activeEffects;
    
    static int rank;

    // Whether the route runs from behind the player
    static boolean chasing;

    /** Sets an actor's screen position from its cell and position in it. */
    static final void placeActor(Actor g) {        
        int i2 = pointIndexAt(g.cell, g.step, g.dist);
        
        // Count from the other end if the actor faces against the traced direction
        if (g.facing != segmentDirections[g.cell]) {
            i2 = cellCounts[g.cell] - i2 + 1;
        }
        
        // Use the traced point, or the start point if the index is out of range
        int x = 0;
        int y = 0;
        if (i2 >= 0 && i2 <= (cellCounts[g.cell] - 1)) {
            x = cellValues[g.cell][i2];
            y = cellRows[g.cell][i2];
        } else {
            x = columnXOffsets[g.step];
            y = columnYOffsets[g.step];
        }
        
        // Transform to screen coordinates
        g.screenX = 32 - viewOffsetX + x;
        g.screenY = 32 - viewOffsetY + y;
    }
    
    /** Draws the given icon at the counter position. */
    private static int drawCounterIcon(int cell, int spacing, int iconIdx) {
        computeTileOffset(cell, spacing);
        Actor.hudSprite.draw(graphics, iconIdx, 81, 40, 0);
        return 81;
    }

    /** Draws the route overlay: hint texts, the target counter and the distance readout. */
    private static void drawHud() {
        if (player.hitCount > 0 && gameState == 5 && actorFlagCounts[stageIndex] > 0) {
            drawTextId(108, 0, 120, 198, 3);
        }
        
        if (!bonusShown) {
            if (stage == 0 && cellIds[currentStage][currentLevel] == 3 && screenMode == 85) {
                drawTextId(567, 0, 120, 160, 3);
                Actor.markerSprite.drawAnimationFrame(graphics, 6, animFrame2 % 7, 120, 290, 0);
            }
        }
        boolean b = gameState == 0 || gameState == 6 || gameState == 2 || gameState == 1 || gameState == 5 || (gameState == 10 && activeEffects == 0) || gameState == 4 || gameState == 7;
        if (b && screenMode == 85 && !hudHidden) {
            drawCounterIcon(cpValue, cqValue, 28);
            if (cpValue != -1 && (gameState != 4 && gameState != 1 && gameState != 7)) {
                drawTimer(96, 35);
            }
        }
        if (gameState == 5 && screenMode == 85 && actorFlagCounts[stageIndex] > 0) {
            byte[] flagText = null;
            try {
                if (rank == 1) {
                    flagText = MathUtil.getText(37);
                } else if (rank == 2) {
                    flagText = MathUtil.getText(38);
                } else if (rank == 3) {
                    flagText = MathUtil.getText(39);
                } else {
                    flagText = MathUtil.getText(40);
                }
            } catch (Exception e) {}
            drawTextBytes(concat(("" + rank).getBytes(), flagText), 0, 236, 72, 24);       
        }
    }

    /** Draws the distance to the target at (i, j) and queues the distance cues. */
    private static void drawTimer(int i, int j) {
        if (cpValue != -1) {
            if (screenMode != 85) {
                return;
            }
            int remaining = computeDistance(player);
            if ((cpValue == player.track || (gameState == 5 && bonusTime > 0))
                    && gameState == 5 && bonusTime > 0) {
                bonusTime -= frameStep;
                int ph = actorAnimSeq[cellIds[currentStage][currentLevel]].length
                        - player.frame;
                int h = ph;
                if (h > 0) {
                    if (h > 1) {
                        try {
                            drawTextBytes(concat((h + " ").getBytes(), MathUtil
                                    .getText(52)), 0, 120, 190, 3);
                        } catch (Exception e) {
                        }
                    } else {
                        drawTextId(53, 0, 120, 175, 3);
                    }
                }
            }
            if ((cpValue == player.track
                    && (gameState != 5 || player.frame < actorAnimSeq[cellIds[currentStage][currentLevel]].length)
                    && (!player.reversed ? (cqValue > player.segment) : (cqValue < player.segment)) || chasing)
                    && animFrame2 % 10 < 5 && gameState != 7) {
                if ((animTick & 8191L) < 2047L) {
                    drawTextId(567, 0, 120, 160, 3);
                }
                Actor.markerSprite.drawAnimationFrame(graphics, 6, animFrame2 % 7, 120, 290, 0);
            }
            if (fastTiming) {
                try {
                    if (remaining >= 500) {
                        drawTextBytes(concat((remaining / 1000 + "." + remaining % 1000
                                / 100 + " ").getBytes(), MathUtil.getText(33)), 1, i, j, 20);
                    } else {
                        drawTextBytes(concat((remaining + " ").getBytes(), MathUtil.getText(32)), 1, i, j, 20);
                    }
                } catch (Exception ex) {
                }
                int r = remaining;
                if (r <= 500 && r > 200 && distanceCue == 4) {
                    queueMessage(44);
                    distanceCue = 3;
                    return;
                }
                if (r <= 200 && r > 100 && distanceCue == 3) {
                    queueMessage(45);
                    distanceCue = 2;
                    return;
                }
                if (r <= 100 && r > 15 && distanceCue == 2) {
                    queueMessage(46);
                    distanceCue = -1;
                }
                return;
            }
            int r = remaining * 3937 / 1200;
            try {
                if (r >= 1000) {
                    drawTextBytes(concat((remaining / 1600 + "." + remaining % 1600
                            / 160 + " ").getBytes(), MathUtil.getText(35)), 1, i, j, 20);
                } else {
                    drawTextBytes(concat((r + " ").getBytes(), MathUtil.getText(34)), 1, i, j, 20);
                }
            } catch (Exception ex) {
            }
            if (r <= 500 && r > 200 && distanceCue == 4) {
                queueMessage(47);
                distanceCue = 3;
                return;
            }
            if (r <= 200 && r > 100 && distanceCue == 3) {
                queueMessage(48);
                distanceCue = 2;
                return;
            }
            if (r <= 100 && r > 49 && distanceCue == 2) {
                queueMessage(49);
                distanceCue = -1;
            }
            return;

        }
    }    
    
}
