/*
 * On the task executor, finds a track by roomId and trackId, then sets its audio or video flag
 * from mediaType and enabled. It passes the change, with the sending participant, to the room
 * listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Applies another participant's mute or video switch to its track and tells the room listener.
 */
public final class TrackMediaChangeHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleTrackMedia(event, client));
   }

   public static void handleTrackMedia(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         MilatroRoom room = client.rooms.get(event.getString("roomId"));
         MilatroVideoTrack track = room == null ? null : room.tracks.get(event.getString("trackId"));
         // Covers both an unknown room and an unknown track, since track is null whenever room is.
         if (track == null) {
            return;
         }
         // mediaType must be the exact name of a MediaType constant, such as AUDIO.
         MilatroVideoTrack.MediaType mediaType = MilatroVideoTrack.MediaType.valueOf(event.getString("mediaType"));
         boolean enabled = event.getBoolean("enabled");
         // Every media type other than AUDIO sets the video flag.
         if (mediaType == MilatroVideoTrack.MediaType.AUDIO) {
            track.audio = enabled;
         } else {
            track.video = enabled;
         }
         // A sender not yet known is added to the room's participants here.
         RemoteParticipant participant = room.participants.computeIfAbsent(event.getString("userId"), RemoteParticipant::new);
         if (room.listener != null) {
            room.listener.onVideoTrackNotification(participant, track, mediaType);
         }
      } catch (JSONException e) {
         Logger.getLogger(TrackMediaChangeHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
