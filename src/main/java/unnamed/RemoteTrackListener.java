/*
 * Forwards the media events of one subscribed remote track to the listener of the call that
 * subscribed it. The track, the call and the listener are fixed at construction and may include a
 * null listener, which is checked before each notification. The first camera track that delivers
 * media becomes the call's remoteVideoTrack.
 */
package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

public final class RemoteTrackListener implements MilatroVideoTrack.Listener {
   public final MilatroCall2 call;
   public final MilatroVideoTrack track;
   public final MilatroCall2.MilatroCallListener listener;

   public RemoteTrackListener(MilatroVideoTrack track, MilatroCall2 call, MilatroCall2.MilatroCallListener listener) {
      this.call = call;
      this.track = track;
      this.listener = listener;
   }

   @Override
   public final void onMediaAvailable() {
      // Only a CAMERA track arriving while remoteVideoTrack is still empty is taken and reported
      // through onRemoteStream; later camera tracks and other track types go to onVideoTrackAdded.
      if (this.call.remoteVideoTrack == null && this.track.getTrackType() == MilatroVideoTrack.TrackType.CAMERA) {
         this.call.remoteVideoTrack = this.track;
         if (this.listener != null) {
            this.listener.onRemoteStream(this.call);
         }
      } else if (this.listener != null) {
         this.listener.onVideoTrackAdded(this.track);
      }

      // onRemoteTrackAdded fires for every track, after whichever of the two calls above was made.
      if (this.listener != null) {
         this.listener.onRemoteTrackAdded(this.call, this.track);
      }
   }

   @Override
   public final void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
      if (this.listener != null) {
         // Any track state other than CONNECTED is reported to the call listener as DISCONNECTED.
         this.listener.onMediaStateChange(this.call, mediaState == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED);
      }
   }
}
