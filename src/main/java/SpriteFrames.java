/*
 * Decodes palette-indexed sprite frames read from a stream and draws them. Decoded frames are kept
 * as Images in a per-group slot cache that evicts the least recently used. The constructor reads
 * flags, palettes, pixel data and frame offsets. setGroup then reserves image ids for every
 * palette and frame in one of six groups, and allocSlots sizes that group's static arrays before
 * drawFrame or the pre-caching methods run. For palettes 0 to 15 with needType 0, a missed frame
 * is stored as an Image; other requests are transformed and written straight to the screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frame/palette sprite container.
public final class SpriteFrames {
   /**
    * Output buffer reused by decodePixels for frames of at most 4096 pixels; each decode
    * overwrites the last one.
    */
   private static int[] tempBuffer = new int[4096];
   byte[] indices;        // [data index] packed palette indices
   int[] offsets;         // [frameID] offsets to indices
   int[][] palettes;      // [palette id][color id] -> argb color
   /**
    * Format bits tested in load and decodePixels: 1024 means equal-size frames with one byte per
    * pixel, 524288 means per-frame sizes follow, 2097152 means frame lengths are 16-bit rather
    * than 8-bit.
    */
   int flags;
   int frameWidth;
   int frameHeight;
   int dataSize;
   /**
    * Number of low bits in each run byte that hold the color index; the bits above hold the run
    * length minus one.
    */
   int indexShift;
   int indexMask;         // 255 >> (8-indexShift)
   int frameCount;
   byte[] frameData;      // [k*2] widths, [k*2+1] heights
   int currentPalette = -1;   // -1 until setPalette() is called
static int moduleWidth;
    static int moduleHeight;   // width/height of current frame module.
   int paletteOffset;     // = frameCount * (currentPalette & 15)
   int frameBase;         // slot-cache base this frame belongs to
   int group;         // slot-cache group index this frame belongs to
/**
 * Counts cache misses, one per pass into the decode branch of drawFrame.
 */
static int created;
  /**
   * Target for the quarter turn in flip when the frame fits in 4096 pixels; larger frames get a
   * fresh array.
   */
  static int[] scratch = new int[4096];
  static Image[][] images = new Image[6][];      // [group][image key]
   static short[][] slotKeys = new short[6][];       // [group][slot] -> image id
   /**
    * Image ids reserved per group by setGroup; it sizes images and slotFrame, so every slotKey in
    * a group stays below it.
    */
   static int[] keyCount = new int[6];
   /**
    * Number of Images a group may hold at once; setGroup adds one per reserved id, and allocSlots
    * may replace it with a fixed number.
    */
   static int[] slotCapacity = new int[6];
   static short[][] slotFrame = new short[6][];      // [group][image id] -> slot
   static short[][] nextSlot = new short[6][];       // [group][slot] -> next in LRU ring
   static short[][] prevSlot = new short[6][];       // [group][slot] -> prev in LRU ring
   static int[] head = new int[6];        // [group] -> circular slot head
   public SpriteFrames(DataInputStream in) {
      this.load(in);
   }

   private void clearRefs() {
      this.indices = null;
      this.palettes = null;
      this.offsets = null;
   }

   /**
    * Draws one frame, building its Image on a cache miss; with g null it only fills the cache, as
    * the pre-caching methods do.
    */
   public final void drawFrame(Graphics g, int frame, int x, int y, int trans, int anchor,
   int compositeMode, int colorKey1, int needType, int colorKey2, int mask) {
      selectModule(frame);
      // Image id within the group: each palette takes a block of frameCount ids after this
      // sprite's frameBase. Example: frameBase 40, frameCount 12, palette 2, frame 5 gives 40 + 24
      // + 5 = 69.
      int slotKey = frame + this.paletteOffset + this.frameBase;
      if((images[this.group][slotKey] != null) && ((needType == 0) || (colorKey1 != colorKey2))) {
         // cache hit -> update LRU only

         if(this.indices != null) {
            short hitSlot = slotFrame[this.group][slotKey];
            // head is the next slot to be evicted; advancing it past the hit slot leaves that slot
            // as the most recently filled one.
            if(hitSlot == head[this.group]) {
               head[this.group] = nextSlot[this.group][hitSlot];
            } else {
               // Wrapped index distance from the hit slot to head. In the ring resetSlot builds,
               // next steps one index down, so this counts the evictions due before this slot.
               // Example with capacity 10 and head 6: slot 4 gives gap 2 and is moved; slot 8
               // gives gap 8 and stays.
               int gap = head[this.group] - hitSlot;
               if(gap < 0) {
                  gap += slotCapacity[this.group];
               }
                if((gap << 1) < slotCapacity[this.group]) {
                  // move the hit slot to the head of the LRU ring
                  short[] next = nextSlot[this.group];
                  short[] prev = prevSlot[this.group];
                  // Unlinks the slot, then relinks it just before head, the place that is evicted
                  // last.
                  prev[next[hitSlot]] = prev[hitSlot];
                 next[prev[hitSlot]] = next[hitSlot];
                  prev[hitSlot] = prev[head[this.group]];
                 next[hitSlot] = (short)head[this.group];
                 next[prev[head[this.group]]] = hitSlot;
                  prev[head[this.group]] = hitSlot;
                }
            }
         }
      } else {
         created++;
         int[] rgb = null;
         int retries = 0;

            while(true) {
            int freeSlot = 0;
            // Each pass claims the head slot for slotKey and drops the Image cached there; a retry
            // after running out of memory takes the next slot, freeing one more Image.
            if(this.currentPalette <= 15) {
               freeSlot = head[this.group];
               short oldKey;
               // A negative key marks a slot emptied by resetSlot and not used since.
               if((oldKey = slotKeys[this.group][freeSlot]) >= 0) {
                  images[this.group][oldKey] = null;
                  }

                 slotKeys[this.group][freeSlot] = (short)slotKey;
                  head[this.group] = nextSlot[this.group][freeSlot];
            }

               try {
                  // Decoded once; retries reuse rgb and only repeat the allocation.
                  if(rgb == null) {
                  rgb = this.decodePixels(frame, moduleWidth * moduleHeight, colorKey1, needType, colorKey2, mask);
                  }

                  if(this.currentPalette <= 15 && needType == 0) {
                     images[this.group][slotKey] = Image.createRGBImage(rgb, moduleWidth, moduleHeight, true);
                  } else {
                     // drawPixels is called with a zero manipulation argument, so the transform is
                     // applied to the pixels here first.
                     rgb = flip(trans, rgb, moduleWidth, moduleHeight);
                     // Transforms 4 to 7 turn the frame a quarter: its rows are moduleHeight long.
                     int w = trans < 4 ? moduleWidth : moduleHeight;
                     int h = trans < 4 ? moduleHeight : moduleWidth;
                  if(compositeMode != 0 && compositeMode != 256) {
GameCanvas.directGraphics.drawPixels(rgb, true, 0, w, x, y, w, h, 0, 8888);
                     } else {
                     GameCanvas.directGraphics.drawPixels(rgb, true, 0, w, x, y, w, h, 0, 8888);
                     }
                  }
               } catch (Throwable ex) {
                  // Only a lack of memory is tried again, once the next cached slot is freed; after
                  // every slot, or on any other error, the frame is not drawn.
                  if(!(ex instanceof OutOfMemoryError) || ++retries >= slotCapacity[this.group]) {
                     return;
                  }
                  continue;
            }

               
                  // Records which slot holds slotKey, so a later hit can find it in the ring.
                  slotFrame[this.group][slotKey] = (short)freeSlot;

                  break;
            
         }
      }
      // Only cached Images are drawn here; drawRegion applies the transform and anchor itself.
      if(g != null && this.currentPalette <= 15 && (images[this.group][slotKey] != null) &&
      (needType == 0)) {
         g.drawRegion(images[this.group][slotKey], 0, 0, moduleWidth, moduleHeight, trans, x, y, anchor);
      }

   }

   /**
    * Applies a drawRegion transform code to the pixels in place and returns the same array. The
    * code becomes three bits: 1 mirrors each row, 2 reverses the row order, and 4 turns the result
    * a quarter turn clockwise, applied in that order. Example: transform 3 maps to 3, a mirror
    * plus a row reversal, which is a half turn; transform 5 maps to 4, a plain quarter turn.
    */
   private static int[] flip(int transform, int[] pixels, int width, int height) {
      int offset = 0;
      int mode;
      if (transform < 4) {
         int bits = offset ^ ((transform & 2) != 0 ? 1 : 0);
         mode = bits ^ ((transform & 1) != 0 ? 2 : 0);
      } else if (transform == 5) {
         mode = 4;
      } else if (transform == 7) {
         mode = 5;
      } else if (transform == 6) {
         mode = 7;
      } else if (transform == 4) {
         mode = 6;
      } else if (transform == 3) {
         mode = 3;
      } else if (transform == 1) {
         mode = 2;
      } else {
         mode = offset;
      }

      int start;
      if((mode & 1) != 0) {
         start = 0;

         for(int row = 0; row < height; ++row) {
            int right = start + (width - 1);
            int left = start;

            for(; left < right; --right) {
               int swap = pixels[left];
               pixels[left] = pixels[right];
               pixels[right] = swap;
               ++left;
            }

            start += width;
         }
      }

      int[] rowBuffer;
      if((mode & 2) != 0) {
         rowBuffer = new int[width];
         offset = (height - 1) * width;

         // Swaps the outermost rows through rowBuffer and moves both ends inward until they meet;
         // the middle row of an odd height stays put.
         for(start = 0; start < offset; offset -= width) {
            System.arraycopy(pixels, start, rowBuffer, 0, width);
            System.arraycopy(pixels, offset, pixels, start, width);
            System.arraycopy(rowBuffer, 0, pixels, offset, width);
            start += width;
         }
      }

      if((mode & 4) != 0) {
         offset = width * (height - 1);
         int out = 0;
         // Reads each column from bottom to top into consecutive output rows, so the result is
         // height pixels wide and width pixels high.
         int[] rotated = width * height > 4096 ? new int[width * height] : scratch;

         for(int column = 0; column < width; ++column) {
            start = offset + column;
            for(int row = 0; row < height; ++row) {
               rotated[out++] = pixels[start];
               start -= width;
            }
         }

         System.arraycopy(rotated, 0, pixels, 0, height * width);
      }

      return pixels;
   }

   /**
    * Sets the static moduleWidth and moduleHeight for a frame. With flag 1024 they come from the
    * shared size; otherwise they come from two unsigned bytes at frameData[frame*2]. drawFrame and
    * its decode read these statics right after.
    */
   private void selectModule(int frame) {
      if((this.flags & 1024) != 0) {
         moduleWidth = this.frameWidth;
         moduleHeight = this.frameHeight;
      } else {
         frame <<= 1;
         moduleWidth = this.frameData[frame] & 255;
         moduleHeight = this.frameData[frame + 1] & 255;
      }

   }

   /**
    * Reads the stream in order: flags, then readPalettes (sizes, palettes, pixel data), then
    * optional per-frame sizes, then one length per frame. Any exception ends loading without
    * notice and leaves the remaining fields at their defaults.
    */
   private void load(DataInputStream in) {
      try {
         this.flags = GameCanvas.readInt(in);
         this.readPalettes(in);
         int offset;
         if((this.flags & 524288) != 0) {
            this.frameCount = GameCanvas.readShort(in);
            this.frameData = new byte[this.frameCount * 2];
            GameCanvas.readBytes(in, this.frameData, 0, this.frameData.length);
         }

         this.offsets = new int[this.frameCount];
         offset = 0;

         // offsets[i] is the sum of the lengths before frame i; for example, lengths 30, 12 and 45
         // give offsets 0, 30 and 42. For equal-size frames each length is frameWidth*frameHeight
         // and nothing is read.
         for(int i = 0; i < this.frameCount; ++i) {
            this.offsets[i] = offset;
            if ((this.flags & 1024) != 0) {
               offset += this.frameWidth * this.frameHeight;
            } else {
               if (0 != (this.flags & 2097152)) {
                  offset += GameCanvas.readShort(in) & 65535;
               } else {
                  offset += GameCanvas.readSignedByte(in) & 255;
               }
            }
         }

         // Needs frameCount set, because setPalette derives paletteOffset from it.
         this.setPalette(0);
      } catch (Exception ex) {
      }


      System.gc();
   }

   /**
    * Turns a frame's indices into ARGB pixels with the current palette. The result is tempBuffer
    * when size is 4096 or less, so it must be used before the next decode.
    */
   private int[] decodePixels(int frame, int size, int colorKey1, int needType, int colorKey2, int mask) {
      int pos = 0;
      int[] out;
      if (size > 4096) {
         out = new int[size];
      } else {
         out = tempBuffer;
      }

      int[] palette;
      // A palette value above 15 carries an alpha in bits 4 to 11: the low four bits pick the
      // palette, and each fully opaque color takes that alpha. Example: 0x805 uses palette 5 with
      // alpha 0x80.
      if (this.currentPalette > 15) {
         // A copy: the alpha goes into it, not into the shared palette.
         palette = new int[this.palettes[this.currentPalette & 15].length];
         System.arraycopy(this.palettes[this.currentPalette & 15], 0, palette, 0, palette.length);

          for(int i = 0; i < palette.length; ++i) {
            if((palette[i] & -16777216) == -16777216) {
               palette[i] &= 16777215;
               palette[i] |= (this.currentPalette & 4080) << 20;
            }
         }
      } else {
         palette = this.palettes[this.currentPalette];
      }

      int src = this.offsets[frame];
      int run;
      // Equal-size frames store one full palette index per byte, size bytes in a row.
      if ((this.flags & 1024) != 0) {
        --pos;

         for(--src; ++pos < size; out[pos] = palette[this.indices[src] & 255]) {
            ++src;
         }
      } else {
         while(pos < size) {
            // Bits above indexShift give the run length minus one; the rest give the color index.
            // Example with indexShift 4: byte 0x35 writes color 5 four times.
            run = ((this.indices[src] & 255) >> this.indexShift) + 1;

            int color;
            // On screen 15 with equal color keys, or on screen 16, a request with needType set has
            // mask ANDed into each color.
            if (needType != 0 && (GameCanvas.currentScreen == 15 && colorKey1 == colorKey2 || GameCanvas.currentScreen == 16)) {
               color = palette[this.indices[src++] & this.indexMask];
               color &= mask;
            } else {
               color = palette[this.indices[src++] & this.indexMask];
            }

        --run;

            while(true) {
               if(run < 0) {
                  break;

               }
               out[pos++] = color;
               --run;
            }
         }
      }

      return out;
   }

   /**
    * Reads the size header, then paletteCount palettes of colorCount 16-bit colors, then dataSize
    * bytes of pixel indices. Equal-size sprites give frame width, height and count here; the
    * others give indexShift, and their frameCount comes later in load.
    */
   private void readPalettes(DataInputStream in) {
       try {
         int colorCount;
         if((this.flags & 1024) != 0) {
            this.frameWidth = GameCanvas.readSignedByte(in) & 255;
            this.frameHeight = GameCanvas.readSignedByte(in) & 255;
            this.frameCount = GameCanvas.readShort(in);
         } else {
            this.indexShift = GameCanvas.readSignedByte(in) & 255;
            // Example: indexShift 4 gives mask 15, which keeps the low four bits.
            this.indexMask = 255 >> 8 - this.indexShift;
         }

         this.dataSize = GameCanvas.readInt(in);
         int paletteCount = GameCanvas.readSignedByte(in);
         colorCount = GameCanvas.readSignedByte(in) & 255;
         this.palettes = new int[paletteCount][];

         for(int p = 0; p < paletteCount; ++p) {
            this.palettes[p] = new int[colorCount];

            for(int ci = 0; ci < colorCount; ++ci) {
               int packed = GameCanvas.readShort(in) & '\uffff';
               // Widens each 4-bit channel of an ARGB 4444 color to 8 bits by multiplying it by
               // 17, so 0 stays 0 and 15 becomes 255. Example: 0xF84C becomes 0xFF8844CC.
               this.palettes[p][ci] = ((packed & '\uf000') >>> 12) * 285212672 & -16777216 | ((packed & 3840) >>> 8) * 1114112 & 16711680 | ((packed & 240) >>> 4) * 4352 & '\uff00' | (packed & 15) * 17;
            }
         }

         this.indices = new byte[this.dataSize];
         GameCanvas.readBytes(in, this.indices, 0, this.indices.length);
      } catch (Exception ex) {
      }

      System.gc();
   }

    /**
     * Selects a palette and its block of image ids. It returns false and changes nothing when the
     * palette is already selected or its low four bits are past the last palette. A null palettes
     * array skips the range check.
     */
    public final boolean setPalette(int palette) {
      if(this.currentPalette != palette && (this.palettes == null || (palette & 15) < this.palettes.length)) {
         this.currentPalette = palette;
      this.paletteOffset = this.frameCount * (this.currentPalette & 15);
         return true;
      } else {
            return false;
      }
   }

   /**
    * Empties a group's cache: no Images, every slot key -1, every image id unmapped. It then
    * rebuilds the ring so that next steps one index down and wraps from 0 to capacity-1, prev is
    * its inverse, and head starts at capacity-1. With release set the arrays are dropped and the
    * counts zeroed, so setGroup and allocSlots must run again before that group is drawn.
    */
   public static void resetSlot(int group, boolean release) {
      if (images[group] != null) {
         for(int i = 0; i < images[group].length; ++i) {
            images[group][i] = null;
         }
          }

      if (slotKeys[group] != null) {
         for(int i = 0; i < slotKeys[group].length; ++i) {
            slotKeys[group][i] = -1;
         }
      }

      int capacity = slotCapacity[group];
      head[group] = capacity - 1;
       if (slotFrame[group] != null) {
         for(int i = 0; i < keyCount[group]; ++i) {
            slotFrame[group][i] = -1;
         }
            }

      short index;
      if (capacity > 0) {
         index = 0;
         if (prevSlot[group] != null) {
            prevSlot[group][capacity - 1] = 0;

            while(true) {
               if(index >= capacity - 1) {
                  break;
               }

               // The bracketed index is taken before the increment, so this sets prevSlot[i] to
               // i+1.
               prevSlot[group][index] = ++index;
            }
            }

         index = (short)(capacity - 1);
         if (nextSlot[group] != null) {
            for(nextSlot[group][0] = index; index > 0; nextSlot[group][index] = --index) {
            }
        }
      }

      if (release) {
         images[group] = null;
         slotKeys[group] = null;
         slotFrame[group] = null;
         nextSlot[group] = null;
         prevSlot[group] = null;
         keyCount[group] = 0;
         slotCapacity[group] = 0;
      }

   }

   /**
    * Creates a group's arrays once every sprite in the group has called setGroup: ring arrays of
    * slotCapacity entries and image arrays of keyCount entries. A positive capacity replaces the
    * sum built by setGroup; zero or less keeps it.
    */
   public static void allocSlots(int group, int capacity) {
      if (capacity > 0) {
         slotCapacity[group] = capacity;
      }

      int size = slotCapacity[group];
      slotKeys[group] = new short[size];
      images[group] = new Image[keyCount[group]];
      slotFrame[group] = new short[keyCount[group]];
      nextSlot[group] = new short[size];
      prevSlot[group] = new short[size];
      resetSlot(group, false);
   }

   /**
    * Reserves one image id per palette and frame, starting at this sprite's frameBase, and grows
    * the slot capacity by the same amount. Needs palettes loaded; calling it again reserves a
    * second block.
    */
   public final void setGroup(int group) {
      this.group = group;
      this.frameBase = keyCount[this.group];
keyCount[this.group] += this.palettes.length * this.frameCount;
      slotCapacity[this.group] += this.palettes.length * this.frameCount;
   }

    /**
     * Decodes and caches every frame of the given palette, or of all palettes when palette is
     * negative; release then drops the pixel data and palettes.
     */
    public final void cacheFrames(boolean release, int palette) {
      this.cacheFramesMasked(release, palette, null);
   }

   /**
    * Same pass as cacheFrames: each drawFrame call with null Graphics builds the frame's Image if
    * it is missing. The last palette visited stays selected.
    */
   public final void invalidateSlice(boolean release, int palette, int reserved) {
      for(int p = 0; p < this.palettes.length; ++p) {
         if (palette < 0 || palette == p) {
            this.setPalette(p);

            for(int frame = 0; frame < this.frameCount; ++frame) {
               this.drawFrame(null, frame, 0, 0, 0, 0, 0, 0, 0, -1, 0);
            }
         }
         }

      if(release) {
         this.clearRefs();
      }

   }

    /**
     * With a mask, frame n is cached only when bit n%8, counted from the lowest, of byte n/8 is
     * set; frames 0 to 7 use the first byte.
     */
    private void cacheFramesMasked(boolean release, int palette, byte[] mask) {
      for(int p = 0; p < this.palettes.length; ++p) {
         if (palette < 0 || palette == p) {
            this.setPalette(p);
            int byteIndex = 0;
            int bit = 0;

            for(int frame = 0; frame < this.frameCount; ++frame) {
               if (mask == null || (mask[byteIndex] & 1 << bit) != 0) {
                  this.drawFrame(null, frame, 0, 0, 0, 0, 0, 0, 0, -1, 0);
               }

               ++bit;
               if (bit >= 8) {
                  ++byteIndex;
                  bit = 0;
               }
            }
         }
      }

      if (release) {
         this.clearRefs();
}
   }
}
