/*
 * Keeps a live mirror of the local TeamSpeak client over its ClientQuery text socket and reports
 * changes to registered listeners. connect() starts a thread that opens the socket, sends auth
 * keys, registers for events, queues initial queries and then stays in readerLoop, which sorts
 * each line into push events, acknowledgements or untagged responses and updates the concurrent
 * user and channel maps that game-thread accessors read. Untagged list replies are matched to
 * their commands through a FIFO of ListRequest tickets whose sequence numbers line up with the
 * acknowledgement count. A single-thread scheduler sends heartbeat queries every five seconds and
 * reconnects ten seconds after a failure until disconnect() sets stopped.
 */
package com.alrenia.teamspeak;

import com.alrenia.TSUser;
import com.alrenia.AlreNiaMod;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client for the local TS3 ClientQuery interface (port 25639).
 *
 *  - Lines starting with "notify" are push events, lines starting with
 *    "error id=" are command acknowledgements, everything else is a response.
 *  - Multi-entry lists are separated with `|`.
 *  - String escapes: `\s`=space `\p`=pipe `\/`=slash `\\`=backslash
 *    `\n`=newline `\r`=CR `\t`=tab.
 */
@Environment(EnvType.CLIENT)
public class TeamSpeakClient {
    /**
     * Loopback address; doConnect connects only to this host and PORT.
     */
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 25639;
    /**
     * Heartbeat period; together with listRefreshCounter the server-wide list and channel list are
     * refreshed on every second tick, i.e. every 10 seconds.
     */
    private static final long HEARTBEAT_SECONDS = 5;
    /**
     * Delay between a failure reported through scheduleReconnect and the next connect attempt.
     */
    private static final long RECONNECT_SECONDS = 10;

    /** Time after which a talking indicator decays if no further event arrives. */
    private static final long TALK_GRACE_MS = 15_000L;

    /**
     * Socket, reader and writer are replaced by each doConnect and closed by disconnect; writer is
     * only written through the synchronized send.
     */
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;

    /**
     * running is true from a successful setup until the reader loop ends or disconnect runs; the
     * heartbeat and readerLoop both check it.
     */
    private volatile boolean running;
    /**
     * Set by disconnect and cleared by connect; while set, scheduleReconnect and a pending
     * reconnect task do nothing.
     */
    private volatile boolean stopped;
    /**
     * Created lazily on the first auto-resolve and reused across reconnects.
     */
    private TeamSpeakAuthenticator authenticator;

    /**
     * Never null once connect has run; an absent key is stored as "".
     */
    private String apiKey;

    /**
     * -1 until a whoami or selected line reports our client id; disconnect resets it.
     */
    private int myClientId = -1;
    /**
     * -1 means not yet known; volatile because the heartbeat reads it on the scheduler thread
     * while the reader thread writes it.
     */
    private volatile int currentChannelId = -1;
    private volatile String currentChannelName = "";
    private String lastError = "";
    /**
     * Only the explicit connect(key, false) turns resolution off; a scheduled reconnect calls
     * connect(apiKey), which sets it back to true.
     */
    private boolean resolveApiKey = true;

    /**
     * Counts heartbeat ticks; even values trigger the server-wide refresh.
     */
    private final AtomicInteger listRefreshCounter = new AtomicInteger();
    /** Commands sent and acknowledgements read on this connection; the server answers in order. */
    private final AtomicInteger commandsSent = new AtomicInteger();
    /**
     * Number of "error id=" acknowledgement lines read on this connection, touched only by the
     * reader thread and reset by disconnect.
     */
    private int acksRead;

    /**
     * clid -> known user; userOrder keeps the order in which they were listed. The reader thread
     * changes both while the game thread reads them.
     */
    private final Map<Integer, TSUser> users = new ConcurrentHashMap<>();
    /**
     * Holds the clids to show, in the order of the last channel list plus any added later by
     * events; users may hold clients not in this list.
     */
    private final List<Integer> userOrder = new CopyOnWriteArrayList<>();
    /** clid -> user across the whole server (for global nickname lookup). */
    private final Map<Integer, TSUser> serverUsers = new ConcurrentHashMap<>();
    /**
     * cid to unescaped channel name, filled from channellist and channelvariable replies and never
     * pruned while connected.
     */
    private final Map<Integer, String> channelNames = new ConcurrentHashMap<>();

    /**
     * One ticket per sent list command, in send order; handleResponse polls one per list reply and
     * readerLoop drops tickets whose acknowledgement arrived first.
     */
    private final Queue<ListRequest> pendingListRequests = new ConcurrentLinkedQueue<>();

    /** Registered listeners. */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Clients whose nickname we've requested but not yet received. */
    private final Set<Integer> pendingClientInfo = ConcurrentHashMap.newKeySet();
    /**
     * Last toast time per clid, read and written by shouldToast.
     */
    private final Map<Integer, Long> lastToastAt = new ConcurrentHashMap<>();
    /** clid -> expiry timestamp for talking indicator. Decays to false after TALK_GRACE_MS. */
    private final Map<Integer, Long> talkingUntil = new ConcurrentHashMap<>();
    /**
     * clid to the time a talk-stop event arrived; list replies requested before this time may not
     * relight the talking flag.
     */
    private final Map<Integer, Long> talkClearedAt = new ConcurrentHashMap<>();

    /**
     * requestedAt is the send time, compared against talkClearedAt when the reply arrives. seq
     * counts the commands sent before it, and so the acknowledgements read before its own.
     */
    @Environment(EnvType.CLIENT)
    private record ListRequest(boolean serverWide, long requestedAt, int seq) {}

    /** Clients whose leave toast is currently being dispatched. */
    private final Set<Integer> pendingLeaveToasts = ConcurrentHashMap.newKeySet();
    /** Time of our last channel switch; enterview events shortly after it are not toasted. */
    private volatile long lastChannelSwitchAt = 0L;

    /** Flag: the next channel name response for my new channel triggers a toast. */
    private boolean pendingChannelToast = false;

    /** Single-threaded scheduler so heartbeat + reconnect never overlap. */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // Daemon thread so the scheduler never keeps the JVM alive on its own.
                Thread t = new Thread(r, "TS3-Scheduler");
                t.setDaemon(true);
                return t;
            });

    /** The running heartbeat; each connect replaces it. */
    private ScheduledFuture<?> heartbeat;

    /**
     * Written by setState from the connect caller, the connect thread, the reader thread or the
     * scheduler; volatile so every thread sees the latest value.
     */
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    /** True once we've logged a "TS3 not reachable" message in the current outage, reset on reconnect. */
    private boolean connectFailureLogged = false;

    /**
     * ERROR covers both a failed connection awaiting reconnect and an open connection where no API
     * key was sent.
     */
    @Environment(EnvType.CLIENT)
    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, ERROR
    }

    /**
     * Callbacks run synchronously on whichever thread raised the event, mostly the reader thread;
     * an exception thrown there is caught and logged per line by readerLoop.
     */
    @Environment(EnvType.CLIENT)
    public interface Listener {
        void onStateChanged(ConnectionState newState);
        /**
         * Receives currentChannelName, which is "" while a new channel's name is still being
         * fetched.
         */
        void onChannelChanged(String channelName);
        /**
         * The list is a fresh sorted snapshot built by getCurrentChannelUsers for each call.
         */
        void onUserListChanged(List<TSUser> users);
        default void onClientJoinedChannel(String nickname) {}
        default void onClientLeftChannel(String nickname) {}
        /** Different-channel move: a client moved INTO our current channel. */
        default void onClientMovedToChannel(String nickname) {}
        /** Different-channel move: a client moved OUT of our current channel. */
        default void onClientMovedAway(String nickname) {}
        /** We moved into a new channel (name gathered after the channel-name lookup). */
        default void onSelfChannelChanged(String channelName) {}
        /** Chat messages. targetMode: 1=private, 2=channel */
        default void onTextMessage(int targetMode, String senderNickname, String message) {}
        /**
         * Fired only when the poke carries both an invoker name and a non-empty message.
         */
        default void onClientPoked(String nickname, String message) {}
    }

    // ---- Lifecycle ----

    public void connect(String apiKey) {
        // Default path: try to resolve keys automatically, falling back to the given key.
        connect(apiKey, true);
    }

    /**
     * Tears down any previous connection, resets flags and starts a new connect thread; the call
     * returns before the socket is open.
     */
    public void connect(String apiKey, boolean tryResolve) {
        // disconnect sets stopped and clears running first, so an old reader thread ends without
        // scheduling its own reconnect; stopped is cleared again just below.
        disconnect();
        this.apiKey = apiKey != null ? apiKey : "";
        this.resolveApiKey = tryResolve;
        this.stopped = false;
        this.lastError = "";
        // Marks now as a channel switch so the burst of enterview events right after connecting
        // falls inside the 800 ms no-toast window.
        lastChannelSwitchAt = System.currentTimeMillis();
        AlreNiaMod.LOGGER.info("Connecting to TS3 ClientQuery...");
        setState(ConnectionState.CONNECTING);
        // A new thread per connect; it runs doConnect and then stays in readerLoop until the
        // connection ends.
        new Thread(this::doConnect, "TS3-ClientQuery").start();
    }

    /**
     * Runs on the connect thread: open the socket, authenticate, register for events, queue the
     * first queries, start the heartbeat and then block in readerLoop.
     */
    private void doConnect() {
        try {
            socket = new Socket(HOST, PORT);
            // 60 s read timeout; the 5 s heartbeat keeps replies flowing, so a timeout means the
            // connection stalled, and it ends readerLoop through its IOException path.
            socket.setSoTimeout(60000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // Autoflush is on, and send also flushes explicitly after each line.
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);

            boolean foundAny = false;
            if (resolveApiKey) {
                AlreNiaMod.LOGGER.info("[TS3] Searching for API key automatically...");
                // Every non-empty resolved key is sent as its own auth command; each still
                // produces an acknowledgement that advances acksRead.
                if (authenticator == null) authenticator = new TeamSpeakAuthenticator();
                List<String> keys = authenticator.resolveApiKeys();
                for (String key : keys) {
                    // Empty keys are skipped and do not count as found.
                    if (key.isEmpty()) continue;
                    AlreNiaMod.LOGGER.info("[TS3] Sending auth with key: {}...", key.substring(0, Math.min(4, key.length())));
                    send("auth apikey=" + key);
                    foundAny = true;
                }
                // The configured key is used only when the resolver returned no keys at all, not
                // when it returned only empty ones.
                if (keys.isEmpty() && !apiKey.isEmpty()) {
                    AlreNiaMod.LOGGER.info("[TS3] Sending auth with configured key");
                    send("auth apikey=" + apiKey);
                    foundAny = true;
                }
            } else if (!apiKey.isEmpty()) {
                AlreNiaMod.LOGGER.info("[TS3] Sending auth with configured key");
                send("auth apikey=" + apiKey);
                foundAny = true;
            }

            // The connection still proceeds without a key, but the state becomes ERROR below and
            // the heartbeat stays idle.
            if (!foundAny) {
                lastError = "No API key found";
                AlreNiaMod.LOGGER.warn("[TS3] {}", lastError);
            }

            // Registers for every event type so notify lines start arriving on the reader.
            send("clientnotifyregister schandlerid=0 event=any");

            // Reset only once the socket is open, so the next outage logs its first failure again.
            connectFailureLogged = false;
            // running is set before the state change so the heartbeat sees a running connection
            // once CONNECTED is published.
            running = true;
            AlreNiaMod.LOGGER.info("[TS3] Connected successfully");
            // With no key the state is ERROR, so public send helpers return false and heartbeat
            // ticks return early.
            setState(foundAny ? ConnectionState.CONNECTED : ConnectionState.ERROR);

            // currentChannelId is -1 after disconnect, so this first whoami reply always counts as
            // a channel change and fetches the channel's users and name.
            send("whoami");
            // Each list command queues its ListRequest before it is sent, which keeps
            // pendingListRequests aligned with reply order.
            sendServerClientList();
            // Untagged like the list replies, but recognised by its cid= entries in
            // handleResponse, so it needs no ticket.
            send("channellist");
            startHeartbeat();
            // Blocks this thread until the connection ends; reconnects are then arranged by
            // readerLoop's finally block.
            readerLoop();

        } catch (ConnectException e) {
            // ConnectException and UnknownHostException are IOException subclasses, so they must
            // be caught before the general case; each failure schedules a retry.
            logConnectFailure("TS3 Client not found (" + HOST + ":" + PORT + ")");
            lastError = "TS3 Client not found";
            scheduleReconnect();
        } catch (UnknownHostException e) {
            logConnectFailure("Unknown host: {}", HOST);
            lastError = "Unknown host";
            scheduleReconnect();
        } catch (IOException e) {
            logConnectFailure("Connection error: {}", e.getMessage());
            lastError = "Connection error";
            scheduleReconnect();
        }
    }

    /** Log only the first failure per outage so a missing TS3 Client doesn't spam the log. */
    private void logConnectFailure(String msg, Object... args) {
        // First failure per outage only; the flag is cleared again in doConnect after a socket
        // opens.
        if (!connectFailureLogged) {
            connectFailureLogged = true;
            AlreNiaMod.LOGGER.warn("[TS3] " + msg, args);
        }
    }

    /**
     * Cancels the previous connection's heartbeat without interrupting it, so at most one periodic
     * task runs per client.
     */
    private void startHeartbeat() {
        if (heartbeat != null) heartbeat.cancel(false);
        heartbeat = scheduler.scheduleAtFixedRate(() -> {
            // Skips while not running or not CONNECTED, which also covers the no-key ERROR state
            // and the time after disconnect, since disconnect does not cancel this task.
            if (!running || state != ConnectionState.CONNECTED) return;
            send("whoami");
            // Refreshes the current channel's name and users; the whoami above lets handleWhoAmI
            // notice channel moves that no event reported.
            if (currentChannelId > 0) {
                send("channelvariable cid=" + currentChannelId + " channel_name");
                sendChannelClientList(currentChannelId);
            }
            // Every 10s: refresh server-wide mirror (for global nickname lookup).
            if (listRefreshCounter.incrementAndGet() % 2 == 0) {
                // Counter values 1,2,3,4 on ticks at 5,10,15,20 s refresh at 10 and 20 s only.
                sendServerClientList();
                send("channellist");
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Does nothing after disconnect; otherwise marks ERROR and retries once after
     * RECONNECT_SECONDS, and that retry's own failure schedules the next.
     */
    private void scheduleReconnect() {
        if (stopped) return;
        setState(ConnectionState.ERROR);
        scheduler.schedule(() -> {
            if (!stopped) {
                AlreNiaMod.LOGGER.info("[TS3] Reconnecting...");
                // Runs on the scheduler thread, so disconnect and the new connect thread are
                // started from there; auto-resolution is switched back on.
                connect(apiKey);
            }
        }, RECONNECT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Closing the socket makes a blocked readLine fail with SocketException; running is cleared
     * first so readerLoop's finally block does not reconnect.
     */
    public void disconnect() {
        stopped = true;
        running = false;
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        try { if (reader != null) reader.close(); } catch (IOException ignored) {}
        if (writer != null) writer.close();
        // Clears every mirror, ticket and per-clid map and resets the ack count so a new
        // connection starts numbering commands from zero.
        users.clear(); userOrder.clear(); serverUsers.clear(); channelNames.clear();
        pendingListRequests.clear(); pendingClientInfo.clear(); lastToastAt.clear(); talkingUntil.clear(); talkClearedAt.clear();
        pendingLeaveToasts.clear(); pendingChannelToast = false; commandsSent.set(0); acksRead = 0;
        myClientId = -1; currentChannelId = -1; currentChannelName = ""; lastError = "";
        // Listeners get DISCONNECTED even when this call comes from connect, just before
        // CONNECTING.
        setState(ConnectionState.DISCONNECTED);
    }

    // ---- Public accessors ----

    public ConnectionState getState() { return state; }
    public String getCurrentChannelName() { return currentChannelName; }
    public int getCurrentChannelId() { return currentChannelId; }
    /**
     * Human-readable cause of the last failure; "" after a successful reset.
     */
    public String getLastError() { return lastError; }

    /** Users in our current channel, sorted by talk power descending, then nickname. */
    public List<TSUser> getCurrentChannelUsers() {
        // Walks userOrder so only listed users appear, keeps those whose channel equals
        // currentChannelId, then sorts.
        List<TSUser> result = new ArrayList<>();
        for (int clid : userOrder) {
            TSUser u = users.get(clid);
            if (u != null && u.getChannelId() == currentChannelId) result.add(u);
        }
        // Example: powers 50 "bob", 50 "Alice", 75 "zed" give zed, Alice, bob; higher power first,
        // ties by nickname ignoring case.
        result.sort((a, b) -> {
            int power = Integer.compare(b.getTalkPower(), a.getTalkPower());
            if (power != 0) return power;
            String na = a.getNickname(), nb = b.getNickname();
            // Null nicknames sort as "" so the comparator never throws.
            if (na == null) na = "";
            if (nb == null) nb = "";
            return na.compareToIgnoreCase(nb);
        });
        return result;
    }

    /** All server users, sorted by nickname, serverquery filtered out. */
    public List<TSUser> getServerUsers() {
        // Copies the server-wide mirror and drops clients whose client_type was "1".
        List<TSUser> result = new ArrayList<>();
        for (TSUser u : serverUsers.values()) {
            if (u.isQuery()) continue;
            result.add(u);
        }
        result.sort((a, b) -> {
            String na = a.getNickname(), nb = b.getNickname();
            if (na == null) na = "";
            if (nb == null) nb = "";
            return na.compareToIgnoreCase(nb);
        });
        return result;
    }

    /** Every known nickname (channel + server mirror), sorted case-insensitive, deduped. */
    public List<String> getAllNicknames() {
        // LinkedHashSet removes exact duplicates only; "Bob" and "bob" would both remain before
        // the case-insensitive sort.
        Set<String> names = new LinkedHashSet<>();
        for (TSUser u : getCurrentChannelUsers()) {
            String nick = u.getNickname();
            if (nick != null && !nick.isEmpty()) names.add(nick);
        }
        for (TSUser u : getServerUsers()) {
            String nick = u.getNickname();
            if (nick != null && !nick.isEmpty()) names.add(nick);
        }
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /** Look up a nickname across users and serverUsers by client id. Null if unknown. */
    public String nicknameFor(int clid) {
        // Prefers the channel mirror, which events keep more current, and falls back to the
        // server-wide list.
        TSUser u = users.get(clid);
        if (u == null) u = serverUsers.get(clid);
        return u != null ? u.getNickname() : null;
    }

    public boolean isInCurrentChannel(int clid) {
        TSUser u = users.get(clid);
        // False for unknown clids and for everyone while currentChannelId is -1 unless their
        // channel is also -1.
        return u != null && u.getChannelId() == currentChannelId;
    }

    public String getChannelName(int cid) {
        String name = channelNames.get(cid);
        // Unknown ids get a generated label such as "Channel 42" instead of null.
        return name != null ? name : ("Channel " + cid);
    }

    /**
     * Listeners are held in a copy-on-write list, so adding or removing during a dispatch does not
     * disturb that dispatch.
     */
    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    public boolean sendChannelMessage(String message) {
        // Targets the current channel id; while it is -1 sendTextMessage rejects the call.
        return sendTextMessage(2, currentChannelId, message);
    }

    public boolean sendPrivateMessage(int clientId, String message) {
        return sendTextMessage(1, clientId, message);
    }

    /** Poke a client. */
    public boolean sendPoke(int clientId, String message) {
        // Refuses when not CONNECTED, for non-positive ids and for null or empty messages.
        if (state != ConnectionState.CONNECTED || clientId <= 0 || message == null || message.isEmpty()) return false;
        // The message is escaped so spaces and pipes stay inside the msg argument.
        send("clientpoke clid=" + clientId + " msg=" + escape(message));
        return true;
    }

    /** Move the local client to a channel id. Returns false if disconnected. */
    public boolean switchChannel(int channelId) {
        if (state != ConnectionState.CONNECTED || channelId <= 0) return false;
        // Local channel state is not changed here; it updates when a notifyclientmoved for our
        // clid or a whoami reply reports the new channel.
        send("clientupdate cid=" + channelId);
        return true;
    }

    /** Toggle input-mute. */
    public boolean setSelfMuted(boolean muted) {
        if (state != ConnectionState.CONNECTED) return false;
        // ClientQuery flags are sent as 1 or 0.
        send("clientupdate client_input_muted=" + (muted ? 1 : 0));
        return true;
    }

    /** Toggle output-mute (deafen). */
    public boolean setSelfDeafened(boolean deafened) {
        if (state != ConnectionState.CONNECTED) return false;
        send("clientupdate client_output_muted=" + (deafened ? 1 : 0));
        return true;
    }

    /** Set or clear away status with optional message. */
    public boolean setSelfAway(boolean away, String message) {
        if (state != ConnectionState.CONNECTED) return false;
        if (away) {
            // The away message is appended, escaped, only when non-empty; clearing away sends no
            // message.
            send("clientupdate client_away=1" + (message != null && !message.isEmpty() ? " client_away_message=" + escape(message) : ""));
        } else {
            send("clientupdate client_away=0");
        }
        return true;
    }

    public boolean isSelfMuted() {
        // Self state comes from whichever mirror has our clid; with myClientId -1 nothing matches
        // and the result is false.
        TSUser u = users.get(myClientId);
        if (u == null) u = serverUsers.get(myClientId);
        return u != null && u.isMuted();
    }

    public boolean isSelfDeafened() {
        TSUser u = users.get(myClientId);
        if (u == null) u = serverUsers.get(myClientId);
        return u != null && u.isDeafened();
    }

    public boolean isSelfAway() {
        TSUser u = users.get(myClientId);
        if (u == null) u = serverUsers.get(myClientId);
        return u != null && u.isAway();
    }

    public TSUser getSelfUser() {
        TSUser u = users.get(myClientId);
        if (u == null) u = serverUsers.get(myClientId);
        return u;
    }

    /** All known channel names, sorted alphabetically for autocomplete. */
    public List<String> getAllChannelNames() {
        // Duplicate names from different channel ids are collapsed before sorting.
        Set<String> names = new LinkedHashSet<>(channelNames.values());
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /** All channel ids matching a name (case-insensitive, exact). Sorted by id. */
    public List<Integer> findChannelIds(String name) {
        // name must not be null, since equalsIgnoreCase is called on it; several channels can
        // share a name, hence the list.
        List<Integer> result = new ArrayList<>();
        for (Map.Entry<Integer, String> e : channelNames.entrySet()) {
            if (name.equalsIgnoreCase(e.getValue())) result.add(e.getKey());
        }
        Collections.sort(result);
        return result;
    }

    /** All channel ids whose name starts with the given prefix (case-insensitive). Sorted by id. */
    public List<Integer> findChannelIdsByPrefix(String prefix) {
        List<Integer> result = new ArrayList<>();
        for (Map.Entry<Integer, String> e : channelNames.entrySet()) {
            String name = e.getValue();
            if (name == null || name.isEmpty()) continue;
            // Case-insensitive prefix test: "lob" matches "Lobby"; a prefix longer than the name
            // fails; an empty prefix matches every non-empty name.
            if (name.regionMatches(true, 0, prefix, 0, prefix.length())) result.add(e.getKey());
        }
        Collections.sort(result);
        return result;
    }

    private boolean sendTextMessage(int targetMode, int target, String message) {
        // Shared guard: not CONNECTED, a non-positive target or an empty message returns false
        // without sending.
        if (state != ConnectionState.CONNECTED || target <= 0 || message == null || message.isEmpty()) {
            return false;
        }
        // targetMode 1 addresses a client id, 2 a channel id.
        send("sendtextmessage targetmode=" + targetMode + " target=" + target + " msg=" + escape(message));
        return true;
    }

    // ---- I/O ----

    private void readerLoop() {
        String line;
        try {
            // Ends on end of stream, when running is cleared or when stopped is set; readLine
            // blocks for up to the 60 s socket timeout.
            while (running && !stopped && (line = reader.readLine()) != null) {
                // Trimming drops the trailing carriage return and padding so prefix checks see the
                // bare line.
                line = line.trim();
                if (line.isEmpty()) continue;
                try {
                    // Classification is by prefix only: notify lines are events, error id= lines
                    // are acknowledgements, all else is a response.
                    if (line.startsWith("notify")) {
                        handleNotification(line);
                    } else if (line.startsWith("error id=")) {
                        // A list request still queued at its own acknowledgement got no reply (its
                        // command failed) and is dropped. Other acknowledgements are ignored.
                        int ack = acksRead++;
                        // Tickets carry the count of commands sent before them, which is the
                        // 0-based index of their own acknowledgement. Example: two auths, register
                        // and whoami are acks 0 to 3, so clientlist sent next has seq 4; if ack 4
                        // arrives while that ticket is still queued, its reply never came and it
                        // is dropped.
                        ListRequest head;
                        while ((head = pendingListRequests.peek()) != null && head.seq() <= ack) pendingListRequests.poll();
                    } else {
                        handleResponse(line);
                    }
                } catch (Exception e) {
                    AlreNiaMod.LOGGER.error("[TS3] Error handling line '{}': {}", line, e.getMessage());
                }
            }
        } catch (SocketException | EOFException e) {
            AlreNiaMod.LOGGER.info("[TS3] Connection closed");
        } catch (IOException e) {
            // Other I/O failures, including a read timeout, are logged only while the connection
            // was meant to be running.
            if (running) AlreNiaMod.LOGGER.error("[TS3] Reader error: {}", e.getMessage());
        } finally {
            // Only an unexpected end while running and not stopped clears users, reports
            // DISCONNECTED and schedules a reconnect; other mirrors are cleared by the next
            // connect's disconnect.
            if (running && !stopped) {
                running = false;
                users.clear();
                lastError = "Connection lost";
                setState(ConnectionState.DISCONNECTED);
                scheduleReconnect();
            }
        }
    }

    private void handleResponse(String line) {
        // "selected" lines report a change of the active server connection with our clid and
        // channel.
        if (line.startsWith("selected")) {
            handleSelected(line);
        } else if (line.contains("client_login_name")) {
            handleWhoAmI(line);
        } else {
            // Minimal whoami response: "clid=N cid=N" -- exactly two space-separated tokens.
            String[] tokens = line.split(" ");
            // Example: "clid=5 cid=12" has two tokens with those prefixes and is treated as
            // whoami.
            if (tokens.length == 2 && tokens[0].startsWith("clid=") && tokens[1].startsWith("cid=")) {
                handleWhoAmI(line);
            } else if (line.contains("client_nickname")) {
                // A single-entry reply for a pending clientvariable request goes to handleClientInfo; otherwise it's a client list.
                if (line.startsWith("clid=") && !line.contains("|")) {
                    Map<String, String> f = parseLine(line);
                    Integer clid = parseInt(f.get("clid"), null);
                    // This check runs before pendingListRequests is polled, so a clientvariable
                    // reply does not consume the ticket of a queued list request. remove() returns
                    // true only once per request.
                    if (clid != null && pendingClientInfo.remove(clid)) {
                        handleClientInfo(line);
                        return;
                    }
                }
                // Every other nickname-bearing reply consumes exactly one ticket, which decides
                // whether it is the server-wide or the channel list.
                ListRequest req = pendingListRequests.poll();
                if (req != null && req.serverWide()) {
                    handleServerClientList(line);
                } else {
                    // Without a ticket the reply is treated as a channel list and stamped with the
                    // current time, so talkClearedAt checks compare against now.
                    handleClientList(line, req != null ? req.requestedAt() : System.currentTimeMillis());
                }
            } else if (line.startsWith("cid=") || line.contains("channel_name=")) {
                // channellist entries start with cid= and channelvariable replies contain
                // channel_name=; lines matching nothing are ignored.
                handleChannel(line);
            }
        }
    }

    /** Handles "selected" lines carrying our clid and channel id. */
    private void handleSelected(String line) {
        // A line without cid is ignored; clid is optional and keeps the old value when absent.
        Map<String, String> fields = parseLine(line);
        try {
            String cidStr = fields.get("cid");
            if (cidStr == null) return;
            currentChannelId = Integer.parseInt(cidStr);
            String clidStr = fields.get("clid");
            if (clidStr != null) myClientId = Integer.parseInt(clidStr);
            // Listeners then see "" until the channelvariable reply below fills the name in.
            currentChannelName = ""; // Clear so old name doesn't show during transition.
            notifyChannelChanged();
            AlreNiaMod.LOGGER.info("[TS3] Selected channel changed: clid={} cid={}", myClientId, currentChannelId);
            // The list request queues its ticket before sending, keeping tickets in reply order.
            sendChannelClientList(currentChannelId);
            send("channelvariable cid=" + currentChannelId + " channel_name");
        } catch (Exception e) {
            AlreNiaMod.LOGGER.error("[TS3] Parse selected error", e);
        }
    }

    /** whoami gives both clid and cid, and detects when we moved channels. */
    private void handleWhoAmI(String line) {
        // Fields missing from the reply keep their current values; a reply with neither is
        // ignored.
        Map<String, String> fields = parseLine(line);
        try {
            String cidStr = fields.get("cid");
            String clidStr = fields.get("clid");
            if (cidStr == null && clidStr == null) return;
            int newCid = cidStr != null ? Integer.parseInt(cidStr) : currentChannelId;
            int newClid = clidStr != null ? Integer.parseInt(clidStr) : myClientId;
            // A first reply after connect always counts as a change because currentChannelId
            // starts at -1. Example: -1 then cid=12 refetches; a later heartbeat with cid=12 does
            // nothing.
            boolean channelChanged = newCid != currentChannelId || currentChannelId == -1;
            myClientId = newClid;
            currentChannelId = newCid;
            AlreNiaMod.LOGGER.info("[TS3] whoami: clid={} cid={}", myClientId, currentChannelId);
            if (channelChanged) {
                // Clear channel name so we don't show the old name while the new one is being fetched.
                currentChannelName = "";
                notifyChannelChanged();
                sendChannelClientList(currentChannelId);
                send("channelvariable cid=" + currentChannelId + " channel_name");
            }
        } catch (Exception e) {
            AlreNiaMod.LOGGER.error("[TS3] Parse whoami error", e);
        }
    }

    /** Response to `channelclientlist cid=N`. Rebuilds the user order and refreshes the listed users. */
    private void handleClientList(String line, long requestedAt) {
        // Splits on raw pipes; pipes inside values arrive escaped as \p and are restored by
        // unescape.
        String[] entries = line.split("\\|");
        // The order is rebuilt from scratch, so users of other channels stay in users but drop out
        // of the displayed order.
        userOrder.clear();
        for (String entry : entries) {
            Map<String, String> fields = parseLine(entry);
            try {
                String clidStr = fields.get("clid");
                String nick = fields.get("client_nickname");
                // Entries without clid or nickname are skipped.
                if (clidStr == null || nick == null) continue;
                int clid = Integer.parseInt(clidStr);
                // A missing cid becomes 0, which never equals a valid currentChannelId.
                int chId = parseInt(fields.get("cid"), 0);
                nick = unescape(nick);
                TSUser existing = users.get(clid);
                // Each reply replaces the stored TSUser object; only the talking flag is carried
                // over from the previous one.
                TSUser user = new TSUser(clid, fields.getOrDefault("client_unique_identifier", ""),
                        nick.isEmpty() ? "?" : nick, chId);
                user.setSelf(clid == myClientId);
                // Keeps a talking indicator from an earlier event until the snapshot or decay
                // decides otherwise.
                if (existing != null) user.setTalking(existing.isTalking());
                // Put first: applyTalkingSnapshot lights the user found in the map.
                users.put(clid, user);
                // Uses the request's send time, so a talking flag older than a later talk-stop
                // event is ignored.
                applyUserFields(user, fields, requestedAt);
                userOrder.add(clid);
            } catch (Exception e) {
                AlreNiaMod.LOGGER.error("[TS3] Parse client error: {}", e.getMessage());
            }
        }
        // Also runs the talking decay before dispatching the new list.
        notifyUserListChanged();
    }

    /** Response to global `clientlist`. Used for server-wide nick lookup. */
    private void handleServerClientList(String line) {
        // Built into a separate map and then swapped into serverUsers, so a failing entry only
        // loses that entry.
        String[] entries = line.split("\\|");
        Map<Integer, TSUser> updated = new HashMap<>();
        for (String entry : entries) {
            Map<String, String> fields = parseLine(entry);
            try {
                String clidStr = fields.get("clid");
                String nick = fields.get("client_nickname");
                if (clidStr == null || nick == null) continue;
                int clid = Integer.parseInt(clidStr);
                int chId = parseInt(fields.get("cid"), 0);
                TSUser user = new TSUser(clid, fields.getOrDefault("client_unique_identifier", ""),
                        unescape(nick).isEmpty() ? "?" : unescape(nick), chId);
                user.setSelf(clid == myClientId);
                // client_type "1" marks a query client, which getServerUsers filters out.
                user.setQuery("1".equals(fields.get("client_type")));
                updated.put(clid, user);
            } catch (Exception e) {
                AlreNiaMod.LOGGER.error("[TS3] Parse server client error: {}", e.getMessage());
            }
        }
        // Readers on the game thread can observe the short gap between clear and putAll.
        serverUsers.clear();
        serverUsers.putAll(updated);
    }

    /**
     * Synchronized on the same monitor as send, so no other command can be sent between reading
     * commandsSent and sending; the ticket's seq is exactly this command's position.
     */
    private synchronized void sendServerClientList() {
        pendingListRequests.add(new ListRequest(true, System.currentTimeMillis(), commandsSent.get()));
        send("clientlist");
    }

    /**
     * Same ticketing as the server-wide list; -voice and -away ask the reply to include the
     * talking, mute and away fields applyUserFields reads.
     */
    private synchronized void sendChannelClientList(int cid) {
        pendingListRequests.add(new ListRequest(false, System.currentTimeMillis(), commandsSent.get()));
        send("channelclientlist cid=" + cid + " -voice -away");
    }

    /**
     * Only ever lights the indicator; clearing comes from talk-status events and from decay in
     * notifyUserListChanged.
     */
    private void applyTalkingSnapshot(int clid, String flag, long requestedAt) {
        if (!"1".equals(flag)) return;
        TSUser user = users.get(clid);
        Long clearedAt = talkClearedAt.get(clid);
        // Example: request sent at 1000, talk stopped at 1200, reply says talking: 1200 > 1000, so
        // the stale flag is ignored; a stop at 900 would not block it.
        if (clearedAt != null && clearedAt > requestedAt) return;
        // Lights for TALK_GRACE_MS; without further events the flag decays after that.
        talkingUntil.put(clid, System.currentTimeMillis() + TALK_GRACE_MS);
        if (user != null) user.setTalking(true);
    }

    /**
     * Event-driven path: the snapshot counts as taken now.
     */
    private void applyUserFields(TSUser user, Map<String, String> f) {
        applyUserFields(user, f, System.currentTimeMillis());
    }

    /**
     * Overwrites mute, deafen, hardware, talk power, talker and query fields, treating missing
     * values as off or 0; away state is replaced only when sent.
     */
    private void applyUserFields(TSUser user, Map<String, String> f, long requestedAt) {
        applyTalkingSnapshot(user.getClientId(), f.get("client_flag_talking"), requestedAt);
        user.setMuted("1".equals(f.get("client_input_muted")));
        user.setDeafened("1".equals(f.get("client_output_muted")));
        // Hardware fields report availability, so "0" marks the device as off and sets the
        // hardware-muted state.
        user.setHardwareMuted("0".equals(f.get("client_input_hardware")));
        user.setHardwareDeafened("0".equals(f.get("client_output_hardware")));
        // Only replace away-state when the server actually sent it. A response without client_away field would otherwise clobber a known "away" state.
        String away = f.get("client_away");
        if (away != null) {
            user.setAway("1".equals(away));
            if ("1".equals(away)) {
                user.setAwayMessage(unescape(f.getOrDefault("client_away_message", "")));
            }
        }
        // A missing or non-numeric talk power becomes 0.
        user.setTalkPower(parseInt(f.get("client_talk_power"), 0));
        user.setTalker("1".equals(f.get("client_is_talker")));
        user.setQuery("1".equals(f.get("client_type")));
        // Self fields are logged at info level on each update to show what the server reported for
        // us.
        if (user.isSelf()) {
            AlreNiaMod.LOGGER.info("[TS3] SELF fields: input_muted={} output_muted={} input_hw={} output_hw={} away={}",
                    f.get("client_input_muted"), f.get("client_output_muted"),
                    f.get("client_input_hardware"), f.get("client_output_hardware"),
                    f.get("client_away"));
        }
    }

    /** Response to `clientvariable clid=N client_nickname` issued by requestClientInfo. */
    private void handleClientInfo(String line) {
        // Reached only when handleResponse removed the clid from pendingClientInfo, so each
        // request is applied once.
        Map<String, String> fields = parseLine(line);
        try {
            Integer clid = parseInt(fields.get("clid"), null);
            if (clid == null) return;
            TSUser user = users.get(clid);
            String nick = fields.get("client_nickname");
            // Clients not yet known are created with the reported channel or -1 and appended to
            // the display order.
            if (user == null) {
                Integer cid = parseInt(fields.get("cid"), null);
                user = new TSUser(clid, fields.getOrDefault("client_unique_identifier", ""),
                        nick != null ? unescape(nick) : "?", cid != null ? cid : -1);
                user.setSelf(clid == myClientId);
                users.put(clid, user);
                // contains check keeps the clid from appearing twice in the order.
                if (!userOrder.contains(clid)) userOrder.add(clid);
            }
            // An empty nickname does not overwrite a known one.
            if (nick != null && !nick.isEmpty()) user.setNickname(unescape(nick));
            Integer cid = parseInt(fields.get("cid"), null);
            if (cid != null) user.setChannelId(cid);
            // Applies the remaining fields with the current time as the snapshot time.
            applyUserFields(user, fields);
            notifyUserListChanged();
        } catch (Exception e) {
            AlreNiaMod.LOGGER.error("[TS3] Parse clientinfo error", e);
        }
    }

    private void handleChannel(String line) {
        // Handles both the multi-entry channellist reply and single channelvariable replies.
        for (String entry : line.split("\\|")) {
            Map<String, String> fields = parseLine(entry);
            try {
                String cidStr = fields.get("cid");
                String name = fields.get("channel_name");
                // Entries missing cid or name are skipped.
                if (cidStr == null || name == null) continue;
                int cid = Integer.parseInt(cidStr);
                channelNames.put(cid, unescape(name));
                // Only the current channel's name updates currentChannelName and fires callbacks.
                if (cid == currentChannelId) {
                    currentChannelName = unescape(name);
                    AlreNiaMod.LOGGER.info("[TS3] Channel: {} ({})", currentChannelName, cid);
                    // Toast after a local channel switch
                    if (pendingChannelToast) {
                        // Cleared before notifying so the self-switch toast fires once per move.
                        pendingChannelToast = false;
                        notifySelfChannelChanged();
                    }
                    notifyChannelChanged();
                }
            } catch (Exception e) {
                AlreNiaMod.LOGGER.error("[TS3] Parse channel error: {}", e.getMessage());
            }
        }
    }

    /** Push events (notify* lines). */
    private void handleNotification(String line) {
        // The event name itself parses as a bare flag key, so fields holds only the event's
        // arguments plus that key.
        Map<String, String> fields = parseLine(line);

        // Talk-status events update the indicator directly and, for unknown clients, create a
        // placeholder named "?" in channel -1.
        if (line.startsWith("notifytalkstatuschange")) {
            Integer clid = parseInt(fields.get("clid"), null);
            if (clid == null) return;
            boolean talking = "1".equals(fields.get("status"));

            TSUser user = users.get(clid);
            if (user == null) {
                user = new TSUser(clid, "", "?", -1);
                users.put(clid, user);
                userOrder.add(clid);
            }
            long now = System.currentTimeMillis();
            // Talking start refreshes the grace deadline and lifts any earlier cleared mark; stop
            // records the time so older list snapshots cannot relight it.
            if (talking) {
                user.setTalking(true);
                talkingUntil.put(clid, now + TALK_GRACE_MS);
                talkClearedAt.remove(clid);
            } else {
                user.setTalking(false);
                talkingUntil.remove(clid);
                talkClearedAt.put(clid, now);
            }
            notifyUserListChanged();
            // Asks for a nickname when the client is unknown or still "?"; repeated calls send
            // nothing while one is pending.
            ensureNickname(clid);

        } else if (line.startsWith("notifytextmessage") || line.startsWith("notifymessage")) {
            // Both message event kinds go through the same handler.
            handleTextMessage(fields);

        } else if (line.startsWith("notifyclientpoke")) {
            String pokedBy = unescape(fields.getOrDefault("invokername", "?"));
            String pokeMsg = unescape(fields.getOrDefault("msg", ""));
            // Pokes without an invoker name or with an empty message are dropped.
            if (!"?".equals(pokedBy) && !pokeMsg.isEmpty()) {
                AlreNiaMod.LOGGER.info("[TS3] Poke from {}: {}", pokedBy, pokeMsg);
                for (Listener l : listeners) l.onClientPoked(pokedBy, pokeMsg);
            }

        } else if (line.startsWith("notifyclientmoved")) {
            // ctid is the target channel; events missing clid or ctid are ignored.
            Integer clid = parseInt(fields.get("clid"), null);
            Integer chId = parseInt(fields.get("ctid"), null);
            if (clid == null || chId == null) return;

            // Our own move: clear the name, arm the self toast, mark the switch time to suppress
            // enterview toasts, then fetch the new name and users.
            if (clid == myClientId) {
                currentChannelId = chId; currentChannelName = ""; pendingChannelToast = true; lastChannelSwitchAt = System.currentTimeMillis();
                notifyChannelChanged(); // clear the old name until the new one arrives
                send("channelvariable cid=" + chId + " channel_name");
                sendChannelClientList(chId);
            } else {
                // Another client's move updates its channel; unknown clients are looked up
                // instead.
                TSUser user = users.get(clid);
                if (user != null) {
                    int oldChannel = user.getChannelId();
                    user.setChannelId(chId);
                    // Moves between two other channels fire neither callback, only a list update.
                    if (oldChannel == currentChannelId && chId != currentChannelId) {
                        // Client moved OUT of our channel.
                        String nick = user.getNickname();
                        if (nick != null && !nick.isEmpty()) notifyClientMovedAway(nick);
                    } else if (oldChannel != currentChannelId && chId == currentChannelId) {
                        // Client moved INTO our channel.
                        String nick = user.getNickname();
                        // Move-in toasts pass the 500 ms per-clid filter; move-away toasts are not
                        // filtered.
                        if (nick != null && !nick.isEmpty() && shouldToast(clid)) notifyClientMovedToChannel(nick);
                    }
                    notifyUserListChanged();
                    ensureNickname(clid);
                } else {
                    // The clientvariable reply will create the user via handleClientInfo.
                    requestClientInfo(clid);
                }
            }

        } else if (line.startsWith("notifyclientupdated")) {
            // Applies the changed fields to an already known user.
            Integer clid = parseInt(fields.get("clid"), null);
            // Updates for unknown clients are dropped; only the fields present are changed.
            if (clid == null) return;
            TSUser user = users.get(clid);
            if (user == null) return;
            // Listeners are notified only when at least one tracked field was present.
            boolean changed = false;
            String flagTalking = fields.get("client_flag_talking");
            if (flagTalking != null) {
                // A "0" flag has no effect here, since applyTalkingSnapshot only lights the
                // indicator.
                applyTalkingSnapshot(clid, flagTalking, System.currentTimeMillis());
                changed = true;
            }
            String nick = fields.get("client_nickname");
            if (nick != null) { user.setNickname(unescape(nick)); changed = true; }
            String inputHw = fields.get("client_input_hardware");
            // As in applyUserFields, "0" means the hardware is off.
            if (inputHw != null) { user.setHardwareMuted("0".equals(inputHw)); changed = true; }
            String outputHw = fields.get("client_output_hardware");
            if (outputHw != null) { user.setHardwareDeafened("0".equals(outputHw)); changed = true; }
            String inputMuted = fields.get("client_input_muted");
            if (inputMuted != null) { user.setMuted("1".equals(inputMuted)); changed = true; }
            String outputMuted = fields.get("client_output_muted");
            if (outputMuted != null) { user.setDeafened("1".equals(outputMuted)); changed = true; }
            String away = fields.get("client_away");
            if (away != null) {
                user.setAway("1".equals(away));
                if ("1".equals(away)) user.setAwayMessage(unescape(fields.getOrDefault("client_away_message", "")));
                changed = true;
            }
            if (changed) notifyUserListChanged();

        } else if (line.startsWith("notifycliententerview")) {
            try {
                // A missing or bad clid throws and is caught below, skipping the whole event.
                int clid = Integer.parseInt(fields.get("clid"));
                String nickRaw = fields.get("client_nickname");
                String nick = nickRaw != null ? unescape(nickRaw) : "?";
                // Target channel comes from ctid, else cid, else 0.
                int chId = parseInt(fields.getOrDefault("ctid", fields.getOrDefault("cid", "0")), 0);
                // cfid is the source channel; absent means 0, which counts as a join below.
                int fromChannel = parseInt(fields.get("cfid"), 0);
                TSUser existing = users.get(clid);
                TSUser user;
                // A known user is updated in place, keeping its position in the order.
                if (existing != null) { existing.setNickname(nick); existing.setChannelId(chId); user = existing; }
                else {
                    user = new TSUser(clid, fields.getOrDefault("client_unique_identifier", ""), nick, chId);
                    user.setSelf(clid == myClientId);
                    users.put(clid, user);
                    userOrder.add(clid);
                }
                applyUserFields(user, fields);
                ensureNickname(clid);
                // No toast for unknown nicks, our own entry, entries into other channels, or the burst right after our own channel switch.
                boolean justSwitched = (System.currentTimeMillis() - lastChannelSwitchAt) < 800;
                if (!"?".equals(nick) && clid != myClientId && chId == currentChannelId && !justSwitched) {
                    // Join vs move-in: a client not known before, or without a source channel, counts as a join.
                    boolean wasKnown = existing != null || serverUsers.containsKey(clid);
                    boolean isJoin = !wasKnown || fromChannel <= 0;
                    AlreNiaMod.LOGGER.debug("[TS3] enter view: nick={} ctid={} cfid={} wasKnown={} isJoin={}", nick, chId, fromChannel, wasKnown, isJoin);
                    // shouldToast also stops an enterview and a moved event for the same client
                    // from both toasting within 500 ms.
                    if (shouldToast(clid)) {
                        if (isJoin) notifyClientJoinedChannel(nick);
                        else notifyClientMovedToChannel(nick);
                    }
                }
                notifyUserListChanged();
            } catch (Exception e) { AlreNiaMod.LOGGER.error("[TS3] Parse client enter error", e); }

        } else if (line.startsWith("notifyclientleftview")) {
            // Never toast our own leave.
            Integer clid = parseInt(fields.get("clid"), null);
            // Events without a clid are ignored; everything after this removes the client.
            if (clid == null) return;
            TSUser leftUser = users.get(clid);
            // Leave toasts only for other clients that were in our current channel.
            if (leftUser != null && clid != myClientId && leftUser.getChannelId() == currentChannelId) {
                String nick = leftUser.getNickname();
                // Guard against dispatching the same leave toast twice.
                if (nick != null && !nick.isEmpty() && pendingLeaveToasts.add(clid)) {
                    notifyClientLeftChannel(nick);
                    // The guard entry is removed right after dispatch, so it only blocks a
                    // re-entrant dispatch during it.
                    pendingLeaveToasts.remove(clid);
                }
            }
            // All per-clid state is dropped; the server-wide mirror keeps the client until the
            // next clientlist refresh.
            users.remove(clid);
            userOrder.remove(clid);
            lastToastAt.remove(clid);
            talkingUntil.remove(clid);
            talkClearedAt.remove(clid);
            notifyUserListChanged();
        }
    }

    /** `notifytextmessage`: targetmode=1 private, 2 channel. */
    private void handleTextMessage(Map<String, String> fields) {
        // Both msg and invokername are required; otherwise the message is ignored.
        try {
            String msg = fields.get("msg");
            String sender = fields.get("invokername");
            if (msg == null || sender == null) return;
            int targetMode = parseInt(fields.get("targetmode"), 0);
            // A missing invokerid becomes -1, which equals myClientId before whoami answers, so
            // such messages are dropped until then.
            int invokerId = parseInt(fields.get("invokerid"), -1);
            // Skip echoes of our own messages.
            if (invokerId == myClientId) return;
            String text = unescape(msg);
            String name = unescape(sender);
            // Messages that are empty after unescaping are not delivered.
            if (text.isEmpty()) return;
            for (Listener l : listeners) l.onTextMessage(targetMode, name, text);
        } catch (Exception e) {
            AlreNiaMod.LOGGER.error("[TS3] Parse textmessage error", e);
        }
    }

    // ---- Nickname resolution ----

    /**
     * Request `client_nickname` via `clientvariable clid=N`.
     * The clid is tracked in pendingClientInfo so the reply is handled
     * by handleClientInfo rather than as a client list, preserving userOrder.
     */
    private void requestClientInfo(int clid) {
        // One request per clid at a time: a second reply would be taken for a client list.
        if (pendingClientInfo.add(clid)) send("clientvariable clid=" + clid + " client_nickname");
    }

    /**
     * Shared by talk, move and enterview events to fill in missing nicknames.
     */
    private void ensureNickname(int clid) {
        TSUser u = users.get(clid);
        // Unknown clients, or those named "?" or empty, get a clientvariable request. Repeated
        // calls send nothing while one is still unanswered.
        if (u == null) { requestClientInfo(clid); return; }
        String nick = u.getNickname();
        if (nick == null || nick.isEmpty() || "?".equals(nick)) requestClientInfo(clid);
    }

    /** 500 ms dedup per clid so enterview + moved events don't spam toasts. */
    private boolean shouldToast(int clid) {
        // Example: toasts at 0 ms pass, at 300 ms are refused without updating the time, at 600 ms
        // pass again.
        long now = System.currentTimeMillis();
        Long last = lastToastAt.get(clid);
        if (last != null && now - last < 500) return false;
        lastToastAt.put(clid, now);
        return true;
    }

    // ---- Parsing helpers ----

    private Integer parseInt(String value, Integer def) {
        // Null or non-numeric input returns the given default, which may itself be null.
        if (value == null) return def;
        try { return Integer.parseInt(value); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Before the first connect writer is null and the command is silently dropped uncounted;
     * PrintWriter does not throw on write errors, so a failed write is still counted.
     */
    private synchronized void send(String cmd) {
        if (writer != null) { writer.println(cmd); writer.flush(); commandsSent.incrementAndGet(); }
    }

    /** ClientQuery KV parser. Handles quoted values, backslash escapes, bare flags. */
    private Map<String, String> parseLine(String line) {
        // Splits one entry into key-value pairs in input order; a repeated key keeps its last
        // value. Example: "error id=0 msg=ok" gives error="", id="0", msg="ok".
        Map<String, String> map = new LinkedHashMap<>();
        int i = 0, len = line.length();
        while (i < len) {
            while (i < len && line.charAt(i) == ' ') i++;
            if (i >= len) break;
            // A space before the next '=' or no '=' at all means a bare flag, stored with an empty
            // value.
            int sp = line.indexOf(' ', i), eq = line.indexOf('=', i);
            if (eq == -1 || (sp != -1 && sp < eq)) {
                String flag = sp == -1 ? line.substring(i) : line.substring(i, sp);
                map.put(flag, "");
                i = sp == -1 ? len : sp;
                continue;
            }
            String key = line.substring(i, eq);
            i = eq + 1;
            // A trailing "key=" stores an empty value and ends parsing.
            if (i >= len) { map.put(key, ""); break; }
            String val;
            // Inside quotes a backslash makes the next character literal, unlike unescape, which
            // maps \s to a space.
            if (line.charAt(i) == '"') {
                i++;
                StringBuilder sb = new StringBuilder();
                while (i < len) {
                    if (line.charAt(i) == '\\' && i + 1 < len) { sb.append(line.charAt(++i)); }
                    else if (line.charAt(i) == '"') { i++; break; }
                    else { sb.append(line.charAt(i)); }
                    i++;
                }
                val = sb.toString();
            } else {
                // Unquoted values run to the next space and keep their escapes for unescape.
                int sp2 = line.indexOf(' ', i);
                val = sp2 == -1 ? line.substring(i) : line.substring(i, sp2);
                i = sp2 == -1 ? len : sp2;
            }
            map.put(key, val);
        }
        return map;
    }

    /**
     * Reverses ClientQuery escaping. Example: "Hello\sWorld\p1" becomes "Hello World|1".
     */
    private String unescape(String value) {
        StringBuilder result = new StringBuilder();
        boolean escape = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (escape) {
                switch (c) {
                    case '/' -> result.append('/');
                    case 's' -> result.append(' ');
                    case 'p' -> result.append('|');
                    case 'n' -> result.append('\n');
                    case 'r' -> result.append('\r');
                    case 't' -> result.append('\t');
                    case '\\' -> result.append('\\');
                    // Unknown escapes keep the character itself; a trailing lone backslash is
                    // dropped.
                    default -> result.append(c);
                }
                escape = false;
            } else if (c == '\\') {
                escape = true;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Inverse of unescape. Backslashes are doubled first because every later replacement inserts a
     * backslash that must stay single. Example: "a b\c" becomes "a\sb\\c".
     */
    private String escape(String value) {
        // Order matters: backslash first.
        return value.replace("\\", "\\\\").replace(" ", "\\s").replace("/", "\\/")
                .replace("|", "\\p").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    // ---- Listener dispatch ----

    private void setState(ConnectionState s) {
        // The field is set before listeners run, so getState inside a callback returns the new
        // state.
        state = s;
        for (Listener l : listeners) l.onStateChanged(s);
    }

    private void notifyUserListChanged() {
        // Decay happens only when this method runs on some event; there is no timer. Example:
        // talking lit at 0 with deadline 15000 is cleared by the first list change at or after
        // 15000.
        long now = System.currentTimeMillis();
        // Decay: any talkingUntil expiry that's already passed clears the talking flag on that user.
        for (Integer clid : talkingUntil.keySet()) {
            // The value is re-read because the key set is a live view of the map the reader and
            // events change.
            Long until = talkingUntil.get(clid);
            if (until != null && until > now) continue;
            TSUser u = users.get(clid);
            if (u != null) {
                u.setTalking(false);
            }
            // Removing during iteration is allowed on a ConcurrentHashMap key set.
            talkingUntil.remove(clid);
        }
        // Each dispatch builds one snapshot shared by all listeners.
        List<TSUser> list = getCurrentChannelUsers();
        for (Listener l : listeners) l.onUserListChanged(list);
    }

    private void notifyChannelChanged() {
        // Passes the name as currently known, which is "" between a switch and the channelvariable
        // reply.
        for (Listener l : listeners) l.onChannelChanged(currentChannelName);
    }

    private void notifyClientJoinedChannel(String nickname) {
        for (Listener l : listeners) l.onClientJoinedChannel(nickname);
    }

    private void notifyClientLeftChannel(String nickname) {
        for (Listener l : listeners) l.onClientLeftChannel(nickname);
    }

    private void notifyClientMovedToChannel(String nickname) {
        for (Listener l : listeners) l.onClientMovedToChannel(nickname);
    }

    private void notifyClientMovedAway(String nickname) {
        for (Listener l : listeners) l.onClientMovedAway(nickname);
    }

    private void notifySelfChannelChanged() {
        for (Listener l : listeners) l.onSelfChannelChanged(currentChannelName);
    }
}
