import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas  implements Runnable {

    static final int[] optionIds = new int[] { 30, 31, 32, 33, 34 };
    
    static final int[] subOptionIds = new int[] { 31, 32, 33, 34 };
    
    static final int[] slotIds;
    
    static final int[] rowIds;
    
    static final int[][] actionTable;
    
    static final int[][] colorTable;
    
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
    static int targetCell;
    static int targetOffset;
    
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
    static int clipWidth;
    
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
    static byte[] columnKinds;
    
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

    /** Draws one actor's marker on the map view. */
    private static void drawActor(Actor actor) {
        if (actor.kind == 3) {
            int rotate;
            if ((rotate = (actor.facing + 3) % 4 * 512) > 1024) {
                // Normalize to [-1024, 1024]
                rotate = -1024 + (rotate - 1024);
            }

            int beltColor;
            if (levelIndex % 3 == 1) {
                beltColor = 16271440;
            } else if (levelIndex % 3 == 2) {
                beltColor = 4223224;
            } else {
                beltColor = 16777215;
            }

            drawTriangle(5 + actor.screenX, 4 + actor.screenY, -1,
                    rotate, Actor.animX, beltColor);

            Actor.icons.draw(graphics, 8, 5 + actor.screenX, 4 + actor.screenY, 0);
        } else if (actor.kind == 2) {
            graphics.setColor(1048560);
            graphics.fillRect(5 + actor.screenX - 1, 4 + actor.screenY - 1, 2, 2);
        } else if (actor.kind == 1) {
            if (actor != null && actor.active && screenMode == 85) {
                if (gameState == 1) {
                    Actor.icons.draw(graphics, 9, 5 + actor.screenX, 4 + actor.screenY, 0);
                } else {
                    Actor.icons.draw(graphics, 10, 5 + actor.screenX, 4 + actor.screenY, 0);
                }
            }
        }
    }

    /** Sets an actor's screen position from its cell and position in it. */
    static final void placeActor(Actor g) {        
        int i2 = pointIndex(g.cell, g.step, g.dist);
        
        // Count from the other end if the actor faces against the traced direction
        if (g.facing != columnKinds[g.cell]) {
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
    
    /** Sets lineX/lineY to the map point at the given position in a cell. */
    private static void computeTileOffset(int cell, int spacing) {
        if (cell < 0 || cell >= entityCount) {
            return;
        }
        int colIndex = pointIndex(cell, trackIndex, spacing);
        int offset = 0;
        if (columnKinds[cell] == 3 || columnKinds[cell] == 0) {
            // Reverse lookup
            int v = -1;
            int v0 = Actor.animFrame(entityKinds[cell], cell);
            int v1 = Actor.animFrame(entityFrames[cell], cell);
            if (v0 == columnKinds[cell]) {
                v = neighbourTable[entityKinds[cell]][v0];
            } else if (v1 == columnKinds[cell]) {
                v = neighbourTable[entityFrames[cell]][v1];
            }
            if (v <= 128) {
                colIndex = cellCounts[cell] - colIndex;
            }
        }
        if (colIndex < 0 || colIndex > (cellCounts[cell] - 1)) {
            lineX = columnXOffsets[trackIndex];
            lineY = columnYOffsets[trackIndex];
        } else {
            offset = cellValues[cell][colIndex];
            lineX = offset;
            lineY = cellRows[cell][colIndex];
        }
    }

    /** Draws a marker at a map position, or at the view's edge pointing to it. */
    private static void drawTileMarker(int cell, int spacing, int iconOnScreen, int iconOffscreen) {
        computeTileOffset(cell, spacing);
        int x = 32 + 5 - viewOffsetX + lineX;
        int y = 32 + 4 - viewOffsetY + lineY;
        if (x < 12 || y < 11 ||
                x > 63 || y > 62) {
            // Off-screen indicator on a ring around the view centre
            if (iconOffscreen <= 0) {
                return;
            }
            int ang = ((MathUtil.distance(lineX - viewOffsetX,
                    lineY - viewOffsetY) << 3) - 512);
            if (ang > 1024) {
                ang = -1024 + (ang - 1024);
            }
            int deltaY = -(MathUtil.sinTable[512 - ang & 2047] * 32 >> 12);
            int deltaX = MathUtil.sinTable[ang & 2047] * 32 >> 12;
            Actor.icons.draw(graphics, iconOffscreen, 32 + 5 + deltaY, 32 + 4 + deltaX, 0);
        } else {
            // On-screen indicator
            Actor.icons.draw(graphics, iconOnScreen, x, y, 0);
        }
    }

    /** Draws a numbered cell marker, or at the view's edge pointing to it. */
    private static void drawCellHighlight(int cell, int spacing, int iconIdx) {
        computeTileOffset(cell, spacing);
        int x = 32 + 5 - viewOffsetX + lineX;
        int y = 32 + 4 - viewOffsetY + lineY;
        graphics.setColor(16727373);
        if (x < 8 || y < 7 ||
                x > 63 + 4 || y > 63 + 3) {
            // Off-screen indicator
            int ang = ((MathUtil.distance(lineX - viewOffsetX,
                    lineY - viewOffsetY) << 3) - 512);
            if (ang > 1024) {
                ang = -1024 + (ang - 1024);
            }
            int deltaY = -(MathUtil.sinTable[512 - ang & 2047] * 32 >> 12);
            int deltaX = MathUtil.sinTable[ang & 2047] * 32 >> 12;
            // Icon 77 + iconIdx, or 82 for the last one
            if (iconIdx < actorAnimTimes[cellIds[currentStage][currentLevel]].length - 1) {
                Actor.icons.draw(graphics, 77 + iconIdx, 32 + 5 + deltaY, 32 + 4 + deltaX, 0);
            } else {
                Actor.icons.draw(graphics, 82, 32 + 5 + deltaY, 32 + 4 + deltaX, 0);
            }
        } else {
            // On-screen indicator
            if (iconIdx < actorAnimTimes[cellIds[currentStage][currentLevel]].length - 1) {
                Actor.icons.draw(graphics, 77 + iconIdx, x, y, 0);
            } else {
                Actor.icons.draw(graphics, 82, x, y, 0);
            }
        }
    }

    /**
     * Records the start point of a node once and traces every cell
     * linked to it from there.
     */
    private static void setTileCoords(int cell, int x, int y) {
        if (columnRights[cell] == 1) {
            return;
        }
        columnRights[cell] = 1;
        columnXOffsets[cell] = (short)x;
        columnYOffsets[cell] = (short)y;
        lastColumn++;
        for (int i = 0; i < 4; i++) {
            int idx = neighbourTable[cell][i];
            if (idx != 255) {
                if (idx > 128) {
                    idx = 254 - idx;
                }
                traceTileRing(idx, x + 0, y + 0, i);
            }
        }
    }

    /**
     * Follows a cell's line through the map image from a start point,
     * probing the 8 neighbouring pixels around the current heading, and
     * stores the points it passes. At the line's end it continues with
     * the node found there.
     */
    private static void traceTileRing(int cell, int sx, int sy, int dir) {
        if (columnLefts[cell] == 1) {
            return;
        }
        columnLefts[cell] = 1;
        columnKinds[cell] = (byte)dir;
        int cx = sx;
        int cy = sy;
        int dx = 0;
        int dy = 0;
        int ox = 0;
        int oy = 0;
        int s_dir = dir * 2;
        int cont = -2;
        short[] xs = new short[90];
        short[] ys = new short[90];
        for (int i = 0; i < 90; i++) {
            int start = s_dir - 2;
            int maxPix = 5;
            if (i == 0) {
                start = s_dir - 1;
                maxPix = 3;
            }
            int j = start;
            cont = -2;
            for (int n = 0; n < maxPix; n++) {
                if (j < 0) {
                    j = 8 + j;
                } else if (j > 7) {
                    j = j - 8;
                }
                switch (j) {
                    case 0:
                        dx = -1; dy = 0; break;
                    case 1:
                        dx = -1; dy = -1; break;
                    case 2:
                        dx = 0; dy = -1; break;
                    case 3:
                        dx = 1; dy = -1; break;
                    case 4:
                        dx = 1; dy = 0; break;
                    case 5:
                        dx = 1; dy = 1; break;
                    case 6:
                        dx = 0; dy = 1; break;
                    case 7:
                        dx = -1; dy = 1; break;
                }
                int wi = (cy + dy) * clipWidth + cx + dx;
                if (((imagePixels[wi] & 65535)) == 0) {
                    // line pixel: candidate next step
                    cont = j;
                    ox = dx;
                    oy = dy;
                } else if (((imagePixels[wi] & 16711935)) == 0 ||
                        ((imagePixels[wi] & 16776960)) == 0) {
                    // end-of-line pixel
                    cont = -1;
                    ox = dx;
                    oy = dy;
                    break;
                }
                j += 1;
            }
            if (cont == -2) {
                continue;
            } else if (cont == -1) {
                // done: keep the traced points and continue at the far node
                int ori = (dir == 0 || dir == 3) ? entityFrames[cell] : entityKinds[cell];
                cellValues[cell] = new short[cellCounts[cell]];
                cellRows[cell] = new short[cellCounts[cell]];
                for (int n = 0; n < cellCounts[cell]; n++) {
                    cellValues[cell][n] = xs[n];
                    cellRows[cell][n] = ys[n];
                }
                setTileCoords(ori, cx + ox, cy + oy);
                break;
            } else {
                s_dir = cont;
                xs[i] = (short) (cx + ox);
                ys[i] = (short) (cy + oy);
                cellCounts[cell] = (byte) (cellCounts[cell] + 1);
                cx += ox;
                cy += oy;
            }
        }
    }

    /**
     * Searches a route to the target starting ahead of the player and one
     * starting behind, keeps the better one and queues the cue for the
     * next turn on it.
     */
    static final void updatePathTarget() {

        if (targetCell == 0xFF || targetCell < 0) {
            return;
        }

        int[] pathBackward = new int[40];
        
        drawCursor = 0;

        boolean result1 = findPath(player.row, player.dist, player.facing, targetCell, targetOffset, -1, route);
        hudOffset = pathCursor;
        int forwardDist = pathDistA;
        pathOffset = pathDistB;
        
        int n = 0;
        int reverseCell;
        int neighbour;
        do {
            reverseCell = neighbour = neighbourTable[player.forward ? entityFrames[player.cell] : entityKinds[player.cell]][n];
            if (neighbour > 128) {
                neighbour = 254 - neighbour;
            }
        } while (++n < 4 && neighbour != player.cell);
                
        int reverseFacing;
        if (neighbour == player.cell) {
            reverseFacing = n - 1;
        } else {
            reverseFacing = (player.facing + 2) % 4;
        }
        
        boolean result2 = findPath(reverseCell, player.dist, reverseFacing,
                targetCell, targetOffset, -1, pathBackward);
        
        int reverseLength = pathCursor;
        int backwardDist = (gameState == 7) ? pathDistA : (pathDistA + 11);

        if (result1 && (!result2 || backwardDist >= forwardDist)) {
            chasing = false;
        } else {
            route = pathBackward;
            hudOffset = reverseLength;
            pathOffset = pathDistB;
            chasing = true;
            turnCuePending = false;
            drawCursor = 0;
        }

        if (!result1 && !result2) {
            hudOffset = 0;
            return;
        }
        
        int messageId = 0;
        int desired = 0;
        desired = (player.facing + player.turnStep + 4) % 4;

        int rightTrackIndex = desired == 0 ? 3 : desired - 1;
        int t = desired;
        int l = (desired + 1) % 4;
        if (neighbourTable[trackIndex][rightTrackIndex] == route[2]) {
            drawCursor = 1;
            if (!turnCuePending) {
                return;
            }
            messageId = 56;
        } else if (neighbourTable[trackIndex][t] == route[2]) {
            drawCursor = 2;
            if (!turnCuePending) {
                return;
            }
            messageId = 58;
        } else if (neighbourTable[trackIndex][l] == route[2]) {
            drawCursor = 4;
            if (!turnCuePending) {
                return;
            }
            messageId = 57;
        } else {
            return;
        }
        queueMessage(messageId);
        turnCuePending = false;
    }

    /**
     * Recursive depth-first route search over the cell graph, trying the
     * links that end closest to the target first. Writes the start facing
     * and the cells along the route to out, and sums the route's lengths
     * into pathDistA and pathDistB.
     */
    private static boolean findPath(int cell, int dist, int facing,
            int endColIndex, int offset, int bestSoFar, int[] out) {
        int cell2 = cell;
        int dist2 = dist;
        int facing2 = facing;
        if (cell2 > 128) {
            cell2 = 254 - cell2;
            facing2 = (facing2 + 2) % 4;
        }
        int ori = (facing2 != 0 && facing2 != 3)
                ? entityKinds[cell2] : entityFrames[cell2];
        computeTileOffset(endColIndex, offset);
        int endX = lineX;
        int endY = lineY;
        int nextBest = bestSoFar;
        int pathUpper = 0;
        int pathLower = 0;
        if (bestSoFar == -1) {
            nextBest = 0x0fffffff;
            pathCursor = 0;
            pathDistA = 0;
            pathDistB = 0;
            out[pathCursor++] = facing;
            out[pathCursor++] = cell2;
            if (cell2 == endColIndex) {
                out[pathCursor++] = facing;
                return true;
            }
            
            int curColIndex = dist2;
            if (curColIndex < 0) curColIndex = 0;
            else if (curColIndex >= segmentCounts[cell2]) curColIndex = (int) segmentCounts[cell2];
            if (segmentOpen[cell2]) {
                curColIndex = segmentCounts[cell2] - curColIndex;
            }
            pathUpper = pathDistA += (facing2 != 0 && facing2 != 3)
                    ? (cellCounts[cell2] - (((cellCounts[cell2] << 12) / segmentCounts[cell2] * curColIndex >> 12)))
                    : ((cellCounts[cell2] << 12) / segmentCounts[cell2] * curColIndex >> 12);

        } else {
            out[pathCursor++] = cell2;
            pathUpper = cellCounts[cell2];
            pathLower = segmentCounts[cell2] + 20;
            pathDistA += pathUpper;
            pathDistB += pathLower;
        }
        
        int[] data1 = new int[4];
        int[] data2 = new int[4];
        int[] data3 = new int[4];
        int[] data4 = new int[4];
        for (int n = 0; n < 4; n++) {
            int link = neighbourTable[ori][n];
            int j = link;
            if (j != 255) {
                if (j > 128) {
                    j = 254 - j;
                }
                if (j == endColIndex) {
                    out[pathCursor++] = j;
                    out[pathCursor++] = n;
                    if (columnKinds[j] == 3 || columnKinds[j] == 0) {
                        pathDistA += (cellCounts[j] - (((cellCounts[j] << 12) / segmentCounts[j] * offset) >> 12));
                    } else {
                        pathDistA += (((cellCounts[j] << 12) / segmentCounts[j] * offset) >> 12);
                    }
                    boolean b = (n == 0 || n == 3);
                    pathDistB += (b ? (segmentCounts[endColIndex] - offset + 9) : (offset + 9));
                    reversedLeg = b;
                    return true;
                }
                if (j != cell2) {
                    int ni = cellCounts[j] - 1;
                    if (n != columnKinds[j]) {
                        ni = 0;
                    }
                    int lx = cellValues[j][ni];
                    int ly = cellRows[j][ni];
                    int cost = 0;
                    cost = MathUtil.weightedDistance(Math.abs(lx - endX),
                            Math.abs(ly - endY), 15) + cellCounts[j];
                    if (cost < nextBest) {
                        data1[n] = link;
                        data2[n] = ni;
                        data3[n] = cost;
                        data4[n] = n;
                    }
                }
            }
        }
        for (int pass = 0; pass < 4; pass++) {
            for (int pi = 0; pi < 4; pi++) {
                if (pass != pi && data3[pass] < data3[pi]) {
                    int t = data3[pass];
                    data3[pass] = data3[pi];
                    data3[pi] = t;
                    t = data1[pass];
                    data1[pass] = data1[pi];
                    data1[pi] = t;
                    t = data2[pass];
                    data2[pass] = data2[pi];
                    data2[pi] = t;
                    t = data4[pass];
                    data4[pass] = data4[pi];
                    data4[pi] = t;
                }
            }
        }
        for (int n = 0; n < 4; n++) {
            if (data3[n] > 0 && findPath(data1[n], data2[n], data4[n],
                    endColIndex, offset, data3[n], out)) {
                return true;
            }
        }
        pathCursor--;
        pathDistA -= pathUpper;
        pathDistB -= pathLower;
        return false;
    }

    /** Draws the given icon at the counter position. */
    private static int drawCounterIcon(int cell, int spacing, int iconIdx) {
        computeTileOffset(cell, spacing);
        Actor.icons.draw(graphics, iconIdx, 81, 40, 0);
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
                Actor.marker.drawAnimationFrame(graphics, 6, animFrame2 % 7, 120, 290, 0);
            }
        }
        boolean b = gameState == 0 || gameState == 6 || gameState == 2 || gameState == 1 || gameState == 5 || (gameState == 10 && activeEffects == 0) || gameState == 4 || gameState == 7;
        if (b && screenMode == 85 && !hudHidden) {
            drawCounterIcon(targetCell, targetOffset, 28);
            if (targetCell != -1 && (gameState != 4 && gameState != 1 && gameState != 7)) {
                drawTimer(96, 35);
            }
        }
        if (gameState == 5 && screenMode == 85 && actorFlagCounts[stageIndex] > 0) {
            byte[] flagText = null;
            try {
                if (rank == 1) {
                    flagText = MathUtil.readText(37);
                } else if (rank == 2) {
                    flagText = MathUtil.readText(38);
                } else if (rank == 3) {
                    flagText = MathUtil.readText(39);
                } else {
                    flagText = MathUtil.readText(40);
                }
            } catch (Exception e) {}
            drawTextBytes(concat(("" + rank).getBytes(), flagText), 0, 236, 72, 24);       
        }
    }

    /** Draws the distance to the target at (i, j) and queues the distance cues. */
    private static void drawTimer(int i, int j) {
        if (targetCell != -1) {
            if (screenMode != 85) {
                return;
            }
            int remaining = computeDistance(player);
            if ((targetCell == player.cell || (gameState == 5 && bonusTime > 0))
                    && gameState == 5 && bonusTime > 0) {
                bonusTime -= frameStep;
                int ph = actorAnimSeq[cellIds[currentStage][currentLevel]].length
                        - player.animIndex;
                int h = ph;
                if (h > 0) {
                    if (h > 1) {
                        try {
                            drawTextBytes(concat((h + " ").getBytes(), MathUtil
                                    .readText(52)), 0, 120, 190, 3);
                        } catch (Exception e) {
                        }
                    } else {
                        drawTextId(53, 0, 120, 175, 3);
                    }
                }
            }
            if ((targetCell == player.cell
                    && (gameState != 5 || player.animIndex < actorAnimSeq[cellIds[currentStage][currentLevel]].length)
                    && (player.forward ? (targetOffset > player.angle) : (targetOffset < player.angle)) || chasing)
                    && animFrame2 % 10 < 5 && gameState != 7) {
                if ((animTick & 8191L) < 2047L) {
                    drawTextId(567, 0, 120, 160, 3);
                }
                Actor.marker.drawAnimationFrame(graphics, 6, animFrame2 % 7, 120, 290, 0);
            }
            if (fastTiming) {
                try {
                    if (remaining >= 500) {
                        drawTextBytes(concat((remaining / 1000 + "." + remaining % 1000
                                / 100 + " ").getBytes(), MathUtil.readText(33)), 1, i, j, 20);
                    } else {
                        drawTextBytes(concat((remaining + " ").getBytes(), MathUtil.readText(32)), 1, i, j, 20);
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
                            / 160 + " ").getBytes(), MathUtil.readText(35)), 1, i, j, 20);
                } else {
                    drawTextBytes(concat((r + " ").getBytes(), MathUtil.readText(34)), 1, i, j, 20);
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
    
    /** Distance from an actor to the route target, or 0x0fffffff if it is off the route. */
    static int computeDistance(Actor actor) {
        int v = 0;
        boolean v2 = false;
        int a2 = 0;
        if (targetCell == actor.cell) {
            v = (actor.angle - targetOffset) * 1024 + actor.offset - cameraBias;
        } else {
            a2 = pathOffset;
            if (actor.kind == 1 && actor.cell != player.cell) {
                for (int m = 1; m < hudOffset - 1; m++) {
                    if (route[m] == actor.cell) {
                        v2 = true;
                        break;
                    }
                }
                if (!v2) {
                    return 0x0fffffff;
                }
                for (int m = 1; m < hudOffset - 1; m++) {
                    a2 -= segmentCounts[route[m]] + 20;
                    if (route[m] == actor.cell) {
                        break;
                    }
                }
            }
            v += actor.forward ? actor.offset : (1024 - actor.offset);
            v += reversedLeg ? (1024 - cameraBias) : cameraBias;
            if (chasing) {
                a2 += actor.dist + centerRow;
            } else {
                a2 += segmentCounts[actor.cell] - actor.dist + centerRow;
            }
            v += a2 * 1024;
        }
        v = v * 5 / 1024;
        return Math.abs(v);
    }

}
