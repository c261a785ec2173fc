// Stand-in for Ponder's ElementLink: only the members this mod calls.
package net.createmod.ponder.api.element;

import java.util.UUID;

/** A handle to an element placed in a scene, found again by its id. */
public class ElementLink<T> {
    private final Class<T> elementClass;
    private final UUID id;

    public ElementLink(Class<T> elementClass) {
        this(elementClass, UUID.randomUUID());
    }

    public ElementLink(Class<T> elementClass, UUID id) {
        this.elementClass = elementClass;
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public T cast(Object element) {
        return elementClass.cast(element);
    }
}
