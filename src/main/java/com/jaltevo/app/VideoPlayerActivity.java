/*
 * Plays one remote video URL full screen. open() starts the activity with the URL in an extra, and
 * onCreate attaches a media controller and listeners before calling play(), which loads the URI.
 * While loading, a spinner and status text show. Once the player is prepared, both hide and
 * playback starts; on error, the status text becomes a tap-to-retry button that calls play()
 * again. onDestroy stops playback.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

/** Plays the video at the URL passed in the "url" extra. */
public class VideoPlayerActivity extends Activity {
    private VideoView videoView;
    private ProgressBar progressBar;
    private TextView statusView;
    private String url;

    public static void open(Context context, String url) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static boolean isVideoUrl(String value) {
        if (value == null) return false;
        String path = Uri.parse(value).getPath();
        return path != null && path.toLowerCase().endsWith(".mp4");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Ui.header(this, "视频播放");
        url = getIntent().getStringExtra("url");
        videoView = findViewById(R.id.video_view);
        progressBar = findViewById(R.id.video_progress);
        statusView = findViewById(R.id.video_status);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(mp -> {
            progressBar.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            videoView.start();
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("视频加载失败，点击重试");
            statusView.setOnClickListener(v -> play());
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            return true;
        });
        statusView.setOnClickListener(v -> play());
        play();
    }

    private void play() {
        // A missing or empty extra only changes the message and never touches the player.
        if (url == null || url.isEmpty()) {
            statusView.setText("视频地址无效");
            return;
        }
        // Stopping first releases any earlier attempt, so a retry starts a fresh load.
        videoView.stopPlayback();
        progressBar.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("正在加载视频…");
        videoView.setVideoURI(Uri.parse(url));
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
