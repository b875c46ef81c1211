package com.pelvevik.autorun.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHashUtil {

    /**
     * Lower-case md5 hex of the file's content, read in chunks; null when it cannot be read.
     */
    public static String getFileHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                md5.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.e("FileHashUtil", "hash " + path + " failed: " + e);
            return null;
        }
    }

    /**
     * Null-safe comparison of two keys (hashes, urls): equal and not null.
     */
    public static boolean isSame(String a, String b) {
        return a != null && a.equals(b);
    }
}
