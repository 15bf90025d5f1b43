package com.example.tagmusicplayer;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class LyricsLoader {
    private static final int MAX_ID3_BYTES = 8 * 1024 * 1024;

    private LyricsLoader() { }

    public static String load(Context context, Track track) {
        if (context == null || track == null || track.sourceUri == null) return null;
        String sidecar = loadSidecar(context, track);
        if (hasText(sidecar)) return cleanLyrics(sidecar);
        Uri uri = Uri.parse(track.sourceUri);
        String fromAndroidMetadata = loadRetrieverLyrics(context, uri);
        if (hasText(fromAndroidMetadata)) return cleanLyrics(fromAndroidMetadata);
        String fromEmbedded = loadEmbeddedLyrics(context, uri);
        return hasText(fromEmbedded) ? cleanLyrics(fromEmbedded) : null;
    }

    private static String loadRetrieverLyrics(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.extractMetadata(21);
        } catch (Exception ignored) {
            return null;
        } finally {
            try { retriever.release(); } catch (Exception ignored) { }
        }
    }

    private static String loadSidecar(Context context, Track track) {
        Uri audioUri = Uri.parse(track.sourceUri);
        String displayName = track.displayName;
        String dataPath = null;
        String relativePath = null;
        String[] projection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA}
                : new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(audioUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = stringAt(cursor, MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                dataPath = stringAt(cursor, MediaStore.MediaColumns.DATA, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    relativePath = stringAt(cursor, MediaStore.MediaColumns.RELATIVE_PATH, null);
                }
            }
        } catch (Exception ignored) { }

        // Look for "<name>.lrc" or "<name>.txt" next to the audio file.
        String base = stripExtension(displayName);
        if (dataPath != null) {
            File parent = new File(dataPath).getParentFile();
            if (parent != null) {
                String onDisk = readFile(new File(parent, base + ".lrc"));
                if (hasText(onDisk)) return onDisk;
                onDisk = readFile(new File(parent, base + ".txt"));
                if (hasText(onDisk)) return onDisk;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && relativePath != null) {
            String fromMedia = querySidecar(context, relativePath, base + ".lrc");
            if (hasText(fromMedia)) return fromMedia;
            return querySidecar(context, relativePath, base + ".txt");
        }
        return null;
    }

    private static String querySidecar(Context context, String relativePath, String displayName) {
        Uri files = MediaStore.Files.getContentUri("external");
        String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
        try (Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID}, selection, new String[]{relativePath, displayName}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                Uri uri = Uri.withAppendedPath(files, String.valueOf(id));
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    return decodeText(readAll(in, 2 * 1024 * 1024));
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    private static String loadEmbeddedLyrics(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            // ID3v2 header: "ID3", version, revision, flags, syncsafe tag size.
            byte[] header = readExactly(in, 10);
            if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') return null;
            int major = header[3] & 0xff;
            int flags = header[5] & 0xff;
            int size = syncSafe(header, 6);
            if (size <= 0 || size > MAX_ID3_BYTES) return null;
            byte[] tag = readExactly(in, size);
            // v2.4 marks unsynchronisation on each frame, whose size counts the unsynchronised bytes.
            if ((flags & 0x80) != 0 && major < 4) tag = deunsync(tag);
            if (major == 2) return findV22Lyrics(tag);
            String found = findV23OrV24Lyrics(tag, major, flags);
            if (hasText(found) || major < 4) return found;
            return findV23OrV24Lyrics(tag, 3, flags);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String findV23OrV24Lyrics(byte[] tag, int major, int headerFlags) {
        int pos = 0;
        // Skip the extended header when present.
        if ((headerFlags & 0x40) != 0 && tag.length >= 4) {
            int ext = major >= 4 ? syncSafe(tag, 0) : int32(tag, 0);
            pos = Math.min(tag.length, Math.max(major >= 4 ? 4 : 0, ext) + (major >= 4 ? 0 : 4));
        }
        String uslt = null;
        String comm = null;
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            if (!id.matches("[A-Z0-9]{4}")) break;
            int size = major >= 4 ? syncSafe(tag, pos + 4) : int32(tag, pos + 4);
            int flags = tag[pos + 9] & 0xff;
            int start = pos + 10;
            if (size <= 0 || start + size > tag.length) break;
            byte[] frame = copyOfRange(tag, start, start + size);
            if (major >= 4 && (flags & 0x01) != 0 && frame.length >= 4) frame = copyOfRange(frame, 4, frame.length);
            if (major >= 4 && (flags & 0x02) != 0) frame = deunsync(frame);
            if ("USLT".equals(id)) uslt = longerText(uslt, decodeDescribedText(frame, true));
            else if ("SYLT".equals(id)) uslt = longerText(uslt, decodeSylt(frame));
            else if ("TXXX".equals(id)) uslt = longerText(uslt, decodeTxxxLyrics(frame));
            else if ("COMM".equals(id)) comm = longerText(comm, decodeDescribedText(frame, true));
            pos = start + size;
        }
        return hasText(uslt) ? uslt : comm;
    }

    private static String findV22Lyrics(byte[] tag) {
        int pos = 0;
        String uslt = null;
        String comm = null;
        while (pos + 6 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 3, StandardCharsets.ISO_8859_1);
            int size = ((tag[pos + 3] & 0xff) << 16) | ((tag[pos + 4] & 0xff) << 8) | (tag[pos + 5] & 0xff);
            int start = pos + 6;
            if (size <= 0 || start + size > tag.length) break;
            byte[] frame = copyOfRange(tag, start, start + size);
            if ("ULT".equals(id)) uslt = longerText(uslt, decodeDescribedText(frame, true));
            else if ("SLT".equals(id)) uslt = longerText(uslt, decodeSylt(frame));
            else if ("COM".equals(id)) comm = longerText(comm, decodeDescribedText(frame, true));
            pos = start + size;
        }
        return hasText(uslt) ? uslt : comm;
    }

    private static String decodeTxxxLyrics(byte[] frame) {
        String[] parts = decodeDescribedTextParts(frame, false);
        if (parts == null || parts.length < 2 || !hasText(parts[1])) return null;
        String desc = parts[0] == null ? "" : parts[0].trim().toLowerCase(Locale.ROOT);
        if (desc.contains("lyric") || desc.contains("歌词") || desc.contains("lrc")) return parts[1];
        return null;
    }

    private static String decodeDescribedText(byte[] frame, boolean hasLanguage) {
        String[] parts = decodeDescribedTextParts(frame, hasLanguage);
        return parts == null || parts.length < 2 ? null : parts[1];
    }

    private static String[] decodeDescribedTextParts(byte[] frame, boolean hasLanguage) {
        if (frame == null || frame.length < 2) return null;
        int encoding = frame[0] & 0xff;
        int pos = 1;
        if (hasLanguage) {
            if (frame.length < 5) return null;
            pos = 4;
        }
        // UTF-16 encodings use a two-byte terminator.
        int termWidth = encoding == 1 || encoding == 2 ? 2 : 1;
        int start = pos;
        while (pos + termWidth <= frame.length) {
            if (isTerminator(frame, pos, termWidth)) break;
            pos += termWidth;
        }
        String desc = decodeEncoded(frame, start, pos - start, encoding);
        pos = Math.min(frame.length, pos + termWidth);
        String value = decodeEncoded(frame, pos, frame.length - pos, encoding);
        return new String[]{desc, value};
    }

    private static String decodeSylt(byte[] frame) {
        if (frame == null || frame.length < 6) return null;
        int encoding = frame[0] & 0xff;
        int termWidth = encoding == 1 || encoding == 2 ? 2 : 1;
        int pos = 6;
        while (pos + termWidth <= frame.length && !isTerminator(frame, pos, termWidth)) pos += termWidth;
        pos = Math.min(frame.length, pos + termWidth);
        StringBuilder out = new StringBuilder();
        while (pos < frame.length) {
            int textStart = pos;
            while (pos + termWidth <= frame.length && !isTerminator(frame, pos, termWidth)) pos += termWidth;
            String text = decodeEncoded(frame, textStart, pos - textStart, encoding);
            if (hasText(text)) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
                out.append(text.trim());
            }
            // Skip the terminator and the 4-byte timestamp.
            pos = Math.min(frame.length, pos + termWidth);
            pos = Math.min(frame.length, pos + 4);
        }
        return out.toString();
    }

    private static String decodeEncoded(byte[] data, int offset, int length, int encoding) {
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) return "";
        if (encoding == 1) return new String(data, offset, length, StandardCharsets.UTF_16).replace("\u0000", "");
        if (encoding == 2) return new String(data, offset, length, StandardCharsets.UTF_16BE).replace("\u0000", "");
        if (encoding == 3) return new String(data, offset, length, StandardCharsets.UTF_8).replace("\u0000", "");
        return decodeText(copyOfRange(data, offset, offset + length)).replace("\u0000", "");
    }

    // Removes the 0x00 inserted after each 0xFF by ID3 unsynchronisation.
    static byte[] deunsync(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
            if ((data[i] & 0xff) == 0xff && i + 1 < data.length && data[i + 1] == 0) i++;
        }
        return out.toByteArray();
    }

    private static byte[] copyOfRange(byte[] data, int start, int end) {
        start = Math.max(0, start);
        end = Math.min(data.length, end);
        if (end <= start) return new byte[0];
        byte[] out = new byte[end - start];
        System.arraycopy(data, start, out, 0, out.length);
        return out;
    }

    private static boolean isTerminator(byte[] data, int pos, int width) {
        return data[pos] == 0 && (width == 1 || data[pos + 1] == 0);
    }

    private static String readFile(File file) {
        if (file == null || !file.isFile() || file.length() > 2 * 1024 * 1024) return null;
        try (InputStream in = new FileInputStream(file)) {
            return decodeText(readAll(in, 2 * 1024 * 1024));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String decodeText(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
            return new String(bytes, StandardCharsets.UTF_16LE);
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            return new String(bytes, StandardCharsets.UTF_16BE);
        }
        String utf8 = new String(bytes, StandardCharsets.UTF_8);
        if (utf8.indexOf('\uFFFD') < 0) return utf8;
        try {
            return new String(bytes, Charset.forName("GB18030"));
        } catch (Exception ignored) {
            return utf8;
        }
    }

    private static String cleanLyrics(String value) {
        StringBuilder out = new StringBuilder();
        for (String line : value.replace("\r", "").replace("\uFEFF", "").split("\n")) {
            String cleaned = line.replaceAll("\\[(?:\\d{1,2}:\\d{2}(?:\\.\\d{1,3})?)+\\]", "").trim();
            if (cleaned.toLowerCase(Locale.ROOT).matches("\\[(ar|ti|al|by|offset|re|ve):.*\\]")) continue;
            if (cleaned.isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(cleaned);
        }
        return out.toString().trim();
    }

    private static String stripExtension(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String stringAt(Cursor cursor, String column, String fallback) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) return fallback;
        String value = cursor.getString(index);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private static byte[] readAll(InputStream in, int limit) throws Exception {
        if (in == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int count;
        while ((count = in.read(buffer)) >= 0) {
            total += count;
            if (total > limit) break;
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static byte[] readExactly(InputStream in, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        byte[] buffer = new byte[Math.min(8192, Math.max(1, size))];
        int remaining = size;
        while (remaining > 0) {
            int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (count < 0) break;
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    private static int syncSafe(byte[] data, int offset) {
        return ((data[offset] & 0x7f) << 21)
                | ((data[offset + 1] & 0x7f) << 14)
                | ((data[offset + 2] & 0x7f) << 7)
                | (data[offset + 3] & 0x7f);
    }

    static int int32(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }

    private static String longerText(String current, String candidate) {
        if (!hasText(candidate)) return current;
        if (!hasText(current)) return candidate;
        return candidate.length() > current.length() ? candidate : current;
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
