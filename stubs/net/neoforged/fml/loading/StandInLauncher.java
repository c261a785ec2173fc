// Stand-in for NeoForge's mod loader: a short launcher that plays the host's part for one mod.
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Starts a mod as NeoForge would on the physical client: builds the mod bus and container,
 * registers the mod's {@link EventBusSubscriber} classes, constructs the {@link Mod} class, fires
 * registration, payload registration, common and client setup, starts the integrated server with
 * its commands, ticks it, and prints what was registered.
 */
public final class StandInLauncher {
    /** What a start leaves behind, for a caller that looks at it. */
    public record Started(EventBus modBus, ModContainer container, Object mod, MinecraftServer server,
            CommandDispatcher<CommandSourceStack> commands) {
    }

    private static Started started;

    private StandInLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Started started = start(args.length > 0 ? args[0] : "ace.flight.neoforge.CreateFlightControlNeoForge");
        for (int tick = 0; tick < 20; tick++) {
            started.server().tickServer(() -> true);
        }
        print(started);
    }

    /** Starts the mod once per JVM; a later call returns the first start. */
    public static synchronized Started start(String modClassName) throws Exception {
        if (started != null) return started;
        Class<?> modClass = Class.forName(modClassName);
        String modId = modClass.getAnnotation(Mod.class).value();
        // Always the client here, so a subscriber listed only for DEDICATED_SERVER is never
        // registered; the real loader takes the side from how the game was launched.
        FMLEnvironment.dist = Dist.CLIENT;
        FMLLoader.getLoadingModList().add(modId, "0");
        EventBus modBus = new EventBus(true);
        ModContainer container = new ModContainer(ModList.get().getModContainerById(modId).orElseThrow().getModInfo());
        ModList.get().addContainer(container);

        // Create, loaded beside the mod, has its content registered first, as in the real host.
        Class.forName("com.simibubi.create.AllBlocks");
        Class.forName("com.simibubi.create.AllItems");
        for (Class<?> subscriber : subscribers(modClass, modId)) {
            boolean onModBus = subscriber.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD;
            (onModBus ? modBus : NeoForge.EVENT_BUS).register(subscriber);
        }
        Object mod = modClass.getConstructor(net.neoforged.bus.api.IEventBus.class, ModContainer.class)
                .newInstance(modBus, container);

        // A fixed list of registries; the real loader fires RegisterEvent once for every registry,
        // so a listener for any registry left out here never runs.
        List<ResourceKey<?>> registries = new ArrayList<>(List.of(Registries.BLOCK, Registries.FLUID, Registries.ITEM,
                Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.PARTICLE_TYPE, Registries.SOUND_EVENT,
                Registries.CREATIVE_MODE_TAB));
        registries.add(com.simibubi.create.api.registry.CreateRegistries.ARM_INTERACTION_POINT_TYPE);
        for (ResourceKey<?> key : registries) {
            @SuppressWarnings("unchecked")
            ResourceKey<? extends net.minecraft.core.Registry<?>> registryKey =
                    (ResourceKey<? extends net.minecraft.core.Registry<?>>) key;
            modBus.post(new RegisterEvent(registryKey));
        }
        modBus.post(new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent());
        modBus.post(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
        var particleProviders = new net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent();
        modBus.post(particleProviders);
        particleProviders.getSpriteSets().forEach((type, registration) -> net.minecraft.client.Minecraft.getInstance().particleEngine
                .register((net.minecraft.core.particles.ParticleType) type, (net.minecraft.client.particle.ParticleEngine.SpriteParticleRegistration) registration));
        modBus.post(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent());
        modBus.post(new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Block());
        modBus.post(new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item());
        modBus.post(new net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent());

        MinecraftServer server = new MinecraftServer(RegistryAccess.EMPTY);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStartedEvent(server));

        // The local player joins its own integrated server.
        java.util.UUID id = java.util.UUID.randomUUID();
        net.minecraft.server.level.ServerPlayer serverPlayer = new net.minecraft.server.level.ServerPlayer(server, server.overworld(), id);
        server.getPlayerList().placeNewPlayer(serverPlayer);
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        client.level = new net.minecraft.client.multiplayer.ClientLevel(net.minecraft.world.level.Level.OVERWORLD, RegistryAccess.EMPTY);
        client.player = new net.minecraft.client.player.LocalPlayer(client.level, id);
        client.gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode(client);
        NetworkRegistry.connect(client.player, serverPlayer);
        started = new Started(modBus, container, mod, server, commands.getDispatcher());
        return started;
    }

    /** The mod's classes marked {@link EventBusSubscriber} for it, found where the mod class was loaded from. */
    private static List<Class<?>> subscribers(Class<?> modClass, String modId) throws IOException, URISyntaxException {
        Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                name = name.substring(0, name.length() - ".class".length());
                Class<?> type;
                try {
                    // The real loader reads annotations from its scan of the mod file without
                    // loading classes; here each class file under the mod's root is loaded
                    // uninitialised, and one that fails to link is skipped.
                    type = Class.forName(name, false, modClass.getClassLoader());
                } catch (LinkageError | ClassNotFoundException notLoadable) {
                    continue;
                }
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                // An empty modid never matches here, while the real loader treats a missing modid
                // as the id of the mod that owns the class.
                if (subscriber != null && subscriber.modid().equals(modId)
                        && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                    found.add(type);
                }
            }
        }
        return found;
    }

    private static void print(Started started) {
        System.out.println("Mod " + started.container().getModId() + " started; server tick " + started.server().getTickCount());
        for (var registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BuiltInRegistries.MENU, BuiltInRegistries.CREATIVE_MODE_TAB, BuiltInRegistries.PARTICLE_TYPE,
                BuiltInRegistries.SOUND_EVENT)) {
            List<String> ids = new ArrayList<>();
            for (var id : registry.keySet()) {
                if (id.getNamespace().equals(started.container().getModId())) ids.add(id.getPath());
            }
            System.out.println(registry.key().location() + " (" + ids.size() + "): " + ids);
        }
        System.out.println("payloads to server (" + NetworkRegistry.getServerbound().size() + "): " + NetworkRegistry.getServerbound().keySet());
        System.out.println("payloads to client (" + NetworkRegistry.getClientbound().size() + "): " + NetworkRegistry.getClientbound().keySet());
        System.out.println("commands: " + started.commands().getRoot().getChildren().stream().map(node -> node.getName()).toList());
        System.out.println("game rules: " + GameRules.registeredKeys().stream().map(GameRules.Key::getId).toList());
        System.out.println("configs: " + started.container().getConfigs().stream().map(config -> config.getType().name()).toList());
    }
}
