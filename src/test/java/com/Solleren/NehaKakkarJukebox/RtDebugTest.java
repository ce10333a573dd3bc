package com.Solleren.NehaKakkarJukebox;
import static org.robolectric.Shadows.shadowOf;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
@RunWith(RobolectricTestRunner.class)
public class RtDebugTest {
    @Test
    public void t() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio476908 a = Host.start(false);
        String[] p = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Host.selectTrackMenu(a, 0, 2);
        System.out.println("DBG pend " + org.robolectric.util.ReflectionHelpers.getField(a, "pendingPermissionType") + "," + org.robolectric.util.ReflectionHelpers.getField(a, "pendingPermissionTrack")); System.out.println("DBG req " + shadowOf(a).getLastRequestedPermission().requestCode + " toast " + ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(2, p, new int[]{-1});
        Host.run();
        System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast());
        Host.selectTrackMenu(a, 0, 2);
        System.out.println("DBG pend " + org.robolectric.util.ReflectionHelpers.getField(a, "pendingPermissionType") + "," + org.robolectric.util.ReflectionHelpers.getField(a, "pendingPermissionTrack")); System.out.println("DBG req " + shadowOf(a).getLastRequestedPermission().requestCode + " toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(Host.app()).grantPermissions(p);
        a.onRequestPermissionsResult(2, p, new int[]{0});
        System.out.println("DBG started " + shadowOf(Host.app()).peekNextStartedService() + " toast " + ShadowToast.getTextOfLatestToast());
        Host.run();
        System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast());
    }
}
