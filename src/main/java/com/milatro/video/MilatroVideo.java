/*
 * Joins a room, builds local audio and video tracks from the shared WebRtcContext factory, and
 * tears that shared state down again. startCall ties these together: it builds a local track from
 * the call's settings and stores it on the call. It then connects to the room with a listener
 * that, once connected, publishes that track, restarts any screen capture and subscribes to remote
 * tracks already present. Later room events are handed to client.executeTask, and publish and
 * media results come back through PublishStatusListener and TrackMediaListener. release has to
 * come after use, since it disposes the static factory and EGL objects that track creation reads.
 */
package com.milatro.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.call.PeerSession;
import com.milatro.call.MilatroCall2;
import com.milatro.call.VideoQuality;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.CallEventType;
import unnamed.CallMessage;
import unnamed.CallRegistry;
import unnamed.ConstraintBuilder;
import unnamed.ErrorReporter;
import unnamed.EventDispatcher;
import unnamed.QueuedTrack;
import unnamed.RequestSender;
import unnamed.SubscribeAckListener;
import unnamed.TextUtils;
import unnamed.ValueUtils;

/**
 * Static entry points that connect to a room, create local tracks, release the shared WebRTC
 * objects and attach a MilatroCall2 to a room.
 */
public class MilatroVideo {

    public static LinkedList<QueuedTrack> trackQueue;

    /**
     * Returns the room at once in CONNECTING state; the join is only sent here, so callers must
     * not treat the returned room as connected.
     */
    public static MilatroRoom connect(final MilatroClient client, final String roomToken,
                                       final MilatroRoomListener roomListener) {
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(roomListener);
        room.state = MilatroRoom.State.CONNECTING;

        int requestId;
        // The counter is bumped under CallRegistry.lock so two concurrent connects cannot get the
        // same request id.
        synchronized (CallRegistry.lock) {
            requestId = ++CallRegistry.requestCounter;
        }
        // The room is stored under its request id before the join message is sent or dispatched.
        client.pendingRequests.put(requestId, room);
        CallMessage body = new CallMessage(CallEventType.VIDEO_ENDPOINT_JOIN_ROOM);
        RequestSender.send(requestId, body, "requestId", "roomToken", roomToken);
        EventDispatcher dispatcher = client.dispatcher;
        // With no dispatcher the request is still sent, only the local dispatch is skipped.
        if (dispatcher != null) {
            dispatcher.dispatch(body);
        }
        return room;
    }

    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options,
                                                           StatusListener listener) {
        // A null options falls back to defaults here, because the four-argument overload reads
        // options without a null check.
        if (options == null) {
            options = new MilatroVideoTrack.Options();
        }
        return createLocalVideoTrack(context, options, null, listener);
    }

    /**
     * Returns null when a needed permission is missing; the error (code -1) goes to listener only
     * if one is given, so a null listener sees just the null return. Camera permission is checked
     * first, so when both are missing only the camera case is reported.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options,
                                                           MilatroVideoTrack.CaptureSessionListener captureSessionListener,
                                                           StatusListener listener) {
        if (options.videoEnabled()) {
            int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    ErrorReporter.report(-1, "Permission is not granted", listener);
                }
                return null;
            }
        }

        if (options.audioEnabled()) {
            int recordAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    ErrorReporter.report(-1, "Permission is not granted", listener);
                }
                return null;
            }
        }

        MilatroVideoTrack track = new MilatroVideoTrack();
        track.local = true;

        track.audio = options.audioEnabled();
        track.video = options.videoEnabled();
        track.screen = options.isScreenCapture();
        track.setCaptureSessionListener(captureSessionListener);

        // The instance is kept on the track and handed to the capturer observer, while the factory
        // and EGL context are read from static fields of the same class.
        WebRtcContext webRtcContext = WebRtcContext.get(context);
        track.webRtcContext = webRtcContext;

        // These mandatory constraints turn on echo cancellation, gain control, noise suppression
        // and the high-pass filter, including the experimental variants, and turn audio mirroring
        // off; they only affect the audio source created below.
        MediaConstraints constraints = new MediaConstraints();
        final String ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
        final String AEC2_CONSTRAINT = "googExperimentalEchoCancellation";
        final String AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
        final String AUTO_GAIN_CONTROL2_CONSTRAINT = "googExperimentalAutoGainControl";
        final String NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
        final String NOISE_SUPPRESSION2_CONSTRAINT = "googExperimentalNoiseSuppression";
        final String HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
        final String AUDIO_MIRRORING_CONSTRAINT = "googAudioMirroring";
        final String TRUE = "true";

        ConstraintBuilder.add(ECHO_CANCELLATION_CONSTRAINT, TRUE, constraints.mandatory);
        ConstraintBuilder.add(AEC2_CONSTRAINT, TRUE, constraints.mandatory);
        ConstraintBuilder.add(AUTO_GAIN_CONTROL_CONSTRAINT, TRUE, constraints.mandatory);
        ConstraintBuilder.add(AUTO_GAIN_CONTROL2_CONSTRAINT, TRUE, constraints.mandatory);
        ConstraintBuilder.add(HIGH_PASS_FILTER_CONSTRAINT, TRUE, constraints.mandatory);
        ConstraintBuilder.add(NOISE_SUPPRESSION_CONSTRAINT, TRUE, constraints.mandatory);
        ConstraintBuilder.add(NOISE_SUPPRESSION2_CONSTRAINT, TRUE, constraints.mandatory);
        ConstraintBuilder.add(AUDIO_MIRRORING_CONSTRAINT, "false", constraints.mandatory);

        // Stream and track ids end in the current time in milliseconds, so tracks created in
        // different milliseconds get distinct ids.
        String stream_id = "ARDAMS" + System.currentTimeMillis();
        MediaStream mediaStream = WebRtcContext.factory.createLocalMediaStream(stream_id);
        track.mediaStream = mediaStream;

        // The stream always exists, even with audio and video both off; each enabled kind adds one
        // track to it.
        if (options.audioEnabled()) {
            AudioSource audioSource = WebRtcContext.factory.createAudioSource(constraints);
            AudioTrack audioTrack = WebRtcContext.factory.createAudioTrack("ARDAMSa0" +
                    System.currentTimeMillis(), audioSource);
            track.audioTrack = audioTrack;
            track.audioSource = audioSource;
            mediaStream.addTrack(audioTrack);
        }

        if (options.videoEnabled()) {
            VideoCapturer capturer;
            // Camera2 is used when the device supports it, otherwise Camera1.
            if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
                capturer = PeerSession.createCapturer(new Camera2Enumerator(context.getApplicationContext()));
            } else {
                capturer = PeerSession.createCapturer(new Camera1Enumerator(true));
            }
            SurfaceTextureHelper helper = SurfaceTextureHelper.create("CaptureThread", WebRtcContext.eglContext);
            VideoSource videoSource = WebRtcContext.factory.createVideoSource(capturer.isScreencast());
            // Capture defaults to 800x480 at 30 fps; given dimensions replace width and height but
            // the rate stays 30, so dimensions of 1280 by 720 start capture at 1280x720, 30 fps.
            int width = 800, height = 480;
            if (options.getVideoDimensions() != null) {
                width = options.getVideoDimensions().width;
                height = options.getVideoDimensions().height;
            }
            // startCapture needs the capturer initialized first; LocalCapturerObserver is given
            // the web context, the video source and this track.
            capturer.initialize(helper, context, new LocalCapturerObserver(webRtcContext, videoSource, track));
            capturer.startCapture(width, height, 30);
            // The video track is made after capture has started, and the capturer and helper are
            // kept on the track along with the source.
            VideoTrack videoTrack = WebRtcContext.factory.createVideoTrack("ARDAMSv0" +
                    System.currentTimeMillis(), videoSource);
            track.videoTrack = videoTrack;
            track.videoSource = videoSource;
            track.capturer = capturer;
            track.textureHelper = helper;
            mediaStream.addTrack(videoTrack);
        }

        // Camera ids are looked up for every track, even audio-only ones, to decide whether camera
        // switching is offered.
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }
        final String[] deviceNames = enumerator.getDeviceNames();
        if (deviceNames.length > 0) {
            // Only the first front-facing and the first back-facing device are taken; a listing of
            // back0, front1, back2 gives front1 and back0.
            for (final String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    track.frontCameraId = deviceName;
                    break;
                }
            }
            for (final String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    track.backCameraId = deviceName;
                    break;
                }
            }
        }

        // Switching is enabled only when both ids are non-empty, so a device with a single back
        // camera leaves it off.
        track.switchCameraEnabled = !TextUtils.isEmpty(track.frontCameraId)
                && !TextUtils.isEmpty(track.backCameraId);

        track.id = ValueUtils.packageKey(context) + "-" + System.currentTimeMillis();

        // The listener hears onSuccess only after both permission checks passed and the track is
        // fully built.
        if (listener != null) {
            listener.onSuccess();
        }
        return track;
    }

    /**
     * Needs a non-null room, since the context is read from room.connectedClient; the two-argument
     * form accepts a null room and then only frees the shared WebRTC state.
     */
    public static void release(MilatroRoom room) {
        release(room.connectedClient.context, room);
    }

    public static void release(Context context, MilatroRoom room) {
        if (room != null) {
            // release track
            ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.tracks.values());
            // Tracks are released from a copy of the values and the map is cleared afterwards,
            // leaving the room with no tracks.
            for (int i = 0; i < tracks.size(); i++) {
                MilatroVideoTrack track = tracks.get(i);
                track.release();
            }
            room.tracks.clear();
        }

        // Tracks are released before the factory is disposed, since they were created from it;
        // disposal and nulling happen under the context's lock.
        WebRtcContext webRtcContext = WebRtcContext.get(context);
        synchronized (webRtcContext) {
            if (WebRtcContext.factory != null) {
                WebRtcContext.factory.dispose();
                WebRtcContext.factory = null;
            }
            if (WebRtcContext.eglBase != null) {
                WebRtcContext.eglBase.release();
                WebRtcContext.eglBase = null;
            }
            // Clearing the statics means code reading them after release sees null rather than a
            // released object.
            WebRtcContext.eglContext = null;
            WebRtcContext.textureHelper = null;
        }
    }

    /**
     * Audio is always requested, video follows call.isVideoCall, and screen is off. A null or
     * unlisted quality leaves dimensions unset, so capture runs at the 800x480 default;
     * QUALITY_720P, for example, selects HD_720P_VIDEO_DIMENSIONS.
     */
    public static void startCall(final MilatroClient client, final MilatroCall2 call) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.isVideoCall());
        options.screen(false);
        VideoQuality videoQuality = call.getVideoQuality();
        if (videoQuality != null) {
            switch (videoQuality) {
                case QUALITY_1080P:
                    options.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_720P:
                    options.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_480P:
                    options.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_288P:
                    options.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                    break;
            }
        }
        // The null status listener means a missing permission yields a null track silently;
        // call.localVideoTrack is then null and publishTrack skips publishing.
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(client.context, options, call.captureSessionListener, null);
        if (track != null) {
            // The new track takes the call's current mute and video-enabled state before it is
            // published.
            track.mute(call.isMute());
            track.enableVideo(call.videoEnabled);
        }
        call.localVideoTrack = track;

        // The call listener is read once here; callbacks that use l keep this value even if
        // call.callListener changes later, while subscribeTrack and the subscribe loop in
        // publishTrack re-read it.
        MilatroCall2.MilatroCallListener l = call.callListener;
        // The room returned by connect is stored on the call right away, before it has connected.
        call.videoRoom = MilatroVideo.connect(client, call.roomToken, new MilatroRoomListener() {

            // publishTrack receives the track built above, which may be null.
            @Override
            public final void onConnected(MilatroRoom room) {
                // Room events are handed to client.executeTask rather than handled on the calling thread.
                client.executeTask(() -> publishTrack(track, room, call, l, client));
            }

            @Override
            public final void onDisconnected(MilatroRoom room) {
            }

            @Override
            public final void onError(MilatroRoom room, MilatroError error) {

                // Unlike the other room events, onError runs directly rather than through
                // client.executeTask: the listener hears the error, the call is hung up, ENDED
                // with cause CALL_NOT_EXIST_IN_SERVER is reported, and the call leaves
                // client.callMap.
                if (l != null) {
                    l.onError(call, -1, "The call is not existence");
                }
                call.hangup("Connect room error: " + error.getMessage(), null);
                if (l != null) {
                    l.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
                }
                client.callMap.remove(call.getCallId());
            }

            @Override
            public final void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
            }

            @Override
            public final void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
            }

            @Override
            public final void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
                client.executeTask(() -> subscribeTrack(track, client, call, room));
            }

            @Override
            public final void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
                client.executeTask(() -> unsubscribeTrack(room, track, call, l));
            }

            @Override
            public final void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant) {

            }

            @Override
            public final void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType) {
                // Only AUDIO and VIDEO are forwarded, each with the track's matching enabled flag;
                // other media types produce no callback.
                client.executeTask(() -> {
                    if (l != null) {
                        switch (mediaType) {
                            case AUDIO:
                                l.onTrackMediaStateChange(participant.getId(), mediaType, track.audioEnabled());
                                break;
                            case VIDEO:
                                l.onTrackMediaStateChange(participant.getId(), mediaType, track.videoEnabled());
                                break;
                        }
                    }
                });
            }

            // If the removed track has the same id as the call's main remote track, the reference
            // is just cleared with no callback; any other track, such as a screen share, is
            // reported through onVideoTrackRemoved.
            public final void unsubscribeTrack(MilatroRoom room, MilatroVideoTrack track, MilatroCall2 call, MilatroCall2.MilatroCallListener listener) {
                room.unsubscribe(track, new SubscribeAckListener());
                if (call.remoteVideoTrack != null && call.remoteVideoTrack.getId().equals(track.getId())) {
                    call.remoteVideoTrack = null;
                } else {
                    if (listener != null) {
                        listener.onVideoTrackRemoved(track);
                    }
                }
            }

            public final void subscribeTrack(MilatroVideoTrack track, MilatroClient client, MilatroCall2 call, MilatroRoom room) {
                MilatroCall2.MilatroCallListener l = call.callListener;

                // The media listener is installed before subscribe, so TrackMediaListener is in
                // place when media for the track becomes available.
                track.setListener(new TrackMediaListener(client, l, call, track));

                // Subscriptions use the same audio, video and screen settings that startCall uses
                // for the local track.
                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                options.audio(true);
                options.video(call.isVideoCall());
                options.screen(false);

                room.subscribe(track, options, new SubscribeAckListener());
            }

            public final void publishTrack(MilatroVideoTrack track, MilatroRoom room, MilatroCall2 call, MilatroCall2.MilatroCallListener callListener, MilatroClient client) {
                // A null local track is not published, but screen capture and remote subscriptions
                // still go ahead.
                if (track != null) {
                    room.publish(track, new PublishStatusListener(client, callListener, call, track));
                }

                MilatroVideoTrack screenTrack = call.screenTrack;
                // Screen capture is restarted only on Lollipop or later, where the platform screen
                // capture API exists; the capture is looked up by the screen track's old local id,
                // which CaptureStartListener also receives.
                if (screenTrack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String oldTrackId = screenTrack.getLocalId();
                    MilatroScreenCapture screenCapture = client.screenCaptures.get(oldTrackId);
                    if (screenCapture != null) {
                        CaptureStartListener listener = new CaptureStartListener(call, room, client, screenCapture, oldTrackId, callListener);
                        screenCapture.createCapture(screenCapture.options, listener);
                    }
                }

                ArrayList<MilatroVideoTrack> tracks = new ArrayList<MilatroVideoTrack>(room.tracks.values());
                // remove own tracks
                if (!tracks.isEmpty()) {
                    // Local tracks are removed walking backwards so removing index i does not
                    // shift entries still to be checked; from local, remoteA, remoteB only index 0
                    // goes.
                    for (int i = tracks.size() - 1; i >= 0; i--) {
                        MilatroVideoTrack _track = tracks.get(i);
                        if (_track.isLocal()) {
                            tracks.remove(i);
                        }
                    }
                }

                // Each remote track already in the room gets the same listener-then-subscribe
                // steps as subscribeTrack, reading call.callListener afresh each time.
                for (int i = 0; i < tracks.size(); i++) {
                    MilatroVideoTrack _track = tracks.get(i);

                    MilatroCall2.MilatroCallListener l = call.callListener;

                    _track.setListener(new TrackMediaListener(client, l, call, _track));

                    MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                    options.audio(true);
                    options.video(call.isVideoCall());
                    options.screen(false);

                    room.subscribe(_track, options, new SubscribeAckListener());
                }
            }
        });
    }
}
