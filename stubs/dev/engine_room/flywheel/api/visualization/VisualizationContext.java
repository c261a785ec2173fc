// Stand-in for Flywheel's VisualizationContext: only the members this mod calls.
package dev.engine_room.flywheel.api.visualization;

public class VisualizationContext {
}
