import javax.microedition.lcdui.Graphics;

/**
 * Owns the ball: it follows the server while held, flies under gravity once tossed or hit, and
 * judges each bounce.
 */
public class BoardPanel {
   // the court in world units: x across (left on screen is +x), z along (far side +z), y up
   public static final int HALF_LENGTH = 6000;
   public static final int HALF_WIDTH = 3000;
   public static final int SERVICE_LINE = 3200;
   public static final int NET_HEIGHT = 460;
   public static final int HAND_HEIGHT = 900;
   /**
    * Units a second squared.
    */
   private static final int GRAVITY = 4900;
   private final GameCanvas canvas;
   private final DuelScreen screen;
   public int posX;
   public int posY;
   public int posZ;
   public int width = 6;
   public int height = 6;
   public int screenX;
   public int screenY;
   /**
    * 1 while the point is live; 0 once it is decided, so later bounces only show a mark.
    */
   public int pending = 0;
   // speed in units a second
   public int velX;
   public int velY;
   public int velZ;
   // the serving side while the ball is in hand
   public Side holder = null;
   // the side that hit the ball last, null until the serve
   public Side hitter = null;
   public int bounces = 0;
   // the skills row of the last shot: 0 serve, 1 forehand, 2 backhand, 3 volley, 4 smash
   public int shotKind = 0;
   private int serveX;

   public BoardPanel(GameCanvas canvas, DuelScreen screen) {
      this.canvas = canvas;
      this.screen = screen;
   }

   public void reset() {
      this.holder = this.screen.sides[this.screen.server];
      this.hitter = null;
      this.bounces = 0;
      this.velX = 0;
      this.velY = 0;
      this.velZ = 0;
      this.posX = this.holder.posX;
      this.posY = HAND_HEIGHT;
      this.posZ = this.holder.posZ;
      // A new point is live from the moment the ball is in hand.
      this.pending = 1;
   }

   public void toss(int speed) {
      this.holder = null;
      this.velY = speed;
   }

   // sends the ball to land on (targetX, targetZ) in time ms
   public void hit(Side side, int kind, int targetX, int targetZ, int time) {
      this.hitter = side;
      this.shotKind = kind;
      // Kept at the hit so the diagonal serve check uses where the server stood.
      this.serveX = side.posX;
      this.bounces = 0;
      this.holder = null;
      // Time must not be zero; callers pass at least 800 ms.
      this.velX = (targetX - this.posX) * 1000 / time;
      this.velZ = (targetZ - this.posZ) * 1000 / time;
      // Solves posY + velY*t - GRAVITY*t*t/2 = 0 at t = time, e.g. posY 900 and time 1000 give
      // velY -900 + 2450 = 1550.
      this.velY = -this.posY * 1000 / time + GRAVITY * time / 2000;
   }

   public void advance() {
      if (this.holder != null) {
         this.posX = this.holder.posX;
         this.posZ = this.holder.posZ;
         return;
      }

      int dt = (int)this.canvas.frameDelta;
      int lastZ = this.posZ;
      // Multiply before divide; at 40 ms, a velX of 1000 moves the ball 40 units.
      this.posX += this.velX * dt / 1000;
      this.posZ += this.velZ * dt / 1000;
      this.velY -= GRAVITY * dt / 1000;
      this.posY += this.velY * dt / 1000;
      // The ball crossed z = 0 this frame (the sign of z changed) while below the net, and only
      // after a hit.
      if (this.hitter != null && lastZ > 0 != this.posZ > 0 && this.posY < NET_HEIGHT) {
         // into the net: the ball drops on the hitter's side
         this.posZ = lastZ > 0 ? 1 : -1;
         this.velX = 0;
         this.velZ = 0;
      }

      if (this.posY <= 0) {
         this.posY = 0;
         // Impacts slower than 400 units a second stop the ball; a faster one returns at half
         // speed, so -2000 goes back up at 1000.
         if (this.velY < -400) {
            this.velY = -this.velY / 2;
            this.bounce();
         } else {
            this.velX = 0;
            this.velY = 0;
            this.velZ = 0;
         }
      }
   }

   private void bounce() {
      this.screen.showBounce(this.posX, this.posZ);
      if (this.pending == 0 || this.hitter == null) {
         return;
      }

      // Bounces is reset by each hit, so a count of 2 means a second bounce since the last shot.
      Side receiver = this.screen.sides[this.hitter.far ? 1 : 0];
      ++this.bounces;
      if (this.bounces > 1) {
         // a second bounce on the receiver's side
         this.endPoint(this.hitter);
         return;
      }

      // In play means the receiver's half of the court and inside the sidelines and baseline.
      boolean in = this.posZ > 0 == receiver.far && Math.abs(this.posX) <= HALF_WIDTH && Math.abs(this.posZ) <= HALF_LENGTH;
      if (this.shotKind == 0) {
         // a serve must land in the diagonal service box
         in = in && Math.abs(this.posZ) <= SERVICE_LINE && this.posX > 0 != this.serveX > 0;
      }

      if (in) {
         if (this.screen.mode == 2 && !this.hitter.cpu) {
            this.screen.advanceSkill(this.shotKind, 20);
         }
      } else if (this.shotKind == 0 && this.screen.faults == 0) {
         // a fault: the second serve comes from the same place
         this.screen.faults = 1;
         ++this.hitter.misses;
         // A fault still records a point winner for display, but the score is untouched.
         this.screen.pointWinner = receiver.far ? 0 : 1;
         this.pending = 0;
         this.screen.timing = true;
      } else {
         if (this.shotKind == 0) {
            ++this.hitter.misses;
         }

         this.endPoint(receiver);
      }
   }

   private void endPoint(Side winner) {
      Side loser = this.screen.sides[winner.far ? 1 : 0];
      this.pending = 0;
      this.screen.pointWinner = winner.far ? 0 : 1;
      this.screen.faults = 0;
      if (this.screen.mode == 2) {
         // training keeps no score
         return;
      }

      // Scores 0 to 3 run up to forty and 4 is advantage; losing the advantage returns the score
      // to deuce at 3 all.
      if (winner.score == 3 && loser.score == 4) {
         loser.score = 3;
      } else {
         ++winner.score;
      }

      // A game is won from advantage (reaching 5) or at 4 while the other side has under 3.
      if (winner.score > 4 || winner.score == 4 && loser.score < 3) {
         this.screen.awardGame();
      } else {
         this.screen.timing = true;
      }
   }

   public void draw(Graphics g) {
      g.setClip(0, 0, this.canvas.width, this.canvas.height);
      g.setColor(16777120);
      // The ball rises 1 pixel for each 64 units of height; half the height centres it on its
      // shadow point.
      g.fillArc(this.screenX, this.screenY - (this.posY >> 6) - (this.height >> 1), this.width, this.height, 0, 360);
   }
}
