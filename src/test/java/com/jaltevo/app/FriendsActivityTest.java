/*
 * Tests the friends screen: pending requests in requests_box, friends in the list, search by name
 * leading to a profile, and the redirect when signed out. The first test builds its state across
 * three accounts on one server. alice and a newly registered carol each ask bob to be friends
 * through his profile, and bob approves alice from hers. So bob's screen shows carol as pending
 * and alice as a friend. Accounts are switched by clearing the client's cookies before the next
 * sign-in or registration.
 */
package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FriendsActivityTest extends Harness {
    /** Opens FriendsActivity from the main screen's contacts button. */
    private FriendsActivity open() {
        MainActivity m = start(MainActivity.class, null);
        m.findViewById(R.id.btn_contacts).performClick();
        return next(m, FriendsActivity.class);
    }

    /** Taps the profile's friend button once it reads label, and waits for the toast. */
    private static void tapAdd(ProfileActivity p, String label, String toast) {
        // Waits for the label first, since the button only shows the matching action once the
        // profile has loaded. Resetting the toasts keeps an earlier toast with the same text from
        // ending the wait.
        waitFor(() -> text(p, R.id.pf_add).equals(label));
        ShadowToast.reset();
        p.findViewById(R.id.pf_add).performClick();
        waitForToast(toast);
    }

    /** Waits until from has started an activity of the given type, and starts it. */
    private static <T extends Activity> T await(Activity from, Class<T> type) {
        waitFor(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && type.getName().equals(i.getComponent().getClassName());
        });
        return next(from, type);
    }

    private static void requestBob() {
        tapAdd(start(ProfileActivity.class, new Intent().putExtra("uid", 2)), "申请加好友", "已申请，等待对方通过");
    }

    @Test
    public void seesRequestAndFriendAndApproves() {
        login("alice");
        requestBob();
        api.clearCookies();
        RegisterActivity r = start(RegisterActivity.class, null);
        // The captcha image must load first so that server.lastCaptcha matches the captcha this
        // screen asked for.
        waitFor(() -> ((ImageView) r.findViewById(R.id.register_captcha_image)).getDrawable() != null);
        type(r, R.id.register_username, "carol");
        type(r, R.id.register_email, "carol@example.com");
        type(r, R.id.register_password, "pw");
        type(r, R.id.register_password2, "pw");
        type(r, R.id.register_captcha, server.lastCaptcha());
        r.doRegister(null);
        // carol is the third account, after alice (uid 1) and bob (uid 2).
        waitFor(() -> api.getLoggedUid() == 3);
        requestBob();
        api.clearCookies();
        login("bob");
        tapAdd(start(ProfileActivity.class, new Intent().putExtra("uid", 1)), "通过好友申请", "已通过，已加为好友");

        FriendsActivity f = open();
        LinearLayout box = f.findViewById(R.id.requests_box);
        ListView list = f.findViewById(R.id.list);
        // bob should see one pending request, from carol, and one friend, alice.
        waitFor(() -> box.getChildCount() == 1 && list.getCount() == 1);
        assertEquals("carol", ((TextView) box.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("alice", ((JSONObject) list.getItemAtPosition(0)).optString("username"));
        assertEquals(View.GONE, f.findViewById(R.id.empty).getVisibility());
        box.getChildAt(0).performClick();
        tapAdd(next(f, ProfileActivity.class), "通过好友申请", "已通过，已加为好友");
        // onResume is called directly to reload the lists, as on a return from the profile.
        f.onResume(); // back on the list
        // Approving carol empties and hides the request box and brings bob's friends to two.
        waitFor(() -> list.getCount() == 2 && box.getVisibility() == View.GONE);
    }

    @Test
    public void findsMemberByName() {
        login("alice");
        FriendsActivity f = open();
        // alice has no friends yet, so the empty view shows; the padded mixed-case " Bob " still
        // finds bob, uid 2.
        waitFor(() -> f.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        type(f, R.id.search_keyword, " Bob ");
        f.findViewById(R.id.btn_search).performClick();
        ProfileActivity p = await(f, ProfileActivity.class);
        assertEquals(2, p.getIntent().getIntExtra("uid", 0));
        assertEquals("bob", text(p, R.id.header_title));
    }

    @Test
    public void emptyOrUnknownNameAndSignedOut() {
        FriendsActivity f = open();
        // When signed out, a toast shows, LoginActivity is started and the friends screen
        // finishes.
        waitForToast("请先登录");
        started(f, LoginActivity.class);
        assertTrue(f.isFinishing());
        login("alice");
        FriendsActivity g = open();
        // An empty name is refused synchronously, so the toast is read without waiting.
        g.findViewById(R.id.btn_search).performClick();
        assertEquals("请输入用户名", toast());
        type(g, R.id.search_keyword, "nobody");
        g.findViewById(R.id.btn_search).performClick();
        waitForToast("用户不存在");
    }
}
