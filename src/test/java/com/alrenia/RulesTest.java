/*
 * Checks the mod's inner rules by calling private methods of a fresh TeamSpeakClient through
 * Game.call and setting its private fields with the local set helper, mostly with no live
 * connection. line() feeds one reply or notification line to the parser as the reader would. A
 * listener records joins, moves into our channel and our own channel changes as strings in order,
 * so the tests can compare the exact sequence. Only the config test starts the shared game
 * session, and it resets it in finally.
 */
package com.alrenia;

import com.alrenia.config.ModConfig;
import com.alrenia.hud.TSToast;
import com.alrenia.teamspeak.TeamSpeakAuthenticator;
import com.alrenia.teamspeak.TeamSpeakClient;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.alrenia.Game.call;
import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on, in the mod's own code. */
class RulesTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets a new client and an empty
     * events list.
     */
    private TeamSpeakClient ts;
    private final List<String> events = new ArrayList<>();

    @BeforeEach
    void newClient() {
        ts = new TeamSpeakClient();
        ts.addListener(new TeamSpeakClient.Listener() {
            @Override public void onStateChanged(TeamSpeakClient.ConnectionState s) {}
            @Override public void onChannelChanged(String name) {}
            @Override public void onUserListChanged(List<TSUser> users) {}
            @Override public void onClientJoinedChannel(String nick) { events.add("joined " + nick); }
            @Override public void onClientMovedToChannel(String nick) { events.add("moved in " + nick); }
            @Override public void onSelfChannelChanged(String name) { events.add("now in " + name); }
        });
    }

    /**
     * Lines starting with "notify" go to handleNotification and all others to handleResponse.
     */
    private void line(String line) throws Exception {
        call(ts, line.startsWith("notify") ? "handleNotification" : "handleResponse", line);
    }

    @Test
    void escapeRoundTripAndLineParsing() throws Exception {
        String text = "a b|c/d\\e\nf\rg\th";
        String escaped = (String) call(ts, "escape", text);
        assertEquals("a\\sb\\pc\\/d\\\\e\\nf\\rg\\th", escaped);
        assertEquals(text, call(ts, "unescape", escaped));
        // An unknown escape keeps only the character after the backslash, and a lone trailing
        // backslash is dropped, so "x\q\" becomes "xq".
        assertEquals("xq", call(ts, "unescape", "x\\q\\"));
        @SuppressWarnings("unchecked")
        Map<String, String> f = (Map<String, String>) call(ts, "parseLine",
                "notifytalkstatuschange status=1 name=\"a \\\"b\" msg=");
        assertEquals(Map.of("notifytalkstatuschange", "", "status", "1", "name", "a \"b", "msg", ""), f);
    }

    @Test
    void listRepliesGoWhereTheirRequestsSaid() throws Exception {
        StringWriter sent = new StringWriter();
        set(ts, "writer", new PrintWriter(sent));
        // Queues a server-wide list request before the whoami reply below. That reply sets our
        // channel and queues a channel list behind it, so the next two list replies are routed by
        // that order.
        call(ts, "sendServerClientList");
        line("clid=1 cid=1");
        assertEquals(1, ts.getCurrentChannelId());
        // whoami queued a channel list behind the server list; a clientvariable reply jumps neither.
        // Two talk events of an unnamed client ask its nickname once, so one reply comes.
        line("notifytalkstatuschange schandlerid=1 status=1 clid=9");
        line("notifytalkstatuschange schandlerid=1 status=0 clid=9");
        // Counts occurrences as the number of split pieces minus one.
        assertEquals(1, sent.toString().split("clientvariable clid=9").length - 1);
        line("clid=9 client_nickname=Zed");
        // The first list reply answers the server-wide request. Q has client_type=1 and is left
        // out, so only Bob Smith remains.
        line("clid=5 cid=2 client_database_id=1 client_nickname=Bob\\sSmith client_type=0|clid=6 cid=1 client_nickname=Q client_type=1");
        line("clid=1 cid=1 client_database_id=2 client_nickname=Me client_type=0|clid=7 cid=1 client_nickname=Amy client_type=0");
        line("cid=1 pid=0 channel_order=0 channel_name=Lobby total_clients=2|cid=2 pid=0 channel_order=1 channel_name=Games total_clients=1");
        assertEquals(List.of("Bob Smith"), ts.getServerUsers().stream().map(TSUser::getNickname).toList());
        // Sorted by name, so Amy comes before Me even though Me comes first in the reply.
        assertEquals(List.of("Amy", "Me"), ts.getCurrentChannelUsers().stream().map(TSUser::getNickname).toList());
        assertEquals("Zed", ts.nicknameFor(9));
        assertEquals("Lobby", ts.getCurrentChannelName());
        assertEquals(List.of(2), ts.findChannelIds("games"));
        assertEquals(List.of(1), ts.findChannelIdsByPrefix("lob"));
    }

    /**
     * The error line ends the first queued request, the channel list for cid 3. The client list
     * that follows then goes to the server-wide request, which is why Ann from cid 3 appears among
     * the server users.
     */
    @Test
    void aFailedListCommandTakesItsRequestAlong() throws Exception {
        set(ts, "writer", new PrintWriter(new StringWriter()));
        call(ts, "sendChannelClientList", 3);
        call(ts, "sendServerClientList");
        set(ts, "reader", new BufferedReader(new StringReader("error id=768 msg=invalid\\schannelID\n"
                + "clid=1 cid=1 client_nickname=Me client_type=0|clid=8 cid=3 client_nickname=Ann client_type=0\nerror id=0 msg=ok\n")));
        set(ts, "running", true);
        try {
            call(ts, "readerLoop");
            assertEquals(List.of("Ann", "Me"), ts.getServerUsers().stream().map(TSUser::getNickname).toList());
        } finally {
            // Disconnects in finally, so the running flag and streams set above are closed even
            // when the assertion fails.
            ts.disconnect();
        }
    }

    @Test
    void channelUsersCanBeReadWhileAListArrives() throws Exception {
        line("clid=1 cid=1");
        String list = IntStream.rangeClosed(1, 30).mapToObj(i -> "clid=" + i + " cid=1 client_nickname=U" + i)
                .collect(Collectors.joining("|"));
        // A second thread replaces the channel list 1000 times while this thread keeps reading it.
        // An exception from a read during an update fails the test, and the final count must be
        // the full 30.
        Thread reader = new Thread(() -> {
            try {
                for (int i = 0; i < 1000; i++) call(ts, "handleClientList", list, 0L);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();
        while (reader.isAlive()) ts.getCurrentChannelUsers();
        reader.join();
        assertEquals(30, ts.getCurrentChannelUsers().size());
    }

    @Test
    void reconnectsKeepOneHeartbeat() throws Exception {
        StringWriter sent = new StringWriter();
        set(ts, "writer", new PrintWriter(sent));
        set(ts, "running", true);
        set(ts, "state", TeamSpeakClient.ConnectionState.CONNECTED);
        // Three start calls within one connection. The 5500 ms wait lets one beat go out, and
        // three running heartbeats would have sent three whoami lines.
        for (int i = 0; i < 3; i++) call(ts, "startHeartbeat");
        Thread.sleep(5500);
        ts.disconnect();
        assertEquals(1, sent.toString().split("whoami").length - 1);
    }

    @Test
    void talkingSnapshotOlderThanATalkStopIsIgnored_andTalkingDecays() throws Exception {
        line("clid=1 cid=1");
        long before = System.currentTimeMillis() - 1000;
        line("notifytalkstatuschange schandlerid=1 status=0 clid=7");
        // The snapshot is dated 1 s before the talk stop, so its talking flag is ignored. The next
        // one, dated after the stop, is applied.
        call(ts, "handleClientList", "clid=7 cid=1 client_nickname=Amy client_flag_talking=1", before);
        assertFalse(ts.getCurrentChannelUsers().get(0).isTalking());
        call(ts, "handleClientList", "clid=7 cid=1 client_nickname=Amy client_flag_talking=1", System.currentTimeMillis() + 1);
        assertTrue(ts.getCurrentChannelUsers().get(0).isTalking());
        @SuppressWarnings("unchecked")
        Map<Integer, Long> until = (Map<Integer, Long>) field(ts, "talkingUntil");
        // A talking deadline already in the past makes the next list update clear the flag.
        until.put(7, System.currentTimeMillis() - 1);
        call(ts, "notifyUserListChanged");
        assertFalse(ts.getCurrentChannelUsers().get(0).isTalking());
    }

    @Test
    void joinVsMoveIn_dedupAndSwitchWindow() throws Exception {
        line("clid=1 cid=1");
        String enter = "notifycliententerview schandlerid=1 reasonid=0 ";
        // Bob's repeated enter is reported once. Cy enters our channel from another, which is
        // still reported as a join. Di first appears in channel 2, so his later arrivals in
        // channel 1 count as moves in. Only two of his three arrivals after the first one are
        // reported, with the 550 ms sleep placed before the last.
        line(enter + "cfid=0 ctid=1 clid=5 client_nickname=Bob");
        line(enter + "cfid=0 ctid=1 clid=5 client_nickname=Bob");
        line(enter + "cfid=2 ctid=1 clid=6 client_nickname=Cy");
        line(enter + "cfid=2 ctid=2 clid=8 client_nickname=Di");
        line("notifyclientmoved schandlerid=1 ctid=1 reasonid=0 clid=8");
        line("notifyclientmoved schandlerid=1 ctid=2 reasonid=0 clid=8");
        line("notifyclientmoved schandlerid=1 ctid=1 reasonid=0 clid=8");
        Thread.sleep(550);
        line(enter + "cfid=2 ctid=1 clid=8 client_nickname=Di");
        assertEquals(List.of("joined Bob", "joined Cy", "moved in Di", "moved in Di"), events);
        events.clear();
        // Client 1 is our own client. Eve enters our new channel right after our switch and gives
        // no join event, and the channel name reply gives "now in Games".
        line("notifyclientmoved schandlerid=1 ctid=2 reasonid=0 clid=1");
        line(enter + "cfid=1 ctid=2 clid=9 client_nickname=Eve");
        line("cid=2 channel_name=Games");
        assertEquals(List.of("now in Games"), events);
    }

    @Test
    void toastBacklogAndStaleDrop() throws Exception {
        // The backlog size sets each toast's display time: 3 gives 5000 ms, 4 gives 4200 ms and 18
        // gives 1500 ms.
        assertEquals(5000L, call(AlreNiaClient.class, "toastDuration", 3));
        assertEquals(4200L, call(AlreNiaClient.class, "toastDuration", 4));
        assertEquals(1500L, call(AlreNiaClient.class, "toastDuration", 18));
        Queue<TSToast> queue = new ConcurrentLinkedQueue<>(List.of(TSToast.left("a"), TSToast.left("b")));
        // With a current time 10 001 ms ahead, both queued toasts are too old. None is shown, the
        // call returns 0, and the queue is emptied.
        assertEquals(0, call(AlreNiaClient.class, "showToasts", System.currentTimeMillis() + 10_001, queue, 5, 5000L));
        assertTrue(queue.isEmpty());
    }

    @Test
    void configDefaultsMissingFieldsAndBrokenFile() throws Exception {
        Game.start();
        Path file = Game.gameDir.resolve("config/alrenia.json");
        try {
            // A file with only widgetScale keeps 14 for it and the defaults for every other field.
            // A file that cannot be parsed gives the default 10, and the defaults, including
            // afkMessage, are written back over it.
            Files.writeString(file, "{\"widgetScale\": 14}");
            ModConfig partial = Game.reloadConfig();
            assertEquals(14, partial.widgetScale);
            assertTrue(partial.chatBridge && partial.resolveAPIKey && !partial.tsControlEnabled);
            Files.writeString(file, "{ broken");
            ModConfig broken = Game.reloadConfig();
            assertEquals(10, broken.widgetScale);
            assertTrue(Files.readString(file).contains("\"afkMessage\": \"AFK\""));
        } finally {
            // reset saves the defaults again, so later tests do not start from the hand-written
            // file.
            Game.reset();
        }
    }

    @Test
    void authenticatorReadsEachLocationOnce() throws Exception {
        String home = System.getProperty("user.home");
        Path dir = Files.createTempDirectory("auth");
        try {
            System.setProperty("user.home", dir.toString());
            // With no clientquery.ini under the home, the result is an empty list, not an error.
            assertEquals(List.of(), new TeamSpeakAuthenticator().resolveApiKeys());
            Files.createDirectories(dir.resolve(".ts3client"));
            Files.writeString(dir.resolve(".ts3client/clientquery.ini"), "[General]\napi_key=AAA\n");
            Path mac = dir.resolve("Library/Application Support/TeamSpeak 3");
            Files.createDirectories(mac);
            // The macOS file repeats AAA and has an empty key. The result keeps the first-found
            // order, AAA from .ts3client and then BBB, with no duplicate and no empty entry.
            Files.writeString(mac.resolve("clientquery.ini"), "api_key=BBB\napi_key=AAA\napi_key=\n");
            assertEquals(List.of("AAA", "BBB"), new TeamSpeakAuthenticator().resolveApiKeys());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so fields declared in a
        // superclass are not found.
        var f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Sets a private field on the runtime class itself; a field declared in a superclass is
        // not found here either.
        var f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
