/*
 * Sends a JPEG photo to a face-check server along with one query parameter, either an ID number or
 * a second-proof token, and reports the outcome on the main thread. Both public methods go through
 * one private post, which runs on a new thread, writes the file as the request body and reads the
 * reply with a helper that drains and closes a stream. After the request ends, the result is
 * posted to the main looper. An I/O error is logged and reported as success false with a null
 * JSON.
 */
package io.dcloud.H5E20CCC5.faceauth.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 人脸认证服务：把照片和身份证号（或二次认证的 token）发给人脸认证服务器，
 * 在主线程回调是否成功和服务器返回的 JSON
 */
public class FaceAuthService {
    private static final String TAG = "FaceAuthService";
    /**
     * 人脸认证服务器地址；可用系统属性 faceauth.url 指定
     */
    public static String serverUrl = System.getProperty("faceauth.url", "http://127.0.0.1:8180/");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void faceAuth(String sfzh, File file, FaceAuthCallback callback) {
        post("faceAuth", "sfzh", sfzh, file, callback);
    }

    public void checkSecondProofByFaceAuth(String token, File file, FaceAuthCallback callback) {
        post("checkSecondProofByFaceAuth", "token", token, file, callback);
    }

    private void post(String path, String key, String value, File file, FaceAuthCallback callback) {
        new Thread(() -> {
            boolean ok = false;
            String json = null;
            HttpURLConnection conn = null;
            try {
                // The path is appended to serverUrl as it is, so the base needs a trailing slash.
                // A null value is sent as an empty parameter, and URL encoding keeps characters
                // such as + or & in a token from splitting the query.
                URL url = new URL(serverUrl + path + "?" + key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "image/jpeg");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(read(new FileInputStream(file)));
                }
                int code = conn.getResponseCode();
                ok = code == HttpURLConnection.HTTP_OK;
                // A non-200 reply still returns its body from the error stream, so the caller can
                // read the server's message while success stays false.
                InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
                json = in == null ? null : new String(read(in), "UTF-8");
            } catch (IOException e) {
                Log.e(TAG, path, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Copied into final locals because the lambda posted to the main thread may only
            // capture effectively final values.
            final boolean success = ok;
            final String result = json;
            mainHandler.post(() -> callback.callback(success, result));
        }).start();
    }

    /**
     * Reads at most 4096 bytes per call until end of stream, then closes it: a 10,000-byte file
     * needs at least three reads, for example 4096, 4096 and 1808.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public interface FaceAuthCallback {
        void callback(boolean success, String json);
    }
}
