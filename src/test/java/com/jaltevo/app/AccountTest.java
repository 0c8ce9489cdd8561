/*
 * Robolectric tests that drive the account screens through Harness and its test server: signing
 * in, registering, resetting a password by mail or by SMS, the header avatar, and the refusals of
 * each screen. Each test types into fields, taps buttons or calls the screens' handlers directly,
 * then waits for a toast or for the next screen. Captcha codes are never guessed: captcha waits
 * for the image and then asks the server which code it last issued. SMS codes come from the server
 * the same way, and mail links are checked the same way.
 */
package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in, registering, recovering a password, and the signed-in member's dialog. */
public class AccountTest extends Harness {
    /** The captcha the screen shows, once its image has come. */
    private String captcha(Activity a, int imageId) {
        // Waiting for the drawable first means lastCaptcha is read after this screen's image has
        // arrived, so the code matches the image being shown.
        waitFor(() -> ((ImageView) a.findViewById(imageId)).getDrawable() != null);
        return server.lastCaptcha();
    }

    /**
     * Clicks the view directly, with no touch events.
     */
    private static void tap(Activity a, int id) { a.findViewById(id).performClick(); }

    private static RegisterActivity fill(RegisterActivity reg, String name, String password2) {
        type(reg, R.id.register_username, name);
        type(reg, R.id.register_email, name + "@example.net");
        type(reg, R.id.register_password, "pass1");
        type(reg, R.id.register_password2, password2);
        return reg;
    }

    @Test
    public void signInRefusesAWrongCaptchaThenShowsTheMember() {
        MainActivity main = start(MainActivity.class, null);
        tap(main, R.id.btn_login);
        LoginActivity login = next(main, LoginActivity.class);
        captcha(login, R.id.captcha_image);
        type(login, R.id.username, "alice");
        type(login, R.id.password, "secret");
        // A fixed wrong code comes first; after the refusal, the cleared field proves the screen
        // reset it before the real code is typed.
        type(login, R.id.captcha, "0000");
        login.doLogin(null);
        waitForToast("登录失败：验证码不正确，请点击图片换一张重试");
        assertEquals("", text(login, R.id.captcha));
        type(login, R.id.captcha, captcha(login, R.id.captcha_image));
        login.doLogin(null);
        waitForToast("登录成功");
        // Success is checked on the MainActivity that login opened, by the prefix of its status
        // line.
        assertTrue(text(next(login, MainActivity.class), R.id.status).startsWith("已登录：alice · "));
    }

    @Test
    public void registrationSignsTheNewMemberIn() {
        LoginActivity login = start(LoginActivity.class, null);
        login.doRegister(null);
        // Both passwords are pass1, so the form passes the match check and reaches the server.
        RegisterActivity reg = fill(next(login, RegisterActivity.class), "carol", "pass1");
        type(reg, R.id.register_captcha, captcha(reg, R.id.register_captcha_image));
        tap(reg, R.id.register_button);
        waitForToast("注册成功");
        assertTrue(text(next(reg, MainActivity.class), R.id.status).startsWith("已登录：carol · "));
    }

    @Test
    public void passwordResetByMail() {
        LoginActivity login = start(LoginActivity.class, null);
        login.doForgot(null);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        type(forgot, R.id.forgot_email, "alice@example.com");
        tap(forgot, R.id.forgot_button);
        waitForToast("重置邮件已发送，请查收邮箱并按邮件提示设置新密码");
        assertTrue(forgot.isFinishing());
        // Only the reset link's path and query name are checked, not the token itself.
        assertTrue(server.lastMail("alice@example.com").contains("resetpw?token="));
    }

    @Test
    public void passwordResetBySms() {
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
        tap(forgot, R.id.forgot_mode_phone);
        // Switching to phone mode changes the main button's label.
        assertEquals("重置密码", text(forgot, R.id.forgot_button));
        type(forgot, R.id.forgot_phone, "13800000001");
        tap(forgot, R.id.forgot_lookup);
        Spinner accounts = forgot.findViewById(R.id.forgot_account);
        waitFor(() -> accounts.getVisibility() == View.VISIBLE);
        // The lookup fills and shows the account spinner, so the test waits for it to be visible
        // first.
        assertEquals("alice（alice@example.com）", accounts.getSelectedItem());
        tap(forgot, R.id.forgot_send_sms);
        waitForToast("验证码已发送，请注意查收");
        String code = server.lastSms("13800000001");
        // Chooses a code sure to differ from the one sent: 111111 if 000000 was sent, 000000
        // otherwise.
        type(forgot, R.id.forgot_sms_code, code.equals("000000") ? "111111" : "000000");
        type(forgot, R.id.forgot_new_password, "newpass");
        type(forgot, R.id.forgot_new_password2, "newpass");
        tap(forgot, R.id.forgot_button);
        waitForToast("短信验证码不正确");
        // Retries with the real code on the same screen, with the passwords still filled in.
        type(forgot, R.id.forgot_sms_code, code);
        tap(forgot, R.id.forgot_button);
        waitForToast("密码重置成功，请使用新密码登录");
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void headerAvatarSignsInOrShowsTheMember() {
        MainActivity guest = start(MainActivity.class, null);
        tap(guest, R.id.header_avatar);
        started(guest, LoginActivity.class);

        login("alice");
        MainActivity main = start(MainActivity.class, null);
        // busy(1) comes before the tap, and the test expects a 加载失败 toast while alice stays signed
        // in.
        server.busy(1);
        tap(main, R.id.header_avatar);
        waitFor(() -> toast() != null && toast().startsWith("加载失败："));
        assertEquals("alice", api.getLoggedUsername());
        tap(main, R.id.header_avatar);
        // The second tap, made with no busy set, shows the member dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alice", ((TextView) dialog.findViewById(R.id.du_name)).getText().toString());
        // Checks uid 1, the admin group label and the start of the points text.
        assertTrue(((TextView) dialog.findViewById(R.id.du_info)).getText().toString()
            .startsWith("UID 1 · 管理员 · 积分 "));
    }

    @Test
    public void accountRefusals() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.username, "nobody");
        type(login, R.id.password, "secret");
        type(login, R.id.captcha, captcha(login, R.id.captcha_image));
        login.doLogin(null);
        waitForToast("登录失败：用户名或密码错误");

        RegisterActivity reg = fill(start(RegisterActivity.class, null), "bob", "other");
        type(reg, R.id.register_captcha, captcha(reg, R.id.register_captcha_image));
        tap(reg, R.id.register_button);
        // Read without waitForToast, so the mismatch toast must already be showing when the tap
        // returns.
        assertEquals("两次输入的密码不一致", toast());
        type(reg, R.id.register_password2, "pass1");
        tap(reg, R.id.register_button);
        waitForToast("用户名已经被注册");
        // After the server refuses the name, the captcha field is expected to be cleared.
        assertEquals("", text(reg, R.id.register_captcha));

        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
        type(forgot, R.id.forgot_email, "nobody@example.com");
        tap(forgot, R.id.forgot_button);
        waitForToast("该邮箱未注册");
        tap(forgot, R.id.forgot_mode_phone);
        // Ten digits are refused on the spot, again without waiting; the eleven-digit number below
        // passes the check but is not bound.
        type(forgot, R.id.forgot_phone, "1380000000");
        tap(forgot, R.id.forgot_lookup);
        assertEquals("请输入正确的手机号", toast());
        type(forgot, R.id.forgot_phone, "13900000009");
        tap(forgot, R.id.forgot_lookup);
        waitForToast("该手机号尚未认证绑定");
    }
}
