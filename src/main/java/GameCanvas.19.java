import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static final int[] MENU_TEXT_IDS = new int[]{30, 31, 32, 33, 34};
   static final int[] SUBMENU_TEXT_IDS = new int[]{31, 32, 33, 34};
   static final int[] LAYOUT_VALUES;
   static final int[] POSITION_VALUES;
   static final int[] STATE_VALUES;
   static final int[][] PAIR_TABLE;
   static Graphics graphics;
   static byte[] textBuffer;
   static byte[] lineBuffer;
   static int loadStep;
   static int menuMode;
   static int menuPhase;
   static boolean menuDirty;
   static int transitionValue;
   static int languageIndex;
   static int scrollOffset;
   static int[] selection;
   static int previousItem;
   static boolean[] redrawFlags;
   static int menuLevel;
   static int menuCount;
   static boolean inGame;
   static int itemCount;
   static boolean skipHints;
   static byte[] itemCounts;
   static int cursorX;
   static int cursorY;
   static boolean nonDefaultLanguage;
   static Sprite[] sprites;
   static Sprite[] fontSprites;
   static int markerX;
   static int markerY;
   static Image[] images;
   static boolean[][] flagGrid;
   static int extraCount;
   static byte[][] loadingLabels;
   static Image hintImage;
   static boolean skippedLoading;

   private static void drawLoading(boolean backgroundOnly) {
      int index = 0;
      skippedLoading = false;
      System.out.println("Game Loading.......");
      if(!backgroundOnly) {
         for(int item = 0; item < itemCount; ++item) {
            index += itemCounts[item];
         }

         if((index += extraCount) == 0 && !inGame) {
            skippedLoading = true;
            drawMainMenu(graphics);
            return;
         }
      }

      setClipRect(0, 0, 240, 320);
      if(backgroundOnly) {
         drawBackground(true);
      } else {
         try {
            drawMenuBackground(graphics);
         } catch (Exception e) {
         }

         int unusedIndex = 0;
         // Loading hints: title and body text ids, then stage, image and sprite indexes (-1 for none).
         short[][] hints = new short[][]{{(short)445, (short)446, (short)-1, (short)1, (short)-1, (short)-1}, {(short)455, (short)456, (short)7, (short)-1, (short)-1, (short)4}, {(short)427, (short)428, (short)-1, (short)-1, (short)-1, (short)4}, {(short)431, (short)432, (short)-1, (short)-1, (short)-1, (short)4}, {(short)447, (short)448, (short)-1, (short)0, (short)-1, (short)-1}, {(short)463, (short)464, (short)-1, (short)-1, (short)3, (short)-1}, {(short)461, (short)462, (short)-1, (short)-1, (short)1, (short)-1}, {(short)435, (short)436, (short)-1, (short)-1, (short)-1, (short)4}, {(short)457, (short)458, (short)10, (short)-1, (short)-1, (short)5}, {(short)437, (short)438, (short)-1, (short)-1, (short)-1, (short)5}, {(short)449, (short)450, (short)-1, (short)2, (short)-1, (short)-1}, {(short)465, (short)466, (short)-1, (short)-1, (short)2, (short)-1}, {(short)429, (short)430, (short)-1, (short)-1, (short)-1, (short)5}, {(short)433, (short)434, (short)-1, (short)-1, (short)-1, (short)5}, {(short)451, (short)452, (short)-1, (short)4, (short)-1, (short)-1}, {(short)459, (short)460, (short)12, (short)-1, (short)-1, (short)6}, {(short)467, (short)468, (short)-1, (short)-1, (short)0, (short)-1}, {(short)439, (short)440, (short)-1, (short)-1, (short)-1, (short)6}, {(short)441, (short)442, (short)-1, (short)-1, (short)-1, (short)6}, {(short)469, (short)470, (short)-1, (short)-1, (short)-1, (short)6}, {(short)443, (short)444, (short)-1, (short)-1, (short)-1, (short)6}, {(short)453, (short)454, (short)-1, (short)3, (short)-1, (short)-1}};
         if(inGame) {
            for(int row = 0; row < hints.length; ++row) {
               if(getStageIndex() == hints[row][3]) {
                  index = row;
                  row = hints.length;
               }
            }
         }

         if(!skipHints && index < hints.length) {
            try {
               if(sprites[50] == null && hints[index][3] != -1) {
                  try {
                     MathUtil.openArchive("/6");
                     loadSpriteSlot(50, true);
                     MathUtil.closeArchive();
                  } catch (Exception e) {
                  }
               }

               if(hintImage == null && hints[index][2] != -1) {
                  try {
                     MathUtil.openArchive("/5");
                     hintImage = MathUtil.loadImage(hints[index][2]);
                     MathUtil.closeArchive();
                  } catch (Exception e) {
                  }
               }

               if(hintImage != null) {
                  for(int x = 0; x < 240; x += 176) {
                     try {
                        graphics.drawImage(hintImage, x, 293, 36);
                     } catch (Exception e) {
                     }
                  }

                  hintImage = null;
                  System.gc();
               }

               if(hints[index][4] != -1 && sprites[7 + hints[index][4]] == null) {
                  try {
                     MathUtil.openArchive("/6");
                     loadSpriteSlot(7 + hints[index][4], false);
                     sprites[7 + hints[index][4]].mode = 2;
                     MathUtil.closeArchive();
                  } catch (Exception e) {
                  }
               }

               if(hints[index][4] != -1 && sprites[7 + hints[index][4]] != null) {
                  try {
                     sprites[7 + hints[index][4]].paint(graphics, 1, 0, 220, 0);
                     unloadSprite(7 + hints[index][4]);
                     System.gc();
                  } catch (Exception e) {
                  }
               }

               if(hints[index][5] != -1 && sprites[hints[index][5]] == null) {
                  try {
                     MathUtil.openArchive("/6");
                     loadSpriteSlot(hints[index][5], false);
                     MathUtil.closeArchive();
                  } catch (Exception e) {
                  }
               }

               if(hints[index][5] != -1 && sprites[hints[index][5]] != null) {
                  try {
                     sprites[hints[index][5]].paint(graphics, 0, 6, 310, 0);
                     unloadSprite(hints[index][5]);
                     System.gc();
                  } catch (Exception e) {
                  }
               }
            } catch (Exception e) {
            }

            try {
               drawTextById(hints[index][0], 0, 13, 50, 20);
               drawTextBytesAlt(wrapText(MathUtil.getText(hints[index][1]), 1, 220), 1, 13, 74, 20);
            } catch (Exception e) {
            }
         } else {
            try {
               drawTextById(425, 0, 13, 52, 20);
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
            String openArchive = MathUtil.getOpenArchive();
            boolean wasOpen = MathUtil.isArchiveOpen("/6");
            if(openArchive != null && openArchive != "/6") {
               MathUtil.closeArchive();
            }

            if(!wasOpen) {
               MathUtil.openArchive("/6");
            }

            loadSpriteSlot(49, true);
            if(!wasOpen) {
               MathUtil.closeArchive();
            }

            if(openArchive != null && openArchive != "/6") {
               MathUtil.openArchive(openArchive);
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
         sprites[49].paintFrame(graphics, 0, left, top, 0);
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
         graphics.setClip(0, 0, 240, 320);
         sprites[49].paint(graphics, 2, left, top, 0);
         drawTextBytes(concatBytes(loadingLabels[languageIndex], new StringBuffer().append(" ").append(100 * done / total).append("%").toString().getBytes()), 1,
                 left + (width >> 1), top + height - 1, 17);
         graphics.setClip(left, top, width * done / total, height);
         sprites[49].paintFrame(graphics, 1, left, top, 0);
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   private static void updateHasSelection() {
      nonDefaultLanguage = languageIndex != 0;
   }

   private static void drawMenuItems(int[] textIds) {
      if(menuDirty) {
         restoreBackgroundAt(0, 0 + selection[menuLevel] * 19);
         menuDirty = false;
         menuPhase = 0;
         setClipRect(0, 0, 240, 320);
         drawBackground(false);
      }

      if(menuPhase == 0) {
         if(transitionValue < 4096) {
            setClipRect(0, 0, 240, 320);
            followTransitions(true, true);
            ++menuPhase;
         }

         fontSprites[0].mode = 0;

         for(int row = 0; row < textIds.length; ++row) {
            fontSprites[0].mode = 0;
            drawTextById(textIds[row], 0, 18, 145 + row * 19, 6);
         }

         redrawFlags[menuLevel] = true;
      }

      if(menuPhase == 1) {
         if(redrawFlags[1]) {
            eraseRow(cursorY);
            drawTextById(textIds[previousItem], 0, 18, 145 + previousItem * 19, 6);
         }

         drawCursor(18, 145 + selection[menuLevel] * 19);
         drawRowFrame(cursorX, cursorY, true, 0);
         drawTextById(textIds[selection[menuLevel]], 0, 18, 145 + selection[menuLevel] * 19, 6);
      }

      redrawFlags[menuLevel] = false;
   }
}
