/*
 * Routes client events to two audiences: the listener objects held by a MilatroClient, and
 * EventReceiver objects registered under string tags in a process-wide singleton. Each fire method
 * first hands every matching client listener a callback through client.runCallback. It then builds
 * an Event tagged with an EventNotify value, fills it with the client and the event data, and
 * passes it to sendEvent. registerEvent, unregisterEvent and sendEvent each post their work to the
 * main Looper with zero delay, so that work runs on the main thread in posting order. A receiver
 * registered before an event is sent is therefore already in its list when that event is
 * delivered.
 */
package com.milatro.common.event;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.MilatroObject;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.CollectionHelper;

public class EventManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * manager; public so tests can replace or reset it.
     */
    @VisibleForTesting
    public static volatile EventManager instance;
    // Registered receivers grouped by event tag
    public final HashMap<String, List<EventReceiver>> receivers = new HashMap<>();

    /**
     * Source of receiver ids, incremented only under the EventManager.class lock, so ids run 1, 2,
     * 3 and so on across all tags.
     */
    public int receiverCounter = 0;

    /**
     * Looks only in the list for the tag stored on the receiver by addReceiver. A null receiver,
     * or a tag with no list, leaves the map unchanged.
     */
    public final void removeReceiver(EventReceiver receiver) {
        if (receiver == null) return;
        List<EventReceiver> subReceivers = receivers.get(receiver.tag);
        if (CollectionHelper.isEmpty(subReceivers)) return;
        for (int i = 0; i < subReceivers.size(); i++) {
            // Matches by id, not by reference, and removes only the first match. If the same
            // object is added twice, both entries are that object and share its latest id, so each
            // call removes one entry.
            if (subReceivers.get(i).id == receiver.id) {
                subReceivers.remove(i);
                break;
            }
        }
        // The list came from the map and was changed in place, so this put stores the same list
        // under the same tag.
        receivers.put(receiver.tag, subReceivers);
    }

    /**
     * Overwrites any id and tag the receiver already carried. If an object is re-added under a new
     * tag, later removals search only the new tag's list.
     */
    public final void addReceiver(EventReceiver receiver, String tag) {
        // Uses the same class lock as getInstance, so concurrent adds never share an id. For
        // example, with the counter at 4 the receiver gets 5 and the counter stays 5.
        synchronized (EventManager.class) {
            receiver.id = ++receiverCounter;
        }
        receiver.tag = tag;
        List<EventReceiver> subReceivers = receivers.get(receiver.tag);
        // A tag without receivers gets a fresh list, which the put below stores.
        if (CollectionHelper.isEmpty(subReceivers)) {
            subReceivers = new ArrayList<>();
        }
        subReceivers.add(receiver);
        receivers.put(tag, subReceivers);
    }

    /**
     * Returns before the receiver is in the map. The add happens on the main thread once earlier
     * posted work has run.
     */
    public void registerEvent(EventReceiver receiver, String tag) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> addReceiver(receiver, tag), 0);
    }

    /**
     * Removal is deferred like registration. A receiver that unregisters from inside onReceive
     * stays in the list until the current delivery loop has finished.
     */
    public void unregisterEvent(EventReceiver receiver) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> removeReceiver(receiver), 0);
    }

    /**
     * Delivery always happens later on the main thread, after the caller returns. Every receiver
     * under the tag gets the same Event object.
     */
    public void sendEvent(final Event event) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            List<EventReceiver> subReceivers = receivers.get(event.getTag());
            // With no receivers for the tag the event is dropped. Receivers registered afterwards
            // never see it.
            if (!CollectionHelper.isEmpty(subReceivers))
                for (int i = 0; i < subReceivers.size(); i++) {
                    EventReceiver receiver = subReceivers.get(i);
                    // Null entries in a tag's list are skipped rather than called.
                    if (receiver != null) {
                        receiver.onReceive(event);
                    }
                }
        }, 0);
    }

    /**
     * Creates the manager lazily on first use. The second null check inside the lock stops two
     * racing threads from each building one.
     */
    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    instance = new EventManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each fire method follows the same pattern. Client listeners are called through
     * client.runCallback first, then a tagged Event carrying the same values is posted to
     * receivers. Both paths use the same "com.milatro.*" keys throughout.
     */
    public static void fireConnectionConnected(MilatroClient client, boolean isReconnecting) {
        // Each connection listener gets its own runCallback. With no listeners, only the tagged
        // Event goes out.
        List<MilatroConnectionListener> listeners = client.getConnectionListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final MilatroConnectionListener listener : listeners) {
                client.runCallback(() -> listener.onConnectionConnected(client, isReconnecting));
            }
        // Receivers can tell a reconnect from a first connect through the
        // "com.milatro.is_reconnecting" value.
        Event event = new Event(EventNotify.CLIENT_CONNECTION_CONNECTED.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.is_reconnecting", isReconnecting);
        getInstance().sendEvent(event);
    }

    /**
     * Mirrors fireConnectionConnected with the same keys but the disconnected tag, so one receiver
     * can read both events alike.
     */
    public static void fireConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
        List<MilatroConnectionListener> listeners = client.getConnectionListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final MilatroConnectionListener listener : listeners) {
                client.runCallback(() -> listener.onConnectionDisconnected(client, isReconnecting));
            }
        Event event = new Event(EventNotify.CLIENT_CONNECTION_DISCONNECTED.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.is_reconnecting", isReconnecting);
        getInstance().sendEvent(event);
    }

    /**
     * The call reaches listeners through onIncomingCall and receivers under the
     * "com.milatro.milatro_call" key.
     */
    public static void fireIncomingCall(MilatroClient client, final MilatroCall milatroCall) {
        List<MilatroConnectionListener> listeners = client.getConnectionListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final MilatroConnectionListener listener : listeners) {
                client.runCallback(() -> listener.onIncomingCall(milatroCall));
            }
        Event event = new Event(EventNotify.CLIENT_INCOMING_CALL.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.milatro_call", milatroCall);
        getInstance().sendEvent(event);
    }

    /**
     * The same connection listeners that get onIncomingCall are asked through onIncomingCall2
     * here.
     */
    public static void fireIncomingCall2(MilatroClient client, final MilatroCall2 milatroCall2) {
        List<MilatroConnectionListener> listeners = client.getConnectionListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final MilatroConnectionListener listener : listeners) {
                client.runCallback(() -> listener.onIncomingCall2(milatroCall2));
            }

        // Incoming MilatroCall2 calls use their own tag and a "milatro_call2" key, so receivers
        // for MilatroCall never see them.
        Event event = new Event(EventNotify.CLIENT_INCOMING_CALL2.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.milatro_call2", milatroCall2);
        getInstance().sendEvent(event);
    }

    /**
     * The error object is passed unchanged to both listeners and receivers.
     */
    public static void fireConnectionError(MilatroClient client, final MilatroError error) {
        List<MilatroConnectionListener> listeners = client.getConnectionListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final MilatroConnectionListener listener : listeners) {
                client.runCallback(() -> listener.onConnectionError(client, error));
            }
        Event event = new Event(EventNotify.CLIENT_CONNECTION_ERROR.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.milatro_error", error);
        getInstance().sendEvent(event);
    }

    /**
     * Only the client is attached, so a receiver must act on the client itself to supply a token.
     */
    public static void fireRequestNewToken(MilatroClient client) {
        List<MilatroConnectionListener> listeners = client.getConnectionListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final MilatroConnectionListener listener : listeners) {
                client.runCallback(() -> listener.onRequestNewToken(client));
            }
        Event event = new Event(EventNotify.CLIENT_REQUEST_NEW_TOKEN.getValue());
        event.put("com.milatro.milatro_client", client);
        getInstance().sendEvent(event);
    }

    /**
     * The data string and the message JSON go unchanged to listeners and into the Event.
     */
    public static void fireCustomMessage(MilatroClient client, final String data, final JSONObject msgJson) {
        List<MilatroConnectionListener> listeners = client.getConnectionListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final MilatroConnectionListener listener : listeners) {
                client.runCallback(() -> listener.onCustomMessage(data, msgJson));
            }
        Event event = new Event(EventNotify.CLIENT_RECEIVE_CUSTOM_MESSAGE.getValue());
        event.put("com.milatro.milatro_client", client);
        // The "com.milatro.from" key carries the data string that is passed to onCustomMessage.
        event.put("com.milatro.from", data);
        event.put("com.milatro.message", msgJson);
        getInstance().sendEvent(event);
    }

    /**
     * Uses the same keys as fireCustomMessage, so receivers can tell topic messages from custom
     * messages only by the tag.
     */
    public static void fireTopicMessage(MilatroClient client, final String data, final JSONObject msgJson) {
        List<MilatroConnectionListener> listeners = client.getConnectionListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final MilatroConnectionListener listener : listeners) {
                client.runCallback(() -> listener.onTopicMessage(data, msgJson));
            }
        Event event = new Event(EventNotify.CLIENT_RECEIVE_TOPIC_MESSAGE.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.from", data);
        event.put("com.milatro.message", msgJson);
        getInstance().sendEvent(event);
    }

    /**
     * Reads the client's changeEventListeners field directly instead of going through a getter
     * like the connection events do.
     */
    public static void fireObjectChange(MilatroClient client, MilatroChange change) {
        // Replaces a list that CollectionHelper.isEmpty reports as empty with a fresh ArrayList.
        // On that path the loop below finds nothing to call, and the field holds a list
        // afterwards.
        if (CollectionHelper.isEmpty(client.changeEventListeners)) {
            client.changeEventListeners = new ArrayList<>();
        }
        if (!CollectionHelper.isEmpty(client.changeEventListeners))
            for (final ChangeEventListener listener : client.changeEventListeners) {
                client.runCallback(() -> listener.onChangeEvent(change));
            }
        // Only CONVERSATION objects take the conversation tag and key. Every other object type is
        // sent under the message tag and the "com.milatro.message" key.
        boolean isConversationChanged = change.getObjectType() == MilatroObject.Type.CONVERSATION;
        Event event = new Event(isConversationChanged ? EventNotify.CHAT_CONVERSATION_CHANGE.getValue() : EventNotify.CHAT_MESSAGE_CHANGE.getValue());
        event.put("com.milatro.milatro_client", client);
        // The change type is attached under both tags, so receivers can tell what kind of change
        // occurred for conversations and messages alike.
        event.put("com.milatro.change_type", change.getChangeType());
        event.put(isConversationChanged ? "com.milatro.conversation" : "com.milatro.message", change.getObject());
        getInstance().sendEvent(event);
    }

    /**
     * Follows the same pattern as fireObjectChange, using the client's userTypingEventListeners
     * field and giving it a fresh list when it is empty.
     */
    public static void fireUserTyping(MilatroClient client, final boolean typing, final Conversation conversation, final User user) {
        if (CollectionHelper.isEmpty(client.userTypingEventListeners)) {
            client.userTypingEventListeners = new ArrayList<>();
        }
        if (!CollectionHelper.isEmpty(client.userTypingEventListeners))
            for (final UserTypingEventListener listener : client.userTypingEventListeners) {
                // The typing flag picks the listener method inside each callback. For example,
                // typing false calls onEndTyping.
                client.runCallback(() -> {
                    if (typing) {
                        listener.onTyping(conversation, user);
                    } else {
                        listener.onEndTyping(conversation, user);
                    }
                });
            }
        // The same flag picks the tag: true gives CHAT_USER_TYPING and false gives
        // CHAT_USER_END_TYPING. Both carry the conversation and user keys.
        Event event = new Event(typing ? EventNotify.CHAT_USER_TYPING.getValue() : EventNotify.CHAT_USER_END_TYPING.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.conversation", conversation);
        event.put("com.milatro.user", user);
        getInstance().sendEvent(event);
    }

    /**
     * Chat-request events go to the client's live chat listeners, not to its connection listeners.
     */
    public static void fireReceiveChatRequest(MilatroClient client, final ChatRequest chatRequest) {
        List<LiveChatEventListener> listeners = client.getLiveChatEventListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final LiveChatEventListener listener : listeners) {
                client.runCallback(() -> {
                    // Only a NORMAL request goes to onReceiveChatRequest. Any other value,
                    // including a null request type, is routed to onReceiveTransferChatRequest.
                    if (chatRequest.getRequestType() == ChatRequest.RequestType.NORMAL)
                        listener.onReceiveChatRequest(chatRequest);
                    else
                        listener.onReceiveTransferChatRequest(chatRequest);
                });
            }
        // Normal and transfer requests share this one tag. Receivers must read the request type
        // from the "com.milatro.chat_request" value to tell them apart.
        Event event = new Event(EventNotify.CHAT_SUPPORT_RECEIVE_CHAT_REQUEST.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.chat_request", chatRequest);
        getInstance().sendEvent(event);
    }

    /**
     * Listeners get the request and its state as two arguments to onHandleOnAnotherDevice.
     */
    public static void fireHandleOnAnotherDevice(MilatroClient client, final ChatRequest chatRequest, final ChatRequest.State state) {
        List<LiveChatEventListener> listeners = client.getLiveChatEventListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final LiveChatEventListener listener : listeners) {
                client.runCallback(() -> listener.onHandleOnAnotherDevice(chatRequest, state));
            }
        // The state is sent along so receivers can read it from "com.milatro.chat_request_state".
        Event event = new Event(EventNotify.CHAT_SUPPORT_REQUEST_HANDLE_ON_ANOTHER_DEVICE.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.chat_request", chatRequest);
        event.put("com.milatro.chat_request_state", state);
        getInstance().sendEvent(event);
    }

    /**
     * Notifies listeners through onTimeoutAnswerChat and receivers under the timeout-answer tag,
     * with the request attached.
     */
    public static void fireTimeoutAnswerChat(MilatroClient client, final ChatRequest chatRequest) {
        List<LiveChatEventListener> listeners = client.getLiveChatEventListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final LiveChatEventListener listener : listeners) {
                client.runCallback(() -> listener.onTimeoutAnswerChat(chatRequest));
            }
        Event event = new Event(EventNotify.CHAT_SUPPORT_TIMEOUT_ANSWER.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.chat_request", chatRequest);
        getInstance().sendEvent(event);
    }

    /**
     * Only the conversation is attached here; no chat request or user travels with a queue
     * timeout.
     */
    public static void fireTimeoutInQueue(MilatroClient client, final Conversation conversation) {
        List<LiveChatEventListener> listeners = client.getLiveChatEventListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final LiveChatEventListener listener : listeners) {
                client.runCallback(() -> listener.onTimeoutInQueue(conversation));
            }
        Event event = new Event(EventNotify.CHAT_SUPPORT_TIMEOUT_IN_QUEUE.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.conversation", conversation);
        getInstance().sendEvent(event);
    }

    /**
     * The conversation and the user are passed together to onConversationEnded and stored under
     * the same keys fireUserTyping uses.
     */
    public static void fireConversationEnded(MilatroClient client, final Conversation conversation, final User user) {
        List<LiveChatEventListener> listeners = client.getLiveChatEventListeners();
        if (!CollectionHelper.isEmpty(listeners))
            for (final LiveChatEventListener listener : listeners) {
                client.runCallback(() -> listener.onConversationEnded(conversation, user));
            }
        Event event = new Event(EventNotify.CHAT_SUPPORT_CONVERSATION_ENDED.getValue());
        event.put("com.milatro.milatro_client", client);
        event.put("com.milatro.conversation", conversation);
        event.put("com.milatro.user", user);
        getInstance().sendEvent(event);
    }
}
