// Stand-in for Minecraft's ItemStack: only the members this mod calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.ItemLike;

/** An item, a count and the data components set on this stack. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Writes the stack as its saved compound (an empty compound for an empty stack). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.saveOptional(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), buf.readNbt()));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Uses up items; players in creative keep theirs. */
    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.getAbilities().instabuild) {
            shrink(amount);
        }
    }

    public int getMaxStackSize() {
        // Only the item's default limit is read; Minecraft lets a max stack size component on the
        // stack override it.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        // Damage is not looked at here; Minecraft also treats a damaged damageable stack as not
        // stackable.
        return getMaxStackSize() > 1;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            setCount(max);
        }
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    // --- data components ---

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Only components set on this stack are seen; unlike Minecraft, the item's default
        // components are not merged in, so a kind the item has by default but the stack never set
        // gives null.
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentMap map) {
        for (DataComponentType type : map.keySet()) {
            set(type, map.get(type));
        }
    }

    // --- comparing ---

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // --- saving ---

    /** Saves id, count and components; the stack must not be empty. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = (CompoundTag) prefix;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag saved = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
            // Values of any kind other than the three that saveComponent handles give null and are
            // left out of the saved tag, where Minecraft encodes each component with its own
            // codec.
            Tag value = saveComponent(entry.getValue());
            if (value != null) {
                saved.put(entry.getKey().toString(), value);
            }
        }
        if (!saved.isEmpty()) {
            tag.put("components", saved);
        }
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag saved = compound.getCompound("components");
        for (String key : saved.getAllKeys()) {
            loadComponent(stack, key, saved.get(key));
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    /** The component kinds this mod puts on stacks, written as tags. */
    private static Tag saveComponent(Object value) {
        if (value instanceof CustomData data) {
            return data.copyTag();
        }
        if (value instanceof DyedItemColor color) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("rgb", color.rgb());
            tag.putBoolean("show_in_tooltip", color.showInTooltip());
            return tag;
        }
        if (value instanceof BlockItemStateProperties properties) {
            CompoundTag tag = new CompoundTag();
            properties.properties().forEach(tag::putString);
            return tag;
        }
        return null;
    }

    private static void loadComponent(ItemStack stack, String key, Tag value) {
        // Values that are not compounds, and keys other than the four listed, are skipped without
        // error, where Minecraft decodes each component with its own codec.
        if (!(value instanceof CompoundTag tag)) {
            return;
        }
        if (key.equals(DataComponents.CUSTOM_DATA.toString())) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } else if (key.equals(DataComponents.BLOCK_ENTITY_DATA.toString())) {
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        } else if (key.equals(DataComponents.DYED_COLOR.toString())) {
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(tag.getInt("rgb"), tag.getBoolean("show_in_tooltip")));
        } else if (key.equals(DataComponents.BLOCK_STATE.toString())) {
            Map<String, String> properties = new LinkedHashMap<>();
            for (String name : tag.getAllKeys()) {
                properties.put(name, tag.getString(name));
            }
            stack.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(properties));
        }
    }

    @Override
    public String toString() {
        return getCount() + " " + (isEmpty() ? "air" : Objects.toString(BuiltInRegistries.ITEM.getKey(item), "?"));
    }
}
