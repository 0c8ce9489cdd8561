/*
 * Drives ComposeActivity through Robolectric: it is opened from the circles tab, media is attached
 * through a faked content picker, the upload progress label is watched, and the post is published.
 * The pick helper plays the picker's side. It registers the Pics provider and a PNG stream at PIC,
 * then delivers the activity result, so the activity can read a name, a type and bytes for the
 * chosen URI. The other tests check the refusals: an empty post, a post while an upload is
 * running, a second video, and an upload that fails because nobody is signed in.
 */
package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ComposeActivityTest extends Harness {
    /**
     * The one URI that both the provider and the registered input stream answer for; the picker
     * result hands it back as its data.
     */
    static final Uri PIC = Uri.parse("content://pics/1");

    /** The system picker's side: a named image at PIC. */
    public static class Pics extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order and returns a single row holding a file name.
         * MatrixCursor rejects a row whose length differs from the column count, so the caller
         * must ask for exactly one column.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {"hill.png"});
            return c;
        }
        /**
         * Every URI reports image/png, including when the video row was picked.
         */
        public String getType(Uri u) { return "image/png"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the add cell and the picker row, and answers the content picker with PIC. */
    private static void pick(ComposeActivity c, int row, String type) {
        // The add cell is taken as the last child of the grid's last row, so it is found however
        // many media cells come before it.
        ViewGroup grid = c.findViewById(R.id.media_grid), last = (ViewGroup) grid.getChildAt(grid.getChildCount() - 1);
        last.getChildAt(last.getChildCount() - 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(row).performClick();
        Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + type, pick.getAction() + pick.getType());
        // The provider is registered under the authority of PIC before the result is delivered, so
        // a query on PIC made while the result is handled reaches Pics.
        Robolectric.buildContentProvider(Pics.class).create("pics");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed to PNG gives real image bytes for the stream registered at
        // PIC.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(c.getContentResolver()).registerInputStream(PIC, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PIC));
    }

    /**
     * The second child of the first cell in the grid's first row; the tests read it as the upload
     * progress text, which reads 0% at first and is empty once the upload ends.
     */
    private static TextView label(ComposeActivity c) {
        ViewGroup row = c.findViewById(R.id.media_grid);
        return (TextView) ((ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void publishesTextWithImageToCircles() {
        login("alice");
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.tab_circles).performClick();
        main.findViewById(R.id.header_post).performClick();
        // The compose screen may be started after an asynchronous step, so the test waits until a
        // started intent is queued before taking it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ComposeActivity c = next(main, ComposeActivity.class);
        assertEquals("发布", text(c, R.id.header_post));
        type(c, R.id.message, "湖边散步");
        pick(c, R.id.picker_image, "image/*");
        assertEquals("0%", label(c).getText().toString());
        waitFor(() -> label(c).getText().length() == 0);
        c.findViewById(R.id.header_post).performClick();
        waitFor(c::isFinishing);
        // The finished compose screen's result is handed to MainActivity by hand, with the result
        // code the compose screen set.
        shadowOf(main).receiveResult(new Intent(main, ComposeActivity.class), shadowOf(c).getResultCode(), null);

        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0 && "湖边散步".equals(text(main, R.id.ci_content)));
        ViewGroup images = list.getChildAt(0).findViewById(R.id.ci_images);
        assertEquals(View.VISIBLE, images.getVisibility());
        // The first image view sits two groups deep inside the first cell of ci_images; waiting
        // for its drawable checks that the uploaded image is loaded back into the list.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) images.getChildAt(0)).getChildAt(0)).getChildAt(0);
        waitFor(() -> image.getDrawable() != null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ThreadDetailActivity thread = next(main, ThreadDetailActivity.class);
        assertEquals("湖边散步", text(thread, R.id.header_title));
    }

    @Test
    public void refusesEmptyPostRunningUploadAndSecondVideo() {
        ComposeActivity c = start(ComposeActivity.class, null);
        c.findViewById(R.id.header_post).performClick();
        // The empty check runs synchronously, so the toast is read right after the click without
        // waiting.
        assertEquals("请输入内容或添加图片、视频", toast());
        pick(c, R.id.picker_video, "video/*");
        c.findViewById(R.id.header_post).performClick();
        // The video picked just above is still uploading, so the post is refused at once.
        assertEquals("文件仍在上传，请稍候", toast());
        // With one video attached, the add cell is the second child of the first row, and choosing
        // video again is refused.
        View add = ((ViewGroup) ((ViewGroup) c.findViewById(R.id.media_grid)).getChildAt(0)).getChildAt(1);
        add.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_video).performClick();
        assertEquals("只能添加一个视频", toast());
    }

    @Test
    public void refusedTokenShowsErrorAndDropsCell() {
        // No sign-in happens here, so the upload fails with not_logged_in.
        ComposeActivity c = start(ComposeActivity.class, null);
        pick(c, R.id.picker_image, "image/*");
        waitForToast("上传失败：not_logged_in");
        // One child is left in the first row, the add cell alone, so the failed media cell was
        // dropped.
        assertEquals(1, ((ViewGroup) ((ViewGroup) c.findViewById(R.id.media_grid)).getChildAt(0)).getChildCount());
    }
}
