/*
 * Relays a player's chat to the player's active LLM instance and runs a loop that lets the model
 * call in-game "tools" before it gives its final answer. processMessage records the message and
 * builds a context list with a system prompt followed by stored memory, then hands that list to
 * runToolLoop. Each model reply is checked for its first @name pattern. A match runs executeTool
 * on the server thread, appends the result to the same context list and asks the model again, up
 * to MAX_TOOL_DEPTH rounds. The final text is formatted, sent to the player or broadcast, stored
 * as assistant memory unless it is an error, and memory compaction is then checked.
 */
package viper.llm.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import viper.llm.ViperLLM;
import viper.llm.config.ChatMessage;
import viper.llm.config.InstanceSettings;
import viper.llm.config.LLMInstance;
import viper.llm.config.PlayerProfile;
import viper.llm.config.ViperLLMConfig;
import viper.llm.config.ViperLLMConstants;
import viper.llm.network.LLMHttpClient;
import viper.llm.util.GameContextProvider;
import viper.llm.util.RecipeIndex;
import viper.llm.util.TextFormatter;

/**
 * Chat message processing pipeline with integrated tool system.
 * Uses plain text @tool_name <argument> format - no special delimiters.
 *
 * Examples the AI writes:
 *   @search_recipes cake
 *   @inventory
 *   @player_stats
 *   @tools
 */
public class ChatPipeline {
    /**
     * The instance is created eagerly and shared by every chat. The class keeps no per-call state
     * in fields, so each call carries its own context list.
     */
    private static final ChatPipeline INSTANCE = new ChatPipeline();

    // Matches "@tool argument..." or a bare "@tool"
    private static final Pattern TOOL_PATTERN =
            Pattern.compile("@(\\w+)\\s+(.+)|@(\\w+)\\b");

    /**
     * Caps tool rounds per message. With depth starting at 0, tools run at depths 0 through 4,
     * giving at most five tool calls and six LLM requests. A reply that still contains a tool call
     * at depth 5 is returned as the final answer with its @ text intact.
     */
    private static final int MAX_TOOL_DEPTH = 5;

    /**
     * The private constructor means getInstance is the only way to obtain the pipeline.
     */
    private ChatPipeline() {}

    public static ChatPipeline getInstance() {
        return INSTANCE;
    }

    /**
     * Entry point for one player message. Returns at once, and the reply arrives later through the
     * future chain. mediaUrl may be null or empty when nothing is attached.
     */
    public void processMessage(ServerPlayer player, MinecraftServer server,
                               PlayerProfile profile, String message, String mediaUrl) {
        // Without an active instance nothing is recorded or sent to the LLM; the player only gets
        // the configure hint.
        LLMInstance active = profile.getActiveInstance();
        if (active == null) {
            sendFeedback(player, "\u00a7cNo active LLM instance configured. Use /llm configure");
            return;
        }

        // The raw message is recorded before the context is built. The media note added below goes
        // to the LLM but is not stored in memory.
        MemoryManager.getInstance().appendMessage(profile, "user", message);
        List<ChatMessage> context = buildContext(active, profile);

        String cleanMessage = message;
        // For example, "what is this" with a URL becomes "what is this [Attached media: <url>]".
        if (mediaUrl != null && !mediaUrl.isEmpty())
            cleanMessage = message + " [Attached media: " + mediaUrl + "]";

        // The loop starts at depth 0. The consumer runs on the server executor, so chat output,
        // broadcasting and memory updates happen on the server thread.
        runToolLoop(player, server, profile, active, context, cleanMessage, mediaUrl, 0)
                .thenAcceptAsync(finalResponse -> {
                    // A null or empty final answer ends silently, with nothing stored or shown.
                    if (finalResponse == null || finalResponse.isEmpty()) return;

                    // The section-sign red prefix marks the error strings built in this class,
                    // such as the empty-response text. Those replies are still shown to the player
                    // but are kept out of assistant memory.
                    boolean isError = finalResponse.startsWith("\u00a7c");

                    if (!isError) profile.addMemory("assistant", finalResponse);

                    String prefix = active.getSettings().getChatPrefix();
                    String color = active.getSettings().getResponseColor();
                    String formatted = TextFormatter.formatResponse(finalResponse, prefix, color);

                    // Any chat mode other than exactly "GLOBAL", including null, replies only to
                    // the sender. GLOBAL broadcasts to every player. When server is null in GLOBAL
                    // mode, nothing is sent.
                    if (!"GLOBAL".equals(profile.getChatMode()))
                        sendFeedback(player, formatted);
                    else if (server != null)
                        server.getPlayerList().broadcastSystemMessage(Component.literal(formatted), false);

                    ViperLLM.LOGGER.info("{}[{}] {}", prefix, profile.getActiveInstanceId(), finalResponse);

                    // Compaction is checked after the assistant turn is stored, so the new answer
                    // counts toward the limit.
                    MemoryManager.getInstance().checkAndCompact(profile);
                }, server)
                .exceptionally(throwable -> {
                    ViperLLM.LOGGER.error("Chat pipeline error", throwable);
                    sendFeedback(player, "\u00a7cAn error occurred processing your message.");
                    return null;
                });
    }

    /**
     * Recursive request loop. Each round sends userMessage with the shared context. When the reply
     * holds a tool call and depth is under the cap, it runs the tool, appends the exchange to
     * context, and recurses with depth + 1. Otherwise the reply becomes the final answer. The
     * context list is changed in place, so later rounds see earlier tool results.
     */
    private CompletableFuture<String> runToolLoop(ServerPlayer player, MinecraftServer server,
                                                  PlayerProfile profile, LLMInstance active,
                                                  List<ChatMessage> context, String userMessage, String mediaUrl, int depth) {
        return LLMHttpClient.getInstance().sendMessage(active, userMessage, context, mediaUrl)
                .thenCompose(response -> {
                    // This string starts with the red prefix, so processMessage shows it but does
                    // not store it.
                    if (response == null || response.isEmpty())
                        return CompletableFuture.completedFuture("\u00a7cNo response received from LLM.");

                    // Only the first @name in the reply is used, so a reply naming two tools runs
                    // just the first.
                    String toolCall = extractToolCall(response);

                    if (toolCall != null && depth < MAX_TOOL_DEPTH) {
                        // The tool name is a run of word characters and never contains a colon, so
                        // splitting at the first colon keeps any colons inside the arguments. For
                        // example, "command:time set day" gives "command" and "time set day".
                        String[] parts = toolCall.split(":", 2);
                        String toolName = parts[0].trim();
                        String toolArgs = parts.length > 1 ? parts[1].trim() : "";

                        ViperLLM.LOGGER.info("Tool call #{}: {} args: {}", depth + 1, toolName, toolArgs);

                        // The tool reads world and player state, so it is moved onto the server
                        // executor instead of running on whatever thread completed the HTTP
                        // future.
                        return CompletableFuture
                                .supplyAsync(() -> executeTool(toolName, toolArgs, server, player, active, profile), server)
                                .thenCompose(toolResult -> {
                                    // Text before the first '@' is kept as the assistant's turn.
                                    // "Let me check. @inventory" stores "Let me check.", while a
                                    // reply that begins with the tool call adds no assistant
                                    // message.
                                    int toolIdx = response.indexOf("@");
                                    String beforeTool = toolIdx >= 0
                                            ? response.substring(0, toolIdx).trim()
                                            : response.trim();
                                    if (!beforeTool.isEmpty()) context.add(new ChatMessage("assistant", beforeTool));
                                    // The tool output goes back to the model as a user message
                                    // whose header names the tool, for example "[TOOL RESULT:
                                    // biome]" followed by a newline and the result.
                                    context.add(new ChatMessage("user", "[TOOL RESULT: " + toolName + "]\n" + toolResult));
                                    // The follow-up request passes an empty user message and no
                                    // media. The new information is carried only by the context
                                    // entries just added.
                                    return runToolLoop(player, server, profile, active, context, "", null, depth + 1);
                                });
                    }

                    // Reached when there is no tool call or when the depth cap is hit. The reply
                    // is returned unchanged.
                    return CompletableFuture.completedFuture(response);
                });
    }

    private String extractToolCall(String response) {
        Matcher m = TOOL_PATTERN.matcher(response);
        if (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(3);
            String args = m.group(2) != null ? m.group(2).trim() : "";
            return name + ":" + args;
        }
        return null;
    }

    /**
     * Normalizes model-written arguments for the lookup tools. Anything inside angle brackets is
     * dropped along with the brackets; quotes, backticks, asterisks and tildes are removed; and
     * any other character that is not a word character, whitespace or slash is removed. For
     * example, "**\"iron_ingot\"**!" becomes "iron_ingot", while "<cake>" becomes empty.
     */
    private static String cleanArgs(String args) {
        return args
                .replaceAll("<[^>]+>", "")
                .replaceAll("[\"']", "")
                .replaceAll("[`*~]", "")
                .replaceAll("[^\\w\\s/]", "")
                .trim();
    }

    /**
     * Returns the text up to the first space, after turning punctuation other than slash and colon
     * into spaces. "oak planks" gives "oak", and an all-punctuation input gives "".
     */
    private static String firstWord(String input) {
        String cleaned = input.replaceAll("[^\\w\\s/:]", " ").trim();
        int space = cleaned.indexOf(' ');
        return space < 0 ? cleaned : cleaned.substring(0, space);
    }

    /**
     * Runs one tool on the server thread and always returns a text result, including for unknown
     * names and missing arguments. These texts go to the model, not directly to the player.
     */
    private String executeTool(String toolName, String args, MinecraftServer server,
                               ServerPlayer player, LLMInstance active, PlayerProfile profile) {
        InstanceSettings settings = active.getSettings();
        var level = player.level();
        var pos = player.blockPosition();

        // The lookup tools use the cleaned arguments. The command tool below works from the raw
        // args so that command syntax survives.
        String clean = cleanArgs(args);

        // Tool names match case-insensitively, so "@Inventory" and "@inventory" are the same tool.
        switch (toolName.toLowerCase()) {
            case "search_recipes": {
                if (!settings.isContextRecipes()) return "[Recipe data disabled]";
                String term = firstWord(clean);
                if (term.isEmpty()) return "Please specify an item name. Example: @search_recipes mace";
                // The index is built before every search; the search then returns at most the
                // configured recipe count.
                RecipeIndex.getInstance().build(server);
                return RecipeIndex.getInstance().search(term, settings.getContextMaxRecipes());
            }
            case "get_player_stats", "player_stats": {
                return GameContextProvider.getPlayerStats(player, settings);
            }
            case "get_inventory", "inventory": {
                return GameContextProvider.getInventory(player, settings);
            }
            case "search_items": {
                String term = firstWord(clean);
                if (term.isEmpty()) return "Please specify a search term. Example: @search_items diamond";

                // Performs a case-sensitive substring test on the item key path without its
                // namespace. "diamond" matches "diamond" and "diamond_sword". Results stop at 30
                // names in registry order, and the count shown is after that limit.
                var items = net.minecraft.core.registries.BuiltInRegistries.ITEM.stream()
                        .filter(item -> net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getKey(item).getPath().contains(term))
                        .limit(30)
                        .map(item -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath())
                        .toList();
                if (items.isEmpty()) return "No items found matching '" + term + "'.";
                return "Found " + items.size() + " item(s): " + String.join(", ", items);
            }
            case "search_blocks": {
                String term = firstWord(clean);
                if (term.isEmpty()) return "Please specify a search term. Example: @search_blocks stone";

                var blocks = net.minecraft.core.registries.BuiltInRegistries.BLOCK.stream()
                        .filter(block -> net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                .getKey(block).getPath().contains(term))
                        .limit(30)
                        .map(block -> net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).getPath())
                        .toList();
                if (blocks.isEmpty()) return "No blocks found matching '" + term + "'.";
                return "Found " + blocks.size() + " block(s): " + String.join(", ", blocks);
            }
            case "biome": {
                // Reports the biome key path, such as "plains", or "unknown" when the holder has
                // no key.
                String name = level.getBiome(pos).unwrapKey()
                        .map(k -> k.identifier().getPath()).orElse("unknown");
                return "Biome: " + name + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
            }
            case "time": {
                // Reduces the clock to a tick within the day (0 to 23999). Ticks below 12000 are
                // Day, 12000 to 12999 Sunset, 13000 to 22999 Night, and the rest Sunrise.
                long time = level.getOverworldClockTime() % 24000;
                String phase;
                if (time < 12000) phase = "Day";
                else if (time < 13000) phase = "Sunset";
                else if (time < 23000) phase = "Night";
                else phase = "Sunrise";
                // Tick 0 corresponds to 06:00, hence the +6 hour shift. Tick 18000 gives 18 + 6 =
                // 24, which wraps to 00:00.
                int hours = (int)(time / 1000 + 6) % 24;
                // Each 1000-tick hour maps onto 60 minutes. Tick 6500 gives 500 * 60 / 1000 = 30,
                // so the time reads 12:30.
                int m = (int)((time % 1000) * 60 / 1000);
                return "Time: " + String.format("%02d:%02d", hours, m) + " (" + phase + ")";
            }
            case "weather": {
                if (level.isThundering()) return "Weather: thunderstorm";
                if (level.isRaining()) return "Weather: rain";
                return "Weather: clear";
            }
            case "difficulty": {
                return "Difficulty: " + server.getWorldData().getDifficulty().getSerializedName();
            }
            case "effects": {
                var effects = player.getActiveEffects();
                if (effects.isEmpty()) return "No active effects.";
                List<String> lines = new java.util.ArrayList<>();
                for (var e : effects) {
                    String name = e.getEffect().unwrapKey()
                            .map(k -> k.identifier().getPath()).orElse("unknown");
                    int ticks = e.getDuration();
                    // Duration is in ticks at 20 per second. 3700 ticks is 185 s, shown as "3m
                    // 5s".
                    String timeStr = (ticks / 20 / 60) + "m " + (ticks / 20 % 60) + "s";
                    // The amplifier is zero-based, so an amplifier of 1 is reported as level 2.
                    lines.add(name + " " + (e.getAmplifier() + 1) + " (" + timeStr + " remaining)");
                }
                return "Effects:\n" + String.join("\n", lines);
            }
            case "look": {
                // Casts a 50-block ray from the eyes along the view. The false flag leaves fluids
                // out, so the ray passes through water to the block behind it.
                var hit = player.pick(50.0D, 0.0F, false);
                if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    BlockHitResult blockHit = (BlockHitResult) hit;
                    BlockPos targetPos = blockHit.getBlockPos();
                    String blockName = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                            .getKey(level.getBlockState(targetPos).getBlock()).getPath();
                    return "Looking at: " + blockName + " at "
                            + targetPos.getX() + " " + targetPos.getY() + " " + targetPos.getZ();
                }
                return "Not looking at any block.";
            }
            case "standing": {
                // blockPosition is the block at the player's feet, so the block one below it is
                // the one stood on.
                BlockPos below = pos.below();
                String blockName = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(level.getBlockState(below).getBlock()).getPath();
                return "Standing on: " + blockName + " at "
                        + below.getX() + " " + below.getY() + " " + below.getZ();
            }
            case "spawn": {
                // A null config means the player has no personal respawn point. A forced flag is
                // reported as set by command.
                var config = player.getRespawnConfig();
                if (config != null) {
                    var spawn = config.respawnData().pos();
                    boolean isForced = config.forced();
                    return "Respawn point: " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ()
                            + (isForced ? " (set by command)" : " (bed or respawn anchor)");
                }
                return "No respawn point set.";
            }
            case "nearby": {
                Vec3 eyePos = player.getEyePosition();
                Vec3 lookVec = player.getLookAngle();
                Vec3 endPos = eyePos.add(lookVec.scale(50.0D));
                // Only entities inside the player's box grown by 20 blocks on every side are
                // considered. The look ray below is therefore limited to these entities even
                // though it is 50 blocks long.
                var searchBb = player.getBoundingBox().inflate(20.0D);

                List<net.minecraft.world.entity.Entity> all = new java.util.ArrayList<>(
                        level.getEntities(player, searchBb));
                // Drops the player in case the query returned it, so the player is neither counted
                // nor picked as the target.
                all.removeIf(e -> e == player);

                // Find what entity the player is looking at
                net.minecraft.world.entity.Entity lookingAt = null;
                double lookingDist = Double.MAX_VALUE;
                for (var e : all) {
                    // Only entity bounding boxes are tested against the eye-to-50-block segment;
                    // blocks along the way are not checked.
                    var clipHit = e.getBoundingBox().clip(eyePos, endPos);
                    if (clipHit.isPresent()) {
                        // Among entities the ray passes through, the nearest by squared distance
                        // wins. The squared value is kept here and rooted only for display.
                        double d = e.distanceToSqr(player);
                        if (d < lookingDist) { lookingDist = d; lookingAt = e; }
                    }
                }

                if (all.isEmpty() && lookingAt == null) return "No nearby entities within 20 blocks.";

                StringBuilder sb = new StringBuilder();
                if (lookingAt != null) {
                    String name = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                            .getKey(lookingAt.getType()).getPath();
                    sb.append("You are looking at: ").append(name);
                    // A squared distance of 16.0 is shown as "4.0 blocks away".
                    sb.append(" (").append(String.format("%.1f", Math.sqrt(lookingDist))).append(" blocks away)\n");
                    all.remove(lookingAt);
                }
                if (!all.isEmpty()) {
                    // Counts the remaining entities by type path. The lines follow the map's
                    // iteration order and are not sorted.
                    Map<String, Long> counts = all.stream()
                            .collect(java.util.stream.Collectors.groupingBy(
                                    e -> net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath(),
                                    java.util.stream.Collectors.counting()));
                    sb.append("Other nearby entities (20 blocks):\n");
                    for (Map.Entry<String, Long> entry : counts.entrySet())
                        sb.append("  ").append(entry.getValue()).append("x ").append(entry.getKey()).append("\n");
                }
                String result = sb.toString().trim();
                if (result.isEmpty()) return "No nearby entities within 20 blocks.";
                return result;
            }
            case "enchant": {
                var held = player.getMainHandItem();
                if (held.isEmpty()) return "Not holding any item.";

                // Returns early for an empty hand and for an item with no enchantments. Otherwise
                // each enchantment is listed as its key path followed by its level.
                var enchants = EnchantmentHelper.getEnchantmentsForCrafting(held);
                if (enchants.isEmpty()) return "No enchantments on held item.";

                List<String> lines = new java.util.ArrayList<>();
                for (var entry : enchants.entrySet()) {
                    String name = entry.getKey().unwrapKey()
                            .map(k -> k.identifier().getPath()).orElse("unknown");
                    lines.add(name + " " + entry.getIntValue());
                }
                return "Enchantments on " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem()).getPath() + ":\n"
                        + String.join("\n", lines);
            }
            case "stats": {
                var stats = player.getStats();
                List<String> lines = new java.util.ArrayList<>();

                var custom = net.minecraft.stats.Stats.CUSTOM;
                // Reads the player's vanilla custom statistics. The raw values are shown as
                // stored, and damage stats use the game's own units.
                lines.add("Deaths: " + stats.getValue(custom.get(net.minecraft.stats.Stats.DEATHS)));
                lines.add("Damage dealt: " + stats.getValue(custom.get(net.minecraft.stats.Stats.DAMAGE_DEALT)));
                lines.add("Damage taken: " + stats.getValue(custom.get(net.minecraft.stats.Stats.DAMAGE_TAKEN)));
                lines.add("Mob kills: " + stats.getValue(custom.get(net.minecraft.stats.Stats.MOB_KILLS)));

                int ticksPlayed = stats.getValue(custom.get(net.minecraft.stats.Stats.PLAY_TIME));
                // PLAY_TIME counts ticks. 90000 ticks is 4500 s, shown as "1h 15m".
                lines.add("Play time: " + (ticksPlayed / 20 / 3600) + "h " + (ticksPlayed / 20 / 60 % 60) + "m");

                // WALK_ONE_CM counts centimetres, and integer division by 100 gives whole metres,
                // so 12345 becomes 123.
                long walked = stats.getValue(custom.get(net.minecraft.stats.Stats.WALK_ONE_CM)) / 100;
                lines.add("Walked: " + walked + "m");

                return "Statistics:\n" + String.join("\n", lines);
            }
            case "advancements": {
                var advManager = server.getAdvancements();
                var advProgress = player.getAdvancements();

                // Lists completed advancements in manager order, stopping at 30. The count shown
                // is therefore at most 30.
                List<String> done = advManager.getAllAdvancements().stream()
                        .filter(adv -> advProgress.getOrStartProgress(adv).isDone())
                        .limit(30)
                        .map(adv -> {
                            var display = adv.value().display();
                            // Advancements without display info are shown by their id path instead
                            // of a title.
                            return display.map(d -> d.title().getString()).orElse(adv.id().getPath());
                        })
                        .toList();

                if (done.isEmpty()) return "No advancements completed.";
                return "Completed advancements (" + done.size() + "):\n" + String.join("\n", done);
            }
            case "command": {
                // Both the server-wide switch and the per-player switch must be on, checked in
                // that order.
                if (!ViperLLMConfig.getInstance().isAllowCommandExecution())
                    return "Command execution is disabled in server config.";
                if (!profile.isAllowCommandExecution())
                    return "Command execution is disabled for this player. Use /llm commands to enable it.";
                // Starts from the raw args so spaces, colons and brackets in the command are kept.
                // It strips angle-bracket spans, code fences, backticks and one leading slash, so
                // "`/time set day`" becomes "time set day".
                String command = args.replaceAll("<[^>]+>", "").replace("```", "").replace("`", "").trim();
                if (command.startsWith("/")) command = command.substring(1).trim();
                if (command.isEmpty()) return "No command specified.";

                try {
                    // Runs as the player's own command source with that player's permission level.
                    // The returned text does not reflect whether the command itself succeeded,
                    // only that no exception reached this catch.
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
                    return "Command executed with the owner's permission level.";
                } catch (Exception e) {
                    return "Command failed: " + e.getMessage();
                }
            }
            case "read_book": {
                // Looks in the main hand, then the off hand, then inventory slots in index order,
                // and uses the first written or writable book found.
                ItemStack book = getBookFromPlayer(player);
                if (book == null) return "No book found in your inventory or hands.";
                StringBuilder sb = new StringBuilder();
                WrittenBookContent written = book.get(DataComponents.WRITTEN_BOOK_CONTENT);
                if (written != null) {
                    sb.append("Title: ").append(written.title().raw());
                    sb.append("\nAuthor: ").append(written.author());
                    sb.append("\nPages (").append(written.pages().size()).append("):\n");
                    int p = 1;
                    for (net.minecraft.server.network.Filterable<net.minecraft.network.chat.Component> page : written.pages()) {
                        // The length check happens before each page is appended, so output can
                        // exceed 2000 characters by up to one page before truncation is noted.
                        if (sb.length() > 2000) { sb.append("\n... (truncated)"); break; }
                        sb.append("Page ").append(p++).append(": ").append(page.raw().getString()).append("\n");
                    }
                } else {
                    WritableBookContent writable = book.get(DataComponents.WRITABLE_BOOK_CONTENT);
                    if (writable != null) {
                        sb.append("Unfinished book.\nPages (").append(writable.pages().size()).append("):\n");
                        int p = 1;
                        for (net.minecraft.server.network.Filterable<String> page : writable.pages()) {
                            if (sb.length() > 2000) { sb.append("\n... (truncated)"); break; }
                            sb.append("Page ").append(p++).append(": ").append(page.raw()).append("\n");
                        }
                    }
                }
                // Empty only when the stack has neither a written nor a writable content
                // component. A written book with no pages still reports its title.
                if (sb.isEmpty()) return "Book appears to be empty.";
                return sb.toString();
            }
            case "chest_inv": {
                // Containers must be within 5 blocks. A block hit takes priority, and entities are
                // checked only when the ray hits no block.
                var hit = player.pick(5.0D, 0.0F, false);
                if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    BlockHitResult bh = (BlockHitResult) hit;
                    BlockPos targetPos = bh.getBlockPos();
                    BlockEntity be = level.getBlockEntity(targetPos);
                    if (be == null) return "No block entity at that position.";
                    // Ender chest contents belong to each player, so the player's own ender
                    // inventory is shown rather than anything held by the block entity.
                    if (be instanceof EnderChestBlockEntity) {
                        Container echest = player.getEnderChestInventory();
                        return formatInventory("Ender Chest", echest);
                    }
                    if (be instanceof Container) {
                        String blockName = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                .getKey(level.getBlockState(targetPos).getBlock()).getPath();
                        return formatInventory(blockName, (Container) be);
                    }
                    String name = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                            .getKey(level.getBlockState(targetPos).getBlock()).getPath();
                    return "The " + name + " does not have an inventory.";
                }
                // Check for entity container (minecart, boat with chest)
                Vec3 eye = player.getEyePosition();
                // The fallback looks for container entities near the eyes.
                Vec3 look = player.getLookAngle();
                Vec3 end = eye.add(look.scale(5.0D));
                for (var e : level.getEntities(player, player.getBoundingBox().inflate(5.0D))) {
                    // This is an axis-aligned box overlap with the box spanned by the eye and the
                    // point 5 blocks ahead, not a ray test. The first container entity in
                    // iteration order that overlaps is reported.
                    if (e.getBoundingBox().intersects(eye, end)) {
                        if (e instanceof Container mc) {
                            String name = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                                    .getKey(e.getType()).getPath();
                            return formatInventory(name, mc);
                        }
                    }
                }
                return "Not looking at any container.";
            }
            case "find_block": {
                String term = firstWord(clean);
                if (term.isEmpty()) return "Specify a block name. Example: @find_block diamond_ore";
                // Scans a cube of side 2 * radius + 1 around the feet block on the server thread.
                // A radius of 16 reads 33^3 = 35937 block states.
                int radius = ViperLLMConfig.getInstance().getFindBlockRadius();
                var searchPos = new BlockPos.MutableBlockPos();
                BlockPos nearest = null;
                double nearestDist = Double.MAX_VALUE;
                int px = pos.getX(), py = pos.getY(), pz = pos.getZ();
                for (int dx = -radius; dx <= radius; dx++)
                    for (int dy = -radius; dy <= radius; dy++)
                        for (int dz = -radius; dz <= radius; dz++) {
                            searchPos.set(px + dx, py + dy, pz + dz);
                            String blockName = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                    .getKey(level.getBlockState(searchPos).getBlock()).getPath();
                            // Uses the same case-sensitive substring test as the registry
                            // searches, so "diamond" also matches "deepslate_diamond_ore".
                            if (blockName.contains(term)) {
                                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                                // Strict less-than keeps the first match found at a given
                                // distance, and the scan runs from the most negative offsets
                                // upward.
                                if (dist < nearestDist) {
                                    nearestDist = dist;
                                    // A fresh BlockPos is stored because searchPos is reused and
                                    // changes on every iteration.
                                    nearest = new BlockPos(px + dx, py + dy, pz + dz);
                                }
                            }
                        }
                if (nearest == null) return "No block matching '" + term + "' found within " + radius + " blocks.";
                return "Nearest " + term + " at "
                        + nearest.getX() + " " + nearest.getY() + " " + nearest.getZ()
                        + " (" + String.format("%.1f", nearestDist) + " blocks away)";
            }
            case "look_around": {
                // Biome
                var biome = level.getBiome(pos);
                // Combines several single tools into one report: biome, position, day phase with
                // raw tick, weather, sky light, ground block and entities within 10 blocks.
                String biomeName = biome.unwrapKey()
                        .map(k -> k.identifier().getPath()).orElse("unknown");
                // Time
                long time = level.getOverworldClockTime() % 24000;
                String phase;
                // Uses the same phase boundaries as the time tool.
                if (time < 12000) phase = "Day";
                else if (time < 13000) phase = "Sunset";
                else if (time < 23000) phase = "Night";
                else phase = "Sunrise";
                // Weather
                String weather;
                if (level.isThundering()) weather = "thunderstorm";
                else if (level.isRaining()) weather = "rain";
                else weather = "clear";
                // Light
                int skyLight = level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos);
                // Ground block
                String ground = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(level.getBlockState(pos.below()).getBlock()).getPath();
                // Nearby entities
                List<net.minecraft.world.entity.Entity> entities = level.getEntities(player,
                        player.getBoundingBox().inflate(10.0D));
                // Removes the player in case the query returned it, so it never appears in the
                // counts.
                entities.removeIf(e -> e == player);
                StringBuilder sb = new StringBuilder();
                sb.append("Biome: ").append(biomeName);
                sb.append("\nPosition: ").append(pos.getX()).append(" ").append(pos.getY()).append(" ").append(pos.getZ());
                // Shows the tick within the day (0 to 23999), not a clock time like the time tool
                // does.
                sb.append("\nTime: ").append(phase).append(" (tick ").append(time).append(")");
                sb.append("\nWeather: ").append(weather);
                sb.append("\nLight level: ").append(skyLight);
                sb.append("\nStanding on: ").append(ground);
                // Entity counts are joined on one line with a comma after each. The setLength call
                // below removes the final comma, which is present only inside this branch.
                if (!entities.isEmpty()) {
                    Map<String, Long> counts = entities.stream()
                            .collect(java.util.stream.Collectors.groupingBy(
                                    e -> net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath(),
                                    java.util.stream.Collectors.counting()));
                    sb.append("\nNearby entities (10 blocks):");
                    for (Map.Entry<String, Long> entry : counts.entrySet()) {
                        sb.append(" ").append(entry.getValue()).append("x ").append(entry.getKey()).append(",");
                    }
                    sb.setLength(sb.length() - 1); // remove trailing comma
                }
                return sb.toString();
            }
            case "read_sign": {
                // A sign must be within 5 blocks and be the block hit, since entities are not
                // considered here.
                var hit = player.pick(5.0D, 0.0F, false);
                if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK)
                    return "Not looking at a sign.";
                BlockPos targetPos = ((BlockHitResult) hit).getBlockPos();
                BlockEntity be = level.getBlockEntity(targetPos);
                if (be instanceof SignBlockEntity sign) {
                    StringBuilder sb = new StringBuilder();
                    SignText front = sign.getText(SignTextSlot.FRONT);
                    sb.append("Sign text (front):\n");
                    // The false argument asks for unfiltered text. Empty lines are skipped on both
                    // faces.
                    for (Component line : front.getMessages(false))
                        if (!line.getString().isEmpty())
                            sb.append("  ").append(line.getString()).append("\n");
                    SignText back = sign.getText(SignTextSlot.BACK);
                    sb.append("Sign text (back):\n");
                    for (Component line : back.getMessages(false))
                        if (!line.getString().isEmpty())
                            sb.append("  ").append(line.getString()).append("\n");
                    if (sb.indexOf("\n  ") < 0) return "The sign is blank."; // no line under either heading
                    return sb.toString().trim();
                }
                return "That block is not a sign.";
            }
            case "tools":
            case "help": {
                // Help text returned to the model. The command entry gets a "(disabled)" suffix
                // unless both the server and player switches allow command execution.
                return "Tools:\n"
                        + "@player_stats - health, food, pos, XP, armor\n"
                        + "@inventory - items you carry and wear\n"
                        + "@search_recipes item - crafting recipes for an item\n"
                        + "@search_items name - find items by name\n"
                        + "@search_blocks name - find blocks by name\n"
                        + "@biome - current biome name\n"
                        + "@time - in-game time of day\n"
                        + "@weather - rain, thunder, or clear\n"
                        + "@difficulty - game difficulty\n"
                        + "@effects - active potion effects\n"
                        + "@look - block you are looking at\n"
                        + "@standing - block below you\n"
                        + "@spawn - world spawn point\n"
                        + "@nearby - entities nearby + what you are looking at\n"
                        + "@read_book - read a book in your inventory\n"
                        + "@chest_inv - contents of the chest/container you look at\n"
                        + "@read_sign - read the text on a sign\n"
                        + "@find_block name - nearest block matching name\n"
                        + "@look_around - describe your environment\n"
                        + "@enchant - enchantments on held item\n"
                        + "@stats - deaths, damage, play time\n"
                        + "@advancements - completed advancements\n"
                        + "@command cmd - run a Minecraft command"
                        + (ViperLLMConfig.getInstance().isAllowCommandExecution() && profile.isAllowCommandExecution() ? "" : " (disabled)")
                        + "\n"
                        + "@tools - show this list";
            }
            default:
                // Unknown names still return a result, so the loop continues and the model is told
                // how to list the tools.
                return "Unknown tool. Type @tools to see all available tools.";
        }
    }

    /**
     * Builds a fresh list for every message: one system entry followed by the stored memory
     * messages. runToolLoop then appends tool exchanges to this list only.
     */
    private List<ChatMessage> buildContext(LLMInstance active, PlayerProfile profile) {
        List<ChatMessage> ctx = new ArrayList<>();

        // The built-in prompt always comes first, and a non-empty instance prompt is appended
        // after a blank line.
        String rules = ViperLLMConstants.DEFAULT_SYSTEM_PROMPT;

        String userPrompt = active.getSystemPrompt();
        if (userPrompt != null && !userPrompt.isEmpty())
            rules = rules + "\n\n" + userPrompt;

        ctx.add(new ChatMessage("system", rules));
        List<ChatMessage> memory = MemoryManager.getInstance().getContextMessages(profile);
        ctx.addAll(memory);
        return ctx;
    }

    /**
     * Feedback is dropped when there is no player, for example when a message comes from a source
     * without a player.
     */
    private void sendFeedback(ServerPlayer player, String message) {
        if (player != null) player.sendSystemMessage(Component.literal(message));
    }

    private static ItemStack getBookFromPlayer(net.minecraft.server.level.ServerPlayer player) {
        ItemStack hand = player.getMainHandItem();
        if (hand.is(Items.WRITTEN_BOOK) || hand.is(Items.WRITABLE_BOOK)) return hand;
        ItemStack off = player.getOffhandItem();
        if (off.is(Items.WRITTEN_BOOK) || off.is(Items.WRITABLE_BOOK)) return off;
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // Scans every slot of the inventory container and returns the first book found. It returns
        // null when none is found, which read_book reports to the model.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.WRITTEN_BOOK) || s.is(Items.WRITABLE_BOOK)) return s;
        }
        return null;
    }

    /**
     * Lists non-empty slots as "path xCount", in slot order.
     */
    private static String formatInventory(String name, Container inv) {
        StringBuilder sb = new StringBuilder("Contents of ").append(name).append(":\n");
        boolean empty = true;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) {
                empty = false;
                String itemName = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
                sb.append("  ").append(itemName).append(" x").append(s.getCount()).append("\n");
                // The length check runs after a line is appended, so the text can pass 2000
                // characters by one line before the truncation note.
                if (sb.length() > 2000) { sb.append("  ... (truncated)"); break; }
            }
        }
        // Shown only when every slot is empty. A truncated listing never gets this note.
        if (empty) sb.append("  (empty)");
        return sb.toString();
    }
}
