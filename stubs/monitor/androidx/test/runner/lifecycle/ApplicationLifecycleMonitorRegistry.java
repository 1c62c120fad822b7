// Stand-in for androidx.test:monitor's ApplicationLifecycleMonitorRegistry (Robolectric only registers one).
package androidx.test.runner.lifecycle;

public final class ApplicationLifecycleMonitorRegistry {
    private static ApplicationLifecycleMonitor monitor;

    private ApplicationLifecycleMonitorRegistry() {}

    public static void registerInstance(ApplicationLifecycleMonitor m) {
        monitor = m;
    }
}
