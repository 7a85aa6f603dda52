/*
 * Lets the money item be worn in Curios slots with no compile-time dependency on Curios. A static
 * initializer looks up the Curios classes by name once, and each method that reflects on them
 * returns early with a neutral result when that lookup failed. registerMoneyCurio registers a
 * proxy of the Curios item interface for the money item. The lookup methods fetch the entity's
 * curios handler by reflection on each call and walk its equipped stacks by slot index, either to
 * find money or to fill the first empty slot. Reflection errors are logged and become the empty or
 * false result.
 */
package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.registry.ModItems;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Integration with Curios API to support money item in curios slots.
 * Uses reflection to avoid hard dependency.
 */
public class CuriosIntegration {
    
    /**
     * Set only by the static initializer, and true only if all three classes resolved; each method
     * that uses those classes checks it first.
     */
    private static boolean curiosLoaded = false;
    private static Class<?> curiosApiClass;
    private static Class<?> iCurioItemClass;
    private static Class<?> slotContextClass;
    
    static {
        // If any of the three lookups fails, Curios counts as absent, even when the earlier
        // classes were found.
        try {
            curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            iCurioItemClass = Class.forName("top.theillusivec4.curios.api.type.capability.ICurioItem");
            slotContextClass = Class.forName("top.theillusivec4.curios.api.SlotContext");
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
     * Register MoneyItem as a curio item for all slot types using dynamic proxy.
     */
    public static void registerMoneyCurio() {
        if (!curiosLoaded) return;
        
        try {
            // The proxy answers by method name: the item may be equipped and synced and has the
            // capability, but cannot be equipped by using it. Default interface methods run their
            // own bodies, and any other method gets null.
            Object iCurioItemInstance = Proxy.newProxyInstance(
                iCurioItemClass.getClassLoader(),
                new Class[] { iCurioItemClass },
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("canEquip")) return true;
                    if (name.equals("canEquipFromUse")) return false;
                    if (name.equals("canSync")) return true;
                    if (name.equals("hasCurioCapability")) return true;
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    return null;
                }
            );
            
            // getMethod needs this exact public signature, so a different registerCurio throws
            // NoSuchMethodException, which is logged below and leaves the item unregistered.
            Method registerCurio = curiosApiClass.getMethod("registerCurio", Item.class, iCurioItemClass);
            registerCurio.invoke(null, ModItems.MONEY.get(), iCurioItemInstance);
            
            SyveLixMod.LOGGER.info("Registered MoneyItem as curios for all slots");
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to register money curio", e);
        }
    }
    
    /**
     * Check if the entity has money in a curios slot.
     */
    public static boolean hasMoneyInCurios(LivingEntity entity) {
        return !getMoneyInCurios(entity).isEmpty();
    }
    
    /**
     * Get money item stack from curios slot, or empty if not found.
     */
    public static ItemStack getMoneyInCurios(LivingEntity entity) {
        // Returns the first stack, by slot index, that holds the money item; an empty Optional, no
        // match and any reflection error all give ItemStack.EMPTY.
        if (!curiosLoaded) return ItemStack.EMPTY;
        
        try {
            Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Optional<?> inventory = (Optional<?>) getCuriosInventory.invoke(null, entity);
            
            if (inventory.isPresent()) {
                Object handler = inventory.get();
                // These methods are resolved on the runtime classes of the handler and inventory,
                // so they must be public there.
                Method getEquipped = handler.getClass().getMethod("getEquippedCurios");
                Object curiosInv = getEquipped.invoke(handler);
                
                Method getSize = curiosInv.getClass().getMethod("getSlots");
                Method getItem = curiosInv.getClass().getMethod("getStackInSlot", int.class);
                
                int size = (int) getSize.invoke(curiosInv);
                for (int i = 0; i < size; i++) {
                    ItemStack stack = (ItemStack) getItem.invoke(curiosInv, i);
                    if (stack.is(ModItems.MONEY.get())) {
                        return stack;
                    }
                }
            }
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to check curios money", e);
        }
        
        return ItemStack.EMPTY;
    }
    
    /**
     * Check both armor slot and curios for money item.
     */
    public static boolean hasMoneyEquipped(LivingEntity entity) {
        // A null entity counts as not wearing money.
        if (entity == null) return false;
        
        // Check curios first
        if (hasMoneyInCurios(entity)) {
            return true;
        }
        
        // Check armor slot
        ItemStack helmet = entity.getItemBySlot(EquipmentSlot.HEAD);
        // This is reached only when the curios check finds nothing, which includes the case where
        // Curios is absent.
        return helmet.is(ModItems.MONEY.get());
    }
    
    /**
     * Try to equip money to a curios slot.
     * Returns true if successful.
     */
    public static boolean tryEquipToCurios(Player player, ItemStack stack) {
        // The stack's item and the slot types are not checked, so any non-empty stack goes into
        // the first empty equipped slot.
        if (!curiosLoaded || player == null || stack.isEmpty()) return false;
        
        try {
            Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Optional<?> inventory = (Optional<?>) getCuriosInventory.invoke(null, player);
            
            if (inventory.isPresent()) {
                Object handler = inventory.get();
                // Get equipped curios
                Method getEquipped = handler.getClass().getMethod("getEquippedCurios");
                Object curiosInv = getEquipped.invoke(handler);
                
                // Find an empty slot
                Method getSize = curiosInv.getClass().getMethod("getSlots");
                Method getItem = curiosInv.getClass().getMethod("getStackInSlot", int.class);
                
                int size = (int) getSize.invoke(curiosInv);
                for (int i = 0; i < size; i++) {
                    ItemStack slotStack = (ItemStack) getItem.invoke(curiosInv, i);
                    if (slotStack.isEmpty()) {
                        // Place money in this slot
                        Method setItem = curiosInv.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
                        // The copy is taken before the count is zeroed, because zeroing first
                        // would copy an empty stack; the caller's stack ends empty, so the item is
                        // moved rather than duplicated.
                        setItem.invoke(curiosInv, i, stack.copy());
                        stack.setCount(0);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to equip to curios slot", e);
        }
        
        // False covers Curios being absent, no handler, no empty slot and a reflection failure; in
        // each case the stack's count is unchanged.
        return false;
    }
}
