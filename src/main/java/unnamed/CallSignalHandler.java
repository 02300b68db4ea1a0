/*
 * Routes an incoming signalling message to a one-to-one call's connection on the client's task
 * executor. A message with an sdp key is applied at once. Any other is applied only when both
 * descriptions are set and the call status is 200 or 1000; otherwise it is queued as text in
 * client.pendingMessages, under the call id plus messageKeySuffix.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes signalling data to the call's PeerSession. A candidate waits in pendingMessages until
 * both descriptions are set and the call is answered.
 */
public final class CallSignalHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleSignal(event, client));
   }

   public static void handleSignal(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         MilatroCall call = client.calls.get(event.getString("callId"));
         String data = event.getString("data");
         // An unknown call, or one without a connection, drops the message rather than queuing it.
         if (call == null || call.callConnection == null) {
            return;
         }
         JSONObject json = new JSONObject(data);
         boolean ready = call.localSdpSet && call.remoteSdpSet
               && (call.getCallStatus() == 200 || call.getCallStatus() == 1000);
         if (json.has("sdp") || ready) {
            call.callConnection.handleSignalingMessage(json);
         } else {
            // computeIfAbsent creates the queue on first use, so later messages for the same key
            // append in arrival order.
            client.pendingMessages.computeIfAbsent(call.getCallId() + call.messageKeySuffix,
                  key -> new LinkedBlockingQueue<>()).add(new QueuedMessage(data));
         }
      } catch (JSONException e) {
         Logger.getLogger(CallSignalHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
