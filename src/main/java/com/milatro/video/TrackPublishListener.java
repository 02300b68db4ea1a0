/*
 * Completes a screen share once its track is published: the track becomes the call's screen track,
 * and the capture is stored under the track's local id in place of owner.localId. The listener
 * then hears onVideoTrackAdded and onLocalTrackAdded.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;

public final class TrackPublishListener extends StatusListener {
    public final MilatroVideoTrack track;
    public final CaptureStartListener owner;

    public TrackPublishListener(CaptureStartListener owner, MilatroVideoTrack track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onSuccess() {
        owner.call.screenTrack = track;
        owner.client.screenCaptures.put(track.getLocalId(), owner.capture);
        owner.client.screenCaptures.remove(owner.localId);
        MilatroCall2.MilatroCallListener listener = owner.listener;
        if (listener != null) {
            listener.onVideoTrackAdded(track);
            owner.listener.onLocalTrackAdded(owner.call, track);
        }
    }
}
