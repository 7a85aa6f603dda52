/*
 * Registers two custom sound events, "good" and "die", in the "syvelix" namespace.
 * register(eventBus) must be called while the mod is being set up, so the holders are filled
 * before anything plays the sounds.
 */
package com.syvelix.mod.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSoundEvents {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT,
            "syvelix");

    /**
     * With createVariableRangeEvent, how far the sound can be heard grows with the volume it is
     * played at, instead of being fixed.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GOOD = SOUND_EVENTS.register("good",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("syvelix", "good")));

    public static final DeferredHolder<SoundEvent, SoundEvent> DIE = SOUND_EVENTS.register("die",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("syvelix", "die")));

    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
