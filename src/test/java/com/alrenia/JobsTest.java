/*
 * Drives each of the mod's features end to end through one game session shared by the whole JVM.
 * Every test starts with reset, which brings back a connected client alone in Lobby with default
 * settings, no open screen, no toasts and an empty chat and server log. Tests then act through
 * real key presses, mouse clicks, typed chat lines and console lines sent to the test TS3 server.
 * They check the text painted in the frame, the chat history, the server's log and its own-client
 * flags, and the saved JSON file. Console lines use ClientQuery escaping, so "\\s" in a Java
 * string reaches the server as a space.
 */
package com.alrenia;

import com.alrenia.config.SettingsScreen;
import com.alrenia.hud.StatusEmoji;
import com.alrenia.hud.TSToast;
import com.alrenia.teamspeak.TeamSpeakClient.ConnectionState;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.minecraft.class_304;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static com.alrenia.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * One test a job the mod offers: loading, connecting, the HUD widget, showing, moving and clicking it,
 * the settings screen, event toasts, poke toasts, the chat bridge, the /ts commands, AFK sync and
 * kept settings; through the game stand-in and the TS3 stand-in.
 */
class JobsTest {

    /**
     * Runs before each test rather than after, so a test that fails halfway leaves state that the
     * next test's reset clears.
     */
    @BeforeEach
    void fresh() throws Exception { reset(); }

    /**
     * Reads the saved file on disk, not the live object. Because this hides Game.config(), the
     * tests write Game.config() when they mean the in-memory settings.
     */
    private static String config() throws Exception {
        return Files.readString(gameDir.resolve("config/alrenia.json"));
    }

    /**
     * Matches the exact, case-sensitive nickname among the users in our current channel.
     * orElseThrow makes a missing user fail the test at the lookup itself.
     */
    private static TSUser user(String nick) {
        return client().getCurrentChannelUsers().stream().filter(u -> u.getNickname().equals(nick)).findFirst().orElseThrow();
    }

    /**
     * Casts the current screen to class_437, so a screen must be open. It picks the first child
     * whose message string equals the label exactly and throws if none does.
     */
    private static class_339 widget(String label) {
        return ((class_437) mc.field_1755).children.stream()
                .filter(w -> w.method_25369().getString().equals(label)).findFirst().orElseThrow();
    }

    /**
     * Clicks at method_46426 plus half of method_25368, and method_46427 plus half of
     * method_25364. For example, 100 and 150 give an x of 175.
     */
    private static void clickOn(class_339 w) throws Exception {
        click(w.method_46426() + w.method_25368() / 2, w.method_46427() + w.method_25364() / 2);
    }

    @Test
    void loadTheMod() throws Exception {
        assertTrue(log().contains("TS Widget initialized"));
        assertTrue(log().contains("Auto-connecting"));
        // class_304.ALL must hold exactly these three ids in this order, so any extra binding
        // fails the test.
        assertEquals(List.of("key.alrenia.toggle", "key.alrenia.connect", "key.alrenia.settings"),
                class_304.ALL.stream().map(class_304::getId).toList());
        assertTrue(config().contains("\"widgetScale\": 10"));
        // contains is used rather than an exact list because /tsmute also begins with "tsm".
        assertTrue(ClientCommandManager.DISPATCHER.getCompletionSuggestions("tsm", ClientCommandManager.SOURCE)
                .join().getList().contains("tsmsg"));
    }

    /**
     * F7 toggles the connection: from connected it disconnects, and from disconnected it connects.
     * When the server stops, the widget first shows "Connection lost" and then "TS3 Client not
     * found". Restarting the server brings the client back to Lobby with no key press.
     */
    @Test
    void connectAndDisconnect() throws Exception {
        key("F7");
        until(() -> client().getState() == ConnectionState.DISCONNECTED && painted("Not connected"));
        key("F7");
        until(() -> "Lobby".equals(client().getCurrentChannelName()));
        ts3.stop();
        until(() -> painted("Connection lost"));
        until(() -> painted("TS3 Client not found"));
        assertEquals(ConnectionState.ERROR, client().getState());
        ts3.start();
        until(() -> "Lobby".equals(client().getCurrentChannelName()));
        assertEquals(ConnectionState.CONNECTED, client().getState());
        // No clientquery.ini and no configured key; then the configured key alone.
        System.setProperty("user.home", gameDir.toString());
        try {
            // The first press drops the connection made just above; the second tries to connect
            // and finds no key.
            key("F7");
            key("F7");
            until(() -> painted("No API key found"));
            assertEquals(ConnectionState.ERROR, client().getState());
            // With resolving off, only apiKey is used. It is set in memory without save, and the
            // next F7 picks it up.
            Game.config().resolveAPIKey = false;
            Game.config().apiKey = ts3.apiKey;
            key("F7");
            until(() -> "Lobby".equals(client().getCurrentChannelName()));
        } finally {
            // Restored in finally because later tests in the same JVM find the key file under the
            // original home.
            System.setProperty("user.home", home.toString());
        }
    }

    /**
     * Channel 2 is named with a "[cspacer1]" prefix, which is hidden while prettyChannelName is
     * on. Zoe's talk power of 10 puts her first, and the others follow by name, so Adam comes
     * before Me. The query client Bot stays hidden until displayServerQueries is set.
     */
    @Test
    void hudWidget() throws Exception {
        console("channel 2 [cspacer1]\\sLounge");
        // Moves our own client into channel 2, so the users who join there are in our channel and
        // shown.
        console("me Me 2");
        console("join 40 Zoe 2");
        console("join 41 Adam 2");
        console("join 42 Bot 2 query");
        console("set 40 client_talk_power=10");
        until(() -> painted("Lounge") && painted("Adam"));
        // Talk power comes with the next channel list (every 5 s); then Zoe leads, the rest by name.
        until(() -> Main.painted().indexOf("Zoe") < Main.painted().indexOf("Adam"));
        assertTrue(Main.painted().indexOf("Adam") < Main.painted().indexOf("Me"));
        assertTrue(painted("Z") && painted("A"));
        assertFalse(painted("Bot"));
        console("talk 40 1");
        console("set 41 client_away=1 client_away_message=brb");
        ticks(2);
        assertEquals(StatusEmoji.TALKING, StatusEmoji.of(user("Zoe")));
        assertEquals(StatusEmoji.AWAY, StatusEmoji.of(user("Adam")));
        assertTrue(painted("Adam [brb]"));
        // Zoe is still flagged as talking from the talk line above. Muted therefore wins over
        // talking here, and deafened wins over muted two lines below.
        console("set 40 client_input_muted=1");
        assertEquals(StatusEmoji.MUTED, StatusEmoji.of(user("Zoe")));
        console("set 40 client_output_muted=1");
        assertEquals(StatusEmoji.DEAFENED, StatusEmoji.of(user("Zoe")));
        // Our own client has no talk, away or mute flags, so it shows as idle.
        assertEquals(StatusEmoji.IDLE, StatusEmoji.of(user("Me")));
        Game.config().displayServerQueries = true;
        Game.config().prettyChannelName = false;
        ticks(2);
        assertTrue(painted("Bot") && painted("[cspacer1] Lounge"));
        // With a limit of 1, only the first user in the sort order is drawn, and that is Zoe.
        Game.config().maxDisplayedClients = 1;
        ticks(2);
        assertTrue(painted("Zoe") && !painted("Adam"));
        // The pixel at (6, 15) lies inside the panel at the default position of 4, 4. It must
        // change once transparency is on and then equal the exact value checked below.
        int panel = Main.frame().getRGB(6, 15);
        Game.config().widgetTransparent = true;
        ticks(2);
        assertNotEquals(panel, Main.frame().getRGB(6, 15));
        assertEquals(0xFF5B7FA6, Main.frame().getRGB(6, 15));
        // F1 hides the widget's text, and a second F1 brings it back.
        key("F1");
        assertFalse(painted("Zoe"));
        key("F1");
        assertTrue(painted("Zoe"));
    }

    @Test
    void showAndHideWithF6() throws Exception {
        assertTrue(painted("Lobby"));
        key("F6");
        assertFalse(painted("Lobby"));
        // The file is checked right after the key, so F6 saves at once rather than on exit.
        assertTrue(config().contains("\"widgetVisible\": false"));
        key("F6");
        assertTrue(painted("Lobby"));
        assertTrue(config().contains("\"widgetVisible\": true"));
    }

    /**
     * The drag starts at (60, 12) and ends at (300, 200), a move of 240 by 188. That takes the
     * position from 4, 4 to 244, 192. The second drag goes far right, and x stops at Main.WIDTH -
     * 180. Each scroll-up notch adds one to the scale, so two give 12, and twenty more stop at 24.
     */
    @Test
    void moveAndResizeWhileChatIsOpen() throws Exception {
        key("t");
        assertTrue(painted("Move: drag  |  Resize: scroll"));
        moveTo(60, 12);
        xdo("mousedown", "1");
        moveTo(200, 150);
        moveTo(300, 200);
        xdo("mouseup", "1");
        assertEquals(244, Game.config().widgetX);
        assertEquals(192, Game.config().widgetY);
        assertTrue(config().contains("\"widgetX\": 244"));
        // An empty input shows that the drag's mouse events did not type anything into the open
        // chat box.
        assertEquals("", chatInput());
        xdo("mousedown", "1");
        moveTo(850, 470);
        xdo("mouseup", "1");
        assertEquals(Main.WIDTH - 180, Game.config().widgetX);
        // Puts the pointer inside the moved widget first, because scrolling only resizes it while
        // the pointer is over it.
        moveTo(Main.WIDTH - 100, Game.config().widgetY + 10);
        xdo("click", "4");
        xdo("click", "4");
        assertEquals(12, Game.config().widgetScale);
        assertTrue(config().contains("\"widgetScale\": 12"));
        for (int i = 0; i < 20; i++) xdo("click", "4");
        assertEquals(24, Game.config().widgetScale);
    }

    /**
     * Clicking the header row prefills "/tschannel ", and clicking Bob's row prefills "/tsmsg Bob
     * ". With the chat bridge off, a header click leaves the earlier input as it was.
     */
    @Test
    void clickTheWidget() throws Exception {
        console("join 30 Bob 1");
        key("t");
        click(60, 12);
        assertEquals("/tschannel ", chatInput());
        click(60, 35);
        assertEquals("/tsmsg Bob ", chatInput());
        Game.config().chatBridge = false;
        click(60, 12);
        assertEquals("/tsmsg Bob ", chatInput());
    }

    /**
     * Each toggle saves at once, as the file check shows. Turning the chat bridge off leaves the
     * toast option at false with field_22763 false. The text fields filter what is typed and clamp
     * when the screen closes: "25x0" becomes "250", which is stored as 100. An AFK delay of 0 is
     * stored as 1. Typed text stays when switching tabs until Done or Escape applies it.
     */
    @Test
    void settingsScreen() throws Exception {
        key("F8");
        assertInstanceOf(SettingsScreen.class, mc.field_1755);
        assertTrue(painted("Connected") && painted("General"));
        clickOn(widget("Chat bridge (TS \u2194 MC)"));
        assertFalse(Game.config().chatBridge);
        assertTrue(config().contains("\"chatBridge\": false"));
        clickOn(widget("Bridge messages as toast"));
        assertFalse(Game.config().bridgeToast);
        assertFalse(widget("Bridge messages as toast").field_22763);
        class_342 apiKey = (class_342) widget("API Key");
        clickOn(apiKey);
        xdo("type", "--window", "$W", "abc");
        assertEquals("abc", apiKey.method_1882());
        clickOn(widget("Delete saved key"));
        assertEquals("", apiKey.method_1882());
        clickOn(widget("Disconnect"));
        until(() -> client().getState() == ConnectionState.DISCONNECTED && painted("Not connected"));
        clickOn(widget("Connect"));
        until(() -> client().getState() == ConnectionState.CONNECTED);

        clickOn(widget("Widget"));
        class_339 slider = widget("Widget size: 10");
        click(slider.method_46426() + slider.method_25368() - 2, slider.method_46427() + 5);
        assertEquals(24, Game.config().widgetScale);
        class_342 max = (class_342) widget("Max Clients");
        clickOn(max);
        // Two backspaces clear the default "10" before typing.
        key("BackSpace");
        key("BackSpace");
        xdo("type", "--window", "$W", "25x0");
        assertEquals("250", max.method_1882());
        // Escape closes the screen and applies the fields, like Done does further down.
        key("Escape");
        assertNull(mc.field_1755);
        assertEquals(100, Game.config().maxDisplayedClients);

        key("F8");
        clickOn(widget("Control"));
        class_342 delay = (class_342) widget("AFK delay (sec)");
        clickOn(delay);
        // Three backspaces clear the default "60".
        for (int i = 0; i < 3; i++) key("BackSpace");
        xdo("type", "--window", "$W", "0");
        clickOn(widget("AFK message"));
        xdo("type", "--window", "$W", "!");
        clickOn(widget("General"));
        clickOn(widget("Control"));
        assertEquals("AFK!", ((class_342) widget("AFK message")).method_1882());
        clickOn(widget("Done"));
        assertNull(mc.field_1755);
        assertEquals(1, Game.config().afkSyncDelaySeconds);
        assertTrue(config().contains("\"afkSyncDelaySeconds\": 1"));
    }

    /**
     * A join in our channel, a leave, a move in from channel 2 and a move back out each give their
     * own toast. toastOnJoin off hides Finn's join, and toastEnabled off hides Gus's. After our
     * own move to Lounge, Erin shares our channel for the poke.
     */
    @Test
    void eventToasts() throws Exception {
        console("channel 2 Lounge");
        console("join 20 Dave 1");
        assertTrue(painted("Dave joined the channel"));
        console("leave 20");
        assertTrue(painted("Dave left the channel"));
        console("join 21 Erin 2");
        console("move 21 1");
        assertTrue(painted("Erin moved to your channel"));
        console("move 21 2");
        assertTrue(painted("Erin moved to another channel"));
        // The switches are tried here in Lobby: right after our own switch, enter toasts are muted for 800 ms.
        clearToasts();
        Game.config().toastOnJoin = false;
        console("join 22 Finn 1");
        Game.config().toastOnJoin = true;
        Game.config().toastEnabled = false;
        console("join 23 Gus 1");
        // Checked only after both joins, so it proves that neither Finn nor Gus added a toast
        // since clearToasts.
        assertTrue(mc.method_1566().toasts.isEmpty());
        Game.config().toastEnabled = true;
        console("me Me 2");
        until(() -> painted("Now in Lounge"));
        console("poke 21 hi");
        assertTrue(painted("Erin poked you: hi"));
        clearToasts();
        // ts3.console is called directly, without the ticks in Game.console, so all seven pokes
        // wait before the game handles any. The first tick then shows five, and the next tick
        // shows the other two.
        for (int i = 0; i < 7; i++) ts3.console("poke 21 p" + i);
        Thread.sleep(300);
        Main.tick();
        assertEquals(5, mc.method_1566().toasts.size());
        Main.tick();
        assertEquals(7, mc.method_1566().toasts.size());
    }

    @Test
    void clickAPokeToast() throws Exception {
        console("join 30 Bob 1");
        console("poke 30 hey");
        // Clicks at the first bound plus half the third, and the second bound plus half the
        // fourth, of the only clickable toast, Bob's poke.
        int[] b = TSToast.activeClickable().get(0).getRenderBounds();
        click(b[0] + b[2] / 2, b[1] + b[3] / 2);
        ticks(1);
        assertEquals("/tspoke Bob ", chatInput());
    }

    /**
     * Channel text comes in as "[TS] nick: text" and private text as "[TS·PM] nick: text". Our own
     * /tschannel is echoed with an arrow and the channel name. With bridgeToast on, the line shows
     * as a toast. With the chat bridge off, incoming text reaches neither chat nor toasts.
     */
    @Test
    void chatBridgeIn() throws Exception {
        console("join 30 Bob 1");
        console("say 30 hello\\sall");
        assertEquals("[TS] Bob: hello all", lastChat());
        console("pm 30 psst");
        assertEquals("[TS\u00b7PM] Bob: psst", lastChat());
        chat("/tschannel hi");
        assertEquals("[TS] \u2192 Lobby: hi", lastChat());
        Game.config().bridgeToast = true;
        console("say 30 as\\stoast");
        assertTrue(painted("[TS] Bob: as toast"));
        Game.config().chatBridge = false;
        console("say 30 dropped");
        assertFalse(lastChat().contains("dropped"));
        assertFalse(painted("[TS] Bob: dropped"));
    }

    /**
     * The nickname may hold spaces: "Bob Smith hi there" resolves to the known user "Bob Smith"
     * with the message "hi there", and the echo notes he is in another channel. Names match
     * without regard to case. Once a second "bob" exists, "BOB" matches two users, and the reply
     * lists each with a /tspick line keyed by client id.
     */
    @Test
    void tsmsg() throws Exception {
        console("channel 2 Lounge");
        console("join 30 Bob 1");
        console("join 31 Bob\\sSmith 2");
        until(() -> client().getAllNicknames().contains("Bob Smith")); // the server list, every 10 s
        chat("/tsmsg Bob Smith hi there");
        assertTrue(ts3.log.contains("[PM to Bob Smith] Me: hi there"));
        assertEquals("[TS] \u2192 Bob Smith (other channel): hi there", lastChat());
        chat("/tsmsg bob hey");
        assertEquals("[TS] \u2192 Bob: hey", lastChat());
        chat("/tsmsg");
        assertEquals("[TS] Usage: /tsmsg <player> <message>", lastChat());
        chat("/tsmsg Bob");
        assertEquals("[TS] Empty message", lastChat());
        chat("/tsmsg Zed hi");
        assertEquals("[TS] Player not found (check the name)", lastChat());
        mc.method_1507(new class_408("/tsmsg Bo", false));
        xdo("key", "--window", "$W", "Tab");
        // Suggestions come from every nickname the client knows, in sorted order.
        assertEquals(List.of("Bob", "Bob Smith"), ((class_408) mc.field_1755).suggestions);
        console("join 32 bob 2");
        until(() -> client().getAllNicknames().contains("bob"));
        chat("/tsmsg BOB yo");
        List<String> chat = mc.field_1724.chat;
        // The header and the two choices are the last three chat lines, in the order of the ids 30
        // and 32.
        assertEquals("[TS] Multiple players match \"Bob\" - click to choose:", chat.get(chat.size() - 3));
        assertEquals("1) Bob [Lobby]  [click: /tspick 30 yo]", chat.get(chat.size() - 2));
        assertEquals("2) bob [Lounge]  [click: /tspick 32 yo]", chat.get(chat.size() - 1));
        chat("/tspick 32 yo");
        assertTrue(ts3.log.contains("[PM to bob] Me: yo"));
        Game.config().chatBridge = false;
        chat("/tsmsg Bob hi");
        assertEquals("[TS] Chat bridge is disabled", lastChat());
    }

    /**
     * /tspoke sends a poke and echoes it with an arrow. /tspickpoke by client id answers "Not
     * connected" once F7 has dropped the connection.
     */
    @Test
    void tspoke() throws Exception {
        console("join 30 Bob 1");
        chat("/tspoke Bob wake up");
        assertTrue(ts3.log.contains("[POKE to Bob] Me: wake up"));
        assertEquals("[TS] \u21a5 Bob: wake up", lastChat());
        key("F7");
        until(() -> client().getState() == ConnectionState.DISCONNECTED);
        chat("/tspickpoke 30 hi");
        assertEquals("[TS] Not connected", lastChat());
    }

    /**
     * The checks run in order: a missing message gets the usage line, the chat bridge being off
     * gets its message while connected, and being disconnected gets "Not connected".
     */
    @Test
    void tschannel() throws Exception {
        chat("/tschannel hello all");
        assertTrue(ts3.log.contains("[CHANNEL Lobby] Me: hello all"));
        chat("/tschannel");
        assertEquals("[TS] Usage: /tschannel <message>", lastChat());
        Game.config().chatBridge = false;
        chat("/tschannel hi");
        assertEquals("[TS] Chat bridge is disabled", lastChat());
        Game.config().chatBridge = true;
        client().disconnect();
        chat("/tschannel hi");
        assertEquals("[TS] Not connected", lastChat());
    }

    /**
     * /tsjoin needs client control on. The until waits for all five channels, Lobby and the four
     * made here, to reach the client's list. An exact match ignores case ("lounge"), and an exact
     * name wins over longer names that share it ("Games"). A prefix that fits several ("Gam")
     * gives a numbered list whose third entry is Gamers.
     */
    @Test
    void tsjoin() throws Exception {
        console("channel 2 Games");
        console("channel 3 Games\\s2");
        console("channel 4 Gamers");
        console("channel 5 Lounge");
        chat("/tsjoin Lounge");
        assertEquals("[TS] Client control is disabled", lastChat());
        Game.config().tsControlEnabled = true;
        until(() -> client().getAllChannelNames().size() == 5);
        chat("/tsjoin lounge");
        assertEquals("[TS] Switching to \"Lounge\" ...", lastChat());
        until(() -> painted("Lounge") && ts3.self.cid == 5);
        chat("/tsjoin Games");
        until(() -> ts3.self.cid == 2);
        chat("/tsjoin Gam");
        assertEquals("3) Gamers (cid 4)  [click: /tsjoinpick 4]", lastChat());
        chat("/tsjoinpick 4");
        until(() -> ts3.self.cid == 4);
        chat("/tsjoin Nowhere");
        assertEquals("[TS] Channel not found (check the name)", lastChat());
        mc.method_1507(new class_408("/tsjoin ga", false));
        // The Tab key goes straight to the screen here, not through xdotool. The suggestions sort
        // as plain strings, so "Gamers" comes before "Games" since r sorts before s.
        mc.field_1755.keyPressed(GLFW.GLFW_KEY_TAB);
        assertEquals(List.of("Gamers", "Games", "Games 2"), ((class_408) mc.field_1755).suggestions);
    }

    /**
     * /tsmute toggles the microphone, so its second use unmutes. /tsdeafen mutes the output.
     * /tsunmute clears both. Each reply appears in chat before the server's flags change, which is
     * why the flags are awaited with until.
     */
    @Test
    void muteDeafenUnmute() throws Exception {
        chat("/tsmute");
        assertEquals("[TS] Client control is disabled", lastChat());
        Game.config().tsControlEnabled = true;
        chat("/tsmute");
        assertEquals("[TS] Microphone muted", lastChat());
        until(() -> ts3.self.inputMuted && client().isSelfMuted());
        chat("/tsdeafen");
        until(() -> ts3.self.outputMuted && client().isSelfDeafened());
        assertEquals("[TS] Output deafened", lastChat());
        chat("/tsmute");
        assertEquals("[TS] Microphone unmuted", lastChat());
        chat("/tsunmute");
        assertEquals("[TS] Microphone and output unmuted", lastChat());
        until(() -> !ts3.self.inputMuted && !ts3.self.outputMuted);
        client().disconnect();
        chat("/tsdeafen");
        assertEquals("[TS] Not connected", lastChat());
    }

    /**
     * /tsafk with no argument toggles away status using afkMessage. With an argument, that text
     * becomes the away message instead.
     */
    @Test
    void tsafk() throws Exception {
        Game.config().tsControlEnabled = true;
        Game.config().afkMessage = "lunch";
        chat("/tsafk");
        assertEquals("[TS] Away", lastChat());
        until(() -> ts3.self.away && "lunch".equals(ts3.self.awayMessage) && client().isSelfAway());
        chat("/tsafk");
        assertEquals("[TS] Back", lastChat());
        until(() -> !ts3.self.away && !client().isSelfAway());
        chat("/tsafk gone fishing");
        until(() -> ts3.self.away && "gone fishing".equals(ts3.self.awayMessage));
    }

    /**
     * The delay is 1 s. Pausing with Escape alone does nothing while afkOnPause is off, even after
     * 30 ticks of at least 50 ms each, which is over 1.5 s. Once it is on, 10 ticks, at least 0.5
     * s, is still too soon, and the away status comes only after the delay. Unpausing, and later
     * focusing another window and then the game again, set and clear the status.
     */
    @Test
    void afkSync() throws Exception {
        Game.config().afkSyncEnabled = true;
        Game.config().afkSyncDelaySeconds = 1;
        key("Escape");
        ticks(30);
        assertFalse(ts3.self.away);
        Game.config().afkOnPause = true;
        ticks(10);
        assertFalse(ts3.self.away);
        until(() -> ts3.self.away && "AFK".equals(ts3.self.awayMessage));
        key("Escape");
        until(() -> !ts3.self.away);
        long other = GLFW.glfwCreateWindow(100, 100, "other", 0, 0);
        GLFW.glfwFocusWindow(other);
        until(() -> ts3.self.away);
        GLFW.glfwFocusWindow(mc.method_22683().method_4490());
        GLFW.glfwDestroyWindow(other);
        until(() -> !ts3.self.away);
    }

    /**
     * F6 saves by itself, and the message is saved explicitly. reloadConfig then reads both back
     * from the file, not from memory.
     */
    @Test
    void settingsKept() throws Exception {
        key("F6");
        Game.config().afkMessage = "brb";
        Game.config().save();
        reloadConfig();
        assertFalse(Game.config().widgetVisible);
        assertEquals("brb", Game.config().afkMessage);
    }
}
