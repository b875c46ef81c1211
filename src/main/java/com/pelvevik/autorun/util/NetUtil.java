package com.pelvevik.autorun.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Network, request and signing helpers. Requests are plain HttpURLConnection calls that block the
 * calling thread; a failed request gives null.
 */
public class NetUtil {
    private static final String TAG = "NetUtil";
    private static final int TIMEOUT = 15000;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when the activity is null, finishing or destroyed, so its views must not be touched.
     */
    public static boolean isActivityFinished(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.e(TAG, "no launch intent for " + packageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * "k1=v1&k2=v2" in the map's order, without a leading "?". Values go in as they are when
     * charset is null (callers encode what needs it), else URL-encoded with that charset.
     */
    public static String buildQuery(Map<String, ?> params, String charset) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = String.valueOf(entry.getValue());
            sb.append(entry.getKey()).append('=')
                    .append(charset == null ? value : URLEncoder.encode(value, Charset.forName(charset)));
        }
        return sb.toString();
    }

    /**
     * Lower-case md5 hex of every value in ascending key order, each followed by separator, then
     * key: {a=1, b=} with "#" and "K" hashes "1##K". Values are signed exactly as stored.
     */
    public static String signParams(Map<String, ?> params, String key, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object value : new TreeMap<String, Object>(params).values()) {
            sb.append(value).append(separator);
        }
        return hashString(sb.append(key).toString());
    }

    public static String hashString(String text) {
        return hashBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lower-case md5 hex of the bytes.
     */
    public static String hashBytes(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Escapes the characters that cannot stand in a URL (blanks, non-ASCII, quotes, braces...);
     * reserved characters and existing %-escapes are kept.
     */
    public static String encodeUrl(String url) {
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=%");
    }

    public static String httpGet(String url) {
        return streamToString(openUrlStream(url));
    }

    /**
     * The body stream of a GET, or null when the request fails. The caller closes it.
     */
    public static InputStream openUrlStream(String url) {
        try {
            return open(url).getInputStream();
        } catch (IOException e) {
            Logger.e(TAG, "get failed: " + e);
            return null;
        }
    }

    public static String httpPost(String url, Map<String, ?> params) {
        return httpPost(url, params, "UTF-8");
    }

    /**
     * Posts params as a form body, URL-encoded with charset (as they are when it is null).
     */
    public static String httpPost(String url, Map<String, ?> params, String charset) {
        return httpPost(url, buildQuery(params, charset));
    }

    public static String httpPost(String url, String body) {
        try {
            HttpURLConnection conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            return streamToString(conn.getInputStream());
        } catch (IOException e) {
            Logger.e(TAG, "post failed: " + e);
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it; null for a null stream or a read error.
     */
    public static String streamToString(InputStream in) {
        byte[] data = readBytes(in);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Logger.e(TAG, "read failed: " + e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A response body as the callers parse it: without a leading byte-order mark or surrounding
     * blanks. Null stays null.
     */
    public static String decodeResponse(String body) {
        if (body == null) {
            return null;
        }
        return (body.startsWith("\uFEFF") ? body.substring(1) : body).trim();
    }

    public static boolean downloadFile(String url, String path) {
        InputStream in = openUrlStream(url);
        byte[] data = readBytes(in);
        if (data == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return writeFile(file, data);
    }

    private static boolean writeFile(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "write " + file + " failed: " + e);
            return false;
        }
    }

    /**
     * Saves text to a file in the app's private files directory.
     */
    public static boolean saveFile(Context context, String data, String fileName) {
        return writeFile(new File(context.getFilesDir(), fileName), data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Text of a file saved by saveFile, or null when there is none.
     */
    public static String readFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        try {
            return file.exists() ? streamToString(new FileInputStream(file)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The icon file as Base64 text, or null when the path is empty or the file is missing.
     */
    public static String getIconString(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            byte[] data = readBytes(new FileInputStream(path));
            return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * text in restColor with the characters from start to end in color.
     */
    public static SpannableString getColorSpan(String text, int start, int end, int color, int restColor) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(restColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(color), start, Math.min(end, text.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }
}
