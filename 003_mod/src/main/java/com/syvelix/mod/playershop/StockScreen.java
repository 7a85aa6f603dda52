package com.syvelix.mod.playershop;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class StockScreen extends AbstractContainerScreen<StockMenu> {

    // Vanilla's larger double-chest container texture (54-slot).
    private static final ResourceLocation CONTAINER_BACKGROUND =
            new ResourceLocation("minecraft:textures/gui/container/generic_54.png");
    private static final int CONTAINER_ROWS = 6;

    public StockScreen(StockMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.f_97727_ = 114 + CONTAINER_ROWS * 18;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        }
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int i = (this.f_96543_ - this.f_97726_) / 2;
        int j = (this.f_96544_ - this.f_97727_) / 2;
        // 6-row container: rows + top bar (125)
        guiGraphics.m_280218_(CONTAINER_BACKGROUND, i, j, 0, 0, this.f_97726_, 17 + CONTAINER_ROWS * 18);
        // Player inventory section, taken from the texture at v = 126
        guiGraphics.m_280218_(CONTAINER_BACKGROUND, i, j + 17 + CONTAINER_ROWS * 18,
                0, 126, this.f_97726_, 96);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }
}
