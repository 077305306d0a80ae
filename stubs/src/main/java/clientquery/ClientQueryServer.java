/*
 * Stand-in for the TeamSpeak 3 client's ClientQuery plugin (no TS3 client can be had here). It
 * listens on 127.0.0.1:25639, writes a random API key to ~/.ts3client/clientquery.ini, and answers
 * the commands the mod sends from its own state of channels and clients. Its console (standard
 * input, or console() from a test) plays everyone else on the server; see the README for commands.
 */
package clientquery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one in-memory picture of channels, clients and self, which the console and every socket
 * connection change under this object's lock, since console and answer are both synchronized on
 * it. Console changes and the mod's own updates go out as notify lines to each connection that has
 * sent clientnotifyregister. Each accepted socket is served on its own thread, and everything but
 * auth is refused until that connection has sent auth.
 */
public class ClientQueryServer {
    public static final int PORT = 25639;

    /** One person on the server. */
    public static class Client {
        public final int clid;
        public int cid, type, talkPower;
        public String nickname, awayMessage = "";
        public boolean talking, inputMuted, outputMuted, away, isTalker;
        public boolean inputHardware = true, outputHardware = true;

        Client(int clid, String nickname, int cid, int type) {
            this.clid = clid;
            this.nickname = nickname;
            this.cid = cid;
            this.type = type;
        }

        String uid() { return "uid" + clid + "="; }
    }

    public final String apiKey = HexFormat.of().formatHex(new SecureRandom().generateSeed(12)).toUpperCase();
    public final Map<Integer, String> channels = new TreeMap<>();
    public final Map<Integer, Client> clients = new TreeMap<>();
    public final Client self;
    /** Every line the stand-in printed: what the mod sent to others, and console results. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    public ClientQueryServer() {
        channels.put(1, "Lobby");
        self = new Client(1, "Me", 1, 0);
        clients.put(1, self);
    }

    public static void main(String[] args) throws IOException {
        ClientQueryServer server = new ClientQueryServer();
        server.writeKeyFile(Path.of(System.getProperty("user.home")));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) server.console(line.trim());
        }
    }

    /** Writes api_key=... to clientquery.ini in home/.ts3client, where the TS3 client keeps it. */
    public void writeKeyFile(Path home) throws IOException {
        Path ini = home.resolve(".ts3client").resolve("clientquery.ini");
        Files.createDirectories(ini.getParent());
        Files.writeString(ini, "[General]\napi_key=" + apiKey + "\n");
        print("API key " + apiKey + " written to " + ini);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        print("ClientQuery stand-in listening on 127.0.0.1:" + PORT);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Connection c = new Connection(serverSocket.accept());
                    connections.add(c);
                    new Thread(c::serve, "ClientQuery-connection").start();
                }
            } catch (IOException closed) {
                // stop() closed the socket.
            }
        }, "ClientQuery-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the port and drops every connection, as a TS3 client that quits. */
    public void stop() throws IOException {
        serverSocket.close();
        for (Connection c : connections) c.socket.close();
        connections.clear();
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    // ---- the console: everyone else on the server ----

    /** Runs one console command; returns false (and prints why) when it can't. */
    public synchronized boolean console(String line) {
        String[] a = line.split(" ", 3);
        try {
            switch (a[0]) {
                case "channel" -> channels.put(Integer.parseInt(a[1]), unescape(a[2]));
                case "me" -> {
                    String[] b = a[2].split(" ");
                    if (!channels.containsKey(Integer.parseInt(b[0]))) throw new IllegalArgumentException("no channel " + b[0]);
                    if (!self.nickname.equals(unescape(a[1]))) {
                        self.nickname = unescape(a[1]);
                        broadcast("notifyclientupdated schandlerid=1 clid=" + self.clid + " client_nickname=" + escape(self.nickname));
                    }
                    moveClient(self, Integer.parseInt(b[0]));
                }
                case "join" -> {
                    String[] b = a[2].split(" ");
                    int clid = Integer.parseInt(a[1]), cid = Integer.parseInt(b[1]);
                    if (clients.containsKey(clid) || !channels.containsKey(cid)) throw new IllegalArgumentException("bad clid or cid");
                    Client c = new Client(clid, unescape(b[0]), cid, b.length > 2 && b[2].equals("query") ? 1 : 0);
                    clients.put(clid, c);
                    broadcast("notifycliententerview schandlerid=1 cfid=0 ctid=" + cid + " reasonid=0 clid=" + clid
                            + " client_unique_identifier=" + escape(c.uid()) + " client_nickname=" + escape(c.nickname)
                            + " client_type=" + c.type + " " + voiceFields(c) + " " + awayFields(c));
                }
                case "leave" -> {
                    Client c = other(a[1]);
                    clients.remove(c.clid);
                    broadcast("notifyclientleftview schandlerid=1 cfid=" + c.cid + " ctid=0 reasonid=8 clid=" + c.clid);
                }
                case "move" -> {
                    if (!channels.containsKey(Integer.parseInt(a[2]))) throw new IllegalArgumentException("no channel " + a[2]);
                    moveClient(other(a[1]), Integer.parseInt(a[2]));
                }
                case "talk" -> {
                    Client c = other(a[1]);
                    c.talking = a[2].equals("1");
                    broadcast("notifytalkstatuschange schandlerid=1 status=" + (c.talking ? 1 : 0) + " isreceivedwhisper=0 clid=" + c.clid);
                }
                case "set" -> {
                    Client c = other(a[1]);
                    broadcast("notifyclientupdated schandlerid=1 clid=" + c.clid + " " + update(c, params(a[2].split(" "))));
                }
                case "say", "pm" -> {
                    Client c = other(a[1]);
                    if (a[0].equals("say") && c.cid != self.cid) throw new IllegalArgumentException(c.nickname + " is not in your channel");
                    broadcast("notifytextmessage schandlerid=1 targetmode=" + (a[0].equals("pm") ? 1 : 2) + " msg=" + escape(unescape(a[2]))
                            + " target=" + self.clid + " invokerid=" + c.clid + " invokername=" + escape(c.nickname) + " invokeruid=" + escape(c.uid()));
                }
                case "poke" -> {
                    Client c = other(a[1]);
                    broadcast("notifyclientpoke schandlerid=1 invokerid=" + c.clid + " invokername=" + escape(c.nickname)
                            + " invokeruid=" + escape(c.uid()) + " msg=" + escape(unescape(a[2])));
                }
                default -> throw new IllegalArgumentException("unknown command");
            }
            return true;
        } catch (RuntimeException e) {
            print("console: " + line + ": " + (e.getMessage() != null ? e.getMessage() : e));
            return false;
        }
    }

    private Client other(String clid) {
        Client c = clients.get(Integer.parseInt(clid));
        if (c == null || c == self) throw new IllegalArgumentException("no other client " + clid);
        return c;
    }

    private void moveClient(Client c, int cid) {
        if (c.cid == cid) return;
        c.cid = cid;
        broadcast("notifyclientmoved schandlerid=1 ctid=" + cid + " reasonid=0 clid=" + c.clid);
    }

    private void broadcast(String line) {
        for (Connection c : connections) if (c.registered) c.send(line);
    }

    // ---- the protocol ----

    /** Applies the given client fields; returns them as sent on, escaped. */
    private String update(Client c, Map<String, String> fields) {
        StringJoiner changed = new StringJoiner(" ");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            boolean on = e.getValue().equals("1");
            switch (e.getKey()) {
                case "client_input_muted" -> c.inputMuted = on;
                case "client_output_muted" -> c.outputMuted = on;
                case "client_input_hardware" -> c.inputHardware = on;
                case "client_output_hardware" -> c.outputHardware = on;
                case "client_is_talker" -> c.isTalker = on;
                case "client_talk_power" -> c.talkPower = Integer.parseInt(e.getValue());
                case "client_away" -> {
                    c.away = on;
                    if (!on) c.awayMessage = "";
                }
                case "client_away_message" -> c.awayMessage = e.getValue();
                default -> throw new IllegalArgumentException("invalid parameter " + e.getKey());
            }
            changed.add(e.getKey() + "=" + escape(e.getValue()));
        }
        return changed.toString();
    }

    private synchronized String answer(Connection conn, String line) {
        String[] words = line.split(" ");
        Map<String, String> p = params(words);
        String cmd = words[0];
        if (cmd.equals("auth")) {
            if (!apiKey.equals(p.get("apikey"))) return error(1538, "invalid apikey");
            conn.authorized = true;
            return ok();
        }
        if (!conn.authorized) return error(1796, "currently not possible");
        try {
            switch (cmd) {
                case "clientnotifyregister" -> {
                    // Registers for every notification at once and ignores schandlerid and event.
                    // The real ClientQuery takes an event= name per call and sends only the events
                    // that were registered.
                    conn.registered = true;
                    return ok();
                }
                case "whoami" -> { return "clid=" + self.clid + " cid=" + self.cid + "\n" + ok(); }
                case "clientlist" -> { return list(clients.values(), c -> base(c)); }
                case "channellist" -> {
                    List<String> entries = new ArrayList<>();
                    int order = 0;
                    for (Map.Entry<Integer, String> ch : channels.entrySet()) {
                        long total = clients.values().stream().filter(c -> c.cid == ch.getKey()).count();
                        entries.add("cid=" + ch.getKey() + " pid=0 channel_order=" + order + " channel_name=" + escape(ch.getValue()) + " total_clients=" + total);
                        order = ch.getKey();
                    }
                    return String.join("|", entries) + "\n" + ok();
                }
                case "channelclientlist" -> {
                    int cid = channel(p.get("cid"));
                    return list(clients.values().stream().filter(c -> c.cid == cid).toList(), c -> base(c)
                            + (p.containsKey("-away") ? " " + awayFields(c) : "") + (p.containsKey("-voice") ? " " + voiceFields(c) : ""));
                }
                case "channelvariable" -> {
                    int cid = channel(p.get("cid"));
                    // Returns only channel_name, whatever properties were asked for. The real
                    // channelvariable answers the property names given in the request.
                    return "cid=" + cid + " channel_name=" + escape(channels.get(cid)) + "\n" + ok();
                }
                case "clientvariable" -> {
                    Client c = client(p.get("clid"));
                    // Returns only client_nickname, whatever properties were named, unlike the
                    // real clientvariable, which answers the requested ones.
                    return "clid=" + c.clid + " client_nickname=" + escape(c.nickname) + "\n" + ok();
                }
                case "clientupdate" -> {
                    if (p.containsKey("cid")) {
                        int cid = channel(p.remove("cid"));
                        print("[SWITCH] " + self.nickname + " -> " + channels.get(cid));
                        moveClient(self, cid);
                    }
                    if (!p.isEmpty()) {
                        String changed = update(self, p);
                        print("[UPDATE] " + self.nickname + ": " + changed);
                        broadcast("notifyclientupdated schandlerid=1 clid=" + self.clid + " " + changed);
                    }
                    return ok();
                }
                case "sendtextmessage" -> {
                    String mode = p.get("targetmode"), msg = p.get("msg");
                    if (msg == null) return error(1538, "invalid parameter");
                    if ("2".equals(mode)) print("[CHANNEL " + channels.get(channel(p.get("target"))) + "] " + self.nickname + ": " + msg);
                    else if ("1".equals(mode)) print("[PM to " + client(p.get("target")).nickname + "] " + self.nickname + ": " + msg);
                    else return error(1538, "invalid parameter");
                    broadcast("notifytextmessage schandlerid=1 targetmode=" + mode + " msg=" + escape(msg) + " target=" + p.get("target")
                            + " invokerid=" + self.clid + " invokername=" + escape(self.nickname) + " invokeruid=" + escape(self.uid()));
                    return ok();
                }
                case "clientpoke" -> {
                    Client c = client(p.get("clid"));
                    print("[POKE to " + c.nickname + "] " + self.nickname + ": " + p.getOrDefault("msg", ""));
                    return ok();
                }
                default -> { return error(256, "command not found"); }
            }
        } catch (IllegalArgumentException e) {
            return error(e instanceof NumberFormatException ? 1538 : 512, e.getMessage());
        }
    }

    private int channel(String cid) {
        int id = Integer.parseInt(cid);
        if (!channels.containsKey(id)) throw new IllegalArgumentException("invalid channelID");
        return id;
    }

    private Client client(String clid) {
        Client c = clients.get(Integer.parseInt(clid));
        if (c == null) throw new IllegalArgumentException("invalid clientID");
        return c;
    }

    private static String list(java.util.Collection<Client> cs, java.util.function.Function<Client, String> entry) {
        return cs.isEmpty() ? ok() : String.join("|", cs.stream().map(entry).toList()) + "\n" + ok();
    }

    private static String base(Client c) {
        // client_database_id is just clid + 100 here, so clid 1 gives 101.
        return "clid=" + c.clid + " cid=" + c.cid + " client_database_id=" + (c.clid + 100)
                + " client_nickname=" + escape(c.nickname) + " client_type=" + c.type;
    }

    private static String awayFields(Client c) {
        return "client_away=" + (c.away ? 1 : 0) + " client_away_message=" + escape(c.awayMessage);
    }

    private static String voiceFields(Client c) {
        return "client_flag_talking=" + (c.talking ? 1 : 0) + " client_input_muted=" + (c.inputMuted ? 1 : 0)
                + " client_output_muted=" + (c.outputMuted ? 1 : 0) + " client_input_hardware=" + (c.inputHardware ? 1 : 0)
                + " client_output_hardware=" + (c.outputHardware ? 1 : 0) + " client_talk_power=" + c.talkPower
                + " client_is_talker=" + (c.isTalker ? 1 : 0);
    }

    private static String ok() { return "error id=0 msg=ok"; }

    private static String error(int id, String msg) { return "error id=" + id + " msg=" + escape(msg); }

    /** key=value words (values unescaped) and bare -flags, after the command word. */
    private static Map<String, String> params(String[] words) {
        Map<String, String> p = new LinkedHashMap<>();
        for (int i = words[0].contains("=") ? 0 : 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (words[i].isEmpty()) continue;
            if (eq < 0) p.put(words[i], "");
            else p.put(words[i].substring(0, eq), unescape(words[i].substring(eq + 1)));
        }
        return p;
    }

    /**
     * Escapes fewer characters than the ClientQuery rules, which also cover bell, backspace, form
     * feed and vertical tab. Those characters pass through unchanged here.
     */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '\\' -> sb.append("\\\\");
                case ' ' -> sb.append("\\s");
                case '/' -> sb.append("\\/");
                case '|' -> sb.append("\\p");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\' || i + 1 == s.length()) {
                sb.append(ch);
                continue;
            }
            char next = s.charAt(++i);
            sb.append(switch (next) {
                case 's' -> ' ';
                case 'p' -> '|';
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                default -> next;
            });
        }
        return sb.toString();
    }

    /** One ClientQuery connection. */
    private class Connection {
        final Socket socket;
        final PrintWriter out;
        volatile boolean authorized, registered;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        synchronized void send(String text) {
            // Ends each line with \n alone, while the real ClientQuery ends its lines with \n\r.
            out.print(text + "\n");
            out.flush();
        }

        void serve() {
            send("TS3 Client\nWelcome to the ClientQuery stand-in; this interface answers the commands the mod sends.\nselected schandlerid=1");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.strip();
                    if (!line.isEmpty()) send(answer(this, line));
                }
            } catch (IOException closed) {
                // The mod or stop() closed the connection.
            } finally {
                connections.remove(this);
            }
        }
    }
}
