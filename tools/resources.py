#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources/ (run from the repository root).

Everything is blank: flat-coloured images and frames, silent sounds, numbered texts. Layouts are
the ones the readers in src/main/java expect; README.md describes them.
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")

# ---------------------------------------------------------------- strings ("/s", "/ms")
# GameCanvas.loadStrings: labels[], descriptions[] (from "/s") and hints[] (from "/ms").
LABELS = {
    0: "Yes", 1: "No",                      # sound prompt soft keys (drawScreenText 0)
    2: "Start", 3: "Help", 4: "Options",    # title menu entries: labels[titleMenuLabels[i]]
    5: "About", 6: "Exit",
    7: "Press any key",                     # splash, blinking
    8: "Cancel", 9: "Use",                  # item/shop confirm boxes
    10: "Exit the game?",                   # exit screen 30
    11: "Done", 12: "Save the game?",       # 12: in-game save prompt
    13: "Tip",                              # loading screen header (drawLoadingScreen)
    15: "Not enough gold",
    97: "Help text 1",
    103: "Game", 104: "Menu",               # game menu header
    106: "Resume", 107: "Options", 108: "Settings", 109: "Main menu",
    110: "Return to the main menu?",
    111: "Music", 112: "Sound", 113: "On", 114: "Off", 115: "Difficulty",
    124: "Status", 119: "Items", 132: "Moves", 133: "Map", 139: "System", 138: "Upgrades",  # tabs
    125: "HP", 126: "MP", 127: "Attack", 128: "Defense", 129: "Gold", 130: "Progress", 131: "Time",
    141: "Select a slot", 142: "Slot 1", 143: "Slot 2", 144: "Slot 3", 145: "Slot hint",
    146: "Clear this slot?", 147: "Saving", 148: "Empty", 149: "Loading",
    152: "Price", 153: "Gold", 154: "Shop", 155: "Buy", 156: "Upgrades",
    159: "Skip", 161: "Enable sound?",
    173: "Loading", 174: "Continue from the checkpoint?",
    180: "About text",
}
for i in range(16, 23):
    LABELS[i] = "Move %d" % (i - 15)                 # labels[16 + i + moveListTop]
for i in range(28, 59):
    LABELS[i] = "Tip %d" % (i - 27)                  # labels[28 + introDelay], introDelay 0..30
for i in range(64, 71):
    LABELS[i] = "Move %d info" % (i - 63)            # labels[64 + listCursor]
for i in range(71, 76):
    LABELS[i] = "Upgrade %d info" % (i - 70)         # labels[71 + listCursor]
for i in range(76, 83):
    LABELS[i] = "Item %d" % (i - 75)                 # labels[76 + i]
for i in range(83, 90):
    LABELS[i] = "Item %d info" % (i - 82)            # labels[83 + listCursor]
for i in range(117, 124):
    LABELS.setdefault(i, "Help label %d" % (i - 116))
for i in range(134, 138):
    LABELS[i] = "Map label %d" % (i - 133)
for i in range(164, 173):
    LABELS[i] = "Level %d" % (i - 163)               # stageNames
LABEL_COUNT = 230   # the largest index read is 180; 220..229 padded (see DESCRIPTIONS)

DESCRIPTIONS = {}
DESCRIPTION_COUNT = 268  # drawScrollText reads 220..229; Actor.pendingDialog = 267 at the ending
for i in range(DESCRIPTION_COUNT):
    # showDialog parses char 0 (portrait, 1-based, 0 = none) and char 1 (side) as digits.
    DESCRIPTIONS[i] = "00Dialog %d" % i
DESCRIPTIONS[220] = "Ending text"
for i in range(221, 230):
    DESCRIPTIONS[i] = "Story text %d" % (i - 220)    # screen 250 crawl, level intros
for i in range(220, 230):
    LABELS[i] = DESCRIPTIONS[i]

HINTS = {7: "Pack item 1", 8: "1", 9: "Pack item 2", 10: "1",   # 8..14 go to Integer.parseInt
         11: "Pack item 3", 12: "1", 13: "Pack item 4", 14: "1",
         19: "Connecting"}
# drawWrappedText (screens 40-42, 46, 47) sets no colour of its own there: a text starts with a
# colour code, "[0]" (text colour 0; '[' skips the digit, ']' applies it), or it is drawn in the
# screen's background colour.
for i in (37, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 55):
    HINTS[i] = "[0]Purchase text %d" % i
HINT_COUNT = 56      # hints[55] is the largest index read
INFO_LINE1 = "sms://0000"   # LoadTask.infoLine1, the message address
INFO_LINE2 = "purchase"     # LoadTask.infoLine2, the message text


def table(d, n, default):
    return [d.get(i, default % i) for i in range(n)]


def utf_block(strings):
    out = b""
    for s in strings:
        b = s.encode("ascii")  # plain ASCII, so Java's modified UTF-8 is the same bytes
        out += struct.pack(">H", len(b)) + b
    return out


def strings_s():
    labels = utf_block(table(LABELS, LABEL_COUNT, "label %d"))
    dialogs = utf_block(table(DESCRIPTIONS, DESCRIPTION_COUNT, "00Dialog %d"))
    return (struct.pack(">hi", LABEL_COUNT, len(labels)) + labels
            + struct.pack(">hi", DESCRIPTION_COUNT, len(dialogs)) + dialogs)


def strings_ms():
    hints = table(HINTS, HINT_COUNT, "Purchase text %d") + [INFO_LINE1, INFO_LINE2]
    return struct.pack(">b", len(hints)) + utf_block(hints)


# ---------------------------------------------------------------- SpriteFrames banks
def bank(w, h, frames, palettes=1, grey=8):
    """flags 0x400 (fixed-size raw frames), all pixels colour 0 of the current palette."""
    out = struct.pack(">iBBhi", 0x400, w, h, frames, w * h * frames)
    out += struct.pack(">bB", palettes, 2)
    for p in range(palettes):
        g = min(15, grey + 2 * p)  # each palette a little lighter, so palette changes show
        out += struct.pack(">HH", 0xF000 | g << 8 | g << 4 | g, 0xFFFF)
    return out + bytes(w * h * frames)


def rle_bank(w, h, frames, grey=8, light=()):
    """flags 0x80000 (a size table, run-length frames; drawFrameTinted's fade masks only these):
    colour 0 of the palette, colour 1 (white) in the light frames. Index shift 1: a byte is
    (run - 1) << 1 | colour."""
    data = b""
    for f in range(frames):
        colour = 1 if f in light else 0
        left = w * h
        while left:
            run = min(left, 128)
            data += struct.pack(">B", (run - 1) << 1 | colour)
            left -= run
    size = len(data) // frames
    out = struct.pack(">iBibB", 0x80000, 1, len(data), 1, 2)
    out += struct.pack(">HH", 0xF000 | grey << 8 | grey << 4 | grey, 0xFFFF) + data
    out += struct.pack(">h", frames) + struct.pack(">BB", w, h) * frames
    return out + struct.pack(">B", size) * frames


# name: (w, h, frames, palettes); frames >= the largest frame drawn + 1
BANKS = {
    "mk": (16, 16, 180, 1),    # entry 0: overlay frames 4..9, player frame 179 (drawIntro)
    "ft": (6, 10, 269, 6),     # entry 2 font: 73+174+11+11 glyphs; drawBubbleText styles 0..5
    "bmg": (16, 16, 13, 1),    # entry 49: level marks 0..8, 9, 12
    "it": (16, 16, 54, 2),     # entry 46: icons up to 53, palette 1 for locked icons
    "ht": (16, 16, 37, 1),     # entry 47: frames 34..36
    "ef": (16, 16, 167, 1),    # entry 30: frames 165, 166 (drawIntro)
    "cjjgb": (16, 16, 1, 2),   # entry 50: frame 0, palettes 0/1 (drawSpotlights)
}
for name in ["wp", "tf", "fh_1", "dr", "d_c", "cl", "ef_l", "sks", "skg", "bd", "wd", "vs",
             "ca", "i_p", "f_p", "l_p", "s_p", "sh", "ew", "b_1", "b_2", "b_3", "b_4", "sw",
             "e_s1", "e_s2", "e_s3", "tw", "np"]:
    BANKS[name] = (16, 16, 8, 1)   # level entries: frames come from level data (none yet)
for name in ["s_h", "s21", "s22", "s31", "s32", "s61", "s62", "s91", "s92"]:
    BANKS[name] = (16, 16, 64, 2)  # tile sets: tile byte bits 0-5; setPalette(1) on L0,6,7,8
# Tile sets of layer 0 (tileSets[0]) dark, of layer 1 (tileSets[1]) light, so floor, walls and
# the actors (grey 8) tell apart.
GREY = {"s_h": 4, "s21": 4, "s31": 4, "s61": 4, "s91": 4, "s22": 12, "s32": 12, "s62": 12, "s92": 12}

# ---------------------------------------------------------------- "/a" archive
ENTRIES = 51          # sprites[50] is the largest index used
BANK_OF = {0: "mk", 2: "ft", 4: "wp", 9: "sks", 10: "skg", 11: "sh", 12: "ew", 18: "bd",
           19: "wd", 20: "tw", 29: "tf", 30: "ef", 31: "ef_l", 32: "sw", 33: "ca", 34: "i_p",
           35: "f_p", 36: "l_p", 37: "vs", 38: "dr", 39: "d_c", 40: "cl", 41: "s_p",
           42: "e_s1", 43: "e_s2", 44: "e_s3", 46: "it", 47: "ht", 48: "np", 49: "bmg",
           50: "cjjgb"}
for k in range(13, 18):
    BANK_OF[k] = "fh_1"
for k in range(21, 29):
    BANK_OF[k] = "b_%d" % ((k - 21) % 4 + 1)
# Animations the code plays: entry 0 player/menu actor up to 42 (giveUp), entry 1 helper
# actors up to 17, entry 30 effects up to 45 (spawnEffect), entry 49 map marker 5 and 6.
ANIMATIONS = {0: 43, 1: 18, 30: 46, 49: 7}
# Entries drawn at an actor's standing point (the player, the enemies, the effects that
# spawnEffect puts at the player, the item, the way out, the character): each frame's dx, dy put
# its bottom centre there. The other entries are drawn from their frames' top-left corner.
STANDING = (0, 13, 14, 15, 16, 17, 30, 34, 38, 48)


def if_frame(n):
    """Regions of "/if" for entry 1 (backgroundSprite), all at 0,0."""
    if n in (5, 6, 7):
        return 18, 18          # 18-pixel panel border tiles (drawSmallFrame)
    if 75 <= n <= 80:
        return 14, 14          # drawFramedBox tiles, tileBase 75
    if 8 <= n <= 11:
        return 7, 11           # scroll bar track pieces
    if n == 48:
        return 86, 20          # header banner at x 77
    return 16, 16


def record(k):
    if k == 1:
        frames = [if_frame(n) for n in range(91)]        # frames up to 90
    elif k == 3:
        frames = [(64, 16)]                               # "/lg" logo, frame 0
    elif k == 45:
        frames = [(16, 16)] * 8                           # regions of "/wr"
    elif k in BANK_OF:
        w, h, n, _ = BANKS[BANK_OF[k]]
        frames = [(w, h)] * n
    else:
        frames = [(16, 16)] * 8
    body = struct.pack(">iH", k, len(frames))
    for w, h in frames:
        dx, dy = (-(w // 2), -h) if k in STANDING else (0, 0)
        body += struct.pack(">6h", dx, dy, 0, 0, w, h)    # dx, dy, x, y, w, h
    anims = ANIMATIONS.get(k, 1)
    body += struct.pack(">B", anims)
    for a in range(anims):
        body += struct.pack(">BHBHB", 2, a % len(frames), 4, (a + 1) % len(frames), 4)
    return body


def archive():
    out = struct.pack(">H", ENTRIES)
    for k in range(ENTRIES):
        out += struct.pack(">Bq", 0, -1)                  # block byte, every level uses it
    for k in range(ENTRIES):
        body = record(k)
        out += struct.pack(">H", len(body)) + body
    return out


# ---------------------------------------------------------------- PNG
def png(w, h, rgb):
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


IMAGES = {  # name: (w, h, colour)
    "bg": (240, 320, (24, 24, 40)),          # full-screen backdrop
    "2401.png": (160, 80, (60, 60, 60)),     # splash logos, centred at 120,160
    "logo.png": (160, 80, (70, 50, 50)),
    "if": (96, 24, (90, 90, 110)),           # entry 1 regions (largest 86x20)
    "lg": (64, 16, (110, 90, 60)),           # entry 3 logo region
    "smsF": (120, 24, (50, 70, 50)),         # logo strip cut by clips up to x 142, y 24
    "zm": (240, 240, (40, 30, 50)),          # title header at 0,0
    "xz": (240, 40, (30, 40, 50)),           # footer, bottom-centre
    "bm": (220, 300, (30, 50, 40)),          # level-select map at 120,10
    "go": (160, 40, (60, 20, 20)),           # game-over popup at 120,106
    "wr": (64, 16, (40, 40, 70)),            # entry 45 regions
    "sms": (200, 100, (50, 40, 30)),         # story image at 20,30 / centred 120,60
    "smsS": (200, 100, (40, 30, 50)),
}
for n in range(1, 9):
    IMAGES["npc%d" % n] = (64, 80, (30 + 8 * n, 40, 60))  # dialog portraits, bottom at 264
for n, name in enumerate(["s23", "s33", "s43", "s53", "s63", "s73", "s93"]):
    IMAGES[name] = (240, 270, (20 + 6 * n, 30, 30))       # level backdrops (world from y 50)


# ---------------------------------------------------------------- sounds
def wav():
    samples = b"\x80" * 800                                # 0.1 s of silence, 8 kHz 8-bit mono
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(samples)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)


def midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"  # tempo; rest 96; end
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ---------------------------------------------------------------- "/smap.bin"
MAPS = 10   # TileMap.maps[currentLevel], currentLevel 0..9; saves loop over 10 maps


def tile_map():
    rows, cols = 8, 13         # 12x7 cells (168x98 px, more than the 136x76 panel both ways)
                               # plus the row/column that carries the far walls
    out = struct.pack(">bb", rows, cols)
    for layer in range(2):     # layer 0: top edges of cells, layer 1: left edges
        for r in range(rows):
            for c in range(cols):
                wall = (r in (0, 7) and c < 12) if layer == 0 else (c in (0, 12) and r < 7)
                out += struct.pack(">b", 1 if wall else 0)
    out += struct.pack(">b", 1)                             # one marker
    out += struct.pack(">bb4b4h", 0, 1, 0, 0, 12, 7, 0, 0, 30000, 8000)
    return out


def smap():
    return struct.pack(">b", MAPS) + struct.pack(">i", 0) * MAPS + tile_map() * MAPS


# ---------------------------------------------------------------- level files "/l<level>"
# openResource: byte chunk count, an int size per chunk, the chunks. Chunk 0 (loadLayerData):
# byte layer count; per layer short width, short height (tiles), two unused bytes, the tile
# bytes row by row. Chunk 1 (loadIndex, actors): short count; per actor int flags, short kind,
# short action, rect left, top, right, bottom (pixels). Chunk 2 (loadIndex, scenes): short count;
# per scene short length (frames), byte cast count, per cast member short actor id, short track
# length and the track's 8-byte records (x at 3-4, y at 5-6: endScene).
LEVELS = 10          # levels 1..9 are on the map (selectedLevel + 1); 0 is loaded by the code
COLS, ROWS = 64, 18  # 1024 x 288 pixels: wider than the view, and 270 high at least
FLOOR = 15           # rows 15..17 are the floor; its top is at y 240
EMPTY = 0xFF         # tile byte -1: nothing drawn
KEEP_ACTIVE = 16     # actor flag: active wherever the view is


def layer(cells):
    out = struct.pack(">hhbb", COLS, ROWS, 0, 0)
    for r in range(ROWS):
        for c in range(COLS):
            out += struct.pack(">B", cells(r, c))
    return out


def floor(r, c):
    return 1 if r >= FLOOR else EMPTY


def wall(r, c):
    return 2 if r < FLOOR and c in (0, COLS - 1) else EMPTY


def layers():
    # Layer 0 floor (tile set 0), layer 1 walls (tile set 1), layer 2 (never drawn) the solid
    # cells of both.
    solid = lambda r, c: 1 if floor(r, c) != EMPTY or wall(r, c) != EMPTY else EMPTY
    return struct.pack(">b", 3) + layer(floor) + layer(wall) + layer(solid)


# id: (flags, kind, action, left, top, right, bottom); kind = archive entry of the sprite
ACTORS = [
    (KEEP_ACTIVE, 0, 0, 40, 208, 56, 240),   # 0 the player (Actor.onActivate)
    (0, 13, 0, 300, 208, 332, 240),          # 1 an enemy (entries 9-24 are tallied)
    (0, 48, 0, 160, 208, 176, 240),          # 2 a character to talk to ("/np")
    (0, 34, 0, 420, 224, 436, 240),          # 3 an item ("/i_p")
    (0, 38, 0, 976, 192, 1008, 240),         # 4 the way out, at the right wall ("/dr")
]
PLAYER, TALKER = 0, 2


def actors(level):
    out = struct.pack(">h", len(ACTORS))
    for flags, kind, action, left, top, right, bottom in ACTORS:
        if kind == 48:
            # Bits 16-23: the event at the end of its dialog, the shops 33 (odd levels), 34.
            flags |= (33 + 1 - level % 2) << 16
        out += struct.pack(">ihh4h", flags, kind, action, left, top, right, bottom)
    return out


def track(actor):
    # One record: the actor's standing point.
    left, right, bottom = ACTORS[actor][3], ACTORS[actor][5], ACTORS[actor][6]
    return struct.pack(">3bhhb", 0, 0, 0, (left + right) // 2, bottom, 0)


def scenes(level):
    # Level 9 ends with its scene 5 (updateWorld goes to the ending crawl 250 when it is over).
    cast = [[PLAYER]] * 5 + [[PLAYER, TALKER]] if level == 9 else []
    out = struct.pack(">h", len(cast))
    for members in cast:
        out += struct.pack(">hb", 30, len(members))
        for actor in members:
            t = track(actor)
            out += struct.pack(">hh", actor, len(t)) + t
    return out


def level_file(level):
    chunks = [layers(), actors(level), scenes(level)]
    out = struct.pack(">b", len(chunks))
    for chunk in chunks:
        out += struct.pack(">i", len(chunk))
    return out + b"".join(chunks)


# ---------------------------------------------------------------- write
def main():
    os.makedirs(OUT, exist_ok=True)
    for f in os.listdir(OUT):
        os.remove(os.path.join(OUT, f))
    files = {"s": strings_s(), "ms": strings_ms(), "a": archive(), "smap.bin": smap()}
    for name, (w, h, n, p) in BANKS.items():
        files[name] = bank(w, h, n, p, GREY.get(name, 8))
    # The map's bank: the new level fades in, the cursor (frame 12) and new-level mark (9) white.
    files["bmg"] = rle_bank(16, 16, BANKS["bmg"][2], light=(9, 12))
    for name, (w, h, rgb) in IMAGES.items():
        files[name] = png(w, h, rgb)
    for n in range(9):
        files["w%d.wav" % n] = wav()
    for name in ["bg0", "bg1", "bg2", "bg3", "bg4", "boss1", "boss2", "cg2"]:
        files[name + ".mid"] = midi()
    for n in range(LEVELS):
        files["l%d" % n] = level_file(n)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("%d files in %s" % (len(files), OUT))


if __name__ == "__main__":
    main()
