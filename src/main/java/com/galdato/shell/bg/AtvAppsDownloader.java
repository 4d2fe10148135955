/*
 * Mirrors an app list and its icons from a remote host's get_file endpoint into local flash
 * storage, on a private background thread. resume and update end in synchronized methods that
 * replace any pending download task on that thread's handler with a fresh one. The task runs only
 * while resumed and reposts itself after 5 s when a pass reports failure. Each pass downloads the
 * remote app_data.json and stops if its checksum matches the stored one. Otherwise it stages the
 * json and checksum in temporary files, fetches every listed icon, renames the staged files into
 * place and writes a change-flag file.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.ApplicationDataUpdater;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtvAppsDownloader {
    private static String TAG = "galdato.bg.AtvAppsDl";

    /**
     * These are local paths, except that APPS_JSON_FILENAME is also sent as the remote path to
     * fetch; the downloaded copy is stored as ATV_APPS_JSON_FILENAME.
     */
    private static final String APPS_BASE_DIR = "/flashdata/applications";
    private static final String ATV_APPS_BASE_DIR = APPS_BASE_DIR;
    private static final String ICON_CACHE_DIR = APPS_BASE_DIR + "/icon_cache";
    private static final String ATV_ICON_CACHE_DIR = APPS_BASE_DIR + "/atv_icon_cache";
    private static final String ATV_APPS_JSON_FILENAME = ATV_APPS_BASE_DIR + "/atv_app_data.json";
    private static final String ATV_APPS_MD5_FILENAME = ATV_APPS_JSON_FILENAME + ".md5";

    private static final String APPS_JSON_FILENAME = APPS_BASE_DIR + "/app_data.json";

    public static final int CONNECT_TIMEOUT_MS = 1000;
    public static final int READ_TIMEOUT_MS = 1000;
    public static final int APP_READ_TIMEOUT_MS = 3000;
    public static final int APP_LIST_DOWNLOAD_ERROR_TIMEOUT_MS = 5000;

    private static final String EPFS_CHANGED_PATH = "/tmp/plugins/android_apps/update_epfs_if_needed_flag";

    /**
     * A single daemon thread with its own looper; every download pass runs on it, off the caller's
     * thread.
     */
    HandlerThread downloadThread = null;
    Handler downloadHandler = null;

    String atvHost;
    int atvPort;

    /**
     * Guarded by this object's lock; while it is false the task returns at once, and suspending
     * removes any queued run.
     */
    boolean resumed = false;
    long updates = 1;
    long handledUpdates = 0;
    private Runnable downloadAtvAppListRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isResumed())
                return;

            // A pass that returns false is retried after APP_LIST_DOWNLOAD_ERROR_TIMEOUT_MS (5000
            // ms), but only if still resumed; removing first keeps at most one copy queued.
            if (!doDownloadAtvAppList() && isResumed()) {
                downloadHandler.removeCallbacks(downloadAtvAppListRunnable);
                downloadHandler.postDelayed(downloadAtvAppListRunnable, APP_LIST_DOWNLOAD_ERROR_TIMEOUT_MS);
            }
        }
    };

    /**
     * These throttle IO error logging in doDownloadFile; doUpdateAppList resets the message so
     * that the first error after a new request is logged.
     */
    String lastDownloadError = null;
    long lastDownloadErrorTs = 0;

    /**
     * Result of one request: body is null on any failure, and a non-null conn must be released
     * through close, which nulls it so repeated calls do nothing.
     */
    public static class DlResult {
        ByteArrayOutputStream body;
        HttpURLConnection conn;
        public DlResult(ByteArrayOutputStream body, HttpURLConnection conn) {
            this.body = body;
            this.conn = conn;
        }

        public void close() {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
    };

    /**
     * Construction only starts the thread; no download runs until resume(true), because update
     * queues nothing while suspended.
     */
    public AtvAppsDownloader(String atvHost, int atvPort) {
        this.atvHost = atvHost;
        this.atvPort = atvPort;

        downloadThread = new HandlerThread("AtvAppsDl");
        downloadThread.setDaemon(true);
        downloadThread.start();
        downloadHandler = new Handler(downloadThread.getLooper());
    }

    private static void info(String fmt, Object...args) {
        Log.i(TAG, String.format(fmt, args));
    }
    private synchronized boolean isResumed() {
        return resumed;
    }

    /**
     * Returns whether the state changed; a call that repeats the current value does nothing, so
     * resuming twice does not queue a second pass.
     */
    private synchronized boolean setResumed(boolean resumed) {
        if (this.resumed == resumed) {
            return false;
        }

        this.resumed = resumed;

        if (!this.resumed) {
            info("suspended");
            downloadHandler.removeCallbacks(downloadAtvAppListRunnable);
        } else {
            info("resumed");
            doUpdateAppList();
        }
        return true;
    }

    /**
     * When resumed, a content update triggers a new pass at once; while suspended nothing is
     * queued, and the next resume starts a pass anyway.
     */
    private synchronized void setUpdated() {
        updates += 1;
        if (resumed) {
            doUpdateAppList();
        }
    }

    /**
     * Clearing lastDownloadError lets the next IO error be logged even if it repeats the previous
     * message within 30 s.
     */
    private synchronized void doUpdateAppList() {
        lastDownloadError = null;
        doUpdateAppListInternal();
    }

    /**
     * Removing before posting collapses repeated requests into one pending run; a pass that is
     * already executing is not interrupted, and the new run follows it.
     */
    private synchronized void doUpdateAppListInternal() {
        downloadHandler.removeCallbacks(downloadAtvAppListRunnable);
        downloadHandler.post(downloadAtvAppListRunnable);
    }

    /**
     * @return false if the download should be retried later
     */
    private boolean doDownloadAtvAppList() {
        // A directory that can't be created returns true, so no retry is scheduled; the next pass
        // comes only with the next resume or update.
        FSFile baseDir = new FSFile(ATV_APPS_BASE_DIR);
        if (!baseDir.isDirectory() && !FS.mkdirsRE(baseDir.getOrigPath())) {
            return true;
        }

        FSFile iconCacheDir = new FSFile(ATV_ICON_CACHE_DIR);
        if (!iconCacheDir.isDirectory() && !FS.mkdirsRE(iconCacheDir.getOrigPath())) {
            return true;
        }

        DlResult res = doDownloadFile(APPS_JSON_FILENAME);
        if (res.body == null) {
            res.close();
            return false;
        }

        String resString = new String(res.body.toByteArray(), StandardCharsets.UTF_8);
        FSFile md5File = new FSFile(ATV_APPS_MD5_FILENAME);
        FSFile tmpMd5File = new FSFile(ATV_APPS_MD5_FILENAME + ".tmp");
        FSFile jsonFile = new FSFile(ATV_APPS_JSON_FILENAME);
        FSFile tmpFile = new FSFile(ATV_APPS_JSON_FILENAME + ".tmp");

        // The checksum covers only the text before the last "generation_date" key, so a new
        // generation date alone is not a change; for example
        // {"applications":[],"generation_date":"x"} is hashed as {"applications":[], and text
        // without the key is hashed whole.
        int pos = resString.lastIndexOf("\"generation_date\"");
        String resStringMd5 = ApplicationDataUpdater.getMd5(pos == -1 ? resString : resString.substring(0, pos));

        // A stored md5 that reads as null counts as changed, so the data is downloaded and stored.
        String existingMd5 = FS.readTextFile(md5File, null);
        boolean isChanged = existingMd5 == null || !existingMd5.equals(resStringMd5);
        if (!isChanged) {
            res.close();
            info("dl: app data not changed");
            return true;
        }

        // Both files go to .tmp first. The real ones are replaced only after the icons are
        // fetched, json before md5, and the md5 only if every icon was fetched. If either rename
        // fails or an icon is missing, the stored md5 no longer matches the new data, so the next
        // run sees a change.
        boolean wroteAppData = FS.writeTextFile(tmpFile, resString, true, true);
        boolean wroteMd5 = FS.writeTextFile(tmpMd5File, resStringMd5, true, true);

        // A staging failure returns true, so no retry is scheduled; the stored md5 is untouched,
        // so the next pass repeats the work.
        if (!wroteAppData || !wroteMd5) {
            Log.w(TAG, "dl: error saving apps json + md5");
            res.close();
            return true;
        }

        List<String> iconUrls = appsJsonToIconPaths(resString);
        // Unparsable json also returns true, leaving the real json and md5 files unchanged.
        if (iconUrls == null) {
            Log.w(TAG, "dl: apps json can't be parsed");
            res.close();
            return true;
        }
        // An icon failure does not stop the loop or the json rename, but it keeps the md5 back and
        // the method returns false so a retry is scheduled.
        boolean hasErrors = false;
        // Closing disconnects the previous request (the app list, on the first iteration) before
        // res is reused.
        for (String url: iconUrls) {
            res.close();
            res = doDownloadFile(url);
            if (res.body == null) {
                hasErrors = true;
                continue;
            }

            // Icons are stored flat under ATV_ICON_CACHE_DIR, keyed only by the name taken from
            // their path.
            FSFile iconFile = new FSFile(url);
            String iconName = iconFile.getName();
            String cachedPath = OutlinedHelpers.join(ATV_ICON_CACHE_DIR + "/", iconName);
            byte[] bytes = res.body.toByteArray();
            // A failed write is only logged and does not set hasErrors, so it neither holds back
            // the md5 nor triggers a retry.
            if (FS.writeBinaryFileUsingTmp(cachedPath, bytes, true)) {
                info("dl: icon saved to %s", cachedPath);
            } else {
                Log.w(TAG, "dl: error saving icon to " + cachedPath);
            }
        }

        // When hasErrors is set, the md5 rename is skipped and renamed reflects only the json
        // rename, so the new json sits beside the old md5 and the next pass sees a change.
        boolean renamed = tmpFile.renameTo(jsonFile);
        if (!renamed) {
            Log.w(TAG, String.format("dl: rename(%s, %s) failed", tmpFile.getOrigPath(), jsonFile.getOrigPath()));
        } else if (!hasErrors) {
            renamed = tmpMd5File.renameTo(md5File);
            if (!renamed) {
                Log.w(TAG, String.format("dl: rename(%s, %s) failed",
                        tmpMd5File.getOrigPath(), md5File.getOrigPath()));
            }
        }

        if (renamed && !hasErrors) {
            info("dl: updated OK");
        } else {
            info("dl: update finished with errors");
        }

        // renamed is true here only when every attempted rename succeeded.
        if (renamed) {
            // Written whenever the json was replaced, including passes with icon errors.
            FS.writeTextFile(EPFS_CHANGED_PATH, "1", true, true);
        }

        res.close();
        // False only when an icon download failed, which makes the task retry in 5 s.
        return !hasErrors;
    }

    /**
     * Collects the non-empty icon paths listed in the apps json; null if it can't be parsed.
     */
    private List<String> appsJsonToIconPaths(String appsJson) {
        List<String> ids = new ArrayList<>();
        try {
            JSONObject objRoot = new JSONObject(appsJson);
            // A missing applications key yields an empty list rather than null, so the pass
            // fetches no icons and still renames the staged files.
            if (!objRoot.has("applications")) {
                return ids;
            }

            JSONArray appsArr = objRoot.getJSONArray("applications");
            // Entries that aren't objects, lack an icon, or have an empty icon are skipped.
            for(int i = 0; i < appsArr.length(); i++){
                Object appObj = appsArr.get(i);
                if (appObj instanceof JSONObject) {
                    JSONObject appCfg = (JSONObject)appObj;
                    if (!appCfg.has("icon")) {
                        continue;
                    }

                    String icon = appCfg.getString("icon");
                    if ("".equals(icon)) {
                        continue;
                    }

                    ids.add(icon);
                }
            }

        } catch (JSONException e) {
            // Any parse error, including an applications value that isn't an array, returns null
            // so the caller stops before fetching icons.
            Log.w(TAG, "Failed to parse atv app_data.json: " + e.getMessage());
            return null;
        }

        return ids;
    }

    private DlResult doDownloadFile(String path) {
        // The local path is placed into the path query parameter exactly as given.
        String url = String.format("http://%s:%d/get_file?path=%s", atvHost, atvPort, path);
        info("dl %s: URL %s", path, url);

        ByteArrayOutputStream baos = null;
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            URLConnection urlConnection = urlObj.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                Log.w(TAG, String.format("dl %s: unexpected connection type", path));
                return new DlResult(null, null);
            }

            conn = (HttpURLConnection)urlConnection;
            conn.setRequestProperty("Connection", "Keep-alive");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            // Reads use APP_READ_TIMEOUT_MS (3000 ms), and connecting may take up to
            // CONNECT_TIMEOUT_MS (1000 ms).
            conn.setReadTimeout(APP_READ_TIMEOUT_MS);
            conn.connect();

            int respCode = conn.getResponseCode();
            info("dl %s: responseCode: %d", path, respCode);
            // A non-200 body is read and discarded under the same 1 MiB cap. Errors while reading
            // it are ignored; HttpURLConnection usually throws from getInputStream on 4xx and 5xx.
            // conn is returned so the caller disconnects it.
            if (respCode != HttpURLConnection.HTTP_OK) {
                try (InputStream is = urlConnection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int bytes = 0;
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        bytes += n;
                        if (bytes > 1024 * 1024) {
                            Log.w(TAG, String.format("dl %s: max size exceeded", path));
                            conn.disconnect();
                            return new DlResult(null, null);
                        }
                    }
                } catch (Throwable e) {
                    // the error response body is only drained, failures here are ignored
                }
                return new DlResult(null, conn);
            }

            baos = new ByteArrayOutputStream(4096);

            try (InputStream is = urlConnection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int bytes = 0;
                int n;
                while ((n = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
                    bytes += n;
                    // The cap is checked after each chunk against 1024 * 1024 = 1048576 bytes, so
                    // a 1048577-byte body fails; the connection is dropped here, and the result
                    // carries no conn.
                    if (bytes > 1024 * 1024) {
                        Log.w(TAG, String.format("dl %s: max size exceeded", path));
                        conn.disconnect();
                        return new DlResult(null, null);
                    }
                }
            }
        } catch (IOException ex) {
            // The body is dropped, but conn, if it was opened, is returned for the caller to
            // close. A given message is logged at most once per 30 s of uptime, and a different
            // message is logged at once.
            baos = null;
            String errStr = ex.toString();
            long now = SystemClock.uptimeMillis();
            if (!errStr.equals(lastDownloadError) || now > lastDownloadErrorTs + 30 * 1000) {
                lastDownloadErrorTs = SystemClock.uptimeMillis();
                lastDownloadError = errStr;
                Log.w(TAG, String.format("dl %s: io error: %s", path, errStr));
            }
        }

        return new DlResult(baos, conn);
    }

    /**
     * Passes straight to setResumed: true starts a pass, false suspends and drops any queued run;
     * it returns whether the state changed.
     */
    public boolean resume(boolean onNotTv) {
        return setResumed(onNotTv);
    }

    public void update() {
        setUpdated();
    }
}
