/*
 * Builds a User from the event's userId and optional displayName, then asks the client to fetch
 * conversation convId from the server. The result goes to a ConversationFetchCallback that holds
 * the client and this user. The work runs through client.executeTask, and JSON errors are logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationFetchHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> this.fetchConversation(event, client));
   }

   public final void fetchConversation(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         var convId = event.getString("convId");
         var userId = event.getString("userId");
         var userName = event.getStringValue("displayName");
         User user = new User(userId);
         // An empty or missing display name leaves the User without a name set.
         if (!TextUtils.isEmpty(userName)) {
            user.setName(userName);
         }

         client.getConversationFromServer(convId, new ConversationFetchCallback(client, user));
      } catch (JSONException e) {
         Logger.getLogger(ConversationFetchHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
