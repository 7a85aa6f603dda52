// Stand-in for Mojang's Brigadier (com.mojang.brigadier.context.SuggestionContext): the node whose children are
// completed and where in the input the completed word starts.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class SuggestionContext<S> {
    public final CommandNode<S> parent;
    public final int startPos;

    public SuggestionContext(CommandNode<S> parent, int startPos) {
        this.parent = parent;
        this.startPos = startPos;
    }
}
