// Stand-in for androidx.test:monitor's IntentStubberRegistry: no stubber is ever loaded,
// so Robolectric starts every intent's activity as usual.
package androidx.test.runner.intent;

public final class IntentStubberRegistry {
    private IntentStubberRegistry() {}

    public static boolean isLoaded() {
        return false;
    }

    public static IntentStubber getInstance() {
        throw new IllegalStateException("No IntentStubber loaded");
    }
}
