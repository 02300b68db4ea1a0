/*
 * Applies a remote ICE candidate to one track of a room. The event gives roomId and localTrackId,
 * and its data field is a JSON string holding sdpMid, sdpMLineIndex and candidate. An unknown room
 * or track drops the candidate without notice, and malformed JSON is logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleIceCandidate(event, client));
   }

   public static void handleIceCandidate(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         String trackId = event.getStringValue("localTrackId");
         String data = event.getStringValue("data");
         // data is parsed before the room lookup, so invalid data raises a logged error even when
         // the room is unknown.
         JSONObject jsonData = new JSONObject(data);
         String roomId = event.getStringValue("roomId");
         MilatroRoom milatroRoom = client.rooms.get(roomId);
         if (milatroRoom != null) {
            MilatroVideoTrack track = milatroRoom.tracks.get(trackId);
            if (track != null) {
               // All three fields are required; a missing one throws before the track is touched.
               IceCandidateData iceCandidate = new IceCandidateData(jsonData.getString("sdpMid"), jsonData.getInt("sdpMLineIndex"), jsonData.getString("candidate"));
               track.addIceCandidate(iceCandidate);
            }
         }
      } catch (JSONException e) {
         Logger.getLogger(IceCandidateHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
