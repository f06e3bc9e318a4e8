/*
 * Registers and runs the /llm command tree, through which each player keeps a personal set of
 * named model endpoints and sends messages to them. Most handlers fetch the caller's profile
 * through getProfile, read or change it, and write it back with saveProfile, so edits persist per
 * player UUID. Commands that reach the network (configure, scan, model list, set url) run
 * EndpointDetector.detect off the server thread and apply its result in a callback run by the
 * server, so the command returns 1 before the probe finishes. Chat-style commands (ask, upload,
 * test) hand their text to ChatPipeline.processMessage rather than calling an endpoint here.
 */
package viper.llm.manager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

import viper.llm.config.InstanceSettings;
import viper.llm.config.LLMInstance;
import viper.llm.config.PlayerProfile;
import viper.llm.config.ProviderType;
import viper.llm.config.ViperLLMConfig;
import viper.llm.network.EndpointDetector;
import viper.llm.pipeline.ChatPipeline;

/**
 * Holds no state of its own; everything lives in the player profiles and the shared config, and
 * every member is static.
 */
public class LLMCommandManager {

    /**
     * Builds the whole tree under the literal llm, and each leaf runs one handler below. Numeric
     * arguments carry their ranges in the argument type (temperature 0.0 to 2.0, timeout 5 to 120
     * seconds), so Brigadier rejects values outside them before any handler runs. Word and greedy
     * string arguments reach the handlers unchecked and are validated there. A greedy string takes
     * the rest of the input, so each one ends its branch, and handlers split it themselves with
     * splitFirstArgument.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // configure with only an id builds an instance from the config file defaults, while adding
        // a configuration string routes to executeConfigure, which parses url, model and optional
        // key out of it. Under model, Brigadier prefers a literal child that matches, so the
        // single word list runs executeModelList instead of being taken as a model name.
        dispatcher.register(
            Commands.literal("llm")
                .then(Commands.literal("configure")
                    .then(Commands.argument("instance_id", StringArgumentType.word())
                        .executes(LLMCommandManager::executeConfigureDefault)
                        .then(Commands.argument("configuration", StringArgumentType.greedyString())
                            .executes(LLMCommandManager::executeConfigure)
                        )
                    )
                )
                .then(Commands.literal("scan")
                    .then(Commands.argument("scan_arguments", StringArgumentType.greedyString())
                        .executes(LLMCommandManager::executeScan)
                    )
                )
                .then(Commands.literal("select")
                    .then(Commands.argument("instance_id", StringArgumentType.word())
                        .suggests(LLMCommandManager::suggestInstances)
                        .executes(LLMCommandManager::executeSelect)
                    )
                )
                .then(Commands.literal("delete")
                    .then(Commands.argument("instance_id", StringArgumentType.word())
                        .suggests(LLMCommandManager::suggestInstances)
                        .executes(LLMCommandManager::executeDelete)
                    )
                )
                .then(Commands.literal("set")
                    .then(Commands.argument("instance_id", StringArgumentType.word())
                        .suggests(LLMCommandManager::suggestInstances)
                        .then(Commands.literal("temperature")
                            .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 2.0))
                                .executes(LLMCommandManager::executeSetTemperature)
                            )
                        )
                        .then(Commands.literal("prefix")
                            .then(Commands.argument("text", StringArgumentType.greedyString())
                                .executes(LLMCommandManager::executeSetPrefix)
                            )
                        )
                        .then(Commands.literal("color")
                            .then(Commands.argument("color_code", StringArgumentType.word())
                                .executes(LLMCommandManager::executeSetColor)
                            )
                        )
                        .then(Commands.literal("prompt")
                            .then(Commands.argument("system_prompt", StringArgumentType.greedyString())
                                .executes(LLMCommandManager::executeSetPrompt)
                            )
                        )
                        .then(Commands.literal("apikey")
                            .then(Commands.argument("api_key", StringArgumentType.greedyString())
                                .executes(LLMCommandManager::executeSetApiKey)
                            )
                        )
                        .then(Commands.literal("model")
                            .then(Commands.literal("list")
                                .executes(LLMCommandManager::executeModelList)
                            )
                            .then(Commands.argument("model_name", StringArgumentType.greedyString())
                                .suggests(LLMCommandManager::suggestModels)
                                .executes(LLMCommandManager::executeSetModel)
                            )
                        )
                        .then(Commands.literal("url")
                            .then(Commands.argument("new_url", StringArgumentType.greedyString())
                                .executes(LLMCommandManager::executeSetUrl)
                            )
                        )
                        .then(Commands.literal("context")
                            .then(Commands.argument("feature", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // These are completion hints only. executeSetContext matches
                                    // the feature case-insensitively and rejects any other name.
                                    builder.suggest("playerdata");
                                    builder.suggest("inventory");
                                    builder.suggest("recipes");
                                    builder.suggest("maxrecipes");
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                    .executes(LLMCommandManager::executeSetContext)
                                )
                            )
                        )
                        .then(Commands.literal("timeout")
                            .then(Commands.argument("seconds", IntegerArgumentType.integer(5, 120))
                                .executes(LLMCommandManager::executeSetTimeout)
                            )
                        )
                    )
                )
                .then(Commands.literal("mode")
                    .then(Commands.argument("mode", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Hints only; the word argument accepts any text, and executeMode
                            // upper-cases it and checks it against these two values.
                            builder.suggest("PRIVATE");
                            builder.suggest("GLOBAL");
                            return builder.buildFuture();
                        })
                        .executes(LLMCommandManager::executeMode)
                    )
                )
                .then(Commands.literal("global")
                    .executes(LLMCommandManager::executeGlobalToggle)
                )
                .then(Commands.literal("commands")
                    .executes(LLMCommandManager::executeCommandToggle)
                )
                .then(Commands.literal("info")
                    .executes(LLMCommandManager::executeInfo)
                )
                .then(Commands.literal("test")
                    .executes(LLMCommandManager::executeTest)
                )
                .then(Commands.literal("clearmemory")
                    .executes(LLMCommandManager::executeClearMemory)
                )
                .then(Commands.literal("ask")
                    .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(LLMCommandManager::executeAsk)
                    )
                )
                .then(Commands.literal("upload")
                    .then(Commands.argument("upload_arguments", StringArgumentType.greedyString())
                        .executes(LLMCommandManager::executeUpload)
                    )
                )
        );
    }

    /**
     * Callers check first that the source has a player, because player.getUUID() would throw on
     * null. The server is handed to the profile manager on every lookup, right before getProfile,
     * so it is set no matter which command runs first.
     */
    private static PlayerProfile getProfile(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        PlayerProfileManager.getInstance().setServer(ctx.getSource().getServer());
        return PlayerProfileManager.getInstance().getProfile(player.getUUID());
    }

    /**
     * The §a prefix makes every success line green unless msg switches color itself. Passing false
     * keeps the line from being relayed to other operators.
     */
    private static void success(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().sendSuccess(() -> Component.literal("§a" + msg), false);
    }

    /**
     * The §c prefix makes failures red, and sendFailure answers only the command source.
     */
    private static void error(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().sendFailure(Component.literal("§c" + msg));
    }

    private static String[] splitFirstArgument(String input) {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty()) {
            return new String[]{"", ""};
        }

        // An opening quote counts only when a later quote of the same kind closes it. For "abc def
        // no closing quote is found, so the code falls through to the whitespace split and the
        // quote stays in the token, giving ["abc, def].
        if (value.charAt(0) == '"' || value.charAt(0) == '\'') {
            char quote = value.charAt(0);
            int end = value.indexOf(quote, 1);
            if (end > 0) {
                // Text right after the closing quote belongs to the rest. For example, 'a b'c d
                // gives end 4, first token a b and rest c d.
                return new String[]{value.substring(1, end), value.substring(end + 1).trim()};
            }
        }

        // The first whitespace character of any kind, a space or a tab, is the split point. A
        // value of -1 means the input is one token.
        int split = -1;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                split = i;
                break;
            }
        }
        if (split < 0) {
            return new String[]{value, ""};
        }
        // The rest starts at the whitespace and is trimmed, so extra spaces between tokens
        // disappear.
        return new String[]{value.substring(0, split), value.substring(split).trim()};
    }

    /**
     * Removes one pair of matching outer quotes after trimming, for keys and URLs that users
     * quoted. A lone quote character (length 1) or mismatched ends such as "abc' come back trimmed
     * but otherwise unchanged. Null becomes the empty string.
     */
    private static String stripOptionalQuotes(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() >= 2 && ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) || (trimmed.startsWith("'") && trimmed.endsWith("'")))) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * configure, scan and set url call this before any network work or storage. A URL that the
     * detector does not report as private-network passes at once. A private one passes only if the
     * config allows private scanning for everyone, or if the source has gamemaster permission and
     * the operator-only flag is on.
     */
    private static boolean canScanPrivateUrl(CommandContext<CommandSourceStack> ctx, String url) {
        if (!EndpointDetector.isPrivateNetworkUrl(url)) {
            return true;
        }

        ViperLLMConfig config = ViperLLMConfig.getInstance();
        boolean operator = ctx.getSource().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        return config.isAllowPrivateNetworkScanning() || (operator && config.isAllowPrivateNetworkScanningForOperators());
    }

    // ===== Suggestions =====

    private static CompletableFuture<Suggestions> suggestInstances(
        CommandContext<CommandSourceStack> ctx,
        SuggestionsBuilder builder
    ) {
        // Offers the caller's own instance ids for tab completion. Without a player there is no
        // profile to read, so an empty suggestion list is returned before getUUID could fail.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return builder.buildFuture();

        PlayerProfileManager.getInstance().setServer(ctx.getSource().getServer());
        PlayerProfile profile = PlayerProfileManager.getInstance().getProfile(player.getUUID());
        for (String id : profile.getInstances().keySet()) {
            builder.suggest(id);
        }
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestModels(
        CommandContext<CommandSourceStack> ctx,
        SuggestionsBuilder builder
    ) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return builder.buildFuture();

        // instance_id is read from the partly parsed command. Suggestions come only from the model
        // list cached on that instance by an earlier successful probe, and nothing is fetched
        // here. The list stays empty for an unknown id or for an instance that has no cached
        // models.
        String instanceId = StringArgumentType.getString(ctx, "instance_id");

        PlayerProfileManager.getInstance().setServer(ctx.getSource().getServer());
        PlayerProfile profile = PlayerProfileManager.getInstance().getProfile(player.getUUID());

        LLMInstance inst = profile.getInstance(instanceId);
        if (inst != null && inst.getCachedModels() != null) {
            for (String model : inst.getCachedModels()) {
                builder.suggest(model);
            }
        }
        return builder.buildFuture();
    }

    // ===== Command Handlers =====

    private static int executeInfo(CommandContext<CommandSourceStack> ctx) {
        // Prints the profile-wide toggles, then the details of the active instance when one
        // resolves, then every configured id with its provider and model. For the API key it shows
        // only whether one is set, never the key.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        PlayerProfile profile = getProfile(ctx);
        String activeId = profile.getActiveInstanceId();
        LLMInstance active = profile.getActiveInstance();

        // Overall status
        success(ctx, "§6=== LLM Configuration ===");
        success(ctx, "§eActive instance: §f" + activeId);
        success(ctx, "§eGlobal chat toggle: §f" + (profile.isGlobalChatToggle() ? "§aON" : "§cOFF"));
        success(ctx, "§eLLM commands: §f" + (profile.isAllowCommandExecution() ? "§aON" : "§cOFF"));
        success(ctx, "§eChat mode: §f" + profile.getChatMode());

        if (active != null) {
            success(ctx, "§6--- Instance: " + activeId + " ---");
            success(ctx, "§eProvider: §f" + active.getProviderType());
            success(ctx, "§eModel: §f" + active.getModelName());
            success(ctx, "§eURL: §f" + active.getApiUrl());
            success(ctx, "§eFormat: §f" + active.getApiFormat());
            success(ctx, "§eAPI Key: §f" + (active.getApiKey() != null && !active.getApiKey().isEmpty() ? "§aSet" : "§cNot set"));
            // A long system prompt is cut to its first 50 characters plus "...". A 60-character
            // prompt shows characters 0 to 49, and a prompt of exactly 50 is shown whole.
            success(ctx, "§eSystem prompt: §f" + (active.getSystemPrompt().length() > 50 ? active.getSystemPrompt().substring(0, 50) + "..." : active.getSystemPrompt()));
            success(ctx, "§eTemperature: §f" + active.getSettings().getTemperature());
            success(ctx, "§eMax tokens: §f" + active.getSettings().getMaxTokens());
            success(ctx, "§eChat prefix: §f" + active.getSettings().getChatPrefix());
            success(ctx, "§eResponse color: §f" + active.getSettings().getResponseColor());
        }

        int instanceCount = profile.getInstances().size();
        success(ctx, "§6Configured instances: §f" + instanceCount);
        for (String id : profile.getInstances().keySet()) {
            LLMInstance inst = profile.getInstance(id);
            // The [active] mark relies on plain string equality between the map key and the stored
            // active id.
            String mark = id.equals(activeId) ? " §a[active]" : "";
            success(ctx, " §7- §f" + id + " §7(" + inst.getProviderType() + "/" + inst.getModelName() + ")" + mark);
        }

        return 1;
    }

    /**
     * Requires an active instance with a non-empty URL, then sends a fixed one-word prompt through
     * the same ChatPipeline call that /llm ask uses, so the test covers the whole chat path and
     * not just the endpoint. null stands for no upload URL.
     */
    private static int executeTest(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        PlayerProfile profile = getProfile(ctx);
        LLMInstance active = profile.getActiveInstance();
        if (active == null) {
            error(ctx, "No active instance configured. Use /llm configure first.");
            return 0;
        }
        if (active.getApiUrl() == null || active.getApiUrl().isEmpty()) {
            error(ctx, "Active instance has no URL configured.");
            return 0;
        }

        success(ctx, "§7Testing instance '" + profile.getActiveInstanceId() + "' at " + active.getApiUrl() + "...");

        ChatPipeline.getInstance().processMessage(
            player, ctx.getSource().getServer(), profile, "Reply with exactly one word: OK", null
        );
        return 1;
    }

    /**
     * Probes a URL and gives the player a written book that lists the models the endpoint reports,
     * without storing anything in the profile. The optional key may be quoted, and it is passed to
     * detect as typed, empty when omitted.
     */
    private static int executeScan(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String[] scanArgs = splitFirstArgument(StringArgumentType.getString(ctx, "scan_arguments"));
        String rawUrl = scanArgs[0];
        String apiKey = stripOptionalQuotes(scanArgs[1]);
        if (rawUrl.isEmpty()) {
            error(ctx, "Usage: /llm scan <url> [api_key]");
            return 0;
        }

        // The private-network rule is applied before the "Scanning" message and before any request
        // is made.
        if (!canScanPrivateUrl(ctx, rawUrl)) {
            error(ctx, "Private-network scans are restricted to operators or must be enabled in config/viperllm.json.");
            return 0;
        }

        success(ctx, "§7Scanning " + rawUrl + "...");

        // supplyAsync without an executor runs detect on the common fork-join pool, so network
        // waits do not block the server. thenAcceptAsync with the server as executor moves the
        // callback onto the server's thread, where the messages and the inventory change happen. A
        // null result means no endpoint answered.
        CompletableFuture.supplyAsync(() -> EndpointDetector.detect(rawUrl, apiKey)).thenAcceptAsync(result -> {
            if (result == null) {
                error(ctx, "No API endpoint responded at " + rawUrl);
                error(ctx, "Check that the server is running and the URL is correct.");
                return;
            }

            success(ctx, "§aDetected endpoint: §f" + result.url);
            success(ctx, "§aDetected format: §f" + result.format);

            if (result.models.isEmpty()) {
                success(ctx, "§eNo models found via API listing. Use /llm set <id> model <name>.");
                return;
            }

            int count = result.models.size();
            success(ctx, "§aAvailable models: §f" + count + " §7(book given)");

            // Build title from url (truncate to 32 chars for book title limit)
            String title = "Models: " + rawUrl;
            if (title.length() > 32) title = title.substring(0, 32);

            // Split long lists across pages of at most 220 characters
            List<String> rawPages = new ArrayList<>();
            StringBuilder page = new StringBuilder();
            for (int i = 0; i < count; i++) {
                String line = result.models.get(i);
                // Packs model names one per line into pages, and the +2 leaves room for the
                // newline before the next name. A page at 200 characters plus a 19-character name
                // gives 200 + 19 + 2 = 221 > 220, so the page is closed and the name starts a new
                // one. A name longer than 218 characters still lands on a page by itself.
                if (page.length() + line.length() + 2 > 220) {
                    rawPages.add(page.toString().trim());
                    page = new StringBuilder();
                }
                if (page.length() > 0) page.append("\n");
                page.append(line);
            }
            // Adds the last page, because the loop closes a page only when the next name does not
            // fit.
            if (page.length() > 0) rawPages.add(page.toString().trim());

            ItemStack book = new ItemStack(Items.WRITTEN_BOOK, 1);
            List<Filterable<Component>> filterablePages = new ArrayList<>();
            for (String p : rawPages) {
                // passThrough wraps each page with no separate filtered text.
                filterablePages.add(Filterable.passThrough(Component.literal(p)));
            }
            // The book is generation 0 and marked as resolved, so its literal components are shown
            // as they stand.
            book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title), "ViperLLM", 0, filterablePages, true
            ));
            player.getInventory().add(book);

            success(ctx, "§aBook with " + count + " models placed in your inventory.");
        }, ctx.getSource().getServer());
        return 1;
    }

    /**
     * Builds an instance from the config file's default provider, URL, key and model, probes the
     * URL to refine it, and makes the new instance active. An invalid default provider name ends
     * the command before any probe. No private-network check is applied to these config-supplied
     * values.
     */
    private static int executeConfigureDefault(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        ViperLLMConfig config = ViperLLMConfig.getInstance();
        String instanceId = StringArgumentType.getString(ctx, "instance_id");

        String providerStr = config.getDefaultProvider();
        ProviderType provider = ProviderType.fromString(providerStr);
        if (provider == null) {
            error(ctx, "Default provider '" + providerStr + "' is invalid. Check config/viperllm.json.");
            return 0;
        }

        String baseUrl = config.getDefaultUrl();
        String apiKey = config.getDefaultApiKey();

        // Probe to auto-detect URL and format from defaults in config file
        CompletableFuture.supplyAsync(() -> EndpointDetector.detect(baseUrl, apiKey)).thenAcceptAsync(result -> {
            String url;
            String format;
            // If the probe fails, the instance is still created, with the URL normalized for the
            // configured provider and the format set to openai. If it succeeds, the detected URL
            // and format are used.
            if (result == null) {
                url = ProviderType.normalizeUrl(baseUrl, provider);
                format = "openai";
                success(ctx, "§eProbe failed, using default URL: " + url);
            } else {
                url = result.url;
                format = result.format;
            }

            // Use default model from config, or first detected model
            String modelName = config.getDefaultModel();
            // A detected model list replaces the config default model with its first entry, so
            // models [llama3, mistral] give llama3 whatever the config names. A probe with an
            // empty list keeps the config default.
            if (result != null && !result.models.isEmpty()) {
                modelName = result.models.get(0);
            }

            // The profile is looked up inside the callback, after the probe. addInstance comes
            // before setActiveInstanceId so the active id names the instance just stored, and
            // saveProfile persists both.
            PlayerProfile profile = getProfile(ctx);
            LLMInstance inst = new LLMInstance(provider.name(), url, apiKey, modelName, "");
            inst.setApiFormat(format);
            // Models are cached only when the probe answered; suggestModels reads this cache.
            if (result != null) inst.setCachedModels(result.models);
            profile.addInstance(instanceId, inst);
            profile.setActiveInstanceId(instanceId);
            PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);

            success(ctx, "Configured and activated instance '" + instanceId + "'");
            success(ctx, " §aURL: §f" + url);
            success(ctx, " §aFormat: §f" + format);
            success(ctx, " §aModel: §f" + modelName);
        }, ctx.getSource().getServer());
        return 1;
    }

    private static int executeConfigure(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        String[] configuration = splitFirstArgument(StringArgumentType.getString(ctx, "configuration"));
        String rawUrl = configuration[0];
        String remainder = configuration[1];
        // The rest must be present because the model is taken from it. A URL alone prints usage.
        if (rawUrl.isEmpty() || remainder.isEmpty()) {
            error(ctx, "Usage: /llm configure <id> <url> <model> [api_key]");
            return 0;
        }

        String[] modelAndKey = splitFirstArgument(remainder);
        String modelName = modelAndKey[0];
        // The key is everything after the model with outer quotes removed, so it can contain
        // spaces. An empty key is sent to detect as null but given to the LLMInstance constructor
        // as the empty string.
        String apiKey = stripOptionalQuotes(modelAndKey[1]);

        if (!canScanPrivateUrl(ctx, rawUrl)) {
            error(ctx, "Private-network scans are restricted to operators or must be enabled in config/viperllm.json.");
            return 0;
        }

        // Probe the URL to auto-detect endpoint and format
        CompletableFuture.supplyAsync(() -> EndpointDetector.detect(rawUrl, apiKey.isEmpty() ? null : apiKey)).thenAcceptAsync(result -> {
            if (result == null) {
                error(ctx, "No API endpoint responded at " + rawUrl);
                error(ctx, "Use /llm set <id> url <url> to set the URL manually.");
                error(ctx, "Make sure the server is running and reachable.");
                return;
            }

            success(ctx, "§aDetected endpoint: §f" + result.url);
            success(ctx, "§aDetected format: §f" + result.format);

            // Map format name to ProviderType for display/record keeping
            String providerStr = "UNIVERSAL";
            // Format names are checked first, so an anthropic or ollama format maps to its
            // provider whatever the host. Only the remaining formats look at the URL, openrouter
            // before openai. A format of openai at a URL containing openrouter gives OPENROUTER,
            // and at a local host it gives OPENAI through toUpperCase. UNIVERSAL remains only when
            // a lookup throws, for example because format is null.
            try {
                if (result.format.equals("lmstudio")) providerStr = "LMSTUDIO";
                else if (result.format.equals("anthropic")) providerStr = "ANTHROPIC";
                else if (result.format.equals("ollama")) providerStr = "OLLAMA";
                else if (result.url.contains("openrouter")) providerStr = "OPENROUTER";
                else if (result.url.contains("openai")) providerStr = "OPENAI";
                else providerStr = result.format.toUpperCase();
            } catch (Exception ignored) {}

            success(ctx, "§aProvider type: §f" + providerStr);

            PlayerProfile profile = getProfile(ctx);
            // The model comes from the user's input, not from the probe. result.models is only
            // cached for suggestions and counted in the reply.
            LLMInstance inst = new LLMInstance(providerStr, result.url, apiKey, modelName, "");
            inst.setApiFormat(result.format);
            inst.setCachedModels(result.models);
            profile.addInstance(instanceId, inst);
            profile.setActiveInstanceId(instanceId);
            PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);

            success(ctx, "Configured and activated instance '" + instanceId + "'");
            success(ctx, " §aFormat: §f" + result.format);
            if (!result.models.isEmpty()) {
                success(ctx, " §aModels available on endpoint: §f" + result.models.size());
            }
        }, ctx.getSource().getServer());
        return 1;
    }

    /**
     * Switches only to an id that exists in the profile, so this command never points the active
     * id at a missing instance.
     */
    private static int executeSelect(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        PlayerProfile profile = getProfile(ctx);
        if (profile.getInstance(instanceId) == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        profile.setActiveInstanceId(instanceId);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Switched to instance '" + instanceId + "'");
        return 1;
    }

    /**
     * A null return from removeInstance is reported as an unknown id, and the profile is saved
     * only when something was removed. The active id is not touched here.
     */
    private static int executeDelete(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance removed = profile.removeInstance(instanceId);
        if (removed == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Deleted instance '" + instanceId + "'");
        return 1;
    }

    private static int executeSetTemperature(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        // The value already lies within 0.0 to 2.0 because of the argument type.
        double value = DoubleArgumentType.getDouble(ctx, "value");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        inst.getSettings().setTemperature(value);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Set temperature to " + value + " for '" + instanceId + "'");
        return 1;
    }

    private static int executeSetPrefix(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        // The prefix is the full greedy remainder, spaces and § codes included, and it is stored
        // without checks.
        String text = StringArgumentType.getString(ctx, "text");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        inst.getSettings().setChatPrefix(text);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Set prefix for '" + instanceId + "'");
        return 1;
    }

    private static int executeSetColor(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        // The color code is one word and is stored as typed, with no format check.
        String color = StringArgumentType.getString(ctx, "color_code");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        inst.getSettings().setResponseColor(color);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Set response color for '" + instanceId + "'");
        return 1;
    }

    private static int executeSetPrompt(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        // The prompt is the whole remainder of the command, spaces included, and it replaces the
        // previous prompt entirely.
        String prompt = StringArgumentType.getString(ctx, "system_prompt");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        inst.setSystemPrompt(prompt);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Updated system prompt for '" + instanceId + "'");
        return 1;
    }

    private static int executeSetApiKey(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        // The key is stored exactly as typed, with no quote stripping, and the reply does not echo
        // it.
        String apiKey = StringArgumentType.getString(ctx, "api_key");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        inst.setApiKey(apiKey);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "API key set for '" + instanceId + "'");
        return 1;
    }

    private static int executeSetModel(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        // Any name is accepted, and it is not checked against the cached models that suggestModels
        // offers.
        String modelName = StringArgumentType.getString(ctx, "model_name");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        inst.setModelName(modelName);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Model set to '" + modelName + "' for '" + instanceId + "'");
        return 1;
    }

    /**
     * Re-probes the instance's stored URL with its stored key, refreshes the cached model list and
     * gives a book of the names. The key is sent as null when it is empty.
     */
    private static int executeModelList(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }

        String url = inst.getApiUrl();
        String apiKey = inst.getApiKey();
        if (url == null || url.isEmpty()) {
            error(ctx, "Instance '" + instanceId + "' has no URL.");
            return 0;
        }

        success(ctx, "§7Fetching models from " + url + "...");

        CompletableFuture.supplyAsync(() -> EndpointDetector.detect(url, apiKey.isEmpty() ? null : apiKey)).thenAcceptAsync(result -> {
            if (result == null || result.models.isEmpty()) {
                error(ctx, "No models available from endpoint.");
                return;
            }

            // Only a result with models replaces the cache, so a failed probe keeps the previous
            // list. The profile saved here is the one fetched before the probe started.
            inst.setCachedModels(result.models);
            PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);

            int count = result.models.size();
            success(ctx, "§aAvailable models: §f" + count + " §7(book given)");

            // Uses the same title cut and the same 220-character page packing as executeScan, with
            // 2 characters reserved for each added line.
            String title = "Models: " + url;
            if (title.length() > 32) title = title.substring(0, 32);

            List<String> rawPages = new ArrayList<>();
            StringBuilder page = new StringBuilder();
            for (int i = 0; i < count; i++) {
                String line = result.models.get(i);
                if (page.length() + line.length() + 2 > 220) {
                    rawPages.add(page.toString().trim());
                    page = new StringBuilder();
                }
                if (page.length() > 0) page.append("\n");
                page.append(line);
            }
            if (page.length() > 0) rawPages.add(page.toString().trim());

            ItemStack book = new ItemStack(Items.WRITTEN_BOOK, 1);
            List<Filterable<Component>> filterablePages = new ArrayList<>();
            for (String p : rawPages) {
                filterablePages.add(Filterable.passThrough(Component.literal(p)));
            }
            book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title), "ViperLLM", 0, filterablePages, true
            ));
            player.getInventory().add(book);

            // The reply names the instance so the player can copy the follow-up command.
            success(ctx, "§aUse /llm set " + instanceId + " model <name> to select one.");
        }, ctx.getSource().getServer());
        return 1;
    }

    private static int executeSetUrl(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        // Quotes are stripped before the private-network check, so the check sees the same URL
        // that gets stored.
        String newUrl = stripOptionalQuotes(StringArgumentType.getString(ctx, "new_url"));
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        if (!canScanPrivateUrl(ctx, newUrl)) {
            error(ctx, "Private-network endpoints are restricted to operators or must be enabled in config/viperllm.json.");
            return 0;
        }
        // The URL is changed in memory before the probe starts, but the profile is saved only in
        // the callback, after the probe ends.
        inst.setApiUrl(newUrl);

        // Re-probe to detect format and cache models
        success(ctx, "§7Re-probing endpoint for available models...");
        // The stored key goes to detect only when it is non-empty, and null is sent otherwise.
        CompletableFuture.supplyAsync(() -> EndpointDetector.detect(newUrl, (inst.getApiKey() != null && !inst.getApiKey().isEmpty()) ? inst.getApiKey() : null)).thenAcceptAsync(probe -> {
            if (probe != null && !probe.models.isEmpty()) {
                inst.setCachedModels(probe.models);
                // When the probe reports models under a different URL than the one typed, that URL
                // and its format replace the typed URL. If the probe finds no models, the format
                // and the cache stay unchanged.
                if (!probe.url.equals(newUrl)) {
                    inst.setApiUrl(probe.url);
                    inst.setApiFormat(probe.format);
                }
                success(ctx, " §aDetected " + probe.models.size() + " models on this endpoint");
            }

            // The save runs whether or not the probe succeeded, so the typed URL persists even
            // when nothing answered.
            PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        }, ctx.getSource().getServer());
        return 1;
    }

    private static int executeSetContext(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        String feature = StringArgumentType.getString(ctx, "feature");
        String valueStr = StringArgumentType.getString(ctx, "value");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        InstanceSettings s = inst.getSettings();

        // The feature name is matched case-insensitively, so Inventory works.
        switch (feature.toLowerCase()) {
            case "playerdata": {
                // Only the exact lowercase strings true and false pass. True or yes are rejected,
                // even though Boolean.parseBoolean alone would read True as true.
                if (!valueStr.equals("true") && !valueStr.equals("false")) {
                    error(ctx, "Value must be true or false");
                    return 0;
                }
                s.setContextPlayerData(Boolean.parseBoolean(valueStr));
                break;
            }
            case "inventory": {
                if (!valueStr.equals("true") && !valueStr.equals("false")) {
                    error(ctx, "Value must be true or false");
                    return 0;
                }
                s.setContextInventory(Boolean.parseBoolean(valueStr));
                break;
            }
            case "recipes": {
                if (!valueStr.equals("true") && !valueStr.equals("false")) {
                    error(ctx, "Value must be true or false");
                    return 0;
                }
                s.setContextRecipes(Boolean.parseBoolean(valueStr));
                break;
            }
            case "maxrecipes": {
                // 0 and larger values are accepted. -1 fails the range check, while text such as
                // ten, or a number beyond int range, throws NumberFormatException and is reported.
                try {
                    int val = Integer.parseInt(valueStr);
                    if (val < 0) {
                        error(ctx, "Value must be >= 0");
                        return 0;
                    }
                    s.setContextMaxRecipes(val);
                } catch (NumberFormatException e) {
                    error(ctx, "Value must be a number");
                    return 0;
                }
                break;
            }
            default:
                error(ctx, "Unknown context feature. Valid: playerdata, inventory, recipes, maxrecipes");
                return 0;
        }
        // The save happens only after a branch breaks; every error path returns 0 before this
        // point.
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        // The reply echoes feature and value as typed, for example "Inventory set to true".
        success(ctx, feature + " set to " + valueStr + " for '" + instanceId + "'");
        return 1;
    }

    private static int executeSetTimeout(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String instanceId = StringArgumentType.getString(ctx, "instance_id");
        // The seconds value already lies between 5 and 120 because of the argument type.
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        PlayerProfile profile = getProfile(ctx);
        LLMInstance inst = profile.getInstance(instanceId);
        if (inst == null) {
            error(ctx, "Instance '" + instanceId + "' does not exist");
            return 0;
        }
        inst.getSettings().setTimeout(seconds);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Timeout set to " + seconds + "s for '" + instanceId + "'");
        return 1;
    }

    private static int executeMode(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        String mode = StringArgumentType.getString(ctx, "mode");
        // The mode is accepted case-insensitively and stored upper-case, so private is saved as
        // PRIVATE, while the reply echoes the text as typed.
        String modeUpper = mode.toUpperCase();
        if (!modeUpper.equals("PRIVATE") && !modeUpper.equals("GLOBAL")) {
            error(ctx, "Mode must be PRIVATE or GLOBAL");
            return 0;
        }
        PlayerProfile profile = getProfile(ctx);
        profile.setChatMode(modeUpper);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Chat mode set to " + mode);
        return 1;
    }

    private static int executeGlobalToggle(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        PlayerProfile profile = getProfile(ctx);
        // Each call flips the stored flag, so two calls in a row restore the starting state.
        boolean newState = !profile.isGlobalChatToggle();
        profile.setGlobalChatToggle(newState);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);

        if (newState) {
            success(ctx, "Global LLM chat toggled ON. All chat will be routed to AI.");
        } else {
            success(ctx, "Global LLM chat toggled OFF. Use /llm ask to query.");
        }
        return 1;
    }

    private static int executeCommandToggle(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        PlayerProfile profile = getProfile(ctx);
        // Flips the command-execution flag in the profile and saves it. The reply only reports the
        // new state.
        boolean enabled = !profile.isAllowCommandExecution();
        profile.setAllowCommandExecution(enabled);
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);

        success(ctx, "LLM command execution " + (enabled ? "enabled" : "disabled") + ". Commands always use your own permission level.");
        return 1;
    }

    private static int executeClearMemory(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        PlayerProfile profile = getProfile(ctx);
        // Clears the profile's conversation memory and saves at once, so the cleared state
        // persists.
        profile.clearMemory();
        PlayerProfileManager.getInstance().saveProfile(player.getUUID(), profile);
        success(ctx, "Conversation memory cleared.");
        return 1;
    }

    private static int executeAsk(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        // The whole greedy message goes unchanged to the pipeline, with null for the upload URL.
        String message = StringArgumentType.getString(ctx, "message");
        PlayerProfile profile = getProfile(ctx);
        ChatPipeline.getInstance().processMessage(
            player, ctx.getSource().getServer(), profile, message, null
        );
        return 1;
    }

    private static int executeUpload(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;

        // The first token, which may be quoted, is the URL, and the rest is the message. For
        // example, <url> summarize this gives the message "summarize this". Both parts are
        // required, and a missing one prints usage.
        String[] uploadArgs = splitFirstArgument(StringArgumentType.getString(ctx, "upload_arguments"));
        String url = uploadArgs[0];
        String message = uploadArgs[1];
        if (url.isEmpty() || message.isEmpty()) {
            error(ctx, "Usage: /llm upload <url> <message>");
            return 0;
        }

        PlayerProfile profile = getProfile(ctx);
        ChatPipeline.getInstance().processMessage(
            player, ctx.getSource().getServer(), profile, message, url
        );
        return 1;
    }
}
