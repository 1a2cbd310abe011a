/*
 * Holds one area's tile grid, loaded from a resource by loadArea, and uses it both to draw the
 * background and to answer collision queries. readHeader fills the grid and a tile table whose low
 * 14 bits pick an image cell, whose next two bits pick a transform, and whose bits 16 to 23 carry
 * collision flags. The later readers fill region, area, node and object arrays for other code.
 * Background images sit in a static cache shared by every map: loadArea counts a slot, syncBgCache
 * loads or drops images by those counts, and setDrawArea must then run before draw. Cell lookups
 * wrap column and row by the grid size, so a map repeated with repeatX answers queries across the
 * whole view width.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

  public int pixelWidth;
  public int pixelHeight;
  /**
   * Pixel width of the whole repeated strip, repeatX times pixelWidth; pixel queries use it as the
   * right bound.
   */
  public int viewWidth;
  public int viewHeight;
  public int columns;
  private int rows;
  /**
   * Row-major grid of columns*rows bytes; each unsigned byte indexes tileTable, and 0 means an
   * empty cell.
   */
  public byte[] tileIndices;
  /**
   * Entry 0 is never read from the file and stays 0, so empty cells carry no image and no
   * collision flags.
   */
  private int[] tileTable;
  public int tileSize;
  public int bgIndex;
  public Image bgImage;
  private int tilesPerRow;
  private Image cachedImage;
  private Graphics cachedGraphics;
  private int drawWidth;
  private int drawHeight;
  /**
   * Tiles drawn per column and per row: enough to cover the draw area plus one partial tile at any
   * scroll offset.
   */
  private int spanCols;
  private int spanRows;
  private int originX;
  private int originY;
  /**
   * Cell bounds for traceLine, counting horizontal repeats.
   */
  private int totalCols;
  private int totalRows;
  private int scrollX;
  private int scrollY;
  /**
   * Indexed by background slot and shared by all maps; bgRefCounts holds how many loaded areas use
   * each slot.
   */
  private static Image[] bgImages;
  private static int[] bgRefCounts;
  short[] regionData;
  short[] areas;
  short[] nodeX;
  short[] nodeY;
  short[] nodeFlags;
  short[] dataStart;
  short[] linkCount;
  short[] extraData;
  SpriteData[] objects;

  public static void initBgCache(int cap) {
    bgImages = new Image[8];
    bgRefCounts = new int[8];
  }

  /**
   * Counts one more user of a slot; syncBgCache loads the image only once some count is above
   * zero.
   */
  public static void retainBg(int idx) {
    bgRefCounts[idx]++;
  }

  public static void resetRefCounts() {
    for (int len = bgRefCounts.length, i = 0; i < len; ++i) {
      bgRefCounts[i] = 0;
    }
  }

  /**
   * Drops unreferenced images before loading the ones still missing, so memory from unused
   * backgrounds can be reclaimed before new ones arrive. Images with a nonzero count that are
   * already loaded are kept as they are.
   */
  public static void syncBgCache() {
    int len = bgRefCounts.length;

    for (int i = 0; i < len; i++) {
      if (bgRefCounts[i] == 0 && bgImages[i] != null) {
        bgImages[i] = null;
      }
    }

    for (int i = 0; i < len; ++i) {
      if (bgRefCounts[i] > 0 && bgImages[i] == null) {
        bgImages[i] = GameUtil.loadImage("/bg" + i);
      }
    }
  }

  /**
   * Needs syncBgCache to have loaded slot bgIndex, or bgImage is null and getWidth fails. For w =
   * 176 and tileSize 16, spanCols is 11 + 1 + 0 = 12; for w = 180 it is 11 + 1 + 1 = 13, the extra
   * tile covering the partial edge.
   */
  public final void setDrawArea(int w, int h, int repeatX, int repeatY) {
    this.bgImage = bgImages[this.bgIndex];
    int size = this.tileSize;
    this.tilesPerRow = bgImage.getWidth() / size;
    this.drawWidth = w;
    this.drawHeight = h;
    this.viewWidth = repeatX * this.pixelWidth;
    this.viewHeight = this.pixelHeight;
    this.originX = -1073741824;
    this.totalCols = repeatX * this.columns;
    this.totalRows = this.rows;
    this.spanCols = w / size + 1 + (w % size != 0 ? 1 : 0);
    this.spanRows = h / size + 1 + (h % size != 0 ? 1 : 0);
  }

  public final void release() {
    this.cachedImage = null;
    this.cachedGraphics = null;
  }

  /**
   * Draws every tile overlapping the area from pixel (x, y). For x = 37 and tileSize 16, originX
   * is 2 and offsetX is 5, so tiles placed at 0, 16, 32 land at -5, 11, 27 after the translate.
   * The translate is undone at the end; the clip is set in translated coordinates.
   */
  public final void draw(int x, int y) {
    Graphics g = GMIDlet.graphics;
    this.originX = x / this.tileSize;
    this.originY = y / this.tileSize;
    int endCol = this.originX + this.spanCols;
    int endRow = this.originY + this.spanRows;
    this.scrollX = 0;
    this.scrollY = 0;
    int offsetX = x - this.originX * this.tileSize;
    int offsetY = y - this.originY * this.tileSize;
    g.translate(-offsetX, -offsetY);
    g.setClip(0, 0, this.viewWidth, this.viewHeight);

    for (int c = this.originX; c < endCol; c++) {
      for (int r = this.originY; r < endRow; r++) {
        this.drawTile(g, c, r);
      }
    }

    g.translate(offsetX, offsetY);
  }

  private void drawTile(Graphics g, int c, int r) {
    // Wrapping by columns and rows repeats the grid, so columns beyond the first copy reuse the
    // same cells.
    int cell = c % this.columns + (r % this.rows) * this.columns;
    int value;
    if ((value = this.tileIndices[cell] & 0xff) == 0) {
      return;
    }

    // With scrollX at 0 and c inside the drawn span, this equals c - originX, giving 0 for the
    // first column.
    int a2 = (c - this.originX + this.scrollX + this.spanCols) % this.spanCols;
    int destX = a2 * this.tileSize;
    a2 = (r - this.originY + this.scrollY + this.spanRows)
        % this.spanRows;
    int destY = a2 * this.tileSize;
    // low 14 bits select the tile in the image, the top two bits its transform
    a2 = this.tileTable[value];
    int b2 = a2 & 0x3FFF;
    // For an entry 0x4005 with tilesPerRow 8 and tileSize 16, tile 5 gives srcX 80 and srcY 0, and
    // the top bits pick TRANS_MIRROR.
    int srcX = b2 % this.tilesPerRow * this.tileSize;
    int srcY = b2 / this.tilesPerRow * this.tileSize;
    b2 = Sprite.TRANS_NONE;
    switch (a2 & 0xC000) {
      case 16384:
        b2 = Sprite.TRANS_MIRROR;
        break;
      case 32768:
        b2 = Sprite.TRANS_MIRROR_ROT180;
        break;
      case 49152:
        b2 = Sprite.TRANS_ROT180;
    }

    // With the TOP|LEFT anchor, destX and destY are the tile's top-left corner relative to the
    // translated origin.
    g.drawRegion(this.bgImage, srcX, srcY, this.tileSize, this.tileSize, b2,
        destX, destY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Reads the map header in file order: background index, tile size, grid size, the grid itself,
   * then the tile table. The table count byte is one less than the entry count, since slot 0 is
   * not stored.
   */
  private void readHeader(DataInputStream input)
      throws IOException {
    this.bgIndex = input.readByte();
    this.tileSize = input.readByte();
    this.columns = input.readShort();
    this.rows = input.readShort();
    this.tileIndices = new byte[this.columns * this.rows];
    input.readFully(this.tileIndices);
    int count = (input.readByte() & 255) + 1;
    this.tileTable = new int[count];
    for (int i = 1; i < count; i++)
      this.tileTable[i] = GameUtil.readValue(input);
    this.pixelWidth = this.tileSize * this.columns;
    this.pixelHeight = this.tileSize * this.rows;
  }

  /**
   * Returns 0 outside the view; otherwise the tile's flag byte in bits 16 to 23 ORed with the
   * wrapped cell index. For flags 0x030000 at cell 45 the result is 0x03002D. A tile without flags
   * yields 0, so a nonzero result always carries flags.
   */
  public final int getCellValue(int a, int b) {
    if (a < 0 || a >= this.viewWidth || b < 0
        || b >= this.viewHeight) {
      return 0;
    }

    a = Math.max(0, Math.min(a, this.viewWidth - 1)) / this.tileSize;
    b = Math.max(0, Math.min(b, this.viewHeight - 1)) / this.tileSize;
    a = a % this.columns + (b % this.rows) * this.columns;
    b = this.tileIndices[a] & 0xFF;
    if ((b = this.tileTable[b] & 0xFF0000) != 0) {
      b |= a;
    }

    return b;
  }

  /**
   * Scans the cells under the pixel box, clipped to the view, and returns the first colliding cell
   * as cell | flags, or 0 when none collides. Cells are tested with tileCollides against the
   * unwrapped column and row, so the box is compared in view coordinates.
   */
  public final int findHit(int left, int top, int right, int bottom, boolean forward) {
    if (right < 0 || left >= this.viewWidth || bottom < 0
        || top >= this.viewHeight) {
      return 0;
    }

    int startCol = Math.max(left, 0) / this.tileSize;
    int endCol = Math.min(right, this.viewWidth - 1) / this.tileSize;
    int startRow = Math.max(top, 0) / this.tileSize;
    int endRow = Math.min(bottom, this.viewHeight - 1) / this.tileSize;

    // forward picks the scan direction. True scans from the top-left cell and false from the
    // bottom-right, and the first colliding cell in that order is returned.
    if (forward) {
      for (int r = startRow; r <= endRow; r++) {
        for (int col = startCol; col <= endCol; col++) {
          int cell = col % this.columns + (r % this.rows)
              * this.columns;
          int tile = this.tileIndices[cell] & 0xFF;
          int flags = this.tileTable[tile] & 0xFF0000;
          if (this.tileCollides(left, top, right, bottom, col, r, flags)) {
            return cell | flags;
          }
        }
      }
    } else {
      for (int r = endRow; r >= startRow; r--) {
        for (int col = endCol; col >= startCol; col--) {
          int cell = col % this.columns + (r % this.rows)
              * this.columns;
          int tile = this.tileIndices[cell] & 0xFF;
          int flags = this.tileTable[tile] & 0xFF0000;
          if (this.tileCollides(left, top, right, bottom, col, r, flags)) {
            return cell | flags;
          }
        }
      }
    }

    return 0;
  }

  // bits 16-19 mark solid quarters of the tile, 0xF0000 the whole tile
  private boolean tileCollides(int queryLeft, int queryTop, int queryRight, int queryBottom,
                               int col, int row, int flags) {
    // Any of bits 20 to 23 makes the whole tile solid, whatever the quarter bits say.
    if ((flags & 0x00F00000) != 0) {
      return true;
    }

    if ((flags & 0x000F0000) == 0) {
      return false;
    }

    if ((flags & 0x000F0000) == 0x000F0000) {
      return true;
    }

    // For tileSize 16 at column 2, row 1, the tile spans x 32 to 48 and y 16 to 32 with halfTile
    // 8, so the top-right quarter tested below is x 40 to 48, y 16 to 24.
    int tileLeft = col * this.tileSize;
    int tileTop = row * this.tileSize;
    int halfTile = this.tileSize / 2;

    if ((flags & 0x00010000) != 0
        && GameUtil.rectOverlap(tileLeft, tileTop, tileLeft + halfTile, tileTop + halfTile,
            queryLeft, queryTop, queryRight, queryBottom)) {
      return true;
    }

    if ((flags & 0x00020000) != 0
        && GameUtil.rectOverlap(
        tileLeft + halfTile,
        tileTop,
        tileLeft + this.tileSize,
        tileTop + halfTile,
        queryLeft,
        queryTop,
        queryRight,
        queryBottom)) {
      return true;
    }

    if ((flags & 0x00040000) != 0
        && GameUtil.rectOverlap(
        tileLeft,
        tileTop + halfTile,
        tileLeft + halfTile,
        tileTop + this.tileSize,
        queryLeft,
        queryTop,
        queryRight,
        queryBottom)) {
      return true;
    }

    return (flags & 0x00080000) != 0
        && GameUtil.rectOverlap(
        tileLeft + halfTile,
        tileTop + halfTile,
        tileLeft + this.tileSize,
        tileTop + this.tileSize,
        queryLeft,
        queryTop,
        queryRight,
        queryBottom);
  }

  /**
   * Walks the cells on the line between two pixel points and returns the first cell whose cellAt
   * result is nonzero, including the end cell, or 0 once the walk leaves the totalCols by
   * totalRows bounds. From cell (0, 0) to (4, 2), dc is 4 and dr is 2, so err starts at 0 and
   * steps by 4, resetting by 8; the walk visits (0, 0), (1, 1), (2, 1), (3, 2) and then the end
   * cell (4, 2).
   */
  public final int traceLine(int x0, int y0, int x1, int y1) {
    int c0 = x0 / this.tileSize;
    int r0 = y0 / this.tileSize;
    int c1 = x1 / this.tileSize;
    int r1 = y1 / this.tileSize;
    int dc = c1 - c0;
    int dr = r1 - r0;
    int colStep = dc > 0 ? 1 : -1;
    int rowStep = dr > 0 ? 1 : -1;
    dc = Math.abs(dc);
    dr = Math.abs(dr);
    int err;
    int errStep;
    int hit;
    int errReset;
    if (dc >= dr) {
      err = (dr << 1) - dc;
      errStep = dr << 1;
      errReset = dc << 1;
      while (c0 != c1) {
        if (c0 < 0 || c0 >= this.totalCols || r0 < 0
            || r0 >= this.totalRows) {
          return 0;
        }

        if ((hit = this.cellAt(c0, r0)) != 0) {
          return hit;
        }

        // err is the error term. Once it turns non-negative the minor axis advances one cell, and
        // err drops by twice the major distance.
        if (err >= 0) {
          r0 += rowStep;
          err -= errReset;
        }

        err += errStep;
        c0 += colStep;
      }
    } else {
      err = (dc << 1) - dr;
      errStep = dc << 1;
      errReset = dr << 1;
      while (r0 != r1) {
        if (c0 < 0 || c0 >= this.totalCols || r0 < 0
            || r0 >= this.totalRows) {
          return 0;
        }

        if ((hit = this.cellAt(c0, r0)) != 0) {
          return hit;
        }

        if (err >= 0) {
          c0 += colStep;
          err -= errReset;
        }

        err += errStep;
        r0 += rowStep;
      }
    }

    // The loops stop on reaching the end column or row, so the end cell is checked here.
    if (c0 < 0 || c0 >= this.totalCols || r0 < 0
        || r0 >= this.totalRows) {
      return 0;
    }

    return this.cellAt(c0, r0);
  }

  /**
   * Like getCellValue but from cell coordinates, with no view bound check; callers must keep c and
   * r non-negative.
   */
  private int cellAt(int c, int r) {
    int cell = c % this.columns + (r % this.rows) * this.columns;
    int value;
    if ((value = this.tileIndices[cell] & 0xFF) == 0) {
      return 0;
    }

    if ((value = this.tileTable[value] & 0xFF0000) != 0) {
      value |= cell;
    }

    return value;
  }

  /**
   * No wrapping here, so c must be below columns and r below rows.
   */
  public final int getTileIndex(int c, int r) {
    return this.tileIndices[c + r * this.columns] & 0xFF;
  }

  /**
   * Fills a w by h block whose top-left cell is (x, y). Nothing is bounds-checked, so x + w past
   * columns spills into the next row.
   */
  public final void fillRect(int x, int y, int w, int h, int tile) {
    int cell = x + y * this.columns;

    for (int r = 0; r < h; r++) {
      for (int c = 0; c < w; c++) {
        this.tileIndices[cell + c] = (byte) tile;
      }

      cell += this.columns;
    }
  }

  /**
   * Copies a row-major w by h block from data into the grid. Zero bytes in data are skipped, so
   * they leave the existing tiles in place rather than clearing them.
   */
  public final void writeRect(int x, int y, int w, int h, byte[] data) {
    int offset = 0;
    int row = x + y * this.columns;

    for (int j = 0; j < h; j++) {
      for (int i = 0; i < w; i++) {
        int value;
        if ((value = data[offset++]) != 0) {
          this.tileIndices[row + i] = (byte) value;
        }
      }

      row += this.columns;
    }
  }

  /**
   * Builds a map from resource "/a" followed by the area number, reading the sections in the order
   * the file stores them. Any exception is swallowed, so a short or missing resource gives a
   * partly filled map, and bgSlot stays 0 unless it was read. The slot is retained either way, so
   * the next syncBgCache loads its image.
   */
  public static TileMap loadArea(int area) {
    TileMap map = new TileMap();
    Class cls = GMIDlet.midlet.getClass();
    InputStream stream = cls.getResourceAsStream("/a" + area);
    int bgSlot = 0;

    try {
      DataInputStream in = new DataInputStream(stream);
      map.readHeader(in);
      // This slot is what gets retained for the cache and is read separately from bgIndex in the
      // header.
      bgSlot = in.readUnsignedByte();
      map.readRegions(in);
      map.readSegments(in);
      map.readRecords(in);
    } catch (Exception e) {
      // ignore
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        // ignore
      }

    }

    retainBg(bgSlot);
    return map;
  }

  /**
   * Stores five shorts per region: x, y, w, h and a value. Unsigned values above 32767 become
   * negative shorts, so readers must mask with 0xFFFF to get them back.
   */
  private void readRegions(DataInputStream input) throws IOException {
    int count = input.readUnsignedShort();
    this.regionData = new short[count * 5];
    int index = 0;

    for (int i = 0; i < count; i++) {
      int x = input.readUnsignedShort();
      int y = input.readUnsignedShort();
      int w = input.readUnsignedByte();
      int h = input.readUnsignedByte();
      int value = input.readUnsignedShort();

      this.regionData[index++] = (short) x;
      this.regionData[index++] = (short) y;
      this.regionData[index++] = (short) w;
      this.regionData[index++] = (short) h;
      this.regionData[index++] = (short) value;
    }
  }

  /**
   * Reads a list of four-short areas, then a node list. Each node packs doubled 12-bit x and y, so
   * coordinates are even and at most 8190, plus a flag byte.
   */
  private void readSegments(DataInputStream stream) throws IOException {
    int segCount = stream.readUnsignedShort();
    this.areas = new short[segCount * 4];
    int idx = 0;

    for (int i = 0; i < segCount; i++) {
      int x = stream.readUnsignedShort();
      int y = stream.readUnsignedShort();
      int w = stream.readUnsignedShort();
      int h = stream.readUnsignedShort();

      this.areas[idx++] = (short) x;
      this.areas[idx++] = (short) y;
      this.areas[idx++] = (short) w;
      this.areas[idx++] = (short) h;
    }

    // A zero node count leaves the node arrays and extraData null.
    if ((segCount = stream.readUnsignedShort()) != 0) {
      int listLen = stream.readUnsignedShort();
      this.extraData = new short[listLen];
      idx = 0;
      this.nodeX = new short[segCount];
      this.nodeY = new short[segCount];
      this.nodeFlags = new short[segCount];
      this.dataStart = new short[segCount];
      this.linkCount = new short[segCount];

      for (int i = 0; i < segCount; i++) {
        int v = stream.readInt();
        // For v = 0x81002005, x = 2*5 = 10, y = 2*2 = 4, flags = 0x81 and mode = 2.
        int x = 2 * (v & 0xFFF);
        int y = 2 * (v >>> 12 & 0xFFF);
        int flags = v >>> 24;
        // top two bits of the flags give the number of extra values; 3 means it follows as a byte
        int mode = flags >>> 6 & 3;
        int count = 0;
        switch (mode) {
          case 0:
            count = 0;
            break;
          case 1:
            count = 1;
            break;
          case 2:
            count = 2;
            break;
          case 3:
            count = stream.readUnsignedByte();
        }

        this.nodeX[i] = (short) x;
        this.nodeY[i] = (short) y;
        this.nodeFlags[i] = (short) flags;
        // dataStart and linkCount locate this entry's values in extraData. listLen must be at
        // least the sum of all counts.
        this.dataStart[i] = (short) idx;
        this.linkCount[i] = (short) count;

        for (int j = 0; j < count; j++) {
          this.extraData[idx++] = stream.readShort();
        }
      }
    }
  }

  /**
   * Builds one SpriteData per record, reading the fields in file order. Spawn position, areas,
   * path start, action and alert flag are signed shorts; the single bytes are read unsigned and
   * stored as bytes.
   */
  private void readRecords(DataInputStream stream) throws IOException {
    // Each record takes 19 bytes in the file: five single bytes and seven shorts.
    int count = stream.readUnsignedShort();
    this.objects = new SpriteData[count];

    for (int i = 0; i < count; i++) {
      int typeId = stream.readUnsignedByte();
      int flags = stream.readUnsignedByte();
      short spawnX = stream.readShort();
      short spawnY = stream.readShort();
      int spriteSet = stream.readUnsignedByte();
      int loopMode = stream.readUnsignedByte();
      int pad = stream.readUnsignedByte();
      short area = stream.readShort();
      short triggerArea = stream.readShort();
      short pathStart = stream.readShort();
      short action = stream.readShort();
      short alertFlag = stream.readShort();

      SpriteData record = new SpriteData();
      record.type = (byte) typeId;
      record.spriteSet = (byte) spriteSet;
      record.spawnX = spawnX;
      record.spawnY = spawnY;
      record.flags = (byte) flags;
      record.loopMode = (byte) loopMode;
      record.pad = (byte) pad;
      // parity is the low bit of spriteSet.
      record.flip = (spriteSet & 1) == 0 ? 0 : (byte) 1;
      record.area = area;
      record.triggerArea = triggerArea;
      record.pathStart = pathStart;
      record.action = action;
      record.alertFlag = alertFlag;

      this.objects[i] = record;
    }
  }
}
