// Stand-in for Create's SeatEntity: only the members this mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatEntity {
}
