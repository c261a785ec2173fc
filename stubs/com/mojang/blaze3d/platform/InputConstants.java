// Stand-in for Minecraft (com.mojang)'s InputConstants: only the members this mod calls.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        /**
         * This stub builds a new Key on every call and names keyboard keys by their code number.
         * Minecraft caches one Key per code and names keyboard keys from GLFW key constants.
         */
        public Key getOrCreate(int keyCode) {
            // Mouse buttons are named from 1, as in key.mouse.1 for the left button.
            int shown = this == MOUSE ? keyCode + 1 : keyCode;
            return new Key(defaultPrefix + "." + shown, this, keyCode);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
