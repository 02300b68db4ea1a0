// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
