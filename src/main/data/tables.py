#!/usr/bin/env python3
"""Writes the fighter data files into src/main/resources/ from the text tables beside this script.

Run: python3 src/main/data/tables.py   (standard library only; rewrites every file it owns)

All numbers are little-endian; "s16" is a signed 16-bit integer.

boxerstats.stats (1091, SpriteTable.load; the loader reads one 4096-byte block, so <= 4096 bytes)
    s16 count                                  rows of boxers.txt (21; <= ResourceLoader.stringTable)
    count x record:
        s16 nameLen, nameLen bytes             UTF-8 name (skipped; the name is stringTable[i])
        s16 labelLen (0), labelLen bytes       no label
        s16 health power stamina speed         health power stamina handspeed (0-100)
        s16 rate scale                         body, reach in tenths (loader multiplies by 6554)
        s16 defense                            defense (0-100)
        s16 attackWeight counterWeight sluggerWeight  AI weights attack, counter, slugger (> 0)
        s16 startFrame guardDelay reactionDelay  chase cap, guard ms, reaction ms
        s16 timeScale weight                   tenths (x 6554)
        u8  skinTone glovesColor shortsColor bootsColor  skin, gloves, shorts, boots palette index 0-5

modelanims.3da (1099, AnimationLoader.load; also one 4096-byte block)
    s16 animCount (1)
    animCount x set:
        s16 clipCount
        clipCount x clip:
            s16 nameLen, nameLen bytes         ASCII clip name (kept by the loader, unused)
            s16 start end                      frames (SpriteSheetData.widths / .sizes)
            s16 offset (0)                     SpriteSheetData.offsets, unused
            s16 segCount, segCount x (s16 first, s16 last)   keyframe windows, inclusive
    s16 groupCount (12, one per ResourceLoader.labelTable entry, same order)
    groupCount x group:
        s16 anim                               animation set index
        s16 labelLen (> 0), labelLen bytes     UTF-8 label (skipped; labelTable[i] is used)
        s16 model                              getStart: fighter model resource id (1010)
        s16 part                               getEnd: user ID of the part to show (21)

*.act (palettes.txt; TgaImage.readPalette reads 3 x (BMP palette size) bytes of it)
    256 x (u8 R, G, B) = 768 bytes. Entry 1 is the named colour, entry 2 a darker shade of it,
    entries 3-255 the colour again. Entry 0 is the colour for skins and magenta FF00FF for
    gloves/shorts/boots: TgaImage.drawInto does not copy pixels that map to magenta.

SkinBase.bmp, GlovesBase.bmp, ShortsBase.bmp, BootsBase.bmp (TgaImage.load)
    Windows BMP: 14-byte file header, 40-byte BITMAPINFOHEADER (8 bpp, BI_RGB, biClrUsed = 16),
    16 x (B, G, R, 0) palette, then the rows bottom-up (widths are multiples of 4: no padding).
    Pixel index 0 = background (skin / transparent), 1 = colour, 2 = shade. Sizes: skin 128x128
    (the composed texture becomes an M3G Image2D), gloves 32x16 drawn at (69,100), shorts 64x32
    at (46,46), boots 64x8 at (30,90) (Combatant.loadTextures). 16-entry palettes keep the merged
    palette under TgaImage.drawInto's 256-entry limit.

*.amr (SoundPlayer, Manager.createPlayer(stream, "audio/amr")): "#!AMR\\n" then 25 AMR-NB
    4.75 kbit/s frames (header byte 0x04, 12 zero bytes), which decode to 0.5 s of silence.

CareerGuy.m3g, Background01.m3g, Ring01.m3g: the 12-byte M3G file identifier only (placeholder;
    the M3G stand-in does not parse model files).
"""

import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "resources")

SOUNDS = ["easports.amr", "BELL.amr", "PNCHM.amr", "TEN.amr", "HITMATH.amr", "RefOne.amr",
          "RefTwo.amr", "Refthree.amr", "RefFour.amr", "RefFive.amr", "RefSix.amr",
          "RefSeven.amr", "RefEight.amr", "RefNine.amr", "RefTen.amr", "RefOut.amr"]
MODELS = ["CareerGuy.m3g", "Background01.m3g", "Ring01.m3g"]
M3G_ID = bytes([0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A])

BOXER_FIELDS = ["health", "power", "stamina", "handspeed", "body", "reach", "defense", "attack",
                "counter", "slugger", "chase", "guardms", "reactms", "timescale", "weight"]
PALETTE_FIELDS = ["skin", "gloves", "shorts", "boots"]


def rows(path):
    """Non-comment, non-blank lines of a table file, split on whitespace."""
    with open(os.path.join(HERE, path), encoding="utf-8") as f:
        return [line.rstrip("\n") for line in f if line.strip() and not line.startswith("#")]


def s16(*values):
    for v in values:
        assert -32768 <= v <= 32767, v
    return struct.pack("<%dh" % len(values), *values)


def text(s):
    b = s.encode("utf-8")
    return s16(len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def boxers():
    lines = rows("boxers.txt")
    header = lines[0].split()
    out = [s16(len(lines) - 1)]
    for line in lines[1:]:
        r = dict(zip(header, line.split()))
        v = {k: int(r[k]) for k in header[1:]}
        for k in ("power", "stamina", "handspeed", "health", "defense"):
            assert 0 <= v[k] <= 100, (r["name"], k)
        for k in ("attack", "counter", "slugger", "chase"):
            assert v[k] > 0, (r["name"], k)  # Combatant passes them to Random.nextInt
        for k in PALETTE_FIELDS:
            assert 0 <= v[k] <= 5, (r["name"], k)
        out.append(text(r["name"]) + s16(0))
        out.append(s16(*[v[k] for k in BOXER_FIELDS]))
        out.append(bytes(v[k] for k in PALETTE_FIELDS))
    data = b"".join(out)
    assert len(data) <= 4096
    write("boxerstats.stats", data)


def modelanims():
    section, clips, groups = None, [], []
    for line in rows("modelanims.txt"):
        if line.startswith("["):
            section, header = line.strip("[]"), None
            continue
        if header is None:
            header = line
            continue
        (clips if section == "clips" else groups).append(line.split())
    out = [s16(1), s16(len(clips))]
    for i, c in enumerate(clips):
        idx, name, start, end, segs = int(c[0]), c[1], int(c[2]), int(c[3]), c[5]
        assert idx == i and start < end, c
        windows = [] if segs == "-" else [tuple(map(int, w.split("-"))) for w in segs.split(",")]
        for a, b in windows:
            assert start <= a <= b <= end, c
        out.append(text(name) + s16(start, end, 0, len(windows)))
        out += [s16(a, b) for a, b in windows]
    out.append(s16(len(groups)))
    for i, g in enumerate(groups):
        assert int(g[0]) == i
        out.append(s16(int(g[2])) + text(g[1]) + s16(int(g[3]), int(g[4])))
    data = b"".join(out)
    assert len(data) <= 4096
    write("modelanims.3da", data)


def palette(rgb, keyed):
    shade = tuple(c * 7 // 10 for c in rgb)
    entries = [(255, 0, 255) if keyed else rgb, rgb, shade] + [rgb] * 253
    return entries


def bmp(rows_top_down, pal):
    h, w = len(rows_top_down), len(rows_top_down[0])
    assert w % 4 == 0
    pixels = b"".join(bytes(r) for r in reversed(rows_top_down))
    offset = 14 + 40 + 4 * len(pal)
    head = b"BM" + struct.pack("<IHHI", offset + len(pixels), 0, 0, offset)
    info = struct.pack("<IiiHHIIiiII", 40, w, h, 1, 8, 0, len(pixels), 2835, 2835, len(pal), len(pal))
    return head + info + b"".join(bytes((b, g, r, 0)) for r, g, b in pal) + pixels


def image(w, h, boxes):
    """w x h pixels of index 0 with (x0, y0, x1, y1, index) boxes painted in, inclusive."""
    px = [[0] * w for _ in range(h)]
    for x0, y0, x1, y1, c in boxes:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                px[y][x] = c
    return px


LAYERS = {  # file: (palette family, w, h, boxes)
    "SkinBase.bmp": ("skin", 128, 128, []),
    "GlovesBase.bmp": ("gloves", 32, 16, [(1, 1, 14, 14, 1), (1, 11, 14, 14, 2),
                                          (17, 1, 30, 14, 1), (17, 11, 30, 14, 2)]),
    "ShortsBase.bmp": ("shorts", 64, 32, [(0, 0, 63, 31, 1), (0, 0, 63, 3, 2), (30, 20, 33, 31, 0)]),
    "BootsBase.bmp": ("boots", 64, 8, [(2, 0, 29, 7, 1), (2, 6, 29, 7, 2),
                                       (34, 0, 61, 7, 1), (34, 6, 61, 7, 2)]),
}


def textures():
    first = {}
    for line in rows("palettes.txt")[1:]:
        family, slot, _id, name, r, g, b = line.split()
        pal = palette((int(r), int(g), int(b)), family != "skin")
        write(name, b"".join(bytes(e) for e in pal))
        if slot == "0":
            first[family] = pal
    for name, (family, w, h, boxes) in LAYERS.items():
        write(name, bmp(image(w, h, boxes), first[family][:16]))


def placeholders():
    silence = b"#!AMR\n" + (b"\x04" + bytes(12)) * 25
    for name in SOUNDS:
        write(name, silence)
    for name in MODELS:
        write(name, M3G_ID)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    boxers()
    modelanims()
    textures()
    placeholders()
