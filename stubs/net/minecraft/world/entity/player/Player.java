// Stand-in for Minecraft's Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final java.util.List<Component> shownMessages = new java.util.ArrayList<>();

    /** The player's profile is reduced to its id. */
    protected Player(Level level, UUID id) {
        super(EntityType.PLAYER, level);
        this.uuid = id;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    @Override
    public float getEyeHeight() {
        // Fixed at the standing value; Minecraft lowers the eyes when the player crouches or
        // swims.
        return 1.62F;
    }

    public boolean isCreative() {
        // Minecraft reads the game mode here; this stub reads the instabuild ability instead.
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction facing, ItemStack stack) {
        // Minecraft also allows use when the stack may be placed on that block in adventure mode;
        // this stub checks only mayBuild.
        return abilities.mayBuild;
    }

    /** 4.5 blocks plus the added-value bonuses of the item held in the main hand. */
    public double blockInteractionRange() {
        double range = Attributes.BLOCK_INTERACTION_RANGE.getDefaultValue();
        for (ItemAttributeModifiers.Entry entry : getMainHandItem().getItem().getDefaultAttributeModifiers().modifiers()) {
            if (entry.attribute() == Attributes.BLOCK_INTERACTION_RANGE && entry.slot() == EquipmentSlotGroup.HAND
                    && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                range += entry.modifier().amount();
            }
        }
        return range;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand();
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack);
    }

    /** Shown on the player's screen (action bar when {@code actionBar}); kept in the order shown, as the chat and overlay would show them. */
    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
    }

    public java.util.List<Component> shownMessages() {
        return shownMessages;
    }

    /** Only a server player opens menus. */
    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return openMenu(provider);
    }

    public void closeContainer() {
        this.containerMenu = inventoryMenu;
    }
}
