/*
 * Stand-in for the device's media store (authority "media"), for runs under Robolectric: it lists
 * the audio files of one folder with the columns MediaLibrary.loadMp3Tracks reads, and opens them.
 * Titles come from file names; WAV durations are read from the file's header, others report 0.
 */
package com.example.tagmusicplayer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FolderMediaStore extends ContentProvider {
    private final File folder;

    public FolderMediaStore(File folder) {
        this.folder = folder;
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
        File[] files = files();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+")
                    && Integer.parseInt(uri.getLastPathSegment()) != i + 1) continue;
            String name = file.getName();
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case "_id": row[c] = i + 1L; break;
                    case "title": row[c] = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name; break;
                    case "duration": row[c] = durationMs(file); break;
                    case "_display_name": row[c] = name; break;
                    case "date_added": row[c] = file.lastModified() / 1000L; break;
                    case "_size": row[c] = file.length(); break;
                    case "is_music": row[c] = 1; break;
                    case "_data": row[c] = file.getAbsolutePath(); break;
                    case "relative_path": row[c] = folder.getName() + "/"; break;
                    default: row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static long durationMs(File file) {
        if (!file.getName().toLowerCase().endsWith(".wav")) return 0L;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(28);
            int byteRate = Integer.reverseBytes(in.readInt());
            return byteRate <= 0 ? 0L : (file.length() - 44L) * 1000L / byteRate;
        } catch (IOException e) {
            return 0L;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
        File[] files = files();
        if (index < 0 || index >= files.length) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files[index], ParcelFileDescriptor.MODE_READ_ONLY);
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
