/*
 * Detects when a hook device on one physics body sweeps across a wire device stretched between two
 * blocks, then brakes the hook along the wire's crossing direction on each physics substep.
 * Devices are registered by publish into a concurrent map, while all other per-device state lives
 * in plain maps touched only from the synchronized remove, clear and step paths. step samples
 * world-space segments for every hook and wire in the substep's dimension and keeps existing
 * sessions alive or releases them. It also tests idle hooks against wires using the current sample
 * and the previous one. apply runs the Brake for each session, pushes forces into the bodies,
 * advances the hook swing and writes DeviceStatus on both devices.
 */
package ace.flight.neoforge.arrester.physics;

import ace.flight.neoforge.arrester.core.Brake;
import ace.flight.neoforge.arrester.core.Capture;
import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.core.HookGeometry;
import ace.flight.neoforge.arrester.core.HookSwing;
import ace.flight.neoforge.arrester.core.V3;
import ace.flight.neoforge.arrester.core.WireHeight;
import ace.flight.neoforge.arrester.core.WireRecovery;
import ace.flight.neoforge.arrester.device.DeviceState;
import ace.flight.neoforge.arrester.device.DeviceStatus;
import ace.flight.neoforge.arrester.physics.api.BodyId;
import ace.flight.neoforge.arrester.physics.api.PhysicsBodyView;
import ace.flight.neoforge.arrester.physics.api.PhysicsForceSink;
import ace.flight.neoforge.arrester.physics.api.PhysicsSubstepContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PhysicsEngine {
    /**
     * Identifies a device by dimension and block position and keys every map below.
     */
    public record Key(ResourceKey<Level> dimension, BlockPos position) {
    }

    /**
     * Snapshot taken at publish time; the hook flag is copied from the state then, and partner
     * only matters for wires, since a wire with a null partner is never sampled.
     */
    private record Node(Key key, DeviceState device, BodyId body, Direction normal, Direction heading,
                        BlockPos partner, boolean hook) {
    }

    /**
     * World-space segment and body view for one substep; body is null for ground-mounted devices.
     */
    private record Sample(Capture.Segment segment, PhysicsBodyView body) {
    }

    /**
     * Concurrent so publish can write without taking the class lock that guards the other maps.
     */
    private static final Map<Key, Node> nodes = new ConcurrentHashMap<>();
    /**
     * Wires animating back after a release, keyed by wire.
     */
    private static final Map<Key, Recovery> recoveries = new HashMap<>();

    /**
     * start is the last hook point in the wire body's model space; body is kept so that
     * re-publishing the wire on another body drops the animation.
     */
    private static final class Recovery {
        final V3 start;
        final BodyId body;
        double time;

        Recovery(V3 start, BodyId body) {
            this.start = start;
            this.body = body;
        }
    }

    /**
     * Last substep's sample per device, needed by the swept capture test; removed whenever
     * continuity breaks so a stale segment is never swept against.
     */
    private static final Map<Key, Sample> previous = new HashMap<>();
    /**
     * Last seen releaseSerial per device; a changed value marks a release request.
     */
    private static final Map<Key, Long> revisions = new HashMap<>();
    /**
     * Active captures keyed by hook key, so each hook holds at most one wire.
     */
    private static final Map<Key, Session> sessions = new HashMap<>();
    /**
     * Seconds each enabled hook has been sampled; it may only catch once this reaches .35.
     */
    private static final Map<Key, Double> deploying = new HashMap<>();
    /**
     * Seconds left after a release before the hook may catch again.
     */
    private static final Map<Key, Double> cooldown = new HashMap<>();

    /**
     * Body ids and release serials are frozen at creation so step can tell when either device was
     * re-published or asked to release; sign orients the crossing direction to the hook's travel.
     */
    private static final class Session {
        Key wire;
        BodyId hookBody;
        BodyId wireBody;
        long hookRelease;
        long wireRelease;
        int sign;
        Brake brake;
        final HookSwing swing = new HookSwing();
        V3 previousPivotVelocity;
        V3 previousOmega;

        Session(Node h, Node w, int sign, double length) {
            wire = w.key;
            hookBody = h.body;
            wireBody = w.body;
            hookRelease = h.device.releaseSerial.get();
            wireRelease = w.device.releaseSerial.get();
            this.sign = sign;
            brake = new Brake(length);
        }
    }

    /**
     * Replaces any node already stored under key.
     */
    public static void publish(Key key, DeviceState state, BodyId body, Direction normal, Direction heading, BlockPos partner) {
        nodes.put(key, new Node(key, state, body, normal, heading, partner, state.hook()));
    }

    /**
     * Drops every piece of per-key state and ends any session in which the key is either the hook
     * or the wire.
     */
    public static synchronized void remove(Key key) {
        Node removed = nodes.remove(key);
        if (removed != null) {
            removed.device.status = DeviceStatus.IDLE;
        }
        recoveries.remove(key);
        previous.remove(key);
        deploying.remove(key);
        cooldown.remove(key);
        revisions.remove(key);
        // Iterates over a copy because release removes from sessions.
        for (Key h : new ArrayList<>(sessions.keySet())) {
            if (h.equals(key) || sessions.get(h).wire.equals(key)) release(h, false);
        }
    }

    /**
     * Sessions are dropped without release, so every published device is reset straight to IDLE
     * and no recovery or cooldown is started.
     */
    public static synchronized void clear() {
        for (Node n : nodes.values()) n.device.status = DeviceStatus.IDLE;
        nodes.clear();
        previous.clear();
        sessions.clear();
        recoveries.clear();
        deploying.clear();
        cooldown.clear();
        revisions.clear();
    }

    /**
     * Ends a hook's session: the hook gets an inactive status carrying exhausted, and the wire
     * either starts a recovery or gets the same status.
     */
    private static void release(Key hook, boolean exhausted) {
        Session s = sessions.remove(hook);
        if (s == null) return;
        Node h = nodes.get(hook);
        DeviceStatus out = new DeviceStatus(false, 0, 0, 0, exhausted, null, null);
        if (h != null) h.device.status = out;
        Node w = nodes.get(s.wire);
        if (w != null) {
            // hookLocal is the hookInDeck value written by apply, so the recovery starts in wire
            // model space.
            V3 start = w.device.status.hookLocal();
            if (start != null) {
                // let the wire animate back from where the hook last held it
                recoveries.put(s.wire, new Recovery(start, w.body));
                w.device.status = new DeviceStatus(false, 0, 0, 0, false, start, null, 0);
            } else {
                w.device.status = out;
            }
        }
        // The one-second cooldown is only set while the hook node still exists.
        if (h != null) cooldown.put(hook, 1.0);
    }

    /**
     * Runs once per substep for ctx.dimension(): first advance wire recoveries, then sample
     * devices, validate sessions, try new captures, and finally store samples for the next
     * substep's sweep.
     */
    public static synchronized void step(PhysicsSubstepContext ctx) {
        double dt = ctx.timeStep();
        // With no usable time step or no force access, all state is left untouched for this
        // substep.
        if (!ctx.canApplyForces() || !Double.isFinite(dt) || dt <= 0) return;
        Iterator<Map.Entry<Key, Recovery>> it = recoveries.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Key key = entry.getKey();
            if (!key.dimension.equals(ctx.dimension())) continue;
            Recovery r = entry.getValue();
            Node n = nodes.get(key);
            // The wire was removed or re-published on another body, so its animation no longer
            // applies.
            if (n == null || !n.body.equals(r.body)) {
                it.remove();
                if (n != null) n.device.status = DeviceStatus.IDLE;
                continue;
            }
            r.time += dt;
            if (WireRecovery.ready(r.time)) {
                it.remove();
                n.device.status = DeviceStatus.IDLE;
                previous.remove(key);
            } else {
                // The elapsed time is carried in the status so the wire can animate toward rest.
                n.device.status = new DeviceStatus(false, 0, 0, 0, false, r.start, null, r.time);
            }
        }
        // Only enabled hook devices keep capture work running in this dimension.
        boolean active = nodes.values().stream().anyMatch(node -> node.hook && node.key.dimension.equals(ctx.dimension()) && node.device.config.get().enabled());
        if (!active) {
            // With no active hook, sessions end and history is forgotten so a later enable does
            // not sweep against old segments; cooldowns are kept.
            for (Key key : new ArrayList<>(sessions.keySet())) if (key.dimension.equals(ctx.dimension())) release(key, false);
            previous.keySet().removeIf(k -> k.dimension.equals(ctx.dimension()));
            deploying.keySet().removeIf(k -> k.dimension.equals(ctx.dimension()));
            return;
        }
        Map<Key, Sample> samples = new HashMap<>();
        List<Node> wires = new ArrayList<>();
        List<Node> hooks = new ArrayList<>();
        Map<BodyId, Optional<PhysicsBodyView>> bodySnapshots = new HashMap<>();
        Set<Key> heldWires = new HashSet<>();
        // Wires currently held are still sampled even when disabled, so their session is not cut
        // off.
        for (Session session : sessions.values()) heldWires.add(session.wire);
        for (Node n : nodes.values()) {
            if (!n.key.dimension.equals(ctx.dimension())) continue;
            DeviceConfig config = n.device.config.get();
            // put returns the previous serial; a change drops history and ends the hook's session,
            // while a changed wire serial is caught when its session is checked below.
            Long rev = revisions.put(n.key, n.device.releaseSerial.get());
            if (rev != null && rev != n.device.releaseSerial.get()) {
                previous.remove(n.key);
                if (n.hook) release(n.key, false);
            }
            boolean heldWire = !n.hook && heldWires.contains(n.key);
            if (!config.enabled() && !heldWire) {
                previous.remove(n.key);
                deploying.remove(n.key);
                if (n.hook) release(n.key, false);
                continue;
            }
            // One body view is fetched per body per substep and shared by all devices on it;
            // ground devices get null.
            PhysicsBodyView body = n.body.isGround() ? null : bodySnapshots.computeIfAbsent(n.body, ctx::body).orElse(null);
            if (!n.body.isGround() && (body == null || body.isEmpty())) {
                previous.remove(n.key);
                // Only a hook key can be in sessions, so for a wire this does nothing; its session
                // ends in the check that follows.
                release(n.key, false);
                continue;
            }
            if (n.hook) {
                if (n.body.isGround()) continue;
                // hooks only start catching after a short deployment time
                if (deploying.merge(n.key, dt, Double::sum) < .35) continue;
                hooks.add(n);
                samples.put(n.key, new Sample(hookSegment(n, body), body));
            } else if (n.partner != null) {
                wires.add(n);
                samples.put(n.key, new Sample(new Capture.Segment(world(body, anchorPoint(n.key.position, n.normal)),
                        world(body, anchorPoint(n.partner, n.normal))), body));
            }
        }
        // A session ends when its hook or wire produced no sample this substep.
        for (Key key : new ArrayList<>(sessions.keySet())) {
            if (key.dimension.equals(ctx.dimension()) && (!samples.containsKey(key) || !samples.containsKey(sessions.get(key).wire)))
                release(key, false);
        }
        // Wires already held cannot be caught by a second hook.
        Set<Key> busy = new HashSet<>();
        for (Session s : sessions.values()) busy.add(s.wire);
        for (Node h : hooks) {
            Sample hs = samples.get(h.key);
            Session session = sessions.get(h.key);
            if (session != null) {
                Node w = nodes.get(session.wire);
                Sample ws = samples.get(session.wire);
                // Any change of body or release serial on either side ends the session instead of
                // braking.
                if (w == null || ws == null || !session.hookBody.equals(h.body) || !session.wireBody.equals(w.body)
                        || session.hookRelease != h.device.releaseSerial.get() || session.wireRelease != w.device.releaseSerial.get())
                    release(h.key, false);
                else apply(ctx, h, w, hs, ws, session, dt);
                continue;
            }
            // Cooldown only counts down while the hook is sampled and not holding a wire.
            double remaining = cooldown.getOrDefault(h.key, 0.0) - dt;
            if (remaining > 0) {
                cooldown.put(h.key, remaining);
                continue;
            }
            cooldown.remove(h.key);
            Sample old = previous.get(h.key);
            // Without a previous sample there is nothing to sweep from, so the first sampled
            // substep only records.
            if (old == null) continue;
            for (Node w : wires) {
                // Disabled, held or recovering wires are skipped, as is any wire on the hook's own
                // body.
                if (!w.device.config.get().enabled() || busy.contains(w.key) || recoveries.containsKey(w.key) || w.body.equals(h.body))
                    continue;
                Sample ws = samples.get(w.key);
                Sample wo = previous.get(w.key);
                // The cheap bounding-box test with a .12 margin runs before the exact swept test.
                if (wo == null || !overlap(old.segment, hs.segment, wo.segment, ws.segment, .12)) continue;
                V3 direction = direction(w, ws);
                V3 point = world(hs.body, center(h.key.position));
                // Relative velocity at the hook block centre along the crossing direction; its
                // sign sets the session sign and values under .05 in size start no capture.
                double speed = velocity(hs.body, point).sub(velocity(ws.body, point)).dot(direction);
                if (Math.abs(speed) < .05 || !Capture.swept(old.segment, hs.segment, wo.segment, ws.segment, .12)) continue;
                Session created = new Session(h, w, speed >= 0 ? 1 : -1,
                        Brake.length(ws.segment.a(), ws.segment.b(), hs.segment.b()));
                sessions.put(h.key, created);
                busy.add(w.key);
                apply(ctx, h, w, hs, ws, created, dt);
                // A hook catches at most one wire per substep.
                break;
            }
        }
        // Only sampled devices update history, so the next substep sweeps from these segments.
        for (Node n : hooks) previous.put(n.key, samples.get(n.key));
        for (Node n : wires) previous.put(n.key, samples.get(n.key));
    }

    private static void apply(PhysicsSubstepContext ctx, Node h, Node w, Sample hs, Sample ws, Session session, double dt) {
        // Oriented so positive speed means the hook is still moving into the wire.
        V3 forward = direction(w, ws).mul(session.sign);
        V3 point = forcePoint(hs.body, h.key.position, h.device.config.get().forceAtCenter());
        double speed = velocity(hs.body, point).sub(velocity(ws.body, point)).dot(forward);
        // A held wire is forced back to enabled so disabling it mid-capture does not drop the
        // hook.
        w.device.config.updateAndGet(c -> c.enabled() ? c : c.enabled(true));
        DeviceConfig settings = w.device.config.get();
        // Inverse effective mass along forward at the force point; the wire body adds its share
        // only when reaction is on, and 1 / inverse is the mass handed to the brake.
        double inverse = inverseMass(hs.body, point, forward) + (settings.reaction() ? inverseMass(ws.body, point, forward) : 0);
        // NaN from bad mass or a singular inertia tensor, or zero when neither side can move, ends
        // the session.
        if (!Double.isFinite(inverse) || inverse <= 0) {
            release(h.key, false);
            return;
        }
        var out = session.brake.step(Brake.length(ws.segment.a(), ws.segment.b(), hs.segment.b()), speed, 1 / inverse, dt, settings.brake());
        // Brake force opposes the hook's travel across the wire.
        V3 force = forward.mul(-out.force());
        Optional<PhysicsForceSink> sink = ctx.forces(h.body);
        Optional<PhysicsForceSink> deckSink = settings.reaction() && !w.body.isGround() ? ctx.forces(w.body) : Optional.empty();
        // With reaction on and a non-ground wire, both force sinks are required or the session
        // ends.
        if (sink.isEmpty() || settings.reaction() && !w.body.isGround() && deckSink.isEmpty()) {
            release(h.key, false);
            return;
        }
        sink.get().applyWorldForceAtLocalPoint(j(force), hs.body.worldToBodyPosition(j(point)));
        deckSink.ifPresent(s -> s.applyWorldForceAtLocalPoint(j(force.mul(-1)), ws.body.worldToBodyPosition(j(point))));
        DeviceConfig hc = h.device.config.get();
        // Hook pivot in hook model space: block centre plus the configured offset.
        V3 root = center(h.key.position).add(new V3(hc.x(), hc.y(), hc.z()));
        V3 nose = new V3(h.heading.getStepX(), 0, h.heading.getStepZ());
        V3 pivotVelocity = velocity(hs.body, world(hs.body, root));
        V3 omega = v(hs.body.omega());
        // The swing needs accelerations from finite differences, so the first apply of a session
        // only records velocities.
        if (session.previousPivotVelocity != null) {
            V3 contact = world(hs.body, HookGeometry.pose(root, nose, hc.length(), session.swing.deployment()).contact());
            // Sum of unit vectors from the contact to each wire end; tension is the brake force
            // divided by its component along forward, floored at .1, so a component of .05 gives
            // ten times the brake force.
            V3 legs = ws.segment.a().sub(contact).unit().add(ws.segment.b().sub(contact).unit());
            double tension = out.force() / Math.max(.1, Math.abs(legs.dot(forward)));
            // apparent gravity in the hook body's accelerating frame
            V3 gravity = v(ctx.gravity()).sub(pivotVelocity.sub(session.previousPivotVelocity).mul(1 / dt));
            // Angular acceleration by finite difference over this substep.
            V3 alpha = omega.sub(session.previousOmega).mul(1 / dt);
            session.swing.step(hc.length(), nose, v(hs.body.worldToModelPosition(j(ws.segment.a()))).sub(root),
                    v(hs.body.worldToModelPosition(j(ws.segment.b()))).sub(root), tension,
                    v(hs.body.worldToBodyDirection(j(gravity))), v(hs.body.worldToBodyDirection(j(omega))),
                    v(hs.body.worldToBodyDirection(j(alpha))), dt);
        }
        session.previousPivotVelocity = pivotVelocity;
        session.previousOmega = omega;
        V3 planeNormal = new V3(w.normal.getStepX(), w.normal.getStepY(), w.normal.getStepZ());
        // The wire plane normal is taken in world space, then given to the swing in hook body
        // space.
        V3 worldNormal = ws.body == null ? planeNormal : v(ws.body.bodyToWorldDirection(j(planeNormal)));
        session.swing.constrainToPlane(hc.length(), nose,
                v(hs.body.worldToModelPosition(j(ws.segment.a()))).sub(root),
                v(hs.body.worldToBodyDirection(j(worldNormal))));
        double deployment = session.swing.deployment();
        V3 visual = world(hs.body, HookGeometry.pose(root, nose, hc.length(), deployment).contact());
        V3 hookInDeck = ws.body == null ? visual : v(ws.body.worldToModelPosition(j(visual)));
        // The drawn hook point is moved into wire model space and limited relative to the wire
        // anchor.
        hookInDeck = WireHeight.clamp(hookInDeck, anchorPoint(w.key.position, w.normal),
                new V3(w.normal.getStepX(), w.normal.getStepY(), w.normal.getStepZ()));
        h.device.status = new DeviceStatus(true, out.force(), out.payout(), out.payoutSpeed(), out.exhausted(), null,
                w.key.position, -1, deployment);
        // The wire's hook point is what release later uses as the recovery start.
        w.device.status = new DeviceStatus(true, out.force(), out.payout(), out.payoutSpeed(), out.exhausted(), hookInDeck,
                h.key.position);
        // An exhausted brake ends the session with the exhausted flag set.
        if (out.exhausted()) release(h.key, true);
    }

    /**
     * Either the body origin in world space or the hook block centre.
     */
    static V3 forcePoint(PhysicsBodyView body, BlockPos block, boolean atCenter) {
        return atCenter ? v(body.bodyToWorldPosition(new Vector3d())) : world(body, center(block));
    }

    public static V3 center(BlockPos p) {
        return new V3(p.getX() + .5, p.getY() + .5, p.getZ() + .5);
    }

    /**
     * Point .35 from the block centre against the normal: block (0,64,0) with normal UP gives
     * (0.5,64.15,0.5).
     */
    public static V3 anchorPoint(BlockPos p, Direction normal) {
        return center(p).sub(new V3(normal.getStepX(), normal.getStepY(), normal.getStepZ()).mul(.35));
    }

    /**
     * Points backward and down; for horizontal headings the length is 1, for UP or DOWN it is .8.
     */
    public static V3 hookDirection(Direction heading) {
        return new V3(-heading.getStepX() * .6, -.8, -heading.getStepZ() * .6);
    }

    /**
     * Hook segment from the pivot out to the tip at the configured length, mapped into world
     * space.
     */
    private static Capture.Segment hookSegment(Node n, PhysicsBodyView body) {
        DeviceConfig c = n.device.config.get();
        V3 start = center(n.key.position).add(new V3(c.x(), c.y(), c.z()));
        return new Capture.Segment(world(body, start), world(body, start.add(hookDirection(n.heading).mul(c.length()))));
    }

    /**
     * Crossing direction: the world-space wire normal crossed with the wire's a-to-b vector,
     * giving a unit vector perpendicular to both.
     */
    private static V3 direction(Node wire, Sample sample) {
        V3 normal = new V3(wire.normal.getStepX(), wire.normal.getStepY(), wire.normal.getStepZ());
        if (sample.body != null) normal = v(sample.body.bodyToWorldDirection(j(normal))).unit();
        return normal.cross(sample.segment.b().sub(sample.segment.a())).unit();
    }

    /**
     * Point velocity v + ω × (p − origin); a null body counts as still.
     */
    private static V3 velocity(PhysicsBodyView b, V3 point) {
        return b == null ? V3.ZERO : v(b.velocity()).add(v(b.omega()).cross(point.sub(v(b.bodyToWorldPosition(new Vector3d())))));
    }

    /**
     * Returns 1/m + (r × n)·I⁻¹(r × n) with r and n in body space, dropping to 1/m when the lever
     * arm is negligible; a negative angular term is clamped to zero.
     */
    static double inverseMass(PhysicsBodyView b, V3 point, V3 direction) {
        if (b == null) return 0;
        if (!Double.isFinite(b.mass()) || b.mass() <= 0) return Double.NaN;
        var r = b.worldToBodyPosition(j(point));
        var n = b.worldToBodyDirection(j(direction)).normalize();
        var cross = r.cross(n, new Vector3d());
        if (cross.lengthSquared() < 1.0e-24) return 1.0 / b.mass();
        var inertia = new Matrix3d(b.inertiaTensor());
        if (Math.abs(inertia.determinant()) < 1.0e-12) return Double.NaN;
        return 1.0 / b.mass() + Math.max(0, cross.dot(inertia.invert().transform(cross, new Vector3d())));
    }

    /**
     * A null body means the point is already in world coordinates.
     */
    private static V3 world(PhysicsBodyView b, V3 p) {
        return b == null ? p : v(b.modelToWorldPosition(j(p)));
    }

    public static V3 v(Vector3dc p) {
        return new V3(p.x(), p.y(), p.z());
    }

    public static Vector3d j(V3 p) {
        return new Vector3d(p.x(), p.y(), p.z());
    }

    /**
     * Axis-aligned box test: the hook's box covers its old and new segments, the wire's box covers
     * its old and new segments, and any axis gap wider than margin rules out contact; hook x in
     * 0..1 against wire x in 1.2..2 with margin .12 fails on x.
     */
    static boolean overlap(Capture.Segment oldHook, Capture.Segment hook, Capture.Segment oldWire, Capture.Segment wire, double margin) {
        for (int axis = 0; axis < 3; axis++) {
            double xmin = Math.min(Math.min(coord(oldHook.a(), axis), coord(oldHook.b(), axis)), Math.min(coord(hook.a(), axis), coord(hook.b(), axis)));
            double xmax = Math.max(Math.max(coord(oldHook.a(), axis), coord(oldHook.b(), axis)), Math.max(coord(hook.a(), axis), coord(hook.b(), axis)));
            double ymin = Math.min(Math.min(coord(oldWire.a(), axis), coord(oldWire.b(), axis)), Math.min(coord(wire.a(), axis), coord(wire.b(), axis)));
            double ymax = Math.max(Math.max(coord(oldWire.a(), axis), coord(oldWire.b(), axis)), Math.max(coord(wire.a(), axis), coord(wire.b(), axis)));
            if (xmin > ymax + margin || ymin > xmax + margin) return false;
        }
        return true;
    }

    private static double coord(V3 p, int axis) {
        return axis == 0 ? p.x() : axis == 1 ? p.y() : p.z();
    }
}
