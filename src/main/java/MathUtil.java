import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

// The game's resources and arithmetic: the packs "/1".."/8" (one open at a time, entries by index, sequential
// reads), the text bank, the MIDI sound data, the sine table, random numbers and the angle of a vector.
//
// A pack is: u16 entry count, a big-endian u32 size per entry, then the entries one after the other.
// A text bank entry is: u16 text count, then per text a u16 length and its bytes.
final class MathUtil {
    // one full turn is 2048, 1.0 is 4096; sinTable[a] is the cosine of a and sinTable[512 - a] its sine: the road
    // renderer steps a row along cos and across sin of its heading, angle 0 being straight ahead
    static final short[] sinTable = new short[2048];
    // MIDI bytes of the sounds, by sound id
    static byte[][] soundData;
    private static String packName;
    private static byte[] pack;
    private static int[] entryStart;
    private static int position;
    private static byte[][] texts;
    // the entry of "/4" the texts were read from
    private static int bank;
    private static final Random random = new Random();

    static {
        for (int i = 0; i < 2048; i++) {
            // Rounds half up: sinTable[0] = 4096, sinTable[512] = 0 and sinTable[1024] = -4096.
            sinTable[i] = (short)Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    // Opens a pack of the jar; the pack open before is closed.
    static void openPack(String name) throws Exception {
        InputStream in = MathUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new java.io.IOException(name);
        }
        byte[] data = new byte[4096];
        int length = 0;
        // The buffer doubles when full, so read always has room, and a read of -1 ends the loop.
        // pack keeps the spare bytes past the data.
        for (int n; (n = in.read(data, length, data.length - length)) > 0; ) {
            length += n;
            if (length == data.length) {
                byte[] larger = new byte[length * 2];
                System.arraycopy(data, 0, larger, 0, length);
                data = larger;
            }
        }
        in.close();
        pack = data;
        position = 0;
        // pack and position are set first because readShort reads from them.
        int count = readShort();
        entryStart = new int[count + 1];
        // Entries start after the u16 count and the u32 sizes, so 3 entries begin at byte 14.
        entryStart[0] = 2 + 4 * count;
        for (int i = 0; i < count; i++) {
            // Java evaluates the left read first, so the high half comes first. entryStart[count]
            // is the end of the last entry, which getEntry and loadImage use as that entry's end.
            entryStart[i + 1] = entryStart[i] + (readShort() << 16 | readShort());
        }
        // The open pack is replaced only once the whole file has been read. A missing resource
        // throws before anything is touched.
        packName = name;
    }

    static void closePack() {
        pack = null;
        entryStart = null;
        packName = null;
    }

    // The name the open pack was opened with, or null.
    static String getOpenPack() {
        return packName;
    }

    static boolean isPackOpen(String name) {
        return name.equals(packName);
    }

    // Puts the reader at the start of entry n of the open pack.
    static void selectEntry(int n) {
        position = entryStart[n];
    }

    // 0..255
    static int readByte() {
        return pack[position++] & 255;
    }

    // -128..127
    static int readSignedByte() {
        // The byte's sign is kept.
        return pack[position++];
    }

    // 0..65535, big-endian
    static int readShort() {
        // The left operand is read first, so the high byte comes first.
        return readByte() << 8 | readByte();
    }

    static void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(pack, position, buffer, offset, length);
        position += length;
    }

    static void skip(int length) {
        position += length;
    }

    // Passes over n chunks (u16 length and its bytes) and returns the bytes of the chunk that follows.
    static byte[] readChunk(int n) {
        for (int i = 0; i < n; i++) {
            skip(readShort());
        }
        byte[] chunk = new byte[readShort()];
        readBytes(chunk, 0, chunk.length);
        return chunk;
    }

    // A copy of the bytes of entry n of the open pack.
    static byte[] getEntry(int n) {
        byte[] entry = new byte[entryStart[n + 1] - entryStart[n]];
        System.arraycopy(pack, entryStart[n], entry, 0, entry.length);
        return entry;
    }

    // Entry n of the open pack as a PNG image.
    static Image loadImage(int n) {
        // The image is made from the pack's bytes in place, by offset and length, without a copy.
        return Image.createImage(pack, entryStart[n], entryStart[n + 1] - entryStart[n]);
    }

    // Reads entry n of the open pack ("/4": one entry per language) as the text bank.
    static void loadBank(int n) {
        bank = n;
        selectEntry(n);
        // Reading the bank moves position past it.
        texts = new byte[readShort()][];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = new byte[readShort()];
            readBytes(texts[i], 0, texts[i].length);
        }
    }

    static void freeBank(int bank) {
        texts = null;
    }

    // The bytes of text id of the loaded bank: one byte a glyph, 10 breaks the line. A bank that was freed is read
    // again, and the pack open before stays open where it was.
    static byte[] getText(int id) {
        if (texts == null) {
            // openPack replaces the pack, its entries, the position and the name, so they are
            // saved first and put back afterwards.
            byte[] openPack = pack;
            int[] openStart = entryStart;
            int openPosition = position;
            String openName = packName;
            try {
                openPack("/4");
                loadBank(bank);
            } catch (Exception e) {
            }
            pack = openPack;
            entryStart = openStart;
            position = openPosition;
            packName = openName;
        }
        return texts[id];
    }

    // Keeps entry n of the open pack ("/7") as the MIDI data of sound n.
    static void loadSound(int n) {
        soundData[n] = getEntry(n);
    }

    static void freeSound(int n) {
        soundData[n] = null;
    }

    // Frees everything cached: the open pack and the sound data.
    static void releaseAll() {
        closePack();
        SoundManager.stopAll();
        for (int i = 0; i < soundData.length; i++) {
            soundData[i] = null;
        }
        System.gc();
    }

    // A whole number from lo up to, but not including, hi.
    static int randomRange(int lo, int hi) {
        // hi must be greater than lo, because Random.nextInt needs a positive bound.
        return lo + random.nextInt(hi - lo);
    }

    static int randomInt() {
        return random.nextInt();
    }

    // The direction of the vector (dx, dy) on the screen in 256ths of a turn: 0 points right (+x), 64 down (+y), 128
    // left, 192 up, as the map's markers turn it.
    static int angleOf(int dx, int dy) {
        long x = Math.abs(dx);
        long y = Math.abs(dy);
        // the angle of the first quadrant whose tangent is x / y, searched on the sine table
        int lo = 0;
        int hi = 512;
        while (lo < hi) {
            int mid = lo + hi >> 1;
            // This finds the first angle whose tangent reaches x / y, from 0 to 512, by comparing
            // sin(mid) * y with cos(mid) * x. The long keeps the products in range.
            if (sinTable[512 - mid] * y < sinTable[mid] * x) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int angle = dx <= 0 ? (dy <= 0 ? lo : 1024 - lo) : (dy > 0 ? 1024 + lo : 2048 - lo);
        // The angle is taken from 2048ths to 256ths with rounding (+4 >> 3), turned so that 0 is
        // +x, and wrapped by & 255 (- binds tighter than &). (1, 0) gives lo 512, angle 1536 and
        // 192 - 192 = 0; (0, 1) gives angle 1024 and 192 - 128 = 64.
        return 192 - (angle + 4 >> 3) & 255;
    }

    // A distance estimate for the path search: the longer side plus weight / 32 of the shorter one.
    static int weightedDistance(int dx, int dy, int weight) {
        // With dx 30, dy 10 and weight 16, the result is 30 + 5 = 35. A weight of 32 adds the
        // whole shorter side.
        return Math.max(dx, dy) + (Math.min(dx, dy) * weight >> 5);
    }

    // A whole value as 20.12 fixed point, divided by divisor.
    static int scale(int value, int divisor) {
        // scale(3, 2) = 6144, which is 1.5. Values above 524287 overflow the shift.
        return (value << 12) / divisor;
    }
}
