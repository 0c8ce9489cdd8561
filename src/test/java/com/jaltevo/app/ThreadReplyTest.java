package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A thread's pages, its video links, and replying with a captcha and a verified phone. */
public class ThreadReplyTest extends Harness {
    /** ThreadDetailActivity as a list row opens it, once its first page and captcha have come. */
    private static ThreadDetailActivity open(int tid) {
        ThreadDetailActivity d = start(ThreadDetailActivity.class, new Intent().putExtra("tid", tid));
        waitFor(() -> posts(d).getChildCount() > 0
            && ((ImageView) d.findViewById(R.id.reply_captcha_image)).getDrawable() != null);
        return d;
    }

    private static LinearLayout posts(Activity d) { return d.findViewById(R.id.posts); }

    private static WebView body(Activity d, int i) { return posts(d).getChildAt(i).findViewById(R.id.post_body); }

    private static String html(Activity d, int i) { return shadowOf(body(d, i)).getLastLoadDataWithBaseURL().data; }

    private static String floor(Activity d, int i) {
        return ((TextView) posts(d).getChildAt(i).findViewById(R.id.post_floor)).getText().toString();
    }

    /** A tap on a link to url, as the WebView hands it to its client. */
    private static boolean tapLink(WebView view, String url) {
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, tap);
    }

    private static void send(ThreadDetailActivity d, String reply, String captcha) {
        type(d, R.id.reply_text, reply);
        type(d, R.id.reply_captcha, captcha);
        d.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void threadShowsItsPostsAndASecondPage() {
        api.setBaseUrl(server.baseUrl().replaceAll("/$", "")); // an address kept without its '/'
        ThreadDetailActivity d = open(2);
        assertEquals(10, posts(d).getChildCount());
        assertEquals("楼主", floor(d, 0));
        assertEquals(server.baseUrl(), shadowOf(body(d, 0)).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html(d, 0).contains("<body>帖子里的大图在 WebView 中只显示一半，宽度还超出屏幕。</body>"));
        d.findViewById(R.id.more).performClick();
        waitFor(() -> posts(d).getChildCount() == 15);
        assertEquals("15楼", floor(d, 14));
        assertTrue(html(d, 14).contains("我再看看 &lt;img&gt; 的写法（第 14 条回复）"));
    }

    @Test
    public void videoLinkInAPostOpensThePlayer() {
        ThreadDetailActivity d = open(18);
        assertFalse(tapLink(body(d, 0), server.baseUrl() + "media/circles/seed-hill.png"));
        assertTrue(tapLink(body(d, 0), server.baseUrl() + "media/circles/trip.mp4"));
        VideoPlayerActivity player = next(d, VideoPlayerActivity.class);
        assertEquals(server.baseUrl() + "media/circles/trip.mp4", player.getIntent().getStringExtra("url"));
        assertEquals("正在加载视频…", text(player, R.id.video_status));
    }

    @Test
    public void replyNeedsACaptchaThenAVerifiedPhoneAndIsSentAgain() {
        login("bob");
        ThreadDetailActivity d = open(2);
        send(d, "加上 max-width 就好了", "");
        assertEquals("请输入验证码", toast());
        send(d, "加上 max-width 就好了", server.lastCaptcha());
        waitForToast("请先完成手机认证");
        IntentForResult auth = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(31, auth.requestCode);

        PhoneAuthActivity phone = start(PhoneAuthActivity.class, auth.intent);
        type(phone, R.id.phone_auth_phone, "13900000002");
        phone.findViewById(R.id.phone_auth_send).performClick();
        waitForToast("验证码已发送，请注意查收");
        type(phone, R.id.phone_auth_code, server.lastSms("13900000002"));
        phone.findViewById(R.id.phone_auth_submit).performClick();
        waitFor(phone::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());

        shadowOf(d).receiveResult(auth.intent, Activity.RESULT_OK, null);
        waitForToast("回复成功");
        waitFor(() -> d.findViewById(R.id.more).isEnabled());
        d.findViewById(R.id.more).performClick();
        waitFor(() -> posts(d).getChildCount() == 16);
        assertEquals("16楼", floor(d, 15));
        assertTrue(html(d, 15).contains("加上 max-width 就好了"));
    }

    @Test
    public void replyRefusedSignedOutWithAWrongCaptchaOrTooShort() {
        ThreadDetailActivity guest = open(1);
        send(guest, "收到", "");
        assertEquals("请先登录后再回复", toast());
        started(guest, LoginActivity.class);

        login("alice");
        ThreadDetailActivity d = open(1);
        send(d, "好", "0000"); // captchas never hold a 0
        waitForToast("验证码不正确，请点击图片换一张");
        assertEquals("", text(d, R.id.reply_captcha));
        waitFor(() -> ((ImageView) d.findViewById(R.id.reply_captcha_image)).getDrawable() != null);
        send(d, "好", server.lastCaptcha());
        waitForToast("回复内容太短，至少需要 2 个字符");
    }

    @Test
    public void phoneAuthRefusals() {
        login("bob");
        PhoneAuthActivity phone = start(PhoneAuthActivity.class, null);
        type(phone, R.id.phone_auth_phone, "12800000000");
        phone.findViewById(R.id.phone_auth_send).performClick();
        assertEquals("请输入正确的11位手机号码", toast());
        assertEquals("发送验证码", text(phone, R.id.phone_auth_send)); // no request sent
        type(phone, R.id.phone_auth_phone, "13800000001");
        phone.findViewById(R.id.phone_auth_send).performClick();
        waitForToast("该手机号已被其他账号认证");
        type(phone, R.id.phone_auth_phone, "13900000002");
        phone.findViewById(R.id.phone_auth_send).performClick();
        waitForToast("验证码已发送，请注意查收");
        type(phone, R.id.phone_auth_code, "000000".equals(server.lastSms("13900000002")) ? "111111" : "000000");
        phone.findViewById(R.id.phone_auth_submit).performClick();
        waitForToast("短信验证码不正确");
        assertFalse(phone.isFinishing());

        login("alice"); // verified already: the screen closes at once
        PhoneAuthActivity verified = start(PhoneAuthActivity.class, null);
        waitFor(verified::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verified).getResultCode());
        assertEquals("已完成手机认证：13800000001", text(verified, R.id.phone_auth_status));
    }
}
