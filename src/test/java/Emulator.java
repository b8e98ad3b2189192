import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Hosts the MIDlet headless in MicroEmulator, one per test JVM, and drives it with key codes.
 */
final class Emulator {
    static DisplayAccess display;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        if (display != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "Midlet"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor(new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof GameCanvas;
            }
        });
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    static void waitForScreen(final int screen) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.currentScreen == screen;
            }
        });
    }

    /** Runs r on the game's event thread between two frames, and waits until it has run. */
    static void onGameThread(final Runnable r) throws InterruptedException {
        final boolean[] done = {false};
        Display.getDisplay(Midlet.instance).callSerially(new Runnable() {
            public void run() {
                r.run();
                done[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /** Presses and releases a key on the canvas, then waits until a whole frame has read it. */
    static void key(int keyCode) throws InterruptedException {
        Midlet.canvas.keyPressed(keyCode);
        Midlet.canvas.keyReleased(keyCode);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.keysPending == 0;
            }
        });
        frames(2);
    }

    /** Waits until the frame counter has changed n times. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            final int frame = GameCanvas.frameCounter;
            waitFor(new Condition() {
                public boolean holds() {
                    return GameCanvas.frameCounter != frame;
                }
            });
        }
    }
}
