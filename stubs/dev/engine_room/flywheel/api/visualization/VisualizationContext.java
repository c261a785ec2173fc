// Stand-in for Flywheel's VisualizationContext: only the members this mod calls.
package dev.engine_room.flywheel.api.visualization;

/** What a visual is created in; instancing is not rebuilt, so it carries nothing. */
public interface VisualizationContext {
}
