/*
 * Runs the app's main navigation screen: one ListView shows forum sections, latest threads, hot
 * threads or a circles feed, and selectTab swaps the adapter and divider between them. Each loader
 * sends an ApiClient request, and its callback refills one backing list in place and notifies the
 * adapter; statusView serves as progress text, error text and tap-to-retry target. The forum index
 * has to load first, because the latest tab needs the collected fids and circle rows need the
 * forum names. An appversion check on create and resume can switch the server base URL (clearing
 * every list and reloading), hide the circles tab, start the analytics SDK and show an update
 * dialog. Posting requires login and then a phone-auth check before a composer opens.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 导航页：版块列表 + 最新主题 + 热门主题 + 圈子动态 */
public class MainActivity extends Activity {

    /**
     * Single client from ApiClient.get(this), used for every request, the login state and the
     * current base URL.
     */
    private ApiClient api;
    private ListView listView;
    private TextView statusView;
    private TextView tabForums, tabLatest, tabHot, tabCircles;
    private TextView headerPost;
    private Button loginButton;

    /**
     * The three Item lists are final and are only ever cleared and refilled, because ForumAdapter
     * holds a direct reference to whichever one is showing; notifyDataSetChanged is then enough to
     * redraw it.
     */
    private final List<Item> forumItems = new ArrayList<>();
    private final List<Item> latestItems = new ArrayList<>();
    private final List<Item> hotItems = new ArrayList<>();
    /**
     * Read directly by CirclesAdapter, so it too is mutated in place rather than replaced.
     */
    private final List<CircleItem> circleItems = new ArrayList<>();
    /**
     * Maps a fid string to a forum name, filled from the forum index and read by circle rows;
     * until the index loads, rows show a blank forum name.
     */
    private final Map<String, String> forumNames = new HashMap<>();
    /** 图片缓存，避免 ListView 回收后重复拉取 */
    private final Map<String, Bitmap> imageCache = new HashMap<>();
    private ForumAdapter forumAdapter;
    private CirclesAdapter circlesAdapter;
    /**
     * Comma-joined fids from the last forum index, e.g. "2,36,41"; an empty string means the index
     * has not loaded, which gates the latest tab and is reset when the server changes.
     */
    private String allFids = "";
    /**
     * Set while a forumindex request is in flight so overlapping calls from tabs, resume and
     * retries do not start a second one.
     */
    private boolean loadingForums = false;
    /**
     * Counts automatic 503 retries, at most 2 each; only a successful response resets them to 0.
     */
    private int loadRetries = 0;
    private int hotRetries = 0;

    // Tab模式：0=版块 1=最新 2=热门 3=朋友圈
    private int listMode = MODE_FORUMS;
    /**
     * Set when the composer returns RESULT_OK, so showCircles reloads even though the list is not
     * empty.
     */
    private boolean circlesDirty;
    /** 后台开关：是否显示朋友圈 tab（默认开启，后台可关闭） */
    private boolean circlesVisible = true;

    /**
     * One row of the forum, latest or hot lists; header rows show only a title and ignore clicks.
     */
    private static class Item {
        int tid;       // 0 表示不可点击（分组标题/版块行时用 fid 打开）
        int fid;
        String title;
        String sub;
        boolean header;
        /**
         * Text handed to Ui.avatar for the row's avatar: the forum name for forum rows, the author
         * for thread rows.
         */
        String avatarName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the adapters and listeners that use them, and loadForums
        // comes last so its callback finds everything bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        api = ApiClient.get(this);

        Ui.header(this, getString(R.string.app_name));
        // Hidden because this is the root screen.
        findViewById(R.id.header_back).setVisibility(View.GONE);
        listView = findViewById(R.id.list);
        statusView = findViewById(R.id.status);
        tabForums = findViewById(R.id.tab_forums);
        tabLatest = findViewById(R.id.tab_latest);
        tabHot = findViewById(R.id.tab_hot);
        tabCircles = findViewById(R.id.tab_circles);
        headerPost = findViewById(R.id.header_post);
        loginButton = findViewById(R.id.btn_login);

        forumAdapter = new ForumAdapter();
        circlesAdapter = new CirclesAdapter();
        listView.setAdapter(forumAdapter);

        // Uses the analytics key saved from an earlier appversion response, so tracking can start
        // before any network reply.
        initCachedUmeng();

        // 检查版本更新（独立于 forumindex，优先快速拉取）
        checkUpdate();

        // Tab切换
        tabForums.setOnClickListener(v -> showForums());
        tabLatest.setOnClickListener(v -> showLatest());
        tabHot.setOnClickListener(v -> showHot());
        tabCircles.setOnClickListener(v -> showCircles());
        findViewById(R.id.header_search).setOnClickListener(v -> openGlobalSearch());

        // In circles mode the position indexes circlesAdapter, otherwise forumAdapter. On the
        // forums tab a row with fid > 0 opens its thread list; on other tabs a row opens its
        // thread when tid > 0.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listMode == MODE_CIRCLES) {
                CircleItem c = circlesAdapter.getItem(position);
                if (c != null && c.tid > 0) openThread(c.tid, contentTitle(c));
                return;
            }
            Item it = forumAdapter.getItem(position);
            if (it == null || it.header) return;
            if (listMode == MODE_FORUMS && it.fid > 0) {
                Intent i = new Intent(this, ThreadListActivity.class);
                i.putExtra("fid", it.fid);
                i.putExtra("name", it.title);
                startActivity(i);
            } else if (it.tid > 0) {
                openThread(it.tid, it.title);
            }
        });

        // Posting needs a logged-in user; without one the user gets a toast and is sent to login
        // instead.
        headerPost.setOnClickListener(v -> {
            String user = api.getLoggedUsername();
            if (user == null) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }
            openPublisherWithAuth();
        });

        loadForums();
    }

    private void openPublisherWithAuth() {
        // verified == 1 opens the composer directly; any other parsed reply opens
        // PhoneAuthActivity, whose RESULT_OK comes back through onActivityResult and opens the
        // composer; an unparsable or failed reply only shows a toast.
        api.get("phoneauth", 1, null, (json, err) -> {
            JSONObject v = ApiClient.variables(json);
            if (v != null && v.optInt("verified", 0) == 1) {
                openPublisher();
            } else if (v != null) {
                startActivityForResult(new Intent(this, PhoneAuthActivity.class), PhoneAuthActivity.REQUEST_CODE);
            } else {
                Toast.makeText(this, "认证状态检查失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openPublisher() {
        // With circles visible the general composer opens under request code 1; otherwise a new
        // thread in the first forum opens under code 2. Only code 1 triggers a circles refresh in
        // onActivityResult.
        if (circlesVisible) {
            startActivityForResult(new Intent(this, ComposeActivity.class), 1);
        } else {
            Intent i = new Intent(this, NewThreadActivity.class);
            // 取首个版块 fid
            int fid = firstFid();
            i.putExtra("fid", fid);
            startActivityForResult(i, 2);
        }
    }

    private void openThread(int tid, String title) {
        Intent i = new Intent(this, ThreadDetailActivity.class);
        i.putExtra("tid", tid);
        i.putExtra("subject", title);
        startActivity(i);
    }

    /**
     * Builds the title passed to the thread screen: content longer than 30 characters is cut to
     * its first 30 (a 45-character note gives 30), and empty content gives the author's name plus
     * a fixed suffix.
     */
    private static String contentTitle(CircleItem c) {
        if (c.content != null && !c.content.isEmpty()) {
            return c.content.length() > 30 ? c.content.substring(0, 30) : c.content;
        }
        return c.author + "的动态";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful post marks the feed dirty and switches to the circles tab so the new post
        // is fetched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            circlesDirty = true;
            showCircles();
        } else if (requestCode == PhoneAuthActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            openPublisher();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both calls are guarded (a static flag for analytics, updateChecked for the version
        // check), so a resume only repeats them if earlier attempts did not finish.
        initCachedUmeng();
        // 检查更新（不依赖 forumindex 是否成功）
        checkUpdate();
        updateStatus();
        // The circles feed reloads on every resume; forums reload only when still empty and not
        // already loading.
        if (listMode == MODE_CIRCLES) {
            loadCircles();
        } else if (listMode == MODE_FORUMS && forumItems.isEmpty() && !loadingForums) {
            loadForums();
        }
    }

    /**
     * Status shows the login state and base URL; the header avatar shows the username or a
     * placeholder character, and its click is rebound each time so it checks login at click time.
     */
    private void updateStatus() {
        String user = api.getLoggedUsername();
        boolean logged = user != null;
        statusView.setText((logged ? "已登录：" + user : "未登录") + " · " + api.getBaseUrl());
        TextView avatar = findViewById(R.id.header_avatar);

        if (avatar != null) {
            Ui.avatar(avatar, logged ? user : "登");
            avatar.setOnClickListener(v -> {
                if (api.getLoggedUsername() == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    showCommunity();
                }
            });
        }
    }

    /**
     * Returns true only when the reply carries a non-empty "error" field, after showing it; on
     * false the caller shows its own message.
     */
    private boolean showApiError(JSONObject json) {
        String e = json != null ? json.optString("error", "") : "";
        if (!e.isEmpty()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("接口错误：" + e + "（服务器未更新，请联系管理员）");
            return true;
        }
        return false;
    }

    /**
     * Both come from the forum index; until it loads, search stays hidden and modules default to
     * "forum".
     */
    private boolean searchEnabled = false;
    private String searchModules = "forum";

    /**
     * The search entry shows only on the forums tab and only when the server enabled it.
     */
    private void updateSearchEntry() {
        findViewById(R.id.header_search).setVisibility(
                searchEnabled && listMode == MODE_FORUMS ? View.VISIBLE : View.GONE);
    }

    private void openGlobalSearch() {
        Intent i = new Intent(this, GlobalSearchActivity.class);
        i.putExtra("modules", searchModules);
        startActivity(i);
    }

    /**
     * Sets the mode first, since the search entry and the click handler read listMode. Forum-style
     * lists get a transparent 6px gap and the circles feed a 1px light divider.
     */
    private void selectTab(int mode) {
        listMode = mode;
        updateSearchEntry();
        styleTab(tabForums, mode == MODE_FORUMS);
        styleTab(tabLatest, mode == MODE_LATEST);
        styleTab(tabHot, mode == MODE_HOT);
        // Left unstyled when the server hid the circles tab.
        if (circlesVisible) styleTab(tabCircles, mode == MODE_CIRCLES);
        headerPost.setVisibility(View.VISIBLE);
        headerPost.setText(circlesVisible ? "发布" : "发帖");
        if (mode == MODE_CIRCLES) {
            listView.setAdapter(circlesAdapter);
            listView.setDivider(new ColorDrawable(0xFFEEEEEE));
            listView.setDividerHeight(1);
        } else {
            listView.setAdapter(forumAdapter);
            listView.setDivider(new ColorDrawable(0x00000000));
            listView.setDividerHeight(6);
        }
    }

    private void styleTab(TextView tab, boolean selected) {
        tab.setBackgroundResource(selected ? R.drawable.bg_tab_selected : 0);
        tab.setTextColor(getColor(selected ? R.color.primary : R.color.text_secondary));
        tab.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    private void showForums() {
        selectTab(MODE_FORUMS);
        forumAdapter.setItems(forumItems);
        // Status stays visible while the forum list is empty so loading or error text remains
        // readable.
        statusView.setVisibility(forumItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showLatest() {
        selectTab(MODE_LATEST);
        forumAdapter.setItems(latestItems);
        // The latest request sends allFids, so without a loaded index it asks the user to wait and
        // starts the index load if none is running.
        if (allFids.isEmpty()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("版块数据加载中，请稍候再试");
            if (!loadingForums && forumItems.isEmpty()) loadForums();
            return;
        }
        // A filled list is reused, so the tab fetches latest threads only once until the list is
        // cleared.
        if (latestItems.isEmpty()) loadLatest();
        else forumAdapter.notifyDataSetChanged();
    }

    private void showHot() {
        selectTab(MODE_HOT);
        forumAdapter.setItems(hotItems);
        if (hotItems.isEmpty()) loadHot();
        else forumAdapter.notifyDataSetChanged();
    }

    private void showCircles() {
        selectTab(MODE_CIRCLES);
        circlesAdapter.notifyDataSetChanged();
        // Reloads when empty or after a new post; otherwise it shows the cached feed.
        if (circleItems.isEmpty() || circlesDirty) {
            circlesDirty = false;
            loadCircles();
        }
    }

    /** 加载版块列表 */
    private void loadForums() {
        if (loadingForums) return;
        loadingForums = true;
        statusView.setText("正在加载版块…");
        statusView.setVisibility(View.VISIBLE);
        // Drops any tap-to-retry left by an earlier failure while this attempt runs.
        statusView.setOnClickListener(null);

        api.get("forumindex", 1, null, (json, err) -> {
            // Cleared before the result is examined, so the retry paths below can call loadForums
            // again.
            loadingForums = false;
            if (err != null || json == null) {
                String msg = err != null ? err.getMessage() : "未知错误";
                // A 503 is detected from the error message text. It retries twice, 1.5 s apart:
                // the first 503 shows 1/2, the second 2/2, and a third shows the failure with
                // tap-to-retry.
                if (msg.contains("503") && loadRetries < 2) {
                    loadRetries++;
                    statusView.setText("服务器繁忙，正在重试（" + loadRetries + "/2）…");
                    statusView.setVisibility(View.VISIBLE);
                    new Handler(Looper.getMainLooper()).postDelayed(this::loadForums, 1500);
                } else {
                    statusView.setText("加载失败：" + msg + "（点击重试）");
                    statusView.setOnClickListener(v -> loadForums());
                }
                return;
            }
            loadRetries = 0;
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                if (!showApiError(json)) {
                    statusView.setText("接口返回异常（点击重试）");
                    statusView.setOnClickListener(v2 -> loadForums());
                }
                return;
            }
            // The client believes it is logged in but the server reports member_uid 0, so stale
            // cookies are dropped and the status redrawn.
            if (api.getLoggedUid() > 0 && v.optInt("member_uid", 0) == 0) {
                api.clearCookies();
                updateStatus();
            }

            searchEnabled = v.optInt("search_enabled", 0) == 1;
            searchModules = v.optString("search_modules", "forum");
            updateSearchEntry();
            // Rows are built as each category header followed by its forums in category order,
            // then any forum no category listed under one trailing header. For forumlist fids
            // 2,3,5 and one category [2,3] this gives header, 2, 3, trailing header, 5.
            forumItems.clear();
            forumNames.clear();
            JSONArray cats = v.optJSONArray("catlist");
            JSONArray forums = v.optJSONArray("forumlist");
            // Keyed by the fid string, because category entries are read with optString and must
            // match.
            Map<String, JSONObject> forumById = new HashMap<>();
            StringBuilder fidBuilder = new StringBuilder();
            if (forums != null) {
                for (int i = 0; i < forums.length(); i++) {
                    JSONObject fo = forums.optJSONObject(i);
                    if (fo == null) continue;
                    forumById.put(fo.optString("fid"), fo);
                    forumNames.put(fo.optString("fid"), fo.optString("name"));
                    if (fidBuilder.length() > 0) fidBuilder.append(',');
                    fidBuilder.append(fo.optString("fid"));
                }
            }
            allFids = fidBuilder.toString();

            java.util.Set<String> usedForumIds = new java.util.HashSet<>();
            if (cats != null) {
                for (int c = 0; c < cats.length(); c++) {
                    JSONObject cat = cats.optJSONObject(c);
                    if (cat == null) continue;
                    JSONArray forumIds = cat.optJSONArray("forums");
                    // Categories without forums are skipped so no header appears without rows.
                    if (forumIds == null || forumIds.length() == 0) continue;
                    Item h = new Item();
                    h.header = true;
                    h.title = cat.optString("name");
                    forumItems.add(h);
                    for (int fi = 0; fi < forumIds.length(); fi++) {
                        JSONObject fo = forumById.get(forumIds.optString(fi));
                        // Category ids missing from forumlist are skipped silently.
                        if (fo == null) continue;
                        usedForumIds.add(fo.optString("fid"));
                        forumItems.add(forumRow(fo));
                    }
                }
            }

            if (forums != null) {
                boolean addedSectionHeader = false;
                for (int i = 0; i < forums.length(); i++) {
                    JSONObject fo = forums.optJSONObject(i);
                    if (fo == null) continue;
                    if (usedForumIds.contains(fo.optString("fid"))) continue;
                    if (!addedSectionHeader) {
                        Item h = new Item();
                        h.header = true;
                        h.title = "其他版块";
                        forumItems.add(h);
                        addedSectionHeader = true;
                    }
                    forumItems.add(forumRow(fo));
                }
            }
            // Rebinds only when the forums tab is showing; otherwise showForums does it later.
            if (listMode == MODE_FORUMS) forumAdapter.setItems(forumItems);
            statusView.setVisibility(View.GONE);
            statusView.setOnClickListener(null);
            updateStatus();
        });
    }

    /**
     * Builds the subtitle from thread, post and today counts: threads 12, posts 340, todayposts 5
     * gives "主题 12 · 帖子 340 · 今日 +5", and todayposts "0" drops the last part.
     */
    private Item forumRow(JSONObject fo) {
        Item row = new Item();
        row.fid = fo.optInt("fid");
        row.title = fo.optString("name");
        String today = fo.optString("todayposts");
        row.sub = "主题 " + fo.optString("threads") + " · 帖子 " + fo.optString("posts")
                + ("0".equals(today) ? "" : " · 今日 +" + today);
        row.avatarName = row.title;
        return row;
    }

    /** 加载最新主题 */
    private void loadLatest() {
        statusView.setText("正在加载最新主题…");
        statusView.setVisibility(View.VISIBLE);
        // The status line is tappable while loading too, so the user can fire the request again.
        statusView.setOnClickListener(v -> loadLatest());
        Map<String, String> p = new HashMap<>();
        p.put("fids", allFids);
        // Fetches up to 30 new threads from all forums collected by loadForums.
        p.put("limit", "30");
        api.get("newthreads", 1, p, (json, err) -> {
            // Status is hidden only if the user is still on this tab, so another tab's status is
            // not cleared.
            if (listMode == MODE_LATEST) statusView.setVisibility(View.GONE);
            if (err != null || json == null) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText("加载失败：" + (err != null ? err.getMessage() : "未知错误") + "（点击重试）");
                return;
            }
            statusView.setOnClickListener(null);
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                showApiError(json);
                return;
            }
            JSONArray arr = v.optJSONArray("data");
            // Refilled in place because the adapter may be showing this exact list.
            latestItems.clear();
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                if (t == null) continue;
                Item it = new Item();
                it.tid = t.optInt("tid");
                it.title = t.optString("subject");
                it.sub = t.optString("author") + " · " + Ui.cleanText(t.optString("dateline")) +
                        " · 回复 " + t.optString("replies");
                it.avatarName = t.optString("author");
                latestItems.add(it);
            }
            forumAdapter.notifyDataSetChanged();
            if (latestItems.isEmpty()) toast("暂无新主题");
        });
    }

    /** 加载热门主题 */
    private void loadHot() {
        statusView.setText("正在加载热门主题…");
        statusView.setVisibility(View.VISIBLE);
        statusView.setOnClickListener(v -> loadHot());
        Map<String, String> p = new HashMap<>();
        p.put("limit", "15");
        api.get("hothreads", 1, p, (json, err) -> {
            // Checked against the current tab, as the user may have left while the request ran.
            if (listMode == MODE_HOT) statusView.setVisibility(View.GONE);
            if (err != null || json == null) {
                String msg = err != null ? err.getMessage() : "未知错误";
                if (msg.contains("503") && hotRetries < 2) {
                    hotRetries++;
                    statusView.setText("服务器繁忙，正在重试（" + hotRetries + "/2）…");
                    new Handler(Looper.getMainLooper()).postDelayed(this::loadHot, 1500);
                    return;
                }
                statusView.setVisibility(View.VISIBLE);
                statusView.setText("加载失败：" + msg + "（点击重试）");
                return;
            }
            hotRetries = 0;
            statusView.setOnClickListener(null);
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                showApiError(json);
                return;
            }
            JSONArray arr = v.optJSONArray("data");
            hotItems.clear();
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                if (t == null) continue;
                Item it = new Item();
                it.tid = t.optInt("tid");
                it.title = t.optString("subject");
                it.sub = t.optString("author") + " · 回复 " + t.optString("replies") +
                        " · 查看 " + t.optString("views") + " · 热度 " + t.optString("heat");
                it.avatarName = t.optString("author");
                hotItems.add(it);
            }
            forumAdapter.notifyDataSetChanged();
            if (hotItems.isEmpty()) toast("暂无热门主题");
        });
    }

    /**
     * Fetches up to 15 feed entries into circleItems; it has no automatic retry, only
     * tap-to-retry.
     */
    private void loadCircles() {
        statusView.setText("正在加载圈子动态…");
        statusView.setVisibility(View.VISIBLE);
        statusView.setOnClickListener(v -> loadCircles());
        Map<String, String> p = new HashMap<>();
        p.put("limit", "15");
        api.get("circles", 1, p, (json, err) -> {
            if (listMode == MODE_CIRCLES) statusView.setVisibility(View.GONE);
            if (err != null || json == null) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText("加载失败：" + (err != null ? err.getMessage() : "未知错误") + "（点击重试）");
                return;
            }
            statusView.setOnClickListener(null);
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                showApiError(json);
                return;
            }
            JSONArray arr = v.optJSONArray("data");
            circleItems.clear();
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                if (t == null) continue;
                CircleItem c = new CircleItem();
                c.tid = t.optInt("tid");
                c.fid = t.optInt("fid");
                c.author = t.optString("username");
                // Cleaned time text has both the HTML non-breaking-space entity and the U+00A0
                // character turned into plain spaces.
                c.time = Ui.cleanText(t.optString("dateline")).replace("&nbsp;", " ").replace("\u00A0", " ");
                c.content = t.optString("note");
                // Falls back to the thread subject when the post has no note.
                if (c.content.isEmpty()) c.content = t.optString("subject");
                c.avatarUrl = t.optString("avatar");
                c.replies = t.optInt("replies");
                c.views = t.optInt("views");
                // An absent video becomes an empty string so the media count can call isEmpty
                // without a null check.
                c.video = t.optString("video", "");
                JSONArray imgs = t.optJSONArray("images");
                if (imgs != null) for (int j = 0; j < imgs.length(); j++) {
                    // Empty entries in the images array are dropped.
                    String u = imgs.optString(j);
                    if (!u.isEmpty()) c.images.add(u);
                }
                circleItems.add(c);
            }
            circlesAdapter.notifyDataSetChanged();
            if (circleItems.isEmpty()) toast("还没有动态，点右上角发布第一条吧");
        });
    }

    /** 异步下载图片并显示（带缓存） */
    private void loadImage(String url, ImageView iv) {
        // The tag is set before the cache check so a download still running for a recycled view
        // sees a different tag and does not draw over it.
        iv.setTag(url);
        Bitmap cached = imageCache.get(url);
        if (cached != null) { iv.setImageBitmap(cached); return; }
        // On a cache miss the view is cleared so it does not show the previous row's picture while
        // downloading.
        iv.setImageDrawable(null);

        api.getUrlBytes(url, (bytes, err) -> {
            if (bytes == null) return;
            // A failed fetch or undecodable bytes leave the view blank and cache nothing, so the
            // next bind tries again.
            Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null) return;
            imageCache.put(url, bmp);
            if (url.equals(iv.getTag())) {
                iv.setImageBitmap(bmp);
            }
        });
    }

    /**
     * Parses the first entry of allFids, e.g. "7,9" gives 7; if allFids is empty or the entry does
     * not parse, it returns 2.
     */
    private int firstFid() {
        if (!allFids.isEmpty()) {
            try { return Integer.parseInt(allFids.split(",")[0].trim()); } catch (Exception e) {}
        }
        return 2;
    }

    /** 根据后台开关控制朋友圈 tab 的显示/隐藏 */
    private void applyCirclesVisibility() {
        // Called after each successful version check, with the server's show_circles flag already
        // applied to circlesVisible.
        tabCircles.setVisibility(circlesVisible ? View.VISIBLE : View.GONE);
        headerPost.setText(circlesVisible ? "发布" : "发帖");
        // 如果决定隐藏且当前正在朋友圈，则切回论坛
        if (!circlesVisible && listMode == MODE_CIRCLES) {
            showForums();
        }
    }

    /**
     * Values stored in listMode and compared by the click handler, selectTab and every loader
     * callback.
     */
    private static final int MODE_FORUMS = 0;
    private static final int MODE_LATEST = 1;
    private static final int MODE_HOT = 2;
    private static final int MODE_CIRCLES = 3;

    /** 版块/主题列表 Adapter，出错时退回简单文本行 */
    private class ForumAdapter extends BaseAdapter {
        /**
         * Holds the caller's list, not a copy, so later in-place changes show after
         * notifyDataSetChanged.
         */
        private List<Item> items = new ArrayList<>();
        void setItems(List<Item> i) { items = i; notifyDataSetChanged(); }
        @Override public int getCount() { return items.size(); }
        @Override public Item getItem(int pos) { return items.get(pos); }
        @Override public long getItemId(int pos) { return pos; }
        /**
         * Two view types keep section and row views in separate recycle pools; getView reuses
         * convertView without checking its layout and relies on this split.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int pos) { return items.get(pos).header ? 0 : 1; }
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final Item it = items.get(pos);
            // 任何异常都返回轻量 TextView，绝不返回 null
            try {
                int layout = it.header ? R.layout.item_section : R.layout.item_row;
                View v;
                if (convertView == null) {
                    v = getLayoutInflater().inflate(layout, parent, false);
                } else {
                    v = convertView;
                }
                TextView title = v.findViewById(R.id.title);
                title.setText(it.title);
                if (!it.header) {
                    TextView sub = v.findViewById(R.id.sub);
                    // Checked for null because the row layout may not provide a subtitle view.
                    if (sub != null) sub.setText(it.sub);
                    Ui.avatar(v.findViewById(R.id.row_avatar), it.avatarName);
                }
                return v;
            } catch (Exception e) {
                TextView tv = new TextView(parent.getContext());
                tv.setPadding(20, 20, 20, 20);
                tv.setText(it.title);
                return tv;
            }
        }
    }

    /** 朋友圈动态条目 */
    private static class CircleItem {
        int tid, fid; String author, time, content, avatarUrl;
        List<String> images = new ArrayList<>();
        String video;
        int replies, views;
    }

    /** 朋友圈 Adapter */
    private class CirclesAdapter extends BaseAdapter {
        /**
         * Reads circleItems directly, so loadCircles only needs notifyDataSetChanged.
         */
        @Override public int getCount() { return circleItems.size(); }
        @Override public CircleItem getItem(int pos) { return circleItems.get(pos); }
        @Override public long getItemId(int pos) { return pos; }
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_circle, parent, false);
            }
            CircleItem c = getItem(pos);
            try {
                // 头像
                ImageView avatar = convertView.findViewById(R.id.ci_avatar);
                // Reset to the default first because recycled rows would otherwise keep another
                // author's avatar. URLs containing the avatar.php path are not fetched and keep
                // the default.
                avatar.setImageResource(R.drawable.ic_default_avatar);
                if (c.avatarUrl != null && !c.avatarUrl.isEmpty() && !c.avatarUrl.contains("/uc_server/avatar.php")) {
                    loadImage(c.avatarUrl, avatar);
                }

                // 作者 & 时间
                ((TextView) convertView.findViewById(R.id.ci_author)).setText(c.author);
                ((TextView) convertView.findViewById(R.id.ci_time)).setText(c.time);

                // 版块名：显示在时间右侧
                String fname = forumNames.get(String.valueOf(c.fid));
                ((TextView) convertView.findViewById(R.id.ci_forum)).setText(fname != null ? fname : "");

                // 正文
                TextView contentView = convertView.findViewById(R.id.ci_content);
                contentView.setText(c.content);
                contentView.setVisibility(c.content.isEmpty() ? View.GONE : View.VISIBLE);

                // 图片宫格
                LinearLayout grid = convertView.findViewById(R.id.ci_images);
                // The media grid is rebuilt from scratch on every bind, three cells per row, video
                // last. For 4 images and a video, mediaCount is 5: the first row holds images 0–2
                // and the second holds image 3 and the video cell.
                grid.removeAllViews();
                int mediaCount = c.images.size() + (c.video.isEmpty() ? 0 : 1);
                if (mediaCount > 0) {
                    grid.setVisibility(View.VISIBLE);
                    LinearLayout row = null;
                    for (int j = 0; j < mediaCount; j++) {
                        if (j % 3 == 0) {
                            row = new LinearLayout(MainActivity.this);
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            grid.addView(row);
                        }
                        if (j < c.images.size()) row.addView(feedImageCell(c.images.get(j), null));
                        else row.addView(feedImageCell("", c.video));
                    }
                } else {
                    grid.setVisibility(View.GONE);
                }

                // 底部互动栏：回复 + 全文（点击进详情）
                String act = c.tid > 0 ? ("回复 " + c.replies + " · 查看 " + c.views + " · 全文 ›") : "";
                TextView actionView = convertView.findViewById(R.id.ci_action);
                actionView.setText(act);
                actionView.setVisibility(act.isEmpty() ? View.GONE : View.VISIBLE);
            } catch (Exception ignored) {}
            return convertView;
        }

        /**
         * The "video:" key prefix keeps a thumbnail apart from an image cached under the same URL.
         * On a miss it shows a dark placeholder, grabs the sync frame nearest time 0 on a
         * background thread, then caches and draws it on the UI thread only if the tag still
         * matches; a failure keeps the placeholder and caches nothing.
         */
        private void loadVideoThumbnail(String videoUrl, ImageView iv) {
            String key = "video:" + videoUrl;
            iv.setTag(key);
            Bitmap cached = imageCache.get(key);
            if (cached != null) { iv.setImageBitmap(cached); return; }
            iv.setImageDrawable(null);
            iv.setBackgroundColor(0xFF37474F);
            new Thread(() -> {
                Bitmap bmp = null;
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(videoUrl, new HashMap<>());
                    bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } catch (Exception ignored) {
                } finally {
                    try { mmr.release(); } catch (Exception ignored) {}
                }
                if (bmp != null) {
                    Bitmap frame = bmp;
                    runOnUiThread(() -> {
                        imageCache.put(key, frame);
                        if (key.equals(iv.getTag())) iv.setImageBitmap(frame);
                    });
                }
            }, "circle-video-thumb").start();
        }

        private View feedImageCell(String imageUrl, String videoUrl) {
            FrameLayout cell = new FrameLayout(MainActivity.this);
            // 104dp cells with 3dp margins turned into pixels; at density 3.0 that is 312 px and 9
            // px.
            int size = (int) (104 * getResources().getDisplayMetrics().density);
            int margin = (int) (3 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(size, size);
            cp.setMargins(margin, margin, margin, margin);
            cell.setLayoutParams(cp);

            ImageView iv = new ImageView(MainActivity.this);
            iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(0xFFEFEFEF);
            cell.addView(iv);

            // Video cells get a centered play glyph and open the player on click; image cells just
            // load the picture.
            if (videoUrl != null && !videoUrl.isEmpty()) {
                TextView play = new TextView(MainActivity.this);
                play.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                play.setText("▶");
                play.setTextSize(22);
                play.setTextColor(0xFFFFFFFF);
                cell.addView(play);
                cell.setOnClickListener(v -> VideoPlayerActivity.open(MainActivity.this, videoUrl));
                loadVideoThumbnail(videoUrl, iv);
            } else {
                loadImage(imageUrl, iv);
            }
            return cell;
        }
    }
    /**
     * Feeds initUmeng the key saved from an earlier version check; with none saved, the empty key
     * makes it return without initializing.
     */
    private void initCachedUmeng() {
        SharedPreferences sp = getSharedPreferences("app_config", MODE_PRIVATE);
        String key = sp.getString("umeng_key", "");
        String channel = sp.getString("umeng_channel", "official");
        initUmeng(key, channel);
    }

    /**
     * updateChecked is per activity instance, while umengInited is static, so the SDK initializes
     * once per process.
     */
    private boolean updateChecked;
    private static boolean umengInited;

    private void initUmeng(String key, String channel) {
        // Once initialized it returns before saving, so a key sent later by the server is not
        // stored during this process.
        if (umengInited) return;
        if (key == null || key.isEmpty()) return;
        if (channel == null || channel.isEmpty()) channel = "official";

        SharedPreferences sp = getSharedPreferences("app_config", MODE_PRIVATE);
        // Saved before init so the next launch can start analytics from preferences before the
        // network replies.
        sp.edit().putString("umeng_key", key).putString("umeng_channel", channel).apply();

        try {
            UMConfigure.init(getApplicationContext(), key, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            umengInited = true;
        } catch (Throwable e) {
            android.util.Log.e("JalteVo", "Umeng init failed", e);
        }
    }

    private void checkUpdate() {
        // The flag is set before the request so create and resume do not start two checks; any
        // failure clears it so the next resume retries.
        if (updateChecked) return;
        updateChecked = true;
        api.get("appversion", 1, null, (json, err) -> {
            if (err != null || json == null || isFinishing()) {
                updateChecked = false; // 失败允许重试
                return;
            }
            JSONObject v = ApiClient.variables(json);
            if (v == null) {
                updateChecked = false;
                return;
            }
            // 保存服务器版本号
            api.setServerVersionName(v.optString("version_name", ""));

            // 自动同步服务器地址：后台改地址后，APP自动跟着换
            String serverBase = v.optString("base_url", "").trim();
            // A new base URL from the server invalidates all loaded data: every list and allFids
            // are cleared and the forum index is fetched from the new address.
            if (!serverBase.isEmpty() && !serverBase.equals(api.getBaseUrl())) {
                api.setBaseUrl(serverBase);
                forumItems.clear();
                latestItems.clear();
                hotItems.clear();
                circleItems.clear();
                forumAdapter.notifyDataSetChanged();
                circlesAdapter.notifyDataSetChanged();
                allFids = "";
                Toast.makeText(this, "已切换到服务器：" + serverBase,
                        Toast.LENGTH_LONG).show();
                loadForums(); // 用新地址重新拉取数据
            }

            initUmeng(v.optString("umeng_key", ""), v.optString("umeng_channel", "official"));
            // 后台开关：控制朋友圈 tab 是否显示
            circlesVisible = v.optInt("show_circles", 1) == 1;
            applyCirclesVisibility();
            // The local version comparison comes first; only if it finds nothing does
            // ApkUpdateChecker decide asynchronously, and its callback checks again that the
            // activity is still open.
            if (AppVersion.isUpdateAvailable(v)) {
                showUpdateDialog(v);
                return;
            }
            ApkUpdateChecker.compareIfNeeded(this, v, updateAvailable -> {
                if (updateAvailable && !isFinishing()) {
                    showUpdateDialog(v);
                }
            });
        });
    }

    /** 版本更新弹窗 */
    private void showUpdateDialog(JSONObject v) {
        // version_code is shown when present, otherwise version_name.
        String ver = v.optString("version_code", v.optString("version_name", ""));
        String msg = v.optString("update_message", "");
        String apkUrl = v.optString("apk_url", "");
        // force_update == 1 makes the dialog non-cancelable with no dismiss button; pressing
        // update starts the download and reopens a forced dialog.
        boolean force = v.optInt("force_update", 0) == 1;
        String body = "发现新版本 v" + ver + "\n\n" +
                (msg.isEmpty() ? "建议更新到最新版本。" : msg) +
                "\n\n当前版本：v" + AppVersion.CURRENT;

        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
        b.setTitle("版本更新");
        b.setMessage(body);
        b.setCancelable(!force);
        b.setPositiveButton("立即更新", (dialog, which) -> {
            if (!apkUrl.isEmpty()) AppUpdateActivity.open(this, apkUrl);
            if (force) checkUpdateForced(ver, msg, apkUrl);
        });
        if (!force) {
            b.setNegativeButton("以后再说", null);
        } else {
            b.setOnCancelListener(d -> checkUpdateForced(ver, msg, apkUrl));
        }
        b.show();
    }

    /**
     * The forced dialog cannot be dismissed and re-shows itself after every press, so it keeps
     * returning until the activity is finishing.
     */
    private void checkUpdateForced(String ver, String msg, String apkUrl) {
        if (isFinishing()) return;
        String body = "发现新版本 v" + ver + "\n\n" +
                (msg.isEmpty() ? "必须更新到最新版本才能继续使用。" : msg);
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
        b.setTitle("版本更新");
        b.setMessage(body);
        b.setCancelable(false);
        b.setPositiveButton("立即更新", (dialog, which) -> {
            if (!apkUrl.isEmpty()) AppUpdateActivity.open(this, apkUrl);
            checkUpdateForced(ver, msg, apkUrl);
        });
        b.show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Public with a single View parameter, the form android:onClick handlers take.
     */
    public void openLogin(View v) { startActivity(new Intent(this, LoginActivity.class)); }

    /**
     * Fetches the forum index again to check the session: a failed parse or member_uid 0 clears
     * cookies and the username, then sends the user to login; otherwise a dialog shows the avatar,
     * name, UID, group title and credits.
     */
    private void showCommunity() {
        api.get("forumindex", 1, null, (json, err) -> {
            if (err != null) {
                toast("加载失败：" + err.getMessage());
                return;
            }
            JSONObject v = ApiClient.variables(json);
            if (v == null || v.optInt("member_uid", 0) == 0) {
                api.clearCookies();
                api.setLoggedUsername(null);
                updateStatus();
                toast("登录已过期，请重新登录");
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }
            String member = v.optString("member_username");
            JSONObject group = v.optJSONObject("group");
            String groupTitle = group != null ? group.optString("grouptitle") : "";
            View content = getLayoutInflater().inflate(R.layout.dialog_user, null);
            Ui.avatar(content.findViewById(R.id.du_avatar), member);
            ((TextView) content.findViewById(R.id.du_name)).setText(member);
            ((TextView) content.findViewById(R.id.du_info)).setText("UID " + v.optString("member_uid") +
                    " · " + groupTitle + " · 积分 " + v.optString("member_credits"));
            new android.app.AlertDialog.Builder(this).setView(content)
                    .setPositiveButton("关闭", null).show();
        });
    }

    /**
     * Same public one-View form as openLogin.
     */
    public void openSettings(View v) { startActivity(new Intent(this, SettingsActivity.class)); }
    public void openFriends(View v) { startActivity(new Intent(this, FriendsActivity.class)); }
}
