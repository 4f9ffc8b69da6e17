/*
 * Hosts a WebView that opens a fixed mobile start page and turns tapped links containing "mp4"
 * into a dialog that offers to download or play the video. onViewCreated configures the WebView
 * and installs a WebViewClient whose callbacks switch between the refresh spinner, the page and
 * the no-connection views. It also registers downloadReceiver, which onDestroyView unregisters, so
 * the two calls must stay paired. Downloads go through DownloadManager, and their source URLs are
 * kept in pendingUrls by download id. The receiver reads that map on each completion broadcast to
 * re-enqueue some failures and to drop finished entries.
 */
package com.a4u.vdffb.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.a4u.vdffb.R;
import com.a4u.vdffb.activity.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.URLDecoder;

import app.videos.VideoUtils;
import util.ConnectivityUtil;

public class HomepageFragment extends Fragment {

    /**
     * Set in onAttach and used for receiver registration, connectivity checks, dialogs and the
     * DownloadManager service.
     */
    public MainActivity activity;
    /**
     * These three views are looked up in onViewCreated and stay null before it runs, so the
     * WebViewClient callbacks and key handler depend on that step having happened.
     */
    public SwipeRefreshLayout swipeRefresh;
    public WebView webView;
    public Group noConnectionGroup;

    /**
     * Listens for DownloadManager completion broadcasts. A retry happens only for an id that has
     * an entry in pendingUrls; ids never enqueued here get null from the map and are left alone.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the broadcast carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            // try-with-resources closes the cursor. Any exception from the query or the column
            // reads is printed, and that broadcast is then ignored.
            try (Cursor cursor = manager.query(query)) {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            // Re-enqueue downloads that failed with an unknown or non-resumable error
                            if (reason == DownloadManager.ERROR_UNKNOWN || reason == DownloadManager.ERROR_CANNOT_RESUME) {
                                String url = pendingUrls.get(downloadId);
                                if (!TextUtils.isEmpty(url)) {
                                    // The old id is removed and the same URL is stored under the
                                    // new id, so every later failure of this kind is retried again
                                    // under the newest id.
                                    pendingUrls.remove(downloadId);
                                    // Each retry gets a fresh file name in the same save directory
                                    // that startDownload uses.
                                    String fileName = VideoUtils.newVideoFileName(context);
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                                            .setTitle(fileName)
                                            .setDestinationUri(Uri.withAppendedPath(Uri.parse("file://" + VideoUtils.getSaveDirectory(context)), fileName));
                                    request.allowScanningByMediaScanner();
                                    long newDownloadId = manager.enqueue(request);
                                    pendingUrls.put(newDownloadId, url);
                                }
                            } else {
                                // Any other failure reason ends tracking for that URL without a
                                // retry.
                                pendingUrls.remove(downloadId);
                            }
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // A finished download needs no retry, so its entry is dropped.
                            pendingUrls.remove(downloadId);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Maps DownloadManager ids to the URL each was enqueued for. startDownload and the receiver
     * write it, and both run on the main thread.
     */
    public final LongSparseArray<String> pendingUrls = new LongSparseArray<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws if the host is not a MainActivity.
        activity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homepage, container, false);
    }

    @Override
    public void onDestroyView() {
        // Matches the registerReceiver call at the end of onViewCreated, so each created view
        // registers once and unregisters once.
        activity.unregisterReceiver(downloadReceiver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // isShown is false while onPageStarted or showErrorView has hidden the WebView, so a load
        // still in progress is stopped on pause; a page already on screen is left alone.
        if (!webView.isShown()) {
            webView.stopLoading();
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        webView = view.findViewById(R.id.web_view);
        noConnectionGroup = view.findViewById(R.id.group_no_connection);

        // Enables zoom, JavaScript, DOM storage and wide-viewport layout. LOAD_NO_CACHE makes each
        // load fetch from the network.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        // Uses a hardware layer on KitKat and later and a software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new WebViewClient() {

            public final void handleUrl(WebView view, String url) {
                // Matches "mp4" anywhere in the URL. The "src" query parameter is tried first. If
                // it is empty, the text between "src=" and "&source" is decoded, where +4 skips
                // the four characters of "src=". For "...src=a%2Fv.mp4&source=x" this gives
                // "a/v.mp4". Without "src=" nothing is decoded, and without "&source" substring
                // throws; either way the page loads normally.
                if (url.contains("mp4")) {
                    try {
                        String downloadUrl = Uri.parse(url).getQueryParameter("src");
                        if (TextUtils.isEmpty(downloadUrl) && url.contains("src="))
                            downloadUrl = URLDecoder.decode(
                                    url.substring(url.indexOf("src=") + 4, url.indexOf("&source")),
                                    "UTF-8");
                        // If both attempts give an empty value, the URL loads as a normal page.
                        // Otherwise the page is not loaded and only the download dialog appears.
                        if (TextUtils.isEmpty(downloadUrl))
                            view.loadUrl(url);
                        else
                            showDownloadDialog(downloadUrl);
                    } catch (Exception ignored) {
                        view.loadUrl(url);
                    }
                } else {
                    view.loadUrl(url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The WebView is hidden for the whole load, and onPageFinished makes it visible
                // again.
                if (isNetworkConnected()) {
                    swipeRefresh.setRefreshing(true);
                    webView.setVisibility(View.GONE);
                } else {
                    showErrorView();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner stops on every finish, even offline. The no-connection views are
                // cleared only here, when a page finishes while online.
                swipeRefresh.setRefreshing(false);
                if (isNetworkConnected()) {
                    noConnectionGroup.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                } else {
                    showErrorView();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself and leaves
                // handleUrl to choose between loading it and showing the dialog. When offline,
                // false lets the WebView try the load after the error view is shown.
                if (isNetworkConnected()) {
                    handleUrl(view, url);
                    return true;
                } else {
                    showErrorView();
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (isNetworkConnected()) {
                    // getUrl is read only on Lollipop and later, but true is returned in either
                    // case, so the WebView never loads the URL itself here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        handleUrl(view, String.valueOf(request.getUrl()));
                    return true;
                } else {
                    showErrorView();
                    return false;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        });
        // The first load happens only when online; otherwise the error view shows and a later pull
        // to refresh starts the load.
        if (isNetworkConnected())
            webView.loadUrl("https://m.facebook.com/");
        else
            showErrorView();
        // Swipe refresh runs reloadPage, and the two ARGB colours tint the spinner.
        swipeRefresh.setOnRefreshListener(this::reloadPage);
        swipeRefresh.setColorSchemeColors(0xFF0063E0, 0xFF19AFFE);
        webView.setOnKeyListener(this::handleBackKey);
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Reloads the current URL, or the start page when the WebView has none yet. That happens, for
     * example, when the first load was skipped because the device was offline.
     */
    private void reloadPage() {
        if (isNetworkConnected()) {
            String url = webView.getUrl();
            webView.loadUrl(TextUtils.isEmpty(url) ? "https://m.facebook.com/" : url);
        } else {
            showErrorView();
        }
    }

    /**
     * Acts only on the key release so each Back press is handled once. On the start page, Back
     * goes to the activity even if history exists. Elsewhere it steps back through WebView history
     * and hands off to the activity at the first page. Back always returns true to consume the
     * event, while other keys return false and reach the WebView.
     */
    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (TextUtils.equals(webView.getUrl(), "https://m.facebook.com/")) {
                activity.onBackPressed();
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                activity.onBackPressed();
                return true;
            }
        }
        return false;
    }

    public final boolean isNetworkConnected() {
        // Asks ConnectivityUtil about the host activity, so it needs onAttach to have run.
        return ConnectivityUtil.isOnline(activity);
    }

    /**
     * Saves to a new file name under the VideoUtils save directory, given as a file URI. It
     * records the id in pendingUrls so the receiver can retry it, then closes the dialog.
     */
    private void startDownload(String videoUrl, AlertDialog dialog, View view) {
        String fileName = VideoUtils.newVideoFileName(activity);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl))
                .setTitle(fileName)
                .setDestinationUri(Uri.withAppendedPath(Uri.parse("file://" + VideoUtils.getSaveDirectory(activity)), fileName));
        request.allowScanningByMediaScanner();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        pendingUrls.put(downloadId, videoUrl);
        dialog.dismiss();
    }

    private void playVideo(Intent intent, AlertDialog dialog, View view) {
        // Opens the chosen external player. showDownloadDialog wires this only after confirming
        // that some activity resolves the intent.
        startActivity(intent);
        dialog.dismiss();
    }

    public final void showDownloadDialog(String videoUrl) {
        // The dialog is shown before its views are looked up, because an AlertDialog's custom
        // layout is inflated only once it is shown.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setView(R.layout.dialog_download_action)
                .show();
        dialog.findViewById(R.id.tv_download).setOnClickListener(v -> startDownload(videoUrl, dialog, v));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(videoUrl), "video/*");
        if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            dialog.findViewById(R.id.tv_play).setOnClickListener(v -> playVideo(intent, dialog, v));
        else
            dialog.findViewById(R.id.tv_play).setVisibility(View.GONE);
    }

    // Show 'No Connection' error message
    public final void showErrorView() {
        // Every offline path calls this. It stops the spinner and swaps the WebView for the
        // no-connection views, and onPageFinished reverses that once a page loads online.
        swipeRefresh.setRefreshing(false);
        webView.setVisibility(View.GONE);
        noConnectionGroup.setVisibility(View.VISIBLE);
    }

}
