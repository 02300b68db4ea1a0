/*
 * Base for handlers of tagged events, with a public numeric id and tag.
 */
package com.milatro.common.event;

public abstract class EventReceiver {
    public int id;
    public String tag;

    public abstract void onReceive(Event event);
}
