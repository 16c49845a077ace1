import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// installs MicroEmulator's J2SE device with no window, then builds the game as GameMidlet.startApp does
public abstract class DeviceTest {
   /**
    * Raw key codes; -7 matches GameCanvas's right soft key.
    */
   static final int FIRE = -5;
   static final int SOFT_RIGHT = -7;
   GameCanvas canvas;
   GameData gameData;
   DuelScreen screen;
   Graphics graphics;

   @BeforeClass
   public static void installDevice() throws Exception {
      EmulatorContext context = new EmulatorContext() {
         private final DisplayComponent displayComponent = new NoUiDisplayComponent();
         private final InputMethod inputMethod = new J2SEInputMethod();
         private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private final FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() {
            return this.displayComponent;
         }

         public InputMethod getDeviceInputMethod() {
            return this.inputMethod;
         }

         public DeviceDisplay getDeviceDisplay() {
            return this.deviceDisplay;
         }

         public FontManager getDeviceFontManager() {
            return this.fontManager;
         }

         public InputStream getResourceAsStream(String name) {
            return DeviceTest.class.getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            return false;
         }
      };
      // The device must be set before any MIDlet or Canvas is built.
      DeviceFactory.setDevice(DeviceImpl.create(context, DeviceTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
      // the MIDlet registers itself with the host, which then finds the game's resources
      new GameMidlet();
   }

   // a new game with the given Game-Mode, loaded until the match starts
   void start(int mode) {
      this.canvas = new GameCanvas();
      this.gameData = this.canvas.gameData;
      this.screen = this.gameData.screen;
      this.screen.mode = mode;
      // An off-screen image lets paint run with no window.
      this.graphics = Image.createImage(this.canvas.width, this.canvas.height).getGraphics();
      this.load();
   }

   void load() {
      // Capped at 100 frames so a load that never ends does not hang the test.
      for(int i = 0; i < 100 && this.gameData.loading; ++i) {
         this.frames(1);
      }
   }

   // runs frames of 40 ms as the canvas loop does, drawing each
   void frames(int count) {
      for(int i = 0; i < count; ++i) {
         // A fixed 40 ms makes every frame's physics step the same.
         this.canvas.frameDelta = 40L;
         ++GameCanvas.FRAME_COUNT;
         this.gameData.update();
         this.gameData.paint(this.graphics);
      }
   }

   // runs frames until the intro is over
   void skipIntro() {
      // Loops for as long as phase stays 0.
      while(this.screen.phase == 0) {
         this.frames(1);
      }
   }

   // in a point under way, the ball, last hit by hitter with this kind of shot, bounces at (x, z)
   void bounceBall(Side hitter, int kind, int bounces, int x, int z) {
      BoardPanel ball = this.screen.panel;
      ball.pending = 1;
      ball.hitter = hitter;
      ball.holder = null;
      ball.shotKind = kind;
      ball.bounces = bounces;
      ball.posX = x;
      // In one 40 ms frame, velY becomes -2196 and posY 10 - 87 = -77, so the ball bounces at (x,
      // z) fast enough to count.
      ball.posY = 10;
      ball.posZ = z;
      ball.velX = 0;
      ball.velY = -2000;
      ball.velZ = 0;
      this.canvas.frameDelta = 40L;
      ball.advance();
   }

   // a second bounce on the loser's side
   void winPoint(Side winner) {
      // With bounces already 1, this bounce is the second and ends the point whatever the spot.
      this.bounceBall(winner, 1, 1, 0, winner.far ? -3000 : 3000);
   }

   void press(int keyCode) {
      this.canvas.keyPressed(keyCode);
   }
}
