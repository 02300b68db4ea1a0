/*
 * Lazily builds the process-wide WebRTC peer connection factory and EGL base under a lock on the
 * singleton, then returns that singleton. Later calls return at once.
 */
package com.milatro.video;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;

/**
 * The WebRTC factory and EGL objects that all tracks and calls share. get makes them when they
 * are missing; MilatroVideo.release disposes them.
 */
public final class WebRtcContext {
    public static PeerConnectionFactory factory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;
    public static SurfaceTextureHelper textureHelper;
    private static final WebRtcContext instance = new WebRtcContext();

    public static WebRtcContext get(Context context) {
        // The lock makes concurrent first calls create only one factory and one EGL base.
        synchronized (instance) {
            if (factory == null) {
                // Passes the application context rather than the caller's context to WebRTC
                // initialisation.
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(context.getApplicationContext()).createInitializationOptions());
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            }
            // Checked apart from the factory, so an EGL base that was cleared on its own is
            // rebuilt, and eglContext is always taken from the new base.
            if (eglBase == null) {
                eglBase = EglBase.create();
                eglContext = eglBase.getEglBaseContext();
            }
        }
        return instance;
    }
}
