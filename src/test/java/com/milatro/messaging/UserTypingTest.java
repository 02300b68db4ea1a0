/*
 * Checks that typing events pushed by the server reach UserTypingEventListeners only for a
 * conversation the server knows, with that conversation looked up by id and a User built from the
 * event. setUp registers conversation c1, named Team, on the server before connecting alice, then
 * adds the recorder as alice's typing listener.
 */
package com.milatro.messaging;

import com.milatro.Clients;
import com.milatro.MilatroClient;
import com.milatro.Recorder;
import com.milatro.common.event.Event;
import com.milatro.common.event.EventManager;
import com.milatro.common.event.EventNotify;
import com.milatro.common.event.EventReceiver;
import com.milatro.messaging.listeners.UserTypingEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static com.milatro.Recorder.idleMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class UserTypingTest {
    private StandInServer server;
    private final Recorder recorder = new Recorder();
    private MilatroClient client;

    @Before
    public void connect() throws Exception {
        server = new StandInServer(0);
        server.conversations.put("c1", "Team");
        client = Clients.connect(server, "alice", new Recorder());
        client.userTypingEventListeners.add(recorder.as(UserTypingEventListener.class));
    }

    @After
    public void close() {
        server.close();
    }

    private void push(String type, String convId, String displayName) throws Exception {
        JSONObject body = new JSONObject().put("convId", convId).put("userId", "bob");
        // body.put changes and returns the same object, so displayName is added only when one is
        // given.
        server.push("alice", type, displayName == null ? body : body.put("displayName", displayName));
    }

    @Test
    public void typingEventsBringTheFetchedConversationAndUser() throws Exception {
        List<Event> events = new ArrayList<>();
        EventManager.getInstance().registerEvent(new EventReceiver() {
            @Override
            public void onReceive(Event event) {
                events.add(event);
            }
        }, EventNotify.CHAT_USER_TYPING.getValue());
        push("USER_BEGIN_TYPING", "c1", "Bob");
        // The listener gets the Team conversation from the server's lookup and a user named Bob.
        Object[] typing = recorder.await("onTyping");
        assertEquals("Team", ((Conversation) typing[0]).getName());
        assertEquals("Bob", ((User) typing[1]).getName());
        // The event is posted after the listeners ran.
        client.executor.submit(() -> { }).get();
        idleMain();
        // The event carries the very User object the listener received.
        assertSame(typing[1], events.get(0).get("com.milatro.user"));

        // Without a displayName, the end-typing user keeps the id bob but has no name.
        push("USER_END_TYPING", "c1", null);
        User user = (User) recorder.await("onEndTyping")[1];
        assertEquals("bob", user.getUserId());
        assertNull(user.getName());
    }

    @Test
    public void unknownConversationReachesNoListener() throws Exception {
        // c2 is not in the server's conversations, so its lookup fails with r 1, and onTyping must
        // not appear within 500 ms.
        push("USER_BEGIN_TYPING", "c2", "Bob");
        assertFalse(recorder.seen("onTyping", 500));
    }
}
