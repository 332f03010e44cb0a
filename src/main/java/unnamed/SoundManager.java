package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's sounds through MMAPI, one player per sound id. load reads the sound's resource
 * (slot SoundIds.ids[id]) and keeps its bytes; the player is built on the first play, and built
 * again after it has closed itself: MicroEmulator's players close at the end of the media (and its
 * sampled player also on stop).
 * The data decides the content type: "MThd" is MIDI, anything else is taken as WAV.
 */
public final class SoundManager implements PlayerListener {
    /** Sound on or off; the options menus flip it through setEnabled. */
    public boolean enabled = true;

    /** While above 0 (counted down by update(int)), play does nothing; set after a resume. */
    public int muteDelay;

    private final ResourceLoader loader;

    private final byte[][] data;

    private final Player[] players;

    /** Whether the player of each id was started and has not stopped or ended since. */
    private final boolean[] started;

    /** Set when the device could not build a player for the id's data. */
    private final boolean[] failed;

    private int current = -1;

    public SoundManager(final ResourceLoader loader) {
        this.loader = loader;
        final int n = SoundIds.ids.length;
        this.data = new byte[n][];
        this.players = new Player[n];
        this.started = new boolean[n];
        this.failed = new boolean[n];
    }

    /**
     * Reads sound id's data from its resource slot; the player is built when the sound is first
     * played, so only sounds in use hold an audio line. A sound already loaded is left as it is; a
     * missing resource leaves the id unloaded. mode is the caller's load mode (1 = load now).
     */
    public final void load(final int id, final int mode) {
        if (id < 0 || id >= this.players.length || this.data[id] != null) {
            return;
        }
        InputStream in = null;
        try {
            in = this.loader.openStream(SoundIds.ids[id]);
            if (in != null) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buf = new byte[1024];
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                }
                this.data[id] = out.toByteArray();
            }
        } catch (final Throwable e) {
            this.data[id] = null;
        }
        try {
            if (in != null) in.close();
        } catch (final Exception e) {
        }
    }

    private boolean isMidi(final int id) {
        final byte[] d = this.data[id];
        return d.length > 3 && d[0] == 'M' && d[1] == 'T' && d[2] == 'h' && d[3] == 'd';
    }

    private Player createPlayer(final int id) {
        try {
            final Player p = Manager.createPlayer(new ByteArrayInputStream(this.data[id]), isMidi(id) ? "audio/midi" : "audio/x-wav");
            if (p == null) {
                return null;
            }
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            return p;
        } catch (final Throwable e) {
            System.out.println(new StringBuffer("sound ").append(id).append(": ").append(e).toString());
            return null;
        }
    }

    public final boolean isLoaded(final int id) {
        return id >= 0 && id < this.players.length && this.data[id] != null && !this.failed[id];
    }

    /**
     * Tracked here rather than read from getState, because MicroEmulator's sampled player always
     * reports state 0.
     */
    public final boolean isPlaying(final int id) {
        return id >= 0 && id < this.players.length && this.started[id];
    }

    /**
     * Stops the current sound and starts id from the beginning; loops -1 repeats it until stopped.
     * Nothing happens while sound is off, during muteDelay, or for a sound that is not loaded.
     */
    public final void play(final int id, final int loops) {
        if (!this.enabled || this.muteDelay > 0 || !isLoaded(id)) {
            return;
        }
        stopCurrent();
        Player p = this.players[id];
        if (p == null) {
            // Not built yet, or the earlier player closed itself: a fresh one plays the same data.
            p = this.players[id] = createPlayer(id);
            if (p == null) {
                this.failed[id] = true;
                return;
            }
        }
        try {
            p.setMediaTime(0L);
            // Loop count 1 (play once) is the MMAPI default; MicroEmulator's sampled player would
            // read an explicit 1 as one extra repeat.
            if (loops != 1) {
                p.setLoopCount(loops == 0 ? 1 : loops);
            }
            this.current = id;
            this.started[id] = true;
            p.start();
        } catch (final Throwable e) {
            this.started[id] = false;
            this.players[id] = null;
        }
    }

    public final void stopCurrent() {
        if (this.current >= 0) {
            stop(this.current);
            this.current = -1;
        }
    }

    public final void stopAll() {
        for (int i = this.players.length - 1; i >= 0; i--) {
            stop(i);
        }
        this.current = -1;
    }

    private void stop(final int id) {
        final Player p = this.players[id];
        if (p != null && this.started[id]) {
            this.started[id] = false;
            try {
                p.stop();
            } catch (final Throwable e) {
            }
            // A stopped sampled player closes itself; it is built again on the next play.
            if (!isMidi(id)) {
                this.players[id] = null;
            }
        }
    }

    public final void setEnabled(final boolean on) {
        this.enabled = on;
        if (!on) {
            stopAll();
        }
    }

    /** The app is being hidden: everything stops. */
    public final void pause() {
        stopAll();
    }

    /** The app is shown again; nothing is left playing from before the pause. */
    public final void resume() {
        this.current = -1;
    }

    /** Called every frame. */
    public final void update(final int dt) {
        if (this.muteDelay > 0) {
            this.muteDelay -= dt;
        }
    }

    /** MMAPI callback: the player ended (or closed), so its id no longer counts as playing. */
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event) || PlayerListener.CLOSED.equals(event)) {
            for (int i = this.players.length - 1; i >= 0; i--) {
                if (this.players[i] == player) {
                    this.started[i] = false;
                    if (!PlayerListener.STOPPED.equals(event)) {
                        this.players[i] = null;
                    }
                }
            }
        }
    }
}
