// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

// Owns the capture thread, as the real helper does; dispose ends it.
public class SurfaceTextureHelper {
    private final HandlerThread thread;

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    public Handler getHandler() {
        return new Handler(thread.getLooper());
    }

    public void dispose() {
        thread.quitSafely();
    }
}
