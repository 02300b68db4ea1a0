/*
 * Keeps one socket connection to the server and speaks a line protocol: each incoming line is an
 * event type name, optionally followed by a space and a payload. read looks up the handler that
 * the constructor registered for that type and passes it the message and this client. Connecting,
 * disconnecting and the teardown after the reader ends all run on a single-thread executor, so
 * they happen one at a time in the order they were submitted; the reader runs on its own daemon
 * thread. Outgoing messages go through send, which uses whatever dispatcher is current. The public
 * maps of pending requests, calls and rooms are shared state for the call and room classes.
 */
package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import unnamed.CallCreatedHandler;
import unnamed.CallEventType;
import unnamed.CallMessage;
import unnamed.CallRegistry;
import unnamed.CallSignalHandler;
import unnamed.CallSignalingHandler;
import unnamed.CallStateHandler;
import unnamed.CallStatusHandler;
import unnamed.ConversationFetchHandler;
import unnamed.ConversationLoadHandler;
import unnamed.EventDispatcher;
import unnamed.EventHandler;
import unnamed.IceCandidateHandler;
import unnamed.IncomingCall2Handler;
import unnamed.IncomingCallHandler;
import unnamed.ParticipantJoinHandler;
import unnamed.QueuedMessage;
import unnamed.ReplyHandler;
import unnamed.RequestSender;
import unnamed.RoomJoinedHandler;
import unnamed.StatusResponseHandler;
import unnamed.TrackAddedHandler;
import unnamed.TrackMediaChangeHandler;
import unnamed.TrackRemovedHandler;

/**
 * The connection to the platform server. Requests go out through the dispatcher; each incoming
 * line is handed to the handler kept for its type.
 */
public class MilatroClient {
    /**
     * Used by MilatroVideo.release and WebRtcContext.get to reach the Android side.
     */
    public final Context context;
    /**
     * Volatile because the executor writes it, while send reads it from any thread; it is null
     * while disconnected.
     */
    public volatile EventDispatcher dispatcher;
    /**
     * Written only on the executor; read compares it by identity against the socket it was handed.
     */
    public Socket socket;
    /**
     * A single worker runs submitted tasks one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled only in the constructor; after that the reader thread only reads it.
     */
    public final EnumMap<CallEventType, EventHandler> handlers = new EnumMap<>(CallEventType.class);

    // Outgoing calls by request id, calls by call id, and the raw incoming-call events.
    public final Map<Integer, MilatroCall> pendingCalls = new ConcurrentHashMap<>();
    public final Map<String, MilatroCall> calls = new ConcurrentHashMap<>();
    public final Map<String, CallMessage> incomingCallEvents = new ConcurrentHashMap<>();
    // Joined rooms by room id, and rooms waiting for their join reply by request id.
    public final Map<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroRoom> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Room calls by call id: MilatroCall2.makeCall's success adds them and MilatroCall2.close
     * removes them.
     */
    public final Map<String, MilatroCall2> callMap = new ConcurrentHashMap<>();
    public final Map<String, LinkedBlockingQueue<QueuedMessage>> pendingMessages = new ConcurrentHashMap<>();
    public final Map<String, MilatroScreenCapture> screenCaptures = new HashMap<>();

    /**
     * Copy-on-write, so listeners can be added while an event is being delivered to the list.
     */
    public final List<MilatroConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    public final List<LiveChatEventListener> liveChatEventListeners = new CopyOnWriteArrayList<>();
    public List<ChangeEventListener> changeEventListeners = new CopyOnWriteArrayList<>();
    public List<UserTypingEventListener> userTypingEventListeners = new CopyOnWriteArrayList<>();

    public MilatroClient(Context context) {
        this.context = context;
        // Several types share one handler instance: ReplyHandler serves the CALL2_START and
        // GET_CONVERSATION replies, and StatusResponseHandler serves the stop, answer and endpoint
        // publish, subscribe and unsubscribe replies. read ignores any type that has no entry
        // here.
        handlers.put(CallEventType.CALL_START, new CallCreatedHandler());
        handlers.put(CallEventType.INCOMING_CALL, new IncomingCallHandler());
        handlers.put(CallEventType.CALL_ANSWER, new CallStatusHandler());
        handlers.put(CallEventType.CALL_STATE, new CallStateHandler());
        handlers.put(CallEventType.CALL_SIGNAL, new CallSignalHandler());
        ReplyHandler replyHandler = new ReplyHandler();
        handlers.put(CallEventType.CALL2_START, replyHandler);
        handlers.put(CallEventType.GET_CONVERSATION, replyHandler);
        handlers.put(CallEventType.INCOMING_CALL2, new IncomingCall2Handler());
        handlers.put(CallEventType.CALL2_STATE, new CallSignalingHandler());
        StatusResponseHandler statusHandler = new StatusResponseHandler();
        for (CallEventType type : new CallEventType[]{CallEventType.CALL_STOP, CallEventType.CALL2_ANSWER,
                CallEventType.CALL2_STOP, CallEventType.VIDEO_ENDPOINT_PUBLISH, CallEventType.VIDEO_ENDPOINT_SUBSCRIBE,
                CallEventType.VIDEO_ENDPOINT_UNSUBSCRIBE}) {
            handlers.put(type, statusHandler);
        }
        handlers.put(CallEventType.VIDEO_ENDPOINT_JOIN_ROOM, new RoomJoinedHandler());
        handlers.put(CallEventType.VIDEO_ENDPOINT_PARTICIPANT_JOINED, new ParticipantJoinHandler());
        handlers.put(CallEventType.VIDEO_ENDPOINT_TRACK_ADDED, new TrackAddedHandler());
        handlers.put(CallEventType.VIDEO_ENDPOINT_TRACK_REMOVED, new TrackRemovedHandler());
        handlers.put(CallEventType.VIDEO_ENDPOINT_ICE_CANDIDATE, new IceCandidateHandler());
        handlers.put(CallEventType.VIDEO_ENDPOINT_TRACK_MEDIA, new TrackMediaChangeHandler());
        handlers.put(CallEventType.USER_BEGIN_TYPING, new ConversationFetchHandler());
        handlers.put(CallEventType.USER_END_TYPING, new ConversationLoadHandler());
    }

    /**
     * Opens the connection on the executor and signs in with the token. The result reaches the
     * connection listeners: connected, or an error when the server can not be reached.
     */
    public void connect(String host, int port, String token) {
        // Network I/O happens on the executor, never on the caller's thread.
        executeTask(() -> {
            try {
                socket = new Socket(host, port);
                // The dispatcher is created before CONNECT goes out and before the reader starts,
                // so send works as soon as any handler runs.
                dispatcher = new EventDispatcher(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                CallMessage message = new CallMessage(CallEventType.CONNECT);
                message.put("token", token);
                dispatcher.dispatch(message);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // The reader gets this exact socket, so its teardown can tell whether a later
                // connect has replaced it.
                Thread thread = new Thread(() -> read(socket, reader), "milatro-reader");
                // A daemon thread, so an open connection does not keep the JVM alive.
                thread.setDaemon(true);
                thread.start();
                // Connected is reported right after CONNECT is written, without waiting for any
                // reply from the server.
                EventManager.fireConnectionConnected(this, false);
            } catch (IOException e) {
                // getMessage can be null; String.valueOf then turns it into the text "null". The
                // error code is -1.
                EventManager.fireConnectionError(this, new MilatroError(-1, String.valueOf(e.getMessage())));
            }
        });
    }

    /**
     * Parses each line at its first space. Example: "CALL_STATE {...}" gives type CALL_STATE and
     * payload "{...}", while a bare "CONNECT" gives payload "". valueOf needs the exact constant
     * name; an unknown name throws IllegalArgumentException, which is logged, and the loop goes on
     * to the next line.
     */
    public final void read(Socket socket, BufferedReader reader) {
        try {
            String line;
            // The loop ends at end of stream or on an IOException, for example after disconnect
            // closes the socket.
            while ((line = reader.readLine()) != null) {
                int space = line.indexOf(' ');
                try {
                    CallEventType type = CallEventType.valueOf(space < 0 ? line : line.substring(0, space));
                    EventHandler handler = handlers.get(type);
                    if (handler != null) {
                        handler.handle(new CallMessage(type, space < 0 ? "" : line.substring(space + 1)), this);
                    }
                } catch (IllegalArgumentException e) {
                    Logger.getLogger(MilatroClient.class.getName()).log(Level.WARNING, "Unknown message " + line);
                }
            }
        } catch (IOException e) {
            Logger.getLogger(MilatroClient.class.getName()).log(Level.FINE, null, e);
        }
        // Teardown runs on the executor, after any queued connect or disconnect. The identity
        // check stops a stale reader from clearing a newer connection, yet disconnected is
        // reported either way.
        executeTask(() -> {
            if (this.socket == socket) {
                dispatcher = null;
                this.socket = null;
            }
            EventManager.fireConnectionDisconnected(this, false);
        });
    }

    /**
     * Only closes the socket; the reader then leaves its loop and does the teardown. Nothing
     * happens when there is no socket.
     */
    public void disconnect() {
        executeTask(() -> {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Logger.getLogger(MilatroClient.class.getName()).log(Level.WARNING, null, e);
            }
        });
    }

    public void executeTask(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs an app callback; what it throws is logged and does not stop the caller.
     */
    public void runCallback(Runnable callback) {
        // Only RuntimeException is caught; an Error from the callback still propagates.
        try {
            callback.run();
        } catch (RuntimeException e) {
            Logger.getLogger(MilatroClient.class.getName()).log(Level.SEVERE, "Callback failed", e);
        }
    }

    public List<MilatroConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    public List<LiveChatEventListener> getLiveChatEventListeners() {
        return liveChatEventListeners;
    }

    /**
     * The callback is registered under a fresh request id before the request is sent, so a fast
     * reply finds it. The reply's "conversation" object becomes a Conversation; optString turns a
     * missing id or name into "".
     */
    public void getConversationFromServer(String convId, CallbackListener<Conversation> callback) {
        int requestId = CallRegistry.nextRequestId();
        CallRegistry.callbackListeners.put(requestId, new CallbackListener<CallMessage>() {
            @Override
            public void onSuccess(CallMessage reply) {
                JSONObject conversation = reply.getObject("conversation");
                runCallback(() -> callback.onSuccess(new Conversation(conversation.optString("id"), conversation.optString("name"))));
            }

            @Override
            public void onError(MilatroError error) {
                runCallback(() -> callback.onError(error));
            }
        });
        CallMessage message = new CallMessage(CallEventType.GET_CONVERSATION);
        RequestSender.send(requestId, message, "requestId", "convId", convId);
        send(message);
    }

    /**
     * Sends a message when connected; without a connection it is dropped.
     */
    public void send(CallMessage message) {
        // The volatile field is read once into a local, so a teardown that nulls it between the
        // check and the call cannot cause a NullPointerException.
        EventDispatcher sender = dispatcher;
        if (sender != null) {
            sender.dispatch(message);
        }
    }
}
