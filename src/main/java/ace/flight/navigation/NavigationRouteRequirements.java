/*
 * Checks a snapshot of a controller network before a route runs and, when every requirement holds,
 * freezes the controllers it will drive or suppress into a NavigationRouteBinding. resolve first
 * rejects any unloaded, unlinked or UNKNOWN-kind controller. It then picks exactly one
 * body-velocity primary, plus an angular-velocity primary when there is no route or a path uses
 * CUSTOM attitude, and a mouse-flight primary when a path follows the flight terminal.
 * Altitude-hold, attitude-hold, distance and non-primary angular or mouse-flight controllers are
 * gathered as suppressors, and the domains all of them occupy are recorded. Checks return early,
 * so the first one that fails sets the Status and reason of the Result.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class NavigationRouteRequirements {
   /**
    * The three body-velocity axes a velocity primary must support and must not have blocked by
    * local authority; each also becomes an axis domain of that primary in the binding.
    */
   private static final Set<NavigationControlDomain.SemanticAxis> LINEAR_AXES = Set.of(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X, NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y, NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);
   private static final Set<NavigationControlDomain.SemanticAxis> ANGULAR_AXES = Set.of(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X, NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y, NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z);

   private NavigationRouteRequirements() {
   }

   /**
    * A null route makes custom true and follow false, so this form requires an angular-velocity
    * primary but never a mouse-flight one.
    */
   public static NavigationRouteRequirements.Result resolve(NavigationControlNetworkSnapshot network, NavigationProfileFingerprint fingerprint, long slotGeneration) {
      return resolve(network, fingerprint, slotGeneration, (NavigationProfileDefinition.WaypointRoute)null);
   }

   /**
    * Null network or fingerprint throws, while a negative slotGeneration is reported as a failed
    * Result rather than thrown.
    */
   public static NavigationRouteRequirements.Result resolve(NavigationControlNetworkSnapshot network, NavigationProfileFingerprint fingerprint, long slotGeneration, NavigationProfileDefinition.WaypointRoute route) {
      Objects.requireNonNull(network, "network");
      Objects.requireNonNull(fingerprint, "fingerprint");
      if (slotGeneration < 0L) {
         return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNAVAILABLE_PRIMARY, "invalid_slot_generation");
      } else {
         // Both flags can hold at once; for example paths with FOLLOW_FLIGHT_TERMINAL and CUSTOM
         // attitude require both the angular and the mouse-flight primary.
         boolean custom = route == null || route.paths().stream().anyMatch(p -> p.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM);
         boolean follow = route != null && route.paths().stream().anyMatch(p -> p.attitudeControl() == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL);
         // Every controller is checked here regardless of kind, so one unlinked node anywhere in
         // the network fails the route, and its index goes into the reason.
         for(NavigationControllerSnapshot c : network.controllers()) {
            if (!c.loaded() || !c.linkedToComputer()) {
               return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.CONTROLLER_UNAVAILABLE, "controller_unavailable:index=" + c.index());
            }

            if (c.kind() == NavigationControllerKind.UNKNOWN) {
               return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNSUPPRESSIBLE_CONTROLLER, "unsuppressible_controller:" + c.kind());
            }
         }

         // Fails with MISSING_PRIMARY for zero and AMBIGUOUS_PRIMARY for two or more BODY_VELOCITY
         // controllers, and otherwise requires the single one to support and not block all linear
         // axes.
         NavigationRouteRequirements.Selection velocity = selectPrimary(network.controllers(), NavigationControllerKind.BODY_VELOCITY, LINEAR_AXES);
         if (!velocity.ready()) {
            return velocity.failure();
         } else if (!(velocity.node().settings() instanceof NavigationControllerSettings.BodyVelocity vs)) {
            return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNAVAILABLE_PRIMARY, "velocity_settings_unavailable");
         } else {
            // This forward reference is the frame the angular and flight-terminal primaries must
            // face the same way as, and it is stored in the binding.
            NavigationForwardReferenceSnapshot forward = vs.forwardReference();
            if (!forward.isValid()) {
               return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.INVALID_FORWARD_REFERENCE, "velocity_forward_reference_invalid");
            } else if (usable(vs.x()) && usable(vs.y()) && usable(vs.z())) {
               // These stay null when the matching primary is not required, and the binding then
               // receives null for them.
               NavigationRouteBinding.Controller angularBinding = null;
               NavigationRouteBinding.Controller flightBinding = null;
               if (custom) {
                  NavigationRouteRequirements.Selection angular = selectPrimary(network.controllers(), NavigationControllerKind.BODY_ANGULAR_VELOCITY, ANGULAR_AXES);
                  if (!angular.ready()) {
                     return angular.failure();
                  }
                  if (!(angular.node().settings() instanceof NavigationControllerSettings.BodyAngularVelocity as)) {
                     return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNAVAILABLE_PRIMARY, "angular_settings_unavailable");
                  }
                  if (!as.forwardReference().isValid()) {
                     return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.INVALID_FORWARD_REFERENCE, "angular_forward_reference_invalid");
                  }
                  // The angular primary must share the velocity primary's facing, or the two would
                  // steer against different forward axes.
                  if (as.forwardReference().facing() != forward.facing()) {
                     return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.FORWARD_REFERENCE_MISMATCH, "forward_reference_mismatch");
                  }
                  if (!usable(as.x()) || !usable(as.y()) || !usable(as.z())) {
                     return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNUSABLE_LIMITS, "angular_limits_unusable");
                  }
                  angularBinding = freeze(angular.node());
               }
               // The same single-axis set is used to select the mouse-flight primary and to record
               // its axis domain.
               Set<NavigationControlDomain.SemanticAxis> directionAxes = Set.of(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
               if (follow) {
                  NavigationRouteRequirements.Selection flight = selectPrimary(network.controllers(), NavigationControllerKind.MOUSE_FLIGHT, directionAxes);
                  if (!flight.ready()) {
                     return flight.failure();
                  }
                  if (!(flight.node().settings() instanceof NavigationControllerSettings.MouseFlight fs)) {
                     return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNAVAILABLE_PRIMARY, "flight_terminal_settings_unavailable");
                  }
                  if (fs.bodyForward() != forward.facing()) {
                     return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.FORWARD_REFERENCE_MISMATCH, "flight_terminal_forward_reference_mismatch");
                  }
                  // All six pitch, yaw and roll velocity and acceleration limits must pass
                  // positive, so a NaN, an infinity or a zero in any one fails.
                  if (!positive(fs.maxPitchVelocity()) || !positive(fs.maxYawVelocity()) || !positive(fs.maxRollVelocity()) || !positive(fs.maxPitchAcceleration()) || !positive(fs.maxYawAcceleration()) || !positive(fs.maxRollAcceleration())) {
                     return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNUSABLE_LIMITS, "flight_terminal_limits_unusable");
                  }
                  flightBinding = freeze(flight.node());
               }
               // A kind with no controllers yields a ready, empty list; only a present but
               // unusable controller fails.
               NavigationRouteRequirements.SuppressorSelection altitude = collectSuppressors(network.controllers(), NavigationControllerKind.ALTITUDE_HOLD);
               if (!altitude.ready()) {
                  return NavigationRouteRequirements.Result.failed(altitude.status(), altitude.reason());
               } else {
                  NavigationRouteRequirements.SuppressorSelection attitude = collectSuppressors(network.controllers(), NavigationControllerKind.ATTITUDE_HOLD);
                  if (!attitude.ready()) {
                     return NavigationRouteRequirements.Result.failed(attitude.status(), attitude.reason());
                  } else {
                     // Suppressors of kinds other than altitude and attitude hold, merged into one
                     // list for the binding.
                     List<NavigationRouteBinding.Controller> extras = new ArrayList();

                     for(NavigationControllerKind kind : List.of(NavigationControllerKind.BODY_ANGULAR_VELOCITY, NavigationControllerKind.MOUSE_FLIGHT, NavigationControllerKind.DISTANCE)) {
                        // An angular controller is skipped here only when it was taken as primary
                        // (custom), and a mouse-flight one only when follow took it; otherwise
                        // every controller of that kind must be suppressible.
                        if ((kind != NavigationControllerKind.BODY_ANGULAR_VELOCITY || !custom) && (kind != NavigationControllerKind.MOUSE_FLIGHT || !follow)) {
                           NavigationRouteRequirements.SuppressorSelection selection = collectSuppressors(network.controllers(), kind);
                           if (!selection.ready()) {
                              return NavigationRouteRequirements.Result.failed(selection.status(), selection.reason());
                           }

                           extras.addAll(selection.controllers());
                        }
                     }

                     // Frozen only after every check has passed; freeze cannot fail on
                     // nodeIncarnation here because availablePort already required it non-null.
                     NavigationRouteBinding.Controller velocityBinding = freeze(velocity.node());
                     // A set, so a domain contributed by more than one controller is kept once.
                     Set<NavigationControlDomain> domains = new HashSet();
                     addPrimaryDomains(domains, velocityBinding, LINEAR_AXES);
                     if (angularBinding != null) {
                        addPrimaryDomains(domains, angularBinding, ANGULAR_AXES);
                     }

                     if (flightBinding != null) {
                        addPrimaryDomains(domains, flightBinding, directionAxes);
                     }

                     // Suppressors add only their participation domain, unlike primaries, which
                     // also add one domain per driven axis.
                     for(List<NavigationRouteBinding.Controller> list : List.of(altitude.controllers(), attitude.controllers(), extras)) {
                        for(NavigationRouteBinding.Controller c : list) {
                           domains.add(c.participationDomain());
                        }
                     }

                     // The network's topologyEpoch is captured alongside the fingerprint and slot
                     // generation given by the caller.
                     NavigationRouteBinding binding = new NavigationRouteBinding(
                             fingerprint,
                             slotGeneration,
                             network.topologyEpoch(),
                             velocityBinding,
                             angularBinding,
                             forward,
                             altitude.controllers(),
                             attitude.controllers(),
                             domains,
                             flightBinding,
                             extras);
                     return NavigationRouteRequirements.Result.ready(binding);
                  }
               }
            } else {
               return NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNUSABLE_LIMITS, "velocity_limits_unusable");
            }
         }
      }
   }

   /**
    * Double.isFinite rejects NaN and both infinities before the sign test.
    */
   private static boolean positive(double v) {
      return Double.isFinite(v) && v > 0.0D;
   }

   /**
    * Collects every controller of one kind as a frozen suppressor, aborting on the first that
    * fails. The empty axis set makes availablePort's axis test pass trivially, so only load, link,
    * incarnation and participation are checked. A suppressor may not block participation or any
    * target axis at all, which is stricter than a primary.
    */
   private static NavigationRouteRequirements.SuppressorSelection collectSuppressors(List<NavigationControllerSnapshot> controllers, NavigationControllerKind kind) {
      List<NavigationRouteBinding.Controller> result = new ArrayList();

      for(NavigationControllerSnapshot node : controllers) {
         if (node.kind() == kind) {
            if (!availablePort(node, Set.of()) || !node.capabilities().participation()) {
               return NavigationRouteRequirements.SuppressorSelection.failed(NavigationRouteRequirements.Status.SUPPRESSOR_UNAVAILABLE, "suppressor_unavailable:" + kind);
            }

            if (node.localAuthority().blocksParticipation() || !node.localAuthority().blockingTargetAxes().isEmpty()) {
               return NavigationRouteRequirements.SuppressorSelection.failed(NavigationRouteRequirements.Status.LOCAL_AUTHORITY_CONFLICT, "suppressor_local_authority_conflict:" + kind);
            }

            result.add(freeze(node));
         }
      }

      return NavigationRouteRequirements.SuppressorSelection.ready(result);
   }

   /**
    * Counts every controller of the kind, then requires exactly one; for example two BODY_VELOCITY
    * nodes give ambiguous_primary:BODY_VELOCITY. Each failure is wrapped as a complete Result so
    * resolve can return it unchanged.
    */
   private static NavigationRouteRequirements.Selection selectPrimary(List<NavigationControllerSnapshot> controllers, NavigationControllerKind kind, Set<NavigationControlDomain.SemanticAxis> axes) {
      List<NavigationControllerSnapshot> matches = new ArrayList();

      for(NavigationControllerSnapshot controller : controllers) {
         if (controller.kind() == kind) {
            matches.add(controller);
         }
      }

      if (matches.isEmpty()) {
         return NavigationRouteRequirements.Selection.failed(NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.MISSING_PRIMARY, "missing_primary:" + kind));
      } else if (matches.size() != 1) {
         return NavigationRouteRequirements.Selection.failed(NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.AMBIGUOUS_PRIMARY, "ambiguous_primary:" + kind));
      } else {
         NavigationControllerSnapshot node = matches.getFirst();
         if (!availablePort(node, axes)) {
            return NavigationRouteRequirements.Selection.failed(NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNAVAILABLE_PRIMARY, "unavailable_primary:" + kind));
         } else if (node.inputs() instanceof NavigationControllerInputs.ControllerPower power && power.working()) {
            NavigationLocalAuthoritySnapshot authority = node.localAuthority();
            // Only blocking participation or one of the requested axes conflicts; authority
            // blocking other axes still lets the primary be used.
            return !authority.blocksParticipation() && !axes.stream().anyMatch(authority.blockingTargetAxes()::contains)
               ? NavigationRouteRequirements.Selection.ready(node)
               : NavigationRouteRequirements.Selection.failed(
                  NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.LOCAL_AUTHORITY_CONFLICT, "primary_local_authority_conflict:" + kind)
               );
         } else {
            return NavigationRouteRequirements.Selection.failed(NavigationRouteRequirements.Result.failed(NavigationRouteRequirements.Status.UNAVAILABLE_PRIMARY, "unpowered_primary:" + kind));
         }
      }
   }

   /**
    * A node is usable only when loaded, linked, holding a non-null incarnation, allowed to
    * participate, and supporting every requested axis; an empty axes set passes the last test.
    */
   private static boolean availablePort(NavigationControllerSnapshot node, Set<NavigationControlDomain.SemanticAxis> axes) {
      return node.loaded()
         && node.linkedToComputer()
         && node.nodeIncarnation() != null
         && node.capabilities().participation()
         && axes.stream().allMatch(node.capabilities()::supports);
   }

   /**
    * Copies what the binding needs from a snapshot, including the local authority revision and its
    * redstone-only flag; a null incarnation throws.
    */
   private static NavigationRouteBinding.Controller freeze(NavigationControllerSnapshot node) {
      return new NavigationRouteBinding.Controller(
         node.index(),
         Objects.requireNonNull(node.nodeIncarnation(), "nodeIncarnation"),
         node.kind(),
         node.settings(),
         node.capabilities(),
         node.localAuthorityRevision(),
         node.localAuthority().redstoneOnly()
      );
   }

   /**
    * Adds the controller's participation domain plus one axis domain per axis it drives.
    */
   private static void addPrimaryDomains(Set<NavigationControlDomain> domains, NavigationRouteBinding.Controller controller, Set<NavigationControlDomain.SemanticAxis> axes) {
      domains.add(controller.participationDomain());

      for(NavigationControlDomain.SemanticAxis axis : axes) {
         domains.add(controller.axisDomain(axis));
      }
   }

   /**
    * A null axis or either limit being non-finite or not above zero makes the axis unusable.
    */
   private static boolean usable(NavigationControllerSettings.AxisPd axis) {
      return axis != null && Double.isFinite(axis.positiveLimit()) && Double.isFinite(axis.negativeLimit()) && axis.positiveLimit() > 0.0D && axis.negativeLimit() > 0.0D;
   }

   /**
    * A READY status must come with a binding and any other status without one; the constructor
    * throws on any other pairing.
    */
   public record Result(NavigationRouteRequirements.Status status, String reason, NavigationRouteBinding binding) {
      public Result {
         Objects.requireNonNull(status, "status");
         reason = Objects.requireNonNull(reason, "reason");
         if (status == NavigationRouteRequirements.Status.READY != (binding != null)) {
            throw new IllegalArgumentException("route requirement result mismatch");
         }
      }

      public boolean ready() {
         return this.status == NavigationRouteRequirements.Status.READY;
      }

      private static NavigationRouteRequirements.Result ready(NavigationRouteBinding binding) {
         return new NavigationRouteRequirements.Result(NavigationRouteRequirements.Status.READY, "", Objects.requireNonNull(binding, "binding"));
      }

      private static NavigationRouteRequirements.Result failed(NavigationRouteRequirements.Status status, String reason) {
         return new NavigationRouteRequirements.Result(status, reason, null);
      }
   }

   /**
    * READY marks success; every other constant names the kind of check that failed first.
    */
   public static enum Status {
      READY,
      MISSING_PRIMARY,
      AMBIGUOUS_PRIMARY,
      UNAVAILABLE_PRIMARY,
      INVALID_FORWARD_REFERENCE,
      FORWARD_REFERENCE_MISMATCH,
      UNUSABLE_LIMITS,
      CONTROLLER_UNAVAILABLE,
      SUPPRESSOR_UNAVAILABLE,
      LOCAL_AUTHORITY_CONFLICT,
      UNSUPPRESSIBLE_CONTROLLER;
   }

   /**
    * The factories set exactly one of node and failure, and ready is judged by node alone.
    */
   private record Selection(NavigationControllerSnapshot node, NavigationRouteRequirements.Result failure) {
      private static NavigationRouteRequirements.Selection ready(NavigationControllerSnapshot node) {
         return new NavigationRouteRequirements.Selection(Objects.requireNonNull(node, "node"), (NavigationRouteRequirements.Result)null);
      }

      private static NavigationRouteRequirements.Selection failed(NavigationRouteRequirements.Result failure) {
         return new NavigationRouteRequirements.Selection((NavigationControllerSnapshot)null, Objects.requireNonNull(failure, "failure"));
      }

      private boolean ready() {
         return this.node != null;
      }
   }

   /**
    * Failed selections carry an empty list, and ready is judged by status alone.
    */
   private record SuppressorSelection(List<NavigationRouteBinding.Controller> controllers, NavigationRouteRequirements.Status status, String reason) {
      private SuppressorSelection {
         // List.copyOf gives an unmodifiable copy and throws if any element is null.
         controllers = List.copyOf(controllers);
         Objects.requireNonNull(status, "status");
         reason = Objects.requireNonNull(reason, "reason");
      }

      private static NavigationRouteRequirements.SuppressorSelection ready(List<NavigationRouteBinding.Controller> controllers) {
         return new NavigationRouteRequirements.SuppressorSelection(controllers, NavigationRouteRequirements.Status.READY, "");
      }

      private static NavigationRouteRequirements.SuppressorSelection failed(NavigationRouteRequirements.Status status, String reason) {
         return new NavigationRouteRequirements.SuppressorSelection(List.of(), status, reason);
      }

      private boolean ready() {
         return this.status == NavigationRouteRequirements.Status.READY;
      }
   }
}
