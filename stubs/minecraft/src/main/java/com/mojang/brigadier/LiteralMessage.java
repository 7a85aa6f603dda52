// Stand-in for Mojang's Brigadier (com.mojang.brigadier.LiteralMessage): only what SyveLix and the stand-in host use.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
