/*
 * Shows the downloaded videos in a three-column grid that a background task loads, with a popup
 * menu on each item and a selection action mode for sharing or deleting several videos at once.
 * Loads start from onViewCreated, pull-to-refresh, the download-complete receiver and finished
 * deletes. reloadVideos cancels any running load, and onVideosLoaded fills the adapter and chooses
 * between the list, the empty view and a native ad. Deletion takes one of three paths by API
 * level; the API 29 and API 30+ paths finish in onActivityResult with request codes 13 and 14. The
 * receiver registered in onViewCreated is unregistered in onDestroyView, so the two calls must
 * stay paired.
 */
package com.a4u.vdffb.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.a4u.vdffb.R;
import com.a4u.vdffb.activity.MainActivity;
import com.a4u.vdffb.model.Video;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import util.ConnectivityUtil;
import ads.NativeAdLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import app.videos.DeleteVideosTask;
import app.videos.FileUtils;
import app.videos.LoadVideosTask;
import app.videos.VideoUtils;

import ui.DeleteProgressDialog;
import ui.VideoAdapter;

public class MyFilesFragment extends Fragment
        implements VideoAdapter.VideoItemListener,
                   VideoAdapter.VideoDataListener,
                   ActionMode.Callback,
                   LoadVideosTask.LoadCallback {
    /**
     * Fires for every download-complete broadcast, not only the ones this app started. A
     * successful download, or any exception while querying, schedules a reload one second later
     * through scheduleRefresh; other statuses are ignored.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check status of downloaded
            try {
                DownloadManager downloader =
                        (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                // The id defaults to -1 when the extra is missing; that filter matches no row, so
                // moveToFirst is false and nothing happens.
                query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
                try (Cursor cursor = downloader.query(query)) {
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            scheduleRefresh();
                        }
                    }
                }
            } catch (Exception e) {
                scheduleRefresh();
            }
        }
    };

    /**
     * Set in onAttach; it supplies the ad listener, the pager and the action mode used below.
     */
    public MainActivity activity;
    public VideoAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public Group emptyGroup;
    public FrameLayout nativeAdContainer;
    /**
     * Non-null only while the selection action mode is up; the click handlers use it to choose
     * between opening a video and toggling it.
     */
    public ActionMode actionMode;
    public MenuItem selectAllItem;
    /**
     * The API 29 video waiting on the user's consent dialog (request code 13); while it is
     * non-null, deleteQueuedVideos stops.
     */
    public Video pendingDeleteVideo;
    /**
     * Videos selected for an API 29 bulk delete that have not been tried yet; deleteQueuedVideos
     * drains them in order.
     */
    public final Queue<Video> queuedDeleteVideos = new ArrayDeque<>();
    /**
     * The running LoadVideosTask, or null once it has delivered its result or been cancelled.
     */
    public AsyncTask loadTask;
    /**
     * Kept so it can be destroyed when the list fills, ads turn off, a new ad is requested or the
     * view is destroyed.
     */
    public NativeAdLoader nativeAdLoader;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the fragment's lifetime; a host that is not MainActivity fails here with
        // ClassCastException.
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
        return inflater.inflate(R.layout.fragment_my_files, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyGroup = view.findViewById(R.id.group_empty_files);
        nativeAdContainer = view.findViewById(R.id.fl_native_ads);

        swipeRefresh.setColorSchemeColors(0xFF0063E0, 0xFF19AFFE);
        // A pull gesture goes through the same path as the first load, so any load still running
        // is cancelled.
        swipeRefresh.setOnRefreshListener(this::reloadVideos);

        // Init adapter
        adapter = new VideoAdapter(activity);
        adapter.setItemListener(this);
        adapter.setDataListener(this);

        // Init recycler view
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        // Headers take the whole row and videos take one cell. With three spans a header returns 3
        // and each video returns 1, so videos sit three to a row under their header.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Start load
        reloadVideos();

        // Register download receiver
        activity.registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Called from the activity's billing callbacks when ads turn on or off. A null adapter means
     * the view is not created yet, so nothing is touched.
     */
    public void onAdsStateChanged(boolean adsEnabled) {
        if (adapter == null) {
            return;
        }
        if (adsEnabled) {
            adapter.enableAds();
        } else {
            adapter.disableAds();
        }
        // The ad is requested only when ads turn on while the list is empty. In every other case
        // any loader is destroyed and the list or empty view is shown.
        if (!adsEnabled || !adapter.isEmpty()) {
            if (nativeAdLoader != null) {
                nativeAdLoader.destroy();
            }
            nativeAdContainer.setVisibility(View.GONE);
            if (adapter.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyGroup.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyGroup.setVisibility(View.GONE);
            }
        } else {
            showNativeAd();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // Tear-down mirrors onViewCreated: ads, receiver, then the running load, so no callback
        // touches views after they are gone.
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
            nativeAdLoader = null;
        }
        adapter.disableAds();
        activity.unregisterReceiver(downloadReceiver);
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onVideoClick(Video video) {
        // Outside selection mode the video opens only after the activity's ad listener calls back;
        // in selection mode a tap toggles the video instead.
        if (actionMode == null) {
            activity.registerAdListener(adShown -> openVideo(video, adShown));
        } else {
            toggleSelection(video);
        }
    }

    @Override
    public void onMenuClick(ImageView menu, Video video) {
        if (actionMode == null) {
            PopupMenu popupMenu = new PopupMenu(activity, menu);
            popupMenu.inflate(R.menu.popup_menu);
            // Reflection reaches PopupMenu's private mPopup helper and calls its
            // setForceShowIcon(true) so the menu icons show. If the field or method is missing,
            // the exception is printed and the menu still shows, without forced icons.
            try {
                Field[] fields = PopupMenu.class.getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class
                                .forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper
                                .getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            popupMenu.setOnMenuItemClickListener(item -> handleVideoMenu(video, item));
            popupMenu.show();
        } else {
            toggleSelection(video);
        }
    }

    @Override
    public boolean onVideoLongClick(Video video) {
        // The first long press opens the action mode, whose onCreateActionMode turns selection on;
        // the same press then selects the video, and returning true consumes the event.
        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(this);
        }
        toggleSelection(video);
        return true;
    }

    @Override
    public void onVideosLoaded(@NonNull List<Video> videos) {
        // Cleared first so that a later cancelLoad does not try to cancel a finished task.
        loadTask = null;
        adapter.setVideos(videos);
        swipeRefresh.setRefreshing(false);
        // The empty branch shows the empty view first; if an ad loads later, onAdLoaded swaps the
        // empty view for the ad container.
        if (adapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyGroup.setVisibility(View.VISIBLE);
            nativeAdContainer.setVisibility(View.GONE);
            // For an empty list, an ad is tried only when online; offline, any existing loader is
            // destroyed.
            if (ConnectivityUtil.isOnline(activity)) {
                showNativeAd();
            } else if (nativeAdLoader != null) {
                nativeAdLoader.destroy();
            }
        } else {
            // A non-empty list never shows the ad, so a loader left from an earlier empty state is
            // destroyed.
            if (nativeAdLoader != null) {
                nativeAdLoader.destroy();
            }
            recyclerView.setVisibility(View.VISIBLE);
            emptyGroup.setVisibility(View.GONE);
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handle activity result for delete video while OS version is 29: a refused video is
        // dropped, and the queued ones go on either way.
        if (requestCode == 13 && pendingDeleteVideo != null) {
            if (resultCode == Activity.RESULT_OK) deleteVideo(pendingDeleteVideo);
            else pendingDeleteVideo = null;
            deleteQueuedVideos();
        }
        // Handle request delete in OS versions 30+
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            reloadVideos();
            if (actionMode != null) {
                actionMode.finish();
            }
            activity.registerAdListener(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Selection is switched on in the adapter before the menu is built. The select-all title
        // reflects the current state; for example, after a long press on the only video it reads
        // deselect all.
        adapter.setSelectionActive(true);
        mode.getMenuInflater().inflate(R.menu.action_mode, menu);
        selectAllItem = menu.findItem(R.id.action_select_all);
        selectAllItem.setTitle(adapter.isAllSelected() ? R.string.deselect_all : R.string.select_all);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, so nothing is rebuilt
        // here.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // After any change to the selection, updateSelectionUi refreshes the count title
                // and the select-all label.
                adapter.selectAll();
                updateSelectionUi();
                return true;
            case R.id.action_share:
                // With nothing selected, share and delete do nothing and the action mode stays
                // open.
                if (!adapter.getSelectedVideos().isEmpty()) {
                    VideoUtils.shareVideos(activity, adapter.getSelectedVideos());
                    mode.finish();
                }
                return true;
            case R.id.action_delete:
                if (!adapter.getSelectedVideos().isEmpty()) {
                    // API 30+ asks once for all URIs, and the result arrives as code 14. API 29
                    // deletes one by one and may prompt per file; the videos after a prompt wait
                    // in the queue for its result. Older versions confirm and delete on a
                    // background task with progress.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        List<Uri> uris = new ArrayList<>();
                        for (Video video : adapter.getSelectedVideos()) {
                            uris.add(video.getUri());
                        }
                        requestBulkDelete(uris);
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        // addAll copies the selection into the queue before mode.finish(), whose
                        // onDestroyActionMode clears the adapter's selection.
                        queuedDeleteVideos.addAll(adapter.getSelectedVideos());
                        deleteQueuedVideos();
                        mode.finish();
                    } else {
                        new MaterialAlertDialogBuilder(activity)
                                .setTitle(R.string.confirm)
                                .setMessage(R.string.msg_confirm_delete)
                                .setPositiveButton(R.string.yes,
                                        (dialog, which) -> {
                                            DeleteProgressDialog dialogDelete = new DeleteProgressDialog(
                                                    activity);
                                            dialogDelete.setTitle(R.string.delete);
                                            // The bar's maximum is the selection count; for
                                            // example, 5 selected videos give a 0 to 5 range that
                                            // onProgress advances.
                                            dialogDelete.setMax(
                                                    adapter.getSelectedVideos().size());
                                            dialogDelete.show();
                                            DeleteVideosTask deleteTask = new DeleteVideosTask(
                                                    activity, adapter.getSelectedVideos(),
                                                    new DeleteVideosTask.DeleteListener() {
                                                        @Override
                                                        public void onProgress(int max,
                                                                               int progress) {
                                                            dialogDelete.setProgress(progress);
                                                        }

                                                        @Override
                                                        public void onFinished() {
                                                            // The list reloads, the mode ends and the dialog
                                                            // closes only once the task reports it has finished,
                                                            // not after each file.
                                                            reloadVideos();
                                                            mode.finish();
                                                            dialogDelete.dismiss();
                                                            activity.registerAdListener(null);
                                                        }
                                                    });
                                            deleteTask.execute();
                                        })
                                .setNegativeButton(R.string.no, null)
                                .show();
                    }
                }
                return true;
        }
        // Unhandled items return false so the framework can handle them.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resets everything onCreateActionMode set, so the next long press starts from an empty
        // selection.
        actionMode = null;
        selectAllItem = null;
        adapter.setSelectionActive(false);
        adapter.setAllSelected(false);
    }

    /**
     * Does nothing when no action mode is open.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public final void reloadVideos() {
        cancelLoad();
        // The list and the empty view both stay hidden while the spinner runs; onVideosLoaded
        // shows one of them again.
        emptyGroup.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        // execute returns the task itself, which is kept so that the next reload or onDestroyView
        // can cancel it.
        loadTask = new LoadVideosTask(activity, this).execute();
    }

    public final void cancelLoad() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                // cancel(true) may interrupt the worker. The field is cleared even for a task that
                // was already cancelled, so a second call does nothing.
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    public final void updateSelectionUi() {
        if (actionMode != null) {
            // The title is the selection count as text; for example, 4 selected videos give "4".
            actionMode.setTitle(String.valueOf(adapter.getSelectedVideos().size()));
            // selectAllItem is null before onCreateActionMode and after onDestroyActionMode.
            if (selectAllItem != null) {
                selectAllItem.setTitle(adapter.isAllSelected() ? R.string.deselect_all
                        : R.string.select_all);
            }
        }
    }

    public final void toggleSelection(Video video) {
        adapter.toggleVideo(video);
        updateSelectionUi();
    }

    public final void scheduleRefresh() {
        // The handler binds to the calling thread's looper. The receiver is registered without a
        // handler, so its broadcasts arrive on the main thread, and the reload runs there one
        // second later.
        Handler handler = new Handler();
        handler.postDelayed(this::showDownloadedTab, 1000);
    }

    private void showDownloadedTab() {
        reloadVideos();
        // Reloads, then switches the host pager to item 2 unless that item is already current.
        if (activity.getViewPager().getCurrentItem() != 2) {
            activity.getViewPager().setCurrentItem(2);
        }
    }

    private void openVideo(Video video, boolean adShown) {
        VideoUtils.openVideo(activity, video);
    }

    private boolean handleVideoMenu(Video video, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                VideoUtils.shareVideo(activity, video);
                return true;
            case R.id.action_detail:
                // The detail text joins name, path, size and date with blank lines between them.
                // The path line is left out when the path is empty; the size is formatted with
                // Formatter.formatFileSize and the date with the default-locale SimpleDateFormat.
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.detail)
                        .setMessage(getString(R.string.detail_name) + " " + video.getName() + "\n\n" +
                                (TextUtils.isEmpty(video.getPath()) ? ""
                                        : getString(R.string.detail_path) + " " + video.getPath()
                                                + "\n\n") +
                                getString(R.string.detail_size) + " " + Formatter
                                .formatFileSize(activity, video.getSize()) + "\n\n" +
                                getString(R.string.detail_date) + " " + SimpleDateFormat
                                .getInstance().format(video.getDate()))
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return true;
            case R.id.action_delete:
                // A single delete follows the same API split as the action mode: one URI on API
                // 30+, a direct attempt on API 29 that may prompt with code 13, and a confirmation
                // dialog on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestBulkDelete(Collections.singleton(video.getUri()));
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    deleteVideo(video);
                } else {
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.msg_confirm_delete)
                            .setPositiveButton(R.string.yes,
                                    (dialog, which) -> deleteVideoConfirmed(video, dialog, which))
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                return true;
        }
        return false;
    }

    private void deleteVideoConfirmed(Video video, DialogInterface dialog, int which) {
        // The file on disk is removed first. Only when that succeeds are its media store row
        // deleted and the list reloaded; on failure nothing changes.
        if (FileUtils.deleteByPath(activity, video.getPath())) {
            // Delete from media store
            activity.getContentResolver().delete(video.getUri(), null, null);
            reloadVideos();
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public void deleteVideo(Video video) {
        try {
            // Success clears pendingDeleteVideo. That ends a consent round started from
            // onActivityResult and lets deleteQueuedVideos move on to the next video.
            activity.getContentResolver().delete(video.getUri(), null, null);
            reloadVideos();
            pendingDeleteVideo = null;
        } catch (SecurityException e) {
            // Ask user for permission
            try {
                pendingDeleteVideo = video;
                // For a file the app does not own, the system throws RecoverableSecurityException;
                // its action intent opens the consent dialog, whose result comes back as code 13.
                // Any other SecurityException fails the cast here, and the inner catch drops the
                // video by clearing pendingDeleteVideo.
                IntentSender intentSender = ((RecoverableSecurityException) e).getUserAction()
                        .getActionIntent().getIntentSender();
                startIntentSenderForResult(intentSender, 13, null, 0, 0, 0, null);
            } catch (Exception ex) {
                pendingDeleteVideo = null;
            }
        }
    }

    private void deleteQueuedVideos() {
        // Stops at the first video that waits for the user's consent; its result goes on.
        while (pendingDeleteVideo == null && !queuedDeleteVideos.isEmpty()) {
            // Example: with a queue of A, B, C, where A deletes directly and B needs consent, A
            // goes, B becomes pending and the loop stops. After the code 13 result, B is retried
            // or dropped and the loop resumes with C.
            deleteVideo(queuedDeleteVideos.poll());
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    public final void requestBulkDelete(Collection<Uri> uriList) {
        try {
            // createDeleteRequest builds one system dialog covering every URI passed. The result
            // returns as code 14 in onActivityResult; a failure to start the dialog is only
            // printed.
            PendingIntent editPendingIntent = MediaStore
                    .createDeleteRequest(activity.getContentResolver(), uriList);
            startIntentSenderForResult(editPendingIntent.getIntentSender(),
                    14, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public final void showNativeAd() {
        // A loader from an earlier reload is destroyed before it is replaced.
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
        }
        nativeAdLoader = new NativeAdLoader(activity, new NativeAdLoader.NativeAdListener() {
            @Override
            public void onAdStart(NativeAdLoader nativeAdLoader) {
                // Do nothing
            }

            @Override
            public void onAdLoaded(NativeAdLoader nativeAdLoader) {
                // The list may have filled while the ad was loading, so emptiness is checked again
                // here. A non-empty list drops the ad and hides both the ad container and the
                // empty view.
                if (adapter.isEmpty()) {
                    nativeAdLoader.loadInto(nativeAdContainer,
                            R.layout.admob_native_ad_view, R.layout.startapp_native_ad_view);
                    nativeAdContainer.setVisibility(View.VISIBLE);
                    emptyGroup.setVisibility(View.GONE);
                } else {
                    nativeAdLoader.destroy();
                    nativeAdContainer.setVisibility(View.GONE);
                    emptyGroup.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdFailed() {
                // Do nothing
            }
        });
    }
}
