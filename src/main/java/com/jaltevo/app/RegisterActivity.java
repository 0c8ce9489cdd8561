/*
 * Collects username, email, password and captcha, checks them locally, then posts them to the
 * register action after a forum index request. A returned member uid logs the account in and opens
 * the main screen. An email-verification message closes this screen. Any other outcome shows the
 * server's message and reloads the captcha.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 通过注册接口提交用户名、邮箱、密码和图形验证码创建账号。 */
public class RegisterActivity extends Activity {
    private ApiClient api;
    private EditText usernameView;
    private EditText emailView;
    private EditText passwordView;
    private EditText password2View;
    private EditText captchaView;
    private ImageView captchaImage;
    private Button registerButton;
    /**
     * Set while a registration is in flight so repeated taps are ignored. It is cleared when the
     * post returns, whatever the outcome.
     */
    private boolean registering;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Ui.header(this, "注册账号");
        api = ApiClient.get(this);
        usernameView = findViewById(R.id.register_username);
        emailView = findViewById(R.id.register_email);
        passwordView = findViewById(R.id.register_password);
        password2View = findViewById(R.id.register_password2);
        captchaView = findViewById(R.id.register_captcha);
        captchaImage = findViewById(R.id.register_captcha_image);
        registerButton = findViewById(R.id.register_button);
        captchaImage.setOnClickListener(v -> loadCaptcha());
        loadCaptcha();
    }

    private void loadCaptcha() {
        captchaImage.setImageDrawable(null);
        api.getBytes("seccode", 1, null, (bytes, error) -> {
            // Responses of 100 bytes or fewer are not decoded and leave the image blank. Tapping
            // the image requests a new one.
            if (bytes != null && bytes.length > 100) captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        });
    }

    public void doRegister(View view) {
        if (registering) return;
        String username = usernameView.getText().toString().trim();
        String email = emailView.getText().toString().trim();
        // The password fields are not trimmed, unlike the others, so leading or trailing spaces
        // count in the password and in the match check.
        String password = passwordView.getText().toString();
        String repeatedPassword = password2View.getText().toString();
        String captcha = captchaView.getText().toString().trim();
        if (username.isEmpty() || email.isEmpty() || password.isEmpty() || captcha.isEmpty()) {
            Toast.makeText(this, "请完整填写用户名、邮箱、密码和验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(repeatedPassword)) { Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show(); return; }
        registering = true; registerButton.setEnabled(false); registerButton.setText("注册中…");
        // getFormhash() is read only after the forum index request returns. That request's result
        // and error are not inspected, so the registration post is sent even if it fails, just
        // without formhash when none is held.
        api.get("forumindex", 1, null, (forumResult, forumError) -> {
            Map<String, String> query = new HashMap<>();
            if (api.getFormhash() != null) query.put("formhash", api.getFormhash());
            Map<String, String> form = new HashMap<>();
            form.put("username", username); form.put("email", email); form.put("password", password);
            form.put("password2", repeatedPassword); form.put("regsubmit", "yes");
            form.put("seccodeverify", captcha); form.put("mobiletype", "2");
            api.post("register", 1, query, form, (result, error) -> {
                registering = false; registerButton.setEnabled(true); registerButton.setText("注 册");
                JSONObject variables = ApiClient.variables(result);
                JSONObject message = result == null ? null : result.optJSONObject("Message");
                String messageValue = message == null ? "" : message.optString("messageval");
                int uid = variables == null ? 0 : variables.optInt("member_uid", 0);
                // Success is judged only by a positive member_uid. The stored username falls back
                // to the typed one when member_username is absent.
                if (error == null && uid > 0) {
                    api.setLoggedUid(uid); api.setLoggedUsername(variables.optString("member_username", username));
                    api.saveCurrentAccount();
                    Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP removes any activities above an existing MainActivity before it is
                    // shown.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent); finish(); return;
                }
                if (error == null && ("register_email_verify".equals(messageValue) || "register_email_send_succeed".equals(messageValue))) {
                    Toast.makeText(this, "注册信息已提交，请到邮箱完成验证", Toast.LENGTH_LONG).show();
                    finish(); return;
                }
                // The server message is HTML, rendered to plain text with a leading "mobile:"
                // stripped. When that text is empty, the transport error or a generic message is
                // shown instead.
                String msg = message == null ? "" : Html.fromHtml(message.optString("messagestr")).toString();
                if (msg.startsWith("mobile:")) msg = msg.substring("mobile:".length());
                if (msg.isEmpty()) msg = error != null ? error.getMessage() : "注册失败，请检查输入或稍后再试";
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                // The captcha entry is cleared and a new image fetched, so the next attempt uses a
                // fresh captcha.
                captchaView.setText(""); loadCaptcha();
            });
        });
    }
}
