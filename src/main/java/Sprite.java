import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One record of the "/a" archive: a frame table and animations, drawn from the record's
 * SpriteFrames bank (entity) or, for a record without a bank, from regions of its image.
 *
 * Record body, after the u16 length that the caller reads (big-endian, DataInputStream):
 * - int id
 * - u16 frame count, then six shorts per frame: dx, dy (where the frame's top-left sits from the
 *   drawing point) and x, y, w, h (the frame's region of the image; unused with a bank, whose
 *   frame n is bank frame n)
 * - u8 animation count, then per animation a u8 step count and per step a u16 frame and a u8
 *   duration in ticks
 */
public final class Sprite {
    /** Bit L of flags[k] is set when level L uses archive entry k. */
    static long[] flags;
    /** The id of each archive record, by entry. */
    static int[] ids;
    int id;
    SpriteFrames entity;
    Image image;
    /** Six shorts per frame: dx, dy, x, y, w, h. */
    short[] frames;
    /** Per animation, frame and duration pairs. */
    short[][] animations;

    void load(DataInputStream in, int index) throws IOException {
        // index is the record's entry in the archive; the record itself does not depend on it.
        id = in.readInt();
        int count = in.readUnsignedShort();
        frames = new short[count * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readShort();
        }
        count = in.readUnsignedByte();
        animations = new short[count][];
        for (int i = 0; i < count; i++) {
            int steps = in.readUnsignedByte();
            animations[i] = new short[steps * 2];
            for (int j = 0; j < steps; j++) {
                animations[i][j * 2] = (short) in.readUnsignedShort();
                animations[i][j * 2 + 1] = (short) in.readUnsignedByte();
            }
        }
    }

    /** The frame and duration pairs of animation n, or null when the record has none. */
    short[] animation(int n) {
        if (animations == null || n < 0 || n >= animations.length) {
            return null;
        }
        return animations[n];
    }

    void drawFrame(int palette, int frame, int x, int y, boolean flipX, boolean flipY, int needType, int colorKey, int mask) {
        drawFrameTinted(palette, frame, x, y, flipX, flipY, GameCanvas.graphics, needType, colorKey, mask);
    }

    /**
     * needType, colorKey and mask go to SpriteFrames.drawFrame as its last three arguments: with
     * needType 1 the pixels are ANDed with mask (an alpha fade, for example) instead of coming
     * from the image cache. Records without a bank draw their image region untinted.
     */
    void drawFrameTinted(int palette, int frame, int x, int y, boolean flipX, boolean flipY, Graphics g, int needType, int colorKey, int mask) {
        if (frame < 0) {
            return;
        }
        int dx = 0;
        int dy = 0;
        int p = frame * 6;
        boolean listed = frames != null && p + 6 <= frames.length;
        if (listed) {
            dx = frames[p];
            dy = frames[p + 1];
        }
        // 2 is Sprite.TRANS_MIRROR, 1 TRANS_MIRROR_ROT180 and 3 TRANS_ROT180 (both flips).
        int transform = (flipX ? 2 : 0) | (flipY ? 1 : 0);
        int w;
        int h;
        if (entity != null) {
            // SpriteFrames has no sizes or pixels for a frame past its count, so unknown frames
            // are skipped here.
            if (frame >= entity.frameCount) {
                return;
            }
            if ((entity.flags & 1024) != 0) {
                w = entity.frameWidth;
                h = entity.frameHeight;
            } else {
                if (entity.frameData == null) {
                    return;
                }
                w = entity.frameData[frame * 2] & 255;
                h = entity.frameData[frame * 2 + 1] & 255;
            }
            entity.setPalette(palette);
            entity.drawFrame(g, frame, flipX ? x - dx - w : x + dx, flipY ? y - dy - h : y + dy, transform,
                    Graphics.TOP | Graphics.LEFT, 0, 0, needType, colorKey, mask);
        } else if (image != null && listed) {
            w = frames[p + 4];
            h = frames[p + 5];
            g.drawRegion(image, frames[p + 2], frames[p + 3], w, h, transform,
                    flipX ? x - dx - w : x + dx, flipY ? y - dy - h : y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }
}
