// Stand-in for Sable's ForceGroup: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.network.chat.Component;

public record ForceGroup(Component name) {
}
