/*
 * Builds a MilatroCall from an incoming-call event, registers it in client.calls and announces it
 * through EventManager.fireIncomingCall. The work runs via client.executeTask. If the callId is
 * already in client.calls, the event is ignored, so a repeated event neither creates nor announces
 * a second call. fromNumber, toNumber and fromInternal are required; the other fields fall back to
 * false or an empty string.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates and announces a MilatroCall for an incoming-call event.
 */
public final class IncomingCallHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleIncomingCall(event, client));
   }

   public static void handleIncomingCall(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         String callId = event.getStringValue("callId");
         MilatroCall call = client.calls.get(callId);
         if (call == null) {
            boolean peerToPeer = false;
            if (event.json != null) {
               peerToPeer = event.json.optBoolean("peerToPeerCall", peerToPeer);
            }
            String from = event.getString("fromNumber");
            String to = event.getString("toNumber");
            // fromInternal picks the call type: true gives APP_TO_APP_INCOMING and false gives
            // PHONE_TO_APP.
            boolean isAppToAppIncoming = event.getBoolean("fromInternal");
            boolean isVideoCall = false;
            if (event.json != null) {
               isVideoCall = event.json.optBoolean("video", isVideoCall);
            }
            String fromAlias = "";
            if (event.json != null) {
               fromAlias = event.json.optString("fromAlias", fromAlias);
            }
            String toAlias = "";
            if (event.json != null) {
               toAlias = event.json.optString("toAlias", toAlias);
            }
            String customData = "";
            if (event.json != null) {
               customData = event.json.optString("customDataFromYourServer", customData);
            }
            // encryptPhone is optional, and without it encryptedFrom stays empty.
            JSONObject encryptPhone = event.getObject("encryptPhone");
            String encryptedFrom = "";
            if (encryptPhone != null) {
               encryptedFrom = encryptPhone.optString("from", "");
            }

            // Every field is read before the call is built, so a JSON error leaves both
            // client.calls and incomingCallEvents untouched.
            call = new MilatroCall(client, callId, from, to);
            call.setCallType(isAppToAppIncoming ? CallType.APP_TO_APP_INCOMING : CallType.PHONE_TO_APP);
            call.setVideoCall(isVideoCall);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            call.o = false;
            call.customData = customData;
            call.peerToPeer = peerToPeer;
            call.encryptedFrom = encryptedFrom;
            // The raw event is stored under callId before EventManager.fireIncomingCall is called.
            client.incomingCallEvents.put(callId, event);
            // The call is registered before it is fired, so code reached from fireIncomingCall can
            // look it up by callId.
            client.calls.put(callId, call);
            EventManager.fireIncomingCall(client, call);
         }
      } catch (JSONException e) {
         Logger.getLogger(IncomingCallHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
