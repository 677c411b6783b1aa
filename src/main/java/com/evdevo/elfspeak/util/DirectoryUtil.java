/*
 * Static file-system helpers: creating folders, deleting files or folder trees, summing file sizes
 * and turning byte counts into short text. Deleting and sizing walk a folder tree by calling
 * themselves for each child directory.
 */
package com.evdevo.elfspeak.util;

import java.io.File;
import java.util.Locale;

public class DirectoryUtil {

    /**
     * Returns true when the folder already exists or was made; withParents also creates missing
     * parents, and without it a missing parent makes the call fail.
     */
    public static boolean ensureDirectory(String path, boolean withParents) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            return true;
        }
        return withParents ? dir.mkdirs() : dir.mkdir();
    }

    /**
     * Deletes everything inside the folder, and the folder itself when isDeleteFolder is true.
     * False when the path does not exist or a delete fails.
     */
    public static boolean deleteFolder(String path, Boolean isDeleteFolder) {
        File folder = new File(path);
        if (!folder.exists()) {
            return false;
        }
        boolean deleted = true;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Using &= instead of returning early keeps deleting the remaining children after
                // a failure while still recording it; subfolders are always removed along with
                // their contents.
                deleted &= child.isDirectory() ? deleteFolder(child.getPath(), true) : child.delete();
            }
        }
        if (isDeleteFolder) {
            deleted &= folder.delete();
        }
        return deleted;
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false for a missing path or a folder, which this method never deletes.
        return file.isFile() && file.delete();
    }

    /**
     * Bytes of all files below the folder, recursively; 0 for a missing folder.
     */
    public static long getFolderSize(File folder) {
        return sizeOf(folder, true);
    }

    /**
     * Bytes of the files directly in the folder; 0 for a missing folder.
     */
    public static long getCurrentFolderSize(File folder) {
        return sizeOf(folder, false);
    }

    private static long sizeOf(File folder, boolean recursive) {
        long size = 0;
        // listFiles returns null for a missing path or a plain file, which gives a size of 0.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    size += child.length();
                } else if (recursive) {
                    // Only children that are not files are recursed into.
                    size += sizeOf(child, true);
                }
            }
        }
        return size;
    }

    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches GB: 1536 becomes 1.5
        // and prints "1.50KB", while 2<<40 stops at GB as "2048.00GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
