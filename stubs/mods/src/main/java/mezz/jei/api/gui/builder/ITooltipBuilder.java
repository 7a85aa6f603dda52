// Stand-in for JEI 19's mezz.jei.api.gui.builder.ITooltipBuilder: the lines of a slot's tooltip, editable.
package mezz.jei.api.gui.builder;

import java.util.Collection;
import net.minecraft.network.chat.FormattedText;

public interface ITooltipBuilder {
    void add(FormattedText line);

    void addAll(Collection<? extends FormattedText> lines);

    void clear();
}
