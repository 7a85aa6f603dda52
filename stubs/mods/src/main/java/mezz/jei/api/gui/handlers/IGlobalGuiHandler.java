// Stand-in for JEI 19's mezz.jei.api.gui.handlers.IGlobalGuiHandler: tells JEI about ingredients on any screen.
package mezz.jei.api.gui.handlers;

import java.util.Optional;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.runtime.IClickableIngredient;

public interface IGlobalGuiHandler {
    /** The ingredient under the mouse on the open screen, if this handler knows one. */
    default Optional<IClickableIngredient<?>> getClickableIngredientUnderMouse(IClickableIngredientFactory builder,
                                                                              double mouseX, double mouseY) {
        return Optional.empty();
    }
}
