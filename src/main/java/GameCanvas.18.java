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
    static long gameTime;
    static int scrollX;
    static int scrollY;
    static Image offscreenImage;
    static int menuSelection;
    static Image[][] imageSets;
    static Sprite playerSprite;
    static int menuTimer;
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
    static Level currentLevel;
    static int[] objectSegments;
    static boolean[] objectSides;
    static int[] objectHeadings;
    static int[] objectOffsets;
    static boolean[] objectHit;
    static int objectCount;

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

    private static void drawSpinner(int x, int y) {
        Level.drawRotatedFrame(sprites[47], 2, x, y, (int) (gameTime & 0x1ffL), 512);
    }

}
