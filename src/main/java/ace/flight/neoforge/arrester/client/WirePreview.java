/*
 * Shows a particle line on the client while the player holds a wire item that has stored its first
 * endpoint, aimed at where the second endpoint would go. It runs from the client tick event on
 * even game ticks and reads the first position and dimension from the item's custom data. The
 * second endpoint comes from the crosshair hit, and the dust is green or red depending on
 * placement and WireItem.validPair checks. Both ends sit at the cable exit point, moved from model
 * to world space when the block lies on a physics body.
 */
package ace.flight.neoforge.arrester.client;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.DeviceBlock;
import ace.flight.neoforge.arrester.WireItem;
import ace.flight.neoforge.arrester.compat.OptionalIntegration;
import ace.flight.neoforge.arrester.physics.PhysicsEngine;
import ace.flight.neoforge.arrester.physics.api.PhysicsBodyView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3d;
import org.joml.Vector3f;

public final class WirePreview {
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance(); LocalPlayer player = minecraft.player; ClientLevel level = minecraft.level;
        // Runs on even game ticks only and is skipped while paused or without a world.
        if (player == null || level == null || minecraft.isPaused() || level.getGameTime() % 2 != 0) return;
        ItemStack stack = player.getMainHandItem();
        // The main hand wins only if it is a wire item already holding a first endpoint; otherwise
        // the off hand is checked, so a fresh wire in the main hand does not hide a pending one in
        // the off hand.
        if (!(stack.getItem() instanceof WireItem) || !stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("First"))
            stack = player.getOffhandItem();
        if (!(stack.getItem() instanceof WireItem)) return;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The stored dimension string must match the current level, so a position saved in another
        // dimension is ignored.
        if (!tag.contains("First") || !tag.getString("Dimension").equals(level.dimension().location().toString())) return;
        BlockPos first = BlockPos.of(tag.getLong("First"));
        // The first endpoint must be loaded, still a device, and not yet paired.
        if (!level.hasChunkAt(first) || !(level.getBlockEntity(first) instanceof DeviceBE firstDevice) || firstDevice.partner != null) return;
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        // Aiming at a free non-hook device reuses it as the second end; anything else means a new
        // device would go on the clicked face.
        DeviceBE existingSecond = level.getBlockEntity(hit.getBlockPos()) instanceof DeviceBE device && !device.hook() && device.partner == null ? device : null;
        BlockPos second = existingSecond == null ? hit.getBlockPos().relative(hit.getDirection()) : existingSecond.getBlockPos();
        Direction firstFace = firstDevice.getBlockState().getValue(DeviceBlock.FACING);
        Direction secondFace = existingSecond == null ? hit.getDirection() : existingSecond.getBlockState().getValue(DeviceBlock.FACING);
        // A new device needs a replaceable block at the target spot; either way the pair must also
        // pass WireItem.validPair with both facings.
        boolean valid = (existingSecond != null || level.getBlockState(second).canBeReplaced()) && WireItem.validPair(level, first, second, firstFace, secondFace);
        DustParticleOptions dust = new DustParticleOptions(valid ? new Vector3f(.35f,1,.30f) : new Vector3f(1,.25f,.25f), .8f);
        Vec3 start = project(first, second, firstFace), end = project(second, first, secondFace);
        // Phase over a 20-tick cycle; at game time 30 it is 0.5.
        double time = (level.getGameTime() % 20) / 20d;
        for (int i = 0; i < 4; i++) {
            // Four particles spaced a quarter apart ride the line; at phase 0.5 they sit at
            // fractions 0.5, 0.75, 0.0 and 0.25 from start to end.
            Vec3 point = start.lerp(end, (time + i * .25) % 1d);
            level.addParticle(dust,point.x,point.y,point.z,0,0,0);
        }
        // Endpoint markers get a slight upward drift.
        for (Vec3 endpoint : new Vec3[]{start,end}) level.addParticle(dust,endpoint.x,endpoint.y,endpoint.z,0,.01,0);
    }
    private static Vec3 project(BlockPos block, BlockPos other, Direction face) {
        // Cable exit point of this block toward the other, from DeviceRenderer, converted with
        // PhysicsEngine.j into a Vector3d.
        Vector3d model = PhysicsEngine.j(DeviceRenderer.cableExitPoint(block, other, face));
        PhysicsBodyView body = OptionalIntegration.readSelf(Minecraft.getInstance().level, block);
        // An empty body view means the block is not on a physics body, so model coordinates are
        // used as world coordinates.
        Vector3d world = body.isEmpty() ? model : body.modelToWorldPosition(model);
        return new Vec3(world.x, world.y, world.z);
    }
}
