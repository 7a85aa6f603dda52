// Stand-in for JEI 19's mezz.jei.api.registration.IRecipeRegistration: what registerRecipes is handed at startup
// (SyveLix's plugin adds no recipes there).
package mezz.jei.api.registration;

/**
 * Empty in this stub, unlike JEI's, which has addRecipes.
 */
public interface IRecipeRegistration {
}
