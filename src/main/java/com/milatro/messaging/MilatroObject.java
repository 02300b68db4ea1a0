package com.milatro.messaging;

/**
 * An object of the messaging model that a change can concern.
 */
public class MilatroObject {
    public enum Type {
        CONVERSATION,
        MESSAGE
    }

    private final Type objectType;

    public MilatroObject(Type objectType) {
        this.objectType = objectType;
    }

    public Type getObjectType() {
        return objectType;
    }
}
