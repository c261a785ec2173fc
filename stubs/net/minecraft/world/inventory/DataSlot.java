// Stand-in for Minecraft's DataSlot: only the members this mod calls.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int get() {
                return data.get(index);
            }

            @Override
            public void set(int value) {
                data.set(index, value);
            }
        };
    }

    public abstract int get();

    public abstract void set(int value);

    /** True when the value moved since the last check. */
    public boolean checkAndClearUpdateFlag() {
        int current = get();
        boolean changed = current != prevValue;
        prevValue = current;
        return changed;
    }
}
