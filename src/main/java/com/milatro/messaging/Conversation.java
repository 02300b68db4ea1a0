/*
 * Conversation model object with a fixed id and name, always typed CONVERSATION in its
 * MilatroObject base.
 */
package com.milatro.messaging;

public class Conversation extends MilatroObject {
    private final String id;
    private final String name;

    public Conversation(String id, String name) {
        super(Type.CONVERSATION);
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
