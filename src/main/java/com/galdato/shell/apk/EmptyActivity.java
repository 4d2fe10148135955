/*
 * Activity that finishes as soon as it is created, showing nothing.
 */
package com.galdato.shell.apk;

import android.app.Activity;
import android.os.Bundle;

public class EmptyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
