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
  static int screenWidth = 240;
  static int screenHeight = 320;
  private static final byte[] zero = { -1, -1 };
  static short shtTmp = 0;
  private static byte renderMode = 1;
  private static byte nextCellMode = 0;
  private static int spriteWidth = 1;
  private static int spriteHeight = 1;
  private static int cellsX = 1;
  private static int cellsY = 1;
  private static int cellsTotal = 1;
  private static boolean changemap = false;
  static int[] colors;
  static short[] changepos;
  private static int red = 256;
  private static int green = 256;
  private static int blue = 256;
  private static int mode = 0;
  private static int dstWidth = -1;
  private static int dstHeight = -1;
  private static int alpha = 255;
  static int w = screenWidth;
  static int h = screenHeight;
  static int areaX = 0;
  static int areaY = 0;
  static int hw = screenWidth;
  static int hh = screenHeight;
  private static int drawWidth = 1;
  private static int drawHeight = 1;
  private static String resFile = "/i";
  private static int resId = 0;
  private static byte[][] gfxP = new byte[1][];
  private static byte[][] gfx = new byte[92][];
  private static boolean[] inmem = new boolean[1];
  private static int streamPos = 0;
  private static InputStream is;
  static boolean inMem = false;
  private static int[] resSize = new int[1];
  static int spriteCount = -1;
  static int paletteCount = 0;
  private static short[] paletteSize;
  private static short trans1 = -1;
  private static short trans2 = -1;
  private static short readw = -1;
  private static short readh = -1;
  private byte format = -1;
  private static byte[][] pals = new byte[92][];
  private static boolean[] changedTheColor = new boolean[92];
  private static final byte[] createOnLoad = new byte[92];
  private static boolean headerLoaded = false;
  private static int[] spriteOffset = null;
  private static short[] spritePalette = null;
  private static short[] paletteOffset = null;
  private static int streamStart = -1;
  short miw = -1;
  short mih = -1;
  private short[] rgb;
  private short[][] rgbX;
  private byte drawMode = renderMode;
  byte cellMode = 0;
  private int cmax = 1;
  int columns = 1;
  private int rows = 1;
  private int cellW = 1;
  private int cellH = 1;
  private byte sheetType = 0;
  private byte baseTransform = 0;
  private byte[] frameTable = null;
  int id = -1;
  private byte[] unused = null;
  private boolean earlyScale = true;
  private short[] cellPositionMatrix = null;
  private Image[] images;
  private static int curRed;
  private static int curGreen;
  private static int curBlue;
  private static int curFlags;
  private static byte srcR;
  private static byte outR;
  private static byte srcG;
  private static byte outG;
  private static byte srcB;
  private static byte outB;
  private static short[] buffer;
  private short[][] rgbXcache;
  // number of cache slots; a negative value means the slots are rendered into images
  int cacheUsed = 0;
  int cacheEntrySize = 0;
  private int cacheClock = 0;
  private static int palettePtr = -1;
  static byte[][] paletteCache = new byte[3][];
  static int paletteCacheLast = -1;
  int paletteCacheHit = -1;
  static int colorKey;
  static boolean cacheMissed = true;
  static boolean rotated = false;
  private int[] cellDataOffset;
  private short[] cellDataIndex;
  private static int cacheSize = 256;
  private static byte[] cachedReadMem = null;
  private static int readMemIn = -1;
  static boolean inRead = false;
  private static int chunkNo = 0;
  private static int chunkBytes = 0;
  private static char chunk = 'A';
  static boolean truncated = false;
  private static int code1;
  private static int code2;
  private static int glyphCount;
  private static char[] vycetzmiennych = null;
  private static int charMapLen;
  private static DataInputStream dataIn = null;
  private static String[][] stringTab = (String[][])null;
  private static int lang = 0;
  private static int stringTabLen = 0;
  private static Hashtable str = new Hashtable();
  private static int strLimit = 128;
  private Hashtable localCache = new Hashtable();
  private byte[] charWidth;
  private byte[] charWidth2;
  private int h_strukova;
  private int pridat_medzi_pismena;
  private int pridat_mriezky;
  private int pridat_riadok;
  private Font font = Font.getDefaultFont();
  private int fontColor = 16777215;
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;
  private int clipRight;
  private int clipBottom;
  static int glyphRed = 2097152;
  static int glyphGreen = 8192;
  static int glyphBlue = 32;
  
  Sprite() { this.drawMode = renderMode; }
  
  static final byte nibble(byte[] data, int offset, int index) {
    if ((index & 1) == 0) { return (byte)(data[offset + (index >> 1)] & 0xF); }
    return (byte)(256 + data[offset + (index >> 1)] >> 4 & 0xF);
  }
  
  private static final int ceilDiv(int value, int divisor) {
    if (divisor == 0) { return 1; }
    int v = value;
    if (v % divisor > 0) v = v - v % divisor + divisor;
    return v / divisor;
  }
  
  static InputStream openResource(String fileName) {
    return fileName.getClass().getResourceAsStream(fileName);
  }
  
  int getHeight() { return this.mih; }
  int getWidth() { return this.miw; }
  static void nop() {}
  
  static final short u8(byte value) {
    short s = value;
    if (s < 0) s += 256;
    return s;
  }
  
  static final byte toByte(int value) {
    int v = value;
    if (v > 127) v -= 256;
    return (byte)v;
  }
  
  final int cellWidthAt(int cell) {
    if (this.cellMode == 3) this.cellW = u8(this.frameTable[6 + (cell << 1)]);
    return this.cellW;
  }
  
  final int cellHeightAt(int cell) {
    if (this.cellMode == 3) this.cellH = u8(this.frameTable[7 + (cell << 1)]);
    return this.cellH;
  }
  
  final int maxW()
  {
    int max = 0;
    for (int i = 0; i < this.cmax; i++) {
      int rover = cellWidthAt(i);
      if (rover > max) max = rover;
    }
    if (this.format == 3) max += (max & 0x1);
    return max;
  }
  
  final int maxH()
  {
    int max = 0;
    for (int i = 0; i < this.cmax; i++) {
      int rover = cellHeightAt(i);
      if (rover > max) max = rover;
    }
    return max;
  }
  
  // vertical anchor in bits 2-3, horizontal anchor in bits 0-1
  private int decodeTransform(int transform)
  {
    int rotate = transform & 0x8100;
    int mirror = transform & 0x10200;
    int thing = 0;
    if (rotate == 256) thing++;
    if (rotate == 32768) thing += 2;
    if (mirror == 512) thing += 4;
    if (mirror == 65536) thing += 8;
    return thing;
  }
  
  // converts srcR/srcG/srcB into outR/outG/outB using the current color settings
  private static void changecolor()
  {
    if ((curFlags & 0x2000) != 0) {
      outR = (byte)(curRed >> 4);
      outG = (byte)(curGreen >> 4);
      outB = (byte)(curBlue >> 4);
      if (outR > 15) outR = 15;
      if (outG > 15) outG = 15;
      if (outB > 15) outB = 15;
      return;
    }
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
    if (b.sheetType == 1) {
      b.columns = u8(b.frameTable[3]);
      b.rows = u8(b.frameTable[4]);
    }
    if (changedTheColor[id]) pals[id] = null;
    if (b.cmax > cells) b.cmax = cells;
    return b;
  }
  
  static Sprite loadImage(int id)
  {
    collectGarbage();
    Sprite b = new Sprite();
    b.baseTransform = toByte(mode & 0xFF);
    b.id = id;
    if (renderMode == 1) {
      b.loadSingle(id, zero, red, green, blue, dstWidth, dstHeight, mode);
      if ((mode & 0x4000) > 0) {
        Image tmp = DirectUtils.createImage(b.miw, b.mih, 0);
        b.drawWhole(tmp.getGraphics(), 0, 0, 0);
        b.rgb = null;
        b.images = new Image[1];
        b.images[0] = tmp;
      }
    }
    collectGarbage();
    if (((mode & 0x40000) == 0) && (changedTheColor[id])) pals[id] = null;
    return b;
  }
  
  static Sprite newSprite(int id, int cells, boolean earlyScale)
  {
    collectGarbage();
    Sprite b = new Sprite();
    b.id = id;
    b.cmax = cells;
    b.earlyScale = earlyScale;
    collectGarbage();
    return b;
  }
  
  static void latchColor() {
    curRed = red;
    curGreen = green;
    curBlue = blue;
    curFlags = mode;
  }
  
  void loadSheet(int cells)
  {
    this.rgbX = null;
    this.baseTransform = toByte(mode & 0xFF);
    this.cmax = cells;
    collectGarbage();
    this.cellMode = 3;
    int loadMode = mode;
    if ((mode & 0x4000) > 0) loadMode -= (loadMode & 0x44000);
    loadSingle(this.id, zero, red, green, blue, dstWidth, dstHeight, loadMode);
    boolean endThis = false;
    boolean delete = false;
    if (this.sheetType == -3) {
      if ((mode & 0x40000) == 0) {
        this.rgbX = new short[cells][];
        if (gfx[this.id] == null) endThis = true;
        int transform = mode & 0xF;
        for (int i = 0; i < cells; i++) {
          curRed = red;
          curGreen = green;
          curBlue = blue;
          curFlags = mode;
          drawFrame(null, 0, 0, i, mode & 0xF);
          if ((transform & 0x4) > 0)
          {
            // rotated cells swap their width and height
            this.cellH = u8(this.frameTable[6 + (i << 1)]);
            this.frameTable[6 + (i << 1)] = this.frameTable[7 + (i << 1)];
            this.frameTable[7 + (i << 1)] = toByte(this.cellH);
          }
        }
        if ((transform & 0x4) > 0) {
          byte tmp = this.frameTable[2];
          this.frameTable[2] = this.frameTable[3];
          this.frameTable[3] = tmp;
        }
        delete = true;
      } else {
        loadGfx(this.id);
      }
    }
    if ((mode & 0x4000) > 0) {
      this.images = null;
      Image[] tmp = new Image[cells];
      for (int n = 0; n < cells; n++) {
        if (cellWidthAt(n) > 0) {
          tmp[n] = DirectUtils.createImage(cellWidthAt(n), cellHeightAt(n), 0);
          Graphics g = tmp[n].getGraphics();
          latchColor();
          drawFrame(g, 0, 0, n, 0);
          this.rgbX[n] = null;
          endThis = true;
          delete = true;
        }
      }
      this.images = tmp;
    }
    if ((delete) && (changedTheColor[this.id])) pals[this.id] = null;
    if (endThis) {
      clearFrame(this.id);
    }
    collectGarbage();
    closeStream();
  }
  
  static final void draw(Graphics g, Sprite p, int x, int y, int trans) {
    if (p == null)
      return;
    p.drawWhole(g, x, y, trans);
  }
  
  final void drawFrame(Graphics g, int x, int y, int frame, int trans)
  {
    switch (this.cellMode) {
    case 0: 
      drawWhole(g, x, y, trans);
      break;
    case 2: 
      if (frame >= this.cmax) {
        break;
      }
      this.cellW = this.rgbX[this.cmax][frame * 4 + 2];
      this.cellH = this.rgbX[this.cmax][frame * 4 + 3];
      // fall through
    case 1: 
      drawCell(g, frame, x, y, trans);
      break;
    case 3: 
      if (frame >= this.cmax) {
        break;
      }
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
  
  final void drawWhole(Graphics g, int x, int y, int trans)
  {
    boolean mirrer = false;
    boolean fresh = false;
    rotated = false;
    int givenTrans = trans;
    if (spritePalette[this.id] == -2) return;
    Sprite self = this;
    int drawY = y;
    int drawX = x;
    if (this.cellPositionMatrix != null) {
      if ((trans & 0x1) > 0) {
        drawX += this.cellPositionMatrix[0] - this.miw;
      } else
        drawX -= this.cellPositionMatrix[0];
      if ((trans & 0x2) > 0) {
        drawY += this.cellPositionMatrix[1] - this.mih;
      } else
        drawY -= this.cellPositionMatrix[1];
    }
    int deCoded = decodeTransform(trans);
    int centY = deCoded >> 2;
    int centX = deCoded & 0x3;
    if (centY == 1) drawY -= (self.mih >> 1);
    if (centY == 2) drawY -= self.mih;
    if (centX == 1) drawX -= (self.miw >> 1);
    if (centX == 2) drawX -= self.miw;
    if (drawX <= -self.miw) return;
    if (drawY <= -self.mih) return;
    if (drawX >= screenWidth) return;
    if (drawY >= screenHeight) return;
    int PRANS = 0;
    if ((trans & 0x1) > 0) PRANS += 8192;
    if ((trans & 0x2) > 0) PRANS += 16384;
    boolean useImage = false;
    boolean fillImage = false;
    if (this.images != null) {
      useImage = true;
    }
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
          if (self.rgb == null) {
            fresh = true;
            latchColor();
            byte[] palleta = getPalette(spritePalette[this.id]);
            colorKey = 0;
            givenTrans = trans;
            if (g != null) givenTrans = (u8(this.baseTransform) & 0xC) + (trans & 0xC) & 0xC ^ u8(this.baseTransform) & 0x3;
            findCacheSlot(givenTrans, -1);
            int len = self.miw * self.mih;
            pixels = tempBuffer(len + 16);
            int addMe = 0;
            int stick = 7;
            if (this.format == 3) {
              if (pals[this.id] == null) return;
              addMe = 1;
              stick += pals[this.id].length + 1;
            }
            if (inMem) {
              unpackRle(gfxP[resId], null, spriteOffset[self.id] + stick, 0, -1, pixels, null, addMe);
            } else {
              loadGfx(self.id);
              unpackRle(gfx[self.id], null, stick, 0, -1, pixels, null, addMe);
            }
            for (int n = 0; n < len; n++) {
              short col = pixels[n];
              if (this.format == 3) col = u8(pals[this.id][col]);
              if (col > 0) {
                int idx = palettePtr + (col - 1) * 3;
                int r4 = u8(palleta[(idx++)]) >> 4;
                int g4 = u8(palleta[(idx++)]) >> 4;
                pixels[n] = (short)((u8(palleta[idx]) >> 4) + (g4 << 4) + (r4 << 8) + ((alpha & 0xF0) << 8));
              } else {
                pixels[n] = 4095;
              }
            }
          } else {
            pixels = self.rgb;
          }
          if ((g == null) && ((givenTrans & 0xF) > 0)) flipPixels(pixels, givenTrans, this.miw, this.mih, mirrer);
          short drawW;
          short drawH;
          if (rotated && fresh) {
            drawW = self.mih;
            drawH = self.miw;
          } else {
            drawH = self.mih;
            drawW = self.miw;
          }
          Graphics g1 = g;
          int cx = drawX;
          int cy = drawY;
          if (fillImage) {
            g1 = this.images[0].getGraphics();
            g1.setClip(0, 0, drawW, drawH);
            this.rgbXcache[0][this.cacheEntrySize] = 1;
            useImage = true;
            cx = 0;
            cy = 0;
          }
          DirectUtils.getDirectGraphics(g1).drawPixels(pixels, true, 0, drawW, cx, cy, drawW, drawH, PRANS, 4444);
        } catch (Exception e) {}
        break;
      default:
        break;
      }
    }
    if (useImage)
    {
      DirectUtils.getDirectGraphics(g).drawImage(this.images[0], drawX, drawY, 0, PRANS);
    }
  }
  
  private static short[] tempBuffer(int n) {
    boolean create = false;
    if (buffer == null) { create = true;
    } else if (buffer.length < n) { create = true;
    }
    if (create) { buffer = new short[n];
    }
    return buffer;
  }
  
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
    this.rgbXcache = new short[cacheSize][];
    for (int n = 0; n < cacheSize; n++) {
      this.rgbXcache[n] = new short[this.cacheEntrySize + 2];
      this.rgbXcache[n][this.cacheEntrySize] = -1;
    }
  }
  
  private static byte[] inMemPalette(int palette) {
    palettePtr = streamStart + paletteOffset[palette];
    return gfxP[resId];
  }
  
  static void resetCurrentColor() {
    curRed = 256;
    curGreen = 256;
    curBlue = 256;
    curFlags = 0;
  }
  
  private byte[] getPalette(int palette) {
    boolean homer = false;
    byte[] orginal = null;
    if (inMem) {
      orginal = inMemPalette(palette);
      if ((curRed == 256) && (curGreen == 256) && (curBlue == 256) && ((curFlags & 0x10) == 0)) {
        return orginal;
      }
    }
    if ((this.paletteCacheHit >= 0) && (isPaletteCached(this.paletteCacheHit, palette))) { return paletteCache[this.paletteCacheHit]; }
    for (int n = 0; n < 3; n++) {
      if (isPaletteCached(n, palette)) { this.paletteCacheHit = n; return paletteCache[n]; }
    }
    int ptr = 5;
    byte[] source = new byte[paletteSize[palette] * 3 + 5];
    source[0] = (byte)(curRed >> 3 & 0x7F);
    source[1] = (byte)(curGreen >> 3 & 0x7F);
    source[2] = (byte)(curBlue >> 3 & 0x7F);
    int _size = 0;
    if ((curFlags & 0x10) != 0) _size = 1;
    source[3] = (byte)_size;
    source[4] = toByte(palette);
    if (!inMem) {
      if (!inRead) {
        initStream();
        homer = true;
      }
      skip(streamStart + paletteOffset[palette] - streamPos);
    }
    for (int n = 0; n < paletteSize[palette]; n++) {
      if (inMem) {
        srcR = (byte)(u8(orginal[(palettePtr++)]) >> 4);
        srcG = (byte)(u8(orginal[(palettePtr++)]) >> 4);
        srcB = (byte)(u8(orginal[(palettePtr++)]) >> 4);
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
    palettePtr = 5;
    paletteCacheLast++;
    if (paletteCacheLast >= 3) paletteCacheLast = 0;
    paletteCache[paletteCacheLast] = source;
    this.paletteCacheHit = paletteCacheLast;
    if (homer) closeStream();
    return source;
  }
  
  static boolean isPaletteCached(int slot, int palette) {
    if (paletteCache == null) return false;
    if (paletteCache.length <= slot) return false;
    byte[] tmp = paletteCache[slot];
    if (tmp == null) return false;
    if (tmp[4] != toByte(palette)) return false;
    if (tmp[0] != (curRed >> 3 & 0x7F)) return false;
    if (tmp[1] != (curGreen >> 3 & 0x7F)) return false;
    if (tmp[2] != (curBlue >> 3 & 0x7F)) return false;
    int _size = 0;
    if ((curFlags & 0x10) != 0) _size = 1;
    if (tmp[3] != _size) return false;
    palettePtr = 5;
    return true;
  }
  
  // finds the cache slot holding this frame in the current color, or the least recently used one
  private int findCacheSlot(int transform, int frame) {
    int ptr = -1;
    if (this.cacheUsed != 0) {
      colorKey = (red >> 3) * 5 + (green >> 3) * 25 + (blue >> 3) * 125;
      if ((mode & 0x10) > 0) colorKey += 16800;
      int size = this.cacheUsed;
      if (size < 0) size = -size;
      this.cacheClock++;
      for (int n = 0; (n < size) && (ptr == -1); n++) {
        if (((this.cellDataOffset[this.cellDataIndex[frame]] >> 2) + colorKey & 0x7FFF) == this.rgbXcache[n][this.cacheEntrySize]) {
          ptr = n;
        }
      }
      if (ptr > -1) {
        cacheMissed = false;
      } else {
        int oldest = 0;
        int maxAge = 0;
        for (int n = 0; (n < size) && (ptr == -1); n++) {
          if (this.rgbXcache[n][(this.cacheEntrySize + 1)] == -1) {
            ptr = n;
          } else {
            int sss = (this.cacheClock & 0x7FFF) - (this.rgbXcache[n][(this.cacheEntrySize + 1)] & 0x7FFF);
            if (sss < 0) {
              this.rgbXcache[n][(this.cacheEntrySize + 1)] = 0;
              sss += 65536;
            }
            if (sss > maxAge) {
              maxAge = sss;
              oldest = n;
            }
          }
        }
        if (ptr == -1) ptr = oldest;
      }
      this.rgbXcache[ptr][(this.cacheEntrySize + 1)] = ((short)(this.cacheClock & 0x7FFF));
    }
    return ptr;
  }
  
  private void drawCell(Graphics g, int i, int x, int y, int transform) {
    if (spritePalette[this.id] == -2) return;
    if (this.sheetType == 1) {
      if (i >= u8(this.frameTable[0])) return;
      i = u8(this.frameTable[(i + 8)]);
      if (i == 255) return;
      u8(this.frameTable[1]);
    } else if (i >= this.cmax) { return; }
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
    if (this.id < 84 | this.id > 91) {
      if (x <= -this.cellW) return;
      if (y <= -this.cellH) return;
      if (x >= screenWidth) return;
      if (y >= screenHeight) { return;
      }
    }
    if (i >= this.cmax) { return;
    }
    int PRANS = 0;
    int ptrams = transform;
    if ((this.images == null) && (g != null) && (this.rgbX == null) && 
      (this.sheetType == -3)) {
      ptrams = (this.baseTransform & 0xC) + (transform & 0xC) & 0xC ^ this.baseTransform & 0x3;
    }
    if ((transform & 0x1) > 0) PRANS |= 0x2000;
    if ((transform & 0x2) > 0) PRANS |= 0x4000;
    if ((ptrams & 0xC) > 0) { PRANS += (ptrams & 0xC) / 4 * 90;
    }
    if ((this.cacheUsed == 0) && (this.images != null)) {
      DirectUtils.getDirectGraphics(g).drawImage(this.images[i], x, y, 0, PRANS);
      return;
    }
    int cnn = -1;
    cacheMissed = true;
    rotated = false;
    short[] pixels;
    if ((this.sheetType == -3) && ((g == null) || (this.rgbX == null))) {
      if (g == null) this.cacheUsed = 0;
      boolean onTheFly = false;
      colorKey = 0;
      cnn = findCacheSlot(ptrams, i);
      if (7 + (i << 1) > this.frameTable.length) { return;
      }
      this.cellW = u8(this.frameTable[(6 + (i << 1))]);
      this.cellH = u8(this.frameTable[(7 + (i << 1))]);
      if (g == null) {
        cnn = -1;
        cacheMissed = true;
      }
      if (cacheMissed) {
        int size = u8(this.frameTable[2]) * u8(this.frameTable[3]);
        short[] data;
        if ((cnn != -1) && (this.cacheUsed >= 0)) {
          data = this.rgbXcache[cnn];
        } else if (g == null) {
          data = new short[size];
        } else {
          data = tempBuffer(size);
          onTheFly = true;
        }
        if (cnn != -1) this.rgbXcache[cnn][this.cacheEntrySize] = ((short)((this.cellDataOffset[this.cellDataIndex[i]] >> 2) + colorKey & 0x7FFF));
        this.frameTable[4] = -1;
        if (this.cellDataIndex[i] > this.cellDataOffset.length) { return;
        }
        int addMe = 0;
        if (this.format == 3) addMe = 1;
        if (inMem) {
          unpackRle(gfxP[resId], null, this.cellDataOffset[this.cellDataIndex[i]], 0, -1, data, null, addMe);
        } else {
          loadGfx(this.id);
          unpackRle(gfx[this.id], null, this.cellDataOffset[this.cellDataIndex[i]] - spriteOffset[this.id], 0, -1, data, null, addMe);
        }
        int X1 = 0;
        int X2 = 0;
        latchColor();
        byte[] palleta = getPalette(spritePalette[this.id]);
        short sheetWidth = u8(this.frameTable[2]);
        for (int Y0 = 0; Y0 < this.cellH; Y0++) {
          this.frameTable[4]++;
          for (int x0 = 0; x0 < this.cellW; x0++) {
            short col = data[X2];
            if (pals[this.id] != null) col = u8(pals[this.id][col]);
            if (col > 0) {
              int idx = palettePtr + (col - 1) * 3;
              int r4 = u8(palleta[(idx++)]) >> 4;
              int g4 = u8(palleta[(idx++)]) >> 4;
              data[X1] = (short)((u8(palleta[idx]) >> 4) + (g4 << 4) + (r4 << 8) + ((alpha & 0xF0) << 8));
            } else {
              data[X1] = 4095;
            }
            X1++;
            X2++;
          }
          X2 += (sheetWidth - this.cellW);
        }
        if ((g == null) && ((transform & 0xF) > 0)) { flipPixels(data, ptrams, this.cellW, this.cellH, onTheFly);
        }
        if (g == null) { this.rgbX[i] = data;
          return;
        }
        pixels = data;
      } else { pixels = this.rgbXcache[cnn];
      }
    } else {
      pixels = this.rgbX[i];
    }
    try {
      if (this.cacheUsed < 0) {
        if (cacheMissed) {
          Graphics g1 = this.images[cnn].getGraphics();
          DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
          g1.setClip(0, 0, this.cellW, this.cellH);
          dg.setARGBColor(0);
          g1.fillRect(0, 0, this.cellW, this.cellH);
          dg.drawPixels(pixels, true, 0, this.cellW, 0, 0, this.cellW, this.cellH, PRANS, 4444);
        }
      } else { DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, this.cellW, x, y, this.cellW, this.cellH, PRANS, 4444);
      }
      if (this.cacheUsed < 0) {
        g.setClip(x, y, this.cellW, this.cellH);
        DirectUtils.getDirectGraphics(g).drawImage(this.images[cnn], x, y, 0, PRANS);
      }
    } catch (Exception e) {}
  }
  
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
  
  static void setColor(int red1, int green1, int blue1) {
    red = red1;
    green = green1;
    blue = blue1;
  }
  
  static void setMode(int mode1) { mode = mode1; }
  
  static void addcolorfull(int mode1) { mode |= mode1; }
  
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
  
  static short[] readDimensions(int id, boolean old) {
    short[] result = new short[2];
    readHeader();
    try {
      int dif = spriteOffset[id] - streamPos;
      if (dif > 0) skip(dif);
      result[0] = (short)readS();
      result[1] = (short)readS();
      if (spritePalette[id] != -1) {
        short b = (short)readS();
        result[0] += (b & 0xF) << 8;
        result[1] += (b & 0xF0) << 4;
      }
      if (old & toByte(readS()) == -1) {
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
        int skip = readS() + (readS() << 8) + (readS() << 16);
        spriteOffset[rover] = skip;
        spritePalette[rover] = ((short)readS());
      }
      spriteOffset[spriteCount] = 766338;
      paletteSize = new short[paletteCount];
      paletteOffset = new short[paletteCount];
      for (int rover = 0; rover < paletteCount; rover++) {
        paletteSize[rover] = (short)readS();
      }
      streamStart = streamPos;
      int stream = 0;
      for (int rover = 0; rover < paletteCount; rover++) {
        paletteOffset[rover] = ((short)stream);
        stream += paletteSize[rover] * 3;
      }
      headerLoaded = true;
    } catch (Exception e) {}
  }
  
  private void loadSingle(int spriteId, byte[] imageData, int r, int g, int b, int width, int height, int flags)
  {
    if (nextCellMode == 1) takeCellMode();
    int cellsUsed = 0;
    int cellPixel = 0;
    readHeader();
    short current = spritePalette[spriteId];
    resetCurrentColor();
    byte[] cache = getPalette(current);
    byte[] R = new byte[paletteSize[current] + 1];
    byte[] G = new byte[paletteSize[current] + 1];
    byte[] B = new byte[paletteSize[current] + 1];
    int ptr = palettePtr;
    for (int n = 1; n <= paletteSize[current]; n++) {
      R[n] = ((byte)(u8(cache[ptr++]) >> 4));
      G[n] = ((byte)(u8(cache[ptr++]) >> 4));
      B[n] = ((byte)(u8(cache[ptr++]) >> 4));
    }
    short fullW;
    short fullH;
    try {
      int loader = spriteOffset[spriteId] - streamPos;
      if (loader > 0) { skip(loader);
      }
      short lowW = (short)readS();
      short lowH = (short)readS();
      readw = lowW;
      readh = lowH;
      short IS_EXTENDED = (short)readS();
      fullW = ((short)(lowW + ((IS_EXTENDED & 0xF) << 8)));
      fullH = ((short)(lowH + ((IS_EXTENDED & 0xF0) << 4)));
      this.format = (byte)readS();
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
      if (width == -1) {
        if ((flags & 0x4) > 0) this.miw = fullH; else
          this.miw = fullW;
      } else this.miw = ((short)width);
      if (height == -1) {
        if ((flags & 0x4) > 0) this.mih = fullW; else
          this.mih = fullH;
      } else this.mih = ((short)height);
      if (width < 0) drawWidth = fullW;
      else drawWidth = width;
      if (height < 0) drawHeight = fullH;
      else drawHeight = height;
    } catch (Exception e) {
      return;
    }
    int bufferSize = fullW * fullH + 256;
    int mapLength = 0;
    byte[] tran1 = null;
    boolean BITMASK_USED = false;
    byte[] BITMASK = null;
    byte[] tran2 = null;
    if (this.format == 3) {
      byte[][] t = readMap();
      tran1 = t[0];
      tran2 = t[1];
      BITMASK = t[2];
      BITMASK_USED = BITMASK != null;
      mapLength = tran1.length;
    }
    if (this.sheetType == -3) {
      this.cellDataOffset = new int[cellsUsed];
      for (int n = 0; n < cellsUsed; n++) {
        this.cellDataOffset[n] = streamPos;
        this.cellDataOffset[n] += readS();
        this.cellDataOffset[n] += (readS() << 8);
      }
      this.cellDataIndex = new short[this.cmax];
      int _cnt = 0;
      for (int n = 0; n < this.cmax; n++) {
        this.cellDataIndex[n] = ((short)_cnt);
        if (this.frameTable[(6 + (n << 1))] != 0) _cnt++;
      }
      return;
    }
    if (((flags & 0x40000) > 0) && (this.cellMode == 0)) {
      this.miw = fullW;
      this.mih = fullH;
      if (!inMem) loadGfx(this.id);
      return;
    }
    if (this.miw < 1) this.miw = 1;
    if (this.mih < 1) { this.mih = 1;
    }
    int sourceSize = readS() + (readS() << 8) + (readS() << 16);
    byte[] source = new byte[bufferSize];
    int addWidth = 0;
    if (this.format == 3) addWidth = 1;
    if (inMem) {
      unpackRle(gfxP[resId], source, streamPos, 0, sourceSize, null, null, addWidth);
    } else {
      byte[] temp = new byte[spriteOffset[spriteId + 1] - spriteOffset[spriteId]];
      for (int n = 0; n < temp.length; n++) {
        temp[n] = toByte(readS());
      }
      unpackRle(temp, source, 0, 0, sourceSize, null, null, addWidth);
    }
    if (BITMASK_USED) {
      // give every masked palette entry a code that is not used by the normal map
      int nextCode = mapLength + 4;
      for (int n = 0; n < mapLength; n++) {
        tran2[n] = toByte(n + 1);
        boolean unique;
        do {
          unique = true;
          for (int j = 0; j < mapLength; j++) {
            if (tran2[n] == tran1[j]) {
              unique = false;
              tran2[n] = toByte(nextCode++);
            }
          }
        } while (!unique);
      }
      for (int n = 0; n < mapLength; n++) if (tran1[n] == 0) tran2[n] = 0;
    }
    curRed = r;
    curGreen = g;
    curBlue = b;
    curFlags = flags;
    if (BITMASK_USED) {
      for (int n = 0; n < mapLength; n++) {
        if (tran1[n] != 0) {
          short index = u8(tran1[n]);
          srcR = R[index];
          srcG = G[index];
          srcB = B[index];
          changecolor();
          short target = u8(tran2[n]);
          R[target] = outR;
          G[target] = outG;
          B[target] = outB;
        }
      }
    } else {
      for (int n = 1; n <= paletteSize[current]; n++) {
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
    if (this.cellMode == 3) {
      this.cmax = u8(this.frameTable[0]) + (u8(this.frameTable[1]) << 8);
      this.rows = this.cmax;
      this.columns = 1;
    }
    if (this.cellMode == 1) {
      this.columns = ceilDiv(this.miw, this.cellW);
      this.rows = ceilDiv(this.mih, this.cellH);
      this.cmax = this.columns * this.rows;
      this.rgbX = new short[this.cmax][];
      for (int n = 0; n < this.cmax; n++) {
        this.rgbX[n] = new short[this.cellW * this.cellH];
        collectGarbage();
      }
    }
    if (this.cellMode == 0) {
      this.rgb = new short[this.miw * this.mih];
    }
    if (this.cellMode == 3) {
      this.frameTable[4] = -1;
      this.frameTable[5] = 0;
    }
    for (short y0 = 0; y0 < this.mih; y0++) {
      if (this.cellMode == 3) {
        this.frameTable[4]++;
      }
      for (short x0 = 0; x0 < this.miw; x0++) {
        int sx = x0;
        int sy = y0;
        if ((flags & 0x1) == 1) sx = this.miw - 1 - x0;
        if ((flags & 0x2) == 2) sy = this.mih - 1 - y0;
        if (this.format == 4) {
          col = source[sx + sy * fullW];
        }
        if (this.format == 3) {
          boolean masked = false;
          if (sx < fullW) {
            byte index = source[sx + sy * fullW];
            if (BITMASK_USED) {
              int bit = sx + sy * fullW;
              int shift = bit & 0x7;
              int byteIndex = bit - shift >> 3;
              byte bitMask;
              if (shift < 7) {
                bitMask = (byte)(1 << shift);
              } else {
                bitMask = -128;
              }
              if ((BITMASK[byteIndex] & bitMask) != 0) {
                masked = true;
              }
            }
            if (index >= tran1.length) {
              col = u8(tran1[0]);
            } else if (masked) {
              col = u8(tran2[index]);
            } else {
              col = u8(tran1[index]);
            }
          } else {
            col = 0;
          }
        }
        if (col < 0) col += 256;
        if (col > 143) col = 0;
        if ((flags & 0x1000) != 0 && (x0 + y0 & 0x1) == 1) col = 0;
        if (changemap) {
          for (int n = 0; n < changepos.length >> 1; n++) {
            if (changepos[n << 1] == x0 && changepos[(n << 1) + 1] == y0) {
              if (col == 0) {
                colors[n] = 4095;
              } else {
                colors[n] = (B[col] << 4) + (G[col] << 12) + (R[col] << 20) - 16777216;
              }
            }
          }
        }
        if (this.cellMode == 1) {
          int cy = y0 % this.cellH;
          int cx = x0 % this.cellW;
          cellPixel = cy * this.cellW + cx;
          int cell = (y0 - cy) / this.cellH * this.columns + (x0 - cx) / this.cellW;
          if (col > 0) {
            if (B[col] > 15) B[col] = 15;
            if (G[col] > 15) G[col] = 15;
            if (R[col] > 15) R[col] = 15;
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
  
  byte[][] readMap()
  {
    byte[] ret = null;
    byte[] tmp1 = null;
    byte[] tmp2 = null;
    boolean S = false;
    if (pals[this.id] == null) {
      S = true;
    } else { ret = pals[this.id];
    }
    changedTheColor[this.id] = S;
    try {
      int sample = readS();
      if (sample == 127) {
        tmp1 = new byte[readw * readh + 8 >> 3];
        sample = readS();
        tmp2 = new byte[sample];
        byte condition = 0;
        int toBit = 0;
        int W;
        do {
          W = readS();
          if ((W < 255) && (W > 0))
          {
            do {
              int shift = toBit & 0x7;
              int byteIndex = toBit - shift >> 3;
              byte bitMask;
              if (shift < 7) {
                bitMask = (byte)(1 << shift);
              } else { bitMask = -128;
              }
              if (shift == 0) tmp1[byteIndex] = 0;
              if (condition > 0) { tmp1[byteIndex] += bitMask;
              }
              toBit++;
            } while ((--W > 0) && (toBit < tmp1.length << 3));
          }
          condition = (byte)((byte)(condition + 1) & 0x1);
        } while ((W < 255) && (toBit < tmp1.length << 3));
        if (W < 255) { readS();
        }
      }
      if (S) ret = new byte[sample];
      for (int n = 0; n < sample; n++) {
        ret[n] = toByte(readS());
      }
    } catch (Exception e) {}
    byte[][] result = new byte[3][];
    result[0] = ret;
    pals[this.id] = ret;
    result[1] = tmp2;
    result[2] = tmp1;
    return result;
  }
  
  public static int unpackRle(byte[] source, byte[] dst, int pTemp, int pDest, int pLen, short[] dst2, int[] dst3, int type)
  {
    boolean end = false;
    int pDest1 = pDest;
    int val = pTemp;
    int len = 8;int max1 = 127;
    if ((type & 0x1) > 0) { val = 0;len = 4;max1 = 7;
    }
    boolean dst_b = dst != null;
    boolean dst_s = dst2 != null;
    boolean dst_i = dst3 != null;
    boolean once = true;
    try
    {
      do {
        int P;
        if ((type & 0x1) > 0) { P = nibble(source, pTemp, val++);
        } else {
          P = u8(source[(val++)]);
        }
        if ((once) && (P == (1 << len) - 1)) {
          // raw block with a 24-bit length
          int base = (type & 0x1) > 0 ? pTemp : 0;
          int count = u8(source[(base + val++)]) + (u8(source[(base + val++)]) << 8) + (u8(source[(base + val++)]) << 16);
          if ((type & 0x1) > 0) val <<= 1;
          do {
            short total;
            if ((type & 0x1) > 0) { total = nibble(source, pTemp, val++);
            } else {
              total = u8(source[(val++)]);
            }
            if (dst_i) dst3[pDest1] = total;
            if (dst_s) dst2[pDest1] = ((short)total);
            if (dst_b) dst[pDest1] = toByte(total);
            pDest1++;
          } while (--count > 0);
          return pDest1;
        }
        once = false;
        if (P == max1) {
          end = true;
        } else if (P > max1) {
          int count = P - max1;
          do {
            short total;
            if ((type & 0x1) > 0) total = nibble(source, pTemp, val++);
            else
              total = u8(source[(val++)]);
            if (dst_i) dst3[pDest1] = total;
            if (dst_s) dst2[pDest1] = ((short)total);
            if (dst_b) dst[pDest1] = toByte(total);
            pDest1++;
          } while (--count > 0);
        } else {
          P += 2;
          short total;
          if ((type & 0x1) > 0) total = nibble(source, pTemp, val++);
          else
            total = u8(source[(val++)]);
          do {
            if (dst_i) dst3[pDest1] = total;
            if (dst_s) dst2[pDest1] = ((short)total);
            if (dst_b) dst[pDest1] = toByte(total);
            pDest1++;
          } while (--P > 0);
        }
      } while (!end);
    } catch (Exception e) {
      System.out.println("ERROR " + e + ", in rle_depack");
    }
    return pDest1;
  }
  
  static void setInputStream(String RESNAME, int idx, int size) {
    resFile = RESNAME;
    resId = ((short)idx);
    resSize[idx] = size;
    headerLoaded = false;
  }
  
  static void initStream() {
    if ((!inMem) && (inRead)) {
      streamPos = 0;
      return;
    }
    if (inMem) {
      if (!inmem[resId]) {
        if (cachedReadMem == null) {
          cachedReadMem = new byte[cacheSize];
        }
        chunkNo = 0;
        chunkBytes = 0;
        chunk = 'A';
        InputStream stream = openResource(resFile + chunk);
        try {
          gfxP[resId] = new byte[resSize[resId]];
          inmem[resId] = true;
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
            for (int n = 0; (n < cacheSize) && (streamPos + n < resSize[resId]); n++) {
              gfxP[resId][(streamPos + n)] = cachedReadMem[n];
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
  
  static int readS() {
    int cbyte = 0;
    if (inMem) {
      if (streamPos >= resSize[resId]) return cbyte;
      cbyte = gfxP[resId][streamPos];
    } else {
      int offset = streamPos - readMemIn;
      if (offset < 0) {
        int streamPos1 = streamPos;
        closeStream();
        initStream();
        streamPos = streamPos1;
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
  
  static void skip(int i) { streamPos += i; }
  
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
  
  static void clearFrame(int resourceId) {
    gfx[resourceId] = null;
    collectGarbage();
  }
  
  static void loadGfx(int frameID) {
    if (inMem) return;
    if (gfx[frameID] != null) { return; }
    boolean homer = false;
    if (!inRead) {
      initStream();
      homer = true;
    }
    skip(spriteOffset[frameID] - streamPos);
    int size = spriteOffset[(frameID + 1)] - spriteOffset[frameID];
    gfx[frameID] = new byte[size];
    int pos = 0;
    do {
      gfx[frameID][(pos++)] = toByte(readS());
    } while (pos < size);
    if (homer) closeStream();
  }
  
  public static void initCMAP(String RESNAME) {
    InputStream in = null;
    try {
      in = openResource(RESNAME + ".cm");
      if (in == null) System.out.println("in == null");
      code1 = in.read();
      code2 = in.read();
      glyphCount = (code1 + code2);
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
  
  public static void setCacheSize(int size) {
    strLimit = size;
    if (strLimit < str.size()) {
      Enumeration keys = str.keys();
      while ((keys.hasMoreElements()) && (strLimit < str.size()))
        str.remove(keys.nextElement());
    }
  }
  
  // reads pairs of (encoded character, glyph pair)
  private static void readTable(InputStream in) {
    if (vycetzmiennych != null) return;
    vycetzmiennych = new char[charMapLen << 1];
    int remove = 0;
    byte[] cache = new byte[charMapLen << 2];
    try { in.read(cache);
    } catch (IOException localIOException) {}
    int n = 0;
    while (remove < charMapLen << 1) {
      char a = (char)(((cache[(n++)] & 0xFF) << 8 | cache[(n++)] & 0xFF) & 0xFFFF);
      byte so = cache[(n++)];
      byte sc = cache[(n++)];
      vycetzmiennych[(remove++)] = a;
      vycetzmiennych[(remove++)] = (char)(((so & 0xFF) << 8 | sc & 0xFF) & 0xFFFF);
    }
  }
  
  static Sprite loadsmallfont(int ID) {
    Sprite b = newSprite(ID, glyphCount, true);
    b.loadSheet(glyphCount);
    b.createCharWidth();
    return b;
  }
  
  public static Sprite loadFont(int id, int cacheSlots) {
    resetRenderState();
    setMode(262144);
    Sprite font = loadsmallfont(id);
    font.initCache(cacheSlots);
    return font;
  }
  
  private final void createCharWidth()
  {
    this.charWidth = new byte[glyphCount + charMapLen];
    for (int n = 0; n < glyphCount; n++) {
      this.charWidth[n] = ((byte)(cellWidthAt(n) & 0xFF));
      if (cellHeightAt(n) > this.h_strukova) this.h_strukova = cellHeightAt(n);
    }
    this.pridat_medzi_pismena = 1;
    int len = glyphCount;
    for (int n = 1; n < vycetzmiennych.length; n += 2) {
      byte a = (byte)(vycetzmiennych[n] >> 8 & 0xFF);
      byte b = (byte)(vycetzmiennych[n] & 0xFF);
      this.charWidth[(len++)] = ((byte)(Math.max(charW(a), charW(b)) - this.pridat_medzi_pismena & 0xFF));
    }
    this.charWidth2 = new byte[255];
    for (int n = 32; n < 128 + code2 + charMapLen; n++) {
      this.charWidth2[n] = ((byte)(charW((byte)n) & 0xFF));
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
  
  static byte[] text(int id) {
    byte[] result = (byte[])(dataIn != null && strLimit != 0 ? str.get(dataIn.toString() + id) : null);
    if (result == null) {
      if (id < stringTabLen) {
        return encode(stringTab[id][lang]);
      }
      result = joinTexts(new int[] { id }, null);
      if (strLimit > 0) cacheStr(dataIn.toString() + id, result);
    }
    return result;
  }
  
  private static void cacheStr(String key, byte[] bs) {
    while (str.size() >= strLimit) {
      Enumeration keys = str.keys();
      if (keys.hasMoreElements())
        str.remove(keys.nextElement());
    }
    str.put(key, bs);
  }
  
  static byte[] joinTexts(int[] ids, byte[][] bs) {
    byte[] data = null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int sampleA = 0; sampleA < 4; sampleA++)
      out.write(-1);
    for (int sampleA = 0; sampleA < ids.length; sampleA++) {
      ids[sampleA] -= stringTabLen;
      if (ids[sampleA] < 0) {
        data = toUtf8(stringTab[(ids[sampleA] + stringTabLen)][lang]);
      } else {
        try {
          dataIn.reset();
          dataIn.skip(ids[sampleA] << 2);
          int size = dataIn.readInt() + 2;
          dataIn.skip(size);
          data = new byte[dataIn.readUnsignedShort()];
          dataIn.readFully(data);
        } catch (IOException ex) {}
      }
      if (data != null) out.write(data, 0, compress_C_Str(data));
      if ((bs != null) && (bs.length > sampleA) && (bs[sampleA] != null))
        out.write(bs[sampleA], 4, bs[sampleA].length - 4);
    }
    byte[] result = out.toByteArray();
    try {
      out.close();
    } catch (IOException ex) {}
    return result;
  }
  
  private static final byte[] toUtf8(String s) {
    if (s == null) return null;
    int len = s.length();
    int so = 0;
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if (c < '\u0080') {
        so++;
      } else if (c < '\u0800') {
        so += 2;
      } else {
        so += 3;
      }
    }
    byte[] tmp = new byte[so];
    int a = 0;
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if (c < '\u0080') {
        tmp[(a++)] = ((byte)c);
      } else if (c < '\u0800') {
        tmp[(a++)] = ((byte)(0xC0 | c >>> 6));
        tmp[(a++)] = ((byte)(0x80 | c & 0x3F));
      } else {
        tmp[(a++)] = ((byte)(0xE0 | c >>> 12));
        tmp[(a++)] = ((byte)(0x80 | c >>> 6 & 0x3F));
        tmp[(a++)] = ((byte)(0x80 | c & 0x3F));
      }
    }
    return tmp;
  }
  
  // replaces two-byte characters by their font codes, in place; returns the new length
  private static final int compress_C_Str(byte[] tmp) {
    int k = 0;
    int point = 0;
    int one = tmp.length;
    while (k < one) {
      if ((tmp[k] & ~0x7F) == 0) {
        tmp[(point++)] = tmp[(k++)];
        continue;
      }
      char ch = (char)((char)(tmp[(k++)] << 8 & 0xFF00) | tmp[(k++)] & 0xFF);
      for (int j = 0; j < charMapLen << 1; j += 2) {
        if (ch == vycetzmiennych[j]) {
          tmp[(point++)] = ((byte)(-128 + code2 + (j >> 1)));
          break;
        }
      }
    }
    return point;
  }
  
  static byte[] encode(String text) {
    if (text == null) return null;
    if (strLimit > 0) {
      byte[] tmp = (byte[])str.get(text);
      if (tmp != null) return tmp;
    }
    int byte_cnt = text.length();
    byte[] clean = new byte[4 + byte_cnt];
    for (int i = 0; i < byte_cnt; i++) {
      char c = text.charAt(i);
      if ((c & 0xFF80) != 0) {
        char code = (char)(0xC080 | c << 2 & 0x1F00 | c & 0x3F);
        for (int j = 0; j < charMapLen << 1; j += 2) {
          if (code == vycetzmiennych[j]) {
            clean[(4 + i)] = ((byte)(-128 + code2 + (j >> 1)));
            break;
          }
        }
      } else {
        clean[(4 + i)] = ((byte)(c & 0x7F));
      }
    }
    if (strLimit > 0) cacheStr(text, clean);
    return clean;
  }
  
  private int charW(byte ch) {
    if ((0 <= ch) && (ch < 32)) return 0;
    if ((ch & ~0x7F) == 0) return this.charWidth[(ch - 32)] + this.pridat_medzi_pismena;
    return this.charWidth[((ch ^ 0xFFFFFF80) + code1)] + this.pridat_medzi_pismena;
  }
  
  public int getLineHeight() { return this.h_strukova + this.pridat_riadok; }
  
  int textHeight(byte[] b) {
    int textId = 4;
    int w0 = this.h_strukova + this.pridat_riadok;
    int len = b.length;
    if (textId >= len) return 0;
    while (textId < len) {
      if ((b[textId] == 10) || (b[textId] == 13)) {
        w0 += this.h_strukova + this.pridat_riadok;
      }
      textId++;
    }
    return w0 - this.pridat_riadok;
  }
  
  int fontTextHeight(byte[] b) {
    int textId = 4;
    int next = fontHeight() + this.pridat_riadok;
    int w0 = next;
    int len = b.length;
    if (textId >= len) return 0;
    while (textId < len) {
      if ((b[textId] == 10) || (b[textId] == 13)) {
        w0 += next;
      }
      textId++;
    }
    return w0 - this.pridat_riadok;
  }
  
  int setLeading(int spacing) {
    this.pridat_riadok = spacing;
    return this.h_strukova + spacing;
  }
  
  void setExtraSpacing(int spacing) { this.pridat_mriezky = spacing; }
  
  int wrap(byte[] b, int maxW) {
    return wrapText(b, maxW, false);
  }
  
  // bytes 0-2 remember the width and line count of the last wrap
  private int wrapText(byte[] b, int maxW, boolean special) {
    if ((b != null) && (b.length > 4)) {
      int mem = 0;
      int textId = 4;
      int last = 0;
      int checkAt = 0;
      int len = b.length;
      int cached = ((b[0] & 0x7F) << 8) + (b[1] & 0xFF);
      if ((cached == maxW) && (special == ((b[0] & 0x80) != 0))) return b[2] & 0xFF;
      if (cached != 0) {
        do {
          if (b[textId] == 13) b[textId] = 32;
        } while (++textId < len);
        textId = 4;
      }
      for (; textId < len; textId++) {
        int w = 0;
        while ((w < maxW) && (textId < len) && (b[textId] != 10)) {
          w += this.charWidth2[(b[textId] & 0xFF)] + this.pridat_mriezky;
          if (b[textId] == 32) {
            if (w >= maxW) {
              checkAt = textId;
              break;
            }
            if (++textId < len) {
              if ("!?;:@/-".indexOf(b[textId]) == -1) checkAt = textId - 1;
              continue;
            }
          }
          textId++;
        }
        if ((w >= maxW) && (checkAt > last)) {
          b[checkAt] = 13;
          textId = checkAt;
        }
        last = textId;
        mem++;
      }
      b[0] = ((byte)(maxW >> 8 & 0xFF));
      if (special) b[0] |= 0x80;
      b[1] = ((byte)(maxW & 0xFF));
      b[2] = ((byte)(mem & 0xFF));
      return mem;
    }
    return 0;
  }
  
  public int drawString(Graphics g, String s, int x, int y, int trans)
  {
    return drawString(g, encode(s), x, y, -1, -1, 0, trans) >> 10 & 0x200;
  }
  
  int drawString(Graphics g, int id, int x, int y, int trans)
  {
    byte[] data = text(id);
    if ((data != null) && (data.length >= 4)) {
      return drawString(g, data, x, y, -1, -1, 0, trans) >> 10 & 0x200;
    }
    return 0;
  }
  
  int drawString(Graphics g, byte[] data, int x, int y, int w0, int h, int off, int trans)
  {
    return drawText(g, data, x, y, w0, h, off, trans, false);
  }
  
  private final int drawText(Graphics g, byte[] data, int x, int y, int w0, int h, int off, int trans, boolean isFont) {
    int textIndx = 4;
    int length = data.length;
    int ny = y;
    int h_transformy = 0;
    int dy = this.h_strukova + this.pridat_riadok;
    int charHeight = 0;
    if (textIndx >= length) return 0;
    if (trans == 0) trans = 20;
    if (isFont) {
      if ((trans & 0x60) != 0) { ny -= fontTextHeight(data);
      } else if ((trans & 0x2) != 0) { ny -= (fontTextHeight(data) >> 1);
      }
      dy = fontHeight() + this.pridat_riadok;
    }
    else if ((trans & 0x60) != 0) { ny -= textHeight(data);
    } else if ((trans & 0x2) != 0) { ny -= (textHeight(data) >> 1);
    }
    int color = ny;
    int _y = ny - off;
    saveClip(g);
    int[] aktualna = { this.clipX, this.clipY, this.clipW, this.clipH };
    int x0;
    if (w0 > 0) {
      if ((trans & 0x8) != 0) x0 = x - w0; else if ((trans & 0x1) != 0) { x0 = x - (w0 >> 1);
      } else
        x0 = x;
      if (h > 0) {
        clipRect(g, x0, color, w0, h);
      } else clipRect(g, x0, color, w0, this.clipH);
    } else {
      if ((trans & 0x8) != 0) x0 = x - this.clipW; else if ((trans & 0x1) != 0) { x0 = x - (this.clipW >> 1);
      } else
        x0 = x;
      if (h > 0) clipRect(g, x0, color, this.clipW, h);
    }
    saveClip(g);
    if (h > 0) {
      if (_y >= color + h - (dy - this.pridat_riadok)) return 2097152;
      // skip the lines scrolled out above the box
      for (; _y <= color - dy; _y += dy) {
        h_transformy |= 0x200000;
        int row;
        do {
          row = data[(textIndx++)] & 0xFF;
        } while ((textIndx < length) && (row != 13) && (row != 10));
        if (textIndx >= length) return 2097152;
      }
      if (_y < color) { h_transformy |= 0x200000;
      }
    }
    if (isFont) {
      g.setFont(this.font);
      g.setColor(this.fontColor);
      char[] tmpString = new char[40];
      int u = 0;
      int F = trans & 0xD | 0x10;
      while (textIndx < length) {
        int ch = data[textIndx] & 0xFF;
        if (ch < 32) {
          if ((ch == 10) || (ch == 13))
          {
            g.drawChars(tmpString, 0, u, x, _y, F);
            _y += dy;
            int k = this.font.charsWidth(tmpString, 0, u);
            if (k > charHeight) charHeight = k;
            u = 0;
            textIndx++;
            continue;
          }
        }
        else if (ch < 128) {
          tmpString[u] = ((char)ch);
        } else {
          int point = ch - (128 + code2) << 1;
          tmpString[u] = ((char)((vycetzmiennych[point] & 0x1F00) >> 2 | vycetzmiennych[point] & 0x3F));
        }
        textIndx++;
        u++;
      }
      if (u > 0) {
        g.drawChars(tmpString, 0, u, x, _y, F);
        _y += dy;
        int k = this.font.charsWidth(tmpString, 0, u);
        if (k > charHeight) charHeight = k;
      }
      h_transformy |= charHeight << 10;
    } else {
      boolean lineStart = (trans & 0x9) != 0;
      while (textIndx < length) {
        int ch = data[textIndx] & 0xFF;
        if ((!lineStart) && (ch >= 32)) {
          if (ch == 32) {
            x0 += this.charWidth[0] + (this.pridat_medzi_pismena + this.pridat_mriezky);
          } else if (ch < 128) {
            x0 += drawGlyph(g, ch - 32, x0, _y) + (this.pridat_medzi_pismena + this.pridat_mriezky);
          }
          else {
            ch -= 128;
            if (ch < code2) {
              x0 += drawGlyph(g, ch + code1, x0, _y) + (this.pridat_medzi_pismena + this.pridat_mriezky);
            } else {
              // a composed character is drawn as two overlaid glyphs
              int u = ch - code2;
              for (int sh = 8; sh >= 0; sh -= 8) {
                int point = vycetzmiennych[(1 + (u << 1))] >> sh & 0xFF;
                if (point >= 32) {
                  if (point < 128) {
                    point -= 32;
                  } else
                    point -= (128 - code1);
                  if (point < glyphCount) {
                    drawGlyph(g, point, x0 + (this.charWidth[(glyphCount + u)] - this.charWidth[point] >> 1), _y);
                  }
                }
              }
              x0 += this.charWidth[(glyphCount + u)] + (this.pridat_medzi_pismena + this.pridat_mriezky);
            }
          }
        }
        else if ((lineStart) || (ch == 10) || (ch == 13)) {
          if ((trans & 0x4) == 0) {
            int scan = textIndx;
            int ncolumn = this.charWidth2[(data[scan] & 0xFF)] + this.pridat_mriezky;
            while ((++scan < length) && (data[scan] != 10) && (data[scan] != 13)) {
              ncolumn += this.charWidth2[(data[scan] & 0xFF)] + this.pridat_mriezky;
            }
            int lineWidth = ncolumn - (this.pridat_medzi_pismena + this.pridat_mriezky);
            if (lineWidth > charHeight) charHeight = lineWidth;
            if ((trans & 0x8) != 0) { x0 = x - lineWidth;
            } else if ((trans & 0x1) != 0) { x0 = x - (lineWidth >> 1);
            } else
              x0 = x;
          } else {
            int lineWidth = x0 - x;
            if (lineWidth > charHeight) charHeight = lineWidth;
            x0 = x;
          }
          if (lineStart) {
            lineStart = false;
            continue;
          }
          _y += dy;
          if ((h > 0) && (_y >= color + h))
          {
            return h_transformy | 0x400000 | h | w0 << 10;
          }
        }
        textIndx++;
      }
    }
    g.setClip(aktualna[0], aktualna[1], aktualna[2], aktualna[3]);
    if ((h > 0) && (_y + dy > color + h)) return h_transformy | 0x400000 | h | charHeight << 10;
    return h_transformy | _y + dy - color | charHeight << 10;
  }
  
  private int drawGlyph(Graphics g, int i, int x, int y) {
    int tmpred = red;
    int tmpgreen = green;
    int tmpblue = blue;
    red = glyphRed;
    green = glyphGreen;
    blue = glyphBlue;
    addcolorfull(16);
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
  
  static void normalGlyphColor() {
    glyphRed = 2097152;
    glyphGreen = 8192;
    glyphBlue = 32;
  }
  
  static void dimGlyphColor() {
    glyphRed = 1572864;
    glyphGreen = 6144;
    glyphBlue = 24;
  }
}
