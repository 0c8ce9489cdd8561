/*
 * Uploads a byte array in two stages. First, upload asks the backend's circlemedia action for a
 * token, object key, upload address and final file URL. Then directUpload posts the bytes to that
 * address as a multipart form on a new background thread. Progress 0 is reported on the calling
 * thread before any request is made; later progress and the outcome are posted to the main looper.
 * On success the URL from the backend is returned, not anything parsed from the upload response.
 */
package com.jaltevo.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 七牛直传上传器：后端只签发上传凭证，文件字节直接上传到凭证给出的上传地址。
 */
final class QiniuUploader {
    private QiniuUploader() {}

    /** 上传回调。fileUrl=null 表示失败；error 给出说明。 */
    interface Callback { void onProgress(int percent); void onComplete(String fileUrl, Exception error); }

    static void upload(ApiClient api, String kind, String fileName, String mime, byte[] data, Callback callback) {
        int dot = fileName.lastIndexOf('.');
        // The extension is the text after the last dot, lower-cased, so "photo.PNG" gives "png".
        // "photo." or "photo" give an empty string, which falls back to "mp4" for kind "video" and
        // "jpg" otherwise.
        String ext = dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (ext.isEmpty()) ext = "video".equals(kind) ? "mp4" : "jpg";
        Map<String, String> form = new HashMap<>();
        form.put("act", "token");
        form.put("kind", kind);
        form.put("ext", ext);
        callback.onProgress(0);
        api.get("circlemedia", 1, form, (result, error) -> {
            JSONObject variables = ApiClient.variables(result);
            if (error != null || variables == null) {
                String fallback = result == null ? "未知错误" : result.optString("error", "无法获取上传凭证");
                // A transport error supplies the message first. Otherwise the result's "error"
                // text is used, with generic wording when the result is null or has no "error".
                callback.onComplete(null, new IOException(error == null ? fallback : error.getMessage()));
                return;
            }
            String token = variables.optString("token");
            String key = variables.optString("key");
            String uploadUrl = variables.optString("upload_url");
            String url = variables.optString("url");
            // Any empty value ends the upload with an error before any bytes are sent.
            if (token.isEmpty() || key.isEmpty() || uploadUrl.isEmpty() || url.isEmpty()) {
                callback.onComplete(null, new IOException("上传凭证不完整"));
                return;
            }
            directUpload(uploadUrl, token, key, fileName, mime, data, url, callback);
        });
    }

    private static void directUpload(String uploadUrl, String token, String key, String name, String mime,
                                     byte[] data, String fileUrl, Callback callback) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String boundary = "----XTQiniu" + System.currentTimeMillis();
                // Quotes are removed from the file name so the quoted filename value in the header
                // stays well formed.
                String prefix = "--" + boundary + "\r\n" + field("token", token) + "--" + boundary + "\r\n"
                        + field("key", key) + "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + name.replace("\"", "") + "\"\r\n"
                        + "Content-Type: " + mime + "\r\n\r\n";
                String suffix = "\r\n--" + boundary + "--\r\n";
                byte[] prefixBytes = prefix.getBytes("UTF-8");
                byte[] suffixBytes = suffix.getBytes("UTF-8");
                connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(600000);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The declared length must equal exactly the prefix, data and suffix bytes written
                // below. Fixed-length streaming sends the body unbuffered, so a mismatch makes the
                // request fail.
                connection.setFixedLengthStreamingMode((long) prefixBytes.length + data.length + suffixBytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(prefixBytes);
                    int written = 0; int lastPercent = 0;
                    while (written < data.length) {
                        int chunk = Math.min(65536, data.length - written);
                        output.write(data, written, chunk); written += chunk;
                        // Progress is capped at 99 until the server answers and is posted only
                        // when the whole percent changes. With 200000 bytes, the 64 KiB chunks
                        // give 32, 65, 98 and then 99. Empty data skips this loop entirely.
                        int percent = data.length == 0 ? 99 : Math.min(99, (int)(written * 100L / data.length));
                        if (percent != lastPercent) { lastPercent = percent; postProgress(callback, percent); }
                    }
                    output.write(suffixBytes);
                }
                int code = connection.getResponseCode();
                InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                String responseText = readFully(stream);
                if (code < 200 || code >= 300) {
                    // A JSON error body is reduced to its "error" field; a non-JSON body stays as
                    // raw text.
                    try { responseText = new JSONObject(responseText).optString("error", responseText); }
                    catch (Exception ignored) {}
                    throw new IOException("七牛上传失败（HTTP " + code + "）：" + responseText);
                }
                JSONObject rs = new JSONObject(responseText);
                // A response without "key" passes because the expected key is the default; only a
                // different key is rejected.
                if (!key.equals(rs.optString("key", key))) throw new IOException("七牛返回文件标识不一致");
                postProgress(callback, 100);
                new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(fileUrl, null));
            } catch (Exception error) {
                // Failures are also posted to the main looper, so onComplete always runs there,
                // and the connection is disconnected either way.
                new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(null, error));
            } finally { if (connection != null) connection.disconnect(); }
        }, "qiniu-direct-upload").start();
    }

    private static String field(String name, String value) {
        return "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }
    private static void postProgress(Callback cb, int p) { new Handler(Looper.getMainLooper()).post(() -> cb.onProgress(p)); }
    private static String readFully(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] temp = new byte[8192]; int read;
        while ((read = stream.read(temp)) != -1) buffer.write(temp, 0, read);
        return buffer.toString("UTF-8");
    }
}
