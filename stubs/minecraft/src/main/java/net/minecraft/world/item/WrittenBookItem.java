// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.WrittenBookItem: a signed book named by its title.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * No author tooltip line and no book opening on use, unlike Minecraft.
 */
public class WrittenBookItem extends Item {
    public WrittenBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content != null && !content.title().raw().isBlank()) return Component.literal(content.title().raw());
        return super.getName(stack);
    }
}
