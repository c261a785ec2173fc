// Stand-in for Sable Schematic API's CostLine: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * One item a build costs, under the rule that asks for it, with its label.
 */
public record CostLine(ResourceLocation id, ItemStack stack, Component label) {
}
