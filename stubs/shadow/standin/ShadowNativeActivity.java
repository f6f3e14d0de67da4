// Stand-in for the part of Android that starts a NativeActivity's native code (Robolectric cannot:
// NativeActivity.onCreate casts the class loader to BaseDexClassLoader and calls the native
// loadNativeCode). This shadow runs only Activity.onCreate for it; the native game is not here.
package standin;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Runs Activity.onCreate only, so the window never hands its surface or input queue to
        // NativeActivity.
        reflector(ActivityOnCreate.class, realNativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
