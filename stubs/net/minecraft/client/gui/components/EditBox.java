// Stand-in for Minecraft's EditBox: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    private void onValueChange(String newText) {
        if (responder != null) {
            responder.accept(newText);
        }
    }

    /**
     * Inserts at the cursor only, with no selection to replace, unlike Minecraft's EditBox, whose
     * insertText overwrites any highlighted text.
     */
    public void insertText(String textToWrite) {
        int start = Math.min(cursorPos, value.length());
        int room = maxLength - value.length();
        String inserted = textToWrite.length() > room ? textToWrite.substring(0, Math.max(0, room)) : textToWrite;
        String next = value.substring(0, start) + inserted + value.substring(start);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursorPos = start + inserted.length();
        onValueChange(value);
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    /**
     * Handles only the six key codes below, with no select-all or clipboard shortcuts, unlike
     * Minecraft's EditBox.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isVisible() || !isFocused() || !isEditable) {
            return false;
        }
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isVisible() || !isFocused() || !isEditable || codePoint < 32 || codePoint == 127) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value, Math.max(0, offset));
        cursorPos = shown.length();
    }

    /**
     * Draws nothing, so the border, text colours and hint set on this stub never show, unlike
     * Minecraft's EditBox, which draws them.
     */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, getMessage());
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setEditable(boolean enabled) {
        isEditable = enabled;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
