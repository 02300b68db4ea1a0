/*
 * Maps the code of a state message onto a one-to-one call's status and signalling state, on the
 * task executor. Codes of 400 and up close the call. The change is then posted to the call's
 * listener through runCallback.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Applies a SIP-style state code to a one-to-one call and tells its listener. 400 and up end the
 * call.
 */
public final class CallStateHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> handleCallState(event, client));
   }

   public static void handleCallState(CallMessage event, MilatroClient client) {
      event.validate();
      try {
         String callId = event.getString("callId");
         int code = event.getInt("code");
         MilatroCall call = client.calls.get(callId);
         if (call == null) {
            return;
         }
         // Default for codes that none of the branches below match; for example, 100 stays CALLING
         // with reason Calling.
         MilatroCall.SignalingState state = MilatroCall.SignalingState.CALLING;
         String reason = "Calling";
         if (code == 180 || code == 183) {
            state = MilatroCall.SignalingState.RINGING;
            reason = "Ringing";
         } else if (code == 200) {
            state = MilatroCall.SignalingState.ANSWERED;
            reason = "Answered";
         } else if (code == 486 || code == 603) {
            state = MilatroCall.SignalingState.BUSY;
            reason = "Busy";
         } else if (code >= 400) {
            state = MilatroCall.SignalingState.ENDED;
            reason = "Ended";
         }
         call.status = code;
         call.signalingState = state;
         // Tests code rather than state, so the BUSY codes 486 and 603 close the call too.
         if (code >= 400) {
            call.close();
         }
         MilatroCall.MilatroCallListener listener = call.callListener;
         if (listener != null) {
            // Copied into effectively final locals because the lambda cannot capture state and
            // reason, which are reassigned above.
            MilatroCall.SignalingState signalingState = state;
            String stateReason = reason;
            client.runCallback(() -> listener.onSignalingStateChange(call, signalingState, stateReason, code, ""));
         }
      } catch (JSONException e) {
         Logger.getLogger(CallStateHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
