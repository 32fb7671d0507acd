/*
 * Loads audio resources into players held in a static vector shared by all instances, then plays,
 * stops or releases them by their position in that vector. loadSound picks a MIME type from the
 * file extension and passes the bytes to loadFromBytes, which returns the new index or -1. The
 * playback methods check the enabled flag and the index first and swallow exceptions, so failures
 * pass silently. releaseAll closes every player and empties the vector, so indices handed out
 * earlier no longer refer to anything.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {

    private boolean enabled = true;
    private boolean initialized = true;
    private boolean playing;
    /**
     * Static, so every SoundPlayer instance adds to and indexes the same list.
     */
    public static Vector players = new Vector(3);

    public SoundPlayer() {
        this.playing = false;
    }

    public int loadSound(String name) {
        String mimeType = null;
        if(name.endsWith(".wav")) {
            mimeType = "audio/x-wav";
        } else if(!name.endsWith(".midm") && !name.endsWith(".midp") && !name.endsWith(".mid") && !name.endsWith(".midi")) {
            if(name.endsWith(".tone")) {
                mimeType = "audio/x-tone-seq";
            } else if(name.endsWith(".mp3")) {
                mimeType = "audio/x-mp3";
            }
        } else {
            mimeType = "audio/midi";
        }

        byte[] data = GameMidlet.readResource(name);
        return this.loadFromBytes(data, mimeType);
    }

    public int loadFromBytes(byte[] data, String mimeType) {
        Player player = null;
        try {
            if(mimeType == null) {
                return -1;
            } else {
                player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
                player.realize();
                players.addElement(player);
                return players.size() - 1;
            }
        } catch (Exception e) {
            // A player that was created but failed to realize is closed here; nothing was added to
            // the vector, so earlier indices stay valid.
            if (player != null) {
                player.close();
            }
            return -1;
        }
    }

    public void setVolume(int index, int level) {
        if(this.enabled && this.isValidIndex(index)) {
            try {
                VolumeControl control = (VolumeControl) ((Player) players.elementAt(index)).getControl("VolumeControl");
                if(control != null) {
                    control.setLevel(level);
                }
            } catch (Exception e) {
                return;
            }

        }
    }

    /**
     * The third argument is never read. Long entries are played as a single tone, while Player
     * entries are prefetched, given the loop count and started.
     */
    public void play(int index, int loopCount, int unused) {
        if(this.enabled && this.isValidIndex(index)) {
            try {
                Object entry = players.elementAt(index);
                if(entry instanceof Long) {
                    // packed tone: note in the high 32 bits, duration in the low 32 bits
                    long tone = (Long) entry;
                    Manager.playTone((int) (tone >>> 32), (int) (4294967295L & tone), 300);
                } else if(entry instanceof Player) {
                    Player player = (Player) entry;
                    if(player != null) {
                        player.prefetch();
                        player.setLoopCount(loopCount);
                        player.start();
                    }
                }
            } catch (Exception e) {
                return;
            }

        }
    }

    public void stop(int index) {
        if(this.enabled && this.isValidIndex(index)) {
            Object entry = players.elementAt(index);
            if(entry instanceof Player) {
                Player player = (Player) entry;
                if(player != null) {
                    try {
                        player.stop();
                        // Rewinding means the next play call starts the sound from the beginning
                        // instead of resuming where it stopped.
                        if(player.getMediaTime() > 0L) {
                            player.setMediaTime(0L);
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }

        }
    }

    public void stopAll() {
        for(int idx = 0; idx < players.size(); ++idx) {
            this.stop(idx);
        }

    }

    public void releaseAll() {
        for(int idx = 0; idx < players.size(); ++idx) {
            if(players.elementAt(idx) instanceof Player) {
                ((Player) players.elementAt(idx)).close();
            }
        }

        players.removeAllElements();
    }

    /**
     * Clears the playing flag when a player reports end of media or a stop; other events leave it
     * unchanged.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if((event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) && this.playing) {
            this.playing = false;
        }

    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < players.size();
    }
}
