// Stand-in for Curios 9 (Minecraft 1.21.1)'s top.theillusivec4.curios.api.SlotContext: which curio slot of which
// entity a stack is in or goes to.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
