// Stand-in for androidx.test:monitor's ApplicationLifecycleMonitor (Robolectric only registers one).
package androidx.test.runner.lifecycle;

public interface ApplicationLifecycleMonitor {}
