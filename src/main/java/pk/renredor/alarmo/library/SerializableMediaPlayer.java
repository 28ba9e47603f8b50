package pk.renredor.alarmo.library;

import android.media.MediaPlayer;

import java.io.Serializable;

/**
 * A MediaPlayer that can ride in an intent's extras, so the ringing screen can hand its player to
 * the copy it relaunches. MediaPlayer's own state is not serializable: the receiving side gets a
 * new, idle player, which tells it a ringtone is already playing.
 */
public class SerializableMediaPlayer extends MediaPlayer implements Serializable {
    private static final long serialVersionUID = 1L;
}
