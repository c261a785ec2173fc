// Stand-in for Create's IconButton: only the members this mod calls.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * An 18×18 button showing an icon; clicking an active button runs its callback.
 */
public class IconButton extends net.minecraft.client.gui.components.AbstractWidget {
    protected ScreenElement icon;
    protected final List<Component> toolTip = new ArrayList<>();
    protected Runnable callback = () -> {
    };

    public IconButton(int x, int y, ScreenElement icon) {
        this(x, y, 18, 18, icon);
    }

    public IconButton(int x, int y, int width, int height, ScreenElement icon) {
        super(x, y, width, height, Component.empty());
        this.icon = icon;
    }

    public IconButton withCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    public void setIcon(ScreenElement icon) {
        this.icon = icon;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    public void setToolTip(Component text) {
        toolTip.clear();
        toolTip.add(text);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (active) callback.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This stub draws no button background and no icon, while Create's IconButton draws both
        // and shades them by hover and active state.
        if (isHovered()) renderTooltip(graphics, mouseX, mouseY, partialTick);
    }

    /** Shows the tooltip of a hovered button; drawing is not rebuilt. */
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }
}
