/*
 * Boots the emulated game to the title menu and plays that menu with the phone's keys; the other
 * screen tests also call bootToTitle and enterItem. The boot path presses the left soft key at the
 * sound prompt (screen 1), waits through the loader (screen 2) until the frame counter passes 61,
 * then presses select to reach the menu (screen 3). The tests share one running game, so each one
 * that leaves the menu comes back to screen 3 with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boot, sound prompt, title loader, splash and the title menu with its help, options and about
 * screens, played with the phone's keys.
 */
public class TitleTest {
    /**
     * Navigation and soft keys are passed to the canvas as these negative codes; digit keys are
     * passed as their characters, such as '7'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void bootToTitle() throws Exception {
        Emulator.start();
        Emulator.waitForScreen(1);
        Emulator.key(LEFT_SOFT);
        Emulator.waitForScreen(2);
        // The logos run for 60 frames before the splash takes a key.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.frameCounter > 61;
            }
        });
        Emulator.key(SELECT);
        Emulator.waitForScreen(3);
    }

    /** From the title menu, moves the carousel to item and enters it. */
    static void enterItem(int item) throws Exception {
        // The loop has no bound, so item must be a carousel position; the wrap test shows 0 to 5.
        while (GameCanvas.selectedLevel != item) {
            Emulator.key(RIGHT);
        }
        Emulator.key(SELECT);
    }

    @Test
    public void bootReachesTheTitleMenuWithSoundOn() {
        assertEquals(3, GameCanvas.currentScreen);
        assertTrue(GameCanvas.musicOn);
        assertTrue(GameCanvas.soundOn);
    }

    @Test
    public void eachTitleItemOpensItsScreenAndBackReturns() throws Exception {
        // Parallel arrays: title item items[i] opens screen screens[i].
        int[] items = {1, 2, 3, 5};
        int[] screens = {28, 29, 270, 30};
        for (int i = 0; i < items.length; i++) {
            enterItem(items[i]);
            assertEquals(screens[i], GameCanvas.currentScreen);
            Emulator.key(RIGHT_SOFT);
            assertEquals(3, GameCanvas.currentScreen);
            // After back, currentMenu still holds the screen just left.
            assertEquals(screens[i], GameCanvas.currentMenu);
        }
    }

    @Test
    public void theCarouselWrapsBothWays() throws Exception {
        SaveTest.openSlots();
        Emulator.key(RIGHT_SOFT);
        Emulator.waitForScreen(3);
        // From item 0, left wraps to 5 and right from 5 wraps back to 0.
        Emulator.key(LEFT);
        assertEquals(5, GameCanvas.selectedLevel);
        Emulator.key(RIGHT);
        assertEquals(0, GameCanvas.selectedLevel);
    }

    @Test
    public void theSaveSlotsAndTheFourthItemOpenWithoutBreaking() throws Exception {
        SaveTest.openSlots();
        assertEquals(4, GameCanvas.currentScreen);
        Emulator.key(RIGHT_SOFT);
        Emulator.waitForScreen(3);
        enterItem(4);
        Emulator.frames(3);
        // Item 4 leaves the game on the title menu three frames after being entered.
        assertEquals(3, GameCanvas.currentScreen);
    }

    @Test
    public void helpPagingClampsAtBothEnds() throws Exception {
        enterItem(1);
        Emulator.key(LEFT);
        assertEquals(0, GameCanvas.listCursor);
        // Ten selects from page 0 stop at page 8, so paging clamps at the last page.
        for (int i = 0; i < 10; i++) {
            Emulator.key(SELECT);
        }
        assertEquals(8, GameCanvas.listCursor);
        Emulator.key(LEFT);
        assertEquals(7, GameCanvas.listCursor);
        Emulator.key(RIGHT_SOFT);
        assertEquals(3, GameCanvas.currentScreen);
    }

    @Test
    public void theOptionsTogglesGateMusicSoundAndDifficulty() throws Exception {
        enterItem(2);
        // Rows: 0 music, 1 sound, 2 difficulty.
        Emulator.key(SELECT);
        assertFalse(GameCanvas.musicOn);
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertFalse(GameCanvas.soundOn);
        Emulator.key(DOWN);
        byte difficulty = GameCanvas.difficulty;
        Emulator.key(SELECT);
        // Difficulty toggles between 0 and 1, so one select turns d into 1 - d.
        assertEquals(1 - difficulty, GameCanvas.difficulty);
        Emulator.key(UP);
        Emulator.key(SELECT);
        Emulator.key(UP);
        Emulator.key(SELECT);
        assertTrue(GameCanvas.soundOn);
        assertTrue(GameCanvas.musicOn);
        Emulator.key(RIGHT_SOFT);
        assertEquals(3, GameCanvas.currentScreen);
    }

    @Test
    public void keysReachTheScreensAsBitMasks() throws Exception {
        Midlet.canvas.keyPressed(LEFT);
        assertTrue(GameCanvas.isKeyHeld(4));
        Midlet.canvas.keyReleased(LEFT);
        assertFalse(GameCanvas.isKeyHeld(4));
        // Left holds bit 4 only while pressed, but the bit stays pending after release until
        // frames consume it; '7' maps to bit 2048.
        assertEquals(4, GameCanvas.keysPending);
        Emulator.frames(2);
        Midlet.canvas.keyPressed('7');
        Midlet.canvas.keyReleased('7');
        assertEquals(2048, GameCanvas.keysPending);
        Emulator.frames(2);
        assertEquals(0, GameCanvas.keysPending);
    }
}
