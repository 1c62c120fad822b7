// Stand-in for androidx.test:monitor's IntentMonitor (Robolectric only registers one).
package androidx.test.runner.intent;

public interface IntentMonitor {}
