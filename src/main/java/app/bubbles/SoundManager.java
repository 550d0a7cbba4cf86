package app.bubbles;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * # SoundManager
 * Plays sounds.
 */
public final class SoundManager
{

    /** Instance. */
    private static SoundManager instance;
    /** sound on ? */
    private boolean enabled = true;
    /** volume of all sounds. 0 ... 100 */
    public static int volume = 100;
    /** List of audio players. */
    private static Player[] mediaPlayers;
    /** player types. 0:none, 2:Player*/
    private static int[] playerTypes;
    /** Highest player id ready for run. */
    private static int highestPlayerId;
    /** active player. */
    private static int lastStartedPlayer = -1;

    /**
     * Twelve slots; highestPlayerId starts at -1 so the first successful load gets id 0.
     */
    private SoundManager()
    {
        SoundManager.mediaPlayers = new Player[12];
        SoundManager.playerTypes = new int[12];
        SoundManager.highestPlayerId = -1;
    }

    /**
     * Calls the private Constructor if needed and returns the instance for use. 
     * @return the instance
     */
    public static SoundManager getInstance()
    {
        if (SoundManager.instance == null)
        {
            SoundManager.instance = new SoundManager();
        }
        return SoundManager.instance;
    }

    /**
     * Plays sound.
     * @param id sound number
     * @param priority if set, a playing sound with a higher number is not interrupted
     */
    public final void play(int id, boolean priority)
    {
        // -1 is what load returns on failure, so a failed load's id can be passed here and is
        // ignored.
        if (id >= 12 || id == -1)
        {
            return;
        }
        if (enabled)
        {
            if (priority)
            {
                // With priority, a sound that is still playing and has a higher id than the
                // requested one keeps playing, and the request is dropped.
                lastStartedPlayer = updatePlaying();
                // If has a higher id than actual player. then, ...
                if (lastStartedPlayer > id)
                {
                    // # don't start the player. [Priority!]
                    return;

                }
            }
            // Stop any playing sound.
            stopPlayer(lastStartedPlayer);
            // Slots with type 0 (never loaded) play nothing.
            switch (SoundManager.playerTypes[id])
            {
                case 2:
                {
                    VolumeControl audioPlayerVolume = (VolumeControl) SoundManager.mediaPlayers[id].getControl("VolumeControl");
                    if (audioPlayerVolume != null)
                    {
                        audioPlayerVolume.setLevel(SoundManager.volume);
                    }
                    boolean started = false;
                    // Up to five start attempts. The media time is reset to 0 on each attempt so a
                    // replay starts from the beginning.
                    for (int i = 0; (!started) && i < 5; i++)
                    {
                        try
                        {
                            SoundManager.mediaPlayers[id].setMediaTime(0);
                            SoundManager.mediaPlayers[id].start();
                            lastStartedPlayer = id;
                            started = true;
                        } catch (MediaException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
            return;
        }
    }

    /** Stops the sound with the given id.
     * @param id sound number
     */
    private static void stopPlayer(int id)
    {
        if (id >= 12 || id == -1)
        {
            return;
        }
        switch (SoundManager.playerTypes[id])
        {
            case 2:
            {
                boolean stopped = false;
                // Retries until stop() returns without throwing.
                while (!stopped)
                {
                    try
                    {
                        SoundManager.mediaPlayers[id].stop();
                        stopped = true;
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
        // Cleared for any id in range, even a slot that holds no player.
        lastStartedPlayer = -1;
    }

    /**
     * Loads the sound, given by the path to the audio file. 
     * @param path path to the audio.
     * @return sound number
     */
    public static int load(String path)
    {
        // Incremented before the checks, so a null path, an unsupported extension or a failed load
        // still uses up an id. Once it reaches 12, every later load returns -1.
        SoundManager.highestPlayerId++;
        if (path == null)
        {
            return -1;
        }
        if (SoundManager.highestPlayerId >= 12)
        {
            return -1;
        }
        int number = -1;
        // Extension from the last dot, lower-cased. For example, "pop.WAV" gives ".wav".
        String format = path.substring(path.lastIndexOf('.')).toLowerCase();
        if (format.equals(".wav") || format.equals(".amr") || format.equals(".mid"))
        {
            byte[] sound = ResourceLoader.getInstance().readBytes(path);
            if (sound == null)
            {
                return -1;
            }
            try
            {
                // ".mid" maps to "audio/midi"; ".wav" and ".amr" map to "audio/wav" and
                // "audio/amr".
                Player audioPlayer = Manager.createPlayer(new ByteArrayInputStream(sound), (format.equals(".mid")) ? "audio/midi" : "audio/" + format.substring(1));
                // The player is realized before it is stored, so a failure here leaves the slot
                // empty with type 0.
                audioPlayer.realize();
                SoundManager.mediaPlayers[SoundManager.highestPlayerId] = audioPlayer;
                SoundManager.playerTypes[SoundManager.highestPlayerId] = 2;
                number = highestPlayerId;
            } catch (Exception ex)
            {
                ex.printStackTrace();
                return -1;
            }
        }
        return number;
    }

    /** Check active sound status. 
     * @return the playing sound number.
     */
    public static int updatePlaying()
    {
        // Forgets the last started id once its player has left the STARTED state, for example
        // after the sound has finished.
        if (lastStartedPlayer != -1)
        {
            switch (SoundManager.playerTypes[SoundManager.lastStartedPlayer])
            {
                case 2:
                {
                    if (SoundManager.mediaPlayers[SoundManager.lastStartedPlayer].getState() != Player.STARTED)
                    {
                        SoundManager.lastStartedPlayer = -1;
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        return SoundManager.lastStartedPlayer;
    }

    /** Stops All Clips. */
    public final void stopAll()
    {
        // Covers every id handed out so far, including ids whose load failed.
        for (int i = 0; i <= SoundManager.highestPlayerId; i++)
        {
            SoundManager.stopPlayer(i);
        }
    }
}
