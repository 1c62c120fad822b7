// Stand-in for androidx.test:monitor's ActivityLifecycleMonitorRegistry: holds the monitor Robolectric registers.
package androidx.test.runner.lifecycle;

public final class ActivityLifecycleMonitorRegistry {
    private static ActivityLifecycleMonitor monitor;

    private ActivityLifecycleMonitorRegistry() {}

    public static void registerInstance(ActivityLifecycleMonitor m) {
        monitor = m;
    }

    public static ActivityLifecycleMonitor getInstance() {
        if (monitor == null) throw new IllegalStateException("No lifecycle monitor registered");
        return monitor;
    }
}
