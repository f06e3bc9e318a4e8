// Stand-in dedicated server: Minecraft can't be had here, so this does the host's part and no more.
// It loads the mods on the class path as Fabric does (fabric.mod.json: mixin configs, "main" entrypoints,
// the command registration event), runs one player in a small world, reads what the player types from
// standard input and prints what the player sees. The mod's pom starts it in run/ (it writes config/ and world/ there):
//   mvn -q compile exec:exec -Dplayer="<name> [op|player]"
// Input lines: /command, ?partial command (tab completion), stop, or anything else as a chat message.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class StandInServer extends MinecraftServer {
    /** The mixin handlers injected at the HEAD of stopServer. */
    private final List<Runnable> stopServerHead = new ArrayList<>();

    public StandInServer() {
        super(Paths.get("world"));
    }

    public ServerPlayer addPlayer(String name, boolean operator) {
        ServerPlayer player = new ServerPlayer(this, overworld(), name, operator ? 4 : 0);
        player.teleportTo(0.5, 64, 0.5);
        overworld().addFreshEntity(player);
        getPlayerList().getPlayers().add(player);
        return player;
    }

    /** Loads each fabric.mod.json on the class path: its mixins, its main entrypoints, then the command registration. */
    public void loadMods() throws Exception {
        ClassLoader loader = StandInServer.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = readJson(url.openStream());
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) loadMixins(loader, config.getAsString());
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("main")) {
                for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                    ((ModInitializer) loader.loadClass(main.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
        registerVanillaCommands(getCommands().getDispatcher());
        CommandRegistrationCallback.EVENT.invoker().register(getCommands().getDispatcher(), new CommandBuildContext() {},
                Commands.CommandSelection.DEDICATED);
    }

    private void loadMixins(ClassLoader loader, String configName) throws Exception {
        JsonObject config = readJson(loader.getResourceAsStream(configName));
        for (JsonElement name : config.getAsJsonArray("mixins")) {
            Class<?> mixin = loader.loadClass(config.get("package").getAsString() + "." + name.getAsString());
            var constructor = mixin.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            for (Method method : mixin.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                if (inject == null || !Arrays.asList(inject.method()).contains("stopServer")
                        || !inject.at()[0].value().equals("HEAD")) continue;
                method.setAccessible(true);
                stopServerHead.add(() -> {
                    try {
                        method.invoke(instance, new CallbackInfo());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        try (in) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Override
    public void stopServer() {
        stopServerHead.forEach(Runnable::run);
        super.stopServer();
    }

    /** The game-master commands a player needs to set the scene (permission level 2). */
    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        Predicate<CommandSourceStack> gamemaster = source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        dispatcher.register(Commands.literal("tp").requires(gamemaster)
                .then(Commands.argument("x", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                .then(Commands.argument("y", DoubleArgumentType.doubleArg(-64, 320))
                .then(Commands.argument("z", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                        .executes(ctx -> teleport(ctx, false))
                        .then(Commands.argument("yaw", DoubleArgumentType.doubleArg(-180, 180))
                        .then(Commands.argument("pitch", DoubleArgumentType.doubleArg(-90, 90))
                                .executes(ctx -> teleport(ctx, true))))))));
        dispatcher.register(Commands.literal("time").requires(gamemaster)
                .then(Commands.literal("set").then(Commands.argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                        .executes(ctx -> {
                            int time = IntegerArgumentType.getInteger(ctx, "time");
                            overworld().setDayTime(time);
                            ctx.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
                            return time;
                        }))));
        LiteralArgumentBuilder<CommandSourceStack> weather = Commands.literal("weather").requires(gamemaster);
        for (String kind : List.of("clear", "rain", "thunder")) {
            weather.then(Commands.literal(kind).executes(ctx -> {
                overworld().setWeatherParameters(0, 6000, !kind.equals("clear"), kind.equals("thunder"));
                ctx.getSource().sendSuccess(() -> Component.literal("Set the weather to " + kind), true);
                return 1;
            }));
        }
        dispatcher.register(weather);
    }

    private static int teleport(CommandContext<CommandSourceStack> ctx, boolean rotation) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;
        double x = DoubleArgumentType.getDouble(ctx, "x"), y = DoubleArgumentType.getDouble(ctx, "y"), z = DoubleArgumentType.getDouble(ctx, "z");
        player.teleportTo(x, y, z);
        if (rotation) {
            player.setYRot((float) DoubleArgumentType.getDouble(ctx, "yaw"));
            player.setXRot((float) DoubleArgumentType.getDouble(ctx, "pitch"));
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Teleported " + player.getScoreboardName() + " to " + x + ", " + y + ", " + z), true);
        return 1;
    }

    /** What the player typed, run on the server thread: a /command, or a chat message to everyone. */
    public void type(ServerPlayer player, String line) {
        CompletableFuture.runAsync(() -> {
            if (line.startsWith("/")) {
                getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.substring(1));
            } else {
                getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getScoreboardName() + "> " + line), false);
            }
        }, this).join();
    }

    /** Tab completion: the suggestions for a partial command (without its slash). */
    public List<String> suggest(ServerPlayer player, String partial) {
        var dispatcher = getCommands().getDispatcher();
        return CompletableFuture.supplyAsync(() -> dispatcher.getCompletionSuggestions(
                dispatcher.parse(partial, player.createCommandSourceStack())).join(), this).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Steve";
        boolean operator = args.length < 2 || !args[1].equals("player");
        StandInServer server = new StandInServer();
        ServerPlayer player = server.addPlayer(name, operator);
        player.setMessageListener(System.out::println);
        server.loadMods();
        System.out.println("Stand-in server running; " + name + (operator ? " (operator)" : "") + " joined. Type /commands, ?partial, chat, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.startsWith("?")) {
                System.out.println("Suggestions: " + String.join(" ", server.suggest(player, line.substring(1).replaceFirst("^/", ""))));
            } else if (!line.isBlank()) {
                server.type(player, line);
            }
        }
        server.stopServer();
        System.exit(0);
    }
}
