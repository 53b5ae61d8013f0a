package de.brivavio.bogentraining;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import host.DeviceFiles;
import host.DeviceKeyStore;
import host.HostPage;
import host.HostWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/** Launches MainActivity on a fresh device and plays the page that calls the plugins. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected HostPage page;

    @Before
    public void launch() {
        DeviceKeyStore.install();
        HostWebView.setDataLoads(HostWebView.PageLoad.FINISH);
        Robolectric.setupContentProvider(DeviceFiles.class, DeviceFiles.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = new HostPage(webView());
    }

    protected WebView webView() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The data of a call that must resolve. */
    protected JSONObject resolved(String plugin, String method, String options) throws Exception {
        JSONObject reply = page.call(plugin, method, new JSONObject(options));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    /** The error (message, code) of a call that must reject. */
    protected JSONObject rejected(String plugin, String method, String options) throws Exception {
        JSONObject reply = page.call(plugin, method, new JSONObject(options));
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error");
    }

    /** Waits for the activity that the app starts for a result (plain starts are listed too, with request code -1). */
    protected Intent nextForResult() throws Exception {
        while (true) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && started.requestCode >= 0) return started.intent;
            if (started == null) page.poll();
        }
    }

    /** A file the user has on the device, outside the app's private folders. */
    protected File deviceFile(String name, byte[] content) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content);
        return file;
    }
}
