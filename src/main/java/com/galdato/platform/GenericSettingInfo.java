/*
 * Describes one selectable setting: its id, the resource name used for its label, its allowed
 * values, and defaultValueIndex, a position in values that the constructor stores without checking
 * its range.
 */
package com.galdato.platform;

public class GenericSettingInfo {
    public String id;
    public String translation; // name of resource string
    public GenericSettingValueInfo[] values;
    public int defaultValueIndex;

    public GenericSettingInfo(String id, String translation, GenericSettingValueInfo[] values, int defaultValueIndex) {
        this.id = id;
        this.translation = translation;
        this.values = values;
        this.defaultValueIndex = defaultValueIndex;
    }
}
