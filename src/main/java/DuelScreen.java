/*
 * Runs one match screen: assets load one step per advanceLoad call, update runs a phase state
 * machine (0 countdown, 1 live play, 2 game result, 3 match end, 4 replay), and render paints a
 * perspective scene with the HUD on top. Both Side objects and the BoardPanel are ticked from
 * update, and they read and write this object's public fields. projectToScreen is the single
 * 3D-to-2D mapping and returns through the shared screenX and screenY fields, so each caller reads
 * them before the next projection. Player sheets are built from PNG resources by patching their
 * palette chunk with clothing colours and recomputing its CRC.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DuelScreen {
   private final GameCanvas canvas;
   public final GameData gameData;
   /**
    * Next load step for advanceLoad; step 0 is the background and each later step is one image.
    */
   public int step = 0;
   public boolean finished = false;
   /**
    * Set when the whole scene needs repainting; render clears it after painting the background,
    * and setting it on quit lets render paint the scene once more after finishing.
    */
   public boolean dirty = false;
   private boolean promptPending = false;
   public boolean roundOver = false;
   public boolean matchWon = false;
   /**
    * Projection origin on screen: originX is the canvas centre, and originY starts at -19 and is
    * shifted by half the gap between the canvas and background heights once the background loads.
    */
   private int originX;
   private int originY;
   public int screenX;
   public int screenY;
   public int barX;
   /**
    * barY is reset to -1 at the start of each render and set only when the serving side's sprite
    * is positioned, so -1 means no power bar this frame.
    */
   public int barY;
   public int gaugeValue = 0;
   /**
    * Formation code 1 to 4: startTurn picks 1 or 4 from the server, and startRound toggles within
    * the pairs 1/2 and 3/4.
    */
   public int formation = 1;
   public int phase = 0;
   /**
    * Mode 0, 1 or 2: it indexes phaseDurations and picks the title text, and mode 2 shows the
    * skill panel, skips the elapsed wait and never replays.
    */
   public int mode = 0;
   public int skinIndex = 0;
   private boolean assetsReady = false;
   /**
    * netY and the left, mid and right positions below are fixed scenery anchors projected once in
    * the final load step.
    */
   private int netY;
   public Image background = null;
   public int backgroundHeight;
   /**
    * Background resource names; skinIndex picks one and load step 0 reads it as "/" + name +
    * ".png".
    */
   private static final String[] skinNames = new String[]{"Sand_176x208", "Grass_176x208", "Lilac_176x208", "Synth_176x208"};
   /**
    * Clothing colour table read lazily from /Clothes.pal: 2880 bytes used as 288-byte sets indexed
    * by the clothes values, so values 0 to 9 fit; unloadAssets drops it.
    */
   byte[] palette = null;
   private int leftX;
   private int leftY;
   private int midX;
   private int midY;
   private int rightX;
   private int rightY;
   /**
    * Winner of each finished game in order; three slots are enough when the match ends as soon as
    * a side wins its second game.
    */
   private int[] winners = new int[]{-1, -1, -1};
   /**
    * Priority of the message on screen; showMessage ignores lower requests, and -1 after a clear
    * lets any request through.
    */
   private int requestPriority = 0;
   public int messageId = -1;
   private int messageArg = -1;
   private int messageArg2 = 0;
   private int messageTimer = 0;
   /**
    * Countdown length for phase 0, in frameDelta units, indexed by mode.
    */
   public static final int[] phaseDurations = new int[]{3500, 2500, 1000};
   public int timeLeft = 0;
   public int pauseTimer = 0;
   public int followUp = 0;
   public int winnerCount = 0;
   public int roundIndex = 0;
   public int turnCount = 0;
   /**
    * Indexed by roundIndex; with turnCount 0 at reset, lastRound is set at once only where the
    * limit is 1.
    */
   public static final int[] roundLimits = new int[]{1, 2, 3};
   public boolean lastRound = false;
   public boolean bonusRound = false;
   public int scratchA = 0;
   public int scratchB = 0;
   /**
    * Index of the serving side, 0 or 1: render shows that side's power bar and startTurn derives
    * the formation from it.
    */
   public int server = 0;
   public int faults = 0;
   public int extraCounter = 0;
   public boolean timing = false;
   public int pointWinner = 0;
   public int delayTimer = 0;
   /**
    * Time since the start delay ran out, summed in drawHud; outside mode 2 update ends a point
    * once it reaches 2000.
    */
   public int elapsed = 0;
   public int roundTimeout = 0;
   public boolean inputOpen = false;
   public boolean matchOver = false;
   public int matchWinner = 0;
   BoardPanel panel;
   Side[] sides = new Side[2];
   /**
    * One row per skill: column 0 is a TextTable id for the label, 1 counts uses toward the next
    * step, 2 is a copy of 3 taken by resetRound, 3 is progress 0 to 99, 4 counts level-ups since
    * reset and 5 is a blink timer.
    */
   public int[][] skills = new int[][]{{88, 0, 0, 0, 0, 0}, {90, 0, 0, 0, 0, 0}, {92, 0, 0, 0, 0, 0}, {89, 0, 0, 0, 0, 0}, {91, 0, 0, 0, 0, 0}};
   /**
    * Uses needed per progress step, indexed by skill and by stat / 5; the 20 entries cover stats 0
    * to 99, and advanceSkill stops at level 20.
    */
   public static final int[][] skillSteps = new int[][]{{2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100}, {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100}, {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100}, {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100}, {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100}};
   /**
    * Replay ring buffer of 65 records of 11 ints: panel x, y, z, then x, z, pose and pose ticks
    * for sides[0] and sides[1].
    */
   public int[] history = new int[715];
   public int readPos = 0;
   public int writePos = 0;
   public int recordDelay = 0;
   public boolean bounceShown = false;
   public int bounceZ;
   public int bounceX;
   public int bounceY;
   public int bounceTicks;
   /**
    * Glyph runs for a side's score, indexed by GameCanvas.LANGUAGE and then by score 0 to 4; only
    * the fifth run differs between languages.
    */
   public static final int[][][] scoreGlyphs = new int[][][]{
      {{GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_1, GameData.SCORE_DIGIT_5}, {GameData.SCORE_DIGIT_3, GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_4, GameData.SCORE_DIGIT_0}, {GameData.ADV_GLYPH_1, GameData.ADV_GLYPH_4, GameData.ADV_GLYPH_13, GameData.ADV_GLYPH_14}},
      {{GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_1, GameData.SCORE_DIGIT_5}, {GameData.SCORE_DIGIT_3, GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_4, GameData.SCORE_DIGIT_0}, {GameData.ADV_GLYPH_1, GameData.ADV_GLYPH_13, GameData.ADV_GLYPH_3, GameData.ADV_GLYPH_9, GameData.ADV_GLYPH_14}},
      {{GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_1, GameData.SCORE_DIGIT_5}, {GameData.SCORE_DIGIT_3, GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_4, GameData.SCORE_DIGIT_0}, {GameData.ADV_GLYPH_2, GameData.ADV_GLYPH_10, GameData.ADV_GLYPH_11, GameData.ADV_GLYPH_12, GameData.ADV_GLYPH_5, GameData.ADV_GLYPH_7, GameData.ADV_GLYPH_8}},
      {{GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_1, GameData.SCORE_DIGIT_5}, {GameData.SCORE_DIGIT_3, GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_4, GameData.SCORE_DIGIT_0}, {GameData.ADV_GLYPH_2, GameData.ADV_GLYPH_5, GameData.ADV_GLYPH_9, GameData.ADV_GLYPH_12, GameData.ADV_GLYPH_14}},
      {{GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_1, GameData.SCORE_DIGIT_5}, {GameData.SCORE_DIGIT_3, GameData.SCORE_DIGIT_0}, {GameData.SCORE_DIGIT_4, GameData.SCORE_DIGIT_0}, {GameData.ADV_GLYPH_2, GameData.ADV_GLYPH_9, GameData.ADV_GLYPH_12, GameData.ADV_GLYPH_6, GameData.ADV_GLYPH_14}}};
   /**
    * CRC-32 table for PNG chunk checksums, built on the first palette patch and kept afterwards.
    */
   boolean crcReady = false;
   long[] crcTable = new long[256];
   /**
    * Frames of the far player's sheets; each row is source x, source y, width, height, x offset, y
    * offset and a 1-based sheet number, and rows from 47 on serve the alternate sheets.
    */
   public static final int[][] farFrames = new int[][]{{0, 0, 17, 28, 8, 17, 1}, {74, 28, 19, 29, 8, 16, 1}, {0, 57, 20, 29, 10, 17, 1}, {40, 57, 22, 29, 4, 16, 1}, {62, 57, 26, 29, 0, 16, 1}, {40, 0, 24, 30, 2, 15, 3}, {0, 0, 20, 30, 5, 15, 3}, {20, 0, 20, 30, 5, 15, 3}, {0, 31, 16, 31, 11, 16, 3}, {51, 59, 18, 30, 11, 15, 2}, {29, 29, 15, 30, 13, 15, 2}, {69, 59, 18, 30, 15, 15, 2}, {20, 57, 20, 29, 14, 15, 1}, {44, 29, 15, 30, 11, 16, 2}, {64, 0, 15, 31, 11, 16, 3}, {79, 0, 15, 31, 12, 15, 3}, {56, 28, 18, 29, 9, 15, 1}, {16, 31, 23, 33, 4, 11, 3}, {39, 31, 20, 34, 7, 9, 3}, {59, 31, 16, 41, 11, 3, 3}, {59, 29, 16, 30, 11, 15, 2}, {27, 28, 13, 29, 14, 14, 1}, {40, 28, 16, 29, 11, 15, 1}, {61, 0, 27, 28, 7, 15, 1}, {0, 29, 29, 29, 8, 14, 2}, {17, 0, 22, 28, 13, 15, 1}, {0, 0, 28, 29, 8, 14, 2}, {0, 28, 27, 28, 6, 15, 1}, {56, 0, 28, 29, 4, 14, 2}, {39, 0, 22, 28, 5, 15, 1}, {28, 0, 28, 29, 4, 14, 2}, {0, 59, 17, 30, 11, 15, 2}, {17, 59, 17, 30, 11, 15, 2}, {34, 59, 17, 30, 11, 15, 2}, {75, 29, 16, 30, 12, 15, 2}, {91, 0, 20, 28, 7, 16, 4}, {21, 28, 35, 28, 6, 15, 4}, {43, 56, 43, 29, -3, 15, 4}, {0, 0, 29, 14, 4, 31, 4}, {58, 0, 16, 20, 10, 25, 4}, {91, 0, 20, 28, 7, 16, 4}, {0, 28, 21, 28, 14, 16, 4}, {56, 28, 35, 28, 8, 15, 4}, {0, 56, 43, 29, 7, 15, 4}, {29, 0, 29, 16, 8, 29, 4}, {74, 0, 17, 20, 15, 25, 4}, {0, 28, 21, 28, 14, 16, 4}, {0, 0, 16, 27, 9, 18, 1}, {57, 27, 18, 28, 9, 17, 1}, {0, 55, 20, 28, 10, 18, 1}, {40, 55, 22, 28, 4, 17, 1}, {62, 55, 26, 28, 0, 17, 1}, {40, 0, 24, 29, 2, 16, 3}, {0, 0, 20, 29, 5, 16, 3}, {20, 0, 20, 29, 5, 16, 3}, {0, 30, 16, 30, 11, 17, 3}, {50, 57, 18, 29, 11, 16, 2}, {44, 28, 16, 29, 12, 16, 2}, {68, 57, 19, 29, 14, 16, 2}, {20, 55, 20, 28, 14, 16, 1}, {29, 28, 15, 29, 11, 17, 2}, {78, 0, 15, 30, 11, 17, 3}, {64, 0, 14, 30, 13, 16, 3}, {75, 27, 18, 28, 9, 16, 1}, {16, 30, 23, 32, 4, 12, 3}, {39, 30, 20, 33, 7, 10, 3}, {59, 30, 15, 40, 11, 4, 3}, {60, 28, 16, 29, 11, 16, 2}, {27, 27, 13, 28, 14, 15, 1}, {76, 28, 16, 29, 11, 15, 2}, {60, 0, 27, 27, 7, 16, 1}, {0, 0, 28, 28, 8, 15, 2}, {16, 0, 22, 27, 13, 16, 1}, {28, 0, 28, 28, 8, 15, 2}, {0, 27, 27, 27, 7, 16, 1}, {56, 0, 28, 28, 5, 15, 2}, {38, 0, 22, 27, 5, 16, 1}, {0, 28, 29, 28, 3, 15, 2}, {40, 27, 17, 28, 11, 17, 1}, {16, 57, 17, 29, 11, 16, 2}, {33, 57, 17, 29, 11, 16, 2}, {0, 57, 16, 29, 12, 16, 2}, {91, 0, 20, 28, 7, 16, 4}, {21, 28, 35, 28, 6, 15, 4}, {43, 56, 43, 29, -3, 15, 4}, {0, 0, 29, 14, 4, 31, 4}, {58, 0, 16, 20, 10, 25, 4}, {91, 0, 20, 28, 7, 16, 4}, {0, 28, 21, 28, 14, 16, 4}, {56, 28, 35, 28, 8, 15, 4}, {0, 56, 43, 29, 7, 15, 4}, {29, 0, 29, 16, 8, 29, 4}, {74, 0, 17, 20, 15, 25, 4}, {0, 28, 21, 28, 14, 16, 4}};
   /**
    * Same layout as farFrames for the near player; rows from 61 on are used when stats[6] is
    * non-zero.
    */
   public static final int[][] nearFrames = new int[][]{{34, 75, 19, 38, 10, 16, 1}, {93, 75, 21, 38, 10, 16, 1}, {53, 75, 20, 38, 10, 16, 1}, {114, 75, 21, 38, 12, 16, 1}, {42, 0, 25, 38, 12, 16, 2}, {0, 37, 29, 37, 10, 17, 1}, {67, 0, 34, 38, 9, 16, 2}, {111, 78, 25, 41, 9, 12, 2}, {114, 0, 16, 39, 11, 15, 2}, {0, 0, 21, 38, 9, 16, 2}, {0, 39, 21, 39, 8, 15, 2}, {44, 39, 26, 39, 0, 15, 2}, {87, 78, 24, 40, 3, 14, 2}, {48, 0, 18, 45, 10, 8, 3}, {31, 0, 17, 44, 12, 9, 3}, {54, 78, 15, 40, 13, 13, 2}, {85, 37, 16, 38, 15, 15, 1}, {21, 39, 23, 39, 14, 14, 2}, {17, 0, 20, 37, 15, 16, 1}, {0, 46, 14, 49, 12, 4, 3}, {101, 0, 13, 39, 13, 14, 2}, {73, 75, 20, 38, 12, 16, 1}, {21, 0, 21, 38, 12, 16, 2}, {84, 0, 27, 37, 11, 17, 1}, {0, 78, 27, 39, 11, 15, 2}, {60, 0, 24, 37, 14, 16, 1}, {70, 39, 26, 39, 12, 15, 2}, {111, 0, 27, 37, 7, 17, 1}, {27, 78, 27, 39, 7, 15, 2}, {37, 0, 23, 37, 7, 15, 1}, {96, 39, 26, 39, 4, 15, 2}, {0, 75, 17, 38, 10, 15, 1}, {42, 37, 14, 38, 10, 15, 1}, {29, 37, 13, 38, 12, 15, 1}, {70, 37, 15, 38, 11, 15, 1}, {56, 37, 14, 38, 12, 15, 1}, {101, 37, 16, 38, 11, 15, 1}, {117, 37, 16, 38, 11, 15, 1}, {0, 0, 17, 37, 10, 15, 1}, {66, 0, 22, 45, 13, 8, 3}, {87, 51, 26, 46, 14, 7, 3}, {61, 46, 26, 51, 12, 1, 3}, {39, 46, 22, 51, 16, 1, 3}, {14, 46, 25, 50, 16, 2, 3}, {69, 78, 18, 40, 14, 13, 2}, {0, 0, 15, 43, 11, 10, 3}, {15, 0, 16, 44, 13, 9, 3}, {88, 0, 17, 46, 14, 7, 3}, {17, 75, 17, 38, 14, 15, 1}, {0, 31, 19, 31, 11, 21, 4}, {0, 62, 42, 40, -1, 11, 4}, {19, 31, 52, 31, -11, 20, 4}, {30, 0, 30, 16, 5, 36, 4}, {60, 0, 19, 23, 9, 28, 4}, {0, 31, 19, 31, 11, 21, 4}, {99, 0, 19, 31, 9, 21, 4}, {42, 62, 42, 41, -1, 10, 4}, {71, 31, 53, 31, -4, 20, 4}, {0, 0, 30, 16, 2, 36, 4}, {79, 0, 20, 23, 11, 28, 4}, {99, 0, 19, 31, 9, 21, 4}, {96, 36, 19, 36, 10, 18, 1}, {20, 72, 21, 36, 10, 18, 1}, {115, 36, 20, 36, 10, 18, 1}, {41, 72, 21, 36, 12, 18, 1}, {104, 72, 25, 36, 12, 18, 1}, {106, 0, 28, 36, 10, 18, 2}, {0, 36, 34, 36, 9, 18, 2}, {0, 0, 25, 39, 9, 14, 3}, {49, 36, 16, 37, 11, 17, 2}, {62, 72, 21, 36, 9, 18, 1}, {65, 36, 21, 37, 8, 17, 2}, {0, 73, 26, 37, 0, 17, 2}, {82, 73, 24, 38, 3, 16, 2}, {71, 0, 18, 43, 10, 10, 3}, {55, 0, 16, 42, 13, 11, 3}, {26, 73, 15, 38, 13, 15, 2}, {14, 36, 16, 36, 15, 17, 1}, {59, 73, 23, 38, 14, 15, 2}, {16, 0, 20, 35, 15, 18, 1}, {26, 44, 14, 47, 12, 6, 3}, {84, 0, 13, 36, 13, 17, 1}, {0, 72, 20, 36, 12, 18, 1}, {83, 72, 21, 36, 12, 18, 1}, {52, 0, 27, 36, 11, 18, 2}, {0, 0, 26, 36, 11, 18, 2}, {36, 0, 24, 35, 14, 18, 1}, {86, 36, 25, 37, 12, 17, 2}, {79, 0, 27, 36, 7, 18, 2}, {26, 0, 26, 36, 8, 18, 2}, {60, 0, 24, 35, 6, 17, 1}, {106, 73, 26, 38, 4, 16, 2}, {62, 36, 17, 36, 9, 17, 1}, {0, 36, 14, 36, 10, 17, 1}, {97, 0, 13, 36, 12, 17, 1}, {34, 36, 15, 37, 11, 16, 2}, {110, 0, 13, 36, 12, 17, 1}, {30, 36, 16, 36, 11, 17, 1}, {46, 36, 16, 36, 11, 17, 1}, {0, 0, 16, 35, 10, 17, 1}, {89, 0, 22, 43, 13, 10, 3}, {0, 44, 26, 44, 14, 9, 3}, {87, 44, 26, 49, 12, 3, 3}, {40, 44, 22, 48, 16, 4, 3}, {62, 44, 25, 48, 16, 4, 3}, {41, 73, 18, 38, 14, 15, 2}, {25, 0, 15, 41, 11, 12, 3}, {40, 0, 15, 42, 13, 11, 3}, {111, 0, 17, 44, 14, 9, 3}, {79, 36, 17, 36, 14, 17, 1}, {0, 31, 19, 31, 11, 21, 4}, {0, 62, 42, 40, -1, 11, 4}, {19, 31, 52, 31, -11, 20, 4}, {30, 0, 30, 16, 5, 36, 4}, {60, 0, 19, 23, 9, 28, 4}, {0, 31, 19, 31, 11, 21, 4}, {99, 0, 19, 31, 9, 21, 4}, {42, 62, 42, 41, -1, 10, 4}, {71, 31, 53, 31, -4, 20, 4}, {0, 0, 30, 16, 2, 36, 4}, {79, 0, 20, 23, 11, 28, 4}, {99, 0, 19, 31, 9, 21, 4}};
   /**
    * First frame row of each pose; the drawn row is this plus poseTicks >> 4, and poseLengths
    * gives how many rows each pose spans.
    */
   public static final int[] poseFrames = new int[]{0, 3, 3, 3, 10, 10, 10, 16, 23, 27, 31, 31, 35, 35, 39, 44, 49, 54};
   public static final int[] poseLengths = new int[]{3, 6, 6, 6, 6, 6, 6, 7, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6};
   public static final int[] poseSpeeds = new int[]{4, 5, 7, 9, 4, 6, 8, 7, 10, 10, 10, 10, 10, 10, 8, 5, 8, 8};

   /**
    * The panel is created first because each Side is given it; sides[0] is drawn as the far player
    * and sides[1] as the near one.
    */
   public DuelScreen(GameCanvas canvas) {
      this.canvas = canvas;
      this.gameData = canvas.gameData;
      this.originX = this.canvas.centerX;
      this.originY = -19;
      this.panel = new BoardPanel(canvas, this);
      this.sides[0] = new Side(canvas, this, this.panel, true, true);
      this.sides[1] = new Side(canvas, this, this.panel, false, false);
   }

   public void persistState(DataInputStream in, DataOutputStream out, boolean saving) throws IOException {
   }

   /**
    * Call until it returns true; each call runs one step and reports step * (100 / image count +
    * 1) percent, so with 20 images each step adds 6, and the last step forces 100 and calls
    * finishLoading.
    */
   public boolean advanceLoad() {
      boolean done = this.loadAsset(this.step);
      if (!done) {
         this.canvas.gameData.setProgress(this.step * (100 / (GameData.IMAGE_COUNT - GameData.FIRST_IMAGE) + 1));
         ++this.step;
      } else {
         this.canvas.gameData.setProgress(100);
         this.canvas.gameData.finishLoading();
      }

      System.gc();
      return done;
   }

   /**
    * Step 0 loads the background, step n loads image FIRST_IMAGE + n - 1, and the step after the
    * last image projects the scenery and returns true. Slots already filled are skipped, so
    * repeated calls rebuild nothing.
    */
   public boolean loadAsset(int step) {
      boolean done = false;
      int index = GameData.FIRST_IMAGE + (step - 1);

      try {
         // Each step first collects garbage, yields and sleeps 100 ms, spreading the load over
         // separate calls.
         System.gc();
         Thread.yield();

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         if (step != 0) {
            if (index < GameData.IMAGE_COUNT) {
               if (this.gameData.images[index] == null) {
                  // Of each pair of sheet ranges only one is built, the near pair by stats[6] and
                  // the far pair by clothesLevel; the draw methods pick their base by the same
                  // tests, so they read the built range.
                  if (index >= GameData.FIRST_LEFT && index <= GameData.LAST_LEFT) {
                     if (this.gameData.stats[6] == 0) {
                        // imageSizes holds byte counts for the patcher's read buffer: near sheets
                        // start at entry 1, far at 5, alternate near at 10 and alternate far at
                        // 14.
                        this.gameData.images[index] = this.buildPlayerImage(true, GameData.imageNames[index], GameData.imageSizes[1 + (index - GameData.FIRST_LEFT)], this.sides[1].clothes0, this.sides[1].clothes1, this.sides[1].clothes2, this.sides[1].clothes3, this.sides[1].clothes4);
                     }
                  } else if (index >= GameData.FIRST_RIGHT && index <= GameData.LAST_RIGHT) {
                     if (this.gameData.stats[6] != 0) {
                        this.gameData.images[index] = this.buildPlayerImage(true, GameData.imageNames[index], GameData.imageSizes[10 + (index - GameData.FIRST_RIGHT)], this.sides[1].clothes0, this.sides[1].clothes1, this.sides[1].clothes2, this.sides[1].clothes3, this.sides[1].clothes4);
                     }
                  } else if (index >= GameData.FIRST_SIDE && index <= GameData.LAST_SIDE) {
                     if (this.gameData.clothesLevel < 10) {
                        this.gameData.images[index] = this.buildPlayerImage(false, GameData.imageNames[index], GameData.imageSizes[5 + (index - GameData.FIRST_SIDE)], this.sides[0].clothes0, this.sides[0].clothes1, this.sides[0].clothes2, this.sides[0].clothes3, this.sides[0].clothes4);
                     }
                  } else if (index >= GameData.FIRST_SIDE_ALT && index <= GameData.LAST_SIDE_ALT) {
                     if (this.gameData.clothesLevel >= 10) {
                        this.gameData.images[index] = this.buildPlayerImage(false, GameData.imageNames[index], GameData.imageSizes[14 + (index - GameData.FIRST_SIDE_ALT)], this.sides[0].clothes0, this.sides[0].clothes1, this.sides[0].clothes2, this.sides[0].clothes3, this.sides[0].clothes4);
                     }
                  } else {
                     // Other images load unchanged; a failed load leaves the slot null, and the
                     // draw code checks for null.
                     try {
                        this.gameData.images[index] = Image.createImage(GameData.imageNames[index]);
                     } catch (Exception e) {
                        this.gameData.images[index] = null;
                     }
                  }
               }
            } else {
               // Final step: the net anchor is the projected origin plus a quarter of the top
               // sprite's height, and the three scenery sprites add an eighth or a third of their
               // heights to their projected y.
               this.projectToScreen(0, 0, 0);
               this.netY = this.screenY + (GameData.frameTable[GameData.TOP_SPRITE][3] >> 2);
               this.projectToScreen(-4480, 0, 0);
               this.leftX = this.screenX;
               this.leftY = this.screenY + (GameData.frameTable[GameData.LEFT_SPRITE][3] >> 3);
               this.projectToScreen(-3680, 0, 800);
               this.midX = this.screenX;
               this.midY = this.screenY + GameData.frameTable[GameData.MID_SPRITE][3] / 3;
               this.projectToScreen(3680, 0, -640);
               this.rightX = this.screenX;
               this.rightY = this.screenY + GameData.frameTable[GameData.RIGHT_SPRITE][3] / 3;
               // assetsReady gates unloadAssets, so unloading is a no-op until this step has run.
               this.assetsReady = true;
               done = true;
            }
         } else {
            try {
               // render centres the background, so originY moves by half the height gap; a 208
               // canvas and 176 background give -19 + 16 = -3.
               this.background = Image.createImage("/" + skinNames[this.skinIndex] + ".png");
               this.backgroundHeight = this.background.getHeight();
               this.originY = -19;
               this.originY += this.canvas.height - this.backgroundHeight >> 1;
            } catch (Exception e) {
               // Without a background, height 0 makes render paint the whole canvas black and
               // originY stays -19.
               this.backgroundHeight = 0;
            }
         }
      } catch (Exception e) {
      }

      return done;
   }

   /**
    * Runs only after a completed load; it drops every image from FIRST_IMAGE on plus the
    * background and palette, so the next buildPlayerImage reads the palette again.
    */
   public void unloadAssets() {
      if (this.assetsReady) {
         this.assetsReady = false;
         System.gc();
         this.background = null;
         this.palette = null;

         for(int i = GameData.FIRST_IMAGE; i < GameData.IMAGE_COUNT; ++i) {
            this.gameData.images[i] = null;
         }

         System.gc();
         Thread.yield();

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

   }

   /**
    * Starts a new match: it clears games, misses and counters, the game winners, messages and
    * per-round skill data, picks the first server (side 0 in mode 2, else side 1) and starts the
    * first game via startTurn.
    */
   public void resetRound(boolean restart) {
      this.canvas.sound.stop();
      this.canvas.busy = true;
      this.roundOver = false;
      this.promptPending = false;
      this.phase = 0;
      // Phase 0 counts timeLeft down from the mode's duration before play starts.
      this.timeLeft = phaseDurations[this.mode];
      this.matchWon = false;
      this.finished = false;
      // frameDelta is zeroed so the first update subtracts no time that passed before the reset.
      this.canvas.frameDelta = 0L;
      this.bounceShown = false;

      int i;
      for(i = 0; i < 2; ++i) {
         this.sides[i].gamesWon = 0;
         this.sides[i].misses = 0;

         for(int j = 0; j < 6; ++j) {
            this.sides[i].counters[j] = 0;
         }
      }

      this.winnerCount = 0;
      this.turnCount = 0;
      // With turnCount 0 this sets lastRound only when roundLimits[roundIndex] is 1, i.e.
      // roundIndex 0.
      if (this.turnCount + 1 >= roundLimits[this.roundIndex]) {
         this.lastRound = true;
      } else {
         this.lastRound = false;
      }

      this.bonusRound = false;
      this.roundTimeout = 1000;
      if (this.mode == 2) {
         this.server = 0;
      } else {
         this.server = 1;
      }

      this.messageId = -1;
      this.messageArg = -1;
      this.messageTimer = 0;
      this.requestPriority = 0;

      for(i = 0; i < 3; ++i) {
         this.winners[i] = -1;
      }

      for(i = 0; i < 5; ++i) {
         this.skills[i][4] = 0;
         this.skills[i][5] = 0;
         // Column 2 keeps the progress as it stood when the match started.
         this.skills[i][2] = this.skills[i][3];
      }

      this.startTurn();
   }

   /**
    * Starts a game: scores begin at 0, or 100 in a bonus round, the formation follows the server
    * (1 for side 0, 4 for side 1), and startRound keeps it for the first point. The clear request
    * that follows has priority 0, so it only removes a message of priority 0 or lower.
    */
   private void startTurn() {
      int startScore = 0;
      if (this.bonusRound) {
         startScore = 100;
      }

      int i;
      for(i = 0; i < 2; ++i) {
         this.sides[i].score = startScore;
      }

      if (this.server == 0) {
         this.formation = 1;
      } else {
         this.formation = 4;
      }

      this.faults = 0;
      this.startRound(true);
      this.showMessage(-1, -1, 0, 0, 0);
   }

   /**
    * Called once per frame: phase 0 counts down with both sides held idle, 1 runs play and records
    * replay data, 2 waits for a key after a game, 3 waits after the match, 4 replays the last
    * point. A quit request is handled after any phase.
    */
   public void update() {
      if (this.finished) {
         this.canvas.repaint = true;
         this.canvas.gameData.pause();
      } else {
         this.canvas.repaint = true;
         switch(this.phase) {
         case 0:
            this.tickTimers();
            this.timeLeft = (int)(this.timeLeft - this.canvas.frameDelta);
            if (this.timeLeft <= 0) {
               this.phase = 1;
               this.dirty = true;
            }

            this.sides[0].setPose(Side.IDLE, false);
            // poseTicks 16 selects the second idle frame, since the frame offset is poseTicks >>
            // 4.
            this.sides[0].poseTicks = 16;
            this.sides[1].setPose(Side.IDLE, false);
            this.sides[1].poseTicks = 16;
            break;
         case 1:
            // While a prompt is pending only timers run, freezing sides and panel until tickTimers
            // clears it.
            if (this.promptPending) {
               this.tickTimers();
               break;
            }

            // Sides move, then the panel, then timers, and only then is the state recorded, so
            // each replay record holds the positions after this update.
            this.sides[0].tick(0);
            this.sides[1].tick(1);
            this.panel.advance();
            this.tickTimers();
            this.recordState();
            // A point is over when the panel has nothing pending and, outside mode 2, elapsed has
            // reached 2000; elapsed only grows inside drawHud after the start delay, so this wait
            // depends on render running.
            if (this.panel.pending == 0 && (this.mode == 2 || this.elapsed >= 2000)) {
               boolean replay = false;
               // Only a point won by a human side outside mode 2 is replayed; otherwise the next
               // point starts at once, keeping the formation when exactly one fault was made.
               if (this.mode != 2 && !this.sides[this.pointWinner].cpu) {
                  replay = true;
               }

               if (replay) {
                  this.canvas.clearInput();
                  this.phase = 4;
                  this.dirty = true;
               } else {
                  this.startRound(this.faults == 1);
               }
            }
            break;
         case 2:
            this.sides[0].tick(0);
            this.sides[1].tick(1);
            this.panel.advance();
            this.tickTimers();
            // Both sides are finished before leaving the result screen; after the match-deciding
            // game the end message shows, otherwise service passes to the other side ((server + 1)
            // & 1) and a new game starts.
            if (this.canvas.confirmed || this.canvas.cancelled) {
               this.canvas.clearInput();
               this.sides[0].finish();
               this.sides[1].finish();
               if (this.matchOver) {
                  if (!this.sides[this.matchWinner].cpu) {
                     // 153 when the human side won the match, 154 otherwise, both at priority 3
                     // for 6000.
                     this.showMessage(153, -1, this.canvas.centerY, 6000, 3);
                  } else {
                     this.showMessage(154, -1, this.canvas.centerY, 6000, 3);
                  }

                  this.phase = 3;
                  this.pauseTimer = 5000;
               } else {
                  this.phase = 1;
                  ++this.server;
                  this.server &= 1;
                  this.startTurn();
               }
            }
            break;
         case 3:
            this.sides[0].tick(0);
            this.sides[1].tick(1);
            this.panel.advance();
            this.tickTimers();
            // Ends after 5000 or on any key; the input flags and busy are cleared before
            // GameData.endRound takes over.
            this.pauseTimer = (int)(this.pauseTimer - this.canvas.frameDelta);
            if (this.pauseTimer > 0 && !this.canvas.confirmed && !this.canvas.cancelled) {
               break;
            }

            this.canvas.confirmed = false;
            this.canvas.cancelled = false;
            this.canvas.busy = false;
            this.canvas.gameData.endRound();
            break;
         case 4:
            // Plays back one recorded frame per update; a key or the end of the buffer returns to
            // play, and startRound then reinitialises sides and panel over the replayed positions.
            boolean replayDone = this.replayState();
            if (replayDone || this.canvas.confirmed || this.canvas.cancelled) {
               this.canvas.clearInput();
               this.sides[0].finish();
               this.sides[1].finish();
               this.phase = 1;
               this.startRound(this.faults == 1);
            }
         }

         // Checked after the phase logic, so a quit in any phase switches to the finished screen
         // on this frame.
         if (this.canvas.quitting) {
            this.canvas.cancelled = false;
            this.canvas.quitting = false;
            this.finished = true;
            this.gameData.onQuit();
            this.canvas.repaint = true;
            this.dirty = true;
         }

      }
   }

   /**
    * Draws back to front by depth against the far side's posZ, the net plane at z 0 and the near
    * side's posZ: items beyond the far player, the far player, items between it and the net, the
    * net and scenery, items between the net and the near player, the near player, then items in
    * front. The bounce mark and the panel each fall into a slot by their own z.
    */
   public void render(Graphics g) {
      if (!this.finished || this.dirty) {
         this.barY = -1;
         g.setClip(0, 0, this.canvas.width, this.canvas.height);
         // Each black band is as tall as the whole gap; the centred background then covers their
         // inner parts, leaving the margins black.
         if (this.backgroundHeight < this.canvas.height) {
            int border = this.canvas.height - this.backgroundHeight;
            g.setColor(0);
            g.fillRect(0, 0, this.canvas.width, border);
            g.fillRect(0, this.canvas.height - border, this.canvas.width, border);
         }

         if (this.background != null) {
            // Anchor 3 is HCENTER|VCENTER, centring the background on the canvas.
            g.drawImage(this.background, this.canvas.centerX, this.canvas.height >> 1, 3);
         }

         this.dirty = false;
         // The panel's rectangle is centred on its projected position and stored on the panel for
         // its own draw; only its top half is blacked out here.
         this.projectToScreen(this.panel.posX, 0, this.panel.posZ);
         this.screenX -= this.panel.width >> 1;
         this.screenY -= this.panel.height >> 1;
         this.panel.screenX = this.screenX;
         this.panel.screenY = this.screenY;
         g.setColor(0);
         g.fillRect(this.screenX, this.screenY, this.panel.width, this.panel.height >> 1);
         if (this.bounceZ > this.sides[0].posZ) {
            this.drawBounce(g);
         }

         if (this.panel.posZ > this.sides[0].posZ) {
            this.panel.draw(g);
         }

         this.drawFarPlayer(g);
         if (this.bounceZ <= this.sides[0].posZ && this.bounceZ > 0) {
            this.drawBounce(g);
         }

         if (this.panel.posZ <= this.sides[0].posZ && this.panel.posZ > 0) {
            this.panel.draw(g);
         }

         g.setClip(0, 0, this.canvas.width, this.canvas.height);
         if (this.gameData.images[GameData.NET] != null) {
            // Anchor 33 is HCENTER|BOTTOM, so the net and the scenery sprites stand on their
            // computed y.
            g.drawImage(this.gameData.images[GameData.NET], this.canvas.centerX, this.netY, 33);
         }

         this.gameData.drawFrame(g, GameData.MID_SPRITE, this.midX, this.midY, 0, 33);
         this.gameData.drawFrame(g, GameData.RIGHT_SPRITE, this.rightX, this.rightY, 0, 33);
         this.gameData.drawFrame(g, GameData.LEFT_SPRITE, this.leftX, this.leftY, 0, 33);
         if (this.bounceZ <= 0 && this.bounceZ >= this.sides[1].posZ) {
            this.drawBounce(g);
         }

         if (this.panel.posZ <= 0 && this.panel.posZ >= this.sides[1].posZ) {
            this.panel.draw(g);
         }

         this.drawNearPlayer(g);
         if (this.bounceZ <= this.sides[1].posZ) {
            this.drawBounce(g);
         }

         if (this.panel.posZ <= this.sides[1].posZ) {
            this.panel.draw(g);
         }

         this.drawHud(g);
         // The power bar appears only for a human server in state 1 or 2, and only if that side's
         // sprite set barX and barY during this render.
         if (!this.sides[this.server].cpu && this.barY != -1 && this.gaugeValue > 0 && (this.sides[this.server].state == 1 || this.sides[this.server].state == 2)) {
            // Fill in pixels out of 35: gaugeValue 800 gives (800 >> 4) * 35 / 100 = 17. From 1440
            // on the bar is forced full and alternates colour on odd and even frames.
            int fill = (this.gaugeValue >> 4) * 35 / 100;
            if (fill > 35) {
               fill = 35;
            }

            g.setClip(0, 0, this.canvas.width, this.canvas.height);
            g.setColor(0);
            g.fillRect(this.barX, this.barY, 7, 35);
            if (this.gaugeValue >= 1440) {
               fill = 35;
               if ((GameCanvas.FRAME_COUNT & 1) == 0) {
                  g.setColor(16711680);
               } else {
                  g.setColor(16776960);
               }
            } else {
               g.setColor(16752640);
            }

            g.fillRect(this.barX, this.barY + 35 - fill, 7, fill);
            g.setColor(16777215);
            g.drawRect(this.barX, this.barY, 7, 35);
         }

         if (!this.finished) {
            g.setColor(0);
            int leftKey = -1;
            // The left soft key is offered on the result screens while no message shows, and
            // always during a replay.
            if (this.phase == 2 && this.messageId == -1 || this.phase == 3 && this.messageId == -1 || this.phase == 4) {
               leftKey = GameCanvas.SOFTKEY_LEFT;
            }

            this.canvas.drawHint(g, leftKey, GameCanvas.SOFTKEY_RIGHT);
         }
      }

      // Once finished the splash is drawn on every call; the scene above is painted again only
      // while dirty is set.
      if (this.finished) {
         this.canvas.gameData.drawSplash(g);
         this.canvas.drawHint(g, GameCanvas.HINT_PRESS, GameCanvas.HINT_OK);
      }

   }

   /**
    * Picks a frame row from pose and ticks, shifts it past the win poses the sheet lacks, moves 47
    * rows on for the alternate sheets, and draws that sheet clipped to the frame. Example: pose 0
    * with poseTicks 16 gives row 1, sheet base + 0, a 19x29 clip placed 8 right and 16 down from
    * the anchor.
    */
   private void drawFarPlayer(Graphics g) {
      int frame = poseFrames[this.sides[0].pose] + (this.sides[0].poseTicks >> 4);
      int base = GameData.FIRST_SIDE;
      // this sprite sheet has no frames for the three win poses, so later steps shift down
      if (this.sides[0].pose == Side.END_POSE || this.sides[0].pose == Side.TRAILING_POSE) {
         frame -= poseLengths[Side.CELEBRATE_POSE] + poseLengths[Side.FINAL_WIN_POSE] + poseLengths[Side.WIN_POSE];
      }

      if (this.gameData.clothesLevel >= 10) {
         base = GameData.FIRST_SIDE_ALT;
         frame += 47;
      }

      if (this.gameData.images[base + farFrames[frame][6] - 1] != null) {
         this.projectToScreen(this.sides[0].posX, 0, this.sides[0].posZ);
         // The anchor is 19 left of and 43 above the projected foot point; drawHud places the name
         // labels from it.
         this.screenX -= 19;
         this.screenY -= 43;
         this.sides[0].anchorX = this.screenX;
         this.sides[0].anchorY = this.screenY;
         if (0 == this.server) {
            // When this side serves, the 7-pixel-wide bar starts 22 right of the anchor and 17
            // above it.
            this.barX = this.screenX + 29 - 7;
            this.barY = this.screenY - 17;
         }

         this.screenX += farFrames[frame][4];
         this.screenY += farFrames[frame][5];
         // Frames wholly off the canvas are skipped; the clip limits drawing to the frame, so the
         // whole sheet is drawn shifted back by the frame's source position.
         if (this.screenX > -farFrames[frame][2] && this.screenX < this.canvas.width && this.screenY > -farFrames[frame][3] && this.screenY < this.canvas.height) {
            g.setClip(this.screenX, this.screenY, farFrames[frame][2], farFrames[frame][3]);
            g.drawImage(this.gameData.images[base + farFrames[frame][6] - 1], this.screenX - farFrames[frame][0], this.screenY - farFrames[frame][1], 20);
         }
      }

   }

   /**
    * Same scheme as drawFarPlayer for sides[1]: the sheet set follows stats[6] with 61 rows per
    * set, the anchor is 22 left of and 51 above the projected point, and the bar starts 33 right
    * of it.
    */
   private void drawNearPlayer(Graphics g) {
      int frame = poseFrames[this.sides[1].pose] + (this.sides[1].poseTicks >> 4);
      int base = GameData.FIRST_LEFT;
      if (this.gameData.stats[6] != 0) {
         base = GameData.FIRST_RIGHT;
         frame += 61;
      }

      if (this.gameData.images[base + nearFrames[frame][6] - 1] != null) {
         this.projectToScreen(this.sides[1].posX, 0, this.sides[1].posZ);
         this.screenX -= 22;
         this.screenY -= 51;
         this.sides[1].anchorX = this.screenX;
         this.sides[1].anchorY = this.screenY;
         if (1 == this.server) {
            this.barX = this.screenX + 40 - 7;
            this.barY = this.screenY - 17;
         }

         this.screenX += nearFrames[frame][4];
         this.screenY += nearFrames[frame][5];
         if (this.screenX > -nearFrames[frame][2] && this.screenX < this.canvas.width && this.screenY > -nearFrames[frame][3] && this.screenY < this.canvas.height) {
            g.setClip(this.screenX, this.screenY, nearFrames[frame][2], nearFrames[frame][3]);
            g.drawImage(this.gameData.images[base + nearFrames[frame][6] - 1], this.screenX - nearFrames[frame][0], this.screenY - nearFrames[frame][1], 20);
         }
      }

   }

   /**
    * Prepares the next point: it flips the formation unless told to keep it, resets timing and
    * replay history, reinitialises both sides and the panel, then announces a 3-3 tie or a game
    * point. On equal scores side 1 counts as leader.
    */
   public void startRound(boolean keepFormation) {
      this.dirty = true;
      if (!keepFormation) {
         this.faults = 0;
         if (this.formation == 1) {
            this.formation = 2;
         } else if (this.formation == 2) {
            this.formation = 1;
         } else if (this.formation == 3) {
            this.formation = 4;
         } else if (this.formation == 4) {
            this.formation = 3;
         }
      }

      this.timing = false;
      this.delayTimer = 2000;
      this.elapsed = 0;
      this.inputOpen = false;
      this.matchOver = false;
      this.resetHistory();
      this.sides[0].init(0);
      this.sides[1].init(1);
      this.panel.reset();
      int leader;
      if (this.sides[0].score > this.sides[1].score) {
         leader = 0;
      } else {
         leader = 1;
      }

      int trailer = leader + 1 & 1;
      boolean gamePoint = false;
      if (!this.bonusRound) {
         // Normal scoring: 3-3 shows message 147, and a side at 3 facing fewer than 3, or any side
         // at 4, makes a game point; 3-1 and 4-3 are game points, 2-2 is not.
         if (this.sides[0].score == 3 && this.sides[1].score == 3) {
            this.showMessage(147, -1, this.canvas.centerY, 2000, 1);
         } else if ((this.sides[0].score != 3 || this.sides[1].score >= 3) && (this.sides[1].score != 3 || this.sides[0].score >= 3) && this.sides[0].score != 4 && this.sides[1].score != 4) {
            gamePoint = false;
         } else {
            gamePoint = true;
         }
      } else if (this.sides[leader].score >= 106 && this.sides[trailer].score <= this.sides[leader].score - 1) {
         gamePoint = true;
      }

      if (gamePoint) {
         // Message 151 when the leader already holds a game, else 149; priority 3 keeps lower
         // requests from replacing it.
         if (this.sides[leader].gamesWon == 1) {
            this.showMessage(151, -1, this.canvas.centerY, 2000, 3);
         } else {
            this.showMessage(149, -1, this.canvas.centerY, 2000, 3);
         }
      }

   }

   /**
    * Ends a game: the higher score wins (ties go to side 1), the win is recorded in winners and
    * gamesWon, and a side's second game ends the match. Update moves to phase 2, and the poses and
    * states shown on the result screen are set here.
    */
   public void awardGame() {
      boolean extraWin = false;
      this.inputOpen = false;
      this.matchOver = false;
      this.timing = false;
      int winner;
      if (this.sides[0].score > this.sides[1].score) {
         winner = 0;
      } else {
         winner = 1;
      }

      int loser = winner + 1 & 1;
      this.canvas.clearInput();
      this.phase = 2;
      this.pauseTimer = 4000;
      this.inputOpen = true;
      this.winners[this.winnerCount] = winner;
      ++this.winnerCount;
      ++this.sides[winner].gamesWon;
      if (this.sides[winner].gamesWon == 2) {
         this.matchOver = true;
         this.matchWinner = winner;
         if (!this.sides[winner].cpu) {
            this.matchWon = true;
         }
      }

      this.canvas.sound.play(SoundIds.GAME_WON, 64, 1);
      // A side-1 win sets states 7 and 6 and, at match end, a win pose with followUp 5 in career
      // round 6 of mode 0 or 3 otherwise; a side-0 win leaves both sides idle in state 6.
      if (winner == 1) {
         this.sides[winner].state = 7;
         this.sides[loser].state = 6;
         this.followUp = 0;
         if (this.matchOver) {
            if (this.canvas.gameData.careerRound == 6 && this.mode == 0) {
               this.sides[winner].setPose(Side.FINAL_WIN_POSE, true);
               this.followUp = 5;
            } else {
               this.sides[winner].setPose(Side.WIN_POSE, true);
               this.followUp = 3;
            }
         } else if (extraWin) {
            this.sides[winner].setPose(Side.WIN_POSE, true);
            this.followUp = 2;
         }
      } else {
         this.sides[0].state = 6;
         this.sides[0].setPose(Side.IDLE, true);
         this.sides[1].state = 6;
         this.sides[1].setPose(Side.IDLE, true);
      }

   }

   /**
    * Shifts the point by the camera offsets (z + 29884, y - 16542), rotates it by angle 138 with
    * GameCanvas.cos and sin, shifting the products right by 10, then divides by depth with factors
    * 690 for x and 517 for y. Larger x moves left on screen because x is subtracted from the
    * origin.
    */
   public void projectToScreen(int x, int y, int z) {
      final short angle = 138;
      int depth = z + 29884;
      int height = y - 16542;
      int rotatedDepth = depth * GameCanvas.cos(angle) - height * GameCanvas.sin(angle) >> 10;
      int rotatedHeight = height * GameCanvas.cos(angle) + depth * GameCanvas.sin(angle) >> 10;
      // A zero depth is bumped to 1 so the divisions below never divide by zero.
      if (rotatedDepth == 0) {
         ++rotatedDepth;
      }

      this.screenX = this.originX - x * 690 / rotatedDepth;
      this.screenY = this.originY - rotatedHeight * 517 / rotatedDepth;
      // height + 16542 is the input y, so this adds y * 517 / depth, placing the point by its own
      // height above the rotated ground position.
      this.screenY += (height + 16542) * 517 / rotatedDepth;
   }

   /**
    * Accepts a request only at or above the current priority. id -1 clears the message and drops
    * the priority to -1 so the next request of any priority is taken; any other id holds its
    * priority until tickTimers expires it after duration.
    */
   public void showMessage(int id, int arg, int arg2, int duration, int priority) {
      if (priority >= this.requestPriority) {
         // A repaint is requested when a message appears where none was shown.
         if (this.messageId == -1) {
            this.dirty = true;
         }

         this.messageId = id;
         this.messageArg = arg;
         this.messageArg2 = arg2;
         this.messageTimer = duration;
         if (id == -1) {
            this.requestPriority = -1;
            this.dirty = true;
         } else {
            this.requestPriority = priority;
         }

      }
   }

   /**
    * Draws the active message centred on the canvas in the bitmap font, adding a second line one
    * and a half glyph heights lower when messageArg is set.
    */
   public void drawMessage(Graphics g) {
      if (this.messageId != -1) {
         int y = this.canvas.centerY - (GameData.frameTable[GameData.LETTER_A][3] >> 1);
         this.drawText(g, TextTable.get(this.messageId), this.canvas.centerX, y, 17);
         if (this.messageArg != -1) {
            int secondY = y + (GameData.frameTable[GameData.LETTER_A][3] + (GameData.frameTable[GameData.LETTER_A][3] >> 1));
            this.drawText(g, TextTable.get(this.messageId), this.canvas.centerX, secondY, 17);
         }
      }

   }

   /**
    * Sums glyph frame widths: a space uses SPACE, four accented capitals and the period have their
    * own glyphs, A to Z map to consecutive frames from LETTER_A, and any other character,
    * lowercase included, adds nothing and is not drawn by drawText.
    */
   public int measureText(String text) {
      int length = text.length();
      int width = 0;

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         if (ch == ' ') {
            width += GameData.frameTable[GameData.SPACE][2];
         } else {
            int glyph = -1;
            if (ch == '\u00c9') {
               glyph = GameData.GLYPH_E_ACUTE;
            } else if (ch == '\u00c0') {
               glyph = GameData.GLYPH_A_GRAVE;
            } else if (ch == '\u00dc') {
               glyph = GameData.GLYPH_U_UMLAUT;
            } else if (ch == '\u00d3') {
               glyph = GameData.GLYPH_O_ACUTE;
            } else if (ch == '.') {
               glyph = GameData.GLYPH_PERIOD;
            } else if (ch >= 'A' && ch <= 'Z') {
               glyph = GameData.LETTER_A + (ch - 'A');
            }

            if (glyph != -1) {
               width += GameData.frameTable[glyph][2];
            }
         }
      }

      return width;
   }

   /**
    * Anchor bits follow Graphics: HCENTER (1) shifts x left by half the measured width, RIGHT (8)
    * by all of it; glyphs are then drawn left to right with measureText's mapping. Nothing is
    * drawn until the font image is loaded.
    */
   public void drawText(Graphics g, String text, int x, int y, int anchor) {
      if (this.gameData.images[GameData.TEXT_FONT] != null) {
         if ((anchor & 1) != 0) {
            x -= this.measureText(text) >> 1;
         } else if ((anchor & 8) != 0) {
            x -= this.measureText(text);
         }

         int length = text.length();

         for(int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            if (ch == ' ') {
               x += GameData.frameTable[GameData.SPACE][2];
            } else {
               int glyph = -1;
               if (ch == '\u00c9') {
                  glyph = GameData.GLYPH_E_ACUTE;
               } else if (ch == '\u00c0') {
                  glyph = GameData.GLYPH_A_GRAVE;
               } else if (ch == '\u00dc') {
                  glyph = GameData.GLYPH_U_UMLAUT;
               } else if (ch == '\u00d3') {
                  glyph = GameData.GLYPH_O_ACUTE;
               } else if (ch == '.') {
                  glyph = GameData.GLYPH_PERIOD;
               } else if (ch >= 'A' && ch <= 'Z') {
                  glyph = GameData.LETTER_A + (ch - 'A');
               }

               if (glyph != -1) {
                  this.gameData.drawFrame(g, glyph, x, y, 0, 20);
                  x += GameData.frameTable[glyph][2];
               }
            }
         }

      }
   }

   /**
    * Counts down the skill blink timers (mode 2 only) and the message timer. An expiring message
    * is cleared with its priority reset, except that 155 expiring while a prompt is pending is
    * replaced by 156 at priority 6, keeping promptPending set.
    */
   private void tickTimers() {
      if (this.mode == 2) {
         for(int i = 0; i < 5; ++i) {
            if (this.skills[i][5] > 0) {
               this.skills[i][5] = (int)(this.skills[i][5] - this.canvas.frameDelta);
            }
         }
      }

      if (this.messageId != -1) {
         this.messageTimer = (int)(this.messageTimer - this.canvas.frameDelta);
         if (this.messageTimer <= 0) {
            if (this.promptPending && this.messageId == 155) {
               this.showMessage(156, -1, this.canvas.centerY, 2000, 6);
            } else {
               this.promptPending = false;
               this.messageId = -1;
               this.requestPriority = -1;
               this.dirty = true;
            }
         }
      }

   }

   /**
    * During a replay only a blinking label is shown. Mode 2 shows the skill panel; other modes
    * show names and title in phase 0, the timed score line, and the games scoreboard while the
    * result is open. The message is drawn last so it sits on top.
    */
   private void drawHud(Graphics g) {
      if (this.phase == 4) {
         if ((GameCanvas.FRAME_COUNT & 2) == 0) {
            // Blinks by drawing only on frames where bit 2 of the frame count is clear.
            this.drawText(g, TextTable.get(148), 4, 4, 20);
         }

      } else {
         if (this.mode == 2) {
            // The heading box is the heading text plus 4 pixels wide; each of the five rows below
            // takes one text height plus 2.
            int boxWidth = 4 + this.canvas.measureText(TextTable.get(93), 3);
            int rowHeight = this.canvas.metrics[3] + 2;
            int left = 2;
            int top = 3;
            g.setColor(0);
            g.setClip(0, 0, this.canvas.width, this.canvas.height);
            g.fillRect(left, top, boxWidth, rowHeight);
            this.canvas.drawText(g, TextTable.get(93), left + 2, top + 1, 20, -1, 3, false);
            int labelWidth = 38;
            int barWidth = 32;
            int barHeight = 4;
            int barBottom = barHeight - 1;
            int barLeft = left + labelWidth;
            int rowY = 8 + rowHeight;

            for(int row = 0; row < 5; ++row) {
               g.setClip(0, 0, this.canvas.width, this.canvas.height);
               g.setColor(0);
               g.fillRect(left, rowY, labelWidth + barWidth, barHeight);
               if (this.skills[row][5] > 0) {
                  // a freshly raised skill blinks
                  if ((GameCanvas.FRAME_COUNT & 2) != 0) {
                     g.setColor(16777215);
                     // Bar length is progress scaled to 30 pixels, so progress 50 fills 15.
                     g.fillRect(barLeft, rowY, (barWidth - 2) * this.skills[row][3] / 100, barHeight);
                  }
               } else {
                  g.setColor(16777215);
                  g.fillRect(barLeft, rowY, (barWidth - 2) * this.skills[row][3] / 100, barHeight);
               }

               g.setColor(8421504);
               g.drawLine(barLeft, rowY, left + labelWidth, rowY + barBottom);
               g.drawLine(barLeft + barWidth - 2, rowY, barLeft + barWidth - 2, rowY + barBottom);
               // The label blinks along with the bar while the skill's timer runs.
               if (this.skills[row][5] <= 0 || (GameCanvas.FRAME_COUNT & 2) != 0) {
                  this.canvas.drawText(g, TextTable.get(this.skills[row][0]), left + 2, rowY - 4, 20, -1, 3, false);
               }

               rowY += rowHeight;
            }
         } else {
            if (this.phase == 0) {
               this.canvas.drawText(g, this.sides[0].label, this.sides[0].anchorX + 19, this.sides[0].anchorY + 47, 17, -1, 3, false);
               this.canvas.drawText(g, this.sides[1].label, this.sides[1].anchorX + 22, this.sides[1].anchorY, 17, -1, 3, false);
               g.setClip(0, 0, this.canvas.width, this.canvas.height);
               g.setColor(0);
               g.fillRect(0, this.canvas.centerY - this.canvas.metrics[3], this.canvas.width, this.canvas.metrics[3] << 1);
               g.setColor(16777215);
               g.drawLine(0, this.canvas.centerY - this.canvas.metrics[3], this.canvas.width, this.canvas.centerY - this.canvas.metrics[3]);
               g.drawLine(0, this.canvas.centerY + this.canvas.metrics[3], this.canvas.width, this.canvas.centerY + this.canvas.metrics[3]);
               String title;
               if (this.mode == 0) {
                  if (this.gameData.careerRound == 6) {
                     title = TextTable.get(119);
                  } else if (this.gameData.careerRound == 5) {
                     title = TextTable.get(118);
                  } else {
                     // Career title: rounds 6 and 5 have their own texts, others show a match
                     // number counted from the level's first round, so round 3 with threshold 2
                     // shows match 2.
                     int threshold = GameData.levelThresholds[GameData.skillTable[this.gameData.skillIndex][1]];
                     int matchNumber = 1 + (this.gameData.careerRound - threshold);
                     title = this.gameData.formatText(TextTable.get(117), matchNumber);
                  }
               } else if (this.mode == 1) {
                  title = TextTable.get(41);
               } else {
                  title = TextTable.get(23);
               }

               this.canvas.drawText(g, title, this.canvas.centerX, this.canvas.centerY, 3, -1, 3, false);
            }

            // The score line waits for delayTimer (2000 from startRound) to run out; elapsed grows
            // only here, feeding the end-of-point check in update.
            if (this.timing) {
               this.delayTimer = (int)(this.delayTimer - this.canvas.frameDelta);
               if (this.delayTimer <= 0) {
                  this.elapsed = (int)(this.elapsed + this.canvas.frameDelta);
                  g.setClip(0, 0, this.canvas.width, this.canvas.height);
                  int y = this.canvas.centerY - (GameData.frameTable[GameData.SCORE_DIGIT_0][3] >> 1);
                  if (this.gameData.images[GameData.SCORE_FONT] != null) {
                     // Scores index scoreGlyphs directly, so this display covers scores 0 to 4.
                     int topScore = this.sides[0].score;
                     int bottomScore = this.sides[1].score;
                     int language = GameCanvas.LANGUAGE;
                     int topLength = scoreGlyphs[language][topScore].length;
                     int bottomLength = scoreGlyphs[language][bottomScore].length;
                     // Total width is both glyph runs plus the dash with 2 pixels either side, and
                     // the line is centred on that total.
                     int total = GameData.frameTable[GameData.SCORE_DASH][2] + 4;

                     for(int i = 0; i < topLength; ++i) {
                        total += GameData.frameTable[scoreGlyphs[language][topScore][i]][2];
                     }

                     for(int i = 0; i < bottomLength; ++i) {
                        total += GameData.frameTable[scoreGlyphs[language][bottomScore][i]][2];
                     }

                     int x = this.canvas.centerX - (total >> 1);

                     // sides[1]'s score goes on the left and sides[0]'s on the right, matching the
                     // labels below: side 1 right-aligned ending 8 left of centre, side 0
                     // left-aligned 8 right of centre.
                     for(int i = 0; i < bottomLength; ++i) {
                        int glyph = scoreGlyphs[language][bottomScore][i];
                        this.gameData.drawFrame(g, glyph, x, y, 0, 20);
                        x += GameData.frameTable[glyph][2];
                     }

                     this.gameData.drawFrame(g, GameData.SCORE_DASH, x + 2, y, 0, 20);
                     int topX = x + (GameData.frameTable[GameData.SCORE_DASH][2] + 4);

                     for(int i = 0; i < topLength; ++i) {
                        int glyph = scoreGlyphs[language][topScore][i];
                        this.gameData.drawFrame(g, glyph, topX, y, 0, 20);
                        topX += GameData.frameTable[glyph][2];
                     }
                  }

                  int labelY = y + (GameData.frameTable[GameData.SCORE_DIGIT_0][3] + 4);
                  this.canvas.drawText(g, this.sides[1].label, this.canvas.centerX - 8, labelY, 24, -1, 3, false);
                  this.canvas.drawText(g, this.sides[0].label, this.canvas.centerX + 8, labelY, 20, -1, 3, false);
               }
            }

            // The scoreboard shows while result input is open, outside phase 3 and with no message
            // on screen.
            if (this.inputOpen && this.phase != 3 && this.messageId == -1) {
               int boardX = this.canvas.centerX - (GameData.frameTable[GameData.SCOREBOARD][2] >> 1);
               int boardY = this.canvas.centerY - (GameData.frameTable[GameData.SCOREBOARD][3] >> 1);
               this.gameData.drawFrame(g, GameData.SCOREBOARD, boardX, boardY, 0, 20);

               // One mark per finished game, in column i on the winner's row.
               for(int i = 0; i < this.winnerCount; ++i) {
                  this.gameData.drawFrame(g, GameData.SCORE_MARK, boardX + GameData.markerX[i], boardY + GameData.markerY[this.winners[i]], 0, 20);
               }

               // When one side took the first two games, both rows get a double mark in the third
               // column.
               if (this.winnerCount == 2 && this.winners[0] == this.winners[1]) {
                  this.gameData.drawFrame(g, GameData.DOUBLE_MARK, boardX + GameData.markerX[2], boardY + GameData.markerY[0], 0, 20);
                  this.gameData.drawFrame(g, GameData.DOUBLE_MARK, boardX + GameData.markerX[2], boardY + GameData.markerY[1], 0, 20);
               }

               this.canvas.drawText(g, this.sides[0].label, boardX + 30, boardY + 16, 3, -1, 3, false);
               this.canvas.drawText(g, this.sides[1].label, boardX + 30, boardY + 33, 3, -1, 3, false);
            }
         }

         this.drawMessage(g);
      }
   }

   /**
    * Each call counts one use; after skillSteps uses at the current level progress rises by
    * amount, and crossing 100 wraps it, counts a level-up and raises the stat and sides[1]'s
    * matching level by 5. Example: stat 40 is level 8 and needs 15 uses; progress 80 plus 30
    * becomes 10 and the stat 45. At stat 100, level 20, nothing changes.
    */
   public void advanceSkill(int skill, int amount) {
      int level = this.gameData.stats[skill] / 5;
      if (level < 20) {
         ++this.skills[skill][1];
         if (this.skills[skill][1] >= skillSteps[skill][level]) {
            this.skills[skill][1] = 0;
            this.skills[skill][3] += amount;
            if (this.skills[skill][3] >= 100) {
               this.skills[skill][3] -= 100;
               ++this.skills[skill][4];
               // Values above 95 are left alone, so the stat stops at 100.
               if (this.gameData.stats[skill] <= 95) {
                  this.gameData.stats[skill] += 5;
               }

               switch(skill) {
               case 0:
                  if (this.sides[1].skillLevel0 <= 95) {
                     this.sides[1].skillLevel0 += 5;
                  }
                  break;
               case 1:
                  if (this.sides[1].skillLevel1 <= 95) {
                     this.sides[1].skillLevel1 += 5;
                  }
                  break;
               case 2:
                  if (this.sides[1].skillLevel2 <= 95) {
                     this.sides[1].skillLevel2 += 5;
                  }
                  break;
               case 3:
                  if (this.sides[1].skillLevel3 <= 95) {
                     this.sides[1].skillLevel3 += 5;
                  }
                  break;
               case 4:
                  if (this.sides[1].skillLevel4 <= 95) {
                     this.sides[1].skillLevel4 += 5;
                  }
               }
            }

            // Every progress step, with or without a level-up, starts a 1000 blink in the skill
            // panel.
            this.skills[skill][5] = 1000;
         }
      }
   }

   /**
    * Empties the replay buffer and restarts the recording window.
    */
   public void resetHistory() {
      this.writePos = 0;
      this.readPos = 0;
      this.recordDelay = 1000;
   }

   /**
    * Appends one 11-int record per update. Before timing starts every update is recorded; once
    * timing is on, recordDelay counts down from 1000 and recording stops when it goes negative.
    */
   public void recordState() {
      if (this.timing) {
         this.recordDelay = (int)(this.recordDelay - this.canvas.frameDelta);
         if (this.recordDelay < 0) {
            return;
         }
      }

      this.history[this.writePos++] = this.panel.posX;
      this.history[this.writePos++] = this.panel.posY;
      this.history[this.writePos++] = this.panel.posZ;
      this.history[this.writePos++] = this.sides[0].posX;
      this.history[this.writePos++] = this.sides[0].posZ;
      this.history[this.writePos++] = this.sides[0].pose;
      this.history[this.writePos++] = this.sides[0].poseTicks;
      this.history[this.writePos++] = this.sides[1].posX;
      this.history[this.writePos++] = this.sides[1].posZ;
      this.history[this.writePos++] = this.sides[1].pose;
      this.history[this.writePos++] = this.sides[1].poseTicks;
      // 715 is 65 records, so writePos lands exactly on 0 after the last slot.
      if (this.writePos >= 715) {
         this.writePos = 0;
      }

      // ring buffer full: drop the oldest record
      if (this.readPos == this.writePos) {
         // Equal positions mean empty, so one record slot stays unused and at most 64 records can
         // be replayed.
         this.readPos += 11;
         if (this.readPos >= 715) {
            this.readPos = 0;
         }
      }

   }

   /**
    * Restores one record into the panel and both sides per call; it returns true when nothing is
    * left, including on the call that reads the last record.
    */
   public boolean replayState() {
      if (this.writePos == this.readPos) {
         return true;
      } else {
         this.panel.posX = this.history[this.readPos++];
         this.panel.posY = this.history[this.readPos++];
         this.panel.posZ = this.history[this.readPos++];
         this.sides[0].posX = this.history[this.readPos++];
         this.sides[0].posZ = this.history[this.readPos++];
         this.sides[0].pose = this.history[this.readPos++];
         this.sides[0].poseTicks = this.history[this.readPos++];
         this.sides[1].posX = this.history[this.readPos++];
         this.sides[1].posZ = this.history[this.readPos++];
         this.sides[1].pose = this.history[this.readPos++];
         this.sides[1].poseTicks = this.history[this.readPos++];
         if (this.readPos >= 715) {
            this.readPos = 0;
         }

         return this.readPos == this.writePos;
      }
   }

   /**
    * The mark is projected once; bounceZ picks its depth slot in render, and bounceTicks restarts
    * the four-frame animation.
    */
   public void showBounce(int x, int z) {
      this.bounceZ = z;
      this.projectToScreen(x, 0, z);
      this.bounceX = this.screenX;
      this.bounceY = this.screenY;
      this.bounceTicks = 0;
      this.bounceShown = true;
   }

   /**
    * Each draw adds 4 ticks and shows frame ticks >> 4, so frames 0 to 3 last four draws each and
    * the mark hides on the 16th call; its speed follows render calls, not frameDelta.
    */
   public void drawBounce(Graphics g) {
      if (this.bounceShown) {
         this.bounceTicks += 4;
         int frame = this.bounceTicks >> 4;
         if (frame > 3) {
            this.bounceShown = false;
         } else {
            this.gameData.drawFrame(g, GameData.BOUNCE_FRAMES + frame, this.bounceX, this.bounceY, 0, 33);
         }

      }
   }

   /**
    * Rebuilds the far player's active sheet range from sides[0]'s current clothes; the range and
    * imageSizes offset (5 or 14) follow clothesLevel as in loadAsset, so the rebuilt set is the
    * one drawFarPlayer uses.
    */
   public void refreshClothes() {
      int first = GameData.FIRST_SIDE;
      int last = GameData.LAST_SIDE;
      int frameBase = 5;
      if (this.gameData.clothesLevel >= 10) {
         first = GameData.FIRST_SIDE_ALT;
         last = GameData.LAST_SIDE_ALT;
         frameBase = 14;
      }

      for(int i = first; i < last + 1; ++i) {
         if (this.gameData.images[i] != null) {
            // The old image is released before the new one is built, so both are not referenced at
            // once.
            this.gameData.images[i] = null;
         }

         this.gameData.images[i] = this.buildPlayerImage(false, GameData.imageNames[i], GameData.imageSizes[frameBase + (i - first)], this.sides[0].clothes0, this.sides[0].clothes1, this.sides[0].clothes2, this.sides[0].clothes3, this.sides[0].clothes4);
      }

   }

   /**
    * Reads a PNG resource of exactly size bytes, finds its palette chunk, overwrites five colour
    * ranges from the clothes table, fixes the chunk CRC and decodes the result. Returns null if
    * the colour table cannot be read or no palette chunk is found.
    */
   public Image buildPlayerImage(boolean swapPivot, String path, int size, int clothes0, int clothes1, int clothes2, int clothes3, int clothes4) {
      byte[] data = new byte[size];
      // With swapPivot the clothes2 values 0 and palettePivot trade places; any other value passes
      // through.
      if (swapPivot) {
         if (clothes2 == 0) {
            clothes2 = this.gameData.palettePivot;
         } else if (clothes2 == this.gameData.palettePivot) {
            clothes2 = 0;
         }
      }

      // The colour table is read on first use and kept until unloadAssets.
      if (this.palette == null) {
         this.palette = new byte[2880];
         DataInputStream paletteStream = null;

         try {
            paletteStream = new DataInputStream(this.getClass().getResourceAsStream("/Clothes.pal"));
            paletteStream.readFully(this.palette);
         } catch (Exception e) {
            this.palette = null;
            return null;
         }

         if (paletteStream != null) {
            try {
               paletteStream.close();
            } catch (Exception e) {
            }
         }
      }

      // data is sized by the caller's imageSizes entry, so that entry has to match the resource
      // length for the scan and decode to see the whole file.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

      try {
         stream.readFully(data);
      } catch (Exception e) {
      }

      // locate the PLTE chunk type in the PNG data
      boolean found = false;
      int pos = 0;
      while (pos + 5 < size && !found) {
         if (data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69) {
            found = true;
            continue;
         }

         ++pos;
      }

      if (!found) {
         return null;
      } else {
         // Steps past the 4-byte type to the colour data, 3 bytes per entry. Each set starts at
         // 288 times its clothes value: clothes0 bytes 0-47 go to entries 0-15, clothes1 bytes
         // 48-71 to 16-23, clothes2 bytes 72-119 to 32-47, clothes3 bytes 120-143 to 48-55,
         // clothes4 bytes 144-287 to 176-223.
         pos += 4;

         int i;
         for(i = 0; i < 48; ++i) {
            data[pos + 0 + i] = this.palette[288 * clothes0 + 0 + i];
         }

         for(i = 0; i < 24; ++i) {
            data[pos + 48 + i] = this.palette[288 * clothes1 + 48 + i];
         }

         for(i = 0; i < 48; ++i) {
            data[pos + 96 + i] = this.palette[288 * clothes2 + 72 + i];
         }

         for(i = 0; i < 24; ++i) {
            data[pos + 144 + i] = this.palette[288 * clothes3 + 120 + i];
         }

         for(i = 0; i < 144; ++i) {
            data[pos + 528 + i] = this.palette[288 * clothes4 + 144 + i];
         }

         // Back to the type field, because the PNG chunk CRC covers type plus data: 4 + 768 = 772
         // bytes for a full 256-entry palette.
         pos -= 4;
         if (!this.crcReady) {
            // Standard reflected CRC-32 table with polynomial 0xEDB88320, the checksum PNG uses.
            for(i = 0; i < 256; ++i) {
               long entry = i;

               for(int bit = 0; bit < 8; ++bit) {
                  if ((entry & 1L) != 0L) {
                     entry = 0xedb88320L ^ entry >> 1;
                  } else {
                     entry >>= 1;
                  }
               }

               this.crcTable[i] = entry;
            }

            this.crcReady = true;
         }

         // recompute the CRC of the patched palette chunk
         long crc = 4294967295L;

         for(i = 0; i < 772; ++i) {
            crc = this.crcTable[(int)((crc ^ data[pos + i]) & 255L)] ^ crc >> 8;
         }

         long result = crc ^ 4294967295L;
         // The CRC is complemented and stored big-endian right after the 768 data bytes, so the
         // code relies on a 768-byte palette chunk.
         data[pos + 4 + 768] = (byte)(result >> 24 & 255L);
         data[pos + 4 + 768 + 1] = (byte)(result >> 16 & 255L);
         data[pos + 4 + 768 + 2] = (byte)(result >> 8 & 255L);
         data[pos + 4 + 768 + 3] = (byte)(result & 255L);
         // Decodes the patched bytes; the resource itself is left unchanged.
         return Image.createImage(data, 0, size);
      }
   }
}
