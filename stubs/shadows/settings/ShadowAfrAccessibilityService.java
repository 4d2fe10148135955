// Stand-in for the accessibility framework's service record: under Robolectric
// AccessibilityService.getServiceInfo() is null (no system server binds the service). This keeps
// the info the service sets and hands it back, starting from an empty one; everything else is
// Robolectric's own ShadowAccessibilityService.
package shadows.settings;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

@Implements(AccessibilityService.class)
public class ShadowAfrAccessibilityService extends ShadowAccessibilityService {
    private AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo info) {
        serviceInfo = info;
    }
}
