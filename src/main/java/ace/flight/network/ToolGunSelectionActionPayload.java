/*
 * A custom packet payload carrying a tool gun selection action code and an index. Both are written
 * as fixed four-byte ints and read back in the same order, and decoding passes any int value
 * through.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ToolGunSelectionActionPayload(int action, int index) implements CustomPacketPayload {
    /**
     * The action codes this record defines, 0 to 4; the codec itself does not restrict `action` to
     * them.
     */
    public static final int ACTION_BEGIN = 0;
    public static final int ACTION_FINISH = 1;
    public static final int ACTION_LOAD = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_EDIT = 4;

    public static final CustomPacketPayload.Type<ToolGunSelectionActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "tool_gun_selection_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ToolGunSelectionActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(ToolGunSelectionActionPayload::write, ToolGunSelectionActionPayload::read);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * `writeInt` always uses 4 bytes, unlike a varint, so this payload is always 8 bytes long.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(this.action);
        buf.writeInt(this.index);
    }

    private static ToolGunSelectionActionPayload read(RegistryFriendlyByteBuf buf) {
        return new ToolGunSelectionActionPayload(buf.readInt(), buf.readInt());
    }
}
