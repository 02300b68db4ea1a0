/*
 * Fixed set of 17 event tags, each bound to a dotted string in one of three namespaces: eight
 * under client, four under chat and five under chat_support. getValue returns that string, the
 * same String form that Event.getTag and EventReceiver.tag hold.
 */
package com.milatro.common.event;

/**
 * The tags that EventManager posts events under.
 */
public enum EventNotify {
    CLIENT_CONNECTION_CONNECTED("com.milatro.client.connection_connected"),
    CLIENT_CONNECTION_DISCONNECTED("com.milatro.client.connection_disconnected"),
    CLIENT_CONNECTION_ERROR("com.milatro.client.connection_error"),
    CLIENT_INCOMING_CALL("com.milatro.client.incoming_call"),
    CLIENT_INCOMING_CALL2("com.milatro.client.incoming_call2"),
    CLIENT_REQUEST_NEW_TOKEN("com.milatro.client.request_new_token"),
    CLIENT_RECEIVE_CUSTOM_MESSAGE("com.milatro.client.receive_custom_message"),
    CLIENT_RECEIVE_TOPIC_MESSAGE("com.milatro.client.receive_topic_message"),
    CHAT_CONVERSATION_CHANGE("com.milatro.chat.conversation_change"),
    CHAT_MESSAGE_CHANGE("com.milatro.chat.message_change"),
    CHAT_USER_TYPING("com.milatro.chat.user_typing"),
    CHAT_USER_END_TYPING("com.milatro.chat.user_end_typing"),
    CHAT_SUPPORT_RECEIVE_CHAT_REQUEST("com.milatro.chat_support.receive_chat_request"),
    CHAT_SUPPORT_REQUEST_HANDLE_ON_ANOTHER_DEVICE("com.milatro.chat_support.handle_on_another_device"),
    CHAT_SUPPORT_TIMEOUT_ANSWER("com.milatro.chat_support.timeout_answer"),
    CHAT_SUPPORT_TIMEOUT_IN_QUEUE("com.milatro.chat_support.timeout_in_queue"),
    CHAT_SUPPORT_CONVERSATION_ENDED("com.milatro.chat_support.conversation_ended");

    private final String value;

    EventNotify(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
