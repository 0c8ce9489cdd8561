package com.jaltevo.app;

import android.app.Activity;

import org.json.JSONObject;

final class ApkUpdateChecker {
    private ApkUpdateChecker() {}

    interface Callback { void onResult(boolean updateAvailable); }

    static void compareIfNeeded(Activity activity, JSONObject v, Callback callback) {
        callback.onResult(false);
    }
}
