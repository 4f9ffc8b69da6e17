/*
 * Deletes a list of videos on a background thread and reports progress and completion to an
 * optional listener on the main thread. Before Android 10, each video's file is first removed
 * through FileUtils.deleteByPath, and its MediaStore row is deleted through the ContentResolver
 * only when that step succeeds. From Android 10 on, the file step is skipped and only the row is
 * deleted. Only the application context is held, weakly.
 */
package app.videos;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.a4u.vdffb.model.Video;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Deletes the given videos off the main thread and reports the count processed to the listener.
 */
public class DeleteVideosTask extends AsyncTask<Void, Integer, Void> {

    public interface DeleteListener {
        void onProgress(int maxCount, int progress);
        void onFinished();
    }

    public final WeakReference<Context> contextRef;
    public final List<Video> videos;
    public final DeleteListener listener;

    public DeleteVideosTask(@NonNull Context context, @NonNull List<Video> videos, DeleteListener listener) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.videos = videos;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... params) {
        Context context = contextRef.get();
        if (context == null) return null;
        ContentResolver contentResolver = context.getContentResolver();
        // Cancellation is checked before each item, so a cancelled task stops between deletions,
        // and AsyncTask then skips onPostExecute, so onFinished is not called.
        for (int index = 0; index < videos.size(); index++) {
            if (isCancelled()) return null;
            Video video = videos.get(index);
            // From Android 10 on, deleted is true without touching the file, so removal relies
            // entirely on the content resolver delete of the video's URI.
            boolean deleted = VideoUtils.supportsScopedStorage() || FileUtils.deleteByPath(context, video.getPath());
            if (deleted) contentResolver.delete(video.getUri(), null, null);
            // Publishes the count processed so far, so the last update is size.
            publishProgress(index + 1);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        if (listener != null) listener.onFinished();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // maxCount is always the list size, e.g. deleting 3 videos reports (3,1), (3,2) and (3,3).
        if (listener != null && values != null && values.length > 0) listener.onProgress(videos.size(), values[0]);
    }
}
