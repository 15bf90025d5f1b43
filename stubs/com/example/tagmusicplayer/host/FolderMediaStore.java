/*
 * Stand-in for the device's media store (authority "media"), for runs under Robolectric: it lists
 * the audio files of one folder with the columns MediaLibrary.loadMp3Tracks reads, opens them for
 * reading and writing, and serves an embedded picture as an item's thumbnail. Title, artist, album
 * and duration are read from each file as TagMetadataRetriever reads them, so a rewritten tag shows
 * at the next query; a file with no title is listed under its name.
 */
package com.example.tagmusicplayer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public class FolderMediaStore extends ContentProvider {
    private final File folder;

    public FolderMediaStore(File folder) {
        this.folder = folder;
    }

    /** Attaches a store for the folder to the application and registers it as the media store. */
    public static void register(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        FolderMediaStore store = new FolderMediaStore(folder);
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    private File[] files() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String relativePath = folder.getName() + "/";
        for (File file : files()) {
            if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+") && !isItem(uri, file)) continue;
            String name = file.getName();
            // The only selection the app sends: "relative_path=? AND _display_name=?".
            if (selection != null && !(relativePath.equals(selectionArgs[0]) && name.equals(selectionArgs[1]))) continue;
            TagMetadataRetriever tags = tags(file);
            String title = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case "_id": row[c] = id(file); break;
                    case "title": row[c] = title != null ? title : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name; break;
                    case "artist": row[c] = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST); break;
                    case "album": row[c] = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM); break;
                    case "duration": row[c] = Long.parseLong(tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); break;
                    case "_display_name": row[c] = name; break;
                    case "date_added": row[c] = file.lastModified() / 1000L; break;
                    case "_size": row[c] = file.length(); break;
                    case "is_music": row[c] = 1; break;
                    case "_data": row[c] = file.getAbsolutePath(); break;
                    case "relative_path": row[c] = relativePath; break;
                    default: row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static TagMetadataRetriever tags(File file) {
        TagMetadataRetriever tags = new TagMetadataRetriever();
        try (InputStream in = new FileInputStream(file)) {
            tags.read(in);
        } catch (IOException unreadable) {
            // Listed without tags, as a file the scanner could not read.
        }
        return tags;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    private File file(Uri uri) throws FileNotFoundException {
        for (File file : files()) if (isItem(uri, file)) return file;
        throw new FileNotFoundException(uri.toString());
    }

    private static boolean isItem(Uri uri, File file) {
        return String.valueOf(id(file)).equals(uri.getLastPathSegment());
    }

    /** A file keeps its id while others come and go, as in the device's media store. */
    private static long id(File file) {
        return (file.getName().hashCode() & 0xffffffffL) + 1L;
    }

    /** An item's thumbnail (ContentResolver.loadThumbnail asks for "image/*") is its embedded picture. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        byte[] picture = tags(file(uri)).getEmbeddedPicture();
        if (picture == null) throw new FileNotFoundException("no embedded picture: " + uri);
        try {
            File copy = File.createTempFile("thumbnail", ".img");
            copy.deleteOnExit();
            Files.write(copy.toPath(), picture);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY), 0, picture.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "audio/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
