// Stand-in for Ponder's PonderSceneRegistrationHelper: only the members this mod calls.
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.scene.PonderStoryBoard;

/** Collects the story boards registered for each component, with their schematic and tags. */
public class PonderSceneRegistrationHelper<T> {
    private final List<StoryBoardEntry<T>> entries = new ArrayList<>();

    public StoryBoardEntry<T> addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard,
            T... tags) {
        StoryBoardEntry<T> entry = new StoryBoardEntry<>(component, schematicPath, storyBoard, List.of(tags));
        entries.add(entry);
        return entry;
    }

    @SafeVarargs
    public final MultiSceneBuilder<T> forComponents(T... components) {
        return new MultiSceneBuilder<>(this, List.of(components));
    }

    public List<StoryBoardEntry<T>> getEntries() {
        return entries;
    }

    public record StoryBoardEntry<T>(T component, String schematicPath, PonderStoryBoard board, List<T> tags) {
    }

    public static final class MultiSceneBuilder<T> {
        private final PonderSceneRegistrationHelper<T> helper;
        private final List<T> components;

        MultiSceneBuilder(PonderSceneRegistrationHelper<T> helper, List<T> components) {
            this.helper = helper;
            this.components = components;
        }

        @SafeVarargs
        public final MultiSceneBuilder<T> addStoryBoard(String schematicPath, PonderStoryBoard storyBoard, T... tags) {
            for (T component : components) {
                helper.addStoryBoard(component, schematicPath, storyBoard, tags);
            }
            return this;
        }
    }
}
