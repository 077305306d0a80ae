package com.alrenia.teamspeak;

import com.alrenia.AlreNiaMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Finds the ClientQuery API key where the TS3 client's ClientQuery plugin keeps it: the
 * "api_key=" line of clientquery.ini in the client's config folder.
 */
@Environment(EnvType.CLIENT)
public class TeamSpeakAuthenticator {

    /** Every distinct non-empty key found, Windows, Linux then macOS folder; empty when none. */
    public List<String> resolveApiKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Path dir : configDirs()) {
            Path ini = dir.resolve("clientquery.ini");
            if (!Files.isRegularFile(ini)) continue;
            try {
                for (String line : Files.readAllLines(ini, StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (!line.startsWith("api_key=")) continue;
                    String key = line.substring("api_key=".length()).trim();
                    if (!key.isEmpty()) keys.add(key);
                }
            } catch (IOException e) {
                // An unreadable file is skipped like a missing one.
                AlreNiaMod.LOGGER.warn("[TS3] Could not read {}: {}", ini, e.getMessage());
            }
        }
        return new ArrayList<>(keys);
    }

    private List<Path> configDirs() {
        List<Path> dirs = new ArrayList<>();
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isEmpty()) dirs.add(Paths.get(appData, "TS3Client"));
        String home = System.getProperty("user.home");
        dirs.add(Paths.get(home, ".ts3client"));
        dirs.add(Paths.get(home, "Library", "Application Support", "TeamSpeak 3"));
        return dirs;
    }
}
