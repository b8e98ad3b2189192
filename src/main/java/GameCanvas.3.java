import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu, options, ability, upgrade, status and reward screens, with the tab bar,
// slot frame and scroll bar they draw.
public final class GameCanvas extends FullCanvas implements Runnable, GameListener {
    public static Graphics graphics;
    public static boolean running;
    static Sprite[] sprites;
    static Sprite background;
    static Sprite overlaySprite;
    static byte[] resourceBytes;
    static int[] resourceInts;
    static short[] resourceShorts;
    static byte[] dataBytes;
    public static int frameCounter;
    public static DataInputStream dataStream;
    static Image titleImage;
    static Image[] images = new Image[8];
    static Image backgroundImage;
    static String[] labels;
    static String[] messages;
    static String[] adText;
    static boolean loaded;
    static boolean initialized;
    public static int stage;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static final Font largeFont = Font.getFont(0, 1, 16);
    public static boolean clearBackground = true;
    public static int lastSelection = -1;
    public static boolean flipped;
    static int dialogIndex = -1;
    static final int[] labelIndexTable;
    static boolean blinkOn;
    static int cooldown;
    public static int adClicks;
    static boolean musicEnabled;
    static byte loaderState;
    public static int elapsedMillis;

    public static int animIndex = 1;

    public static int coins;

    static Font baseFont = smallFont;

    static String defaultLabel = "text";

    static boolean inSubMenu;

    static int bitMask = 1;
    /**
     * x, y pairs for the five slot buttons. Slots 0 and 1 share the y at index 1, slots 2 and 3
     * share the y at index 5, and slot 4 uses indices 8 and 9.
     */
    static final int[] buttonPositions = {116, 104, 168, 104, 116, 139, 168, 139, 141, 174};
    /**
     * Slot n uses bitMasks[n + 1]. Index 0 is 0, so it matches no slot.
     */
    static final int[] bitMasks = {0, 1, 2, 4, 8, 16};
    static int scrollOffset;
    static boolean canAfford;
    static int animFrame;
    public static int cursor;
    static int blinkTimer;
    static Font currentFont;
    static int boxY;
    static int menuX;
    static int choiceA;
    static int cancelChoice;
    static int confirmMode;
    static int animStep;
    static int scrollX;
    static int scrollSpeed;
    static boolean notEnough;

    static int scrollOffset2;
    static int charsPerLine;

    public static int currentMusic;
    public static LoadTask loadTask;

    private static void updateMainMenu() {
        drawTallFrame();
        drawArrows(10);
        drawScreenText(10);
        drawPanelBackground(10);
        drawRowSelection(4, 31, 5911143, 4598860, cursor, 16758383, 8410654, 3, 3, 10);
        drawOptionRows(4, 31, 10);
        // While the confirm dialog is open, only OK (go to state 5) and back (close it) are
        // handled, and cursor movement is ignored.
        if (inSubMenu) {
            drawSelectionList(17);
            drawScreenText(17);
            if (isKeyReleased(1114112)) {
                inSubMenu = !inSubMenu;
                setGameState(5);
            } else if (isKeyReleased(131072)) {
                clearBackground = true;
                inSubMenu = !inSubMenu;
                playSound(0);
            }
        } else if (isKeyReleased(1114112)) {
            if (cursor == 0) {
                setGameState(15);
                playSound(0);
                // Track 1 is not started while lastSelection is negative. When the wanted track is
                // already current, it is resumed instead of restarted.
                if (currentMusic != animIndex) {
                    if (animIndex != 1 || lastSelection >= 0)
                        playMusic(animIndex);
                } else
                    resumeMusic();

            }
            if (cursor == 1)
                setGameState(29);
            if (cursor == 2)
                setGameState(28);
            if (cursor == 3) {
                inSubMenu = true;
                playSound(0);
            }
        } else if (isKeyReleased(131072)) {
            setGameState(15);
            playSound(0);
            if (currentMusic != animIndex) {
                playMusic(animIndex);
            } else
                resumeMusic();
        } else if (isKeyReleased(1)) {
            // The cursor wraps through rows 0 to 3.
            cursor --;
            if (cursor < 0)
                cursor = 3;
            playSound(0);
        } else if (isKeyReleased(2)) {
            cursor++;
            if (cursor > 3)
                cursor = 0;
            playSound(0);
        }
    }

    static int pageStart;
    static int pageOffset;

    private static void updateIntro() {
        drawTallFrame();
        drawPanelBackground(7);
        drawArrows(7);
        drawScreenText(7);
        // OK marks the intro finished, and back goes to state 3.
        if (isKeyReleased(1114112)) {
            introDone = true;
        } else if (isKeyReleased(131072))
            setGameState(3);
    }

    private static void updateOptionsMenu() {
        drawTallFrame();
        drawTabBar();
        drawPanelBackground(15);
        drawRowSelection(4, 21, 5911143, 4598860, cursor, 16758383, 8410654, 3, 3, 15);
        drawOptionRows(4, 21, 15);
        if (inSubMenu) {
            drawSelectionList(17);
            drawScreenText(17);
            if (isKeyReleased(1114112)) {
                inSubMenu = !inSubMenu;
                setGameState(5);
            } else if (isKeyReleased(131072)) {
                clearBackground = true;
                inSubMenu = !inSubMenu;
                playSound(0);
            }
        } else {
            handleTabInput();
            if (isKeyReleased(1114112)) {
                if (cursor == 0) {
                    setGameState(15);
                    playSound(0);
                    // Unlike the main menu, this always starts the track when it differs, with no
                    // lastSelection check.
                    if (currentMusic != animIndex) {
                        playMusic(animIndex);
                    } else
                        resumeMusic();
                }
                if (cursor == 1)
                    setGameState(29);
                if (cursor == 2)
                    setGameState(28);
                if (cursor == 3) {
                    inSubMenu = true;
                    playSound(0);
                }
            } else if (isKeyReleased(131072)) {
                setGameState(15);
                playSound(0);
                if (currentMusic != animIndex) {
                    playMusic(animIndex);
                } else
                    resumeMusic();
            } else if (isKeyReleased(1)) {
                cursor --;
                if (cursor < 0)
                    cursor = 3;
                playSound(0);
            } else if (isKeyReleased(2)) {
                cursor++;
                if (cursor > 3)
                    cursor = 0;
                playSound(0);
            }
        }
    }

    private static void updateAbilityMenu() {
        drawTallFrame();
        drawTabBar();
        drawPanelBackground(16);
        drawScreenText(16);
        drawRowSelection(2, 35, 5911143, 4598860, cursor, 16758383, 8410654, 3, 3, 16);
        drawSlotFrame(false);
        handleTabInput();
        int i = 0;
        while (i < 5) {
            // Slot i is owned when bit bitMasks[i + 1] is set. bitMasks[0] is 0, so it never marks
            // a slot, and the starting bitMask of 1 means slot 0 is owned from the start.
            if ((bitMask & bitMasks[i + 1]) == bitMasks[i + 1]) {
                sprites[46].drawFrame(0, 35 + i, buttonPositions[i * 2], buttonPositions[i * 2 + 1], false, false, 0, -1, 0);
            } else
                sprites[46].drawFrame(1, 35 + i, buttonPositions[i * 2], buttonPositions[i * 2 + 1], false, false, 0, -1, 0);
            i++;
        }
        if (Actor.selector == null) {
            Actor.selector = new Actor();
            Actor.selector.sprite = background;
            Actor.selector.setAnimation(17);
        }
        switch (cursor) {
        case 0:
            // Subtraction binds tighter than the shift, so this is (116 - 5) << 8 = 28416. The
            // selector sits 5 pixels up and left of the button, in the same shifted units.
            Actor.selector.posX = buttonPositions[0] - 5 << 8;
            Actor.selector.posY = buttonPositions[1] - 5 << 8;
            break;
        case 1:
            Actor.selector.posX = buttonPositions[2] - 5 << 8;
            Actor.selector.posY = buttonPositions[1] - 5 << 8;
            break;
        case 2:
            Actor.selector.posX = buttonPositions[0] - 5 << 8;
            Actor.selector.posY = buttonPositions[5] - 5 << 8;
            break;
        case 3:
            Actor.selector.posX = buttonPositions[2] - 5 << 8;
            Actor.selector.posY = buttonPositions[5] - 5 << 8;
            break;
        case 4:
            Actor.selector.posX = buttonPositions[8] - 5 << 8;
            Actor.selector.posY = buttonPositions[9] - 5 << 8;
            break;
        }
        Actor.selector.update();
        graphics.setFont(smallFont);
        graphics.setColor(16777215);
        // The marquee is clipped to a 135 by 35 window. It restarts at x 200 once its right end
        // passes x 0, and a cursor move resets it to 120.
        graphics.setClip(54, 210, 135, 35);
        graphics.drawString(labels[71 + cursor], scrollX, 220, 20);
        scrollX -= scrollSpeed;
        int labelWidth = textWidth(labels[71 + cursor]);
        if (scrollX < -labelWidth)
            scrollX = 200;
        if (isKeyReleased(131072)) {
            setGameState(15);
            playSound(0);
            if (currentMusic != animIndex) {
                playMusic(animIndex);
            } else
                resumeMusic();
        } else if (isKeyReleased(1)) {
            scrollX = 120;
            cursor --;
            // The cursor wraps through the five slots 0 to 4.
            if (cursor < 0)
                cursor = 4;
            playSound(0);
        } else if (isKeyReleased(2)) {
            scrollX = 120;
            cursor++;
            if (cursor > 4)
                cursor = 0;
            playSound(0);
        }
    }

    private static void updateUpgradeMenu() {
        drawTallFrame();
        drawPanelBackground(19);
        drawArrows(4);
        drawScreenText(19);
        drawRowSelection(2, 35, 5911143, 4598860, cursor, 16758383, 8410654, 3, 3, 19);
        // This sets scrollOffset to 14, so it must run before the button loop and the selector
        // placement below, which subtract that offset.
        drawSlotFrame(true);
        int i = 0;
        while (i < 5) {
            if ((bitMask & bitMasks[i + 1]) == bitMasks[i + 1]) {
                sprites[46].drawFrame(0, 35 + i, buttonPositions[i * 2], buttonPositions[i * 2 + 1] - scrollOffset, false, false, 0, -1, 0);
            } else
                sprites[46].drawFrame(1, 35 + i, buttonPositions[i * 2], buttonPositions[i * 2 + 1] - scrollOffset, false, false, 0, -1, 0);
            i++;
        }
        drawWrapped(0, new StringBuffer().append(labels[153]).append(":").append(Actor.gold).toString(), 0, 123, 193, 0, 240, 1);
        drawWrapped(0, new StringBuffer().append(labels[152]).append(":").append(costs[cursor]).toString(), 0, 50, 193, 0, 240, 1);
        if (confirmMode == 1) {
            switch (cursor) {
            case 0:
                menuX = 139;
                boxY = 85;
                break;
            case 1:
                menuX = 190;
                boxY = 85;
                break;
            case 2:
                menuX = 139;
                boxY = 120;
                break;
            case 3:
                menuX = 190;
                boxY = 120;
                break;
            case 4:
                menuX = 165;
                boxY = 155;
                break;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(5911143);
            graphics.fillRoundRect(menuX, boxY, 50, 50, 4, 4);
            graphics.setColor(16758383);
            graphics.fillRoundRect(menuX + 2, boxY + 2, 46, 46, 4, 4);
            graphics.setColor(5911143);
            graphics.fillRoundRect(menuX + 4, boxY + 4, 42, 42, 4, 4);
            drawWrapped(choiceA, labels[155], 0, menuX + 12, boxY + 8, 0, 0, 1);
            drawWrapped(cancelChoice, labels[8], 0, menuX + 12, boxY + 28, 0, 0, 1);
        }
        if (Actor.selector == null) {
            Actor.selector = new Actor();
            Actor.selector.sprite = background;
            Actor.selector.setAnimation(17);
        }
        switch (cursor) {
        case 0:
            Actor.selector.posX = buttonPositions[0] - 5 << 8;
            Actor.selector.posY = buttonPositions[1] - scrollOffset - 5 << 8;
            break;
        case 1:
            Actor.selector.posX = buttonPositions[2] - 5 << 8;
            Actor.selector.posY = buttonPositions[1] - scrollOffset - 5 << 8;
            break;
        case 2:
            Actor.selector.posX = buttonPositions[0] - 5 << 8;
            Actor.selector.posY = buttonPositions[5] - scrollOffset - 5 << 8;
            break;
        case 3:
            Actor.selector.posX = buttonPositions[2] - 5 << 8;
            Actor.selector.posY = buttonPositions[5] - scrollOffset - 5 << 8;
            break;
        case 4:
            Actor.selector.posX = buttonPositions[8] - 5 << 8;
            Actor.selector.posY = buttonPositions[9] - scrollOffset - 5 << 8;
            break;
        }
        Actor.selector.update();
        graphics.setColor(16777215);
        graphics.setClip(54, 210, 135, 35);
        graphics.drawString(labels[71 + cursor], scrollX, 220, 20);
        scrollX -= scrollSpeed;
        int labelWidth = textWidth(labels[71 + cursor]);
        if (scrollX < -labelWidth)
            scrollX = 200;
        if (notEnough) {
            drawSelectionList(17);
            if (canAfford)
                drawScreenText(20);
            else
                drawScreenText(21);
        }
        if (confirmMode == 1) {
            if (isKeyReleased(1)) {
                // choiceA and cancelChoice start as 2 and 1 and are always flipped together, so
                // exactly one holds 2. Up and down both just swap which one is highlighted, and
                // choiceA == 2 means confirm.
                if (choiceA == 1)
                    choiceA = 2;
                else
                    choiceA = 1;
                if (cancelChoice == 1)
                    cancelChoice = 2;
                else
                    cancelChoice = 1;
            } else if (isKeyReleased(2)) {
                if (cancelChoice == 1)
                    cancelChoice = 2;
                else
                    cancelChoice = 1;
                if (choiceA == 1)
                    choiceA = 2;
                else
                    choiceA = 1;
            } else if (isKeyReleased(1114112)) {
                confirmMode = 0;
                clearBackground = true;
                // A purchase needs both enough gold (costs[cursor]) and a high enough level
                // (costs[5 + cursor]). Later slots also need earlier ones: slot 2 needs slot 0,
                // slot 3 needs slot 1, and slot 4 needs slots 2 and 3. A missing prerequisite
                // returns without charging anything, and the box is already closed at this point.
                if (choiceA == 2 && (Actor.gold >= costs[cursor]) && Actor.level >= costs[5 + cursor]) {
                    // later slots need the slots before them unlocked
                    if (cursor == 2) {
                        if ((bitMask & bitMasks[cursor - 1]) == 0)
                            return;
                    } else if (cursor == 3) {
                        if ((bitMask & bitMasks[cursor - 1]) == 0)
                            return;
                    } else if (cursor == 4
                               && ((bitMask & bitMasks[cursor - 1]) == 0
                                   || (bitMask & bitMasks[cursor]) == 0))
                        return;
                    Actor.gold -= costs[cursor];
                    bitMask |= bitMasks[cursor + 1];
                } else if (choiceA == 2) {
                    // The level shortfall is checked first. canAfford true selects text 20 (level
                    // too low), and false selects text 21 (gold short). When both are short, text
                    // 20 is the one shown.
                    if (Actor.level < costs[5 + cursor]) {
                        notEnough = true;
                        canAfford = true;
                    } else if (Actor.gold < costs[cursor]) {
                        notEnough = true;
                        canAfford = false;
                    }
                }
            }
        } else if (isKeyReleased(1114112)) {
            clearBackground = true;
            if (notEnough) {
                notEnough = false;
            } else if ((bitMask & bitMasks[cursor + 1]) == 0) {
                confirmMode++;
                choiceA = 2;
                cancelChoice = 1;
            }
        } else if (isKeyReleased(131072)) {
            dialogIndex = -1;
            notEnough = false;
            setGameState(15);
            playSound(0);
            if (currentMusic != animIndex) {
                playMusic(animIndex);
            } else
                resumeMusic();
        } else if (isKeyReleased(1) && !notEnough) {
            scrollX = 120;
            cursor --;
            if (cursor < 0)
                cursor = 4;
            playSound(0);
        } else if (isKeyReleased(2) && !notEnough) {
            scrollX = 120;
            cursor++;
            if (cursor > 4)
                cursor = 0;
            playSound(0);
        }
    }

    private static void drawSlotFrame(boolean shifted) {
        // The upgrade screen shifts the frame and its buttons up 14 pixels. Every other caller
        // gets 0.
        if (!shifted)
            scrollOffset = 0;
        else
            scrollOffset = 14;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3874304);
        graphics.fillRect(126, 124 - scrollOffset, 2, 15);
        graphics.fillRect(179, 124 - scrollOffset, 2, 15);
        graphics.fillRect(126, 159 - scrollOffset, 2, 6);
        graphics.fillRect(124, 167 - scrollOffset, 55, 2);
        graphics.fillRect(151, 168 - scrollOffset, 2, 5);
        graphics.fillRect(179, 159 - scrollOffset, 2, 10);
        graphics.setColor(8542720);
        graphics.fillRect(124, 124 - scrollOffset, 3, 15);
        graphics.fillRect(177, 124 - scrollOffset, 3, 15);
        graphics.fillRect(124, 159 - scrollOffset, 3, 7);
        graphics.fillRect(124, 165 - scrollOffset, 53, 3);
        graphics.fillRect(149, 166 - scrollOffset, 3, 10);
        graphics.fillRect(177, 159 - scrollOffset, 3, 9);
        if ((bitMask & bitMasks[1]) != 0) {
            graphics.setColor(7616769);
            graphics.fillRect(126, 124 - scrollOffset, 2, 15);
            graphics.setColor(16695828);
            graphics.fillRect(124, 124 - scrollOffset, 3, 15);
        }
        if ((bitMask & bitMasks[2]) != 0) {
            graphics.setColor(7616769);
            graphics.fillRect(179, 124 - scrollOffset, 2, 15);
            graphics.setColor(16695828);
            graphics.fillRect(177, 124 - scrollOffset, 3, 15);
        }
        if ((bitMask & bitMasks[3]) != 0) {
            graphics.setColor(7616769);
            graphics.fillRect(126, 159 - scrollOffset, 2, 6);
            graphics.fillRect(124, 167 - scrollOffset, 25, 2);
            graphics.fillRect(151, 165 - scrollOffset, 2, 10);
            graphics.setColor(16695828);
            graphics.fillRect(124, 159 - scrollOffset, 3, 9);
            graphics.fillRect(124, 165 - scrollOffset, 27, 3);
            graphics.fillRect(149, 166 - scrollOffset, 3, 10);
        }
        if ((bitMask & bitMasks[4]) != 0) {
            graphics.setColor(7616769);
            graphics.fillRect(149, 167 - scrollOffset, 31, 2);
            graphics.fillRect(151, 168 - scrollOffset, 2, 5);
            graphics.fillRect(179, 159 - scrollOffset, 2, 10);
            graphics.setColor(16695828);
            graphics.fillRect(149, 165 - scrollOffset, 29, 3);
            graphics.fillRect(149, 166 - scrollOffset, 3, 10);
            graphics.fillRect(177, 159 - scrollOffset, 3, 9);
        }
    }

    private static void drawStatusScreen() {
        drawTallFrame();
        drawPanelBackground(11);
        drawScreenText(11);
        drawArrows(11);
        drawTabBar();
        handleTabInput();
        // Bars take a percentage. For example, hp 37 with maxHp 50 gives 74. A zero maximum would
        // throw ArithmeticException.
        drawBar(141, 99, 50, Actor.player.hp * 100 / Actor.maxHp, 0, false);
        drawBar(141, 114, 50, Actor.player.mp * 100 / Actor.maxMp, 1, false);
        drawBar(65, 230, 115, Actor.coins * 100 / Actor.maxCoins, 2, false);
        drawWrapped(0, new StringBuffer().append("").append(Actor.player.hp).append("/").append(Actor.maxHp).toString(), 0, 192, 87, 8, 240, 2);
        drawWrapped(3, new StringBuffer().append("").append(Actor.player.mp).append("/").append(Actor.maxMp).toString(), 0, 192, 102, 8, 240, 2);
        drawWrapped(4, new StringBuffer().append("").append(Actor.player.attack).toString(), 0, 192, 134, 8, 240, 1);
        drawWrapped(3, new StringBuffer().append("").append(Actor.player.defense).toString(), 0, 192, 149, 8, 240, 1);
        drawWrapped(0, new StringBuffer().append("").append(Actor.gold).toString(), 0, 192, 176, 8, 240, 1);
        // Integer division drops the last digit, so 735 shows as 73%.
        drawWrapped(0, new StringBuffer().append("").append(Actor.completion / 10).append("%").toString(), 0, 192, 191, 8, 240, 1);
        int seconds = elapsedMillis / 1000;
        // Hours are unpadded, and minutes and seconds are each built from a tens digit and a units
        // digit. For example, 3725 seconds shows as 1:02:05.
        drawWrapped(0, new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10).append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10).toString(), 0, 192, 207, 8, 240, 1);
        drawWrapped(0, "lv.", 0, 55, 213, 0, 0, 3);
        // The displayed level is level + 1, drawn as two separate digits. Level 8 shows as 0 and
        // 9, so only displayed levels 1 to 99 fit the two-digit form.
        drawWrapped(0, new StringBuffer().append("").append((Actor.level + 1) / 10).toString(), 0, 80, 213, 0, 0, 3);
        drawWrapped(0, new StringBuffer().append("").append((Actor.level + 1) % 10).toString(), 0, 91, 213, 0, 0, 3);
        if (isKeyReleased(131072)) {
            setGameState(15);
            if (currentMusic != animIndex) {
                playMusic(animIndex);
            } else
                resumeMusic();
        }
    }

    private static void drawTabBar() {
        advanceAnimationFrame();
        int selected = 0;
        // coins holds the selected tab, 0 to 5. That tab is skipped here and drawn last so it sits
        // on top. Tabs are 26 pixels apart, starting at x 43.
        for (int tab = 0; tab < 6; tab++) {
            if (tab == coins)
                selected = tab;
            else
                background.drawFrame(0, 12 + tab, 43 + tab * 26, 64, false, false, 0, -1, 0);
        }
        // The selected tab alternates between frames 18 and 19 unless flipped, which holds it on
        // frame 18.
        background.drawFrame(0, flipped ? 18 : 18 + animFrame, 43 + selected * 26, 64, false, false, 0, -1, 0);
        graphics.setClip(0, 0, 240, 320);
        drawWrapped(0, labels[labelIndexTable[selected]], 0, 44 + selected * 26, 69, 0, 0, 0);
    }

    private static void advanceAnimationFrame() {
        // Toggles animFrame between 0 and 1 once every third frame.
        if (frameCounter % 3 == 0) {
            animFrame++;
            if (animFrame > 1)
                animFrame = 0;
        }
    }

    private static void handleTabInput() {
        // Left and right wrap the tab through 0 to 5, and tab n switches to state 22 + n. Page,
        // marquee and animation step are reset, so the new screen starts from its top.
        if (isKeyReleased(4)) {
            coins += -1;
            pageStart = 0;
            pageOffset = 0;
            scrollX = 120;
            animStep = 40;
            if (coins < 0)
                coins = 5;
            setGameState(22 + coins);
            playSound(0);
        } else if (isKeyReleased(8)) {
            coins++;
            pageStart = 0;
            pageOffset = 0;
            // Dropping the selector makes the next ability or upgrade screen build a fresh one.
            if (Actor.selector != null)
                Actor.selector = null;
            scrollX = 120;
            animStep = 40;
            if (coins > 5)
                coins = 0;
            setGameState(22 + coins);
            playSound(0);
        }
    }

    /**
     * Draws the track as 11-pixel tiles plus one extra tile aligned to the end to cover the
     * remainder, then the caps, then the thumb. For example, length 50 gives tiles at 0, 11, 22,
     * 33 and an extra one at 39. range must not be zero.
     */
    private static void drawScrollBar(int x, int y, int length, int range, int position, int thumbSize) {
        int top = y;
        graphics.setClip(0, 0, 240, 320);
        int segments = length / 11;
        for (int segment = 0; segment < segments; segment++)
            background.drawFrame(0, 10, x - 1, y + segment * 11, false, false, 0, -1, 0);
        background.drawFrame(0, 10, x - 1, y + (segments - 1) * 11 + length % 11, false, false, 0, -1, 0);
        background.drawFrame(0, 8, x - 1, y - 6, false, false, 0, -1, 0);
        background.drawFrame(0, 11, x - 1, y + length - 2, false, false, 0, -1, 0);
        // thumb position scaled to the free track length
        y = top + position * (length - thumbSize) / range;
        background.drawFrame(0, 9, x - 1, y, false, false, 0, -1, 0);
    }

    static Image backgroundImage3;

    private static void drawRewardScreen() {
        graphics.setColor(5785204);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 20, 30, 0);
        background.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
        graphics.setClip(98, 10, 33, 12);
        graphics.drawImage(backgroundImage3, 21, -2, 0);
        graphics.setClip(131, 10, 11, 12);
        graphics.drawImage(backgroundImage3, 98, 10, 0);
        blinkTimer++;
        // blinkOn latches on after 30 frames and stays on until the screen is left. The credits
        // only begin scrolling then.
        if (!blinkOn && blinkTimer > 30)
            blinkOn = !blinkOn;
        int i = 0;
        graphics.setClip(0, 0 + 150, 240, 320);
        // Texts 42 and 43 show until the first counted click, and text 46 replaces them after
        // that.
        if (adClicks <= 0) {
            drawWrappedText(adText[42], graphics, 0, baseFont.stringWidth(adText[42]), 8, 0 + 150 - scrollOffset2, 224, 320, 1);
            // Line count is estimated as pixel width / 4 / charsPerLine, with 8 pixels per line.
            // For example, width 960 with charsPerLine 30 gives 8 lines, so the next text starts
            // 64 pixels lower. charsPerLine must not be zero.
            int firstLines = baseFont.stringWidth(adText[42]) / 4 / charsPerLine;
            drawWrappedText(adText[43], graphics, 0, baseFont.stringWidth(adText[43]), 8, 0 + 150 - scrollOffset2 + firstLines * 8, 224, 320, 1);
            i += baseFont.stringWidth(adText[42]) / 4 / charsPerLine + baseFont.stringWidth(adText[43]) / 4 / charsPerLine;
        } else {
            drawWrappedText(adText[46], graphics, 0, baseFont.stringWidth(adText[46]), 8, 0 + 150 - scrollOffset2 + 0, 224, 320, 1);
            i += baseFont.stringWidth(adText[46]) / 4 / charsPerLine;
        }
        drawWrappedText(adText[44], graphics, 0, baseFont.stringWidth(adText[44]), 8, 0 + 150 - scrollOffset2 + i * 8, 224, 320, 1);
        i += baseFont.stringWidth(adText[44]) / 4 / charsPerLine;
        drawWrappedText(adText[45], graphics, 0, baseFont.stringWidth(adText[45]), 8, 0 + 150 - scrollOffset2 + i * 8, 224, 320, 1);
        i += baseFont.stringWidth(adText[45]) / 4 / charsPerLine;
        // Once blinkOn is set, the text climbs 2 pixels a frame. After its whole height has
        // passed, it restarts that far below the start line, because y is 150 minus scrollOffset2.
        if (scrollOffset2 < i * 8 && blinkOn)
            scrollOffset2 += 2;
        else if (blinkOn)
            scrollOffset2 = -(i * 8);
        graphics.setColor(5785204);
        currentFont = largeFont;
        // A band as tall as one wide glyph is painted over the bottom of the scrolling text before
        // the soft keys are drawn.
        graphics.fillRect(0, 320 - largeFont.charWidth('\u5bbd'), 240, largeFont.charWidth('\u5bbd'));
        drawSoftKeys("\u70b9\u64ad", "\u8fd4\u56de");
        if (isKeyReleased(131072)) {
            blinkOn = false;
            blinkTimer = 0;
            scrollOffset2 = 0;
            setGameState(46);
        } else if (isKeyReleased(65536)) {
            cooldown = 40;
            // Only one load task may run at a time.
            if (loadTask == null) {
                LoadTask.active = true;
                loadTask = new LoadTask(2);
                loadTask.start();
            }
        }
        // Result 4 counts as success. A click is only counted while cooldown still holds the 40
        // set on the key press. The second counted success sets musicEnabled and moves to state
        // 44, and settings are written on every counted success.
        if (loadTask != null && loadTask.done) {
            if (LoadTask.result == 4) {
                blinkOn = false;
                blinkTimer = 0;
                scrollOffset2 = 0;
                if (cooldown == 40) {
                    adClicks++;
                    if (adClicks == 2) {
                        musicEnabled = true;
                        setGameState(44);
                    }
                    writeSettings(true);
                }
            } else {
                // loaderState is reset only when the failed load came from this screen's key
                // press.
                if (cooldown == 40)
                    loaderState = (byte)0;
                setGameState(45);
            }
            // Clearing the task lets the next press start a new load. The null check above stops a
            // second one from starting while this one runs.
            loadTask = null;
        }
    }

    public static boolean introDone;
}
