// Stand-in for androidx.test:monitor's ActivityLifecycleCallback (Robolectric's FragmentController implements it).
package androidx.test.runner.lifecycle;

import android.app.Activity;

public interface ActivityLifecycleCallback {
    void onActivityLifecycleChanged(Activity activity, Stage stage);
}
