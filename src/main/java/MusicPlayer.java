/*
 * Loads MIDI tracks from one stream into prefetched players and plays one at a time. load must run
 * first; players and current are static, so every instance shares the same tracks and the same
 * playing index.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {

    private static Player[] players;
    private static int current;

    public void load(DataInputStream dis) {
        try {
            current = -1;
            // Stream layout is a track count, then for each track a byte length followed by that
            // many bytes. Any exception stops loading silently and leaves later slots null.
            int count = dis.readInt();
            players = new Player[count];
            for (int i = 0; i < count; i++) {
                int size = dis.readInt();
                byte[] data = new byte[size];
                dis.readFully(data);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                players[i] = Manager.createPlayer(bais, "audio/midi");
                players[i].realize();
                players[i].prefetch();
                bais.close();
            }
        } catch (Exception e) {
        }
    }

    public void play(int index, int loops) {
        if (current >= 0) {
            stop();
        }
        // A value of 0 becomes -1, which MMAPI treats as looping without end.
        if (loops == 0) {
            loops = -1;
        }
        try {
            // setLoopCount is skipped on a started player, since MMAPI rejects it in that state.
            if (players[index].getState() != Player.STARTED) {
                players[index].setLoopCount(loops);
            }
            players[index].start();
            current = index;
        } catch (Exception e) {
        }
    }

    /**
     * Pauses without clearing current, so a later start resumes from that point unless rewind runs
     * first.
     */
    public void stop() {
        if (current >= 0 && current < players.length
                && players[current].getState() == Player.STARTED) {
            try {
                players[current].stop();
            } catch (Exception e) {
            }
        }
    }

    public void rewind(int index) {
        if (players[index].getState() == Player.PREFETCHED) {
            try {
                players[index].setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }
}
