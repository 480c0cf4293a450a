/*
 * Maps config names to "<name>.conf" files in the app's private "configs" folder and writes, lists
 * and deletes them, with writes going through StringSplitter as UTF-8.
 */
package com.brilalia.config;

import android.content.Context;

import com.brilalia.widget.StringSplitter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Config files "<name>.conf" in the app's "configs" folder. */
public class ConfigFiles {
    private static File getFolder(Context context) {
        return new File(context.getFilesDir(), "configs");
    }

    public static File getFile(Context context, String name) {
        return new File(getFolder(context), name + ".conf");
    }

    public static boolean exists(Context context, String name) {
        return getFile(context, name).exists();
    }

    public static void write(Context context, String name, String contents) throws IOException {
        // The folder may not exist yet. The mkdirs result is ignored because an existing folder
        // also returns false.
        getFolder(context).mkdirs();
        StringSplitter.writeFile(getFile(context, name), contents);
    }

    public static boolean delete(Context context, String name) {
        return getFile(context, name).delete();
    }

    public static File[] listFiles(Context context) {
        File[] files = getFolder(context).listFiles((dir, name) -> name.endsWith(".conf"));
        // Null when the folder is missing or unreadable; it becomes an empty array so callers can
        // loop without a check.
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    public static String configNameFromFileName(String fileName) {
        // Cuts the five-character ".conf" suffix, e.g. "home.conf" becomes "home".
        return fileName.substring(0, fileName.length() - 5);
    }
}
