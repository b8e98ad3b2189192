import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable, GameListener {
    public static Graphics graphics;
    public static boolean init35;
    public static int fadeMode;
    public static int currentScreen2 = 0;
    static Sprite enemySprite;
    public static int animIndex = 1;
    public static int nextScreen;
    public static int purchaseCount;
    public static int selectedLevelC;
    public static byte difficulty = 1;
    static final Font smallFont = Font.getFont(0, Font.STYLE_PLAIN, 8);
    static final Font largeFont = Font.getFont(0, Font.STYLE_BOLD, 16);
    static Font baseFont = smallFont;
    public static boolean dirty;
    public static int lastSelection = -1;
    public static int[] glyphOffsets = {143, 293, 50, 302, 189, 112, 136, 221, 45, 140, 196, 267, 124, 148, 54, 225, 77, 68};
    static Image backgroundImage2;
    static int bitMask = 1;
    static boolean clipped;
    static byte highlightTicks;
    static RecordStore recordStore;
    static byte[] gameSaveData;
    static byte[] recordExtra;
    public static short lastAction;
    public static int elapsedMillis;
    public static int elapsedTimeA;
    public static int elapsedTimeB;
    public static int elapsedTimeC;

    /**
     * Returns the pixel advance of c in the given sprite font type; an unknown type returns 0. For
     * example, in type 0 digits, ':', '%' and '!' advance 6 and any other character advances 12.
     */
    private static int charClass(int fontType, char c) {
        switch (fontType) {
            case 0:
                return ((c < '0' || c > '9') && c != ':' && c != '%' && c != '!') ? 12 : 6;

            case 1:
                // Type 1: characters outside digits, lowercase and the listed symbols advance 14;
                // ':' and '.' advance 4; the other listed non-lowercase characters advance 8;
                // lowercase letters advance 6 to 9.
                if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && c != ':' && c != '%' &&
                        c != 'B' && c != 'O' && c != 'S' && c != '.' && c != '-')
                    return 14;
                if (c == ':' || c == '.')
                    return 4;
                if ((c < 'a') || (c > 'z'))
                    return 8;
                if (c == 'i')
                    return 6;
                if (c == 'n')
                    return 9;
                if (((((c == 'g') || (c == 'a')) || (c == 'd'))))
                    return 8;
                return 7;
            case 2:
                return 7;
            case 3:
                return 13;
        }
        return 0;
    }

    // Looks the character up in the glyph tables of the given font type; the tables follow one
    // another, so each later table's index is offset by the lengths of the ones before it.
    private static void dispatchKey(int layer, char c, int fontType, int x, int y) {
        switch (fontType) {
            case 0:
                int i;
                // Frame index is the character's position in the type 0 table. A character that is
                // not found draws nothing.
                if ((i = "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".indexOf(c)) >= 0) {
                    enemySprite.drawFrame(layer, i, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;

            case 1:
                // The frame index is offset by the length of the type 0 table, because the type 1
                // glyphs follow it in the same sprite.
                if ((i = "\u8d2d\u4e70\u8bb0\u5f55\u4e00\u4e8c\u4e09\u7a7a\u5b58\u6863\u65f6\u95f4\u6309\u952e\u5220\u9664\u6240\u9009\u5b58!\u786e\u5b9a\u82b1\u679c\u5c71\u6c34\u5e18\u6d1e\u87e0\u6843\u56ed\u960e\u7f57\u6bbf\u51cc\u9704\u515c\u7387\u5bab\u5e7f\u5bd2\u4e0d\u8db3\u97f3\u4e50\u6548\u5f00\u5173\u81ea\u52a8\u6062\u590d\u5317\u4eac\u548f\u8749\u79d1\u6280\u8363\u8a89\u51fa\u54c1w.singcadom\u9000\u6e38\u620f\u5417?\u8fd4\u56de\u8bbe\u7f6e\u9879\u5e2e\u52a9\u6559\u7a0b\u4e3b\u83dc\u5355\u751f\u547d\u9b54\u6cd5\u653b\u51fb\u529b\u9632\u7075\u77f3\u5b8c\u6210\u65f6\u95f4\u5c0f\u8865\u8840\u74f6\u5927\u6c14\u4eba\u53c2\u8001\u541b\u4ed9\u4e39\u8fd8\u9b42\u7b26\u79fb\u52a8\u4e0b\u843d\u8df3\u8dc3\u95ea\u907f\u6bb5\u51b2\u523a\u50a8\u70b9\u5173\u5934S\u7b4b\u6597\u4e91\u89d2\u4ef7\u683c\u5f53\u524d:\u7ed3\u675f\u8fdb\u5ea6\u7cfb\u7edf\u4f7f\u7528%-x1234567890\u795e\u6728\u6797\u5e7d\u51a5\u5e9c\u5fa1\u7b49\u7ea7".indexOf(c) + "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".length()) >= 0) {
                    enemySprite.drawFrame(layer, i, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;

            case 2:
                if ((i = "1234567890/".indexOf(c) + "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".length() + "\u8d2d\u4e70\u8bb0\u5f55\u4e00\u4e8c\u4e09\u7a7a\u5b58\u6863\u65f6\u95f4\u6309\u952e\u5220\u9664\u6240\u9009\u5b58!\u786e\u5b9a\u82b1\u679c\u5c71\u6c34\u5e18\u6d1e\u87e0\u6843\u56ed\u960e\u7f57\u6bbf\u51cc\u9704\u515c\u7387\u5bab\u5e7f\u5bd2\u4e0d\u8db3\u97f3\u4e50\u6548\u5f00\u5173\u81ea\u52a8\u6062\u590d\u5317\u4eac\u548f\u8749\u79d1\u6280\u8363\u8a89\u51fa\u54c1w.singcadom\u9000\u6e38\u620f\u5417?\u8fd4\u56de\u8bbe\u7f6e\u9879\u5e2e\u52a9\u6559\u7a0b\u4e3b\u83dc\u5355\u751f\u547d\u9b54\u6cd5\u653b\u51fb\u529b\u9632\u7075\u77f3\u5b8c\u6210\u65f6\u95f4\u5c0f\u8865\u8840\u74f6\u5927\u6c14\u4eba\u53c2\u8001\u541b\u4ed9\u4e39\u8fd8\u9b42\u7b26\u79fb\u52a8\u4e0b\u843d\u8df3\u8dc3\u95ea\u907f\u6bb5\u51b2\u523a\u50a8\u70b9\u5173\u5934S\u7b4b\u6597\u4e91\u89d2\u4ef7\u683c\u5f53\u524d:\u7ed3\u675f\u8fdb\u5ea6\u7cfb\u7edf\u4f7f\u7528%-x1234567890\u795e\u6728\u6797\u5e7d\u51a5\u5e9c\u5fa1\u7b49\u7ea7".length()) >= 0) {
                    enemySprite.drawFrame(layer, i, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;

            case 3:
                int i1;
                // Offset by the lengths of the three earlier tables. A character that is not found
                // draws nothing.
                if ((i1 = ".1234567890".indexOf(c) + "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".length() + "\u8d2d\u4e70\u8bb0\u5f55\u4e00\u4e8c\u4e09\u7a7a\u5b58\u6863\u65f6\u95f4\u6309\u952e\u5220\u9664\u6240\u9009\u5b58!\u786e\u5b9a\u82b1\u679c\u5c71\u6c34\u5e18\u6d1e\u87e0\u6843\u56ed\u960e\u7f57\u6bbf\u51cc\u9704\u515c\u7387\u5bab\u5e7f\u5bd2\u4e0d\u8db3\u97f3\u4e50\u6548\u5f00\u5173\u81ea\u52a8\u6062\u590d\u5317\u4eac\u548f\u8749\u79d1\u6280\u8363\u8a89\u51fa\u54c1w.singcadom\u9000\u6e38\u620f\u5417?\u8fd4\u56de\u8bbe\u7f6e\u9879\u5e2e\u52a9\u6559\u7a0b\u4e3b\u83dc\u5355\u751f\u547d\u9b54\u6cd5\u653b\u51fb\u529b\u9632\u7075\u77f3\u5b8c\u6210\u65f6\u95f4\u5c0f\u8865\u8840\u74f6\u5927\u6c14\u4eba\u53c2\u8001\u541b\u4ed9\u4e39\u8fd8\u9b42\u7b26\u79fb\u52a8\u4e0b\u843d\u8df3\u8dc3\u95ea\u907f\u6bb5\u51b2\u523a\u50a8\u70b9\u5173\u5934S\u7b4b\u6597\u4e91\u89d2\u4ef7\u683c\u5f53\u524d:\u7ed3\u675f\u8fdb\u5ea6\u7cfb\u7edf\u4f7f\u7528%-x1234567890\u795e\u6728\u6797\u5e7d\u51a5\u5e9c\u5fa1\u7b49\u7ea7".length() + "1234567890/".length()) < 0)
                    break;
                enemySprite.drawFrame(layer, i1, x, y, false, false, 0, -1, 0);
                break;
        }
    }

    private static int charWidth2(char c) {
        return baseFont.charWidth(c);
    }

    /**
     * Draws text with sprite glyphs, wrapping to maxWidth, with lines font height + 1 apart.
     */
    private static boolean drawWrapped(int layer, String text, int start, int x, int y, int anchor, int maxWidth, int fontType) {
        int end = start;
        int length = text.length();
        if (text.equals("lv.")) {
            int glyphIndex;
            // "lv." is drawn as one glyph: the first frame after the first three tables, which is
            // where the font type 3 table begins.
            if ((glyphIndex = "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".length() + "\u8d2d\u4e70\u8bb0\u5f55\u4e00\u4e8c\u4e09\u7a7a\u5b58\u6863\u65f6\u95f4\u6309\u952e\u5220\u9664\u6240\u9009\u5b58!\u786e\u5b9a\u82b1\u679c\u5c71\u6c34\u5e18\u6d1e\u87e0\u6843\u56ed\u960e\u7f57\u6bbf\u51cc\u9704\u515c\u7387\u5bab\u5e7f\u5bd2\u4e0d\u8db3\u97f3\u4e50\u6548\u5f00\u5173\u81ea\u52a8\u6062\u590d\u5317\u4eac\u548f\u8749\u79d1\u6280\u8363\u8a89\u51fa\u54c1w.singcadom\u9000\u6e38\u620f\u5417?\u8fd4\u56de\u8bbe\u7f6e\u9879\u5e2e\u52a9\u6559\u7a0b\u4e3b\u83dc\u5355\u751f\u547d\u9b54\u6cd5\u653b\u51fb\u529b\u9632\u7075\u77f3\u5b8c\u6210\u65f6\u95f4\u5c0f\u8865\u8840\u74f6\u5927\u6c14\u4eba\u53c2\u8001\u541b\u4ed9\u4e39\u8fd8\u9b42\u7b26\u79fb\u52a8\u4e0b\u843d\u8df3\u8dc3\u95ea\u907f\u6bb5\u51b2\u523a\u50a8\u70b9\u5173\u5934S\u7b4b\u6597\u4e91\u89d2\u4ef7\u683c\u5f53\u524d:\u7ed3\u675f\u8fdb\u5ea6\u7cfb\u7edf\u4f7f\u7528%-x1234567890\u795e\u6728\u6797\u5e7d\u51a5\u5e9c\u5fa1\u7b49\u7ea7".length() + "1234567890/".length()) >= 0) {
                enemySprite.drawFrame(0, glyphIndex, x, y, false, false, 0, -1, 0);
            }
        } else
            for (; start != length; start = end) {
                int lineWidth;
                // Adds widths until the running total reaches maxWidth; a maxWidth of 0 turns
                // wrapping off. lineWidth includes the width of the character that ended the loop,
                // even though that character starts the next line.
                for (lineWidth = 0; end < length && ((lineWidth += charClass(fontType, text.charAt(end))) < maxWidth || maxWidth == 0); end++) ;
                if (end >= length)
                    end = length;
                if (y > 320)
                    return false;
                if (y >= 0) {
                    int drawX = x;
                    // Anchor 8 right-aligns at x and anchor 1 centres on x, as with Graphics.RIGHT
                    // and Graphics.HCENTER.
                    if (anchor == 8)
                        drawX = x - lineWidth;
                    else if (anchor == 1)
                        drawX -= lineWidth / 2;
                    drawTextRange(layer, text, start, end, drawX, y, fontType);
                }
                // Returns true only when the last line was above the screen (y < 0). It returns
                // false when the text was drawn or when it passed the bottom edge at 320.
                if (end == length)
                    if (y < 0)
                        return true;
                    else
                        return false;
                // The line pitch comes from baseFont, so it depends on the font most recently
                // chosen by drawTextBlock.
                y += baseFont.getHeight() + 1;
            }

        if (y < 0)
            return true;
        else
            return false;
    }

    private static void drawTextRange(int layer, String text, int start, int end, int x, int y, int fontType) {
        for (int i = start; i < end; i++)
            try {
                char c;
                // An exception for a character skips that character, including its advance.
                dispatchKey(layer, c = text.charAt(i), fontType, x, y);
                x += charClass(fontType, c);
            } catch (Exception exception) {
            }

    }

    /**
     * Draws up to lines lines of system font text, split either at '|' or by pixel width.
     */
    private static int drawTextBlock(String text, int pos, int x, int y, int anchor, int lines, int maxWidth, int clipBottom, boolean splitOnPipe, int color, boolean large, boolean outlined, int outlineColor) {
        // Clips to the 240x320 screen, less clipBottom pixels at the bottom, unless clipped is
        // set.
        if (!clipped)
            if (clipBottom != 0)
                graphics.setClip(0, 0, 240, 320 - clipBottom);
            else
                graphics.setClip(0, 0, 240, 320);
        if (large)
            baseFont = largeFont;
        else
            baseFont = smallFont;
        int lineStart;
        lineStart = pos;
        int length = text.length();
        for (; lines > 0; lines--) {
            int lineWidth;
            if (splitOnPipe) {
                for (lineWidth = 0; pos < length && text.charAt(pos) != '|'; pos++)
                    lineWidth += charWidth2(text.charAt(pos));

            } else {
                int width;
                for (width = 0; pos < length && ((width += charWidth2(text.charAt(pos))) < maxWidth || maxWidth == 0); pos++) ;
                if (pos >= length)
                    pos = length;
                lineWidth = width;
            }
            if (y > 320)
                return 0;
            // Lines at y <= 0 are skipped but still move y down, so a negative y scrolls the block
            // up.
            if (y > 0) {
                int drawX = x;
                if (anchor == 8)
                    drawX = x - lineWidth;
                else if (anchor == 1)
                    drawX -= lineWidth / 2;
                if (y >= -50)
                    drawShadowText(text, lineStart, pos, drawX, y, baseFont, color, outlined, outlineColor);
            }
            // Returns -1 once all the text is consumed, 0 when the next line would start below the
            // screen, and otherwise the index where the first undrawn line begins, so a caller can
            // go on from there.
            if (pos == length)
                return -1;
            y += baseFont.getHeight() + 1;
            // Steps over the '|' separator so that it is never drawn.
            if (splitOnPipe)
                pos++;
            lineStart = pos;
            continue;
        }

        return lineStart;
    }

    /**
     * Draws each character separately so that colour can change from one character to the next.
     */
    private static void drawShadowText(String text, int start, int end, int x, int y, Font font, int color, boolean outlined, int outlineColor) {
        graphics.setFont(font);
        graphics.setColor(color);

        for (int i = start; i < end; i++)
            try {
                char c1;
                c1 = text.charAt(i);
                // The outline is drawn in all eight neighbouring pixel positions before the
                // character itself.
                if (outlined) {
                    graphics.setColor(outlineColor);
                    graphics.drawChar(c1, x + 1, y, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c1, x, y + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c1, x - 1, y, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c1, x, y - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c1, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c1, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c1, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c1, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
                    if ((c1 == '4' | c1 == '2') && i + 1 < text.length()) {
                        if (text.charAt(i + 1) == '\u5143')
                            highlightTicks = 4;
                    }
                    if (highlightTicks > 0) {
                        graphics.setColor(16711680);
                        highlightTicks--;
                    } else {
                        graphics.setColor(color);
                    }
                } else {
                    if ((c1 == '4' | c1 == '2') && i + 1 < text.length()) {
                        if (text.charAt(i + 1) == '\u5143')
                            highlightTicks = 4;
                    }
                    if (highlightTicks > 0) {
                        graphics.setColor(16711680);
                        highlightTicks--;
                    } else {
                        graphics.setColor(color);
                    }
                }
                // Rows near the top of the screen fade in on screen 250
                if (currentScreen2 == 250 && fadeMode < 100)
                    if (y < 20) {
                        graphics.setColor(3814709);
                    } else if (y < 40) {
                        graphics.setColor(6184542);
                    } else if (y < 60) {
                        graphics.setColor(8750469);
                    } else if (y < 80) {
                        graphics.setColor(11645361);
                    } else if (y < 100) {
                        graphics.setColor(14803425);
                    }
                // Characters outside this box are not drawn but still advance x, so the characters
                // after them stay in position.
                if (x <= 240 && x > -40 && y >= -40 && y <= 320)
                    graphics.drawString((new StringBuffer()).append("").append(c1).toString(), x, y, Graphics.LEFT | Graphics.TOP);
                x += charWidth2(c1);
            } catch (Exception exception) {
            }
    }

    /**
     * Measures with baseFont as it stands, so the result depends on the last large flag given to
     * drawTextBlock. An empty string returns 0.
     */
    private static int textWidth(String s) {
        int i;
        int width;
        int length;
        if ((length = s.length()) <= 0)
            return 0;
        width = 0;
        for (i = 0; i < length; i++)
            width += charWidth2(s.charAt(i));

        return width;
    }

    private static void resetState2() {
        dirty = false;
        animIndex = 1;
        lastSelection = -1;
        bitMask = 1;
        lastAction = 0;
        elapsedMillis = 0;
        difficulty = 1;
        GameState.gold = 0;
        GameState.experience = 0;
        GameState.kills = 0;
        GameState.combo = 0;
        GameState.items = 0;
        GameState.skills = 0;
        GameState.stage = 0;
        GameState.scrolls = 0;
        GameState.bonus = 0;
        GameState.flags = 0;
        Hero.mode = 0;
        int i = 0;
        int j = 0;
        // Assumes Stage.stages has at least nine entries.
        for (i = 0; i < 9; i++)
            for (j = 0; j < Stage.stages[i].flags.length; j++)
                Stage.stages[i].flags[j] = 0;

        for (i = 0; i < 9; i++)
            Stage.stages[i].progress = 0;
    }

    protected static boolean loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            // Any record count other than four makes the method append three slot records from
            // gameSaveData and one from recordExtra, then return true without reading anything
            // back.
            if (recordStore.getNumRecords() == 0 || recordStore.getNumRecords() != 4) {
                recordStore.addRecord(gameSaveData, 0, gameSaveData.length);
                recordStore.addRecord(gameSaveData, 0, gameSaveData.length);
                recordStore.addRecord(gameSaveData, 0, gameSaveData.length);
                recordStore.addRecord(recordExtra, 0, recordExtra.length);
                recordStore.closeRecordStore();
                return true;
            }
            Object obj = null;
            DataInputStream dataInputStream;
            ByteArrayInputStream byteArrayInputStream;
            try {

                for (int j = 0; j < 3; j++) {
                    // Record ids start at 1, so slots 0..2 are records 1..3 and record 4 holds the
                    // extra block.
                    gameSaveData = recordStore.getRecord(j + 1);
                    if (gameSaveData != null) {
                        byteArrayInputStream = new ByteArrayInputStream(gameSaveData);
                        GameState.stage = (dataInputStream = new DataInputStream(byteArrayInputStream)).readByte();
                        animIndex = dataInputStream.readByte();
                        // Each save slot record starts with a stage byte, a byte that is read into
                        // animIndex, then an int of whole seconds; for example, 90 stored becomes
                        // 90000 ms.
                        elapsedMillis = dataInputStream.readInt() * 1000;
                        if (j == 0) {
                            GameState.slot1Stage = GameState.stage;
                            nextScreen = animIndex;
                            elapsedTimeA = elapsedMillis;
                        } else if (j == 1) {
                            GameState.slot2Stage = GameState.stage;
                            purchaseCount = animIndex;
                            elapsedTimeB = elapsedMillis;
                        } else {
                            GameState.slot3Stage = GameState.stage;
                            selectedLevelC = animIndex;
                            elapsedTimeC = elapsedMillis;
                        }
                    }
                }

                recordExtra = recordStore.getRecord(4);
                readSettings();
                // This must run after the loop. The loop uses GameState.stage, animIndex and
                // elapsedMillis as scratch while it copies each slot into its own fields, and
                // resetState2 puts those shared fields back to their starting values.
                resetState2();
                return true;
            } catch (Exception ex) {
                return false;
            }
        } catch (Exception ex) {
        }
        return false;
    }

}
