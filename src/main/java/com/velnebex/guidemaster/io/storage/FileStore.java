/*
 * Static helpers that build file paths under baseDir, creating each subfolder on demand, and
 * delete files. initBaseDir must run first: until it sets baseDir, string concatenation puts the
 * text null at the start of every path.
 */
package com.velnebex.guidemaster.io.storage;

import android.os.Environment;

import com.velnebex.guidemaster.log.CrashLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileStore {

    public static String baseDir;
    public static String dirSuffix;
    public static String appDirName;
    /**
     * 在外置存储上的路径
     */
    public static String rootDir;
    public static String crashLogFormat;

    static {
        dirSuffix = ".dir";
        appDirName = "/GuideMaster/";
        rootDir = Environment.getExternalStorageDirectory() + appDirName;
        // The %s takes the version name and %d the timestamp, so 2.1 and 1000 give
        // qinger-crash-2.1-1000.log.
        crashLogFormat = "qinger-crash-%s-%d.log";
    }

    public static FileHandle getHeadImage(String fileName) {
        FileHandle fh = new FileHandle();
        File dir = new File(baseDir + "head_image/");
        if (!dir.exists())
            dir.mkdirs();
        fh.path = baseDir + "head_image/" + fileName;
        fh.exists = new File(fh.path).exists();
        return fh;
    }

    /**
     * Unlike the other builders it does not create the crash/ folder, so if that folder is absent
     * the FileOutputStream constructor throws FileNotFoundException.
     */
    public static FileHandle openCrashLog(String versionName, long timestamp) throws FileNotFoundException {
        String fileName = String.format(crashLogFormat, versionName, timestamp);
        FileHandle fh = new FileHandle();
        fh.path = baseDir + "crash/" + fileName;
        fh.stream = new FileOutputStream(fh.path);
        return fh;
    }

    public static File createTransitFile(String prefix, String suffix) throws Exception {
        File dir = new File(baseDir + "transit/");
        if (!dir.exists())
            dir.mkdirs();
        // createTempFile picks a unique name from prefix and suffix; a prefix shorter than three
        // characters makes it throw IllegalArgumentException.
        return File.createTempFile(prefix, suffix, dir);
    }

    public static boolean deleteFile(File file) {
        boolean flag = false;
        if ((file != null) && (file.delete()))
            flag = true;
        return flag;
    }

    public static FileHandle getApkHandle(String textName) {
        FileHandle fh = new FileHandle();
        File dir = new File(baseDir + "app/");
        if (!dir.exists())
            dir.mkdirs();
        // The .apk extension is appended here, so a name of game gives app/game.apk.
        fh.path = (baseDir + "app/" + textName + ".apk");
        fh.exists = new File(fh.path).exists();
        return fh;
    }

    public static File getImageCacheFile(String url) {
        File dir = new File(baseDir + "img_caches/");
        if (!dir.exists())
            try {
                dir.mkdirs();
            } catch (Exception e) {
                CrashLogger.logError("mkdirs error:" + e.getMessage());
            }
        // 缓存文件名取 url 的哈希值
        String fileName = String.valueOf(url.hashCode());
        // Two URLs with the same hashCode map to the same file, and a negative hash gives a name
        // starting with a minus sign.
        return new File(dir, fileName);
    }

    public static File toFile(String localPath) {
        return new File(localPath);
    }

    public static boolean deleteFilePath(String file) {
        boolean flag = false;
        File f = new File(file);
        if (f.exists() && f.delete())
            flag = true;
        return flag;
    }

    /**
     * The parameter shadows the static field, which is why the assignment below names
     * FileStore.baseDir. Given /sdcard, it creates that folder and /sdcard/GuideMaster/, then
     * stores and returns the latter. Only an IOException from starting the chmod command makes it
     * return null and leave the field unchanged.
     */
    public static String initBaseDir(String baseDir) {
        String str;
        File dir = new File(baseDir);
        if (!dir.exists())
            dir.mkdirs();
        String command = "chmod " + baseDir + " 777 && busybox chmod " + baseDir + " 777";
        try {
            Runtime.getRuntime().exec(command);
            str = baseDir + File.separator + "GuideMaster/";
            File appDir = new File(str);
            if (!appDir.exists())
                appDir.mkdirs();
            FileStore.baseDir = str;
            return str;
        } catch (IOException e) {
            str = null;
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Whether the delete worked is not reported; deleteFilePath does the same job and returns the
     * result.
     */
    public static void deleteFileAt(String path) {
        File file = new File(path);
        if (file.exists())
            file.delete();
    }
}
