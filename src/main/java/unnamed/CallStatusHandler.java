/*
 * Processes the reply to a call-status request. When r is 0, the StatusListener registered in
 * CallRegistry under requestId gets onSuccess. When r is 1 or 2, the listener of the call with
 * that callId in client.calls gets onError with a fixed reason. Any other r is ignored, and JSON
 * errors are logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CallStatusHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleCallStatus(event, client));
   }

   public static void handleCallStatus(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         int r = event.getInt("r");
         String callId = event.getStringValue("callId");
         if (r == 0) {
            // requestId is read only on the success path, so error replies do not need to carry
            // it.
            int requestId = event.getInt("requestId");
            StatusListener statusListener = CallRegistry.statusListeners.get(requestId);
            if (statusListener != null) {
               statusListener.onSuccess();
            }
         } else if (r == 2 || r == 1) {
            MilatroCall milatroCall = client.calls.get(callId);
            if (milatroCall != null) {
               String reason = r == 1 ? "This call does not exist on Milatro server." : "This call is answered from another device.";
               MilatroCall.MilatroCallListener listener = milatroCall.callListener;
               if (listener != null) {
                  // The code passed is -r, so r = 1 reports -1 for a call missing on the server
                  // and r = 2 reports -2 for a call answered elsewhere.
                  listener.onError(milatroCall, -r, reason);
               }
            }
         }
      } catch (JSONException e) {
         Logger.getLogger(CallStatusHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
