// Stand-in for Flywheel's SimpleBlockEntityVisualizer: only the members this mod calls.
package dev.engine_room.flywheel.lib.visualization;

public class SimpleBlockEntityVisualizer {
    public static class Factory<T> {
    }
}
