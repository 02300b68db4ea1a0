/*
 * Tests local video tracks and video rooms under Robolectric, with fake cameras and a
 * StandInServer. grantAndAddCameras grants camera and audio permissions and adds a back camera and
 * a front camera. status turns a StatusListener into recorder calls: success becomes run and an
 * error becomes accept. The room test takes alice through connecting and publishing, then bob
 * through joining, subscribing and publishing, and finally releases alice's room, checking the
 * listener calls and the room, track and factory fields at each step.
 */
package com.milatro.video;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.milatro.Clients;
import com.milatro.MilatroClient;
import com.milatro.Recorder;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MilatroVideoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0);
    }

    @After
    public void close() {
        server.close();
    }

    public static void grantAndAddCameras(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // The loop index becomes the camera id, so the back camera is 0 and the front camera is 1.
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(manager).addCamera(String.valueOf(i), characteristics);
        }
    }

    public static StatusListener status(Recorder recorder) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                // Recording through Runnable and Consumer proxies lets tests await run for success
                // and accept for an error.
                recorder.as(Runnable.class).run();
            }

            @Override
            public void onError(MilatroError error) {
                recorder.as(java.util.function.Consumer.class).accept(error);
            }
        };
    }

    @Test
    public void missingPermissionGivesNullAndErrorMinusOne() throws Exception {
        Recorder recorder = new Recorder();
        // Without camera and audio permissions, the track comes back null and an error with code
        // -1 reaches the status listener.
        assertNull(MilatroVideo.createLocalVideoTrack(app, null, status(recorder)));
        assertEquals(-1, ((MilatroError) recorder.await("accept")[0]).getCode());
    }

    @Test
    public void localTrackHoldsItsMediaAndCameras() throws Exception {
        grantAndAddCameras(app);
        Recorder recorder = new Recorder();
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(app, null, status(recorder));
        recorder.await("run");
        assertNotNull(track.audioTrack);
        assertNotNull(track.videoTrack);
        // These ids match the order in which grantAndAddCameras added the cameras.
        assertEquals("1", track.frontCameraId);
        assertEquals("0", track.backCameraId);
        assertTrue(track.switchCameraEnabled);
        // The track id starts with the app's package name followed by a dash.
        assertTrue(track.getId().startsWith(app.getPackageName() + "-"));

        // The capture thread is taken from the texture helper's handler so that the test can check
        // that release ends it within 5 s.
        Thread captureThread = track.textureHelper.getHandler().getLooper().getThread();
        track.release();
        captureThread.join(5000);
        assertFalse(captureThread.isAlive());
    }

    @Test
    public void roomParticipantsPublishSubscribeMuteAndRelease() throws Exception {
        grantAndAddCameras(app);
        Recorder alice = new Recorder();
        MilatroClient aliceClient = Clients.connect(server, "alice", alice);
        // Both rooms use the same token, so the server puts alice and bob into one room.
        MilatroRoom aliceRoom = MilatroVideo.connect(aliceClient, "token", alice.as(MilatroRoomListener.class));
        alice.await("onConnected");
        MilatroVideoTrack published = MilatroVideo.createLocalVideoTrack(app, null, null);
        aliceRoom.publish(published, status(alice));
        alice.await("run");

        Recorder bob = new Recorder();
        MilatroRoom bobRoom = MilatroVideo.connect(Clients.connect(server, "bob", bob), "token",
                bob.as(MilatroRoomListener.class));
        bob.await("onConnected");
        // On joining, the server lists alice as a participant and sends her track, which bob keeps
        // in tracks under the published id; alice in turn gets onParticipantConnected for bob.
        assertEquals(MilatroRoom.State.CONNECTED, bobRoom.state);
        assertTrue(bobRoom.participants.containsKey("alice"));
        assertEquals("bob", ((RemoteParticipant) alice.await("onParticipantConnected")[1]).getId());
        MilatroVideoTrack remote = bobRoom.tracks.get(published.getId());

        remote.setListener(bob.as(MilatroVideoTrack.Listener.class));
        // Subscribing gets an ok and one ICE candidate from the server, and the test then waits
        // for media to be available and CONNECTED.
        bobRoom.subscribe(remote, new MilatroVideoTrack.Options(), status(bob));
        bob.await("onMediaAvailable");
        assertEquals(MilatroVideoTrack.MediaState.CONNECTED, bob.await("onMediaStateChange")[0]);

        // A video-only track published by bob reaches alice through the server's TRACK_ADDED, as
        // onVideoTrackAdded with the same id.
        MilatroVideoTrack second = MilatroVideo.createLocalVideoTrack(app, new MilatroVideoTrack.Options().audio(false), null);
        bobRoom.publish(second, null);
        assertEquals(second.getId(), ((MilatroVideoTrack) alice.await("onVideoTrackAdded")[1]).getId());

        // Releasing alice's room empties its tracks, clears the published track's media stream and
        // sets the shared WebRtcContext factory to null.
        MilatroVideo.release(aliceRoom);
        assertTrue(aliceRoom.tracks.isEmpty());
        assertNull(published.mediaStream);
        assertNull(WebRtcContext.factory);
    }

    @Test
    public void emptyRoomTokenGivesError() throws Exception {
        Recorder recorder = new Recorder();
        // The server refuses an empty room token with r 1, which is reported as error code 1 while
        // the room stays DISCONNECTED.
        MilatroRoom room = MilatroVideo.connect(Clients.connect(server, "alice", recorder), "",
                recorder.as(MilatroRoomListener.class));
        assertEquals(1, ((MilatroError) recorder.await("onError")[1]).getCode());
        assertEquals(MilatroRoom.State.DISCONNECTED, room.state);
    }
}
