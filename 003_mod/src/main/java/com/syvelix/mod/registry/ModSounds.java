/*
 * Registers two sound events, "good" and "die", in the "syvelix" namespace through NeoForge's
 * DeferredRegister. Each is a variable-range event whose location matches its registry name. The
 * GOOD and DIE holders resolve only after SOUNDS has been registered on a mod event bus.
 */
package com.syvelix.mod.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "syvelix");

    public static final DeferredHolder<SoundEvent, SoundEvent> GOOD =
        SOUNDS.register("good", () -> SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("syvelix", "good")));

    public static final DeferredHolder<SoundEvent, SoundEvent> DIE =
        SOUNDS.register("die", () -> SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("syvelix", "die")));
}
