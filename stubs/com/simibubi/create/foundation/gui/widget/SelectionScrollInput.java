// Stand-in for Create's SelectionScrollInput: only the members this mod calls.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Picks one of a list of options by scrolling over it; the callback gets the chosen index.
 */
public class SelectionScrollInput extends net.minecraft.client.gui.components.AbstractWidget {
    protected final List<Component> options = new ArrayList<>();
    protected final List<Component> toolTip = new ArrayList<>();
    protected Component title = Component.empty();
    protected Consumer<Integer> onScroll = index -> {
    };
    protected int state;

    public SelectionScrollInput(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public SelectionScrollInput forOptions(List<? extends Component> options) {
        this.options.clear();
        this.options.addAll(options);
        setState(state);
        return this;
    }

    public SelectionScrollInput titled(MutableComponent title) {
        this.title = title;
        updateTooltip();
        return this;
    }

    public SelectionScrollInput calling(Consumer<Integer> onScroll) {
        this.onScroll = onScroll;
        return this;
    }

    public SelectionScrollInput setState(int state) {
        this.state = options.isEmpty() ? 0 : Math.max(0, Math.min(options.size() - 1, state));
        if (!options.isEmpty()) setMessage(options.get(this.state));
        updateTooltip();
        return this;
    }

    public int getState() {
        return state;
    }

    public void tick() {
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    protected void updateTooltip() {
        toolTip.clear();
        toolTip.add(title);
        for (int i = 0; i < options.size(); i++) {
            toolTip.add(i == state ? Component.literal("-> ").append(options.get(i)) : options.get(i));
        }
    }

    /** Scrolling up goes to the previous option, down to the next. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!active || options.isEmpty() || scrollY == 0.0) return false;
        int next = Math.max(0, Math.min(options.size() - 1, state + (scrollY > 0 ? -1 : 1)));
        if (next == state) return false;
        setState(next);
        onScroll.accept(next);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (isHovered()) renderTooltip(graphics, mouseX, mouseY, partialTick);
    }

    /** Shows the tooltip of a hovered input; drawing is not rebuilt. */
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }
}
