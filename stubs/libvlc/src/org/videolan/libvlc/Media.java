/*
 * Stand-in for LibVLC's media (org.videolan.libvlc.Media). parse opens the http or https location it
 * was given and reads what the native demuxer would report: for an HLS playlist the summed segment
 * durations (0 when live) and the tracks of its first segment; for MPEG-TS the elementary streams of
 * its PMT (MPEG audio and DVB subtitles, with their language) and the span of its PTS. Nothing is
 * decoded. MediaPlayer calls parse and getDuration.
 */
package org.videolan.libvlc;

import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Reads the stream's own bytes instead of asking a native demuxer, so only MPEG-TS, served
 * directly or behind an HLS playlist, parses; any other container leaves parse false, whereas VLC
 * parses every format it has a demuxer for. Tracks come only from MPEG-1/2 audio (stream types 3
 * and 4) and DVB subtitles, whereas VLC also lists video and other audio codecs.
 */
public class Media implements IMedia {
    private static final int READ_LIMIT = 4 << 20;

    private final Uri uri;
    private final List<Track> tracks = new ArrayList<>();
    private boolean parsed;
    private long duration;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** Opens the media and reads its tracks and duration; blocking. False when it can't be read. */
    synchronized boolean parse() {
        if (parsed) return true;
        try {
            String location = uri.toString();
            byte[] body = read(location);
            String head = new String(body, 0, Math.min(body.length, 7), StandardCharsets.US_ASCII);
            if (head.equals("#EXTM3U")) {
                readPlaylist(location, new String(body, StandardCharsets.UTF_8));
            } else if (!readTransportStream(body)) {
                return false;
            }
            parsed = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Milliseconds; 0 for a live stream or an unparsed media. */
    long getDuration() {
        return duration;
    }

    @Override
    public synchronized int getTrackCount() {
        return tracks.size();
    }

    @Override
    public synchronized Track getTrack(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    synchronized List<Track> tracks(int type) {
        List<Track> out = new ArrayList<>();
        for (Track track : tracks) if (track.type == type) out.add(track);
        return out;
    }

    /**
     * Does nothing here, whereas the real release frees the native media object.
     */
    public void release() {
    }

    private static byte[] read(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
        try (InputStream stream = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            for (int n; out.size() < READ_LIMIT && (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private void readPlaylist(String location, String text) throws IOException {
        double seconds = 0;
        String firstSegment = null;
        boolean ended = false;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            else if (line.equals("#EXT-X-ENDLIST")) ended = true;
            else if (!line.isEmpty() && !line.startsWith("#") && firstSegment == null) firstSegment = line;
        }
        if (firstSegment != null) readTransportStream(read(new URL(new URL(location), firstSegment).toString()));
        duration = ended ? Math.round(seconds * 1000) : 0;
    }

    /** Reads PAT, PMT and the PTS of the first audio stream; false when the bytes aren't MPEG-TS. */
    private boolean readTransportStream(byte[] b) {
        if (b.length < 188 || b[0] != 0x47) return false;
        int pmtPid = -1, clockPid = -1;
        long firstPts = -1, lastPts = -1;
        List<Track> found = new ArrayList<>();
        for (int off = 0; off + 188 <= b.length && b[off] == 0x47; off += 188) {
            int pid = (b[off + 1] & 0x1F) << 8 | b[off + 2] & 0xFF;
            boolean unitStart = (b[off + 1] & 0x40) != 0;
            int control = b[off + 3] >> 4 & 3;
            int p = off + 4 + (control >= 2 ? 1 + (b[off + 4] & 0xFF) : 0);
            if (!unitStart || (control & 1) == 0 || p >= off + 188) continue;
            if (pid == 0 && pmtPid < 0) {
                p += 1 + (b[p] & 0xFF);
                int end = p + 3 + ((b[p + 1] & 0x0F) << 8 | b[p + 2] & 0xFF) - 4;
                for (int i = p + 8; i + 4 <= end; i += 4) {
                    if ((b[i] & 0xFF) << 8 != 0 || b[i + 1] != 0) {
                        pmtPid = (b[i + 2] & 0x1F) << 8 | b[i + 3] & 0xFF;
                        break;
                    }
                }
            } else if (pid == pmtPid && found.isEmpty()) {
                p += 1 + (b[p] & 0xFF);
                int end = p + 3 + ((b[p + 1] & 0x0F) << 8 | b[p + 2] & 0xFF) - 4;
                for (int i = p + 12 + ((b[p + 10] & 0x0F) << 8 | b[p + 11] & 0xFF); i + 5 <= end; ) {
                    int type = b[i] & 0xFF, esPid = (b[i + 1] & 0x1F) << 8 | b[i + 2] & 0xFF;
                    int infoEnd = i + 5 + ((b[i + 3] & 0x0F) << 8 | b[i + 4] & 0xFF);
                    String language = null;
                    boolean dvbSubtitles = false;
                    for (int d = i + 5; d + 2 <= infoEnd; d += 2 + (b[d + 1] & 0xFF)) {
                        int tag = b[d] & 0xFF;
                        if ((tag == 0x0A || tag == 0x59) && b[d + 1] >= 3) language = new String(b, d + 2, 3, StandardCharsets.US_ASCII);
                        if (tag == 0x59) dvbSubtitles = true;
                    }
                    Track track = switch (type) {
                        case 0x03, 0x04 -> new AudioTrack(esPid, language);
                        case 0x06 -> dvbSubtitles ? new SubtitleTrack(esPid, language) : null;
                        default -> null;
                    };
                    if (track != null) found.add(track);
                    i = infoEnd;
                }
            } else if (b[p] == 0 && b[p + 1] == 0 && b[p + 2] == 1 && (b[p + 7] & 0x80) != 0 && (clockPid < 0 || clockPid == pid)) {
                boolean media = false;
                for (Track t : found) media |= t.id == pid && t.type != Track.Type.Text;
                if (!media) continue;
                clockPid = pid;
                long pts = (long) (b[p + 9] & 0x0E) << 29 | (b[p + 10] & 0xFF) << 22 | (b[p + 11] & 0xFE) << 14
                    | (b[p + 12] & 0xFF) << 7 | (b[p + 13] & 0xFF) >> 1;
                if (firstPts < 0) firstPts = pts;
                lastPts = pts;
            }
        }
        if (pmtPid < 0) return false;
        synchronized (this) {
            tracks.clear();
            tracks.addAll(found);
        }
        if (firstPts >= 0) duration = Math.floorMod(lastPts - firstPts, 1L << 33) / 90;
        return true;
    }
}
