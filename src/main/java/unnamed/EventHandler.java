package unnamed;

import com.milatro.MilatroClient;

/**
 * Handles the incoming messages of one type.
 */
public abstract class EventHandler {
   public abstract void handle(CallMessage event, MilatroClient client);
}
