import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DriverCanvas extends Canvas implements Runnable {
   static final int[] rowIds;
   static boolean paused;
   static long animTick;
   static long elapsedTicks;
   static int menuIndex;
   static boolean gameStarted;
   static int menuTab;
   static boolean bonusShown;
   static boolean careerActive;
   static int stage;
   static int bestScore;
   static boolean compact;
   static byte[] counters;
   static boolean fastTiming;
   static boolean soundOn;
   static int lives;
   static boolean effectsOn;
   static Sprite[] bannerSprites;
   static int bestScore2;
   static boolean hasTarget;
   static int currentStage;
   static int currentLevel;
   static int bestLevelA;
   static int bestLevelB;
   static int bestLevelC;
   static byte[] bigBuffer;
   static int comboLevel;
   static int bonusTotal;
   static int bestScore3;
   static int recordedTotal;
   static int collectedTotal;
   static long playTimeUnits;
   static int playSeconds;
   static boolean bonusUnlocked;
   static boolean extraUnlocked;
   static byte keyCodeA;
   static byte keyCodeB;
   static byte keyCodeC;
   static byte keyCodeD;
   static byte keyCodeE;
   static byte[] carUpgrades;
   static boolean storageBusy;

   // Writes the save record when write is true, otherwise loads it.
   private static boolean saveGame(boolean write) {
      if (bonusShown && write) {
         return false;
      } else {
         byte[] prevHeader = null;
         if (write && (!hasTarget || compact || !careerActive)) {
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
               data[1] = (byte)bestScore;
               data[2] = (byte)menuIndex;
               data[3] = (byte)(fastTiming ? 1 : 0);
               data[6] = (byte)lives;
               data[4] = (byte)(soundOn ? 1 : 0);
               data[5] = (byte)(effectsOn ? 1 : 0);
               data[7] = (byte)(gameStarted ? 1 : 0);
               playSeconds = (int)((long)playSeconds + (animTick / 1000L - elapsedTicks / 1000L));
               elapsedTicks = animTick;
               if (bonusTotal > 99999999) {
                  bonusTotal = 99999999;
               }

               if (collectedTotal > 99999999) {
                  collectedTotal = 99999999;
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

               data[17] = (byte)(bonusTotal >> 24 & 255);
               data[18] = (byte)(bonusTotal >> 16 & 255);
               data[19] = (byte)(bonusTotal >> 8 & 255);
               data[20] = (byte)(bonusTotal >> 0 & 255);
               data[21] = (byte)(collectedTotal >> 24 & 255);
               data[22] = (byte)(collectedTotal >> 16 & 255);
               data[23] = (byte)(collectedTotal >> 8 & 255);
               data[24] = (byte)(collectedTotal >> 0 & 255);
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
               if (hasTarget && !compact && careerActive) {
                  data[8] = (byte)stage;
                  data[9] = (byte)currentStage;
                  data[10] = (byte)currentLevel;
                  data[11] = (byte)bestLevelA;
                  data[12] = (byte)bestLevelB;
                  data[13] = (byte)bestLevelC;
               } else if (prevHeader != null) {
                  data[8] = prevHeader[0];
                  data[9] = prevHeader[1];
                  data[10] = prevHeader[2];
                  data[11] = prevHeader[3];
                  data[12] = prevHeader[4];
                  data[13] = prevHeader[5];
               }

               data[14] = (byte)comboLevel;
               data[15] = (byte)(bonusUnlocked ? 1 : 0);
               data[16] = (byte)(extraUnlocked ? 1 : 0);
               if (counters[stage] < currentStage + 1) {
                  counters[stage] = (byte)(currentStage + 1);
               }

               System.arraycopy(counters, 0, data, 41, 4);
               data[45] = keyCodeA;
               data[46] = keyCodeB;
               data[47] = keyCodeC;
               data[48] = keyCodeD;
               data[49] = keyCodeE;
               System.arraycopy(carUpgrades, 0, data, 50, 5);
               System.arraycopy(bigBuffer, 0, data, 55, 144);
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
                  bestScore = record[1];
                  menuIndex = record[2];
                  fastTiming = record[3] != 0;
                  soundOn = record[4] != 0;
                  effectsOn = record[5] != 0;
                  lives = record[6];
                  gameStarted = record[7] != 0;
                  stage = record[8];
                  currentStage = record[9];
                  currentLevel = record[10];
                  bestLevelA = record[11];
                  bestLevelB = record[12];
                  bestLevelC = record[13];
                  comboLevel = record[14];
                  bonusUnlocked = record[15] == 1;
                  extraUnlocked = record[16] == 1;
                  bonusTotal = (record[17] & 255) << 24 | (record[18] & 255) << 16 | (record[19] & 255) << 8 | (record[20] & 255) << 0;
                  collectedTotal = (record[21] & 255) << 24 | (record[22] & 255) << 16 | (record[23] & 255) << 8 | (record[24] & 255) << 0;
                  bestScore3 = (record[25] & 255) << 24 | (record[26] & 255) << 16 | (record[27] & 255) << 8 | (record[28] & 255) << 0;
                  recordedTotal = (record[29] & 255) << 24 | (record[30] & 255) << 16 | (record[31] & 255) << 8 | (record[32] & 255) << 0;
                  playTimeScore = (record[33] & 255) << 24 | (record[34] & 255) << 16 | (record[35] & 255) << 8 | (record[36] & 255) << 0;
                  playTimeUnits = playTimeScore * 1024 / 5;
                  playSeconds = (record[37] & 255) << 24 | (record[38] & 255) << 16 | (record[39] & 255) << 8 | (record[40] & 255) << 0;
                  System.arraycopy(record, 41, counters, 0, 4);
                  keyCodeA = record[45];
                  keyCodeB = record[46];
                  keyCodeC = record[47];
                  keyCodeD = record[48];
                  keyCodeE = record[49];
                  System.arraycopy(record, 50, carUpgrades, 0, 5);
                  System.arraycopy(record, 55, bigBuffer, 0, 144);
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

   private static int loadInstrument(int index, Car actor) {
      int result = -1;

      try {
         int entry = index & 127;
         ResourceReader.open("/8");
         ResourceReader.seek(entry);
         if (actor.slot != 0) {
            actor.reset(0, 0, 0, 0, 0);
         }

         result = ResourceReader.readUnsigned();
         ResourceReader.readUnsigned();
         actor.maxSpeed = ResourceReader.readByte() << 12;
         actor.acceleration = ResourceReader.scale(ResourceReader.readByte(), 8);

         for (int gear = 0; gear < 5; ++gear) {
            int value = ResourceReader.readByte();
            // the first entry is stored with the opposite sign
            if (gear == 0) {
               value = -value;
            }

            actor.gearRatios[gear] = (value << 12) * 10 / 36;
         }

         int pointCount = ResourceReader.readUnsigned();
         actor.shiftPoints = new int[pointCount + 1];
         actor.shiftPoints[0] = 0;

         for (int point = 0; point < pointCount; ++point) {
            int value = ResourceReader.readByte();
            actor.shiftPoints[point + 1] = (value << 12) * 10 / 36;
         }

         actor.params = new short[31];
         int value = (ResourceReader.readUnsigned() * 10 << 12) / 1000;
         actor.params[0] = (short)value;
         value = (ResourceReader.readUnsigned() * 10 << 12) / 1000;
         actor.params[1] = (short)value;
         actor.params[2] = (short)(ResourceReader.readUnsigned() * 100);
         actor.power = actor.params[2];
         actor.params[3] = (short)ResourceReader.readUnsigned();
         actor.params[14] = (short)ResourceReader.readUnsigned();
         actor.params[30] = (short)ResourceReader.readUnsigned();
         actor.params[4] = (short)ResourceReader.readUnsigned();
         actor.params[5] = (short)ResourceReader.readUnsigned();
         actor.params[6] = (short)ResourceReader.readUnsigned();
         actor.params[7] = (short)ResourceReader.readUnsigned();
         actor.params[8] = (short)ResourceReader.readUnsigned();
         actor.params[9] = (short)ResourceReader.readUnsigned();
         actor.params[10] = (short)ResourceReader.readUnsigned();
         value = ResourceReader.readUnsigned();
         actor.params[11] = (short)(value * 10);
         if (actor.slot == 0) {
            Car.sharedTables = new byte[11][];

            for (int table = 0; table < 11; ++table) {
               int length = ResourceReader.readUnsigned();
               Car.sharedTables[table] = new byte[length * 3];
               if (length > 0) {
                  ResourceReader.readBytes(Car.sharedTables[table], 0, length * 3);
               }
            }
         } else {
            // other cars skip the shared tables
            for (int table = 0; table < 11; ++table) {
               int length = ResourceReader.readUnsigned();
               ResourceReader.skip(length * 3);
            }
         }

         actor.extraCount = (byte)ResourceReader.readUnsigned();

         for (int extra = 0; extra < actor.extraCount; ++extra) {
            ResourceReader.readUnsigned();
         }

         actor.params[16] = (short)ResourceReader.readByte();
         actor.params[17] = (short)ResourceReader.readByte();
         actor.params[18] = (short)ResourceReader.readByte();
         actor.params[19] = (short)ResourceReader.readByte();
         actor.params[20] = (short)ResourceReader.readByte();
         actor.params[21] = (short)ResourceReader.readByte();
         actor.params[22] = (short)ResourceReader.readByte();
         actor.params[23] = (short)ResourceReader.readByte();
         actor.params[24] = (short)ResourceReader.readByte();
         actor.params[25] = (short)ResourceReader.readByte();
         actor.params[26] = (short)ResourceReader.readByte();
         actor.params[27] = (short)ResourceReader.readByte();
         actor.params[28] = (short)ResourceReader.readByte();
         actor.params[29] = (short)ResourceReader.readByte();
         if (actor.slot == 0 && entry != 5) {
            actor.applyUpgrade(carUpgrades[entry]);
         }
      } catch (Exception e) {
      }

      return result;
   }
}
