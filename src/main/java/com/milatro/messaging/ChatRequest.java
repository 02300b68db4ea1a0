/*
 * Chat request tagged with its kind, normal or transfer; State gives the accepted or rejected
 * outcome of a request.
 */
package com.milatro.messaging;

public class ChatRequest {
    public enum RequestType {
        NORMAL,
        TRANSFER
    }

    public enum State {
        ACCEPTED,
        REJECTED
    }

    private final RequestType requestType;

    public ChatRequest(RequestType requestType) {
        this.requestType = requestType;
    }

    public RequestType getRequestType() {
        return requestType;
    }
}
