package com.galdato.shell;

import android.os.Build;

public class Util
{
    /** The API level of the system the app runs on. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;
}
