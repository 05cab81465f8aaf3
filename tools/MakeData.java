// Generates COD3's data files into src/main/resources (run from the repo root: java tools/MakeData.java).
//
// Output, each in the layout its reader in src/main/java expects:
//   /tab                 GameWorld.loadTables: nine little-endian tables (every short element stored as a 4-byte int)
//   /maps.dat /paths.dat GameWorld.loadMap/loadPaths: offset table + RLE stream, one entry (entry 0) each
//   /iA, /iB ...         Sprite: the sprite blob in 64 KiB pieces (header, one palette, records, dummy last entry)
//   /font.cm             Sprite.initCMAP: 96 ASCII glyphs, extra glyphs, accented characters as base + accent glyph
//   /language.xx-YY      COD3.loadBabble: big-endian int L, then L bytes: int index per id >= 5, records u16 0, u16 n, UTF-8
//   /*.amr, /theme.mid   SoundBank: silent placeholders
// Everything is deterministic: the fonts are built-in bitmap tables (taken once from the public-domain X11
// misc-fixed 6x10 and 5x8 fonts), the art is plain coloured blocks.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MakeData {
    static final Path OUT = Paths.get("src/main/resources");

    // ------------------------------------------------------------------------------------------------ missions
    // levelTable columns: [0] maps.dat entry, [1] paths.dat entry, [2] tile-sheet sprite, [3] friendly sprite base,
    // [4] enemy sprite base, [5] weapon HUD sprite, [6] portrait sprite, [7] mission name text id, [8] script,
    // [9..13] unused. Both missions use map and path entry 0 (GameWorld.openResource ignores what skip() returns, so
    // only the entry right behind the offset table is read reliably); they differ by their scripts.
    static final int[][] LEVELS = {
        {0, 0, 24, 33, 37, 20, 21, 350, 0, 0, 0, 0, 0, 0},
        {0, 0, 24, 33, 37, 20, 21, 351, 1, 0, 0, 0, 0, 0},
    };

    // Level scripts (GameWorld.runScript). Positions are world pixels. "name:" defines a label, "@name" is its address.
    // Level 0, "MISSION 1: FIRST CONTACT": the player and two sentries 80-90 px to the east, both within the bullet cone of a
    // player facing east; win by holding FIRE (the Thompson fires while held).
    static final Object[] MISSION_0 = {
        1, 160, 520,            // the player (type 1) is spawned first: slot 0 = playerIndex
        100, -1, 64, -1,        //   facing east
        138, 0,                 //   rifle
        138, 1,                 //   Thompson, selected
        101, 2,                 // enemies in group 2: sentries facing west (they stay put and fire back)
        3, 236, 516,
        100, -1, 192, 1,
        3, 250, 528,
        100, -1, 192, 1,
        152, 4, 12,             // enemies fire every 12 frames (friendlies every 4)
        108, 1,                 // the first call (from startLevel) ends here
        117, 1,                 // freeze the world while the banner shows
        112, 201,               //   banner "CLEAR THE AREA"
        108, 40,
        112, -1,
        117, 0,
        111, 0, 200,            // briefing with portrait 0, waits until dismissed
        169, 0, 240, 524,       // objective marker on the enemies
        167, 2, 1, 1,           // wait until every member of group 2 is dead and removed
        170, 0,
        115,                    // mission complete
    };

    // Level 1, "MISSION 2: THE RIDGE": the player, two friendlies and a mounted MG on a ridge (tiles 1-16 x 1-22) whose only way
    // down is the ledge strip at y 368-383 (zone 8: double-tap DOWN). Below: a bunker (strike target) and four enemies,
    // one patrolling up to the foot of the ridge, where it joins the fight (all start within 300 px of the view, the
    // distance at which objects stay active). Win when the four enemies are down; the bunker is a side objective.
    static final Object[] MISSION_1 = {
        1, 160, 330,            // the player, first spawn
        100, -1, 128, -1,       //   facing south
        138, 6,                 //   radio (strike)
        138, 0,                 //   rifle, selected; # switches between the two
        101, 4,                 // friendly soldiers in group 4
        2, 120, 300,
        2, 200, 300,
        101, 0,
        22, 232, 330,           // mounted MG on the ridge, 72 px east of the player: walk right into it, hold FIRE
        100, -1, 128, -1,       //   facing south
        101, 3,
        15, 160, 420,           // bunker below the ledge (type 15, drawn with sprite 61)
        105, 0x200,             //   target for the strike weapon
        101, 2,                 // enemy squad in group 2
        3, 320, 490,
        3, 360, 495,
        3, 420, 540,
        3, 420, 500,
        154, 0, 0,              //   patrols path 0 (the others come to the ridge to fight)
        152, 4, 12,
        108, 1,                 // end of the first call
        117, 1, 112, 202, 108, 40, 112, -1, 117, 0,     // banner "HOLD THE RIDGE" with the world frozen
        111, 1, 203,            // briefing with portrait 1
        169, 0, 160, 420,       // marker 0 on the bunker
        169, 1, 380, 500,       // marker 1 on the squad
        173, 2, 204, 90,        // alert with portrait 2: how to jump down
        164, 0, 0, "@bunker",   // condition 0: once group 3 (the bunker) is removed
        166, 3, 1, 1,
        164, 1, 0, "@won",      // condition 1: once group 2 (the squad) is removed
        166, 2, 1, 1,
        "wait:", 157,
        "bunker:", 170, 0, 173, 2, 205, 60, 158, "@wait",
        "won:", 115,
    };
    static final Object[][] SCRIPTS = {MISSION_0, MISSION_1};

    // Patrol paths (paths.dat entry 0): points in world px; the last point has flag 1 = stop there (the soldier's AI
    // takes over: it comes to fight).
    static final int[][] PATHS = {
        {420, 500, 400, 440, 260, 430},
    };

    // ------------------------------------------------------------------------------------------------ map
    // 64 x 64 tiles of 16 world px (drawn 24 px); the camera reaches rows 0-59. Tile frames of sprite 24:
    static final int GRASS = 0, WALL = 1, SANDBAGS = 2, LEDGE = 3, CLIFF = 4, DIRT = 5;
    // Rectangles {tile, x0, y0, x1, y1} (inclusive, in tiles), painted in order. Collision: WALL and CLIFF 1
    // (block walking), SANDBAGS 2 (cover: blocks shots when crouched), RUIN walls 3 (block sight).
    static final int[][] MAP_RECTS = {
        {DIRT, 1, 45, 62, 46},                                      // a road
        {WALL, 0, 0, 63, 0}, {WALL, 0, 59, 63, 59}, {WALL, 0, 0, 0, 59}, {WALL, 63, 0, 63, 59},   // border
        {CLIFF, 1, 24, 16, 24}, {CLIFF, 17, 1, 17, 24},             // the ridge: cliff below it and east of it
        {LEDGE, 1, 23, 16, 23},                                     // ledge strip (zone 8) on top of the cliff
        {SANDBAGS, 3, 21, 6, 21},                                   // cover on the ridge
        {SANDBAGS, 19, 29, 23, 29}, {SANDBAGS, 25, 32, 28, 32},     // enemy cover below the ridge
        {SANDBAGS, 4, 35, 7, 35},                                   // cover near level 0's start
    };
    static final int[] RUIN = {36, 20, 44, 28};                     // a walled ruin (collision 3), door at the bottom
    static final int LEDGE_ZONE = 8;                                // jump down facing south

    // ------------------------------------------------------------------------------------------------ tables
    // weaponTable, 8 ints per weapon: fire class (0 rifle, 1 automatic, 2 pistol, 3 sniper, 4 launcher, 5 grenade,
    // 6 radio strike), cooldown frames (>= 1), reload delay, magazine (>= 1), tap damage/8, aimed damage/8,
    // spread growth, spread amplitude. Names: text ids 321 + weapon.
    static final int[][] WEAPONS = {
        {0, 8, 30, 8, 40, 100, 4, 8},       //  0 M1 Garand
        {1, 2, 30, 30, 20, 20, 4, 4},       //  1 Thompson (tight spread: all shots in the bullet cone)
        {2, 6, 25, 7, 25, 60, 4, 8},        //  2 Colt M1911
        {3, 20, 40, 5, 40, 150, 0, 4},      //  3 Springfield (scope)
        {4, 30, 60, 1, 0, 0, 4, 24},        //  4 Bazooka
        {5, 20, 30, 1, 0, 0, 4, 24},        //  5 grenade
        {6, 60, 60, 1, 0, 0, 0, 0},         //  6 radio
        {0, 6, 30, 15, 30, 80, 4, 8},       //  7 M1 carbine
        {1, 3, 40, 20, 20, 20, 4, 10},      //  8 BAR
        {0, 8, 30, 10, 40, 100, 4, 8},      //  9 Lee-Enfield
        {1, 2, 30, 32, 14, 14, 4, 12},      // 10 Sten
        {2, 7, 25, 6, 28, 60, 4, 8},        // 11 Webley
        {3, 20, 40, 10, 40, 150, 0, 4},     // 12 scoped Enfield
        {4, 30, 60, 1, 0, 0, 4, 24},        // 13 PIAT
        {5, 20, 30, 1, 0, 0, 4, 24},        // 14 Mills bomb
        {0, 8, 30, 5, 45, 110, 4, 8},       // 15 Kar 98k
        {1, 2, 30, 32, 14, 14, 4, 12},      // 16 MP40
        {1, 1, 60, 50, 12, 12, 6, 16},      // 17 MG42
        {6, 60, 60, 1, 0, 0, 0, 0},         // 18 binoculars (strike)
    };

    // unitTable, one row per object type: radius px, health, push shift, height px, flags, attack mask, hit mask.
    static final int[] UNIT_DEFAULT = {0, 1, 1, 0, 0x404, 0, 0};    // no collisions, disposable
    static final Map<Integer, int[]> UNITS = new LinkedHashMap<>();
    static {
        UNITS.put(1, new int[] {4, 2000, 1, 24, 0x842, 0x01, 0x62});   // player: solid, bleeds, never dormant
        UNITS.put(2, new int[] {4, 1000, 1, 24, 0x840, 0x01, 0x62});   // friendly soldier
        UNITS.put(3, new int[] {4, 600, 1, 24, 0x840, 0x02, 0x91});    // enemy soldier (never flag 4 or 1)
        UNITS.put(4, new int[] {0, 1, 1, 0, 0x2402, 0, 0});            // spawner
        UNITS.put(6, new int[] {0, 1, 1, 0, 0x2402, 0, 0});            // timed blast
        UNITS.put(7, new int[] {0, 1, 1, 0, 0x2402, 0, 0});            // radio strike
        UNITS.put(8, new int[] {0, 1, 1, 0, 0x2402, 0, 0});            // planted charge
        UNITS.put(12, new int[] {0, 1, 1, 0, 0x402, 0, 0});            // grenade
        UNITS.put(13, new int[] {2, 1, 1, 0, 0x2004, 0, 0});           // shell
        UNITS.put(15, new int[] {8, 1, 1, 12, 0x1800, 0, 0x100});      // bunker: solid, immovable, hit by blasts
        UNITS.put(20, new int[] {12, 4000, 1, 16, 0x1802, 0x01, 0x120}); // friendly tank
        UNITS.put(21, new int[] {12, 4000, 1, 16, 0x1802, 0x02, 0x110}); // enemy tank
        UNITS.put(22, new int[] {6, 1000, 1, 8, 0x3800, 0, 0});         // mounted MG: solid, immovable, invulnerable
        UNITS.put(23, new int[] {8, 1000, 1, 8, 0x3800, 0, 0});         // fixed gun
    }
    static final int UNIT_TYPES = 79;                               // spawnable types 0..78

    // Formation slots (side, back) in px around the player.
    static final int[] FORMATION = {-20, 20, 20, 20, -40, 35, 40, 35, 0, 45, -30, 60, 30, 60, 0, 75};

    // spriteTable: sprite drawn for object types without their own drawing code (-1 = invisible).
    static final Map<Integer, Integer> TYPE_SPRITES = Map.of(14, 61, 15, 61);

    // Sprites COD3 loads at boot (loadOrder): every sprite GameWorld draws. 0, 2, 3, 5 are loaded by COD3 itself.
    static final int[] LOAD_ORDER = {12, 14, 15, 16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 29, 30,
        33, 34, 35, 36, 37, 38, 39, 40, 53, 54, 55, 56, 57, 58, 59, 60, 61, 76, 92};

    // ------------------------------------------------------------------------------------------------ art
    // One palette (pixel value c >= 1 is entry c-1; only the high nibble of each component is used).
    static final int[] PALETTE = {
        0x000000, 0xF0F0F0, 0xF0F0A0, 0x507830, 0x808080, 0xC0A060, 0xB08850, 0x604020,   //  1- 8
        0x907050, 0x40E040, 0xF03020, 0x202020, 0xF08000, 0xF0F000, 0x705030, 0xF00000,   //  9-16
        0x90A0B0, 0xD0A080, 0x4060C0, 0x808030, 0x9050A0, 0xF0D000, 0x607040, 0x707070,   // 17-24
        0x102040, 0x605030, 0x203018, 0x306020, 0xA0A0A0, 0x503010,                       // 25-30
    };
    static final int BLACK = 1, WHITE = 2, PALE_YELLOW = 3, C_GRASS = 4, GREY = 5, TAN = 6, C_LEDGE = 7, C_CLIFF = 8,
        C_DIRT = 9, GREEN = 10, RED = 11, DARK = 12, ORANGE = 13, YELLOW = 14, BROWN = 15, BRIGHT_RED = 16,
        STEEL = 17, SKIN = 18, BLUE = 19, OLIVE = 20, PURPLE = 21, GOLD = 22, TANK_GREEN = 23, TANK_GREY = 24,
        NAVY = 25, KHAKI = 26, LOAD_BG = 27, DARK_GREEN = 28, LIGHT_GREY = 29, DARK_BROWN = 30;

    interface Painter { int at(int cell, int x, int y, int w, int h); }

    // A sprite: its index in COD3.sprites, cell size in screen px, frames per row and rows (cols * rows > 1 makes a
    // grid loaded through getSprite: sceneData +4 cells, +5 columns, +6 rows), and how its pixels are painted.
    record Spr(int index, int w, int h, int cols, int rows, Painter paint) {}

    static Painter block(int c) { return (cell, x, y, w, h) -> c; }
    static Painter framed(int c) { return (cell, x, y, w, h) -> x == 0 || y == 0 || x == w - 1 || y == h - 1 ? DARK : c; }
    static Painter perCell(int... colours) {
        return (cell, x, y, w, h) -> x == 0 || y == 0 || x == w - 1 || y == h - 1 ? DARK : colours[cell % colours.length];
    }
    // Soldier frames: a framed block from row 'top' down, with a dark dot on the side the row's direction faces
    // (rows are directions 0-4: N, NE, E, SE, S; 5-7 are drawn mirrored).
    static Painter soldier(int c, int top, int cols) {
        return (cell, x, y, w, h) -> {
            int x0 = 2, x1 = w - 3;
            if (x < x0 || x > x1 || y < top) return 0;
            int dir = cell / cols, cx = (x0 + x1) / 2, cy = (top + h - 1) / 2;
            int dx = new int[] {0, 1, 1, 1, 0}[dir], dy = new int[] {-1, -1, 0, 1, 1}[dir];
            int px = cx + dx * (x1 - x0 - 3) / 2, py = cy + dy * (h - 1 - top - 3) / 2;
            if ((x == px || x == px + 1) && (y == py || y == py + 1)) return BLACK;
            return x == x0 || x == x1 || y == top || y == h - 1 ? DARK : c;
        };
    }
    static Painter lying(int c) {     // death frames: the body sinks down over the 8 frames
        return (cell, x, y, w, h) -> y < h - 8 + Math.min(cell, 4) ? 0 : (y == h - 1 || x == 0 || x == w - 1) ? DARK : c;
    }
    static Painter tiles() {
        int[] colour = {C_GRASS, GREY, TAN, C_LEDGE, C_CLIFF, C_DIRT};
        return (cell, x, y, w, h) -> {
            int c = colour[cell];
            if (cell == WALL || cell == SANDBAGS) return x == 0 || y == 0 || x == w - 1 || y == h - 1 ? DARK : c;
            if (cell == LEDGE) return y >= h - 3 ? C_CLIFF : c;          // lip of the ledge
            if (cell == GRASS) return (x * 7 + y * 13) % 37 == 0 ? DARK_GREEN : c;
            return c;
        };
    }
    static Painter text(int bg, int fg, String s, int scale) {   // a framed block with a line of font-0 text
        return (cell, x, y, w, h) -> {
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) return DARK;
            int tw = textWidth(s) * scale, th = FONT0_H * scale;
            int gx = (x - (w - tw) / 2), gy = (y - (h - th) / 2);
            return gx >= 0 && gy >= 0 && gx < tw && gy < th && textPixel(s, gx / scale, gy / scale) ? fg : bg;
        };
    }

    static final Spr[] SPRITES = {
        new Spr(0, 200, 80, 1, 1, text(NAVY, WHITE, "COD3", 5)),           // splash (COD3, centred)
        new Spr(2, 220, 36, 1, 1, text(KHAKI, WHITE, "COD3", 2)), // title (COD3, top centre)
        new Spr(3, 240, 320, 1, 1, block(LOAD_BG)),                       // loading screen background
        new Spr(5, 200, 24, 1, 1, text(KHAKI, PALE_YELLOW, "COD3", 2)),     // loading screen, bottom
        new Spr(12, 5, 5, 2, 2, block(BRIGHT_RED)),                        // lock-on brackets (2 x 2)
        new Spr(14, 6, 6, 5, 1, block(GREY)),                             // debris, 5 frames each
        new Spr(15, 6, 6, 5, 1, block(BROWN)),
        new Spr(16, 8, 8, 3, 5, block(YELLOW)),                           // muzzle flash: 3 frames x 5 directions
        new Spr(17, 24, 24, 5, 1, (c, x, y, w, h) -> Math.abs(x - 12) + Math.abs(y - 12) <= 4 + 2 * c ? ORANGE : 0),
        new Spr(18, 16, 16, 1, 1, (c, x, y, w, h) -> x == 7 || x == 8 || y == 7 || y == 8 ? BRIGHT_RED : 0), // sniper cursor
        new Spr(19, 16, 16, 1, 1, (c, x, y, w, h) -> x == 0 || y == 0 || x == 15 || y == 15 ? GOLD : 0),   // strike cursor
        new Spr(20, 32, 14, 1, 7, framed(STEEL)),                         // weapon icons: 1 column x 7 rows
        new Spr(21, 40, 48, 3, 1, perCell(BLUE, OLIVE, PURPLE)),          // portraits 0-2
        new Spr(24, 24, 24, 6, 1, tiles()),                               // tiles: grass, wall, sandbags, ledge, cliff, dirt
        new Spr(25, 14, 14, 2, 1, perCell(LIGHT_GREY, STEEL)),            // stance icon: standing, crouched
        new Spr(26, 14, 14, 4, 1, block(GOLD)),                           // ledge-jump arrow N, E, S, W
        new Spr(27, 6, 6, 5, 1, block(LIGHT_GREY)),
        new Spr(28, 6, 6, 5, 1, block(DARK_BROWN)),
        new Spr(29, 10, 10, 6, 1, framed(GOLD)),                          // objective marker: 5 directions + on screen
        new Spr(30, 10, 10, 2, 1, perCell(BRIGHT_RED, YELLOW)),           // charge / strike indicator
        new Spr(33, 16, 24, 9, 5, soldier(GREEN, 0, 9)),                  // friendly: stand/walk
        new Spr(34, 16, 24, 6, 5, soldier(GREEN, 8, 6)),                  //   crouch
        new Spr(35, 16, 24, 7, 5, soldier(GREEN, 0, 7)),                  //   actions
        new Spr(36, 24, 24, 8, 1, lying(GREEN)),                          //   death
        new Spr(37, 16, 24, 9, 5, soldier(RED, 0, 9)),                    // enemy: the same in red
        new Spr(38, 16, 24, 6, 5, soldier(RED, 8, 6)),
        new Spr(39, 16, 24, 7, 5, soldier(RED, 0, 7)),
        new Spr(40, 24, 24, 8, 1, lying(RED)),
        new Spr(53, 40, 40, 3, 1, framed(TANK_GREEN)),                    // friendly tank hull, turret
        new Spr(54, 24, 24, 6, 1, framed(TANK_GREEN)),
        new Spr(55, 40, 40, 3, 1, framed(TANK_GREY)),                     // enemy tank hull, turret
        new Spr(56, 24, 24, 6, 1, framed(TANK_GREY)),
        new Spr(57, 16, 12, 1, 1, framed(STEEL)),                         // mounted MG base
        new Spr(58, 12, 12, 8, 1, block(DARK)),                           //   barrel, 8 directions
        new Spr(59, 20, 14, 1, 1, framed(STEEL)),                         // fixed gun base
        new Spr(60, 16, 16, 5, 1, block(DARK)),                           //   barrel, 5 directions
        new Spr(61, 30, 22, 1, 1, framed(OLIVE)),                         // bunker (types 14, 15)
        new Spr(76, 48, 48, 1, 1, framed(BROWN)),                         // roof overlay (type 37)
        new Spr(92, 32, 32, 7, 1, framed(LIGHT_GREY)),                    // destructible (type 55)
    };

    // ------------------------------------------------------------------------------------------------ texts
    static final String[] LOCALES = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES", "cs-CZ"};
    static final int LAST_ID = 359;                  // ids 5..LAST_ID are in every file; unused ids share an empty record
    // Texts by id, one string per locale in the order above. Only ASCII and the accented letters the font map
    // composes (no 3-byte UTF-8 characters); '\n' breaks a line.
    static final Map<Integer, String[]> TEXTS = new LinkedHashMap<>();
    static void text(int id, String... s) { TEXTS.put(id, s); }
    static {
        text(10, "OK", "OK", "OK", "OK", "OK", "OK");                            // left soft key while a message shows
        text(32, "MENU", "MENU", "MENÜ", "MENU", "MENÚ", "MENU");                // right soft key in play
        text(47, "CROUCH", "ACCROUPIR", "DUCKEN", "ABBASSATI", "AGACHARSE", "PŘIKRČIT");  // left soft key in play
        text(119, "LOW HEALTH!", "SANTÉ FAIBLE !", "WENIG GESUNDHEIT!", "SALUTE BASSA!", "¡SALUD BAJA!", "MÁLO ZDRAVÍ!");
        // Mission messages (op 111), banners (op 112) and alerts (op 173).
        text(200,
            "Sgt. Miller: Two enemy riflemen are dug in just east of us. Face them and hold FIRE to shoot. Press # to switch weapons, the left soft key to crouch.",
            "Sgt Miller : deux fusiliers ennemis sont retranchés juste à l'est. Tournez-vous vers eux et maintenez FEU pour tirer. # change d'arme, la touche gauche fait s'accroupir.",
            "Sgt. Miller: Zwei feindliche Schützen liegen direkt östlich von uns. Dreh dich zu ihnen und halte FEUER gedrückt. # wechselt die Waffe, die linke Softtaste duckt dich.",
            "Serg. Miller: due fucilieri nemici sono appostati proprio a est. Voltati verso di loro e tieni premuto FUOCO. Premi # per cambiare arma, il tasto sinistro per abbassarti.",
            "Sgto. Miller: dos fusileros enemigos están atrincherados justo al este. Gírate hacia ellos y mantén FUEGO para disparar. # cambia de arma, la tecla izquierda te agacha.",
            "Čet. Miller: Hned na východ od nás jsou zakopáni dva nepřátelští střelci. Otoč se k nim a drž PAL. Klávesa # mění zbraň, levá funkční klávesa tě přikrčí.");
        text(201, "CLEAR THE AREA", "NETTOYEZ LA ZONE", "GEBIET SÄUBERN", "BONIFICA LA ZONA", "DESPEJA LA ZONA", "VYČISTĚTE OBLAST");
        text(202, "HOLD THE RIDGE", "TENEZ LA CRÊTE", "HALTET DEN KAMM", "TENETE LA CRESTA", "DEFENDED LA CRESTA", "UDRŽTE HŘEBEN");
        text(203,
            "Capt. Hale: There is a bunker below the ridge. Press # for the radio, put the cursor on the bunker and press FIRE to call artillery. Stand next to the MG and hold FIRE to man it. Then take out the enemy squad. The only way down is the ledge at the south edge of the ridge: stand on it and double-tap DOWN to jump. Keep the friendlies close, use the sandbags for cover and crouch to make yourself a smaller target. Good luck.",
            "Cne Hale : un bunker se trouve sous la crête. Appuyez sur # pour la radio, placez le curseur sur le bunker et appuyez sur FEU pour appeler l'artillerie. Maintenez FEU près de la mitrailleuse pour l'utiliser. Puis éliminez l'escouade ennemie. Le seul chemin vers le bas est le rebord au sud de la crête : placez-vous dessus et appuyez deux fois sur BAS pour sauter. Gardez vos hommes près de vous, abritez-vous derrière les sacs de sable et accroupissez-vous pour offrir une cible plus petite. Bonne chance.",
            "Hptm. Hale: Unter dem Kamm liegt ein Bunker. Drücke # für das Funkgerät, setze den Zeiger auf den Bunker und drücke FEUER für Artillerie. Halte FEUER neben dem MG, um es zu bemannen. Dann schalte den feindlichen Trupp aus. Der einzige Weg nach unten ist die Kante am Südrand des Kamms: stell dich darauf und drücke zweimal RUNTER, um zu springen. Halte deine Männer in der Nähe, nutze die Sandsäcke als Deckung und ducke dich, um ein kleineres Ziel zu bieten. Viel Glück.",
            "Cap. Hale: sotto la cresta c'è un bunker. Premi # per la radio, metti il cursore sul bunker e premi FUOCO per chiamare l'artiglieria. Tieni premuto FUOCO accanto alla mitragliatrice per usarla. Poi elimina la squadra nemica. L'unica via per scendere è la sporgenza sul lato sud della cresta: mettiti sopra e premi due volte GIÙ per saltare. Tieni vicini i tuoi uomini, riparati dietro i sacchi di sabbia e abbassati per offrire un bersaglio più piccolo. Buona fortuna.",
            "Cap. Hale: hay un búnker bajo la cresta. Pulsa # para la radio, pon el cursor sobre el búnker y pulsa FUEGO para pedir artillería. Mantén FUEGO junto a la ametralladora para usarla. Después acaba con el pelotón enemigo. El único camino hacia abajo es el saliente al sur de la cresta: ponte encima y pulsa ABAJO dos veces para saltar. Mantén cerca a tus hombres, cúbrete tras los sacos terreros y agáchate para ofrecer un blanco más pequeño. Buena suerte.",
            "Kpt. Hale: Pod hřebenem je bunkr. Stiskni # pro vysílačku, dej kurzor na bunkr a stiskni PAL, přijde dělostřelectvo. U kulometu drž PAL a obsaď ho. Pak znič nepřátelské družstvo. Jediná cesta dolů vede přes sráz na jižním okraji hřebene: postav se na něj a dvakrát stiskni DOLŮ. Drž své muže u sebe, kryj se za pytli s pískem a přikrč se, ať jsi menší cíl. Hodně štěstí.");
        text(204, "Ledge: double-tap DOWN to jump down.", "Rebord : appuyez deux fois sur BAS pour sauter.",
            "Kante: zweimal RUNTER drücken, um zu springen.", "Sporgenza: premi due volte GIÙ per saltare.",
            "Saliente: pulsa ABAJO dos veces para saltar.", "Sráz: dvakrát stiskni DOLŮ a seskoč.");
        text(205, "Bunker destroyed!", "Bunker détruit !", "Bunker zerstört!", "Bunker distrutto!", "¡Búnker destruido!", "Bunkr zničen!");
        // Weapon names, 321 + weapon.
        String[] same = {"M1 GARAND", "THOMPSON", "COLT M1911", "SPRINGFIELD", "BAZOOKA", null, null, "M1 CARBINE", "BAR",
            "LEE-ENFIELD", "STEN", "WEBLEY", null, "PIAT", null, "KAR 98K", "MP40", "MG42", null};
        for (int w = 0; w < same.length; w++) if (same[w] != null) text(321 + w, same[w], same[w], same[w], same[w], same[w], same[w]);
        text(326, "GRENADE", "GRENADE", "GRANATE", "GRANATA", "GRANADA", "GRANÁT");
        text(327, "RADIO", "RADIO", "FUNKGERÄT", "RADIO", "RADIO", "VYSÍLAČKA");
        text(333, "SCOPED ENFIELD", "ENFIELD À LUNETTE", "ENFIELD MIT ZF", "ENFIELD CON OTTICA", "ENFIELD CON MIRA", "ENFIELD S PUŠKOHLEDEM");
        text(335, "MILLS BOMB", "GRENADE MILLS", "MILLS-GRANATE", "BOMBA MILLS", "GRANADA MILLS", "GRANÁT MILLS");
        text(339, "BINOCULARS", "JUMELLES", "FERNGLAS", "BINOCOLO", "PRISMÁTICOS", "DALEKOHLED");
        // Menu words (Effects).
        text(340, "SOUND: ON", "SON : OUI", "TON: AN", "AUDIO: SÌ", "SONIDO: SÍ", "ZVUK: ZAP.");
        text(341, "SOUND: OFF", "SON : NON", "TON: AUS", "AUDIO: NO", "SONIDO: NO", "ZVUK: VYP.");
        text(342, "ABOUT", "À PROPOS", "INFO", "INFORMAZIONI", "ACERCA DE", "O HŘE");
        text(343, "PAUSED", "PAUSE", "PAUSE", "PAUSA", "PAUSA", "PAUZA");
        text(344, "RESUME", "REPRENDRE", "WEITER", "RIPRENDI", "CONTINUAR", "POKRAČOVAT");
        text(345, "QUIT MISSION", "QUITTER LA MISSION", "MISSION BEENDEN", "ABBANDONA MISSIONE", "ABANDONAR MISIÓN", "UKONČIT MISI");
        text(346, "MISSION COMPLETE", "MISSION ACCOMPLIE", "MISSION ERFÜLLT", "MISSIONE COMPIUTA", "MISIÓN CUMPLIDA", "MISE SPLNĚNA");
        text(347, "MISSION FAILED", "MISSION ÉCHOUÉE", "MISSION GESCHEITERT", "MISSIONE FALLITA", "MISIÓN FALLIDA", "MISE SELHALA");
        text(348, "TRY AGAIN", "RÉESSAYER", "NOCHMAL", "RIPROVA", "REINTENTAR", "ZKUSIT ZNOVU");
        text(349, "MAIN MENU", "MENU PRINCIPAL", "HAUPTMENÜ", "MENU PRINCIPALE", "MENÚ PRINCIPAL", "HLAVNÍ MENU");
        // Mission names, 350 + mission.
        text(350, "MISSION 1: FIRST CONTACT", "MISSION 1 : PREMIER CONTACT", "MISSION 1: ERSTKONTAKT",
            "MISSIONE 1: PRIMO CONTATTO", "MISIÓN 1: PRIMER CONTACTO", "MISE 1: PRVNÍ KONTAKT");
        text(351, "MISSION 2: THE RIDGE", "MISSION 2 : LA CRÊTE", "MISSION 2: DER KAMM",
            "MISSIONE 2: LA CRESTA", "MISIÓN 2: LA CRESTA", "MISE 2: HŘEBEN");
    }
    // Characters of COD3.textTable (text ids 0-4), which the font map must also cover.
    static final String CODE_TEXTS = "FRANÇAIS ESPAÑOL ČESKY SÉLECT. NAČÍTÁM Drücke přerušena obnovení stiskněte libovolné tlačítko.";

    // ------------------------------------------------------------------------------------------------ fonts
    // Blob sprites 0 (large) and 1 (small) are the fonts: -3 sheets of 96 ASCII glyphs (32..127) plus the extra
    // glyphs of /font.cm. Each glyph is drawn light on a black shadow (1 px right and down), so text reads on the
    // dark menus and on the green map. HEADROOM blank rows on top leave room for accents on capitals.
    static final int HEADROOM = 2, FONT0_H = 10, FONT1_H = 8, FONT0_INK = WHITE, FONT1_INK = PALE_YELLOW;
    static final int[] SPACE_WIDTH = {3, 2};
    static final String[] FONT0_GLYPHS = { // ASCII 32..127: width, then one hex byte per row (bit 7 = left)
        "0", "100808080808000800000", "300A0A0A0000000000000", "5005050F850F850500000", "5002070A0702870200000", "50048A8502050A8900000", "50040A0A040A890680000", "100808080000000000000",
        "300204080808040200000", "300804020202040800000", "500008850F85088000000", "500002020F82020000000", "300000000000060408000", "500000000F80000000000", "300000000000040E04000", "500080810204080800000",
        "500205088888850200000", "5002060A0202020F80000", "500708808304080F80000", "500F80810300888700000", "50010305090F810100000", "500F880B0C80888700000", "500304080B0C888700000", "500F80810102040400000",
        "500708888708888700000", "500708898680810600000", "3000040E0400040E04000", "3000040E0400060408000", "400102040804020100000", "5000000F800F800000000", "400804020102040800000", "500708810202000200000",
        "500708898A8B080700000", "50020508888F888880000", "500F04848704848F00000", "500708880808088700000", "500F04848484848F00000", "500F88080F08080F80000", "500F88080F08080800000", "500708880809888700000",
        "500888888F88888880000", "300E04040404040E00000", "500381010101090600000", "5008890A0C0A090880000", "500808080808080F80000", "5008888D8A88888880000", "5008888C8A89888880000", "500708888888888700000",
        "500F08888F08080800000", "5007088888888A8700800", "500F08888F0A090880000", "500708880700888700000", "500F82020202020200000", "500888888888888700000", "500888888505050200000", "500888888A8A8D8880000",
        "500888850205088880000", "500888850202020200000", "500F80810204080F80000", "300E08080808080E00000", "500808040201008080000", "300E02020202020E00000", "500205088000000000000", "50000000000000000F800",
        "280400000000000000000", "500000070087888780000", "5008080B0C888C8B00000", "500000070888088700000", "500080868988898680000", "50000007088F880700000", "500304840F04040400000", "500000078888878088870",
        "5008080B0C88888880000", "3004000C0404040E00000", "400100030101010909060", "50080808890E090880000", "300C04040404040E00000", "5000000D0A8A8A8880000", "5000000B0C88888880000", "500000070888888700000",
        "5000000B0C888C8B08080", "500000068988898680808", "5000000B0C88080800000", "500000070807008F00000", "5004040F0404048300000", "500000088888898680000", "500000088885050200000", "50000008888A8A8500000",
        "500000088502050880000", "500000088889868088870", "5000000F8102040F80000", "400304020C02040300000", "100808080808080800000", "400C02040304020C00000", "50048A890000000000000", "0",
    };
    static final String[] FONT0_EXTRA = { // accent marks and extra letters, same encoding
        "ACUTE=240800000000000000000",
        "GRAVE=280400000000000000000",
        "CIRCUMFLEX=340A00000000000000000",
        "DIAERESIS=300A00000000000000000",
        "TILDE=450A00000000000000000",
        "CEDILLA=200000000000000004080",
        "CARON=3A0400000000000000000",
        "RING=340A04000000000000000",
        "DOTLESS_I=3000000C0404040E00000",
        "SHARP_S=500708890A09088B00000",
        "INV_EXCL=100800080808080800000",
        "INV_QUEST=500200020204088700000",
    };
    static final String[] FONT1_GLYPHS = { // ASCII 32..127: width, then one hex byte per row (bit 7 = left)
        "0", "10080808080008000", "300A0A0A000000000", "55050F850F8505000", "52070A07028702000", "30080A040A0200000", "440A0A040A0A05000", "10080808000000000",
        "20040808080804000", "20080404040408000", "400009060F0609000", "500002020F8202000", "30000000000604080", "400000000F0000000", "3000000000040E040", "40010102040808000",
        "30040A0A0A0A04000", "30040C0404040E000", "4006090106080F000", "400F0206010906000", "4002060A0F0202000", "400F080E010906000", "4006080E090906000", "400F0102020404000",
        "40060906090906000", "40060909070106000", "20000C0C000C0C000", "30000606000604080", "30020408080402000", "4000000F000F00000", "30080402020408000", "30040A02040004000",
        "5304898A8A8904030", "400609090F0909000", "400E090E09090E000", "40060908080906000", "400E090909090E000", "400F080E08080F000", "400F080E080808000", "400609080B0906000",
        "4009090F090909000", "300E040404040E000", "40070202020A04000", "40090A0C0A0A09000", "4008080808080F000", "40090F0F090909000", "40090D0F0B0B09000", "40060909090906000",
        "400E09090E0808000", "400609090D0B06010", "400E09090E0909000", "40060904020906000", "300E0404040404000", "40090909090906000", "40090909090606000", "400909090F0F09000",
        "40090906060909000", "50088885020202000", "400F010204080F000", "300E080808080E000", "40080804020101000", "300E020202020E000", "30040A00000000000", "400000000000000F0",
        "20080400000000000", "40000007090907000", "4008080E09090E000", "30000006080806000", "40010107090907000", "400000060B0C06000", "400205040E0404000", "40000006090701060",
        "4008080E090909000", "3004000C04040E000", "3002000202020A040", "400808090E0909000", "300C040404040E000", "5000000D0A8A8A800", "4000000E090909000", "40000006090906000",
        "4000000E090E08080", "40000007090701010", "4000000A0D0808000", "300000060C020C000", "4004040E040502000", "40000009090907000", "3000000A0A0A04000", "500000088A8A85000",
        "40000009060609000", "40000009090709060", "4000000F02040F000", "4304020C020403000", "10080808080808000", "4C02040304020C000", "40050A00000000000", "0",
    };
    static final String[] FONT1_EXTRA = { // accent marks and extra letters, same encoding
        "ACUTE=24080000000000000",
        "GRAVE=28040000000000000",
        "CIRCUMFLEX=46090000000000000",
        "DIAERESIS=300A0000000000000",
        "TILDE=450A0000000000000",
        "CEDILLA=10000000000000080",
        "CARON=49060000000000000",
        "RING=340A0400000000000",
        "DOTLESS_I=3000000C04040E000",
        "SHARP_S=4006090A0A090A000",
        "INV_EXCL=10080008080808000",
        "INV_QUEST=30040004080A04000",
    };
    record Glyph(int w, int[] rows) {                 // rows in source-font coordinates, bit 0x80 >> x = pixel x
        boolean ink(int x, int y) { return y >= 0 && y < rows.length && x >= 0 && x < w && (rows[y] & 0x80 >> x) != 0; }
        int top() { for (int y = 0; y < rows.length; y++) if (rows[y] != 0) return y; return rows.length; }
        int bottom() { for (int y = rows.length - 1; y >= 0; y--) if (rows[y] != 0) return y; return -1; }
        Glyph with(Glyph src) {                          // src's rows copied below HEADROOM blank rows
            int[] r = rows.clone();
            for (int y = 0; y < src.rows().length; y++) r[y + HEADROOM] = src.rows()[y];
            return new Glyph(w, r);
        }
        Glyph shift(int dy) {
            int[] r = new int[rows.length];
            for (int y = 0; y < r.length; y++) if (y - dy >= 0 && y - dy < r.length) r[y] = rows[y - dy];
            return new Glyph(w, r);
        }
    }
    static Glyph parseGlyph(String s, int h) {
        int w = s.charAt(0) - '0';
        int[] rows = new int[h];
        for (int y = 0; w > 0 && y < h; y++) rows[y] = Integer.parseInt(s.substring(1 + 2 * y, 3 + 2 * y), 16);
        return new Glyph(w, rows);
    }
    static Glyph ascii(int font, int c) {
        return parseGlyph((font == 0 ? FONT0_GLYPHS : FONT1_GLYPHS)[c - 32], font == 0 ? FONT0_H : FONT1_H);
    }
    static Glyph extra(int font, String name) {
        for (String s : font == 0 ? FONT0_EXTRA : FONT1_EXTRA)
            if (s.startsWith(name + "=")) return parseGlyph(s.substring(name.length() + 1), font == 0 ? FONT0_H : FONT1_H);
        throw new IllegalArgumentException(name);
    }
    static int textWidth(String s) {                  // used to paint text into the splash/title art (font 0)
        int w = -1;
        for (char c : s.toCharArray()) w += (c == ' ' ? SPACE_WIDTH[0] : ascii(0, c).w()) + 1;
        return w;
    }
    static boolean textPixel(String s, int x, int y) {
        for (char c : s.toCharArray()) {
            int w = c == ' ' ? SPACE_WIDTH[0] : ascii(0, c).w();
            if (x < w) return c != ' ' && ascii(0, c).ink(x, y);
            x -= w + 1;
        }
        return false;
    }

    // The font map: each accented character is drawn as a base glyph plus an accent glyph (both font codes).
    // Extra glyphs (font codes 128 + k) are named "DOTLESS_I", "SHARP_S", ... or "ACUTE/LOW", "CARON/HIGH", "CEDILLA/BELOW":
    // an accent placed over x-height letters, over capitals and ascenders, or under the baseline.
    static final List<String> EXTRAS = new ArrayList<>(List.of("DOTLESS_I", "SHARP_S", "INV_EXCL", "INV_QUEST"));
    static final Map<Character, int[]> CHAR_MAP = new LinkedHashMap<>();   // character -> {glyph a, glyph b}
    static final Map<Character, String> MARKS = Map.of('\u0301', "ACUTE", '\u0300', "GRAVE", '\u0302', "CIRCUMFLEX",
        '\u0308', "DIAERESIS", '\u0303', "TILDE", '\u0327', "CEDILLA", '\u030C', "CARON", '\u030A', "RING");

    static void buildCharMap() {
        TreeSet<Character> needed = new TreeSet<>();
        StringBuilder all = new StringBuilder(CODE_TEXTS);
        for (String[] t : TEXTS.values()) for (String s : t) all.append(s);
        for (char c : all.toString().toCharArray()) {
            if (c >= 0x80) needed.add(c);
            else if (c != '\n' && (c < 32 || c > 126)) throw new IllegalArgumentException("bad character " + (int) c);
        }
        for (char c : needed) {
            if (c >= 0x800) throw new IllegalArgumentException("3-byte UTF-8 character " + c);
            int single = "ß¡¿".indexOf(c);
            if (single >= 0) { CHAR_MAP.put(c, new int[] {128 + 1 + single, ' '}); continue; }
            String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            if (d.length() != 2 || d.charAt(0) >= 0x80 || !MARKS.containsKey(d.charAt(1)))
                throw new IllegalArgumentException("no glyphs for " + c);
            char base = d.charAt(0);
            String mark = MARKS.get(d.charAt(1));
            String pos = mark.equals("CEDILLA") ? "BELOW"
                : Character.isUpperCase(base) || "bdfhklt".indexOf(base) >= 0 ? "HIGH" : "LOW";
            String name = mark + "/" + pos;
            if (!EXTRAS.contains(name)) EXTRAS.add(name);
            int a = base == 'i' ? 128 + EXTRAS.indexOf("DOTLESS_I") : base;
            CHAR_MAP.put(c, new int[] {a, 128 + EXTRAS.indexOf(name)});
        }
        if (EXTRAS.size() + CHAR_MAP.size() > 127) throw new IllegalStateException("font map too large");
    }

    // The glyphs of one font in cell coordinates (HEADROOM blank rows on top): 96 ASCII glyphs, then EXTRAS.
    static List<Glyph> fontGlyphs(int font) {
        List<Glyph> g = new ArrayList<>();
        for (int c = 32; c < 128; c++) {
            Glyph a = ascii(font, c);
            g.add(a.w() > 0 ? pad(a) : pad(new Glyph(SPACE_WIDTH[font], new int[a.rows().length])));
        }
        int xTop = ascii(font, 'x').top(), capTop = ascii(font, 'H').top();
        for (String name : EXTRAS) {
            if (!name.contains("/")) { g.add(pad(extra(font, name))); continue; }
            String[] p = name.split("/");
            Glyph mark = extra(font, p[0]);
            int shift = 0;                                   // BELOW: where the source font puts it
            if (!p[1].equals("BELOW")) {                     // above: one blank row over the letter
                shift = (p[1].equals("LOW") ? xTop : capTop) - 2 - mark.bottom();
                shift = Math.max(shift, -HEADROOM - mark.top());   // but inside the cell
            }
            g.add(pad(mark).shift(shift));
        }
        return g;
    }
    static Glyph pad(Glyph g) { return new Glyph(g.w(), new int[HEADROOM + g.rows().length]).with(g); }

    // A -3 sheet record: wLo hLo ext FD, u16 count, sheetW, slotH, count x (w, h), fmt 4, count x u16 offsets (each
    // relative to its own entry), then one RLE stream per distinct cell (sheetW x slotH values, glyph top-left).
    static byte[] fontSheet(int font) {
        List<Glyph> glyphs = fontGlyphs(font);
        int h = glyphs.get(0).rows().length + 1, sheetW = 0, n = glyphs.size();   // + 1 row of shadow
        for (Glyph g : glyphs) sheetW = Math.max(sheetW, g.w() + 1);             // + 1 column of shadow
        List<byte[]> streams = new ArrayList<>();
        int[] streamOf = new int[n];
        for (int i = 0; i < n; i++) {
            Glyph g = glyphs.get(i);
            int[] px = new int[sheetW * h];
            for (int y = 0; y < h; y++) for (int x = 0; x <= g.w(); x++) {
                if (g.ink(x, y)) px[y * sheetW + x] = font == 0 ? FONT0_INK : FONT1_INK;
                else if (g.ink(x - 1, y - 1)) px[y * sheetW + x] = BLACK;
            }
            byte[] s = rle(px);
            if (s.length < 4) s = Arrays.copyOf(s, 4);      // distinct streams 4+ bytes apart (the glyph cache key)
            int found = -1;
            for (int k = 0; k < streams.size(); k++) if (Arrays.equals(streams.get(k), s)) found = k;
            if (found < 0) { found = streams.size(); streams.add(s); }
            streamOf[i] = found;
        }
        Bytes b = new Bytes();
        b.u8(sheetW).u8(h * n & 255).u8(h * n >> 8 << 4 & 0xF0).u8(0xFD).u16le(n).u8(sheetW).u8(h);
        for (Glyph g : glyphs) b.u8(g.w() + 1).u8(h);
        b.u8(4);
        int[] streamPos = new int[streams.size()];
        for (int k = 0, p = b.size() + 2 * n; k < streams.size(); p += streams.get(k).length, k++) streamPos[k] = p;
        for (int i = 0; i < n; i++) b.u16le(streamPos[streamOf[i]] - b.size());
        for (byte[] s : streams) b.bytes(s);
        return b.toArray();
    }

    static byte[] fontMap() {                       // /font.cm
        Bytes b = new Bytes().u8(96).u8(EXTRAS.size()).u8(CHAR_MAP.size()).u8(0);
        for (Map.Entry<Character, int[]> e : CHAR_MAP.entrySet()) {
            byte[] utf = String.valueOf(e.getKey()).getBytes(StandardCharsets.UTF_8);
            b.u8(utf[0] & 255).u8(utf[1] & 255).u8(e.getValue()[0]).u8(e.getValue()[1]);
        }
        return b.toArray();
    }

    // ------------------------------------------------------------------------------------------------ sprite blob
    // Record of a plain image or a grid of cells (fmt 4): wLo hLo ext 04, u24 size, RLE of w x h palette values.
    static byte[] image(Spr s) {
        int w = s.w() * s.cols(), h = s.h() * s.rows();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            px[y * w + x] = s.paint().at(y / s.h() * s.cols() + x / s.w(), x % s.w(), y % s.h(), s.w(), s.h());
        byte[] r = rle(px);
        return new Bytes().u8(w & 255).u8(h & 255).u8((w >> 8 & 15) | (h >> 8 & 15) << 4).u8(4).u24le(r.length).bytes(r).toArray();
    }

    // Sprite RLE (Sprite.unpackRle, byte mode): n-2 v repeats v n times (2..128); 127+n then n literals (1..127;
    // 255 is never written, it would start a raw block); 127 ends the stream.
    static byte[] rle(int[] v) {
        Bytes b = new Bytes();
        int i = 0;
        while (i < v.length) {
            int run = 1;
            while (i + run < v.length && v[i + run] == v[i] && run < 128) run++;
            if (run >= 2) { b.u8(run - 2).u8(v[i]); i += run; continue; }
            int start = i;
            while (i < v.length && i - start < 127 && (i + 1 >= v.length || v[i + 1] != v[i])) i++;
            if (i == start) i++;
            b.u8(127 + i - start);
            for (int k = start; k < i; k++) b.u8(v[k]);
        }
        return b.u8(127).toArray();
    }

    // The blob: u8 sprite count S, u8 palette count 1, S zero bytes, S x (u24 offset, palette 0), palette size,
    // palette RGB, records. Ids 0 and 1 are the fonts; the last entry is a 16-byte dummy that is never loaded, so the
    // last real sprite is read up to it and not up to Sprite's hard-coded end offset 766338.
    // The tile sheet gets blob id 84: Sprite.drawCell culls cells outside the 240 x 320 screen except for ids 84-91,
    // and GameWorld draws the tiles into a 288 x 360 buffer image.
    static final int TILE_SPRITE = 24, TILE_ID = 84;
    static final Map<Integer, Integer> RESOURCE_OF = new LinkedHashMap<>();   // sprite index -> blob id
    static byte[] blob() {
        List<byte[]> recs = new ArrayList<>(List.of(fontSheet(0), fontSheet(1)));
        for (Spr s : SPRITES) if (s.index() != TILE_SPRITE) { RESOURCE_OF.put(s.index(), recs.size()); recs.add(image(s)); }
        while (recs.size() < TILE_ID) recs.add(new byte[1]);                // unused filler entries
        for (Spr s : SPRITES) if (s.index() == TILE_SPRITE) { RESOURCE_OF.put(s.index(), recs.size()); recs.add(image(s)); }
        recs.add(new byte[16]);
        int n = recs.size();
        if (n > 92) throw new IllegalStateException("Sprite holds 92 sprites at most");
        int pos = 2 + 5 * n + 1 + 3 * PALETTE.length;
        Bytes b = new Bytes().u8(n).u8(1);
        for (int i = 0; i < n; i++) b.u8(0);
        for (byte[] r : recs) { b.u24le(pos).u8(0); pos += r.length; }
        b.u8(PALETTE.length);
        for (int c : PALETTE) b.u8(c >> 16 & 255).u8(c >> 8 & 255).u8(c & 255);
        for (byte[] r : recs) b.bytes(r);
        if (b.size() >= 766338) throw new IllegalStateException("blob too large");
        return b.toArray();
    }

    // ------------------------------------------------------------------------------------------------ /tab
    static byte[] tab() {
        int[] scene = new int[128 * 8];                 // sceneData: 8 shorts per sprite index
        for (Spr s : SPRITES) {
            int i = s.index() * 8, cells = s.cols() * s.rows();
            scene[i] = RESOURCE_OF.get(s.index());
            scene[i + 1] = scene[i + 2] = scene[i + 3] = 256;                    // no tint
            scene[i + 4] = cells > 1 ? cells : 0;        // 0: one image (loadImage); n: grid of n cells (getSprite)
            scene[i + 5] = s.cols();
            scene[i + 6] = s.rows();
        }
        for (int i : LOAD_ORDER) if (scene[i * 8 + 1] == 0) throw new IllegalStateException("no sprite " + i);
        int[] weapons = new int[WEAPONS.length * 8];
        for (int w = 0; w < WEAPONS.length; w++) System.arraycopy(WEAPONS[w], 0, weapons, w * 8, 8);
        int[] typeSprites = new int[UNIT_TYPES * 2];
        for (int t = 0; t < UNIT_TYPES; t++) typeSprites[t * 2] = TYPE_SPRITES.getOrDefault(t, -1);
        int[][] scripts = new int[SCRIPTS.length][];
        for (int i = 0; i < SCRIPTS.length; i++) scripts[i] = assemble(SCRIPTS[i]);
        int[][] units = new int[UNIT_TYPES][];
        for (int t = 0; t < UNIT_TYPES; t++) units[t] = UNITS.getOrDefault(t, UNIT_DEFAULT);
        int[] sine = new int[64];
        for (int i = 0; i < 64; i++) sine[i] = (int) Math.round(256 * Math.sin(i * Math.PI / 128));
        Bytes b = new Bytes().u8(0);                    // one skipped byte
        array(b, scene, true);
        array(b, LOAD_ORDER, false);
        array(b, weapons, false);
        array(b, typeSprites, true);
        table(b, scripts, true);
        table(b, units, false);
        array(b, FORMATION, true);
        array(b, sine, true);
        table(b, LEVELS, false);
        return b.toArray();
    }
    // u16 count, then every element as a 4-byte int (also the elements of short arrays).
    static void array(Bytes b, int[] a, boolean isShort) {
        b.u16le(a.length);
        for (int v : a) {
            if (isShort && (short) v != v) throw new IllegalArgumentException("not a short: " + v);
            b.i32le(v);
        }
    }
    static void table(Bytes b, int[][] t, boolean isShort) {
        b.u16le(t.length);
        for (int[] row : t) array(b, row, isShort);
    }
    static int[] assemble(Object[] script) {
        Map<String, Integer> labels = new LinkedHashMap<>();
        int pos = 0;
        for (Object o : script) {
            if (o instanceof String s && s.endsWith(":")) labels.put(s.substring(0, s.length() - 1), pos);
            else pos++;
        }
        int[] out = new int[pos];
        pos = 0;
        for (Object o : script) {
            if (o instanceof String s) {
                if (s.endsWith(":")) continue;
                out[pos++] = labels.get(s.substring(1));
            } else out[pos++] = (Integer) o;
        }
        return out;
    }

    // ------------------------------------------------------------------------------------------------ maps, paths
    static byte[] maps() {
        int[][] tile = new int[64][64], coll = new int[128][128], zone = new int[64][64];   // [x][y]
        int[] collisionOf = {0, 1, 2, 0, 1, 0};          // by tile: wall and cliff block walking, sandbags are cover
        for (int[] r : MAP_RECTS)
            for (int x = r[1]; x <= r[3]; x++) for (int y = r[2]; y <= r[4]; y++) tile[x][y] = r[0];
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) {
            for (int k = 0; k < 4; k++) coll[2 * x + (k & 1)][2 * y + (k >> 1)] = collisionOf[tile[x][y]];
            if (tile[x][y] == LEDGE) zone[x][y] = LEDGE_ZONE;
        }
        for (int x = RUIN[0]; x <= RUIN[2]; x++) for (int y = RUIN[1]; y <= RUIN[3]; y++) {
            boolean edge = x == RUIN[0] || x == RUIN[2] || y == RUIN[1] || y == RUIN[3];
            boolean door = y == RUIN[3] && Math.abs(2 * x - RUIN[0] - RUIN[2]) <= 1;
            if (!edge || door) continue;
            tile[x][y] = WALL;
            for (int k = 0; k < 4; k++) coll[2 * x + (k & 1)][2 * y + (k >> 1)] = 3;
        }
        Bytes d = new Bytes().u8(0).u8(0).u8(0).u8(0);   // 4 ignored bytes
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) d.u8(tile[x][y]);
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) d.u8(coll[x][y]);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) d.u8(zone[x][y]);
        return new Bytes().i32le(4).bytes(mapRle(d.toArray())).toArray();        // offset table: entry 0 at 4
    }
    static byte[] paths() {
        Bytes d = new Bytes().u16be(PATHS.length);
        for (int[] p : PATHS) {
            int bx = p[0], by = p[1], n = p.length / 2;
            if (n > 15) throw new IllegalArgumentException("paths hold 15 points at most");
            d.u16be(bx).u16be(by).u16be(n);
            for (int k = 0; k < n; k++) d.u16be(p[2 * k] - bx & 0xFFFF).u16be(p[2 * k + 1] - by & 0xFFFF).u8(k == n - 1 ? 1 : 0);
        }
        return new Bytes().i32le(4).bytes(mapRle(d.toArray())).toArray();
    }
    // GameWorld.readRle: h >= 128 repeats the next byte h-125 times (3..130); h < 128 is followed by h+1 literals.
    static byte[] mapRle(byte[] v) {
        Bytes b = new Bytes();
        int i = 0;
        while (i < v.length) {
            int run = 1;
            while (i + run < v.length && v[i + run] == v[i] && run < 130) run++;
            if (run >= 3) { b.u8(128 + run - 3).u8(v[i] & 255); i += run; continue; }
            int start = i;
            while (i < v.length && i - start < 128
                && !(i + 2 < v.length && v[i] == v[i + 1] && v[i] == v[i + 2])) i++;
            b.u8(i - start - 1);
            for (int k = start; k < i; k++) b.u8(v[k] & 255);
        }
        return b.toArray();
    }

    // ------------------------------------------------------------------------------------------------ languages
    static byte[] language(int locale) {
        int n = LAST_ID - 4;                             // index entries for ids 5..LAST_ID
        Bytes records = new Bytes().u16be(0).u16be(0);   // the shared empty record
        int[] at = new int[n];
        for (Map.Entry<Integer, String[]> e : TEXTS.entrySet()) {
            byte[] utf = e.getValue()[locale].getBytes(StandardCharsets.UTF_8);
            at[e.getKey() - 5] = records.size();
            records.u16be(0).u16be(utf.length).bytes(utf);
        }
        Bytes blob = new Bytes();
        for (int k = 0; k < n; k++) blob.i32be(4 * n + at[k] - 4 * (k + 1));   // relative to the end of entry k
        blob.bytes(records.toArray());
        return new Bytes().i32be(blob.size()).bytes(blob.toArray()).toArray();
    }

    // ------------------------------------------------------------------------------------------------ sounds
    static final String[] SOUNDS = {"bang", "beep", "click", "jump", "mg1", "mg2", "pistol", "rifle", "thud", "ug"};
    static byte[] amr() {                               // AMR-NB header and 10 NO_DATA frames (0.2 s of silence)
        Bytes b = new Bytes().bytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 10; i++) b.u8(0x7C);
        return b.toArray();
    }
    static byte[] midi() {                              // format 0, one track: tempo, one beat of rest, end of track
        byte[] track = {0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20, 0x60, (byte) 0xFF, 0x2F, 0x00};
        return new Bytes().bytes("MThd".getBytes(StandardCharsets.US_ASCII)).i32be(6).u16be(0).u16be(1).u16be(96)
            .bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).i32be(track.length).bytes(track).toArray();
    }

    // ------------------------------------------------------------------------------------------------ output
    static class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bytes u8(int v) { out.write(v); return this; }
        Bytes u16le(int v) { return u8(v & 255).u8(v >> 8 & 255); }
        Bytes u24le(int v) { return u16le(v & 0xFFFF).u8(v >> 16 & 255); }
        Bytes i32le(int v) { return u16le(v & 0xFFFF).u16le(v >>> 16); }
        Bytes u16be(int v) { return u8(v >> 8 & 255).u8(v & 255); }
        Bytes i32be(int v) { return u16be(v >>> 16).u16be(v & 0xFFFF); }
        Bytes bytes(byte[] b) { out.write(b, 0, b.length); return this; }
        int size() { return out.size(); }
        byte[] toArray() { return out.toByteArray(); }
    }
    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.printf("%-18s %7d bytes%n", name, data.length);
    }

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        buildCharMap();
        byte[] blob = blob();                           // before tab(): assigns the blob ids
        for (int chunk = 0; chunk * 65536 < blob.length; chunk++)
            write("i" + (char) ('A' + chunk), Arrays.copyOfRange(blob, chunk * 65536, Math.min(blob.length, (chunk + 1) * 65536)));
        write("font.cm", fontMap());
        write("tab", tab());
        write("maps.dat", maps());
        write("paths.dat", paths());
        for (int i = 0; i < LOCALES.length; i++) write("language." + LOCALES[i], language(i));
        for (String s : SOUNDS) write(s + ".amr", amr());
        write("theme.mid", midi());
    }
}
