// Stand-in for Minecraft 1.21.1's net.minecraft.core.Holder: a reference to a registry value.
package net.minecraft.core;

public interface Holder<T> {
}
