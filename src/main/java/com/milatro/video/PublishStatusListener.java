/*
 * Handles the result of publishing a call's local track: on success it starts the call's
 * once-per-second timer and reports the local stream, and on failure it ends the call and removes
 * it from the client's call map.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.Timer;

import unnamed.CallTimerTask;

public final class PublishStatusListener extends StatusListener {
    public final MilatroCall2 call;
    public final MilatroCall2.MilatroCallListener listener;
    public final MilatroVideoTrack track;
    public final MilatroClient client;

    public PublishStatusListener(MilatroClient client, MilatroCall2.MilatroCallListener callListener, MilatroCall2 call,
                                 MilatroVideoTrack track) {
        this.call = call;
        this.listener = callListener;
        this.track = track;
        this.client = client;
    }

    @Override
    public final void onSuccess() {
        // The timer is created only once per call, so a later successful publish does not start
        // another; CallTimerTask runs at once and then every 1000 ms.
        if (call.timer == null) {
            call.timer = new Timer();
            call.timer.schedule(new CallTimerTask(call), 0, 1000);
        }
        call.publishing = false;

        // Local stream and track callbacks fire only for video calls; audio-only calls just start
        // the timer.
        if (listener != null && call.isVideoCall()) {
            listener.onLocalStream(call);
            listener.onLocalTrackAdded(call, track);
        }
    }

    @Override
    public final void onError(MilatroError error) {
        if (listener != null) {
            listener.onError(call, -1, "Can not publish the local video track");
        }
        // Unlike a room connect failure, a publish failure ends the call with cause NORMAL.
        call.hangup("Publish track error: " + error.getMessage(), null);
        if (listener != null) {
            listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
        }
        client.callMap.remove(call.getCallId());
    }
}
