/*
 * Handles the server's reply to a room join, on the task executor. The room is taken out of
 * client.pendingRequests by requestId, so each reply settles it at most once. A nonzero r marks
 * the room DISCONNECTED and sends a MilatroError to its listener. When r is 0, the room gets its
 * id, participants and tracks, is marked CONNECTED and is filed in client.rooms before
 * onConnected.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Completes a join: the room waiting under requestId gets its id, participants and tracks, or
 * its listener hears the error.
 */
public final class RoomJoinedHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleRoomJoined(event, client));
   }

   public static void handleRoomJoined(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         // A missing r or requestId throws JSONException before the remove, so the room stays
         // pending.
         int r = event.getInt("r");
         MilatroRoom room = client.pendingRequests.remove(event.getInt("requestId"));
         // No pending room for that id, for example a second reply to the same request: ignored.
         if (room == null) {
            return;
         }
         MilatroRoomListener listener = room.listener;
         if (r != 0) {
            room.state = MilatroRoom.State.DISCONNECTED;
            if (listener != null) {
               // Example: r 5 with no message gives MilatroError(5, "Error").
               listener.onError(room, new MilatroError(r, event.json.optString("message", "Error")));
            }
            return;
         }
         room.id = event.getString("roomId");
         JSONArray participants = event.getArray("participants");
         // A missing array is treated as empty; the null check sits in the loop condition.
         for (int i = 0; participants != null && i < participants.length(); i++) {
            String userId = participants.getJSONObject(i).optString("userId");
            // Participants are keyed by userId, so a repeated id keeps only the last
            // RemoteParticipant.
            room.participants.put(userId, new RemoteParticipant(userId));
         }
         JSONArray tracks = event.getArray("tracks");
         for (int i = 0; tracks != null && i < tracks.length(); i++) {
            MilatroVideoTrack track = MilatroRoom.remoteTrack(tracks.getJSONObject(i));
            room.tracks.put(track.getId(), track);
         }
         room.state = MilatroRoom.State.CONNECTED;
         // The track handlers look rooms up in client.rooms, so they find this room only after a
         // successful join.
         client.rooms.put(room.id, room);
         if (listener != null) {
            listener.onConnected(room);
         }
      } catch (JSONException e) {
         Logger.getLogger(RoomJoinedHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
