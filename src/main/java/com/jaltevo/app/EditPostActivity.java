/*
 * Edits one post through ApiClient. ThreadDetailActivity starts it for result with tid, pid, first,
 * subject and message (plain text); the fields are filled from those extras and the subject field
 * shows only for the thread's first post. Saving requests the forum index first and only inside its
 * callback reads api.getFormhash() and posts postedit with act=edit; edited equal to 1 returns
 * RESULT_OK and closes, any other answer becomes a toast and the screen stays.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditPostActivity extends Activity {
    private ApiClient api;
    /**
     * From the intent; first is 1 for the thread's opening post, whose subject is sent too.
     */
    private int tid, pid, first;
    private EditText subjectView;
    private EditText messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editpost);
        Ui.header(this, "编辑");
        api = ApiClient.get(this);
        tid = getIntent().getIntExtra("tid", 0);
        pid = getIntent().getIntExtra("pid", 0);
        first = getIntent().getIntExtra("first", 0);
        subjectView = findViewById(R.id.subject);
        messageView = findViewById(R.id.message);
        subjectView.setText(getIntent().getStringExtra("subject"));
        messageView.setText(getIntent().getStringExtra("message"));
        // Only the first post has a subject of its own; replies edit the message alone.
        subjectView.setVisibility(first == 1 ? View.VISIBLE : View.GONE);
        TextView save = findViewById(R.id.header_post);
        save.setText("保存");
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(v -> doSave());
    }

    private void doSave() {
        String subject = subjectView.getText().toString().trim();
        String message = messageView.getText().toString().trim();
        // An empty message is refused here, before any request.
        if (message.isEmpty()) { Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show(); return; }
        // Refresh the formhash via the forum index before posting
        api.get("forumindex", 1, null, (idx, idxErr) -> {
            Map<String, String> query = new HashMap<>();
            if (api.getFormhash() != null) query.put("formhash", api.getFormhash());
            // The edit action goes in the query map beside the formhash, as for delete.
            query.put("act", "edit");
            Map<String, String> fields = new HashMap<>();
            fields.put("tid", String.valueOf(tid));
            fields.put("pid", String.valueOf(pid));
            if (first == 1) fields.put("subject", subject);
            fields.put("message", message);
            api.post("postedit", 1, query, fields, (json, err) -> {
                if (err != null || json == null) {
                    Toast.makeText(this, "保存失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject variables = ApiClient.variables(json);
                // Success needs edited equal to 1; ThreadDetailActivity then shows 已保存 and
                // reloads.
                if (variables != null && variables.optInt("edited", 0) == 1) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                String error = json.optString("error", "");
                // The same messages as ThreadDetailActivity.doDelete, with not_logged_in also
                // opening LoginActivity; the typed text stays for another try.
                switch (error) {
                    case "not_logged_in":
                        Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, LoginActivity.class));
                        break;
                    case "no_permission":
                        Toast.makeText(this, "没有权限编辑", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(this, error.isEmpty() ? "保存失败" : "保存失败：" + error, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
