/*
 * Registers a JEI category for shop trades and a global GUI handler that reports the item under
 * the cursor in ShopScreen. It also keeps a per-category list of recipes that can be swapped at
 * runtime. setCategoryRecipes hides the previous list for a category, converts the new ShopEntry
 * list into ShopTradeRecipe objects, adds them, and remembers them so the next call can hide them.
 * This only works while recipeManager is set, that is between onRuntimeAvailable and
 * onRuntimeUnavailable. Calls made outside that window are dropped, not queued.
 */
package com.syvelix.mod.integration.jei;

import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.ShopScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class ShopJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("syvelix", "shop_jei_plugin");

    private static IRecipeManager recipeManager;
    /**
     * Holds the exact lists passed to addRecipes, keyed by shop category, so a later update for
     * the same category can hide those same objects.
     */
    private static final Map<String, List<ShopTradeRecipe>> categoryRecipes =
            new ConcurrentHashMap<>();

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(new ShopTradeCategory(guiHelper));
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGlobalGuiHandler(new IGlobalGuiHandler() {
            @Override
            public Optional<IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    IClickableIngredientFactory factory, double mouseX, double mouseY) {
                Screen screen = Minecraft.getInstance().screen;
                if (screen instanceof ShopScreen shopScreen) {
                    // Mouse coordinates are truncated to ints. A null or empty stack means nothing
                    // under the cursor is reported as clickable.
                    ItemStack stack = shopScreen.getItemAt((int) mouseX, (int) mouseY);
                    if (stack != null && !stack.isEmpty()) {
                        var builder = factory.createBuilder(VanillaTypes.ITEM_STACK, stack);
                        Optional<IClickableIngredient<ItemStack>> result =
                                builder.buildWithArea((int) mouseX, (int) mouseY, 1, 1);
                        // Optional is invariant, so the identity map widens the result to the
                        // wildcard type the interface requires.
                        return result.<IClickableIngredient<?>>map(x -> x);
                    }
                    return Optional.empty();
                }
                return Optional.empty();
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        recipeManager = jeiRuntime.getRecipeManager();
    }

    @Override
    public void onRuntimeUnavailable() {
        recipeManager = null;
    }

    public static synchronized void setCategoryRecipes(String category, List<ShopEntry> entries) {
        // Updates that arrive while JEI has no runtime are discarded. The category then keeps
        // whatever it last showed until the next update after the runtime returns.
        if (recipeManager == null) return;

        // The old list is removed before the new one is built. If the new list is empty, nothing
        // is stored or added, so the category ends up fully hidden.
        List<ShopTradeRecipe> old = categoryRecipes.remove(category);
        if (old != null && !old.isEmpty()) {
            recipeManager.hideRecipes(ShopTradeCategory.TYPE, old);
        }

        List<ShopTradeRecipe> newRecipes = buildRecipes(category, entries);
        if (!newRecipes.isEmpty()) {
            recipeManager.addRecipes(ShopTradeCategory.TYPE, newRecipes);
            categoryRecipes.put(category, newRecipes);
        }
    }

    private static List<ShopTradeRecipe> buildRecipes(String category, List<ShopEntry> entries) {
        // A null or empty entry list yields no recipes, which makes setCategoryRecipes act as a
        // pure hide.
        if (entries == null || entries.isEmpty()) return List.of();

        List<ShopTradeRecipe> recipes = new ArrayList<>();
        // This one coin stack serves as a template. Each price uses copyWithCount, so the
        // template's own count is never changed.
        ItemStack goldCoin = new ItemStack(ModItems.GOLD_COIN.get());

        for (ShopEntry entry : entries) {
            ShopTradeRecipe recipe = convertToRecipe(entry, category, goldCoin);
            if (recipe != null) {
                recipes.add(recipe);
            }
        }
        return recipes;
    }

    private static ShopTradeRecipe convertToRecipe(ShopEntry entry, String category,
                                                   ItemStack goldCoin) {
        // Entries are checked in this order: barter with a barter item, then command, then xp,
        // then BUY or SELL trade type. Any other entry returns null and is skipped by
        // buildRecipes.
        String entryType = entry.entryType();
        ItemStack entryStack = applyCustomName(entry.createStack(), entry.customName());

        if ("barter".equals(entryType) && entry.barterItemId() != null) {
            ItemStack offerStack = applyCustomName(entry.createBarterOfferStack(), entry.customName());
            return new ShopTradeRecipe(offerStack, entryStack, "以物易物", null, category);
        }

        if ("command".equals(entryType)) {
            // Prices are clamped to at least one coin. For example, a price of 0 or -5 shows as 1
            // coin, and a price of 25 shows as 25.
            ItemStack priceStack = goldCoin.copyWithCount(Math.max(1, entry.price()));
            return new ShopTradeRecipe(List.of(priceStack), List.of(entryStack),
                    "购买", null, category, true);
        }

        if ("xp".equals(entryType)) {
            ItemStack priceStack = goldCoin.copyWithCount(Math.max(1, entry.price()));
            // For xp entries, extraData is shown as the detail line with a suffix appended.
            // iconOnly is true, so the output tooltip shows only the item name.
            return new ShopTradeRecipe(List.of(priceStack), List.of(entryStack),
                    "购买", entry.extraData() + " 经验", category, true);
        }

        if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            ItemStack priceStack = goldCoin.copyWithCount(Math.max(1, entry.price()));
            return new ShopTradeRecipe(priceStack, entryStack, "购买", null, category);
        } else if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            ItemStack priceStack = goldCoin.copyWithCount(Math.max(1, entry.price()));
            // SELL reverses the direction: the shop item becomes the input and the coins become
            // the output.
            return new ShopTradeRecipe(entryStack, priceStack, "出售", null, category);
        }

        return null;
    }

    /**
     * Modifies the given stack in place and returns it. A null or empty name leaves the stack
     * unchanged.
     */
    private static ItemStack applyCustomName(ItemStack stack, String customName) {
        if (customName != null && !customName.isEmpty()) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(customName));
        }
        return stack;
    }
}
