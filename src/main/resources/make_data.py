#!/usr/bin/env python3
"""Writes every data file and placeholder picture the game loads into this folder.

Run: python3 make_data.py   (standard library only). The README's data section gives the byte layouts.
All numbers are big-endian, as java.io.DataInputStream reads them. Text in the data files is
stored as glyph strings (s8 count, count x 18 bytes of a 12x12 bitmap); every glyph here is
blank (all zero bytes).
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def pack(fmt, *values):
    return struct.pack('>' + fmt, *values)


def utf(text):
    data = text.encode('utf-8')
    return pack('H', len(data)) + data


def glyphs(count):
    """A glyph string of count blank glyphs."""
    return pack('b', count) + bytes(18 * count)


def indexed(entries):
    """c.bin / p<map>.bin: u16 count, count x u32 cumulative end offsets, then the entries."""
    ends, total = [], 0
    for entry in entries:
        total += len(entry)
        ends.append(total)
    return pack('H', len(entries)) + b''.join(pack('I', e) for e in ends) + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- pictures (plain PNG)

def png(w, h, rgba, clear_top=0):
    """A w x h picture of one colour; the top clear_top rows are transparent."""
    rows = b''.join(b'\0' + (bytes(4) if y < clear_top else bytes(rgba)) * w for y in range(h))

    def chunk(kind, body):
        return pack('I', len(body)) + kind + body + pack('I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pack('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


RED, GREEN, BLUE, CYAN = (200, 40, 40, 255), (40, 160, 40, 255), (40, 80, 200, 255), (40, 180, 200, 255)
GOLD, GREY, DARK, WHITE = (220, 180, 40, 255), (150, 150, 150, 255), (70, 50, 30, 255), (255, 255, 255, 255)
BROWN, ORANGE, PURPLE, SKY = (130, 80, 30, 255), (240, 140, 20, 255), (150, 60, 190, 255), (120, 170, 230, 255)
GROUND, PANEL, YELLOW = (90, 120, 60, 255), (190, 140, 60, 255), (240, 230, 60, 255)

# name, width, height, colour. Sizes follow how the code cuts each picture: strips of N equal
# rows or columns where it divides by N, corner/cap pieces where it mirrors or stretches them.
IMAGES = [
    # start-up and front-end screens
    ('str_gang', 6, 9, WHITE),            # "/" between two numbers
    ('logoMegafun', 240, 60, GOLD),       # logo, drawn at y 160
    ('pigicon', 16, 16, PANEL),
    ('largeTitle', 200, 80, GOLD),        # title, drawn centred at y 10
    ('okMainTitle', 80, 96, PANEL),       # 6 rows of 16: main menu words
    ('noTitleBox', 6, 24, GREY), ('okTitleBox', 6, 24, PANEL),   # caps of stretched boxes
    ('systemStr_main', 80, 48, PANEL),    # 3 rows of 16
    ('pointupdown', 32, 16, YELLOW),      # left half drawn
    ('MenubigBack_1', 8, 8, DARK), ('MenubigBack_2', 8, 8, DARK),
    ('MenubigBack_3', 8, 8, DARK), ('MenubigBack_4', 8, 8, DARK),   # frame corners
    ('Num_1', 70, 9, WHITE), ('Num_3', 70, 9, RED), ('Num_5', 70, 9, YELLOW),
    ('Num_6', 70, 9, WHITE), ('Num_7', 70, 9, GREEN),   # digit strips: 10 cells of 7 px, '0'..'9'
    ('maohao', 3, 9, WHITE),              # ":"
    ('musicShakeIcon', 80, 28, PANEL),    # 2 rows of 14
    ('TipAngle', 8, 8, DARK), ('TipBack', 16, 16, PANEL),
    ('saveArrow', 12, 8, YELLOW), ('saveListBox', 8, 22, PANEL), ('saveSelectBox', 8, 22, YELLOW),
    ('savenull_0', 8, 22, GREY), ('savenull_1', 8, 22, GREY),
    ('systemStr_01', 60, 72, PANEL),      # 6 rows of 12
    ('mainBox', 6, 22, DARK),             # cap of a stretched box
    # map loading: menus of the town and the pause screens
    ('themeName', 40, 60, PANEL),         # 5 rows of 12
    ('themeIcon', 100, 20, PANEL),        # 5 columns of 20
    ('themeMoveBar', 6, 14, YELLOW), ('themeBarBack', 8, 20, DARK), ('strBoxBack', 8, 18, DARK),
    ('blueArrow', 10, 8, BLUE),
    ('systemStr2', 40, 24, PANEL), ('systemStr3', 40, 24, PANEL),   # 2 rows of 12
    ('shopTypeTitle', 20, 36, PANEL),     # 3 rows of 12
    ('buyorsell', 28, 48, PANEL),         # 4 rows of 12
    ('moneyBack', 8, 14, DARK), ('task_zhuxian', 16, 16, GOLD), ('taskSystemName', 60, 14, PANEL),
    ('jia', 16, 12, GOLD),                # icon; the town map is width/16 = 1 column wide
    ('colorStar', 10, 10, YELLOW),        # one star
    ('taskOKstr', 40, 33, PANEL),         # 3 strips of 11
    ('MenuSamllBack_1', 4, 4, DARK), ('MenuSamllBack_2', 6, 6, DARK), ('MenuSamllBack_3', 6, 6, DARK),
    ('probar', 40, 6, GREEN),
    ('infobar_0', 6, 17, DARK), ('infobar_1', 6, 17, DARK), ('infobar_2', 6, 17, DARK),
    ('infobar_3', 6, 17, DARK), ('infobar_4', 6, 17, DARK),   # bar caps
    ('MenuStr_1', 42, 176, PANEL),        # label sheet: rows of 11 px, cut by panelClips
    ('addicon', 10, 10, GREEN), ('Lv', 14, 9, WHITE),
    ('MenuBack3_1', 8, 8, DARK), ('MenuBack3_2', 8, 8, DARK), ('MenuBack3_3', 8, 8, DARK),
    ('MenuBack4_1', 4, 4, DARK), ('MenuBack4_2', 4, 4, DARK), ('MenuBack4_3', 4, 4, DARK),   # box corners
    ('Money_1', 12, 14, GOLD), ('Money_2', 12, 14, GOLD),
    ('MenuPropsItemback', 21, 21, DARK),  # back of a 20x20 item cell
    ('PropsItemMoveBar_1', 5, 4, DARK), ('PropsItemMoveBar_2', 5, 4, YELLOW),   # scroll bar caps
    ('PropsTipBack', 16, 16, PANEL),      # tiled background
    ('PropsMoneyBack', 60, 16, DARK),
    ('zhuagnbeiBox', 24, 24, DARK), ('zhuagnbeiStr', 12, 55, PANEL),   # 5 rows of 11
    ('skillbackbox1', 22, 22, DARK), ('BottomStr', 22, 55, PANEL),     # 5 rows of 11 (tabClips)
    ('HpbarBack_0', 4, 8, DARK), ('HpbarBack_1', 4, 8, RED), ('HpbarBack_2', 4, 8, BLUE),
    ('selectSetKey', 26, 26, YELLOW),
    ('skill_Icon', 20, 60, PURPLE),       # 3 skill icons of 20x20, one above the other
    ('map_back_1', 240, 100, SKY),        # far layer, top 100 px
    # in-game HUD
    ('Play_HP', 42, 18, RED), ('Play_MP', 42, 18, BLUE),   # 3 rows of 6
    ('Play_HPMPSTR', 12, 16, WHITE),      # 2 rows of 8
    ('Play_Exp', 2, 8, YELLOW), ('Miss', 24, 10, WHITE),
    ('Monset_Hp', 3, 5, RED), ('Monset_Hp_Back', 3, 5, DARK),
    ('boss_HP', 4, 14, RED), ('boss_HP_Back', 4, 14, DARK),
    ('TaskOver_1', 120, 24, GOLD), ('TaskOver_2', 60, 42, PANEL), ('TaskOver_3', 120, 30, GOLD),
    ('Msg_B_0', 12, 8, WHITE), ('Msg_B_1', 11, 11, WHITE), ('Msg_B_2', 11, 11, WHITE),
    ('Play_Frame', 36, 36, PANEL), ('Play_Alert', 12, 12, RED),
]

# Sprite sheets (GLI images, listed in sGLIName.bin). One plain cell per actor type; the
# frames in a.bin cut their pieces from it. Sheet 20 holds the 12 item icons (20x20 each).
SHEETS = {0: (20, 36, RED), 6: (18, 36, BLUE), 7: (24, 24, BROWN), 8: (18, 38, GREEN),
          9: (18, 36, CYAN), 11: (24, 24, GREEN), 12: (24, 24, CYAN), 13: (24, 24, BLUE),
          14: (16, 16, YELLOW), 16: (8, 8, WHITE), 17: (10, 6, ORANGE), 18: (20, 20, SKY),
          19: (24, 16, PURPLE), 20: (20, 240, GOLD)}
# GLI ids without a sheet of their own: the sheet their a.bin entry draws from (15, 21 draw
# nothing). Their level mask is 0, so the game never loads them under their own id.
BORROWED = {1: 0, 2: 0, 3: 0, 4: 0, 5: 0, 10: 8, 15: 14, 21: 14}
GLI_COUNT = 22


def sheet_name(i):
    return 'gli_%02d.img' % BORROWED.get(i, i)


# ---------------------------------------------------------------- a.bin: animation sets

def piece(sheet, src, off):
    """s8 sheet (GLI id), s16 srcX, srcY, w, h, offX, offY (offset from the foot point)."""
    return pack('b6h', sheet, *(src + off))


def frame(body, attack=(0, 0, 0, 0), pieces=()):
    """12 box bytes (body l,t,r,b; attack l,t,r,b, l == r: none; unused box), u8 P, pieces."""
    return pack('12b', *(body + attack + (0, 0, 0, 0))) + pack('B', len(pieces)) + b''.join(pieces)


def anim_set(value, frames, velocities, actions):
    """Body of an own a.bin entry (LogoPart.read). actions: list of (velIndex, [(frame, hold)])."""
    out = pack('i', value) + pack('H', len(frames)) + b''.join(frames)
    out += pack('B', len(velocities)) + b''.join(pack('4h', *v) for v in velocities)
    out += pack('B', len(actions))
    for vel, steps in actions:
        out += pack('bB', vel, len(steps)) + b''.join(pack('H', f << 5 | hold) for f, hold in steps)
    return out


def body_frames(sheet, w, h):
    """Frames 0 stand, 1 walk, 2 hit, 3 strike (with a weapon piece and an attack box),
    4 down, 5 wide skill strike, 6 energy ball."""
    body, whole = (-w // 2, -h, w // 2, 0), piece(sheet, (0, 0, w, h), (-w // 2, -h))
    return [frame(body, pieces=[whole]),
            frame(body, pieces=[piece(sheet, (0, 0, w, h - 2), (-w // 2, 2 - h))]),
            frame(body, pieces=[piece(sheet, (0, 0, w, h), (2 - w // 2, -h))]),
            frame(body, (w // 2 - 4, -h + 6, w // 2 + 20, -10),
                  [whole, piece(sheet, (0, 0, 16, 5), (w // 2, 10 - h))]),
            frame((-w // 2, -12, w // 2, 0), pieces=[piece(sheet, (0, 0, w, 12), (-w // 2, -12))]),
            frame(body, (-40, -h, 40, 0), [whole, piece(sheet, (0, 0, 16, 5), (-w // 2 - 16, 10 - h)),
                                          piece(sheet, (0, 0, 16, 5), (w // 2, 10 - h))]),
            frame((0, 0, 0, 0), (-6, -30, 6, -18), [piece(sheet, (0, 0, 12, 12), (-6, -30))])]


STILL = (0, [(0, 2)])                  # filler for action numbers the code never sets
STRIKE = [(0, 1), (3, 2), (0, 2)]      # step 1 carries the attack box


def fighter_actions(count, overrides):
    actions = [STILL] * count
    actions[0:6] = [(0, [(0, 4)]), (1, [(1, 3), (0, 3)]), (2, [(1, 3), (0, 3)]),
                    (0, [(2, 4)]), (0, [(0, 3)]), (0, [(2, 3), (4, 8)])]
    actions[9] = (0, [(2, 3), (4, 6)])
    for index, action in overrides.items():
        actions[index] = action
    return actions


def a_bin():
    mask_all = (1 << 31) - 1            # global levels 0..30 (town 0, map 1: 1-10, 2: 11-19, 3: 20-30)
    hero = fighter_actions(82, dict(
        [(i, (0, STRIKE)) for i in range(34, 39)]                      # attack chain 34-38
        + [(39 + 2 * a, (0, [(0, 3)])) for a in range(5)]              # summon wind-up 39+2a
        + [(40 + 2 * a, (0, [(5, 1), (0, 2), (5, 1), (0, 2)])) for a in range(5)]
        + [(49 + b, (0, [(0, 2), (5, 1), (0, 3)])) for b in range(5)]  # skill 49+b
        + [(54, (0, [(0, 2), (5, 1)])), (55, (0, [(3, 2), (0, 1)])), (56, (0, [(3, 2), (0, 1)]))]
        + [(57 + c, (3, [(3, 3), (3, 3)])) for c in range(5)]          # steerable dash 57+c
        + [(62 + c, (0, [(0, 4)])) for c in range(5)]
        + [(70, (4, [(6, 4), (6, 4), (6, 4)])), (81, (0, [(4, 4), (0, 4)]))]))
    companion = fighter_actions(20, dict(
        [(13, (0, STRIKE))] + [(14 + a, (0, [(0, 2), (5, 2), (0, 2)])) for a in range(5)]))
    enemy = fighter_actions(17, {13: (0, STRIKE), 14: (0, STRIKE), 15: (0, [(0, 3)]), 16: (0, [(2, 1)])})
    walker = lambda speed: [(0, 0, 0, 0), (speed, 0, 0, 0), (0, -speed * 2 // 3, 0, 0)]
    nothing = [frame((-8, -40, 8, 0))]                  # a body box, no picture
    plain = lambda i, off: [frame((0, 0, 0, 0), pieces=[piece(i, (0, 0) + SHEETS[i][:2], off)])]
    sets = {   # GLI id / actor type -> body of its a.bin entry
        0: anim_set(0, body_frames(0, 20, 36), walker(384), enemy),
        6: anim_set(6, body_frames(6, 18, 36), walker(512), companion),
        7: anim_set(7, [frame((-12, -24, 12, 0), pieces=[piece(7, (0, 0, 24, 24), (-12, -24))]),
                        frame((-12, -24, 12, 0), pieces=[piece(7, (0, 0, 24, 8), (-12, -8))])],
                    [(0, 0, 0, 0)], [(0, [(0, 4)]), (0, [(1, 4), (1, 4)])]),
        8: anim_set(8, body_frames(8, 18, 38), walker(768) + [(1024, 0, 0, 0), (0, 0, 1024, 0)], hero),
        9: anim_set(9, body_frames(9, 18, 36), walker(512), companion),
        11: anim_set(11, plain(11, (-12, -12)), [(0, 0, 0, 0)], [(0, [(0, 4)])]),
        12: anim_set(12, plain(12, (-12, -12)), [(0, 0, 0, 0)], [(0, [(0, 4)])] * 6),
        13: anim_set(13, plain(13, (-12, -12)), [(0, 0, 0, 0)], [(0, [(0, 4)])]),
        14: anim_set(14, plain(14, (-8, -16)) + [frame((0, 0, 0, 0), pieces=[piece(14, (0, 0, 16, 16), (-8, -20))])],
                     [(0, 0, 0, 0)], [(0, [(0, 4), (1, 4)])]),
        15: anim_set(14, nothing, [(0, 0, 0, 0)], [(0, [(0, 4)])]),
        16: anim_set(16, plain(16, (-4, -12)), [(0, 0, 0, 0)], [(0, [(0, 3), (0, 3), (0, 3)])]),
        17: anim_set(17, [frame((0, 0, 0, 0), (-5, -24, 5, -16), [piece(17, (0, 0, 10, 6), (-5, -23))])],
                     [(0, 0, 1024, 0)], [(0, [(0, 6)])] * 3),
        18: anim_set(18, plain(18, (-10, -10)), [(0, 0, 0, 0)], [(0, [(0, 3)]), (0, [(0, 4)])]),
        19: anim_set(19, [frame((0, 0, 0, 0), (-12, -16, 12, 0), [piece(19, (0, 0, 24, 16), (-12, -16))])],
                     [(0, 0, 0, 0)], [(0, [(0, 3), (0, 3)])]),
        20: anim_set(20, [frame((-10, -20, 10, 0), pieces=[piece(20, (0, 20 * i, 20, 20), (-10, -20))])
                          for i in range(12)], [(0, 0, 0, 0)], [(0, [(i, 4)]) for i in range(12)]),
        21: anim_set(14, [frame((0, 0, 0, 0))], [(0, 0, 0, 0)], [(0, [(0, 4)])]),
    }
    head, bodies = pack('H', GLI_COUNT), b''
    for i in range(GLI_COUNT):
        if i in sets:
            head += pack('Bq', 0, 0 if i in BORROWED else mask_all)
            bodies += pack('H', len(sets[i])) + sets[i]
        else:   # shares the set of entry BORROWED[i]: flag 0x80 | index, then s32 value
            head += pack('Bq', 0x80 | BORROWED[i], 0)
            bodies += pack('i', BORROWED[i])
    return head + bodies


# ---------------------------------------------------------------- c.bin: actors of each level

def actor(kind, x, y, flags=0x08, rect=None, params=(), action=0, layer=10):
    """u16 len, s8 type, s8 action, u32 flags, s8 displayId, s8 paramBytes, u16 x, y,
    s16 rect l,t,r,b, params (s16 each). flags: 8 may activate, 16 active out of view."""
    rect = rect or (x - 20, y - 40, x + 20, y)
    return (pack('HbbIbbHH4h', 16 + 2 * len(params), kind, action, flags, layer, 2 * len(params), x, y, *rect)
            + b''.join(pack('h', p) for p in params))


MAP_W, MAP_H = 30, 16                   # cells of 16 px: 480 x 256 px
LEFT_SIGN, RIGHT_EXIT, RIGHT_SIGN = 2, 3, 4   # record indexes: 0 hero, 1 left exit

# Enemy line-up per map: (type, x, y, elite)
FOES = {1: [(1, 220, 170, 0), (1, 300, 200, 0), (0, 380, 150, 0)],
        2: [(2, 250, 170, 0), (3, 330, 210, 0), (7, 160, 230, 0)],
        3: [(4, 230, 160, 0), (4, 320, 220, 0), (5, 400, 180, 1)]}


def level_entry(map_id, sub):
    right_flags = 0x08
    records = [actor(8, 44, 182, 0x18, (0, 0, 480, 256)),                       # the hero
               actor(15, 12, 182, rect=(0, 0, 40, 256), params=(0, 0, 0, 0, 0, LEFT_SIGN), layer=5),
               actor(14, 12, 150, 0, (0, 0, 40, 256), layer=-1),               # sign shown at the exit
               None,
               actor(14, 468, 150, 0, (440, 0, 480, 256), layer=-1)]
    foes = FOES[map_id]
    if map_id == 1 and sub in (2, 3):   # task 2 collects item 7 from type-1 foes
        foes = [(1, 220, 170, 0), (1, 320, 210, 0)]
    records += [actor(t, x, y, params=(0, 1 if elite else -1)) for t, x, y, elite in foes]
    groups = b'\0'
    if (map_id, sub) == (2, 0):         # task 3: kills open the right exit (type 21 trigger)
        right_flags = 0
        records.append(actor(21, 0, 0, 0x18, (0, 0, 480, 256), (2, RIGHT_EXIT, -1, -1, -1)))
    if (map_id, sub) == (1, 2):         # task 2: a short scene; keyframe 1 runs s.bin[0] -> event 0
        scene = len(records)
        records.append(actor(10, 150, 182, rect=(100, 100, 200, 256)))
        keys = pack('BBbhhB', 0, 1, -1, 150, 182, 1) + pack('BBbhhB', 6, 0, 0, 110, 182, 1)
        groups = pack('b', 1) + pack('hb', 10, 1) + pack('hb', scene, 2) + keys
    records[RIGHT_EXIT] = actor(15, 468, 182, right_flags, (440, 0, 480, 256), (0, 0, 0, 0, 0, RIGHT_SIGN), layer=5)
    return pack('H', len(records)) + b''.join(records) + groups


STAGE_SIZES = [1, 10, 9, 11]            # sub-levels of town, maps 1, 2, 3 (GameCanvas.stageSizes)


def c_bin():
    entries = [pack('Hb', 0, 0)]        # town: no actors, no groups
    for map_id in (1, 2, 3):
        entries += [level_entry(map_id, sub) for sub in range(STAGE_SIZES[map_id])]
    return indexed(entries)


def p_bin(map_id):
    """Per sub-level: u8 0, then 3 layers of s16 cols, s16 rows, 2 bytes 0, cols*rows cells.
    Layer 0 gives the map size, layer 1 is unused (0 x 0), layer 2 is collision (-1 free)."""
    cells = MAP_W * MAP_H
    entry = (b'\0' + pack('hhBB', MAP_W, MAP_H, 0, 0) + bytes(cells) + pack('hhBB', 0, 0, 0, 0)
             + pack('hhBB', MAP_W, MAP_H, 0, 0) + b'\xff' * cells)
    return indexed([entry] * STAGE_SIZES[map_id])


# ---------------------------------------------------------------- item, task, story tables

# id, type, icon, price, stats (hp, mp, attack, defense, agility, hpBonus, hpBonusRaw, magic,
# bonus), minLevel, maxLevel (-1: never dropped), chance (of totalWeight), requiredType, maxBonuses
ITEMS = [
    (1, 0, 0, 20, (100, 0, 0, 0, 0, 0, 0, 0, 0), 1, 30, 200, -1, 0),     # hp potion
    (2, 0, 1, 20, (0, 60, 0, 0, 0, 0, 0, 0, 0), 1, 30, 150, -1, 0),      # mp potion
    (3, 2, 2, 100, (0,) * 9, 5, 30, 30, -1, 0),                           # revive
    (4, 0, 3, 80, (300, 100, 0, 0, 0, 0, 0, 0, 0), -1, -1, 0, -1, 0),     # elixir
    (5, 1, 4, 200, (0, 0, 1, 1, 1, 0, 0, 0, 0), -1, -1, 0, -1, 0),        # stat pill
    (6, 3, 5, 150, (0,) * 9, -1, -1, 0, -1, 0),                           # stat reset
    (7, 5, 6, 10, (0,) * 9, 1, 99, 1001, 1, 0),                           # task 2's item, from type 1
    (8, 10, 7, 0, (0,) * 9, -1, -1, 0, -1, 0),                            # key item (reward)
    (9, 6, 8, 100, (0, 0, 6, 0, 0, 2, 0, 0, 0), 1, 20, 60, -1, 2),       # weapon: slot 0
    (10, 7, 9, 120, (50, 0, 0, 5, 0, 0, 2, 0, 0), 1, 20, 60, -1, 2),     # armour: slot 1
    (11, 8, 10, 90, (0, 0, 0, 1, 4, 0, 0, 0, 1), 3, 30, 40, -1, 1),      # boots: slot 2
    (12, 9, 11, 150, (0, 40, 0, 0, 0, 0, 0, 3, 0), 3, 30, 30, -1, 3),    # ring: slots 3 and 4
]


def props_list():
    out = pack('Hh', len(ITEMS), 1000)                       # item count, totalWeight
    weights = [[30, 10], [15], [0], [], [5]]                 # % for 1, 2, ... drops per group
    out += pack('B', len(weights)) + b''.join(pack('B', len(w)) + bytes(w) for w in weights)
    out += pack('B', 3) + bytes([60, 30, 10])                # % for bonus level 1, 2, 3
    out += pack('8h', 20, 10, 2, 2, 3, 2, 3, 2)              # bonus per level, slots 0..7
    out += b''.join(glyphs(2) for _ in range(11))            # stat line labels
    for i, kind, icon, price, stats, lo, hi, chance, need, bonuses in ITEMS:
        out += pack('hb', i, kind) + glyphs(3) + glyphs(8) + pack('bi', icon, price)
        out += pack('9h', *stats) + pack('4hb', lo, hi, chance, need, bonuses)
    return out


# id, kind, status, baseLevel, map, linkId, cond[4], money, items, steps, exp, ret, alt
# kind 0: (typeIndex, count) pairs; 1: (itemId, count); 3: switch ids. status 1: repeatable.
# Task 1 goes through map 1's sub-levels 1 and 10 (the prologue is sub-level 2, tutorial phase 2 is 10).
TASKS = [
    (1, 0, 0, 0, 1, -1, (1, 3, 2, 2), 100, '1', '1,10', 50, (0, 1), (-1, 0)),
    (2, 1, 0, 2, 1, 1, (7, 2, -1, -1), 200, '9', '3,4', 100, (0, 1), (-1, 0)),
    (3, 3, 0, 4, 2, 2, (1, -1, -1, -1), 300, '10,8', '1', 150, (0, 1), (-1, 0)),
    (4, 0, 0, 6, 3, 3, (5, 2, 6, 1), 400, '', '2,3', 200, (0, 1), (3, 2)),
    (5, 0, 1, 8, 2, 4, (3, 2, 4, 2), 250, '2', '2,3', 120, (0, 1), (-1, 0)),
    (18, 0, 0, 8, 1, 5, (1, 3, 2, 1), 300, '2', '5,6', 150, (0, 1), (-1, 0)),    # the second hero joins
    (26, 0, 0, 9, 2, 18, (3, 2, 4, 2), 350, '11', '4,5', 180, (0, 1), (-1, 0)),  # without the second hero
]


def task_list():
    out = pack('H', len(TASKS))
    for i, kind, status, base, group, link, cond, money, items, steps, exp, ret, alt in TASKS:
        out += pack('Hh', i, i) + glyphs(4) + glyphs(10)
        out += pack('bbbhib', kind, status, 0, base, 0, group) + pack('h', link) + pack('4h', *cond)
        out += pack('i', money) + utf(items) + utf(steps) + pack('i', exp) + pack('4b', *(ret + alt))
    return out


def drama_list():
    """Prologue exit (map 1, sub-level 2) -> town (map 0, sub-level 1), then the events:
    s8 type, target, point; glyphs script; s8 mapId; s16 overlay task (-1 none)."""
    out = pack('4b', 1, 2, 0, 1) + pack('H', 2)
    out += pack('3b', 0, 0, 0) + glyphs(50) + pack('bh', 0, -1)   # 0: hero speaks two pages, centred box
    out += pack('3b', 1, 0, 1) + glyphs(1) + pack('bh', 0, -1)    # 1: go to the town
    return out


TUTORIAL = [2, 1, 1, 1, 1]              # steps of the 5 tutorial phases (properties rows 14-18)


def training_list():
    """Each step: glyphs text, s8 mode (0: wait for a key), s8 target (5: key 5 or fire), s8 state."""
    return pack('H', sum(TUTORIAL)) + (glyphs(6) + pack('3b', 0, 5, 1)) * sum(TUTORIAL)


def properties():
    rows = [[]] * 31
    rows[8] = [1, 2]                    # new game: map 1, sub-level 2 (tutorial phase 1)
    rows[9] = [38, 56]                  # hero actions that shake the screen
    rows[10] = [38, 56, 70]             # hero actions that knock foes down
    rows[12] = [38, 2]                  # (hero action, event flag) pairs
    rows[13] = [100, 300]               # base hp of foes, elite foes
    for k, steps in enumerate(TUTORIAL):
        rows[14 + k] = [steps]
    rows[19], rows[20], rows[21] = [20, 30, 40], [15, 20, 25], [15, 20, 25]   # skill mp costs
    rows[29] = [1]                      # one flash row follows
    rows[30] = [38, 1, 1]               # hero action 38, step 1 flashes white
    return pack('H', len(rows)) + b''.join(pack('H', len(r)) + b''.join(pack('H', v & 0xffff) for v in r)
                                           for r in rows)


def glyph_table(entries, digits=10):
    """s16 n, n glyph strings: entries 0-9 one glyph (digits), the others four."""
    return pack('h', entries) + b''.join(glyphs(1 if i < digits else 4) for i in range(entries))


def midi():
    """A silent one-track MIDI file: tempo, program, end of track after two beats."""
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\xc0\x00' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + pack('IHHH', 6, 0, 1, 96) + b'MTrk' + pack('I', len(track)) + track


def main():
    for name, w, h, colour in IMAGES:
        write(name + '.img', png(w, h, colour))
    write('mapback.img', png(240, 243, GROUND, clear_top=100))   # near layer, ground below y 100
    for i, (w, h, colour) in SHEETS.items():
        write(sheet_name(i), png(w, h, colour))
    write('sGLIName.bin', pack('h', GLI_COUNT) + b''.join(utf(sheet_name(i)) for i in range(GLI_COUNT)))
    write('a.bin', a_bin())
    write('s.bin', pack('H', 2) + utf('0') + utf('1'))       # keyframe event index -> event number
    write('c.bin', c_bin())
    for map_id in (1, 2, 3):
        write('p%d.bin' % map_id, p_bin(map_id))
    write('properties.bin', properties())
    write('PropsList.bin', props_list())
    write('TaskList.bin', task_list())
    write('DramaList.bin', drama_list())
    write('trainingList.bin', training_list())
    write('loadingfont.bin', glyph_table(105))
    write('menufont.bin', glyph_table(32))
    write('gamefont.bin', glyph_table(32))
    for track in ('lv1', 'lv2', 'lv3', 'lv4'):
        write(track + '.mid', midi())


if __name__ == '__main__':
    main()
