import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMS purchase screens 40-47 and title item 4, behind the billing stand-in. Offers 40, 41 and
 * 42 are opened by a level's events, which the code does not hold yet, and nothing opens the
 * confirm prompt 47: the tests open those screens in a loaded level (40 and 42 draw its "sms"
 * picture) as such an event would, and play every step after that with the keys.
 */
public class PurchaseTest {
    /** The offers' soft keys; on 46 the right key pays and the left key exits. */
    static final int PAY = TitleTest.LEFT_SOFT, BACK = TitleTest.RIGHT_SOFT;

    @BeforeClass
    public static void startALevel() throws Exception {
        TitleTest.bootToTitle();
        SaveTest.openSlots();
        Emulator.key(TitleTest.SELECT);
        Emulator.waitForScreen(250);
        Emulator.key('5');
        Emulator.waitForScreen(15);
    }

    /** Each test starts from a phone that has bought nothing. */
    @Before
    public void nothingBought() {
        GameCanvas.killCount = 0;
        GameCanvas.itemsCollected = 0;
        GameCanvas.secretsFound = 0;
        GameCanvas.loadFailed = false;
        GameCanvas.jumpToPhase31 = false;
    }

    @After
    public void unpaid() {
        XConnection.paid = false;
    }

    /** Opens a screen between two frames, as a level's event does. */
    static void open(final int screen) throws Exception {
        Emulator.onGameThread(new Runnable() {
            public void run() {
                GameCanvas.setGameState(screen);
            }
        });
        Emulator.waitForScreen(screen);
        Emulator.frames(2);
    }

    /** Record 4 of "MK.sav": killCount, itemsCollected, secretsFound, loadFailed, jumpToPhase31. */
    static String stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MK.sav", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(4)));
        String s = in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readBoolean() + " "
                + in.readBoolean();
        store.closeRecordStore();
        return s;
    }

    static String counters() {
        return GameCanvas.killCount + " " + GameCanvas.itemsCollected + " " + GameCanvas.secretsFound + " "
                + GameCanvas.loadFailed + " " + GameCanvas.jumpToPhase31;
    }

    @Test
    public void anUnpaidPurchaseEndsOnTheFailureScreenAndGrantsNothing() throws Exception {
        String before = stored();
        int[] packs = {GameCanvas.itemCounts[3], GameCanvas.itemCounts[7], GameCanvas.itemCounts[9],
                GameCanvas.itemCounts[11]};
        for (int screen = 40; screen <= 42; screen++) {
            open(screen);
            Emulator.key(PAY);
            Emulator.waitForScreen(45);
            assertEquals(3, LoadTask.resultCode);
            // The failure screen's key goes back to the offer that failed.
            Emulator.key(BACK);
            assertEquals(screen, GameCanvas.currentScreen);
        }
        assertEquals("0 0 0 false false", counters());
        assertEquals(before, stored());
        assertEquals(packs[0], GameCanvas.itemCounts[3]);
        assertEquals(packs[3], GameCanvas.itemCounts[11]);
    }

    @Test
    public void aPaidMessageGrantsWhatEachOfferSellsAndStoresTheCounters() throws Exception {
        XConnection.paid = true;
        // 41, the item pack: one of each of four items and a refill. The level does not make its
        // player yet, so the test gives it one.
        Actor.player = new Actor();
        int potions = GameCanvas.itemCounts[3];
        open(41);
        Emulator.key(PAY);
        Emulator.waitForScreen(44);
        assertEquals(potions + 1, GameCanvas.itemCounts[3]);
        assertEquals(Actor.maxHp, Actor.player.hp);
        assertEquals("0 0 1 false false", stored());
        Emulator.key(TitleTest.SELECT);
        assertEquals(15, GameCanvas.currentScreen);
        // 42 unlocks every ability.
        open(42);
        Emulator.key(PAY);
        Emulator.waitForScreen(44);
        assertTrue(GameCanvas.jumpToPhase31);
        assertEquals(31, GameCanvas.bobOffset);
        assertEquals("0 1 0 false true", stored());
        // 40 takes two messages: the first is counted, the second activates.
        open(40);
        Emulator.key(PAY);
        assertEquals(40, GameCanvas.currentScreen);
        assertEquals("1 1 0 false true", stored());
        Emulator.key(PAY);
        Emulator.waitForScreen(44);
        assertEquals("2 1 0 true true", stored());
    }

    @Test
    public void theConfirmPromptPaysForTheOfferThatAskedAndFailsBackToIt() throws Exception {
        open(42);
        open(47);
        Emulator.key(PAY);
        Emulator.waitForScreen(45);
        Emulator.key(BACK);
        assertEquals(42, GameCanvas.currentScreen);
        XConnection.paid = true;
        open(47);
        Emulator.key(PAY);
        Emulator.waitForScreen(44);
        assertEquals(1, GameCanvas.itemsCollected);
        assertEquals("0 1 0 false false", stored());
    }

    @Test
    public void theBackKeysLeaveAsTheScreensSay() throws Exception {
        open(40);
        open(47);
        Emulator.key(BACK);
        assertEquals(40, GameCanvas.currentScreen);
        open(42);
        open(47);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
        open(42);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
        Actor.player = new Actor();
        open(41);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
        // 40's back asks once more (46): pay goes back to the offer, exit to the title.
        open(40);
        Emulator.key(BACK);
        assertEquals(46, GameCanvas.currentScreen);
        Emulator.key(TitleTest.RIGHT_SOFT);
        assertEquals(40, GameCanvas.currentScreen);
        Emulator.key(BACK);
        Emulator.key(TitleTest.LEFT_SOFT);
        Emulator.waitForScreen(3);
    }

    @Test
    public void theFourthTitleItemSendsNoMessageAndFreesTheTaskSlot() throws Exception {
        if (GameCanvas.currentScreen != 3) {
            open(46);
            Emulator.key(TitleTest.LEFT_SOFT);
            Emulator.waitForScreen(3);
        }
        String before = stored();
        XConnection.paid = true;
        TitleTest.enterItem(4);
        Emulator.frames(3);
        assertEquals(3, GameCanvas.currentScreen);
        assertNull(GameCanvas.loadTask);
        assertEquals("0 0 0 false false", counters());
        assertEquals(before, stored());
        // The save slots then run their own records task to the end.
        SaveTest.openSlots();
        assertEquals(0, GameCanvas.saveTaskState);
        assertNull(GameCanvas.loadTask);
        Emulator.key(BACK);
        assertEquals(3, GameCanvas.currentScreen);
    }
}
