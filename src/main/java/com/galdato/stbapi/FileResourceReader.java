package com.galdato.stbapi;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.FSFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FileResourceReader
{
    /** Looks the file up in the user config directory first, then in the firmware config directory.
     * Returns null if it is found in neither. **/
    public static String stbConfigFilePath(final String filename)
    {
        // The user directory is checked first, so a file there overrides the firmware file of the
        // same name.
        final FSFile userConfig = new FSFile(OutlinedHelpers.join("/config/", filename));
        if (userConfig.exists()) {
            return userConfig.getOrigPath();
        }

        final FSFile stbConfig = new FSFile(OutlinedHelpers.join("/firmware/config/", filename));
        if (stbConfig.exists()) {
            return stbConfig.getOrigPath();
        }

        return null;
    }

    /** Reads the first line of the file at 'filepath' and checks if it starts with '1';
     * returns false if any error occurs during the operation. **/
    public static boolean readBoolean(String filepath)
    {
        String result = readString(filepath);
        // The line is trimmed first, so leading spaces are ignored. Any other first character
        // gives false, such as "0", "true" or an empty line.
        return result != null && result.length() > 0 && result.charAt(0) == '1';
    }

    /** Reads one line from the file 'filepath'. If no line read returns null.
     * If getPath from FSFile instance provided in "filepath" argument failed - returns null. **/
    public static String readLine(String filepath)
    {
        if (filepath == null) {
            return null;
        }

        try {
            FSFile file = new FSFile(filepath);
            FileReader in = new FileReader(file.getPath());
            try (BufferedReader reader = new BufferedReader(in)) {
                // An empty file gives null. A missing or unreadable file reaches the catch and also
                // gives null.
                return reader.readLine();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads first line from the file at 'filepath' and returns it trimmed. **/
    public static String readString(String filepath)
    {
        String result = readLine(filepath);
        return result != null ? result.trim() : result;
    }

    /** Reads the file at 'filepath' and returns its content, line-ending characters will be converted to '\n' (Unix-style).
     * If getPath from FSFile instance provided in "filepath" argument failed - returns null. **/
    public static String readTextFile(String filepath)
    {
        StringBuilder text = new StringBuilder();
        try {
            FSFile file = new FSFile(filepath);
            FileReader in = new FileReader(file.getPath());
            try (BufferedReader reader = new BufferedReader(in)) {
                String line;
                // Every line gets a '\n', including the last, so a file without a final newline gains
                // one. An empty file gives "".
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * defaultValue is returned only when no config file is found. A file that exists but is empty
     * or unreadable gives null, not the default.
     */
    public static  String stbConfigString(String filename, String defaultValue) {
        String result = defaultValue;

        String filePath = stbConfigFilePath(filename);
        if (filePath != null) {
            result = readString(filePath);
        }

        return result;
    }
}
