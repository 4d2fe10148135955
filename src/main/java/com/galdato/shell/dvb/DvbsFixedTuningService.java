/*
 * Runs a background thread that keeps the provider tuned to one satellite and transponder, taken
 * from a small text file. The thread polls the file every 500 ms and acts whenever its
 * modification time changes. It then reads a position from the first line and a transponder URL
 * from the second, drops the previous satellite and lock, adds the new satellite and locks it.
 * onCreate loads native libraries before starting the thread, and onDestroy stops and joins it so
 * the final release completes first.
 */
package com.galdato.shell.dvb;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.NativeHelper;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A simple service that keeps tuning a single transponder
 * described by config file.
 */
public class DvbsFixedTuningService extends Service {

    private static final String TAG = "DvbsFixedTuningService";

    /**
     * Prefers the /config copy and falls back to /firmware/config; returns null when neither
     * exists.
     */
    public static FSFile getConfigFile() {
        FSFile file = new FSFile("/config/dvbs_fixed_tuning_config.txt");
        if (!file.exists()) {
            file = new FSFile("/firmware/config/dvbs_fixed_tuning_config.txt");
        }
        return file.exists() ? file : null;
    }

    private DvbsFixedTuningServiceThread dvbsFixedTuningServiceThread;

    private final IBinder mBinder = new LocalBinder();

    public class DvbsFixedTuningServiceThread extends Thread {

        /**
         * Starts at -1 so the first existing file is read; changes are noticed by timestamp only.
         */
        private long lastModified = -1L;
        private boolean hasLock = false;
        private int satelliteId = -1;
        /**
         * Written by onDestroy on another thread, and volatile so the loop sees the change.
         */
        private volatile boolean stopped = false;

        private DvbsFixedTuningServiceThread() {}

        @Override
        public void run() {
            DvbProvider dvbProvider = DvbProviderFactory.getDvbProvider();

            while (!stopped) {
                try {
                    while (true) {
                        FSFile file = DvbsFixedTuningService.getConfigFile();
                        // A missing or unchanged file leaves the current lock as it is.
                        if (file == null || file.lastModified() == lastModified) {
                            break;
                        }
                        // Recorded before parsing, so a malformed file is not retried until it
                        // changes again.
                        lastModified = file.lastModified();

                        {
                            BufferedReader reader = new BufferedReader(FS.reader(file));
                            int satellitePosition;
                            String transponderUrl;
                            try {
                                // On an empty file readLine gives null and parseInt throws
                                // NumberFormatException, which the catch below ignores. Since the
                                // release comes after parsing, the previous lock survives.
                                satellitePosition = Integer.parseInt(reader.readLine());
                                transponderUrl = reader.readLine();
                            } finally {
                                reader.close();
                            }

                            releaseLockAndSatellite(dvbProvider);

                            satelliteId = dvbProvider.addSatellite(satellitePosition);
                            hasLock = dvbProvider.lockTransponder(satelliteId, transponderUrl);
                            Log.i(TAG, "Lock status: " + hasLock + ".");
                        }
                        break;
                    }
                } catch (IOException e) {
                } catch (NumberFormatException e) {
                }
                try {
                    // Polls every 500 ms. An interrupt only cuts the wait short; the loop ends
                    // once stopped is set.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            releaseLockAndSatellite(dvbProvider);
        }

        /**
         * With DummyDvbProvider, addSatellite gives -1 and no lock is taken, so this calls
         * nothing.
         */
        private void releaseLockAndSatellite(DvbProvider dvbProvider) {
            if (hasLock) {
                dvbProvider.unlockTransponder();
                hasLock = false;
            }
            if (satelliteId != -1) {
                dvbProvider.removeSatellite(satelliteId);
                satelliteId = -1;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public synchronized void onCreate() {
        NativeHelper.loadNativeLibraries();

        dvbsFixedTuningServiceThread = new DvbsFixedTuningServiceThread();
        dvbsFixedTuningServiceThread.start();
    }

    @Override
    public synchronized void onDestroy() {
        Log.i(TAG, "Received destroy.");
        // The interrupt and join make onDestroy block until the thread has left its loop and
        // released the lock and satellite.
        dvbsFixedTuningServiceThread.stopped = true;
        dvbsFixedTuningServiceThread.interrupt();
        try {
            dvbsFixedTuningServiceThread.join();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {

        public DvbsFixedTuningService getService() {
            return DvbsFixedTuningService.this;
        }
    }

}
