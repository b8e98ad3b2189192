import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level map (screens 6 and 16), the level loader (12), the story crawl (250) and the level in
 * play (15), with the level files. The code enters the map only at the end of a dialog in level
 * 7 (showDialog), and the unlocked levels come from a save or a finished level: both need the
 * actors' logic, so enterMap stands in for them.
 */
public class LevelTest {
    static final int LEFT = TitleTest.LEFT, RIGHT = TitleTest.RIGHT, SELECT = TitleTest.SELECT, FIRE = '5';

    @BeforeClass
    public static void boot() throws Exception {
        TitleTest.bootToTitle();
    }

    /** What a finished level leaves (count, newest level, its flag), then screen 6 between frames. */
    static void enterMap(final int unlocked, final int newest, final boolean pending) throws Exception {
        Emulator.onGameThread(new Runnable() {
            public void run() {
                GameCanvas.unlockedCount = (short) unlocked;
                GameCanvas.unlockedLevel = newest;
                GameCanvas.newLevelPending = pending;
                GameCanvas.setGameState(6);
            }
        });
        Emulator.waitForScreen(16);
    }

    /** Runs one frame painted into an image, between the game's frames, and returns its pixels. */
    static int[] frame() throws Exception {
        final Image image = Image.createImage(240, 320);
        final int[] rgb = new int[240 * 320];
        Emulator.onGameThread(new Runnable() {
            public void run() {
                Midlet.canvas.paint(image.getGraphics());
                image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            }
        });
        Emulator.frames(2);
        return rgb;
    }

    /** On the map: moves to map entry index, selects it and waits through the loader. */
    static void enterLevel(int index) throws Exception {
        while (GameCanvas.selectedLevel != index) {
            Emulator.key(RIGHT);
        }
        Emulator.key(SELECT);
        assertEquals(12, GameCanvas.currentScreen);
        assertEquals(index + 1, GameCanvas.currentLevel);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentScreen != 12;
            }
        });
    }

    @Test
    public void theMapMovesWithWrapAroundAndNamesTheLevel() throws Exception {
        enterMap(9, -1, false);
        while (GameCanvas.selectedLevel != 0) {
            Emulator.key(RIGHT);
        }
        assertFalse(GameCanvas.fadeActive);
        Emulator.key(LEFT);
        assertEquals(8, GameCanvas.selectedLevel);
        Emulator.key(RIGHT);
        assertEquals(0, GameCanvas.selectedLevel);
        // The bubble with the level's name comes back once the marker's animation is over.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.fadeActive;
            }
        });
    }

    @Test
    public void selectLoadsTheLevelWithItsLayersAndThePlayerInPlace() throws Exception {
        enterMap(9, -1, false);
        enterLevel(4);
        assertEquals(15, GameCanvas.currentScreen);
        assertEquals(3, GameCanvas.layerCount);
        assertEquals(64, GameCanvas.layerCols[0]);
        assertEquals(18 * 16, GameCanvas.layerHeights[0]);
        assertEquals(1, GameCanvas.layerTiles[0][15 * 64 + 5]);
        assertEquals(2, GameCanvas.layerTiles[1][0]);
        Emulator.frames(3);
        assertNotNull(Actor.player);
        assertEquals(48 << 8, Actor.player.posX);
        assertEquals(240 << 8, Actor.player.posY);
        // The view (270 high) stands on the level's bottom; it holds the player and the character
        // at x 168, not the enemy at x 316.
        assertEquals(18, GameCanvas.cameraTargetY);
        assertTrue(GameCanvas.actorSlots[2] >= 0);
        assertEquals(-1, GameCanvas.actorSlots[1]);
        // Drawn: the floor's tile set (dark) at the bottom, and on it the player's and the
        // character's frames (grey) up from their standing points, 50 px down for the HUD.
        int[] rgb = frame();
        int row = (50 + 240 - 18 - 2) * 240;
        assertEquals(0x444444, rgb[row + 240 * 4 + 50] & 0xffffff);
        assertEquals(0x888888, rgb[row + 50] & 0xffffff);
        assertEquals(0x888888, rgb[row + 170] & 0xffffff);
    }

    @Test
    public void aNewLevelFadesInHoldingTheCursorAndItsFirstEntryShowsTheCrawl() throws Exception {
        enterMap(3, 3, false);
        int selected = GameCanvas.selectedLevel;
        // The new level (map entry 2, at 189,112) is still faint over the map, and the cursor
        // keeps its place.
        int[] rgb = frame();
        assertTrue((rgb[120 * 240 + 197] & 0xff) < 0x60);
        Emulator.key(RIGHT);
        assertEquals(selected, GameCanvas.selectedLevel);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.revealStep == 1;
            }
        });
        enterLevel(2);
        assertFalse(GameCanvas.newLevelPending);
        assertEquals(250, GameCanvas.currentScreen);
        final int start = GameCanvas.introDelay;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.introDelay > start + 10;
            }
        });
        Emulator.key(FIRE);
        assertEquals(15, GameCanvas.currentScreen);
        assertEquals(3, GameCanvas.currentLevel);
        assertEquals(3, GameCanvas.layerTiles.length);
    }
}
