/*
 * Stand-in for the device's media framework behind MediaMetadataRetriever, for runs under
 * Robolectric (registered for all runs in robolectric.properties): it reads a file through the
 * content resolver, hands a leading ID3v2 tag to mp3agic for title, artist, album and picture, and
 * takes the duration from a WAV header that follows the tag, if any; other durations are unknown.
 */
package com.example.tagmusicplayer.host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class TagMetadataRetriever {
    private ID3v2 tag;
    private long durationMs;

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            read(in);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("cannot read " + uri, e);
        }
    }

    /** Reads the tag and the WAV header from the start of an audio file. */
    void read(InputStream in) throws IOException {
        byte[] header = in.readNBytes(10);
        if (header.length == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            int size = ((header[6] & 127) << 21) | ((header[7] & 127) << 14) | ((header[8] & 127) << 7) | (header[9] & 127);
            byte[] whole = ByteBuffer.allocate(10 + size).put(header).put(in.readNBytes(size)).array();
            try {
                tag = ID3v2TagFactory.createTag(whole);
            } catch (Exception unreadable) {
                tag = null;
            }
            header = new byte[0];
        }
        ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put(header).put(in.readNBytes(44 - header.length));
        if (wav.position() == 44 && "RIFF".equals(new String(wav.array(), 0, 4)) && "WAVE".equals(new String(wav.array(), 8, 4))) {
            int byteRate = wav.getInt(28);
            // The RIFF size counts all after its first 8 bytes; the samples follow the 44-byte header.
            durationMs = byteRate <= 0 ? 0L : ((wav.getInt(4) & 0xffffffffL) + 8L - 44L) * 1000L / byteRate;
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_TITLE: return tag == null ? null : tag.getTitle();
            case MediaMetadataRetriever.METADATA_KEY_ARTIST: return tag == null ? null : tag.getArtist();
            case MediaMetadataRetriever.METADATA_KEY_ALBUM: return tag == null ? null : tag.getAlbum();
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(durationMs);
            default: return null;
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return tag == null ? null : tag.getAlbumImage();
    }

    @Implementation
    protected void release() {
    }
}
