package com.pelvevik.autorun.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Extracts the first .apk inside the zip (a .dpk package) into destDir and returns its path,
     * or null when there is none or extraction fails.
     */
    public static String unzipApk(File zip, String destDir) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".apk")) {
                    continue;
                }
                File dir = new File(destDir);
                dir.mkdirs();
                File apk = new File(dir, new File(entry.getName()).getName());
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                }
                return apk.getPath();
            }
        } catch (IOException e) {
            Logger.e("FileUtils", "unzip " + zip + " failed: " + e);
        }
        return null;
    }
}
