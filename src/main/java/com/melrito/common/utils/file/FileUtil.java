package com.melrito.common.utils.file;

import java.io.File;

public class FileUtil {
    /**
     * 폴더 안의 파일들과 폴더를 지운다.
     */
    public static void deleteFolderInFiles(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolderInFiles(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }
}
