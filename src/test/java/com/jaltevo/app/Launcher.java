/*
 * The start: Robolectric is the app's host on this machine. The launcher stores the server address
 * given as its argument through ApiClient.setBaseUrl, launches MainActivity as Android would, runs
 * the main looper until its requests settle, prints the texts the screen shows and writes a PNG of
 * the screen to target/screen.png.
 */
package com.jaltevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public final class Launcher {
    public static void main(String[] args) {
        System.setProperty("jaltevo.server", args.length > 0 ? args[0] : ApiClient.DEFAULT_BASE_URL);
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void start() throws Exception {
            ApiClient.get(RuntimeEnvironment.getApplication()).setBaseUrl(System.getProperty("jaltevo.server"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = main.getWindow().getDecorView();
            print(root);
            // The status line hides itself once the sections show; its text still tells who is signed in where.
            System.out.println("status: " + ((TextView) main.findViewById(R.id.status)).getText());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
