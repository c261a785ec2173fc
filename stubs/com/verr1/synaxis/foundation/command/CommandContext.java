// Stand-in for Synaxis's CommandContext: only the members this mod calls.
package com.verr1.synaxis.foundation.command;

import net.minecraft.server.level.ServerPlayer;

/**
 * Who sent a command.
 */
public record CommandContext(ServerPlayer player) {
}
