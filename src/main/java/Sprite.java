/*
 * Loads palette-indexed images from a packed resource, recolors them and draws them as 4444 ARGB
 * pixels, and draws bitmap-font text with the same cells. readHeader reads sprite and palette
 * offsets once; readS then reads either from an in-memory array (inMem) or through a 256-byte
 * block cache over a stream split into lettered parts. loadSingle unpacks run-length data,
 * recolors the palette with changecolor and stores a whole image, a grid of cells or variable-size
 * cells, while lazy sheets are unpacked per cell in drawCell, optionally into an LRU cache. Color,
 * mode and size settings are static and apply to the next load or draw.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  /**
   * Culling bounds: drawWhole and drawCell skip any image whose top-left corner lies at or beyond
   * these, or whose far edge lies at or before 0.
   */
  static int screenWidth = 240;
  static int screenHeight = 320;
  private static final byte[] zero = { -1, -1 };
  static short shtTmp = 0;
  /**
   * Only value 1 makes createSheet and loadImage decode pixels and drawWhole draw them; each new
   * sprite copies it into drawMode.
   */
  private static byte renderMode = 1;
  /**
   * One-shot request set by createSheet: loadSingle hands it, with spriteWidth and spriteHeight,
   * to takeCellMode, which resets it to 0 so later loads start as whole images.
   */
  private static byte nextCellMode = 0;
  private static int spriteWidth = 1;
  private static int spriteHeight = 1;
  private static int cellsX = 1;
  private static int cellsY = 1;
  private static int cellsTotal = 1;
  /**
   * When set, the next loadSingle writes into colors[n] the ARGB color found at pixel
   * (changepos[2n], changepos[2n+1]), or 4095 for a transparent pixel, and then clears the flag.
   */
  private static boolean changemap = false;
  static int[] colors;
  static short[] changepos;
  /**
   * 256 is the neutral multiplier in changecolor: a channel level v becomes v*256 >> 8 = v.
   */
  private static int red = 256;
  private static int green = 256;
  private static int blue = 256;
  /**
   * Bit flags read by loads and draws: bits 0-3 flip and rotate, 0x10 selects matrix recoloring,
   * 0x2000 a flat color, 0x1000 a checkerboard mask, 0x4000 pre-rendering into images and 0x40000
   * deferred decoding.
   */
  private static int mode = 0;
  /**
   * -1 keeps the size stored in the resource; any other value is used as the image width.
   */
  private static int dstWidth = -1;
  private static int dstHeight = -1;
  /**
   * Only the top nibble is used, as the alpha of every opaque pixel: 255 gives 0xF000.
   */
  private static int alpha = 255;
  static int w = screenWidth;
  static int h = screenHeight;
  static int areaX = 0;
  static int areaY = 0;
  static int hw = screenWidth;
  static int hh = screenHeight;
  private static int drawWidth = 1;
  private static int drawHeight = 1;
  /**
   * Base name of the resource; a part letter is appended, starting with 'A'.
   */
  private static String resFile = "/i";
  private static int resId = 0;
  /**
   * Indexed by resId; with one slot only resource index 0 fits.
   */
  private static byte[][] resData = new byte[1][];
  /**
   * Raw bytes of each sprite's data range, filled by loadGfx when reading from a stream; the
   * length bounds the sprite ids that can be used.
   */
  private static byte[][] spriteData = new byte[92][];
  private static boolean[] resLoaded = new boolean[1];
  /**
   * Absolute read position in the resource; skip only moves it and readS fetches the byte found
   * there.
   */
  private static int streamPos = 0;
  private static InputStream is;
  /**
   * True reads everything from resData, which initStream fills once; false reads through the block
   * cache over a stream.
   */
  static boolean inMem = false;
  private static int[] resSize = new int[1];
  static int spriteCount = -1;
  static int paletteCount = 0;
  /**
   * Number of colors in each palette, read from the header.
   */
  private static short[] paletteSize;
  private static short trans1 = -1;
  private static short trans2 = -1;
  /**
   * Low bytes of the width and height read by the last loadSingle; readMap sizes its mask from
   * them.
   */
  private static short readw = -1;
  private static short readh = -1;
  /**
   * Pixel coding of this sprite: 3 means nibble-packed indices through a color map, 4 one byte per
   * palette index; -1, -2 and -3 are frame-table markers that loadSingle replaces with the format
   * byte that follows.
   */
  private byte format = -1;
  /**
   * Color map per sprite id; mapReadOnLoad records whether readMap had to create it, so loaders
   * can drop it again after use.
   */
  private static byte[][] colorMaps = new byte[92][];
  private static boolean[] mapReadOnLoad = new boolean[92];
  private static final byte[] createOnLoad = new byte[92];
  private static boolean headerLoaded = false;
  /**
   * Start of each sprite's data in the resource, with one extra end entry so a sprite's length is
   * the next offset minus its own.
   */
  private static int[] spriteOffset = null;
  /**
   * Palette id per sprite; -2 makes every draw return at once, and readDimensions reads an extra
   * size byte whenever the id is not -1.
   */
  private static short[] spritePalette = null;
  /**
   * Offset of each palette relative to streamStart, three bytes per color.
   */
  private static short[] paletteOffset = null;
  /**
   * Resource position right after the header, where palette data begins.
   */
  private static int streamStart = -1;
  short imageWidth = -1;
  short imageHeight = -1;
  /**
   * Whole-image pixels in 4444 ARGB when cellMode is 0.
   */
  private short[] rgb;
  /**
   * Pixels per cell in 4444 ARGB; in cellMode 2 the entry at index cellCount holds four shorts per
   * frame, of which the third and fourth are the cell width and height.
   */
  private short[][] rgbX;
  private byte drawMode = renderMode;
  /**
   * 0 whole image, 1 regular grid, 2 sizes taken from rgbX, 3 sizes taken from frameTable;
   * drawFrame switches on it.
   */
  byte cellMode = 0;
  private int cellCount = 1;
  int columns = 1;
  private int rows = 1;
  private int cellW = 1;
  private int cellH = 1;
  /**
   * 1 for a grid table (format byte -1), -2 or -3 for a variable-cell table; -3 means cells are
   * unpacked from cellDataOffset when drawn or stored.
   */
  private byte sheetType = 0;
  /**
   * Low byte of mode at load time; its rotation bits are combined with the draw transform when
   * pixels are decoded at draw time.
   */
  private byte baseTransform = 0;
  /**
   * For variable-cell tables bytes 0-1 hold the cell count (low, high), 2-3 the cell box width and
   * height, 4-5 scratch counters used while decoding, and from 6 two bytes per cell, width then
   * height. For grid tables byte 0 holds the count, 3-4 columns and rows, and from 8 one remapped
   * cell index per frame.
   */
  private byte[] frameTable = null;
  int id = -1;
  private byte[] unused = null;
  private boolean earlyScale = true;
  /**
   * x,y offset pairs per cell that are subtracted from the draw position; with a flip the offset
   * is taken from the opposite edge.
   */
  private short[] cellPositionMatrix = null;
  private Image[] images;
  /**
   * Latched copies of the color and mode settings that changecolor and getPalette read; latchColor
   * fills them.
   */
  private static int curRed;
  private static int curGreen;
  private static int curBlue;
  private static int curFlags;
  /**
   * Inputs and outputs of changecolor, each a 4-bit color level.
   */
  private static byte srcR;
  private static byte outR;
  private static byte srcG;
  private static byte outG;
  private static byte srcB;
  private static byte outB;
  /**
   * Scratch pixel buffer shared by all sprites; tempBuffer grows it and the next decode overwrites
   * it.
   */
  private static short[] buffer;
  /**
   * Cached decoded cells, each followed by two shorts: a key and a last-use stamp.
   */
  private short[][] rgbXcache;
  // number of cache slots; a negative value means the slots are rendered into images
  int cacheUsed = 0;
  /**
   * Pixels per cache entry, which is also the index of the key within each entry.
   */
  int cacheEntrySize = 0;
  /**
   * Counts cache lookups; its low 15 bits stamp each used slot so the oldest can be found.
   */
  private int cacheClock = 0;
  /**
   * Index of the first color triple in the array last returned by getPalette: 5 in a recolored
   * copy, or an absolute position in resData for an unmodified in-memory palette.
   */
  private static int palettePtr = -1;
  /**
   * Three recolored palettes, replaced round-robin; paletteCacheLast is the slot written last.
   */
  static byte[][] paletteCache = new byte[3][];
  static int paletteCacheLast = -1;
  /**
   * Slot this sprite hit last, checked before scanning all three.
   */
  int paletteCacheHit = -1;
  /**
   * Part of the cache key that encodes the current color; 0 when no cache is in use.
   */
  static int colorKey;
  /**
   * Set by findCacheSlot and drawCell; true means the cell pixels had to be decoded in this draw.
   */
  static boolean cacheMissed = true;
  static boolean rotated = false;
  /**
   * Absolute resource positions of each stored cell's packed data.
   */
  private int[] cellDataOffset;
  /**
   * For each cell, the index into cellDataOffset; cells of width 0 add no entry of their own.
   */
  private short[] cellDataIndex;
  /**
   * Block size of the stream cache and of each copy step when loading into memory.
   */
  private static int cacheSize = 256;
  private static byte[] cachedReadMem = null;
  /**
   * Resource position of cachedReadMem[0]; readS compares streamPos with it.
   */
  private static int readMemIn = -1;
  /**
   * True while the stream is open, so nested loaders read on without reopening it.
   */
  static boolean inRead = false;
  private static int chunkNo = 0;
  /**
   * Parts are read 65536 bytes at a time; when this counter reaches that value the next block
   * comes from the part named with the next letter.
   */
  private static int chunkBytes = 0;
  private static char chunk = 'A';
  static boolean truncated = false;
  /**
   * Glyph counts from the character map file: the ASCII glyphs come first in the sheet, then
   * extraGlyphs further single glyphs.
   */
  private static int asciiGlyphs;
  private static int extraGlyphs;
  private static int glyphCount;
  /**
   * Pairs of chars: a two-byte character code and the two glyph codes it is drawn with.
   */
  private static char[] charMap = null;
  private static int charMapLen;
  /**
   * Source of texts whose ids are at or above stringTabLen.
   */
  private static DataInputStream dataIn = null;
  private static String[][] stringTab = (String[][])null;
  private static int lang = 0;
  private static int stringTabLen = 0;
  /**
   * Encoded texts keyed by string or by stream plus id, limited to strLimit entries.
   */
  private static Hashtable stringCache = new Hashtable();
  private static int strLimit = 128;
  private Hashtable localCache = new Hashtable();
  /**
   * Width of each glyph cell, followed by one width per composed character.
   */
  private byte[] charWidth;
  /**
   * Advance per encoded byte value, used when measuring and wrapping text.
   */
  private byte[] charAdvance;
  private int glyphHeight;
  private int letterGap;
  private int extraSpacing;
  private int leading;
  private Font font = Font.getDefaultFont();
  /**
   * Font color as 0xRRGGBB; 16777215 is white.
   */
  private int fontColor = 16777215;
  /**
   * Clip saved by saveClip; clipRight and clipBottom are its far edges.
   */
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;
  private int clipRight;
  private int clipBottom;
  /**
   * Recolor matrix used while drawing glyphs; normalGlyphColor shows how the values act.
   */
  static int glyphRed = 2097152;
  static int glyphGreen = 8192;
  static int glyphBlue = 32;
  
  /**
   * Each sprite keeps the render mode that held when it was created.
   */
  Sprite() { this.drawMode = renderMode; }
  
  /**
   * Reads the index-th 4-bit value after offset, low nibble first. For byte 0xA3 at data[offset],
   * index 0 gives 3 and index 1 gives 10; adding 256 turns the signed byte into 163 before the
   * shift.
   */
  static final byte nibble(byte[] data, int offset, int index) {
    if ((index & 1) == 0) { return (byte)(data[offset + (index >> 1)] & 0xF); }
    return (byte)(256 + data[offset + (index >> 1)] >> 4 & 0xF);
  }
  
  /**
   * Rounds the quotient up for positive values: 10 and 4 give 12/4 = 3, 8 and 4 give 2. A divisor
   * of 0 yields 1 instead of throwing.
   */
  private static final int ceilDiv(int value, int divisor) {
    if (divisor == 0) { return 1; }
    int v = value;
    if (v % divisor > 0) v = v - v % divisor + divisor;
    return v / divisor;
  }
  
  /**
   * Loads an absolute path from the class path; getResourceAsStream returns null when it is
   * absent.
   */
  static InputStream openResource(String fileName) {
    return fileName.getClass().getResourceAsStream(fileName);
  }
  
  int getHeight() { return this.imageHeight; }
  int getWidth() { return this.imageWidth; }
  static void nop() {}
  
  /**
   * Unsigned value of a byte: -1 becomes 255.
   */
  static final short u8(byte value) {
    short s = value;
    if (s < 0) s += 256;
    return s;
  }
  
  /**
   * Inverse of u8 for 0-255: 200 becomes -56.
   */
  static final byte toByte(int value) {
    int v = value;
    if (v > 127) v -= 256;
    return (byte)v;
  }
  
  /**
   * In cellMode 3 the width comes from frameTable and is also left in cellW, which later drawing
   * reads.
   */
  final int cellWidthAt(int cell) {
    if (this.cellMode == 3) this.cellW = u8(this.frameTable[6 + (cell << 1)]);
    return this.cellW;
  }
  
  final int cellHeightAt(int cell) {
    if (this.cellMode == 3) this.cellH = u8(this.frameTable[7 + (cell << 1)]);
    return this.cellH;
  }
  
  /**
   * Widest cell, used to size cache entries; with format 3 an odd width is rounded up to even, 7
   * becoming 8.
   */
  final int maxW()
  {
    int max = 0;
    for (int i = 0; i < this.cellCount; i++) {
      int rover = cellWidthAt(i);
      if (rover > max) max = rover;
    }
    if (this.format == 3) max += (max & 0x1);
    return max;
  }
  
  final int maxH()
  {
    int max = 0;
    for (int i = 0; i < this.cellCount; i++) {
      int rover = cellHeightAt(i);
      if (rover > max) max = rover;
    }
    return max;
  }
  
  // vertical anchor in bits 2-3, horizontal anchor in bits 0-1
  private int decodeTransform(int transform)
  {
    // Each pair of bits counts only when exactly one of them is set: 0x100 gives horizontal 1,
    // 0x8000 horizontal 2, 0x200 vertical 1, 0x10000 vertical 2. Callers subtract half the size
    // for 1 and the whole size for 2.
    int horizontal = transform & 0x8100;
    int vertical = transform & 0x10200;
    int anchor = 0;
    if (horizontal == 256) anchor++;
    if (horizontal == 32768) anchor += 2;
    if (vertical == 512) anchor += 4;
    if (vertical == 65536) anchor += 8;
    return anchor;
  }
  
  // converts srcR/srcG/srcB into outR/outG/outB using the current color settings
  private static void changecolor()
  {
    // Flag 0x2000 ignores the source and fills with curRed, curGreen and curBlue divided by 16,
    // capped at 15.
    if ((curFlags & 0x2000) != 0) {
      outR = (byte)(curRed >> 4);
      outG = (byte)(curGreen >> 4);
      outB = (byte)(curBlue >> 4);
      if (outR > 15) outR = 15;
      if (outG > 15) outG = 15;
      if (outB > 15) outB = 15;
      return;
    }
    // Multiply mode: each level is scaled by its color over 256 and capped at 15. Source 12 with
    // curRed 256 stays 12; with curRed 384 it gives 4608, capped to 4080, so 15.
    if ((curFlags & 0x10) == 0) {
      int p1 = u8(srcR) * curRed;
      if (p1 > 4080) p1 = 4080;
      outR = toByte(p1 >> 8);
      int p2 = u8(srcG) * curGreen;
      if (p2 > 4080) p2 = 4080;
      outG = toByte(p2 >> 8);
      int p3 = u8(srcB) * curBlue;
      if (p3 > 4080) p3 = 4080;
      outB = toByte(p3 >> 8);
    } else {
      // Matrix mode: bits 25-28 of each color add 16 per step to the matching source level; byte 2
      // of the three colors weights red, green and blue into output red, byte 1 into output green
      // and byte 0 into output blue. The sum is capped at 480 and shifted by 5 to give 0-15, and
      // bit 24 inverts it.
      int r = u8(srcR) + (curRed >> 21 & 0xF0);
      int g = u8(srcG) + (curGreen >> 21 & 0xF0);
      int b = u8(srcB) + (curBlue >> 21 & 0xF0);
      int p1 = r * (curRed >> 16 & 0xFF) + g * (curGreen >> 16 & 0xFF) + b * (curBlue >> 16 & 0xFF);
      if (p1 > 480) p1 = 480;
      int level = p1 >> 5;
      if ((curRed & 0x1000000) > 0) level = 15 - level;
      outR = toByte(level);
      int p2 = r * (curRed >> 8 & 0xFF) + g * (curGreen >> 8 & 0xFF) + b * (curBlue >> 8 & 0xFF);
      if (p2 > 480) p2 = 480;
      level = p2 >> 5;
      if ((curGreen & 0x1000000) > 0) level = 15 - level;
      outG = toByte(level);
      int p3 = r * (curRed & 0xFF) + g * (curGreen & 0xFF) + b * (curBlue & 0xFF);
      if (p3 > 480) p3 = 480;
      level = p3 >> 5;
      if ((curBlue & 0x1000000) > 0) level = 15 - level;
      outB = toByte(level);
    }
  }
  
  /**
   * Cuts an image into divX by divY equal cells and loads it as a grid: 96x32 with divX 3 and divY
   * 1 gives 32x32 cells. dstWidth and dstHeight replace the stored size when set, rotation flag
   * 0x4 swaps the cell sides, and a zero divisor throws.
   */
  static Sprite getSprite(int id, int cells, int divX, int divY)
  {
    short[] info = readDimensions(id, true);
    int width;
    int height;
    if (dstWidth <= 0) {
      width = info[0];
      height = info[1];
    } else {
      width = dstWidth;
      height = dstHeight;
    }
    int cellWidth = width / divX;
    int cellHeight = height / divY;
    if ((mode & 0x4) > 0) { int tmp = cellWidth; cellWidth = cellHeight; cellHeight = tmp; }
    return createSheet(id, cells, cellWidth, cellHeight, info);
  }
  
  /**
   * Loads sprite id as a regular grid; the cell size and count are parked in static fields that
   * loadSingle picks up through takeCellMode, so they apply to this load only. With flag 0x4000
   * every cell is drawn once into its own Image and its pixel array released, so later draws only
   * blit images. The cell count is cut to cells.
   */
  static Sprite createSheet(int id, int cells, int cellWidth, int cellHeight, short[] info) {
    collectGarbage();
    Sprite b = new Sprite();
    b.id = id;
    b.baseTransform = toByte(mode & 0xFF);
    if (renderMode == 1) {
      nextCellMode = 1;
      spriteWidth = cellWidth;
      spriteHeight = cellHeight;
      cellsTotal = cells;
      b.loadSingle(id, zero, red, green, blue, dstWidth, dstHeight, mode);
      if ((mode & 0x4000) > 0) {
        b.images = null;
        Image[] tmp = new Image[cells];
        for (int n = 0; n < cells; n++) {
          tmp[n] = DirectUtils.createImage(cellWidth, cellHeight, 0);
          b.drawFrame(tmp[n].getGraphics(), 0, 0, n, 0);
          b.rgbX[n] = null;
        }
        b.rgbX = null;
        b.images = tmp;
      }
    }
    // Grid tables carry their own column and row counts.
    if (b.sheetType == 1) {
      b.columns = u8(b.frameTable[3]);
      b.rows = u8(b.frameTable[4]);
    }
    // A color map that readMap created for this load is dropped again.
    if (mapReadOnLoad[id]) colorMaps[id] = null;
    if (b.cellCount > cells) b.cellCount = cells;
    return b;
  }
  
  /**
   * Loads sprite id as one whole image (cellMode 0); with flag 0x4000 it is drawn once into an
   * Image and the pixel array released.
   */
  static Sprite loadImage(int id)
  {
    collectGarbage();
    Sprite b = new Sprite();
    b.baseTransform = toByte(mode & 0xFF);
    b.id = id;
    if (renderMode == 1) {
      b.loadSingle(id, zero, red, green, blue, dstWidth, dstHeight, mode);
      if ((mode & 0x4000) > 0) {
        Image tmp = DirectUtils.createImage(b.imageWidth, b.imageHeight, 0);
        b.drawWhole(tmp.getGraphics(), 0, 0, 0);
        b.rgb = null;
        b.images = new Image[1];
        b.images[0] = tmp;
      }
    }
    collectGarbage();
    // With flag 0x40000 the color map is kept, since drawWhole needs it to decode format-3 pixels
    // at draw time.
    if (((mode & 0x40000) == 0) && (mapReadOnLoad[id])) colorMaps[id] = null;
    return b;
  }
  
  /**
   * Creates an empty sprite with an id and cell count; loadSheet must be called before it can
   * draw.
   */
  static Sprite newSprite(int id, int cells, boolean earlyScale)
  {
    collectGarbage();
    Sprite b = new Sprite();
    b.id = id;
    b.cellCount = cells;
    b.earlyScale = earlyScale;
    collectGarbage();
    return b;
  }
  
  /**
   * Must run before palettes are fetched or cells decoded, since getPalette and changecolor read
   * only the latched values.
   */
  static void latchColor() {
    curRed = red;
    curGreen = green;
    curBlue = blue;
    curFlags = mode;
  }
  
  /**
   * Loads this sprite as variable-size cells (cellMode 3). For lazy sheets (sheetType -3) without
   * flag 0x40000 each cell is unpacked now through drawFrame with no Graphics, which stores it in
   * rgbX; with 0x40000 only the raw bytes are kept and cells are unpacked on each draw. With
   * 0x4000 each non-empty cell is then drawn into its own Image and the pixel data released. The
   * stream is closed at the end.
   */
  void loadSheet(int cells)
  {
    this.rgbX = null;
    this.baseTransform = toByte(mode & 0xFF);
    this.cellCount = cells;
    collectGarbage();
    this.cellMode = 3;
    int loadMode = mode;
    // The pre-render and deferral flags are cleared for the load itself, so loadSingle decodes
    // normally and images are built afterwards.
    if ((mode & 0x4000) > 0) loadMode -= (loadMode & 0x44000);
    loadSingle(this.id, zero, red, green, blue, dstWidth, dstHeight, loadMode);
    boolean dropData = false;
    boolean dropMap = false;
    if (this.sheetType == -3) {
      if ((mode & 0x40000) == 0) {
        this.rgbX = new short[cells][];
        if (spriteData[this.id] == null) dropData = true;
        int transform = mode & 0xF;
        for (int i = 0; i < cells; i++) {
          curRed = red;
          curGreen = green;
          curBlue = blue;
          curFlags = mode;
          // A null Graphics makes drawCell store the unpacked, transformed cell in rgbX and set
          // cacheUsed to 0.
          drawFrame(null, 0, 0, i, mode & 0xF);
          if ((transform & 0x4) > 0)
          {
            // rotated cells swap their width and height
            this.cellH = u8(this.frameTable[6 + (i << 1)]);
            this.frameTable[6 + (i << 1)] = this.frameTable[7 + (i << 1)];
            this.frameTable[7 + (i << 1)] = toByte(this.cellH);
          }
        }
        // The cell box dimensions are swapped once, after all cells.
        if ((transform & 0x4) > 0) {
          byte tmp = this.frameTable[2];
          this.frameTable[2] = this.frameTable[3];
          this.frameTable[3] = tmp;
        }
        dropMap = true;
      } else {
        loadGfx(this.id);
      }
    }
    if ((mode & 0x4000) > 0) {
      this.images = null;
      Image[] tmp = new Image[cells];
      for (int n = 0; n < cells; n++) {
        // Width-0 entries alias another cell and get no Image.
        if (cellWidthAt(n) > 0) {
          tmp[n] = DirectUtils.createImage(cellWidthAt(n), cellHeightAt(n), 0);
          Graphics g = tmp[n].getGraphics();
          latchColor();
          drawFrame(g, 0, 0, n, 0);
          this.rgbX[n] = null;
          dropData = true;
          dropMap = true;
        }
      }
      this.images = tmp;
    }
    if ((dropMap) && (mapReadOnLoad[this.id])) colorMaps[this.id] = null;
    if (dropData) {
      clearFrame(this.id);
    }
    collectGarbage();
    closeStream();
  }
  
  /**
   * Does nothing for a null sprite.
   */
  static final void draw(Graphics g, Sprite p, int x, int y, int trans) {
    if (p == null)
      return;
    p.drawWhole(g, x, y, trans);
  }
  
  /**
   * Draws cell frame at x,y with transform bits trans: flips in bits 0-1, rotation in bits 2-3 and
   * the anchor bits that decodeTransform reads. Frames at or past cellCount are ignored in modes 2
   * and 3.
   */
  final void drawFrame(Graphics g, int x, int y, int frame, int trans)
  {
    switch (this.cellMode) {
    case 0: 
      drawWhole(g, x, y, trans);
      break;
    case 2: 
      if (frame >= this.cellCount) {
        break;
      }
      // Mode 2 reads the cell size from the table at rgbX[cellCount], four shorts per frame.
      this.cellW = this.rgbX[this.cellCount][frame * 4 + 2];
      this.cellH = this.rgbX[this.cellCount][frame * 4 + 3];
      // fall through
    case 1: 
      drawCell(g, frame, x, y, trans);
      break;
    case 3: 
      if (frame >= this.cellCount) {
        break;
      }
      // A width byte of 0 marks an alias whose height byte is the index of the cell to draw: entry
      // (0, 2) at frame 5 draws cell 2.
      if (this.frameTable[6 + (frame << 1)] == 0) {
        frame = u8(this.frameTable[7 + (frame << 1)]);
      }
      this.cellW = u8(this.frameTable[6 + (frame << 1)]);
      this.cellH = u8(this.frameTable[7 + (frame << 1)]);
      drawCell(g, frame, x, y, trans);
      break;
    default:
      break;
    }
  }
  
  /**
   * Draws the whole image at x,y: applies cell offsets and anchors, culls, then either blits a
   * prepared Image or converts palette indices to 4444 pixels and draws them with drawPixels.
   */
  final void drawWhole(Graphics g, int x, int y, int trans)
  {
    boolean mirrer = false;
    boolean fresh = false;
    rotated = false;
    int givenTrans = trans;
    if (spritePalette[this.id] == -2) return;
    int drawY = y;
    int drawX = x;
    if (this.cellPositionMatrix != null) {
      // With a horizontal flip the offset is mirrored to the far edge: offset 4 on a 40-wide image
      // moves x by 4 - 40 = -36 instead of -4.
      if ((trans & 0x1) > 0) {
        drawX += this.cellPositionMatrix[0] - this.imageWidth;
      } else
        drawX -= this.cellPositionMatrix[0];
      if ((trans & 0x2) > 0) {
        drawY += this.cellPositionMatrix[1] - this.imageHeight;
      } else
        drawY -= this.cellPositionMatrix[1];
    }
    // Anchoring: a 40-wide image with horizontal anchor 1 is shifted left by 20, with anchor 2 by
    // 40.
    int deCoded = decodeTransform(trans);
    int centY = deCoded >> 2;
    int centX = deCoded & 0x3;
    if (centY == 1) drawY -= (this.imageHeight >> 1);
    if (centY == 2) drawY -= this.imageHeight;
    if (centX == 1) drawX -= (this.imageWidth >> 1);
    if (centX == 2) drawX -= this.imageWidth;
    // Images entirely off screen are skipped before any decoding.
    if (drawX <= -this.imageWidth) return;
    if (drawY <= -this.imageHeight) return;
    if (drawX >= screenWidth) return;
    if (drawY >= screenHeight) return;
    int manipulation = 0;
    if ((trans & 0x1) > 0) manipulation += DirectGraphics.FLIP_HORIZONTAL;
    if ((trans & 0x2) > 0) manipulation += DirectGraphics.FLIP_VERTICAL;
    boolean useImage = false;
    boolean fillImage = false;
    if (this.images != null) {
      useImage = true;
    }
    // A negative cacheUsed renders into images[0]; a key below 1 in slot 0 means that image has
    // not been filled yet, so it is filled once from decoded pixels and then blitted.
    if (this.cacheUsed < 0) {
      if (this.rgbXcache[0][this.cacheEntrySize] < 1) {
        fillImage = true;
      } else {
        useImage = true;
      }
    }
    if (!useImage) {
      switch (this.drawMode) {
      case 1: 
        try
        {
          short[] pixels;
          // Without stored pixels the image is decoded on every draw.
          if (this.rgb == null) {
            fresh = true;
            latchColor();
            byte[] palette = getPalette(spritePalette[this.id]);
            colorKey = 0;
            givenTrans = trans;
            // The quarter turns of the load transform and the draw transform are added modulo 4
            // and the load flips kept: base 0x5 and trans 0x4 give (4 + 4) & 0xC = 8, xor 1 = 9.
            if (g != null) givenTrans = (u8(this.baseTransform) & 0xC) + (trans & 0xC) & 0xC ^ u8(this.baseTransform) & 0x3;
            findCacheSlot(givenTrans, -1);
            int len = this.imageWidth * this.imageHeight;
            pixels = tempBuffer(len + 16);
            int nibbleMode = 0;
            // Pixel data starts after four header bytes and a three-byte size; format 3 adds the
            // map count byte and the map between them.
            int dataStart = 7;
            if (this.format == 3) {
              if (colorMaps[this.id] == null) return;
              nibbleMode = 1;
              dataStart += colorMaps[this.id].length + 1;
            }
            // In memory the data is unpacked straight from the resource at the sprite offset;
            // otherwise loadGfx copies the sprite's bytes first.
            if (inMem) {
              unpackRle(resData[resId], null, spriteOffset[this.id] + dataStart, 0, -1, pixels, null, nibbleMode);
            } else {
              loadGfx(this.id);
              unpackRle(spriteData[this.id], null, dataStart, 0, -1, pixels, null, nibbleMode);
            }
            // Palette index 0 is transparent (4095, alpha 0); index c reads the triple at
            // palettePtr + 3(c - 1) and keeps each channel's top nibble. Triple (0xF0, 0x80, 0x10)
            // with alpha 255 becomes 0xF000 + 0xF00 + 0x80 + 0x1 = 0xFF81.
            for (int n = 0; n < len; n++) {
              short col = pixels[n];
              if (this.format == 3) col = u8(colorMaps[this.id][col]);
              if (col > 0) {
                int idx = palettePtr + (col - 1) * 3;
                int r4 = u8(palette[(idx++)]) >> 4;
                int g4 = u8(palette[(idx++)]) >> 4;
                pixels[n] = (short)((u8(palette[idx]) >> 4) + (g4 << 4) + (r4 << 8) + ((alpha & 0xF0) << 8));
              } else {
                pixels[n] = 4095;
              }
            }
          } else {
            pixels = this.rgb;
          }
          // Flips are applied to the pixel array only when there is no Graphics; otherwise
          // drawPixels applies them.
          if ((g == null) && ((givenTrans & 0xF) > 0)) flipPixels(pixels, givenTrans, this.imageWidth, this.imageHeight, mirrer);
          short drawW;
          short drawH;
          if (rotated && fresh) {
            drawW = this.imageHeight;
            drawH = this.imageWidth;
          } else {
            drawH = this.imageHeight;
            drawW = this.imageWidth;
          }
          Graphics g1 = g;
          int cx = drawX;
          int cy = drawY;
          // Filling the cache image draws at its origin and sets the slot key to 1 so later calls
          // blit it.
          if (fillImage) {
            g1 = this.images[0].getGraphics();
            g1.setClip(0, 0, drawW, drawH);
            this.rgbXcache[0][this.cacheEntrySize] = 1;
            useImage = true;
            cx = 0;
            cy = 0;
          }
          DirectUtils.getDirectGraphics(g1).drawPixels(pixels, true, 0, drawW, cx, cy, drawW, drawH, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception e) {}
        break;
      default:
        break;
      }
    }
    if (useImage)
    {
      DirectUtils.getDirectGraphics(g).drawImage(this.images[0], drawX, drawY, 0, manipulation);
    }
  }
  
  /**
   * Grows the shared buffer when it is too small and otherwise returns it unchanged, so contents
   * from an earlier decode remain until overwritten.
   */
  private static short[] tempBuffer(int n) {
    boolean create = false;
    if (buffer == null) { create = true;
    } else if (buffer.length < n) { create = true;
    }
    if (create) { buffer = new short[n];
    }
    return buffer;
  }
  
  /**
   * Sizes cache entries from the largest cell in mode 3, otherwise from the image size.
   */
  void initCache(int cacheSize) {
    int rW;
    int h0;
    if (this.cellMode == 3) {
      rW = maxW();
      h0 = maxH();
    } else {
      rW = getWidth();
      h0 = getHeight();
    }
    setCache(cacheSize, rW, h0);
  }
  
  /**
   * A size of 0 releases the cache and any images; otherwise each entry holds rW*h0 pixels plus
   * key and stamp, so 12x16 cells take 192 + 2 shorts.
   */
  void setCache(int cacheSize, int rW, int h0)
  {
    if (cacheSize == 0) {
      this.rgbXcache = null;
      this.cacheUsed = 0;
      this.images = null;
      collectGarbage();
      return;
    }
    this.cacheUsed = cacheSize;
    this.cacheEntrySize = (rW * h0);
    allocCache(cacheSize);
  }
  
  // each entry keeps its key at [cacheEntrySize] and its last use at [cacheEntrySize + 1]
  void allocCache(int cacheSize) {
    // Keys start at -1, which no computed key matches because keys are masked to 0-32767.
    this.rgbXcache = new short[cacheSize][];
    for (int n = 0; n < cacheSize; n++) {
      this.rgbXcache[n] = new short[this.cacheEntrySize + 2];
      this.rgbXcache[n][this.cacheEntrySize] = -1;
    }
  }
  
  /**
   * For in-memory reading the palette colors are read straight from the resource array.
   */
  private static byte[] inMemPalette(int palette) {
    palettePtr = streamStart + paletteOffset[palette];
    return resData[resId];
  }
  
  /**
   * Neutral settings make changecolor return levels unchanged.
   */
  static void resetCurrentColor() {
    curRed = 256;
    curGreen = 256;
    curBlue = 256;
    curFlags = 0;
  }
  
  /**
   * Returns an array holding palette colors from palettePtr on. In memory with neutral colors the
   * raw resource array is returned; otherwise a recolored copy is looked up in the three-slot
   * cache by its five-byte tag, or built by reading each color, passing its top nibbles through
   * changecolor and storing the results back in the top nibble.
   */
  private byte[] getPalette(int palette) {
    boolean opened = false;
    byte[] original = null;
    if (inMem) {
      original = inMemPalette(palette);
      if ((curRed == 256) && (curGreen == 256) && (curBlue == 256) && ((curFlags & 0x10) == 0)) {
        return original;
      }
    }
    if ((this.paletteCacheHit >= 0) && (isPaletteCached(this.paletteCacheHit, palette))) { return paletteCache[this.paletteCacheHit]; }
    for (int n = 0; n < 3; n++) {
      if (isPaletteCached(n, palette)) { this.paletteCacheHit = n; return paletteCache[n]; }
    }
    int ptr = 5;
    // A tag of five bytes plus three per color: a 16-color palette takes 53 bytes.
    byte[] source = new byte[paletteSize[palette] * 3 + 5];
    // Colors are tagged by value divided by 8, so 256 and 263 share tag 32 and reuse the same
    // cached copy.
    source[0] = (byte)(curRed >> 3 & 0x7F);
    source[1] = (byte)(curGreen >> 3 & 0x7F);
    source[2] = (byte)(curBlue >> 3 & 0x7F);
    int matrixMode = 0;
    if ((curFlags & 0x10) != 0) matrixMode = 1;
    source[3] = (byte)matrixMode;
    source[4] = toByte(palette);
    if (!inMem) {
      // The stream is opened here only if no caller has it open, and then closed again at the end.
      if (!inRead) {
        initStream();
        opened = true;
      }
      // Seek relative to the current position; a backward move makes the next readS reopen the
      // resource and read forward.
      skip(streamStart + paletteOffset[palette] - streamPos);
    }
    for (int n = 0; n < paletteSize[palette]; n++) {
      if (inMem) {
        srcR = (byte)(u8(original[(palettePtr++)]) >> 4);
        srcG = (byte)(u8(original[(palettePtr++)]) >> 4);
        srcB = (byte)(u8(original[(palettePtr++)]) >> 4);
      } else {
        srcR = (byte)(readS() >> 4);
        srcG = (byte)(readS() >> 4);
        srcB = (byte)(readS() >> 4);
      }
      changecolor();
      source[(ptr++)] = toByte(outR << 4);
      source[(ptr++)] = toByte(outG << 4);
      source[(ptr++)] = toByte(outB << 4);
    }
    // Cached copies keep their colors after the five-byte tag.
    palettePtr = 5;
    paletteCacheLast++;
    if (paletteCacheLast >= 3) paletteCacheLast = 0;
    paletteCache[paletteCacheLast] = source;
    this.paletteCacheHit = paletteCacheLast;
    if (opened) closeStream();
    return source;
  }
  
  /**
   * Matches a slot on palette id and latched colors, and on a hit sets palettePtr to 5 so callers
   * index past the tag. Palette ids above 127 are compared in wrapped byte form.
   */
  static boolean isPaletteCached(int slot, int palette) {
    if (paletteCache == null) return false;
    if (paletteCache.length <= slot) return false;
    byte[] tmp = paletteCache[slot];
    if (tmp == null) return false;
    if (tmp[4] != toByte(palette)) return false;
    if (tmp[0] != (curRed >> 3 & 0x7F)) return false;
    if (tmp[1] != (curGreen >> 3 & 0x7F)) return false;
    if (tmp[2] != (curBlue >> 3 & 0x7F)) return false;
    int matrixMode = 0;
    if ((curFlags & 0x10) != 0) matrixMode = 1;
    if (tmp[3] != matrixMode) return false;
    palettePtr = 5;
    return true;
  }
  
  // finds the cache slot holding this frame in the current color, or the least recently used one
  private int findCacheSlot(int transform, int frame) {
    // With cacheUsed 0 it returns -1 and changes nothing; a negative cacheUsed counts as its
    // absolute value.
    int slot = -1;
    if (this.cacheUsed != 0) {
      // Red, green and blue of 256 give 32*5 + 32*25 + 32*125 = 4960, and matrix mode adds 16800.
      // The cell's data offset divided by 4 is added and the sum masked to 15 bits.
      colorKey = (red >> 3) * 5 + (green >> 3) * 25 + (blue >> 3) * 125;
      if ((mode & 0x10) > 0) colorKey += 16800;
      int size = this.cacheUsed;
      if (size < 0) size = -size;
      this.cacheClock++;
      for (int n = 0; (n < size) && (slot == -1); n++) {
        if (((this.cellDataOffset[this.cellDataIndex[frame]] >> 2) + colorKey & 0x7FFF) == this.rgbXcache[n][this.cacheEntrySize]) {
          slot = n;
        }
      }
      if (slot > -1) {
        cacheMissed = false;
      } else {
        // On a miss a slot stamped -1 is taken first; otherwise the slot with the largest age,
        // counted on the 15-bit clock, is replaced.
        int oldest = 0;
        int maxAge = 0;
        for (int n = 0; (n < size) && (slot == -1); n++) {
          if (this.rgbXcache[n][(this.cacheEntrySize + 1)] == -1) {
            slot = n;
          } else {
            int age = (this.cacheClock & 0x7FFF) - (this.rgbXcache[n][(this.cacheEntrySize + 1)] & 0x7FFF);
            // After the clock wraps the age would be negative; it is moved up by 65536 and the
            // stamp reset to 0.
            if (age < 0) {
              this.rgbXcache[n][(this.cacheEntrySize + 1)] = 0;
              age += 65536;
            }
            if (age > maxAge) {
              maxAge = age;
              oldest = n;
            }
          }
        }
        if (slot == -1) slot = oldest;
      }
      // The chosen slot gets the current stamp whether it was a hit or a replacement.
      this.rgbXcache[slot][(this.cacheEntrySize + 1)] = ((short)(this.cacheClock & 0x7FFF));
    }
    return slot;
  }
  
  /**
   * Draws cell i at x,y after remapping, offsets, anchoring and culling. Stored pixels in rgbX are
   * drawn directly; lazy sheets unpack the cell from the resource, convert it through the palette
   * and then cache it, store it (no Graphics) or draw it from the shared buffer. With a negative
   * cacheUsed the cell goes into the slot's Image, which is then blitted.
   */
  private void drawCell(Graphics g, int i, int x, int y, int transform) {
    if (spritePalette[this.id] == -2) return;
    // Grid tables map frame numbers through the bytes from offset 8; 255 marks an empty frame, and
    // frames past the count in byte 0 draw nothing.
    if (this.sheetType == 1) {
      if (i >= u8(this.frameTable[0])) return;
      i = u8(this.frameTable[(i + 8)]);
      if (i == 255) return;
      u8(this.frameTable[1]);
    } else if (i >= this.cellCount) { return; }
    if (this.cellPositionMatrix != null) {
      if ((transform & 0x1) > 0) {
        x += this.cellPositionMatrix[(i << 1)] - this.cellW;
      } else
        x -= this.cellPositionMatrix[(i << 1)];
      if ((transform & 0x2) > 0) {
        y += this.cellPositionMatrix[((i << 1) + 1)] - this.cellH;
      } else {
        y -= this.cellPositionMatrix[((i << 1) + 1)];
      }
    }
    int deCoded = decodeTransform(transform);
    int centY = deCoded >> 2;
    int centX = deCoded & 0x3;
    if (centY == 1) y -= (this.cellH >> 1);
    if (centY == 2) y -= this.cellH;
    if (centX == 1) x -= (this.cellW >> 1);
    if (centX == 2) { x -= this.cellW;
    }
    // Sprite ids 84 to 91 are not culled against the screen.
    if (this.id < 84 | this.id > 91) {
      if (x <= -this.cellW) return;
      if (y <= -this.cellH) return;
      if (x >= screenWidth) return;
      if (y >= screenHeight) { return;
      }
    }
    if (i >= this.cellCount) { return;
    }
    int manipulation = 0;
    int cellTransform = transform;
    // The same combination of load and draw rotation as in drawWhole, used when a lazy cell is
    // drawn straight to a Graphics.
    if ((this.images == null) && (g != null) && (this.rgbX == null) && 
      (this.sheetType == -3)) {
      cellTransform = (this.baseTransform & 0xC) + (transform & 0xC) & 0xC ^ this.baseTransform & 0x3;
    }
    if ((transform & 0x1) > 0) manipulation |= DirectGraphics.FLIP_HORIZONTAL;
    if ((transform & 0x2) > 0) manipulation |= DirectGraphics.FLIP_VERTICAL;
    // Rotation bits 2-3 hold quarter turns: 8 becomes 2 times ROTATE_90.
    if ((cellTransform & 0xC) > 0) { manipulation += (cellTransform & 0xC) / 4 * DirectGraphics.ROTATE_90;
    }
    // Prepared images without a cache are blitted directly.
    if ((this.cacheUsed == 0) && (this.images != null)) {
      DirectUtils.getDirectGraphics(g).drawImage(this.images[i], x, y, 0, manipulation);
      return;
    }
    int slot = -1;
    cacheMissed = true;
    rotated = false;
    short[] pixels;
    // Lazy cells are unpacked when storing (no Graphics) or when no stored copy exists.
    if ((this.sheetType == -3) && ((g == null) || (this.rgbX == null))) {
      if (g == null) this.cacheUsed = 0;
      boolean onTheFly = false;
      colorKey = 0;
      slot = findCacheSlot(cellTransform, i);
      // Frames whose size bytes fall outside the table are ignored.
      if (7 + (i << 1) > this.frameTable.length) { return;
      }
      this.cellW = u8(this.frameTable[(6 + (i << 1))]);
      this.cellH = u8(this.frameTable[(7 + (i << 1))]);
      if (g == null) {
        slot = -1;
        cacheMissed = true;
      }
      // The decode target is the cache slot when there is one, a new array when storing, or the
      // shared temp buffer otherwise.
      if (cacheMissed) {
        int size = u8(this.frameTable[2]) * u8(this.frameTable[3]);
        short[] data;
        if ((slot != -1) && (this.cacheUsed >= 0)) {
          data = this.rgbXcache[slot];
        } else if (g == null) {
          data = new short[size];
        } else {
          data = tempBuffer(size);
          onTheFly = true;
        }
        // The slot key is written before decoding, so the next lookup for this cell and color
        // hits.
        if (slot != -1) this.rgbXcache[slot][this.cacheEntrySize] = ((short)((this.cellDataOffset[this.cellDataIndex[i]] >> 2) + colorKey & 0x7FFF));
        // Byte 4 of frameTable counts rows during conversion, starting at -1.
        this.frameTable[4] = -1;
        if (this.cellDataIndex[i] > this.cellDataOffset.length) { return;
        }
        int nibbleMode = 0;
        if (this.format == 3) nibbleMode = 1;
        if (inMem) {
          unpackRle(resData[resId], null, this.cellDataOffset[this.cellDataIndex[i]], 0, -1, data, null, nibbleMode);
        } else {
          loadGfx(this.id);
          // Cell offsets are absolute, so the sprite start is subtracted to index the copied
          // sprite bytes.
          unpackRle(spriteData[this.id], null, this.cellDataOffset[this.cellDataIndex[i]] - spriteOffset[this.id], 0, -1, data, null, nibbleMode);
        }
        int dst = 0;
        int src = 0;
        latchColor();
        byte[] palette = getPalette(spritePalette[this.id]);
        // Packed rows are sheetWidth wide; each row's first cellW entries are converted in place
        // and the rest skipped. With sheetWidth 16 and cellW 10, six entries per row are skipped,
        // and the write index never passes the read index, so no unread entry is overwritten.
        short sheetWidth = u8(this.frameTable[2]);
        for (int row = 0; row < this.cellH; row++) {
          this.frameTable[4]++;
          for (int x0 = 0; x0 < this.cellW; x0++) {
            short col = data[src];
            if (colorMaps[this.id] != null) col = u8(colorMaps[this.id][col]);
            if (col > 0) {
              int idx = palettePtr + (col - 1) * 3;
              int r4 = u8(palette[(idx++)]) >> 4;
              int g4 = u8(palette[(idx++)]) >> 4;
              data[dst] = (short)((u8(palette[idx]) >> 4) + (g4 << 4) + (r4 << 8) + ((alpha & 0xF0) << 8));
            } else {
              data[dst] = 4095;
            }
            dst++;
            src++;
          }
          src += (sheetWidth - this.cellW);
        }
        // Stored cells are flipped in the array, since no drawPixels call applies the flip later.
        if ((g == null) && ((transform & 0xF) > 0)) { flipPixels(data, cellTransform, this.cellW, this.cellH, onTheFly);
        }
        if (g == null) { this.rgbX[i] = data;
          return;
        }
        pixels = data;
      } else { pixels = this.rgbXcache[slot];
      }
    } else {
      pixels = this.rgbX[i];
    }
    try {
      // With a negative cacheUsed the slot image is cleared to transparent and redrawn only on a
      // miss, then blitted clipped to the cell rectangle, which remains the clip afterwards.
      if (this.cacheUsed < 0) {
        if (cacheMissed) {
          Graphics g1 = this.images[slot].getGraphics();
          DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
          g1.setClip(0, 0, this.cellW, this.cellH);
          dg.setARGBColor(0);
          g1.fillRect(0, 0, this.cellW, this.cellH);
          dg.drawPixels(pixels, true, 0, this.cellW, 0, 0, this.cellW, this.cellH, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
      } else { DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, this.cellW, x, y, this.cellW, this.cellH, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
      if (this.cacheUsed < 0) {
        g.setClip(x, y, this.cellW, this.cellH);
        DirectUtils.getDirectGraphics(g).drawImage(this.images[slot], x, y, 0, manipulation);
      }
    } catch (Exception e) {}
  }
  
  /**
   * Flips a width x height pixel array in place: bit 0 mirrors each row, bit 1 reverses the row
   * order. Bit 3 adds three to the two flip bits modulo 4, so 0 becomes 3 (both), 1 becomes 0, 2
   * becomes 1 and 3 becomes 2.
   */
  private static void flipPixels(short[] rgb, int transform, int width, int height, boolean mirrer) {
    int flip = transform & 0x3;
    if ((transform & 0x8) > 0) flip = flip + 3 & 0x3;
    if ((flip & 0x1) > 0) {
      for (int row = 0; row < height; row++) {
        int nh = row * width;
        for (int x0 = 0; x0 < width >> 1; x0++) {
          int nw = width - x0 - 1 + nh;
          short tmp = rgb[(x0 + nh)];
          rgb[(x0 + nh)] = rgb[nw];
          rgb[nw] = tmp;
        }
      } }
    if ((flip & 0x2) > 0) {
      for (int row = 0; row < height >> 1; row++) {
        int nh = row * width;
        int nh2 = (height - 1 - row) * width;
        for (int x0 = 0; x0 < width; x0++) {
          short tmp = rgb[(x0 + nh)];
          rgb[(x0 + nh)] = rgb[(x0 + nh2)];
          rgb[(x0 + nh2)] = tmp;
        }
      }
    }
  }
  
  /**
   * Sets the color multipliers or, with flag 0x10, the packed matrix rows that changecolor reads;
   * they act from the next latchColor on.
   */
  static void setColor(int red1, int green1, int blue1) {
    red = red1;
    green = green1;
    blue = blue1;
  }
  
  /**
   * Replaces all mode flags, while addMode ORs flags in; both persist until resetRenderState.
   */
  static void setMode(int mode1) { mode = mode1; }
  
  static void addMode(int mode1) { mode |= mode1; }
  
  /**
   * Restores neutral color, no flags, the stored size and full alpha.
   */
  static void resetRenderState()
  {
    red = 256;
    green = 256;
    blue = 256;
    mode = 0;
    dstWidth = -1;
    dstHeight = -1;
    alpha = 255;
  }
  
  /**
   * Moves the pending cell settings into this sprite and clears the request.
   */
  private void takeCellMode() {
    this.cellMode = nextCellMode;
    nextCellMode = 0;
    this.cellW = spriteWidth;
    this.cellH = spriteHeight;
  }
  
  static void collectGarbage() {
    System.gc();
  }
  
  static void idle() {}
  
  /**
   * Returns the width and height of sprite id, each up to 12 bits, read from its header. A
   * high-bits byte adds its low nibble above the width and its high nibble above the height: low
   * width 64 with high byte 0x11 gives 320, and low height 0 gives 256. Any read failure yields
   * -1, -1.
   */
  static short[] readDimensions(int id, boolean gridSize) {
    short[] result = new short[2];
    readHeader();
    try {
      int gap = spriteOffset[id] - streamPos;
      if (gap > 0) skip(gap);
      result[0] = (short)readS();
      result[1] = (short)readS();
      if (spritePalette[id] != -1) {
        short b = (short)readS();
        result[0] += (b & 0xF) << 8;
        result[1] += (b & 0xF0) << 4;
      }
      // The format byte is read whether or not gridSize is set, since & does not short-circuit.
      // For a grid table the count byte is skipped and 27 bytes read; the size becomes the product
      // of the bytes at positions 5 and 3 for the width and 6 and 4 for the height.
      if (gridSize & toByte(readS()) == -1) {
        readS();
        byte[] bx = new byte[28];
        for (int x0 = 0; x0 < 27; x0++) {
          bx[(x0 + 1)] = toByte(readS());
        }
        result[0] = ((short)(u8(bx[5]) * u8(bx[3])));
        result[1] = ((short)(u8(bx[6]) * u8(bx[4])));
      }
    } catch (Exception e) {
      result[0] = -1;
      result[1] = -1;
    }
    return result;
  }
  
  /**
   * Opens the resource and reads the header once: sprite and palette counts, one byte per sprite,
   * a three-byte little-endian offset and a palette byte per sprite, then one size per palette.
   * Later calls reopen and skip to streamStart. Failures are ignored and leave the header
   * unloaded.
   */
  static void readHeader() {
    try {
      initStream();
      if (headerLoaded) {
        skip(streamStart);
        return;
      }
      spriteCount = readS();
      paletteCount = readS();
      for (int rover = 0; rover < spriteCount; rover++) {
        createOnLoad[rover] = toByte(readS());
      }
      spritePalette = new short[spriteCount];
      spriteOffset = new int[spriteCount + 1];
      for (int rover = 0; rover < spriteCount; rover++) {
        // Little-endian 24-bit value: bytes 0x10, 0x27, 0x00 give 10000.
        spriteOffset[rover] = readS() + (readS() << 8) + (readS() << 16);
        spritePalette[rover] = ((short)readS());
      }
      spriteOffset[spriteCount] = 766338;
      paletteSize = new short[paletteCount];
      paletteOffset = new short[paletteCount];
      for (int rover = 0; rover < paletteCount; rover++) {
        paletteSize[rover] = (short)readS();
      }
      streamStart = streamPos;
      int offset = 0;
      // Palette offsets accumulate three bytes per color: sizes 16 and 32 give offsets 0 and 48.
      for (int rover = 0; rover < paletteCount; rover++) {
        paletteOffset[rover] = ((short)offset);
        offset += paletteSize[rover] * 3;
      }
      headerLoaded = true;
    } catch (Exception e) {}
  }
  
  /**
   * Reads sprite spriteId's header and pixels and converts them to 4444 ARGB arrays in this
   * sprite's cell layout, recolored with r, g, b and flags; width and height of -1 keep the stored
   * size. Lazy sheets and deferred whole images stop after their tables and leave pixel decoding
   * to drawing.
   */
  private void loadSingle(int spriteId, byte[] imageData, int r, int g, int b, int width, int height, int flags)
  {
    if (nextCellMode == 1) takeCellMode();
    int cellsUsed = 0;
    int cellPixel = 0;
    readHeader();
    short paletteId = spritePalette[spriteId];
    // The palette is fetched without recoloring so R, G and B start from the stored levels; index
    // 0 stays 0 for transparency.
    resetCurrentColor();
    byte[] palette = getPalette(paletteId);
    byte[] R = new byte[paletteSize[paletteId] + 1];
    byte[] G = new byte[paletteSize[paletteId] + 1];
    byte[] B = new byte[paletteSize[paletteId] + 1];
    int ptr = palettePtr;
    for (int n = 1; n <= paletteSize[paletteId]; n++) {
      R[n] = ((byte)(u8(palette[ptr++]) >> 4));
      G[n] = ((byte)(u8(palette[ptr++]) >> 4));
      B[n] = ((byte)(u8(palette[ptr++]) >> 4));
    }
    short fullW;
    short fullH;
    try {
      int gap = spriteOffset[spriteId] - streamPos;
      if (gap > 0) { skip(gap);
      }
      short lowW = (short)readS();
      short lowH = (short)readS();
      readw = lowW;
      readh = lowH;
      short highBits = (short)readS();
      // Twelve-bit sizes: the high byte's low nibble extends the width and its high nibble the
      // height.
      fullW = ((short)(lowW + ((highBits & 0xF) << 8)));
      fullH = ((short)(lowH + ((highBits & 0xF0) << 4)));
      this.format = (byte)readS();
      // A grid table follows the -1 marker: its count, count + 7 more bytes, then the real format
      // byte.
      if (this.format == -1) {
        this.sheetType = 1;
        int count = readS();
        this.frameTable = new byte[count + 8];
        for (int n = 0; n < count + 7; n++) {
          this.frameTable[(n + 1)] = toByte(readS());
        }
        this.frameTable[0] = toByte(count);
        this.format = (byte)readS();
      }
      // A variable-cell table holds a 16-bit count, the box size and a width and height per cell,
      // then the real format byte. Cells stack vertically: a 16x20 box with five cells, one of
      // width 0, gives 16x80.
      if ((this.format == -2) || (this.format == -3)) {
        this.sheetType = this.format;
        int countLow = readS();
        int countHigh = readS();
        int count = (countHigh << 8) + countLow;
        this.frameTable = new byte[(count << 1) + 6];
        for (int n = 4; n < count + count + 6; n++) {
          this.frameTable[n] = toByte(readS());
        }
        this.frameTable[0] = toByte(countLow);
        this.frameTable[1] = toByte(countHigh);
        this.frameTable[2] = this.frameTable[4];
        this.frameTable[3] = this.frameTable[5];
        this.format = (byte)readS();
        fullW = u8(this.frameTable[2]);
        for (int n = 0; n < count; n++) {
          if (this.frameTable[(6 + (n << 1))] != 0) cellsUsed++;
        }
        fullH = ((short)(u8(this.frameTable[3]) * cellsUsed));
      }
      // With rotation flag 0x4 the stored sides are swapped when no size is requested.
      if (width == -1) {
        if ((flags & 0x4) > 0) this.imageWidth = fullH; else
          this.imageWidth = fullW;
      } else this.imageWidth = ((short)width);
      if (height == -1) {
        if ((flags & 0x4) > 0) this.imageHeight = fullW; else
          this.imageHeight = fullH;
      } else this.imageHeight = ((short)height);
      if (width < 0) drawWidth = fullW;
      else drawWidth = width;
      if (height < 0) drawHeight = fullH;
      else drawHeight = height;
    } catch (Exception e) {
      return;
    }
    // 256 spare bytes on top of the stored pixel count.
    int bufferSize = fullW * fullH + 256;
    int mapLength = 0;
    byte[] colorMap = null;
    boolean maskUsed = false;
    byte[] mask = null;
    byte[] maskedMap = null;
    if (this.format == 3) {
      byte[][] t = readMap();
      colorMap = t[0];
      maskedMap = t[1];
      mask = t[2];
      maskUsed = mask != null;
      mapLength = colorMap.length;
    }
    // Lazy sheets only record where each stored cell's data lies, as a 16-bit little-endian
    // distance from the entry's own position. A width-0 cell shares the data index of the cell
    // after it, so widths (8, 0, 8) map to entries 0, 1, 1.
    if (this.sheetType == -3) {
      this.cellDataOffset = new int[cellsUsed];
      for (int n = 0; n < cellsUsed; n++) {
        this.cellDataOffset[n] = streamPos;
        this.cellDataOffset[n] += readS();
        this.cellDataOffset[n] += (readS() << 8);
      }
      this.cellDataIndex = new short[this.cellCount];
      int dataIndex = 0;
      for (int n = 0; n < this.cellCount; n++) {
        this.cellDataIndex[n] = ((short)dataIndex);
        if (this.frameTable[(6 + (n << 1))] != 0) dataIndex++;
      }
      return;
    }
    // Deferred whole images keep the stored size and only the raw bytes; drawWhole decodes them.
    if (((flags & 0x40000) > 0) && (this.cellMode == 0)) {
      this.imageWidth = fullW;
      this.imageHeight = fullH;
      if (!inMem) loadGfx(this.id);
      return;
    }
    // Requested sizes are kept at least 1x1.
    if (this.imageWidth < 1) this.imageWidth = 1;
    if (this.imageHeight < 1) { this.imageHeight = 1;
    }
    int sourceSize = readS() + (readS() << 8) + (readS() << 16);
    byte[] source = new byte[bufferSize];
    int nibbleMode = 0;
    if (this.format == 3) nibbleMode = 1;
    // In memory the data is unpacked from the resource; from a stream the sprite's whole byte
    // range is copied first.
    if (inMem) {
      unpackRle(resData[resId], source, streamPos, 0, sourceSize, null, null, nibbleMode);
    } else {
      byte[] temp = new byte[spriteOffset[spriteId + 1] - spriteOffset[spriteId]];
      for (int n = 0; n < temp.length; n++) {
        temp[n] = toByte(readS());
      }
      unpackRle(temp, source, 0, 0, sourceSize, null, null, nibbleMode);
    }
    if (maskUsed) {
      // give every masked palette entry a code that is not used by the normal map
      int nextCode = mapLength + 4;
      // Map {0, 3, 5} with next code 7 gives masked codes 1, 2 and 7, since 3 is already used by
      // the map; the final pass turns the first back to 0, giving {0, 2, 7}.
      for (int n = 0; n < mapLength; n++) {
        maskedMap[n] = toByte(n + 1);
        boolean unique;
        do {
          unique = true;
          for (int j = 0; j < mapLength; j++) {
            if (maskedMap[n] == colorMap[j]) {
              unique = false;
              maskedMap[n] = toByte(nextCode++);
            }
          }
        } while (!unique);
      }
      for (int n = 0; n < mapLength; n++) if (colorMap[n] == 0) maskedMap[n] = 0;
    }
    curRed = r;
    curGreen = g;
    curBlue = b;
    curFlags = flags;
    // With a mask only the masked copies are recolored, at their new codes, so unmasked pixels
    // keep the stored colors; without a mask the whole palette is recolored.
    if (maskUsed) {
      for (int n = 0; n < mapLength; n++) {
        if (colorMap[n] != 0) {
          short index = u8(colorMap[n]);
          srcR = R[index];
          srcG = G[index];
          srcB = B[index];
          changecolor();
          short target = u8(maskedMap[n]);
          R[target] = outR;
          G[target] = outG;
          B[target] = outB;
        }
      }
    } else {
      for (int n = 1; n <= paletteSize[paletteId]; n++) {
        srcR = R[n];
        srcG = G[n];
        srcB = B[n];
        changecolor();
        R[n] = outR;
        G[n] = outG;
        B[n] = outB;
      }
    }
    int col = 0;
    int pixelIndex = 0;
    // Variable cells are laid out as one column with one row per cell.
    if (this.cellMode == 3) {
      this.cellCount = u8(this.frameTable[0]) + (u8(this.frameTable[1]) << 8);
      this.rows = this.cellCount;
      this.columns = 1;
    }
    // A 50x32 image with 16x16 cells gives 4 columns and 2 rows, 8 cells; edge cells keep zero
    // pixels where the image ends.
    if (this.cellMode == 1) {
      this.columns = ceilDiv(this.imageWidth, this.cellW);
      this.rows = ceilDiv(this.imageHeight, this.cellH);
      this.cellCount = this.columns * this.rows;
      this.rgbX = new short[this.cellCount][];
      for (int n = 0; n < this.cellCount; n++) {
        this.rgbX[n] = new short[this.cellW * this.cellH];
        collectGarbage();
      }
    }
    if (this.cellMode == 0) {
      this.rgb = new short[this.imageWidth * this.imageHeight];
    }
    if (this.cellMode == 3) {
      this.frameTable[4] = -1;
      this.frameTable[5] = 0;
    }
    for (short y0 = 0; y0 < this.imageHeight; y0++) {
      if (this.cellMode == 3) {
        this.frameTable[4]++;
      }
      for (short x0 = 0; x0 < this.imageWidth; x0++) {
        int sx = x0;
        int sy = y0;
        // Flags 1 and 2 mirror the source coordinates.
        if ((flags & 0x1) == 1) sx = this.imageWidth - 1 - x0;
        if ((flags & 0x2) == 2) sy = this.imageHeight - 1 - y0;
        if (this.format == 4) {
          col = source[sx + sy * fullW];
        }
        if (this.format == 3) {
          boolean masked = false;
          // Columns beyond the stored width, from a larger requested width, are transparent.
          if (sx < fullW) {
            byte index = source[sx + sy * fullW];
            if (maskUsed) {
              // One mask bit per pixel, lowest bit first: pixel 13 uses bit 5 of mask byte 1.
              int bit = sx + sy * fullW;
              int shift = bit & 0x7;
              int byteIndex = bit - shift >> 3;
              byte bitMask;
              if (shift < 7) {
                bitMask = (byte)(1 << shift);
              } else {
                bitMask = -128;
              }
              if ((mask[byteIndex] & bitMask) != 0) {
                masked = true;
              }
            }
            // Indices past the map use its first entry.
            if (index >= colorMap.length) {
              col = u8(colorMap[0]);
            } else if (masked) {
              col = u8(maskedMap[index]);
            } else {
              col = u8(colorMap[index]);
            }
          } else {
            col = 0;
          }
        }
        if (col < 0) col += 256;
        // Values above 143 count as transparent.
        if (col > 143) col = 0;
        // Flag 0x1000 clears every pixel whose x + y is odd, a checkerboard.
        if ((flags & 0x1000) != 0 && (x0 + y0 & 0x1) == 1) col = 0;
        if (changemap) {
          for (int n = 0; n < changepos.length >> 1; n++) {
            if (changepos[n << 1] == x0 && changepos[(n << 1) + 1] == y0) {
              if (col == 0) {
                colors[n] = 4095;
              } else {
                // Levels become 8888 ARGB with each nibble in the upper half of its byte and alpha
                // 0xFF: R 15, G 8, B 1 give 0xFFF08010.
                colors[n] = (B[col] << 4) + (G[col] << 12) + (R[col] << 20) - 16777216;
              }
            }
          }
        }
        if (this.cellMode == 1) {
          // Pixel (20, 5) with 16x16 cells and 4 columns lands in cell 1 at index 5*16 + 4 = 84.
          int cy = y0 % this.cellH;
          int cx = x0 % this.cellW;
          cellPixel = cy * this.cellW + cx;
          int cell = (y0 - cy) / this.cellH * this.columns + (x0 - cx) / this.cellW;
          if (col > 0) {
            if (B[col] > 15) B[col] = 15;
            if (G[col] > 15) G[col] = 15;
            if (R[col] > 15) R[col] = 15;
            // 4444 ARGB: the alpha nibble, then red, green and blue levels.
            this.rgbX[cell][cellPixel] = (short)(B[col] + (G[col] << 4) + (R[col] << 8) + ((alpha & 0xF0) << 8));
          } else {
            this.rgbX[cell][cellPixel] = 4095;
          }
        }
        if (this.cellMode == 0) {
          if (col > 0) {
            if (B[col] > 15) B[col] = 15;
            if (G[col] > 15) G[col] = 15;
            if (R[col] > 15) R[col] = 15;
            this.rgb[pixelIndex++] = (short)(B[col] + (G[col] << 4) + (R[col] << 8) + ((alpha & 0xF0) << 8));
          } else {
            this.rgb[pixelIndex++] = 4095;
          }
        }
        if (this.cellMode == 3) {
          // frameTable[4] is the row inside the current cell, frameTable[5] the current cell
          if (u8(this.frameTable[4]) >= u8(this.frameTable[3])) {
            this.frameTable[4] = 0;
            this.frameTable[5]++;
            cellPixel = 0;
          }
          this.cellW = u8(this.frameTable[6 + (u8(this.frameTable[5]) << 1)]);
          this.cellH = u8(this.frameTable[7 + (u8(this.frameTable[5]) << 1)]);
          // At the first pixel of each cell, entries of width 0 are passed over so pixels go to
          // the next real cell.
          if (this.frameTable[4] == 0 && x0 == 0) {
            do {
              if (this.cellW == 0) {
                this.frameTable[5]++;
              }
              this.cellW = u8(this.frameTable[6 + (u8(this.frameTable[5]) << 1)]);
              this.cellH = u8(this.frameTable[7 + (u8(this.frameTable[5]) << 1)]);
            } while (this.cellW == 0);
          }
          if (this.rgbX[u8(this.frameTable[5])] == null) {
            this.rgbX[u8(this.frameTable[5])] = new short[this.cellW * this.cellH];
          }
          // Only the part of each box row inside the cell's own width and height is stored; the
          // rest of the box is dropped.
          if (x0 < this.cellW && u8(this.frameTable[4]) < this.cellH) {
            if (B[col] > 15) B[col] = 15;
            if (G[col] > 15) G[col] = 15;
            if (R[col] > 15) R[col] = 15;
            if (col > 0) {
              this.rgbX[u8(this.frameTable[5])][cellPixel] = (short)(B[col] + (G[col] << 4) + (R[col] << 8)
                  + ((alpha & 0xF0) << 8));
            } else {
              this.rgbX[u8(this.frameTable[5])][cellPixel] = 4095;
            }
            cellPixel++;
          }
        }
      }
    }
    changemap = false;
  }
  
  /**
   * Reads this sprite's color map: a count byte, then that many bytes into the existing map for
   * this id or a new one. A count of 127 first introduces a pixel mask: a second count for the
   * map, then run lengths of alternating 0 and 1 bits starting with 0. Returns the map, an empty
   * masked map of that count, and the mask, which is null without one.
   */
  byte[][] readMap()
  {
    byte[] map = null;
    byte[] mask = null;
    byte[] maskedMap = null;
    boolean fresh = false;
    if (colorMaps[this.id] == null) {
      fresh = true;
    } else { map = colorMaps[this.id];
    }
    mapReadOnLoad[this.id] = fresh;
    try {
      int count = readS();
      if (count == 127) {
        // One bit per pixel, rounded up: 10x3 pixels need (30 + 8) >> 3 = 4 bytes.
        mask = new byte[readw * readh + 8 >> 3];
        count = readS();
        maskedMap = new byte[count];
        byte bitValue = 0;
        int bit = 0;
        int run;
        do {
          run = readS();
          // A run of 0 only switches the bit value, so a mask can start with ones; 255 ends the
          // runs.
          if ((run < 255) && (run > 0))
          {
            do {
              int shift = bit & 0x7;
              int byteIndex = bit - shift >> 3;
              byte bitMask;
              if (shift < 7) {
                bitMask = (byte)(1 << shift);
              } else { bitMask = -128;
              }
              if (shift == 0) mask[byteIndex] = 0;
              if (bitValue > 0) { mask[byteIndex] += bitMask;
              }
              bit++;
            } while ((--run > 0) && (bit < mask.length << 3));
          }
          bitValue = (byte)((byte)(bitValue + 1) & 0x1);
        } while ((run < 255) && (bit < mask.length << 3));
        // When the runs stop because the mask is full, one more byte is read, keeping the position
        // the same as when 255 ended the loop.
        if (run < 255) { readS();
        }
      }
      if (fresh) map = new byte[count];
      for (int n = 0; n < count; n++) {
        map[n] = toByte(readS());
      }
    } catch (Exception e) {}
    byte[][] result = new byte[3][];
    result[0] = map;
    colorMaps[this.id] = map;
    result[1] = maskedMap;
    result[2] = mask;
    return result;
  }
  
  /**
   * Unpacks run-length data into each non-null target among dst, dst2 and dst3 from pDest on, and
   * returns the index after the last value written. In byte mode 127 ends the data, a code above
   * 127 copies code - 127 literal values and a lower code repeats the next value code + 2 times:
   * 0x82 A B C gives A B C, 0x05 V gives V seven times. If the very first code is 255, a 24-bit
   * length and that many raw values follow. Nibble mode (type bit 0) uses 7 and 15 instead.
   */
  public static int unpackRle(byte[] source, byte[] dst, int start, int pDest, int pLen, short[] dst2, int[] dst3, int type)
  {
    boolean end = false;
    int out = pDest;
    int pos = start;
    int bits = 8;int endCode = 127;
    if ((type & 0x1) > 0) { pos = 0;bits = 4;endCode = 7;
    }
    boolean dst_b = dst != null;
    boolean dst_s = dst2 != null;
    boolean dst_i = dst3 != null;
    boolean first = true;
    try
    {
      do {
        int code;
        if ((type & 0x1) > 0) { code = nibble(source, start, pos++);
        } else {
          code = u8(source[(pos++)]);
        }
        if ((first) && (code == (1 << bits) - 1)) {
          // raw block with a 24-bit length
          int base = (type & 0x1) > 0 ? start : 0;
          int count = u8(source[(base + pos++)]) + (u8(source[(base + pos++)]) << 8) + (u8(source[(base + pos++)]) << 16);
          // In nibble mode the length comes from bytes 1-3 after start, and pos becomes 8, so raw
          // nibbles begin at byte start + 4.
          if ((type & 0x1) > 0) pos <<= 1;
          do {
            short value;
            if ((type & 0x1) > 0) { value = nibble(source, start, pos++);
            } else {
              value = u8(source[(pos++)]);
            }
            if (dst_i) dst3[out] = value;
            if (dst_s) dst2[out] = ((short)value);
            if (dst_b) dst[out] = toByte(value);
            out++;
          } while (--count > 0);
          return out;
        }
        first = false;
        if (code == endCode) {
          end = true;
        } else if (code > endCode) {
          int count = code - endCode;
          do {
            short value;
            if ((type & 0x1) > 0) value = nibble(source, start, pos++);
            else
              value = u8(source[(pos++)]);
            if (dst_i) dst3[out] = value;
            if (dst_s) dst2[out] = ((short)value);
            if (dst_b) dst[out] = toByte(value);
            out++;
          } while (--count > 0);
        } else {
          code += 2;
          short value;
          if ((type & 0x1) > 0) value = nibble(source, start, pos++);
          else
            value = u8(source[(pos++)]);
          do {
            if (dst_i) dst3[out] = value;
            if (dst_s) dst2[out] = ((short)value);
            if (dst_b) dst[out] = toByte(value);
            out++;
          } while (--code > 0);
        }
      } while (!end);
    } catch (Exception e) {
      // Errors such as running past an array end are printed and the count written so far is
      // returned.
      System.out.println("ERROR " + e + ", in rle_depack");
    }
    return out;
  }
  
  /**
   * Selects the resource and forces readHeader to read its header again; index must be 0 with the
   * current array sizes.
   */
  static void setInputStream(String fileName, int index, int size) {
    resFile = fileName;
    resId = ((short)index);
    resSize[index] = size;
    headerLoaded = false;
  }
  
  /**
   * Prepares reading from position 0. An open stream only has its position reset, which makes
   * readS reopen the resource if the cached block starts later. In memory the whole resource is
   * copied once into resData, 256 bytes per step, switching to the next lettered part after 65536
   * bytes. For streams the counters are set so the first readS opens part 'A'.
   */
  static void initStream() {
    if ((!inMem) && (inRead)) {
      streamPos = 0;
      return;
    }
    if (inMem) {
      if (!resLoaded[resId]) {
        if (cachedReadMem == null) {
          cachedReadMem = new byte[cacheSize];
        }
        chunkNo = 0;
        chunkBytes = 0;
        chunk = 'A';
        InputStream stream = openResource(resFile + chunk);
        try {
          resData[resId] = new byte[resSize[resId]];
          resLoaded[resId] = true;
          streamPos = 0;
          while (streamPos < resSize[resId]) {
            if (chunkBytes == 65536) {
              chunkNo++;
              chunkBytes = 0;
              chunk++;
              stream.close();
              stream = openResource(resFile + chunk);
            }
            stream.read(cachedReadMem);
            // The last step copies only up to resSize.
            for (int n = 0; (n < cacheSize) && (streamPos + n < resSize[resId]); n++) {
              resData[resId][(streamPos + n)] = cachedReadMem[n];
            }
            chunkBytes += cacheSize;
            streamPos += cacheSize;
          }
          stream.close();
        } catch (Exception e) {}
      }
    } else
    {
      readMemIn = 0 - cacheSize;
      chunkNo = -1;
      chunkBytes = 65536;
      chunk = '@';
      inRead = true;
      if (cachedReadMem == null) {
        cachedReadMem = new byte[cacheSize];
      }
      try {
        is.read(cachedReadMem);
      } catch (Exception e) {}
    }
    streamPos = 0;
  }
  
  /**
   * Returns the byte at streamPos as 0-255 and advances. In memory, positions past the size read
   * 0. From a stream, a position before the cached block reopens the resource and reads forward
   * from the start; a later one reads whole blocks until it is reached, moving to the next part
   * every 65536 bytes.
   */
  static int readS() {
    int cbyte = 0;
    if (inMem) {
      if (streamPos >= resSize[resId]) return cbyte;
      cbyte = resData[resId][streamPos];
    } else {
      int offset = streamPos - readMemIn;
      if (offset < 0) {
        int savedPos = streamPos;
        closeStream();
        initStream();
        streamPos = savedPos;
        offset = streamPos - readMemIn;
      }
      while (offset >= cacheSize) {
        try {
          if (chunkBytes == 65536) {
            chunkNo++;
            chunkBytes = 0;
            chunk++;
            try {
              if (is != null) is.close();
            } catch (Exception e) {}
            is = openResource(resFile + chunk);
          }
          is.read(cachedReadMem);
          readMemIn += cacheSize;
          chunkBytes += cacheSize;
          offset -= cacheSize;
        } catch (Exception e) {}
      }
      cbyte = cachedReadMem[offset];
    }
    streamPos++;
    if (cbyte < 0) cbyte += 256;
    return cbyte;
  }
  
  /**
   * Moves the position only; readS fetches whatever lies at the new place, so negative values seek
   * backward.
   */
  static void skip(int i) { streamPos += i; }
  
  /**
   * Also drops the block cache, so the next initStream allocates it again.
   */
  static void closeStream() {
    if (is != null) {
      try {
        is.close();
      } catch (Exception e) {}
    }
    is = null;
    cachedReadMem = null;
    inRead = false;
    collectGarbage();
  }
  
  /**
   * Frees a sprite's copied bytes; loadGfx reads them again when needed.
   */
  static void clearFrame(int resourceId) {
    spriteData[resourceId] = null;
    collectGarbage();
  }
  
  /**
   * Copies the bytes from spriteId's offset up to the next sprite's offset into spriteData, unless
   * reading in memory or already copied. The stream is opened and closed here only when no caller
   * holds it open.
   */
  static void loadGfx(int spriteId) {
    if (inMem) return;
    if (spriteData[spriteId] != null) { return; }
    boolean opened = false;
    if (!inRead) {
      initStream();
      opened = true;
    }
    skip(spriteOffset[spriteId] - streamPos);
    int size = spriteOffset[(spriteId + 1)] - spriteOffset[spriteId];
    spriteData[spriteId] = new byte[size];
    int pos = 0;
    do {
      spriteData[spriteId][(pos++)] = toByte(readS());
    } while (pos < size);
    if (opened) closeStream();
  }
  
  /**
   * Reads the character map file (name plus ".cm"): ASCII glyph count, extra glyph count, number
   * of map entries, one skipped byte, then the entry table. Errors are swallowed, leaving earlier
   * values in place.
   */
  public static void initCMAP(String fileName) {
    InputStream in = null;
    try {
      in = openResource(fileName + ".cm");
      if (in == null) System.out.println("in == null");
      asciiGlyphs = in.read();
      extraGlyphs = in.read();
      glyphCount = (asciiGlyphs + extraGlyphs);
      charMapLen = in.read();
      in.read();
      readTable(in);
      in.close();
    } catch (Exception e) {
    } finally {
      try {
        if (in != null) in.close();
      } catch (IOException localIOException1) {}
    }
  }
  
  /**
   * Lowering the limit evicts entries in enumeration order until the cache fits.
   */
  public static void setCacheSize(int size) {
    strLimit = size;
    if (strLimit < stringCache.size()) {
      Enumeration keys = stringCache.keys();
      while ((keys.hasMoreElements()) && (strLimit < stringCache.size()))
        stringCache.remove(keys.nextElement());
    }
  }
  
  // reads pairs of (encoded character, glyph pair)
  private static void readTable(InputStream in) {
    // Loads only once. Each entry is four big-endian bytes: 0x12 0x34 0x41 0x42 gives code 0x1234
    // drawn with glyph codes 0x41 and 0x42.
    if (charMap != null) return;
    charMap = new char[charMapLen << 1];
    int pos = 0;
    byte[] bytes = new byte[charMapLen << 2];
    try { in.read(bytes);
    } catch (IOException localIOException) {}
    int n = 0;
    while (pos < charMapLen << 1) {
      char key = (char)(((bytes[(n++)] & 0xFF) << 8 | bytes[(n++)] & 0xFF) & 0xFFFF);
      byte first = bytes[(n++)];
      byte second = bytes[(n++)];
      charMap[(pos++)] = key;
      charMap[(pos++)] = (char)(((first & 0xFF) << 8 | second & 0xFF) & 0xFFFF);
    }
  }
  
  /**
   * Loads font id as a variable-cell sheet with one cell per glyph and measures the glyphs;
   * initCMAP must have run first so glyphCount and charMap are set.
   */
  static Sprite loadsmallfont(int id) {
    Sprite b = newSprite(id, glyphCount, true);
    b.loadSheet(glyphCount);
    b.createCharWidth();
    return b;
  }
  
  /**
   * Uses deferred decoding (mode 0x40000), so glyphs are unpacked per draw, with cacheSlots
   * entries caching recently drawn glyphs.
   */
  public static Sprite loadFont(int id, int cacheSlots) {
    resetRenderState();
    setMode(262144);
    Sprite font = loadsmallfont(id);
    font.initCache(cacheSlots);
    return font;
  }
  
  /**
   * Fills charWidth with each glyph cell's width and then one width per composed character, the
   * wider of its two parts minus letterGap, and charAdvance with the advance of every byte code
   * from 32 on. glyphHeight becomes the tallest cell.
   */
  private final void createCharWidth()
  {
    this.charWidth = new byte[glyphCount + charMapLen];
    for (int n = 0; n < glyphCount; n++) {
      this.charWidth[n] = ((byte)(cellWidthAt(n) & 0xFF));
      if (cellHeightAt(n) > this.glyphHeight) this.glyphHeight = cellHeightAt(n);
    }
    this.letterGap = 1;
    int len = glyphCount;
    for (int n = 1; n < charMap.length; n += 2) {
      // The two glyph codes of a composed character sit in the high and low byte.
      byte a = (byte)(charMap[n] >> 8 & 0xFF);
      byte b = (byte)(charMap[n] & 0xFF);
      this.charWidth[(len++)] = ((byte)(Math.max(charW(a), charW(b)) - this.letterGap & 0xFF));
    }
    this.charAdvance = new byte[255];
    for (int n = 32; n < 128 + extraGlyphs + charMapLen; n++) {
      this.charAdvance[n] = ((byte)(charW((byte)n) & 0xFF));
    }
  }
  
  void setFont(Font font1) { this.font = font1; }
  
  private int fontHeight() {
    return this.font.getHeight();
  }
  
  static void setTable(DataInputStream ds) { dataIn = ds; }
  
  static void setTableData(String[][] data) {
    stringTab = data;
    stringTabLen = data.length;
    lang = 0;
  }
  
  static void setLang(int language) { lang = language; }
  
  /**
   * Returns text id as an encoded byte array. Ids below stringTabLen are encoded from the
   * in-memory table for the current language; others are assembled by joinTexts from dataIn and
   * cached under the stream's string form plus the id.
   */
  static byte[] text(int id) {
    byte[] result = (byte[])(dataIn != null && strLimit != 0 ? stringCache.get(dataIn.toString() + id) : null);
    if (result == null) {
      if (id < stringTabLen) {
        return encode(stringTab[id][lang]);
      }
      result = joinTexts(new int[] { id }, null);
      if (strLimit > 0) cacheStr(dataIn.toString() + id, result);
    }
    return result;
  }
  
  /**
   * Evicts arbitrary entries, in enumeration order, until there is room.
   */
  private static void cacheStr(String key, byte[] bs) {
    while (stringCache.size() >= strLimit) {
      Enumeration keys = stringCache.keys();
      if (keys.hasMoreElements())
        stringCache.remove(keys.nextElement());
    }
    stringCache.put(key, bs);
  }
  
  /**
   * Concatenates texts behind a four-byte prefix of 0xFF. Ids below stringTabLen come from the
   * table; others are found in dataIn by resetting it, skipping 4 bytes per id past stringTabLen,
   * reading an int, skipping that many bytes plus 2, then reading a 16-bit length and the text.
   * Each text is compacted with compress_C_Str; bs[n], when present, is appended without its
   * prefix. The ids array is changed in place.
   */
  static byte[] joinTexts(int[] ids, byte[][] bs) {
    byte[] data = null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int n = 0; n < 4; n++)
      out.write(-1);
    for (int n = 0; n < ids.length; n++) {
      ids[n] -= stringTabLen;
      if (ids[n] < 0) {
        data = toUtf8(stringTab[(ids[n] + stringTabLen)][lang]);
      } else {
        try {
          dataIn.reset();
          dataIn.skip(ids[n] << 2);
          int size = dataIn.readInt() + 2;
          dataIn.skip(size);
          data = new byte[dataIn.readUnsignedShort()];
          dataIn.readFully(data);
        } catch (IOException ex) {}
      }
      if (data != null) out.write(data, 0, compress_C_Str(data));
      if ((bs != null) && (bs.length > n) && (bs[n] != null))
        out.write(bs[n], 4, bs[n].length - 4);
    }
    byte[] result = out.toByteArray();
    try {
      out.close();
    } catch (IOException ex) {}
    return result;
  }
  
  /**
   * Encodes s as UTF-8 with one to three bytes per char: 'A' stays 0x41, U+00E9 becomes 0xC3 0xA9
   * and U+20AC becomes 0xE2 0x82 0xAC. Surrogate pairs are encoded one char at a time.
   */
  private static final byte[] toUtf8(String s) {
    if (s == null) return null;
    int len = s.length();
    int size = 0;
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if (c < '\u0080') {
        size++;
      } else if (c < '\u0800') {
        size += 2;
      } else {
        size += 3;
      }
    }
    byte[] bytes = new byte[size];
    int pos = 0;
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if (c < '\u0080') {
        bytes[(pos++)] = ((byte)c);
      } else if (c < '\u0800') {
        bytes[(pos++)] = ((byte)(0xC0 | c >>> 6));
        bytes[(pos++)] = ((byte)(0x80 | c & 0x3F));
      } else {
        bytes[(pos++)] = ((byte)(0xE0 | c >>> 12));
        bytes[(pos++)] = ((byte)(0x80 | c >>> 6 & 0x3F));
        bytes[(pos++)] = ((byte)(0x80 | c & 0x3F));
      }
    }
    return bytes;
  }
  
  // replaces two-byte characters by their font codes, in place; returns the new length
  private static final int compress_C_Str(byte[] bytes) {
    // Bytes below 128 are copied; any other byte starts a two-byte code looked up in charMap,
    // written as 0x80 + extraGlyphs + entry index, or dropped if not found. With extraGlyphs 10
    // the fourth entry becomes 0x8D.
    int k = 0;
    int out = 0;
    int end = bytes.length;
    while (k < end) {
      if ((bytes[k] & ~0x7F) == 0) {
        bytes[(out++)] = bytes[(k++)];
        continue;
      }
      char ch = (char)((char)(bytes[(k++)] << 8 & 0xFF00) | bytes[(k++)] & 0xFF);
      for (int j = 0; j < charMapLen << 1; j += 2) {
        if (ch == charMap[j]) {
          bytes[(out++)] = ((byte)(-128 + extraGlyphs + (j >> 1)));
          break;
        }
      }
    }
    return out;
  }
  
  /**
   * Encodes text for drawing as four zero bytes and then one byte per char. ASCII chars keep their
   * code; others are turned into their two-byte UTF-8 form, as 0xC3A9 for U+00E9, and looked up in
   * charMap, and unmatched ones stay 0. Results are cached by the string itself, so callers share
   * the array and its wrap prefix.
   */
  static byte[] encode(String text) {
    if (text == null) return null;
    if (strLimit > 0) {
      byte[] tmp = (byte[])stringCache.get(text);
      if (tmp != null) return tmp;
    }
    int length = text.length();
    byte[] encoded = new byte[4 + length];
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      if ((c & 0xFF80) != 0) {
        char code = (char)(0xC080 | c << 2 & 0x1F00 | c & 0x3F);
        for (int j = 0; j < charMapLen << 1; j += 2) {
          if (code == charMap[j]) {
            encoded[(4 + i)] = ((byte)(-128 + extraGlyphs + (j >> 1)));
            break;
          }
        }
      } else {
        encoded[(4 + i)] = ((byte)(c & 0x7F));
      }
    }
    if (strLimit > 0) cacheStr(text, encoded);
    return encoded;
  }
  
  /**
   * Width plus letterGap of an encoded byte; control codes have none. ASCII maps to glyph ch - 32;
   * a high byte maps past the ASCII glyphs: 0x80 gives index asciiGlyphs, and codes from 0x80 +
   * extraGlyphs reach the composed widths after glyphCount.
   */
  private int charW(byte ch) {
    if ((0 <= ch) && (ch < 32)) return 0;
    if ((ch & ~0x7F) == 0) return this.charWidth[(ch - 32)] + this.letterGap;
    return this.charWidth[((ch ^ 0xFFFFFF80) + asciiGlyphs)] + this.letterGap;
  }
  
  public int getLineHeight() { return this.glyphHeight + this.leading; }
  
  /**
   * Height of the text after its prefix: one line plus one per 10 or 13 byte, without the last
   * leading. Three lines with glyph height 10 and leading 2 give 36 - 2 = 34; an empty text gives
   * 0.
   */
  int textHeight(byte[] b) {
    int index = 4;
    int height = this.glyphHeight + this.leading;
    int len = b.length;
    if (index >= len) return 0;
    while (index < len) {
      if ((b[index] == 10) || (b[index] == 13)) {
        height += this.glyphHeight + this.leading;
      }
      index++;
    }
    return height - this.leading;
  }
  
  /**
   * Same as textHeight, using the Font height.
   */
  int fontTextHeight(byte[] b) {
    int index = 4;
    int lineHeight = fontHeight() + this.leading;
    int height = lineHeight;
    int len = b.length;
    if (index >= len) return 0;
    while (index < len) {
      if ((b[index] == 10) || (b[index] == 13)) {
        height += lineHeight;
      }
      index++;
    }
    return height - this.leading;
  }
  
  /**
   * Returns the resulting line height.
   */
  int setLeading(int spacing) {
    this.leading = spacing;
    return this.glyphHeight + spacing;
  }
  
  void setExtraSpacing(int spacing) { this.extraSpacing = spacing; }
  
  int wrap(byte[] b, int maxW) {
    return wrapText(b, maxW, false);
  }
  
  // bytes 0-2 remember the width and line count of the last wrap
  private int wrapText(byte[] b, int maxW, boolean special) {
    // Breaks text greedily for width maxW by turning spaces into 13 and returns the line count. A
    // repeat call with the same width and flag returns the stored count; otherwise breaks from an
    // earlier wrap are turned back into spaces first. Byte 0 holds the width's high bits plus 0x80
    // for special, byte 1 its low byte, byte 2 the count modulo 256.
    if ((b != null) && (b.length > 4)) {
      int lines = 0;
      int index = 4;
      int last = 0;
      int checkAt = 0;
      int len = b.length;
      // A stored width of 0, as in the zero prefix from encode, skips the restore pass.
      int cached = ((b[0] & 0x7F) << 8) + (b[1] & 0xFF);
      if ((cached == maxW) && (special == ((b[0] & 0x80) != 0))) return b[2] & 0xFF;
      if (cached != 0) {
        do {
          if (b[index] == 13) b[index] = 32;
        } while (++index < len);
        index = 4;
      }
      for (; index < len; index++) {
        int w = 0;
        while ((w < maxW) && (index < len) && (b[index] != 10)) {
          w += this.charAdvance[(b[index] & 0xFF)] + this.extraSpacing;
          if (b[index] == 32) {
            if (w >= maxW) {
              checkAt = index;
              break;
            }
            if (++index < len) {
              // A space followed by one of "!?;:@/-" is no break point, so that sign stays with
              // the word before it.
              if ("!?;:@/-".indexOf(b[index]) == -1) checkAt = index - 1;
              continue;
            }
          }
          index++;
        }
        // An overflowing line breaks at the last break point since the previous break; a single
        // word wider than maxW gets no break.
        if ((w >= maxW) && (checkAt > last)) {
          b[checkAt] = 13;
          index = checkAt;
        }
        last = index;
        lines++;
      }
      b[0] = ((byte)(maxW >> 8 & 0xFF));
      if (special) b[0] |= 0x80;
      b[1] = ((byte)(maxW & 0xFF));
      b[2] = ((byte)(lines & 0xFF));
      return lines;
    }
    return 0;
  }
  
  /**
   * Encodes s and draws it at x,y with anchor trans.
   */
  public int drawString(Graphics g, String s, int x, int y, int trans)
  {
    return drawString(g, encode(s), x, y, -1, -1, 0, trans) >> 10 & 0x200;
  }
  
  /**
   * Draws text id; texts shorter than the prefix draw nothing.
   */
  int drawString(Graphics g, int id, int x, int y, int trans)
  {
    byte[] data = text(id);
    if ((data != null) && (data.length >= 4)) {
      return drawString(g, data, x, y, -1, -1, 0, trans) >> 10 & 0x200;
    }
    return 0;
  }
  
  /**
   * Draws encoded text; w0 and h give an optional box, used only when above 0, and off scrolls the
   * text up by that many pixels.
   */
  int drawString(Graphics g, byte[] data, int x, int y, int w0, int h, int off, int trans)
  {
    return drawText(g, data, x, y, w0, h, off, trans, false);
  }
  
  /**
   * Draws encoded data with glyph cells, or with the Font when isFont. The result packs the used
   * height in the low bits, the widest line shifted left by 10, 0x200000 when lines lie above the
   * box and 0x400000 when text was cut at its bottom.
   */
  private final int drawText(Graphics g, byte[] data, int x, int y, int w0, int h, int off, int trans, boolean isFont) {
    int textIndex = 4;
    int length = data.length;
    int top = y;
    int result = 0;
    int dy = this.glyphHeight + this.leading;
    int maxWidth = 0;
    if (textIndex >= length) return 0;
    // Anchor 0 means top-left.
    if (trans == 0) trans = Graphics.TOP | Graphics.LEFT;
    if (isFont) {
      if ((trans & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) { top -= fontTextHeight(data);
      } else if ((trans & Graphics.VCENTER) != 0) { top -= (fontTextHeight(data) >> 1);
      }
      dy = fontHeight() + this.leading;
    }
    else if ((trans & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) { top -= textHeight(data);
    } else if ((trans & Graphics.VCENTER) != 0) { top -= (textHeight(data) >> 1);
    }
    // Scrolling moves the first line up by off pixels.
    int lineY = top - off;
    saveClip(g);
    int[] savedClip = { this.clipX, this.clipY, this.clipW, this.clipH };
    int x0;
    // With a box width, the anchor places the box's left edge and drawing is clipped to the box;
    // without one the current clip width serves as the width.
    if (w0 > 0) {
      if ((trans & Graphics.RIGHT) != 0) x0 = x - w0; else if ((trans & Graphics.HCENTER) != 0) { x0 = x - (w0 >> 1);
      } else
        x0 = x;
      if (h > 0) {
        clipRect(g, x0, top, w0, h);
      } else clipRect(g, x0, top, w0, this.clipH);
    } else {
      if ((trans & Graphics.RIGHT) != 0) x0 = x - this.clipW; else if ((trans & Graphics.HCENTER) != 0) { x0 = x - (this.clipW >> 1);
      } else
        x0 = x;
      if (h > 0) clipRect(g, x0, top, this.clipW, h);
    }
    saveClip(g);
    if (h > 0) {
      // Returns 0x200000 at once when the scroll puts the first line too low to fit in the box.
      if (lineY >= top + h - (dy - this.leading)) return 2097152;
      // skip the lines scrolled out above the box
      for (; lineY <= top - dy; lineY += dy) {
        result |= 0x200000;
        int row;
        do {
          row = data[(textIndex++)] & 0xFF;
        } while ((textIndex < length) && (row != 13) && (row != 10));
        // Running out of text while skipping also returns 0x200000.
        if (textIndex >= length) return 2097152;
      }
      if (lineY < top) { result |= 0x200000;
      }
    }
    if (isFont) {
      g.setFont(this.font);
      g.setColor(this.fontColor);
      // Each line is gathered into a 40-char array and drawn with drawChars when a newline or the
      // end is reached.
      char[] tmpString = new char[40];
      int count = 0;
      int anchor = trans & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
      while (textIndex < length) {
        int ch = data[textIndex] & 0xFF;
        if (ch < 32) {
          if ((ch == 10) || (ch == 13))
          {
            g.drawChars(tmpString, 0, count, x, lineY, anchor);
            lineY += dy;
            int width = this.font.charsWidth(tmpString, 0, count);
            if (width > maxWidth) maxWidth = width;
            count = 0;
            textIndex++;
            continue;
          }
        }
        else if (ch < 128) {
          tmpString[count] = ((char)ch);
        } else {
          // Composed codes are turned back into a char from their two-byte code: 0xC3A9 gives
          // (0x300 >> 2) | 0x29 = 0xE9.
          int point = ch - (128 + extraGlyphs) << 1;
          tmpString[count] = ((char)((charMap[point] & 0x1F00) >> 2 | charMap[point] & 0x3F));
        }
        textIndex++;
        count++;
      }
      if (count > 0) {
        g.drawChars(tmpString, 0, count, x, lineY, anchor);
        lineY += dy;
        int width = this.font.charsWidth(tmpString, 0, count);
        if (width > maxWidth) maxWidth = width;
      }
      result |= maxWidth << 10;
    } else {
      // For right or centered anchors the loop first measures the line and places x0 before
      // drawing anything.
      boolean lineStart = (trans & (Graphics.RIGHT | Graphics.HCENTER)) != 0;
      while (textIndex < length) {
        int ch = data[textIndex] & 0xFF;
        if ((!lineStart) && (ch >= 32)) {
          if (ch == 32) {
            // A space advances by the first glyph's width, the glyph for code 32.
            x0 += this.charWidth[0] + (this.letterGap + this.extraSpacing);
          } else if (ch < 128) {
            x0 += drawGlyph(g, ch - 32, x0, lineY) + (this.letterGap + this.extraSpacing);
          }
          else {
            // Codes from 128 select the extra glyphs stored after the ASCII ones, then the
            // composed characters.
            ch -= 128;
            if (ch < extraGlyphs) {
              x0 += drawGlyph(g, ch + asciiGlyphs, x0, lineY) + (this.letterGap + this.extraSpacing);
            } else {
              // a composed character is drawn as two overlaid glyphs
              int composed = ch - extraGlyphs;
              // The high byte is drawn first, then the low byte, each centered in the composed
              // width: a 6-wide part in an 8-wide character is shifted right by 1. Codes below 32
              // are skipped.
              for (int sh = 8; sh >= 0; sh -= 8) {
                int point = charMap[(1 + (composed << 1))] >> sh & 0xFF;
                if (point >= 32) {
                  if (point < 128) {
                    point -= 32;
                  } else
                    point -= (128 - asciiGlyphs);
                  if (point < glyphCount) {
                    drawGlyph(g, point, x0 + (this.charWidth[(glyphCount + composed)] - this.charWidth[point] >> 1), lineY);
                  }
                }
              }
              x0 += this.charWidth[(glyphCount + composed)] + (this.letterGap + this.extraSpacing);
            }
          }
        }
        else if ((lineStart) || (ch == 10) || (ch == 13)) {
          // Non-left anchors measure up to the next line break with charAdvance and drop the
          // trailing gap; left anchors take the width just drawn.
          if ((trans & Graphics.LEFT) == 0) {
            int scan = textIndex;
            int scanWidth = this.charAdvance[(data[scan] & 0xFF)] + this.extraSpacing;
            while ((++scan < length) && (data[scan] != 10) && (data[scan] != 13)) {
              scanWidth += this.charAdvance[(data[scan] & 0xFF)] + this.extraSpacing;
            }
            int lineWidth = scanWidth - (this.letterGap + this.extraSpacing);
            if (lineWidth > maxWidth) maxWidth = lineWidth;
            if ((trans & Graphics.RIGHT) != 0) { x0 = x - lineWidth;
            } else if ((trans & Graphics.HCENTER) != 0) { x0 = x - (lineWidth >> 1);
            } else
              x0 = x;
          } else {
            int lineWidth = x0 - x;
            if (lineWidth > maxWidth) maxWidth = lineWidth;
            x0 = x;
          }
          // Positioning the first line does not advance lineY, and continue keeps the same byte so
          // it is drawn next.
          if (lineStart) {
            lineStart = false;
            continue;
          }
          lineY += dy;
          // Passing the box bottom returns at once with 0x400000, the box height and the box
          // width.
          if ((h > 0) && (lineY >= top + h))
          {
            return result | 0x400000 | h | w0 << 10;
          }
        }
        textIndex++;
      }
    }
    // Restores the clip saved before the box was applied.
    g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    // The used height is lineY + dy - top, or the box height when the next line would pass the
    // box.
    if ((h > 0) && (lineY + dy > top + h)) return result | 0x400000 | h | maxWidth << 10;
    return result | lineY + dy - top | maxWidth << 10;
  }
  
  /**
   * Draws glyph i with the glyph matrix colors in matrix mode, then restores red, green and blue;
   * flag 0x10 stays set in mode after the call. Returns the glyph width without letterGap.
   */
  private int drawGlyph(Graphics g, int i, int x, int y) {
    int tmpred = red;
    int tmpgreen = green;
    int tmpblue = blue;
    red = glyphRed;
    green = glyphGreen;
    blue = glyphBlue;
    addMode(16);
    drawFrame(g, x, y, i, 0);
    red = tmpred;
    green = tmpgreen;
    blue = tmpblue;
    return this.charWidth[i];
  }
  
  private void saveClip(Graphics g) {
    this.clipX = g.getClipX();
    this.clipY = g.getClipY();
    this.clipW = g.getClipWidth();
    this.clipH = g.getClipHeight();
    this.clipRight = (this.clipX + this.clipW);
    this.clipBottom = (this.clipY + this.clipH);
  }
  
  // intersects the rectangle with the saved clip
  private boolean clipRect(Graphics g, int x, int y, int width, int height) {
    // Returns false and leaves the clip unchanged when nothing overlaps. A saved clip of
    // 0,0,240,320 and a rectangle at x -10 of width 50 give left 0 and right 40.
    int left = x;
    int right = x + width;
    if (left < this.clipX) left = this.clipX;
    if (right > this.clipRight) right = this.clipRight;
    if (right <= left) return false;
    int top = y;
    int bottom = y + height;
    if (top < this.clipY) top = this.clipY;
    if (bottom > this.clipBottom) bottom = this.clipBottom;
    if (bottom <= top) return false;
    g.setClip(left, top, right - left, bottom - top);
    return true;
  }
  
  /**
   * Each matrix row weights only its own channel by 32, so a level passes unchanged: (10*32) >> 5
   * = 10.
   */
  static void normalGlyphColor() {
    glyphRed = 2097152;
    glyphGreen = 8192;
    glyphBlue = 32;
  }
  
  /**
   * Weights of 24 scale levels to three quarters: (10*24) >> 5 = 7.
   */
  static void dimGlyphColor() {
    glyphRed = 1572864;
    glyphGreen = 6144;
    glyphBlue = 24;
  }
}
