/*
 * Turns a remote track's media events into call listener callbacks. When media becomes available,
 * the track is classified by type and either made the call's main remote track or reported as an
 * extra video track. Connection state changes are mapped onto the call's two media states. Both
 * events do their work through client.executeTask, and the main remote track set here is the one
 * unsubscribeTrack in MilatroVideo clears without a callback.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

/**
 * Forwards media events of a remote track to the call listener through client.executeTask.
 */
public final class TrackMediaListener implements MilatroVideoTrack.Listener {

    public final MilatroClient client;
    public final MilatroVideoTrack track;
    public final MilatroCall2 call;
    public final MilatroCall2.MilatroCallListener listener;

    public TrackMediaListener(MilatroClient client, MilatroCall2.MilatroCallListener l, MilatroCall2 call, MilatroVideoTrack track) {
        this.client = client;
        this.track = track;
        this.call = call;
        this.listener = l;
    }

    @Override
    public final void onMediaAvailable() {
        client.executeTask(() -> dispatchTrack(track, call, listener));
    }

    /**
     * CAMERA always takes the main remote slot, SCREEN never does, and FILE takes it unless a
     * different CAMERA track already holds it. With camera track c1 as main, FILE track f1 is
     * reported via onVideoTrackAdded and c1 stays main; with no main track, f1 becomes main.
     */
    public static void dispatchTrack(MilatroVideoTrack track, MilatroCall2 call, MilatroCall2.MilatroCallListener listener) {
        switch (track.getTrackType()) {
            case CAMERA: {
                call.remoteVideoTrack = track;
                if (listener != null) {
                    listener.onRemoteStream(call);
                }
                break;
            }
            case SCREEN: {
                if (listener != null) {
                    listener.onVideoTrackAdded(track);
                }
                break;
            }
            case FILE: {
                MilatroVideoTrack current = call.remoteVideoTrack;
                if (current == null) {
                    call.remoteVideoTrack = track;
                    if (listener != null) {
                        listener.onRemoteStream(call);
                    }
                } else {
                    if (current.getTrackType() == MilatroVideoTrack.TrackType.CAMERA &&
                            !current.getId().equals(track.getId())) {
                        if (listener != null) {
                            listener.onVideoTrackAdded(track);
                        }
                    } else {
                        call.remoteVideoTrack = track;
                        if (listener != null) {
                            listener.onRemoteStream(call);
                        }
                    }
                }
                break;
            }
        }
        // onRemoteTrackAdded follows for every track, after any type-specific callback.
        if (listener != null) {
            listener.onRemoteTrackAdded(call, track);
        }
    }

    @Override
    public final void onMediaStateChange(MilatroVideoTrack.MediaState state) {
        client.executeTask(() -> {
            if (listener != null) {
                MilatroCall2.MediaState mState;
                // Only CONNECTED maps to CONNECTED; every other track state is reported as
                // DISCONNECTED.
                if (state == MilatroVideoTrack.MediaState.CONNECTED) {
                    mState = MilatroCall2.MediaState.CONNECTED;
                } else {
                    mState = MilatroCall2.MediaState.DISCONNECTED;
                }
                listener.onMediaStateChange(call, mState);
            }
        });
    }
}
