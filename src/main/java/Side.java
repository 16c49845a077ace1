/*
 * Plays one side of the court, human or computer, each frame the screen calls tick with its index.
 * tick advances the pose animation, then routes by state: states 1 and 2 run the serve (wait,
 * toss, hit), state 0 runs chase for the computer or steer for the human, and states 6 and 7 only
 * set the trailing pose for the match loser. Every shot goes through strike, which plays the pose
 * and hands aim, depth and flight time to BoardPanel.hit. The human reads canvas.keys, consumes
 * canvas.fired and builds serve power in the screen's gaugeValue.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class Side {
   public static final int IDLE = 0;
   public static final int RUN_POSE = 2;
   public static final int SERVE_POSE = 7;
   public static final int FOREHAND_POSE = 8;
   public static final int BACKHAND_POSE = 9;
   public static final int VOLLEY_POSE = 10;
   public static final int CELEBRATE_POSE = 12;
   public static final int WIN_POSE = 14;
   public static final int FINAL_WIN_POSE = 15;
   public static final int END_POSE = 16;
   public static final int TRAILING_POSE = 17;
   // the pose of each kind of shot: serve, forehand, backhand, volley, smash
   private static final int[] shotPoses = new int[]{SERVE_POSE, FOREHAND_POSE, BACKHAND_POSE, VOLLEY_POSE, VOLLEY_POSE};
   /**
    * Sideways offset of the server from the centre line.
    */
   private static final int SERVE_X = 1000;
   /**
    * Serve power cap: the gauge can reach 1600, but nothing above 1440 adds power.
    */
   private static final int FULL_POWER = 1440;
   private static final Random random = new Random();
   private final GameCanvas canvas;
   private final DuelScreen screen;
   private final BoardPanel panel;
   public final boolean far;
   public final boolean cpu;
   public String label;
   public int posX;
   public int posZ;
   public int anchorX;
   public int anchorY;
   /**
    * 0 in play, 1 waiting to toss, 2 ball tossed; in 6 and 7 tick only sets poses.
    */
   public int state = 0;
   public int score = 0;
   public int gamesWon = 0;
   /**
    * Raised by BoardPanel for each faulted or lost serve.
    */
   public int misses = 0;
   public int[] counters = new int[6];
   public int skillLevel0;
   public int skillLevel1;
   public int skillLevel2;
   public int skillLevel3;
   public int skillLevel4;
   public int clothes0 = 0;
   public int clothes1 = 0;
   public int clothes2 = 0;
   public int clothes3 = 0;
   public int clothes4 = 0;
   public int pose = 0;
   public int poseTicks = 0;
   private int waitTime = 0;

   public Side(GameCanvas canvas, DuelScreen screen, BoardPanel panel, boolean far, boolean cpu) {
      this.canvas = canvas;
      this.screen = screen;
      this.panel = panel;
      this.far = far;
      this.cpu = cpu;
      this.label = TextTable.get(cpu ? 5 : 6);
      if (cpu) {
         // The computer starts every skill at 50; the human copies GameData.stats.
         this.skillLevel0 = this.skillLevel1 = this.skillLevel2 = this.skillLevel3 = this.skillLevel4 = 50;
         this.clothes0 = 1;
         this.clothes1 = 2;
         this.clothes2 = 3;
         this.clothes3 = 4;
         this.clothes4 = 5;
      } else {
         int[] stats = screen.gameData.stats;
         this.skillLevel0 = stats[0];
         this.skillLevel1 = stats[1];
         this.skillLevel2 = stats[2];
         this.skillLevel3 = stats[3];
         this.skillLevel4 = stats[4];
      }
   }

   public void setPose(int pose, boolean restart) {
      if (restart || pose != this.pose) {
         this.poseTicks = 0;
      }

      this.pose = pose;
   }

   public void init(int i) {
      boolean serving = i == this.screen.server;
      // formations 1 and 3 serve from the right of the screen (-x), 2 and 4 from the left
      int serveX = this.screen.formation == 1 || this.screen.formation == 3 ? -SERVE_X : SERVE_X;
      int baseline = this.far ? BoardPanel.HALF_LENGTH : -BoardPanel.HALF_LENGTH;
      if (serving) {
         this.posX = serveX;
         // baseline >> 4 puts the server a sixteenth behind the baseline: 6000 gives 6375, and
         // -6000 gives -6375 because the shift keeps the sign.
         this.posZ = baseline + (baseline >> 4);
         this.state = 1;
      } else {
         // The receiver stands diagonally across and one and a half times as wide: a serveX of
         // 1000 puts it at -1500.
         this.posX = -serveX * 3 / 2;
         this.posZ = baseline;
         this.state = 0;
      }

      this.setPose(IDLE, true);
      this.screen.gaugeValue = 0;
      // The computer server waits 1000 ms before tossing.
      this.waitTime = 1000;
      if (!this.cpu) {
         // Drops a FIRE left over from the last point so the human does not toss at once.
         this.canvas.fired = false;
      }
   }

   public void tick(int i) {
      // poseTicks counts in sixteenths, so a pose ends when poseTicks >> 4 reaches its length;
      // speed 8 with length 4 ends on the eighth tick.
      this.poseTicks += DuelScreen.poseSpeeds[this.pose];
      if (this.poseTicks >> 4 >= DuelScreen.poseLengths[this.pose]) {
         this.poseTicks = 0;
         // Shot poses return to IDLE, which lets steer and chase swing again since both need a
         // pose below SERVE_POSE.
         if (this.pose >= SERVE_POSE && this.pose <= VOLLEY_POSE) {
            this.pose = IDLE;
         } else if (this.pose == WIN_POSE || this.pose == FINAL_WIN_POSE) {
            // A win pose repeats while the screen-wide followUp is above 0, one less each repeat,
            // then settles on END_POSE.
            if (this.screen.followUp > 0) {
               --this.screen.followUp;
            } else {
               this.pose = END_POSE;
            }
         }
      }

      if (this.state == 6 || this.state == 7) {
         if (this.screen.matchOver && this.screen.matchWinner != i) {
            this.setPose(TRAILING_POSE, false);
         }
      } else if (this.state != 0) {
         this.serve();
      } else if (this.cpu) {
         this.chase();
      } else {
         this.steer();
      }
   }

   public void finish() {
      this.state = 0;
      this.setPose(IDLE, true);
   }

   private void serve() {
      int dt = (int)this.canvas.frameDelta;
      if (this.state == 1) {
         if (this.cpu) {
            // The computer counts waitTime down in real milliseconds; the human waits for FIRE.
            this.waitTime -= dt;
            if (this.waitTime > 0) {
               return;
            }
         } else if (!this.canvas.fired) {
            return;
         }

         this.canvas.fired = false;
         this.state = 2;
         this.panel.toss(3000);
      } else if (this.cpu ? this.panel.velY <= 0 : this.canvas.fired) {
         this.canvas.fired = false;
         // Computer power is random in 100..1599 before the cap.
         int power = this.cpu ? 100 + random.nextInt(1500) : this.screen.gaugeValue;
         if (power > FULL_POWER) {
            power = FULL_POWER;
         }

         // a weak serve lands short and goes into the net
         int depth = 300 + (BoardPanel.SERVICE_LINE - 600) * power / FULL_POWER;
         // Worked numbers: power 1440 gives depth 300 + 2600 = 2900 and, at skill 50, time 1300 -
         // 400 - 100 = 800 ms; power 0 gives depth 300 and 1200 ms. targetX lies across the centre
         // line from the server, toward the diagonal box.
         this.strike(0, this.posX > 0 ? -1500 : 1500, depth, 1300 - power * 400 / FULL_POWER - this.skillLevel0 * 2);
      } else if (this.panel.velY < 0 && this.panel.posY < BoardPanel.HAND_HEIGHT) {
         // the toss fell unhit: toss again
         this.state = 1;
         // A half-second pause before the computer tosses again, with the gauge and ball put back
         // in hand.
         this.waitTime = 500;
         this.screen.gaugeValue = 0;
         this.panel.reset();
      } else if (!this.cpu) {
         // The gauge rises 2 per millisecond while the toss is up, so 720 ms reaches the 1440 cap.
         this.screen.gaugeValue += dt * 2;
         if (this.screen.gaugeValue > 1600) {
            this.screen.gaugeValue = 1600;
         }
      }
   }

   private void steer() {
      // 3500 units a second, so a 40 ms frame moves 140.
      int step = 3500 * (int)this.canvas.frameDelta / 1000;
      int aim = 0;
      int dz = 0;
      if ((this.canvas.keys & 1 << Canvas.LEFT) != 0) {
         // LEFT means +x because the court's x grows toward the screen's left; aim also picks the
         // shot's side, and with neither key the shot goes down the middle.
         aim = 1;
      } else if ((this.canvas.keys & 1 << Canvas.RIGHT) != 0) {
         aim = -1;
      }

      if ((this.canvas.keys & 1 << Canvas.UP) != 0) {
         dz = step;
      } else if ((this.canvas.keys & 1 << Canvas.DOWN) != 0) {
         dz = -step;
      }

      this.moveBy(aim * step, dz);
      if (this.canvas.fired) {
         this.canvas.fired = false;
         // Only when not already in a shot pose; FIRE is used up either way, and out of reach the
         // pose plays with no hit.
         if (this.pose < SERVE_POSE) {
            int kind = this.shotKind();
            if (this.inReach(kind)) {
               // Human shots land 1600..3199 units aside (0 with no aim) and 3000..5499 deep, a
               // smash in 800 ms and the rest in 1300.
               this.strike(kind, aim * (1600 + random.nextInt(1600)), 3000 + random.nextInt(2500), kind == 4 ? 800 : 1300);
            } else {
               this.setPose(shotPoses[kind], true);
            }
         }
      }
   }

   private void chase() {
      BoardPanel ball = this.panel;
      int goalX = this.posX;
      // After its own shot the computer heads back to the centre line.
      if (ball.hitter == this) {
         goalX = 0;
      } else if (ball.hitter != null && ball.pending != 0 && ball.velZ != 0) {
         // where the ball passes this side's depth
         int time = (this.posZ - ball.posZ) * 1000 / ball.velZ;
         if (time > 0) {
            goalX = ball.posX + ball.velX * time / 1000;
         }
      }

      // Speed is 600 plus 10 per forehand skill point: skill 50 gives 1100 a second, 44 per 40 ms
      // frame.
      int step = (600 + this.skillLevel1 * 10) * (int)this.canvas.frameDelta / 1000;
      // A dead zone of one step keeps it from overshooting and stepping back and forth around
      // goalX.
      if (goalX > this.posX + step) {
         this.moveBy(step, 0);
      } else if (goalX < this.posX - step) {
         this.moveBy(-step, 0);
      } else {
         this.moveBy(0, 0);
      }

      int kind = this.shotKind();
      if (this.pose < SERVE_POSE && this.inReach(kind)) {
         // Computer shots aim x at -2800..2799, 1500..5799 deep, in 1200..1499 ms.
         this.strike(kind, random.nextInt(5600) - 2800, 1500 + random.nextInt(4300), 1200 + random.nextInt(300));
      }
   }

   private void moveBy(int dx, int dz) {
      int netSide = this.far ? 1 : -1;
      // Clamps x to ±3600 and |z| to 600..7000 on this side's own half; for the near side, posZ
      // -6000 with dz -1500 gives netSide * -7500 = 7500, capped to 7000, so posZ -7000.
      this.posX = Math.max(-3600, Math.min(3600, this.posX + dx));
      this.posZ = netSide * Math.max(600, Math.min(7000, netSide * (this.posZ + dz)));
      if (dx != 0 || dz != 0) {
         // Only IDLE and RUN swap here, so a shot or win pose keeps playing while moving.
         if (this.pose == IDLE) {
            this.setPose(RUN_POSE, false);
         }
      } else if (this.pose == RUN_POSE) {
         this.setPose(IDLE, false);
      }
   }

   private int shotKind() {
      BoardPanel ball = this.panel;
      if (ball.bounces == 0) {
         // No bounce yet means a volley, or a smash above 1600.
         return ball.posY > 1600 ? 4 : 3;
      } else if (this.far ? ball.posX > this.posX : ball.posX < this.posX) {
         return 1;
      } else {
         return 2;
      }
   }

   private boolean inReach(int kind) {
      BoardPanel ball = this.panel;
      // Reach is 700 plus 8 per skill point of that shot kind: 50 gives 1100 in both x and z.
      int reach = 700 + this.skill(kind) * 8;
      // Needs a live point, a ball last hit by the other side, on this side's half (posZ > 0
      // matches far), below 2000.
      return ball.pending != 0 && ball.hitter != null && ball.hitter != this && ball.posZ > 0 == this.far && ball.posY < 2000 && Math.abs(ball.posX - this.posX) <= reach && Math.abs(ball.posZ - this.posZ) <= reach;
   }

   private int skill(int kind) {
      switch(kind) {
      case 0:
         return this.skillLevel0;
      case 1:
         return this.skillLevel1;
      case 2:
         return this.skillLevel2;
      case 3:
         return this.skillLevel3;
      default:
         // Kind 4, the smash, and any other value read skillLevel4.
         return this.skillLevel4;
      }
   }

   // plays a shot of this kind to land depth units beyond the net at targetX, time ms later
   private void strike(int kind, int targetX, int depth, int time) {
      this.setPose(shotPoses[kind], true);
      // depth is negated for the far side so it always counts into the other half.
      this.panel.hit(this, kind, targetX, this.far ? -depth : depth, time);
      // State 0 leaves the serve states, so the next tick chases or steers.
      this.state = 0;
   }
}
