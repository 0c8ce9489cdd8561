package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ForumServer;

/** Each test gets a fresh stand-in server in this process and the app's client pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected ForumServer server;
    protected ApiClient api;

    protected String[] serverArgs() { return new String[] {"0"}; }

    @Before
    public void startServer() throws Exception {
        server = ForumServer.start(serverArgs());
        api = ApiClient.get(RuntimeEnvironment.getApplication());
        api.setBaseUrl(server.baseUrl());
    }

    @After
    public void stopServer() { server.stop(); }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; last toast: " + toast());
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected static void waitForToast(String text) { waitFor(() -> text.equals(toast())); }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent of the activity that {@code from} asked for, after checking its class. */
    protected static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity that {@code from} asked for, as Android would, after checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) { return start(type, started(from, type)); }

    protected static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    protected static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Signs in through LoginActivity, reading the captcha from the server's log. */
    protected void login(String user) {
        LoginActivity login = start(LoginActivity.class, null);
        waitFor(() -> ((ImageView) login.findViewById(R.id.captcha_image)).getDrawable() != null);
        type(login, R.id.username, user);
        type(login, R.id.password, "secret");
        type(login, R.id.captcha, server.lastCaptcha());
        login.doLogin(null);
        waitFor(() -> api.getLoggedUid() > 0);
        // The MainActivity that the sign-in opens is taken off the started list, so next() sees what follows.
        while (shadowOf(login).getNextStartedActivity() != null);
    }
}
