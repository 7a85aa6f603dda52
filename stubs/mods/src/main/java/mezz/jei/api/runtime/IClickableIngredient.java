// Stand-in for JEI 19's mezz.jei.api.runtime.IClickableIngredient: an ingredient shown on a screen, which JEI
// can look up when it is clicked or a key is pressed over it.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IClickableIngredient<T> {
    /**
     * No getArea in this stub; JEI's also gives the on-screen area.
     */
    ITypedIngredient<T> getTypedIngredient();
}
