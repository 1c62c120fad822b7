// Stand-in for androidx.test:monitor's IntentMonitorRegistry (Robolectric only registers one).
package androidx.test.runner.intent;

public final class IntentMonitorRegistry {
    private static IntentMonitor monitor;

    private IntentMonitorRegistry() {}

    public static void registerInstance(IntentMonitor m) {
        monitor = m;
    }
}
