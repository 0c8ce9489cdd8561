package com.jaltevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.umeng.commonsdk.UMConfigure;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import stubs.ForumServer;

@Config(shadows = UpdateTest.RecordingSession.class)
public class UpdateTest extends Harness {
    /** Keeps what an install session is given (Robolectric's own drops the bytes). */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        static ByteArrayOutputStream written;
        static IntentSender committed;
        @Implementation protected OutputStream openWrite(String name, long offset, long length) { return written = new ByteArrayOutputStream(); }
        @Implementation protected void commit(IntentSender receiver) { committed = receiver; }
    }

    /** Restarts the stand-in with these start options and points the app at it. */
    private void serve(String... args) throws Exception {
        server.stop();
        server = ForumServer.start(args);
        api.setBaseUrl(server.baseUrl());
    }

    /** Opens MainActivity and waits for its version answer. */
    private MainActivity mainSeeing(String versionName) {
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> versionName.equals(api.getServerVersionName()));
        return main;
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static void tap(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionDownloadsAndCommitsInstall() throws Exception {
        byte[] apk = new byte[300_000];
        apk[7] = 1;
        String file = Files.write(Files.createTempFile("update", ".apk"), apk).toString();
        serve("0", "--version-name", "0.22", "--apk", file);
        MainActivity main = mainSeeing("0.22");
        server.busy(1);
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AppUpdateActivity update = next(main, AppUpdateActivity.class);
        waitFor(() -> text(update, R.id.update_status).startsWith("下载失败"));
        assertEquals("重试", text(update, R.id.update_action));

        update.findViewById(R.id.update_action).performClick();
        waitFor(() -> text(update, R.id.update_action).equals("安装"));
        assertEquals("100%", text(update, R.id.update_percent));
        update.findViewById(R.id.update_action).performClick();
        assertArrayEquals(apk, RecordingSession.written.toByteArray());
        assertNotNull(RecordingSession.committed);
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        serve("0", "--version-name", "0.22", "--force-update", "1", "--apk", "pom.xml");
        MainActivity main = mainSeeing("0.22");
        AlertDialog first = dialog();
        first.onBackPressed();
        assertTrue(first.isShowing());
        tap(first.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(AppUpdateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void olderNameNoDialogEqualNameHigherCodeDialog() throws Exception {
        serve("0", "--version-name", "0.3"); // 3 < 21, number by number
        mainSeeing("0.3");
        assertNull(dialog());
        serve("0", "--version-code", "22");
        mainSeeing("0.21");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("发现新版本 v22"));
    }

    @Test
    public void settingsFindsHigherCodeAndOpensDownloadOnlyWithApk() throws Exception {
        serve("0", "--version-code", "22");
        SettingsActivity settings = start(SettingsActivity.class, null);
        settings.findViewById(R.id.settings_update_button).performClick();
        waitForToast("发现新版本 v22");
        assertNull(shadowOf(settings).getNextStartedActivity());
        serve("0", "--version-code", "22", "--apk", "pom.xml");
        settings.findViewById(R.id.settings_update_button).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        started(settings, AppUpdateActivity.class);
    }

    @Test
    public void versionAnswerStartsAnalyticsWithItsKeyAndChannel() throws Exception {
        serve("0", "--umeng-key", "K1", "--umeng-channel", "C1");
        mainSeeing("0.21");
        assertEquals("K1", UMConfigure.appKey);
        assertEquals("C1", UMConfigure.channel);
    }

    @Test
    public void answeredAddressWithoutSlashSwitchesOnlyOnce() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        String address = "http://127.0.0.1:" + port;
        serve(String.valueOf(port), "--base-url", address);
        mainSeeing("0.21");
        assertEquals("已切换到服务器：" + address, toast());
        int toasts = ShadowToast.shownToastCount();
        api.setServerVersionName("");
        ListView list = mainSeeing("0.21").findViewById(R.id.list);
        waitFor(() -> list.getCount() > 0);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(address, api.getBaseUrl());
    }

    @Test
    public void changedBaseUrlReloadsSectionsFromIt() throws Exception {
        // The old address answers one section and one hot thread, and the version when let, naming the new address.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        old.setExecutor(Executors.newCachedThreadPool());
        old.createContext("/", ex -> {
            byte[] body = ("{\"Variables\":{\"base_url\":\"" + server.baseUrl() + "\",\"forumlist\":[{\"fid\":\"9\","
                + "\"name\":\"old\"}],\"data\":[{\"tid\":9,\"subject\":\"old\"}]}}").getBytes();
            if (ex.getRequestURI().getQuery().contains("appversion")) {
                try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        old.start();
        api.setBaseUrl("http://127.0.0.1:" + old.getAddress().getPort() + "/");
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.findViewById(R.id.list);
        main.findViewById(R.id.tab_hot).performClick();
        waitFor(() -> list.getCount() == 1);
        main.findViewById(R.id.tab_forums).performClick();
        waitFor(() -> list.getCount() == 2);
        answer.countDown();
        waitForToast("已切换到服务器：" + server.baseUrl());
        old.stop(0);
        waitFor(() -> list.getCount() > 2);
        main.findViewById(R.id.tab_hot).performClick();
        waitFor(() -> list.getCount() == 15);
    }

    @Test
    public void hiddenCirclesPostsThreads() throws Exception {
        serve("0", "--show-circles", "0");
        login("alice");
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.findViewById(R.id.tab_circles).getVisibility() == View.GONE);
        assertEquals("发帖", text(main, R.id.header_post));
        main.findViewById(R.id.header_post).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, NewThreadActivity.class);
    }
}
