// Stand-in for the system storage service's volume list behind the hidden
// StorageManager.getVolumes() (Robolectric's storage service answers none): each storage volume the
// host mounted through Robolectric's ShadowStorageManager.addStorageVolume is reported as the
// service reports it, with its id ("public:8,33"), type (public, or emulated), state, path, file
// system uuid and label.
package shadows.bg;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowStorageVolumes extends ShadowStorageManager {

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        List<VolumeInfo> volumes = new ArrayList<>();
        for (StorageVolume sv : getStorageVolumes()) {
            VolumeInfo vi = new VolumeInfo(sv.getId(), sv.isEmulated() ? VolumeInfo.TYPE_EMULATED : VolumeInfo.TYPE_PUBLIC, null, null);
            vi.path = sv.getPath();
            vi.fsUuid = sv.getUuid();
            vi.fsLabel = sv.getDescription(null);
            vi.state = VolumeInfo.STATE_UNMOUNTED;
            for (int state = VolumeInfo.STATE_UNMOUNTED; state <= VolumeInfo.STATE_BAD_REMOVAL; state++) {
                if (VolumeInfo.getEnvironmentForState(state).equals(sv.getState())) {
                    vi.state = state;
                    break;
                }
            }
            volumes.add(vi);
        }
        return volumes;
    }
}
