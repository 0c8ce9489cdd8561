/*
 * Lists a forum's threads page by page and opens ThreadDetailActivity for the tapped row. loadPage
 * fetches forumdisplay for fid and fills the threads list that ThreadAdapter renders, replacing it
 * on page 1 and appending on later pages. The post button needs a login and a phoneauth check
 * before NewThreadActivity opens. When a new thread comes back, refreshPending makes sure page 1
 * is reloaded even if a load was running at that moment. The search button is shown only if the
 * forum index enables it.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadListActivity extends Activity {
    private int fid;
    /**
     * Last page loaded successfully; the more button requests page + 1.
     */
    private int page = 1;
    /**
     * Guards loadPage so only one forumdisplay request runs at a time; calls made while it is set
     * are dropped.
     */
    private boolean loading;
    /**
     * Records a reload of page 1 that was requested while a load was running, so it runs when that
     * load finishes.
     */
    private boolean refreshPending;
    private ApiClient api;
    /**
     * Backing data for ThreadAdapter; the row position is the index into this list.
     */
    private final List<JSONObject> threads = new ArrayList<>();
    private ThreadAdapter adapter;
    private TextView emptyView;
    private Button moreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_list);
        // fid defaults to 0 if the intent has none, and is sent as is.
        fid = getIntent().getIntExtra("fid", 0);
        String name = getIntent().getStringExtra("name");
        Ui.header(this, name == null ? "版块" : name);
        api = ApiClient.get(this);
        ListView list = findViewById(R.id.list);
        emptyView = findViewById(R.id.empty);
        moreButton = findViewById(R.id.more);
        adapter = new ThreadAdapter();
        list.setAdapter(adapter);
        findViewById(R.id.header_post).setVisibility(View.VISIBLE);
        findViewById(R.id.header_post).setOnClickListener(v -> {
            if (api.getLoggedUsername() == null) {
                Toast.makeText(this, "请先登录后再发帖", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }
            // verified equal to 1 opens the editor; a response without it starts PhoneAuthActivity
            // with its REQUEST_CODE; no variables at all only shows a toast.
            api.get("phoneauth", 1, null, (json, err) -> {
                JSONObject variables = ApiClient.variables(json);
                if (variables != null && variables.optInt("verified", 0) == 1) openNewThread();
                else if (variables != null) startActivityForResult(new Intent(this, PhoneAuthActivity.class), PhoneAuthActivity.REQUEST_CODE);
                else Toast.makeText(this, "认证状态检查失败，请稍后重试", Toast.LENGTH_SHORT).show();
            });
        });
        moreButton.setOnClickListener(v -> loadPage(page + 1));
        list.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = adapter.getItem(position);
            // Taps on a row with no data are ignored.
            if (item == null) return;
            Intent intent = new Intent(this, ThreadDetailActivity.class);
            intent.putExtra("tid", item.optInt("tid"));
            intent.putExtra("subject", item.optString("subject"));
            startActivity(intent);
        });
        // The thread list and the search settings are requested independently.
        loadPage(1);
        loadSearchEntry();
    }

    private void loadSearchEntry() {
        api.get("forumindex", 1, null, (json, err) -> {
            JSONObject variables = ApiClient.variables(json);
            // On a failed request the search button is left as the layout defines it.
            if (variables == null) return;
            // Search is hidden unless search_enabled is 1; search_modules defaults to forum and is
            // passed to GlobalSearchActivity.
            boolean enabled = variables.optInt("search_enabled", 0) == 1;
            String modules = variables.optString("search_modules", "forum");
            View search = findViewById(R.id.header_search);
            search.setVisibility(enabled ? View.VISIBLE : View.GONE);
            search.setOnClickListener(v -> {
                Intent intent = new Intent(this, GlobalSearchActivity.class);
                intent.putExtra("modules", modules);
                startActivity(intent);
            });
        });
    }

    private void openNewThread() {
        Intent intent = new Intent(this, NewThreadActivity.class);
        intent.putExtra("fid", fid);
        // Request code 1 makes onActivityResult refresh the list after a new thread is posted.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // If no load is running, the reload starts now and the flag is cleared; otherwise the
            // running load's callback starts it.
            refreshPending = true;
            if (!loading) {
                refreshPending = false;
                loadPage(1);
            }
        } else if (requestCode == PhoneAuthActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            // Verification succeeded, so the new-thread screen opens without checking phoneauth
            // again.
            openNewThread();
        }
    }

    private void loadPage(int p) {
        if (loading) return;
        loading = true;
        moreButton.setEnabled(false);
        moreButton.setText("加载中…");
        Map<String, String> params = new HashMap<>();
        params.put("fid", String.valueOf(fid));
        params.put("page", String.valueOf(p));
        // Sticky threads are requested too; the adapter marks them by displayorder.
        params.put("hidesticky", "0");
        api.get("forumdisplay", 3, params, (json, err) -> {
            // Cleared first, so a failed load still allows new requests and a pending refresh.
            loading = false;
            moreButton.setEnabled(true);
            moreButton.setText("加载更多");
            if (err != null || json == null) {
                Toast.makeText(this, "加载失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject variables = ApiClient.variables(json);
            // Without variables nothing changes: no toast, same rows, same page, and a pending
            // refresh waits for the next successful load.
            if (variables == null) return;
            JSONArray list = variables.optJSONArray("forum_threadlist");
            // Page 1 replaces the list; later pages append, so a repeated page would duplicate
            // rows.
            if (p == 1) threads.clear();
            if (list != null) for (int i = 0; i < list.length(); i++) threads.add(list.optJSONObject(i));
            page = p;
            adapter.notifyDataSetChanged();
            // The empty label shows only when the list ends up with no threads.
            emptyView.setVisibility(threads.isEmpty() ? View.VISIBLE : View.GONE);
            if (refreshPending) {
                refreshPending = false;
                // loading is already false here, so this reload is not dropped.
                loadPage(1);
            }
        });
    }

    private class ThreadAdapter extends BaseAdapter {
        @Override public int getCount() { return threads.size(); }
        @Override public JSONObject getItem(int i) { return threads.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflates only when there is no recycled row; otherwise every field below is
                // overwritten.
                view = getLayoutInflater().inflate(R.layout.item_row, parent, false);
            }
            JSONObject thread = getItem(position);
            TextView title = view.findViewById(R.id.title);
            TextView sub = view.findViewById(R.id.sub);
            String subject = thread.optString("subject");
            // A displayorder above 0 adds the sticky prefix to the title.
            if (thread.optInt("displayorder", 0) > 0) subject = "【置顶】" + subject;
            title.setText(subject);
            // Builds a line like author · dateline · 回复 12 · 查看 340 from the thread's fields.
            sub.setText(thread.optString("author") + " · " + Ui.cleanText(thread.optString("dateline"))
                + " · 回复 " + thread.optString("replies") + " · 查看 " + thread.optString("views"));
            TextView avatar = view.findViewById(R.id.row_avatar);
            Ui.avatar(avatar, thread.optString("author"));
            return view;
        }
    }
}
