import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing level 1 with the keys: the player walks, jumps and lands, is stopped by the wall, is
 * hurt by the enemy and defeats it, dies and continues or gives up.
 */
public class PlayTest {
    static final int UP = TitleTest.UP, LEFT = TitleTest.LEFT, RIGHT = TitleTest.RIGHT, FIRE = '5';

    @BeforeClass
    public static void boot() throws Exception {
        TitleTest.bootToTitle();
    }

    @Before
    public void enterLevel1() throws Exception {
        // A test that ended on the map stays there.
        if (GameCanvas.currentScreen != 16) {
            LevelTest.enterMap(9, -1, false);
        }
        LevelTest.enterLevel(0);
        // The first entry shows the story crawl; key 5 skips it.
        if (GameCanvas.currentScreen == 250) {
            Emulator.key(FIRE);
        }
        Emulator.waitForScreen(15);
        Emulator.frames(3);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) throws Exception {
        Midlet.canvas.keyPressed(keyCode);
        Emulator.frames(n);
        Midlet.canvas.keyReleased(keyCode);
        Emulator.frames(2);
    }

    /** Runs r on the game's thread between frames. */
    static void between(Runnable r) throws Exception {
        Emulator.onGameThread(r);
        Emulator.frames(2);
    }

    @Test
    public void thePlayerWalksJumpsLandsAndIsStoppedByTheWall() throws Exception {
        int x = Actor.player.posX;
        hold(RIGHT, 10);
        assertTrue(Actor.player.posX >= x + (16 << 8));
        assertEquals(240 << 8, Actor.player.posY);
        assertTrue(Actor.player.onGround);
        Emulator.key(UP);
        assertTrue(Actor.player.posY < 240 << 8);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Actor.player.onGround;
            }
        });
        assertEquals(240 << 8, Actor.player.posY);
        // The HUD's skill key turns its icon (35..39) while the player stands.
        int icon = GameCanvas.skillIcon;
        Emulator.key('*');
        assertEquals(icon == 39 ? 35 : icon + 1, GameCanvas.skillIcon);
        // The wall fills column 0 (x 0..15): the body's edge (6 px) stops at it.
        hold(LEFT, 40);
        assertEquals(22, Actor.player.posX >> 8);
    }

    @Test
    public void theEnemyHurtsOnContactAndIsDefeatedByAttacks() throws Exception {
        between(new Runnable() {
            public void run() {
                Actor.player.posX = 250 << 8;
            }
        });
        final int hp = Actor.player.hp;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Actor.player.hp < hp;
            }
        });
        assertEquals(hp - 10, Actor.player.hp);
        assertEquals(4, Actor.gameMode);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Actor.player.state == 0;
            }
        });
        int kills = Actor.kills;
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        assertEquals(kills + 1, Actor.kills);
        assertEquals(-1, GameCanvas.actorSlots[1]);
        assertTrue((GameCanvas.levelActorFlags[1] & 4) != 0);
    }

    /** Walks the player into the enemy with 1 hp left. */
    static void dieOnce() throws Exception {
        between(new Runnable() {
            public void run() {
                Actor.player.posX = 250 << 8;
                Actor.player.hp = 1;
            }
        });
        Emulator.waitForScreen(35);
        assertEquals(0, Actor.player.hp);
    }

    @Test
    public void hpZeroOpensScreen35AndContinueSpendsOneAtTheCheckpoint() throws Exception {
        dieOnce();
        final int lives = GameCanvas.itemCounts[13];
        Emulator.key(TitleTest.LEFT_SOFT);
        assertEquals(lives - 1, GameCanvas.itemCounts[13]);
        Emulator.waitForScreen(15);
        Emulator.frames(2);
        assertEquals(Actor.maxHp, Actor.player.hp);
        assertEquals(48, Actor.player.posX >> 8);
        assertEquals(Actor.checkpointX, Actor.player.homeX);
    }

    @Test
    public void givingUpLeavesTheLevelForTheMap() throws Exception {
        dieOnce();
        Emulator.key(TitleTest.RIGHT_SOFT);
        assertEquals(42, Actor.player.action);
        Emulator.waitForScreen(16);
    }

}
