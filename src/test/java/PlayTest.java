/*
 * Plays serves, faults and whole games in start mode 0 and checks the score. framesUntilDecided
 * advances up to 1500 frames until the panel has no pending point, then asserts that, so each test
 * can wait for a rally to end. A serve takes two FIRE presses, and the frames between them set the
 * gauge; the scoring test uses winPoint from DeviceTest to skip rallies.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends DeviceTest {
   private void framesUntilDecided() {
      for(int i = 0; i < 1500 && this.screen.panel.pending != 0; ++i) {
         this.frames(1);
      }

      // This assert makes a rally that never ends fail instead of passing silently.
      assertEquals(0, this.screen.panel.pending);
   }

   @Test
   public void aFullPowerServeIsPlayedUntilTheBallDecidesThePoint() {
      this.start(0);
      this.skipIntro();
      Side player = this.screen.sides[1];
      assertEquals(1, player.state);
      this.press(FIRE);
      // Waits at most 100 frames for the gauge to reach 1440, the full power named in the test.
      for(int i = 0; i < 100 && this.screen.gaugeValue < 1440; ++i) {
         this.frames(1);
      }

      // State 2 is the player's state while the gauge runs after the first FIRE.
      assertEquals(2, player.state);
      this.press(FIRE);
      this.frames(1);
      assertSame(player, this.screen.panel.hitter);
      // The second FIRE strikes the serve: the player becomes the hitter with shotKind 0.
      assertEquals(0, this.screen.panel.shotKind);
      this.framesUntilDecided();
      // pointWinner indexes sides, so exactly one score rises by one whichever side wins.
      Side winner = this.screen.sides[this.screen.pointWinner];
      assertEquals(1, winner.score);
      assertEquals(1, this.screen.sides[0].score + this.screen.sides[1].score);
      assertEquals(0, player.misses);
   }

   @Test
   public void aFaultGivesASecondServeFromTheSamePlaceThenADoubleFaultLosesThePoint() {
      this.start(0);
      this.skipIntro();
      Side player = this.screen.sides[1];
      int formation = this.screen.formation;
      int x = player.posX;
      // a weak serve goes into the net
      this.press(FIRE);
      // Two frames between the presses keep the gauge low, so the serve falls short.
      this.frames(2);
      this.press(FIRE);
      this.framesUntilDecided();
      // A first fault counts in faults and misses but gives neither side a point.
      assertEquals(1, this.screen.faults);
      assertEquals(1, player.misses);
      assertEquals(0, this.screen.sides[0].score);
      assertEquals(0, player.score);

      // Waits for the second serve to be pending.
      for(int i = 0; i < 200 && this.screen.panel.pending == 0; ++i) {
         this.frames(1);
      }

      // The second serve keeps the formation and the player's x position.
      assertEquals(formation, this.screen.formation);
      assertEquals(x, player.posX);
      assertEquals(1, player.state);
      this.press(FIRE);
      this.frames(2);
      this.press(FIRE);
      this.framesUntilDecided();
      // The double fault resets faults to 0, adds a second miss and gives the point to side 0.
      assertEquals(0, this.screen.faults);
      assertEquals(2, player.misses);
      assertEquals(1, this.screen.sides[0].score);
      assertEquals(0, this.screen.pointWinner);
   }

   @Test
   public void scoringGoesThroughDeuceAndGamesToTheEndOfTheMatch() {
      this.start(0);
      this.skipIntro();
      Side cpu = this.screen.sides[0];
      Side player = this.screen.sides[1];
      cpu.score = 3;
      player.score = 3;
      this.winPoint(player);
      // From 3-3 a won point moves to 4, advantage, and sets timing.
      assertEquals(4, player.score);
      assertTrue(this.screen.timing);
      // advantage lost: deuce again
      this.winPoint(cpu);
      // Losing the advantage takes both back to 3 rather than on to 4-4.
      assertEquals(3, player.score);
      assertEquals(3, cpu.score);
      this.winPoint(player);
      this.winPoint(player);
      // Two more points win the game: phase 2, with the winner in state 7 and the loser in state
      // 6.
      assertEquals(2, this.screen.phase);
      assertEquals(1, player.gamesWon);
      assertEquals(7, player.state);
      assertEquals(6, cpu.state);

      // OK: the next game, the other side serves
      this.press(FIRE);
      this.frames(1);
      assertEquals(1, this.screen.phase);
      assertEquals(0, this.screen.server);
      assertEquals(0, player.score);
      // Three points keep the second game in phase 1; the fourth wins it and, with two games, the
      // match.
      for(int i = 0; i < 3; ++i) {
         this.winPoint(player);
         assertEquals(1, this.screen.phase);
      }

      this.winPoint(player);
      assertEquals(2, this.screen.phase);
      assertTrue(this.screen.matchWon);
      assertEquals(Side.WIN_POSE, player.pose);
      this.frames(1);
      // WIN_POSE is set at once, but the loser's TRAILING_POSE only after one more frame.
      assertEquals(Side.TRAILING_POSE, cpu.pose);
      this.press(FIRE);
      this.frames(1);
      assertEquals(3, this.screen.phase);
      // Phase 3 shows message 153 until the next FIRE ends the round.
      assertEquals(153, this.screen.messageId);
      this.press(FIRE);
      this.frames(1);
      // endRound: the next match of the career
      assertEquals(1, this.gameData.careerRound);
      assertEquals(0, this.screen.phase);
      assertEquals(0, player.gamesWon);
   }
}
