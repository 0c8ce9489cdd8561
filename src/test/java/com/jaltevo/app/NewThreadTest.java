/*
 * Posts new threads in section 6 as alice through NewThreadActivity, which needs a captcha read
 * from the server's log. open keeps the thread list in the list field. A test can then hand the
 * composer's result to it by hand and check that the new thread heads the list. The second test
 * checks the refusals for a missing subject and for a wrong captcha.
 */
package com.jaltevo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

public class NewThreadTest extends Harness {
    ThreadListActivity list;

    /** From 安卓开发's list, signed in as alice (verified phone), through 发帖 and the phoneauth check. */
    NewThreadActivity open() {
        login("alice");
        list = start(ThreadListActivity.class, new Intent().putExtra("fid", 6));
        list.findViewById(R.id.header_post).performClick();
        // The composer starts only after an asynchronous check, so the test waits for the started
        // intent.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        NewThreadActivity n = next(list, NewThreadActivity.class);
        waitFor(() -> ((ImageView) n.findViewById(R.id.captcha_image)).getDrawable() != null);
        return n;
    }

    static void send(Activity n) { n.findViewById(R.id.header_post).performClick(); }

    @Test
    public void postsThreadThatTopsTheList() {
        NewThreadActivity n = open();
        type(n, R.id.subject, "新人报到");
        type(n, R.id.message, "大家好，请多指教。");
        type(n, R.id.captcha, server.lastCaptcha());
        send(n);
        waitFor(n::isFinishing);
        // The finished composer's result is handed back to the list, which then reloads with the
        // new thread first.
        shadowOf(list).receiveResult(n.getIntent(), shadowOf(n).getResultCode(), null);
        ListView l = list.findViewById(R.id.list);
        waitFor(() -> l.getItemAtPosition(0).toString().contains("新人报到"));
        assertTrue(l.getItemAtPosition(0).toString().contains("alice"));
    }

    @Test
    public void refusesEmptySubjectAndWrongCaptcha() {
        NewThreadActivity n = open();
        type(n, R.id.message, "没有标题的帖子");
        type(n, R.id.captcha, server.lastCaptcha());
        send(n);
        // A missing subject is refused before any request, so the toast is read at once.
        assertEquals("请输入标题", toast());

        // The current captcha is kept to check that a new one is issued after the wrong answer.
        String old = server.lastCaptcha();
        type(n, R.id.subject, "标题");
        type(n, R.id.captcha, "ZZZZ"); // no captcha uses Z
        send(n);
        waitForToast("验证码不正确，请点击图片换一张");
        // A wrong captcha clears the field and loads a new image while the screen stays open.
        assertEquals("", text(n, R.id.captcha));
        waitFor(() -> ((ImageView) n.findViewById(R.id.captcha_image)).getDrawable() != null);
        assertNotEquals(old, server.lastCaptcha());
        assertFalse(n.isFinishing());
    }
}
