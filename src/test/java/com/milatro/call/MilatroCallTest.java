/*
 * Drives calls between two clients, alice and bob, each connected to its own StandInServer, and
 * checks signaling and media states, server result codes and cleanup. The call helper starts a
 * call from alice and uses alice's recorder as both the call listener and the callback listener.
 * The incoming helper takes a callee's call from a recorder's onIncomingCall and attaches that
 * recorder to it. The tests read each await as the arguments of the next recorded call of that
 * name, so repeated awaits of one name step through states in order.
 */
package com.milatro.call;

import com.milatro.Clients;
import com.milatro.MilatroClient;
import com.milatro.Recorder;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import unnamed.CallCreatedHandler;
import unnamed.CallEventType;
import unnamed.CallMessage;
import unnamed.CallRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MilatroCallTest {
    private StandInServer server;
    private final Recorder alice = new Recorder();
    private final Recorder bob = new Recorder();
    private MilatroClient aliceClient;
    private MilatroClient bobClient;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port, so each test gets a new server; close()
        // afterwards shuts the listening socket and every client socket.
        server = new StandInServer(0);
        aliceClient = Clients.connect(server, "alice", alice);
        bobClient = Clients.connect(server, "bob", bob);
    }

    @After
    public void close() {
        server.close();
    }

    private MilatroCall call(String to) {
        MilatroCall call = new MilatroCall(aliceClient, null, "alice", to);
        // The call listener is set before makeCall so that a state change arriving soon after the
        // start is not lost.
        call.callListener = alice.as(MilatroCall.MilatroCallListener.class);
        call.makeCall(alice.as(CallbackListener.class));
        return call;
    }

    private MilatroCall incoming(Recorder recorder) throws InterruptedException {
        // The callee's listener is only attached here, so state changes that come before this line
        // reach no recorder.
        MilatroCall call = (MilatroCall) recorder.await("onIncomingCall")[0];
        call.callListener = recorder.as(MilatroCall.MilatroCallListener.class);
        return call;
    }

    @Test
    public void answeredCallReachesMediaConnectedOnBothSides() throws Exception {
        MilatroCall call = call("bob");
        // onSuccess hands back the same call object; because bob is connected, the server also
        // sends code 180, which alice sees as RINGING.
        assertEquals(call, alice.await("onSuccess")[0]);
        MilatroCall callee = incoming(bob);
        assertEquals(call.getCallId(), callee.getCallId());
        assertEquals(CallType.APP_TO_APP_INCOMING, callee.type);
        assertEquals(MilatroCall.SignalingState.RINGING, alice.await("onSignalingStateChange")[1]);

        // Answering makes bob's connection the server's answerer, and the server sends code 200 to
        // the caller, which alice sees as ANSWERED.
        callee.answer(null);
        assertEquals(MilatroCall.SignalingState.ANSWERED, alice.await("onSignalingStateChange")[1]);
        assertEquals(MilatroCall.MediaState.CONNECTED, alice.await("onMediaStateChange")[1]);
        assertEquals(MilatroCall.MediaState.CONNECTED, bob.await("onMediaStateChange")[1]);
        // The callee offered and the caller answered.
        assertEquals(org.webrtc.SessionDescription.Type.OFFER, callee.callConnection.localDescription.type);
        assertEquals(org.webrtc.SessionDescription.Type.ANSWER, call.callConnection.localDescription.type);

        // The caller stops an answered call, so the server sends code 487 to the answerer only;
        // bob's call then loses its connection and leaves bobClient.calls.
        call.hangup();
        Object[] ended = bob.await("onSignalingStateChange");
        assertEquals(MilatroCall.SignalingState.ENDED, ended[1]);
        assertEquals(487, ended[3]);
        assertNull(callee.callConnection);
        assertFalse(bobClient.calls.containsKey(callee.getCallId()));
    }

    @Test
    public void unknownUserGivesErrorFourteen() throws Exception {
        // carol has no connection and is not all digits, so the server refuses the start with r
        // 14; a digits-only target such as 0123 would be started as an external call instead.
        call("carol");
        MilatroError error = (MilatroError) alice.await("onError")[0];
        assertEquals(14, error.getCode());
        assertEquals("To number invalid.", error.getMessage());
    }

    @Test
    public void callHungUpBeforeTheReplyIsStoppedOnTheServer() throws Exception {
        MilatroCall[] call = new MilatroCall[1];
        // Both run before the client can handle the server's reply.
        aliceClient.executeTask(() -> {
            call[0] = call("bob");
            call[0].hangup();
        });
        // The stop may reach the callee before a listener could be set, so its state is read.
        MilatroCall callee = (MilatroCall) bob.await("onIncomingCall")[0];
        // Polls every 50 ms for at most 100 rounds, about 5 s, until bob's client drops the call.
        for (int i = 0; i < 100 && bobClient.calls.containsKey(callee.getCallId()); i++) {
            Thread.sleep(50);
        }
        // With no answerer yet, the caller's stop goes to every connection of bob with code 487,
        // and alice must record no onSuccess within 300 ms.
        assertEquals(487, callee.getCallStatus());
        assertFalse(alice.seen("onSuccess", 300));
    }

    @Test
    public void secondDeviceAnsweringLateGetsError() throws Exception {
        // The server sends INCOMING_CALL to every connection of the target user, so this second
        // connection of bob also gets the call.
        Recorder bob2 = new Recorder();
        Clients.connect(server, "bob", bob2);
        call("bob");
        incoming(bob).answer(null);
        alice.await("onMediaStateChange");
        // The server refuses this later answer with r 2, because bob's first connection is already
        // the answerer; the test expects -2 and the device message, not the server's text.
        incoming(bob2).answer(null);
        Object[] error = bob2.await("onError");
        assertEquals(-2, error[1]);
        assertEquals("This call is answered from another device.", error[2]);
    }

    @Test
    public void calleeStoppingUnansweredCallMakesCallerBusy() throws Exception {
        MilatroCall call = call("bob");
        alice.await("onSuccess");
        // When the callee stops an unanswered call, the server sends 603 to the caller; the first
        // awaited change is RINGING from the earlier 180, and the second is BUSY.
        incoming(bob).hangup();
        alice.await("onSignalingStateChange");
        Object[] busy = alice.await("onSignalingStateChange");
        assertEquals(MilatroCall.SignalingState.BUSY, busy[1]);
        assertNull(call.callConnection);
    }

    @Test
    public void cpsLimitErrorKeepsTheRetryDelay() throws Exception {
        // The call and its callback are registered under requestId -7 before the start-result
        // handler is fed a hand-built reply with r 22 and that requestId.
        MilatroCall call = new MilatroCall(aliceClient, null, "alice", "bob");
        aliceClient.pendingCalls.put(-7, call);
        CallRegistry.callbackListeners.put(-7, alice.as(CallbackListener.class));
        CallCreatedHandler.handleMakeCallResult(new CallMessage(CallEventType.CALL_START,
                "{\"r\":22,\"requestId\":-7,\"cpsExceededRetryAfterMs\":500}"), aliceClient);
        // The 500 ms retry delay is copied onto the call, the callback gets the CPS error, and the
        // pending entry is removed.
        assertEquals(500, call.cpsRetryAfterMs);
        assertEquals("CPS limit exceeded.", ((MilatroError) alice.await("onError")[0]).getMessage());
        assertFalse(aliceClient.pendingCalls.containsKey(-7));
    }

    @Test
    public void repeatedIncomingCallMakesOneCall() throws Exception {
        // Because fromInternal is false, the client types this call as PHONE_TO_APP.
        JSONObject body = new JSONObject().put("callId", "x1").put("fromNumber", "0123").put("toNumber", "bob")
                .put("fromInternal", false);
        // The same callId x1 is pushed twice, and only one onIncomingCall may appear within 300
        // ms.
        server.push("bob", "INCOMING_CALL", body);
        server.push("bob", "INCOMING_CALL", body);
        assertEquals(CallType.PHONE_TO_APP, ((MilatroCall) bob.await("onIncomingCall")[0]).type);
        assertFalse(bob.seen("onIncomingCall", 300));
    }
}
