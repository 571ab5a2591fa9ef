import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Font 0 (pack "/6" entry 1, tables "/8" entry 7) draws each glyph as a 6x10 box, 3 wide for narrow characters,
// 1 pixel apart; a space is 4 wide; palette 0 is white, palette 1 yellow; lines are 13 apart.
public class TextTest {
    private static Sprite font;

    @BeforeClass
    public static void loadFontAsTheBootDoes() throws Exception {
        Host.start();
        Host.waitForScreen(16);
        MathUtil.openPack("/4");
        MathUtil.loadBank(0);
        GameCanvas.bannerSprites = new Sprite[3];
        Sprite.sharedPixels = new int[15200];
        call("initSprites");
        MathUtil.openPack("/6");
        call("loadSample", new Integer(1), new Integer(0));
        MathUtil.closePack();
        font = GameCanvas.bannerSprites[0];
        font.configure(0, 0, -1, -1);
        font.build();
    }

    private static Object call(String name, Object... args) throws Exception {
        return Host.call(GameCanvas.class, name, args);
    }

    @Test
    public void aTextIdIsDrawnWhereItsAnchorPutsIt() throws Exception {
        // EXTRAS, text 201, row 1 of the main menu: font 0 at 18, 164, left and centred on y
        assertEquals(0xFFFFFF, Host.pixel(18, 159));
        assertEquals(0xFFFFFF, Host.pixel(23, 168));
        assertEquals(0xFFFFFF, Host.pixel(25, 164));
        // Rows 159 to 168 are the 10-pixel box centred on 164, and columns 18 to 23 its 6-pixel
        // width. Column 24 is the 1-pixel gap, so the next glyph starts at 25.
        assertEquals(false, Host.pixel(24, 164) == 0xFFFFFF || Host.pixel(18, 158) == 0xFFFFFF || Host.pixel(18, 169) == 0xFFFFFF);
        // SELECT, text 124, the left soft key: font 1 (5x8 boxes) at 1, 318, left and bottom
        assertEquals(0xFFFFFF, Host.pixel(1, 310));
        assertEquals(0xFFFFFF, Host.pixel(5, 317));
        // Bottom-anchored at 318, the 8-pixel box covers rows 310 to 317 and columns 1 to 5.
        // Column 6 is the gap.
        assertEquals(false, Host.pixel(1, 309) == 0xFFFFFF || Host.pixel(6, 314) == 0xFFFFFF);
    }

    @Test
    public void frameBoundsFollowTheFlips() {
        Sprite sprite = new Sprite();
        // one 4x5 module, one frame that puts it at 2, 3
        sprite.load(new byte[] {1, 4, 5, 1, 1, 0, 2, 3, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, 0, 0, -1);
        int[] bounds = new int[4];
        // Frame 0 at 10, 20 with no flip gives 10+2=12 to 16 and 20+3=23 to 28. Flag 1 mirrors x
        // to 10-2-4=4 to 8. Flag 3 also mirrors y to 20-3-5=12 to 17.
        sprite.getBounds(bounds, 0, 10, 20, 0);
        assertArrayEquals(new int[] {12, 23, 16, 28}, bounds);
        sprite.getBounds(bounds, 0, 10, 20, 1);
        assertArrayEquals(new int[] {4, 23, 8, 28}, bounds);
        sprite.getBounds(bounds, 0, 10, 20, 3);
        assertArrayEquals(new int[] {4, 12, 8, 17}, bounds);
    }

    @Test
    public void measuringCountsGlyphsSpacesAndNotPaletteEscapes() {
        font.measureText("AB i".getBytes(), 0, 4);
        // A and B are 6 wide plus 1 gap each, the space is 4, and the narrow i is 3 plus 1.
        assertEquals(7 + 7 + 4 + 4, Sprite.lastWidth);
        font.measureText("\f1AB".getBytes(), 0, 4);
        // The two-byte escape adds no width.
        assertEquals(14, Sprite.lastWidth);
        // Offset 1, length 3 measures "B\nA". The newline keeps B and A from being summed, so the
        // result is 7, one glyph.
        font.measureText("AB\nA".getBytes(), 1, 3);
        assertEquals(7, Sprite.lastWidth);
    }

    @Test
    public void drawingSwitchesPaletteOnEscapesAndBreaksLines() {
        Image image = Image.createImage(100, 40);
        Graphics g = image.getGraphics();
        // A new Graphics draws in black, so every pixel without a glyph reads 0.
        g.fillRect(0, 0, 100, 40);
        font.drawLines(g, "A\f1B\nC".getBytes(), 50, 0, Graphics.TOP | Graphics.HCENTER);
        // line 1, "AB" 14 wide, centred: A white at 43, B yellow at 50; line 2, "C", 13 lower and centred
        assertEquals(0xFFFFFF, pixel(image, 43, 5));
        assertEquals(0xFFD040, pixel(image, 50, 5));
        assertEquals(0, pixel(image, 47, 11));
        assertEquals(0xFFFFFF, pixel(image, 47, 13 + 5));
    }

    private static int pixel(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so alpha is masked off to compare plain 0xRRGGBB values.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void wrappingBreaksAtTheLastSpaceThatFits() throws Exception {
        // AAA and BBB are 21 wide each, a space 4: "AAA BBB" fits in 50, "AAA BBB CCC" does not
        byte[] wrapped = (byte[])call("wrapText", "AAA BBB CCC".getBytes(), new Integer(0), new Integer(50));
        assertEquals("AAA BBB\nCCC", new String(wrapped));
        // Within 30, "AAA" (21) fits but "AAA BBB" (46) does not, so the break is the space at
        // index 3.
        assertEquals(new Integer(3), call("findLineBreak", "AAA BBB".getBytes(), new Integer(0), new Integer(0), new Integer(30)));
    }

    @Test
    public void numbersGroupThousandsOnlyBehindTheMoneyPrefixes() throws Exception {
        // A text id of -1 adds no suffix and no grouping. The third argument places a decimal
        // point that many digits from the right.
        call("formatNumber", new Integer(1234567), new Integer(-1), new Integer(0));
        assertEquals("1234567", formatted());
        call("formatNumber", new Integer(-1234), new Integer(-1), new Integer(2));
        assertEquals("-12.34", formatted());
        call("formatNumber", new Integer(1234567), new Integer(88), new Integer(0));
        assertEquals("1 234 567 " + new String(MathUtil.getText(88)), formatted());
    }

    private static String formatted() {
        return new String(GameCanvas.fixedBytes, GameCanvas.numberStart, GameCanvas.numberEnd - GameCanvas.numberStart);
    }
}
