// Stand-in for NeoForge's ModelProperty: only the members this mod calls.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
