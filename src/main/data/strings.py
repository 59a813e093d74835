#!/usr/bin/env python3
"""Writes the string bundles into src/main/resources/ from the text tables beside this script.

Run: python3 src/main/data/strings.py   (standard library only; rewrites the five .bin files)

Layout of strings_<lang>.bin, as BoxingGame.loadBundle / getString read it (little-endian):
    2 bytes     unused; the loader skips them (written as 00 00)
    u16         count: number of texts, ids 0 .. count-1 (getString does no range check)
    u16         size: byte length of the text data
    count x (u16 offset, u16 length)   byte range of text id i inside the text data
    size bytes  text data: the UTF-8 bytes of every text, concatenated, no terminators
getString(i) is new String(data, offset[i], length[i], "UTF-8"). Offsets, lengths and size must
stay below 65536. '|' inside a text is a line break where the game splits text (splitText).

Table format of strings_<lang>.txt (UTF-8): one line per id, "<id><TAB><text>". Blank lines and
lines starting with '#' are skipped. A text wrapped in double quotes loses the quotes; that keeps
leading or trailing spaces visible (e.g. " of "). Every table must hold the same ids, 0 .. N-1.

Bundle  resource id  (ResourceLoader.fileNames[id - 1000]; BoxingGame.localeKeys picks one)
en      1094         default, and Force-Locale "en..."
fr      1095         Force-Locale "fr..."
it      1096         Force-Locale "it..."
de      1097         Force-Locale "de..."
es      1098         Force-Locale "es..."
"""

import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, "..", "resources"))
LANGS = ["en", "fr", "it", "de", "es"]


def read_table(path):
    texts = {}
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.startswith("#"):
                continue
            if "\t" not in line:
                sys.exit("%s:%d: expected <id><TAB><text>" % (path, n))
            key, text = line.split("\t", 1)
            if not key.isdigit():
                sys.exit("%s:%d: bad id %r" % (path, n, key))
            if len(text) >= 2 and text[0] == '"' and text[-1] == '"':
                text = text[1:-1]
            if any(ord(c) < 32 for c in text):
                sys.exit("%s:%d: control character in text" % (path, n))
            i = int(key)
            if i in texts:
                sys.exit("%s:%d: id %d defined twice" % (path, n, i))
            texts[i] = text
    if sorted(texts) != list(range(len(texts))):
        missing = sorted(set(range(max(texts) + 1)) - set(texts))
        sys.exit("%s: ids must run 0..N-1 without gaps (missing %s)" % (path, missing))
    return [texts[i] for i in range(len(texts))]


def build(texts):
    data = bytearray()
    table = bytearray()
    for text in texts:
        raw = text.encode("utf-8")
        table += struct.pack("<HH", len(data), len(raw))
        data += raw
    if len(texts) > 0xFFFF or len(data) > 0xFFFF:
        sys.exit("bundle too large for 16-bit counts and offsets")
    return b"\0\0" + struct.pack("<HH", len(texts), len(data)) + bytes(table) + bytes(data)


def main():
    tables = {lang: read_table(os.path.join(HERE, "strings_%s.txt" % lang)) for lang in LANGS}
    count = len(tables["en"])
    for lang, texts in tables.items():
        if len(texts) != count:
            sys.exit("strings_%s.txt has %d ids, strings_en.txt has %d" % (lang, len(texts), count))
    os.makedirs(OUT, exist_ok=True)
    for lang in LANGS:
        blob = build(tables[lang])
        path = os.path.join(OUT, "strings_%s.bin" % lang)
        with open(path, "wb") as f:
            f.write(blob)
        print("%s: %d texts, %d bytes" % (os.path.relpath(path), count, len(blob)))


if __name__ == "__main__":
    main()
