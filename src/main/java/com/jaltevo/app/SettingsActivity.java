/*
 * Settings: the server address ApiClient keeps, the signed-in account with sign-out, the accounts
 * kept by saveCurrentAccount (tapping one switches to it), and the version figures with a check
 * for updates. The address is saved through setBaseUrl when the screen is left (onPause); an
 * empty one is refused with a toast. onResume refreshes the account panels and the version line.
 * Switching accounts returns to MainActivity, as a sign-in does.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 设置页：服务器地址、当前账号、已保存账号、版本 */
public class SettingsActivity extends Activity {

    private ApiClient api;
    private EditText baseUrlView;
    private TextView accountView, versionView;
    private View logoutButton;
    private LinearLayout accountList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Ui.header(this, "设置");
        api = ApiClient.get(this);

        baseUrlView = findViewById(R.id.base_url);
        accountView = findViewById(R.id.account_info);
        logoutButton = findViewById(R.id.btn_logout);
        accountList = findViewById(R.id.settings_account_list);
        versionView = findViewById(R.id.settings_app_version);
        // The field starts from the stored address; onPause compares against the stored value, so
        // an untouched field writes nothing.
        baseUrlView.setText(api.getBaseUrl());

        // Sign-out clears cookies and redraws the panels in place, staying on this screen.
        logoutButton.setOnClickListener(v -> {
            api.clearCookies();
            Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
            showAccounts();
        });
        // When the login screen returns here, onResume redraws the account list, so an added
        // account shows up.
        findViewById(R.id.settings_add_account).setOnClickListener(
                v -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.settings_update_button).setOnClickListener(v -> checkUpdate());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both panels are rebuilt on every resume, so changes made on other screens appear on
        // return.
        showAccounts();
        showVersion();
    }

    /** 离开页面时保存改过的服务器地址；空地址不保存 */
    @Override
    protected void onPause() {
        super.onPause();
        // The edited text is trimmed; empty text is refused with a toast, and setBaseUrl runs only
        // when the value differs from the stored one.
        String url = baseUrlView.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, "服务器地址不能为空，未保存", Toast.LENGTH_SHORT).show();
        } else if (!url.equals(api.getBaseUrl())) {
            api.setBaseUrl(url);
        }
    }

    private void showAccounts() {
        String user = api.getLoggedUsername();
        // The signed-in line pairs username and uid, and the sign-out button is shown only when
        // someone is signed in.
        accountView.setText(user == null ? "未登录" : "已登录：" + user + " · UID " + api.getLoggedUid());
        logoutButton.setVisibility(user == null ? View.GONE : View.VISIBLE);

        // 每个已保存账号一行，当前账号标出，点其他账号即切换
        accountList.removeAllViews();
        // Rows are rebuilt from scratch after removeAllViews; entries that are not objects are
        // skipped.
        JSONArray accounts = api.getSavedAccounts();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account == null) continue;
            String name = account.optString("username");
            // A row is current only when someone is signed in and its uid matches; with no one
            // signed in every row can be tapped.
            boolean current = user != null && account.optInt("uid") == api.getLoggedUid();
            View row = getLayoutInflater().inflate(R.layout.item_row, accountList, false);
            ((TextView) row.findViewById(R.id.title)).setText(name);
            ((TextView) row.findViewById(R.id.sub)).setText("UID " + account.optInt("uid") + (current ? " · 当前账号" : ""));
            Ui.avatar(row.findViewById(R.id.row_avatar), name);
            // The current account's row gets no listener, so tapping it does nothing.
            if (!current) row.setOnClickListener(v -> switchTo(account));
            accountList.addView(row);
        }
    }

    /**
     * switchAccount runs before MainActivity is started, so the home screen opens as the chosen
     * account.
     */
    private void switchTo(JSONObject account) {
        api.switchAccount(account);
        Toast.makeText(this, "已切换到 " + account.optString("username"), Toast.LENGTH_SHORT).show();
        // 回到首页，和登录成功后一样
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes the screens above it;
        // finish also closes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The server part is added only when a server version name is known and non-empty.
     */
    private void showVersion() {
        String server = api.getServerVersionName();
        versionView.setText("当前版本 v" + AppVersion.CURRENT
                + (server == null || server.isEmpty() ? "" : " · 服务器版本 v" + server));
    }

    /** 检查更新：有新版本时打开下载页，否则提示已是最新 */
    private void checkUpdate() {
        // Both a transport error and a reply without variables give one toast, worded from the
        // error when there is one.
        api.get("appversion", 1, null, (json, err) -> {
            JSONObject v = ApiClient.variables(json);
            if (err != null || v == null) {
                Toast.makeText(this, "检查失败：" + (err != null ? err.getMessage() : "接口返回异常"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored even when absent, as an empty string, which makes showVersion drop the server
            // part.
            api.setServerVersionName(v.optString("version_name", ""));
            showVersion();
            // 与首页相同：先比版本名，再比 version_code
            if (AppVersion.isUpdateAvailable(v)) {
                offerUpdate(v);
                return;
            }
            // Reached only when the version comparison finds no update; ApkUpdateChecker answers
            // through the callback, and either positive answer goes to offerUpdate.
            ApkUpdateChecker.compareIfNeeded(this, v, updateAvailable -> {
                if (updateAvailable) {
                    offerUpdate(v);
                } else {
                    Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /** 有下载地址时打开下载页，否则只提示有新版本 */
    private void offerUpdate(JSONObject v) {
        // With an APK link the download page opens; otherwise the toast names version_code,
        // falling back to version_name.
        String apkUrl = v.optString("apk_url", "");
        if (!apkUrl.isEmpty()) {
            AppUpdateActivity.open(this, apkUrl);
        } else {
            Toast.makeText(this, "发现新版本 v" + v.optString("version_code", v.optString("version_name", "")),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
