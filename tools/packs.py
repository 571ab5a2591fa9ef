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
    """A PNG of one colour, or of the colour argb(x, y) at each pixel when argb is a function."""
    def part(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    def pixel(c):
        return struct.pack(">I", (c << 8 | c >> 24) & 0xFFFFFFFF)
    if callable(argb):
        rows = b"".join(b"\0" + b"".join(pixel(argb(x, y)) for x in range(width)) for y in range(height))
    else:
        rows = (b"\0" + pixel(argb) * width) * height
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


# 48: the menu highlight bar's marker, animations of small boxes that fit in a menu row (quick play's rows draw
# animations 3 and 0)
BAR = sprite([(8, 8)], [[(0, 0, -4, 0)]] * 4, [[0, 1], [2, 3], [0, 1], [2, 3]], [[0, 0xFFFFFFFF]])
# 49: the loading indicator (frame 0), the progress bar's fill (1) and its frame (2)
PROGRESS = sprite([(16, 16), (120, 8), (124, 12)], [[(0, 0, 0, 0)], [(1, 2, 2, 0)], [(2, 0, 0, 0)]], [],
                  [[0, 0xFFFFD040]])


def u8(*values):
    return bytes(values)


def u16(*values):
    return struct.pack(">%dH" % len(values), *values)


def colours(*argbs):
    """R, G, B bytes per colour."""
    return b"".join(struct.pack(">I", c)[1:] for c in argbs)


# The road network, the same in every city: a 3 x 3 grid of junctions (nodes), node 3 * r + c in row r (0 = north)
# and column c (0 = west). A street (segment) runs south to north or west to east: its position 0 is at its start
# node (the south or west one), its last row at its end node. Segments 0-5 run north-south, column by column, 6-11
# west-east, row by row: (start node, end node, street id), the street id being one per line of the grid.
SEGMENTS = ([(3 * r + 3 + c, 3 * r + c, 1 + c) for c in range(3) for r in range(2)]
            + [(3 * r + c, 3 * r + c + 1, 4 + r) for r in range(3) for c in range(2)])
# rows of each of a junction's two crossing roads (a node has 2 * NODE_SIZE rows)
NODE_SIZE = 6
# /2 entry -> city: city s reads entry LAYOUT_SETTINGS[s][0]
LEVEL_CITY = [1, 0, 2, 3]
# a rival's turns at the junctions it meets, starting eastward: north, west, south, east, around the block north of
# its start (so a rival starts on segments 8-11)
LOOP = [1, 0, 3, 2]


def links():
    """Per node the segment leaving it west, north, east and south (255: none): links 1 and 2 are segments that
    start at the node, 0 and 3 segments that end there, so no link needs the "> 128" (far end) form."""
    table = [[255] * 4 for _ in range(9)]
    for s, (start, end, _) in enumerate(SEGMENTS):
        table[start][1 if s < 6 else 2] = s
        table[end][3 if s < 6 else 0] = s
    return table


def street_rows(city, s):
    """(angleX, angleY, mask, kind) per row of segment s: 20 to 36 rows, on some streets an S bend, a hill up and
    down again, or a closed left lane; kind 0x40 | zone (1 = park, 0 = pavement)."""
    n = 20 + 4 * ((2 * s + 3 * city) % 5)
    k = s + city
    return [(3 if k % 3 == 0 and 4 <= i < 8 else -3 if k % 3 == 0 and 8 <= i < 12 else 0,
             4 if k % 4 == 1 and 12 <= i < 15 else -4 if k % 4 == 1 and 15 <= i < 18 else 0,
             4 if k % 5 == 2 and n - 8 <= i < n - 4 else 0,
             0x41 if k % 2 and 2 <= i < n - 2 else 0x40) for i in range(n)]


# zone: edge widths, then fill, border, shade and text colour pairs, size 0, flags 0, style 255 (no edge shapes)
ZONES = [u16(256, 256) + colours(*c) + u8(0, 0, 0, 0, 255) for c in
         [(0xFFA0A0A0, 0xFF909090, 0xFFA0A0A0, 0xFF909090, 0xFF707070, 0xFF606060, 0xFF505050, 0xFF404040),
          (0xFF40A040, 0xFF389038, 0xFF40A040, 0xFF389038, 0xFF307030, 0xFF286028, 0xFF205020, 0xFF184018)]]


def marker(argb):
    """A path with one shape: its colour (part kind 0), then a box side (kind 1: x, height, row, width, tall,
    length, flags) standing across the middle of its row."""
    return (u8(0) + u16(0) + u8(0) + u8(2) + u8(0) + struct.pack(">I", argb)[1:]
            + u8(1) + struct.pack(">7h", -128, 0, 512, 256, 768, 0, 0))


# the shapes the road shows at a mission's target (0) and at its next checkpoint (1), and an empty one (2) on the
# rows where the targets of kinds 9 and 10 stand: renderTrack draws them only on a row that has a shape
MARKERS = [marker(0xFFFFD040), marker(0xFF40D0FF), u8(0) + u16(0) + u8(0, 0)]
TARGET_ROWS = ((9, 8), (11, 8), (11, 15))


# the roadside services, one roadside object each: (segment, row) -> object, just behind the starts on streets 5 and 3; a
# roadside object's value is its object type, whose kind (typeLow + 10 x typeHigh) is the screen it opens: 81 the gun
# shop, 82 the garage, 83 the paint shop
SERVICES = {(5, 6): 0, (3, 7): 1, (3, 4): 2}
# per roadside object its typeLow, typeHigh being 8
SERVICE_KINDS = (1, 2, 3)


def level(city):
    """A /2 entry (loadLevel): the header, no colour bands, the services' object types (/6 sprite 39, frame 4, kinds
    81-83), the markers' paths, the zones, the services' roadside objects (type, lateral offset: right of the road), the
    segments, the nodes. A segment's 4 bytes after its street id: its end node (trackEndNodes, the node ahead when
    driving north or east), its start node (trackStartNodes), and its two band sets, 255 = none."""
    sky = [0xFF4070C0, 0xFF60A0E0, 0xFFC07050, 0xFF203060][city]
    header = (u8(1, 7 if city == 1 else 2, 0, 128, 64, 0)           # /5 sky and skyline images (city 1: 7, which
                                                                    # ends in caps 8 and 9 at some streets); sky
                                                                    # start, sky and skyline parallax divisors,
                                                                    # horizon shift
              + colours(sky, sky, 0xFFC0D0E0, 0xFFB0C0D0, 0xFF8090A0)  # sky top, middle, bottom; fog A, B
              + u16(6144, 10240) + u8(3, 0)                         # fog near and end; /5 road texture; unknown
              + u16(100, 0, 0)                                      # ground scale; no fade
              + u16(0, 0, 0, 0, 0, 0)                               # marker shapes (none); 4 unknown
              + colours(0xFF202020, 0xFF404040) + u8(0, 0, 0)
              + u16(1024, 1024, 2048)                               # half road width = row length; lengths
              + colours(0xFF307030, 0xFF286028) + u8(0x4C)          # ground colours; 4 lanes, 2 and 3 the player's way
              + colours(0xFF444444, 0xFFFFD040) + u8(255)           # shadow, item colour; no special index
              + colours(0xFF202840, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFD040, 0xFFC0C0C0)   # panel .. label
              + u16(8, 8, 16) + u8(0, 0, 0, 0, 0, 0) + u16(0) + u8(4, 4, 16, 16))     # UI; HUD icon box
    streets = [street_rows(city, s) for s in range(len(SEGMENTS))]
    out = (header + u16(0, len(SERVICE_KINDS)) + b"".join(u8(39, 4, kind) + u16(8) + u8(255, 255) + u16(0, 0)
                                                      for kind in SERVICE_KINDS)
           + u16(len(MARKERS)) + b"".join(MARKERS) + u16(len(ZONES)) + b"".join(ZONES)
           + u16(len(SERVICES)) + b"".join(u8(service) + u16(1400) for service in range(len(SERVICES)))
           + u16(len(streets)) + bytes(len(rows) for rows in streets))
    for s, ((start, end, street), rows) in enumerate(zip(SEGMENTS, streets)):
        out += (u16(street) + u8(end, start, 255, 255)
                + u16(*[(x & 31) << 11 | (y & 31) << 6 | mask for x, y, mask, _ in rows])
                + u16(*[0x1000 | SERVICES[s, i] if (s, i) in SERVICES else 0x3002 if (s, i) in TARGET_ROWS else 0
                        for i in range(len(rows))])
                + bytes(len(rows)) + bytes(kind for *_, kind in rows))
    out += u16(9)
    for node in links():
        out += u16(NODE_SIZE) + bytes(node) + u16(*[0] * 4 * NODE_SIZE) + bytes([0x40] * 2 * NODE_SIZE)
    return out


def city_map(trace):
    """The 180 x 180 city map, junctions 60 pixels apart from (30, 30). The trace bitmap has one-pixel red streets
    (no green or blue: a line to follow) and a blue pixel per junction (a line's end; the first pixel with neither
    red nor green is junction 0, where loadMap starts); the map shown has grey streets on green."""
    def colour(x, y):
        dx, dy = (min(abs(v - p) for p in (30, 90, 150)) for v in (x, y))
        if trace:
            inside = 30 <= x <= 150 and 30 <= y <= 150
            return 0xFF0000FF if inside and dx + dy == 0 else 0xFFFF0000 if inside and dx * dy == 0 else 0xFFFFFFFF
        return 0xFF909090 if 29 <= x <= 151 and 29 <= y <= 151 and min(dx, dy) <= 1 else 0xFF2E5A2E
    return png(180, 180, colour)


def hazard(segment, row=8):
    """A hazard slot: segment, row, lateral 0, health 1, state 2 (still), timer 10, flag 0, cooldowns 0 and 0 (its
    targets all come at once: updateEffects expires one that has not come), 3 targets."""
    return (segment, row, 0, 1, 2, 10, 0, 0, 0, 3)


def mission(kind, car, target, start=255, time=0xFFFF, street=0, counter=0, checkpoints=(), bonus=0, hazards=(),
            rivals=(), label=0, felony=255, weapon=255, reward=500):
    """A mission (loadStageImages case 6): name 250 + kind, no paths, start message 261 + kind, HUD label, car,
    time limit in seconds, kind, target street, counter start, checkpoints (segment, position) before the target,
    bonus seconds, start direction (255: the group's start), hazard slots, then the felony (255: 0), health 100 %,
    nitro and ammunition 255 (kept), the weapon level (255: none), 0, the target segment and position, shown, the
    reward in $, the upgrade item offered after it (its kind modulo 7), the rivals."""
    h = list(zip(*hazards)) or [()] * 10
    return (u16(250 + kind) + u8(0) + u16(261 + kind, label) + u8(car) + u16(time) + u8(kind) + u16(street, counter)
            + u8(len(checkpoints), *[s for s, _ in checkpoints], len(checkpoints), *[p for _, p in checkpoints])
            + u8(bonus, start, len(hazards), *h[0], *h[1]) + u16(*h[2]) + u8(*h[3], *h[4], *h[5], *h[6])
            + u16(*h[7], *h[8]) + u8(*h[9])
            + u8(felony, 100, 255, 255, weapon, 0, *target, 1) + u16(reward) + u8(1, kind % 7, len(rivals), *rivals, 0))


def rival(segment, position, speed, boss=False, loop=1):
    """An opponent (a rival): direction east, _, its street and segment, 3 x _, its turns LOOP, the same for driving
    the other way (the game's mirrorDirections), _, alpha 0, speed in km/h, kind 1, flags 0, layer (99: boss),
    looping (0: done at the end of its turns), timer 0, 2 x _."""
    back = [(d + 2) % 4 for d in reversed(LOOP)]
    return (u8(2, 0, segment, position, 0, 0, 0, len(LOOP), *LOOP, len(back), *back, 0) + u16(0, speed)
            + u8(1, 0, 99 if boss else 0, loop, 0, 0, 0))


def briefing(image, texts):
    """A briefing: /5 picture (0: none; 21 also scrolls picture 20), then per page the speaker side, the left and
    right portraits (/6 slots 7 and 8), the text id, animation 0 and no extra sprite (255)."""
    n = len(texts)
    return (u8(image, n, *[p % 2 for p in range(n)], n, *[7] * n, n, *[8] * n, n) + u16(*texts)
            + u8(n, *[0] * n, n, *[255] * n))


def group(index, start, missions, briefing=255):
    """A group of missions: id, no items, /6 sprite slot 7, progress 0, gap 0, start segment, position 10 and
    direction north, 3 x 0, the missions, two empty lists, its briefing (255: none), 3 x 0."""
    return (u16(index) + u8(0, 7) + u16(0)
            + u8(0, start, 10, 1, 0, 0, 0, len(missions), *missions, 0, 0, briefing, 0, 0, 0))


# upgrade items (slot in the low nibble, level 1 in the high one, cost) and one weapon record
SHOP = (u8(7) + b"".join(u8(0x10 | slot) + u16(500 * (slot + 1)) for slot in range(7))
        + u8(1, 1) + u16(2000, 100) + u8(10, 5, 0, 0, 0, 0, 0, 0) + u16(0, 0) + u8(1))


def career(city):
    """A city's /1 entry: 3 groups (the first city: 1 group of 4), starting north on segments 3, 1 and 5, whose 11
    missions use every kind 0..10 (each later mission of a group starts east at the target of the one before), 3
    rivals, a briefing for the first group. The last group of city 3 drives car 4, the rest car <city>."""
    car = [city] * 7 + [city + (city == 3)] * 4
    missions = [mission(0, car[0], (9, 12)),                                                  # drive to a place
                mission(4, car[1], (6, 10), 2, 90, street=4, counter=100, label=272, weapon=0),          # reach a street
                mission(5, car[2], (11, 10), 2, 150, checkpoints=((7, 10), (4, 10), (5, 10)), bonus=10),
                mission(1, car[3], (8, 10), time=120, counter=100, rivals=(0,), label=275),    # tail a rival
                mission(2, car[4], (10, 8), 2, 120, rivals=(1,)),                              # catch a rival
                mission(6, car[5], (11, 10), 2, 120, counter=60, label=273),
                mission(7, car[6], (11, 10), 2, 60, counter=200, label=274, felony=50),
                mission(8, car[7], (9, 8), time=90),
                mission(3, car[8], (7, 10), 2, rivals=(2,)),                                   # race the boss
                mission(9, car[9], (11, 12), 2, 120, hazards=(hazard(11),), weapon=0),         # special car 5,
                mission(10, car[10], (11, 18), 2, 120, hazards=(hazard(11, 15),), weapon=0)]   # shooting targets
    # the first city is one group of four missions (loadStageImages keeps its group at 0)
    groups = ([group(0, 3, [0, 1, 2, 7], 0)] if city == 0 else
              [group(0, 3, [0, 1, 2], 0), group(1, 1, [3, 4, 5, 6]), group(2, 5, [7, 8, 9, 10])])
    return (u8(len(groups)) + b"".join(groups)
            + u8(len(missions)) + b"".join(missions)
            + u8(3) + rival(1, 16, 40, loop=0) + rival(8, 16, 50, loop=0) + rival(10, 6, 90, True)
            + u8(1) + briefing(21, [280 + 3 * city + page for page in range(3)]) + SHOP)


def quick_play():
    """/1 entry 5: 48 groups of one mission each (pickQuickPlayMission picks group 12 * (stage - 1) + 0..9, or 12 * stage - 1
    or - 2 for checkpoints), each mission carrying what any kind needs (the game type is the player's choice); 4
    rivals, the first of each mission ahead on its start street, for the tail and ram types; no briefing."""
    kinds = [0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5, 5]
    return (u8(48) + b"".join(group(i, (1, 3, 5)[i % 3], [i]) for i in range(48))
            + u8(48) + b"".join(mission(kinds[i % 12], i % 5, (9, 12), time=180, street=4,
                                        counter={6: 60, 7: 200}.get(kinds[i % 12], 100),
                                        weapon=0 if kinds[i % 12] in (4, 9, 10) else 255,
                                        checkpoints=((8, 10), (2, 10)), hazards=(hazard(9),),
                                        rivals=(i % 3, 3)) for i in range(48))
            + u8(4) + rival(1, 16, 40, loop=0) + rival(3, 16, 45, loop=0) + rival(5, 16, 50, loop=0) + rival(11, 6, 90)
            + u8(0) + SHOP)


def car(slot, speed, accel, handling, armour, health=20):
    """A /8 car (loadCar): /6 sprite slot, _, top speed (m/s), acceleration (8ths), gear top speeds in km/h
    (reverse first, stored positive), 4 shift points, 2 coefficients (100ths), power (100s), _, handling (0..255),
    _, 7 values (the 4th: grip), health (10s), 11 shared tables of one zero triple, no extras, 14 signed values
    (the 2nd: armour 0..16)."""
    kmh = min(127, speed * 36 // 10)
    gears = [15] + [kmh * f // 100 for f in (35, 60, 80, 100)]
    return (u8(slot, 0, speed, accel, *gears, 4, *gears[1:], 80, 50, speed * 6, 0, handling, 0,
               10, 10, 10, 100 + handling // 2, 10, 10, 10, health)
            + u8(1, 0, 0, 0) * 11 + u8(0) + u8(0, armour, *[0] * 12))


def main():
    fonts = [font(5, 8, [0xFFFFFFFF, 0xFFFFD040, 0xFFFF4040]),     # entry 0: bannerSprites[1]
             font(6, 10, [0xFFFFFFFF, 0xFFFFD040, 0xFFFF4040]),    # entry 1: bannerSprites[0]
             font(4, 7, [0xFFFFFFFF, 0xFFFFD040, 0xFFFF4040])]     # entry 2: bannerSprites[2]
    packs = {
        # 1 ... 4: the cities' missions (stage s reads entry s + 1), 5: quick play
        "1": [b""] + [career(city) for city in range(4)] + [quick_play()],
        "2": [level(city) for city in LEVEL_CITY],
        # per city its map and trace bitmap (city 1: 0, 1; city 0: 2, 3; city 2: 4, 5; city 3: 6, 7); 8 the fog cell
        "3": [city_map(False), city_map(True)] * 4 + [png(30, 30, 0xFF202020)],
        "4": [text_bank()],
        # menu art: 13 the backdrop, 14 the panel, 15 the footer; 7, 10, 12 loading-screen strips; the levels' sky
        # (1), skyline (2; city 1: 7 and its caps 8 and 9) and road texture (3); 17, 18, 19 the roadside pictures;
        # the briefing picture 21 and its scrolling strip 20
        "5": images({1: (240, 64, 0xFF6090D0), 2: (240, 40, 0xFF303848), 3: (87, 22, 0xFF585858),
                     7: (240, 40, 0xFF403028), 8: (24, 40, 0xFF302018), 9: (24, 40, 0xFF302018),
                     10: (176, 27, 0xFF206040), 12: (176, 27, 0xFF204060),
                     13: (240, 320, 0xFF102040), 14: (240, 320, 0xFF183060), 15: (240, 24, 0xFF304880),
                     17: (32, 48, 0xFF806040), 18: (32, 48, 0xFF408060), 19: (32, 48, 0xFF604080),
                     20: (120, 122, 0xFF303850), 21: (200, 122, 0xFF506070)}),
        "6": fonts + [BLANK] * 45 + [BAR, PROGRESS, BLANK],
        "7": [MIDI] * 13,
        # the cars 0 .. 4, 5 the special car (kinds 9, 10), 6 the police car; 7 .. 9 the tables of fonts 0 .. 2, the
        # last one followed by byteRows' chunk
        "8": [car(21, 30, 24, 120, 6), car(23, 32, 28, 140, 8), car(24, 34, 32, 160, 10), car(25, 36, 36, 180, 12),
              car(26, 38, 40, 200, 14), car(27, 28, 20, 100, 16, 40), car(33, 37, 36, 180, 12, 30),
              font_table(1, 10, 3, 4), font_table(1, 8, 2, 3), font_table(1, 7, 2, 3, chunk(b"") * 5 + chunk(b""))],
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
