// Stand-in for NeoForge's EventBusSubscriber: only the members this mod calls.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
    public static class Bus {
    }
}
