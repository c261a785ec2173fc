/*
 * Names the five proxy sides that can carry an input, each with a chat colour and a stable
 * serialized name used in saved data and translation keys.
 */
package ace.flight.redstone;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;

public enum ProxyFace {
    FRONT(ChatFormatting.RED, "front"),
    BACK(ChatFormatting.LIGHT_PURPLE, "back"),
    LEFT(ChatFormatting.BLUE, "left"),
    RIGHT(ChatFormatting.GREEN, "right"),
    TOP(ChatFormatting.AQUA, "top");

    public final ChatFormatting color;
    public final String serializedName;

    ProxyFace(ChatFormatting color, String serializedName) {
        this.color = color;
        this.serializedName = serializedName;
    }

    /**
     * Resolves a face against the block's facing. For a block facing NORTH, LEFT gives EAST
     * (clockwise) and RIGHT gives WEST. TOP is UP for every facing.
     */
    public Direction toWorldDirection(Direction blockFacing) {
        return switch (this) {
            case FRONT -> blockFacing;
            case BACK -> blockFacing.getOpposite();
            case LEFT -> blockFacing.getClockWise();
            case RIGHT -> blockFacing.getCounterClockWise();
            case TOP -> Direction.UP;
        };
    }

    public String translationKey() {
        return "screen.create_flight_control.redstone_proxy.face." + serializedName;
    }

    /**
     * Any unrecognised name, including null, falls back to FRONT, so bad saved data loads as the
     * front face instead of failing.
     */
    public static ProxyFace fromSerializedName(String name) {
        for (ProxyFace face : values()) {
            if (face.serializedName.equals(name)) {
                return face;
            }
        }
        return FRONT;
    }
}
