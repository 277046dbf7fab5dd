// Stand-in for the phone's OBB mount service (part of the device, not rebuilt): mounts an existing file
// into a directory of its own and reports to the listener later, on the main looper, as the service does.
package device;

import static android.os.storage.OnObbStateChangeListener.*;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    private final Map<String, File> mounted = new HashMap<>();

    /**
     * The key is ignored here, while Android uses it to decrypt an encrypted OBB.
     */
    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) throws Exception {
        String path = new File(rawPath).getCanonicalPath();
        int state = mounted.containsKey(path) ? ERROR_ALREADY_MOUNTED
                : !new File(path).isFile() ? ERROR_COULD_NOT_MOUNT : MOUNTED;
        if (state == MOUNTED) {
            mounted.put(path, Files.createTempDirectory("obb").toFile());
        }
        return report(listener, rawPath, state);
    }

    @Implementation
    protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener) throws Exception {
        File dir = mounted.remove(new File(rawPath).getCanonicalPath());
        if (dir != null) {
            dir.delete();
        }
        return report(listener, rawPath, dir == null ? ERROR_NOT_MOUNTED : UNMOUNTED);
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) throws Exception {
        return getMountedObbPath(rawPath) != null;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) throws Exception {
        File dir = mounted.get(new File(rawPath).getCanonicalPath());
        return dir == null ? null : dir.getPath();
    }

    private boolean report(OnObbStateChangeListener listener, String rawPath, int state) {
        return new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, state));
    }
}
