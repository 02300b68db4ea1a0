/*
 * Drives the library end to end under Robolectric: it grants camera and audio permissions, adds
 * one front camera, starts a StandInServer and connects two clients, then runs a one-to-one call
 * and a video room call. Every listener is a dynamic proxy made by printing, which prints each
 * call and pushes "who:method" onto a shared queue. await blocks on that queue, so each step
 * starts only after the events it depends on. Events that arrive before they are awaited are
 * parked in seen, so a later await can still claim them.
 */
package com.milatro.example;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library in use: two users on the stand-in server, a one-to-one call, then a video room
 * call. Robolectric hosts the Android side; every listener event is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class MilatroExample {
    /**
     * Filled by the proxies on whatever thread fires the listener, and drained only by await on
     * the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Events already polled but not yet awaited; only await touches this list, and only from the
     * test thread.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Volatile because the listener thread sets it in the onIncomingCall2 branch and the test
     * thread reads it after await("bob:onIncomingCall2").
     */
    private volatile MilatroCall2 incomingRoomCall;

    /** A listener that prints each event; bob's answers the one-to-one call it gets. */
    private <T> T printing(Class<T> type, String who) {
        // The handler prints only enum, string, number and boolean arguments, so calls and tracks
        // do not show. It returns null for every method, so it suits only listener methods that
        // return void or an object; a primitive return type would fail when unboxing the null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            List<Object> shown = new ArrayList<>();
            // Proxies pass null rather than an empty array to methods that take no arguments.
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof Enum || arg instanceof String || arg instanceof Number || arg instanceof Boolean) {
                    shown.add(arg);
                }
            }
            System.out.println(who + ": " + method.getName() + " " + shown);
            // bob's incoming one-to-one call gets its own printing listener and is answered at
            // once. Without this branch bob never answers, and alice's media never connects.
            if (args != null && args[0] instanceof MilatroCall && method.getName().equals("onIncomingCall")) {
                MilatroCall call = (MilatroCall) args[0];
                call.callListener = printing(MilatroCall.MilatroCallListener.class, who);
                call.answer(null);
            } else if (args != null && args[0] instanceof MilatroCall2 && method.getName().equals("onIncomingCall2")) {
                incomingRoomCall = (MilatroCall2) args[0];
                incomingRoomCall.callListener = printing(MilatroCall2.MilatroCallListener.class, who);
            }
            // The event is queued after the store above, so by the time await sees
            // "bob:onIncomingCall2", incomingRoomCall is already set.
            events.add(who + ":" + method.getName());
            return null;
        }));
    }

    /** Waits for an event that has not been waited for yet. */
    private void await(String event) throws InterruptedException {
        // remove consumes one matching entry and returns true, which ends the loop; otherwise the
        // next event is parked. Example: awaiting "bob:onMediaStateChange" while the queue yields
        // "alice:onMediaStateChange" and then the awaited event parks both, and the second pass
        // removes the one awaited. A duplicate event is consumed once per await.
        while (!seen.remove(event)) {
            String next = events.poll(10, TimeUnit.SECONDS);
            // Each poll waits up to 10 seconds, so the wait fails only after 10 seconds pass with
            // no new event at all.
            if (next == null) {
                throw new IllegalStateException("No " + event);
            }
            seen.add(next);
        }
    }

    /**
     * The user name is also passed as the sign-in token and used as the prefix of every event this
     * client reports.
     */
    private MilatroClient connect(StandInServer server, String user) throws InterruptedException {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.getConnectionListeners().add(printing(MilatroConnectionListener.class, user));
        client.connect("127.0.0.1", server.getPort(), user);
        // Must come before any request: send drops messages while the dispatcher is still null.
        await(user + ":onConnectionConnected");
        // The conversation is added to the server before it is requested, so the reply carries it
        // and onSuccess fires.
        server.conversations.put("lobby", "Lobby");
        client.getConversationFromServer("lobby", printing(CallbackListener.class, user));
        await(user + ":onSuccess");
        return client;
    }

    @Test
    public void run() throws Exception {
        // The device: permissions granted and a front camera.
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and a single front-facing camera "0" are set up before any client exists, so
        // the media code finds them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", front);

        StandInServer server = new StandInServer(0);
        MilatroClient alice = connect(server, "alice");
        // bob's client is not kept; it takes part only through the proxy that answers incoming
        // calls.
        connect(server, "bob");

        System.out.println("-- one-to-one call");
        // The call id is null until the server's reply to CALL_START supplies one.
        MilatroCall call = new MilatroCall(alice, null, "alice", "bob");
        call.callListener = printing(MilatroCall.MilatroCallListener.class, "alice");
        call.makeCall(printing(CallbackListener.class, "alice"));
        // Both sides must report media before hanging up, or the stop could race the media setup.
        await("alice:onMediaStateChange");
        await("bob:onMediaStateChange");
        call.hangup();
        // bob's signalling change shows that the stop reached the other side.
        await("bob:onSignalingStateChange");

        System.out.println("-- video room call");
        MilatroCall2 roomCall = new MilatroCall2(alice, "alice", "bob");
        roomCall.setVideoCall(true);
        roomCall.callListener = printing(MilatroCall2.MilatroCallListener.class, "alice");
        // makeCall accepts a null listener and skips it.
        roomCall.makeCall(null);
        // The answer needs incomingRoomCall, so bob's incoming event must come first, and alice
        // must be publishing her local stream.
        await("bob:onIncomingCall2");
        await("alice:onLocalStream");
        incomingRoomCall.answer(null);
        await("alice:onRemoteStream");
        await("alice:onMediaStateChange");
        // The reason "Done" is sent with CALL2_STOP; the local close follows at once.
        roomCall.hangup("Done", null);
        await("bob:onSignalingStateChange");
        server.close();
    }
}
