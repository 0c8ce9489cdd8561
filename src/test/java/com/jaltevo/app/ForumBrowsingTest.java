/*
 * Checks what a guest sees: sections grouped in one list, paging in a thread list, the latest, hot
 * and circles tabs, retries while the server is busy, and the clearing of a sign-in the server no
 * longer knows. server.busy(n) is called with n counted against the app's requests in order, as
 * the inline comments tally them, and the screen is then expected to show the busy status.
 */
package com.jaltevo.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import stubs.ForumServer;

/** Reading without signing in: the sections, the thread lists, the latest, hot and circles tabs. */
public class ForumBrowsingTest extends Harness {
    /** The texts the list shows in view id of each row. */
    private static List<String> rows(ListView list, int id) {
        // Each row's view is built fresh from the adapter rather than read from on-screen
        // children, so rows past the visible part of the list are included too.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return out;
    }

    private static ListView loaded(MainActivity main) {
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    @Test
    public void sectionsByCategoryOpenIntoThreadLists() {
        MainActivity main = start(MainActivity.class, null);
        ListView list = loaded(main);
        assertEquals(asList("社区", "站务公告", "灌水闲聊", "新手求助", "技术交流", "安卓开发", "Java 编程", "其他版块", "圈子"),
            rows(list, R.id.title));
        // Position 0 is the first header row, so positions 1 and 2 are the first two sections
        // under it.
        list.performItemClick(null, 1, 0);
        ListView notices = next(main, ThreadListActivity.class).findViewById(R.id.list);
        waitFor(() -> notices.getCount() > 0);
        assertEquals("【置顶】【版规】发帖前请先阅读", rows(notices, R.id.title).get(0));

        list.performItemClick(null, 2, 0);
        ThreadListActivity chat = next(main, ThreadListActivity.class);
        assertEquals("灌水闲聊", text(chat, R.id.header_title));
        ListView threads = chat.findViewById(R.id.list);
        // The first page holds 10 threads; tapping more adds the remaining 2, and the oldest
        // thread, number 1, ends at index 11.
        waitFor(() -> threads.getCount() == 10);
        chat.findViewById(R.id.more).performClick();
        waitFor(() -> threads.getCount() == 12);
        assertEquals("闲聊话题第 1 期", rows(threads, R.id.title).get(11));
        threads.performItemClick(null, 0, 0);
        // Index 0 is the newest thread, number 12.
        assertEquals("闲聊话题第 12 期", text(next(chat, ThreadDetailActivity.class), R.id.header_title));
    }

    @Test
    public void latestAndHotTabs() {
        server.busy(2); // appversion and forumindex, so the sections come after the tab is chosen
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> text(main, R.id.status).startsWith("服务器繁忙"));
        main.findViewById(R.id.tab_latest).performClick(); // asks for the sections again
        // they stay off the Latest tab
        waitFor(() -> main.findViewById(R.id.status).getVisibility() == View.GONE);
        // Sections that arrive after the tab switch are not shown, so the list stays empty until
        // the tab is tapped again.
        assertEquals(0, list.getCount());
        main.findViewById(R.id.tab_latest).performClick();
        waitFor(() -> list.getCount() > 0);
        // newest first; the friends-only circle post is not among a guest's
        assertEquals(asList("第一次发圈子，大家好！", "刚注册，手机认证在哪里做？", "周末去爬山了，风景不错。"),
            rows(list, R.id.title).subList(0, 3));

        main.findViewById(R.id.tab_hot).performClick();
        waitFor(() -> list.getCount() > 0);
        List<Integer> heat = new ArrayList<>();
        // The heat is the number after the last occurrence of 热度 followed by a space, because the
        // greedy .* swallows everything before it; a sub line ending in "热度 42" gives 42.
        for (String sub : rows(list, R.id.sub)) heat.add(Integer.valueOf(sub.replaceAll(".*热度 ", "")));
        List<Integer> hottestFirst = new ArrayList<>(heat);
        hottestFirst.sort(Collections.reverseOrder());
        assertEquals(15, heat.size());
        // Comparing against a copy sorted in reverse checks descending order, with ties allowed.
        assertEquals(hottestFirst, heat);
    }

    @Test
    public void circlesTabShowsPostsThatOpenAsThreads() {
        MainActivity main = start(MainActivity.class, null);
        ListView list = loaded(main);
        main.findViewById(R.id.tab_circles).performClick();
        waitFor(() -> list.getCount() > 0);
        // A guest sees two circle posts, newest first, so bob's comes before alice's.
        assertEquals(asList("第一次发圈子，大家好！", "周末去爬山了，风景不错。"), rows(list, R.id.ci_content));
        assertEquals(asList("bob", "alice"), rows(list, R.id.ci_author));
        assertEquals("圈子", rows(list, R.id.ci_forum).get(1));
        list.performItemClick(null, 1, 0);
        assertEquals("周末去爬山了，风景不错。", text(next(main, ThreadDetailActivity.class), R.id.header_title));
    }

    @Test
    public void busyForumIndexIsRetriedTwiceThenOnTap() {
        server.busy(4); // appversion, forumindex and its two retries
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> text(main, R.id.status).equals("服务器繁忙，正在重试（1/2）…"));
        // Moves the main looper's clock 1.5 s forward so a retry posted with a delay can run;
        // idle() alone runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> text(main, R.id.status).equals("服务器繁忙，正在重试（2/2）…"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> text(main, R.id.status).equals("加载失败：HTTP 503（点击重试）"));
        // Once both retries fail, the status line itself acts as the retry button.
        main.findViewById(R.id.status).performClick();
        assertEquals("社区", rows(loaded(main), R.id.title).get(0));
    }

    @Test
    public void signInThatExpiredOnTheServerIsCleared() throws Exception {
        login("alice");
        server.stop(); // a restart forgets every session
        server = ForumServer.start("0");
        // The restarted server has its own base URL, so the client is pointed at it again while
        // its stored sign-in is kept.
        api.setBaseUrl(server.baseUrl());
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> text(main, R.id.status).startsWith("未登录"));
        // A uid of 0 means the app dropped the sign-in after the server refused it.
        assertEquals(0, api.getLoggedUid());
    }
}
