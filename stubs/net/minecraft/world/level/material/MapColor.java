// Stand-in for Minecraft's MapColor: only the members this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor COLOR_GRAY = new MapColor(21, 4673362);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
