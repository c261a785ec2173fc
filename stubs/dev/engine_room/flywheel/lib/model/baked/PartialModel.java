// Stand-in for Flywheel's PartialModel: only the members this mod calls.
package dev.engine_room.flywheel.lib.model.baked;

public class PartialModel {
}
