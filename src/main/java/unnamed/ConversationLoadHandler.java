/*
 * Takes the same steps as the fetch handler: it reads convId, userId and an optional displayName,
 * builds a User, and requests the conversation from the server. The result goes to a
 * ConversationLoadCallback holding the client and the user. The work runs through
 * client.executeTask, and JSON errors are logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationLoadHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> this.loadConversation(event, client));
   }

   public final void loadConversation(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         var convId = event.getString("convId");
         var userId = event.getString("userId");
         var userName = event.getStringValue("displayName");
         User user = new User(userId);
         // setName is called only when displayName has text.
         if (!TextUtils.isEmpty(userName)) {
            user.setName(userName);
         }

         client.getConversationFromServer(convId, new ConversationLoadCallback(client, user));
      } catch (JSONException e) {
         Logger.getLogger(ConversationLoadHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
