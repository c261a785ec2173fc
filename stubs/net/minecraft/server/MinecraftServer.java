// Stand-in for Minecraft's MinecraftServer: only the members this mod calls.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * The integrated server: its levels (the overworld is made on start), players, game rules and
 * tick count. The thread that makes it is its main thread; work from other threads waits for the
 * next tick.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registryAccess;
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean paused;

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        // Only the overworld is made here; Minecraft also makes the nether and the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs now on the server thread, otherwise at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
        }
    }

    /** One server tick: queued work, then every level, between NeoForge's tick events. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Pre(this));
        tickCount++;
        // Queued work runs here after the Pre event; Minecraft runs it between ticks.
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                break;
            }
            task.run();
        }
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(this));
    }
}
