/*
 * Callbacks for a joined room: its own connect, disconnect and errors, participants coming and
 * going, video tracks added or removed, and JSON messages with the sending participant.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

public interface MilatroRoomListener {
    void onConnected(MilatroRoom room);

    void onDisconnected(MilatroRoom room);

    void onError(MilatroRoom room, MilatroError error);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

    void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant);

    /**
     * Unlike the others, this gets no room, and mediaType says whether the notice concerns audio
     * or video of that participant's track.
     */
    void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType);
}
