/*
 * Rewrites an audio file's ID3 tag through a content resolver, replacing the title frame, the
 * cover frame or both, while carrying other frames over. rewrite reads the source once through
 * parseAndCopyAudio, which collects the surviving frames from any existing v2.3 or v2.4 tag and
 * spills the bytes after the tag to a cache file. New frames are then appended, buildTag assembles
 * a fresh v2.3 tag, and a second cache file holding the tag plus audio is copied back over the
 * source URI. Both cache files are deleted at the end, whether or not the rewrite succeeded.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Minimal ID3v2.3 writer. Replaces TIT2 and APIC frames and preserves other frames.
 */
public final class Id3TagEditor {
    private Id3TagEditor() {
    }

    /**
     * A title that is blank after trimming still removes any existing TIT2 frame but adds none; an
     * empty cover array does the same for APIC in writeCoverJpeg.
     */
    public static void writeTitle(Context context, Uri uri, String title) throws IOException {
        rewrite(context, uri, title, null);
    }

    public static void writeCoverJpeg(Context context, Uri uri, byte[] jpeg) throws IOException {
        rewrite(context, uri, null, jpeg);
    }

    private static void rewrite(
            Context context,
            Uri uri,
            String title,
            byte[] coverJpeg
    ) throws IOException {
        if (context == null || uri == null) {
            throw new IOException("无效文件");
        }

        // The interim file holds only the bytes after the old tag, and the output file holds the
        // new tag followed by those bytes.
        File interim = new File(context.getCacheDir(), "id3-audio-" + System.nanoTime());
        File output  = new File(context.getCacheDir(), "id3-out-" + System.nanoTime());
        try {
            List<byte[]> frames = new ArrayList<>();
            long audioOffset;

            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("无法读取音频文件");
                audioOffset = parseAndCopyAudio(
                        in, interim, frames,
                        title != null, coverJpeg != null);
            }
            // A negative offset only arises when the source yields no bytes at all, since
            // parseAndCopyAudio returns -1 only in that case.
            if (audioOffset < 0) throw new IOException("无法解析音频文件");

            if (title != null && !title.trim().isEmpty()) {
                frames.add(textFrame("TIT2", title.trim()));
            }
            if (coverJpeg != null && coverJpeg.length > 0) {
                frames.add(apicFrame(coverJpeg));
            }

            // Carried-over frames come first in the list and the new frames are appended after
            // them, so the new ones end up last in the tag.
            byte[] tag = buildTag(frames);

            try (OutputStream fos = new FileOutputStream(output);
                 InputStream audio = new FileInputStream(interim)) {
                fos.write(tag);
                copy(audio, fos);
            }

            // The source is opened for writing only after the complete new file exists, so a
            // failure while parsing or building the tag leaves the source untouched.
            try (InputStream in = new FileInputStream(output);
                 OutputStream out = openDest(context, uri)) {
                if (out == null) throw new IOException("无法写入音频文件");
                copy(in, out);
            }
        } finally {
            interim.delete();
            output.delete();
        }
    }

    private static OutputStream openDest(Context context, Uri uri) throws IOException {
        // On API 29 and up, mode "wt" truncates the destination, so a file that gets shorter keeps
        // no old trailing bytes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? context.getContentResolver().openOutputStream(uri, "wt")
                : context.getContentResolver().openOutputStream(uri);
    }

    private static long parseAndCopyAudio(
            InputStream in,
            File out,
            List<byte[]> frames,
            boolean replaceTitle,
            boolean replaceCover
    ) throws IOException {
        // Input shorter than 10 bytes, or without an ID3 header of major version 2, 3 or 4, is
        // copied whole as audio, and the new tag is put in front of it.
        byte[] header = readFully(in, 10);
        if (header == null) return -1;
        if (header.length != 10
                || header[0] != 'I' || header[1] != 'D' || header[2] != '3'
                || (header[3] != 2 && header[3] != 3 && header[3] != 4)) {
            try (OutputStream fos = new FileOutputStream(out)) {
                fos.write(header);
                copy(in, fos);
            }
            return header.length;
        }

        int major = header[3];
        // For example, size bytes 00 00 02 01 give (2 << 7) | 1 = 257 tag bytes after the header;
        // flag bit 0x10 marks a footer.
        int size = synchsafe(header, 6);
        boolean footer = (header[5] & 0x10) != 0;
        byte[] body = readFully(in, size);
        // v2.2 frames are never parsed, so nothing from a v2.2 tag is carried over.
        if (body != null && major >= 3) {
            // A v2.3 tag is unsynchronised as a whole (flag bit 0x80), a v2.4 one frame by frame.
            byte[] tag = major == 3 && (header[5] & 0x80) != 0 ? LyricsLoader.deunsync(body) : body;
            // An extended header (flag bit 0x40) comes before the frames: v2.4 gives its whole
            // size synchsafe, v2.3 its size after the four size bytes.
            int skip = (header[5] & 0x40) == 0 || tag.length < 4 ? 0 : major == 4 ? synchsafe(tag, 0)
                    : 4 + LyricsLoader.int32(tag, 0);
            byte[] frameBytes = Arrays.copyOfRange(tag, Math.min(tag.length, Math.max(0, skip)), tag.length);
            extractFrames(frameBytes, major == 4, frames, replaceTitle, replaceCover);
        }
        long offset = 10L + size + (footer ? 10 : 0);
        // A truncated body pulls the offset back to the number of bytes actually read.
        if (body != null && body.length < size) offset = 10L + body.length;

        if (footer) readFully(in, 10);
        try (OutputStream fos = new FileOutputStream(out)) {
            copy(in, fos);
        }
        return offset;
    }

    private static void extractFrames(
            byte[] tag,
            boolean v24,
            List<byte[]> out,
            boolean replaceTitle,
            boolean replaceCover
    ) {
        int pos = 0;
        // A zero byte where a frame ID should start marks padding and ends the scan.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, Charset.forName("ISO-8859-1"));
            // v2.4 frame sizes are synchsafe; v2.3 sizes are plain big-endian integers.
            int length = v24 ? synchsafe(tag, pos + 4)
                    : ((tag[pos + 4] & 255) << 24) | ((tag[pos + 5] & 255) << 16)
                    | ((tag[pos + 6] & 255) << 8) | (tag[pos + 7] & 255);
            // A size that runs past the end of the tag stops parsing instead of reading beyond the
            // array.
            if (length < 0 || pos + 10 + length > tag.length) break;
            boolean drop = (replaceTitle && "TIT2".equals(id)) || (replaceCover && "APIC".equals(id));
            // Frames whose ID is not four uppercase letters or digits are skipped, but the
            // position still steps past them.
            if (!drop && id.matches("[A-Z0-9]{4}")) {
                byte[] frame = new byte[length + 10];
                System.arraycopy(tag, pos, frame, 0, frame.length);
                // The output tag is v2.3, so a v2.4 frame's unsynchronisation (flag 0x02) is undone
                // and its size rewritten as a plain integer; the other flag bits are copied
                // unchanged. The frame header holds no 0xFF byte, so undoing covers it unchanged.
                if (v24 && (frame[9] & 0x02) != 0) {
                    frame = LyricsLoader.deunsync(frame);
                    frame[9] &= ~0x02;
                }
                if (v24) writeInt(frame, 4, frame.length - 10);
                out.add(frame);
            }
            pos += 10 + length;
        }
    }

    private static byte[] buildTag(List<byte[]> frames) {
        int size = 0;
        for (byte[] f : frames) size += f.length;
        // The tag has no padding, extended header or footer, and its flags byte is zero.
        byte[] tag = new byte[10 + size];
        tag[0] = 'I'; tag[1] = 'D'; tag[2] = '3'; tag[3] = 3; tag[4] = 0; tag[5] = 0;
        // Only sizes up to 2^28 - 1 fit in four 7-bit groups.
        writeSynchsafe(tag, 6, size);
        int pos = 10;
        for (byte[] f : frames) {
            System.arraycopy(f, 0, tag, pos, f.length);
            pos += f.length;
        }
        return tag;
    }

    private static byte[] textFrame(String id, String value) {
        byte[] text;
        // Java's UTF-16 encoder writes big-endian bytes with a byte order mark, which matches
        // encoding byte 1; the fallback uses the platform charset, and no terminator is added.
        try { text = value.getBytes("UTF-16"); }
        catch (Exception e) { text = value.getBytes(); }
        byte[] data = new byte[1 + text.length];
        data[0] = 1;
        System.arraycopy(text, 0, data, 1, text.length);
        return frame(id, data);
    }

    private static byte[] apicFrame(byte[] jpeg) {
        byte[] mime = "image/jpeg".getBytes(Charset.forName("ISO-8859-1"));
        // The fixed part is the encoding byte, 10 MIME bytes, the MIME terminator, the picture
        // type and the description terminator, 14 bytes ahead of the JPEG.
        byte[] data = new byte[1 + mime.length + 1 + 1 + 1 + jpeg.length];
        int p = 0;
        data[p++] = 0;
        System.arraycopy(mime, 0, data, p, mime.length);
        p += mime.length;
        data[p++] = 0; // MIME type terminator
        data[p++] = 3; // front cover
        data[p++] = 0; // empty null-terminated description
        System.arraycopy(jpeg, 0, data, p, jpeg.length);
        return frame("APIC", data);
    }

    private static byte[] frame(String id, byte[] data) {
        byte[] frame = new byte[10 + data.length];
        byte[] rawId = id.getBytes(Charset.forName("ISO-8859-1"));
        System.arraycopy(rawId, 0, frame, 0, 4);
        // The size excludes the 10-byte frame header, and flag bytes 8 and 9 stay zero.
        writeInt(frame, 4, data.length);
        System.arraycopy(data, 0, frame, 10, data.length);
        return frame;
    }

    private static void writeInt(byte[] out, int pos, int value) {
        out[pos] = (byte) ((value >> 24) & 255);
        out[pos + 1] = (byte) ((value >> 16) & 255);
        out[pos + 2] = (byte) ((value >> 8) & 255);
        out[pos + 3] = (byte) (value & 255);
    }

    private static void writeSynchsafe(byte[] out, int pos, int value) {
        out[pos] = (byte) ((value >> 21) & 127);
        out[pos + 1] = (byte) ((value >> 14) & 127);
        out[pos + 2] = (byte) ((value >> 7) & 127);
        out[pos + 3] = (byte) (value & 127);
    }

    /**
     * The top bit of each byte is masked off, so four bytes yield a 28-bit value; writeSynchsafe
     * is its inverse for values in that range.
     */
    private static int synchsafe(byte[] in, int pos) {
        return ((in[pos] & 127) << 21) | ((in[pos + 1] & 127) << 14)
                | ((in[pos + 2] & 127) << 7) | (in[pos + 3] & 127);
    }

    /**
     * Returns null only when the stream ends before any byte arrives, a shorter array after a
     * partial read, and an empty array for a zero or negative length.
     */
    private static byte[] readFully(InputStream in, int length) throws IOException {
        if (length <= 0) return new byte[0];
        byte[] buf = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(buf, read, length - read);
            if (n < 0) {
                if (read == 0) return null;
                byte[] partial = new byte[read];
                System.arraycopy(buf, 0, partial, 0, read);
                return partial;
            }
            read += n;
        }
        return buf;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Uses a 64 KiB buffer, skips zero-length reads, stops only at end of stream and flushes
        // the target afterwards.
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) >= 0) if (n > 0) out.write(b, 0, n);
        out.flush();
    }
}
