// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.DirectionProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class);
        // Duplicates stay here; Minecraft's enum property copies the values into a set and throws
        // on a repeated name.
        this.values = List.copyOf(values);
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, Arrays.asList(values));
    }

    @Override
    public Collection<Direction> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Direction value) {
        return value.getName();
    }

    @Override
    public Optional<Direction> getValue(String name) {
        Direction d = Direction.byName(name);
        return d != null && values.contains(d) ? Optional.of(d) : Optional.empty();
    }
}
