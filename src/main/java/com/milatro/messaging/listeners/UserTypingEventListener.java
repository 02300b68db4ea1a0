/*
 * Start and end of typing, each naming the conversation and the typing user.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

public interface UserTypingEventListener {
    void onTyping(Conversation conversation, User user);

    void onEndTyping(Conversation conversation, User user);
}
