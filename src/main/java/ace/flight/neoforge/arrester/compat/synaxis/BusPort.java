/*
 * Adapts one arrester device's state to the plant-port interfaces used on the game thread and in
 * physics substeps. The port schema is built once from whether the device is a hook. A hook takes
 * "deployed" and "release" inputs, while a wire takes only "enable". Both expose the same five
 * status outputs plus a deployed/enabled flag. Writes from either thread go through
 * writePhysicsInput, which forwards boolean values to the device, and reads come straight from the
 * device's current status and config.
 */
package ace.flight.neoforge.arrester.compat.synaxis;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.device.DeviceState;
import ace.flight.neoforge.arrester.device.DeviceStatus;

import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.verr1.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.verr1.synaxis.foundation.cimulink.core.signal.PortDef;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalType;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.verr1.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.verr1.synaxis.foundation.physics.SynaxisPhysics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

/** Maps one device state into framework-owned plant interfaces. */
public final class BusPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    /**
     * Address, name and enable are callbacks rather than values, so each call sees the live block
     * entity instead of a copy taken at construction.
     */
    private final DeviceState state; private final EndpointId id; private final Supplier<EndpointAddress> address;
    private final Supplier<String> name; private final Predicate<Boolean> enable; private final ComponentSchema schema;

    /**
     * The address falls back to the overworld at the block position, with no physics body, while
     * the block entity has no level. Once a level is set, the address also carries the physics
     * body found at that position.
     */
    public BusPort(DeviceBE be, EndpointId id) {
        this(be.state, id, () -> {
            var l = be.getLevel();
            return l == null ? EndpointAddress.of(Level.OVERWORLD, be.getBlockPos())
                : EndpointAddress.of(l, be.getBlockPos()).withBody(SynaxisPhysics.bodyAt(l, be.getBlockPos()));
        }, be::deviceName, be::requestEnabled);
    }

    /**
     * The schema is computed here from state.hook() and kept; schema() never recomputes it.
     */
    BusPort(DeviceState state, EndpointId id, Supplier<EndpointAddress> address, Supplier<String> name, Predicate<Boolean> enable) {
        this.state = state; this.id = id; this.address = address; this.name = name; this.enable = enable;
        this.schema = schemaFor(state.hook());
    }

    /**
     * For hook=true the inputs are [deployed, release] and the last output is is_deployed. For
     * hook=false the inputs are [enable] and the last output is is_enabled. The other five outputs
     * are the same in both cases.
     */
    public static ComponentSchema schemaFor(boolean hook) {
        var inputs = new ArrayList<PortDef>();
        inputs.add(PortDef.input(hook ? "deployed" : "enable", SignalType.BOOLEAN));
        if (hook) inputs.add(PortDef.input("release", SignalType.BOOLEAN));
        return ComponentSchema.of(inputs, List.of(
            PortDef.output("captured", SignalType.BOOLEAN), PortDef.output("force", SignalType.REAL),
            PortDef.output("payout", SignalType.REAL), PortDef.output("payout_speed", SignalType.REAL),
            PortDef.output("exhausted", SignalType.BOOLEAN), PortDef.output(hook ? "is_deployed" : "is_enabled", SignalType.BOOLEAN)));
    }

    @Override public EndpointId endpointId() { return id; } @Override public EndpointAddress address() { return address.get(); }
    @Override public String deviceName() { return name.get(); }
    /**
     * The type id uses the same hook flag as the schema, giving ".../plant/hook" or
     * ".../plant/wire".
     */
    @Override public ComponentTypeId componentType() { return ComponentTypeId.of("create_flight_control:plant/" + (state.hook() ? "hook" : "wire")); }
    @Override public ComponentSchema schema() { return schema; }
    @Override public boolean supportsDomain(ExecutionDomain d) { return d == ExecutionDomain.GAME_TICK || d == ExecutionDomain.PHYSICS_SUBSTEP_READONLY || d == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL; }
    /**
     * Game-tick writes reuse the physics handler with sequence 0, so both paths share one
     * synchronized body; the sequence is not read there.
     */
    @Override public void applyInput(String port, SignalValue value) { writePhysicsInput(port, value, 0L); }

    /**
     * Non-boolean values are dropped. "release" is only honoured on hooks; on a wire it falls
     * through to the enable check and, not being "enable", is ignored. The result of enable.test
     * is discarded, and unknown port names do nothing.
     */
    @Override public synchronized void writePhysicsInput(String p, SignalValue value, long sequence) {
        if (!(value instanceof SignalValue.Bool b)) return;
        if (state.hook() && p.equals("release")) state.acceptBusRelease(b.value());
        else if (p.equals(state.hook() ? "deployed" : "enable")) enable.test(b.value());
    }

    @Override public SignalValue readOutput(String p) { return readPhysicsOutput(p); }

    @Override public SignalValue readPhysicsOutput(String p) {
        // Status is read into a local once, so all fields returned by one call come from the same
        // status object. Both deployed-flag names report config.enabled() regardless of hook, and
        // an unknown port yields null.
        DeviceStatus s = state.status;
        return switch (p) {
            case "captured" -> new SignalValue.Bool(s.captured());
            case "force" -> new SignalValue.Real(s.force());
            case "payout" -> new SignalValue.Real(s.payout());
            case "payout_speed" -> new SignalValue.Real(s.rate());
            case "exhausted" -> new SignalValue.Bool(s.exhausted());
            case "is_deployed", "is_enabled" -> new SignalValue.Bool(state.config.get().enabled());
            default -> null;
        };
    }
}
