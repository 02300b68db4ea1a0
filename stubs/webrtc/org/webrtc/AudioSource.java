// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

public class AudioSource extends MediaSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) { this.constraints = constraints; }
}
