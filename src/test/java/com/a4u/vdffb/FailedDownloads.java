package com.a4u.vdffb;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager gives no failure reason; this one says that every download it is
 * asked about failed with {@link #reason}.
 */
@Implements(DownloadManager.class)
public class FailedDownloads extends ShadowDownloadManager {
    static int reason;

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON});
        cursor.addRow(new Object[]{DownloadManager.STATUS_FAILED, reason});
        return cursor;
    }
}
