/*
 * Background music over the MMAPI (javax.microedition.media): one Player per sound resource,
 * created the first time it is played. GameScreen builds it with the resource names, their content
 * types and their loop counts (-1 loops forever); a sound that cannot be loaded stays silent.
 */
package main;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private String[] names;
    private String[] types;
    private int[] loops;
    private Player[] players;

    public SoundPlayer(String[] names, String[] types, int[] loops) {
        this.names = names;
        this.types = types;
        this.loops = loops;
        this.players = new Player[names.length];
    }

    // plays sound index times times its loop count, after stopping the others when stopOthers
    // is set; an index with no sound is ignored
    public void play(int index, int times, boolean stopOthers) {
        if (index < 0 || index >= names.length) {
            return;
        }
        if (stopOthers) {
            stopAll();
        }
        try {
            if (players[index] == null) {
                players[index] = Manager.createPlayer(getClass().getResourceAsStream(names[index]), types[index]);
                players[index].realize();
                players[index].prefetch();
            }
        } catch (Exception e) {
            players[index] = null;
            return;
        }
        try {
            players[index].setLoopCount(loops[index] < 0 ? -1 : loops[index] * times);
            players[index].start();
        } catch (Exception e) {
        }
    }

    public void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }
}
