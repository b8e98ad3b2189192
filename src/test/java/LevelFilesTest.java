import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level files through the map and the level loader, in a JVM of its own (a load takes some
 * seconds); levels 3 and 5 load in LevelTest.
 */
public class LevelFilesTest {
    @BeforeClass
    public static void boot() throws Exception {
        TitleTest.bootToTitle();
    }

    @Test
    public void eachLevelFileLoads() throws Exception {
        for (int level = 0; level <= 9; level++) {
            if (level == 3 || level == 5) {
                continue;
            }
            LevelTest.enterMap(9, -1, false);
            if (level == 0) {
                // Level 0 is not on the map; the debug digit (screen -1) picks it for the loader.
                GameCanvas.debugDigit = 0;
            }
            LevelTest.enterLevel(level == 0 ? 0 : level - 1);
            if (GameCanvas.currentScreen == 250) {
                Emulator.key(LevelTest.FIRE);
            }
            assertEquals(15, GameCanvas.currentScreen);
            assertEquals(level, GameCanvas.currentLevel);
            // Leaving a level drops its layers, scenes and player (releaseStage), so these are
            // the new file's.
            assertEquals(3, GameCanvas.layerTiles.length);
            assertEquals(5, GameCanvas.actorCount);
            assertEquals(level == 9 ? 6 : 0, GameCanvas.sceneLengths.length);
            Emulator.frames(2);
            assertEquals(48 << 8, Actor.player.posX);
        }
    }
}
