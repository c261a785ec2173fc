// Stand-in for Create's AllBlocks: only the members this mod calls.
package com.simibubi.create;

import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Create's blocks this mod refers to, by registry id.
 */
public final class AllBlocks {
    /**
     * Create registers its copycat base block, but nothing registers this id here, so get() gives
     * the registry default, air, and has() matches no state.
     */
    public static final Entry COPYCAT_BASE = new Entry(ResourceLocation.fromNamespaceAndPath("create", "copycat_base"));
    // Registered when this class loads, as plain blocks with the state properties of Create's own.
    public static final Entry COGWHEEL = register("cogwheel", plain(BlockStateProperties.AXIS, BlockStateProperties.WATERLOGGED));
    /**
     * Unlike Create's creative motor, which makes rotation through its block entity, this is a
     * plain block with only a facing property.
     */
    public static final Entry CREATIVE_MOTOR = register("creative_motor", plain(BlockStateProperties.FACING));
    public static final Entry FLUID_PIPE = register("fluid_pipe", plain(BooleanProperty.create("north"),
            BooleanProperty.create("east"), BooleanProperty.create("south"), BooleanProperty.create("west"),
            BooleanProperty.create("up"), BooleanProperty.create("down"), BlockStateProperties.WATERLOGGED));
    public static final Entry MECHANICAL_PUMP = register("mechanical_pump", plain(BlockStateProperties.FACING, BlockStateProperties.WATERLOGGED));
    public static final Entry FLUID_TANK = register("fluid_tank", new FluidTankBlock(BlockBehaviour.Properties.of()));

    private AllBlocks() {
    }

    private static Entry register(String name, Block block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        return new Entry(id);
    }

    private static Block plain(Property<?>... stateProperties) {
        return new Block(BlockBehaviour.Properties.of()) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(stateProperties);
            }
        };
    }

    /** A registered block looked up by id. */
    public static final class Entry {
        private final ResourceLocation id;

        Entry(ResourceLocation id) {
            this.id = id;
        }

        public ResourceLocation getId() {
            return id;
        }

        public Block get() {
            return BuiltInRegistries.BLOCK.get(id);
        }

        public boolean has(BlockState state) {
            return state != null && id.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        }
    }
}
