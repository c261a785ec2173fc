/*
 * Describes one selectable output port: an id checked to be 1 to 64 characters of lowercase
 * letters, digits, underscore, dot or hyphen, and a non-blank translation key of at most 256
 * characters that supplies its label.
 */
package ace.flight.redstone.output;

import net.minecraft.network.chat.Component;

/** A localized editor row. */
public record RedstoneOutputPort(String id, String translationKey) {
    public RedstoneOutputPort {
        if (id == null || !id.matches("[a-z0-9_.-]{1,64}"))
            throw new IllegalArgumentException("Invalid redstone output id");
        if (translationKey == null || translationKey.isBlank()
                || translationKey.length() > 256)
            throw new IllegalArgumentException("Invalid redstone output translation key");
    }

    public Component label() {
        return Component.translatable(translationKey);
    }
}
