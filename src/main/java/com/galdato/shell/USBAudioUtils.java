package com.galdato.shell;

import android.app.Activity;

/**
 * Holds the activity that the native UI core's USB audio calls work with; MainActivity sets it in
 * onCreate.
 */
public class USBAudioUtils
{
    private static Activity activity;

    public static void init(Activity a)
    {
        activity = a;
    }
}
