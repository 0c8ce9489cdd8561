/*
 * Drives a password-recovery screen with two modes chosen by a radio group. Email mode sends the
 * address to the forgotpassword endpoint. Phone mode takes three steps: look up the accounts bound
 * to a phone, send an SMS code for the chosen account, then submit the code with a new password.
 * Every request goes through post, which sets the shared submitting flag and disables the submit
 * button until the reply arrives. Replies are checked for success flags, and failures are turned
 * into messages by showError.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {
    private ApiClient api;
    private EditText emailView;
    private EditText phoneView;
    private EditText codeView;
    private EditText passwordView;
    private EditText password2View;
    private Button submitButton;
    private Button smsButton;
    /**
     * Holds account uids in the same order as the spinner labels, so spinner position i maps to
     * accountIds.get(i). It is rebuilt on every lookup.
     */
    private final List<Integer> accountIds = new ArrayList<>();
    /**
     * Bound to the main looper so the countdown runnable updates the SMS button on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by post and cleared only when the post reply arrives. sendSms and doReset return early
     * while it is true, but lookupAccounts does not check it.
     */
    private boolean submitting;
    /**
     * Seconds left before another SMS may be requested. sendSms refuses while it is above zero.
     */
    private int countdown;
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 60, the first run shows "60秒后重发" and drops the count to 59. The run
            // that shows 1 drops it to 0, and one second later the button is re-enabled, so it
            // stays blocked for about 61 seconds.
            if (countdown > 0) {
                smsButton.setText(countdown + "秒后重发");
                countdown--;
                handler.postDelayed(this, 1000);
            } else {
                smsButton.setEnabled(true);
                smsButton.setText("发送验证码");
            }
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_forgot_password);
        Ui.header(this, "找回密码");
        api = ApiClient.get(this);
        emailView = findViewById(R.id.forgot_email);
        phoneView = findViewById(R.id.forgot_phone);
        codeView = findViewById(R.id.forgot_sms_code);
        passwordView = findViewById(R.id.forgot_new_password);
        password2View = findViewById(R.id.forgot_new_password2);
        submitButton = findViewById(R.id.forgot_button);
        smsButton = findViewById(R.id.forgot_send_sms);
        ((RadioGroup) findViewById(R.id.forgot_mode))
                .setOnCheckedChangeListener((group, id) -> updateMode(id == R.id.forgot_mode_phone));
        // Applies the email-mode layout at startup, before the user changes the radio selection.
        updateMode(false);
    }

    private void updateMode(boolean phoneMode) {
        emailView.setVisibility(phoneMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.forgot_phone_area).setVisibility(phoneMode ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.forgot_hint)).setText(phoneMode
                ? "输入已认证手机号，通过短信验证码设置新密码。"
                : "输入注册邮箱，系统会发送密码重置邮件。");
        submitButton.setText(phoneMode ? "重置密码" : "发送重置邮件");
    }

    public void lookupAccounts(View unused) {
        String phone = phoneView.getText().toString().trim();
        // Accepts 11 digits that start with 1 followed by 3–9. For example, 13800000000 passes and
        // 12800000000 fails.
        if (!phone.matches("^1[3456789][0-9]{9}$")) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        post("smspassword", "accounts", params, (response, error) -> {
            JSONObject variables = ApiClient.variables(response);
            JSONArray list = variables == null ? null : variables.optJSONArray("list");
            // A reply without variables.list counts as a failure even when no exception was
            // reported.
            if (list == null) {
                showError(response, error);
                return;
            }
            // Cleared so uids from an earlier lookup cannot shift the mapping between spinner
            // positions and accounts.
            accountIds.clear();
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) {
                    // Null entries are skipped before anything is added, which keeps accountIds
                    // and labels the same length.
                    continue;
                }
                accountIds.add(item.optInt("uid"));
                String username = item.optString("username");
                String email = item.optString("email");
                // A username user1 with email e@x becomes "user1（e@x）". An empty email leaves only
                // the username.
                labels.add(username + (email.isEmpty() ? "" : "（" + email + "）"));
            }
            Spinner spinner = findViewById(R.id.forgot_account);
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            spinner.setVisibility(View.VISIBLE);
            Toast.makeText(this, "请选择要找回密码的账号", Toast.LENGTH_SHORT).show();
        });
    }

    private int selectedAccountUid() {
        Spinner spinner = findViewById(R.id.forgot_account);
        int index = spinner.getSelectedItemPosition();
        // Returns 0 when nothing is selected (position -1) or the position has no uid. Callers
        // treat any uid of 0 or less as "no account chosen".
        return index >= 0 && index < accountIds.size() ? accountIds.get(index) : 0;
    }

    public void sendSms(View unused) {
        if (submitting || countdown > 0) {
            return;
        }
        String phone = phoneView.getText().toString().trim();
        if (!phone.matches("^1[3456789][0-9]{9}$")) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        int uid = selectedAccountUid();
        if (uid <= 0) {
            Toast.makeText(this, "请先查询并选择绑定账号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before the request so repeated taps are ignored. It is re-enabled on failure,
        // or by the countdown on success.
        smsButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("uid", String.valueOf(uid));
        post("smspassword", "send", params, (response, error) -> {
            JSONObject variables = ApiClient.variables(response);
            if (error == null && variables != null && variables.optInt("sent", 0) == 1) {
                Toast.makeText(this, "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                countdown = 60;
                // Starts the countdown at once. Each run reschedules itself one second later until
                // the count reaches zero.
                handler.post(countdownRunnable);
                return;
            }
            smsButton.setEnabled(true);
            showError(response, error);
        });
    }

    public void doReset(View unused) {
        if (submitting) {
            return;
        }
        // The mode is read from the radio group at submit time rather than stored in a field.
        if (((RadioGroup) findViewById(R.id.forgot_mode)).getCheckedRadioButtonId() == R.id.forgot_mode_phone) {
            String phone = phoneView.getText().toString().trim();
            String code = codeView.getText().toString().trim();
            String password = passwordView.getText().toString();
            if (phone.isEmpty() || code.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请填写手机号、验证码和新密码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Compares the untrimmed passwords. Both copies are also sent so the server can apply
            // its own password_notmatch check.
            if (!password.equals(password2View.getText().toString())) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            int uid = selectedAccountUid();
            if (uid <= 0) {
                Toast.makeText(this, "请先查询并选择绑定账号", Toast.LENGTH_SHORT).show();
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("uid", String.valueOf(uid));
            params.put("code", code);
            params.put("password", password);
            params.put("password2", password2View.getText().toString());
            // On success the activity closes. Any other outcome, including a reply without
            // reset=1, is reported through showError.
            post("smspassword", "reset", params, (response, error) -> {
                JSONObject variables = ApiClient.variables(response);
                if (error == null && variables != null && variables.optInt("reset", 0) == 1) {
                    Toast.makeText(this, "密码重置成功，请使用新密码登录", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    showError(response, error);
                }
            });
            return;
        }
        String email = emailView.getText().toString().trim();
        if (email.isEmpty()) {
            Toast.makeText(this, "请输入注册邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("lostpwsubmit", "yes");
        post("forgotpassword", "", params, (response, error) -> {
            JSONObject variables = ApiClient.variables(response);
            JSONObject message = response == null ? null : response.optJSONObject("Message");
            String messageValue = message == null ? "" : message.optString("messageval");
            // Success is accepted from either variables.sent equal to 1 or the messageval
            // getpasswd_send_succeed. Because && binds tighter than ||, both branches still
            // require error to be null.
            if (error == null && (variables != null && variables.optInt("sent", 0) == 1
                    || "getpasswd_send_succeed".equals(messageValue))) {
                Toast.makeText(this, "重置邮件已发送，请查收邮箱并按邮件提示设置新密码", Toast.LENGTH_LONG).show();
                finish();
            } else {
                showError(response, error);
            }
        });
    }

    // Loads the forum index first so a current formhash is available for the submit.
    private void post(String endpoint, String act, Map<String, String> params,
            ApiClient.Callback callback) {
        submitting = true;
        submitButton.setEnabled(false);
        // The result of the index load is ignored. The submit goes ahead even if that load failed,
        // and formhash is added only if ApiClient then holds one.
        api.get("forumindex", 1, null, (index, loadError) -> {
            Map<String, String> query = new HashMap<>();
            // An empty act is left out of the query, which is how the forgotpassword request is
            // sent.
            if (!act.isEmpty()) {
                query.put("act", act);
            }
            if (api.getFormhash() != null) {
                query.put("formhash", api.getFormhash());
            }
            api.post(endpoint, 1, query, params, (response, error) -> {
                // Cleared before the callback runs, so the submit button is re-enabled after every
                // request, including account lookups and SMS sends.
                submitting = false;
                submitButton.setEnabled(true);
                callback.onResult(response, error);
            });
        });
    }

    private void showError(JSONObject response, Exception error) {
        // An error code from the server takes priority. Its mapped text replaces anything drawn
        // from Message, and only unmapped codes fall back to messageval and then messagestr.
        String code = response == null ? "" : response.optString("error", "");
        JSONObject message = response == null ? null : response.optJSONObject("Message");
        String messageValue = message == null ? "" : message.optString("messageval");
        // messagestr is parsed as HTML so tags and entities do not appear in the toast.
        String text = message == null ? "" : Html.fromHtml(
                message.optString("messagestr")).toString();
        // Drops the 7-character "mobile:" prefix, so "mobile:xyz" becomes "xyz".
        if (text.startsWith("mobile:")) {
            text = text.substring(7);
        }
        switch (code) {
            case "phone_invalid":
                text = "手机号格式不正确";
                break;
            case "phone_not_bound":
                text = "该手机号尚未认证绑定";
                break;
            case "phone_sync_failed":
                text = "手机号绑定同步失败，请稍后重试";
                break;
            case "account_invalid":
                text = "所选账号已不在此手机号下，请重新查询";
                break;
            case "phone_multiple":
                text = "该手机号绑定过多个账号，请先选择账号";
                break;
            case "account_notmatch":
                text = "账号邮箱资料不一致，请联系管理员";
                break;
            case "sms_send_failed":
                text = "短信发送失败，请稍后重试";
                break;
            case "send_too_often":
                text = "发送较频繁，请60秒后再试";
                break;
            case "send_limit":
                text = "今日发送次数已达上限";
                break;
            case "code_expired":
                text = "验证码已过期，请重新发送";
                break;
            case "code_invalid":
                text = "短信验证码不正确";
                break;
            case "password_notmatch":
                text = "两次输入的密码不一致";
                break;
            case "password_invalid":
                text = "新密码不符合站点要求";
                break;
            case "account_protected":
                text = "管理账号请通过网站安全渠道处理";
                break;
            case "email_invalid":
                text = "邮箱格式不正确";
                break;
            case "email_not_exist":
                text = "该邮箱未注册";
                break;
            case "email_multiple":
                text = "多个账号使用此邮箱，请联系管理员找回";
                break;
            case "mail_send_failed":
                text = "邮件服务暂时不可用，请联系管理员检查 SMTP 设置";
                break;
            case "submit_invalid":
                text = "页面已过期，请重新提交";
                break;
            default:
                if ("getpasswd_has_send".equals(messageValue)) {
                    text = "重置邮件已发送过，请稍后再试";
                } else if ("lostpasswd_email_not_exist".equals(messageValue)) {
                    text = "该邮箱未注册";
                } else if (text.matches("^[A-Za-z0-9_]+$")) {
                    text = "操作未完成，请稍后重试";
                }
                break;
        }
        // Reached when neither a code nor Message produced text. The exception's message is used
        // if there is one, otherwise a generic failure notice.
        if (text.isEmpty()) {
            text = error != null ? error.getMessage() : "提交失败，请稍后重试";
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending countdown step so the runnable does not touch the button after the
        // activity is destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }
}
