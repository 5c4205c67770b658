#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (stdlib only).

Run from anywhere: python3 tools/makedata.py
Byte layouts follow the loaders: GameThread.boot (/Var), phase 700 (/Att), MapLoader.*,
GameLogicDetail.load (/Profession). All numbers big-endian; text is UTF-16BE chars after a
length field (byte, short or int, per file). Art is plain filled rectangles; text is our own.
Conventions chosen here (GameState draws them): tiles are 16x16 px; a /clips entry is a source
rect inside a /Pic picture; an /af part (x, y) is the clip's top-left relative to the sprite's
anchor (cell centre / feet); /Pic's seven shorts are (W, H, 0, 0, W, H, 1).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
T = 16  # tile size in pixels


class W:
    def __init__(self): self.d = bytearray()
    def b(self, *v):
        for x in v: self.d += struct.pack('>b', x)
    def ub(self, *v):
        for x in v: self.d += struct.pack('>B', x)
    def s(self, *v):
        for x in v: self.d += struct.pack('>h', x)
    def us(self, *v):
        for x in v: self.d += struct.pack('>H', x)
    def i(self, *v):
        for x in v: self.d += struct.pack('>i', x)
    def z(self, v): self.d += struct.pack('>?', v)
    def chars(self, t): self.d += t.encode('utf-16-be')
    def str_b(self, t): self.b(len(t)); self.chars(t)
    def str_s(self, t): self.s(len(t)); self.chars(t)
    def str_i(self, t): self.i(len(t)); self.chars(t)
    def raw(self, x): self.d += x


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


def png(w, h, rgb):
    """Plain filled RGBA PNG."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b'\x00' + (bytes.fromhex(rgb) + b'\xff') * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def midi(notes, tempo=500000):
    """Format-0 SMF, 96 ticks per quarter, one track: tempo, piano, the notes, end."""
    def vlq(n):
        out = [n & 0x7f]
        n >>= 7
        while n:
            out.insert(0, (n & 0x7f) | 0x80)
            n >>= 7
        return bytes(out)
    trk = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\x00\xc0\x00'
    for note, ticks in notes:
        trk += b'\x00\x90' + bytes([note, 0x50]) + vlq(ticks) + b'\x80' + bytes([note, 0x40])
    trk += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(trk)) + trk)


# ---------------------------------------------------------------- pictures, clips, frames, anims
# /Pic ids (dense 0..n-1): (width, height, colour)
PICS = [
    (16, 24, '3060e0'),  # 0 hero
    (16, 24, '30b040'),  # 1 villager (NPC)
    (16, 24, 'd03030'),  # 2 enemy
    (16, 16, '60a040'),  # 3 grass floor (map 1)
    (16, 16, '808080'),  # 4 wall
    (16, 16, 'f0d020'),  # 5 save point
    (16, 16, '805020'),  # 6 door
    (16, 16, 'd8c890'),  # 7 sand floor (map 2)
    (16, 8, 'ffffff'),   # 8 slash (attack effect)
]
CLIPS = [(0, 0, w, h, k) for k, (w, h, _) in enumerate(PICS)]  # clip k shows all of picture k
# /af frames: (duration, dx, dy, [(clip, x, y, transform)])
AF = [
    (2, 0, 0, [(0, -8, -20, 0)]),                   # 0 hero
    (2, 0, 0, [(1, -8, -20, 0)]),                   # 1 villager
    (2, 0, 0, [(2, -8, -20, 0)]),                   # 2 enemy
    (2, 0, 0, [(5, 0, 0, 0)]),                      # 3 save point (from the cell's corner)
    (2, 0, 0, [(0, -8, -20, 0), (8, -8, -28, 0)]),  # 4 hero + slash
    (2, 0, 0, [(0, -8, -21, 0)]),                   # 5 hero step (1 px up)
    (2, 0, 0, [(2, -8, -21, 0)]),                   # 6 enemy step
    (2, 0, 0, [(2, -8, -20, 0), (8, -8, -28, 0)]),  # 7 enemy + slash
    (2, 0, 0, [(0, -8, -12, 0)]),                   # 8 hero down (8 px lower)
    (2, 0, 0, [(2, -8, -12, 0)]),                   # 9 enemy down
]
# /ani: (loops, [af frames]); the five position shorts are 0
ANI = [
    (-1, [0]),     # 0 hero idle
    (-1, [0, 5]),  # 1 hero walk
    (1, [4, 0]),   # 2 hero attack
    (-1, [1]),     # 3 villager
    (-1, [2]),     # 4 enemy idle
    (-1, [2, 6]),  # 5 enemy walk
    (-1, [7, 2]),  # 6 enemy attack (units end an action at the end of each loop)
    (1, [5, 0]),   # 7 hero hurt
    (1, [8, 8, 8]),  # 8 hero death
    (-1, [3]),     # 9 save point; GameLogicDetail also plays it as the save effect at the hero's cell centre
    (1, [9, 9, 9]),  # 10 enemy death
    (-1, [6, 2]),  # 11 enemy hurt
]
# /mixAni: one step each, step = /ani id; None is an empty entry (no step)
MIX = [0, 1, 2, 4, 5, 6, 3, 7, 8, 11, 10]
# the hero's special move, named by id in the intro scene (PlayerController.updateScript)
M_SPECIAL, M_SPECIAL_HIT = 417, 345
MIX += [None] * (M_SPECIAL + 1 - len(MIX))
MIX[M_SPECIAL] = MIX[M_SPECIAL_HIT] = 2  # the hero's attack frames
(M_HERO_IDLE, M_HERO_WALK, M_HERO_ATK, M_EN_IDLE, M_EN_WALK, M_EN_ATK, M_NPC,
 M_HERO_HURT, M_HERO_DIE, M_EN_HURT, M_EN_DIE) = range(11)
# Key frames (GameState.applyHits): body box (x, y, w, h from the anchor) of the hero and enemy
# frames; the first frame of an attack adds its attack box, power, the state the target is put
# in (3 hit), push x, y and two unused bytes.
BODY = (-8, -20, 16, 24)
ATTACK = {2: ((-22, -26, 44, 40), 20), 6: ((-22, -26, 44, 40), 10)}  # /ani id: (box, power)


def make_pic():
    hdr = W()
    n = len(PICS)
    hdr.i(0, n)
    off = 8 + 26 * n
    blobs = []
    for k, (w, h, c) in enumerate(PICS):
        p = png(w, h, c)
        hdr.s(k); hdr.i(off, len(p)); hdr.s(w, h, 0, 0, w, h, 1); hdr.b(0, 0)
        blobs.append(p)
        off += len(p)
    for p in blobs:
        hdr.raw(p)
    save('Pic', hdr.d)


def make_graphics():
    make_pic()
    w = W(); w.s(len(CLIPS))
    for sx, sy, cw, ch, pic in CLIPS:
        w.ub(sx, sy, cw, ch); w.s(pic)
    save('clips', w.d)
    w = W(); w.s(len(AF))
    for dur, dx, dy, parts in AF:
        w.b(dur, dx, dy, len(parts))
        for clip, x, y, tr in parts:
            w.s(clip, x, y); w.b(tr)
    save('af', w.d)
    w = W(); w.s(len(ANI))
    for loops, frames in ANI:
        w.s(0, loops, 0, 0); w.b(len(frames)); w.s(*frames); w.s(0, 0)
    save('ani', w.d)
    w = W(); w.s(0)  # no recolour animations
    save('changeColorAni', w.d)
    w = W(); w.s(len(MIX))
    for a in MIX:
        if a is None:
            w.b(0, 0)                # no step, cost
            continue
        w.b(1)                       # one step
        w.s(a); w.b(0); w.s(0, 0)    # aniId, layer, offsetX, offsetY
        w.b(0)                       # pathMode 0: no path
        w.z(True); w.z(False); w.b(0)  # looping, mirrored, order 0 (primary)
        for k in range(len(ANI[a][1])):  # one key frame per /ani frame
            w.s(*BODY)
            hit = ATTACK.get(a) if k == 0 else None
            w.z(hit is not None)
            if hit:
                w.s(*hit[0]); w.s(hit[1]); w.b(3); w.s(0, 0); w.b(0, 0)
        w.b(0)                       # cost: index of the step used (must be < steps)
    save('mixAni', w.d)
    save('gameOver.png', png(120, 40, '602020'))  # game-over image over the dimmed scene
    save('digits14x20.png', png(140, 20, 'ffd040'))  # large floating-number digits 1-9, 0


# ---------------------------------------------------------------- start-up tables
ATT = ['生命', '法力', '攻击', '防御', '速度', '幸运']
MUSIC = {'sound1.mid': [(60, 96), (64, 96), (67, 96), (72, 192)],     # start prompt ("music on")
         'sound2.mid': [(67, 96), (65, 96), (64, 96), (62, 96), (60, 192)],  # main menu (/Var #81)
         'sound3.mid': [(57, 96), (60, 96), (64, 96), (60, 96), (57, 192)]}  # the maps' music
MAP_MUSIC = 'sound3.mid'
START_MAP, START_ROW, START_COL = 47, 10, 4  # GameLogicDetail.load starts a new game on map 47


def make_var():
    v = {13: '0', 17: '30', 18: '1', 19: '10', 20: '20', 21: '100',
         48: str(START_COL * T + T // 2), 49: str(START_ROW * T + T // 2),
         56: '0,0,', 63: '0,', 81: 'sound2.mid', 83: str(START_ROW), 84: str(START_COL)}
    w = W(); w.i(0)
    for pos in range(1, 86):
        w.str_i(v.get(pos, ''))
    save('Var', w.d)


def make_startup():
    make_var()
    w = W(); w.b(len(ATT))
    for a in ATT:
        w.str_b(a)
    save('Att', w.d)
    w = W(); w.i(0); w.str_b('RPG')  # the game's name: the about page's first line
    for _ in range(26):
        w.i(0, 0, 0)
    w.i(8)  # one (picture, /ani, spare) entry per title-menu item; MainMenuScreen reads item 6's
    for _ in range(8):  # icon size for the help/about page height; no icon is drawn: 0 = none
        w.i(0, 0, 0)
    save('MenuUI', w.d)
    for name, notes in MUSIC.items():
        save(name, midi(notes))


# ---------------------------------------------------------------- game tables
# /Sprite defs: (typeId, category, subIndex, assetKind, assetId)
#   category 0 corner object, 1 scene (uses /SpriteScene), 2 centred object, 3 hero role;
#   assetKind 0 /Pic id, 1 /ani id, -1 none.  The hero def's typeId must equal its own index.
SPRITES = [
    (0, 0, -1, -1, -1),   # 0 dummy (absorbs GameState id tables that default to 0)
    (1, 3, 0, 1, 0),      # 1 hero: role key 0, ani 0
    (12, 2, -1, 1, 3),    # 2 villager, ani 3
    (13, 0, -1, 0, 3),    # 3 grass floor, pic 3
    (14, 1, 0, 0, 4),     # 4 wall: scene 0 (1x1 blocking), pic 4
    (15, 0, -1, 1, 9),    # 5 save point, ani 9 (type id 15: GameState.savePointType)
    (16, 0, -1, 0, 6),    # 6 door, pic 6
    (17, 0, -1, 0, 7),    # 7 sand floor, pic 7
]
D_HERO, D_NPC, D_GRASS, D_WALL, D_SAVE, D_DOOR, D_SAND = range(1, 8)
TASKS = [(0, 0, 1, 0, 2, 0, 50, -1, '除掉怪物', '村长请你打败东边的两只怪物。')]
TIPS = ['按5键或确定键与人交谈。', '靠近黄色的存档点可以存档。']


def make_tables():
    w = W(); w.i(len(TIPS))
    pos = 4 + 4 * len(TIPS)
    starts = []
    for t in TIPS:
        starts.append(pos); pos += 4 + 2 * len(t)
    for k, p in enumerate(starts):
        w.i(p - 4 * (k + 2))
    for t in TIPS:
        w.str_i(t)
    save('Tips', w.d)

    # /Profession: one class; stats 0-1 are int, the rest short; each with a short growth
    w = W(); w.s(1); w.s(0, 0)
    for j, (base, grow) in enumerate([(100, 10), (30, 5), (10, 2), (5, 1), (5, 1), (5, 1)][:len(ATT)]):
        (w.i if j < 2 else w.s)(base); w.s(grow)
    save('Profession', w.d)

    w = W(); w.s(len(SPRITES))
    for tid, cat, sub, kind, asset in SPRITES:
        w.s(tid); w.b(cat); w.s(sub); w.b(kind); w.s(asset)
    save('Sprite', w.d)

    w = W(); w.s(1)
    w.s(0); w.b(0, 0, 1, 1); w.b(1); w.b(0)  # scene 0: no offset, 1x1 block of collision 1
    save('SpriteScene', w.d)
    save('SpriteOther', b'\x00\x00')

    w = W(); w.s(1)
    w.b(0); w.s(0); w.b(-1); w.b(START_ROW, START_COL); w.s(-1)  # key, -, state2, row, col, hitTimer
    for m in (M_HERO_IDLE, M_HERO_WALK, M_HERO_ATK, M_HERO_HURT, M_HERO_DIE):
        w.s(m, m, m, m)   # idle, walk, attack, state 3 (hit), state 7 (death) (4 directions each)
    w.s(*([-1] * 8))      # special-action mixAni ids and their texts: none
    w.s(*([-1] * 10))     # 5 key-frame picture pairs: none
    w.b(2)                # two hit boxes: only column 5 is read, a mixAni id the map loads
    for m in (M_SPECIAL, M_SPECIAL_HIT):
        w.s(0, 0); w.b(0); w.s(0, 0); w.b(0); w.s(m); w.b(0); w.s(0, 0)
    save('SpriteRole', w.d)

    w = W(); w.s(1)
    w.s(0, 15, 2, 0)      # unitType 0, experience 15, drops 2, AI 0
    # idle, walk, attack, state 7 (death), state 8 and state 3 (hit), the rest idle
    per_dir = [M_EN_IDLE, M_EN_WALK, M_EN_ATK, M_EN_DIE, M_EN_HURT, M_EN_HURT] + [M_EN_IDLE] * 9
    for _ in range(4):
        w.s(*per_dir)
    w.s(0)
    save('SpriteEnemy', w.d)

    # /VisMongen: one placed enemy on map 2 (21-byte records, no count), and units[0] of the
    # start map, which a new game moves 100 px right (GameLogicDetail.load)
    w = W(); w.s(0); w.b(1); w.s(2, 15 * T + 8, 10 * T + 8, 0, 0, 0, 0, 0, 0)
    w.s(0); w.b(1); w.s(START_MAP, 6 * T + 8, 16 * T + 8, 0, 0, 0, 0, 0, 0)
    save('VisMongen', w.d)

    # /AI: behaviour 0 = wander 32 px, leash 200 px, aggro 96 px;
    # rule 0: hero closer than 28 px on both axes (in its attack box's reach) -> attack; rule 1: otherwise walk (chase)
    w = W(); w.b(1)
    w.s(0, 32, 200, 96); w.b(5, 5, 15, *([5] * 12))  # idle ticks after each action (15 after an attack)
    w.b(2)
    w.s(-1, 28, -1, -1); w.b(1); w.b(2); w.s(1000)
    w.s(-1, -1, -1, -1); w.b(1); w.b(1); w.s(1000)
    save('AI', w.d)

    w = W(); w.s(len(TASKS))
    for t in TASKS:
        w.s(*t[:8]); w.str_s(t[8]); w.str_s(t[9])
    save('Task', w.d)


# ---------------------------------------------------------------- maps
def make_map(mid, title, note, floor, objects, door_cell):
    """20x20, 3 layers: objects (spriteId = index) first, then border walls."""
    n = 20
    sprites = list(objects)
    taken = {(r, c) for _, _, r, c in objects}
    for r in range(n):
        for c in range(n):
            if (r in (0, n - 1) or c in (0, n - 1)) and (r, c) not in taken and (r, c) != door_cell:
                sprites.append((D_WALL, 2, r, c))
    # No floor tiles: renderMap draws the hero on layer 0 before its own cell's tile, so a
    # floor there would cover it; the ground is the canvas' black.
    w = W(); w.s(mid); w.str_b(title); w.b(3, n, n); w.z(False); w.str_b(note)
    w.s(len(sprites))
    for k, (d, layer, r, c) in enumerate(sprites):
        w.s(k, d); w.b(layer, r, c)
    w.str_b(MAP_MUSIC)  # the map's music (GameState.enterMap)
    save('%d.map' % mid, w.d)


# ---------------------------------------------------------------- events
def event(eid, near=None, mode=-1, map_=-1, not_done=None, area=None, key=-1, state=-1, vars_=(), cmds=b''):
    """One event record; unused condition groups are -1."""
    w = W(); w.s(eid, 0)
    if near: w.s(*near)
    else: w.s(-1)
    w.b(mode); w.s(map_)
    w.b(-1); w.b(-1); w.b(-1)        # excluded maps, min counters, max counters
    w.b(-1); w.b(key)                # held key, pressed key
    w.b(-1)                          # done ids
    if not_done is None: w.b(-1)
    else: w.b(len(not_done)); w.s(*not_done)
    if area: w.s(area[0], area[1], area[2], 0, area[3], area[4])  # map, x, y, -, w, h
    else: w.s(-1)
    w.s(-1, -1, -1); w.b(state)      # touch, link, sound triggers, expected state (triggerEvent)
    if vars_:
        w.b(len(vars_))
        for vid, op, val in vars_:
            w.s(vid); w.b(op); w.i(val)
    else:
        w.b(-1)
    return bytes(w.d) + cmds + b'\xff'


def op_dialog(*texts, choice=False):
    w = W(); w.b(0, 2, 1 if choice else 0); w.us(len(texts))
    for t in texts:
        w.b(0); w.s(-1); w.b(0); w.str_i(t)  # no portrait, no position block
    return bytes(w.d)


def op_var(vid, mode, val):  # mode 0 -=, 1 =, 2 +=
    w = W(); w.b(34); w.s(vid); w.b(mode); w.i(val); return bytes(w.d)


def op_goto_map(mid, x, y):  # hero to map mid at pixel (x, y)
    w = W(); w.b(3, 1); w.s(0, -1, mid, -1); w.b(0); w.s(0); w.b(0, 0, 0); w.s(x, y, 0); w.b(1)
    return bytes(w.d)


def op_walk_hero(x, y, speed=4):  # hero glides (mode 412) to pixel (x, y) on the current map
    w = W(); w.b(3, 1); w.s(0, -1, START_MAP, -1); w.b(1); w.s(speed); w.b(0, 0, 0); w.s(x, y, 0); w.b(0)
    return bytes(w.d)


def op_wave(units, bounds=(0, 0, 20 * T, 20 * T)):  # units: (template, dir, x, y)
    w = W(); w.b(9); w.s(*bounds); w.b(len(units))
    for tmpl, d, x, y in units:
        w.s(tmpl); w.b(d); w.s(x, y); w.b(0, -1)  # moveMode 0, wait -1 (leader: wave ends when all die)
    return bytes(w.d)


def op_text_page(text):  # opcode 29, full screen, centred
    w = W(); w.b(29); w.i(0); w.b(1, 0); w.str_i(text); return bytes(w.d)


def op_flags(*flags):  # opcode 20: screen flags, e.g. 0 the fade-in, 12/13 letterbox bars in/out (yield while they run)
    w = W(); w.b(20); w.s(len(flags), *flags); return bytes(w.d)


def op_camera_to(x, y):  # opcode 3, the camera (map 0, id -2) centred on pixel (x, y) at once
    w = W(); w.b(3, 1); w.s(0, -2, 0, -1); w.b(0); w.s(0); w.b(0, 0, 0); w.s(x, y, 0); w.b(0)
    return bytes(w.d)


def op_wait(ms):  # opcode 21
    w = W(); w.b(21); w.s(ms); return bytes(w.d)


def write_events(name, events, flag_count=None):
    w = W(); w.s(len(events))
    if flag_count is not None:
        w.s(flag_count)
    for e in events:
        w.raw(e)
    save(name, w.d)


VAR_TASK = 11  # 0 not asked, 1 accepted, 2 monsters beaten, 3 rewarded
FIRE, UP, DOWN = 5, 2, 8  # pressed-key codes (5 = 5 or fire, 2 = 2 or up, 8 = 8 or down)
DLG, CHOICE, FREE = 2, 10, 0  # requiredMode: mode 403, 411, 401


def make_events():
    # global: dialog control only (no map conditions allowed here)
    write_events('Event-1', [
        event(1, mode=DLG, key=FIRE, cmds=b'\x05'),      # next page / finish text
        event(2, mode=CHOICE, key=UP, cmds=b'\x07'),     # previous option
        event(3, mode=CHOICE, key=DOWN, cmds=b'\x06'),   # next option
        event(4, mode=CHOICE, key=FIRE, cmds=b'\x08'),   # take option: queues the event id in |id^
    ], flag_count=63)
    # start map: sprite index 0 villager, 1 save point (fire on it saves: GameLogicDetail), 2 door
    m1 = [
        # a new game puts the hero at tile (7, 1) with x = -40 (GameLogicDetail.load): it walks in
        event(9, mode=FREE, map_=START_MAP, not_done=[9], cmds=op_walk_hero(T + 8, 7 * T + 12 - 30)),  # the glide target's y is the hero's y - 30
        event(10, mode=FREE, not_done=[10], area=(START_MAP, 9 * T, 10 * T, 24, 20 * T),
              cmds=op_text_page('很久以前，这个小村子一直很平静。\n村民们种田、打猎，\n日出而作，日落而息。\n\n直到有一天，\n东边的沙地上来了怪物，\n村里的人都不敢出门了。\n\n村长每天都站在村口，\n等着一位勇士的到来。\n\n这一天，你来到了村子。\n\n去和村长说说话吧……')),
        event(11, near=(START_MAP, 0), mode=FREE, key=FIRE, vars_=[(VAR_TASK, 1, 0)],
              cmds=op_dialog('村长：东边来了两只怪物。', '你愿意帮忙吗？\n愿意|20^不愿意|21^', choice=True)),
        event(12, near=(START_MAP, 0), mode=FREE, key=FIRE, vars_=[(VAR_TASK, 1, 1)],
              cmds=op_dialog('村长：怪物就在东边，小心！')),
        event(13, near=(START_MAP, 0), mode=FREE, key=FIRE, vars_=[(VAR_TASK, 1, 2)],
              cmds=op_dialog('村长：谢谢你打败了怪物！') + op_var(VAR_TASK, 1, 3)),
        event(14, mode=FREE, not_done=[14], area=(START_MAP, 13 * T + 8, 10 * T, 24, 20 * T),
              vars_=[(VAR_TASK, 1, 1)],
              cmds=op_wave([(0, 2, 17 * T + 8, 6 * T + 8), (0, 2, 17 * T + 8, 14 * T + 8)])
              + op_var(VAR_TASK, 1, 2) + op_dialog('怪物都被打败了，回去告诉村长吧。')),
        # south of the start, off every other walk: fade in, bars in, look east, wait, pan back
        # (mode 414), bars out
        event(15, mode=FREE, not_done=[15], area=(START_MAP, 24, 15 * T, 48, 16),
              cmds=op_flags(0) + op_flags(12) + op_camera_to(19 * T, 15 * T) + op_wait(500) + b'\x0b'
              + op_flags(13)),
        # key 0 held in free play fires state 23 (PlayerController.update)
        event(17, mode=FREE, map_=START_MAP, state=23, cmds=op_dialog('你停下来歇了一会儿。')),
        event(16, mode=FREE, area=(START_MAP, 19 * T + 8, 10 * T + 8, 32, 16),
              cmds=op_goto_map(2, 2 * T + 8, 10 * T + 8)),
        event(20, cmds=op_var(VAR_TASK, 1, 1) + op_dialog('村长：太好了！怪物在东边。')),
        event(21, cmds=op_dialog('村长：那好吧，改变主意再来找我。')),
    ]
    write_events('Event%d' % START_MAP, m1)
    m2 = [
        event(30, mode=FREE, area=(2, 8, 10 * T + 8, 32, 16),
              cmds=op_goto_map(START_MAP, 17 * T + 8, 10 * T + 8)),
        event(31, mode=FREE, map_=2, not_done=[31], cmds=op_dialog('这里是村外的沙地。')),
    ]
    write_events('Event2', m2)


def main():
    os.makedirs(OUT, exist_ok=True)
    make_graphics()
    make_startup()
    make_tables()
    make_map(START_MAP, '小村', '村子', D_GRASS,
             [(D_NPC, 0, 7, 6), (D_SAVE, 2, 4, 4), (D_DOOR, 2, 10, 19)], (10, 19))  # the villager shares the hero's layer 0 (hasAdjacentTile)
    make_map(2, '沙地', '村外', D_SAND, [(D_DOOR, 2, 10, 0), (D_SAVE, 2, 4, 4)], (10, 0))
    make_events()
    save('introBanner.png', png(160, 40, 'a08040'))  # new-game intro banner (GameState.rightImage)


if __name__ == '__main__':
    main()
