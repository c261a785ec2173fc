/*
 * Describes a pair of frequency selectors, each naming an item with an optional dye color and
 * carrying either a board address or a stack snapshot, never both. fromStacks turns two item
 * stacks into selectors, and toStack rebuilds a one-item stack from a selector. The with- methods
 * return new selectors rather than changing the record. Every constructor funnels through the
 * canonical FrequencySelector constructor, so its limits on snapshot size, color range and the
 * empty (air) selector hold for each instance. BoardAddress and Alias cap expression length, alias
 * count and owner.
 */
package ace.flight.compat.afn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;

public record AfnFrequencyAddress(
        FrequencySelector first,
        FrequencySelector second
) {

    public AfnFrequencyAddress {
        // Both selectors are required; an empty slot is modeled by an air selector, as fromStack
        // does for a null or empty stack.
        first = Objects.requireNonNull(first, "first");
        second = Objects.requireNonNull(second, "second");
    }

    public static AfnFrequencyAddress fromStacks(ItemStack first, ItemStack second) {
        return new AfnFrequencyAddress(
                FrequencySelector.fromStack(first),
                FrequencySelector.fromStack(second)
        );
    }

    public record FrequencySelector(
            ResourceLocation itemId,
            int dyedColor,
            Optional<BoardAddress> boardAddress,
            String stackSnapshot,
            boolean authenticated
    ) {

        /**
         * Marks an undyed item; it lies just below the valid 0x000000 to 0xFFFFFF range, so it
         * cannot clash with a real color.
         */
        public static final int NO_DYED_COLOR = -1;
        /**
         * Counted in UTF-8 bytes, not chars: 4,096 two-byte characters already reach the limit.
         */
        public static final int MAX_STACK_SNAPSHOT_BYTES = 8_192;

        /**
         * This is minecraft:air; selectors with this id count as empty and may hold nothing else.
         */
        private static final ResourceLocation EMPTY_ITEM_ID = ResourceLocation.withDefaultNamespace("air");

        public FrequencySelector {
            itemId = Objects.requireNonNull(itemId, "itemId");
            stackSnapshot = Objects.requireNonNull(stackSnapshot, "stackSnapshot");
            // Checks run in this order, so an oversized snapshot fails before the authentication
            // and mixing rules are looked at.
            if (stackSnapshot.getBytes(StandardCharsets.UTF_8).length > MAX_STACK_SNAPSHOT_BYTES) {
                throw new IllegalArgumentException("afn_stack_snapshot_too_large");
            }
            // An empty string means no snapshot, so authentication needs real snapshot text to go
            // with it.
            if (stackSnapshot.isEmpty() && authenticated) {
                throw new IllegalArgumentException("afn_authentication_without_snapshot");
            }
            boardAddress = Objects.requireNonNull(boardAddress, "boardAddress");
            // A selector carries a snapshot or a board address, not both; withStackSnapshot and
            // withBoardAddress each drop the other to keep this rule.
            if (!stackSnapshot.isEmpty() && boardAddress.isPresent()) {
                throw new IllegalArgumentException("mixed_legacy_and_sdk_afn_address");
            }
            // Example: 0xFF8800 passes, -1 passes as undyed, and -2 or 0x1000000 throws.
            if (dyedColor < NO_DYED_COLOR || dyedColor > 0xFFFFFF) {
                throw new IllegalArgumentException("afn_frequency_color_out_of_range");
            }
            // An air selector must be bare; color, snapshot and board address are checked
            // separately so the message names the field at fault.
            if (EMPTY_ITEM_ID.equals(itemId) && dyedColor != NO_DYED_COLOR) {
                throw new IllegalArgumentException("empty_afn_frequency_has_color");
            }
            if (EMPTY_ITEM_ID.equals(itemId) && !stackSnapshot.isEmpty()) {
                throw new IllegalArgumentException("empty_afn_frequency_has_snapshot");
            }
            if (EMPTY_ITEM_ID.equals(itemId) && boardAddress.isPresent()) {
                throw new IllegalArgumentException("empty_afn_frequency_has_board_address");
            }
        }

        /**
         * Builds an unauthenticated selector with an empty snapshot.
         */
        public FrequencySelector(ResourceLocation itemId, int dyedColor, Optional<BoardAddress> boardAddress) {
            this(itemId, dyedColor, boardAddress, "", false);
        }

        /**
         * Also leaves out the board address; fromStack uses this form for both plain stacks and
         * air.
         */
        public FrequencySelector(ResourceLocation itemId, int dyedColor) {
            this(itemId, dyedColor, Optional.empty());
        }

        public boolean hasStackSnapshot() {
            return !stackSnapshot.isEmpty();
        }

        /**
         * Passing an empty snapshot with authenticated true throws; the board address is dropped
         * so the mixing rule cannot fail.
         */
        public FrequencySelector withStackSnapshot(String snapshot, boolean authenticated) {
            return new FrequencySelector(itemId, dyedColor, Optional.empty(), snapshot, authenticated);
        }

        /**
         * Only the item id and the DYED_COLOR component are read; other components of the stack
         * are not kept, and the result has no snapshot or board address.
         */
        public static FrequencySelector fromStack(ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return new FrequencySelector(EMPTY_ITEM_ID, NO_DYED_COLOR);
            }

            DyedItemColor dyedColor = stack.get(DataComponents.DYED_COLOR);
            return new FrequencySelector(
                    BuiltInRegistries.ITEM.getKey(stack.getItem()),
                    dyedColor == null ? NO_DYED_COLOR : dyedColor.rgb(),
                    Optional.empty()
            );
        }

        public boolean isEmpty() {
            return EMPTY_ITEM_ID.equals(itemId);
        }

        /**
         * Reverses fromStack as far as it can: a one-item stack of the registered item, dyed when
         * a color is stored; an air id, or a registry lookup that yields air, gives
         * ItemStack.EMPTY.
         */
        public ItemStack toStack() {
            if (isEmpty()) {
                return ItemStack.EMPTY;
            }

            Item item = BuiltInRegistries.ITEM.get(itemId);
            if (item == Items.AIR) {
                return ItemStack.EMPTY;
            }

            ItemStack stack = new ItemStack(item);
            if (dyedColor != NO_DYED_COLOR) {
                stack.set(DataComponents.DYED_COLOR, new DyedItemColor(dyedColor, false));
            }

            return stack;
        }

        public boolean hasBoardAddress() {
            return boardAddress.isPresent();
        }

        /**
         * Goes through the three-argument constructor, so any snapshot and authentication flag are
         * cleared; on an air selector this throws.
         */
        public FrequencySelector withBoardAddress(BoardAddress boardAddress) {
            return new FrequencySelector(
                    itemId,
                    dyedColor,
                    Optional.of(Objects.requireNonNull(boardAddress, "boardAddress"))
            );
        }

    }

    public enum MatchMode {
        OR,
        AND
    }

    /**
     * The value is held to the same 512-byte limit as a board frequency, and a null value throws
     * NullPointerException.
     */
    public record Alias(String value, boolean enabled) {
        public Alias {
            BoardAddress.validateExpression(value);
        }
    }

    public record BoardAddress(
            String frequency,
            boolean crossLayer,
            List<Alias> aliases,
            MatchMode matchMode,
            Optional<UUID> owner
    ) {
        public static final int MAX_EXPRESSION_UTF8_BYTES = 512;
        public static final int MAX_ALIASES = 5;

        public BoardAddress {
            validateExpression(frequency);
            // List.copyOf freezes the list and rejects null entries; the count cap is then checked
            // on the copy.
            aliases = List.copyOf(Objects.requireNonNull(aliases, "aliases"));
            if (aliases.size() > MAX_ALIASES) {
                throw new IllegalArgumentException("afn_frequency_alias_count_out_of_range");
            }
            matchMode = Objects.requireNonNull(matchMode, "matchMode");
            owner = Objects.requireNonNull(owner, "owner");
            // An empty Optional is allowed, but a present owner whose bits are all zero is
            // rejected.
            if (owner.filter(value -> value.getMostSignificantBits() == 0L
                    && value.getLeastSignificantBits() == 0L).isPresent()) {
                throw new IllegalArgumentException("zero_afn_frequency_owner");
            }
        }

        private static void validateExpression(String expression) {
            Objects.requireNonNull(expression, "expression");
            // 512 bytes is 512 ASCII characters but only 128 four-byte characters.
            if (expression.getBytes(StandardCharsets.UTF_8).length > MAX_EXPRESSION_UTF8_BYTES) {
                throw new IllegalArgumentException("afn_frequency_expression_too_large");
            }
        }
    }

}
