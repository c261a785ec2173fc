/*
 * Describes a sonic-boom cloud keyed to a sub-level UUID: an anchor point, a forward vector, a
 * radius and a length, a segment count, a lifetime in ticks, and a sound volume and pitch. write
 * and read, joined through STREAM_CODEC, share one field order, and type() returns TYPE for id
 * matching.
 */
package ace.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SonicBoomCloudPayload(
        UUID subLevelId,
        double anchorX,
        double anchorY,
        double anchorZ,
        double forwardX,
        double forwardY,
        double forwardZ,
        float radius,
        float length,
        int segments,
        int lifetimeTicks,
        float volume,
        float pitch
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SonicBoomCloudPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sonic_boom_cloud")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SonicBoomCloudPayload> STREAM_CODEC = StreamCodec.ofMember(
            SonicBoomCloudPayload::write,
            SonicBoomCloudPayload::read
    );

    /**
     * The encoded size is 16 bytes for the UUID, 48 for the six doubles and 16 for the four
     * floats, plus 1 to 5 bytes for each var-int. For example, a segments value of 12 takes 1 byte
     * and 200 takes 2.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.subLevelId);
        buffer.writeDouble(this.anchorX);
        buffer.writeDouble(this.anchorY);
        buffer.writeDouble(this.anchorZ);
        buffer.writeDouble(this.forwardX);
        buffer.writeDouble(this.forwardY);
        buffer.writeDouble(this.forwardZ);
        buffer.writeFloat(this.radius);
        buffer.writeFloat(this.length);
        // Var-ints are compact for small non-negative counts; a negative segments or lifetimeTicks
        // value still encodes, but it always takes 5 bytes.
        buffer.writeVarInt(this.segments);
        buffer.writeVarInt(this.lifetimeTicks);
        buffer.writeFloat(this.volume);
        buffer.writeFloat(this.pitch);
    }

    /**
     * Constructor arguments evaluate left to right, so each read lines up with the write of the
     * same component in declaration order.
     */
    private static SonicBoomCloudPayload read(RegistryFriendlyByteBuf buffer) {
        return new SonicBoomCloudPayload(
                buffer.readUUID(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
