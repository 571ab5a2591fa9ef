import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] LAYOUT_SETTINGS;
    static final int[] offsetTable;
    static final int[] sizeTable;
    static final int[] valueTable;
    static Graphics graphics;
    static byte[] textBytes;
    static boolean paused;
    static long elapsedTicks;
    static int screenMode;
    static int selectedIndex;
    static int pendingCount;
    static int stateTimer;
    static boolean redrawFlag;
    static Image bgImageA;
    static int menuIndex;
    static int menuOffset;
    static boolean continuing;
    static int cameraMode;
    static int levelIndex;
    static int lapCount;
    static int raceTime;
    static byte difficulty;
    static int bonusTimer;
    static int startAngle;
    static int turnRate;
    static int speedLimit;
    static int speedStep;
    static int targetAngle;
    static int smoothAngle;
    static int displayAngle;
    static int scrollX;
    static int steerAngle;
    static int scrollY;
    static byte direction;
    static Actor level;
    static int shakeAmount;
    static boolean shaking;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int horizonOffset;
    static int focalLength;
    static int steerInput;
    static int viewAngle;
    static int timerTicks;
    static int offsetX;
    static int offsetY;
    static int startBoost;
    static int skidTimer;
    static int horizonY;
    static boolean crashed;
    static Image skyImage;
    static Image sceneryImage;
    static Image sceneryRightCap;
    static Image sceneryLeftCap;
    static int skyScroll;
    static int skyBaseY;
    static int skyTop;
    static int sceneryScroll;
    static int sceneryRestScroll;
    static int sceneryBaseY;
    static int sceneryTop;
    static int speedLineOffset;
    static int skyColor;
    static int groundColor;
    static int colorB;
    static int colorA;
    static int bottomColor;
    static byte[] entityKinds;
    static byte[] entityFrames;
    static byte[] segmentCounts;
    static int pickupCount;
    static boolean[] segmentReversed;
    static boolean inputLocked;
    static int bestScore2;
    static boolean goalReached;
    static int[] cameraRadius;
    static int[][] neighbourTable;
    static int projX;
    static int projY;
    static int projZ;
    static int cosHeading;
    static int sinHeading;
    static int cameraHeight2;
    static int trackIndex;
    static int targetNode;
    static int targetLane;
    static int attemptCount;
    static int[] menuStateA;
    static int[] menuStateB;
    static int[] menuStateC;
    static int[] menuStateD;
    static int[] menuStateE;
    static int[] menuStateF;
    static int[] menuStateI;
    static int[] menuStateJ;
    static short[] frontSpriteCounts;
    static Actor[][] entityGrid;
    static short[] backSpriteCounts;
    static Actor[][] backSprites;
    static int groundBottom;
    static int[] menuSpanA;
    static int[] shapeSizes;
    static Actor player;
    static Actor[] enemies;
    static boolean hudVisible;
    static int bonusDistance;
    static Actor[] enemies2;
    static Actor boss;
    static Actor[] enemies3;
    static int[][] gridPairs;
    static int speedLineShift;
    static int frameCounter;
    static int comboCount;
    static int comboTimer;
    static int comboLimit;
    static boolean comboActive;
    static boolean introDone;
    static int[] objectSegments;
    static boolean[] objectSides;
    static int[] objectHeadings;
    static int[] objectOffsets;
    static boolean[] objectHit;
    static int[] objectTypes;
    static int objectCount;
    static int hazardSlot;
    static boolean showIntro;
    static int lightsStage;
    static boolean raceOver;
    static boolean replayMode;
    static int[] scrollHistory;
    static int historyIndex;
    static boolean scrollRising;
    static int smoothedScroll;
    static boolean mirrorView;
    static int offsetX;
    static int offsetY;
    static int[] streakPoints;
    static int[][] streakFrames;

    private static void expireHazard() {
        if (objectCount > 0) {
            for (int index = 0; index < 9; index++) {
                if (objectSegments[hazardSlot] == cameraOffsets[index]) {
                    return;
                }
            }
            objectCount--;
        }
    }

    private static void spawnHazard() {
        boolean side = MathUtil.randomRange(0, 2) == 0;
        if (!canEnterSegment(cameraOffsets[9], side)) {
            return;
        }
        if (objectCount < 1) {
            objectSegments[hazardSlot] = cameraOffsets[9];
            objectSides[hazardSlot] = side;
            objectHeadings[hazardSlot] = MathUtil.randomRange(0, 2) == 0 ? 0 : 180;
            objectOffsets[hazardSlot] = 0;
            objectHit[hazardSlot] = false;
            objectTypes[hazardSlot] = MathUtil.randomRange(0, 2) == 0 ? 12 : 13;
            hazardSlot++;
            hazardSlot %= 1;
            objectCount++;
        }
    }

}
