/*
 * Builds PrepareActivity from the packaged app and checks that the app name string, the activity's
 * manifest label and the launcher icon all resolve. Looking them up by their R ids works only when
 * the packaged resource table holds the ids R.java gives.
 */
package dev.alnerex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app as packaged from its manifest and resources. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void prepareActivityIsBuiltFromThePackagedManifest() throws Exception {
        PrepareActivity activity = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        assertEquals("Paper Cut", activity.getString(R.string.app_name));
        ActivityInfo info = activity.getPackageManager().getActivityInfo(
                activity.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals("Paper Cut", info.loadLabel(activity.getPackageManager()).toString());
        assertNotNull(activity.getResources().getDrawable(R.mipmap.ic_launcher, null));
    }
}
