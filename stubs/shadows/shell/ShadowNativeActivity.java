// Stand-in for the native-code loading of android.app.NativeActivity under Robolectric: the host
// loads the activity's native library (meta-data android.app.lib_name) in onCreate, which fails
// outside a device. This shadow runs only Activity.onCreate, so subclasses run their own code.
package shadows.shell;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        Shadow.directlyOn(real, Activity.class, "onCreate", ClassParameter.from(Bundle.class, savedInstanceState));
    }
}
