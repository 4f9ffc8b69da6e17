/*
 * Stands in for the media provider in tests: an in-memory SQLite table takes inserts, queries and
 * deletes for video URIs. Deleting a URI listed in othersVideos records it in consentAsked and
 * throws a RecoverableSecurityException carrying a consent PendingIntent instead of deleting. A
 * call with a clip_data bundle records each URI in deleteRequested and returns the same kind of
 * PendingIntent under result, so tests can check what the app asked to delete and what needed
 * consent.
 */
package com.a4u.vdffb;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Android's MediaStore, which Robolectric lacks: the video table in SQLite, its deletes, the
 * delete request that asks the user to confirm, and Android 10's refusal of another app's video.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;
    final List<Uri> deleteRequested = new ArrayList<>();
    final Set<Uri> othersVideos = new HashSet<>();
    final List<Uri> consentAsked = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // create(null) gives a database held in memory, so each provider instance starts with an
        // empty table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, duration INTEGER,"
                + " _data TEXT, relative_path TEXT, _size INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("video", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id becomes the last segment of the returned URI, which delete later reads
        // back as the _id.
        return ContentUris.withAppendedId(uri, db.insert("video", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (othersVideos.contains(uri)) {
            consentAsked.add(uri);
            throw new RecoverableSecurityException(new SecurityException(), "Allow?", new RemoteAction(
                    Icon.createWithContentUri(uri), "Allow", "Allow", consent()));
        }
        // The caller's selection and arguments are not used; the row is picked only by the URI's
        // last path segment, so a URI ending in 7 deletes _id 7.
        return db.delete("video", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Method and arg are not checked: every call is handled as a delete request and needs
        // clip_data in extras.
        ClipData uris = extras.getParcelable("clip_data");
        for (int i = 0; i < uris.getItemCount(); i++) {
            deleteRequested.add(uris.getItemAt(i).getUri());
        }
        Bundle result = new Bundle();
        result.putParcelable("result", consent());
        return result;
    }

    private PendingIntent consent() {
        // FLAG_IMMUTABLE is given because recent Android versions require a mutability flag on
        // every PendingIntent.
        return PendingIntent.getActivity(getContext(), 0, new Intent("consent"), PendingIntent.FLAG_IMMUTABLE);
    }
}
