/**
 * Names sound clips by index; GAME_WON is entry 0 of files.
 */
public class SoundIds {
   public static final int GAME_WON = 0;
   public static final String[] files = new String[]{"/GameWon.wav"};
}
