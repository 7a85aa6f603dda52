// Stand-in for JEI 19's mezz.jei.api.recipe.IRecipeLookup: a query for the recipes of one type.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    /** The recipes of the type that are not hidden, in the order they were added. */
    Stream<R> get();
}
