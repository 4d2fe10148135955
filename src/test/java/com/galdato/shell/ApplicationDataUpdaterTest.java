package com.galdato.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDataUpdaterTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FS.init(context);
        FS.mkdirsRE("/tmp");
    }

    private void installLaunchable(String pkg, String activity, String label) {
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "2.1";
        pi.firstInstallTime = 1_700_000_000_000L;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        pi.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = activity;
        ai.applicationInfo = pi.applicationInfo;
        pi.activities = new ActivityInfo[] {ai};
        spm.installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = ai;
        spm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    @Test
    public void writesTheLaunchableAppsWithTheirIconsAndTellsTheListener() throws Exception {
        installLaunchable("com.example.movies", "com.example.movies.Start", "Movies");
        final List<JSONObject> notified = new ArrayList<>();

        assertTrue(new ApplicationDataUpdater(context, (data, pkg) -> notified.add(data)).update(null));

        String json = FS.readTextFile("/tmp/applications/app_data.json");
        assertNotNull(json);
        JSONArray apps = new JSONObject(json).getJSONArray("applications");
        JSONObject movies = null;
        for (int i = 0; i < apps.length(); i++)
            if ("com.example.movies".equals(apps.getJSONObject(i).getString("package_name")))
                movies = apps.getJSONObject(i);
        assertNotNull(json, movies);
        assertEquals("Movies", movies.getString("caption"));
        assertEquals("com.example.movies.Start", movies.getString("activity"));
        assertEquals("2.1", movies.getString("version"));
        assertEquals(1_700_000_000L, movies.getLong("first_install_timestamp"));
        assertTrue(new FSFile("/flashdata/applications/icon_cache/icon_com.example.movies.png").getFile().length() > 0);
        assertEquals(new FSFile("/flashdata/applications/icon_cache/icon_com.example.movies.png").getAbsolutePath(), movies.getString("icon"));

        String md5 = FS.readTextFile("/tmp/applications/app_data.json.md5");
        assertEquals(ApplicationDataUpdater.getMd5(json.substring(0, json.lastIndexOf("\"generation_date\""))), md5);
        assertEquals(json, FS.readTextFile("/flashdata/applications/app_data.json"));
        assertEquals(1, notified.size());
        assertEquals(apps.length(), notified.get(0).getJSONArray("applications").length());
    }
}
