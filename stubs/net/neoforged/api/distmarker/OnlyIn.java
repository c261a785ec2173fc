// Stand-in for NeoForge's OnlyIn: only the members this mod calls.
package net.neoforged.api.distmarker;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface OnlyIn {
    Dist value();
}
