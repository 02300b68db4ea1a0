package com.milatro.common.event;

import java.util.HashMap;

/**
 * A tagged set of values posted to the receivers of its tag.
 */
public class Event extends HashMap<String, Object> {
    private final String tag;

    public Event(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
