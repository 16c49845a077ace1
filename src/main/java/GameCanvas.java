/*
 * Runs the game's frame loop on its own thread and turns key presses into flags and a held-key bit
 * set that the game logic polls. Each pass of run measures the real time since the last pass into
 * frameDelta, lets GameData update, then paints synchronously when a repaint was asked for, and
 * sleeps 40 ms. Input arrives on the event thread: keyPressed latches confirmed, cancelled,
 * quitting and fired until a reader clears them, while keys tracks held directions. It also draws
 * text and soft-key hints in its one font and gives fixed-point sine and cosine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
   public static final int SOFTKEY_LEFT = 1;
   public static final int SOFTKEY_RIGHT = 2;
   public static final int HINT_PRESS = 3;
   public static final int HINT_OK = 1;
   private static final int KEY_SOFT_LEFT = -6;
   private static final int KEY_SOFT_RIGHT = -7;
   /**
    * Bumped once each loop pass, before the update runs.
    */
   public static int FRAME_COUNT = 0;
   public static int LANGUAGE = 0;
   public int width;
   public int height;
   public int centerX;
   public int centerY;
   public GameData gameData;
   public SoundPlayer sound = new SoundPlayer();
   public long frameDelta = 0L;
   public boolean repaint = false;
   public boolean confirmed = false;
   public boolean cancelled = false;
   public boolean quitting = false;
   public boolean busy = false;
   // FIRE pressed and not yet used by the player's serve or swing
   public boolean fired = false;
   // held game actions, one bit each (1 << Canvas.LEFT ...)
   public int keys = 0;
   public int[] metrics = new int[4];
   // font 3 is the only font the game uses
   private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

   public GameCanvas() {
      // Full-screen mode is set before reading the size, so width and height cover the whole
      // display.
      this.setFullScreenMode(true);
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.centerX = this.width >> 1;
      this.centerY = this.height >> 1;
      this.metrics[3] = this.font.getHeight();
      this.gameData = new GameData(this);
      this.gameData.screen = new DuelScreen(this);
   }

   public void run() {
      long last = System.currentTimeMillis();

      while(true) {
         long now = System.currentTimeMillis();
         // Real elapsed milliseconds rather than the 40 ms sleep, so motion code that scales by
         // frameDelta keeps its speed when a frame runs long.
         this.frameDelta = now - last;
         last = now;
         ++FRAME_COUNT;
         this.gameData.update();
         if (this.repaint) {
            this.repaint = false;
            this.repaint();
            // serviceRepaints waits for paint to finish, so each frame is drawn before the next
            // update changes the state.
            this.serviceRepaints();
         }

         try {
            Thread.sleep(40L);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void paint(Graphics g) {
      this.gameData.paint(g);
   }

   protected void keyPressed(int keyCode) {
      int action = this.actionOf(keyCode);
      // The left soft key confirms but does not set fired, so it cannot start a serve or a swing.
      if (action == FIRE || keyCode == KEY_SOFT_LEFT) {
         this.confirmed = true;
      }

      if (action == FIRE) {
         this.fired = true;
      }

      if (keyCode == KEY_SOFT_RIGHT) {
         this.cancelled = true;
         this.quitting = true;
      }

      // A key whose game action is 0 sets bit 0, which none of the direction tests read.
      this.keys |= 1 << action;
   }

   protected void keyReleased(int keyCode) {
      // Releasing clears that action's bit; two keys mapped to the same action share one bit, so
      // releasing either clears it.
      this.keys &= ~(1 << this.actionOf(keyCode));
   }

   // the digits 2 4 6 8 5 play as the arrows and FIRE
   private int actionOf(int keyCode) {
      switch(keyCode) {
      case KEY_NUM2:
         return UP;
      case KEY_NUM4:
         return LEFT;
      case KEY_NUM5:
         return FIRE;
      case KEY_NUM6:
         return RIGHT;
      case KEY_NUM8:
         return DOWN;
      default:
         return this.getGameAction(keyCode);
      }
   }

   public void clearInput() {
      this.confirmed = false;
      this.cancelled = false;
   }

   public int measureText(String text, int font) {
      return this.font.stringWidth(text);
   }

   public void drawText(Graphics g, String text, int x, int y, int anchor, int color, int font, boolean shadow) {
      g.setClip(0, 0, this.width, this.height);
      g.setFont(this.font);
      // A colour of -1 selects the fixed default colour.
      g.setColor(color == -1 ? 16777215 : color);
      // Example: anchor 3 (HCENTER | VCENTER) with a font height of 12 moves y up 6 and becomes
      // HCENTER | TOP, 17; the font argument only picks the metrics row, and the constructor fills
      // row 3.
      if ((anchor & Graphics.VCENTER) != 0) {
         // drawString has no VCENTER
         y -= this.metrics[font] >> 1;
         anchor = anchor - Graphics.VCENTER + Graphics.TOP;
      }

      g.drawString(text, x, y, anchor);
   }

   public void drawHint(Graphics g, int leftId, int rightId) {
      if (leftId != -1) {
         // Hints sit on the bottom edge, the left one at x 2 and the right one right-aligned 2
         // pixels in; an id of -1 skips that side.
         this.drawText(g, TextTable.get(leftId), 2, this.height - 1, Graphics.LEFT | Graphics.BOTTOM, -1, 3, false);
      }

      if (rightId != -1) {
         this.drawText(g, TextTable.get(rightId), this.width - 2, this.height - 1, Graphics.RIGHT | Graphics.BOTTOM, -1, 3, false);
      }
   }

   // angles: 4096 units a turn; results scaled by 1024
   public static int sin(int angle) {
      // Example: angle 1024, a quarter turn, gives sin(pi/2) * 1024 = 1024; angle 512 gives about
      // 724 after the cast truncates toward zero.
      return (int)(Math.sin(angle * Math.PI / 2048.0) * 1024.0);
   }

   public static int cos(int angle) {
      // Adding a quarter turn shifts sine into cosine: cos(0) = sin(1024) = 1024.
      return sin(angle + 1024);
   }
}
