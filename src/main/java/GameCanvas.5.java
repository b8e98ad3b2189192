import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens that draw and then read released keys in one call per frame. Cursor, paging and
 * confirm state live in static fields so they persist between frames.
 */
public final class GameCanvas extends FullCanvas implements Runnable, GameListener {
   public static Graphics graphics;
   public static boolean needsRedraw;
   public static int fadeMode;
   public static int currentScreen2 = 0;
   static Sprite[] sprites;
   static Sprite uiSprites;
   static Sprite hudSprites;
   static Sprite fontSprites;
   static Image logoImage;
   static byte[] pageData;
   static int[] intData;
   static short[] shortBuffer;
   static byte[] byteBuffer;
   public static int frameCount;
   public static DataInputStream dataStream;
   static String[] labels;
   static boolean flagA;
   public static int animIndex = 1;
   public static boolean hasBonus;
   public static boolean hasPending;
   public static byte difficulty = 1;
   static final Font smallFont = Font.getFont(0, 0, 8);
   static final Font largeFont = Font.getFont(0, 1, 16);
   static Font baseFont = smallFont;
   static final int fontHeight = smallFont.getHeight();
   static int textPadding = 3;
   static String defaultLabel = "text";
   public static boolean clearBackground = true;
   public static int lastSelection = -1;
   static int dialogIndex = -1;
   public static int currentScreen;
   static int bitMask = 1;
   static final int[] bitMasks = {0, 1, 2, 4, 8, 16};
   static int scrollOffset;
   public static int cursor;
   static int boxY;
   static int choiceA;
   static int cancelChoice;
   static int confirmMode;
   static int[] itemCounts;
   static int animStep;
   static int scrollX;
   static int scrollSpeed;
   static int pageStart;
   static int listTop;
   static boolean notEnough;
   static int pageOffset;
   static int scrollOffset2;
   public static int playerIndex;
   public static int currentMenu;

   /**
    * Item list with HP and MP bars: browsing, the Yes/No box, and using an item, which lowers its
    * count and plays an animation.
    */
   private static void drawItemScreen() {
      beginScreen();
      drawPanelBackground(12);
      drawScreenText(12);
      drawSelectionList();
      drawScrollBar(188, 120, 79, 6, cursor, 9);
      drawRowSelection(4, 23, 5911143, 4598860, GameCanvas.cursor, 16758383, 8410654, 3, 3, 12);
      // The bars take a percentage, so maxHp and maxMp must be non-zero or the integer division
      // throws ArithmeticException.
      drawBar(70, 98, 47, Actor.player.hp * 100 / Actor.maxHp, 0, false);
      drawBar(148, 98, 47, Actor.player.mp * 100 / Actor.maxMp, 1, false);
      graphics.setFont(smallFont);
      graphics.setColor(16777215);
      graphics.setClip(54, 210, 135, 35);
      graphics.drawString(labels[83 + cursor], scrollX, 220, Graphics.TOP | Graphics.LEFT);
      scrollX -= scrollSpeed;
      String text = labels[83 + cursor];
      labels[83 + cursor].length();
      int width = getTextWidth(text);
      // restart the scrolling description once it has left the box
      if (scrollX < -width) {
         scrollX = 200;
      }
      drawWrapped(0, (new StringBuffer()).append("").append(Actor.player.hp).append("/").append(Actor.maxHp).toString(), 0, 70, 86, 0, 240, 2);
      drawWrapped(3, (new StringBuffer()).append("").append(Actor.player.mp).append("/").append(Actor.maxMp).toString(), 0, 148, 86, 0, 240, 2);
      handleTabInput();
      int idx = 0;

      for (int i = pageStart; i < pageStart + 4; ++i) {
         drawWrapped(0, labels[76 + i], 0, listTop, listTop + 23 * idx, 0, 240, 1);
         int countX = 80;
         // Single-digit counts move 8 px right so they line up under two-digit counts.
         if (itemCounts[i * 2 + 1] < 10) {
            countX = 88;
         }

         drawWrapped(0, (new StringBuffer()).append("").append(itemCounts[i * 2 + 1]).toString(), 0, countX, listTop + 23 * idx, 0, 240, 1);
         sprites[46].drawFrame(0, itemCounts[i * 2], 61, 134 + 23 * idx, false, false, 0, -1, 0);
         drawWrapped(0, "x", 0, 70, listTop + 23 * idx, 0, 240, 1);
         // This check sits inside the four-row loop, so animStep can rise by up to 4 per call. The
         // 40 steps therefore take 10 calls and show frames 30 to 34 (animStep / 8 + 30). Up and
         // down stay blocked until animStep reaches 40.
         if (animStep < 40) {
            int nIdx;
            // Clamps the animation row to 3, the last visible row, which is the same row
            // drawRowSelection highlights once the cursor is past the first page.
            for (nIdx = cursor; nIdx > 3; nIdx = 3) {
               ;
            }

            sprites[46].drawFrame(0, animStep / 8 + 30, 61, 134 + 23 * nIdx, false, false, 0, -1, 0);
            ++animStep;
         }

         ++idx;
      }
      if (confirmMode == 1) {
         switch (cursor) {
            case 0:
               // The box follows the highlighted row. Items 3 and beyond share the last row's
               // position, since only four rows show.
               boxY = 100;
               break;
            case 1:
               boxY = 125;
               break;
            case 2:
               boxY = 150;
               break;
            default:
               boxY = 175;
         }

         graphics.setClip(100, 100, 200, 200);
         graphics.setColor(5911143);
         graphics.fillRoundRect(135, boxY, 50, 50, 4, 4);
         graphics.setColor(16758383);
         graphics.fillRoundRect(137, boxY + 2, 46, 46, 4, 4);
         graphics.setColor(5911143);
         graphics.fillRoundRect(139, boxY + 4, 42, 42, 4, 4);
         drawWrapped(choiceA, labels[9], 0, 147, boxY + 8, 0, 0, 1);
         drawWrapped(cancelChoice, labels[8], 0, 147, boxY + 28, 0, 0, 1);
      }
      if (confirmMode == 1) {
         // Yes and No always hold opposite styles, 2 and 1, so either direction key swaps both.
         if (isKeyReleased(1)) {
            if (choiceA == 1) {
               choiceA = 2;
            } else {
               choiceA = 1;
            }

            if (cancelChoice == 1) {
               cancelChoice = 2;
            } else {
               cancelChoice = 1;
            }
         } else if (isKeyReleased(2)) {
            if (cancelChoice == 1) {
               cancelChoice = 2;
            } else {
               cancelChoice = 1;
            }

            if (choiceA == 1) {
               choiceA = 2;
            } else {
               choiceA = 1;
            }
         } else if (isKeyReleased(1048576)) {
            confirmMode = 0;
            // Only Yes (choiceA 2) uses the item, and either answer closes the box. The count was
            // above zero when the box opened. Resetting animStep replays the use animation and
            // blocks browsing until it ends.
            if (choiceA == 2) {
               applyItemEffect(true, cursor);
               --itemCounts[cursor * 2 + 1];
               animStep = 0;
            }
         }
      } else if (currentScreen != 6) {
         if (isKeyReleased(1114112)) {
            // The box opens only for items with a count above zero, and Yes is preselected.
            if (itemCounts[cursor * 2 + 1] > 0) {
               ++confirmMode;
               choiceA = 2;
               cancelChoice = 1;
            }
         } else if (isKeyReleased(1) && animStep == 40) {
            if (cursor > 0) {
               // Changing the selection restarts the scrolling description at x 120.
               scrollX = 120;
               if (cursor >= 4) {
                  // pageStart stays equal to max(0, cursor - 3), so four rows are shown with the
                  // cursor on the bottom row once it is past row 3. For example, cursor 6 shows
                  // rows 3 to 6.
                  --pageStart;
               }

               --cursor;
            } else {
               // Wrapping past the top jumps to the last item and its page. Wrapping past the
               // bottom goes back to the first item and page 0.
               cursor = 6;
               pageStart = 3;
            }

            playSound(0);
         } else if (isKeyReleased(2) && animStep == 40) {
            if (cursor < 6) {
               scrollX = 120;
               ++cursor;
               if (cursor >= 4) {
                  ++pageStart;
               }
            } else {
               cursor = 0;
               pageStart = 0;
            }

            playSound(0);
         } else if (isKeyReleased(131072)) {
            pageStart = 0;
            setGameState(15);
            // Leaving returns to state 15. Track animIndex restarts if it differs from
            // playerIndex; otherwise resumeMusic is called.
            if (playerIndex != animIndex) {
               playMusic(animIndex);
            } else {
               resumeMusic();
            }

            playSound(0);
         }
      }
   }

   /**
    * Same list layout as drawItemScreen, but for buying: it shows gold and price and keeps counts
    * at or below 99.
    */
   private static void drawShopScreen() {
      beginScreen();
      drawPanelBackground(18);
      drawScrollBar(188, 97, 79, 6, cursor, 9);
      drawRowSelection(4, 23, 5911143, 4598860, cursor, 16758383, 8410654, 3, 3, 18);
      drawArrows(4);
      drawScreenText(18);
      graphics.setColor(16777215);
      graphics.setClip(44, 211, 152, 38);
      graphics.drawString(labels[83 + cursor], scrollX, 220, Graphics.TOP | Graphics.LEFT);
      scrollX -= scrollSpeed;
      String text = labels[83 + cursor];
      labels[83 + cursor].length();
      int width = getTextWidth(text);
      if (scrollX < -width) {
         scrollX = 200;
      }

      // itemCounts holds icon and count pairs at 2i and 2i+1 for the seven items, followed by
      // prices from index 14. Gold is drawn at the right and the selected price at the left.
      drawWrapped(0, (new StringBuffer()).append(labels[153]).append(":").append(Actor.gold).toString(), 0, 123, 193, 0, 240, 1);
      drawWrapped(0, (new StringBuffer()).append(labels[152]).append(":").append(itemCounts[14 + cursor]).toString(), 0, 50, 193, 0, 240, 1);
      int idx = 0;

      for (int i = pageStart; i < pageStart + 4; ++i) {
         // Shop rows sit 23 px higher than on the item screen (listTop - 23, icons at 111).
         drawWrapped(0, labels[76 + i], 0, listTop, listTop - 23 + 23 * idx, 0, 240, 1);
         int countX = 80;
         if (itemCounts[i * 2 + 1] < 10) {
            countX = 88;
         }

         drawWrapped(0, (new StringBuffer()).append("").append(itemCounts[i * 2 + 1]).toString(), 0, countX, listTop - 23 + 23 * idx, 0, 240, 1);
         sprites[46].drawFrame(0, itemCounts[i * 2], 61, 111 + 23 * idx, false, false, 0, -1, 0);
         drawWrapped(0, "x", 0, 70, listTop - 23 + 23 * idx, 0, 240, 1);
         ++idx;
      }
      if (confirmMode == 1) {
         switch (cursor) {
            case 0:
               boxY = 100;
               break;
            case 1:
               boxY = 125;
               break;
            case 2:
               boxY = 150;
               break;
            default:
               boxY = 175;
         }

         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(5911143);
         graphics.fillRoundRect(135, boxY, 50, 50, 4, 4);
         graphics.setColor(16758383);
         graphics.fillRoundRect(137, boxY + 2, 46, 46, 4, 4);
         graphics.setColor(5911143);
         graphics.fillRoundRect(139, boxY + 4, 42, 42, 4, 4);
         drawWrapped(choiceA, labels[155], 0, 147, boxY + 8, 0, 0, 1);
         drawWrapped(cancelChoice, labels[8], 0, 147, boxY + 28, 0, 0, 1);
      }
      if (notEnough) {
         drawPopupFrame(17);
         drawScreenText(21);
      }
      if (confirmMode == 1) {
         if (isKeyReleased(1)) {
            if (choiceA == 1) {
               choiceA = 2;
            } else {
               choiceA = 1;
            }

            if (cancelChoice == 1) {
               cancelChoice = 2;
            } else {
               cancelChoice = 1;
            }
         } else if (isKeyReleased(2)) {
            if (cancelChoice == 1) {
               cancelChoice = 2;
            } else {
               cancelChoice = 1;
            }

            if (choiceA == 1) {
               choiceA = 2;
            } else {
               choiceA = 1;
            }
         } else if (isKeyReleased(1048576)) {
            confirmMode = 0;
            // A purchase needs enough gold and a count below 99; at 99 the box just closes.
            // Without enough gold, the notEnough popup shows instead.
            if (choiceA == 2 && Actor.gold >= itemCounts[14 + cursor]) {
               if (itemCounts[cursor * 2 + 1] >= 99) {
                  notEnough = false;
               } else {
                  ++itemCounts[cursor * 2 + 1];
                  Actor.gold -= itemCounts[14 + cursor];
               }
            } else if (Actor.gold < itemCounts[14 + cursor] && choiceA == 2) {
               notEnough = true;
            }
         }
      } else if (currentScreen != 6) {
         if (isKeyReleased(1114112)) {
            GameCanvas.clearBackground = true;
            // While the popup is up, this key only dismisses it, and the up and down keys below
            // are ignored.
            if (notEnough) {
               notEnough = false;
            } else if (itemCounts[cursor * 2 + 1] < 99) {
               ++confirmMode;
               choiceA = 2;
               cancelChoice = 1;
            }
         } else if (isKeyReleased(1) && !notEnough) {
            if (cursor > 0) {
               scrollX = 120;
               if (cursor >= 4) {
                  --pageStart;
               }

               --cursor;
            } else {
               cursor = 6;
               pageStart = 3;
            }

            playSound(0);
         } else if (isKeyReleased(2) && !notEnough) {
            if (cursor < 6) {
               scrollX = 120;
               ++cursor;
               if (cursor >= 4) {
                  ++pageStart;
               }
            } else {
               cursor = 0;
               pageStart = 0;
            }

            playSound(0);
         } else if (isKeyReleased(131072)) {
            dialogIndex = -1;
            pageStart = 0;
            setGameState(15);
            notEnough = false;
            if (playerIndex != animIndex) {
               playMusic(animIndex);
            } else {
               resumeMusic();
            }

            playSound(0);
         }
      }
   }

   /**
    * Starts the preview animation for the selected entry. Indices outside 0 to 6 leave the current
    * animation running.
    */
   private static void playPreviewAnim(int idx) {
      switch (idx) {
         case 0:
            Actor.menuImages.playAnim(2, true);
            break;
         case 1:
            Actor.menuImages.playAnim(5, true);
            break;
         case 2:
            Actor.menuImages.playAnim(16, true);
            Actor.cursorActor.setAnim(4);
            break;
         case 3:
            Actor.menuImages.playAnim(7, true);
            break;
         case 4:
            Actor.menuImages.playAnim(11, true);
            break;
         case 5:
            Actor.menuImages.playAnim(12, true);
            break;
         case 6:
            Actor.menuImages.playAnim(17, true);
            break;
      }

   }

   /**
    * Seven-entry list showing five rows, with a looping preview animation of the selected entry.
    */
   private static void drawPreviewScreen() {
      beginScreen();
      drawSelectionList();
      drawPanelBackground(13);
      drawRowSelection(5, 22, 5911143, 4598860, cursor, 16758383, 8410654, 3, 3, 13);
      drawScrollBar(111, 102, 96, 6, cursor, 12);
      handleTabInput();
      // the preview actor is created on first use and dropped when the screen is left
      if (Actor.menuImages == null) {
         Actor.menuImages = new Actor();
         Actor.menuImages.state = -1;
         Actor.menuImages.startX = 40960;
         Actor.menuImages.startY = 43520;
         Actor.menuImages.state = 0;
         Actor.menuImages.sprite = sprites[0];
         Actor.menuImages.visible = false;
         Actor.menuImages.animSpeed = 16;
         Actor.menuImages.setAnim(2);
      }

      Actor.menuImages.update();

      int i;
      for (i = 0; i < 5; ++i) {
         sprites[46].drawFrame(0, 53, 56, 114 + 22 * i, false, false, 0, -1, 0);
      }

      graphics.setColor(16777215);
      graphics.setClip(54, 210, 135, 35);
      graphics.setFont(smallFont);
      graphics.drawString(labels[64 + cursor], scrollX, 220, Graphics.TOP | Graphics.LEFT);
      // Entry 2 also previews cursorActor, which is updated only while that entry is selected and
      // needs the background cleared each frame.
      if (cursor == 2) {
         GameCanvas.clearBackground = true;
         Actor.cursorActor.update();
      }

      scrollX -= scrollSpeed;
      String text = labels[64 + cursor];
      labels[64 + cursor].length();
      int width = getTextWidth(text);
      if (scrollX < -width) {
         scrollX = 200;
      }

      for (i = 0; i < 5; ++i) {
         drawWrapped(0, labels[16 + i + pageOffset], 0, 68, 97 + 22 * i, 0, 240, 1);
      }

      if (isKeyReleased(131072)) {
         // Dropping the preview actor makes the next visit rebuild it, starting at animation 2.
         if (Actor.menuImages != null) {
            Actor.menuImages = null;
         }

         setGameState(15);
         pageOffset = 0;
         playSound(0);
         if (playerIndex != animIndex) {
            playMusic(animIndex);
         } else {
            resumeMusic();
         }
      } else if (isKeyReleased(1)) {
         scrollX = 120;
         --cursor;
         if (cursor >= 4) {
            // pageOffset stays equal to max(0, cursor - 4) for the five visible rows. For example,
            // cursor 6 gives pageOffset 2, which shows entries 2 to 6.
            --pageOffset;
         } else if (cursor < 0) {
            cursor = 6;
            pageOffset = 2;
         }

         playPreviewAnim(cursor);
         playSound(0);
      } else if (isKeyReleased(2)) {
         scrollX = 120;
         ++cursor;
         if (cursor >= 5) {
            if (cursor > 6) {
               cursor = 0;
               pageOffset = 0;
            } else {
               ++pageOffset;
            }
         }

         playPreviewAnim(cursor);
         playSound(0);
      }

   }

   // Draws the row boxes of a list; the last argument picks the screen layout.
   private static void drawRowSelection(int cnt, int spc, int normal, int normal2, int selected, int selected1, int selected2, int clipwidth, int cliph, int state) {
      // Callers leave narrow clips set, such as the description box, so the full-screen clip is
      // restored before any row is drawn.
      graphics.setClip(0, 0, 240, 320);

      // A row is highlighted when it equals selected, or when selected is at or past cnt and the
      // row is the last one. For example, cnt 4 with selected 6 highlights row 3, which matches a
      // list that scrolls with the cursor held on its bottom row.
      for (int i = 0; i < cnt; ++i) {
         switch (state) {
            case 5:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(48, 132 + i * spc, 144, 20, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(50, 134 + i * spc, 140, 16, clipwidth, cliph);
               break;
            case 10:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(65, 105 + i * spc, 110, 26, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(67, 107 + i * spc, 106, 22, clipwidth, cliph);
               break;
            case 12:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(51, 116 + i * spc, 20, 20, clipwidth, cliph);
               graphics.fillRoundRect(76, 116 + i * spc, 24, 20, clipwidth, cliph);
               graphics.fillRoundRect(106, 116 + i * spc, 80, 20, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(53, 118 + i * spc, 16, 16, clipwidth, cliph);
               graphics.fillRoundRect(78, 118 + i * spc, 20, 16, clipwidth, cliph);
               graphics.fillRoundRect(108, 118 + i * spc, 76, 16, clipwidth, cliph);
               break;
            case 13:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(46, 96 + i * spc, 20, 20, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(48, 98 + i * spc, 16, 16, clipwidth, cliph);
               graphics.setColor(5911143);
               graphics.fillRect(68, 114 + i * spc, 42, 2);
               break;
            case 15:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(48, 104 + i * spc, 144, 19, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(50, 106 + i * spc, 140, 15, clipwidth, cliph);
               break;
            case 16:
               // Layouts 16 and 19 ignore the row index and draw five flags from bitMask.
               // bitMasks[k] tests bit k-1, giving frame 23 when the bit is set and 90 when it is
               // clear. They are redrawn once per row, so cnt only sets how many times.
               uiSprites.drawFrame(0, (bitMask & bitMasks[1]) == 0 ? 90 : 23, 114, 102, false, false, 0, -1, 0);
               uiSprites.drawFrame(0, (bitMask & bitMasks[2]) == 0 ? 90 : 23, 166, 102, false, false, 0, -1, 0);
               uiSprites.drawFrame(0, (bitMask & bitMasks[3]) == 0 ? 90 : 23, 114, 102 + spc, false, false, 0, -1, 0);
               uiSprites.drawFrame(0, (bitMask & bitMasks[4]) == 0 ? 90 : 23, 166, 102 + spc, false, false, 0, -1, 0);
               uiSprites.drawFrame(0, (bitMask & bitMasks[5]) == 0 ? 90 : 23, 139, 102 + spc * 2, false, false, 0, -1, 0);
               break;
            case 18:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(51, 93 + i * spc, 20, 20, clipwidth, cliph);
               graphics.fillRoundRect(76, 93 + i * spc, 24, 20, clipwidth, cliph);
               graphics.fillRoundRect(106, 93 + i * spc, 80, 20, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(53, 95 + i * spc, 16, 16, clipwidth, cliph);
               graphics.fillRoundRect(78, 95 + i * spc, 20, 16, clipwidth, cliph);
               graphics.fillRoundRect(108, 95 + i * spc, 76, 16, clipwidth, cliph);
               break;
            case 19:
               // Same five flags as layout 16, shifted up by scrollOffset.
               uiSprites.drawFrame(0, (bitMask & bitMasks[1]) == 0 ? 90 : 23, 114, 102 - scrollOffset, false, false, 0, -1, 0);
               uiSprites.drawFrame(0, (bitMask & bitMasks[2]) == 0 ? 90 : 23, 166, 102 - scrollOffset, false, false, 0, -1, 0);
               uiSprites.drawFrame(0, (bitMask & bitMasks[3]) == 0 ? 90 : 23, 114, 102 + spc - scrollOffset, false, false, 0, -1, 0);
               uiSprites.drawFrame(0, (bitMask & bitMasks[4]) == 0 ? 90 : 23, 166, 102 + spc - scrollOffset, false, false, 0, -1, 0);
               uiSprites.drawFrame(0, (bitMask & bitMasks[5]) == 0 ? 90 : 23, 139, 102 + spc * 2 - scrollOffset, false, false, 0, -1, 0);
         }
      }

   }

   // Draws the entry labels of a menu; the selected entry uses text style 0.
   private static void drawMenuLabels(int n, int mod, int state) {
      graphics.setClip(0, 0, 240, 320);

      for (int i = 0; i < n; ++i) {
         switch (state) {
            case 5:
               // Each option row shows labels[113] or labels[114] according to its flag, and
               // difficulty 0 picks labels[113]. Rows from 3 on draw nothing.
               if (i == 0) {
                  drawWrapped(i == cursor ? 0 : 1, labels[111], 0, 77, 135 + i * mod, 0, 0, 1);
                  drawWrapped(i == cursor ? 0 : 1, hasPending ? labels[113] : labels[114], 0, 152, 135 + i * mod, 0, 0, 1);
               } else if (i == 1) {
                  drawWrapped(i == cursor ? 0 : 1, labels[112], 0, 77, 135 + i * mod, 0, 0, 1);
                  drawWrapped(i == cursor ? 0 : 1, hasBonus ? labels[113] : labels[114], 0, 152, 135 + i * mod, 0, 0, 1);
               } else if (i == 2) {
                  drawWrapped(i == cursor ? 0 : 1, labels[115], 0, 77, 135 + i * mod, 0, 0, 1);
                  drawWrapped(i == cursor ? 0 : 1, difficulty == 0 ? labels[113] : labels[114], 0, 152, 135 + i * mod, 0, 0, 1);
               }
               break;
            case 10:
               graphics.setColor(16777215);
               if (i == 0) {
                  drawWrapped(i == cursor ? 0 : 1, labels[106], 0, 93, 112 + i * mod, 0, 0, 1);
               } else if (i == 1) {
                  drawWrapped(i == cursor ? 0 : 1, labels[107], 0, 93, 112 + i * mod, 0, 0, 1);
               } else if (i == 2) {
                  drawWrapped(i == cursor ? 0 : 1, labels[3], 0, 93, 112 + i * mod, 0, 0, 1);
               } else if (i == 3) {
                  drawWrapped(i == cursor ? 0 : 1, labels[109], 0, 93, 112 + i * mod, 0, 0, 1);
               }
               break;
            // Same as layout 10, but 5 px higher and with labels[108] as the second entry.
            case 15:
               if (i == 0) {
                  drawWrapped(i == cursor ? 0 : 1, labels[106], 0, 93, 107 + i * mod, 0, 0, 1);
               } else if (i == 1) {
                  drawWrapped(i == cursor ? 0 : 1, labels[108], 0, 93, 107 + i * mod, 0, 0, 1);
               } else if (i == 2) {
                  drawWrapped(i == cursor ? 0 : 1, labels[3], 0, 93, 107 + i * mod, 0, 0, 1);
               } else if (i == 3) {
                  drawWrapped(i == cursor ? 0 : 1, labels[109], 0, 93, 107 + i * mod, 0, 0, 1);
               }
         }
      }

   }

   /**
    * Progress bar driven by fadeMode as a percentage, with a marker sprite cycling six frames at
    * the bar's end.
    */
   private static void drawLoadingScreen() {
      drawSmallFrame();
      drawScreenText(2);
      // h is computed before fadeMode is clamped, so it needs its own clamp. For example, fadeMode
      // 50 gives 97 of the 194 px, and fadeMode 130 would give 252 before the clamp.
      int h = 194 * fadeMode / 100;
      if (fadeMode > 100) {
         fadeMode = 100;
      }

      if (h > 194) {
         h = 194;
      }

      if (currentScreen2 == 6 || currentScreen2 == 12 || currentScreen2 == 5 || currentScreen2 == 250 || currentMenu == 6 || currentMenu == 5 || currentMenu == 12) {
         drawTextBlock(labels[28 + scrollOffset2], 0, 48, 70, 0, 3, 150, 0, false, 16762236, false, true, 6701366);
         if (currentScreen2 == 15 && currentMenu == 12) {
            // From the next frame on, the text drawn is labels[148], since the index is 28 +
            // scrollOffset2.
            scrollOffset2 = 120;
         }
      }

      graphics.setColor(8734332);
      graphics.fillRect(25, 259, 194, 11);
      graphics.setColor(14033408);
      graphics.fillRect(24, 258, h, 11);
      graphics.setColor(16762236);
      drawWrapped(0, labels[173], 0, 156, 274, 0, 240, 0);
      // Tens and units are appended separately so that two digits always show: 5 shows "05%", and
      // 100 shows "100%" because 100 / 10 is 10.
      drawWrapped(0, (new StringBuffer()).append("").append(fadeMode / 10).append(fadeMode % 10).append("%").toString(), 0, 220, 274, 8, 240, 0);
      fontSprites.drawFrame(0, 4 + frameCount % 6, 24 + h, 261, false, false, 0, -1, 0);
      // In screen state 250 the bar restarts from empty once it has filled.
      if (currentScreen2 == 250 && fadeMode == 100) {
         fadeMode = 0;
      }

   }

}
