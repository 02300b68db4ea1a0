/*
 * Completes a status request whose StatusListener is registered in CallRegistry under the event's
 * requestId. When r is 0 the listener gets onSuccess; otherwise it gets onError with a
 * MilatroError holding r and the server's message. With no registered listener the reply has no
 * effect. The work runs via client.executeTask, and JSON errors are logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusResponseHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleStatusResult(event));
   }

   public static void handleStatusResult(CallMessage event) {
      event.validate();
      try {
         int r = event.getInt("r");
         int requestId = event.getInt("requestId");
         // The listener is only read here, and the registry entry stays in place after either
         // outcome.
         StatusListener statusListener = CallRegistry.statusListeners.get(requestId);
         if (r == 0) {
            if (statusListener != null) {
               statusListener.onSuccess();
            }
         } else if (statusListener != null) {
            // Falls back to "Error" when json is null or has no message, so r = 5 with no message
            // gives MilatroError(5, "Error").
            String message = "Error";
            JSONObject json = event.json;
            if (json != null) {
               message = json.optString("message", message);
            }
            statusListener.onError(new MilatroError(r, message));
         }
      } catch (JSONException e) {
         Logger.getLogger(StatusResponseHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
