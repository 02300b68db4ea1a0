// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;
    boolean disposed;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() { disposed = true; }
}
