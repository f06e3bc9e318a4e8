// Stand-in for Minecraft's MinecraftServer: one overworld, its players, recipes and advancements,
// and a server thread that runs the tasks handed to it.
package net.minecraft.server;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public abstract class MinecraftServer implements Executor {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Path worldPath;
    /**
     * Difficulty is fixed at normal here, while Minecraft keeps it in world data and lets it
     * change.
     */
    private final Difficulty difficulty = Difficulty.NORMAL;

    protected MinecraftServer(Path worldPath) { this.worldPath = worldPath; }

    @Override
    public void execute(Runnable task) { serverThread.execute(task); }

    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public WorldData getWorldData() { return () -> difficulty; }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    /** Stops the server thread once the tasks handed to it have run. */
    public void stopServer() {
        serverThread.shutdown();
    }
}
