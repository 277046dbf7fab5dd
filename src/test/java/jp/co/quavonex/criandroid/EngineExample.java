/*
 * Runs the plug-in's OBB mounter under Robolectric. It prints where the main expansion file
 * belongs and copies the first -Dobb file there. It then mounts every given path and unmounts them
 * all again, printing each state.
 */
package jp.co.quavonex.criandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// The engine's part: loads the plug-in with its activity and uses it on the OBB files given in -Dobb.
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() throws Exception {
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
        ObbMounter mounter = new ObbMounter(Robolectric.setupActivity(Activity.class));
        System.out.println(mounter.obbFileLocation() + "\n" + mounter.mainObbFileName());
        // With -Dobb unset, the split yields one empty string, so each loop still runs once, on
        // the main file path.
        String[] paths = System.getProperty("obb", "").split(",");
        File main = new File(mounter.obbFileLocation(), mounter.mainObbFileName());
        if (new File(paths[0]).isFile()) {
            Files.copy(new File(paths[0]).toPath(), main.toPath());
        }
        // The first entry is always replaced by the main file location, whether or not a copy
        // happened.
        paths[0] = main.getPath();
        for (String path : paths) {
            mounter.mountObb(path);
            System.out.println(path + ": " + state(mounter, path) + " " + mounter.isObbMounted(path)
                    + " " + mounter.getMountedObbPath(path));
        }
        for (String path : paths) {
            mounter.unmountObb(path);
            System.out.println(path + ": " + state(mounter, path));
        }
    }

    private static String state(ObbMounter mounter, String path) {
        // Mount results arrive as callbacks posted to the main looper, so the looper must run them
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        return mounter.getObbMountingState(path);
    }
}
