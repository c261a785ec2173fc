/*
 * Defines a horizontally facing block that owns a FlightControlRedstoneProxyBlockEntity and lets a
 * player link other blocks to it. A player uses the flight control tool gun to link or unlink
 * targets, one selection or a saved group at a time. Any other item is ignored, and an empty hand
 * opens the entity's menu instead. Links are stored on the block entity, so the block hands off to
 * it in several places: rotating saved references after a move, telling targets when the proxy is
 * removed, and ticking it. Every link path runs only on the server and reports its outcome to the
 * player as a coloured action-bar message.
 */
package ace.flight.block;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyRotation;

import com.mojang.serialization.MapCodec;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class FlightControlRedstoneProxyBlock extends BaseEntityBlock implements FlightWrenchable, BlockSubLevelAssemblyListener {

    /**
     * Builds the block from its Properties alone; codec() hands this back so the block type can be
     * serialized.
     */
    public static final MapCodec<FlightControlRedstoneProxyBlock> CODEC = simpleCodec(FlightControlRedstoneProxyBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public FlightControlRedstoneProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the registered default; real placements take their facing from
        // getStateForPlacement.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public boolean supportsWrenchRotation() {
        return false;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placer: a player looking north gets FACING = SOUTH.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it causes for the current facing, then reuses
        // rotate so both transforms change FACING the same way.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public void afterMove(ServerLevel oldLevel, ServerLevel newLevel, BlockState oldState,
                          BlockPos oldPos, BlockPos newPos) {
        BlockState newState = newLevel.getBlockState(newPos);
        // Skips the fix-up if the destination no longer holds this block or either state lacks
        // FACING, since no rotation can be inferred then.
        if (!newState.is(this) || !oldState.hasProperty(FACING) || !newState.hasProperty(FACING)) {
            return;
        }

        // The change from the old facing to the new one gives the turn the block underwent during
        // the move. The entity's stored references are turned by the same amount so they still
        // point at the moved targets.
        Rotation rotation = RedstoneProxyRotation.inferHorizontalRotation(oldState.getValue(FACING), newState.getValue(FACING));
        BlockEntity destination = newLevel.getBlockEntity(newPos);
        if (destination instanceof FlightControlRedstoneProxyBlockEntity proxy) {
            proxy.rotatePersistentReferences(rotation);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // An empty hand passes through to useWithoutItem, which opens the proxy menu.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Any item other than the tool gun is stopped here, so holding another item neither links
        // nor opens the menu.
        if (!(stack.getItem() instanceof FlightControlToolGunItem)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }

        // All link logic is server-only. The client falls through to the final sidedSuccess, so
        // both sides report success for the same click.
        if (!level.isClientSide
                && level.getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity proxy) {

            // A proxy cannot be a member of a group selection, so group mode is rejected before
            // any link or clear action.
            if (FlightControlToolGunItem.isSelectionGroupMode(stack)) {
                player.displayClientMessage(
                        Component.translatable("item.create_flight_control.flight_control_tool_gun.group_invalid_target")
                                .withStyle(ChatFormatting.RED),
                        true
                );
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }

            // Sneak-use unlinks every target and drops the gun's single selection. This is checked
            // before any loaded group or selection, so it always wins.
            if (player.isShiftKeyDown()) {
                // Offsets are relative to the proxy: proxy (10,64,10) with offset (2,0,-1) unlinks
                // (12,64,9). A copy is iterated so changes unlinkBlock makes to the offsets cannot
                // disturb the loop.
                for (BlockPos off : new java.util.ArrayList<>(proxy.getLinkedOffsets())) {
                    proxy.unlinkBlock(pos.offset(off));
                }
                FlightControlToolGunItem.clearSelected(stack);

                player.displayClientMessage(
                        Component.translatable("block.create_flight_control.flight_control_redstone_proxy.cleared")
                                .withStyle(ChatFormatting.RED),
                        true
                );

                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }

            // A saved selection group takes precedence over a single selected position.
            if (FlightControlToolGunItem.hasLoadedSelectionGroup(stack)) {
                linkLoadedSelectionGroup(level, pos, proxy, stack, player);
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }

            BlockPos sel = FlightControlToolGunItem.getSelected(stack);
            if (sel == null) {
                player.displayClientMessage(
                        Component.translatable("item.create_flight_control.flight_control_tool_gun.no_selection")
                                .withStyle(ChatFormatting.YELLOW),
                        true
                );
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }

            // Both ends must be on the same sublevel; otherwise the link is refused and the
            // selection stays on the gun.
            if (!FlightControlToolGunItem.areSameSublevel(level, sel, level.getBlockEntity(sel), pos, proxy)) {
                player.displayClientMessage(
                        Component.translatable("item.create_flight_control.flight_control_tool_gun.not_same_sublevel")
                                .withStyle(ChatFormatting.RED),
                        true
                );
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }

            BlockEntity selBe = level.getBlockEntity(sel);
            // Swivel mounts are checked before the generic RedstoneControllable case, so a
            // selected mount always goes through the thruster-linking path.
            if (selBe instanceof IFCCSwivelMount) {
                // Using the gun on an already linked mount toggles it off.
                if (proxy.isLinked(sel)) {
                    proxy.unlinkBlock(sel);
                    FlightControlToolGunItem.clearSelected(stack);

                    player.displayClientMessage(
                            Component.translatable(
                                    "block.create_flight_control.flight_control_redstone_proxy.unlinked",
                                    sel.getX(), sel.getY(), sel.getZ()
                            ).withStyle(ChatFormatting.YELLOW),
                            true
                    );
                    return ItemInteractionResult.sidedSuccess(level.isClientSide);
                }

                FlightControlRedstoneProxyBlockEntity.SwivelMountLinkResult result = proxy.linkSwivelMountedThrusters(sel);
                // The selection is cleared only on success; after any failure it stays on the gun
                // so the player can retry after fixing the cause.
                if (result == FlightControlRedstoneProxyBlockEntity.SwivelMountLinkResult.LINKED) {
                    FlightControlToolGunItem.clearSelected(stack);
                    player.displayClientMessage(
                            Component.translatable(
                                    "block.create_flight_control.flight_control_redstone_proxy.linked",
                                    sel.getX(), sel.getY(), sel.getZ()
                            ).withStyle(ChatFormatting.GREEN),
                            true
                    );
                } else {
                    String messageKey = switch (result) {
                        case NO_CONTROLLABLE_THRUSTERS -> "block.create_flight_control.flight_control_redstone_proxy.swivel_mount_no_controllable_thrusters";
                        case INCOMPATIBLE_ACTIONS -> "block.create_flight_control.flight_control_redstone_proxy.swivel_mount_incompatible_thrusters";
                        case PROXY_SLOTS_FULL -> "block.create_flight_control.flight_control_redstone_proxy.proxy_slots_full";
                        case PROXY_LINK_LIMIT_REACHED -> "block.create_flight_control.flight_control_redstone_proxy.proxy_link_limit_reached";
                        // Any other non-LINKED result falls back to the generic not-controllable
                        // message.
                        default -> "block.create_flight_control.flight_control_redstone_proxy.not_controllable";
                    };
                    player.displayClientMessage(
                            Component.translatable(messageKey).withStyle(ChatFormatting.RED),
                            true
                    );
                }

                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }

            // For ordinary controllable targets the same toggle applies: unlink if already linked,
            // otherwise try to link.
            if (selBe instanceof RedstoneControllable) {
                if (proxy.isLinked(sel)) {
                    proxy.unlinkBlock(sel);
                    FlightControlToolGunItem.clearSelected(stack);

                    player.displayClientMessage(
                            Component.translatable(
                                    "block.create_flight_control.flight_control_redstone_proxy.unlinked",
                                    sel.getX(), sel.getY(), sel.getZ()
                            ).withStyle(ChatFormatting.YELLOW),
                            true
                    );
                } else {
                    String descId = level.getBlockState(sel).getBlock().getDescriptionId();
                    // The link limit is checked first and short-circuits linkBlock, so a false
                    // result from linkBlock alone means the slots were full. That is how the two
                    // failure messages are told apart.
                    boolean linkLimitReached = !proxy.canAddLinkedEntry();
                    boolean linked = !linkLimitReached && proxy.linkBlock(sel, descId);

                    if (linked) {
                        FlightControlToolGunItem.clearSelected(stack);

                        player.displayClientMessage(
                                Component.translatable(
                                        "block.create_flight_control.flight_control_redstone_proxy.linked",
                                        sel.getX(), sel.getY(), sel.getZ()
                                ).withStyle(ChatFormatting.GREEN),
                                true
                        );
                    } else {
                        String messageKey = linkLimitReached
                                ? "block.create_flight_control.flight_control_redstone_proxy.proxy_link_limit_reached"
                                : "block.create_flight_control.flight_control_redstone_proxy.proxy_slots_full";
                        player.displayClientMessage(
                                Component.translatable(messageKey).withStyle(ChatFormatting.RED),
                                true
                        );
                    }
                }
            } else {
                // The selected block is neither a swivel mount nor controllable, so nothing is
                // linked and the selection is kept.
                player.displayClientMessage(
                        Component.translatable(
                                "block.create_flight_control.flight_control_redstone_proxy.not_controllable"
                        ).withStyle(ChatFormatting.RED),
                        true
                );
            }
        }

        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Applies a saved group to the proxy in three tiers. First it tries a vector-thruster group,
     * then an aerodynamic-trail-creator group, and only then links or unlinks each position one at
     * a time. A group tier is used only when every selected position qualifies and there are at
     * least two of them. A single qualifying block falls through to the per-position loop.
     */
    private static void linkLoadedSelectionGroup(Level level,
                                                 BlockPos proxyPos,
                                                 FlightControlRedstoneProxyBlockEntity proxy,
                                                 ItemStack stack,
                                                 Player player) {
        List<BlockPos> positions = FlightControlToolGunItem.getLoadedSelectionPositions(stack, level);
        // An empty resolved group is discarded from the gun so the next use falls back to the
        // single-selection path.
        if (positions.isEmpty()) {
            FlightControlToolGunItem.clearLoadedSelectionGroup(stack);
            player.displayClientMessage(
                    Component.translatable("item.create_flight_control.flight_control_tool_gun.no_selection")
                            .withStyle(ChatFormatting.YELLOW),
                    true
            );
            return;
        }

        int linked = 0;
        int unlinked = 0;
        int skipped = 0;
        boolean linkLimitReached = false;

        List<BlockPos> vectorThrusters = collectVectorThrusterGroupCandidates(level, proxyPos, proxy, positions);
        // A whole thruster group counts as one link or unlink, but a failure counts every member
        // as skipped. Three thrusters blocked by the link limit report linked 0, unlinked 0,
        // skipped 3.
        if (vectorThrusters.size() >= 2) {
            if (proxy.hasVectorThrusterGroup(vectorThrusters)) {
                if (proxy.unlinkVectorThrusterGroup(vectorThrusters)) {
                    unlinked++;
                } else {
                    skipped += vectorThrusters.size();
                }
            } else if (!proxy.canAddLinkedEntry()) {
                skipped += vectorThrusters.size();
                linkLimitReached = true;
            } else if (proxy.linkVectorThrusterGroup(vectorThrusters)) {
                linked++;
            } else {
                skipped += vectorThrusters.size();
            }

            // The saved group is kept when nothing changed, so a fully skipped batch can be
            // retried.
            if (linked > 0 || unlinked > 0) {
                FlightControlToolGunItem.clearLoadedSelectionGroup(stack);
            }
            player.displayClientMessage(batchProxyResult(linked, unlinked, skipped, linkLimitReached), true);
            return;
        }

        // Same tier logic as the thruster group, reached only when the selection was not a
        // thruster group of two or more.
        List<BlockPos> trailCreators = collectAerodynamicTrailCreatorGroupCandidates(level, proxyPos, proxy, positions);
        if (trailCreators.size() >= 2) {
            if (proxy.hasAerodynamicTrailCreatorGroup(trailCreators)) {
                if (proxy.unlinkAerodynamicTrailCreatorGroup(trailCreators)) {
                    unlinked++;
                } else {
                    skipped += trailCreators.size();
                }
            } else if (!proxy.canAddLinkedEntry()) {
                skipped += trailCreators.size();
                linkLimitReached = true;
            } else if (proxy.linkAerodynamicTrailCreatorGroup(trailCreators)) {
                linked++;
            } else {
                skipped += trailCreators.size();
            }

            if (linked > 0 || unlinked > 0) {
                FlightControlToolGunItem.clearLoadedSelectionGroup(stack);
            }
            player.displayClientMessage(batchProxyResult(linked, unlinked, skipped, linkLimitReached), true);
            return;
        }

        // Fallback: each position is resolved to its anchor and handled on its own. Positions on
        // another sublevel, or that are not RedstoneControllable, are counted as skipped.
        for (BlockPos rawPos : positions) {
            BlockPos sel = FlightControlToolGunItem.getSelectionAnchor(level, rawPos);
            BlockEntity selBe = level.getBlockEntity(sel);
            if (!FlightControlToolGunItem.areSameSublevel(level, sel, selBe, proxyPos, proxy)) {
                skipped++;
                continue;
            }
            if (!(selBe instanceof RedstoneControllable)) {
                skipped++;
                continue;
            }

            // Already linked targets are toggled off rather than relinked.
            if (proxy.isLinked(sel)) {
                proxy.unlinkBlock(sel);
                unlinked++;
                continue;
            }

            String descId = level.getBlockState(sel).getBlock().getDescriptionId();
            // Once the limit is reached, each remaining unlinked target is skipped. The loop keeps
            // running, so later already linked targets can still be unlinked.
            if (!proxy.canAddLinkedEntry()) {
                skipped++;
                linkLimitReached = true;
                continue;
            }
            if (proxy.linkBlock(sel, descId)) {
                linked++;
            } else {
                skipped++;
            }
        }

        // Clears the group only if at least one link state changed.
        if (linked > 0 || unlinked > 0) {
            FlightControlToolGunItem.clearLoadedSelectionGroup(stack);
        }
        player.displayClientMessage(batchProxyResult(linked, unlinked, skipped, linkLimitReached), true);
    }

    /**
     * Builds the batch summary. The link-limit variant gets the same three counts plus a fourth
     * argument fixed at 256.
     */
    private static Component batchProxyResult(int linked, int unlinked, int skipped, boolean linkLimitReached) {
        Component result = linkLimitReached
                ? Component.translatable(
                "item.create_flight_control.flight_control_tool_gun.batch_proxy_result_link_limit",
                linked,
                unlinked,
                skipped,
                256
        )
                : Component.translatable(
                "item.create_flight_control.flight_control_tool_gun.batch_proxy_result",
                linked,
                unlinked,
                skipped
        );
        // Component.translatable returns a MutableComponent, but result is typed as Component, so
        // copy() is needed before styling. The text is yellow whenever anything was skipped:
        // linked 2, skipped 1 is yellow, and linked 2, skipped 0 is green.
        return result.copy().withStyle(skipped > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
    }

    // Empty unless every selected position is a vector thruster on the proxy's sublevel.
    private static List<BlockPos> collectVectorThrusterGroupCandidates(Level level,
                                                                      BlockPos proxyPos,
                                                                      FlightControlRedstoneProxyBlockEntity proxy,
                                                                      List<BlockPos> positions) {
        List<BlockPos> thrusters = new java.util.ArrayList<>();
        boolean sawNonThruster = false;
        for (BlockPos rawPos : positions) {
            BlockPos sel = FlightControlToolGunItem.getSelectionAnchor(level, rawPos);
            BlockEntity selBe = level.getBlockEntity(sel);
            // A position on another sublevel disqualifies the whole group, not just itself.
            if (!FlightControlToolGunItem.areSameSublevel(level, sel, selBe, proxyPos, proxy)) {
                sawNonThruster = true;
                continue;
            }
            if (selBe instanceof SmartVectorThrusterBlockEntity) {
                // Raw positions are resolved to anchors and de-duplicated, so two raw positions
                // sharing one anchor count once toward the size of at least two.
                if (!thrusters.contains(sel)) {
                    thrusters.add(sel);
                }
            } else {
                sawNonThruster = true;
            }
        }
        // One non-thruster anywhere empties the result, which makes the caller skip this tier.
        return sawNonThruster ? List.of() : thrusters;
    }

    // Empty unless every selected position is a trail creator on the proxy's sublevel.
    private static List<BlockPos> collectAerodynamicTrailCreatorGroupCandidates(Level level,
                                                                                BlockPos proxyPos,
                                                                                FlightControlRedstoneProxyBlockEntity proxy,
                                                                                List<BlockPos> positions) {
        List<BlockPos> trailCreators = new java.util.ArrayList<>();
        boolean sawNonTrailCreator = false;
        for (BlockPos rawPos : positions) {
            BlockPos sel = FlightControlToolGunItem.getSelectionAnchor(level, rawPos);
            BlockEntity selBe = level.getBlockEntity(sel);
            // As with thrusters, a sublevel mismatch voids the whole trail-creator group.
            if (!FlightControlToolGunItem.areSameSublevel(level, sel, selBe, proxyPos, proxy)) {
                sawNonTrailCreator = true;
                continue;
            }
            if (selBe instanceof AerodynamicTrailCreatorBlockEntity) {
                // Anchors are de-duplicated so each trail creator appears once in the group.
                if (!trailCreators.contains(sel)) {
                    trailCreators.add(sel);
                }
            } else {
                sawNonTrailCreator = true;
            }
        }
        // A single non-trail-creator empties the result, so the caller moves on to per-position
        // linking.
        return sawNonTrailCreator ? List.of() : trailCreators;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block is actually replaced by another block, not when just its state
        // such as FACING changes.
        if (!state.is(newState.getBlock())) {
            if (!level.isClientSide
                    && level.getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                // Targets are notified before super.onRemove, because that call removes the block
                // entity these links live on.
                proxy.notifyTargetsRemoved();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state,
                                               Level level,
                                               BlockPos pos,
                                               Player player,
                                               BlockHitResult hitResult) {
        // Only a server player can open the proxy's menu. The client still returns SUCCESS so the
        // hand swing and click are consumed on both sides.
        if (!level.isClientSide
                && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity be) {
            serverPlayer.openMenu(be);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlightControlRedstoneProxyBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level,
                                                                  BlockState state,
                                                                  BlockEntityType<T> type) {
        // The ticker is returned for every level and type, including the client. The instanceof
        // check is the only filter before the shared static tick runs.
        return (lvl, p, s, be) -> {
            if (be instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                FlightControlRedstoneProxyBlockEntity.tick(lvl, p, s, proxy);
            }
        };
    }
}
