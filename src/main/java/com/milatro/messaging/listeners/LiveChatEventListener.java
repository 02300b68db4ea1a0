/*
 * Callbacks for live chat support: new and transferred requests, a request handled on another
 * device with its accepted or rejected state, answer and queue timeouts, and a conversation ending
 * with its user.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

public interface LiveChatEventListener {
    void onReceiveChatRequest(ChatRequest chatRequest);

    void onReceiveTransferChatRequest(ChatRequest chatRequest);

    void onHandleOnAnotherDevice(ChatRequest chatRequest, ChatRequest.State state);

    void onTimeoutAnswerChat(ChatRequest chatRequest);

    void onTimeoutInQueue(Conversation conversation);

    void onConversationEnded(Conversation conversation, User user);
}
