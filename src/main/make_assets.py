#!/usr/bin/env python3
"""Writes the game's data files and placeholder pictures into assets/ beside this script.

GameView reads them (all big-endian, strings as Java readUTF):
  res.png          the header tables, strings, scripts, tiles and unit groups (not an image)
  resFrame.bin     the frames, one part list each
  resUI.bin        the sprite sets 0-17 (image ids, frame ids, frame sequence)
  resDataSets.bin  the data tables 0-10
  resmap<N>.bin    map 0, where a new game starts (its wave script puts two monsters and five
                   people on it, each person with his script),
                   map 22 (the world map), 167 (the duel arena), 173, 203, 206 and 209 (the
                   dream and the campaigns); the other maps up to 209 are one free cell
  <id>.png         the tile images; cover.png and logolast.png
The pictures are placeholders: one solid shape each, buttons with their word.
Only the standard library is used. Run it again to make the files anew.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'assets')


# ---------------------------------------------------------------- writers

class Out:
    def __init__(self):
        self.b = bytearray()

    def i8(self, v):
        self.b += struct.pack('>b', v)

    def i16(self, v):
        self.b += struct.pack('>h', v)

    def i32(self, v):
        v &= 0xFFFFFFFF
        self.b += struct.pack('>i', v - (1 << 32) if v >= 1 << 31 else v)

    def utf(self, s):
        data = s.encode('utf-8')
        self.b += struct.pack('>H', len(data)) + data

    # GameView.readArray with len 0: a short count, then the values (count 0 reads as null)
    def ints(self, a):
        self.i16(len(a))
        for v in a:
            self.i32(v)

    def shorts(self, a):
        self.i16(len(a))
        for v in a:
            self.i16(v)

    def utfs(self, a):
        self.i16(len(a))
        for s in a:
            self.utf(s)


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- pictures

# 5x7 letters for the words on the buttons
FONT = {
    '0': '01110100011001110101110011000101110', '1': '00100011000010000100001000010001110',
    '2': '01110100010000100010001000100011111', '3': '11110000010000101110000010000111110',
    '4': '00010001100101010010111110001000010', '5': '11111100001111000001000011000101110',
    '6': '00110010001000011110100011000101110', '7': '11111000010001000100010000100001000',
    '8': '01110100011000101110100011000101110', '9': '01110100011000101111000010001001100',
    '%': '11000110010001000100010001001100011', '-': '00000000000000011111000000000000000',
    '+': '00000001000010011111001000010000000', 'A': '01110100011000111111100011000110001',
    'B': '11110100011000111110100011000111110', 'C': '01110100011000010000100001000101110',
    'D': '11110100011000110001100011000111110', 'E': '11111100001000011110100001000011111',
    'H': '10001100011000111111100011000110001', 'I': '01110001000010000100001000010001110',
    'K': '10001100101010011000101001001010001', 'L': '10000100001000010000100001000011111',
    'M': '10001110111010110101100011000110001', 'N': '10001110011010110011100011000110001',
    'O': '01110100011000110001100011000101110', 'P': '11110100011000111110100001000010000',
    'R': '11110100011000111110101001001010001', 'S': '01111100001000001110000010000111110',
    'T': '11111001000010000100001000010000100', 'U': '10001100011000110001100011000101110',
    'V': '10001100011000110001100010101000100', 'W': '10001100011000110101101011010101010',
    'X': '10001100010101000100010101000110001', 'Y': '10001100010101000100001000010000100',
}


class Pic:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = [[(0, 0, 0, 0)] * w for _ in range(h)]

    def put(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def rect(self, c, inset=0):
        for y in range(inset, self.h - inset):
            for x in range(inset, self.w - inset):
                self.px[y][x] = c
        return self

    def circle(self, c):
        r = min(self.w, self.h) / 2.0
        for y in range(self.h):
            for x in range(self.w):
                if (x + 0.5 - self.w / 2.0) ** 2 + (y + 0.5 - self.h / 2.0) ** 2 <= r * r:
                    self.px[y][x] = c
        return self

    def triangle(self, c, left):
        for y in range(self.h):
            span = int(self.w * (1 - abs(y + 0.5 - self.h / 2.0) / (self.h / 2.0)))
            for x in range(span):
                self.put(self.w - 1 - x if left else x, y, c)
        return self

    def text(self, s, c, scale, x0=None, y0=None):
        tw = len(s) * 6 * scale - scale
        x = (self.w - tw) // 2 if x0 is None else x0
        y = (self.h - 7 * scale) // 2 if y0 is None else y0
        for ch in s:
            bits = FONT.get(ch)
            if bits:
                for i, bit in enumerate(bits):
                    if bit == '1':
                        for dy in range(scale):
                            for dx in range(scale):
                                self.put(x + (i % 5) * scale + dx, y + (i // 5) * scale + dy, c)
            x += 6 * scale
        return self

    def png(self):
        raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in self.px)

        def chunk(kind, data):
            return (struct.pack('>I', len(data)) + kind + data
                    + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
        return (b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgb(v, a=255):
    return (v >> 16 & 255, v >> 8 & 255, v & 255, a)


WHITE, DARK = rgb(0xFFFFFF), rgb(0x202020)


def button(w, h, colour, word, ink=WHITE, round_=False):
    p = Pic(w, h)
    p.circle(rgb(colour)) if round_ else p.rect(rgb(colour))
    return p.text(word, ink, 3 if len(word) * 18 < w - 8 else 2)


# Image ids from 0; 40, 41, 42 pick glyph styles and 122, 126, 413, 447, 591 are special,
# so those ids are left without a picture. Each is one solid shape; buttons carry their word.
IMAGES = {}
SPECIAL = (40, 41, 42, 122, 126, 413, 447, 591)


def image(name, pic):
    num = len(IMAGES) and max(n for n, _ in IMAGES.values()) + 1
    while num in SPECIAL:
        num += 1
    IMAGES[name] = (num, pic)


image('fill_light', Pic(24, 24).rect(rgb(0x8D6E63)))      # panel fill (white text, black on the pet page)
image('fill_dark', Pic(24, 24).rect(rgb(0x1A2436)))       # dark fill (white text on it)
image('border', Pic(8, 8).rect(rgb(0xC8A040)))
image('arrow_l', Pic(20, 24).triangle(rgb(0xF0C040), True))
image('arrow_r', Pic(20, 24).triangle(rgb(0xF0C040), False))
image('tab_start', button(140, 56, 0x2E7D32, 'START'))
image('tab_set', button(140, 56, 0x1565C0, 'SET'))
image('tab_help', button(140, 56, 0x6A1B9A, 'HELP'))
image('tab_exit', button(140, 56, 0xB71C1C, 'EXIT'))
image('slot_box', Pic(180, 300).rect(rgb(0x4E5A6E)))
image('btn_del', button(120, 44, 0xC62828, 'DEL'))
image('btn_ok', button(110, 50, 0x2E7D32, 'OK'))
image('btn_back', button(110, 50, 0x8D4E2A, 'BACK'))
image('class0', Pic(48, 48).rect(rgb(0xE67E22)))          # class colours: orange, pink, teal
image('class1', Pic(48, 48).rect(rgb(0xE84393)))
image('class2', Pic(48, 48).rect(rgb(0x16A085)))
image('hero0', Pic(32, 56).rect(rgb(0xE67E22)))
image('hero1', Pic(32, 56).rect(rgb(0xE84393)))
image('hero2', Pic(32, 56).rect(rgb(0x16A085)))
image('monster', Pic(44, 44).circle(rgb(0x8B0000)))
image('wolf', Pic(44, 32).circle(rgb(0x6D6D6D)))          # the second monster
image('bolt', Pic(24, 24).circle(rgb(0xFF6F00)))          # a monster's blow, thrown at the hero
# the people of map 0: chief, merchant, pet trainer, warehouse keeper, guard
# (letters that read the same when a facing mirrors them)
NPCS = [('chief', 0x8E24AA, 'A'), ('merchant', 0x1E88E5, 'M'), ('pets', 0xF4511E, 'Y'),
        ('store', 0x795548, 'W'), ('guard', 0x455A64, 'T')]
for n, colour, letter in NPCS:
    image('npc_' + n, button(32, 56, colour, letter))
image('slash', Pic(56, 10).rect(rgb(0xFFFFFF)))
image('ground', Pic(48, 48).rect(rgb(0x6B8E23)))
image('wall', Pic(48, 48).rect(rgb(0x707070)))
DIGITS = '0123456789%-+'
digits = Pic(18 * len(DIGITS), 24)
for n, ch in enumerate(DIGITS):
    for y in range(24):
        for x in range(18):
            digits.put(n * 18 + x, y, DARK)
    digits.text(ch, WHITE, 2, n * 18 + 4, 5)
image('digits', digits)
image('bar_hp', Pic(152, 15).rect(rgb(0xD32F2F)))
image('bar_mp', Pic(152, 15).rect(rgb(0x1976D2)))
image('bar_exp', Pic(152, 15).rect(rgb(0xFBC02D)))
image('bar_bg', Pic(152, 15).rect(rgb(0x303030)))
image('btn_fire', button(100, 100, 0xC62828, 'ATK', round_=True))
image('btn_fire_on', button(100, 100, 0xFF8A80, 'ATK', DARK, round_=True))
image('btn_skill', Pic(70, 70).circle(rgb(0x607D8B)))
image('btn_skill_on', Pic(70, 70).circle(rgb(0xCFD8DC)))
image('btn_menu', button(90, 50, 0x283593, 'MENU'))
image('btn_shop', button(90, 50, 0x00695C, 'SHOP'))
image('label_bg', Pic(320, 34).rect(rgb(0x1A2436)))
image('panel', Pic(760, 400).rect(rgb(0xE7DFB5)))
image('spinner', Pic(16, 16).circle(rgb(0xFFFFFF)))
image('select', Pic(64, 64).rect(rgb(0xFFEB3B)))
image('icon_a', Pic(32, 32).rect(rgb(0xFFB300)))
image('icon_b', Pic(32, 32).rect(rgb(0x00ACC1)))
image('btn_war', button(90, 50, 0x6D4C41, 'WAR'))
image('btn_map', button(90, 50, 0x455A64, 'MAP'))
image('fx_crit', Pic(40, 40).circle(rgb(0xFF6F00)))       # hit effects over a unit
image('fx_levelup', button(90, 28, 0xFBC02D, 'LV UP', DARK))
image('fx_miss', button(80, 28, 0x757575, 'MISS'))
image('btn_send', button(100, 40, 0x2E7D32, 'SEND'))
image('btn_plain', Pic(120, 46).rect(rgb(0x37474F)))       # skill page buttons: ground, words
image('word_up', button(100, 34, 0x2E7D32, 'LV UP'))
image('word_key', button(100, 34, 0x1565C0, 'KEY'))
image('btn_dream', button(70, 70, 0x6A1B9A, 'DREAM'))     # battle choice and campaigns
image('btn_campaign', button(70, 70, 0xB71C1C, 'WAR'))
image('btn_draw', button(70, 70, 0xF9A825, 'DRAW', DARK))
image('btn_back_sq', button(60, 60, 0x8D4E2A, 'BACK'))
image('btn_start', button(200, 40, 0x2E7D32, 'START'))
image('box_dark', Pic(160, 120).rect(rgb(0x1A2436)))
image('panel_dark', Pic(760, 400).rect(rgb(0x26323F)))
for word, colour in (('SAVE', 0x2E7D32), ('SET', 0x1565C0), ('HELP', 0x6A1B9A), ('TITLE', 0xB71C1C),
                     ('MUSIC', 0x5D4037), ('SOUND', 0x5D4037), ('HP', 0xD32F2F), ('MP', 0x1976D2)):
    image('label_' + word, button(120, 34, colour, word))    # settings pages and options
# full-screen grounds: the class choice's, and the menu screens' (a strip for the tab words over
# the panel, so that nothing of the HUD shows through)
image('backdrop', Pic(800, 480).rect(rgb(0x1A2436)))
menu_bg = Pic(800, 480).rect(rgb(0x1A2436))
for y in range(62, 480):
    for x in range(800):
        menu_bg.put(x, y, rgb(0xC8A040) if y < 66 or y > 475 or x < 4 or x > 795 else rgb(0x3A4A5E))
image('menu_bg', menu_bg)
image('btn_chat', button(88, 44, 0x00838F, 'CHAT'))
image('potion_hp', Pic(28, 40).rect(rgb(0xE53935)))
image('potion_mp', Pic(28, 40).rect(rgb(0x1E88E5)))
# the pay buttons (panelSprites frame 20): grounds 0 gold, 1 diamonds, and words at the right,
# beside the price that the screens draw on the left: 2-3 train, 4-5 make, 6-7 plus (refine),
# 8 keep and 9 drop (a roll's result)
for word, colour in (('', 0xFFB300), ('', 0x00ACC1), ('TRAIN', 0xFFB300), ('TRAIN', 0x00ACC1),
                     ('MAKE', 0xFFB300), ('MAKE', 0x00ACC1), ('PLUS', 0xFFB300), ('PLUS', 0x00ACC1),
                     ('KEEP', 0x2E7D32), ('DROP', 0xC62828)):
    pay = Pic(150, 70).rect(rgb(colour))
    image('pay_%s_%x' % (word, colour), pay.text(word, DARK, 2, 144 - len(word) * 12, 28))
# grid cells (uiSprites frame 4): 4 a cell, 5 the selection ring, 8 a slot or category box; the
# cells fit the pet page's 35 px grid as well as the 55 px ones
image('cell', Pic(32, 32).rect(rgb(0x5D6D7E)))
ring = Pic(36, 36).rect(rgb(0xFFEB3B))
image('cell_ring', ring.rect((0, 0, 0, 0), 2))
image('slot', Pic(60, 60).rect(rgb(0xC8A040)).rect(rgb(0x4E342E), 3))
# tiers (glyph frame 4 parts 24-32): four stars under a slot, lit ones yellow, and a bar under
# the stars of the top tier
image('star_off', Pic(12, 12).rect(rgb(0x607D8B)))
image('star_on', Pic(12, 12).rect(rgb(0xFFEB3B)))
image('star_glow', Pic(64, 18).rect(rgb(0xFF6F00)))
# the PvP sprites (panelSprites frame 25): 0 challenge, 7 level word, 8 buy tries, 9 claim; the
# recharge info ground and unreached claim (frame 28 parts 1, 2); recharge options; words
image('btn_duel', button(64, 40, 0xC62828, 'DUEL'))
image('lv_box', button(30, 22, 0x455A64, 'LV'))
image('btn_buy', button(92, 40, 0x6A1B9A, 'BUY'))
image('btn_take', button(64, 40, 0x2E7D32, 'TAKE'))
image('btn_take_off', button(80, 40, 0x757575, 'TAKE'))
image('info_bg', Pic(360, 60).rect(rgb(0x26323F)))
image('opt_box', Pic(150, 60).rect(rgb(0xC8A040)).rect(rgb(0x4E342E), 3))
image('input_box', Pic(580, 60).rect(rgb(0xECEFF1)).rect(rgb(0x263238), 3))
for word in ('RANK', 'TRIES', 'DAILY', 'REWARD'):
    image('word_' + word, button(len(word) * 12 + 10, 22, 0x1A2436, word, rgb(0xFFEB3B)))
# gold and diamonds beside their amounts (glyph frame 9 parts 64 and 66), ringed so that they
# show on the pay buttons of their own colour
image('coin', Pic(26, 26).circle(rgb(0x3E2723)))
image('gem', Pic(26, 26).circle(rgb(0x3E2723)))
for key, colour in (('coin', 0xFFD54F), ('gem', 0x4DD0E1)):
    inner = Pic(20, 20).circle(rgb(colour))
    for y in range(20):
        for x in range(20):
            if inner.px[y][x][3]:
                IMAGES[key][1].put(x + 3, y + 3, inner.px[y][x])
image('note', Pic(620, 100).rect(rgb(0x4E342E)))
image('plus_on', button(26, 26, 0x2E7D32, '+'))
image('plus_off', button(26, 26, 0x757575, '+'))
# narrower digits for the glyph styles that step 8 (counts, prices: 8 x 12) and 14-15 (stats,
# gold, PvP: 14 x 20) apart, so that their numbers don't overlap
for key, w, h, scale in (('digits_s', 8, 12, 1), ('digits_m', 14, 20, 2)):
    small = Pic(w * len(DIGITS), h)
    for n, ch in enumerate(DIGITS):
        for y in range(h):
            for x in range(w):
                small.put(n * w + x, y, DARK)
        small.text(ch, WHITE, scale, n * w + (w - 5 * scale) // 2, (h - 7 * scale) // 2)
    image(key, small)
# the quest icon beside a quest's name in 任务 (panelSprites frame 12 part 0): a written sheet
quest = Pic(20, 22).rect(rgb(0x5D4037)).rect(rgb(0xF3E0B5), 2)
for y in (7, 11, 15):
    for x in range(5, 15):
        quest.put(x, y, DARK)
image('quest', quest)
# the lucky draw's back and draw buttons (the boxes its taps are tested in), the warehouse's
# buy-rows button, the words of the item popups' store, take and view options and of the shop's
# buy, sell and leave
image('btn_back_draw', button(90, 40, 0x8D4E2A, 'BACK'))
image('btn_draw1', button(140, 40, 0xF9A825, 'DRAW 1', DARK))
image('btn_draw3', button(140, 40, 0xF9A825, 'DRAW 3', DARK))
image('btn_rows', button(80, 24, 0x6A1B9A, '+ROW'))
for word, colour in (('STORE', 0x2E7D32), ('TAKE', 0x1565C0), ('VIEW', 0x5D4037), ('BUY', 0x2E7D32),
                     ('SELL', 0x1565C0), ('LEAVE', 0x8D4E2A)):
    image('opt_' + word, button(80, 22, colour, word))
IMAGE_COUNT = max(n for n, _ in IMAGES.values()) + 1


# ---------------------------------------------------------------- tiles and frames

# tileInfo: two ints per tile. w0 = image << 22 | (x + 1024) << 11 | (y + 1024);
# w1 = transform << 24 | width << 12 | height. One tile per image, one per digit.
TILES = []
TILE = {}


def tile(key, img, sx, sy, w, h):
    TILE[key] = len(TILES)
    TILES.append((IMAGES[img][0] << 22 | (sx + 1024) << 11 | (sy + 1024), w << 12 | h))


for name, (num, pic) in IMAGES.items():
    if name not in ('digits', 'digits_s', 'digits_m'):
        tile(name, name, 0, 0, pic.w, pic.h)
for n in range(len(DIGITS)):
    tile('digit%d' % n, 'digits', n * 18, 0, 18, 24)
for key, w, h in (('digits_s', 8, 12), ('digits_m', 14, 20)):
    for n in range(len(DIGITS)):
        tile('%s%d' % (key, n), key, n * w, 0, w, h)
TILE['arrow_up'] = len(TILES)        # the left arrow turned (transforms 3 and 1)
TILES.append((TILES[TILE['arrow_l']][0], 3 << 24 | TILES[TILE['arrow_l']][1]))
TILE['arrow_down'] = len(TILES)
TILES.append((TILES[TILE['arrow_l']][0], 1 << 24 | TILES[TILE['arrow_l']][1]))


def part(key, x, y):
    return TILE[key] << 20 | (x + 512) << 10 | (y + 512)


def hidden(x=0, y=0):
    return 0xFF000000 | (x + 512) << 10 | (y + 512)


# The last part of a unit frame is its info word (GameView.findTileSlot): top byte 0xFF,
# bits 19-22 speed, bits 8-18 hit-box offset in intTable (2047 none), bits 0-7 bounds slot.
def info(hitbox):
    return 0xFF000000 | 1 << 19 | (hitbox if hitbox is not None else 2047) << 8 | BOUNDS


# intTable (GameView.getIntTable): [0] none, [1] unit bounds as four bytes + 128
# (x1, y1, x2, y2), [2..3] one hit box: count << 27 | corner, then the other corner (+512).
BOUNDS = 1
HITBOX = 2
INT_TABLE = [0,
             (-16 + 128) << 24 | (-40 + 128) << 16 | (16 + 128) << 8 | (0 + 128),
             1 << 27 | (-64 + 512) << 16 | (-48 + 512), (64 + 512) << 16 | (8 + 512)]

FRAMES = []
FRAME = {}


def frame(name, parts):
    assert parts, name
    FRAME[name] = len(FRAMES)
    FRAMES.append(parts)


def grid(i):
    # anchor points of a layout frame, spread over the view around its centre
    return -330 + (i % 8) * 94, -150 + (i // 8) * 40


frame('layout', [hidden(*grid(i)) for i in range(72)])
# part 0 of a menu layout is its ground, the whole screen; part 1 is the lower right of its
# back box (140 x 70): the lower right corner, where the back soft key is drawn, clear of the
# tab strip and of the HUD buttons whose tap opens the menu
menu = [part('menu_bg', 0, 0)] + [hidden(*grid(i)) for i in range(1, 72)]
menu[1] = hidden(400, 240)
frame('menu', menu)


def screen(name, points, base=None):
    # a menu layout from 'menu' (or base): points maps a part to its place on the 800 x 480
    # screen, as a point (hidden) or a (picture, x, y) part
    parts = list(base or menu)
    for i, p in points.items():
        parts[i] = part(p[0], p[1] - 400, p[2] - 240) if len(p) == 3 else hidden(p[0] - 400, p[1] - 240)
    frame(name, parts)


# the bag grids (layouts 1 and 4): the code tests the 55 px cells from the grid's top left
# corner + (15, -5), and draws them from the corner plus a margin, (bottom right - top left -
# 4 gaps - 16) / 2 - 2 across and (... - 2 gaps - 16) / 2 down, the cell picture 8 px right and
# down of that, centred: the bottom right at the corner + (306, 152) puts the drawn cells on
# the tested ones.
def bag(x, y):
    return (x, y), (x + 306, y + 152)


# equipment (layout 1): 2 portrait, 3-11 the nine slots, 15-16 the bag grid, 17-27 the stats,
# 13-14 the text box, 53-54 the refine buttons, 55 gold, 12 diamonds
grid_tl, grid_br = bag(430, 100)
screen('menu_bag', dict(
    [(2, (50, 190))] + [(3 + i, (120 + i % 3 * 70, 110 + i // 3 * 70)) for i in range(9)]
    + [(15, grid_tl), (16, grid_br)] + [(17 + i, (30 + i % 3 * 120, 300 + i // 3 * 35)) for i in range(11)]
    + [(13, (420, 275)), (14, (790, 385)), (53, (425, 432)), (54, (580, 432)), (55, (30, 450)),
       (12, (170, 450))]))
# forge (layout 4): 2-10 the nine categories, 11-12 the recipe grid, 15-25 the stats, 13-14 the
# text box with the materials, 51-52 the make buttons, 53 the smith's bar, 56 his level, 57 gold,
# 58 diamonds
grid_tl, grid_br = bag(20, 150)
screen('menu_forge', dict(
    [(2 + i, (45 + i * 70, 100)) for i in range(9)] + [(11, grid_tl), (12, grid_br)]
    + [(15 + i, (400 + i % 3 * 130, 150 + i // 3 * 35)) for i in range(11)]
    + [(13, (360, 285)), (14, (790, 390)), (51, (425, 432)), (52, (580, 432)), (53, (120, 335)),
       (56, (60, 350)), (57, (30, 450)), (58, (170, 450))]))
# upgrade (layout 3): 4-15 the twelve slots (their tier stars below), 16-17 the text box, 18-19
# the roll buttons, 43 gold, 44 diamonds
screen('menu_upgrade', dict(
    [(4 + i, (60 + i % 6 * 100, 110 + i // 6 * 95)) for i in range(12)]
    + [(16, (20, 280)), (17, (620, 400)), (18, (715, 190)), (19, (715, 290)), (43, (30, 445)),
       (44, (170, 445))]))
# achievements (layout 6): 2-3 the list (six rows of two lines), 4-5 the text box; the points
# line sits on the box's last line
screen('menu_achieve', {2: (20, 70), 3: (780, 362), 4: (20, 368), 5: (650, 476)})
# PvP (layout 8): rows of four: 8 rank, 12 class, 16 its second sprite, 20 level, 24 name,
# 4 challenge; 28 own rank, 29 tries left, 30 daily claim, 31 rank claim, 32 buy tries,
# 33-34 the rank reward's text box; words over the numbers and claims
ROW = {8: 45, 12: 105, 16: 150, 20: 200, 24: 290, 4: 600}
screen('menu_pvp', dict(
    [(k + i, (x, 105 + i * 60)) for k, x in ROW.items() for i in range(4)]
    + [(28, (110, 370)), (29, (110, 430)), (30, (250, 370)), (31, (250, 430)), (32, (560, 370)),
       (33, (330, 400)), (34, (650, 476)),
       (40, ('word_RANK', 60, 345)), (41, ('word_TRIES', 60, 405)), (42, ('word_DAILY', 250, 340)),
       (43, ('word_REWARD', 250, 400))]))
frame('pvp_sprites', [part('btn_duel', 0, 0)] + [part('class%d' % c, 0, 0) for c in range(3)]
      + [part('hero%d' % c, 0, 0) for c in range(3)]
      + [part('lv_box', 0, 0), part('btn_buy', 0, 0), part('btn_take', 0, 0)])
frame('recharge_sprites', [hidden(), part('info_bg', 75, 12), part('btn_take_off', 0, 0)])
# recharge (layout 9): 2-3 the option rows' span (3 at the right edge: the back box is the
# 140 x 70 left of it at the top, where glyph frame 5 part 5 draws BACK), 22-27 the six
# options (drawn boxes), 28-33 their words, 36 the tier line, 37 its claim
OPTS = [(130 + i % 3 * 180, 125 + i // 3 * 85) for i in range(6)]
screen('menu_recharge', dict(
    [(2, (20, 80)), (3, (800, 330)), (36, (250, 320)), (37, (620, 320))]
    + [(22 + i, ('opt_box', x, y)) for i, (x, y) in enumerate(OPTS)]
    + [(28 + i, (x - 70, y - 33)) for i, (x, y) in enumerate(OPTS)]))
# pet page (layout 13): its back box is the 50 x 50 left of part 1's x and below part 0's y,
# so part 0 sits 50 above the lower right corner where BACK is drawn (its x is the left edge of
# the confirm key's box), and the ground is the last part; 29 the pet, 12-16 its stats, 18-21
# its attributes, 23-26 their plus buttons (tested down and right of the point), 22 follow,
# 27 reset, 28 points left, 6-7 the item grid (tested from 6 + (8, -2) and drawn from 6 plus
# margins as in the bag grids: 7 at 6 + (159, 67) puts the drawn 35 px cells on the tested
# ones), 8-9 the text box
pet = list(menu)
pet[0], pet[71] = hidden(-400, 190), part('menu_bg', 0, 0)
screen('menu_pet', dict(
    [(29, (60, 200)), (22, (620, 95)), (27, (620, 150)), (28, (560, 205)), (6, (40, 300)),
     (7, (199, 367)), (8, (260, 290)), (9, (640, 400))]
    + [(12 + k, (120, 95 + 40 * k)) for k in range(5)]
    + [(18 + k, (330, 95 + 50 * k)) for k in range(4)]
    + [(23 + k, (480, 84 + 50 * k)) for k in range(4)]), pet)
# tasks (layout 5): box 0, the list area that confirms (-6), is the 400 x 390 right of part 0's
# x and above part 1's y, so part 0 sits left of the screen and the box takes in the confirm
# key drawn at the lower left, not the back box at the lower right; the ground is the last
# part; 2-3 the list (an icon and a name a row, two lines apart; the scroll arrows at the
# screen's centre, right of it), 4-5 the description (lines that fit between their rows)
tasks = list(menu)
tasks[0], tasks[71] = hidden(-430, 0), part('menu_bg', 0, 0)
screen('menu_tasks', {2: (20, 80), 3: (380, 400), 4: (410, 80), 5: (780, 400)}, tasks)
# shop and pet arena (layout 10): 2-3 the buy and sell grids (tested from 2 + (15, 15) in 55 px
# cells, drawn from 2 plus margins, the cell picture 8 px right and down: 3 at 2 + (306, 326)
# puts the drawn cells on the tested ones; the page arrows right of the grid, gold below it),
# 6-7 the item name's row, 4-5 the description (its top at 7); the arena's list hangs from 2,
# its log and the foe's line are placed by 5
screen('menu_shop', {2: (30, 70), 3: (336, 396), 6: (390, 75), 7: (780, 110), 4: (390, 110),
                     5: (780, 400)})
# lucky draw (layout 29): 35 the back box (90 x 50 around it), 6-7 the one and three draws (140 x
# 40 around them) with their prices drawn from 12 and 13 (+40 right) below them, 34 the
# diamonds (their count 40 right); 5 the reward, 10 the result lines, 14-30 the 17 slots stay
# where the base frame has them
screen('menu_draw', {35: ('btn_back_draw', 352, 250), 6: ('btn_draw1', 520, 330),
                     7: ('btn_draw3', 700, 330), 12: (472, 375), 13: (644, 375),
                     34: ('gem', 160, 250)})
frame('quest_icon', [part('quest', 0, 4), hidden(), hidden(), hidden()])
# warehouse (layout 11): 2-3 the bag grid, 4-5 the store grid (each also the box a tap picks it
# by), 8-9 the item name's row, 6-7 the text box (its top at 9), 16 the buy-rows box (80 x 24
# from 16 - (24, 14), its button drawn there by part 70); the text is drawn white, so the box is dark
screen('menu_store', {2: (20, 80), 3: (330, 270), 4: (420, 80), 5: (730, 270), 8: (20, 290),
                      9: (780, 320), 6: (20, 320), 7: (640, 420), 16: (560, 450),
                      69: ('note', 330, 370), 70: ('btn_rows', 576, 448)})
# attributes (layout 0): 2 level, 3 class, 11 class word, 4-6 the HP/MP/EXP bars, 12-15 the four
# attribute tabs with their values 7-10 on them, 16-26 the derived stats, 27-28 the help box,
# 57-58 the training buttons, 59-60 gold and diamonds
screen('menu_attr', dict(
    [(2, (50, 95)), (3, (170, 95)), (11, (300, 95)), (4, (40, 140)), (5, (40, 185)), (6, (40, 230))]
    + [(12 + i, (450 + i % 2 * 170, 105 + i // 2 * 80)) for i in range(4)]
    + [(7 + i, (450 + i % 2 * 170, 105 + i // 2 * 80)) for i in range(4)]
    + [(16 + i, (40 + i % 3 * 125, 280 + i // 3 * 36)) for i in range(11)]
    + [(27, (430, 250)), (28, (780, 320)), (57, (470, 370)), (58, (630, 370)),
       (59, (440, 445)), (60, (560, 445))]))
# in-game settings (layout 7): parts 2-3 the page list (four rows), parts 4-5 the page content box
settings = list(menu)
settings[2], settings[3] = hidden(-330, -150), hidden(-236, 150)
settings[4], settings[5] = hidden(-200, -150), hidden(380, 210)
frame('menu_settings', settings)
# skills (layout 2): parts 4-10 the seven skill cells, 11 the points left, 12 the reset box,
# 13-14 the text box, 15 the upgrade button, 16 the key button
skills = list(menu)
for i in range(7):
    skills[4 + i] = hidden(-320 + (i % 4) * 100, -70 + (i // 4) * 130)
skills[11], skills[12] = hidden(-330, 190), hidden(-150, 190)
skills[13], skills[14] = hidden(60, -140), hidden(380, 100)
skills[15], skills[16] = hidden(150, 130), hidden(300, 130)
frame('menu_skills', skills)
# battle choice (layout 32): parts 5-7 dream, campaigns, lucky draw, 8 back; the campaigns
# (layout 33): 3 the text, 5 back, 6 start, 7-9 the three campaigns, none under a part of 32
battle = list(menu)
battle[5], battle[6], battle[7] = (part('btn_dream', -200, 120), part('btn_campaign', 0, 120),
                                   part('btn_draw', 200, 120))
battle[8] = part('btn_back_sq', 340, 200)
frame('menu_battle', battle)
campaigns = [part('panel_dark', 0, 30)] + menu[1:]
campaigns[3], campaigns[5] = hidden(100, 40), part('btn_back_sq', 340, -100)
campaigns[6] = part('btn_start', 0, 190)
campaigns[7], campaigns[8], campaigns[9] = (part('box_dark', x, -60) for x in (-250, -70, 110))
frame('menu_campaigns', campaigns)
# chat (layout 27): parts 0-1 the list corners, 2-3 the input box corners, 4 the send button's
# centre, 5 the close box's top left (glyph frame 5 part 5 draws BACK on it); then the ground,
# the input box and the send button
frame('menu_chat', [hidden(-380, -170), hidden(380, 100), hidden(-380, 130), hidden(200, 190),
                    hidden(290, 160), hidden(320, -230), part('menu_bg', 0, 0),
                    part('input_box', -90, 160), part('btn_send', 290, 160)])
frame('icons', [part('icon_a' if i % 2 == 0 else 'icon_b', 0, 0) for i in range(72)])
frame('digits', [part('digit%d' % i, 0, 0) for i in range(13)] + [hidden() for i in range(6)])
for key in ('digits_s', 'digits_m'):
    frame(key, [part('%s%d' % (key, i), 0, 0) for i in range(13)] + [hidden() for i in range(6)])
# title tabs, relative to (W/2, H)
frame('tabs', [part('tab_start', -300, -70), part('tab_set', -100, -70),
               part('tab_help', 100, -70), part('tab_exit', 300, -70), hidden(0, -150)])
# slot screen, relative to (W/2, H/2): boxes 0-2, back 3, then nine parts a slot, then 31-33
slots = [part('slot_box', x, 10) for x in (-260, 0, 260)] + [part('btn_back', 345, -210)]
for x in (-260, 0, 260):
    slots += [hidden(x, -120), part('btn_del', x, 205), hidden(x, 100),
              part('class0', x, -90), part('class1', x, -90),
              part('hero0', x, -10), part('hero1', x, -10), part('hero2', x, -10),
              hidden(x - 37, 60)]
slots += [part('class2', x, -90) for x in (-260, 0, 260)]
frame('slots', slots)
# class choice, one frame a class, relative to (W/2, H/2), on a ground that covers the last pick
for c in range(3):
    frame('class%d' % c, [part('backdrop', 0, 0), part('hero%d' % c, (c - 1) * 267, -40),
                          part('select', (c - 1) * 267, 70)]
          + [part('class%d' % k, (k - 1) * 267, 70) for k in range(3)]
          + [part('btn_ok', 0, 185), part('btn_back', 345, -210)])
# units: stand and strike (the strike frame carries the hit box)
for c in range(3):
    frame('hero%d' % c, [part('hero%d' % c, 0, -28), info(None)])
    frame('hero%d_hit' % c, [part('hero%d' % c, 0, -28), part('slash', 36, -30), info(HITBOX)])
frame('monster', [part('monster', 0, -22), info(None)])
frame('monster_hit', [part('monster', 0, -22), part('slash', 36, -24), info(HITBOX)])
frame('wolf', [part('wolf', 0, -16), info(None)])
frame('wolf_hit', [part('wolf', 0, -16), part('slash', 36, -18), info(HITBOX)])
frame('bolt', [part('bolt', 0, -28), info(HITBOX)])
for n, colour, letter in NPCS:
    frame('npc_' + n, [part('npc_' + n, 0, -28), info(None)])
# hit effects over a unit: the plain hit, and the strong hit, level-up (rising) and miss
frame('fx_hit', [part('slash', 0, -28)])
frame('fx_crit', [part('fx_crit', 0, -28)])
for k in range(3):
    frame('fx_levelup%d' % k, [part('fx_levelup', 0, -70 - 8 * k)])
frame('fx_miss', [part('fx_miss', 0, -70)])
frame('ground', [part('ground', 0, 0)])
frame('wall', [part('wall', 0, 0)])
# HUD anchors (glyph frame 0), drawn whole at the four corners: visible parts sit where only
# their own corner shows them (menu 12 and shop 13 at the top right).
hud = [hidden() for i in range(30)]
hud[0], hud[1], hud[2] = hidden(90, 14), hidden(90, 34), hidden(90, 54)          # bars, top left
hud[3], hud[4], hud[5] = hidden(-210, -45), hidden(-185, -150), hidden(-90, -205)  # skills
hud[6] = hidden(-90, -90)       # fire button centre, bottom right (or centre + flip)
hud[7] = hidden(100, -100)      # joystick start: centre + flip gives (100, 380)
hud[8], hud[9] = hidden(40, 40), hidden(20, 68)          # portrait, level
hud[10], hud[11] = hidden(-500, -35), hidden(-430, -35)    # potions, bottom middle
hud[12] = part('btn_menu', -55, 35)
hud[13] = part('btn_shop', -155, 35)
hud[14] = hidden(-300, 35)
hud[15] = hidden(40, 130)
hud[17], hud[18] = hidden(-300, 80), hidden(400, 90)
hud[21] = part('btn_chat', -310, -30)     # chat, bottom middle
hud[22], hud[23] = hidden(-250, 35), hidden(-350, 35)
hud[25] = part('btn_war', -450, 35)     # battle choice, drawn when the game shows it
frame('hud', hud)
# HUD pieces (glyph frame 1), each drawn alone at an anchor
pieces = [part('icon_a' if i % 2 == 0 else 'icon_b', 0, 0) for i in range(72)]
pieces[0], pieces[1], pieces[2] = part('bar_hp', 76, 7), part('bar_mp', 76, 7), part('bar_exp', 76, 7)
pieces[3] = part('label_bg', 0, 15)
pieces[4], pieces[5], pieces[6] = part('bar_hp', 76, 7), part('bar_mp', 76, 7), part('bar_exp', 76, 7)
pieces[7] = part('bar_bg', 76, 7)
pieces[8], pieces[9] = part('btn_fire', 0, 0), part('btn_fire_on', 0, 0)
pieces[12] = pieces[13] = pieces[14] = hidden()
pieces[15], pieces[16], pieces[51] = part('class0', 0, 0), part('class1', 0, 0), part('class2', 0, 0)
pieces[22], pieces[23] = part('btn_skill', 0, 0), part('btn_skill_on', 0, 0)
pieces[42] = part('btn_map', 0, 0)       # back to the world map
pieces[25] = pieces[48] = hidden()
pieces[49], pieces[50] = part('potion_hp', 0, 0), part('potion_mp', 0, 0)
frame('pieces', pieces)
# glyph frame 22: icons, with the skill page's button ground (17) and words (18 key, 19 upgrade);
# the item popups' options 8 store, 9 take and 10 view, right of the marker that points at them
# and in the upper part of their row (the popups' rows are 50 or 30 px), and the shop's options 12
# buy, 13 sell and 14 leave (its first option box; the second, which no one here opens, has two)
buttons = [part('icon_a' if i % 2 == 0 else 'icon_b', 0, 0) for i in range(72)]
buttons[8], buttons[9] = part('opt_STORE', 42, 1), part('opt_TAKE', 42, 1)
buttons[10] = part('opt_VIEW', 42, 1)
buttons[12], buttons[13] = part('opt_BUY', 42, 1), part('opt_SELL', 42, 1)
buttons[14] = part('opt_LEAVE', 42, 1)
buttons[17], buttons[18] = part('btn_plain', 0, 0), part('word_key', 0, 0)
buttons[19] = part('word_up', 0, 0)
frame('skill_buttons', buttons)
# glyph frame 4: icons, and the tier stars under a slot (24-27 unlit, 28-31 lit, 32 top tier)
stars = [part('icon_a' if i % 2 == 0 else 'icon_b', 0, 0) for i in range(72)]
for k in range(4):
    stars[24 + k], stars[28 + k] = part('star_off', -21 + 14 * k, 26), part('star_on', -21 + 14 * k, 26)
stars[32] = part('star_glow', 0, 26)
frame('glyph_stars', stars)
# glyph frame 5: icons, 2 the selection marker (pointing at it from the left), 5 a BACK over
# the 70 x 70 box up and left of it
marks = [part('icon_a' if i % 2 == 0 else 'icon_b', 0, 0) for i in range(72)]
marks[2], marks[5] = part('arrow_r', -32, 2), part('btn_back_sq', -37, -17)
frame('glyph_marks', marks)
# glyph frame 9: item icons, 64 gold and 66 diamonds; the screens draw an icon 7 px up and left
# of the centre of its slot or cell, so the icons sit 7 px right and down of their point
items = [part('icon_a' if i % 2 == 0 else 'icon_b', 7, 7) for i in range(72)]
items[64], items[66] = part('coin', 0, 0), part('gem', 0, 0)
frame('glyph_items', items)
# glyph frame 16: stat icons, 13-14 the pet's plus button (points left or not) over its box
stat_icons = [part('icon_a' if i % 2 == 0 else 'icon_b', 0, 0) for i in range(72)]
stat_icons[13], stat_icons[14] = part('plus_on', 11, 11), part('plus_off', 11, 11)
frame('glyph_stats', stat_icons)
# panels: border parts 0-7, arrows 0/1 with back 10 and confirm 19, fills (cell 24 px)
frame('border', [part('border', 0, 0) for i in range(8)])
arrows = [hidden() for i in range(21)]
arrows[0], arrows[1] = part('arrow_l', -12, 0), part('arrow_r', 12, 0)    # clear of the value
arrows[2], arrows[3] = part('arrow_up', 0, 0), part('arrow_down', 0, 0)
arrows[4], arrows[5] = part('cell', 0, 0), part('cell_ring', 0, 0)
arrows[8], arrows[9], arrows[11] = part('slot', 0, 0), part('icon_a', 14, -14), part('icon_b', 14, -14)
arrows[10], arrows[19] = part('btn_back', -55, -28), part('btn_ok', 55, -28)
arrows[18], arrows[20] = part('arrow_r', 0, 0), part('arrow_down', -30, -30)
frame('arrows', arrows)
frame('more', [part('arrow_down', 0, 0)])
frame('pay_buttons', [part(n, 0, 0) for n in IMAGES if n.startswith('pay_')])
# the in-game settings' page names (uiSprites 23-26) and option names (27-30)
LABELS = ['label_' + w for w in ('SAVE', 'SET', 'HELP', 'TITLE', 'MUSIC', 'SOUND', 'HP', 'MP')]
for n in LABELS:
    frame(n, [part(n, 0, 0)])
# name plates of the message box, at the right and the left edge
frame('hint_r', [part('label_bg', -160, -21)])
frame('hint_l', [part('label_bg', 160, -21)])
frame('fill_light', [part('fill_light', 12, 12), part('fill_light', 12, 12)])
frame('fill_dark', [part('fill_dark', 12, 12), part('fill_dark', 12, 12)])
# uiSprites frame 5: the light fill, and as part 2 the settings' page-focus marker, an arrow
# pointing at the page name from its right
frame('fill_mark', [part('fill_light', 12, 12), part('fill_light', 12, 12), part('arrow_l', 45, -6)])
for k in range(9):
    a = 2 * math.pi * k / 9
    frame('spin%d' % k, [part('spinner', int(round(24 * math.sin(a))), int(round(-24 * math.cos(a))) - 10)])
SPIN = ['spin%d' % k for k in range(9)]
# damage numbers (GameView.drawStringSprites): one part a digit, rising frame by frame; the
# part's tile gives the width and glyph frame 7 the digit
for k in range(8):
    frame('damage%d' % k, [part('digit0', i * 18, -4 * k) for i in range(6)])
DAMAGE = ['damage%d' % k for k in range(8)]


# ---------------------------------------------------------------- sprite sets (resUI.bin)

def images_of(names):
    ids = set()
    for n in names:
        for w in FRAMES[FRAME[n]]:
            if w >> 24 & 0xFF != 0xFF:
                ids.add(TILES[w >> 20 & 0xFFF][0] >> 22 & 0x3FF)
    return sorted(ids) or [0]


def glyph_seq():
    # 0 HUD anchors, 1 HUD pieces, 2/3 name plates, digit frames for drawGlyphs, icons elsewhere
    seq = ['hud', 'pieces', 'hint_r', 'hint_l'] + ['icons'] * 20
    for i in (6, 7, 10, 11, 12, 13, 14, 15, 19, 20, 21):
        seq[i] = 'digits_m' if i in (6, 14, 15) else 'digits_s' if i == 21 else 'digits'
    seq[4], seq[5], seq[9], seq[16] = 'glyph_stars', 'glyph_marks', 'glyph_items', 'glyph_stats'
    seq[22] = 'skill_buttons'
    return seq


# the menu layouts (panelSprites), one a BattleMenu.cursorIndex, and frames that screens draw
# parts of (12 quest icon and class, 19 HUD, 20 pay buttons, 25 PvP, 28 recharge, 30 effect)
LAYOUTS = ['menu'] * 34
for i, n in ((0, 'menu_attr'), (1, 'menu_bag'), (2, 'menu_skills'), (3, 'menu_upgrade'),
             (4, 'menu_forge'), (5, 'menu_tasks'), (6, 'menu_achieve'), (7, 'menu_settings'), (8, 'menu_pvp'),
             (9, 'menu_recharge'), (10, 'menu_shop'), (11, 'menu_store'), (12, 'quest_icon'), (13, 'menu_pet'), (20, 'pay_buttons'), (25, 'pvp_sprites'),
             (27, 'menu_chat'), (28, 'recharge_sprites'), (29, 'menu_draw'), (30, 'icons'), (32, 'menu_battle'),
             (33, 'menu_campaigns')):
    LAYOUTS[i] = n

SETS = [
    ['layout'],                                              # 0 cover (present = title drawn)
    ['border'] * 4 + ['arrows', 'fill_mark', 'fill_light', 'fill_dark', 'fill_dark', 'fill_light',
                      'more'] + ['fill_light'] * 7 + ['icons', 'icons']
    + ['fill_light'] * 3 + LABELS,                           # 1 panels, settings labels
    glyph_seq(),                                             # 2 HUD and glyphs
    ['tabs', 'slots', 'digits'],                             # 3 title tabs, slots, digits
    ['digits'] * 4,                                          # 4 small digits
    DAMAGE,                                                  # 5 big damage numbers
    LAYOUTS,                                                 # 6 menu screen layouts, chat
    DAMAGE,                                                  # 7 damage numbers
    SPIN,                                                    # 8 loading spinner
    SPIN,                                                    # 9 world loading effect
    ['class0'], ['class1'], ['class2'],                      # 10-12 class choice
    ['layout'], ['layout'], ['layout'], ['layout'],          # 13-16 intro: one frame skips it
    SPIN,                                                    # 17 scene animation
]


# ---------------------------------------------------------------- data sets (resDataSets.bin)

# Column headers (GameView.accessSlot): low byte 0 = text column, bits 8-15 = index in the row.
# Int columns use low byte 0x80 and width 0xFF (the whole word): a read of row -1, which finds
# the header array, then comes back negative, and as a byte -128.
def S(k):
    return k << 8


def I(k):
    return 0xFF000000 | k << 8 | 0x80


def table(strings, cols, rows):
    """strings: which columns hold text; rows: (texts, {column: value})."""
    heads, si, ii = [], 0, 0
    for c in range(cols):
        if c in strings:
            heads.append(S(si))
            si += 1
        else:
            heads.append(I(ii))
            ii += 1
    body = []
    for texts, values in rows:
        ints = [0] * ii
        for c, v in values.items():
            assert c not in strings
            ints[heads[c] >> 8 & 0xFF] = v
        assert len(texts) == si
        body.append((texts, ints))
    return ['无/无'] * cols, heads, si, ii, body


EQUIP = ['铁剑/攻击加十', '皮甲/生命加十', '布帽/生命加十', '皮靴/生命加十',
         '玉佩/生命加十', '铜戒/攻击加十', '护腕/生命加十', '腰带/生命加十']
# potions (kind 9 life, 10 magic; column 3 tens of points) and forge materials (kinds 11-13)
POTIONS = [(n + '/恢复生命', 9, v) for n, v in (('小血瓶', 5), ('中血瓶', 10), ('大血瓶', 20),
                                              ('特血瓶', 40))]
POTIONS += [(n + '/恢复法力', 10, v) for n, v in (('小蓝瓶', 5), ('中蓝瓶', 10), ('大蓝瓶', 20),
                                               ('特蓝瓶', 40))]
MATERIALS = [('镶嵌石/给装备镶嵌', 11), ('附魔石/给装备附魔', 12), ('强化符/强化装备', 13)]
GEMS = ['红药/恢复生命', '蓝药/恢复法力', '红宝石/攻击加一', '蓝宝石/防御加一']
OTHERS = ['力量果实/精灵力量加一', '体质果实/精灵体质加一', '羽毛/飞行一次', '令牌/进入战役']
# lucky draw slots: type (1 equipment, 2 medicine, 3 potion or material, 5 gold), id, amount, name
DRAW = [(3, 0, 2, '小血瓶'), (3, 4, 2, '小蓝瓶'), (5, 0, 500, '金钱'), (1, 0, 1, '铁剑'),
        (2, 2, 1, '红宝石'), (3, 8, 1, '镶嵌石'), (3, 9, 1, '附魔石'), (3, 10, 1, '强化符'),
        (5, 0, 200, '金钱'), (1, 1, 1, '皮甲'), (2, 3, 1, '蓝宝石'), (3, 1, 1, '中血瓶'),
        (3, 5, 1, '中蓝瓶'), (5, 0, 1000, '金钱'), (1, 2, 1, '布帽'), (3, 0, 3, '小血瓶'),
        (3, 4, 3, '小蓝瓶')]
SKILLS = ['斩击', '突刺', '旋风', '怒吼', '冲锋', '格挡']
# The slots follow GameView.ensureResources (loadDataSet 0..10) and the vectors the callers use.
DATA = [
    # 0 itemData, equipment: 1 kind (slot + 1, 1-8), 2 stat mask (bit 0: col 3 adds to strength
    # and life), 3 value, 7 armour, 13 quality, 14 icon, 22 class + 1 (0 any), 23 level,
    # 24 price, 25 sockets
    table({0}, 26, [([n], {1: k + 1, 2: 1, 3: 10, 7: 1, 13: 1, 14: k % 2, 23: 1, 24: 100})
                    for k, n in enumerate(EQUIP)]),
    # 1 skillData, one row a skill (45): 0 name, 5 links, 6 cursor moves, 7 text, 10 needs
    # ('-1' none); 1 kind (9-29: the hero's strike rows 14-34), 3 power, 4 cost, 8 open (row 5,
    # the sixth of the first class's tree, stays shut), 9 top level
    table({0, 5, 6, 7, 10}, 11,
          [([SKILLS[k % 6], '', '', '对前方敌人造成伤害。', '-1'],
            {1: 9 + k % 6, 3: 10, 4: 5, 8: 0 if k == 5 else 1, 9: 5})
           for k in range(45)]),
    # 2 monsterData, unit templates: rows 0-2 the hero classes, 3 the bandit, 4 the wolf, 5 the
    # people, 211 a duel opponent (PvpController.enterBattle; his strength is the player's he
    # stands for). 1 four-digit code (thousands: 4 never moves; hundreds: 2 attacks on sight, 0
    # never), 2 life, 3 magic, 4-6 strength values, 7-10 fighting values,
    # 11-13 engage range, frame divisor, step; 14-21 hero equipment (0 none) or monster drops;
    # 28 a monster's actions ('%' lists: dropData row, range, mode, chance %, priority), 29 the
    # hero's skills ('%' lists: skill row, level: the two on its keys)
    table({0, 28, 29}, 31,
          [([n, '', '%d/%d%%1/1' % (6 * c, 6 * c + 1)],
            {2: 200, 3: 100, 4: 20, 5: 5, 6: 5, 7: 10, 8: 10, 9: 5, 10: 5, 12: 1, 13: 6})
           for c, n in enumerate(('龙胆将军', '神雀丽姬', '鬼才道人'))]
          # the monsters: 14-25 four drops (type 0 gold / 3 potion, amount or row, chance %),
          # 26 experience, 30 gold
          + [(['山贼', '0%2%0%60%1', ''], {1: 200, 2: 60, 3: 10, 4: 8, 5: 2, 6: 2, 7: 5, 8: 30, 9: 2, 10: 2,
                                            11: 4, 12: 2, 13: 3, 14: 0, 15: 20, 16: 100, 17: 3, 18: 0,
                                            19: 100, 26: 100, 30: 20}),
             (['野狼', '0%2%0%60%1', ''], {1: 200, 2: 40, 3: 10, 4: 6, 5: 2, 6: 2, 7: 4, 8: 15, 9: 2, 10: 2,
                                            11: 4, 12: 2, 13: 4, 14: 0, 15: 10, 16: 100, 26: 50, 30: 10}),
             (['村民', '', ''], {1: 4000, 2: 100, 12: 2})]
          + [(['', '', ''], {})] * 205 + [(['对手', '', ''], {1: 200, 11: 12, 12: 2, 13: 4})]),
    # 3 npcData, gems and medicines (grant type 5): 2 kind (17), 4 gem group, 6 icon, 24 price
    table({0}, 25, [([n], {2: 17, 4: 10 + k, 6: k % 2, 24: 50}) for k, n in enumerate(GEMS)]),
    # 4 questData: 0 quest slot, 1 kind, 2 target, 3 count
    table(set(), 4, [([], {0: 0, 1: 1, 2: 3, 3: 5}), ([], {0: 1, 1: 2, 2: 0, 3: 1}),
                     ([], {0: 2, 1: 3, 2: 0, 3: 1})]),
    # 5 shopData, lucky draw (17 a set): 0 type, 1 id, 2 weight, 3 amount; 4 name/text
    table({4}, 5, [([n + '/抽奖奖品'], {0: t, 1: i, 2: 10, 3: a}) for t, i, a, n in DRAW]),
    # 6 mapData, potions and materials (grant type 6): 1 kind, 2-13 values, 14 icon, 24 price;
    # rows 0-3 life potions, 4-7 magic potions (a new hero holds 10 of rows 0 and 4)
    table({0}, 25, [([n], {1: kind, 3: v, 14: k % 2, 24: 10 * v})
                    for k, (n, kind, v) in enumerate(POTIONS)]
          + [([n], {1: kind, 2: 1, 3: 1, 4: 1, 5: 1, 14: k % 2, 24: 100})
             for k, (n, kind) in enumerate(MATERIALS)]),
    # 7 effectData, the shop and forge list (rows 10-13 col 1 are the pet challenge's element
    # flags): 0 type (0 none, 1 itemData, 2 npcData, 3 mapData), 1 row, 2 smith level, 3 gold,
    # 4 its success %, 5 diamonds, 6 its success %, 7 smith experience, 8-16 three materials
    # (type, row, count)
    table(set(), 17, [([], {0: 1, 1: 2, 3: 100, 4: 100, 5: 1, 6: 100, 7: 10, 8: 3, 9: 0, 10: 2}),
                      ([], {0: 3, 1: 0, 3: 50, 4: 100, 5: 1, 6: 100, 7: 5, 8: 3, 9: 4, 10: 2})]
          + [([], {})] * 12),
    # 8 dropData, a monster's actions: '%'-separated type (1 strike), cooldown, row, row mode
    # (1 that row), damage tenths, sure hit, guard, status, throws (1), thrown kind (38), throw
    # mode (2 toward the hero), 2 unused, step
    table({0}, 1, [(['1%10%5%1%10%0%0%0%1%38%2%0%0%8'], {})]),
    # 9 levelData, learnable skills (24): 0 name, 3 text; 2 level needed
    table({0, 3}, 4, [([SKILLS[k % 6], '学会后可以使用。'], {2: 1 + k // 6}) for k in range(24)]),
    # 10 miscData, other items (grant type 7): 1 value, 4 name colour, 6-9 pet stats (rows 0-1
    # the pet fruits), 10 icon, 24 price
    table({0}, 25, [([n], {1: 1, 10: k % 2, 24: 60} | ({6 + 2 * k: 1} if k < 2 else {}))
                    for k, n in enumerate(OTHERS)]),
]


# ---------------------------------------------------------------- texts (res.png string table)

def lines(*a):
    return '\n'.join(a)


# A new game starts on map 0; the hero's exit points name map 22 (the world map: return, revive,
# end of a duel) and map 167 (the duel arena); the battle choice goes to 173 (dream) and the
# campaigns 203, 206 and 209
MAP_COUNT = 210
LEVEL_NAMES = {0: '新手村', 22: '世界地图', 167: '擂台', 173: '梦境', 203: '黄巾之战',
               206: '官渡之战', 209: '赤壁之战'}
LOCAL = ['提示'] * 103
LOCAL[3] = '确定'
for k, s in ((39, '背包已满'), (40, '数量已达上限'), (41, '金币'), (55, '技能一'), (56, '技能二'),
             (57, '技能三'), (58, '技能四'), (59, '技能五'), (60, '技能六'), (81, '空'),
             (82, '存档一'), (83, '存档二'), (84, '存档三'), (85, '金币不足'), (86, '出售获得金钱'),
             (87, '材料不足'), (88, '恭喜'), (91, '确定出售吗？'), (93, '需要技能点'),
             (94, '已达最高等级'), (96, '请先学习技能'), (99, '恭喜升到'), (100, '级'), (102, '获得')):
    LOCAL[k] = s
STRINGS = [
    lines('开始游戏', '游戏设置', '游戏帮助', '退出游戏', '更多游戏'),       # 0
    '',                                                                   # 1
    '',                                                                   # 2
    lines('方向键或摇杆移动。', '攻击键攻击敌人。', '菜单键打开菜单。', '商店键打开商店。',
          '地图键返回大地图。', '技能键施放技能。', '打败敌人得到经验。', '经验满了就会升级。',
          '升级得到技能点。', '技能点用来学习技能。', '金钱可以购买物品。', '药品会自动使用。',
          '装备可以强化。', '强化需要材料。', '任务完成有奖励。', '成就达成有奖励。',
          '精灵可以帮助战斗。', '设置里可以存档。', '记得常常存档。', '祝你游戏愉快。'),   # 3 help
    lines('', '', '读取存档失败', '', '保存成功', '保存失败', '是否覆盖存档？',
          '', '是否读取存档？', '条件不足', '空存档'),                      # 4 system
    '',                                                                   # 5
    '是否返回标题画面？',                                                 # 6
    lines(*[LEVEL_NAMES.get(m, '') for m in range(MAP_COUNT)]),          # 7 level names
    lines(*LOCAL),                                                        # 8
    lines('多打怪可以升级。', '药品会自动使用。', '记得常常存档。', '强化装备更强。',
          '技能可以升级。', '完成任务有奖励。', '菜单里有设置。'),         # 9 tips
    '',                                                                   # 10
    lines('开始游戏', '游戏设置', '游戏帮助', '退出游戏'),                 # 11 title menu
    '游戏说明',                                                           # 12
    # 13 pets: name|price|life|attack|defence|speed|crit|dodge|luck|reward type|reward data
    # (1 itemData row, 2 medicine group, 3 mapData row, 4 gold, 5 miscData row)
    lines('小狼|100|50|5|2|5|5|5|5|4|500', '小鹰|200|80|8|3|6|5|5|5|3|0',
          '野猪|300|120|10|5|3|5|5|5|1|0', '山猫|400|150|12|5|8|10|10|5|5|0',
          '黑熊|600|250|15|10|2|5|5|5|2|10', '猛虎|800|300|20|10|6|10|5|5|4|1000',
          '白狼|1000|350|25|12|8|10|10|10|3|4', '火龙|2000|500|40|20|10|15|15|15|4|3000'),
    lines('加载中'),                                                      # 14
    '',                                                                   # 15
    lines(*['1'] + ['0'] * (MAP_COUNT - 1)),                              # 16 advised level
    lines('训练力量', '训练体质', '训练敏捷', '训练智力'),                 # 17
    lines('初试身手', '打败五个山贼。'),                                   # 18 quest 0
    lines('村中访客', '和村长谈话。'),                                     # 19 quest 1
    lines('新的装备', '强化一次装备。'),                                   # 20 quest 2
]


# ---------------------------------------------------------------- maps (resmap<N>.bin)

CELL = 48
HERO_GROUPS, MONSTER_GROUP, GROUND_GROUP, WALL_GROUP = (0, 1, 2), 3, 4, 5
HIT_GROUP, FX_GROUP, DUEL_GROUPS = 6, 7, (8, 9, 10)
MONSTER_TAG, MONSTER_ROW = 5, 3
WOLF_GROUP, BOLT_GROUP, NPC_GROUPS = 11, 12, tuple(range(13, 13 + len(NPCS)))
WOLF_TAG, WOLF_ROW, NPC_ROW = 6, 4, 5


def unit_rows(stand, strike):
    # 97 animation rows (Unit.setAction uses 0-21, 59, 60, 95, 96); rows 5-21 strike
    return [[FRAME[stand], FRAME[strike], FRAME[strike]] if 5 <= r <= 21 else [FRAME[stand]]
            for r in range(97)]


GROUPS = [(1 << 4, unit_rows('hero%d' % c, 'hero%d_hit' % c)) for c in range(3)]   # kind 1
GROUPS += [(2 << 4, unit_rows('monster', 'monster_hit')),                         # kind 2
           (7 << 4, [[FRAME['ground']]]), (7 << 4, [[FRAME['wall']]])]             # layer 7
# static list entries 0 and 1 of every map are the hit effects over a unit: 0 the plain hit
# (a random row of 4), 1 rows 0 strong hit, 1 level-up, 2 miss, 3 no damage
GROUPS += [(0, [[FRAME['fx_hit']]] * 4),
           (0, [[FRAME['fx_crit']] * 2, [FRAME['fx_levelup%d' % k] for k in range(3)],
                [FRAME['fx_miss']] * 2, [FRAME['fx_miss']]])]
# a duel opponent is the unit group of kind 2 + its class (PvpController.enterBattle)
GROUPS += [(c + 2 << 4, unit_rows('hero%d' % c, 'hero%d_hit' % c)) for c in range(3)]
# the wolf (kind 2), a monster's thrown blow (kind 38, one row a facing) and the people of
# map 0 (kind 48: on the hero's side, never hit, no monster AI)
GROUPS += [(2 << 4, unit_rows('wolf', 'wolf_hit')), (38 << 4, [[FRAME['bolt']]] * 4)]
GROUPS += [(48 << 4, unit_rows('npc_' + n, 'npc_' + n)) for n, colour, letter in NPCS]


def script_word(cond, op, operand):
    return cond << 28 | op << 20 | operand


def map_file(name, cols, rows, units, script1, teams=1, scripts=()):
    statics = [HIT_GROUP, FX_GROUP, GROUND_GROUP, WALL_GROUP]
    frames = sorted({f for g in statics + units for row in GROUPS[g][1] for f in row})
    o = Out()
    o.utf(name)
    o.shorts(sorted({TILES[w >> 20 & 0xFFF][0] >> 22 & 0x3FF
                     for f in frames for w in FRAMES[f] if w >> 24 & 0xFF != 0xFF}))
    o.shorts(frames)
    o.utfs([])                               # script 0: no pages
    o.ints([])                               # script 0: no events
    o.b += bytes([0, 0, 8, 16, 24, 0, CELL, 0, CELL, 0, CELL, CELL])   # flat, 48 px cells
    for m in (0xFF, 0xFF, 0xFF, 0xFF, 0):
        o.i32(m)
    o.i16(2)                                 # block codes: field 1 walkable, field 2 solid
    for v in (0, 0, 0, 15):
        o.i16(v)
    for group_list in (statics, units):
        o.i16(len(group_list))
        for g in group_list:
            o.i16(g)
    o.i16(teams + len(scripts))              # script 1, run on entering (condition 12), and
    o.utfs([])                               # one a team: a unit of team t runs script t
    o.ints(script1)
    for t in range(1, teams):
        o.utfs([])
        o.ints([])
    for pages, words in scripts:             # then the scripts of the units that name them
        o.utfs(pages)
        o.ints(words)
    o.b += bytes([cols, rows])
    for y in range(rows):
        for x in range(cols):
            edge = x in (0, cols - 1) or y in (0, rows - 1)
            o.i32(2 | 4 << 8 if edge else 1 | 3 << 8)   # block field | static index << 8
    return o.b


def switch_word(cond, op, a1, a2):
    # opcode 4, the game switches: op, a1, a2 and a3 0 (stored plus 15)
    return script_word(cond, 4, op << 17 | a1 << 10 | a2 << 5 | 15)


def talk_word(page):
    # opcode 0, action 2: the lines of the page, each '@' repeat, face, portrait, 'name:text'
    return script_word(7, 0, page << 14 | 2 << 10)


def spawn_words(index, tag, scene, x, y, row, facing=0):
    # opcode 13: unit levelStats[1][index] as tag running script scene, at (x, y), stats of
    # monster row row
    return [script_word(12, 13, index << 16 | 1 << 14 | tag << 5 | scene),
            script_word(12, 13, tag << 16 | 2 << 14 | x << 5 | y),
            script_word(12, 13, tag << 16 | 3 << 14 | row << 5 | facing)]


# Map 0's people: chief, merchant and pet trainer on row 1 (x 6, 8, 10), above the hero's row
# 2, the warehouse keeper at (1, 5) and the guard at (1, 10), by the left wall; the hero faces
# one from the next cell and presses fire (condition 7). Their scripts are 2-6.
MAP0_PEOPLE = [(6, 1), (8, 1), (10, 1), (1, 5), (1, 10)]
MAP0_SPAWNS = spawn_words(4, WOLF_TAG, 0, 16, 9, WOLF_ROW)
for k, (x, y) in enumerate(MAP0_PEOPLE):
    MAP0_SPAWNS += spawn_words(6 + k, 7 + k, 2 + k, x, y, NPC_ROW)
MAP0_SCRIPTS = [
    # the chief: quest 0 offered while its status is 0 (test: branch 9), its reminder after
    (['@0000村长:村外的山贼越来越多了。\n@0000村长:勇士，请帮我们打败他们！',
      '@0000村长:打败五个山贼再来找我。'],
     [talk_word(0), script_word(7, 10, 2 << 17 | 0 << 10 | 0 << 2),
      script_word(9, 10, 1 << 17 | 0 << 10 | 1 << 2), script_word(10, 0, 1 << 14 | 2 << 10)]),
    # the merchant: the shop (switch 1, mode 0)
    (['@0000商人:看看我的货物吧。'], [talk_word(0), switch_word(7, 1, 0, 0)]),
    # the pet trainer: pets opened (switch 3), then the pet arena (switch 1, mode 5)
    (['@0000驯兽师:精灵可以帮助你战斗。\n@0000驯兽师:精灵已经开启，来竞技场试试吧。'],
     [talk_word(0), switch_word(7, 3, 0, 0), switch_word(7, 1, 0, 5)]),
    # the warehouse keeper: the warehouse (switch 1, mode 7)
    (['@0000仓库管理员:东西可以存放在我这里。'], [talk_word(0), switch_word(7, 1, 0, 7)]),
    # the guard: the story purchase (switch 2, a1 1); once bought (branch 9) the road to the
    # world map, where the hero comes out at (17, 15)
    (['@0000守卫:前方通往大地图，激活正式版后才能通过。', '@0000守卫:请通过。'],
     [talk_word(0), switch_word(7, 2, 1, 0), script_word(9, 0, 1 << 14 | 2 << 10),
      script_word(9, 1, 0 << 18 | 22 << 10), script_word(9, 1, 1 << 18 | 17 << 10 | 15 << 2 | 0)]),
]


MAPS = {
    0: map_file(LEVEL_NAMES[0], 20, 12, list(HERO_GROUPS) + [MONSTER_GROUP, WOLF_GROUP, BOLT_GROUP]
                + list(NPC_GROUPS),
                [script_word(12, 13, 3 << 16 | 1 << 14 | MONSTER_TAG << 5),         # spawn group 3
                 script_word(12, 13, MONSTER_TAG << 16 | 2 << 14 | 12 << 5 | 6),   # at (12, 6)
                 script_word(12, 13, MONSTER_TAG << 16 | 3 << 14 | MONSTER_ROW << 5)]  # its stats
                + MAP0_SPAWNS, scripts=MAP0_SCRIPTS),
    # the hero comes back at (17, 15); a duel puts him at (17, 14), the foe at (25, 14); the map
    # reaches far enough past (17, 15) for the view to centre on him
    22: map_file(LEVEL_NAMES[22], 28, 22, list(HERO_GROUPS), []),
    # the duel's foe runs script 2: his death (condition 2) is the won duel (switch 7, a2 5)
    167: map_file(LEVEL_NAMES[167], 28, 17, list(HERO_GROUPS + DUEL_GROUPS), [],
                  scripts=[([], [switch_word(2, 7, 0, 5)])]),
}
for m in (173, 203, 206, 209):       # the battle choice puts the hero at (15, 17), view centred
    MAPS[m] = map_file(LEVEL_NAMES[m], 25, 24, list(HERO_GROUPS), [])
# GameView.loadMapFlags reads every map the header counts: the others are one free cell
for m in range(MAP_COUNT):
    MAPS.setdefault(m, map_file('', 3, 3, list(HERO_GROUPS), []))


# ---------------------------------------------------------------- res.png

# Android key codes to the game's codes (d-pad, centre/enter, menu, soft keys, digits, * and #)
KEYS = [(19, -1), (20, -2), (21, -3), (22, -4), (23, -5), (66, -5), (82, -6), (1, -6), (2, -7),
        (17, 42), (18, 35)] + [(7 + d, 48 + d) for d in range(10)]
GLOBAL_SCRIPT = [script_word(0, 1, 0 << 18 | 0 << 10),                 # remember map 0
                 script_word(0, 1, 1 << 18 | 2 << 10 | 2 << 2 | 0)]    # enter it at (2, 2)


def main():
    os.makedirs(OUT, exist_ok=True)

    frames, frame_offsets = Out(), []
    for parts in FRAMES:
        frame_offsets.append(len(frames.b))
        frames.ints(parts)
    save('resFrame.bin', frames.b)

    ui, ui_offsets = Out(), []
    for seq in SETS:
        ui_offsets.append(len(ui.b))
        ui.shorts(images_of(seq))
        ui.shorts(sorted({FRAME[n] for n in seq}))
        ui.shorts([FRAME[n] for n in seq])
    save('resUI.bin', ui.b)

    ds, ds_offsets = Out(), []
    for names, heads, si, ii, body in DATA:
        ds_offsets.append(len(ds.b))
        ds.i16(len(names))
        ds.i16(len(body))
        for n in names:
            ds.utf(n)
        for h in heads:
            ds.i32(h)
        ds.i16(si)
        ds.i16(ii)
        for texts, ints in body:
            for t in texts:
                ds.utf(t)
            for v in ints:
                ds.i32(v)
    save('resDataSets.bin', ds.b)

    for num, data in MAPS.items():
        save('resmap%d.bin' % num, data)

    res = Out()
    res.i32(7 << 24 | 1 << 23)                       # 7 header arrays, extra block follows
    res.ints([])                                     # 0
    res.ints(ds_offsets)                             # 1 data-set offsets
    res.ints([])                                     # 2
    res.ints([0] * IMAGE_COUNT)                      # 3 one entry an image id
    res.ints(ui_offsets)                             # 4 sprite-set offsets
    res.ints([0] * MAP_COUNT)                        # 5 one entry a map
    res.ints(frame_offsets)                          # 6 frame offsets, [0] where frame 0 starts
    res.utf('')
    res.utfs(STRINGS)
    res.ints(GLOBAL_SCRIPT)
    res.ints(INT_TABLE)
    res.shorts([])
    res.i16(len(TILES))
    for w0, w1 in TILES:
        res.i32(w0)
        res.i32(w1)
    res.i16(len(GROUPS))
    for flags, rows in GROUPS:
        res.i32(flags)
        res.i8(len(rows))
        for row in rows:
            res.shorts(row)
    res.i8(0)
    res.i16(800)
    res.i16(480)
    res.i8(len(KEYS))
    for a, b in KEYS:
        res.i8(a)
        res.i8(b)
    res.i16(1)                                       # equipment picture rows: one, 21 columns
    res.i16(21)
    for c in range(21):
        res.i16(1023)                                # an image id no picture has
    save('res.png', res.b)

    for name, (num, pic) in IMAGES.items():
        save('%d.png' % num, pic.png())
    save('cover.png', Pic(480, 240).rect(rgb(0x7B1F1F)).png())
    save('logolast.png', Pic(240, 120).rect(rgb(0x37474F)).png())


if __name__ == '__main__':
    main()
