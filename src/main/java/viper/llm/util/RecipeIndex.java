/*
 * Builds, once, an in-memory list of recipes from the server's recipe manager, then answers text
 * queries against it. build resolves each recipe's first display into a result item, count,
 * crafting station and one item per ingredient, all stored as registry paths without namespace.
 * search does case-insensitive substring matching over result and ingredient names, returns up to
 * ten formatted recipes, and when nothing matches offers up to five similar item names, first from
 * indexed results and then from the item registry. Until build runs, entries is empty, so every
 * search takes the suggestion path.
 */
package viper.llm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

import viper.llm.ViperLLM;

public class RecipeIndex {
    private static RecipeIndex INSTANCE;

    /**
     * Set only after a full pass over the recipes, so later build calls return at once.
     */
    private boolean built = false;
    private List<RecipeEntry> entries = new ArrayList<>();

    /**
     * Capitalizes the first letter and each letter after an underscore, turning underscores into
     * spaces: oak_planks becomes Oak Planks.
     */
    private static String toDisplayName(String path) {
        StringBuilder sb = new StringBuilder();
        boolean cap = true;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '_') {
                sb.append(' ');
                cap = true;
            } else if (cap) {
                sb.append(Character.toUpperCase(c));
                cap = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private record RecipeEntry(String resultName, int count, List<String> ingredientNames, String resultDisplay, String station) {
        /**
         * Derives the display name from the result path so callers pass only four values.
         */
        RecipeEntry(String resultName, int count, List<String> ingredientNames, String station) {
            this(resultName, count, ingredientNames, RecipeIndex.toDisplayName(resultName), station);
        }

        /**
         * Repeated ingredients are merged in first-seen order, e.g. eight cobblestone entries for
         * a furnace give Craft Furnace:, then 8x Cobblestone, then Crafting table or inventory as
         * the station line.
         */
        String toHumanReadable() {
            // Count ingredients
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String ing : ingredientNames) {
                counts.merge(RecipeIndex.toDisplayName(ing), 1, Integer::sum);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Craft ").append(resultDisplay);
            if (count > 1) sb.append(" x").append(count);
            sb.append(":\n");
            sb.append("  ");
            boolean first = true;
            for (var e : counts.entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(e.getValue()).append("x ").append(e.getKey());
            }
            sb.append("\n  ").append("crafting_table".equals(station) ? "Crafting table or inventory" : RecipeIndex.toDisplayName(station));
            return sb.toString();
        }

        boolean matches(String query) {
            String q = query.toLowerCase();
            // A namespaced query such as minecraft:oak_planks is also tried without its prefix,
            // since stored names are bare paths; a hit on the result or on any ingredient counts.
            String qp = q.contains(":") ? q.substring(q.indexOf(":") + 1) : q;
            if (resultName.toLowerCase().contains(q) || resultName.toLowerCase().contains(qp)) return true;
            for (String ing : ingredientNames) {
                if (ing.toLowerCase().contains(q) || ing.toLowerCase().contains(qp)) return true;
            }
            return false;
        }
    }

    public static RecipeIndex getInstance() {
        if (INSTANCE == null) INSTANCE = new RecipeIndex();
        return INSTANCE;
    }

    /**
     * Being synchronized, together with the built flag, keeps concurrent callers from indexing
     * twice.
     */
    public synchronized void build(MinecraftServer server) {
        if (built) return;
        ViperLLM.LOGGER.info("Building recipe index...");

        var level = server.overworld();
        RecipeManager rm = server.getRecipeManager();

        // List all recipes — RecipeHolder<?> to handle all recipe types
        Collection<RecipeHolder<?>> allRecipes = rm.getRecipes();
        ContextMap ctx = SlotDisplayContext.fromLevel(level);

        for (RecipeHolder<?> holder : allRecipes) {
            try {
                Recipe<?> recipe = holder.value();
                var displays = recipe.display();
                if (displays.isEmpty()) continue;
                // Only the first display of each recipe is used, and recipes whose result resolves
                // to an empty stack are dropped.
                RecipeDisplay display = displays.get(0);
                ItemStack result = display.result().resolveForFirstStack(ctx);
                if (result.isEmpty()) continue;

                String resultName = BuiltInRegistries.ITEM.getKey(result.getItem()).getPath();
                int count = result.getCount();
                // The station is the path of the display's crafting station item; toHumanReadable
                // renders crafting_table specially.
                String station = BuiltInRegistries.ITEM.getKey(display.craftingStation().resolveForFirstStack(ctx).getItem()).getPath();

                // Get ingredients via placement info
                List<String> ingNames = new ArrayList<>();
                // Only the first accepted item of each ingredient is recorded, so a slot that
                // takes several items shows one of them; recipes with no resolvable ingredients
                // are not indexed.
                for (Ingredient ing : recipe.placementInfo().ingredients()) {
                    if (ing.isEmpty()) continue;
                    var items = ing.items().toList();
                    if (items.isEmpty()) continue;
                    ingNames.add(BuiltInRegistries.ITEM.getKey(items.get(0).value()).getPath());
                }
                if (!ingNames.isEmpty()) {
                    entries.add(new RecipeEntry(resultName, count, ingNames, station));
                }
            } catch (Exception e) {
                // Recipes that fail to resolve are skipped
            }
        }

        built = true;
        ViperLLM.LOGGER.info("Recipe index built with {} entries", entries.size());
    }

    public String search(String query, int maxRecipes) {
        if (query == null || query.trim().isEmpty()) return "";
        String q = query.trim();

        List<String> results = new ArrayList<>();
        for (RecipeEntry entry : entries) {
            // The cap is the smaller of maxRecipes and 10, so 25 yields at most 10, while zero or
            // a negative value yields none and sends the query to the suggestion path.
            if (results.size() >= Math.min(maxRecipes, 10)) break;
            if (entry.matches(q)) {
                results.add(entry.toHumanReadable());
            }
        }

        if (results.isEmpty()) {
            // Suggest similar item names so the AI knows the correct identifier
            String lq = q.toLowerCase();
            // Suggestions match in both directions, so the query iron_ingots suggests iron_ingot
            // because that name is contained in the query.
            String lqp = lq.contains(":") ? lq.substring(lq.indexOf(":") + 1) : lq;

            // Check indexed recipe results for similar names first
            List<String> suggestions = entries.stream()
                .map(e -> e.resultName())
                .distinct()
                .filter(n -> n.toLowerCase().contains(lqp) || lqp.contains(n.toLowerCase())
                    || n.toLowerCase().contains(lq) || lq.contains(n.toLowerCase()))
                .limit(5)
                .toList();

            // The registry fallback also compares the full namespaced id, and at most five names
            // are kept before conversion to display form.
            if (suggestions.isEmpty()) {
                // Fall back to the item registry
                suggestions = BuiltInRegistries.ITEM.stream()
                    .map(item -> BuiltInRegistries.ITEM.getKey(item))
                    .distinct()
                    .filter(id -> id.getPath().contains(lqp) || lqp.contains(id.getPath())
                        || id.toString().contains(lqp) || lqp.contains(id.toString()))
                    .limit(5)
                    .map(id -> toDisplayName(id.getPath()))
                    .toList();
            } else {
                suggestions = suggestions.stream().map(RecipeIndex::toDisplayName).toList();
            }

            if (!suggestions.isEmpty()) {
                return "No recipes found for '" + q + "'. Did you mean: "
                    + String.join(", ", suggestions) + "? Try @search_recipes with one of those names.";
            }
            return "No recipes found for '" + q + "'. Use @search_items to check if the item exists, or try a different name.";
        }

        // Matches are joined with blank lines in index order under a header that states their
        // count.
        return "Found " + results.size() + " recipe(s) for '" + q + "':\n\n" + String.join("\n\n", results);
    }

    public int size() { return entries.size(); }
}
