package com.alrenia;

import clientquery.ClientQueryServer;
import com.alrenia.config.ModConfig;
import com.alrenia.teamspeak.TeamSpeakClient;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.client.main.Main;

import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * One game per test JVM, as a player has it: the game stand-in with the mod loaded from
 * fabric.mod.json, the TS3 stand-in on its real port, keys and clicks through xdotool.
 */
final class Game {
    static ClientQueryServer ts3;
    static class_310 mc;
    static Path home, gameDir;
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static String windowId;

    private Game() {}

    static synchronized void start() throws Exception {
        if (mc != null) return;
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) { synchronized (log) { log.write(b); } err.write(b); }
        }, true));
        home = Files.createTempDirectory("home");
        gameDir = Files.createTempDirectory("game");
        System.setProperty("user.home", home.toString());
        ts3 = new ClientQueryServer();
        ts3.writeKeyFile(home);
        ts3.start();
        mc = Main.start(gameDir);
        Process p = new ProcessBuilder("xdotool", "search", "--name", "Minecraft 1.21.11").start();
        List<String> ids = new String(p.getInputStream().readAllBytes()).lines().toList();
        windowId = ids.get(ids.size() - 1);
        until(() -> "Lobby".equals(client().getCurrentChannelName()));
    }

    static TeamSpeakClient client() { return AlreNiaClient.tsClient; }

    static ModConfig config() { return ModConfig.getInstance(); }

    /** Back to a connected client in Lobby with the default settings, no screen, no toasts, no one else. */
    static void reset() throws Exception {
        start();
        mc.method_1507(null);
        ModConfig defaults = new ModConfig();
        for (Field f : ModConfig.class.getFields()) f.set(config(), f.get(defaults));
        config().save();
        for (ClientQueryServer.Client c : List.copyOf(ts3.clients.values())) {
            if (c != ts3.self) ts3.console("leave " + c.clid);
        }
        while (ts3.channels.size() > 1) ts3.channels.remove(((java.util.TreeMap<Integer, String>) ts3.channels).lastKey());
        ts3.self.inputMuted = ts3.self.outputMuted = ts3.self.away = false;
        if (ts3.self.cid != 1 || client().getState() != TeamSpeakClient.ConnectionState.CONNECTED) {
            ts3.self.cid = 1;
            client().connect("", true);
        }
        until(() -> "Lobby".equals(client().getCurrentChannelName()) && client().getCurrentChannelUsers().size() == 1);
        Thread.sleep(800); // past the mod's 800 ms quiet window after its own switch
        ticks(2);
        clearToasts();
        mc.field_1724.chat.clear();
        ts3.log.clear();
    }

    /** Lets every toast run out, as its time does. */
    static void clearToasts() throws InterruptedException {
        for (var toast : mc.method_1566().toasts) ((com.alrenia.hud.TSToast) toast).resetTimer(-1);
        ticks(1);
    }

    static void ticks(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Main.tick();
            Thread.sleep(50);
        }
    }

    /** Ticks until the condition holds, 15 s at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ticks(1);
        }
    }

    static void console(String line) throws InterruptedException {
        assertTrue(ts3.console(line), line);
        ticks(3);
    }

    /** Types a line into the chat screen and sends it, as T, typing and Enter do. */
    static void chat(String line) throws InterruptedException {
        mc.method_1507(new class_408(line, false));
        mc.field_1755.keyPressed(GLFW.GLFW_KEY_ENTER);
        ticks(3);
    }

    static String lastChat() {
        List<String> chat = mc.field_1724.chat;
        return chat.isEmpty() ? "" : chat.get(chat.size() - 1);
    }

    static String chatInput() {
        return mc.field_1755 instanceof class_408 chat ? chat.input.method_1882() : null;
    }

    static boolean painted(String text) { return Main.painted().contains(text); }

    /** Runs xdotool against the game window (keys) or the pointer (mouse), then lets the game poll it. */
    static void xdo(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        for (int i = 0; i < args.length; i++) cmd[i + 1] = args[i].replace("$W", windowId);
        assertTrue(new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0);
        ticks(2);
    }

    static void key(String key) throws Exception { xdo("key", "--window", "$W", key); }

    static void moveTo(int x, int y) throws Exception { xdo("mousemove", "--window", "$W", "" + x, "" + y); }

    static void click(int x, int y) throws Exception {
        moveTo(x, y);
        xdo("click", "1");
    }

    /** Forgets the loaded settings, so the next read comes from the file, as at the next start. */
    static ModConfig reloadConfig() throws Exception {
        Field instance = ModConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return config();
    }

    static String log() {
        synchronized (log) { return log.toString(); }
    }

    /** Calls a private method of the mod's own code. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class<?> ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
