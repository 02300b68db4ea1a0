// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) { return new Builder(List.of(uri)); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /**
     * Only three states exist here; the library also has checking, completed, failed and
     * disconnected.
     */
    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    /**
     * Far fewer callbacks than the library's observer.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStream> streams = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) { return streams.add(stream); }

    private static StringBuilder header() {
        return new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    // One media section: its m= line, its mid and, when a track is given, the track it carries.
    private static void media(StringBuilder sdp, String mLine, int mid, String streamId, MediaStreamTrack track) {
        sdp.append(mLine).append("\r\na=mid:").append(mid).append("\r\n");
        if (track != null) sdp.append("a=msid:").append(streamId).append(" ").append(track.id()).append("\r\n");
    }

    /**
     * Unlike the library, the offer is a bare SDP reported before this returns, and the
     * constraints are ignored.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        int mid = 0;
        for (MediaStream s : streams) {
            for (AudioTrack t : s.audioTracks) media(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111", mid++, s.getId(), t);
            for (VideoTrack t : s.videoTracks) media(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96", mid++, s.getId(), t);
        }
        if (sdpObserver != null) sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    // The answer takes the m= lines of the remote offer; each carries the next local track of its kind.
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            if (sdpObserver != null) sdpObserver.onCreateFailure("No remote offer set");
            return;
        }
        StringBuilder sdp = header();
        MediaStream s = streams.isEmpty() ? null : streams.get(0);
        int mid = 0, audio = 0, video = 0;
        for (String line : remote.description.split("\r?\n")) {
            if (!line.startsWith("m=")) continue;
            boolean isAudio = line.startsWith("m=audio");
            List<? extends MediaStreamTrack> tracks = s == null ? List.of() : isAudio ? s.audioTracks : s.videoTracks;
            int k = isAudio ? audio++ : video++;
            media(sdp, line, mid++, s == null ? null : s.getId(), k < tracks.size() ? tracks.get(k) : null);
        }
        if (sdpObserver != null) sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        if (sdpObserver != null) sdpObserver.onSetSuccess();
        if (observer != null) {
            // One fixed loopback candidate is reported at once, whereas the library gathers
            // candidates asynchronously.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remote = sdp;
        // Always reports success without parsing the SDP, where the library reports bad input
        // through onSetFailure.
        if (sdpObserver != null) sdpObserver.onSetSuccess();
        // Media sections, each starting at its m= line; the first part is the session header.
        String[] sections = sdp.description.split("\r?\n(?=m=)");
        if (sections.length < 2 || observer == null) return;
        MediaStream stream = null;
        for (int i = 1; i < sections.length; i++) {
            int at = sections[i].indexOf("a=msid:");
            String[] msid = at < 0 ? new String[] {"remote", "remote" + i}
                    : sections[i].substring(at + 7).split("[ \r\n]");
            if (stream == null) stream = new MediaStream(msid[0]);
            if (sections[i].startsWith("m=audio")) stream.addTrack(new AudioTrack(msid[1], null));
            else if (sections[i].startsWith("m=video")) stream.addTrack(new VideoTrack(msid[1], null));
        }
        observer.onAddStream(stream);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (local == null || remote == null) return false;
        // The first candidate after both descriptions marks the link connected; the library
        // changes state only after its ICE checks.
        if (state == IceConnectionState.NEW) change(IceConnectionState.CONNECTED);
        return true;
    }

    private void change(IceConnectionState newState) {
        state = newState;
        if (observer != null) observer.onIceConnectionChange(newState);
    }

    public SessionDescription getRemoteDescription() { return remote; }

    public void close() {
        if (state != IceConnectionState.CLOSED) change(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        streams.clear();
    }
}
