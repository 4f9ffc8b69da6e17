/*
 * Drives the homepage fragment of the main activity through its web view without a real browser:
 * URL taps go straight to the view's WebViewClient, history is filled by hand, and back presses
 * call the view's key listener. Tests cover back navigation ending in the exit dialog, the offline
 * view, downloading a video link into the save folder with a retry only after an unknown failure,
 * and opening the link in an installed player. FailedDownloads replaces the DownloadManager
 * shadow, so each completion reads as a failure with the reason a test sets.
 */
package com.a4u.vdffb;

import static com.a4u.vdffb.Support.app;
import static com.a4u.vdffb.Support.downloads;
import static com.a4u.vdffb.Support.goOffline;
import static com.a4u.vdffb.Support.idle;
import static com.a4u.vdffb.Support.latestDialog;
import static com.a4u.vdffb.Support.main;
import static com.a4u.vdffb.Support.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.a4u.vdffb.fragment.HomepageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import app.videos.VideoUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FailedDownloads.class)
public class HomepageTest {
    private static final String START = "https://m.facebook.com/";
    private static final String VIDEO = "https://video.example/v.mp4";
    /**
     * The link wraps the encoded file URL in the src parameter of a redirect path on the start
     * site; the tests expect the fragment to pull VIDEO back out of it.
     */
    private static final String VIDEO_LINK = START + "video_redirect/?src=" + Uri.encode(VIDEO) + "&source=x";

    private static HomepageFragment homepage() {
        return (HomepageFragment) main().fragments.get(0);
    }

    private static void tap(HomepageFragment fragment, String url) {
        // Calling shouldOverrideUrlLoading directly stands for tapping a link in the page.
        shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, url);
        idle();
    }

    /** Robolectric's WebView hands no key to its listener, so back goes to the listener itself. */
    private static void pressBack(WebView webView) {
        // mListenerInfo and mOnKeyListener are private fields of View, read by reflection to reach
        // the listener the fragment set.
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsTheStartPageAndWalksBackThroughItsHistory() {
        HomepageFragment fragment = homepage();
        WebView webView = fragment.webView;
        // The start page is loaded as soon as the fragment is created.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());

        tap(fragment, START + "groups");
        assertEquals(START + "groups", shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the pages enter its history here.
        shadowOf(webView).pushEntryToHistory(START);
        shadowOf(webView).pushEntryToHistory(START + "groups");
        pressBack(webView);
        // With history behind it, back goes one page back in the view instead of leaving.
        assertEquals(START, webView.getUrl());

        // Back on the start page leaves through the activity: the exit dialog.
        pressBack(webView);
        idle();
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void offlineShowsTheNoConnectionView() {
        // Going offline before homepage() matters: the fragment sees no connection when it is
        // created and loads no URL.
        goOffline();
        HomepageFragment fragment = homepage();
        assertNull(shadowOf(fragment.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, fragment.noConnectionGroup.getVisibility());
        assertEquals(View.GONE, fragment.webView.getVisibility());
    }

    @Test
    public void videoLinkDownloadsIntoTheSaveFolderAndRetriesUnknownFailures() {
        HomepageFragment fragment = homepage();
        tap(fragment, VIDEO_LINK);
        Dialog dialog = latestDialog();
        // With no player registered here the play option is hidden, unlike the play test below,
        // which adds one.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_play).getVisibility());
        dialog.findViewById(R.id.tv_download).performClick();

        assertEquals(1, downloads().getRequestCount());
        // pendingUrls maps download ids to source URLs; its only entry is this download.
        long id = fragment.pendingUrls.keyAt(0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        assertEquals(VIDEO, request.getUri().toString());
        // The file goes into the app's save directory under a name starting with Video-.
        assertTrue(request.getDestination().getPath().startsWith(VideoUtils.getSaveDirectory(app()) + "/Video-"));

        FailedDownloads.reason = DownloadManager.ERROR_UNKNOWN;
        // The completion broadcast for this id makes the fragment query the download, which
        // FailedDownloads reports as failed with ERROR_UNKNOWN.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // An unknown failure queues a second request for the same URL, which is now the first
        // pending entry.
        assertEquals(2, downloads().getRequestCount());
        long retry = fragment.pendingUrls.keyAt(0);
        assertEquals(VIDEO, fragment.pendingUrls.get(retry));

        // Other reasons are final.
        FailedDownloads.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, retry));
        idle();
        assertEquals(2, downloads().getRequestCount());
        // No third request is made, and the failed download leaves the pending map.
        assertEquals(0, fragment.pendingUrls.size());
    }

    @Test
    public void playOpensTheVideoInAnInstalledPlayer() {
        Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(VIDEO), "video/*");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "player.example";
        player.activityInfo.name = "player.example.Play";
        // Registering a resolver for the view intent makes a player look installed, so the play
        // option appears.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(play, player);

        HomepageFragment fragment = homepage();
        tap(fragment, VIDEO_LINK);
        latestDialog().findViewById(R.id.tv_play).performClick();
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The started intent views the extracted video URL itself, not the redirect link.
        assertEquals(VIDEO, started.getDataString());
    }
}
