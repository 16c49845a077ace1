public class SoundIds {
   public static final int BET = 0;
   public static final String[] files = new String[]{"/Bet.wav"};
}
