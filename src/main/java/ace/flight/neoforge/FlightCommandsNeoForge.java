/*
 * Registers the operator-only "createfc" command tree and runs its handlers against server-wide
 * state. The tree is added whenever commands are registered, and at each server start ten
 * diagnostics switches are turned off. Most subcommands flip one diagnostics switch, and two of
 * them also push that switch to every connected client. The directforce and enginecollision
 * handlers sweep the ticking chunks of every level, then the block entities inside each level's
 * sub-level plots, which are reached reflectively. One identity set per command run makes sure
 * each block entity is counted only once. The sonicboom branch reads and persists config values,
 * and weldinspect reports on the flight control computer the player is looking at.
 */
package ace.flight.neoforge;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.CreativeSmallSmartVectorThrusterBlock;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.EngineCollisionRules;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.compat.BalloonDiagnostics;
import ace.flight.compat.weld.WeldDiagnostics;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.neoforge.sonic.SonicBoomConfig;
import ace.flight.network.SetFccMotionDebugPayload;
import ace.flight.network.SetMouseFlightDebugPayload;
import ace.flight.physics.AltitudeHoldDiagnostics;
import ace.flight.physics.FccDiagnostics;
import ace.flight.physics.FlapAllocationDiagnostics;
import ace.flight.physics.IntegratedSailDiagnostics;
import ace.flight.physics.MouseFlightDiagnostics;
import ace.flight.physics.SubstepImpulseDiagnostics;
import ace.flight.physics.SynaxisFlapDiagnostics;
import ace.flight.physics.VelocityCouplerDiagnostics;
import ace.flight.structure.FlightStructureQuery;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_flight_control")
public final class FlightCommandsNeoForge {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private FlightCommandsNeoForge() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Hands the event's dispatcher to register, so the whole tree is added each time this
        // event fires.
        register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Every server start switches these diagnostics off, so debug output stays disabled until
        // an operator turns it on with the matching subcommand. WeldDiagnostics has no switch and
        // is not reset here.
        AltitudeHoldDiagnostics.setEnabled(false);
        BalloonDiagnostics.setEnabled(false);
        FccDiagnostics.setEnabled(false);
        IntegratedSailDiagnostics.setEnabled(false);
        FlapAllocationDiagnostics.setEnabled(false);
        SynaxisFlapDiagnostics.setEnabled(false);
        MouseFlightDiagnostics.setEnabled(false);
        NavigationTerminalDiagnostics.setEnabled(false);
        SubstepImpulseDiagnostics.setEnabled(false);
        VelocityCouplerDiagnostics.setEnabled(false);
    }

    /**
     * Builds the tree. The permission check at the root (level 2) applies to every child node. A
     * bool argument accepts only true or false. Brigadier rejects a sonicboom size outside 0.1 to
     * 20 or a volume outside 0 to 20 before any handler runs. The directforce literal and each
     * debug literal have no executes of their own, so they need the argument. The enginecollision
     * literal without an argument only reports the current rule.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("createfc")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("directforce")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeDirectForce(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("enginecollision")
                        .executes(ctx -> showEngineCollision(ctx.getSource()))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeEngineCollision(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("synaxisflapdebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeSynaxisFlapDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("flapdebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeFlapDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("altitudedebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeAltitudeDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("velocitycouplerdebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeVelocityCouplerDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("saildebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeSailDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("weldinspect")
                        .executes(ctx -> executeWeldInspect(ctx.getSource())))
                .then(Commands.literal("fccdebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeFccDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("sableimpulsedebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeSableImpulseDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("mouseflightdebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeMouseFlightDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("navigationterminaldebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeNavigationTerminalDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("balloondebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> executeBalloonDebug(
                                        ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "enabled")
                                ))))
                .then(Commands.literal("sonicboom")
                        .then(Commands.literal("info")
                                .executes(ctx -> executeSonicBoomInfo(ctx.getSource())))
                        .then(Commands.literal("size")
                                .then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0.1D, 20.0D))
                                        .executes(ctx -> executeSonicBoomSize(
                                                ctx.getSource(),
                                                DoubleArgumentType.getDouble(ctx, "multiplier")
                                        ))))
                        .then(Commands.literal("volume")
                                .then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0.0D, 20.0D))
                                        .executes(ctx -> executeSonicBoomVolume(
                                                ctx.getSource(),
                                                DoubleArgumentType.getDouble(ctx, "multiplier")
                                        ))))));
    }

    /**
     * Sets the direct force or torque flag on every supported block entity in all levels and
     * returns how many actually changed. Example: three attitude holds with one already enabled
     * gives a count of 2 for "true".
     */
    private static int executeDirectForce(CommandSourceStack source, boolean enabled) {
        int count = 0;
        // The set compares by identity, not equals, and is shared by both passes over all levels.
        // A block entity reached through a chunk and through a sub-level plot is therefore touched
        // and counted once.
        Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());

        for (ServerLevel level : source.getServer().getAllLevels()) {
            count += applyDirectForceToLoadedChunks(level, enabled, seen);
            count += applyDirectForceToSubLevels(level, enabled, seen);
        }

        // The lambda passed to sendSuccess needs an effectively final copy of the running total.
        int finalCount = count;
        // The true flag broadcasts the feedback to other operators, because this command changes
        // world state.
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.directforce.on"
                        : "command.create_flight_control.directforce.off",
                finalCount
        ), true);
        // The changed count is the command result, so execute store or command blocks can read it.
        return count;
    }

    /**
     * Only reads the server-wide rule. The feedback goes to the sender alone, and the result is 1
     * for on and 0 for off.
     */
    private static int showEngineCollision(CommandSourceStack source) {
        boolean enabled = EngineCollisionRules.isFull(source.getServer());
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.enginecollision.status.on"
                        : "command.create_flight_control.enginecollision.status.off"
        ), false);
        return enabled ? 1 : 0;
    }

    /**
     * Stores the new rule first, then asks every thruster to update its extensions. Only thrusters
     * whose FULL_COLLISION property differs afterwards are counted.
     */
    private static int executeEngineCollision(CommandSourceStack source, boolean enabled) {
        EngineCollisionRules.setFull(source.getServer(), enabled);
        int count = 0;
        Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServerLevel level : source.getServer().getAllLevels()) {
            // Chunks without a ticking chunk are skipped, so thrusters in loaded but non-ticking
            // chunks are left alone.
            for (ChunkHolder holder : level.getChunkSource().chunkMap.getChunks()) {
                LevelChunk chunk = holder.getTickingChunk();
                if (chunk == null) {
                    continue;
                }
                // Copies the block entities first, so block changes made by maintainExtensions
                // during the loop cannot disturb the iteration over the chunk's map.
                for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                    count += refreshEngineCollision(be, seen);
                }
            }
            // If the sub-level API fails with a RuntimeException or LinkageError, the rest of this
            // level's sub-levels are abandoned. Chunk results already counted are kept, and the
            // loop moves on to the next level.
            try {
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                // This continue moves the outer loop to the next level.
                if (container == null) continue;
                Object subLevels = container.getAllSubLevels();
                if (!(subLevels instanceof Iterable<?> iterable)) continue;
                for (Object subLevel : iterable) {
                    // A reflective failure on one sub-level skips only that sub-level.
                    try {
                        // Sub-level plots and their block entities are reached reflectively
                        Object plot = subLevel == null ? null : subLevel.getClass().getMethod("getPlot").invoke(subLevel);
                        if (plot == null) continue;
                        Object actors = plot.getClass().getMethod("getBlockEntityActors").invoke(plot);
                        if (!(actors instanceof Iterable<?> actorIterable)) continue;
                        // The actors are snapshotted before refreshing, for the same reason as the
                        // chunk copy above.
                        List<Object> actorSnapshot = new ArrayList<>();
                        actorIterable.forEach(actorSnapshot::add);
                        for (Object actor : actorSnapshot) {
                            if (actor instanceof BlockEntity be) {
                                count += refreshEngineCollision(be, seen);
                            }
                        }
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // Effectively final copy of the total for the feedback lambda.
        int changed = count;
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.enginecollision.on"
                        : "command.create_flight_control.enginecollision.off",
                changed
        ), true);
        return changed;
    }

    /**
     * Returns 1 when refreshing one thruster flipped its FULL_COLLISION property, and 0 otherwise.
     * Because of short-circuiting, seen.add runs only for smart vector thrusters, and a creative
     * small thruster is still recorded there. Example: a property that reads true before
     * maintainExtensions and false afterwards returns 1.
     */
    private static int refreshEngineCollision(BlockEntity be, Set<BlockEntity> seen) {
        if (!(be instanceof SmartVectorThrusterBlockEntity thruster) || !seen.add(be)) {
            return 0;
        }
        // Creative small thrusters are excluded from the sweep and never counted.
        if (thruster.getBlockState().getBlock() instanceof CreativeSmallSmartVectorThrusterBlock) {
            return 0;
        }
        // maintainExtensions needs a level, so a thruster without one is skipped.
        if (thruster.getLevel() == null) {
            return 0;
        }
        boolean old = thruster.getBlockState().getValue(SmartVectorThrusterBlock.FULL_COLLISION);
        SmartVectorThrusterBlock.maintainExtensions(
                thruster.getLevel(), thruster.getBlockPos(), thruster.getBlockState()
        );
        // Reads the state back from the level at the thruster's position, so the comparison sees
        // whatever maintainExtensions wrote there.
        return old == thruster.getLevel().getBlockState(thruster.getBlockPos())
                .getValue(SmartVectorThrusterBlock.FULL_COLLISION) ? 0 : 1;
    }

    /**
     * Reports the enabled flag as a nested translated component together with the cooldown, cloud
     * size and volume values. Nothing is changed, the output goes only to the sender, and the
     * result is always 1.
     */
    private static int executeSonicBoomInfo(CommandSourceStack source) {
        Component enabled = Component.translatable(SonicBoomConfig.ENABLED.get()
                ? "command.create_flight_control.sonicboom.enabled.on"
                : "command.create_flight_control.sonicboom.enabled.off");
        source.sendSuccess(() -> Component.translatable(
                "command.create_flight_control.sonicboom.info",
                enabled,
                SonicBoomConfig.COOLDOWN_TICKS.get(),
                SonicBoomConfig.CLOUD_SIZE_MULTIPLIER.get(),
                SonicBoomConfig.SOUND_VOLUME_MULTIPLIER.get()
        ), false);
        return 1;
    }

    /**
     * Like the other debug toggles, this sets the switch, sends feedback only to the sender, and
     * returns 1 whether or not the value changed.
     */
    private static int executeSynaxisFlapDebug(CommandSourceStack source, boolean enabled) {
        SynaxisFlapDiagnostics.setEnabled(enabled);
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.synaxisflapdebug.on"
                        : "command.create_flight_control.synaxisflapdebug.off"
        ), false);
        return 1;
    }

    /**
     * Switches the flap allocation diagnostics.
     */
    private static int executeFlapDebug(CommandSourceStack source, boolean enabled) {
        FlapAllocationDiagnostics.setEnabled(enabled);
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.flapdebug.on"
                        : "command.create_flight_control.flapdebug.off"
        ), false);
        return 1;
    }

    /**
     * Switches the altitude hold diagnostics.
     */
    private static int executeAltitudeDebug(CommandSourceStack source, boolean enabled) {
        AltitudeHoldDiagnostics.setEnabled(enabled);
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.altitudedebug.on"
                        : "command.create_flight_control.altitudedebug.off"
        ), false);
        return 1;
    }

    /**
     * Switches the velocity coupler diagnostics.
     */
    private static int executeVelocityCouplerDebug(CommandSourceStack source, boolean enabled) {
        VelocityCouplerDiagnostics.setEnabled(enabled);
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.velocitycouplerdebug.on"
                        : "command.create_flight_control.velocitycouplerdebug.off"
        ), false);
        return 1;
    }

    /**
     * Besides the server-side switch, sends the new value to every player connected right now, so
     * clients can follow it. Players who connect later get nothing from this handler.
     */
    private static int executeMouseFlightDebug(CommandSourceStack source, boolean enabled) {
        MouseFlightDiagnostics.setEnabled(enabled);
        SetMouseFlightDebugPayload payload = new SetMouseFlightDebugPayload(enabled);
        source.getServer().getPlayerList().getPlayers().forEach(player ->
                PacketDistributor.sendToPlayer(player, payload));
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.mouseflightdebug.on"
                        : "command.create_flight_control.mouseflightdebug.off"
        ), false);
        return 1;
    }

    /**
     * Switches the integrated sail diagnostics.
     */
    private static int executeSailDebug(CommandSourceStack source, boolean enabled) {
        IntegratedSailDiagnostics.setEnabled(enabled);
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.saildebug.on"
                        : "command.create_flight_control.saildebug.off"
        ), false);
        return 1;
    }

    /**
     * The sender must be a player: getPlayerOrException throws a CommandSyntaxException otherwise,
     * and Brigadier reports it. The ray reaches 32 blocks, uses partial tick 1.0 and ignores
     * fluids.
     */
    private static int executeWeldInspect(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        HitResult hit = player.pick(32.0D, 1.0F, false);
        // pick returns a BlockHitResult of type MISS when nothing is hit, so the type check is
        // needed in addition to instanceof. The target must also hold a flight control computer
        // block entity.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK
                || !(source.getLevel().getBlockEntity(blockHit.getBlockPos())
                instanceof FlightControlComputerBlockEntity computer)) {
            source.sendFailure(Component.translatable(
                    "commands.create_flight_control.weldinspect.target"));
            return 0;
        }

        // The inspection map is written to the weld log in full, and a few fields are condensed
        // into the chat summary below.
        Map<String, Object> report = computer.weldedEngines().inspect();
        WeldDiagnostics.log("WeldInspect", report);
        // The value under currentQuery must be a FlightStructureQuery or null, otherwise the cast
        // throws.
        FlightStructureQuery query =
                (FlightStructureQuery) report.get("currentQuery");
        // If currentValidation is absent, it becomes "unloaded". In every case the value becomes
        // the suffix of a weld translation key.
        String validation = String.valueOf(report.getOrDefault(
                "currentValidation", "unloaded"));
        // Three outcomes: "missing" unless sampleAvailable is Boolean TRUE, then "matched" if
        // sampleTopologyMatchesCurrent is TRUE, otherwise "stale".
        String sample = !Boolean.TRUE.equals(report.get("sampleAvailable"))
                ? "missing"
                : Boolean.TRUE.equals(report.get("sampleTopologyMatchesCurrent"))
                ? "matched" : "stale";
        // If currentOwners is not a list, the owner count is 0.
        int owners = report.get("currentOwners") instanceof List<?> list
                ? list.size() : 0;

        // The summary takes a member count of 0 when there is no query. The report must carry
        // sampleAgeMs as a Number, which is rounded to whole milliseconds.
        source.sendSuccess(() -> Component.translatable(
                "commands.create_flight_control.weldinspect.summary",
                Component.translatable(
                        "weld.create_flight_control." + validation),
                query == null ? 0 : query.group().members().size(),
                owners,
                Component.translatable(
                        "weld.create_flight_control." + report.get("status")),
                Component.translatable(
                        "commands.create_flight_control.weldinspect.sample."
                                + sample),
                Math.round(((Number) report.get("sampleAgeMs")).doubleValue())
        ), false);
        return 1;
    }

    /**
     * Sets the flight control computer diagnostics and pushes a motion debug payload to every
     * player connected at this moment.
     */
    private static int executeFccDebug(CommandSourceStack source, boolean enabled) {
        FccDiagnostics.setEnabled(enabled);
        SetFccMotionDebugPayload motionPayload = new SetFccMotionDebugPayload(enabled);
        source.getServer().getPlayerList().getPlayers().forEach(player ->
                PacketDistributor.sendToPlayer(player, motionPayload));
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.fccdebug.on"
                        : "command.create_flight_control.fccdebug.off"
        ), false);
        return 1;
    }

    /**
     * Switches the substep impulse diagnostics.
     */
    private static int executeSableImpulseDebug(CommandSourceStack source, boolean enabled) {
        SubstepImpulseDiagnostics.setEnabled(enabled);
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.sableimpulsedebug.on"
                        : "command.create_flight_control.sableimpulsedebug.off"
        ), false);
        return 1;
    }

    /**
     * Switches the navigation terminal diagnostics.
     */
    private static int executeNavigationTerminalDebug(CommandSourceStack source, boolean enabled) {
        NavigationTerminalDiagnostics.setEnabled(enabled);
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.navigationterminaldebug.on"
                        : "command.create_flight_control.navigationterminaldebug.off"
        ), false);
        return 1;
    }

    /**
     * Switches the balloon diagnostics.
     */
    private static int executeBalloonDebug(CommandSourceStack source, boolean enabled) {
        BalloonDiagnostics.setEnabled(enabled);
        source.sendSuccess(() -> Component.translatable(
                enabled
                        ? "command.create_flight_control.balloondebug.on"
                        : "command.create_flight_control.balloondebug.off"
        ), false);
        return 1;
    }

    /**
     * Sets the cloud size multiplier and saves it, so the value is written to the config and not
     * just held in memory. The argument has already bounded it to 0.1 to 20.
     */
    private static int executeSonicBoomSize(CommandSourceStack source, double multiplier) {
        SonicBoomConfig.CLOUD_SIZE_MULTIPLIER.set(multiplier);
        SonicBoomConfig.CLOUD_SIZE_MULTIPLIER.save();
        source.sendSuccess(() -> Component.translatable(
                "command.create_flight_control.sonicboom.size",
                multiplier
        ), true);
        return 1;
    }

    /**
     * Same as size, but a multiplier of 0 is accepted here.
     */
    private static int executeSonicBoomVolume(CommandSourceStack source, double multiplier) {
        SonicBoomConfig.SOUND_VOLUME_MULTIPLIER.set(multiplier);
        SonicBoomConfig.SOUND_VOLUME_MULTIPLIER.save();
        source.sendSuccess(() -> Component.translatable(
                "command.create_flight_control.sonicboom.volume",
                multiplier
        ), true);
        return 1;
    }

    /**
     * Chunk half of the directforce sweep. It visits the block entities of each ticking chunk in
     * this level and adds up the changes applyDirectForce reports.
     */
    private static int applyDirectForceToLoadedChunks(ServerLevel level, boolean enabled,
                                                      Set<BlockEntity> seen) {
        int count = 0;
        ServerChunkCache chunkSource = level.getChunkSource();
        for (ChunkHolder holder : chunkSource.chunkMap.getChunks()) {
            LevelChunk chunk = holder.getTickingChunk();
            if (chunk == null) {
                continue;
            }
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                count += applyDirectForce(be, enabled, seen);
            }
        }
        return count;
    }

    /**
     * Sub-level half of the directforce sweep. If the container lookup throws anything, or there
     * is no container, the level contributes 0.
     */
    private static int applyDirectForceToSubLevels(ServerLevel level, boolean enabled,
                                                   Set<BlockEntity> seen) {
        int count = 0;
        ServerSubLevelContainer container;
        try {
            container = SubLevelContainer.getContainer(level);
        } catch (Throwable ignored) {
            return 0;
        }
        if (container == null) return 0;
        Object subLevels = container.getAllSubLevels();
        // Only an Iterable of sub-levels is walked; any other return value ends this level's
        // sub-level pass.
        if (!(subLevels instanceof Iterable<?> iterable)) return 0;
        for (Object subLevel : iterable) {
            // Any Throwable while handling one sub-level skips only that sub-level. Changes
            // already applied to its earlier actors stay counted.
            try {
                Object plot = subLevel == null ? null : subLevel.getClass().getMethod("getPlot").invoke(subLevel);
                if (plot == null) continue;
                Object actors = plot.getClass().getMethod("getBlockEntityActors").invoke(plot);
                if (!(actors instanceof Iterable<?> actorIterable)) continue;
                for (Object actor : actorIterable) {
                    if (actor instanceof BlockEntity be) {
                        count += applyDirectForce(be, enabled, seen);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return count;
    }

    /**
     * Returns 1 only when the block entity's flag differed and was set. Recording in seen happens
     * before the type checks, so any block entity, supported or not, is looked at once per run.
     */
    private static int applyDirectForce(BlockEntity be, boolean enabled, Set<BlockEntity> seen) {
        if (!seen.add(be)) {
            return 0;
        }
        // The first matching type wins. Attitude hold and angular velocity coupler use the torque
        // flag, and the other three use the force flag. Example: an altitude hold with
        // applyForceDirectly false and enabled true is set and returns 1; if the flag is already
        // true it returns 0.
        if (be instanceof AttitudeHoldBlockEntity ahbe) {
            if (ahbe.applyTorqueDirectly != enabled) {
                ahbe.setDirectTorque(enabled);
                return 1;
            }
        } else if (be instanceof AltitudeHoldBlockEntity altBe) {
            if (altBe.applyForceDirectly != enabled) {
                altBe.setDirectForce(enabled);
                return 1;
            }
        } else if (be instanceof VelocityCouplerBlockEntity vcbe) {
            if (vcbe.applyForceDirectly != enabled) {
                vcbe.setDirectForce(enabled);
                return 1;
            }
        } else if (be instanceof DistanceCouplerBlockEntity dcbe) {
            if (dcbe.applyForceDirectly != enabled) {
                dcbe.setDirectForce(enabled);
                return 1;
            }
        } else if (be instanceof AngularVelocityCouplerBlockEntity avcbe) {
            if (avcbe.applyTorqueDirectly != enabled) {
                avcbe.setDirectTorque(enabled);
                return 1;
            }
        }
        return 0;
    }
}
