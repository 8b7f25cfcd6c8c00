/*
 * Tests how the home screen and the update dialog react to the pack catalog that StatusService
 * fetches from the local server. Catalog variants are written to temp files and served in place of
 * the stub. Each test launches through the splash, so the status broadcast and AppData are filled
 * before MainActivity is checked. AppData is static, so it is reset before every test.
 */
package com.fennolor.art.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.activity.ShopActivity;
import com.fennolor.art.studio.adapter.StickerListAdapter;
import com.fennolor.art.studio.filter.ThumbnailPreviewFragment;
import com.fennolor.art.studio.helper.FragmentNavigator;
import com.fennolor.art.studio.util.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import packserver.PackServer;

import cas2.snowfall.photo.frames2018.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackCatalogTest {

    @Before
    public void clearCatalog() {
        // Static values would otherwise carry a catalog or a pending update from one test into the
        // next.
        AppData.packData = null;
        AppData.pendingAction = 0;
    }

    /**
     * Only children that are currently laid out are described, so the text reflects what is on
     * screen.
     */
    private static String names(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(AppHost.describe(list.getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void homeListsShowTheVisiblePacksAndATypeOneTapOpensThePreview() throws Exception {
        PackServer server = AppHost.startPackServer();
        try {
            MainActivity main = AppHost.launch();
            RecyclerView stickers = (RecyclerView) main.findViewById(R.id.rcv_main_sticker_list);
            RecyclerView frames = (RecyclerView) main.findViewById(R.id.rcv_main_frame_list);
            // "Dots" is not visible in the catalog
            assertEquals("AppCompatTextView: Hearts\nAppCompatTextView: Stars\n", names(stickers));
            assertEquals("AppCompatTextView: Wood\nAppCompatTextView: Neon\n", names(frames));
            assertEquals(View.VISIBLE, main.findViewById(R.id.txt_main_frame_title).getVisibility());

            // Adapter position 2 is the second pack, after the header cell at 0.
            stickers.findViewHolderForAdapterPosition(2).itemView.performClick();
            shadowOf(main.getMainLooper()).idle();
            assertNotNull(FragmentNavigator.findThumbnailPreview(main));
            // Back closes the preview rather than leaving the activity.
            main.onBackPressed();
            shadowOf(main.getMainLooper()).idle();
            assertNull(FragmentNavigator.findThumbnailPreview(main));

            // after a process restart the preview's list is gone, so the restored preview closes
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
            ((RecyclerView) home.get().findViewById(R.id.rcv_main_sticker_list)).findViewHolderForAdapterPosition(2).itemView.performClick();
            shadowOf(main.getMainLooper()).idle();
            // Called with a null list just before recreate; the test then expects the recreated
            // activity to show no preview.
            ThumbnailPreviewFragment.newInstance(null, 0, false);
            home.recreate();
            shadowOf(main.getMainLooper()).idle();
            assertNull(FragmentNavigator.findThumbnailPreview(home.get()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutTheServerTheStatusIsTwoAndNoPackListIsBuilt() throws Exception {
        // No server is running here, so the catalog fetch fails.
        MainActivity main = AppHost.launch();
        // The first broadcast carries status 2, and no catalog is stored.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getIntExtra("status", -1));
        assertNull(AppData.packData);
        assertEquals(View.GONE, main.findViewById(R.id.rcv_main_sticker_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txt_main_sticker_pack_title).getVisibility());
    }

    @Test
    public void offlineTheHomeScreenShowsTheNoInternetState() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = AppHost.launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lav_main_no_internet_connect).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_main_no_internet_connect).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txt_main_sponsored).getVisibility());
    }

    /**
     * Plain text replacement, which needs the stub to contain exactly `"field": 1`; otherwise the
     * copy is unchanged. catalogWith("min_version", 2) turns `"min_version": 1` into
     * `"min_version": 2`.
     */
    private static File catalogWith(String field, int version) throws Exception {
        String json = new String(Files.readAllBytes(new File("stubs/packs/catalog.json").toPath()), StandardCharsets.UTF_8);
        File file = File.createTempFile("catalog", ".json");
        Files.write(file.toPath(), json.replace("\"" + field + "\": 1", "\"" + field + "\": " + version).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aNewerVersionRecommendsTheUpdateOnceAndARequiredOneBlocks() throws Exception {
        PackServer server = AppHost.startPackServer(catalogWith("latest_version", 2));
        try {
            AppHost.launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // A recommended update offers a negative button to dismiss it, and pendingAction stays
            // 0.
            assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
            assertEquals(0, AppData.pendingAction);
        } finally {
            server.stop();
        }
        // Resets the dialog record so that getLatestAlertDialog sees only the second launch's
        // dialog.
        ShadowAlertDialog.reset();
        server = AppHost.startPackServer(catalogWith("min_version", 2));
        try {
            MainActivity main = AppHost.launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // A required update hides the dismiss button, records 2 and hides the pack lists.
            assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
            assertEquals(2, AppData.pendingAction);
            assertEquals(View.GONE, main.findViewById(R.id.txt_main_sticker_pack_title).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aListOfSixteenOrMorePacksShowsTheFirstSixteenAndAMoreButtonToTheShop() throws Exception {
        StringBuilder packs = new StringBuilder();
        // Twenty packs with ids p0 to p19, all the same online_type; the same array serves as both
        // stickers and frames.
        for (int i = 0; i < 20; i++) {
            packs.append(i == 0 ? "" : ",").append("{\"id\": \"p").append(i).append("\", \"online_type\": \"Fun\"}");
        }
        File catalog = File.createTempFile("catalog", ".json");
        Files.write(catalog.toPath(), ("{\"stickers\": [" + packs + "], \"frames\": [" + packs + "]}").getBytes(StandardCharsets.UTF_8));
        PackServer server = AppHost.startPackServer(catalog);
        try {
            MainActivity main = AppHost.launch();
            RecyclerView stickers = (RecyclerView) main.findViewById(R.id.rcv_main_sticker_list);
            // 1 header + 16 packs + 1 more cell = 18, so packs p16 to p19 are left out.
            assertEquals(18, stickers.getAdapter().getItemCount()); // header, 16 packs, more

            // the frame shop's pick comes back as the frame pack of the editor that the photo pick opens
            RecyclerView frames = (RecyclerView) main.findViewById(R.id.rcv_main_frame_list);
            // The more cell at position 17 must be scrolled into view and bound, or
            // findViewHolderForAdapterPosition returns null.
            frames.scrollToPosition(17);
            shadowOf(main.getMainLooper()).idle();
            frames.findViewHolderForAdapterPosition(17).itemView.findViewById(R.id.btn_item_list_more).performClick();
            Intent shop = shadowOf(main).getNextStartedActivityForResult().intent;
            assertTrue(shop.getBooleanExtra("is_frame_shop", false));
            // Returns the shop's pick of p3. MainActivity then starts a photo pick for a result.
            shadowOf(main).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("is_use_sticker", "p3"));
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            // Cleared so the wait below can only be satisfied by the editor start.
            shadowOf(main).clearNextStartedActivities();
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("photo.png"))));
            // The editor starts after work off the main thread, so the test polls instead of
            // idling once.
            AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent editor = shadowOf(main).getNextStartedActivity();
            // A frame-shop pick reaches the editor as frame type 2 with the chosen pack id.
            assertEquals(2, editor.getIntExtra("selectedFrameType", -1));
            assertEquals("p3", editor.getStringExtra("selectedPackFrame"));

            stickers.scrollToPosition(17);
            shadowOf(main.getMainLooper()).idle();
            stickers.findViewHolderForAdapterPosition(17).itemView.findViewById(R.id.btn_item_list_more).performClick();
            assertEquals(ShopActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
