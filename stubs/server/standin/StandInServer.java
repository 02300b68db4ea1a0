// Stands in for the platform's server: a loopback TCP server speaking the client's line protocol
// (a message type, a space, a JSON body), routing between connected users and keeping calls,
// rooms and tracks.
// Sign-in is not rebuilt: the CONNECT token is taken as the user id.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    /** Conversation id -> name; GET_CONVERSATION answers from it. */
    public final Map<String, String> conversations = new ConcurrentHashMap<>();

    private final ServerSocket serverSocket;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Room> roomsByToken = new HashMap<>();
    private final Map<String, Room> roomsById = new HashMap<>();
    private int counter;

    private static class Conn {
        final Socket socket;
        final PrintWriter out;
        final Set<Room> rooms = new HashSet<>();
        volatile String userId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }
    }

    private static class Call {
        final String id, to;
        final Conn caller;
        Conn answerer;
        String roomToken;

        Call(String id, Conn caller, String to) {
            this.id = id;
            this.caller = caller;
            this.to = to;
        }
    }

    private static class Room {
        final String id, token;
        final List<Conn> members = new ArrayList<>();
        final Map<String, JSONObject> tracks = new LinkedHashMap<>();
        final Map<String, Conn> owners = new HashMap<>();

        Room(String id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    public StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Sends an event to every connection of the user. */
    public void push(String userId, String type, JSONObject body) {
        for (Conn c : users(userId)) send(c, type, body);
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) closeQuietly(c.socket);
    }

    private void acceptLoop() {
        try {
            while (true) {
                Conn c = new Conn(serverSocket.accept());
                conns.add(c);
                Thread t = new Thread(() -> readLoop(c), "standin-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ignored) {
            // closed
        }
    }

    private void readLoop(Conn c) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int sp = line.indexOf(' ');
                String type = sp < 0 ? line : line.substring(0, sp);
                try {
                    handle(c, type, new JSONObject(sp < 0 ? "{}" : line.substring(sp + 1)));
                } catch (JSONException | RuntimeException e) {
                    System.err.println("StandInServer: bad " + type + ": " + e);
                }
            }
        } catch (IOException ignored) {
            // connection gone
        } finally {
            dropConnection(c);
        }
    }

    private synchronized void dropConnection(Conn c) {
        conns.remove(c);
        for (Room room : new ArrayList<>(c.rooms)) leave(c, room);
        closeQuietly(c.socket);
    }

    private synchronized void handle(Conn c, String type, JSONObject b) throws JSONException {
        switch (type) {
            case "CONNECT":
                c.userId = b.optString("token");
                break;
            case "CALL_START":
            case "CALL2_START":
                startCall(c, type, b);
                break;
            case "CALL_ANSWER":
            case "CALL2_ANSWER":
                answerCall(c, type, b);
                break;
            case "CALL_SIGNAL": {
                Call call = calls.get(b.optString("callId"));
                if (call == null) break;
                Conn to = c == call.caller ? call.answerer : c == call.answerer ? call.caller : null;
                if (to != null) send(to, type, new JSONObject().put("callId", call.id).put("data", b.opt("data")));
                break;
            }
            case "CALL_STOP":
            case "CALL2_STOP":
                stopCall(c, type, b);
                break;
            case "VIDEO_ENDPOINT_JOIN_ROOM":
                joinRoom(c, type, b);
                break;
            case "VIDEO_ENDPOINT_PUBLISH": {
                Room room = roomsById.get(b.optString("roomId"));
                if (room == null) {
                    error(c, type, b, 1, "Room not found.");
                    break;
                }
                JSONObject t = new JSONObject(b.getJSONObject("track").toString()).put("userId", c.userId);
                String id = t.getString("id");
                room.tracks.put(id, t);
                room.owners.put(id, c);
                send(c, type, ok(b));
                toOthers(room, c, "VIDEO_ENDPOINT_TRACK_ADDED", new JSONObject().put("roomId", room.id).put("track", t));
                break;
            }
            case "VIDEO_ENDPOINT_SUBSCRIBE": {
                Room room = roomsById.get(b.optString("roomId"));
                String trackId = b.optString("trackId");
                if (room == null || !room.tracks.containsKey(trackId)) {
                    error(c, type, b, 1, "Track not found.");
                    break;
                }
                send(c, type, ok(b));
                JSONObject cand = new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host");
                send(c, "VIDEO_ENDPOINT_ICE_CANDIDATE", new JSONObject().put("roomId", room.id)
                        .put("localTrackId", trackId).put("data", cand.toString()));
                break;
            }
            case "VIDEO_ENDPOINT_UNSUBSCRIBE":
                if (roomsById.get(b.optString("roomId")) == null) error(c, type, b, 1, "Room not found.");
                else send(c, type, ok(b));
                break;
            case "VIDEO_ENDPOINT_TRACK_MEDIA": {
                Room room = roomsById.get(b.optString("roomId"));
                if (room == null) break;
                JSONObject t = room.tracks.get(b.optString("trackId"));
                String media = b.optString("mediaType");
                if (t != null && ("AUDIO".equals(media) || "VIDEO".equals(media))) {
                    t.put("AUDIO".equals(media) ? "audio" : "video", b.optBoolean("enabled"));
                }
                toOthers(room, c, type, new JSONObject(b.toString()).put("userId", c.userId));
                break;
            }
            case "GET_CONVERSATION": {
                String id = b.optString("convId");
                String name = conversations.get(id);
                if (name == null) error(c, type, b, 1, "Conversation not found.");
                else send(c, type, ok(b).put("conversation", new JSONObject().put("id", id).put("name", name)));
                break;
            }
            default:
                // unknown types are ignored
        }
    }

    private void startCall(Conn c, String type, JSONObject b) throws JSONException {
        boolean two = type.startsWith("CALL2");
        String to = b.optString("to");
        List<Conn> targets = users(to);
        // rooms are app-to-app: a call2 needs a connected user
        if (targets.isEmpty() && (two || !to.matches("[0-9]+"))) {
            error(c, type, b, 14, "To number invalid.");
            return;
        }
        Call call = new Call("call-" + ++counter, c, to);
        calls.put(call.id, call);
        JSONObject incoming = new JSONObject().put("callId", call.id).put("video", b.optBoolean("video"));
        if (two) {
            call.roomToken = "room-" + ++counter;
            send(c, type, ok(b).put("callId", call.id).put("roomToken", call.roomToken));
            incoming.put("from", b.optString("from")).put("to", to).put("roomToken", call.roomToken);
        } else {
            JSONObject ice = new JSONObject().put("urls", "stun:127.0.0.1:3478").put("username", "u").put("credential", "p");
            send(c, type, ok(b).put("callId", call.id).put("toType", targets.isEmpty() ? "external" : "internal")
                    .put("iceServers", new JSONArray().put(ice)).put("customDataFromYourServer", ""));
            incoming.put("fromNumber", b.optString("from")).put("toNumber", to)
                    .put("fromInternal", true).put("peerToPeerCall", false);
        }
        for (Conn t : targets) send(t, two ? "INCOMING_CALL2" : "INCOMING_CALL", incoming);
        if (!targets.isEmpty()) send(c, stateType(type), new JSONObject().put("callId", call.id).put("code", 180));
    }

    private void answerCall(Conn c, String type, JSONObject b) throws JSONException {
        Call call = calls.get(b.optString("callId"));
        if (call == null) {
            error(c, type, b, 1, "Call not found.");
        } else if (call.answerer != null && call.answerer != c) {
            error(c, type, b, 2, "Call already answered.");
        } else {
            call.answerer = c;
            JSONObject reply = ok(b);
            if (type.equals("CALL_ANSWER")) reply.put("callId", call.id);
            send(c, type, reply);
            send(call.caller, stateType(type), new JSONObject().put("callId", call.id).put("code", 200));
        }
    }

    private void stopCall(Conn c, String type, JSONObject b) throws JSONException {
        send(c, type, ok(b));
        Call call = calls.remove(b.optString("callId"));
        if (call == null) return;
        List<Conn> targets = new ArrayList<>();
        int code = 487;
        if (c != call.caller) {
            targets.add(call.caller);
            if (call.answerer == null) code = 603;
        } else if (call.answerer != null) {
            targets.add(call.answerer);
        } else {
            targets.addAll(users(call.to));
        }
        JSONObject state = new JSONObject().put("callId", call.id).put("code", code);
        for (Conn t : targets) send(t, stateType(type), state);
        Room room = call.roomToken == null ? null : roomsByToken.get(call.roomToken);
        if (room != null && room.members.contains(c)) leave(c, room);
    }

    private void joinRoom(Conn c, String type, JSONObject b) throws JSONException {
        String token = b.optString("roomToken");
        if (token.isEmpty()) {
            error(c, type, b, 1, "Room token is empty.");
            return;
        }
        Room room = roomsByToken.get(token);
        if (room == null) {
            room = new Room("R" + ++counter, token);
            roomsByToken.put(token, room);
            roomsById.put(room.id, room);
        }
        JSONArray participants = new JSONArray();
        for (Conn m : room.members) {
            if (m != c) participants.put(new JSONObject().put("userId", m.userId));
        }
        JSONArray tracks = new JSONArray();
        for (Map.Entry<String, JSONObject> t : room.tracks.entrySet()) {
            if (room.owners.get(t.getKey()) != c) tracks.put(t.getValue());
        }
        send(c, type, ok(b).put("roomId", room.id).put("participants", participants).put("tracks", tracks));
        toOthers(room, c, "VIDEO_ENDPOINT_PARTICIPANT_JOINED", new JSONObject().put("roomId", room.id)
                .put("user", new JSONObject().put("userId", c.userId)));
        if (!room.members.contains(c)) room.members.add(c);
        c.rooms.add(room);
    }

    /** The connection's tracks leave the room (TRACK_REMOVED to the others), then it leaves. */
    private void leave(Conn c, Room room) {
        for (String id : new ArrayList<>(room.tracks.keySet())) {
            if (room.owners.get(id) != c) continue;
            room.tracks.remove(id);
            room.owners.remove(id);
            try {
                toOthers(room, c, "VIDEO_ENDPOINT_TRACK_REMOVED", new JSONObject().put("roomId", room.id).put("trackId", id));
            } catch (JSONException ignored) {
                // put with a string value does not fail
            }
        }
        room.members.remove(c);
        c.rooms.remove(room);
        if (room.members.isEmpty()) {
            roomsByToken.remove(room.token);
            roomsById.remove(room.id);
        }
    }

    private static String stateType(String type) {
        return type.startsWith("CALL2") ? "CALL2_STATE" : "CALL_STATE";
    }

    private List<Conn> users(String userId) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns) {
            if (userId != null && userId.equals(c.userId)) list.add(c);
        }
        return list;
    }

    private void toOthers(Room room, Conn from, String type, JSONObject body) {
        for (Conn m : room.members) {
            if (m != from) send(m, type, body);
        }
    }

    private static JSONObject ok(JSONObject req) throws JSONException {
        return new JSONObject().put("r", 0).put("requestId", req.opt("requestId"));
    }

    private void error(Conn c, String type, JSONObject req, int r, String message) throws JSONException {
        send(c, type, new JSONObject().put("r", r).put("requestId", req.opt("requestId")).put("message", message)
                .put("callId", req.opt("callId")));
    }

    private static void send(Conn c, String type, JSONObject body) {
        synchronized (c) {
            c.out.print(type + " " + body + "\n");
            c.out.flush();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
