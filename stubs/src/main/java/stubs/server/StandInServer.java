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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.storage.LevelData;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class StandInServer extends MinecraftServer {
    /** The mixin handlers injected at the HEAD of stopServer. */
    private final List<Runnable> stopServerHead = new ArrayList<>();

    public StandInServer() {
        super(Paths.get("world"));
        buildWorld();
    }

    /**
     * A small flat world with something for each tool: a chest in front of the spawn, a sign before
     * (10, 64, 10) and an ender chest before (-10, 64, 10) (tp there, yaw 0, pitch 30), diamond ore
     * underground, a few mobs, recipes and advancements.
     */
    private void buildWorld() {
        ServerLevel level = overworld();
        level.setDayTime(1000);
        ChestBlockEntity chest = new ChestBlockEntity(new BlockPos(0, 64, 2));
        chest.setItem(0, new ItemStack(Items.IRON_INGOT, 12));
        chest.setItem(1, new ItemStack(Items.BREAD, 4));
        chest.setItem(5, new ItemStack(Items.TORCH, 16));
        place(Blocks.CHEST, chest);
        SignBlockEntity sign = new SignBlockEntity(new BlockPos(10, 64, 12));
        sign.setText(SignTextSlot.FRONT, signText("Welcome to spawn", "Be nice"));
        sign.setText(SignTextSlot.BACK, signText("No griefing"));
        place(Blocks.OAK_SIGN, sign);
        place(Blocks.ENDER_CHEST, new EnderChestBlockEntity(new BlockPos(-10, 64, 12)));
        level.setBlock(new BlockPos(3, 60, 5), Blocks.DIAMOND_ORE);
        level.setBlock(new BlockPos(-4, 58, 1), Blocks.IRON_ORE);
        spawn(EntityType.COW, 0.5, 3.5);
        spawn(EntityType.ZOMBIE, 5.5, -4.5);
        spawn(EntityType.ZOMBIE, 6.5, -4.5);
        spawn(EntityType.SHEEP, -6.5, 2.5);

        recipe(new ItemStack(Items.MACE, 1), Items.HEAVY_CORE, Items.BREEZE_ROD);
        recipe(new ItemStack(Items.TORCH, 4), Items.COAL, Items.STICK);
        recipe(new ItemStack(Items.STICK, 4), Items.OAK_PLANKS, Items.OAK_PLANKS);
        recipe(new ItemStack(Items.OAK_PLANKS, 4), Items.OAK_LOG);
        recipe(new ItemStack(Items.CRAFTING_TABLE, 1), Items.OAK_PLANKS, Items.OAK_PLANKS, Items.OAK_PLANKS, Items.OAK_PLANKS);
        getRecipeManager().getRecipes().add(new RecipeHolder<>(new SmeltingRecipe(Ingredient.of(Items.BEEF), new ItemStack(Items.COOKED_BEEF, 1))));
        for (String[] adv : new String[][] {{"story/root", "Minecraft"}, {"story/mine_stone", "Stone Age"}, {"story/smelt_iron", "Acquire Hardware"}}) {
            getAdvancements().getAllAdvancements().add(new AdvancementHolder(Identifier.withDefaultNamespace(adv[0]),
                    new Advancement(Optional.of(new DisplayInfo(Component.literal(adv[1]))))));
        }
    }

    private void place(Block block, BlockEntity blockEntity) {
        overworld().setBlock(blockEntity.getBlockPos(), block);
        overworld().setBlockEntity(blockEntity);
    }

    private static SignText signText(String... lines) {
        List<Component> messages = new ArrayList<>();
        for (int i = 0; i < 4; i++) messages.add(Component.literal(i < lines.length ? lines[i] : ""));
        return new SignText(messages);
    }

    private void spawn(EntityType<?> type, double x, double z) {
        Entity entity = new Entity(type, overworld());
        entity.teleportTo(x, 64, z);
        overworld().addFreshEntity(entity);
    }

    private void recipe(ItemStack result, Item... ingredients) {
        List<Ingredient> slots = Arrays.stream(ingredients).map(Ingredient::of).toList();
        getRecipeManager().getRecipes().add(new RecipeHolder<>(new ShapelessRecipe(result, slots)));
    }

    /** A player on the grass at spawn, looking at the chest, with a kit for the tools to find. */
    public ServerPlayer addPlayer(String name, boolean operator) {
        ServerPlayer player = new ServerPlayer(this, overworld(), name, operator ? 4 : 0);
        player.teleportTo(0.5, 64, 0.5);
        player.setXRot(30);
        player.setHealth(18);
        player.getFoodData().setFoodLevel(14);
        player.experienceLevel = 7;
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD, 1);
        Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        enchantments.put(Holder.of("sharpness", new Enchantment()), 3);
        enchantments.put(Holder.of("unbreaking", new Enchantment()), 2);
        sword.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(enchantments));
        player.setItemSlot(EquipmentSlot.MAINHAND, sword);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET, 1));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE, 1));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD, 1));
        player.getInventory().setItem(1, new ItemStack(Items.BREAD, 5));
        player.getInventory().setItem(2, new ItemStack(Items.COOKED_BEEF, 3));
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK, 1);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Diary"), name, 0,
                List.of(Filterable.passThrough(Component.literal("Day 1: found a cave")),
                        Filterable.passThrough(Component.literal("Day 2: diamonds!"))), true));
        player.getInventory().setItem(3, book);
        player.getInventory().setItem(9, new ItemStack(Items.TORCH, 32));
        ((SimpleContainer) player.getEnderChestInventory()).setItem(0, new ItemStack(Items.DIAMOND, 3));
        player.addEffect(new MobEffectInstance(Holder.of("speed", new MobEffect()), 1800, 1));
        player.getStats().setValue(Stats.CUSTOM.get(Stats.DEATHS), 2);
        player.getStats().setValue(Stats.CUSTOM.get(Stats.MOB_KILLS), 12);
        player.getStats().setValue(Stats.CUSTOM.get(Stats.DAMAGE_DEALT), 150);
        player.getStats().setValue(Stats.CUSTOM.get(Stats.DAMAGE_TAKEN), 80);
        player.getStats().setValue(Stats.CUSTOM.get(Stats.PLAY_TIME), 90000);
        player.getStats().setValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM), 123456);
        getAdvancements().getAllAdvancements().stream().skip(1).findFirst().ifPresent(player.getAdvancements()::award);
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(new LevelData.RespawnData(new BlockPos(10, 64, -5)), false));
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
                // Each mixins entry must be a plain string here, while Fabric Loader also accepts
                // objects naming a config and an environment.
                for (JsonElement config : mod.getAsJsonArray("mixins")) loadMixins(loader, config.getAsString());
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            // Only "main" entrypoints run; Fabric Loader on a dedicated server also runs "server"
            // entrypoints, which are ignored here.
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
        // Only the config's "mixins" array is read; Mixin also applies its "server" array on a
        // dedicated server, which is skipped here.
        for (JsonElement name : config.getAsJsonArray("mixins")) {
            Class<?> mixin = loader.loadClass(config.get("package").getAsString() + "." + name.getAsString());
            var constructor = mixin.getDeclaredConstructor();
            constructor.setAccessible(true);
            // The mixin class is built as a separate object and its handlers run on that object,
            // whereas Mixin merges handlers into the target class so they run on the server
            // itself.
            Object instance = constructor.newInstance();
            for (Method method : mixin.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                // Only @Inject handlers naming stopServer at HEAD are kept, judged by the first
                // @At alone; any other injection in the mixin is never applied.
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
        // Handlers run before the normal shutdown, as a HEAD injection would, each getting its own
        // new CallbackInfo.
        stopServerHead.forEach(Runnable::run);
        super.stopServer();
    }

    /** The game-master commands a player needs to set the scene (permission level 2). */
    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        Predicate<CommandSourceStack> gamemaster = source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        // Unlike vanilla /tp, this takes only absolute coordinates and moves only the executing
        // player, with no targets and no ~ or ^ notation; y must lie in -64 to 320.
        dispatcher.register(Commands.literal("tp").requires(gamemaster)
                .then(Commands.argument("x", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                .then(Commands.argument("y", DoubleArgumentType.doubleArg(-64, 320))
                .then(Commands.argument("z", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                        .executes(ctx -> teleport(ctx, false))
                        .then(Commands.argument("yaw", DoubleArgumentType.doubleArg(-180, 180))
                        .then(Commands.argument("pitch", DoubleArgumentType.doubleArg(-90, 90))
                                .executes(ctx -> teleport(ctx, true))))))));
        // Only /time set with a number exists here; vanilla also has add, query and named times
        // such as day.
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
                // The weather keeps a fixed duration here; vanilla /weather also takes an optional
                // duration argument.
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
                // Chat goes out as an unsigned system line "<name> text" instead of vanilla's
                // signed player chat, and then the Fabric chat event fires.
                getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getScoreboardName() + "> " + line), false);
                ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new PlayerChatMessage(line), player,
                        new ChatType.Bound(Component.literal(player.getScoreboardName())));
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
        // Typing stop ends the loop and shuts down directly instead of running a /stop command.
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
