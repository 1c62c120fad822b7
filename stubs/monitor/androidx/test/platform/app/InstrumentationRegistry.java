// Stand-in for androidx.test:monitor's InstrumentationRegistry, the part Robolectric calls:
// it registers its Instrumentation here and reads it back.
package androidx.test.platform.app;

import android.app.Instrumentation;
import android.os.Bundle;

public final class InstrumentationRegistry {
    private static Instrumentation instrumentation;

    private InstrumentationRegistry() {}

    public static void registerInstance(Instrumentation i, Bundle arguments) {
        instrumentation = i;
    }

    public static Instrumentation getInstrumentation() {
        if (instrumentation == null) throw new IllegalStateException("No instrumentation registered");
        return instrumentation;
    }
}
