import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus of a running level: the pause menu 9 (left soft key, or the phone pausing the
 * MIDlet) and the six tabs 22-27 (right soft key, then left/right), played with the keys.
 */
public class InGameMenuTest {
    static final int UP = TitleTest.UP, DOWN = TitleTest.DOWN, LEFT = TitleTest.LEFT, RIGHT = TitleTest.RIGHT,
            SELECT = TitleTest.SELECT, PAUSE = TitleTest.LEFT_SOFT, TABS = TitleTest.RIGHT_SOFT,
            BACK = TitleTest.RIGHT_SOFT;

    @BeforeClass
    public static void boot() throws Exception {
        TitleTest.bootToTitle();
    }

    /** Each test starts in a running level: from the title, a new game in slot 1 through the crawl. */
    @Before
    public void inALevel() throws Exception {
        if (GameCanvas.currentScreen == 3) {
            SaveTest.openSlots();
            Emulator.key(SELECT);
            Emulator.waitForScreen(250);
            Emulator.key('5');
        }
        Emulator.waitForScreen(15);
        Emulator.frames(2);
    }

    /** From play, opens the tabs and moves right to tab n (22 + n). */
    static void tab(int n) throws Exception {
        Emulator.key(TABS);
        for (int i = 0; i < n; i++) {
            Emulator.key(RIGHT);
        }
        assertEquals(22 + n, GameCanvas.currentScreen);
    }

    @Test
    public void pauseResumesAndThePhonePausingTheGameOpensIt() throws Exception {
        Emulator.key(PAUSE);
        assertEquals(9, GameCanvas.currentScreen);
        Emulator.key(SELECT);
        assertEquals(15, GameCanvas.currentScreen);
        // The phone pauses the MIDlet (a call): the music stops and the pause menu opens.
        Emulator.onGameThread(new Runnable() {
            public void run() {
                Midlet.instance.pauseApp();
            }
        });
        Emulator.waitForScreen(9);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
    }

    @Test
    public void pauseOpensOptionsAndHelpAndQuitsAfterItsConfirm() throws Exception {
        Emulator.key(PAUSE);
        // Rows: 0 resume, 1 options, 2 help, 3 quit; up from row 0 wraps to quit.
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertEquals(29, GameCanvas.currentScreen);
        Emulator.key(BACK);
        assertEquals(9, GameCanvas.currentScreen);
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertEquals(28, GameCanvas.currentScreen);
        Emulator.key(BACK);
        assertEquals(9, GameCanvas.currentScreen);
        Emulator.key(UP);
        assertEquals(3, GameCanvas.listCursor);
        // The confirm's back keeps the game; its OK goes through the title loader to the title.
        Emulator.key(SELECT);
        Emulator.key(BACK);
        assertEquals(9, GameCanvas.currentScreen);
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        Emulator.waitForScreen(3);
        assertEquals(5, GameCanvas.currentMenu);
    }

    @Test
    public void eachTabOpensAndBackReturnsToPlay() throws Exception {
        for (int n = 0; n < 6; n++) {
            tab(n);
            Emulator.key(BACK);
            assertEquals(15, GameCanvas.currentScreen);
        }
        // Left from the first tab wraps to the last, right from the last to the first.
        Emulator.key(TABS);
        Emulator.key(LEFT);
        assertEquals(27, GameCanvas.currentScreen);
        Emulator.key(RIGHT);
        assertEquals(22, GameCanvas.currentScreen);
        Emulator.key(BACK);
    }

    @Test
    public void theStatusTabTakesTheCompletionAsItOpens() throws Exception {
        // The level's start is inside the area map's one marker: 1 of 10 markers visited.
        Emulator.key(TABS);
        assertEquals(22, GameCanvas.currentScreen);
        assertEquals(TileMap.getProgress(), Actor.mapProgress);
        assertEquals(100, Actor.mapProgress);
        Emulator.key(BACK);
    }

    @Test
    public void usingAnItemTakesOneAndAddsItsHpUpToTheMaximum() throws Exception {
        int maxHp = Actor.maxHp;
        Actor.maxHp = 300;
        Actor.player.hp = 10;
        int count = GameCanvas.itemCounts[1];
        tab(1);
        // Select opens the yes/no box on item 0; no (down) closes it and uses nothing.
        Emulator.key(SELECT);
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertEquals(count, GameCanvas.itemCounts[1]);
        assertEquals(10, Actor.player.hp);
        // Yes: +240 hp, one fewer; again: capped at the maximum.
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        assertEquals(count - 1, GameCanvas.itemCounts[1]);
        assertEquals(250, Actor.player.hp);
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        assertEquals(count - 2, GameCanvas.itemCounts[1]);
        assertEquals(300, Actor.player.hp);
        Actor.maxHp = maxHp;
        Actor.player.hp = maxHp;
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
    }

    @Test
    public void anItemWithNoneLeftOpensNoBoxAndTheListWraps() throws Exception {
        tab(1);
        // Browsing waits for the use animation; up from item 0 wraps to item 6 (none at start).
        Emulator.frames(12);
        Emulator.key(UP);
        assertEquals(6, GameCanvas.listCursor);
        assertEquals(0, GameCanvas.itemCounts[13]);
        Emulator.key(SELECT);
        assertEquals(0, GameCanvas.confirmState);
        Emulator.key(DOWN);
        assertEquals(0, GameCanvas.listCursor);
        Emulator.key(BACK);
    }

    @Test
    public void theMovesListPreviewsEachEntryAndScrolls() throws Exception {
        tab(2);
        assertNotNull(Actor.menuActor);
        // Every entry can be reached, entry 2 with its second preview actor.
        for (int i = 1; i <= 6; i++) {
            Emulator.key(DOWN);
            assertEquals(i, GameCanvas.listCursor);
        }
        assertEquals(2, GameCanvas.moveListTop);
        Emulator.key(DOWN);
        assertEquals(0, GameCanvas.listCursor);
        assertEquals(0, GameCanvas.moveListTop);
        Emulator.key(UP);
        assertEquals(6, GameCanvas.listCursor);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
        assertNull(Actor.menuActor);
    }

    /** Holds a key for n frames. */
    static void hold(int key, int n) throws Exception {
        Midlet.canvas.keyPressed(key);
        Emulator.frames(n);
        Midlet.canvas.keyReleased(key);
        Emulator.frames(2);
    }

    @Test
    public void theAreaMapPansWithinItsEdgesWhileSelected() throws Exception {
        tab(3);
        // The map (13x8 lines, 14 px apart) is larger than the 136x76 panel both ways.
        assertEquals(182, TileMap.pixelWidth);
        assertEquals(112, TileMap.pixelHeight);
        assertEquals(0, GameCanvas.mapPanX);
        // Without select the arrows change the tab, not the view.
        hold(DOWN, 5);
        assertEquals(0, GameCanvas.mapPanY);
        Emulator.key(SELECT);
        assertTrue(GameCanvas.mapPanning);
        hold(RIGHT, 20);
        assertEquals(136 - 182, GameCanvas.mapPanX);
        hold(DOWN, 20);
        assertEquals(76 - 112, GameCanvas.mapPanY);
        hold(LEFT, 20);
        hold(UP, 20);
        assertEquals(0, GameCanvas.mapPanX);
        assertEquals(0, GameCanvas.mapPanY);
        // Back first ends the panning, then leaves.
        Emulator.key(BACK);
        assertFalse(GameCanvas.mapPanning);
        assertEquals(25, GameCanvas.currentScreen);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
    }

    @Test
    public void theSystemTabResumesOpensOptionsAndHelpAndAsksBeforeQuitting() throws Exception {
        tab(4);
        // Rows: 0 resume, 1 options, 2 help, 3 quit. Options and help come back to this tab.
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertEquals(29, GameCanvas.currentScreen);
        Emulator.key(BACK);
        assertEquals(26, GameCanvas.currentScreen);
        assertEquals(4, GameCanvas.selectedLevel);
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertEquals(28, GameCanvas.currentScreen);
        Emulator.key(BACK);
        assertEquals(26, GameCanvas.currentScreen);
        Emulator.key(UP);
        Emulator.key(SELECT);
        Emulator.key(BACK);
        assertEquals(26, GameCanvas.currentScreen);
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertEquals(15, GameCanvas.currentScreen);
    }

    @Test
    public void theAbilitiesTabShowsTheOwnedSlotsOfTheMask() throws Exception {
        tab(5);
        Emulator.key(UP);
        assertEquals(4, GameCanvas.listCursor);
        // A new game owns slot 0 (mask 1): its icon in palette 0, slot 1's in the locked palette 1.
        assertEquals(1, GameCanvas.bobOffset);
        int[] rgb = LevelTest.frame();
        assertEquals(0x888888, rgb[108 * 240 + 120] & 0xffffff);
        assertEquals(0xaaaaaa, rgb[108 * 240 + 172] & 0xffffff);
        Emulator.key(DOWN);
        assertEquals(0, GameCanvas.listCursor);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
    }
}
