// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    static InitializationOptions options;
    boolean disposed;

    public static class InitializationOptions {
        final Context context;

        private InitializationOptions(Context context) { this.context = context; }

        public static Builder builder(Context context) { return new Builder(context); }

        public static class Builder {
            private final Context context;

            Builder(Context context) { this.context = context; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(context); }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    /**
     * Only stores the options; the library loads its native code here.
     */
    public static void initialize(InitializationOptions initializationOptions) { options = initializationOptions; }

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        // Always returns a connection, whereas the library returns null on failure.
        return new PeerConnection(rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(constraints); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id, source); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

    public void dispose() { disposed = true; }
}
