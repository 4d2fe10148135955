/*
 * Registers a broadcast receiver for the system dream start and stop actions as soon as it is
 * constructed. Each matching broadcast is forwarded to every registered listener. The listener set
 * is guarded by this object's monitor: add, remove and onReceive are synchronized, and the two
 * *Locked methods are reached with that lock held. Actions other than the two dream ones are
 * ignored.
 */
package com.galdato.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;

public class DreamWatcherImpl implements DreamWatcher {
   private static final String TAG = "galdato.DreamWatcherImpl";

   private BroadcastReceiver mReceiver = null;
   private IntentFilter mFilter;
   private Context mContext;

   /**
    * Being a set, it notifies a listener that was added twice only once per broadcast. Removing
    * that listener once drops it completely.
    */
   private HashSet<DreamWatcher.Listener> mListeners = new HashSet<DreamWatcher.Listener>();

   public DreamWatcherImpl(Context context) {
      mContext = context;

      mFilter = new IntentFilter("android.intent.action.DREAMING_STARTED");
      mFilter.addAction("android.intent.action.DREAMING_STOPPED");

      mReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            DreamWatcherImpl.this.onReceive(context, intent);
         }
      };

      // Broadcasts are received from this point on, so one that arrives before any listener is
      // added is only logged.
      mContext.registerReceiver(mReceiver, mFilter);
   }

   @Override
   public synchronized void addListener(Listener listener) {
      if (listener == null) {
         return;
      }

      mListeners.add(listener);
   }

   /**
    * Holding the lock while notifying means listeners run one broadcast at a time and never see
    * the set change mid-loop from another thread.
    */
   public synchronized void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("android.intent.action.DREAMING_STARTED".equals(action)) {
         onStartDreamingLocked();
      } else if ("android.intent.action.DREAMING_STOPPED".equals(action)) {
         onStopDreamingLocked();
      }
   }

   public void onStartDreamingLocked() {
      Log.i(TAG, "onStartDreaming");

      for (DreamWatcher.Listener listener : mListeners) {
         listener.onDreamStarted();
      }
   }

   public void onStopDreamingLocked() {
      Log.i(TAG, "onStopDreaming");

      for (DreamWatcher.Listener listener : mListeners) {
         listener.onDreamStopped();
      }
   }

   @Override
   public synchronized void removeListener(Listener listener) {
      if (listener == null) {
         return;
      }

      mListeners.remove(listener);
   }

}
