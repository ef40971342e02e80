import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tracks through the phone's media players, one track at a time. A track
 * that cannot be loaded or played stays silent, and the game goes on without it.
 */
public final class MusicPlayer {
    private final Player[] tracks;
    private int trackCount;
    private Player playing;
    private int volume = 100;
    private boolean enabled = true;

    /**
     * Holds up to capacity tracks.
     */
    public MusicPlayer(int capacity) {
        tracks = new Player[capacity];
    }

    /**
     * Loads the MIDI resource as the next track and returns its number.
     */
    public int load(String path) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            tracks[trackCount] = player;
        } catch (Exception e) {
            // The track stays silent
        }
        return trackCount++;
    }

    public void setVolume(int level) {
        volume = level;
        applyVolume();
    }

    /**
     * Switching off stops the music and keeps it off until switched on again.
     */
    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    /**
     * A track below 0 only stops the music.
     */
    public void play(int track) {
        play(track, 0);
    }

    /**
     * Stops the current track and starts this one. It plays the given number of times, or over
     * and over until stopped when that is 0.
     */
    public void play(int track, int times) {
        stop();
        if (!enabled || track < 0 || track >= trackCount || tracks[track] == null) {
            return;
        }
        playing = tracks[track];
        try {
            playing.setLoopCount(times == 0 ? -1 : times);
            applyVolume();
            playing.start();
        } catch (Exception e) {
            // No sound on this phone: play on silently
        }
    }

    public void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
                // Already stopped
            }
            playing = null;
        }
    }

    private void applyVolume() {
        if (playing != null) {
            VolumeControl control = (VolumeControl) playing.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
