import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Coordinates throughout assume a 240x320 screen. FullCanvas draws over the whole display with no
 * softkey area reserved.
 */
public final class GameCanvas extends FullCanvas implements Runnable, GameListener
{

    public static Graphics graphics;
    public static boolean needsRedraw;
    static Sprite uiSprites;
    static byte pageData[];
    static int intData[];
    static short shortBuffer[];
    static byte byteBuffer[];
    public static int frameCount;
    static String labels[];
    static String dialogs[];
    public static int coins;
    public static int selectedRow;
    static final int fontHeight;
    static int menuIndex = 3;
    static String defaultLabel = "text";
    public static boolean flipped;
    public static int bobOffset = 0;
    static final int frameDurations[] = {
        2, 3, 4, 5, 5, 6
    };
    static int sceneIndex;
    static int scrollOffset2;
    static int effectParam;
    static boolean clipped;
    static int textScrollY;

    /**
     * Draws a 160x98 panel framed by 18-pixel border tiles: 7 along the top and bottom, 4 down
     * each side. The same corner frame is mirrored with the flip flags to fill all four corners.
     */
    private static void drawSmallFrame()
    {
        graphics.setColor(0x584674);
        graphics.fillRect(40, 48, 160, 98);
        for(int i = 0; i < 7; i++)
        {
            uiSprites.drawFrame(0, 7, 57 + i * 18, 43, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 7, 57 + i * 18, 144, false, false, 0, -1, 0);
        }

        for(int j = 0; j < 4; j++)
        {
            uiSprites.drawFrame(0, 6, 37, 64 + j * 18, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 6, 198, 64 + j * 18, false, false, 0, -1, 0);
        }

        uiSprites.drawFrame(0, 5, 33, 40, false, false, 0, -1, 0);
        uiSprites.drawFrame(0, 5, 207, 40, true, false, 0, -1, 0);
        uiSprites.drawFrame(0, 5, 33, 152, false, true, 0, -1, 0);
        uiSprites.drawFrame(0, 5, 207, 152, true, true, 0, -1, 0);
    }

    /**
     * Same construction as drawSmallFrame but 196 pixels high, with 9 side tiles, and the corners
     * moved down to y = 260.
     */
    private static void drawTallFrame()
    {
        graphics.setColor(0x614a81);
        graphics.fillRect(37, 57, 164, 196);
        for(int i = 0; i < 7; i++)
        {
            uiSprites.drawFrame(0, 7, 57 + i * 18, 55, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 7, 57 + i * 18, 252, false, false, 0, -1, 0);
        }

        for(int j = 0; j < 9; j++)
        {
            uiSprites.drawFrame(0, 6, 37, 76 + j * 18, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 6, 198, 76 + j * 18, false, false, 0, -1, 0);
        }

        uiSprites.drawFrame(0, 5, 33, 52, false, false, 0, -1, 0);
        uiSprites.drawFrame(0, 5, 207, 52, true, false, 0, -1, 0);
        uiSprites.drawFrame(0, 5, 33, 260, false, true, 0, -1, 0);
        uiSprites.drawFrame(0, 5, 207, 260, true, true, 0, -1, 0);
    }

    private static void drawArrows(int scene)
    {
        switch(scene)
        {
        default:
            break;

        case 11: // '\013'
            uiSprites.drawFrame(0, 44, 77, 192, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 29, 50, 228, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 29, 195, 228, true, false, 0, -1, 0);
            break;

        case 10: // '\n'
            uiSprites.drawFrame(0, 48, 77, 62, false, false, 0, -1, 0);
            break;

        case 4: // '\004'
            uiSprites.drawFrame(0, 48, 77, 62, false, false, 0, -1, 0);
            break;

        case 3: // '\003'
            uiSprites.drawFrame(0, 48, 77, 270, false, false, 0, -1, 0);
            // The left arrow is flipped horizontally, and bobOffset moves the pair apart
            // symmetrically around the centre.
            uiSprites.drawFrame(0, 20, 82 - bobOffset, 272, true, false, 0, -1, 0);
            uiSprites.drawFrame(0, 20, 158 + bobOffset, 272, false, false, 0, -1, 0);
            break;

        case 14: // '\016'
            uiSprites.drawFrame(0, 21, 129, 222, false, false, 0, -1, 0);
            // When flipped is set, each of the four pieces is pushed away from the centre by
            // sceneIndex pixels.
            uiSprites.drawFrame(0, 8, 118, flipped ? 90 - sceneIndex : 90, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 11, 118, flipped ? 175 + sceneIndex : 175, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 50, flipped ? 44 - sceneIndex : 44, 128, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 49, flipped ? 188 + sceneIndex : 188, 128, false, false, 0, -1, 0);
            break;

        case 7: // '\007'
        case 5: // '\005'
        case 6: // '\006'
            uiSprites.drawFrame(0, 48, 77, 62, false, false, 0, -1, 0);
            break;

        case 8: // '\b'
            uiSprites.drawFrame(0, 48, 77, 62, false, false, 0, -1, 0);
            // The arrows track the selected row with the same 47-pixel pitch as the list.
            // bobOffset moves both outward by the same amount, mirroring each other.
            uiSprites.drawFrame(0, 20, 27 - bobOffset, 91 + selectedRow * 47, false, false, 0, -1, 0);
            uiSprites.drawFrame(0, 20, 213 + bobOffset, 91 + selectedRow * 47, true, false, 0, -1, 0);
            break;

        case 1: // '\001'
            uiSprites.drawFrame(0, 48, 77, 270, false, false, 0, -1, 0);
            break;
        }
    }

    /**
     * Each case draws the background behind the matching screen id used by drawScreenText. Ids
     * without a case draw nothing.
     */
    private static void drawPanelBackground(int i)
    {
        graphics.setClip(0, 0, 240, 320);
        switch(i)
        {
        case 7: // '\007'
            graphics.setColor(0x452c4b);
            // Panels are layered: a rectangle in one colour, then one inset by 1 or 2 pixels in
            // another. The visible difference forms the border, so the drawing order must be kept.
            graphics.fillRoundRect(44, 97, 153, 139, 3, 3);
            graphics.setColor(0x5a3267);
            graphics.fillRoundRect(57, 130, 128, 64, 3, 3);
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(58, 131, 126, 62, 3, 3);
            break;

        case 18: // '\022'
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(44, 88, 152, 98, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(45, 189, 75, 21, 3, 3);
            graphics.fillRoundRect(123, 189, 72, 21, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(44, 213, 152, 34, 3, 3);
            break;

        case 14: // '\016'
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 90, 152, 93, 3, 3);
            graphics.fillRoundRect(44, 185, 152, 56, 3, 3);
            graphics.setColor(0x593265);
            graphics.fillRoundRect(46, 188, 20, 20, 3, 3);
            graphics.fillRoundRect(46, 218, 20, 20, 3, 3);
            graphics.fillRoundRect(125, 188, 20, 20, 3, 3);
            graphics.fillRoundRect(125, 218, 20, 20, 3, 3);
            graphics.fillRect(46, 212, 72, 2);
            graphics.fillRect(122, 212, 72, 2);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(48, 190, 16, 16, 3, 3);
            graphics.fillRoundRect(48, 220, 16, 16, 3, 3);
            graphics.fillRoundRect(127, 190, 16, 16, 3, 3);
            graphics.fillRoundRect(127, 220, 16, 16, 3, 3);
            // These colours carry 0x70 in their top byte and go through drawRgbRect.
            // Graphics.setColor would ignore that byte.
            drawRgbRect(0x706dcff6, 50, 192, 12, 12, false);
            drawRgbRect(0x70ff4649, 50, 222, 12, 12, false);
            drawRgbRect(0x70f7941c, 129, 192, 12, 12, false);
            break;

        case 4: // '\004'
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(44, 93, 75, 100, 3, 3);
            graphics.fillRoundRect(121, 93, 75, 100, 3, 3);
            graphics.fillRoundRect(44, 198, 152, 42, 3, 3);
            graphics.setColor(0x552255);
            graphics.fillRoundRect(48, 97, 67, 92, 3, 3);
            graphics.fillRoundRect(125, 97, 67, 92, 3, 3);
            graphics.fillRoundRect(48, 202, 144, 34, 3, 3);
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(50, 99, 63, 88, 3, 3);
            graphics.fillRoundRect(127, 99, 63, 88, 3, 3);
            graphics.fillRoundRect(50, 204, 140, 30, 3, 3);
            break;

        case 12: // '\f'
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(42, 88, 156, 21, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(44, 112, 152, 98, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(44, 213, 152, 34, 3, 3);
            graphics.setColor(0x280c15);
            graphics.fillRect(69, 99, 48, 5);
            graphics.fillRect(147, 99, 48, 5);
            graphics.setColor(0x2a132f);
            graphics.fillRect(70, 98, 48, 5);
            graphics.fillRect(148, 98, 48, 5);
            break;

        case 16: // '\020'
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 87, 152, 124, 3, 3);
            graphics.setColor(0xa43acf);
            graphics.fillRoundRect(48, 101, 144, 25, 3, 3);
            graphics.setColor(0x9413cd);
            graphics.fillRoundRect(48, 136, 144, 25, 3, 3);
            graphics.setColor(0x7e19cf);
            graphics.fillRoundRect(48, 172, 144, 25, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 213, 152, 33, 3, 3);
            break;

        case 19: // '\023'
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 82, 152, 106, 3, 3);
            graphics.setColor(0xa43acf);
            graphics.fillRoundRect(48, 87, 144, 25, 3, 3);
            graphics.setColor(0x9413cd);
            graphics.fillRoundRect(48, 122, 144, 25, 3, 3);
            graphics.setColor(0x7e19cf);
            graphics.fillRoundRect(48, 158, 144, 25, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(45, 190, 75, 21, 3, 3);
            graphics.fillRoundRect(123, 190, 72, 21, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 213, 152, 33, 3, 3);
            break;

        case 13: // '\r'
            graphics.setColor(0x462d4c);
            graphics.fillRoundRect(44, 94, 75, 112, 3, 3);
            graphics.setColor(0x8f609e);
            graphics.fillRoundRect(121, 94, 75, 112, 3, 3);
            graphics.setColor(0x5c3a65);
            graphics.fillRoundRect(123, 96, 71, 108, 3, 3);
            graphics.setColor(0x6f3982);
            graphics.fillRoundRect(125, 113, 67, 68, 3, 3);
            graphics.setColor(0x462d4c);
            graphics.fillRect(127, 115, 63, 64);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 209, 152, 39, 3, 3);
            break;

        case 15: // '\017'
            graphics.setColor(0x462d4c);
            graphics.fillRoundRect(44, 88, 152, 113, 3, 3);
            graphics.fillRoundRect(44, 203, 152, 40, 3, 3);
            break;

        case 6: // '\006'
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(44, 97, 152, 139, 3, 3);
            break;

        case 10: // '\n'
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(57, 97, 126, 135, 3, 3);
            break;

        case 5: // '\005'
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 107, 152, 115, 3, 3);
            break;

        case 11: // '\013'
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(110, 89, 83, 38, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(110, 130, 83, 38, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(110, 173, 83, 54, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(52, 211, 54, 16, 3, 3);
            graphics.setColor(0x5a3267);
            graphics.fillRect(112, 108, 27, 2);
            graphics.fillRect(141, 108, 50, 2);
            graphics.fillRect(112, 123, 27, 2);
            graphics.fillRect(141, 123, 50, 2);
            graphics.fillRect(112, 149, 79, 2);
            graphics.fillRect(112, 164, 79, 2);
            graphics.setColor(0x280c15);
            graphics.fillRect(140, 115, 51, 5);
            graphics.fillRect(140, 100, 51, 5);
            graphics.setColor(0x2a132f);
            graphics.fillRect(141, 114, 51, 5);
            graphics.fillRect(141, 99, 51, 5);
            break;
        }
    }

    private static void drawSelectionList(int i)
    {
        graphics.setClip(0, 0, 240, 320);
        if(i == 8)
        {
            // Three rows 47 pixels apart. Only the row equal to selectedRow gets the outlined
            // highlight. A selectedRow outside 0..2 leaves every row plain.
            for(int j = 0; j < 3; j++)
                if(j != selectedRow)
                {
                    graphics.setColor(0x442b49);
                    graphics.fillRoundRect(46, 88 + j * 47, 148, 25, 3, 3);
                    graphics.fillRoundRect(80, 111 + j * 47, 114, 19, 3, 3);
                    graphics.setColor(0x5a3267);
                    graphics.fillRect(82, 113 + j * 47, 110, 2);
                }
                else
                {
                    graphics.setColor(0xffb66f);
                    graphics.fillRoundRect(45, 87 + j * 47, 150, 27, 3, 3);
                    graphics.fillRoundRect(79, 110 + j * 47, 116, 21, 3, 3);
                    graphics.setColor(0xac7269);
                    graphics.fillRoundRect(47, 89 + j * 47, 146, 23, 3, 3);
                    graphics.fillRoundRect(81, 110 + j * 47, 112, 19, 3, 3);
                    graphics.setColor(0xffb66f);
                    graphics.fillRect(83, 113 + j * 47, 108, 2);
                }

            graphics.setColor(0x442b49);
            graphics.fillRoundRect(59, 229, 121, 18, 3, 3);
        } else
        if(i == 9)
        {
            graphics.setColor(0xffb66f);
            graphics.fillRoundRect(12, 132, 215, 50, 3, 3);
            graphics.setColor(0x80561e);
            graphics.fillRoundRect(14, 134, 211, 46, 3, 3);
        } else
        if(i == 17)
        {
            graphics.setColor(0xffb66f);
            graphics.fillRoundRect(12, 132, 215, 50, 3, 3);
            graphics.setColor(0x80561e);
            graphics.fillRoundRect(14, 134, 211, 46, 3, 3);
        }
    }

    /**
     * Screen id 6 narrows the clip and moves textScrollY on every call. That text therefore
     * advances one step per frame drawn.
     */
    private static void drawScreenText(int i)
    {
        graphics.setClip(0, 0, 240, 320);
        switch(i)
        {
        default:
            break;

        case 1: // '\001'
            // The label is skipped on every fifth frame, so it blinks.
            if(frameCount % 5 != 0)
            {
                drawWrapped(0, labels[7], 0, 120, 275, 1, 240, 0);
            }
            break;

        case 3: // '\003'
            // coins must be 0..5, the range of frameDurations. It picks labels[2]..labels[6]. Any
            // other value throws ArrayIndexOutOfBoundsException.
            drawWrapped(0, labels[frameDurations[coins]], 0, 120, 275, 1, 240, 0);
            break;

        case 0: // '\0'
            drawWrapped(0, labels[161], 0, 122, 107, 1, 240, 0);
            drawWrapped(0, labels[0], 0, 8, 297, 0, 0, 0);
            drawWrapped(0, labels[1], 0, 221, 297, 0, 0, 0);
            break;

        case 2: // '\002'
            drawWrapped(0, labels[13], 0, 120, 55, 1, 240, 0);
            break;

        case 4: // '\004'
            drawWrapped(0, labels[3], 0, 120, 67, 1, 240, 0);
            break;

        case 7: // '\007'
            drawWrapped(0, labels[6], 0, 120, 67, 1, 240, 0);
            drawWrapped(0, labels[10], 0, 120, 156, 1, 240, 1);
            break;

        case 10: // '\n'
            drawWrapped(0, labels[103], 0, 105, 67, 1, 240, 0);
            drawWrapped(0, labels[104], 0, 135, 67, 1, 240, 0);
            break;

        case 11: // '\013'
            drawWrapped(0, labels[125], 0, 111, 93, 0, 0, 1);
            drawWrapped(0, labels[126], 0, 111, 108, 0, 0, 1);
            // The first argument chooses the text style. These two lines use styles 4 and 3, and
            // the rest of this screen uses style 0.
            drawWrapped(4, labels[127], 0, 111, 134, 0, 0, 1);
            drawWrapped(3, labels[128], 0, 111, 149, 0, 0, 1);
            // A colon is appended to the label at draw time, so the label strings themselves carry
            // none.
            drawWrapped(0, labels[129] + ":", 0, 111, 176, 0, 0, 1);
            drawWrapped(0, labels[130] + ":", 0, 111, 191, 0, 0, 1);
            drawWrapped(0, labels[131] + ":", 0, 111, 207, 0, 0, 1);
            break;

        case 12: // '\f'
            drawWrapped(0, labels[125], 0, 42, 92, 0, 0, 1);
            drawWrapped(0, labels[126], 0, 119, 92, 0, 0, 1);
            break;

        case 14: // '\016'
            drawWrapped(0, labels[134], 0, 74, 192, 0, 0, 1);
            drawWrapped(0, labels[135], 0, 151, 192, 0, 0, 1);
            drawWrapped(0, labels[136], 0, 74, 221, 0, 0, 1);
            drawWrapped(0, labels[137], 0, 151, 221, 0, 0, 1);
            break;

        case 16: // '\020'
            // Each row's text uses style 0 once Actor.progress has reached that row's threshold,
            // and style 1 while below it. Rows use thresholds 5, 7 and 9. Case 19 repeats these
            // rows 14 pixels higher.
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[5] ? 0 : 1, "lv.", 0, 50, 106, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[5] ? 0 : 1, "1", 0, 77, 106, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[7] ? 0 : 1, "lv.", 0, 50, 142, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[7] ? 0 : 1, "8", 0, 77, 142, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[9] ? 0 : 1, "lv.", 0, 50, 178, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[9] ? 0 : 1, "15", 0, 77, 178, 0, 0, 3);
            break;

        case 19: // '\023'
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[5] ? 0 : 1, "lv.", 0, 50, 92, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[5] ? 0 : 1, "1", 0, 77, 92, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[7] ? 0 : 1, "lv.", 0, 50, 128, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[7] ? 0 : 1, "8", 0, 77, 128, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[9] ? 0 : 1, "lv.", 0, 50, 164, 0, 0, 3);
            drawWrapped(Actor.progress >= GameListener.unlockThresholds[9] ? 0 : 1, "15", 0, 77, 164, 0, 0, 3);
            drawWrapped(0, labels[156], 0, 120, 67, 1, 240, 0);
            break;

        case 20: // '\024'
            drawWrapped(0, labels[11], 0, 120, 149, 1, 240, 1);
            break;

        case 21: // '\025'
            drawWrapped(0, labels[15], 0, 120, 149, 1, 240, 1);
            break;

        case 8: // '\b'
            drawWrapped(0, labels[141], 0, 120, 67, 1, 240, 0);
            String s1 = labels[142];
            for(int k = 0; k < 3; k++)
            {
                if(k == 1)
                    s1 = labels[143];
                else
                if(k == 2)
                    s1 = labels[144];
                // The row at selectedRow is drawn in style 2 and the others in style 0. The
                // 47-pixel row pitch must match drawSelectionList and the arrows in drawArrows
                // case 8.
                drawWrapped(k != selectedRow ? 0 : 2, s1, 0, 78, 94 + k * 47, 1, 0, 1);
                drawWrapped(k != selectedRow ? 0 : 2, labels[131] + ":", 0, 107, 116 + k * 47, 1, 240, 1);
            }

            drawWrapped(0, labels[145], 0, 120, 231, 1, 240, 1);
            break;

        case 6: // '\006'
            drawWrapped(0, labels[5], 0, 120, 67, 1, 240, 0);
            String s2 = labels[180];
            // clipped stays true only while the scrolling block is drawn and is cleared straight
            // after it.
            clipped = true;
            // This clip matches the case 6 panel drawn by drawPanelBackground, so scrolled text is
            // cut at the panel edges. It is not restored here. Every draw method in this class
            // resets the clip to the full 240x320 screen first.
            graphics.setClip(44, 97, 152, 139);
            // scroll the long text upwards and restart it once it has left the panel
            textScrollY += 2;
            // Restart the scroll once the text has run past its end. The limit allows 18 lines of
            // text plus 85 pixels. With a 12-pixel font the limit is 18*12+69+16 = 301. On reset,
            // y = 198 - (-49) = 247, which is below the clip's bottom edge of 97+139 = 236, so the
            // text re-enters from below.
            if(textScrollY > 18 * fontHeight + 69 + 16)
                textScrollY = -49;
            drawTextBlock(s2, 0, 120, 198 - textScrollY, 1, 22, 150, 0, true, 0xffc57c, false, true, 0x664136);
            clipped = false;
            break;

        case 5: // '\005'
            drawWrapped(0, labels[107], 0, 120, 67, 1, 240, 0);
            break;

        case 17: // '\021'
            drawWrapped(0, labels[110], 0, 120, 149, 1, 240, 1);
            break;

        case 18: // '\022'
            drawWrapped(0, labels[154], 0, 120, 67, 1, 240, 0);
            break;
        }
    }

    private static void drawScrollingHeader(int style, int text)
    {
        graphics.setClip(0, 0, 240, 320);
        // When a different text id arrives, the marquee restarts 30 pixels in from the left edge.
        // Without this, a new long string would start at whatever offset the previous one had
        // reached.
        if(effectParam != text)
            scrollOffset2 = 30;
        // text wider than the screen is drawn twice and scrolled as a marquee
        switch(style)
        {
        case 1: // '\001'
        case 2: // '\002'
            graphics.setColor(35, 35, 35);
            // The low 24 bits of this colour equal the setColor(35, 35, 35) above. The top byte
            // 0x96 is passed to drawRgbRect along with it.
            drawRgbRect(0x96232323, 0, 262, 240, 30, false);
            graphics.setColor(16, 17, 19);
            graphics.fillRect(0, 292, 240, 4);
            graphics.setColor(72, 71, 66);
            graphics.fillRect(1, 293, 238, 2);
            graphics.setColor(114, 114, 112);
            graphics.drawLine(2, 295, 237, 295);
            // The id 999 draws the bar with no text, and never indexes labels.
            if(text != 999)
            {
                String s = labels[text];
                labels[text].length();
                int width = textWidth(s);
                // Strings narrower than the 240-pixel screen are centred at x = 120 and do not
                // scroll.
                if(width < 240)
                    drawTextBlock(labels[text], 0, 120, 267, 1, 3, 0, 0, false, 0xffffff, false, false, 0);
                else
                {
                    // The second copy trails the first by width + 40 pixels. For a 300-pixel
                    // string the copies are at x and x + 340, so a 40-pixel gap separates the end
                    // of one from the start of the other.
                    drawTextBlock(labels[text], 0, scrollOffset2 + width + 40, 267, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    drawTextBlock(labels[text], 0, scrollOffset2, 267, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    // At scrollOffset2 = -width - 40 the trailing copy sits exactly at x = 0.
                    // Resetting to 0 makes the first copy take its place without a jump. For width
                    // 300 this happens at -340. The offset moves 4 pixels per frame.
                    if(scrollOffset2 <= -width - 40)
                        scrollOffset2 = 0;
                    scrollOffset2 -= 4;
                }
            }
            break;

        case 3: // '\003'
        default:
            break;

        case 5: // '\005'
            graphics.setColor(0x3b2928);
            drawRgbRect(0xaf3b2928, 0, 55, 240, 21, false);
            graphics.setColor(0x563c35);
            graphics.drawLine(0, 55, 240, 55);
            graphics.drawLine(0, 76, 240, 76);
            if(text != 999)
            {
                String s1 = dialogs[text];
                dialogs[text].length();
                int width = textWidth(s1);
                if(width < 240)
                    drawTextBlock(dialogs[text], 0, 120, 55, 1, 3, 0, 0, false, 0xffffff, false, false, 0);
                else
                {
                    drawTextBlock(dialogs[text], 0, scrollOffset2 + width + 40, 55, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    drawTextBlock(dialogs[text], 0, scrollOffset2, 55, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    if(scrollOffset2 <= -width - 40)
                        scrollOffset2 = 0;
                    scrollOffset2 -= 4;
                }
            }
            break;

        case 4: // '\004'
            graphics.setColor(0x483254);
            graphics.fillRect(0, 62, 240, 19);
            if(text != 999)
            {
                String s2 = labels[text];
                labels[text].length();
                int width;
                if((width = textWidth(s2)) < 240)
                    drawTextBlock(labels[text], 0, 120, 62, 1, 3, 0, 0, false, 0xffffff, false, false, 0);
                else
                {
                    drawTextBlock(labels[text], 0, scrollOffset2 + width + 40, 62, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    drawTextBlock(labels[text], 0, scrollOffset2, 62, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    if(scrollOffset2 <= -width - 40)
                        scrollOffset2 = 0;
                    scrollOffset2 -= 4;
                }
            }
            break;
        }
        // Remember the text id so the next call can tell whether it changed. This assignment must
        // stay after the switch, or the comparison above would always match.
        effectParam = text;
    }

    static 
    {
        // fontHeight is a static final field, so it can be assigned only here, exactly once, when
        // the class is initialised.
        fontHeight = smallFont.getHeight();
    }
}
