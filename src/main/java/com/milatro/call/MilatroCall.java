/*
 * Follows one app-to-app call. makeCall registers a callback under a fresh request id, parks the
 * call in client.pendingCalls and sends CALL_START. On success the call is filed in client.calls
 * under its callId and gets a PeerSession. On the callee's side, answer builds the PeerSession and
 * starts the SDP exchange on the executor. hangup and close release the PeerSession and drop the
 * call from client.calls. App callbacks go through client.runCallback, so an exception they throw
 * is only logged.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;

import org.webrtc.MediaConstraints;

import unnamed.CallEventType;
import unnamed.CallMessage;
import unnamed.CallRegistry;
import unnamed.ConstraintBuilder;
import unnamed.CreateSdpObserver;
import unnamed.IceServer;

/**
 * A one-to-one call. Media is negotiated by its PeerSession, with the descriptions and
 * candidates carried by CALL_SIGNAL messages.
 */
public class MilatroCall {
    public final MilatroClient client;
    public String callId;
    public final String from;
    public final String to;
    /**
     * The shown code sets 200 in answer and 487 in hangup.
     */
    public int status;
    public CallType type;
    public boolean video;
    /**
     * Null until makeCall succeeds or answer runs, and again after close.
     */
    public PeerSession callConnection;
    public boolean localSdpSet;
    public boolean remoteSdpSet;
    public String messageKeySuffix = "";
    // Aliases, custom data and flags that the server's events fill in.
    public String fromAlias = "";
    public String toAlias = "";
    public String encryptedFrom = "";
    public boolean o;
    public String customData = "";
    public SignalingState signalingState;
    public boolean peerToPeer;
    public MilatroCallListener callListener;
    public LinkedList<IceServer> iceServers = new LinkedList<>();
    // Retry delay in ms after a CPS-limit refusal.
    public int cpsRetryAfterMs;

    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
    }

    public String getCallId() {
        return callId;
    }

    public int getCallStatus() {
        return status;
    }

    public void setCallType(CallType type) {
        this.type = type;
    }

    public boolean isVideoCall() {
        return video;
    }

    public void setVideoCall(boolean video) {
        this.video = video;
    }

    /**
     * Asks the server to place the call. On success the call is kept by its id and gets its
     * PeerSession before the callback hears of it.
     */
    public void makeCall(CallbackListener<MilatroCall> callback) {
        int requestId = CallRegistry.nextRequestId();
        client.pendingCalls.put(requestId, this);
        CallRegistry.callbackListeners.put(requestId, new CallbackListener<MilatroCall>() {
            @Override
            public void onSuccess(MilatroCall call) {
                // The call object in the reply is not used; the callback always reports this
                // instance, keyed by the callId it holds at this point.
                client.calls.put(callId, MilatroCall.this);
                // The PeerSession is built before the app's callback runs, so the app is handed a
                // call whose media side already exists.
                callConnection = new PeerSession(MilatroCall.this);
                if (callback != null) {
                    client.runCallback(() -> callback.onSuccess(MilatroCall.this));
                }
            }

            @Override
            public void onError(MilatroError error) {
                if (callback != null) {
                    client.runCallback(() -> callback.onError(error));
                }
            }
        });
        // Sent only after both registrations above, so even an immediate reply finds its request
        // id.
        sendStart(client, CallEventType.CALL_START, requestId, from, to, video);
    }

    /**
     * Sends the request that starts a call, one-to-one or in a room.
     */
    static void sendStart(MilatroClient client, CallEventType type, int requestId, String from, String to, boolean video) {
        CallMessage message = new CallMessage(type);
        message.put("requestId", requestId);
        message.put("from", from);
        message.put("to", to);
        message.put("video", video);
        client.send(message);
    }

    /**
     * Answers an incoming call; the callee then offers the media.
     */
    public void answer(StatusListener listener) {
        // The whole answer runs on the executor. The PeerSession exists before CALL_ANSWER is
        // sent.
        client.executeTask(() -> {
            status = 200;
            callConnection = new PeerSession(this);
            CallMessage message = CallRegistry.request(CallEventType.CALL_ANSWER, listener);
            message.put("callId", callId);
            client.send(message);

            // Audio is always requested and video only for a video call. With no remote offer set
            // yet, createSdp makes an offer, which is how the callee comes to offer.
            MediaConstraints constraints = new MediaConstraints();
            ConstraintBuilder.add("OfferToReceiveAudio", "true", constraints.mandatory);
            ConstraintBuilder.add("OfferToReceiveVideo", String.valueOf(video), constraints.mandatory);
            callConnection.createSdp(new CreateSdpObserver(false, this), constraints);
        });
    }

    /**
     * Ends the call here and, once the server has given its id, there.
     */
    public void hangup() {
        // The status changes at once on the caller's thread, while the teardown and the stop
        // message wait their turn on the executor.
        status = 487;
        client.executeTask(() -> {
            close();
            // callId is still null if the server never replied to the start; then the call is
            // closed only on this side.
            if (callId != null) {
                CallMessage message = CallRegistry.request(CallEventType.CALL_STOP, null);
                message.put("callId", callId);
                message.put("reason", "Hang up");
                client.send(message);
            }
        });
    }

    /**
     * A second close finds callConnection null and skips the release; the call is removed from
     * client.calls only when it has an id.
     */
    public void close() {
        if (callConnection != null) {
            callConnection.close();
            callConnection = null;
        }
        if (callId != null) {
            client.calls.remove(callId);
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

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall call, int code, String description);

        void onMediaStateChange(MilatroCall call, MediaState state);
    }
}
