import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	static final int[] optionIds = {30, 31, 32, 33, 34};

	static Graphics graphics;

	static byte[] CharBuf;

	static int frameCounter;

	static Sprite[] SPR;

	// scratch pixel buffer shared by the sprite caching and scaled drawing
	static int[] bb;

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
	static byte[][] palList2;
	// next free entry in palList
	static byte directionIndex;
	static int[][] palList;
	// per cached slot: true when built from ARGB image data
	static boolean[] usesAlpha;

	static Sprite[] bannerSprites;

	static int bestScore2;

	// first cached slot used for animations
	static int slotOffset;

	static final byte[] fixedBytes;
	static int numberStart;
	static int numberEnd;

	/**
	 * Renders one frame of a sprite into a cached slot.
	 *
	 * @param slot   cache slot
	 * @param pi     sprite index
	 * @param frame  frame of the sprite
	 * @param colors palettes to use, the first one is used while rendering
	 */
	private static void drawSpriteFrame(int slot, int pi, int frame, int[] colors)
	{
		Sprite s = SPR[pi];
		if (colors[0] != s.rx)
			s.rx = colors[0];
		int[] rect = new int[4];
		s.getFrameBounds(rect, frame, 0, 0, 0);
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
			else if (s.moduleImages != null && s.moduleImages[s.rx] != null && s.moduleImages[s.rx][module] != null)
			{
				shiftPixelRows(s.moduleImages[s.rx][module], bb, 0, mw, 0, 0, mw, mh);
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
				int color = (my + row) * width + mx;
				if (!flipX)
				{
					for (int count = mw; count > 0; count--)
					{
						if (usesAlpha[slot] ? (bb[src] & 0xFF000000) != 0 : (bb[src] & 0x00FF00FF) != 0)
							pixels[color] = bb[src];
						src++;
						color++;
					}
				}
				else
				{
					src += mw - 1;
					for (int count = 0; count < mw; count++)
					{
						if (usesAlpha[slot] ? (bb[src - count] & 0xFF000000) != 0 : (bb[src - count] & 0x00FF00FF) != 0)
							pixels[color] = bb[src - count];
						color++;
					}
					src++;
				}
			}
		}
		if (usesAlpha[slot])
		{
			// build a palette from the ARGB pixels and store indices
			int[] colorMap = new int[256];
			byte[] newColorMap = new byte[width * height];
			int MAX_COLORS = 0;
			for (int i = 0; i < colorMap.length; i++)
			{
				colorMap[i] = -1;
			}
			for (int i = 0; i < pixels.length; i++)
			{
				int k;
				for (k = 0; k < MAX_COLORS && pixels[i] != colorMap[k]; k++)
				{
				}
				if (k == MAX_COLORS)
				{
					colorMap[MAX_COLORS] = pixels[i];
					newColorMap[i] = (byte) MAX_COLORS;
					MAX_COLORS++;
				}
				else
				{
					newColorMap[i] = (byte) k;
				}
			}
			palList[directionIndex] = new int[MAX_COLORS];
			System.arraycopy(colorMap, 0, palList[directionIndex], 0, MAX_COLORS);
			chunkData[slot] = newColorMap;
			if (animData[slot] == null)
			{
				animData[slot] = new byte[3];
			}
			animData[slot][0] = directionIndex;
			directionIndex++;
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
				copyPalette(slot, pi, colors[i]);
			}
		}

		actorData[slot] = new byte[4];
		actorData[slot][0] = (byte) width;
		actorData[slot][1] = (byte) height;
		actorData[slot][2] = (byte) left;
		actorData[slot][3] = (byte) top;
	}

	private static void copyPalette(int slot, int pass_sprite, int ci)
	{

		Sprite s = SPR[pass_sprite];

		if (palList2[pass_sprite] == null)
		{
			palList2[pass_sprite] = new byte[s.totalItems];
			animData[slot] = new byte[s.totalItems];
			for (int i = 0; i < s.totalItems; i++)
			{
				palList2[pass_sprite][i] = -1;
			}
		}

		if (palList2[pass_sprite][ci] == -1)
		{
			palList[directionIndex] = new int[s.imageList[ci].length];
			System.arraycopy(s.imageList[ci], 0, palList[directionIndex], 0, s.imageList[ci].length);
			palList2[pass_sprite][ci] = directionIndex;
			if (animData[slot] == null)
			{
				animData[slot] = new byte[s.totalItems];
			}
			animData[slot][ci] = palList2[pass_sprite][ci];
			directionIndex++;
		}
		else
		{
			if (animData[slot] == null)
			{
				animData[slot] = new byte[s.totalItems];
			}

			animData[slot][ci] = palList2[pass_sprite][ci];
		}
	}

	/**
	 * Creates a copy of a slot palette with its alpha changed by a percentage.
	 */
	private static void fadePalette(int slot, int ci2, int fadePerc, int ci)
	{
		int intPerc;
		int np_int;

		int len = palList[animData[slot][ci2]].length;
		palList[directionIndex] = new int[len];
		animData[slot][ci] = directionIndex;
		int[] rgbData = palList[animData[slot][ci2]];

		for (int i = 0; i < len; i++)
		{
			if ((rgbData[i] & 0xFF000000) != 0x00000000)
			{
				intPerc = ((rgbData[i] >>> 24) * fadePerc) / 100;
				np_int = (rgbData[i] >>> 24) + intPerc;

				if (np_int < 0)
					np_int = 0;
				else if (np_int > 255)
					np_int = 255;

				int col = (rgbData[i] & 0x00FFFFFF); // keep the RGB value
				col |= (np_int << 24); // shift in the new alpha
				palList[directionIndex][i] = col;

			}
		}
		directionIndex++;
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
				bb[col + row * sw] = pal[data[sx + sy * w] & 0xFF];
				col += colStep;
			}
			row += rowStep;
		}
		drawRGB(graphics, bb, 0, sw, drawX, drawY, sw, sh, true);
	}

	private static void addFrameCount(Sprite s, int anim)
	{
		frameTotal += s.getAnimFrameCount(anim);
	}

	/**
	 * Caches all frames of a sprite animation in consecutive slots.
	 */
	private static void loadAnimation(int index, int pi, int anim, int palette)
	{
		Sprite s = SPR[pi];
		byte prevCount = 0;
		byte prevStart = (byte) (22 + slotOffset);
		if (index > 0)
		{
			prevCount = frameCounts[index - 1];
			prevStart = frameStarts[index - 1];
		}
		frameStarts[index] = (byte) (prevStart + prevCount);
		frameCounts[index] = (byte) s.getAnimFrameCount(anim);
		for (int f = 0; f < s.getAnimFrameCount(anim); f++)
		{
			fillRowSegment(frameStarts[index] + f, pi, s.getAnimFrame(anim, f), palette);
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
		int cnt = 0;
		boolean neg = false;

		if (n < 0)
		{
			n = -n;
			neg = true;
		}

		int pos = fixedBytes.length - 1;

		if (prefix >= 0)
		{
			byte tmp[] = Texts.getText(prefix);
			System.arraycopy(tmp, 0, fixedBytes, pos - tmp.length + 1, tmp.length);
			pos -= tmp.length;
			fixedBytes[pos--] = 32;
		}

		do
		{
			cnt++;

			fixedBytes[pos--] = (byte) ((n % 10) + 48);
			n /= 10;

			if (dec == cnt)
			{
				fixedBytes[pos--] = '.';
			}

			if (n > 0 && (prefix == 71 || prefix == 88) && ((cnt % 3) == 0))
			{
				fixedBytes[pos--] = 32;
			}
		} while (pos >= 0 && n > 0);

		if (neg && pos >= 0)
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
				width += bannerSprites[font].fontMetrics[3];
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

	private static int countLines(byte[] text)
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
			bannerSprites[font].measureText(text, start, i);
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
		int halfWidth = getLineWidth(Texts.getText(textId), font, 0) >> 1;
		s.paintFrame(g, frame, x - halfWidth - 22, frameY, 0);
		s.paintFrame(g, frame, x + halfWidth + 22, frameY, 0);
		drawTextBytes(Texts.getText(textId), font, x, y, anchor);
	}

	private static void drawTextId(int textId, int font, int x, int y, int anchor)
	{
		drawTextBytes(Texts.getText(textId), font, x, y, anchor);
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
		bannerSprites[font].drawTextAlt(graphics, text, x, y, anchor);
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
