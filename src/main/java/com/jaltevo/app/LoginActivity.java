/*
 * Signs a user in with a captcha, a username and an RSA-encrypted password, all through the shared
 * ApiClient. onCreate clears cookies and loads the first captcha, and tapping the image loads a
 * new one. doLogin fetches forumindex first, then posts the login form. A positive member_uid
 * saves the account and opens MainActivity; any other outcome shows an error and fetches a new
 * captcha.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private ApiClient api;
    private EditText usernameView, passwordView, captchaView;
    private ImageView captchaImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("登录");
        setContentView(R.layout.activity_login);
        Ui.header(this, "登录账号");
        api = ApiClient.get(this);
        // Cookies are cleared before the first captcha request, so the captcha and the login that
        // follows start without earlier cookies.
        api.clearCookies();

        usernameView = findViewById(R.id.username);
        passwordView = findViewById(R.id.password);
        captchaView = findViewById(R.id.captcha);
        captchaImage = findViewById(R.id.captcha_image);
        captchaImage.setOnClickListener(v -> loadCaptcha());
        loadCaptcha();
    }

    private void loadCaptcha() {
        // The old image is cleared first, so a missing reply or one of 100 bytes or fewer leaves
        // the view blank instead of stale.
        captchaImage.setImageDrawable(null);
        api.getBytes("seccode", 1, null, (result, err) -> {
            if (result != null && result.length > 100) {
                Bitmap bmp = BitmapFactory.decodeByteArray(result, 0, result.length);
                captchaImage.setImageBitmap(bmp);
            }
        });
    }

    /**
     * The username and captcha are trimmed, but the password is sent exactly as typed.
     */
    public void doLogin(View v) {
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        String captcha = captchaView.getText().toString().trim();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (captcha.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The forumindex result and error are ignored, and the post runs once that request ends;
        // formhash goes into the query only if the client holds a non-null value.
        api.get("forumindex", 1, null, (res, err) -> {
            Map<String, String> query = new HashMap<>();
            if (api.getFormhash() != null) query.put("formhash", api.getFormhash());
            Map<String, String> form = new HashMap<>();
            form.put("username", username);
            String rsaPassword = RsaHelper.encrypt(password);
            // A null from RsaHelper stops the login before any request is sent.
            if (rsaPassword == null) {
                Toast.makeText(this, "加密失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            form.put("rsa_password", rsaPassword);
            form.put("loginsubmit", "yes");
            form.put("seccodeverify", captcha);
            form.put("cookietime", "2592000");
            api.post("login", 1, query, form, (result, error) -> {
                if (error != null || result == null) {
                    Toast.makeText(this, "登录失败：" + (error != null ? error.getMessage() : "未知错误"),
                            Toast.LENGTH_LONG).show();
                    loadCaptcha();
                    return;
                }
                JSONObject vars = ApiClient.variables(result);
                if (vars == null) {
                    Toast.makeText(this, "登录失败：接口返回异常", Toast.LENGTH_LONG).show();
                    loadCaptcha();
                    return;
                }
                // Success depends only on member_uid being above zero, and a missing field reads
                // as 0. The stored name falls back to the typed username.
                int uid = vars.optInt("member_uid", 0);
                if (uid > 0) {
                    api.setLoggedUsername(vars.optString("member_username", username));
                    api.setLoggedUid(uid);
                    api.saveCurrentAccount();
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    // finish() takes this screen off the back stack, and CLEAR_TOP closes anything
                    // above an existing MainActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, "登录失败：" + friendlyError(result), Toast.LENGTH_LONG).show();
                    // Only a rejected login clears the captcha field. Transport and format
                    // failures above keep it but still load a new image.
                    captchaView.setText("");
                    loadCaptcha();
                }
            });
        });
    }

    /**
     * Maps Message.messageval to user text, and a missing or empty value gives the generic
     * message. For an unknown code it uses messagestr without a leading "mobile:" (so "mobile:abc"
     * becomes "abc"), or the code in parentheses if that is empty.
     */
    private String friendlyError(JSONObject result) {
        JSONObject message = result.optJSONObject("Message");
        String val = message != null ? message.optString("messageval") : "";
        switch (val) {
            case "login_question_invalid":
                return "该账号设置了登录安全问题，APP暂不支持，请在网页端登录或联系管理员清除安全问题";
            case "submit_seccode_invalid":
                return "验证码不正确，请点击图片换一张重试";
            case "submit_invalid":
                return "表单已过期，请重新输入";
            case "login_strike":
                return "失败次数过多，请15分钟后再试";
            case "location_activation":
                return "账号未激活，请先在网页端激活";
            case "profile_passwd_illegal":
                return "密码包含非法字符";
            case "rsa_not_supported":
                return "服务器未启用加密登录（缺少RSA配置）";
            case "rsa_decrypt_failed":
                return "登录数据解密失败，请重试";
            case "login_invalid":
                return "用户名或密码错误";
            case "":
                return "用户名、密码或验证码不正确";
            default:
                String str = message != null ? message.optString("messagestr") : "";
                if (str.startsWith("mobile:")) str = str.substring(7);
                return str.isEmpty() ? "登录失败（" + val + "）" : str;
        }
    }

    public void doRegister(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void doForgot(View v) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }
}
