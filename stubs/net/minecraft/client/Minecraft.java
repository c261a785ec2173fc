// Stand-in for Minecraft's Minecraft: only the members this mod calls.
package net.minecraft.client;

import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;

/** The one client: holds the window, options, screen, player and level that the client code reads. */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final MouseHandler mouseHandler = new MouseHandler();
    public MultiPlayerGameMode gameMode;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockColors blockColors = new BlockColors();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private ClientPacketListener connection;
    private InputType lastInputType = InputType.NONE;

    private Minecraft() {
        gameRenderer = new GameRenderer(this);
    }

    /**
     * Creates the client on first call; Minecraft sets the instance in its constructor at startup.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * Null just clears the screen here; Minecraft swaps in the title screen when no level is
     * loaded.
     */
    public void setScreen(Screen guiScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * Runs the task at once on the calling thread; Minecraft queues tasks from other threads for
     * the render thread.
     */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * Minecraft instead returns a flag set each tick, which also needs a single-player server.
     */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Set by the host when the client joins a server (the integrated one here), null when it leaves. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType lastInputType) {
        this.lastInputType = lastInputType;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }
}
