/*
 * Wraps one WebRTC PeerConnection for a MilatroCall. The constructor builds the connection from
 * the call's ICE servers and adds a local stream with a single audio track. createSdp and
 * setLocalDescription drive the local side, and handleSignalingMessage applies what the other
 * party sends. As the connection's observer it forwards each local ICE candidate through
 * SignalingChannel, which wraps descriptions and candidates as JSON in CALL_SIGNAL messages tagged
 * with the call id, and it tells the call's listener when media connects. close releases the
 * connection and the stream.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.CameraEnumerator;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;

import com.milatro.video.WebRtcContext;

import unnamed.CallEventType;
import unnamed.CallMessage;
import unnamed.IceServer;
import unnamed.SdpPayload;

/**
 * The media side of a one-to-one call: its PeerConnection, with a local stream of one audio
 * track, and the channel that carries descriptions and candidates to the other party.
 */
public final class PeerSession implements PeerConnection.Observer {
    public final MilatroCall call;
    public final PeerConnection peerConnection;
    public final MediaStream localStream;
    public final SignalingChannel signalingChannel;
    public SessionDescription localDescription;

    public PeerSession(MilatroCall call) {
        this.call = call;
        this.signalingChannel = new SignalingChannel(call.client, call);
        // Called before WebRtcContext.factory is used below; its return value is ignored.
        WebRtcContext.get(call.client.context);
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // The call's ICE servers are copied once, here; servers added to the call later are not
        // seen by this session.
        for (IceServer server : call.iceServers) {
            iceServers.add(PeerConnection.IceServer.builder(server.urls).setUsername(server.username)
                    .setPassword(server.credential).createIceServer());
        }
        peerConnection = WebRtcContext.factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), this);
        // Stream and track ids include the current time in milliseconds, so sessions created in
        // different milliseconds get different ids.
        localStream = WebRtcContext.factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        AudioSource audioSource = WebRtcContext.factory.createAudioSource(new MediaConstraints());
        localStream.addTrack(WebRtcContext.factory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource));
        peerConnection.addStream(localStream);
    }

    /**
     * Answers when a remote offer is set, else offers.
     */
    public void createSdp(SdpObserver observer, MediaConstraints constraints) {
        // Example: with a remote OFFER set, this creates an answer; with no remote description, or
        // with a remote answer, it creates an offer.
        SessionDescription remote = peerConnection.getRemoteDescription();
        if (remote != null && remote.type == SessionDescription.Type.OFFER) {
            peerConnection.createAnswer(observer, constraints);
        } else {
            peerConnection.createOffer(observer, constraints);
        }
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        // The description is kept before WebRTC applies it, whether or not applying it then
        // succeeds.
        localDescription = description;
        peerConnection.setLocalDescription(observer, description);
    }

    /**
     * A candidate is added; a description (wire type 1 offer, 2 pranswer, 3 answer) is set as the
     * remote one.
     */
    public void handleSignalingMessage(JSONObject json) throws JSONException {
        // A candidate is told apart from a description by its "candidate" key; the keys match the
        // ones sendCandidate writes.
        if (json.has("candidate")) {
            peerConnection.addIceCandidate(new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"),
                    json.getString("candidate")));
            return;
        }
        int type = json.getInt("type");
        // Any type other than 1 or 2 is taken as an answer, 3 or 0 alike. The observer's second
        // argument is true only for an offer.
        SessionDescription.Type sdpType = type == 1 ? SessionDescription.Type.OFFER
                : type == 2 ? SessionDescription.Type.PRANSWER : SessionDescription.Type.ANSWER;
        peerConnection.setRemoteDescription(new SdpSetObserver(false, type == 1, call),
                new SessionDescription(sdpType, json.getString("sdp")));
    }

    /**
     * The connection is closed, then disposed, and only then is the stream disposed.
     * MilatroCall.close drops its reference afterwards, so it does not call this twice on the same
     * session.
     */
    public void close() {
        peerConnection.close();
        peerConnection.dispose();
        localStream.dispose();
    }

    /**
     * Front camera first, else the first camera.
     */
    public static VideoCapturer createCapturer(CameraEnumerator enumerator) {
        // Example: cameras "0" back and "1" front give "1"; only "0" back gives "0"; no cameras
        // give null. The null second argument means no camera event handler.
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null);
            }
        }
        return deviceNames.length > 0 ? enumerator.createCapturer(deviceNames[0], null) : null;
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each local candidate is sent as soon as WebRTC reports it, with no buffering.
        signalingChannel.sendCandidate(candidate);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        // The listener is read once, so the null check and the callback use the same object. Only
        // the CONNECTED state is reported.
        MilatroCall.MilatroCallListener listener = call.callListener;
        if (state == PeerConnection.IceConnectionState.CONNECTED && listener != null) {
            call.client.runCallback(() -> listener.onMediaStateChange(call, MilatroCall.MediaState.CONNECTED));
        }
    }

    /**
     * Remote streams are not used by this one-to-one session.
     */
    @Override
    public void onAddStream(MediaStream stream) {
    }

    /**
     * Sends descriptions and candidates as CALL_SIGNAL data.
     */
    public static final class SignalingChannel {
        public final MilatroClient client;
        public final MilatroCall call;

        public SignalingChannel(MilatroClient client, MilatroCall call) {
            this.client = client;
            this.call = call;
        }

        /**
         * The description goes out as {"type", "sdp"}. A JSONException is logged, and whatever
         * data was built is still sent.
         */
        public void sendSdp(SdpPayload payload) {
            JSONObject data = new JSONObject();
            try {
                data.put("type", payload.type);
                data.put("sdp", payload.sdp);
            } catch (JSONException e) {
                Logger.getLogger(PeerSession.class.getName()).log(Level.SEVERE, null, e);
            }
            send(data);
        }

        public void sendCandidate(IceCandidate candidate) {
            JSONObject data = new JSONObject();
            try {
                data.put("sdpMid", candidate.sdpMid);
                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                data.put("candidate", candidate.sdp);
            } catch (JSONException e) {
                Logger.getLogger(PeerSession.class.getName()).log(Level.SEVERE, null, e);
            }
            send(data);
        }

        /**
         * The call id is read at send time, so it reflects whatever the call holds at that moment.
         */
        public void send(JSONObject data) {
            CallMessage message = new CallMessage(CallEventType.CALL_SIGNAL);
            message.put("callId", call.getCallId());
            // The JSON is sent as a string inside the message, not as a nested object.
            message.put("data", data.toString());
            client.send(message);
        }
    }
}
