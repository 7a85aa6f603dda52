package com.syvelix.mod.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.f_256840_, "syvelix");

    public static final RegistryObject<SoundEvent> GOOD =
        SOUNDS.register("good", () -> SoundEvent.m_262824_(
            new ResourceLocation("syvelix", "good")));

    public static final RegistryObject<SoundEvent> DIE =
        SOUNDS.register("die", () -> SoundEvent.m_262824_(
            new ResourceLocation("syvelix", "die")));
}
