package com.alrenia;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.alrenia.config.ModConfig;
import com.alrenia.hud.TSToast;
import com.alrenia.hud.TeamSpeakWidget;
import com.alrenia.teamspeak.TeamSpeakClient;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side mod entrypoint for the Minecraft TeamSpeak Widget.
 *
 * <p>Initializes the {@link TeamSpeakClient} bridge, the HUD overlay,
 * event listeners, and keybindings that let the player toggle the
 * widget or connect/disconnect from TeamSpeak.</p>
 */
@Environment(EnvType.CLIENT)
public class AlreNiaClient implements ClientModInitializer {

    /** SLF4J logger for client-side messages. */
    public static final Logger LOGGER = LoggerFactory.getLogger("alrenia-client");

    /** The shared {@link TeamSpeakClient} singleton for this client session. */
    public static TeamSpeakClient tsClient;

    /** The HUD widget instance rendered each frame. */
    public static TeamSpeakWidget widget;

    /** Thread-safe queue for incoming toast animations drained by the main thread each tick. */
    private static final Queue<TSToast> pendingToasts = new ConcurrentLinkedQueue<>();

    /** Ingame-chat bridge toasts from TeamSpeak (PMs / channel messages). */
    private static final Queue<TSToast> pendingBridgeToasts = new ConcurrentLinkedQueue<>();

    /** TS messages to render into the ingame chat (when toast bridging is off). */
    private static final Queue<net.minecraft.class_2561> pendingChatLines = new ConcurrentLinkedQueue<>();

    /** Toast show duration in milliseconds. */
    private static final long TOAST_SHOW_MS = 5000L;

    /** Minimum toast show duration under a heavy backlog. */
    private static final long TOAST_MIN_SHOW_MS = 1500L;

    /** Queued toasts older than this are dropped, not shown. */
    private static final long TOAST_STALE_MS = 10_000L;

    /** Max toasts started per tick across all queues. */
    private static final int TOAST_MAX_PER_TICK = 5;

    /** Keybinding that toggles the widget overlay. Default: F6. */
    private static class_304 toggleKey;

    /** Keybinding that connects to the configured TeamSpeak server. Default: F7. */
    private static class_304 connectKey;

    /** Keybinding that opens the settings screen. Default: F8. */
    private static class_304 settingsKey;

    /**
     * One-shot deferred command from a clickable toast; it is opened as
     * prefilled chat input on the next client tick.
     */
    private static String pendingPokeReply = null;

    /** Previously installed GLFW mouse callback, chained for non-toast clicks. */
    private static org.lwjgl.glfw.GLFWMouseButtonCallbackI previousMouseButtonCallback = null;

    /** Tracks when the local client first went "afk" for the current sync period (ms), -1 if not afk. */
    private static long afkSince = -1L;

    /** Whether this client already sent the TS3 "away" signal in the current afk period. */
    private static boolean afkSent = false;

    /**
     * Client initialization. Sets up the TeamSpeak client instance,
     * registers event listeners, keybindings, and tick-based update logic.
     */
    @Override
    public void onInitializeClient() {
        ModConfig.getInstance();

        tsClient = new TeamSpeakClient();
        widget = new TeamSpeakWidget(tsClient);

        tsClient.addListener(new TeamSpeakClient.Listener() {
            @Override
            public void onStateChanged(TeamSpeakClient.ConnectionState state) {
                widget.setState(state);
            }

            @Override
            public void onChannelChanged(String channelName) {
                widget.setChannelName(channelName);
            }

            @Override
            public void onUserListChanged(java.util.List<TSUser> userList) {
                widget.setUsers(userList);
            }

            @Override
            public void onClientJoinedChannel(String nickname) {
                // The channel name is read when the event arrives, not when the toast is shown a
                // tick or more later.
                if (ModConfig.getInstance().toastOnJoin) pendingToasts.add(TSToast.joined(nickname, tsClient.getCurrentChannelName()));
            }

            @Override
            public void onClientLeftChannel(String nickname) {
                if (ModConfig.getInstance().toastOnLeave) pendingToasts.add(TSToast.left(nickname));
            }

            @Override
            public void onClientMovedToChannel(String nickname) {
                if (ModConfig.getInstance().toastOnMove) pendingToasts.add(TSToast.moved(nickname, tsClient.getCurrentChannelName()));
            }

            @Override
            public void onClientMovedAway(String nickname) {
                if (ModConfig.getInstance().toastOnMove) pendingToasts.add(TSToast.movedAway(nickname));
            }

            @Override
            public void onSelfChannelChanged(String channelName) {
                if (ModConfig.getInstance().toastOnChannelChange) pendingToasts.add(TSToast.channel(channelName));
            }

            @Override
            public void onClientPoked(String nickname, String message) {
                if (ModConfig.getInstance().toastOnPoke) pendingToasts.add(TSToast.poke(nickname, message));
            }

            @Override
            public void onTextMessage(int targetMode, String sender, String message) {
                // With the bridge off, incoming text is dropped entirely, in both toast mode and
                // chat mode.
                if (!ModConfig.getInstance().chatBridge) return;
                // Only target mode 1 is treated as a private message. Every other mode uses the
                // channel styling.
                boolean pm = targetMode == 1;
                net.minecraft.class_5250 comp = net.minecraft.class_2561.method_43473();
                if (pm) {
                    comp.method_10852(net.minecraft.class_2561.method_43470("[TS\u00b7PM] ")
                            .method_27694(s -> s.method_36139(0xFFF59E0B)))
                        .method_10852(net.minecraft.class_2561.method_43470(sender + ": ")
                            .method_27694(s -> s.method_10982(true).method_36139(0xFFF59E0B)))
                        .method_10852(net.minecraft.class_2561.method_43470(message)
                            .method_27694(s -> s.method_36139(0xFFE8F0F8)));
                } else {
                    comp.method_10852(net.minecraft.class_2561.method_43470("[TS] ")
                            .method_27694(s -> s.method_36139(0xFF4FC3F7)))
                        .method_10852(net.minecraft.class_2561.method_43470(sender + ": ")
                            .method_27694(s -> s.method_10982(true).method_36139(0xFF4FC3F7)))
                        .method_10852(net.minecraft.class_2561.method_43470(message)
                            .method_27694(s -> s.method_36139(0xFFE8F0F8)));
                }
                if (ModConfig.getInstance().bridgeToast) {
                    pendingBridgeToasts.add(TSToast.bridge(pm, comp));
                } else {
                    // Chat mode: render as a chat line instead of a toast.
                    pendingChatLines.add(comp);
                }
            }
        });

        // Register client-side commands for sending messages/pokes by player name
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("tsmsg")
                .executes(ctx -> {
                    showMessage(net.minecraft.class_2561.method_43470(
                            "[TS] Usage: /tsmsg <player> <message>")
                            .method_27694(s -> s.method_36139(0xFF9CA3AF)));
                    return 1;
                })
                // Tab completion: suggest online nicknames matching the typed prefix.
                // With a space already typed we stop suggesting — nicknames may
                // themselves contain spaces and the target/message boundary is
                // ambiguous; the executor checks longest-nickname-prefix instead.
                .then(ClientCommandManager.argument("text", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> {
                    String typed = tsSuggestionText(ctx.getInput(), "tsmsg");
                    // Without a space typed yet, every nickname matching the typed prefix
                    // case-insensitively is offered. An empty argument offers all nicknames.
                    if (!typed.contains(" ")) {
                        for (String nick : tsClient.getAllNicknames()) {
                            if (typed.isEmpty() || nick.regionMatches(true, 0, typed, 0, typed.length())) {
                                builder.suggest(nick);
                            }
                        }
                    }
                    return builder.buildFuture();
                })
                .executes(ctx -> executeTsMessage(StringArgumentType.getString(ctx, "text")))));

            dispatcher.register(ClientCommandManager.literal("tspoke")
                .executes(ctx -> {
                    showMessage(net.minecraft.class_2561.method_43470(
                            "[TS] Usage: /tspoke <player> <message>")
                            .method_27694(s -> s.method_36139(0xFF9CA3AF)));
                    return 1;
                })
                .then(ClientCommandManager.argument("text", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> {
                    String typed = tsSuggestionText(ctx.getInput(), "tspoke");
                    if (!typed.contains(" ")) {
                        for (String nick : tsClient.getAllNicknames()) {
                            if (typed.isEmpty() || nick.regionMatches(true, 0, typed, 0, typed.length())) {
                                builder.suggest(nick);
                            }
                        }
                    }
                    return builder.buildFuture();
                })
                .executes(ctx -> executeTsPoke(StringArgumentType.getString(ctx, "text")))));

            // /tschannel — bridge Minecraft chat into the TeamSpeak channel.
            // Only chat, no suggestions.
            dispatcher.register(ClientCommandManager.literal("tschannel")
                .executes(ctx -> {
                    showMessage(net.minecraft.class_2561.method_43470(
                            "[TS] Usage: /tschannel <message>")
                            .method_27694(s -> s.method_36139(0xFF9CA3AF)));
                    return 1;
                })
                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                .executes(ctx -> executeTsChannel(StringArgumentType.getString(ctx, "message")))));

            // Helper command for clicking a clid in a send list (/tspick <clid> <msg>)
            dispatcher.register(ClientCommandManager.literal("tspick")
                .then(ClientCommandManager.argument("clid", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                .executes(ctx -> {
                    int clid = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "clid");
                    String message = StringArgumentType.getString(ctx, "message");
                    String nick = tsClient.nicknameFor(clid);
                    // The message is sent by clid even when no nickname is known for it; "?" only
                    // appears in the local confirmation.
                    return sendTsMessageTo(clid, nick != null ? nick : "?", message);
                }))));
            dispatcher.register(ClientCommandManager.literal("tspickpoke")
                .then(ClientCommandManager.argument("clid", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                .executes(ctx -> {
                    int clid = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "clid");
                    String message = StringArgumentType.getString(ctx, "message");
                    String nick = tsClient.nicknameFor(clid);
                    return sendTsPokeTo(clid, nick != null ? nick : "?", message);
                }))));

            // /tsjoin <channel> — move the client into a channel by name
            // (prefix fallback). Ambiguous matches yield a clickable list
            // (/tsjoinpick <cid>).
            dispatcher.register(ClientCommandManager.literal("tsjoin")
                .executes(ctx -> {
                    showMessage(net.minecraft.class_2561.method_43470(
                            "[TS] Usage: /tsjoin <channel>")
                            .method_27694(s -> s.method_36139(0xFF9CA3AF)));
                    return 1;
                })
                .then(ClientCommandManager.argument("channel", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> {
                    String typed = tsSuggestionText(ctx.getInput(), "tsjoin");
                    // Unlike the nickname suggestions, these keep going after a space, because the
                    // whole argument is one channel name.
                    for (String name : tsClient.getAllChannelNames()) {
                        if (typed.isEmpty() || name.regionMatches(true, 0, typed, 0, typed.length())) {
                            builder.suggest(name);
                        }
                    }
                    return builder.buildFuture();
                })
                .executes(ctx -> executeTsJoin(StringArgumentType.getString(ctx, "channel")))));

            dispatcher.register(ClientCommandManager.literal("tsjoinpick")
                .then(ClientCommandManager.argument("cid", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                .executes(ctx -> tsJoinChannel(com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "cid")))));

            // Client controls — each guarded by the tsControlEnabled opt-in.
            dispatcher.register(ClientCommandManager.literal("tsmute")
                .executes(ctx -> {
                    if (!controlEnabled()) return 1;
                    // The new state is the opposite of the current one, and it is only reported
                    // after setSelfMuted returns true.
                    boolean target = !tsClient.isSelfMuted();
                    if (!tsClient.setSelfMuted(target)) {
                        showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                                .method_27694(s -> s.method_36139(0xFFF87171)));
                        return 1;
                    }
                    showMessage(net.minecraft.class_2561.method_43470("[TS] Microphone " + (target ? "muted" : "unmuted"))
                            .method_27694(s -> s.method_36139(target ? 0xFFFBBF24 : 0xFF4ADE80)));
                    return 1;
                }));

            dispatcher.register(ClientCommandManager.literal("tsdeafen")
                .executes(ctx -> {
                    if (!controlEnabled()) return 1;
                    boolean target = !tsClient.isSelfDeafened();
                    if (!tsClient.setSelfDeafened(target)) {
                        showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                                .method_27694(s -> s.method_36139(0xFFF87171)));
                        return 1;
                    }
                    showMessage(net.minecraft.class_2561.method_43470("[TS] Output " + (target ? "deafened" : "undeafened"))
                            .method_27694(s -> s.method_36139(target ? 0xFFF87171 : 0xFF4ADE80)));
                    return 1;
                }));

            dispatcher.register(ClientCommandManager.literal("tsunmute")
                .executes(ctx -> {
                    if (!controlEnabled()) return 1;
                    // The deafen flag is only cleared if clearing mute succeeded. A failure at
                    // either step reports "Not connected".
                    if (!tsClient.setSelfMuted(false) || !tsClient.setSelfDeafened(false)) {
                        showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                                .method_27694(s -> s.method_36139(0xFFF87171)));
                        return 1;
                    }
                    showMessage(net.minecraft.class_2561.method_43470("[TS] Microphone and output unmuted")
                            .method_27694(s -> s.method_36139(0xFF4ADE80)));
                    return 1;
                }));

            // /tsafk [message] toggles or sets the away flag
            dispatcher.register(ClientCommandManager.literal("tsafk")
                .executes(ctx -> {
                    if (!controlEnabled()) return 1;
                    // Without a message, the away flag is toggled, using the configured afk
                    // message when setting it.
                    boolean target = !tsClient.isSelfAway();
                    if (!tsClient.setSelfAway(target, ModConfig.getInstance().afkMessage)) {
                        showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                                .method_27694(s -> s.method_36139(0xFFF87171)));
                        return 1;
                    }
                    showMessage(net.minecraft.class_2561.method_43470("[TS] " + (target ? "Away" : "Back"))
                            .method_27694(s -> s.method_36139(target ? 0xFFF59E0B : 0xFF4ADE80)));
                    return 1;
                })
                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                .executes(ctx -> {
                    if (!controlEnabled()) return 1;
                    // A message of only spaces is treated as missing and shows the usage.
                    String msg = StringArgumentType.getString(ctx, "message").trim();
                    if (msg.isEmpty()) {
                        showMessage(net.minecraft.class_2561.method_43470("[TS] Usage: /tsafk [message]")
                                .method_27694(s -> s.method_36139(0xFF9CA3AF)));
                        return 1;
                    }
                    // With a message given, the command always sets away and never toggles it off.
                    if (!tsClient.setSelfAway(true, msg)) {
                        showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                                .method_27694(s -> s.method_36139(0xFFF87171)));
                        return 1;
                    }
                    showMessage(net.minecraft.class_2561.method_43470("[TS] Away: " + msg)
                            .method_27694(s -> s.method_36139(0xFFF59E0B)));
                    return 1;
                })));
        });

        toggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.alrenia.toggle",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F6,
            class_304.class_11900.field_62556
        ));

        connectKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.alrenia.connect",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F7,
            class_304.class_11900.field_62556
        ));

        settingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.alrenia.settings",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F8,
            class_304.class_11900.field_62556
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            widget.tick();

            // Deferred "prefill chat" commands from clickable toasts: open the
            // chat screen here, after leaving the toast-click callback.
            if (pendingPokeReply != null) {
                // The slot is cleared before the screen opens, so each click opens the chat input
                // only once.
                String r = pendingPokeReply;
                pendingPokeReply = null;
                net.minecraft.class_310.method_1551().method_1507(new net.minecraft.class_408(r, true));
            }

            // Optional TS<->Minecraft AFK synchronization (debounced).
            if (ModConfig.getInstance().afkSyncEnabled) {
                tickAfkSync();
            }

            while (toggleKey.method_1436()) {
                ModConfig config = ModConfig.getInstance();
                // Visibility is saved to the config on every toggle.
                config.widgetVisible = !config.widgetVisible;
                config.save();
            }

            while (connectKey.method_1436()) {
                // Any state other than CONNECTED starts a connect attempt with the configured key
                // settings.
                if (tsClient.getState() == TeamSpeakClient.ConnectionState.CONNECTED) {
                    tsClient.disconnect();
                } else {
                    ModConfig config = ModConfig.getInstance();
                    tsClient.connect(config.apiKey, config.resolveAPIKey);
                }
            }

            // Open settings screen
            while (settingsKey.method_1436()) {
                net.minecraft.class_310.method_1551().method_1507(new com.alrenia.config.SettingsScreen(null));
            }

            // Drain pending toast events queued from other threads and hand
            // them to the toast manager on the main thread.
            // Disabling toasts drops queued event toasts before the backlog is measured. Bridge
            // toasts are not cleared by this flag.
            if (!ModConfig.getInstance().toastEnabled) pendingToasts.clear();
            long toastNow = System.currentTimeMillis();
            // The backlog shortens how long toasts show; bridge toasts go first,
            // and at most TOAST_MAX_PER_TICK toasts are started per tick.
            long duration = toastDuration(pendingBridgeToasts.size() + pendingToasts.size());
            int cap = TOAST_MAX_PER_TICK;
            // Bridge toasts are drained first and use up the shared per-tick budget. Only the
            // remainder goes to the event toasts, so a full bridge backlog can hold those back for
            // whole ticks.
            cap -= showToasts(toastNow, pendingBridgeToasts, cap, duration);
            showToasts(toastNow, pendingToasts, cap, duration);
            // Chat-mode TS messages: rendered as chat lines
            net.minecraft.class_2561 chatLine;
            while ((chatLine = pendingChatLines.poll()) != null) {
                showMessage(chatLine);
            }
        });

        HudRenderCallback.EVENT.register((graphics, tickCounter) -> {
            widget.render(graphics, tickCounter.method_60637(true));
        });

        // Register the toast click callback once GLFW has been initialized.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // Installing here makes the callback wrap the mouse handler that is already in place
            // when the client has started.
            ensureToastClickCallback();

            ModConfig cfg = ModConfig.getInstance();
            // An auto-connect uses the same key settings as the connect key.
            if (cfg.autoConnect) {
                LOGGER.info("Auto-connecting (resolveAPIKey={})", cfg.resolveAPIKey);
                tsClient.connect(cfg.apiKey, cfg.resolveAPIKey);
            }
        });
    }

    /** Reports whether client-control commands are enabled in the config. */
    private static boolean controlEnabled() {
        // This method shows its own notice, so callers just return 1 when it returns false.
        if (!ModConfig.getInstance().tsControlEnabled) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Client control is disabled")
                    .method_27694(s -> s.method_36139(0xFF9CA3AF)));
            return false;
        }
        return true;
    }

    /**
     * Joins a channel by name, falling back to a prefix match; an
     * ambiguous match yields a clickable list (/tsjoinpick &lt;cid&gt;).
     */
    private static int executeTsJoin(String channelArg) {
        if (!controlEnabled()) return 1;
        channelArg = channelArg.trim();
        if (channelArg.isEmpty()) {
            showMessage(net.minecraft.class_2561.method_43470(
                    "[TS] Usage: /tsjoin <channel>")
                    .method_27694(s -> s.method_36139(0xFF9CA3AF)));
            return 1;
        }
        java.util.List<Integer> matches = tsClient.findChannelIds(channelArg);
        if (matches.isEmpty()) {
            // Fallback: prefix match.
            matches = tsClient.findChannelIdsByPrefix(channelArg);
        }
        if (matches.isEmpty()) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Channel not found (check the name)")
                    .method_27694(s -> s.method_36139(0xFFF87171)));
            return 1;
        }
        // A single match joins at once without showing a list.
        if (matches.size() == 1) {
            return tsJoinChannel(matches.get(0));
        }
        showMessage(net.minecraft.class_2561.method_43470(
                "[TS] Multiple channels match \"" + channelArg + "\" - click to choose:")
                .method_27694(s -> s.method_36139(0xFF9CA3AF)));
        // Entries are numbered from 1, and each one runs /tsjoinpick with its cid when clicked.
        int i = 1;
        for (int cid : matches) {
            net.minecraft.class_5250 entry = net.minecraft.class_2561.method_43473()
                    .method_10852(net.minecraft.class_2561.method_43470(i + ") ")
                            .method_27694(s -> s.method_36139(0xFF6B7280)))
                    .method_10852(net.minecraft.class_2561.method_43470(tsClient.getChannelName(cid))
                            .method_27694(s -> s.method_36139(0xFF60A5FA)))
                    .method_10852(net.minecraft.class_2561.method_43470(" (cid " + cid + ")")
                            .method_27694(s -> s.method_36139(0xFF9CA3AF)))
                    .method_27694(s -> s.method_10958(
                            new net.minecraft.class_2558.class_10609("/tsjoinpick " + cid)));
            showMessage(entry);
            i++;
        }
        return 1;
    }

    /** Executes the actual channel switch by cid. */
    private static int tsJoinChannel(int cid) {
        if (!controlEnabled()) return 1;
        // A false return is always reported as "Not connected", whatever the cause.
        if (!tsClient.switchChannel(cid)) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                    .method_27694(s -> s.method_36139(0xFFF87171)));
            return 1;
        }
        showMessage(net.minecraft.class_2561.method_43470(
                "[TS] Switching to \"" + tsClient.getChannelName(cid) + "\" ...")
                .method_27694(s -> s.method_36139(0xFF4FC3F7)));
        return 1;
    }

    /**
     * Keeps the TS3 away flag in line with the game: when the window is not
     * focused (or, if enabled, the game is paused) the flag is set after a
     * configurable delay; as soon as that ends, it is cleared again.
     */
    private static void tickAfkSync() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        boolean shouldBeAway = !mc.method_1569() // window not focused
                || (ModConfig.getInstance().afkOnPause && mc.method_1493()); // paused
        long now = System.currentTimeMillis();
        if (shouldBeAway) {
            // Arm the debounce timer only while we have not already set the flag
            // for this afk period — otherwise a repeated tick would re-arm
            // afkSince right after a successful send.
            if (!afkSent) {
                // The first away tick starts the debounce. The flag is only sent once the
                // condition has held for the whole delay.
                if (afkSince == -1L) afkSince = now;
                // A configured delay of zero or less is raised to one second. For example, 0 or -5
                // both give 1000 ms, and 30 gives 30000 ms.
                long delay = Math.max(1, ModConfig.getInstance().afkSyncDelaySeconds) * 1000L;
                if (now - afkSince >= delay) {
                    if (tsClient.setSelfAway(true, ModConfig.getInstance().afkMessage)) {
                        afkSent = true;
                    }
                    // The timer is reset whether or not the send succeeded, so a failed send is
                    // retried only after another full delay.
                    afkSince = -1L; // restart the debounce phase
                }
            }
        } else {
            afkSince = -1L;
            // The flag is cleared only if this sync set it, so an away state set some other way is
            // left alone when focus returns.
            if (afkSent) {
                tsClient.setSelfAway(false, null);
                afkSent = false;
            }
        }
    }

    /**
     * Registers a single GLFW mouse-button callback that routes clicks on
     * clickable toasts to the corresponding command AND then forwards the
     * event to whatever callback was installed before (Fabric / Minecraft).
     */
    private static void ensureToastClickCallback() {
        if (previousMouseButtonCallback != null) return; // already installed
        long window = net.minecraft.class_310.method_1551().method_22683().method_4490();
        previousMouseButtonCallback = GLFW.glfwSetMouseButtonCallback(window,
            (w, button, action, mods) -> {
                boolean consumed = false;
                // Only a left-button release is checked. Presses and other buttons always go to
                // the earlier callback.
                if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_RELEASE) {
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    // Don't intercept while a screen is open — Minecraft should handle the click
                    if (mc.field_1755 == null) {
                        double mx = mc.field_1729.method_68879(mc.method_22683());
                        double my = mc.field_1729.method_68883(mc.method_22683());
                        // toastClickCommand returns null when the cursor is over no clickable
                        // toast, and the click is then passed on.
                        String cmd = toastClickCommand(mx, my);
                        if (cmd != null) {
                            // Only pre-fill the command in chat, deferred to
                            // the end tick — see pendingPokeReply.
                            pendingPokeReply = cmd;
                            consumed = true;
                        }
                    }
                }
                // A click that hit a toast is not forwarded. Every other event goes to the
                // callback that was installed before this one.
                if (!consumed && previousMouseButtonCallback != null) {
                    previousMouseButtonCallback.invoke(w, button, action, mods);
                }
            });
    }

    /**
     * Finds the clickable toast for the given cursor position.
     *
     * @return the click command, or null if no click target is found
     */
    private static String toastClickCommand(double mx, double my) {
        String hit = null;
        for (TSToast ts : TSToast.activeClickable()) {
            int[] b = ts.getRenderBounds();
            // Bounds are read as x, y, width, height, and the edges count as hits. When toasts
            // overlap, the last one in the list wins.
            if (mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3]) {
                hit = ts.getClickCommand();
            }
        }
        return hit;
    }

    @Environment(EnvType.CLIENT)
    private record TsTarget(int clid, String nick, String msg) {}

    /**
     * Resolves the target player in a "/tsmsg" or "/tspoke" text
     * (nicknames may contain spaces, so instead of tokenizing the LONGEST
     * nickname from our player list is checked as a prefix against the
     * input, and everything after that is interpreted as the message).
     *
     * @return target with clid, nickname and message; or null if resolution
     *         was ambiguous (an ambiguity list was shown) or failed
     */
    private static TsTarget resolveTsTarget(String rest, String pickCommand) {
        // Current channel users first, then the rest of the server
        java.util.Map<Integer, TSUser> candidates = new java.util.LinkedHashMap<>();
        // Entries are keyed by client id, so a user in both lists appears once. The LinkedHashMap
        // keeps current-channel users ahead of the rest of the server in the ambiguity list.
        for (TSUser u : tsClient.getCurrentChannelUsers()) candidates.putIfAbsent(u.getClientId(), u);
        for (TSUser u : tsClient.getServerUsers()) candidates.putIfAbsent(u.getClientId(), u);

        String target = null;
        int matchLen = -1;
        java.util.List<TSUser> matches = new java.util.ArrayList<>();
        for (TSUser u : candidates.values()) {
            String nick = u.getNickname();
            if (nick == null || nick.isEmpty()) continue;
            // Accept the nickname only as a whole word: exact match OR
            // nickname followed by a space
            if (rest.regionMatches(true, 0, nick, 0, nick.length())
                    && (rest.length() == nick.length() || rest.charAt(nick.length()) == ' ')) {
                // The longest matching nickname wins, so with "Bob" and "Bob Smith" online the
                // input "Bob Smith hi" targets "Bob Smith" with message "hi". Nicknames of equal
                // length can only both match if they are equal ignoring case, and these are
                // collected as an ambiguity.
                if (nick.length() > matchLen) {
                    matchLen = nick.length();
                    // target keeps the spelling of the first candidate at the winning length, and
                    // that spelling is shown in the confirmation and the ambiguity header.
                    target = nick;
                    matches.clear();
                    matches.add(u);
                } else if (nick.length() == matchLen) {
                    matches.add(u);
                }
            }
        }
        if (matches.isEmpty()) {
            showMessage(net.minecraft.class_2561.method_43470(
                    "[TS] Player not found (check the name)")
                    .method_27694(s -> s.method_36139(0xFFF87171)));
            return null;
        }
        // This is safe because a non-empty match list means matchLen was set to the matched
        // nickname's length. The message is whatever follows the nickname, trimmed.
        String msg = rest.substring(matchLen).trim();
        if (msg.isEmpty()) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Empty message")
                    .method_27694(s -> s.method_36139(0xFFF87171)));
            return null;
        }
        // A single match is sent straight away. Several matches print a clickable list and return
        // null, so nothing is sent yet.
        if (matches.size() == 1) {
            return new TsTarget(matches.get(0).getClientId(), target, msg);
        }
        // Same-name players: always ask, click to choose
        showMessage(net.minecraft.class_2561.method_43470(
                "[TS] Multiple players match \"" + target + "\" - click to choose:")
                .method_27694(s -> s.method_36139(0xFF9CA3AF)));
        int i = 1;
        for (TSUser u : matches) {
            net.minecraft.class_5250 entry = net.minecraft.class_2561.method_43473()
                    .method_10852(net.minecraft.class_2561.method_43470(i + ") ")
                            .method_27694(s -> s.method_36139(0xFF6B7280)))
                    .method_10852(net.minecraft.class_2561.method_43470(u.getNickname())
                            .method_27694(s -> s.method_36139(0xFF60A5FA)))
                    .method_10852(net.minecraft.class_2561.method_43470(
                            " [" + tsClient.getChannelName(u.getChannelId()) + "]")
                            .method_27694(s -> s.method_36139(0xFF9CA3AF)))
                    .method_27694(s -> s.method_10958(new net.minecraft.class_2558.class_10609(
                            "/" + pickCommand + " " + u.getClientId() + " " + msg)));
            showMessage(entry);
            i++;
        }
        return null;
    }

    /** Sends a message to a TS3 user by clid and shows local confirmation. */
    private static int sendTsMessageTo(int clid, String nick, String msg) {
        if (!tsClient.sendPrivateMessage(clid, msg)) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                    .method_27694(s -> s.method_36139(0xFFF87171)));
            return 1;
        }
        // The "(other channel)" note is decided after sending, from the client's channel at that
        // moment.
        boolean crossChannel = !tsClient.isInCurrentChannel(clid);
        // Local confirmation in the ingame chat
        net.minecraft.class_5250 out = net.minecraft.class_2561.method_43473()
                .method_10852(net.minecraft.class_2561.method_43470(
                        "[TS] \u2192 " + nick + (crossChannel ? " (other channel)" : "") + ": ")
                .method_27694(s -> s.method_36139(0xFF60A5FA)))
                .method_10852(net.minecraft.class_2561.method_43470(msg)
                        .method_27694(s -> s.method_36139(0xFF9CA3AF)));
        showMessage(out);
        return 1;
    }

    /** Sends a poke to a TS3 user by clid and shows local confirmation. */
    private static int sendTsPokeTo(int clid, String nick, String msg) {
        if (!tsClient.sendPoke(clid, msg)) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                    .method_27694(s -> s.method_36139(0xFFF87171)));
            return 1;
        }
        boolean crossChannel = !tsClient.isInCurrentChannel(clid);
        net.minecraft.class_5250 out = net.minecraft.class_2561.method_43473()
                .method_10852(net.minecraft.class_2561.method_43470(
                        "[TS] \u21a5 " + nick + (crossChannel ? " (other channel)" : "") + ": ")
                .method_27694(s -> s.method_36139(0xFFF472B6)))
                .method_10852(net.minecraft.class_2561.method_43470(msg)
                        .method_27694(s -> s.method_36139(0xFF9CA3AF)));
        showMessage(out);
        return 1;
    }

    /**
     * Returns the text typed after the command name, trimmed; the whole
     * input trimmed if the command name is not found.
     */
    private static String tsSuggestionText(String input, String cmd) {
        // Everything after the first occurrence of the command name is taken. Input without the
        // name is used whole.
        int idx = input.indexOf(cmd);
        if (idx >= 0) input = input.substring(idx + cmd.length());
        return input.trim();
    }

    /** Sends a message to the current TS3 channel and shows local confirmation. */
    private static int executeTsChannel(String rest) {
        // This command is refused with a notice while the chat bridge is off, before the message
        // is checked.
        if (!ModConfig.getInstance().chatBridge) {
            showMessage(net.minecraft.class_2561.method_43470(
                    "[TS] Chat bridge is disabled")
                    .method_27694(s -> s.method_36139(0xFF9CA3AF)));
            return 1;
        }
        rest = rest.trim();
        if (rest.isEmpty()) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Usage: /tschannel <message>")
                    .method_27694(s -> s.method_36139(0xFF9CA3AF)));
            return 1;
        }
        if (!tsClient.sendChannelMessage(rest)) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Not connected")
                    .method_27694(s -> s.method_36139(0xFFF87171)));
            return 1;
        }
        net.minecraft.class_5250 out = net.minecraft.class_2561.method_43473()
                .method_10852(net.minecraft.class_2561.method_43470(
                        "[TS] → " + tsClient.getCurrentChannelName() + ": ")
                        .method_27694(s -> s.method_36139(0xFF4FC3F7)))
                .method_10852(net.minecraft.class_2561.method_43470(rest)
                        .method_27694(s -> s.method_36139(0xFF9CA3AF)));
        showMessage(out);
        return 1;
    }

    private static int executeTsMessage(String rest) {
        if (!ModConfig.getInstance().chatBridge) {
            showMessage(net.minecraft.class_2561.method_43470(
                    "[TS] Chat bridge is disabled")
                    .method_27694(s -> s.method_36139(0xFF9CA3AF)));
            return 1;
        }
        rest = rest.trim();
        if (rest.isEmpty()) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Usage: /tsmsg <player> <message>")
                    .method_27694(s -> s.method_36139(0xFF9CA3AF)));
            return 1;
        }
        TsTarget target = resolveTsTarget(rest, "tspick");
        if (target == null) return 1;
        return sendTsMessageTo(target.clid(), target.nick(), target.msg());
    }

    private static int executeTsPoke(String rest) {
        rest = rest.trim();
        if (rest.isEmpty()) {
            showMessage(net.minecraft.class_2561.method_43470("[TS] Usage: /tspoke <player> <message>")
                    .method_27694(s -> s.method_36139(0xFF9CA3AF)));
            return 1;
        }
        TsTarget target = resolveTsTarget(rest, "tspickpoke");
        if (target == null) return 1;
        return sendTsPokeTo(target.clid(), target.nick(), target.msg());
    }

    /**
     * Effective toast duration for the current backlog: a small burst shows
     * for the full time, a larger backlog shortens the duration
     * proportionally, down to a readable floor.
     */
    private static long toastDuration(int backlog) {
        if (backlog <= 3) return TOAST_SHOW_MS;
        // Each queued toast beyond the burst removes 200 ms. For example, a backlog of 4 gives
        // 4200 ms and 10 gives 3000 ms, while 18 would give 1400 ms and is raised to the 1500 ms
        // floor. A backlog of 3 still gets the full 5000 ms, so the duration drops sharply at 4.
        return Math.max(TOAST_MIN_SHOW_MS, TOAST_SHOW_MS - 200L * backlog);
    }

    /**
     * Starts the queued toasts from a single queue, up to {@code cap}, with
     * the effective {@code duration}; stale ones are dropped, not played.
     *
     * @return the number of toasts actually started
     */
    private static int showToasts(long now, Queue<TSToast> queue, int cap, long duration) {
        int shown = 0;
        while (shown < cap && !queue.isEmpty()) {
            TSToast next = queue.poll();
            // The queue can be filled from other threads, so a null poll still ends the loop even
            // after the emptiness check.
            if (next == null) break;
            // Stale toasts are discarded without counting against the cap, so one tick can discard
            // any number of them.
            if (now - next.createdAt() > TOAST_STALE_MS) continue; // too old: drop
            next.resetTimer(duration);
            net.minecraft.class_310.method_1551().method_1566().method_1999(next);
            TSToast.markActive(next);
            shown++;
        }
        return shown;
    }

    /**
     * Shows a system chat message to the player (command feedback path).
     */
    private static void showMessage(net.minecraft.class_2561 component) {
        // When field_1724 is null the message is dropped, not queued.
        if (net.minecraft.class_310.method_1551().field_1724 != null) {
            net.minecraft.class_310.method_1551().field_1724.method_7353(component, false);
        }
    }
}
