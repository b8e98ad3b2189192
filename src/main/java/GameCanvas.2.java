import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Drawing and key handling of the event, help, options, splash, picture, title, main menu
// and record screens.
// Members used here and declared in other sections:
//   drawTallFrame()
//   drawPanelBackground(int)
//   drawArrows(int)
//   drawScreenText(int)
//   drawSelectionList(int)
//   drawSelectionList()
//   handleTabInput()
//   drawRowSelection(int, int, int, int, int, int, int, int, int, int)
//   drawOptionRows(int, int, int)
//   drawBar(int, int, int, int, int, boolean)
//   textWidth(String)
//   playMusic(int)
//   resumeMusic()
//   stopMusic()
//   setGameState(int)
//   runLoadTask(int)
//   runLoadGameTask()
//   runDataTask()
//   isKeyHeld(int)
//   isKeyReleased(int)
//   anyKeyPressed()
//   clearEvent()
//   spawnActor(int)
//   playSound(int)
//   drawTextBlock(String, int, int, int, int, int, int, int, boolean, int, boolean, boolean, int)
//   drawWrapped(int, String, int, int, int, int, int, int)
//   activateActor(int, boolean)
public final class GameCanvas extends FullCanvas implements Runnable, GameListener {
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean running;
    public static int frameTime;
    /** 当前场景ID */
    public static int currentScreen2 = 0;
    static Sprite[] sprites;
    static Sprite enemySprite;
    static Sprite auxSprite;
    static Sprite overlaySprite;
    static Image menuItemImage;
    static byte[] dataBytes;
    static int[] intTable;
    static short[] shortTable;
    static byte[] byteTable;
    public static int frameCounter;
    public static DataInputStream dataStream;
    public static int dataIndex;
    static byte[] buffer;
    static Image[] images;
    static Layer[] layers;
    static Image defaultBackground;
    static Image[] splashImages = new Image[7];
    static Image titleFooter;
    static Image titleImage;
    static Image popupImage;
    static Image menuBackground;
    static Image borderImage;
    static String[] labels;
    static String[] messages;
    static boolean loaded;
    public static int animIndex = 1;
    public static int record1Stage;
    public static int record2Stage;
    public static int record3Stage;
    public static boolean hasBonus;
    public static boolean hasPending;
    public static byte difficulty = 1;
    public static int mainMenuIndex;
    public static int recordIndex;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static String textResource = "text";
    public static boolean flipped = true;
    public static boolean menuOpen;
    public static int selectedItem = -1;
    public static int scrollLimit = 190;
    public static int scrollPos;
    public static int lineSpacing = 15;
    static Image eventImage;
    static int[] rgbBuffer;
    public static boolean scrollMode;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int bobOffset = 0;
    public static boolean bobRising = false;
    static final int[] mainMenuItems = {2, 3, 4, 5, 5, 6};
    public static int recordState;
    static int stateTimer;
    static final int[] lookupTable;
    // カーソル位置
    public static int cursor;
    static Font menuFont;
    static int lineWidth;
    static int lineCount;
    static int menuDepth;
    static int scrollOffset2;
    public static int currentTrack;
    public static int trackIndex;
    public static Player musicPlayer;
    static int idleTimer;
    static byte[] recordData;
    public static LoadTask loadTask;
    public static int currentMenu;
    static boolean eventPending;
    static boolean eventStarted;
    static boolean eventShown;
    public static int playTime1;
    public static int playTime2;
    public static int playTime3;

    /**
     * Runs while an event is shown. Actor.eventActor is read on the first drawing lines, so it
     * must be non-null for as long as this screen is active.
     */
    private static void updateEventScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Five copies of frame 165 are stacked 42 px apart, upward from y 210 (210, 168, 126, 84,
        // 42). Frame 166 is then drawn over the lowest one.
        for (int row = 0; row < 5; row++) {
            Actor.eventActor.sprite.drawFrame(0, 165, 120, 210 - row * 42, false, false, 0, -1, 0);
        }
        Actor.eventActor.sprite.drawFrame(0, 166, 120, 210, false, false, 0, -1, 0);
        if (Actor.mainActor.type == 42) {
            updateBobAnimation();
            Actor.mainActor.sprite.drawFrame(0, 179, 120, 222 + bobOffset, Actor.mainActor.flipped, false, 0, -1, 0);
            Actor.eventActor.draw();
            drawSoftKeyIcons(999, 3);
            graphics.setClip(0, 0, 240, 320);
            // Anchor 17 is HCENTER|TOP, so the image's top edge is centred at x 120, y 106.
            graphics.drawImage(eventImage, 120, 106, 17);
        }
        // This is checked before the actor update below. A state change to 5 and the finishing
        // branch can therefore both happen in the same frame.
        if (isKeyReleased(131072)) {
            setGameState(5);
            clearEvent();
        }
        if (Actor.mainActor.type != 42) {
            Actor.mainActor.update(graphics);
            if (Actor.mainActor.finished) {
                // State 33 hands over to state 28 and returns early. Position and flags are
                // restored only when a later animation finishes in another state.
                if (Actor.mainActor.state == 33) {
                    Actor.mainActor.setState(28);
                    return;
                }
                Actor.mainActor.posX = Actor.mainActor.savedX;
                Actor.mainActor.posY = Actor.mainActor.savedY;
                Actor.mainActor.setState(0);
                Actor.mainActor.areaX = Actor.savedAreaX;
                Actor.mainActor.areaY = Actor.savedAreaY;
                eventPending = false;
                eventStarted = false;
                eventShown = false;
                setGameState(15);
                // nextActorId must be read before eventActor is set to null. Clearing it first
                // would throw here.
                if (Actor.eventActor.nextActorId != -1) {
                    spawnActor(Actor.eventActor.nextActorId);
                }
                Actor.eventActor = null;
            }
        }
    }

    private static void updateInfoScreen() {
        drawTallFrame();
        drawPanelBackground(6);
        drawArrows(6);
        drawScreenText(6);
        if (isKeyReleased(1245184)) {
            setGameState(3);
            idleTimer = 0;
        }
    }

    /**
     * Help pages for cursor 0 to 8. Pages 0 to 2 are fixed diagrams; pages 3 to 8 show actor demos
     * and a scrolling caption.
     */
    private static void drawMainMenu1() {
        drawTallFrame();
        drawArrows(4);
        drawScreenText(4);
        if (cursor == 0) {
            enemySprite.drawFrame(0, 47, 120, 140, false, false, 0, -1, 0);
            drawBar(75, 138, 85, 100, 2, false);
            graphics.setColor(16777215);
            drawTextBlock(labels[97], 0, 120, 156, 1, 1, 0, 0, false, 16777215, false, false, 0);
        } else if (cursor == 1) {
            enemySprite.drawFrame(0, 51, 120, 155, false, false, 0, -1, 0);
            enemySprite.drawFrame(0, 2, 50, 150 + 15, false, false, 0, -1, 0);
            enemySprite.drawFrame(0, 4, 170, 150 + 15, false, false, 0, -1, 0);
            graphics.setColor(16752439);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(72 + 12, 111, 24, 2);
            graphics.fillRect(72 + 12, 111, 2, 20);
            graphics.fillRect(72 + 36, 111, 2, 20);
            graphics.fillRect(84 + 12, 104, 2, 8);
            graphics.fillRect(144 - 12, 111, 24, 2);
            graphics.fillRect(144 - 12, 111, 2, 20);
            graphics.fillRect(168 - 12, 111, 2, 20);
            graphics.fillRect((84 + 12) + 48, 104, 2, 8);
            graphics.fillRect(58, 172 + 15, 2, 10);
            graphics.fillRect(179, 172 + 15, 2, 10);
            graphics.fillRect(58, 182 + 15, 10, 2);
            graphics.fillRect(171, 182 + 15, 10, 2);
            drawTextBlock(labels[119], 0, 95, 73 + 15, 1, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[120], 0, 145, 73 + 15, 1, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[117], 0, 45, 185 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[118], 0, 130, 185 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
        } else if (cursor == 2) {
            flipped = true;
            enemySprite.drawFrame(0, 45, 120, 160, false, false, 0, -1, 0);
            drawWrapped(0, "lv.", 0, 100 + 15, 136, 0, 0, 3);
            drawWrapped(0, "1", 0, 140, 136, 0, 0, 3);
            drawWrapped(0, "9", 0, 151, 136, 0, 0, 3);
            drawBar(141, 136 + 15, 50, 100, 0, true);
            drawBar(141, 148 + 15, 50, 40, 1, true);
            drawWrapped(5, "525", 0, 140, 147, 8, 240, 1);
            drawWrapped(5, "210", 0, 140, 147 + 12, 8, 240, 1);
            graphics.setColor(16752439);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(144, (101 + 15) + 12, 2, 8);
            graphics.fillRect(172 + 17, 91 + 15, 2, 45);
            graphics.fillRect(172 + 17, 153 + 15, 2, 20);
            graphics.fillRect(157 + 17, 91 + 15, 16, 2);
            graphics.fillRect(157 + 17, 173 + 15, 17, 2);
            drawTextBlock(labels[122], 0, 64, 97 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[121], 0, 119, 78 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[123], 0, 119, 167 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
        } else if (cursor > 2) {
            graphics.setClip(0, 0, 240, 320);
            drawPanelBackground(4);
            if (Actor.menuActor != null && (currentMenu == 9 || currentMenu == 26)) {
                Actor.menuActor.draw();
            } else {
                if (Actor.mainActor != null && currentMenu == 3) {
                    Actor.mainActor.draw();
                }
            }
            if (Actor.cursorActor != null) {
                Actor.cursorActor.draw();
            }
        }
        if (cursor > 2) {
            graphics.setClip(54, 195 + 15, 135, 35);
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            // Cursor 3 to 8 selects captions labels[28] to labels[33].
            String str = labels[28 + cursor - 3];
            int i = 28 + cursor - 3;
            labels[i].length();
            int textWidth = textWidth(str);
            if (textWidth < 135) {
                graphics.drawString(labels[28 + cursor - 3], 120, 195 + 15, 17);
            } else {
                // Text wider than the box scrolls from right to left
                graphics.drawString(labels[28 + cursor - 3], scrollOffset2 + 54, 195 + 15, 20);
                // A caption wider than the 135 px box moves 4 px per frame. It restarts at offset
                // 189 (x 243) once its right end reaches x 108. For a 200 px caption that happens
                // when scrollOffset2 is -146 or less.
                if (scrollOffset2 <= (-textWidth) + 54) {
                    scrollOffset2 = 189;
                }
                scrollOffset2 -= 4;
            }
        }
        // Page indicator, for example "4/9" when cursor is 3.
        drawWrapped(0, (cursor + 1) + "/" + 9, 0, cursor < 9 ? 110 : 103, 239, 0, 0, 2);
        // Paging clamps at 0 and 8 and does not wrap. Each move resets the caption offset to 66,
        // so it starts at x 120, the box centre.
        if (isKeyReleased(4)) {
            cursor--;
            idleTimer = 0;
            if (cursor < 0) {
                cursor = 0;
            }
            scrollOffset2 = 203 - 137;
        } else if (isKeyReleased(1048584)) {
            cursor++;
            idleTimer = 0;
            if (cursor >= 8) {
                cursor = 8;
            }
            scrollOffset2 = 203 - 137;
        } else if (isKeyReleased(131072)) {
            setGameState(currentMenu);
            idleTimer = 0;
            // Puts the main actor back on its base animation, except when the help was opened from
            // menu or screen 3.
            if (currentMenu != 3 && currentScreen2 != 3 && Actor.mainActor != null) {
                Actor.mainActor.setAnimation(Actor.mainActor.baseAnimation, false);
            }
        }
        // The demo key needs an actor to animate. With no main actor one is activated; otherwise a
        // separate menuActor is placed so the main actor is left alone.
        if (cursor > 2 && isKeyReleased(1048588)) {
            if (Actor.mainActor == null) {
                Actor.mainActor = activateActor(-1, true);
                Actor.mainActor.spriteIndex = 0; //索引
                Actor.mainActor.sprite = sprites[0];
                Actor.mainActor.flipped = false; //翻转
                Actor.mainActor.layer = 16; //层
                Actor.mainActor.initialize(1);
            } else {
                if (Actor.menuActor == null) {
                    Actor.menuActor = new Actor();
                }
                Actor.menuActor.spriteIndex = -1;
                // Actor positions are in 1/256 pixel units: 160 * 256 = 40960 means pixel 160.
                Actor.menuActor.posX = 160 * 256;
                Actor.menuActor.posY = 170 * 256;
                Actor.menuActor.spriteIndex = 0; //索引
                Actor.menuActor.sprite = sprites[0];
                Actor.menuActor.flipped = false; //翻转
                Actor.menuActor.layer = 16; //层
                Actor.menuActor.initialize(1);
            }
            // The cursor actor is created once and kept across pages; only its animation changes.
            if (Actor.cursorActor == null) {
                Actor.cursorActor = new Actor();
                Actor.cursorActor.posX = 82 * 256;
                Actor.cursorActor.posY = 186 * 256;
                Actor.cursorActor.spriteIndex = 1; //索引
                Actor.cursorActor.sprite = enemySprite;
                Actor.cursorActor.flipped = false; //翻转
                Actor.cursorActor.layer = 16; //层
                Actor.cursorActor.initialize(1);
            }
            // Each page pairs an actor animation with a cursor animation. menuActor is used for
            // menus 9 and 26, matching the drawing branch above.
            switch (cursor) {
                case 3:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(1, true);
                    } else {
                        Actor.mainActor.setAnimation(1, true);
                    }
                    Actor.cursorActor.setAnimation(1, true);
                    return;
                case 4:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(2, true);
                    } else {
                        Actor.mainActor.setAnimation(2, true);
                    }
                    Actor.cursorActor.setAnimation(2, true);
                    return;
                case 5:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(4, true);
                    } else {
                        Actor.mainActor.setAnimation(4, true);
                    }
                    Actor.cursorActor.setAnimation(3, true);
                    return;
                case 6:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(11, true);
                    } else {
                        Actor.mainActor.setAnimation(11, true);
                    }
                    Actor.cursorActor.setAnimation(4, true);
                    return;
                case 7:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(17, true);
                    } else {
                        Actor.mainActor.setAnimation(17, true);
                    }
                    Actor.cursorActor.setAnimation(5, true);
                    return;
                case 8:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(6, true);
                    } else {
                        Actor.mainActor.setAnimation(6, true);
                    }
                    Actor.cursorActor.setAnimation(8, true);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Options screen with three rows 22 px apart. Confirm toggles the row under the cursor and
     * back returns to currentMenu.
     */
    private static void updateOptionsMenu2() {
        drawTallFrame();
        drawPanelBackground(5);
        drawRowSelection(3, 22, 5911143, 4598860, cursor, 16758383, 8410654, 3, 3, 5);
        drawOptionRows(3, 22, 5);
        updateBobAnimation();
        // The two markers move in opposite directions by bobOffset, so they close in and spread
        // out around the selected row.
        enemySprite.drawFrame(0, 50, 142 - bobOffset, 138 + (cursor * 22), false, false, 0, -1, 0);
        enemySprite.drawFrame(0, 49, 167 + bobOffset, 138 + (cursor * 22), false, false, 0, -1, 0);
        if (currentMenu == 26) {
            drawSelectionList();
            handleTabInput();
        } else {
            drawArrows(5);
            drawScreenText(5);
        }
        // The cursor wraps: up from row 0 goes to row 2, down from row 2 goes to row 0.
        if (isKeyReleased(1)) {
            cursor--;
            if (cursor < 0) {
                cursor = 2;
            }
            playSound(0);
            return;
        }
        if (isKeyReleased(2)) {
            cursor++;
            if (cursor > 2) {
                cursor = 0;
            }
            playSound(0);
            return;
        }
        if (isKeyReleased(1114112)) {
            if (cursor == 0) {
                hasPending = !hasPending;
                return;
            }
            if (cursor == 1) {
                hasBonus = !hasBonus;
                // From menu 3, toggling row 1 also stops the music unless hasPending is set.
                if (currentMenu == 3) {
                    if (hasPending) {
                        return;
                    }
                    stopMusic();
                    return;
                }
            } else if (cursor == 2) {
                // Difficulty alternates between 0 and 1. Any nonzero value becomes 0.
                if (difficulty == 0) {
                    difficulty = 1;
                    return;
                }
                difficulty = 0;
                return;
            }
        } else if (isKeyReleased(131072)) {
            setGameState(currentMenu);
            return;
        }
    }

    // Splash sequence: the first logo on white, the second logo from frame 30, done after frame 60
    private static boolean updateSplash() {
        // Returns true only once the splash has finished. An IOException returns false, so the
        // caller keeps calling.
        try {
            if (splashImages[0] != null && graphics != null) {
                if (frameCounter > 30) {
                    drawBackground(currentScreen2);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                }
                graphics.drawImage(splashImages[0], 120, 160, 3);
            } else {
                // When the slot is empty, the image is loaded and nothing is drawn this frame.
                splashImages[0] = Image.createImage("/2401.png");
            }
            if (frameCounter == 30) {
                // The slot is cleared before loading. If the logo fails to load, the next frame
                // finds it empty and loads the first image again.
                splashImages[0] = null;
                splashImages[0] = Image.createImage("/logo.png");
                return false;
            }
            // Frames up to 60 keep the splash running; from frame 61 it reports done.
            if (frameCounter <= 60) {
                return false;
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Fills a rectangle with one ARGB colour blended over the screen. With clipToPanel, drawing is
     * limited to the 136x76 panel at (52, 100).
     */
    public static void fillTranslucentRect(int argb, int x, int y, int width, int height, boolean clipToPanel) {
        if (clipToPanel) {
            graphics.setClip(52, 100, 136, 76);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }
        int count;
        // A new buffer of width * height ints is allocated on every call; the style-0 window strip
        // needs 234 * 50 = 11700. A negative size throws NegativeArraySizeException.
        rgbBuffer = new int[count = width * height];
        for (int index = 0; index < count; index++) {
            rgbBuffer[index] = argb;
        }
        // processAlpha is true, so the top byte of argb controls the blending.
        graphics.drawRGB(rgbBuffer, 0, width, x, y, width, height, true);
    }

    private static void updateGalleryScreen(int first, int second) {
        drawTallFrame();
        drawSelectionList();
        drawPanelBackground(14);
        drawScreenText(14);
        drawArrows(14);
        // Pictures smaller than the 136x76 panel are centred in it
        int left;
        // "136 - Album.width >> 1" shifts the difference, because minus binds tighter than >>. A
        // 100 px wide picture gets left = 18 + 52 = 70. A wider one starts at the panel edge and
        // is panned instead.
        if (136 - Album.width < 0) {
            left = 52;
        } else {
            left = (136 - Album.width >> 1) + 52;
        }
        int top;
        if (76 - Album.height < 0) {
            top = 100;
        } else {
            top = (76 - Album.height >> 1) + 100;
        }
        Album.pages[animIndex].draw(graphics, left + viewOffsetX, top + viewOffsetY, 52, 100, 136, 76);
        if (scrollMode) {
            if (isKeyReleased(1245184)) {
                scrollMode = !scrollMode;
                return;
            }
            // Held keys pan 5 px per frame, one direction at a time. Offsets stay between panel
            // size minus picture size and 0; for a 200 px wide picture, -64 to 0.
            if (isKeyHeld(4)) {
                viewOffsetX += 5;
                if (viewOffsetX > 0) {
                    viewOffsetX = 0;
                    return;
                }
            } else if (isKeyHeld(8)) {
                // Pictures narrower than the panel are not panned right, so viewOffsetX stays 0
                // for them.
                if (136 - Album.width < 0) {
                    viewOffsetX -= 5;
                    if (viewOffsetX < 136 - Album.width) {
                        viewOffsetX = 136 - Album.width;
                        return;
                    }
                }
            } else if (isKeyHeld(1)) {
                viewOffsetY += 5;
                if (viewOffsetY > 0) {
                    viewOffsetY = 0;
                    return;
                }
            } else if (isKeyHeld(2) && 76 - Album.height < 0) {
                viewOffsetY -= 5;
                if (viewOffsetY < 76 - Album.height) {
                    viewOffsetY = 76 - Album.height;
                    return;
                }
            }
        } else {
            handleTabInput();
            if (isKeyReleased(1114112)) {
                scrollMode = !scrollMode;
                return;
            }
            if (isKeyReleased(131072)) {
                setGameState(15);
                playSound(0);
                // Switches to the viewed picture's track unless it is already current, in which
                // case playback resumes.
                if (currentTrack != animIndex) {
                    playMusic(animIndex);
                    return;
                }
                resumeMusic();
            }
        }
    }

    private static void updateTitleScreen() {
        drawBackground(currentScreen2);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(titleImage, 0, 0, 0);
        // Anchor 33 is HCENTER|BOTTOM, so the footer sits centred on the bottom screen edge.
        graphics.drawImage(titleFooter, 120, 320, 33);
        drawArrows(1);
        drawScreenText(1);
        if (anyKeyPressed()) {
            setGameState(3);
        }
    }

    /**
     * Does nothing while graphics is null. The clip is reset afterwards because callers draw
     * full-screen next.
     */
    private static void drawBackground(int screen) {
        if (graphics != null) {
            switch (screen) {
                case 0:
                case 4:
                case 5:
                case 6:
                case 12:
                case 28:
                case 29:
                case 30:
                case 270:
                    graphics.drawImage(menuBackground, 0, 0, 20);
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                default:
                    graphics.drawImage(defaultBackground, 0, 0, 20);
                    break;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private static void drawSoftKeys(String left, String right) {
        graphics.setColor(16575680);
        if (left != null) {
            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the labels in the bottom
            // corners.
            graphics.drawString(left, 0, 320, 36);
        }
        if (right != null) {
            graphics.drawString(right, 240, 320, 40);
        }
    }

    // 999 leaves the corner empty
    private static void drawSoftKeyIcons(int leftFrame, int rightFrame) {
        if (leftFrame != 999) {
            enemySprite.drawFrame(0, leftFrame, 4, 296, false, false, 0, -1, 0);
        }
        if (rightFrame != 999) {
            enemySprite.drawFrame(0, rightFrame, 219, 296, false, false, 0, -1, 0);
        }
    }

    // Moves bobOffset back and forth between 0 and 4
    private static void updateBobAnimation() {
        if (bobRising) {
            bobOffset++;
        } else {
            bobOffset--;
        }
        // One step per call. The offset turns after reaching 4 and after reaching -1, so it covers
        // -1 to 4 over a 10-call cycle.
        if (bobOffset > 3) {
            bobRising = false;
            return;
        }
        if (bobOffset < 0) {
            bobRising = true;
        }
    }

    private static void updateMainMenu() {
        int selected = mainMenuIndex;
        // The field is cleared at the start of every frame. It only refers to a LoadTask during
        // the frame that starts it.
        if (loadTask != null) {
            loadTask = null;
        }
        drawArrows(3);
        if (selected != 4) {
            drawScreenText(3);
        } else {
            // Item 4 replaces the screen text with a 55x12 cut of menuItemImage.
            graphics.setClip(92, 275, 55, 12);
            graphics.drawImage(menuItemImage, 97, 263, 0);
        }
        updateBobAnimation();
        if (isKeyReleased(5)) {
            mainMenuIndex--;
            playSound(0);
        } else if (isKeyReleased(10)) {
            mainMenuIndex++;
            playSound(0);
        } else if (isKeyReleased(1114112)) {
            if (mainMenuIndex == 0) {
                setGameState(4);
            }
            if (mainMenuIndex == 1) {
                setGameState(28);
            } else if (mainMenuIndex == 2) {
                setGameState(29);
            } else if (mainMenuIndex == 3) {
                setGameState(270);
            } else if (mainMenuIndex == 4) {
                if (loadTask == null) {
                    loadTask = new LoadTask(3);
                    loadTask.start();
                }
            } else if (mainMenuIndex == 5) {
                setGameState(30);
            }
        } else if (isKeyReleased(131072)) {
            setGameState(2);
        }
        // The index wraps over the six entries of mainMenuItems.
        if (mainMenuIndex < 0) {
            mainMenuIndex = mainMenuItems.length - 1;
            return;
        }
        if (mainMenuIndex > mainMenuItems.length - 1) {
            mainMenuIndex = 0;
        }
    }

    private static void updateBlankScreen() {
        drawScreenText(0);
    }

    // Draws a window frame from 14-pixel tiles; style 0 also shades the bottom strip
    private static void drawWindow(int centerX, int top, int width, int height, int tileBase, int style) {
        // The 14 px corners take 28 px of width. A 100 px wide window gets 5 edge tiles plus a 2
        // px remainder, and left = centerX - 50 + 14.
        int columns = (width - 28) / 14;
        // Only half of the inner height is filled with 14 px side tiles; a height of 100 gives (72
        // / 14) >> 1 = 2 rows.
        int rows = (height - 28) / 14 >> 1;
        int left = centerX - (width >> 1) + 14;
        int y = top;
        int remainder = (width - 28) % 14;
        if (style == 0) {
            // Style 0 always shades the same 234x50 strip at (3, 268), whatever the window size.
            fillTranslucentRect(-548525531, 3, 268, 234, 50, false);
        }
        for (int index = 0; index < columns; index++) {
            enemySprite.drawFrame(0, tileBase + 4, left + index * 14, y, false, false, 0, -1, 0);
            enemySprite.drawFrame(0, tileBase + 5, left + index * 14, y + height - 3, false, false, 0, -1, 0);
        }
        if (remainder != 0) {
            // The extra tile is shifted back so it ends flush with the right corner, overlapping
            // the last full tile.
            enemySprite.drawFrame(0, tileBase + 4, left + columns * 14 - 14 + remainder, y, false, false, 0, -1, 0);
            enemySprite.drawFrame(0, tileBase + 5, left + columns * 14 - 14 + remainder, y + height - 3, false, false, 0, -1, 0);
        }
        for (int index = 0; index < rows; index++) {
            enemySprite.drawFrame(0, tileBase + 2, left - 14, y + 14 + index * 14, false, false, 0, -1, 0);
            enemySprite.drawFrame(0, tileBase + 2, left - 14 + width, y + 14 + index * 14, true, false, 0, -1, 0);
        }
        // Second side pieces start at mid-height and are stepped 4 px apart.
        for (int index = 0; index < rows; index++) {
            enemySprite.drawFrame(0, tileBase + 3, left - 14, y + (height >> 1) + index * 4, false, false, 0, -1, 0);
            enemySprite.drawFrame(0, tileBase + 3, left - 14 + width, y + (height >> 1) + index * 4, true, false, 0, -1, 0);
        }
        // Corners are drawn last so they cover the ends of the edge tiles.
        enemySprite.drawFrame(0, tileBase, left - 14, y, false, false, 0, -1, 0);
        enemySprite.drawFrame(0, tileBase, left + width - 14, y, true, false, 0, -1, 0);
        enemySprite.drawFrame(0, tileBase + 1, left - 14, y - 14 + height, false, false, 0, -1, 0);
        enemySprite.drawFrame(0, tileBase + 1, left + width - 14, y - 14 + height, true, false, 0, -1, 0);
    }

    /**
     * Three save slots 47 px apart. A savedRecord value of 0 marks a slot as empty; it shows
     * labels[148] and a zero time.
     */
    private static void updateRecordsScreen() {
        String[] stageNames = {labels[164], labels[165], labels[166], labels[167], labels[168], labels[169], labels[170], labels[171], labels[172]};
        drawTallFrame();
        drawSelectionList(8);
        drawArrows(8);
        drawScreenText(8);
        for (int slot = 0; slot < 3; slot++) {
            if (slot == 0) {
                if (Actor.savedRecord1 == 0) {
                    drawWrapped(slot == recordIndex ? 2 : 0, labels[148], 0, 152, 92 + slot * 47, 0, 0, 1);
                    drawWrapped(slot == recordIndex ? 2 : 0, "00:00:00", 0, 182, 116 + slot * 47, 8, 240, 1);
                } else {
                    // Play time is in milliseconds and shown as h:mm:ss with unpadded hours;
                    // 3725000 ms gives "1:02:05".
                    int seconds = playTime1 / 1000;
                    String timeText = new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10)
                            .append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10)
                            .toString();
                    drawWrapped(slot == recordIndex ? 2 : 0, timeText, 0, 182, 116 + slot * 47, 8, 240, 1);
                    // recordNStage is used 1-based, so it must be 1 to 9 for a filled slot.
                    drawWrapped(slot == recordIndex ? 2 : 0, stageNames[record1Stage - 1], 0, 152, 92 + slot * 47, 1, 0, 1);
                }
            } else if (slot == 1) {
                if (Actor.savedRecord2 == 0) {
                    drawWrapped(slot == recordIndex ? 2 : 0, labels[148], 0, 152, 92 + slot * 47, 0, 0, 1);
                    drawWrapped(slot == recordIndex ? 2 : 0, "00:00:00", 0, 182, 116 + slot * 47, 8, 240, 1);
                } else {
                    int seconds = playTime2 / 1000;
                    String timeText = new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10)
                            .append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10)
                            .toString();
                    drawWrapped(slot == recordIndex ? 2 : 0, timeText, 0, 182, 116 + slot * 47, 8, 240, 1);
                    drawWrapped(slot == recordIndex ? 2 : 0, stageNames[record2Stage - 1], 0, 152, 92 + slot * 47, 1, 0, 1);
                }
            } else if (Actor.savedRecord3 == 0) {
                drawWrapped(slot == recordIndex ? 2 : 0, labels[148], 0, 152, 92 + slot * 47, 0, 0, 1);
                drawWrapped(slot == recordIndex ? 2 : 0, "00:00:00", 0, 182, 116 + slot * 47, 8, 240, 1);
            } else {
                int seconds = playTime3 / 1000;
                String timeText = new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10)
                        .append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10).toString();
                drawWrapped(slot == recordIndex ? 2 : 0, timeText, 0, 182, 116 + slot * 47, 8, 240, 1);
                drawWrapped(slot == recordIndex ? 2 : 0, stageNames[record3Stage - 1], 0, 152, 92 + slot * 47, 1, 0, 1);
            }
        }
        updateBobAnimation();
        // Task states 12, 8 and 9 are retried every frame until their task returns true, then go
        // back to 0. Slot navigation only works in states not handled in this chain.
        if (recordState == 12) {
            if (runDataTask()) {
                recordState = 0;
            }
        } else if (recordState == 8) {
            if (runLoadGameTask()) {
                recordState = 0;
            }
        } else if (recordState == 9) {
            if (runLoadTask(0)) {
                recordState = 0;
            }
        } else if (recordState == 1) {
            // Confirmation before the selected record is cleared
            drawSelectionList(9);
            drawTextBlock(labels[146], 0, 120, 148, 1, 1, 0, 0, false, 16762236, false, true, 6701366);
            if (isKeyReleased(1114112)) {
                // Clearing empties recordData and marks the slot empty. State 9 then runs the same
                // task used after confirming from menu 15.
                recordData = new byte[0];
                if (recordIndex == 0) {
                    Actor.savedRecord1 = 0;
                } else if (recordIndex == 1) {
                    Actor.savedRecord2 = 0;
                } else {
                    Actor.savedRecord3 = 0;
                }
                recordState = 9;
            } else if (isKeyReleased(131072)) {
                recordState = 0;
            }
        } else if (recordState == 13) {
            // Loading from menu 3 stops the loop with running = false and switches to state 12
            // once the task succeeds.
            if (runLoadGameTask()) {
                running = false;
                setGameState(12);
            }
        } else if (isKeyReleased(5)) {
            recordIndex--;
            playSound(0);
        } else if (isKeyReleased(10)) {
            recordIndex++;
            playSound(0);
        } else if (isKeyReleased(1114112)) {
            if (currentMenu == 3) {
                recordState = 13;
            } else if (currentMenu == 15) {
                recordState = 9;
            }
        } else if (isKeyReleased(131072)) {
            if (currentMenu == 3) {
                setGameState(3);
            } else if (currentMenu == 26) {
                setGameState(26);
            } else {
                setGameState(15);
            }
            recordState = 0;
        } else if (isKeyReleased(16)) {
            // This key asks for confirmation before the selected slot is cleared.
            recordState = 1;
        }
        // The slot index wraps within 0 to 2.
        if (recordIndex < 0) {
            recordIndex = 2;
            return;
        }
        if (recordIndex > 2) {
            recordIndex = 0;
        }
    }
}
