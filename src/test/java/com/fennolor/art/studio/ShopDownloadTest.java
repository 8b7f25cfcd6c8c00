/*
 * Robolectric tests of the sticker shop against a local pack server that is started fresh before
 * each test and stopped after it. The first test follows one pack through download from the
 * preview, then deletion from the Downloaded tab, then the result the shop returns. The second
 * test calls Downloader directly and checks both its failure and success callbacks. The third test
 * starts from the home screen with a pack already on disk and follows the shop's result back into
 * the home screen. The helpers tab and row reach list rows through the shop's pager, and
 * packFolder gives the on-disk pack directory the assertions inspect.
 */
package com.fennolor.art.studio;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.activity.ShopActivity;
import com.fennolor.art.studio.download.Downloader;
import com.fennolor.art.studio.filter.StickerListFragment;
import com.fennolor.art.studio.helper.FragmentNavigator;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import packserver.PackServer;

import cas2.snowfall.photo.frames2018.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopDownloadTest {
    private PackServer server;

    @Before
    public void loadCatalog() throws Exception {
        server = AppHost.startPackServer();
        // The catalog is loaded after the server is up, so each test starts from the same freshly
        // loaded pack list.
        AppHost.loadCatalog();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the pack's directory under the app's "/s/" area, and is used both to list its
     * contents and to check that it no longer exists.
     */
    private static File packFolder(String id) {
        return AppUtils.getAppDir(RuntimeEnvironment.getApplication(), "/s/", id, false);
    }

    private static StickerListFragment tab(ShopActivity shop, int index) {
        ViewPager pager = (ViewPager) shop.findViewById(R.id.vpg_fragment_sticker_shop);
        // Idling the main looper lets the pager create and attach the fragment for that page
        // before the adapter is asked for it.
        pager.setCurrentItem(index);
        shadowOf(shop.getMainLooper()).idle();
        return (StickerListFragment) ((com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter) pager.getAdapter()).getPage(index);
    }

    private static View row(StickerListFragment tab, int position) {
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // the tab must already be shown and idled.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void previewDownloadsThePackThenTheDownloadedTabDeletesIt() throws Exception {
        final ShopActivity shop = AppHost.start(ShopActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
        // Pack 0 of the loaded catalog is the one shown in row 0 of the first tab, and it is the
        // "hearts" pack checked on disk below.
        final StickerItem hearts = AppData.packData.getStickerPacks().get(0);
        row(tab(shop, 0), 0).performClick();
        shadowOf(shop.getMainLooper()).idle();
        // The preview fragment tags its pages "preview" plus the position, so the page for row 0
        // is "preview0".
        final View page = FragmentNavigator.findThumbnailPreview(shop).getView().findViewWithTag("preview0");
        page.findViewById(R.id.txt_preview_download).performClick();
        // The download finishes off the main thread, so the test idles until the pack's status
        // becomes 2, which is the value it reaches once the download completes.
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return hearts.getStatus() == 2;
            }
        });
        assertEquals("USE", ((TextView) page.findViewById(R.id.txt_preview_download)).getText().toString());
        assertEquals(4, packFolder("hearts").list().length); // three images and the archive
        assertTrue(new File(packFolder("hearts"), "hearts_1.bin").isFile());

        StickerListFragment downloaded = tab(shop, 4); // All, New, Love, Fun, Downloaded
        assertEquals(1, downloaded.getItems().size());
        row(downloaded, 0).findViewById(R.id.btn_item_sticker_list).performClick();
        shadowOf(shop.getMainLooper()).idle();
        // Deleting removes the whole pack folder, not just its files, and sets the pack's status
        // back to 1.
        assertFalse(packFolder("hearts").exists());
        assertEquals(1, hearts.getStatus());
        assertEquals(View.VISIBLE, downloaded.getView().findViewById(R.id.emptyView).getVisibility());

        shop.onBackPressed(); // closes the preview
        shadowOf(shop.getMainLooper()).idle();
        assertEquals(null, FragmentNavigator.findThumbnailPreview(shop));
        shop.onBackPressed(); // leaves the shop, reporting the download
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        // The result still reports a completed download even though the pack was deleted again
        // before leaving.
        assertTrue(shadowOf(shop).getResultIntent().getBooleanExtra("is_download_completed", false));
    }

    @Test
    public void failedDownloadsReportFailureAndLeaveNoFolder() throws Exception {
        // Each URL's listener sets its own slot, because a local variable captured by the
        // anonymous class cannot be assigned; the array gives it a mutable cell.
        final boolean[] failed = new boolean[2];
        // Two ways to fail: an address the test expects no connection on, and a thumbnail image
        // from the pack server in place of a pack archive; both must end in onFailed.
        String[] urls = {"http://127.0.0.1:9/packs/stars.io", "http://127.0.0.1:" + PackServer.DEFAULT_PORT + "/thumbs/stars.png"};
        for (int i = 0; i < urls.length; i++) {
            final int index = i;
            new Downloader(RuntimeEnvironment.getApplication()).download(RuntimeEnvironment.getApplication(), urls[i], "stars.io", "stars", "stars",
                    new Downloader.DownloadListener() {
                        public void onDownloaded(List<String> result) {
                        }

                        public void onFailed() {
                            failed[index] = true;
                        }
                    }, false);
            AppHost.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return failed[index];
                }
            });
            // Checked after each failure, so neither failure may leave a partly written pack
            // folder behind.
            assertFalse(packFolder("stars").exists());
        }

        // a good download reports the unpacked files under their new names
        final List<List<String>> done = new java.util.ArrayList<>();
        new Downloader(RuntimeEnvironment.getApplication()).download(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + PackServer.DEFAULT_PORT + "/packs/stars.io",
                "stars.io", "stars", "stars", new Downloader.DownloadListener() {
                    public void onDownloaded(List<String> result) {
                        done.add(result);
                    }

                    public void onFailed() {
                    }
                }, false);
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !done.isEmpty();
            }
        });
        // Every returned path must name an existing file ending in ".bin", so the listener gets
        // the renamed, unpacked files and not the archive.
        for (String path : done.get(0)) {
            assertTrue(path, path.endsWith(".bin") && new File(path).isFile());
        }
    }

    @Test
    public void aDownloadedPackPickedInTheShopOpensTheGalleryPickOnTheHomeScreen() throws Exception {
        // Creating the folder is enough for the reloaded catalog to treat hearts as downloaded, so
        // tapping its row uses it instead of opening the preview.
        AppUtils.getOrCreateAppDir(RuntimeEnvironment.getApplication(), "/s/", "hearts");
        AppHost.loadCatalog(); // hearts is on the device now
        MainActivity main = AppHost.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.rlt_main_btn_shop).performClick();
        // The shop is started for a result, so the intent is taken from the home screen's started
        // activities and launched by hand.
        Intent shopIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShopActivity shop = AppHost.start(ShopActivity.class, shopIntent);
        row(tab(shop, 0), 0).performClick();
        assertTrue(shop.isFinishing());
        assertEquals("hearts", shadowOf(shop).getResultIntent().getStringExtra("is_use_sticker"));

        // The shop's result is fed back to the home screen by hand, which then starts a picker
        // whose wrapped EXTRA_INTENT is a GET_CONTENT request.
        shadowOf(main).receiveResult(shopIntent, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
