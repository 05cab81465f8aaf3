import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundManager {

    public void setResources(SoundBank paramj)
    {
        resources = paramj;
    }

    public void stopAll()
    {
        stopAllPlayers();
    }

    void loadSound(int paramInt)
    {
        String s = resources.getSoundPath(paramInt);
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            if(s.endsWith(".wav"))
            {
                players[paramInt] = Manager.createPlayer(inputstream, "audio/x-wav");
                players[paramInt].realize();
            } else
            if(s.endsWith(".amr"))
            {
                players[paramInt] = Manager.createPlayer(inputstream, "audio/amr");
                players[paramInt].realize();
            } else
            if(s.endsWith(".mid"))
            {
                players[paramInt] = Manager.createPlayer(inputstream, "audio/midi");
                players[paramInt].realize();
            }
        }
        catch(Exception exception)
        {
            System.out.println("Failed to load: " + s + " - " + exception);
        }
    }

    public void setAudioEnabled(boolean paramFlag)
    {
        stopAllPlayers();
        audioEnabled = paramFlag;
    }

    public void playSound(int paramInt)
    {
        playSound2(paramInt, 1);
    }

    public void playSound2(int paramInt1, int paramInt2)
    {
        if(!audioEnabled)
            return;
        if(paramInt1 == -1)
            return;
        try
        {
            // a sound that is still playing (state STARTED) is not interrupted
            if(currentSound != -1 && players[currentSound] != null && players[currentSound].getState() == 400)
                return;
            if(currentSound != paramInt1)
            {
                if(currentSound >= 0)
                    releaseSound(currentSound);
                currentSound = -1;
                loadSound(paramInt1);
            }
            if(players[paramInt1] == null)
                return;
            players[paramInt1].start();
            currentSound = paramInt1;
        }
        catch(Exception exception)
        {
            System.out.println("playSound(" + paramInt1 + ") error: " + exception);
        }
    }

    public void releaseSound(int paramInt)
    {
        if(players[paramInt] == null)
            return;
        try
        {
            players[paramInt].stop();
            players[paramInt].deallocate();
            currentSound = -1;
            players[paramInt].close();
            players[paramInt] = null;
        }
        catch(Exception exception) { }
    }

    public void stopAllPlayers()
    {
        for(int i = 0; i < 16; i++)
            releaseSound(i);
        stopMusic();
    }

    public void playMusic(int paramInt)
    {
        playMusic(paramInt, 1);
    }

    public void playMusic(int paramInt1, int paramInt2)
    {
        if(!audioEnabled)
            return;
        if(paramInt1 == -1)
            return;
        if(paramInt1 >= resources.getMusicCount())
            return;
        stopAllPlayers();
        String s = resources.getMusicPath(paramInt1);
        try
        {
            if(s != "")
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
                musicPlayer.realize();
                musicPlayer.setLoopCount(paramInt2);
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
    private Player players[] = new Player[16];
    private Player musicPlayer;
    private boolean musicEnabled = true;
    private boolean audioEnabled = true;
    private static int currentSound = -1;
}
