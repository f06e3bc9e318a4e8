/*
 * Keeps one in-memory PlayerProfile per player UUID and stores each as pretty-printed JSON under
 * the world folder's viperllm/players directory. setServer must run before any profile is read or
 * written, because it sets the storage root that every path is resolved against. getProfile loads
 * profiles lazily into the shared concurrent map, and it creates and writes a default profile when
 * the file is absent or unusable. unloadProfile and saveAll write cached objects back, while
 * reloadProfile drops the cached copy unsaved and reads the file again.
 */
package viper.llm.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import viper.llm.ViperLLM;
import viper.llm.config.PlayerProfile;

public class PlayerProfileManager {
    private static final PlayerProfileManager INSTANCE = new PlayerProfileManager();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final ConcurrentHashMap<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private Path storageRoot;

    private PlayerProfileManager() {}

    public static PlayerProfileManager getInstance() {
        return INSTANCE;
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
        // This resolves to <world>/viperllm/players; createDirectories also succeeds when the
        // directory exists, and a failure is only logged, so later reads and writes fail one by
        // one.
        this.storageRoot = server.getWorldPath(LevelResource.ROOT).resolve("viperllm").resolve("players");
        try {
            Files.createDirectories(storageRoot);
        } catch (IOException e) {
            ViperLLM.LOGGER.error("Failed to create player profile storage directory", e);
        }
    }

    private Path getPlayerPath(UUID uuid) {
        return storageRoot.resolve(uuid.toString() + ".json");
    }

    public PlayerProfile getProfile(UUID uuid) {
        // loadProfile runs only for an uncached UUID, and its result, including a new default,
        // stays cached until unloadProfile or reloadProfile removes it.
        return profiles.computeIfAbsent(uuid, this::loadProfile);
    }

    private PlayerProfile loadProfile(UUID uuid) {
        Path path = getPlayerPath(uuid);
        if (Files.exists(path)) {
            try {
                String json = Files.readString(path, StandardCharsets.UTF_8);
                PlayerProfile loaded = gson.fromJson(json, PlayerProfile.class);
                // Gson returns null for an empty file; that case falls through to the default
                // without a backup, so the default then overwrites the file.
                if (loaded != null) return loaded;
            } catch (IOException | JsonParseException e) {
                ViperLLM.LOGGER.error("Failed to load profile for {}, backing it up and using defaults", uuid, e);
                try {
                    // The bad file is moved aside as <uuid>.json.bak, replacing any earlier
                    // backup, so that writing the default below does not destroy it.
                    Files.move(path, path.resolveSibling(uuid + ".json.bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    ViperLLM.LOGGER.error("Could not back up profile for {}", uuid, ex);
                }
            }
        }
        PlayerProfile profile = new PlayerProfile();
        saveProfile(uuid, profile);
        return profile;
    }

    public void saveProfile(UUID uuid, PlayerProfile profile) {
        try {
            String json = gson.toJson(profile);
            Files.writeString(getPlayerPath(uuid), json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ViperLLM.LOGGER.error("Failed to save profile for {}", uuid, e);
        }
    }

    public void saveAll() {
        for (Map.Entry<UUID, PlayerProfile> entry : profiles.entrySet()) {
            saveProfile(entry.getKey(), entry.getValue());
        }
    }

    public void unloadProfile(UUID uuid) {
        PlayerProfile profile = profiles.remove(uuid);
        if (profile != null) saveProfile(uuid, profile);
    }

    public boolean hasProfile(UUID uuid) {
        // Only the cache is checked, so a player whose file exists on disk but is not loaded
        // reports false.
        return profiles.containsKey(uuid);
    }

    public void reloadProfile(UUID uuid) {
        // In-memory changes since the last save are discarded, and the file's content is used
        // instead.
        profiles.remove(uuid);
        getProfile(uuid);
    }
}
