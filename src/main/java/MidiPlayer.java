/*
 * Plays one MIDI track at a time through a single Mobile Media API player built from
 * ResourceLoader bytes. Starting a track closes any current player first; pause and resume keep
 * the player, while disabling closes it. Player errors are silently dropped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener {
   private Player player = null;
   private boolean enabled = false;

   public MidiPlayer() {
      player = null;
      enabled = true;
   }

   public void onIdle(int value) {
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (!this.enabled) {
         stopMusic();
      }
   }

   /**
    * Track -1 means no music, so nothing changes and any current track keeps playing.
    */
   public void play(int track, int loopCount) {
      if (enabled && track != -1) {
         if (player != null) {
            closePlayer();
         }
         createAndPlay(track, loopCount);
      }
   }

   public void stopMusic() {
      if (player != null) {
         closePlayer();
      }
   }

   public void playerUpdate(Player player, String event, Object eventData) {
   }

   public void pause() {
      try {
         if (player != null) {
            player.stop();
         }
      } catch (Exception ignored) {
      }
   }

   public void resume() {
      try {
         if (player != null) {
            player.start();
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Prefetch comes before asking for the volume control, and the loop count is set before start,
    * since a started player rejects loop changes; 50 is half of the 0 to 100 volume scale.
    */
   private void createAndPlay(int track, int loopCount) {
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadMidi(track)), "audio/midi");
         player.addPlayerListener(this);
         player.prefetch();
         VolumeControl volume = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
         if (volume != null) {
            volume.setLevel(50);
         }
         player.setLoopCount(loopCount);
         player.start();
      } catch (Exception e) {
      }

   }

   /**
    * Callers check for null first; clearing the field makes stop and pause treat the player as
    * gone.
    */
   private void closePlayer() {
      player.close();
      player = null;
   }
}
