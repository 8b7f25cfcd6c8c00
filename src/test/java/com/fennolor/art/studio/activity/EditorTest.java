/*
 * Robolectric tests that drive the home screen and the frame editor end to end on an emulated
 * 411x891 dp xhdpi screen with native graphics, so bitmaps hold real pixels. Each test builds the
 * same 400x300 red and blue photo and hands it to the app as a file, a content Uri, a camera
 * output file or a direct editor intent. Tests then click views, send touch events or call seek
 * bar callbacks, and check the editor's fields: its bitmaps, imageMatrix, paints and selected
 * frame. Home-screen flows go through pickAndEdit, which needs the tap to start a gallery pick for
 * a result and then waits for MainActivity to start the editor. Pack tests must unpack packs and
 * load the catalog before the editor starts.
 */
package com.fennolor.art.studio.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.art.studio.AppHost;
import com.fennolor.art.studio.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import packserver.PackServer;

import cas2.snowfall.photo.frames2018.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class EditorTest {
    /**
     * The Robolectric application, shared by every helper for its cache folder, content resolver
     * and permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A 400x300 photo, red on the left half and blue on the right.
     */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns 200 to 399 turn blue, so x=199 is the last red column and x=399 is blue; the
        // tests sample pixels next to this edge.
        for (int x = 200; x < 400; x++) for (int y = 0; y < 300; y++) bitmap.setPixel(x, y, Color.BLUE);
        return bitmap;
    }

    /**
     * Makes the parent folders first, so a path under a folder that does not exist yet, such as
     * the camera's output file, can still be written. PNG is lossless, so decoding gives back
     * exactly red and blue.
     */
    private static File write(Bitmap bitmap, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Lets each test choose which home-screen view starts the gallery pick.
     */
    private interface Tap {
        void on(MainActivity main);
    }

    /**
     * The editor as MainActivity starts it after the gallery pick that the tap starts.
     */
    private FrameEditorActivity pickAndEdit(Tap tap, Uri picked) throws Exception {
        final MainActivity main = AppHost.start(MainActivity.class, new Intent(app, MainActivity.class));
        tap.on(main);
        // The tap must start a chooser for a result; its EXTRA_INTENT wraps the ACTION_GET_CONTENT
        // request, which the next line checks.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Cleared so that peekNextStartedActivity below only becomes non-null for an activity
        // started after the result arrives.
        shadowOf(main).clearNextStartedActivities();
        // Answers the chooser's own request with the picked Uri as its data, as a gallery would.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The editor start need not happen inside receiveResult, so the looper runs until
        // MainActivity has started another activity.
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // Starts the editor with the exact intent MainActivity built, so the editor sees the same
        // extras the app passes.
        return AppHost.start(FrameEditorActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aPickedFileOrContentImageOpensTheEditorWithThatPhoto() throws Exception {
        File file = write(photo(), new File(app.getCacheDir(), "photo.png"));
        FrameEditorActivity editor = pickAndEdit(new Tap() {
            public void on(MainActivity main) {
                click((RecyclerView) main.findViewById(R.id.rcv_main_favorite_list), 3); // header, then frames 0, 1, 2
            }
        }, Uri.fromFile(file));
        // The full 400 px width shows that the photo was decoded from the file Uri at its own
        // size.
        assertEquals(400, editor.baseBitmap.getWidth());
        assertEquals(2, editor.selectedFrameIndex); // the tapped favourite
        // The overlay must already hold the tapped favourite's frame: its pixel at (5,5) is
        // expected to be #FB8C00.
        assertEquals(Color.parseColor("#FB8C00"), editor.overlayBitmap.getPixel(5, 5));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo().compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri content = Uri.parse("content://media/external/images/media/7");
        // A content Uri has no file behind it, so the shadow resolver is told to return this PNG
        // stream when that Uri is opened.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(png.toByteArray()));
        editor = pickAndEdit(new Tap() {
            public void on(MainActivity main) {
                main.findViewById(R.id.ll_main_edit_button).performClick();
            }
        }, content);
        // x=399 lies in the blue half, so the editor holds the image served for the content Uri.
        assertEquals(Color.BLUE, editor.baseBitmap.getPixel(399, 0));
        assertEquals(-1, editor.selectedFrameIndex); // the edit button opens no frame
    }

    @Test
    public void aCameraPhotoOpensTheEditorOnlyWhenItDecodes() throws Exception {
        // Granted before the click, since the test expects the camera button to start the capture
        // request at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = AppHost.start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.imb_main_camera_editor).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // The capture intent's "output" extra is the Uri where the app expects the photo; the test
        // writes the photo there itself, as a camera would.
        File pic = new File(Uri.parse(capture.intent.getParcelableExtra("output").toString()).getPath());
        write(photo(), pic);
        // The result data is null, so the app has to read the photo from the output file.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // A file that decodes makes MainActivity start the editor with that file's path in
        // "selectedImagePath".
        assertEquals(pic.getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("selectedImagePath"));

        new FileOutputStream(pic).close(); // an empty file does not decode
        // Drops what the first round started, so the last check only sees what the second result
        // starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.imb_main_camera_editor).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
    }

    /**
     * Starts FrameEditorActivity directly, without MainActivity. The tests show that frame type -2
     * leaves no frame selected (index -1) and -1 opens the first frame.
     */
    private FrameEditorActivity editor(int frameType) throws Exception {
        File file = write(photo(), new File(app.getCacheDir(), "photo.png"));
        Intent intent = new Intent(app, FrameEditorActivity.class)
                .putExtra("selectedImagePath", file.getAbsolutePath()).putExtra("MAX_SIZE", 1000)
                .putExtra("selectedFrameType", frameType);
        return AppHost.start(FrameEditorActivity.class, intent);
    }

    /**
     * The row must already be laid out: findViewHolderForAdapterPosition gives null for a position
     * that is not bound, and this line then throws. This is why the tests idle the looper before
     * clicking a list that has just appeared.
     */
    private static void click(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void choosingAFrameTurnsFrameModeOnAndTheSavedImageShowsIt() throws Exception {
        FrameEditorActivity editor = editor(-2);
        assertEquals(-1, editor.selectedFrameIndex);
        editor.findViewById(R.id.button_pip).performClick();
        // Runs the main looper so the pattern list shown by the pip button is laid out before its
        // row is clicked.
        shadowOf(editor.getMainLooper()).idle();
        click((RecyclerView) editor.findViewById(R.id.recyclerView_pattern), 1); // the built-in frames
        shadowOf(editor.getMainLooper()).idle();
        click((RecyclerView) editor.findViewById(R.id.recyclerView_color), 1);
        assertEquals(1, editor.selectedFrameIndex);
        // Frame mode works through a mask, so choosing a frame must leave maskBitmap set.
        assertNotNull(editor.maskBitmap);

        editor.findViewById(R.id.button_save_pip_image).performClick();
        final FrameEditorActivity e = editor;
        // Saving finishes on a later looper turn, so the test waits until the editor starts the
        // activity that receives "imagePath".
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(e).peekNextStartedActivity() != null;
            }
        });
        String saved = shadowOf(editor).getNextStartedActivity().getStringExtra("imagePath");
        // The file must be saved in the app's folder under Pictures on external storage.
        assertTrue(saved.startsWith(Environment.getExternalStorageDirectory() + "/Pictures/PhotoFrameStudio/"));
        Bitmap image = BitmapFactory.decodeFile(saved);
        int border = image.getPixel(image.getWidth() / 2, 2); // frame_default_2 is a blue border
        assertTrue(Color.blue(border) > 200 && Color.red(border) < 80);
        // A quarter of the way across and half way down lies inside the frame, on the red half of
        // the photo.
        assertTrue(Color.red(image.getPixel(image.getWidth() / 4, image.getHeight() / 2)) > 200); // the photo inside
    }

    @Test
    public void aLandscapePhotoIsCentredInAPortraitFrame() throws Exception {
        FrameEditorActivity editor = editor(-1); // the 400x300 photo in the first 300x400 frame
        float[] centre = {editor.baseBitmap.getWidth() / 2f, editor.baseBitmap.getHeight() / 2f};
        // Maps the photo's centre through imageMatrix into view coordinates; it must land within 1
        // px of the mask's centre on both axes.
        editor.imageMatrix.mapPoints(centre);
        assertEquals(editor.editorView.maskBounds.centerX(), centre[0], 1);
        assertEquals(editor.editorView.maskBounds.centerY(), centre[1], 1);
    }

    @Test
    public void layoutButtonsTurnFlipAndResetThePhoto() throws Exception {
        FrameEditorActivity editor = editor(-1);
        // A copy, so the reset can be compared with the starting state even if imageMatrix is
        // changed in place.
        Matrix start = new Matrix(editor.imageMatrix);
        float[] v = new float[9];
        editor.findViewById(R.id.button_straighten_rotate_right).performClick();
        editor.imageMatrix.getValues(v);
        // After a quarter turn the scale-x slot holds the scale times cos 90°, which is 0.
        assertEquals(0, v[Matrix.MSCALE_X], 1e-4);
        editor.findViewById(R.id.button_straighten_rotate_left).performClick();
        // The left turn undoes the right turn, so the flip acts on an unturned photo and makes
        // scale-x negative.
        editor.findViewById(R.id.button_straighten_flip_horizontal).performClick();
        editor.imageMatrix.getValues(v);
        assertTrue(v[Matrix.MSCALE_X] < 0);
        // The center button must give back exactly the starting matrix, undoing both turns and the
        // flip.
        editor.findViewById(R.id.nocrop_center).performClick();
        assertEquals(start, editor.imageMatrix);
    }

    /**
     * Builds an event with one pointer for each x,y pair, with ids 0, 1 and so on, so two pairs
     * make a two-finger event. For a pointer-down action the caller must already have put the
     * pointer index into the action.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void inFrameModeADragInsideTheMaskMovesThePhotoAndTwoFingersTurnIt() throws Exception {
        FrameEditorActivity editor = editor(-1);
        float cx = editor.editorView.maskBounds.centerX(), cy = editor.editorView.maskBounds.centerY();
        float[] before = new float[9], after = new float[9];
        editor.imageMatrix.getValues(before);
        // A drag that starts at the mask's centre must move the photo by the same 30 px along x.
        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy));
        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + 30, cy + 20));
        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_UP, cx + 30, cy + 20));
        editor.imageMatrix.getValues(after);
        assertEquals(before[Matrix.MTRANS_X] + 30, after[Matrix.MTRANS_X], 0.01);

        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1)); // outside the mask
        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 60));
        // This drag started outside the mask, so the translation must still be where the first
        // drag left it.
        editor.imageMatrix.getValues(before);
        assertEquals(after[Matrix.MTRANS_X], before[Matrix.MTRANS_X], 0.01);

        // two fingers turned clockwise by 30 degrees, then by 88: the second snaps to a right angle (read as -90)
        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 100, cy));
        // The second finger goes down as pointer index 1, shifted into the action's index bits;
        // the fingers start 200 px apart on a horizontal line.
        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy));
        // 87 and 50 are 100·cos 30° and 100·sin 30°, rounded, so the line between the fingers
        // turns by about 30° and a tolerance of 1 is allowed.
        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 87, cy - 50, cx + 87, cy + 50));
        assertEquals(-30, editor.editorView.getRotationAngle(editor.imageMatrix), 1);
        double r = Math.toRadians(88);
        // Built from exact cos and sin of 88°. Snapping must then give exactly -90, so the check
        // allows no tolerance.
        editor.editorView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - (float) (100 * Math.cos(r)), cy - (float) (100 * Math.sin(r)),
                cx + (float) (100 * Math.cos(r)), cy + (float) (100 * Math.sin(r))));
        assertEquals(-90, editor.editorView.getRotationAngle(editor.imageMatrix), 0);
    }

    @Test
    public void blendBarsSetTheAlphasAndTheBlurBarBlursThePhoto() throws Exception {
        FrameEditorActivity editor = editor(-1);
        SeekBar foreground = (SeekBar) editor.findViewById(R.id.skb_pip_foreground);
        foreground.setProgress(100);
        // The test calls onStopTrackingTouch itself, as a lifted finger would, after setting the
        // progress. The image paint's alpha is then expected to equal the progress, 100.
        shadowOf(foreground).getOnSeekBarChangeListener().onStopTrackingTouch(foreground);
        assertEquals(100, editor.editorView.imagePaint.getAlpha());
        SeekBar background = (SeekBar) editor.findViewById(R.id.skb_pip_background);
        background.setProgress(50);
        shadowOf(background).getOnSeekBarChangeListener().onStopTrackingTouch(background);
        // The background bar works the same way, on the overlay paint: progress 50 gives alpha 50.
        assertEquals(50, editor.editorView.overlayPaint.getAlpha());

        SeekBar blur = (SeekBar) editor.findViewById(R.id.pip_blur_seek_bar);
        blur.setProgress(40);
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        // A blur progress of 40 must be shown as "10" in the text view.
        assertEquals("10", ((TextView) editor.findViewById(R.id.pip_blur_text_view)).getText().toString());
        Bitmap blurred = editor.filteredBitmap;
        // The blur result goes to filteredBitmap, which must differ from the untouched baseBitmap.
        assertFalse(blurred.sameAs(editor.baseBitmap));
        int edge = blurred.getPixel(199, 150); // red and blue mix at the edge
        assertTrue(Color.red(edge) > 40 && Color.blue(edge) > 40);
        // Column 195 is 5 px from the first blue column, yet it must still be tinted away from
        // pure red.
        assertNotEquals(Color.RED, blurred.getPixel(195, 150));
    }

    /**
     * A pack folder as a download leaves it: the images renamed to .bin beside the archive.
     */
    private void unpack(String kind, String id) throws Exception {
        File folder = AppUtils.getOrCreateAppDir(app, "/" + kind + "/", id);
        // The path is relative to the working directory, so the tests must run from the project
        // root. listFiles gives null for a missing folder, and the loop then throws.
        for (File png : new File("stubs/packs/" + kind + "/" + id).listFiles()) {
            Files.copy(png.toPath(), new File(folder, png.getName().replace(".png", ".bin")).toPath());
        }
        // Only the existence of the <id>.io file is needed here; it is left empty.
        new File(folder, id + ".io").createNewFile();
    }

    private static void loadCatalog() throws Exception {
        PackServer server = AppHost.startPackServer();
        try {
            AppHost.loadCatalog();
        } finally {
            // In finally, so the server is stopped even when the catalog load throws.
            server.stop();
        }
    }

    @Test
    public void thePacksChosenInTheShopAreSelectedInTheEditor() throws Exception {
        unpack("f", "wood");
        unpack("s", "hearts");
        // The packs are on disk and in the catalog before the editor starts.
        loadCatalog();
        FrameEditorActivity editor = editor(-2);
        editor.findViewById(R.id.button_collage_pattern_download).performClick();
        Intent shop = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The pattern download button opens the shop for a result, in frame mode.
        assertTrue(shop.getBooleanExtra("is_frame_shop", false));
        // The reply names the wood pack under is_use_sticker even though it is a frame pack. The
        // editor is then expected to show wood's first frame right away.
        shadowOf(editor).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("is_download_completed", true).putExtra("is_use_sticker", "wood"));
        assertEquals(Color.parseColor("#795548"), editor.overlayBitmap.getPixel(5, 5)); // wood_1

        editor.findViewById(R.id.rlt_fragment_sticker_shop).performClick();
        shop = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The sticker shop button opens the same shop with is_frame_shop false.
        assertFalse(shop.getBooleanExtra("is_frame_shop", true));
        shadowOf(editor).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("is_download_completed", true).putExtra("is_use_sticker", "hearts"));
        // Runs the looper so the sticker pager is updated before its current tab is read.
        shadowOf(editor.getMainLooper()).idle();
        ViewPager tabs = (ViewPager) editor.findViewById(R.id.vpg_fragment_sticker_frame);
        // The current tab must be the pack just chosen in the shop.
        assertEquals("hearts", tabs.getAdapter().getPageTitle(tabs.getCurrentItem()).toString());
    }

    @Test
    public void aDownloadedPackTappedOnTheHomeScreenOpensItsTabInTheEditor() throws Exception {
        unpack("s", "hearts");
        loadCatalog();
        File file = write(photo(), new File(app.getCacheDir(), "photo.png"));
        FrameEditorActivity editor = pickAndEdit(new Tap() {
            public void on(MainActivity main) {
                // Position 1 of the home sticker list must be the downloaded hearts pack.
                click((RecyclerView) main.findViewById(R.id.rcv_main_sticker_list), 1);
            }
        }, Uri.fromFile(file));
        assertEquals(2, editor.toolFlipper.getDisplayedChild()); // the sticker page
        ViewPager tabs = (ViewPager) editor.findViewById(R.id.vpg_fragment_sticker_frame);
        assertEquals("hearts", tabs.getAdapter().getPageTitle(tabs.getCurrentItem()).toString());
    }
}
