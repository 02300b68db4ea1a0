/*
 * Robolectric tests of room calls between two clients, alice and bob, both connected to a local
 * StandInServer. Setup grants camera access and has alice place a video call to bob. It then waits
 * for bob's incoming call, alice's RINGING state and alice's local stream. Each test then answers,
 * hangs up or shares the screen, and checks listener calls through the two Recorders. Tests wait
 * on listener events rather than sleeping, and run an empty task on alice's executor before
 * checking callMap.
 */
package com.milatro.call;

import com.milatro.Clients;
import com.milatro.MilatroClient;
import com.milatro.Recorder;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.CaptureStartListener;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTest;
import com.milatro.video.MilatroVideoTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MilatroCall2Test {
    private StandInServer server;
    private final Recorder alice = new Recorder();
    private final Recorder bob = new Recorder();
    private MilatroClient aliceClient;
    private MilatroCall2 call;
    private MilatroCall2 callee;

    @Before
    public void connect() throws Exception {
        MilatroVideoTest.grantAndAddCameras(RuntimeEnvironment.getApplication());
        // Built with port 0; Clients.connect reads the port to use through getPort().
        server = new StandInServer(0);
        aliceClient = Clients.connect(server, "alice", alice);
        // Bob's client is not kept; the tests reach bob's side through the callee call object and
        // the bob Recorder.
        Clients.connect(server, "bob", bob);
        call = new MilatroCall2(aliceClient, "alice", "bob");
        call.setVideoCall(true);
        call.callListener = alice.as(MilatroCall2.MilatroCallListener.class);
        call.makeCall(null);
        // The first argument of onIncomingCall2 is the new call object on bob's side.
        callee = (MilatroCall2) bob.await("onIncomingCall2")[0];
        callee.callListener = bob.as(MilatroCall2.MilatroCallListener.class);
        // Argument 1 of onSignalingStateChange holds the new state, after the call at index 0.
        assertEquals(MilatroCall2.SignalingState.RINGING, alice.await("onSignalingStateChange")[1]);
        // The caller's track is published before the callee makes its own.
        alice.await("onLocalStream");
    }

    @After
    public void close() {
        server.close();
    }

    private void answer() throws InterruptedException {
        callee.answer(null);
        // Answering on bob's side must move alice's call to ANSWERED and give each side a remote
        // stream for its own call object.
        assertEquals(MilatroCall2.SignalingState.ANSWERED, alice.await("onSignalingStateChange")[1]);
        assertSame(call, alice.await("onRemoteStream")[0]);
        assertSame(callee, bob.await("onRemoteStream")[0]);
    }

    @Test
    public void answeredRoomCallStreamsBothWaysAndEndsOnHangup() throws Exception {
        answer();
        assertEquals(MilatroCall2.MediaState.CONNECTED, alice.await("onMediaStateChange")[1]);
        // Once media connects, the call has a timer and is still filed in alice's callMap.
        assertTrue(call.timer != null && aliceClient.callMap.containsKey(call.getCallId()));

        // Muting bob's local track must reach alice as a track media change, with the arguments
        // user id, media type and new enabled value: here bob, AUDIO, false.
        callee.localVideoTrack.mute(true);
        Object[] media = alice.await("onTrackMediaStateChange");
        assertEquals("bob", media[0]);
        assertEquals(MilatroVideoTrack.MediaType.AUDIO, media[1]);
        assertEquals(false, media[2]);

        callee.hangup("done", null);
        Object[] ended;
        // Loops because other signalling state changes can arrive before ENDED; each await
        // consumes one.
        do {
            ended = alice.await("onSignalingStateChange");
        } while (ended[1] != MilatroCall2.SignalingState.ENDED);
        // Blocks until an empty task on alice's executor has run, so the hangup handling queued
        // there can finish before callMap is checked.
        aliceClient.executor.submit(() -> { }).get();
        assertFalse(aliceClient.callMap.containsKey(call.getCallId()));
    }

    @Test
    public void calleeStoppingUnansweredCallMakesCallerBusy() throws Exception {
        // Hanging up before any answer must show as BUSY on the caller and remove the call from
        // alice's callMap.
        callee.hangup("busy", null);
        assertEquals(MilatroCall2.SignalingState.BUSY, alice.await("onSignalingStateChange")[1]);
        aliceClient.executor.submit(() -> { }).get();
        assertFalse(aliceClient.callMap.containsKey(call.getCallId()));
    }

    @Test
    public void screenShareIsPublishedAndFiledUnderItsTrack() throws Exception {
        answer();
        // Screen capture without audio, started through a CaptureStartListener bound to alice's
        // call, room and listener.
        MilatroScreenCapture capture = new MilatroScreenCapture(aliceClient, new MilatroVideoTrack.Options().audio(false));
        capture.createCapture(capture.options, new CaptureStartListener(call, call.videoRoom, aliceClient, capture, null,
                call.callListener));
        // The first local track added is the camera track; the second is the screen track.
        assertSame(call.localVideoTrack, alice.await("onLocalTrackAdded")[1]);
        MilatroVideoTrack screen = (MilatroVideoTrack) alice.await("onLocalTrackAdded")[1];
        assertSame(screen, call.screenTrack);
        // Captures are filed in screenCaptures under the screen track's local id.
        assertSame(capture, aliceClient.screenCaptures.get(screen.getLocalId()));
        // Bob sees the screen as a remote SCREEN track carrying the same id.
        MilatroVideoTrack remote = (MilatroVideoTrack) bob.await("onVideoTrackAdded")[0];
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, remote.getTrackType());
        assertEquals(screen.getId(), remote.getId());

        // Starting the call again restarts the capture and files it under the new track.
        MilatroVideo.startCall(aliceClient, call);
        MilatroVideoTrack restarted;
        // Skips other restarted tracks, such as the camera one, until the SCREEN track arrives.
        do {
            restarted = (MilatroVideoTrack) alice.await("onLocalTrackAdded")[1];
        } while (restarted.getTrackType() != MilatroVideoTrack.TrackType.SCREEN);
        assertSame(restarted, call.screenTrack);
        assertSame(capture, aliceClient.screenCaptures.get(restarted.getLocalId()));
        // After the restart, the capture must no longer be filed under the old track's local id.
        assertFalse(aliceClient.screenCaptures.containsKey(screen.getLocalId()));
        // Alice's room may hold no remote copy of her own tracks: every held track is local or
        // belongs to another user.
        for (MilatroVideoTrack held : call.videoRoom.tracks.values()) {
            assertTrue(held.isLocal() || !"alice".equals(held.userId));
        }
    }

    @Test
    public void refusedAnswerStartsNothing() throws Exception {
        // Alice hangs up first, so bob's answer comes after the call has ended.
        call.hangup("gone", null);
        assertEquals(MilatroCall2.SignalingState.ENDED, bob.await("onSignalingStateChange")[1]);
        callee.answer(MilatroVideoTest.status(bob));
        // The refusal is recorded by bob's Recorder as a call named accept, whose first argument
        // is a MilatroError with code 1.
        assertEquals(1, ((MilatroError) bob.await("accept")[0]).getCode());
        // Neither a local track nor a video room is created for the refused answer.
        assertNull(callee.localVideoTrack);
        assertNull(callee.videoRoom);
    }
}
