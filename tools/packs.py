#!/usr/bin/env python3
"""Makes the packs that the game reads, src/main/resources/1 .. 8, and its loose files, in their plainest working form.

Run from the project's root: python3 tools/packs.py
Texts come from data/texts.txt; art is blank placeholders (plain boxes); sounds are the smallest valid MIDI files.
A pack is: u16 entry count, a big-endian u32 size per entry, then the entries (see MathUtil.java).
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")
TEXT_COUNT = 600
# the smallest valid MIDI file: one empty track
MIDI = bytes.fromhex("4d54686400000006000000010060" "4d54726b0000000400ff2f00")


def pack(entries):
    return (struct.pack(">H", len(entries)) + b"".join(struct.pack(">I", len(e)) for e in entries)
            + b"".join(entries))


def chunk(data):
    return struct.pack(">H", len(data)) + data


def text_bank():
    """u16 count, then per text a u16 length and its bytes (ISO-8859-1, byte 10 breaks a line)."""
    texts = ["TEXT %d" % i for i in range(TEXT_COUNT)]
    with open(os.path.join("data", "texts.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line and not line.startswith("#"):
                key, _, value = line.partition("\t")
                texts[int(key)] = value.replace("\\n", "\n")
    return struct.pack(">H", len(texts)) + b"".join(chunk(t.encode("latin-1")) for t in texts)


def sprite(modules, frames, anims, palettes):
    """modules: (width, height) boxes filled with colour 1; frames: lists of (module, x, y, flags);
    anims: lists of frame indices; palettes: lists of ARGB colours, colour 0 transparent."""
    out = bytearray([len(modules)])
    for w, h in modules:
        out += bytes([w, h])
    out.append(len(frames))
    for parts in frames:
        out.append(len(parts))
        for m, x, y, flags in parts:
            out += struct.pack(">BbbB", m, x, y, flags)
    out.append(len(anims))
    for steps in anims:
        out.append(len(steps))
        out += bytes(steps)
    out += bytes([len(palettes), len(palettes[0])])
    for colors in palettes:
        for c in colors:
            out += struct.pack(">I", c)
    for w, h in modules:
        out += bytes([1]) * (w * h)
    return bytes(out)


def png(width, height, argb):
    """A PNG of one colour."""
    def part(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    pixel = struct.pack(">I", (argb << 8 | argb >> 24) & 0xFFFFFFFF)
    rows = b"".join(b"\0" + pixel * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + part(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + part(b"IDAT", zlib.compress(rows, 9)) + part(b"IEND", b""))


def images(sizes):
    """Pack entries 0 .. max: a one-colour PNG for each id in sizes (id: (width, height, argb)), empty elsewhere."""
    return [png(*sizes[i]) if i in sizes else b"" for i in range(max(sizes) + 1)]


CHARS = bytes(range(32, 127))
NARROW = b"!'.,:;|il1"
WIDE = b"MW@mw"


def font(width, height, colors):
    """A glyph box per character from 32 to 126: narrow, normal and wide boxes, one pixel narrower than the
    glyph's advance; palette p draws in colors[p]."""
    modules = [(max(1, width // 2), height), (width, height), (width + 2, height)]
    frames = [[(0 if c in NARROW else 2 if c in WIDE else 1, 0, 0, 0)] for c in CHARS]
    return sprite(modules, frames, [[0]], [[0, c] for c in colors])


def font_table(spacing, height, line_gap, space, tail=b""):
    """The entry initDecodeTables reads: 2 bytes, 4 signed metrics, the character chunk."""
    return bytes([0, 0]) + struct.pack(">bbbb", spacing, height, line_gap, space) + chunk(CHARS) + tail


# a blank sprite for every other slot: 5 boxes, 100 frames of one box each, 32 two-step animations, 4 palettes
BLANK = sprite([(16, 16), (24, 16), (32, 24), (12, 12), (40, 20)],
               [[(f % 5, 0, 0, 0)] for f in range(100)],
               [[a, a + 1] for a in range(32)],
               [[0, 0xFF808080], [0, 0xFF3060C0], [0, 0xFFC03030], [0, 0xFF30A040]])


# 48: the menu highlight bar's marker, two animations of small boxes that fit in a menu row
BAR = sprite([(8, 8)], [[(0, 0, -4, 0)]] * 4, [[0, 1], [2, 3]], [[0, 0xFFFFFFFF]])
# 49: the loading indicator (frame 0), the progress bar's fill (1) and its frame (2)
PROGRESS = sprite([(16, 16), (120, 8), (124, 12)], [[(0, 0, 0, 0)], [(1, 2, 2, 0)], [(2, 0, 0, 0)]], [],
                  [[0, 0xFFFFD040]])


def main():
    fonts = [font(5, 8, [0xFFFFFFFF, 0xFFFFD040, 0xFFFF4040]),     # entry 0: bannerSprites[1]
             font(6, 10, [0xFFFFFFFF, 0xFFFFD040, 0xFFFF4040]),    # entry 1: bannerSprites[0]
             font(4, 7, [0xFFFFFFFF, 0xFFFFD040, 0xFFFF4040])]     # entry 2: bannerSprites[2]
    packs = {
        "4": [text_bank()],
        # menu art: 13 the backdrop, 14 the panel, 15 the footer; 7, 10, 12 loading-screen strips
        "5": images({7: (176, 27, 0xFF604020), 10: (176, 27, 0xFF206040), 12: (176, 27, 0xFF204060),
                     13: (240, 320, 0xFF102040), 14: (240, 320, 0xFF183060), 15: (240, 24, 0xFF304880)}),
        "6": fonts + [BLANK] * 45 + [BAR, PROGRESS, BLANK],
        "7": [MIDI] * 13,
        # 0 .. 6 are the cars; 7 .. 9 the tables of fonts 0 .. 2, the last one followed by byteRows' chunk
        "8": [b""] * 7 + [font_table(1, 10, 3, 4), font_table(1, 8, 2, 3),
                          font_table(1, 7, 2, 3, chunk(b"") * 5 + chunk(b""))],
    }
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(pack(entries))
    with open(os.path.join(OUT, "sfx_menu_confirm.mid"), "wb") as f:
        f.write(MIDI)
    # drawn under the mission loading screen when the game comes back from an interruption
    with open(os.path.join(OUT, "temp_splash.png"), "wb") as f:
        f.write(png(240, 320, 0xFF102040))


if __name__ == "__main__":
    main()
