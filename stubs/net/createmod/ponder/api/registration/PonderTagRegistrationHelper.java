// Stand-in for Ponder's PonderTagRegistrationHelper: only the members this mod calls.
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ItemLike;

/** Collects the tags, their index entry, and the components each tag lists. */
public class PonderTagRegistrationHelper<T> {
    private final Map<T, TagBuilder<T>> tags = new LinkedHashMap<>();
    private final Map<T, List<T>> components = new LinkedHashMap<>();

    public TagBuilder<T> registerTag(T location) {
        return new TagBuilder<>(this, location);
    }

    public TagComponents<T> addToTag(T tag) {
        return new TagComponents<>(components.computeIfAbsent(tag, key -> new ArrayList<>()));
    }

    public static final class TagBuilder<T> {
        private final PonderTagRegistrationHelper<T> helper;
        private final T id;
        private String title = "";
        private String description = "";
        private ItemLike item;
        private boolean addToIndex;

        TagBuilder(PonderTagRegistrationHelper<T> helper, T id) {
            this.helper = helper;
            this.id = id;
        }

        public TagBuilder<T> title(String title) {
            this.title = title;
            return this;
        }

        public TagBuilder<T> description(String description) {
            this.description = description;
            return this;
        }

        public TagBuilder<T> item(ItemLike item) {
            this.item = item;
            return this;
        }

        public TagBuilder<T> addToIndex() {
            addToIndex = true;
            return this;
        }

        public void register() {
            helper.tags.put(id, this);
        }
    }

    public static final class TagComponents<T> {
        private final List<T> components;

        TagComponents(List<T> components) {
            this.components = components;
        }

        public TagComponents<T> add(T component) {
            components.add(component);
            return this;
        }
    }
}
