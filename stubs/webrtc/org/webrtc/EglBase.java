// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private Context context = new Context() { };

            @Override
            public Context getEglBaseContext() { return context; }

            @Override
            public void release() { context = null; }
        };
    }

    Context getEglBaseContext();

    void release();
}
