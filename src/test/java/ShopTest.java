import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The skill shop 33 and the item shop 34. A character's dialog opens them with its event (the
 * actors' logic, which the code does not hold yet): the tests open them between frames in a
 * running level as that event does, and play every step after that with the keys.
 */
public class ShopTest {
    static final int UP = TitleTest.UP, DOWN = TitleTest.DOWN, SELECT = TitleTest.SELECT,
            BACK = TitleTest.RIGHT_SOFT;

    @BeforeClass
    public static void startALevel() throws Exception {
        PurchaseTest.startALevel();
    }

    /** A new game's abilities (slot 0) and level, in play. */
    @Before
    public void inPlay() throws Exception {
        Emulator.waitForScreen(15);
        GameCanvas.bobOffset = 1;
        Actor.level = 0;
    }

    @Test
    public void theSkillShopSellsAnAbilityForGoldOnceAndBackReturnsToPlay() throws Exception {
        Actor.gold = 1000;
        PurchaseTest.open(33);
        // Slot 1: 750 gold, any level. Select opens the yes/no box with yes, select buys.
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertEquals(1, GameCanvas.confirmState);
        Emulator.key(SELECT);
        assertEquals(250, Actor.gold);
        assertEquals(3, GameCanvas.bobOffset);
        // An owned slot opens no box.
        Emulator.key(SELECT);
        assertEquals(0, GameCanvas.confirmState);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
    }

    @Test
    public void theSkillShopRefusesShortGoldOrLevelAndAMissingEarlierSlot() throws Exception {
        Actor.gold = 700;
        PurchaseTest.open(33);
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        // Not enough gold: the popup with the gold text, nothing spent; select closes it.
        assertTrue(GameCanvas.shortfallShown);
        assertFalse(GameCanvas.levelTooLow);
        assertEquals(700, Actor.gold);
        assertEquals(1, GameCanvas.bobOffset);
        Emulator.key(SELECT);
        assertFalse(GameCanvas.shortfallShown);
        // Slot 2 needs level 7: the level text, even with gold enough.
        Actor.gold = 5000;
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        assertTrue(GameCanvas.shortfallShown);
        assertTrue(GameCanvas.levelTooLow);
        Emulator.key(SELECT);
        // With the level, slot 3 still needs slot 1: the box closes and nothing is spent.
        Actor.level = 7;
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        assertFalse(GameCanvas.shortfallShown);
        assertEquals(5000, Actor.gold);
        assertEquals(1, GameCanvas.bobOffset);
        // On slot 2, now bought with the level: no (down) closes the box, yes buys.
        Emulator.key(UP);
        Emulator.key(SELECT);
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        assertEquals(0, GameCanvas.confirmState);
        assertEquals(5000, Actor.gold);
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        assertEquals(3500, Actor.gold);
        assertEquals(1 | 4, GameCanvas.bobOffset);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
    }

    @Test
    public void theItemShopSellsForGoldUntilItIsShortAndBackReturnsToPlay() throws Exception {
        Actor.gold = 300;
        int count = GameCanvas.itemCounts[1];
        PurchaseTest.open(34);
        // Item 0 costs 130.
        for (int i = 1; i <= 2; i++) {
            Emulator.key(SELECT);
            Emulator.key(SELECT);
            assertEquals(count + i, GameCanvas.itemCounts[1]);
        }
        assertEquals(40, Actor.gold);
        // Short: the popup, nothing bought; select closes it.
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        assertTrue(GameCanvas.shortfallShown);
        assertEquals(count + 2, GameCanvas.itemCounts[1]);
        assertEquals(40, Actor.gold);
        Emulator.key(SELECT);
        assertFalse(GameCanvas.shortfallShown);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
    }

    @Test
    public void theItemShopStopsAt99AndItsListWraps() throws Exception {
        Actor.gold = 1000;
        GameCanvas.itemCounts[3] = 98;
        PurchaseTest.open(34);
        Emulator.key(DOWN);
        Emulator.key(SELECT);
        Emulator.key(SELECT);
        assertEquals(99, GameCanvas.itemCounts[3]);
        assertEquals(800, Actor.gold);
        // At 99 select opens no box.
        Emulator.key(SELECT);
        assertEquals(0, GameCanvas.confirmState);
        assertEquals(99, GameCanvas.itemCounts[3]);
        Emulator.key(UP);
        Emulator.key(UP);
        assertEquals(6, GameCanvas.listCursor);
        assertEquals(3, GameCanvas.itemListScroll);
        Emulator.key(DOWN);
        assertEquals(0, GameCanvas.listCursor);
        assertEquals(0, GameCanvas.itemListScroll);
        Emulator.key(BACK);
        assertEquals(15, GameCanvas.currentScreen);
    }
}
