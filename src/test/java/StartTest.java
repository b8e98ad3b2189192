import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void theMidletRunsTheCanvasFrameLoop() throws Exception {
        Emulator.frames(3);
        assertTrue(Midlet.canvas.isShown());
    }
}
