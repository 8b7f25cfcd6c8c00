/*
 * Holds a texture index and an overlay index in a CropState and lets the user pick them from two
 * horizontal thumbnail lists. Each accepted pick starts a PreviewTask. The task copies the source
 * bitmap, blends the chosen overlay onto it, draws the chosen texture over that, and passes the
 * result to BitmapCallback. A second CropState keeps a snapshot so that cancel can restore the
 * earlier choice. onActivityCreated must run before any selection or render call, because it
 * restores the params, builds the adapters and looks up the views. A source bitmap and a callback
 * must be set before a preview task runs.
 */
package com.fennolor.art.studio.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;
import cas2.snowfall.photo.frames2018.R;
import com.fennolor.art.studio.adapter.EffectAdapter;
import com.fennolor.art.studio.bitmap.PoolAsyncTask;
import com.fennolor.art.studio.effect.CropState;
import com.fennolor.art.studio.effect.EffectConfig;

public class FilterFragment extends android.support.v4.app.Fragment {

    static boolean debugMode = false;

    static {
        try {
            debugMode = false;
        } catch (Exception e) {
            debugMode = true;
        }
    }

    /**
     * Receives the rendered preview from PreviewTask.onPostExecute, and only while the fragment is
     * added. The same previewBitmap object is passed on each render until setSourceBitmap clears
     * it, because later renders draw into the existing buffer.
     */
    public interface BitmapCallback {
        public void onBitmap(Bitmap bitmap);
    }

    /**
     * The live selection that the renderer reads. After onActivityCreated it is never null: it is
     * restored from saved state or arguments, or else created fresh.
     */
    public CropState effectParams;

    /**
     * Child 0 holds the controls and is shown by showPage. Child 1 is shown after cancel, ok, save
     * or toggleView.
     */
    private ViewSwitcher viewSwitcher;
    ViewFlipper controlFlipper;
    EffectConfig.EffectLoader effectLoader;
    EffectConfig.EffectRenderer effectRenderer;
    EffectConfig.EffectListener effectListener;
    private Animation slideInLeft, slideOutLeft, slideInRight, slideOutRight;
    Button[] filterButtons;
    TextView currentLabel;
    FilterFragment.BitmapCallback callback;
    public ProgressDialog progressDialog;
    FullFilterFragment.ItemSelectListener selectListener;

    /**
     * Set true in onPreExecute, and back to false when the task finishes or finds the fragment
     * detached.
     */
    boolean rendering = false;
    /**
     * The snapshot that cancel restores. It is updated by saveChanges and by every myClickHandler
     * call except cancel.
     */
    CropState savedParams = new CropState();

    /**
     * The page shown first; onActivityCreated passes it to showPage and updateLabel.
     */
    int currentPage = 0;
    EffectAdapter textureAdapter, overlayAdapter;

    int thumbSize;

    Activity activity;
    Context context;
    /**
     * sourceBitmap is only read. previewBitmap is a mutable ARGB_8888 copy that each render draws
     * into. fullBitmap is recycled and cleared by setBitmap.
     */
    Bitmap sourceBitmap, fullBitmap, previewBitmap;
    FullFilterFragment.FilterMarker textureScrollListener;
    /**
     * Taken from the source bitmap and compared with the overlay's shape in loadOverlayBitmap to
     * decide whether to rotate it.
     */
    int imageWidth, imageHeight;

    private boolean navigationVisible;

    private boolean firstLoad = true;
    /**
     * Passed unchanged to both EffectAdapter constructors.
     */
    private int  thumbCount = 1000;

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps the progress dialog from staying on screen while the fragment is
        // paused; onPreExecute shows it again on the next render.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    public void setCallback(FilterFragment.BitmapCallback callback) {
        this.callback = callback;
    }

    public void setTextureScrollListener(FullFilterFragment.FilterMarker textureScrollListener) {
        this.textureScrollListener = textureScrollListener;
    }

    public void setSelectListener(FullFilterFragment.ItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setNavigationVisible(boolean navigationVisible) {
        this.navigationVisible = navigationVisible;
    }

    /**
     * True when the params differ from the last saved snapshot.
     */
    public boolean isModified() {
        return effectParams.differsFrom(savedParams);
    }

    public boolean isInLibrary() {
        return toggleView();
    }

    /**
     * Returns true after reverting unsaved changes and moving to child 1 when the controls (child
     * 0) are showing. Otherwise it returns false and changes nothing. isInLibrary goes through the
     * same path, so calling it has these same effects.
     */
    public boolean toggleView() {
        boolean b = true;

        if(viewSwitcher.getDisplayedChild() != 0){
            b = false;
        } else {
            revertToSavedParams();
            viewSwitcher.setDisplayedChild(1);
        }

        return b;
    }

    // Life cycle.

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both fields come from getActivity() rather than the parameter, and onActivityCreated
        // assigns them again.
        this.context = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debugMode) {
            EffectConfig.enableDebug(getActivity());
        }
        progressDialog = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dimension is a float; the cast truncates it to whole pixels.
        thumbSize = (int) getResources().getDimension(R.dimen.thumb_save_size);
        View view = inflater.inflate(R.layout.horizontal_fragment_filter, container, false);
        LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.ll_fragment_effect_navigation);

        // navigationVisible is read only here, so setNavigationVisible must be called before the
        // view is created for it to have any effect.
        if (navigationVisible) {
            navigationLayout.setVisibility(View.VISIBLE);
        } else {
            navigationLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved instance state wins over the fragment arguments; both are read under the key
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            effectParams = savedInstanceState.getParcelable(getString(cas2.snowfall.photo.frames2018.R.string.effect_parameter_bundle_name));
        } else if(getArguments() != null) {
            effectParams = getArguments().getParcelable(getString(cas2.snowfall.photo.frames2018.R.string.effect_parameter_bundle_name));
        }

        if (effectParams == null)
            effectParams = new CropState();

        this.context = getActivity();
        this.activity = getActivity();

        // initAdapters needs getView() and effectParams, so this call must follow onCreateView and
        // the param restore above.
        initPaints();
        initAdapters();

        viewSwitcher = (ViewSwitcher) getView().findViewById(R.id.viewswitcher);
        controlFlipper = (ViewFlipper) getView().findViewById(R.id.control_container);
        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
        currentLabel = (TextView) getView().findViewById(R.id.lib_current_adjustmen_label);

        // firstLoad is still true here, so showPage does not notify selectListener. The next line
        // then overrides the switcher child 0 that showPage just selected.
        showPage(currentPage);
        viewSwitcher.setDisplayedChild(1);
        updateLabel(currentPage);

        // Both hooks are optional and are called only when set.
        if (effectLoader != null) {
            effectLoader.load();
        }

        if (effectRenderer != null) {
            effectRenderer.render();
        }

        // From now on, each showPage call reports the page to selectListener.
        firstLoad = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the same key onActivityCreated() reads back from.
        savedInstanceState.putParcelable(getString(cas2.snowfall.photo.frames2018.R.string.effect_parameter_bundle_name), effectParams);

        super.onSaveInstanceState(savedInstanceState);
    }

    private void initAdapters() {
        // Each adapter gets its id table, a scroll listener that applies the choice, two color
        // resources, and thumbCount. A separate select listener records taps into effectParams.
        textureAdapter = new EffectAdapter(EffectConfig.textureIds, new TextureScrollListener(),
                cas2.snowfall.photo.frames2018.R.color.white_fa, cas2.snowfall.photo.frames2018.R.color.red_main, thumbCount, EffectConfig.forContext(activity));
        textureAdapter.setOnItemSelectedListener(new TextureSelectListener());

        overlayAdapter = new EffectAdapter(EffectConfig.overlayIds, new OverlayScrollListener(),
                cas2.snowfall.photo.frames2018.R.color.white_fa, cas2.snowfall.photo.frames2018.R.color.red_main, thumbCount, EffectConfig.forContext(activity));
        overlayAdapter.setOnItemSelectedListener(new OverlaySelectListener());

        RecyclerView textureList = (RecyclerView) getView().findViewById(cas2.snowfall.photo.frames2018.R.id.texture_RecyclerView);
        LinearLayoutManager textureLayoutManager = new LinearLayoutManager(context);
        textureLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        textureList.setLayoutManager(textureLayoutManager);
        textureList.setAdapter(textureAdapter);
        textureList.setItemAnimator(new DefaultItemAnimator());

        RecyclerView overlayList = (RecyclerView) getView().findViewById(cas2.snowfall.photo.frames2018.R.id.overlay_RecyclerView);
        LinearLayoutManager overlayLayoutManager = new LinearLayoutManager(context);
        overlayLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        overlayList.setLayoutManager(overlayLayoutManager);
        overlayList.setAdapter(overlayAdapter);
        overlayList.setItemAnimator(new DefaultItemAnimator());

        // Highlights the restored indices, so a re-created fragment shows its previous picks.
        textureAdapter.setSelectedPosition(effectParams.textureIndex);
        overlayAdapter.setSelectedPosition(effectParams.overlayIndex);
    }

    // Settings.

    public void setBitmap(Bitmap bitmap) {
        // Replaces the source first and then drops the old full-size bitmap, so fullBitmap is null
        // after this call.
        setSourceBitmap(bitmap);

        if (fullBitmap != null && !fullBitmap.isRecycled())
            fullBitmap.recycle();
        fullBitmap = null;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        // A null bitmap throws NullPointerException at getWidth. Clearing previewBitmap makes the
        // next render allocate a fresh copy at the new source size instead of drawing into a
        // buffer sized for the old image.
        this.sourceBitmap = sourceBitmap;
        this.imageWidth = this.sourceBitmap.getWidth();
        this.imageHeight = this.sourceBitmap.getHeight();
        this.previewBitmap = null;
    }

    public void setDebugFlag(boolean b) {
        // Sets a global flag; while it is true, both scroll listeners accept positions beyond the
        // adapters' free limits.
        EffectConfig.allUnlocked = b;
    }

    void refreshPreview() {
        // do nothing
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // Processing.

    @SuppressLint("NewApi")
    public void blendLayers(Bitmap foreground, Bitmap background, int blendMode) {
        // Draws foreground over background in place, stretched to the background size, so
        // background must be mutable. A 500x250 foreground over a 1000x1000 background is scaled
        // by 2.0 across and 4.0 down, so its aspect ratio is not kept.
        Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        layerPaint.setFilterBitmap(true);

        // Mode 0 selects OVERLAY, mode 2 uses no xfermode, and any other value keeps SCREEN.
        PorterDuff.Mode mode = PorterDuff.Mode.SCREEN;

        if (blendMode == 0) {
            mode = PorterDuff.Mode.OVERLAY;
        }

        PorterDuffXfermode layerXfermode = new PorterDuffXfermode(mode);
        // A null xfermode means the paint's default source-over drawing, so mode 2 paints the
        // foreground plainly on top.
        layerPaint.setXfermode(blendMode == 2 ? null : layerXfermode);
        Matrix layerMatrix = new Matrix();
        float scaleWidth = ((float) background.getWidth()) / foreground.getWidth();
        float scaleHeight = ((float) background.getHeight()) / foreground.getHeight();
        layerMatrix.reset();
        Canvas canvas = new Canvas(background);
        layerMatrix.postScale(scaleWidth, scaleHeight);
        canvas.drawBitmap(foreground, layerMatrix, layerPaint);
    }

    @SuppressLint("NewApi")
    public void applyTexture(Bitmap inputBitmap, int textureIndex, boolean fillCanvas) {
        // Index 0 means no texture, and the input is left untouched. Nothing is drawn either when
        // the fragment is detached, because getResources needs an attached fragment.
        if (textureIndex != 0) {
            if (isAdded()) {
                Paint overLayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                PorterDuff.Mode overlayMode = PorterDuff.Mode.SCREEN;

                // The blend mode comes from the texture's entry in textureModes. MODE_OVERLAY
                // becomes OVERLAY on API levels above 10 and MULTIPLY on 10 and below; entries
                // that are neither multiply nor overlay keep SCREEN.
                if (EffectConfig.textureModes[textureIndex] == EffectConfig.MODE_MULTIPLY) {
                    overlayMode = PorterDuff.Mode.MULTIPLY;
                } else if ((EffectConfig.textureModes[textureIndex] == EffectConfig.MODE_OVERLAY) && (Build.VERSION.SDK_INT > 10)) {
                    overlayMode = PorterDuff.Mode.OVERLAY;
                } else if ((EffectConfig.textureModes[textureIndex] == EffectConfig.MODE_OVERLAY) && (Build.VERSION.SDK_INT <= 10)) {
                    overlayMode = PorterDuff.Mode.MULTIPLY;
                }

                PorterDuffXfermode overlayXfermode = new PorterDuffXfermode(overlayMode);

                overLayPaint.setXfermode(overlayXfermode);
                Matrix overlayMatrix = new Matrix();
                Bitmap overlayBitmap;

                // fillCanvas decodes the textureIds resource at full size. Otherwise the
                // textureImageIds resource is decoded, at half width and height (inSampleSize 2)
                // when availableMemory is at or below 1.024E07.
                if (fillCanvas) {
                    overlayBitmap = BitmapFactory.decodeResource(getResources(), EffectConfig.textureIds[textureIndex]);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (EffectConfig.availableMemory() > 1.024E07) {
                        options.inSampleSize = 1;
                    } else {
                        options.inSampleSize = 2;
                    }
                    overlayBitmap = BitmapFactory.decodeResource(getResources(), EffectConfig.textureImageIds[textureIndex], options);
                }

                // Scales the texture to exactly cover the input, so it is stretched whatever its
                // own aspect ratio.
                float scaleWidth = ((float) inputBitmap.getWidth()) / overlayBitmap.getWidth();
                float scaleHeight = ((float) inputBitmap.getHeight()) / overlayBitmap.getHeight();
                overlayMatrix.reset();
                Canvas canvas = new Canvas(inputBitmap);
                overlayMatrix.postScale(scaleWidth, scaleHeight);
                canvas.drawBitmap(overlayBitmap, overlayMatrix, overLayPaint);

                // The decoded texture is freed right after drawing, since each call decodes it
                // again.
                if (overlayBitmap != null && inputBitmap != overlayBitmap)
                    overlayBitmap.recycle();
            }
        }
    }

    /**
     * Returns null when detached or when position is 0, negative or past the end of
     * overlayImageIds, so index 0 means no overlay. Otherwise it returns a new ARGB_8888 bitmap
     * that the caller owns.
     */
    Bitmap loadOverlayBitmap(int position) {
        if (isAdded()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // The same memory rule as applyTexture: at or below the 1.024E07 threshold the overlay
            // is decoded at half size in each dimension.
            if (EffectConfig.availableMemory() > 1.024E07) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = 2;
            }

            if (position <= 0 || position >= EffectConfig.overlayImageIds.length) {
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), EffectConfig.overlayImageIds[position], options);

            // Decoders may ignore inPreferredConfig, so the result is converted to ARGB_8888 when
            // needed and the original is freed.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (converted != bitmap)
                    bitmap.recycle();
                bitmap = converted;
            }

            int overlayWidth = bitmap.getWidth();
            int overlayHeight = bitmap.getHeight();

            // If sizes of the background and overlay are 'flipped', rotate the overlay to match the background.
            if ((imageHeight > imageWidth && overlayHeight < overlayWidth)
                    || (imageHeight < imageWidth && overlayHeight > overlayWidth)) {
                // Rotates 90 degrees when orientations disagree. With an 800x600 image and a
                // 400x600 overlay, the overlay becomes 600x400. If either side is square, the
                // strict comparisons never trigger a rotation.
                Matrix rotateMatrix = new Matrix();
                rotateMatrix.postRotate(90);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
                if (rotated != bitmap)
                    bitmap.recycle();
                bitmap = rotated;
            }
            return bitmap;
        }
        return null;
    }

    // Background task for preview rendering.


    class PreviewTask extends PoolAsyncTask<Void, Void, Void> {

        int cachedIndex = -1;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Matrix matrix = new Matrix();

        @Override
        protected Void doInBackground(Void... params) {
            if(!isAdded()){
                rendering = false;
                return null;
            }

            // The first render, or the first after a new source, allocates a mutable copy; later
            // renders repaint the source into the existing buffer, which resets the previous
            // effects.
            if (previewBitmap == null) {
                previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                new Canvas(previewBitmap).drawBitmap(sourceBitmap, 0, 0, new Paint());
            }

            new Canvas(previewBitmap).drawBitmap(sourceBitmap, 0, 0, new Paint());

            // The fragment may have detached while copying; in that case the task is cancelled
            // instead of loading resources.
            if (isAdded()) {
                renderEffect(previewBitmap);
            }else {
                cancel(true);
                rendering = false;
            }

            return null;
        }

        void renderEffect(Bitmap bitmap) {
            // Order matters: the overlay is blended first and the texture is drawn over the
            // result, so the texture also tints the overlay.
            Bitmap overlayBitmap = loadOverlayBitmap(effectParams.overlayIndex);

            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                // On API levels above 10, blendModeFor turns overlay index 2 into plain drawing
                // and every other index into SCREEN.
                if (Build.VERSION.SDK_INT > 10) {
                    blendLayers(overlayBitmap, bitmap, blendModeFor(effectParams.overlayIndex));
                } else if (blendModeFor(overlayAdapter.getSelectedPosition()) != 0) {
                    blendLayers(overlayBitmap, bitmap, blendModeFor(effectParams.overlayIndex));
                }
            }

            applyTexture(bitmap, effectParams.textureIndex, false);
        }

        @Override
        protected void onPreExecute() {
            // Exceptions from creating or showing the dialog are swallowed so that a render still
            // runs if the dialog cannot be shown.
            rendering = true;
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                }

                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            rendering = false;

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            // The callback must be set before a render finishes, because a null callback throws
            // here.
            if (isAdded()) {
                callback.onBitmap(previewBitmap);
            }
        }
    }

    void notifyDirty() {
        if (effectListener != null) {
            effectListener.onDirty();
        }
    }

    void resetFilter() {
        // Clears the selection and renders the cleared state. savedParams still holds the earlier
        // snapshot, so a later cancel can restore it.
        effectParams.reset();
        refreshAll();
    }

    public void applyParams(CropState data) {
        // Copies the given params into the existing object rather than replacing it, and then
        // refreshes the lists and the preview.
        effectParams.set(data);
        refreshAll();
    }

    void resetAndRefresh() {
        effectParams.reset();
        syncAdapters();
        refreshPreview();
    }

    void refreshAll() {
        refreshPreview();
        syncAdapters();
        startPreviewTask();
    }

    /**
     * Keeps the list highlights equal to effectParams after any change made in code rather than by
     * the user.
     */
    void syncAdapters() {
        textureAdapter.setSelectedPosition(effectParams.textureIndex);

        overlayAdapter.setSelectedPosition(effectParams.overlayIndex);
    }

    public void startPreviewTask() {
        // Starts a new task only when none is running. A request made while a render runs is
        // dropped, not queued.
        if (previewTask == null || (previewTask.getStatus() != PoolAsyncTask.PoolTaskStatus.RUNNING)) {
            previewTask = new PreviewTask();
            try {
                previewTask.execute();
            } catch (Exception e) {

            }
        }
    }

    PreviewTask previewTask;

    public static void initPaints() {
        // Each row of the sepia matrix builds one output channel from the input red, green and
        // blue; alpha passes through unchanged.
        sepiaPaint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[]{
                .393f, .769f, .189f, 0, 0,
                .349f, .686f, .168f, 0, 0,
                .272f, .534f, .131f, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1});
        sepiaPaint.setColorFilter(new ColorMatrixColorFilter(cm));

        grayPaint = new Paint();
        ColorMatrix cm_grey = new ColorMatrix();
        // Saturation 0 gives grayscale. These static paints are rebuilt each time onActivityCreated() runs.
        cm_grey.setSaturation(0);
        grayPaint.setColorFilter(new ColorMatrixColorFilter(cm_grey));
    }

    public static Paint sepiaPaint, grayPaint;

    /**
     * Maps overlay index 2 to mode 2 (plain draw) and every other index to mode 1 (SCREEN); for
     * example, 5 gives 1.
     */
    static int blendModeFor(int i) {
        return i != 2 ? 1 : 2;
    }

    // Selection and scroll listeners.

    class TextureSelectListener implements EffectAdapter.OnItemSelectedListener {
        @Override
        public void onSelect(int position) {
            // A tap only records the index. Rendering starts from the scroll listener, after the
            // free-limit check.
            effectParams.textureIndex = position;
        }
    }

    class OverlaySelectListener implements EffectAdapter.OnItemSelectedListener {
        @Override
        public void onSelect(int position) {
            effectParams.overlayIndex = position;
        }
    }

    class TextureScrollListener implements EffectAdapter.OnItemScrolledListener {
        @Override
        public void onScroll(int position) {
            // A position equal to freeLimit is still accepted. Positions above it, unless
            // everything is unlocked, only raise onDirty and leave the params and the preview
            // unchanged.
            if (EffectConfig.allUnlocked || (position <= textureAdapter.freeLimit)) {
                saveAdapterSelection();
            } else {
                notifyDirty();
            }
        }
    }

    class OverlayScrollListener implements EffectAdapter.OnItemScrolledListener {
        @Override
        public void onScroll(int position) {
            if (EffectConfig.allUnlocked || position <= overlayAdapter.freeLimit) {
                saveAdapterSelection();
            } else {
                notifyDirty();
            }
        }
    }

    void saveAdapterSelection() {
        // Both lists are read, so scrolling one list also re-applies the other list's current
        // highlight before rendering.
        effectParams.textureIndex = textureAdapter.getSelectedPosition();
        effectParams.overlayIndex = overlayAdapter.getSelectedPosition();
        startPreviewTask();
    }




    void showPage(int i) {

        // During onActivityCreated the listener is skipped. Afterwards it is told about every
        // requested page, even when that page is already shown.
        if (!firstLoad) {
            if (selectListener != null) {
                selectListener.onItemSelected(i);
            }

        }

        // Any page request switches to the controls first. Indices outside 0 to 12 do only this
        // and the notification.
        viewSwitcher.setDisplayedChild(0);
        int current = controlFlipper.getDisplayedChild();

        if (i == 0) {
            updateLabel(0);
            if (current == 0) {
                return;
            }
            // Page 0 is the leftmost child, so moving to it always slides in from the left.
            controlFlipper.setInAnimation(slideInLeft);
            controlFlipper.setOutAnimation(slideOutRight);
            controlFlipper.setDisplayedChild(0);
        }

        if (i == 1) {
            updateLabel(1);
            if (current == 1) {
                return;
            }

            // Moving right from page 0 slides in from the right; coming back from a higher child
            // slides in from the left.
            if (current == 0) {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            } else {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            }

            controlFlipper.setDisplayedChild(1);
        }

        if (i == 2) {
            updateLabel(0);
            if (current == 2) {
                return;
            }

            // Coming back from children 3 or 4 slides left; arriving from 0 or 1 slides right.
            if (current == 3 || current == 4) {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            } else {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }

            controlFlipper.setDisplayedChild(2);
        }

        if (i == 3) {
            updateLabel(1);

            if (current == 3) {
                return;
            }

            if (current == 4) {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            } else {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }

            controlFlipper.setDisplayedChild(3);
        }

        // Pages 4 to 12 all share flipper child 4 and differ only in the index passed on to
        // selectListener. No animation is set when child 4 is already showing.
        if (i == 4 ||i == 6 ||i == 7 || i == 5 ||i == 8 || i == 9 || i == 10 || i == 11 || i == 12) {
            updateLabel(i);
            if (current != 4) {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
                controlFlipper.setDisplayedChild(4);
            }
        }
    }


    private void updateLabel(int i){

        // Buttons are looked up once and cached; getLabel depends on this having run. An index
        // without a button (negative, or pages 4 to 12) leaves the label unchanged.
        if(filterButtons == null) {
            filterButtons = new Button[2];
            filterButtons[0] = (Button) getView().findViewById(R.id.button_light);
            filterButtons[1] = (Button) getView().findViewById(R.id.button_texture);
        }

        if (i >= 0 && i < filterButtons.length) {
            currentLabel.setText(filterButtons[i].getText());
        }

    }

    public String getLabel(int i){
        if(i >= 0 && i < 4){

            // Maps pages 2 and 3 onto buttons 0 and 1. Other indices return the fixed "Effect"
            // label.
            if(i == 3){
                i = 1;
            } else if(i == 2){
                i = 0;
            }

            // Requires updateLabel to have run once; otherwise filterButtons is null and this
            // throws NullPointerException.
            return filterButtons[i].getText().toString();
        }

        return "Effect";
    }

    public void myClickHandler(int viewId){

        // Every click except cancel snapshots the current params into savedParams. Cancel then
        // reverts to the snapshot from the previous click, so reset followed by cancel restores
        // the pre-reset state.
        if(viewId != R.id.button_lib_cancel){
            savedParams.set(effectParams);
        }

        // The light button opens page 2 and the texture button opens page 3; updateLabel shows
        // their button texts as the label.
        if (viewId == R.id.button_light) {
            showPage(2);
        }else if(viewId == R.id.button_texture){
            showPage(3);
        }else if(viewId == R.id.button_filter_reset){
            resetFilter();
        }else if(viewId == R.id.button_lib_cancel){
            revertToSavedParams();
            viewSwitcher.setDisplayedChild(1);
        }else if(viewId == R.id.button_lib_ok){
            viewSwitcher.setDisplayedChild(1);
        }
    }

    public void cancelChanges(){
        // Same as the cancel button, but it does not go through myClickHandler, so the snapshot is
        // left untouched.
        revertToSavedParams();
        viewSwitcher.setDisplayedChild(1);
    }

    public void saveChanges(){
        // Makes the current params the new cancel target, so a later cancel keeps them.
        savedParams.set(effectParams);
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Restores the snapshot in savedParams. Adapters and preview are
     * refreshed only when something differs, so an unchanged state triggers no render.
     */
    private void revertToSavedParams() {
        if (effectParams.differsFrom(savedParams)) {
            // Copies the values back into the existing object, so other holders of effectParams
            // see the restored indices.
            effectParams.set(savedParams);

            textureAdapter.setSelectedPosition(effectParams.textureIndex);
            overlayAdapter.setSelectedPosition(effectParams.overlayIndex);

            startPreviewTask();
        }
    }

}
