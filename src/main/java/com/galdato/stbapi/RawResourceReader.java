package com.galdato.stbapi;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader
{
    /** Reads the file 'resId' and returns its content as a text string, line-ending characters will be converted to '\n' (Unix-style) */
    public static String readTextFile(Context context, int resId)
    {
        // An unknown resId throws Resources.NotFoundException here, before the try, so it is not
        // turned into null.
        InputStream rawInput = context.getResources().openRawResource(resId); 
        InputStreamReader input = new InputStreamReader(rawInput);
        BufferedReader reader = new BufferedReader(input);
        StringBuilder text = new StringBuilder();
        
        String line;
        try {
            // Every line gets a '\n', including the last. An empty resource gives "".
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
        return text.toString();
    }
}
