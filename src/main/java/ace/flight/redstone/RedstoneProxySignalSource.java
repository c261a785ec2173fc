/*
 * Identifies a signal source as a proxy face, naming the proxy by UUID, by position, or by both,
 * and the constructor refuses a source with neither. belongsTo compares UUIDs when both sides have
 * one and otherwise compares positions. equals requires the same face, then compares positions
 * only when neither side has a UUID; when either has one, the UUIDs must be equal, so a
 * UUID-bearing source never equals a position-only one. hashCode hashes the UUID when present and
 * the position otherwise, which keeps it consistent with equals.
 */
package ace.flight.redstone;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A proxy face identified by the proxy's UUID, or by its position for proxies without one.
 */
public final class RedstoneProxySignalSource {
    @Nullable
    private final UUID proxyId;
    @Nullable
    private final BlockPos proxyPos;
    private final ProxyFace face;

    public RedstoneProxySignalSource(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, ProxyFace face) {
        if (proxyId == null && proxyPos == null) {
            throw new IllegalArgumentException("A proxy UUID or legacy position is required");
        }
        this.proxyId = proxyId;
        this.proxyPos = proxyPos == null ? null : proxyPos.immutable();
        this.face = Objects.requireNonNull(face, "face");
    }

    /** Position-only construction for proxies without a UUID. */
    public RedstoneProxySignalSource(BlockPos proxyPos, ProxyFace face) {
        this(null, Objects.requireNonNull(proxyPos, "proxyPos"), face);
    }

    @Nullable
    public UUID proxyId() {
        return proxyId;
    }

    @Nullable
    public BlockPos proxyPos() {
        return proxyPos;
    }

    public ProxyFace face() {
        return face;
    }

    /**
     * Example: a source with UUID A at P and a candidate with no UUID at P falls through to the
     * position test and returns true.
     */
    public boolean belongsTo(@Nullable UUID candidateProxyId, @Nullable BlockPos candidateProxyPos) {
        if (proxyId != null && candidateProxyId != null) {
            return proxyId.equals(candidateProxyId);
        }
        return proxyPos != null && candidateProxyPos != null && proxyPos.equals(candidateProxyPos);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RedstoneProxySignalSource other) || face != other.face) {
            return false;
        }
        if (proxyId == null && other.proxyId == null) {
            return Objects.equals(proxyPos, other.proxyPos);
        }
        return proxyId != null && proxyId.equals(other.proxyId);
    }

    @Override
    public int hashCode() {
        // The UUID check matches equals; proxyPos is non-null whenever proxyId is null, as the
        // constructor enforces.
        return 31 * face.hashCode() + (proxyId != null ? proxyId.hashCode() : proxyPos.hashCode());
    }

    @Override
    public String toString() {
        return "RedstoneProxySignalSource[proxyId=" + proxyId + ", proxyPos=" + proxyPos
                + ", face=" + face + "]";
    }
}
