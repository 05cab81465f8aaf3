class SoundBank
{

    public SoundBank()
    {
    }

    public String getSoundPath(int paramInt)
    {
        return sounds[paramInt];
    }

    public int getMusicCount()
    {
        return music.length;
    }

    public String getMusicPath(int paramInt)
    {
        return music[paramInt];
    }

    public static final String sounds[] = {
        "/bang.amr",
"/beep.amr",
"/click.amr",
"/jump.amr",
"/mg1.amr",
"/mg2.amr",
"/pistol.amr",
"/rifle.amr",
"/thud.amr",
"/ug.amr"
    };
    public static final String music[] = {
        "/theme.mid"
    };

}
