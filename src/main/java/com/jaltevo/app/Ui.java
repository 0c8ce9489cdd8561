/*
 * Static helpers shared by activities: they wire up a common header's title and back button, turn
 * HTML and Unicode non-breaking spaces into plain trimmed text, and draw a one-letter avatar whose
 * background color is chosen from a fixed palette by hashing the name.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/** Small UI helpers. */
public final class Ui {
    private Ui() {}

    /**
     * A view that is missing is skipped, so layouts without a header or back button still work.
     */
    public static void header(Activity activity, String title) {
        TextView titleView = activity.findViewById(R.id.header_title);
        if (titleView != null) titleView.setText(title);
        View back = activity.findViewById(R.id.header_back);
        if (back != null) back.setOnClickListener(v -> activity.finish());
    }

    public static String cleanText(String value) {
        // Turn HTML and Unicode non-breaking spaces into plain spaces, then trim.
        return value == null ? "" : value.replace("&nbsp;", " ").replace("\u00a0", " ").trim();
    }

    public static void avatar(TextView avatarView, String name) {
        if (avatarView == null) return;
        // A null or blank name shows "?".
        String trimmed = name == null ? "?" : name.trim();
        avatarView.setText(trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase());
        // The same name always hashes to the same slot, so it keeps one color everywhere.
        int color = PALETTE[Math.abs(trimmed.hashCode()) % PALETTE.length];
        ((GradientDrawable) avatarView.getBackground().mutate()).setColor(color);
    }

    private static final int[] PALETTE = new int[]{
            0xFF1E88E5, 0xFF8E24AA, 0xFFD81B60, 0xFFE53935,
            0xFFFB8C00, 0xFF00897B, 0xFF43A047, 0xFF5E35B1
    };
}
