/*
 * Remote room participant identified by a fixed id string.
 */
package com.milatro.video;

public class RemoteParticipant {
    private final String id;

    public RemoteParticipant(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
