/*
 * Starts the game. The first startApp creates the canvas and initialises the game, and each
 * startApp shows the canvas on its own new thread. Pausing stops music, clears input and switches
 * some screens to state 9.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
   public static Midlet instance = null;
   public static GameCanvas canvas = null;
   public Midlet() {
      instance = this;
   }

   public final void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas();
         GameCanvas.midlet = this;
         GameCanvas.initGame();
     }
      (new Thread(canvas)).start();
      Display.getDisplay(instance).setCurrent(canvas);
   }

   public final void pauseApp() {
      GameCanvas.stopMusic();
      GameCanvas.resetInput();
    if(GameCanvas.currentScreen == 15 || GameCanvas.currentScreen >= 22 && GameCanvas.currentScreen <= 27) {
         GameCanvas.setGameState(9);
      }
   }

   public final void destroyApp(boolean unconditional) {
      if (canvas != null) {
         canvas = null;
    }
      this.notifyDestroyed();
   }
}
