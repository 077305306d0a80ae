/*
 * Stand-in for the game client (1.21.11 with Fabric), which can't be had here. It does the host's
 * part and no more: opens a real GLFW window, reads fabric.mod.json and runs its main and client
 * entrypoints, registers client commands, then ticks 20 times a second: polls input, fires the end
 * tick and paints a frame (HUD, toasts, open screen) into an image that F2 saves under screenshots/.
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;

import static org.lwjgl.glfw.GLFW.*;

public final class Main {
    public static final int WIDTH = 854, HEIGHT = 480;
    private static class_310 client;
    private static Path gameDir;
    private static volatile BufferedImage frame;
    private static volatile List<String> painted = List.of();
    /** Chat to open at the next tick (T or /), so the key's own character isn't typed into it. */
    private static String pendingChat;

    private Main() {}

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length >= 2 && args[0].equals("--gameDir") ? args[1] : ""));
        long window = client.method_22683().method_4490();
        while (!glfwWindowShouldClose(window)) {
            long started = System.nanoTime();
            tick();
            // A frame is painted once per 50 ms tick here, whereas the game renders as often as
            // its frame limit allows, apart from its 20-per-second tick.
            long rest = 50 - (System.nanoTime() - started) / 1_000_000;
            if (rest > 0) Thread.sleep(rest);
        }
        glfwTerminate();
        System.exit(0);
    }

    /** Opens the window, installs the game's input callbacks, loads the mod and starts the client. */
    public static class_310 start(Path dir) throws Exception {
        System.setProperty("java.awt.headless", "true");
        gameDir = dir.toAbsolutePath();
        FabricLoader.getInstance().setGameDir(gameDir);
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        long window = glfwCreateWindow(WIDTH, HEIGHT, "Minecraft 1.21.11 (stand-in)", 0, 0);
        if (window == 0) throw new IllegalStateException("GLFW could not open a window");
        glfwMakeContextCurrent(window);
        glfwFocusWindow(window);
        client = new class_310(new class_1041(window, WIDTH, HEIGHT, 1));
        client.focused = glfwGetWindowAttrib(window, GLFW_FOCUSED) == GLFW_TRUE;
        glfwSetWindowFocusCallback(window, (w, focused) -> client.focused = focused);
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> onKey(key, action));
        glfwSetCharCallback(window, (w, codepoint) -> {
            if (client.field_1755 != null) client.field_1755.charTyped((char) codepoint);
        });
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            if (client.field_1755 != null && button == GLFW_MOUSE_BUTTON_LEFT && action == GLFW_PRESS) {
                client.field_1755.mouseClicked(client.field_1729.method_68879(client.method_22683()),
                        client.field_1729.method_68883(client.method_22683()));
            }
        });
        // Scrolling is ignored here, whereas the game passes scroll input to the open screen or
        // the hotbar.
        glfwSetScrollCallback(window, (w, dx, dy) -> {});
        loadMods();
        // Null goes where Fabric passes the command registry access to each registered callback.
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.DISPATCHER, null);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        return client;
    }

    private static void loadMods() throws Exception {
        // Only one fabric.mod.json is read from the classpath, and only its main and client
        // entrypoints run, whereas Fabric Loader discovers every mod and honours further
        // entrypoint types.
        JsonObject meta = readJson("/fabric.mod.json");
        readLanguage("minecraft");
        readLanguage(meta.get("id").getAsString());
        JsonObject entrypoints = meta.getAsJsonObject("entrypoints");
        for (JsonElement e : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (JsonElement e : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        for (class_304 key : class_304.ALL) {
            System.out.println("[KEYS] F" + (key.getCode() - GLFW_KEY_F1 + 1) + ": "
                    + class_2561.method_43471(key.getId()).getString());
        }
    }

    private static JsonObject readJson(String resource) throws Exception {
        InputStream in = Main.class.getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException(resource + " not found on the classpath");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void readLanguage(String namespace) throws Exception {
        for (Map.Entry<String, JsonElement> e : readJson("/assets/" + namespace + "/lang/en_us.json").entrySet()) {
            class_2583.LANGUAGE.put(e.getKey(), e.getValue().getAsString());
        }
    }

    /** One client tick: input, the end-tick event, then a frame. */
    public static void tick() {
        glfwPollEvents();
        if (pendingChat != null) {
            client.method_1507(new class_408(pendingChat, false));
            pendingChat = null;
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(image);
        context.method_25294(0, 0, WIDTH, HEIGHT, 0xFF5B7FA6);
        if (!client.field_1690.field_1842) HudRenderCallback.EVENT.invoker().onHudRender(context, ignoreFreeze -> 1f);
        client.method_1566().render(context, client.field_1772, client.method_22683().method_4486());
        if (client.field_1755 != null) {
            client.field_1755.method_25394(context, (int) client.field_1729.method_68879(client.method_22683()),
                    (int) client.field_1729.method_68883(client.method_22683()), 0f);
        }
        frame = image;
        painted = context.texts;
    }

    public static BufferedImage frame() { return frame; }

    /** The texts the last frame painted. */
    public static List<String> painted() { return painted; }

    private static void onKey(int key, int action) {
        if (action == GLFW_RELEASE) return;
        if (key == GLFW_KEY_F2 && action == GLFW_PRESS) {
            saveFrame();
            return;
        }
        if (client.field_1755 != null) {
            client.field_1755.keyPressed(key);
            return;
        }
        if (action != GLFW_PRESS) return;
        switch (key) {
            case GLFW_KEY_T -> pendingChat = "";
            case GLFW_KEY_SLASH -> pendingChat = "/";
            // The game's pause menu has buttons, whereas this screen only dims the view and draws
            // its title.
            case GLFW_KEY_ESCAPE -> client.method_1507(new class_437(class_2561.method_43470("Game Menu")) {
                @Override
                public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
                    context.method_25294(0, 0, field_22789, field_22790, 0x99000000);
                    context.method_27534(field_22793, title, field_22789 / 2, 40, 0xFFFFFFFF);
                }
            });
            case GLFW_KEY_F1 -> client.field_1690.field_1842 = !client.field_1690.field_1842;
            default -> class_304.onKeyPressed(key);
        }
    }

    private static void saveFrame() {
        try {
            Path file = gameDir.resolve("screenshots")
                    .resolve(new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date()) + ".png");
            Files.createDirectories(file.getParent());
            ImageIO.write(frame, "png", file.toFile());
            // The game reports a saved screenshot in chat, whereas this only prints to standard
            // output.
            System.out.println("[SCREENSHOT] Saved as " + file);
        } catch (Exception e) {
            System.out.println("[SCREENSHOT] Couldn't save: " + e);
        }
    }
}
