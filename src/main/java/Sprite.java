import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite: modules (blocks of palette indices), frames made of modules, animations made of frames, and palettes.
// A sprite with a character table (glyphTables) and metrics is also a bitmap font: the glyph of a
// character is a frame.
//
// The data that load reads: u8 module count, per module u8 width and u8 height; u8 frame count, per frame u8 part
// count and per part u8 module, s8 x, s8 y, u8 flags (bit 0 flips x, bit 1 flips y); u8 animation count, per
// animation u8 frame count and a u8 frame index per step; u8 palette count, u8 colour count, per palette a
// big-endian u32 ARGB per colour; then per module width * height u8 palette indices, 0 being transparent.
final class Sprite {
    // the part of the text that drawText draws, -1 for all of it
    static int textStart = -1;
    static int textEnd = -1;
    // width in pixels of the text last measured or drawn
    static int lastWidth;
    // scratch buffer that decodeModule writes into
    static int[] sharedPixels;

    int palette;
    int[][] palettes;
    int paletteCount;
    byte[] moduleWidths;
    byte[] moduleHeights;
    byte[] modulePixelData;
    int[] moduleOffsets;
    // [palette][module], made by build
    Image[][] moduleImages;
    byte[] frameModuleCounts;
    short[] frameModuleStart;
    byte[] frameModuleData;
    // frames per animation, and the frame of each step
    byte[] frameCounts;
    short[] animStart;
    byte[] animFrames;
    // font: character code to glyph frame
    byte[][] glyphTables;
    // font: [0] space between glyphs, [1] glyph height, [2] space between lines, [3] width of a space
    short[] metrics;
    // modules that load kept the pixels of
    private int firstModule;
    private int lastModule;
    // [palette][module]: the module images build must make, and the palette whose colours they get
    private int[][] requested;

    // Reads a sprite from data at offset; the pixels of modules firstKept to lastKept are kept (-1: to the last).
    void load(byte[] data, int offset, int firstKept, int lastKept) {
        int pos = offset;
        int modules = data[pos++] & 255;
        moduleWidths = new byte[modules];
        moduleHeights = new byte[modules];
        for (int m = 0; m < modules; m++) {
            moduleWidths[m] = data[pos++];
            moduleHeights[m] = data[pos++];
        }
        int frames = data[pos++] & 255;
        frameModuleCounts = new byte[frames];
        frameModuleStart = new short[frames];
        int parts = 0;
        int start = pos;
        for (int f = 0; f < frames; f++) {
            frameModuleCounts[f] = data[pos];
            frameModuleStart[f] = (short)parts;
            parts += data[pos] & 255;
            pos += 1 + 4 * (data[pos] & 255);
        }
        frameModuleData = new byte[parts * 4];
        for (int f = 0, at = 0; f < frames; f++) {
            int length = 4 * (data[start] & 255);
            System.arraycopy(data, start + 1, frameModuleData, at, length);
            at += length;
            start += 1 + length;
        }
        int anims = data[pos++] & 255;
        frameCounts = new byte[anims];
        animStart = new short[anims];
        int steps = 0;
        start = pos;
        for (int a = 0; a < anims; a++) {
            frameCounts[a] = data[pos];
            animStart[a] = (short)steps;
            steps += data[pos] & 255;
            pos += 1 + (data[pos] & 255);
        }
        animFrames = new byte[steps];
        for (int a = 0, at = 0; a < anims; a++) {
            int length = data[start] & 255;
            System.arraycopy(data, start + 1, animFrames, at, length);
            at += length;
            start += 1 + length;
        }
        paletteCount = data[pos++] & 255;
        int colors = data[pos++] & 255;
        palettes = new int[paletteCount][colors];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colors; c++, pos += 4) {
                palettes[p][c] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
            }
        }
        moduleOffsets = new int[modules];
        for (int m = 0; m < modules; m++) {
            moduleOffsets[m] = pos - offset;
            pos += (moduleWidths[m] & 255) * (moduleHeights[m] & 255);
        }
        modulePixelData = new byte[pos - offset];
        System.arraycopy(data, offset, modulePixelData, 0, modulePixelData.length);
        firstModule = firstKept;
        lastModule = lastKept < 0 ? modules - 1 : lastKept;
        requested = new int[paletteCount][modules];
        moduleImages = new Image[paletteCount][];
    }

    // Asks build for the images of modules first to last (-1: to the last) in palette pal, coloured with palette
    // copyFrom, or pal itself when copyFrom is -1; images made before from the pixels are made again.
    void configure(int pal, int first, int last, int copyFrom) {
        if (last < 0) {
            last = moduleWidths.length - 1;
        }
        if (moduleImages[pal] == null) {
            moduleImages[pal] = new Image[moduleWidths.length];
        }
        for (int m = first; m <= last && modulePixelData != null; m++) {
            requested[pal][m] = (copyFrom < 0 ? pal : copyFrom) + 1;
            moduleImages[pal][m] = null;
        }
    }

    // Makes the module images that configure asked for and that are not made yet.
    void build() {
        for (int p = 0; p < paletteCount; p++) {
            for (int m = 0; m < moduleWidths.length; m++) {
                if (requested[p][m] == 0 || moduleImages[p][m] != null || modulePixelData == null) {
                    continue;
                }
                int saved = palette;
                palette = requested[p][m] - 1;
                decodeModule(m, 1);
                palette = saved;
                moduleImages[p][m] = Image.createRGBImage(sharedPixels, moduleWidths[m] & 255, moduleHeights[m] & 255, true);
            }
        }
    }

    // Writes the pixels of a module into sharedPixels: palette indices with mode 0, else the colours of the current
    // palette. Modules that load did not keep are transparent.
    void decodeModule(int module, int mode) {
        int size = (moduleWidths[module] & 255) * (moduleHeights[module] & 255);
        boolean kept = module >= firstModule && module <= lastModule;
        int[] colors = palettes[palette];
        for (int i = 0, at = moduleOffsets[module]; i < size; i++, at++) {
            int index = kept ? modulePixelData[at] & 255 : 0;
            sharedPixels[i] = mode == 0 || index == 0 ? index : colors[index];
        }
    }

    // Makes image the only module of the sprite.
    void setImage(Image image) {
        moduleImages = new Image[Math.max(1, paletteCount)][moduleWidths.length];
        for (int p = 0; p < moduleImages.length; p++) {
            moduleImages[p][0] = image;
        }
        moduleWidths[0] = (byte)image.getWidth();
        moduleHeights[0] = (byte)image.getHeight();
        modulePixelData = null;
    }

    private Image moduleImage(int module) {
        if (moduleImages[palette] == null || moduleImages[palette][module] == null) {
            if (modulePixelData == null) {
                return null;
            }
            configure(palette, module, module, -1);
            build();
        }
        return moduleImages[palette][module];
    }

    // Draws frame with its origin at x, y; flags bit 0 flips it in x, bit 1 in y.
    void draw(Graphics g, int frame, int x, int y, int flags) {
        int pos = frameModuleStart[frame] << 2;
        for (int i = frameModuleCounts[frame] & 255; i > 0; i--, pos += 4) {
            int module = frameModuleData[pos] & 255;
            int w = moduleWidths[module] & 255;
            int h = moduleHeights[module] & 255;
            int mx = frameModuleData[pos + 1];
            int my = frameModuleData[pos + 2];
            int flip = (frameModuleData[pos + 3] ^ flags) & 3;
            if ((flags & 1) != 0) {
                mx = -mx - w;
            }
            if ((flags & 2) != 0) {
                my = -my - h;
            }
            Image image = moduleImage(module);
            if (image != null) {
                // Sprite.TRANS_MIRROR flips x, TRANS_MIRROR_ROT180 flips y, TRANS_ROT180 flips both
                g.drawRegion(image, 0, 0, w, h, flip == 1 ? 2 : flip == 2 ? 1 : flip, x + mx, y + my, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Draws step of animation anim.
    void drawAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        draw(g, getAnimFrame(anim, step), x, y, flags);
    }

    // out gets the left, top, right and bottom of frame drawn at x, y with flags.
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        out[0] = out[1] = Integer.MAX_VALUE;
        out[2] = out[3] = Integer.MIN_VALUE;
        int pos = frameModuleStart[frame] << 2;
        for (int i = frameModuleCounts[frame] & 255; i > 0; i--, pos += 4) {
            int module = frameModuleData[pos] & 255;
            int w = moduleWidths[module] & 255;
            int h = moduleHeights[module] & 255;
            int mx = (flags & 1) != 0 ? -frameModuleData[pos + 1] - w : frameModuleData[pos + 1];
            int my = (flags & 2) != 0 ? -frameModuleData[pos + 2] - h : frameModuleData[pos + 2];
            out[0] = Math.min(out[0], x + mx);
            out[1] = Math.min(out[1], y + my);
            out[2] = Math.max(out[2], x + mx + w);
            out[3] = Math.max(out[3], y + my + h);
        }
        if (out[0] > out[2]) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
        }
    }

    int getFrameWidth(int frame) {
        int[] bounds = new int[4];
        getBounds(bounds, frame, 0, 0, 0);
        return bounds[2] - bounds[0];
    }

    int getFrameHeight(int frame) {
        int[] bounds = new int[4];
        getBounds(bounds, frame, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    int getFrameCount(int anim) {
        return frameCounts[anim] & 255;
    }

    int getAnimFrame(int anim, int step) {
        return animFrames[animStart[anim] + step] & 255;
    }

    private int glyphWidth(int c) {
        return c == 32 ? metrics[3] : getFrameWidth(glyphTables[0][c & 255] & 255) + metrics[0];
    }

    // lastWidth gets the width of text from start up to, but not including, end; "\f" and its digit take no room.
    void measureText(byte[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            if (text[i] == 12) {
                i++;
            } else if (text[i] != 10) {
                width += glyphWidth(text[i]);
            }
        }
        lastWidth = width;
    }

    // Draws one line of text, the part from textStart to textEnd when they are set; "\f" and a digit switch the
    // palette for the rest of the text.
    void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        int start = textStart < 0 ? 0 : textStart;
        int end = textEnd < 0 ? text.length : textEnd;
        measureText(text, start, end);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= lastWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= lastWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= metrics[1] >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= metrics[1];
        }
        int saved = palette;
        for (int i = start; i < end; i++) {
            if (text[i] == 12) {
                palette = text[++i] - '0';
            } else if (text[i] != 10) {
                if (text[i] != 32) {
                    draw(g, glyphTables[0][text[i] & 255] & 255, x, y, 0);
                }
                x += glyphWidth(text[i]);
            }
        }
        palette = saved;
    }

    // Draws text of several lines, broken at byte 10, each line placed by the anchor.
    void drawLines(Graphics g, byte[] text, int x, int y, int anchor) {
        int pitch = metrics[1] + metrics[2];
        int lines = GameCanvas.countLines(text);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * pitch >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lines * pitch;
        }
        anchor &= ~(Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE);
        int start = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == 10) {
                textStart = start;
                textEnd = i;
                drawText(g, text, x, y, anchor);
                y += pitch;
                start = i + 1;
            }
        }
        textStart = -1;
        textEnd = -1;
    }
}
