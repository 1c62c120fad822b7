// Stand-in for androidx.test:monitor's ApplicationStage enum (the values Robolectric signals).
package androidx.test.runner.lifecycle;

public enum ApplicationStage { PRE_ON_CREATE, CREATED }
