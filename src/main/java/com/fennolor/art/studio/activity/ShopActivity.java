/*
 * Hosts a StickerShopFragment and reports back to the caller what the user picked or downloaded.
 * onCreate reuses the tagged fragment or adds a new one, built for frames or stickers from the
 * "is_frame_shop" extra, and the activity then serves as its FrameClickListener. Choosing a
 * non-preview item records its path and closes the shop, while index or path changes mark a
 * finished download and ask the fragment to refresh. selectedSticker and downloadCompleted survive
 * recreation through saved state, and sendResult turns them into a RESULT_OK intent before the
 * shop closes itself or exits through back.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cas2.snowfall.photo.frames2018.R;

import com.fennolor.art.studio.filter.StickerShopFragment;
import com.fennolor.art.studio.model.FrameClickListener;
import com.fennolor.art.studio.model.StickerItem;

public class ShopActivity extends AppCompatActivity implements FrameClickListener {
  /**
   * Set in onCreate; each listener method falls back to a lookup by the "ShopFragmentTag" tag when
   * this is null.
   */
  private StickerShopFragment shopFragment;
  private String selectedSticker;
  private boolean downloadCompleted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shop);
    boolean isFrameShop = false;

    if (getIntent()!=null) {
      isFrameShop = getIntent().getBooleanExtra("is_frame_shop", false);
    }
    // A recreated shop keeps what was picked or downloaded before.
    if (savedInstanceState != null) {
      selectedSticker = savedInstanceState.getString("is_use_sticker");
      downloadCompleted = savedInstanceState.getBoolean("is_download_completed");
    }

    // Looked up by tag first so a recreated activity reuses the existing fragment instead of
    // adding a second one; either one gets the back listener.
    shopFragment = (StickerShopFragment)getSupportFragmentManager().findFragmentByTag("ShopFragmentTag");
    if (shopFragment == null) {
      shopFragment = StickerShopFragment.newInstance(isFrameShop);
      // commitAllowingStateLoss lets the commit run even after state was saved, but the change may
      // then be lost if the activity is restored.
      getSupportFragmentManager().beginTransaction().add(R.id.fml_shop_fragment_container, shopFragment, "ShopFragmentTag").commitAllowingStateLoss();
    } else {
      // The reused fragment is shown explicitly in case it was left hidden.
      getSupportFragmentManager().beginTransaction().show(shopFragment).commitAllowingStateLoss();
    }
    shopFragment.setBackListener(new StickerShopFragment.BackListener() {
      @Override
      public void onBack() {
        closeShopFragment(shopFragment);
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("is_use_sticker", selectedSticker);
    outState.putBoolean("is_download_completed", downloadCompleted);
  }



  private void closeShopFragment(StickerShopFragment target) {
    // The fragment is removed first, then the result is set before finish so the caller receives
    // it.
    getSupportFragmentManager().beginTransaction().remove(target).commitAllowingStateLoss();
    sendResult();
    finish();
  }

  @Override
  public void onBackPressed() {
    StickerShopFragment shopFragment = (StickerShopFragment) getSupportFragmentManager().findFragmentByTag("ShopFragmentTag");
    if (shopFragment != null && shopFragment.isVisible()) {
      // The fragment's onBackPressed returning true means it handled back itself; only false sets
      // the result and leaves the shop.
      if (!shopFragment.onBackPressed()) {
        sendResult();
        super.onBackPressed();
      }

    } else {
      sendResult();
      super.onBackPressed();
    }
  }

  private void sendResult() {
    // A result is set only when something changed, meaning a finished download or a non-empty
    // path; for example, backing out after only browsing leaves the default cancelled result with
    // no data.
    if (downloadCompleted || (selectedSticker != null && !selectedSticker.equals(""))) {
      setResult(RESULT_OK, new Intent().putExtra("is_use_sticker", selectedSticker).putExtra("is_download_completed", downloadCompleted));
    }
  }

  @Override
  public void onItemSelected(StickerItem item, int adapterIndex) {

    // Items of type 1 are previewed in place at their adapter index; any other type counts as a
    // pick and closes the shop.
    if (item.getType() == 1) {
      if (shopFragment != null) {
        shopFragment.previewItem(adapterIndex);
      } else {
        StickerShopFragment shopFragment = (StickerShopFragment) getSupportFragmentManager().findFragmentByTag("ShopFragmentTag");
        if (shopFragment != null) {
          shopFragment.previewItem(adapterIndex);
        }
      }
    } else {
      selectedSticker = item.getPath();
      if (shopFragment != null) {
        closeShopFragment(shopFragment);
      } else {
        StickerShopFragment shopFragment = (StickerShopFragment) getSupportFragmentManager().findFragmentByTag("ShopFragmentTag");
        if (shopFragment != null) {
          closeShopFragment(shopFragment);
        }
      }
    }
  }

  @Override
  public void onItemIndexChanged(int index){
    // Any index change counts as a completed download for the result, and only that row is
    // refreshed.
    downloadCompleted = true;
    if (shopFragment != null) {
      shopFragment.refreshItem(index);
    } else {
      StickerShopFragment shopFragment = (StickerShopFragment) getSupportFragmentManager().findFragmentByTag("ShopFragmentTag");
      if (shopFragment != null) {
        shopFragment.refreshItem(index);
      }
    }
  }

  @Override
  public void onPathChanged(String newPath) {
    // A path change also counts as a completed download, and every page is marked to refresh with
    // the new path.
    downloadCompleted = true;
    if (shopFragment != null) {
      shopFragment.markAllPagesForRefresh(newPath);
    } else {
      StickerShopFragment shopFragment = (StickerShopFragment) getSupportFragmentManager().findFragmentByTag("ShopFragmentTag");
      if (shopFragment != null) {
        shopFragment.markAllPagesForRefresh(newPath);
      }
    }
  }
}
