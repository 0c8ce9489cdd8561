/*
 * The signed-in member's friends and the friend requests sent to them. Each resume fetches
 * contacts act=list, so a request approved on ProfileActivity shows as a friend on return. A
 * request row or a friend row opens ProfileActivity, where the friend actions live. The search
 * box looks a member up by username through userprofile and opens the profile found.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 好友列表 + 好友申请 + 按用户名查找。 */
public class FriendsActivity extends Activity {
    private ApiClient api;
    private LinearLayout requestsBox;
    private TextView emptyView;
    private EditText keywordView;
    /**
     * Backing list for FriendAdapter; load clears and refills this same instance, so the adapter
     * never needs a new list.
     */
    private final List<JSONObject> friends = new ArrayList<>();
    private FriendAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        Ui.header(this, "好友");
        api = ApiClient.get(this);
        requestsBox = findViewById(R.id.requests_box);
        emptyView = findViewById(R.id.empty);
        keywordView = findViewById(R.id.search_keyword);
        ListView list = findViewById(R.id.list);
        adapter = new FriendAdapter();
        list.setAdapter(adapter);
        // The position indexes friends through adapter.getItem, so a tap opens the friend drawn in
        // that row; request rows get their own listener in load.
        list.setOnItemClickListener((parent, view, position, id) -> openProfile(adapter.getItem(position)));
        findViewById(R.id.btn_search).setOnClickListener(v -> findMember());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first display comes from here too; no
        // other code calls load.
        load();
    }

    /**
     * Sends act=list to the contacts endpoint and has three outcomes: a transport failure, a reply
     * without variables, or a success that rebuilds the request panel and the friend list.
     */
    private void load() {
        Map<String, String> params = new HashMap<>();
        params.put("act", "list");
        api.get("contacts", 1, params, (json, err) -> {
            // A null json with no error also counts as failure, and the message then falls back to
            // 未知错误.
            if (err != null || json == null) {
                Toast.makeText(this, "加载失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                return;
            }
            // When variables is null, the reply's error string decides the message; only
            // not_logged_in leaves the page.
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                String error = json.optString("error", "");
                if ("not_logged_in".equals(error)) {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this, LoginActivity.class));
                    // 关闭本页，免得从登录页返回时再次跳转登录
                    finish();
                } else {
                    // An empty error gives the generic text; otherwise the server's code is
                    // appended after 接口错误：.
                    Toast.makeText(this, error.isEmpty() ? "接口返回异常" : "接口错误：" + error, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // 好友申请：每条一行，点开资料页处理
            requestsBox.removeAllViews();
            // optJSONArray gives null when the key is absent or not an array; then no rows are
            // added and the panel is hidden below.
            JSONArray requests = v.optJSONArray("requests");
            if (requests != null) {
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.optJSONObject(i);
                    // The row is inflated with attachToRoot false and added explicitly, after
                    // removeAllViews has dropped the rows of the previous load, so repeated
                    // resumes do not stack duplicates.
                    View row = getLayoutInflater().inflate(R.layout.item_row, requestsBox, false);
                    bindRow(row, request, "请求加你为好友");
                    // request is a fresh local on each pass, so each listener opens the member of
                    // its own row.
                    row.setOnClickListener(r -> openProfile(request));
                    requestsBox.addView(row);
                }
            }
            // Shown only when at least one request row was added.
            requestsBox.setVisibility(requestsBox.getChildCount() > 0 ? View.VISIBLE : View.GONE);

            friends.clear();
            JSONArray list = v.optJSONArray("friends");
            // Friends keep the server's order; a reply without a friends key leaves the list
            // empty.
            if (list != null) for (int i = 0; i < list.length(); i++) friends.add(list.optJSONObject(i));
            adapter.notifyDataSetChanged();
            // The empty view follows the list size, so it also shows after a reply with no friends
            // key.
            emptyView.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /** 按用户名查找会员，找到即打开资料页。 */
    private void findMember() {
        // Trimmed so a keyword of only spaces counts as empty and sends nothing.
        String name = keywordView.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", name);
        // On success the variables object itself is handed to openProfile, which reads uid and
        // username from it just as it does from list rows.
        api.get("userprofile", 1, params, (json, err) -> {
            if (err != null || json == null) {
                Toast.makeText(this, "查找失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                String error = json.optString("error", "");
                // user_not_found has its own text; any other code is appended, and an empty one
                // leaves plain 查找失败.
                Toast.makeText(this, "user_not_found".equals(error) ? "用户不存在"
                        : error.isEmpty() ? "查找失败" : "查找失败：" + error, Toast.LENGTH_LONG).show();
                return;
            }
            openProfile(v);
        });
    }

    /**
     * Shared by friend rows, request rows and search results; a missing uid goes out as optInt's
     * default 0 and a missing username as an empty string.
     */
    private void openProfile(JSONObject member) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("uid", member.optInt("uid"));
        intent.putExtra("username", member.optString("username"));
        startActivity(intent);
    }

    /**
     * Title and avatar both come from username; only the sub line differs between request rows and
     * friend rows.
     */
    private void bindRow(View row, JSONObject member, String sub) {
        ((TextView) row.findViewById(R.id.title)).setText(member.optString("username"));
        ((TextView) row.findViewById(R.id.sub)).setText(sub);
        Ui.avatar(row.findViewById(R.id.row_avatar), member.optString("username"));
    }

    /**
     * Reads friends directly, so notifyDataSetChanged after a refill is all it needs; the item id
     * is just the position.
     */
    private class FriendAdapter extends BaseAdapter {
        @Override public int getCount() { return friends.size(); }
        @Override public JSONObject getItem(int i) { return friends.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused, and every field is bound again, so it never shows the
            // previous friend.
            if (view == null) view = getLayoutInflater().inflate(R.layout.item_row, parent, false);
            JSONObject friend = getItem(position);
            // The sub line is the uid as text, e.g. uid 7 gives "UID 7".
            bindRow(view, friend, "UID " + friend.optString("uid"));
            return view;
        }
    }
}
