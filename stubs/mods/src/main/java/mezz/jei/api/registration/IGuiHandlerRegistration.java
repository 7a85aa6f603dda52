// Stand-in for JEI 19's mezz.jei.api.registration.IGuiHandlerRegistration: where plugins add GUI handlers.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGlobalGuiHandler;

public interface IGuiHandlerRegistration {
    /**
     * Only global handlers here; JEI's also takes container and ghost-ingredient handlers.
     */
    void addGlobalGuiHandler(IGlobalGuiHandler globalGuiHandler);
}
