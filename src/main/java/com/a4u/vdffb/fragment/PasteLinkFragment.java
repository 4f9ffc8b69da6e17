/*
 * Takes a Facebook link that is typed, pasted from the clipboard or shared into the activity,
 * finds the video address on that page and hands the address to DownloadManager. startResolve
 * shows a blocking dialog and starts resolveVideoUrl off the main thread; enqueueDownload then
 * runs back on the UI thread to close the dialog and enqueue the download. Each enqueued id is
 * kept in pendingDownloads with its source URL, so the completion receiver can retry some
 * failures. The receiver is registered in onViewCreated and unregistered in onDestroyView.
 */
package com.a4u.vdffb.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.a4u.vdffb.R;
import com.a4u.vdffb.activity.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import app.videos.VideoUtils;

public class PasteLinkFragment extends Fragment {
    /**
     * Receives every download-complete broadcast. Ids not in pendingDownloads find no URL, so the
     * map stays unchanged for them.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check status of downloaded
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager downloader =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            try (Cursor cursor = downloader.query(query)) {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            int reason =
                                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            String url;
                            // Only unknown errors and failed resumes are retried. The same URL is
                            // enqueued again under a fresh file name, and the new id replaces the
                            // old one in the map, so a failure of the retry is handled the same
                            // way. Any other failure reason just drops the entry.
                            switch (reason) {
                                case DownloadManager.ERROR_UNKNOWN:
                                case DownloadManager.ERROR_CANNOT_RESUME:
                                    // Repeat request
                                    url = pendingDownloads.get(id);
                                    if (!TextUtils.isEmpty(url)) {
                                        pendingDownloads.remove(id);

                                        String fileName = VideoUtils.newVideoFileName(context);
                                        DownloadManager.Request request =
                                                new DownloadManager.Request(Uri.parse(url))
                                                        .setTitle(fileName)
                                                        .setDestinationUri(Uri
                                                                .withAppendedPath(Uri.parse("file://" + VideoUtils
                                                                                .getSaveDirectory(context)),
                                                                        fileName));
                                        request.allowScanningByMediaScanner();
                                        long downloadId = downloader.enqueue(request);
                                        pendingDownloads.put(downloadId, url);
                                    }
                                    break;
                                default:
                                    pendingDownloads.remove(id);
                                    break;
                            }
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            pendingDownloads.remove(id);
                            break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Maps each download id this fragment enqueued to its source URL. An entry leaves on success,
     * on a failure that is not retried, or when a retry replaces it under a new id.
     */
    public final LongSparseArray<String> pendingDownloads = new LongSparseArray<>();

    public MainActivity activity;
    /**
     * The latest loading dialog, kept only so onDestroyView can close it.
     */
    public AlertDialog loadingDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paste_link, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText etLink = view.findViewById(R.id.et_link);
        // Text shared into the activity prefills the field; it is validated only when Download is
        // pressed.
        if (activity.getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            etLink.setText(activity.getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }

        view.findViewById(R.id.btn_paste).setOnClickListener(v -> pasteFromClipboard(etLink, v));
        TextInputLayout tilLink = view.findViewById(R.id.til_link);
        view.findViewById(R.id.btn_download)
                .setOnClickListener(v -> onDownloadClicked(etLink, tilLink, v));

        // Register download receiver
        activity.registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        activity.unregisterReceiver(downloadReceiver);
        // A loading dialog still up closes with the view, so its window does not outlive the
        // activity; enqueueDownload then finds it closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void pasteFromClipboard(EditText etLink, View v) {
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the first clip item's text is read, and only its first space-separated token is
            // used. A missing clip or item throws, the exception is printed and the field stays
            // unchanged.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            String text = item.getText().toString();
            String[] urls = text.split(" ");
            // The token must be a web URL containing "facebook.com"; anything else is ignored
            // without a message.
            if (urls.length > 0 && Patterns.WEB_URL.matcher(urls[0]).matches() &&
                    urls[0].contains("facebook.com")) {
                etLink.setText(urls[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDownloadClicked(EditText etLink, TextInputLayout tilLink, View v) {
        String url = etLink.getText().toString().trim();
        // Applies the same rule as the paste button. Failing input shows an error under the field
        // for 1000 ms, then the error clears.
        if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches() &&
                url.contains("facebook.com")) {
            startResolve(url);
        } else {
            tilLink.setError(getString(R.string.enter_valid_url));
            tilLink.postDelayed(() -> tilLink.setError(null), 1000);
        }
    }

    public final void startResolve(final String link) {
        // Show loading dialog
        final AlertDialog loadingDialog =
                new MaterialAlertDialogBuilder(activity)
                        .setView(R.layout.dialog_loading)
                        .setCancelable(false)
                        .show();
        // The dialog is stored in the field for onDestroyView and also passed on as a local, so
        // each request closes the dialog it opened.
        this.loadingDialog = loadingDialog;

        // The page fetch blocks on the network, so it runs on a background thread; a new
        // single-thread executor is made per request, and its thread ends with the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> resolveVideoUrl(link, loadingDialog));
        executor.shutdown();
    }

    private void resolveVideoUrl(String link, @NonNull AlertDialog loadingDialog) {
        // Get video url from Facebook URL (using jsoup)
        String videoUrl = null;
        try {
            // Jsoup fetches and parses the page, and the content of the last og:video meta tag is
            // taken. With no such tag, last() returns null, the resulting exception is caught and
            // videoUrl stays null.
            Document doc = Jsoup.connect(link).get();
            videoUrl =
                    doc.select("meta[property=\"og:video\"]").last().attr("content");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Try if we can't use jsoup
        if (TextUtils.isEmpty(videoUrl)) {
            // Fallback for links that already point at an mp4: take the src query parameter.
            // Failing that, take the text between "src=" (+4 skips the key) and "&source",
            // URL-decoded, only when "src=" is there. Without "&source", indexOf gives -1,
            // substring throws and videoUrl stays null.
            if (link.contains("mp4")) {
                try {
                    videoUrl = Uri.parse(link).getQueryParameter("src");
                    if (TextUtils.isEmpty(videoUrl) && link.contains("src=")) {
                        videoUrl = URLDecoder
                                .decode(link.substring(link.indexOf("src=") + 4,
                                        link.indexOf("&source")), "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        final String finalVideoUrl = videoUrl;
        // Views and DownloadManager are used back on the UI thread; a null result is passed on as
        // well.
        activity.runOnUiThread(() -> enqueueDownload(loadingDialog, finalVideoUrl));
    }

    private void enqueueDownload(@NonNull AlertDialog loadingDialog, String videoUrl) {
        // Hide loading dialog
        if (activity.isFinishing()) {
            return;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // An empty result only closes the dialog; no download starts and no message is shown.
        if (!TextUtils.isEmpty(videoUrl)) {
            String fileName = VideoUtils.newVideoFileName(activity);
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(videoUrl))
                            .setTitle(fileName)
                            .setDestinationUri(Uri.withAppendedPath(
                                    Uri.parse("file://" + VideoUtils.getSaveDirectory(activity)),
                                    fileName));
            // Asks the media scanner to index the file when the download completes, so it appears
            // in the media store.
            request.allowScanningByMediaScanner();

            DownloadManager downloader =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = downloader.enqueue(request);
            // The id is recorded so the receiver can match its completion and retry it if needed.
            pendingDownloads.put(downloadId, videoUrl);
        }
    }
}
