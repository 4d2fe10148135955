/*
 * Holds one allowed value of a generic setting: its id and the resource name for its label.
 */
package com.galdato.platform;

public class GenericSettingValueInfo {
    public String id;
    public String translation; // name of resource string

    public GenericSettingValueInfo(String id, String translation) {
        this.id = id;
        this.translation = translation;
    }
}
