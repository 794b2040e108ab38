/*
 * Stand-in for LibVLC's media interface (org.videolan.libvlc.interfaces.IMedia) and its track types:
 * what a media knows once parsed (its elementary streams and duration). Media implements it.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    /** Opens the media and reads its tracks and duration; blocking. False when it can't be read. */
    boolean parse();

    boolean isParsed();

    /** Milliseconds; 0 for a live stream or an unparsed media. */
    long getDuration();

    int getTrackCount();

    Track getTrack(int index);

    void addOption(String option);

    void setHWDecoderEnabled(boolean enabled, boolean force);

    void release();

    abstract class Track {
        public static final class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;

            private Type() {
            }
        }

        public final int type;
        /** The elementary stream id, the one MediaPlayer's track calls take. */
        public final int id;
        public final String codec;
        public final String language;
        public final String description;

        protected Track(int type, int id, String codec, String language, String description) {
            this.type = type;
            this.id = id;
            this.codec = codec;
            this.language = language;
            this.description = description;
        }
    }

    class AudioTrack extends Track {
        public final int channels;
        public final int rate;

        public AudioTrack(int id, String codec, String language, int channels, int rate) {
            super(Track.Type.Audio, id, codec, language, null);
            this.channels = channels;
            this.rate = rate;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;

        public VideoTrack(int id, String codec, String language, int width, int height) {
            super(Track.Type.Video, id, codec, language, null);
            this.width = width;
            this.height = height;
        }
    }

    class SubtitleTrack extends Track {
        public SubtitleTrack(int id, String codec, String language) {
            super(Track.Type.Text, id, codec, language, null);
        }
    }
}
