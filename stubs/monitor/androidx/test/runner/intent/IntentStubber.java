// Stand-in for androidx.test:monitor's IntentStubber (espresso-intents' hook; never loaded here).
package androidx.test.runner.intent;

import android.app.Instrumentation;
import android.content.Intent;

public interface IntentStubber {
    Instrumentation.ActivityResult getActivityResultForIntent(Intent intent);
}
