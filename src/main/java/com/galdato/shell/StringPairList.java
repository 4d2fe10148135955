package com.galdato.shell;

import java.util.ArrayList;

/** Name/value pairs that the native core hands to Java (service extras, for one). */
public class StringPairList {

    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> values = new ArrayList<String>();

    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public int size() { return names.size(); }

    public String getFirst(int i) { return names.get(i); }

    public String getSecond(int i) { return values.get(i); }

    /** A separate list with the same pairs, so later changes to one leave the other alone. */
    public StringPairList getCopy() {
        StringPairList copy = new StringPairList();
        for (int i = 0; i < size(); i++)
            copy.add(getFirst(i), getSecond(i));
        return copy;
    }

    /** Takes over the other list's pairs: a name already here gets the other's value. */
    public void merge(StringPairList other) {
        for (int i = 0; i < other.size(); i++) {
            int at = names.indexOf(other.getFirst(i));
            if (at >= 0)
                values.set(at, other.getSecond(i));
            else
                add(other.getFirst(i), other.getSecond(i));
        }
    }
}
