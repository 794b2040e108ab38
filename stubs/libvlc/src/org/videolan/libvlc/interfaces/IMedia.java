/*
 * Stand-in for LibVLC's media interface (org.videolan.libvlc.interfaces.IMedia) and its track types:
 * what a media knows once parsed (its elementary streams). Media implements it.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    int getTrackCount();

    Track getTrack(int index);

    abstract class Track {
        public static final class Type {
            public static final int Audio = 0;
            public static final int Text = 2;

            private Type() {
            }
        }

        public final int type;
        /** The elementary stream id, the one MediaPlayer's track calls take. */
        public final int id;
        public final String language;

        protected Track(int type, int id, String language) {
            this.type = type;
            this.id = id;
            this.language = language;
        }
    }

    class AudioTrack extends Track {
        public AudioTrack(int id, String language) {
            super(Track.Type.Audio, id, language);
        }
    }

    class SubtitleTrack extends Track {
        public SubtitleTrack(int id, String language) {
            super(Track.Type.Text, id, language);
        }
    }
}
