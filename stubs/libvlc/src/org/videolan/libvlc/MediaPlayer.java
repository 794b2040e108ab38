/*
 * Stand-in for LibVLC's player (org.videolan.libvlc.MediaPlayer): the native one renders through
 * VLC, which can't load in this JVM. This one plays the media it is given without rendering: play
 * opens and parses it on a worker thread, then a clock on the main looper (SystemClock.uptimeMillis,
 * so Robolectric's clock drives it) runs time against the parsed length. Events reach the listener on
 * the main thread: Buffering, Playing, Paused, EndReached, EncounteredError when it can't be read.
 * Audio and subtitle tracks are the media's own (ids are its elementary stream ids; -1 disables).
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Keeps a virtual clock instead of decoding: the time is position plus the uptime since startedAt.
 * A 250 ms tick ends play at the parsed length, so EndReached can arrive up to one tick late, and
 * a live stream (length 0) never ends, whereas VLC ends when its input does. Each setMedia, stop
 * and release bumps generation, so a parse that finishes afterward is dropped.
 */
public class MediaPlayer {
    private static final long TICK_MS = 250;

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        private final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public int getType() {
            return type;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object token = new Object(), ticks = new Object();
    private IMedia media;
    private EventListener listener;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private boolean opened, playing, released;
    private int generation;
    private long length, position, startedAt;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Empty, whereas the real player attaches its video surfaces to the layout here, so the layout
     * stays blank.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles, boolean useTextureView) {
    }

    public void detachViews() {
    }

    public void setMedia(IMedia media) {
        stopClock();
        main.removeCallbacksAndMessages(token);
        this.media = media;
        opened = false;
        playing = false;
        position = 0;
        length = 0;
        generation++;
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
        if (released || media == null || playing) return;
        if (opened) {
            startClock();
            post(Event.Playing, 0);
            return;
        }
        final Media opening = (Media) media;
        final int started = ++generation;
        Thread worker = new Thread(() -> {
            boolean ok = opening.parse();
            main.postAtTime(() -> opened(started, ok), token, SystemClock.uptimeMillis());
        }, "libvlc-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    private void opened(int started, boolean ok) {
        if (released || started != generation) return;
        if (!ok) {
            emit(Event.EncounteredError, 0);
            return;
        }
        opened = true;
        position = 0;
        length = ((Media) media).getDuration();
        emit(Event.Buffering, 100f);
        startClock();
        emit(Event.Playing, 0);
    }

    public void pause() {
        if (!playing) return;
        position = getTime();
        stopClock();
        post(Event.Paused, 0);
    }

    public void stop() {
        if (released) return;
        stopClock();
        generation++;
        opened = false;
        position = 0;
    }

    public void release() {
        stopClock();
        main.removeCallbacksAndMessages(token);
        generation++;
        released = true;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Milliseconds played; -1 before the media is open. */
    public long getTime() {
        if (!opened) return -1;
        long time = position + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return length > 0 ? Math.min(time, length) : time;
    }

    public void setTime(long time) {
        if (!opened) return;
        position = Math.max(0, length > 0 ? Math.min(time, length) : time);
        startedAt = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return opened ? length : -1;
    }

    /** Kotlin's videoScale property needs the getter too; nothing is drawn, so the scale changes nothing. */
    public ScaleType getVideoScale() {
        return scale;
    }

    public void setVideoScale(ScaleType scale) {
        this.scale = scale;
    }

    public TrackDescription[] getAudioTracks() {
        return descriptions(IMedia.Track.Type.Audio);
    }

    /**
     * Only checks that the id is -1 or one of the parsed audio stream ids and switches nothing,
     * whereas the real call selects that track for playback; setSpuTrack does the same for
     * subtitles.
     */
    public boolean setAudioTrack(int id) {
        return known(IMedia.Track.Type.Audio, id);
    }

    public TrackDescription[] getSpuTracks() {
        return descriptions(IMedia.Track.Type.Text);
    }

    public boolean setSpuTrack(int id) {
        return known(IMedia.Track.Type.Text, id);
    }

    /** "Disable" (id -1) first, then one entry per track of that type; null before the media is open. */
    private TrackDescription[] descriptions(int type) {
        if (!opened) return null;
        List<TrackDescription> out = new ArrayList<>();
        out.add(new TrackDescription(-1, "Disable"));
        int n = 1;
        for (IMedia.Track track : ((Media) media).tracks(type)) {
            String name = (type == IMedia.Track.Type.Audio ? "Audio " : "Subtítulos ") + n++;
            out.add(new TrackDescription(track.id, track.language == null ? name : name + " - [" + track.language + "]"));
        }
        return out.size() > 1 ? out.toArray(new TrackDescription[0]) : null;
    }

    private boolean known(int type, int id) {
        if (!opened) return false;
        if (id == -1) return true;
        for (IMedia.Track track : ((Media) media).tracks(type)) if (track.id == id) return true;
        return false;
    }

    private void startClock() {
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        main.postAtTime(this::tick, ticks, SystemClock.uptimeMillis() + TICK_MS);
    }

    private void stopClock() {
        if (playing) position = Math.max(0, getTime());
        playing = false;
        main.removeCallbacksAndMessages(ticks);
    }

    private void tick() {
        if (!playing) return;
        long time = getTime();
        if (length > 0 && time >= length) {
            position = length;
            playing = false;
            opened = false;
            emit(Event.EndReached, 0);
            return;
        }
        main.postAtTime(this::tick, ticks, SystemClock.uptimeMillis() + TICK_MS);
    }

    private void post(int type, float buffering) {
        main.postAtTime(() -> emit(type, buffering), token, SystemClock.uptimeMillis());
    }

    private void emit(int type, float buffering) {
        EventListener target = listener;
        if (target != null && !released) target.onEvent(new Event(type, buffering));
    }
}
