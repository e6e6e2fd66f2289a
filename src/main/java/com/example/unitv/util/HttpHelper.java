package com.example.unitv.util;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET, shared by the login routes and the sync workers. Any answer other than 2xx
 * is an IOException.
 */
public final class HttpHelper {
    private static final int TIMEOUT_MS = 15000;

    private HttpHelper() {
    }

    public static String get(String url) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = open(url)) {
            copy(in, body);
        }
        return body.toString(StandardCharsets.UTF_8.name());
    }

    /** Saves the file at url into dir under the last segment of its path, and returns it. */
    public static File download(String url, File dir) throws IOException {
        dir.mkdirs();
        File target = new File(dir, Uri.parse(url).getLastPathSegment());
        try (InputStream in = open(url); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        return target;
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            throw new IOException("HTTP " + code + " em " + url);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
