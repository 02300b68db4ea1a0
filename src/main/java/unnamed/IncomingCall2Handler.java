/*
 * On the task executor, builds a MilatroCall2 from the callId, from, to and roomToken fields of an
 * incoming message and sets its video flag. It then stores the call in client.callMap and fires
 * the incoming-call event.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Creates and announces a room call that another user started.
 */
public final class IncomingCall2Handler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleIncomingCall2(event, client));
   }

   public static void handleIncomingCall2(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         String callId = event.getString("callId");
         // A callId already in callMap is ignored, so a repeated message neither creates nor
         // announces a second call.
         if (client.callMap.containsKey(callId)) {
            return;
         }
         // A missing required field throws before the put, leaving callMap unchanged.
         MilatroCall2 call = new MilatroCall2(client, event.getString("from"), event.getString("to"));
         call.callId = callId;
         call.roomToken = event.getString("roomToken");
         // optBoolean gives false when video is absent, so a missing flag means
         // setVideoCall(false).
         call.setVideoCall(event.json.optBoolean("video"));
         client.callMap.put(callId, call);
         EventManager.fireIncomingCall2(client, call);
      } catch (JSONException e) {
         Logger.getLogger(IncomingCall2Handler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
