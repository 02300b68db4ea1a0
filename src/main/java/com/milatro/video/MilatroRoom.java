/*
 * Client-side model of a video room. publish and subscribe each build a PeerConnection for one
 * track through createPeerConnection, run the SDP offer or answer step, and send a request tagged
 * with the room id through the connected client. The connection observer turns ICE state into the
 * track listener's CONNECTED or DISCONNECTED, and an added stream into onMediaAvailable.
 * remoteTrack builds track objects from server JSON, whose sdp field subscribe later sets as the
 * remote offer. Tracks and participants sit in ConcurrentHashMaps, so they can be read and changed
 * from several threads.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import unnamed.CallEventType;
import unnamed.CallMessage;
import unnamed.CallRegistry;

/**
 * A joined video room: its tracks by id (local and remote), its participants by user id, and the
 * listener of its events. Each published or subscribed track has a PeerConnection of its own.
 */
public class MilatroRoom {
    /**
     * request reads this when each message is built, so it should be set before any publish,
     * subscribe or unsubscribe.
     */
    public String id;
    public State state;
    public final MilatroClient connectedClient;
    /**
     * Keyed by track id; within this class only publish adds entries, and subscribe and
     * unsubscribe leave the map as it is.
     */
    public final Map<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();
    public final Map<String, RemoteParticipant> participants = new ConcurrentHashMap<>();
    public MilatroRoomListener listener;

    public MilatroRoom(MilatroClient client) {
        this.connectedClient = client;
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    /**
     * Offers the local track's stream and sends the offer with the track to the server.
     */
    public void publish(MilatroVideoTrack track, StatusListener listener) {
        // Filed by id before the offer is made; a second publish with the same id replaces the
        // earlier entry.
        tracks.put(track.getId(), track);
        // createPeerConnection also stores the connection on track.peerConnection, which release
        // later closes.
        PeerConnection peerConnection = createPeerConnection(track);
        // The stream goes on the connection before createOffer, so the offer describes its audio
        // and video.
        peerConnection.addStream(track.mediaStream);
        peerConnection.createOffer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                // The offer is applied locally with a do-nothing observer, and the request below
                // goes out without waiting for that call's outcome.
                peerConnection.setLocalDescription(new Sdp(), offer);
                // room is set only once an offer exists, so mute or enableVideo before then change
                // the media without sending sendMediaState messages.
                track.room = MilatroRoom.this;
                JSONObject json = new JSONObject();
                try {
                    // For a camera track with audio on and video off this builds id, audio true,
                    // video false, type "CAMERA" and the offer's SDP text.
                    json.put("id", track.getId()).put("audio", track.audioEnabled()).put("video", track.videoEnabled())
                            .put("type", track.getTrackType().name()).put("sdp", offer.description);
                } catch (org.json.JSONException ex) {
                    // A JSONException is rethrown unchecked from inside the SDP callback.
                    throw new IllegalStateException(ex);
                }
                // The JSON object goes under the key "track", next to roomId.
                request(CallEventType.VIDEO_ENDPOINT_PUBLISH, "track", json, listener);
            }
        }, new MediaConstraints());
    }

    /**
     * Sets the publisher's offer as remote, answers it, and asks the server for the media.
     */
    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        // Marked subscribed before any negotiation, so the flag is true while the answer is still
        // pending.
        track.subscribed = true;
        PeerConnection peerConnection = createPeerConnection(track);
        // The publisher's SDP text from remoteTrack becomes the remote offer; the answer is
        // created only after it is set.
        peerConnection.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                peerConnection.createAnswer(new Sdp() {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        peerConnection.setLocalDescription(new Sdp(), answer);
                    }
                }, new MediaConstraints());
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, track.sdp));
        // Sent right away; it does not wait for the SDP steps above, which run asynchronously.
        request(CallEventType.VIDEO_ENDPOINT_SUBSCRIBE, "trackId", track.getId(), listener);
    }

    public void unsubscribe(MilatroVideoTrack track, StatusListener listener) {
        track.subscribed = false;
        // Null-checked, so unsubscribing twice, or before any subscribe, only sends the request
        // again.
        if (track.peerConnection != null) {
            track.peerConnection.close();
            track.peerConnection = null;
        }
        request(CallEventType.VIDEO_ENDPOINT_UNSUBSCRIBE, "trackId", track.getId(), listener);
    }

    /**
     * Builds the message with CallRegistry.request and the listener, adds roomId and the one
     * key-value pair, then sends it; unsubscribing track t1 in room r sends roomId r and trackId
     * t1.
     */
    public final void request(CallEventType type, String key, Object value, StatusListener listener) {
        CallMessage message = CallRegistry.request(type, listener);
        message.put("roomId", id);
        message.put(key, value);
        connectedClient.send(message);
    }

    /**
     * The track's PeerConnection: a remote stream makes its media available, and ICE tells its
     * media state.
     */
    public final PeerConnection createPeerConnection(MilatroVideoTrack track) {
        // Called for its side effect: it creates the shared factory on first use, so factory below
        // is non-null.
        WebRtcContext.get(connectedClient.context);
        // Built with an empty ICE server list; the connection is stored on the track as well as
        // returned, replacing any earlier reference there.
        track.peerConnection = WebRtcContext.factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
                    @Override
                    public void onIceCandidate(IceCandidate candidate) {
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                        // Any ICE state other than CONNECTED, such as CHECKING or FAILED, maps to
                        // DISCONNECTED; the listener is read at each change.
                        if (track.listener != null) {
                            track.listener.onMediaStateChange(state == PeerConnection.IceConnectionState.CONNECTED
                                    ? MilatroVideoTrack.MediaState.CONNECTED : MilatroVideoTrack.MediaState.DISCONNECTED);
                        }
                    }

                    @Override
                    public void onAddStream(MediaStream stream) {
                        // A remote stream arriving is reported only as availability; the stream
                        // itself is not passed on.
                        if (track.listener != null) {
                            track.listener.onMediaAvailable();
                        }
                    }
                });
        return track.peerConnection;
    }

    /**
     * Makes a remote track from the server's JSON.
     */
    public static MilatroVideoTrack remoteTrack(JSONObject json) {
        // local stays false, which marks the result as a remote track.
        MilatroVideoTrack track = new MilatroVideoTrack();
        // optString gives an empty string for a missing key, and optBoolean below gives false.
        track.id = json.optString("id");
        track.userId = json.optString("userId");
        track.audio = json.optBoolean("audio");
        track.video = json.optBoolean("video");
        // A missing type defaults to CAMERA; a name outside TrackType, such as lower-case
        // "camera", makes valueOf throw IllegalArgumentException.
        track.trackType = MilatroVideoTrack.TrackType.valueOf(json.optString("type", "CAMERA"));
        track.sdp = json.optString("sdp");
        return track;
    }

    public enum State {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * An SdpObserver whose callbacks do nothing unless overridden.
     */
    public static class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
