/*
 * Plays sound effects and background music from resource paths supplied by a SoundBank, which must
 * be set through setResources before any play call. At most one effect player is kept loaded at a
 * time: playSound releases the previous effect before loading a new one, and ignores requests
 * while the current effect is still playing. Music uses a separate player, and starting music
 * first releases every effect player and the previous track. Disabling audio stops everything and
 * makes later play calls return early.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundManager {

    public void setResources(SoundBank soundBank)
    {
        resources = soundBank;
    }

    public void stopAll()
    {
        stopAllPlayers();
    }

    void loadSound(int index)
    {
        String s = resources.getSoundPath(index);
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            // The MIME type passed to createPlayer is chosen from the file extension; a path with
            // any other extension leaves the slot null, which playSound then treats as nothing to
            // play.
            if(s.endsWith(".wav"))
            {
                players[index] = Manager.createPlayer(inputstream, "audio/x-wav");
                players[index].realize();
            } else
            if(s.endsWith(".amr"))
            {
                players[index] = Manager.createPlayer(inputstream, "audio/amr");
                players[index].realize();
            } else
            if(s.endsWith(".mid"))
            {
                players[index] = Manager.createPlayer(inputstream, "audio/midi");
                players[index].realize();
            }
        }
        catch(Exception exception)
        {
            System.out.println("Failed to load: " + s + " - " + exception);
        }
    }

    public void setAudioEnabled(boolean enabled)
    {
        stopAllPlayers();
        audioEnabled = enabled;
    }

    public void playSound(int index)
    {
        playSound(index, 1);
    }

    public void playSound(int index, int loops)
    {
        if(!audioEnabled)
            return;
        if(index == -1)
            return;
        try
        {
            // a sound that is still playing is not interrupted
            if(currentSound != -1 && players[currentSound] != null && players[currentSound].getState() == Player.STARTED)
                return;
            // Replaying the same index reuses its already realized player, so playing index 3
            // twice loads it once. A different index releases the old player first, so only one
            // effect holds resources.
            if(currentSound != index)
            {
                if(currentSound >= 0)
                    releaseSound(currentSound);
                currentSound = -1;
                loadSound(index);
            }
            if(players[index] == null)
                return;
            players[index].start();
            currentSound = index;
        }
        catch(Exception exception)
        {
            System.out.println("playSound(" + index + ") error: " + exception);
        }
    }

    public void releaseSound(int index)
    {
        // Empty slots are skipped, so stopAllPlayers can sweep all 16 slots without tracking which
        // ones were loaded.
        if(players[index] == null)
            return;
        try
        {
            players[index].stop();
            players[index].deallocate();
            currentSound = -1;
            players[index].close();
            players[index] = null;
        }
        catch(Exception exception) { }
    }

    public void stopAllPlayers()
    {
        for(int i = 0; i < players.length; i++)
            releaseSound(i);
        stopMusic();
    }

    public void playMusic(int index)
    {
        playMusic(index, 1);
    }

    public void playMusic(int index, int loops)
    {
        if(!audioEnabled)
            return;
        if(index == -1)
            return;
        // Indexes past the music list are ignored; with the single track in SoundBank, only index
        // 0 plays.
        if(index >= resources.getMusicCount())
            return;
        stopAllPlayers();
        String s = resources.getMusicPath(index);
        try
        {
            if(s != "")
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
                musicPlayer.realize();
                // loops goes straight to setLoopCount, so the default of 1 from playMusic(int)
                // plays the track once.
                musicPlayer.setLoopCount(loops);
                musicPlayer.start();
            }
        }
        catch(Exception exception) { }
    }

    public void stopMusic()
    {
        if(musicPlayer != null)
        {
            try
            {
                musicPlayer.stop();
                musicPlayer.close();
            }
            catch(Exception exception) { }
            musicPlayer = null;
        }
    }

    SoundBank resources;
    /**
     * Slots are indexed by sound index, one per effect; SoundBank's ten effects fit within the 16
     * slots.
     */
    private Player players[] = new Player[16];
    private Player musicPlayer;
    private boolean musicEnabled = true;
    private boolean audioEnabled = true;
    /**
     * A value of -1 means no effect is loaded. releaseSound sets it back to -1 whenever it closes
     * a player, whichever index that player had.
     */
    private static int currentSound = -1;
}
