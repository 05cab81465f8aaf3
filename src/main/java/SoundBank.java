/**
 * Maps integer indexes to classpath resource paths for ten sound-effect clips and one music track,
 * held in static arrays that the instance getters read by index.
 */
class SoundBank
{

    public SoundBank()
    {
    }

    public String getSoundPath(int index)
    {
        return sounds[index];
    }

    public int getMusicCount()
    {
        return music.length;
    }

    public String getMusicPath(int index)
    {
        return music[index];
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
