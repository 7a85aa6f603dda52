// Stand-in for Curios 9's slot-type and curio-item registries (top.theillusivec4.curios.common): the slot types a
// player has (Curios reads them from data packs; the stand-in has two built in: one "charm" slot and one "necklace"
// slot) and the items registered as curios.
package top.theillusivec4.curios.common;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class CuriosRegistry {
    /** A slot type: its identifier, its place among the others, and how many slots of it an entity has. */
    public record SlotType(String identifier, int order, int size) {
    }

    /** The player slot types, in slot order. */
    public static final List<SlotType> PLAYER_SLOTS = List.of(new SlotType("charm", 1, 1), new SlotType("necklace", 2, 1));

    private static final Map<Item, ICurioItem> CURIOS = new ConcurrentHashMap<>();

    private CuriosRegistry() {
    }

    public static void registerCurio(Item item, ICurioItem curio) {
        CURIOS.put(item, curio);
    }

    /** The curio behaviour of a stack: the one registered for its item, or the item itself if it is an ICurioItem. */
    public static Optional<ICurioItem> getCurio(ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        ICurioItem curio = CURIOS.get(stack.getItem());
        if (curio == null && stack.getItem() instanceof ICurioItem own) curio = own;
        return curio != null && curio.hasCurioCapability(stack) ? Optional.of(curio) : Optional.empty();
    }

    public static Map<Item, ICurioItem> registeredCurios() {
        return Map.copyOf(CURIOS);
    }
}
