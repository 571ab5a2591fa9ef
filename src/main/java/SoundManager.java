import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the MIDI sounds that MathUtil keeps in soundData, one at a time.
final class SoundManager {
    private static Player player;
    // the sound the player belongs to, -1 for none
    private static int current = -1;

    // Makes room for count sounds.
    static void reserve(int count) {
        MathUtil.soundData = new byte[count][];
    }

    // Makes sound id the current one; the player of another sound is closed.
    static void select(int id) {
        if (id == current) {
            return;
        }
        if (player != null) {
            player.close();
            player = null;
        }
        current = id;
    }

    static void playSound(int id) {
        playSound(id, 1);
    }

    // Plays sound id loops times; 0 loops plays it until it is stopped.
    static void playSound(int id, int loops) {
        try {
            select(id);
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(MathUtil.soundData[id]), "audio/midi");
                player.realize();
            }
            player.stop();
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    static void stopAll() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }
}
