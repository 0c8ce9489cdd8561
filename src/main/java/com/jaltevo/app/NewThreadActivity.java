/*
 * Posts a new thread in one section through ApiClient. ThreadListActivity (or MainActivity) starts
 * it for result with fid. onCreate asks the forum index whether a captcha is needed, as
 * ThreadDetailActivity does for replies. doPost checks the input, requests the forum index and only
 * inside its callback reads api.getFormhash() and posts newthread; success returns RESULT_OK and
 * closes, a missing phone verification opens PhoneAuthActivity and sends again once it succeeds,
 * and any other failure becomes a toast with a fresh captcha.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewThreadActivity extends Activity {
    private ApiClient api;
    private int fid;
    /**
     * Starts true so a captcha is demanded until the forum index says otherwise.
     */
    private boolean captchaRequired = true;
    /**
     * 0 until known; used only to word the too-short message.
     */
    private int minPostSize;
    private EditText subjectView;
    private EditText messageView;
    private EditText captchaView;
    private ImageView captchaImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newthread);
        Ui.header(this, "发帖");
        api = ApiClient.get(this);
        fid = getIntent().getIntExtra("fid", 0);
        subjectView = findViewById(R.id.subject);
        messageView = findViewById(R.id.message);
        captchaView = findViewById(R.id.captcha);
        captchaImage = findViewById(R.id.captcha_image);
        TextView send = findViewById(R.id.header_post);
        send.setText("发帖");
        send.setVisibility(View.VISIBLE);
        send.setOnClickListener(v -> doPost());
        captchaImage.setOnClickListener(v -> loadCaptcha());
        loadCaptchaPermission();
    }

    private void loadCaptchaPermission() {
        api.get("forumindex", 1, null, (json, e) -> {
            JSONObject variables = ApiClient.variables(json);
            // Read as ThreadDetailActivity reads it for replies: a failed request or a missing
            // reply_captcha key keeps the captcha required.
            minPostSize = variables == null ? 0 : variables.optInt("minpostsize", 0);
            captchaRequired = variables == null || variables.optInt("reply_captcha", 1) == 1;
            findViewById(R.id.captcha_row).setVisibility(captchaRequired ? View.VISIBLE : View.GONE);
            if (captchaRequired) loadCaptcha(); else captchaView.setText("");
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After PhoneAuthActivity returns RESULT_OK, the thread is sent again with the fields as
        // they are.
        if (requestCode == PhoneAuthActivity.REQUEST_CODE && resultCode == RESULT_OK) doPost();
    }

    private void loadCaptcha() {
        if (!captchaRequired) return;
        // Clears the old image first, so a stale captcha is never shown while the new one loads.
        captchaImage.setImageDrawable(null);
        api.getBytes("seccode", 1, null, (data, e) -> {
            // A failed request or a body of 100 bytes or fewer leaves the image blank; tapping it
            // calls loadCaptcha again.
            if (data != null && data.length > 100)
                captchaImage.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length));
        });
    }

    private void doPost() {
        // Checks run in order: login, subject, message, then captcha code; the first failure shows
        // a toast and nothing is sent.
        String subject = subjectView.getText().toString().trim();
        String message = messageView.getText().toString().trim();
        String code = captchaView.getText().toString().trim();
        if (api.getLoggedUsername() == null) {
            Toast.makeText(this, "请先登录后再发帖", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (subject.isEmpty()) { Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show(); return; }
        if (message.isEmpty()) { Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show(); return; }
        if (captchaRequired && code.isEmpty()) { Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show(); return; }
        // Refresh the formhash via the forum index before posting
        api.get("forumindex", 1, null, (idxJson, idxErr) -> {
            Map<String, String> query = new HashMap<>();
            if (api.getFormhash() != null) query.put("formhash", api.getFormhash());
            Map<String, String> fields = new HashMap<>();
            fields.put("fid", String.valueOf(fid));
            fields.put("subject", subject);
            fields.put("message", message);
            fields.put("topicsubmit", "yes");
            if (captchaRequired) fields.put("seccodeverify", code);
            fields.put("mobiletype", "2");
            api.post("newthread", 1, query, fields, (json, err) -> {
                // A transport failure keeps the typed text but fetches a new captcha image.
                if (err != null || json == null) {
                    Toast.makeText(this, "发帖失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                    loadCaptcha();
                    return;
                }
                JSONObject info = json.optJSONObject("Message");
                String status = info != null ? info.optString("messageval") : "";
                if ("post_newthread_succeed".equals(status)) {
                    Toast.makeText(this, "发帖成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                if ("phone_verification_required".equals(json.optString("error", ""))) {
                    Toast.makeText(this, "请先完成手机认证", Toast.LENGTH_SHORT).show();
                    // Its REQUEST_CODE makes onActivityResult send again once verification returns
                    // RESULT_OK.
                    startActivityForResult(new Intent(this, PhoneAuthActivity.class), PhoneAuthActivity.REQUEST_CODE);
                    return;
                }
                String reason;
                switch (status) {
                    case "nopermission":
                    case "group_nopermission":
                        reason = "没有发帖权限"; break;
                    case "post_sm_isnull": reason = "标题不能为空"; break;
                    case "post_message_null": reason = "内容不能为空"; break;
                    case "post_message_tooshort": reason = "内容太短" + (minPostSize > 0 ? "，至少需要 " + minPostSize + " 个字符" : "，请增加内容后再试"); break;
                    case "submit_seccode_invalid": reason = "验证码不正确，请点击图片换一张"; break;
                    case "submit_invalid": reason = "表单已过期，请重试"; break;
                    default:
                        // Other statuses fall back to the server's messagestr without its mobile:
                        // prefix.
                        reason = info != null ? info.optString("messagestr") : "";
                        if (reason.startsWith("mobile:")) reason = reason.substring(7);
                        if (reason.isEmpty()) reason = "发帖失败";
                        else reason = "发帖失败：" + reason;
                }
                Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                // Every failure that reaches here clears the typed code and fetches a fresh captcha
                // image.
                captchaView.setText("");
                loadCaptcha();
            });
        });
    }
}
