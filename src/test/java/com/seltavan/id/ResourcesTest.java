/*
 * Checks the packaged resources and manifest under Robolectric: the bundle identifier string, the
 * icon drawable and a non-empty raw message all resolve. The launcher intent for this package must
 * resolve to GameActivity, with the app name as its label and the icon as its icon.
 */
package com.seltavan.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void resourcesResolveAtRsIdsAndLabelTheLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.seltavan.id", context.getString(R.string.app_BundleIdentifier));
        assertNotNull(context.getDrawable(R.drawable.icon));
        try (InputStream message = context.getResources().openRawResource(R.raw.mc_message)) {
            // read() returns -1 on an empty stream, so this requires at least one byte.
            assertTrue(message.read() >= 0);
        }

        PackageManager packages = context.getPackageManager();
        // The intent is limited to this package, so only its own launcher activity can match.
        ResolveInfo launcher = packages.resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0);
        assertEquals(GameActivity.class.getName(), launcher.activityInfo.name);
        assertEquals(context.getString(R.string.app_name), launcher.loadLabel(packages).toString());
        assertEquals(R.drawable.icon, launcher.getIconResource());
    }
}
