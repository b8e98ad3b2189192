import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The way out of a level, a character's dialog and its shop event, the scene of level 9 and its skip, and the ending
 * after the last level's way out.
 */
public class SceneTest {
    static final int UP = TitleTest.UP, FIRE = '5';

    @BeforeClass
    public static void boot() throws Exception {
        TitleTest.bootToTitle();
    }

    static void play(int mapEntry) throws Exception {
        if (GameCanvas.currentScreen != 16) {
            LevelTest.enterMap(9, -1, false);
        }
        LevelTest.enterLevel(mapEntry);
        if (GameCanvas.currentScreen == 250) {
            Emulator.key(FIRE);
        }
        Emulator.waitForScreen(15);
        Emulator.frames(3);
    }

    static void moveTo(final int x) throws Exception {
        PlayTest.between(new Runnable() {
            public void run() {
                Actor.player.posX = x << 8;
            }
        });
    }

    @Test
    public void upAtACharacterOpensItsDialogWhoseEndOpensTheShop() throws Exception {
        play(0);
        moveTo(160);
        Emulator.key(UP);
        assertEquals(0, GameCanvas.dialogLine);
        assertFalse(GameCanvas.dialogHidden);
        // Typed one character a frame up to the last.
        
        final int last = GameCanvas.descriptions[0].length() - 3;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.dialogProgress[1] == last;
            }
        });
        // The player stands while the dialog is open.
        assertEquals(160, Actor.player.posX >> 8);
        for (int i = 0; i < 20 && GameCanvas.dialogLine != -1; i++) {
            Emulator.key(FIRE);
        }
        Emulator.waitForScreen(33);
    }

    @Test
    public void theCharacterOfLevel9StartsItsSceneAndKey5SkipsIt() throws Exception {
        play(8);
        moveTo(160);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.sceneRunning;
            }
        });
        assertTrue(GameCanvas.cutsceneActive);
        assertTrue(GameCanvas.letterboxActive);
        Emulator.key(FIRE);
        assertFalse(GameCanvas.cutsceneActive);
        assertEquals(-1, GameCanvas.sceneIndex);
        // The player stands at its track's end; the character that started the scene is gone.
        assertEquals(48, Actor.player.posX >> 8);
        assertEquals(-1, GameCanvas.actorSlots[2]);
        Emulator.frames(40);
        assertFalse(GameCanvas.letterboxActive);
    }

    @Test
    public void theWayOutOfTheLastLevelRunsTheEndingToTheCreditsAndTheTitle() throws Exception {
        play(8);
        moveTo(940);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.actorSlots[4] >= 0;
            }
        });
        PlayTest.hold(TitleTest.RIGHT, 20);
        Emulator.waitForScreen(31);
        Emulator.waitForScreen(12);
        // Back in the level, dialog 267 opens; the character then starts the last scene, whose
        // end is the credits crawl.
        Emulator.waitForScreen(15);
        Emulator.frames(2);
        assertEquals(267, GameCanvas.dialogLine);
        for (int i = 0; i < 20 && GameCanvas.dialogLine != -1; i++) {
            Emulator.key(FIRE);
        }
        moveTo(160);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.sceneRunning;
            }
        });
        assertEquals(5, GameCanvas.sceneIndex);
        Emulator.waitForScreen(250);
        Emulator.key(FIRE);
        Emulator.waitForScreen(3);
    }

    @Test
    public void theWayOutUnlocksTheNextLevelAndOpensTheMap() throws Exception {
        play(0);
        PlayTest.between(new Runnable() {
            public void run() {
                GameCanvas.unlockedCount = 1;
                GameCanvas.unlockedLevel = -1;
                GameCanvas.levelActorFlags[1] |= 4;
                Actor.player.posX = 940 << 8;
            }
        });
        // The way out is activated once the camera has come to it.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.actorSlots[4] >= 0;
            }
        });
        PlayTest.hold(TitleTest.RIGHT, 20);
        Emulator.waitForScreen(16);
        assertEquals(2, GameCanvas.unlockedCount);
        assertEquals(2, GameCanvas.unlockedLevel);
        assertTrue(GameCanvas.newLevelPending);
    }
}
