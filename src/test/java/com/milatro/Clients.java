package com.milatro;

import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.listeners.CallbackListener;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Connects clients to the stand-in server, each with a Recorder as its connection listener.
 */
public final class Clients {
    public static MilatroClient connect(StandInServer server, String userId, Recorder recorder) throws InterruptedException {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.getConnectionListeners().add(recorder.as(MilatroConnectionListener.class));
        client.connect("127.0.0.1", server.getPort(), userId);
        recorder.await("onConnectionConnected");
        // A round trip on the same connection: once it is answered, the server knows the user.
        client.getConversationFromServer("none", recorder.as(CallbackListener.class));
        recorder.await("onError");
        return client;
    }
}
