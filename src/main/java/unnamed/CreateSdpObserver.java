/*
 * WebRTC observer for creating a description. On success it hands the new description to the
 * call's connection as the local one, with an SdpSetObserver that carries isRemote; a creation
 * failure is only logged. The set callbacks stay empty because setting is reported to that
 * SdpSetObserver.
 */
package unnamed;

import com.milatro.call.MilatroCall;
import com.milatro.call.SdpSetObserver;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Sets a created description as the call's local one.
 */
public final class CreateSdpObserver implements SdpObserver {
   public final boolean isRemote;
   public final MilatroCall call;

   public CreateSdpObserver(boolean isRemote, MilatroCall call) {
      this.isRemote = isRemote;
      this.call = call;
   }

   @Override
   public final void onCreateSuccess(SessionDescription sessionDescription) {
      // If the call has no connection when creation finishes, the description is dropped.
      if (call.callConnection != null) {
         call.callConnection.setLocalDescription(new SdpSetObserver(true, isRemote, call), sessionDescription);
      }
   }

   @Override
   public final void onSetSuccess() {
   }

   @Override
   public final void onCreateFailure(String error) {
      Logger.getLogger(CreateSdpObserver.class.getName()).log(Level.WARNING, "Description not created: " + error);
   }

   @Override
   public final void onSetFailure(String error) {
   }
}
