/*
 * Shows a picture that was saved to disk and offers ways to share it, open a gallery panel, or
 * return to MainActivity. onCreate reads the "imagePath" extra, decodes the file into the preview
 * and wraps the path in a one-item ImageItem list for the fullscreen viewer. When adsEnabled is
 * set, onCreate also loads an interstitial and a medium-rectangle banner. myClickHandler
 * dispatches on the clicked view's id, and several branches pass their real work to
 * InterstitialAdHelper.showAd, which runs it in onAdClosed, so one interstitial loaded in onCreate
 * is shared across them. Back closes an open viewer or panel before leaving, and the banner
 * follows the activity's pause, resume and destroy.
 */
package com.fennolor.art.studio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cas2.snowfall.photo.frames2018.R;

import com.fennolor.art.studio.filter.DismissablePanel;
import com.fennolor.art.studio.filter.ImageViewerFragment;
import com.fennolor.art.studio.helper.AdUnitIds;
import com.fennolor.art.studio.helper.FragmentNavigator;
import com.fennolor.art.studio.helper.ads.InterstitialAdHelper;
import com.fennolor.art.studio.model.ImageItem;
import com.fennolor.art.studio.util.AdRemovalChecker;
import com.fennolor.art.studio.util.UnityMessenger;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

public class SaveActivity extends AppCompatActivity {

    /**
     * Created and loaded only in onCreate and only when adsEnabled; otherwise it stays null and is
     * still passed as-is to InterstitialAdHelper and FragmentNavigator.showCollection.
     */
    private InterstitialAd interstitialAd;
    private AdView adView;
    String twitterMessage;
    /**
     * Each ad-gated branch shows an ad only when this is true and AdRemovalChecker.isAdRemoved
     * returns false; if either check fails, the branch acts at once.
     */
    boolean adsEnabled = true;
    /**
     * Matched in onActivityResult to recognise the return from the share_image_instagram launch.
     */
    int instagramRequestCode = 335;
    /**
     * Set only from the intent extras, so it stays null when the activity starts without extras.
     */
    String imagePath;
    /**
     * Stays null unless an image path arrived, and showFullscreen checks this, so the fullscreen
     * button then does nothing.
     */
    private ArrayList<ImageItem> photoItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        ImageView savedImageView = (ImageView) findViewById(R.id.imvSaveImage);
        Bundle extras = getIntent().getExtras();
        // With no extras, a downsampled launcher icon fills the preview, and imagePath and
        // photoItems stay null.
        if (extras == null) {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of the width and height; for example, a 192x192
            // icon becomes 48x48, one sixteenth of the pixels.
            bo.inSampleSize = 4;
            Bitmap appIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, bo);
            if (appIcon != null) {
                savedImageView.setImageBitmap(appIcon);
            }
        } else {
            imagePath = extras.getString("imagePath");
            // If extras exist but hold no path there is nothing to show, so the activity finishes
            // and returns before any ad or listener is set up.
            if (imagePath == null) {
                finish();
                return;
            }
            twitterMessage = extras.getString("twitter_message");
            File file = new File(imagePath);
            // If the file is missing, the preview stays empty, but the list item below is still
            // built from the path.
            if (file.exists()) {
                UnityMessenger.sendToUnity(file.getAbsolutePath());
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                savedImageView.setImageBitmap(myBitmap);
            }
            // The orientation read from the file is stored with the path in the single ImageItem
            // at index 0, which showFullscreen opens.
            int orientation = ImageItem.readOrientation(imagePath);
            photoItems = new ArrayList<>();
            photoItems.add(new ImageItem(this, orientation, imagePath));
        }

        if (adsEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AdUnitIds.getInterstitialAdUnitId(this));
            interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

            adView = new AdView(this);
            adView.setAdUnitId(AdUnitIds.getBannerAdUnitId(this));
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fml_save_sponsored);
            frameLayout.addView(adView);

            adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        }

        findViewById(R.id.btn_freestyle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullscreen();
            }
        });
    }

    /**
     * Opens the image viewer in fml_save_fullscreen at position 0 of the one-item list;
     * onBackPressed later finds and dismisses it.
     */
    private void showFullscreen() {
        if (photoItems != null) {
            FragmentNavigator.showImageViewer(this, R.id.fml_save_fullscreen, photoItems, 0);
        }

    }


    /**
     * Dispatches on the clicked view's id; an id with no case does nothing.
     */
    public void myClickHandler(View v) {
        // Share text made from a string resource, the app label and a store address built from
        // this package name; only the share_image_whatsapp branch uses it.
        final String message = "\n\n" + getString(R.string.save_image_created) + " " + getAppName(this) + ".\n\n https://play.google.com/store/apps/details?id=" + getPackageName();

        switch (v.getId()) {
            case R.id.share_image_whatsapp:
                try {
                    // When ads are removed or disabled, the share starts at once; otherwise the
                    // same intent is sent only after the interstitial closes. The callback has its
                    // own catch because it runs after this try has already returned.
                    if (AdRemovalChecker.isAdRemoved(this) || !adsEnabled)
                    {
                        Intent share = new Intent();
                        File imageFileToShare = new File(imagePath);
                        share.setType("image/*");
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));
                        share.putExtra(Intent.EXTRA_TEXT, message);
                        // setPackage limits the send to that one app; if it is not installed,
                        // startActivity throws ActivityNotFoundException, which the catch turns
                        // into the toast.
                        share.setPackage("com.whatsapp");
                        startActivity(share);
                    }else{
                        InterstitialAdHelper.showAd(new InterstitialAdHelper.AdCallback() {
                            @Override
                            public void onAdClosed() {
                                try {
                                    Intent share = new Intent();
                                    File imageFileToShare = new File(imagePath);
                                    share.setType("image/*");
                                    share.setAction(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));
                                    share.putExtra(Intent.EXTRA_TEXT, message);
                                    share.setPackage("com.whatsapp");
                                    startActivity(share);
                                } catch (Exception e) {
                                    Toast noWhatsApp = Toast.makeText(SaveActivity.this, getString(R.string.no_whatsapp_app), Toast.LENGTH_LONG);
                                    // Each toast in this class is centred, with half of its
                                    // default x and y offsets.
                                    noWhatsApp.setGravity(Gravity.CENTER, noWhatsApp.getXOffset() / 2, noWhatsApp.getYOffset() / 2);
                                    noWhatsApp.show();
                                }
                            }
                        }, interstitialAd, SaveActivity.this, "SAVED_IMAGE_WHATSAPP");
                    }
                } catch (Exception e) {
                    Toast noWhatsApp = Toast.makeText(SaveActivity.this, getString(R.string.no_whatsapp_app), Toast.LENGTH_LONG);
                    noWhatsApp.setGravity(Gravity.CENTER, noWhatsApp.getXOffset() / 2, noWhatsApp.getYOffset() / 2);
                    noWhatsApp.show();
                }
                break;
            case R.id.share_image_instagram:
                try {
                    final Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                    share.putExtra(Intent.EXTRA_TEXT, twitterMessage);
                    share.setPackage("com.instagram.android");
                    // startActivityForResult is used instead of startActivity so that
                    // onActivityResult can show the interstitial after the share returns.
                    startActivityForResult(share, instagramRequestCode);
                } catch (Exception e) {
                    Toast noInstagramApp = Toast.makeText(SaveActivity.this, getString(R.string.no_instagram_app_install), Toast.LENGTH_LONG);
                    noInstagramApp.setGravity(Gravity.CENTER, noInstagramApp.getXOffset() / 2, noInstagramApp.getYOffset() / 2);
                    noInstagramApp.show();
                }
                break;
            case R.id.share_image_facebook:
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                    // This branch sends only the image stream, with no text extra.
                    share.setPackage("com.facebook.katana");
                    startActivity(share);
                } catch (Exception e) {
                    Toast noFaceBookApp = Toast.makeText(SaveActivity.this, getString(R.string.no_face_app), Toast.LENGTH_LONG);
                    noFaceBookApp.setGravity(Gravity.CENTER, noFaceBookApp.getXOffset() / 2, noFaceBookApp.getYOffset() / 2);
                    noFaceBookApp.show();
                }
                break;
            case R.id.share_image_more:
                try {
                    final Intent gmailIntent = new Intent(Intent.ACTION_SEND);
                    // No package is set here, so the system offers every app that accepts
                    // image/jpeg; with a null imagePath nothing starts.
                    gmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    gmailIntent.setType("image/jpeg");
                    if (imagePath != null) {
                        gmailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                        startActivity(gmailIntent);
                    }
                } catch (Exception noEmailIntent) {
                    Toast emailToast = Toast.makeText(SaveActivity.this, getString(R.string.no_email_intent), Toast.LENGTH_LONG);
                    emailToast.setGravity(Gravity.CENTER, emailToast.getXOffset() / 2, emailToast.getYOffset() / 2);
                    emailToast.show();
                }
                break;
            case R.id.share_image_twitter:
                // Unlike the other branches, this one checks that the app is installed before
                // handing off to InterstitialAdHelper.shareToTwitter, so the toast comes from this
                // check rather than from a caught exception.
                if (isPackageInstalled(getString(R.string.twitter_package), this)){
                    InterstitialAdHelper.shareToTwitter(this,twitterMessage,imagePath);
                } else {
                    Toast tweetAppError = Toast.makeText(SaveActivity.this, getString(R.string.save_image_no_twitter_app), Toast.LENGTH_LONG);
                    tweetAppError.setGravity(Gravity.CENTER, tweetAppError.getXOffset() / 2, tweetAppError.getYOffset() / 2);
                    tweetAppError.show();
                }

                break;
            case R.id.menu_back:
                finish();
                break;
            case R.id.menu_home:
                // Finishes this screen and opens MainActivity, either at once or after the
                // interstitial closes.
                if (!AdRemovalChecker.isAdRemoved(this)&& adsEnabled) //Show ad unless ads are removed
                {
                    InterstitialAdHelper.showAd(new InterstitialAdHelper.AdCallback() {
                        @Override
                        public void onAdClosed() {
                            finish();
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task, so the user lands on it rather than on a copy stacked
                            // above this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                    }, interstitialAd, SaveActivity.this, "SAVED_IMAGE_HOME_BUTTON");
                } else {
                    finish();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                break;
            case R.id.imb_save_gallery:
                // Opens the gallery panel in fml_save_gallery_fragment_container with the shared
                // interstitial; back closes it through findDismissablePanel.
                FragmentNavigator.showCollection(this, R.id.fml_save_gallery_fragment_container, interstitialAd,true);
                break;
            case R.id.imb_save_edit_more:
                // Same flow as menu_home, but it adds "openButton" set to true for MainActivity to
                // read.
                if (!AdRemovalChecker.isAdRemoved(this)&& adsEnabled) //Show ad unless ads are removed
                {
                    InterstitialAdHelper.showAd(new InterstitialAdHelper.AdCallback() {
                        @Override
                        public void onAdClosed() {
                            finish();
                            Intent intent  = new Intent(getApplicationContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("openButton", true);
                            startActivity(intent);
                        }

                    }, interstitialAd, SaveActivity.this, "SAVED_IMAGE_HOME_BUTTON");
                }else{
                    finish();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("openButton", true);
                    startActivity(intent);
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked; resultCode and data are ignored, so the ad shows
        // however the share ended. The null callback means nothing runs after the ad.
        if (requestCode == instagramRequestCode) {
            if (!AdRemovalChecker.isAdRemoved(this) && adsEnabled) {
                InterstitialAdHelper.showAd(null, interstitialAd, this, "SAVED_IMAGE_INSTAGRAM");
            }
        }
    }


    /*
   * @params context of activity
   * return string of appLicanLabelRes
   */

    public static String getAppName(final Context context) {
        // labelRes is the resource id of the application label from the manifest, and getString
        // resolves it to text.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * Asks the PackageManager for the package and treats NameNotFoundException as not installed;
     * the activity info requested by GET_ACTIVITIES is not used.
     */
    public static boolean isPackageInstalled(String packagename, Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes the topmost overlay first: the image viewer, then the gallery panel, and
        // only then the activity.
        ImageViewerFragment imageViewerFragment = FragmentNavigator.findImageViewer(this);
        if (imageViewerFragment != null && imageViewerFragment.isVisible()) {
            imageViewerFragment.dismiss();
            return;
        }

        DismissablePanel galleryFragment = FragmentNavigator.findDismissablePanel(this);
        if (galleryFragment != null && galleryFragment.isVisible()) {
            galleryFragment.dismiss();
            return;
        }
        super.onBackPressed();

    }
    @Override
    protected void onPause() {
        // adView is null when ads are disabled or when onCreate returned early after finish, so
        // every banner call is guarded.
        if (adView!= null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onDestroy() {
        // Removing the banner's child views before destroy detaches its content before the banner
        // is destroyed.
        super.onDestroy();
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
    }


}
