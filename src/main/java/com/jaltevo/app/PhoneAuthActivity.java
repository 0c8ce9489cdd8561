/*
 * Runs a two-step SMS phone verification screen. On start it asks the phoneauth endpoint for the
 * current status and closes with RESULT_OK if the account is already verified. The send and verify
 * handlers check the input locally, then call post(), which first fetches forumindex so the client
 * holds a current formhash and then posts the chosen act. A sent code starts a once-per-second
 * countdown on a main-looper handler that keeps the send button disabled. The submitting flag,
 * shared by both handlers, blocks a new request while one is in flight, and showError turns server
 * error codes into user messages.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 手机认证页。
 *
 * 提交分两步：先请求 forumindex 取得 formhash，再向 phoneauth 提交 act：
 *   act=send   → 发送短信，只带 phone
 *   act=verify → 提交验证码，带 phone + code
 */
public class PhoneAuthActivity extends Activity {

    public static final int REQUEST_CODE = 31;

    private ApiClient api;
    private EditText phoneView, codeView;
    private TextView statusView;
    private Button   sendButton, submitButton;

    /**
     * Bound to the main looper, so countdownRunnable always runs on the UI thread and may change
     * the send button directly.
     */
    private final Handler  handler      = new Handler(Looper.getMainLooper());
    /**
     * Seconds left before a resend is allowed; while it is above zero, sendCode refuses to start
     * another send.
     */
    private       int      countdown    = 0;
    /**
     * Set by post() before its first request and cleared only in the final phoneauth callback, so
     * it spans both network round trips.
     */
    private       boolean  submitting   = false;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_phone_auth);
        Ui.header(this, "手机认证");
        api = ApiClient.get(this);

        phoneView   = findViewById(R.id.phone_auth_phone);
        codeView    = findViewById(R.id.phone_auth_code);
        statusView  = findViewById(R.id.phone_auth_status);
        sendButton  = findViewById(R.id.phone_auth_send);
        submitButton= findViewById(R.id.phone_auth_submit);

        loadStatus();
    }

    /**
     * Only a reply with verified == 1 changes the screen: it shows the status, returns RESULT_OK
     * and closes. An unverified reply leaves the form for the user, and a reply without variables
     * only shows a toast.
     */
    private void loadStatus() {
        api.get("phoneauth", 1, null, (json, err) -> {
            JSONObject vars = ApiClient.variables(json);
            if (vars == null) {
                Toast.makeText(this, "认证状态加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean verified = vars.optInt("verified", 0) == 1;
            if (verified) {
                String p = vars.optString("phone");
                // An empty phone in the reply drops the colon suffix and leaves only the verified
                // text.
                statusView.setText("已完成手机认证" + (p.isEmpty() ? "" : "：" + p));
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Click handler for the send button. The number must be 11 digits, starting with 1 and then a
     * digit from 3 to 9: 13812345678 passes, while 12812345678 is rejected before any request is
     * made.
     */
    public void sendCode(View v) {
        String phone = phoneView.getText().toString().trim();
        if (!phone.matches("^1[3456789][0-9]{9}$")) {
            Toast.makeText(this, "请输入正确的11位手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked after validation, so an invalid number still gets its hint. During a countdown
        // or an in-flight request the tap is ignored without any message.
        if (submitting || countdown > 0) return;

        sendButton.setEnabled(false);
        sendButton.setText("正在发送…");

        post("send", phone, "", (json, err) -> {
            JSONObject vars = ApiClient.variables(json);
            // Success needs no transport error and sent == 1. Anything else restores the button
            // and lets showError pick the message.
            if (err == null && vars != null && vars.optInt("sent", 0) == 1) {
                Toast.makeText(this, "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                // Trace: the first tick shows 60 and leaves 59, the tick at 59 s shows 1 and
                // leaves 0, and the tick at 60 s re-enables the button.
                countdown = 60;
                handler.post(countdownRunnable);
            } else {
                sendButton.setEnabled(true);
                sendButton.setText("发送验证码");
                showError(json, err);
            }
        });
    }

    public void verifyPhone(View v) {
        String phone = phoneView.getText().toString().trim();
        String code  = codeView.getText().toString().trim();
        // Both checks share one hint, which covers a bad phone number or a code that is not
        // exactly six digits.
        if (!phone.matches("^1[3456789][0-9]{9}$") || !code.matches("^[0-9]{6}$")) {
            Toast.makeText(this, "请输入手机号和6位短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike sendCode there is no countdown check, so a code can be submitted while the resend
        // timer is still running.
        if (submitting) return;

        submitButton.setEnabled(false);
        submitButton.setText("正在认证…");

        post("verify", phone, code, (json, err) -> {
            // The button is restored before the result is read, so it is usable again after both
            // success and failure.
            submitButton.setEnabled(true);
            submitButton.setText("完成认证");
            JSONObject vars = ApiClient.variables(json);
            if (err == null && vars != null && vars.optInt("verified", 0) == 1) {
                Toast.makeText(this, "手机认证成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } else {
                showError(json, err);
            }
        });
    }

    /** 构造 POST：先拉 formhash 首页，再提交 act。 */
    private void post(String action, String phone, String code, ApiClient.Callback cb) {
        submitting = true;
        // The forumindex reply, including its error, is ignored. The call only refreshes the
        // formhash held by the client, and the phoneauth post follows either way.
        api.get("forumindex", 1, null, (home, homeErr) -> {
            Map<String, String> params = new HashMap<>();
            // For phoneauth, act goes in the query parameters while phone and code go in the body.
            params.put("act", action);
            if (api.getFormhash() != null) params.put("formhash", api.getFormhash());

            Map<String, String> body = new HashMap<>();
            body.put("phone", phone);
            // sendCode passes an empty code, so a send body carries only the phone.
            if (!code.isEmpty()) body.put("code", code);

            api.post("phoneauth", 1, params, body, (json, err) -> {
                // Cleared before the caller's callback runs, so that callback already sees the
                // flag released.
                submitting = false;
                cb.onResult(json, err);
            });
        });
    }

    /**
     * The reply's error string decides the message. With a null reply or an unknown code, the
     * default branch shows the exception message, or a generic text when err is also null.
     */
    private void showError(JSONObject json, Exception err) {
        String code = "";
        if (json != null) {
            code = json.optString("error", "");
        }
        String msg;
        switch (code) {
            case "not_logged_in":
                msg = "登录已过期，请重新登录"; break;
            case "sms_disabled":
                msg = "站点暂未开启短信认证"; break;
            case "sms_send_failed":
                msg = "短信发送失败，请稍后重试"; break;
            case "send_too_often":
                msg = "发送较频繁，请60秒后再试"; break;
            case "send_limit":
                msg = "今日发送次数已达上限"; break;
            case "code_invalid":
                msg = "短信验证码不正确"; break;
            case "code_expired":
                msg = "验证码已过期，请重新发送"; break;
            case "phone_used":
                msg = "该手机号已被其他账号认证"; break;
            case "phone_sync_failed":
                msg = "手机号同步失败，请稍后重试"; break;
            case "submit_invalid":
                msg = "页面已过期，请重试"; break;
            default:
                msg = (err != null ? err.getMessage() : "操作失败，请稍后重试");
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Reschedules itself every 1000 ms while countdown is positive, and stops rescheduling once it
     * reaches zero.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                sendButton.setText(countdown + "秒后重发");
                countdown--;
                handler.postDelayed(this, 1000);
            } else {
                sendButton.setEnabled(true);
                sendButton.setText("发送验证码");
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes any pending tick so the runnable no longer touches the buttons after the
        // activity is destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }
}
