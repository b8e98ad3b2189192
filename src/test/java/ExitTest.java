import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void confirmingTheExitPromptEndsTheMidlet() throws Exception {
        TitleTest.bootToTitle();
        TitleTest.enterItem(5);
        assertEquals(30, GameCanvas.currentScreen);
        // The frame loop ends with the MIDlet, so no frame is awaited after the key.
        Midlet.canvas.keyPressed(TitleTest.SELECT);
        Midlet.canvas.keyReleased(TitleTest.SELECT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Midlet.canvas == null;
            }
        });
        assertNull(Midlet.canvas);
    }
}
