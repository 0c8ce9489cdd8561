/*
 * Shows one thread's posts page by page and lets the user reply to the thread or edit and delete
 * posts through ApiClient. onCreate reads tid, asks the forum index for the reply captcha and
 * minimum-length settings, and loads page 1. loadPage builds one row per post with addPost; a
 * page-1 load also clears the rows and records fid. doReply and doDelete both request the forum
 * index first and only inside its callback read api.getFormhash() and post the form, then turn the
 * returned status into a toast. The fields loading, page, fid and captchaRequired are shared by
 * all these paths, and a reply is refused until fid has arrived.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadDetailActivity extends Activity {
    /**
     * Request code for EditPostActivity; onActivityResult reloads from page 1 when it comes back
     * with RESULT_OK, while PhoneAuthActivity has its REQUEST_CODE.
     */
    private static final int REQ_EDIT = 5;
    private ApiClient api;
    /**
     * tid comes from the intent and is 0 if absent; fid stays 0 until a page-1 load returns it,
     * and doReply refuses to post while it is 0 or less.
     */
    private int tid, fid;
    /**
     * Last page loaded successfully; the more button requests page + 1, and only a successful
     * response moves this forward.
     */
    private int page = 1;
    /**
     * Guards loadPage so only one viewthread request runs at a time; a call made while it is set
     * is dropped, not queued.
     */
    private boolean loading;
    /**
     * Starts true so a captcha is demanded until the forum index says otherwise; a reply sent
     * before that answer is checked against this default.
     */
    private boolean captchaRequired = true;
    /**
     * 0 until known; used only to word the too-short reply message.
     */
    private int minPostSize;
    private LinearLayout container;
    private Button moreButton;
    private EditText replyView;
    private EditText captchaView;
    private ImageView captchaImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_detail);
        tid = getIntent().getIntExtra("tid", 0);
        String subject = getIntent().getStringExtra("subject");
        Ui.header(this, subject == null ? "帖子" : subject);
        api = ApiClient.get(this);
        container = findViewById(R.id.posts);
        moreButton = findViewById(R.id.more);
        replyView = findViewById(R.id.reply_text);
        captchaView = findViewById(R.id.reply_captcha);
        captchaImage = findViewById(R.id.reply_captcha_image);
        // Asks for the next page; the new posts are appended below the existing rows.
        moreButton.setOnClickListener(v -> loadPage(page + 1));
        captchaImage.setOnClickListener(v -> loadCaptcha());
        findViewById(R.id.btn_send).setOnClickListener(v -> doReply(replyView.getText().toString().trim()));
        // Tapping the inline box opens a larger editor dialog seeded with its text.
        replyView.setOnClickListener(v -> showReplyDialog());
        // The captcha settings and page 1 are requested independently, so their callbacks can
        // arrive in either order.
        loadCaptchaPermission();
        loadPage(1);
    }

    private void loadCaptchaPermission() {
        api.get("forumindex", 1, null, (json, e) -> {
            JSONObject variables = ApiClient.variables(json);
            // With no variables (failed request) the minimum stays 0 and the captcha stays
            // required; a missing reply_captcha key also counts as required.
            minPostSize = variables == null ? 0 : variables.optInt("minpostsize", 0);
            captchaRequired = variables == null || variables.optInt("reply_captcha", 1) == 1;
            findViewById(R.id.reply_captcha_row).setVisibility(captchaRequired ? View.VISIBLE : View.GONE);
            // When no captcha is needed, any typed code is cleared; doReply does not send
            // seccodeverify in that case anyway.
            if (captchaRequired) loadCaptcha(); else captchaView.setText("");
        });
    }

    private void showReplyDialog() {
        EditText editor = new EditText(this);
        editor.setMinLines(5);
        editor.setMaxLines(10);
        editor.setGravity(Gravity.START | Gravity.TOP);
        editor.setPadding(dp(12), dp(12), dp(12), dp(12));
        editor.setText(replyView.getText().toString());
        // Puts the cursor after the copied text so typing continues at the end.
        editor.setSelection(editor.getText().length());
        new AlertDialog.Builder(this)
            .setTitle("回复")
            .setView(editor)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送", (d, w) -> {
                // Copies the dialog text back into the inline box so it survives a failed send and
                // is what onActivityResult resends after phone verification.
                replyView.setText(editor.getText().toString());
                doReply(editor.getText().toString().trim());
            }).show();
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, truncating; with density 2.0, dp(12) gives 24
        // and with 1.5 gives 18.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_EDIT && resultCode == RESULT_OK) {
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            // Page 1 replaces every row, so the edited post appears with its saved content.
            loadPage(1);
        } else if (requestCode == PhoneAuthActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            // After PhoneAuthActivity returns RESULT_OK, the reply is resent with the text still
            // in the inline box.
            doReply(replyView.getText().toString().trim());
        }
    }

    private void loadCaptcha() {
        // Does nothing while captchaRequired is false, so tapping the image then has no effect.
        if (!captchaRequired) return;
        // Clears the old image first, so a stale captcha is never shown while the new one loads or
        // if the request fails.
        captchaImage.setImageDrawable(null);
        api.getBytes("seccode", 1, null, (data, e) -> {
            // A failed request or a body of 100 bytes or fewer leaves the image blank; tapping it
            // calls loadCaptcha again.
            if (data != null && data.length > 100)
                captchaImage.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length));
        });
    }

    private void doReply(String message) {
        // Checks run in order: login, fid loaded, non-empty message, then captcha code; the first
        // failure shows a toast and nothing is sent.
        String code = captchaView.getText().toString().trim();
        if (api.getLoggedUsername() == null) {
            Toast.makeText(this, "请先登录后再回复", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // fid is set only by a page-1 load, so a reply before that load returns cannot be
        // addressed to a forum.
        if (fid <= 0) {
            Toast.makeText(this, "帖子信息未加载完成，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        if (message.isEmpty()) { Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show(); return; }
        if (captchaRequired && code.isEmpty()) { Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show(); return; }
        // Refresh the formhash via the forum index before posting
        api.get("forumindex", 1, null, (idxJson, idxErr) -> {
            Map<String, String> query = new HashMap<>();
            // If no formhash is known, the query map stays empty and the request is still sent.
            if (api.getFormhash() != null) query.put("formhash", api.getFormhash());
            Map<String, String> fields = new HashMap<>();
            fields.put("fid", String.valueOf(fid));
            fields.put("tid", String.valueOf(tid));
            fields.put("message", message);
            fields.put("replysubmit", "yes");
            // The captcha answer is sent only when captchaRequired, matching the check above.
            if (captchaRequired) fields.put("seccodeverify", code);
            fields.put("mobiletype", "2");
            api.post("sendreply", 1, query, fields, (json, err) -> {
            // A transport failure keeps the typed message but fetches a new captcha image.
            if (err != null || json == null) {
                Toast.makeText(this, "回复失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                loadCaptcha();
                return;
            }
            JSONObject info = json.optJSONObject("Message");
            String status = info != null ? info.optString("messageval") : "";
            // Either success status clears both inputs, fetches a new captcha and reloads from
            // page 1, dropping any later pages that were loaded.
            if ("post_reply_succeed".equals(status) || "post_reply_succeed2".equals(status)) {
                Toast.makeText(this, "回复成功", Toast.LENGTH_SHORT).show();
                replyView.setText("");
                captchaView.setText("");
                loadCaptcha();
                loadPage(1);
                return;
            }
            // The top-level error field is examined only after the status is not a success.
            String platformError = json.optString("error", "");
            if ("phone_verification_required".equals(platformError)) {
                Toast.makeText(this, "请先完成手机认证", Toast.LENGTH_SHORT).show();
                // Its REQUEST_CODE makes onActivityResult resend the reply once verification
                // returns RESULT_OK.
                startActivityForResult(new Intent(this, PhoneAuthActivity.class), PhoneAuthActivity.REQUEST_CODE);
                return;
            }
            String reason;
            switch (status) {
                case "nopermission":
                case "group_nopermission":
                case "thread_nopermission":
                    reason = "没有回复权限"; break;
                case "post_sm_isnull":
                case "post_message_null": reason = "回复内容不能为空"; break;
                // For example, with minPostSize 10 the toast ends with 至少需要 10 个字符; with 0 it asks
                // for more content instead.
                case "post_message_tooshort": reason = "回复内容太短" + (minPostSize > 0 ? "，至少需要 " + minPostSize + " 个字符" : "，请增加内容后再试"); break;
                case "submit_seccode_invalid": reason = "验证码不正确，请点击图片换一张"; break;
                case "submit_invalid": reason = "表单已过期，请重试"; break;
                default:
                    // Unknown statuses fall back to the server's messagestr; a leading mobile:
                    // prefix (7 characters) is removed, and an empty text leaves only the generic
                    // failure message.
                    reason = info != null ? info.optString("messagestr") : "";
                    if (reason.startsWith("mobile:")) reason = reason.substring(7);
                    if (reason.isEmpty()) reason = "回复失败";
                    else reason = "回复失败：" + reason;
            }
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
            // Every failure that reaches here clears the typed code and fetches a fresh captcha
            // image.
            captchaView.setText("");
            loadCaptcha();
        });
        });
    }

    private void loadPage(int p) {
        // A second call while a request is in flight is ignored, including the more button and
        // reloads after reply or edit.
        if (loading) return;
        loading = true;
        moreButton.setEnabled(false);
        moreButton.setText("加载中…");
        Map<String, String> params = new HashMap<>();
        params.put("tid", String.valueOf(tid));
        params.put("page", String.valueOf(p));
        api.get("viewthread", 4, params, (json, err) -> {
            // The button is reset before any error check, so a failed load still leaves it usable.
            loading = false;
            moreButton.setEnabled(true);
            moreButton.setText("加载更多回复");
            if (err != null || json == null) {
                Toast.makeText(this, "加载失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject variables = ApiClient.variables(json);
            if (variables == null) {
                String error = json.optString("error", "");
                Toast.makeText(this, error.isEmpty() ? "接口返回异常" : "接口错误：" + error, Toast.LENGTH_LONG).show();
                return;
            }
            // Page 1 replaces all rows and later pages append; fid keeps its old value if the
            // response lacks it.
            if (p == 1) {
                container.removeAllViews();
                fid = variables.optInt("fid", fid);
            }
            JSONArray posts = variables.optJSONArray("postlist");
            if (posts != null) {
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject post = posts.optJSONObject(i);
                    if (post != null) addPost(post);
                }
            }
            // page advances only when the response had variables, so a failed load lets the same
            // page be requested again.
            page = p;
        });
    }

    private void addPost(JSONObject post) {
        View row = getLayoutInflater().inflate(R.layout.item_post, container, false);
        String author = post.optString("author");
        TextView floor = row.findViewById(R.id.post_floor);
        int position = post.optInt("position", 0);
        // A position of 0 or 1 gets the first-post label; 3 becomes 3楼.
        floor.setText(position <= 1 ? "楼主" : (position + "楼"));
        TextView name = row.findViewById(R.id.post_author);
        name.setText(author);
        ((TextView) row.findViewById(R.id.post_time)).setText(Ui.cleanText(post.optString("dateline")));
        TextView avatar = row.findViewById(R.id.post_avatar);
        Ui.avatar(avatar, author);
        int uid = post.optInt("authorid", 0);
        // Authors with uid 0 or below show a toast instead of opening ProfileActivity.
        View.OnClickListener openProfile = v -> {
            if (uid <= 0) { Toast.makeText(this, "该用户资料不可查看", Toast.LENGTH_SHORT).show(); return; }
            Intent profile = new Intent(this, ProfileActivity.class);
            profile.putExtra("uid", uid);
            profile.putExtra("username", author);
            startActivity(profile);
        };
        avatar.setOnClickListener(openProfile);
        name.setOnClickListener(openProfile);
        TextView menu = row.findViewById(R.id.post_menu);
        // The edit/delete menu appears only when the post has allow_edit equal to 1.
        if (post.optInt("allow_edit", 0) == 1) {
            menu.setVisibility(View.VISIBLE);
            menu.setOnClickListener(v -> showPostMenu(post));
        } else menu.setVisibility(View.GONE);

        WebView body = row.findViewById(R.id.post_body);
        WebSettings settings = body.getSettings();
        // The post body is HTML from the server; JavaScript and file access are disabled for it.
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (VideoPlayerActivity.isVideoUrl(url)) {
                    VideoPlayerActivity.open(ThreadDetailActivity.this, url);
                    return true;
                }
                return false;
            }
        });
        // The message is inserted as raw HTML inside a fixed page whose style caps image width to
        // the screen.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>body{font-size:16px;line-height:1.6;word-wrap:break-word;margin:0;padding:8px 4px;color:#212121;}" +
            "img{max-width:100%;height:auto;border-radius:6px;}</style></head><body>" +
            post.optString("message") + "</body></html>";
        // Using the API base URL as base lets relative image and link paths in the message resolve
        // against it.
        body.loadDataWithBaseURL(api.getBaseFolder(), html, "text/html", "UTF-8", null);

        container.addView(row);
    }

    private void showPostMenu(JSONObject post) {
        String[] actions = {"编辑", "删除"};
        // Item 0 edits, item 1 asks to confirm deletion.
        new AlertDialog.Builder(this).setItems(actions, (d, w) -> {
            if (w == 0) openEdit(post);
            else confirmDelete(post);
        }).show();
    }

    private void openEdit(JSONObject post) {
        Intent edit = new Intent(this, EditPostActivity.class);
        edit.putExtra("tid", post.optInt("tid", tid));
        edit.putExtra("pid", post.optInt("pid"));
        edit.putExtra("first", post.optInt("first", 0));
        // Subject and message are converted from HTML to plain text before being handed to the
        // editor.
        String subject = Html.fromHtml(post.optString("subject", "")).toString();
        // An empty subject on the first post falls back to this activity's title.
        edit.putExtra("subject", subject.isEmpty() && post.optInt("position", 0) <= 1 ? getTitle().toString() : subject);
        edit.putExtra("message", Html.fromHtml(post.optString("message", "")).toString().trim());
        startActivityForResult(edit, REQ_EDIT);
    }

    private void confirmDelete(JSONObject post) {
        // first equal to 1 marks the thread's opening post, which changes the dialog text and what
        // happens after deletion.
        boolean thread = post.optInt("first", 0) == 1;
        new AlertDialog.Builder(this)
            .setTitle(thread ? "删除主题" : "删除回复")
            .setMessage(thread ? "确定删除这个主题吗？此操作不可恢复。" : "确定删除这条回复吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除", (d, w) -> doDelete(post))
            .show();
    }

    private void doDelete(JSONObject post) {
        api.get("forumindex", 1, null, (idx, idxErr) -> {
        Map<String, String> query = new HashMap<>();
        if (api.getFormhash() != null) query.put("formhash", api.getFormhash());
        // The delete action goes in the query map beside the formhash; tid and the post's pid go in
        // the form body.
        query.put("act", "delete");
        Map<String, String> fields = new HashMap<>();
        fields.put("tid", String.valueOf(post.optInt("tid", tid)));
        fields.put("pid", String.valueOf(post.optInt("pid")));
        api.post("postedit", 1, query, fields, (json, err) -> {
            if (err != null || json == null) {
                Toast.makeText(this, "删除失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject variables = ApiClient.variables(json);
            // Success needs deleted equal to 1; deleting the opening post closes this screen,
            // otherwise page 1 is reloaded.
            if (variables != null && variables.optInt("deleted", 0) == 1) {
                Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                if (post.optInt("first", 0) == 1) finish(); else loadPage(1);
                return;
            }
            String error = json.optString("error", "");
            // Known error codes get their own message, with not_logged_in also opening
            // LoginActivity; any other code is appended to the generic failure text.
            switch (error) {
                case "not_logged_in":
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this, LoginActivity.class));
                    break;
                case "no_permission":
                    Toast.makeText(this, "没有权限删除", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, error.isEmpty() ? "删除失败" : "删除失败：" + error, Toast.LENGTH_LONG).show();
            }
        });
        });
    }
}
