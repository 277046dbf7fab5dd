/*
 * Mounts and unmounts OBB expansion files through the platform storage service and records the
 * last state reported for each file. Requests go out with one shared listener, which the platform
 * calls back later; it turns the numeric state into a name stored in a map keyed by path. Callers
 * poll that name, while the mounted checks query the service directly. The callback and the
 * synchronized methods share the instance lock that guards the map.
 */
package jp.co.quavonex.criandroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.util.HashMap;

public class ObbMounter {
    private StorageManager  storageManager = null;
    /**
     * Last state name reported per OBB path; a path is absent until the listener first fires for
     * it.
     */
    private HashMap<String, String> stateMap = null;
    private OnObbStateChangeListener listener = null;
    private Context context = null;

    public ObbMounter(Context ctx) {
        context = ctx;
        storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            // Fails at construction, since every mount, unmount and query below depends on this
            // service.
            throw new InternalError("Failed to get STORAGE_SERVICE.");
        }
        stateMap = new HashMap<>();
        listener = new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String path, int state) {
                super.onObbStateChange(path, state);
                // Kept when the code matches none of the six known states, so odd values are still
                // recorded.
                String stateString = "UNKNOWN";
                // Single pass; break leaves with the matched state name
                while (true) {
                    if (state == OnObbStateChangeListener.ERROR_PERMISSION_DENIED) {
                        Log.i("OBB", "state == OnObbStateChangeListener.ERROR_PERMISSION_DENIED (" + path + ")\n");
                        stateString = "ERROR_PERMISSION_DENIED";
                        break;
                    }
                    if (state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED) {
                        Log.i("OBB", "state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED (" + path + ")\n");
                        stateString = "ERROR_ALREADY_MOUNTED";
                        break;
                    }
                    if (state == OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT) {
                        Log.i("OBB", "state == OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT (" + path + ")\n");
                        stateString = "ERROR_COULD_NOT_MOUNT";
                        break;
                    }
                    if (state == OnObbStateChangeListener.ERROR_INTERNAL) {
                        Log.i("OBB", "state == OnObbStateChangeListener.ERROR_INTERNAL (" + path + ")\n");
                        stateString = "ERROR_INTERNAL";
                        break;
                    }
                    if (state == OnObbStateChangeListener.MOUNTED) {
                        Log.i("OBB", "state == OnObbStateChangeListener.MOUNTED (" + path + ")\n");
                        stateString = "MOUNTED";
                        break;
                    }
                    if (state == OnObbStateChangeListener.UNMOUNTED) {
                        Log.i("OBB", "state == OnObbStateChangeListener.UNMOUNTED (" + path + ")\n");
                        stateString = "UNMOUNTED";
                        break;
                    }
                    Log.i("OBB", "onObbStateChange unknown state (" + path + ")\n");
                    break;
                }
                // Locks the outer instance rather than the listener, so this write excludes the
                // synchronized reader methods.
                synchronized (ObbMounter.this) {
                    stateMap.put(path, stateString);
                }
            }
        };
    }

    public synchronized boolean mountObb(String path) {
        // Passes no key; the result only says whether the request was queued, and the outcome
        // arrives later through the listener.
        return storageManager.mountObb(path, null, listener);
    }

    public synchronized boolean unmountObb(String path) {
        // Passing false asks for the unmount without forcing it over programs still using the
        // file.
        return storageManager.unmountObb(path, false, listener);
    }

    public synchronized String getMountedObbPath(String path) {
        return storageManager.getMountedObbPath(path);
    }

    public synchronized String getObbMountingState(String path) {
        // Returns null for a path no callback has reported yet; each later callback overwrites the
        // earlier value.
        return stateMap.get(path);
    }

    public synchronized boolean isObbMounted(String path) {
        return storageManager.isObbMounted(path);
    }

    public String obbFileLocation() {
        return context.getObbDir().getAbsolutePath();
    }

    public String mainObbFileName() {
        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException err) {
            err.printStackTrace();
            // An empty name tells the caller that the package lookup failed.
            return "";
        }
        // For versionCode 12 and package a.b this gives main.12.a.b.obb.
        return "main." + packageInfo.versionCode + "." + packageName + ".obb";
    }
}
