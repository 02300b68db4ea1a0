/*
 * Creates a local screen-capture track from the given options and hands it to a callback.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Makes the screen track of a call; the client keeps it under that track's local id.
 */
public class MilatroScreenCapture {
    public final MilatroClient client;
    public final MilatroVideoTrack.Options options;

    public MilatroScreenCapture(MilatroClient client, MilatroVideoTrack.Options options) {
        this.client = client;
        this.options = options;
    }

    public void createCapture(MilatroVideoTrack.Options options, CallbackListener<MilatroVideoTrack> callback) {
        // screen(true) sets the flag on the caller's Options object itself, since the builder
        // returns this.
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(client.context, options.screen(true), new StatusListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(MilatroError error) {
                callback.onError(error);
            }
        });
        // A null track skips onSuccess; errors reach the callback only through the StatusListener
        // above.
        if (track != null) {
            callback.onSuccess(track);
        }
    }
}
