/*
 * Downloads the update's APK from the apk_url the version answer gave, on a background thread,
 * into the app's own files, showing the percent. A failure offers 重试; a finished download offers
 * 安装, which writes the file into a framework PackageInstaller session and commits it. The
 * installer reports back through a PendingIntent to this screen (single top, so onNewIntent): a
 * request for the user's consent starts the installer's own screen, a failure is shown.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 版本更新：下载安装包并交给系统安装器 */
public class AppUpdateActivity extends Activity {

    /**
     * Every view change in this screen runs on the main thread, so the download thread posts its
     * progress and its result through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView statusView, percentView;
    private ProgressBar progressBar;
    private Button actionButton;
    private String apkUrl;
    /**
     * It is always the same name under getFilesDir(), and FileOutputStream truncates it, so each
     * download or retry replaces the earlier file and install reads only the latest one.
     */
    private File apkFile;

    static void open(Activity activity, String apkUrl) {
        Intent i = new Intent(activity, AppUpdateActivity.class);
        // onCreate reads this apk_url extra as the address to download.
        i.putExtra("apk_url", apkUrl);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        Ui.header(this, "版本更新");
        statusView = findViewById(R.id.update_status);
        progressBar = findViewById(R.id.update_progress);
        percentView = findViewById(R.id.update_percent);
        actionButton = findViewById(R.id.update_action);
        apkUrl = getIntent().getStringExtra("apk_url");
        apkFile = new File(getFilesDir(), "update.apk");
        download();
    }

    /**
     * The text is reset, the bar goes to 0% and the button is hidden, so a retry from failed()
     * starts from the same state as the first try.
     */
    private void download() {
        statusView.setText("正在下载新版本…");
        showPercent(0);
        actionButton.setVisibility(View.GONE);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                // Any status outside 2xx becomes an IOException, which the catch passes to
                // failed(), so the screen shows a message like 下载失败：HTTP 404.
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                // This is -1 when the server sends no length, and the percent below then stays at
                // 0.
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apkFile)) {
                    byte[] chunk = new byte[65536];
                    long done = 0;
                    int lastPercent = 0;
                    for (int n; (n = in.read(chunk)) != -1; ) {
                        out.write(chunk, 0, n);
                        done += n;
                        // Without a Content-Length the percent stays at 0 until the end.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // A post happens only when the whole percent changes, so the main thread
                        // gets at most about 100 updates. For example, a 10 MB file arrives in
                        // about 160 chunks of 64 KB.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            main.post(() -> showPercent(percent));
                        }
                    }
                }
                // This runs only after try-with-resources has closed the file, so the 安装 button
                // never reads a half-written APK.
                main.post(this::downloaded);
            } catch (Exception e) {
                main.post(() -> failed(e));
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "apk-download").start();
    }

    private void showPercent(int percent) {
        progressBar.setProgress(percent);
        percentView.setText(percent + "%");
    }

    /**
     * It shows 100 even when no length was known, and it replaces the button's retry listener with
     * one that installs.
     */
    private void downloaded() {
        showPercent(100);
        statusView.setText("下载完成");
        actionButton.setText("安装");
        actionButton.setOnClickListener(v -> install());
        actionButton.setVisibility(View.VISIBLE);
    }

    private void failed(Exception e) {
        statusView.setText("下载失败：" + e.getMessage());
        actionButton.setText("重试");
        actionButton.setOnClickListener(v -> download());
        actionButton.setVisibility(View.VISIBLE);
    }

    /** 把安装包写入 PackageInstaller 会话并提交，结果由安装器回传到本页 */
    private void install() {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        try {
            // MODE_FULL_INSTALL means the session holds the whole package, which is the entire APK
            // written below.
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apkFile);
                     OutputStream out = session.openWrite("update.apk", 0, apkFile.length())) {
                    byte[] chunk = new byte[65536];
                    for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
                    // fsync must run while the session stream is still open, so that every byte is
                    // on disk before commit.
                    session.fsync(out);
                }
                // SINGLE_TOP sends the installer's answer to this instance's onNewIntent. A fresh
                // instance would run onCreate and start downloading again.
                Intent result = new Intent(this, AppUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The installer fills in the status, so the PendingIntent must be mutable (a flag
                // required from API 31); its intent is explicit, as API 34 needs for a mutable one.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // The sessionId serves as the request code, so each session gets its own
                // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one with
                // the same code.
                session.commit(PendingIntent.getActivity(this, sessionId, result, flags).getIntentSender());
            }
            // This is reached only if the session was created, written and committed without an
            // IOException. Otherwise the catch shows a toast and the status text stays 下载完成.
            statusView.setText("正在安装…");
        } catch (IOException e) {
            Toast.makeText(this, "安装失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without a status counts as a failure, so it shows 安装失败 with whatever message
        // is present.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 系统要求用户确认：打开安装器的确认页
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // STATUS_SUCCESS leaves the text as 正在安装…; only statuses other than success and
            // pending user action reach this branch.
            statusView.setText("安装失败：" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
