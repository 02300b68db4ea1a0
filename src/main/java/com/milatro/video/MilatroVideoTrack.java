/*
 * State of one room track, local or remote, holding its WebRTC objects, flags and listeners. mute
 * and enableVideo switch the local media on or off and, once the track has a room, report the
 * change through sendMediaState. getTrackType uses the stored type first and falls back to the
 * screen flag. MilatroRoom fills peerConnection and room during publish or subscribe, and
 * addIceCandidate feeds that connection. release stops and disposes the native objects in order,
 * nulling each so a second call does nothing.
 */
package com.milatro.video;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.CallEventType;
import unnamed.CallMessage;
import unnamed.IceCandidateData;

/**
 * A track of a room: a local one made by MilatroVideo.createLocalVideoTrack, or a remote one
 * announced by the server, with the publisher's offer in sdp.
 */
public class MilatroVideoTrack {
    /**
     * MilatroRoom files tracks under this, and getLocalId returns it too.
     */
    public String id;
    public String userId;
    public boolean local;
    public boolean audio;
    public boolean video;
    public boolean screen;
    public TrackType trackType;
    public String sdp;
    // Set once the track is subscribed.
    public boolean subscribed;
    public WebRtcContext webRtcContext;
    public MediaStream mediaStream;
    public AudioTrack audioTrack;
    public AudioSource audioSource;
    public VideoTrack videoTrack;
    public VideoSource videoSource;
    public VideoCapturer capturer;
    // The capture thread's helper, disposed with the capturer.
    public SurfaceTextureHelper textureHelper;
    public String frontCameraId;
    public String backCameraId;
    public boolean switchCameraEnabled;
    /**
     * Set by MilatroRoom.createPeerConnection; null before publish or subscribe, and again after
     * unsubscribe or release.
     */
    public PeerConnection peerConnection;
    // The room the track is published in.
    public MilatroRoom room;
    /**
     * Read at each event by the room's connection observer, so it can be swapped at any time.
     */
    public Listener listener;
    /**
     * Read by LocalCapturerObserver at each capture start or stop.
     */
    public CaptureSessionListener captureSessionListener;

    public String getId() {
        return id;
    }

    /**
     * Same value as getId; no separate local id is kept.
     */
    public String getLocalId() {
        return id;
    }

    public boolean isLocal() {
        return local;
    }

    public TrackType getTrackType() {
        // An explicit trackType wins; otherwise a null trackType gives SCREEN when screen is true
        // and CAMERA when it is false.
        return trackType != null ? trackType : screen ? TrackType.SCREEN : TrackType.CAMERA;
    }

    public boolean audioEnabled() {
        return audio;
    }

    public boolean videoEnabled() {
        return video;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCaptureSessionListener(CaptureSessionListener captureSessionListener) {
        this.captureSessionListener = captureSessionListener;
    }

    public void mute(boolean mute) {
        // Without an audio track nothing changes and no message is sent, so audio keeps its old
        // value.
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
            // mute(true) disables the track and stores audio false, the value then sent.
            audio = !mute;
            sendMediaState(MediaType.AUDIO, audio);
        }
    }

    public void enableVideo(boolean enabled) {
        // Without a video track nothing changes and video keeps its old value.
        if (videoTrack != null) {
            videoTrack.setEnabled(enabled);
            video = enabled;
            sendMediaState(MediaType.VIDEO, video);
        }
    }

    /**
     * Tells the other participants once the track is published.
     */
    public final void sendMediaState(MediaType mediaType, boolean enabled) {
        // room is null until publish has an offer, so changes made before then stay local;
        // mute(true) on a published track sends mediaType AUDIO with enabled false.
        if (room != null) {
            // Built directly, without a StatusListener, unlike MilatroRoom.request.
            CallMessage message = new CallMessage(CallEventType.VIDEO_ENDPOINT_TRACK_MEDIA);
            message.put("roomId", room.id);
            message.put("trackId", id);
            message.put("mediaType", mediaType.name());
            message.put("enabled", enabled);
            room.connectedClient.send(message);
        }
    }

    public void addIceCandidate(IceCandidateData candidate) {
        // Candidates arriving while no connection exists are ignored.
        if (peerConnection != null) {
            peerConnection.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate));
        }
    }

    public void release() {
        if (capturer != null) {
            try {
                // stopCapture can block and be interrupted; an interruption is logged at WARNING
                // and dispose still runs.
                capturer.stopCapture();
            } catch (InterruptedException ex) {
                Logger.getLogger(MilatroVideoTrack.class.getName()).log(Level.WARNING, null, ex);
            }
            capturer.dispose();
            capturer = null;
        }
        if (textureHelper != null) {
            // Disposed only after capture has stopped, since capture runs on this helper's thread.
            textureHelper.dispose();
            textureHelper = null;
        }
        if (peerConnection != null) {
            // close ends the connection before dispose frees its native side.
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        if (mediaStream != null) {
            // The stream is disposed before the sources that its tracks draw on.
            mediaStream.dispose();
            mediaStream = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
    }

    public enum TrackType {
        CAMERA,
        SCREEN,
        FILE
    }

    public enum MediaType {
        AUDIO,
        VIDEO
    }

    public enum MediaState {
        CONNECTED,
        DISCONNECTED
    }

    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState mediaState);
    }

    public interface CaptureSessionListener {
        void onCaptureStarted(boolean success);

        void onCaptureStopped();
    }

    /**
     * Builder-style options: audio and video on and screen off by default, with no video
     * dimensions. Each setter returns the same object, so chained calls change it in place.
     */
    public static class Options {
        private boolean audio = true;
        private boolean video = true;
        private boolean screen;
        private VideoDimensions videoDimensions;

        public Options audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Options video(boolean video) {
            this.video = video;
            return this;
        }

        public Options screen(boolean screen) {
            this.screen = screen;
            return this;
        }

        public Options videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
            return this;
        }

        public boolean audioEnabled() {
            return audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public boolean isScreenCapture() {
            return screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }
    }
}
