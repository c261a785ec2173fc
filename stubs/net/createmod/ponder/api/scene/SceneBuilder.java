// Stand-in for Ponder's SceneBuilder: only the members this mod calls.
package net.createmod.ponder.api.scene;

import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Writes a scene as a list of instructions. Each call queues one step that keeps its arguments;
 * world steps act on the scene's world when played, overlay steps only last their duration.
 */
public class SceneBuilder {
    protected final PonderScene scene;
    private final OverlayInstructions overlay = new OverlayInstructions(this);
    private final WorldInstructions world = new WorldInstructions(this);
    private final EffectInstructions effects = new EffectInstructions(this);
    private int basePlateOffsetX;
    private int basePlateOffsetZ;
    private int basePlateSize;
    private float scaleFactor = 1.0F;
    private int keyframes;

    public SceneBuilder(PonderScene scene) {
        this.scene = scene;
    }

    public OverlayInstructions overlay() {
        return overlay;
    }

    public WorldInstructions world() {
        return world;
    }

    public EffectInstructions effects() {
        return effects;
    }

    public void title(String sceneId, String title) {
        scene.setTitle(sceneId, title);
    }

    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        this.basePlateOffsetX = xOffset;
        this.basePlateOffsetZ = zOffset;
        this.basePlateSize = basePlateSize;
    }

    public void scaleSceneView(float factor) {
        // Stored but read nowhere in this stub; Ponder zooms the scene view by this factor.
        scaleFactor = factor;
    }

    public void showBasePlate() {
        addInstruction(new Step("show_base_plate", 0, List.of(basePlateOffsetX, basePlateOffsetZ, basePlateSize)));
    }

    public void idle(int ticks) {
        addInstruction(new Step("idle", ticks, List.of()));
    }

    public void addKeyframe() {
        keyframes++;
        addInstruction(new Step("keyframe", 0, List.of(keyframes)));
    }

    public void markAsFinished() {
        addInstruction(new Step("finish", 0, List.of()));
    }

    public void addInstruction(PonderInstruction instruction) {
        scene.addInstruction(instruction);
    }

    /** A queued step: what it is, what it was given, and how many ticks it lasts. */
    public static class Step extends PonderInstruction {
        private final String kind;
        private final int duration;
        private final List<Object> arguments;
        private final Consumer<PonderScene> action;
        private int remaining;

        Step(String kind, int duration, List<Object> arguments) {
            this(kind, duration, arguments, scene -> {
            });
        }

        Step(String kind, int duration, List<Object> arguments, Consumer<PonderScene> action) {
            this.kind = kind;
            this.duration = duration;
            this.arguments = arguments;
            this.action = action;
        }

        @Override
        public void onScheduled(PonderScene scene) {
            remaining = duration;
            action.accept(scene);
        }

        @Override
        public boolean isComplete() {
            return remaining <= 0;
        }

        @Override
        public void tick(PonderScene scene) {
            remaining--;
        }
    }

    /**
     * Overlay steps here only record their arguments and finish at once; Ponder draws the text,
     * outlines, controls and lines for the duration passed to them.
     */
    public static class OverlayInstructions {
        private final SceneBuilder builder;

        protected OverlayInstructions(SceneBuilder builder) {
            this.builder = builder;
        }

        public TextElementBuilder showText(int duration) {
            TextElementBuilder text = new TextElementBuilder();
            builder.addInstruction(new Step("text", 0, List.of(text, duration)));
            return text;
        }

        public void showOutline(PonderPalette color, Object slot, Selection selection, int duration) {
            builder.addInstruction(new Step("outline", 0, List.of(color, slot, selection, duration)));
        }

        public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
            InputElementBuilder input = new InputElementBuilder();
            builder.addInstruction(new Step("controls", 0, List.of(input, sceneSpace, direction, duration)));
            return input;
        }

        public void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration) {
            builder.addInstruction(new Step("line", 0, List.of(color, start, end, duration)));
        }

        public void showBigLine(PonderPalette color, Vec3 start, Vec3 end, int duration) {
            builder.addInstruction(new Step("big_line", 0, List.of(color, start, end, duration)));
        }
    }

    public static class TextElementBuilder {
        private String text = "";
        private Vec3 pointAt;
        private boolean nearTarget;

        public TextElementBuilder text(String defaultText) {
            text = defaultText;
            return this;
        }

        public TextElementBuilder pointAt(Vec3 vec) {
            pointAt = vec;
            return this;
        }

        public TextElementBuilder placeNearTarget() {
            nearTarget = true;
            return this;
        }
    }

    public static class InputElementBuilder {
        private boolean rightClick;
        private boolean scroll;
        private ItemStack item = ItemStack.EMPTY;

        public InputElementBuilder rightClick() {
            rightClick = true;
            return this;
        }

        public InputElementBuilder scroll() {
            scroll = true;
            return this;
        }

        public InputElementBuilder withItem(ItemStack stack) {
            item = stack;
            return this;
        }
    }

    public static class WorldInstructions {
        private final SceneBuilder builder;

        protected WorldInstructions(SceneBuilder builder) {
            this.builder = builder;
        }

        public void showSection(Selection selection, Direction fadeInDirection) {
            // Recorded only: no section is shown or hidden here, as Ponder does when these steps
            // play.
            builder.addInstruction(new Step("show_section", 0, List.of(selection, fadeInDirection)));
        }

        public void hideSection(Selection selection, Direction fadeOutDirection) {
            builder.addInstruction(new Step("hide_section", 0, List.of(selection, fadeOutDirection)));
        }

        public ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection) {
            ElementLink<WorldSectionElement> link = new ElementLink<>(WorldSectionElement.class);
            WorldSectionElement element = new WorldSectionElement(selection);
            builder.addInstruction(new Step("show_independent_section", 0, List.of(link, element, fadeInDirection),
                    scene -> element.setVisible(true)));
            return link;
        }

        public void hideIndependentSection(ElementLink<WorldSectionElement> link, Direction fadeOutDirection) {
            // Never calls setVisible(false), so the linked section stays visible; Ponder hides it.
            builder.addInstruction(new Step("hide_independent_section", 0, List.of(link, fadeOutDirection)));
        }

        public void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration) {
            // The step waits out the duration but never calls offset on the section, so its offset
            // stays put; Ponder moves it there over those ticks.
            builder.addInstruction(new Step("move_section", duration, List.of(link, offset)));
        }

        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
            // spawnParticles is only recorded; Ponder shows block-break particles when it is true.
            builder.addInstruction(new Step("set_block", 0, List.of(pos, state, spawnParticles),
                    scene -> scene.getWorld().setBlock(pos, state, Block.UPDATE_ALL)));
        }

        public void setBlocks(Selection selection, BlockState state, boolean spawnParticles) {
            builder.addInstruction(new Step("set_blocks", 0, List.of(selection, state, spawnParticles), scene -> {
                for (BlockPos pos : selection) {
                    scene.getWorld().setBlock(pos, state, Block.UPDATE_ALL);
                }
            }));
        }

        public <T extends BlockEntity> void modifyBlockEntity(BlockPos pos, Class<T> type, Consumer<T> modifier) {
            builder.addInstruction(new Step("modify_block_entity", 0, List.of(pos, type), scene -> {
                BlockEntity blockEntity = scene.getWorld().getBlockEntity(pos);
                if (type.isInstance(blockEntity)) {
                    modifier.accept(type.cast(blockEntity));
                }
            }));
        }

        public <T extends BlockEntity> void modifyBlockEntityNBT(Selection selection, Class<T> beType,
                Consumer<CompoundTag> consumer, boolean reDrawBlocks) {
            // The consumer never runs and nothing is redrawn; Ponder applies it to the NBT of each
            // matching block entity in the selection.
            builder.addInstruction(new Step("modify_block_entity_nbt", 0, List.of(selection, beType, consumer, reDrawBlocks)));
        }
    }

    public static class EffectInstructions {
        private final SceneBuilder builder;

        protected EffectInstructions(SceneBuilder builder) {
            this.builder = builder;
        }

        public void indicateSuccess(BlockPos pos) {
            // Recorded only; Ponder shows particles at the position.
            builder.addInstruction(new Step("indicate_success", 0, List.of(pos)));
        }
    }
}
