// Stand-in for Flywheel's Model: only the members this mod calls.
package dev.engine_room.flywheel.api.model;

public class Model {
}
