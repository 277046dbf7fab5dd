/*
 * Checks the mounter against the storage service under Robolectric, using empty files from a
 * temporary folder as OBBs. Mount and unmount results reach the mounter through listener callbacks
 * posted to the main looper, so each state check first idles that looper via the state helper. One
 * test reaches the private listener by reflection and calls it directly, which needs no idling.
 * Another shows that construction fails without a storage service.
 */
package jp.co.quavonex.criandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbMounterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ObbMounter mounter = new ObbMounter(activity);

    private String state(String path) {
        shadowOf(Looper.getMainLooper()).idle();
        return mounter.getObbMountingState(path);
    }

    @Test
    public void locatesMainExpansionFileOfPackagedApp() throws Exception {
        ShadowEnvironment.addExternalDir(tmp.getRoot().getPath());
        assertEquals(activity.getObbDir().getPath(), mounter.obbFileLocation());
        // The expected name follows main.<version code>.<package>.obb. A package the package
        // manager cannot find yields an empty name instead.
        assertEquals("main.12.com.LanleLix.Altdeus.obb", mounter.mainObbFileName());
        assertEquals("OBB Game", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        assertEquals("", new ObbMounter(new ContextWrapper(activity) {
            @Override public String getPackageName() { return "no.such.app"; }
        }).mainObbFileName());
    }

    @Test
    public void mountsAndReportsState() throws Exception {
        String a = tmp.newFile().getPath(), b = tmp.newFile().getPath();
        assertTrue(mounter.mountObb(a));
        mounter.mountObb(b);
        // Before the looper runs, no report has arrived, so no state is recorded yet.
        assertNull(mounter.getObbMountingState(a));
        assertEquals("MOUNTED", state(a));
        assertEquals("MOUNTED", state(b));
        // Mounting a path that is already mounted reports ERROR_ALREADY_MOUNTED rather than
        // MOUNTED.
        mounter.mountObb(a);
        assertEquals("ERROR_ALREADY_MOUNTED", state(a));
        // A path naming no existing file cannot be mounted.
        mounter.mountObb(a + "x");
        assertEquals("ERROR_COULD_NOT_MOUNT", state(a + "x"));
    }

    @Test
    public void answersWhetherMounted() throws Exception {
        String a = tmp.newFile().getPath();
        mounter.mountObb(a);
        state(a);
        assertTrue(mounter.isObbMounted(a));
        assertTrue(new java.io.File(mounter.getMountedObbPath(a)).isDirectory());
        mounter.unmountObb(a);
        state(a);
        assertFalse(mounter.isObbMounted(a));
        assertNull(mounter.getMountedObbPath(a));
    }

    @Test
    public void unmounts() throws Exception {
        String a = tmp.newFile().getPath();
        mounter.mountObb(a);
        assertTrue(mounter.unmountObb(a));
        assertEquals("UNMOUNTED", state(a));
        mounter.unmountObb(a);
        // Unmounting a path that is no longer mounted yields UNKNOWN, not an error name.
        assertEquals("UNKNOWN", state(a));
    }

    @Test
    public void translatesCodesTheStandInNeverSends() throws Exception {
        Field field = ObbMounter.class.getDeclaredField("listener");
        field.setAccessible(true);
        OnObbStateChangeListener listener = (OnObbStateChangeListener) field.get(mounter);
        listener.onObbStateChange("p", OnObbStateChangeListener.ERROR_PERMISSION_DENIED);
        assertEquals("ERROR_PERMISSION_DENIED", mounter.getObbMountingState("p"));
        listener.onObbStateChange("p", OnObbStateChangeListener.ERROR_INTERNAL);
        assertEquals("ERROR_INTERNAL", mounter.getObbMountingState("p"));
        // A code outside the known constants, such as 999, maps to UNKNOWN.
        listener.onObbStateChange("p", 999);
        assertEquals("UNKNOWN", mounter.getObbMountingState("p"));
    }

    @Test(expected = InternalError.class)
    public void failsWithoutStorageService() {
        new ObbMounter(new ContextWrapper(activity) {
            // A null storage service makes the constructor throw InternalError.
            @Override public Object getSystemService(String name) { return null; }
        });
    }
}
