/*
 * On the task executor, removes the track named by trackId from the room named by roomId and tells
 * the room listener which track was removed.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

/**
 * Drops a track that left its room.
 */
public final class TrackRemovedHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleTrackRemoved(event, client));
   }

   public static void handleTrackRemoved(CallMessage event, MilatroClient client) {
      event.validate();
      // Uses the opt getters, so missing fields never throw here.
      MilatroRoom room = client.rooms.get(event.getStringValue("roomId"));
      if (room != null) {
         MilatroVideoTrack track = room.tracks.remove(event.getStringValue("trackId"));
         // The listener hears only when a track was actually removed, so an unknown or repeated
         // trackId stays silent.
         if (track != null && room.listener != null) {
            room.listener.onVideoTrackRemoved(room, track);
         }
      }
   }
}
