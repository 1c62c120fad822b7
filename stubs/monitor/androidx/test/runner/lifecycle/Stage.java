// Stand-in for androidx.test:monitor's activity lifecycle Stage enum (as Robolectric uses it).
package androidx.test.runner.lifecycle;

public enum Stage { PRE_ON_CREATE, CREATED, STARTED, RESUMED, PAUSED, STOPPED, RESTARTED, DESTROYED }
