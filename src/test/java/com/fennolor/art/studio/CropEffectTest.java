/*
 * Editor tests that start FrameEditorActivity on a generated two-colour photo and read its private
 * bitmaps through reflection. The quarter colours make the outcome of a crop visible: the pixel at
 * (1,1) shows which quarter survived. Crop is opened from its footer button, driven by synthetic
 * drags on the crop view, then applied or dismissed. Effects go through the FULL_FRAGMENT panel,
 * and the helpers wait on its inner fragment's rendering flag. Every click idles the main looper,
 * so fragment transactions have committed before the next assertion.
 */
package com.fennolor.art.studio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.art.studio.activity.FrameEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import cas2.snowfall.photo.frames2018.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Crop and effects in the editor, through its footer buttons and the fragments they open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class CropEffectTest {

    /**
     * Recreated before each test by startEditor.
     */
    private FrameEditorActivity editor;

    /**
     * A 400x300 photo, red in its top-left quarter and green elsewhere.
     */
    @Before
    public void startEditor() throws Exception {
        // Kept in the app's cache directory, which the editor can read.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        // Paints x 0..199 and y 0..149 red, so exactly the top-left 200x150 quarter of the 400x300
        // image is red.
        for (int y = 0; y < 150; y++) {
            for (int x = 0; x < 200; x++) {
                b.setPixel(x, y, Color.RED);
            }
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FrameEditorActivity.class);
        // The editor reads these three extras; the values are passed as they stand.
        i.putExtra("selectedImagePath", photo.getAbsolutePath());
        i.putExtra("MAX_SIZE", 1000);
        i.putExtra("selectedFrameType", -1);
        editor = AppHost.start(FrameEditorActivity.class, i);
    }

    @Test
    public void cropDragAndApplyGivesThePhotoTheRectanglesSize() throws Exception {
        View cropView = openCrop();
        // the top-left corner dragged to the middle leaves the bottom-right quarter
        float[] image = imageRect(cropView);
        // The crop view centres the image, so the view's centre is the image's centre. Dragging
        // the top-left corner there leaves the 200x150 bottom-right quarter, which is all green.
        drag(cropView, image[0], image[1], cropView.getWidth() / 2f, cropView.getHeight() / 2f);
        click(R.id.btn_crop_apply);
        assertPhoto(200, 150, Color.GREEN);
        // Applying removes the crop fragment as well as changing the photo.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
    }

    @Test
    public void cropRectangleIsKeptInsideTheImage() throws Exception {
        View cropView = openCrop();
        float[] image = imageRect(cropView);
        float w = cropView.getWidth(), h = cropView.getHeight();
        // The first drag pushes the bottom-right corner far outside the view; the rectangle still
        // covers the full image, because the second drag then yields the bottom-right quarter.
        drag(cropView, image[2], image[3], w + 500, h + 500);
        drag(cropView, image[0], image[1], w / 2, h / 2);
        // moved far up and left, the rectangle stops at the image's top-left quarter
        drag(cropView, (w / 2 + image[2]) / 2, (h / 2 + image[3]) / 2, -5000, -5000);
        click(R.id.btn_crop_apply);
        assertPhoto(200, 150, Color.RED);
    }

    @Test
    public void cancelAndBackCloseTheCropWithoutChangingThePhoto() throws Exception {
        // Held to show below that cancel and back leave the same bitmap object in place.
        Bitmap photo = photo();
        View cropView = openCrop();
        float[] image = imageRect(cropView);
        drag(cropView, image[0], image[1], cropView.getWidth() / 2f, cropView.getHeight() / 2f);
        click(R.id.btn_crop_cancel);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("crop_fragment"));

        cropView = openCrop();
        drag(cropView, image[0], image[1], cropView.getWidth() / 2f, cropView.getHeight() / 2f);
        // Back closes the crop just as cancel does; the idle lets the fragment removal commit.
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        // Same identity, not just equal pixels: neither path replaced baseBitmap.
        assertSame(photo, photo());
        assertPhoto(400, 300, Color.RED);
    }

    @Test
    public void textureAppliedGivesAFilteredPhoto() throws Exception {
        pickTexture(1);
        // Apply is pressed twice, matching the two-step cancel in the next test; only after both
        // is the panel expected hidden.
        click(R.id.button_apply_filter);
        click(R.id.button_apply_filter);
        Bitmap filtered = (Bitmap) field(editor, "filteredBitmap");
        assertNotNull(filtered);
        // (300, 200) lies in the green area, so any texture that alters green makes this pixel
        // differ from the unfiltered photo.
        assertTrue(filtered.getPixel(300, 200) != photo().getPixel(300, 200));
        assertFalse(effectFragment().isVisible());
    }

    @Test
    public void cancelOrBackLeavesThePhotoUnfiltered() throws Exception {
        // the first cancel drops the picked texture, the second closes the panel
        pickTexture(1);
        // Per the test's own comment, the first cancel only drops the picked texture, so the panel
        // stays open until the second.
        click(R.id.button_lib_cancel);
        click(R.id.button_lib_cancel);
        assertFalse(effectFragment().isVisible());
        // back likewise: first the pending change, then the panel
        pickTexture(2);
        editor.onBackPressed();
        // The first back only drops pending texture 2, which is why the panel is still visible.
        assertTrue(effectFragment().isVisible());
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(effectFragment().isVisible());
        // Neither path leaves a filtered bitmap, and the base photo keeps its size and red corner.
        assertNull(field(editor, "filteredBitmap"));
        assertPhoto(400, 300, Color.RED);
    }

    @Test
    public void cropAfterAnEffectCropsTheFilteredPhotoThatIsShown() throws Exception {
        pickTexture(1);
        click(R.id.button_apply_filter);
        click(R.id.button_apply_filter);
        // A green pixel after filtering; the cropped result should contain this same filtered
        // colour.
        int filteredGreen = ((Bitmap) field(editor, "filteredBitmap")).getPixel(300, 200);
        View cropView = openCrop();
        float[] image = imageRect(cropView);
        drag(cropView, image[0], image[1], cropView.getWidth() / 2f, cropView.getHeight() / 2f);
        click(R.id.btn_crop_apply);
        Bitmap filtered = (Bitmap) field(editor, "filteredBitmap");
        // Crop acts on filteredBitmap, the image shown, and yields the bottom-right quarter in its
        // filtered colours.
        assertEquals(200, filtered.getWidth());
        assertEquals(150, filtered.getHeight());
        assertEquals(filteredGreen, filtered.getPixel(1, 1));
    }

    /**
     * Lays out after the click so the crop view has a size before imageRect and drag read it.
     */
    private View openCrop() {
        click(R.id.button_pip_crop);
        layout();
        Fragment crop = editor.getSupportFragmentManager().findFragmentByTag("crop_fragment");
        // The crop view is the first child of the fml_crop_view container inside the fragment
        // named "crop_fragment".
        return ((ViewGroup) crop.getView().findViewById(R.id.fml_crop_view)).getChildAt(0);
    }

    /**
     * Where the crop view shows the 400x300 photo: left, top, right, bottom.
     */
    private static float[] imageRect(View cropView) {
        // Assumes fit-centre display. A view 800 wide and 900 high gives scale min(2, 3) = 2, an
        // 800x600 image, left 0 and top 150, so the result is {0, 150, 800, 750}.
        float scale = Math.min(cropView.getWidth() / 400f, cropView.getHeight() / 300f);
        float left = (cropView.getWidth() - 400 * scale) / 2, top = (cropView.getHeight() - 300 * scale) / 2;
        return new float[]{left, top, left + 400 * scale, top + 300 * scale};
    }

    /**
     * One down, four moves at quarter steps 10 ms apart, and an up at 50 ms. A drag from x 0 to x
     * 100 moves through 25, 50, 75 and 100.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Checks the base bitmap's size and its colour at (1,1), which shows which quarter ended up
     * top-left.
     */
    private void assertPhoto(int width, int height, int topLeftColor) throws Exception {
        assertEquals(width, photo().getWidth());
        assertEquals(height, photo().getHeight());
        assertEquals(topLeftColor, photo().getPixel(1, 1));
    }

    private Bitmap photo() throws Exception {
        return (Bitmap) field(editor, "baseBitmap");
    }

    private Fragment effectFragment() {
        return editor.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
    }

    /**
     * Opens the effects, waits for the first preview, then picks a texture on the texture page
     * and waits for its preview.
     */
    private void pickTexture(int position) throws Exception {
        click(R.id.button_pip_adj);
        // Read once; the same filter fragment object is polled before and after the texture pick.
        final Object filter = field(effectFragment(), "filterFragment");
        Callable<Boolean> rendered = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Ready means the fragment's rendering flag is false.
                return !(Boolean) field(filter, "rendering");
            }
        };
        AppHost.idleUntil(rendered);
        click(R.id.button_texture);
        layout();
        ((RecyclerView) editor.findViewById(R.id.texture_RecyclerView)).getChildAt(position).performClick();
        AppHost.idleUntil(rendered);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the window again at its current size, so views added by a click get
     * sizes before they are read or touched.
     */
    private void layout() {
        View root = editor.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the class and then each superclass for the field. A name found nowhere ends in a
     * NullPointerException once getSuperclass returns null past Object.
     */
    private static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }
}
