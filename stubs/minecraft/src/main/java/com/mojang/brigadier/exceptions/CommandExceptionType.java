// Stand-in for Mojang's Brigadier (com.mojang.brigadier.exceptions.CommandExceptionType).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
