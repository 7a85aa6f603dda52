// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.MenuScreens (with NeoForge's patches): which
// screen each menu type opens with, registered through RegisterMenuScreensEvent, and opening it for a menu the
// server opened.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.jetbrains.annotations.Nullable;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /**
     * Creates the menu on the client from the server's extra data ({@code type.create(windowId, inventory,
     * extraData)}, NeoForge's extra-data menus) and opens its screen, as NeoForge's open-screen payload handler does.
     */
    public static <T extends AbstractContainerMenu> void create(@Nullable MenuType<T> type, Minecraft minecraft,
                                                                int windowId, Component title,
                                                                @Nullable RegistryFriendlyByteBuf extraData) {
        getScreenFactory(type).ifPresent(factory -> {
            T menu = type.create(windowId, minecraft.player.getInventory(), extraData);
            Screen screen = factory.create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(screen);
        });
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(
        @Nullable MenuType<T> type) {
        if (type == null) return Optional.empty();
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    /**
     * Lets mods register their screens: {@code postToModBuses} is given one RegisterMenuScreensEvent over this
     * table and posts it on every mod's event bus (NeoForge does this through ModLoader).
     */
    public static void init(Consumer<RegisterMenuScreensEvent> postToModBuses) {
        postToModBuses.accept(new RegisterMenuScreensEvent(SCREENS));
    }

    /**
     * Makes the screen for a menu. Minecraft declares {@code U extends Screen & MenuAccess<T>}; javac (17 to 25)
     * cannot type an implicit lambda against that bound (SyveLixModClient registers its screens with such lambdas),
     * so the stand-in declares {@code U extends Screen} here and keeps the full bound on
     * RegisterMenuScreensEvent.register.
     */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
