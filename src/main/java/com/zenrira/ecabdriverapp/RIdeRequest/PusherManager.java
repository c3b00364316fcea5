package com.zenrira.ecabdriverapp.RIdeRequest;

import android.util.Log;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide holder for one Pusher connection; its maps are plain HashMaps, so the methods that
 * touch them, called from the app and from Pusher callbacks, are synchronized on the instance.
 */
public class PusherManager {

    private static final String TAG = "PusherManager";
    private static final String PUSHER_KEY = "YOUR_PUSHER_KEY";
    private final String AUTH_URL = System.getProperty("ecab.pusher.auth.url", "https://ecab.example/api/broadcasting/auth");

    private static PusherManager instance;

    private final HttpAuthorizer authorizer;
    private final Pusher pusher;

    /**
     * Keyed by channel name; an entry means a subscribe call was issued, not that it succeeded.
     */
    private final Map<String, Channel> subscribedChannels = new HashMap<>();
    // Several app listeners may be registered per "channel:event" key.
    private final Map<String, List<PusherRideListener>> listenersMap = new HashMap<>();
    // The Pusher-side listener bound once per "channel:event" key.
    private final Map<String, SubscriptionEventListener> boundListeners = new HashMap<>();

    public interface PusherRideListener {
        void onRideEventReceived(String eventData);
    }

    private final List<ConnectionStateListener> connectionListeners = new ArrayList<>();

    public interface ConnectionStateListener {
        void onConnectionStateChange(String state);
    }

    /**
     * Duplicates are ignored by equals; a new listener is told the current state at once so it
     * need not wait for the next change.
     */
    public void addConnectionStateListener(ConnectionStateListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
            // Immediately notify with the current state
            if (pusher != null && pusher.getConnection() != null) {
                listener.onConnectionStateChange(pusher.getConnection().getState().name());
            }
        }
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        connectionListeners.remove(listener);
    }

    // Single ConnectionEventListener instance reused across reconnects.
    private final ConnectionEventListener connectionEventListener = new ConnectionEventListener() {
        @Override
        public void onConnectionStateChange(ConnectionStateChange change) {
            String stateStr = change.getCurrentState().name();
            Log.i(TAG, "Pusher state -> " + stateStr);

            // Copied so a listener that adds or removes listeners during the callback cannot break
            // iteration.
            List<ConnectionStateListener> copy = new ArrayList<>(connectionListeners);
            for (ConnectionStateListener l : copy) {
                l.onConnectionStateChange(stateStr);
            }

            // Every transition into CONNECTED, including reconnects, rebuilds all subscriptions
            // and bindings.
            if (change.getCurrentState() == ConnectionState.CONNECTED) {
                Log.d(TAG, "✅ Pusher Connected and ready");
                resubscribeAll();
            }
        }

        @Override
        public void onError(String message, String code, Exception e) {
            Log.e(TAG, "❌ Pusher Error: " + message + " Code: " + code, e);
        }
    };

    private PusherManager() {
        PusherOptions options = new PusherOptions();
        // No cluster, since an explicit host is set instead of a hosted cluster address.
        options.setCluster(null);
        options.setHost(System.getProperty("ecab.pusher.host", "ecab.example"));
        options.setWsPort(Integer.getInteger("ecab.pusher.port", 80));
        options.setWssPort(443);
        options.setEncrypted(true);
        options.setUseTLS(Boolean.parseBoolean(System.getProperty("ecab.pusher.tls", "true")));
        // Pong timeout in milliseconds: 30000 means 30 seconds without a pong before the
        // connection is treated as lost.
        options.setPongTimeout(30000);

        authorizer = new HttpAuthorizer(AUTH_URL) {
            @Override
            public String authorize(String channelName, String socketId) throws AuthorizationFailureException {
                Log.d(TAG, "📡 AUTHORIZER: Authorizing channel [" + channelName + "] with socketId [" + socketId + "] at "
                        + AUTH_URL);
                try {
                    String result = super.authorize(channelName, socketId);
                    Log.d(TAG, "✅ AUTHORIZER: Success for [" + channelName + "]");
                    return result;
                } catch (Exception e) {
                    Log.e(TAG, "❌ AUTHORIZER: Failed for [" + channelName + "]: " + e.getMessage(), e);
                    throw e;
                }
            }
        };

        options.setAuthorizer(authorizer);
        pusher = new Pusher(PUSHER_KEY, options);
    }

    /**
     * Drops all channel subscriptions and re-creates them, together with the
     * event bindings, from the stored listeners whenever the connection is
     * (re-)established.
     */
    private synchronized void resubscribeAll() {
        Log.d(TAG, "🔄 Resubscribing all channels after reconnect");
        // Snapshot keys to avoid ConcurrentModification
        List<String> channelsToResubscribe = new ArrayList<>(subscribedChannels.keySet());
        for (String channelName : channelsToResubscribe) {
            try {
                pusher.unsubscribe(channelName);
            } catch (Exception e) {
                Log.w(TAG, "Could not unsubscribe from " + channelName + " during resubscribe", e);
            }
        }
        // Both maps are emptied so the bind calls below subscribe again and bind each event key
        // again; listenersMap is kept as the source of truth.
        subscribedChannels.clear();
        boundListeners.clear();

        // Re-subscribe using stored listener lists
        // Snapshots too: bind below changes the maps.
        for (Map.Entry<String, List<PusherRideListener>> entry : new ArrayList<>(listenersMap.entrySet())) {
            // Limit 2 splits only at the first colon, so "private-a:b:c" gives channel "private-a"
            // and event "b:c"; a channel name containing a colon would be split wrongly.
            String[] parts = entry.getKey().split(":", 2);
            if (parts.length == 2) {
                String channelName = parts[0];
                String eventName = parts[1];
                List<PusherRideListener> appListeners = new ArrayList<>(entry.getValue());
                for (PusherRideListener appListener : appListeners) {
                    // Re-adding an existing listener is a no-op in bind, so this only restores
                    // subscription and binding.
                    bind(channelName, eventName, appListener);
                }
            }
        }
    }

    public static synchronized PusherManager getInstance() {
        if (instance == null) {
            instance = new PusherManager();
        }
        return instance;
    }

    /**
     * Updates the Bearer token used for Pusher private-channel authorization.
     */
    public void setAuthToken(String token) {
        // Null or empty tokens leave the previous headers in place rather than clearing them.
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "setAuthToken called with empty token — skipping");
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        // Replaces all authorizer headers; the new token is used only for later channel
        // authorizations.
        authorizer.setHeaders(headers);
        Log.d(TAG, "✅ Pusher authorizer token updated");
    }

    public void connect() {
        ConnectionState state = pusher.getConnection().getState();
        Log.d(TAG, "connect() called, current state: " + state);
        // Any state other than CONNECTED, including CONNECTING, triggers another connect call.
        if (state != ConnectionState.CONNECTED) {
            pusher.connect(connectionEventListener, ConnectionState.ALL);
            Log.i(TAG, "Pusher connect() called");
        } else {
            Log.d(TAG, "connect() skipped — already in state: " + state);
        }
    }

    /**
     * Convenience method: sets token, connects, and subscribes in one call.
     */
    public static void connectAndSubscribe(String channelName, String eventName,
            String token, PusherRideListener listener) {
        PusherManager manager = getInstance();
        // The token is set before connect so private-channel authorization during connection uses
        // it.
        if (token != null && !token.isEmpty()) {
            manager.setAuthToken(token);
        }
        manager.connect();
        manager.bind(channelName, eventName, listener);
    }

    /**
     * Registers a listener for a given channel+event pair.
     * Multiple listeners can be registered for the same event — all will receive
     * it independently.
     */
    public synchronized void bind(String channelName, String eventName, PusherRideListener listener) {
        // Subscribing first makes sure the channel exists in subscribedChannels before it is
        // looked up.
        subscribeToChannel(channelName);

        // Null when subscribeToChannel failed; the listener is still stored and gets bound on the
        // next reconnect.
        Channel channel = subscribedChannels.get(channelName);
        String eventKey = channelName + ":" + eventName;

        // Store in a list so multiple components can each receive the event
        if (!listenersMap.containsKey(eventKey)) {
            listenersMap.put(eventKey, new ArrayList<>());
        }
        List<PusherRideListener> listeners = listenersMap.get(eventKey);
        // A null listener still creates the event key, which causes the event to be bound with
        // nobody to receive it.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }

        // Bind the Pusher event on the channel exactly once per eventKey.
        // Subsequent calls for the same eventKey only register additional
        // PusherRideListeners — they do NOT call channel.bind() again.
        if (channel != null && !boundListeners.containsKey(eventKey)) {
            SubscriptionEventListener wrappedListener;

            // Private channels need a PrivateChannelEventListener when binding, and presence
            // channels (a PrivateChannel too) a PresenceChannelEventListener, which serves both; a
            // plain lambda is used for public channels.
            if (channel instanceof PrivateChannel) {
                wrappedListener = new PresenceChannelEventListener() {
                    @Override
                    public void onUsersInformationReceived(String ch, Set<User> users) {
                    }

                    @Override
                    public void userSubscribed(String ch, User user) {
                    }

                    @Override
                    public void userUnsubscribed(String ch, User user) {
                    }

                    @Override
                    public void onAuthenticationFailure(String message, Exception e) {
                        Log.e(TAG, "❌ Auth failure for " + channelName + ": " + message);
                    }

                    @Override
                    public void onSubscriptionSucceeded(String ch) {
                        Log.d(TAG, "✅ Private subscription succeeded: " + ch);
                    }

                    @Override
                    public void onEvent(PusherEvent event) {
                        // Dispatch looks up listeners by key at fire time instead of capturing the
                        // list here.
                        dispatch(eventKey, event);
                    }
                };
            } else {
                wrappedListener = event -> dispatch(eventKey, event);
            }

            channel.bind(eventName, wrappedListener);
            boundListeners.put(eventKey, wrappedListener);
            Log.d(TAG, "📡 Bound to event [" + eventName + "] on " + channelName);
        }
    }

    /**
     * Dispatches an incoming Pusher event to whoever is currently registered.
     * Reads from the list at fire-time so listeners registered after the event
     * was bound still receive events.
     */
    private synchronized void dispatch(String eventKey, PusherEvent event) {
        Log.d(TAG, "📩 Event received on " + eventKey + ": " + event.getData());
        // Null after disconnect has cleared the map while an event is still being delivered.
        List<PusherRideListener> listeners = listenersMap.get(eventKey);
        if (listeners != null) {
            // Snapshot the list so a listener that changes the registrations
            // inside onRideEventReceived() cannot cause ConcurrentModificationException
            List<PusherRideListener> copy = new ArrayList<>(listeners);
            for (PusherRideListener l : copy) {
                if (l != null) {
                    l.onRideEventReceived(event.getData());
                }
            }
        }
    }

    private void subscribeToChannel(String channelName) {
        if (!subscribedChannels.containsKey(channelName)) {
            try {
                Log.d(TAG, "🔄 Initiating subscription for: " + channelName);
                Channel channel;
                // The channel type is chosen only by name prefix; other names become public
                // channels.
                if (channelName.startsWith("private-")) {
                    Log.d(TAG, "🛡️ Private channel detected: " + channelName);
                    // The subscribe-time listener only logs; events reach the app only through
                    // listeners bound in bind.
                    channel = pusher.subscribePrivate(channelName, new PrivateChannelEventListener() {
                        @Override
                        public void onAuthenticationFailure(String message, Exception e) {
                            Log.e(TAG, "❌ AUTH FAILURE for " + channelName + ": " + message, e);
                        }

                        @Override
                        public void onSubscriptionSucceeded(String ch) {
                            Log.i(TAG, "✅ Private subscription succeeded: " + ch);
                        }

                        @Override
                        public void onEvent(PusherEvent event) {
                            Log.v(TAG, "📩 Private Event [" + event.getEventName() + "] on " + channelName);
                        }
                    });
                } else if (channelName.startsWith("presence-")) {
                    Log.d(TAG, "👥 Presence channel detected: " + channelName);
                    channel = pusher.subscribePresence(channelName);
                } else {
                    Log.d(TAG, "🌍 Public channel detected: " + channelName);
                    channel = pusher.subscribe(channelName);
                }
                // Stored only when the subscribe call did not throw; on an exception the name
                // stays absent so a later bind retries.
                subscribedChannels.put(channelName, channel);
                Log.i(TAG, "✅ Subscription request sent for: " + channelName);
            } catch (Exception e) {
                Log.e(TAG, "❌ Error subscribing to channel " + channelName, e);
            }
        } else {
            Log.d(TAG, "ℹ️ Already subscribed to: " + channelName);
        }
    }

    /**
     * Clears app listeners too, so a later connect will not restore earlier bindings; they must be
     * bound again.
     */
    public synchronized void disconnect() {
        // The client keeps its channels across a disconnect; they are dropped here too, else a later
        // bind's subscribe throws already-subscribed and its event is never bound.
        for (String channelName : subscribedChannels.keySet()) {
            pusher.unsubscribe(channelName);
        }
        pusher.disconnect();
        subscribedChannels.clear();
        boundListeners.clear();
        listenersMap.clear();
        Log.i(TAG, "Pusher disconnected.");
    }

    /**
     * Synchronized together with getInstance so a reset cannot interleave with creating the
     * instance; the next getInstance builds a new client and loses the token that was set.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.disconnect();
            instance = null;
        }
        Log.i(TAG, "PusherManager reset — singleton cleared.");
    }

}
