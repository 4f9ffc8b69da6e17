/*
 * Deletes files and directories on internal and removable storage. Plain File deletion is tried
 * first, then the Storage Access Framework, and on KitKat MediaStore. When File.delete fails on
 * Lollipop and later, deletion goes through a DocumentFile obtained from getDocumentFile. That
 * method maps a path below the SD card root found by getSdCardRoot onto the tree URI saved in
 * default shared preferences. findMediaUri looks up, or inserts, the MediaStore Files row for a
 * path, and success is mostly judged by whether the path still exists.
 */
package app.videos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Returns true as soon as either the recursive pass or a direct delete reports success;
     * deleteRecursively returns true for a path that does not exist, so a missing file counts as
     * deleted.
     */
    public static boolean deleteFile(@NonNull Context context, File fileOrDirectory) {
        boolean pass = deleteRecursively(context, fileOrDirectory);
        // This direct delete returns false when the recursive pass already removed the file, which
        // is why either result is accepted.
        boolean deleted = fileOrDirectory.delete();
        if (deleted || pass) return true;

        // On Lollipop and later an SD card file gets one attempt through its DocumentFile, and
        // that result is returned directly without the exists check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isOnSdCard(context, fileOrDirectory)) {
            DocumentFile file = getDocumentFile(context, fileOrDirectory, false);
            return file != null && file.delete();
        }

        // On KitKat the file is removed through its MediaStore row; findMediaUri may insert a row
        // first, and any exception makes the method report failure.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            ContentResolver contentResolver = context.getContentResolver();
            try {
                Uri uri = findMediaUri(context, fileOrDirectory.getAbsolutePath());
                if (uri != null) contentResolver.delete(uri, null, null);
            } catch (Exception e) {
                return false;
            }
        }

        return !fileOrDirectory.exists();
    }

    public static boolean deleteByPath(@NonNull Context context, String path) {
        return deleteFile(context, new File(path));
    }

    /**
     * Get a DocumentFile corresponding to the given file (for writing on ExtSdCard on Android 5). If
     * the file is not existing, it is created.
     *
     * @param file        The file.
     * @param isDirectory Flag indicating if the file should be a directory.
     * @return The DocumentFile
     */
    public static DocumentFile getDocumentFile(@NonNull Context context, final File file,
                                               final boolean isDirectory) {
        // On KitKat and earlier a file-backed DocumentFile is returned, with no SD card lookup and
        // nothing created.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return DocumentFile.fromFile(file);
        }

        String baseFolder = getSdCardRoot(context, file);
        boolean originalDirectory = false;
        // A file outside any removable volume root yields null.
        if (TextUtils.isEmpty(baseFolder)) {
            return null;
        }

        String relativePath = null;
        try {
            String fullPath = file.getCanonicalPath();
            // The relative path drops the root and the following separator, e.g. root
            // /storage/card and file /storage/card/Movies/a.mp4 give Movies/a.mp4.
            if (!baseFolder.equals(fullPath)) {
                relativePath = fullPath.substring(baseFolder.length() + 1);
            } else {
                originalDirectory = true;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception f) {
            // Any exception other than IOException is treated like the case where the file is the
            // root itself, so the tree root is returned.
            originalDirectory = true;
            //continue
        }
        // The SD card tree URI is read from the default shared preferences under micro_sd_uri;
        // without it no DocumentFile can be built.
        String treeUriString = PreferenceManager.getDefaultSharedPreferences(context).getString("micro_sd_uri", null);
        if (TextUtils.isEmpty(treeUriString)) return null;
        Uri treeUri = Uri.parse(treeUriString);
        if (treeUri == null) {
            return null;
        }

        // start with root of SD card and then parse through document tree.
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        if (originalDirectory) return document;
        String[] parts = relativePath.split("/");
        // The MIME type is derived from the file's extension and used only if the last segment has
        // to be created as a file.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file
                        .toURI().toString()));

        for (int i = 0; i < parts.length; i++) {
            // Once a lookup or creation has returned null, the remaining segments are skipped and
            // null is returned.
            if (document == null) continue;
            DocumentFile nextDocument = document.findFile(parts[i]);

            if (nextDocument == null) {
                if ((i < parts.length - 1) || isDirectory) {
                    nextDocument = document.createDirectory(parts[i]);
                } else {
                    nextDocument = document.createFile(
                            ((mimeType == null) ? "image/*" : mimeType), parts[i]);
                }
            }
            document = nextDocument;
        }

        return document;
    }

    /**
     * Gets the root folder of the external SD card that holds the given file.
     *
     * @return The extSdCardFolder, or null if the file is not on an external SD card
     */
    public static String getSdCardRoot(@NonNull Context context, File file) {
        // Each app-specific external files directory is cut back at /Android/data to its volume
        // root, e.g. /storage/card/Android/data/pkg/files/external becomes /storage/card. The
        // first root that prefixes the file's canonical path is returned.
        try {
            String fullPath = file.getCanonicalPath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] files = context.getExternalFilesDirs("external");
                for (File dir : files) {
                    if (dir == null) continue;
                    // The primary external directory is skipped, so files on built-in shared
                    // storage are not reported as on the SD card.
                    if (dir.equals(context.getExternalFilesDir("external"))) continue;
                    int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
                    if (index < 0) continue;
                    String path = dir.getAbsolutePath().substring(0, index);
                    try {
                        // The root is canonicalized so it compares with the canonical file path;
                        // if that fails, the uncanonicalized path is still used.
                        path = new File(path).getCanonicalPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (fullPath.startsWith(path)) {
                        return path;
                    }
                }
            }
            // Fixed fallback root, checked when no volume matched and also before KitKat.
            if (fullPath.startsWith("/storage/sdcard1")) return "/storage/sdcard1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the MediaStore Files row whose DATA equals the path, newest first, and builds its URI
     * from _ID. With no match, a row holding only the path is inserted and the insert's result is
     * returned, which may be null.
     */
    public static Uri findMediaUri(@NonNull Context context, String path) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                new String[]{BaseColumns._ID},
                MediaStore.Files.FileColumns.DATA + " = ?",
                new String[]{path},
                MediaStore.MediaColumns.DATE_ADDED + " desc");

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            return contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
        } else {
            // Only the first, most recently added match is used, e.g. _ID 42 gives the external
            // files content URI with /42 appended.
            int fileId = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            Uri uri = MediaStore.Files.getContentUri("external")
                    .buildUpon().appendPath(Integer.toString(fileId)).build();
            cursor.close();
            return uri;
        }
    }

    public static boolean isOnSdCard(@NonNull Context context, File destinationFile) {
        // A file is judged by its parent directory, a directory by itself.
        return getSdCardRoot(context, !destinationFile.isDirectory() ? destinationFile.getParentFile() : destinationFile) != null;
    }

    /**
     * Children are deleted depth-first before the node and their results are ignored, so the
     * node's own delete fails if any child remains. A path that does not exist counts as deleted.
     */
    public static boolean deleteRecursively(@NonNull Context context, File file) {
        if (!file.exists()) return true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File child : files) {
                    deleteRecursively(context, child);
                }
            }
        }

        if (file.delete()) return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tried on Lollipop and later for any path; getDocumentFile returns null for files not
            // under a known SD card root.
            DocumentFile document = getDocumentFile(context, file, true);
            if (document != null && document.delete()) return true;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // On KitKat a row for the path is inserted into the images table, then all Files rows
            // with that DATA value are deleted through MediaStore.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            contentResolver.delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.Files.FileColumns.DATA + " = ?",
                    new String[]{file.getAbsolutePath()});
        }
        // The result is whether the path is gone, whichever route ran.
        return !file.exists();
    }

}
