// Stand-in for Mojang's Brigadier (com.mojang.brigadier.Message): only what SyveLix and the stand-in host use.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
