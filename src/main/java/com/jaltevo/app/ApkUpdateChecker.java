/*
 * The second look at the version answer, for when the names are equal or unclear: the server's
 * integer version_code against the installed package's versionCode, read from the PackageManager.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.json.JSONObject;

final class ApkUpdateChecker {
    private ApkUpdateChecker() {}

    interface Callback { void onResult(boolean updateAvailable); }

    /** 服务器未给出 version_code，或读不到本机版本号时，视为无更新 */
    static void compareIfNeeded(Activity activity, JSONObject v, Callback callback) {
        if (!v.has("version_code")) {
            callback.onResult(false);
            return;
        }
        int installed;
        try {
            // versionCode rather than getLongVersionCode, which needs API 28 (minSdk is 23)
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            callback.onResult(false);
            return;
        }
        callback.onResult(v.optInt("version_code", 0) > installed);
    }
}
