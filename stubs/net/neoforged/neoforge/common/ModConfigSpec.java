// Stand-in for NeoForge's ModConfigSpec: only the members this mod calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue {
    }
    public static class IntValue {
    }
}
