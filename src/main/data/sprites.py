#!/usr/bin/env python3
"""Writes the sprite tables, placeholder pictures and font files from sprites.txt.

Usage: python3 src/main/data/sprites.py   (standard library only; writes src/main/resources/)

Layouts written (all numbers are little-endian 16-bit; "short" is signed):

animdata.mks (id 1092, SpriteSheet.loadFrameRects)
    68 frame rects of 5 shorts = 680 bytes:
    image index into ResourceLoader.textIds, anchor x, anchor y, width, height.
    (anchor x, anchor y) is the rect's top-left corner in the image.

animdata.mky (id 1093, SpriteSheet.loadSequences; the whole file must fit in 4096 bytes)
    46 sequences, back to back, each:
      short frame count
      per frame: short time tag (ms), short part count,
                 per part: short rect id, short x, short y   (offset from the drawing point)

<name>.mxf (BitmapFont.load)
    u16 image resource id, u16 mode (0 fixed, 1 variable), u16 line height,
    u8 first char, u16 char count, then
      fixed:    u16 char width, u16 columns
      variable: char count x (u16 x offset, u16 y offset, u16 width) into the sheet image

PNG: 8-bit RGBA, non-interlaced, one zlib stream, filter 0 on every row.
"""

import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
TABLE = os.path.join(HERE, "sprites.txt")
OUT = os.path.normpath(os.path.join(HERE, "..", "resources"))

RECT_COUNT = 68
SEQ_COUNT = 46
MKY_LIMIT = 4096
FONT_SPACING = 1  # BoxingGame.load passes spacing 1 to BitmapFont.load
EXCLUDED_IMAGE = 5  # fg_fightnight.png is not used and not written


def fail(msg):
    sys.exit("sprites.txt: " + msg)


def read_lines(path):
    """Lines without comments, with "\\" continuations joined, as (line number, text)."""
    out, buf, start = [], "", 0
    with open(path, encoding="utf-8") as f:
        for n, raw in enumerate(f, 1):
            text = raw.split("#", 1)[0].rstrip()
            if not buf:
                start = n
            if text.endswith("\\"):
                buf += text[:-1] + " "
                continue
            buf += text
            if buf.strip():
                out.append((start, buf))
            buf = ""
    return out


def parse(path):
    images, rects, seqs, pngs, fonts = {}, [], [], [], []
    names = {}
    cur = None
    for n, line in read_lines(path):
        if line.startswith((" ", "\t")):
            if cur is None:
                fail("line %d: frame outside a seq" % n)
            words = line.split()
            tag = int(words[0])
            parts = []
            for w in words[1:]:
                if w == "-":
                    continue
                name, pos = w.split("@")
                x, y = pos.split(",")
                if name not in names:
                    fail("line %d: unknown rect %s" % (n, name))
                parts.append((names[name], int(x), int(y)))
            cur["frames"].append((tag, parts))
            continue
        words = line.split()
        kind = words[0]
        if kind == "image":
            idx = int(words[1])
            if idx == EXCLUDED_IMAGE:
                fail("line %d: image index 5 must not be used" % n)
            images[idx] = (words[2], int(words[3]), int(words[4]))
        elif kind == "rect":
            name = words[1]
            img, x, y, w, h = (int(v) for v in words[2:7])
            if img not in images:
                fail("line %d: rect %s uses undeclared image %d" % (n, name, img))
            _, iw, ih = images[img]
            if x < 0 or y < 0 or x + w > iw or y + h > ih:
                fail("line %d: rect %s is outside its image" % (n, name))
            names[name] = len(rects)
            rects.append((name, img, x, y, w, h, words[7]))
        elif kind == "seq":
            sid = int(words[1])
            if sid != len(seqs):
                fail("line %d: seq %d out of order" % (n, sid))
            cur = {"id": sid, "frames": []}
            seqs.append(cur)
        elif kind == "png":
            pngs.append((words[1], int(words[2]), int(words[3]), words[4]))
        elif kind == "font":
            head, _, tail = line.partition(":")
            h = head.split()
            font = {"mxf": h[1], "image": int(h[2]), "png": h[3], "mode": h[4],
                    "line": int(h[5]), "first": int(h[6])}
            if font["mode"] == "var":
                font["cols"], font["cell"] = int(h[7]), int(h[8])
                font["advances"] = [int(v) for v in tail.split()]
            else:
                font["count"], font["advance"] = int(h[7]), int(h[8])
                font["cols"], font["rows"] = int(h[9]), int(h[10])
            fonts.append(font)
        else:
            fail("line %d: unknown entry %s" % (n, kind))
    if len(rects) > RECT_COUNT:
        fail("%d rects, at most %d" % (len(rects), RECT_COUNT))
    if len(seqs) != SEQ_COUNT:
        fail("%d sequences, need %d" % (len(seqs), SEQ_COUNT))
    for s in seqs:
        if not s["frames"]:
            fail("seq %d has no frames" % s["id"])
    return images, rects, seqs, pngs, fonts


# --- pictures ---------------------------------------------------------------------------------

def rgb(hexstr):
    v = int(hexstr, 16)
    return (v >> 16) & 255, (v >> 8) & 255, v & 255


def paint_spec(spec):
    """(fill colour or None, frame colour) from fill:C, fill:C/F or frame:F."""
    kind, _, cols = spec.partition(":")
    if kind == "frame":
        return None, rgb(cols)
    if kind == "fill":
        fill, _, frame = cols.partition("/")
        f = rgb(fill)
        return f, rgb(frame) if frame else tuple((c + 255) // 2 for c in f)
    fail("bad paint " + spec)


class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)  # transparent

    def fill(self, x, y, w, h, c):
        row = bytes((c[0], c[1], c[2], 255)) * w
        for yy in range(max(y, 0), min(y + h, self.h)):
            o = (yy * self.w + x) * 4
            self.px[o:o + w * 4] = row

    def frame(self, x, y, w, h, c):
        self.fill(x, y, w, 1, c)
        self.fill(x, y + h - 1, w, 1, c)
        self.fill(x, y, 1, h, c)
        self.fill(x + w - 1, y, 1, h, c)

    def paint(self, x, y, w, h, spec):
        fill, frame = paint_spec(spec)
        if fill is not None:
            self.fill(x, y, w, h, fill)
        self.frame(x, y, w, h, frame)

    def png(self):
        raw = b"".join(b"\0" + bytes(self.px[r * self.w * 4:(r + 1) * self.w * 4])
                       for r in range(self.h))

        def chunk(kind, data):
            return (struct.pack(">I", len(data)) + kind + data
                    + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

        return (b"\x89PNG\r\n\x1a\n"
                + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9))
                + chunk(b"IEND", b""))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    return name


# --- tables -----------------------------------------------------------------------------------

def s16(*values):
    return struct.pack("<%dh" % len(values), *values)


def u16(*values):
    return struct.pack("<%dH" % len(values), *values)


def build_mks(rects):
    spare = rects[[r[0] for r in rects].index("unused")]
    rows = list(rects) + [spare] * (RECT_COUNT - len(rects))
    return b"".join(s16(img, x, y, w, h) for _, img, x, y, w, h, _ in rows)


def build_mky(seqs):
    out = bytearray()
    for s in seqs:
        out += s16(len(s["frames"]))
        for tag, parts in s["frames"]:
            out += s16(tag, len(parts))
            for ref, x, y in parts:
                out += s16(ref, x, y)
    if len(out) > MKY_LIMIT:
        fail("animdata.mky is %d bytes, more than %d" % (len(out), MKY_LIMIT))
    return bytes(out)


def build_font(font):
    line, first = font["line"], font["first"]
    if font["mode"] == "var":
        widths = [max(a - FONT_SPACING, 0) for a in font["advances"]]
        count, cols, cell = len(widths), font["cols"], font["cell"]
        rows = (count + cols - 1) // cols
        sheet = Canvas(cols * cell, rows * line)
        data = u16(font["image"], 1, line) + bytes((first,)) + u16(count)
        for i, w in enumerate(widths):
            x, y = (i % cols) * cell, (i // cols) * line
            data += u16(x, y, w)
            if w > 0:
                sheet.frame(x, y, w, line, (255, 255, 255))
    else:
        w = font["advance"] - FONT_SPACING
        cols, rows = font["cols"], font["rows"]
        sheet = Canvas(cols * w, rows * line)
        data = (u16(font["image"], 0, line) + bytes((first,))
                + u16(font["count"], w, cols))
        for i in range(cols * rows):
            sheet.frame((i % cols) * w, (i // cols) * line, w, line, (255, 255, 255))
    return data, sheet


def main():
    images, rects, seqs, pngs, fonts = parse(TABLE)
    os.makedirs(OUT, exist_ok=True)
    written = [write("animdata.mks", build_mks(rects)), write("animdata.mky", build_mky(seqs))]

    canvases = {i: Canvas(w, h) for i, (_, w, h) in images.items()}
    for _, img, x, y, w, h, spec in rects:
        canvases[img].paint(x, y, w, h, spec)
    for i, (name, _, _) in sorted(images.items()):
        written.append(write(name, canvases[i].png()))

    for name, w, h, spec in pngs:
        c = Canvas(w, h)
        c.paint(0, 0, w, h, spec)
        written.append(write(name, c.png()))

    for font in fonts:
        data, sheet = build_font(font)
        written.append(write(font["mxf"], data))
        written.append(write(font["png"], sheet.png()))

    print("wrote %d files to %s" % (len(written), OUT))


if __name__ == "__main__":
    main()
