/*
 * Checks which sprite sheets a match loads and that each one is recoloured. The clothes helper
 * reads one RGB triple from the palette resource, and assertLoaded compares it with the top-left
 * pixel of every image in an index range. A sheet therefore passes only if it is present and
 * carries its side's clothes0 colour. The tests drive the device through DeviceTest's start,
 * press, frames and load, then check that the sets in use are loaded and the other sets are null.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LoadTest extends DeviceTest {
   private static int clothes(int variant, int entry) throws Exception {
      // The buffer holds 10 variants of 288 bytes, each of 96 three-byte entries; readFully throws
      // if the resource is shorter.
      byte[] pal = new byte[2880];
      new DataInputStream(LoadTest.class.getResourceAsStream("/Clothes.pal")).readFully(pal);
      // Example: variant 2, entry 0 gives offset 576, where the red, green and blue bytes start.
      int at = 288 * variant + 3 * entry;
      // The & 255 masks stop sign extension, so a byte of -1 becomes 255 before shifting.
      return (pal[at] & 255) << 16 | (pal[at + 1] & 255) << 8 | pal[at + 2] & 255;
   }

   private static int pixel(Image image) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
      // Drops the alpha byte of the ARGB value so it can equal the 24-bit colour from clothes.
      return rgb[0] & 16777215;
   }

   private void assertLoaded(int first, int last, int variant) throws Exception {
      for(int i = first; i <= last; ++i) {
         // The sheet's name is the failure message, so a missing image says which one.
         assertNotNull(GameData.imageNames[i], this.gameData.images[i]);
         // row 0 of a sheet is palette entry 0, patched from the side's clothes0 variant
         assertEquals(clothes(variant, 0), pixel(this.gameData.images[i]));
      }
   }

   @Test
   public void loadingRecoloursTheSheetsOfTheCurrentSets() throws Exception {
      this.start(0);
      assertEquals(0, this.screen.phase);
      assertNotNull(this.screen.background);
      assertNotNull(this.gameData.images[GameData.TEXT_FONT]);
      this.assertLoaded(GameData.FIRST_LEFT, GameData.LAST_LEFT, this.screen.sides[1].clothes0);
      this.assertLoaded(GameData.FIRST_SIDE, GameData.LAST_SIDE, this.screen.sides[0].clothes0);
      // Only the first index of each unused range is checked for null.
      assertNull(this.gameData.images[GameData.FIRST_RIGHT]);
      assertNull(this.gameData.images[GameData.FIRST_SIDE_ALT]);

      // the other sets, loaded after leaving the match
      this.gameData.stats[6] = 1;
      this.gameData.clothesLevel = 10;
      // SOFT_RIGHT then FIRE leaves the match, and load then completes the pending loading.
      this.press(SOFT_RIGHT);
      this.frames(1);
      this.press(FIRE);
      this.frames(1);
      this.load();
      this.assertLoaded(GameData.FIRST_RIGHT, GameData.LAST_RIGHT, this.screen.sides[1].clothes0);
      this.assertLoaded(GameData.FIRST_SIDE_ALT, GameData.LAST_SIDE_ALT, this.screen.sides[0].clothes0);
      // The left and side sets have been released once the other sets are in.
      assertNull(this.gameData.images[GameData.FIRST_LEFT]);
      assertNull(this.gameData.images[GameData.FIRST_SIDE]);
   }

   @Test
   public void quittingShowsTheSplashAndOkStartsANewMatch() {
      this.start(0);
      this.skipIntro();
      // FIRE in play (here the toss) is no OK for the splash
      this.press(FIRE);
      this.frames(1);
      this.press(SOFT_RIGHT);
      // Three frames let quitting finish: background and sheets are freed and nothing is loading
      // until OK.
      this.frames(3);
      assertTrue(this.screen.finished);
      assertNull(this.screen.background);
      assertNull(this.gameData.images[GameData.FIRST_SIDE]);
      assertFalse(this.gameData.loading);

      this.press(FIRE);
      this.frames(1);
      // FIRE on the splash starts loading, which load must complete before the new match is
      // checked.
      assertTrue(this.gameData.loading);
      this.load();
      assertFalse(this.screen.finished);
      assertEquals(0, this.screen.phase);
      assertNotNull(this.screen.background);
      this.skipIntro();
      assertEquals(1, this.screen.sides[1].state);
   }
}
