/*
 * Bridges to the Curios API entirely through reflection, so the mod runs whether or not Curios is
 * installed. A static initializer resolves CuriosApi, ICurioItem and registerCurio once and sets
 * curiosLoaded only if all three succeed; the curio-specific methods check that flag first and
 * return false, null or ItemStack.f_41583_ when it is off. Slot access goes through
 * getCuriosInventory, then getEquippedCurios, then getSlots and getStackInSlot; getMoneyInCurios
 * and tryEquipToCurios share this path, hasMoneyEquipped wraps the money scan in a short
 * per-entity cache, and restoreMoneyOnLogin moves a money stack from the main inventory through
 * tryEquipToCurios.
 */
package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.registry.ModItems;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

public class CuriosIntegration {
    
    private static boolean curiosLoaded = false;
    private static Class<?> curiosApiClass;
    private static Class<?> iCurioItemClass;
    private static Method registerCurioMethod;
    
    static {
        try {
            curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            iCurioItemClass = Class.forName("top.theillusivec4.curios.api.type.capability.ICurioItem");
            // The lookup needs an exact public signature (Item, ICurioItem); any mismatch throws
            // NoSuchMethodException, which the catch below turns into a disabled integration.
            registerCurioMethod = curiosApiClass.getMethod("registerCurio", Item.class, iCurioItemClass);
            curiosLoaded = true;
            SyveLixMod.LOGGER.info("Curios integration loaded successfully");
        } catch (Exception e) {
            SyveLixMod.LOGGER.info("Curios mod not found, curios integration disabled");
            curiosLoaded = false;
        }
    }
    
    public static boolean isLoaded() {
        return curiosLoaded;
    }
    
    /**
     * Register MoneyItem as a curio through a reflective proxy of ICurioItem.
     */
    public static void registerMoneyCurio() {
        if (!curiosLoaded) return;
        
        try {
            // The proxy stands in for an ICurioItem: the five equip, sync and capability queries
            // answer true, other default methods run the interface's own default body, and
            // anything else returns null.
            Object curioItem = Proxy.newProxyInstance(
                iCurioItemClass.getClassLoader(),
                new Class<?>[]{iCurioItemClass},
                (proxy, method, args) -> {
                    String methodName = method.getName();
                    
                    switch (methodName) {
                        case "canEquip", "canUnequip", "canEquipFromUse", "canSync", "hasCurioCapability" -> {
                            return true;
                        }
                        default -> {
                            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                            return null;
                        }
                    }
                }
            );
            
            // Static invocation, so the receiver is null; any failure here is logged rather than
            // rethrown, leaving MONEY unregistered.
            registerCurioMethod.invoke(null, ModItems.MONEY.get(), curioItem);
            SyveLixMod.LOGGER.info("Registered MoneyItem as curio via registerCurio");
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to register money curio", e);
        }
    }
    
    /**
     * Create a capability provider for the given ItemStack to enable curios integration.
     * This uses CuriosApi.createCurioProvider().
     */
    @Nullable
    public static ICapabilityProvider createCurioProvider(ItemStack stack) {
        if (!curiosLoaded) return null;
        
        try {
            // Get ICurio interface class
            Class<?> iCurioClass = Class.forName("top.theillusivec4.curios.api.type.capability.ICurio");
            
            // Get CuriosApi.createCurioProvider(ICurio) method
            Method createProvider = curiosApiClass.getMethod("createCurioProvider", iCurioClass);
            
            // Create ICurio implementation that returns our stack
            Object iCurioInstance = Proxy.newProxyInstance(
                iCurioClass.getClassLoader(),
                new Class<?>[]{iCurioClass},
                (proxy, method, args) -> {
                    // The handler captures the stack argument, so getStack hands Curios the same
                    // ItemStack that was passed to createCurioProvider.
                    String methodName = method.getName();
                    
                    switch (methodName) {
                        case "getStack" -> {
                            return stack;
                        }
                        case "canEquip", "canUnequip", "canEquipFromUse", "canSync" -> {
                            return true;
                        }
                        case "hasCurioCapability" -> {
                            // Return true when curios checks if this provider has curio capability
                            return true;
                        }
                        default -> {
                            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                            return null;
                        }
                    }
                }
            );
            
            // Call CuriosApi.createCurioProvider(iCurioInstance)
            Object provider = createProvider.invoke(null, iCurioInstance);
            // If the result does not implement ICapabilityProvider the cast throws
            // ClassCastException, caught below, so the method returns null instead.
            return (ICapabilityProvider) provider;
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to create curio provider", e);
            return null;
        }
    }
    
    /**
     * Get the CuriosInventory for a living entity via CuriosApi.getCuriosInventory().
     */
    private static Object getCuriosInventory(LivingEntity entity) {
        if (!curiosLoaded) return null;
        
        try {
            Method method = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            // Two result shapes are handled: a java.util.Optional is unwrapped directly, otherwise
            // a public resolve() method is looked up on the result and its Optional unwrapped. A
            // null result makes the getClass() call throw inside the inner try, so resolve stays
            // null and the method returns null.
            Object result = method.invoke(null, entity);
            
            // Plain Optional result
            if (result instanceof Optional<?> opt) {
                return opt.orElse(null);
            }
            
            // Try resolve() for LazyOptional
            Method resolve = null;
            try { resolve = result.getClass().getMethod("resolve"); } catch (Exception ignored) {}
            if (resolve != null) {
                Optional<?> resolved = (Optional<?>) resolve.invoke(result);
                return resolved.orElse(null);
            }
            
            return null;
        } catch (Exception e) {
            // Failures return null without logging, so callers treat them the same as an entity
            // with no curios inventory.
            return null;
        }
    }
    
    /**
     * Check if player has MoneyItem in ANY curios slot.
     */
    public static boolean hasMoneyInCurios(LivingEntity entity) {
        return !getMoneyInCurios(entity).m_41619_();
    }
    
    /**
     * Get the MoneyItem stack from curio slots, or EMPTY if not found.
     */
    public static ItemStack getMoneyInCurios(LivingEntity entity) {
        if (!curiosLoaded) return ItemStack.f_41583_;
        
        try {
            Object handler = getCuriosInventory(entity);
            if (handler == null) return ItemStack.f_41583_;
            
            // Methods are looked up on each object's runtime class, so only public methods are
            // found; slots are scanned from index 0 and the first stack matching MONEY by
            // m_150930_ is returned.
            var getEquipped = handler.getClass().getMethod("getEquippedCurios");
            Object curiosInv = getEquipped.invoke(handler);
            
            var getSize = curiosInv.getClass().getMethod("getSlots");
            var getItem = curiosInv.getClass().getMethod("getStackInSlot", int.class);
            
            int size = (Integer) getSize.invoke(curiosInv);
            for (int i = 0; i < size; i++) {
                ItemStack stack = (ItemStack) getItem.invoke(curiosInv, i);
                if (stack.m_150930_(ModItems.MONEY.get())) {
                    return stack;
                }
            }
        } catch (Exception e) {
            // A reflection failure is logged and the scan falls through to ItemStack.f_41583_, the
            // same result as finding nothing.
            SyveLixMod.LOGGER.error("Failed to check curios money", e);
        }
        return ItemStack.f_41583_;
    }
    
    // Cache for money detection to avoid constant slot scanning
    private static boolean cachedHasMoney = false;
    private static long lastMoneyCheck = 0;
    /**
     * Held weakly so the cache does not keep a removed entity reachable; the entity is compared by
     * identity.
     */
    private static WeakReference<LivingEntity> lastMoneyEntity = new WeakReference<>(null);
    
    /**
     * Check if player has MoneyItem equipped (in helmet slot OR curios slots).
     * Uses a short-lived cache (500ms) to avoid constant inventory scanning.
     */
    public static synchronized boolean hasMoneyEquipped(LivingEntity entity) {
        if (entity == null) return false;
        long now = System.currentTimeMillis();
        // Rescans when more than 500 ms have passed or the entity differs by reference. Example: a
        // scan of entity A at 1000 is reused by A at 1400, a call for B at 1400 rescans, and A at
        // 1501 rescans since 501 > 500. The first call always rescans because the reference starts
        // out holding null.
        if (now - lastMoneyCheck > 500 || lastMoneyEntity.get() != entity) {
            lastMoneyCheck = now;
            // Curios are checked before the head slot and || short-circuits, so the head slot is
            // read only when no curio holds money; with Curios absent the result depends on the
            // head slot alone. The method is synchronized so the three cache fields change
            // together.
            lastMoneyEntity = new WeakReference<>(entity);
            // Check curios slots first, then the helmet slot
            cachedHasMoney = hasMoneyInCurios(entity) 
                    || entity.m_6844_(EquipmentSlot.HEAD)
                            .m_150930_(ModItems.MONEY.get());
        }
        return cachedHasMoney;
    }
    
    /**
     * Try to put the given stack into the first empty curios slot.
     * The source stack is emptied in the process.
     * Returns true if successfully equipped.
     */
    public static boolean tryEquipToCurios(Player player, ItemStack stack) {
        if (!curiosLoaded || player == null || stack.m_41619_()) return false;
        
        try {
            Object handler = getCuriosInventory(player);
            if (handler == null) return false;
            
            var getEquipped = handler.getClass().getMethod("getEquippedCurios");
            Object curiosInv = getEquipped.invoke(handler);
            
            var getSize = curiosInv.getClass().getMethod("getSlots");
            var getItem = curiosInv.getClass().getMethod("getStackInSlot", int.class);
            
            int size = (Integer) getSize.invoke(curiosInv);
            for (int i = 0; i < size; i++) {
                ItemStack slotStack = (ItemStack) getItem.invoke(curiosInv, i);
                if (slotStack.m_41619_()) {
                    var setItem = curiosInv.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
                    // The copy goes into the slot before the source is cleared, so if
                    // setStackInSlot throws, the caller's stack is left untouched; setStackInSlot
                    // is looked up only once an empty slot is found.
                    setItem.invoke(curiosInv, i, stack.m_41777_());
                    stack.m_41764_(0); // Remove from source
                    return true;
                }
            }
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to equip to curios slot", e);
        }
        // Reached when no slot is empty, the handler is missing or reflection failed.
        return false;
    }
    
    /**
     * On login, check if player has MoneyItem and restore it to curios slot.
     * Returns true if MoneyItem was found/restored.
     */
    public static boolean restoreMoneyOnLogin(ServerPlayer player) {
        // Returns true at once when money is already in a curio slot; otherwise walks the main
        // inventory from slot 0 and tries each MONEY stack in turn, stopping at the first one
        // tryEquipToCurios accepts.
        if (!curiosLoaded || player == null) return false;
        
        // Check if already in curios
        if (hasMoneyInCurios(player)) return true;
        
        // Look in main inventory and move to curios
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(ModItems.MONEY.get())) {
                if (tryEquipToCurios(player, stack)) {
                    SyveLixMod.LOGGER.info("Restored MoneyItem to curios slot for player {}", player.m_7755_().getString());
                    return true;
                }
            }
        }
        return false;
    }
}
