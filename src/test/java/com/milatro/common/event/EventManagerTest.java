/*
 * Checks that EventManager delivers events to EventReceivers by tag, and that it sends client
 * events to the right listener methods. The receiver helper registers, for one tag, a receiver
 * that appends each event to the shared received list. Events are read only after idleMain, so the
 * tests do not expect delivery inside sendEvent. Other tests connect a MilatroClient to a
 * StandInServer, or to a port with nothing listening, and use the Recorder to check connection,
 * chat-request and object-change events.
 */
package com.milatro.common.event;

import com.milatro.Clients;
import com.milatro.MilatroClient;
import com.milatro.Recorder;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.MilatroObject;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static com.milatro.Recorder.idleMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private final List<Event> received = new ArrayList<>();

    private EventReceiver receiver(String tag) {
        EventReceiver receiver = new EventReceiver() {
            @Override
            public void onReceive(Event event) {
                received.add(event);
            }
        };
        EventManager.getInstance().registerEvent(receiver, tag);
        return receiver;
    }

    @Test
    public void receiverGetsOnlyItsTagUntilUnregistered() {
        EventReceiver receiver = receiver("a");
        // An event tagged b is sent first and must not reach the receiver registered for a.
        EventManager.getInstance().sendEvent(new Event("b"));
        EventManager.getInstance().sendEvent(new Event("a"));
        idleMain();
        assertEquals(1, received.size());
        assertEquals("a", received.get(0).getTag());

        // After unregistering, a further event tagged a leaves the list at one entry.
        EventManager.getInstance().unregisterEvent(receiver);
        EventManager.getInstance().sendEvent(new Event("a"));
        idleMain();
        assertEquals(1, received.size());
    }

    @Test
    public void connectAndServerCloseReachListenersAndReceivers() throws Exception {
        receiver(EventNotify.CLIENT_CONNECTION_CONNECTED.getValue());
        receiver(EventNotify.CLIENT_CONNECTION_DISCONNECTED.getValue());
        StandInServer server = new StandInServer(0);
        Recorder recorder = new Recorder();
        MilatroClient client = Clients.connect(server, "alice", recorder);
        // Closing the server closes the client's socket, and the client reports
        // onConnectionDisconnected with itself and false as arguments.
        server.close();
        Object[] disconnected = recorder.await("onConnectionDisconnected");
        assertSame(client, disconnected[0]);
        assertEquals(false, disconnected[1]);
        // Waiting on an empty task on the client's executor and then idling the main looper lets
        // posted events reach the receivers before they are counted.
        client.executor.submit(() -> { }).get();
        idleMain();
        // The connect event comes first, carrying the client and is_reconnecting false; the
        // disconnect event comes second.
        assertEquals(2, received.size());
        assertSame(client, received.get(0).get("com.milatro.milatro_client"));
        assertEquals(false, received.get(0).get("com.milatro.is_reconnecting"));
        assertEquals(EventNotify.CLIENT_CONNECTION_DISCONNECTED.getValue(), received.get(1).getTag());
    }

    @Test
    public void portWithoutServerGivesConnectionError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so the connect attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.getConnectionListeners().add(recorder.as(MilatroConnectionListener.class));
        client.connect("127.0.0.1", port, "alice");
        // The error is the second argument of onConnectionError and has code -1, and no
        // onConnectionConnected may have been recorded.
        MilatroError error = (MilatroError) recorder.await("onConnectionError")[1];
        assertEquals(-1, error.getCode());
        assertFalse(recorder.seen("onConnectionConnected", 0));
    }

    @Test
    public void chatRequestTypePicksTheListenerMethod() throws Exception {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        client.getLiveChatEventListeners().add(recorder.as(LiveChatEventListener.class));
        ChatRequest normal = new ChatRequest(ChatRequest.RequestType.NORMAL);
        ChatRequest transfer = new ChatRequest(ChatRequest.RequestType.TRANSFER);
        // A NORMAL request must reach onReceiveChatRequest and a TRANSFER request
        // onReceiveTransferChatRequest.
        EventManager.fireReceiveChatRequest(client, normal);
        EventManager.fireReceiveChatRequest(client, transfer);
        assertSame(normal, recorder.await("onReceiveChatRequest")[0]);
        assertSame(transfer, recorder.await("onReceiveTransferChatRequest")[0]);
        // The one normal call was already awaited, so a leftover onReceiveChatRequest here would
        // mean the transfer request went there as well.
        assertFalse(recorder.seen("onReceiveChatRequest", 0));
    }

    @Test
    public void onlyConversationChangesUseTheConversationTag() {
        receiver(EventNotify.CHAT_CONVERSATION_CHANGE.getValue());
        receiver(EventNotify.CHAT_MESSAGE_CHANGE.getValue());
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        Conversation conversation = new Conversation("c1", "Team");
        MilatroObject message = new MilatroObject(MilatroObject.Type.MESSAGE);
        // An UPDATE of a Conversation must go out under the conversation tag with that object; an
        // INSERT of a message object must go under the message tag with the object and the change
        // type.
        EventManager.fireObjectChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
        EventManager.fireObjectChange(client, new MilatroChange(MilatroChange.Type.INSERT, message));
        idleMain();
        assertEquals(EventNotify.CHAT_CONVERSATION_CHANGE.getValue(), received.get(0).getTag());
        assertSame(conversation, received.get(0).get("com.milatro.conversation"));
        assertEquals(EventNotify.CHAT_MESSAGE_CHANGE.getValue(), received.get(1).getTag());
        assertSame(message, received.get(1).get("com.milatro.message"));
        // The change type is compared by identity, which works because enum constants are single
        // instances.
        assertTrue(received.get(1).get("com.milatro.change_type") == MilatroChange.Type.INSERT);
    }
}
