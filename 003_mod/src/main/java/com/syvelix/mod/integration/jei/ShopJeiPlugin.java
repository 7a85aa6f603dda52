/*
 * Registers one JEI category for shop trades and, once JEI hands over its runtime, converts
 * ShopEntry lists into ShopTradeRecipe objects and pushes them into JEI's recipe manager. The
 * runtime and recipe manager live in static fields, set by onRuntimeAvailable and cleared by
 * onRuntimeUnavailable. Every static entry point does nothing while they are null, so entries sent
 * before the runtime arrives are dropped, not queued. registeredRecipes remembers the last batch
 * per type, so a refresh hides the previous batch before adding the new one. showRecipes and
 * showUses open JEI's recipe screen focused on a stack.
 */
package com.syvelix.mod.integration.jei;

import com.syvelix.mod.shop.ShopEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class ShopJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID = new ResourceLocation("syvelix", "shop_jei_plugin");

    /**
     * The same type object is given to the category in registerCategories and to addRecipes and
     * hideRecipes, which ties refreshed recipes to that category.
     */
    public static final RecipeType<ShopTradeRecipe> SYVELIX_TYPE = RecipeType.create(
            "syvelix", "syvelix_trade", ShopTradeRecipe.class);

    // 运行时缓存，供 ShopJeiPlugin 内部使用
    private static IRecipeManager recipeManager;
    private static IJeiRuntime jeiRuntime;

    // 按类型缓存已注册配方，刷新时用于隐藏旧配方
    private static final Map<RecipeType<ShopTradeRecipe>, List<ShopTradeRecipe>> registeredRecipes =
            new ConcurrentHashMap<>();

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
                new ShopTradeCategory(SYVELIX_TYPE, "SellBox商品", guiHelper)
        );
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        jeiRuntime = runtime;
        recipeManager = runtime.getRecipeManager();
    }

    @Override
    public void onRuntimeUnavailable() {
        jeiRuntime = null;
        recipeManager = null;
    }

    // ===== SyveLix 商品 =====

    public static synchronized void setSyveLixRecipes(String category, List<ShopEntry> entries) {
        // The class lock keeps two refreshes from interleaving between hiding the old batch and
        // storing the new one.
        setRecipesForType(SYVELIX_TYPE, category, entries);
    }

    private static void setRecipesForType(RecipeType<ShopTradeRecipe> type, String categoryName,
                                          List<ShopEntry> entries) {
        // With no runtime, this returns before touching registeredRecipes, so the previous batch
        // stays recorded and the new entries are lost.
        if (recipeManager == null) return;

        // 移除旧配方
        List<ShopTradeRecipe> old = registeredRecipes.remove(type);
        if (old != null && !old.isEmpty()) {
            recipeManager.hideRecipes(type, old);
        }

        // 构建新配方
        List<ShopTradeRecipe> newRecipes = buildRecipes(categoryName, entries);

        // An empty result leaves the type with no map entry, so the next refresh has nothing to
        // hide.
        if (!newRecipes.isEmpty()) {
            recipeManager.addRecipes(type, newRecipes);
            registeredRecipes.put(type, newRecipes);
        }
    }

    private static List<ShopTradeRecipe> buildRecipes(String categoryName, List<ShopEntry> entries) {
        // Null or empty input yields an immutable empty list, and entries that convertToRecipe
        // rejects with null are skipped.
        if (entries == null || entries.isEmpty()) return List.of();
        List<ShopTradeRecipe> recipes = new ArrayList<>();
        for (ShopEntry entry : entries) {
            ShopTradeRecipe recipe = convertToRecipe(entry, categoryName);
            if (recipe != null) recipes.add(recipe);
        }
        return recipes;
    }

    /**
     * 将 ShopEntry 转为 ShopTradeRecipe，确保显示商品名和价格。
     */
    private static ShopTradeRecipe convertToRecipe(ShopEntry entry, String categoryName) {
        // The checks run in order, barter, command, xp, then BUY and SELL, and the first match
        // wins. A barter entry with a null barterItemId falls through to the later checks, and an
        // entry matching none returns null.
        String entryType = entry.entryType();
        ItemStack entryStack = applyCustomName(entry.createStack(), entry.customName());
        // Every priced branch passes Math.max(1, price), so a price of 0 or -5 is shown as 1.
        // Barter passes 0, which the category reads as unpriced.
        int price = entry.price();

        if ("barter".equals(entryType) && entry.barterItemId() != null) {
            // 以物易物：输入=需要消耗的物品，输出=商品物品
            ItemStack offerStack = applyCustomName(entry.createBarterOfferStack(), "");
            // The offer stack gets an empty custom name, so applyCustomName leaves it as is. The
            // single-stack constructor fills both sides.
            return new ShopTradeRecipe(offerStack, entryStack, "以物易物", null, categoryName, 0, false);
        }

        if ("command".equals(entryType)) {
            // Command trades set hideTooltip and take their extra line from the text of
            // entryStack.m_41786_(), read after any custom name was applied.
            String xpInfo = "✔ " + entryStack.m_41786_().getString();
            return new ShopTradeRecipe(
                    List.of(), List.of(entryStack), "购买", xpInfo,
                    categoryName, Math.max(1, price), true
            );
        }

        if ("xp".equals(entryType)) {
            // extraData is appended as text, so "30" gives "30 经验".
            String xpInfo = entry.extraData() + " 经验";
            return new ShopTradeRecipe(
                    List.of(), List.of(entryStack), "购买", xpInfo,
                    categoryName, Math.max(1, price), true
            );
        }

        // BUY puts the item only on the output side and SELL only on the input side. The category
        // reads this shape to decide where the coin goes.
        if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            return new ShopTradeRecipe(
                    List.of(), List.of(entryStack), "购买", null,
                    categoryName, Math.max(1, price), false
            );
        }

        if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            return new ShopTradeRecipe(
                    List.of(entryStack), List.of(), "出售", null,
                    categoryName, Math.max(1, price), false
            );
        }

        return null;
    }

    private static ItemStack applyCustomName(ItemStack stack, String customName) {
        // A null or empty name leaves the stack unchanged. Otherwise the stack passed in is
        // changed in place and returned.
        if (customName != null && !customName.isEmpty()) {
            stack.m_41714_(Component.m_237113_(customName));
        }
        return stack;
    }

    // ===== JEI 浏览 =====

    public static void showRecipes(ItemStack stack) {
        // An OUTPUT focus asks JEI for recipes that produce the stack. showUses below uses INPUT,
        // meaning recipes that consume it.
        if (jeiRuntime == null) return;
        IFocus<ItemStack> focus = jeiRuntime.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack);
        jeiRuntime.getRecipesGui().show(List.of(focus));
    }

    public static void showUses(ItemStack stack) {
        if (jeiRuntime == null) return;
        IFocus<ItemStack> focus = jeiRuntime.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, stack);
        jeiRuntime.getRecipesGui().show(List.of(focus));
    }
}
