// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemCooldowns: per-item use cooldowns, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> until = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return getCooldownPercent(item, 0) > 0;
    }

    public float getCooldownPercent(Item item, float partialTicks) {
        Integer end = until.get(item);
        // Only 0 or 1, where Minecraft gives the fraction still left.
        return end == null || end <= tickCount ? 0 : 1;
    }

    public void addCooldown(Item item, int ticks) {
        until.put(item, tickCount + ticks);
    }

    public void tick() {
        tickCount++;
        until.values().removeIf(end -> end <= tickCount);
    }
}
