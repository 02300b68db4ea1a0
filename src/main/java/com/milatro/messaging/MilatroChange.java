/*
 * Immutable record of one insert, update or delete applied to a conversation or message object.
 */
package com.milatro.messaging;

public class MilatroChange {
    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }

    private final Type changeType;
    private final MilatroObject object;

    public MilatroChange(Type changeType, MilatroObject object) {
        this.changeType = changeType;
        this.object = object;
    }

    public Type getChangeType() {
        return changeType;
    }

    public MilatroObject getObject() {
        return object;
    }

    /**
     * Delegates to the object, so a change built with a null object throws NullPointerException
     * here.
     */
    public MilatroObject.Type getObjectType() {
        return object.getObjectType();
    }
}
