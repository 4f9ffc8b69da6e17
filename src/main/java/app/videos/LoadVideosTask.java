/*
 * Queries MediaStore for videos on a background thread and keeps those saved under the app's save
 * directory that have a positive duration and size. Rows arrive newest-modified first, and each
 * kept video is preceded in the result by a date header row. toDateHeader turns a video's
 * modification time into a header Video, and a header is added only when no equal one is already
 * in the list. The callback receives the list on the main thread, or an empty list if the context
 * is gone.
 */
package app.videos;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.a4u.vdffb.model.Video;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LoadVideosTask extends AsyncTask<Void, Void, List<Video>> {

    public interface LoadCallback {
        void onVideosLoaded(@NonNull List<Video> videos);
    }

    public final WeakReference<Context> contextRef;
    public final LoadCallback callback;

    public LoadVideosTask(@NonNull Context context, LoadCallback callback) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.callback = callback;
    }

    @Override
    public List<Video> doInBackground(Void... params) {
        List<Video> videos = new ArrayList<>();
        Context context = contextRef.get();
        // Without a live application context, the empty list goes to the callback.
        if (context == null) return videos;

        Uri uri;
        String[] projection;
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        // On Android 10 and later RELATIVE_PATH is also queried, so rows can be matched to the
        // save folder by that column as well as by path.
        if (VideoUtils.supportsScopedStorage()) {
            uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
            };
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
            };
        }

        List<Video> temp = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                null,
                null,
                sortOrder)) {

            if (cursor != null && cursor.getCount() > 0) {

                int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int displayNameColumn = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                // Before scoped storage there is no RELATIVE_PATH column, so the DATA index stands
                // in, and the folder check below effectively relies on path containment.
                int relativePathColumn = VideoUtils.supportsScopedStorage() ? cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH) : dataColumn;
                int sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                int dateColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
                while (cursor.moveToNext()) {
                    // Cancelling mid-scan returns the still-empty result list, since matches are
                    // collected in temp first.
                    if (isCancelled()) return videos;
                    String path = cursor.getString(dataColumn);
                    // A row without a file path is skipped, so it does not end the whole scan.
                    if (path == null) continue;
                    int duration = cursor.getInt(durationColumn);
                    long size = cursor.getLong(sizeColumn);
                    long videoId = cursor.getLong(idColumn);
                    File file = new File(path);
                    // A missing size is taken from the file on disk when it exists.
                    if (size <= 0 && file.exists()) size = file.length();
                    // A missing duration is probed from the content URI, then from the file path;
                    // rows still at zero are dropped by the next check.
                    if (duration <= 0) {
                        duration = VideoUtils.getDurationFromUri(context, ContentUris.withAppendedId(uri, videoId));
                        if (duration <= 0) duration = VideoUtils.getDurationFromPath(context, path);
                    }
                    if (duration > 0 && size > 0) {
                        // A video qualifies when its full path contains the relative save
                        // directory, or when its RELATIVE_PATH equals that string exactly,
                        // trailing slash included.
                        if (path.contains(VideoUtils.getRelativeSaveDirectory(context)) || VideoUtils.getRelativeSaveDirectory(context).equals(cursor.getString(relativePathColumn))) {
                            long dateModified;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // DATE_MODIFIED is in seconds, so it is multiplied by 1000, e.g.
                                // 90 becomes 90000 ms; the zone conversion returns the same
                                // instant.
                                dateModified = Instant.ofEpochMilli(cursor.getLong(dateColumnIndex) * 1000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                            } else {
                                // Before Android 8 the file's own last-modified time in
                                // milliseconds is used instead.
                                dateModified = new File(path).lastModified();
                            }
                            temp.add(new Video(
                                            videoId,
                                            cursor.getString(displayNameColumn),
                                            path,
                                            duration,
                                            size,
                                            dateModified
                                    )
                            );
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure during the query or scan ends it, and rows collected up to that point are
            // still returned.
            e.printStackTrace();
        }

        if (isCancelled()) return videos;

        // Each video is added after its header; contains compares with Video.equals, so a header
        // is inserted only when no equal one is already present.
        for (Video v : temp) {
            if (isCancelled()) return videos;
            Video header = toDateHeader(v);
            if (!videos.contains(header)) {
                videos.add(header);
            }
            videos.add(v);
        }

        return videos;
    }

    /**
     * Labels a video by its modification day, omitting the year when it matches the current year.
     * With a context, the system's localized date format is used; otherwise a dd MMMM or dd MMMM
     * yyyy pattern in the default locale is used.
     */
    public final Video toDateHeader(Video video) {
        long d = video.getDateModified();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(d);
        boolean sameYear = calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        Context context = contextRef.get();
        if (context != null) {
            return Video.createHeader(DateUtils.formatDateTime(context, d, sameYear ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_DATE));
        }
        return Video.createHeader(new SimpleDateFormat(sameYear ? "dd MMMM" : "dd MMMM yyyy", Locale.getDefault()).format(d));
    }

    @Override
    public void onPostExecute(List<Video> videos) {
        // A null result is replaced by an empty list so the callback's non-null parameter holds.
        if (callback != null) callback.onVideosLoaded(videos != null ? videos : Collections.emptyList());
    }

}
