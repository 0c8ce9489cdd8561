package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;

/** A member's profile, reached from a post's author: friend requests, approvals and circle permissions. */
public class ProfileTest extends Harness {
    /** The profile of the author of post i in the sticky notice (alice's, with bob's reply), as tapped. */
    private static ProfileActivity authorOf(int i) {
        ThreadDetailActivity d = start(ThreadDetailActivity.class, new Intent().putExtra("tid", 1));
        LinearLayout posts = d.findViewById(R.id.posts);
        waitFor(() -> posts.getChildCount() == 2);
        posts.getChildAt(i).findViewById(R.id.post_author).performClick();
        ProfileActivity profile = next(d, ProfileActivity.class);
        waitFor(() -> !text(profile, R.id.pf_name).isEmpty());
        return profile;
    }

    @Test
    public void friendRequestApprovedThenCirclePermissionSwitched() {
        login("bob");
        ProfileActivity alice = authorOf(0);
        assertEquals("alice", text(alice, R.id.pf_name));
        Button add = alice.findViewById(R.id.pf_add);
        assertEquals("申请加好友", add.getText().toString());
        add.performClick();
        waitFor(() -> !add.isEnabled());
        assertEquals("已申请，等待对方通过", add.getText().toString());

        login("alice");
        ProfileActivity bob = authorOf(1);
        Button approve = bob.findViewById(R.id.pf_add);
        assertEquals("通过好友申请", approve.getText().toString());
        approve.performClick();
        CheckBox acl = bob.findViewById(R.id.pf_acl);
        waitFor(() -> acl.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, approve.getVisibility());
        assertTrue(acl.isChecked());
        acl.performClick();
        waitForToast("已禁止对方看你的圈子");
        CheckBox kept = start(ProfileActivity.class, bob.getIntent()).findViewById(R.id.pf_acl);
        waitFor(() -> kept.getVisibility() == View.VISIBLE);
        assertFalse(kept.isChecked());
    }

    @Test
    public void guestIsSentToSignInAndOwnProfileHasNoFriendControls() {
        ProfileActivity alice = authorOf(0);
        alice.findViewById(R.id.pf_add).performClick();
        waitForToast("请先登录");
        started(alice, LoginActivity.class);

        login("bob");
        ProfileActivity own = authorOf(1);
        assertEquals("bob", text(own, R.id.pf_name));
        assertEquals(View.GONE, own.findViewById(R.id.pf_add).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.pf_acl).getVisibility());
    }
}
