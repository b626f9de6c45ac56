/*
 * Plays one MIDI track at a time through a single MIDP Player, all in static state. play() only
 * records a request; update(), called once per frame, starts it, reusing the loaded Player when
 * the same id comes again and otherwise loading "/m<id>.mid". pause() and resume() suspend and
 * restart the running track without losing it. stop() halts it but keeps it loaded, and close()
 * frees it. A volume of 0 makes play() drop requests and stops the music.
 */
package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The music player: one MIDI track "/m<id>.mid" at a time
public final class Camera {

    // the loaded track, kept after stop() so that the same track starts again quickly
    private static Player player;
    /**
     * Id of the track held by player, or -1 when none is loaded; start() compares it to decide
     * between rewinding and reloading.
     */
    private static int playerId = -1;
    private static boolean playing;
    private static boolean looping;
    private static boolean paused;
    private static int volume = 100;
    // a track asked for by play(), started by update() at the end of the frame
    private static int pendingId = -1;
    private static boolean pendingLoop;

    /**
     * A later call in the same frame replaces the request, so only the last one starts; while
     * muted the request is dropped rather than kept.
     */
    public static void play(int id, boolean loop) {
        if (volume == 0) {
            return;
        }
        pendingId = id;
        pendingLoop = loop;
    }

    public static void update() {
        if (paused) {
            return;
        }
        if (pendingId >= 0) {
            int id = pendingId;
            // Cleared before starting so that a start which fails is not retried every frame.
            pendingId = -1;
            start(id, pendingLoop);
        } else if (playing && !looping && player != null && player.getState() != Player.STARTED) {
            // a track played once has ended
            playing = false;
        }
    }

    private static void start(int id, boolean loop) {
        stop();
        try {
            // A loaded player with the same id is rewound instead of reloaded. A missing resource
            // returns with nothing loaded, and any exception closes the player so playing stays
            // false.
            if (player == null || playerId != id || player.getState() == Player.CLOSED) {
                close();
                InputStream in = Camera.class.getResourceAsStream("/m" + id + ".mid");
                if (in == null) {
                    return;
                }
                try {
                    player = Manager.createPlayer(in, "audio/midi");
                } catch (Exception e) {
                    in.close();
                    throw e;
                }
                playerId = id;
                player.realize();
                player.prefetch();
            } else {
                player.setMediaTime(0);
            }
            // -1 loops without end; 1 plays once, which update() notices when the state leaves
            // STARTED.
            player.setLoopCount(loop ? -1 : 1);
            looping = loop;
            applyVolume();
            player.start();
            playing = true;
        } catch (Exception e) {
            close();
        }
    }

    private static void applyVolume() {
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void close() {
        playing = false;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
            playerId = -1;
        }
    }

    public static void stop() {
        pendingId = -1;
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                close();
            }
        }
    }

    // stops the music and frees the loaded track (before loading)
    public static void stopAll() {
        stop();
        close();
    }

    public static void pause() {
        if (paused) {
            return;
        }
        paused = true;
        if (playing && player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                close();
            }
        }
    }

    public static void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        // Only a track that was playing restarts here; a request made meanwhile starts at the next
        // update.
        if (playing && player != null && volume > 0) {
            try {
                player.start();
            } catch (Exception e) {
                close();
            }
        }
    }

    // percent: 0 mutes (and stops the music), 50, 75, 100
    public static void setVolume(int percent) {
        if (percent == volume) {
            return;
        }
        volume = percent;
        if (volume == 0) {
            stop();
        } else {
            applyVolume();
        }
    }
}
