/*
 * Processes the server's reply to an outgoing-call request and matches it to the waiting call by
 * requestId. handleMakeCallResult looks up the pending call in client.pendingCalls and its
 * callback in CallRegistry.callbackListeners, both keyed by the same requestId. On success it
 * fills in the call's id, type, custom data and ICE servers, then passes the call to onSuccess. On
 * failure it turns the result code into a message and passes a MilatroError to onError. Once
 * either branch has finished, the pending entry is removed.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CallCreatedHandler extends EventHandler {
   /**
    * handle only passes the work to client.executeTask, and all parsing and state changes happen
    * in handleMakeCallResult.
    */
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleMakeCallResult(event, client));
   }

   public static void handleMakeCallResult(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         // An r of 0 takes the success path, and any other value is treated as an error code in
         // the else branch.
         var r = event.getInt("r");
         var requestId = event.getInt("requestId");
         // customData stays an empty string when json is null or the field is absent.
         var customData = "";
         if (event.json != null) {
            customData = event.json.optString("customDataFromYourServer", customData);
         }

         // A reply with no pending call for its requestId is ignored, for example one that arrives
         // again after its entry was removed.
         var milatroCall = client.pendingCalls.get(requestId);
         if (milatroCall == null) {
            return;
         }

         // The callback can be absent, so each use below checks it for null.
         CallbackListener callback = CallRegistry.callbackListeners.get(requestId);
         if (r == 0) {
            var callId = event.getStringValue("callId");
            // The call was already ended on this side, so ask the server to stop it.
            if (milatroCall.getCallStatus() == 487) {
               var reason = "Current call is ended";
               int reqId;
               // The shared counter is incremented only while CallRegistry.lock is held, so this
               // increment cannot interleave with others that take the same lock.
               synchronized (CallRegistry.lock) {
                  reqId = ++CallRegistry.requestCounter;
               }
               var callEvent = new CallMessage(CallEventType.CALL_STOP);
               callEvent.put("requestId", reqId);
               callEvent.put("callId", callId);
               callEvent.put("reason", reason);
               var sender = client.dispatcher;
               // Without a dispatcher the stop request is not sent, and the handler still returns.
               if (sender != null) {
                  sender.dispatch(callEvent);
               }

               return;
            }

            var peerToPeer = false;
            if (event.json != null) {
               peerToPeer = event.json.optBoolean("peerToPeerCall", peerToPeer);
            }
            var toType = event.getStringValue("toType");
            // Any toType other than external, ignoring case, counts as app-to-app; for example
            // "EXTERNAL" gives APP_TO_PHONE and "internal" gives APP_TO_APP_OUTGOING.
            var external = toType.equalsIgnoreCase("external");
            var sccoIceServers = event.getArray("iceServers");
            LinkedList<IceServer> iceServers = new LinkedList<>();
            if (!TextUtils.isEmpty(sccoIceServers)) {
               for (var i = 0; i < sccoIceServers.length(); ++i) {
                  var iceServer = sccoIceServers.getJSONObject(i);
                  // Each entry needs urls, username and credential; if one is missing, getString
                  // throws, and the JSONException is logged and ends handling.
                  IceServer server = new IceServer(iceServer.getString("urls"), iceServer.getString("username"), iceServer.getString("credential"));
                  iceServers.add(server);
               }
            }

            // The call's fields are set only after all parsing has succeeded, so a malformed reply
            // leaves the pending call unchanged.
            milatroCall.peerToPeer = peerToPeer;
            milatroCall.signalingState = MilatroCall.SignalingState.CALLING;
            milatroCall.callId = callId;
            milatroCall.setCallType(external ? CallType.APP_TO_PHONE : CallType.APP_TO_APP_OUTGOING);
            milatroCall.customData = customData;
            milatroCall.iceServers = iceServers;
            if (callback != null) {
               callback.onSuccess(milatroCall);
            }
         } else {
            // The server's message is kept only for codes without a case below; known codes
            // replace it with fixed text, so r = 8 gives the balance message whatever the server
            // sent.
            var message = "Can not make a call.";
            if (event.json != null) {
               message = event.json.optString("message", message);
            }
            switch (r) {
               case 1:
                  message = "answer_url is empty.";
                  break;
               case 2:
                  message = "answer_url SCCO format is incorrect.";
                  break;
               case 3:
                  message = "To type is not internal or external.";
                  break;
               case 4:
                  message = "From number not found.";
                  break;
               case 5:
                  message = "From number is not your account's answer.";
                  break;
               case 6:
                  message = "Sip trunk not found.";
                  break;
               case 7:
                  message = "Sip trunk is not linked to your account.";
                  break;
               case 8:
                  message = "Your balance is not enough to make a call.";
                  break;
               case 9:
                  message = "Can not connect to charging server.";
                  break;
               case 10:
                  message = "From number or to number invalid format.";
                  break;
               case 11:
                  message = "This call is blocked.";
                  break;
               case 12:
                  message = "Max concurrent call.";
                  break;
               case 13:
                  message = "Wait text to speech.";
                  break;
               case 14:
                  message = "To number invalid.";
                  break;
               case 15:
                  message = "From number not belong your project.";
                  break;
               case 16:
                  message = "Not allow chat user.";
                  break;
               case 17:
                  message = "Not allow callout.";
                  break;
               case 18:
                  message = "Request answer url error.";
                  break;
               case 19:
                  message = "account locked.";
                  break;
               case 22: {
                  message = "CPS limit exceeded.";
                  // Code 22 also records on the call how long to wait before retrying, 3000 ms
                  // when the server gives no value.
                  int retryAfter = 3000;
                  if (event.json != null) {
                     retryAfter = event.json.optInt("cpsExceededRetryAfterMs", 3000);
                  }
                  milatroCall.cpsRetryAfterMs = retryAfter;
                  break;
               }
               default:
                  break;
            }

            if (callback != null) {
               // The error keeps r as its code, so a listener can tell the cases apart without
               // parsing the message.
               callback.onError(new MilatroError(r, message));
            }
         }

         client.pendingCalls.remove(requestId);
      } catch (JSONException e) {
         // A JSON error is logged rather than rethrown, which ends handling for this event.
         Logger.getLogger(CallCreatedHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
