/*
 * Handles signaling codes for an existing call that is looked up by callId in client.callMap, and
 * ignores events whose id is unknown. After updating the call and telling its listener, an
 * answered outgoing call subscribes to every remote track in its video room that is not yet
 * subscribed. Each such track gets a RemoteTrackListener, which later forwards media events to the
 * same call listener. Codes of 400 or more close the call as the last step.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Maps a SIP-style signaling code onto a MilatroCall2 signaling state and notifies the call's
 * listener.
 */
public final class CallSignalingHandler extends EventHandler {
   @Override
   public final void handle(CallMessage event, MilatroClient client) {
      client.executeTask(() -> this.handleSignalingCode(event, client));
   }

   public final void handleSignalingCode(CallMessage event, MilatroClient client) {
      event.validate();

      try {
         String callId = event.getString("callId");
         int code = event.getInt("code");
         // CALLING with an empty reason is the default, so a code without a case below 400, such
         // as 181, keeps CALLING and passes an empty reason.
         MilatroCall2.SignalingState signalingState = MilatroCall2.SignalingState.CALLING;
         String reason = "";
         switch (code) {
            case 100:
               reason = "Calling";
               break;
            case 180:
            case 183:
               signalingState = MilatroCall2.SignalingState.RINGING;
               reason = "Ringing";
               break;
            case 200:
               signalingState = MilatroCall2.SignalingState.ANSWERED;
               reason = "Starting";
               break;
            case 486:
            case 603:
               signalingState = MilatroCall2.SignalingState.BUSY;
               reason = MilatroCall2.EndCallCause.USER_BUSY.getValue();
               break;
            default:
               // Any other code of 400 or more, such as 404, maps to ENDED with the NORMAL cause,
               // while 486 and 603 have already been mapped to BUSY above.
               if (code >= 400) {
                  signalingState = MilatroCall2.SignalingState.ENDED;
                  reason = MilatroCall2.EndCallCause.NORMAL.getValue();
               }
         }

         if (callId != null) {
            MilatroCall2 milatroCall = client.callMap.get(callId);
            if (milatroCall != null) {
               // sipCode and the state are stored on the call before the listener runs, so the
               // listener can read them from the call it receives.
               milatroCall.sipCode = code;
               milatroCall.signalingState = signalingState;
               MilatroCall2.MilatroCallListener listener = milatroCall.callListener;
               if (listener != null) {
                  // -1 and an empty string are passed as the last two arguments for every code.
                  listener.onSignalingStateChange(milatroCall, signalingState, reason, -1, "");
               }

               // Once answered, subscribe to the remote tracks of the call's room.
               if (code == 200 && milatroCall.outgoing) {
                  MilatroRoom milatroRoom = milatroCall.videoRoom;
                  if (milatroRoom != null) {
                     // Copying the values lets local tracks be removed without changing the room's
                     // own collection.
                     ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(milatroRoom.tracks.values());
                     if (!tracks.isEmpty()) {
                        // Walking backwards means that removing index i does not shift entries
                        // that still have to be checked.
                        for (int i = tracks.size() - 1; i >= 0; --i) {
                           MilatroVideoTrack it = tracks.get(i);
                           if (it.isLocal()) {
                              tracks.remove(i);
                           }
                        }
                     }

                     for (int ix = 0; ix < tracks.size(); ++ix) {
                        MilatroVideoTrack track = tracks.get(ix);
                        // Subscribed tracks are skipped. Every other remote track gets a listener
                        // and is subscribed with audio, and with video only for video calls.
                        if (!track.subscribed) {
                           track.setListener(new RemoteTrackListener(track, milatroCall, listener));
                           MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                           options.audio(true);
                           options.video(milatroCall.isVideoCall());
                           milatroRoom.subscribe(track, options, new SubscribeAckListener());
                        }
                     }
                  }
               }

               // Any code of 400 or more, busy included, runs close() after the listener was told.
               if (code >= 400) {
                  milatroCall.close();
               }
            }
         }
      } catch (JSONException e) {
         // Unlike the other handlers, which log JSON errors, this one rethrows them unchecked
         // inside the executed task.
         throw new RuntimeException(e);
      }
   }
}
