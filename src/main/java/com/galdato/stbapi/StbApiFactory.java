/*
 * Exposes one JavaScript-callable method through the WebView bridge, which logs the call and
 * returns the init script supplied by the wrapped StbWebView.
 */
package com.galdato.stbapi;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class StbApiFactory
{
    private static final String TAG = "DuneStbApiFactory";

    private StbWebView view;

    public StbApiFactory(StbWebView view)
    {
        this.view = view;
    }

    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public String initializer()
    {
        Log.v(TAG, "initializer");
        return view.getInitJsScript();
    }
}
