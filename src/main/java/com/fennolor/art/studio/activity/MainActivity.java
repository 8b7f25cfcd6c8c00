/*
 * Runs the main screen, where the user picks a sticker, a frame pack item or a default frame and
 * then a photo, which is handed to FrameEditorActivity together with that choice. Click handlers
 * write the choice into the selected* fields, always after resetSelection, and then open the
 * gallery. When a gallery result arrives, ImageSource loads it, and its ready callback calls
 * startEditorActivity, which copies the fields into intent extras and clears them again. Pack
 * lists come from AppData.packData; if that is incomplete at creation, a receiver waits for a
 * status broadcast before building them. The screen also holds banner and interstitial ads,
 * storage permission checks, shop and rating links, the update dialog and a double-press exit on
 * back.
 */
package com.fennolor.art.studio.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cas2.snowfall.photo.frames2018.R;

import com.airbnb.lottie.LottieAnimationView;
import com.fennolor.art.studio.adapter.StickerListAdapter;
import com.fennolor.art.studio.config.FrameDefaults;
import com.fennolor.art.studio.sticker.StickerSetCatalog;
import com.fennolor.art.studio.filter.DismissablePanel;
import com.fennolor.art.studio.filter.ThumbnailPreviewFragment;
import com.fennolor.art.studio.helper.AdUnitIds;
import com.fennolor.art.studio.helper.FragmentNavigator;
import com.fennolor.art.studio.helper.ImageDecoder;
import com.fennolor.art.studio.helper.media.ImageSource;
import com.fennolor.art.studio.helper.ads.InterstitialAdHelper;
import com.fennolor.art.studio.model.FrameClickListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.service.StatusService;
import com.fennolor.art.studio.widget.SpacingItemDecoration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import java.io.File;
import java.util.List;

/**
 * Of the FrameClickListener callbacks, only onItemSelected does anything; it reads fromFrameList
 * as last set by showThumbnailPanel.
 */
public class MainActivity extends AppCompatActivity implements FrameClickListener {

    private final boolean debugEnabled = true;
    private final boolean adsEnabled = true;
    /**
     * Set true by the first back press that reaches the exit branch and reset 2000 ms later; a
     * second press inside that window finishes the activity.
     */
    boolean exitPending = false;
    /**
     * Created and registered only when pack data was incomplete in onCreate, so it stays null
     * otherwise; onDestroy unregisters it only when it is non-null.
     */
    private StatusReceiver statusReceiver;
    /**
     * Holds the image being loaded; its imagePath is what startEditorActivity sends, and for
     * camera captures onActivityResult sets it directly.
     */
    private ImageSource photoSession;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    private String selectedSticker;

    private String selectedFramePack;
    /**
     * Every gallery pick uses this code, and onActivityResult routes results back to photoSession
     * by it.
     */
    private int galleryRequestCode = 123;
    /**
     * The value -1 in this and the next two fields means nothing is selected; resetSelection
     * restores it.
     */
    private int selectedStickerPos = -1;
    /**
     * The values assigned in this class are -1 for none, 0 for a default frame, 2 for a pack
     * frame, -2 for the edit button and -3 for the open button or onButtonClick; the value is
     * always sent to the editor.
     */
    private int selectedFrameType = -1;
    private int selectedFramePosition = -1;

    /**
     * Records which list the thumbnail panel was opened from, so a later onItemSelected knows
     * whether the picked path is a frame pack or a sticker.
     */
    private boolean fromFrameList;

    private Handler backHandler;
    @Override
    public void onItemSelected(StickerItem item, int index) {
        resetSelection();
        if (item.getType() == 1) {
            return;
        }
        if (fromFrameList) {
            selectedFrameType = 2;
            selectedFramePack = item.getPath();
        } else {
            selectedSticker = item.getPath();
        }
        pickImage(galleryRequestCode);
    }

    @Override
    public void onPathChanged(String path) {

    }

    @Override
    public void onItemIndexChanged(int index) {

    }

    // Receives the status of the pack data loading
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which matches neither branch, so the broadcast is ignored;
            // 1 means pack data is ready and the lists are built.
            int status = intent.getIntExtra("status", -1);
            if (status == 1) {
                populateLists();
            } else if (status == 2) {
                clearPreview();
            }
        }
    }

    /**
     * Registered only in initPhotoSession, it turns the session's ready signal into an editor
     * launch, by which time the selection fields still hold the user's choice.
     */
    class SessionListener implements ImageSource.ImageSourceListener {
        @Override
        public void onReady() {
            launchEditor();
        }
    }

    private void launchEditor() {
        startEditorActivity();
    }

    protected void startEditorActivity() {
        // The bitmap size limit is computed here from the screen with a 1500 base and passed as
        // MAX_SIZE, so the editor decodes within it; the camera path checks the file with the same
        // call.
        int maxBitmapSizeOnScreen = AppUtils.estimateMaxBitmapSize(this,1, 1500.0F);
        Intent frameActivity = new Intent(getApplicationContext(), FrameEditorActivity.class);
        frameActivity.putExtra("selectedImagePath", photoSession.imagePath);
        frameActivity.putExtra("isSession",false);
        frameActivity.putExtra("MAX_SIZE",maxBitmapSizeOnScreen);
        // Sticker extras are added only when a sticker was chosen, and frame extras only when a
        // pack path is set. With the default frame, for example, the pack is "_default_frame" and
        // selectedFrameRes carries the list position.
        if (selectedSticker != null) {
            frameActivity.putExtra("selectedSticker", selectedSticker);
            frameActivity.putExtra("selectedStickerPos", selectedStickerPos);

        }
        if (selectedFramePack != null) {
            frameActivity.putExtra("selectedPackFrame", selectedFramePack);
            frameActivity.putExtra("selectedFrameRes", selectedFramePosition);
        }
        frameActivity.putExtra("selectedFrameType",selectedFrameType);
        AppUtils.initialize(this);
        startActivityForResult(frameActivity, 45);
        // Clearing happens after the extras are copied, so the next pick starts empty while the
        // editor already holds this choice.
        resetSelection();
    }

    /**
     * Every selection path calls this first, so a sticker from an earlier choice cannot travel
     * along with a new frame or the reverse.
     */
    private void resetSelection() {
        selectedSticker = null;
        selectedFramePosition = -1;
        selectedFramePack = null;
        selectedStickerPos = -1;
        selectedFrameType = -1;
    }

    private void clearPreview() {
    }


    /**
     * Does nothing while a forced update is pending (pendingAction 2), so the forced dialog stays
     * the only action. The lists are built only when there is a network and both sticker and frame
     * packs are loaded; otherwise only the sponsored label is hidden.
     */
    private void populateLists() {
        if (AppData.pendingAction != 2) {
            RecyclerView stickerList = (RecyclerView) findViewById(R.id.rcv_main_sticker_list);
            RecyclerView frameList = (RecyclerView) findViewById(R.id.rcv_main_frame_list);
            if (AppUtils.isNetworkAvailable(this) && AppData.packData != null && AppData.packData.getStickerPacks() != null && AppData.packData.getFramePacks() != null) {
                findViewById(R.id.txt_main_sticker_pack_title).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_main_frame_title).setVisibility(View.VISIBLE);
                stickerList.setVisibility(View.VISIBLE);
                frameList.setVisibility(View.VISIBLE);
                LinearLayoutManager stickerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

                int stickerListSpacing = (int) getResources().getDimension(R.dimen.sticker_gllery_grid_item_layout_padding);
                // Both lists show only the items AppUtils.filterVisibleItems keeps from the pack
                // data, and the click handlers index into these filtered lists.
                final List<StickerItem> stickerItems = AppUtils.filterVisibleItems(AppData.packData.getStickerPacks());
                stickerList.setLayoutManager(stickerLayoutManager);
                stickerList.addItemDecoration(new SpacingItemDecoration(stickerListSpacing, 1));
                StickerListAdapter stickerAdapter = new StickerListAdapter(stickerItems, this, R.layout.item_sticker_main);
                stickerAdapter.setHeaderVisible(true);
                stickerAdapter.setOnItemClickListener(new StickerListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(StickerItem stickerItem, int position) {
                        resetSelection();
                        if (stickerItem.getType() == 1) {
                            showThumbnailPanel(stickerItems, position, false);
                        } else {
                            selectedSticker = stickerItem.getPath();
                            pickImage(galleryRequestCode);
                        }
                    }
                });
                // The more button, which opens the sticker shop, appears only when the filtered
                // list has at least 16 items; with 15 there is none.
                if (stickerItems.size() >= 16) {
                    stickerAdapter.setShowMoreButton(true);
                    stickerAdapter.setOnMoreClickListener(new StickerListAdapter.OnMoreClickListener() {
                        @Override
                        public void onMoreClick(StickerItem stickerItem) {
                            openShop(false);
                        }
                    });
                }
                stickerList.setAdapter(stickerAdapter);

                // Built like the sticker list, but a direct pick sets frame type 2 with the pack
                // path, and the more button opens the frame shop.
                final List<StickerItem> frameItems = AppUtils.filterVisibleItems(AppData.packData.getFramePacks());
                int frameListPadding = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
                LinearLayoutManager frameLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

                frameList.setLayoutManager(frameLayoutManager);
                frameList.addItemDecoration(new SpacingItemDecoration(frameListPadding, 1));
                StickerListAdapter frameAdapter = new StickerListAdapter(frameItems, this, R.layout.item_frame_main);
                frameAdapter.setHeaderVisible(true);
                frameAdapter.setOnItemClickListener(new StickerListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(StickerItem stickerItem, int position) {
                        resetSelection();
                        if (stickerItem.getType() == 1) {
                            showThumbnailPanel(frameItems, position, true);
                        } else {
                            selectedFrameType = 2;
                            selectedFramePack = stickerItem.getPath();
                            pickImage(galleryRequestCode);
                        }
                    }
                });
                if (frameItems.size() >= 16) {
                    frameAdapter.setShowMoreButton(true);
                    frameAdapter.setOnMoreClickListener(new StickerListAdapter.OnMoreClickListener() {
                        @Override
                        public void onMoreClick(StickerItem stickerItem) {
                            openShop(true);
                        }
                    });
                }
                frameList.setAdapter(frameAdapter);
            } else {
                TextView txtSponsored = (TextView) findViewById(R.id.txt_main_sponsored);
                txtSponsored.setVisibility(View.GONE);
            }

            // Scrolls the parallax view back to the top 600 ms later on the main looper; if the
            // view is not found, nothing happens.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                public void run() {
                    ParallaxScrollView mainScrollView = (ParallaxScrollView) findViewById(R.id.psv_main_scroll);
                    if (mainScrollView != null) {
                        mainScrollView.scrollTo(0, 0);
                    }
                }
            };
            handler.postDelayed(r, 600);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // If any part of the pack data is missing, list building waits for a StatusService
        // broadcast; otherwise the lists are built at once.
        if (AppData.packData == null || AppData.packData.getStickerPacks() == null  || AppData.packData.getFramePacks() == null ) {
            IntentFilter filter = new IntentFilter(StatusService.ACTION_RESPONSE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            statusReceiver = new StatusReceiver();
            registerReceiver(statusReceiver, filter);
        } else {
            populateLists();
        }
        // The session must exist before any gallery result arrives, since onActivityResult feeds
        // it; it also re-creates it if it is null.
        initPhotoSession();


        // Loaded here so that InterstitialAdHelper can show it before the camera, edit and open
        // actions, which all proceed in onAdClosed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdUnitIds.getInterstitialAdUnitId(this));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);


        // A medium rectangle banner is created in code and added to the sponsored container; the
        // offline branch below hides that container.
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(AdUnitIds.getBannerAdUnitId(this));
        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
        bannerAd.setAdSize(adSize);
        FrameLayout frameLayoutAd = (FrameLayout) findViewById(R.id.fml_main_sponsored);
        frameLayoutAd.addView(bannerAd);
        final AdRequest adRequestBanner = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequestBanner);

        int frameListPadding = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
        // The favourite list is built from FrameDefaults.defaultFrames whether or not pack data or
        // a network is present.
        StickerListAdapter favouriteFrameAdapter = new StickerListAdapter (FrameDefaults.defaultFrames,this, R.layout.item_frame_main);
        favouriteFrameAdapter.setHeaderVisible(true);
        favouriteFrameAdapter.setOnItemClickListener(new StickerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickerItem stickerItem, int position) {
                resetSelection();

                // When the catalog names a default sticker, a favourite click chooses that
                // sticker, with the clicked position as selectedStickerPos. Otherwise it chooses a
                // default frame: type 0, the pack "_default_frame" and the position as
                // selectedFramePosition.
                if (StickerSetCatalog.defaultSticker != null && !StickerSetCatalog.defaultSticker.equals("")) {
                    selectedSticker = StickerSetCatalog.defaultSticker;
                    selectedStickerPos = position;
                    pickImage(galleryRequestCode);
                } else {
                    selectedFramePosition = position;
                    selectedFrameType = 0;
                    selectedFramePack = "_default_frame";
                    pickImage(galleryRequestCode);
                }
            }
        });

        LinearLayoutManager favoriteFrameListLayoutMgr = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView favoriteFrameList = (RecyclerView) findViewById(R.id.rcv_main_favorite_list);
        favoriteFrameList.setLayoutManager(favoriteFrameListLayoutMgr);
        favoriteFrameList.addItemDecoration(new SpacingItemDecoration(frameListPadding, 1));
        favoriteFrameList.setAdapter(favouriteFrameAdapter);

        findViewById(R.id.rlt_main_btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
            }
        });

        findViewById(R.id.rlt_main_btn_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShop(false);
            }
        });

        ImageButton imbCameraEditor = (ImageButton) findViewById(R.id.imb_main_camera_editor);
        imbCameraEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera opens only after the interstitial callback fires, and the camera
                // request code doubles as the permission request code.
                InterstitialAdHelper.showAd(new InterstitialAdHelper.AdCallback() {
                    @Override
                    public void onAdClosed() {
                        openCamera(CAPTURE_CAMERA_REQUEST_CODE);
                    }
                }, interstitialAd, MainActivity.this,"");
            }
        });

        ImageView imvCollection = (ImageView) findViewById(R.id.imv_main_btn_collection);
        imvCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCollection();
            }
        });

        LinearLayout lltEditButton = (LinearLayout) findViewById(R.id.ll_main_edit_button);
        lltEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InterstitialAdHelper.showAd(new InterstitialAdHelper.AdCallback() {
                    @Override
                    public void onAdClosed() {
                        resetSelection();
                        // Frame type -2 tells the editor the photo was opened with no sticker or
                        // frame chosen.
                        selectedFrameType = -2;
                        pickImage(galleryRequestCode);
                    }
                }, interstitialAd, MainActivity.this,"");
            }
        });

        // When offline, the ad area is replaced by a looping animation and a message, and the
        // screen is scrolled back to the top after the same 600 ms delay used in populateLists.
        if (!AppUtils.isNetworkAvailable(this)) {
            TextView txtSponsored = (TextView) findViewById(R.id.txt_main_sponsored);
            txtSponsored.setVisibility(View.GONE);
            frameLayoutAd.setVisibility(View.GONE);
            LottieAnimationView lavNoInternetConnection = (LottieAnimationView) findViewById(R.id.lav_main_no_internet_connect);
            lavNoInternetConnection.setVisibility(View.VISIBLE);
            lavNoInternetConnection.setAnimation("no.json");
            lavNoInternetConnection.loop(true);
            lavNoInternetConnection.playAnimation();
            TextView txtNoInternetConnection = (TextView) findViewById(R.id.txt_main_no_internet_connect);
            txtNoInternetConnection.setVisibility(View.VISIBLE);

            Handler handler = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                public void run() {
                    ParallaxScrollView mainScrollView = (ParallaxScrollView) findViewById(R.id.psv_main_scroll);
                    if (mainScrollView != null) {
                        mainScrollView.scrollTo(0, 0);
                    }
                }
            };
            handler.postDelayed(r, 600);
        }

        // A launch intent carrying openButton true skips the main screen choice and opens the
        // gallery at once with frame type -3, without an interstitial.
        if (getIntent() != null && getIntent().getBooleanExtra("openButton", false)) {
            resetSelection();
            selectedFrameType = -3;
            pickImage(galleryRequestCode);
        }
        // 2: update is required, 1: update is recommended once
        if (AppData.pendingAction == 2) {
            showUpdateDialog(true);
        } else if (AppData.pendingAction == 1) {
            // A recommended update is shown once: pendingAction is set to 0 first, so a later
            // onCreate does not show it again. A forced update keeps 2, so every creation shows it
            // and populateLists stays inert.
            AppData.pendingAction = 0;
            showUpdateDialog(false);
        }
    }


    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 114;


    /**
     * Each call replaces the session and its listener, so any image loaded through a previous
     * instance is dropped.
     */
    public void initPhotoSession() {
        photoSession = new ImageSource(this);
        photoSession.setListener(new SessionListener());
    }

    public void openCollection() {
        // From Android M on, the collection opens only when write storage permission is already
        // held; otherwise this call only starts the permission flow and returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE)) {
                FragmentNavigator.showCollection(this, getGalleryContainerId(), interstitialAd, true);
            }

        } else {
            FragmentNavigator.showCollection(this, getGalleryContainerId(), interstitialAd, true);
        }
    }

    protected int getGalleryContainerId() {
        return R.id.fml_main_gallery_fragment_container;
    }

    public static final int CAPTURE_CAMERA_REQUEST_CODE = 54;

    public void openCamera(int cameraRequestCode) {
        boolean canOpenCamera = true;
        // Below Android M, storage permission is granted at install, so the check is skipped. Any
        // exception from building or starting the capture intent is reported as having no camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canOpenCamera = checkStoragePermission(cameraRequestCode);
        }
        if (canOpenCamera) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri outputFileUri = getCaptureUri();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(intent, cameraRequestCode);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.photo_activity_no_camera), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when permission is already held. Otherwise it returns false after either
     * showing the rationale dialog (when the platform says one is due) or requesting permission
     * directly, in both cases under the given request code, for example 54 from the camera button.
     */
    public boolean checkStoragePermission(final int requestCode) {
        boolean ret = true;
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ret = false;
                showPermissionRationale(requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                ret = false;
            }
        }
        return ret;
    }

    public void showPermissionRationale(final int requestCode) {
        // The dialog cannot be cancelled, so the user must press OK, which issues the permission
        // request with the same code the caller passed.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.permission_education_title)
                .setMessage(R.string.permission_education_message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                }).show();
    }

    private Uri getCaptureUri() {
        // A fixed path is used so that onActivityResult can rebuild the same Uri to find the
        // capture; each new capture overwrites the previous file.
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic.jpg"));
    }

    @Override
    public void onBackPressed() {
        // Back closes the visible thumbnail preview first, then a showing dismissable panel, and
        // only when neither is up does it count toward exit.
        ThumbnailPreviewFragment thumbnailPreviewFragment = FragmentNavigator.findThumbnailPreview(MainActivity.this);
        DismissablePanel dismissablePanel = FragmentNavigator.findDismissablePanel(MainActivity.this);
        if (thumbnailPreviewFragment != null && thumbnailPreviewFragment.isVisible()) {
            thumbnailPreviewFragment.dismiss();
        } else if (dismissablePanel != null && dismissablePanel.isShowing()) {
            dismissablePanel.dismiss();
        } else {
            if (exitPending) {
                finish();
            } else {
                exitPending = true;
                Toast.makeText(this, R.string.save_image_lib_press_back, Toast.LENGTH_SHORT).show();
                // For example, presses at 0 s and 1.5 s finish the activity, while presses at 0 s
                // and 2.5 s only show the toast again, because the flag was reset at 2 s.
                backHandler = new Handler();
                backHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }


    private void showThumbnailPanel(List<StickerItem> stickerItems, int position, boolean fromFrameList) {
        // Stored before the preview is shown, because the choice made in it comes back later
        // through onItemSelected without the list.
        this.fromFrameList = fromFrameList;
        FragmentNavigator.showThumbnailPreview(this, R.id.fml_main_thumb_fragment, stickerItems, position, fromFrameList);
    }


    /**
     * Two separate codes let onActivityResult tell a sticker shop result (2911) from a frame shop
     * result (3011), since both return the same extra.
     */
    private static final int SHOP_ACTIVITY_REQUEST_CODE = 2911;
    private static final int SHOP_FRAME_ACTIVITY_REQUEST_CODE = 3011;

    /**
     * The shop needs a network connection and loaded sticker packs, even when opened for frames.
     * The frame shop returns under SHOP_FRAME_ACTIVITY_REQUEST_CODE.
     */
    private void openShop(boolean shopForFrame) {
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        } else if (AppData.packData == null || AppData.packData.getStickerPacks() == null) {
            Toast.makeText(this, getString(R.string.wait_for_data), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, ShopActivity.class);
            if (shopForFrame) {
                intent.putExtra("is_frame_shop", true);
            } else {
                intent.putExtra("is_frame_shop", false);
            }
            // The is_frame_shop extra is always set, to true or false, matching the request code
            // chosen on this line.
            startActivityForResult(intent, shopForFrame ? SHOP_FRAME_ACTIVITY_REQUEST_CODE : SHOP_ACTIVITY_REQUEST_CODE);
        }
    }


    /**
     * Tries the store app's market scheme first; if no app handles it, it tries the web store
     * page, and if that also fails it shows a toast. The update dialog reuses this method.
     */
    void rateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(rateIntent);
            } catch (Exception ex) {
                Toast.makeText(this, "Can't open browser to go to store", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * The dialog cannot be cancelled. Update opens the store page and, when the update is forced,
     * finishes the activity; the negative button exists only for an optional update and just
     * closes the dialog.
     */
    private void showUpdateDialog(final boolean forceUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.update_app_title));
        builder.setMessage(getString(R.string.update_app_message));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.update,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateApp();
                        dialog.cancel();
                        if (forceUpdate) {
                            finish();
                        }
                    }
                });
        if (!forceUpdate) {
            builder.setNegativeButton(R.string.negative_dialog_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
        builder.show();
    }

    /**
     * Follows the same path as the edit button, interstitial first and then the gallery, but marks
     * the selection with frame type -3.
     */
    public void onButtonClick(View view) {
        InterstitialAdHelper.showAd(new InterstitialAdHelper.AdCallback() {
            @Override
            public void onAdClosed() {
                resetSelection();
                selectedFrameType = -3;
                pickImage(galleryRequestCode);
            }
        }, interstitialAd, this,"");
    }


    /**
     * Any app that returns image content can answer, through a chooser; if none can be started, a
     * toast is shown and nothing is selected.
     */
    public void pickImage(int requestCode) {
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Makes sure a session exists before any branch below writes to it or reads it.
        if (photoSession == null) {
            initPhotoSession();
        }
        if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {
                // Only a successful gallery result loads the image; the editor then starts from
                // SessionListener.onReady with the selection still set. A cancelled pick leaves
                // the selection as it was.
                photoSession.loadFromIntent(data);
            }
        } else if (requestCode == CAPTURE_CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The camera wrote to the fixed capture file, so its path is rebuilt from
                // getCaptureUri. The file is decoded at the editor's size limit only to check that
                // it is readable; if decoding returns null, the editor is not started.
                Uri imageUri = getCaptureUri();
                photoSession.imagePath = imageUri.getPath();
                if (photoSession.imagePath != null && ImageDecoder.decodeFile(new File(photoSession.imagePath), AppUtils.estimateMaxBitmapSize(this, 1, 1500.0F)) != null) {
                    startEditorActivity();
                }
            }
        } else if (requestCode == SHOP_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The sticker shop returns the chosen path in is_use_sticker; a missing or
                    // empty value is ignored, and otherwise it becomes the sticker and the gallery
                    // opens.
                    String stickerPath = data.getStringExtra("is_use_sticker");
                    if (stickerPath != null && !stickerPath.equals("")) {
                        resetSelection();
                        selectedSticker = stickerPath;
                        pickImage(galleryRequestCode);
                    }
                }
            }
        } else if (requestCode == SHOP_FRAME_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The frame shop returns the same extra, but the path is treated as a pack
                    // frame of type 2.
                    String stickerPath = data.getStringExtra("is_use_sticker");
                    if (stickerPath != null && !stickerPath.equals("")) {
                        resetSelection();
                        selectedFrameType = 2;
                        selectedFramePack = stickerPath;
                        pickImage(galleryRequestCode);
                    }
                }
            }

        }
    }


    @Override
    protected void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, so it runs
        // only while the activity is in the foreground.
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the banner and, when one was registered in onCreate, unregisters the status
        // receiver before the activity is torn down.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        super.onDestroy();
    }
}
