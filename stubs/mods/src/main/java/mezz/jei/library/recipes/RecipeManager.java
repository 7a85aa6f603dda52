// Stand-in for JEI 19's recipe manager (mezz.jei.library.recipes.RecipeManager): the categories the plugins
// registered and the recipes of each, with the hidden ones kept apart (by identity, as JEI does).
package mezz.jei.library.recipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class RecipeManager implements IRecipeManager {
    private final Map<ResourceLocation, Entry<?>> entries = new LinkedHashMap<>();

    /** A category with its recipes in the order they were added and the set of hidden ones. */
    private static final class Entry<T> {
        final IRecipeCategory<T> category;
        final List<T> recipes = new ArrayList<>();
        final Set<Object> hidden = Collections.newSetFromMap(new IdentityHashMap<>());

        Entry(IRecipeCategory<T> category) {
            this.category = category;
        }
    }

    public void addCategory(IRecipeCategory<?> category) {
        ResourceLocation uid = category.getRecipeType().getUid();
        if (entries.containsKey(uid)) throw new IllegalArgumentException("A recipe category with the uid " + uid + " is already registered");
        entries.put(uid, new Entry<>(category));
    }

    public List<IRecipeCategory<?>> getCategories() {
        List<IRecipeCategory<?>> list = new ArrayList<>();
        for (Entry<?> e : entries.values()) list.add(e.category);
        return list;
    }

    @Nullable
    public IRecipeCategory<?> getCategory(ResourceLocation uid) {
        Entry<?> e = entries.get(uid);
        return e == null ? null : e.category;
    }

    /** How many of the recipes the category holds are hidden. */
    public int hiddenCount(RecipeType<?> recipeType) {
        Entry<?> entry = entry(recipeType);
        int hidden = 0;
        for (Object recipe : entry.recipes) if (entry.hidden.contains(recipe)) hidden++;
        return hidden;
    }

    @SuppressWarnings("unchecked")
    private <T> Entry<T> entry(RecipeType<T> recipeType) {
        Entry<?> e = entries.get(recipeType.getUid());
        if (e == null || !e.category.getRecipeType().equals(recipeType)) {
            throw new IllegalArgumentException("No recipe category is registered for " + recipeType);
        }
        return (Entry<T>) e;
    }

    @Override
    public <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType) {
        Entry<T> entry = entry(recipeType);
        // This lookup only lists a category's shown recipes. JEI's lookup can also be narrowed to
        // a focus or told to include hidden recipes.
        return () -> {
            List<T> list = new ArrayList<>();
            for (T recipe : entry.recipes) if (!entry.hidden.contains(recipe)) list.add(recipe);
            return list.stream();
        };
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes) {
        Entry<T> entry = entry(recipeType);
        for (T recipe : recipes) {
            if (recipe == null) throw new NullPointerException("Null recipe added to " + recipeType.getUid());
            if (!recipeType.getRecipeClass().isInstance(recipe)) {
                throw new IllegalArgumentException(recipe + " is not a " + recipeType.getRecipeClass().getName());
            }
            entry.recipes.add(recipe);
            entry.hidden.remove(recipe);
        }
    }

    @Override
    public <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        entry(recipeType).hidden.addAll(recipes);
    }
}
