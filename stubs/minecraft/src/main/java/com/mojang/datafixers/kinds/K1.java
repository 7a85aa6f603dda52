// Stand-in for Mojang's DataFixerUpper (com.mojang.datafixers.kinds.K1): marker of a type constructor's witness.
package com.mojang.datafixers.kinds;

public interface K1 {
}
