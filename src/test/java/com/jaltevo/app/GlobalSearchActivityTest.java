/*
 * Covers global search opened from the main header. The module spinner chooses what is searched:
 * position 0 finds threads and position 1 finds members in the first two tests, and each result
 * opens a thread or a profile. The modules extra sets the spinner's choices; with a single module
 * the spinner is hidden, and searching a module the server lacks ends in an error toast.
 */
package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

public class GlobalSearchActivityTest extends Harness {
    /**
     * The search screen under test, set by open or directly by the third test; find always works
     * on it.
     */
    private GlobalSearchActivity s;

    /** Opens search from the main screen's header, once forumindex enables it. */
    private void open() {
        MainActivity m = start(MainActivity.class, null);
        View b = m.findViewById(R.id.header_search);
        waitFor(() -> b.getVisibility() == View.VISIBLE);
        b.performClick();
        s = next(m, GlobalSearchActivity.class);
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_module).getVisibility());
    }

    /** Searches the module at spinner position i; returns the result list. */
    private ListView find(int i, String keyword) {
        ((Spinner) s.findViewById(R.id.search_module)).setSelection(i);
        type(s, R.id.global_keyword, keyword);
        s.findViewById(R.id.global_search_button).performClick();
        return s.findViewById(R.id.global_list);
    }

    @Test
    public void findsAndOpensThread() {
        open();
        ListView l = find(0, "webview");
        waitFor(() -> l.getCount() == 1);
        shadowOf(l).performItemClick(0);
        // "webview" matches a single thread, tid 2.
        assertEquals(2, next(s, ThreadDetailActivity.class).getIntent().getIntExtra("tid", 0));
    }

    @Test
    public void findsMemberAndOpensProfile() {
        open();
        // "BO" finds bob whatever its case.
        ListView l = find(1, "BO");
        waitFor(() -> l.getCount() == 1);
        shadowOf(l).performItemClick(0);
        ProfileActivity p = next(s, ProfileActivity.class);
        waitFor(() -> text(p, R.id.pf_name).equals("bob"));
    }

    @Test
    public void emptyKeywordNoResultAndError() {
        s = start(GlobalSearchActivity.class, new Intent().putExtra("modules", "forum"));
        assertEquals(View.GONE, s.findViewById(R.id.search_module).getVisibility());
        // A blank keyword is refused synchronously, so the toast is read at once.
        find(0, "  ");
        assertEquals("请输入关键词", toast());
        find(0, "无此内容");
        waitFor(() -> s.findViewById(R.id.global_empty).getVisibility() == View.VISIBLE);
        s = start(GlobalSearchActivity.class, new Intent().putExtra("modules", "forum,blog"));
        // Position 1 is blog here, which the server rejects with module_not_found.
        find(1, "java");
        waitForToast("搜索失败：module_not_found");
    }
}
