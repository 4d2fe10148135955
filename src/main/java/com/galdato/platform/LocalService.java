/*
 * Declares a service-like lifecycle driven by its owner: create, start commands and destroy, plus
 * hooks for activity resume and pause.
 */
package com.galdato.platform;

import android.content.Context;
import android.content.Intent;

public interface LocalService {
    public void onCreate(Context context);
    public int onStartCommand(Intent intent, int flags, int startId);
    public void onDestroy();

   public void onActivityResumed();
   public void onActivityPaused();
}
