/*
 * Loads small maps from /smap.bin and draws them on a 14-pixel grid, with the player's position
 * and the markers. Each map holds two layers of wall codes and a list of markers, each pairing a
 * grid rect with a world rect. update finds the world rect around the player and records it in the
 * shared hitRect and hitCell, and toScreen and drawMarker use that pair to place the player.
 * Visited markers feed getProgress, a per-mille share across all maps.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
   int[][][] layers;           // [layer 0..1][row][column] wall flags
   short[] cells;              // per-marker cell rect (x, y, w, h)
   short[] bounds;             // per-marker world rect (x, y, w, h)
   byte[] visited;             // explored flags per marker
   short[] extras;             // three values per marker; the second selects the fill color
   int visitedCount;
   public static TileMap[] maps;
   public static short[] hitRect = new short[4];   // last-hit world rect
   public static short[] hitCell = new short[4];   // last-hit marker cell
   /**
    * Markers summed over every loaded map; each loadSection adds to it, and getProgress divides by
    * it.
    */
   public static int totalCount;
   public static int pixelHeight;
   public static int pixelWidth;


   public static void computeSize(int index) {
      // layers[layer][row][column], drawn 14 px per cell: the columns give the width.
      pixelWidth = maps[index].layers[0][0].length * 14;
      pixelHeight = maps[index].layers[0].length * 14;
   }

   public static void loadAll() throws Exception {
      // Stream layout: a count byte, one int per map that is read and ignored, then the map
      // sections in order.
      DataInputStream src = new DataInputStream("".
         getClass().
         getResourceAsStream("/smap.bin"));
      byte count = src.readByte();
      maps = new TileMap[count];

      for(int i = 0; i < count; ++i) {
        src.readInt();   // skipped
      }

       for(int i = 0; i < count; ++i) {
    	   maps[i] = new TileMap();
    	   maps[i].loadSection(src);
      }
      src.close();

   }

   private void loadSection(DataInputStream in) throws Exception {
      // Row count first, then column count; both layers share these sizes and are read layer by
      // layer, row by row.
      this.layers = new int[2][in.readByte()][in.readByte()];

      for(int layer = 0; layer < 2; ++layer) {
         for(int row = 0; row < this.layers[layer].length; ++row) {
            for(int col = 0; col < this.layers[layer][row].length; ++col) {
               this.layers[layer][row][col] = in.readByte();
            }
         }
      }

      byte markerCount = in.readByte();
      this.cells = new short[markerCount * 4];
      this.bounds = new short[markerCount * 4];
      this.extras = new short[markerCount * 3];
      this.visited = new byte[markerCount];
      totalCount += markerCount;

      // Each marker reads two extras bytes, four cell bytes and four world shorts; the third
      // extras value is never read and stays 0.
      for(int i = 0; i < markerCount * 4; i += 4) {
         this.extras[i / 4 * 3] = in.readByte();
         this.extras[i / 4 * 3 + 1] = in.readByte();
         this.cells[i] = in.readByte();
         this.cells[i + 1] = in.readByte();
         this.cells[i + 2] = in.readByte();
         this.cells[i + 3] = in.readByte();
         this.bounds[i] = in.readShort();
         this.bounds[i + 1] = in.readShort();
         this.bounds[i + 2] = in.readShort();
         this.bounds[i + 3] = in.readShort();
      }

   }

   public static int getProgress() {
      int sum = 0;

      for(int i = 0; i < maps.length; ++i) {
         sum += maps[i].visitedCount;
      }

    // Visited markers per thousand of all markers; for example, 3 of 12 gives 250.
    return sum * 1000 / totalCount;
   }

   /**
    * Draws the walls of both layers first, then the player marker, then the marker fills on top.
    */
   public final void draw(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
      g.setClip(clipX, clipY, clipW, clipH);

      for(int layer = 0; layer < 2; ++layer) {
         for(int row = 0; row < this.layers[layer].length; ++row) {
            for(int col = 0; col < this.layers[layer][row].length; ++col) {
               drawWall(g, this.layers[layer][row][col], row, col, layer, offsetX, offsetY);
            }
         }
      }

      drawMarker(g, offsetX, offsetY);
      g.setClip(clipX, clipY, clipW, clipH);

      for(int i = 0; i < this.cells.length; i += 4) {
         drawCellMark(this.cells[i], this.cells[i + 1], this.cells[i + 2], this.cells[i + 3], offsetX, offsetY, this.extras[i / 4 * 3 + 1]);
      }

   }

   private static void drawMarker(Graphics g, int offsetX, int offsetY) {
      // Position fields are shifted right by 8, dropping their low eight bits, before mapping
      // through the last hit marker.
      int[] pos = toScreen(Actor.player.posX >> 8, Actor.player.posY >> 8);
      pos[0] += offsetX;
      pos[1] += offsetY;
      g.setColor(16777215);
      GameCanvas.backgroundSprite.drawFrame(0, 21, pos[0] - 2, pos[1] - 5, false, false, 0, -10, 0);
   }

   public final void update() {
      int x = Actor.player.posX >> 8;
      int y = Actor.player.posY >> 8;
      // While the player stays in the last hit rect, no marker is searched; otherwise hitTest
      // scans this map and updates the shared hit data.
      if(hitRect != null && checkHit(x, y) || this.hitTest(x, y)) {
         return;
      }

   }

   /**
    * Fills a marker's grid rect starting one pixel in and one pixel narrower, so the grid lines
    * stay visible, in a color picked by type; any type other than 0 to 3 draws nothing.
    */
   private static void drawCellMark(int cellX, int cellY, int cellW, int cellH, int offsetX, int offsetY, int type) {
      if (type == 0) {
         if (cellW * 14 - 1 >= 0 && cellH * 14 - 1 >= 0) {
            GameCanvas.drawRgbRect(1442840320, cellX * 14 + 1 + offsetX, cellY * 14 + 1 + offsetY, cellW * 14 - 1, cellH * 14 - 1, true);
         }
      } else {
         int px = cellX * 14;
         int py = cellY * 14;
         int pw = cellW * 14;
         int ph = cellH * 14;
         if (type == 2) {
            GameCanvas.drawRgbRect(1895777865, px + 1 + offsetX, py + 1 + offsetY, pw - 1, ph - 1, true);
         } else if (type == 3) {
            GameCanvas.drawRgbRect(1895273500, px + 1 + offsetX, py + 1 + offsetY, pw - 1, ph - 1, true);
         } else if (type == 1) {
            GameCanvas.drawRgbRect(1886244854, px + 1 + offsetX, py + 1 + offsetY, pw - 1, ph - 1, true);
         }
      }

   }

   /**
    * Checks this map's world rects in order. The first one holding the point is copied into
    * hitRect and hitCell, and its marker counts as visited only the first time.
    */
   private boolean hitTest(int x, int y) {
      for(int i = 0; i < this.bounds.length; i += 4) {
         if (GameCanvas.pointInRect(this.bounds[i], this.bounds[i + 1], this.bounds[i] + this.bounds[i + 2], this.bounds[i + 1] + this.bounds[i + 3], x, y)) {
            hitRect[0] = this.bounds[i];
            hitRect[1] = this.bounds[i + 1];
            hitRect[2] = this.bounds[i + 2];
            hitRect[3] = this.bounds[i + 3];
            hitCell[0] = this.cells[i];
            hitCell[1] = this.cells[i + 1];
            hitCell[2] = this.cells[i + 2];
            hitCell[3] = this.cells[i + 3];
            if (this.visited[i / 4] != 1) {
               this.visited[i / 4] = 1;
               ++this.visitedCount;
            }

            return true;
         }
      }

    return false;
   }

   private static boolean checkHit(int x, int y) {
      return GameCanvas.rectContains(hitRect, x, y);
   }

   /**
    * Maps a world point to grid pixels by scaling its offset inside hitRect onto hitCell's rect.
    * Example: with hitRect (100, 200, 50, 40) and hitCell (2, 3, 5, 4), world (125, 220) gives
    * (25*70/50 + 28, 20*56/40 + 42) = (63, 70).
    */
   public static int[] toScreen(int x, int y) {
      int[] result = new int[2];
      int scaleW = hitCell[2] * 14;
      int scaleH = hitCell[3] * 14;
      result[0] = (x - hitRect[0]) * scaleW / hitRect[2] + hitCell[0] * 14;
      result[1] = (y - hitRect[1]) * scaleH / hitRect[3] + hitCell[1] * 14;
      return result;
   }

   /**
    * Layer 0 draws along a cell's top edge and layer 1 along its left edge. Type 1 is a full
    * 14-pixel line; type 2 draws pixels 0 to 3 and 10 to 14, leaving a gap in between; other codes
    * draw nothing.
    */
   private static void drawWall(Graphics g, int type, int row, int col, int layer, int offsetX, int offsetY) {
      int y = row * 14;
      int x = col * 14;
      switch(type) {
      case 1:
            g.setColor(-1);
         if (layer == 1) {
            g.drawLine(x + offsetX, y + offsetY, x + offsetX, y + 14 + offsetY);
         } else {
            g.drawLine(x + offsetX, y + offsetY, x + 14 + offsetX, y + offsetY);
         }
        break;
      case 2:
            g.setColor(-4096);
         if (layer == 1) {
            g.drawLine(x + offsetX, y + offsetY, x + offsetX, y + 3 + offsetY);
            g.drawLine(x + offsetX, y + offsetY + 10, x + offsetX, y + 14 + offsetY);
         } else {
            g.drawLine(x + offsetX, y + offsetY, x + 3 + offsetX, y + offsetY);
            g.drawLine(x + offsetX + 10, y + offsetY, x + 14 + offsetX, y + offsetY);
         }

            }

   }

}
