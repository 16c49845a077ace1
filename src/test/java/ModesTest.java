/*
 * Exercises three start modes: mode 1 replays a point the player won, mode 0 moves a career on or
 * repeats a round through endRound, and mode 2 raises skill stats when training shots land in.
 * Each test drives frames and keys through DeviceTest and reads state straight from screen,
 * gameData and the Side objects.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ModesTest extends DeviceTest {
   @Test
   public void aPointWonByThePlayerIsReplayedThenPlayGoesOn() {
      this.start(1);
      this.skipIntro();
      Side player = this.screen.sides[1];
      // Holding LEFT records the player's position after each of five frames.
      this.canvas.keys = 1 << Canvas.LEFT;
      int[] recorded = new int[5];
      for(int i = 0; i < 5; ++i) {
         this.frames(1);
         recorded[i] = player.posX;
      }

      this.canvas.keys = 0;
      this.winPoint(player);
      // The 200-frame cap keeps the loop finite; the assert after it fails if phase 4 never comes.
      for(int i = 0; i < 200 && this.screen.phase != 4; ++i) {
         this.frames(1);
      }

      assertEquals(4, this.screen.phase);
      // Zeroing posX shows that the positions checked below come from the replay.
      player.posX = 0;
      for(int i = 0; i < 5; ++i) {
         this.frames(1);
         assertEquals(recorded[i], player.posX);
      }

      // FIRE ends the replay: play resumes in phase 1 with one point pending and the player in
      // state 1.
      this.press(FIRE);
      this.frames(1);
      assertEquals(1, this.screen.phase);
      assertEquals(1, this.screen.panel.pending);
      assertEquals(1, player.state);
   }

   @Test
   public void careerMovesOnAfterAWinWithANewOpponentAndReplaysTheRoundAfterALoss() {
      this.start(0);
      Side cpu = this.screen.sides[0];
      int clothes = cpu.clothes0;
      this.screen.matchWon = true;
      this.gameData.endRound();
      assertEquals(1, this.gameData.careerRound);
      // A win picks a different clothes0 for the CPU and loads its sheet before going back to
      // phase 0.
      assertTrue(clothes != cpu.clothes0);
      assertNotNull(this.gameData.images[GameData.FIRST_SIDE]);
      assertEquals(0, this.screen.phase);

      this.screen.matchWon = false;
      // A loss leaves careerRound at 1, so the same round is played again.
      this.gameData.endRound();
      assertEquals(1, this.gameData.careerRound);

      // after the final the career starts over
      this.gameData.careerRound = 6;
      this.screen.matchWon = true;
      this.gameData.endRound();
      assertEquals(0, this.gameData.careerRound);
   }

   @Test
   public void trainingShotsThatLandInRaiseTheSkills() {
      this.start(2);
      this.skipIntro();
      Side cpu = this.screen.sides[0];
      Side player = this.screen.sides[1];
      for(int i = 0; i < 100 && this.screen.panel.hitter == null; ++i) {
         this.frames(1);
      }

      // the CPU serves first
      assertSame(cpu, this.screen.panel.hitter);
      // out: no skill, and training keeps no score
      this.bounceBall(player, 1, 0, 0, -3000);
      assertEquals(0, this.screen.skills[1][1]);
      assertEquals(0, cpu.score);
      int stat = this.gameData.stats[1];
      // Bounces landing in are repeated until stats[1] changes, at most 200 times.
      for(int i = 0; i < 200 && this.gameData.stats[1] == stat; ++i) {
         this.bounceBall(player, 1, 0, 0, 3000);
      }

      // The stat rises by 5 in one step and the player's skillLevel1 follows it.
      assertEquals(stat + 5, this.gameData.stats[1]);
      assertEquals(stat + 5, player.skillLevel1);
   }
}
