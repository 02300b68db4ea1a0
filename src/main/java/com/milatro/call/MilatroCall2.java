/*
 * Follows a call held in a video room. makeCall sends CALL2_START under a fresh request id; the
 * reply supplies callId and roomToken, and the caller then files the call in client.callMap and
 * starts the room through MilatroVideo.startCall. The callee starts the room only after its
 * CALL2_ANSWER succeeds. answer and hangup run on the client's executor. close stops the duration
 * timer, releases the room and removes the call from callMap.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import java.util.Timer;

import unnamed.CallEventType;
import unnamed.CallMessage;
import unnamed.CallRegistry;

/**
 * A call held in a video room: both parties join the room named by roomToken, publish their
 * local track and subscribe to the other's.
 */
public class MilatroCall2 {
    public final MilatroClient client;
    public final String from;
    public final String to;
    public String callId;
    public String roomToken;
    public boolean video;
    public boolean mute;
    public boolean videoEnabled = true;
    public VideoQuality videoQuality;
    public MilatroVideoTrack.CaptureSessionListener captureSessionListener;
    public MilatroCallListener callListener;
    public MilatroRoom videoRoom;
    public MilatroVideoTrack localVideoTrack;
    public MilatroVideoTrack remoteVideoTrack;
    public MilatroVideoTrack screenTrack;
    public Timer timer;
    public boolean publishing = true;
    // Seconds counted by CallTimerTask.
    public int duration;
    // Whether this side made the call, and the last signalling state and code.
    public boolean outgoing;
    public SignalingState signalingState;
    public int sipCode;

    public MilatroCall2(MilatroClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
    }

    public String getCallId() {
        return callId;
    }

    public boolean isVideoCall() {
        return video;
    }

    public void setVideoCall(boolean video) {
        this.video = video;
    }

    public boolean isMute() {
        return mute;
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    /**
     * Asks the server for the call; its reply names the call and its room, which this side then
     * joins.
     */
    public void makeCall(StatusListener listener) {
        // Marks this side as the caller before the request goes out.
        outgoing = true;
        int requestId = CallRegistry.nextRequestId();
        CallRegistry.callbackListeners.put(requestId, new CallbackListener<CallMessage>() {
            @Override
            public void onSuccess(CallMessage reply) {
                // Both values come from the reply and are set before the call is filed in callMap
                // and handed to startCall.
                callId = reply.getStringValue("callId");
                roomToken = reply.getStringValue("roomToken");
                client.callMap.put(callId, MilatroCall2.this);
                if (listener != null) {
                    // The app hears of success before the room is started.
                    client.runCallback(listener::onSuccess);
                }
                MilatroVideo.startCall(client, MilatroCall2.this);
            }

            @Override
            public void onError(MilatroError error) {
                if (listener != null) {
                    client.runCallback(() -> listener.onError(error));
                }
            }
        });
        // CALL2_START uses the same fields as the one-to-one start.
        MilatroCall.sendStart(client, CallEventType.CALL2_START, requestId, from, to, video);
    }

    /**
     * Answers the call; the room call starts once the server accepts the answer.
     */
    public void answer(StatusListener listener) {
        // The answer is built and sent on the executor. The wrapping listener calls the app's
        // listener directly here, not through runCallback.
        client.executeTask(() -> request(CallEventType.CALL2_ANSWER, null, new StatusListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
                // The room starts only after the server accepts the answer; when the answer fails,
                // no room is started.
                MilatroVideo.startCall(client, MilatroCall2.this);
            }

            @Override
            public void onError(MilatroError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }));
    }

    /**
     * The stop is sent first, then close runs at once on this side without waiting for the reply.
     */
    public void hangup(String reason, StatusListener listener) {
        client.executeTask(() -> {
            request(CallEventType.CALL2_STOP, reason, listener);
            close();
        });
    }

    /**
     * CallRegistry.request builds the message and ties the listener to it. The reason is added
     * only when it is non-null. If the client is not connected, send drops the message.
     */
    public final void request(CallEventType type, String reason, StatusListener listener) {
        CallMessage message = CallRegistry.request(type, listener);
        message.put("callId", callId);
        if (reason != null) {
            message.put("reason", reason);
        }
        client.send(message);
    }

    /**
     * Ends the call on this side: stops the timer, releases the room and forgets the call.
     */
    public void close() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // videoRoom is passed as it is, null included, for example when the room was never joined.
        MilatroVideo.release(client.context, videoRoom);
        // callId is null if the start never got a reply; such a call was never put in callMap.
        if (callId != null) {
            client.callMap.remove(callId);
        }
    }

    public enum SignalingState {
        CALLING,
        RINGING,
        ANSWERED,
        BUSY,
        ENDED
    }

    public enum MediaState {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Each cause carries a readable text, returned by getValue.
     */
    public enum EndCallCause {
        NORMAL("Normal call clearing"),
        USER_BUSY("User busy"),
        CALL_NOT_EXIST_IN_SERVER("Call does not exist in server");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall2 call, int code, String description);

        void onMediaStateChange(MilatroCall2 call, MediaState state);

        void onLocalStream(MilatroCall2 call);

        void onRemoteStream(MilatroCall2 call);

        void onLocalTrackAdded(MilatroCall2 call, MilatroVideoTrack track);

        void onRemoteTrackAdded(MilatroCall2 call, MilatroVideoTrack track);

        void onVideoTrackAdded(MilatroVideoTrack track);

        void onVideoTrackRemoved(MilatroVideoTrack track);

        void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType mediaType, boolean enabled);
    }
}
