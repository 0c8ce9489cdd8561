/*
 * Shows one dialog with image, video and file choices and reports the tapped choice to a Listener
 * as IMAGE, VIDEO or FILE.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/** 统一的媒体选择弹窗：图片 / 视频 / 文件 三个入口 */
final class MediaPicker {
    static final int IMAGE = 2;
    static final int VIDEO = 3;
    static final int FILE = 4;

    interface Listener {
        void onPick(int type);
    }

    private MediaPicker() {}

    /**
     * Video and file rows are hidden when not allowed, but the image row is always shown. Hidden
     * rows keep their click handlers but cannot be tapped.
     */
    static void show(Activity activity, boolean allowVideo, boolean allowFile, Listener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_media_picker, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        if (!allowVideo) view.findViewById(R.id.picker_video).setVisibility(View.GONE);
        if (!allowFile) view.findViewById(R.id.picker_file).setVisibility(View.GONE);
        view.findViewById(R.id.picker_image).setOnClickListener(v -> pick(dialog, listener, IMAGE));
        view.findViewById(R.id.picker_video).setOnClickListener(v -> pick(dialog, listener, VIDEO));
        view.findViewById(R.id.picker_file).setOnClickListener(v -> pick(dialog, listener, FILE));
        dialog.show();
        // 窗口背景设为透明，去掉默认底板
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * The dialog is dismissed before the callback runs, so whatever the listener opens appears
     * with this dialog already closed.
     */
    private static void pick(AlertDialog dialog, Listener listener, int type) {
        dialog.dismiss();
        listener.onPick(type);
    }
}
