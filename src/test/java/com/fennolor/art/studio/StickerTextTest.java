/*
 * Robolectric tests of the frame editor's sticker and text layer, run with native graphics so that
 * the test can read drawn and saved pixels. Each test opens the editor through editor(), which
 * writes a plain green 400x300 photo and passes it in the launch intent. The tests drive the
 * editor through its buttons and through drag(), which sends raw touch events to the container's
 * parent. They read positions through at(), which maps a point on a sticker's bitmap or a text's
 * origin through the view matrix stored in the item's data. The layout qualifiers fix the screen
 * at xhdpi, so 1 dp is 2 px in the size checks.
 */
package com.fennolor.art.studio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.decoration.TextStickerView;
import com.fennolor.art.studio.decoration.TransformableView;
import com.fennolor.art.studio.sticker.StickerData;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cas2.snowfall.photo.frames2018.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stickers and texts on the photo: the sticker panel, touch handling, selection and back, the
 * text editor, recreation and the saved image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StickerTextTest {

    @Test
    public void tapInBuiltInSetAddsStickerInTheMiddle() throws Exception {
        FrameEditorActivity a = editor(-1, null).get();
        StickerView sticker = tapSticker(a, 0, 0);
        assertEquals(1, container(a).getChildCount());
        float[] c = at(sticker, .5f);
        // Each coordinate may be off by up to 1 px, to allow for rounding of the centred position.
        assertEquals(container(a).getWidth() / 2f, c[0], 1);
        assertEquals(container(a).getHeight() / 2f, c[1], 1);
    }

    @Test
    public void downloadedPackComesFirstAndChosenSetOpensWithItsSticker() throws Exception {
        // Creating a pack folder with image files by hand is enough for the editor to list it as a
        // downloaded sticker set, without going through the shop.
        File pack = new File(AppUtils.getOrCreateAppDir(RuntimeEnvironment.getApplication(), "/s/", ""), "hearts");
        pack.mkdirs();
        Bitmap heart = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The files get a .bin name but hold PNG data, like the files the downloader leaves behind
        // after unpacking.
        for (String name : new String[]{"a.bin", "b.bin"}) {
            try (FileOutputStream out = new FileOutputStream(new File(pack, name))) {
                heart.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        FrameEditorActivity a = editor(-1, null).get();
        assertEquals("hearts", pager(a).getAdapter().getPageTitle(0));
        // Item 1 of the first tab must be one of the 40x30 heart images.
        assertEquals(40, tapSticker(a, 0, 1).stickerBitmap.getWidth());

        a = editor(-1, "Signs").get();
        assertEquals("Signs", pager(a).getAdapter().getPageTitle(pager(a).getCurrentItem()));
        // When the intent names a set, the pager opens on that set and one sticker is already
        // placed, so nothing has to be tapped.
        assertEquals(1, container(a).getChildCount());
    }

    @Test
    public void stickerDragsScalesTurnsAndIsRemovedByItsHandles() throws Exception {
        FrameEditorActivity a = editor(-1, null).get();
        StickerView sticker = tapSticker(a, 0, 0);
        // Back first closes the sticker panel so that the drags below reach the sticker and not
        // the panel.
        a.onBackPressed(); // the sticker panel
        float[] c = at(sticker, .5f);
        drag(a, c[0], c[1], c[0] + 60, c[1] - 40);
        assertTrue(sticker.isSelected());
        c = at(sticker, .5f);
        assertEquals(container(a).getWidth() / 2f + 60, c[0], 1);
        assertNotNull(sticker.getData().getCanvasMatrix());

        // The scale handle, dragged to twice its distance a quarter turn on, takes the corner along.
        float[] corner = at(sticker, 1);
        float dx = corner[0] - c[0], dy = corner[1] - c[1];
        // Rotating the centre-to-corner vector (dx, dy) by a quarter turn gives (-dy, dx), and
        // doubling it gives the target. For example, with a corner at c + (30, 20), the handle is
        // dragged to c + (-40, 60).
        drag(a, corner[0], corner[1], c[0] - 2 * dy, c[1] + 2 * dx);
        corner = at(sticker, 1);
        assertEquals(c[0] - 2 * dy, corner[0], 1);
        assertEquals(c[1] + 2 * dx, corner[1], 1);
        // dragged near the centre it stops at the smallest size, 64 dp corner to corner
        drag(a, corner[0], corner[1], c[0] + (corner[0] - c[0]) / 20, c[1] + (corner[1] - c[1]) / 20);
        float[] opposite = at(sticker, 0);
        corner = at(sticker, 1);
        // 64 dp at xhdpi is 128 px between the bitmap's top-left and bottom-right corners.
        assertEquals(128, Math.hypot(corner[0] - opposite[0], corner[1] - opposite[1]), 1);

        // The top-left corner of the bitmap carries the remove handle, so a tap there without
        // moving deletes the sticker.
        float[] removeHandle = at(sticker, 0);
        drag(a, removeHandle[0], removeHandle[1], removeHandle[0], removeHandle[1]);
        assertEquals(0, container(a).getChildCount());
    }

    @Test
    public void touchOffTheStickerMovesThePhotoAndTheStickerFollows() throws Exception {
        FrameEditorActivity a = editor(-1, null).get();
        StickerView sticker = tapSticker(a, 0, 0);
        float[] c = at(sticker, .5f);
        // A tap on the sticker selects it, and the following back then deselects it, so the next
        // drag is not taken as a sticker move.
        drag(a, c[0], c[1], c[0], c[1]);
        a.onBackPressed();
        // below the sticker, inside the frame's window
        drag(a, c[0], c[1] + 250, c[0] + 30, c[1] + 270);
        float[] moved = at(sticker, .5f);
        assertEquals(c[0] + 30, moved[0], 1);
        assertEquals(c[1] + 20, moved[1], 1);
    }

    @Test
    public void oneSelectionAtATimeAndBackDeselectsBeforeTheExitDialog() throws Exception {
        FrameEditorActivity a = editor(-1, null).get();
        StickerView first = tapSticker(a, 0, 0);
        addText(a, "Hi");
        TextStickerView text = (TextStickerView) container(a).getChildAt(1);
        float[] c = at(text, 0);
        // New text is placed on top of the sticker in the middle, so the text is moved 300 px down
        // to be tapped apart from it.
        drag(a, c[0], c[1], c[0], c[1] + 300);
        assertTrue(text.isSelected());
        c = at(first, .5f);
        drag(a, c[0], c[1], c[0], c[1]);
        assertTrue(first.isSelected());
        assertFalse(text.isSelected());

        // Each back deselects whatever is selected. Only when nothing is selected and no panel is
        // open does back show the exit dialog, which is why the third back, and not the second,
        // shows it.
        a.onBackPressed();
        assertFalse(first.isSelected());
        c = at(text, 0);
        drag(a, c[0], c[1], c[0], c[1]);
        a.onBackPressed();
        assertFalse(text.isSelected());
        assertNull(ShadowDialog.getLatestDialog());
        a.onBackPressed();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void typedTextBecomesTextViewAndBlankTextOrBackAddsNothing() throws Exception {
        FrameEditorActivity a = editor(-1, null).get();
        addText(a, "Hello");
        assertEquals("Hello", ((TextStickerView) container(a).getChildAt(0)).getTextData().text);
        assertNull(a.findViewById(R.id.edt_text_editor));
        // Whitespace-only text is rejected, and opening the editor and leaving it with back also
        // adds nothing, so the count stays at the one "Hello" text.
        addText(a, "  ");
        a.findViewById(R.id.button_pip_text).performClick();
        idle();
        a.onBackPressed();
        idle();
        assertNull(a.findViewById(R.id.edt_text_editor));
        assertEquals(1, container(a).getChildCount());
    }

    @Test
    public void textsSurviveRecreation() throws Exception {
        ActivityController<FrameEditorActivity> controller = editor(-1, null);
        addText(controller.get(), "Hello");
        TextStickerView text = (TextStickerView) container(controller.get()).getChildAt(0);
        float[] c = at(text, 0);
        drag(controller.get(), c[0], c[1], c[0] + 50, c[1] + 80);
        // The matrices are copied so that the values compared after recreation are the ones from
        // before it, not whatever the old data object holds later.
        Matrix before = new Matrix(text.getData().getViewMatrix());
        Matrix canvasBefore = new Matrix(text.getData().getCanvasMatrix());
        controller.recreate();
        idle();
        FrameLayout container = container(controller.get());
        assertEquals(1, container.getChildCount());
        TextStickerView restored = (TextStickerView) container.getChildAt(0);
        assertEquals("Hello", restored.getTextData().text);
        assertEquals(before, restored.getData().getViewMatrix());
        assertEquals(canvasBefore, restored.getData().getCanvasMatrix());
    }

    @Test
    public void savedImageHoldsTheStickerAndTheText() throws Exception {
        // Frame type -2 is the setting for which the export test checks the photo's position on
        // the rendered screen.
        FrameEditorActivity a = editor(-2, null).get();
        // the photo's rectangle on screen, which the export scales to the output
        View root = (View) container(a).getParent();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The photo is solid green, so scanning left, right and up from the middle finds its
        // on-screen rectangle. The upward scan has no bounds check and relies on non-green pixels
        // above the photo.
        int midX = root.getWidth() / 2, midY = root.getHeight() / 2, left = midX, top = midY, right = midX;
        while (left > 0 && screen.getPixel(left - 1, midY) == Color.GREEN) left--;
        while (right < screen.getWidth() - 1 && screen.getPixel(right + 1, midY) == Color.GREEN) right++;
        while (screen.getPixel(midX, top - 1) == Color.GREEN) top--;

        StickerView sticker = tapSticker(a, 0, 0);
        addText(a, "WWW");
        TextStickerView text = (TextStickerView) container(a).getChildAt(1);
        float[] c = at(text, 0);
        drag(a, c[0], c[1], c[0], c[1] + 200);

        a.findViewById(R.id.button_save_pip_image).performClick();
        AppHost.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(a).getNextStartedActivity().getStringExtra("imagePath"));
        // The saved image is the photo rectangle scaled up, so a screen point maps to (x - left) *
        // scale and (y - top) * scale.
        float scale = saved.getWidth() / (float) (right - left + 1);
        float[] s = at(sticker, .5f), t = at(text, 0);
        // The centre of the sticker on screen must carry the colour of the sticker bitmap's pixel
        // at (64, 64).
        assertTrue(near(saved.getPixel((int) ((s[0] - left) * scale), (int) ((s[1] - top) * scale)), sticker.stickerBitmap.getPixel(64, 64)));
        int white = 0;
        // Samples a 121 by 41 pixel window around the text's mapped position, and counts how many
        // pixels are close to white.
        for (int y = -20; y <= 20; y++) {
            for (int x = -60; x <= 60; x++) {
                if (near(saved.getPixel((int) ((t[0] - left) * scale) + x, (int) ((t[1] - top) * scale) + y), Color.WHITE)) {
                    white++;
                }
            }
        }
        assertTrue(white > 100);
    }

    private static ActivityController<FrameEditorActivity> editor(int frameType, String stickerSet) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FrameEditorActivity.class);
        i.putExtra("selectedImagePath", photo.getAbsolutePath());
        // MAX_SIZE and selectedFrameType are read by the editor from these extras. The two
        // sticker-set extras are added only when a set is named, which makes the editor open on
        // that set with its item 1 placed.
        i.putExtra("MAX_SIZE", 1000);
        i.putExtra("selectedFrameType", frameType);
        if (stickerSet != null) {
            i.putExtra("selectedSticker", stickerSet);
            i.putExtra("selectedStickerPos", 1);
        }
        // setup() takes the activity through create, start, resume and visible, and the extra idle
        // runs any posted layout or loading work.
        ActivityController<FrameEditorActivity> controller = Robolectric.buildActivity(FrameEditorActivity.class, i).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FrameLayout container(Activity a) {
        return (FrameLayout) a.findViewById(R.id.sticker_view_container);
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.vpg_fragment_sticker_frame);
    }

    /**
     * Opens the sticker panel and taps an item in a tab's grid; returns the sticker added last.
     */
    private static StickerView tapSticker(Activity a, int tab, int item) {
        // The sticker button is clicked only when the panel is hidden, so calling this twice does
        // not toggle the panel shut.
        if (!pager(a).isShown()) {
            a.findViewById(R.id.button_pip_sticker).performClick();
        }
        pager(a).setCurrentItem(tab, false);
        idle();
        RecyclerView grid = null;
        // The pager also keeps neighbouring pages as children, so the grid is taken from the page
        // whose left edge matches the scroll position, which is the page on screen. If none
        // matches, grid stays null and the click throws.
        for (int i = 0; i < pager(a).getChildCount(); i++) {
            View page = pager(a).getChildAt(i);
            if (page.getLeft() == pager(a).getScrollX()) {
                grid = (RecyclerView) page.findViewById(R.id.recyclerView);
            }
        }
        grid.getChildAt(item).findViewById(R.id.imv_item_sticker_frame).performClick();
        idle();
        // New stickers are appended to the container, so the last child is the one just added.
        return (StickerView) container(a).getChildAt(container(a).getChildCount() - 1);
    }

    private static void addText(Activity a, String text) {
        a.findViewById(R.id.button_pip_text).performClick();
        idle();
        ((EditText) a.findViewById(R.id.edt_text_editor)).setText(text);
        a.findViewById(R.id.btn_text_editor_done).performClick();
        idle();
    }

    /**
     * A point of the content on screen: a sticker's bitmap at fraction f of its width and height
     * (0 top-left, 1 bottom-right), or a text's centre.
     */
    private static float[] at(TransformableView view, float f) {
        // For a text the point stays at (0, 0), so the result is where the view matrix places the
        // text's origin.
        float[] p = new float[2];
        if (view instanceof StickerView) {
            StickerData data = ((StickerView) view).getStickerData();
            p[0] = data.xOffset + f * ((StickerView) view).stickerBitmap.getWidth();
            p[1] = data.yOffset + f * ((StickerView) view).stickerBitmap.getHeight();
        }
        view.getData().getViewMatrix().mapPoints(p);
        return p;
    }

    /**
     * Down, two moves and up, given to the editor's root view (the sticker container fills it).
     */
    private static void drag(Activity a, float x0, float y0, float x1, float y1) {
        // The end point is repeated so that the last move lands exactly on it before the up event,
        // and the midpoint gives the gesture a movement in between.
        float[][] steps = {{x0, y0}, {(x0 + x1) / 2, (y0 + y1) / 2}, {x1, y1}, {x1, y1}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // All four events share the down time and are spaced 10 ms apart, so they read as one
            // continuous gesture.
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, actions[i], steps[i][0], steps[i][1], 0);
            ((View) container(a).getParent()).dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /**
     * Each of red, green and blue must differ by less than 40, and alpha is ignored, to allow for
     * scaling and compression in the saved image.
     */
    private static boolean near(int colour, int expected) {
        return Math.abs(Color.red(colour) - Color.red(expected)) < 40 && Math.abs(Color.green(colour) - Color.green(expected)) < 40
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 40;
    }
}
