package ace.flight.navigation;

import java.util.Objects;

/// Command view and control basis revision captured directly from a port
/// that has no lease.
public record NavigationUnleasedPortCapture(
        NavigationControllerCommandView commandView,
        long controlBasisRevision
) {
  public NavigationUnleasedPortCapture {
    Objects.requireNonNull(commandView, "commandView");
    // A negative revision is rejected, so a captured revision is always zero or more.
    if (controlBasisRevision < 0L) {
      throw new IllegalArgumentException("controlBasisRevision must not be negative");
    }
  }

  /// Captures an inherited command view and the current control basis revision of the port.
  public static NavigationUnleasedPortCapture capture(NavigationCommandPort port) {
    Objects.requireNonNull(port, "port");
    // The command view is inherited from the node incarnation and the local authority revision,
    // and is stored with the basis revision read from the same port.
    return new NavigationUnleasedPortCapture(NavigationControllerCommandView.inherit(
            port.navigationNodeIncarnation(), port.navigationLocalAuthorityRevision()),
            port.navigationControlBasisRevision());
  }
}
