import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The save slots of record store "MK.sav" (1-3 slots, 4 settings): the slot list of title item 0,
 * new game, continue and clear there, and saving from the in-game save prompt (screen 10, key 0 in a level).
 */
public class SaveTest {
    static final int SELECT = -5, RIGHT_SOFT = -7, UP = -1, DOWN = -2, FIRE = '5';

    @BeforeClass
    public static void boot() throws Exception {
        TitleTest.bootToTitle();
    }

    /** Each test starts on the title menu, as after quitting a game, with empty records. */
    @Before
    public void toTitle() throws Exception {
        for (int id = 1; id <= 4; id++) {
            setRecord(id, new byte[0]);
        }
        if (GameCanvas.currentScreen != 3) {
            Emulator.onGameThread(new Runnable() {
                public void run() {
                    GameCanvas.setGameState(5);
                }
            });
            Emulator.waitForScreen(3);
        }
    }

    /** Title item 0: the slot list, once its records are read. */
    static void openSlots() throws Exception {
        TitleTest.enterItem(0);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.saveTaskState == 0;
            }
        });
    }

    static void selectSlot(int slot) throws Exception {
        while (GameCanvas.currentSlot != slot) {
            Emulator.key(DOWN);
        }
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MK.sav", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MK.sav", false);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    static void setRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MK.sav", false);
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /** Closes every open of the store, as a restart of the game does. */
    static void closeTheStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MK.sav", false);
        try {
            while (true) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException closed) {
        }
    }

    @Test
    public void anEmptySlotStartsANewGame() throws Exception {
        openSlots();
        assertEquals(0, Actor.savedRecord1);
        // Its name (font type 1) has glyphs only for the characters the font holds: none for
        // the "E" at x 152, one for the "m" at 166.
        int[] rgb = LevelTest.frame();
        int row = 96 * 240;
        assertEquals(rgb[row + 162], rgb[row + 154]);
        assertTrue(rgb[row + 162] != rgb[row + 168]);
        Emulator.key(SELECT);
        Emulator.waitForScreen(12);
        assertEquals(0, Actor.savedFromGame);
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void savingInTheGameThenContinuingGivesBackTheGame() throws Exception {
        openSlots();
        selectSlot(1);
        Emulator.key(SELECT);
        Emulator.waitForScreen(250);
        Emulator.key(FIRE);
        Emulator.waitForScreen(15);
        Emulator.frames(3);
        assertTrue(GameCanvas.playTime > 0);
        // The state a running level leaves (a player, its world drawn, what the game has
        // reached), set here as no level file plays yet; then the save prompt opens.
        Emulator.onGameThread(new Runnable() {
            public void run() {
                Actor.player = new Actor();
                Actor.player.posX = 300 << 8;
                Actor.player.posY = 40 << 8;
                GameCanvas.currentLevel = 3;
                GameCanvas.itemCounts[13] = 4;
                Actor.progressFlags[99] = 7;
                GameCanvas.levelFlags[2] = 1024;
                TileMap.maps[9].visited[0] = 1;
                GameCanvas.killCount = 2;
                GameCanvas.clearBackground = false;
            }
        });
        Emulator.key('0');
        assertEquals(10, GameCanvas.currentScreen);
        // Back leaves the prompt without saving.
        Emulator.key(RIGHT_SOFT);
        assertEquals(15, GameCanvas.currentScreen);
        assertNull(record(2));
        Emulator.onGameThread(new Runnable() {
            public void run() {
                GameCanvas.playTime = 3725000;
                GameCanvas.clearBackground = false;
            }
        });
        Emulator.key('0');
        assertEquals(10, GameCanvas.currentScreen);
        Emulator.key(SELECT);
        Emulator.waitForScreen(15);
        assertEquals(1, record(2)[0]);
        // A fresh game played between save and load changes everything the slot holds.
        Emulator.onGameThread(new Runnable() {
            public void run() {
                GameCanvas.itemCounts[13] = 0;
                Actor.progressFlags[99] = 0;
                GameCanvas.levelFlags[2] = 0;
                TileMap.maps[9].visited[0] = 0;
                GameCanvas.killCount = 0;
                GameCanvas.setGameState(5);
            }
        });
        Emulator.waitForScreen(3);
        openSlots();
        assertEquals(1, Actor.savedRecord2);
        assertEquals(3, GameCanvas.slot2Level);
        assertEquals(3725000, GameCanvas.slot2PlayTime);
        assertEquals(2, GameCanvas.killCount);
        selectSlot(1);
        Emulator.key(SELECT);
        Emulator.waitForScreen(12);
        assertEquals(1, Actor.savedFromGame);
        assertEquals(3, GameCanvas.currentLevel);
        assertEquals(3725000, GameCanvas.playTime);
        assertEquals(300 << 8, Actor.savedPlayerX);
        assertEquals(40 << 8, Actor.savedPlayerY);
        assertEquals(4, GameCanvas.itemCounts[13]);
        assertEquals(7, Actor.progressFlags[99]);
        assertEquals(1024, GameCanvas.levelFlags[2]);
        assertEquals(1, TileMap.maps[9].visited[0]);
    }

    @Test
    public void clearingAsksThenEmptiesTheSlot() throws Exception {
        setRecord(3, new byte[] {1, 2, 0, 0, 0, 90});
        openSlots();
        assertEquals(1, Actor.savedRecord3);
        assertEquals(2, GameCanvas.slot3Level);
        assertEquals(90000, GameCanvas.slot3PlayTime);
        Emulator.key(UP);
        assertEquals(2, GameCanvas.currentSlot);
        Emulator.key(FIRE);
        assertEquals(1, GameCanvas.saveTaskState);
        Emulator.key(RIGHT_SOFT);
        assertEquals(1, Actor.savedRecord3);
        Emulator.key(FIRE);
        Emulator.key(SELECT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.saveTaskState == 0;
            }
        });
        assertEquals(0, Actor.savedRecord3);
        assertNull(record(3));
        Emulator.key(RIGHT_SOFT);
        assertEquals(3, GameCanvas.currentScreen);
        openSlots();
        assertEquals(0, Actor.savedRecord3);
    }

    @Test
    public void theSettingsRecordSurvivesARestartOfTheStore() throws Exception {
        setRecord(4, new byte[] {0, 0, 0, 5, 0, 0, 0, 6, 0, 0, 0, 7, 1, 0});
        // The game leaves the store open; a restart closes it.
        closeTheStore();
        Emulator.onGameThread(new Runnable() {
            public void run() {
                GameCanvas.killCount = 0;
                GameCanvas.itemsCollected = 0;
                GameCanvas.secretsFound = 0;
                GameCanvas.loadFailed = false;
            }
        });
        openSlots();
        assertEquals(5, GameCanvas.killCount);
        assertEquals(6, GameCanvas.itemsCollected);
        assertEquals(7, GameCanvas.secretsFound);
        assertTrue(GameCanvas.loadFailed);
    }

    @Test
    public void shortRecordsKeepWhatWasReadBeforeTheirEnd() throws Exception {
        // Settings cut after the first counter: that counter is read, the rest stays.
        setRecord(4, new byte[] {0, 0, 0, 9, 0});
        Emulator.onGameThread(new Runnable() {
            public void run() {
                GameCanvas.itemsCollected = 3;
            }
        });
        openSlots();
        assertEquals(9, GameCanvas.killCount);
        assertEquals(3, GameCanvas.itemsCollected);
        Emulator.key(RIGHT_SOFT);
        // A slot cut inside its play time ends the list there: it shows empty and the settings
        // after it are not read.
        setRecord(1, new byte[] {1, 5, 0, 0, 0, 60});
        setRecord(3, new byte[] {1, 4});
        setRecord(4, new byte[] {0, 0, 0, 1});
        Emulator.onGameThread(new Runnable() {
            public void run() {
                Actor.savedRecord3 = 0;
                GameCanvas.itemCounts[1] = 8;
            }
        });
        openSlots();
        assertEquals(1, Actor.savedRecord1);
        assertEquals(5, GameCanvas.slot1Level);
        assertEquals(0, Actor.savedRecord3);
        assertEquals(9, GameCanvas.killCount);
        // Continuing from it reads its level and keeps the rest: that level loads as a saved game.
        selectSlot(2);
        Emulator.key(SELECT);
        Emulator.waitForScreen(12);
        assertEquals(1, Actor.savedFromGame);
        assertEquals(4, GameCanvas.currentLevel);
        assertEquals(8, GameCanvas.itemCounts[1]);
    }

    @Test
    public void aFirstRunCutShortGetsOnlyItsMissingRecordThenLoads() throws Exception {
        closeTheStore();
        RecordStore.deleteRecordStore("MK.sav");
        RecordStore store = RecordStore.openRecordStore("MK.sav", true);
        store.addRecord(new byte[] {1, 5, 0, 0, 0, 60}, 0, 6);
        store.addRecord(new byte[0], 0, 0);
        store.addRecord(new byte[0], 0, 0);
        store.closeRecordStore();
        Emulator.onGameThread(new Runnable() {
            public void run() {
                Actor.savedRecord1 = 0;
            }
        });
        openSlots();
        assertEquals(4, records());
        Emulator.key(RIGHT_SOFT);
        openSlots();
        assertEquals(4, records());
        assertEquals(1, Actor.savedRecord1);
        assertEquals(5, GameCanvas.slot1Level);
    }
}
