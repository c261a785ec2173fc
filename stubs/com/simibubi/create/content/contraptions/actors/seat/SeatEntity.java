// Stand-in for Create's SeatEntity: only the members this mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The invisible entity a player rides while sitting on a seat block.
 */
public class SeatEntity extends Entity {
    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
