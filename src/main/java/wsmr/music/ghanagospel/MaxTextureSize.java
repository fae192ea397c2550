package wsmr.music.ghanagospel;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout read it; 0 until then.
 */
public final class MaxTextureSize {
    /**
     * Static, shared by the whole process; 0 means not read yet.
     */
    public static int maxWidth;
    public static int maxHeight;

    private MaxTextureSize() {
    }
}
