/*
 * Compares the server's version name with the app's own, number by number: "0.3" is older than
 * "0.21", "0.21.1" newer than "0.21". A part that is not a number counts as 0.
 */
package com.jaltevo.app;

import org.json.JSONObject;

final class AppVersion {
    private AppVersion() {}

    /** 与 AndroidManifest 的 versionName 一致 */
    static final String CURRENT = "0.21";

    /** 服务器的 version_name 比本机新时为 true */
    static boolean isUpdateAvailable(JSONObject v) {
        String[] server = v.optString("version_name", "").trim().split("\\.");
        String[] mine = CURRENT.split("\\.");
        for (int i = 0; i < Math.max(server.length, mine.length); i++) {
            int a = i < server.length ? number(server[i]) : 0;
            int b = i < mine.length ? number(mine[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
