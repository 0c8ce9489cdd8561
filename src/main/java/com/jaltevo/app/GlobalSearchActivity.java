/*
 * Searches the forum through the search module. The modules extra is the server's search_modules
 * (a comma list); the spinner offers them, and shows only when there is more than one. A search
 * sends the chosen module and the keyword and fills the list: thread rows open
 * ThreadDetailActivity, member rows open ProfileActivity.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 全局搜索：搜帖子（forum）或用户（user）。 */
public class GlobalSearchActivity extends Activity {
    private ApiClient api;
    private EditText keywordView;
    private Spinner moduleView;
    private TextView emptyView;
    /** The module names in spinner order. */
    private String[] modules;
    /** Module of the search whose results are listed, so a row opens what it shows. */
    private String resultModule = "forum";
    /**
     * Backing list for ResultAdapter; search replaces its contents only after a successful reply.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private ResultAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);
        Ui.header(this, "搜索");
        api = ApiClient.get(this);
        keywordView = findViewById(R.id.global_keyword);
        moduleView = findViewById(R.id.search_module);
        emptyView = findViewById(R.id.global_empty);

        String extra = getIntent().getStringExtra("modules");
        // A missing extra means forum alone; otherwise it is split on commas, e.g. "forum,user"
        // gives two modules and a visible spinner.
        modules = (extra == null ? "forum" : extra).split(",");
        List<String> labels = new ArrayList<>();
        // labels is built in the same order as modules, so a spinner position can be mapped back
        // to a module name; names other than forum and user are shown as they are.
        for (String m : modules) labels.add("forum".equals(m) ? "帖子" : "user".equals(m) ? "用户" : m);
        ArrayAdapter<String> moduleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        moduleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        moduleView.setAdapter(moduleAdapter);
        // With one module the spinner is hidden and stays at position 0, so search always uses
        // modules[0].
        moduleView.setVisibility(modules.length > 1 ? View.VISIBLE : View.GONE);

        ListView list = findViewById(R.id.global_list);
        adapter = new ResultAdapter();
        list.setAdapter(adapter);
        // The target comes from resultModule, not the spinner, so changing the spinner after a
        // search does not change what the listed rows open.
        list.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = adapter.getItem(position);
            if ("user".equals(resultModule)) {
                Intent intent = new Intent(this, ProfileActivity.class);
                // optInt gives 0 and optString an empty string when a key is missing.
                intent.putExtra("uid", item.optInt("uid"));
                intent.putExtra("username", item.optString("username"));
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ThreadDetailActivity.class);
                intent.putExtra("tid", item.optInt("tid"));
                intent.putExtra("subject", item.optString("subject"));
                startActivity(intent);
            }
        });
        findViewById(R.id.global_search_button).setOnClickListener(v -> search());
    }

    private void search() {
        // Trimmed so a keyword of only spaces is refused before any request.
        String keyword = keywordView.getText().toString().trim();
        if (keyword.isEmpty()) {
            Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show();
            return;
        }
        // Index from the spinner into modules, valid because both arrays share one order.
        String module = modules[moduleView.getSelectedItemPosition()];
        Map<String, String> params = new HashMap<>();
        params.put("module", module);
        params.put("keyword", keyword);
        // Sends the chosen module and the keyword; rows are read from the data array of the
        // reply's variables.
        api.get("search", 1, params, (json, err) -> {
            if (err != null || json == null) {
                Toast.makeText(this, "搜索失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                String error = json.optString("error", "");
                // An empty error code leaves plain 搜索失败; otherwise the code is appended.
                Toast.makeText(this, error.isEmpty() ? "搜索失败" : "搜索失败：" + error, Toast.LENGTH_LONG).show();
                return;
            }
            // Set only on success and just before the rows change, so a failed search keeps the
            // old rows paired with their old module.
            resultModule = module;
            results.clear();
            JSONArray data = v.optJSONArray("data");
            if (data != null) for (int i = 0; i < data.length(); i++) results.add(data.optJSONObject(i));
            adapter.notifyDataSetChanged();
            // The empty view follows the result count, so a reply without data also shows it.
            emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Reads results directly; the item id is the position.
     */
    private class ResultAdapter extends BaseAdapter {
        @Override public int getCount() { return results.size(); }
        @Override public JSONObject getItem(int i) { return results.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) view = getLayoutInflater().inflate(R.layout.item_row, parent, false);
            JSONObject item = getItem(position);
            // Checked on every bind, so all rows follow the module of the last successful search.
            boolean user = "user".equals(resultModule);
            // 用户行：用户名 + UID；帖子行：标题 + 作者
            String name = user ? item.optString("username") : item.optString("author");
            ((TextView) view.findViewById(R.id.title)).setText(user ? name : item.optString("subject"));
            ((TextView) view.findViewById(R.id.sub)).setText(user ? "UID " + item.optString("uid") : name);
            // The avatar uses the username for member rows and the author for thread rows, the
            // same name shown in the row.
            Ui.avatar(view.findViewById(R.id.row_avatar), name);
            return view;
        }
    }
}
