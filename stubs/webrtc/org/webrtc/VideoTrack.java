// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }
}
