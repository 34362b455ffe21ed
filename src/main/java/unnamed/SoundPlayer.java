/*
 * Plays sounds through a single MMAPI Player built from bytes held in memory. Callers size the
 * slot tables with setSoundCount, then fill slots with loadSound, which keeps the first of .amr,
 * .awb, .wav or .mid found for a base name. playOnce and playLoop go through startSound, which
 * stops playback and has prepareSound build and prefetch a player unless the slot already owns it.
 * release tears the player down when sound is disabled, on errors and on the listener's ERROR
 * event.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
    /**
     * Base names in the form loadSound takes: a leading slash and no extension.
     */
    public static final String[] soundNames = 
    {
        "/ambientmenu", "/complete", "/gemclick",
        "/hint", "/match", "/mismatch",
        "/outoftime", "/swap", "/theme",
        "/uhoh", "/uncoverstatue"
    };
    /**
     * The one live player, or null; prepareSound replaces it and release discards it.
     */
    private Player player;
    /**
     * Fetched from the player by applyVolume and cleared by release, since it belongs to the
     * player that supplied it.
     */
    private VolumeControl volumeControl;
    private byte[][] soundData;
    /**
     * Format per slot as set by loadSound: 0 MIDI, 1 WAV, 2 AMR, 3 AMR-WB; prepareSound turns
     * these into a MIME type.
     */
    private byte[] soundTypes;
    private int soundCount;
    /**
     * Slot whose bytes the current player holds, or -1; prepareSound compares against it to reuse
     * the player.
     */
    private int currentSound;
    /**
     * True while the current sound was started looping; startSound then ignores further requests
     * for that slot.
     */
    private boolean currentLooped;
    /**
     * Level given to every new player; setVolume stores level times 25.
     */
    private int volume;
    public boolean enabled;
    public boolean playing;

    public SoundPlayer()
    {
        volume = 100;
        volumeControl = null;
        player = null;
        playing = false;
        enabled = true;
        currentSound = -1;
        currentLooped = false;
        soundTypes = null;
        soundData = null;
        soundCount = 0;
    }

    /**
     * Grows or shrinks the tables; entries below both the old and new count are kept, new ones
     * start empty.
     */
    public final void setSoundCount(int count)
    {
        byte[][] previousSoundData = soundData;
        byte[] previousSoundTypes = soundTypes;
        soundData = new byte[count][];
        soundTypes = new byte[count];

        if (previousSoundData != null)
        {
            for (int i = 0; i < soundCount && i < count; i++)
            {
                soundData[i] = previousSoundData[i];
                soundTypes[i] = previousSoundTypes[i];
            }
        }

        for (int i = soundCount; i < count; i++)
        {
            soundData[i] = null;
            soundTypes[i] = 0;
        }

        soundCount = count;
    }

    /**
     * release runs before the flag is cleared because stopSound returns at once when enabled is
     * false. Enabling only sets the flag, and the next play builds a new player.
     */
    public final void setEnabled(boolean enabled)
    {
        if (!enabled)
        {
            release();
        }

        this.enabled = enabled;
    }

    private void release()
    {
        stopSound();
        volumeControl = null;
        currentSound = -1;
        playing = false;

        if (player != null)
        {
            try
            {
                player.deallocate();
                player.close();
            }
            catch (IllegalStateException e)
            {
            }

            player = null;
        }
    }

    /**
     * Returns false for an index at or past soundCount. Otherwise each format is tried in turn,
     * and a null from readResource throws into the next catch. For "/match" it tries "/match.amr",
     * "/match.awb", "/match.wav" and "/match.mid" in that order, keeps the first found, and
     * empties the slot if none exists.
     */
    public final boolean loadSound(int index, String baseName)
    {
        if (index >= soundCount)
        {
            return false;
        }

        try
        {
            byte[] audioData;

            if ((audioData = readResource(new StringBuffer().append(baseName).append(".amr").toString())) == null)
            {
                throw new Exception();
            }

            soundData[index] = audioData;
            soundTypes[index] = 2;
            return true;
        }
        catch (Exception e)
        {
            try
            {
                byte[] audioData;

                if ((audioData = readResource(new StringBuffer().append(baseName).append(".awb").toString())) == null)
                {
                    throw new Exception();
                }

                soundData[index] = audioData;
                soundTypes[index] = 3;
                return true;
            }
            catch (Exception e1)
            {
                try
                {
                    byte[] audioData;

                    if ((audioData = readResource(new StringBuffer().append(baseName).append(".wav").toString())) == null)
                    {
                        throw new Exception();
                    }

                    soundData[index] = audioData;
                    soundTypes[index] = 1;
                    return true;
                }
                catch (Exception e2)
                {
                    try
                    {
                        byte[] audioData;

                        if ((audioData = readResource(new StringBuffer().append(baseName).append(".mid").toString())) == null)
                        {
                            throw new Exception();
                        }

                        soundData[index] = audioData;
                        soundTypes[index] = 0;
                        return true;
                    }
                    catch (Exception e3)
                    {
                        soundData[index] = null;
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when sound is disabled, the slot is empty, or the slot already owns the current
     * player, so a replay reuses a prefetched player. release resets currentSound to -1, and
     * currentSound is set only after realize and prefetch succeed; any failure releases again and
     * leaves no player.
     */
    private void prepareSound(int index, int volumeLevel)
    {
        if (!enabled || soundData[index] == null || currentSound == index)
        {
            return;
        }

        String mimeType = null;

        switch (soundTypes[index])
        {
            case 0:
                mimeType = "audio/midi";
                break;

            case 1:
                mimeType = "audio/x-wav";
                break;

            case 2:
                mimeType = "audio/amr";
                break;

            case 3:
                mimeType = "audio/amr-wb";
        }

        release();

        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), mimeType);
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            currentSound = index;
            applyVolume(volumeLevel);
        }
        catch (IOException e)
        {
            release();
        }
        catch (MediaException e)
        {
            release();
        }
        catch (IllegalStateException e)
        {
            release();
        }
    }

    /**
     * Returns early for a negative index, an empty slot, or the slot that is already looping, so
     * repeated playLoop calls do not restart it. A one-shot of the current slot stops and replays
     * the kept player.
     */
    private void startSound(int index, int volumeLevel, boolean loop)
    {
        if (!enabled || index < 0 || soundData[index] == null || currentSound == index && currentLooped)
        {
            return;
        }
        
        stopSound();
        prepareSound(index, volumeLevel);
        currentSound = index;
        currentLooped = loop;

        try
        {
            // The loop count is set only while the player is realized or prefetched.
            if (player.getState() != Player.STARTED && player.getState() != Player.CLOSED)
            {
                if (loop)
                {
                    player.setLoopCount(-1);
                }
                else
                {
                    player.setLoopCount(1);
                }
            }

            // PREFETCHED is the only state from which it starts here.
            if (player.getState() == Player.PREFETCHED && player.getState() != Player.CLOSED)
            {
                player.start();
                playing = true;
            }
        }
        catch (Exception e)
        {
            release();
        }
    }

    /**
     * Level 4 gives 100 and level 2 gives 50. The value applies to a live player now and is kept
     * for later plays.
     */
    public final void setVolume(int level)
    {
        volume = level * 25;
        applyVolume(volume);
    }

    /**
     * Does nothing without a player. The control is looked up once per player, and a player that
     * offers no VolumeControl keeps its own level.
     */
    private void applyVolume(int volumeLevel)
    {
        if (player == null)
        {
            return;
        }

        if (volumeControl == null)
        {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
        }

        if (volumeControl != null)
        {
            volumeControl.setLevel(volumeLevel);
        }
    }

    public final void playOnce(int index)
    {
        startSound(index, volume, false);
    }

    public final void playLoop(int index)
    {
        startSound(index, volume, true);
    }

    /**
     * Acts only when sound is enabled, playing is true and the player is STARTED. stop is repeated
     * until the player reports PREFETCHED, so it can start again without being rebuilt.
     * currentLooped is reset so startSound accepts the same slot again, and errors release the
     * player.
     */
    public final void stopSound()
    {
        if (!enabled)
        {
            return;
        }

        if (playing)
        {
            try
            {
                if (player != null && player.getState() == Player.STARTED)
                {
                    if (player.getState() != Player.CLOSED)
                    {
                        while (player.getState() != Player.PREFETCHED)
                        {
                            player.stop();
                        }
                    }

                    playing = false;
                    currentLooped = false;
                }
            }
            catch (IllegalStateException e)
            {
                release();
            }
            catch (MediaException e)
            {
                release();
            }
        }
    }

    /**
     * Only ERROR is handled: the player is released, and the next play rebuilds it from the stored
     * bytes.
     */
    public final void playerUpdate(Player p, String event, Object eventData)
    {
        if (event == PlayerListener.ERROR)
        {
            release();
        }
    }

    /**
     * Copies a classpath resource byte by byte into an array. For a missing resource,
     * getResourceAsStream returns null, the first read throws, the exception is swallowed and null
     * is returned, which loadSound treats as not found; a failure partway through a read also
     * yields null.
     */
    static byte[] readResource(String path)
    {
        ByteArrayOutputStream byteStream = null;
        InputStream inputStream = null;
        byte[] result = null;

        try
        {
            inputStream = SoundPlayer.class.getResourceAsStream(path);
            byteStream = new ByteArrayOutputStream();

            int byteValue;

            for (byteValue = inputStream.read(); byteValue >= 0; byteValue = inputStream.read())
            {
                byteStream.write(byteValue);
            }

            result = byteStream.toByteArray();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }

                if (byteStream != null)
                {
                    byteStream.close();
                }
            }
            catch (IOException e)
            {
            }
        }

        return result;
    }
}
