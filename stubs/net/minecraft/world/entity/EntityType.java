// Stand-in for Minecraft's EntityType: only the members this mod calls.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>("item");
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("player");

    private final String name;

    /**
     * Minecraft's type also holds a factory, category and size; here only a name.
     */
    public EntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
