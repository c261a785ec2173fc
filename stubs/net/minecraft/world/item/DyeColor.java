// Stand-in for Minecraft's DyeColor: only the members this mod calls.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0xF0F0F0), ORANGE(0xEB8844), MAGENTA(0xC354CD), LIGHT_BLUE(0x6689D3), YELLOW(0xDECF2A),
    LIME(0x41CD34), PINK(0xD88198), GRAY(0x434343), LIGHT_GRAY(0xABABAB), CYAN(0x287697),
    PURPLE(0x7B2FBE), BLUE(0x253192), BROWN(0x51301A), GREEN(0x3B511A), RED(0xB3312C), BLACK(0x1E1B1B);

    private final int fireworkColor;

    DyeColor(int fireworkColor) {
        this.fireworkColor = fireworkColor;
    }

    public int getFireworkColor() {
        return fireworkColor;
    }
}
