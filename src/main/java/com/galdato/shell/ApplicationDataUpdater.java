/*
 * Builds a JSON list of the launchable installed apps and caches each app's icon as a PNG. It
 * writes the list and its MD5 under /tmp, then copies both to flash storage. update takes a
 * class-wide lock and calls processUpdate, which passes every package through packageInfoToAppJson
 * (icons go through getAppIcon and saveImage) and then calls saveAppDataJson. saveAppDataJson
 * compares digests so that unchanged data is not rewritten. The listener receives the built
 * appData after an all-packages call or after any save, and a single-package call is always
 * followed by a full pass inside the same call.
 */
package com.galdato.shell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationDataUpdater {

    private final static String TAG = "ApplicationDataUpdater";
    /**
     * The JSON and its digest are written here first and copied to the flash paths afterwards,
     * while icons are written directly into the flash icon cache.
     */
    private final static String BASE_DIR = "/tmp/applications";
    private final static String FLASH_BASE_DIR = "/flashdata/applications";
    private final static String JSON_FILENAME = BASE_DIR + "/app_data.json";
    private final static String MD5_FILENAME = BASE_DIR + "/app_data.json.md5";
    private final static String FLASH_JSON_FILENAME = FLASH_BASE_DIR + "/app_data.json";
    private final static String FLASH_MD5_FILENAME = FLASH_BASE_DIR + "/app_data.json.md5";
    /**
     * saveAppDataJson writes "1" to this file on every save.
     */
    private final static String EPFS_CHANGED_PATH = "/tmp/plugins/android_apps/update_epfs_if_needed_flag";
    private static final String PACKAGE_TO_CHECK_SIG = "com.netflix.ninja";
    private static final String SIG_TO_KEEP = "308202b9308201a1a003020102020449abd252300d06092a864886f70d01010b0500300d310b3009060355040613025553301e170d3231303332393138343334305a170d3436303332333138343334305a300d310b300906035504061302555330820122300d06092a864886f70d01010105000382010f003082010a0282010100b598764de25d15596c69eb3dd157b0589fe1abcdb64d54a0fe6284a6f7977e4da15ebd2781cff081e7475592414c07dfc30469305c5bacd5c7185976b69c1260d65c265a39a3701fae4fe37085d3ac2cc92651eba9e0accdc5e66a231992fa268a9eecd4c06139b67e2746057333b147951c5411f481d3b772702ca146071240c5bf0e5c1ba58a106cde800d6e22a600cf324ed50b03090ab601cdc481b353042d7e4196ecb478a0594b8338ac50021bc5120215e718a24d0ecac500357c6c3e5c20a6c3e0947b4b26f83ba55727266b2c1efef81b1ce18b12e7f228e54486329724ea728d7235e11dc8d36d4fa70a6894c9b58ec305b595cb9e0ebfbea162470203010001a321301f301d0603551d0e04160414751e8a832f8aa8a8e30fbeff21415c98e32e62fa300d06092a864886f70d01010b050003820101009c2796c5ab54f93208cf5761b2fe60dc036d52d0079ce56dac22ea80dccb879c1b7a3fbce69461d5e500812c5d93abb5cd66195394a2cf6d85f9a5366884fda4340307d56787c4eb1a25966a458554420c3746ac236d403c01368d7b9c8f7e7df94fb9bc2e03da624c7823dcecfea1a0b113ed2d0b0c5a6fb6458d873534a1af0fbdc0f2cd937da1b0dc5fbf20f0f73047908792e1543b495aeff6410a43bf832d338ad84aa8a3922d8c5218684183d67e82e0862289120d9d238d50c523bdf3255a34541c85334db9935a2512f62cc818088550de1798428b31373369423c205e67ca9ddaf128e39ab4a86fd0e983085334904e79f2197734165d96cad50929";


    public interface Listener {
        void onInstalledApplicationsUpdated(JSONObject appData, String packageName);
    }

    /**
     * The lock is static, so updates are serialized across all updater instances and not only
     * within one.
     */
    private final static Object lock = new Object();

    private final PackageManager pm;
    private final SimpleDateFormat dateFormat;
    private final Listener listener;

    /**
     * These fields are replaced on each processUpdate; appData is the document that
     * saveAppDataJson serializes and that the listener receives.
     */
    private List<PackageInfo> packageInfos;
    private JSONObject appData;
    private String iconCacheDir;

    public ApplicationDataUpdater(Context context, Listener listener) {
        pm = context.getPackageManager();
        // The pattern produces timestamps with milliseconds and a numeric zone offset.
        // SimpleDateFormat is not thread-safe, and every use here runs under the lock taken in
        // update.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        iconCacheDir = FLASH_BASE_DIR + "/icon_cache";
        this.listener = listener;
    }

    /**
     * The flash icon cache is created only if the tmp base directory succeeded; false from either
     * makes processUpdate stop without asking for a retry.
     */
    private boolean createDirsIfNeeded() {
        boolean result;
        if (!FS.mkdirsRE(BASE_DIR))
            result = false;
        else
            result = FS.mkdirsRE(iconCacheDir);

        return result;
    }

    /**
     * Returns an empty string when the package has no launchable activity, and
     * packageInfoToAppJson then drops the package from the list.
     */
    private String getActivityClassName(String packageName) {
        // Hardcoded activity for the stock Google TV launcher.
        if (packageName.equals("com.google.android.tvlauncher"))
            return "com.google.android.tvlauncher.MainActivity";

        if (Util.SDK_INT >= 21)
            return getActivityClassNameV21(packageName);
        else
            return getActivityClassNameV1(packageName);
    }

    private String getActivityClassNameV1(String packageName) {
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        String name = "";

        if (intent != null) {
            ComponentName cn = intent.getComponent();
            name = cn.getClassName();
        }
        return name;
    }

    /**
     * Prefers the leanback launch intent and falls back to the regular launcher intent; if neither
     * exists the result is an empty string.
     */
    private String getActivityClassNameV21(String packageName) {
        String name = "";
        Intent intent = pm.getLeanbackLaunchIntentForPackage(packageName);

        if (intent != null) {
            ComponentName cn = intent.getComponent();
            name = cn.getClassName();
        } else {
            intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                ComponentName cn = intent.getComponent();
                name = cn.getClassName();
            }
        }

        return name;
    }

    /**
     * Walks the densities from highest to lowest. At the first density, an icon of at most 512 px
     * is returned whatever its size; at later densities only heights from 192 to 512 are returned.
     * Icons taller than 512 are kept, with the smallest one winning, and returned if no later
     * density lands in range. For example, heights 1024, 768, 512 return the 512 one, while 1024
     * followed only by heights under 192 returns the 1024 one.
     */
    private Drawable getAppIcon(ApplicationInfo ai) {
        int[] densities = new int[]{640, 480, 320, 240, 160, 120};
        Drawable drawable = null;
        Drawable smallestIcon = null;
        int smallestSizeInRange = 0;

        for (int density: densities) {
            try {
                drawable = getDrawableForDensity(pm.getResourcesForApplication(ai), ai.icon, density);
            } catch (Exception e) {
                drawable = null;
                warn("Error %s: getting icon for density %d: %s", ai.packageName, density, e.getMessage());
            }
            // A missing icon stops the search. With nothing kept yet, it falls through to the
            // package manager icon; otherwise the kept icon is returned.
            if (drawable == null)
                break;

            int iconHeight = drawable.getIntrinsicHeight();
            if (iconHeight <= 512 && (iconHeight >= 192 || smallestIcon == null))
                return drawable;

            // Once an icon is kept, only heights above 512 reach this point with a chance to
            // replace it; heights under 192 are neither returned nor kept.
            if (smallestIcon == null || iconHeight >= 192 && iconHeight < smallestSizeInRange) {
                smallestIcon = drawable;
                smallestSizeInRange = iconHeight;
            }
        }

        if (smallestIcon != null)
            return smallestIcon;

        // Reached only when the first density gave no icon, such as for resource id 0 or a failed
        // lookup. The code falls back to the package manager's icon and then to the system default
        // icon.
        drawable = null;
        try {
            drawable = pm.getApplicationIcon(ai);
        } catch (Exception e) {
            warn("getAppIcon error: %s", e.getMessage());
        }
        if (drawable == null) {
            info("getAppIcon [%s], getDefaultAppIcon!", ai.loadLabel(pm).toString());
            drawable = getDefaultAppIcon();
        }
        return drawable;
    }

    /**
     * Shrinks by an integer factor chosen from the shorter side: 4 at 1024 px or more, 2 at 512 or
     * more, otherwise 1. For example, 1024x768 has a short side of 768 and becomes 512x384.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        int rawHeight = drawable.getIntrinsicHeight();
        int rawWidth = drawable.getIntrinsicWidth();

        int minSide = Math.min(rawHeight, rawWidth);
        int scaleFactor = 1;

        if(minSide >= 1024) // Short edge is at least 1024px
            scaleFactor = 4; // Resize to a quarter in each dimension
        else if(minSide >= 512) // Short edge is at least 512px
            scaleFactor = 2; // Resize to half in each dimension

        Bitmap bitmap = Bitmap.createBitmap(rawWidth/scaleFactor, rawHeight/scaleFactor, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Two packages get fixed captions, and every other package uses its label from the package
     * manager.
     */
    private String getCaption(String packageName, ApplicationInfo ai) {
        if (packageName.equals("com.example.hdmirxdemo"))
            return "HDMI Input";
        if (packageName.equals("com.miracastsink"))
            return "Miracast";
        return ai.loadLabel(pm).toString();
    }

    private String getCurrentDateTime() {
        return dateFormat.format(System.currentTimeMillis());
    }

    private Drawable getDefaultAppIcon() {
        return getDrawableForDensity(Resources.getSystem(),
                android.R.mipmap.sym_def_app_icon,
                DisplayMetrics.DENSITY_XHIGH);
    }

    /**
     * Id 0 is not a valid resource id, so null is returned without a lookup.
     */
    private Drawable getDrawableForDensity(Resources res, int id, int density) {
        if (id == 0)
            return null;

        // From API 22 the call takes a theme argument, passed as null here; older levels use the
        // two-argument overload.
        if (Util.SDK_INT >= 22)
            return getDrawableForDensityV22(res, id, density);
        else
            return getDrawableForDensityV15(res, id, density);
    }

    private Drawable getDrawableForDensityV15(Resources res, int id, int density) {
        return res.getDrawableForDensity(id, density);
    }

    private Drawable getDrawableForDensityV22(Resources res, int id, int density) {
        return res.getDrawableForDensity(id, density, null);
    }

    /**
     * Produces the lowercase hex MD5 of the string's bytes in the default charset, padding each
     * byte to two digits (byte 0x0A becomes "0a"). Returns an empty string if MD5 is unavailable.
     */
    public static String getMd5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static void info(String text, Object... args) {
        String format = String.format(text, args);
        Log.i(TAG, format);
    }

    /**
     * Returns null for a package with no launch activity or on any exception, which leaves it out
     * of the list. Icons are regenerated only when packageName is null or names this package.
     * Otherwise an existing cached file is referenced as it is, and the icon field is an empty
     * string when no file exists.
     */
    private PackageToJsonResult packageInfoToAppJson(PackageInfo packageInfo, String packageName) {
        String name = getActivityClassName(packageInfo.packageName);
        if (name.equals("")) {
            return null;
        }

        Signature[] signatures = packageInfo.signatures;
        if (signatures != null) {
            int length = signatures.length;
        }

        boolean imageChanged = false;
        String imageFilename = "";
        JSONObject json;

        try {
            ApplicationInfo ai = packageInfo.applicationInfo;
            // The cache file name comes from the package name; com.example.app gives
            // icon_com.example.app.png in the flash icon cache.
            FSFile iconFile = new FSFile(String.format(iconCacheDir + "/icon_%s.png", packageInfo.packageName));
            String filename = iconFile.getAbsolutePath();

            if (packageName == null || packageName.equals(packageInfo.packageName)) {
                int result = saveImage(getAppIcon(ai), filename, packageInfo.packageName);
                // Use the icon path if the image was saved or is unchanged.
                if (result >= 0)
                    imageFilename = filename;
                // The image is new or updated; force saving the app data.
                if (result > 0)
                    imageChanged = true;
            } else {
                // Use the already generated image, if it exists, without regenerating it.
                if (iconFile.exists())
                    imageFilename = filename;
            }

            json = new JSONObject();
            json.put("caption", getCaption(packageInfo.packageName, ai));
            json.put("package_name", packageInfo.packageName);
            json.put("version", packageInfo.versionName);
            json.put("icon", imageFilename);
            json.put("activity", name);
            json.put("source_dir", ai.sourceDir);
            json.put("first_install_time", dateFormat.format(packageInfo.firstInstallTime));
            // The timestamp fields hold seconds, divided down from the platform's millisecond
            // values.
            json.put("first_install_timestamp", packageInfo.firstInstallTime / 1000);

            // The last-modified time comes from the APK file at sourceDir, not from package
            // metadata.
            FSFile f1 = new FSFile(ai.sourceDir);
            long lastModifiedTime = f1.lastModified();
            json.put("last_modified_time", dateFormat.format(lastModifiedTime));
            json.put("last_modified_timestamp", lastModifiedTime / 1000);
        } catch (Exception e) {
            warn("packageInfoToAppJson error: %s", e.getMessage());
            return null;
        }

        return new PackageToJsonResult(json, imageChanged);
    }

    /**
     * Returns false only when /tmp is not ready, which the timer task treats as postponed. Every
     * other outcome returns true, including failed directory creation.
     */
    private boolean processUpdate(String packageName) {
        if (!tmpIsReady()) {
            // Try again later.
            warn("/tmp not ready yet");
            return false;
        }
        if (!createDirsIfNeeded()) {
            // No reason to try again.
            warn("failed to create dirs");
            return true;
        }
        // One package list is fetched and reused for both passes, so the full pass after a
        // single-package pass sees the same packages.
        packageInfos = pm.getInstalledPackages(PackageManager.GET_SIGNATURES |
                PackageManager.GET_META_DATA);
        long t0, t1;
        String currentPackage = packageName;

        while (true) {
            t0 = System.nanoTime() / 1000;
            if (currentPackage == null)
                info("update: processing %d packages", packageInfos.size());
            else
                info("update: processing %d packages (single: %s)", packageInfos.size(), currentPackage);

            // When any icon file was rewritten, epfsChanged forces saveAppDataJson to write even
            // if the JSON digest matches, because an icon path string can stay the same while its
            // file changes.
            boolean epfsChanged = false;
            JSONArray apps = new JSONArray();

            for (PackageInfo packageInfo: packageInfos) {
                PackageToJsonResult convertResult = packageInfoToAppJson(packageInfo, currentPackage);
                if (convertResult != null) {
                    apps.put(convertResult.app);
                    if (convertResult.imageChanged)
                        epfsChanged = true;
                }
            }

            t1 = System.nanoTime() / 1000;
            info("update: got %d apps in %.1fs", apps.length(), (t1 - t0) / 1000000.);

            appData = new JSONObject();
            try {
                appData.put("applications", apps);
                appData.put("generation_date", getCurrentDateTime());
            } catch (JSONException e) {
                warn("json error: %s", e.getMessage());
            }
            // The function returns 1 if the data have been saved, 0 if unchanged and -1 on error.
            int needToNotify = saveAppDataJson(epfsChanged);
            // Notify when all packages have been requested (packageName == null)
            // or when there are some changes.
            if ((packageName == null) || (needToNotify == 1)) {
                try {
                    if (listener != null) {
                        listener.onInstalledApplicationsUpdated(appData, currentPackage);
                    }
                } catch (Throwable t) { /* Do nothing. */ }
            }

            // If currentPackage != null, that means that we processed a
            // single package, now we have to process all packages
            // to find out if something else has changed in between
            // because of this change.
            if (currentPackage == null)
                break;
            currentPackage = null;
        }

        return true;
    }

    /**
     * Everything from the last "generation_date" key onward is left out of the digest, so a new
     * timestamp alone does not count as a change. Returns 1 after writing, 0 when the stored
     * digest matches, and -1 when appData is null or any write or copy throws.
     */
    private int saveAppDataJson(boolean applyForced) {
        if (appData == null)
            return -1;

        try {
            String content = appData.toString(2);
            String md5Content;
            int index = content.lastIndexOf("\"generation_date\"");
            if (index == -1)
                md5Content = content;
            else
                md5Content = content.substring(0, index);

            String md5 = getMd5(md5Content);

            boolean dataModified;
            if (applyForced) {
                info("update: data update forced, saving app_data.json");
                dataModified = true;
            } else {
                String deviceMD5 = FS.readTextFile(MD5_FILENAME);
                // A missing digest file reads as null and counts as changed, so the first run
                // saves.
                dataModified = deviceMD5 == null || !deviceMD5.equals(md5);
                if (!dataModified) {
                    return 0;
                }
                info("update: data changed, saving app_data.json");
            }

            // Steps run in order: the JSON, its digest, the marker, then the two flash copies. A
            // failure throws straight to the -1 return, and the later steps do not run.
            saveToFile(content, JSON_FILENAME);
            saveToFile(md5, MD5_FILENAME);
            saveToFile("1", EPFS_CHANGED_PATH);

            FS.copyUsingTmp(new FSFile(JSON_FILENAME), new FSFile(FLASH_JSON_FILENAME));
            FS.copyUsingTmp(new FSFile(MD5_FILENAME), new FSFile(FLASH_MD5_FILENAME));
            return 1;
        } catch (Exception e) {
            warn("update: error saving app_data.json: %s", e.getMessage());
        }

        return -1;
    }

    /**
     * Returns 1 when a new PNG was written, 0 when the encoded bytes equal the existing file, and
     * -1 for a null drawable, an empty encoding or any exception. New bytes go to the file from
     * getTmpFile, which is made readable by everyone and then renamed onto the target.
     */
    private int saveImage(Drawable drawable, String filename, String packageName) {
        FSFile actualFile = new FSFile(filename);
        FSFile file = actualFile.getTmpFile();
        ByteArrayOutputStream bytesOutputStream;
        int result = 1;

        FileOutputStream out = null;

        try {
            Bitmap bitmap = drawable != null ? getBitmapFromDrawable(drawable): null;

            if (bitmap != null) {
                bytesOutputStream = new ByteArrayOutputStream(100000);
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytesOutputStream);
                byte[] bb = bytesOutputStream.toByteArray();
                if (bb.length == 0) {
                    result = -1; // error
                    warn("saveImage: (%s) invalid zero-size bitmap", packageName);
                } else {
                    if (FS.byteArrayEqualsToFile(bb, actualFile, 16384)) {
                        result = 0; // image unchanged
                    } else {
                        out = FS.outputStream(file);
                        out.write(bb);
                        out.close();
                        file.setReadable(true, false);
                        file.renameTo(actualFile);
                        info("saveImage: (%s) image saved with size %d", packageName, bb.length);
                    }
                }
            } else {
                result = -1; // error
                warn("saveImage: (%s) can not get bitmap", packageName);
            }
        } catch(Exception e) {
            result = -1; // error
            warn("saveImage (%s) error: %s", packageName, e.getMessage());
            // After a failure, an opened stream is closed and its temp file deleted.
            if (out != null) {
                try {
                    out.close();
                    file.delete();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    private void saveToFile(String text, String filename) throws Exception {
        if (!FS.writeTextFileUsingTmp(filename, text, true))
            throw new Exception("writeTextFile() failed");
    }

    /**
     * Checks both the path and its canonical form, so a /tmp that resolves to a missing location
     * counts as not ready.
     */
    private boolean tmpIsReady() {
        FSFile tmpDir = new FSFile("/tmp");
        boolean ready = false;
        try {
            ready = tmpDir.exists() && tmpDir.getFile().getCanonicalFile().exists();
        } catch (IOException ex) {
            ready = false;
        }

        return ready;
    }

    private static void warn(String text, Object... args) {
        String format = String.format(text, args);
        Log.w(TAG, format);
    }

    /**
     * The static lock makes overlapping timer runs and other callers wait until the running update
     * finishes.
     */
    public boolean update(String packageName) {
        synchronized (lock) {
            return processUpdate(packageName);
        }
    }

    /**
     * Pairs one app's JSON with whether its icon file was rewritten; processUpdate folds the flag
     * into epfsChanged.
     */
    public static class PackageToJsonResult {
        JSONObject app;
        boolean imageChanged;

        public PackageToJsonResult(JSONObject app, boolean imageChanged) {
            this.app = app;
            this.imageChanged = imageChanged;
        }
    }
}
