// Stand-in for Flywheel's Models: only the members this mod calls.
package dev.engine_room.flywheel.lib.model;

public class Models {
}
