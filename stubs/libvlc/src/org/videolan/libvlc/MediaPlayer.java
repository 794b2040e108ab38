/*
 * Stand-in for LibVLC's player (org.videolan.libvlc.MediaPlayer): the native one renders through
 * VLC, which can't load in this JVM. This one plays the media it is given without rendering: play
 * opens and parses it on a worker thread, then a clock on the main looper (SystemClock.uptimeMillis,
 * so Robolectric's clock drives it) runs time against the parsed length. Events reach the listener on
 * the main thread: Opening, ESAdded per track, LengthChanged, Buffering, Playing, TimeChanged and
 * PositionChanged while playing, Paused, Stopped, EndReached, EncounteredError when it can't be read.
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

public class MediaPlayer {
    private static final long TICK_MS = 250;

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;

        private final int type;
        private final long longValue;
        private final float floatValue;

        Event(int type, long longValue, float floatValue) {
            this.type = type;
            this.longValue = longValue;
            this.floatValue = floatValue;
        }

        public int getType() {
            return type;
        }

        public long getTimeChanged() {
            return longValue;
        }

        public long getLengthChanged() {
            return longValue;
        }

        public float getPositionChanged() {
            return floatValue;
        }

        public float getBuffering() {
            return floatValue;
        }

        public int getVoutCount() {
            return (int) longValue;
        }

        public boolean getSeekable() {
            return longValue != 0;
        }

        public boolean getPausable() {
            return longValue != 0;
        }

        /** For ESAdded, ESDeleted and ESSelected: the track type (IMedia.Track.Type) and its id. */
        public int getEsChangedType() {
            return (int) floatValue;
        }

        public int getEsChangedID() {
            return (int) longValue;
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
    private VLCVideoLayout layout;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private String aspectRatio;
    private float scaleFactor;
    private int volume = 100;
    private float rate = 1f;
    private boolean opened, playing, released;
    private int generation;
    private long length, position, startedAt;
    private int audioTrack = -1, spuTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
    }

    public MediaPlayer(IMedia media) {
        setMedia(media);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles, boolean useTextureView) {
        this.layout = layout;
    }

    public void detachViews() {
        layout = null;
    }

    public boolean hasViews() {
        return layout != null;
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
            post(Event.Playing, 0, 0);
            return;
        }
        final IMedia opening = media;
        final int started = ++generation;
        post(Event.Opening, 0, 0);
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
            emit(Event.EncounteredError, 0, 0);
            return;
        }
        opened = true;
        position = 0;
        length = media.getDuration();
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track track = media.getTrack(i);
            emit(Event.ESAdded, track.id, track.type);
        }
        List<IMedia.Track> audio = ((Media) media).tracks(IMedia.Track.Type.Audio);
        audioTrack = audio.isEmpty() ? -1 : audio.get(0).id;
        spuTrack = -1;
        emit(Event.LengthChanged, length, 0);
        emit(Event.SeekableChanged, length > 0 ? 1 : 0, 0);
        emit(Event.PausableChanged, 1, 0);
        emit(Event.Buffering, 0, 100f);
        startClock();
        emit(Event.Playing, 0, 0);
    }

    public void pause() {
        if (!playing) return;
        position = getTime();
        stopClock();
        post(Event.Paused, 0, 0);
    }

    public void stop() {
        if (released) return;
        boolean wasOpen = opened || playing;
        stopClock();
        generation++;
        opened = false;
        position = 0;
        if (wasOpen) post(Event.Stopped, 0, 0);
    }

    public void release() {
        stopClock();
        main.removeCallbacksAndMessages(token);
        generation++;
        released = true;
        listener = null;
        layout = null;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return opened && length > 0;
    }

    /** Milliseconds played; -1 before the media is open. */
    public long getTime() {
        if (!opened) return -1;
        long time = position + (playing ? (long) ((SystemClock.uptimeMillis() - startedAt) * rate) : 0);
        return length > 0 ? Math.min(time, length) : time;
    }

    public void setTime(long time) {
        if (!opened) return;
        position = Math.max(0, length > 0 ? Math.min(time, length) : time);
        startedAt = SystemClock.uptimeMillis();
        post(Event.TimeChanged, position, 0);
    }

    public long getLength() {
        return opened ? length : -1;
    }

    public float getPosition() {
        return length > 0 && opened ? (float) getTime() / length : 0f;
    }

    public void setPosition(float fraction) {
        if (length > 0) setTime((long) (fraction * length));
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        position = Math.max(0, getTime());
        startedAt = SystemClock.uptimeMillis();
        this.rate = rate;
    }

    public int getVolume() {
        return volume;
    }

    public int setVolume(int volume) {
        this.volume = Math.max(0, Math.min(200, volume));
        return 0;
    }

    public ScaleType getVideoScale() {
        return scale;
    }

    public void setVideoScale(ScaleType scale) {
        this.scale = scale;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public float getScale() {
        return scaleFactor;
    }

    public void setScale(float scale) {
        scaleFactor = scale;
    }

    public TrackDescription[] getAudioTracks() {
        return descriptions(IMedia.Track.Type.Audio);
    }

    public int getAudioTracksCount() {
        return descriptions(IMedia.Track.Type.Audio).length;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!known(IMedia.Track.Type.Audio, id)) return false;
        audioTrack = id;
        post(Event.ESSelected, id, IMedia.Track.Type.Audio);
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return descriptions(IMedia.Track.Type.Text);
    }

    public int getSpuTracksCount() {
        return descriptions(IMedia.Track.Type.Text).length;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        if (!known(IMedia.Track.Type.Text, id)) return false;
        spuTrack = id;
        post(Event.ESSelected, id, IMedia.Track.Type.Text);
        return true;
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
            emit(Event.EndReached, 0, 0);
            return;
        }
        emit(Event.TimeChanged, time, 0);
        if (length > 0) emit(Event.PositionChanged, 0, (float) time / length);
        main.postAtTime(this::tick, ticks, SystemClock.uptimeMillis() + TICK_MS);
    }

    private void post(int type, long longValue, float floatValue) {
        main.postAtTime(() -> emit(type, longValue, floatValue), token, SystemClock.uptimeMillis());
    }

    private void emit(int type, long longValue, float floatValue) {
        EventListener target = listener;
        if (target != null && !released) target.onEvent(new Event(type, longValue, floatValue));
    }
}
