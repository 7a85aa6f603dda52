// Stand-in for what JEI shows on screen, as console actions of the stand-in host:
//   jei                     the plugins and the recipe categories, with how many recipes each shows and hides
//   jei recipes CATEGORY    each shown recipe of a category (e.g. syvelix:shop_trade): its slots and what it draws
//   jei under [X Y]         asks the GUI handlers for the ingredient at (X, Y) of the open screen (default: the
//                           mouse), and the recipes that make it and use it, as JEI's R and U keys would show
package mezz.jei.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.library.gui.ClickableIngredientFactory;
import mezz.jei.library.gui.RecipeLayout;
import mezz.jei.library.recipes.RecipeManager;
import mezz.jei.library.runtime.JeiRuntime;
import mezz.jei.library.startup.JeiStarter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.ScreenActions;
import net.minecraft.client.main.Console;
import net.minecraft.client.main.GameHost;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class JeiConsole {
    private JeiConsole() {
    }

    static void perform(JeiStarter starter, GameHost host, String[] words) {
        String sub = words.length > 1 ? words[1].toLowerCase(java.util.Locale.ROOT) : "";
        switch (sub) {
            case "" -> overview(starter);
            case "recipes" -> {
                if (words.length < 3) throw new IllegalArgumentException("usage: jei recipes CATEGORY (e.g. syvelix:shop_trade)");
                recipes(runtime(starter), words[2]);
            }
            case "under" -> {
                double x = words.length > 3 ? Double.parseDouble(words[2]) : ScreenActions.mouseX();
                double y = words.length > 3 ? Double.parseDouble(words[3]) : ScreenActions.mouseY();
                under(runtime(starter), x, y);
            }
            default -> throw new IllegalArgumentException("usage: jei | jei recipes CATEGORY | jei under [X Y]");
        }
    }

    private static void println(String line) {
        Console.println("[jei] " + line);
    }

    private static JeiRuntime runtime(JeiStarter starter) {
        JeiRuntime runtime = starter.runtime();
        if (runtime == null) throw new IllegalStateException("JEI is not running (it starts when a player joins: login NAME)");
        return runtime;
    }

    private static void overview(JeiStarter starter) {
        List<String> uids = new ArrayList<>();
        for (IModPlugin plugin : starter.plugins()) uids.add(String.valueOf(plugin.getPluginUid()));
        println("plugins: " + (uids.isEmpty() ? "none" : String.join(", ", uids)));
        JeiRuntime runtime = starter.runtime();
        if (runtime == null) {
            println("not running (it starts when a player joins)");
            return;
        }
        RecipeManager manager = runtime.getRecipeManager();
        for (IRecipeCategory<?> category : manager.getCategories()) println(describe(manager, category));
        println(runtime.globalGuiHandlers().size() + " global GUI handler(s)");
    }

    private static String describe(RecipeManager manager, IRecipeCategory<?> category) {
        long shown = manager.createRecipeLookup(category.getRecipeType()).get().count();
        int hidden = manager.hiddenCount(category.getRecipeType());
        String icon = "";
        if (category.getIcon() != null) {
            GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), 16, 16);
            category.getIcon().draw(graphics);
            for (GuiGraphics.Frame.Item item : graphics.frame().items) icon = ", icon " + item.id();
        }
        return category.getRecipeType().getUid() + " \"" + Console.plain(category.getTitle()) + "\" ("
            + category.getWidth() + "x" + category.getHeight() + icon + "): " + shown + " recipe(s) shown, "
            + hidden + " hidden";
    }

    private static void recipes(JeiRuntime runtime, String id) {
        RecipeManager manager = runtime.getRecipeManager();
        ResourceLocation uid = ResourceLocation.tryParse(id);
        IRecipeCategory<?> category = uid == null ? null : manager.getCategory(uid);
        if (category == null) throw new IllegalArgumentException("no recipe category " + id);
        println(describe(manager, category));
        printRecipes(manager, category);
    }

    private static <T> void printRecipes(RecipeManager manager, IRecipeCategory<T> category) {
        int n = 0;
        for (T recipe : manager.createRecipeLookup(category.getRecipeType()).get().toList()) {
            n++;
            println("#" + n + ":");
            RecipeLayout<T> layout = RecipeLayout.create(category, recipe);
            for (RecipeLayout.RecipeSlot slot : layout.slots()) println("  " + describe(slot));
            GuiGraphics.Frame frame = layout.draw(-1, -1).frame();
            for (GuiGraphics.Frame.Blit blit : frame.blits) {
                println("  draws " + blit.texture() + " at (" + (int) blit.x() + "," + (int) blit.y() + ")");
            }
            for (GuiGraphics.Frame.Text text : frame.visibleTexts()) {
                println("  text (" + (int) text.x() + "," + (int) text.y() + "): " + text.text());
            }
        }
    }

    private static String describe(RecipeLayout.RecipeSlot slot) {
        StringBuilder sb = new StringBuilder(slot.getRole().name().toLowerCase(java.util.Locale.ROOT));
        slot.getSlotName().ifPresent(name -> sb.append(" \"").append(name).append('"'));
        sb.append(" slot (").append(slot.x()).append(',').append(slot.y()).append("): ");
        List<String> stacks = new ArrayList<>();
        slot.getItemStacks().forEach(stack -> stacks.add(GameHost.describe(stack)));
        sb.append(stacks.isEmpty() ? "empty" : String.join(" / ", stacks));
        if (slot.hasTooltipCallbacks()) {
            List<String> lines = new ArrayList<>();
            for (FormattedText line : slot.tooltip()) lines.add(RecipeLayout.plain(line));
            sb.append("; tooltip: ").append(String.join(" | ", lines));
        }
        return sb.toString();
    }

    private static void under(JeiRuntime runtime, double x, double y) {
        if (Minecraft.getInstance().screen == null) throw new IllegalStateException("no screen is open");
        ClickableIngredientFactory factory = new ClickableIngredientFactory();
        Optional<IClickableIngredient<?>> found = Optional.empty();
        for (IGlobalGuiHandler handler : runtime.globalGuiHandlers()) {
            found = handler.getClickableIngredientUnderMouse(factory, x, y);
            if (found.isPresent()) break;
        }
        String at = "(" + fmt(x) + "," + fmt(y) + ")";
        if (found.isEmpty()) {
            println("no ingredient under " + at);
            return;
        }
        IClickableIngredient<?> clickable = found.get();
        Object ingredient = clickable.getTypedIngredient().getIngredient();
        String area = clickable instanceof ClickableIngredientFactory.ClickableIngredient<?> c
            ? " (area " + c.x() + "," + c.y() + " " + c.width() + "x" + c.height() + ")" : "";
        println("under " + at + ": " + (ingredient instanceof ItemStack stack ? GameHost.describe(stack)
            : String.valueOf(ingredient)) + area);
        if (ingredient instanceof ItemStack stack) {
            println("  recipes (R): " + String.join(", ", findRecipes(runtime.getRecipeManager(), stack, RecipeIngredientRole.OUTPUT)));
            println("  uses (U): " + String.join(", ", findRecipes(runtime.getRecipeManager(), stack, RecipeIngredientRole.INPUT)));
        }
    }

    /** The shown recipes with a slot of this role holding the same item, as "category #n". */
    private static List<String> findRecipes(RecipeManager manager, ItemStack stack, RecipeIngredientRole role) {
        List<String> found = new ArrayList<>();
        for (IRecipeCategory<?> category : manager.getCategories()) collect(manager, category, stack, role, found);
        if (found.isEmpty()) found.add("none");
        return found;
    }

    private static <T> void collect(RecipeManager manager, IRecipeCategory<T> category, ItemStack stack,
                                    RecipeIngredientRole role, List<String> found) {
        int n = 0;
        for (T recipe : manager.createRecipeLookup(category.getRecipeType()).get().toList()) {
            n++;
            for (RecipeLayout.RecipeSlot slot : RecipeLayout.create(category, recipe).slots()) {
                if (slot.getRole() == role && slot.getItemStacks().anyMatch(s -> ItemStack.isSameItem(s, stack))) {
                    found.add(category.getRecipeType().getUid() + " #" + n);
                    break;
                }
            }
        }
    }

    private static String fmt(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
