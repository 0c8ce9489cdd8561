package com.jaltevo.app;

import android.app.Activity;

public class AppUpdateActivity extends Activity {
    static void open(Activity activity, String apkUrl) {
    }
}
