/*
 * Holds the game's shared assets and progress: the image sheets, a frame table mapping each sprite
 * index to a rectangle of a sheet, the player's stats and the career round. It switches each frame
 * between two modes: while loading is set, update drives DuelScreen's loading step and paint draws
 * a progress bar; once finishLoading clears the flag, update and paint go straight to the
 * DuelScreen. endRound moves the career on after a won match in mode 0 and restarts the round, and
 * pause sends the game back into loading when a confirm or cancel is latched.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData {
   public static final int SPLASH = 0;
   public static final int FIRST_IMAGE = 1;
   public static final int TEXT_FONT = 1;
   public static final int SCORE_FONT = 2;
   public static final int NET = 4;
   public static final int FIRST_LEFT = 5;
   public static final int LAST_LEFT = 8;
   public static final int FIRST_RIGHT = 9;
   public static final int LAST_RIGHT = 12;
   public static final int FIRST_SIDE = 13;
   public static final int LAST_SIDE = 16;
   public static final int FIRST_SIDE_ALT = 17;
   public static final int LAST_SIDE_ALT = 20;
   public static final int IMAGE_COUNT = 21;
   /**
    * Twenty-one names, one per slot of images, in the order of the index constants above.
    */
   public static final String[] imageNames = new String[]{"/Splash.png", "/Font.png", "/Score.png", "/Hud.png", "/Net.png", "/Left1.png", "/Left2.png", "/Left3.png", "/Left4.png", "/Right1.png", "/Right2.png", "/Right3.png", "/Right4.png", "/Side1.png", "/Side2.png", "/Side3.png", "/Side4.png", "/SideAlt1.png", "/SideAlt2.png", "/SideAlt3.png", "/SideAlt4.png"};
   // byte size of each recoloured sheet: 1-4 LEFT, 5-8 SIDE, 10-13 RIGHT, 14-17 SIDE_ALT
   public static final int[] imageSizes = new int[]{0, 954, 958, 934, 939, 919, 923, 914, 928, 0, 949, 950, 928, 939, 918, 920, 913, 928};
   /**
    * Sprite indices into frameTable: 0-25 are letters on sheet 1, 26-31 space, accents and period
    * on the same sheet, 32-53 score glyphs and marks on sheet 2, and 54 onward HUD pieces on sheet
    * 3.
    */
   public static final int LETTER_A = 0;
   public static final int SPACE = 26;
   public static final int GLYPH_E_ACUTE = 27;
   public static final int GLYPH_A_GRAVE = 28;
   public static final int GLYPH_U_UMLAUT = 29;
   public static final int GLYPH_O_ACUTE = 30;
   public static final int GLYPH_PERIOD = 31;
   public static final int SCORE_DIGIT_0 = 32;
   public static final int SCORE_DIGIT_1 = 33;
   public static final int SCORE_DIGIT_3 = 34;
   public static final int SCORE_DIGIT_4 = 35;
   public static final int SCORE_DIGIT_5 = 36;
   public static final int ADV_GLYPH_1 = 37;
   public static final int ADV_GLYPH_2 = 38;
   public static final int ADV_GLYPH_3 = 39;
   public static final int ADV_GLYPH_4 = 40;
   public static final int ADV_GLYPH_5 = 41;
   public static final int ADV_GLYPH_6 = 42;
   public static final int ADV_GLYPH_7 = 43;
   public static final int ADV_GLYPH_8 = 44;
   public static final int ADV_GLYPH_9 = 45;
   public static final int ADV_GLYPH_10 = 46;
   public static final int ADV_GLYPH_11 = 47;
   public static final int ADV_GLYPH_12 = 48;
   public static final int ADV_GLYPH_13 = 49;
   public static final int ADV_GLYPH_14 = 50;
   public static final int SCORE_DASH = 51;
   public static final int SCORE_MARK = 52;
   public static final int DOUBLE_MARK = 53;
   public static final int SCOREBOARD = 54;
   /**
    * Four growing frames, 55 to 58, from 6x3 up to 12x6.
    */
   public static final int BOUNCE_FRAMES = 55;
   public static final int TOP_SPRITE = 59;
   public static final int LEFT_SPRITE = 60;
   public static final int MID_SPRITE = 61;
   public static final int RIGHT_SPRITE = 62;
   // one row a frame: x, y, w, h in its sheet, the sheet's image index
   public static final int[][] frameTable = new int[][]{
      {0, 0, 8, 10, 1}, {8, 0, 8, 10, 1}, {16, 0, 8, 10, 1}, {24, 0, 8, 10, 1}, {32, 0, 8, 10, 1}, {40, 0, 8, 10, 1}, {48, 0, 8, 10, 1}, {56, 0, 8, 10, 1}, {64, 0, 8, 10, 1}, {72, 0, 8, 10, 1}, {80, 0, 8, 10, 1}, {88, 0, 8, 10, 1}, {96, 0, 8, 10, 1},
      {104, 0, 8, 10, 1}, {112, 0, 8, 10, 1}, {120, 0, 8, 10, 1}, {128, 0, 8, 10, 1}, {136, 0, 8, 10, 1}, {144, 0, 8, 10, 1}, {152, 0, 8, 10, 1}, {160, 0, 8, 10, 1}, {168, 0, 8, 10, 1}, {176, 0, 8, 10, 1}, {184, 0, 8, 10, 1}, {192, 0, 8, 10, 1}, {200, 0, 8, 10, 1},
      {208, 0, 5, 10, 1}, {213, 0, 8, 10, 1}, {221, 0, 8, 10, 1}, {229, 0, 8, 10, 1}, {237, 0, 8, 10, 1}, {245, 0, 4, 10, 1},
      {0, 0, 10, 14, 2}, {10, 0, 10, 14, 2}, {20, 0, 10, 14, 2}, {30, 0, 10, 14, 2}, {40, 0, 10, 14, 2},
      {50, 0, 10, 14, 2}, {60, 0, 10, 14, 2}, {70, 0, 10, 14, 2}, {80, 0, 10, 14, 2}, {90, 0, 10, 14, 2}, {100, 0, 10, 14, 2}, {110, 0, 10, 14, 2}, {120, 0, 10, 14, 2}, {130, 0, 10, 14, 2}, {140, 0, 10, 14, 2}, {150, 0, 10, 14, 2}, {160, 0, 10, 14, 2}, {170, 0, 10, 14, 2}, {180, 0, 10, 14, 2},
      {190, 0, 8, 14, 2}, {200, 0, 8, 8, 2}, {208, 0, 8, 8, 2}, {0, 0, 100, 46, 3},
      {100, 0, 6, 3, 3}, {106, 0, 8, 4, 3}, {114, 0, 10, 5, 3}, {124, 0, 12, 6, 3},
      {136, 0, 8, 8, 3}, {100, 8, 6, 22, 3}, {106, 8, 14, 30, 3}, {120, 8, 12, 24, 3}};
   // scoreboard offsets of the game marks: x by game, y by winner
   public static final int[] markerX = new int[]{58, 70, 82};
   public static final int[] markerY = new int[]{12, 29};
   public static final int[] levelThresholds = new int[]{0};
   public static final int[][] skillTable = new int[][]{{0, 0}};
   private final GameCanvas canvas;
   public DuelScreen screen;
   /**
    * Only SPLASH is filled in the constructor; the other slots start null, and drawFrame skips any
    * frame whose sheet is null.
    */
   public Image[] images = new Image[IMAGE_COUNT];
   /**
    * The first five are copied into the human Side's five skill levels when it is built; the last
    * two start at 0.
    */
   public int[] stats = new int[]{25, 25, 25, 25, 25, 0, 0};
   public int clothesLevel = 0;
   public int palettePivot = 0;
   public int careerRound = 0;
   public int skillIndex = 0;
   public boolean loading = true;
   private int progress = 0;

   public GameData(GameCanvas canvas) {
      this.canvas = canvas;
      try {
         // A missing or unreadable splash leaves the slot null, and drawSplash then shows only the
         // text over black.
         this.images[SPLASH] = Image.createImage(imageNames[SPLASH]);
      } catch (Exception e) {
         this.images[SPLASH] = null;
      }
   }

   public void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
      int[] rect = frameTable[frame];
      if (this.images[rect[4]] != null) {
         g.setClip(0, 0, this.canvas.width, this.canvas.height);
         // Cuts rect's x, y, w, h from the sheet named in rect[4] and places it by anchor and
         // transform; for example frame 55 draws the 6x3 region at (100, 0) of sheet 3.
         g.drawRegion(this.images[rect[4]], rect[0], rect[1], rect[2], rect[3], transform, x, y, anchor);
      }
   }

   public String formatText(String text, int n) {
      // Only the first %U is replaced: "Set %U of %U" with 2 gives "Set 2 of %U", and text without
      // a %U comes back unchanged.
      int at = text.indexOf("%U");
      if (at == -1) {
         return text;
      }

      return text.substring(0, at) + n + text.substring(at + 2);
   }

   public void setProgress(int value) {
      // Clamped at 100 so the bar never outgrows its frame; values below 0 are kept as given.
      this.progress = value > 100 ? 100 : value;
   }

   public void finishLoading() {
      this.loading = false;
      // Play starts with resetRound(false); endRound passes true.
      this.screen.resetRound(false);
   }

   public void update() {
      if (this.loading) {
         // Each loading frame advances one loading step and forces a repaint so the bar moves.
         this.screen.advanceLoad();
         this.canvas.repaint = true;
      } else {
         this.screen.update();
      }
   }

   public void paint(Graphics g) {
      if (!this.loading) {
         this.screen.render(g);
         return;
      }

      // Example: a 176-pixel-wide screen gives a 136-pixel bar, and progress 50 fills 68 pixels of
      // it.
      int barWidth = this.canvas.width - 40;
      g.setClip(0, 0, this.canvas.width, this.canvas.height);
      g.setColor(0);
      g.fillRect(0, 0, this.canvas.width, this.canvas.height);
      g.setColor(16777215);
      g.drawRect(20, this.canvas.centerY - 4, barWidth, 8);
      g.fillRect(20, this.canvas.centerY - 4, barWidth * this.progress / 100, 8);
   }

   public void drawSplash(Graphics g) {
      g.setClip(0, 0, this.canvas.width, this.canvas.height);
      g.setColor(0);
      g.fillRect(0, 0, this.canvas.width, this.canvas.height);
      if (this.images[SPLASH] != null) {
         // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the screen.
         g.drawImage(this.images[SPLASH], this.canvas.centerX, this.canvas.centerY, 3);
      }

      this.canvas.drawText(g, TextTable.get(0), this.canvas.centerX, this.canvas.centerY, 3, -1, 3, false);
   }

   public void endRound() {
      // Only a won match in mode 0 moves the career on; other modes and lost matches just restart
      // the round.
      if (this.screen.mode == 0 && this.screen.matchWon) {
         // careerRound runs 0 to 6 and wraps, so after round 6 it goes back to 0.
         if (this.careerRound == 6) {
            this.careerRound = 0;
         } else {
            ++this.careerRound;
         }

         // the next opponent comes in other clothes
         Side next = this.screen.sides[0];
         // Each of the five clothes slots steps to the next of ten values, wrapping 9 to 0.
         next.clothes0 = (next.clothes0 + 1) % 10;
         next.clothes1 = (next.clothes1 + 1) % 10;
         next.clothes2 = (next.clothes2 + 1) % 10;
         next.clothes3 = (next.clothes3 + 1) % 10;
         next.clothes4 = (next.clothes4 + 1) % 10;
         this.screen.refreshClothes();
      }

      this.screen.resetRound(true);
   }

   public void onQuit() {
      // a FIRE pressed in play must not count as the splash's OK
      this.canvas.clearInput();
      this.screen.unloadAssets();
   }

   public void pause() {
      // Acts only when a confirm or cancel is latched: it clears that input and quitting, resets
      // step and progress to 0 and sets loading, so update runs DuelScreen's loading steps again
      // from the start.
      if (this.canvas.confirmed || this.canvas.cancelled) {
         this.canvas.clearInput();
         this.canvas.quitting = false;
         this.screen.step = 0;
         this.progress = 0;
         this.loading = true;
      }
   }
}
