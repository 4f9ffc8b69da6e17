/*
 * Holds one video row's fields or, when built with createHeader, a title row with no file, so a
 * single list can mix both. getUri rebuilds the video's content URI from its id. Equality follows
 * the header flag, so list operations such as remove, contains and retainAll match videos by id
 * and headers by title.
 */
package com.a4u.vdffb.model;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Date;
import java.util.Objects;

/**
 * A saved video from MediaStore, or a date header between them in the My files list.
 */
public class Video {
    private final long id;
    private final String name;
    private final String path;
    private final int duration;
    private final long size;
    private final long dateModified;
    private final boolean header;

    public Video(long id, String name, String path, int duration, long size, long dateModified) {
        this(id, name, path, duration, size, dateModified, false);
    }

    private Video(long id, String name, String path, int duration, long size, long dateModified, boolean header) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.dateModified = dateModified;
        this.header = header;
    }

    public static Video createHeader(String title) {
        // Headers get id -1 and zero or null fields; only the name, which holds the title, carries
        // data.
        return new Video(-1, title, null, 0, 0, 0, true);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public long getDateModified() {
        return dateModified;
    }

    public Date getDate() {
        return new Date(dateModified);
    }

    public boolean isHeader() {
        return header;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Video)) return false;
        Video other = (Video) o;
        // Headers are equal by their title, so a day gets one header; videos by their id.
        if (header || other.header) return header == other.header && Objects.equals(name, other.name);
        return id == other.id;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: headers hash by title and videos by id, so equal objects always give
        // equal hashes.
        return header ? Objects.hashCode(name) : Long.hashCode(id);
    }
}
