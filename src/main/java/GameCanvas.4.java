import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static final int[] rowIds;
   static int menuIndex;
   static Image backdrop;
   static Image backgroundImage2;
   static Image bgImageD;
   static int[] cellOffsets;
   static int currentNode;
   static byte[] dataBuffer;
   static boolean bonusShown;
   static boolean flagQ3;
   static int cursorX3;
   static int countdown2;
   static boolean compact;
   static int[] rowWidths;
   static Sprite[] bannerSprites;
   static int actionFrame;
   static int actionIndex;
   static int[] cacheTable;

   // Runs one loading step per call and advances to the next; returns true once every step is done.
   private static boolean runStage() throws Exception {
      System.gc();
      switch(actionFrame) {
      case 1:
         try {
            MathUtil.openPack("/4");
            MathUtil.loadBank(0 + menuIndex);
            MathUtil.closePack();
         } catch (Exception ignored) {
         }
         break;
      case 2:
         for(int i = 0; i < cellOffsets.length; ++i) {
            cellOffsets[i] = 0;
         }
         break;
      case 3:
         if (compact) {
            compact = false;
            saveGame(false);
         } else if (!bonusShown && flagQ3) {
            saveGame(true);
         } else {
            saveGame(true);
            saveGame(false);
         }

         bonusShown = false;
         cursorX3 = 10;
         countdown2 = 0;
         break;
      case 4:
         MathUtil.openPack("/5");
         break;
      default:
         break;
      case 5:
         if (backdrop == null) {
            backdrop = MathUtil.loadImage(13);
         }

         if (backgroundImage2 == null) {
            backgroundImage2 = backdrop;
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
         bgImageD = MathUtil.loadImage(15);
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
         loadSpriteSlot(47, true);
         break;
      case 13:
         loadSpriteSlot(3, true);
         break;
      case 14:
         MathUtil.closePack();
         break;
      case 15:
         rowWidths = new int[7];
         break;
      case 16:
         MathUtil.openPack("/7");
         MathUtil.loadEntry(0);
         MathUtil.loadEntry(11);
         MathUtil.loadEntry(12);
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

   private static void resetState2() throws Exception {
      for(int i = 0; i < 51; ++i) {
         if (i != 48) {
            unloadSprite(i);
         }
      }

      for(int i = 0; i < cellOffsets.length; ++i) {
         cellOffsets[i] = 0;
      }

      MathUtil.resetPack();
      MathUtil.freeBank(0);
      MathUtil.freeEntry(0);
      MathUtil.freeEntry(11);
      MathUtil.freeEntry(12);
      MathUtil.releaseAll();
      bgImageD = null;
      dataBuffer = null;
   }
}
