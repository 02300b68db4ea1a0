/*
 * On the task executor, builds a remote track from the track object of a message and files it by
 * id in the room named by roomId. It then tells the room listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

/**
 * Adds a track that another participant published to its room.
 */
public final class TrackAddedHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleTrackAdded(event, client));
   }

   public static void handleTrackAdded(CallMessage event, MilatroClient client) {
      event.validate();
      // Uses the opt getters, so a missing roomId or track skips the message instead of throwing.
      MilatroRoom room = client.rooms.get(event.getStringValue("roomId"));
      if (room != null && event.getObject("track") != null) {
         MilatroVideoTrack track = MilatroRoom.remoteTrack(event.getObject("track"));
         // A track whose id is already present replaces the earlier one.
         room.tracks.put(track.getId(), track);
         if (room.listener != null) {
            room.listener.onVideoTrackAdded(room, track);
         }
      }
   }
}
