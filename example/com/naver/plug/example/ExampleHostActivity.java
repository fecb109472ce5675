/*
 * Example host screen. A caller builds the launch Intent with intent(), which carries the server
 * URL and the global flag as extras. onCreate reads them back into a GlinkSettings, fills in fixed
 * ids and opens the SDK over this Activity. onDestroy closes the SDK, so its static state no
 * longer holds a finished Activity.
 */
package com.naver.plug.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSettings;

/**
 * A host app's screen: it fills the settings (the server URL comes with the Intent) and opens the SDK.
 */
public class ExampleHostActivity extends Activity {
    static final String EXTRA_API_URL = "apiUrl";
    static final String EXTRA_GLOBAL = "global";

    public static Intent intent(Context context, String apiUrl, boolean global) {
        return new Intent(context, ExampleHostActivity.class)
                .putExtra(EXTRA_API_URL, apiUrl)
                .putExtra(EXTRA_GLOBAL, global);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this comes before
        // super.onCreate and Glink.start.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        GlinkSettings settings = new GlinkSettings();
        settings.apiUrl = getIntent().getStringExtra(EXTRA_API_URL);
        // A missing extra reads as false, which means cafe mode.
        settings.global = getIntent().getBooleanExtra(EXTRA_GLOBAL, false);
        // ids of the stub server's seed data
        settings.cafeId = 1;
        settings.menuId = 1;
        settings.loungeId = "lounge1";
        settings.channelId = "channel1";
        settings.userId = "user1";
        settings.boardSelectable = true;
        // Glink.start stops any session that is still open before it starts this one.
        Glink.start(this, settings);
    }

    @Override
    protected void onDestroy() {
        Glink.stop();
        super.onDestroy();
    }
}
