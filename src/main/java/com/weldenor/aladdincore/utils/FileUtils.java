package com.weldenor.aladdincore.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * True when the MD5 of the file's content equals md5, given as hex text in either case. A
     * null md5 or an unreadable file gives false.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(md5.trim());
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot compute MD5 of " + file, e);
            return false;
        }
    }
}
