/*
 * Records a participant who joined a room and notifies the room's listener. The room is looked up
 * by roomId in client.rooms, and the participant is keyed by the userId in the event's user
 * object. If the room is unknown, the participant that was built is simply discarded.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONObject;

public final class ParticipantJoinHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleParticipantJoined(event, client));
   }

   public static void handleParticipantJoined(CallMessage event, MilatroClient client) {
      event.validate();
      String roomId = event.getStringValue("roomId");
      JSONObject userInfo = event.getObject("user");
      String userId = userInfo.optString("userId");
      RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
      MilatroRoom milatroRoom = client.rooms.get(roomId);
      if (milatroRoom != null) {
         // The participant is stored before the listener is called, so the listener already finds
         // it in participants.
         milatroRoom.participants.put(userId, remoteParticipant);
         MilatroRoomListener listener = milatroRoom.listener;
         if (listener != null) {
            listener.onParticipantConnected(milatroRoom, remoteParticipant);
         }
      }
   }
}
