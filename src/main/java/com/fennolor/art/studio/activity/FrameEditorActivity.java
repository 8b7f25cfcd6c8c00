/*
 * Hosts a photo editor that places one decoded photo under an optional frame, lets the user move,
 * pinch, twist, rotate, flip, crop, blur or filter it, lays sticker and text views over it, and
 * writes the combined picture to external storage. onCreate decodes the photo named in the intent
 * extras, builds the nested EditorView, the footer pages in a ViewFlipper and the sticker, effect
 * and crop fragments, then opens the frame or page the caller asked for. The activity fields
 * baseBitmap, filteredBitmap, overlayBitmap, maskBitmap, selectedFrameIndex and imageMatrix are
 * shared state: the frame panel, the seek bars and the fragment callbacks write them, and
 * EditorView reads them to lay out and draw. After imageMatrix changes, getCombinedMatrix and
 * applyMatrixToStickers re-place the sticker views so they follow the photo. Saving runs
 * exportImage on a background task, and its result then finishes the activity, opens a share
 * intent or opens SaveActivity.
 */
package com.fennolor.art.studio.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;
import cas2.snowfall.photo.frames2018.R;
import com.fennolor.art.studio.adapter.pattern.FramePanelController;
import com.fennolor.art.studio.util.AdRemovalChecker;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.crop.CropFragment;
import com.fennolor.art.studio.decoration.TextData;
import com.fennolor.art.studio.decoration.TextOverlayHelper;
import com.fennolor.art.studio.decoration.TextStickerView;
import com.fennolor.art.studio.decoration.TransformMatrix;
import com.fennolor.art.studio.decoration.TransformableView;
import com.fennolor.art.studio.decoration.ViewData;
import com.fennolor.art.studio.filter.FullFilterFragment;
import com.fennolor.art.studio.filter.StickerFrameFragment;
import com.fennolor.art.studio.sticker.StickerClickListener;
import com.fennolor.art.studio.sticker.StickerData;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.sticker.StickerManager;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.bitmap.PoolAsyncTask;
import com.fennolor.art.studio.helper.AdUnitIds;
import com.fennolor.art.studio.effect.CropState;
import com.fennolor.art.studio.helper.ads.InterstitialAdHelper;
import com.fennolor.art.studio.helper.ImageDecoder;
import com.fennolor.art.studio.widget.RotationGesture;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Display.getSize in onCreate needs this API level; onCreate still checks SDK_INT and reads the
 * older width and height on earlier devices.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FrameEditorActivity extends FragmentActivity implements StickerClickListener {
    protected static final String TAG = FrameEditorActivity.class.getSimpleName();
    private final int REQUEST_NONE = 5;
    private final int TOOL_COUNT = 6;
    private final String SHOP_FRAGMENT_TAG = "ShopFragmentTab";
    private final int REQUEST_SHOP = 2311;
    private final int REQUEST_PATTERN_SHOP = 2312;
    private final int REQUEST_SAVE = 357;
    /**
     * Icons are indexed by footer position 0 to 4, in the same order as footerButtons: normalIcons
     * for an unselected button and selectedIcons for the highlighted one.
     */
    private static final int[] normalIcons = new int[]{R.drawable.ic_frame_pink, R.drawable.ic_tool_pink, R.drawable.ic_sticker_pink, R.drawable.ic_blend_pink, R.drawable.ic_blur_pink};
    private static final int[] selectedIcons = new int[]{R.drawable.ic_frame_white, R.drawable.ic_tool_white, R.drawable.ic_sticker_white, R.drawable.ic_blend_white, R.drawable.ic_blur_white};
    final int defaultMode = 1;
    /**
     * drawImage and showCropFragment prefer filteredBitmap only while bitmapMode is 0 or 2;
     * starting at 2 means a filtered or blurred copy is shown as soon as one exists.
     */
    int bitmapMode = 2;
    FrameLayout stickerContainer;
    RelativeLayout mainLayout;
    /**
     * The decoded photo, bounded by maxSize when decoded; cropBitmap replaces it with the cut
     * region and onDestroy recycles it.
     */
    Bitmap baseBitmap;
    /**
     * Frame image
     */
    Bitmap overlayBitmap;
    /**
     * Frame mask image
     */
    Bitmap maskBitmap;
    /**
     * Photo effect.
     */
    Bitmap filteredBitmap;
    TextOverlayHelper textHelper;
    StickerManager stickerManager;
    ViewFlipper toolFlipper;
    EditorView editorView;
    Button[] footerButtons;
    Context context = this;
    /**
     * Maps photo pixels to screen pixels. resetImage creates or rebuilds it, and gestures and
     * applyAction change it in place; sticker placement and export are both derived from it.
     */
    Matrix imageMatrix;
    /**
     * Both scale by imageScale and shift by offsetX and offsetY in resetImage; the mask is made at
     * the overlay's size, so the two matrices place the same rectangle.
     */
    Matrix maskMatrix;
    Matrix overlayMatrix;
    /**
     * getCombinedMatrix refills and returns this same object on every call, so a value held by one
     * caller changes when another caller asks again.
     */
    Matrix combinedMatrix = new Matrix();
    Matrix tempMatrix = new Matrix();
    Bitmap removeIcon, scaleIcon;
    int screenHeight = 0;
    int screenWidth = 0;
    /**
     * Space kept free under the image, in pixels; updateBounds subtracts it from the screen
     * height.
     */
    float bottomOffset;
    /**
     * -1 means no frame: drawImage skips the mask layer, touches are not handled and resetImage
     * fits the bare photo. Any other value is the position handed to applyFrame.
     */
    int selectedFrameIndex = -1;
    private int lastIndex = -1;
    private Animation slideInLeft, slideOutLeft, slideInRight, slideOutRight;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Set once by the footer's layout listener and 0 until then; resetImage uses the header height
     * in its place while it is 0.
     */
    private int footerHeight;
    /**
     * Height in pixels of a smart banner on this screen; resetImage reserves it and centres around
     * it whether or not ads are shown.
     */
    private float adHeight;
    /**
     * Container for the text editor fragment; onCreate brings it to the front last so it draws
     * above the other panels.
     */
    int containerId = R.id.pip_text_view_fragment_container;
    private int currentButton = -1;
    private StickerFrameFragment shopFragment;
    private FullFilterFragment effectFragment;
    private CropFragment cropFragment;
    /**
     * Crop state passed to the effect fragment with the photo; the effect fragment's apply
     * callback replaces it through setCropState.
     */
    private CropState cropState;
    AlertDialog dialog;
    /**
     * Id of the footer button whose page is open, or -1 when no page is open; myClickHandler
     * compares a tap against it so a second tap closes the page.
     */
    private int selectedButtonId;
    private RecyclerView patternRecycler;
    private RecyclerView colorRecycler;
    private TextView blurText;
    private FramePanelController framePanel;
    private LinearLayout patternContainer;
    private LinearLayout colorContainer;
    /**
     * Longest side used to decode the photo; onCreate overwrites it from the MAX_SIZE extra.
     */
    int maxSize = 600;
    FragmentActivity activityBase = this;
    /**
     * Action codes passed to SaveImageTask as args[0]; SaveImageTask.onPostExecute picks its
     * follow-up from them.
     */
    int ACTION_SAVE = 4;
    int ACTION_SHARE = 5;
    int ACTION_SAVE_ONLY = 3;
    /**
     * Both callbacks remove the crop fragment; applyBitmap first crops the photo in the editor and
     * then clears the fragment's bitmap reference.
     */
    CropFragment.CropListener cropListener = new CropFragment.CropListener() {

        @Override
        public void cropFragmentFinish() {
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }

        @Override
        public void applyBitmap(int left, int top, int right, int bottom) {
            // Coordinates are in photo pixels; cropBitmap clamps right and bottom to the image and
            // does nothing for an empty region.
            editorView.cropBitmap(left, top, right, bottom);
            cropFragment.setBitmap(null);
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }
    };

    public void onBitmapReady(Bitmap bitmap) {

    }

    /**
     * One listener serves all three seek bars, and it acts only when the thumb is released, so a
     * drag causes one alpha or blur change rather than one per step.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            int viewId = seekBar.getId();
            int progress = seekBar.getProgress();
            if (viewId == R.id.skb_pip_background) {
                // overlayPaint draws the mask, and under the SRC_IN layer in drawImage the mask's
                // alpha becomes the photo's alpha inside a frame; with no frame this paint is not
                // used.
                editorView.overlayPaint.setAlpha(progress);
                editorView.postInvalidate();
            } else if (viewId == R.id.skb_pip_foreground) {
                // imagePaint draws the frame overlay, or the bare photo when no frame is set.
                editorView.imagePaint.setAlpha(progress);
                editorView.postInvalidate();
            } else if (viewId == R.id.pip_blur_seek_bar) {
                // The bar value is divided by four and clamped to 0..25. Example: progress 60
                // gives 15, while progress 120 gives 30, which clamps to 25.
                int value = (int) (progress / 4f);
                value = value > 25 ? 25 : value;
                value = value < 0 ? 0 : value;
                blurText.setText("" + value);
                // applyEffect skips the work when the value equals the radius it last applied.
                editorView.applyEffect(value);
            }
        }
    };

    /**
     * The remove and scale handle icons are decoded on first use and shared by every sticker. Type
     * 0 stickers come from a drawable resource and type 2 from a file path; a file that does not
     * decode adds nothing, and any other type is ignored.
     */
    @Override
    public void addSticker(StickerItem item, int index) {
        if (removeIcon == null) {
            removeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.remove_text);
        }
        if (scaleIcon == null) {
            scaleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.scale_text);
        }
        StickerView stickerView = null;
        if (item.getType() == 0) {
            stickerView = new StickerView(this, BitmapFactory.decodeResource(getResources(), item.resourceId), null, removeIcon, scaleIcon, item.resourceId, null);
            stickerView.setTextAndStickerSelectedListener(StickerManager.getSelectedListener(stickerContainer));
            // Adding the view fires HierarchyListener, which attaches the touch-up listener that
            // records the photo matrix.
            stickerContainer.addView(stickerView);
        } else if (item.getType() == 2) {
            Bitmap bitmap = BitmapFactory.decodeFile(item.getFilePath());
            if (bitmap != null) {
                stickerView = new StickerView(this, bitmap, null, removeIcon, scaleIcon, item.resourceId, item.getFilePath());
                stickerView.setTextAndStickerSelectedListener(StickerManager.getSelectedListener(stickerContainer));
                stickerContainer.addView(stickerView);
            }
        }
    }

    @Override
    public void onPageChanged(int position) {

    }

    @Override
    public void onFrameSelected(String frame) {

    }

    /**
     * Each child added to stickerContainer is cast to TransformableView here and in
     * applyMatrixToStickers, so only such views may be added to that container.
     */
    class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
            ((TransformableView) child).setOnDecorateViewTouchUp(new DecorateTouchListener());
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {

        }

        class DecorateTouchListener implements TransformableView.TouchUpListener {

            @Override
            public void onTouchUp(ViewData data) {
                // Stores the photo matrix at the moment the touch ends as the view's canvas
                // matrix; applyMatrixToStickers skips views that have none.
                Matrix matrix = getCombinedMatrix();
                data.setCanvasMatrix(matrix);
            }
        }
    }

    /**
     * Returns the previously highlighted button to its normal background, icon and text colour,
     * then highlights index; index -1 only clears. The buttons are looked up on first use, in the
     * same order as normalIcons.
     */
    private void updateFooterButtons(int index) {
        if (footerButtons == null) {
            footerButtons = new Button[5];
            footerButtons[0] = (Button) findViewById(R.id.button_pip);
            footerButtons[1] = (Button) findViewById(R.id.button_pip_layout);
            footerButtons[2] = (Button) findViewById(R.id.button_pip_sticker);
            footerButtons[3] = (Button) findViewById(R.id.button_pip_blender);
            footerButtons[4] = (Button) findViewById(R.id.button_pip_blur);
        }
        // currentButton is -1 before the first highlight, so nothing is restored then.
        if (currentButton >= 0) {
            Button button = footerButtons[currentButton];
            button.setBackgroundResource(R.drawable.collage_footer_button);
            button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, normalIcons[currentButton]), null, null);
            button.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }
        if (index >= 0) {
            footerButtons[index].setBackgroundResource(R.color.red_main);
            footerButtons[index].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, selectedIcons[index]), null, null);
            footerButtons[index].setTextColor(ContextCompat.getColor(this, R.color.white_fa));
        }
        currentButton = index;
    }

    /**
     * Pages 0 to 4 match the footer buttons and page 6 is the page with no tool open; any other
     * number does nothing. Each branch updates the footer highlight first and changes page only
     * when it differs, picking slide animations from the page being left.
     */
    void showToolPage(int pageNo) {
        if (toolFlipper != null) {
            int currentPageNo = toolFlipper.getDisplayedChild();
            // Page 0 always enters from the left.
            if (pageNo == 0) {
                updateFooterButtons(0);
                if (currentPageNo != 0) {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                    toolFlipper.setDisplayedChild(0);
                }
            } else if (pageNo == 1) {
                updateFooterButtons(1);
                if (currentPageNo != 1) {
                    // From page 0 the new page enters from the right; from any later page it
                    // enters from the left.
                    if (currentPageNo == 0) {
                        toolFlipper.setInAnimation(slideInRight);
                        toolFlipper.setOutAnimation(slideOutLeft);
                    } else {
                        toolFlipper.setInAnimation(slideInLeft);
                        toolFlipper.setOutAnimation(slideOutRight);
                    }
                    toolFlipper.setDisplayedChild(1);
                }
            } else if (pageNo == 2) {
                updateFooterButtons(2);
                if (currentPageNo != 2) {

                    // Coming from the empty page 6 the panel enters from the left; from a tool
                    // page it enters from the right. Pages 3 and 4 follow the same rule.
                    if (currentPageNo == 6) {
                        toolFlipper.setInAnimation(slideInLeft);
                        toolFlipper.setOutAnimation(slideOutRight);
                    } else {
                        toolFlipper.setInAnimation(slideInRight);
                        toolFlipper.setOutAnimation(slideOutLeft);
                    }

                    toolFlipper.setDisplayedChild(2);
                }
            } else if (pageNo == 3) {
                updateFooterButtons(3);
                if (currentPageNo != 3) {

                    if (currentPageNo == 6) {
                        toolFlipper.setInAnimation(slideInLeft);
                        toolFlipper.setOutAnimation(slideOutRight);
                    } else {
                        toolFlipper.setInAnimation(slideInRight);
                        toolFlipper.setOutAnimation(slideOutLeft);
                    }

                    toolFlipper.setDisplayedChild(3);
                }
            } else if (pageNo == 4) {
                updateFooterButtons(4);
                if (currentPageNo != 4) {

                    if (currentPageNo == 6) {
                        toolFlipper.setInAnimation(slideInLeft);
                        toolFlipper.setOutAnimation(slideOutRight);
                    } else {
                        toolFlipper.setInAnimation(slideInRight);
                        toolFlipper.setOutAnimation(slideOutLeft);
                    }
                    toolFlipper.setDisplayedChild(4);
                }
            } else if (pageNo == 6) {
                // No footer button is highlighted while the empty page shows.
                updateFooterButtons(-1);
                if (currentPageNo != 6) {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                    toolFlipper.setDisplayedChild(6);
                }
            }
        }
    }

    /**
     * Expects extras with selectedImagePath and MAX_SIZE; selectedSticker, selectedFrameType,
     * selectedPackFrame and selectedFrameRes choose the starting page and frame. Order matters
     * here: the screen size and baseBitmap must exist before EditorView is built, framePanel
     * before a frame is selected, and the text and sticker helpers before saved state is restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this runs ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        // 140 dp in pixels; at density 2.0 this is 280 px.
        bottomOffset = 140 * context.getResources().getDisplayMetrics().density;
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("selectedImagePath");
        maxSize = extras.getInt("MAX_SIZE");
        baseBitmap = ImageDecoder.decodeFile(new File(path), maxSize);
        // A photo that cannot be decoded ends the activity before any view or field below is set
        // up.
        if (baseBitmap == null) {
            Toast toast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            return;
        }
        onBitmapReady(baseBitmap);
        final WindowManager wm = getWindowManager();
        // Display.getSize exists from this API level; older devices read the deprecated width and
        // height instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            Display d = wm.getDefaultDisplay(); // Deprecated
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        }
        mainLayout = (RelativeLayout) findViewById(R.id.layout_pip_main);
        // Reserved whether or not ads are shown, because resetImage subtracts it and centres the
        // photo around it.
        adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        // EditorView's constructor reads screenWidth, screenHeight and baseBitmap, so it must be
        // built after both are set.
        editorView = new EditorView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mainLayout.addView(editorView, params);

        toolFlipper = (ViewFlipper) findViewById(R.id.pip_view_flipper);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        //load ads
        if (AdRemovalChecker.isAdRemoved(context)) {
            //continue as usual
            FrameLayout sponsoredView = (FrameLayout) findViewById(R.id.fml_frame_sponsored);
            // With ads removed the banner slot is hidden and adView and interstitialAd stay null;
            // onPause, onResume and onDestroy check adView for null.
            sponsoredView.setVisibility(View.GONE);
        } else {
            //show ads
            adView = new AdView(this);
            adView.setAdUnitId(AdUnitIds.getBannerAdUnitId(this));
            adView.setAdSize(AdSize.SMART_BANNER);
            FrameLayout adWrapper = (FrameLayout) findViewById(R.id.fml_frame_sponsored);
            adWrapper.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            //load interstitial ad
            interstitialAd = new InterstitialAd(context);
            // The interstitial is loaded now and shown later in onActivityResult, when
            // SaveActivity returns.
            interstitialAd.setAdUnitId(AdUnitIds.getInterstitialAdUnitId(this));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        patternRecycler = (RecyclerView) findViewById(R.id.recyclerView_pattern);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        colorContainer = (LinearLayout) findViewById(R.id.color_container);

        patternRecycler.setLayoutManager(layoutManager);
        // initPatternAdapter creates framePanel, which the next line reads; colorContainer must
        // already be found because the panel controller is given it.
        initPatternAdapter();
        patternRecycler.setAdapter(framePanel.patternAdapter);
        patternRecycler.setItemAnimator(new DefaultItemAnimator());
        colorRecycler = (RecyclerView) findViewById(R.id.recyclerView_color);
        LinearLayoutManager colorManager = new LinearLayoutManager(context);
        colorManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(colorManager);

        stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
        stickerContainer.bringToFront();
        // From here on each sticker or text view added to the container gets its touch-up
        // listener.
        stickerContainer.setOnHierarchyChangeListener(new HierarchyListener());

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fml_sticker_shop_container);
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        float width = getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
        int actionbarHeight = AppUtils.getActionBarHeight(this);
        // The shop panel is two and a half grid items tall, plus the sticker header and the action
        // bar. Example: 100-px items, a 50-px header and a 168-px action bar give 250 + 50 + 168 =
        // 468.
        layoutParams.height = (int) (2 * width + width / 2 + getResources().getDimension(R.dimen.height_header_sticker_frame) + actionbarHeight);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        frameLayout.setLayoutParams(layoutParams);
        // bringToFront moves a view to the top of its parent, so the calls below stack in order:
        // flipper, decoration line, footer, header, decoration, and last the text container.
        toolFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();
        final HorizontalScrollView footerScroll = (HorizontalScrollView) findViewById(R.id.pip_footer);
        final LinearLayout footerContainer = (LinearLayout) findViewById(R.id.square_footer_inner_container);
        // The footer's height is only known after layout; the listener removes itself on the first
        // pass so it records the height once. removeGlobalOnLayoutListener is the older name used
        // before Jelly Bean.
        footerScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    footerScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    footerScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                footerHeight = footerScroll.getHeight();
            }
        });
        footerScroll.bringToFront();
        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();
        findViewById(containerId).bringToFront();
        textHelper = new TextOverlayHelper();
        stickerManager = new StickerManager();
        // After recreation the saved text and sticker views are rebuilt into stickerContainer;
        // both helpers were created just above, so the null checks pass.
        if (savedInstanceState != null) {
            if (textHelper != null) {
                textHelper.restoreTextViews(activityBase, stickerContainer, containerId);
            }
            if (stickerManager != null) {
                stickerManager.restore(activityBase, stickerContainer);
            }
        }

        // The three seek bars share seekListener and the same tint; tinting the thumb uses
        // getThumb, which needs Jelly Bean.
        final SeekBar foregroundSeekBar = (SeekBar) findViewById(R.id.skb_pip_foreground);
        foregroundSeekBar.setOnSeekBarChangeListener(seekListener);
        foregroundSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), android.graphics.PorterDuff.Mode.SRC_IN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            foregroundSeekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final SeekBar backgroundSeekBar = (SeekBar) findViewById(R.id.skb_pip_background);
        backgroundSeekBar.setOnSeekBarChangeListener(seekListener);
        backgroundSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), android.graphics.PorterDuff.Mode.SRC_IN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            backgroundSeekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final SeekBar blurSeekBar = (SeekBar) findViewById(R.id.pip_blur_seek_bar);
        blurSeekBar.setOnSeekBarChangeListener(seekListener);
        blurSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), android.graphics.PorterDuff.Mode.SRC_IN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            blurSeekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        blurText = (TextView) findViewById(R.id.pip_blur_text_view);
        // Starts with a default crop state; the effect fragment's apply callback replaces it.
        cropState = new CropState();

        // Both fragments are added before the start frame is chosen; initEffectFragment leaves the
        // effect fragment hidden.
        initShopFragment();
        initEffectFragment();
        String stickerId = extras.getString("selectedSticker", null);
        // No sticker requested, so the frame type picks the start: 0 selects a frame by pack path
        // and position, 2 by path alone, -2 opens no tool, and any other value selects position
        // selectedFrameIndex, which is still -1 here.
        if (stickerId == null || stickerId.equals(""))//default selection frames
        {
            int frameType = extras.getInt("selectedFrameType", -1);
            String framePathLocal = extras.getString("selectedPackFrame", null);
            if (frameType == 0) {
                int framePositionLocal = extras.getInt("selectedFrameRes", 0);
                framePanel.selectPatternPosition(framePathLocal, framePositionLocal);
                selectDefaultTool();
            } else if (frameType == 2) {
                framePanel.selectPattern(framePathLocal);
                selectDefaultTool();
            } else if (frameType == -2) {
                showToolPage(6);
                if (colorContainer.getVisibility() == View.VISIBLE) {
                    hideColorContainer();
                }
            } else {
                framePanel.selectPosition(selectedFrameIndex, 0);
                selectDefaultTool();
            }
        } else {
            // A requested sticker opens the sticker page; the colour list is hidden so the pattern
            // list shows when the user returns to frames.
            showToolPage(2);
            if (colorContainer.getVisibility() == View.VISIBLE) {
                hideColorContainer();
            }
        }
        // Half a second after start the footer scrolls right by the width of its first button, and
        // at 1.5 seconds it scrolls back fully left.
        footerScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                footerScroll.scrollTo(footerContainer.getChildAt(0).getMeasuredWidth(), 0);
            }
        }, 500L);
        footerScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                footerScroll.fullScroll(View.FOCUS_LEFT);
            }
        }, 1500L);
    }


    /**
     * Marks the frame button as selected, so a second tap on it closes the frame page.
     */
    private void selectDefaultTool() {
        selectedButtonId = R.id.button_pip;
        showToolPage(0);
    }

    /**
     * Reuses a fragment found by its tag after recreation, otherwise adds a new one with the
     * intent extras; either way it is hidden and given a fresh callback. A reused fragment gets
     * the current photo and crop state at once, a new one when showEffectFragment runs. Errors
     * from these transactions are ignored.
     */
    void initEffectFragment() {
        if (effectFragment == null) {
            effectFragment = (FullFilterFragment) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new FullFilterFragment();
                effectFragment.setArguments(getIntent().getExtras());
                try {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.pip_effect_fragment_container, effectFragment, "FULL_FRAGMENT")
                            .commitAllowingStateLoss();
                } catch (Exception ex) {
                }
            } else {
                effectFragment.showFilteredBitmap(baseBitmap, cropState);
            }
            try {
                getSupportFragmentManager().beginTransaction()
                        .hide(effectFragment)
                        .commitAllowingStateLoss();
            } catch (Exception ex) {
            }
            // onApply stores the result as filteredBitmap, which drawImage and the crop fragment
            // prefer over baseBitmap, and takes the fragment's crop state; onCancel only hides the
            // fragment.
            effectFragment.setCallback(new FullFilterFragment.FilterCallback() {
                @Override
                public void onApply(Bitmap bitmap, CropState state) {
                    filteredBitmap = bitmap;
                    editorView.setCropState(state);
                    editorView.postInvalidate();
                    getSupportFragmentManager().beginTransaction()
                            .hide(effectFragment)
                            .commitAllowingStateLoss();
                    editorView.postInvalidate();
                }

                @Override
                public void onCancel() {
                    setEffectFragmentVisible(false);
                    editorView.postInvalidate();
                }
            });
            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }

    /**
     * Builds a new FramePanelController on every call, so after a call the recycler's adapter must
     * be set again, as onActivityResult does. The two colours are the unselected and selected
     * tints.
     */
    void initPatternAdapter() {
        if (colorRecycler == null) {
            colorRecycler = (RecyclerView) findViewById(R.id.recyclerView_color);
            LinearLayoutManager colorManager = new LinearLayoutManager(context);
            colorManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorRecycler.setLayoutManager(colorManager);
        }
        int existingColor = getResources().getColor(R.color.white_fa);
        int selectColor = getResources().getColor(R.color.red_main);
        patternContainer = (LinearLayout) findViewById(R.id.pattern_container);
        framePanel = new FramePanelController(this, new PatternCallback(), patternContainer, colorContainer, colorRecycler, existingColor, selectColor);
        framePanel.init(this, existingColor, selectColor);
    }

    /**
     * args[0] chooses the follow-up. ACTION_SAVE (from the exit dialog) confirms and finishes.
     * ACTION_SHARE sends to Instagram and falls back to SaveActivity when that fails.
     * ACTION_SAVE_ONLY opens SaveActivity. The media scan at the end runs for every action, once the
     * image is written.
     */
    private class SaveImageTask extends PoolAsyncTask<Object, Object, Object> {
        ProgressDialog progressDialog;
        int action = 0;
        String outputPath = null;

        /**
         * Runs exportImage off the main thread. With no args the action stays 0, which matches
         * none of the codes, so only the error toast or the media scan follows.
         */
        @Override
        protected Object doInBackground(Object... args) {

            if (args != null) {
                action = (Integer) args[0];
            }
            outputPath = editorView.exportImage();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the main thread before the export starts and closed in
            // onPostExecute.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object object) {
            try {

                // Errors from closing the dialog are ignored so the result handling below still
                // runs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception ex) {
            }

            // A failed write is reported, and nothing is opened or shared.
            if (outputPath == null) {
                Toast.makeText(context, getString(R.string.save_image_error), Toast.LENGTH_LONG).show();
                return;
            }
            // Save from the exit dialog: report the folder, scan the file so gallery apps list it,
            // and close the editor.
            if (action == ACTION_SAVE) {
                super.onPostExecute(object);

                Toast toast = Toast.makeText(context, String.format(getString(R.string.save_image_message), getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                new MediaScanClient(getApplicationContext(), new File(outputPath), null);

                finish();
            } else if (action == ACTION_SHARE) {

                try {
                    // Sends the image and a hashtag text to one fixed app package; when no
                    // installed activity accepts it, startActivity throws, and the catch shows a
                    // toast and opens SaveActivity instead.
                    Intent instagramIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    instagramIntent.setType("image/*");
                    Uri uri = Uri.fromFile(new File(outputPath));

                    instagramIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    String shareBody = getString(R.string.hashtag_twitter) + " ";
                    instagramIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    instagramIntent.setPackage("com.instagram.android");
                    startActivity(instagramIntent);
                } catch (Exception ex) {
                    Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app_install), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    openSaveActivity(outputPath);
                }
            } else if (action == ACTION_SAVE_ONLY) {
                openSaveActivity(outputPath);
            }
            // Runs once the path is known, for every action code that reaches this point.
            new MediaScanClient(getApplicationContext(), new File(outputPath), null);
        }
    }

    /**
     * The banner is paused before the activity pauses and resumed after it resumes; adView is null
     * when ads are removed.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Recycles the photo, mask and overlay bitmaps and the panel's bitmap; the three activity
     * fields are nulled, and drawImage skips null or recycled bitmaps.
     */
    @Override
    public void onDestroy() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }
        maskBitmap = null;
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
        }
        overlayBitmap = null;
        if (baseBitmap != null) {
            baseBitmap.recycle();
        }
        baseBitmap = null;
        if (framePanel != null && framePanel.bitmap != null) {
            framePanel.bitmap.recycle();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Tapping the footer button that is already selected closes its panel, so this test comes
     * before the per-id branches. Ids not listed are passed to the effect fragment when
     * effectFragment.isVisible() holds.
     */
    public void myClickHandler(View view) {
        // Ids are tested in order and the first match wins; the effect fragment only receives ids
        // that no branch claims, and only while it is visible.
        int viewId = view.getId();
        if (selectedButtonId == viewId) {
            showToolPage(6);
            selectedButtonId = -1;
        } else if (viewId == R.id.button_pip_sticker) {
            showToolPage(2);
            selectedButtonId = viewId;
        } else if (viewId == R.id.button_pip_text) {
            // Text editing closes any tool page and clears the selection first, so the next footer
            // tap opens its page again.
            showToolPage(6);
            selectedButtonId = -1;
            if (textHelper != null) {
                textHelper.openTextEditor(activityBase, stickerContainer, containerId);
            }
        } else if (viewId == R.id.button_pip_adj) {
            showToolPage(6);
            selectedButtonId = -1;
            // showEffectFragment hands the fragment the unfiltered baseBitmap together with the
            // current crop state.
            showEffectFragment();
        } else if (viewId == R.id.button_pip) {
            showToolPage(0);
            selectedButtonId = viewId;
        } else if (viewId == R.id.button_save_pip_image) {
            // Saves and then opens SaveActivity; the exit dialog uses ACTION_SAVE instead, which
            // finishes the activity.
            new SaveImageTask().execute(ACTION_SAVE_ONLY);
        } else if (viewId == R.id.button_cancel_pip_image) {
            showExitDialog();
        } else if (viewId == R.id.button_pip_layout) {
            showToolPage(1);
            selectedButtonId = viewId;
        } else if (viewId == R.id.button_straighten_rotate_left) {
            // applyAction codes: 3 rotates by -90 degrees, 2 by +90, 4 flips horizontally, 5 flips
            // vertically and 0 resets the layout; rotations and flips pivot on the photo's current
            // centre.
            editorView.applyAction(3);
        } else if (viewId == R.id.button_straighten_rotate_right) {
            editorView.applyAction(2);
        } else if (viewId == R.id.button_straighten_flip_horizontal) {
            editorView.applyAction(4);
        } else if (viewId == R.id.button_straighten_flip_vertical) {
            editorView.applyAction(5);
        } else if (viewId == R.id.nocrop_center) {
            editorView.applyAction(0);
        } else if (viewId == R.id.button_pip_crop) {
            showCropFragment();
        } else if (viewId == R.id.button_pip_blur) {
            showToolPage(4);
            selectedButtonId = viewId;
        } else if (viewId == R.id.button_pip_blender) {
            showToolPage(3);
            selectedButtonId = viewId;
        } else if (viewId == R.id.button_collage_pattern_download) {
            // The frame shop opens only with a network connection and loaded frame pack data; its
            // result comes back under REQUEST_PATTERN_SHOP.
            if (AppUtils.isNetworkAvailable(this) && AppData.packData != null && AppData.packData.getFramePacks() != null) {
                Intent intent = new Intent(this, ShopActivity.class);
                intent.putExtra("is_frame_shop", true);
                startActivityForResult(intent, REQUEST_PATTERN_SHOP);
            } else {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.rlt_fragment_sticker_shop) {
            // Same check for sticker packs; the result comes back under REQUEST_SHOP.
            if (AppUtils.isNetworkAvailable(this) && AppData.packData != null && AppData.packData.getStickerPacks() != null) {
                Intent intent = new Intent(this, ShopActivity.class);
                intent.putExtra("is_frame_shop", false);
                startActivityForResult(intent, REQUEST_SHOP);
            } else {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.hide_color_container) {
            hideColorContainer();
        } else if (effectFragment != null && effectFragment.isVisible()) {
            effectFragment.myClickHandler(view);
        }
    }

    /**
     * Reuses a crop fragment found by its tag or adds a new one; both paths attach cropListener
     * and give it the photo the editor shows. The container is raised first so the fragment draws
     * above the editor and the footer.
     */
    void showCropFragment() {
        FrameLayout container = (FrameLayout) findViewById(R.id.crop_fragment_container);
        container.bringToFront();
        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null) {
            cropFragment = new CropFragment();
            cropFragment.setCropListener(cropListener);
            // Same choice as drawImage: the filtered copy when it exists and bitmapMode allows it,
            // otherwise the base photo.
            if (filteredBitmap != null && !filteredBitmap.isRecycled() && (bitmapMode == 0 || bitmapMode == 2)) {
                cropFragment.setBitmap(filteredBitmap);
            } else {
                cropFragment.setBitmap(baseBitmap);
            }
            cropFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();
        } else {
            cropFragment.setCropListener(cropListener);
            if (filteredBitmap != null && !filteredBitmap.isRecycled() && (bitmapMode == 0 || bitmapMode == 2)) {
                cropFragment.setBitmap(filteredBitmap);
            } else {
                cropFragment.setBitmap(baseBitmap);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Back from SaveActivity: the interstitial loaded in onCreate is shown unless ads are
        // removed.
        if (requestCode == REQUEST_SAVE) {
            if (!AdRemovalChecker.isAdRemoved(context)) {
                InterstitialAdHelper.showAd(null, interstitialAd, this, "FRAME_ACT");
            }
        } else if (requestCode == REQUEST_SHOP) {
            if (resultCode == RESULT_OK) {
                if (returnedIntent != null) {
                    boolean isDownloaded = returnedIntent.getBooleanExtra("is_download_completed", false);

                    // A finished download reloads the sticker list; is_use_sticker, when
                    // non-empty, names a sticker to select at once.
                    if (isDownloaded && shopFragment != null) {
                        shopFragment.reloadStickers();
                    }

                    String isUseSticker = returnedIntent.getStringExtra("is_use_sticker");

                    if (isUseSticker != null && !isUseSticker.equals("") && shopFragment != null) {

                        shopFragment.selectSticker(isUseSticker);
                    }
                }
            }
        } else if (requestCode == REQUEST_PATTERN_SHOP) {
            if (resultCode == RESULT_OK) {
                if (returnedIntent != null) {
                    boolean isDownloaded = returnedIntent.getBooleanExtra("is_download_completed", false);
                    // A new frame pack needs a fresh panel controller, so the adapter is rebuilt,
                    // reattached and refreshed.
                    if (isDownloaded) {
                        initPatternAdapter();
                        patternRecycler.setAdapter(framePanel.patternAdapter);
                        framePanel.patternAdapter.notifyDataSetChanged();
                    }
                    String isUseSticker = returnedIntent.getStringExtra("is_use_sticker");

                    if (isUseSticker != null && !isUseSticker.equals("")) {
                        // Cleared before selecting; applyFrame sets it again if the panel reports
                        // a frame.
                        selectedFrameIndex = -1;
                        framePanel.selectPattern(isUseSticker);
                    }
                }
            }
        }
    }

    /**
     * Receives frame picks from the panel. The frame image becomes overlayBitmap and an opaque
     * black bitmap of the same size becomes maskBitmap; a null image means no frame.
     */
    class PatternCallback implements FramePanelController.FramePanelListener {
        @Override
        public void onFrameChosen(int position, Bitmap mask) {
            if (mask == null) {
                applyFrame(position, null, null);
            } else {
                // The black bitmap is opaque everywhere, so with SRC_IN the photo stays visible
                // across the whole frame rectangle, and the frame drawn over it covers the photo
                // wherever the frame is opaque.
                applyFrame(position, mask, createBlackBitmap(mask));
            }
        }

        @Override
        public void onReset() {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {

        }
    }

    /**
     * A null overlay or mask switches to no-frame mode; otherwise the old bitmaps are replaced.
     * resetImage runs after the fields change because it sizes the layout from the mask and
     * overlay. A negative position is stored as 0.
     */
    private void applyFrame(int position, Bitmap overBitmap, Bitmap maskBt) {
        if (position < 0) {
            position = 0;
        }
        if (overBitmap == null || maskBt == null) {
            selectedFrameIndex = -1;
            if (editorView != null) {
                editorView.resetImage();
                editorView.invalidate();
            }
        } else {
            selectedFrameIndex = position;

            // The activity takes ownership: the previous frame bitmaps are recycled, so a bitmap
            // passed in must not be the one currently set.
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
            }
            overlayBitmap = overBitmap;

            if (maskBitmap != null) {
                maskBitmap.recycle();
            }
            maskBitmap = maskBt;

            if (editorView != null) {
                editorView.resetImage();
                editorView.invalidate();
            }
            // Runs only when a frame was applied, after the editor has been reset.
            AppUtils.initialize(context);
        }
    }

    /**
     * Only the source's size is used; its pixels are not copied. Example: a 600x800 frame gives a
     * 600x800 ARGB_8888 bitmap filled with opaque black.
     */
    public Bitmap createBlackBitmap(Bitmap src) {
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);

        canvas.drawColor(Color.BLACK);
        return dst;
    }

    /**
     * Does nothing for a null path. The result returns under REQUEST_SAVE, where the interstitial
     * may be shown.
     */
    void openSaveActivity(String output) {
        Intent intent = new Intent(context, SaveActivity.class);
        if (output != null) {
            intent.putExtra("imagePath", output);
            intent.putExtra("folder", getString(R.string.directory));
            String tag = getString(R.string.hashtag_twitter) + " ";
            intent.putExtra("twitter_message", tag);
            intent.putExtra("should_show_ads", !AdRemovalChecker.isAdRemoved(context));
            intent.putExtra("show_inter_ad", true);
            startActivityForResult(intent, REQUEST_SAVE);
        }
    }

    /**
     * Only the text views are saved here; sticker views are rebuilt in onCreate through
     * stickerManager.restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (textHelper != null) {
            textHelper.saveInstanceState(outState, stickerContainer, null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Recreates the helpers and finds the sticker container if any is missing, then restores the
     * text views from the bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        if (textHelper == null) {
            textHelper = new TextOverlayHelper();
        }
        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }
        if (stickerContainer == null) {
            stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }
        if (textHelper != null) {
            textHelper.restoreInstanceState(activityBase, savedInstanceState, stickerContainer, containerId, null);
        }
    }

    /**
     * Adds the sticker panel fragment under its tag once; after recreation the fragment manager
     * already holds it and it is only looked up. It uses commit, which throws once state has been
     * saved, so this must run while the activity is being created.
     */
    void initShopFragment() {
        if (shopFragment == null) {
            shopFragment = (StickerFrameFragment) getSupportFragmentManager().findFragmentByTag(SHOP_FRAGMENT_TAG);
            if (shopFragment == null) {
                shopFragment = new StickerFrameFragment();
                shopFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fml_sticker_shop_container, shopFragment, SHOP_FRAGMENT_TAG)
                        .commit();
            }
        }
    }

    /**
     * Passes the unfiltered photo, so a filter starts from baseBitmap rather than from an earlier
     * blur or filter; initEffectFragment must have run first.
     */
    public void showEffectFragment() {
        effectFragment.showFilteredBitmap(baseBitmap, cropState);
        setEffectFragmentVisible(true);
    }

    /**
     * A transaction is committed only when the fragment's state must change, so repeated calls add
     * none; the container is raised either way.
     */
    void setEffectFragmentVisible(boolean visible) {
        if (visible && effectFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction()
                    .show(effectFragment)
                    .commitAllowingStateLoss();
        }
        if (!visible && effectFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .hide(effectFragment)
                    .commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Each step below consumes back and stops the chain: an open crop fragment, the text editor,
     * the effect fragment, the colour list on page 0, any open tool page, then the text fragment,
     * sticker selection and text selection. Only when none of them handles it does the exit dialog
     * appear.
     */
    @Override
    public void onBackPressed() {
        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }
        if (textHelper == null) {
            textHelper = new TextOverlayHelper();
        }
        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.handleBackPressed();
        } else if (textHelper != null && textHelper.closeTextEditor(activityBase)) {
        } else if (effectFragment != null && effectFragment.isVisible()) {
            // commitFilter returning true means the fragment dealt with back itself; otherwise it
            // is hidden.
            if (!effectFragment.commitFilter()) {
                setEffectFragmentVisible(false);
            }
        } else if (toolFlipper.getDisplayedChild() == 0 && colorContainer.getVisibility() == View.VISIBLE) {
            hideColorContainer();
        } else if (toolFlipper.getDisplayedChild() != 6) //Go from toolbar to imagepage
        {
            showToolPage(6);
            selectedButtonId = -1;
        } else if (textHelper == null || !textHelper.closeTextFragment(activityBase)) {
            if (stickerManager == null || !stickerManager.handleBackPressed()) {
                if (textHelper == null || stickerContainer == null || !TextOverlayHelper.deselectViews(stickerContainer)) {
                    showExitDialog();
                }
            }
        }
    }

    /**
     * INVISIBLE keeps the colour list's layout space while the pattern list shows.
     * patternContainer is set by initPatternAdapter, which onCreate calls earlier.
     */
    private void hideColorContainer() {
        if (colorContainer == null) {
            colorContainer = (LinearLayout) findViewById(R.id.color_container);
        }
        colorContainer.setVisibility(View.INVISIBLE);
        patternContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Yes saves with ACTION_SAVE, which finishes after writing; No only closes the dialog; the
     * neutral button finishes without saving. Touching outside cancels it.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.save_image_lib_save_image_message)).setCancelable(true)
                .setPositiveButton(getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        new SaveImageTask().execute(ACTION_SAVE);
                    }
                })
                .setNegativeButton(getString(R.string.negative_dialog_button), new NoOpClickListener())
                .setNeutralButton(getString(R.string.save_image_lib_save_no), new FinishClickListener());
        dialog = builder.create();
        dialog.show();
    }

    class FinishClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dlg, int which) {
            finish();
        }
    }

    class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        }
    }

    /**
     * Copies imageMatrix into the shared combinedMatrix. tempMatrix is reset just before, so
     * concatenating it leaves the copy unchanged and the result equals imageMatrix.
     */
    Matrix getCombinedMatrix() {
        combinedMatrix.reset();
        tempMatrix.reset();
        combinedMatrix.set(imageMatrix);
        combinedMatrix.postConcat(tempMatrix);

        return combinedMatrix;
    }

    /**
     * Re-places each child that has a canvas matrix by composing its own view matrix with the
     * photo matrix. The loop post-concatenates the field combinedMatrix, which is the object
     * getCombinedMatrix returns to every caller here.
     */
    void applyMatrixToStickers(Matrix combined) {
        if (combined == null || stickerContainer == null || stickerContainer.getChildCount() <= 0) {
            return;
        }
        int count = stickerContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View deco = stickerContainer.getChildAt(i);
            TransformableView transformableView = (TransformableView) deco;
            ViewData viewData = transformableView.getData();
            TransformMatrix baseMatrix = viewData.getCanvasMatrix();
            if (baseMatrix != null) {
                // The stored canvas matrix is set and then at once replaced by the composed one,
                // so the view ends on the composed matrix.
                transformableView.setMatrix(baseMatrix);
                TransformMatrix unified = new TransformMatrix(viewData.getViewMatrix());
                unified.postConcat(combinedMatrix);
                transformableView.setMatrix(unified);
                transformableView.postInvalidate();
            }
        }
    }

    /**
     * Connects to the media scanner when built, scans the one file once connected and disconnects
     * when the scan completes. mMimeType is left null, so the scanner infers the type from the
     * file extension.
     */
    final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConnection;
        private String mPath;
        private String mMimeType;

        public MediaScanClient(Context context, File path, String mimeType) {
            mPath = path.getAbsolutePath();
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mConnection.disconnect();
        }
    }

    /**
     * Draws the photo, the frame mask and overlay, and the guide lines, and turns drag, pinch and
     * twist gestures into changes of imageMatrix. It works in screen pixels: resetImage derives
     * imageScale and the offsets that place the frame, and exportImage reuses them to cut the
     * on-screen layout into the output bitmap.
     */
    class EditorView extends View {
        /**
         * Given to AppUtils.estimateMaxBitmapSize to bound the saved image's longer side.
         */
        int maxDimension = 1280;
        /**
         * Gesture angle already applied to imageMatrix during the current twist; onRotation
         * rotates by the change from it, and ACTION_POINTER_UP sets it back to 0.
         */
        float rotation = 0;
        boolean showGuides = false;
        Paint guidePaint = new Paint();
        RectF transformedBounds = new RectF();
        RectF originalBounds = new RectF();
        public int blurRadius;
        /**
         * Adds or subtracts 90 for each button rotation; resetImage sets it back to 0.
         */
        private int rotationSteps;
        private ScaleGestureDetector scaleDetector;
        private RotationGesture rotationGesture;
        /**
         * ID of the pointer in use
         */
        private int activePointerId = -1;
        float lastTouchX;
        float lastTouchY;
        /**
         * Screen rectangle of the mask, set in resetImage; a drag moves the photo only when it
         * starts inside.
         */
        RectF maskBounds = new RectF();
        /**
         * Minimum scaling that can be performed
         */
        float minScale = 0.05f;
        Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        /**
         * SRC_IN keeps the photo only where the mask has already been drawn into the layer.
         */
        Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        float[] maskCenter = new float[2];
        RectF canvasBounds = new RectF();
        /**
         * Decided on ACTION_DOWN and read by ACTION_MOVE; starts true, so moves before any press
         * inside the mask are ignored.
         */
        boolean isOutsideMask = true;
        // Values of the image matrix
        float[] matrixValues = new float[9];
        /**
         * Screen position of the top-left corner of the frame, or of the bare photo, set by
         * resetImage and used by the overlay, mask and export.
         */
        float offsetX;
        float offsetY;
        /**
         * Screen pixels per frame pixel, or per photo pixel when there is no frame.
         */
        private float imageScale;
        public EditorView(Context context) {
            super(context);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The width the photo or frame is fitted to; resetImage sets it again on each reset.
            maxWidth = screenWidth;
            // updateBounds and resetImage run before imageWidth and imageHeight are set below, so
            // the guide paths they build are rebuilt by the updateGuideLines call at the end.
            updateBounds();
            resetImage();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            imageWidth = baseBitmap.getWidth();
            imageHeight = baseBitmap.getHeight();
            rotationGesture = new RotationGesture(rotationListener);
            imageBounds.set(0, 0, imageWidth, imageHeight);
            // Dash length and gap follow the screen width; a 1080-px screen gives a gap of 27 px
            // and a stroke of 4.5 px. The fallbacks keep both positive if the width is still 0.
            float gap = screenWidth / 40f;
            if (gap <= 0)
                gap = 5;

            float strokeWidth = gap / 6;

            if (strokeWidth <= 0)
                strokeWidth = 5;

            guidePaint.setStrokeWidth(strokeWidth);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{gap, gap},
                    0));
            guidePaint.setStyle(Paint.Style.STROKE);
            updateGuideLines();

        }

        /**
         * Writes the activity's cropState, which showEffectFragment hands back to the effect
         * fragment next time.
         */
        void setCropState(CropState state) {
            cropState = new CropState(state);
        }

        /**
         * Reads the angle as atan2 of MSKEW_X over MSCALE_X, in whole degrees; uniform scaling
         * leaves it unchanged. Example: postRotate(90) on an identity matrix sets MSCALE_X to 0
         * and MSKEW_X to -1, so this returns -90.
         */
        float getRotationAngle(Matrix matrix) {
            float[] values = new float[9];
            matrix.getValues(values);
            return (float) Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
        }

        /**
         * Blurs the base image with the given radius.
         */
        public void applyEffect(int radius) {
            // A negative radius is treated as 0.
            if (radius < 0) {
                radius = 0;
            }
            // Skips the work when the radius has not changed; blurRadius starts at 0, so a first
            // request for 0 does nothing. Otherwise a new blurred copy of the base replaces
            // filteredBitmap.
            if (blurRadius != radius) {
                BlurFactor blurFactor = new BlurFactor();
                blurFactor.width = baseBitmap.getWidth();
                blurFactor.height = baseBitmap.getHeight();
                blurFactor.radius = radius;
                // Blur.of works from baseBitmap, so the new result replaces any earlier filter or
                // blur in filteredBitmap instead of stacking on it.
                filteredBitmap = Blur.of(context, baseBitmap, blurFactor);
                blurRadius = radius;
                postInvalidate();
            }
        }

        /**
         * Post-rotating by rotation - rotationDelta changes getRotationAngle by rotationDelta -
         * rotation, so angle - rotation + rotationDelta is the angle this step would reach. Within
         * rotationSnap degrees of 0, 90, 180, -180 or -90 the step is shortened to land exactly
         * there and the guides are shown.
         */
        RotationGesture.RotationListener rotationListener = new RotationGesture.RotationListener() {

            @Override
            public void onRotation(RotationGesture rotationGesture) {
                float rotationDelta = rotationGesture.getAngle();
                float angle = getRotationAngle(imageMatrix);
                // Already on a right angle and the gesture less than rotationSnap from the value
                // last applied: the matrix is held and rotation is not updated. Example: angle 90,
                // rotation 10 and a new value of 12 differ by 2, so the photo stays at 90 until
                // the twist reaches 14.
                if ((angle == 0 || angle == 90 || angle == 180 || angle == -180 || angle == -90)
                        && Math.abs(rotation - rotationDelta) < rotationSnap) {
                    //stop at 90 degree
                    showGuides = true;
                } else {
                    // snap to a right angle when close to one
                    if (Math.abs((angle - rotation + rotationDelta)) < rotationSnap) {
                        rotationDelta = rotation - angle;
                        showGuides = true;
                    } else if (Math.abs(90 - (angle - rotation + rotationDelta)) < rotationSnap) {
                        // Example: angle 80, rotation 0 and a new value of 8 would reach 88,
                        // within 4 of 90, so rotationDelta becomes 10 and postRotate(-10) moves
                        // the angle to exactly 90.
                        rotationDelta = rotation + 90f - angle;
                        showGuides = true;
                    } else if (Math.abs(180 - (angle - rotation + rotationDelta)) < rotationSnap) {
                        rotationDelta = rotation + 180f - angle;
                        showGuides = true;
                    } else if (Math.abs(-180 - (angle - rotation + rotationDelta)) < rotationSnap) {
                        rotationDelta = rotation - 180f - angle;
                        showGuides = true;
                    } else if (Math.abs(-90 - (angle - rotation + rotationDelta)) < rotationSnap) {
                        rotationDelta = rotation - 90f - angle;
                        showGuides = true;
                    } else {
                        showGuides = false;
                    }
                    // The pivot is the photo's centre on screen, so twisting turns the photo in
                    // place.
                    PointF center = getCenter();
                    imageMatrix.postRotate(rotation - rotationDelta, center.x,
                            center.y);
                    // Remembers the applied gesture value so the next event rotates only by the
                    // difference.
                    rotation = rotationDelta;
                    invalidate();
                }
            }
        };

        float maxWidth;
        private RectF imageBounds = new RectF();

        /**
         * Scales dstMatrix so width by height covers the whole view area, using the larger ratio,
         * and centres it, shifted by offsetX and offsetY. Example: a 1080x1600 view and an 800x800
         * mask give scale max(1.35, 2.0) = 2.0, a 1600x1600 result, translateX of offsetX - 260
         * and translateY of offsetY.
         */
        void fitToBounds(Matrix dstMatrix, float width, float height) {

            dstMatrix.reset();
            float displayScale = Math.max(viewWidth / width, viewHeight / height);

            float translateX = offsetX + (viewWidth - (displayScale * width))
                    / 2;
            float translateY = offsetY + (viewHeight - (displayScale * height))
                    / 2;

            dstMatrix.postScale(displayScale, displayScale);
            dstMatrix.postTranslate(translateX, translateY);
        }

        /**
         * Cuts the region from baseBitmap, and from filteredBitmap when present, then rebuilds
         * sizes, guides and layout through applyAction(0). Right and bottom are clamped to the
         * image; a region with no width or height changes nothing.
         */
        public void cropBitmap(int left, int top, int right, int bottom) {

            Bitmap currentBitmap = baseBitmap;
            if (right > imageWidth) {
                right = (int) (imageWidth);
            }
            if (bottom > imageHeight) {
                bottom = (int) (imageHeight);
            }

            int remainWidth = right - left;
            int remainHeight = bottom - top;
            if (remainWidth > 0 && remainHeight > 0) {
                baseBitmap = Bitmap.createBitmap(currentBitmap, left, top,
                        right - left, bottom - top);
                // drawImage shows the filtered copy in place of the base, so it is cropped alike.
                if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
                    filteredBitmap = Bitmap.createBitmap(filteredBitmap, left, top, right - left, bottom - top);
                }
                // Bitmap.createBitmap can return the source itself when the region is the whole of
                // an immutable bitmap, so the old bitmap is recycled only when a new one was made.
                if (currentBitmap != baseBitmap) {
                    currentBitmap.recycle();
                }
                imageHeight = baseBitmap.getHeight();
                imageWidth = baseBitmap.getWidth();
                imageBounds.set(0, 0, imageWidth, imageHeight);
                updateBounds();
                updateGuideLines();
                applyAction(0);
            }

        }

        /**
         * Builds two guide lines in photo pixels through the image centre, each reaching a fifth
         * of the image past both edges. For a 1000x500 photo guideH runs from (500, -100) to (500,
         * 600) and guideV from (-200, 250) to (1200, 250).
         */
        private void updateGuideLines() {
            guideH.reset();
            guideV.reset();
            guideH.moveTo(imageWidth / 2, -imageHeight / 5);
            guideH.lineTo(imageWidth / 2, 6 * imageHeight / 5);

            guideV.moveTo(-imageWidth / 5, imageHeight / 2);
            guideV.lineTo(6 * imageWidth / 5, imageHeight / 2);

        }

        float viewWidth;
        float viewHeight;

        Path guideH = new Path();
        Path guideV = new Path();
        Path transformedGuideH = new Path();
        Path transformedGuideV = new Path();

        PointF centerPoint = new PointF();
        float[] mapBuffer = new float[2];

        /**
         * Maps the photo's centre through imageMatrix into screen pixels. The shared centerPoint
         * is returned, so the next call overwrites what a caller holds.
         */
        PointF getCenter() {
            if (centerPoint == null) {
                centerPoint = new PointF();
            }
            if (mapBuffer == null) {
                mapBuffer = new float[2];
            }

            mapBuffer[0] = imageWidth / 2;
            mapBuffer[1] = imageHeight / 2;

            imageMatrix.mapPoints(mapBuffer);

            centerPoint.set(mapBuffer[0], mapBuffer[1]);

            return centerPoint;
        }

        /**
         * Snap distance in degrees used by rotationListener.
         */
        float rotationSnap = 4;
        Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        /**
         * The pivot is taken from the matrix before the action. Action 1 fits the photo to the
         * mask and needs a frame to be set. After any action the stickers are re-placed against
         * the new matrix.
         */
        public void applyAction(int actionId) {

            PointF centerPoint = getCenter();
            if (actionId == 0) {
                resetImage();
            } else if (actionId == 1) {
                fitToBounds(imageMatrix, maskBitmap.getWidth(), maskBitmap.getHeight());
            } else if (actionId == 3) {
                rotationSteps -= 90;

                imageMatrix.postRotate(-90, centerPoint.x,
                        centerPoint.y);
            } else if (actionId == 2) {
                rotationSteps += 90;

                imageMatrix.postRotate(90, centerPoint.x,
                        centerPoint.y);
            } else if (actionId == 4) {
                imageMatrix
                        .postScale(-1, 1, centerPoint.x,
                                centerPoint.y);
            } else if (actionId == 5) {
                imageMatrix
                        .postScale(1, -1, centerPoint.x,
                                centerPoint.y);
            }
            Matrix combined = getCombinedMatrix();
            applyMatrixToStickers(combined);
            postInvalidate();

        }

        /**
         * Update the view bounds based on the calculated available space
         */
        void updateBounds() {

            // viewWidth always equals screenWidth after this, which is why offsetX comes out as 0
            // when resetImage fits to width.
            viewWidth = screenWidth;
            // Example: a 1920-px screen at density 2.0 leaves 1920 - 280 = 1640 px.
            viewHeight = screenHeight - bottomOffset;
            updateGuideLines();
        }

        /**
         * Scales the bitmap to maxWidth and checks that its height then fits availableHeight,
         * which resetImage sets. Example: maxWidth 1080 and a 1000x1500 bitmap give scale 1.08 and
         * height 1620; with 1300 px available it returns false and the caller fits to height.
         */
        public boolean isBitmapFitting(Bitmap bitmap) {
            float scale = maxWidth / bitmap.getWidth();
            if (availableHeight >= scale * bitmap.getHeight()) {
                return true;
            } else {
                return false;
            }
        }

        private float availableHeight;
        float imageWidth;
        float imageHeight;

        /**
         * Recomputes the whole layout from the screen, ad and footer sizes and the current
         * bitmaps: imageScale and the offsets place the frame, or the bare photo when
         * selectedFrameIndex is -1, and imageMatrix, overlayMatrix, maskMatrix and maskBounds are
         * rebuilt. Drags, pinches, rotations and flips made so far are discarded.
         */
        public void resetImage() {

            if (baseBitmap == null) {
                return;
            }

            updateBounds();
            rotationSteps = 0;
            maxWidth = screenWidth;
            float maskWidth;
            float maskHeight;
            if (maskBitmap == null) {
                maskWidth = baseBitmap.getWidth();
                maskHeight = baseBitmap.getHeight();
            } else {
                maskWidth = maskBitmap.getWidth();
                maskHeight = maskBitmap.getHeight();
            }
            float widthFit = maskWidth / (float) baseBitmap.getWidth();
            float heightFit = maskHeight / (float) baseBitmap.getHeight();
            // fit is the larger ratio, so the photo scaled by it covers the mask in both
            // directions. Example: an 800x800 mask and a 400x600 photo give ratios 2.0 and 1.33,
            // so fit is 2.0 and the photo becomes 800x1200.
            float fit = Math.max(widthFit, heightFit);

            float footerSpace = 0;
            // footerHeight stays 0 until the footer's first layout, so the header height is used
            // in its place.
            if (footerHeight == 0) {
                footerSpace = getResources().getDimension(R.dimen.header_height);
            } else {
                footerSpace = footerHeight;
            }

            // Height left for the image after the padding, banner, header and footer. Example:
            // 1920 - 32 - 168 - 112 - 112 leaves 1496 px.
            availableHeight = screenHeight
                    - getResources().getDimension(R.dimen.frame_editor_padding_bitmap) - adHeight - getResources().getDimension(R.dimen.header_height) - footerSpace;

            boolean isBitmapFitting = false;

            int width, height;

            // With a frame the overlay decides the scale, since its rectangle is what gets saved;
            // without one the photo does.
            if (overlayBitmap == null) {
                isBitmapFitting = isBitmapFitting(baseBitmap);
                width = baseBitmap.getWidth();
                height = baseBitmap.getHeight();
            } else {
                isBitmapFitting = isBitmapFitting(overlayBitmap);
                width = overlayBitmap.getWidth();
                height = overlayBitmap.getHeight();
            }
            // Fitting to width leaves offsetX at 0 because updateBounds made viewWidth equal
            // screenWidth; fitting to height centres the image horizontally.
            if (isBitmapFitting) {
                imageScale = maxWidth / width;
                offsetX = (int) ((screenWidth - viewWidth) / 2);

            } else {
                imageScale = availableHeight / height;

                offsetX = screenWidth / 2f - ((width * imageScale) / 2);
            }

            // Centres vertically in screenHeight plus adHeight. Example: a 1920-px screen, a
            // 168-px banner and a scaled height of 1080 give 2088 / 2 - 540 = 504.
            offsetY = (screenHeight + adHeight) / 2 - ((height * imageScale) / 2);

            // No frame: the photo is laid out on its own with the same width-or-height rule, so
            // imageMatrix matches imageScale and the offsets computed above.
            if (selectedFrameIndex == -1) {
                if (imageMatrix == null) {
                    imageMatrix = new Matrix();
                }
                imageMatrix.reset();

                float displayScale;
                float translateX;
                float translateY;

                if (isBitmapFitting(baseBitmap)) {
                    displayScale = maxWidth / baseBitmap.getWidth();
                    translateX = (int) ((screenWidth - viewWidth) / 2);

                } else {
                    displayScale = availableHeight / baseBitmap.getHeight();

                    translateX = screenWidth / 2f - ((baseBitmap.getWidth() * displayScale) / 2);
                }

                translateY = (screenHeight + adHeight) / 2 - ((baseBitmap.getHeight() * displayScale) / 2);

                imageMatrix.postScale(displayScale, displayScale);
                imageMatrix.postTranslate(translateX, translateY);
            } else {
                if (imageMatrix == null) {
                    imageMatrix = new Matrix();
                }
                // With a frame the photo is first scaled by fit in frame pixels; imageScale and
                // the centring shift are added below.
                imageMatrix.reset();
                imageMatrix.postScale(fit, fit);
            }

            // Shift that centres the fitted photo on the mask, in frame pixels. With the example
            // above X is 0 and Y is -(1200 - 800) / 2 = -200.
            float overlayTranslateX = -(fit * baseBitmap.getWidth() - maskWidth) / 2;
            float overlayTranslateY = -(fit * baseBitmap.getHeight() - maskHeight) / 2;

            // overlayMatrix and maskMatrix are new objects on each reset, so a reference kept from
            // before no longer follows the layout.
            overlayMatrix = new Matrix();
            overlayMatrix.reset();
            overlayMatrix.postScale(imageScale, imageScale);
            overlayMatrix.postTranslate(offsetX, offsetY);
            maskMatrix = new Matrix();
            maskMatrix.reset();
            maskMatrix.postScale(imageScale, imageScale);
            if (selectedFrameIndex != -1) {
                // Scaling comes before the translation below, so that shift is in screen pixels
                // and the centring terms are multiplied by imageScale.
                imageMatrix.postScale(imageScale, imageScale);

            }
            maskMatrix.postTranslate(offsetX, offsetY);

            if (selectedFrameIndex != -1) {
                imageMatrix.postTranslate(overlayTranslateX * imageScale + offsetX, overlayTranslateY * imageScale + offsetY);
                // maskBounds becomes the mask's on-screen rectangle, which onTouchEvent tests to
                // accept drags.
                maskBounds.set(0, 0, maskBitmap.getWidth(),
                        maskBitmap.getHeight());
                maskMatrix.mapRect(maskBounds);
            }

            Matrix combined = getCombinedMatrix();
            applyMatrixToStickers(combined);
            // matrixValues is refreshed only here; ScaleListener reads its scale entry.
            imageMatrix.getValues(matrixValues);
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawImage(canvas);
        }

        /**
         * exportImage calls this too, with a canvas whose matrix maps screen pixels into the
         * output, so everything here is drawn in screen coordinates.
         */
        private void drawImage(Canvas canvas) {
            if (selectedFrameIndex != -1) {
                canvasBounds.set(0, 0, screenWidth,
                        screenHeight);
                if (maskBitmap != null && !maskBitmap.isRecycled()) {
                    // The layer isolates the mask and the photo, so SRC_IN combines only those two
                    // and not what lies under the view; restoreToCount composites the layer back
                    // before the overlay is drawn on top.
                    final int sc = canvas.saveLayer(canvasBounds, null,
                            Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                    canvas.drawBitmap(maskBitmap, maskMatrix, overlayPaint);
                    if (baseBitmap != null && !baseBitmap.isRecycled()) {

                        if (filteredBitmap != null && !filteredBitmap.isRecycled()
                                && (bitmapMode == 0 || bitmapMode == 2)) {
                            canvas.drawBitmap(filteredBitmap, imageMatrix, maskPaint);
                        } else {
                            canvas.drawBitmap(baseBitmap, imageMatrix, maskPaint);
                        }

                    }
                    canvas.restoreToCount(sc);
                }

                // The frame overlay is drawn last with imagePaint, whose alpha the foreground seek
                // bar sets.
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    canvas.drawBitmap(overlayBitmap, overlayMatrix,
                            imagePaint);
                }
            } else {
                if (baseBitmap != null && !baseBitmap.isRecycled()) {
                    if (filteredBitmap != null && !filteredBitmap.isRecycled()
                            && (bitmapMode == 0 || bitmapMode == 2)) {
                        canvas.drawBitmap(filteredBitmap, imageMatrix, imagePaint);
                    } else {
                        canvas.drawBitmap(baseBitmap, imageMatrix, imagePaint);
                    }
                }
            }
            if (showGuides) {
                // The guides are mapped through imageMatrix, so they turn and scale with the
                // photo.
                guideH.transform(imageMatrix, transformedGuideH);
                guideV.transform(imageMatrix, transformedGuideV);

                canvas.drawPath(transformedGuideH, guidePaint);
                canvas.drawPath(transformedGuideV, guidePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Returns true only when a frame is set. Without one it returns false, so under normal
            // dispatch the view gets no further events of a gesture after ACTION_DOWN.
            boolean handled = false;

            // Let the ScaleGestureDetector inspect all events.
            scaleDetector.onTouchEvent(ev);
            // Both detectors see the event before the drag logic; their listeners change
            // imageMatrix directly.
            rotationGesture.onTouchEvent(ev);

            final int action = ev.getAction();
            // Only a framed photo can be dragged; without a frame none of the cases below run.
            if (selectedFrameIndex != -1) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        final float x = ev.getX();
                        final float y = ev.getY();

                        // Remember where we started (for dragging)
                        lastTouchX = x;
                        lastTouchY = y;
                        // Save the ID of this pointer (for dragging)
                        activePointerId = ev.getPointerId(0);

                        // check if we are in the mask area
                        // this allows the user to touch outside of the mask area
                        // and not interfere
                        if (x >= maskBounds.left && x <= maskBounds.right) {
                            if (y >= maskBounds.top
                                    && y <= maskBounds.bottom) {
                                isOutsideMask = false;
                            } else {
                                isOutsideMask = true;
                            }
                        } else {
                            isOutsideMask = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // Ends the drag and hides the guides.
                        activePointerId = -1;
                        showGuides = false;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting a second finger ends the twist, so the next one starts again
                        // from 0.
                        rotation = 0f;
                        showGuides = false;
                        // The pointer index is packed into the action bits and shifted out here.
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = ev.getPointerId(pointerIndex);
                        if (pointerId == activePointerId) {
                            // This was our active pointer going up. Choose
                            // a new active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1
                                    : 0;
                            // Only two pointers are considered: whichever of index 0 and 1 was not
                            // lifted takes over.
                            lastTouchX = ev.getX(newPointerIndex);
                            lastTouchY = ev.getY(newPointerIndex);
                            activePointerId = ev.getPointerId(newPointerIndex);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        activePointerId = -1;
                        showGuides = false;
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        // Only move if we aren't touching outside the mask
                        if (isOutsideMask) {
                            // do not need to do the rest of this method
                            return false;
                        }

                        // Find the index of the active pointer and fetch its
                        // position
                        final int activePointerIndex = ev
                                .findPointerIndex(activePointerId);
                        final float x = ev.getX(activePointerIndex);
                        final float y = ev.getY(activePointerIndex);

                        // Moves by the distance since the last event, so the photo follows the
                        // finger without jumping.
                        final float dx = x - lastTouchX;
                        final float dy = y - lastTouchY;

                        imageMatrix.postTranslate(dx, dy);
                        updateImageRect();

                        lastTouchX = x;
                        lastTouchY = y;
                        invalidate();
                        break;
                    }
                }
                // After any framed event the stickers are re-placed against imageMatrix; a move
                // that began outside the mask returns before this.
                Matrix combined = getCombinedMatrix();
                applyMatrixToStickers(combined);
                this.postInvalidate();
                handled = true;
            }
            return handled;
        }

        /**
         * Centre of the mask on screen, used as the pinch pivot; it reads maskBitmap and
         * maskMatrix, which are set once a frame has been applied. The shared maskCenter array is
         * overwritten on each call.
         */
        float[] getMaskCenter() {
            maskCenter[0] = (float) maskBitmap.getWidth() / 2;
            maskCenter[1] = (float) maskBitmap.getHeight() / 2;
            maskMatrix.mapPoints(maskCenter);
            return maskCenter;
        }

        /**
         * Set the bounds of the image being moved within the mask.
         */
        private void updateImageRect() {
            // transformedBounds becomes the photo's screen rectangle and originalBounds its size
            // in photo pixels; then the stickers are re-placed.
            transformedBounds.set(0, 0, baseBitmap.getWidth(),
                    baseBitmap.getHeight());
            imageMatrix.mapRect(transformedBounds);

            originalBounds.set(0, 0, baseBitmap.getWidth(),
                    baseBitmap.getHeight());

            Matrix matrix = getCombinedMatrix();
            applyMatrixToStickers(matrix);
        }

        /**
         * Save the current bitmap to the phone's storage. Returns null when the file can't be
         * written.
         */
        private String exportImage() {

            boolean hasTransparency = false;
            // This local maxSize, not the activity field, bounds the output's longer side.
            int maxSize = AppUtils.estimateMaxBitmapSize(context, maxDimension);
            Canvas canvas;

            Bitmap backgroundBitmap = null;

            Matrix combined = new Matrix();

            float left;
            float top;
            float scale;

            // No frame: the output covers the photo's on-screen rectangle, recomputed with the
            // same rule as resetImage.
            if (selectedFrameIndex == -1) {
                float displayScale;
                float bitmapWidth = baseBitmap.getWidth(), bitmapHeight = baseBitmap.getHeight();

                if (isBitmapFitting(baseBitmap)) {
                    displayScale = maxWidth / baseBitmap.getWidth();
                    left = (int) ((screenWidth - viewWidth) / 2);
                } else {
                    displayScale = availableHeight / baseBitmap.getHeight();

                    left = screenWidth / 2f - ((baseBitmap.getWidth() * displayScale) / 2);
                }

                top = (screenHeight + adHeight) / 2 - ((baseBitmap.getHeight() * displayScale) / 2);

                int width = (int) (bitmapWidth * displayScale), height = (int) (displayScale * bitmapHeight);

                // Scale so the longer side reaches maxSize. Example: a photo shown at 1000x500
                // with maxSize 1500 gives scale 1.5 and a 1500x750 bitmap. A size that rounds to 0
                // falls back to the on-screen size.
                scale = (float) maxSize / Math.max(height, width);
                int finalWidth = (int) (width * scale);
                int finalHeight = (int) (height * scale);

                backgroundBitmap = Bitmap.createBitmap(finalWidth > 0 ? finalWidth : width,
                        finalHeight > 0 ? finalHeight : height, Bitmap.Config.ARGB_8888);

                canvas = new Canvas(backgroundBitmap);

                Matrix matrix = new Matrix();
                matrix.reset();
                // The canvas first moves the rectangle's corner to the origin and then scales, so
                // drawing done in screen pixels fills the output.
                matrix.postTranslate(-left, -top);
                matrix.postScale(scale, scale);
                canvas.setMatrix(matrix);

            } else {
                // With a frame the output is the overlay's on-screen rectangle, whose corner is at
                // offsetX and offsetY.
                left = offsetX;
                top = offsetY;
                float overlayWidth = overlayBitmap.getWidth(), overlayHeight = overlayBitmap.getHeight();

                int width = (int) (overlayWidth * imageScale);
                int height = (int) (overlayHeight * imageScale);

                scale = (float) maxSize / Math.max(height, width);
                int finalWidth = (int) (width * scale);
                int finalHeight = (int) (height * scale);

                backgroundBitmap = Bitmap.createBitmap(finalWidth > 0 ? finalWidth : width,
                        finalHeight > 0 ? finalHeight : height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(backgroundBitmap);

                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.postTranslate(-left, -top);
                matrix.postScale(scale, scale);
                canvas.setMatrix(matrix);
            }
            // Draws the photo, mask and frame through the canvas matrix set above, reusing the
            // on-screen drawing code.
            drawImage(canvas);

            // Stickers and text are drawn from their data rather than as views, each with its own
            // matrix followed by the same shift and scale.
            for (int i = 0; i < stickerContainer.getChildCount(); i++) {
                combined.reset();
                View child = stickerContainer.getChildAt(i);
                if (child instanceof StickerView) {
                    StickerView stickerView = (StickerView) child;
                    StickerData data = stickerView.getStickerData();
                    combined.set(data.getViewMatrix());
                    combined.postTranslate(-left, -top);
                    combined.postScale(scale, scale);
                    canvas.setMatrix(combined);
                    if (stickerView.stickerBitmap != null && !stickerView.stickerBitmap.isRecycled()) {
                        canvas.drawBitmap(stickerView.stickerBitmap, data.xOffset, data.yOffset,
                                stickerView.paint);
                    }
                } else if (child instanceof TextStickerView) {
                    TextData textData = ((TextStickerView) child)
                            .getTextData();
                    // For an identity matrix the just-reset combined matrix, also identity, is
                    // used as it is.
                    if (!textData.hasIdentityMatrix()) {
                        combined.set(textData.getViewMatrix());
                    }
                    combined.postTranslate(-left, -top);
                    combined.postScale(scale, scale);
                    canvas.setMatrix(combined);
                    TextOverlayHelper.drawText(canvas, textData, screenWidth);
                }
            }

            // editorView is this same view; any paint alpha below 255 marks the output as
            // translucent, which selects the PNG name and format.
            if (editorView.imagePaint.getAlpha() < 255
                    || editorView.overlayPaint.getAlpha() < 255) {
                hasTransparency = true;
            }
            // The name joins the external storage root, the directory string and the current time
            // in milliseconds, so saves made in different milliseconds get different files.
            String destinationPath = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory) + String.valueOf(System.currentTimeMillis()) + (hasTransparency ? ".png"
                    : ".jpg");

            // Creates the folder if it is missing; if that fails, opening the stream fails with
            // FileNotFoundException below.
            new File(destinationPath).getParentFile().mkdirs();

            try {
                FileOutputStream outputStream = new FileOutputStream(destinationPath);

                if (hasTransparency) {
                    // important to compress to PNG to keep the alpha layer
                    backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } else {
                    // jpeg for smaller size
                    backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
                outputStream.flush();
                outputStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A null path makes SaveImageTask show its error toast and open nothing.
                destinationPath = null;
            } catch (IOException e) {
                e.printStackTrace();
                destinationPath = null;
            }

            // The output bitmap is only needed for the write, so it is freed whether or not the
            // write worked.
            backgroundBitmap.recycle();
            return destinationPath;
        }

        /**
         * The ScaleListener class allows pinch-to-zoom for resizing of the image within the mask
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each event's factor is clamped to 0.1..5 and applied around the mask's screen
                // centre; both branches below do the same.
                float scale = detector.getScaleFactor();

                float[] maskCenter;

                if (detector.isInProgress()) {
                    maskCenter = getMaskCenter();
                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    imageMatrix.postScale(scale, scale,
                            maskCenter[0], maskCenter[1]);
                } else {
                    maskCenter = getMaskCenter();
                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    imageMatrix.postScale(scale, scale,
                            maskCenter[0], maskCenter[1]);
                }

                // make sure we don't go too small
                float currentScale = matrixValues[Matrix.MSCALE_X];
                // currentScale comes from matrixValues, which resetImage fills; when it is below
                // minScale the matrix is scaled back up by the ratio. Example: a value of 0.04
                // gives a factor of 0.05 / 0.04 = 1.25.
                if (currentScale < minScale) {
                    imageMatrix.postScale(minScale / currentScale, minScale
                            / currentScale, maskCenter[0], maskCenter[1]);
                }

                // Updates the photo's bounds and re-places the stickers after the change.
                updateImageRect();
                invalidate();

                return true;
            }
        }
    }

}
