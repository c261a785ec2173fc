/*
 * Maps DeviceConfig and DeviceStatus to and from named CompoundTag keys, and saves and loads a
 * DeviceBE's config, partner link and owner flag. The partner is stored as an offset from the
 * device's own position and rebuilt on load by adding the offset back. Status keys are optional.
 * When they are present, load replaces the status and passes the old and new values to the
 * animation.
 */
package ace.flight.neoforge.arrester.device;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.core.V3;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** NBT serialization of device settings and status. */
public final class DeviceData {
    private DeviceData() {}

    public static void writeConfig(CompoundTag t, DeviceConfig c) {
        t.putDouble("OffsetX", c.x()); t.putDouble("OffsetY", c.y()); t.putDouble("OffsetZ", c.z());
        t.putDouble("Length", c.length()); t.putBoolean("ForceAtCenter", c.forceAtCenter());
        t.putBoolean("Hide", c.hide()); t.putBoolean("HideBase", c.hideBase());
        t.putBoolean("Enabled", c.enabled()); t.putBoolean("Reaction", c.reaction());
        t.putDouble("MaxForce", c.maxForce()); t.putDouble("Gradient", c.gradient());
        t.putDouble("Damping", c.damping()); t.putDouble("MaxPayout", c.maxPayout()); t.putString("Name", c.name());
        t.putInt("WireColor", c.wireColor()); }

    public static DeviceConfig readConfig(CompoundTag t, DeviceConfig fallback) {
        // "Length" is the marker for a written config; without it the caller's fallback is
        // returned unchanged.
        if (!t.contains("Length")) return fallback;
        // Arguments follow the DeviceConfig constructor order, not the write order: ForceAtCenter
        // and HideBase come after Name.
        try { return new DeviceConfig(t.getDouble("OffsetX"), t.getDouble("OffsetY"), t.getDouble("OffsetZ"), t.getDouble("Length"), t.getBoolean("Hide"), t.getBoolean("Enabled"), t.getBoolean("Reaction"), t.getDouble("MaxForce"), t.getDouble("Gradient"), t.getDouble("Damping"), t.getDouble("MaxPayout"), t.getString("Name"), t.getBoolean("ForceAtCenter"), t.getBoolean("HideBase"),
                t.contains("WireColor") ? t.getInt("WireColor") : 6908265); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }

    public static void save(DeviceBE device, CompoundTag t) {
        writeConfig(t, device.config.get());
        if (device.partner != null) {
            // For example, partner (10, 64, 5) minus device (8, 64, 5) stores PartnerDX=2,
            // PartnerDY=0, PartnerDZ=0.
            var d = device.partner.subtract(device.getBlockPos());
            t.putInt("PartnerDX", d.getX()); t.putInt("PartnerDY", d.getY()); t.putInt("PartnerDZ", d.getZ());
        }
        t.putBoolean("Owner", device.owner);
    }

    public static void load(DeviceBE device, CompoundTag t) {
        device.config.set(readConfig(t, device.config.get()));
        // A tag without PartnerDX clears any existing partner rather than keeping it.
        device.partner = t.contains("PartnerDX") ? device.getBlockPos().offset(t.getInt("PartnerDX"), t.getInt("PartnerDY"), t.getInt("PartnerDZ")) : null;
        device.owner = t.getBoolean("Owner");
        // The status is replaced only when the tag carries "Captured". The previous status is
        // captured first so accept can see the transition.
        if (t.contains("Captured")) {
            DeviceStatus previous = device.state.status;
            device.state.status = readStatus(t);
            device.animation.accept(previous, device.state.status);
        }
    }

    public static DeviceStatus readStatus(CompoundTag t) {
        // Missing hook keys give null. A missing RecoveryTime or HookDeployment gives -1, meaning
        // not recovering and no deployment value.
        return new DeviceStatus(t.getBoolean("Captured"), t.getDouble("Force"), t.getDouble("Payout"), t.getDouble("Rate"), t.getBoolean("Exhausted"),
                t.contains("HookX") ? new V3(t.getDouble("HookX"), t.getDouble("HookY"), t.getDouble("HookZ")) : null,
                t.contains("HookBlock") ? BlockPos.of(t.getLong("HookBlock")) : null,
                t.contains("RecoveryTime") ? t.getDouble("RecoveryTime") : -1,
                t.contains("HookDeployment") ? t.getDouble("HookDeployment") : -1); }

    public static void writeStatus(CompoundTag t, DeviceStatus s) {
        // RecoveryTime and HookDeployment are always written, so a -1 value round-trips as -1.
        t.putBoolean("Captured", s.captured()); t.putDouble("RecoveryTime", s.recoveryTime()); t.putDouble("Force", s.force()); t.putDouble("Payout", s.payout()); t.putDouble("Rate", s.rate());
        t.putBoolean("Exhausted", s.exhausted()); t.putDouble("HookDeployment", s.hookDeployment());
        // Null hook fields are left out, so readStatus turns them back into null.
        if (s.hookLocal() != null) {
            t.putDouble("HookX", s.hookLocal().x()); t.putDouble("HookY", s.hookLocal().y()); t.putDouble("HookZ", s.hookLocal().z());
        }
        if (s.hookPosition() != null) t.putLong("HookBlock", s.hookPosition().asLong());
    }
}
