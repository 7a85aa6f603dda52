// Stand-in for JEI 19's recipe layout (mezz.jei.library.gui.recipes.RecipeLayout): a recipe laid out by its
// category (its slots, their ingredients, names and tooltip callbacks) and drawn into a GuiGraphics.
package mezz.jei.library.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.jetbrains.annotations.Nullable;

public class RecipeLayout<T> implements IRecipeLayoutBuilder, IRecipeSlotsView {
    /** No focus: the recipes are browsed by category. */
    public static final IFocusGroup NO_FOCUS = () -> true;

    private final IRecipeCategory<T> category;
    private final T recipe;
    private final List<RecipeSlot> slots = new ArrayList<>();

    private RecipeLayout(IRecipeCategory<T> category, T recipe) {
        this.category = category;
        this.recipe = recipe;
    }

    /** Lets the category lay the recipe out, as JEI does before showing it. */
    public static <T> RecipeLayout<T> create(IRecipeCategory<T> category, T recipe) {
        RecipeLayout<T> layout = new RecipeLayout<>(category, recipe);
        // The focus is always NO_FOCUS here, whereas JEI passes setRecipe the focus of an
        // ingredient the player looked up.
        category.setRecipe(layout, recipe, NO_FOCUS);
        return layout;
    }

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        RecipeSlot slot = new RecipeSlot(role, x, y);
        slots.add(slot);
        return slot;
    }

    public List<RecipeSlot> slots() {
        return slots;
    }

    /** Draws the recipe at the origin of a fresh frame: each slot's shown stack, then the category's extras. */
    public GuiGraphics draw(double mouseX, double mouseY) {
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), category.getWidth(), category.getHeight());
        for (RecipeSlot slot : slots) {
            Optional<ItemStack> shown = slot.getDisplayedItemStack();
            if (shown.isPresent()) {
                graphics.renderItem(shown.get(), slot.x + 1, slot.y + 1);
                graphics.renderItemDecorations(Minecraft.getInstance().font, shown.get(), slot.x + 1, slot.y + 1);
            }
        }
        category.draw(recipe, this, graphics, mouseX, mouseY);
        return graphics;
    }

    /** One slot of the layout. */
    public static final class RecipeSlot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final RecipeIngredientRole role;
        private final int x;
        private final int y;
        private final List<ItemStack> stacks = new ArrayList<>();
        private final List<IRecipeSlotRichTooltipCallback> tooltipCallbacks = new ArrayList<>();
        @Nullable
        private String name;

        RecipeSlot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
            for (ItemStack stack : itemStacks) if (!stack.isEmpty()) stacks.add(stack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder setSlotName(String slotName) {
            this.name = slotName;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
            tooltipCallbacks.add(callback);
            return this;
        }

        @Override
        public Stream<ItemStack> getItemStacks() {
            return stacks.stream();
        }

        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            // The shown stack is always the first one; JEI cycles through a slot's ingredients
            // over time.
            return stacks.isEmpty() ? Optional.empty() : Optional.of(stacks.get(0));
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public Optional<String> getSlotName() {
            return Optional.ofNullable(name);
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        public boolean hasTooltipCallbacks() {
            return !tooltipCallbacks.isEmpty();
        }

        /** The tooltip JEI shows over the slot: the shown stack's own tooltip, then what the callbacks make of it. */
        public List<FormattedText> tooltip() {
            TooltipBuilder tooltip = new TooltipBuilder();
            Optional<ItemStack> shown = getDisplayedItemStack();
            if (shown.isPresent()) {
                Minecraft mc = Minecraft.getInstance();
                tooltip.addAll(shown.get().getTooltipLines(Item.TooltipContext.of(mc.level), mc.player,
                    TooltipFlag.Default.NORMAL));
            }
            for (IRecipeSlotRichTooltipCallback callback : tooltipCallbacks) callback.onRichTooltip(this, tooltip);
            return tooltip.lines;
        }
    }

    private static final class TooltipBuilder implements ITooltipBuilder {
        final List<FormattedText> lines = new ArrayList<>();

        @Override
        public void add(FormattedText line) {
            lines.add(line);
        }

        @Override
        public void addAll(Collection<? extends FormattedText> lines) {
            this.lines.addAll(lines);
        }

        @Override
        public void clear() {
            lines.clear();
        }
    }

    /** The plain text of a tooltip line. */
    public static String plain(FormattedText line) {
        return line instanceof Component c ? net.minecraft.client.main.Console.plain(c) : line.getString();
    }
}
