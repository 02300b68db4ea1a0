/*
 * Wraps a video source's capturer observer so that capture start and stop reach both WebRTC and
 * the app. Each event goes first to the source's own observer, then to the track's capture session
 * listener if one is set.
 */
package com.milatro.video;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoSource;

/**
 * Passes the capturer's events to the video source and tells the track's capture-session
 * listener.
 */
public final class LocalCapturerObserver implements CapturerObserver {
    public final VideoSource videoSource;
    public final MilatroVideoTrack track;

    public LocalCapturerObserver(WebRtcContext webRtcContext, VideoSource videoSource, MilatroVideoTrack track) {
        this.videoSource = videoSource;
        this.track = track;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        // The source's own observer is notified before the optional session listener, whatever the
        // success value.
        videoSource.getCapturerObserver().onCapturerStarted(success);
        // The listener is read at each event, so one set after capture begins still gets later
        // events.
        if (track.captureSessionListener != null) {
            track.captureSessionListener.onCaptureStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        videoSource.getCapturerObserver().onCapturerStopped();
        if (track.captureSessionListener != null) {
            track.captureSessionListener.onCaptureStopped();
        }
    }
}
