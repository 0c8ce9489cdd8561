/*
 * Exercises editing and deleting posts in thread T of section 3, signed in as alice. open finds T
 * in the list, opens it and waits for its three posts. menu taps a post's menu button and picks a
 * dialog item; these tests use 0 to edit and 1 to delete. edit types a new body, posts it, hands
 * the editor's result to the thread screen by hand, and waits until the text shows in one of the
 * first two post bodies.
 */
package com.jaltevo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditPostTest extends Harness {
    static final String T = "闲聊话题第 10 期"; // alice's, with her reply 沙发 +1 and bob's 沙发 +2

    static ListView list(int fid) {
        ListView l = start(ThreadListActivity.class, new Intent().putExtra("fid", fid)).findViewById(R.id.list);
        waitFor(() -> l.getCount() > 0);
        return l;
    }

    static boolean listed(ListView l) {
        // Matches on a substring of each item's toString, so any row whose text contains T counts.
        for (int i = 0; i < l.getCount(); i++) if (l.getItemAtPosition(i).toString().contains(T)) return true;
        return false;
    }

    ThreadDetailActivity open() {
        login("alice");
        ListView l = list(3);
        Activity a = (Activity) l.getContext();
        int i = 0;
        while (!l.getItemAtPosition(i).toString().contains(T)) i++;
        l.performItemClick(null, i, 0);
        ThreadDetailActivity d = next(a, ThreadDetailActivity.class);
        // Three posts are expected: the first post and the two replies named in T's comment.
        waitFor(() -> posts(d).getChildCount() == 3);
        return d;
    }

    static ViewGroup posts(Activity d) { return d.findViewById(R.id.posts); }

    static String body(Activity d, int row) {
        // Post bodies are WebViews, so their text is read from the last HTML passed to
        // loadDataWithBaseURL.
        return shadowOf((WebView) posts(d).getChildAt(row).findViewById(R.id.post_body)).getLastLoadDataWithBaseURL().data;
    }

    static void menu(Activity d, int row, int item) {
        posts(d).getChildAt(row).findViewById(R.id.post_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void edit(ThreadDetailActivity d, EditPostActivity e, String message) {
        type(e, R.id.message, message);
        e.findViewById(R.id.header_post).performClick();
        waitFor(e::isFinishing);
        shadowOf(d).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), null);
        // Either row may hold the new text: row 0 for the first post, row 1 for the edited reply.
        waitFor(() -> body(d, 0).contains(message) || body(d, 1).contains(message));
    }

    @Test
    public void editsReplyAndFirstPost() {
        ThreadDetailActivity d = open();
        menu(d, 1, 0);
        EditPostActivity e = next(d, EditPostActivity.class);
        // The subject field is hidden when editing a reply; only the first post's editor shows it,
        // as the second half of this test checks.
        assertEquals(View.GONE, e.findViewById(R.id.subject).getVisibility());
        assertEquals("沙发 +1", text(e, R.id.message));
        type(e, R.id.message, " ");
        e.findViewById(R.id.header_post).performClick();
        assertEquals("请输入内容", toast()); // refused before any request
        edit(d, e, "改过的回复");
        assertEquals("已保存", toast());

        menu(d, 0, 0);
        e = next(d, EditPostActivity.class);
        assertEquals(T, text(e, R.id.subject));
        type(e, R.id.subject, "改过的标题");
        edit(d, e, "改过的正文");
        menu(d, 0, 0);
        // Reopening the editor checks that the new subject was saved on the server, not only
        // shown.
        assertEquals("改过的标题", text(next(d, EditPostActivity.class), R.id.subject));
    }

    @Test
    public void deletesReplyThenThread() {
        ThreadDetailActivity d = open();
        menu(d, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two posts remain after the reply is deleted, and the one left in row 1 is bob's reply.
        waitFor(() -> posts(d).getChildCount() == 2);
        assertTrue(body(d, 1).contains("沙发 +2"));
        assertFalse(d.isFinishing());
        // Removing a reply keeps the thread screen open and the thread listed.
        assertTrue(listed(list(3)));

        menu(d, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the first post closes the thread screen and removes the thread from the section
        // list.
        waitFor(d::isFinishing);
        assertFalse(listed(list(3)));
    }
}
