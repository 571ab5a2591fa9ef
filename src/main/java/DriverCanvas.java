import javax.microedition.lcdui.Canvas;

public final class DriverCanvas extends Canvas implements Runnable {
   static final int[] rowIds;
   static boolean paused;
   static Sprite[] bannerSprites;
   static int bestScore2;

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
