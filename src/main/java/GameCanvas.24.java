import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    final static int[] subOptionIds = new int[]{31, 32, 33, 34};
    static final int[] paletteTable;
    static final int[] offsetTable;
    static final int[] indexTable;
    static final int[] valueTable;
    static final int[][] LAYOUT_SETTINGS;
    static Graphics graphics;
    static byte[] keyStates;
    static byte[] stageFlags;
    static boolean initialized;
    static int frameDelta;
    static int phase;
    static boolean needsRedraw;
    static boolean dirtyFlag;
    static int frameStep;
    static Image titleImage;
    static Image backgroundImage2;
    static int gameState;
    static int[] menuCursor;
    static int menuTab;
    static int countdown2;
    static int cursorX;
    static int cursorY;
    static int scrollX;
    static int scrollY;
    static boolean fastTiming;
    static int menuIndex;
    static int menuCount;
    static int menuOffset;
    static Sprite[] sprites;
    static byte difficulty;
    static Sprite[] bannerSprites;
    static int selection;
    static byte[][][] mapData;
    static int viewOffset;
    static int horizonY;
    static int cameraHeight;
    static int cameraDistance;
    static int cameraHeading;
    static int viewAngle;
    static int targetHeading;
    static int cameraAngle;
    static int cameraAngle2;
    static int cameraSide;
    static int heightOffset;
    static int cameraRoll;
    static int cameraSegment;
    static int cameraSegmentOffset;
    static int cameraLateral;
    static int lateralShift;
    static int cooldownTimer;
    static int launchDelay;
    static int accumulatedHeight;
    static int bannerHeight;
    static boolean lost;
    static boolean finished;
    static int startPosition;
    static byte[] entityKinds;
    static byte[] entityFrames;
    static byte[] segmentCounts;
    static short[] segmentOffsets;
    static byte[] colFlags;
    static int bodyRow;
    static int baseOffset;
    static byte[] heightData;
    static int cameraMode;
    static int[] trackLengths;
    static int projX;
    static int projY;
    static int projZ;
    static boolean sideView;
    static int cosHeading;
    static int sinHeading;
    static int viewX;
    static int viewY;
    static int orbitX;
    static int orbitY;
    static int chaseX;
    static int chaseY;
    static int centerRow;
    static int trackIndex;
    static int drawCursor;
    static int ammoCount;
    static int coValue;
    static int[] cameraOffsets;
    static Actor player;
    static int savedX;
    static int savedAngle;
    static int savedFlag;
    static int savedSpeed;
    static int savedTurn;
    static int[][] gridPairs;
    static int effectIndex;
    static int[] effectSprite;
    static int[] effectFrame;
    static int[] effectX4;
    static int[] effectY4;
    static int[] effectVx;
    static int[] effectVy;
    static int[] effectVz;
    static int[] effectVelY;
    static int[] effectLife;
    static boolean[] effectLoop;
    static int[] effectPalette;
    static int[] effectAge;
    static int[] effectDuration;
    static int[] effectStamp;
    static int[] effectGravity;
    static int[] effectScale;
    static boolean[] effectFlip;
    static int[] effectSteps;
    static boolean fixedCamera;

    private static boolean playTransition(int step, int actorId, int actorAngle, int actorX, int targetAngle, int targetX, int initialHead, int finalHead, int[] speedCurve, int curveKind, int targetAf, int duration, int text1, int text2, boolean override) throws Exception
    {
        int index;

        player.setInput(0);
        updateWorld(step);
        renderScene();
        loadStageData();
        updateState(11, false);

        if(keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0)
        {
            if(phase == 0)
                return true;
            phase = 3;
        }

        if(phase == 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);

            savedX = player.segment;
            savedAngle = player.track;
            savedFlag = player.direction;
            savedSpeed = player.lateral;
            savedTurn = player.turn;

            player.track = actorAngle;
            player.setDirection(finalHead);
            cameraAngle = 512 + (player.direction * 512 * -1);

            lost = true;
            ammoCount = 0;
            player.lateral = 0;
            if(actorId == 2)
                player.lateral = curveKind;

            player.track = player.rawTrackId = actorAngle;
            if(player.track > 128)
                player.track = 255 - player.track;

            player.segment = actorX;
            player.progress = initialHead;
            byte type = player.reversed ? entityFrames[player.track]:entityKinds[player.track];
            if(trackIndex != type)
            {
                resetSlots();
                prepareTrack(type, true);
            }

            cooldownTimer = speedCurve[0];
            phase++;
        }
        else if(phase == 1)
        {
            if(actorId == 3)
            {
                if(player.segment > centerRow + segmentCounts[player.track])
                {
                    if((drawCursor & 1) != 0)
                    {
                        drawCursor = 0;
                        cameraAngle += 512;
                    }
                    if((drawCursor & 4) != 0)
                    {
                        drawCursor = 0;
                        cameraAngle -= 512;
                    }
                }

                int cdu = Math.abs(targetX - actorX) * 100 / (duration / 1000);
                player.setSpeed(cdu);
                launchDelay = 0;
                bodyRow = 0;
                player.lateral = 0;
                coValue += frameDelta;
                if(player.track == targetAngle && player.segment == targetX)
                {
                    phase++;
                    coValue = 0;
                }
            }
            else if(actorId == 4)
            {
                player.progress = 0;
                if(ammoCount == 2)
                {
                    ammoCount = duration + 1;
                    coValue = 0;
                    phase++;
                }
                else
                {
                    boolean increasing = speedCurve[ammoCount] < speedCurve[ammoCount + 1];
                    boolean decreasing = speedCurve[ammoCount] > speedCurve[ammoCount + 1];

                    int totalDelta = 0;
                    for(index = 0; index < speedCurve.length - 1; index++)
                        totalDelta += Math.abs(speedCurve[index + 1] - speedCurve[index]);

                    if(increasing)
                    {
                        cooldownTimer += totalDelta * frameDelta / duration;
                        if(cooldownTimer >= speedCurve[ammoCount + 1])
                            ammoCount++;
                    }
                    else if(decreasing)
                    {
                        cooldownTimer -= totalDelta * frameDelta / duration;
                        if(cooldownTimer <= speedCurve[ammoCount + 1])
                            ammoCount++;
                    }
                    coValue += frameDelta;
                }
            }
            else if(actorId == 2)
            {
                player.progress = initialHead;
                player.lateral += (targetAf - curveKind) * 1000 / duration * step >> 12;

                if(coValue >= duration)
                {
                    ammoCount = 0;
                    coValue = 0;
                    phase++;
                }
                coValue += frameDelta;
            }
            else
                phase++;
        }
        else if(phase == 2)
        {
            player.track = player.rawTrackId = actorAngle;
            if(player.track > 128)
                player.track = 255 - player.track;
            player.segment = actorX;
            player.progress = initialHead;

            ammoCount++;
            phase++;
        }
        else if(phase == 3)
        {
            cooldownTimer = 0;
            player.segment = savedX;
            player.rawTrackId = savedAngle;
            player.track = savedAngle;
            if(player.track > 128)
                player.track = 255 - player.track;
            player.lateral = savedSpeed;
            player.turn = savedTurn;
            player.setDirection(savedFlag);

            setCountdown(290);
            byte type = player.reversed ? entityFrames[player.track]:entityKinds[player.track];
            if(trackIndex != type)
            {
                resetSlots();
                prepareTrack(type, true);
            }
            updatePathTarget();
            updateWorld(frameStep);
            renderScene();
            loadStageData();

            phase++;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);

            if(override)
                lost = false;
            else
                return true;
        }

        if(lost)
        {
            if(bannerHeight < 30)
                bannerHeight += 6;
        }
        else
        {
            if(bannerHeight > 0)
                bannerHeight -= 6;
            else if(bannerHeight <= 0)
            {
                bannerHeight--;
                dirtyFlag = true;
                needsRedraw = true;
                return true;
            }
        }
        drawString(MathUtil.getText(text1), 0, 1, bannerHeight + 4, 20);
        drawString(MathUtil.getText(text2), 0, 239, 320 - bannerHeight - 1, 40);

        return false;
    }

}
