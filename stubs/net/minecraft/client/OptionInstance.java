// Stand-in for Minecraft's OptionInstance: only the members this mod calls.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
