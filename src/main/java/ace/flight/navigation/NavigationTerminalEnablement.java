package ace.flight.navigation;

public final class NavigationTerminalEnablement {

    private NavigationTerminalEnablement() {
    }

    // A high master switch signal inverts the stored default.
    public static boolean effectiveEnabled(boolean stored, boolean masterSwitchSignal) {
        return stored != masterSwitchSignal;
    }
}
