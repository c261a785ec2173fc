/*
 * Drives the createfc enginecollision command through the dispatcher the started mod fills, using
 * command sources of different permission levels. After each call it checks the server rule held
 * by EngineCollisionRules. The source helper routes every reply into the replies list, which the
 * test reads at the end to confirm the command answered at all.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.EngineCollisionRules;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** /createfc runs through the brigadier dispatcher that the started mod's command listener filled. */
class FlightCommandsNeoForgeTest {
    /**
     * Collects every message sent to the command sources built below; a new list exists for each
     * test instance.
     */
    private final List<Component> replies = new ArrayList<>();

    /**
     * Builds a source at the world origin in the overworld with the given permission level;
     * because the sink accepts both success and failure feedback, either kind of reply lands in
     * replies.
     */
    private CommandSourceStack source(MinecraftServer server, int permission) {
        CommandSource sink = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { replies.add(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
        };
        return new CommandSourceStack(sink, Vec3.ZERO, Vec2.ZERO, server.overworld(), permission, "test",
                Component.literal("test"), server, null);
    }

    @Test
    void engineCollisionCommandChangesTheServerRule() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(CreateFlightControlNeoForge.class.getName());
        CommandDispatcher<CommandSourceStack> dispatcher = started.commands();
        MinecraftServer server = started.server();
        // Sets the rule to full first, so the refused call below has a known value it must leave
        // untouched.
        EngineCollisionRules.setFull(server, true);

        // At level 1 the command is expected to fail to parse, since brigadier treats a node whose
        // requirement fails as absent and reports a syntax error.
        assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("createfc enginecollision false", source(server, 1)));
        assertTrue(EngineCollisionRules.isFull(server), "needs permission level 2");

        dispatcher.execute("createfc enginecollision false", source(server, 2));
        assertFalse(EngineCollisionRules.isFull(server));
        // Switching back to true shows the command sets the value it is given rather than toggling
        // the rule.
        dispatcher.execute("createfc enginecollision true", source(server, 2));
        assertTrue(EngineCollisionRules.isFull(server));
        assertFalse(replies.isEmpty());
    }
}
