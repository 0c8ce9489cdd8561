package com.jaltevo.app;

import org.json.JSONObject;

final class AppVersion {
    private AppVersion() {}

    static boolean isUpdateAvailable(JSONObject v) {
        return false;
    }
}
