/*
 * Writes one post for the circles feed. The add cell opens MediaPicker; the picked image or video
 * comes back from the system's content picker, its bytes are read through the ContentResolver and
 * uploaded at once with QiniuUploader, the cell showing the percent until the upload's url is
 * known. A failed upload shows the error and drops the cell. publish refuses an empty post and a
 * post whose uploads are still running, then fetches forumindex for the formhash and posts
 * circles act=post; a tid sets RESULT_OK and closes, so MainActivity reloads its circles tab.
 */
package com.jaltevo.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 发布动态：文字 + 图片（不限张数）/ 视频（一个），可选仅好友可见或公开。 */
public class ComposeActivity extends Activity {

    private ApiClient api;
    private EditText messageView;
    private LinearLayout grid;
    /** 已选媒体，按选取顺序；url 为空表示仍在上传。 */
    private final List<Media> media = new ArrayList<>();
    /**
     * This is true while a publish request is in flight, so further taps on 发布 do nothing. It is
     * cleared in the circles callback on every answer.
     */
    private boolean posting;

    /**
     * kind is "video" or "image"; url stays null until the upload finishes; label shows the
     * percent, then ▶ for a video or nothing for an image.
     */
    private static class Media {
        String kind, url;
        View cell;
        TextView label;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);
        Ui.header(this, "发布动态");
        api = ApiClient.get(this);
        messageView = findViewById(R.id.message);
        grid = findViewById(R.id.media_grid);
        TextView post = findViewById(R.id.header_post);
        post.setText("发布");
        post.setVisibility(View.VISIBLE);
        post.setOnClickListener(v -> publish());
        showGrid();
    }

    /** 三个一行：已选媒体在前，添加格在最后。 */
    private void showGrid() {
        // Cells are first detached from their old rows, because addView throws for a view that
        // still has a parent, and grid.removeAllViews detaches only the rows.
        for (Media m : media) {
            if (m.cell.getParent() != null) ((ViewGroup) m.cell.getParent()).removeView(m.cell);
        }
        grid.removeAllViews();
        List<View> cells = new ArrayList<>();
        for (Media m : media) cells.add(m.cell);
        // The add cell is built again on every call and always goes last, after the picked media.
        TextView add = new TextView(this);
        add.setText("＋");
        add.setTextSize(32);
        add.setGravity(Gravity.CENTER);
        add.setTextColor(getColor(R.color.text_secondary));
        add.setBackgroundResource(R.drawable.bg_chip);
        add.setOnClickListener(v -> MediaPicker.show(this, true, false, this::pick));
        cells.add(add);
        LinearLayout row = null;
        for (int i = 0; i < cells.size(); i++) {
            // Every third cell starts a new row. For example, with four media plus the add cell,
            // indices 0 to 2 fill the first row and indices 3 and 4 the second.
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            int size = dp(96), margin = dp(3);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(cells.get(i), lp);
        }
    }

    private void pick(int type) {
        if (type == MediaPicker.VIDEO) {
            // A video still uploading is already in media, so it counts too, and a second video is
            // refused before the picker opens.
            for (Media m : media) {
                if ("video".equals(m.kind)) { Toast.makeText(this, "只能添加一个视频", Toast.LENGTH_SHORT).show(); return; }
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type == MediaPicker.VIDEO ? "video/*" : "image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // 请求码即媒体类型，返回时据此区分图片和视频
        startActivityForResult(intent, type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or verification screen needs no action.
        if (resultCode != RESULT_OK) return;
        // Verification succeeded, so publish runs again with the same text and media. posting was
        // already cleared by the earlier answer.
        if (requestCode == PhoneAuthActivity.REQUEST_CODE) {
            publish();
        } else if ((requestCode == MediaPicker.IMAGE || requestCode == MediaPicker.VIDEO)
                && data != null && data.getData() != null) {
            upload(requestCode == MediaPicker.VIDEO ? "video" : "image", data.getData());
        }
    }

    private void upload(String kind, Uri uri) {
        byte[] bytes;
        // The whole file is read into memory on the main thread before the upload starts. Any read
        // error shows a toast, and no cell is added.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
            bytes = buffer.toByteArray();
        } catch (Exception e) {
            Toast.makeText(this, "读取文件失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        String mime = getContentResolver().getType(uri);
        // This fallback type is used when the provider reports none.
        if (mime == null) mime = "video".equals(kind) ? "video/mp4" : "image/jpeg";

        Media m = new Media();
        m.kind = kind;
        FrameLayout cell = new FrameLayout(this);
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A video gets no decoded thumbnail, so the dark background is all that shows behind its
        // label.
        thumb.setBackgroundColor("video".equals(kind) ? 0xFF37474F : 0xFFEFEFEF);
        // Only images are decoded, from the full bytes. If decoding returns null, the cell keeps
        // its plain background.
        Bitmap bmp = "image".equals(kind) ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        if (bmp != null) thumb.setImageBitmap(bmp);
        cell.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m.label = new TextView(this);
        m.label.setTextColor(0xFFFFFFFF);
        m.label.setShadowLayer(3, 0, 0, 0xFF000000);
        m.label.setTextSize(18);
        cell.addView(m.label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        m.cell = cell;
        // The cell joins media with a null url, which publish reads as still uploading.
        media.add(m);
        showGrid();

        // The callback holds m itself, so the progress and the result reach the right cell even if
        // other cells were added or removed in the meantime.
        QiniuUploader.upload(api, kind, displayName(uri, kind), mime, bytes, new QiniuUploader.Callback() {
            @Override public void onProgress(int percent) { m.label.setText(percent + "%"); }
            @Override public void onComplete(String fileUrl, Exception error) {
                if (fileUrl == null) {
                    Toast.makeText(ComposeActivity.this, "上传失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
                    // A failed cell leaves media, so publish no longer waits for it, and the grid
                    // is rebuilt without it.
                    media.remove(m);
                    showGrid();
                    return;
                }
                m.url = fileUrl;
                m.label.setText("video".equals(kind) ? "▶" : "");
            }
        });
    }

    /** 文件名：优先取内容提供方给的显示名，否则取 Uri 的最后一段。 */
    private String displayName(Uri uri, String kind) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        // Without a display name or a path segment, the kind itself, "image" or "video", serves as
        // the file name.
        return last != null ? last : kind;
    }

    private void publish() {
        String message = messageView.getText().toString().trim();
        if (message.isEmpty() && media.isEmpty()) {
            Toast.makeText(this, "请输入内容或添加图片、视频", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder images = new StringBuilder();
        String video = "";
        for (Media m : media) {
            // Any media item without a url stops the publish. This check runs before posting is
            // set, so the user can tap again once the uploads finish.
            if (m.url == null) { Toast.makeText(this, "文件仍在上传，请稍候", Toast.LENGTH_SHORT).show(); return; }
            if ("video".equals(m.kind)) video = m.url;
            else images.append(images.length() > 0 ? "," : "").append(m.url);
        }
        if (posting) return;
        posting = true;
        String visibility = ((RadioButton) findViewById(R.id.visibility_friends)).isChecked() ? "friends" : "global";
        String imageList = images.toString(), videoUrl = video;
        // 先刷新 formhash 再提交
        api.get("forumindex", 1, null, (idx, idxErr) -> {
            // The formhash is read inside the callback, so it is the one the forumindex answer
            // just stored. If forumindex failed, the last stored formhash is sent, or none at all.
            Map<String, String> query = new HashMap<>();
            if (api.getFormhash() != null) query.put("formhash", api.getFormhash());
            query.put("act", "post");
            Map<String, String> form = new HashMap<>();
            form.put("message", message);
            form.put("images", imageList);
            form.put("video", videoUrl);
            form.put("visibility", visibility);
            api.post("circles", 1, query, form, (json, err) -> {
                posting = false;
                if (err != null || json == null) {
                    Toast.makeText(this, "发布失败：" + (err != null ? err.getMessage() : "未知错误"), Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject v = ApiClient.variables(json);
                // Success is judged only by a positive tid in Variables; the error code is read
                // from the top level of the answer.
                if (v != null && v.optInt("tid", 0) > 0) {
                    Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                String error = json.optString("error", "");
                if ("phone_verification_required".equals(error)) {
                    Toast.makeText(this, "请先完成手机认证", Toast.LENGTH_SHORT).show();
                    // 认证成功返回后重新发布
                    startActivityForResult(new Intent(this, PhoneAuthActivity.class), PhoneAuthActivity.REQUEST_CODE);
                    return;
                }
                // Any other error is shown, and the text and media stay for another try.
                Toast.makeText(this, error.isEmpty() ? "发布失败" : "发布失败：" + error, Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * The result is truncated to whole pixels; at density 2.75, for example, 96 dp gives 264 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
