/*
 * Serves as a base for types that write themselves as an object-literal string. Its static helpers
 * read JSON fields leniently, returning 0 or an empty string when a field is absent or cannot be
 * converted. Serializer builds the text from name:value pairs: the first add opens it, each later
 * add puts a comma first, and serialize closes it. For example, add("id", 5).add("name",
 * "x").serialize() yields { id:5, name:"x" }.
 */
package com.galdato.stbapi;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StbStruct
{
    public abstract String toStbApiString();

    public static int getInt(JSONObject obj, String name)
    {
        int result = 0;
        try
        {
            if (obj.has(name))
            {
                result = obj.getInt(name);
            }
        }
        catch (JSONException ignored) { }
        return result;
    }

    public static String getString(JSONObject obj, String name)
    {
        String result = "";
        try
        {
            if (obj.has(name))
            {
                result = obj.getString(name);
            }
        }
        catch (JSONException ignored) { }
        return result;
    }

    /**
     * Joins the elements' own strings with ", " between brackets. Null gives "[ ]", and elements a
     * and b give "[ a, b] " with a trailing space.
     */
    public static String toStbApiString(StbStruct [] array)
    {
        if (array == null)
            return "[ ]";

        StringBuilder builder = new StringBuilder("[ ");

        boolean first = true;
        for (StbStruct a : array)
        {
            if (!first)
                builder.append(", ");
            else
                first = false;

            builder.append(a.toStbApiString());
        }

        builder.append("] ");
        return builder.toString();
    }

    public static class Serializer
    {
        String prefix = "{ ";
        String suffix = " }";
        StringBuilder builder = null;

        private void onAdd()
        {
            if (builder == null)
            {
                builder = new StringBuilder();
                builder.append(prefix);
            }
            else
                builder.append(", ");
        }

        public Serializer add(String name, int value)
        {
            onAdd();
            builder.append(name);
            builder.append(":");
            builder.append(value);
            return this;
        }

        public Serializer add(String name, String value)
        {
            onAdd();
            builder.append(name);
            builder.append(":");
            // JSONObject.quote wraps the value in double quotes and escapes it; null is written as
            // an empty quoted string. Names are never quoted.
            builder.append(JSONObject.quote(value != null ? value : ""));
            return this;
        }

        public Serializer addQuoted(String name, String value)
        {
            onAdd();
            builder.append(name);
            builder.append(":");
            // The value is appended verbatim, with no quoting or escaping; null leaves nothing
            // after the colon.
            builder.append(value != null ? value : "");
            return this;
        }

        public String serialize()
        {
            // With no fields added, the result is the prefix and suffix alone, "{  }".
            if (builder == null)
                return prefix + suffix;
            else
            {
                builder.append(suffix);
                return builder.toString();
            }
        }
    }

}
