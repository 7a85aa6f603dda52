// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.Property: a named block state
// property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    /**
     * This stub drops the class and compares properties by identity. Minecraft keeps the class and
     * compares properties by name and class.
     */
    protected Property(String name, Class<T> clazz) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String name);

    @Override
    public String toString() {
        return name;
    }
}
