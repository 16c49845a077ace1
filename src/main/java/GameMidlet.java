/*
 * Creates the game canvas on the first startApp, applies two JAD settings to the DuelScreen, shows
 * the canvas and starts its frame loop on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   private GameCanvas canvas = null;

   protected void startApp() {
      // A later startApp finds the canvas already built and changes nothing.
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
         // the JAD's Game-Mode and Game-Court are the game's only settings
         this.canvas.gameData.screen.mode = this.readSetting("Game-Mode", 2);
         this.canvas.gameData.screen.skinIndex = this.readSetting("Game-Court", 3);
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      }
   }

   private int readSetting(String name, int max) {
      try {
         // A missing property makes trim throw on null and a non-number makes parseInt throw;
         // both, like a value outside 0..max such as a Game-Mode of 5, fall through to 0.
         int value = Integer.parseInt(this.getAppProperty(name).trim());
         if (value >= 0 && value <= max) {
            return value;
         }
      } catch (Exception e) {
      }

      return 0;
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
