import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  private static final int CANVAS_WIDTH = 240;
  private static final int CANVAS_HEIGHT = 320;
  static final int[] optionIds = { 30, 31, 32, 33, 34 };
  static final int[] rowIds;
  static final int[][] actionTable;
  static final int[][] LAYOUT_SETTINGS;
  static Graphics graphics;

  static long frameTimer;
  static byte[] keyStates;
  static byte[] textBytes;
  static int frameCounter;
  static int animFrame;

  static int frameDelta;
  static long frameClock;
  static int phase;

  static boolean enableGC;
  static int frameStep;
  static Image imageBackground;

  static Image bgImageA;

  static boolean menuReady;
  static boolean bonusShown;

  static int stage;
  static int cursorX3;
  static int countdown2;

  static int bestScore;

  static byte itemCount;
  static byte[] counters;
  static Sprite[] sprites;

  static byte[][] chunkData;
  static Sprite[] bannerSprites;
  static short[][] decodeCoeffs;
  static int cameraHeight;

  static int cameraPhase;

  static int cameraAngle;

  static Image levelImage;

  static Image sideImage;

  static int hpBase;

  static int maxY;

  static int bonusLevel;
  static int moveCount;
  static int animX;
  static int animY;
  static int bestScore2;
  static long[] crossBuf;
  static int[] actorKinds;
  static boolean[][] actorTileFlags;
  static int[][] actorRoutes;
  static int[] spawnIds;
  static int[] spawnDelays;
  static int[] extraCount;
  static int[][] fillSide;
  static int[][] spawnCountsB;
  static int[][] spawnTimesB;
  static int[][] spawnWeights;
  static int[][] frameIndex;
  static int[][] extraSprite;
  static int[] costs;
  static int currentStage;
  static int currentLevel;
  static int gameState;
  static int stageIndex;
  static int cellIndex;
  static boolean skipExtraCell;
  static Image logoImage;

  static Actor[][] entityGrid;

  static Actor player;

  static int bonusTotal;
  static int[] cacheTable;

  private static boolean drawUpgradeMenu(int slot, int level, int index)
  {
    boolean full = false;
    int k;
    if (skipExtraCell) {
      for (k = index - 2; 
        (k > 0) && ((actorKinds[k] == 9) || (actorKinds[k] == 10)); k--);
    }
    else
    {
      for (k = index - 1; 
        (k > 0) && ((actorKinds[k] == 9) || (actorKinds[k] == 10)); k--);
    }

    sprites[50].draw(graphics, actorDirs[k] & 0x7F, 120, 140, 0);
    bannerSprites[1].palette = 0;

    drawTextId(529, 1, 120, 172, 24);
    drawBar(125, 172, 50, 5, player.stats[2] * 100 / 250000);

    drawTextId(530, 1, 120, 182, 24);
    drawBar(125, 182, 50, 5, player.rating * 100 / 3000);

    drawTextId(531, 1, 120, 192, 24);
    drawBar(125, 192, 50, 5, player.stats[17] * 100 / 16);

    drawTextId(532, 1, 120, 202, 24);
    drawBar(125, 202, 50, 5, player.stats[14] * 100 / 257);

    int i = -1; int j = -1;
    int m = 100; int i3 = 100;
    int n = 125; int i1 = 125;
    int i2 = 1; int i4 = 1;
    switch (1 << slot)
    {
    case 1:
    case 2:
    case 64:
      int i5 = 0; int i6 = 0;
      if (1 << slot == 1) {
        i5 = i6 = 16;
      }
      else if (1 << slot == 2) {
        i5 = i6 = 11;
      }
      else if (1 << slot == 64) {
        i5 = 0; i6 = 8;
      }

      i = 173;
      n += player.stats[2] * 100 / 250000 * 48 / 100 + 1;

      m = 250000;
      i2 = player.stats[2] * i5 / 100;

      j = 183;
      i1 += player.rating * 100 / 3000 * 48 / 100 + 1;

      i3 = 3000;
      i4 = player.rating * i6 / 100;
      break;
    case 16:
    case 32:
      int i7 = 0;
      if (1 << slot == 16) {
        i7 = 20;
      }
      else if (1 << slot == 32) {
        i7 = 14;
      }

      i = 193;
      n += player.stats[17] * 100 / 16 * 48 / 100 + 1;

      m = 16;
      i2 = player.stats[17] * i7 / 100;
      break;
    case 4:
    case 8:
      int i8 = 0;
      if (1 << slot == 4) {
        i8 = 16;
      }
      else if (1 << slot == 8) {
        i8 = 11;
      }

      i = 203;
      n += player.stats[14] * 100 / 257 * 48 / 100 + 1;

      m = 257;
      i2 = player.stats[14] * i8 / 100;
      break;
    default:
      break;
    }
    if (level < 1) {
      graphics.setColor(3335235);
    }

    int i9 = i2 * 48 / m + 1;

    graphics.fillRect(n, i, i9, 4);
    if (j >= 0) {
      i9 = i4 * 48 / i3 + 1;

      graphics.fillRect(i1, j, i9, 4);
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

      if (((stage != 1) || (
        (currentStage <= 1) && 
        ((currentStage != 1) || (currentLevel < 1)))) && 
        (stage <= 1) || 
        (bonusShown) || 
        (bonusTotal < costs[actorRoutes[(index - 1)][cellIndex]]) || 
        (costs[actorRoutes[(index - 1)][cellIndex]] <= 0)) {
        drawTextId(573, 0, 180, 225, 20);
      }
      else if (level < 4) {
        drawTextId(572, 0, 20, 225 + 21, 20);

        drawString(new StringBuffer().append("$").append(formatNumber(costs[actorRoutes[(index - 1)][cellIndex]])).toString(), 0, 180, 225, 20);
      }

      drawTextId(571, 0, 20, 225, 20);

      if (bonusTotal >= costs[actorRoutes[(index - 1)][cellIndex]]) {
        bannerSprites[0].palette = 1;
        drawString(new StringBuffer().append("$").append(formatNumber(bonusTotal)).toString(), 0, 180, 269, 20);

        bannerSprites[0].palette = 0;
      }
    }
    return full;
  }

  private static void initGearLevels()
  {
    counters[0] = 1;
    counters[1] = 7;
    counters[2] = 7;
    counters[3] = 7;
  }
}
