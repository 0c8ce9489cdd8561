/*
 * The forum's mobile API over HTTP. A request goes to <base>api/mobile/index.php with module,
 * version and the query, runs on a background thread, and its callback runs on the main thread.
 * The session is the server's cookies, kept with the latest formhash, the signed-in name and uid,
 * the saved accounts and the server address in SharedPreferences, so they outlive a restart.
 */
package com.jaltevo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient {
    /** Used until a base address is saved through setBaseUrl. */
    static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    public interface Callback { void onResult(JSONObject json, Exception err); }
    public interface BytesCallback { void onResult(byte[] bytes, Exception err); }

    private static ApiClient instance;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api");
        t.setDaemon(true);
        return t;
    });

    private final Context app;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    private ApiClient(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("api", Context.MODE_PRIVATE);
    }

    /** One client for the application; a new application (a new process) gets a new one. */
    public static synchronized ApiClient get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new ApiClient(app);
        return instance;
    }

    public static JSONObject variables(JSONObject json) {
        return json == null ? null : json.optJSONObject("Variables");
    }

    public String getBaseUrl() { return prefs.getString("base_url", DEFAULT_BASE_URL); }

    /** The base address as given, ending in '/' so that requests and relative links resolve under it. */
    String getBaseFolder() {
        String base = getBaseUrl();
        return base.endsWith("/") ? base : base + "/";
    }

    public void setBaseUrl(String url) {
        prefs.edit().putString("base_url", url).apply();
    }

    public String getFormhash() { return prefs.getString("formhash", null); }
    public String getLoggedUsername() { return prefs.getString("username", null); }
    public void setLoggedUsername(String name) { prefs.edit().putString("username", name).apply(); }
    public int getLoggedUid() { return prefs.getInt("uid", 0); }
    public void setLoggedUid(int uid) { prefs.edit().putInt("uid", uid).apply(); }
    public void setServerVersionName(String name) { prefs.edit().putString("server_version", name).apply(); }
    /** The version name the server last answered in appversion, null until one is seen. */
    public String getServerVersionName() { return prefs.getString("server_version", null); }

    /** Forgets the session: cookies, formhash, and the signed-in name and uid. */
    public void clearCookies() {
        prefs.edit().remove("cookies").remove("formhash").remove("username").remove("uid").apply();
    }

    /** Keeps the signed-in account with its cookies among the saved accounts, one entry a uid. */
    public void saveCurrentAccount() {
        JSONArray accounts = new JSONArray(), saved = getSavedAccounts();
        try {
            for (int i = 0; i < saved.length(); i++) {
                if (saved.getJSONObject(i).optInt("uid") != getLoggedUid()) accounts.put(saved.get(i));
            }
            accounts.put(new JSONObject().put("uid", getLoggedUid()).put("username", getLoggedUsername())
                    .put("cookies", prefs.getString("cookies", "")));
        } catch (Exception ignored) {}
        prefs.edit().putString("accounts", accounts.toString()).apply();
    }

    /** The accounts saveCurrentAccount kept, each {uid, username, cookies}. */
    public JSONArray getSavedAccounts() {
        try {
            return new JSONArray(prefs.getString("accounts", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Makes a saved account the signed-in one: its cookies, name and uid; the old formhash is dropped. */
    public void switchAccount(JSONObject account) {
        prefs.edit().putString("cookies", account.optString("cookies")).remove("formhash")
                .putString("username", account.optString("username")).putInt("uid", account.optInt("uid")).apply();
    }

    public void get(String module, int version, Map<String, String> query, Callback cb) {
        request(module, version, query, null, cb);
    }

    public void post(String module, int version, Map<String, String> query, Map<String, String> form, Callback cb) {
        request(module, version, query, form, cb);
    }

    public void getBytes(String module, int version, Map<String, String> query, BytesCallback cb) {
        String url = url(module, version, query);
        String cookies = prefs.getString("cookies", "");
        EXECUTOR.execute(() -> {
            try {
                Response r = fetch(url, cookies, null);
                main.post(() -> { keepCookies(r.cookies); cb.onResult(r.body, null); });
            } catch (Exception e) {
                main.post(() -> cb.onResult(null, e));
            }
        });
    }

    /** A whole address (an image, an avatar), fetched without the session's cookies. */
    public void getUrlBytes(String url, BytesCallback cb) {
        EXECUTOR.execute(() -> {
            try {
                byte[] body = fetch(url, "", null).body;
                main.post(() -> cb.onResult(body, null));
            } catch (Exception e) {
                main.post(() -> cb.onResult(null, e));
            }
        });
    }

    private void request(String module, int version, Map<String, String> query, Map<String, String> form, Callback cb) {
        String url = url(module, version, query);
        String body = form == null ? null : encode(form);
        String cookies = prefs.getString("cookies", "");
        EXECUTOR.execute(() -> {
            try {
                Response r = fetch(url, cookies, body);
                main.post(() -> {
                    keepCookies(r.cookies);
                    JSONObject json;
                    try {
                        json = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        cb.onResult(null, e);
                        return;
                    }
                    JSONObject v = variables(json);
                    if (v != null && !v.optString("formhash").isEmpty()) {
                        prefs.edit().putString("formhash", v.optString("formhash")).apply();
                    }
                    cb.onResult(json, null);
                });
            } catch (Exception e) {
                main.post(() -> cb.onResult(null, e));
            }
        });
    }

    private String url(String module, int version, Map<String, String> query) {
        StringBuilder url = new StringBuilder(getBaseFolder()).append("api/mobile/index.php?module=")
                .append(module).append("&version=").append(version);
        if (query != null && !query.isEmpty()) url.append('&').append(encode(query));
        return url.toString();
    }

    private static String encode(Map<String, String> map) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    /** Merges the cookies a reply set into the kept ones; an empty value removes a cookie. */
    private void keepCookies(List<String> setCookies) {
        if (setCookies == null || setCookies.isEmpty()) return;
        Map<String, String> jar = new java.util.LinkedHashMap<>();
        for (String pair : prefs.getString("cookies", "").split("; ")) {
            int eq = pair.indexOf('=');
            if (eq > 0) jar.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        for (String header : setCookies) {
            String pair = header.split(";", 2)[0].trim();
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String value = pair.substring(eq + 1);
            if (value.isEmpty() || "deleted".equals(value)) jar.remove(pair.substring(0, eq));
            else jar.put(pair.substring(0, eq), value);
        }
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            if (cookies.length() > 0) cookies.append("; ");
            cookies.append(e.getKey()).append('=').append(e.getValue());
        }
        prefs.edit().putString("cookies", cookies.toString()).apply();
    }

    private static final class Response {
        byte[] body;
        List<String> cookies;
    }

    /** Runs on a background thread; a status outside 2xx is an IOException naming the code. */
    private static Response fetch(String url, String cookies, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            if (!cookies.isEmpty()) c.setRequestProperty("Cookie", cookies);
            if (form != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            Response r = new Response();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(h.getKey())) r.cookies = h.getValue();
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
                r.body = buffer.toByteArray();
            }
            return r;
        } finally {
            c.disconnect();
        }
    }
}
