package com.syvelix.mod.item;

import net.minecraft.world.item.Item;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Subclass of MoneyItem for use when Curios integration is active.
 * Implements ICurioItem via the Curios API.
 */
public class CuriosMoneyItem extends MoneyItem implements ICurioItem {

    /**
     * Adds only ICurioItem; every behaviour is inherited from MoneyItem.
     */
    public CuriosMoneyItem(Properties props) {
        super(props);
    }
}
