package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ignores a successful subscribe or unsubscribe and logs a failed one.
 */
public final class SubscribeAckListener extends StatusListener {
   @Override
   public final void onSuccess() {
   }

   @Override
   public final void onError(MilatroError error) {
      Logger.getLogger(SubscribeAckListener.class.getName()).log(Level.WARNING, "Track request failed: " + error);
   }
}
