package com.selraren.mobile.jmvclibrary.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Path and file-content helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file name of a path or URL: the part after the last '/', without a URL's query or
     * fragment. "" for null.
     */
    public static String parsePath(String path) {
        if (path == null) {
            return "";
        }
        String name = path;
        if (name.contains("://")) {
            int cut = name.length();
            int query = name.indexOf('?');
            int fragment = name.indexOf('#');
            if (query >= 0) {
                cut = query;
            }
            if (fragment >= 0 && fragment < cut) {
                cut = fragment;
            }
            name = name.substring(0, cut);
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    /**
     * MD5 of the file's content as 32 lower-case hex chars; null if the file can't be read.
     */
    public static String getFileMD5Byte(String path) {
        if (path == null) {
            return null;
        }
        MessageDigest digest = Md5Util.newDigest();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return Md5Util.toHex(digest.digest());
    }
}
