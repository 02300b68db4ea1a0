/*
 * Callback for a conversation lookup. On success it fires a typing-stopped event through
 * EventManager for the stored user in the returned conversation. On failure it only logs a
 * warning, so no typing event is fired.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the typing listeners that the user ended typing in the fetched conversation.
 */
public final class ConversationLoadCallback implements CallbackListener<Conversation> {
   public final MilatroClient client;
   public final User user;

   public ConversationLoadCallback(MilatroClient client, User user) {
      this.client = client;
      this.user = user;
   }

   @Override
   public final void onSuccess(Conversation conversation) {
      // false marks typing as ended; ConversationFetchCallback passes true for the same event.
      EventManager.fireUserTyping(client, false, conversation, user);
   }

   @Override
   public final void onError(MilatroError error) {
      Logger.getLogger(ConversationLoadCallback.class.getName()).log(Level.WARNING, "Conversation not loaded: " + error);
   }
}
