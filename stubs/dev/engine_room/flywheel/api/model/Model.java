// Stand-in for Flywheel's Model: only the members this mod calls.
package dev.engine_room.flywheel.api.model;

/** A mesh that instances are drawn with; meshes are not built here. */
public interface Model {
}
