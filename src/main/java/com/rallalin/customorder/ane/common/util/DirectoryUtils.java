package com.rallalin.customorder.ane.common.util;

import java.io.File;

/**
 * ディレクトリユーティリティ
 */
public final class DirectoryUtils {

    private DirectoryUtils() {
    }

    /**
     * Deletes a file, or a folder with everything below it.
     *
     * @param file 削除対象
     * @return true when nothing of it is left
     */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
