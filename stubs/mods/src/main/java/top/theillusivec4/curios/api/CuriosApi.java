// Stand-in for Curios 9's top.theillusivec4.curios.api.CuriosApi: registering items as curios and reaching an
// entity's curio inventory.
package top.theillusivec4.curios.api;

import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosRegistry;
import top.theillusivec4.curios.common.capability.CuriosInventories;

public final class CuriosApi {
    private CuriosApi() {
    }

    /** Gives an item curio behaviour (mods call it during common setup). */
    public static void registerCurio(Item item, ICurioItem icurio) {
        CuriosRegistry.registerCurio(item, icurio);
    }

    /** The entity's curio inventory; empty for entities without curio slots (everything but players here). */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        return Optional.ofNullable(CuriosInventories.get(livingEntity));
    }
}
