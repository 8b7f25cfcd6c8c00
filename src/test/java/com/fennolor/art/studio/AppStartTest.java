/*
 * Starts the whole app from the splash against the stub server and checks the home screen it ends
 * on. The server is stopped in finally, so a failed assertion does not leave the port bound for
 * later tests.
 */
package com.fennolor.art.studio;

import android.support.v7.widget.RecyclerView;

import com.fennolor.art.studio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import packserver.PackServer;

import cas2.snowfall.photo.frames2018.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashHandsOverToHomeScreenWithFavouriteFramesAndButtons() throws Exception {
        PackServer server = AppHost.startPackServer();
        try {
            MainActivity main = AppHost.launch();
            RecyclerView favourites = (RecyclerView) main.findViewById(R.id.rcv_main_favorite_list);
            // header cell plus the four built-in frames
            assertEquals(5, favourites.getAdapter().getItemCount());
            // Only presence in the layout is checked here; visibility and click handling are not.
            for (int id : new int[]{R.id.imb_main_camera_editor, R.id.imv_main_btn_collection, R.id.ll_main_edit_button,
                    R.id.rlt_main_btn_shop, R.id.rlt_main_btn_rate}) {
                assertNotNull(main.findViewById(id));
            }
        } finally {
            server.stop();
        }
    }
}
