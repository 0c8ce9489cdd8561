package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends Harness {
    /** The member the server sees on the client's next request ("" for none). */
    private String whoAmI() {
        JSONObject[] reply = new JSONObject[1];
        api.get("forumindex", 1, null, (json, err) -> reply[0] = json);
        waitFor(() -> reply[0] != null);
        return ApiClient.variables(reply[0]).optString("member_username");
    }

    private SettingsActivity settingsFrom(MainActivity main) {
        main.findViewById(R.id.btn_settings).performClick();
        return next(main, SettingsActivity.class);
    }

    @Test
    public void changedAddressLoadsSectionsAndEmptyIsRefused() {
        String good = api.getBaseUrl(), dead = "http://127.0.0.1:9/";
        api.setBaseUrl(dead);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> text(main.get(), R.id.status).startsWith("加载失败"));
        main.get().findViewById(R.id.btn_settings).performClick();
        main.pause();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        assertEquals(dead, text(settings.get(), R.id.base_url));
        type(settings.get(), R.id.base_url, " ");
        settings.pause();
        assertEquals("服务器地址不能为空，未保存", toast());
        assertEquals(dead, api.getBaseUrl());

        settings.resume();
        type(settings.get(), R.id.base_url, good);
        settings.pause().stop().destroy();
        main.resume();
        ListView list = main.get().findViewById(R.id.list);
        waitFor(() -> list.getCount() > 0);
        assertEquals(good, api.getBaseUrl());
    }

    @Test
    public void switchesBackToFirstAccount() {
        login("alice");
        SettingsActivity settings = settingsFrom(start(MainActivity.class, null));
        settings.findViewById(R.id.settings_add_account).performClick();
        started(settings, LoginActivity.class);
        login("bob");

        settings = settingsFrom(start(MainActivity.class, null));
        assertEquals("已登录：bob · UID 2", text(settings, R.id.account_info));
        ViewGroup rows = settings.findViewById(R.id.settings_account_list);
        assertEquals("UID 2 · 当前账号", ((TextView) rows.getChildAt(1).findViewById(R.id.sub)).getText().toString());
        rows.getChildAt(0).performClick();
        MainActivity main = next(settings, MainActivity.class);
        waitFor(() -> text(main, R.id.status).startsWith("已登录：alice"));
        assertEquals("alice", whoAmI());
    }

    @Test
    public void signOutForgetsSession() {
        login("alice");
        SettingsActivity settings = settingsFrom(start(MainActivity.class, null));
        assertEquals("已登录：alice · UID 1", text(settings, R.id.account_info));
        settings.findViewById(R.id.btn_logout).performClick();
        assertEquals("未登录", text(settings, R.id.account_info));
        assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());
        assertEquals("", whoAmI());
    }
}
