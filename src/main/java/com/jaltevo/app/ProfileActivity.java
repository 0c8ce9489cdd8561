/*
 * Shows another user's profile and lets the viewer act on the friendship with them. load() fetches
 * userprofile for the uid passed in the intent, fills the name, info rows, bio and avatar, and
 * picks which relation control to show. Button taps and checkbox changes go through postContact()
 * or saveAcl(); both first fetch forumindex to refresh the formhash and then post to contacts.
 * aclGuard is raised around every programmatic setChecked, so only user taps send an acl request.
 * postContact reloads the profile afterwards, so the buttons follow the server's new state.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户资料 / 好友互动页。
 *
 * <p>资料由 {@code userprofile} 接口返回。互动动作（申请 / 通过 / 圈子可见开关）
 * 走 {@code contacts} 接口，客户端只展示服务器给出的结论。
 *
 * <p>按钮由服务器给出的
 * {@code isfriend} / {@code request_sent} / {@code request_in} / {@code circle_allow}
 * 决定显示哪一个：已是好友只显示「谁可以看」开关；对方已申请显示「通过好友申请」；
 * 已申请显示不可点的「已申请」；否则显示「申请加好友」。
 */
public class ProfileActivity extends Activity {

    private ApiClient api;
    /**
     * Target user id from the intent extra, 0 when the extra is missing, and sent unchanged with
     * every request.
     */
    private int uid;

    private ImageView avatarView;
    private TextView nameView, groupView, bioView;
    private LinearLayout infoRows;
    private Button addButton;
    private CheckBox aclBox;
    /**
     * Holds the last decoded avatar; each avatar download in load() replaces it.
     */
    private Bitmap avatarBitmap;
    /** 代码同步开关状态，防止程序化勾选回写时再触发一次请求。 */
    private boolean aclGuard;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_profile);

        api = ApiClient.get(this);
        uid = getIntent().getIntExtra("uid", 0);
        String passedName = getIntent().getStringExtra("username");
        Ui.header(this, passedName == null ? "详细资料" : passedName);

        avatarView = findViewById(R.id.pf_avatar);
        nameView = findViewById(R.id.pf_name);
        groupView = findViewById(R.id.pf_group);
        bioView = findViewById(R.id.pf_bio);
        infoRows = findViewById(R.id.pf_rows);
        addButton = findViewById(R.id.pf_add);
        aclBox = findViewById(R.id.pf_acl);

        addButton.setOnClickListener(v -> onAddButtonClick());
        // 用户点击才触发；程序化勾选由 aclGuard 屏蔽，避免回写后的误触发。
        aclBox.setOnCheckedChangeListener((button, checked) -> {
            if (aclGuard) return;
            saveAcl(checked ? 1 : 0);
        });
        load();
    }

    /**
     * Three outcomes: a transport error or null reply shows the error message, a reply without
     * variables shows its error field, and any other reply rebuilds the whole page from the
     * variables.
     */
    private void load() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(uid));
        api.get("userprofile", 1, params, (json, error) -> {
            if (error != null || json == null) {
                Toast.makeText(this, "加载失败：" + (error != null ? error.getMessage() : "未知错误"),
                        Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                // 接口未返回资料时，显示其 error 字段
                String hint = json.optString("error", "");
                Toast.makeText(this,
                        hint.isEmpty() ? "接口返回异常" : "接口错误：" + hint,
                        Toast.LENGTH_LONG).show();
                return;
            }

            String username = v.optString("username");
            String nickname = v.optString("nickname", "");
            // A non-empty nickname is shown instead of the username.
            nameView.setText(nickname.isEmpty() ? username : nickname);
            groupView.setText(v.optString("grouptitle"));

            // 按钮 / 开关显隐：以服务器下发的关系字段为准
            String myName = api.getLoggedUsername();
            int myUid = api.getLoggedUid();
            // && binds tighter than ||, so this reads (myUid > 0 and uid equals it) or the
            // usernames match. The myUid > 0 check stops a logged-out viewer with uid 0 from
            // matching an intent that had no uid. If myName is null, equals is false.
            boolean isSelf = myUid > 0 && uid == myUid || username.equals(myName);
            boolean isFriend = v.optInt("isfriend", 0) == 1;
            int requestSent = v.optInt("request_sent", 0);
            int requestIn = v.optInt("request_in", 0);
            // circle_allow defaults to 1, so a reply without the field shows the box checked.
            int circleAllow = v.optInt("circle_allow", 1);

            // The branch order sets priority: self, then friend, then an incoming request, then an
            // outgoing one. When both request flags are 1, the incoming request wins.
            if (isSelf) {
                // 看自己主页：不展示关系按钮
                addButton.setVisibility(View.GONE);
                aclBox.setVisibility(View.GONE);
            } else if (isFriend) {
                // 已是好友：只露出「谁可以看」开关
                addButton.setVisibility(View.GONE);
                aclBox.setVisibility(View.VISIBLE);
                // The guard is raised only for this call, so the listener skips the programmatic
                // change and a reload never sends an acl request.
                aclGuard = true;
                aclBox.setChecked(circleAllow == 1);
                aclGuard = false;
            } else if (requestIn == 1) {
                // 对方先申请：当前用户可通过
                addButton.setVisibility(View.VISIBLE);
                addButton.setEnabled(true);
                addButton.setText("通过好友申请");
            } else if (requestSent == 1) {
                // 自己已申请：等待对方通过，按钮置灰
                addButton.setVisibility(View.VISIBLE);
                // A disabled button delivers no clicks, so onAddButtonClick never sees this label,
                // even though it contains the approve keyword.
                addButton.setEnabled(false);
                addButton.setText("已申请，等待对方通过");
            } else {
                addButton.setVisibility(View.VISIBLE);
                addButton.setEnabled(true);
                addButton.setText("申请加好友");
            }

            // Cleared first because load() runs again after every contact action; without this,
            // each reload would append another set of rows.
            infoRows.removeAllViews();
            addRow("UID", v.optString("uid"));
            addRow("性别", v.optString("gender"));
            addRow("用户组", v.optString("grouptitle"));
            addRow("注册时间", v.optString("regdate"));
            // The online marker is added only when online == 1.
            addRow("上次活跃", v.optString("lastvisit")
                    + (v.optInt("online", 0) == 1 ? "（在线）" : ""));
            addRow("积分", v.optString("credits"));
            addRow("主题 / 帖子", v.optString("threads") + " / " + v.optString("posts"));
            addRow("精华", v.optString("digest"));
            addRow("好友数", v.optString("friends"));

            String bio = v.optString("bio", "");
            bioView.setText(bio);
            bioView.setVisibility(bio.isEmpty() ? View.GONE : View.VISIBLE);

            String avatarUrl = v.optString("avatar", "");
            // A URL containing this path gets the bundled default drawable and is never
            // downloaded.
            if (avatarUrl.contains("/uc_server/avatar.php")) {
                avatarView.setImageResource(R.drawable.ic_default_avatar);
            } else if (!avatarUrl.isEmpty()) {
                // Missing bytes, or bytes that BitmapFactory cannot decode, leave the current
                // image in place. The view update goes through runOnUiThread, so it always happens
                // on the main thread.
                api.getUrlBytes(avatarUrl, (bytes, err) -> {
                    if (bytes == null) return;
                    this.avatarBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (this.avatarBitmap == null) return;
                    runOnUiThread(() -> avatarView.setImageBitmap(avatarBitmap));
                });
            }
        });
    }

    /** 按按钮文字区分通过申请与发起申请。 */
    private void onAddButtonClick() {
        // Among the enabled states, only the approve label contains this keyword, so the choice
        // follows whatever label load() last set.
        boolean approve = addButton.getText().toString().contains("通过");
        if (approve) {
            postContact("approve", "已通过，已加为好友");
        } else {
            postContact("request", "已申请，等待对方通过");
        }
    }

    /**
     * 走 {@code contacts} 接口改关系。拉取 formhash 后提交 act=request/approve，
     * 客户端只展示服务器给出的成败与提示。
     */
    private void postContact(String act, String successText) {
        api.get("forumindex", 1, null, (home, err) -> {
            Map<String, String> params = new HashMap<>();
            if (api.getFormhash() != null) params.put("formhash", api.getFormhash());
            Map<String, String> body = new HashMap<>();
            body.put("act", act);
            // request names the target as touid, while approve names it as uid.
            if ("request".equals(act)) body.put("touid", String.valueOf(uid));
            else body.put("uid", String.valueOf(uid));

            // Unlike phoneauth, act travels in the body here, and only formhash is a query
            // parameter.
            api.post("contacts", 1, params, body, (json, error) -> {
                // A transport failure shows the message and does not reload the profile.
                if (error != null || json == null) {
                    Toast.makeText(this, "操作失败：" + (error != null ? error.getMessage() : "未知错误"),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject v = ApiClient.variables(json);
                if (v == null) {
                    String errCode = json.optString("error", "");
                    if ("not_logged_in".equals(errCode)) {
                        Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, LoginActivity.class));
                    } else if ("already_friend".equals(errCode)) {
                        Toast.makeText(this, "已经是好友了", Toast.LENGTH_SHORT).show();
                    } else if ("already_requested".equals(errCode)) {
                        Toast.makeText(this, "已申请过，等待对方通过", Toast.LENGTH_SHORT).show();
                    } else if ("no_request".equals(errCode)) {
                        Toast.makeText(this, "申请不存在或已处理", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, errCode.isEmpty() ? "操作失败" : "操作失败：" + errCode,
                                Toast.LENGTH_LONG).show();
                    }
                    // After any server-side error the profile is reloaded so the controls match
                    // the server's current relation; for example, already_friend switches the page
                    // to the checkbox.
                    load();
                    return;
                }
                Toast.makeText(this, successText, Toast.LENGTH_SHORT).show();
                load();
            });
        });
    }

    /**
     * allow is 1 when the box is checked and 0 when unchecked; the other user is named as touid.
     */
    private void saveAcl(int allow) {
        api.get("forumindex", 1, null, (home, err) -> {
            Map<String, String> params = new HashMap<>();
            if (api.getFormhash() != null) params.put("formhash", api.getFormhash());
            Map<String, String> body = new HashMap<>();
            body.put("act", "acl");
            body.put("touid", String.valueOf(uid));
            body.put("allow", String.valueOf(allow));

            api.post("contacts", 1, params, body, (json, error) -> {
                if (error != null || json == null) {
                    Toast.makeText(this, "设置失败：" + (error != null ? error.getMessage() : "未知错误"),
                            Toast.LENGTH_LONG).show();
                    // 请求失败：把开关恢复到修改前的状态
                    aclGuard = true;
                    // Sets the box to the opposite of the requested value: a check that sent
                    // allow=1 is undone to unchecked, under the guard so the revert sends no
                    // request.
                    aclBox.setChecked(allow == 0);
                    aclGuard = false;
                    return;
                }
                JSONObject v = ApiClient.variables(json);
                // Success needs saved == 1. A reply without it shows the failure toast and puts the
                // box back, as a failed request does.
                boolean saved = v != null && v.optInt("saved", 0) == 1;
                if (!saved) {
                    aclGuard = true;
                    aclBox.setChecked(allow == 0);
                    aclGuard = false;
                }
                Toast.makeText(this, saved
                        ? (allow == 1 ? "已允许对方看你的圈子" : "已禁止对方看你的圈子")
                        : "设置失败", Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Adds one label/value row plus a divider to infoRows; a null or empty value is shown as a
     * dash.
     */
    private void addRow(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(6), 0, dp(6));

        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(0xFF888888);
        labelView.setTextSize(13);
        // A fixed label width keeps the value column aligned across rows.
        labelView.setWidth(dp(96));

        TextView valueView = new TextView(this);
        valueView.setText(value == null || value.isEmpty() ? "-" : value);
        valueView.setTextColor(0xFF222222);
        valueView.setTextSize(14);

        row.addView(labelView);
        row.addView(valueView);
        infoRows.addView(row);

        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(0xFFEEEEEE);
        infoRows.addView(divider);
    }

    /**
     * Converts dp to pixels by screen density and truncates the result: at density 2.75, 6 dp
     * gives 16.5, which returns 16.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
