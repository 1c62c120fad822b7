// Stand-in for androidx.test:monitor's IntentMonitorImpl: Robolectric signals every started intent here;
// nobody listens, so it is dropped.
package androidx.test.internal.runner.intent;

import android.content.Intent;
import androidx.test.runner.intent.IntentMonitor;

public final class IntentMonitorImpl implements IntentMonitor {
    public void signalIntent(Intent intent) {}
}
