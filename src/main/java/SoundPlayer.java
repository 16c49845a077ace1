/*
 * Plays one WAV resource picked by index into SoundIds.files, keeping the single active Player in
 * a field that stop and every new play close first.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
   private Player player = null;

   public void play(int id, int volume, int loops) {
      // Releasing the previous player first keeps at most one sound open.
      this.stop();

      try {
         // If creation or setup throws, the field is reset to null, so a later stop does nothing.
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(SoundIds.files[id]), "audio/x-wav");
         this.player.realize();
         VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(volume);
         }

         this.player.setLoopCount(loops);
         this.player.start();
      } catch (Throwable e) {
         // no audio device is normal
         this.player = null;
      }
   }

   public void stop() {
      if (this.player != null) {
         try {
            this.player.close();
         } catch (Throwable e) {
         }

         // Clearing the field makes repeated stop calls harmless.
         this.player = null;
      }
   }
}
