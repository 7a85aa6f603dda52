// Stand-in for Curios 9's top.theillusivec4.curios.api.type.capability.ICuriosItemHandler: an entity's curio
// inventory, by slot type.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** The slot types of the entity, by identifier, in slot order. */
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** Every curio slot of the entity as one item handler, slot types one after the other in slot order. */
    IItemHandlerModifiable getEquippedCurios();
}
