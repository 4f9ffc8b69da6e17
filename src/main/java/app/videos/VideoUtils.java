/*
 * Helpers for formatting durations as clock text, naming and locating saved videos, and probing a
 * video's duration. They also check for scoped storage and start share or view intents for a
 * video's content URI. LoadVideosTask matches MediaStore rows against the save directory strings
 * to decide which videos belong to the app. It uses the duration probes to fill in rows whose
 * MediaStore duration is missing.
 */
package app.videos;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.a4u.vdffb.R;
import com.a4u.vdffb.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoUtils {

    /**
     * Style 1 shows hours only when they are nonzero.
     */
    public static String formatDuration(long durationInMs) {
        return formatDurationStyle(durationInMs, 1);
    }

    public static String formatDurationStyle(long durationInMs, int style) {
        return formatDurationLocale(Locale.getDefault(), durationInMs, style);
    }

    /**
     * Splits the milliseconds into whole hours, then the remaining whole minutes and seconds. E.g.
     * 3725000 ms gives 1 h, 2 min and 5 s, so styles 1 and 2 print 01:02:05 and any other style
     * prints 02:05, dropping the hour. Negative input is treated as zero.
     */
    public static String formatDurationLocale(Locale locale, long durationInMs, int style) {
        if (durationInMs < 0) durationInMs = 0;

        long hours = TimeUnit.MILLISECONDS.toHours(durationInMs);
        long minutes =
                TimeUnit.MILLISECONDS.toMinutes(durationInMs) -
                        TimeUnit.HOURS.toMinutes(hours);
        long seconds =
                TimeUnit.MILLISECONDS.toSeconds(durationInMs) -
                        TimeUnit.HOURS.toSeconds(hours) -
                        TimeUnit.MINUTES.toSeconds(minutes);
        if (style == 1) {
            return hours > 0 ?
                    String.format(locale, "%1$02d:%2$02d:%3$02d", hours, minutes, seconds) :
                    String.format(locale, "%1$02d:%2$02d", minutes, seconds);
        } else if (style == 2) {
            return String.format(locale, "%1$02d:%2$02d:%3$02d",
                    hours,
                    minutes,
                    seconds);
        }

        return String.format(locale, "%1$02d:%2$02d",
                minutes,
                seconds);
    }

    /**
     * Generates a unique file name, example: Video-1512345.mp4
     *
     * @param context Application context
     * @return A unique file name
     */
    public static String newVideoFileName(Context context) {
        String path = getSaveDirectory(context);
        StringBuilder name = new StringBuilder("Video-" + System.currentTimeMillis());
        int index = 0;
        // If the timestamped name is taken, a counter is appended cumulatively, e.g. Video-123
        // becomes Video-1230, then Video-12301, until no such .mp4 exists in the save directory.
        while (new File(path, name + ".mp4").exists()) {
            name.append(index++);
        }
        name.append(".mp4");
        return name.toString();
    }

    /**
     * Gets the video saving directory
     *
     * @param context Application context
     * @return The video output path. [Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)]/[Application Package Name]/FB Video Downloader
     */
    public static String getSaveDirectory(Context context) {
        // getRelativeSaveDirectory builds the same location relative to the storage root, with a
        // trailing slash.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + "/" + context.getPackageName() + "/FB Video Downloader";
    }

    /**
     * Attempts to grab video duration
     *
     * @param context Application context
     * @return The duration in milliseconds, if no duration is found 0 is returned
     */
    public static int getDurationFromUri(Context context, Uri videoUri) {
        int duration = 0;
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            // If the retriever cannot read the URI or yields no parseable duration,
            // MediaPlayer.create is tried; 0 is returned when both fail.
            metaRetriever.setDataSource(context, videoUri);
            String out = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(out);
        } catch (Exception e) {
            try {
                MediaPlayer mp = MediaPlayer.create(context, videoUri);
                if (mp != null) {
                    duration = mp.getDuration();
                    mp.release();
                }
            } catch (Exception e0) {
                e0.printStackTrace();
            }
        } finally {
            // Released on every path, a failed probe included.
            try {
                metaRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    public static int getDurationFromPath(Context context, String path) {
        int duration = 0;
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(path);
            String out = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(out);
        } catch (Exception e) {
            try {
                MediaPlayer mp = MediaPlayer.create(context, Uri.parse("file://" + path));
                if (mp != null) {
                    duration = mp.getDuration();
                    mp.release();
                }
            } catch (Exception e0) {
                e0.printStackTrace();
            }
        } finally {
            // Released on every path, a failed probe included.
            try {
                metaRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    public static String getRelativeSaveDirectory(Context context) {
        // The trailing slash is part of the string, so exact RELATIVE_PATH comparisons include it
        // and path containment checks match the folder itself rather than similarly prefixed
        // names.
        return Environment.DIRECTORY_MOVIES + "/" + context.getPackageName() + "/FB Video Downloader/";
    }

    public static boolean supportsScopedStorage() {
        // True on Android 10 (API 29) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static void shareVideo(Context context, Video video) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The video's content URI is sent as the stream, and the chooser title comes from a string
        // resource.
        sendIntent.putExtra(Intent.EXTRA_STREAM, video.getUri());
        sendIntent.setType("video/*");
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)));
    }

    public static void shareVideos(Context context, List<Video> videos) {
        // All URIs go into one ACTION_SEND_MULTIPLE intent with a generic video type.
        ArrayList<Uri> uris = new ArrayList<>(videos.size());
        for (Video video : videos) uris.add(video.getUri());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        sendIntent.setType("video/*");
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)));
    }

    public static void openVideo(Context context, Video video) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_VIEW);
        sendIntent.setDataAndType(video.getUri(), "video/*");
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.open_with)));
    }

}
