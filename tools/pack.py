#!/usr/bin/env python3
"""Packs the readable data under res/ into the resource files 0..26 that the game reads.

Usage: python3 tools/pack.py OUTDIR     (the build passes target/classes)

Standard library only. The output depends only on res/. It exits non-zero, naming the file and
line, when the data breaks a layout limit of the code. NOTES.md describes the text formats.
"""
import math
import os
import re
import struct
import sys
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, 'res')

# Files that loadResources reads whole into buffers of these sizes (resourceSizes).
PACKED = {25: 13285, 15: 2064, 11: 1616, 8: 13904, 3: 9104, 4: 4896, 14: 3888}
# Pictures that loadAssets reads into fixed buffers (and decodes whole): exactly these sizes.
WHOLE = {13: 7117, 0: 2673, 1: 959, 2: 1773, 5: 1784, 6: 2388, 7: 1097, 20: 2400, 21: 4944}
RECORDS = (11, 8, 3, 4, 14)          # sprite records (spriteRecordPaths)
INDEX = 2032                         # /25: the string table ends here, the table index starts
CODE_MENUS = (0, 1, 2, 8, 9, 10, 14, 17, 18, 19, 20, 21, 22)   # menus that the code opens
CODE_STRINGS = set(range(18)) | {24, 25, 26, 27, 34, 42, 43, 46, 47, 49, 73, 77, 80} | set(range(50, 63))
CODE_CHARS = "0123456789+-'\",:pts A"  # characters that the code itself draws with the font
TYPES = dict(list=0, text=1, loading=2, lines=3, track=4, message=5, setup=6, picture=7,
             connecting=8, retry=9, offer=11, result=12, more=13)
WRAPPED = (1, 7, 13)                 # screen types whose entries are word-wrapped
FORMATS = dict(num=0x2000000, onoff=0x4000000, pick=0x8000000)


class Fail(Exception):
    pass


def die(where, msg):
    raise Fail('%s: %s' % (where, msg))


def source(name, comments=True):
    """Yields (where, line) for the non-blank lines of res/name; '#' starts a comment when it
    begins the line or, with comments set, follows a blank. With comments set, a line ending in
    a blank and '\\' goes on on the next line."""
    held = ''
    with open(os.path.join(RES, name), encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip('\n')
            line = held + re.sub(r'(^|\s)#.*' if comments else r'^\s*#.*', '', line)
            held = line.rstrip()[:-1] if comments and line.rstrip().endswith(' \\') else ''
            if line.strip() and not held:
                yield '%s:%d' % (name, n), line


def num(tok, where, lo=None, hi=None):
    try:
        v = int(tok, 0)
    except ValueError:
        die(where, 'not a number: %r' % tok)
    if (lo is not None and v < lo) or (hi is not None and v > hi):
        die(where, '%d is outside %s..%s' % (v, lo, hi))
    return v


def text(s, where):
    """Unescapes \\n \\t \\b \\r \\\\ \\xHH and checks that the text is Latin-1."""
    esc = {'n': '\n', 't': '\t', 'b': '\b', 'r': '\r', '\\': '\\'}
    s = re.sub(r'\\(x[0-9a-fA-F]{2}|.)', lambda m: chr(int(m.group(1)[1:], 16))
               if m.group(1)[0] == 'x' and len(m.group(1)) == 3 else esc.get(m.group(1), m.group(0)), s)
    try:
        s.encode('latin-1')
    except UnicodeEncodeError:
        die(where, 'text is not Latin-1: %r' % s)
    return s


# ---------------------------------------------------------------------------------------- PNG, MIDI

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def rgb(colours, where):
    if not all(re.fullmatch(r'[0-9a-fA-F]{6}', c) for c in colours):
        die(where, 'colours are written RRGGBB')
    return b''.join(bytes.fromhex(c) for c in colours)


def png(w, h, colours, where):
    """A picture of the first colour, indexed (type 3) with PLTE right after IHDR, so at byte 33;
    'clear' (tRNS) and 'trap' shapes as in NOTES.md §2."""
    clear = 'clear' in colours
    colours = [c for c in colours if c != 'clear']
    shapes = colours[colours.index('trap'):] if 'trap' in colours else []
    colours = colours[:len(colours) - len(shapes)]
    if not (0 < w < 65536 and 0 < h < 65536) or not 1 <= len(colours) <= 256:
        die(where, 'bad picture size or palette')
    rows = [bytearray(w) for _ in range(h)]
    for k in range(0, len(shapes), 7):
        t = shapes[k:k + 7]
        if len(t) < 7 or t[0] != 'trap':
            die(where, 'expected trap I Y0 Y1 CX HW0 HW1')
        i, y0, y1, cx, h0, h1 = (num(x, where) for x in t[1:])
        if not 0 <= i < len(colours):
            die(where, 'colour %d is not in the palette' % i)
        for y in range(max(y0, 0), min(y1, h - 1) + 1):
            hw = h0 + (h1 - h0) * (y - y0) / max(1, y1 - y0)
            a, b = max(0, round(cx - hw)), min(w, round(cx + hw))
            rows[y][a:b] = bytes([i]) * max(0, b - a)
    pixels = zlib.compress(b''.join(b'\0' + r for r in rows), 9)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) +
            chunk(b'PLTE', rgb(colours, where)) + (chunk(b'tRNS', b'\0') if clear else b'') +
            chunk(b'IDAT', pixels) + chunk(b'IEND', b''))


def pad_png(data, size, where):
    """Pads a PNG to exactly size bytes with a tEXt chunk before IEND."""
    if data[-12:] != chunk(b'IEND', b''):
        die(where, 'PNG does not end with IEND')
    fill = size - len(data) - 12
    if fill < 2:
        die(where, 'picture is %d bytes, more than the %d that the code reads' % (len(data) + 2 + 12, size))
    return data[:-12] + chunk(b'tEXt', b'c\0' + b' ' * (fill - 2)) + data[-12:]


def plte_at_33(data):
    """Length of the PLTE chunk at byte 33 (the bytes applyPalette overwrites), or None."""
    if data[37:41] != b'PLTE':
        return None
    return struct.unpack('>I', data[33:37])[0] + 12


def load(path):
    with open(os.path.join(RES, path), 'rb') as f:
        return f.read()


def image(tok, where):
    """'W H RRGGBB [more colours]' or 'file PATH' (a PNG under res/)."""
    if tok[0] == 'file':
        return load(tok[1])
    if len(tok) < 3:
        die(where, 'expected W H RRGGBB...')
    return png(num(tok[0], where), num(tok[1], where), tok[2:], where)


# Format 0, one track, 96 ticks per beat, no notes: only the end of the track, one bar (384
# ticks) in, so that the looping sound does not restart at once.
EMPTY_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
              b'MTrk' + struct.pack('>I', 5) + b'\x83\x00\xff\x2f\x00')


# ---------------------------------------------------------------------------------------- strings

def read_strings():
    strings = {}
    for where, line in source('strings.txt', comments=False):
        sid, _, body = line.partition(' ')
        define(strings, num(sid, where, 0, 32766), body, where)
    return strings


def define(strings, sid, body, where):
    if sid in strings:
        die(where, 'string %d is already defined at %s' % (sid, strings[sid][1]))
    strings[sid] = (text(body, where), where)


def string_table(strings):
    out = [struct.pack('>h', max(strings) + 1)]
    for sid in range(max(strings) + 1):
        s = strings.get(sid, ('',))[0].encode('latin-1')
        out.append(struct.pack('>h', len(s) + 1) + s + b'\0')
    data = b''.join(out)
    if len(data) > INDEX:
        die('strings', 'the string table takes %d bytes; it must end by %d' % (len(data), INDEX))
    return data


# ---------------------------------------------------------------------------------------- menus

def read_menus(strings):
    """Returns (menus, scripts). menus: [id, type, header, [(item, entry, where)]];
    scripts: [(item, statements, where)]."""
    menus, scripts, ids = [], [], {}
    for where, raw in source('menus.txt', comments=False):
        line = raw.strip()
        if line.startswith('menu ') or line.startswith('>'):
            line = re.sub(r'\s#.*', '', line)
        if line.startswith('menu '):
            t = line.split()
            mid = num(t[1], where, 0, 23)
            if mid in ids:
                die(where, 'menu %d is already defined' % mid)
            if len(t) < 3 or t[2] not in TYPES:
                die(where, 'menu type must be one of ' + ' '.join(TYPES))
            sel = t[3] if len(t) > 3 else '0'
            if sel == 'last':
                sel = 15
            elif sel.startswith('byte:'):
                sel = 14 | num(sel[5:], where, 0, 15) << 4
            else:
                sel = num(sel, where, 0, 13)
            ids[mid] = where
            menus.append([mid, TYPES[t[2]], TYPES[t[2]] | sel << 4, []])
        elif line.startswith('>'):
            if not menus or not menus[-1][3]:
                die(where, 'a script line must follow an item')
            scripts.append((menus[-1][3][-1][0], line[1:], where))
        else:
            if not menus:
                die(where, 'an item must follow a menu line')
            t = line.split(None, 2)
            item = 0 if t[0] == '-' else num(t[0], where, 0, 4095)
            sid = num(t[1], where, 0, 127) if len(t) > 1 else die(where, 'expected ITEM STRING')
            rest = t[2] if len(t) > 2 else ''
            entry = item | sid << 12
            m = re.match(r'(num|onoff|pick):(\d+)(\s+|$)', rest)
            if m:
                entry |= FORMATS[m.group(1)] | num(m.group(2), where, 0, 63) << 19
                rest = rest[m.end():]
            if rest:
                define(strings, sid, rest, where)
            menus[-1][3].append((item, entry, where))
    return menus, scripts


def assemble(scripts, menus, strings):
    """Table 19: [item, op, op, ..., -1] per script."""
    menu_ids = {m[0] for m in menus}
    entries = {}
    for m in menus:
        for item, entry, where in m[3]:
            entries.setdefault(item, []).append((entry, where))
    sets = {}
    words, seen = [], {}
    for item, body, where in scripts:
        if item in seen or len(entries[item]) > 1:
            die(where, 'item %d has a script, so it must be on one line with one script' % item)
        seen[item] = where
        words.append(item)
        depth = 0
        for st in [s.strip() for s in body.split(';') if s.strip()]:
            op, _, arg = st.partition(' ')
            arg = arg.replace(' ', '')

            def byte(tok):
                return num(tok, where, 0, 85)

            if op == 'if':
                b, _, v = arg.partition('==')
                words.append(0x10000000 | byte(b) << 8 | num(v, where, -128, 255) & 255)
                depth += 1
                if depth > 10:
                    die(where, 'more than 10 nested ifs')
            elif op in ('else', 'end'):
                if depth == 0:
                    die(where, '%s without if' % op)
                words.append(0x20000000 if op == 'else' else 0x30000000)
                depth -= op == 'end'
            elif op == 'return':
                words.append(0x40000000)
            elif op == 'copy':
                dst, _, src = arg.partition('<-')
                d, s = [[byte(x) for x in r.split('..')] for r in (dst, src)]
                if len(d) != len(s) or (len(d) == 2 and d[1] - d[0] != s[1] - s[0]):
                    die(where, 'copy ranges differ')
                for k in range(d[-1] - d[0] + 1):
                    words.append(0x50000000 | (d[0] + k) << 8 | s[0] + k)
            elif op == 'goto':
                target = num(arg, where, 0, 23)
                if target not in menu_ids:
                    die(where, 'menu %d is not defined' % target)
                words.append(0x70000000 | target << 8)
            elif op == 'set':
                b, _, v = arg.partition('=')
                b, v = byte(b), num(v, where, -128, 255) & 255
                sets.setdefault(b, set()).add(v)
                words.append(0x80000000 | b << 8 | v)
            elif op == 'refresh':
                line = num(arg, where, 0, 255)
                if len(entries.get(line, ())) != 1:
                    die(where, 'refresh needs exactly one item %d' % line)
                words.append(0xA0000000 | line << 20 | entries[line][0][0] >> 12)
            elif op == 'pop':
                words.append(0xB0000000 | num(arg, where, 0, 35))
            elif op == 'play':
                words.append(0xC0000000 | num(arg, where, 0, 5))
            elif op == 'stop':
                words.append(0xD0000000)
            elif op == 'back':
                words.append(0xF0000000)
            else:
                die(where, 'unknown statement %r' % st)
        if depth:
            die(where, 'if without end')
        words.append(-1)
    # "pick:P" shows string (id + byte 76+P): each value a script sets needs its string.
    for m in menus:
        for item, entry, where in m[3]:
            if entry & FORMATS['pick']:
                for v in sets.get(76 + (entry >> 19 & 63), set()) | {0}:
                    if (entry >> 12 & 127) + v not in strings:
                        die(where, 'string %d (value %d) is not defined' % ((entry >> 12 & 127) + v, v))
    return words


def words(ws):
    """An int array as readIntArray reads it: s16 count, then s32 big-endian values."""
    return struct.pack('>h', len(ws)) + b''.join(struct.pack('>I', w & 0xffffffff) for w in ws)


def menu_table(menus):
    words = []
    for mid, kind, header, items in menus:
        words += [0x80000000 | mid, header] + [e for _, e, _ in items] + [-1]
    return words


# ---------------------------------------------------------------------------------------- tables

def read_table(name):
    """An int table: numbers, 'expr N FORMULA' (N values of FORMULA for k = 0..N-1), and 'row'
    lines, which make it a matrix of rows."""
    rows, flat, cur = [], [], None
    names = {n: getattr(math, n) for n in ('sin', 'cos', 'tan', 'pi', 'sqrt', 'floor', 'ceil')}
    names.update(round=round, min=min, max=max, int=int, abs=abs)
    for where, line in source(name):
        t = line.split()
        if t[0] == 'row':
            cur = []
            rows.append(cur)
            continue
        if cur is None:
            cur = flat
        if t[0] == 'expr':
            n = num(t[1], where, 0, 32767)
            f = line.split(None, 2)[2]
            try:
                cur += [int(eval(f, {'__builtins__': {}}, dict(names, k=k))) for k in range(n)]
            except Exception as e:
                die(where, 'formula failed: %s' % e)
        else:
            cur += [num(x, where, -2 ** 31, 2 ** 32 - 1) for x in t]
    if rows and flat:
        die(name, 'numbers before the first row')
    if rows:
        return struct.pack('>h', len(rows)) + b''.join(words(r) for r in rows)
    return words(flat)


SHARP = dict(gentle=60, medium=82, sharp=104)     # the curve bytes the computer cars brake for
KINDS = dict(left=0, right=1, straight=2)


def read_track(name):
    """A track as the one-row matrix of its cells, then the end cell (NOTES.md §2)."""
    row, h, total = [], 0, 0
    for where, line in source(name):
        t = line.split()
        if t[0] not in KINDS or len(t) < 2:
            die(where, 'expected straight|left|right LENGTH ...')
        n, curve, i = num(t[1], where, 64, 4095), 0, 2
        if t[0] != 'straight':
            curve = SHARP[t[2]] if t[2:3] and t[2] in SHARP else num((t[2:3] or ['?'])[0], where, 0, 255)
            i = 3
        sides = [255, 255]
        if len(t[i:]) % 2:
            die(where, 'hill and scenery need a value')
        for key, val in zip(t[i::2], t[i + 1::2]):
            if key == 'hill':
                h = num(val, where, -128, 127)
            elif key == 'scenery' and re.fullmatch(r'[0-6-]/[0-6-]', val):
                sides = [255 if c == '-' else int(c) for c in val.split('/')]
            else:
                die(where, 'expected hill H or scenery L/R (0..6 or -)')
        if not row and (t[0] != 'straight' or n < 1386 or h):
            die(where, 'the first cell must be a flat straight of 1386 units or more (the grid)')
        row += [(h & 255) << 24 | KINDS[t[0]] << 20 | n << 8 | curve] + sides
        total += n
    if total <= 1088:
        die(name, 'a lap must be longer than 1088 units (the finish line)')
    return struct.pack('>h', 1) + words(row + [3 << 20, 255, 255])


def pack_25(strings, tables):
    head = string_table(strings).ljust(INDEX, b'\0')
    body = bytearray(b'\0\0')          # the shared empty table for ids without data
    where = {}
    for tid in sorted(tables):
        where[tid] = len(body)
        body += tables[tid]
    base = INDEX + 40
    index = b''.join(struct.pack('>H', base + where.get(i, 0) - (INDEX + 2 * i)) for i in range(20))
    data = head + index + body
    if len(data) > PACKED[25]:
        die('/25', '%d bytes, more than the %d that the code reads' % (len(data), PACKED[25]))
    return data


# ---------------------------------------------------------------------------------------- sprites

def read_record(n, max_char):
    """A sprite record description. Returns dict(data, sprites, cells, images) where sprites are
    (image, y, w, h, dx, dy) and cells are lists of blocks, each a list of (dx, dy, sprite)."""
    name = 'sprites/%d.txt' % n
    images, defs, sprites, cells = [], [], [], []

    def sprite(img, y, w, h, dx, dy, where):
        if not 0 <= img < 0x4000:
            die(where, 'bad image index')
        defs.append(struct.pack('>HhBBhh', img, y, w, h, dx, dy))
        sprites.append((img, y, w, h, dx, dy))

    def copy(s, where):
        if not 0 <= s < len(sprites):
            die(where, 'copy of a sprite not yet defined')
        defs.append(struct.pack('>H', 0x4000 | s))
        sprites.append(sprites[s])

    for where, line in source(name):
        t = line.split()
        op, a = t[0], t[1:]
        if op == 'image':
            images.append((image(a, where), where))
        elif op == 'sprite':
            if len(a) < 4:
                die(where, 'expected sprite IMAGE Y W H [DX DY]')
            v = [num(x, where) for x in a] + [0, 0]
            sprite(v[0], v[1], num(a[2], where, 0, 255), num(a[3], where, 0, 255), v[4], v[5], where)
        elif op == 'copy':
            copy(num(a[0], where), where)
        elif op == 'font':
            # font IMAGE HEIGHT FIRST LAST|auto WIDTH DX DY [CHARS WIDTH]...: sprite per character
            img, h, first = (num(x, where) for x in a[:3])
            last = max(126, max_char) if a[3] == 'auto' else num(a[3], where, first, 255)
            width = {}
            for chars, w in zip(a[7::2], a[8::2]):
                width.update((ord(c), num(w, where, 0, 255)) for c in chars)
            firsts = {}
            for c in range(first, last + 1):
                w = width.get(c, num(a[4], where, 0, 255))
                if w in firsts:
                    copy(firsts[w], where)
                else:
                    firsts[w] = len(sprites)
                    sprite(img, 0, w, h, num(a[5], where), num(a[6], where), where)
        elif op in ('sprites', 'scaled'):
            # one sprite per size; scaled: also a cell of one frame per size, bottom-centred
            sizes = [[num(x, where, 0, 255) for x in t.split('x')] for t in a[1:]]
            if op == 'scaled':
                cells.append((0, [(0, [(-(w // 2), -h, len(sprites) + k)]) for k, (w, h) in enumerate(sizes)]))
            for w, h in sizes:
                sprite(num(a[0], where), 0, w, h, 0, 0, where)
        elif op == 'cell':
            cells.append((num(a[0], where, 0, 15) if a else 0, []))
        elif op in ('frame', 'piece'):
            if not cells or (op == 'piece' and not cells[-1][1]):
                die(where, '%s outside a %s' % (op, 'cell' if op == 'frame' else 'frame'))
            if op == 'frame':
                flags = [x for x in a[:1] if ',' not in x]
                cells[-1][1].append((num(flags[0], where, 0, 15) if flags else 0, []))
                a = a[len(flags):]
            for p in ([a] if op == 'piece' else [x.split(',') for x in a]):
                v = [num(x, where) for x in p] + [0]
                if len(v) < 4 or not 0 <= v[2] < 0x4000 or not 0 <= v[3] < 4:
                    die(where, 'bad piece: DX DY SPRITE [T]')
                cells[-1][1][-1][1].append((v[0], v[1], v[2] | v[3] << 14))
        else:
            die(where, 'unknown line %r' % op)
    table = b''.join(defs)
    for kind, blocks in cells:
        if len(blocks) > 255:
            die(name, 'a cell has more than 255 frames')
        table += struct.pack('>H', len(blocks) << 8 | kind)
        for flags, pieces in blocks:
            if len(pieces) > 15:
                die(name, 'a frame has more than 15 pieces')
            table += struct.pack('>H', len(pieces) << 12 | flags)
            table += b''.join(struct.pack('>hhH', *p) for p in pieces)
    for img, y, w, h, dx, dy in sprites:
        if img >= len(images):
            die(name, 'sprite uses image %d of %d' % (img, len(images)))
    for kind, blocks in cells:
        for flags, pieces in blocks:
            if any((p[2] & 0x3fff) >= len(sprites) for p in pieces):
                die(name, 'piece uses a sprite that the record lacks')
    nblocks = sum(len(b) for _, b in cells)
    npieces = sum(len(p) for _, b in cells for _, p in b)
    data = struct.pack('>H4xHHHH6xH', 22 + len(table), len(sprites), len(cells), nblocks, npieces,
                       len(images)) + table
    for img, where in images:
        if len(img) > 32767:
            die(where, 'image longer than 32767 bytes')
        data += struct.pack('>h', len(img)) + img
    if 22 + len(table) > 65535 or len(data) > PACKED[n]:
        die(name, '%d bytes, more than the %d that the code reads' % (len(data), PACKED[n]))
    return dict(data=data, sprites=sprites, cells=[[p for _, p in b] for _, b in cells],
                images=[i for i, _ in images], blocks=nblocks, pieces=npieces)


def read_palettes():
    """/15: 'list OFFSET' starts a chunk list; 'pal RRGGBB...' adds a PLTE chunk, 'empty' a
    zero-length entry. Returns (data, {offset: [chunk lengths]})."""
    data, lists, cur = bytearray(PACKED[15]), {}, None
    for where, line in source('palettes.txt'):
        t = line.split()
        if t[0] == 'list':
            cur = lists.setdefault(num(t[1], where, 0, PACKED[15] - 2), [])
        elif t[0] in ('pal', 'empty') and cur is not None:
            cur.append(chunk(b'PLTE', rgb(t[1:], where)) if t[0] == 'pal' else b'')
        else:
            die(where, 'expected list, pal or empty')
    ends = sorted(lists) + [PACKED[15]]
    for i, off in enumerate(sorted(lists)):
        if len(lists[off]) > 18:
            die('palettes.txt', 'list %d has more than 18 entries' % off)
        body = struct.pack('>h', len(lists[off])) + b''.join(struct.pack('>h', len(c)) + c for c in lists[off])
        if off + len(body) > ends[i + 1]:
            die('palettes.txt', 'list %d runs into the next one' % off)
        data[off:off + len(body)] = body
    return bytes(data), {off: [len(c) for c in lists[off]] for off in lists}


# ---------------------------------------------------------------------------------------- checks

def width(s, rec4, spacing=-1):
    """drawText's measured width with font base 7."""
    x, right = 0, 0
    for c in s:
        if c in '\b\t\n\r':
            continue
        if c == ' ':
            x += 4
            continue
        img, y, w, h, dx, dy = rec4['sprites'][7 + ord(c) - 32]
        x += w + dx + spacing
        right = max(right, x)
    return right


def check_text(strings, menus, rec4):
    sprites = rec4['sprites']
    for s, where in list(strings.values()) + [(CODE_CHARS, 'the code')]:
        style = 0                       # '\b' switches to the glyphs 128 further on
        for c in s:
            style ^= 128 if c == '\b' else 0
            if c not in '\b\t\n\r' and not 0 <= 7 + ord(c) - 32 + style < len(sprites):
                die(where, 'no glyph for %r in sprites/4.txt' % c)
    if sprites[7 + 33][3] + sprites[7 + 33][5] <= 0:
        die('sprites/4.txt', "glyph 'A' needs a height (the result table divides by it)")
    # Result tables measure "8   " + name 2, cut to 9 characters, at (width + dx - 1) per glyph
    # and 3 per blank, plus 8 px per score character; if that cannot fit 176 px the points
    # column loops for ever (and race times get cut), so it must fit with 9 score characters.
    g = lambda c: 3 if c == ' ' else sprites[7 + ord(c) - 32][2] + sprites[7 + ord(c) - 32][4] - 1
    if sum(g(c) for c in ('8   ' + strings[2][0])[:9]) + 1 + 72 >= 176:
        die(strings[2][1], 'name 2 is too wide for the result tables')
    for mid, kind, header, items in menus:
        if len(items) > 50:
            die('menu %d' % mid, 'more than 50 items')
        if kind == 2 and not items:
            die('menu %d' % mid, 'a loading screen needs an item')
        if kind in (0, 6) and (header >> 4 & 15) < 14 and (header >> 4 & 15) >= len(items):
            die('menu %d' % mid, 'the first selected line is past the last line')
        lines = dollars = 0
        for item, e, where in items:
            if e >> 12 & 127 not in strings:
                die(where, 'string %d is not defined' % (e >> 12 & 127))
            s = strings[e >> 12 & 127][0]
            if kind not in WRAPPED:
                lines += 1
                continue
            if not s:
                die(where, 'wrapped text must not be empty')
            for word in re.split(r'[ \t\n$]', s.replace('\xb7', '#')):
                if width(word, rec4) >= 173:
                    die(where, 'word %r is too wide to wrap' % word)
            lines += wrapped_lines(s, rec4)
            dollars += s.count('$')
        if kind == 13 and dollars != 3:
            die('menu %d' % mid, 'a "more" screen needs exactly three $ (one per picture)')
        if kind != 13 and dollars:
            die('menu %d' % mid, '$ marks a picture, only on a "more" screen')
        if lines > 50:
            die('menu %d' % mid, '%d lines, more than 50' % lines)


def wrapped_lines(s, rec4):
    """Counts the lines that layoutItem makes of s: a port of its loop (GameCanvas.layoutItem)."""
    n, line_text, word, off = 0, '', '', 0
    word_ended = line_ended = line_full = done = False
    while not done:
        ch = s[off]
        if ch in ' \t':
            word_ended = True
        elif ch in '\n$':
            line_ended = word_ended = True
        else:
            word += '#' if ch == '\xb7' else ch
        if off == len(s) - 1:
            line_ended = word_ended = done = True
        while word_ended or line_ended or line_full:
            if word_ended:
                previous_text, line_text = line_text, (line_text + ' ' + word if line_text else word)
                if width(line_text, rec4) < 173:
                    word, word_ended, line_ended = '', False, line_ended or done
                else:
                    line_text, line_full = previous_text, True
            if not line_ended and not line_full:
                continue
            n, line_text = n + 1, ''
            if line_full:
                line_full = False
            else:
                line_ended = False
        off += 1
    return n


def check_race(recs, palettes):
    """Checks that matter once the race data (/8, /3, /15) exists."""
    r4, r8, r3 = recs[4], recs.get(8), recs.get(3)
    if not (r8 and r3):
        return
    if len(r8['sprites']) < 99 or len(r8['cells']) < 10:
        die('sprites/8.txt', 'needs 99 sprites and 10 cells')
    if len(r3['cells']) < 18:
        die('sprites/3.txt', 'needs 18 cells')
    if r4['pieces'] + r8['pieces'] + 2 * r3['pieces'] > 1024:
        die('sprites', 'the race build has more than 1024 pieces')
    if r4['blocks'] + r8['blocks'] + r3['blocks'] > 2048:
        die('sprites', 'roadside objects keep block numbers in 11 bits: /8 and /3 reach 2048')
    a, b = palettes.get(0, []), palettes.get(688, [])
    if len(a) < 3 or len(b) != 18:
        die('palettes.txt', 'list 0 needs 3 entries and list 688 exactly 18')
    hit = {r3['sprites'][p[2] & 0x3fff][0] for c in (3, 5) + tuple(range(7, 18))
           for blk in r3['cells'][c] for p in blk}
    for img in hit:
        if not plte_at_33(r3['images'][img]) == a[0] == a[2]:
            die('sprites/3.txt', 'image %d needs a PLTE at byte 33 as long as list 0 entries 0 and 2' % img)
    road = r8['images'][r8['sprites'][98][0]]
    if any(plte_at_33(road) != b[9 + t] for t in range(9)):
        die('sprites/8.txt', 'the road image needs a PLTE at byte 33 as long as list 688 entries 9..17')


# ---------------------------------------------------------------------------------------- main

def pictures():
    out = {}
    for where, line in source('pictures.txt'):
        t = line.split()
        n = num(t[0], where, 0, 26)
        if n in out:
            die(where, 'picture %d is listed twice' % n)
        data = image(t[1:], where)
        out[n] = pad_png(data, WHOLE[n], where) if n in WHOLE else data
    return out


def sounds():
    out = {}
    for where, line in source('sounds.txt'):
        t = line.split()
        out[num(t[0], where, 0, 26)] = load(t[1]) if len(t) > 1 else EMPTY_MIDI
    return out


def build():
    strings = read_strings()
    menus, scripts = read_menus(strings)
    missing = sorted(CODE_STRINGS - set(strings))
    if missing:
        die('strings.txt', 'the code reads strings %s' % missing)
    for mid in CODE_MENUS:
        if mid not in {m[0] for m in menus}:
            die('menus.txt', 'the code opens menu %d' % mid)
    tables = {}
    tdir = os.path.join(RES, 'tables')
    for f in sorted(os.listdir(tdir)):
        tid = num(f.split('.')[0], 'tables/' + f, 0, 8)
        tables[tid] = read_table('tables/' + f)
    for t in range(9):
        tables[9 + t] = read_track('tracks/%d.txt' % t)
    if 5 not in tables:
        die('tables', 'table 5 (sine) is needed')
    tables[18] = words(menu_table(menus))
    tables[19] = words(assemble(scripts, menus, strings))
    max_char = max(ord(c) for s, _ in strings.values() for c in s)
    recs = {}
    for n in RECORDS:
        if os.path.exists(os.path.join(RES, 'sprites/%d.txt' % n)):
            recs[n] = read_record(n, max_char)
    for n in (11, 4, 14):
        if n not in recs:
            die('sprites/%d.txt' % n, 'missing')
    check_text(strings, menus, recs[4])
    out = {n: r['data'].ljust(PACKED[n], b'\0') for n, r in recs.items()}
    for n in (8, 3):
        out.setdefault(n, bytes(PACKED[n]))          # race records: padding until they exist
    palettes = {}
    if os.path.exists(os.path.join(RES, 'palettes.txt')):
        out[15], palettes = read_palettes()
    else:
        out[15] = bytes(PACKED[15])
    check_race(recs, palettes)
    out[25] = pack_25(strings, tables).ljust(PACKED[25], b'\0')
    for n, data in list(pictures().items()) + list(sounds().items()):
        if n in out:
            die('res', 'file %d is made twice' % n)
        out[n] = data
    if sorted(out) != list(range(27)):
        die('res', 'files %s are not made' % sorted(set(range(27)) - set(out)))
    return out


def main(argv):
    if len(argv) != 2:
        sys.exit('usage: pack.py OUTDIR')
    try:
        out = build()
    except (Fail, OSError) as e:
        sys.exit('pack.py: %s' % e)
    os.makedirs(argv[1], exist_ok=True)
    for n, data in sorted(out.items()):
        with open(os.path.join(argv[1], str(n)), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv)
