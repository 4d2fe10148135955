/*
 * Holds a shortcut's url and return url, both null until assigned.
 */
package com.galdato.stbapi;

class ShortcutInfo
{
    public String url;
    public String returnUrl;

    public ShortcutInfo()
    {
        url = null;
        returnUrl = null;
    }
}
