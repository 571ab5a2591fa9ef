import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] SEQUENCE_30 = {30, 31, 32, 33, 34};
    static final int[] SEQUENCE_2;
    static final int[] SEQUENCE_22;
    static final int[] SEQUENCE_25;
    static final int[] SEQUENCE_43;
    static final int[] INDEX_TABLE;
    static final int[] ORDER_TABLE;
    static final int[] IDS_LOW;
    static final int[] IDS_HIGH;
    static final int[][] LAYOUTS;
    static final int[][] LAYOUT_SETTINGS;
    // text ids per LAYOUTS row: a menu's item labels, a confirm's title, a text page's title and body,
    // the options' labels (on, off) in pairs
    static final int[][] MENU_TEXTS;
    static final int[] SPACING;
    static Graphics graphics;
    static long frameStart;
    static byte[] keyStates;
    static byte[] oldKeyStates;
    static int keyCount;
    // volatile: the frame loop waits on it while the game is hidden
    static volatile boolean isPaused;
    static long now;
    static boolean isActive;
    static int animFrame;
    static int frameDelta;
    private static long lastFrameTime;
    static long frameClock;
    static long animTick;
    static int frameStep;
    static long elapsedTicks;
    static Player confirmSound;
    static int screenMode;
    static int screenOld;
    static int screenMenuReturn;
    static int screenGameOverReturn;
    static int phase;
    static boolean needsRedraw;
    static boolean dirtyFlag;
    static boolean resumePending;
    static boolean justResumed;
    static boolean isSpecialMode;
    static boolean screenChanged;
    static boolean igpEnabled;
    static int activeIndex;
    static int queuedValue;
    static boolean initialized;
    static int offsetX;
    static int offsetY;
    static int scrollPos;
    static int scrollLimit;
    static boolean inGame;
    static byte[] progressBytes;
    static boolean textShown;
    static boolean dialogOpen;
    static boolean soundEnabled;
    static int score;
    static int lapCount;
    static int lapTime;
    static int bestTime;
    static byte[] cityGroupsReached;
    static boolean demoMode;
    static boolean vibrationEnabled;
    static int[] animCycle;
    static int animCycleLength;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static int spriteCount;
    static Sprite[] bannerSprites;
    static int overlayCount;
    static boolean overlayVisible;
    static int bonusCount;
    static boolean levelLoaded;
    static int fadeLevel;
    static int introStep;
    static int bannerY;
    static int bannerX;
    static int bannerSpeed;
    static int bannerTimer;
    static int bannerFrame;
    static int bannerState;
    static int highlightIndex;
    static int highlightTimer;
    static boolean replayMode;
    static boolean replaySaved;
    static boolean replayPlaying;
    static int[] triangleRecords;
    static int[] columnBuffer;
    static int[] polygon;
    static int[] buffer;
    static int[] viewVertices;
    static int[] drawVertices;
    static int[] rotatedVertices;
    static int[] lastVertices;
    static int[] prevWorldVertices;
    static long[] crossBuf;
    static int carCount;
    static int cameraX;
    static int cameraY;
    static int targetCar;
    static int followCar;
    static int cameraAngle;
    static long raceStartTime;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int playerSpeed;
    static int playerAngle;
    static int playerGear;
    static int playerRpm;
    static int playerDamage;
    static boolean playerCrashed;
    static long crashTime;
    static int checkpoint;
    static int nextCheckpoint;
    static long bestLapTime;
    static boolean firstLap;
    static long bestRaceTime;
    static int[] route;
    static int[] routePath;
    static boolean boostActive;
    static boolean boostReady;
    static boolean boostUsed;
    static int boostTimer;
    static boolean nitroActive;
    static boolean nitroReady;
    static byte[] mapFogCleared;
    static boolean minimapVisible;
    static int maxSpeed;
    static boolean autoGear;
    static int[][] positions;
    static int positionCount;
    static int currentPosition;
    static boolean finished;
    static boolean braking;
    static boolean accelerating;
    static boolean turningLeft;
    static boolean turningRight;
    static int steerSensitivity;
    static boolean showHud;
    static int[] upgradeLevels;
    static int[] objectSegments;
    static boolean[] objectSides;
    static int[] objectHeadings;
    static int[] objectOffsets;
    static boolean[] objectHit;
    static int[] objectTypes;
    static boolean rewardShown;
    static int selectedCar;
    static int carColor;
    static int raceTrackIndex;
    static int cupIndex;
    static int raceIndex;
    static int difficulty;
    static long totalTime;
    static int totalScore;
    static int textLanguage;
    static int musicDelay;
    static int menuScroll;
    static int menuTop;
    static int menuCount;
    static int menuAnim;
    static int menuAnimTimer;
    static int popupIndex;
    static int popupTimer;
    static int popupAnim;
    static int popupType;
    static int popupValue;
    static int popupResult;
    static boolean popupOpen;
    static boolean musicOn;
    static boolean sfxOn;
    static int tutorialStep;
    static int tutorialTimer;
    static int tutorialDelay;
    static int hintIndex;
    static int[] scrollHistory;
    static int[] gearRatios;
    static int currentGear;
    static boolean shifting;
    static int shiftDelay;
    static boolean engineStalled;
    static boolean engineStarted;
    static int engineSound;
    static int engineVolume;
    static boolean skidding;
    static int skidX;
    static int skidY;
    static int skidTimer;
    static int skidCount;
    static boolean skidSound;
    static long pauseStart;
    static long pausedTotal;
    static byte optionDifficulty;
    static byte optionControls;
    static byte optionUnits;
    static byte optionCamera;
    static byte optionLaps;
    static byte[] carUpgrades;
    static byte[][] saveData;
    static boolean saveEnabled;
    static final byte[] fixedBytes;
    static int loadProgress;
    static int loadStep;
    static boolean loading;
    static boolean[] unlockedTracks;
    static int messageIndex;
    static int messageTimer;
    static boolean showMap;
    static boolean showSpeed;
    static int[] ghostData;
    static boolean ghostEnabled;
    static int[] streakPoints;
    static int[][] streakFrames;
    static Image splashImage;
    static Image cityMapImage;
    static boolean splashShown;
    static byte[] CharBuf;
    static int frameTotal;

    // per cached slot: width, height, x offset, y offset
    static byte[][] actorData;
    // per animation: first cached slot and number of frames
    static byte[] frameStarts;
    static byte[] frameCounts;

    // per cached slot: pixel indices
    static byte[][] chunkData;
    // per cached slot: indices into palList
    static byte[][] animData;
    // per sprite: indices into palList of its already copied palettes
    static byte[][] spritePaletteSlots;
    // next free entry in palList
    static byte nextPaletteSlot;
    static int[][] palList;
    // per cached slot: true when built from ARGB image data
    static boolean[] usesAlpha;
    static int bestScore2;

    // first cached slot used for animations
    static int slotOffset;

    static int numberStart;
    static int numberEnd;
    static byte[][][] decodeTables;
    static short[][] decodeCoeffs;
    static byte[][] byteRows;
    static int minHitSpeed;
    static byte[] segmentCounts;
    static short[] segmentOffsets;
    static byte[] segmentFlags;
    static int objectCount;
    static Actor player;
    static int[] rowSegments;
    static boolean fullRedraw;
    static Image loadingBackground;
    static int[] menuCursor;
    static int previousCursor;
    static boolean menuReady;
    static boolean confirmSoundPending;
    static boolean[] menuDirty;
    static int[] menuHistory;
    static int menuDepth;
    static int currentMenu;
    static int cityCount;
    static boolean skipLoadingArt;
    static int cursorX;
    static int cursorY;
    static boolean tutorialEnabled;
    static int bonusProgress;
    static Image bottomImage;
    static boolean firstMissionLoading;
    static int menuPhase;
    static int transitionValue;
    static boolean nonDefaultLanguage;
    static byte[][] loadingLabels;
    static int[][] groupObjectives;
    static int[] objectiveCars;
    static Image menuBackground;
    static Image menuPanelImage;
    static Image menuFooterImage;
    static byte[] dataBuffer;
    static boolean quickPlay;
    static boolean flagQ3;
    static int quickPlayKind;
    static int quickPlayCar;
    static boolean saveUnread;
    static int[] rowWidths;
    static int actionFrame;
    static int actionIndex;
    static int currentNode;
    static int[] cacheTable;
    static boolean gameStarted;
    static boolean careerActive;
    static int stage;
    static int careerPercent;
    static boolean metricUnits;
    static int lives;
    static boolean hasTarget;
    static int currentStage;
    static int currentLevel;
    static int savedStartDirection;
    static int savedStartSegment;
    static int savedStartTrack;
    static int nitroCount;
    static int cashBalance;
    static int bestScore3;
    static int recordedTotal;
    static int cashEarnedTotal;
    static long playTimeUnits;
    static int playSeconds;
    static boolean fourthCarUnlocked;
    static boolean fifthCarUnlocked;
    static byte keyCodeA;
    static byte keyCodeB;
    static byte keyCodeC;
    static byte keyCodeD;
    static byte keyCodeE;
    static boolean storageBusy;

    static byte[] targetGroupCounts;
    static int activeEntityIndex;
    static Sprite activeItem;
    static int activeLaneCount;
    static int[] objectiveTargetSegments;
    static int[][] checkpointTracks;
    static int[][] checkpointSegments;
    static int[] objectiveTargetTracks;
    static int objectiveCount;
    static int[] objectiveCounters;
    static int[] objectiveTimeLimits;
    static int[] objectiveRivalCounts;
    static int[][] objectiveRivals;
    static int[] actorFrameCounts;
    static int[] objectiveNitro;
    static int[] objectiveBonusSeconds;
    static int[] objectiveWeapons;
    static int[] objectiveKinds;
    static int[] objectiveAmmo;
    static int[] objectiveCounterLimits;
    static int[] objectiveUpgradeCounts;
    static int[][] actorPaths;
    static byte[] objectiveStartDirections;
    static int[] actorRepeats;
    static int[][] objectiveUpgrades;
    static int[] objectiveHealth;
    static short[][] actorSprites;
    static int[] objectiveTargetStreets;
    static int[] actorStepCounts;
    static int[] objectiveRewards;
    static byte[][] targetGroupTracks;
    static byte[][] targetGroupSegments;
    static int[][] targetGroupLaterals;
    static byte[][] targetGroupHealth;
    static byte[][] targetGroupStates;
    static byte[][] targetGroupTimers;
    static boolean[][] targetGroupMoves;
    static int[][] targetGroupFirstCooldowns;
    static int[][] targetGroupCooldowns;
    static byte[][] targetGroupSizes;
    static int[] objectiveFelonies;
    static int[] objectiveNames;
    static boolean[] objectiveTargetShown;
    static int[] actorWidths;
    static int[] objectiveMessages;
    static int[] objectiveHudLabels;
    static int[] animFrameCount;
    static int[][] animFrames;
    static int nearLinePos;
    static int panelWidth;
    static int panelHeight;
    static int skyBaseX;
    static short[][] attachedSprites;
    static short[] backSpriteCounts;
    static Actor[][] backSprites;
    static int[] polyColors;
    static short[] shapeOffsets;
    static short[] shapeSides;
    static byte laneCount;
    static Actor policeCar;
    static Sprite bottomLayer;
    static Image sceneryImage;
    static int[] nodeSizes;
    static int halfRoadWidth;
    static int[] closedList;
    static int cameraPosition;
    static int cameraHeight2;
    static byte[] rowCurves;
    static int[] colGaps;
    static int[] groupSpriteSlots;
    static int[] colOffsets;
    static int[] groupStartSegments;
    static int[] colWeights;
    static int colorBandCount;
    static boolean[][] columnFlags;
    static int[] trackStreetIds;
    static byte[][] columnKinds;
    static int[] upgradeCosts;
    static int[] cursorPos;
    static short[][] curveData;
    static int[] decodeBuffer;
    static short[][] detailTable;
    static int spriteLoadQueueCount;
    static int[] dropCounts;
    static int[] dropKinds;
    static int[] rivalTimers;
    static short[][] edgeBuffer;
    static int[] rivalAlphas;
    static int[] effectColors;
    static int rivalCount;
    static int[] rivalKinds;
    static int[] rivalFlags;
    static int[] rivalLayers;
    static int[] effectFrames;
    static int[] effectLifetimes;
    static boolean[] rivalLooping;
    static int[][] rivalTurns;
    static int[][] rivalTurnsReversed;
    static int[] rivalSpeeds;
    static int[] effectSpeeds;
    static int[] rivalStartSegments;
    static int[] rivalStartDirections;
    static int[] effectX3;
    static int[] rivalStartTracks;
    static Actor[] trafficCars;
    static Actor[] rivalCars;
    static int[][] enemyLayout;
    static int entityCount;
    static byte[] trackBandSetsReversed;
    static byte[] trackStartNodes;
    static Actor[][] entityGrid;
    static byte[] trackEndNodes;
    static byte[] trackBandSets;
    static int[] briefingExtraCounts;
    static int[][] briefingExtraSprites;
    static int[][] briefingSpeakerSides;
    static int firstSlotHeight;
    static boolean[] spriteLoadQueued;
    static Image[] frameImages;
    static int[][] briefingAnims;
    static short[] frontSpriteCounts;
    static int objectiveKind;
    static int extraOffset;
    static int groundColorA;
    static int groundColorB;
    static int groupCount;
    static byte[][] groupFlags;
    static int[] groupIds;
    static int[][] groupItems;
    static int[] groupSizes;
    static int centerRow;
    static boolean hasRival;
    static int[] headerValues;
    static byte[] roadsideObjectTypes;
    static short[] roadsideObjectOffsets;
    static int freeSlot;
    static byte[] heightData;
    static Sprite helpSprite;
    static int colorDarkAlt;
    static int highlightShade;
    static int lightColorA;
    static int colorBlend;
    static int darkColorB;
    static Image skyImage;
    static Image sceneryRightCap;
    static Image sceneryLeftCap;
    static int itemColor2;
    static int colorEdge;
    static int laneMask;
    static int laneStartX;
    static int laneWidth;
    static int[] levelEnemy;
    static Image[][] levelImages;
    static int[] levelProgress;
    static Image loadingImage;
    static Image loadingImageAlt;
    static short[] mapData;
    static int[] rowScreenX;
    static int[] rowScreenY;
    static int[] rowWorldX;
    static int[] rowWorldDepth;
    static int[] rowWorldZ;
    static int[] rowStepX;
    static int[] rowStepDepth;
    static int[] rowStepZ;
    static int[] rowScales;
    static int[] rowClipBottom;
    static int[] rowClipLeft;
    static int[] rowClipWidth;
    static byte[] musicData;
    static boolean autosavePending;
    static int[][] neighbourTable;
    static int nextState;
    static int nodeCount;
    static int[] nodeHeights;
    static int[] nodeScores;
    static int[] groupBriefings;
    static Image overlayImage;
    static int colorBottomAlt;
    static int colorLight;
    static int pathCount;
    static short[][] pathPoints;
    static byte[] shapePartCounts;
    static short[][] shapeData;
    static int[] pathTypes;
    static int junctionAhead;
    static int rowLength;
    static int roadLengthB;
    static int[] groupObjectiveCounts;
    static int[] groupStartDirections;
    static int[] groupStartTracks;
    static int[] rowWeights;
    // the roadside objects' kinds by type (0: can be shot; 81 to 83: the service whose screen it opens)
    static int[] sceneryTypes;
    static int[] sceneryX;
    static int[] bottomOffsets;
    static int selectedIndex;
    static int shadowColor;
    static int[] shotAngleA;
    static int[] shotAngleB;
    static int[] shotDamageA;
    static int[] shotDamageB;
    static int[] shotFlagsA;
    static int[] shotFlagsB;
    static int[] shotFlagsC;
    static int[] shotOffsetA;
    static int[] shotOffsetB;
    static int[] shotOffsetC;
    static int[] shotPower;
    static int[] shotRange;
    static int[] shotSpeed;
    static int[] shotSpread;
    static int roadFogColor;
    static int shapeFogColor;
    static int bottomColor;
    static int groundColor;
    static int skyColor;
    static int soundCount;
    static byte[] upgradeSlots;
    static int briefingCount;
    static int[] spawnCountsA;
    static int[][] briefingLeftPortraits;
    static int[] briefingPageCounts;
    static int[] briefingImages;
    static int[] spawnLengthsA;
    static int[] spawnRates;
    static int[] spawnTimesA;
    static int[][] briefingRightPortraits;
    static int[][] briefingTexts;
    static int specialIndex;
    static int objectiveIndex;
    static int colorDark;
    static int[][] tileFlags;
    static int fogNear;
    static int fogEnd;
    static byte upgradeItemCount;
    static int iconX;
    static int iconY;
    static int uiRelPw;
    static int altColor;
    static int defaultColor;
    static int uiRelSpX;
    static int uiRelSpY;
    static int uiRelStr;
    static int iconWidth;
    static int colorBack;
    static int colorFront;
    static int zoneCount;
    static byte[][] faceTextures;
    static byte[] edgeTexA;
    static byte[] edgeTexB;
    static byte[] hitboxKinds;
    static int[] effectPartCounts;
    static int[] effectEndCounts;
    static Actor[] backupPoliceCars;
    static int[] fadeBuffer;
    static int[] rowScreenWidths;
    static int stageSpriteIndex;
    private static final int CANVAS_HEIGHT = 320;
    private static final int CANVAS_WIDTH = 240;
    static int abValue;
    static int accumulatedHeight;
    static int targetsLeft;
    static byte[][] targetMemberHealth;
    static int earnedReward;
    static int earnedShotBonus;
    static int earnedDistance;
    static int earnedTimeBonus;
    static int earnedOther;
    static int animTimerF;
    static int policeFine;
    static int animX;
    static int animY;
    static int attackCount;
    static int attemptCount;
    static int[]   bandLeft;
    static int[]   bandRight;
    static Sprite bannerCallback;
    static int bannerColor;
    static int bannerHeight;
    static int bannerIcon;
    static int[] bannerPixels;
    static int bannerPriority;
    static int bannerStartTime;
    static int     baseOffset;
    static int     baseY;
    static boolean busted;
    static boolean boardWon;
    static int trackCurveSum;
    static int bonusDistance;
    static int bonusLevel;
    static int bonusTier;
    static int bonusTime;
    static int wrappedViewAngle;
    static int steerAngle;
    static int cameraBias;
    static int cameraDistance;
    static int cameraHeading;
    static int cameraHeight;
    static int cameraLateral;
    static int targetKind;
    static int cameraRoll;
    static int cameraSegment;
    static int cameraSegmentOffset;
    static int cameraSide;
    static boolean canAttack;
    static byte[] mapPointCounts;
    static short[][] mapPointsY;
    static short[][] mapPointsX;
    static int chaseX;
    static int chaseY;
    static boolean chasing;
    static int[][] edgeColorsLeft;
    static int[][] edgeColorsRight;
    static int[][] fillColorsLeft;
    static int[][] fillColorsRight;
    static byte[] columnLefts;
    static byte[] columnRights;
    static short[] columnXOffsets;
    static short[] columnYOffsets;
    static boolean comboActive;
    static int comboCount;
    static int comboLimit;
    static int comboTimer;
    static int[] targetGroupSpawnTimers;
    static int cameraLift;
    static int cosHeading;
    static int destinationTrack;
    static int destinationSegment;
    static boolean crashed;
    static int currentTrack;
    static int holdOutTime;
    static int cvValue;
    static int cwValue;
    static int defenseCount;
    static boolean dirty;
    static int displayAngle;
    static int nextTurnArrow;
    static boolean sideView;
    static int eaCount;
    static int[] effectAge;
    static int[] effectDuration;
    static boolean[] effectBounces;
    static int[] effectSegment;
    static int[] effectGravity;
    static int effectIndex;
    static int[] effectLife;
    static boolean[] effectLoop;
    static int[] effectSpriteSlot;
    static int[] effectScale;
    static int[] effectTrack;
    static int[] effectStamp;
    static byte[][] targetMemberStates;
    static int[] effectSteps;
    static int[][] targetMemberTimers;
    static byte[][] targetMemberPalettes;
    static int[] effectRiseSpeed;
    static int[] effectHeight;
    static int[] effectLateralSpeed;
    static int[] effectForwardSpeed;
    static int[][] targetMemberLaterals;
    static int[][] targetMemberScreenX;
    static int[] effectLateral;
    static int[][] targetMemberDepths;
    static int[][] targetMemberScreenY;
    static int[] effectProgress;
    static int[][] targetMemberScales;
    static boolean targetGroupsActive;
    static int eiValue;
    static int ejValue;
    static long elapsedMillis;
    static int routePathSize;
    static int     triangleRecordCount;
    static long fireTimer;
    static boolean fixedCamera;
    static boolean flagAi3;
    static boolean flagAp3;
    static boolean flagAs3;
    static boolean flagG2;
    static boolean flagX2;
    static int frameCounter;
    static boolean goalReached;
    static int[][] gridPairs;
    static boolean hasWeapon;
    static int hazardSlot;
    static int heightOffset;
    static int hintStep;
    static int felonyLevel;
    static int horizonY;
    static int focalLength;
    static int hpBase;
    static int routeSize;
    static boolean hudVisible;
    static int[] imagePixels;
    static boolean inputLocked;
    static boolean isHighlighted;
    static int lastAngleCode;
    static int lastColumn;
    static int lateralShift;
    static int passedCurveSum;
    static Image levelImage;
    static int levelIndex;
    // per weapon level (initWeaponStats): _, _, damage, range in segments, ammunition a purchase adds, the most
    // it holds, its price; level 2 is the roadside shooters'
    static int[][] levelStats;
    static int lightsStage;
    static int     lineColor;
    static int lineX;
    static int lineY;
    static boolean cutInActive;
    static int mapHeight;
    static int mapWidth;
    static int weaponAmmo;
    static int maxY;
    static int miniMapFrame;
    static int moveCount;
    static int orbitX;
    static int orbitY;
    static int pathCursor;
    static int pathDistA;
    static int pathDistB;
    static int pathIndex;
    static int pathOffset;
    static int screenClock;
    static int pendingSteps;
    static int phaseIndex;
    static int pickupCount;
    static int projX;
    static int projY;
    static int projZ;
    static boolean raceOver;
    static boolean skipObjective;
    static boolean skipMission;
    // the cheat station's two pages
    static boolean missionSelectOpen;
    static boolean carUpgradeOpen;
    // the upgrade item shown after a mission (an index into its objectiveUpgrades), and whether the mission before the
    // one shown is also passed over
    static int upgradeItemIndex;
    static boolean skipExtraCell;
    // the cut-ins (playTransition): their step, their clock and the player's place kept meanwhile
    static int cutInStep;
    static int cutInClock;
    static int savedSegment;
    static int savedTrack;
    static int savedDirection;
    static int savedLateral;
    static int savedTurn;
    static boolean reversedLeg;
    static int sceneryBaseY;
    static int sceneryScroll;
    static int sceneryTop;
    static byte[] segmentDirections;
    static int shakeAmount;
    static boolean shaking;
    static boolean showIntro;
    static Image sideImage;
    static int sinHeading;
    static int skyBaseY;
    static int skyScroll;
    static int skyTop;
    static int smoothAngle;
    static int     spanSum;
    static int speedLimit;
    static int speedLineOffset;
    static long objectiveDistance;
    static long stampL8;
    static int startAngle;
    static int startBoost;
    static int startPosition;
    static int steerInput;
    static int targetAngle;
    static int targetHeading;
    static Image targetImage;
    static int lockedTargetMember;
    static int lockedTargetGroup;
    static int felonyTier;
    static boolean turnCuePending;
    static int turnRate;
    static int viewAngle;
    static int viewX;
    static int viewY;
    static int alertTime;
    static int animTimer;
    static boolean guideVisible;
    static int lastScrollX;
    static int lastScrollY;
    static boolean mapRevealed;
    static int mapScrollX;
    static int mapScrollY;
    static boolean miniMapDirty;
    static int worldTicks;
    static int carOffsetX;
    static int clipDeltaX1;
    static int clipDeltaX2;
    static int clipDeltaY1;
    static int clipDeltaY2;
    static int clipDeltaZ1;
    static int clipDeltaZ2;
    static int clipDistance;
    static int color;
    static boolean crashSettled;
    static int dirtyFlags;
    static int lockBarTime;
    static int fog;
    static int groundBottom;
    static int historyIndex;
    static int vertexXIndex;
    static int vertexYIndex;
    static int vertexZIndex;
    static boolean isAiming;
    static int markerDelay;
    static boolean mirrorView;
    static boolean obstaclesActive;
    static boolean overlayShown;
    static int sceneryRestScroll;
    static int screenX0;
    static int screenX1;
    static int screenX2;
    static int screenY0;
    static int screenY1;
    static int screenY2;
    static boolean scrollRising;
    static int smoothedScroll;
    static int speedLineShift;
    static int triCount;
    static boolean frozen;
    static int damageBlinkTimer;
    static int shakeDuration;
    static int shakeRemaining;
    static int shakeSign;
    static int shakeStrength;
    static int shakeX;
    static int shakeY;
    static boolean actionDone;
    static int angle;
    static int bonusRollTimer;
    static int bonusStep;
    static int popupCash;
    static int bonusX;
    static int bonusY;
    static int cashTextX;
    static int cashTextY;
    static int cashValue;
    static int cooldown;
    static int cursorIndex;
    static int damagePercent;
    static int distanceCue;
    static boolean endShown;
    static int heldFrames;
    static boolean highBannerActive;
    static boolean hudEnabled;
    static boolean hudHidden;
    static long lastTickMillis;
    static boolean lowBannerActive;
    static int itemAnimFrame;
    static long pausedAtMillis;
    static int prevAngle;
    static int previousGameState;
    static int rank;
    static int rowFrame;
    static boolean showResults;
    // the results: the seconds they have shown (the prompt from 3 on), the rank, the cash earned and the total
    static int bannerColor2;
    static boolean barVisible;
    static boolean blinkOn;
    static long grandTotal;
    static int resultsSeconds;
    static int garageBill;
    static int paintShopBill;
    static int rankTier;
    static long resultAmount;
    static boolean timerVisible;
    static int eventFlags;
    // the frame's time in 30ths of a second (4096 = one)
    static int fixedStep;
    // the target under the cursor, the road segment of a roadside target, the targets' order of search
    static Actor lockedTarget;
    static int hitIndex;
    static final int[] TARGET_SEARCH_ORDER = {0, 1, 2, 3, 4};
    // the camera heights of the cut-ins (playTransition): the intro's, an objective completed's, a failed one's
    static final int[][] CUT_IN_HEIGHTS = {{1800, 900, 290}, {290, 1200, 2400}, {290}};
    static boolean effectMirrorArmed;
    static int dqValue;
    // the map screen draws itself whole
    static boolean drawOverlay;
    // the stage's data as unloadStage names it
    static int[] actorColors;
    static int[] actorDelays;
    static int[] actorHealth;
    static int[] actorPowers;
    static int[] actorRanges;
    static int[] actorScores;
    static int[] actorSizes;
    static int[] actorSounds;
    static int[] actorTypeIds;
    static Image backgroundImage;
    static int[] bonusStates;
    static int[] bonusTimes;
    static int[] bonusTypes;
    static int[] bonusValues;
    static int[][] cellCosts;
    static int[][] cellDistances;
    static int[][] cellLinks;
    static int[][] cellParents;
    static int[] cellX;
    static int[] cellY;
    static int[] checkpointState;
    static int[] checkpointType;
    static int[] checkpointX;
    static int[] checkpointY;
    static byte[][] collisionMaps;
    static int[] doorKeys;
    static int[] doorSegments;
    static int[] doorStates;
    static int[] doorTimers;
    static int[] doorTypes;
    static Actor[] effects;
    static int[] enemyDelays;
    static int[] enemyEnds;
    static int[][] enemyPaths;
    static int[][] enemyRoutes;
    static int[] enemySpeeds;
    static int[] enemyStarts;
    static int[] enemyStates;
    static int[] enemyTypes;
    static Sprite fontSprite;
    static int[] gateSegments;
    static int[] gateStates;
    static int[] gateTimers;
    static int[] gateTypes;
    static int[] goalSegments;
    static int[] goalTimes;
    static int[] goalTypes;
    static int[] hazardSegments;
    static byte[] hazardStates;
    static byte[] hazardTimers;
    static int[] hazardTypes;
    static byte[][] heightMaps;
    static int[][] itemPositions;
    static int[] itemStates;
    static int[] itemTimers;
    static int[] itemTypes;
    static int[] itemValues;
    static byte[][] layerData;
    static Image[][] layerImages;
    static int[][] layerOffsets;
    static int[] layoutFlags;
    static Sprite mainSprite;
    static short[] markerX;
    static short[] markerY;
    static byte[] nodeFlags;
    static short[][] nodeLinkSegments;
    static short[][] nodePathsX;
    static short[][] nodePathsY;
    static byte[][] objectMaps;
    static int[][] objectPositions;
    static int[] pathCosts;
    static short[] pathData;
    static byte[] pathFlags;
    static short[] pathIndices;
    static byte[][] pathMasks;
    static int[] pathNodes;
    static int[] pathParents;
    static short[][] pathTable;
    static boolean[] platformActive;
    static int[] platformSegments;
    static int[] platformSpeeds;
    static int[] platformStates;
    static int[] platformTimers;
    static int[] platformTypes;
    static int[][] rankLevels;
    static byte[][] rankNames;
    static int[][] rankScores;
    static int[][] rankTimes;
    static byte[][] recordNames;
    static int[][] recordScores;
    static int[][] recordTimes;
    static boolean recordsLoaded;
    static short[] reserveSizes;
    static Actor[][] reserves;
    static int[] routeBonus;
    static int[] routeCost;
    static int[] routeEnd;
    static int[] routeFlags;
    static int[] routeLength;
    static int[] routePenalty;
    static int[] routeStart;
    static int[][] routeTable;
    static int[] routeTime;
    static int[] scoreTable;
    static byte[] segmentEnds;
    static byte[] segmentStarts;
    static byte[] segmentTypes;
    static int[] spawnOffsets;
    static int[] spawnSegments;
    static int[] spawnTimes;
    static int[] spawnTypes;
    static int[][] switchLinks;
    static int[] switchTargets;
    static int[] switchTypes;
    static int[] tempBuffer;
    static Image[][] tileImages;
    static int[][] trapPositions;
    static int[] trapSegments;
    static int[] trapTimes;
    static int[] trapTypes;
    static Sprite uiSprite;
    static short[] waveSizes;
    static Actor[][] waves;
    static {
        int[] extraFrames = {35, 36, 37, 38};
        SEQUENCE_2 = new int[]{2, 11, 6, 7, 8, 9, 10};
        SEQUENCE_22 = new int[]{22, 23, 24};
        SEQUENCE_25 = new int[]{25, 26, 27, 28, 29};
        SEQUENCE_43 = new int[]{43, 42, 44, 46};
        INDEX_TABLE = new int[]{0, 13, 5, 2, 582, 6, 18};
        ORDER_TABLE = new int[]{3, 7, 4};
        IDS_LOW = new int[]{85, 86, 87, 88, 89, 90, 91, 92, 93, 97, 98, 99};
        IDS_HIGH = new int[]{583, 584, 585, 586, 587, 588, 589, 590, 591, 595, 596, 597};
        LAYOUTS = new int[][]{{16, 10, 124, 1, 20, 4, 5, 6, 7}, {44}, {42}, {0}, {19, 126, 124}, {21, 126, 10},
                {22, 126, 10}, {17, 10, 124, -1, 3}, {18, 10, 124, 9, 14}, {35, 126, 124, 2, 13, 11, 12, 8},
                {36, 126, 124, 15, 15, 15, 15, 15, 15, 15}, {49, 126, 124}, {45}, {47}, {46},
                {32, 126, 124, 16, 16, 16, 16}, {33, 126, 124, 17, 17, 17, 17, 17}, {34},
                {16, 10, 124, 1, 20, 19, 4, 5, 6, 7}, {5}, {20, 126, 124, 10, 12, 11, 13, 21}, {48}};
        MENU_TEXTS = new int[][]{{200, 201, 202, 203, 204, 205}, null, null, null, {216, 217, 218, 219, 220, 221}, {203, 222},
                {204, 223}, {214}, {215}, {212, 210, 209, 208, 213}, {230, 231, 232, 233, 234, 235, 236}, {209, 227}, {208, 224},
                {210, 225}, null, {574, 575, 576, 577}, {240, 241, 242, 243, 244}, null, {200, 201, 206, 202, 203, 204, 205}, null,
                {207, 208, 209, 210, 211}, {211, 226}};
        loadingLabels = new byte[][]{"LOADING".getBytes()};
        LAYOUT_SETTINGS = new int[][]{{1, 2, 3, 131, 54, 132, -80, 41}, {0, 0, 1, 131, 54, 132, -80, 41},
                {2, 4, 5, 131, 54, 132, -80, 41}, {3, 6, 7, 131, 54, 132, -80, 41}};
        int[][] emptyRows = {{0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}};
        SPACING = new int[]{12, 10, 12, 9, 12};
        graphics = null;
        isPaused = false;
        isActive = false;
        animFrame = 0;
        frameDelta = 0;
        lastFrameTime = 0L;
        frameClock = 0L;
        animTick = 0L;
        elapsedTicks = 0L;
        scrollPos = 0;
        textShown = false;
        dialogOpen = false;
        soundEnabled = true;
        lapCount = 0;
        lapTime = 0;
        bestTime = 0;
        cityGroupsReached = new byte[]{1, 0, 0, 0};
        animCycle = new int[]{-1, 15, 16, 15, -1, 17, 18, 17};
        animCycleLength = 8;
        spriteCount = 0;
        bonusCount = 0;
        bannerY = -40;
        bannerX = 240;
        bannerSpeed = 0;
        bannerTimer = 0;
        bannerFrame = 0;
        bannerState = 0;
        highlightIndex = -1;
        highlightTimer = 0;
        replayMode = false;
        replaySaved = false;
        replayPlaying = false;
        triangleRecords = new int[13860];
        columnBuffer = new int[150];
        polygon = new int[11];
        buffer = new int[11];
        viewVertices = new int[11];
        drawVertices = new int[11];
        rotatedVertices = new int[11];
        lastVertices = new int[11];
        prevWorldVertices = new int[11];
        crossBuf = new long[11];
        carCount = 0;
        cameraX = 0;
        cameraY = 0;
        targetCar = -1;
        followCar = -1;
        cameraAngle = 0;
        raceStartTime = 0L;
        playerX = 0;
        playerY = 0;
        playerZ = 0;
        playerSpeed = 0;
        playerAngle = 0;
        playerGear = 0;
        playerRpm = 0;
        playerDamage = 0;
        playerCrashed = false;
        crashTime = -1L;
        checkpoint = -1;
        nextCheckpoint = -1;
        bestLapTime = Long.MAX_VALUE;
        firstLap = true;
        bestRaceTime = Long.MAX_VALUE;
        route = new int[40];
        routePath = new int[40];
        boostActive = false;
        boostReady = false;
        boostUsed = false;
        boostTimer = 0;
        nitroActive = false;
        nitroReady = false;
        mapFogCleared = new byte[144];
        minimapVisible = false;
        maxSpeed = 12288;
        autoGear = true;
        positions = new int[5][2];
        positionCount = 0;
        braking = false;
        accelerating = false;
        turningLeft = false;
        turningRight = false;
        steerSensitivity = 50;
        showHud = true;
        upgradeLevels = new int[9];
        objectSegments = new int[1];
        objectSides = new boolean[1];
        objectHeadings = new int[1];
        objectOffsets = new int[1];
        objectHit = new boolean[1];
        objectTypes = new int[1];
        rewardShown = false;
        selectedCar = -1;
        carColor = 0;
        raceTrackIndex = 0;
        cupIndex = 0;
        raceIndex = 0;
        difficulty = 0;
        totalTime = 0L;
        totalScore = 0;
        textLanguage = 0;
        musicDelay = 4001;
        menuScroll = 0;
        menuTop = 0;
        menuCount = 0;
        menuAnim = 0;
        menuAnimTimer = 0;
        popupIndex = 0;
        popupTimer = 0;
        popupAnim = 0;
        popupType = 0;
        popupValue = 0;
        popupResult = 0;
        popupOpen = false;
        musicOn = true;
        sfxOn = true;
        tutorialStep = 0;
        tutorialTimer = 0;
        tutorialDelay = 4000;
        hintIndex = 0;
        scrollHistory = new int[]{0, 1, 2, 3};
        gearRatios = new int[]{-1, 8192, 8192, 4096, 0};
        currentGear = 1;
        shifting = false;
        shiftDelay = 3000;
        engineStalled = false;
        engineStarted = false;
        engineSound = 0;
        engineVolume = 0;
        skidding = false;
        skidX = 0;
        skidY = 0;
        skidTimer = 0;
        skidCount = 0;
        skidSound = false;
        pauseStart = 0L;
        pausedTotal = 0L;
        optionDifficulty = 2;
        optionControls = 0;
        optionUnits = 0;
        optionCamera = 1;
        optionLaps = 3;
        carUpgrades = new byte[5];
        saveData = new byte[1][];
        saveEnabled = true;
        fixedBytes = new byte[30];
        loadProgress = 0;
        loadStep = 0;
        loading = false;
        unlockedTracks = null;
        messageIndex = 0;
        messageTimer = 0;
        String[] compass = {"N", "E", "S", "W"};
        showMap = true;
        showSpeed = true;
        ghostData = null;
        ghostEnabled = false;
        streakPoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20,
                5, 14, -20, 15};
        streakFrames = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        splashImage = null;
        cityMapImage = null;
        splashShown = false;
        int[] widths = {7, 6, 6, 12, 9};
        int[] heights = {9, 10, 9, 9, 9, 4, 4, 4};
    }

    // Clips the region to the 240x320 screen before drawing it.
    public static void drawRegionClipped(Graphics g, Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
        xDest += g.getTranslateX();
        yDest += g.getTranslateY();
        if (xDest >= CANVAS_WIDTH || yDest >= CANVAS_HEIGHT) {
            return;
        }
        if (xDest < 0) {
            xSrc -= xDest;
            width += xDest;
            xDest = 0;
        }
        if (yDest < 0) {
            ySrc -= yDest;
            height += yDest;
            yDest = 0;
        }
        if (yDest + height > CANVAS_HEIGHT) {
            height = CANVAS_HEIGHT - yDest;
        }
        if (xDest + width > CANVAS_WIDTH) {
            width = CANVAS_WIDTH - xDest;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        xDest -= g.getTranslateX();
        yDest -= g.getTranslateY();
        try {
            g.drawRegion(src, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
        } catch (Exception e) {
        }
    }

    // Clips the pixel block to the clip and to the 240x320 screen before drawing it: the host's drawRGB honours
    // neither.
    public static void drawRgbClipped(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (x < g.getClipX()) {
            offset += g.getClipX() - x;
            width -= g.getClipX() - x;
            x = g.getClipX();
        }
        if (y < g.getClipY()) {
            offset += (g.getClipY() - y) * scanlength;
            height -= g.getClipY() - y;
            y = g.getClipY();
        }
        width = Math.min(width, g.getClipX() + g.getClipWidth() - x);
        height = Math.min(height, g.getClipY() + g.getClipHeight() - y);
        x += g.getTranslateX();
        y += g.getTranslateY();
        if (x >= CANVAS_WIDTH || y >= CANVAS_HEIGHT) {
            return;
        }
        if (x < 0) {
            offset += -x;
            width += x;
            x = 0;
        }
        if (x + width > CANVAS_WIDTH) {
            width = CANVAS_WIDTH - x;
        }
        if (y < 0) {
            offset += -y * scanlength;
            height += y;
            y = 0;
        }
        if (y + height > CANVAS_HEIGHT) {
            height = CANVAS_HEIGHT - y;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        x -= g.getTranslateX();
        y -= g.getTranslateY();
        try {
            g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
        } catch (Exception e) {
        }
    }

    private static void vibrate(int duration) {
        if (!vibrationEnabled) {
            return;
        }
        try {
            Display.getDisplay(GloftDRIV.midlet).vibrate(duration);
        } catch (Exception e) {
        }
    }

    GameCanvas() {
        this.setFullScreenMode(true);
        keyStates = new byte[20];
        oldKeyStates = new byte[20];
        GameCanvas.setScreen(1);
        screenOld = -1;
        screenMenuReturn = -1;
        screenGameOverReturn = -1;
        phase = 0;
        needsRedraw = true;
        try {
            InputStream stream = "".getClass().getResourceAsStream("/sfx_menu_confirm.mid");
            confirmSound = Manager.createPlayer(stream, "audio/midi");
            System.gc();
        } catch (Exception e) {
            System.out.println(String.valueOf(new StringBuffer("Error in Creating Player\n\n").append(e)));
        }
    }

    public final void hideNotify() {
        isPaused = true;
        GameCanvas.pauseGame();
    }

    public final void showNotify() {
        this.resumeGame();
    }

    private static void pauseGame() {
        isPaused = true;
        GameCanvas.clearKeys();
        try {
            SoundManager.stopAll();
            SoundManager.select(0);
        } catch (Exception e) {
        }
    }

    private void resumeGame() {
        needsRedraw = true;
        dirtyFlag = true;
        resumePending = true;
        GameCanvas.clearKeys();
        lastFrameTime = System.currentTimeMillis();
        frameStart = lastFrameTime;
        this.repaint();
        if (screenMode == 5 || screenMode == 8) {
            try {
                SoundManager.stopAll();
                SoundManager.select(0);
                System.out.println("ttttttttttttttttttttttttttttttt");
            } catch (Exception e) {
            }
        }
        isPaused = false;
        if (screenMode == 85) {
            restartMusic();
        }
        if (screenMode == 50 && graphics != null) {
            try {
                graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                redrawScreen();
                Thread.sleep(5L);
            } catch (Exception e) {
            }
        }
    }

    static void quitGame() {
        screenMode = -1;
        inGame = false;
    }

    public final void run() {
        try {
            this.setFullScreenMode(true);
            isActive = true;
            while (screenMode >= 0) {
                if (!isPaused) {
                    frameStart = System.currentTimeMillis();
                    this.repaint();
                    this.serviceRepaints();
                    while (System.currentTimeMillis() - frameStart < 50L) {
                        Thread.yield();
                    }
                    if (Igp.current != null) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GloftDRIV.midlet.destroyApp(true);
    }

    public final void paint(Graphics g) {
        tick(g);
    }

    private static void tick(Graphics g) {
        if (!isActive) {
            return;
        }
        advanceKeys();
        if (isPaused) {
            return;
        }
        justResumed = resumePending;
        resumePending = false;
        now = System.currentTimeMillis();
        frameDelta = (int)(now - lastFrameTime);
        lastFrameTime = now;
        if (frameDelta > 204) {
            frameDelta = 204;
        }
        frameClock += frameDelta;
        animFrame++;
        animTick += frameDelta;
        frameStep = frameDelta;
        fixedStep = (frameStep << 12) * 30 / 1000;
        try {
            GameCanvas.graphics = g;
            updateFrame();
        }
        catch (Exception e) {
        }
        System.currentTimeMillis();
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        isSpecialMode = screenChanged;
        screenChanged = false;
    }

    static boolean isKeyHeld(int bit) {
        int action = 1 << bit;
        return (keyCount & action) != 0;
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        KeyMap.pressedKey = KeyMap.mapKeyCode(keyCode);
        byte action = GameCanvas.mapKeyToAction(keyCode);
        keyCount |= 1 << action;
        if (oldKeyStates[action] > 0) {
            return;
        }
        for (int key = 0; key < 20; ++key) {
            if (oldKeyStates[key] <= 0 || action == key) continue;
            oldKeyStates[key] = (byte)(oldKeyStates[key] * -1);
        }
        oldKeyStates[action] = 1;
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        byte action = GameCanvas.mapKeyToAction(keyCode);
        keyCount &= ~(1 << action);
        if (oldKeyStates[action] > 0) {
            oldKeyStates[action] = (byte)(oldKeyStates[action] * -1);
        }
    }

    private static byte mapKeyToAction(int keyCode) {
        if (keyCode == 1) {
            return 1;
        }
        if (keyCode == 2) {
            return 3;
        }
        if (keyCode == 5) {
            return 4;
        }
        if (keyCode == 6) {
            return 2;
        }
        if (keyCode == 35) {
            return 17;
        }
        if (keyCode == 42) {
            return 16;
        }
        if (keyCode == 48) {
            return 6;
        }
        if (keyCode == 49) {
            return 7;
        }
        if (keyCode == 50) {
            return 8;
        }
        if (keyCode == 51) {
            return 9;
        }
        if (keyCode == 52) {
            return 10;
        }
        if (keyCode == 53) {
            return 11;
        }
        if (keyCode == 54) {
            return 12;
        }
        if (keyCode == 55) {
            return 13;
        }
        if (keyCode == 56) {
            return 14;
        }
        if (keyCode == 57) {
            return 15;
        }
        try {
            int action = GloftDRIV.canvas.getGameAction(keyCode);
            if (action == 1) {
                return 1;
            }
            if (action == 2) {
                return 3;
            }
            if (action == 5) {
                return 4;
            }
            if (action == 6) {
                return 2;
            }
            if (action == 8) {
                return 5;
            }
        }
        catch (Exception e) {
        }
        if (keyCode == -6) {
            return 18;
        }
        if (keyCode == -7) {
            return 19;
        }
        return 0;
    }

    // Positive entries count frames a key has been held; negative ones mark a release
    // and are cleared on the next frame. Soft keys (18 and up) report a single press.
    private static void advanceKeys() {
        for (int key = 0; key < 20; ++key) {
            GameCanvas.keyStates[key] = GameCanvas.oldKeyStates[key];
            if (GameCanvas.oldKeyStates[key] == 0) continue;
            if (GameCanvas.oldKeyStates[key] < 0) {
                GameCanvas.oldKeyStates[key] = 0;
                continue;
            }
            if (GameCanvas.oldKeyStates[key] >= 126) continue;
            GameCanvas.oldKeyStates[key] = (byte)(GameCanvas.oldKeyStates[key] + 1);
            if (key < 18) continue;
            GameCanvas.oldKeyStates[key] = (byte)(GameCanvas.oldKeyStates[key] * -1);
        }
    }

    private static void clearKeys() {
        for (int key = 0; key < 20; ++key) {
            GameCanvas.keyStates[key] = 0;
            GameCanvas.oldKeyStates[key] = 0;
        }
        GameCanvas.keyCount = 0;
    }

    private static boolean hasKeyLatch() {
        for (int key = 1; key < 20; ++key) {
            if (GameCanvas.keyStates[key] >= 0) continue;
            return true;
        }
        return false;
    }

    static void setScreen(int screen) {
        screenOld = screenMode;
        screenMode = screen;
        phase = 0;
        needsRedraw = true;
        screenChanged = true;
    }

    private static void setScreenWithReturn(int screen, int returnMenu) {
        GameCanvas.setScreen(screen);
        screenMenuReturn = returnMenu;
    }

    private static void goToSavedScreen() {
        GameCanvas.setScreen(screenMenuReturn);
    }

    private static void goToPreviousScreen() {
        GameCanvas.setScreen(screenOld);
    }

    // One frame of the current screen. firstFrame is true on its first frame and after an interruption.
    private static void updateFrame() throws Exception {
        boolean firstFrame = needsRedraw;
        needsRedraw = false;
        if (firstFrame) {
            fullRedraw = true;
        }
        switch (screenMode) {
        case 0:
            quitGame();
            break;
        case 1:
            // the boot: one loading step a frame, then the main menu
            if (!initialized) {
                initGame();
                initMenu();
                // the save is read at step 3, not written
                saveUnread = true;
            }
            // the loading screen loads its picture from "/6", which steps 7 to 14 keep open
            if (firstFrame && (actionFrame <= 7 || actionFrame >= 15) || actionFrame == 15) {
                drawLoadingScreen(graphics);
            }
            if (runStage()) {
                actionFrame = 0;
                openMenu(igpEnabled ? 18 : 0);
                setScreen(16);
            } else if (actionFrame > 9) {
                drawProgressBar(174, 288, actionFrame, 18);
            }
            break;
        case 5:
            // more games: the promotion's menu runs on its own canvas and hands the screen back when it ends
            if (phase == 0) {
                KeyMap.running = 1;
                KeyMap.state = 0;
                new KeyMap();
            } else if (KeyMap.running == 0) {
                menuBack();
            }
            break;
        case 16:
        case 20:
        case 36:
        case 32:
        case 35:
            // the list menus; in quick play's cities (32) a locked city is drawn in the locked palette, not chosen
            if (updateMenuCursor(menuDepth, MENU_TEXTS[currentMenu].length, 1, 8, 2, 14, true)) {
                if (screenMode != 32 || cityUnlocked(menuCursor[menuDepth])) {
                    enterSubmenu(menuCursor[menuDepth]);
                }
            } else if (keyStates[19] < 0) {
                // back; from the pause menu (35) back to the drive
                if (screenMode == 35) {
                    setScreen(85);
                } else {
                    menuBack();
                }
            } else {
                drawMenuItems(MENU_TEXTS[currentMenu]);
                for (int row = 0; screenMode == 32 && row < 4; row++) {
                    if (row != menuCursor[menuDepth] && !cityUnlocked(row)) {
                        bannerSprites[0].palette = 2;
                        drawTextId(MENU_TEXTS[currentMenu][row], 0, 18, 145 + row * 19, 6);
                        bannerSprites[0].palette = 0;
                    }
                }
            }
            break;
        case 33:
            // quick play's cars, one at a time: its name, its picture and the bars of its record; a locked one is
            // drawn in the locked palettes and not chosen
            if (updateMenuCursor(menuDepth, 5, 1, 8, 2, 14, true)) {
                if (carUnlocked(menuCursor[menuDepth])) {
                    enterSubmenu(menuCursor[menuDepth]);
                }
            } else if (keyStates[19] < 0) {
                menuBack();
            } else if (fullRedraw || menuDirty[menuDepth]) {
                fullRedraw = false;
                menuDirty[menuDepth] = false;
                int car = menuCursor[menuDepth];
                player = new Actor(0);
                loadCar(car, player);
                loadCarPictures();
                setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                drawMenuBackground(false);
                drawSoftkeys(true, true);
                bannerSprites[0].palette = carUnlocked(car) ? 0 : 2;
                drawTextId(MENU_TEXTS[currentMenu][car], 0, 18, 110, 6);
                bannerSprites[0].palette = 0;
                sprites[50].palette = carUnlocked(car) ? 0 : 1;
                drawStats(car);
            }
            break;
        case 34: {
            // quick play's start: the type, the car and the city chosen, then START, which loads the mission
            int type = menuCursor[menuDepth - 3];
            int city = menuCursor[menuDepth - 2];
            int car = menuCursor[menuDepth - 1];
            if (updateMenuCursor(menuDepth, 4, 1, 8, 2, 14, true)) {
                if (menuCursor[menuDepth] == 3 && cityUnlocked(city) && carUnlocked(car)) {
                    releaseMenuResources();
                    quickPlay = true;
                    quickPlayKind = type;
                    stage = city;
                    quickPlayCar = car;
                    actionFrame = 0;
                    setScreen(50);
                }
            } else if (keyStates[19] < 0) {
                menuBack();
            } else if (fullRedraw || menuDirty[menuDepth]) {
                fullRedraw = false;
                menuDirty[menuDepth] = false;
                loadCarPictures();
                drawOptionsMenu(MENU_TEXTS[10][type], true, MENU_TEXTS[16][car], carUnlocked(car), MENU_TEXTS[15][city], cityUnlocked(city));
            }
            break;
        }
        case 17:
        case 18:
            if (updateConfirmMenu(menuDepth, MENU_TEXTS[currentMenu][0])) {
                enterSubmenu(menuCursor[menuDepth]);
            }
            break;
        case 19:
            if (toggleOption(menuCursor[menuDepth])) {
                saveGame(true);
                fullRedraw = true;
            }
            updateMenuCursor(menuDepth, 3, 1, 8, 2, 14, true);
            if (keyStates[19] < 0) {
                menuBack();
            } else {
                int[] labels = MENU_TEXTS[currentMenu];
                drawMenuItems(new int[]{labels[soundEnabled ? 0 : 1], labels[vibrationEnabled ? 2 : 3], labels[tutorialEnabled ? 4 : 5]});
            }
            break;
        case 21:
        case 22:
        case 45:
        case 47:
        case 48:
        case 49:
            // a text page: its title and its body over the menu background
            if (fullRedraw) {
                fullRedraw = false;
                setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                drawMenuBackground(false);
                drawTextId(MENU_TEXTS[currentMenu][0], 0, 18, 110, 6);
                drawTextBytesAlt(wrapText(MathUtil.getText(MENU_TEXTS[currentMenu][1]), 1, 212), 1, 13, 136, 20);
                drawSoftkey(126, true);
            }
            if (keyStates[19] < 0) {
                menuBack();
            }
            break;
        case 44:
            // the career: the mission the save left off at, with the autosave of the loading's step 4
            releaseMenuResources();
            quickPlay = false;
            hasTarget = true;
            careerActive = true;
            autosavePending = true;
            actionFrame = 0;
            setScreen(50);
            break;
        case 50:
            // the mission loading: its hint screen, then one loading step a frame under the progress bar
            if (firstFrame) {
                drawLoading(false);
            }
            if (loadStageImages()) {
                setScreen(nextState);
            } else {
                drawProgressBar(174, 288, actionFrame, 85);
            }
            break;
        case 66:
            // the briefing before a mission: its pages run on phase
            if (updateStageScreen(groupBriefings[currentStage], false)) {
                setScreen(61);
            }
            break;
        case 61:
            // the start of an objective: the car on its start, the targets and the traffic placed, the dashboard on
            selectStage(currentStage);
            hudEnabled = true;
            actionDone = true;
            setScreen(65);
            break;
        case 65:
            // the objective's banner drops to its 145 lines, then shows the mission's name and message until select
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            drawHintPanel(objectiveNames[objectiveIndex], objectiveMessages[objectiveIndex], true, false, tutorialEnabled);
            if (phase < 145) {
                phase = Math.min(phase + 8, 145);
            } else {
                drawSoftkey(124, false);
                if (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0) {
                    // the start's intro first, where resetRace asked for it
                    setScreen(showIntro ? 74 : 85);
                }
            }
            break;
        case 85:
            // the drive: the world moves, the clock runs, the camera follows the car, the frame is drawn
            player.setInput(raceOver ? 0 : keyCount);
            updateWorld(frameStep);
            // the way driven in this objective, in road units (1024 to 5 m)
            objectiveDistance += (long)Math.abs(player.speed) * frameStep * 1024 / (5000L << 12);
            // a time limit runs down (enterCell starts it), and the bonus and distance tiers follow
            boolean timeOver = false;
            if (elapsedMillis > 0) {
                elapsedMillis = Math.max(0, elapsedMillis - frameStep);
                timeOver = elapsedMillis == 0;
            }
            if (!raceOver) {
                updateObjective(timeOver);
                if (raceOver) {
                    // the objective's end plays its cut-in before its panel or its message
                    setScreen(goalReached ? 76 : 77);
                    break;
                }
            }
            // the camera comes down from the height the start (resetCamera) or a cut-in left it at
            cameraLift = Math.max(0, cameraLift - frameStep / 4);
            player.hitTimer = Math.max(0, player.hitTimer - frameStep);
            updateBonus();
            updateCamera();
            updateRevNeedle(player.speed);
            drawScene();
            drawGameFrame();
            // the message queued this frame or before (queueMessage) shows over the drive
            updateBanner(frameStep);
            // the objective's end shows 3 s (its panel or its banner), then its results, or failed, the same
            // objective again
            if (raceOver && (screenClock += frameStep) > 3000) {
                setScreen(goalReached ? 70 : 61);
                break;
            }
            // caught by the police (busted): the fine is paid on screen 80
            if (busted && !raceOver) {
                setScreen(80);
                break;
            }
            // a roadside service (a roadside object of a kind 81 to 83, its screen) opens as the car drives onto its row
            if (player.segment != player.lastSegment && !raceOver) {
                int row = player.reversed ? segmentCounts[player.track] - 1 - player.segment : player.segment;
                int tile = getTile(player.track, player.node, row);
                int kind = (tile & 0xF000) == 4096 ? sceneryTypes[roadsideObjectTypes[tile & 2047] & 255] : 0;
                if (kind / 10 == 8) {
                    setScreen(kind);
                    break;
                }
            }
            // the left soft key opens the city map (the HUD offers it but in kinds 9 and 10): 73 where no route is
            // drawn to the target; the right one pauses
            if (keyStates[18] < 0 && objectiveKind != 9 && objectiveKind != 10) {
                previousGameState = objectiveKind;
                setScreen((objectiveKind != 2 && objectiveKind != 1 || !canAttack) && objectiveKind != 7 && destinationTrack != 255 && destinationTrack >= 0 ? 72 : 73);
            } else if (keyStates[19] < 0) {
                openMenu(9);
                setScreen(35);
            } else if (keyStates[16] < 0) {
                // '*' opens the cheat station, as it closes it
                setScreen(84);
            }
            break;
        case 74:
        case 76:
        case 77: {
            // the cut-ins, then the drive: 74 the intro, the camera coming down onto the start under the mission's
            // and the city's names; 76 an objective completed, the camera rising over the car's place; 77 an
            // objective failed, the camera sliding across the road there
            int cut = Math.max(0, screenMode - 75);
            if (playTransition(frameStep, cut == 2 ? 2 : 4, player.track, player.segment, 0, 0, 0, player.direction, CUT_IN_HEIGHTS[cut], -halfRoadWidth, halfRoadWidth,
                    cut == 0 ? 3000 : 2500, objectiveNames[objectiveIndex], cut == 0 ? MENU_TEXTS[15][stage] : cut == 1 ? 95 : 93, false)) {
                showIntro = false;
                setScreen(85);
            }
            break;
        }
        case 72:
        case 73:
            // the city map over the frozen drive; the right soft key goes back to it
            if (firstFrame) {
                drawCityMap();
            }
            if (keyStates[19] < 0) {
                objectiveKind = previousGameState;
                setScreen(85);
            }
            break;
        case 70:
            // the results of a won objective, over the stopped drive: OBJECTIVE COMPLETE and the mission's
            // objectives, the one done blinking (a checkpoint race: the time it took); after the mission's last one
            // its rank and cash earned, then the cash lines and the new cash. The rank follows the crashes (none:
            // the best), what was earned goes to the cash. Select, once the prompt shows (3 s), turns the page,
            // then starts the next objective or loads the next mission (the next city's first after the last one);
            // quick play goes back to the menus. The career is saved as it moves on, with its progress
            // (updateBestScore).
            if (firstFrame) {
                screenClock = 0;
                rankTier = Math.min(Actor.collisionCount, 3);
                // the cash lines: the reward, the $20s of checkThreat, $1 a metre driven, the time bonus ($10 a
                // second left of a time limit), the other earnings, less the garage's bill, the police fines and the
                // paint shop's bill
                earnedReward = objectiveRewards[objectiveIndex];
                earnedDistance = (int)(objectiveDistance * 5 / 1024);
                if (objectiveTimeLimits[objectiveIndex] != 0xFFFF) {
                    earnedTimeBonus = (int)(elapsedMillis / 1000) * 10;
                }
                resultAmount = earnedReward + earnedShotBonus + earnedDistance + earnedTimeBonus + earnedOther - garageBill - policeFine - paintShopBill;
                // the fines and the bills left the cash when they were paid (screens 80, 82 and 83)
                cashBalance += resultAmount + policeFine + garageBill + paintShopBill;
                cashEarnedTotal += resultAmount;
                grandTotal = cashBalance;
                currentLevel++;
                updateBestScore(stage, currentStage, currentLevel);
            }
            screenClock += frameStep;
            resultsSeconds = screenClock / 1000;
            if (currentLevel < groupObjectiveCounts[currentStage] && objectiveKind == 5) {
                drawTimePanel(80);
            } else if (currentLevel < groupObjectiveCounts[currentStage]) {
                drawRowsPanel(80, 20);
            } else if (phase == 0) {
                drawResultsPanel(74, 14);
            } else if (phase == 1) {
                drawBonusPanel(52, 14);
            } else {
                // the upgrades the mission offers, one a page, for the car it drove (phase 2: buy, 3: go on); a
                // fitted one blinks, then its description shows
                int index = groupObjectives[currentStage][currentLevel - 1] + 1;
                int item = objectiveUpgrades[index - 1][upgradeItemIndex];
                int car = objectiveCars[upgradeCar(index)] & 0x7F;
                boolean fitted = (carUpgrades[car] & 1 << upgradeSlots[item]) != 0;
                boolean offered = !fitted && upgradeOffered(index);
                boolean chosen = updateMenuCursor(0, offered ? 2 : 1, 1, 8, 2, 14, false);
                phase = 2 + menuCursor[0];
                setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                graphics.setColor(0x403c47);
                graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                drawUpgradeMenu(upgradeSlots[item], fitted ? Math.min(4 + screenClock / 150, 8) : 0, index);
                if (chosen && offered && phase == 2) {
                    // bought: the next mission's loading saves it with the cash
                    cashBalance -= upgradeCosts[item];
                    carUpgrades[car] |= 1 << upgradeSlots[item];
                    screenClock = 0;
                } else if (chosen && ++upgradeItemIndex < objectiveUpgrades[index - 1].length) {
                    screenClock = 0;
                    menuCursor[0] = 0;
                } else if (chosen) {
                    nextMission();
                }
                break;
            }
            if (resultsSeconds > 2 && (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0)) {
                if (currentLevel >= groupObjectiveCounts[currentStage] && phase == 0) {
                    // the cash lines' page
                    phase = 1;
                    screenClock = 0;
                } else if (quickPlay) {
                    unloadStage();
                    actionFrame = 0;
                    setScreen(1);
                } else if (currentLevel < groupObjectiveCounts[currentStage]) {
                    saveGame(true);
                    setScreen(61);
                } else if (objectiveUpgrades[groupObjectives[currentStage][currentLevel - 1]].length > 0) {
                    // the upgrades' pages, with the car's picture
                    phase = 2;
                    upgradeItemIndex = 0;
                    screenClock = 0;
                    menuCursor[0] = 0;
                    try {
                        loadCarPictures();
                    } catch (Exception e) {
                    }
                } else {
                    nextMission();
                }
            }
            break;
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
            // busted, the roadside services and the cheat station: menus over the frozen drive that go back to it;
            // their drawing waits for the new screen's flag, which this frame has taken
            needsRedraw = firstFrame;
            handleMenuAction(screenMode);
            break;
        case 42:
            // the pause menu's RESUME
            setScreen(85);
            break;
        case 46:
            // QUIT MISSION, confirmed: the stage is let go and the menus load again, as at the boot
            unloadStage();
            actionFrame = 0;
            setScreen(1);
            break;
        }
        // the briefing, the banner, the cut-ins and the results count on phase themselves
        if (!screenChanged && screenMode != 66 && screenMode != 65 && screenMode != 70 && screenMode != 74 && screenMode != 76 && screenMode != 77) {
            phase++;
        }
    }

    // A mission is over: the next one loads (its group's first), the next city's after a city's last group.
    private static void nextMission() {
        currentLevel = 0;
        if (++currentStage >= groupCount) {
            currentStage = 0;
            stage = Math.min(stage + 1, 3);
        }
        setScreen(44);
    }

    // The player has turned into a new street in the middle of a junction: the camera turns with it and the view is
    // built around the next junction, as the cut-scenes do it (playTransition).
    static void enterStreet() {
        cameraAngle = 512 + player.direction * -512;
        passedCurveSum = 0;
        accumulatedHeight = 0;
        resetSlots();
        prepareTrack(player.node, true);
        updatePathTarget();
    }

    // A cut-in of the drive (screens 74, 76, 77): the camera is taken along a street (mode 3), along a speed
    // curve (4) or across it (2), under two letterbox bars with their texts, then the player's place comes back;
    // fire skips it. updateFrame runs it on those screens.
    private static boolean playTransition(int step, int mode, int startTrack, int startSegment, int targetTrack, int targetSegment, int startProgress, int startDirection, int[] heightCurve, int startLateral, int endLateral, int duration, int text1, int text2, boolean override) throws Exception
    {
        int index;

        player.setInput(0);
        updateWorld(step);
        drawScene();
        drawGameFrame();
        drawSoftkey(11, false);

        if(keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0)
        {
            if(phase == 0)
                return true;
            phase = 3;
        }

        if(phase == 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

            savedSegment = player.segment;
            savedTrack = player.track;
            savedDirection = player.direction;
            savedLateral = player.lateral;
            savedTurn = player.turn;

            player.track = startTrack;
            player.setDirection(startDirection);
            cameraAngle = 512 + (player.direction * 512 * -1);

            cutInActive = true;
            cutInStep = 0;
            player.lateral = 0;
            if(mode == 2)
                player.lateral = startLateral;

            player.track = player.rawTrackId = startTrack;
            if(player.track > 128)
                player.track = 255 - player.track;

            player.segment = startSegment;
            player.progress = startProgress;
            byte type = player.reversed ? trackStartNodes[player.track]:trackEndNodes[player.track];
            if(junctionAhead != type)
            {
                resetSlots();
                prepareTrack(type, true);
            }

            cameraLift = heightCurve[0];
            phase++;
        }
        else if(phase == 1)
        {
            if(mode == 3)
            {
                if(player.segment > centerRow + segmentCounts[player.track])
                {
                    if((nextTurnArrow & 1) != 0)
                    {
                        nextTurnArrow = 0;
                        cameraAngle += 512;
                    }
                    if((nextTurnArrow & 4) != 0)
                    {
                        nextTurnArrow = 0;
                        cameraAngle -= 512;
                    }
                }

                int speed = Math.abs(targetSegment - startSegment) * 100 / (duration / 1000);
                player.setSpeed(speed);
                passedCurveSum = 0;
                trackCurveSum = 0;
                player.lateral = 0;
                cutInClock += frameDelta;
                if(player.track == targetTrack && player.segment == targetSegment)
                {
                    phase++;
                    cutInClock = 0;
                }
            }
            else if(mode == 4)
            {
                player.progress = 0;
                if(cutInStep == 2)
                {
                    cutInStep = duration + 1;
                    cutInClock = 0;
                    phase++;
                }
                else
                {
                    boolean increasing = heightCurve[cutInStep] < heightCurve[cutInStep + 1];
                    boolean decreasing = heightCurve[cutInStep] > heightCurve[cutInStep + 1];

                    int totalDelta = 0;
                    for(index = 0; index < heightCurve.length - 1; index++)
                        totalDelta += Math.abs(heightCurve[index + 1] - heightCurve[index]);

                    if(increasing)
                    {
                        cameraLift += totalDelta * frameDelta / duration;
                        if(cameraLift >= heightCurve[cutInStep + 1])
                            cutInStep++;
                    }
                    else if(decreasing)
                    {
                        cameraLift -= totalDelta * frameDelta / duration;
                        if(cameraLift <= heightCurve[cutInStep + 1])
                            cutInStep++;
                    }
                    cutInClock += frameDelta;
                }
            }
            else if(mode == 2)
            {
                player.progress = startProgress;
                player.lateral += (endLateral - startLateral) * 1000 / duration * step >> 12;

                if(cutInClock >= duration)
                {
                    cutInStep = 0;
                    cutInClock = 0;
                    phase++;
                }
                cutInClock += frameDelta;
            }
            else
                phase++;
        }
        else if(phase == 2)
        {
            player.track = player.rawTrackId = startTrack;
            if(player.track > 128)
                player.track = 255 - player.track;
            player.segment = startSegment;
            player.progress = startProgress;

            cutInStep++;
            phase++;
        }
        else if(phase == 3)
        {
            cameraLift = 0;
            player.segment = savedSegment;
            player.rawTrackId = savedTrack;
            player.track = savedTrack;
            if(player.track > 128)
                player.track = 255 - player.track;
            player.lateral = savedLateral;
            player.turn = savedTurn;
            player.setDirection(savedDirection);

            resetCamera(290);
            byte type = player.reversed ? trackStartNodes[player.track]:trackEndNodes[player.track];
            if(junctionAhead != type)
            {
                resetSlots();
                prepareTrack(type, true);
            }
            updatePathTarget();
            updateWorld(frameStep);
            drawScene();
            drawGameFrame();

            phase++;
            graphics.setColor(0);
            graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

            if(override)
                cutInActive = false;
            else
                return true;
        }

        if(cutInActive)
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
        drawTextBytes(MathUtil.getText(text1), 0, 1, bannerHeight + 4, 20);
        drawTextBytes(MathUtil.getText(text2), 0, 239, CANVAS_HEIGHT - bannerHeight - 1, 40);

        return false;
    }

    // The road of the frame: the rows projected from the camera, the verges and the junction bands, then the road
    // and the junction floor.
    private static void prepareFrame() throws Exception {
        projectTrack();
        // with the rows shifted (a turn on the spot) the street is rebuilt as records around the junction
        if (bestScore2 >= 0) {
            resetSlots();
            prepareTrack(junctionAhead, false);
            renderRoad();
        }
        drawRoadTextured();
        drawRoadFlat();
    }

    // What stands on the road, row by row from the far one (blocks, shapes, cars), then the effects.
    private static void drawOverlay() throws Exception {
        renderTrack();
        drawEffects();
    }

    // Quick play has missions in the cities after the first (pickQuickPlayMission), each open once the career has been in the
    // city before it.
    private static boolean cityUnlocked(int city) {
        return city > 0 && cityGroupsReached[city - 1] > 0;
    }

    // Cars 0 to 2 are there from the start; the save's two unlock flags open cars 3 and 4.
    private static boolean carUnlocked(int car) {
        return car < 3 || (car == 3 ? fourthCarUnlocked : fifthCarUnlocked);
    }

    // The car pictures, sprite 50, which the menus draw and the loading screens let go of.
    private static void loadCarPictures() throws Exception {
        if (sprites[50] == null) {
            MathUtil.openPack("/6");
            loadSpriteSafely(50, true);
            MathUtil.closePack();
        }
    }

    // Paints the mission loading screen again, as it stands, after an interruption.
    private static void redrawScreen() {
        drawInterruptLoadingScreen();
        drawProgressBar(174, 288, actionFrame, 85);
    }

    // Lets go of what a previous run may have left: the open pack, the text bank and the sound player.
    private static void clearResources() {
        MathUtil.closePack();
        MathUtil.freeBank(0);
        SoundManager.select(-1);
        System.gc();
    }

    // Makes the palette table of the sprite slot cache, reads the fonts' character tables from "/8" and loads the
    // menu highlight bar, the one sprite that stays loaded for the whole game.
    private static void initSprites() throws Exception {
        palList = new int[128][];
        byteRows = new byte[1][];
        MathUtil.openPack("/8");
        initDecodeTables();
        MathUtil.openPack("/6");
        loadSpriteSafely(48, true);
        MathUtil.closePack();
    }

    private static void initGame() throws Exception {
        MapData.grid = null;
        levelLoaded = false;
        clearResources();
        overlayCount = 0;
        overlayVisible = false;
        sprites = new Sprite[51];
        bannerSprites = new Sprite[3];
        pixelBuffer = new int[15200];
        Sprite.sharedPixels = pixelBuffer;
        progressBytes = new byte[6];
        initSprites();
        initWeaponStats();
        activeIndex = -1;
        SoundManager.reserve(13);
        inGame = false;
        demoMode = false;
        vibrationEnabled = true;
        resetRaceState();
        initialized = true;
        Igp.init(GloftDRIV.midlet);
        igpEnabled = !Igp.disabled;
        System.out.println("IGP INITIALAZED");
    }

    private static void resetRaceState() {
        progressBytes[1] = 0;
        progressBytes[0] = 0;
        skidTimer = 0;
        for (int i = 0; i < cityGroupsReached.length; i++) {
            cityGroupsReached[i] = 0;
        }
        // the loading screens sum the progress of the areas and the bonus progress
        cityCount = cityGroupsReached.length;
        bonusProgress = 0;
        lapCount = 0;
        playerX = 0;
        score = 0;
        playerY = 0;
        raceTrackIndex = 0;
        totalScore = 0;
        cupIndex = 0;
        raceIndex = 0;
        difficulty = 0;
        totalTime = 0L;
        optionDifficulty = 2;
        optionControls = 0;
        optionUnits = 0;
        optionCamera = 1;
        optionLaps = 3;
        carUpgrades = new byte[5];
        currentPosition = 0;
        finished = false;
        upgradeLevels[0] = 16;
        upgradeLevels[7] = 16;
        upgradeLevels[1] = 4;
        upgradeLevels[2] = 4;
        upgradeLevels[3] = 8;
        upgradeLevels[6] = 12;
        upgradeLevels[4] = 12;
        upgradeLevels[5] = 12;
        upgradeLevels[8] = 12;
    }

    private static void cacheSpriteFrame(int slot, int spriteIndex, int frame, int palette) {
        cacheSpriteFrame(slot, spriteIndex, frame, new int[]{palette});
    }

    /**
     * Renders one frame of a sprite into a cached slot.
     *
     * @param slot   cache slot
     * @param spriteIndex sprite index
     * @param frame  frame of the sprite
     * @param colors palettes to use, the first one is used while rendering
     */
    private static void cacheSpriteFrame(int slot, int spriteIndex, int frame, int[] colors)
    {
        Sprite s = sprites[spriteIndex];
        if (colors[0] != s.palette)
            s.palette = colors[0];
        int[] rect = new int[4];
        s.getBounds(rect, frame, 0, 0, 0);
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        System.gc();
        int[] pixels = new int[width * height];
        byte moduleCount = s.frameModuleCounts[frame];
        int pos = s.frameModuleStart[frame] << 2;
        for (int m = 0; m < moduleCount; m++)
        {
            byte module = s.frameModuleData[pos++];
            int mx = s.frameModuleData[pos++] - left;
            int my = s.frameModuleData[pos++] - top;
            byte flip = s.frameModuleData[pos++];
            byte mw = s.moduleWidths[module];
            byte mh = s.moduleHeights[module];
            boolean flipX = (flip & 1) != 0;
            boolean flipY = (flip & 2) != 0;
            if (s.modulePixelData != null)
            {
                usesAlpha[slot] = false;
                s.decodeModule(module, 0);
            }
            else if (s.moduleImages != null && s.moduleImages[s.palette] != null && s.moduleImages[s.palette][module] != null)
            {
                shiftPixelRows(s.moduleImages[s.palette][module], pixelBuffer, 0, mw, 0, 0, mw, mh);
                usesAlpha[slot] = true;
            }
            int src = 0;
            int row;
            int rowEnd;
            int rowStep;
            if (flipY)
            {
                row = mh - 1;
                rowEnd = -1;
                rowStep = -1;
            }
            else
            {
                row = 0;
                rowEnd = mh;
                rowStep = 1;
            }
            for (; row != rowEnd; row += rowStep)
            {
                int dest = (my + row) * width + mx;
                if (!flipX)
                {
                    for (int count = mw; count > 0; count--)
                    {
                        if (usesAlpha[slot] ? (pixelBuffer[src] & 0xFF000000) != 0 : (pixelBuffer[src] & 0x00FF00FF) != 0)
                            pixels[dest] = pixelBuffer[src];
                        src++;
                        dest++;
                    }
                }
                else
                {
                    src += mw - 1;
                    for (int count = 0; count < mw; count++)
                    {
                        if (usesAlpha[slot] ? (pixelBuffer[src - count] & 0xFF000000) != 0 : (pixelBuffer[src - count] & 0x00FF00FF) != 0)
                            pixels[dest] = pixelBuffer[src - count];
                        dest++;
                    }
                    src++;
                }
            }
        }
        if (usesAlpha[slot])
        {
            // build a palette from the ARGB pixels and store indices
            int[] colorMap = new int[256];
            byte[] colorIndices = new byte[width * height];
            int colorCount = 0;
            for (int i = 0; i < colorMap.length; i++)
            {
                colorMap[i] = -1;
            }
            for (int i = 0; i < pixels.length; i++)
            {
                int k;
                for (k = 0; k < colorCount && pixels[i] != colorMap[k]; k++)
                {
                }
                if (k == colorCount)
                {
                    colorMap[colorCount] = pixels[i];
                    colorIndices[i] = (byte) colorCount;
                    colorCount++;
                }
                else
                {
                    colorIndices[i] = (byte) k;
                }
            }
            palList[nextPaletteSlot] = new int[colorCount];
            System.arraycopy(colorMap, 0, palList[nextPaletteSlot], 0, colorCount);
            chunkData[slot] = colorIndices;
            if (animData[slot] == null)
            {
                animData[slot] = new byte[3];
            }
            animData[slot][0] = nextPaletteSlot;
            nextPaletteSlot++;
        }
        else
        {
            chunkData[slot] = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++)
            {
                chunkData[slot][i] = (byte) pixels[i];
            }
            for (int i = 0; i < colors.length; i++)
            {
                copyPalette(slot, spriteIndex, colors[i]);
            }
        }

        actorData[slot] = new byte[4];
        actorData[slot][0] = (byte) width;
        actorData[slot][1] = (byte) height;
        actorData[slot][2] = (byte) left;
        actorData[slot][3] = (byte) top;
    }

    private static void copyPalette(int slot, int spriteIndex, int paletteIndex)
    {

        Sprite s = sprites[spriteIndex];

        if (spritePaletteSlots[spriteIndex] == null)
        {
            spritePaletteSlots[spriteIndex] = new byte[s.paletteCount];
            animData[slot] = new byte[s.paletteCount];
            for (int i = 0; i < s.paletteCount; i++)
            {
                spritePaletteSlots[spriteIndex][i] = -1;
            }
        }

        if (spritePaletteSlots[spriteIndex][paletteIndex] == -1)
        {
            palList[nextPaletteSlot] = new int[s.palettes[paletteIndex].length];
            System.arraycopy(s.palettes[paletteIndex], 0, palList[nextPaletteSlot], 0, s.palettes[paletteIndex].length);
            spritePaletteSlots[spriteIndex][paletteIndex] = nextPaletteSlot;
            if (animData[slot] == null)
            {
                animData[slot] = new byte[s.paletteCount];
            }
            animData[slot][paletteIndex] = spritePaletteSlots[spriteIndex][paletteIndex];
            nextPaletteSlot++;
        }
        else
        {
            if (animData[slot] == null)
            {
                animData[slot] = new byte[s.paletteCount];
            }

            animData[slot][paletteIndex] = spritePaletteSlots[spriteIndex][paletteIndex];
        }
    }

    /**
     * Creates a copy of a slot palette with its alpha changed by a percentage.
     */
    private static void fadePalette(int slot, int sourcePalette, int fadePerc, int targetPalette)
    {
        int alphaDelta;
        int newAlpha;

        int len = palList[animData[slot][sourcePalette]].length;
        palList[nextPaletteSlot] = new int[len];
        animData[slot][targetPalette] = nextPaletteSlot;
        int[] rgbData = palList[animData[slot][sourcePalette]];

        for (int i = 0; i < len; i++)
        {
            if ((rgbData[i] & 0xFF000000) != 0x00000000)
            {
                alphaDelta = ((rgbData[i] >>> 24) * fadePerc) / 100;
                newAlpha = (rgbData[i] >>> 24) + alphaDelta;

                if (newAlpha < 0)
                    newAlpha = 0;
                else if (newAlpha > 255)
                    newAlpha = 255;

                int argb = (rgbData[i] & 0x00FFFFFF); // keep the RGB value
                argb |= (newAlpha << 24); // shift in the new alpha
                palList[nextPaletteSlot][i] = argb;

            }
        }
        nextPaletteSlot++;
    }

    /**
     * Draws a cached slot scaled by a 20.12 fixed point factor, anchored at its bottom.
     */
    static void drawScaledSlot(int slot, int scale, int x, int y, int flip, int palette)
    {
        int[] pal = palList[animData[slot][palette]];
        byte[] data = chunkData[slot];
        int w = actorData[slot][0];
        int h = actorData[slot][1];
        byte offX = actorData[slot][2];
        if (w < 0)
        {
            w += 256;
        }
        if (h < 0)
        {
            h += 256;
        }
        int sw = w * scale >> 12;
        int sh = h * scale >> 12;
        if (sw * sh >= 15200)
        {
            return;
        }
        int scaledOffX = offX * scale >> 12;
        int colStart;
        int colStep;
        int drawX;
        if ((flip & 1) == 0)
        {
            colStart = 0;
            colStep = 1;
            drawX = x + scaledOffX;
        }
        else
        {
            colStart = sw - 1;
            colStep = -1;
            drawX = x - (scaledOffX + sw);
        }
        int rowStart;
        int rowStep;
        if ((flip & 2) == 0)
        {
            rowStart = 0;
            rowStep = 1;
        }
        else
        {
            rowStart = sh - 1;
            rowStep = -1;
        }
        int drawY = y - sh;
        int row = rowStart;
        for (int ty = 0; ty < sh; ty++)
        {
            int col = colStart;
            for (int tx = 0; tx < sw; tx++)
            {
                int sx = (tx - (sw >> 1) << 12) / scale + (w >> 1);
                int sy = (ty - (sh >> 1) << 12) / scale + (h >> 1);
                if (sx < 0)
                {
                    sx = 0;
                }
                if (sx >= w)
                {
                    sx = w - 1;
                }
                if (sy < 0)
                {
                    sy = 0;
                }
                if (sy >= h)
                {
                    sy = h - 1;
                }
                pixelBuffer[col + row * sw] = pal[data[sx + sy * w] & 0xFF];
                col += colStep;
            }
            row += rowStep;
        }
        drawRgbClipped(graphics, pixelBuffer, 0, sw, drawX, drawY, sw, sh, true);
    }

    private static void addFrameCount(Sprite s, int anim)
    {
        frameTotal += s.getFrameCount(anim);
    }

    /**
     * Caches all frames of a sprite animation in consecutive slots.
     */
    private static void loadAnimation(int index, int spriteIndex, int anim, int palette)
    {
        Sprite s = sprites[spriteIndex];
        byte prevCount = 0;
        byte prevStart = (byte) (22 + slotOffset);
        if (index > 0)
        {
            prevCount = frameCounts[index - 1];
            prevStart = frameStarts[index - 1];
        }
        frameStarts[index] = (byte) (prevStart + prevCount);
        frameCounts[index] = (byte) s.getFrameCount(anim);
        for (int f = 0; f < s.getFrameCount(anim); f++)
        {
            cacheSpriteFrame(frameStarts[index] + f, spriteIndex, s.getAnimFrame(anim, f), palette);
        }
    }

    /**
     * Draws the frame of a cached animation for the given time.
     *
     * @return true once the last frame is reached
     */
    static boolean drawAnimationFrame(int index, int scale, int x, int y, int flip, int time, int duration)
    {
        boolean finished = false;
        byte count = frameCounts[index];
        int frame;
        if ((frame = time * count / duration) > count - 1)
        {
            frame = count - 1;
            finished = true;
        }
        drawScaledSlot(frameStarts[index] + frame, scale, x, y, flip, 0);
        return finished;
    }

    private static void fillRectClipped(int x, int y, int w, int h)
    {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        if (x < clipRight && x + w >= clipX && y < clipBottom && y + h >= clipY)
        {
            if (x < clipX)
            {
                int d = clipX - x;
                x += d;
                w -= d;
            }
            if (x + w >= clipRight)
            {
                w -= x + w - clipRight;
            }
            if (y < clipY)
            {
                int d = clipY - y;
                y += d;
                h -= d;
            }
            if (y + h >= clipBottom)
            {
                h -= y + h - clipBottom;
            }
            graphics.fillRect(x, y, w, h);
        }
    }

    /**
     * Formats a number right aligned into fixedBytes; the text spans
     * numberStart to numberEnd.
     *
     * @param n      number to format
     * @param prefix string id prefix, negative for none
     * @param dec    decimal places
     */
    private static void formatNumber(int n, int prefix, int dec)
    {
        int digitCount = 0;
        boolean negative = false;

        if (n < 0)
        {
            n = -n;
            negative = true;
        }

        int pos = fixedBytes.length - 1;

        if (prefix >= 0)
        {
            byte prefixText[] = MathUtil.getText(prefix);
            System.arraycopy(prefixText, 0, fixedBytes, pos - prefixText.length + 1, prefixText.length);
            pos -= prefixText.length;
            fixedBytes[pos--] = 32;
        }

        do
        {
            digitCount++;

            fixedBytes[pos--] = (byte) ((n % 10) + 48);
            n /= 10;

            if (dec == digitCount)
            {
                fixedBytes[pos--] = '.';
            }

            if (n > 0 && (prefix == 71 || prefix == 88) && ((digitCount % 3) == 0))
            {
                fixedBytes[pos--] = 32;
            }
        } while (pos >= 0 && n > 0);

        if (negative && pos >= 0)
        {
            fixedBytes[pos--] = '-';
        }

        numberStart = pos + 1;
        numberEnd = fixedBytes.length;
    }


    /**
     * Draws a formatted Number
     *
     * @param number number to format
     * @param prefix string id prefix
     * @param dec    decimal places
     * @param font   font to use
     * @param xPos   x position
     * @param yPos   y position
     * @param anchor anchor of the text
     */
    private static int drawNumber(int number, int prefix, int dec, int font, int xPos, int yPos, int anchor)
    {
        formatNumber(number, prefix, dec);

        // we have now the whole string
        Sprite.textStart = numberStart;
        Sprite.textEnd = numberEnd;

        drawTextBytes(fixedBytes, font, xPos, yPos, anchor);

        Sprite.textStart = -1;
        Sprite.textEnd = -1;


        // return width of the text just rendered
        return Sprite.lastWidth;
    }

    /**
     * Finds where the line starting at start has to be broken to fit maxWidth.
     */
    private static int findLineBreak(byte[] text, int font, int start, int maxWidth)
    {
        int pos = start;
        int length = text.length;
        boolean inWord = true;
        boolean hasBreak = false;
        int width = 0;
        int lastBreak = pos;
        int wordStart = pos;
        while (true)
        {
            if (width >= maxWidth && !hasBreak)
            {
                return lastBreak;
            }
            if (pos == length || text[pos] == 10)
            {
                break;
            }
            if (inWord)
            {
                if (text[pos] == 32)
                {
                    bannerSprites[font].measureText(text, wordStart, pos);
                    if ((width += Sprite.lastWidth) >= maxWidth)
                    {
                        if (hasBreak)
                        {
                            return lastBreak;
                        }
                        return pos;
                    }
                    lastBreak = pos;
                    inWord = false;
                    hasBreak = true;
                    continue;
                }
                pos++;
                continue;
            }
            if (text[pos] == 32)
            {
                width += bannerSprites[font].metrics[3];
                pos++;
                continue;
            }
            wordStart = pos;
            inWord = true;
        }
        if (inWord)
        {
            bannerSprites[font].measureText(text, wordStart, pos);
            width += Sprite.lastWidth;
        }
        if (width < maxWidth)
        {
            return pos;
        }
        return lastBreak;
    }

    static int countLines(byte[] text)
    {
        int lines = 1;
        for (int i = 0; i < text.length; i++)
        {
            if (text[i] == 10)
            {
                lines++;
            }
        }
        return lines;
    }

    private static byte[] getLine(byte[] text, int line)
    {
        int start = 0;
        int found = 0;
        if (line != 0)
        {
            while (found < line)
            {
                if (text[start] == 10)
                {
                    found++;
                }
                start++;
            }
        }
        int end;
        for (end = start; end < text.length && text[end] != 10; end++)
        {
        }
        byte[] result = new byte[end - start];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = text[i + start];
        }
        return result;
    }

    private static int getLineWidth(byte[] text, int font, int line)
    {
        int start = text.length;
        int found = 0;
        if (line > 0)
        {
            for (int i = 0; i < text.length; i++)
            {
                if (text[i] == 10 && ++found == line && i < text.length - 1)
                {
                    start = i + 1;
                    break;
                }
            }
        }
        else
        {
            start = 0;
        }
        for (int i = start; i < text.length && text[i] != 10; i++)
        {
            bannerSprites[font].measureText(text, start, i + 1);
        }
        return Sprite.lastWidth;
    }

    /**
     * Returns a copy of the text with line breaks inserted to fit maxWidth.
     */
    private static byte[] wrapText(byte[] text, int font, int maxWidth)
    {
        int pos = 0;
        int length;
        byte[] result = new byte[length = text.length];
        System.arraycopy(text, 0, result, 0, length);
        int lineBreak;
        for (; pos < length; pos = lineBreak + 1)
        {
            if ((lineBreak = findLineBreak(text, font, pos, maxWidth)) < length)
            {
                result[lineBreak] = 10;
            }
        }
        return result;
    }

    /**
     * Draws a text with a sprite frame on each side of it.
     */
    private static void drawTextBetweenFrames(int textId, int font, int x, int y, int anchor, Graphics g, Sprite s, int frame, int frameY)
    {
        int halfWidth = getLineWidth(MathUtil.getText(textId), font, 0) >> 1;
        s.draw(g, frame, x - halfWidth - 22, frameY, 0);
        s.draw(g, frame, x + halfWidth + 22, frameY, 0);
        drawTextBytes(MathUtil.getText(textId), font, x, y, anchor);
    }

    private static void drawTextId(int textId, int font, int x, int y, int anchor)
    {
        drawTextBytes(MathUtil.getText(textId), font, x, y, anchor);
    }

    private static void drawString(String s, int font, int x, int y, int anchor)
    {
        drawTextBytes(s.getBytes(), font, x, y, anchor);
    }

    private static void drawTextBytes(byte[] text, int font, int x, int y, int anchor)
    {
        bannerSprites[font].drawText(graphics, text, x, y, anchor);
    }

    private static void drawTextBytesAlt(byte[] text, int font, int x, int y, int anchor)
    {
        bannerSprites[font].drawLines(graphics, text, x, y, anchor);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // Reads a region packed at the buffer start, then moves each row to its place in a buffer with the given scan length and offset
    static void shiftPixelRows(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(pixels, 0, width, x, y, width, height);
        int rowGap = scanLength - width;
        int shift = rowGap * height + offset;
        if (shift == 0) {
            return;
        }
        for (int row = height; --row >= 0;) {
            shift -= rowGap;
            int rowStart = row * width;
            for (int col = 0; col < width; col++) {
                pixels[rowStart + shift + col] = pixels[rowStart + col];
                pixels[rowStart + col] = 0;
            }
        }
    }

    private static void initDecodeTables() {
        decodeTables = new byte[3][1][];
        byte[][][] rawTables = new byte[3][1][];
        decodeCoeffs = new short[3][4];

        try {
            for (int set = 0; set < 3; ++set) {
                MathUtil.selectEntry(7 + set);
                MathUtil.readSignedByte();
                MathUtil.readSignedByte();

                for (int k = 0; k < 4; ++k) {
                    decodeCoeffs[set][k] = (short)MathUtil.readSignedByte();
                }

                for (int k = 0; k < 1; ++k) {
                    rawTables[set][k] = MathUtil.readChunk(k + 0);
                    decodeTables[set][k] = new byte[256];

                    // inverse lookup: byte value -> its position in the raw table
                    for (int pos = 0; pos < rawTables[set][k].length; ++pos) {
                        decodeTables[set][k][rawTables[set][k][pos] & 255] = (byte)pos;
                    }
                }
            }

            for (int row = 0; row < 1; ++row) {
                byteRows[row] = MathUtil.readChunk(row + 5);
            }

        } catch (Exception e) {
        }
    }

    private static void loadSample(int index, int slot) throws Exception {
        bannerSprites[slot] = new Sprite();
        bannerSprites[slot].load(MathUtil.getEntry(index), 0, 0, -1);
        bannerSprites[slot].glyphTables = decodeTables[slot];
        bannerSprites[slot].metrics = decodeCoeffs[slot];
    }

    private static Sprite loadSprite(int index, boolean setupParts, int action, int direction) throws Exception {
        Sprite sprite = new Sprite();
        sprite.load(MathUtil.getEntry(index), 0, action, direction);
        if (setupParts) {
            for (int i = 0; i < sprite.paletteCount; i++) {
                sprite.configure(i, action, direction, -1);
            }
            sprite.build();
        }
        return sprite;
    }

    private static void loadSpriteSafely(int i, boolean setupParts) throws Exception {
        try {
            sprites[i] = loadSprite(i, setupParts, 0, -1);
        } catch (Exception e) {
            // Sprite stays unloaded
        }
    }

    private static void unloadSprite(int i) {
        sprites[i] = null;
    }

    // Runs one loading step per call and advances to the next; returns true once every step is done.
    private static boolean runStage() throws Exception {
        System.gc();
        switch(actionFrame) {
        case 1:
            try {
                MathUtil.openPack("/4");
                MathUtil.loadBank(0 + textLanguage);
                MathUtil.closePack();
            } catch (Exception ignored) {
            }
            break;
        case 2:
            for(int i = 0; i < menuCursor.length; ++i) {
                menuCursor[i] = 0;
            }
            break;
        case 3:
            if (saveUnread) {
                saveUnread = false;
                saveGame(false);
            } else if (!quickPlay && flagQ3) {
                saveGame(true);
            } else {
                saveGame(true);
                saveGame(false);
            }

            quickPlay = false;
            quickPlayKind = 10;
            quickPlayCar = 0;
            break;
        case 4:
            MathUtil.openPack("/5");
            break;
        default:
            break;
        case 5:
            if (menuBackground == null) {
                menuBackground = MathUtil.loadImage(13);
            }

            if (menuPanelImage == null) {
                menuPanelImage = menuBackground;
                if (cacheTable == null || cacheTable.length != 2500) {
                    cacheTable = new int[2500];

                    for(int i = 0; i < 2500; ++i) {
                        cacheTable[i] = -1004856539;
                    }
                }

                MathUtil.loadImage(14);
            }

            System.gc();
            break;
        case 6:
            menuFooterImage = MathUtil.loadImage(15);
            MathUtil.closePack();
            break;
        case 7:
            MathUtil.openPack("/6");
            break;
        case 8:
            bannerSprites[1] = null;
            System.gc();
            loadSample(0, 1);
            bannerSprites[1].configure(0, 0, -1, -1);
            bannerSprites[1].configure(1, 0, -1, -1);
            bannerSprites[1].build();
            break;
        case 9:
            bannerSprites[0] = null;
            System.gc();
            loadSample(1, 0);
            bannerSprites[0].configure(0, 0, -1, -1);
            bannerSprites[0].configure(1, 0, -1, -1);
            bannerSprites[0].build();
            break;
        case 10:
            bannerSprites[2] = null;
            System.gc();
            loadSample(2, 2);
            bannerSprites[2].configure(0, 0, -1, -1);
            bannerSprites[2].build();
            break;
        case 11:
            actionIndex = 0;
            break;
        case 12:
            loadSpriteSafely(47, true);
            break;
        case 13:
            loadSpriteSafely(3, true);
            break;
        case 14:
            MathUtil.closePack();
            break;
        case 15:
            rowWidths = new int[7];
            break;
        case 16:
            MathUtil.openPack("/7");
            MathUtil.loadSound(0);
            MathUtil.loadSound(11);
            MathUtil.loadSound(12);
            MathUtil.closePack();
            break;
        case 17:
        }

        if (actionFrame == 18) {
            return true;
        } else {
            ++actionFrame;
            return false;
        }
    }

    private static void releaseMenuResources() throws Exception {
        for(int i = 0; i < 51; ++i) {
            if (i != 48) {
                unloadSprite(i);
            }
        }

        for(int i = 0; i < menuCursor.length; ++i) {
            menuCursor[i] = 0;
        }

        SoundManager.stopAll();
        MathUtil.freeBank(0);
        MathUtil.freeSound(0);
        MathUtil.freeSound(11);
        MathUtil.freeSound(12);
        MathUtil.releaseAll();
        menuFooterImage = null;
        dataBuffer = null;
    }

    // Writes the save record when write is true, otherwise loads it.
    private static boolean saveGame(boolean write) {
        if (quickPlay && write) {
            return false;
        } else {
            byte[] prevHeader = null;
            if (write && (!hasTarget || saveUnread || !careerActive)) {
                prevHeader = readSaveHeader();
            }

            RecordStore store = null;
            storageBusy = true;

            boolean result;
            try {
                byte[] data = new byte[199];
                store = RecordStore.openRecordStore("Driver", true);
                int playTimeScore;
                if (write) {
                    data[0] = 33;
                    data[1] = (byte)careerPercent;
                    data[2] = (byte)textLanguage;
                    data[3] = (byte)(metricUnits ? 1 : 0);
                    data[6] = (byte)lives;
                    data[4] = (byte)(soundEnabled ? 1 : 0);
                    data[5] = (byte)(vibrationEnabled ? 1 : 0);
                    data[7] = (byte)(gameStarted ? 1 : 0);
                    playSeconds = (int)(playSeconds + (animTick / 1000L - elapsedTicks / 1000L));
                    elapsedTicks = animTick;
                    if (cashBalance > 99999999) {
                        cashBalance = 99999999;
                    }

                    if (cashEarnedTotal > 99999999) {
                        cashEarnedTotal = 99999999;
                    }

                    if (bestScore3 > 99999999) {
                        bestScore3 = 99999999;
                    }

                    if (recordedTotal > 99999999) {
                        recordedTotal = 99999999;
                    }

                    if ((playTimeScore = (int)(playTimeUnits * 5L / 1024L)) > 99999999) {
                        playTimeScore = 99999999;
                    }

                    if (playSeconds > 99999999) {
                        playSeconds = 99999999;
                    }

                    data[17] = (byte)(cashBalance >> 24 & 255);
                    data[18] = (byte)(cashBalance >> 16 & 255);
                    data[19] = (byte)(cashBalance >> 8 & 255);
                    data[20] = (byte)(cashBalance >> 0 & 255);
                    data[21] = (byte)(cashEarnedTotal >> 24 & 255);
                    data[22] = (byte)(cashEarnedTotal >> 16 & 255);
                    data[23] = (byte)(cashEarnedTotal >> 8 & 255);
                    data[24] = (byte)(cashEarnedTotal >> 0 & 255);
                    data[25] = (byte)(bestScore3 >> 24 & 255);
                    data[26] = (byte)(bestScore3 >> 16 & 255);
                    data[27] = (byte)(bestScore3 >> 8 & 255);
                    data[28] = (byte)(bestScore3 >> 0 & 255);
                    data[29] = (byte)(recordedTotal >> 24 & 255);
                    data[30] = (byte)(recordedTotal >> 16 & 255);
                    data[31] = (byte)(recordedTotal >> 8 & 255);
                    data[32] = (byte)(recordedTotal >> 0 & 255);
                    data[33] = (byte)(playTimeScore >> 24 & 255);
                    data[34] = (byte)(playTimeScore >> 16 & 255);
                    data[35] = (byte)(playTimeScore >> 8 & 255);
                    data[36] = (byte)(playTimeScore >> 0 & 255);
                    data[37] = (byte)(playSeconds >> 24 & 255);
                    data[38] = (byte)(playSeconds >> 16 & 255);
                    data[39] = (byte)(playSeconds >> 8 & 255);
                    data[40] = (byte)(playSeconds >> 0 & 255);
                    if (hasTarget && !saveUnread && careerActive) {
                        data[8] = (byte)stage;
                        data[9] = (byte)currentStage;
                        data[10] = (byte)currentLevel;
                        data[11] = (byte)savedStartDirection;
                        data[12] = (byte)savedStartSegment;
                        data[13] = (byte)savedStartTrack;
                    } else if (prevHeader != null) {
                        data[8] = prevHeader[0];
                        data[9] = prevHeader[1];
                        data[10] = prevHeader[2];
                        data[11] = prevHeader[3];
                        data[12] = prevHeader[4];
                        data[13] = prevHeader[5];
                    }

                    data[14] = (byte)nitroCount;
                    data[15] = (byte)(fourthCarUnlocked ? 1 : 0);
                    data[16] = (byte)(fifthCarUnlocked ? 1 : 0);
                    if (cityGroupsReached[stage] < currentStage + 1) {
                        cityGroupsReached[stage] = (byte)(currentStage + 1);
                    }

                    System.arraycopy(cityGroupsReached, 0, data, 41, 4);
                    data[45] = keyCodeA;
                    data[46] = keyCodeB;
                    data[47] = keyCodeC;
                    data[48] = keyCodeD;
                    data[49] = keyCodeE;
                    System.arraycopy(carUpgrades, 0, data, 50, 5);
                    System.arraycopy(mapFogCleared, 0, data, 55, 144);
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                        return true;
                    }

                    store.setRecord(1, data, 0, data.length);
                    return true;
                }

                try {
                    if (store.getNumRecords() == 0) {
                        store.closeRecordStore();
                        store = null;
                        System.gc();
                        return false;
                    }

                    byte[] record;
                    if ((record = store.getRecord(1))[0] == 33) {
                        careerPercent = record[1];
                        textLanguage = record[2];
                        metricUnits = record[3] != 0;
                        soundEnabled = record[4] != 0;
                        vibrationEnabled = record[5] != 0;
                        lives = record[6];
                        gameStarted = record[7] != 0;
                        stage = record[8];
                        currentStage = record[9];
                        currentLevel = record[10];
                        savedStartDirection = record[11];
                        savedStartSegment = record[12];
                        savedStartTrack = record[13];
                        nitroCount = record[14];
                        fourthCarUnlocked = record[15] == 1;
                        fifthCarUnlocked = record[16] == 1;
                        cashBalance = (record[17] & 255) << 24 | (record[18] & 255) << 16 | (record[19] & 255) << 8 | (record[20] & 255) << 0;
                        cashEarnedTotal = (record[21] & 255) << 24 | (record[22] & 255) << 16 | (record[23] & 255) << 8 | (record[24] & 255) << 0;
                        bestScore3 = (record[25] & 255) << 24 | (record[26] & 255) << 16 | (record[27] & 255) << 8 | (record[28] & 255) << 0;
                        recordedTotal = (record[29] & 255) << 24 | (record[30] & 255) << 16 | (record[31] & 255) << 8 | (record[32] & 255) << 0;
                        playTimeScore = (record[33] & 255) << 24 | (record[34] & 255) << 16 | (record[35] & 255) << 8 | (record[36] & 255) << 0;
                        playTimeUnits = playTimeScore * 1024 / 5;
                        playSeconds = (record[37] & 255) << 24 | (record[38] & 255) << 16 | (record[39] & 255) << 8 | (record[40] & 255) << 0;
                        System.arraycopy(record, 41, cityGroupsReached, 0, 4);
                        keyCodeA = record[45];
                        keyCodeB = record[46];
                        keyCodeC = record[47];
                        keyCodeD = record[48];
                        keyCodeE = record[49];
                        System.arraycopy(record, 50, carUpgrades, 0, 5);
                        System.arraycopy(record, 55, mapFogCleared, 0, 144);
                    }

                    result = true;
                    return result;
                } catch (InvalidRecordIDException e) {
                    result = false;
                    return result;
                }
            } catch (RecordStoreException e) {
                result = false;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }

                System.gc();
                storageBusy = false;
            }

            return result;
        }
    }

    private static byte[] readSaveHeader() {
        byte[] header = new byte[6];
        RecordEnumeration enumeration = null;
        RecordStore store = null;

        try {
            enumeration = (store = RecordStore.openRecordStore("Driver", true)).enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            byte[] record;
            if ((record = store.getRecord(recordId))[0] == 33) {
                header[0] = record[8];
                header[1] = record[9];
                header[2] = record[10];
                header[3] = record[11];
                header[4] = record[12];
                header[5] = record[13];
            }
        } catch (Exception e) {
            if (enumeration != null) {
                enumeration.reset();
            }

            return null;
        }

        if (enumeration != null) {
            enumeration.destroy();
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        System.gc();
        return header;
    }

    private static void initMenu() {
        menuCursor = new int[10];
        menuDirty = new boolean[10];
        menuHistory = new int[10];
        menuReady = true;
    }

    private static void openMenu(int menu) {
        for (int index = 0; index < 10; index++) {
            menuDirty[index] = false;
        }
        menuDepth = 0;
        currentMenu = menu;
        menuReady = true;
    }

    private static void enterSubmenu(int item) {
        int nextMenu;
        if ((nextMenu = LAYOUTS[currentMenu][item + 3]) == -1) {
            menuBack();
            return;
        }
        int screen = LAYOUTS[nextMenu][0];
        menuHistory[menuDepth] = currentMenu;
        setScreen(screen);
        currentMenu = nextMenu;
        menuDepth++;
        menuCursor[menuDepth] = 0;
    }

    private static void menuBack() {
        if (menuDepth > 0) {
            menuCursor[menuDepth] = 0;
            menuDepth--;
            currentMenu = menuHistory[menuDepth];
            menuReady = true;
            setScreen(LAYOUTS[currentMenu][0]);
        }
    }

    private static boolean updateMenuCursor(int level, int itemCount, int upKey, int altUpKey, int downKey, int altDownKey, boolean wrap) {
        if (menuReady && (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0)) {
            if (confirmSoundPending) {
                try {
                    SoundManager.playSound(0);
                } catch (Exception e) {}
            }
            return true;
        }
        previousCursor = menuCursor[level];
        if (keyStates[upKey] < 0 || keyStates[altUpKey] < 0) {
            menuCursor[level] = menuCursor[level] - 1;
            menuDirty[level] = true;
        }
        if (keyStates[downKey] < 0 || keyStates[altDownKey] < 0) {
            menuCursor[level] = menuCursor[level] + 1;
            menuDirty[level] = true;
        }
        if (menuCursor[level] < 0) {
            menuCursor[level] = wrap ? itemCount - 1 : 0;
        }
        if (menuCursor[level] > itemCount - 1) {
            menuCursor[level] = wrap ? 0 : itemCount - 1;
        }
        return false;
    }

    private static void drawSoftkeys(boolean drawRight, boolean drawLeft) {
        if (drawRight) {
            drawSoftkey(LAYOUTS[currentMenu][1], true);
        }
        if (drawLeft) {
            drawSoftkey(LAYOUTS[currentMenu][2], false);
        }
    }

    private static void drawSoftkey(int textId, boolean rightSide) {
        int offsetX = 0;
        int offsetY = 0;
        // Text id 10 stands for an empty softkey.
        if (textId == 10) {
            return;
        }
        int x;
        int anchor;
        if (rightSide) {
            x = 238;
            anchor = 40;
        } else {
            x = 1;
            anchor = 36;
        }
        bannerSprites[1].palette = 0;
        drawTextId(textId, 1, x, 318, anchor);
    }

    private static void drawSplashAfterInterrupt() {
        System.out.println("Enter Menu_drawSplashAfterInterrupt()");
        try {
            splashImage = Image.createImage("/temp_splash.png");
            graphics.drawImage(splashImage, 0, 0, 0);
            splashImage = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("Exception In Drawinf Splash");
        }
        System.out.println("Exit Menu_drawSplashAfterInterrupt()");
    }

    private static void drawMenuBackground(boolean backgroundOnly) {
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, 0, 0, 0);
        }
        if (backgroundOnly) {
            return;
        }
        if (menuPanelImage != null) {
            drawPanel(graphics, menuPanelImage);
        }
        if (menuFooterImage != null) {
            graphics.drawImage(menuFooterImage, 120, CANVAS_HEIGHT, 33);
        }
    }

    private static void drawPanel(Graphics graphics, Image image) {
        graphics.drawImage(image, 0, 0, 0);
        for (int column = 0; column < 16; column++) {
            for (int row = 0; row < 10; row++) {
                drawRgbClipped(graphics, cacheTable, 0, 16, column * 16, 128 + row * 16, 16, 16, true);
            }
        }
        graphics.setColor(-85727);
        graphics.drawLine(0, 127, CANVAS_WIDTH, 127);
        graphics.drawLine(0, 288, CANVAS_WIDTH, 288);
    }

    private static void setCursorPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static void moveCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static boolean toggleOption(int option) throws Exception {
        boolean toggled = false;
        if (option == 0) {
            if (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    try {
                        new Thread() {
                            public final void run() {
                                try {
                                    if (GameCanvas.confirmSound != null) {
                                        GameCanvas.confirmSound.stop();
                                    }
                                    if (GameCanvas.confirmSound == null) {
                                        "".getClass().getResourceAsStream("/sfx_menu_confirm.mid");
                                        GameCanvas.confirmSound = Manager.createPlayer(new ByteArrayInputStream(MathUtil.soundData[11]), "audio/midi");
                                        System.gc();
                                    }
                                    GameCanvas.confirmSound.start();
                                    return;
                                } catch (Exception e) {
                                    System.out.println(e);
                                    return;
                                }
                            }
                        }.start();
                        Thread.yield();
                    } catch (Exception e) {}
                }
                toggled = true;
                System.out.println(new StringBuffer().append("Sound:").append(soundEnabled).toString());
            }
        } else {
            if (option == 1) {
                if (keyStates[5] >= 0 && keyStates[11] >= 0 && keyStates[18] >= 0) {
                    return toggled;
                }
                vibrationEnabled = !vibrationEnabled;
                if (vibrationEnabled) {
                    vibrate(200);
                }
            } else {
                if (option != 2 || keyStates[5] >= 0 && keyStates[11] >= 0 && keyStates[18] >= 0) {
                    return toggled;
                }
                tutorialEnabled = !tutorialEnabled;
            }
            toggled = true;
            confirmSoundPending = false;
        }
        return toggled;
    }

    private static void drawSelectionAnimation(int x, int y, boolean selected, int anchor) {
        int animation = selected ? 0 : 1;
        int frames = sprites[47].getFrameCount(animation);
        sprites[47].drawAnimationFrame(graphics, animation, animFrame % frames, x, y, anchor);
    }

    private static void clearMenuRow(int y) {
        graphics.setClip(0, y - 9, CANVAS_WIDTH, 18);
        drawMenuBackground(false);
    }

    private static void drawHighlightBar(int x, int y, boolean selected, int anchor) {
        int animation = selected ? 0 : 1;
        int frames = sprites[48].getFrameCount(animation);
        graphics.setColor(0);
        graphics.drawLine(0, y - 9, CANVAS_WIDTH, y - 9);
        fillGradient(graphics, 0, y - 5 - 3, CANVAS_WIDTH, 16, 16691750, 16677961, true);
        graphics.setColor(0);
        graphics.drawLine(0, y + 15 - 7, CANVAS_WIDTH, y + 15 - 7);
        sprites[48].drawAnimationFrame(graphics, animation, animFrame % frames, x, y - 1, anchor);
    }

    private static boolean updateConfirmMenu(int level, int titleTextId) {
        if (fullRedraw) {
            menuCursor[level] = 0;
            fullRedraw = false;
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            setCursorPosition(68, 204 + menuCursor[level] * 19);
            drawMenuBackground(false);
            drawTextId(titleTextId, 0, 18, 145, 6);
            drawSoftkey(124, false);
            drawSoftkey(126, true);
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        } else if (menuDirty[level]) {
            drawMenuBackground(false);
            drawTextId(titleTextId, 0, 18, 145, 6);
            drawSoftkey(124, false);
            drawSoftkey(126, true);
        }
        moveCursor(68, 204 + menuCursor[level] * 19);
        drawHighlightBar(cursorX, cursorY, true, 0);
        drawTextId(118, 0, 68, 204, 6);
        drawTextId(119, 0, 68, 223, 6);
        if (keyStates[19] < 0) {
            menuCursor[level] = 0;
            return true;
        }
        return updateMenuCursor(level, 2, 1, 8, 2, 14, true);
    }

    private static void drawDefaultLoadingIndicator() {
        drawSpriteCentered(174, 286);
    }

    private static void fillPattern(Graphics graphics, int x, int y, int width, int height) {
        try {
            if (cacheTable != null) {
                for (int column = 0; column < width / 50 + 1; column++) {
                    for (int row = 0; row < height / 50 + 1; row++) {
                        drawRgbClipped(graphics, cacheTable, 0, 50, x + column * 50, y + row * 50, 50, 50, true);
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawLoadingScreen(Graphics graphics) {
        if (sprites[11] == null) {
            try {
                MathUtil.openPack("/6");
                loadSpriteSafely(11, false);
                MathUtil.closePack();
            } catch (Exception e) {}
        }
        try {
            if (loadingBackground == null) {
                loadingBackground = Image.createImage("/temp_splash.png");
            }
            graphics.drawImage(loadingBackground, 0, 0, 0);
        } catch (Exception e) {}
        graphics.setClip(0, 0, CANVAS_WIDTH, 109);
        fillPattern(graphics, 0, 0, CANVAS_WIDTH, 109);
        graphics.setClip(0, 224, CANVAS_WIDTH, 96);
        graphics.setColor(0);
        graphics.fillRect(0, 224, CANVAS_WIDTH, 96);
        graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        graphics.setColor(-85727);
        graphics.fillRect(0, 107, CANVAS_WIDTH, 1);
        graphics.setColor(-85727);
        graphics.fillRect(0, 225, CANVAS_WIDTH, 1);
        graphics.setColor(-85727);
        if (sprites[11] != null) {
            try {
                sprites[11].draw(graphics, 0, 148, 120, 0);
                unloadSprite(11);
                System.gc();
            } catch (Exception e) {}
        }
        try {
            drawTextId(329, 0, 120, 3, 17);
            drawTextBytesAlt(wrapText(MathUtil.getText(330), 1, 212), 1, 13, 29, 20);
            drawTextBytesAlt(wrapText(MathUtil.getText(331), 1, 212), 1, 13, 244, 20);
        } catch (Exception e) {}
        drawSpriteCentered(174, 288);
    }

    private static void drawInterruptLoadingScreen() {
        int progress = 0;
        firstMissionLoading = false;
        System.out.println("Enter Into Menu_drawInterruptLoadingScreen()");
        for (int level = 0; level < cityCount; level++) {
            progress += cityGroupsReached[level];
        }
        int layout;
        if ((layout = progress + bonusProgress) == 0 && !inGame) {
            firstMissionLoading = true;
            System.out.println("Enter Into Menu_drawInterruptLoadingScreen() for the First Misstion");
            drawSplashAfterInterrupt();
            try {
                try {
                    if (sprites[11] == null) {
                        MathUtil.openPack("/6");
                        loadSpriteSafely(11, false);
                        MathUtil.closePack();
                    }
                } catch (Exception e) {}
                graphics.setClip(0, 0, CANVAS_WIDTH, 109);
                try {
                    fillPattern(graphics, 0, 0, CANVAS_WIDTH, 109);
                } catch (Exception e) {}
                graphics.setClip(0, 224, CANVAS_WIDTH, 96);
                graphics.setColor(0);
                graphics.fillRect(0, 224, CANVAS_WIDTH, 96);
                graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                graphics.setColor(-85727);
                graphics.fillRect(0, 107, CANVAS_WIDTH, 1);
                graphics.setColor(-85727);
                graphics.fillRect(0, 225, CANVAS_WIDTH, 1);
                graphics.setColor(-85727);
                if (sprites[11] == null) {
                    return;
                }
                try {
                    sprites[11].draw(graphics, 0, 148, 120, 0);
                    unloadSprite(11);
                    System.gc();
                } catch (Exception e) {
                    return;
                }
            } catch (Exception e) {}
            return;
        }
        drawSplashAfterInterrupt();
        try {
            graphics.setClip(0, 39, CANVAS_WIDTH, 254);
            int column = 0;
            try {
                for (; column < 5; column++) {
                    for (int row = 0; row < 6; row++) {
                        drawRgbClipped(graphics, cacheTable, 0, 50, column * 50, 39 + row * 50, 50, 50, true);
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            try {
                graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                graphics.setColor(-85727);
                graphics.drawLine(0, 40, CANVAS_WIDTH, 40);
                fillGradient(graphics, 0, 49, CANVAS_WIDTH, 15, 16750689, 16772961, true);
                graphics.setColor(-85727);
                graphics.drawLine(0, 293, CANVAS_WIDTH, 293);
            } catch (Exception e) {
                System.out.println(e);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        // Per layout: two text ids, bottom image, title frame (also the mission id), extra sprite offset, corner sprite.
        short[][] layouts = {{445, 446, -1, 1, -1, -1}, {455, 456, 7, -1, -1, 4}, {427, 428, -1, -1, -1, 4},
                {431, 432, -1, -1, -1, 4}, {447, 448, -1, 0, -1, -1}, {463, 464, -1, -1, 3, -1},
                {461, 462, -1, -1, 1, -1}, {435, 436, -1, -1, -1, 4}, {457, 458, 10, -1, -1, 5},
                {437, 438, -1, -1, -1, 5}, {449, 450, -1, 2, -1, -1}, {465, 466, -1, -1, 2, -1},
                {429, 430, -1, -1, -1, 5}, {433, 434, -1, -1, -1, 5}, {451, 452, -1, 4, -1, -1},
                {459, 460, 12, -1, -1, 6}, {467, 468, -1, -1, 0, -1}, {439, 440, -1, -1, -1, 6},
                {441, 442, -1, -1, -1, 6}, {469, 470, -1, -1, -1, 6}, {443, 444, -1, -1, -1, 6},
                {453, 454, -1, 3, -1, -1}};
        if (inGame) {
            for (int index = 0; index < layouts.length; index++) {
                if (missionCar() == layouts[index][3]) {
                    layout = index;
                    index = layouts.length;
                }
            }
        }
        if (!skipLoadingArt && layout < layouts.length) {
            if (sprites[50] == null && layouts[layout][3] != -1) {
                try {
                    MathUtil.openPack("/6");
                    loadSpriteSafely(50, true);
                    MathUtil.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][3] != -1 && sprites[50] != null) {
                try {
                    sprites[50].draw(graphics, layouts[layout][3], 120 - sprites[50].getFrameWidth(layouts[layout][3]) / 2, 74, 0);
                    unloadSprite(50);
                    System.gc();
                } catch (Exception e) {}
            }
            try {
                if (bottomImage == null && layouts[layout][2] != -1) {
                    try {
                        MathUtil.openPack("/5");
                        bottomImage = MathUtil.loadImage(layouts[layout][2]);
                        MathUtil.closePack();
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append(e).append(" in creatinf Bottom Image").toString());
                    }
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(e).append(" in if condition").toString());
            }
            if (bottomImage != null) {
                for (int x = 0; x < CANVAS_WIDTH; x += 176) {
                    try {
                        graphics.drawImage(bottomImage, x, 293, 36);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append(e).append(" in drawing Botton Image").toString());
                    }
                }
                bottomImage = null;
                System.gc();
            }
            if (layouts[layout][4] != -1 && sprites[7 + layouts[layout][4]] == null) {
                try {
                    MathUtil.openPack("/6");
                    loadSpriteSafely(7 + layouts[layout][4], false);
                    sprites[7 + layouts[layout][4]].palette = 2;
                    MathUtil.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][4] != -1 && sprites[7 + layouts[layout][4]] != null) {
                try {
                    sprites[7 + layouts[layout][4]].draw(graphics, 1, 0, 220, 0);
                    unloadSprite(7 + layouts[layout][4]);
                    System.gc();
                } catch (Exception e) {}
            }
            if (layouts[layout][5] != -1 && sprites[layouts[layout][5]] == null) {
                try {
                    MathUtil.openPack("/6");
                    loadSpriteSafely(layouts[layout][5], false);
                    MathUtil.closePack();
                } catch (Exception e) {}
            }
            if (layouts[layout][5] != -1 && sprites[layouts[layout][5]] != null) {
                try {
                    sprites[layouts[layout][5]].draw(graphics, 0, 6, 310, 0);
                    unloadSprite(layouts[layout][5]);
                    System.gc();
                } catch (Exception e) {}
            }
            System.out.println("Exit From Menu_drawInterruptLoadingScreen()");
            return;
        }
    }

    private static void drawLoading(boolean backgroundOnly) {
        int index = 0;
        firstMissionLoading = false;
        System.out.println("Game Loading.......");
        if(!backgroundOnly) {
            for(int item = 0; item < cityCount; ++item) {
                index += cityGroupsReached[item];
            }

            if((index += bonusProgress) == 0 && !inGame) {
                firstMissionLoading = true;
                drawLoadingScreen(graphics);
                return;
            }
        }

        setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        if(backgroundOnly) {
            drawMenuBackground(true);
        } else {
            try {
                drawTiledBackground(graphics);
            } catch (Exception e) {
            }

            int unusedIndex = 0;
            // Loading hints: title and body text ids, then stage, image and sprite indexes (-1 for none).
            short[][] hints = new short[][]{{(short)445, (short)446, (short)-1, (short)1, (short)-1, (short)-1}, {(short)455, (short)456, (short)7, (short)-1, (short)-1, (short)4}, {(short)427, (short)428, (short)-1, (short)-1, (short)-1, (short)4}, {(short)431, (short)432, (short)-1, (short)-1, (short)-1, (short)4}, {(short)447, (short)448, (short)-1, (short)0, (short)-1, (short)-1}, {(short)463, (short)464, (short)-1, (short)-1, (short)3, (short)-1}, {(short)461, (short)462, (short)-1, (short)-1, (short)1, (short)-1}, {(short)435, (short)436, (short)-1, (short)-1, (short)-1, (short)4}, {(short)457, (short)458, (short)10, (short)-1, (short)-1, (short)5}, {(short)437, (short)438, (short)-1, (short)-1, (short)-1, (short)5}, {(short)449, (short)450, (short)-1, (short)2, (short)-1, (short)-1}, {(short)465, (short)466, (short)-1, (short)-1, (short)2, (short)-1}, {(short)429, (short)430, (short)-1, (short)-1, (short)-1, (short)5}, {(short)433, (short)434, (short)-1, (short)-1, (short)-1, (short)5}, {(short)451, (short)452, (short)-1, (short)4, (short)-1, (short)-1}, {(short)459, (short)460, (short)12, (short)-1, (short)-1, (short)6}, {(short)467, (short)468, (short)-1, (short)-1, (short)0, (short)-1}, {(short)439, (short)440, (short)-1, (short)-1, (short)-1, (short)6}, {(short)441, (short)442, (short)-1, (short)-1, (short)-1, (short)6}, {(short)469, (short)470, (short)-1, (short)-1, (short)-1, (short)6}, {(short)443, (short)444, (short)-1, (short)-1, (short)-1, (short)6}, {(short)453, (short)454, (short)-1, (short)3, (short)-1, (short)-1}};
            if(inGame) {
                for(int row = 0; row < hints.length; ++row) {
                    if(missionCar() == hints[row][3]) {
                        index = row;
                        row = hints.length;
                    }
                }
            }

            if(!skipLoadingArt && index < hints.length) {
                try {
                    if(sprites[50] == null && hints[index][3] != -1) {
                        try {
                            MathUtil.openPack("/6");
                            loadSpriteSafely(50, true);
                            MathUtil.closePack();
                        } catch (Exception e) {
                        }
                    }

                    if(bottomImage == null && hints[index][2] != -1) {
                        try {
                            MathUtil.openPack("/5");
                            bottomImage = MathUtil.loadImage(hints[index][2]);
                            MathUtil.closePack();
                        } catch (Exception e) {
                        }
                    }

                    if(bottomImage != null) {
                        for(int x = 0; x < CANVAS_WIDTH; x += 176) {
                            try {
                                graphics.drawImage(bottomImage, x, 293, 36);
                            } catch (Exception e) {
                            }
                        }

                        bottomImage = null;
                        System.gc();
                    }

                    if(hints[index][4] != -1 && sprites[7 + hints[index][4]] == null) {
                        try {
                            MathUtil.openPack("/6");
                            loadSpriteSafely(7 + hints[index][4], false);
                            sprites[7 + hints[index][4]].palette = 2;
                            MathUtil.closePack();
                        } catch (Exception e) {
                        }
                    }

                    if(hints[index][4] != -1 && sprites[7 + hints[index][4]] != null) {
                        try {
                            sprites[7 + hints[index][4]].draw(graphics, 1, 0, 220, 0);
                            unloadSprite(7 + hints[index][4]);
                            System.gc();
                        } catch (Exception e) {
                        }
                    }

                    if(hints[index][5] != -1 && sprites[hints[index][5]] == null) {
                        try {
                            MathUtil.openPack("/6");
                            loadSpriteSafely(hints[index][5], false);
                            MathUtil.closePack();
                        } catch (Exception e) {
                        }
                    }

                    if(hints[index][5] != -1 && sprites[hints[index][5]] != null) {
                        try {
                            sprites[hints[index][5]].draw(graphics, 0, 6, 310, 0);
                            unloadSprite(hints[index][5]);
                            System.gc();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    drawTextId(hints[index][0], 0, 13, 50, 20);
                    drawTextBytesAlt(wrapText(MathUtil.getText(hints[index][1]), 1, 220), 1, 13, 74, 20);
                } catch (Exception e) {
                }
            } else {
                try {
                    drawTextId(425, 0, 13, 52, 20);
                    drawTextBytesAlt(wrapText(MathUtil.getText(426), 1, 220), 1, 13, 160, 6);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }

        try {
            drawSpriteCentered(174, 288);
        } catch (Exception e) {
        }
    }

    private static void drawFullProgress() {
        drawProgressBar(174, 288, 1, 1);
    }

    private static void drawSpriteCentered(int centerX, int centerY) {
        if(sprites[49] == null) {
            try {
                String openArchive = MathUtil.getOpenPack();
                boolean wasOpen = MathUtil.isPackOpen("/6");
                if(openArchive != null && openArchive != "/6") {
                    MathUtil.closePack();
                }

                if(!wasOpen) {
                    MathUtil.openPack("/6");
                }

                loadSpriteSafely(49, true);
                if(!wasOpen) {
                    MathUtil.closePack();
                }

                if(openArchive != null && openArchive != "/6") {
                    MathUtil.openPack(openArchive);
                }
            } catch (Exception e) {
                System.out.println("Error : e");
            }
        }

        try {
            int width = sprites[49].getFrameWidth(0);
            int height = sprites[49].getFrameHeight(0);
            int left = centerX - width / 2;
            int top = centerY - height / 2;
            graphics.setClip(left, top, width, height);
            sprites[49].draw(graphics, 0, left, top, 0);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void drawProgressBar(int centerX, int centerY, int done, int total) {
        try {
            int width = sprites[49].getFrameWidth(1);
            int height = sprites[49].getFrameHeight(1);
            int left = centerX - width / 2;
            int top = centerY - height / 2;
            graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            sprites[49].draw(graphics, 2, left, top, 0);
            drawTextBytes(concat(loadingLabels[textLanguage], new StringBuffer().append(" ").append(100 * done / total).append("%").toString().getBytes()), 1,
                    left + (width >> 1), top + height - 1, 17);
            graphics.setClip(left, top, width * done / total, height);
            sprites[49].draw(graphics, 1, left, top, 0);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void updateHasSelection() {
        nonDefaultLanguage = textLanguage != 0;
    }

    private static void drawMenuItems(int[] textIds) {
        if(fullRedraw) {
            setCursorPosition(0, 0 + menuCursor[menuDepth] * 19);
            fullRedraw = false;
            menuPhase = 0;
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            drawMenuBackground(false);
        }

        if(menuPhase == 0) {
            if(transitionValue < 4096) {
                setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                drawSoftkeys(true, true);
                ++menuPhase;
            }

            bannerSprites[0].palette = 0;

            for(int row = 0; row < textIds.length; ++row) {
                bannerSprites[0].palette = 0;
                drawTextId(textIds[row], 0, 18, 145 + row * 19, 6);
            }

            menuDirty[menuDepth] = true;
        }

        if(menuPhase == 1) {
            if(menuDirty[menuDepth]) {
                clearMenuRow(cursorY);
                drawTextId(textIds[previousCursor], 0, 18, 145 + previousCursor * 19, 6);
            }

            moveCursor(18, 145 + menuCursor[menuDepth] * 19);
            drawHighlightBar(cursorX, cursorY, true, 0);
            drawTextId(textIds[menuCursor[menuDepth]], 0, 18, 145 + menuCursor[menuDepth] * 19, 6);
        }

        menuDirty[menuDepth] = false;
    }

    static int missionCar()
    {
        if (quickPlay) {
            return quickPlayCar;
        }

        return objectiveCars[groupObjectives[currentStage][currentLevel]] & 0x7F;
    }

    private static void drawTiledBackground(Graphics g)
    {
        try {
            g.drawImage(menuBackground, 0, 0, 0);
        }
        catch (Exception ignored)
        {
        }
        g.setClip(0, 39, CANVAS_WIDTH, 254);
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 6; j++)
                drawRgbClipped(g, cacheTable, 0, 50, i * 50, 39 + j * 50, 50, 50, true);
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        g.setColor(-85727);
        g.drawLine(0, 40, CANVAS_WIDTH, 40);
        fillGradient(g, 0, 49, CANVAS_WIDTH, 15, 
            16750689, 16772961, true);

        g.setColor(-85727);
        g.drawLine(0, 293, CANVAS_WIDTH, 293);
    }

    private static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, boolean horizontal)
    {
        try
        {
            int stripX = x;
            int stripY = y;

            // channels are kept in 16.16 fixed point
            int fromRed = (fromColor >> 16 & 0xFF) << 16;
            int fromGreen = (fromColor >> 8 & 0xFF) << 16;
            int fromBlue = (fromColor & 0xFF) << 16;

            int toRed = (toColor >> 16 & 0xFF) << 16;
            int toGreen = (toColor >> 8 & 0xFF) << 16;
            int toBlue = (toColor & 0xFF) << 16;

            int redStep = (toRed - fromRed) / 32;
            int greenStep = (toGreen - fromGreen) / 32;
            int blueStep = (toBlue - fromBlue) / 32;
            for (int i = 0; i < 32; i++) {
                g.setColor(0xFF000000 | fromRed + redStep * i >> 16 << 16 | fromGreen + greenStep * i >> 16 << 8 | fromBlue + blueStep * i >> 16 << 0);

                if (horizontal) {
                    g.fillRect(stripX, stripY, (i + 1) * width / 32 - stripX, height);
                    stripX = x + (i + 1) * width / 32;
                }
                else {
                    g.fillRect(stripX, stripY, width, (i + 1) * height / 32 - stripY);
                    stripY = y + (i + 1) * height / 32;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x - offsetX, y - offsetY, width, height);
    }

    // Moves each object along its segments; an object that reaches a blocked segment turns around.
    private static void moveObjects(int elapsed) {
        for (int index = objectCount - 1; index >= 0; index--) {
            if (objectHeadings[index] == 0) {
                objectOffsets[index] += (5688 * elapsed >> 12) / 40;
                if (objectOffsets[index] <= 1024) {
                    continue;
                }
                objectSegments[index] = nextRow(objectSegments[index]);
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
                objectSegments[index] = previousRow(objectSegments[index]);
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
        if (segment >= 0 && segment < segmentCounts[player.track]) {
            int flags;
            int blockedForSide = (flags = segmentFlags[segmentOffsets[player.track] + segment] & 3) != 3 && flags != 1 ? 0 : 1;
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
    static int wrapAngle(int angle) {
        for (; angle > 1280 || angle < -1280; angle = angle > 1280 ? angle - 2048 : angle < -1280 ? angle + 2048 : angle) {}
        return angle;
    }

    private static void drawSpinner(int x, int y) {
        Actor.drawAnimated(sprites[47], 2, x, y, (int) (frameClock & 0x1ffL), 512);
    }

    private static int nextRow(int row) {
        for (int index = 0; index < 9; index++) {
            if (rowSegments[index] == row) {
                return rowSegments[index + 1];
            }
        }
        return row;
    }

    private static int previousRow(int row) {
        for (int index = 9; index > 0; index--) {
            if (rowSegments[index] == row) {
                return rowSegments[index - 1];
            }
        }
        return row;
    }

    // Runs one step of the staged loading sequence selected by actionFrame; returns true once loading has finished.
    private static boolean loadStageImages() throws Exception {
        System.gc();
        switch (actionFrame) {
            case 2:
                loadLevel(LAYOUT_SETTINGS[stage][0]);
                break;
            case 53:
                tileFlags = new int[22 + slotOffset + frameTotal][];
                frameStarts = new byte[9];
                frameCounts = new byte[9];
                chunkData = new byte[22 + slotOffset + frameTotal][];
                palList = new int[22 + slotOffset + frameTotal][];
                animData = new byte[22 + slotOffset + frameTotal][];
                usesAlpha = new boolean[22 + slotOffset + frameTotal];
                spritePaletteSlots = new byte[51][];
                nextPaletteSlot = 0;
                actorData = new byte[22 + slotOffset + frameTotal][];
                break;
            case 4:
                if (!saveUnread && autosavePending) {
                    saveGame(true);
                }
                autosavePending = false;
                break;
            case 52:
                addFrameCount(sprites[31], 3);
                addFrameCount(sprites[31], 4);
                addFrameCount(sprites[31], 5);
                break;
            case 56:
                cacheSpriteFrame(5, 22, 0, 0);
                cacheSpriteFrame(6, 22, 1, 0);
                cacheSpriteFrame(7, 22, 2, 0);
                cacheSpriteFrame(8, 22, 3, 0);
                cacheSpriteFrame(9, 22, 4, 0);
                cacheSpriteFrame(14, 15, 7, 0);
                break;
            case 58:
                loadAnimation(0, 15, 23, 0);
                loadAnimation(1, 15, 24, 0);
                loadAnimation(2, 15, 25, 0);
                loadAnimation(3, 15, 26, 0);
                loadAnimation(4, 15, 27, 0);
                loadAnimation(5, 15, 29, 0);
                break;
            case 50:
                activeItem = sprites[36];
                helpSprite = sprites[43];
                Actor.hudSprite = sprites[37];
                Actor.markerSprite = sprites[38];
                if (objectiveKind != 9 && objectiveKind != 10) {
                    Actor.playerCarSprite = sprites[activeEntityIndex];
                }
                Actor.carSprite = sprites[28];
                bottomLayer = sprites[42];
                Actor.effectImage = sprites[15];
                Actor.barSprite = sprites[17];
                Actor.shadowSprite = sprites[16];
                break;
            case 55: {
                int[] palettes = {0, 1, 2, 3};
                cacheSpriteFrame(0, 14, 0, palettes);
                cacheSpriteFrame(1, 14, 1, palettes);
                cacheSpriteFrame(2, 14, 2, palettes);
                cacheSpriteFrame(3, 14, 3, palettes);
                cacheSpriteFrame(4, 14, 4, palettes);
                break;
            }
            case 57: {
                int[] palettes;
                if (stage > 0) {
                    palettes = new int[3];
                    palettes[0] = 0;
                    palettes[1] = 1;
                    palettes[2] = 2;
                } else {
                    palettes = new int[1];
                    palettes[0] = 0;
                }
                cacheSpriteFrame(15, stageSpriteIndex, 0, palettes);
                cacheSpriteFrame(16, stageSpriteIndex, 1, palettes);
                cacheSpriteFrame(17, stageSpriteIndex, 2, palettes);
                cacheSpriteFrame(18, stageSpriteIndex, 3, palettes);
                cacheSpriteFrame(19, stageSpriteIndex, 4, palettes);
                cacheSpriteFrame(20, stageSpriteIndex, 5, palettes);
                break;
            }
            case 60:
                unloadSprite(14);
                unloadSprite(31);
                unloadSprite(44);
                System.gc();
                break;
            case 74:
                frameImages = new Image[1];
                frameImages[actionIndex] = MathUtil.loadImage(headerValues[2 + actionIndex]);
                actionIndex = 0;
                break;
            case 73:
                MathUtil.openPack("/5");
                skyImage = MathUtil.loadImage(headerValues[0]);
                sceneryImage = MathUtil.loadImage(headerValues[1]);
                if (headerValues[1] == 7) {
                    sceneryRightCap = MathUtil.loadImage(8);
                    sceneryLeftCap = MathUtil.loadImage(9);
                }
                levelImages = new Image[1][98];
                actionIndex = 0;
                break;
            case 75:
            case 76:
                loadingImage = MathUtil.loadImage(17);
                loadingImageAlt = MathUtil.loadImage(19);
                break;
            case 78:
                loadingImage = MathUtil.loadImage(18);
                sprites[19].setImage(loadingImage);
                loadingImage = null;
                System.gc();
                sprites[20].setImage(loadingImageAlt);
                loadingImageAlt = null;
                System.gc();
                MathUtil.closePack();
                break;
            case 77:
                sprites[18].setImage(loadingImage);
                loadingImage = null;
                System.gc();
                break;
            case 81:
                cacheSpriteFrame(10, 18, 0, 0);
                fadePalette(10, 0, -40, 1);
                fadePalette(10, 1, -50, 2);
                unloadSprite(18);
                cacheSpriteFrame(11, 19, 0, 0);
                fadePalette(11, 0, -40, 1);
                fadePalette(11, 1, -50, 2);
                unloadSprite(19);
                break;
            case 59:
                loadAnimation(6, 31, 3, 0);
                loadAnimation(7, 31, 4, 0);
                loadAnimation(8, 31, 5, 0);
                cacheSpriteFrame(12, 44, 0, 0);
                cacheSpriteFrame(13, 44, 2, 0);
                break;
            case 79:
                decodeBuffer = new int[1914];
                rebuildLevelImage(0);
                headerValues = null;
                decodeBuffer = null;
                break;
            case 80:
                mapData = new short[98];
                for (int i = 0; i < 98; i++) {
                    if (levelImages[0][i] == null) continue;
                    mapData[i] = (short)(levelImages[0][i].getWidth() / laneCount);
                }
                System.gc();
                break;
            case 61:
                frameTotal = 0;
                // every pixel that is not fully transparent becomes a translucent dark one
                for (int i = 0; i < sprites[16].palettes[0].length; ++i) {
                    if ((sprites[16].palettes[0][i] & ~0xFFFFFF) == 0) continue;
                    sprites[16].palettes[0][i] = 0x66000000;
                }
                if (objectiveKind != 9 && objectiveKind != 10) {
                    sprites[activeEntityIndex].configure(0, 0, -1, -1);
                    sprites[activeEntityIndex].build();
                }
                break;
            case 66:
                sprites[15].configure(0, 0, -1, -1);
                sprites[15].build();
                sprites[17].configure(0, 0, -1, -1);
                sprites[17].build();
                break;
            case 69:
                sprites[38].configure(0, 0, -1, -1);
                sprites[38].build();
                Actor.cursorSprite = sprites[32];
                break;
            case 64:
                sprites[32].configure(0, 0, -1, -1);
                sprites[32].build();
                break;
            case 65:
                sprites[42].configure(0, 0, -1, -1);
                sprites[42].build();
                break;
            case 70:
                sprites[36].configure(0, 0, -1, -1);
                sprites[36].build();
                sprites[43].configure(0, 0, -1, -1);
                sprites[43].build();
                break;
            case 68:
                sprites[37].configure(0, 0, -1, -1);
                sprites[37].build();
                break;
            case 67:
                sprites[16].configure(0, 0, -1, -1);
                sprites[16].build();
                break;
            case 72:
                spriteLoadQueued = null;
                initEffectTable();
                break;
            case 51:
                addFrameCount(sprites[15], 23);
                addFrameCount(sprites[15], 24);
                addFrameCount(sprites[15], 25);
                addFrameCount(sprites[15], 26);
                addFrameCount(sprites[15], 27);
                addFrameCount(sprites[15], 29);
                break;
            case 71:
                releaseLinks(true);
                break;
            case 11:
                queueSpriteLoad(activeEntityIndex);
                queueSpriteLoad(28);
                stageSpriteIndex = stage > 0 ? 30 : 29;
                queueSpriteLoad(stageSpriteIndex);
                queueSpriteLoad(32);
                queueSpriteLoad(31);
                queueSpriteLoad(42);
                queueSpriteLoad(14);
                queueSpriteLoad(22);
                queueSpriteLoad(44);
                queueSpriteLoad(2);
                actionIndex = 0;
                MathUtil.openPack("/6");
                break;
            case 82:
                if (quickPlay) {
                    objectiveKind = quickPlayKind;
                    nextState = 61;
                    break;
                }
                if (hasTarget) {
                    nextState = currentLevel == 0 && groupBriefings[currentStage] < 255 && !saveUnread ? 66 : 61;
                }
                break;
            case 7: {
                player = new Actor(0);
                int carId = quickPlay ? quickPlayCar : (objectiveKind = objectiveKinds[groupObjectives[currentStage][currentLevel]]) == 9 || objectiveKind == 10 ? 5 : objectiveCars[objectiveIndex];
                activeEntityIndex = loadCar(carId, player);
                backupPoliceCars = new Actor[2];
                for (int i = 0; i < 2; ++i) {
                    backupPoliceCars[i] = new Actor(6);
                    backupPoliceCars[i].stats = new short[31];
                    backupPoliceCars[i].stats[7] = 250;
                    backupPoliceCars[i].stats[11] = 200;
                }
                int enemyCount = screenMode == 85 ? 2 : 4;
                trafficCars = new Actor[4];
                for (int i = 0; i < enemyCount; ++i) {
                    trafficCars[i] = new Actor(2);
                    trafficCars[i].stats = new short[31];
                    trafficCars[i].stats[7] = 120;
                    trafficCars[i].stats[11] = 200;
                }
                rivalCars = new Actor[3];
                for (int i = 0; i < 3; ++i) {
                    rivalCars[i] = new Actor(1);
                    rivalCars[i].copyFrom(player);
                    rivalCars[i].stats[7] = 120;
                    rivalCars[i].stats[11] = 200;
                }
                policeCar = new Actor(3);
                loadCar(6, policeCar);
                policeCar.stats[11] = (short)(policeCar.stats[11] / 2);
                System.gc();
                break;
            }
            case 1:
                spriteLoadQueued = new boolean[51];
                rowSegments = new int[12];
                rowWorldX = new int[13];
                rowWorldDepth = new int[13];
                rowWorldZ = new int[13];
                rowStepX = new int[12];
                rowStepDepth = new int[12];
                rowStepZ = new int[12];
                rowScales = new int[13];
                rowClipBottom = new int[12];
                rowClipLeft = new int[13];
                rowClipWidth = new int[13];
                frontSpriteCounts = new short[12];
                entityGrid = new Actor[12][10];
                backSpriteCounts = new short[12];
                backSprites = new Actor[12][10];
                rowScreenX = new int[13];
                rowScreenY = new int[13];
                rowScreenWidths = new int[13];
                break;
            case 9:
                queueSpriteLoad(15);
                queueSpriteLoad(17);
                queueSpriteLoad(16);
                queueSpriteLoad(18);
                queueSpriteLoad(19);
                queueSpriteLoad(20);
                break;
            case 62:
                MathUtil.openPack("/6");
                loadSpriteSafely(7, false);
                MathUtil.closePack();
                System.gc();
                break;
            case 6: {
                int pack;
                MathUtil.openPack("/1");
                if (quickPlay) {
                    pickQuickPlayMission();
                    pack = 5;
                } else {
                    pack = stage == 0 ? 1 : (stage == 1 ? 2 : (stage == 2 ? 3 : 4));
                }
                MathUtil.selectEntry(pack);
                groupCount = MathUtil.readByte();
                groupIds = new int[groupCount];
                groupSizes = new int[groupCount];
                groupItems = new int[groupCount][];
                groupSpriteSlots = new int[groupCount];
                levelProgress = new int[groupCount];
                colGaps = new int[groupCount];
                groupStartTracks = new int[groupCount];
                groupStartSegments = new int[groupCount];
                groupStartDirections = new int[groupCount];
                colOffsets = new int[groupCount];
                rowWeights = new int[groupCount];
                colWeights = new int[groupCount];
                groupObjectiveCounts = new int[groupCount];
                groupObjectives = new int[groupCount][];
                levelEnemy = new int[groupCount];
                enemyLayout = new int[groupCount][];
                animFrameCount = new int[groupCount];
                animFrames = new int[groupCount][];
                groupBriefings = new int[groupCount];
                closedList = new int[groupCount];
                nodeScores = new int[groupCount];
                nodeHeights = new int[groupCount];
                for (int i = 0; i < groupCount; ++i) {
                    groupIds[i] = MathUtil.readShort();
                    groupSizes[i] = MathUtil.readByte();
                    groupItems[i] = new int[groupSizes[i]];
                    for (int j = 0; j < groupSizes[i]; ++j) {
                        groupItems[i][j] = MathUtil.readShort();
                    }
                    groupSpriteSlots[i] = MathUtil.readByte();
                    levelProgress[i] = MathUtil.readShort();
                    colGaps[i] = MathUtil.readByte();
                    groupStartTracks[i] = MathUtil.readByte();
                    groupStartSegments[i] = MathUtil.readByte();
                    groupStartDirections[i] = MathUtil.readByte();
                    colWeights[i] = MathUtil.readByte();
                    colOffsets[i] = MathUtil.readByte();
                    rowWeights[i] = MathUtil.readByte();
                    groupObjectiveCounts[i] = MathUtil.readByte();
                    groupObjectives[i] = new int[groupObjectiveCounts[i]];
                    for (int j = 0; j < groupObjectiveCounts[i]; ++j) {
                        groupObjectives[i][j] = MathUtil.readByte();
                    }
                    levelEnemy[i] = MathUtil.readByte();
                    enemyLayout[i] = new int[levelEnemy[i]];
                    for (int j = 0; j < levelEnemy[i]; ++j) {
                        enemyLayout[i][j] = MathUtil.readByte();
                    }
                    animFrameCount[i] = MathUtil.readByte();
                    animFrames[i] = new int[animFrameCount[i]];
                    for (int j = 0; j < animFrameCount[i]; ++j) {
                        animFrames[i][j] = MathUtil.readByte();
                    }
                    groupBriefings[i] = MathUtil.readByte();
                    closedList[i] = MathUtil.readByte();
                    nodeScores[i] = MathUtil.readByte();
                    nodeHeights[i] = MathUtil.readByte();
                }
                if (!quickPlay) {
                    objectiveIndex = groupObjectives[currentStage][currentLevel];
                }
                objectiveCount = MathUtil.readByte();
                objectiveNames = new int[objectiveCount];
                actorStepCounts = new int[objectiveCount];
                actorPaths = new int[objectiveCount][];
                objectiveMessages = new int[objectiveCount];
                objectiveHudLabels = new int[objectiveCount];
                objectiveTimeLimits = new int[objectiveCount];
                objectiveKinds = new int[objectiveCount];
                objectiveTargetStreets = new int[objectiveCount];
                objectiveFelonies = new int[objectiveCount];
                objectiveBonusSeconds = new int[objectiveCount];
                objectiveHealth = new int[objectiveCount];
                objectiveNitro = new int[objectiveCount];
                objectiveAmmo = new int[objectiveCount];
                objectiveWeapons = new int[objectiveCount];
                actorWidths = new int[objectiveCount];
                objectiveTargetTracks = new int[objectiveCount];
                objectiveTargetSegments = new int[objectiveCount];
                objectiveRivalCounts = new int[objectiveCount];
                objectiveRivals = new int[objectiveCount][];
                GameCanvas.objectiveTargetShown = new boolean[objectiveCount];
                objectiveRewards = new int[objectiveCount];
                objectiveUpgradeCounts = new int[objectiveCount];
                objectiveUpgrades = new int[objectiveCount][];
                objectiveCounters = new int[objectiveCount];
                objectiveCounterLimits = new int[objectiveCount];
                actorFrameCounts = new int[objectiveCount];
                checkpointTracks = new int[objectiveCount][];
                checkpointSegments = new int[objectiveCount][];
                objectiveStartDirections = new byte[objectiveCount];
                targetGroupCounts = new byte[objectiveCount];
                targetGroupTracks = new byte[objectiveCount][];
                targetGroupSegments = new byte[objectiveCount][];
                targetGroupLaterals = new int[objectiveCount][];
                targetGroupHealth = new byte[objectiveCount][];
                targetGroupStates = new byte[objectiveCount][];
                targetGroupTimers = new byte[objectiveCount][];
                targetGroupMoves = new boolean[objectiveCount][];
                targetGroupFirstCooldowns = new int[objectiveCount][];
                targetGroupCooldowns = new int[objectiveCount][];
                targetGroupSizes = new byte[objectiveCount][];
                objectiveCars = new int[objectiveCount];
                actorRepeats = new int[objectiveCount];
                for (int i = 0; i < objectiveCount; ++i) {
                    objectiveNames[i] = MathUtil.readShort();
                    actorStepCounts[i] = MathUtil.readByte();
                    actorPaths[i] = new int[actorStepCounts[i]];
                    for (int j = 0; j < actorStepCounts[i]; ++j) {
                        actorPaths[i][j] = MathUtil.readShort();
                    }
                    objectiveMessages[i] = MathUtil.readShort();
                    objectiveHudLabels[i] = MathUtil.readShort();
                    objectiveCars[i] = MathUtil.readByte();
                    objectiveTimeLimits[i] = MathUtil.readShort();
                    objectiveKinds[i] = MathUtil.readByte();
                    objectiveTargetStreets[i] = MathUtil.readShort();
                    objectiveCounterLimits[i] = MathUtil.readShort();
                    actorFrameCounts[i] = MathUtil.readByte();
                    checkpointTracks[i] = new int[actorFrameCounts[i] + 1];
                    for (int j = 0; j < actorFrameCounts[i]; ++j) {
                        checkpointTracks[i][j] = MathUtil.readByte();
                    }
                    actorFrameCounts[i] = MathUtil.readByte();
                    checkpointSegments[i] = new int[actorFrameCounts[i] + 1];
                    for (int j = 0; j < actorFrameCounts[i]; ++j) {
                        checkpointSegments[i][j] = MathUtil.readByte();
                    }
                    objectiveBonusSeconds[i] = MathUtil.readByte();
                    objectiveStartDirections[i] = (byte)MathUtil.readByte();
                    targetGroupCounts[i] = (byte)MathUtil.readByte();
                    targetGroupTracks[i] = new byte[targetGroupCounts[i] + 1];
                    targetGroupSegments[i] = new byte[targetGroupCounts[i] + 1];
                    targetGroupLaterals[i] = new int[targetGroupCounts[i] + 1];
                    targetGroupHealth[i] = new byte[targetGroupCounts[i] + 1];
                    targetGroupStates[i] = new byte[targetGroupCounts[i] + 1];
                    targetGroupTimers[i] = new byte[targetGroupCounts[i] + 1];
                    targetGroupMoves[i] = new boolean[targetGroupCounts[i] + 1];
                    targetGroupFirstCooldowns[i] = new int[targetGroupCounts[i] + 1];
                    targetGroupCooldowns[i] = new int[targetGroupCounts[i] + 1];
                    targetGroupSizes[i] = new byte[targetGroupCounts[i] + 1];
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupTracks[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupSegments[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupLaterals[i][j] = MathUtil.readShort();
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupHealth[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupStates[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupTimers[i][j] = (byte)MathUtil.readByte();
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupMoves[i][j] = MathUtil.readByte() == 1;
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupFirstCooldowns[i][j] = MathUtil.readShort();
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupCooldowns[i][j] = MathUtil.readShort();
                    }
                    for (int j = 0; j < targetGroupCounts[i]; ++j) {
                        targetGroupSizes[i][j] = (byte)MathUtil.readByte();
                    }
                    objectiveFelonies[i] = MathUtil.readByte();
                    objectiveHealth[i] = MathUtil.readByte();
                    objectiveNitro[i] = MathUtil.readByte();
                    objectiveAmmo[i] = MathUtil.readByte();
                    objectiveWeapons[i] = MathUtil.readByte();
                    actorWidths[i] = MathUtil.readByte();
                    objectiveTargetTracks[i] = MathUtil.readByte();
                    checkpointTracks[i][checkpointTracks[i].length - 1] = objectiveTargetTracks[i];
                    objectiveTargetSegments[i] = MathUtil.readByte();
                    checkpointSegments[i][checkpointSegments[i].length - 1] = objectiveTargetSegments[i];
                    GameCanvas.objectiveTargetShown[i] = (MathUtil.readByte() & 1) == 1;
                    objectiveRewards[i] = MathUtil.readShort();
                    objectiveUpgradeCounts[i] = MathUtil.readByte();
                    objectiveUpgrades[i] = new int[objectiveUpgradeCounts[i]];
                    for (int j = 0; j < objectiveUpgradeCounts[i]; ++j) {
                        objectiveUpgrades[i][j] = MathUtil.readByte();
                    }
                    objectiveRivalCounts[i] = MathUtil.readByte();
                    objectiveRivals[i] = new int[objectiveRivalCounts[i]];
                    for (int j = 0; j < objectiveRivalCounts[i]; ++j) {
                        objectiveRivals[i][j] = MathUtil.readByte();
                    }
                    actorRepeats[i] = MathUtil.readByte();
                }
                rivalCount = MathUtil.readByte();
                rivalStartDirections = new int[rivalCount];
                effectX3 = new int[rivalCount];
                rivalStartTracks = new int[rivalCount];
                rivalStartSegments = new int[rivalCount];
                effectFrames = new int[rivalCount];
                effectPartCounts = new int[rivalCount];
                effectEndCounts = new int[rivalCount];
                effectSpeeds = new int[rivalCount];
                effectLifetimes = new int[rivalCount];
                rivalTurns = new int[objectiveCount][];
                rivalTurnsReversed = new int[objectiveCount][];
                effectColors = new int[rivalCount];
                rivalAlphas = new int[rivalCount];
                rivalSpeeds = new int[rivalCount];
                rivalKinds = new int[rivalCount];
                rivalFlags = new int[rivalCount];
                rivalLayers = new int[rivalCount];
                GameCanvas.rivalLooping = new boolean[rivalCount];
                rivalTimers = new int[rivalCount];
                dropKinds = new int[rivalCount];
                dropCounts = new int[rivalCount];
                for (int i = 0; i < rivalCount; ++i) {
                    rivalStartDirections[i] = MathUtil.readByte();
                    effectX3[i] = MathUtil.readByte();
                    rivalStartTracks[i] = MathUtil.readByte();
                    rivalStartSegments[i] = MathUtil.readByte();
                    effectFrames[i] = MathUtil.readByte();
                    effectSpeeds[i] = MathUtil.readByte();
                    effectLifetimes[i] = MathUtil.readByte();
                    effectPartCounts[i] = MathUtil.readByte();
                    rivalTurns[i] = new int[effectPartCounts[i]];
                    for (int j = 0; j < effectPartCounts[i]; ++j) {
                        rivalTurns[i][j] = MathUtil.readByte();
                    }
                    effectEndCounts[i] = MathUtil.readByte();
                    rivalTurnsReversed[i] = new int[effectEndCounts[i]];
                    for (int j = 0; j < effectEndCounts[i]; ++j) {
                        rivalTurnsReversed[i][j] = MathUtil.readByte();
                    }
                    effectColors[i] = MathUtil.readByte();
                    rivalAlphas[i] = MathUtil.readShort();
                    rivalSpeeds[i] = MathUtil.readShort();
                    rivalKinds[i] = MathUtil.readByte();
                    rivalFlags[i] = MathUtil.readByte();
                    rivalLayers[i] = MathUtil.readByte();
                    GameCanvas.rivalLooping[i] = MathUtil.readByte() == 1;
                    rivalTimers[i] = MathUtil.readByte();
                    dropKinds[i] = MathUtil.readByte();
                    dropCounts[i] = MathUtil.readByte();
                }
                briefingCount = MathUtil.readByte();
                briefingImages = new int[briefingCount];
                spawnLengthsA = new int[briefingCount];
                spawnCountsA = new int[briefingCount];
                spawnTimesA = new int[briefingCount];
                briefingPageCounts = new int[briefingCount];
                spawnRates = new int[briefingCount];
                briefingExtraCounts = new int[briefingCount];
                briefingSpeakerSides = new int[briefingCount][];
                briefingLeftPortraits = new int[briefingCount][];
                briefingRightPortraits = new int[briefingCount][];
                briefingTexts = new int[briefingCount][];
                briefingAnims = new int[briefingCount][];
                briefingExtraSprites = new int[briefingCount][];
                for (int i = 0; i < briefingCount; ++i) {
                    briefingImages[i] = MathUtil.readByte();
                    if (briefingImages[i] == 0) {
                        briefingImages[i] = -1;
                    }
                    spawnLengthsA[i] = MathUtil.readByte();
                    briefingSpeakerSides[i] = new int[spawnLengthsA[i]];
                    for (int j = 0; j < spawnLengthsA[i]; ++j) {
                        briefingSpeakerSides[i][j] = MathUtil.readByte();
                    }
                    spawnCountsA[i] = MathUtil.readByte();
                    briefingLeftPortraits[i] = new int[spawnCountsA[i]];
                    for (int j = 0; j < spawnCountsA[i]; ++j) {
                        briefingLeftPortraits[i][j] = MathUtil.readByte();
                    }
                    spawnTimesA[i] = MathUtil.readByte();
                    briefingRightPortraits[i] = new int[spawnTimesA[i]];
                    for (int j = 0; j < spawnTimesA[i]; ++j) {
                        briefingRightPortraits[i][j] = MathUtil.readByte();
                    }
                    briefingPageCounts[i] = MathUtil.readByte();
                    briefingTexts[i] = new int[briefingPageCounts[i]];
                    for (int j = 0; j < briefingPageCounts[i]; ++j) {
                        briefingTexts[i][j] = MathUtil.readShort();
                    }
                    spawnRates[i] = MathUtil.readByte();
                    briefingAnims[i] = new int[spawnRates[i]];
                    for (int j = 0; j < spawnRates[i]; ++j) {
                        briefingAnims[i][j] = MathUtil.readByte();
                    }
                    briefingExtraCounts[i] = MathUtil.readByte();
                    briefingExtraSprites[i] = new int[briefingExtraCounts[i]];
                    for (int j = 0; j < briefingExtraCounts[i]; ++j) {
                        briefingExtraSprites[i][j] = MathUtil.readByte();
                    }
                }
                upgradeItemCount = (byte)MathUtil.readByte();
                upgradeSlots = new byte[upgradeItemCount];
                musicData = new byte[upgradeItemCount];
                upgradeCosts = new int[upgradeItemCount];
                for (int i = 0; i < upgradeItemCount; ++i) {
                    byte packed = (byte)MathUtil.readByte();
                    upgradeSlots[i] = (byte)(packed & 15);
                    musicData[i] = (byte)((packed & 240) >> 4);
                    upgradeCosts[i] = MathUtil.readShort();
                }
                soundCount = MathUtil.readByte();
                shotPower = new int[soundCount];
                shotRange = new int[soundCount];
                shotSpeed = new int[soundCount];
                shotDamageA = new int[soundCount];
                shotDamageB = new int[soundCount];
                shotAngleA = new int[soundCount];
                shotAngleB = new int[soundCount];
                shotSpread = new int[soundCount];
                shotOffsetA = new int[soundCount];
                shotOffsetB = new int[soundCount];
                shotOffsetC = new int[soundCount];
                shotFlagsA = new int[soundCount];
                shotFlagsB = new int[soundCount];
                shotFlagsC = new int[soundCount];
                for (int i = 0; i < soundCount; ++i) {
                    shotPower[i] = MathUtil.readByte();
                    shotRange[i] = MathUtil.readShort();
                    shotSpeed[i] = MathUtil.readShort();
                    shotDamageA[i] = MathUtil.readByte();
                    shotDamageB[i] = MathUtil.readByte();
                    shotAngleA[i] = MathUtil.readByte();
                    shotAngleB[i] = MathUtil.readByte();
                    shotSpread[i] = MathUtil.readByte();
                    shotOffsetA[i] = MathUtil.readByte() * 10;
                    shotOffsetB[i] = MathUtil.readByte() * 10;
                    shotOffsetC[i] = MathUtil.readByte() * 10;
                    shotFlagsA[i] = (short)MathUtil.readShort();
                    shotFlagsB[i] = (short)MathUtil.readShort();
                    shotFlagsC[i] = MathUtil.readByte() * 1000;
                }
                MathUtil.closePack();
                allocEffectBuffers();
                break;
            }
            case 10:
                queueSpriteLoad(36);
                queueSpriteLoad(37);
                queueSpriteLoad(43);
                queueSpriteLoad(38);
                break;
            case 63:
                break;
            case 3:
                loadMap();
                break;
            case 5: {
                MathUtil.openPack("/7");
                MathUtil.loadSound(11);
                MathUtil.loadSound(12);
                MathUtil.closePack();
                playStageMusic();
                break;
            }
            case 0:
                break;
            case 8:
                spriteLoadQueueCount = 0;
                releaseLinks(false);
                break;
            case 83:
                System.gc();
                if (overlayImage != null) {
                    return true;
                }
                if (nextState != 70 && !quickPlay) {
                    break;
                }
                MathUtil.openPack("/5");
                overlayImage = MathUtil.loadImage(13);
                if (fadeBuffer == null || fadeBuffer.length != 2500) {
                    fadeBuffer = new int[2500];
                    for (int i = 0; i < 2500; i++) {
                        fadeBuffer[i] = -1002423225;
                    }
                }
                MathUtil.closePack();
                System.gc();
                break;
            case 84:
                if (quickPlay) {
                    return true;
                }
                MathUtil.openPack("/6");
                if (stage <= 0) {
                    currentStage = 0;
                }
                loadSpriteSafely(groupSpriteSlots[currentStage], false);
                break;
            case 85:
                MathUtil.closePack();
                return true;
            case 54:
                break;
            default:
                if (spriteLoadQueueCount > 0) {
                    while (actionIndex < 51 && !spriteLoadQueued[actionIndex]) {
                        ++actionIndex;
                    }
                    if (actionIndex >= 51) {
                        actionIndex = 0;
                        spriteLoadQueueCount = 0;
                        MathUtil.closePack();
                        break;
                    }
                    loadSpriteSafely(actionIndex, false);
                    System.gc();
                    ++actionIndex;
                }
                break;
        }
        ++actionFrame;
        return false;
    }

    private static void loadLevel(int level) {
        try {
            cursorPos = new int[2];
            selectedIndex = -1;
            MathUtil.openPack("/2");
            MathUtil.selectEntry(level);
            headerValues = new int[7];
            headerValues[0] = MathUtil.readByte();
            headerValues[1] = MathUtil.readByte();
            skyBaseX = MathUtil.readByte();
            panelWidth = MathUtil.readByte();
            panelHeight = MathUtil.readByte();
            nearLinePos = MathUtil.readByte();
            skyColor = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            groundColor = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            bottomColor = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            roadFogColor = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            shapeFogColor = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            fogNear = MathUtil.readShort();
            fogEnd = MathUtil.readShort();
            headerValues[2] = MathUtil.readByte();
            headerValues[3] = MathUtil.readByte();
            headerValues[4] = MathUtil.readShort();
            headerValues[5] = MathUtil.readShort();
            headerValues[6] = MathUtil.readShort();
            headerValues[5] = headerValues[5] > 32767 ? 65535 - headerValues[5] : headerValues[5];
            headerValues[6] = headerValues[6] > 32767 ? 65535 - headerValues[6] : headerValues[6];
            defaultColor = MathUtil.readShort();
            altColor = MathUtil.readShort();
            uiRelPw = MathUtil.readShort();
            uiRelStr = MathUtil.readShort();
            uiRelSpX = MathUtil.readShort();
            uiRelSpY = MathUtil.readShort();
            colorBack = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorFront = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            halfRoadWidth = MathUtil.readShort();
            rowLength = MathUtil.readShort();
            roadLengthB = MathUtil.readShort();
            groundColorA = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            groundColorB = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            // High nibble: lane count, low nibble: bit mask of active lanes
            byte laneInfo = (byte) MathUtil.readByte();
            laneCount = (byte) ((laneInfo & 0x70) >> 4);
            laneMask = (byte) (laneInfo & 0xf);
            laneWidth = halfRoadWidth * 2 / laneCount;
            laneStartX = -(laneWidth * laneCount) / 2 + laneWidth / 2;
            activeLaneCount = 0;
            for (int i = 0; i < laneCount; i++) {
                if ((laneMask >> i & 1) == 1)
                    activeLaneCount++;
            }
            shadowColor = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            shadowColor = -12303292;
            itemColor2 = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            specialIndex = MathUtil.readByte();
            if (specialIndex == 255)
                specialIndex = -1;
            colorLight = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorBottomAlt = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorDark = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorDarkAlt = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorEdge = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            iconX = MathUtil.readShort();
            iconY = MathUtil.readShort();
            iconWidth = MathUtil.readShort();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            extraOffset = MathUtil.readShort();
            colorBlend = MathUtil.readByte();
            darkColorB = MathUtil.readByte();
            lightColorA = MathUtil.readByte();
            highlightShade = MathUtil.readByte();
            colorBandCount = MathUtil.readShort();
            if (colorBandCount != 0) {
                polyColors = new int[colorBandCount];
                shapeSides = new short[colorBandCount];
                shapeOffsets = new short[colorBandCount];
                for (int i = 0; i < colorBandCount; i++) {
                    polyColors[i] = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
                    shapeSides[i] = (short) MathUtil.readShort();
                    shapeOffsets[i] = (short) MathUtil.readShort();
                }
            } else {
                polyColors = null;
                shapeSides = null;
                shapeOffsets = null;
            }
            slotOffset = MathUtil.readShort();
            if (slotOffset > 0) {
                sceneryX = new int[slotOffset];
                bottomOffsets = new int[slotOffset];
                actorSprites = new short[slotOffset][];
                attachedSprites = new short[slotOffset][];
                sceneryTypes = new int[slotOffset];
                for (int i = 0; i < slotOffset; i++) {
                    int spriteIndex = MathUtil.readByte();
                    if (spriteIndex == 255)
                        spriteIndex = -1;
                    int spriteFrame = MathUtil.readByte();
                    if (spriteFrame == 255)
                        spriteFrame = -1;
                    int typeLow = MathUtil.readByte();
                    if (typeLow == 255)
                        typeLow = -1;
                    int typeHigh = MathUtil.readShort();
                    int attachedIndex = MathUtil.readByte();
                    if (attachedIndex == 255)
                        attachedIndex = -1;
                    int attachedFrame = MathUtil.readByte();
                    if (attachedFrame == 255)
                        attachedFrame = -1;
                    sceneryTypes[i] = typeLow + (typeHigh * 10);
                    if (spriteIndex >= 0 && spriteFrame >= 0) {
                        actorSprites[i] = new short[2];
                        actorSprites[i][0] = (short) spriteIndex;
                        actorSprites[i][1] = (short) spriteFrame;
                    }
                    if (attachedIndex >= 0 && attachedFrame >= 0) {
                        attachedSprites[i] = new short[3];
                        attachedSprites[i][0] = (short) attachedIndex;
                        attachedSprites[i][1] = (short) attachedFrame;
                        attachedSprites[i][2] = 0;
                    }
                    sceneryX[i] = MathUtil.readShort();
                    bottomOffsets[i] = MathUtil.readShort();
                }
            }
            pathCount = MathUtil.readShort();
            if (pathCount > 0) {
                shapePartCounts = new byte[pathCount];
                shapeData = new short[pathCount][];
                pathPoints = new short[pathCount][];
                pathTypes = new int[pathCount];
                for (int i = 0; i < pathCount; i++) {
                    int typeLow = MathUtil.readByte();
                    int typeHigh = MathUtil.readShort();
                    pathTypes[i] = typeHigh * 10 + typeLow;
                    int pointCount = MathUtil.readByte();
                    if (pointCount > 0) {
                        pathPoints[i] = new short[pointCount * 2];
                        for (int j = 0; j < pathPoints[i].length; j++)
                            pathPoints[i][j] = (short) MathUtil.readShort();
                    }
                    shapePartCounts[i] = (byte) MathUtil.readByte();
                    shapeData[i] = new short[shapePartCounts[i] * 11];
                    // Each shape takes 11 entries: kind, then kind-specific values
                    for (int j = 0; j < shapePartCounts[i]; j++) {
                        int base = j * 11;
                        byte kind = (byte) MathUtil.readByte();
                        if (kind == 0) {
                            shapeData[i][base + 0] = kind;
                            shapeData[i][base + 2] = (short) MathUtil.readByte();
                            shapeData[i][base + 3] = (short) MathUtil.readByte();
                            shapeData[i][base + 4] = (short) MathUtil.readByte();
                        } else if (kind == 2) {
                            shapeData[i][base + 0] = kind;
                            shapeData[i][base + 2] = (short) MathUtil.readShort();
                            shapeData[i][base + 4] = (short) MathUtil.readShort();
                            shapeData[i][base + 3] = (short) MathUtil.readShort();
                            shapeData[i][base + 5] = (short) MathUtil.readShort();
                            shapeData[i][base + 7] = (short) MathUtil.readShort();
                            shapeData[i][base + 6] = (short) MathUtil.readShort();
                            shapeData[i][base + 8] = (short) MathUtil.readShort();
                            shapeData[i][base + 10] = (short) MathUtil.readShort();
                            shapeData[i][base + 9] = (short) MathUtil.readShort();
                            shapeData[i][base + 1] = (short) MathUtil.readShort();
                        } else if (kind == 1 || kind == 3) {
                            shapeData[i][base + 0] = kind;
                            shapeData[i][base + 2] = (short) MathUtil.readShort();
                            shapeData[i][base + 4] = (short) MathUtil.readShort();
                            shapeData[i][base + 3] = (short) MathUtil.readShort();
                            shapeData[i][base + 5] = (short) MathUtil.readShort();
                            shapeData[i][base + 7] = (short) MathUtil.readShort();
                            shapeData[i][base + 6] = (short) MathUtil.readShort();
                            shapeData[i][base + 1] = (short) MathUtil.readShort();
                        }
                    }
                }
            }
            zoneCount = MathUtil.readShort();
            if (zoneCount > 0) {
                bandLeft = new int[zoneCount];
                bandRight = new int[zoneCount];
                fillColorsLeft = new int[zoneCount][2];
                edgeColorsLeft = new int[zoneCount][2];
                fillColorsRight = new int[zoneCount][2];
                edgeColorsRight = new int[zoneCount][2];
                hitboxKinds = new byte[zoneCount];
                edgeTexA = new byte[zoneCount];
                faceTextures = new byte[zoneCount][2];
                edgeTexB = new byte[zoneCount];
                for (int i = 0; i < zoneCount; i++) {
                    bandLeft[i] = MathUtil.readShort();
                    bandRight[i] = MathUtil.readShort();
                    for (int j = 0; j < 2; j++)
                        fillColorsLeft[i][j] = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
                    for (int j = 0; j < 2; j++)
                        edgeColorsLeft[i][j] = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
                    for (int j = 0; j < 2; j++)
                        fillColorsRight[i][j] = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
                    for (int j = 0; j < 2; j++)
                        edgeColorsRight[i][j] = 0xFF000000 | (MathUtil.readByte()) << 16 | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
                    hitboxKinds[i] = (byte) MathUtil.readByte();
                    edgeTexA[i] = (byte) MathUtil.readByte();
                    faceTextures[i][0] = (byte) MathUtil.readByte();
                    faceTextures[i][1] = (byte) MathUtil.readByte();
                    edgeTexB[i] = (byte) MathUtil.readByte();
                }
            }
            freeSlot = MathUtil.readShort();
            if (freeSlot > 0) {
                roadsideObjectTypes = new byte[freeSlot + 2];
                roadsideObjectOffsets = new short[freeSlot + 2];
                for (int i = 0; i < freeSlot; i++) {
                    roadsideObjectTypes[i] = (byte) MathUtil.readByte();
                    roadsideObjectOffsets[i] = (short) MathUtil.readShort();
                }
            }
            Actor.coords = new int[4][];
            for (int i = 0; i < 4; i++) {
                Actor.coords[i] = new int[2];
            }
            entityCount = MathUtil.readShort();
            trackStreetIds = new int[entityCount];
            segmentCounts = new byte[entityCount];
            segmentOffsets = new short[entityCount];
            trackEndNodes = new byte[entityCount];
            trackStartNodes = new byte[entityCount];
            trackBandSets = new byte[entityCount];
            trackBandSetsReversed = new byte[entityCount];
            curveData = new short[entityCount][];
            columnFlags = new boolean[entityCount][];
            columnKinds = new byte[entityCount][];
            int[][] columnBuffers = new int[entityCount][];
            short totalSegments = 0;
            for (int i = 0; i < entityCount; i++) {
                segmentOffsets[i] = totalSegments;
                totalSegments += segmentCounts[i] = (byte) MathUtil.readByte();
                columnBuffers[i] = new int[segmentCounts[i]];
            }
            rowCurves = new byte[totalSegments];
            heightData = new byte[totalSegments];
            segmentFlags = new byte[totalSegments];
            for (int i = 0; i < entityCount; i++) {
                trackStreetIds[i] = MathUtil.readShort();
                trackEndNodes[i] = (byte) MathUtil.readByte();
                trackStartNodes[i] = (byte) MathUtil.readByte();
                trackBandSets[i] = (byte) MathUtil.readByte();
                trackBandSetsReversed[i] = (byte) MathUtil.readByte();
                for (int j = 0; j < segmentCounts[i]; j++) {
                    // Two signed 5-bit angles (degrees) and a 6-bit length packed in one short
                    int packed = MathUtil.readShort();
                    int angleX = (packed >> 11) & 0x1F;
                    if (angleX > 15)
                        angleX -= 32;
                    rowCurves[segmentOffsets[i] + j] = (byte) ((angleX << 11) / 360);

                    int angleY = (packed >> 6) & 0x1F;
                    if (angleY > 15)
                        angleY -= 32;
                    heightData[segmentOffsets[i] + j] = (byte) ((angleY << 11) / 360);

                    segmentFlags[segmentOffsets[i] + j] = (byte) (packed & 0x3F);
                }

                curveData[i] = new short[segmentCounts[i]];
                columnFlags[i] = new boolean[segmentCounts[i]];

                for (int j = 0; j < segmentCounts[i]; j++) {
                    short addVal = (short) MathUtil.readShort();
                    curveData[i][j] = addVal;
                }
                for (int j = 0; j < segmentCounts[i]; j++)
                    columnFlags[i][j] = MathUtil.readByte() == 1;

                columnKinds[i] = new byte[segmentCounts[i]];
                for (int j = 0; j < segmentCounts[i]; j++)
                    columnKinds[i][j] = (byte) MathUtil.readByte();
            }

            nodeCount = MathUtil.readShort();
            nodeSizes = new int[nodeCount];
            neighbourTable = new int[nodeCount][4];
            edgeBuffer = new short[nodeCount][];
            detailTable = new short[nodeCount][];
            groupFlags = new byte[nodeCount][];
            firstSlotHeight = 0;
            for (int i = 0; i < nodeCount; i++) {
                nodeSizes[i] = MathUtil.readShort();
                neighbourTable[i][0] = MathUtil.readByte();
                neighbourTable[i][1] = MathUtil.readByte();
                neighbourTable[i][2] = MathUtil.readByte();
                neighbourTable[i][3] = MathUtil.readByte();

                edgeBuffer[i] = new short[nodeSizes[i] * 2];
                detailTable[i] = new short[nodeSizes[i] * 2];
                groupFlags[i] = new byte[nodeSizes[i] * 2];

                for (int j = 0; j < nodeSizes[i] * 2; j++) {
                    short addVal = (short) MathUtil.readShort();
                    edgeBuffer[i][j] = addVal;
                }

                for (int j = 0; j < nodeSizes[i] * 2; j++) {
                    short addVal = (short) MathUtil.readShort();
                    detailTable[i][j] = addVal;
                    if (i == 0 && firstSlotHeight == 0 && detailTable[i][j] != 0)
                        firstSlotHeight = detailTable[i][j];
                }

                for (int j = 0; j < nodeSizes[i] * 2; j++)
                    groupFlags[i][j] = (byte) MathUtil.readByte();
            }
            junctionAhead = 0;
            cameraPosition = nodeSizes[junctionAhead];
            centerRow = cameraPosition >> 1;
            cameraHeight2 = halfRoadWidth * centerRow;
            MathUtil.closePack();
            hasRival = true;
        } catch (Exception e) {
            // A broken level leaves the remaining data unloaded
        }
    }

    private static void releaseLinks(boolean reset) {
        if (actorSprites != null) {
            for (int i = 0; i < actorSprites.length; i++) {
                if (actorSprites[i] != null) {
                    short spriteIndex = actorSprites[i][0];
                    short spriteFrame = actorSprites[i][1];
                    if (reset)
                        cacheSpriteFrame(22 + i, spriteIndex, spriteFrame, 0);
                    else
                        queueSpriteLoad(spriteIndex);
                    short attachedIndex;
                    if (attachedSprites[i] != null && (attachedIndex = attachedSprites[i][0]) >= 0 && !reset)
                        queueSpriteLoad(attachedIndex);
                }
            }
        }
        if (reset && actorSprites != null) {
            for (int i = 0; i < actorSprites.length; i++) {
                if (actorSprites[i] != null) {
                    unloadSprite(actorSprites[i][0]);
                }
                Sprite attached;
                if (attachedSprites[i] != null && (attached = sprites[attachedSprites[i][0]]).moduleImages != null) {
                    attached.configure(0, 0, -1, -1);
                    attached.build();
                }
            }
        }
        System.gc();
    }

    private static void rebuildLevelImage(int index) throws Exception {
        frameImages[index].getRGB(decodeBuffer, 0, 87, 0, 0, 87, 22);
        frameImages[index] = null;
        System.gc();
        buildStrips(decodeBuffer, levelImages[index], 22, 410, roadFogColor, headerValues[5], headerValues[6], headerValues[4]);
    }

    private static void buildStrips(int texture[], Image[] output, int start, int end, int divColor, int fadeStart, int fadeEnd, int scale) {
        int index = 0;

        for (int y = start; y <= end; y += 4) {
            int percentage = 0;
            int fadeColor = 0;
            if (y < fadeEnd) {
                percentage = (fadeEnd - y << 8) / (fadeEnd - fadeStart);
                fadeColor = divColor;
            }

            // Map strip width into a texture row
            int depth = 256000 / y;
            int texY = (depth * 21) / scale;
            texY = texY % 22;

            // Render the strip into pixelBuffer and create its image
            renderStrip(texture, pixelBuffer, y, texY, 1, fadeColor, percentage);
            output[index++] = Image.createRGBImage(pixelBuffer, y, 1, false);
        }
    }

    private static void renderStrip(int src[], int dest[], int width, int textureRow, int height, int divColor, int percentage) {
        int textureWidth = 87;
        int srcStep = 44544 / width;
        for (int y = 0; y < height; y++) {
            int rgb;
            int srcRow = textureRow + y;
            while (srcRow >= 22)
                srcRow -= 22;
            int srcRowStart = (srcRow * textureWidth) << 8;// <<8: fixed point with 8 fraction bits
            int destRowStart = y * width;
            int limit = width >> 1;
            for (int j = 0; j < limit; j++) {
                rgb = src[srcRowStart >> 8];
                int nextPix = (srcRowStart >> 8) + 1;
                // Prevent across scanline sampling
                if (nextPix % textureWidth != 0) {
                    int nextRgb = src[nextPix];
                    rgb = blend(nextRgb, rgb, srcRowStart & 0xff);
                }

                rgb = blend(divColor, rgb, percentage);

                // Strip is mirrored around its centre
                dest[j + destRowStart] = rgb;
                dest[width - j - 1 + destRowStart] = rgb;
                srcRowStart += srcStep;
            }
        }
    }

    /**
     * @param rgb1 Foreground RGB
     * @param rgb2 Background RGB
     * @param bias 0<=bias<=256, bias represents the weight of rgb1, and
     *             (256 - bias) represents the weight of rgb2
     */
    private static int blend(int rgb1, int rgb2, int bias) {
        int r1, g1, b1, r2, g2, b2, l, r, g, b, rgb;
        if (bias <= 0)
            return rgb2;// Foreground 0 weight, background all
        else if (bias >= 256)
            return rgb1;// Foreground full weight

        r1 = (rgb1 >> 16) & 0xff;
        g1 = (rgb1 >> 8) & 0xff;
        b1 = (rgb1) & 0xff;

        r2 = (rgb2 >> 16) & 0xff;
        g2 = (rgb2 >> 8) & 0xff;
        b2 = (rgb2) & 0xff;

        // Foreground Chance
        r1 *= bias;
        g1 *= bias;
        b1 *= bias;

        // background chance
        bias = 256 - bias;
        r2 *= bias;
        g2 *= bias;
        b2 *= bias;

        r = r1 + r2;
        g = g1 + g2;
        b = b1 + b2;

        r &= 0xff00;// No decimal digits
        g &= 0xff00;// No decimal digits
        b &= 0xff00;// No decimal digits

        r <<= 8;
        g <<= 0;
        b >>= 8;

        rgb = b | g | r;
        l = 0xff << 24;
        rgb |= l;

        return rgb;
    }

    private static void queueSpriteLoad(int spriteIndex) {
        spriteLoadQueueCount++;
        spriteLoadQueued[spriteIndex] = true;
    }

   private static int loadCar(int car, Actor actor) {
      int result = -1;

      try {
         int entry = car & 127;
         MathUtil.openPack("/8");
         MathUtil.selectEntry(entry);
         if (actor.slot != 0) {
            actor.place(0, 0, 0, 0, 0);
         }

         result = MathUtil.readByte();
         MathUtil.readByte();
         actor.maxSpeed = MathUtil.readSignedByte() << 12;
         actor.acceleration = MathUtil.scale(MathUtil.readSignedByte(), 8);

         for (int gear = 0; gear < 5; ++gear) {
            int value = MathUtil.readSignedByte();
            // the first entry is stored with the opposite sign
            if (gear == 0) {
               value = -value;
            }

            actor.gearSpeeds[gear] = (value << 12) * 10 / 36;
         }

         int pointCount = MathUtil.readByte();
         actor.shiftPoints = new int[pointCount + 1];
         actor.shiftPoints[0] = 0;

         for (int point = 0; point < pointCount; ++point) {
            int value = MathUtil.readSignedByte();
            actor.shiftPoints[point + 1] = (value << 12) * 10 / 36;
         }

         actor.stats = new short[31];
         int value = (MathUtil.readByte() * 10 << 12) / 1000;
         actor.stats[0] = (short)value;
         value = (MathUtil.readByte() * 10 << 12) / 1000;
         actor.stats[1] = (short)value;
         actor.stats[2] = (short)(MathUtil.readByte() * 100);
         actor.power = actor.stats[2];
         actor.stats[3] = (short)MathUtil.readByte();
         actor.stats[14] = (short)MathUtil.readByte();
         actor.stats[30] = (short)MathUtil.readByte();
         actor.stats[4] = (short)MathUtil.readByte();
         actor.stats[5] = (short)MathUtil.readByte();
         actor.stats[6] = (short)MathUtil.readByte();
         actor.stats[7] = (short)MathUtil.readByte();
         actor.stats[8] = (short)MathUtil.readByte();
         actor.stats[9] = (short)MathUtil.readByte();
         actor.stats[10] = (short)MathUtil.readByte();
         value = MathUtil.readByte();
         actor.stats[11] = (short)(value * 10);
         if (actor.slot == 0) {
            Actor.sharedTables = new byte[11][];

            for (int table = 0; table < 11; ++table) {
               int length = MathUtil.readByte();
               Actor.sharedTables[table] = new byte[length * 3];
               if (length > 0) {
                  MathUtil.readBytes(Actor.sharedTables[table], 0, length * 3);
               }
            }
         } else {
            // other cars skip the shared tables
            for (int table = 0; table < 11; ++table) {
               int length = MathUtil.readByte();
               MathUtil.skip(length * 3);
            }
         }

         actor.extraCount = (byte)MathUtil.readByte();

         for (int extra = 0; extra < actor.extraCount; ++extra) {
            MathUtil.readByte();
         }

         actor.stats[16] = (short)MathUtil.readSignedByte();
         actor.stats[17] = (short)MathUtil.readSignedByte();
         actor.stats[18] = (short)MathUtil.readSignedByte();
         actor.stats[19] = (short)MathUtil.readSignedByte();
         actor.stats[20] = (short)MathUtil.readSignedByte();
         actor.stats[21] = (short)MathUtil.readSignedByte();
         actor.stats[22] = (short)MathUtil.readSignedByte();
         actor.stats[23] = (short)MathUtil.readSignedByte();
         actor.stats[24] = (short)MathUtil.readSignedByte();
         actor.stats[25] = (short)MathUtil.readSignedByte();
         actor.stats[26] = (short)MathUtil.readSignedByte();
         actor.stats[27] = (short)MathUtil.readSignedByte();
         actor.stats[28] = (short)MathUtil.readSignedByte();
         actor.stats[29] = (short)MathUtil.readSignedByte();
         if (actor.slot == 0 && entry != 5) {
            actor.applyUpgrade(carUpgrades[entry]);
         }
      } catch (Exception e) {
      }

      return result;
   }

    /** Runs the setup step selected by phaseIndex (0..3) for objective level of group group. */
    private static void enterCell(int group, int level) {
        switch (phaseIndex) {
            case 0:
                player.finished = false;
                player.moving = false;
                player.stepCount = 0;
                dirtyFlag = true;
                needsRedraw = true;
                flagX2 = false;
                abValue = 0;
                bannerTimer = 0;
                currentStage = group;
                currentLevel = level;
                objectiveIndex = groupObjectives[currentStage][currentLevel];
                if (!quickPlay) {
                    objectiveKind = objectiveKinds[groupObjectives[currentStage][currentLevel]];
                }
                cvValue = currentLevel + 1 < groupObjectiveCounts[currentStage]
                        ? objectiveKinds[groupObjectives[currentStage][currentLevel + 1]]
                        : -1;
                cwValue = currentLevel - 1 >= 0 ? objectiveKinds[groupObjectives[currentStage][currentLevel - 1]] : -1;
                eaCount = 0;
                if (quickPlay) {
                    if (objectiveKind == 3) {
                        isHighlighted = true;
                        objectiveRivalCounts[groupObjectives[currentStage][currentLevel]] = 0;
                    } else {
                        isHighlighted = false;
                    }
                    destinationTrack = 255;
                    destinationSegment = 255;
                } else {
                    int[] startSegments;
                    int[] indices;
                    int idx;
                    if (objectiveRivalCounts[groupObjectives[currentStage][currentLevel]] <= 0
                            || (objectiveKind != 2 && objectiveKind != 1)) {
                        destinationTrack = objectiveTargetTracks[groupObjectives[currentStage][currentLevel]];
                        startSegments = objectiveTargetSegments;
                        indices = groupObjectives[currentStage];
                        idx = currentLevel;
                    } else {
                        destinationTrack = rivalStartTracks[objectiveRivals[groupObjectives[currentStage][currentLevel]][0]];
                        startSegments = rivalStartSegments;
                        indices = objectiveRivals[groupObjectives[currentStage][currentLevel]];
                        idx = 0;
                    }
                    destinationSegment = startSegments[indices[idx]];
                    cameraBias = 0;
                    isHighlighted = objectiveTargetShown[groupObjectives[currentStage][currentLevel]];
                }
                pathIndex = 0;
                flagG2 = false;
                busted = false;
                routePathSize = -1;
                Actor.selected = false;
                return;
            case 1:
                int startFelony;
                setFelony(quickPlay && objectiveKind == 3 && isHighlighted ? 75 : (startFelony = objectiveFelonies[groupObjectives[currentStage][currentLevel]]) < 255 ? startFelony : 0);
                int healthPercent;
                if ((healthPercent = objectiveHealth[groupObjectives[currentStage][currentLevel]]) < 255) {
                    player.setHealth(healthPercent * 200 / 100);
                }

                int fill;
                if (objectiveKind != 4 && objectiveKind != 6 && objectiveKind != 7) {
                    if (objectiveKind == 1) {
                        canAttack = false;
                        fill = objectiveCounterLimits[groupObjectives[currentStage][currentLevel]] / 2;
                    } else {
                        if (objectiveKind == 2) {
                            canAttack = false;
                        }

                        fill = 0;
                    }
                } else {
                    fill = objectiveCounterLimits[groupObjectives[currentStage][currentLevel]];
                }

                objectiveCounters[groupObjectives[currentStage][currentLevel]] = fill;
                if (objectiveKind == 3) {
                    drawMiniMap(true);
                    policeCar.setPosition(player.track, player.segment, player.direction);
                    int[] route;
                    if (!quickPlay) {
                        int[] pathTiles = mirrorDirections(
                                route = policeCar.findRoute(player.track, player.segment,
                                (player.direction + 2) % 4));
                        policeCar.routeTurns = new int[pathTiles.length + 1];
                        System.arraycopy(pathTiles, 0, policeCar.routeTurns, 0, pathTiles.length);
                        policeCar.routeTurns[pathTiles.length] = 5;
                        policeCar.routeIndex = 0;
                        policeCar.routeMode = 9;
                        flagAs3 = false;
                    } else {
                        flagAs3 = true;
                        policeCar.routeMode = 0;
                    }

                    holdOutTime = 0;
                    pendingSteps = 0;
                    boardWon = false;
                    return;
                }
                break;
            case 2:
                for (int idx = 0; idx < (screenMode == 85 ? 2 : 4); idx++) {
                    if (trafficCars[idx] != null) {
                        trafficCars[idx].hidden = false;
                    }
                }

                boolean hasEffects;
                if (objectiveKind != 9 && objectiveKind != 10 && objectiveKind != 4) {
                    targetMemberLaterals = null;
                    targetMemberStates = null;
                    targetMemberTimers = null;
                    targetMemberHealth = null;
                    targetMemberScreenX = null;
                    targetMemberScreenY = null;
                    targetMemberScales = null;
                    hasEffects = false;
                } else {
                    if (objectiveKind == 4) {
                        targetGroupCounts[groupObjectives[currentStage][currentLevel]] = 1;
                        targetGroupSizes[groupObjectives[currentStage][currentLevel]][0] = 1;
                    }

                    targetMemberLaterals = new int[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetMemberDepths = new int[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetMemberStates = new byte[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetMemberTimers = new int[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetMemberHealth = new byte[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetMemberScreenX = new int[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetMemberScreenY = new int[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetMemberScales = new int[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetGroupSpawnTimers = new int[targetGroupCounts[groupObjectives[currentStage][currentLevel]]];
                    targetMemberPalettes = new byte[targetGroupCounts[groupObjectives[currentStage][currentLevel]]][];
                    targetsLeft = 0;

                    for (int idx = 0; idx < targetGroupCounts[groupObjectives[currentStage][currentLevel]]; idx++) {
                        targetMemberLaterals[idx] = new int[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetMemberDepths[idx] = new int[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetMemberStates[idx] = new byte[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetMemberTimers[idx] = new int[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetMemberHealth[idx] = new byte[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetMemberScreenX[idx] = new int[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetMemberScreenY[idx] = new int[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetMemberScales[idx] = new int[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetGroupSpawnTimers[idx] = targetGroupFirstCooldowns[groupObjectives[currentStage][currentLevel]][idx];
                        targetMemberPalettes[idx] = new byte[targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx]];
                        targetsLeft += targetGroupSizes[groupObjectives[currentStage][currentLevel]][idx];
                    }

                    hasEffects = true;
                }

                targetGroupsActive = hasEffects;
                if (objectiveKind == 5) {
                    bonusTime = 0;
                    player.checkpointsPassed = 0;
                    flagAp3 = false;
                    destinationTrack = checkpointTracks[groupObjectives[currentStage][currentLevel]][player.checkpointsPassed];
                    destinationSegment = checkpointSegments[groupObjectives[currentStage][currentLevel]][player.checkpointsPassed];
                    objectiveTargetTracks[groupObjectives[currentStage][currentLevel]] = destinationTrack;
                    objectiveTargetSegments[groupObjectives[currentStage][currentLevel]] = destinationSegment;
                    cameraBias = 0;
                }

                updatePathTarget();
                fireTimer = frameClock;
                updateRank();
                int weapon;
                if ((weapon = objectiveWeapons[groupObjectives[currentStage][currentLevel]]) < 255) {
                    player.weapon = weapon;
                    hasWeapon = true;
                    int ammo;
                    if ((ammo = objectiveAmmo[groupObjectives[currentStage][currentLevel]]) < 255) {
                        weaponAmmo = ammo;
                    }

                    if (weaponAmmo > levelStats[player.weapon][5]) {
                        weaponAmmo = levelStats[player.weapon][5];
                    }
                } else {
                    hasWeapon = false;
                }

                weaponAmmo = 99;
                int limit;
                if ((limit = objectiveNitro[groupObjectives[currentStage][currentLevel]]) < 255
                        && (nitroCount < limit || limit == 0)) {
                    nitroCount = limit;
                }

                if (nitroCount > 5) {
                    nitroCount = 5;
                }

                objectiveNitro[groupObjectives[currentStage][currentLevel]] = nitroCount;
                player.setState(0);
                clearEffectSlots();
                if (objectiveKind == 9 || objectiveKind == 10) {
                    try {
                        int prevSpriteIndex = -1;
                        if (currentLevel > 0) {
                            int prevCell = groupObjectives[currentStage][currentLevel - 1];
                            int prevSlot;
                            prevSpriteIndex = loadCar(prevSlot = objectiveCars[prevCell] & 127, player);
                        }

                        if (objectiveCars[groupObjectives[currentStage][currentLevel]] != 255) {
                            activeEntityIndex = loadCar(missionCar(), player);
                        }

                        loadCar(5, player);
                        MathUtil.openPack("/6");
                        if (objectiveCars[groupObjectives[currentStage][currentLevel]] != 255) {
                            sprites[activeEntityIndex] = loadSprite(activeEntityIndex, true, 2, 2);
                            cacheSpriteFrame(21, activeEntityIndex, 6, 0);
                        }

                        if (currentLevel > 0) {
                            if (activeEntityIndex != prevSpriteIndex) {
                                if (activeEntityIndex != -1) {
                                    unloadSprite(activeEntityIndex);
                                }

                                activeEntityIndex = prevSpriteIndex;
                                sprites[activeEntityIndex] = loadSprite(activeEntityIndex, true, 2, 2);
                            }

                            Actor.playerCarSprite = sprites[activeEntityIndex];
                        } else {
                            unloadSprite(activeEntityIndex);
                        }

                        sprites[46] = loadSprite(46, true, 0, player.weapon);
                        Actor.iconSheet = sprites[46];
                        MathUtil.closePack();
                    } catch (Exception ignored) {
                    }

                    return;
                }

                player.hasShield = (objectiveCars[groupObjectives[currentStage][currentLevel]] & 128) != 0;
                if (quickPlay || activeEntityIndex != objectiveCars[groupObjectives[currentStage][currentLevel]]) {
                    try {
                        if (activeEntityIndex > 0) {
                            sprites[activeEntityIndex] = null;
                        }

                        int id;
                        activeEntityIndex = loadCar(id = !quickPlay
                                ? objectiveCars[groupObjectives[currentStage][currentLevel]] : quickPlayCar, player);
                        MathUtil.openPack("/6");
                    } catch (Exception ignored) {
                    }
                    return;
                }
                break;
            case 3:
                player.hitFlag = false;
                player.dead = false;
                player.comboCount = 0;
                policeFine = 0;
                animTimerF = 0;
                earnedOther = 0;
                earnedTimeBonus = 0;
                earnedDistance = 0;
                earnedShotBonus = 0;
                earnedReward = 0;
                garageBill = 0;
                paintShopBill = 0;
                if (!flagAi3) {
                    eiValue = 0;
                } else {
                    flagAi3 = false;
                }

                objectiveDistance = 0L;
                if (currentLevel == 0) {
                    stampL8 = 0L;
                    ejValue = 0;
                }

                if (objectiveKind == 9 || objectiveKind == 10) {
                    for (int idx = 0; idx < trafficCars.length; idx++) {
                        trafficCars[idx].hidden = false;
                    }
                }

                if (objectiveKind != 9 && objectiveKind != 10
                        && (quickPlay || activeEntityIndex != (objectiveCars[groupObjectives[currentStage][currentLevel]] & 127))) {
                    try {
                        loadSpriteSafely(activeEntityIndex, false);
                        Actor.playerCarSprite = sprites[activeEntityIndex];
                        sprites[activeEntityIndex].configure(0, 0, -1, -1);
                        sprites[activeEntityIndex].build();
                        MathUtil.closePack();
                    } catch (Exception ignored) {
                    }
                }

                defenseCount = 0;
                attackCount = 0;
                screenClock = 0;
                if (quickPlay && objectiveKind != 5 || objectiveTimeLimits[groupObjectives[currentStage][currentLevel]] == '\uffff') {
                    elapsedMillis = 0L;
                } else {
                    elapsedMillis = objectiveTimeLimits[groupObjectives[currentStage][currentLevel]] * 1000;
                    bonusTier = 2;
                }

                if (objectiveKind == 2 || objectiveKind == 1 || objectiveKind == 5 || objectiveKind == 3 && !quickPlay
                        || objectiveKind == 9 || objectiveKind == 10) {
                    for (int idx = 0; idx < objectiveRivalCounts[groupObjectives[currentStage][currentLevel]]; idx++) {
                        int segment;
                        int track;
                        if (objectiveKind == 3) {
                            segment = player.segment;
                            track = player.track;
                        } else {
                            segment = rivalStartSegments[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]];
                            track = rivalStartTracks[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]];
                        }

                        if (objectiveKind != 5 && player.track == track) {
                            if (!player.reversed && player.segment > segment
                                    || player.reversed && player.segment < segment) {
                                segment = player.segment + player.segment - segment;
                            } else if (player.segment == segment) {
                                if (objectiveKind == 3) {
                                    if (!player.reversed) {
                                        segment--;
                                    } else {
                                        segment++;
                                    }
                                } else if (player.reversed) {
                                    segment--;
                                } else {
                                    segment++;
                                }
                            }
                        }

                        Actor spawned;
                        int sx;
                        int sy;
                        int zero;
                        int lane;
                        if (track == player.track) {
                            rivalCars[idx].place(track, segment, player.progress, 0, player.direction);
                            spawned = rivalCars[idx];
                            sx = track;
                            sy = segment;
                            zero = 0;
                            lane = player.progress;
                        } else {
                            rivalCars[idx].place(track, segment, player.progress, 0,
                                    rivalStartDirections[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]]);
                            spawned = rivalCars[idx];
                            sx = track;
                            sy = segment;
                            zero = 0;
                            lane = segment;
                        }

                        spawned.setDestination(sx, sy, zero, lane, objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]);
                        rivalCars[idx].index = idx;
                        rivalCars[idx].setAlpha(
                                rivalAlphas[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]]);
                        rivalCars[idx].speed = (rivalSpeeds[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]] << 12)
                                * 10 / 36;
                        rivalCars[idx].kind = rivalKinds[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]];
                        rivalCars[idx].flagsB = rivalFlags[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]];
                        rivalCars[idx].layer = rivalLayers[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]];
                        Actor target;
                        boolean isBoss;
                        if (rivalCars[idx].layer == 99) {
                            target = rivalCars[idx];
                            isBoss = true;
                        } else {
                            target = rivalCars[idx];
                            isBoss = false;
                        }

                        target.isBoss = isBoss;
                        rivalCars[idx].looping = rivalLooping[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]];
                        rivalCars[idx].timer = rivalTimers[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]];
                        Actor pathOwner;
                        int[][] pathSet;
                        if (player.reversed) {
                            pathOwner = rivalCars[idx];
                            pathSet = rivalTurnsReversed;
                        } else {
                            pathOwner = rivalCars[idx];
                            pathSet = rivalTurns;
                        }

                        pathOwner.routeTurns = pathSet[objectiveRivals[groupObjectives[currentStage][currentLevel]][idx]];
                        Actor owner;
                        int order;
                        if (idx == 0) {
                            owner = rivalCars[idx];
                            order = 3;
                        } else {
                            owner = rivalCars[idx];
                            order = 2;
                        }

                        owner.priority = order;
                        if (objectiveKind == 3) {
                            rivalCars[idx].routeMode = 10;
                        }
                    }
                }

                if ((objectiveKind == 9 || objectiveKind == 10) && objectiveCars[groupObjectives[currentStage][currentLevel]] != 255
                        && objectiveRivalCounts[groupObjectives[currentStage][currentLevel]] < 3) {
                    rivalCars[2].place(destinationTrack, destinationSegment, 0, 768, player.direction);
                    rivalCars[2].setDestination(destinationTrack, destinationSegment, 768, 512, 255);
                    rivalCars[2].hidden2 = true;
                    rivalCars[2].timer = 0;
                }

                if (objectiveKind == 4) {
                    objectiveRivalCounts[groupObjectives[currentStage][currentLevel]] = 1;
                    routePathSize = 1;

                    for (int idx = 0; idx < entityCount; idx++) {
                        if (trackStreetIds[idx] == objectiveTargetStreets[groupObjectives[currentStage][currentLevel]]) {
                            routePath[routePathSize] = idx;
                            routePathSize++;
                        }
                    }

                    routePathSize++;
                    return;
                }
        }
    }

    private static void prepareCell(int group) {
        if (!hasTarget && !quickPlay) {
            resetRace(0, 10, 1);
        } else {
            int track;
            int segment;
            int direction;
            if (objectiveStartDirections[groupObjectives[group][currentLevel]] == -1
                    || objectiveStartDirections[groupObjectives[group][currentLevel]] == savedStartDirection) {
                track = savedStartTrack;
                segment = savedStartSegment;
                direction = savedStartDirection;
            } else if (currentLevel - 1 >= 0) {
                track = objectiveTargetTracks[groupObjectives[group][currentLevel - 1]];
                segment = objectiveTargetSegments[groupObjectives[group][currentLevel - 1]];
                direction = objectiveStartDirections[groupObjectives[group][currentLevel]];
            } else {
                track = groupStartTracks[group];
                segment = groupStartSegments[group];
                direction = objectiveStartDirections[groupObjectives[group][currentLevel]];
            }

            resetRace(track, segment, direction);

            for (phaseIndex = 0; phaseIndex <= 3; phaseIndex++) {
                enterCell(group, currentLevel);
            }

            phaseIndex = 0;
        }
    }

	private static void selectStage(int group) {
		GameCanvas.currentStage = group;
		if (GameCanvas.currentLevel == 0) {
			GameCanvas.savedStartDirection = groupStartDirections[group];
			GameCanvas.savedStartSegment = groupStartSegments[group];
			savedStartTrack = groupStartTracks[group];
		}
		GameCanvas.prepareCell(GameCanvas.currentStage);
	}

	static void queueMessage(int textId) {
		queueBanner(textId, 8192, 0xfcb244, 10, null);
	}

	static void queueBanner(int textId, int duration, int textColor, int priority, Sprite iconSprite) {
		if (priority < GameCanvas.bannerPriority && GameCanvas.player.status == 0) {
			GameCanvas.bannerIcon = textId;
			GameCanvas.bannerTimer = duration;
			GameCanvas.bannerStartTime = duration;
			GameCanvas.bannerColor = textColor;
			GameCanvas.bannerPriority = priority;
			GameCanvas.bannerState = 0;
			GameCanvas.bannerCallback = iconSprite;
		}
	}

    private static void resetRace(int startTrack, int startSegment, int startDirection) {
        speedLineOffset = 0;
        for (int index = 0; index < trafficCars.length; index++) {
            trafficCars[index].active = false;
        }
        policeCar.active = false;
        for (int index = 0; index < 2; index++) {
            backupPoliceCars[index].active = false;
        }
        player.place(startTrack, startSegment, 0, 768, startDirection);
        player.setSpeed(200);
        player.tilt = 3;
        Actor.collisionCount = 0;
        Actor.lastHit = -1;
        if (stage <= 0) {
            showIntro = true;
        }
        for (int index = 0; index < rivalCars.length; index++) {
            if (rivalCars[index] != null) {
                rivalCars[index].active = false;
            }
        }
        goalReached = false;
        lockedTargetGroup = -1;
        lockedTargetMember = -1;
        pickupCount = 0;
        resetCamera(attemptCount == 0 && !quickPlay ? 290 : 0);
        player.boost += startBoost;
        player.boostBase = startBoost;
        player.boostMax = startBoost;
        resetSlots();
        prepareTrack(junctionAhead, true);
        bestScore2 = -1;
        updateCamera();
        skyScroll = 0;
        sceneryScroll = 0;
        horizonY = 219;
        crashed = false;
        startAngle = 1024;
        for (int index = 0; index < 3; index++) {
            Actor.timers[index][1] = 30;
            Actor.timers[index][0] = Actor.timers[index][1];
        }
        layoutBackground();
        skyTop = skyBaseY * 320 / 220;
        sceneryTop = sceneryBaseY * 320 / 220;
        skyScroll = 0;
        sceneryScroll = 0;
        shakeAmount = 0;
        shaking = false;
        stopShake();
        turnRate = 0;
        targetAngle = startAngle;
        displayAngle = startAngle;
        smoothAngle = startAngle;
        steerAngle = 1024;
        steerInput = 0;
        Actor.resetAll();
        resetOpponents();
        frameCounter = 0;
        skidTimer = 0;
        Actor.overtakes = 0;
        Actor.bumpCount = 0;
        setFelony(0);
        comboCount = 0;
        comboTimer = 0;
        comboLimit = 60;
        comboActive = false;
        bonusDistance = 0;
        objectCount = 0;
        hazardSlot = 0;
        obstaclesActive = stage > 0;
        hudVisible = stage > 0;
        inputLocked = stage > 0;
        speedLimit = 819;
        lightsStage = 7;
        raceOver = false;
        replayMode = false;
    }

    static void prepareTrack(int node, boolean enteringTrack)
    {
        int halfLeft  = -halfRoadWidth;
        int halfRight =  halfRoadWidth;
        int halfLeft2 =  halfRoadWidth;
        int halfRight2 = -halfRoadWidth;
        junctionAhead = node;
        player.node = node;
        cameraPosition   = nodeSizes[junctionAhead];
        centerRow  = cameraPosition >> 1;
        cameraHeight2 = halfRoadWidth * centerRow;
        nextTurnArrow  = 0;
        dirty = false;
        if (enteringTrack)
        {
            trackCurveSum = 0;
            for (int i = 0; i < segmentCounts[player.track]; i++)
                trackCurveSum += rowCurves[segmentOffsets[player.track] + i];
        }
        if (enteringTrack)
        {
            byte bandSet = (player.reversed ? trackBandSetsReversed : trackBandSets)[player.track];
            if (bandSet != -1)
            {
                // Also shifts the cars that are on the same segment
                int bandShift = 0 - 64 * 8 + bandSet * 64 * 8;
                baseOffset += bandShift;
                player.side = 1 - bandSet;
                for (int j = 0; j < (screenMode == 85 ? 2 : 4); j++)
                    if (trafficCars[j] != null && trafficCars[j].track == player.track)
                    {
                        trafficCars[j].abValue  += bandShift;
                        trafficCars[j].lateral -= bandShift;
                    }
                for (int j = 0; j < 3; j++)
                    if (rivalCars[j] != null && rivalCars[j].track == player.track)
                    {
                        rivalCars[j].abValue  += bandShift;
                        rivalCars[j].lateral -= bandShift;
                    }
                if (policeCar != null && policeCar.track == player.track)
                {
                    policeCar.abValue  += bandShift;
                    policeCar.lateral -= bandShift;
                }
            }
            else
                player.side = 0;
        }
        if (neighbourTable[node][3] != 255 && neighbourTable[node][1] != 255)
        {
            int neighbour;
            int edgeSegment;
            if (neighbourTable[node][3] != 255)
            {
                neighbour = neighbourTable[node][3];
                if (neighbour > 128)
                    neighbour = 254 - neighbour;
                edgeSegment = segmentCounts[neighbour] - 1;
            }
            else
            {
                neighbour = neighbourTable[node][1];
                if (neighbour > 128)
                    neighbour = 254 - neighbour;
                edgeSegment = 0;
            }
            if (((segmentFlags[segmentOffsets[neighbour] + edgeSegment] >> 2) & 3) > 0)
                halfLeft >>= 1;
            if (((segmentFlags[segmentOffsets[neighbour] + edgeSegment] >> 4) & 3) > 0)
                halfRight >>= 1;
        }
        if (neighbourTable[node][0] != 255 && neighbourTable[node][2] != 255)
        {
            int neighbour;
            int edgeSegment;
            if (neighbourTable[node][0] != 255)
            {
                neighbour = neighbourTable[node][0];
                if (neighbour > 128)
                    neighbour = 254 - neighbour;
                edgeSegment = segmentCounts[neighbour] - 1;
            }
            else
            {
                neighbour = neighbourTable[node][2];
                if (neighbour > 128)
                    neighbour = 254 - neighbour;
                edgeSegment = 0;
            }
            if (((segmentFlags[segmentOffsets[neighbour] + edgeSegment] >> 2) & 3) > 0)
                halfLeft2 >>= 1;
            if (((segmentFlags[segmentOffsets[neighbour] + edgeSegment] >> 4) & 3) > 0)
                halfRight2 >>= 1;
        }
        if (destinationTrack != -1)
            updatePathTarget();
        spanSum = 0;
        if (enteringTrack)
            baseY = 0;
        for (int i = 0; i < segmentCounts[player.track]; i++)
            spanSum += heightData[segmentOffsets[player.track] + i];
        int trackShift = player.speed < 0 ? 0 - (cameraPosition + segmentCounts[player.track]) * 1024 : 0;
        int orientation = ((Actor.getFacing(junctionAhead, player.track) + 4) % 4);
        int nextTrack = neighbourTable[node][orientation];
        if ((player.reversed ? true : (nextTrack > 128 && nextTrack != 255)))
            trackShift = -trackShift;
        int yShift = sideView ? trackShift : 0;
        int xShift = sideView ? 0 : trackShift;
        int currentY = 0;
        for (int row = 0; row < cameraPosition * 2; row++)
        {
            boolean road = row < cameraPosition;
            columnBuffer[(row + segmentCounts[player.track]) << 1] = triangleRecordCount;
            int rowColor = (player.reversed ? row + 1 : row) % 2 == 0 ? colorBack : colorFront;
            int groupId   = groupFlags[junctionAhead][row] & 0xF;
            int sideIdx  = (player.reversed ? row : row + 1) & 1;
            int leftBandColor  = edgeColorsLeft[groupId][sideIdx];
            int rightBandColor = edgeColorsRight[groupId][sideIdx];
            int leftBandWidth       = bandLeft[groupId];
            int rightBandWidth       = bandRight[groupId];
            if (road)
            {
                // The road's vertical rows
                int rowStart = -cameraHeight2 + row * rowLength + yShift;
                int rowEnd  = rowStart + rowLength;
                if ((neighbourTable[junctionAhead][3] != 255 || row >= centerRow - 1)
                        && (neighbourTable[junctionAhead][1] != 255 || row <= centerRow))
                {
                    addRecord(halfLeft + xShift, rowStart, lineColor,
                              halfRight + xShift, rowEnd, lineColor,
                              halfLeft + xShift, rowEnd, lineColor, rowColor, 514);
                    addRecord(halfLeft + xShift, rowStart, lineColor,
                              halfRight + xShift, rowStart, lineColor,
                              halfRight + xShift, rowEnd, lineColor, rowColor, 513);
                    if (row != centerRow - 1 && row != centerRow)
                    {
                        addRecord(halfLeft - leftBandWidth + xShift, rowStart, lineColor,
                                  halfLeft + xShift, rowEnd, lineColor,
                                  halfLeft - leftBandWidth + xShift, rowEnd, lineColor, leftBandColor, 514);
                        addRecord(halfLeft - leftBandWidth + xShift, rowStart, lineColor,
                                  halfLeft + xShift, rowStart, lineColor,
                                  halfLeft + xShift, rowEnd, lineColor, leftBandColor, 514);
                        addRecord(halfRight + rightBandWidth + xShift, rowStart, lineColor,
                                  halfRight + rightBandWidth + xShift, rowEnd, lineColor,
                                  halfRight + xShift, rowEnd, lineColor, rightBandColor, 514);
                        addRecord(halfRight + rightBandWidth + xShift, rowStart, lineColor,
                                  halfRight + xShift, rowEnd, lineColor,
                                  halfRight + xShift, rowStart, lineColor, rightBandColor, 514);
                    }
                    else
                    {
                        if (neighbourTable[junctionAhead][0] == 255)
                        {
                            addRecord(halfLeft - leftBandWidth + xShift,
                                      rowStart - (neighbourTable[junctionAhead][3] == 255 && row == centerRow - 1 ? leftBandWidth : 0), lineColor,
                                      halfLeft + xShift,
                                      rowEnd + (neighbourTable[junctionAhead][1] == 255 && row == centerRow ? leftBandWidth : 0), lineColor,
                                      halfLeft - leftBandWidth + xShift,
                                      rowEnd + (neighbourTable[junctionAhead][1] == 255 && row == centerRow ? leftBandWidth : 0), lineColor,
                                      leftBandColor, 514);
                            addRecord(halfLeft - leftBandWidth + xShift,
                                      rowStart - (neighbourTable[junctionAhead][3] == 255 && row == centerRow - 1 ? leftBandWidth : 0), lineColor,
                                      halfLeft + xShift,
                                      rowStart - (neighbourTable[junctionAhead][3] == 255 && row == centerRow - 1 ? leftBandWidth : 0), lineColor,
                                      halfLeft + xShift,
                                      rowEnd + (neighbourTable[junctionAhead][1] == 255 && row == centerRow ? leftBandWidth : 0), lineColor,
                                      leftBandColor, 514);
                        }
                        if (neighbourTable[junctionAhead][2] == 255)
                        {
                            addRecord(halfRight + rightBandWidth + xShift,
                                      rowStart - (neighbourTable[junctionAhead][3] == 255 && row == centerRow - 1 ? rightBandWidth : 0), lineColor,
                                      halfRight + rightBandWidth + xShift,
                                      rowEnd + (neighbourTable[junctionAhead][1] == 255 && row == centerRow ? rightBandWidth : 0), lineColor,
                                      halfRight + xShift,
                                      rowEnd + (neighbourTable[junctionAhead][1] == 255 && row == centerRow ? rightBandWidth : 0), lineColor,
                                      rightBandColor, 514);
                            addRecord(halfRight + rightBandWidth + xShift,
                                      rowStart - (neighbourTable[junctionAhead][3] == 255 && row == centerRow - 1 ? rightBandWidth : 0), lineColor,
                                      halfRight + xShift,
                                      rowEnd + (neighbourTable[junctionAhead][1] == 255 && row == centerRow ? rightBandWidth : 0), lineColor,
                                      halfRight + xShift,
                                      rowStart - (neighbourTable[junctionAhead][3] == 255 && row == centerRow - 1 ? rightBandWidth : 0), lineColor,
                                      rightBandColor, 514);
                        }
                    }
                    drawRoadSegment(detailTable[junctionAhead][row], -1, row, road, 128, xShift, -cameraHeight2 + yShift, lineColor, 0, false, false);
                }
                columnBuffer[((row + segmentCounts[player.track]) << 1) + 1] = triangleRecordCount;
                drawRoadSegment(edgeBuffer[junctionAhead][row], -1, row, road, 256, 0, -cameraHeight2 + trackShift, lineColor, 0, false, false);
            }
            else
            {
                // The road's horizontal rows
                int col = row - cameraPosition;
                int rowStart;
                int rowEnd;
                if (col == centerRow - 2)
                {
                    rowStart = -cameraHeight2 + col * rowLength + xShift;
                    rowEnd = rowStart + rowLength + (rowLength + halfLeft);
                }
                else if (col == centerRow + 1)
                {
                    rowStart = -cameraHeight2 + col * rowLength - (rowLength - halfRight) + xShift;
                    rowEnd = rowStart + rowLength + (rowLength - halfRight);
                }
                else
                {
                    rowStart = -cameraHeight2 + col * rowLength + xShift;
                    rowEnd = rowStart + rowLength;
                }
                if ((neighbourTable[junctionAhead][0] != 255 || col >= centerRow - 1)
                        && (neighbourTable[junctionAhead][2] != 255 || col <= centerRow))
                {
                    if (col != centerRow - 1 && col != centerRow)
                    {
                        addRecord(rowStart, halfLeft2 + yShift, lineColor,
                                  rowStart, halfRight2 + yShift, lineColor,
                                  rowEnd, halfRight2 + yShift, lineColor, rowColor, 514);
                        addRecord(rowStart, halfLeft2 + yShift, lineColor,
                                  rowEnd, halfRight2 + yShift, lineColor,
                                  rowEnd, halfLeft2 + yShift, lineColor, rowColor, 514);
                        addRecord(rowStart, halfLeft2 + leftBandWidth + yShift, lineColor,
                                  rowStart, halfLeft2 + yShift, lineColor,
                                  rowEnd, halfLeft2 + yShift, lineColor, leftBandColor, 514);
                        addRecord(rowStart, halfLeft2 + leftBandWidth + yShift, lineColor,
                                  rowEnd, halfLeft2 + yShift, lineColor,
                                  rowEnd, halfLeft2 + leftBandWidth + yShift, lineColor, leftBandColor, 514);
                        addRecord(rowStart, halfRight2 - rightBandWidth + yShift, lineColor,
                                  rowEnd, halfRight2 + yShift, lineColor,
                                  rowStart, halfRight2 + yShift, lineColor, rightBandColor, 514);
                        addRecord(rowStart, halfRight2 - rightBandWidth + yShift, lineColor,
                                  rowEnd, halfRight2 - rightBandWidth + yShift, lineColor,
                                  rowEnd, halfRight2 + yShift, lineColor, rightBandColor, 514);
                        drawRoadSegment(detailTable[junctionAhead][row], -1, col, road, 128, yShift, -cameraHeight2 + xShift, lineColor, 0, false, false);
                    }
                    else
                    {
                        if (neighbourTable[junctionAhead][1] == 255)
                        {
                            addRecord(rowStart, halfLeft2 + leftBandWidth + yShift, lineColor,
                                      rowStart, halfLeft2 + yShift, lineColor,
                                      rowEnd, halfLeft2 + yShift, lineColor, leftBandColor, 514);
                            addRecord(rowStart, halfLeft2 + leftBandWidth + yShift, lineColor,
                                      rowEnd, halfLeft2 + yShift, lineColor,
                                      rowEnd, halfLeft2 + leftBandWidth + yShift, lineColor, leftBandColor, 514);
                        }
                        if (neighbourTable[junctionAhead][3] == 255)
                        {
                            addRecord(rowStart, halfRight2 - rightBandWidth + yShift, lineColor,
                                      rowEnd, halfRight2 + yShift, lineColor,
                                      rowStart, halfRight2 + yShift, lineColor, rightBandColor, 514);
                            addRecord(rowStart, halfRight2 - rightBandWidth + yShift, lineColor,
                                      rowEnd, halfRight2 - rightBandWidth + yShift, lineColor,
                                      rowEnd, halfRight2 + yShift, lineColor, rightBandColor, 514);
                        }
                    }
                }
                columnBuffer[((row + segmentCounts[player.track]) << 1) + 1] = triangleRecordCount;
                drawRoadSegment(edgeBuffer[junctionAhead][row], -1, col, road, 256, yShift, -cameraHeight2 + xShift, lineColor, 0, false, false);
            }
        }
    }

    // Emits the triangles of one track cell: the block body, its edge trim and the shapes layered on it.
    private static void drawRoadSegment(int shapeCode, int tileCode, int segmentIndex, boolean isFlipped, int colorState,
            int offsetX, int centerAdjust, int offsetY, int currentCurve, boolean isLeft,
            boolean isJunction) {
        int reversed = player.reversed && bestScore2 >= 0 && isLeft ? 1 : 0;
        short[] record = new short[11];
        short slope = MathUtil.sinTable[512 - currentCurve & 0x7ff];
        int baseDepth = centerAdjust + segmentIndex * 1024;
        int passCount = 1;
        // bit 1: main shape, bit 2: cursor marker, bits 4 and 8: edge shapes
        int pendingLayers = 1;
        int edgeIndex = 0;
        int cursorVisible = objectiveKind != 6 && objectiveKind != 0 && objectiveKind != 5 && objectiveKind != 3 && objectiveKind != 8
                && (objectiveKind != 10 || targetsLeft != 0) ? 0 : 1;
        if (tileCode != -1) {
            if (screenMode != 76 && screenMode != 77 && cursorVisible != 0 && tileCode != 12288 && destinationTrack == player.track
                    && segmentIndex == (player.reversed ? segmentCounts[player.track] - 1 - destinationSegment : destinationSegment)) {
                pendingLayers = 3;
                passCount++;
            }
            if ((tileCode & 0xc0) == 64) {
                edgeIndex = tileCode & 0xf;
                if (hitboxKinds[edgeIndex] != -1) {
                    if ((hitboxKinds[edgeIndex] & (player.reversed ? 2 : 1)) != 0) {
                        pendingLayers |= 4;
                        passCount++;
                    }
                    if ((hitboxKinds[edgeIndex] & (player.reversed ? 1 : 2)) != 0) {
                        pendingLayers |= 8;
                        passCount++;
                    }
                }
            }
            if ((tileCode & 0xc0) == 192) {
                int blockFlags = colorState;
                int left = -halfRoadWidth + offsetX;
                int right = halfRoadWidth + offsetX;
                int nearTop = offsetY + iconX + (reversed != 0 ? slope << 10 >> 12 : 0);
                int nearBottom = offsetY + (reversed != 0 ? slope << 10 >> 12 : 0);
                int farTop = offsetY + iconX + (reversed != 0 ? 0 : slope << 10 >> 12);
                int farBottom = offsetY + (reversed != 0 ? 0 : slope << 10 >> 12);
                int nearDepth = reversed != 0 ? baseDepth + 1024 : baseDepth;
                int farDepth = reversed != 0 ? nearDepth - 1024 : nearDepth + 1024;
                int sideColor;
                int topColor;
                // alternate rows use the dark palette
                if (player.reversed ? (segmentIndex + 1 & 1) == 0 : (segmentIndex & 1) == 0) {
                    sideColor = colorLight;
                    topColor = colorBottomAlt;
                } else {
                    sideColor = colorDark;
                    topColor = colorDarkAlt;
                }
                int capColor = topColor;
                addRecord(left, nearDepth, nearBottom, left, nearDepth, nearTop, left, farDepth, farTop, sideColor, blockFlags);
                addRecord(left, nearDepth, nearBottom, left, farDepth, farTop, left, farDepth, farBottom, sideColor, blockFlags);
                addRecord(left, nearDepth, nearTop, right, nearDepth, nearTop, left, farDepth, farTop, capColor, blockFlags);
                addRecord(left, farDepth, farTop, right, nearDepth, nearTop, right, farDepth, farTop, capColor, blockFlags);
                addRecord(right, nearDepth, nearBottom, right, farDepth, farBottom, right, farDepth, farTop, sideColor, blockFlags);
                addRecord(right, nearDepth, nearBottom, right, farDepth, farTop, right, nearDepth, nearTop, sideColor, blockFlags);
                if ((tileCode & 0xff) == 208 && !player.reversed || player.reversed && (tileCode & 0x20) != 0) {
                    int overhang = (right - left) * iconWidth >> 10;
                    int edgeTop = reversed != 0 ? farTop : nearTop;
                    int groundY = offsetY;
                    int extendedTop = edgeTop - (groundY - edgeTop) * iconY / iconX;
                    int edgeDepth = reversed != 0 ? farDepth : nearDepth;
                    int edgeColor = colorEdge;
                    addRecord(left - overhang, edgeDepth, extendedTop, left, edgeDepth, groundY, left - overhang, edgeDepth, groundY, edgeColor, blockFlags);
                    addRecord(left - overhang, edgeDepth, extendedTop, left, edgeDepth, extendedTop, left, edgeDepth, groundY, edgeColor, blockFlags);
                    addRecord(left, edgeDepth, extendedTop, right, edgeDepth, extendedTop, right, edgeDepth, nearTop, edgeColor, blockFlags);
                    addRecord(left, edgeDepth, extendedTop, right, edgeDepth, nearTop, left, edgeDepth, nearTop, edgeColor, blockFlags);
                    addRecord(right, edgeDepth, extendedTop, right + overhang, edgeDepth, groundY, right, edgeDepth, groundY, edgeColor, blockFlags);
                    addRecord(right, edgeDepth, extendedTop, right + overhang, edgeDepth, extendedTop, right + overhang, edgeDepth, groundY, edgeColor, blockFlags);
                }
            }
        }
        for (int pass = 0; pass < passCount; pass++) {
            int layerCode;
            int layerMask;
            int clearMask;
            if ((pendingLayers & 1) != 0) {
                layerCode = shapeCode;
                layerMask = pendingLayers;
                clearMask = -2;
                pendingLayers = layerMask & clearMask;
            } else if ((pendingLayers & 2) != 0) {
                int markerBase;
                int markerShape;
                if (objectiveKind == 5 && player.checkpointsPassed < checkpointSegments[groupObjectives[currentStage][currentLevel]].length - 1) {
                    markerBase = 12288;
                    markerShape = altColor;
                } else {
                    markerBase = 12288;
                    markerShape = defaultColor;
                }
                layerCode = markerBase | markerShape;
                layerMask = pendingLayers;
                clearMask = -3;
                pendingLayers = layerMask & clearMask;
            } else {
                if ((pendingLayers & 4) == 0 && (pendingLayers & 8) == 0) {
                    continue;
                }
                byte[] edgeTable;
                int edgeSlot;
                if ((tileCode & 0x10) != 0) {
                    edgeTable = edgeTexA;
                    edgeSlot = edgeIndex;
                } else if ((tileCode & 0x20) != 0) {
                    edgeTable = edgeTexB;
                    edgeSlot = edgeIndex;
                } else {
                    edgeTable = faceTextures[edgeIndex];
                    edgeSlot = (player.reversed ? segmentIndex + 1 : segmentIndex) & 1;
                }
                layerCode = 0x3000 | edgeTable[edgeSlot];
                if ((pendingLayers & 4) != 0) {
                    layerCode |= 0x800;
                    layerMask = pendingLayers;
                    clearMask = -5;
                    pendingLayers = layerMask & clearMask;
                } else if ((pendingLayers & 8) != 0) {
                    layerMask = pendingLayers;
                    clearMask = -9;
                    pendingLayers = layerMask & clearMask;
                }
            }
            if (layerCode != 0) {
                if ((layerCode & 0xf000) == 8192) {
                    boolean mirror = (layerCode & 0x800) != 0 ^ isJunction;
                    int shapeIndex = layerCode & 0x7ff;
                    int minX = halfRoadWidth + extraOffset + offsetX;
                    short width = shapeSides[shapeIndex];
                    if (mirror ^ !isFlipped) {
                        minX = -minX - width;
                    }
                    int maxX = minX + width;
                    int top = offsetY + shapeOffsets[shapeIndex];
                    int bottom = offsetY;
                    int farTop = offsetY + shapeOffsets[shapeIndex] + (slope << 10 >> 12);
                    int farBottom = offsetY + (slope << 10 >> 12);
                    int nearDepth = baseDepth;
                    int farDepth = baseDepth + 1024;
                    int color = polyColors[shapeIndex];
                    int flags = colorState;
                    int ax;
                    int ay;
                    int az;
                    int bx;
                    int by;
                    int bz;
                    int cx;
                    int cy;
                    if (isFlipped) {
                        addRecord(maxX, farDepth, top, maxX, farDepth, bottom, minX, farDepth, top, color, flags | 8 | 0x40 | 0x400);
                        addRecord(maxX, farDepth, bottom, minX, farDepth, bottom, minX, farDepth, top, color, flags | 8 | 0x40 | 0x400);
                        int wallAx;
                        int wallAy;
                        int wallAz;
                        int wallBx;
                        int wallBy;
                        int wallBz;
                        int wallCx;
                        int wallCy;
                        int wallCz;
                        int wallColor;
                        int wallFlags;
                        int wallFace;
                        if (mirror) {
                            addRecord(maxX, nearDepth, top, maxX, nearDepth, bottom, maxX, farDepth, farBottom, color, flags | 8 | 0x20 | 0x400);
                            addRecord(maxX, farDepth, farBottom, maxX, farDepth, farTop, maxX, nearDepth, top, color, flags | 8 | 0x20 | 0x400);
                            addRecord(minX, nearDepth, top, minX, farDepth, farBottom, minX, nearDepth, bottom, color, flags | 8 | 0x10 | 0x400);
                            wallAx = minX;
                            wallAy = farDepth;
                            wallAz = farBottom;
                            wallBx = minX;
                            wallBy = nearDepth;
                            wallBz = top;
                            wallCx = minX;
                            wallCy = farDepth;
                            wallCz = farTop;
                            wallColor = color;
                            wallFlags = flags | 8;
                            wallFace = 16;
                        } else {
                            addRecord(minX, nearDepth, top, minX, farDepth, farBottom, minX, nearDepth, bottom, color, flags | 8 | 0x10 | 0x400);
                            addRecord(minX, nearDepth, top, minX, farDepth, farTop, minX, farDepth, farBottom, color, flags | 8 | 0x10 | 0x400);
                            addRecord(maxX, nearDepth, top, maxX, nearDepth, bottom, maxX, farDepth, farBottom, color, flags | 8 | 0x20 | 0x400);
                            wallAx = maxX;
                            wallAy = farDepth;
                            wallAz = farBottom;
                            wallBx = maxX;
                            wallBy = farDepth;
                            wallBz = farTop;
                            wallCx = maxX;
                            wallCy = nearDepth;
                            wallCz = top;
                            wallColor = color;
                            wallFlags = flags | 8;
                            wallFace = 32;
                        }
                        addRecord(wallAx, wallAy, wallAz, wallBx, wallBy, wallBz, wallCx, wallCy, wallCz, wallColor, wallFlags | wallFace | 0x400);
                        addRecord(minX, nearDepth, top, maxX, nearDepth, bottom, maxX, nearDepth, top, color, flags | 8 | 0x40 | 0x400);
                        ax = minX;
                        ay = nearDepth;
                        az = top;
                        bx = minX;
                        by = nearDepth;
                        bz = bottom;
                        cx = maxX;
                        cy = nearDepth;
                    } else {
                        addRecord(farDepth, maxX, top, farDepth, maxX, bottom, nearDepth, maxX, top, color, flags | 8 | 0x40 | 0x400);
                        addRecord(farDepth, maxX, bottom, nearDepth, maxX, bottom, nearDepth, maxX, top, color, flags | 8 | 0x40 | 0x400);
                        int wallAx;
                        int wallAy;
                        int wallAz;
                        int wallBx;
                        int wallBy;
                        int wallBz;
                        int wallCx;
                        int wallCy;
                        int wallCz;
                        int wallColor;
                        int wallFlags;
                        int wallFace;
                        if (mirror) {
                            addRecord(farDepth, minX, top, farDepth, minX, bottom, farDepth, maxX, farBottom, color, flags | 8 | 0x20 | 0x400);
                            addRecord(farDepth, maxX, farBottom, farDepth, maxX, farTop, farDepth, minX, top, color, flags | 8 | 0x20 | 0x400);
                            addRecord(nearDepth, maxX, farBottom, nearDepth, minX, bottom, nearDepth, minX, top, color, flags | 8 | 0x10 | 0x400);
                            wallAx = nearDepth;
                            wallAy = maxX;
                            wallAz = farTop;
                            wallBx = nearDepth;
                            wallBy = maxX;
                            wallBz = farBottom;
                            wallCx = nearDepth;
                            wallCy = minX;
                            wallCz = top;
                            wallColor = color;
                            wallFlags = flags | 8;
                            wallFace = 16;
                        } else {
                            addRecord(nearDepth, minX, top, nearDepth, maxX, farBottom, nearDepth, minX, bottom, color, flags | 8 | 0x10 | 0x400);
                            addRecord(nearDepth, minX, top, nearDepth, maxX, farTop, nearDepth, maxX, farBottom, color, flags | 8 | 0x10 | 0x400);
                            addRecord(farDepth, minX, top, farDepth, minX, bottom, farDepth, maxX, farBottom, color, flags | 8 | 0x20 | 0x400);
                            wallAx = farDepth;
                            wallAy = maxX;
                            wallAz = farBottom;
                            wallBx = farDepth;
                            wallBy = maxX;
                            wallBz = farTop;
                            wallCx = farDepth;
                            wallCy = minX;
                            wallCz = top;
                            wallColor = color;
                            wallFlags = flags | 8;
                            wallFace = 32;
                        }
                        addRecord(wallAx, wallAy, wallAz, wallBx, wallBy, wallBz, wallCx, wallCy, wallCz, wallColor, wallFlags | wallFace | 0x400);
                        addRecord(nearDepth, minX, top, farDepth, minX, bottom, farDepth, minX, top, color, flags | 8 | 0x40 | 0x400);
                        ax = nearDepth;
                        ay = minX;
                        az = top;
                        bx = nearDepth;
                        by = minX;
                        bz = bottom;
                        cx = farDepth;
                        cy = minX;
                    }
                    addRecord(ax, ay, az, bx, by, bz, cx, cy, bottom, color, flags | 8 | 0x40 | 0x400);
                }
                if ((layerCode & 0xf000) == 12288) {
                    boolean mirror = (layerCode & 0x800) != 0 ^ isJunction;
                    int shapeIndex = layerCode & 0x7ff;
                    int partColor = 0;
                    // each part is an 11-short record: kind, flags, then coordinates
                    for (int part = 0; part < shapePartCounts[shapeIndex]; part++) {
                        int baseFlags = colorState;
                        copyShorts(shapeData[shapeIndex], record, part * 11 + 0, 0, 11);
                        int partFlags = baseFlags | record[1];
                        if (record[0] == 0) {
                            partColor = record[4] + (record[3] << 8) + (record[2] << 16);
                        } else if (record[0] == 1) {
                            int depthOffset = reversed != 0 ? 1024 - (record[3] + record[6]) : record[3];
                            short partY = record[4];
                            short partHeight = record[7];
                            int rightX;
                            int leftX;
                            if (mirror ^ !isFlipped) {
                                leftX = (rightX = -record[2] + offsetX) - record[5];
                            } else {
                                rightX = (leftX = record[2] + offsetX) + record[5];
                            }
                            int nearZ;
                            int farZ = (nearZ = baseDepth + depthOffset) + record[6];
                            int baseY;
                            int topY = (baseY = partY + offsetY + (slope * record[6] >> 12)) + partHeight - (slope * record[6] >> 12);
                            int edgeY = partY + offsetY + (slope * record[6] >> 12);
                            int ax;
                            int ay;
                            int az;
                            int bx;
                            int by;
                            int bz;
                            int cx;
                            int cy;
                            int cz;
                            if (isFlipped) {
                                if (reversed == 0) {
                                    addRecord(leftX, nearZ, topY, rightX, nearZ, topY, rightX, farZ, edgeY, partColor, partFlags | 2);
                                    ax = rightX;
                                    ay = farZ;
                                    az = edgeY;
                                    bx = leftX;
                                    by = farZ;
                                    bz = edgeY;
                                    cx = leftX;
                                    cy = nearZ;
                                    cz = topY;
                                } else {
                                    addRecord(rightX, farZ, edgeY, rightX, nearZ, topY, leftX, nearZ, topY, partColor, partFlags | 2);
                                    ax = leftX;
                                    ay = nearZ;
                                    az = topY;
                                    bx = leftX;
                                    by = farZ;
                                    bz = edgeY;
                                    cx = rightX;
                                    cy = farZ;
                                    cz = edgeY;
                                }
                            } else if (reversed != 0) {
                                addRecord(nearZ, leftX, topY, nearZ, rightX, topY, farZ, rightX, edgeY, partColor, partFlags | 2);
                                ax = farZ;
                                ay = rightX;
                                az = edgeY;
                                bx = farZ;
                                by = leftX;
                                bz = edgeY;
                                cx = nearZ;
                                cy = leftX;
                                cz = topY;
                            } else {
                                addRecord(farZ, rightX, edgeY, nearZ, rightX, topY, nearZ, leftX, topY, partColor, partFlags | 2);
                                ax = nearZ;
                                ay = leftX;
                                az = topY;
                                bx = farZ;
                                by = leftX;
                                bz = edgeY;
                                cx = farZ;
                                cy = rightX;
                                cz = edgeY;
                            }
                            addRecord(ax, ay, az, bx, by, bz, cx, cy, cz, partColor, partFlags | 1);
                        } else if (record[0] == 2) {
                            int offset1 = reversed != 0 ? 1024 - record[3] : record[3];
                            int offset2 = reversed != 0 ? 1024 - record[6] : record[6];
                            int offset3 = reversed != 0 ? 1024 - record[9] : record[9];
                            int y1 = record[4] + offsetY + (slope * offset1 >> 12);
                            int y2 = record[7] + offsetY + (slope * offset2 >> 12);
                            int y3 = record[10] + offsetY + (slope * offset3 >> 12);
                            int x1;
                            int x2;
                            int x3Rel;
                            if (mirror ^ !isFlipped) {
                                x1 = -record[2] + offsetX;
                                x2 = -record[5] + offsetX;
                                x3Rel = -record[8];
                            } else {
                                x1 = record[2] + offsetX;
                                x2 = record[5] + offsetX;
                                x3Rel = record[8];
                            }
                            int x3 = x3Rel + offsetX;
                            int depth1 = baseDepth + offset1;
                            int depth2 = baseDepth + offset2;
                            int depth3 = baseDepth + offset3;
                            if (reversed != 0) {
                                int swapX = x1;
                                int swapDepth = depth1;
                                int swapY = y1;
                                x1 = x3;
                                depth1 = depth3;
                                y1 = y3;
                                x3 = swapX;
                                depth3 = swapDepth;
                                y3 = swapY;
                            }
                            int ax;
                            int ay;
                            int az;
                            int bx;
                            int by;
                            int bz;
                            int cx;
                            int cy;
                            int cz;
                            if (isFlipped) {
                                if (mirror) {
                                    ax = x3;
                                    ay = depth3;
                                    az = y3;
                                    bx = x2;
                                    by = depth2;
                                    bz = y2;
                                    cx = x1;
                                    cy = depth1;
                                    cz = y1;
                                } else {
                                    ax = x1;
                                    ay = depth1;
                                    az = y1;
                                    bx = x2;
                                    by = depth2;
                                    bz = y2;
                                    cx = x3;
                                    cy = depth3;
                                    cz = y3;
                                }
                            } else if (mirror) {
                                ax = depth3;
                                ay = x3;
                                az = y3;
                                bx = depth2;
                                by = x2;
                                bz = y2;
                                cx = depth1;
                                cy = x1;
                                cz = y1;
                            } else {
                                ax = depth1;
                                ay = x1;
                                az = y1;
                                bx = depth2;
                                by = x2;
                                bz = y2;
                                cx = depth3;
                                cy = x3;
                                cz = y3;
                            }
                            addRecord(ax, ay, az, bx, by, bz, cx, cy, cz, partColor, partFlags | 1);
                        } else if (record[0] == 3) {
                            int offset1 = reversed != 0 ? 1024 - record[3] : record[3];
                            int offset2 = reversed != 0 ? 1024 - record[6] : record[6];
                            int y1 = record[4] + offsetY + (slope * offset1 >> 12);
                            int y2 = record[7] + offsetY + (slope * offset2 >> 12);
                            int x1;
                            int x2Rel;
                            if (mirror ^ !isFlipped) {
                                x1 = -record[2] + offsetX;
                                x2Rel = -record[5];
                            } else {
                                x1 = record[2] + offsetX;
                                x2Rel = record[5];
                            }
                            int x2 = x2Rel + offsetX;
                            int depth1 = baseDepth + offset1;
                            int depth2 = baseDepth + offset2;
                            if (reversed != 0) {
                                int swapX = x1;
                                int swapDepth = depth1;
                                int swapY = y1;
                                x1 = x2;
                                depth1 = depth2;
                                y1 = y2;
                                x2 = swapX;
                                depth2 = swapDepth;
                                y2 = swapY;
                            }
                            int ax;
                            int ay;
                            int az;
                            int bx;
                            int by;
                            int bz;
                            int cx;
                            int cy;
                            if (isFlipped) {
                                ax = x1;
                                ay = depth1;
                                az = y1;
                                bx = x2;
                                by = depth2;
                                bz = y2;
                                cx = x2;
                                cy = depth2;
                            } else {
                                ax = depth1;
                                ay = x1;
                                az = y1;
                                bx = depth2;
                                by = x2;
                                bz = y2;
                                cx = depth2;
                                cy = x2;
                            }
                            addRecord(ax, ay, az, bx, by, bz, cx, cy, y2, partColor, partFlags | 4);
                        }
                    }
                }
            }
        }
    }

    static void resetSlots() {
        triangleRecordCount = 0;
        for (int index = 0; index < 150; index++)
            columnBuffer[index] = -1;
    }

    private static void addRecord(int ax, int ay, int az, int bx, int by,
            int bz, int cx, int cy, int cz,
            int triangleColor, int flags) {
        // write the triangle record (three corners, colour, flags) to the buffer's next free slot
        triangleRecords[triangleRecordCount * 11 + 0] = ax;
        triangleRecords[triangleRecordCount * 11 + 1] = ay;
        triangleRecords[triangleRecordCount * 11 + 2] = az;
        triangleRecords[triangleRecordCount * 11 + 3] = bx;
        triangleRecords[triangleRecordCount * 11 + 4] = by;
        triangleRecords[triangleRecordCount * 11 + 5] = bz;
        triangleRecords[triangleRecordCount * 11 + 6] = cx;
        triangleRecords[triangleRecordCount * 11 + 7] = cy;
        triangleRecords[triangleRecordCount * 11 + 8] = cz;
        triangleRecords[triangleRecordCount * 11 + 9] = triangleColor;
        // the last value is stored with bit 0x10000 set
        triangleRecords[triangleRecordCount * 11 + 10] = flags | 65536;
        // advance the record write cursor
        triangleRecordCount++;
    }

    static void copyShorts(short[] src, short[] dst, int srcPos, int dstPos,
            int length) {
        for (int k = 0; k < length; k++) {
            dst[dstPos + k] = src[srcPos + k];
        }
    }

    private static void resetCamera(int timer)
    {
        focalLength = 128;
        cameraHeight = 523;
        cameraLift = timer;
        cameraRoll = 0;
        cameraSegment = player.segment;
        cameraSegmentOffset = player.progress - 720;
        cameraLateral = player.lateral;
        lateralShift = 0;
        cameraHeading = 0;
        viewAngle = 0;
        targetHeading = 0;
        cameraAngle = 512 + player.direction * -512;
        passedCurveSum = 0;
        accumulatedHeight = 0;

        // sum curvature and height of the segments already passed on this track
        int count = segmentCounts[player.track] - 1 < player.segment ? segmentCounts[player.track] - 1 : player.segment;
        for(int k = 0; k < count; k++)
        {
            passedCurveSum += rowCurves[segmentOffsets[player.track] + k];
            accumulatedHeight += heightData[segmentOffsets[player.track] + k];
        }

        if(cameraSegmentOffset < 0)
        {
            cameraSegmentOffset += 1024;
            cameraSegment--;
        }
        bannerHeight = -1;
        cutInActive = false;
        finished = false;
    }

    // Angles are 11-bit (0..2047); the sine table is scaled by 4096.
    static void updateCamera()
    {
        cameraHeading = targetHeading - passedCurveSum;
        viewAngle = cameraAngle - passedCurveSum + baseOffset;
        if(cutInActive && player.lap <= 1 && startPosition == -1)
            startPosition = (player.segment << 10) + player.progress;

        cosHeading = MathUtil.sinTable[512 - (baseOffset + cameraAngle - trackCurveSum) & 0x7ff];
        sinHeading = MathUtil.sinTable[baseOffset + cameraAngle - trackCurveSum & 0x7ff];

        int lateral = player.lateral + lateralShift;
        int depth = (player.segment - segmentCounts[player.track] - (nodeSizes[junctionAhead] >> 1)) * 1024 + player.progress;
        wrappedViewAngle = wrapAngle(viewAngle);

        int radius = 720 + cameraDistance;
        if(player.reversed && bestScore2 < 0)
        {
            orbitX = -lateral - (radius * MathUtil.sinTable[512 - cameraHeading & 0x7ff] >> 12);
            orbitY = -depth + (radius * MathUtil.sinTable[cameraHeading & 0x7ff] >> 12);
        }
        else
        {
            orbitX = lateral + (radius * MathUtil.sinTable[512 - cameraHeading & 0x7ff] >> 12);
            orbitY = depth - (radius * MathUtil.sinTable[cameraHeading & 0x7ff] >> 12);
        }

        if(bestScore2 >= 0)
        {
            if(cameraSide == 1)
            {
                chaseX = lateral + (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                chaseY = depth - (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
            }
            else if(cameraSide == 0)
            {
                if(fixedCamera)
                {
                    chaseX = lateral - (radius * MathUtil.sinTable[512 + cameraHeading & 0x7ff] >> 12);
                    chaseY = depth - (radius * MathUtil.sinTable[-cameraHeading & 0x7ff] >> 12);
                }
                else
                {
                    chaseX = -depth + (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                    chaseY = lateral - (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
                }
            }
            else if(cameraSide == 2)
            {
                if(fixedCamera)
                {
                    chaseX = lateral + (radius * MathUtil.sinTable[512 - cameraHeading & 0x7ff] >> 12);
                    chaseY = depth - (radius * MathUtil.sinTable[cameraHeading & 0x7ff] >> 12);
                }
                else
                {
                    chaseX = depth + (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                    chaseY = -lateral - (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
                }
            }
            else if(cameraSide == 3)
            {
                if(fixedCamera)
                {
                    chaseX = lateral - (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                    chaseY = depth + (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
                }
                else
                {
                    chaseX = -lateral + (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                    chaseY = -depth - (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
                }
            }
        }
        else
        {
            if(wrappedViewAngle >= -256 && wrappedViewAngle < 256)
            {
                cameraSide = 1;
                chaseX = lateral + (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                chaseY = depth - (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
            }
            else if(wrappedViewAngle >= 256 && wrappedViewAngle < 768)
            {
                cameraSide = 0;
                chaseX = -depth + (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                chaseY = lateral - (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
            }
            else if(wrappedViewAngle >= -768 && wrappedViewAngle < -256)
            {
                cameraSide = 2;
                chaseX = depth + (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                chaseY = -lateral - (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
            }
            else if((wrappedViewAngle > -1280 && wrappedViewAngle <= -768) || (wrappedViewAngle > 768 && wrappedViewAngle <= 1280))
            {
                cameraSide = 3;
                chaseX = -lateral + (radius * MathUtil.sinTable[512 - viewAngle & 0x7ff] >> 12);
                chaseY = -depth - (radius * MathUtil.sinTable[viewAngle & 0x7ff] >> 12);
            }
        }

        if(bestScore2 < 0)
            sideView = cameraSide == 1 || cameraSide == 3;

        if(bestScore2 >= 0 && fixedCamera)
        {
            projX = depth * MathUtil.sinTable[512 - cameraHeading & 0x7ff] + lateral * MathUtil.sinTable[cameraHeading & 0x7ff] >> 12;
            projY = (depth * MathUtil.sinTable[cameraHeading & 0x7ff] - lateral * MathUtil.sinTable[512 - cameraHeading & 0x7ff] >> 12) - radius;
            projZ = cameraHeight + cameraLift + heightOffset;
        }
        else if(player.segment < segmentCounts[player.track] && bestScore2 < 0)
        {
            if(cameraSide == 0)
            {
                projX = (depth * -MathUtil.sinTable[baseOffset + cameraAngle - trackCurveSum & 0x7ff] >> 12) + lateral;
                projY = depth - radius;
            }
            else if(cameraSide == 1)
            {
                projX = (depth * MathUtil.sinTable[512 - (baseOffset + cameraAngle - trackCurveSum) & 0x7ff] >> 12) + lateral;
                projY = depth - radius;
            }
            else if(cameraSide == 2)
            {
                projX = (depth * MathUtil.sinTable[baseOffset + cameraAngle - trackCurveSum & 0x7ff] >> 12) + lateral;
                projY = depth - radius;
            }
            else if(cameraSide == 3)
            {
                projX = (depth * -MathUtil.sinTable[512 - (baseOffset + cameraAngle - trackCurveSum) & 0x7ff] >> 12) + lateral;
                projY = depth - radius;
            }
        }
        else
        {
            projX = depth * MathUtil.sinTable[512 - cameraHeading & 0x7ff] + lateral * MathUtil.sinTable[cameraHeading & 0x7ff] >> 12;
            projY = (depth * MathUtil.sinTable[cameraHeading & 0x7ff] - lateral * MathUtil.sinTable[512 - cameraHeading & 0x7ff] >> 12) - radius;
        }

        if(bestScore2 >= 0 && player.segment >= 0 && player.segment < segmentCounts[player.track])
        {
            viewX = orbitX;
            viewY = orbitY;
        }
        else
        {
            viewX = chaseX;
            viewY = chaseY;
        }
    }

    private static void clearEffectSlots()
    {
        for(int i = 0; i < 16; i++)
            effectLife[i] = -1;
    }

    private static void allocEffectBuffers()
    {
        effectIndex = 0;

        effectTrack = new int[16];
        effectSegment = new int[16];
        effectLateral = new int[16];
        effectProgress = new int[16];

        effectHeight = new int[16];
        effectLateralSpeed = new int[16];
        effectForwardSpeed = new int[16];
        effectRiseSpeed = new int[16];

        effectLife = new int[16];
        effectLoop = new boolean[16];
        effectSpriteSlot = new int[16];
        effectAge = new int[16];
        effectDuration = new int[16];
        effectStamp = new int[16];
        effectGravity = new int[16];
        effectScale = new int[16];
        effectBounces = new boolean[16];
        effectSteps = new int[16];

        clearEffectSlots();
    }

    // Frees the stage's sprite slot caches (loadStageImages step 53) and the effect buffers.
    private static void clearCaches() {
        tileFlags = null;
        frameStarts = null;
        frameCounts = null;
        chunkData = null;
        animData = null;
        usesAlpha = null;
        spritePaletteSlots = null;
        actorData = null;
        nextPaletteSlot = 0;
        freeEffectBuffers();
    }

    private static void freeEffectBuffers()
    {
        effectTrack = null;
        effectSegment = null;
        effectLateral = null;
        effectProgress = null;

        effectHeight = null;
        effectLateralSpeed = null;
        effectForwardSpeed = null;
        effectRiseSpeed = null;

        effectLife = null;
        effectLoop = null;
        effectSpriteSlot = null;
        effectAge = null;
        effectDuration = null;
        effectStamp = null;
        effectGravity = null;
        effectScale = null;
        effectBounces = null;
        effectSteps = null;
    }

    private static void initRandomTables()
    {
        for(int i = 0; i < 5; i++)
        {
            gridPairs[i][0] = MathUtil.randomRange(0, 2048);
            gridPairs[i][1] = MathUtil.randomRange(0, 50);
        }
    }

  // phase -1 releases the screen's resources, phases 0 and 1 load them, later phases draw one page each
  private static boolean updateStageScreen(int index, boolean hidePortraits)
    throws Exception
  {
    int i = 0;
    if ((justResumed) && (phase < 2)) {
      MathUtil.closePack();
      System.gc();
      phase = 0;
    }
    if (phase == -1) {
      levelImage = null;
      sideImage = null;
      if ((briefingImages[index] != 21) && (briefingImages[index] != -1)) {
        unloadSprite(39 + briefingImages[index] - 21 - 1);
      }

      boolean[] usedSlots = new boolean[5];
      for (i = 0; i < briefingPageCounts[index]; i++) {
        usedSlots[(briefingLeftPortraits[index][i] - 7)] = true;
        usedSlots[(briefingRightPortraits[index][i] - 7)] = true;
      }
      for (i = 0; i < usedSlots.length; i++) {
        if (usedSlots[i]) {
          unloadSprite(i + 7);
        }
      }
      for (i = 0; i < briefingExtraCounts[index]; i++) {
        if (briefingExtraSprites[index][i] < 255) {
          unloadSprite(briefingExtraSprites[index][i]);
        }
      }
      MathUtil.openPack("/3");

      MathUtil.selectEntry(LAYOUT_SETTINGS[stage][0]);
      cityMapImage = MathUtil.loadImage(LAYOUT_SETTINGS[stage][1]);
      MathUtil.closePack();
      return true;
    }if (phase == 0) {
      cityMapImage = null;
      phase += 1;
    }
    else
    {
      int j;
      if (phase == 1)
      {
        boolean[] usedSlots = new boolean[5];
        for (i = 0; i < briefingPageCounts[index]; i++) {
          usedSlots[(briefingLeftPortraits[index][i] - 7)] = true;
          usedSlots[(briefingRightPortraits[index][i] - 7)] = true;
        }
        MathUtil.openPack("/5");

        if (briefingImages[index] != -1) {
          levelImage = MathUtil.loadImage(briefingImages[index]);
        }
        if (briefingImages[index] == 21) {
          sideImage = MathUtil.loadImage(20);
        }
        MathUtil.closePack();
        MathUtil.openPack("/6");

        if ((briefingImages[index] != 21) && (briefingImages[index] != -1)) {
          loadSpriteSafely(39 + briefingImages[index] - 21 - 1, false);
        }
        for (i = 0; i < usedSlots.length; i++) {
          if (usedSlots[i]) {
            loadSpriteSafely(i + 7, false);
          }
        }
        for (i = 0; i < briefingExtraCounts[index]; i++) {
          if (briefingExtraSprites[index][i] < 255) {
            loadSpriteSafely(briefingExtraSprites[index][i], false);
          }
        }
        MathUtil.closePack();
        phase += 1;
      }
      else {
        i = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, CANVAS_WIDTH, 94);

        graphics.setColor(8161443);
        graphics.drawLine(0, 92, CANVAS_WIDTH, 92);

        graphics.setColor(0);
        graphics.drawLine(0, 93, CANVAS_WIDTH, 93);

        if (sideImage != null) {
          graphics.drawImage(sideImage, animX + 28, 94, 20);
          graphics.drawImage(sideImage, animX + sideImage.getWidth() + 28, 94, 20);

          graphics.drawImage(sideImage, animX + 2 * sideImage.getWidth() + 28, 94, 20);
        }

        if (levelImage != null) {
          graphics.drawImage(levelImage, 120, 94, 17);
        }
        else {
          graphics.fillRect(0, 94, CANVAS_WIDTH, CANVAS_HEIGHT);
        }

        if ((briefingImages[index] != 21) && (briefingImages[index] != -1)) {
          j = 6000;
          if (briefingImages[index] == 23) { j = 300; }
          else if (briefingImages[index] == 24) { j = 12000; }

          Actor.drawAnimated(sprites[(39 + briefingImages[index] - 21 - 1)], 0, 120, 94, (int)frameClock % j, j);
        }

        if (sideImage != null) {
          if ((animY += frameStep) * 100 > 100000) {
            animY = 0;
            animX -= 1;
          }
          if (animX <= -sideImage.getWidth()) {
            animX = 0;
          }
        }
        if (!hidePortraits) {
          hpBase = 10;
          sprites[briefingLeftPortraits[index][(phase - 2)]].draw(graphics, 1, hpBase, 118, 0);

          maxY = 145;
          sprites[briefingRightPortraits[index][(phase - 2)]].draw(graphics, 0, maxY, 118, 0);
        }

        graphics.setColor(0);
        graphics.fillRect(0, 216, CANVAS_WIDTH, 104);

        graphics.setColor(0);
        graphics.drawLine(0, 216, CANVAS_WIDTH, 216);

        graphics.setColor(8161443);
        graphics.drawLine(0, 217, CANVAS_WIDTH, 217);

        byte[] text = wrapText(
          MathUtil.getText(briefingTexts[index][(phase - 2)]), 1, CANVAS_WIDTH - 5);

        int lineCount = countLines(text);

        if ((hpBase >= 10) && (hpBase <= 145)) {
          j = (moveCount + 150) * 60 / 1000;

          int lineWidth = 5 + getLineWidth(text, 1, j / 235);
          int visibleWidth = CANVAS_WIDTH;
          if (j / 235 <= lineCount) {
            visibleWidth = (5 + moveCount * 60 / 1000) % 235;
            if (visibleWidth > lineWidth)
              moveCount = (240000 * (j / 235 + 1) / 60 - 149);
            moveCount += frameStep;
          }
          // the line being typed is clipped to the scrolled width, earlier lines are shown whole
          for (int line = 0; line <= Math.min(j / 235, lineCount - 1); line++)
          {
            int clipWidth;
            if ((line == Math.min(j / 235, lineCount - 1)) && (j / 235 < lineCount)) {
              clipWidth = visibleWidth;
              graphics.setClip(0, 16 + line * (decodeCoeffs[1][2] + decodeCoeffs[1][1]), clipWidth, decodeCoeffs[1][2] + decodeCoeffs[1][1] + 5);

              drawTextBytesAlt(getLine(text, line), 1, 5, 
                20 + line * (decodeCoeffs[1][2] + decodeCoeffs[1][1]), 20);
            }
            else
            {
              clipWidth = CANVAS_WIDTH;
              graphics.setClip(0, 16 + line * (decodeCoeffs[1][2] + decodeCoeffs[1][1]), clipWidth, decodeCoeffs[1][2] + decodeCoeffs[1][1] + 5);

              drawTextBytesAlt(getLine(text, line), 1, 5, 
                20 + line * (decodeCoeffs[1][2] + decodeCoeffs[1][1]), 20);
            }
          }
          bannerSprites[1].palette = 0;
          graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
          if (briefingSpeakerSides[index][(phase - 2)] == 0) {
            graphics.setColor(8161443);
            for (i = 11; i > 0; i--) {
              graphics.drawLine(34, 96 + 10 - i - 2, 34 + 2 + i, 96 + 10 - i - 2);
            }

            graphics.setColor(0);
            for (i = 11; i > 0; i--) {
              graphics.drawLine(35, 96 + 10 - i - 3, 35 + i, 96 + 10 - i - 3);
            }
          }
          else {
            graphics.setColor(8161443);
            for (i = 11; i > 0; i--) {
              graphics.drawLine(140 - i - 1, 96 + 10 - i - 2, 140 + 1, 96 + 10 - i - 2);
            }

            graphics.setColor(0);
            for (i = 11; i > 0; i--) {
              graphics.drawLine(140 - i, 96 + 10 - i - 3, 140, 96 + 10 - i - 3);
            }
          }
        }

        if ((briefingExtraCounts[index] > 0) && (briefingExtraSprites[index][(phase - 2)] < 255)) {
          Actor.drawAnimated(sprites[briefingExtraSprites[index][(phase - 2)]], briefingAnims[index][(phase - 2)], 120, 221, bonusLevel, 3000);
        }
        else
        {
          bonusLevel = 3000;
        }

        if (bonusLevel < 3000) {
          bonusLevel += frameStep;
        }
        else {
          drawTextId(27, 0, 0, CANVAS_HEIGHT - 3, 36);

          drawTextId(11, 0, 239, CANVAS_HEIGHT - 3, 40);
        }

        if ((menuReady) && ((keyStates[5] < 0) || (keyStates[11] < 0) || (keyStates[18] < 0)))
        {
          if (5 + moveCount * 60 / 1000 < lineCount * 235) {
            moveCount = 1200000;
          } else {
            moveCount = 0;
            bonusLevel = 0;
            if ((phase - 2 >= briefingPageCounts[index] - 1)) {
              hpBase = 10;
              maxY = 145;
              drawFullProgress();
              phase = -1;
            } else {
              phase += 1;
            }
          }
        }
        if ((menuReady) && (keyStates[19] < 0)) {
          hpBase = 10;
          maxY = 145;
          drawFullProgress();
          phase = -1;
          return false;
        }
      }
    }
    return false;
  }

  private static void pickQuickPlayMission() {
    if (quickPlayKind == 5) {
      objectiveIndex = (currentStage = 12 * stage - (Math.abs(
        (int)System.currentTimeMillis() % 2) + 1));
      objectiveKind = 5;
    } else {
      objectiveIndex = (currentStage = 12 * (stage - 1) + 
        Math.abs((int)System.currentTimeMillis()) % 10);
    }
    currentLevel = 0;
  }

  private static int[] mirrorDirections(int[] directions)
  {
    int[] mirrored = new int[directions.length];
    for (int i = 0; i < directions.length; i++) {
      mirrored[(directions.length - 1 - i)] = ((directions[i] + 2) % 4);
    }
    return mirrored;
  }

    private static void loadMap() {
        try {
            MathUtil.openPack("/3");
            Image image = MathUtil.loadImage(LAYOUT_SETTINGS[stage][2]);
            cityMapImage = MathUtil.loadImage(LAYOUT_SETTINGS[stage][1]);
            targetImage = MathUtil.loadImage(8);
            MathUtil.closePack();
            mapWidth = image.getWidth();
            mapHeight = image.getHeight();
            imagePixels = new int[mapWidth * mapHeight];
            image.getRGB(imagePixels, 0, mapWidth, 0, 0, mapWidth, mapHeight);
            columnXOffsets = new short[nodeCount];
            columnYOffsets = new short[nodeCount];
            mapPointsX = new short[entityCount][];
            mapPointsY = new short[entityCount][];
            mapPointCounts = new byte[entityCount];
            columnLefts = new byte[entityCount];
            columnRights = new byte[entityCount];
            segmentDirections = new byte[entityCount];
            lastColumn = 0;
            // tracing starts at the first pixel without red and green
            for (int i = 0; i < imagePixels.length; i++) {
                if ((imagePixels[i] & 0xffff00) == 0) {
                    setTileCoords(0, i % mapWidth, i / mapWidth);
                    break;
                }
            }
            imagePixels = null;
            columnLefts = null;
            columnRights = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // a track of -1 picks the track that belongs to the current game type
    private static void playMusic(int track) {
        if (!soundEnabled) {
            return;
        }
        try {
            MathUtil.freeSound(currentTrack);
            MathUtil.openPack("/7");
            currentTrack = track == -1 ? objectiveKind <= 7 ? 1 + objectiveKind : 8 : track;
            MathUtil.loadSound(currentTrack);
            MathUtil.closePack();
            SoundManager.playSound(currentTrack, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void playStageMusic() {
        playMusic(-1);
    }

    private static void drawMiniMap(boolean redraw) {
        graphics.setClip(5, 4, 65, 65);
        int frame;
        if (Actor.alertActive && alertTime > 0) {
            animTimer -= frameStep;
            if (animTimer < 0) {
                miniMapDirty = redraw;
                miniMapFrame++;
                frame = miniMapFrame % animCycleLength;
                miniMapFrame = frame;
            }
        } else {
            frame = 0;
            miniMapFrame = frame;
        }
        int mapPoint = pointIndexAt(player.track, junctionAhead, player.segment);
        if (player.direction != segmentDirections[player.track]) {
            mapPoint = mapPointCounts[player.track] - mapPoint + 1;
        }
        if (mapPoint >= 0) {
            short[] ys;
            int yIndex;
            if (mapPoint >= mapPointCounts[player.track]) {
                mapScrollX = columnXOffsets[junctionAhead];
                ys = columnYOffsets;
                yIndex = junctionAhead;
            } else {
                mapScrollX = mapPointsX[player.track][mapPoint];
                ys = mapPointsY[player.track];
                yIndex = mapPoint;
            }
            mapScrollY = ys[yIndex];
            if (mapScrollX != lastScrollX || mapScrollY != lastScrollY) {
                lastScrollX = mapScrollX;
                lastScrollY = mapScrollY;
                miniMapDirty = redraw;
            }
        }
        if (miniMapDirty && redraw && (screenMode != 72 || (stage != 1 || currentStage <= 1 && (currentStage != 1 || currentLevel < 1)) && stage <= 1 || mapRevealed)) {
            graphics.drawImage(cityMapImage, 37 - mapScrollX, 36 - mapScrollY, 0);
            if (!mapRevealed) {
                // the map is a 6x6 grid of fog cells that clear once the view comes near
                for (int column = 0; column < 6; column++) {
                    for (int row = 0; row < 6; row++) {
                        if (mapFogCleared[stage * 36 + row * 6 + column] == 0 && 32 + mapScrollX >= column * 30 && 32 + mapScrollX < column * 30 + 50
                                && 32 + mapScrollY >= row * 30 && 32 + mapScrollY < row * 30 + 50) {
                            mapFogCleared[stage * 36 + row * 6 + column] = 1;
                        }
                        if (mapFogCleared[stage * 36 + row * 6 + column] == 0) {
                            graphics.drawImage(targetImage, 37 - mapScrollX + column * 30 - 25, 36 - mapScrollY + row * 30 - 25, 0);
                        }
                    }
                }
            }
            if (screenMode == 85) {
                if (objectiveKind == 4) {
                    drawPath(routePath, routePathSize, 37 - mapScrollX, 36 - mapScrollY);
                }
                if (objectiveKind != 7 && (objectiveKind != 1 && objectiveKind != 2 || !canAttack) && destinationTrack != 255 && destinationTrack >= 0 && screenMode != 73 && screenMode != 72) {
                    drawPath(route, routeSize, 37 - mapScrollX, 36 - mapScrollY);
                }
                if (guideVisible) {
                    drawActor(policeCar);
                }
                if (objectiveKind != 4) {
                    for (int n = 0; n < objectiveRivalCounts[groupObjectives[currentStage][currentLevel]]; n++) {
                        drawActor(rivalCars[n]);
                    }
                }
                graphics.setClip(0, 0, 72, 72);
                Actor.hudSprite.draw(graphics, 0, 0, 0, 0);
                if (animCycle[miniMapFrame] != -1) {
                    Actor.hudSprite.draw(graphics, animCycle[miniMapFrame], 0, 0, 0);
                }
                if (destinationTrack != -1 && destinationTrack < 100 && destinationTrack >= 0 && screenMode == 85) {
                    if (objectiveKind == 5) {
                        drawCellHighlight(destinationTrack, destinationSegment, player.checkpointsPassed);
                    } else if (objectiveKind != 1 && (objectiveKind != 4 || trackStreetIds[player.track] != objectiveTargetStreets[objectiveIndex])) {
                        drawTileMarker(destinationTrack, destinationSegment, 9, 9);
                    }
                }
                Actor.hudSprite.draw(graphics, getPointerAngle(), 36, 36, 0);
            }
        }
        if (animTimer < 0) {
            animTimer = 819;
        }
    }

    // path holds the start direction, the segments and the end direction
    private static void drawPath(int[] path, int length, int x, int y) {
        if (objectiveKind == 4 && path == route && trackStreetIds[player.track] == objectiveTargetStreets[objectiveIndex]) {
            return;
        }
        if (length > 0) {
            Graphics target;
            int color;
            if (path == route) {
                target = graphics;
                color = 16722014;
            } else {
                target = graphics;
                color = 889856;
            }
            target.setColor(color);
            int startTrim = 0;
            int endTrim = 0;
            if (path == route) {
                startTrim = pointIndexAt(player.track, junctionAhead, player.segment);
                if (player.direction != segmentDirections[path[1]]) {
                    startTrim = mapPointCounts[path[1]] - startTrim;
                }
                if (startTrim < 0) {
                    startTrim = 0;
                }
                int targetIndex = pointIndexAt(destinationTrack, junctionAhead, destinationSegment);
                endTrim = mapPointCounts[path[length - 2]] - targetIndex;
                if (segmentDirections[destinationTrack] == 3 || segmentDirections[destinationTrack] == 0) {
                    endTrim = mapPointCounts[destinationTrack] - endTrim;
                }
            }
            for (int step = 1; step < length - 1; step++) {
                int from = 0;
                int to = mapPointCounts[path[step]];
                if (path == route) {
                    if (step == 1) {
                        from = 0 + startTrim;
                        if (path[0] != segmentDirections[path[1]] && length - 2 != 1) {
                            to = 0;
                        }
                    }
                    if (step == length - 2) {
                        to -= endTrim;
                        if (path[length - 1] != segmentDirections[path[length - 2]] && length - 2 != 1) {
                            from = mapPointCounts[path[step]];
                        }
                    }
                }
                if (from > to) {
                    int swap = from;
                    from = to;
                    to = swap;
                }
                for (int point = from + 0; point < to; point += 2) {
                    Graphics dotTarget;
                    int dotX;
                    int dotY;
                    short[] ys;
                    int yIndex;
                    if (point >= mapPointCounts[path[step]]) {
                        if (nodeCount <= path[step]) {
                            continue;
                        }
                        dotTarget = graphics;
                        dotX = x + columnXOffsets[path[step]] - 1;
                        dotY = y;
                        ys = columnYOffsets;
                        yIndex = path[step];
                    } else {
                        dotTarget = graphics;
                        dotX = x + mapPointsX[path[step]][point] - 1;
                        dotY = y;
                        ys = mapPointsY[path[step]];
                        yIndex = point;
                    }
                    dotTarget.fillRect(dotX, dotY + ys[yIndex] - 1, 3, 3);
                }
            }
        }
    }

    static final int pointIndexAt(int segment, int node, int offset) {
        int position;
        if ((position = offset + (nodeSizes[node] >> 1) - 1) < 0) {
            return 0;
        }
        int index;
        if ((index = (mapPointCounts[segment] + 1 << 12) / (segmentCounts[segment] + nodeSizes[node]) * position >> 12) > mapPointCounts[segment]) {
            index = mapPointCounts[segment];
        }
        return index;
    }

    private static void drawArrow(int x, int y, int distance, int angle, int size, int color) {
        int tipX = distance * MathUtil.sinTable[512 - -angle & 0x7ff] >> 12;
        int tipY = distance * MathUtil.sinTable[-angle & 0x7ff] >> 12;
        int leftX = -size * MathUtil.sinTable[512 - -angle & 0x7ff] + -(size - 3) * MathUtil.sinTable[-angle & 0x7ff] >> 12;
        int leftY = -size * MathUtil.sinTable[-angle & 0x7ff] - -(size - 3) * MathUtil.sinTable[512 - -angle & 0x7ff] >> 12;
        int rightX = -size * MathUtil.sinTable[512 - -angle & 0x7ff] + (size - 3) * MathUtil.sinTable[-angle & 0x7ff] >> 12;
        int rightY = -size * MathUtil.sinTable[-angle & 0x7ff] - (size - 3) * MathUtil.sinTable[512 - -angle & 0x7ff] >> 12;
        graphics.setColor(color);
        graphics.fillTriangle(x + tipX, y + tipY, x + tipX + leftX, y + tipY + leftY, x + tipX + rightX, y + tipY + rightY);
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
            int neighbour = neighbourTable[cell][i];
            if (neighbour != 255) {
                if (neighbour > 128) {
                    neighbour = 254 - neighbour;
                }
                traceTileRing(neighbour, x + 0, y + 0, i);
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
        segmentDirections[cell] = (byte)dir;
        int cx = sx;
        int cy = sy;
        int dx = 0;
        int dy = 0;
        int stepX = 0;
        int stepY = 0;
        int heading = dir * 2;
        int nextDir = -2;
        short[] xs = new short[90];
        short[] ys = new short[90];
        for (int i = 0; i < 90; i++) {
            int start = heading - 2;
            int probeCount = 5;
            if (i == 0) {
                start = heading - 1;
                probeCount = 3;
            }
            int j = start;
            nextDir = -2;
            for (int n = 0; n < probeCount; n++) {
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
                int pixelIndex = (cy + dy) * mapWidth + cx + dx;
                if (((imagePixels[pixelIndex] & 65535)) == 0) {
                    // line pixel: candidate next step
                    nextDir = j;
                    stepX = dx;
                    stepY = dy;
                } else if (((imagePixels[pixelIndex] & 16711935)) == 0 ||
                        ((imagePixels[pixelIndex] & 16776960)) == 0) {
                    // end-of-line pixel
                    nextDir = -1;
                    stepX = dx;
                    stepY = dy;
                    break;
                }
                j += 1;
            }
            if (nextDir == -2) {
                continue;
            } else if (nextDir == -1) {
                // done: keep the traced points and continue at the far node
                int endNode = (dir == 0 || dir == 3) ? trackStartNodes[cell] : trackEndNodes[cell];
                mapPointsX[cell] = new short[mapPointCounts[cell]];
                mapPointsY[cell] = new short[mapPointCounts[cell]];
                for (int n = 0; n < mapPointCounts[cell]; n++) {
                    mapPointsX[cell][n] = xs[n];
                    mapPointsY[cell][n] = ys[n];
                }
                setTileCoords(endNode, cx + stepX, cy + stepY);
                break;
            } else {
                heading = nextDir;
                xs[i] = (short) (cx + stepX);
                ys[i] = (short) (cy + stepY);
                mapPointCounts[cell] = (byte) (mapPointCounts[cell] + 1);
                cx += stepX;
                cy += stepY;
            }
        }
    }

    /**
     * Searches a route to the target starting ahead of the player and one
     * starting behind, keeps the better one and queues the cue for the
     * next turn on it.
     */
    static final void updatePathTarget() {

        if (destinationTrack == 0xFF || destinationTrack < 0) {
            return;
        }

        int[] pathBackward = new int[40];
        
        nextTurnArrow = 0;

        boolean foundForward = findPath(player.track, player.segment, player.direction, destinationTrack, destinationSegment, -1, route);
        routeSize = pathCursor;
        int forwardDist = pathDistA;
        pathOffset = pathDistB;
        
        int facing = 0;
        int reverseCell;
        int neighbour;
        do {
            reverseCell = neighbour = neighbourTable[!player.reversed ? trackStartNodes[player.track] : trackEndNodes[player.track]][facing];
            if (neighbour > 128) {
                neighbour = 254 - neighbour;
            }
        } while (++facing < 4 && neighbour != player.track);
                
        int reverseFacing;
        if (neighbour == player.track) {
            reverseFacing = facing - 1;
        } else {
            reverseFacing = (player.direction + 2) % 4;
        }
        
        boolean foundBackward = findPath(reverseCell, player.segment, reverseFacing,
                destinationTrack, destinationSegment, -1, pathBackward);
        
        int reverseLength = pathCursor;
        int backwardDist = (objectiveKind == 7) ? pathDistA : (pathDistA + 11);

        if (foundForward && (!foundBackward || backwardDist >= forwardDist)) {
            chasing = false;
        } else {
            route = pathBackward;
            routeSize = reverseLength;
            pathOffset = pathDistB;
            chasing = true;
            turnCuePending = false;
            nextTurnArrow = 0;
        }

        if (!foundForward && !foundBackward) {
            routeSize = 0;
            return;
        }
        
        int messageId = 0;
        int desired = 0;
        desired = (player.direction + player.turn + 4) % 4;

        int rightTrackIndex = desired == 0 ? 3 : desired - 1;
        int aheadTrackIndex = desired;
        int leftTrackIndex = (desired + 1) % 4;
        if (neighbourTable[junctionAhead][rightTrackIndex] == route[2]) {
            nextTurnArrow = 1;
            if (!turnCuePending) {
                return;
            }
            messageId = 56;
        } else if (neighbourTable[junctionAhead][aheadTrackIndex] == route[2]) {
            nextTurnArrow = 2;
            if (!turnCuePending) {
                return;
            }
            messageId = 58;
        } else if (neighbourTable[junctionAhead][leftTrackIndex] == route[2]) {
            nextTurnArrow = 4;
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
    private static boolean findPath(int cell, int segment, int facing,
            int endColIndex, int offset, int bestSoFar, int[] out) {
        int track = cell;
        int trackFacing = facing;
        if (track > 128) {
            track = 254 - track;
            trackFacing = (trackFacing + 2) % 4;
        }
        int endNode = (trackFacing != 0 && trackFacing != 3)
                ? trackEndNodes[track] : trackStartNodes[track];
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
            out[pathCursor++] = track;
            if (track == endColIndex) {
                out[pathCursor++] = facing;
                return true;
            }
            
            int curColIndex = segment;
            if (curColIndex < 0) curColIndex = 0;
            else if (curColIndex >= segmentCounts[track]) curColIndex = segmentCounts[track];
            if (player.reversed) {
                curColIndex = segmentCounts[track] - curColIndex;
            }
            pathUpper = pathDistA += (trackFacing != 0 && trackFacing != 3)
                    ? (mapPointCounts[track] - (((mapPointCounts[track] << 12) / segmentCounts[track] * curColIndex >> 12)))
                    : ((mapPointCounts[track] << 12) / segmentCounts[track] * curColIndex >> 12);

        } else {
            out[pathCursor++] = track;
            pathUpper = mapPointCounts[track];
            pathLower = segmentCounts[track] + 20;
            pathDistA += pathUpper;
            pathDistB += pathLower;
        }
        
        int[] candidateTracks = new int[4];
        int[] entryPoints = new int[4];
        int[] candidateCosts = new int[4];
        int[] candidateFacings = new int[4];
        for (int n = 0; n < 4; n++) {
            int link = neighbourTable[endNode][n];
            int j = link;
            if (j != 255) {
                if (j > 128) {
                    j = 254 - j;
                }
                if (j == endColIndex) {
                    out[pathCursor++] = j;
                    out[pathCursor++] = n;
                    if (segmentDirections[j] == 3 || segmentDirections[j] == 0) {
                        pathDistA += (mapPointCounts[j] - (((mapPointCounts[j] << 12) / segmentCounts[j] * offset) >> 12));
                    } else {
                        pathDistA += (((mapPointCounts[j] << 12) / segmentCounts[j] * offset) >> 12);
                    }
                    boolean reversedEnd = (n == 0 || n == 3);
                    pathDistB += (reversedEnd ? (segmentCounts[endColIndex] - offset + 9) : (offset + 9));
                    reversedLeg = reversedEnd;
                    return true;
                }
                if (j != track) {
                    int entryPoint = mapPointCounts[j] - 1;
                    if (n != segmentDirections[j]) {
                        entryPoint = 0;
                    }
                    int entryX = mapPointsX[j][entryPoint];
                    int entryY = mapPointsY[j][entryPoint];
                    int cost = MathUtil.weightedDistance(Math.abs(entryX - endX),
                            Math.abs(entryY - endY), 15) + mapPointCounts[j];
                    if (cost < nextBest) {
                        candidateTracks[n] = link;
                        entryPoints[n] = entryPoint;
                        candidateCosts[n] = cost;
                        candidateFacings[n] = n;
                    }
                }
            }
        }
        for (int pass = 0; pass < 4; pass++) {
            for (int other = 0; other < 4; other++) {
                if (pass != other && candidateCosts[pass] < candidateCosts[other]) {
                    int t = candidateCosts[pass];
                    candidateCosts[pass] = candidateCosts[other];
                    candidateCosts[other] = t;
                    t = candidateTracks[pass];
                    candidateTracks[pass] = candidateTracks[other];
                    candidateTracks[other] = t;
                    t = entryPoints[pass];
                    entryPoints[pass] = entryPoints[other];
                    entryPoints[other] = t;
                    t = candidateFacings[pass];
                    candidateFacings[pass] = candidateFacings[other];
                    candidateFacings[other] = t;
                }
            }
        }
        for (int n = 0; n < 4; n++) {
            if (candidateCosts[n] > 0 && findPath(candidateTracks[n], entryPoints[n], candidateFacings[n],
                    endColIndex, offset, candidateCosts[n], out)) {
                return true;
            }
        }
        pathCursor--;
        pathDistA -= pathUpper;
        pathDistB -= pathLower;
        return false;
    }

    /** Sets lineX/lineY to the map point at the given position in a cell. */
    private static void computeTileOffset(int cell, int segment) {
        if (cell < 0 || cell >= entityCount) {
            return;
        }
        int pointIndex = pointIndexAt(cell, junctionAhead, segment);
        int offset = 0;
        if (segmentDirections[cell] == 3 || segmentDirections[cell] == 0) {
            // Reverse lookup
            int link = -1;
            int endFacing = Actor.getFacing(trackEndNodes[cell], cell);
            int startFacing = Actor.getFacing(trackStartNodes[cell], cell);
            if (endFacing == segmentDirections[cell]) {
                link = neighbourTable[trackEndNodes[cell]][endFacing];
            } else if (startFacing == segmentDirections[cell]) {
                link = neighbourTable[trackStartNodes[cell]][startFacing];
            }
            if (link <= 128) {
                pointIndex = mapPointCounts[cell] - pointIndex;
            }
        }
        if (pointIndex < 0 || pointIndex > (mapPointCounts[cell] - 1)) {
            lineX = columnXOffsets[junctionAhead];
            lineY = columnYOffsets[junctionAhead];
        } else {
            offset = mapPointsX[cell][pointIndex];
            lineX = offset;
            lineY = mapPointsY[cell][pointIndex];
        }
    }

    /** Distance from an actor to the route target, or 0x0fffffff if it is off the route. */
    static int computeDistance(Actor actor) {
        int distance = 0;
        boolean onRoute = false;
        int segmentsLeft = 0;
        if (destinationTrack == actor.track) {
            distance = (actor.segment - destinationSegment) * 1024 + actor.progress - cameraBias;
        } else {
            segmentsLeft = pathOffset;
            if (actor.kind == 1 && actor.track != player.track) {
                for (int m = 1; m < routeSize - 1; m++) {
                    if (route[m] == actor.track) {
                        onRoute = true;
                        break;
                    }
                }
                if (!onRoute) {
                    return 0x0fffffff;
                }
                for (int m = 1; m < routeSize - 1; m++) {
                    segmentsLeft -= segmentCounts[route[m]] + 20;
                    if (route[m] == actor.track) {
                        break;
                    }
                }
            }
            distance += !actor.reversed ? actor.progress : (1024 - actor.progress);
            distance += reversedLeg ? (1024 - cameraBias) : cameraBias;
            if (chasing) {
                segmentsLeft += actor.segment + centerRow;
            } else {
                segmentsLeft += segmentCounts[actor.track] - actor.segment + centerRow;
            }
            distance += segmentsLeft * 1024;
        }
        distance = distance * 5 / 1024;
        return Math.abs(distance);
    }

    /** Draws one actor's marker on the map view. */
    private static void drawActor(Actor actor) {
        // the icon at the car's place on the minimap; its place on the road (chooseTarget's) comes back after it
        int roadX = actor.screenX;
        int roadY = actor.screenY;
        placeActor(actor);
        if (actor.kind == 3) {
            int rotate;
            if ((rotate = (actor.direction + 3) % 4 * 512) > 1024) {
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

            drawArrow(5 + actor.screenX, 4 + actor.screenY, -1,
                    rotate, Actor.arrowSize, beltColor);

            Actor.hudSprite.draw(graphics, 8, 5 + actor.screenX, 4 + actor.screenY, 0);
        } else if (actor.kind == 2) {
            graphics.setColor(1048560);
            graphics.fillRect(5 + actor.screenX - 1, 4 + actor.screenY - 1, 2, 2);
        } else if (actor.kind == 1) {
            if (actor != null && actor.active && screenMode == 85) {
                if (objectiveKind == 1) {
                    Actor.hudSprite.draw(graphics, 9, 5 + actor.screenX, 4 + actor.screenY, 0);
                } else {
                    Actor.hudSprite.draw(graphics, 10, 5 + actor.screenX, 4 + actor.screenY, 0);
                }
            }
        }
        actor.screenX = roadX;
        actor.screenY = roadY;
    }

    /** Draws a marker at a map position, or at the view's edge pointing to it. */
    private static void drawTileMarker(int cell, int spacing, int iconOnScreen, int iconOffscreen) {
        computeTileOffset(cell, spacing);
        int x = 32 + 5 - mapScrollX + lineX;
        int y = 32 + 4 - mapScrollY + lineY;
        if (x < 12 || y < 11 ||
                x > 63 || y > 62) {
            // Off-screen indicator on a ring around the view centre
            if (iconOffscreen <= 0) {
                return;
            }
            int ang = ((MathUtil.angleOf(lineX - mapScrollX,
                    lineY - mapScrollY) << 3) - 512);
            if (ang > 1024) {
                ang = -1024 + (ang - 1024);
            }
            int deltaY = -(MathUtil.sinTable[512 - ang & 2047] * 32 >> 12);
            int deltaX = MathUtil.sinTable[ang & 2047] * 32 >> 12;
            Actor.hudSprite.draw(graphics, iconOffscreen, 32 + 5 + deltaY, 32 + 4 + deltaX, 0);
        } else {
            // On-screen indicator
            Actor.hudSprite.draw(graphics, iconOnScreen, x, y, 0);
        }
    }

    /** Draws a numbered cell marker, or at the view's edge pointing to it. */
    private static void drawCellHighlight(int cell, int spacing, int iconIdx) {
        computeTileOffset(cell, spacing);
        int x = 32 + 5 - mapScrollX + lineX;
        int y = 32 + 4 - mapScrollY + lineY;
        graphics.setColor(16727373);
        if (x < 8 || y < 7 ||
                x > 63 + 4 || y > 63 + 3) {
            // Off-screen indicator
            int ang = ((MathUtil.angleOf(lineX - mapScrollX,
                    lineY - mapScrollY) << 3) - 512);
            if (ang > 1024) {
                ang = -1024 + (ang - 1024);
            }
            int deltaY = -(MathUtil.sinTable[512 - ang & 2047] * 32 >> 12);
            int deltaX = MathUtil.sinTable[ang & 2047] * 32 >> 12;
            // Icon 77 + iconIdx, or 82 for the last one
            if (iconIdx < checkpointSegments[groupObjectives[currentStage][currentLevel]].length - 1) {
                Actor.hudSprite.draw(graphics, 77 + iconIdx, 32 + 5 + deltaY, 32 + 4 + deltaX, 0);
            } else {
                Actor.hudSprite.draw(graphics, 82, 32 + 5 + deltaY, 32 + 4 + deltaX, 0);
            }
        } else {
            // On-screen indicator
            if (iconIdx < checkpointSegments[groupObjectives[currentStage][currentLevel]].length - 1) {
                Actor.hudSprite.draw(graphics, 77 + iconIdx, x, y, 0);
            } else {
                Actor.hudSprite.draw(graphics, 82, x, y, 0);
            }
        }
    }

	static void addFelony(int amount) {
		felonyLevel += amount;
		setFelony(felonyLevel);
	}

	private static void drawCityMap() {
		drawOverlay = false;
		dirtyFlag = true;
		graphics.setColor(4868682);
		graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		graphics.setColor(2500134);
		graphics.fillRect(5, 265, 230, 37);
		graphics.setColor(16752128);
		graphics.fillRect(0, 304, CANVAS_WIDTH, 16);
		int logoX = (CANVAS_WIDTH - cityMapImage.getWidth()) / 2;
		int logoY = (265 - (cityMapImage.getHeight() + 4)) / 2;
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
		graphics.drawImage(cityMapImage, logoX, logoY, 0);
		graphics.setColor(2105376);
		graphics.drawRect(logoX - 1, logoY - 1, cityMapImage.getWidth() + 1, cityMapImage.getHeight() + 1);
		graphics.setColor(16777215);
		graphics.drawRect(logoX - 2, logoY - 2, cityMapImage.getWidth() + 3, cityMapImage.getHeight() + 3);
		if (!quickPlay) {
			graphics.setClip(logoX, logoY, mapWidth, mapHeight);

			for (int col = 0; col < 6; ++col) {
				for (int row = 0; row < 6; ++row) {
					if (mapFogCleared[stage * 36 + row * 6 + col] == 0) {
						graphics.drawImage(targetImage, logoX - 25 + col * 30, logoY - 25 + row * 30, 0);
					}
				}
			}

			graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		}

		if (objectiveKind == 4) {
			drawPath(routePath, routePathSize, logoX, logoY);
		}

		if ((objectiveKind != 2 && objectiveKind != 1 || !canAttack) && objectiveKind != 7 && destinationTrack != 255
				&& destinationTrack >= 0 && screenMode != 73 && screenMode != 72) {
			drawPath(route, routeSize, logoX, logoY);
		}

		if (objectiveKind != 4 && destinationTrack != -1 && destinationTrack != 255 && destinationTrack >= 0) {
			if (objectiveKind == 5) {
				for (int marker = 0; marker < checkpointSegments[groupObjectives[currentStage][currentLevel]].length; ++marker) {
					int rawPos = pointIndexAt(destinationTrack, junctionAhead,
							checkpointSegments[groupObjectives[currentStage][currentLevel]][marker]);
					int pos;
					if (segmentDirections[checkpointTracks[groupObjectives[currentStage][currentLevel]][marker]] != 3
							&& segmentDirections[checkpointTracks[groupObjectives[currentStage][currentLevel]][marker]] != 0) {
						pos = rawPos;
					} else {
						pos = mapPointCounts[checkpointTracks[groupObjectives[currentStage][currentLevel]][marker]] - rawPos;
					}

					short[] yOffsets;
					int yIndex;
					if (pos >= 0 && pos <= mapPointCounts[checkpointTracks[groupObjectives[currentStage][currentLevel]][marker]] - 1) {
						lineX = mapPointsX[checkpointTracks[groupObjectives[currentStage][currentLevel]][marker]][pos];
						yOffsets = mapPointsY[checkpointTracks[groupObjectives[currentStage][currentLevel]][marker]];
						yIndex = pos;
					} else {
						lineX = columnXOffsets[junctionAhead];
						yOffsets = columnYOffsets;
						yIndex = junctionAhead;
					}

					lineY = yOffsets[yIndex];
					int frame = marker;
					if (marker < player.checkpointsPassed) {
						frame = marker + 6;
					}

					if (marker < checkpointSegments[groupObjectives[currentStage][currentLevel]].length - 1) {
						Actor.hudSprite.draw(graphics, 77 + frame, lineX + logoX, lineY + logoY, 0);
					} else {
						Actor.hudSprite.draw(graphics, 82, lineX + logoX, lineY + logoY, 0);
					}
				}
			} else {
				int rawPos = pointIndexAt(destinationTrack, junctionAhead, destinationSegment);
				int pos;
				if (segmentDirections[destinationTrack] != 3 && segmentDirections[destinationTrack] != 0) {
					pos = rawPos;
				} else {
					pos = mapPointCounts[destinationTrack] - rawPos;
				}

				short[] yOffsets;
				int yIndex;
				if (pos >= 0 && pos <= mapPointCounts[destinationTrack] - 1) {
					lineX = mapPointsX[destinationTrack][pos];
					yOffsets = mapPointsY[destinationTrack];
					yIndex = pos;
				} else {
					lineX = columnXOffsets[junctionAhead];
					yOffsets = columnYOffsets;
					yIndex = junctionAhead;
				}

				lineY = yOffsets[yIndex];
				Actor.hudSprite.draw(graphics, 9, lineX + logoX, lineY + logoY, 0);
			}
		}

		int rawPos = pointIndexAt(player.track, junctionAhead, player.segment);
		int pos;
		if (player.direction != segmentDirections[player.track]) {
			pos = mapPointCounts[player.track] - rawPos;
		} else {
			pos = rawPos;
		}

		short[] yOffsets;
		int yIndex;
		if (pos >= 0 && pos <= mapPointCounts[player.track] - 1) {
			lineX = mapPointsX[player.track][pos];
			yOffsets = mapPointsY[player.track];
			yIndex = pos;
		} else {
			lineX = columnXOffsets[junctionAhead];
			yOffsets = columnYOffsets;
			yIndex = junctionAhead;
		}

		lineY = yOffsets[yIndex];
		Actor.hudSprite.draw(graphics, getPointerAngle(), lineX + logoX, lineY + logoY, 0);
		cityMapImage.getHeight();
		activeItem.draw(graphics, 4, 1, 318, 0);
		drawTextId(12, 0, 238, 317, 40);
	}

	static void setDamagePercent(int factor) {
		dirtyFlags |= 4096;
		damagePercent = factor;
		damageBlinkTimer = 6144;
	}

	private static void setFelony(int value) {
		felonyLevel = value;
		if (felonyLevel > 100) {
			felonyLevel = 100;
		} else if (felonyLevel < 0) {
			felonyLevel = 0;
		}

		setFelonyTier(felonyLevel);
	}

	private static void setFelonyTier(int value) {
		felonyTier = 4;
		int level;
		if (value < 1) {
			level = 0;
			felonyTier = level;
		} else if (value < 34) {
			level = 1;
			felonyTier = level;
		} else if (value < 66) {
			level = 2;
			felonyTier = level;
		} else if (value < 90) {
			level = 3;
			felonyTier = level;
		}

		policeCar.setTier(felonyTier);
	}

	// Picks the pointer frame (19-26) from the direction the player moves along its track.
	private static int getPointerAngle() {
		int index;
		if (player.reversed) {
			index = segmentCounts[player.track] - player.segment - 1;
		} else {
			index = player.segment;
		}

		computeTileOffset(player.track, index);
		int startX = lineX;
		int startY = lineY;
		computeTileOffset(player.track, index + (player.reversed ? -2 : 2));
		int dx = lineX - startX;
		int dy = lineY - startY;
		int angleCode;
		if (dy < 0 && dx == 0) {
			angleCode = 19;
			lastAngleCode = angleCode;
		} else if (dy < 0 && dx > 0) {
			angleCode = 20;
			lastAngleCode = angleCode;
		} else if (dy == 0 && dx > 0) {
			angleCode = 21;
			lastAngleCode = angleCode;
		} else if (dy > 0 && dx > 0) {
			angleCode = 22;
			lastAngleCode = angleCode;
		} else if (dy > 0 && dx == 0) {
			angleCode = 23;
			lastAngleCode = angleCode;
		} else if (dy > 0 && dx < 0) {
			angleCode = 24;
			lastAngleCode = angleCode;
		} else if (dy == 0 && dx < 0) {
			angleCode = 25;
			lastAngleCode = angleCode;
		} else if (dy < 0 && dx < 0) {
			angleCode = 26;
			lastAngleCode = angleCode;
		}

		return lastAngleCode;
	}

	private static void drawHintPanel(int titleId, int textId, boolean showProgress, boolean reserved, boolean highlight) {
		drawTopBanner(showProgress, reserved);
		if (phase >= 48) {
			if (titleId >= 0) {
				drawTextId(titleId, 0, 5, 93, 20);
			}

			if (phase >= 145) {
				drawTextBytesAlt(wrapText(MathUtil.getText(textId), 1, 234), 1, 6, 114, 20);
				if (highlight) {
					int innerColor = 0;
					int outerColor = 0;
					int blink = (int) frameClock % 800 / 200;
					if (blink == 1) {
						innerColor = 16257048;
						outerColor = 9963552;
					} else if (blink == 0 || blink == 2) {
						innerColor = 16316440;
						outerColor = 14730019;
					}

					if (stage > 0) {
						if (!quickPlay && stage == 1 && currentStage == 0 && currentLevel == 2) {
							if (blink == 3) {
								return;
							}

							drawBeveledBox(72, 9, 103, 11, innerColor, outerColor);
						} else {
							if (quickPlay || stage != 1 || currentStage != 1 || currentLevel != 1
									|| hintStep != 2 && hintStep != 3) {
								return;
							}

							if (blink == 3) {
								return;
							}

							drawBeveledBox(72, 42, 70, 16, innerColor, outerColor);
						}
					} else {
						if (currentLevel == 0 && hintStep == 0 && blink != 3) {
							drawBeveledBox(4, 3, 67, 67, innerColor, outerColor);
						}

						if (currentLevel == 0 && hintStep == 1) {
							drawBottomBar();
							if (blink != 3) {
								drawBeveledBox(220, 297, 18, 20, innerColor, outerColor);
							}
						}

						if (currentLevel == 1 && hintStep == 1) {
							if (blink == 3) {
								return;
							}

							drawBeveledBox(181, 23, 43, 7, innerColor, outerColor);
						}
					}
				}
			}
		}

	}

	private static void drawTopBanner(boolean showProgress, boolean reserved) {
		if (phase < 24) {
			Actor.hudSprite.draw(graphics, 54, 120, 87, 0);
		} else {
			if (phase < 48) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 87, CANVAS_WIDTH, 21);
				return;
			}

			if (bannerPixels == null || bannerPixels.length != 34800) {
				bannerPixels = new int[34800];

				for (int pixel = 0; pixel < 34800; ++pixel) {
					bannerPixels[pixel] = -1002423225;
				}
			}

			graphics.drawRGB(bannerPixels, 0, CANVAS_WIDTH, 0, 87, CANVAS_WIDTH, phase, true);
			graphics.setColor(16560708);
			graphics.drawLine(0, 87 + phase, CANVAS_WIDTH, 87 + phase);
			fillGradient(graphics, 0, 87, CANVAS_WIDTH, 21, 16750689, 16772961, true);
			graphics.setColor(2105376);
			graphics.drawLine(0, 108, CANVAS_WIDTH, 108);
			if (showProgress) {
				for (int level = 0; level < groupObjectiveCounts[currentStage]; ++level) {
					if (level < currentLevel) {
						Actor.hudSprite.draw(graphics, 59 + level, 239 - 15 * (groupObjectiveCounts[currentStage] - level), 92, 0);
					} else {
						Actor.hudSprite.draw(graphics, 55 + level, 239 - 15 * (groupObjectiveCounts[currentStage] - level), 92, 0);
					}
				}
			}
		}

	}

	private static void drawBeveledBox(int x, int y, int width, int height, int innerColor, int outerColor) {
		graphics.setColor(innerColor);
		graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
		graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
		graphics.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
		graphics.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
		graphics.drawLine(x + 1, y, x + width - 1, y);
		graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
		graphics.drawLine(x, y + 1, x, y + height - 1);
		graphics.drawLine(x + width, y + 1, x + width, y + height - 1);
		graphics.setColor(outerColor);
		graphics.drawLine(x + 1, y - 1, x + width - 1, y - 1);
		graphics.drawLine(x + 1, y + height + 1, x + width - 1, y + height + 1);
		graphics.drawLine(x - 1, y + 1, x - 1, y + height - 1);
		graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height - 1);
		graphics.drawLine(x + 2, y + 1, x + width - 2, y + 1);
		graphics.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
		graphics.drawLine(x + 1, y + 2, x + 1, y + height - 2);
		graphics.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
		graphics.drawLine(x, y, x, y);
		graphics.drawLine(x + width, y, x + width, y);
		graphics.drawLine(x, y + height, x, y + height);
		graphics.drawLine(x + width, y + height, x + width, y + height);
	}

    /* Draws frame 18 of the item sprite at the right edge. */
    private static void drawBottomBar() {
        activeItem.draw(graphics, 18, CANVAS_WIDTH, CANVAS_HEIGHT - 2, 0);
    }

    static void updateRank() {
        int distance = computeDistance(player);
        if (!metricUnits) {
            // metres to feet
            distance = distance * 3937 / 1200;
        }
        distanceCue = distance >= 500 ? 4 : distance >= 200 ? 3 : distance >= 100 ? 2 : -1;
    }

    // The table of the speed lines drawn at high speed: an angle and a distance each, at random.
    private static void initEffectTable() {
        gridPairs = new int[5][2];
        initRandomTables();
    }

    // Lays the sky and the scenery out so that their bottoms meet the horizon, in the 220 lines of the race view.
    private static void layoutBackground() {
        skyBaseY = (horizonY - skyImage.getHeight()) * 220 / 320;
        sceneryBaseY = (horizonY - sceneryImage.getHeight()) * 220 / 320;
    }

    // Puts the traffic back on the road at the start of a race: ahead of the player on its track, in turn in the two
    // right-hand lanes, at the player's speed.
    private static void resetOpponents() {
        for (int index = 0; index < (screenMode == 85 ? 2 : 4); index++) {
            if (trafficCars[index] == null) {
                continue;
            }
            trafficCars[index].place(player.track, player.segment + 3 + 3 * index, 0, laneStartX + (laneCount - 1 - index % 2) * laneWidth, player.direction);
            trafficCars[index].reversed = player.reversed;
            trafficCars[index].setSpeed(player.speed);
            trafficCars[index].laneOffset = trafficCars[index].lateral;
            trafficCars[index].lanePending = true;
        }
    }

  private static void drawStats(int car)
  {
    sprites[50].draw(graphics, car, 120, 146, 0);
    bannerSprites[1].palette = 0;

    drawTextId(529, 1, 6, 169, 20);
    drawBar(185, 169, 50, 5, player.stats[2] * 100 / 250000);

    drawTextId(530, 1, 6, 179, 20);
    drawBar(185, 179, 50, 5, player.rating * 100 / 3000);

    drawTextId(531, 1, 6, 189, 20);
    drawBar(185, 189, 50, 5, player.stats[17] * 100 / 16);

    drawTextId(532, 1, 6, 199, 20);
    drawBar(185, 199, 50, 5, player.stats[14] * 100 / 257);
  }

  private static boolean drawUpgradeMenu(int slot, int level, int index)
  {
    boolean full = false;
    int k = upgradeCar(index);

    sprites[50].draw(graphics, objectiveCars[k] & 0x7F, 120, 140, 0);
    bannerSprites[1].palette = 0;

    drawTextId(529, 1, 120, 172, 24);
    drawBar(125, 172, 50, 5, player.stats[2] * 100 / 250000);

    drawTextId(530, 1, 120, 182, 24);
    drawBar(125, 182, 50, 5, player.rating * 100 / 3000);

    drawTextId(531, 1, 120, 192, 24);
    drawBar(125, 192, 50, 5, player.stats[17] * 100 / 16);

    drawTextId(532, 1, 120, 202, 24);
    drawBar(125, 202, 50, 5, player.stats[14] * 100 / 257);

    int barY = -1; int secondBarY = -1;
    int barMax = 100; int secondBarMax = 100;
    int n = 125; int secondBarX = 125;
    int barGain = 1; int secondBarGain = 1;
    switch (1 << slot)
    {
    case 1:
    case 2:
    case 64:
      int powerGainPercent = 0; int accelGainPercent = 0;
      if (1 << slot == 1) {
        powerGainPercent = accelGainPercent = 16;
      }
      else if (1 << slot == 2) {
        powerGainPercent = accelGainPercent = 11;
      }
      else if (1 << slot == 64) {
        powerGainPercent = 0; accelGainPercent = 8;
      }

      barY = 173;
      n += player.stats[2] * 100 / 250000 * 48 / 100 + 1;

      barMax = 250000;
      barGain = player.stats[2] * powerGainPercent / 100;

      secondBarY = 183;
      secondBarX += player.rating * 100 / 3000 * 48 / 100 + 1;

      secondBarMax = 3000;
      secondBarGain = player.rating * accelGainPercent / 100;
      break;
    case 16:
    case 32:
      int strengthGainPercent = 0;
      if (1 << slot == 16) {
        strengthGainPercent = 20;
      }
      else if (1 << slot == 32) {
        strengthGainPercent = 14;
      }

      barY = 193;
      n += player.stats[17] * 100 / 16 * 48 / 100 + 1;

      barMax = 16;
      barGain = player.stats[17] * strengthGainPercent / 100;
      break;
    case 4:
    case 8:
      int handlingGainPercent = 0;
      if (1 << slot == 4) {
        handlingGainPercent = 16;
      }
      else if (1 << slot == 8) {
        handlingGainPercent = 11;
      }

      barY = 203;
      n += player.stats[14] * 100 / 257 * 48 / 100 + 1;

      barMax = 257;
      barGain = player.stats[14] * handlingGainPercent / 100;
      break;
    default:
      break;
    }
    if (level < 1) {
      graphics.setColor(3335235);
    }

    int gainWidth = barGain * 48 / barMax + 1;

    graphics.fillRect(n, barY, gainWidth, 4);
    if (secondBarY >= 0) {
      gainWidth = secondBarGain * 48 / secondBarMax + 1;

      graphics.fillRect(secondBarX, secondBarY, gainWidth, 4);
    }

    bannerSprites[0].palette = 1;
    drawTextId(523 + slot, 0, 120, 95, 17);
    bannerSprites[0].palette = 0;
    bannerSprites[1].palette = 0;

    if (level >= 8)
      full = true;
    if (full)
    {
      drawTextBytesAlt(wrapText(MathUtil.getText(559 + slot), 1, CANVAS_WIDTH), 1, 120, 242, 17);
    }
    else
    {
      if (level < 4) k = phase; else
        k = 2;
      if ((level < 5) || (level % 2 == 0)) {
        graphics.setColor(16777215);
        graphics.drawLine(0, (k - 2) * 21 + 222, CANVAS_WIDTH, (k - 2) * 21 + 222);

        graphics.setColor(16235587);
        graphics.fillRect(0, (k - 2) * 21 + 222 + 1, CANVAS_WIDTH, 18);

        graphics.setColor(16777215);
        graphics.drawLine(0, (k - 1) * 21 + 220, CANVAS_WIDTH, (k - 1) * 21 + 220);
        if (level < 4) {
          n = sprites[48].getFrameCount(0);

          sprites[48].drawAnimationFrame(graphics, 0, animFrame % n, 12, (k - 2) * 21 + 222 + 8, 0);
        }
      }

      if (!upgradeOffered(index)) {
        drawTextId(573, 0, 180, 225, 20);
      }
      else if (level < 4) {
        drawTextId(572, 0, 20, 225 + 21, 20);

        drawString(new StringBuffer().append("$").append(formatNumber(upgradeCosts[objectiveUpgrades[(index - 1)][upgradeItemIndex]])).toString(), 0, 180, 225, 20);
      }

      drawTextId(571, 0, 20, 225, 20);

      if (cashBalance >= upgradeCosts[objectiveUpgrades[(index - 1)][upgradeItemIndex]]) {
        bannerSprites[0].palette = 1;
        drawString(new StringBuffer().append("$").append(formatNumber(cashBalance)).toString(), 0, 180, 269, 20);

        bannerSprites[0].palette = 0;
      }
    }
    return full;
  }

  // The mission whose car the upgrades are for: the one before index, or the last before it that did not drive the
  // special car (kinds 9 and 10)
  private static int upgradeCar(int index)
  {
    int mission;
    if (skipExtraCell) {
      for (mission = index - 2; 
        (mission > 0) && ((objectiveKinds[mission] == 9) || (objectiveKinds[mission] == 10)); mission--);
    }
    else
    {
      for (mission = index - 1; 
        (mission > 0) && ((objectiveKinds[mission] == 9) || (objectiveKinds[mission] == 10)); mission--);
    }
    return mission;
  }

  // Whether the upgrade item upgradeItemIndex of the mission before index can be bought: from the second city's second
  // group on, in the career, with the cash for its price
  private static boolean upgradeOffered(int index)
  {
    return !(((stage != 1) || (
        (currentStage <= 1) && 
        ((currentStage != 1) || (currentLevel < 1)))) && 
        (stage <= 1) || 
        (quickPlay) || 
        (cashBalance < upgradeCosts[objectiveUpgrades[(index - 1)][upgradeItemIndex]]) || 
        (upgradeCosts[objectiveUpgrades[(index - 1)][upgradeItemIndex]] <= 0));
  }

  private static void initGearLevels()
  {
    cityGroupsReached[0] = 1;
    cityGroupsReached[1] = 7;
    cityGroupsReached[2] = 7;
    cityGroupsReached[3] = 7;
  }

  private static void drawBar(int x, int y, int width, int height, int percent)
  {
    graphics.setColor(16777215);
    graphics.drawLine(x, y + 1, x, y + height - 1);
    graphics.drawLine(x + width, y + 1, x + width, y + height - 1);
    graphics.drawLine(x + 1, y, x + width - 1, y);
    graphics.drawLine(x + 1, y + height, x + width - 1, y + height);

    graphics.setColor(262660);
    graphics.drawLine(x + 2, y + height + 1, x + width - 1, y + height + 1);
    graphics.drawLine(x + width + 1, y + 2, x + width + 1, y + height - 1);
    graphics.drawLine(x + width - 1, y + height + 1, x + width + 1, y + height - 1);

    graphics.setColor(16524591);
    graphics.fillRect(x + 1, y + 1, percent * (width - 2) / 100, height - 1);
  }

    private static void drawOptionsMenu(int title, boolean firstReady, int secondLabel, boolean secondReady, int thirdLabel, boolean thirdReady)
    {
        setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        drawPanel(graphics, menuBackground);

        int selectedRow = menuCursor[menuDepth];

        bannerSprites[0].palette = 1;
        drawTextId(5, 0, 1, 123, 36);
        bannerSprites[0].palette = 0;

        int rowY = 138 + (17 * selectedRow);
        rowY -= 2;
        if(selectedRow > 2)
            rowY += 6;

        graphics.setColor(0);
        graphics.drawLine(0, -1 + rowY, CANVAS_WIDTH, -1 + rowY);

        fillGradient(graphics, 0, rowY, CANVAS_WIDTH, 17, 0xfeb226, 0xfe7c49, true);

        graphics.setColor(0);
        graphics.drawLine(0, rowY + 17, CANVAS_WIDTH, rowY + 17);

        rowY = 138;

        drawTextId(14, 0, 5, rowY, 20);
        bannerSprites[0].palette = firstReady ? 1:2;

        drawTextId(title, 0, 80, rowY, 20);
        bannerSprites[0].palette = 0;
        sprites[48].drawAnimationFrame(graphics, 3, 0, 64, rowY + 5, 0);
        sprites[48].drawAnimationFrame(graphics, 0, 0, 240, rowY + 5, 0);

        int label = 15;
        rowY += 17;

        drawTextId(label, 0, 5, rowY, 20);
        bannerSprites[0].palette = secondReady ? 1:2;

        drawTextId(secondLabel, 0, 80, rowY, 20);
        bannerSprites[0].palette = 0;

        sprites[48].drawAnimationFrame(graphics, 3, 0, 64, rowY + 5, 0);
        sprites[48].drawAnimationFrame(graphics, 0, 0, 240, rowY + 5, 0);

        label = 16;
        rowY += 17;

        drawTextId(label, 0, 5, rowY, 20);
        bannerSprites[0].palette = thirdReady ? 1:2;

        drawTextId(thirdLabel, 0, 80, rowY, 20);
        bannerSprites[0].palette = 0;

        sprites[48].drawAnimationFrame(graphics, 3, 0, 64, rowY + 5, 0);
        sprites[48].drawAnimationFrame(graphics, 0, 0, 240, rowY + 5, 0);

        bannerSprites[0].palette = firstReady && secondReady && thirdReady ? 1:2;
        drawTextId(17, 0, 120, 197, 17);
        bannerSprites[0].palette = 0;

        sprites[50].palette = secondReady ? 0:1;
        sprites[50].draw(graphics, quickPlayCar, 110, 250, 0);

        drawSoftkey(124, false);
        drawSoftkey(126, true);
    }

    // Projects a point of the given row onto the screen; out receives x, top y, scale and base y.
    private static boolean project(int[] out, int row, int lateral, int depth, int height, boolean flat) {
        int projRow;
        int extra;
        if (!flat && Math.abs(lateral) > 2048) {
            if ((projRow = row + Math.abs(lateral) / 1024 - 2) > 9) {
                projRow = 9;
            }
            extra = Math.abs(lateral) - (projRow - row + 2) * 1024;
        } else {
            projRow = row;
            extra = 0;
        }
        int extraDepth = extra;
        int depthZ;
        if ((depthZ = (rowStepDepth[projRow] * depth >> 12) + rowWorldDepth[projRow]
                + (rowStepDepth[projRow] * extraDepth >> 12)) <= 0) {
            return false;
        }
        int screenX;
        int topY;
        int scale;
        int baseY;
        if (!flat && player.segment >= segmentCounts[player.track] && bestScore2 < 0) {
            int shiftIndex = bestScore2 >= 0 ? 1 : 0;
            int rowNumber = row + rowSegments[shiftIndex] - segmentCounts[player.track];
            int worldDepth = -cameraHeight2 + rowNumber * 1024;
            int cos = 0;
            int sin = 0;
            int angle = viewAngle;
            int dir;
            short[] table;
            int tableIndex;
            int value;
            int angleBase;
            int angleStep;
            switch (dir = currentQuadrant()) {
                case 0:
                    cos = MathUtil.sinTable[512 - (angle - 512) & 0x7ff];
                    table = MathUtil.sinTable;
                    tableIndex = angle - 512;
                    value = table[tableIndex & 0x7ff];
                    sin = value;
                    break;
                case 1:
                    cos = cosHeading;
                    value = sinHeading;
                    sin = value;
                    break;
                case 2:
                    cos = MathUtil.sinTable[512 - (angle + 512) & 0x7ff];
                    table = MathUtil.sinTable;
                    angleBase = angle;
                    angleStep = 512;
                    tableIndex = angleBase + angleStep;
                    value = table[tableIndex & 0x7ff];
                    sin = value;
                    break;
                case 3:
                    cos = MathUtil.sinTable[512 - (angle + 1024) & 0x7ff];
                    table = MathUtil.sinTable;
                    angleBase = angle;
                    angleStep = 1024;
                    tableIndex = angleBase + angleStep;
                    value = table[tableIndex & 0x7ff];
                    sin = value;
                    break;
                default:
                    break;
            }
            int localX = lateral;
            int localDepth = depth + worldDepth;
            int localHeight = height;
            int rotX = localDepth * cos + localX * sin >> 12;
            int rotDepth = localDepth * sin - localX * cos >> 12;
            int relX = rotX - projX;
            int relDepth = rotDepth - projY;
            int relHeight = localHeight - projZ;
            if (relDepth == 0) {
                relDepth = 1;
            }
            screenX = 120 + relX * focalLength / relDepth;
            topY = horizonY - relHeight * focalLength / relDepth;
            scale = 2949120 / depthZ;
            baseY = topY;
        } else {
            int worldX = (rowStepX[row] * depth >> 12) + lateral + rowWorldX[row];
            int worldY = (rowStepZ[row] * depth >> 12) + rowWorldZ[row];
            screenX = 120 + worldX * focalLength / depthZ;
            baseY = horizonY - worldY * focalLength / depthZ;
            topY = height == 0 ? baseY : horizonY - (worldY + height) * focalLength / depthZ;
            scale = 2949120 / depthZ;
        }
        out[0] = screenX;
        out[1] = topY;
        out[2] = scale;
        out[3] = baseY;
        return true;
    }

    private static void drawScene() throws Exception {
        prepareFrame();
        resetClip();
        mirrorView = player.reversed;
        if (mirrorView) {
            if (Actor.isLinked(trackStartNodes[player.track], player.track)) {
                mirrorView = !mirrorView;
            } else if (Actor.isLinked(trackEndNodes[player.track], player.track)) {
                mirrorView = !mirrorView;
            }
        }
        resetClip();
        int height = GameCanvas.sceneryImage.getHeight();
        int groundTop;
        if ((groundTop = skyTop + skyImage.getHeight() + (sceneryTop - skyTop) + height - skyImage.getHeight()) > groundBottom) {
            height = Math.min(height, groundBottom - sceneryTop);
            groundTop = groundBottom;
        }
        if (rowClipWidth[10] > 0) {
            resetClip();
            Graphics g;
            int fillX;
            int fillY;
            int fillW;
            int fillH;
            if (GameCanvas.offsetY > 0) {
                GameCanvas.graphics.setColor(skyColor);
                g = GameCanvas.graphics;
                fillX = 0 - offsetX;
                fillY = 32 - GameCanvas.offsetY;
                fillW = CANVAS_WIDTH;
                fillH = GameCanvas.offsetY;
                g.fillRect(fillX, fillY, fillW, fillH);
            } else if (GameCanvas.offsetY < 0) {
                GameCanvas.graphics.setColor(bottomColor);
                g = GameCanvas.graphics;
                fillX = 0 - offsetX;
                fillY = CANVAS_HEIGHT;
                fillW = CANVAS_WIDTH;
                fillH = -GameCanvas.offsetY;
                g.fillRect(fillX, fillY, fillW, fillH);
            }
            GameCanvas.graphics.clipRect(rowClipLeft[10], 32, rowClipWidth[10], 288);
            int skyHeight = skyImage.getHeight();
            int skyBottom;
            if ((skyBottom = skyTop + skyHeight) > groundBottom) {
                skyHeight = groundBottom - skyTop;
            }
            if (skyTop > 32) {
                GameCanvas.graphics.setColor(skyColor);
                GameCanvas.graphics.fillRect(0 - offsetX, 32, CANVAS_WIDTH, (skyTop + skyHeight) * 220 / 220 - skyHeight - 32);
            }
            if (skyHeight > 0) {
                drawRegionClipped(GameCanvas.graphics, skyImage, 0, 0, 240 - skyScroll, skyHeight, 0, skyScroll - offsetX,
                        (skyTop + skyHeight) * 220 / 220 - skyHeight, 0);
                drawRegionClipped(GameCanvas.graphics, skyImage, 240 - skyScroll, 0, skyScroll, skyHeight, 0, -offsetX,
                        (skyTop + skyHeight) * 220 / 220 - skyHeight, 0);
            }
            if (height > 0 && (viewAngle <= 192 || viewAngle >= 832 || stage != 1)) {
                int track = player.track;
                int edgeX = rowScreenX[10];
                Graphics target;
                Image image;
                int srcX;
                int srcY;
                int srcW;
                int srcH;
                int transform;
                int destX;
                int destY;
                if (stage == 1 && (track == 0 || track == 1 || track == 8 || track == 9 || track == 10
                        || track == 11 || track == 7 || track == 4 || track == 2 || track == 12
                        || track == 13 || track == 14 || track == 15)
                        && (viewAngle < 256 && viewAngle > -256 || viewAngle > -1280 && viewAngle < -768
                        || viewAngle < 1280 && viewAngle > 768) && edgeX >= 0
                        && edgeX <= CANVAS_WIDTH) {
                    if (viewAngle < 512 && viewAngle > -512) {
                        sceneryScroll = smoothScroll(edgeX);
                        if (viewAngle == 0) {
                            sceneryRestScroll = sceneryScroll;
                        }
                        int capX = sceneryScroll - offsetX;
                        int capY = (skyTop + skyHeight) * 220 / 220 + (sceneryTop - skyTop) - skyHeight;
                        drawRegionClipped(GameCanvas.graphics, sceneryLeftCap, 0, 0, sceneryLeftCap.getWidth(),
                                GameCanvas.sceneryImage.getHeight() > height
                                ? sceneryLeftCap.getHeight() - (GameCanvas.sceneryImage.getHeight() - height)
                                : sceneryLeftCap.getHeight(), 0, capX,
                                capY + (height > GameCanvas.sceneryImage.getHeight() ? GameCanvas.sceneryImage.getHeight() : height), 40);
                        target = GameCanvas.graphics;
                        image = GameCanvas.sceneryImage;
                        srcX = 0;
                        srcY = 0;
                        srcW = 240 - sceneryScroll > GameCanvas.sceneryImage.getWidth() ? GameCanvas.sceneryImage.getWidth() : 240 - sceneryScroll;
                        srcH = height > GameCanvas.sceneryImage.getHeight() ? GameCanvas.sceneryImage.getHeight() : height;
                        transform = 0;
                        destX = capX;
                        destY = capY;
                    } else {
                        sceneryScroll = smoothScroll(edgeX + rowScreenWidths[10]);
                        if (viewAngle == 1024 || viewAngle == -1024) {
                            sceneryRestScroll = sceneryScroll;
                        }
                        int capX = sceneryScroll - offsetX;
                        int capY = (skyTop + skyHeight) * 220 / 220 + (sceneryTop - skyTop) - skyHeight;
                        drawRegionClipped(GameCanvas.graphics, sceneryRightCap, 0, 0, sceneryRightCap.getWidth(),
                                GameCanvas.sceneryImage.getHeight() > height
                                ? sceneryRightCap.getHeight() - (GameCanvas.sceneryImage.getHeight() - height)
                                : sceneryRightCap.getHeight(), 0, capX,
                                capY + (height > GameCanvas.sceneryImage.getHeight() ? GameCanvas.sceneryImage.getHeight() : height), 36);
                        target = GameCanvas.graphics;
                        image = GameCanvas.sceneryImage;
                        srcX = 240 - sceneryScroll < 0 ? 0 : 240 - sceneryScroll;
                        srcY = 0;
                        srcW = sceneryScroll > GameCanvas.sceneryImage.getWidth() ? GameCanvas.sceneryImage.getWidth() : sceneryScroll;
                        srcH = height > GameCanvas.sceneryImage.getHeight() ? GameCanvas.sceneryImage.getHeight() : height;
                        transform = 0;
                        destX = -offsetX + (240 - sceneryScroll < 0 ? sceneryScroll - 240 : 0);
                        destY = capY;
                    }
                } else {
                    drawRegionClipped(GameCanvas.graphics, GameCanvas.sceneryImage, 0, 0, 240 - sceneryScroll, height, 0, sceneryScroll - offsetX,
                            (skyTop + skyHeight) * 220 / 220 + (sceneryTop - skyTop) - skyHeight, 0);
                    target = GameCanvas.graphics;
                    image = GameCanvas.sceneryImage;
                    srcX = 240 - sceneryScroll;
                    srcY = 0;
                    srcW = sceneryScroll;
                    srcH = height;
                    transform = 0;
                    destX = -offsetX;
                    destY = (skyTop + skyHeight) * 220 / 220 + (sceneryTop - skyTop) - skyHeight;
                }
                drawRegionClipped(target, image, srcX, srcY, srcW, srcH, transform, destX, destY, 0);
            }
            if (groundTop < groundBottom) {
                GameCanvas.graphics.setColor(groundColor);
                GameCanvas.graphics.fillRect(0 - offsetX, groundTop, CANVAS_WIDTH, groundBottom - groundTop);
            }
        }
        for (int index = 0; index < 2; index++) {
            queueActor(backupPoliceCars[index]);
        }
        for (int index = 0; index < (screenMode == 85 ? 2 : 4); index++) {
            queueActor(trafficCars[index]);
        }
        for (int index = 0; index < 3; index++) {
            if (rivalCars[index] != null) {
                queueActor(rivalCars[index]);
            }
        }
        queueActor(policeCar);
        if (screenMode != 76 && screenMode != 77 && screenMode != 74) {
            queueActor(player);
        }
        drawOverlay();
        if (player.effectLevel > 2) {
            resetClip();
            setClip(1, 33, 238, 286);
            for (int line = 0; line < 5; line++) {
                int dirX = MathUtil.sinTable[512 - gridPairs[line][0] & 0x7ff] << 4;
                int dirY = MathUtil.sinTable[gridPairs[line][0] & 0x7ff] << 4;
                int length = (60 - speedLineOffset + gridPairs[line][1]) / 10;
                Graphics g;
                int color;
                if (gridPairs[line][0] >= 624 && gridPairs[line][0] <= 1416) {
                    g = GameCanvas.graphics;
                    color = GameCanvas.roadFogColor;
                } else {
                    g = GameCanvas.graphics;
                    color = shapeFogColor;
                }
                g.setColor(color);
                GameCanvas.graphics.drawLine(120 + (dirX * 20 >> 12), 170 + speedLineOffset + (dirY * 20 >> 12),
                        120 + speedLineShift + (dirX * length >> 12), 170 + speedLineOffset + (dirY * length >> 12));
            }
            if (player.effectLevel > 3) {
                int frame = frameCounter >> 1 & 7;
                int[] points = streakFrames[frame];
                for (int p = 0; p < points.length; p++) {
                    int base = points[p] * 3;
                    int x1 = streakPoints[base] + player.screenX - player.tilt * 15;
                    int y1 = streakPoints[base + 1] + player.screenY;
                    int y2 = 320 - streakPoints[base + 2];
                    // The streak points away from the vanishing point at (120, 125).
                    int x2 = y1 == 125 ? x1 : 120 - ((120 - x1 << 12) / (125 - y1) * (125 - y2) >> 12);
                    GameCanvas.graphics.setColor(14600869);
                    GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    // Averages the last two scroll targets and eases toward them.
    private static int smoothScroll(int target) {
        int sum = 0;
        if (historyIndex == -1) {
            for (int index = 0; index < 2; index++) {
                scrollHistory[index] = target;
            }
            GameCanvas.smoothedScroll = target;
            historyIndex = 0;
        } else {
            scrollHistory[historyIndex] = target;
            historyIndex++;
            historyIndex %= 2;
            for (int index = 0; index < 2; index++) {
                sum += scrollHistory[index];
            }
            int average = sum / 2;
            if (GameCanvas.smoothedScroll > average && !scrollRising) {
                GameCanvas.smoothedScroll = average;
            } else if (GameCanvas.smoothedScroll < average && scrollRising) {
                GameCanvas.smoothedScroll = average;
            } else {
                boolean rising;
                if (GameCanvas.smoothedScroll > average && GameCanvas.smoothedScroll - average > 1) {
                    GameCanvas.smoothedScroll--;
                    rising = false;
                    scrollRising = rising;
                } else if (GameCanvas.smoothedScroll < average && average - GameCanvas.smoothedScroll > 1) {
                    GameCanvas.smoothedScroll++;
                    rising = true;
                    scrollRising = rising;
                }
            }
        }
        return GameCanvas.smoothedScroll;
    }

    private static int linkBefore(int node, int dir) {
        int prevDir = dir == 0 ? 3 : dir - 1;
        int link = neighbourTable[node][prevDir];
        if (neighbourTable[node][prevDir] != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    private static int linkAfter(int node, int dir) {
        int nextDir = (dir + 1) % 4;
        int link;
        if ((link = neighbourTable[node][nextDir]) != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    private static int linkAhead(int node, int dir) {
        int link;
        if ((link = neighbourTable[node][dir]) != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    // Projects an actor and inserts it into its row's draw list, sorted by depth.
    private static void queueActor(Actor actor) {
        if (!actor.active) {
            return;
        }
        int shiftIndex = bestScore2 >= 0 ? 2 : 0;
        int quadrant = currentQuadrant();
        int row;
        int depth;
        if (actor.reversed != player.reversed && player.track == actor.track) {
            row = segmentCounts[actor.track] - 1 - actor.segment - rowSegments[shiftIndex];
            depth = 1024 - actor.progress;
        } else {
            row = actor.segment - rowSegments[shiftIndex];
            depth = actor.progress;
        }
        int actorDepth = depth;
        int lateral = actor.lateral;
        if (2 == actor.type || 3 == actor.type || 1 == actor.type) {
            int distance = actor.distanceTo(player);
            if (player.track != actor.track && distance >= 0 && distance <= 10240) {
                int facing = (player.direction + player.turn + 4) % 4;
                int onLeft = 0;
                int onRight = 0;
                int ahead = 0;
                if (linkBefore(player.node, facing) == actor.track) {
                    onLeft = 1;
                } else if (linkAfter(player.node, facing) == actor.track) {
                    onRight = 1;
                } else if (linkAhead(player.node, facing) == actor.track) {
                    ahead = 1;
                }
                if (quadrant != actor.direction && quadrant != (actor.direction + 2) % 4) {
                    int width = nodeSizes[player.node];
                    int playerEnd = segmentCounts[player.track] + width / 2;
                    int actorEnd = segmentCounts[actor.track] + width / 2;
                    int actorStart = -(width / 2);
                    int turnedDepth;
                    if (onLeft != 0) {
                        if (actor.lateral > 0) {
                            row = playerEnd - rowSegments[shiftIndex];
                            turnedDepth = actor.lateral;
                        } else {
                            row = playerEnd - 1 - rowSegments[shiftIndex];
                            turnedDepth = actor.lateral + 1024;
                        }
                        actorDepth = turnedDepth;
                    } else if (onRight != 0) {
                        if (actor.lateral > 0) {
                            row = playerEnd - 1 - rowSegments[shiftIndex];
                            turnedDepth = 1024 - actor.lateral;
                        } else {
                            row = playerEnd - rowSegments[shiftIndex];
                            turnedDepth = -actor.lateral;
                        }
                        actorDepth = turnedDepth;
                    }
                    lateral = (actor.segment - (actor.segment < 0 ? actorStart : actorEnd)) * 1024 + actor.progress;
                    if (Actor.isLeftTurn(quadrant, actor.direction)) {
                        lateral = -lateral;
                    }
                } else {
                    if ((!Actor.isLeftTurn(facing, quadrant) || onLeft == 0) && (!Actor.isRightTurn(facing, quadrant) || onRight == 0)
                            && (facing != quadrant || ahead == 0)) {
                        return;
                    }
                    row += segmentCounts[player.track] + nodeSizes[junctionAhead];
                }
            } else if (player.track != actor.track) {
                return;
            }
        }
        int[] out;
        if (row < 9 && row >= 0 && project(out = new int[4], row, lateral, actorDepth, actor.height, actor.type == 0)) {
            actor.screenX = out[0];
            actor.screenY = out[1];
            actor.scale = out[2];
            actor.baseY = out[3];
            short count = frontSpriteCounts[row];
            Actor[] actors = entityGrid[row];
            int slot = 0;
            if (count < actors.length) {
                for (; slot < count && actors[slot].progress >= actorDepth; slot++) {}
                for (int index = count; index > slot; index--) {
                    actors[index] = actors[index - 1];
                }
                actors[slot] = actor;
                frontSpriteCounts[row]++;
            }
            if (actor.type == 0 || actor.type == 4) {
                backSprites[row][backSpriteCounts[row]] = actor;
                backSpriteCounts[row]++;
            }
        }
    }

    // Draws the track slices from the farthest to the nearest, with their shapes, walls and sprites.
    private static void renderTrack() throws Exception {
        short[] shapeWords = new short[11];
        carOffsetX = (rowWorldX[3] - rowWorldX[0]) / 10;
        int flagSum = 0;
        int sliceCount = 10;
        if (bestScore2 >= 0)
            sliceCount += 2;
        for (int slot = sliceCount - 2; slot >= 0; slot--) {
            int seg;
            if ((seg = rowSegments[slot]) >= 0
                    && seg < segmentCounts[player.track])
                flagSum += rowCurves[segmentOffsets[player.track] + seg];
        }
        boolean showHighlight = ((objectiveKind == 6 || objectiveKind == 0 || objectiveKind == 5
                || objectiveKind == 3 || objectiveKind == 8)
                || (objectiveKind == 10 && targetsLeft == 0));
        overlayShown = false;
        // a target of kinds 9 and 10 in the sights this frame (drawTarget)
        Actor.targetInSights = false;
        for (int slice = sliceCount; --slice >= 0;) {
            resetClip();
            if (bestScore2 < 0) {
                graphics.clipRect(rowClipLeft[slice], 32, rowClipWidth[slice],
                        rowClipBottom[slice] - 32);
            }
            int segment = rowSegments[slice];
            int sliceX = rowWorldX[slice];
            int sliceDepth = rowWorldDepth[slice];
            int sliceY = rowWorldZ[slice];
            int sliceScale = rowScales[slice];
            int fogAmount = (sliceDepth > fogNear
                    ? ((sliceDepth - fogNear << 8) / (fogEnd - fogNear))
                    : 0);
            if (segment >= 0 && segment < segmentCounts[player.track]
                    && bestScore2 < 0) {
                flagSum -= rowCurves[segmentOffsets[player.track] + segment];
                byte partAnim;
                if ((partAnim = columnKinds[player.track][segment]) != 0
                        && (partAnim & 0xc0) == 192) {
                    int leftNear = rowWorldX[slice] - halfRoadWidth;
                    int rightNear = rowWorldX[slice] + halfRoadWidth;
                    int leftFar = rowWorldX[slice + 1] - halfRoadWidth;
                    int rightFar = rowWorldX[slice + 1] + halfRoadWidth;
                    int topNear = rowWorldZ[slice] + iconX;
                    int bottomNear = rowWorldZ[slice];
                    int topFar = rowWorldZ[slice + 1] + iconX;
                    int bottomFar = rowWorldZ[slice + 1];
                    int depthNear = rowWorldDepth[slice];
                    int depthFar = rowWorldDepth[slice + 1];
                    int sideColor;
                    int topShade;
                    if ((player.reversed ? (segment + 1 & 0x1) == 0 : (segment & 0x1) == 0)) {
                        sideColor = colorLight;
                        topShade = colorBottomAlt;
                    } else {
                        sideColor = colorDark;
                        topShade = colorDarkAlt;
                    }
                    int topColor = topShade;
                    setVertices(leftNear, depthNear, bottomNear, leftNear, depthNear, topNear,
                            leftFar, depthFar, topFar, sideColor, 0, true);
                    setVertices(leftNear, depthNear, bottomNear, leftFar, depthFar, topFar,
                            leftFar, depthFar, bottomFar, sideColor, 0, true);
                    setVertices(leftNear, depthNear, topNear, rightNear, depthNear, topNear,
                            leftFar, depthFar, topFar, topColor, 0, true);
                    setVertices(leftFar, depthFar, topFar, rightNear, depthNear, topNear,
                            rightFar, depthFar, topFar, topColor, 0, true);
                    setVertices(rightNear, depthNear, bottomNear, rightFar, depthFar, bottomFar,
                            rightFar, depthFar, topFar, sideColor, 0, true);
                    setVertices(rightNear, depthNear, bottomNear, rightFar, depthFar, topFar,
                            rightNear, depthNear, topNear, sideColor, 0, true);
                    if (((partAnim & 0xff) == 208 && !player.reversed)
                            || (player.reversed && (partAnim & 0x20) != 0)) {
                        int rampWidth = ((rightNear - leftNear) * iconWidth) >> 10;
                        int rampBase = rowWorldZ[slice];
                        int rampTop = topNear - ((rampBase - topNear) * iconY) / iconX;
                        int edgeColor = colorEdge;
                        setVertices(leftNear - rampWidth, depthNear, rampTop, leftNear, depthNear, rampBase,
                                leftNear - rampWidth, depthNear, rampBase, edgeColor, 0, true);
                        setVertices(leftNear - rampWidth, depthNear, rampTop, leftNear, depthNear, rampTop,
                                leftNear, depthNear, rampBase, edgeColor, 0, true);
                        setVertices(leftNear, depthNear, rampTop, rightNear, depthNear, rampTop,
                                rightNear, depthNear, topNear, edgeColor, 0, true);
                        setVertices(leftNear, depthNear, rampTop, rightNear, depthNear, topNear,
                                leftNear, depthNear, topNear, edgeColor, 0, true);
                        setVertices(rightNear, depthNear, rampTop, rightNear + rampWidth, depthNear, rampBase,
                                rightNear, depthNear, rampBase, edgeColor, 0, true);
                        setVertices(rightNear, depthNear, rampTop, rightNear + rampWidth, depthNear, rampTop,
                                rightNear + rampWidth, depthNear, rampBase, edgeColor, 0, true);
                    }
                }
                int passCount = 1;
                int passFlags = (((curveData[player.track][segment] & 0xf000)
                        == 4096) ? 16 : 1);
                if (screenMode != 76 && screenMode != 77) {
                    if (showHighlight && partAnim != 12288 && destinationTrack == player.track
                            && (segment == (player.reversed
                                    ? (segmentCounts[player.track] - 1
                                            - destinationSegment)
                                    : destinationSegment))) {
                        passFlags |= 0x2;
                        passCount++;
                    }
                }
                int textureIndex = 0;
                byte partFlags = partAnim;
                if ((partAnim & 0xc0) == 64) {
                    textureIndex = partAnim & 0xf;
                    if (hitboxKinds[textureIndex] != -1) {
                        if ((hitboxKinds[textureIndex]
                                & (player.reversed ? 2 : 1)) != 0) {
                            passFlags |= 0x4;
                            passCount++;
                        }
                        if ((hitboxKinds[textureIndex]
                                & (player.reversed ? 1 : 2)) != 0) {
                            passFlags |= 0x8;
                            passCount++;
                        }
                    }
                }
                int rowOffset = (((player.reversed
                        ? (segmentCounts[player.track] + centerRow
                                - (segment + 2))
                        : (-(segmentCounts[player.track] + centerRow)
                                + (segment + 1)))) << 10);
                for (int pass = 0; pass < passCount; pass++) {
                    int shape;
                    if (((passFlags & 0x1) == 0)) {
                        if (((passFlags & 0x2) != 0)) {
                            shape = (0x3000
                                    | ((objectiveKind == 5
                                            && (player.checkpointsPassed < (checkpointSegments[groupObjectives[currentStage][currentLevel]].length) - 1))
                                                    ? altColor
                                                    : defaultColor));
                            passFlags &= -3;
                        } else if (((passFlags & 0x4) != 0)
                                || ((passFlags & 0x8) != 0)) {
                            byte[] textures;
                            int textureSlot;
                            if (((partFlags & 0x10) != 0)) {
                                textures = edgeTexA;
                                textureSlot = textureIndex;
                            } else if (((partFlags & 0x20) != 0)) {
                                textures = edgeTexB;
                                textureSlot = textureIndex;
                            } else {
                                textures = faceTextures[textureIndex];
                                textureSlot = ((player.reversed ? segment + 1 : segment) & 0x1);
                            }
                            shape = 0x3000 | textures[textureSlot];
                            if (((passFlags & 0x4) != 0)) {
                                shape |= 0x800;
                                passFlags &= -5;
                            } else if (((passFlags & 0x8) != 0))
                                passFlags &= -9;
                        } else if (((passFlags & 0x10) != 0))
                            shape = curveData[player.track][segment];
                        else
                            continue;
                    } else {
                        shape = curveData[player.track][segment];
                        passFlags &= -2;
                    }
                    if (shape != 0) {
                        if (((shape & 0xf000) == 12288) && slice < 15) {
                            boolean mirrored = ((shape & 0x800) != 0);
                            int shapeIndex = shape & 0x7ff;
                            int color = 0;
                            for (int part = 0; part < shapePartCounts[shapeIndex]; part++) {
                                copyShorts(shapeData[shapeIndex], shapeWords, part * 11 + 0, 0, 11);
                                if (shapeWords[0] == 0) {
                                    color = (shapeWords[4] + (shapeWords[3] << 8)
                                            + (shapeWords[2] << 16));
                                } else if (shapeWords[0] == 1) {
                                    // A box side is drawn as two triangles.
                                    short width = shapeWords[5];
                                    short length = shapeWords[6];
                                    short height = shapeWords[7];
                                    short originX = shapeWords[2];
                                    short originRow = shapeWords[3];
                                    short originY = shapeWords[4];
                                    shapeWords[5] = shapeWords[2];
                                    shapeWords[6] = (short) (shapeWords[3] + length);
                                    shapeWords[7] = (short) (shapeWords[4] + height);
                                    shapeWords[8] = (short) (shapeWords[2] + width);
                                    shapeWords[9] = (short) (shapeWords[3] + length);
                                    shapeWords[10] = (short) (shapeWords[4] + height);
                                    int rowA = (player.reversed ? 1024 - shapeWords[3] : shapeWords[3]);
                                    int rowB = (player.reversed ? 1024 - shapeWords[6] : shapeWords[6]);
                                    int rowC = (player.reversed ? 1024 - shapeWords[9] : shapeWords[9]);
                                    if ((shapeWords[1] & 0x400) != 0
                                            && isBackFace(shapeWords[2] + rowWorldX[slice], rowA + rowOffset,
                                                    shapeWords[4] + rowWorldZ[slice],
                                                    shapeWords[5] + rowWorldX[slice], rowB + rowOffset,
                                                    shapeWords[7] + rowWorldZ[slice],
                                                    shapeWords[8] + rowWorldX[slice], rowC + rowOffset,
                                                    shapeWords[10] + rowWorldZ[slice]))
                                        continue;
                                    if (player.reversed) {
                                        shapeWords[3] = (short) (1024 - shapeWords[3]);
                                        shapeWords[6] = (short) (1024 - shapeWords[6]);
                                        shapeWords[9] = (short) (1024 - shapeWords[9]);
                                    }
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored) {
                                        xA = -shapeWords[2]
                                                + (rowWorldX[slice + 1] * shapeWords[3] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = -shapeWords[5]
                                                + (rowWorldX[slice + 1] * shapeWords[6] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = -shapeWords[8];
                                    } else {
                                        xA = shapeWords[2]
                                                + (rowWorldX[slice + 1] * shapeWords[3] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = shapeWords[5]
                                                + (rowWorldX[slice + 1] * shapeWords[6] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = shapeWords[8];
                                    }
                                    xC += (rowWorldX[slice + 1] * shapeWords[9] / 1024
                                            + rowWorldX[slice] * (1024 - shapeWords[9]) / 1024);
                                    int depthA = rowWorldDepth[slice + 1] * shapeWords[3] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[3]) / 1024;
                                    int depthB = rowWorldDepth[slice + 1] * shapeWords[6] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[6]) / 1024;
                                    int depthC = rowWorldDepth[slice + 1] * shapeWords[9] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[9]) / 1024;
                                    int yA = shapeWords[4]
                                            + (rowWorldZ[slice + 1] * shapeWords[3] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[3]) / 1024);
                                    int yB = shapeWords[7]
                                            + (rowWorldZ[slice + 1] * shapeWords[6] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[6]) / 1024);
                                    int yC = shapeWords[10]
                                            + (rowWorldZ[slice + 1] * shapeWords[9] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[9]) / 1024);
                                    setVertices(xA, depthA, yA, xB, depthB, yB, xC, depthC, yC, color, 0, true);
                                    shapeWords[2] = originX;
                                    shapeWords[3] = originRow;
                                    shapeWords[4] = originY;
                                    shapeWords[5] = (short) (shapeWords[2] + width);
                                    shapeWords[6] = shapeWords[3];
                                    shapeWords[7] = shapeWords[4];
                                    shapeWords[8] = (short) (shapeWords[2] + width);
                                    shapeWords[9] = (short) (shapeWords[3] + length);
                                    shapeWords[10] = (short) (shapeWords[4] + height);
                                    if (player.reversed) {
                                        shapeWords[3] = (short) (1024 - shapeWords[3]);
                                        shapeWords[6] = (short) (1024 - shapeWords[6]);
                                        shapeWords[9] = (short) (1024 - shapeWords[9]);
                                    }
                                    if (mirrored) {
                                        xA = -shapeWords[2]
                                                + (rowWorldX[slice + 1] * shapeWords[3] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = -shapeWords[5]
                                                + (rowWorldX[slice + 1] * shapeWords[6] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = -shapeWords[8];
                                    } else {
                                        xA = shapeWords[2]
                                                + (rowWorldX[slice + 1] * shapeWords[3] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = shapeWords[5]
                                                + (rowWorldX[slice + 1] * shapeWords[6] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = shapeWords[8];
                                    }
                                    xC += (rowWorldX[slice + 1] * shapeWords[9] / 1024
                                            + rowWorldX[slice] * (1024 - shapeWords[9]) / 1024);
                                    depthA = rowWorldDepth[slice + 1] * shapeWords[3] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[3]) / 1024;
                                    depthB = rowWorldDepth[slice + 1] * shapeWords[6] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[6]) / 1024;
                                    depthC = rowWorldDepth[slice + 1] * shapeWords[9] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[9]) / 1024;
                                    yA = shapeWords[4]
                                            + (rowWorldZ[slice + 1] * shapeWords[3] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[3]) / 1024);
                                    yB = shapeWords[7]
                                            + (rowWorldZ[slice + 1] * shapeWords[6] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[6]) / 1024);
                                    yC = shapeWords[10]
                                            + (rowWorldZ[slice + 1] * shapeWords[9] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[9]) / 1024);
                                    setVertices(xA, depthA, yA, xB, depthB, yB, xC, depthC, yC, color, 0, true);
                                } else if (shapeWords[0] == 2) {
                                    int rowA = (player.reversed ? 1024 - shapeWords[3] : shapeWords[3]);
                                    int rowB = (player.reversed ? 1024 - shapeWords[6] : shapeWords[6]);
                                    int rowC = (player.reversed ? 1024 - shapeWords[9] : shapeWords[9]);
                                    if ((shapeWords[1] & 0x400) != 0
                                            && isBackFace(shapeWords[2] + rowWorldX[slice], rowA + rowOffset,
                                                    shapeWords[4] + rowWorldZ[slice],
                                                    shapeWords[5] + rowWorldX[slice], rowB + rowOffset,
                                                    shapeWords[7] + rowWorldZ[slice],
                                                    shapeWords[8] + rowWorldX[slice], rowC + rowOffset,
                                                    shapeWords[10] + rowWorldZ[slice]))
                                        continue;
                                    if (player.reversed) {
                                        shapeWords[3] = (short) (1024 - shapeWords[3]);
                                        shapeWords[6] = (short) (1024 - shapeWords[6]);
                                        shapeWords[9] = (short) (1024 - shapeWords[9]);
                                    }
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored) {
                                        xA = -shapeWords[2]
                                                + (rowWorldX[slice + 1] * shapeWords[3] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = -shapeWords[5]
                                                + (rowWorldX[slice + 1] * shapeWords[6] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = -shapeWords[8];
                                    } else {
                                        xA = shapeWords[2]
                                                + (rowWorldX[slice + 1] * shapeWords[3] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = shapeWords[5]
                                                + (rowWorldX[slice + 1] * shapeWords[6] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[6]) / 1024);
                                        xC = shapeWords[8];
                                    }
                                    xC += (rowWorldX[slice + 1] * shapeWords[9] / 1024
                                            + rowWorldX[slice] * (1024 - shapeWords[9]) / 1024);
                                    int depthA = rowWorldDepth[slice + 1] * shapeWords[3] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[3]) / 1024;
                                    int depthB = rowWorldDepth[slice + 1] * shapeWords[6] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[6]) / 1024;
                                    int depthC = rowWorldDepth[slice + 1] * shapeWords[9] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[9]) / 1024;
                                    int yA = shapeWords[4]
                                            + (rowWorldZ[slice + 1] * shapeWords[3] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[3]) / 1024);
                                    int yB = shapeWords[7]
                                            + (rowWorldZ[slice + 1] * shapeWords[6] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[6]) / 1024);
                                    int yC = shapeWords[10]
                                            + (rowWorldZ[slice + 1] * shapeWords[9] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[9]) / 1024);
                                    setVertices(xA, depthA, yA, xB, depthB, yB, xC, depthC, yC, color, 0, true);
                                } else if (shapeWords[0] == 3) {
                                    int rowA = (player.reversed ? 1024 - shapeWords[3] : shapeWords[3]);
                                    int rowB = (player.reversed ? 1024 - shapeWords[6] : shapeWords[6]);
                                    if ((shapeWords[1] & 0x400) != 0
                                            && isBackFace(shapeWords[2] + rowWorldX[slice], rowOffset + rowA,
                                                    shapeWords[4] + rowWorldZ[slice],
                                                    shapeWords[5] + rowWorldX[slice], rowOffset + rowB,
                                                    shapeWords[7] + rowWorldZ[slice],
                                                    shapeWords[5] + rowWorldX[slice], rowOffset + rowB,
                                                    shapeWords[7] + rowWorldZ[slice]))
                                        continue;
                                    if (player.reversed) {
                                        shapeWords[3] = (short) (1024 - shapeWords[3]);
                                        shapeWords[6] = (short) (1024 - shapeWords[6]);
                                    }
                                    int xA;
                                    int xB;
                                    if (mirrored) {
                                        xA = -shapeWords[2]
                                                + (rowWorldX[slice + 1] * shapeWords[3] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = -shapeWords[5];
                                    } else {
                                        xA = shapeWords[2]
                                                + (rowWorldX[slice + 1] * shapeWords[3] / 1024
                                                        + rowWorldX[slice] * (1024 - shapeWords[3]) / 1024);
                                        xB = shapeWords[5];
                                    }
                                    xB += (rowWorldX[slice + 1] * shapeWords[6] / 1024
                                            + rowWorldX[slice] * (1024 - shapeWords[6]) / 1024);
                                    int depthA = rowWorldDepth[slice + 1] * shapeWords[3] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[3]) / 1024;
                                    int depthB = rowWorldDepth[slice + 1] * shapeWords[6] / 1024
                                            + rowWorldDepth[slice] * (1024 - shapeWords[6]) / 1024;
                                    int yA = shapeWords[4]
                                            + (rowWorldZ[slice + 1] * shapeWords[3] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[3]) / 1024);
                                    int yB = shapeWords[7]
                                            + (rowWorldZ[slice + 1] * shapeWords[6] / 1024
                                                    + rowWorldZ[slice] * (1024 - shapeWords[6]) / 1024);
                                    setVertices(xA, depthA, yA, xB, depthB, yB, xB, depthB, yB, color, 4, true);
                                }
                            }
                        }
                        if (slice != 0 && ((shape & 0xf000) == 8192)) {
                            if (slice >= sliceCount - 1)
                                continue;
                            boolean mirrored = ((shape & 0x800) != 0);
                            int shapeIndex = shape & 0x7ff;
                            int left = halfRoadWidth + extraOffset;
                            short side = shapeSides[shapeIndex];
                            if (mirrored)
                                left = -left - side;
                            int right = left + side;
                            int screenLeft = 120 + ((sliceX + left) * sliceScale >> 12);
                            int screenRight = 120 + ((sliceX + right) * sliceScale >> 12);
                            int screenTop = horizonY
                                    - ((sliceY + shapeOffsets[shapeIndex]) * sliceScale >> 12);
                            int screenBottom = horizonY - (sliceY * sliceScale >> 12);
                            int nextScale = rowScales[slice + 1];
                            int nextY = rowWorldZ[slice + 1];
                            int nextTop = horizonY
                                    - ((nextY + shapeOffsets[shapeIndex]) * nextScale >> 12);
                            int nextBottom = horizonY - (nextY * nextScale >> 12);
                            int fill = blend(polyColors[shapeIndex], 0, colorBlend);
                            if (fogAmount != 0)
                                fill = blend(roadFogColor, fill, fogAmount);
                            graphics.setColor(fill);
                            fillRectClipped(screenLeft, screenTop, screenRight - screenLeft,
                                    screenBottom - screenTop);
                            int nextRight = 120 + ((rowWorldX[slice + 1] + right) * nextScale >> 12);
                            int nextLeft = 120 + ((rowWorldX[slice + 1] + left) * nextScale >> 12);
                            if (nextRight > screenRight) {
                                fill = blend(polyColors[shapeIndex], 16777215, lightColorA);
                                if (fogAmount != 0)
                                    fill = blend(roadFogColor, fill, fogAmount);
                                graphics.setColor(fill);
                                graphics.fillTriangle(screenRight, screenTop, nextRight, nextTop,
                                        screenRight, screenBottom);
                                graphics.fillTriangle(nextRight, nextTop, screenRight, screenBottom,
                                        nextRight, nextBottom);
                                setTarget(nextScale, nextRight, (screenTop + screenBottom) >> 1, true);
                                fill = blend(16777215, polyColors[shapeIndex], highlightShade);
                                if (fogAmount != 0)
                                    fill = blend(roadFogColor, fill, fogAmount);
                                graphics.setColor(fill);
                                graphics.drawLine(nextRight, nextTop, nextRight, nextBottom);
                            } else {
                                fill = blend(polyColors[shapeIndex], 0, darkColorB);
                                if (fogAmount != 0)
                                    fill = blend(roadFogColor, fill, fogAmount);
                                graphics.setColor(fill);
                                graphics.fillTriangle(nextLeft, nextTop, screenLeft, screenTop,
                                        nextLeft, nextBottom);
                                graphics.fillTriangle(screenLeft, screenTop, nextLeft, nextBottom,
                                        screenLeft, screenBottom);
                                setTarget(nextScale, screenLeft, (screenTop + screenBottom) >> 1, false);
                                fill = blend(16777215, polyColors[shapeIndex], highlightShade);
                                if (fogAmount != 0)
                                    fill = blend(roadFogColor, fill, fogAmount);
                                graphics.setColor(fill);
                                graphics.drawLine(nextLeft, nextTop, nextLeft, nextBottom);
                            }
                            graphics.drawLine(screenLeft, screenTop, screenLeft, screenBottom);
                            graphics.drawLine(screenRight, screenTop, screenRight, screenBottom);
                        }
                        if (targetGroupsActive) {
                            for (int group = 0;
                                 group < targetGroupCounts[groupObjectives[currentStage][currentLevel]];
                                 group++) {
                                for (int member = 0;
                                     member < targetGroupSizes[groupObjectives[currentStage][currentLevel]][group];
                                     member++) {
                                    if ((player.reversed
                                            ? segmentCounts[player.track] - 1
                                                    - targetGroupSegments[groupObjectives[currentStage][currentLevel]][group]
                                            : targetGroupSegments[groupObjectives[currentStage][currentLevel]][group]) == segment
                                            && targetMemberStates[group][member] != 0
                                            && sliceDepth > 256) {
                                        int worldX = sliceX + targetMemberLaterals[group][member]
                                                - (targetMemberDepths[group][member]
                                                        * -MathUtil.sinTable[512 - (cameraAngle - passedCurveSum - flagSum)
                                                                & 0x7ff] >> 12);
                                        int scale = Math.min(4096,
                                                (720 + cameraHeight << 12)
                                                        / (sliceDepth + targetMemberDepths[group][member]));
                                        int worldY = sliceY;
                                        if (targetMemberStates[group][member] != 0
                                                && targetMemberStates[group][member] != 1
                                                && (player.reversed
                                                        ? segmentCounts[player.track] - 1
                                                                - targetGroupSegments[groupObjectives[currentStage][currentLevel]][group]
                                                        : targetGroupSegments[groupObjectives[currentStage][currentLevel]][group])
                                                        - player.segment <= levelStats[0][3]
                                                && (player.reversed
                                                        ? segmentCounts[player.track] - 1
                                                                - targetGroupSegments[groupObjectives[currentStage][currentLevel]][group]
                                                        : targetGroupSegments[groupObjectives[currentStage][currentLevel]][group])
                                                        >= player.segment)
                                            targetMemberScales[group][member] = scale;
                                        int screenX = 120 + worldX * focalLength
                                                / (rowWorldDepth[slice] + targetMemberDepths[group][member]);
                                        int screenY = horizonY - worldY * focalLength
                                                / (rowWorldDepth[slice] + targetMemberDepths[group][member]);
                                        targetMemberScreenX[group][member] = screenX;
                                        targetMemberScreenY[group][member] = screenY;
                                        if ((objectiveKind == 9 || objectiveKind == 10) && targetKind == 1
                                                && group == lockedTargetGroup && member == lockedTargetMember) {
                                            // kinds 9 and 10: the target in the sights takes the cursor
                                            cursorX = screenX;
                                            cursorY = screenY;
                                            Actor.targetInSights = true;
                                        }
                                        int spriteFrame;
                                        int spriteScale;
                                        int spriteX;
                                        int spriteY;
                                        int spriteFlip;
                                        if (targetMemberStates[group][member] == 4) {
                                            spriteFrame = 15 + worldTicks % 2;
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = 0;
                                        } else if (targetMemberStates[group][member] == 2) {
                                            spriteFrame = 15;
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = 0;
                                        } else if (targetMemberStates[group][member] == 3) {
                                            spriteFrame = 19;
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = 0;
                                        } else if (targetMemberStates[group][member] == 1) {
                                            spriteFrame = 20;
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = 0;
                                        } else {
                                            spriteFrame = 17 + (worldTicks % 4 >> 1);
                                            spriteScale = scale;
                                            spriteX = screenX;
                                            spriteY = screenY;
                                            spriteFlip = (targetMemberStates[group][member] == 6 ? 1 : 0);
                                        }
                                        drawScaledSlot(spriteFrame, spriteScale, spriteX, spriteY, spriteFlip,
                                                targetMemberPalettes[group][member]);
                                        if (markerDelay <= 0 && targetMemberStates[group][member] != 1)
                                            Actor.drawAnimated(Actor.effectImage, 0, screenX - 1,
                                                    screenY - 10 - scale / 100,
                                                    (int) (animTick & 0x2ffL), 768);
                                        if (targetMemberStates[group][member] != 1) {
                                            // Arrow at the screen edge pointing to an off-screen target.
                                            int bob = (5 * MathUtil.sinTable[512 - (worldTicks << 8) & 0x7ff] >> 12) + 5;
                                            if (screenX < 0) {
                                                graphics.setColor(16568884);
                                                graphics.fillTriangle(bob, screenY, bob + 7, screenY - 7,
                                                        bob + 7, screenY + 7);
                                                graphics.setColor(5053194);
                                                graphics.drawLine(bob, screenY, bob + 7, screenY - 7);
                                                graphics.drawLine(bob, screenY, bob + 7, screenY + 7);
                                                graphics.drawLine(bob + 7, screenY - 7, bob + 7, screenY + 7);
                                            } else if (screenX > CANVAS_WIDTH) {
                                                graphics.setColor(16568884);
                                                graphics.fillTriangle(CANVAS_WIDTH - bob, screenY, CANVAS_WIDTH - bob - 7,
                                                        screenY - 7, CANVAS_WIDTH - bob - 7, screenY + 7);
                                                graphics.setColor(5053194);
                                                graphics.drawLine(CANVAS_WIDTH - bob, screenY, CANVAS_WIDTH - bob - 7, screenY - 7);
                                                graphics.drawLine(CANVAS_WIDTH - bob, screenY, CANVAS_WIDTH - bob - 7, screenY + 7);
                                                graphics.drawLine(CANVAS_WIDTH - bob - 7, screenY - 7, CANVAS_WIDTH - bob - 7,
                                                        screenY + 7);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (sliceDepth > 256 && ((shape & 0xf000) == 4096)) {
                            boolean mirrored = ((shape & 0x800) != 0);
                            int labelIndex = shape & 0x7ff;
                            int roadsideX = roadsideObjectOffsets[labelIndex];
                            if (mirrored)
                                roadsideX = -roadsideX;
                            int spriteType = roadsideObjectTypes[labelIndex] & 0xff;
                            int worldX = roadsideX + sliceX;
                            int worldY = bottomOffsets[spriteType] + sliceY;
                            int scale = Math.min(4096, ((720 + cameraHeight) << 12) / sliceDepth);
                            int screenX = 120 + (worldX * sliceScale >> 12);
                            int screenY = horizonY - (worldY * sliceScale >> 12);
                            if (objectiveKind != 9 && objectiveKind != 10) {
                                if (targetKind == 3
                                        && segment <= player.segment + levelStats[player.weapon][3]) {
                                    cursorX = screenX;
                                    cursorY = screenY;
                                }
                            }
                            drawScaledSlot(22 + spriteType, scale, screenX, screenY, 0, 0);
                        }
                    }
                }
            } else {
                boolean spanFlipped = false;
                boolean spanSides = true;
                int radius = nodeSizes[junctionAhead];
                if (objectiveKind != 4
                        || trackStreetIds[player.track] != objectiveTargetStreets[objectiveIndex]) {
                    if (rowSegments[slice] == segmentCounts[player.track] + 12)
                        dirtyFlags |= 0x800;
                    else if (rowSegments[slice] == -6) {
                        dirtyFlags &= -2049;
                        if (isFirstLevel())
                            clearBanner();
                    }
                }
                int spanSegment;
                if (rowSegments[slice] >= 0
                        && rowSegments[slice] < segmentCounts[player.track])
                    spanSegment = rowSegments[slice];
                else {
                    spanSegment = rowSegments[slice];
                    if ((((wrappedViewAngle > 256 && wrappedViewAngle < 1280)
                            || (wrappedViewAngle < -768 && wrappedViewAngle > -1792))
                            && bestScore2 < 0)
                            || (mirrorView && bestScore2 >= 0 && !crashSettled)) {
                        if (rowSegments[slice] >= segmentCounts[player.track])
                            spanSegment = segmentCounts[player.track]
                                    + (radius - (spanSegment - segmentCounts[player.track]));
                        else if (rowSegments[slice] < 0)
                            spanSegment = -radius - spanSegment - 1;
                    }
                    spanSides = sideView;
                }
                drawSpan(spanSegment, spanFlipped, spanSides, false);
            }
            if (obstaclesActive && slice != 0 && slice < sliceCount - 1) {
                int markerIndex = -1;
                for (int k = 0; k < objectCount; k++) {
                    if (objectSegments[k] == segment)
                        markerIndex = k;
                }
                if (markerIndex > -1) {
                    int markerDepth = rowWorldDepth[slice + 1] * objectOffsets[markerIndex] / 1024
                            + rowWorldDepth[slice] * (1024 - objectOffsets[markerIndex]) / 1024;
                    if (markerDepth > 0) {
                        int markerFlip;
                        int sideOffset;
                        if (objectSides[markerIndex]) {
                            markerFlip = 1;
                            sideOffset = -(halfRoadWidth + (roadLengthB >> 1));
                        } else {
                            markerFlip = 0;
                            sideOffset = halfRoadWidth + (roadLengthB >> 1);
                        }
                        int nextOffset = sideOffset + rowScreenX[slice + 1];
                        int nearX = sideOffset + sliceX;
                        int nearY = sliceY;
                        int scale = Math.min(4096, ((720 + cameraHeight) << 12) / markerDepth);
                        int nearScreenX = 120 + (nearX * sliceScale >> 12);
                        int nextScale = rowScales[slice + 1];
                        int nextY = rowWorldZ[slice + 1];
                        int nextScreenY = horizonY - (nextY * nextScale >> 12);
                        int nextScreenX = 120 + ((rowWorldX[slice + 1] + nextOffset) * nextScale >> 12);
                        int nearScreenY = horizonY - (nearY * sliceScale >> 12);
                        int markerX = nextScreenX * objectOffsets[markerIndex] / 1024
                                + nearScreenX * (1024 - objectOffsets[markerIndex]) / 1024;
                        int markerY = nextScreenY * objectOffsets[markerIndex] / 1024
                                + nearScreenY * (1024 - objectOffsets[markerIndex]) / 1024;
                        if (objectiveKind != 9 && objectiveKind != 10) {
                            if (targetKind == 4) {
                                cursorX = markerX;
                                cursorY = markerY;
                            }
                        }
                        if (scale > 0 && scale < 4096)
                            drawScaledSlot(objectTypes[markerIndex], scale, markerX, markerY, markerFlip, 0);
                    }
                }
            }
            if (slice <= 12) {
                Actor[] rowActors = backSprites[slice];
                short rowActorCount = backSpriteCounts[slice];
                for (int n = 0; n < rowActorCount; n++)
                    rowActors[n].drawShadow();
                rowActors = entityGrid[slice];
                rowActorCount = frontSpriteCounts[slice];
                for (int n = 0; n < rowActorCount; n++)
                    rowActors[n].drawBody();
            }
        }
        resetClip();
        if (objectiveKind != 9 && objectiveKind != 10 && weaponAmmo > 0
                || (objectiveKind == 9 || objectiveKind == 10) && Actor.targetInSights)
            drawTarget();
    }

    private static void projectTrack() throws Exception {
        int endX = 0;
        int endDepth = 0;
        int endZ = 0;
        int rowCount = 10;
        int segment;
        int heightSegment;
        if (bestScore2 >= 0) {
            segment = cameraSegment - 2;
            heightSegment = player.segment - 2;
            rowCount += 2;
        } else {
            segment = cameraSegment;
            heightSegment = player.segment;
        }
        int angle = GameCanvas.cameraRoll;
        byte pitch = segment >= 0 && segment < segmentCounts[player.track]
                ? heightData[segmentOffsets[player.track] + segment] : 0;
        int worldX = -cameraLateral;
        int worldDepth = -cameraSegmentOffset;
        int worldHeight = -cameraHeight;
        int heightOffset = heightSegment >= 0 && heightSegment < segmentCounts[player.track]
                ? player.progress * MathUtil.sinTable[512 - heightData[segmentOffsets[player.track] + heightSegment] & 0x7ff] >> 12
                : 0;
        if (heightSegment != segment && segment >= 0 && segment < segmentCounts[player.track]) {
            heightOffset += MathUtil.sinTable[512 - heightData[segmentOffsets[player.track] + segment] & 0x7ff] << 10 >> 12;
        }
        int worldZ = worldHeight - (heightOffset + cameraLift);
        int roadWidth = halfRoadWidth << 1;
        short stepDepth = 0;
        int row;
        for (row = 0; row < rowCount; row++) {
            frontSpriteCounts[row] = 0;
            backSpriteCounts[row] = 0;
            int stepX = -MathUtil.sinTable[512 - angle & 0x7ff];
            stepDepth = MathUtil.sinTable[pitch & 0x7ff];
            short stepZ = MathUtil.sinTable[512 - pitch & 0x7ff];
            rowSegments[row] = segment;
            rowWorldX[row] = worldX;
            rowWorldDepth[row] = worldDepth;
            rowWorldZ[row] = worldZ;
            rowStepX[row] = stepX;
            rowStepDepth[row] = stepDepth;
            rowStepZ[row] = stepZ;
            int startX = worldX - halfRoadWidth;
            int startDepth = worldDepth;
            int startZ = worldZ;
            worldX += stepX >> 2;
            worldDepth += stepDepth >> 2;
            worldZ += stepZ >> 2;
            endX = worldX - halfRoadWidth;
            endDepth = worldDepth;
            endZ = worldZ;
            rowScreenWidths[row] = 0;
            rowScales[row] = 0;
            if (endDepth >= 500) {
                // clip the segment against the near plane
                if (startDepth < 500) {
                    startX = (endX - startX) * (500 - startDepth) / (endDepth - startDepth) + startX;
                    startZ = (endZ - startZ) * (500 - startDepth) / (endDepth - startDepth) + startZ;
                    startDepth = 500;
                }
                int projScale = (focalLength << 12) / startDepth;
                int screenY = horizonY - (startZ * projScale >> 12);
                int screenX = 120 + (startX * projScale >> 12);
                int screenW = roadWidth * projScale >> 12;
                if (screenW < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                } else if (screenW > 518) {
                    int overflow = screenW - 518;
                    screenX += (overflow >> 1) + overflow * cameraLateral / (halfRoadWidth << 1);
                    screenW = 518;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = screenY;
                rowScreenWidths[row] = screenW;
                rowScales[row] = projScale;
            }
            byte nextPitch;
            if (++segment >= 0 && segment < segmentCounts[player.track]) {
                if (bestScore2 < 0) {
                    angle += rowCurves[segmentOffsets[player.track] + segment];
                }
                nextPitch = heightData[segmentOffsets[player.track] + segment];
            } else {
                nextPitch = 0;
            }
            pitch = nextPitch;
        }
        rowScreenWidths[row] = 0;
        rowScales[row] = 0;
        if (endDepth >= 500 && stepDepth > 0) {
            int projScale = (focalLength << 12) / endDepth;
            int screenY = horizonY - (endZ * projScale >> 12);
            int screenX = 120 + (endX * projScale >> 12);
            int screenW = roadWidth * projScale >> 12;
            rowWorldX[row] = worldX;
            rowWorldDepth[row] = worldDepth;
            rowWorldZ[row] = worldZ;
            if (screenW < 22) {
                screenX += screenW - 22 >> 1;
                screenW = 22;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = screenY;
            rowScreenWidths[row] = screenW;
            rowScales[row] = projScale;
        }
    }

    private static void drawRoadFlat() {
        int segment = GameCanvas.cameraSegment;
        groundBottom = CANVAS_HEIGHT;
        int topY = CANVAS_HEIGHT;
        int left = 0 - offsetX;
        resetClip();
        graphics.setColor(16711680);
        int rowCount = 10;
        if (bestScore2 >= 0) {
            rowCount += 2;
        }
        for (int row = 0; row < rowCount; row++) {
            if (bestScore2 < 0 && (rowSegments[row] == segmentCounts[player.track] || rowSegments[row] == 0)) {
                projZ = -rowWorldZ[row];
            }
            if (rowScreenWidths[row] != 0 && rowScreenWidths[row + 1] != 0) {
                rowClipBottom[row] = topY;
                rowClipLeft[row] = left;
                rowClipWidth[row] = CANVAS_WIDTH;
                int nearX = rowScreenX[row];
                int nearY = rowScreenY[row];
                int nearW = rowScreenWidths[row];
                int farX = rowScreenX[row + 1];
                int farY = rowScreenY[row + 1];
                int farW = rowScreenWidths[row + 1];
                int useScenery = segment >= 0 && segment < segmentCounts[player.track] && bestScore2 < 0 ? 0 : 1;
                int newBottom;
                if (bestScore2 < 0) {
                    if (nearY < farY) {
                        topY = Math.min(nearY, topY);
                        rowClipBottom[row] = topY;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= groundBottom) {
                            y = groundBottom - 1;
                        } else if (y >= CANVAS_HEIGHT) {
                            y = 319;
                        }
                        farY = Math.max(farY, 32);
                        if (y >= farY && rowClipWidth[row] > 0) {
                            if (useScenery == 0) {
                                // interpolate position and width line by line in 16.16 fixed point
                                int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                                int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                                int xFixed = (nearX << 16) + (y - nearY) * stepX;
                                int wFixed = (nearW << 16) + (y - nearY) * stepW;
                                if (0 < laneCount) {
                                    Image[] images = levelImages[0];
                                    while (y >= farY) {
                                        int width = wFixed >> 16;
                                        int level = width - 22 >> 2;
                                        if (level >= images.length - 1) {
                                            level = images.length - 1;
                                        }
                                        int imageWidth = images[level].getWidth();
                                        int drawX = (xFixed >> 16) - (imageWidth - width >> 1);
                                        int srcX = mapData[level] * 0;
                                        int destX = drawX + srcX;
                                        int srcWidth = imageWidth - (srcX + mapData[level] * 0);
                                        int overLeft = destX - rowClipLeft[row];
                                        if (overLeft < 0) {
                                            srcWidth += overLeft;
                                            srcX -= overLeft;
                                            destX = rowClipLeft[row];
                                        }
                                        int overRight = rowClipLeft[row] + rowClipWidth[row] - (destX + srcWidth);
                                        if (overRight < 0) {
                                            srcWidth += overRight;
                                        }
                                        if (srcWidth > 0) {
                                            drawRegionClipped(graphics, images[level], srcX, 0, srcWidth, 1, 0, destX, y, 20);
                                        }
                                        y--;
                                        xFixed -= stepX;
                                        wFixed -= stepW;
                                    }
                                    newBottom = y + 1;
                                } else {
                                    newBottom = farY;
                                }
                            } else {
                                projectSegment(row);
                                newBottom = farY;
                            }
                            groundBottom = newBottom;
                        }
                    }
                } else {
                    projectSegment(row);
                    newBottom = farY;
                    groundBottom = newBottom;
                }
            }
            segment++;
        }
        rowClipLeft[rowCount] = left;
        rowClipWidth[rowCount] = CANVAS_WIDTH;
    }

    private static void drawRoadTextured() {
        int leftLanes = 0;
        int rightLanes = 0;
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int edgesStarted = 0;
        int drawLeftEdge = 0;
        int drawRightEdge = 0;
        int segment = GameCanvas.cameraSegment;
        groundBottom = CANVAS_HEIGHT;
        int topY = CANVAS_HEIGHT;
        int left = 0 - offsetX;
        int wrapIndex = 0;
        int splitView = bestScore2 < 0 && sideView || bestScore2 >= 0 && (cameraSide == 1 || cameraSide == 3) ? 1 : 0;
        int swapColors = cameraSide != 0 && cameraSide != 3 ? 0 : 1;
        resetClip();
        int rowCount = 10;
        if (bestScore2 >= 0) {
            rowCount += 2;
        }
        for (int row = 0; row < rowCount; row++) {
            byte flags;
            int outside;
            if (segment >= 0 && segment < segmentCounts[player.track]) {
                flags = columnKinds[player.track][segment];
                outside = 0;
            } else {
                outside = 1;
                if ((wrapIndex = segment < 0 ? cameraPosition + segment : segment - segmentCounts[player.track]) > cameraPosition - 1) {
                    wrapIndex = cameraPosition - 1;
                }
                flags = groupFlags[junctionAhead][wrapIndex];
            }
            if (rowScreenWidths[row] != 0 && rowScreenWidths[row + 1] != 0) {
                rowClipBottom[row] = topY;
                rowClipLeft[row] = left;
                rowClipWidth[row] = CANVAS_WIDTH;
                int nearX = rowScreenX[row];
                int nearY = rowScreenY[row];
                int nearW = rowScreenWidths[row];
                int farX = rowScreenX[row + 1];
                int farY = rowScreenY[row + 1];
                int farW = rowScreenWidths[row + 1];
                if (outside == 0) {
                    leftLanes = segmentFlags[segmentOffsets[player.track] + segment] >> 2 & 3;
                    rightLanes = segmentFlags[segmentOffsets[player.track] + segment] >> 4 & 3;
                }
                // narrow the road by the closed lanes on each side
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                } else if (leftLanes + rightLanes >= laneCount) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    int nearLaneW = nearW / laneCount;
                    int farLaneW = farW / laneCount;
                    int nearShift = nearLaneW * leftLanes;
                    int farShift = farLaneW * leftLanes;
                    roadNearX = nearX + nearShift;
                    roadNearW = nearW - (nearShift + nearLaneW * rightLanes);
                    roadFarX = farX + farShift;
                    roadFarW = farW - (farShift + farLaneW * rightLanes);
                }
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    edgesStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                if (nearY >= 32 && farY <= CANVAS_HEIGHT) {
                    int depth = rowWorldDepth[row];
                    int fog = depth > fogNear ? (depth - fogNear << 8) / (fogEnd - fogNear) : 0;
                    int right = left + CANVAS_WIDTH;
                    if (nearY < farY) {
                        topY = Math.min(nearY, topY);
                        rowClipBottom[row] = topY;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= groundBottom) {
                            y = groundBottom - 1;
                        } else if (y >= CANVAS_HEIGHT) {
                            y = 319;
                        }
                        int top = Math.max(farY, 32);
                        if (y >= top && rowClipWidth[row] > 0) {
                            if ((flags & 0xc0) == 64 || (flags & 0xc0) == 192) {
                                int style = (flags & 0xc0) == 192 ? 0 : flags & 0xf;
                                int parity = (swapColors != 0 ? segment : segment + 1) & 1;
                                int leftColor = blend(roadFogColor, (swapColors != 0 ? fillColorsRight : fillColorsLeft)[style][parity], fog);
                                int leftEdgeColor = blend(roadFogColor, (swapColors != 0 ? edgeColorsRight : edgeColorsLeft)[style][parity], fog);
                                int rightColor = blend(roadFogColor, (swapColors != 0 ? fillColorsLeft : fillColorsRight)[style][parity], fog);
                                int rightEdgeColor = blend(roadFogColor, (swapColors != 0 ? edgeColorsLeft : edgeColorsRight)[style][parity], fog);
                                int edgeWidth = bandLeft[style];
                                int farScale = rowScales[row + 1];
                                if (outside == 0 && bestScore2 < 0) {
                                    if (edgesStarted == 0) {
                                        int nearEdge = edgeWidth * rowScales[row] >> 12;
                                        leftEdge = roadNearX - nearEdge;
                                        drawLeftEdge = 1;
                                        rightEdge = roadNearX + roadNearW + nearEdge;
                                        drawRightEdge = 1;
                                        edgesStarted = 1;
                                    }
                                    int farEdge = edgeWidth * farScale >> 12;
                                    int leftLimit = 0;
                                    if (drawLeftEdge != 0) {
                                        int fromX = leftEdge;
                                        int toX;
                                        leftEdge = toX = roadFarX - farEdge;
                                        fillSpan(fromX, toX, roadNearX + 2, roadFarX + 2, nearY, top, left, leftEdgeColor, leftColor);
                                        leftLimit = Math.max(roadNearX, roadFarX);
                                    }
                                    if (drawRightEdge != 0) {
                                        int fromX = rightEdge;
                                        int toX;
                                        rightEdge = toX = roadFarX + roadFarW + farEdge;
                                        fillSpanMirrored(fromX, toX, roadNearX + roadNearW - 2, roadFarX + roadFarW - 2, nearY, top, leftLimit, right, rightEdgeColor, rightColor);
                                    }
                                } else if (splitView != 0) {
                                    int middle = rowScreenX[row] + (rowScreenWidths[row] >> 1);
                                    GameCanvas.graphics.setColor(leftColor);
                                    GameCanvas.graphics.fillRect(left, top, middle, nearY - top);
                                    GameCanvas.graphics.setColor(rightColor);
                                    GameCanvas.graphics.fillRect(left + middle, top, right - (left + middle), nearY - top);
                                } else {
                                    Graphics target;
                                    int color;
                                    if (wrapIndex < centerRow) {
                                        target = GameCanvas.graphics;
                                        color = leftColor;
                                    } else {
                                        target = GameCanvas.graphics;
                                        color = rightColor;
                                    }
                                    target.setColor(color);
                                    GameCanvas.graphics.fillRect(left, top, right - left, nearY - top);
                                }
                            }
                            groundBottom = top;
                        }
                    }
                }
                segment++;
                if ((flags & 0x20) != 0) {
                    edgesStarted = 0;
                }
            } else {
                segment++;
            }
        }
    }

    private static void fillSpan(int nearX, int farX, int nearInnerX, int farInnerX, int bottom, int top, int clipLeft, int edgeColor, int fillColor) {
        int cutY = bottom;
        int cornerX;
        int cornerY;
        int tipX;
        if (farX > nearX) {
            if (nearX < clipLeft) {
                cutY = top + (bottom - top) * (clipLeft - farX) / (nearX - farX) + 1;
                nearX = clipLeft;
            }
            cornerX = nearX;
            cornerY = top;
            tipX = farX;
        } else {
            if (farX < clipLeft) {
                farX = clipLeft;
            }
            cornerX = farX;
            cornerY = bottom;
            tipX = nearX;
        }
        int innerX;
        if ((innerX = Math.max(nearInnerX, farInnerX)) > clipLeft) {
            if (innerX > tipX) {
                graphics.setColor(edgeColor);
                graphics.fillRect(cornerX, top, innerX - cornerX, bottom - top);
            }
            graphics.setColor(fillColor);
            if (tipX > clipLeft) {
                graphics.fillTriangle(nearX, cutY, farX, top, cornerX, cornerY);
            }
            if (cornerX > clipLeft) {
                graphics.fillRect(clipLeft, top, cornerX - clipLeft, bottom - top);
            }
        }
    }

    private static void fillSpanMirrored(int nearX, int farX, int nearInnerX, int farInnerX, int bottom, int top, int clipLeft, int clipRight, int edgeColor, int fillColor) {
        int cutY = bottom;
        int cornerX;
        int tipX;
        int cornerY;
        if (farX < nearX) {
            if (nearX > clipRight) {
                cutY = top + (bottom - top) * (clipRight - farX) / (nearX - farX) + 1;
                nearX = clipRight;
            }
            cornerX = nearX;
            tipX = farX;
            cornerY = top;
        } else {
            if (farX > clipRight) {
                farX = clipRight;
            }
            cornerX = farX;
            tipX = nearX;
            cornerY = bottom;
        }
        int innerX;
        if ((innerX = Math.min(nearInnerX, farInnerX)) < clipRight) {
            if (innerX < tipX) {
                graphics.setColor(edgeColor);
                if (innerX < clipLeft) {
                    innerX = clipLeft;
                }
                graphics.fillRect(innerX, top, cornerX - innerX, bottom - top);
            }
            graphics.setColor(fillColor);
            if (tipX < clipRight) {
                graphics.fillTriangle(nearX, cutY, farX, top, cornerX, cornerY);
            }
            if (cornerX < clipRight) {
                graphics.fillRect(cornerX, top, clipRight - cornerX, bottom - top);
            }
        }
    }

    private static void projectSegment(int row) {
        groundBottom = rowScreenY[row];
        rowClipBottom[row] = CANVAS_HEIGHT;
        int loopLength = nodeSizes[junctionAhead];
        int segment = rowSegments[row];
        int target;
        boolean first;
        boolean second;
        if (rowSegments[row] >= 0 && rowSegments[row] < segmentCounts[player.track]) {
            target = segment;
            first = true;
            second = true;
        } else {
            // outside the track: mirror the index back onto the loop
            if ((wrappedViewAngle > 256 && wrappedViewAngle < 1280 || wrappedViewAngle < -768 && wrappedViewAngle > -1792) && bestScore2 < 0
                    || mirrorView && bestScore2 >= 0 && !crashSettled) {
                if (rowSegments[row] >= segmentCounts[player.track]) {
                    segment = segmentCounts[player.track] + (loopLength - (segment - segmentCounts[player.track]));
                } else if (rowSegments[row] < 0) {
                    segment = -loopLength - segment - 1;
                }
            }
            target = segment;
            first = true;
            second = sideView;
        }
        drawSpan(target, first, second, false);
    }

    private static void drawTriangle(int[] vertices, boolean firstRun) {
        int x0 = vertices[0];
        int x1 = vertices[3];
        int x2 = vertices[6];
        int z0 = vertices[1];
        int z1 = vertices[4];
        int z2 = vertices[7];
        int y0 = vertices[2];
        int y1 = vertices[5];
        int y2 = vertices[8];

        if (firstRun) {
            // Skip triangles that lie entirely beyond the draw distance or in front of the near plane.
            if (z0 > 10240 && z1 > 10240 && z2 > 10240 || z0 <= 256 && z1 <= 256 && z2 <= 256 ||
                    (polygon[10] & 0x80) != 0 && z0 > 5120 && z1 > 5120 && z2 > 5120 ||
                    (polygon[10] & 0x100) != 0 && z0 > 7680 && z1 > 7680 && z2 > 7680) {

                return;
            }

            // Clip against the near plane at depth 256.
            if (z0 < 256 && z1 < 256) {
                clipDeltaX1 = x0 - x2;
                clipDeltaX2 = x1 - x2;
                clipDeltaZ1 = z0 - z2;
                clipDeltaZ2 = z1 - z2;
                clipDeltaY1 = y0 - y2;
                clipDeltaY2 = y1 - y2;
                clipDistance = 256 - z2;
                x0 = x2 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                x1 = x2 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                y0 = y2 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                y1 = y2 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                z0 = 256;
                z1 = 256;
            } else if (z1 < 256 && z2 < 256) {
                clipDeltaX1 = x1 - x0;
                clipDeltaX2 = x2 - x0;
                clipDeltaZ1 = z1 - z0;
                clipDeltaZ2 = z2 - z0;
                clipDeltaY1 = y1 - y0;
                clipDeltaY2 = y2 - y0;
                clipDistance = 256 - z0;
                x1 = x0 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                x2 = x0 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                y1 = y0 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                y2 = y0 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                z1 = 256;
                z2 = 256;
            } else if (z0 < 256 && z2 < 256) {
                clipDeltaX1 = x0 - x1;
                clipDeltaX2 = x2 - x1;
                clipDeltaZ1 = z0 - z1;
                clipDeltaZ2 = z2 - z1;
                clipDeltaY1 = y0 - y1;
                clipDeltaY2 = y2 - y1;
                clipDistance = 256 - z1;
                x0 = x1 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                x2 = x1 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                y0 = y1 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                y2 = y1 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                z0 = 256;
                z2 = 256;
            } else if (z0 < 256) {
                clipDeltaX1 = x1 - x0;
                clipDeltaX2 = x2 - x0;
                clipDeltaZ1 = z1 - z0;
                clipDeltaZ2 = z2 - z0;
                clipDeltaY1 = y1 - y0;
                clipDeltaY2 = y2 - y0;
                clipDistance = 256 - z0;
                buffer[0] = x0 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12); // x0
                buffer[3] = x0 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12); // x1
                buffer[6] = x2; // x2
                buffer[2] = y0 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12); // y0
                buffer[5] = y0 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12); // y1
                buffer[8] = y2; // y2
                // The clipped part is drawn as a separate triangle.
                buffer[1] = 256; // z0
                buffer[4] = 256; // z1
                buffer[7] = z2; // z2
                buffer[9] = vertices[9]; // color
                x0 = buffer[0];
                z0 = buffer[1];
                y0 = buffer[2];
                drawTriangle(buffer, false);
            } else if (z1 < 256) {
                clipDeltaX1 = x0 - x1;
                clipDeltaX2 = x2 - x1;
                clipDeltaZ1 = z0 - z1;
                clipDeltaZ2 = z2 - z1;
                clipDeltaY1 = y0 - y1;
                clipDeltaY2 = y2 - y1;
                clipDistance = 256 - z1;
                buffer[0] = x1 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                buffer[3] = x1 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                buffer[6] = x2;
                buffer[2] = y1 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                buffer[5] = y1 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                buffer[8] = y2;
                buffer[1] = 256;
                buffer[4] = 256;
                buffer[7] = z2;
                buffer[9] = vertices[9];
                x1 = buffer[0];
                z1 = buffer[1];
                y1 = buffer[2];
                drawTriangle(buffer, false);
            } else if (z2 < 256) {
                clipDeltaX1 = x0 - x2;
                clipDeltaX2 = x1 - x2;
                clipDeltaZ1 = z0 - z2;
                clipDeltaZ2 = z1 - z2;
                clipDeltaY1 = y0 - y2;
                clipDeltaY2 = y1 - y2;
                clipDistance = 256 - z2;
                buffer[0] = x2 + ((clipDeltaX1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                buffer[3] = x2 + ((clipDeltaX2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                buffer[6] = x1;
                buffer[2] = y2 + ((clipDeltaY1 << 12) / clipDeltaZ1 * clipDistance >> 12);
                buffer[5] = y2 + ((clipDeltaY2 << 12) / clipDeltaZ2 * clipDistance >> 12);
                buffer[8] = y1;
                buffer[1] = 256;
                buffer[4] = 256;
                buffer[7] = z1;
                buffer[9] = vertices[9];
                x2 = buffer[0];
                z2 = buffer[1];
                y2 = buffer[2];
                drawTriangle(buffer, false);
            }
        }
        // Calculate fog amount:
        if (z0 != lastVertices[1]) {
            fog = z0 > fogNear ? (z0 - fogNear << 8) / (fogEnd - fogNear) : 0;
        }

        if (polygon[9] != lastVertices[9] || fog != 0 || (polygon[10] & 8) != 0) {
            if ((polygon[10] & 8) != 0) {
                // darkened toward black
                if ((polygon[10] & 64) != 0) {
                    color = blend(polygon[9], 0x000000, colorBlend);
                }
                // lightened toward white
                else if ((polygon[10] & 32) != 0) {
                    color = blend(polygon[9], 0xffffff, lightColorA);
                } else if ((polygon[10] & 16) != 0) {
                    color = blend(polygon[9], 0x000000, darkColorB);
                }
            } else {
                color = polygon[9];
            }

            if (fog != 0) {
                if ((polygon[10] & 512) == 0 && (polygon[10] & 128) == 0) {
                    color = blend(shapeFogColor, color, fog);
                } else {
                    color = blend(roadFogColor, color, fog);
                }
            }

            graphics.setColor(color);
        }
        // Project to screen coordinates:
        if (x0 != lastVertices[0] || z0 != lastVertices[1]) {
            screenX0 = 120 + x0 * focalLength / z0;
        }
        if (y0 != lastVertices[2] || z0 != lastVertices[1]) {
            screenY0 = horizonY - y0 * focalLength / z0;
        }
        if (x1 != lastVertices[3] || z1 != lastVertices[4]) {
            screenX1 = 120 + x1 * focalLength / z1;
        }
        if (y1 != lastVertices[5] || z1 != lastVertices[4]) {
            screenY1 = horizonY - y1 * focalLength / z1;
        }
        // The third vertex is only needed when drawing a triangle rather than a line.
        if ((polygon[10] & 4) == 0) {
            if (x2 != lastVertices[6] || z2 != lastVertices[7]) {
                screenX2 = 120 + x2 * focalLength / z2;
            }
            if (y2 != lastVertices[8] || z2 != lastVertices[7]) {
                screenY2 = horizonY - y2 * focalLength / z2;
            }
        }

        // Traffic lights on a 10 s cycle: the green lamp is lit for its first 4 s,
        if ((polygon[10] & 0x1000) != 0) {
            if (frameClock % 10000L <= 4000L) {
                graphics.setColor(0x05FF26);
            } else {
                graphics.setColor(0x02540D);
            }
        }
        // the amber lamp from 4 to 5 s,
        else if ((polygon[10] & 0x2000) != 0) {
            if (frameClock % 10000L > 4000L && frameClock % 10000L <= 5000L) {
                graphics.setColor(0xFFE900);
            } else {
                graphics.setColor(0x5E5600);
            }
        } else if ((polygon[10] & 0x4000) != 0) {

            // and the red lamp for the last 5 s.
            if (frameClock % 10000L > 5000L) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0x5E0000);
            }

        }
        // Draw a line or triangle of the current color:
        if ((polygon[10] & 4) != 0) {
            graphics.drawLine(screenX0, screenY0, screenX1, screenY1);
        } else {
            graphics.fillTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
        }
        // Store the drawn vertices for the next call:
        copyInts(vertices, lastVertices, 0, 0, 10);
        if ((polygon[10] & 8) == 0) {
            return;
        }
        // Highlight color:
        color = blend(0xffffff, polygon[9], highlightShade);
        if (fog != 0) {
            color = blend(shapeFogColor, color, fog);
        }

        graphics.setColor(color);
        // Draw a highlight along a vertical edge:
        if (screenX0 == screenX1) {
            graphics.drawLine(screenX0, screenY0, screenX0, screenY1);
        } else if (screenX1 == screenX2) {
            graphics.drawLine(screenX1, screenY1, screenX1, screenY2);
        } else if (screenX0 == screenX2) {
            graphics.drawLine(screenX0, screenY0, screenX0, screenY2);
        }
    }

    private static void drawSpan(int bleedCol, boolean leftSide, boolean topBottom, boolean forceEightEven) {
        if (bleedCol < 0) {
            bleedCol = cameraPosition + segmentCounts[player.track] + bleedCol;
        }

        int col = bleedCol + (topBottom ? 0 : cameraPosition);
        int offsetLeft;

        if (leftSide) {
            offsetLeft = col << 1;
        } else {
            offsetLeft = (col << 1) + 1;
        }

        int left;
        int right;

        if (offsetLeft < 0 || offsetLeft >= ((cameraPosition << 1) + segmentCounts[player.track]) << 1) {
            return;
        }
        left = columnBuffer[offsetLeft];
        if (col == ((cameraPosition << 1) + segmentCounts[player.track] - 1) && !leftSide) {
            right = triangleRecordCount;
        } else {
            right = columnBuffer[offsetLeft + 1];
        }

        if (left == -1 || right == -1) {
            return;
        }

        // Swap the range if it's the wrong way.
        int track;
        if (right < left) {
            track = left;
            left = right;
            right = track;
        }

        for (track = left; track < right; track++) {
            copyInts(triangleRecords, polygon, track * 11 + 0, 0, 11);
            if ((polygon[10] & 1024) == 0 || !isTriBackFace(polygon)) {
                transformVertices();
            }
        }

        // Reset the vertex flags, since they may have changed:
        polygon[10] &= ~0x8000;
        polygon[10] &= ~0x10000;
        polygon[10] &= ~0x20000;

        track = bestScore2 >= 0 ? centerRow : 4;
        if (topBottom) {
            if (!forceEightEven && bleedCol == centerRow + segmentCounts[player.track] - (player.reversed ? 1 : 0)) {
                for (int f = segmentCounts[player.track] + centerRow - track; f < segmentCounts[player.track] + centerRow; f++) {
                    drawSpan(f, leftSide, false, true);
                }
                for (offsetLeft = segmentCounts[player.track] + centerRow + track - 1; offsetLeft >= segmentCounts[player.track] + centerRow; offsetLeft--) {
                    drawSpan(offsetLeft, leftSide, false, true);
                }
            }
        } else if (!forceEightEven && bleedCol == centerRow + segmentCounts[player.track] - (player.reversed ? 1 : 0)) {
            for (left = segmentCounts[player.track] + centerRow - track; left < segmentCounts[player.track] + centerRow; left++) {
                drawSpan(left, leftSide, true, true);
            }
            for (right = segmentCounts[player.track] + centerRow + track - 1; right >= segmentCounts[player.track] + centerRow; right--) {
                drawSpan(right, leftSide, true, true);
            }
        }
    }

    static void drawEffects()
    {
        for(int i = 0; i < 16; i++)
        {
            int row;
            int[] screen;
            if(effectLife[i] >= 0 && (row = effectSegment[i] - rowSegments[0]) < 9 && row >= 0 && effectTrack[i] == player.track
                    && project(screen = new int[4], row, effectLateral[i], effectProgress[i], effectHeight[i], true))
            {
                if(effectLoop[i])
                    drawAnimationFrame(effectSpriteSlot[i], screen[2] * effectScale[i], screen[0], screen[1], 0, effectAge[i], effectDuration[i]);
                else
                {
                    int frame = 0;
                    int size = screen[2] * effectScale[i];
                    if(effectSteps[i] > 0)
                    {
                        if((frame = effectAge[i] * effectSteps[i] / effectDuration[i]) >= effectSteps[i])
                            frame = effectSteps[i] - 1;
                        size += effectAge[i] * size * 2 / effectDuration[i];
                    }
                    drawScaledSlot(effectSpriteSlot[i], size, screen[0], screen[1], 0, frame);
                }
            }
        }
    }

    private static void advanceEffects(int step)
    {
        for(int effect = 0; effect < 16; effect++)
        {
            if(effectLife[effect] >= 0)
            {
                effectLateral[effect] += (effectLateralSpeed[effect] * step >> 12) / 40;
                effectProgress[effect] += (effectForwardSpeed[effect] * step >> 12) / 40;
                effectHeight[effect] += (effectRiseSpeed[effect] * step >> 12) / 40;

                if(effectHeight[effect] < 0)
                {
                    if(effectBounces[effect])
                    {
                        effectHeight[effect] = 0;
                        effectRiseSpeed[effect] = -(effectRiseSpeed[effect] * 2 / 3);
                    }
                    else
                        effectLife[effect] = 0;
                }
                else
                    effectRiseSpeed[effect] -= effectGravity[effect] * step >> 12;

                wrapEffectSegment(effect);
                effectLife[effect] -= step;

                if(effectSteps[effect] > 0 || effectLoop[effect])
                {
                    if(effectAge[effect] > effectDuration[effect])
                        effectAge[effect] -= effectDuration[effect];
                    effectAge[effect] += step;
                }
            }
        }
    }

    // Keeps the in-segment position within 0..1024, moving to the neighbouring segment on overflow.
    private static void wrapEffectSegment(int slot)
    {
        while(effectProgress[slot] > 1024)
        {
            effectProgress[slot] -= 1024;
            effectSegment[slot]++;
        }

        while(effectProgress[slot] < 0)
        {
            effectProgress[slot] += 1024;
            effectSegment[slot]--;
        }
    }

    static void addEffect(int track, int segment, int lateral, int progress, int height, int lateralSpeed, int forwardSpeed, int riseSpeed, int lifetime, int spriteSlot, int startAge, int duration, int gravity, int scale, boolean bounces)
    {
        addEffect(track, segment, lateral, progress, height, lateralSpeed, forwardSpeed, riseSpeed, lifetime, spriteSlot, startAge, duration, gravity, scale, bounces, true, 0);
    }

    static void addEffect(int track, int segment, int lateral, int progress, int height, int lateralSpeed, int forwardSpeed, int riseSpeed, int lifetime, int spriteSlot, int startAge, int duration, int gravity, int scale, boolean bounces, int steps)
    {
        addEffect(track, segment, lateral, progress, height, lateralSpeed, forwardSpeed, riseSpeed, lifetime, spriteSlot, startAge, duration, gravity, scale, bounces, false, steps);
    }

    // Effects live in a ring buffer of 16 slots.
    private static void addEffect(int track, int segment, int lateral, int progress, int height, int lateralSpeed, int forwardSpeed, int riseSpeed, int lifetime, int spriteSlot, int startAge, int duration, int gravity, int scale, boolean bounces, boolean loop, int steps)
    {
        effectIndex++;
        if(effectIndex >= 16)
            effectIndex = 0;

        effectTrack[effectIndex] = track;
        effectSegment[effectIndex] = segment;
        effectLateral[effectIndex] = lateral;
        effectProgress[effectIndex] = progress;
        effectHeight[effectIndex] = height;
        effectLateralSpeed[effectIndex] = lateralSpeed;
        effectForwardSpeed[effectIndex] = forwardSpeed;
        effectRiseSpeed[effectIndex] = riseSpeed;
        effectLife[effectIndex] = lifetime;
        effectSpriteSlot[effectIndex] = spriteSlot;
        effectAge[effectIndex] = startAge;
        effectDuration[effectIndex] = duration;
        effectStamp[effectIndex] = -123456;
        effectGravity[effectIndex] = gravity;
        effectScale[effectIndex] = scale;
        effectBounces[effectIndex] = bounces;
        effectSteps[effectIndex] = steps;
        effectLoop[effectIndex] = loop;

        wrapEffectSegment(effectIndex);
    }

    static final int currentQuadrant()
    {
        int q = -1;
        if(wrappedViewAngle > 256 && wrappedViewAngle <= 768)
            q = 0;
        else if(wrappedViewAngle > -256 && wrappedViewAngle <= 256)
            q = 1;
        else if(wrappedViewAngle > -768 && wrappedViewAngle <= -256)
            q = 2;
        else if((wrappedViewAngle > -1280 && wrappedViewAngle <= -768) || (wrappedViewAngle > 768 && wrappedViewAngle <= 1280))
            q = 3;
        return q;
    }

    private static void copyInts(int[] src, int[] dst, int srcPos, int dstPos, int length) {
        for (int k = 0; k < length; k++) {
            dst[dstPos + k] = src[srcPos + k];
        }
    }

    // true when the triangle's normal points away from the camera position
    private static boolean isBackFace(int x0, int y0, int z0, int x1,
            int y1, int z1, int x2,
            int y2, int z2) {
        crossBuf[0] = x2 - x0;
        crossBuf[1] = y2 - y0;
        crossBuf[2] = z2 - z0;
        crossBuf[3] = x2 - x1;
        crossBuf[4] = y2 - y1;
        crossBuf[5] = z2 - z1;
        crossBuf[6] = crossBuf[1] * crossBuf[5] - crossBuf[2] * crossBuf[4];
        crossBuf[7] = crossBuf[2] * crossBuf[3] - crossBuf[0] * crossBuf[5];
        long dx = -(x0 - orbitX);
        long dy = -(y0 - orbitY);
        if (crossBuf[6] * dx + crossBuf[7] * dy < 0L)
            return true;
        return false;
    }

    private static boolean isTriBackFace(int[] verts) {
        crossBuf[0] = verts[6] - verts[0];
        crossBuf[1] = verts[7] - verts[1];
        crossBuf[2] = verts[8] - verts[2];
        crossBuf[3] = verts[6] - verts[3];
        crossBuf[4] = verts[7] - verts[4];
        crossBuf[5] = verts[8] - verts[5];
        crossBuf[6] = crossBuf[1] * crossBuf[5] - crossBuf[2] * crossBuf[4];
        crossBuf[7] = crossBuf[2] * crossBuf[3] - crossBuf[0] * crossBuf[5];
        long dx = -(verts[0] - viewX);
        long dy = -(verts[1] - viewY);
        if (crossBuf[6] * dx + crossBuf[7] * dy < 0L)
            return true;
        return false;
    }

    private static void transformVertices() {
        triCount = (polygon[10] & 4) != 0 ? 6 : 9;
        for (int tri = 0; tri < triCount; tri += 3) {
            vertexXIndex = tri;
            vertexYIndex = tri + 1;
            vertexZIndex = tri + 2;
            boolean dirty = polygon[vertexXIndex] != prevWorldVertices[vertexXIndex];
            dirty |= polygon[vertexYIndex] != prevWorldVertices[vertexYIndex];
            dirty |= polygon[vertexZIndex] != prevWorldVertices[vertexZIndex];
            if (dirty) {
                if (bestScore2 >= 0 && fixedCamera) {
                    rotatedVertices[vertexXIndex] = (polygon[vertexYIndex] * MathUtil.sinTable[512 - cameraHeading & 2047]
                            + polygon[vertexXIndex] * MathUtil.sinTable[cameraHeading & 2047]) >> 12;
                    rotatedVertices[vertexYIndex] = (polygon[vertexYIndex] * MathUtil.sinTable[cameraHeading & 2047]
                            - polygon[vertexXIndex] * MathUtil.sinTable[512 - cameraHeading & 2047]) >> 12;
                } else if (bestScore2 < 0 && player.segment < segmentCounts[player.track]) {
                    if (cameraSide == 0) {
                        rotatedVertices[vertexXIndex] = -(polygon[vertexXIndex] * -sinHeading >> 12) + polygon[vertexYIndex];
                        rotatedVertices[vertexYIndex] = -polygon[vertexXIndex];
                    } else if (cameraSide == 1) {
                        rotatedVertices[vertexXIndex] = (polygon[vertexYIndex] * cosHeading >> 12) + polygon[vertexXIndex];
                        rotatedVertices[vertexYIndex] = polygon[vertexYIndex];
                    } else if (cameraSide == 2) {
                        rotatedVertices[vertexXIndex] = (polygon[vertexXIndex] * sinHeading >> 12) - polygon[vertexYIndex];
                        rotatedVertices[vertexYIndex] = polygon[vertexXIndex];
                    } else if (cameraSide == 3) {
                        rotatedVertices[vertexXIndex] = (-(polygon[vertexYIndex] * -cosHeading >> 12) - polygon[vertexXIndex]);
                        rotatedVertices[vertexYIndex] = -polygon[vertexYIndex];
                    }
                } else {
                    if (bestScore2 >= 0) {
                        rotatedVertices[vertexXIndex] = (polygon[vertexYIndex] * MathUtil.sinTable[512 - viewAngle & 2047]
                                + polygon[vertexXIndex] * MathUtil.sinTable[viewAngle & 2047]) >> 12;
                        rotatedVertices[vertexYIndex] = (polygon[vertexYIndex] * MathUtil.sinTable[viewAngle & 2047]
                                - polygon[vertexXIndex] * MathUtil.sinTable[512 - viewAngle & 2047]) >> 12;
                    } else {
                        rotatedVertices[vertexXIndex] = (polygon[vertexYIndex] * cosHeading + polygon[vertexXIndex] * sinHeading) >> 12;
                        rotatedVertices[vertexYIndex] = (polygon[vertexYIndex] * sinHeading - polygon[vertexXIndex] * cosHeading) >> 12;
                    }
                }
                viewVertices[vertexXIndex] = rotatedVertices[vertexXIndex] - projX;
                viewVertices[vertexYIndex] = rotatedVertices[vertexYIndex] - projY;
                viewVertices[vertexZIndex] = polygon[vertexZIndex] - projZ;
            }
        }

        copyInts(polygon, prevWorldVertices, 0, 0, 9);
        if (triCount == 6) {
            viewVertices[6] = viewVertices[3];
            viewVertices[7] = viewVertices[4];
            viewVertices[8] = viewVertices[5];
        }
        copyInts(viewVertices, drawVertices, 0, 0, 9);
        drawTriangle(drawVertices, true);
    }

    private static void setVertices(int x0, int y0, int z0, int x1,
            int y1, int z1, int x2,
            int y2, int z2, int triangleColor,
            int flags, boolean cull) {
        drawVertices[0] = x0;
        drawVertices[1] = y0;
        drawVertices[2] = z0;
        drawVertices[3] = x1;
        drawVertices[4] = y1;
        drawVertices[5] = z1;
        drawVertices[6] = x2;
        drawVertices[7] = y2;
        drawVertices[8] = z2;
        polygon[9] = triangleColor;
        polygon[10] = flags;
        drawTriangle(drawVertices, cull);
    }

    private static void setTarget(int kind, int x, int y, boolean hasTarget) {
        if (objectiveKind != 9 && objectiveKind != 10 && targetKind == 5) {
            cursorX = x;
            cursorY = y;
            player.hasTarget = hasTarget;
        }
    }

    private static void drawTarget() {
        if (targetKind != 7 && targetKind != 5 || objectiveKind == 9
                || objectiveKind == 10) {
            if (isAiming) {
                Actor.cursorSprite.draw(graphics, 7, cursorX, cursorY - 3, 0);
            } else {
                Actor.cursorSprite.draw(graphics, 4, cursorX, cursorY - 3, 0);
            }
        }
        if (lockBarTime <= 819) {
            Actor.drawAnimated(Actor.barSprite, 6, cursorX + 0, cursorY, lockBarTime, 819);
            lockBarTime += frameStep;
        }
    }

	private static void updateBanner(int elapsed) {
		if (GameCanvas.bannerTimer > 0) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 96, CANVAS_WIDTH, 22);
			switch (GameCanvas.bannerState) {
				case 0:
					if (GameCanvas.bannerStartTime - GameCanvas.bannerTimer > 200) {
						GameCanvas.bannerState = 1;
					}
					break;

				case 1:
					if (GameCanvas.bannerTimer < 200) {
						GameCanvas.bannerState = 2;
						break;
					}
					if (GameCanvas.bannerColor == 0xff9861) {
						fillGradient(graphics, 0, 97, CANVAS_WIDTH, 20, GameCanvas.bannerColor, 0xffef61, true);
					} else {
						graphics.setColor(GameCanvas.bannerColor);
						graphics.fillRect(0, 97, CANVAS_WIDTH, 20);
					}
					drawTextId(GameCanvas.bannerIcon, 0, 120, 105, 3);
					if (GameCanvas.bannerCallback != null) {
						GameCanvas.bannerCallback.draw(graphics, bannerIcon - 72, 16, 95, 0);
						GameCanvas.bannerCallback.draw(graphics, bannerIcon - 72, 223, 95, 0);
					}
					break;

				case 2:
					break;
			}
			GameCanvas.bannerTimer -= elapsed;
		} else {
			clearBanner();
		}
	}

	static void clearBanner() {
		GameCanvas.bannerTimer = 0;
		GameCanvas.bannerState = 0;
		GameCanvas.bannerPriority = 0x7fff;
		GameCanvas.bannerCallback = null;
	}

	private static boolean isFirstLevel() {
		return stage > 0 && (currentStage != 0 || currentLevel != 0) ? false : true;
	}

    private static void resetClip() {
        setClip(0, 32, CANVAS_WIDTH, 288);
    }

    static void updateBonus() {
        bonusTier = objectiveTimeLimits[objectiveIndex] > 0 && elapsedMillis >= 60000L ? 2
                : objectiveTimeLimits[objectiveIndex] > 0 && elapsedMillis >= 30000L ? 1 : -1;
    }

    // The rules of the objective (objectiveKind is its kind). The time limit running out or the car wrecked fails it.
    // Kinds 0 and 8 are won at the target (the marker at destinationTrack, destinationSegment); kind 5 at its last checkpoint (each
    // one adds its bonus seconds and shows the next); kind 6 at the target hit hard enough (the counter takes the
    // speed in km/h); kind 3 at the target ahead of the rival, and lost when the rival gets there first, or without
    // one by holding out objectiveCounterLimits seconds; kind 1 tails the rival: the counter follows the gap (16 segments: 0,
    // lost; level or ahead: the counter is full, seen) and the end of the rival's route wins it; kind 2 is won when
    // the rival is wrecked and lost when it gets away (its route ends); kind 4 when its counter is shot down in the
    // target street (chooseTarget, applyShot); kind 7 as many metres from the target as the counter; kinds 9 and
    // 10 when the targets are destroyed, 10 then at the target. The cheat station's skips win it (a skipped mission
    // at its last objective).
    private static void updateObjective(boolean timeOver) {
        int id = groupObjectives[currentStage][currentLevel];
        Actor rival = rivalCars[0];
        boolean rivalDone = objectiveRivalCounts[id] > 0 && rival.done;
        boolean atTarget = destinationTrack >= 0 && destinationTrack != 255 && reached(player, destinationTrack, destinationSegment);
        boolean won = false;
        boolean failed = timeOver || player.hp <= 0;
        switch (objectiveKind) {
            case 0:
            case 8:
                won = atTarget;
                break;
            case 1:
                // a crash into the rival (updateWorld) has emptied the counter
                failed |= objectiveCounters[id] <= 0;
                int gap = rival.distanceTo(player);
                objectiveCounters[id] = Math.max(0, Math.min(objectiveCounterLimits[id], objectiveCounterLimits[id] - objectiveCounterLimits[id] * gap / (16 << 10)));
                failed |= objectiveCounters[id] <= 0 || gap <= 0;
                won = rivalDone;
                break;
            case 2:
                won = rival.dead;
                failed |= rivalDone;
                break;
            case 3:
                if (objectiveRivalCounts[id] > 0) {
                    rival.done |= reached(rival, destinationTrack, destinationSegment);
                    won = atTarget && !rival.done;
                    failed |= rival.done;
                } else {
                    holdOutTime += frameStep;
                    won = holdOutTime >= objectiveCounterLimits[id] * 1000;
                }
                break;
            case 4:
                won = objectiveCounters[id] <= 0;
                break;
            case 5:
                if (atTarget) {
                    if (++player.checkpointsPassed >= checkpointTracks[id].length) {
                        won = true;
                    } else {
                        destinationTrack = checkpointTracks[id][player.checkpointsPassed];
                        destinationSegment = checkpointSegments[id][player.checkpointsPassed];
                        objectiveTargetTracks[id] = destinationTrack;
                        objectiveTargetSegments[id] = destinationSegment;
                        elapsedMillis += objectiveBonusSeconds[id] * 1000;
                        bonusX = player.screenX;
                        bonusY = player.screenY;
                        bonusRollTimer = 0;
                        bonusTime = 3000;
                        updatePathTarget();
                    }
                }
                break;
            case 6:
                if (atTarget) {
                    objectiveCounters[id] -= Math.abs(player.speed) * 36 / 10 >> 12;
                }
                won = objectiveCounters[id] <= 0;
                break;
            case 7:
                won = computeDistance(player) >= objectiveCounters[id];
                break;
            default:
                won = targetsLeft == 0 && (objectiveKind == 9 || atTarget);
                break;
        }
        if (skipObjective || skipMission) {
            if (skipMission) {
                currentLevel = groupObjectiveCounts[currentStage] - 1;
            }
            skipObjective = false;
            skipMission = false;
            won = true;
        }
        if (won || failed) {
            // the end: the keys stop driving the car; won, the objective's (the mission's) panel shows a while
            raceOver = true;
            goalReached = won && !failed;
            if (goalReached) {
                player.hitTimer = 3000;
            } else {
                clearBanner();
                queueMessage(93);
            }
        }
    }

    // Whether a car has just driven onto segment seg of track (counted in the track's own direction).
    private static boolean reached(Actor car, int track, int seg) {
        int at = car.reversed ? segmentCounts[track] - 1 - seg : seg;
        return car.track == track && car.lastSegment <= at && car.segment >= at && car.segment - car.lastSegment < 3;
    }

    private static void updateWorld(final int dt) throws Exception {
        worldTicks++;
        isAiming = false;
        player.updateControl(dt);
        player.move(dt);
        for (int n = 0; n < (screenMode == 85 ? 2 : 4); n++) {
            trafficCars[n].think(dt);
            if (trafficCars[n].segment >= 0 && trafficCars[n].segment <= segmentCounts[trafficCars[n].track] && trafficCars[n].track == player.track
                    && trafficCars[n].segment < player.segment + 6 && trafficCars[n].segment > player.segment - 6) {
                trafficCars[n].project();
            }
            trafficCars[n].move(dt);
            // pick a new route once the actor reaches the start of its segment
            if ((trafficCars[n].segment == 0 || bestScore2 == 3) && trafficCars[n].lanePending) {
                if (bestScore2 == 3) {
                    trafficCars[n].lateral = -trafficCars[n].lateral;
                }
                int range;
                int side;
                if (trafficCars[n].reversed != player.reversed) {
                    range = laneCount - activeLaneCount;
                    side = ~laneMask;
                } else {
                    range = activeLaneCount;
                    side = laneMask;
                }
                final int pick = MathUtil.randomRange(1, range + 1);
                trafficCars[n].laneOffset = trafficCars[n].chooseLane(side, pick, trafficCars[n].segment);
                trafficCars[n].lanePending = false;
            }
            else if (!trafficCars[n].lanePending && (trafficCars[n].segment == 1 || bestScore2 != 3)) {
                trafficCars[n].lanePending = true;
            }
        }
        if (objectiveKind == 4 && (rivalCars[0] == null || rivalCars[0].track != player.track) && player.segment == -7
                && trackStreetIds[player.track] == objectiveTargetStreets[objectiveIndex] && segmentCounts[player.track] > 7) {
            final int first = Math.abs(MathUtil.randomInt()) % (segmentCounts[player.track] - 7) + 7;
            int second = Math.abs(MathUtil.randomInt()) % (segmentCounts[player.track] - 7) + 7;
            if (second == first) {
                ++second;
            }
            clearTile(player.track, player.node, first);
            clearTile(player.track, player.node, second);
            final int fromLeft = (Math.abs(MathUtil.randomInt()) % 2 == 0) ? 1 : 0;
            targetGroupCounts[groupObjectives[currentStage][currentLevel]] = 1;
            targetGroupSizes[groupObjectives[currentStage][currentLevel]][0] = 1;
            targetGroupSegments[groupObjectives[currentStage][currentLevel]][0] = (byte)second;
            targetGroupTracks[groupObjectives[currentStage][currentLevel]][0] = (byte)player.track;
            targetsLeft += targetGroupSizes[groupObjectives[currentStage][currentLevel]][0];
            if (fromLeft != 0) {
                targetMemberLaterals[0][0] = -860;
            }
            else {
                targetMemberLaterals[0][0] = 860;
            }
            targetMemberDepths[0][0] = MathUtil.randomRange(0, 1024);
            targetMemberHealth[0][0] = 1;
            targetMemberPalettes[0][0] = (byte)MathUtil.randomRange(0, 3);
            targetMemberStates[0][0] = 2;
            targetGroupsActive = true;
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
            final Actor spawned = rivalCars[0];
            spawned.place(player.track, first, 1023, offset, direction);
            spawned.setDestination(player.track, first, offset, 1023, 0);
            spawned.setState(3);
            spawned.speed = 0;
            spawned.acceleration = 0;
            spawned.chasing = false;
            spawned.dodging = false;
            spawned.type = 3;
            spawned.checkpointsPassed = 0;
            spawned.behavior = 4;
        }
        if (objectiveKind == 4) {
            if (effectMirrorArmed && bestScore2 == 3) {
                effectMirrorArmed = false;
                targetMemberLaterals[0][0] = -targetMemberLaterals[0][0];
            } else if (!effectMirrorArmed && bestScore2 != 3) {
                effectMirrorArmed = true;
            }
        }
        for (int n = 0; n < objectiveRivalCounts[groupObjectives[currentStage][currentLevel]]; n++) {
            if (rivalCars[n] != null) {
                if (objectiveKind == 4) {
                    if (rivalCars[n].mirrorArmed && bestScore2 == 3) {
                        rivalCars[n].mirrorArmed = false;
                        rivalCars[n].lateral = -rivalCars[n].lateral;
                    }
                    else if (!rivalCars[n].mirrorArmed && bestScore2 != 3) {
                        rivalCars[n].mirrorArmed = true;
                    }
                }
                rivalCars[n].move(dt);
                rivalCars[n].animate(dt);
                if (rivalCars[n].segment >= 0 && rivalCars[n].segment <= segmentCounts[rivalCars[n].track] && rivalCars[n].track == player.track
                        && rivalCars[n].segment < player.segment + 6 && rivalCars[n].segment > player.segment - 6) {
                    rivalCars[n].project();
                }
                if ((rivalCars[n].segment == 0 || bestScore2 == 3) && rivalCars[n].lanePending) {
                    int range;
                    int side;
                    if (rivalCars[n].reversed != player.reversed) {
                        range = laneCount - activeLaneCount;
                        side = ~laneMask;
                    }
                    else {
                        range = activeLaneCount;
                        side = laneMask;
                    }
                    final int pick = MathUtil.randomRange(1, range + 1);
                    rivalCars[n].laneOffset = rivalCars[n].chooseLane(side, pick, rivalCars[n].segment);
                    rivalCars[n].lanePending = false;
                }
                else if (!rivalCars[n].lanePending && (rivalCars[n].segment == 1 || bestScore2 != 3)) {
                    rivalCars[n].lanePending = true;
                }
            }
        }
        if (objectiveKind == 5) {
            // the player's place in a checkpoint race: first, and one more for each rival ahead
            rank = 1;
            for (int n = 0; n < objectiveRivalCounts[groupObjectives[currentStage][currentLevel]]; n++) {
                if (rivalCars[n] != null) {
                    rivalCars[n].countIfAhead();
                }
            }
        }
        if (objectiveKind == 4 && targetGroupsActive && player.segment > segmentCounts[player.track]) {
            targetsLeft = 0;
            targetGroupCounts[groupObjectives[currentStage][currentLevel]] = 0;
            targetGroupsActive = false;
        }
        if (policeCar.active) {
            policeCar.move(dt);
        }
        policeCar.advance(dt);
        if (policeCar.reversed != player.reversed || (policeCar.track == player.track && policeCar.segment >= player.segment)) {
            policeCar.project();
        }
        eventFlags = 0;
        if ((policeCar.segment == 0 || bestScore2 == 3) && policeCar.lanePending) {
            int range;
            int side;
            if (policeCar.reversed != player.reversed) {
                range = laneCount - activeLaneCount;
                side = ~laneMask;
            }
            else {
                range = activeLaneCount;
                side = laneMask;
            }
            final int pick = MathUtil.randomRange(1, range + 1);
            policeCar.laneOffset = policeCar.chooseLane(side, pick, policeCar.segment);
            policeCar.lanePending = false;
        }
        else if (!policeCar.lanePending && (policeCar.segment == 1 || bestScore2 != 3)) {
            policeCar.lanePending = true;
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
        if (checkObjectHits(player.lastSegment, player.lastLateral, player.height + lift, player.segment, player.lateral, player.height + lift)) {
            eventFlags |= 0x8;
            startShake(200, 2, 2, 1);
        }
        if (screenMode != 76 && screenMode != 77) {
            player.project();
            if (objectiveKind == 4 && targetGroupsActive && targetGroupTracks != null && targetGroupTracks[groupObjectives[currentStage][currentLevel]][0] == player.track
                    && targetGroupSegments[groupObjectives[currentStage][currentLevel]][0] == player.segment && targetMemberHealth[0][0] > 0
                    && ((targetMemberLaterals[0][0] < 0 && player.lateral < 900) || (targetMemberLaterals[0][0] > 0 && player.lateral > 820))) {
                objectiveCounters[groupObjectives[currentStage][currentLevel]] -= 3;
                targetMemberHealth[0][0] = 0;
                if (player.hurtTimer == 0) {
                    player.hurtTimer = 30;
                    player.knockback = 409600;
                    startShake(600, 2, 2, 3);
                }
            }
        }
        for (int n = 0; n < 2; n++) {
            backupPoliceCars[n].update();
        }
        if (!player.invulnerable && policeCar.active) {
            policeCar.project();
            policeCar.collide(player, false);
        }
        if (!player.invulnerable && screenMode != 76 && screenMode != 77) {
            for (int n = 0; n < objectiveRivalCounts[groupObjectives[currentStage][currentLevel]]; n++) {
                if (rivalCars[n] != null && rivalCars[n].active && rivalCars[n].collide(player, false) && objectiveKind == 1) {
                    objectiveCounters[objectiveIndex] = 0;
                }
            }
            for (int n = 0; n < (screenMode == 85 ? 2 : 4); n++) {
                if (trafficCars[n] != null && trafficCars[n].active && screenMode != 76 && screenMode != 77 && screenMode != 74 && trafficCars[n].collide(player, false)) {
                    eventFlags |= 0x2;
                }
            }
            // a crash into the traffic is an offence
            if ((eventFlags & 0x2) != 0 && player.hurtTimer == 30) {
                addFelony(10);
            }
        }
        horizonY = 219 + (nearLinePos >> 1) - (bannerHeight + 1);
        cameraSegment = player.segment;
        cameraSegmentOffset = player.progress - (720 + cameraDistance);
        int tilt;
        if (cameraSegment >= 0 && cameraSegment < segmentCounts[player.track]) {
            int base;
            int angle;
            if (cameraSegmentOffset < 0) {
                // the view point lies in the previous segment
                cameraSegmentOffset += 1024;
                cameraSegment--;
                if (bestScore2 < 0) {
                    cameraRoll = (-rowCurves[segmentOffsets[player.track] + player.segment] >> 10) - cameraHeading;
                    cameraLateral = player.lateral;
                    cameraLateral -= MathUtil.sinTable[512 - cameraRoll & 0x7ff] << 10 >> 12;
                    base = cameraLateral;
                    angle = cameraRoll + rowCurves[segmentOffsets[player.track] + player.segment];
                } else {
                    cameraRoll = 0 - cameraHeading;
                    cameraLateral = player.lateral;
                    cameraLateral -= MathUtil.sinTable[512 - cameraRoll & 0x7ff] << 10 >> 12;
                    base = cameraLateral;
                    angle = cameraRoll;
                }
            } else {
                cameraRoll = (bestScore2 < 0 ? rowCurves[segmentOffsets[player.track] + player.segment] * 1024 >> 10 : 0) - cameraHeading;
                base = player.lateral;
                angle = cameraRoll;
            }
            cameraLateral = base - (MathUtil.sinTable[512 - angle & 0x7ff] * player.progress >> 12);
            cameraLateral += lateralShift;
            final int scroll = cameraAngle + baseOffset;
            skyScroll = (skyBaseX + (240 * ((scroll << 7) / panelWidth & 0x7ff) >> 11)) % 240;
            sceneryScroll = (sceneryRestScroll + (240 * ((scroll << 7) / panelHeight & 0x7ff) >> 11)) % 240;
            tilt = baseY + (heightData[segmentOffsets[player.track] + player.segment] * player.progress >> 10);
        }
        else {
            int base;
            int angle;
            if (cameraSegmentOffset < 0) {
                cameraSegmentOffset += 1024;
                cameraSegment--;
                cameraRoll = 0 - cameraHeading;
                cameraLateral = player.lateral;
                cameraLateral -= MathUtil.sinTable[512 - cameraRoll & 0x7ff] << 10 >> 12;
                base = cameraLateral;
                angle = cameraRoll;
            } else {
                cameraRoll = 0 - cameraHeading;
                base = player.lateral;
                angle = cameraRoll;
            }
            cameraLateral = base - (MathUtil.sinTable[512 - angle & 0x7ff] * player.progress >> 12);
            final int scroll = viewAngle;
            skyScroll = (skyBaseX + (240 * ((scroll << 7) / panelWidth & 0x7ff) >> 11)) % 240;
            sceneryScroll = (sceneryRestScroll + (240 * ((scroll << 7) / panelHeight & 0x7ff) >> 11)) % 240;
            tilt = baseY;
        }
        heightOffset = MathUtil.sinTable[512 - tilt & 0x7ff] << 10 >> 12;
        skyTop = skyBaseY * 320 / 220 - bannerHeight;
        sceneryTop = sceneryBaseY * 320 / 220 - bannerHeight;
        updateShake(dt);
        advanceEffects(dt);
        if (!Actor.targetLocked && (!Actor.targeting || felonyLevel == 0)) {
            chooseTarget();
        }
        if (damageBlinkTimer > 0) {
            damageBlinkTimer -= dt;
        }
    }

    private static void chooseTarget() {
        if (!hasWeapon || weaponAmmo <= 0) {
            targetKind = 7;
            return;
        } else if (player.fireTimer > 0 && isAiming) {
            applyShot(targetKind);
            if (objectiveKind == 4 && trackStreetIds[player.track] == objectiveTargetStreets[objectiveIndex]) {
                objectiveCounters[groupObjectives[currentStage][currentLevel]]--;
            }
            return;
        }
        int found = 0;
        Actor target = null;
        int orderIndex = 0, pos;
        int weaponRange = levelStats[player.weapon][3];
        while (found == 0 && orderIndex < TARGET_SEARCH_ORDER.length) {
            switch (TARGET_SEARCH_ORDER[orderIndex++]) {
                case 0:
                    target = player.findNearest(rivalCars, 3, 0, (weaponRange * 1024));
                    if (target != null) {
                        found = 1;
                    }
                    break;

                case 1:
                    if (objectiveKind == 4 && targetGroupsActive
                            && targetGroupTracks[(groupObjectives[currentStage][currentLevel])][0] == player.track && targetMemberHealth[0][0] > 0 && (((targetGroupSegments[(groupObjectives[currentStage][currentLevel])][0] - player.segment) * 1024) + 0 - player.lateral) < (weaponRange * 1024) + 1) {
                        if (lockedTargetGroup != 0) {
                            lockBarTime = 0;
                        }
                        found = 1;
                        lockedTargetGroup = 0;
                        lockedTargetMember = 0;
                    }
                    // kinds 9 and 10: a live target ahead on the player's street, within the weapon's range
                    for (int group = 0; (objectiveKind == 9 || objectiveKind == 10) && targetGroupsActive && found == 0 && group < targetGroupCounts[objectiveIndex]; group++) {
                        int row = player.reversed ? segmentCounts[player.track] - 1 - targetGroupSegments[objectiveIndex][group] : targetGroupSegments[objectiveIndex][group];
                        if (targetGroupTracks[objectiveIndex][group] != player.track || row < player.segment || row - player.segment > weaponRange) {
                            continue;
                        }
                        for (int member = 0; member < targetGroupSizes[objectiveIndex][group] && found == 0; member++) {
                            if (targetMemberStates[group][member] > 1 && targetMemberHealth[group][member] > 0) {
                                if (group != lockedTargetGroup || member != lockedTargetMember) {
                                    lockBarTime = 0;
                                }
                                found = 1;
                                lockedTargetGroup = group;
                                lockedTargetMember = member;
                            }
                        }
                    }
                    break;

                case 2:
                    target = player.findNearest(trafficCars, (screenMode == 85 ? 2 : 4), 0, (weaponRange * 1024));
                    if (target != null && target.hp <= 0) {
                        target = null;
                    }
                    if (target == null) {
                        break;
                    }
                    found = 1;
                    break;

                case 3:
                    pos = player.segment;
                    while (pos != player.segment + weaponRange) {
                        pos += 1;
                        int tile;
                        if (((tile = getTile(player.track, player.node, pos))
                                & 0xF000) == 4096) {
                            int slot = roadsideObjectTypes[tile & 2047] & 255;
                            int kind = sceneryTypes[slot];
                            if (actorSprites[slot] != null && kind == 0) {
                                found = 1;
                                hitIndex = pos;
                                Actor.lastTargetSprite = actorSprites[slot][0];
                                Actor.lastTargetFrame = actorSprites[slot][1];
                                break;
                            }
                        }
                    }
                    break;

                case 4:
                    int bestObj = -1;
                    int minDist = (weaponRange * 1024) + 1;
                    for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                        int dist = (((objectSegments[objIndex] - player.segment) * 1024) + objectOffsets[objIndex]
                                - player.lateral);
                        if (dist < minDist) {
                            minDist = dist;
                            bestObj = objIndex;
                        }
                    }
                    if (bestObj > -1) {
                        found = 1;
                        break;
                    }
                    break;

                case 100:
                    int dist;
                    if (policeCar != null && policeCar.targetable && (dist = policeCar.distanceTo(player)) >= 0 && dist < (weaponRange * 1024) && dist < Integer.MAX_VALUE) {
                        found = 1;
                        target = policeCar;
                    }
                    break;
            }
        }
        if (found == 0) {
            targetKind = 7;
            return;
        }
        // the mode is the index of the matching entry in the phase order
        targetKind = orderIndex - 1;
        if (objectiveKind == 9 || objectiveKind == 10) {
            return;
        }
        if (target != null || targetKind == 1) {
            if (targetKind == 1) {
                cursorX = targetMemberScreenX[0][0];
                cursorY = targetMemberScreenY[0][0];
            } else {
                cursorX = target.screenX;
                cursorY = target.screenY;
            }
            if (targetKind != 1) {
                if (target != lockedTarget) {
                    lockBarTime = 0;
                }
                lockedTarget = target;
            }
        }
    }

    static void checkThreat() {
        if (stage > 0) {
            eventFlags |= 4;
            earnedShotBonus += 20;
            if (!(stage != 1 || currentStage <= 1 && !(currentStage == 1 && currentLevel >= 1)) || stage > 1) {
                if (!quickPlay) {
                    if (popupCash != 0) {
                        cashBalance += popupCash;
                    }
                    popupCash = 50;
                    bonusStep = 0;
                    cashTextX = cursorX;
                    cashTextY = cursorY;
                    dqValue = 0;
                    cooldown = 3;
                }
            }
            return;
        }
    }

    // positions outside the segment are read from the edge buffer, adjusted for mirroring and camera angle
    static int getTile(int segment, int lane, int pos) {
        int tile = 0;
        if (pos < segmentCounts[segment] && pos >= 0)
            return curveData[segment][pos];
        if (pos >= segmentCounts[segment])
            pos -= segmentCounts[segment];
        else if (pos < 0)
            pos += cameraPosition;
        if (player.reversed)
            pos = cameraPosition - pos - 1;
        if (wrappedViewAngle <= -256 || wrappedViewAngle > 256) {
            if (wrappedViewAngle <= -1280 || wrappedViewAngle > -768) {
                if (wrappedViewAngle <= 768 || wrappedViewAngle > 1280)
                    pos += cameraPosition;
            }
        }
        tile = edgeBuffer[lane][pos];
        if (!(wrappedViewAngle <= 256 || wrappedViewAngle >= 1280) || !(wrappedViewAngle >= -768 || wrappedViewAngle <= -1792))
            tile ^= 2048;
        return tile;
    }

    static void clearTile(int segment, int lane, int pos) {
        if (pos < segmentCounts[segment] && pos >= 0)
            curveData[segment][pos] = 0;
        else {
            if (pos >= segmentCounts[segment])
                pos -= segmentCounts[segment];
            else if (pos < 0)
                pos += cameraPosition;
            if (player.reversed)
                pos = cameraPosition - pos - 1;
            if (wrappedViewAngle <= -256 || wrappedViewAngle > 256) {
                if (wrappedViewAngle <= -1280 || wrappedViewAngle > -768) {
                    if (wrappedViewAngle <= 768 || wrappedViewAngle > 1280)
                        pos += cameraPosition;
                }
            }
            edgeBuffer[lane][pos] = 0;
        }
    }

    static void storeTile(int row, int column, short label, byte data) {
        int slot = freeSlot;
        roadsideObjectTypes[slot] = data;
        roadsideObjectOffsets[slot] = label;
        curveData[row][column] = (short) (0x1000 | slot & 0xff);
    }

	private static void applyShot(final int n) {
		switch (n) {
			case 0: {
				if (lockedTarget != null) {
					if (objectiveKind == 1) {
						objectiveCounters[objectiveIndex] -= 100;
					}
					else {
						lockedTarget.damage(levelStats[player.weapon][2]);
					}
					eventFlags |= 64;
				}
				return;
			}
			case 1: {
				objectiveCounters[groupObjectives[currentStage][currentLevel]] -= 3;
				targetMemberHealth[lockedTargetGroup][lockedTargetMember] -= levelStats[player.weapon][2];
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
		if (!targetGroupsActive) {
			return;
		}
		for (int slot = 0; slot < targetGroupCounts[groupObjectives[currentStage][currentLevel]]; slot++) {
			for (int hit = 0; hit < targetGroupSizes[groupObjectives[currentStage][currentLevel]][slot]; hit++) {
				if (player.track == targetGroupTracks[groupObjectives[currentStage][currentLevel]][slot]) {
					if (targetMemberStates[slot][hit] == 0 && targetGroupSpawnTimers[slot] == 0) { // spawn this projectile
						targetMemberLaterals[slot][hit] = targetGroupLaterals[groupObjectives[currentStage][currentLevel]][slot];
						targetMemberDepths[slot][hit] = MathUtil.randomRange(0, 1024);
						targetMemberHealth[slot][hit] = targetGroupHealth[groupObjectives[currentStage][currentLevel]][slot];
						if (stage > 0) {
							targetMemberPalettes[slot][hit] = (byte)MathUtil.randomRange(0, 3);
						} else {
							targetMemberPalettes[slot][hit] = 0;
						}
						targetMemberStates[slot][hit] = targetGroupStates[groupObjectives[currentStage][currentLevel]][slot];
						targetMemberTimers[slot][hit] = targetGroupTimers[groupObjectives[currentStage][currentLevel]][slot];
						targetGroupSpawnTimers[slot] = targetGroupCooldowns[groupObjectives[currentStage][currentLevel]][slot];
						// reorder the projectiles of this slot by their Y position
						for (int i = 0; i < targetGroupSizes[groupObjectives[currentStage][currentLevel]][slot]; ++i) {
							for (int j = 0; j < targetGroupSizes[groupObjectives[currentStage][currentLevel]][slot]; ++j) {
								if (i != j && targetMemberDepths[slot][i] > targetMemberDepths[slot][j]) {
									int swapLateral = targetMemberLaterals[slot][i];
									targetMemberLaterals[slot][i] = targetMemberLaterals[slot][j];
									targetMemberLaterals[slot][j] = swapLateral;
									int swapDepth = targetMemberDepths[slot][i];
									targetMemberDepths[slot][i] = targetMemberDepths[slot][j];
									targetMemberDepths[slot][j] = swapDepth;
									byte swapState = targetMemberStates[slot][i];
									targetMemberStates[slot][i] = targetMemberStates[slot][j];
									targetMemberStates[slot][j] = swapState;
									byte swapHealth = targetMemberHealth[slot][i];
									targetMemberHealth[slot][i] = targetMemberHealth[slot][j];
									targetMemberHealth[slot][j] = swapHealth;
									int swapTimer = targetMemberTimers[slot][i];
									targetMemberTimers[slot][i] = targetMemberTimers[slot][j];
									targetMemberTimers[slot][j] = swapTimer;
									byte swapPalette = targetMemberPalettes[slot][i];
									targetMemberPalettes[slot][i] = targetMemberPalettes[slot][j];
									targetMemberPalettes[slot][j] = swapPalette;
									int swapScreenX = targetMemberScreenX[slot][i];
									targetMemberScreenX[slot][i] = targetMemberScreenX[slot][j];
									targetMemberScreenX[slot][j] = swapScreenX;
									int swapScreenY = targetMemberScreenY[slot][i];
									targetMemberScreenY[slot][i] = targetMemberScreenY[slot][j];
									targetMemberScreenY[slot][j] = swapScreenY;
									int swapScale = targetMemberScales[slot][i];
									targetMemberScales[slot][i] = targetMemberScales[slot][j];
									targetMemberScales[slot][j] = swapScale;
								}
							}
						}
					}
					if (targetMemberStates[slot][hit] != 1) { // 1 - expired
						if (targetMemberStates[slot][hit] == 5) { // 5 - moving left
							targetMemberLaterals[slot][hit] -= 30 * fixedStep >> 12;
							if (targetMemberLaterals[slot][hit] < -halfRoadWidth) {
								targetMemberStates[slot][hit] = 6;
							}
						} else if (targetMemberStates[slot][hit] == 6) { // 6 - moving right
							targetMemberLaterals[slot][hit] += 30 * fixedStep >> 12;
							if (targetMemberLaterals[slot][hit] > halfRoadWidth) {
								targetMemberStates[slot][hit] = 5;
							}
						} else if (targetMemberStates[slot][hit] == 2) { // 2 - standing still
							
						} else if (targetMemberStates[slot][hit] == 4 && stage > 0 && Actor.hitDelay == 0) { // 4 - hitting
							int column;
							if (player.reversed) { // mirrored track
								column = segmentCounts[player.track] - 1 - targetGroupSegments[groupObjectives[currentStage][currentLevel]][slot];
							}
							else {
								column = targetGroupSegments[groupObjectives[currentStage][currentLevel]][slot];
							}
							if (column - player.segment <= levelStats[2][3] && column >= player.segment) {
								Actor.hitDelay = 6;
								if (0 > Actor.compareDepth(column, targetMemberDepths[slot][hit], player.segment, player.progress)) {
									player.damage(levelStats[2][2] * 7);
								}
								else if (!player.hasShield) {
									player.damage(levelStats[2][2]);
									targetMemberTimers[slot][hit] = 5;
								}
							}
						}
						int column;
						if (player.reversed) {
							column = segmentCounts[player.track] - 1 - targetGroupSegments[groupObjectives[currentStage][currentLevel]][slot];
						}
						else {
							column = targetGroupSegments[groupObjectives[currentStage][currentLevel]][slot];
						}
						
						if (0 > Actor.compareDepth(column, targetMemberDepths[slot][hit], player.segment, player.progress)) {
							targetMemberStates[slot][hit] = 4;
						}
						else if (targetMemberTimers[slot][hit] == 0) { // randomize the next state and its duration
							targetMemberTimers[slot][hit] = MathUtil.randomRange(10, 21);
							if (stage > 0) {
								if (targetGroupMoves[groupObjectives[currentStage][currentLevel]][slot]) {
									targetMemberStates[slot][hit] = (byte)MathUtil.randomRange(2, 7);
								}
								else {
									targetMemberStates[slot][hit] = (byte)MathUtil.randomRange(2, 5);
								}
							}
							else if (MathUtil.randomRange(0, 4) == 0) {
								targetMemberStates[slot][hit] = 2;
							}
							else {
								targetMemberStates[slot][hit] = (byte)MathUtil.randomRange(5, 7);
							}
						}
						if (targetMemberTimers[slot][hit] > 0) {
							--targetMemberTimers[slot][hit];
						}
						if (targetMemberHealth[slot][hit] <= 0) {
							targetMemberStates[slot][hit] = 1;
							--targetsLeft;
						}
					}
				}
			}
			if (targetGroupSpawnTimers[slot] > 0) {
				--targetGroupSpawnTimers[slot];
			}
		}
	}

    private static void unloadStage() throws Exception {
        tempBuffer = null;
        SoundManager.stopAll();
        MathUtil.freeSound(currentTrack);
        MathUtil.freeSound(12);
        routeStart = null;
        routeTable = null;
        routeEnd = null;
        routeLength = null;
        routeFlags = null;
        routeCost = null;
        routeTime = null;
        routeBonus = null;
        routePenalty = null;
        checkpointX = null;
        checkpointY = null;
        checkpointType = null;
        checkpointState = null;
        groupObjectives = null;
        layoutFlags = null;
        enemyPaths = null;
        enemyTypes = null;
        enemyRoutes = null;
        enemySpeeds = null;
        enemyDelays = null;
        enemyStarts = null;
        enemyEnds = null;
        enemyStates = null;
        itemPositions = null;
        itemTypes = null;
        itemValues = null;
        itemStates = null;
        itemTimers = null;
        goalSegments = null;
        goalTimes = null;
        objectiveTargetStreets = null;
        goalTypes = null;
        bonusTypes = null;
        bonusValues = null;
        bonusTimes = null;
        bonusStates = null;
        trapTypes = null;
        trapSegments = null;
        trapTimes = null;
        objectiveRivalCounts = null;
        trapPositions = null;
        switchTypes = null;
        switchTargets = null;
        switchLinks = null;
        gateTypes = null;
        gateSegments = null;
        gateStates = null;
        gateTimers = null;
        doorTypes = null;
        doorSegments = null;
        doorStates = null;
        doorKeys = null;
        platformTimers = null;
        platformSegments = null;
        platformSpeeds = null;
        platformStates = null;
        platformActive = null;
        doorTimers = null;
        platformTypes = null;
        hazardTypes = null;
        hazardSegments = null;
        hazardStates = null;
        hazardTimers = null;
        scoreTable = null;
        actorTypeIds = null;
        objectiveHealth = null;
        actorRanges = null;
        actorDelays = null;
        actorPowers = null;
        actorHealth = null;
        actorScores = null;
        actorSizes = null;
        actorColors = null;
        objectiveNitro = null;
        actorSounds = null;
        waveSizes = null;
        reserveSizes = null;
        if (waves != null) {
            for (int i = 0; i < waves.length; i++) {
                waves[i] = null;
            }
            waves = null;
        }
        if (reserves != null) {
            for (int i = 0; i < reserves.length; i++) {
                reserves[i] = null;
            }
            reserves = null;
        }
        spawnSegments = null;
        spawnOffsets = null;
        spawnTimes = null;
        backgroundImage = null;
        overlayImage = null;
        segmentStarts = null;
        segmentEnds = null;
        segmentTypes = null;
        spawnTypes = null;
        markerX = null;
        markerY = null;
        pathCosts = null;
        pathParents = null;
        pathData = null;
        if (nodePathsX != null) {
            for (int i = 0; i < nodePathsX.length; i++) {
                nodePathsX[i] = null;
            }
            nodePathsX = null;
        }
        if (nodePathsY != null) {
            for (int i = 0; i < nodePathsY.length; i++) {
                nodePathsY[i] = null;
            }
            nodePathsY = null;
        }
        pathNodes = null;
        pathFlags = null;
        pathIndices = null;
        pathTable = null;
        pathMasks = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    for (int j = 0; j < tileImages[i].length; j++) {
                        tileImages[i][j] = null;
                    }
                }
                tileImages[i] = null;
            }
            tileImages = null;
        }
        nodeFlags = null;
        nodeLinkSegments = null;
        neighbourTable = null;
        Actor.hudSprite = null;
        Actor.markerSprite = null;
        Actor.effectImage = null;
        Actor.itemSprite = null;
        Actor.arrowSprite = null;
        Actor.cursorSprite = null;
        Actor.iconSheet = null;
        mainSprite = null;
        uiSprite = null;
        fontSprite = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (backupPoliceCars != null) {
            for (int i = 0; i < 2; i++) {
                if (backupPoliceCars[i] != null) {
                    backupPoliceCars[i].release();
                    backupPoliceCars[i] = null;
                }
            }
        }
        backupPoliceCars = null;
        if (policeCar != null) {
            policeCar.release();
            policeCar = null;
        }
        if (trafficCars != null) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i] != null) {
                    trafficCars[i].release();
                    trafficCars[i] = null;
                }
            }
            trafficCars = null;
        }
        if (rivalCars != null) {
            for (int i = 0; i < 3; i++) {
                if (rivalCars[i] != null) {
                    rivalCars[i].release();
                    rivalCars[i] = null;
                }
            }
            rivalCars = null;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].release();
                    effects[i] = null;
                }
            }
            effects = null;
        }
        if (Actor.sharedTables != null) {
            for (int i = 0; i < Actor.sharedTables.length; i++) {
                Actor.sharedTables[i] = null;
            }
            Actor.sharedTables = null;
        }
        if (layerData != null) {
            for (int i = 0; i < layerData.length; i++) {
                layerData[i] = null;
            }
            layerData = null;
        }
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i++) {
                layerImages[i] = null;
            }
            layerImages = null;
        }
        if (layerOffsets != null) {
            for (int i = 0; i < layerOffsets.length; i++) {
                layerOffsets[i] = null;
            }
            layerOffsets = null;
        }
        if (collisionMaps != null) {
            for (int i = 0; i < collisionMaps.length; i++) {
                collisionMaps[i] = null;
            }
            collisionMaps = null;
        }
        if (objectPositions != null) {
            for (int i = 0; i < objectPositions.length; i++) {
                objectPositions[i] = null;
            }
            objectPositions = null;
        }
        if (objectMaps != null) {
            for (int i = 0; i < objectMaps.length; i++) {
                objectMaps[i] = null;
            }
            objectMaps = null;
        }
        if (heightMaps != null) {
            for (int i = 0; i < heightMaps.length; i++) {
                heightMaps[i] = null;
            }
            heightMaps = null;
        }
        MathUtil.releaseAll();
        // every image slot except 48 is released
        for (int i = 0; i < 51; i++) {
            if (i != 48) {
                unloadSprite(i);
            }
        }
        cellX = null;
        cellY = null;
        cellLinks = null;
        cellCosts = null;
        cellParents = null;
        cellDistances = null;
        Actor.shapeData = null;
        recordTimes = null;
        recordScores = null;
        recordNames = null;
        rankTimes = null;
        rankScores = null;
        rankLevels = null;
        rankNames = null;
        recordsLoaded = false;
        cityMapImage = null;
        targetImage = null;
        Actor.sharedImage = null;
        clearCaches();
        System.gc();
    }

    private static void initWeaponStats() {
        levelStats = new int[3][7];
        levelStats[0][0] = 0;
        levelStats[0][1] = 0;
        levelStats[0][2] = 2;
        levelStats[0][3] = 4;
        levelStats[0][4] = 20;
        levelStats[0][5] = 99;
        levelStats[0][6] = 59;
        levelStats[2][0] = 0;
        levelStats[2][1] = 0;
        levelStats[2][2] = 8;
        levelStats[2][3] = 3;
        levelStats[2][4] = 0;
        levelStats[2][5] = 0;
        levelStats[2][6] = 0;
    }

    private static void restartMusic() {
        if (!soundEnabled) {
            return;
        }
        try {
            if (screenMode == 85) {
                SoundManager.playSound(currentTrack, 0);
                return;
            }
            SoundManager.playSound(currentTrack, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // a running shake is only replaced by one at least as strong
    static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
        if (vibrationEnabled && (shakeRemaining <= 0 || shakeStrength <= strength)) {
            shakeDuration = duration;
            shakeX = amplitudeX;
            shakeY = amplitudeY;
            shakeStrength = strength;
            shakeSign = 1;
            shakeRemaining = duration;
            vibrate(duration);
        }
    }

    private static void stopShake() {
        shakeRemaining = 0;
        setTranslation(0, 0);
    }

    private static void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x - offsetX, y - offsetY, width, height);
    }

    private static void updateShake(int elapsed) throws Exception {
        if (frozen) {
            return;
        }
        if (shakeRemaining > 0) {
            int scale = (shakeRemaining * shakeStrength << 12) / shakeDuration;
            setTranslation((shakeX * scale >> 12) * shakeSign, (shakeY * scale >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeRemaining -= elapsed;
            if (shakeRemaining <= 0) {
                setTranslation(0, 0);
                return;
            }
        }
    }

    private static void setTranslation(int x, int y) {
        graphics.translate(x - offsetX, y - offsetY);
        offsetX = x;
        offsetY = y;
    }

    /* Draws the remaining time as m:ss in the top right box. */
    private static void drawElapsedTimer() {
        /* Below 30 s the clock blinks once a second, below 10 s twice a second. */
        if (timerVisible && (elapsedMillis < 30000L && lastTickMillis - elapsedMillis >= 1000L
                || elapsedMillis < 10000L && lastTickMillis - elapsedMillis >= 500L)) {
            lastTickMillis = elapsedMillis;
            setClip(176, 32, 64, 18);
            Actor.hudSprite.draw(graphics, 27, 118, 0, 0);
            timerVisible = false;
        } else {
            if (!timerVisible)
                timerVisible = true;
            if (!dirtyFlag) {
                pausedAtMillis = elapsedMillis;
            }
            setClip(176, 32, 64, 18);
            drawStatusBar();
            if (elapsedMillis != 65535L && objectiveTimeLimits[objectiveIndex] != 0) {
                Actor.hudSprite.draw(graphics, 63, 118, 0, 0);
            }
            if (elapsedMillis != 65535L && objectiveTimeLimits[objectiveIndex] != 0) {
                int seconds = (int) (elapsedMillis % 60000L / 1000L);
                int minutes = (int) (elapsedMillis / 60000L);
                drawString(new StringBuffer()
                        .append("")
                        .append(minutes).append(":")
                        .append(seconds < 10 ? "0" : "")
                        .append(seconds).toString(),
                        2, 222, 36, 24);
            }
        }
    }

    /* Redraws the in-game screen: status bars, banners, HUD numbers, timer, rev needle and, when shown, the results text. */
    private static void drawGameFrame() throws Exception {
        setTranslation(0, 0);
        if (bannerHeight > 0) {
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            graphics.setColor(GameCanvas.bannerColor);
            fillRectClipped(0, 0, CANVAS_WIDTH, 32);
            graphics.setColor(0);
            // Black bars at the top and bottom of the screen.
            graphics.fillRect(0, 0, CANVAS_WIDTH, bannerHeight);
            graphics.fillRect(0, CANVAS_HEIGHT - bannerHeight, CANVAS_WIDTH, bannerHeight);
            if (hudEnabled && actionDone) {
                drawTopBar();
                drawBottomBar();
            }
            dirtyFlag = false;
            needsRedraw = false;
        } else {
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            if (needsRedraw) {
                dirtyFlag = true;
                graphics.setColor(GameCanvas.bannerColor);
                fillRectClipped(0, 0, CANVAS_WIDTH, 32);
                dirtyFlags |= 0x1f0f8;
                drawStatusBar();
            }
            if ((dirtyFlags & 4096) != 0) {
                drawBar(118, 0, 6, (animTick & 511L) > 255L || damageBlinkTimer <= 0 ? damagePercent : 0);
                if (damageBlinkTimer <= 0)
                    dirtyFlags &= -4097;
            }
            if ((dirtyFlags & 16384) != 0) {
                clipToSprite(Actor.hudSprite, 3, 118, 0, 0);
                drawStatusBar();
                if (nitroCount > 0 && nitroCount <= 5 && objectiveKind != 9 && objectiveKind != 10)
                    Actor.hudSprite.draw(graphics, 34 + nitroCount - 1, 118, 0, 0);
                dirtyFlags &= -16385;
            }
            if (Actor.nitroTimer > 0 && objectiveKind != 9 && objectiveKind != 10) {
                clipToSprite(Actor.hudSprite, 38, 118, 0, 0);
                Actor.drawAnimated(Actor.hudSprite, nitroCount + 1, 118, 0, (int) animTick / 100 % 6, 6);
            } else if (Actor.nitroTimer < 0) {
                Actor.nitroTimer = 0;
                dirtyFlags |= 16384;
            }
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            if (hudEnabled && actionDone) {
                if (objectiveKind != 9 && objectiveKind != 10) {
                    if (player.phase >= 3) {
                        Sprite sprite;
                        Graphics target;
                        int frame;
                        int loop;
                        if (itemAnimFrame > 10) {
                            sprite = GameCanvas.activeItem;
                            target = GameCanvas.graphics;
                            frame = 1;
                            loop = itemAnimFrame % 2;
                        } else {
                            sprite = GameCanvas.activeItem;
                            target = GameCanvas.graphics;
                            frame = 0;
                            loop = itemAnimFrame;
                        }
                        sprite.drawAnimationFrame(target, frame, loop, 0, 318, 0);
                        itemAnimFrame++;
                    } else {
                        GameCanvas.activeItem.draw(GameCanvas.graphics, 0, 0, 318, 0);
                    }
                    GameCanvas.activeItem.draw(GameCanvas.graphics, metricUnits ? 3 : 2, 0, 318, 0);
                }
                drawTopBar();
            }
            /* Warning banner while the counter is below 20% or above 80% of its limit. */
            if (objectiveKind == 1 && rivalCars[0] != null) {
                if (objectiveCounters[objectiveIndex] >= 2 * objectiveCounterLimits[objectiveIndex] / 10 && !lowBannerActive) {
                    if (objectiveCounters[objectiveIndex] > 8 * objectiveCounterLimits[objectiveIndex] / 10 || highBannerActive) {
                        if (cashValue > 3000 || highBannerActive) {
                            cashValue -= frameStep;
                            highBannerActive = true;
                            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                            Actor.hudSprite.draw(graphics, 32, 25, 198, 0);
                            drawTextId(43, 0, 120, 198, 3);
                            Actor.hudSprite.draw(graphics, 32, 215, 198, 0);
                        } else
                            cashValue += frameStep;
                    }
                } else if (cashValue > 3000 || lowBannerActive) {
                    cashValue -= frameStep;
                    lowBannerActive = true;
                    setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                    Actor.hudSprite.draw(graphics, 32, 25, 198, 0);
                    drawTextId(42, 0, 120, 198, 3);
                    Actor.hudSprite.draw(graphics, 32, 215, 198, 0);
                } else
                    cashValue += frameStep;
                if (cashValue < 0) {
                    cashValue = 0;
                    highBannerActive = false;
                    lowBannerActive = false;
                }
            }
            if (player.hitTimer > 0 && screenMode != 65) {
                setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                clearBanner();
                if ((currentLevel != groupObjectiveCounts[currentStage] - 1 || screenMode != 85) && screenMode != 70)
                    drawTitlePanel();
                else
                    drawRankPanel();
            }
            if (dirtyFlags != 0) {
                if (screenMode == 85 && (objectiveKind != 1 || !canAttack) && (objectiveKind != 2 || !canAttack) && objectiveKind != 7 && (objectiveKind != 4 || trackStreetIds[player.track] != objectiveTargetStreets[objectiveIndex]) && destinationTrack != 255 && destinationTrack >= 0 && (dirtyFlags & 0x800) != 0) {
                    if ((nextTurnArrow & 1) != 0) {
                        int markerFrame;
                        int messageId;
                        int messageDuration;
                        int messageColor;
                        int messagePriority;
                        if (dirty) {
                            markerFrame = 0;
                            if (isFirstLevel()) {
                                messageId = 61;
                                messageDuration = 16384;
                                messageColor = 16267312;
                                messagePriority = 2;
                                queueBanner(messageId, messageDuration, messageColor, messagePriority, null);
                            }
                        } else {
                            markerFrame = 3;
                            if (isFirstLevel()) {
                                messageId = 59;
                                messageDuration = 16384;
                                messageColor = 16560708;
                                messagePriority = 3;
                                queueBanner(messageId, messageDuration, messageColor, messagePriority, null);
                            }
                        }
                        Actor.markerSprite.drawAnimationFrame(GameCanvas.graphics, markerFrame, worldTicks % 7, 120, 290, 0);
                    }
                    if ((nextTurnArrow & 4) != 0) {
                        int markerFrame;
                        int messageId;
                        int messageDuration;
                        int messageColor;
                        int messagePriority;
                        if (dirty) {
                            markerFrame = 2;
                            if (isFirstLevel()) {
                                messageId = 62;
                                messageDuration = 16384;
                                messageColor = 16267312;
                                messagePriority = 2;
                                queueBanner(messageId, messageDuration, messageColor, messagePriority, null);
                            }
                        } else {
                            markerFrame = 5;
                            if (isFirstLevel()) {
                                messageId = 60;
                                messageDuration = 16384;
                                messageColor = 16560708;
                                messagePriority = 3;
                                queueBanner(messageId, messageDuration, messageColor, messagePriority, null);
                            }
                        }
                        Actor.markerSprite.drawAnimationFrame(GameCanvas.graphics, markerFrame, animFrame % 7, 120, 290, 0);
                    }
                    if ((nextTurnArrow & 2) != 0)
                        Actor.markerSprite.drawAnimationFrame(GameCanvas.graphics, 1, worldTicks % 7, 120, 265, 0);
                }
                if (objectiveKind != 9 && objectiveKind != 10) {
                    int savedPalette = bannerSprites[0].palette;
                    if (Actor.nitroTimer <= 0 || (Actor.nitroTimer & 0x3ff) > 511)
                        ;
                    else
                        bannerSprites[0].palette = 1;
                    if (hudEnabled && actionDone)
                        drawNumber(Math.abs(scaleSpeed(player.speed)), -1, 0, 0, 55, 293, 24);
                    bannerSprites[0].palette = savedPalette;
                    dirtyFlags &= -65537;
                }
            }
            int showTimer;
            int clipX;
            int clipY;
            int clipW;
            int clipH;
            if ((showTimer = !hasTarget && cursorIndex == 4 + 7 || screenMode != 85 || elapsedMillis == 65535L || objectiveTimeLimits[objectiveIndex] == 0 ? 0 : 1) != 0) {
                clipX = 70;
                clipY = 30;
                clipW = 106;
                clipH = 25;
            } else {
                clipX = 70;
                clipY = 32;
                clipW = 170;
                clipH = 23;
            }
            setClip(clipX, clipY, clipW, clipH);
            drawStatusBar();
            if (showTimer != 0 && !showResults)
                drawElapsedTimer();
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            drawHud();
            if ((stage == 1 && (currentStage > 1 || currentStage == 1 && currentLevel >= 1) || stage > 1) && !quickPlay || player.hitTimer > 0 && objectiveKind == 5) {
                if (bonusStep >= 4000 && bonusStep < 6000) {
                    if (popupCash != 0) {
                        cashBalance += popupCash;
                        popupCash = 0;
                    }
                    bonusStep += frameStep;
                } else {
                    showPoints();
                }
                bannerSprites[0].palette = 0;
            }
            if (objectiveKind == 5 && player.checkpointsPassed > 0 && bonusRollTimer < 3000) {
                showBonus();
            }
            drawMiniMap(true);
            if (destinationTrack != -1) {
                // Repeat the cell's hint message every 15 seconds.
                if (frameClock - fireTimer >= 15000L && objectiveMessages[groupObjectives[currentStage][currentLevel]] != 0) {
                    queueMessage(objectiveMessages[groupObjectives[currentStage][currentLevel]]);
                    fireTimer = frameClock;
                }
                if (objectiveTimeLimits[objectiveIndex] <= 0 || elapsedMillis > 60000L || elapsedMillis < 30000L) {
                } else if (bonusTier == 2) {
                    bonusTier = 1;
                }
                if (elapsedMillis > 30000L || bonusTier != 1) {
                } else {
                    queueMessage(55);
                    bonusTier = -1;
                }
            }
            if (screenMode == 85) {
                if (objectiveKind == 4) {
                    drawCompletionBar();
                } else if (objectiveKind == 1) {
                    drawCenteredGauge();
                } else if (objectiveKind == 7) {
                    drawDistanceBar();
                } else if (objectiveKind == 3) {
                    if (objectiveRivalCounts[objectiveIndex] == 0) {
                        drawTimeGauge();
                    } else if (!rivalCars[0].done && rivalCars[0].rank >= 0) {
                        try {
                            byte[] label = rivalCars[0].rank == 1 ? MathUtil.getText(570) : MathUtil.getText(569);
                            byte[] labelBytes = concat(label, new StringBuffer()
                                    .append(" ")
                                    .append(rivalCars[0].rank)
                                    .toString().getBytes());
                            setClip(86, 35, getLineWidth(labelBytes, 1, 0) + 20, 15);
                            drawTextBytes(labelBytes, 1, 86, 35, 20);
                            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                        } catch (Exception e) {
                        }
                    }
                } else if (objectiveKind == 6) {
                    if (objectiveCounterLimits[groupObjectives[currentStage][currentLevel]] == 0)
                        drawHealthBar(0);
                    else
                        drawHealthBar(Math.max(1, objectiveCounters[groupObjectives[currentStage][currentLevel]] * 100 / objectiveCounterLimits[groupObjectives[currentStage][currentLevel]]));
                } else if (objectiveKind == 9 || objectiveKind == 10) {
                    if (targetsLeft > 0)
                        try {
                            byte[] rankEffects = targetsLeft == 1 ? MathUtil.getText(570) : MathUtil.getText(569);
                            byte[] rankLine = concat(rankEffects, new StringBuffer()
                                    .append(" ")
                                    .append(targetsLeft)
                                    .toString().getBytes());
                            setClip(86, 35, getLineWidth(rankLine, 1, 0) + 20, 15);
                            drawTextBytes(rankLine, 1, 86, 35, 20);
                        } catch (Exception e) {
                        }
                }
                dirtyFlag = false;
            }
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            // Rev needle end point, 13 pixels from its centre.
            int endX = 16 + (MathUtil.sinTable[angle & 2047] * 13 >> 12);
            int endY = 301 + (MathUtil.sinTable[512 - angle & 2047] * 13 >> 12);
            if (hudEnabled && actionDone && objectiveKind != 9 && objectiveKind != 10) {
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawLine(16, 301, endX, endY);
                GameCanvas.graphics.drawLine(16, 302, endX, endY);
                GameCanvas.graphics.drawLine(17, 301, endX, endY);
                GameCanvas.graphics.drawLine(17, 302, endX, endY);
            }
            prevAngle = angle;
        }
        if (showResults) {
            setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            byte[] text;
            int font;
            int x;
            int y;
            if (cutInActive) {
                text = concat(concat("\f0".getBytes(), MathUtil.getText(41)), concat(new StringBuffer()
                        .append(": \f1")
                        .append(heldFrames * (metricUnits ? 5 : 16) / 1024).append(".")
                        .append(heldFrames * (metricUnits ? 5 : 16) % 1024 / 100)
                        .append("\f0 ").toString().getBytes(), MathUtil.getText(metricUnits ? 32 : 34)));
                font = 0;
                x = 160;
                y = 56;
                drawTextBytes(text, font, x, y, 17);
            } else if (endShown) {
                bannerSprites[0].palette = 0;
                drawTextId(31, 0, 160, 36, 17);
                text = concat(concat("\f0".getBytes(), MathUtil.getText(41)), concat(new StringBuffer()
                        .append(": \f1")
                        .append(heldFrames * (metricUnits ? 5 : 16) / 1024)
                        .append(".")
                        .append(heldFrames * (metricUnits ? 5 : 16) % 1024 / 100)
                        .append("\f0 ").toString().getBytes(), MathUtil.getText(metricUnits ? 32 : 34)));
                font = 0;
                x = 160;
                y = 59;
                drawTextBytes(text, font, x, y, 17);
            }
            bannerSprites[0].palette = 0;
            return;
        }
        endShown = false;
    }

    /* Draws a bar frame clipped to the given percentage of its width; a non-zero percentage shows at least one pixel. */
    private static void drawBar(int x, int y, int frame, int percent) {
        int[] bounds = new int[4];
        Actor.hudSprite.getBounds(bounds, frame, x, y, 0);
        int fillWidth = (bounds[2] - bounds[0]) * percent / 100;
        if (percent > 0 && fillWidth == 0) {
            fillWidth = 1;
        }
        graphics.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        drawSideIcons(true);
        graphics.setClip(bounds[0], bounds[1], fillWidth, bounds[3] - bounds[1]);
        Actor.hudSprite.draw(graphics, frame, x, y, 0);
    }

    /* Moves the rev needle's angle toward the car's speed between its gear's shift points, smoothed by speed, with a small wobble. */
    private static void updateRevNeedle(int speed) {
        angle = 1024;
        int gear;
        /* Keep the gear at least 1 so that the shift point below it exists. */
        if ((gear = Actor.currentGear) < 1)
            gear = 1;
        int start = player.shiftPoints[gear - 1];
        int end = player.shiftPoints[gear];
        int limit;
        int ratio;
        if (player.phase >= 3) {
            limit = 1280;
            ratio = limit;
        } else if ((ratio = (player.speed - start) * 1024 / (end - start)) > 1024) {
            limit = 1024;
            ratio = limit;
        }
        if (ratio < 0)
            ratio = 0;
        angle += ratio;
        angle = prevAngle + (Math.min(Math.max(speed * 5, 0), 4096) * (angle - prevAngle) >> 12);
        angle = player.phase >= 3 ? angle + (worldTicks << 5) % 128 : angle - (worldTicks << 3) % 64;
    }

    /* Draws each of the bottom layer's rows at (x, y), animated by rowFrame. */
    static void drawRows(int x, int y) {
        for (int row = 0; row < cooldown; row++)
            bottomLayer.drawAnimationFrame(graphics, row, rowFrame % bottomLayer.frameCounts[row], x, y, 0);
    }

    /* Draws the rising "$" amount text and advances its timer. */
    static void showPoints() {
        cashTextY -= 2;
        bannerSprites[0].palette = 1;
        drawString(new StringBuffer().append("$").append(formatNumber(popupCash)).toString(), 0, cashTextX, cashTextY, 20);
        bannerSprites[0].palette = 0;
        bonusStep += frameStep;
    }

    /* Draws the rising "+N" bonus text for the current stage, if it has one. */
    static void showBonus() {
        if (objectiveBonusSeconds[objectiveIndex] > 0) {
            bonusY -= 2;
            bannerSprites[0].palette = 1;
            try {
                drawTextBytes(concat(new StringBuffer()
                        .append("+")
                        .append(objectiveBonusSeconds[objectiveIndex])
                        .append(" ")
                        .toString().getBytes(), MathUtil.getText(36 + 49)), 0, bonusX, bonusY, 20);
            } catch (Exception e) {
            }
            bannerSprites[0].palette = 0;
            bonusRollTimer += frameStep;
        }
    }

    /* Draws text id at the bottom right corner when rightSide is set, else at the bottom left; id 10 is skipped. */
    private static void drawBanner(int id, boolean rightSide) {
        if (id == 10)
            return;
        int x, anchor;
        if (rightSide) {
            x = 238;
            anchor = 40;
        } else {
            x = 1;
            anchor = 36;
        }
        bannerSprites[0].palette = 0;
        drawTextId(id, 0, x, 318, anchor);
    }

    /* Draws a translucent band for the given number of rows with optional corner texts; returns the band's top. */
    private static int drawMenuBand(int rows, int bandColor, int rightTextId, int leftTextId) {
        int bandHeight = 21 * rows + 2;
        int bandTop = (CANVAS_HEIGHT - bandHeight) / 2 + 7;
        if (bannerPixels == null || bannerPixels.length != CANVAS_WIDTH * bandHeight) {
            bannerPixels = new int[CANVAS_WIDTH * bandHeight];
            for (int k = 0; k < CANVAS_WIDTH * bandHeight; k++)
                bannerPixels[k] = 0xC4000000 | bandColor & 0xFFFFFF;
        }
        graphics.drawRGB(bannerPixels, 0, CANVAS_WIDTH, 0, bandTop, CANVAS_WIDTH, bandHeight, true);
        graphics.setColor(16777215);
        graphics.drawLine(0, bandTop + 1, CANVAS_WIDTH, bandTop + 1);
        graphics.setColor(16777215);
        graphics.drawLine(0, bandTop + bandHeight - 2, CANVAS_WIDTH, bandTop + bandHeight - 2);
        if (rightTextId >= 0)
            drawTextId(rightTextId, 0, 70 + 168, 311, 10);
        if (leftTextId >= 0)
            drawTextId(leftTextId, 0, 2, 311, 6);
        return bandTop;
    }

    /* Fills one menu row in the given color and draws its separator line. */
    private static void fillRow(int top, int row, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, top + 21 * row + 2, CANVAS_WIDTH, 18);
        graphics.setColor(3156528);
        graphics.drawLine(0, top + 21 * (row + 1) - 1, CANVAS_WIDTH, top + 21 * (row + 1) - 1);
    }

    /* Draws frame 4 of the item sprite, then the bottom bar. */
    private static void drawTopBar() {
        activeItem.draw(graphics, 4, 1, CANVAS_HEIGHT - 2, 0);
        drawBottomBar();
    }

    /** Sets an actor's screen position from its cell and position in it. */
    static final void placeActor(Actor actor) {        
        int point = pointIndexAt(actor.track, actor.node, actor.segment);
        
        // Count from the other end if the actor faces against the traced direction
        if (actor.direction != segmentDirections[actor.track]) {
            point = mapPointCounts[actor.track] - point + 1;
        }
        
        // Use the traced point, or the start point if the index is out of range
        int x = 0;
        int y = 0;
        if (point >= 0 && point <= (mapPointCounts[actor.track] - 1)) {
            x = mapPointsX[actor.track][point];
            y = mapPointsY[actor.track][point];
        } else {
            x = columnXOffsets[actor.node];
            y = columnYOffsets[actor.node];
        }
        
        // Transform to screen coordinates
        actor.screenX = 32 - mapScrollX + x;
        actor.screenY = 32 - mapScrollY + y;
    }

    /** Draws the given icon at the counter position. */
    private static int drawCounterIcon(int cell, int spacing, int iconIdx) {
        computeTileOffset(cell, spacing);
        Actor.hudSprite.draw(graphics, iconIdx, 81, 40, 0);
        return 81;
    }

    /** Draws the route overlay: hint texts, the target counter and the distance readout. */
    private static void drawHud() {
        if (rank > 1 && objectiveKind == 5 && objectiveRivalCounts[objectiveIndex] > 0) {
            drawTextId(108, 0, 120, 198, 3);
        }
        
        if (!quickPlay) {
            if (stage == 0 && groupObjectives[currentStage][currentLevel] == 3 && screenMode == 85) {
                drawTextId(567, 0, 120, 160, 3);
                Actor.markerSprite.drawAnimationFrame(graphics, 6, worldTicks % 7, 120, 290, 0);
            }
        }
        boolean showsCounter = objectiveKind == 0 || objectiveKind == 6 || objectiveKind == 2 || objectiveKind == 1 || objectiveKind == 5 || (objectiveKind == 10 && targetsLeft == 0) || objectiveKind == 4 || objectiveKind == 7;
        if (showsCounter && screenMode == 85 && !hudHidden) {
            drawCounterIcon(destinationTrack, destinationSegment, 28);
            if (destinationTrack != -1 && (objectiveKind != 4 && objectiveKind != 1 && objectiveKind != 7)) {
                drawTargetDistance(96, 35);
            }
        }
        if (objectiveKind == 5 && screenMode == 85 && objectiveRivalCounts[objectiveIndex] > 0) {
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

    /** Draws the distance to the target at (x, y) and queues the distance cues. */
    private static void drawTargetDistance(int x, int y) {
        if (destinationTrack != -1) {
            if (screenMode != 85) {
                return;
            }
            int remaining = computeDistance(player);
            if ((destinationTrack == player.track || (objectiveKind == 5 && bonusTime > 0))
                    && objectiveKind == 5 && bonusTime > 0) {
                bonusTime -= frameStep;
                int checkpointsLeft = checkpointTracks[groupObjectives[currentStage][currentLevel]].length
                        - player.checkpointsPassed;
                int h = checkpointsLeft;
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
            if ((destinationTrack == player.track
                    && (objectiveKind != 5 || player.checkpointsPassed < checkpointTracks[groupObjectives[currentStage][currentLevel]].length)
                    && (!player.reversed ? (destinationSegment > player.segment) : (destinationSegment < player.segment)) || chasing)
                    && worldTicks % 10 < 5 && objectiveKind != 7) {
                if ((animTick & 8191L) < 2047L) {
                    drawTextId(567, 0, 120, 160, 3);
                }
                Actor.markerSprite.drawAnimationFrame(graphics, 6, worldTicks % 7, 120, 290, 0);
            }
            if (metricUnits) {
                try {
                    if (remaining >= 500) {
                        drawTextBytes(concat((remaining / 1000 + "." + remaining % 1000
                                / 100 + " ").getBytes(), MathUtil.getText(33)), 1, x, y, 20);
                    } else {
                        drawTextBytes(concat((remaining + " ").getBytes(), MathUtil.getText(32)), 1, x, y, 20);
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
                            / 160 + " ").getBytes(), MathUtil.getText(35)), 1, x, y, 20);
                } else {
                    drawTextBytes(concat((r + " ").getBytes(), MathUtil.getText(34)), 1, x, y, 20);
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

  static void updateBestScore(int chapter, int episode, int step)
  {
    int progress = 0;

    if (chapter > 0) {
      progress = 4 + ((chapter - 1) * 7 + episode) * 4 + step;
    }
    else progress = step;
    // progress as a percentage of 88 steps
    progress = progress * 100 / 88;
    if (progress > careerPercent)
      careerPercent = progress;
  }

	private static String formatTime(int totalSeconds) {
		int totalMinutes = totalSeconds / 60;
		int hours = totalMinutes / 60;
		int minutes = totalMinutes % 60;
		int seconds = totalSeconds % 60;
		String text = "" + hours + ":";
		if (minutes < 10) {
			text = text + "0";
		}
		text = text + minutes;
		if (seconds < 10) {
			text = text + ":0";
		} else {
			text = text + ":";
		}
		text = text + seconds;
		return text;
	}

	private static void handleMenuAction(int action) {
		actionDone = false;
		if (needsRedraw) {
			MathUtil.closePack();
			try {
				drawScene();
				drawGameFrame();
			} catch (Exception e) {
			}
			menuDirty[0] = true;
			needsRedraw = false;
		}
		switch (action) {
			case 80:
				int[] finePrice = { Math.min(GameCanvas.cashBalance, 4 * GameCanvas.felonyLevel * 2) };
				try {
					drawPricedMenu(510, new int[] { 36, -1 }, finePrice);
				} catch (Exception exception) {
				}
				if (updateMenuCursor(0, 1, 1, 8, 2, 14, true)) {
					needsRedraw = true;
					if (GameCanvas.menuCursor[0] == 0) {
						cashBalance -= finePrice[GameCanvas.menuCursor[0]];
						GameCanvas.policeFine += finePrice[GameCanvas.menuCursor[0]];
						if (cashBalance < 0) {
							cashBalance = 0;
						}
						setFelony(0);
						GameCanvas.policeCar.setBehavior(0);
						GameCanvas.policeCar.reset();
						GameCanvas.policeCar.state = 4;
						for (int k = 0; k < 2; k++) {
							GameCanvas.backupPoliceCars[k].active = false;
						}
						GameCanvas.player.pursued = false;
						GameCanvas.player.spotted = false;
						GameCanvas.player.pursuitTimer = 0;
						GameCanvas.menuCursor[0] = 0;
						setScreen(85);
						GameCanvas.busted = false;
						actionDone = true;
					}
				}
				break;
			case 81:
				int[] ammoPrice = { GameCanvas.levelStats[GameCanvas.player.weapon][6] };
				drawPricedMenu(69, new int[] { 70, 63 }, ammoPrice);
				if (updateMenuCursor(0, 2, 1, 8, 2, 14, true)) {
					needsRedraw = true;
					if (GameCanvas.menuCursor[0] == 0) {
						if (ammoPrice[GameCanvas.menuCursor[0]] <= GameCanvas.cashBalance && GameCanvas.weaponAmmo < GameCanvas.levelStats[GameCanvas.player.weapon][5]) {
							cashBalance -= ammoPrice[GameCanvas.menuCursor[0]];
							GameCanvas.weaponAmmo += GameCanvas.levelStats[GameCanvas.player.weapon][4];
							if (weaponAmmo > levelStats[player.weapon][5]) {
								weaponAmmo = levelStats[player.weapon][5];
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
				int[] garagePrices;
				if (GameCanvas.quickPlay) {
					garagePrices = new int[] { 0, 0 };
					if (damagePercent <= 0) {
						garagePrices[0] = -1;
					}
					if (GameCanvas.nitroCount >= 5) {
						garagePrices[1] = -1;
					}
				} else {
					garagePrices = new int[] { 4 * GameCanvas.damagePercent, 100 };
					if (damagePercent <= 0) {
						garagePrices[0] = -1;
					}
					if (GameCanvas.nitroCount >= 5) {
						garagePrices[1] = -1;
					}
				}
				drawPricedMenu(64, new int[] { 65, 66, 63 }, garagePrices);
				if (updateMenuCursor(0, 3, 1, 8, 2, 14, true)) {
					needsRedraw = true;
					if (GameCanvas.menuCursor[0] == 0) {
						if (garagePrices[GameCanvas.menuCursor[0]] != -1 && garagePrices[GameCanvas.menuCursor[0]] <= cashBalance) {
							cashBalance -= garagePrices[GameCanvas.menuCursor[0]];
							garageBill += garagePrices[GameCanvas.menuCursor[0]];
							GameCanvas.player.addHealth(200);
						}
					} else if (GameCanvas.menuCursor[0] == 1) {
						if (garagePrices[GameCanvas.menuCursor[0]] != -1 && garagePrices[GameCanvas.menuCursor[0]] <= cashBalance) {
							if (GameCanvas.nitroCount < 5) {
								cashBalance -= garagePrices[GameCanvas.menuCursor[0]];
								garageBill += garagePrices[GameCanvas.menuCursor[0]];
								GameCanvas.nitroCount++;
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
				int[] paintPrice;
				if (GameCanvas.quickPlay) {
					paintPrice = new int[] { -1 };
				} else {
					paintPrice = new int[] { 4 * GameCanvas.felonyLevel };
				}
				if (felonyLevel <= 0) {
					paintPrice[0] = -1;
				}
				drawPricedMenu(67, new int[] { 68, 63 }, paintPrice);
				if (updateMenuCursor(0, 2, 1, 8, 2, 14, true)) {
					needsRedraw = true;
					if (GameCanvas.menuCursor[0] == 0) {
						if (paintPrice[0] != -1 && paintPrice[GameCanvas.menuCursor[0]] <= GameCanvas.cashBalance) {
							GameCanvas.cashBalance -= paintPrice[GameCanvas.menuCursor[0]];
							paintShopBill += paintPrice[GameCanvas.menuCursor[0]];
							setFelony(0);
							GameCanvas.holdOutTime = GameCanvas.objectiveCounterLimits[GameCanvas.objectiveIndex] * 1000 + 1;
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
					String missionTitle = "SELECT MISSION";
					String missionNames[] = new String[GameCanvas.groupCount + 1];
					for (int group = 0; group < GameCanvas.groupCount; group++) {
						missionNames[group] = "" + (group + 1);
					}
					missionNames[missionNames.length - 1] = "BACK";
					drawTextMenu(missionTitle, missionNames, new int[missionNames.length - 1]);
					if (updateMenuCursor(0, missionNames.length, 1, 8, 2, 14, true)) {
						needsRedraw = true;
						if (GameCanvas.menuCursor[0] < missionNames.length - 1) {
							GameCanvas.currentLevel = 0;
							GameCanvas.currentStage = GameCanvas.menuCursor[0];
							setScreen(61);
							GameCanvas.menuCursor[0] = 0;
						} else {
							GameCanvas.missionSelectOpen = false;
						}
					}
				} else if (GameCanvas.carUpgradeOpen) {
					String upgradeTitle = "CAR UPGRADES, ID:" + missionCar();
					String upgradeNames[] = new String[8];
					int upgradePrices[] = new int[upgradeNames.length - 1];
					for (int upgrade = 0; upgrade < 7; upgrade++) {
						try {
							upgradeNames[upgrade] = new String(MathUtil.getText(523 + upgrade));
						} catch (Exception ignored) {
						}
						if ((GameCanvas.carUpgrades[GameCanvas.missionCar()] & 1 << upgrade) == 0) {
							upgradePrices[upgrade] = 13;
						}
					}
					upgradeNames[upgradeNames.length - 1] = "APPLY";
					drawTextMenu(upgradeTitle, upgradeNames, upgradePrices);
					if (updateMenuCursor(0, upgradeNames.length, 1, 8, 2, 14, true)) {
						needsRedraw = true;
						if (GameCanvas.menuCursor[0] < upgradeNames.length - 1) {
							// toggle the selected upgrade bit
							int bit = GameCanvas.menuCursor[0];
							if ((GameCanvas.carUpgrades[GameCanvas.missionCar()] & 1 << bit) != 0) {
								GameCanvas.carUpgrades[GameCanvas.missionCar()] &= ~(1 << bit);
							} else {
								GameCanvas.carUpgrades[GameCanvas.missionCar()] |= 1 << bit;
							}
							GameCanvas.menuCursor[0]++;
						} else {
							GameCanvas.carUpgradeOpen = false;
							GameCanvas.activeEntityIndex = loadCar(GameCanvas.quickPlayCar, GameCanvas.player);
							setScreen(85);
						}
					}
				} else {
					int[] noPrices = { 0, 0, 0, 0, 0, 0, 0 };
					drawTextMenu("CHEAT STATION", new String[] { "MAX HEALTH+NITRO", "-50% HEALTH", "MIN FELONY", "SKIP OBJECTIVE", "SKIP MISSION", "LEVEL WARP", "CAR UPGRADES", "BACK" }, noPrices);
					if (updateMenuCursor(0, 8, 1, 8, 2, 14, true)) {
						needsRedraw = true;
						if (menuCursor[0] == 0) {
							player.addHealth(200);
							nitroCount = 5;
						} else if (GameCanvas.menuCursor[0] == 1) {
							player.setHealth(GameCanvas.player.getHealth() / 2);
						} else if (GameCanvas.menuCursor[0] == 2) {
							setFelony(0);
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

	private static void drawPricedMenu(int titleId, int[] itemIds, int[] prices) {
		if (GameCanvas.menuDirty[0]) {
			setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			int y;
			y = drawMenuBand(itemIds.length + 2, 0x403c47, -1, 29);
			y += 10;
			drawTextId(titleId, 0, 120, y, 3);
			y += 21;
			for (int item = 0; item < itemIds.length; item++) {
				if (item == GameCanvas.menuCursor[0]) {
					fillRow(y - 10, item, 0xf7bc43);
				}
				drawTextId(itemIds[item], 0, 30, y + 21 * item, 6);
				if (item < itemIds.length - 1) {
					String priceText;
					if (prices[item] == -1) {
						priceText = "-";
					} else if (prices[item] == 0) {
						drawTextId(573, 0, 210, y + 21 * item, 10);
						continue;
					} else {
						priceText = "$" + formatNumber(prices[item]);
					}
					drawString(priceText, 0, 210, y + 21 * item, 10);
				}
			}

			bannerSprites[0].palette = 1;
			drawString("$" + formatNumber(GameCanvas.cashBalance), 0, 120, (y + 21 * itemIds.length) - 2, 20);
			bannerSprites[0].palette = 0;
		}
	}

	private static void drawTextMenu(String title, String[] items, int[] prices) {
		if (GameCanvas.menuDirty[0]) {
			setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			int y;
			y = drawMenuBand(items.length + 2, 0x403c47, -1, 29);
			y += 10;
			drawString(title, 0, 120, y, 3);
			y += 21;
			for (int item = 0; item < items.length; item++) {
				if (item == GameCanvas.menuCursor[0]) {
					fillRow(y - 10, item, 0xf7bc43);
				}
				drawString(items[item], 0, 30, y + 21 * item, 6);
				if (item < items.length - 1) {
					drawString("$" + formatNumber(prices[item]), 0, 210, y + 21 * item, 10);
				}
			}

			bannerSprites[0].palette = 1;
			drawString("$" + formatNumber(GameCanvas.cashBalance), 0, 120, (y + 21 * items.length) - 2, 20);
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

	private static void drawResultsPanel(int y, int rowHeight) {
		int i = y;
		try {
			drawScene();
		} catch (Exception exception) {
		}

		setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		graphics.setColor(bannerColor2);
		graphics.fillRect(0, 0, CANVAS_WIDTH, 74);
		i += rowHeight;
		// translucent overlay, built once per size
		if (bannerPixels == null || bannerPixels.length != CANVAS_WIDTH * CANVAS_HEIGHT) {
			bannerPixels = new int[CANVAS_WIDTH * CANVAS_HEIGHT];
			for (int p = 0; p < CANVAS_WIDTH * CANVAS_HEIGHT; p++) {
				bannerPixels[p] = 0xc4403c47;
			}
		}

		graphics.drawRGB(bannerPixels, 0, CANVAS_WIDTH, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, true);
		fillGradient(graphics, 0, 0, CANVAS_WIDTH, 21, 0xff9861, 0xffef61, true);
		graphics.setColor(0x202020);
		graphics.drawLine(0, 22, CANVAS_WIDTH, 22);
		graphics.setColor(0xfcb244);
		graphics.drawLine(0, 0, CANVAS_WIDTH, 0);
		graphics.drawLine(0, 21, CANVAS_WIDTH, 21);
		graphics.drawLine(0, CANVAS_HEIGHT, CANVAS_WIDTH, CANVAS_HEIGHT);
		drawTextId(objectiveNames[groupObjectives[currentStage][currentLevel - 1]], 0, 5, 6, 20);
		for (int slot = 0; slot < groupObjectiveCounts[currentStage]; slot++) {
			Actor.hudSprite.draw(graphics, 59 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 2, 0);
		}

		i += rowHeight << 1;
		drawRankPanel();
		i += rowHeight << 2;
		i += rowHeight * 3 / 4;
		try {
			if (screenClock > 1500) {
				int rankIcon = 0;
				if (rankTier == 0) {
					rankIcon = 0;
				} else if (rankTier < 3) {
					rankIcon = 1;
				} else {
					rankIcon = 2;
				}
				Actor.hudSprite.draw(graphics, 0x45 - rankIcon, 120, i, 0);
				i += rowHeight << 1;
				i += rowHeight * 1 / 4;
				drawTextBytes(MathUtil.getText(513 - rankIcon), 0, 120, i, 17);
				i += rowHeight << 1;
			}
			if (screenClock > 2000) {
				drawTextBytes(concat("\f0".getBytes(), MathUtil.getText(514)), 0, 5, i, 20);
				drawString("\f1$".concat(formatNumber((int) resultAmount)), 1, 235, i, 24);
			}
		} catch (Exception ignored) {
		}
		if (screenClock > 3000 && (frameClock & 0x1ff) <= 255L && resultsSeconds > 2) {
			drawTextId(92, 0, 120, CANVAS_HEIGHT - (rowHeight << 1), 17);
		}
		drawBanner(27, false);
	}

	private static void drawLevelSelectPanel(int y, int rowHeight) {
		int i = y;
		try {
			drawScene();
		} catch (Exception exception) {
		}
		setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		graphics.setColor(bannerColor2);
		graphics.fillRect(0, 0, CANVAS_WIDTH, 74);
		i += rowHeight;
		if (bannerPixels == null || bannerPixels.length != CANVAS_WIDTH * CANVAS_HEIGHT) {
			bannerPixels = new int[CANVAS_WIDTH * CANVAS_HEIGHT];
			for (int p = 0; p < CANVAS_WIDTH * CANVAS_HEIGHT; p++) {
				bannerPixels[p] = 0xc4403c47;
			}
		}

		graphics.drawRGB(bannerPixels, 0, CANVAS_WIDTH, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, true);
		fillGradient(graphics, 0, 0, CANVAS_WIDTH, 21, 0xff9861, 0xffef61, true);
		graphics.setColor(0x202020);
		graphics.drawLine(0, 22, CANVAS_WIDTH, 22);
		graphics.setColor(0xfcb244);
		graphics.drawLine(0, 0, CANVAS_WIDTH, 0);
		graphics.drawLine(0, 21, CANVAS_WIDTH, 21);
		graphics.drawLine(0, CANVAS_HEIGHT, CANVAS_WIDTH, CANVAS_HEIGHT);
		drawTextId(objectiveNames[groupObjectives[currentStage][currentLevel - 1]], 0, 5, 6, 20);

		for (int slot = 0; slot < groupObjectiveCounts[currentStage]; slot++) {
			if (slot < currentLevel) {
				Actor.hudSprite.draw(graphics, 59 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 2, 0);
			} else if (slot == currentLevel && (stage <= 0 && screenClock >= 1500 || stage > 0 && screenClock >= 3500)) {
				if (stage <= 0 && screenClock >= 1500 && screenClock < 8000 || stage > 0 && screenClock >= 3500 && screenClock < 16000) {
					blinkOn = !blinkOn;
				} else {
					blinkOn = true;
				}
				if (blinkOn) {
					Actor.hudSprite.draw(graphics, 59 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 2, 0);
				} else {
					Actor.hudSprite.draw(graphics, 55 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 2, 0);
				}
			} else {
				Actor.hudSprite.draw(graphics, 55 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 2, 0);
			}
		}

		i += rowHeight << 1;
		drawRankPanel();
		i += rowHeight << 2;
		i += rowHeight * 3 / 4;
		if (screenClock > 3900) {
			int rankIcon = 0;
			if (rankTier == 0) {
				rankIcon = 0;
			} else if (rankTier < 3) {
				rankIcon = 1;
			} else {
				rankIcon = 2;
			}
			Actor.hudSprite.draw(graphics, 0x45 - rankIcon, 120, i, 0);
			i += rowHeight << 1;
			i += rowHeight * 1 / 4;
			drawTextId(513 - rankIcon, 0, 120, i, 17);
		}
		if (screenClock > 4400 && (frameClock & 0x1ff) <= 255L && resultsSeconds > 2) {
			drawTextId(92, 0, 120, CANVAS_HEIGHT - (rowHeight << 1), 17);
		}
		drawBanner(27, false);
	}

	private static void drawTimePanel(int y) {
		int seconds,time = 0;
		
		if (objectiveKind == 5) {
			time = objectiveTimeLimits[groupObjectives[currentStage][currentLevel]] * 1000 - (int) elapsedMillis;
			for (int i = 0; i < checkpointTracks[groupObjectives[currentStage][currentLevel]].length - 1; i++) {
				time += objectiveBonusSeconds[groupObjectives[currentStage][currentLevel]] * 1000;
			}

		} else {
			time = (int) elapsedMillis;
		}
		seconds=time/1000;
		String timeText = formatTime(seconds);
		drawTiledBackground(graphics);
		drawTitlePanel();
		if (screenClock > 500) {
			drawTextId(105, 1, 5, 200, 20);
			drawString(timeText, 1, 235, 200, 24);
		}
		drawBanner(27, false);
	}

	private static void drawBonusPanel(int y, int rowHeight) {
		int i = y;

		graphics.setColor(bannerColor2);
		graphics.fillRect(0, 0, CANVAS_WIDTH, 74);
		if (bannerPixels == null || bannerPixels.length != CANVAS_WIDTH * (rowHeight << 4)) {
			bannerPixels = new int[CANVAS_WIDTH * (rowHeight << 4)];
			for (int p = 0; p < CANVAS_WIDTH * (rowHeight << 4); p++) {
				bannerPixels[p] = 0xc4403c47;
			}
		}

		graphics.drawRGB(bannerPixels, 0, CANVAS_WIDTH, 0, 29, CANVAS_WIDTH, rowHeight << 4, true);
		fillGradient(graphics, 0, 29, CANVAS_WIDTH, 21, 0xff9861, 0xffef61, true);
		graphics.setColor(0x202020);
		graphics.drawLine(0, 51, CANVAS_WIDTH, 51);
		graphics.setColor(0xfcb244);
		graphics.drawLine(0, 29, CANVAS_WIDTH, 29);
		graphics.drawLine(0, 50, CANVAS_WIDTH, 50);
		graphics.drawLine(0, 29 + (rowHeight << 4), CANVAS_WIDTH, 29 + (rowHeight << 4));

		drawTextId(objectiveNames[groupObjectives[currentStage][currentLevel - 1]], 0, 5, 39, 6);
		if (screenClock / 20 < 80) {
			graphics.setColor(0xffffff);
			graphics.fillRect(screenClock / 20, 2 + i, 80, 3);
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
			if (screenClock > 1000) {
				drawTextBytes(concat("\f0".getBytes(), MathUtil.getText(504)), 1, 5, i, 20);
				drawString("\f1$"
						.concat(formatNumber(earnedReward)), 1, 235, i,
						24);
				i += rowHeight;
			}
			if (screenClock > 1500) {
				drawTextBytes(concat("\f0".getBytes(), MathUtil.getText(505)), 1, 5, i, 20);
				drawString("\f1$"
						.concat(formatNumber(earnedShotBonus)), 1, 235, i,
						24);
				i += rowHeight;
			}
			if (screenClock > 2000) {
				drawTextBytes(
						concat(
								concat("\f0".getBytes(), MathUtil.getText(506)),

								concat(" \f1".concat(
										String.valueOf(!metricUnits ? (earnedDistance * 3937) / 1200
												: earnedDistance)).concat(" ").getBytes(),

								MathUtil
										.getText(metricUnits ? 32 : 34))),
						1, 5, i, 20);
				drawString("$"
						.concat(formatNumber(earnedDistance)), 1, 235, i,
						24);
				i += rowHeight;
			}
			if (screenClock > 2500) {
				if (objectiveTimeLimits[objectiveIndex] > 0) {
					drawTextBytes(
							concat(concat("\f0".getBytes(), MathUtil.getText(507)), " \f1"
									.getBytes()), 1, 5, i, 20);
					drawString("$"
							.concat(formatNumber(earnedTimeBonus)), 1, 235,
							i,
							24);
					i += rowHeight;
				} else {
					screenClock += 500;
				}
			}
			if (screenClock > 3000) {
				drawTextBytes(
						concat(concat("\f0".getBytes(), MathUtil.getText(508)), " \f1".getBytes()),
						1, 5, i, 20);
				drawString("$"
						.concat(formatNumber(earnedOther)), 1, 235, i,
						24);
				i += rowHeight << 1;
			}
			String s = "$0";
			if (screenClock > 3500) {
				if (garageBill > 0) {
					s = "-$"
							.concat(formatNumber(garageBill));
				}
				drawTextBytes(
						concat(concat("\f0".getBytes(), MathUtil.getText(509)), " \f1".getBytes()),
						1, 5, i, 20);
				drawString(s, 1, 235, i, 24);
				i += rowHeight;
			}
			s = "$0";
			if (screenClock > 4000) {
				if (policeFine > 0) {
					s = "-$"
							.concat(formatNumber(policeFine));
				}
				drawTextBytes(
						concat(concat("\f0".getBytes(), MathUtil.getText(510)), " \f1".getBytes()),
						1, 5, i, 20);
				drawString(s, 1, 235, i, 24);
				i += rowHeight;
			}
			s = "$0";
			if (screenClock > 4500) {
				if (paintShopBill > 0) {
					s = "- $"
							.concat(formatNumber(paintShopBill));
				}
				drawTextBytes(
						concat(concat("\f0".getBytes(), MathUtil.getText(107)), " \f1".getBytes()),
						1, 5, i, 20);
				drawString(s, 1, 235, i, 24);
				i += rowHeight;
			}
		} catch (Exception exception) {
		}
		if (screenClock > 4500) {
			graphics.setColor(0xffffff);
			graphics.drawLine(180, i, 235, i);
			i += rowHeight >> 1;
		}
		if (screenClock > 6000) {
			drawTextId(102, 1, 5, i, 20);
			drawString("\f1$"
					.concat(formatNumber((int) grandTotal)).concat(
							"\f0"), 1, 235, i, 24);
		}
		if ((frameClock & 0x1ff) <= 255L && resultsSeconds > 2) {
			drawTextId(92, 0, 120, y + (rowHeight << 3) + (rowHeight << 2)
					+ (rowHeight >> 1), 17);
		}
		for (int slot = 0; slot < groupObjectiveCounts[currentStage]; slot++) {
			if (slot < currentLevel - 1) {
				Actor.hudSprite.draw(graphics, 59 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 34, 0);
			} else if (slot == currentLevel - 1) {
				if (screenClock < 8000) {
					blinkOn = !blinkOn;
				} else {
					blinkOn = true;
				}
				if (blinkOn) {
					Actor.hudSprite.draw(graphics, 59 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 34, 0);
				} else {
					Actor.hudSprite.draw(graphics, 55 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 34, 0);
				}
			} else {
				Actor.hudSprite.draw(graphics, 55 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 34, 0);
			}
		}

		bannerSprites[1].palette = 0;
		bannerSprites[0].palette = 0;
		drawBanner(27, false);
	}

	private static void drawRowsPanel(int y, int rowHeight) {
		int i = y + rowHeight;
		if (bannerPixels == null || bannerPixels.length != CANVAS_WIDTH * (rowHeight * 10)) {
			bannerPixels = new int[CANVAS_WIDTH * (rowHeight * 10)];
			for (int p = 0; p < CANVAS_WIDTH * (rowHeight * 10); p++) {
				bannerPixels[p] = 0xc4403c47;
			}
		}

		graphics.drawRGB(bannerPixels, 0, CANVAS_WIDTH, 0, 87, CANVAS_WIDTH, rowHeight * 10, true);
		fillGradient(graphics, 0, 87, CANVAS_WIDTH, 21, 0xff9861, 0xffef61, true);
		graphics.setColor(0x202020);
		graphics.drawLine(0, 109, CANVAS_WIDTH, 109);
		graphics.setColor(0xfcb244);
		graphics.drawLine(0, 87, CANVAS_WIDTH, 87);
		graphics.drawLine(0, 108, CANVAS_WIDTH, 108);
		graphics.drawLine(0, 87 + rowHeight * 10, CANVAS_WIDTH, 87 + rowHeight * 10);

		drawTextId(objectiveNames[groupObjectives[currentStage][currentLevel - 1]], 0, 5, 93, 20);

		for (int slot = 0; slot < groupObjectiveCounts[currentStage]; slot++) {
			if (slot < currentLevel - 1) {
				Actor.hudSprite.draw(graphics, 59 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 92, 0);
			} else if (slot == currentLevel - 1 && screenClock >= 1000) {
				if (screenClock >= 1000 && screenClock < 6000) {
					blinkOn = !blinkOn;
				} else {
					blinkOn = true;
				}
				if (blinkOn) {
					Actor.hudSprite.draw(graphics, 59 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 92, 0);
				} else {
					Actor.hudSprite.draw(graphics, 55 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 92, 0);
				}
			} else {
				Actor.hudSprite.draw(graphics, 55 + slot, 239 - (groupObjectiveCounts[currentStage] - slot) * 15, 92, 0);
			}
		}

		i += rowHeight + (rowHeight << 1);
		drawTitlePanel();
		if ((frameClock & 0x1ff) <= 255L && resultsSeconds > 2) {
			drawTextId(92, 0, 120, i, 17);
		}
		drawBanner(27, false);
	}

	private static void drawCenteredGauge() {
		int percent = 0;
		if (objectiveCounterLimits[groupObjectives[currentStage][currentLevel]] != 0) {
			percent = (objectiveCounterLimits[groupObjectives[currentStage][currentLevel]]
					- objectiveCounters[groupObjectives[currentStage][currentLevel]]) * 100
					/ objectiveCounterLimits[groupObjectives[currentStage][currentLevel]];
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

	private static void drawCompletionBar() {
		int percent = 0;
		if (objectiveCounterLimits[groupObjectives[currentStage][currentLevel]] != 0) {
			percent = (objectiveCounterLimits[groupObjectives[currentStage][currentLevel]]
					- objectiveCounters[groupObjectives[currentStage][currentLevel]]) * 100
					/ objectiveCounterLimits[groupObjectives[currentStage][currentLevel]];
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

	private static void drawHealthBar(int percent) {
		int labelWidth = 0;
		if (objectiveHudLabels[objectiveIndex] > 0) {
			byte[] label = MathUtil.getText(objectiveHudLabels[objectiveIndex]);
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

	private static void drawDistanceBar() {
		int percent = 100 * computeDistance(player) / objectiveCounters[objectiveIndex];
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
		drawTextBetweenFrames(94, 0, 120, 95, 17, graphics, Actor.hudSprite, 73, 100);
	}

	private static void drawStatusBar() {
		drawSideIcons(false);
	}

	private static void drawTimeGauge() {
		int percent = 0;
		if (objectiveCounterLimits[objectiveIndex] != 0) {
			percent = 100 * (objectiveCounterLimits[objectiveIndex] * 1000 - holdOutTime) / (objectiveCounterLimits[objectiveIndex] * 1000);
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

	private static void drawTitlePanel() {
		int panelY;
		if (screenMode == 85) {
			panelY = 77;
		} else if (screenMode == 72) {
			int candidateY;
			if (screenClock < 500) {
				candidateY = 77;
			} else if ((stage != 1 || currentStage <= 1 && (currentStage != 1 || currentLevel < 1)) && stage <= 1
					|| quickPlay) {
				candidateY = 132;
			} else {
				candidateY = 74;
			}

			panelY = candidateY;
		} else if ((stage != 1 || currentStage <= 1 && (currentStage != 1 || currentLevel < 1)) && stage <= 1
				|| quickPlay) {
			panelY = 132;
		} else {
			panelY = 74;
		}

		drawTextBetweenFrames(95, 0, 120, panelY, 17, graphics, Actor.hudSprite, 73, panelY + 5);
	}

	private static void drawSideIcons(boolean hideActions) {
		boolean highlighted = (objectiveKind == 9 || objectiveKind == 10) && screenMode != 72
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

				Actor.iconSheet.draw(graphics, 3 + player.weapon, 240, 0, 0);
			} else {
				int frame;
				if (nitroCount == 0) {
					Actor.hudSprite.draw(graphics, 3, 118, 0, 0);
					frame = 66;
				} else {
					frame = 3;
				}

				Actor.hudSprite.draw(graphics, frame, 118, 0, 0);
			}
		}

	}

    private static void clipToSprite(Sprite sprite, int frame, int x, int y, int flags) {
        int[] bounds = new int[4];
        sprite.getBounds(bounds, frame, x, y, flags);
        setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }

    static final int scaleSpeed(int speed)
    {
        if(speed == 0)
            return 0;

        return ((metricUnits ? (speed * 36 / 10):(speed * 2237 / 1000)) >> 12);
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

    static void renderRoad() {
        int sliceOffset = 0;
        int startIdx = player.segment - 2;

        int endIdx = player.segment + 10;

        // Lower the starting height by the slopes of the segments drawn behind the player
        for (int j = startIdx; j < player.segment; j++) {
            if (j >= 0 && j < segmentCounts[player.track]) {
                sliceOffset -= MathUtil.sinTable[512 - heightData[segmentOffsets[player.track] + j] & 0x000007FF] << 10 >> 12;
            }
        }

        boolean sideCamera = ((cameraSide == 1) || (cameraSide == 3));
        for (int j = startIdx; j < endIdx; j++) {

            int junctionRow;
            int bufferRow;
            if (j < 0) {
                junctionRow = player.reversed ? -j - 1 : cameraPosition + j;
                bufferRow = cameraPosition + j + segmentCounts[player.track];
            } else {
                junctionRow = player.reversed ? cameraPosition - (j - segmentCounts[player.track]) - 1 : j - segmentCounts[player.track];
                bufferRow = j;
            }
            if (!sideCamera) {
                junctionRow += cameraPosition;
            }

            int rowColor = (((player.reversed || j < 0) ? j + 1 : j) % 2) == 0 ? colorBack : colorFront;

            byte[] data;
            int index;
            if ((j >= 0) && (j < segmentCounts[player.track])) {
                data = columnKinds[player.track];
                index = j;
            } else {
                data = groupFlags[junctionAhead];
                index = junctionRow;
            }

            int group = data[index] & 15;

            int parity = ((player.reversed || j < 0) ? j : j + 1) & 1;
            int rightColor = player.reversed ? edgeColorsLeft[group][parity] : edgeColorsRight[group][parity];
            int leftColor = !player.reversed ? edgeColorsLeft[group][parity] : edgeColorsRight[group][parity];
            int leftBandWidth = !player.reversed ? bandRight[group] : bandLeft[group];
            int rightBandWidth = !player.reversed ? bandLeft[group] : bandRight[group];

            int roadY = -cameraHeight2 - (segmentCounts[player.track] << 10) + (j << 10);
            int rowEnd = roadY + rowLength;

            int rise = 0;
            if ((j >= 0) && (j < segmentCounts[player.track])) {
                rise = MathUtil.sinTable[512 - heightData[segmentOffsets[player.track] + j] & 0x000007FF] << 10 >> 12;
            }

            {
                columnBuffer[bufferRow << 1] = triangleRecordCount;
                addRecord(-halfRoadWidth, roadY, sliceOffset, halfRoadWidth, rowEnd, sliceOffset + rise, -halfRoadWidth, rowEnd, sliceOffset + rise, rowColor, 0x0002 | 0x0200);
                addRecord(-halfRoadWidth, roadY, sliceOffset, halfRoadWidth, roadY, sliceOffset, halfRoadWidth, rowEnd, sliceOffset + rise, rowColor, 0x0002 | 0x0200);
                addRecord(-halfRoadWidth - leftBandWidth, roadY, sliceOffset, -halfRoadWidth, rowEnd, sliceOffset + rise, -halfRoadWidth - leftBandWidth, rowEnd, sliceOffset + rise, leftColor, 0x0002 | 0x0200);
                addRecord(-halfRoadWidth - leftBandWidth, roadY, sliceOffset, -halfRoadWidth, roadY, sliceOffset, -halfRoadWidth, rowEnd, sliceOffset + rise, leftColor, 0x0002 | 0x0200);
                addRecord(halfRoadWidth + rightBandWidth, roadY, sliceOffset, halfRoadWidth + rightBandWidth, rowEnd, sliceOffset + rise, halfRoadWidth, rowEnd, sliceOffset + rise, rightColor, 0x0002 | 0x0200);
                addRecord(halfRoadWidth + rightBandWidth, roadY, sliceOffset, halfRoadWidth, rowEnd, sliceOffset + rise, halfRoadWidth, roadY, sliceOffset, rightColor, 0x0002 | 0x0200);
            }

            if ((j >= 0) && (j < segmentCounts[player.track])) {
                drawRoadSegment(firstSlotHeight, -1, j, true, 128, 0, -cameraHeight2 - (segmentCounts[player.track] << 10), sliceOffset, heightData[segmentOffsets[player.track] + j], true, player.reversed);

                columnBuffer[(bufferRow << 1) + 1] = triangleRecordCount;
                drawRoadSegment(curveData[player.track][j], columnKinds[player.track][j], j, true, 256, 0, -cameraHeight2 - (segmentCounts[player.track] << 10), sliceOffset, heightData[segmentOffsets[player.track] + j], true, false);
                sliceOffset += rise;
            } else {
                drawRoadSegment(detailTable[junctionAhead][junctionRow], -1, j, true, 128, 0, -cameraHeight2 - (segmentCounts[player.track] << 10), sliceOffset, 0, true, player.reversed);

                columnBuffer[(bufferRow << 1) + 1] = triangleRecordCount;
                drawRoadSegment(edgeBuffer[junctionAhead][junctionRow], -1, j, true, 256, 0, -cameraHeight2 - (segmentCounts[player.track] << 10), sliceOffset, 0, true, player.reversed);
            }
        }
    }

    private static void expireHazard() {
        if (objectCount > 0) {
            for (int index = 0; index < 9; index++) {
                if (objectSegments[hazardSlot] == rowSegments[index]) {
                    return;
                }
            }
            objectCount--;
        }
    }

    private static void spawnHazard() {
        boolean side = MathUtil.randomRange(0, 2) == 0;
        if (!canEnterSegment(rowSegments[9], side)) {
            return;
        }
        if (objectCount < 1) {
            objectSegments[hazardSlot] = rowSegments[9];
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
