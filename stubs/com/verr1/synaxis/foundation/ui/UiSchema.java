// Stand-in for Synaxis's UiSchema: only the members this mod calls.
package com.verr1.synaxis.foundation.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.verr1.synaxis.foundation.command.CommandKey;
import com.verr1.synaxis.foundation.state.StateKey;
import net.minecraft.network.chat.Component;

/**
 * The settings screen of a block as data: pages of groups of elements (text, number, toggle,
 * action, read-only), each showing a state field or sending a command. Drawing is not rebuilt.
 */
public final class UiSchema {
    private final List<Page> pages;

    private UiSchema(List<Page> pages) {
        this.pages = Collections.unmodifiableList(pages);
    }

    public List<Page> pages() {
        return pages;
    }

    public record Page(String id, Component title, List<Group> groups) {
    }

    public record Group(String id, Component title, List<Element> elements) {
    }

    /** One element: its kind, the field it shows (or action id), and its settings. */
    public static final class Element {
        private final String kind;
        private final StateKey<?> key;
        private final String actionId;
        private Component label = Component.empty();
        private Component labelTooltip = Component.empty();
        private String format = "%s";
        private double min = Double.NEGATIVE_INFINITY;
        private double max = Double.POSITIVE_INFINITY;
        private CommandKey<?> command;

        Element(String kind, StateKey<?> key, String actionId) {
            this.kind = kind;
            this.key = key;
            this.actionId = actionId;
        }

        public String kind() {
            return kind;
        }

        public StateKey<?> key() {
            return key;
        }

        public String actionId() {
            return actionId;
        }

        public Component label() {
            return label;
        }

        public String format() {
            return format;
        }

        public double min() {
            return min;
        }

        public double max() {
            return max;
        }

        public CommandKey<?> command() {
            return command;
        }

        public Element label(String text) {
            return label(Component.literal(text));
        }

        public Element label(Component text) {
            this.label = text;
            return this;
        }

        public Element labelTooltip(String text) {
            this.labelTooltip = Component.literal(text);
            return this;
        }

        public Element format(String format) {
            this.format = format;
            return this;
        }

        public Element range(double min, double max) {
            this.min = min;
            this.max = max;
            return this;
        }

        public Element command(CommandKey<?> command) {
            this.command = command;
            return this;
        }
    }

    /** Adds pages, groups and elements in order; elements go into the last group. */
    public static final class Builder {
        private final List<Page> pages = new ArrayList<>();

        public Builder page(String id, Component title) {
            pages.add(new Page(id, title, new ArrayList<>()));
            return this;
        }

        public Builder group(String id, Component title) {
            if (pages.isEmpty()) page("main", Component.empty());
            pages.getLast().groups().add(new Group(id, title, new ArrayList<>()));
            return this;
        }

        private Element add(String kind, StateKey<?> key, String actionId) {
            if (pages.isEmpty() || pages.getLast().groups().isEmpty()) group("main", Component.empty());
            Element element = new Element(kind, key, actionId);
            pages.getLast().groups().getLast().elements().add(element);
            return element;
        }

        public Element text(StateKey<String> key) {
            return add("text", key, null);
        }

        public Element number(StateKey<Double> key) {
            return add("number", key, null);
        }

        public Element toggle(StateKey<Boolean> key) {
            return add("toggle", key, null);
        }

        public Element readonly(StateKey<?> key) {
            return add("readonly", key, null);
        }

        public Element action(String id) {
            return add("action", null, id);
        }

        public UiSchema build() {
            return new UiSchema(new ArrayList<>(pages));
        }
    }
}
