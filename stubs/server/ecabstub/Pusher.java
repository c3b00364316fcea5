package ecabstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Pusher service the app's PusherManager connects to: the Pusher channels
 * protocol over WebSocket as pusher-java-client speaks it (connection, subscriptions with a signed
 * auth for private-* channels, ping, events), and POST /api/broadcasting/auth, which signs a
 * driver's own channel. The backend's areas send their events through {@link #trigger}.
 */
public class Pusher {
    /** The app key the client connects with (the app's own) and the secret that signs channel auth. */
    static final String KEY = System.getProperty("ecab.stub.pusher.key", "YOUR_PUSHER_KEY");
    static final String SECRET = System.getProperty("ecab.stub.pusher.secret", "ecab-stub-secret");

    /** What the server knows of one open connection. */
    private static class Client {
        final String socketId = ThreadLocalRandom.current().nextInt(1_000_000) + "." + ThreadLocalRandom.current().nextInt(1_000_000);
        final Set<String> channels = ConcurrentHashMap.newKeySet();
    }

    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    private WebSocketServer ws;

    static void register(StubServer s) {
        // The driver may join only its own channel; the other channels the app joins are public.
        s.api("POST", "broadcasting/auth", req -> {
            String socketId = req.str("socket_id");
            String channel = req.str("channel_name");
            if (socketId == null || channel == null) return StubServer.error(422, "socket_id and channel_name are required.");
            if (!channel.equals("private-driver." + req.driver.id)) return StubServer.error(403, "Forbidden channel: " + channel);
            return StubServer.ok(Map.of("auth", KEY + ":" + sign(socketId, channel)));
        });
    }

    /** HMAC-SHA256 of "socket_id:channel" with the app secret, in hex. */
    static String sign(String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends an event to every connection subscribed to the channel; returns how many it reached. */
    public int trigger(String channel, String event, Object data) {
        int sent = 0;
        for (Map.Entry<WebSocket, Client> e : clients.entrySet()) {
            if (e.getValue().channels.contains(channel)) {
                send(e.getKey(), event, channel, StubServer.GSON.toJson(data));
                sent++;
            }
        }
        return sent;
    }

    private static void send(WebSocket conn, String event, String channel, String data) {
        JsonObject m = new JsonObject();
        m.addProperty("event", event);
        if (channel != null) m.addProperty("channel", channel);
        m.addProperty("data", data);
        conn.send(m.toString());
    }

    private void receive(WebSocket conn, String text) {
        Client client = clients.get(conn);
        if (client == null) return; // closed meanwhile
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        String event = m.has("event") ? m.get("event").getAsString() : "";
        JsonElement d = m.get("data");
        // The client sends data as an object; other clients send it as a JSON string.
        JsonObject data = d == null || d.isJsonNull() ? new JsonObject()
                : d.isJsonObject() ? d.getAsJsonObject() : JsonParser.parseString(d.getAsString()).getAsJsonObject();
        String channel = data.has("channel") ? data.get("channel").getAsString() : null;
        if (event.equals("pusher:ping")) {
            send(conn, "pusher:pong", null, "{}");
        } else if (event.equals("pusher:subscribe") && channel != null) {
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            // Only private-* channels need a valid auth in this stub; presence-* channels, which
            // Pusher also accepts only with a signed auth and channel_data, are joined here
            // without either.
            if (channel.startsWith("private-") && !auth.equals(KEY + ":" + sign(client.socketId, channel))) {
                send(conn, "pusher:error", null, "{\"code\":4009,\"message\":\"Invalid signature for " + channel + "\"}");
                return;
            }
            client.channels.add(channel);
            send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if (event.equals("pusher:unsubscribe") && channel != null) {
            client.channels.remove(channel);
        }
    }

    /** Starts listening on the port, 0 for a free one; returns when it listens. */
    void start(int port) throws IOException {
        CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // The client asks for /app/<key>?client=...&protocol=...
                if (!handshake.getResourceDescriptor().startsWith("/app/" + KEY + "?")) {
                    send(conn, "pusher:error", null, "{\"code\":4001,\"message\":\"App key not in this app\"}");
                    conn.close(4001, "App key not in this app");
                    return;
                }
                Client client = new Client();
                clients.put(conn, client);
                send(conn, "pusher:connection_established", null,
                        "{\"socket_id\":\"" + client.socketId + "\",\"activity_timeout\":120}");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                clients.remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                receive(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                e.printStackTrace();
                if (conn == null) started.countDown(); // the server could not start
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    int port() {
        return ws.getPort();
    }

    void stop() {
        try {
            ws.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
