/*
 * Exercises the My files tab against a FakeMediaStore registered under the MediaStore authority
 * before each test. Rows are inserted with addVideo, and openMyFiles launches MainActivity and
 * polls until the fragment's background load has finished. The adapter's items mix date headers
 * with videos, so indices count headers too. cell forces a layout so that view holders exist
 * before they are clicked. Deletions never touch rows directly: the store records what was
 * requested, and the test plays the user's answer back through the activity's result callback.
 */
package com.a4u.vdffb;

import static com.a4u.vdffb.Support.app;
import static com.a4u.vdffb.Support.goOffline;
import static com.a4u.vdffb.Support.idle;
import static com.a4u.vdffb.Support.latestDialog;
import static com.a4u.vdffb.Support.main;
import static com.a4u.vdffb.Support.nextStarted;
import static com.a4u.vdffb.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.a4u.vdffb.activity.MainActivity;
import com.a4u.vdffb.fragment.MyFilesFragment;
import com.a4u.vdffb.model.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.videos.DeleteVideosTask;
import app.videos.VideoUtils;

@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {
    /**
     * Besides serving rows, the fake store exposes deleteRequested, othersVideos and consentAsked,
     * which the deletion tests read and change.
     */
    private FakeMediaStore store;
    private MainActivity activity;
    private MyFilesFragment fragment;

    @Before
    public void registerMediaStore() {
        // Registered before every test so the fragment's queries and inserts reach this fake and
        // not an empty provider.
        store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * The date is the given day and hour in a fixed month. date_modified is stored in seconds,
     * hence the division of the millisecond time by 1000. A duration of 65000 ms is 1 minute 5
     * seconds, which the list shows as 01:05.
     */
    private Uri addVideo(String name, int day, int hour) {
        Calendar date = Calendar.getInstance();
        date.set(2025, Calendar.MARCH, day, hour, 0, 0);
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("duration", 65_000);
        values.put("_data", VideoUtils.getSaveDirectory(app()) + "/" + name);
        values.put("relative_path", VideoUtils.getRelativeSaveDirectory(app()));
        values.put("_size", 1000);
        values.put("date_modified", date.getTimeInMillis() / 1000);
        return app().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Launching main starts the load, so every test must wait on it before reading the adapter.
     */
    private void openMyFiles() {
        activity = main();
        fragment = activity.myFilesFragment;
        waitForLoad();
    }

    /**
     * loadTask goes back to null when the background load completes; waitFor keeps the main looper
     * running meanwhile so the result can be delivered.
     */
    private void waitForLoad() {
        waitFor(() -> fragment.loadTask == null);
    }

    /**
     * Header items are included, and their names are the date labels.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (Video item : fragment.adapter.items) names.add(item.getName());
        return names;
    }

    /**
     * An unlaid RecyclerView has no view holders, so it is measured and laid out at a fixed 960 by
     * 4000 first. Without that, findViewHolderForAdapterPosition would return null.
     */
    private View cell(int position) {
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 960, 4000);
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Two videos on day 2 (10:00 and 12:00) and one on day 1 give the list header, new, mid,
     * header, old, at positions 0 to 4.
     */
    private void threeVideos() {
        addVideo("old.mp4", 1, 12);
        addVideo("mid.mp4", 2, 10);
        addVideo("new.mp4", 2, 12);
        openMyFiles();
    }

    /**
     * The grid has three columns. A header spans all 3 and a video takes 1, so every day starts on
     * a new row.
     */
    @Test
    public void listsTheVideosNewestFirstUnderADateHeaderPerDay() {
        threeVideos();
        List<String> shown = shown();
        assertEquals(Arrays.asList("new.mp4", "mid.mp4"), shown.subList(1, 3));
        assertEquals("old.mp4", shown.get(4));
        assertTrue(fragment.adapter.isHeader(0) && fragment.adapter.isHeader(3));
        assertTrue(shown.get(0).contains("2") && shown.get(3).contains("1"));
        GridLayoutManager grid = (GridLayoutManager) fragment.recyclerView.getLayoutManager();
        assertEquals(3, grid.getSpanCount());
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));
        assertEquals("01:05", ((TextView) cell(1).findViewById(R.id.tv_duration)).getText().toString());
        assertEquals(View.VISIBLE, fragment.recyclerView.getVisibility());

        // Pull to refresh reloads.
        addVideo("newer.mp4", 3, 9);
        // The refresh listener is read from SwipeRefreshLayout's private field, so a reload can be
        // fired without a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(fragment.swipeRefresh, "mListener");
        refresh.onRefresh();
        waitForLoad();
        assertEquals("newer.mp4", shown().get(1));
    }

    /**
     * With an empty store and a network, the native ad slot is shown with one child and the empty
     * view stays hidden. A successful DOWNLOAD_COMPLETE broadcast switches the pager to tab 2 and
     * reloads the list, and once there are videos the ad slot is hidden. idleFor lets work posted
     * with a delay of up to one second run before the wait.
     */
    @Test
    public void aCompletedDownloadReloadsTheListAndShowsTheTab() {
        openMyFiles();
        assertEquals(View.VISIBLE, fragment.nativeAdContainer.getVisibility());
        assertEquals(1, fragment.nativeAdContainer.getChildCount());
        assertEquals(View.GONE, fragment.emptyGroup.getVisibility());

        addVideo("done.mp4", 4, 8);
        DownloadManager downloads = app().getSystemService(DownloadManager.class);
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://video.example/v.mp4")));
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForLoad();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals("done.mp4", shown().get(1));
        assertEquals(View.GONE, fragment.nativeAdContainer.getVisibility());
    }

    /**
     * Offline with no videos, only the empty view is left: the list and the ad slot are both gone.
     */
    @Test
    public void anEmptyStoreOfflineShowsTheEmptyView() {
        goOffline();
        openMyFiles();
        assertEquals(View.VISIBLE, fragment.emptyGroup.getVisibility());
        assertEquals(View.GONE, fragment.recyclerView.getVisibility());
        assertEquals(View.GONE, fragment.nativeAdContainer.getVisibility());
    }

    /**
     * Tapping a video wraps an ACTION_VIEW of that item's uri, as a chooser does.
     */
    @Test
    public void tappingAVideoOpensItWithAChooser() {
        threeVideos();
        cell(1).performClick();
        Intent view = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(fragment.adapter.items.get(1).getUri(), view.getData());
    }

    /**
     * Opens the overflow menu on a cell, finds the list inside the newest popup, and clicks row
     * index, passing the index as both position and id.
     */
    private void popupChoose(int position, int index) {
        cell(position).findViewById(R.id.iv_menu).performClick();
        idle();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        findList(popup.getContentView()).performItemClick(null, index, index);
        idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Popup rows are share, details and delete, in that order. Delete only leaves the video's uri
     * in the store's deleteRequested list; the row itself stays until the system's request is
     * answered.
     */
    @Test
    public void theVideoMenuSharesShowsDetailsAndDeletes() {
        threeVideos();
        Video video = fragment.adapter.items.get(1);

        popupChoose(1, 0);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(video.getUri(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        popupChoose(1, 1);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Name: new.mp4"));
        latestDialog().dismiss();

        popupChoose(1, 2);
        assertEquals(Arrays.asList(video.getUri()), store.deleteRequested);
    }

    /**
     * A long press starts action mode, whose title is the selected count. Select all toggles
     * between all 3 and 0 and swaps its own label. Sharing sends every selected uri in one
     * ACTION_SEND_MULTIPLE and ends the mode. Deleting two requests both at once; after the rows
     * are removed and RESULT_OK arrives, the list reloads and the action mode is gone.
     */
    @Test
    public void longPressSelectsAndTheActionModeSelectsAllSharesAndDeletes() {
        threeVideos();
        cell(1).performLongClick();
        assertEquals("1", fragment.actionMode.getTitle());

        MenuItem selectAll = fragment.actionMode.getMenu().findItem(R.id.action_select_all);
        fragment.onActionItemClicked(fragment.actionMode, selectAll);
        assertEquals("3", fragment.actionMode.getTitle());
        assertEquals("Deselect all", selectAll.getTitle().toString());
        fragment.onActionItemClicked(fragment.actionMode, selectAll);
        assertEquals("0", fragment.actionMode.getTitle());
        assertEquals("Select all", selectAll.getTitle().toString());

        fragment.onActionItemClicked(fragment.actionMode, selectAll);
        fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_share));
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertNull(fragment.actionMode);

        cell(1).performLongClick();
        cell(2).performClick();
        fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_delete));
        assertEquals(2, store.deleteRequested.size());
        // The user confirms: the system deletes the rows and answers RESULT_OK.
        for (Uri uri : store.deleteRequested) app().getContentResolver().delete(uri, null, null);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        waitForLoad();
        assertEquals(Arrays.asList("old.mp4"), shown().subList(1, 2));
        assertNull(fragment.actionMode);
    }

    /**
     * Every video is marked as another app's and SDK_INT is forced to 29. The store then asks
     * consent one video at a time, and each RESULT_OK lets the fragment move on to the next one
     * until the store is empty.
     */
    @Test
    public void onAndroid10EachVideoThatNeedsConsentIsDeletedOnceAllowed() {
        threeVideos();
        for (Video video : fragment.adapter.getVideos()) store.othersVideos.add(video.getUri());
        // SDK_INT is a static field shared by the whole test run, so it is put back to 35 in
        // finally even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            cell(1).performLongClick();
            fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_select_all));
            fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_delete));
            // The user allows each video the system asks for.
            while (!store.consentAsked.isEmpty()) {
                // Removing the asked uri from othersVideos stands for the user allowing it, so the
                // store deletes that video when it is asked again.
                store.othersVideos.remove(store.consentAsked.remove(0));
                ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
                shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(0, store.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    /**
     * Deleting two videos reports progress as (2, 1) then (2, 2) before onFinished, and one of the
     * three rows is left.
     */
    @Test
    public void deleteTaskRemovesTheRowsAndCountsUpToAll() {
        threeVideos();
        List<Video> videos = Arrays.asList(fragment.adapter.items.get(1), fragment.adapter.items.get(2));
        List<Integer> progress = new ArrayList<>();
        // A one-element array, so the anonymous listener can set the flag that waitFor reads.
        boolean[] finished = {false};
        new DeleteVideosTask(activity, videos, new DeleteVideosTask.DeleteListener() {
            @Override
            public void onProgress(int maxCount, int done) {
                assertEquals(2, maxCount);
                progress.add(done);
            }

            @Override
            public void onFinished() {
                finished[0] = true;
            }
        }).execute();
        waitFor(() -> finished[0]);
        assertEquals(Arrays.asList(1, 2), progress);
        assertEquals(1, store.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }
}
