/*
 * Checks MathUtil's static helpers against the "/sample" pack and fixed inputs: each pack test
 * opens the pack, reads through a cursor that selectEntry rewinds, and closes it, while the bank
 * test reads its texts only after the close.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// "/sample" is a pack of three entries: 10 raw bytes (00 7F 80 FF 80 01 FF FF 12 34), a text bank ("A", "", "B\nC")
// and three chunks ("ab", "c", "def").
public class MathUtilTest {
    @Test
    public void entriesAreAddressedByIndexAndReadUnsignedUnlessAskedForSigned() throws Exception {
        MathUtil.openPack("/sample");
        assertTrue(MathUtil.isPackOpen("/sample"));
        MathUtil.selectEntry(0);
        assertEquals(0, MathUtil.readByte());
        assertEquals(127, MathUtil.readByte());
        assertEquals(128, MathUtil.readByte());
        assertEquals(255, MathUtil.readByte());
        // Two bytes are read big-endian: 80 01 gives 0x8001, and FF FF gives 65535, not -1.
        assertEquals(0x8001, MathUtil.readShort());
        assertEquals(65535, MathUtil.readShort());
        MathUtil.selectEntry(0);
        // Selecting entry 0 again rewinds to its first byte, and skipping 00 7F 80 lands on FF,
        // which reads signed as -1.
        MathUtil.skip(3);
        assertEquals(-1, MathUtil.readSignedByte());
        assertEquals(-128, MathUtil.readSignedByte());
        assertArrayEquals(new byte[] {0x12, 0x34}, subArray(MathUtil.getEntry(0), 8));
        MathUtil.selectEntry(2);
        // As asserted, the argument counts chunks past the read position: 1 skips "ab", and the
        // following 0 takes "def".
        assertArrayEquals("c".getBytes(), MathUtil.readChunk(1));
        assertArrayEquals("def".getBytes(), MathUtil.readChunk(0));
        MathUtil.closePack();
        assertNull(MathUtil.getOpenPack());
    }

    @Test
    public void textsAreLookedUpByIdInTheLoadedBank() throws Exception {
        MathUtil.openPack("/sample");
        MathUtil.loadBank(1);
        MathUtil.closePack();
        assertArrayEquals("A".getBytes(), MathUtil.getText(0));
        assertEquals(0, MathUtil.getText(1).length);
        assertArrayEquals("B\nC".getBytes(), MathUtil.getText(2));
    }

    @Test
    public void sineTableTurnsIn2048StepsWithOneAt4096() {
        assertEquals(4096, MathUtil.sinTable[0]);
        // Indices 512, 1024 and 1536 are a quarter, a half and three quarters of a turn.
        assertEquals(0, MathUtil.sinTable[512]);
        assertEquals(-4096, MathUtil.sinTable[1024]);
        assertEquals(0, MathUtil.sinTable[1536]);
    }

    @Test
    public void randomRangeIncludesItsLowBoundAndExcludesItsHighBound() {
        boolean[] seen = new boolean[2];
        // A thousand draws make missing either of the two values very unlikely.
        for (int i = 0; i < 1000; i++) {
            int value = MathUtil.randomRange(5, 7);
            assertTrue(value == 5 || value == 6);
            seen[value - 5] = true;
        }
        assertTrue(seen[0] && seen[1]);
    }

    @Test
    public void angleOfAVectorIsInQuarterTurnsOf64FromRightTurningDown() {
        assertEquals(192, MathUtil.angleOf(0, -10));
        // (-10, -10) lies halfway between 128 and 192, so it gives 160; a positive y gives 64.
        assertEquals(160, MathUtil.angleOf(-10, -10));
        assertEquals(128, MathUtil.angleOf(-10, 0));
        assertEquals(64, MathUtil.angleOf(0, 10));
        assertEquals(0, MathUtil.angleOf(10, 0));
        assertEquals(224, MathUtil.angleOf(10, -10));
    }

    /**
     * Copies from index from to the end; a from past the length gives a negative array size.
     */
    private static byte[] subArray(byte[] bytes, int from) {
        byte[] part = new byte[bytes.length - from];
        System.arraycopy(bytes, from, part, 0, part.length);
        return part;
    }
}
