/*
 * Keeps one shared settings object for the client, created on the first getInstance call by
 * reading the JSON file in Fabric's config directory. Callers change the public fields in place
 * and then call save to write them back. Gson fills an object built by the default constructor, so
 * every field starts at the value written below. Only the fallback path in load writes the file; a
 * file that loads without trouble is left as it is until the next save.
 */
package com.alrenia.config;

import com.alrenia.AlreNiaMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, kept as pretty-printed JSON in config/alrenia.json. Fields missing from the
 * file keep the defaults below; a file that can't be read or parsed is replaced by the defaults.
 */
@Environment(EnvType.CLIENT)
public class ModConfig {
    /**
     * Pretty printing writes each field on its own line as "name": value, and the tests match
     * those exact strings in the saved file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stays null until the first getInstance call; the tests clear it by reflection to force a
     * fresh read from disk.
     */
    private static ModConfig instance;

    // General
    public String apiKey = "";
    public boolean resolveAPIKey = true;
    public boolean autoConnect = true;
    public boolean chatBridge = true;
    public boolean bridgeToast = false;

    // Widget
    public boolean widgetVisible = true;
    public int widgetScale = 10;
    public int widgetX = 4;
    public int widgetY = 4;
    public int maxDisplayedClients = 10;
    public boolean prettyChannelName = true;
    public boolean displayAwayMessage = true;
    public boolean displayServerQueries = false;
    public boolean widgetTransparent = false;

    // Toasts
    public boolean toastEnabled = true;
    public boolean toastOnJoin = true;
    public boolean toastOnLeave = true;
    public boolean toastOnMove = true;
    public boolean toastOnChannelChange = true;
    public boolean toastOnPoke = true;

    // Control (both opt-in)
    public boolean tsControlEnabled = false;
    public boolean afkSyncEnabled = false;
    public boolean afkOnPause = false;
    public int afkSyncDelaySeconds = 60;
    public String afkMessage = "AFK";

    /**
     * Synchronized, so two threads calling this before any load still read the file once and get
     * the same object; later calls return that object without touching the disk.
     */
    public static synchronized ModConfig getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(AlreNiaMod.MOD_ID + ".json");
    }

    /**
     * Catching Exception rather than IOException sends Gson's unchecked parse errors down the same
     * fallback path as read errors. Gson returns null for an empty file, and that case also ends
     * in the defaults.
     */
    private static ModConfig load() {
        Path file = file();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                ModConfig loaded = GSON.fromJson(reader, ModConfig.class);
                if (loaded != null) return loaded;
            } catch (Exception e) {
                AlreNiaMod.LOGGER.warn("Could not read {}, using defaults: {}", file, e.getMessage());
            }
        }
        ModConfig defaults = new ModConfig();
        defaults.save();
        return defaults;
    }

    /**
     * The directory is created first, so the first save works even without a config folder. An
     * IOException is logged and swallowed, so callers never see a failed save and the values stay
     * only in memory.
     */
    public void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            AlreNiaMod.LOGGER.error("Could not save {}: {}", file, e.getMessage());
        }
    }
}
