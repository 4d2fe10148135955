/*
 * Collects optional browser launch settings and flattens them into a string of key=value pairs,
 * each followed by '&'. Every field starts at a sentinel, null for objects and -1 for ints, and
 * toString writes a pair only when the field differs from its sentinel.
 */
package com.galdato.stbapi;

import com.galdato.stbapi.enums.dunestbapi_screen_size;

public class BrowserConfig
{

    /**
     * Null or -1 means unset, so a setting whose real value is -1 cannot be carried through
     * toString.
     */
    public String url = null;
    public String userAgent = null;
    public dunestbapi_screen_size screenSize = null;
    public int overscan = -1;
    public int zoomLevel = -1;
    public String backgroundColor = null;
    public int webappKeys = -1;
    public int volumeHandler = -1;
    public String exitKeys = null;

    public BrowserConfig()
    {
    }

    public BrowserConfig(String url,
                         String userAgent,
                         dunestbapi_screen_size screenSize,
                         int overscan,
                         int zoomLevel,
                         String backgroundColor,
                         int webappKeys,
                         int volumeHandler,
                         String exitKeys)
    {
        this.url = url;
        this.userAgent = userAgent;
        this.screenSize = screenSize;
        this.overscan = overscan;
        this.zoomLevel = zoomLevel;
        this.backgroundColor = backgroundColor;
        this.webappKeys = webappKeys;
        this.volumeHandler = volumeHandler;
        this.exitKeys = exitKeys;
    }

    public BrowserConfig(String url)
    {
        this.url = url;
    }

    @Override
    public String toString()
    {

        // Pairs are written in fixed field order. For example, url "a" with zoomLevel 50 gives
        // "url=a&zoom=50&", and a config with nothing set gives an empty string.
        final StringBuilder commandLine = new StringBuilder();

        if (url != null) {
            commandLine.append("url=" + url + "&");
        }
        if (userAgent != null) {
            commandLine.append("userAgent=" + userAgent + "&");
        }
        if (screenSize != null) {
            commandLine.append("screenSize=" + screenSize + "&");
        }
        if (overscan != -1) {
            commandLine.append("overscan=" + overscan + "&");
        }
        // Key names differ from field names here: zoomLevel is written as zoom and backgroundColor
        // as background. All values are inserted as they are, with no escaping.
        if (zoomLevel != -1) {
            commandLine.append("zoom=" + zoomLevel + "&");
        }
        if (backgroundColor != null) {
            commandLine.append("background=" + backgroundColor + "&");
        }
        if (webappKeys != -1) {
            commandLine.append("webappKeys=" + webappKeys + "&");
        }
        if (volumeHandler != -1) {
            commandLine.append("volumeHandler=" + volumeHandler + "&");
        }
        if (exitKeys != null) {
            commandLine.append("exitKeys=" + exitKeys + "&");
        }

        return commandLine.toString();
    }
}
