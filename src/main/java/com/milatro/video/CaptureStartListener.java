/*
 * Continuation of a screen capture request, holding everything the later publish step needs in
 * public fields. A capture that yields a track leads straight to publishing it in the room. A
 * failed capture is reported to the call listener as a code and message against the call.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Publishes a new screen track in the call's room. localId is the id the capture is filed under
 * until then.
 */
public final class CaptureStartListener implements CallbackListener<MilatroVideoTrack> {
    public final MilatroCall2 call;
    public final MilatroRoom room;
    public final MilatroClient client;
    public final MilatroScreenCapture capture;
    public final String localId;
    public final MilatroCall2.MilatroCallListener listener;

    public CaptureStartListener(MilatroCall2 call, MilatroRoom room, MilatroClient client, MilatroScreenCapture capture,
                                String localId, MilatroCall2.MilatroCallListener listener) {
        this.call = call;
        this.room = room;
        this.client = client;
        this.capture = capture;
        this.localId = localId;
        this.listener = listener;
    }

    @Override
    public void onSuccess(MilatroVideoTrack track) {
        // The publish outcome goes to a TrackPublishListener that holds this object and the track,
        // so it can reach the call, client, capture and localId.
        room.publish(track, new TrackPublishListener(this, track));
    }

    @Override
    public void onError(MilatroError error) {
        // Without a call listener the capture error is dropped.
        if (listener != null) {
            listener.onError(call, error.getCode(), error.getMessage());
        }
    }
}
