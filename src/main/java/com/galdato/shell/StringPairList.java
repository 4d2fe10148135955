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
}
