// Stand-in for JEI 19's mezz.jei.api.recipe.IFocusGroup: the ingredients the player is looking up (none when
// browsing a category).
package mezz.jei.api.recipe;

public interface IFocusGroup {
    boolean isEmpty();
}
