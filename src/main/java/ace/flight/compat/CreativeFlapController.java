/*
 * Keeps a creative flight computer's linked flap bearings, swivel mounts and per-bearing role
 * overrides as offsets from the computer, and on each update turns the body's force and torque
 * into target angles for those flaps. bind, removeBearing, removeMount and the config setter edit
 * the lists inside a NavigationControlCommitFence write scope, then mark the host changed and sync
 * it. resolve and physicalMounts re-check every stored entry against the loaded world before
 * update drives it. update records the objects it switched on in identity sets and switches off
 * any that drop out; release switches all of them off. write and read move the lists to and from
 * NBT, with direct and welded entries kept in separate lists.
 */
package ace.flight.compat;

import ace.flight.api.IFCCDecorativeFlapMount;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.physics.CreativeFlapConfig;
import ace.flight.physics.CreativeFlapMotion;
import ace.flight.physics.CreativeFlapSlew;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.MountedFlapGeometry;
import ace.flight.structure.FlightBodySnapshot;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

public final class CreativeFlapController {
   private final CreativeFlightControlComputerBlockEntity host;
   /**
    * These three fields are never mutated in place: each edit builds a new immutable copy and
    * assigns it, so a reader iterating the volatile reference sees either the whole old list or
    * the whole new one.
    */
   private volatile java.util.List<Link> links;
   private volatile java.util.List<Mount> mounts;
   /**
    * Keyed by a mounted bearing's offset from the computer; in resolve this role overrides the
    * role of the mount carrying the bearing.
    */
   private volatile java.util.Map<BlockPos, CreativeFlapConfig.Role> mountedRoles;
   private volatile CreativeFlapConfig config;
   /**
    * Objects this controller switched on during the last update, compared by identity rather than
    * equals. update and release use them to switch off exactly what was switched on.
    */
   private final Set<IFCCFlapBearing> active;
   private final Set<IFCCDecorativeFlapMount> activePhysical;
   /**
    * Last angle sent to each bearing or mount, keyed by object identity. slew starts from it
    * instead of the measured angle, and update keeps only the entries driven in that tick.
    */
   private final Map<Object, Double> commandedAngles;

   public CreativeFlapController(CreativeFlightControlComputerBlockEntity host) {
      this.links = java.util.List.of();
      this.mounts = java.util.List.of();
      this.mountedRoles = Map.of();
      this.config = CreativeFlapConfig.DEFAULT;
      this.active = Collections.newSetFromMap(new IdentityHashMap<>());
      this.activePhysical = Collections.newSetFromMap(new IdentityHashMap<>());
      this.commandedAngles = new IdentityHashMap<>();
      this.host = host;
   }

   public CreativeFlapConfig config() { return this.config; }

   /**
    * Releasing clears commandedAngles as well, so the next update switches flaps back on and slews
    * them from their measured angles under the new ranges.
    */
   public void config(CreativeFlapConfig value) {
      try (var ignored = NavigationControlCommitFence.writeScope()) {
         this.config = value;
         this.release();
         this.changed();
      }
   }

   /**
    * Marks the block entity dirty so it is saved, then pushes the new state to clients.
    */
   private void changed() { this.host.setChanged(); this.host.syncToClient(); }

   /**
    * An unwelded entry's position is the computer position plus the offset: computer at (10,64,10)
    * with offset (2,0,-1) gives (12,64,9). WeldedSeatLink resolves welded entries and may return
    * null, and bearingPositions drops nulls, so its indices can differ from those in links.
    */
   private BlockPos position(Link link) { return link.welded() == null ? host.getBlockPos().offset(link.offset()) : WeldedSeatLink.resolve(host.getLevel(), host.getBlockPos(), link.welded()); }
   public java.util.List<BlockPos> bearingPositions() { return links.stream().map(this::position).filter(Objects::nonNull).toList(); }
   private BlockPos position(Mount mount) { return mount.welded() == null ? host.getBlockPos().offset(mount.offset()) : WeldedSeatLink.resolve(host.getLevel(), host.getBlockPos(), mount.welded()); }

   /**
    * A welded mount counts as connected while its weld reference still connects. An unwelded one
    * must be on the same sublevel as the computer.
    */
   private boolean connected(Mount mount, BlockPos pos, BlockEntity entity) {
      return mount.welded() != null
         ? WeldedSeatLink.connected(host.getLevel(), host.getBlockPos(), mount.welded())
         : FlightControlToolGunItem.areSameSublevel(host.getLevel(), pos, entity, host.getBlockPos(), host);
   }

   public boolean isMountConnected(BlockPos pos) {
      Level level = host.getLevel();
      // The chunk check comes before getBlockEntity so the lookup never reaches an unloaded chunk.
      // A missing level also gives false.
      return level != null && level.hasChunkAt(pos) && mounts.stream().anyMatch(m -> pos.equals(position(m)) && connected(m, pos, level.getBlockEntity(pos)));
   }

   public java.util.List<BlockPos> mountPositions() { return mounts.stream().map(this::position).filter(Objects::nonNull).toList(); }
   public boolean hasBearing(BlockPos pos) { return bearingPositions().contains(pos); }
   public boolean hasMount(BlockPos pos) { return mountPositions().contains(pos); }
   /**
    * Both indices are 1-based and return 0 for an unknown position, since indexOf gives -1.
    */
   public int bearingIndex(BlockPos pos) { return bearingPositions().indexOf(pos) + 1; }
   public int mountIndex(BlockPos pos) { return mountPositions().indexOf(pos) + 1; }

   /**
    * Opens the computer menu with the pending target and mount already set, so the player picks a
    * role before bind runs. The log records the container id, or "rejected" when openMenu returns
    * empty.
    */
   public void requestBinding(ServerPlayer player, BlockPos target, BlockPos mount) {
      OptionalInt opened = player.openMenu(new SimpleMenuProvider(
         (id, inv, menuPlayer) -> { var menu = new CreativeFlightControlComputerMenu(id, inv, host); menu.setPendingFlapBinding(target, mount); return menu; },
         Component.translatable("screen.create_flight_control.creative_flaps.choose")));
      org.slf4j.LoggerFactory.getLogger("CreateFlightControl/FlapBinding")
         .info("role_menu_open computer={} bearing={} mount={} container={}", host.getBlockPos(), target, mount, opened.isPresent() ? opened.getAsInt() : "rejected");
   }

   /**
    * Handles three cases. A swivel mount with no mountPos is stored as a mount. A flap bearing
    * with no mountPos is linked directly. A bearing with a mountPos is attached to that mount, and
    * its role goes into mountedRoles. Returns false, without changes, when the level, chunk or
    * block entity does not qualify.
    */
   public boolean bind(BlockPos target, BlockPos mountPos, CreativeFlapConfig.Role role) {
      try (var ignored = NavigationControlCommitFence.writeScope()) {
      Level level = host.getLevel();
      if (level == null || !level.hasChunkAt(target)) return false;
      BlockEntity entity = level.getBlockEntity(target);
      // A target off the computer's sublevel needs a weld reference that connects right now, or
      // the bind fails. Any existing mount entry at the same position is removed first, so each
      // mount position appears once.
      if (mountPos == null && entity instanceof IFCCSwivelMount mount) {
         WeldedSeatLink.Reference welded = null;
         if (!FlightControlToolGunItem.areSameSublevel(level, target, entity, host.getBlockPos(), host)) {
            welded = WeldedSeatLink.create(level, host.getBlockPos(), target);
            if (welded == null || !WeldedSeatLink.connected(level, host.getBlockPos(), welded)) return false;
         }
         mount.setFCCMountLinked(target, host.getBlockPos());
         var next = new ArrayList<>(mounts);
         next.removeIf(m -> target.equals(position(m)));
         next.add(new Mount(target.subtract(host.getBlockPos()), role, welded));
         mounts = List.copyOf(next);
         changed();
         return true;
      }
      // Every bearing case needs a bearing that is supported and has angle control.
      if (!(entity instanceof IFCCFlapBearing flap) || !flap.isFCCFlapBearingSupported() || !flap.supportsFCCFlapAngleControl()) return false;
      if (mountPos == null) {
         WeldedSeatLink.Reference welded = null;
         if (!FlightControlToolGunItem.areSameSublevel(level, target, entity, host.getBlockPos(), host)) {
            welded = WeldedSeatLink.create(level, host.getBlockPos(), target);
            if (welded == null || !WeldedSeatLink.connected(level, host.getBlockPos(), welded)) return false;
         }
         // The bearing is detached from any earlier owner before this computer records it and
         // claims it.
         FlapBearingLinks.detach(level, target, flap);
         var next = new ArrayList<>(links);
         next.add(new Link(target.subtract(host.getBlockPos()), role, welded));
         links = List.copyOf(next);
         flap.setFCCFlapBearingLinked(target, host.getBlockPos());
         changed();
         return true;
      }
      // Through a mount, the mount must be connected, linked to this computer and assembled, and
      // must carry the same sublevel the target bearing sits on.
      if (!isMountConnected(mountPos) || !(level.getBlockEntity(mountPos) instanceof IFCCSwivelMount mount)) return false;
      if (!host.getBlockPos().equals(mount.getFCCMountLinkedComputerPos()) || !mount.isFCCMountAssembled()
            || mount.getFCCMountedSubLevel() != FlightControlToolGunItem.tryGetSubLevel(level, target, entity)) return false;
      mount.addFCCMountedFlapBearing(target);
      // The membership is checked again after adding, because the mount can refuse the bearing. In
      // that case no role is stored.
      if (!mount.hasFCCMountedFlapBearing(target)) return false;
      var next = new java.util.HashMap<>(mountedRoles);
      // A role stored earlier for the same bearing offset is replaced.
      next.put(target.subtract(host.getBlockPos()), role);
      mountedRoles = Map.copyOf(next);
      changed();
      return true;
      }
   }

   public void removeBearing(BlockPos pos) {
      try (var ignored = NavigationControlCommitFence.writeScope()) {
      // Releasing first switches off every driven flap. The next update switches the remaining
      // ones back on and restarts their slewing from measured angles.
      release();
      links = links.stream().filter(l -> !pos.equals(position(l))).toList();
      changed();
      }
   }

   public void unlinkBearing(BlockPos pos) {
      Level level = host.getLevel();
      // The bearing's own link is cleared only when it names this computer, so a bearing claimed
      // by another computer keeps its link.
      if (level != null && level.getBlockEntity(pos) instanceof IFCCFlapBearing flap && host.getBlockPos().equals(flap.getFCCFlapBearingLinkedComputerPos())) { flap.setFCCFlapControlActive(false); flap.clearFCCFlapBearingLinked(); }
      removeBearing(pos);
   }

   public void removeMount(BlockPos pos) {
      try (var ignored = NavigationControlCommitFence.writeScope()) {
      release();
      // The mount's link is cleared only if it points at this computer. The entry is dropped from
      // mounts either way.
      if (host.getLevel() != null && host.getLevel().getBlockEntity(pos) instanceof IFCCSwivelMount mount && host.getBlockPos().equals(mount.getFCCMountLinkedComputerPos())) mount.clearFCCMountLinked();
      mounts = mounts.stream().filter(m -> !pos.equals(position(m))).toList();
      changed();
      }
   }

   /**
    * The loops visit only positions that still resolve. Welded entries that no longer resolve are
    * never visited, but the reset after the loops drops them anyway, along with every mounted
    * role.
    */
   public void clear() {
      for (BlockPos pos : bearingPositions()) unlinkBearing(pos);
      for (BlockPos pos : mountPositions()) removeMount(pos);
      links = java.util.List.of(); mounts = java.util.List.of(); mountedRoles = Map.of(); release(); changed();
   }

   /**
    * Builds the live bearings for one tick. Entries that are unloaded, disconnected, removed,
    * unsupported or not owned by the expected position are skipped. The identity set lets a
    * bearing through only once, even when two direct entries reach it or it is both linked
    * directly and mounted; direct links are checked first, so they win.
    */
   public java.util.List<Resolved> resolve() {
      Level level = host.getLevel();
      if (level == null) return java.util.List.of();
      var result = new ArrayList<Resolved>();
      Set<IFCCFlapBearing> seen = Collections.newSetFromMap(new IdentityHashMap<>());
      for (Link link : links) {
         BlockPos pos = position(link);
         if (pos == null || !level.hasChunkAt(pos)) continue;
         BlockEntity entity = level.getBlockEntity(pos);
         if ((link.welded() != null ? !WeldedSeatLink.connected(level, host.getBlockPos(), link.welded())
            : !FlightControlToolGunItem.areSameSublevel(level, pos, entity, host.getBlockPos(), host)) || !(entity instanceof IFCCFlapBearing flap) || entity.isRemoved() || !flap.isFCCFlapBearingSupported() || !FlapBearingLinks.ownedBy(flap, entity.getBlockPos(), pos, host.getBlockPos()) || !seen.add(flap)) continue;
         // For a direct link, child is the welded body at the bearing, or null when unwelded, and
         // the owner is the computer.
         result.add(new Resolved(pos, flap, link.welded() == null ? null : WeldedSeatLink.bodyAt(level, pos), link.welded() != null, link.role(), host.getBlockPos()));
      }
      for (Mount entry : mounts) {
         BlockPos mountPos = position(entry);
         // A mount contributes only when it is loaded, connected, linked to this computer and
         // assembled, and its mounted sublevel is a SubLevel. Each bearing it carries must then be
         // owned by the mount's position.
         if (mountPos == null || !level.hasChunkAt(mountPos) || !(level.getBlockEntity(mountPos) instanceof IFCCSwivelMount mount) || !connected(entry, mountPos, level.getBlockEntity(mountPos)) || !host.getBlockPos().equals(mount.getFCCMountLinkedComputerPos()) || !mount.isFCCMountAssembled() || !(mount.getFCCMountedSubLevel() instanceof SubLevel child)) continue;
         for (BlockPos pos : mount.getFCCMountedFlapBearings()) {
            BlockEntity entity = mount.getFCCMountedFlapBearingBlockEntity(pos);
            if (!(entity instanceof IFCCFlapBearing flap) || entity.isRemoved() || !flap.isFCCFlapBearingSupported() || !FlapBearingLinks.ownedBy(flap, entity.getBlockPos(), pos, mountPos) || !seen.add(flap)) continue;
            // The role is the override stored under the bearing's offset from the computer,
            // falling back to the mount's role. The owner is the mount, and mountBase is the
            // welded body under the mount, or null when unwelded.
            result.add(new Resolved(pos, flap, child, false, mountedRoles.getOrDefault(pos.subtract(host.getBlockPos()), entry.role()), mountPos, entry.welded() == null ? null : WeldedSeatLink.bodyAt(level, mountPos)));
         }
      }
      return result;
   }

   /**
    * Reads the same mounts list as resolve. An entry becomes a PhysicalMount only when its block
    * entity is a decorative flap mount that is linked to this computer, assembled and connected.
    * The returned list is immutable.
    */
   public java.util.List<PhysicalMount> physicalMounts() {
      Level level = host.getLevel();
      if (level == null) return List.of();
      var result = new ArrayList<PhysicalMount>();
      for (Mount entry : mounts) {
         BlockPos pos = position(entry);
         if (pos == null || !level.hasChunkAt(pos)) continue;
         BlockEntity entity = level.getBlockEntity(pos);
         if (!(entity instanceof IFCCDecorativeFlapMount mount) || entity.isRemoved() || !host.getBlockPos().equals(mount.getFCCMountLinkedComputerPos()) || !mount.isFCCMountAssembled() || !connected(entry, pos, entity)) continue;
         result.add(new PhysicalMount(pos, mount, entry.role(), entry.welded() == null ? null : WeldedSeatLink.bodyAt(level, pos)));
      }
      return java.util.List.copyOf(result);
   }

   public void release() {
      for (IFCCFlapBearing flap : java.util.List.copyOf(active)) release(flap);
      active.clear();
      for (IFCCDecorativeFlapMount mount : java.util.List.copyOf(activePhysical)) release(mount);
      activePhysical.clear();
      commandedAngles.clear();
   }

   /**
    * Runtime and linkage errors are swallowed so that one failing flap does not stop the others
    * from being released.
    */
   private static void release(IFCCFlapBearing flap) {
      try { flap.setFCCFlapControlActive(false); } catch (RuntimeException | LinkageError ignored) {}
   }

   private static void release(IFCCDecorativeFlapMount mount) {
      try { mount.setFCCDecorativeControlActive(false); } catch (RuntimeException | LinkageError ignored) {}
   }

   /**
    * Linear acceleration is force divided by mass, and angular acceleration is the inverse inertia
    * tensor applied to torque: force (0,500,0) on mass 100 gives (0,5,0). Each decorative mount,
    * then each resolved bearing, samples its geometry at the partial tick, moves it into the
    * body's frame, computes a role target, clamps and slews it, and pushes speed, angle and active
    * state.
    */
   public void update(SubLevel body, Vector3d force, Vector3d torque, Vector3d forward, double partial, double seconds) {
      var next = Collections.<IFCCFlapBearing>newSetFromMap(new IdentityHashMap<>());
      var nextPhysical = Collections.<IFCCDecorativeFlapMount>newSetFromMap(new IdentityHashMap<>());
      try {
         Vector3d acceleration = new Vector3d(force).div(FlightPhysicsController.getMass(body));
         Vector3d angular = FlightPhysicsController.getInertiaTensor(body).invert().transform(torque, new Vector3d());
         Vector3d center = FlightPhysicsController.getMassCenter(body);
         for (var physical : physicalMounts()) {
            var mount = physical.mount();
            if (!mount.isFCCDecorativeRotationAvailable()) continue;
            var geometry = mount.sampleFCCDecorativeGeometry(partial);
            if (geometry == null) continue;
            if (physical.weldedBase() != null) {
               var snapshot = FlightBodySnapshot.between(physical.weldedBase(), body);
               // Without a snapshot between the welded base and the body, the mount is skipped
               // this tick. It then stays out of nextPhysical and is released below if it was
               // active.
               if (snapshot == null) continue;
               geometry = snapshot.flap(physical.weldedBase(), body, geometry);
            }
            double angle = CreativeFlapMotion.target(physical.role(), config.range(physical.role()), geometry, forward, center, acceleration, angular);
            // Clamps into the mount's limits: with limits -30..30, a target of 45 becomes
            // min(30,45)=30, then max(-30,30)=30. Math.min and Math.max pass NaN through, so the
            // finiteness check after the clamp still catches a bad target.
            angle = Math.max(mount.getFCCDecorativeMinimumAngle(), Math.min(mount.getFCCDecorativeMaximumAngle(), angle));
            if (!Double.isFinite(angle)) continue;
            angle = slew(mount, geometry.currentAngleDeg(), angle, config.range(physical.role()).speedRpm(), seconds);
            mount.setFCCDecorativeSpeedRpm(config.range(physical.role()).speedRpm());
            mount.setFCCDecorativeTargetAngle(angle);
            mount.setFCCDecorativeControlActive(true);
            nextPhysical.add(mount);
         }
         for (Resolved resolved : resolve()) {
            IFCCFlapBearing flap = resolved.bearing();
            if (!flap.isFCCFlapBearingAssembled() || !flap.isFCCFlapRotationControlAvailable()) continue;
            IFCCFlapBearing.FlapGeometry geometry = flap.sampleFCCFlapGeometry(partial);
            if (geometry.surfaces().isEmpty()) continue;
            // Geometry is brought into the body frame in one of three ways. On a welded mount it
            // goes from the child's pose to the mount base's pose, then through the snapshot into
            // the body. On a welded bearing it goes through a child-to-body snapshot. On an
            // unwelded mount it maps straight from the child's pose to the body's pose. A missing
            // snapshot skips the bearing for this tick.
            if (resolved.child() != null) {
               if (resolved.mountBase() != null) {
                  var mountBody = FlightBodySnapshot.between(resolved.mountBase(), body);
                  if (mountBody == null) continue;
                  geometry = MountedFlapGeometry.toParent(geometry, resolved.child().logicalPose(), resolved.mountBase().logicalPose());
                  geometry = mountBody.flap(resolved.mountBase(), body, geometry);
               } else if (resolved.welded()) {
                  var snapshot = FlightBodySnapshot.between(resolved.child(), body);
                  if (snapshot == null) continue;
                  geometry = snapshot.flap(resolved.child(), body, geometry);
               } else {
                  geometry = MountedFlapGeometry.toParent(geometry, resolved.child().logicalPose(), body.logicalPose());
               }
            }
            double angle = CreativeFlapMotion.target(resolved.role(), config.range(resolved.role()), geometry, forward, center, acceleration, angular);
            angle = Math.max(flap.getFCCFlapMinTargetAngleDeg(), Math.min(flap.getFCCFlapMaxTargetAngleDeg(), angle));
            if (!Double.isFinite(angle)) continue;
            angle = slew(flap, geometry.currentAngleDeg(), angle, config.range(resolved.role()).speedRpm(), seconds);
            flap.setFCCDecorativeSpeedRpm(config.range(resolved.role()).speedRpm());
            flap.setFCCFlapTargetAngleDeg(angle);
            flap.setFCCFlapControlActive(true);
            next.add(flap);
         }
      } catch (RuntimeException | LinkageError unavailable) {
         for (IFCCFlapBearing flap : next) release(flap);
         next.clear();
         for (IFCCDecorativeFlapMount mount : nextPhysical) release(mount);
         nextPhysical.clear();
      }
      // Flaps active last tick but not driven this tick are switched off, then the sets are
      // replaced. commandedAngles keeps only objects driven this tick, so a flap that comes back
      // later slews from its measured angle.
      for (IFCCFlapBearing flap : java.util.List.copyOf(active)) if (!next.contains(flap)) release(flap);
      active.clear(); active.addAll(next);
      for (IFCCDecorativeFlapMount mount : java.util.List.copyOf(activePhysical)) if (!nextPhysical.contains(mount)) release(mount);
      activePhysical.clear(); activePhysical.addAll(nextPhysical);
      commandedAngles.keySet().removeIf(key -> !next.contains(key) && !nextPhysical.contains(key));
   }

   // Advances the last commanded angle (or the measured one on first use) toward the target at the given speed.
   private double slew(Object bearing, double measured, double target, double rpm, double seconds) {
      double angle = CreativeFlapSlew.advance(commandedAngles.getOrDefault(bearing, measured), target, rpm, seconds);
      // Storing the result makes the next tick continue from the commanded angle rather than from
      // a fresh reading of the measured one.
      commandedAngles.put(bearing, angle);
      return angle;
   }

   // True if the bearing sits on a decorative flap body or is driven by an enabled creative computer, directly or through a mount.
   public static boolean decorative(IFCCFlapBearing flap) {
      // Anything that is not a block entity, or that has no level or has been removed, is never
      // decorative.
      if (!(flap instanceof BlockEntity entity) || entity.getLevel() == null || entity.isRemoved()) return false;
      if (DecorativeFlapBodies.hasBodies()) {
            var body = WeldedSeatLink.bodyAt(entity.getLevel(), entity.getBlockPos());
            if (body != null && DecorativeFlapBodies.contains(body)) return true;
      }
      Level level = entity.getLevel();
      BlockPos owner = flap.getFCCFlapBearingLinkedComputerPos();
      // The bearing's owner is either a swivel mount or a creative computer. Anything else, or an
      // owner in an unloaded chunk, gives false.
      if (owner == null || !level.hasChunkAt(owner)) return false;
      BlockEntity target = level.getBlockEntity(owner);
      // Through a mount, the mount's computer must be loaded and enabled and still list this
      // mount, and the mount must carry this exact block entity, owned at the mount's position.
      if (target instanceof IFCCSwivelMount mount) {
         BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
         return computerPos != null && level.hasChunkAt(computerPos)
            && level.getBlockEntity(computerPos) instanceof CreativeFlightControlComputerBlockEntity computer
            && computer.isComputerEnabled()
            && computer.hasLinkedMountAt(owner)
            && mount.getFCCMountedFlapBearings().stream().anyMatch(pos ->
               mount.getFCCMountedFlapBearingBlockEntity(pos) == entity
                  && FlapBearingLinks.ownedBy(flap, entity.getBlockPos(), pos, owner));
      }
      // For a direct owner, the computer runs a full resolve and looks for this bearing by
      // identity, so each call re-walks that computer's links.
      return target instanceof CreativeFlightControlComputerBlockEntity computer
         && computer.isComputerEnabled()
         && computer.getDecorativeFlaps().resolve().stream().anyMatch(r -> r.bearing() == flap);
   }

   /**
    * Direct and welded entries go into separate lists, and welded entries carry extra
    * weld-reference fields. Mounted role overrides are saved as offset and role entries.
    */
   public void write(CompoundTag tag) {
      var settings = new CompoundTag(); config.write(settings); tag.put("creativeFlapConfig", settings);
      var direct = new ListTag(); var welded = new ListTag();
      for (Link link : links) { var entry = entry(link.offset(), link.role()); if (link.welded() == null) direct.add(entry); else { WeldedSeatLink.write(entry, link.welded()); welded.add(entry); } }
      tag.put("linkedFlapBearings", direct); tag.put("creativeWeldedFlaps", welded);
      var mounted = new ListTag(); var weldedMounts = new ListTag();
      for (Mount mount : mounts) { var item = entry(mount.offset(), mount.role()); if (mount.welded() == null) mounted.add(item); else { WeldedSeatLink.write(item, mount.welded()); weldedMounts.add(item); } }
      tag.put("linkedMounts", mounted); tag.put("creativeWeldedMounts", weldedMounts);
      var roles = new ListTag(); mountedRoles.forEach((offset, role) -> roles.add(entry(offset, role))); tag.put("creativeMountedFlapRoles", roles);
   }

   /**
    * The role is saved by ordinal, and read turns it back through Role.fromId.
    */
   private static CompoundTag entry(BlockPos offset, CreativeFlapConfig.Role role) { var tag = new CompoundTag(); tag.putInt("rx", offset.getX()); tag.putInt("ry", offset.getY()); tag.putInt("rz", offset.getZ()); tag.putString("descId", ""); tag.putInt("creativeRole", role.ordinal()); return tag; }
   private static BlockPos offset(CompoundTag tag) { return new BlockPos(tag.getInt("rx"), tag.getInt("ry"), tag.getInt("rz")); }

   public void read(CompoundTag tag) {
      // Active flaps are released before the saved state replaces the config and lists, so nothing
      // stays switched on from the previous state.
      release(); config = CreativeFlapConfig.read(tag.getCompound("creativeFlapConfig"));
      var direct = new ArrayList<Link>(); var mounted = new ArrayList<Mount>(); var roles = new java.util.HashMap<BlockPos, CreativeFlapConfig.Role>();
      for (String key : java.util.List.of("linkedFlapBearings", "creativeWeldedFlaps", "linkedMounts", "creativeWeldedMounts", "creativeMountedFlapRoles")) {
         int count = 0;
         for (var item : tag.getList(key, Tag.TAG_COMPOUND)) {
            // Reads at most 1024 entries per list.
            if (++count > 1024) break;
            var entry = (CompoundTag)item;
            // An entry that lacks numeric offset or role fields is skipped. The catch below skips
            // one whose role id is rejected with IllegalArgumentException.
            if (!entry.contains("rx", Tag.TAG_ANY_NUMERIC) || !entry.contains("ry", Tag.TAG_ANY_NUMERIC) || !entry.contains("rz", Tag.TAG_ANY_NUMERIC)
               || !entry.contains("creativeRole", Tag.TAG_ANY_NUMERIC)) continue;
            try {
               var role = CreativeFlapConfig.Role.fromId(entry.getInt("creativeRole"));
               if (key.equals("linkedMounts")) mounted.add(new Mount(offset(entry), role, null));
               else if (key.equals("creativeWeldedMounts")) { var ref = WeldedSeatLink.read(entry); if (ref != null) mounted.add(new Mount(offset(entry), role, ref)); }
               else if (key.equals("creativeMountedFlapRoles")) roles.put(offset(entry), role);
               else { var ref = WeldedSeatLink.read(entry); if (!key.equals("creativeWeldedFlaps") || ref != null) direct.add(new Link(offset(entry), role, ref)); }
            } catch (IllegalArgumentException ignored) {}
         }
      }
      // The fields are assigned together only after parsing ends, so the lists are never seen
      // half-filled.
      links = java.util.List.copyOf(direct); mounts = java.util.List.copyOf(mounted); mountedRoles = Map.copyOf(roles);
   }

   /**
    * offset is relative to the computer, and welded is null for an entry on the computer's own
    * sublevel.
    */
   public record Link(BlockPos offset, CreativeFlapConfig.Role role, WeldedSeatLink.Reference welded) {}
   public record Mount(BlockPos offset, CreativeFlapConfig.Role role, WeldedSeatLink.Reference welded) {}
   /**
    * weldedBase is the welded body under the mount, or null when the mount is unwelded. The short
    * constructor leaves it null.
    */
   public record PhysicalMount(BlockPos pos, IFCCDecorativeFlapMount mount, CreativeFlapConfig.Role role, SubLevel weldedBase) {
      public PhysicalMount(BlockPos pos, IFCCDecorativeFlapMount mount, CreativeFlapConfig.Role role) { this(pos, mount, role, null); }
   }
   /**
    * child is the sublevel a bearing rides on: the welded body for a welded direct link, the
    * mount's sublevel for a mounted bearing, or null for a plain direct link. owner is the
    * computer or the mount, and mountBase is the mount's welded body.
    */
   public record Resolved(BlockPos pos, IFCCFlapBearing bearing, SubLevel child, boolean welded, CreativeFlapConfig.Role role, BlockPos owner, SubLevel mountBase) {
      public Resolved(BlockPos pos, IFCCFlapBearing bearing, SubLevel child, boolean welded, CreativeFlapConfig.Role role, BlockPos owner) { this(pos, bearing, child, welded, role, owner, null); }
   }
}
