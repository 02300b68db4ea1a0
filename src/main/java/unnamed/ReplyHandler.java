package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Hands a reply to the callback registered under its requestId: the reply itself for r 0, else
 * an error carrying r and the server's message.
 */
public final class ReplyHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleReply(event));
   }

   @SuppressWarnings("unchecked")
   public static void handleReply(CallMessage event) {
      event.validate();
      try {
         int r = event.getInt("r");
         CallbackListener<CallMessage> callback = CallRegistry.callbackListeners.remove(event.getInt("requestId"));
         if (callback == null) {
            return;
         }
         if (r == 0) {
            callback.onSuccess(event);
         } else {
            callback.onError(new MilatroError(r, event.json.optString("message", "Error")));
         }
      } catch (JSONException e) {
         Logger.getLogger(ReplyHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
