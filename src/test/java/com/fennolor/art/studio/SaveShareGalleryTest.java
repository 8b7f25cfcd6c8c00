/*
 * Tests the save flow from the editor, the exit dialog, the share buttons, and the gallery panel
 * with its full-screen viewer. The media provider is registered under the "media" authority, so
 * the app's scans and deletes reach the MediaProviderStandIn below instead of the platform. Images
 * are written straight into the app's pictures folder to act as earlier saves. Many steps start
 * work off the main thread, so the tests poll with AppHost.idleUntil rather than idling once.
 */
package com.fennolor.art.studio;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.activity.SaveActivity;
import com.fennolor.art.studio.helper.FragmentNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cas2.snowfall.photo.frames2018.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SaveShareGalleryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the tests expect saves to land in; several assertions count or delete its files.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory() + "/Pictures/PhotoFrameStudio/");

    private FrameEditorActivity editor() throws Exception {
        Intent i = new Intent(app, FrameEditorActivity.class);
        // A plain green 400x300 photo; these tests do not inspect pixels of the edit.
        i.putExtra("selectedImagePath", image(new File(app.getCacheDir(), "photo.png"), Color.GREEN).getAbsolutePath());
        i.putExtra("MAX_SIZE", 1000);
        i.putExtra("selectedFrameType", -1);
        return AppHost.start(FrameEditorActivity.class, i);
    }

    /**
     * Writes a single-colour 400x300 JPEG at quality 95, creating parent folders first.
     */
    private static File image(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Does not idle; callers idle or poll themselves, depending on whether the click starts
     * background work.
     */
    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SaveActivity saveScreen(File image) {
        return AppHost.start(SaveActivity.class, new Intent(app, SaveActivity.class).putExtra("imagePath", image.getAbsolutePath()));
    }

    @Test
    public void saveWritesJpgOrBlendedPngScansItAndOpensSaveActivityWithItsPath() throws Exception {
        // "media" is the MediaStore authority, so the app's provider calls land in this object.
        final MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        FrameEditorActivity editor = editor();
        final File jpg = save(editor);
        assertEquals(folder, jpg.getParentFile());
        assertTrue(jpg.getName().endsWith(".jpg") && jpg.length() > 0);
        // The save is complete only once the media scan has recorded the file's path.
        AppHost.idleUntil(() -> media.rows.contains(jpg.getAbsolutePath()));

        click(editor, R.id.button_pip_blender);
        idle();
        View foreground = editor.findViewById(R.id.skb_pip_foreground);
        // A tap on the middle of the foreground seek bar sets a blend, and the next save is then a
        // PNG.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            foreground.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, foreground.getWidth() / 2f, foreground.getHeight() / 2f, 0));
        }
        assertTrue(save(editor).getName().endsWith(".png"));

        // a file where the folder should be: the failure is told and no save screen opens
        for (File f : folder.listFiles()) f.delete();
        folder.delete();
        new FileOutputStream(folder).close();
        click(editor, R.id.button_save_pip_image);
        AppHost.idleUntil(() -> app.getString(R.string.save_image_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    /**
     * Taps save and returns the file SaveActivity is started with, after showing that screen.
     */
    private File save(final FrameEditorActivity editor) throws Exception {
        click(editor, R.id.button_save_pip_image);
        // Peek does not consume the intent, so getNextStartedActivity below still returns it.
        AppHost.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        SaveActivity save = AppHost.start(SaveActivity.class, next);
        // The save screen must have decoded the saved file into its image view.
        assertNotNull(((BitmapDrawable) ((ImageView) save.findViewById(R.id.imvSaveImage)).getDrawable()).getBitmap());
        return new File(next.getStringExtra("imagePath"));
    }

    @Test
    public void exitDialogSavesThenLeavesOrStaysOrLeavesWithoutSaving() throws Exception {
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // Paired by index with buttons: positive and neutral finish the editor, negative keeps it
        // open.
        boolean[] leaves = {true, false, true};
        for (int k = 0; k < buttons.length; k++) {
            final FrameEditorActivity editor = editor();
            click(editor, R.id.button_cancel_pip_image);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(buttons[k]).performClick();
            if (leaves[k]) {
                // Leaving can follow a save done off the main thread, so finishing is awaited
                // rather than checked at once.
                AppHost.idleUntil(() -> editor.isFinishing());
            }
            idle();
            assertEquals(leaves[k], editor.isFinishing());
            // only the first choice saves, and none opens the save screen
            assertEquals(1, folder.list().length);
            assertNull(shadowOf(editor).getNextStartedActivity());
        }
        // The last toast is the save message, formatted with the folder path.
        assertEquals(app.getString(R.string.save_image_message, "/Pictures/PhotoFrameStudio/"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonsSendTheImageToTheAppOrToastWhenItIsMissing() throws Exception {
        File img = image(new File(folder, "1000.jpg"), Color.RED);
        SaveActivity save = saveScreen(img);
        // With activity checking on, starting an intent that nothing resolves throws, and the app
        // shows its no-app toast.
        shadowOf(app).checkActivities(true);
        int[] buttons = {R.id.share_image_whatsapp, R.id.share_image_instagram, R.id.share_image_facebook, R.id.share_image_twitter};
        // Package names paired by index with the four share buttons and their missing-app
        // messages.
        String[] apps = {"com.whatsapp", "com.instagram.android", "com.facebook.katana", "com.twitter.android"};
        int[] missing = {R.string.no_whatsapp_app, R.string.no_instagram_app_install, R.string.no_face_app, R.string.save_image_no_twitter_app};
        for (int k = 0; k < buttons.length; k++) {
            click(save, buttons[k]);
            assertEquals(app.getString(missing[k]), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(save).getNextStartedActivity());
        }
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "image/*");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        for (int k = 0; k < buttons.length; k++) {
            // the app is installed now
            ComponentName target = new ComponentName(apps[k], apps[k] + ".Share");
            packages.addActivityIfNotPresent(target);
            packages.addIntentFilterForActivity(target, send);
            click(save, buttons[k]);
            Intent sent = shadowOf(save).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(apps[k], sent.getPackage());
            // The intent targets the package and carries the file URI of the image the screen was
            // opened with.
            assertEquals(Uri.fromFile(img), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        click(save, R.id.share_image_more);
        Intent more = shadowOf(save).getNextStartedActivity();
        // The general share is not tied to any package and declares a JPEG type.
        assertEquals("image/jpeg", more.getType());
        assertEquals(Uri.fromFile(img), more.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backHomeAndEditMoreLeaveTheSaveScreen() throws Exception {
        File img = image(new File(folder, "1000.jpg"), Color.RED);
        SaveActivity save = saveScreen(img);
        click(save, R.id.menu_back);
        assertTrue(save.isFinishing());

        save = saveScreen(img);
        click(save, R.id.menu_home);
        Intent home = shadowOf(save).getNextStartedActivity();
        assertTrue(save.isFinishing());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home opens MainActivity with openButton false, while edit-more passes true.
        assertFalse(home.getBooleanExtra("openButton", false));

        save = saveScreen(img);
        click(save, R.id.imb_save_edit_more);
        Intent editMore = shadowOf(save).getNextStartedActivity();
        assertTrue(editMore.getBooleanExtra("openButton", false));
        MainActivity main = AppHost.start(MainActivity.class, editMore);
        // A MainActivity started with openButton true immediately starts a chooser that wraps a
        // GET_CONTENT intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void galleryListsSavedImagesNewestFirstAndViewerSharesDeletesAndBacksOut() throws Exception {
        MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        // Named 1000 and 2000, blue and red, so the thumbnail colour shows which file is where.
        File older = image(new File(folder, "1000.jpg"), Color.BLUE);
        File newer = image(new File(folder, "2000.jpg"), Color.RED);
        // as the editor's media scan leaves them
        media.rows.add(older.getAbsolutePath());
        media.rows.add(newer.getAbsolutePath());
        final SaveActivity save = saveScreen(newer);
        click(save, R.id.imb_save_gallery);
        idle();
        final RecyclerView list = (RecyclerView) FragmentNavigator.findDismissablePanel(save).getView().findViewById(R.id.rcv_gallery_panel);
        // Thumbnails load asynchronously; wait until both rows hold bitmaps.
        AppHost.idleUntil(() -> list.getChildCount() == 2 && thumb(list, 0) != null && thumb(list, 1) != null);
        // Newest first: the red 2000.jpg is in row 0 and the blue 1000.jpg in row 1.
        assertTrue(red(thumb(list, 0)) && !red(thumb(list, 1)));

        list.getChildAt(1).performClick();
        AppHost.idleUntil(() -> FragmentNavigator.findImageViewer(save) != null);
        ViewPager pager = (ViewPager) FragmentNavigator.findImageViewer(save).getView().findViewById(R.id.vpg_fullscreen_img);
        assertEquals(2, pager.getAdapter().getCount());
        // Tapping row 1 opens the viewer on that same item.
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager);
        page.findViewById(R.id.imb_fullscreen_share).performClick();
        assertEquals(Uri.fromFile(older), shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        // A long press asks for confirmation; the positive button deletes through the provider,
        // which removes the row and the file.
        page.findViewById(R.id.imv_fullscreen_item).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, pager.getAdapter().getCount());

        // The first back closes only the viewer, and the panel reloads to the one remaining red
        // image.
        save.onBackPressed();
        idle();
        assertNull(FragmentNavigator.findImageViewer(save));
        assertTrue(FragmentNavigator.findDismissablePanel(save).isShowing());
        AppHost.idleUntil(() -> thumb(list, 0) != null);
        assertEquals(1, list.getChildCount());
        assertTrue(red(thumb(list, 0)));
        // The second back closes the panel but keeps the activity; only the third finishes it.
        save.onBackPressed();
        idle();
        assertNull(FragmentNavigator.findDismissablePanel(save));
        assertFalse(save.isFinishing());
        save.onBackPressed();
        assertTrue(save.isFinishing());
    }

    @Test
    public void homeCollectionOpensOnceStorageMayBeWritten() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class, new Intent(app, MainActivity.class));
        click(main, R.id.imv_main_btn_collection);
        idle();
        // Without the storage permission, the tap asks for it and does not open the panel.
        assertNull(FragmentNavigator.findDismissablePanel(main));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main, R.id.imv_main_btn_collection);
        idle();
        assertTrue(FragmentNavigator.findDismissablePanel(main).isShowing());
        main.onBackPressed();
        idle();
        assertNull(FragmentNavigator.findDismissablePanel(main));
    }

    private static Bitmap thumb(RecyclerView list, int index) {
        ImageView view = (ImageView) list.getChildAt(index).findViewById(R.id.imv_item_gallery);
        // Null until the thumbnail has been set as a bitmap drawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no current page");
    }

    private static boolean red(Bitmap b) {
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Tested with thresholds rather than exact values because JPEG shifts colours slightly; a
        // blue image fails on both counts.
        return Color.red(c) > 200 && Color.blue(c) < 60;
    }

    /**
     * Plays the device's media provider: a scan adds the file's row, and deleting the row whose
     * _data is that path deletes the file too.
     */
    public static class MediaProviderStandIn extends ContentProvider {
        /**
         * Paths in the order they were recorded; the list is safe to add to and read from
         * different threads.
         */
        final List<String> rows = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            rows.add(path);
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Acts only on the "_data=?" form with a recorded path, and returns 1 only when both
            // the row and the file are removed. Because of short-circuiting, an unknown path
            // deletes no file.
            return "_data=?".equals(where) && rows.remove(args[0]) && new File(args[0]).delete() ? 1 : 0;
        }

        @Override
        public boolean onCreate() { return true; }

        /**
         * No query results are offered.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }
}
