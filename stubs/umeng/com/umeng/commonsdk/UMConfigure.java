/*
 * Stand-in for the start of the Umeng analytics SDK (com.umeng.umsdk:common). The served AAR can't
 * run here: its classes are built for Android's dex, which the JVM refuses, and it needs a part
 * (com.umeng.umsdk:asms) that is only Android native code. An analytics service is not rebuilt:
 * this keeps the key and channel the app starts it with and logs one line; it sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    /** What the last start was given, null before any. */
    public static String appKey, channel;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
        Log.i("UMConfigure", "analytics started with key " + appKey + ", channel " + channel);
    }
}
